// Stand-in (stubs/) for the SDK's string-valued property bag, read from a nested bag.
package com.torvevia.sdk.plugin.desktop.common.internal;

import com.crystaldecisions.sdk.properties.IProperties;
import com.torvevia.sdk.plugin.desktop.common.IStringProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringProperties implements IStringProperties
{
    private final IProperties m_bag;

    public StringProperties(Object bag)
    {
        m_bag = (bag instanceof IProperties) ? (IProperties) bag : null;
    }

    public Map<String, String> getMap()
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (m_bag != null)
        {
            for (Map.Entry<Object, Object> entry : m_bag.entrySet())
                map.put(entry.getKey().toString(), (entry.getValue() == null) ? null : entry.getValue().toString());
        }
        return map;
    }

    public String getValue(String name)
    {
        return getMap().get(name);
    }
}
