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
     * Reads the bootstrap file named here; DEFAULT_BOOTSTRAP_FILENAME is the usual value.
     */
    public int init(final IProcessManager processManager, final ISLDScheduler sldSchedule, 
            final String sBootStrapFileName,
            final CommandLineConfig cfg );
    
    public void clear();

    public List<String> getCMSNames();

    /**
     * Builds profiles from the node's infostore objects and appends them to vServerProfiles.
     */
    public void AddNewServerProfiles(final IInfoObject pCAD, final IInstall pInstall,
            final IEnterpriseNode pEnterpriseNode,
            final List<ServerProfile> vServerProfiles, final String CAD_CUID );

    /**
     * Starts the CMS servers that are marked to start on boot.
     */
    public void AutoBootCMSs();

    // Return true if server profiles changed.
    public boolean DiffServerProfiles(final List<ServerProfile> vNewProfiles);

    public String GetCADCUID();

    public String GetNodeAuthId();

}
