/*
 * Runs a background thread that keeps reading this node's server configuration from the
 * information store and hands it to a server manager. init checks its collaborators and builds two
 * query strings from the node's CUID. It then connects the proxy and queues one read job. run
 * pulls jobs from a queue guarded by its own monitor, and a wait that times out counts as another
 * read. Each read goes through QueryForServerProfiles, which retries once after a lost connection,
 * and then through DoServerProfiles, which sets expected run states on first connection, commits
 * this node's host, process and IOR details until that succeeds, starts the SLD scheduler and
 * passes the profiles to the server manager.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ICADFactory;
import com.torvevia.cad.interfaces.ICADServant;
import com.torvevia.cad.interfaces.IInfoStoreAgent;
import com.torvevia.cad.interfaces.IInfoStoreProxy;
import com.torvevia.cad.interfaces.IProcessManager;
import com.torvevia.cad.interfaces.ISLDScheduler;
import com.torvevia.cad.interfaces.IServerManager;
import com.torvevia.cad.utils.Logger;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;
import com.torvevia.cad.utils.NetUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * m_finished is volatile and m_isFirstConnection is read and written under this object's monitor,
 * because other threads reach them through finishnow and IsFirstConnection while the agent thread
 * runs.
 */
public class InfoStoreAgent extends CADThread implements IInfoStoreAgent {

	private static final String THREAD_NAME_PREFIX = "InfoStore Agent"; // $NON-NLS-1$

	/**
	 * init joins prefix, CUID, midfix, CUID and suffix. The result must hold exactly three
	 * objects, and ORDER BY SI_OBTYPE is what places them at the indices QueryForServerProfiles
	 * casts to the root object, IInstall and IEnterpriseNode.
	 */
	private static final String PLACEHOLDERS_QUERY_PREFIX = "SELECT SI_NAME, SI_ID, SI_CUID, SI_OBTYPE, SI_PLACEHOLDERS, SI_NODE_AUTH_ID, SI_VIRTUAL_ID FROM CI_SYSTEMOBJECTS WHERE ((si_obtype=53) AND PARENTS " + "(\"si_name='Install-EnterpriseNode'\", \"(si_cuid = '"; // $NON-NLS-1$
	static private final String PLACEHOLDERS_QUERY_MIDFIX = "')\")) OR ((si_obtype=59) AND (si_cuid = '"; // $NON-NLS-1$
	static private final String PLACEHOLDERS_QUERY_SUFFIX = "')) OR (si_id=4) ORDER BY SI_OBTYPE ASC"; // $NON-NLS-1$

	private static final String SERVER_QUERY_PREFIX = "SELECT "; // $NON-NLS-1$
	/**
	 * The comma-separated property list built from m_propIDs goes between prefix and midfix, and
	 * the CUID goes after midfix. The query returns those properties for servers related to this
	 * node, plus any server whose kind is 'aps'.
	 */
	static private final String SERVER_QUERY_MIDFIX = " FROM CI_SYSTEMOBJECTS WHERE (si_obtype=16) AND " + "(CHILDREN (\"si_name='EnterpriseNode-Server'\", \"(si_cuid = '"; // $NON-NLS-1$
	static private final String SERVER_QUERY_SUFFIX = "')\") OR (si_server_kind='aps'))"; // $NON-NLS-1$

	private static final int FIRST_CONNECTION_POLLSECONDS = 5;
	/**
	 * Used only when the connection is lost after a successful first connection and no poll
	 * interval was configured, so that a zero poll does not leave GetNextJob waiting forever with
	 * no reconnect attempt.
	 */
	private static final int RECONNECT_POLLSECONDS = 15;

	enum JobType {
		Invalid, NoJob, ReadInfoStore
	}

	protected class Job {
		/**
		 * Stays Invalid unless set; run logs such a job and skips it.
		 */
		public JobType m_jobType = JobType.Invalid;
	}

