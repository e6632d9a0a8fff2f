// Stand-in (stubs/) for the foundation logging manager: it hands loggers on to log4j (reload4j),
// configured by the provider that the system property bobj.logging.provider names.
package com.torvevia.foundation.logging;

import com.torvevia.foundation.logging.log4j.Log4jProvider;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerManager
{
    public static ILogger getLogger(String name)
    {
        final Logger logger = Logger.getLogger(name);
        return new ILogger()
        {
            public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
            public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
            public boolean isWarnEnabled() { return logger.isEnabledFor(Level.WARN); }
            public boolean isErrorEnabled() { return logger.isEnabledFor(Level.ERROR); }
            public boolean isFatalEnabled() { return logger.isEnabledFor(Level.FATAL); }
            public void debug(Object msg) { logger.debug(msg); }
            public void info(Object msg) { logger.info(msg); }
            public void warn(Object msg) { logger.warn(msg); }
            public void error(Object msg) { logger.error(msg); }
            public void fatal(Object msg) { logger.fatal(msg); }
            public void assertTrue(boolean b, String msg) { logger.assertLog(b, msg); }
        };
    }

    /** Re-reads the logging configuration through the configured provider. */
    public static void reconfigureProvider()
    {
        if (Log4jProvider.class.getName().equals(System.getProperty("bobj.logging.provider")))
            Log4jProvider.configure();
    }
}
