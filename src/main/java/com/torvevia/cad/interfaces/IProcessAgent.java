/*
 * A per-server CAD thread initialised with one server profile plus the CAD, config, info store
 * agent and process manager, which takes jobs for a new profile or for exit.
 */
package com.torvevia.cad.interfaces;

import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;

public interface IProcessAgent extends ICADThread {

	public int init(final ICAD cad, final CommandLineConfig cfg,
			final IInfoStoreAgent infoStoreAgent,
			final IProcessManager processManager, final ServerProfile profile);

	public int AddJob_ProcessConfig(final ServerProfile profile);

	public void AddJob_ExitThread();

	/**
	 * The state comes either as the enum with a resource ID and substitution strings, or as a
	 * plain int in the overload below.
	 */
	public void UpdateActualRunState(final ActualRunState newRunState, int resourceID,
			final String... subst);

	public void UpdateActualRunState(final int newRunState);

	public void UpdateCommandLine(final String sCommandLine);
	
	/**
	 * Returns the same result type that IProcessManager.QueryServerState returns for a server.
	 */
	public IProcessManager.IQueryServerStateResult QueryServerState();

}
