// Stand-in (stubs/) for the SDK's server plug-in object.
package com.crystaldecisions.sdk.plugin.desktop.server;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;

import java.util.Date;

public interface IServer extends IInfoObject
{
    IConfiguredServices getHostedServices();

    String getName();

    String getFriendlyName();

    int getEnterpriseNodeID();

    IConfiguredContainer getContainer();

    String getServerIOR();

    boolean isAlive();

    int getPID();

    boolean getAutoBoot();

    String getServerKind();

    ExpectedRunState getExpectedRunState();

    Date getExpectedRunStateTimeStamp();
}
