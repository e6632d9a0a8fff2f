package com.torvevia.cad;

import com.torvevia.cad.interfaces.ISLDScheduler;
import com.torvevia.cad.utils.Logger;
import com.torvevia.cad.utils.OSUtils;
import com.torvevia.cad.utils.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to schedule the notification to the SLD package to update the web servers and cluster-related configuration. This
 * class will discard later calls to the method scheduleUpdate() if an update is scheduled and hasn't started running.
 * The aim is to keep requesting updates to a minimum. 
 * This class is thread-safe.
 */
public class SLDScheduler implements ISLDScheduler
{
    //
    // Names of the system properties whose values are passed to the SLD update script.
    //
    private final static String[] SSL_PARAM_ARRAY = {
        "businessobjects.orb.oci.protocol",
        "certDir",
        "trustedCert",
        "sslCert",
        "sslKey",
        "passphrase"
        };

    /// Name of the option used to pass the node name to the SLD-DS script.
    private static final String ARG_NAME = "name";

    /// Name of the option used to pass the list of CMS names to the SLD-DS script.
    private static final String ARG_CLUSTER_LIST = "clusterList";

    /// Name of the environment variable whose value is passed as command-line options to the SLD-DS Java runtime.
    private static final String ENV_BOBJ_SLDDS_OPTIONS = "BOBJ_SLDDS_OPTIONS";

    /**
     * Builds a string containing the concatenation of the given CMS names, seperated by comma.
     * @param clusterList List of CMS names.
     * @return A comma seperated CMS names.
     */
    private static String stringifyClusterList(List<String> clusterList)
    {
        // The list must not be empty; updateSLD checks this before building the command. For
        // example, ["a","b"] gives "a,b".
        StringBuilder sb = new StringBuilder(clusterList.get(0));
        for (String CMSName : clusterList.subList(1, clusterList.size()))
        {
            sb.append("," + CMSName);
        }
        return sb.toString();
    }

    /**
     * Used to build the SLD update command line. We need to isolate the platform-specific
     * portions of the command line.
     */
    private interface ICommandLineBuilder
    {
        /**
         * Builds the SLD update command line.
         * @param cmd The list of command arguments to be filled. This list is initially empty.
         * @param clusterList The list of CMS names to be passed to the SLD update app.
         */
        void buildCommandLine(List<String> cmd, List<String> clusterList);
    }

    /// Builds the SLD update command line on Windows.
    private class WindowsCommandLineBuilder implements ICommandLineBuilder
    {
        /// Path to the SLD-DS update script.
        private final String m_scriptPath;

        /**
         * Constructor.
         * @param scriptPath Path to the SLD-DS update script.
         */
        public WindowsCommandLineBuilder(String scriptPath)
        {
            m_scriptPath = scriptPath;
        }

        /**
         * @copybrief ICommandLineBuilder::buildCommandLine(List, List)
         *
         * Windows variant of the command line.
         *
         * @sa ICommandLineBuilder::buildCommandLine(List, List)
         */
        public void buildCommandLine(List<String> cmd, List<String> clusterList)
        {
            // CMD line: "<script path>" -name <localhost> -clusterList "<cms1>,<cms2>,..."
            StringBuilder sb = new StringBuilder();
            // The whole line is wrapped in one more pair of quotes for cmd /c, so the inner quoted
            // script path and cluster list survive cmd's quote stripping.
            sb.append("\"" + m_scriptPath + "\"");
            sb.append(" -" + ARG_NAME + " " + m_nodeName);
            sb.append(" -" + ARG_CLUSTER_LIST + " \"" + stringifyClusterList(clusterList) + "\"");
            cmd.add("cmd");
            cmd.add("/q");
            cmd.add("/c");
            cmd.add("\"" + sb.toString() + "\"");
        }
    }

    /// Builds the SLD update command line on Unix-like systems.
    private class UnixCommandLineBuilder implements ICommandLineBuilder
    {
        /// Path to the SLD-DS update script.
        private final String m_scriptPath;

