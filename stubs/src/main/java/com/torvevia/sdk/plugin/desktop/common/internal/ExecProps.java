// Stand-in (stubs/) for the SDK's exec properties, read from a container's or service's bag.
package com.torvevia.sdk.plugin.desktop.common.internal;

import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.common.IExecProps;
import com.torvevia.sdk.plugin.desktop.common.IStringProperties;

import java.util.Set;

public class ExecProps implements IExecProps, IConfiguredContainer, IConfiguredService
{
    private final IProperties m_bag;

    public ExecProps(IProperties bag)
    {
        m_bag = bag;
    }

    public IExecProps getExecProps()
    {
        return this;
    }

    public String getArgs()
    {
        return m_bag.getString(PropertyIDs.SI_ARGS);
    }

    public int getExecFlags()
    {
        return m_bag.getInt(PropertyIDs.SI_EXEC_FLAGS);
    }

    public IStringProperties getEnvVars()
    {
        return new StringProperties(m_bag.get(PropertyIDs.SI_ENV_VARS));
    }

    public Set<String> getEnvDeleteVars()
    {
        return new StringProperties(m_bag.get(PropertyIDs.SI_ENV_DELETE_VARS)).getMap().keySet();
    }

    public String getFilePath()
    {
        return m_bag.getString(PropertyIDs.SI_FILE_PATH);
    }

    public String getWorkDir()
    {
        return m_bag.getString(PropertyIDs.SI_WORKDIR);
    }
}
