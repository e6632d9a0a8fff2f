/*
 * Creates each agent and manager of the daemon, giving a new instance on every call. The CAD,
 * cluster agent, info store agent, process manager and process agent receive this factory, so they
 * can build their own collaborators through it. The other classes are built with no arguments.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ICAD;
import com.torvevia.cad.interfaces.ICADFactory;
import com.torvevia.cad.interfaces.ICADServant;
import com.torvevia.cad.interfaces.IClusterAgent;
import com.torvevia.cad.interfaces.IConsoleAgent;
import com.torvevia.cad.interfaces.IInfoStoreAgent;
import com.torvevia.cad.interfaces.IInfoStoreProxy;
import com.torvevia.cad.interfaces.INativeProcessAgent;
import com.torvevia.cad.interfaces.IProcessAgent;
import com.torvevia.cad.interfaces.IProcessManager;
import com.torvevia.cad.interfaces.IServerManager;

public class CADFactory 
        implements com.torvevia.cad.interfaces.ICADFactory
{
    public ICAD
    newCAD()
    {
        // CAD's constructor at once asks this factory for a console agent and a cluster agent.
        return new CAD(this);
    }
    
    public IClusterAgent
    newClusterAgent()
    {
        // The cluster agent keeps this factory, so later objects it builds come from the same
        // factory.
        return new ClusterAgent(this);
    }

    public IConsoleAgent
    newConsoleAgent()
    {
        return new ConsoleAgent();
    }
    
    public IInfoStoreAgent
    newInfoStoreAgent()
    {
        return new InfoStoreAgent(this);
    }

    public IInfoStoreProxy
    newInfoStoreProxy()
    {
        return new InfoStoreProxy();
    }

    public IServerManager
    newServerManager()
    {
        return new ServerManager();
    }
    
    public IProcessManager
    newProcessManager()
    {
        return new ProcessManager(this);
    }
    
    public ICADServant
    newCADServant()
    {
        return new CADServant();
    }
    
    public IProcessAgent
    newProcessAgent()
    {
        return new ProcessAgent(this);
    }

    public INativeProcessAgent
    newNativeProcessAgent()
    {
        return new NativeProcessAgent();
    }
}
