// Stand-in (stubs/) for the SDK's install plug-in factory.
package com.torvevia.sdk.plugin.desktop.install.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.common.IStringProperties;
import com.torvevia.sdk.plugin.desktop.common.internal.StringProperties;
import com.torvevia.sdk.plugin.desktop.install.IInstall;

public class InstallFactory
{
    public static Object makePlugin(IProperties props)
    {
        return new Install(props);
    }

    static class Install extends InfoObject implements IInstall
    {
        Install(IProperties props)
        {
            super(props);
        }

        public IStringProperties getPlaceholders()
        {
            return new StringProperties(properties().get(PropertyIDs.SI_PLACEHOLDERS));
        }
    }
}
