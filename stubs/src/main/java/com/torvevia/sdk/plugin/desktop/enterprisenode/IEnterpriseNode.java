// Stand-in (stubs/) for the SDK's enterprise node plug-in object.
package com.torvevia.sdk.plugin.desktop.enterprisenode;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.common.IStringProperties;

public interface IEnterpriseNode extends IInfoObject
{
    IStringProperties getPlaceholders();
}
