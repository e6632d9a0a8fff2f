/*
 * Runs a worker thread for one server process and keeps the process's actual run state in line
 * with the run state it is expected to be in. Other threads queue jobs through the AddJob_*,
 * UpdateActualRunState and finishnow methods: profile updates, reported state changes, and finish
 * and exit requests. run takes these one at a time from a monitor-guarded list and hands them to
 * UpdateConfig or to its state-change handling, both of which end in UpdateState choosing a
 * launch, a wait or a shutdown through the native process agent. State shared with querying
 * threads lives in a synchronized ServerState read by QueryServerState. The agent must be
 * constructed, then given init, then start; clear returns it to its defaults.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ActualRunState;
import com.torvevia.cad.interfaces.ICAD;
import com.torvevia.cad.interfaces.ICADFactory;
import com.torvevia.cad.interfaces.IInfoStoreAgent;
import com.torvevia.cad.interfaces.INativeProcessAgent;
import com.torvevia.cad.interfaces.IProcessAgent;
import com.torvevia.cad.interfaces.IProcessManager;
import com.torvevia.cad.utils.Logger;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ProcessConfig;
import com.torvevia.smartservers.ServerProfile;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.InternalExpectedRunState;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Decisions are taken on this object's own thread in run, while other threads reach it through the
 * job list and m_serverState, the two objects it locks.
 */
public class ProcessAgent extends CADThread implements IProcessAgent
{
    // constants
    static final String THREAD_NAME_SUFFIX = "(Process Agent)";

    // private field copies of init values
    private ProcessConfig m_config;
    /**
     * Set from the first profile that carries a CMS profile and cleared once the server reports
     * running, so -autoboot is added to launches until the first successful run.
     */
    private boolean m_is_autobooting_cms;

    // private fields
    private INativeProcessAgent m_nativeProcessAgent;
    /**
     * FIFO queue of pending jobs; producers and the run thread both lock its own monitor, and the
     * run thread waits on that monitor while the list is empty.
     */
    private List<Job> m_jobList;
    /**
     * run keeps looping until both this and m_finishedCascade are true; FinishNow sets only this
     * one when the server must be stopped first.
     */
    private boolean m_finished;
    /**
     * Stays false during a cascade shutdown until the server has stopped and ExpectStopped or
     * ExpectStopNow queues the ExitThread job that sets it.
     */
    private boolean m_finishedCascade;
    /**
     * Counts StoppedLaunchFailed reports in a row; any other reported state except Stopping and
     * Invalid resets it. ExpectRunning uses it to size a random launch delay.
     */
    private int m_launchFailedCount;
    /**
     * Next slot to fill in m_stoptimestamps; AddStoppedTimestamp keeps it inside the array, and
     * the stop handlers reset it to 0.
     */
    private int m_stopindex;
    /**
     * Number of stops within m_stopminutes that marks the server failed; init raises values below
     * 1 to 1.
     */
    private int m_stopcount;
    private int m_stopminutes;
    /**
     * Most recent stop times in milliseconds, sized m_stopcount, or 2 when m_stopcount is 1 so
     * that slot 0 can hold the time the server last started.
     */
    private long[] m_stoptimestamps;
    /**
     * Configured stop time-out in seconds, kept so that m_jobpollseconds can be restored after a
     * recycle; -1 means no limit.
     */
    private long m_stoptimeoutseconds;
    /**
     * Seconds GetNextJob waits while the server is Stopping before run forces a violent shutdown;
     * -1 waits without limit. Switched to the recycle or SIA time-out for those stops.
     */
    private long m_jobpollseconds;
    /**
     * Stop time-out used for the cascade shutdown that FinishNow starts.
     */
    private long m_siastoptimeout;
    private long m_recycletimeoutseconds;
    private String m_friendlyName;
    private String m_name;
    private String m_displayName;
    private String m_logFilePrefix;
    /**
     * Handle of the running server, passed with m_pid to every shutdown call; taken from a live
     * profile and cleared when the server stops.
     */
    private String m_ior;
    /**
     * Process id of the running server, set by a Running job or a live profile and reset to 0 on
     * every stop.
     */
    private int m_pid;
    /**
     * True once a launch or a wait for the running server has been issued, so neither is repeated;
     * cleared when the server stops. While it is false, a process seen alive in a profile is taken
     * to have been launched from outside.
     */
    private boolean m_denyIORWaitFor;
    /**
     * Key under which the process manager knows this agent; passed to ExitThread when a deleted or
     * unmanaged server is no longer running.
     */
    private String m_cuid;
    private IProcessManager m_processManager;
    private IInfoStoreAgent m_infostoreAgent;
    /**
     * When true, FinishNow stops the server before the thread exits, unless the server is
     * unmanaged.
     */
    private boolean m_cascadeShutdown;
    /**
     * The object through which run state, command line and messages are shared with querying
     * threads.
     */
    private ServerState m_serverState;

    /**
     * Immutable snapshot of the server state handed to process-manager queries.
     */
    public static class ServerStateResult implements IProcessManager.IQueryServerStateResult
    {
        // private fields
        private final String m_commandLine;
        private final String[] m_substStrings;
        /**
         * Both run states are kept as their integer codes from toInteger, the form the query
         * interface returns.
         */
        private final int m_expectedRunState; // ExpectedRunState as int
        private final int m_actualRunState; // ActualRunState as int
        private final int m_resId;

        // constructors
        ServerStateResult(String commandline,
                          ActualRunState actualRunState,
                          ExpectedRunState expectedRunState,
                          int resId,
                          String... substStrings)
        {
            // A null command line and null substitution strings become empty values, so
            // GetCommandLine and GetSubstStrings never return null.
            m_commandLine = (commandline == null)?"":commandline;
            m_substStrings = (substStrings == null)?new String[0]:substStrings;
            m_expectedRunState = expectedRunState.toInteger();
            m_actualRunState = actualRunState.toInteger();
            m_resId = resId;
        }

        // interface methods
        public int GetActualState()
        {
            return m_actualRunState;
        }
        public String GetCommandLine()
        {
            return m_commandLine;
        }
        public int GetExpectedState()
        {
            return m_expectedRunState;
        }
        public int GetResId()
        {
            return m_resId;
        }
        public String[] GetSubstStrings()
        {
            return m_substStrings;
        }
    };

