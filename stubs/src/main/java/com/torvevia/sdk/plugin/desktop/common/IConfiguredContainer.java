// Stand-in (stubs/) for the SDK's configured container of a server.
package com.torvevia.sdk.plugin.desktop.common;

public interface IConfiguredContainer
{
    IExecProps getExecProps();
}