        /**
         * Constructor.
         * @param scriptPath Path to the SLD-DS update script.
         */
        public UnixCommandLineBuilder(String scriptPath)
        {
            m_scriptPath = scriptPath;
        }

        /**
         * @copybrief ICommandLineBuilder::buildCommandLine(List, List)
         *
         * UNIX variant of the command line.
         *
         * @sa ICommandLineBuilder::buildCommandLine(List, List)
         */
        public void buildCommandLine(List<String> cmd, List<String> clusterList)
        {
            // UNIX: sh "<script path>" -name <localhost> -clusterList "<server1>,<server2>,..."
            cmd.add("sh");
            // Each argument is a separate list entry, so no quoting is needed even when paths
            // contain spaces.
            cmd.add(m_scriptPath);
            cmd.add("-" + ARG_NAME);
            cmd.add(m_nodeName);
            cmd.add("-" + ARG_CLUSTER_LIST);
            cmd.add(stringifyClusterList(clusterList));
        }
    }

    /**
     * Implements a thread that runs an SLD-update request whenever one is scheduled.
     * Subsequent receptions of requests are discarded until the pending one is processed.
     */
    private class UpdateThread extends Thread
    {
        /// Counts the number of requests.
        private AtomicInteger m_requestCount = new AtomicInteger(0);

        /// Used to notify the thread of the reception of a request.
        private Object m_requestMonitor = new Object();

        /// Set to true when the instance is requested to quit.
        private boolean m_finishNow;

        /// Default constructor.
        public UpdateThread()
        {
            super("SLD Update");
        }

        /// @copybrief Thread::run() @copydetails Thread::run()
        public void run()
        {
            // After finishNow, any request already counted is still run before the thread exits.
            while (!m_finishNow || m_requestCount.get() > 0)
            {
                try
                {
                    synchronized (m_requestMonitor)
                    {
                        // The count is checked under the monitor that notifyRequest uses, so a
                        // notify between the check and the wait cannot be lost.
                        if (m_requestCount.get() == 0 && !m_finishNow)
                            m_requestMonitor.wait();
                    }
                    if (m_requestCount.get() > 0)
                    {
                        // Discard requests other than the one we are to run.
                        m_requestCount.set(0);
                        updateSLD();
                    }
                }
                catch (InterruptedException ie)
                {}
            }
        }

        /**
         * Terminates this thread.
         */
        public void finishNow()
        {
            m_finishNow = true;
            synchronized (m_requestMonitor)
            {
                m_requestMonitor.notify();
            }
        }

        /**
         * Notifies of a new schedule request.
         */
        public void notifyRequest()
        {
            // Once finishing starts, new requests are ignored, so the loop can end.
            synchronized (m_requestMonitor)
            {
                if (!m_finishNow)
                {
                    m_requestCount.incrementAndGet();
                    m_requestMonitor.notify();
                }
            }
        }
    }

    /**
     * Factory method.
     * @return A new instance of SLDScheduler.
     */
    public static ISLDScheduler create()
    {
        return new SLDScheduler();
    }

    /// Name of the node on which we are running. We will pass this name to the SLD-DS script.
    private volatile String m_nodeName;

    /// The directory into which the SLD-DS script is located.
    private volatile String m_sld_ds_directory;

    /// List of CMS names managed by this OSE.
    private volatile List<String> m_CMSNames;

    /// True after a successful call to init().
    private volatile boolean m_active;

    /// Objet used to build the SLD-DS update command line.
    private volatile ICommandLineBuilder m_cmdBuilder;

    /// The thread starting the update process.
    private volatile UpdateThread m_updater;

    /// The PID of the SLD update process if it's running. Otherwise, -1.
    private volatile int m_pid;

    /// Default constructor.
    private SLDScheduler()
    {}