	/**
	 * Stays true until a read finds both the install and node objects, not merely until the first
	 * successful query.
	 */
	private boolean m_isFirstConnection = true;
	/**
	 * Lets AutoBootCMSs fire at most once: on the first failed read that happens before any full
	 * connection.
	 */
	private boolean m_isFirstAbsentConnection = true;
	/**
	 * CommitInfo is attempted on every successful read until it returns true once.
	 */
	private boolean m_haveCommittedInfo = false;
	/**
	 * Reads the static m_propIDs declared below; static fields are initialized before any instance
	 * exists, so the array is already filled.
	 */
	private String m_serverQueryProps = PropertyIDs.toQueryString(m_propIDs);
	private String m_serverQueryStr = null;
	private String m_placeholdersQueryStr = null;
	/**
	 * Index 0 holds the server query and index 1 the placeholders query; QueryForServerProfiles
	 * reads result sets by these same indices.
	 */
	private String[] m_queries = new String[2];
	private IInfoStoreProxy m_infostoreProxy = null;
	private List<Job> m_jobList = new ArrayList<Job>();
	private int m_infostore_pollseconds = 0;
	/**
	 * Timeout GetNextJob currently waits, in seconds, where 0 means wait without limit. It starts
	 * at 5 and takes the configured m_infostore_pollseconds after the first successful read.
	 */
	private int m_job_pollseconds = 5;
	private volatile boolean m_finished = false;
	private String m_hostname = null;
	private String m_cad_cuid = null;
	private IServerManager m_serverManager = null;
	private ICADServant m_cadServant = null;
	/**
	 * Set on the first full connection; CommitInfo writes it as the server timestamp, falling back
	 * to the current time while it is null.
	 */
	private Date m_connect_timestamp = null;
	private boolean m_autoboot_servers = true;
	private ISLDScheduler m_sldScheduler = null;
	private CommandLineConfig m_commandLineConfig = null;

	private static final Integer[] m_propIDs = { PropertyIDs.SI_NAME, PropertyIDs.SI_OBTYPE, // $NON-NLS-1$
			PropertyIDs.SI_ID, PropertyIDs.SI_CUID, PropertyIDs.SI_UPDATE_TS, // $NON-NLS-1$
			PropertyIDs.SI_EXPECTED_RUN_STATE_TS, PropertyIDs.SI_FRIENDLY_NAME, PropertyIDs.SI_SERVER_IOR, // $NON-NLS-1$
			PropertyIDs.SI_SERVER_IS_ALIVE, PropertyIDs.SI_EXPECTED_RUN_STATE, PropertyIDs.SI_AUTOBOOT, // $NON-NLS-1$
			PropertyIDs.SI_ENTERPRISENODE, PropertyIDs.SI_CONFIGURED_CONTAINERS, PropertyIDs.SI_HOSTED_SERVICES, // $NON-NLS-1$
			PropertyIDs.SI_SERVER_KIND, PropertyIDs.SI_SERVER_NAME, PropertyIDs.SI_PID, // $NON-NLS-1$
			PropertyIDs.SI_SERVER_ABBREVIATION }; // $NON-NLS-1$

	public InfoStoreAgent(ICADFactory cadFactory) {
		super(THREAD_NAME_PREFIX);
		m_infostoreProxy = cadFactory.newInfoStoreProxy();
		m_serverManager = cadFactory.newServerManager();
	}