    //---------------- ServerState class ------------------//
    //
    // multi-threaded bean to hold some information about the
    // server. This object must be able to handle being written
    // by one thread and read by another thread.
    //
    //-----------------------------------------------------//
    private class ServerState
    {
        private String m_commandLine;
        private String[] m_substStrings;
        private ExpectedRunState m_expectedRunState;
        /**
         * Timestamp of the request that set the expected state; UpdateExpectedRunState accepts
         * only newer ones, and 0 means none yet.
         */
        private long m_expectedRunState_ts;
        private ActualRunState m_actualRunState;
        private int m_resId;

        /**
         * Starts with INVALID states and timestamp 0, so the first profile with a positive
         * timestamp sets the expected state.
         */
        public ServerState()
        {
            m_commandLine = "";
            m_substStrings = new String[0];
            m_expectedRunState = ExpectedRunState.INVALID;
            m_expectedRunState_ts = 0;
            m_actualRunState = ActualRunState.Invalid;
            m_resId = 0;
        }
        /**
         * Reads all fields under this object's lock, so a snapshot never mixes the actual state of
         * one update with the resource id or strings of another; SetActualRunState takes the same
         * lock for its three writes.
         */
        public synchronized ServerStateResult getServerState()
        {
            ServerStateResult result = new ServerStateResult(m_commandLine,
                    m_actualRunState,
                    m_expectedRunState,
                    m_resId,
                    m_substStrings);
            return result;
        }
        public synchronized String getCommandLine() { return m_commandLine; }
        public synchronized void setCommandLine(String commandLine)
        {
            m_commandLine = commandLine;
        }
        public synchronized String[] getSubstStrings() { return m_substStrings; }
        public synchronized void setSubstStrings(String[] substStrings)
        {
            m_substStrings = substStrings;
        }
        public synchronized ExpectedRunState getExpectedRunState()
        {
            return m_expectedRunState;
        }
        public synchronized void setExpectedRunState(ExpectedRunState expectedRunState)
        {
            m_expectedRunState = expectedRunState;
        }
        public synchronized long getExpectedRunStateTimestamp()
        {
            return m_expectedRunState_ts;
        }
        public synchronized void setExpectedRunStateTimestamp(long expectedRunState_ts)
        {
            m_expectedRunState_ts = expectedRunState_ts;
        }
        public synchronized ActualRunState getActualRunState()
        {
            return m_actualRunState;
        }
        public synchronized void setActualRunState(ActualRunState actualRunState)
        {
            m_actualRunState = actualRunState;
        }
        public synchronized int getResId() { return m_resId; }
        public synchronized void setResId(int resId) { m_resId = resId; }
    };

    //------------- static variables -----------------//
    private static final Random s_randomNumberGenerator = new Random(System.currentTimeMillis());

    //------------- public methods -------------------//

    public ProcessAgent(ICADFactory cadFactory)
    {
        // The thread name starts as the suffix alone; init renames it once the server's name is
        // known.
        super(THREAD_NAME_SUFFIX);

        // set the member variables
        m_jobList = new ArrayList<>();
        m_finished = false;
        m_finishedCascade = false;
        m_config = null;
        m_is_autobooting_cms = false;
        m_launchFailedCount = 0;
        m_stopindex = 0;
        // Default failure rule of 5 stops within 60 minutes, used when init gets no config.
        m_stopcount = 5;
        m_stopminutes = 60;
        m_stoptimestamps = null;
        // -1 for both time-outs means waiting without limit until init sets them.
        m_stoptimeoutseconds = -1;
        m_jobpollseconds = -1;
        m_siastoptimeout = 15;
        m_recycletimeoutseconds = 60;
        m_friendlyName = null;
        m_name = null;
        m_displayName = null;
        m_logFilePrefix = null;
        m_ior = null;
        m_pid = 0;
        m_denyIORWaitFor = false;
        m_cuid = null;
        m_processManager = null;
        m_infostoreAgent = null;
        m_cascadeShutdown = true;

        // Each agent gets its own native process agent, which does the actual launching, waiting
        // and killing.
        m_nativeProcessAgent = cadFactory.newNativeProcessAgent();

        m_serverState = new ServerState();

    }

    /**
     * Prepares the agent for one server and must run before start. It takes the collaborators,
     * resets the state to NotStarted, copies limits from the config when one is given, normalizes
     * them, sizes the stop window and names the thread; it always returns 0.
     */
    public int init(
        ICAD cad,
        CommandLineConfig config,
        IInfoStoreAgent infostoreAgent,
        IProcessManager processManager,
        ServerProfile serverProfile)
    {
        // The stop count and stop minutes settings control the number of stops
        // and time period used to determine if a server should no longer be started.
        m_cuid = serverProfile.m_cuid;
        m_processManager = processManager;
        m_infostoreAgent = infostoreAgent;
        // set the server state
        m_serverState.setActualRunState(ActualRunState.NotStarted);
        m_serverState.setResId(0);
        m_serverState.setSubstStrings(new String[0]);

        // set some state member variables
        m_ior = null;
        m_pid = 0;

        // Without a config the constructor defaults stay in force.
        if (null != config)
        {
            m_jobpollseconds = config.m_stoptimeoutseconds;
            m_siastoptimeout = config.m_siastoptimeoutseconds;
            m_recycletimeoutseconds = config.m_recycletimeoutseconds;
            m_cascadeShutdown = config.m_cascadeShutdown;
            m_stopcount = config.m_stopcount;
            m_stopminutes = config.m_stopminutes;
        }

        // time-out values: -1 is kept as is,
        // anything less than -1 is set to zero
        if (m_jobpollseconds != -1 && m_jobpollseconds < 0)
            m_jobpollseconds = 0;
        // Saved copy of the stop time-out, because m_jobpollseconds changes during recycles and
        // cascade stops and is restored from here. Example: a configured -7 became 0 above, so
        // both hold 0 and a stop waits the one-second minimum in GetNextJob.
        m_stoptimeoutseconds = m_jobpollseconds;
        if (m_siastoptimeout != -1 && m_siastoptimeout < 0)
            m_siastoptimeout = 0;
        if (m_recycletimeoutseconds != -1 && m_recycletimeoutseconds < 0)
            m_recycletimeoutseconds = 0;

        // With one stop allowed, the two slots hold the last start and the next stop, so failure
        // means the server stopped within m_stopminutes of starting; a configured 0 or negative
        // count is treated as 1.
        if (m_stopcount <= 1)
        {
            m_stopcount = 1;
            m_stoptimestamps = new long[2];
        }
        else
        {
            // Example: m_stopcount 5 gives five slots, and failure needs five stops spanning at
            // most m_stopminutes.
            m_stoptimestamps = new long[m_stopcount];
        }

        // get/store/calc some values from the server profile
        // that we can use repeatedly when changing config
        // settings
        m_friendlyName = serverProfile.m_friendlyName;
        m_name = serverProfile.m_name;

        // The profile name wins over the friendly name; if both are null the display name keeps
        // its earlier value, and string concatenation writes "null" into the thread name for a
        // null one.
        if (null != m_name)
        {
            m_displayName = m_name;
        }
        else if (null != m_friendlyName)
        {
            m_displayName = m_friendlyName;
        }

        // set the name of the thread so that it is one of
        // servername (Process Agent)
        String threadName = m_displayName + " " + ProcessAgent.THREAD_NAME_SUFFIX;
        this.setName(threadName);

        m_logFilePrefix = serverProfile.m_serverLogFilePrefix;

        // set the ProcessAgent in the nativeProcessAgent
        // and initialize
        m_nativeProcessAgent.init(config, this, m_displayName, m_logFilePrefix);
        return 0;
    }

