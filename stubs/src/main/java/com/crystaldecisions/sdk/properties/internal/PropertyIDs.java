// Stand-in (stubs/) for the SDK's property id constants; the ids are this stand-in's own.
package com.crystaldecisions.sdk.properties.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

public class PropertyIDs
{
    public static final Integer SI_NAME = 1;
    public static final Integer SI_OBTYPE = 2;
    public static final Integer SI_ID = 3;
    public static final Integer SI_CUID = 4;
    public static final Integer SI_UPDATE_TS = 5;
    public static final Integer SI_EXPECTED_RUN_STATE_TS = 6;
    public static final Integer SI_FRIENDLY_NAME = 7;
    public static final Integer SI_SERVER_IOR = 8;
    public static final Integer SI_SERVER_IS_ALIVE = 9;
    public static final Integer SI_EXPECTED_RUN_STATE = 10;
    public static final Integer SI_AUTOBOOT = 11;
    public static final Integer SI_ENTERPRISENODE = 12;
    public static final Integer SI_CONFIGURED_CONTAINERS = 13;
    public static final Integer SI_HOSTED_SERVICES = 14;
    public static final Integer SI_SERVER_KIND = 15;
    public static final Integer SI_SERVER_NAME = 16;
    public static final Integer SI_PID = 17;
    public static final Integer SI_SERVER_ABBREVIATION = 18;
    public static final Integer SI_USERNAME = 19;
    public static final Integer SI_NODE_AUTH_ID = 20;
    public static final Integer SI_SERVER_TIMESTAMP = 21;
    public static final Integer SI_PLACEHOLDERS = 22;
    // Used by this stand-in's plug-in objects and store.
    public static final Integer SI_INSTALL = 23;
    public static final Integer SI_FILE_PATH = 24;
    public static final Integer SI_WORKDIR = 25;
    public static final Integer SI_ARGS = 26;
    public static final Integer SI_EXEC_FLAGS = 27;
    public static final Integer SI_ENV_VARS = 28;
    public static final Integer SI_ENV_DELETE_VARS = 29;

    /** Property names separated by ", ", for a SELECT list. */
    public static String toQueryString(Integer[] ids)
    {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(idToName(id));
        }
        return sb.toString();
    }

    public static String idToName(int id)
    {
        for (Field field : fields())
        {
            if (value(field) == id)
                return field.getName();
        }
        return Integer.toString(id);
    }

    /** The id of a property name, without case; null for an unknown name. */
    public static Integer nameToId(String name)
    {
        for (Field field : fields())
        {
            if (field.getName().equals(name.trim().toUpperCase(Locale.ENGLISH)))
                return value(field);
        }
        return null;
    }

    private static Field[] fields()
    {
        return PropertyIDs.class.getFields();
    }

    private static int value(Field field)
    {
        try
        {
            return Modifier.isStatic(field.getModifiers()) ? (Integer) field.get(null) : -1;
        }
        catch (IllegalAccessException e)
        {
            return -1;
        }
    }
}
