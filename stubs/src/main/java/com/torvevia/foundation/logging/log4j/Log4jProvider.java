// Stand-in (stubs/) for the foundation logging's log4j provider: it loads the log4j properties
// resource named by bobj.logging.log4j.config, whose ${...} take system properties first.
package com.torvevia.foundation.logging.log4j;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class Log4jProvider
{
    public static void configure()
    {
        String resource = System.getProperty("bobj.logging.log4j.config", "log.properties");
        Properties props = new Properties();
        try (InputStream in = Log4jProvider.class.getClassLoader().getResourceAsStream(resource))
        {
            if (in == null)
                throw new IllegalStateException("Missing logging configuration " + resource);
            props.load(in);
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(props);
    }
}
