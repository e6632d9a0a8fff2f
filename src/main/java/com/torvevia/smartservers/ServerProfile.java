/*
 * Builds in-memory profiles of servers from a list of server info objects. Each server's name,
 * abbreviation, node ID, run state, timestamps and process configuration (file path, working
 * directory, environment, arguments and exec flags) go into public fields of ServerProfile and its
 * ProcessConfig. NewServerProfileList drives the work: it merges install and enterprise-node
 * placeholders into one map, then reads each server's container settings and calls
 * AggregateServiceConfigurations to fold in each hosted service's arguments, flags and
 * environment. Servers whose kind is "aps" also get a CMSProfile, which computes a host:port or
 * bracketed IPv6 address, and ExtractCMSProfiles collects those from a finished list.
 */
package com.torvevia.smartservers;

import com.torvevia.cad.utils.Logger;
import com.torvevia.cad.utils.StringUtils;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;
import com.torvevia.sdk.plugin.desktop.common.IExecProps;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain data holder: all fields are public and are filled in by NewServerProfileList, so callers
 * read and write them directly.
 */
public class ServerProfile
{
    public String m_cuid = null;

    /**
     * Stays UNMANAGED unless NewServerProfileList reaches the call that reads the server's
     * expected run state.
     */
    public ExpectedRunState m_expectedState = ExpectedRunState.UNMANAGED;

    public ProcessConfig m_config = new ProcessConfig();

    public boolean m_is_alive = false;
    /**
     * Milliseconds since the epoch from Date.getTime; 0 when the server has no update timestamp.
     */
    public long m_update_ts = 0;

    /**
     * Same unit as m_update_ts, taken from the expected-run-state timestamp; 0 when there is none.
     */
    public long m_expectedState_ts = 0;

    public String m_friendlyName = null;
    public String m_name = null;

    public boolean m_autoboot = false;
    public boolean m_autobooting = false;

    /**
     * Non-null only for servers whose kind is "aps"; ExtractCMSProfiles selects profiles by this
     * field.
     */
    public CMSProfile m_cmsProfile = null;

    /**
     * A value of 0 is logged as an orphan, but the server is still processed.
     */
    public int m_enid = 0;

    public IServer m_server = null;
    public String m_serverAbbreviation = null;
    /**
     * Built as abbreviation, underscore, name; for example "abc" and "srv1" give "abc_srv1".
     */
    public String m_serverLogFilePrefix = null;

    public static String m_nodeAuthId = null;

    /**************************************************************************
     * Class CMSProfile
     * 
     **************************************************************************
     */

    public static class CMSProfile
    {
        private String m_cms_cuid = null;
        private String m_friendlyName = null;
        private String m_name = null;
        private String m_bindspec = null;
        private String m_ipv6addr = null;
        private String m_serverName = null;
        private int m_autoboot = -1;
        private String m_raw_args = null;

        /**
         * Validates before storing anything: friendlyName and name must be non-empty, raw_args
         * non-null, and cms_cuid may be null but not empty. Each failure throws
         * NullPointerException, even in the empty-string cases. Bind spec, IPv6 address and server
         * name are trimmed when non-null, while friendly name, name and raw args are stored as
         * given.
         */
        public CMSProfile(String friendlyName, String name, String bindspec, String ipv6addr, String serverName,
                int autoboot, String raw_args, String cms_cuid)
        {
            if ((friendlyName == null) || (friendlyName.length() == 0))
            {
                throw new NullPointerException("friendlyName can not be null or empty.");
            }

            if ((name == null) || (name.length() == 0))
            {
                throw new NullPointerException("name can not be null or empty.");
            }

            if (raw_args == null)
            {
                throw new NullPointerException("raw_args can not be null.");
            }

            if ((cms_cuid != null) && (cms_cuid.length() == 0))
            {
                throw new NullPointerException("cms_cuid can be null but it can't be empty.");
            }

            this.m_friendlyName = friendlyName;
            this.m_name = name;
            this.m_bindspec = bindspec;
            if (this.m_bindspec != null)
            {
                this.m_bindspec = this.m_bindspec.trim();
            }
            this.m_ipv6addr = ipv6addr;
            if (this.m_ipv6addr != null)
            {
                this.m_ipv6addr = this.m_ipv6addr.trim();
            }
            this.m_serverName = serverName;
            if (this.m_serverName != null)
            {
                this.m_serverName = this.m_serverName.trim();
            }
            this.m_autoboot = autoboot;
            this.m_cms_cuid = cms_cuid;
            this.m_raw_args = raw_args;
        }