    /// @copbrief ISLDScheduler::init(String, String, List)
    /// @copydetail ISLDScheduler::init(String, String, List)
    public boolean init(String nodeName, String binDir, List<String> CMSNames)
    {
        m_nodeName = nodeName;
        setCMSNames(CMSNames);
        m_pid = -1;

        if (binDir != null)
        {
            // binDir is joined with no separator, so it must already end with one.
            m_sld_ds_directory = binDir + "bobj-sld-ds";
            String scriptPath = m_sld_ds_directory + File.separator
                + (OSUtils.IS_WINDOWS ? "runbobjsldds.bat" : "runbobjsldds.sh");
            File scriptFile = new File(scriptPath);
            // Without the script the scheduler stays inactive, and scheduleUpdate, start,
            // finishnow and joinon do nothing.
            if (scriptFile.exists() && scriptFile.isFile())
            {
                m_cmdBuilder = OSUtils.IS_WINDOWS
                    ? new WindowsCommandLineBuilder(scriptPath)
                    : new UnixCommandLineBuilder(scriptPath);
                m_updater = new UpdateThread();
                m_active = true;
            }
        }

        if (!m_active)
            Logger.LOG.info("SLD-DS script not found. Disabling SLD update.");
        return m_active;
    }

    /// @copybrief ISLDScheduler::scheduleUpdate()
    /// @copydetails ISLDScheduler::scheduleUpdate()
    public boolean scheduleUpdate()
    {
        if (!m_active)
            return false;
        Logger.LOG.debug("Request for SLD update received.");
        m_updater.notifyRequest();
        return true;
    }

    /// @copybrief ISLDScheduler::setCMSNames(List)
    /// @copydetails ISLDScheduler::setCMSNames(List)
    public void setCMSNames(List<String> CMSNames)
    {
        // Doesn't have to be synchronized since it's an atomic operation.
        m_CMSNames = new ArrayList<String>(CMSNames);
    }

    /// Runs the command for updating the SLD package.
    private void updateSLD()
    {
        // The field is read once so a concurrent setCMSNames cannot change the list partway
        // through this update.
        List<String> CMSNames = m_CMSNames;
        if (CMSNames.isEmpty())
        {
            Logger.LOG.error(Logger.TEXT.SLD_UPDATE_FAILED);
            Logger.LOG.debug("No CMS found.");
            return;
        }

        // command() returns the builder's own list, so the command-line builder fills it in place.
        final ProcessBuilder procBuilder = new ProcessBuilder();
        List<String> cmd = procBuilder.command();
        m_cmdBuilder.buildCommandLine(cmd, CMSNames);

        procBuilder.directory(new File(m_sld_ds_directory));

        // Initialize and update environment
        updateEnvironment(procBuilder);

        // The child's output is not read: it is discarded, so the child can write it freely.
        procBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        procBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);

        Process proc = null;

