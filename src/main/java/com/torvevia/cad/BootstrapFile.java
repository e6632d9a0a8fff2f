/*
 * Keeps a node's bootstrap file in step with the cluster state found at run time. init opens the
 * main file and a ".backup" copy next to it and sets up a UTF-8 buffer. ReadBootstrapFile then
 * loads the cluster root, install, enterprise node and CMS server objects. It sorts the CMS
 * profiles into local ones, which share this node's ID and are keyed by CUID, and remote host:port
 * names. Update compares newly discovered placeholders and CMS profiles with that stored state and
 * rewrites both files when something differs or a prior write failed. init must run before any
 * read or write, and a successful read must come before Update so that m_node is set.
 */
package com.torvevia.cad;

import com.torvevia.cad.utils.Logger;
import com.torvevia.dfo.DFOGenerator;
import com.torvevia.dfo.DFOParser;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.enterprisenode.internal.EnterpriseNodeFactory;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.sdk.plugin.desktop.install.internal.InstallFactory;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;
import com.torvevia.smartservers.utils.NodeUtils;
import com.torvevia.smartservers.utils.TraceLogServiceUtils;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.EnServerFactory;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * <h1>Bootstrap file</h1>
 */
public class BootstrapFile
{
	/**
	 * CMS profiles hosted on this node, keyed by CUID; filled by AddLocalCMS during a read and
	 * replaced as a whole by RemoteCMSListChanged when a difference is found.
	 */
	public Map<String, ServerProfile> m_localCMSMap = new HashMap<String, ServerProfile>();
	/**
	 * Host:port and IPv6 address:port strings of CMSs on other nodes; UpdateRemoteCMSList stores
	 * the caller's list reference itself rather than copying entries.
	 */
	public List<String> m_remoteCMSList = new ArrayList<String>();

	/**
	 * Used only by CanAccept and AddLocalCMS to reject repeated CUIDs and friendly names while a
	 * file is read; clear() empties both.
	 */
	private Set<String> m_cuids = new HashSet<String>();
	private Set<String> m_friendlyNames = new HashSet<String>();
	// IInfoObject representing the cluster root
	private IInfoObject m_clusterRoot						= null;
	private IInstall m_install 								= null;
	private IEnterpriseNode m_node;
	private List<ServerProfile> m_serverProfiles  			= new ArrayList<ServerProfile>();
	private String m_nodeCuid = null;
	private String m_nodeAuthId = null;
	private File   m_bootstrapFilePath              = null;
	private File   m_bootstrapBackupFilename        = null;
	/**
	 * Set when the backup file had to be read or when the last write failed, so the next Update
	 * writes even if nothing changed.
	 */
	private boolean m_updateBootstrapFile = false;
	/**
	 * Handles stay open from init until clear(); writes reuse them instead of reopening the paths.
	 */
	private RandomAccessFile m_file		  					= null;
	private RandomAccessFile m_backupfile 	  				= null;
	/**
	 * Reused on every write: reset, then filled through m_ps to turn the generated text into UTF-8
	 * bytes.
	 */
	private ByteArrayOutputStream m_baos	  				= null;
	private PrintStream m_ps 				  				= null;
	
	private CommandLineConfig m_commandLineConfig			= null;


	/**
	 * Empties the collections and closes every handle, logging and swallowing close errors;
	 * afterwards init must run again before anything is written.
	 */
	public void clear()
	{
		m_localCMSMap.clear();
		m_remoteCMSList.clear();
		m_cuids.clear();
		m_friendlyNames.clear();

		m_bootstrapFilePath 			 = null;
		m_bootstrapBackupFilename 		 = null;

		m_updateBootstrapFile = false;

		if (m_baos != null)
		{
			try
			{
				m_baos.close();
			}
			catch (IOException e) { }
		}
		m_baos = null;

		if (m_ps != null)
		{
			m_ps.close();
		}
		m_ps = null;

		try
		{
			if (m_file != null) m_file.close();
		}
		catch (Throwable e)
		{
			Logger.LOG.info(Logger.TEXT.ECHO, e.getLocalizedMessage());
			Logger.LOG.debug(e);
		}
		m_file = null;

		try
		{
			if (m_backupfile != null) m_backupfile.close();
		}
		catch (Throwable e)
		{
			Logger.LOG.info(Logger.TEXT.ECHO, e.getLocalizedMessage());
			Logger.LOG.debug(e);
		}
		m_backupfile = null;
	}

