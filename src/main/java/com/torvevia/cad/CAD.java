/*
 * Runs a control thread that owns a console agent and a cluster agent, both built by the factory
 * passed to the constructor. The caller calls init, then start, then later joinon: each step
 * handles both agents in a fixed order before touching this thread. Text commands reach
 * ProcessLine, and "stopcad" queues a Shutdown job on m_jobList, which is both the job queue and
 * the monitor that run() waits on. The Shutdown job stops both agents through finishnow and sets
 * m_finished, which ends the loop. It then calls shutdownNow, which sets m_notified and wakes any
 * thread blocked in waitForShutdown on the class-wide monitor.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ICAD;
import com.torvevia.cad.interfaces.ICADFactory;
import com.torvevia.cad.interfaces.IClusterAgent;
import com.torvevia.cad.interfaces.IConsoleAgent;
import com.torvevia.cad.utils.Logger;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.cad.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The control thread itself; its run() loop is the only caller of the private GetNextJob, so it is
 * the single consumer of the job queue.
 */
public class CAD extends CADThread
        implements com.torvevia.cad.interfaces.ICAD
{
    //----------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------
    private            IClusterAgent          m_clusterAgent = null;
    /**
     * Created once in the constructor and kept for the life of this object; clear() resets it
     * rather than replacing it.
     */
    private            IConsoleAgent          m_consoleAgent = null;
    /**
     * FIFO queue of pending jobs whose own monitor guards every read and write of it, and also
     * carries the wakeups between AddJob, finishnow and GetNextJob.
     */
    private List<Job> m_jobList = null;
    /**
     * Set by finishnow and reset by clear; run() tests it before each job and GetNextJob tests it
     * under the list lock before waiting.
     */
    private boolean                   m_finished = false;
    /**
     * Set only by shutdownNow; waitForShutdown returns once it is true.
     */
    private boolean                   m_notified = false;
    
    /**
     * Command words are matched against the first token only, ignoring case, so "STOPCAD" and
     * "StopCad" both match.
     */
    private static final String STOPALL = "stopall";
    private static final String STOPCAD = "stopcad";
    private static final String STOPCMS = "stopcms";

    //----------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------
    public
    CAD(ICADFactory cadFactory)
    {
        // Names the thread "CAD" through the Thread(String) constructor.
        super("CAD");
        // The console agent is created before the cluster agent, but init initializes the cluster
        // agent first.
        m_consoleAgent = cadFactory.newConsoleAgent();
        m_clusterAgent = cadFactory.newClusterAgent();
        m_jobList = new ArrayList<Job>();
    }

    //----------------------------------------------------------------
    // Class Definitions
    //----------------------------------------------------------------
    enum JobType {Invalid, NoJob, Shutdown };
    /**
     * Carries only a type; a Job whose type is never set stays Invalid, and run() logs it and
     * drops it.
     */
    class Job {
        public JobType m_jobType = JobType.Invalid;
    }

    //----------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------
    public int
    init(
            CommandLineConfig config
            )
    {
        int     result;

        // Initialize Cluster Agent.
        Logger.LOG.info(Logger.TEXT.INITIALIZING, "Cluster Agent");
        // A negative result is passed back at once, so the console agent is never initialized when
        // the cluster agent fails.
        result = m_clusterAgent.init(this, config);
        if (result < 0) return result;

        // Initialize console agent.
        int port = 0;
        // Port stays 0 when no config is given; otherwise the debug port from the command line is
        // used.
        if (config != null)
            port = config.m_debug_port;
        Logger.LOG.info(Logger.TEXT.INITIALIZING, "Console Agent");
        // Its result is not checked, so init returns 0 whenever the cluster agent initialized.
        m_consoleAgent.init(this, port, null, null);

        return 0;
    }

    public void
    start()
    {
        Logger.SYSLOG.info(Logger.TEXT.CAD_RUNNING);
        Logger.LOG.info(Logger.TEXT.STARTING, "Console Agent");
        // Agents start before super.start(), so both are running before run() can take the first
        // job.
        m_consoleAgent.start();                 // Start console agent.
        Logger.LOG.info(Logger.TEXT.STARTING, "Cluster Agent");
        m_clusterAgent.start();                 // Start cluster agent.
        // Thread.start launches run() on a new thread; calling start twice makes Thread throw
        // IllegalThreadStateException.
        super.start();
    }

    public int
    finishnow()
    {
        Logger.SYSLOG.info(Logger.TEXT.CAD_STOPPING);
        Logger.LOG.info(Logger.TEXT.STOPPING, "Cluster Agent");
        // Stops the cluster agent before the console agent, the reverse of the start order.
        m_clusterAgent.finishnow();             // Stop ClusterAgent
        Logger.LOG.info(Logger.TEXT.STOPPING, "Console Agent");
        m_consoleAgent.finishnow();             // Stop ConsoleAgent
        // The flag is set before the notify, so a run() woken in GetNextJob sees it once it
        // returns null. When called from run() itself during Shutdown, no thread is waiting and
        // the notify has no effect.
        m_finished = true;
        synchronized(m_jobList) {
            m_jobList.notify();
        }

        return 0;
    }

    public int
    joinon()
    {
        // Wait for console agent to finish.
        Logger.LOG.info(Logger.TEXT.WAITING, "Console Agent");
        // Waits for the console agent, then the cluster agent, then this thread's run() through
        // super.joinon.
        m_consoleAgent.joinon();                // Wait for console agent to finish.
        Logger.LOG.info(Logger.TEXT.STOPPED, "Console Agent");

        // Wait for the ClusterAgent to finish.
        Logger.LOG.info(Logger.TEXT.WAITING, "Cluster Agent");
        m_clusterAgent.joinon();
        Logger.LOG.info(Logger.TEXT.STOPPED, "Cluster Agent");

        // Call methods of superclass.
        super.joinon();

        return 0;
    }

    public void
    clear()
    {
        // Resets both agents and m_finished so the job loop can run again; the job list and
        // m_notified are left as they are.
        m_clusterAgent.clear();
        m_consoleAgent.clear();
        m_finished = false;
    }

    //-----------------------------------------------------------------------------------------//
    // Method to get the cluster agent.
    //
    // INTERFACE: ICAD
    //-----------------------------------------------------------------------------------------//
    public IClusterAgent
    GetClusterAgent()
    {
        return m_clusterAgent;
    }

    //-----------------------------------------------------------------------------------------//
    // Method called by console agent to process a command line.
    //
    // VISIBILITY: Public.
    // INTERFACE: ICAD.
    //-----------------------------------------------------------------------------------------//
    public String
    ProcessLine(String commandLine)
    {
        if (commandLine == null)
            return null;

        List<String>     tokens;

        // A null or empty token list gives null, the same answer as a null line.
        tokens = StringUtils.TokenizeString(commandLine, null);
        if (tokens == null || tokens.size() == 0)
            return null;

        String          command = tokens.get(0);    // Get token 0 from string.
        // Only token 0 is checked and any further tokens are ignored. For example, "StopCad now"
        // gives command "StopCad", which matches STOPCAD, queues a Shutdown job and returns the
        // stopping message.
        if (command.compareToIgnoreCase(STOPALL) == 0)
            return "Not implemented: "+command;
        else if (command.compareToIgnoreCase(STOPCAD) == 0)
        {
            AddJob_Shutdown();
            return "Stopping Server Intelligence Agent.";
        }
        else if (command.compareToIgnoreCase(STOPCMS) == 0)
            return "Not implemented: "+command;
        else
            return "Unrecognized command: <"+command+">";
    }

    public void
    run()
    {
        Job             job;
        JobType         jobType;

        Logger.LOG.info(Logger.TEXT.STARTING, "Server Intelligence Agent");
        // Each pass takes at most one job; a null job from GetNextJob is treated as NoJob, so the
        // loop goes back and rechecks m_finished.
        while (!m_finished)
        {
            try {
                job = GetNextJob();
                jobType = JobType.NoJob;
                if (job != null)
                    jobType = job.m_jobType;

                switch (jobType) {
                case Invalid:
                    Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "job type", jobType);
                    break;
                case NoJob:
                    break;
                case Shutdown:
                    Logger.LOG.info(Logger.TEXT.STOPPING, "Server Intelligence Agent");
                    // finishnow sets m_finished, so the loop ends after this pass; shutdownNow
                    // then releases any waitForShutdown caller.
                    finishnow();
                    shutdownNow();
                    break;
                default:
                    Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "job type", jobType);
                    break;
                } // end switch
            } catch (Throwable e) {
                Logger.LOG.error(e.getLocalizedMessage());
                Logger.LOG.debug(e);
            }
        } // end while

        Logger.LOG.info(Logger.TEXT.EXITING, "Server Intelligence Agent");
    }

    private Job
    GetNextJob()
    {
        Job          result = null;

        synchronized(m_jobList) {
            // The wait is not retried after a wakeup with nothing queued: a notify from
            // finishnow() returns null so run() can test m_finished. An interrupt loops back to
            // wait again. m_finished is tested here too, under the lock, since a notify sent
            // before the wait starts is lost.
            while (m_jobList.isEmpty()) {
                if (m_finished)
                    return null;
                try {
                    m_jobList.wait();
                    if (!m_jobList.isEmpty())
                        break;
                    else
                        return null;
                }
                catch (InterruptedException e) {
                    // ignore.
                }
            } // end while

            // Get a copy of the first item in the list.
            result = m_jobList.remove(0);
            return result;
        } // end synchronized
    }

    private void
    AddJob(
            Job         job
            )
    {
        synchronized(m_jobList) {
            int     n = m_jobList.size();
            m_jobList.add(job);
            // Notifies only when the list was empty, since only then can run() be blocked in wait;
            // one notify is enough because run() is the only waiter on this list.
            if (n==0)
                m_jobList.notify();
        } // end synchronized
    }

    public void
    AddJob_Shutdown()
    {
        // Also called by ProcessLine for "stopcad"; the job only runs once run() takes it from the
        // queue.
        Job          job = new Job();
        job.m_jobType = JobType.Shutdown;
        AddJob(job);
    }

    public void
    shutdownNow()
    {
        // The monitor is the CAD class object, shared by every CAD instance, while m_notified
        // belongs to this instance.
        synchronized(CAD.class) {
            m_notified = true;
            CAD.class.notify();
        }
    }

    public void
    waitForShutdown()
    {
        synchronized(CAD.class) {
            // The loop keeps waiting until the flag is set, so a wakeup with the flag still false
            // does not return; an interrupt is printed and the wait resumes.
            while (!m_notified) {
                try {
                    CAD.class.wait();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } // end while
        } // end synchronized
    }
}
