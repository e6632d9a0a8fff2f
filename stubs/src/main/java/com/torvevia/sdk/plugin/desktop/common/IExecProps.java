// Stand-in (stubs/) for the SDK's exec properties of a container or service.
package com.torvevia.sdk.plugin.desktop.common;

import java.util.Set;

public interface IExecProps
{
    String getArgs();

    int getExecFlags();

    IStringProperties getEnvVars();

    Set<String> getEnvDeleteVars();

    String getFilePath();

    String getWorkDir();
}