	/**
	 * Accepts a profile only when it has a CMS part with a non-empty friendly name, a non-empty
	 * name and a non-empty CUID, and neither the friendly name nor the CUID has been accepted
	 * before.
	 */
	private boolean CanAccept(ServerProfile serverProfile)
	{
		if (null == serverProfile || null == serverProfile.m_cmsProfile)
		{
			return false;
		}

		String friendlyName = serverProfile.m_cmsProfile.getFriendlyName();
		if (null == friendlyName)
		{
			Logger.LOG.debug(Logger.TEXT.IS_NULL, "friendly name");
			return false;
		}
		if (0 == friendlyName.length())
		{
			Logger.LOG.debug(Logger.TEXT.IS_EMPTY, "friendly name");
			return false;
		}
		if (m_friendlyNames.contains(friendlyName))
		{
			Logger.LOG.debug(Logger.TEXT.IS_A_DUPLICATE, friendlyName);
			return false;
		}

		String name = serverProfile.m_cmsProfile.getName();
		if (null == name)
		{
			Logger.LOG.debug(Logger.TEXT.IS_NULL, "name");
			return false;
		}
		if (0 == name.length())
		{
			Logger.LOG.debug(Logger.TEXT.IS_EMPTY, "name");
			return false;
		}

		String cuid = serverProfile.m_cmsProfile.getCUID();
		if (null == cuid || 0 == cuid.length() || m_cuids.contains(cuid))
		{
			Logger.LOG.debug("CUID " + cuid + " is null, empty or a duplicate.");
			return false;
		}

		return true;
	}

	/**
	 * Returns 0 when added and -1 when rejected; ReadBootstrapFile ignores the result, so a
	 * rejected profile is simply left out of the local map.
	 */
	private int AddLocalCMS(ServerProfile serverProfile)
	{
		if (!CanAccept(serverProfile))
		{
			return -1;
		}

		String cuid = serverProfile.m_cmsProfile.getCUID();
		m_localCMSMap.put(cuid, serverProfile);
		m_friendlyNames.add(serverProfile.m_cmsProfile.getFriendlyName());
		m_cuids.add(cuid);
		return 0;
	}

