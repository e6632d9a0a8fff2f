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
     * Needs the owning process agent plus the name server and CAD identifier passed to the child
     * process.
     */
    public int init(final CommandLineConfig cfg, final IProcessAgent agent,
            final String NameServer, final String CAD_CUID );

    public int exec(final ProcessConfig cfg, final String commandLine,
            final String nodeAuthId);

    public int waitFor(final ProcessConfig cfg);

    /**
     * The IPC port is where a graceful shutdown request is sent; ViolentShutdown kills the process
     * without asking.
     */
    public int shutdown(final String reason, final int nIPCPort, final ShutdownType type);

    public int exitThread();

}
