package com.torvevia.cad.interfaces;

import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ProcessConfig;

public interface INativeProcessAgent extends ICADThread
{
    public enum ShutdownType
    {
        ViolentShutdown,
        GracefulThenViolentShutdown,
        GracefulShutdown
    }
    
    /**
     * Windows process exit codes, compared against the exit value of a launched native server.
     */
    public static final int WIN32_EXIT_VALUE_CORE = 0xC0000005;
    public static final int WIN32_EXIT_VALUE_MISSING_DLLS = 0xC0000139;
    public static final int WIN32_EXIT_VALUE_CONSOLE_WIN = 0xC000013A;
    
    /**
     * Needs the owning process agent plus the display name and log file prefix of its server.
     */
    public int init(final CommandLineConfig cfg, final IProcessAgent agent,
            final String displayName, final String logFilePrefix );

    public int exec(final ProcessConfig cfg, final String displayName,
            final String logFilePrefix);

    public int waitFor(final ProcessConfig cfg);

    /**
     * The IOR is where a graceful shutdown request is sent; ViolentShutdown kills the process
     * by its pid without asking.
     */
    public int shutdown(final String ior, final int pid, final ShutdownType type);

    public int exitThread();

}