	/**
	 * Returns 0 on success. It returns -1 when the server manager fails to initialize, the
	 * bootstrap CUID is null or empty, or there are no CMS names, and it throws when
	 * processManager, sldScheduler or commandLineConfig is null. The server manager is initialized
	 * first because the CUID and the CMS names both come from it.
	 */
	public int init(IProcessManager processManager, ICADServant cadServant, ISLDScheduler sldScheduler, CommandLineConfig commandLineConfig) {

		if (processManager == null)
			throw new NullPointerException("processManager == null"); //$NON-NLS-1$
		if (sldScheduler == null)
			throw new NullPointerException("sldScheduler == null"); //$NON-NLS-1$
		m_sldScheduler = sldScheduler;
		if (commandLineConfig == null)
			throw new NullPointerException("commandLineConfig == null"); //$NON-NLS-1$
		m_commandLineConfig = commandLineConfig;
		m_finished = false;
		m_hostname = commandLineConfig.m_hostname;
		if (m_hostname == null) {
			// Used only when the command line gives no host name.
			m_hostname = NetUtils.getHostName();
		}

		Logger.LOG.info(Logger.TEXT.EQUALS, "hostname", m_hostname); //$NON-NLS-1$

		m_serverManager.clear();
		Logger.LOG.info(Logger.TEXT.INITIALIZING, "Server Manager"); //$NON-NLS-1$
		if (m_serverManager.init(processManager, sldScheduler, m_hostname, commandLineConfig) < 0) {
			Logger.LOG.fatal(Logger.TEXT.INIT_FAILED, "Server Manager"); //$NON-NLS-1$
			return -1;
		}

		m_cad_cuid = m_serverManager.GetCADCUID();
		if (m_cad_cuid == null || m_cad_cuid.length() == 0) {
			Logger.LOG.fatal(Logger.TEXT.BOOTSTRAPFILE_MISSING_CADCUID);
			Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_IS_INVALID);
			return -1;
		}

		m_placeholdersQueryStr = PLACEHOLDERS_QUERY_PREFIX + m_cad_cuid + PLACEHOLDERS_QUERY_MIDFIX + m_cad_cuid + PLACEHOLDERS_QUERY_SUFFIX;
		Logger.LOG.info(Logger.TEXT.EQUALS, "placeholder query string ", m_placeholdersQueryStr); // $NON-NLS-1$

		m_serverQueryStr = SERVER_QUERY_PREFIX + m_serverQueryProps + SERVER_QUERY_MIDFIX + m_cad_cuid + SERVER_QUERY_SUFFIX;
		Logger.LOG.info(Logger.TEXT.EQUALS, "server query string ", m_serverQueryStr); // $NON-NLS-1$

		// Order matters: QueryForServerProfiles expects server results at 0 and the three
		// placeholder objects at 1.
		m_queries[0] = m_serverQueryStr;
		m_queries[1] = m_placeholdersQueryStr;

