package com.torvevia.cad.interfaces;

import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;

import java.util.List;

public interface IProcessManager extends ICADThread {

	public int init(final ICAD cad, final CommandLineConfig cfg,
			final IClusterAgent agent);

	/**
	 * listStoppedServers names servers to keep stopped instead of starting them.
	 */
	public int AddNewServerProfiles(final List<ServerProfile> vProfiles,
			final boolean bReadFromInfoStoreEverytime,
			final List<String> listStoppedServers);

	public int ExitThread(final String Reason);

	public String getNameserver();
	
	public IQueryServerStateResult QueryServerState(final String newCommanLine);
	
	/**
	 * Snapshot of a server's states, message resource, substitutions and command line.
	 */
	public interface IQueryServerStateResult {
		public int GetActualState();
		public int GetExpectedState();
		public int GetResId();
		public String[] GetSubstStrings();
		public String GetCommandLine();
	}

}