        try
        {
            Logger.LOG.debug("Launching SLD update: " + cmd);
            // m_pid is set only after start succeeds and is reset to -1 at the end, so joinon
            // kills a process tree only while an update runs.
            proc = procBuilder.start();

            // Remembered so that joinon() can terminate the process tree.
            m_pid = ProcessUtils.GetPID(proc);

            // The child's output is discarded, so only its input is left to close.
            proc.getOutputStream().close();

            int retCode;
            try
            {
                retCode = proc.waitFor();
                if (retCode != 0)
                {
                    Logger.LOG.error(Logger.TEXT.SLD_UPDATE_FAILED);
                    Logger.LOG.debug("Abnormal return from SLD update process: " + retCode);
                }
                else
                    Logger.LOG.debug("Normal return from SLD update process.");
            }
            catch (InterruptedException ie)
            {
                // ignored
            }
        }
        catch (IOException ioe)
        {
            Logger.LOG.error(Logger.TEXT.SLD_UPDATE_FAILED);
            Logger.LOG.debug("Exception while executing SLD update process.");
            Logger.LOG.debug(ioe);

            if (proc != null)
                proc.destroy();
        }
        // Reached after success, a non-zero exit, an interrupt or an IOException.
        m_pid = -1;
    }

    /**
     * Sets the BOBJ_SLDDS_OPTIONS variable on the procBuilder's environment.
     * @param procBuilder to be configured.
     */
    private void updateEnvironment(ProcessBuilder procBuilder)
    {
        StringBuilder sb = new StringBuilder();

        for (String sslConfigParam : SSL_PARAM_ARRAY)
        {
            String sslConfigParamValue = System.getProperty(sslConfigParam);
            if (sslConfigParamValue != null)
            {
                if (sb.length() > 0)
                    sb.append(' ');
                // Each value is wrapped in quotes, for example -DcertDir="/x" -DsslKey="k",
                // separated by single spaces.
                sb.append("-D").append(sslConfigParam).append("=\"").append(sslConfigParamValue).append("\"");
            }
        }

        if (sb.length() > 0)
        {
            final String finalValue = sb.toString();
            // The value may contain a passphrase, so it is not logged.
            Logger.LOG.debug("Setting " + ENV_BOBJ_SLDDS_OPTIONS + ".");
            procBuilder.environment().put(ENV_BOBJ_SLDDS_OPTIONS, finalValue);
        }
    }

    /// @copbrief ISLDScheduler::clear()
    /// @copydetail ISLDScheduler::clear()
    public void clear()
    {
        // Does not stop the updater thread; finishnow and joinon are expected to run first.
        m_nodeName = null;
        m_CMSNames = null;
        m_active = false;
        m_cmdBuilder = null;
        m_updater = null;
    }

    /// @copybrief ISLDScheduler::finishnow()
    /// @copydetails ISLDScheduler::finishnow()
    public int finishnow()
    {
        if (m_active)
            m_updater.finishNow();
        return 0;
    }

    // Kills the given process and its descendants that still match the snapshot.
    private void shivTheChildren(
            com.torvevia.jxlib.Process.PIDSnapshot pidSnapshot,
            int pid)
    {
        // -1 marks "no process", so there is nothing to kill.
        if (pid == -1)
            return;

        com.torvevia.jxlib.Process.PIDSnapshot.PIDNode snapshotPIDNode =
            com.torvevia.jxlib.Process.FindPIDNode(pidSnapshot, pid);

        if (snapshotPIDNode != null)
        {
            com.torvevia.jxlib.Process.PIDSnapshot.PIDNode curPIDNode =
                com.torvevia.jxlib.Process.GetPIDNode(pid);

            // The pid is killed only when its identity (puid) and its parent still match the
            // snapshot, or its parent is gone (-1). A reused pid belonging to another process is
            // left alone.
            if (curPIDNode != null &&
                Arrays.equals(curPIDNode.puid, snapshotPIDNode.puid) &&
                (curPIDNode.ppid == snapshotPIDNode.ppid ||
                        curPIDNode.ppid == -1))
            {
                Logger.LOG.debug("SLDScheduler process: terminating via pid - " + pid);
                Logger.SYSLOG.warn(Logger.TEXT.FORCING_PROCESS_TERMINATION, "SLDScheduler PID(" + pid + ")");
                com.torvevia.jxlib.Process.KillProcess(pid);
            }

            // Children are visited using the snapshot, so descendants are reached even after their
            // parent has been killed.
            for (int i = 0; snapshotPIDNode.children != null
                    && i < snapshotPIDNode.children.length; ++i)
            {
                shivTheChildren(pidSnapshot, snapshotPIDNode.children[i].pid);
            }
        }
    }

    /// @copbrief ISLDScheduler::joinon()
    /// @copydetail ISLDScheduler::joinon()
    public int joinon()
    {
        try
        {
            if (m_active)
            {
                // The update process tree is killed before the join, so join does not wait for a
                // long-running script.
                if (m_pid != -1)
                {
                    com.torvevia.jxlib.Process.PIDSnapshot pidSnapshot =
                            com.torvevia.jxlib.Process.GetPIDSnapshot();
        
                    shivTheChildren(pidSnapshot, m_pid);
                }
                m_updater.join();
            }
        }
        catch (InterruptedException e)
        {
            // do nothing
        }
        return 0;
    }

    /// @copbrief ISLDScheduler::start()
    /// @copydetail ISLDScheduler::start()
    public void start()
    {
        if (m_active)
            m_updater.start();
    }

    // Not implemented
    public void run()
    {
        // This class is not a thread; the work runs in UpdateThread.
        throw new UnsupportedOperationException();
    }
}
