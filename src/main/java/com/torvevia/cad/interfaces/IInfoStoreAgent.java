package com.torvevia.cad.interfaces;

import com.torvevia.smartservers.CommandLineConfig;

public interface IInfoStoreAgent extends ICADThread
{    
    /**
     * The servant and scheduler must already be initialized, since this agent hands infostore data
     * to them.
     */
    public int init(final IProcessManager processManager, final ICADServant servant,
            final ISLDScheduler sldScheduler, final CommandLineConfig cfg );
    
    // Add one job to job queue to read all server profiles from infostore
    public void AddJob_ReadInfoStore();

    // Returns true if this is the first connection
    public boolean IsFirstConnection();
}
