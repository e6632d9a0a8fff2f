// Stand-in (stubs/) mapping between log4j levels and tracelog device configurations.
package com.sap.tracelog.log4j;

import com.sap.tracelog.Admin;
import com.sap.tracelog.MutableConfig;

import org.apache.log4j.Level;

public class Log4jLevelMapping
{
    public static void setLevel(MutableConfig config, Level level)
    {
        config.level(level.toString());
    }

    public static Level getLevel(Admin.MutableDeviceAdmin admin)
    {
        return Level.toLevel(admin.config().level());
    }
}