    /**
     * Resets the native agent, then puts this agent's fields back to defaults; m_processManager
     * and m_infostoreAgent become null, so init must run again before jobs are processed.
     */
    public void clear()
    {
        m_nativeProcessAgent.clear();
        // set the member variables
        m_jobList.clear();
        m_finished = false;
        m_finishedCascade = false;
        m_config = null;
        m_is_autobooting_cms = false;
        m_serverState.setActualRunState(ActualRunState.Invalid);
        m_serverState.setExpectedRunState(ExpectedRunState.INVALID);
        m_serverState.setExpectedRunStateTimestamp(0);
        m_serverState.setSubstStrings(new String[0]);
        m_serverState.setResId(0);
        m_stoptimeoutseconds = -1;
        m_jobpollseconds = -1;
        m_siastoptimeout = 15;
        m_recycletimeoutseconds = 0;
        m_friendlyName = null;
        m_name = null;
        m_displayName = null;
        m_logFilePrefix = null;
        m_ior = null;
        m_pid = 0;
        m_denyIORWaitFor = false;
        m_cuid = null;
        m_processManager = null;
        m_infostoreAgent = null;
    }

    /**
     * Starts the native agent before this thread, since jobs handled on this thread call into it.
     */
    public void start()
    {
        Logger.LOG.info(Logger.TEXT.STARTING, m_displayName);
        // make sure that the NativeProcessAgent is started
        m_nativeProcessAgent.start();
        super.start();
    }

    //------------- the thread jobs -----------------//
    enum JobType
    {
        /**
         * Default of a new Job; run reaches its unrecognized branch for it.
         */
        Invalid,
        /**
         * Never queued; run uses it when GetNextJob returns null after a wait.
         */
        NoJob,
        /**
         * Carries a server profile to UpdateConfig.
         */
        UpdateConfig,
        /**
         * A reported actual state, with a pid for a running process or a resource id and strings
         * for its message.
         */
        UpdateActualState,
        /**
         * Ends the run loop at once.
         */
        ExitThread,
        /**
         * Ends the run loop, after a cascade stop of the server when one applies.
         */
        FinishNow
    };

    /**
     * Plain record of one queued request; which fields matter depends on m_jobType.
     */
    class Job
    {
        public JobType m_jobType;
        // the server profile for ProcessConfig
        public ServerProfile m_profile;
        public ActualRunState m_actualRunState;
        /**
         * Non-zero only for the Running job queued by AddJob_ActualState(int).
         */
        public int m_pid;
        public int m_resId;
        public String[] m_messageStrings;

        public Job()
        {
            m_jobType = JobType.Invalid;
            m_profile = null;
            m_actualRunState = ActualRunState.Invalid;
            m_pid = 0;
            m_resId = 0;
            m_messageStrings = null;
        }
    };


    // returns null when the wait ended without a job being added
    private Job GetNextJob()
    {
        Job result = null;
        synchronized (m_jobList)
        {
            // A job already queued is returned without waiting; waiting happens only while the
            // list is empty.
            while (m_jobList.isEmpty())
            {
                try
                {
                    // Only Stopping gets a time limit, since an empty wake-up while stopping is
                    // what run uses to kill a shutdown that takes too long. Example:
                    // m_jobpollseconds 30 waits 30000 ms, and -1 waits until notified.
                    ActualRunState actualRunState = GetActualRunState();
                    switch (actualRunState)
                    {
                        case Stopping:
                            // A zero time-out waits one second, the least a time-out in
                            // seconds names: wait(0) would wait forever, and no wait would spin.
                            if (m_jobpollseconds >= 0)
                                m_jobList.wait(Math.max(1, m_jobpollseconds) * 1000);
                            else
                                m_jobList.wait();
                            break;
                        case Running:
                        case NotStarted:
                        case Stopped:
                        case StoppedLaunchFailed:
                        case StoppedFailed:
                            m_jobList.wait();
                            break;
                        case Invalid:
                        default:
                            // Invalid and any unknown state are logged with different messages,
                            // but both wait without limit.
                            if (actualRunState == ActualRunState.Invalid)
                            {
                                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                                m_jobList.wait();
                                break;
                            }
                            Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                            m_jobList.wait();
                    }

                    // An empty list after waking means the timed wait ran out or the wake-up
                    // brought no job; either way run gets null and treats it as NoJob.
                    if (m_jobList.isEmpty())
                    {
                        // a job has not been added (e.g. the stop time-out expired)
                        return null;
                    }
                    else
                    {
                        // a job has been added, break out of the loop and continue
                        break;
                    }
                }
                catch (InterruptedException e)
                {
                    // another thread has awakened us
                }
            }
            // Removing from the front makes jobs run in the order they were queued.
            result = m_jobList.remove(0);
        }
        return result;
    }

