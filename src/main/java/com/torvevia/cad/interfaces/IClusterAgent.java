/*
 * A CAD thread initialised with its owning CAD and the config, which then gives access to its
 * process manager and info store agent.
 */
package com.torvevia.cad.interfaces;

import com.torvevia.smartservers.CommandLineConfig;

public interface IClusterAgent extends ICADThread
{    
    public int init(final ICAD cad, final CommandLineConfig cfg);

    public IProcessManager GetProcessManager();    
    public IInfoStoreAgent GetInfoStoreAgent();

}
