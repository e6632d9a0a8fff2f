// Stand-in (stubs/) for the SDK's configured service hosted by a server.
package com.torvevia.sdk.plugin.desktop.common;

public interface IConfiguredService
{
    IExecProps getExecProps();
}
