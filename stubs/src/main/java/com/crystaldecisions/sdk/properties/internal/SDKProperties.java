// Stand-in (stubs/) implementation of the SDK's property bag.
package com.crystaldecisions.sdk.properties.internal;

import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class SDKProperties extends LinkedHashMap<Object, Object> implements IProperties
{
    private static final long serialVersionUID = 1L;

    public SDKProperties()
    {
    }

    /** A deep copy: nested bags are copied too. */
    public SDKProperties(Map<?, ?> other)
    {
        for (Map.Entry<?, ?> entry : other.entrySet())
        {
            Object value = entry.getValue();
            put(entry.getKey(), (value instanceof IProperties) ? new SDKProperties((IProperties) value) : value);
        }
    }

    public IProperty getProperty(Object id)
    {
        if (!containsKey(id))
            return null;
        final Object value = get(id);
        return new IProperty()
        {
            public Object getValue()
            {
                return value;
            }
        };
    }

    public void setProperty(Object id, Object value)
    {
        put(id, value);
    }

    public int getInt(Object id)
    {
        Object value = get(id);
        if (value instanceof Number)
            return ((Number) value).intValue();
        return (value == null) ? 0 : Integer.parseInt(value.toString().trim());
    }

    public String getString(Object id)
    {
        Object value = get(id);
        return (value == null) ? null : value.toString();
    }

    public void removeLocal(Object id)
    {
        remove(id);
    }
}
