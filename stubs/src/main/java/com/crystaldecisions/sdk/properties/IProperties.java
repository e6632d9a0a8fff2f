// Stand-in (stubs/) for the SDK's property bag: a map from property ids (Integer) or names
// (String) to values; a value may itself be an IProperties bag.
package com.crystaldecisions.sdk.properties;

import java.util.Map;

public interface IProperties extends Map<Object, Object>
{
    /** The property with this id, or null when it is not set. */
    IProperty getProperty(Object id);

    void setProperty(Object id, Object value);

    /** The value as an int, 0 when not set. */
    int getInt(Object id);

    /** The value as a String, null when not set. */
    String getString(Object id);

    /** Drops the property from this copy only. */
    void removeLocal(Object id);
}