        public String getFriendlyName()
        {
            return this.m_friendlyName;
        }

        public String getName()
        {
            return this.m_name;
        }

        public String getBindSpec()
        {
            return this.m_bindspec;
        }

        public String getIPv6Addr()
        {
            return this.m_ipv6addr;
        }

        public String getServerName()
        {
            return this.m_serverName;
        }

        public int getAutoBoot()
        {
            return this.m_autoboot;
        }

        public String getCUID()
        {
            return this.m_cms_cuid;
        }

        public String getRawArgs()
        {
            return this.m_raw_args;
        }

        /**
         * Replaces the CUID without the constructor's checks, so null or empty values are accepted
         * here.
         */
        public void reconcileCUID(String cuid)
        {
            this.m_cms_cuid = cuid;
        }

        /**
         * Delegates to the CUID's hash, so it needs a CUID to be set; a null CUID, which the
         * constructor permits, makes it throw NullPointerException.
         */
        @Override
        public int hashCode()
        {
            return this.m_cms_cuid.hashCode();
        }

        public void test_SetCUID(String cuid)
        {
            m_cms_cuid = cuid;
        }

        /**
         * Unlike the other test setters, trims the value the same way the constructor does, so
         * getNewHostnamePort and getIPv6AddrPort see the same form either way.
         */
        public void test_SetBindSpec(String bindspec)
        {
            this.m_bindspec = bindspec;
            if (this.m_bindspec != null)
            {
                this.m_bindspec = this.m_bindspec.trim();
            }
        }

        public void test_SetFriendlyName(String friendlyName)
        {
            this.m_friendlyName = friendlyName;
        }

        public void test_SetName(String name)
        {
            this.m_name = name;
        }

        public void test_SetAutoBoot(int autoboot)
        {
            this.m_autoboot = autoboot;
        }

        public void test_SetRawArgs(String raw_args)
        {
            this.m_raw_args = raw_args;
        }

        /**
         * Returns null for a null or empty hostname, and the hostname unchanged, port included,
         * when no bind spec is set. Otherwise it strips any port and applies the spec: a spec that
         * StringUtils.isAllNumbers accepts becomes the new port, any other non-empty spec replaces
         * the whole result, and an empty spec leaves the bare host. Example: "host:6400" with spec
         * "6401" becomes "host:6401"; with spec "other:7000" it becomes "other:7000".
         */
        public String getNewHostnamePort(String hostname)
        {
            String cmsName = hostname;

            if ((cmsName == null) || (cmsName.length() == 0))
            {
                return null;
            }

            if (this.m_bindspec == null)
            {
                return cmsName;
            }

            // If hostname contains a port number then remove it
            int startidx = cmsName.lastIndexOf(']') + 1;
            // The colon search starts after the last ']' so colons inside a bracketed IPv6 literal
            // are skipped. For "[::1]:6400", lastIndexOf gives 4, the search starts at 5, finds
            // the colon there and leaves "[::1]". With no ']' lastIndexOf returns -1, so the
            // search starts at 0.
            int idx = cmsName.indexOf(':', startidx);
            if (idx >= 0)
            {
                cmsName = cmsName.substring(0, idx);
                // A hostname that starts with a colon, such as ":6400", leaves nothing before the
                // port and yields null.
                if (cmsName.length() == 0)
                {
                    return null;
                }
            }

            // Add new port number to the hostname
            if (this.m_bindspec.length() != 0)
            {
                if (StringUtils.isAllNumbers(this.m_bindspec))
                {
                    cmsName = cmsName + ":" + this.m_bindspec;
                }
                else
                {
                    cmsName = this.m_bindspec;
                }
            }

            return cmsName;
        }

