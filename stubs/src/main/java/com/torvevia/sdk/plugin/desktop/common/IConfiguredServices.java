// Stand-in (stubs/) for the SDK's services hosted by a server, by service id.
package com.torvevia.sdk.plugin.desktop.common;

import java.util.Set;

public interface IConfiguredServices
{
    Set<Integer> getConfiguredServiceIDs();

    IConfiguredService get(Integer serviceID);
}