	/**
	 * Adopts the new list when forced, when sizes differ, or when any new entry is absent from the
	 * old one. Example: old [a:1, b:2], new [a:1, c:3]; sizes match, c:3 is missing, so it returns
	 * true.
	 */
	private boolean UpdateRemoteCMSList(List<String> remoteCMSs, boolean forceUpdate)
	{
		if (null == remoteCMSs)
		{
			return false;
		}
		
		if (0 == remoteCMSs.size())
		{
			Logger.LOG.debug(Logger.TEXT.REMOTE_CMS_LIST_IS_EMPTY);
		}

		boolean changed = forceUpdate || (remoteCMSs.size() != m_remoteCMSList.size());
		if (changed)
		{
			// No point in checking the values in the list to see if a change took place.
			m_remoteCMSList = remoteCMSs;
			return true;
		}

		for (String new_remoteCMSName : remoteCMSs)
		{
			if (!m_remoteCMSList.contains(new_remoteCMSName))
			{
				// the old list does not have the new value so m_remoteCMSList must have changed.
				m_remoteCMSList = remoteCMSs;
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores the new install, cluster root and profiles unconditionally; only the decision to
	 * rewrite the file depends on the comparisons.
	 */
	public void Update(IInfoObject clusterRoot, IInstall install, IEnterpriseNode node, List<ServerProfile> serverProfiles, boolean forceUpdate)
	{
		boolean changed = false;
		m_clusterRoot = clusterRoot;
		m_install = install;
		m_serverProfiles = serverProfiles;

		/* Check for a placeholder change */
		changed = PlaceholdersChanged(node);
		m_node = node;

		/* Check for a CMS change */
		List<String> remoteCMSs = getRemoteCMSList(serverProfiles);
		// Short-circuits: when placeholders changed, RemoteCMSListChanged is not called, so
		// m_localCMSMap and m_remoteCMSList keep their previous contents.
		changed = changed || RemoteCMSListChanged(serverProfiles, remoteCMSs , forceUpdate);

		if (changed || m_updateBootstrapFile)
		{
			Logger.LOG.info(Logger.TEXT.UPDATING, "bootstrap profile");
			// A negative write result sets the flag so the next Update retries; a successful write
			// clears it.
			m_updateBootstrapFile = WriteBootstrapFile() < 0;
		}
		else
		{
			Logger.LOG.debug("No changes made to bootstrap profile.");
		}
	}

	/**
	 * Compare placeholder sets between original node
	 *   and recently discovered node
	 * @param node
	 * @return true if placeholders changed
	 */
	@SuppressWarnings("unchecked")
	private boolean PlaceholdersChanged(IEnterpriseNode node)
	{
		// With no stored node, for example after a failed read, the placeholders count as changed;
		// assertTrue is given a false condition so the internal error is reported.
		if (m_node == null)
		{
			Logger.LOG.assertTrue(m_node != null,"Internal Error: node reference is null.");
			return true;
		}
		
		Map<String,String> oldPlaceholders = m_node.getPlaceholders().getMap();
		Map<String,String> newPlaceholders = node.getPlaceholders().getMap();
	
		
		// Checking size first means one direction of containment is enough. Example: old {A=1,
		// B=2}, new {A=1, B=3}; same size, but entry B=3 is not in the old set, so true.
		if (oldPlaceholders.size() != newPlaceholders.size())	
		{
			return true;
		}
		
		Set<Map.Entry<String, String>> newPlaceholdersEntrySet =  newPlaceholders.entrySet();
		Set<Map.Entry<String, String>> oldPlaceholdersEntrySet =  oldPlaceholders.entrySet();
		
		for (Map.Entry<String, String> newPlaceholderEntry : newPlaceholdersEntrySet)
		{
			if (!oldPlaceholdersEntrySet.contains(newPlaceholderEntry)) 
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Determines whether the local CMSs or the remote CMS list
	 *   have been changed based on the new list of ServerProfiles
	 * @param serverProfiles discovered server profiles
	 * @param remoteCMSs remote CMS names derived from the discovered server profiles
	 * @param forceUpdate
	 * @return true if changes to the CMSs / CMS list
	 */
	private boolean RemoteCMSListChanged(List<ServerProfile> serverProfiles, List<String> remoteCMSs, boolean forceUpdate)
	{
		// A null list reports no change and leaves all stored state alone.
		if (null == serverProfiles)
			return false;

		// m_node is already the newly discovered node here, because Update assigns it before this
		// call.
		int nodeId = m_node.getID();
		Map<String, ServerProfile> localCMSMap = new HashMap<String, ServerProfile>();

		// Builds the candidate local map; a later profile with the same CUID overwrites an earlier
		// one.
		for (ServerProfile serverProfile : serverProfiles)
		{
			if (serverProfile.m_cmsProfile == null || serverProfile.m_enid != nodeId)
				continue;

			String cuid = serverProfile.m_cmsProfile.getCUID();
			if (cuid == null)
				continue;

			localCMSMap.put(cuid, serverProfile);
		}

		// A forced update or a size difference settles the result without comparing profiles; the
		// loop breaks at its top once changed is true.
		boolean changed = forceUpdate || (m_localCMSMap.size() != localCMSMap.size());

		for (ServerProfile serverProfile : localCMSMap.values())
		{
			if (changed)
				break;
			String cuid = serverProfile.m_cmsProfile.getCUID();
			if (cuid == null || cuid.length() == 0)
			{
				Logger.LOG.assertTrue(false,"Internal Error: cuid is null or empty.");
				continue;
			}

			// A CUID that is not in the stored map means a CMS was added on this node.
			ServerProfile oldServerProfile = m_localCMSMap.get(cuid);
			if (null == oldServerProfile)
			{
				changed = true;
				continue;
			}

			String oldFriendlyName = oldServerProfile.m_cmsProfile.getFriendlyName();
			String newFriendlyName = serverProfile.m_cmsProfile.getFriendlyName();
			// A blank name on either side returns false at once, which also skips the remote list
			// update further down.
			if (null == oldFriendlyName || 0 == oldFriendlyName.length())
			{
				Logger.LOG.assertTrue(false,"oldFriendlyName is null or empty.");
				return false;
			}
			if (null == newFriendlyName || 0 == newFriendlyName.length())
			{
				Logger.LOG.assertTrue(false,"newFriendlyName is null or empty.");
				return false;
			}

			String oldName = oldServerProfile.m_cmsProfile.getName();
			String newName = serverProfile.m_cmsProfile.getName();
			if (null == oldName || 0 == oldName.length())
			{
				Logger.LOG.assertTrue(false,"oldName is null or empty.");
				return false;
			}
			if (null == newName || 0 == newName.length())
			{
				Logger.LOG.assertTrue(false,"newName is null or empty.");
				return false;
			}

			// Are the tracelogs different?
			if (!TraceLogServiceUtils.isTraceLogConfigEqual(oldServerProfile, serverProfile))
			{
				changed = true;
			}

			int oldAutoBoot = oldServerProfile.m_cmsProfile.getAutoBoot();
			int newAutoBoot = serverProfile.m_cmsProfile.getAutoBoot();

			String oldRawArgs = oldServerProfile.m_cmsProfile.getRawArgs();
			String newRawArgs = serverProfile.m_cmsProfile.getRawArgs();
			// Friendly name, name, auto-boot setting and raw arguments are compared; any
			// difference marks a change.
			if (  (oldFriendlyName.compareTo(newFriendlyName) != 0)
			    || (oldName.compareTo(newName) != 0)
								|| (oldAutoBoot != newAutoBoot)
								|| (oldRawArgs.compareTo(newRawArgs) != 0) )
								{
				changed = true;
			}
		}

		// The map is swapped only on change, so unchanged state keeps the stored profile objects.
		if (changed)
		{
			m_localCMSMap = localCMSMap;
		}

		// The remote update is the left operand so it always runs and adopts a new remote list
		// even when a local change was already found.
		changed = UpdateRemoteCMSList(remoteCMSs, forceUpdate) || changed;

		return changed;
	}

	public String GetCADCUID()
	{
		return m_nodeCuid;
	}

	public String GetNodeAuthId()
	{
		return m_nodeAuthId;
	}

	/**
	 * Throws on a null config and returns -1 if the main file cannot be opened. A backup that
	 * fails to open only leaves m_backupfile null. Mode "rws" creates a missing file and writes
	 * content and metadata synchronously.
	 */
	public int init(String bootstrapFilePath, CommandLineConfig commandLineConfig)
	{
		if ( commandLineConfig == null) {
			throw new NullPointerException("commandLineConfig == null");
		}
		m_commandLineConfig = commandLineConfig;

		m_bootstrapFilePath      = new File(bootstrapFilePath);
		m_file = OpenBootstrapFile(m_bootstrapFilePath, "rws");
		if (m_file == null)
		{
			return -1;
		}

		m_bootstrapBackupFilename = getBackupFile(m_bootstrapFilePath);
		m_backupfile = OpenBootstrapFile(m_bootstrapBackupFilename, "rws");


		m_baos = new ByteArrayOutputStream();
		try
		{
			m_ps = new PrintStream(m_baos, false, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.LOG.warn(e.getLocalizedMessage());
			Logger.LOG.debug(e);
			return -1;
		}

		return 0;
	}


	/**
	 * Logs to both logs and returns null on any failure, so callers check for null instead of
	 * catching.
	 */
	private RandomAccessFile OpenBootstrapFile(File filename, String mode)
	{
		try
		{
			return new RandomAccessFile(filename, mode);
		}
		catch (FileNotFoundException e)
		{
			Logger.LOG.info(Logger.TEXT.FILE_NON_EXISTANT, "bootstrap file path", filename);
			Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_NOT_ACCESSIBLE, filename);
			return null;
		}
		catch (Throwable e)
		{
			String s = e.getLocalizedMessage();
			Logger.LOG.info(Logger.TEXT.ECHO, s);
			Logger.LOG.debug(e);
			Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_NOT_ACCESSIBLE2,  filename, s);
			return null;
		}
	}


	/**
	 * Example: /data/bootstrap.xml gives /data/bootstrap.xml.backup in the same directory.
	 */
	private File getBackupFile(File bootstrapFile)
	{
		File parentFile = bootstrapFile.getParentFile();
		String dir =parentFile.toString();
		String fileName = bootstrapFile.getName();
		String backupFileName =  fileName + ".backup";
		File backupFile = new File(dir, backupFileName);
		return backupFile;
	}


	/**
	 * The backup is read only when fallback is requested and the main read returned a negative
	 * value; reading it sets the update flag so the next Update rewrites both files.
	 */
	public int ReadBootstrapFile(boolean useFallback)
	{
		int result = ReadBootstrapFile(m_file, m_bootstrapFilePath);
		if ((result < 0) && useFallback)
		{
			Logger.LOG.error(Logger.TEXT.USING_BACKUP_BOOTSTRAP_FILE, m_bootstrapFilePath, m_bootstrapBackupFilename);
			Logger.SYSLOG.error(Logger.TEXT.USING_BACKUP_BOOTSTRAP_FILE, m_bootstrapFilePath, m_bootstrapBackupFilename);

			if (m_backupfile == null)
			{
				Logger.LOG.fatal(Logger.TEXT.MISSING_BACKUP_BOOTSTRAP_FILE, m_bootstrapFilePath, m_bootstrapBackupFilename);
				Logger.SYSLOG.fatal(Logger.TEXT.MISSING_BACKUP_BOOTSTRAP_FILE, m_bootstrapFilePath, m_bootstrapBackupFilename);
				return result;
			}
			m_updateBootstrapFile = true;
			result = ReadBootstrapFile(m_backupfile, m_bootstrapBackupFilename);
		}
		return result;
	}


	public int ReadBootstrapFile()
	{
		return ReadBootstrapFile(false);
	}


	/**
	 * Returns 0 on success, -1 when required objects, the node CUID or the node auth id are
	 * missing, and -2 on a parse error or when no CMS is found.
	 */
	private int ReadBootstrapFile(RandomAccessFile file, File bootstrapFilePath)
	{
		IEnterpriseNode node = null;
		List<IInfoObject> CMSs = new ArrayList<IInfoObject>();

		try
		{
			Logger.LOG.info(Logger.TEXT.READING_FILE, bootstrapFilePath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities while parsing the bootstrap file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DFOParser dfoParser = new DFOParser();
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(bootstrapFilePath, dfoParser);

			IInfoObjects objs = dfoParser.getDFOInfoObjects();
			// Servers lacking either timestamp get the current date before the server plugin is
			// built from their properties.
			Integer[] propIds = new Integer[] {PropertyIDs.SI_UPDATE_TS, PropertyIDs.SI_EXPECTED_RUN_STATE_TS };
			for (Iterator<?> iter = objs.iterator(); iter.hasNext();)
			{
				IInfoObject obj = (IInfoObject) iter.next();
				// Install and node keep the last object of their type in the file; every server
				// object is collected.
				int typeId = obj.properties().getInt(PropertyIDs.SI_OBTYPE);
				switch (typeId)
				{
					case 16 : // server
						// Add the update ts and expected run state ts to the server if they don't exist.
						for (Integer propId : propIds)
						{
							IProperty tsProp = obj.properties().getProperty(propId);
							if (tsProp == null)
							{
								obj.properties().setProperty(propId, new Date());
							}
						}
		
						IServer cms = (IServer) EnServerFactory.makePlugin(obj.properties());
						CMSs.add(cms);
						break;

					case 53 : // install
						m_install = (IInstall) InstallFactory.makePlugin(obj.properties());
						break;

					case 59 : // enterprise node
						node = (IEnterpriseNode) EnterpriseNodeFactory.makePlugin(obj.properties());
						m_nodeCuid = obj.properties().getString(PropertyIDs.SI_CUID);
						m_nodeAuthId = obj.properties().getString(PropertyIDs.SI_NODE_AUTH_ID);
						break;

					default :
						// The object whose SI_ID equals 4 is taken as the cluster root.
						if (obj.properties().getInt(PropertyIDs.SI_ID) == 4)
						{
							m_clusterRoot = new InfoObject(obj.properties());
						}
						break;
				}
			}
		}
		catch (Exception e)
		{
			Logger.LOG.fatal(Logger.TEXT.INVALID_BOOTSTRAP_LINE, "bootstrap file", e.getLocalizedMessage());
			Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_IS_INVALID, e.getLocalizedMessage());
			// what was read before the failure is dropped, so a later read does not take it
			m_clusterRoot = null;
			m_install = null;
			return -2;
		}
		
		int result = 0;
		if ((m_clusterRoot == null) || (m_install == null) || (node == null))
		{
			Logger.LOG.fatal(Logger.TEXT.BOOTSTRAPFILE_MISSING_REQUIRED_OBJECTS);
			result = -1;
		}
		else if ((m_nodeCuid == null) || (m_nodeCuid.length() == 0))
		{
			Logger.LOG.fatal(Logger.TEXT.BOOTSTRAPFILE_MISSING_CADCUID);
			result = -1;
		}
		else if ((m_nodeAuthId == null) || (m_nodeAuthId.length() == 0))
		{
			Logger.LOG.fatal(Logger.TEXT.BOOTSTRAPFILE_MISSING_NODEAUTHID);
			result = -1;
		}
		
		if (result == 0)
		{
			m_node = node;
			// This is a static field, so every ServerProfile sees the auth id of the last
			// successful read.
			ServerProfile.m_nodeAuthId = m_nodeAuthId;

			// AddLocalCMS adds to whatever the map and duplicate sets already hold; clear() is
			// what empties them between reads.
			m_serverProfiles = ServerProfile.NewServerProfileList(m_install, m_node, CMSs);
			for (ServerProfile serverProfile : m_serverProfiles)
			{
				if (serverProfile.m_cmsProfile == null || serverProfile.m_enid != m_node.getID())
				{
					continue;
				}

				AddLocalCMS(serverProfile);
			}

			m_remoteCMSList = getRemoteCMSList(m_serverProfiles);

			// A file with neither local nor remote CMS entries is rejected, since there would be
			// nothing to connect to.
			if ((m_localCMSMap.size() == 0) && (m_remoteCMSList.size() == 0))
			{
				Logger.LOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BOOTSTRAPFILE_MISSING_CMSINFORMATION, bootstrapFilePath);
				Logger.SYSLOG.fatal(Logger.TEXT.CAD_FAILED_TO_INIT_BOOTSTRAPFILE_MISSING_CMSINFORMATION, bootstrapFilePath);
				result = -2;
			}
		}

		// Any failure drops all read state so that partial data is never used by Update or
		// getClusterList.
		if (result < 0)
		{
			m_clusterRoot = null;
			m_install = null;
			m_node = null;

			m_serverProfiles = null;

			m_localCMSMap.clear();
			m_remoteCMSList.clear();
			return result;
		}

		Logger.LOG.info(Logger.TEXT.READING_FILE_DONE, bootstrapFilePath);

		return 0;
	}


	// addresses to listen to
	public List<String> getClusterList(String localHostName)
	{
		List<String> cmsNames = new ArrayList<String>();
		String cmsName = null;

		for (ServerProfile serverProfile : m_localCMSMap.values())
		{
			cmsName = serverProfile.m_cmsProfile.getNewHostnamePort(localHostName);
			if (cmsName != null && cmsName.length() > 0)
			{
				if (!cmsNames.contains(cmsName))
				{
					cmsNames.add(cmsName);
				}
				Logger.LOG.info(Logger.TEXT.ADDING, cmsName);
			}
			String ipv6CmsName = serverProfile.m_cmsProfile.getIPv6AddrPort();
			/* If a dual stack machine, then add the ipv6 address to the cluster list */
			if (ipv6CmsName != null && ipv6CmsName.length() > 0)
			{
					if (!cmsNames.contains(ipv6CmsName))
					{
							cmsNames.add(ipv6CmsName);
					}
					Logger.LOG.info(Logger.TEXT.ADDING, ipv6CmsName);
			}
		}

		for (String remoteCMSName: m_remoteCMSList)
		{
			if (null == remoteCMSName) continue;
			remoteCMSName = remoteCMSName.trim();
			if (remoteCMSName.length() == 0) continue;
			cmsNames.add(remoteCMSName);
			Logger.LOG.info(Logger.TEXT.ADDING, remoteCMSName);
		}

		Logger.LOG.debug("getClusterList: cmsNames.size() = " + cmsNames.size());
		return cmsNames;
	}


	/**
	 * Returns an empty list when no node is known. A CMS whose node ID is 0 is logged as orphaned
	 * but still listed as remote.
	 */
	private List<String> getRemoteCMSList(List<ServerProfile> serverProfiles)
	{
		IEnterpriseNode node = m_node;
		List<String> remoteCMSs = new ArrayList<String>();

		if (node == null) return remoteCMSs;
		int nodeId = node.getID();

		for (ServerProfile serverProfile : serverProfiles)
		{	
			
			if (serverProfile.m_cmsProfile == null)
			{
				// This is not a CMS
				continue;
			}
			else if (serverProfile.m_enid != nodeId)
			{
				if (serverProfile.m_enid == 0)
				{
					Logger.LOG.error(Logger.TEXT.ORPHANED_CMS_FOUND, serverProfile.m_name, serverProfile.m_cuid);
				}

				ServerProfile.CMSProfile cmsProfile = serverProfile.m_cmsProfile;
				if (cmsProfile == null) continue;
	
				String cmsName = cmsProfile.getNewHostnamePort();
				if (cmsName != null && cmsName.length() > 0)
				{
					if (!remoteCMSs.contains(cmsName))
					{
						remoteCMSs.add(cmsName);
					}
	
					Logger.LOG.info(Logger.TEXT.ADDING, cmsName);
				}
				String ipv6CmsName = cmsProfile.getIPv6AddrPort();
				/* If a dual stack machine, then add the ipv6 address to the cluster list */
				if (ipv6CmsName != null && ipv6CmsName.length() > 0)
				{
						if (!remoteCMSs.contains(ipv6CmsName))
						{
								remoteCMSs.add(ipv6CmsName);
						}
						Logger.LOG.info(Logger.TEXT.ADDING, ipv6CmsName);
				}
			}
		}

		return remoteCMSs;
	}


	/**
	 * Emits the cluster root, install and node, then every CMS server after it is prepared for the
	 * file; returns null when there is no CMS or when any step throws.
	 */
	private String GenerateBootstrapFileContents()
	{
		try
		{
			DFOGenerator dfoGenerator = new DFOGenerator(null, "infoobjects");

			dfoGenerator.add(m_clusterRoot);
			dfoGenerator.add(m_install);
			IEnterpriseNode node = m_node;


			if (m_nodeAuthId != null)
			{
				// Sets the property on the stored node object itself, so the auth id stays on
				// m_node after the write.
				node.properties().setProperty(PropertyIDs.SI_NODE_AUTH_ID, m_nodeAuthId);
			}

			dfoGenerator.add(node);

			IServer server;
			int nCMSs = 0;
			for (ServerProfile serverProfile: m_serverProfiles)
			{
				if (serverProfile.m_cmsProfile == null) continue;
				nCMSs++;
				server = serverProfile.m_server;
				NodeUtils.getDefaultNodeUtils().prepCMSForBootstrapFile(server);
				dfoGenerator.add(server);
			}
			if (nCMSs == 0) return null;

			return dfoGenerator.toDFOString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.LOG.error(e.getLocalizedMessage());
			Logger.LOG.debug(e);
			return null;
		}
	}


	/**
	 * Truncating at the file pointer drops the tail of a longer old file: old 1200 bytes, new 1000
	 * bytes, so the length becomes 1000.
	 */
	private int WriteFile(RandomAccessFile file, byte[] contents, File bootstrapFilePath)
	{
		if (file == null)
		{
			Logger.LOG.debug("Handle to " + bootstrapFilePath + " is null.");
			return -1;
		}
		try
		{
			Logger.LOG.info(Logger.TEXT.WRITING_FILE, bootstrapFilePath);
			file.seek(0);
			file.write(contents);
			file.setLength(file.getFilePointer());
			
			Logger.LOG.info(Logger.TEXT.WRITING_FILE_DONE, bootstrapFilePath);
			return 0;
		}
		catch (Throwable e) 
		{
			Logger.LOG.error(e.getLocalizedMessage());
			Logger.LOG.debug(e);
			return -1;
		}
	}


	/**
	 * Returns 0 when there is nothing to write, so Update does not schedule a retry in that case.
	 */
	private int WriteBootstrapFile()
	{
		String s = GenerateBootstrapFileContents();
		if ((s == null) || (s.length() == 0))
		{
			Logger.LOG.error(Logger.TEXT.WRITING_EMPTY_BOOTSTRAP_FILE, m_bootstrapFilePath);
			Logger.SYSLOG.error(Logger.TEXT.WRITING_EMPTY_BOOTSTRAP_FILE, m_bootstrapFilePath);
			return 0;
		}

		m_baos.reset();
		m_ps.print(s);
		m_ps.flush();

		byte[] contents = m_baos.toByteArray();
		int result = WriteFile(m_file, contents, m_bootstrapFilePath);

		// write out a copy used if the original is corrupted
		if (result >= 0)
		{
			WriteFile(m_backupfile, contents, m_bootstrapBackupFilename);
		}

		return result;
	}


	
	/**
	 * Opens the given path itself instead of the handles from init; a close failure returns -1
	 * whatever the read returned.
	 */
	public int test_ReadBootstrapFile(String bootstrapPath)
	{
		RandomAccessFile raFile = null;
		File bootstrapFile = new File(bootstrapPath);
		int result;
		try
		{
			raFile = new RandomAccessFile(bootstrapFile, "rws");
			result = ReadBootstrapFile(raFile, bootstrapFile);
		}
		catch (FileNotFoundException e)
		{
			result = -1;
		}
		finally
		{
			try 
			{
				if (raFile != null) raFile.close();
			}
			catch (IOException e)
			{
				return -1;
			}
		}
		
		return result;
	}

	
	/**
	 * Encodes with getBytes instead of m_ps, so it works without init, but still needs node,
	 * install and profiles from an earlier read or Update.
	 */
	public int test_WriteBootstrapFile(String bootstrapPath)
	{
		RandomAccessFile raFile = null;
		File bootstrapFile = new File(bootstrapPath);
		int result;
		try
		{
			raFile = new RandomAccessFile(bootstrapFile, "rws");
			String s = GenerateBootstrapFileContents();
			if (s == null)
				return -1;
			byte[] contents = s.getBytes("UTF-8");
			result = WriteFile(raFile, contents, bootstrapFile);
		}
		catch (FileNotFoundException e)
		{
			result = -1;
		}
		catch (UnsupportedEncodingException e)
		{
			result = -1;
		}
		finally
		{
			try
			{
				if (raFile != null) raFile.close();
			}
			catch (IOException e)
			{
				return -1;
			}
		}
		
		return result;
	}
}