        /**
         * Uses the trimmed server name passed to the constructor; when that is null the result is
         * null.
         */
        public String getNewHostnamePort()
        {
            return getNewHostnamePort(this.m_serverName);
        }

        /**
         * Wraps the trimmed IPv6 address in brackets when either bracket is missing, then appends
         * a port taken from the bind spec. The port is the text after the spec's last colon, or
         * the whole spec when it has no colon and isAllNumbers accepts it. Example: "::1" with
         * spec "host:6400" or "6400" gives "[::1]:6400"; spec "host" adds no port and gives
         * "[::1]". Returns null when no address is set.
         */
        public String getIPv6AddrPort()
        {
            String ipv6addr = this.m_ipv6addr;

            if ((ipv6addr == null) || (ipv6addr.length() == 0))
            {
                return null;
            }

            if (ipv6addr.startsWith("[") == false)
            {
                ipv6addr = "[" + ipv6addr;
            }

            if (ipv6addr.endsWith("]") == false)
            {
                ipv6addr = ipv6addr + "]";
            }

            String portStr = null;
            if ((this.m_bindspec != null) && (this.m_bindspec.length() > 0))
            {
                int idx = this.m_bindspec.lastIndexOf(':');
                if (idx >= 0)
                {
                    portStr = this.m_bindspec.substring(idx + 1);
                }
                else if (StringUtils.isAllNumbers(this.m_bindspec))
                {
                    portStr = this.m_bindspec;
                }
            }

            // A spec ending in a colon yields an empty port, so no trailing colon is appended.
            if ((portStr != null) && (portStr.length() > 0))
            {
                ipv6addr = ipv6addr + ":" + portStr;
            }

            return ipv6addr;
        }
    }

    // End of class CMSProfile

    /**************************************************************************
     * Get hashcode for server
     **************************************************************************
     */

    @Override
    public int hashCode()
    {
        // Uses only the CUID, so it requires m_cuid to be set; NewServerProfileList sets it before
        // any other field.
        return m_cuid.hashCode();
    }

    /**************************************************************************
     * AggregateServiceConfigurations
     * 
     * Aggregate dynamic services configurations into the server's configuration.
     * 
     **************************************************************************
     */

    public static void AggregateServiceConfigurations(IServer i_server, // The server.
            Map<String, String> i_placeholder_map, // Placeholders.
            ProcessConfig io_processConfig // Exec properties of the server. [io]
    )
    {
        // Each hosted service's arguments are appended after whatever io_processConfig already
        // holds, its exec flags are ORed in, and its environment is merged through
        // AggregateEnvVars. The result therefore depends on being called after the container's own
        // settings are loaded. The outer catch covers failure to read the service list, leaving
        // the config as it was.
        try
        {
            IConfiguredServices services = i_server.getHostedServices();

            Set<Integer> serviceIDs = services.getConfiguredServiceIDs();

            for (Integer serviceID : serviceIDs)
            {
                /************************************************************
                 * This section fetches and process useful configuration items for the service.
                 ************************************************************
                 */

                try
                {
                    // A failure in one service is logged and that service is skipped, but anything
                    // already added from it stays in the config and later services are still
                    // processed.
                    IConfiguredService service = services.get(serviceID);
                    IExecProps execProps = service.getExecProps();

                    // Load command line arguments of the service.

                    String args = execProps.getArgs();

                    // Placeholders are expanded with '%' as the delimiter and the
                    // KEEP_PLACEHOLDER_TOKEN mode, the same call NewServerProfileList uses for the
                    // container arguments.
                    args = StringUtils.ExpandPlaceholders(args, i_placeholder_map, '%',
                            StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN);
                    io_processConfig.addArgs(args, null);

                    // ORed rather than assigned, so flags set by the container and by earlier
                    // services are kept.
                    io_processConfig.m_execflags |= execProps.getExecFlags();

                    // Get environment variables.
                    // Construct the map used to get them

                    Map<String, String> next_env_map = execProps.getEnvVars().getMap();
                    Set<String> next_env_del_set = execProps.getEnvDeleteVars();

                    // Aggregate environment variables.

                    io_processConfig.AggregateEnvVars(next_env_map, i_placeholder_map, next_env_del_set);
                }
                catch (Throwable e)
                {
                    Logger.LOG.error(e.getLocalizedMessage());
                    Logger.LOG.debug(e);
                }
            }
        }
        catch (Throwable e)
        {
            Logger.LOG.error(e.getLocalizedMessage());
            Logger.LOG.debug(e);
        }
    }

