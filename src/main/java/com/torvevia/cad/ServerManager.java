package com.torvevia.cad;

import com.torvevia.cad.interfaces.IProcessManager;
import com.torvevia.cad.interfaces.ISLDScheduler;
import com.torvevia.cad.interfaces.IServerManager;
import com.torvevia.cad.utils.Logger;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;
import com.torvevia.cad.utils.NetUtils;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.InternalExpectedRunState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manages server configuration info for CAD
 *
 */
public class ServerManager implements IServerManager
{

    private String  m_hostname = null;
    private Set<String> m_previous_cuids = new HashSet<String>();
    private IProcessManager m_processManager = null;
    private List<String> m_cmsNames = new ArrayList<String>();
    private String m_nodeName = null;
    private String m_dbinfoFilePath = null;
    private BootstrapFile m_bootstrapFile = new BootstrapFile();
    private String m_bootstrapFilePath = null;
    private String m_piddir = null;
    private String m_pidfile = null;
    private boolean m_firstServerProfiles = true;
    private ISLDScheduler m_sldScheduler = null;

    public int init(IProcessManager processManager, ISLDScheduler sldScheduler, 
                    String hostname, CommandLineConfig config) 
    {
        m_processManager = processManager;
        m_sldScheduler = sldScheduler;
        m_hostname = hostname;

        if (config != null)
        {
            m_nodeName = config.m_name;

            m_bootstrapFilePath = config.m_bootstrapFilePath;
            Logger.LOG.info(Logger.TEXT.SETTING, "bootstrap file path", m_bootstrapFilePath);

            m_dbinfoFilePath = config.m_dbinfoFilePath;
            Logger.LOG.info(Logger.TEXT.SETTING, "dbinfo file path", m_dbinfoFilePath);

            m_piddir = config.m_piddir;
            m_pidfile = config.m_pidfile;

            // An explicit hostname argument takes precedence over the configured one. If both are
            // null, the hostname is looked up from the network at a later step.
            if (hostname == null)
            {
                m_hostname = config.m_hostname;
                Logger.LOG.info(Logger.TEXT.SETTING, "hostname", m_hostname);
            }

            if (config.m_cmsNames != null)
            {
                m_cmsNames.addAll(config.m_cmsNames);
            }
        }

        // This defaults to "" rather than null, so the length check for deriving the pid file name
        // is safe.
        if (m_nodeName == null)
        {
            m_nodeName = "";
        }

        if (m_dbinfoFilePath != null)
        {
            try
            {
                m_dbinfoFilePath = (new File(m_dbinfoFilePath)).getCanonicalPath();
                Logger.LOG.info(Logger.TEXT.SETTING, "dbinfo file path", m_dbinfoFilePath);
            }
            catch (IOException e)
            {
                // Could not get a canonical path / file name
                Logger.LOG.fatal(e.getLocalizedMessage());
                Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_DBINFO_FILE_NOT_ACCESSIBLE,
                                    m_dbinfoFilePath);
                // A dbinfo path that cannot be canonicalized aborts init with -1 before the
                // bootstrap file is touched.
                return -1;
            }
        }
        Logger.LOG.info(Logger.TEXT.USING, "dbinfo file path", m_dbinfoFilePath);

        if (m_hostname == null)
        {
            m_hostname = NetUtils.getHostName();
        }
        Logger.LOG.info(Logger.TEXT.USING, "hostname", m_hostname);