    /**
     * A notify is needed only on the step from empty to non-empty, because GetNextJob, called only
     * from run, waits only while the list is empty.
     */
    private void AddJob(Job job)
    {
        synchronized (m_jobList)
        {
            int n = m_jobList.size();
            m_jobList.add(job);
            if (n == 0)
            {
                m_jobList.notify();
            }
        }
    }

    /**
     * Public so the thread can be ended through the queue; the stop handlers also use it to end a
     * finishing agent.
     */
    public void AddJob_ExitThread()
    {
        Job job = new Job();
        job.m_jobType = JobType.ExitThread;
        AddJob(job);
    }

    /**
     * Queues a reported state other than a new running pid; pid stays 0, and the strings later go
     * into ServerState as message substitutions.
     */
    private void AddJob_ActualState(ActualRunState actualRunState,
                                    int resId,
                                    String... messageStrings)
    {
        Job job = new Job();
        job.m_jobType = JobType.UpdateActualState;
        job.m_actualRunState = actualRunState;
        job.m_pid = 0;
        job.m_resId = resId;
        job.m_messageStrings = messageStrings;
        AddJob(job);
    }

    /**
     * Queues the report that the server is running as process pid.
     */
    private void AddJob_ActualState(int pid)
    {
        Job job = new Job();
        job.m_jobType = JobType.UpdateActualState;
        job.m_actualRunState = ActualRunState.Running;
        job.m_pid = pid;
        job.m_resId = 0;
        job.m_messageStrings = null;
        AddJob(job);
    }

    private void AddJob_FinishNow()
    {
        Job job = new Job();
        job.m_jobType = JobType.FinishNow;
        AddJob(job);
    }

    /**
     * Queues a profile for UpdateConfig without waiting for the job to run; always returns 0.
     */
    public int AddJob_ProcessConfig(ServerProfile profile)
    {
        Job job = new Job();
        job.m_jobType = JobType.UpdateConfig;
        job.m_profile = profile;
        AddJob(job);
        return 0;
    }

    //------------- interface methods -----------------//

