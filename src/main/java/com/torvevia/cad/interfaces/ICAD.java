/*
 * A CAD is a Runnable lifecycle thread that is initialised from the command-line config, exposes
 * its cluster agent and turns one input line into a reply string.
 */
package com.torvevia.cad.interfaces;

import com.torvevia.smartservers.CommandLineConfig;

public interface ICAD extends ICADThread
{
    public int init(final CommandLineConfig cfg);

    public IClusterAgent GetClusterAgent();
    
    public String ProcessLine(final String line);
    
    public void shutdownNow();
    public void waitForShutdown();
}
