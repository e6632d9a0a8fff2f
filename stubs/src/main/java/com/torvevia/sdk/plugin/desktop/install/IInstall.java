// Stand-in (stubs/) for the SDK's install plug-in object.
package com.torvevia.sdk.plugin.desktop.install;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.common.IStringProperties;

public interface IInstall extends IInfoObject
{
    IStringProperties getPlaceholders();
}