    /**************************************************************************
     * NewServerProfileList
     * 
     * Create a list of server profiles from an array of servers (IInfoObject's).
     * 
     * Does *NOT* close each Server object when finished with it.
     * 
     **************************************************************************
     */

    public static ArrayList<ServerProfile> NewServerProfileList(IInfoObject install_obj,
            IInfoObject enterpriseNode_obj, List<?> servers)
    {
        // The returned list has one entry per server object with a non-empty trimmed CUID, in
        // input order; objects whose CUID is null, blank or unreadable are skipped. A profile is
        // added before its other fields are read, so a server that fails a later check or throws
        // stays in the list with only the fields set up to that point.
        ArrayList<ServerProfile> serverProfiles = new ArrayList<ServerProfile>();

        // Handle the case where there are no servers.

        if (servers == null)
        {
            // A null input gives an empty list, not null.
            return serverProfiles;
        }

        // Construct a placeholder map.

        Map<String, String> placeholder_map = new HashMap<String, String>();

        // Install placeholders are added first and enterprise-node placeholders second, so on a
        // duplicate key the node's value wins. If either cast or read fails, the error is logged
        // and the map keeps whatever was already added.
        try
        {
            // Get placeholders of the install.

            IInstall install = (IInstall) install_obj;
            Map<String, String> install_map = install.getPlaceholders().getMap();
            placeholder_map.putAll(install_map);
        }
        catch (Throwable e)
        {
            Logger.LOG.error(e.getLocalizedMessage());
            Logger.LOG.debug(e);
        }

        try
        {
            // Get placeholders of the enterprise node.

            IEnterpriseNode enterpriseNode = (IEnterpriseNode) enterpriseNode_obj;
            Map<String, String> enterpriseNode_map = enterpriseNode.getPlaceholders().getMap();
            placeholder_map.putAll(enterpriseNode_map);
        }
        catch (Throwable e)
        {
            Logger.LOG.error(e.getLocalizedMessage());
            Logger.LOG.debug(e);
        }

        Iterator iter = servers.iterator();

        // Process each server, creating an entry in the list for each server.

        while (iter.hasNext())
        {
            IInfoObject obj = null;
            String cuid = null;
            ServerProfile profile = null;

            try
            {
                obj = (IInfoObject) iter.next();

                cuid = obj.getCUID();

                if (cuid == null)
                {
                    continue;
                }

                // Trimming means " abc " is stored as "abc" and an all-blank CUID is skipped.
                cuid = cuid.trim();
                if (cuid.length() == 0)
                {
                    continue;
                }
                profile = new ServerProfile();
                profile.m_cuid = cuid;
                profile.m_expectedState = ExpectedRunState.UNMANAGED;
                serverProfiles.add(profile);
            }
            catch (Throwable e)
            {
                Logger.LOG.error(e.getLocalizedMessage());
                Logger.LOG.debug(e);
                continue;
            }

            try
            {
                IServer server = (IServer) obj;

                profile.m_name = server.getName();
                if ((profile.m_name == null) || (profile.m_name.length() == 0))
                {
                    // Each continue in this block moves to the next server while this profile
                    // stays in the list with m_config at its defaults and no CMS profile.
                    Logger.LOG.error(Logger.TEXT.NAME_IS_EMPTY, profile.m_cuid);
                    continue;
                }

                profile.m_friendlyName = server.getFriendlyName();
                if ((profile.m_friendlyName == null) || (profile.m_friendlyName.length() == 0))
                {
                    Logger.LOG.error(Logger.TEXT.FRIENDLY_NAME_IS_EMPTY, server.getTitle(), profile.m_cuid);
                    continue;
                }

                // Set only after name and friendly name pass, so a profile dropped by those checks
                // keeps a null m_server.
                profile.m_server = server;
                profile.m_serverAbbreviation = server.properties().getString(PropertyIDs.SI_SERVER_ABBREVIATION);
                if ((profile.m_serverAbbreviation == null) || (profile.m_serverAbbreviation.length() == 0))
                {
                    Logger.LOG.error(Logger.TEXT.SERVER_ABBREVIATION_IS_EMPTY, profile.m_cuid);
                    continue;
                }
                profile.m_serverLogFilePrefix = profile.m_serverAbbreviation + "_" + profile.m_name;

                profile.m_enid = server.getEnterpriseNodeID();
                if (profile.m_enid == 0)
                {
                    Logger.LOG.error(Logger.TEXT.ORPHANED_CMS_FOUND, server.getTitle(), profile.m_cuid);
                }

                // Load configuration of the server.

                // Load file path, working directory, environment variables and command line arguments of the server.

                IConfiguredContainer container = server.getContainer();
                // Without a container, file path, working directory, environment, arguments and
                // exec flags stay at ProcessConfig's defaults, and hosted-service settings are not
                // merged either.
                if (container != null)
                {
                    IExecProps execProps = container.getExecProps();

                    String filepath = execProps.getFilePath();
                    if (filepath != null)
                    {
                        filepath = filepath.trim();
                    }

                    String workingdir = execProps.getWorkDir();
                    if (workingdir != null)
                    {
                        workingdir = workingdir.trim();
                    }

                    // Expanded without the '%' and mode arguments used for the argument strings.
                    profile.m_config.m_filepath = StringUtils.ExpandPlaceholders(filepath, placeholder_map);
                    profile.m_config.m_workingdir = StringUtils.ExpandPlaceholders(workingdir, placeholder_map);

                    // Get environment variables.
                    // Construct the map used to get them

                    Map<String, String> next_env_map = execProps.getEnvVars().getMap();
                    Set<String> next_env_del_set = execProps.getEnvDeleteVars();

                    // Aggregate environment variables.

                    profile.m_config.AggregateEnvVars(next_env_map, placeholder_map, next_env_del_set);

                    String args = execProps.getArgs();

                    args = StringUtils.ExpandPlaceholders(args, placeholder_map, '%',
                            StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN);
                    profile.m_config.addArgs(args, null);

                    // Assigned before AggregateServiceConfigurations runs, because that call ORs
                    // service flags into this value; assigning afterwards would discard them.
                    profile.m_config.m_execflags = execProps.getExecFlags();

                    // Service arguments end up after the container's arguments, since addArgs has
                    // already run above.
                    AggregateServiceConfigurations(server, placeholder_map, profile.m_config);
                }

                // Read whether or not a container exists.
                profile.m_config.m_ior = server.getServerIOR();

                // If the server is alive, then fetch the PID.

                profile.m_is_alive = server.isAlive();
                // The PID is fetched only for a live server; otherwise m_pid keeps ProcessConfig's
                // default.
                if (profile.m_is_alive)
                {
                    profile.m_config.m_pid = server.getPID();
                }

                Logger.LOG.debug("Server is alive = " + profile.m_is_alive + " for server " + profile.m_name);

                // Get timestamp for when the server state was last updated.

                Date ts = obj.getUpdateTimeStamp();
                if (ts != null)
                {
                    profile.m_update_ts = ts.getTime();
                }
                else
                {
                    profile.m_update_ts = 0;
                }

                profile.m_autoboot = server.getAutoBoot();
                // CMSProfile takes autoboot as an int, so true maps to 1 and false to 0.
                int autoboot = (profile.m_autoboot) ? 1 : 0;

                CMSProfile cmsProfile = null;

                // Only CMS servers get a CMS profile.

                String serverKind = server.getServerKind();
                // The comparison ignores case, so "APS" and "aps" both qualify.
                if ((serverKind != null) && (serverKind.compareToIgnoreCase("aps") == 0))
                {
                    IProperties props = server.properties();
                    String serverName = null;

                    IProperty prop = props.getProperty(PropertyIDs.SI_SERVER_NAME);
                    // The server name is used only when the property exists and holds a String;
                    // otherwise it stays null and getNewHostnamePort() later returns null.
                    if (prop != null)
                    {
                        Object object = prop.getValue();
                        if ((object != null) && (object instanceof String))
                        {
                            serverName = (String) object;
                        }
                    }
                    // Read the -port value from command line.
                    String bindspec = profile.m_config.lookupArg("-port");
                    Logger.LOG.debug("Using bindspec = " + bindspec + " for cms " + profile.m_name);

                    // The -port and -ipv6 values are looked up before -reinitializedb is removed,
                    // so the removal cannot affect them.
                    String ipv6addr = profile.m_config.lookupArg("-ipv6");
                    if (ipv6addr != null)
                    {
                        Logger.LOG.debug("Using ipv6addr = " + ipv6addr + " for cms " + profile.m_name);
                    }

                    // Remove the -reinitializedb argument if it exists.
                    if (profile.m_config.RemoveArg("-reinitializedb"))
                    {
                        Logger.LOG.debug(Logger.TEXT.ECHO, "Removed -reinitializedb from CMS command line.");
                    }

                    // Raw args come from GetArgs after the removal, so they exclude
                    // -reinitializedb, and the removal also changes this profile's own m_config.
                    // The CUID passed here is the trimmed, non-empty one, which satisfies the
                    // constructor's check.
                    cmsProfile = new CMSProfile(profile.m_friendlyName, profile.m_name, bindspec, ipv6addr, serverName,
                            autoboot, profile.m_config.GetArgs(), profile.m_cuid);
                }

                // Get expected state of the server.

                profile.m_expectedState = server.getExpectedRunState();

                Logger.LOG.debug("Server expected state = " + profile.m_expectedState + " for server " + profile.m_name);

                // Get timestamp for when the expected server state was last updated.

                ts = server.getExpectedRunStateTimeStamp();
                if (ts != null)
                {
                    profile.m_expectedState_ts = ts.getTime();
                }
                else
                {
                    profile.m_expectedState_ts = 0;
                }

                // Assigned last, so an exception anywhere above leaves m_cmsProfile null and
                // ExtractCMSProfiles skips that server.
                profile.m_cmsProfile = cmsProfile;
            }
            catch (Throwable e)
            {
                Logger.LOG.error(e.getLocalizedMessage());
                Logger.LOG.debug(e);
            }
        }
        return serverProfiles;
    }

    /**************************************************************************
     * ExtractCMSProfiles
     * 
     * Extract out only the CMS profiles.
     * 
     **************************************************************************
     */

    public static ArrayList<ServerProfile.CMSProfile> ExtractCMSProfiles(ArrayList<ServerProfile> serverProfiles)
    {
        // Returns the same CMSProfile objects the server profiles hold, in list order, so changes
        // such as reconcileCUID show through both; a null input gives an empty list.
        ArrayList<ServerProfile.CMSProfile> cmsProfiles = new ArrayList<ServerProfile.CMSProfile>();

        if (serverProfiles == null)
        {
            return cmsProfiles;
        }

        for (ServerProfile serverProfile : serverProfiles)
        {
            if (serverProfile.m_cmsProfile != null)
            {
                cmsProfiles.add(serverProfile.m_cmsProfile);
            }
        }
        return cmsProfiles;
    }
}
