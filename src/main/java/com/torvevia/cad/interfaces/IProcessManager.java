/*
 * A CAD thread that receives server profiles, from the CMS or elsewhere, along with the name
 * servers to run them with, and answers per-server state queries.
 */
package com.torvevia.cad.interfaces;

import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;

import java.util.List;

public interface IProcessManager extends ICADThread {

	public int init(final ICAD cad, final CommandLineConfig cfg,
			final IClusterAgent agent);

	/**
	 * nameservers lists the name servers the servers are run with.
	 */
	public int AddNewServerProfiles(final List<ServerProfile> profiles,
			final boolean isFromCMS,
			final List<String> nameservers);

	/**
	 * Takes a cuid, the same key QueryServerState uses, to address one server's thread.
	 */
	public int ExitThread(final String cuid);

	public String getNameserver();
	
	public IQueryServerStateResult QueryServerState(final String cuid);
	
	/**
	 * The result carries the actual and expected state as ints, a resource ID with its
	 * substitution strings, and the command line.
	 */
	public interface IQueryServerStateResult {
		public int GetActualState();
		public int GetExpectedState();
		public int GetResId();
		public String[] GetSubstStrings();
		public String GetCommandLine();
	}

}
