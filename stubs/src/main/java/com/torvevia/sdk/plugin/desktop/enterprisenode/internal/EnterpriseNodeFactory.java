// Stand-in (stubs/) for the SDK's enterprise node plug-in factory.
package com.torvevia.sdk.plugin.desktop.enterprisenode.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.common.IStringProperties;
import com.torvevia.sdk.plugin.desktop.common.internal.StringProperties;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;

public class EnterpriseNodeFactory
{
    public static Object makePlugin(IProperties props)
    {
        return new EnterpriseNode(props);
    }

    static class EnterpriseNode extends InfoObject implements IEnterpriseNode
    {
        EnterpriseNode(IProperties props)
        {
            super(props);
        }

        public IStringProperties getPlaceholders()
        {
            return new StringProperties(properties().get(PropertyIDs.SI_PLACEHOLDERS));
        }
    }
}