    public void run()
    {
        Logger.LOG.info(Logger.TEXT.STARTED, m_displayName);
        // Both flags must be set to leave, so a FinishNow with a cascade, which sets only
        // m_finished, keeps the loop alive until the server has stopped.
        while (!m_finished || !m_finishedCascade)
        {
            try
            {
                Job job = GetNextJob();
                // When both flags are already set, the loop ends without handling the job just
                // taken.
                if (m_finished && m_finishedCascade)
                {
                    break;
                }

                // A null job from a wait that ended empty is handled as NoJob.
                JobType jobType = JobType.NoJob;
                if (job != null)
                {
                    jobType = job.m_jobType;
                }

                switch (jobType)
                {
                    case UpdateConfig:
                        UpdateConfig(job.m_profile);
                        break;
                    case UpdateActualState:
                        boolean isfailed;
                        long stopped_ts;
                        ActualRunState actualRunState = job.m_actualRunState;
                        if (actualRunState == ActualRunState.Running)
                        {
                            // server actually running
                            m_is_autobooting_cms = false;
                            // With a one-stop limit, the start time fills slot 0 so that the next
                            // stop measures how long this run lasted; with 60 minutes, a stop 30
                            // minutes after this start marks the server failed.
                            if (m_stopcount == 1)
                            {
                                // set first stop time, assume running is in reference to stop
                                m_stoptimestamps[0] = System.currentTimeMillis();
                                m_stopindex = 1;
                            }
                            // A running report is expected only after the previous process's pid
                            // was cleared by a stop.
                            Logger.LOG.assertTrue(m_pid == 0, "Expected m_pid == 0");
                            m_pid = job.m_pid;
                        }
                        else if (actualRunState == ActualRunState.Stopped)
                        {
                            // server stopped
                            m_ior = null;
                            m_pid = 0;
                            // we've stopped, we need to allow the chance to try to start
                            m_denyIORWaitFor = false;
                            // we have a process that stopped
                            stopped_ts = System.currentTimeMillis();
                            // adds a stop timestamp and indicates whether the process has failed
                            isfailed = AddStoppedTimestamp(stopped_ts);
                            // A failure replaces Stopped with StoppedFailed, which ExpectRunning
                            // does not relaunch without a new request.
                            if (isfailed)
                            {
                                actualRunState = ActualRunState.StoppedFailed;
                                Logger.LOG.info(Logger.TEXT.SERVER_FAILED,
                                                m_displayName,
                                                m_stopcount,
                                                m_stopminutes);
                                Logger.SYSLOG.error(Logger.TEXT.SERVER_FAILED,
                                                    m_displayName,
                                                    m_stopcount,
                                                    m_stopminutes);
                                if (m_infostoreAgent.IsFirstConnection() == true)
                                {
                                    // we have never connected to the CMS
                                    Logger.SYSLOG.error(Logger.TEXT.CMS_FAILED_AND_NO_CMS_CONNECTION,
                                                        m_displayName);
                                }
                            }
                            else
                            {
                                // A stop that is not a failure is logged as unexpected when the
                                // server should be running, or as a recycle when it was being
                                // recycled.
                                ExpectedRunState expectedRunState = GetExpectedRunState();
                                if (expectedRunState == ExpectedRunState.RUNNING)
                                {
                                    Logger.SYSLOG.error(Logger.TEXT.SERVER_STOP_UNEXPECTED,
                                                        m_displayName);
                                }
                                else if (expectedRunState == ExpectedRunState.RECYCLE)
                                {
                                    Logger.SYSLOG.error(Logger.TEXT.SERVER_RECYCLED,
                                                        m_displayName);
                                }

                            }
                        }
                        // The new state is stored before UpdateState runs without a transition, so
                        // the stop is weighed against the current expected state while a failed
                        // server is not relaunched.
                        Logger.LOG.debug("Updating actual state = " + actualRunState.toString());
                        // A failure is stored with a fixed resource id and the stop count and
                        // minutes as substitution strings; other states keep the resource id and
                        // strings sent with the job.
                        if (actualRunState == ActualRunState.StoppedFailed)
                        {
                            SetActualRunState(actualRunState,
                                              64068,
                                              Integer.toString(m_stopcount),
                                              Integer.toString(m_stopminutes));
                        }
                        else
                        {
                            SetActualRunState(actualRunState, job.m_resId, job.m_messageStrings);
                        }
                        // force an update
                        UpdateState(false);
                        break;
                    case NoJob:
                        // After FinishNow, a wake-up without a job ends the cascade stop by
                        // killing the server.
                        if (m_finished)
                        {
                            m_nativeProcessAgent.shutdown(m_ior,
                                                          m_pid,
                                                          INativeProcessAgent.ShutdownType.ViolentShutdown);
                        }
                        else
                        {
                            // Otherwise a stop that is still going after m_jobpollseconds is cut
                            // short; a wake-up in any other state does nothing.
                            actualRunState = GetActualRunState();
                            if (actualRunState == ActualRunState.Stopping)
                            {
                                Logger.LOG.info(Logger.TEXT.TIMEDOUT_STOPPING, m_jobpollseconds);
                                m_nativeProcessAgent.shutdown(m_ior,
                                                              m_pid,
                                                              INativeProcessAgent.ShutdownType.ViolentShutdown);
                            }
                        }
                        break;
                    case ExitThread:
                        // Ends the native agent's work as well before the loop exits.
                        m_nativeProcessAgent.exitThread();
                        m_finished = true;
                        m_finishedCascade = true;
                        break;
                    case FinishNow:
                        // Without a cascade, or for an unmanaged server, the server is left as it
                        // is and the thread just exits.
                        ExpectedRunState expectedRunState = GetExpectedRunState();
                        m_finished = true;
                        if (m_cascadeShutdown
                            && expectedRunState != ExpectedRunState.UNMANAGED)
                        {
                            // stop the server first, using the SIA stop time-out
                            m_jobpollseconds = m_siastoptimeout;
                            m_finishedCascade = false;
                            // The -1 timestamp makes STOPPED override any expected state, and true
                            // marks it as a transition. Once the server reports Stopped,
                            // ExpectStopped sees m_finished and queues ExitThread, which sets
                            // m_finishedCascade.
                            UpdateExpectedRunState(ExpectedRunState.STOPPED, -1);
                            UpdateState(true);
                        }
                        else
                        {
                            m_finishedCascade = true;
                            m_nativeProcessAgent.exitThread();
                        }
                        break;
                    default:
                        Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "job type", jobType);
                        break;
                }
            }
            catch (Throwable e)
            {
                // this shouldn't ever happen
                Logger.LOG.debug(e);
            }
        }
        Logger.LOG.info(Logger.TEXT.EXITING, m_displayName);
    }

    /**
     * Waits for this thread to end through CADThread.joinon; always returns 0.
     */
    public int joinon()
    {

        super.joinon();

        return 0;
    }


    /**
     * Only queues the request and returns 0; joinon waits until the thread has exited.
     */
    public int finishnow()
    {
        AddJob_FinishNow();
        return 0;
    }

    // this one updates and determines what action needs to take place next
    // based upon what state was set, time outs and such
    // UpdateConfig and UpdateState need to work together
    private int UpdateConfig(ServerProfile profile)
    {
        // A null profile is ignored with -1, and run drops that result.
        if (profile == null)
        {
            return -1;
        }

        // The autoboot flag is read only while m_config is still null, which means from the first
        // profile after construction or clear.
        if (m_config == null)
        {
            m_is_autobooting_cms = (profile.m_cmsProfile != null) ? profile.m_autobooting : false;
        }

        m_config = profile.m_config;

        // the process is alive
        if (profile.m_is_alive == true)
        {
            if (m_pid == 0)
            {
                Logger.LOG.info(Logger.TEXT.PROCESS_CAME_ONLINE, m_displayName);

                // if we haven't been asked to start, it means the server was launched
                // externally. set its state correctly
                if (m_denyIORWaitFor == false)
                {
                    Logger.LOG.debug("Server was launched externally.");
                    // The server is marked running here without a Running job, so the next
                    // UpdateState pass with expected RUNNING calls waitFor instead of launching.
                    SetActualRunState(ActualRunState.Running, 0, (String[]) null);
                }
            }
            m_ior = profile.m_config.m_ior;
            m_pid = profile.m_config.m_pid;
        }

        // A deleted server keeps its last names and log prefix.
        if (profile.m_expectedState != InternalExpectedRunState.DELETED)
        {
            m_friendlyName = profile.m_friendlyName;
            m_name = profile.m_name;

            if (null != m_name)
            {
                m_displayName = m_name;
            }
            else if (null != m_friendlyName)
            {
                m_displayName = m_friendlyName;
            }

            // set the name of the thread so that it is one of
            // servername (Process Agent)
            String threadName = m_displayName + " " + ProcessAgent.THREAD_NAME_SUFFIX;
            this.setName(threadName);

            // Example: abbreviation "X" and display name "Y" give the prefix "X_Y".
            m_logFilePrefix = profile.m_serverAbbreviation + "_" + m_displayName;
        }

        // Only a newer request counts as a transition, and only a transition lets UpdateState
        // relaunch a failed server.
        boolean changed = UpdateExpectedRunState(profile.m_expectedState, profile.m_expectedState_ts);

        UpdateState(changed);
        return 0;
    }

    // see if anything needs to update as far as actual state
    // and choose what action to take
    // UpdateConfig and UpdateState need to work together
    private int UpdateState(boolean expectedRunStateTransition)
    {
        int result = 0;
        boolean finished = false;
        // Handlers return 1 after changing the expected or actual state, so the dispatch runs
        // again with the new pair. Example: expected RESTART with actual Stopped becomes RUNNING
        // with NotStarted on the first pass and launches on the second.
        while (!finished)
        {
            ActualRunState actualRunState = GetActualRunState();
            ExpectedRunState expectedRunState = GetExpectedRunState();

            Logger.LOG.debug(Logger.TEXT.EQUALS, "actual run state", actualRunState);
            Logger.LOG.debug(Logger.TEXT.EQUALS, "expected run state", expectedRunState);

            // call the function that handles this state properly...
            // the return of each will indicate to continue (1) or finish (0)
            if (expectedRunState == ExpectedRunState.STOPPED)
            {
                result = ExpectStopped(actualRunState, expectedRunStateTransition);
            }
            else if (expectedRunState == ExpectedRunState.STOPNOW)
            {
                result = ExpectStopNow(actualRunState, expectedRunStateTransition);
            }
            else if (expectedRunState == ExpectedRunState.RUNNING)
            {
                result = ExpectRunning(actualRunState, expectedRunStateTransition);
            }
            else if (expectedRunState == ExpectedRunState.RESTART)
            {
                result = ExpectRestart(actualRunState, expectedRunStateTransition);
            }
            else if (expectedRunState == ExpectedRunState.RECYCLE)
            {
                result = ExpectRecycle(actualRunState, expectedRunStateTransition);
            }
            else if (expectedRunState == InternalExpectedRunState.DELETED)
            {
                result = ExpectDeleted(actualRunState, expectedRunStateTransition);
            }
            else if (expectedRunState == ExpectedRunState.UNMANAGED)
            {
                result = ExpectUnmanaged(actualRunState, expectedRunStateTransition);
            }
            else if (expectedRunState == ExpectedRunState.INVALID)
            {
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "expected run state", expectedRunState);
            }
            else
            {
                // unrecognized
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "expected run state", expectedRunState.toInteger());
            }
            // A 1 passed back from a native agent call also repeats the dispatch, and any other
            // value ends it; the transition flag stays the same on every pass.
            if (result == 1)
            {
                // some action was performed
                // we need to cycle through this again
                finished = false;
            }
            else
            {
                // result == 0
                // no action was performed
                // we can break out of this loop
                finished = true;
            }
        }
        return result;
    }

    /**
     * Records one stop and reports failure when the last m_stopcount stops span at most
     * m_stopminutes. Example with m_stopcount 3 and a 60-minute limit: stops at 0, 10 and 20
     * minutes fill the window, and the third gives a span of 20 minutes, which is a failure. The
     * window then slides to 10 and 20, so a fourth stop at 90 minutes spans 80 minutes and is not
     * a failure.
     */
    public boolean AddStoppedTimestamp(long stopped_ts)
    {
        boolean isfailed = true;

        // An index outside the array counts as a failure, so the server is marked StoppedFailed.
        if (m_stopindex < 0 || m_stopindex >= m_stoptimestamps.length)
        {
            Logger.LOG.fatal(Logger.TEXT.ECHO,
                             "Internal error: m_nstops is out of range. m_nstops = " +
                             m_stopindex + " (m_stopcount = " + m_stopcount + ")");
            // assume it failed
            return isfailed;
        }
        m_stoptimestamps[m_stopindex] = stopped_ts;
        ++m_stopindex;
        if (m_stopindex < m_stoptimestamps.length)
        {
            // we haven't stopped enough times
            // to cause server failure, so don't calculate it
            Logger.LOG.info(Logger.TEXT.SERVER_STOPPED_NORESTARTCALC,
                            m_stopindex);
            isfailed = false;
            return isfailed;
        }
        // Once the window is full the index stays at the last slot, so each later stop overwrites
        // it after the shift.
        m_stopindex = m_stoptimestamps.length - 1;
        // Span from the oldest kept stop, or with one allowed stop from the last start, to this
        // stop.
        long diff_msec = m_stoptimestamps[m_stopindex] - m_stoptimestamps[0];
        // The shift drops the oldest entry and leaves the last slot for the next stop.
        for (int i = 0; i < m_stoptimestamps.length - 1; ++i)
        {
            m_stoptimestamps[i] = m_stoptimestamps[i + 1];
        }
        Logger.LOG.info(Logger.TEXT.SERVER_STOPPED_YESRESTARTCALC,
                        m_stopcount,
                        diff_msec);
        // The long cast keeps large limits from overflowing int: 36000 minutes is 2,160,000,000
        // ms, more than an int holds.
        if (diff_msec <= (long) m_stopminutes * 60L * 1000L)
        {
            // we've stopped enough times quickly enough
            // to cause server failure
            isfailed = true;
        }
        else
        {
            // we've stopped enough times, but not
            // quickly enough to cause server failure
            isfailed = false;
        }
        return isfailed;
    }

    private ActualRunState GetActualRunState()
    {
        return m_serverState.getActualRunState();
    }

    /**
     * Writes state, resource id and strings under the m_serverState lock, so QueryServerState
     * never sees a mix of old and new values; the change is logged only when the state differs.
     */
    private void SetActualRunState(ActualRunState actualRunState,
                                   int resId,
                                   String... messageStrings)
    {
        synchronized (m_serverState)
        {
            if (m_serverState.getActualRunState() != actualRunState)
            {
                Logger.LOG.info(Logger.TEXT.CHANGING_FROM_TO,
                                "actual run state",
                                m_serverState.getActualRunState(),
                                actualRunState);
            }
            m_serverState.setActualRunState(actualRunState);
            m_serverState.setResId(resId);
            m_serverState.setSubstStrings(messageStrings);
        }
    }

    /**
     * Kept only for QueryServerState; launches build their command from m_config.
     */
    public void UpdateCommandLine(String commandLine)
    {
        m_serverState.setCommandLine(commandLine);
    }

    // queues a job for a change of the actual run state
    @SuppressWarnings("fallthrough")
    public void UpdateActualRunState(ActualRunState actualRunState,
                                     int resId,
                                     String... messageStrings)
    {
        switch (actualRunState)
        {
            // Stopping leaves the launch-failure count as it is.
            case Stopping:
                AddJob_ActualState(actualRunState, resId, messageStrings);
                break;
            // Invalid is logged and dropped, never queued.
            case Invalid:
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                break;
            // A Running report without a pid is still queued, with pid 0, after the log line.
            case Running:
                Logger.LOG.debug("Unexpected actual run state: " + actualRunState.toString());
                // falls through to the stopped cases
            case NotStarted:
            case Stopped:
            case StoppedFailed:
                // Any settled state other than a failed launch ends a run of failed launches.
                m_launchFailedCount = 0;
                AddJob_ActualState(actualRunState, resId, messageStrings);
                break;
            case StoppedLaunchFailed:
                // Example: the third failed launch in a row lets ExpectRunning delay the next
                // launch by up to 3 × 1000 × 8 = 24000 ms.
                ++m_launchFailedCount;
                Logger.LOG.info(Logger.TEXT.PROCESS_LAUNCH_FAILURE_NUMBER,
                                Integer.toString(m_launchFailedCount));

                AddJob_ActualState(actualRunState, resId, messageStrings);

                break;
            default:
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                break;
        }
    }

    /**
     * The reset happens when the running pid is reported, so the first launch after a successful
     * one has no delay.
     */
    public void UpdateActualRunState(int pid)
    {
        m_launchFailedCount = 0;
        AddJob_ActualState(pid);
    }

    // stores the expected run state if the timestamp is newer (or -1)
    // and returns whether it was stored
    private boolean UpdateExpectedRunState(ExpectedRunState expectedRunState,
                                           long expectedRunState_ts)
    {
        boolean changed = false;
        synchronized (m_serverState)
        {
            long curr_expectedRunState_ts = m_serverState.getExpectedRunStateTimestamp();
            // -1 bypasses the check and leaves the stored timestamp unchanged. Example: with 100
            // stored, an internal switch to RUNNING keeps 100, so a profile still carrying the
            // RESTART at 100 is ignored while one at 101 is applied.
            if (expectedRunState_ts == -1 || expectedRunState_ts > curr_expectedRunState_ts)
            {
                if (m_serverState.getExpectedRunState() != expectedRunState)
                {
                    Logger.LOG.info(Logger.TEXT.CHANGING_FROM_TO,
                                    "expected run state",
                                    m_serverState.getExpectedRunState(),
                                    expectedRunState);
                }
                else if (expectedRunState == ExpectedRunState.RESTART)
                {
                    Logger.LOG.info(Logger.TEXT.RESTART_REQUESTED, m_displayName);
                }
                m_serverState.setExpectedRunState(expectedRunState);
                if (expectedRunState_ts != -1)
                {
                    m_serverState.setExpectedRunStateTimestamp(expectedRunState_ts);
                }
                changed = true;
            }
        }
        return changed;
    }

    private ExpectedRunState GetExpectedRunState()
    {
        return m_serverState.getExpectedRunState();
    }

    /**
     * Drives the server toward stopped: a running one is asked to stop gracefully, then violently;
     * a stopping one is left to finish; a stopped one either ends the thread during a finish or
     * has its stop window reset.
     */
    private int ExpectStopped(ActualRunState actualRunState, boolean expectedRunStateTransition)
    {
        int result = 0;
        switch (actualRunState)
        {
            case Stopping:
                // do nothing
                result = 0;
                break;
            case Invalid:
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                break;
            case Running:
                result = m_nativeProcessAgent.shutdown(m_ior,
                                                       m_pid,
                                                       INativeProcessAgent.ShutdownType.GracefulThenViolentShutdown);
                break;
            case NotStarted:
            case Stopped:
            case StoppedLaunchFailed:
            case StoppedFailed:
                if (m_finished)
                {
                    AddJob_ExitThread();
                }
                else
                {
                    // Clears the stop history and turns a failed state into Stopped, so a later
                    // run request starts a fresh count.
                    m_stopindex = 0;
                    if (actualRunState == ActualRunState.StoppedLaunchFailed
                        || actualRunState == ActualRunState.StoppedFailed)
                    {
                        SetActualRunState(ActualRunState.Stopped, 0, (String[]) null);
                    }
                }
                break;
            default:
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                break;
        }
        return result;
    }

    /**
     * Like ExpectStopped, but kills at once, even a server already in a graceful stop.
     */
    private int ExpectStopNow(ActualRunState actualRunState, boolean expectedRunStateTransition)
    {
        int result = 0;
        switch (actualRunState)
        {
            case Stopping:
                result = 0;
                // falls through to stop violently
            case Running:
                result = m_nativeProcessAgent.shutdown(m_ior,
                                                       m_pid,
                                                       INativeProcessAgent.ShutdownType.ViolentShutdown);
                break;
            case Invalid:
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                break;
            case NotStarted:
            case Stopped:
            case StoppedLaunchFailed:
            case StoppedFailed:
                if (m_finished)
                {
                    AddJob_ExitThread();
                }
                else
                {
                    m_stopindex = 0;
                    if (actualRunState == ActualRunState.StoppedLaunchFailed
                        || actualRunState == ActualRunState.StoppedFailed)
                    {
                        SetActualRunState(ActualRunState.Stopped, 0, (String[]) null);
                    }
                }
                break;
            default:
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                break;
        }
        return result;
    }


    /**
     * Brings the server up: it waits for one that is already running, launches a stopped or
     * never-started one, and relaunches a failed one only on a new request.
     */
    private int ExpectRunning(ActualRunState actualRunState, boolean expectedRunStateTransition)
    {
        int result = 0;

        switch (actualRunState)
        {
            case Stopping:
                // can't start it in the middle of stopping,
                // but we will start it afterwards
                result = 0;
                break;
            case Invalid:
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                break;
            case Running:
                // A running server that was not launched from here is waited for once through the
                // native agent.
                if (m_denyIORWaitFor == false)
                {
                    result = m_nativeProcessAgent.waitFor(m_config);
                    // we are now running so from now on deny any more IOR
                    // wait fors
                    m_denyIORWaitFor = true;
                }
                break;
            case StoppedLaunchFailed:
            case StoppedFailed:
                if (expectedRunStateTransition == false)
                {
                    // only restart a failed server on a new request
                    break;
                }
                // falls through to start the server
            case NotStarted:
            case Stopped:
                // A launch already issued is not repeated until a stop clears m_denyIORWaitFor.
                if (m_denyIORWaitFor == false)
                {
                    // Launch-only arguments go into a new ProcessConfig built from m_config rather
                    // than into m_config itself.
                    ProcessConfig launchConfig = new ProcessConfig(m_config);

                    String nsvalue = m_processManager.getNameserver();
                    // The current nameserver value is added only when the config already has a -ns
                    // argument and the value is non-empty.
                    if (nsvalue != null && nsvalue.length() > 0 && launchConfig.containsArg("-ns"))
                    {
                        launchConfig.addArg("-ns", nsvalue, ProcessConfig.ArgSource.AUTOGENERATED);
                    }

                    // random launch delay that grows with the number of failed launches
                    long maxLaunchDelay_msec = m_launchFailedCount * 1000L * (1L << m_launchFailedCount);
                    // The delay is a uniform random fraction of count × 1000 × 2^count ms: 0 with
                    // no failures, up to 2000 ms after one and up to 8000 ms after two.
                    launchConfig.m_launchDelay_msec = (long) (maxLaunchDelay_msec * s_randomNumberGenerator.nextDouble());

                    if (m_is_autobooting_cms)
                    {
                        launchConfig.addArg("-autoboot", null,  ProcessConfig.ArgSource.AUTOGENERATED);
                        Logger.SYSLOG.info(Logger.TEXT.AUTOBOOTING_CMS, m_displayName);
                    }

                    // Marking the launch before exec and setting Running after it means further
                    // UpdateState passes neither launch again nor call waitFor.
                    m_denyIORWaitFor = true;
                    result = m_nativeProcessAgent.exec(launchConfig, m_displayName, m_logFilePrefix);
                    SetActualRunState(ActualRunState.Running, 0, (String[]) null);
                }
                break;
            default:
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                break;
        }
        return result;
    }

    /**
     * Stops a running server; once it is stopped or was never started, switches the expected state
     * to RUNNING and returns 1 so the same UpdateState call launches it.
     */
    private int ExpectRestart(ActualRunState actualRunState, boolean expectedRunStateTransition)
    {
        int result = 0;
        switch (actualRunState)
        {
            case Stopping:
                // do nothing
                result = 0;
                break;
            case Invalid:
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                break;
            case Running:
                result = m_nativeProcessAgent.shutdown(m_ior,
                                                       m_pid,
                                                       INativeProcessAgent.ShutdownType.GracefulThenViolentShutdown);
                break;
            case NotStarted:
                // A server that was never started keeps its actual state and only needs the
                // expected state changed.
                m_stopindex = 0;
                UpdateExpectedRunState(ExpectedRunState.RUNNING, -1);
                // run the state update again with the new expected state
                return 1;
            case StoppedLaunchFailed:
            case StoppedFailed:
                Logger.SYSLOG.info(Logger.TEXT.RESET_SERVER_FAILED_STATE, m_displayName);
                // falls through to reset the state
            case Stopped:
                m_stopindex = 0;
                SetActualRunState(ActualRunState.NotStarted, 0, (String[]) null);
                UpdateExpectedRunState(ExpectedRunState.RUNNING, -1);
                // run the state update again with the new expected state
                return 1;
            default:
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                break;
        }
        return result;
    }

    /**
     * Works like a restart, except that the stop uses m_recycletimeoutseconds and a failed server
     * stays down.
     */
    private int ExpectRecycle(ActualRunState actualRunState, boolean expectedRunStateTransition)
    {
        int result = 0;
        switch (actualRunState)
        {
            case Stopping:
                // do nothing
                result = 0;
                break;
            case Invalid:
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                break;
            case Running:
                // use the recycle time-out while stopping
                m_jobpollseconds = m_recycletimeoutseconds;
                result = m_nativeProcessAgent.shutdown(m_ior,
                                                       m_pid,
                                                       INativeProcessAgent.ShutdownType.GracefulThenViolentShutdown);
                break;
            case NotStarted:
                // The stop time-out is put back before relaunching, so later stops use the
                // configured limit.
                m_jobpollseconds = m_stoptimeoutseconds;
                UpdateExpectedRunState(ExpectedRunState.RUNNING, -1);
                return 1;
            case Stopped:
                m_jobpollseconds = m_stoptimeoutseconds;
                SetActualRunState(ActualRunState.NotStarted, 0, (String[]) null);
                UpdateExpectedRunState(ExpectedRunState.RUNNING, -1);
                return 1;
            case StoppedLaunchFailed:
            case StoppedFailed:
                // a failed server is not restarted; restore the stop time-out
                m_jobpollseconds = m_stoptimeoutseconds;
                break;
            default:
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                break;
        }
        return result;
    }

    /**
     * Stops the process and, once it is not running, asks the process manager to end this agent's
     * thread under m_cuid.
     */
    private int ExpectDeleted(ActualRunState actualRunState, boolean expectedRunStateTransition)
    {
        int result = 0;
        // it's gone, let's shutdown or wait for shutdown
        switch (actualRunState)
        {
            case Stopping:
                // do nothing
                result = 0;
                break;
            case Invalid:
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                break;
            case Running:
                // stop it
                result = m_nativeProcessAgent.shutdown(m_ior,
                                                       m_pid,
                                                       INativeProcessAgent.ShutdownType.GracefulThenViolentShutdown);
                break;
            case NotStarted:
            case Stopped:
            case StoppedLaunchFailed:
            case StoppedFailed:
                // we're stopped and done with this thread
                m_processManager.ExitThread(m_cuid);
                break;
            default:
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                break;
        }
        return result;
    }

    // a running unmanaged server is left alone;
    // a non-running one ends this thread
    private int ExpectUnmanaged(ActualRunState actualRunState, boolean expectedRunStateTransition)
    {
        int result = 0;
        switch (actualRunState)
        {
            case Stopping:
            case Running:
                // don't do anything
                result = 0;
                break;
            case Invalid:
                Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "actual run state", actualRunState);
                break;
            case NotStarted:
            case Stopped:
            case StoppedLaunchFailed:
            case StoppedFailed:
                // we're stopped and done with this thread
                m_processManager.ExitThread(m_cuid);
                break;
            default:
                Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "actual run state", actualRunState);
                break;
        }
        return result;
    }

    /**
     * Callable from other threads; returns a ServerStateResult built under the ServerState lock.
     */
    public IProcessManager.IQueryServerStateResult QueryServerState()
    {
        return m_serverState.getServerState();
    }

};
