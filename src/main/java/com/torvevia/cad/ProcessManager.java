package com.torvevia.cad;

import com.torvevia.cad.interfaces.ActualRunState;
import com.torvevia.cad.interfaces.ICAD;
import com.torvevia.cad.interfaces.ICADFactory;
import com.torvevia.cad.interfaces.IClusterAgent;
import com.torvevia.cad.interfaces.IInfoStoreAgent;
import com.torvevia.cad.interfaces.IProcessAgent;
import com.torvevia.cad.interfaces.IProcessManager;
import com.torvevia.cad.utils.Logger;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.InternalExpectedRunState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service which manages the life of servers in BOE system.
 */
public class ProcessManager extends CADThread implements
    IProcessManager
{
    /**
     * The prefix of thread's name.
     */
    final static String THREAD_NAME_PREFIX = "Process Manager";
    
    /**
     * A timestamp associated with the server process agent. Server profiles list uses this to update
     * the internal server profile.
     */
    private class ProcessAgentTS
    {
        /**
         * Set once at construction and never reassigned; only the update timestamp changes
         * afterwards.
         */
        IProcessAgent m_agent;
        
        /**
         * Timestamp of the last profile forwarded to the agent; 0 means none yet, so any positive
         * profile timestamp is newer.
         */
        long m_update_ts;
        
        public ProcessAgentTS(
            IProcessAgent agent
            )
        {
            m_agent = agent;
            m_update_ts = 0;
        }
    }

    //
    // CAD
    //
    private ICAD m_cad = null;

    //
    // the list of process agents keyed by CUID
    //
    private Map<String, ProcessAgentTS> m_cuid2processAgentMap = Collections.synchronizedMap(new HashMap<String, ProcessAgentTS>());

    //
    // the list of jobs
    private List<Job> m_jobList = Collections.synchronizedList(new ArrayList<Job>());

    private boolean m_finished = false;

    //
    // this is used to create all types of CAD objects
    private ICADFactory m_cadFactory = null;

    //
    // the global command-line configuration
    //
    private CommandLineConfig m_command_line_config = null;

    //
    // the infostore agent
    //
    private IInfoStoreAgent m_infostoreAgent = null;

    //
    // The list of nameservers to run the server with.
    //
    private List<String> m_nameservers = null;

    //
    // The index of the nameserver to use next.
    //
    private int m_currNameserver = 0;

    //--------------------------------------------------------------------------
    //------------------------------Internal Data Types-------------------------
    //--------------------------------------------------------------------------
    protected enum JobType
    {
        Invalid,
        
        // no job available
        NoJob,

        // update config
        UpdateConfig,
        // the value must be CUID
        ExitThread
    }
    
    /**
     * A unit of work for the manager thread. Only the fields relevant to m_jobType are filled:
     * m_profile and m_fromCMS for UpdateConfig, m_cuid for ExitThread.
     */
    protected class Job
    {
        //
        // the type of the job
        //
        public JobType m_jobType;
        
        {
            // Starts as Invalid so a job whose type is never set falls into the default branch of
            // run() and is only logged.
            m_jobType = JobType.Invalid;
        }
        
        //
        // the profile of the server
        //
        ServerProfile m_profile = null;
        
        //
        // from CMS or not
        //
        boolean m_fromCMS = false;
        
        //
        // the CUID - used by ExitThread job
        //
        String m_cuid = null;
        
        //
        // QueryServerState result object
        //
        IProcessManager.IQueryServerStateResult m_queryServerStateResult = null;
    }
    
    /**
     * Fields start at Invalid states, resource ID 0 and an empty command line, so an unfilled
     * result reads as "no valid state" rather than as null.
     */
    private class QueryServerStateResult implements IProcessManager.IQueryServerStateResult
    {
        //
        // the actual run state
        //
        private int m_actualState = ActualRunState.Invalid.toInteger();
        
        //
        // the expected run state
        //
        private int m_expectedState = ExpectedRunState.INVALID.toInteger();
        
        //
        // the message string resource ID - returns 0 if no valid resource ID
        //
        private int m_resId = 0;
        
        //
        // the substitution strings which correspond to the resource ID
        //
        private String[] m_messageString = null;
        
        //
        // the last command line used to start the server - returns empty string if no command line
        //
        private String m_commandLine = "";
        
        public synchronized int GetActualState()
        {
            return m_actualState;
        }
        
        public synchronized int GetExpectedState()
        {
            return m_expectedState;
        }
        
        public synchronized int GetResId()
        {
            return m_resId;
        }
        
        /**
         * Returns a copy, or an empty array in place of null, so callers can iterate freely
         * without changing this object's state.
         */
        public synchronized String[] GetSubstStrings()
        {
            if (m_messageString == null)
            {
                return new String[0];
            }
            return m_messageString.clone();
        }
        
        public synchronized String GetCommandLine()
        {
            return m_commandLine;
        } 
        
    }

    //--------------------------------------------------------------------------
    //-----------------------------Internal Functions---------------------------
    //--------------------------------------------------------------------------
    /**
     * get the next job from the job list
     * @return the next job; null if woken up with no job available
     */
    protected Job GetNextJob()
    {
        // Blocks until a job is queued. Returns null when woken while the list is still empty,
        // which is how finishnow() makes the thread look at m_finished again. m_finished is also
        // tested before each wait, since a notify sent before the wait starts is lost.
        Job result = null;
        synchronized (m_jobList)
        {
            while (m_jobList.isEmpty())
            {
                if (m_finished)
                {
                    return null;
                }
                try
                {
                    // wait() releases the monitor so AddJob, AddJobs and finishnow can enter and
                    // call notify on the same list.
                    m_jobList.wait();

                    // An empty list after waking means a nudge or a spurious wakeup rather than a
                    // job; returning lets run() re-check m_finished instead of waiting again.
                    if (m_jobList.isEmpty())
                    {
                        return null;
                    }
                } 
                catch (InterruptedException e)
                {
                    //
                    // ignore it
                }
            }
            // Jobs leave in FIFO order, so profile updates and ExitThread for the same CUID run in
            // the order they were queued.
            result = m_jobList.remove(0);
        }

        return result;
    }

    //--------------------------------------------------------------------------
    //-----------------------------External Functions---------------------------
    //--------------------------------------------------------------------------
    /**
     * create a new instance of ProcessManager.
     *
     * @param cadFactory
     */
    public ProcessManager(ICADFactory cadFactory)
    {
        super(THREAD_NAME_PREFIX);
        m_cadFactory = cadFactory;
    }

    //
    //
    // (non-Javadoc)
    // @see com.torvevia.cad.interfaces.IProcessManager#init(com.torvevia.cad.interfaces.ICAD,
    //      com.torvevia.smartservers.CommandLineConfig,
    //      com.torvevia.cad.interfaces.IClusterAgent)
    //
    public int init(
        ICAD cad,
        CommandLineConfig config,
        IClusterAgent clusterAgent
        )
    {
        //
        // save CAD interface as the mirror variable
        //
        m_cad = cad;
	    // clusterAgent must not be null here; only its infostore agent is kept, and it is passed
	    // on to every process agent created later.
	    m_infostoreAgent = clusterAgent.GetInfoStoreAgent();

        //
        // save the global command-line configuration
        //
        m_command_line_config = config;

        return 0;
    }

    //
    //
    // (non-Javadoc)
    // @see com.torvevia.cad.interfaces.IProcessManager#clear()
    //
    public void clear(
        )
    {
        // Drops references and queued jobs but does not stop agents or the thread; finishnow() and
        // joinon() do that.
        m_cad = null;
	    m_infostoreAgent = null;
        m_command_line_config = null;
        
        m_cuid2processAgentMap.clear();
        
        m_jobList.clear();
        
        m_finished = false;
    }
    
    //
    //
    // (non-Javadoc)
    // @see com.torvevia.cad.CADThread#run()
    //
    public void run()
    {
        Logger.LOG.info(Logger.TEXT.STARTED, THREAD_NAME_PREFIX);

        // m_finished is set from another thread in finishnow(); this loop sees it once GetNextJob
        // returns after the notify.
        while ( !m_finished )
        {
            try
            {
                Job job = GetNextJob();

                // Checked after GetNextJob so a job dequeued during shutdown is dropped instead of
                // starting new work.
                if ( m_finished )
                {
                    //
                    // a pending job is ignored
                    //
                    break;
                }

                //
                // check the job type
                //
                JobType jobType = JobType.NoJob;

                if (job != null)
                {
                    jobType = job.m_jobType;
                }

                Logger.LOG.debug(Logger.TEXT.EQUALS, "job type", jobType);

                //
                // handle the job according to its type
                //
                switch(jobType)
                {
                    case ExitThread:
                    {
                        // Only reached when job is non-null, because a null job maps to NoJob.
                        ProcessAgentTS agent_ts = m_cuid2processAgentMap.get(job.m_cuid);
                        if ( agent_ts == null )
                        {
                            //
                            // no process agent found; ignore it
                            //
                            Logger.LOG.assertTrue(false, "ExitThread didn't find a process agent with CUID = " + job.m_cuid);
                            // An unknown CUID, for instance a second ExitThread for the same
                            // server, is logged and skipped without ending the loop.
                            continue;
                        }
                        Logger.LOG.debug("ExitThread for process agent with CUID = " + job.m_cuid);
                        IProcessAgent agent = agent_ts.m_agent;
                        // The agent is told to exit before it is removed from the map; afterwards
                        // joinon() and finishnow() no longer reach it.
                        agent.AddJob_ExitThread();
                        //
                        // remove it from the map
                        //
                        m_cuid2processAgentMap.remove(job.m_cuid);
                    }
                    break;
                    case UpdateConfig:
                    {
                        UpdateConfig(job.m_profile, job.m_fromCMS);
                    }
                    break;
                    case NoJob:
                    {
                        Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "job type", jobType);
                    }
                    break;
                    default:
                    {
                        Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "job type", jobType);
                    }
                    break;
                }
            }
            catch (Throwable e)
            {
                // Any throwable is logged and the loop carries on, so one failing job does not
                // stop the manager thread.
                Logger.LOG.error(e.getLocalizedMessage());
                Logger.LOG.debug(e);
            }
        }
        
        Logger.LOG.info(Logger.TEXT.EXITING, THREAD_NAME_PREFIX);
    }

    //
    //
    // (non-Javadoc)
    // @see com.torvevia.cad.interfaces.IProcessManager#joinon()
    //
    public int joinon()
    {
        // waiting on child threads
        for (ProcessAgentTS agent_ts : m_cuid2processAgentMap.values())
        {
            // Agents are joined before this thread. Iterating a synchronizedMap view is not itself
            // synchronized, so the map must not change while this runs.
            agent_ts.m_agent.joinon();
        }

        // waiting on its threads
        super.joinon();

        return 0;
    }

    //
    //
    // (non-Javadoc)
    // @see com.torvevia.cad.interfaces.IProcessManager#finishnow()
    //
    public int finishnow()
    {
        // telling child threads to finish if necessary; the map is locked while it is iterated,
        // as the manager thread may add or remove an agent meanwhile
        synchronized (m_cuid2processAgentMap)
        {
            for (ProcessAgentTS agent_ts : m_cuid2processAgentMap.values())
            {
                // Child agents are told to stop first; the manager's own loop stops once the flag
                // is set and the job list is notified.
                agent_ts.m_agent.finishnow();
            }
        }

        //
        // set the finished flag
        //
        m_finished = true;

        //
        // nudge its threads so that they are getting to see the finished flag
        //
        synchronized (m_jobList)
        {
            // notify wakes the single waiter in GetNextJob; with the list empty it returns null
            // and the loop exits on m_finished.
            m_jobList.notify();
        }

        return 0;
    }

    /**
     * add a new job into the job list
     * @param job
     */
    private void AddJob(Job job)
    {
        synchronized (m_jobList)
        {
            int n = m_jobList.size();
            m_jobList.add(job);

            // Only a change from empty to non-empty needs a notify, because the consumer waits
            // only while the list is empty.
            if (n == 0)
            {
                m_jobList.notify();
            }
        }
    }

    /**
     * add a list of new jobs into the job list
     * @param jobList
     */
    private void AddJobs(List<Job> jobList)
    {
        synchronized (m_jobList)
        {
            int n = m_jobList.size();
            // Adds the whole batch under one lock, so the consumer sees all profiles from a call
            // together and in order.
            m_jobList.addAll(jobList);

            if (n == 0)
            {
                m_jobList.notify();
            }
        }
    }

    //--------------------------------------------------------------------------
    //-----------------------------Internal Helper Functions--------------------
    //--------------------------------------------------------------------------

    /**
     * update server configuration
     *  @param serverProfile
     *  @param fromCMS
     */
    private void UpdateConfig(
        ServerProfile serverProfile,
        boolean fromCMS
        )
    {
        //
        // check if we have the process agent always managing its life
        //
        ProcessAgentTS agent_ts = m_cuid2processAgentMap.get(serverProfile.m_cuid);

        IProcessAgent agent = null;

        //
        // protect the name
        //
        String displayName = serverProfile.m_name;
        // Used only in log text: m_name is preferred, with m_friendlyName as the fallback when it
        // is null.
        if ( displayName == null )
        {
            displayName = serverProfile.m_friendlyName;
        }

        if ( agent_ts == null )
        {
            Logger.LOG.debug("Process Manager is not managing " +
                    displayName + " (is_alive = " + serverProfile.m_is_alive +
                    ", expected state = " + serverProfile.m_expectedState + ").");

            // A new agent is created for any managed state, STOPPED and DELETED included, so that
            // agent can act on the server. UNMANAGED, INVALID and unknown states create nothing.
            if ( serverProfile.m_expectedState == ExpectedRunState.RUNNING ||
                 serverProfile.m_expectedState == ExpectedRunState.RESTART ||
                 serverProfile.m_expectedState == ExpectedRunState.STOPPED ||
                 serverProfile.m_expectedState == ExpectedRunState.STOPNOW ||
                 serverProfile.m_expectedState == ExpectedRunState.RECYCLE ||
                 serverProfile.m_expectedState == InternalExpectedRunState.DELETED )
            {
                //
                // create a new process agent
                //
                Logger.LOG.debug(Logger.TEXT.ECHO, "Creating a new Process Agent " +
                        displayName + " with cuid = " + serverProfile.m_cuid);

                // Order matters: init, then start, then register, so the map only ever holds
                // started agents.
                agent = m_cadFactory.newProcessAgent();

                //
                // initialize the process agent
                //
                agent.init(m_cad, m_command_line_config, m_infostoreAgent, this, serverProfile);

                //
                // now start it
                //
                agent.start();

                //
                // save it
                //
                agent_ts = new ProcessAgentTS(agent);
                m_cuid2processAgentMap.put(serverProfile.m_cuid, agent_ts);
            }
            else if ( serverProfile.m_expectedState == ExpectedRunState.UNMANAGED )
            {
                //
                // do nothing
                //
                return;
            }
            else if ( serverProfile.m_expectedState == ExpectedRunState.INVALID )
            {
                //
                // invalid expected state
                //
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "expected state", serverProfile.m_expectedState.toInteger());
                // Also returns before the timestamp check below, which would otherwise read the
                // null agent_ts.
                return;
            }
            else
            {
                //
                // unrecognized expected state
                //
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "expected state", serverProfile.m_expectedState.toInteger());
                return;
            }
        }
        else
        {
            //
            // process agent already exists; reuse it
            //
            Logger.LOG.debug("Using existing Process Agent " +
                    displayName + " with cuid = " + serverProfile.m_cuid);

            // The agent can also reach here through UpdateConfig with fromCMS ignored; fromCMS is
            // not used by this method.
            agent = agent_ts.m_agent;
        }

        //
        // now check the timestamp to see if we need to update the config
        // update the config if it is new
        //
        if ( serverProfile.m_update_ts == -1 ||
             serverProfile.m_update_ts > agent_ts.m_update_ts )
        {
            //
            // update the process agent's configuration
            //
            Logger.LOG.debug(Logger.TEXT.ECHO, "Updating Process Agent " + displayName);

            // A timestamp of -1 always forces an update and is never stored, so it does not block
            // later stamped updates. For example, stored 100 with incoming 100 is skipped, while
            // 101 is forwarded and stored.
            agent.AddJob_ProcessConfig(serverProfile);

            if ( serverProfile.m_update_ts != -1 )
            {
                agent_ts.m_update_ts = serverProfile.m_update_ts;
            }
        }
    }

    /**
     * @return one of the nameservers 
     */
    public String getNameserver() 
    {
    	// Round-robin over the list: with three nameservers the calls return indexes 0, 1, 2, 0
    	// and so on. Returns null when no list has been set.
    	synchronized (this)
        {
	            if (m_nameservers == null || m_nameservers.size() == 0) 
	            {
					return null;
	            }
	            String nameserver = m_nameservers.get(m_currNameserver);
	            
	            // m_nameservers.size() get called again here instead of having some 
	            // local variable saved from a previous call because the list could 
	            // have been changed 
	            m_currNameserver++;
	            // Compared against the current size because updateNameservers may have swapped the
	            // list since the previous call.
	            if (m_currNameserver == m_nameservers.size()) 
	            {
					m_currNameserver = 0;
	            }
	            return nameserver;
        }
    }

    /**
     * Updates the list of nameservers.
     * @param nameservers The new list.
     */
    public void updateNameservers(List<String> nameservers) 
    {
    	// A null or empty list leaves the previous nameservers in place rather than clearing them.
    	if (nameservers == null || nameservers.size() == 0) 
    	{
    		return;
    	}
    	
    	synchronized (this) 
       	{
            // The caller's list is kept by reference, not copied.
            m_nameservers = nameservers;
            // Keeps the index in range after the list shrinks. For example, an index of 3 with a
            // new list of size 2 is reset to 0.
            if (m_currNameserver >= m_nameservers.size()) 
            {
				m_currNameserver = 0;
            }
       	}
    }   

    //--------------------------------------------------------------------------
    //-----------------------------Interface Functions--------------------------
    //--------------------------------------------------------------------------
    //
    //
    // (non-Javadoc)
    // @see com.torvevia.cad.interfaces.IProcessManager#AddNewServerProfiles(java.util.List, boolean, java.util.List)
    //
    public int AddNewServerProfiles(
        List<ServerProfile> profiles,
        boolean isFromCMS,
        List<String> nameservers
        )
    {
        // Nameservers are updated even when there are no profiles to queue.
        updateNameservers(nameservers);

        if ( profiles == null || profiles.isEmpty() )
        {
            return 0;
        }

        List<Job> jobList = new ArrayList<Job>();

        for ( ServerProfile profile : profiles )
        {
            Job job = new Job();
            job.m_jobType = JobType.UpdateConfig;
            job.m_profile = profile;
            job.m_fromCMS = isFromCMS;

            jobList.add(job);
        }

        AddJobs(jobList);

        return 0;
    }

    //
    //
    // (non-Javadoc)
    // @see com.torvevia.cad.interfaces.IProcessManager#ExitThread(java.lang.String)
    //
    public int ExitThread(
        String cuid
        )
    {
        Job job = new Job();
        job.m_jobType = JobType.ExitThread;
        job.m_cuid = cuid;

        AddJob(job);

        return 0;
    }

    //
    //
    // (non-Javadoc)
    // @see com.torvevia.cad.interfaces.IProcessManager#QueryServerState(java.lang.String)
    //
    public IQueryServerStateResult QueryServerState(
        String cuid
        )
    {
        // Answered on the caller's thread straight from the map, not through the job queue, so it
        // may not yet reflect queued updates.
        ProcessAgentTS agent_ts = m_cuid2processAgentMap.get(cuid);

        if ( agent_ts == null )
        {
            Logger.LOG.warn("QueryServerState didn't find a process agent with CUID = " + cuid);
            
            // A server without an agent is reported as Invalid/UNMANAGED with no message.
            return new ProcessAgent.ServerStateResult("",
                    ActualRunState.Invalid, 
                    ExpectedRunState.UNMANAGED, 
                    0,
                    (String[]) null);
        }

        Logger.LOG.debug("Processing QueryServerState.");
        return agent_ts.m_agent.QueryServerState();
    }

}