        /* Get the path to the bootstrap file */
        try
        {
            if ( null == m_bootstrapFilePath )
            {
                // With no path configured, this relative default resolves against the working
                // directory at startup.
                m_bootstrapFilePath = DEFAULT_BOOTSTRAP_FILENAME;
                Logger.LOG.info(Logger.TEXT.SETTING, "bootstrap file path", m_bootstrapFilePath);
            }
            // Only a failure to canonicalize is fatal here; the file itself need not exist yet.
            m_bootstrapFilePath = (new File(m_bootstrapFilePath)).getCanonicalPath();
        }
        catch (IOException e)
        {
            Logger.LOG.info(Logger.TEXT.FILE_NON_EXISTANT, "bootstrap file path",
                            m_bootstrapFilePath);
            Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_NOT_ACCESSIBLE,
                                m_bootstrapFilePath);
            return -1;
        }
        Logger.LOG.info(Logger.TEXT.USING, "bootstrap file path", m_bootstrapFilePath);

        if (m_piddir == null || m_piddir.length() == 0)
        {
            m_piddir = "./";
        }

        try
        {
            File piddir = new File(m_piddir);
            // If the directory cannot be created, m_piddir becomes "", so the pid file is written
            // relative to the working directory.
            if (!piddir.isDirectory())
            {
                if (!piddir.mkdirs())
                {
                    Logger.LOG.info(Logger.TEXT.FILE_NON_EXISTANT, "pid file dir", m_piddir);
                    // piddir still refers to the failed directory, so the isDirectory test below
                    // is false and the empty value is kept.
                    m_piddir = "";
                }
            }

            if (piddir.isDirectory())
            {
                m_piddir = piddir.getCanonicalPath();
                if (m_piddir.length() > 0)
                {
                    // Adds a trailing separator, so the node name can be appended directly, for
                    // example "/var/run/" + "node1" + ".pid".
                    if (!m_piddir.endsWith(File.separator))
                    {
                        m_piddir = m_piddir + File.separator;
                    }
                }
            }
        }
        catch (IOException e)
        {
            Logger.LOG.info(Logger.TEXT.FILE_NON_EXISTANT, "pid file dir", m_piddir);
            m_piddir = "";
        }
        Logger.LOG.info(Logger.TEXT.USING, "pid file dir", m_piddir);

        // An explicitly configured pid file wins. When there is no node name, no pid file path is
        // derived and none is written.
        if ((m_pidfile == null || m_pidfile.length() == 0) && m_nodeName.length() != 0)
        {
            m_pidfile = m_piddir + m_nodeName + ".pid";
        }

        // The result is ignored; failing to write the pid file does not stop init.
        writePidToFile();

        int result = m_bootstrapFile.init(m_bootstrapFilePath, config);
        if (result < 0)
            return result;

        {
            /*
             * Read serverProfiles from the bootstrap file.
             */

            final boolean loadAllFallbacks = true;
            int errcode = m_bootstrapFile.ReadBootstrapFile(loadAllFallbacks);
            // -2 returns without logging here. Any other negative code is logged as an invalid
            // bootstrap file.
            if (errcode == -2)
            {
                return -1;
            }
            else if (errcode < 0)
            {
                Logger.LOG.fatal(Logger.TEXT.INIT_FAILED, "bootstrap file");
                Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_IS_INVALID);
                return -1;
            }
        }

        return 0;
    }
    
    private boolean writePidToFile()
    {
        if (m_pidfile == null || m_pidfile.length() == 0)
        {
            return false;
        }

        boolean succeeded = false;
        // Write the current process id to the PID file
        FileWriter os = null;
        try
        {
            // The file is overwritten, not appended to. Any failure is logged at info level and
            // reported as false.
            os = new FileWriter(m_pidfile, false);
            int pid = com.torvevia.jxlib.Process.GetPID();
            String str_pid = String.valueOf(pid);
            os.write(str_pid);
            succeeded = true;
        }
        catch (Throwable e)
        {
            String s = e.getLocalizedMessage();
            Logger.LOG.info(Logger.TEXT.ECHO, s);
            Logger.LOG.debug(e);
        }
        finally
        {
            // close is guarded on its own, so a failure while closing is logged without hiding the
            // write result.
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (Throwable e)
            {
                String s = e.getLocalizedMessage();
                Logger.LOG.info(Logger.TEXT.ECHO, s);
                Logger.LOG.debug(e);
            }
        }

        return succeeded;
    }

    public void clear()
    {
        // m_firstServerProfiles is not reset here, so after clear the next batch is not treated as
        // the first one.
        m_nodeName = null;
        m_previous_cuids.clear();
        m_cmsNames.clear();
        m_hostname = null;
        m_processManager = null;
        m_dbinfoFilePath = null;
        m_bootstrapFile.clear();
        m_bootstrapFilePath = null;
        m_piddir = null;
        m_pidfile = null;
        m_sldScheduler = null;
    }
    
    public String GetCADCUID()
    {
        // m_bootstrapFile is assigned at construction and never set to null, so this guard logs an
        // assertion failure and returns null only if that changes.
        if (m_bootstrapFile == null)
        {
            Logger.LOG.assertTrue(false, "bootstrap file = null.");
            return null;
        }
        return m_bootstrapFile.GetCADCUID();
    }
    
    public String GetNodeAuthId()
    {
        if (m_bootstrapFile == null)
        {
            Logger.LOG.assertTrue(false, "bootstrap file = null.");
            return null;
        }
        return m_bootstrapFile.GetNodeAuthId();
    }
    
    /**
     * Reads config information from the bootstrap file.
     *  
     * @param useFallback flag passed on to the bootstrap file reader
     *  
     * @return result code of the method call. 
     * <br> < 0 error occurred
     * <br>   0 read successfully
     */
    public int ReadBootstrapFile(boolean useFallback)
    {
        return m_bootstrapFile.ReadBootstrapFile(useFallback);
    }
    
    /**
     * Scans the given CMS profiles and appends those with a friendly name,
     * name and CUID (and, if onlyAutoBoot is set, the autoboot flag) to
     * o_serverProfiles, marked as expected to be running.
     * 
     * @param o_serverProfiles The list the matching profiles are appended to.
     * @param i_serverProfiles The CMS profiles read from the bootstrap file.
     * @param onlyAutoBoot Whether to skip profiles without the autoboot flag.
     */ 
    private void AddCMSProfiles(
            List<ServerProfile> o_serverProfiles, 
            Collection<ServerProfile> i_serverProfiles,
            boolean onlyAutoBoot)
    {
        if (o_serverProfiles == null)
        {
            throw new NullPointerException("o_serverProfiles == null");
        }
        if (i_serverProfiles == null)
        {
            throw new NullPointerException("i_cmsProfiles == null");
        }
        
        for (ServerProfile serverProfile : i_serverProfiles)
        {
            int autoboot = serverProfile.m_cmsProfile.getAutoBoot();
            // An autoboot value of zero or less counts as off.
            if (onlyAutoBoot && (autoboot <= 0))
            {
                continue;
            }
            String friendlyName = serverProfile.m_cmsProfile.getFriendlyName();
            if (friendlyName == null || friendlyName.length() == 0)
            {
                continue;
            }
            String name = serverProfile.m_cmsProfile.getName();
            if (name == null || name.length() == 0)
            {
                continue;
            }
            String cuid = serverProfile.m_cmsProfile.getCUID();
            if (cuid == null || cuid.length() == 0)
            {
                continue;
            }
            
            // Mark the CMS as expected to run and reset its runtime state.
            serverProfile.m_expectedState = ExpectedRunState.RUNNING;
            // A timestamp of 1 is the smallest positive value, so any real update read later
            // compares as newer.
            serverProfile.m_update_ts = 1;
            serverProfile.m_expectedState_ts = 1;
            serverProfile.m_autoboot = (autoboot > 0);
            // autobooting is set for every profile added here, including one whose autoboot flag
            // is off when onlyAutoBoot is false.
            serverProfile.m_autobooting = true;
            serverProfile.m_is_alive = false;
            // Runtime fields are reset, so a profile read from the bootstrap file is never taken
            // as a process that is still running.
            serverProfile.m_config.m_ior = null;
            serverProfile.m_config.m_pid = 0;
            o_serverProfiles.add(serverProfile);
        }
    }
    
    /**
     * Scans the bootstrap file for CMSs running on this host.
     * Returns such entries in a list.
     */ 
    public List<ServerProfile> GetAllCMSProfiles(boolean onlyAutoBoot)
    {
        List<ServerProfile> serverProfiles = new ArrayList<ServerProfile>();
        // Only locally mapped CMS profiles are scanned. The profile objects themselves are changed
        // in place and returned, not copies.
        AddCMSProfiles(serverProfiles, m_bootstrapFile.m_localCMSMap.values(), onlyAutoBoot);
        return serverProfiles;
    }
    
    /**
     * Merge the new server profiles into the list of current server profiles.
     * 
     * @param clusterRoot The InfoObject that represents the root folder of the CMS's directory
     *                    service.
     *                    
     * @param serverProfiles The new server profiles
     * 
     */
    public void AddNewServerProfiles(IInfoObject clusterRoot, IInstall install, IEnterpriseNode node, List<ServerProfile> serverProfiles, String nameserver)
    {
        if (serverProfiles == null)
        {
            throw new NullPointerException("Internal Error: serverProfiles == null");
        }
        
        // Save the server profiles to the bootstrap file. 
        m_bootstrapFile.Update(clusterRoot, install, node, serverProfiles, m_firstServerProfiles);

        // Nameservers are gathered before filtering, so CMSs on other nodes can still serve as
        // nameservers.
        List<String> nameservers = getNameservers(serverProfiles);
        
        // Keep only the server profiles that belong to this node.
        int nodeId = node.getID();
        // Filtering happens after the bootstrap file has been updated with the full list, so the
        // file keeps profiles for every node, while the diff, the scheduler and the process
        // manager see only this node's profiles.
        for (Iterator<ServerProfile> iter = serverProfiles.iterator(); iter.hasNext();)
        {
            ServerProfile serverProfile = iter.next();
            if (serverProfile.m_enid != nodeId)
            {
                iter.remove();
            }
        }

        boolean bClusterListChanged = DiffServerProfiles(serverProfiles);
        
        // The first batch always triggers an SLD update, even when the diff finds no change,
        // because there is no earlier state to compare with.
        if (bClusterListChanged || m_firstServerProfiles)
        {
            m_sldScheduler.scheduleUpdate();
        }
        
        // This is cleared only after the bootstrap file update and the scheduler check, so both of
        // them see the first-call flag on the first call.
        m_firstServerProfiles = false;
        
        // Hand the server profiles to the process manager.
        Logger.LOG.debug("Sending " + serverProfiles.size() + " server profiles to process manager.");
        m_processManager.AddNewServerProfiles(serverProfiles, true, nameservers);
    }
    

    /**
     * Retrieve a list of nameservers from serverProfiles whose CMS servers
     * are currently running.
     * 
     * @param serverProfiles The server profiles.
     * @return the distinct nameservers found
     */
    private List<String> getNameservers(List<ServerProfile> serverProfiles)
    {
        List<String> nameservers = new ArrayList<String>();
        for (ServerProfile serverProfile: serverProfiles)
        {
            ServerProfile.CMSProfile cmsProfile = serverProfile.m_cmsProfile;
            // A CMS that is expected UNMANAGED still counts as a nameserver when it is alive.
            if (cmsProfile != null &&
                    serverProfile.m_is_alive &&
                    (serverProfile.m_expectedState == ExpectedRunState.RUNNING ||
                        serverProfile.m_expectedState == ExpectedRunState.UNMANAGED))
            {
                String nameserver = cmsProfile.getServerName();
                if (nameserver != null && nameserver.length() > 0)
                {
                    // Order of first appearance is kept, and each name appears once; this is a
                    // linear scan over the list built so far.
                    if (!nameservers.contains(nameserver))
                    {
                        nameservers.add(nameserver);
                    }
                }
            }
        }
        return nameservers;
    }
    
    /**
     * Determine whether the given server profiles differ from the previously seen ones
     * in terms of the identity of the servers. For each server that has been deleted,
     * a profile with the DELETED state is appended to io_serverProfiles.
     * 
     * @param io_serverProfiles The list of server profiles to compare with the
     * previously seen ones.
     * 
     * @return TRUE iff the two differ.
     */
    public boolean DiffServerProfiles(List<ServerProfile> io_serverProfiles)
    {
        if (io_serverProfiles == null)
        {
            throw new NullPointerException("Internal Error: io_serverProfiles == null");
        }
        
        boolean result = false;
        
        // Detect new servers before deleted ones.
        
        Set<String> new_cuids = new HashSet<String>();
        // Every incoming CUID is recorded, including a null one; a single CUID not seen before is
        // enough to report a change. Duplicate CUIDs collapse into one entry in the set.
        for (ServerProfile serverProfile : io_serverProfiles)
        {
            String cuid = serverProfile.m_cuid;
            new_cuids.add(cuid);
            if (!m_previous_cuids.contains(cuid))
            {
                result = true;
            }
        }

        // This loop appends to io_serverProfiles but iterates m_previous_cuids, so the list can
        // grow while it is being compared. Any CUID missing from the new set adds one DELETED
        // profile. For example, previous {A,B} and new {B,C} reports a change and appends a
        // DELETED profile for A.
        for (String old_cuid : m_previous_cuids)
        {
            if (new_cuids.contains(old_cuid))
            {
                continue;
            }
            
            Logger.LOG.debug("AddProfilesForDeletedServers: detected deleted server with cuid " + old_cuid);
            
            ServerProfile profile = new ServerProfile();
            profile.m_cuid = old_cuid;
            
            // A deleted server gets a bare profile holding only its CUID and the DELETED state,
            // with both timestamps set to -1, so it can be told apart from live profiles, which
            // carry positive timestamps.
            profile.m_expectedState = InternalExpectedRunState.DELETED;
            
            profile.m_update_ts = -1;
            profile.m_expectedState_ts = -1;
            
            io_serverProfiles.add(profile);
            result = true;
        }
        
        // The set seen by this call becomes the baseline for the next one, so a server reported
        // deleted here is reported only once; a later call without it finds nothing to delete.
        m_previous_cuids = new_cuids;
        
        return result;
    }
    
    /*
     * Starts the local CMSs that have the autoboot flag set.
     */
    public void AutoBootCMSs()
    {
        List<ServerProfile> serverProfiles = GetAllCMSProfiles(true);
        // An empty result is logged as fatal to syslog, but nothing is thrown and no profiles are
        // passed on.
        if (serverProfiles == null || serverProfiles.size() == 0)
        {
            Logger.LOG.error(Logger.TEXT.NO_AUTOBOOT_CMSS_FOUND);
            Logger.SYSLOG.fatal(Logger.TEXT.NO_AUTOBOOT_CMS_AVAILABLE);
        }
        else
        {
            m_processManager.AddNewServerProfiles(serverProfiles, false, null);
        }
    }

    /**
     * 
     * @return the cluster list from the bootstrap file for this host.
     */
    public List<String> getCMSNames()
    {
        return m_bootstrapFile.getClusterList(m_hostname);
    }

    /*
     * (non-Javadoc)
     * @see com.torvevia.cad.interfaces.IServerManager#test_GetLocalCMS(java.lang.String)
     */
    public ServerProfile test_GetLocalCMS(String cuid)
    {
        // A null or empty CUID gives null without a map lookup.
        if (cuid == null || cuid.length() == 0)
        {
            return null;
        }
        return m_bootstrapFile.m_localCMSMap.get(cuid);
    }
}
