// Stand-in (stubs/) for the SDK's hosted services: a bag of service bags keyed by service id.
package com.torvevia.sdk.plugin.desktop.common.internal;

import com.crystaldecisions.sdk.properties.IProperties;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;

import java.util.Set;
import java.util.TreeSet;

public class ConfiguredServices implements IConfiguredServices
{
    private final IProperties m_bag;

    public ConfiguredServices(IProperties bag)
    {
        m_bag = bag;
    }

    public Set<Integer> getConfiguredServiceIDs()
    {
        Set<Integer> ids = new TreeSet<Integer>();
        for (Object key : m_bag.keySet())
            ids.add(Integer.valueOf(key.toString().trim()));
        return ids;
    }

    public IConfiguredService get(Integer serviceID)
    {
        for (Object key : m_bag.keySet())
        {
            if (Integer.valueOf(key.toString().trim()).equals(serviceID))
                return new ExecProps((IProperties) m_bag.get(key));
        }
        return null;
    }
}
