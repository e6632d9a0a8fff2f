// Stand-in (stubs/) for the SDK's collection of info objects; it makes each object the plug-in
// that its SI_OBTYPE names.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.EnServerFactory;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKProperties;
import com.torvevia.sdk.plugin.desktop.enterprisenode.internal.EnterpriseNodeFactory;
import com.torvevia.sdk.plugin.desktop.install.internal.InstallFactory;

import java.util.ArrayList;

public class InfoObjects extends ArrayList<IInfoObject> implements IInfoObjects
{
    private static final long serialVersionUID = 1L;

    public static final int SERVER = 16;
    public static final int INSTALL = 53;
    public static final int ENTERPRISE_NODE = 59;

    public static IInfoObject makePlugin(IProperties props)
    {
        switch (props.getInt(PropertyIDs.SI_OBTYPE))
        {
            case SERVER:
                return (IInfoObject) EnServerFactory.makePlugin(props);
            case INSTALL:
                return (IInfoObject) InstallFactory.makePlugin(props);
            case ENTERPRISE_NODE:
                return (IInfoObject) EnterpriseNodeFactory.makePlugin(props);
            // Only these three types get plug-in classes in this stub, unlike the SDK, which has a
            // plug-in for each installed type.
            default:
                return new InfoObject(props);
        }
    }

    /**
     * flags is ignored in this stub, unlike the SDK, where it chooses the copy mode.
     */
    public IInfoObject copy(IInfoObject obj, int flags)
    {
        IInfoObject copy = makePlugin(new SDKProperties(obj.properties()));
        add(copy);
        return copy;
    }
}