		List<String> cmsNames = m_serverManager.getCMSNames();
		if (cmsNames.size() == 0) {
			Logger.LOG.fatal(Logger.TEXT.EQUALS, "CMS names", "0"); //$NON-NLS-1$
			return -1;
		}
		Logger.LOG.info(Logger.TEXT.EQUALS, "CMS names", cmsNames); //$NON-NLS-1$
		m_infostoreProxy.clear();
		Logger.LOG.info(Logger.TEXT.INITIALIZING, "InfoStore Proxy"); //$NON-NLS-1$
		m_infostoreProxy.init(cmsNames, commandLineConfig.m_pingBeforeConnect);
		m_infostore_pollseconds = commandLineConfig.m_pollseconds;
		m_autoboot_servers = commandLineConfig.m_autoboot_servers;
		m_cadServant = cadServant;
		m_jobList.clear();
		// The queued read makes the agent thread's first GetNextJob return at once instead of
		// waiting out a poll interval.
		AddJob_ReadInfoStore();
		return 0;
	}

	public IInfoStoreProxy GetInfoStoreProxy() {
		return m_infostoreProxy;
	}

	public int GetInfoStoreConnection() {
		return m_infostoreProxy.GetInfoStoreConnection();
	}

	public void ReleaseInfoStoreConnection() {
		m_infostoreProxy.ReleaseInfoStoreConnection();
	}

	/**
	 * Any Throwable from a pass is logged and the loop continues, so only m_finished, set by
	 * finishnow, ends the thread.
	 */
	public void run() {
		Logger.LOG.info(Logger.TEXT.STARTED, "InfoStore Agent");// $NON-NLS-1$

		while (!m_finished) {
			try {
				Job job = this.GetNextJob();
				if (m_finished) {
					// one last pass over the server profiles before exiting
					this.DoServerProfiles();
					break;
				}
				JobType jobType = JobType.NoJob;
				if (job != null) {
					jobType = job.m_jobType;
				}

				switch (jobType) {
				case NoJob: // the queue returns null when the wait ends without a job
				case ReadInfoStore:
					this.DoServerProfiles();
					break;
				case Invalid:
					Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "job type", jobType); //$NON-NLS-1$
					break;
				default:
					Logger.LOG.debug(Logger.TEXT.UNRECOGNIZED_VALUE, "job type", jobType); //$NON-NLS-1$
					break;
				}
			} catch (Throwable e) {
				Logger.LOG.warn(e.getLocalizedMessage());
				Logger.LOG.debug(e);
			}
		}

		Logger.LOG.info(Logger.TEXT.EXITING, "InfoStore Agent");// $NON-NLS-1$
	}

	protected Job GetNextJob() {
		Job result = null;

		synchronized (m_jobList) {
			// A timed wait that ends with no job returns null, which run() treats as a periodic
			// read. An interrupt only restarts the wait. m_finished is tested before each wait,
			// since a notify sent before the wait starts is lost.
			while (m_jobList.isEmpty()) {
				if (m_finished) {
					return null;
				}
				try {
					if (m_job_pollseconds == 0) {
						m_jobList.wait(); // forever
					} else {
						// The value is in seconds, so the default 5 becomes a 5000 ms wait.
						m_jobList.wait(m_job_pollseconds * 1000);
					}

					if (m_jobList.isEmpty()) {
						// timed out or woken up with no job on the queue
						return null;
					}
				} catch (InterruptedException e) {
					// keep waiting
				}
			}
			// Jobs leave in the order AddJob queued them.
			result = m_jobList.remove(0);
		}
		return result;
	}

	/**
	 * Notifies only when the list goes from empty to non-empty, because GetNextJob waits only
	 * while the list is empty.
	 */
	private void AddJob(Job job) {
		synchronized (m_jobList) {
			int n = m_jobList.size();
			m_jobList.add(job);
			if (n == 0) {
				m_jobList.notify();
			}
		}
	}

	/**
	 * Returns the per-run fields to their starting values and clears the proxy and server manager;
	 * the host name and poll settings are set again only by init.
	 */
	public void clear() {
		setName(THREAD_NAME_PREFIX);
		m_infostoreProxy.clear();
		m_jobList.clear();
		m_serverQueryStr = null;

		m_finished = false;
		m_hostname = null;
		m_isFirstConnection = true;
		m_isFirstAbsentConnection = true;
		m_haveCommittedInfo = false;
		m_infostore_pollseconds = 0;
		m_job_pollseconds = 5;
		m_connect_timestamp = null;
		m_serverManager.clear();
		m_autoboot_servers = true;
		m_sldScheduler = null;
	}

	/**
	 * m_hasInfoStoreConnection is true once a query returned result sets, even when the other
	 * fields stay null because the placeholder objects were not found.
	 */
	public class ServerQueryResults {
		public boolean m_hasInfoStoreConnection = false;
		public IInfoObject m_clusterRoot = null;
		public IInstall m_install = null;
		public IEnterpriseNode m_node = null;
		public List<ServerProfile> m_serverProfiles = new ArrayList<ServerProfile>();
	}

	/**
	 * A null result or no connection goes through the absent-connection branch and returns early.
	 * Otherwise the profiles go to the server manager only when both the install and node objects
	 * were found.
	 */
	public void DoServerProfiles() {
		ServerQueryResults serverResults = this.QueryForServerProfiles();
		boolean isFirstConnection = false;

		synchronized (this) {
			isFirstConnection = m_isFirstConnection;
		}

		if (serverResults == null || serverResults.m_hasInfoStoreConnection == false) {
			if (m_isFirstAbsentConnection && isFirstConnection) {
				Logger.LOG.info(Logger.TEXT.INFOSTORE_ABSENT_CONNECTION_1ST_TIME);
				Logger.LOG.info(Logger.TEXT.TRIGGERING_AUTOBOOT_FOR_CMS);
				m_serverManager.AutoBootCMSs();
				m_isFirstAbsentConnection = false;
			} else {
				Logger.LOG.info(Logger.TEXT.INFOSTORE_ABSENT_CONNECTION);
				// Example: once a full connection has been made, the poll setting is 0 and the
				// store drops, GetNextJob now times out every 15 seconds, so reads retry.
				if (isFirstConnection == false) {
					if (m_infostore_pollseconds == 0) {
						m_job_pollseconds = RECONNECT_POLLSECONDS;
					}
				}
			}
			return;
		}
		List<ServerProfile> serverProfiles = serverResults.m_serverProfiles;
		Logger.LOG.info(Logger.TEXT.INFOSTORE_CONNECTION);
		if (serverProfiles == null) {
			return;
		}
		if (serverProfiles.size() == 0) {
			Logger.LOG.warn(Logger.TEXT.ZERO_SERVERPROFILES);
			if (isFirstConnection) {
				Logger.SYSLOG.warn(Logger.TEXT.ZERO_SERVERPROFILES);
			}
		}
		// Restores the configured interval after any 15-second reconnect interval.
		m_job_pollseconds = m_infostore_pollseconds;
		if (isFirstConnection) {
			Logger.LOG.info(Logger.TEXT.INFOSTORE_CONNECTION_1ST_TIME);
			TimeZone utc_tz = TimeZone.getTimeZone(""); // $NON-NLS-1$
			// The zone affects only calendar fields; getTime returns the current instant either
			// way.
			Calendar cal = Calendar.getInstance(utc_tz);
			m_connect_timestamp = cal.getTime();
			for (ServerProfile serverProfile : serverProfiles) {
				// Example: a managed profile with m_autoboot false and m_is_alive true becomes
				// RUNNING; with autoboot set and server autoboot on, it becomes RUNNING and is
				// marked as autobooting whether or not it is alive.
				if (serverProfile.m_expectedState == ExpectedRunState.UNMANAGED) {
					continue;
				}
				if (serverProfile.m_autoboot && m_autoboot_servers) {
					Logger.LOG.info(Logger.TEXT.TRIGGERING_AUTOBOOT, serverProfile.m_name);
					serverProfile.m_expectedState = ExpectedRunState.RUNNING;
					serverProfile.m_autobooting = true;
				} else {
					serverProfile.m_expectedState = (serverProfile.m_is_alive ? ExpectedRunState.RUNNING : ExpectedRunState.STOPPED);
				}
			}
		}

		if (m_haveCommittedInfo == false) {
			String ior = m_cadServant.GetIOR();
			// A false result, such as a null node, leaves the flag unset so the next read tries
			// again.
			m_haveCommittedInfo = CommitInfo(serverResults.m_node, ior);
		}

		if (serverResults.m_install == null || serverResults.m_node == null) {
			if (isFirstConnection) {
				Logger.LOG.warn(Logger.TEXT.MISSING_SERVER_INTELLIGENCE_OBJECTS);
				Logger.SYSLOG.warn(Logger.TEXT.MISSING_SERVER_INTELLIGENCE_OBJECTS);
			}
			return;
		}

		// The SLD scheduler is started only on the first connection that also found the install
		// and node objects. Until then each read counts as the first connection.
		if (isFirstConnection) {
			IEnterpriseNode node = serverResults.m_node;
			m_sldScheduler.init(node.getTitle(), node.getPlaceholders().getValue("CommonJavaLibDir"), m_serverManager.getCMSNames()); // $NON-NLS-1$
			m_sldScheduler.start();
			synchronized (this) {
				m_isFirstConnection = false;
			}
		}
		String nameserver = m_infostoreProxy.GetNameServer();
		// The name server is read after the query, so a reconnect during that query is reflected.
		m_serverManager.AddNewServerProfiles(serverResults.m_clusterRoot, serverResults.m_install, serverResults.m_node, serverProfiles, nameserver);
	}

	public String[] GetQueries() {
		return m_queries;
	}

	/**
	 * Returns null when no connection can be made or no query succeeded. Otherwise it returns
	 * results marked connected, filled only when there are exactly two result sets, the
	 * placeholder set holds exactly three objects and the server set is not null.
	 */
	public ServerQueryResults QueryForServerProfiles() {

		int rc = GetInfoStoreConnection();
		if (rc < 0) {
			return null;
		}

		IInfoObjects[] query_resultset = null;
		String[] queries = GetQueries();

		// Trace: a first attempt that fails with exception code Integer.MIN_VALUE reconnects using
		// fresh CMS names and loops. A second failure of any kind exits with query_resultset still
		// null. Any other exception, or a success, breaks after the first attempt.
		for (int i = 1; i <= 2; i++) {
			try {
				Logger.LOG.info(Logger.TEXT.QUERYING, queries[0]);
				Logger.LOG.info(Logger.TEXT.QUERYING, queries[1]);
				query_resultset = m_infostoreProxy.query(queries);
				Logger.LOG.info(Logger.TEXT.QUERY_SUCCEEDED, query_resultset.length);
			} catch (SDKException e) {
				String errcodestr = "";
				if (e != null) {
					errcodestr = e.getErrorCodeString();
				}
				Logger.SYSLOG.info(Logger.TEXT.LOST_CMS_CONNECTION, errcodestr);
				int excode = 0;
				if (e != null) {
					excode = e.getExceptionCode();
				}
				switch (excode) {
				case Integer.MIN_VALUE: {
					Logger.LOG.warn(Logger.TEXT.INFOSTORE_CONNECTION_RETRY);
					ReleaseInfoStoreConnection(); // cleanup and try again
					List<String> cmsNames = m_serverManager.getCMSNames();
					// The refreshed CMS names also go to the SLD scheduler, but only after the
					// reconnect succeeds.
					m_infostoreProxy.SetCMSNames(cmsNames);
					rc = GetInfoStoreConnection();
					if (rc < 0) {
						Logger.SYSLOG.fatal(Logger.TEXT.LOST_CMS_CONNECTION, errcodestr);
						return null;
					}
					m_sldScheduler.setCMSNames(cmsNames);
					continue;
				}
				default:
					Logger.LOG.warn(Logger.TEXT.QUERY_FAILED);
					Logger.LOG.debug(e);
				}
			} catch (Throwable e) {
				Logger.LOG.warn(Logger.TEXT.QUERY_FAILED);
				Logger.LOG.debug(e);
			}
			break;
		}
		if (query_resultset == null) {
			return null;
		}
		ServerQueryResults results = new ServerQueryResults();
		results.m_hasInfoStoreConnection = true;

		if (query_resultset.length != queries.length) {
			Logger.LOG.info(Logger.TEXT.QUERY_ERROR_RESULTSET_SIZE, query_resultset.length);
			return results;
		} else if (query_resultset[1] == null) {
			Logger.LOG.error(Logger.TEXT.PLACEHOLDERS_OBJECTS_NOT_FOUND, m_cad_cuid);
			Logger.LOG.info(Logger.TEXT.QUERY_ERROR_NULL_RESULT, 1);
			return results;
		} else if (query_resultset[1].size() != 3) {
			Logger.LOG.error(Logger.TEXT.PLACEHOLDERS_OBJECTS_NOT_FOUND, m_cad_cuid);
			Logger.LOG.info(Logger.TEXT.QUERY_ERROR_RESULT_SIZE, 1, query_resultset[1].size());
			return results;
		} else if (query_resultset[0] == null) {
			Logger.LOG.info(Logger.TEXT.QUERY_ERROR_NULL_RESULT, 0);
			return results;
		}
		Logger.LOG.info(Logger.TEXT.QUERY_SUCCESS_RESULT_SIZE, 0, query_resultset[0].size());

		// The indices rely on the ORDER BY in the placeholders query.
		results.m_clusterRoot = (IInfoObject) query_resultset[1].get(0);
		results.m_install = (IInstall) query_resultset[1].get(1);
		results.m_node = (IEnterpriseNode) query_resultset[1].get(2);

		results.m_serverProfiles = ServerProfile.NewServerProfileList(results.m_install, results.m_node, query_resultset[0]);
		return results;
	}

	/**
	 * Returns true only when Commit completed without throwing. A null host name, user name, node
	 * auth id or IOR is written as an empty string.
	 */
	private boolean CommitInfo(IInfoObject node, String ior) {
		if (node == null) {
			return false;
		}
		try {
			IInfoObjects coll = m_infostoreProxy.newCollection();
			// The properties are edited on the copy placed in the fresh collection, and that
			// collection is what Commit receives.
			IInfoObject updatedEnterpriseNode_obj = coll.copy(node, 0);
			IProperties props = updatedEnterpriseNode_obj.properties();
			String hostname = m_hostname;
			if (hostname == null) {
				hostname = ""; // $NON-NLS-1$
			}
			props.setProperty(PropertyIDs.SI_SERVER_NAME, hostname);
			String username = System.getProperty("user.name"); // $NON-NLS-1$
			if (username == null) {
				username = ""; // $NON-NLS-1$
			}
			props.setProperty(PropertyIDs.SI_USERNAME, username);
			String boenodeauthid = m_serverManager.GetNodeAuthId();
			if (boenodeauthid == null) {
				boenodeauthid = ""; // $NON-NLS-1$
			}
			props.setProperty(PropertyIDs.SI_NODE_AUTH_ID, boenodeauthid);
			int pid = com.torvevia.jxlib.Process.GetPID();
			props.setProperty(PropertyIDs.SI_PID, pid);
			Date connect_timestamp = m_connect_timestamp;
			if (connect_timestamp == null) {
				TimeZone utc_tz = TimeZone.getTimeZone(""); // $NON-NLS-1$
				Calendar cal = Calendar.getInstance(utc_tz);
				connect_timestamp = cal.getTime();
			}
			props.setProperty(PropertyIDs.SI_SERVER_TIMESTAMP, connect_timestamp);
			if (ior == null) {
				ior = ""; // $NON-NLS-1$
			}
			props.setProperty(PropertyIDs.SI_SERVER_IOR, ior);

			// Clean/remove properties values on the local side so they are not
			// committed back to the server.
			props.removeLocal(PropertyIDs.SI_PLACEHOLDERS);
			m_infostoreProxy.Commit(coll);
		} catch (Throwable e) {
			Logger.LOG.warn(e.getLocalizedMessage());
			Logger.LOG.debug(e);
			return false;
		}
		return true;
	}

	/**
	 * Setting the flag before the notify matters: GetNextJob checks m_finished before each wait,
	 * so even a missed notify ends the wait within one poll interval, unless that interval is 0.
	 */
	public int finishnow() {
		m_finished = true;
		synchronized (m_jobList) {
			m_jobList.notify();
		}
		return 0;
	}

	public boolean IsConnected() {
		return m_infostoreProxy.IsConnected();
	}

	public Integer[] getPropIDs() {
		return m_propIDs;
	}

	/**
	 * Called by init, and may be called from other threads to request an immediate read instead of
	 * waiting for the timeout.
	 */
	public void AddJob_ReadInfoStore() {
		Job job = new Job();
		job.m_jobType = JobType.ReadInfoStore;
		AddJob(job);
	}

	public IServerManager GetServerManager() {
		return m_serverManager;
	}

	/**
	 * Synchronized to match DoServerProfiles, which reads and clears the flag under the same
	 * monitor.
	 */
	public synchronized boolean IsFirstConnection() {
		return m_isFirstConnection;
	}
}
