// Stand-in (stubs/) for the SDK's server plug-in factory; the server reads its property bag.
package com.crystaldecisions.sdk.plugin.desktop.server.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKProperties;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;
import com.torvevia.sdk.plugin.desktop.common.internal.ConfiguredServices;
import com.torvevia.sdk.plugin.desktop.common.internal.ExecProps;

import java.util.Date;

public class EnServerFactory
{
    public static Object makePlugin(IProperties props)
    {
        return new Server(props);
    }

    static class Server extends InfoObject implements IServer
    {
        Server(IProperties props)
        {
            super(props);
        }

        public IConfiguredServices getHostedServices()
        {
            return new ConfiguredServices(bag(PropertyIDs.SI_HOSTED_SERVICES));
        }

        public String getName()
        {
            return getTitle();
        }

        public String getFriendlyName()
        {
            return properties().getString(PropertyIDs.SI_FRIENDLY_NAME);
        }

        public int getEnterpriseNodeID()
        {
            return properties().getInt(PropertyIDs.SI_ENTERPRISENODE);
        }

        public IConfiguredContainer getContainer()
        {
            return properties().containsKey(PropertyIDs.SI_CONFIGURED_CONTAINERS)
                ? new ExecProps(bag(PropertyIDs.SI_CONFIGURED_CONTAINERS)) : null;
        }

        public String getServerIOR()
        {
            return properties().getString(PropertyIDs.SI_SERVER_IOR);
        }

        public boolean isAlive()
        {
            return Boolean.parseBoolean(properties().getString(PropertyIDs.SI_SERVER_IS_ALIVE));
        }

        public int getPID()
        {
            return properties().getInt(PropertyIDs.SI_PID);
        }

        public boolean getAutoBoot()
        {
            return Boolean.parseBoolean(properties().getString(PropertyIDs.SI_AUTOBOOT));
        }

        public String getServerKind()
        {
            return properties().getString(PropertyIDs.SI_SERVER_KIND);
        }

        public ExpectedRunState getExpectedRunState()
        {
            String state = properties().getString(PropertyIDs.SI_EXPECTED_RUN_STATE);
            return (state == null) ? ExpectedRunState.UNMANAGED : ExpectedRunState.fromString(state);
        }

        public Date getExpectedRunStateTimeStamp()
        {
            return (Date) properties().get(PropertyIDs.SI_EXPECTED_RUN_STATE_TS);
        }

        private IProperties bag(Integer id)
        {
            Object value = properties().get(id);
            return (value instanceof IProperties) ? (IProperties) value : new SDKProperties();
        }
    }
}
