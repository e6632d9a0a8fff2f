package com.torvevia.cad.interfaces;

import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.List;

public interface IServerManager
{
    /**
     * Relative path, so it resolves against the process working directory.
     */
    public static final String DEFAULT_BOOTSTRAP_FILENAME ="./.boebootstrap";
    
    
    /**
     * Reads the bootstrap file that cfg names; DEFAULT_BOOTSTRAP_FILENAME is used when it names
     * none.
     */
    public int init(final IProcessManager processManager, final ISLDScheduler sldScheduler, 
            final String hostname,
            final CommandLineConfig cfg );
    
    public void clear();

    public List<String> getCMSNames();

    /**
     * Saves the profiles to the bootstrap file and hands this node's ones to the process manager.
     */
    public void AddNewServerProfiles(final IInfoObject clusterRoot, final IInstall install,
            final IEnterpriseNode node,
            final List<ServerProfile> serverProfiles, final String nameserver );

    /**
     * Starts the CMS servers that are marked to start on boot.
     */
    public void AutoBootCMSs();

    // Return true if server profiles changed.
    public boolean DiffServerProfiles(final List<ServerProfile> vNewProfiles);

    public String GetCADCUID();

    public String GetNodeAuthId();

}
