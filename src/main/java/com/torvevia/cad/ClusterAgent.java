/*
 * Owns the InfoStore agent, process manager, CAD servant and SLD scheduler, wires them together
 * and drives their lifecycle as one unit. The constructor builds the components; init then
 * initializes the servant, InfoStore agent and process manager in that order, giving each
 * references to the others. start launches the InfoStore agent and process manager before this
 * thread, finishnow signals all four to stop, and joinon waits on them in turn.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ICAD;
import com.torvevia.cad.interfaces.ICADFactory;
import com.torvevia.cad.interfaces.ICADServant;
import com.torvevia.cad.interfaces.IClusterAgent;
import com.torvevia.cad.interfaces.IInfoStoreAgent;
import com.torvevia.cad.interfaces.IProcessManager;
import com.torvevia.cad.interfaces.ISLDScheduler;
import com.torvevia.cad.utils.Logger;
import com.torvevia.smartservers.CommandLineConfig;

public class ClusterAgent extends CADThread implements IClusterAgent
{
    private static final String THREAD_NAME_PREFIX = "Cluster Agent";
    
    private IInfoStoreAgent m_infostoreAgent = null;
    private IProcessManager m_processManager = null;
    
    /**
     * Defaults to true and keeps that value when init is given a null config.
     */
    private boolean m_cascadeShutdown = true;
    
    private ICADServant m_cadServant = null;
    private ISLDScheduler m_sldScheduler = null;
    
    public ClusterAgent(ICADFactory cadFactory)
    {
        super(THREAD_NAME_PREFIX);
        
        m_infostoreAgent = cadFactory.newInfoStoreAgent();
        m_processManager = cadFactory.newProcessManager();
        m_cadServant = cadFactory.newCADServant();
        m_sldScheduler = SLDScheduler.create();
    }
    
    public int init(ICAD cad, CommandLineConfig config)
    {
        //  Initialize this thread
        setName(THREAD_NAME_PREFIX);
        
        int result = 0;
        
        //  Initialize the CAD servant
        Logger.LOG.info(Logger.TEXT.INITIALIZING, "CAD Servant");
        // The servant gets the process manager and InfoStore agent before either is initialized. A
        // negative code from any step is returned unchanged, and the components after it stay
        // uninitialized.
        result = m_cadServant.init(m_processManager, m_infostoreAgent, config);
        if (result < 0)
        {
            Logger.LOG.fatal(Logger.TEXT.INIT_FAILED, "CAD Servant");
            return result;
        }
        
        //  Initialize the InfoStore agent
        Logger.LOG.info(Logger.TEXT.INITIALIZING, "InfoStore Agent");
        result = m_infostoreAgent.init(m_processManager, m_cadServant, m_sldScheduler, config);
        if (result < 0)
        {
            Logger.LOG.fatal(Logger.TEXT.INIT_FAILED, "InfoStore Agent");
            return result;
        }
        
        //  Initialize the Process Manager
        Logger.LOG.info(Logger.TEXT.INITIALIZING, "Process Manager");
        result = m_processManager.init(cad, config, this);
        if (result < 0)
        {
            Logger.LOG.fatal(Logger.TEXT.INIT_FAILED, "Process Manager");
            return result;
        }
        
        //  Setup all of the other properties
        if (config != null)
        {
            m_cascadeShutdown = config.m_cascadeShutdown;
        }
        
        return 0;
    }

    public void start() 
    {
        Logger.LOG.info(Logger.TEXT.STARTING, "InfoStore Agent");
        m_infostoreAgent.start();
        
        Logger.LOG.info(Logger.TEXT.STARTING, "Process Manager");
        m_processManager.start();
        
        // This thread's run is empty, so it ends right after starting, and joinon can still wait
        // on it.
        super.start();
    }
    
    //  Nothing to do here; the subcomponents are started and run on their own in start()
    public void run()
    {
    }

    public int finishnow()
    {
        //  Finish the InfoStoreAgent
        Logger.LOG.info(Logger.TEXT.STOPPING, "InfoStore Agent");
        m_infostoreAgent.finishnow();
        // With cascading on, the InfoStore agent is waited for before the servant, scheduler and
        // process manager are told to stop. With it off, all four are only signalled here.
        if (m_cascadeShutdown)
            m_infostoreAgent.joinon();
        
        //  Finish the CAD Servant
        Logger.LOG.info(Logger.TEXT.STOPPING, "CAD Servant");
        m_cadServant.finishnow();
        
        //  Finish the SLD Scheduler
        Logger.LOG.info(Logger.TEXT.STOPPING, "SLD Scheduler");
        m_sldScheduler.finishnow();

        //  Finish the ProcessManager
        Logger.LOG.info(Logger.TEXT.STOPPING, "Process Manager");
        m_processManager.finishnow();
        
        return 0;
    }

    public int joinon()
    {
        //  Join on the Process Manager
        Logger.LOG.info(Logger.TEXT.WAITING, "Process Manager");
        // Waits in a fixed order: process manager, InfoStore agent, scheduler, then this thread.
        // The servant is signalled in finishnow but not waited on here.
        m_processManager.joinon();
        Logger.LOG.info(Logger.TEXT.STOPPED, "Process Manager");
        
        //  Join on the InfoStore Agent
        Logger.LOG.info(Logger.TEXT.WAITING, "InfoStore Agent");
        m_infostoreAgent.joinon();
        Logger.LOG.info(Logger.TEXT.STOPPED, "InfoStore Agent");
        
        //  Join on the SLD Scheduler
        Logger.LOG.info(Logger.TEXT.WAITING, "SLD Scheduler");
        m_sldScheduler.joinon();
        Logger.LOG.info(Logger.TEXT.STOPPED, "SLD Scheduler");
        
        super.joinon();

        return 0;
    }

    /**
     * Resets the process manager, InfoStore agent and scheduler and restores the thread name; the
     * servant is not cleared.
     */
    public void clear()
    {
        //  Clear the ProcessManager
        m_processManager.clear();
        
        //  Clear the InfoStoreAgent
        m_infostoreAgent.clear();
        
        //  Clear the SLD Scheduler
        m_sldScheduler.clear();
        
        //  Setup this thread
        setName(THREAD_NAME_PREFIX);        
    }
    
    public IProcessManager GetProcessManager()
    {
        return m_processManager;
    }
    
    public IInfoStoreAgent GetInfoStoreAgent()
    {
        return m_infostoreAgent;
    }
    
}
