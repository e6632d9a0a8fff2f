// Stand-in (stubs/) for the foundation logging interface.
package com.torvevia.foundation.logging;

public interface ILogger
{
    boolean isDebugEnabled();
    boolean isInfoEnabled();
    boolean isWarnEnabled();
    boolean isErrorEnabled();
    boolean isFatalEnabled();
    void debug(Object msg);
    void info(Object msg);
    void warn(Object msg);
    void error(Object msg);
    void fatal(Object msg);
    void assertTrue(boolean b, String msg);
}
