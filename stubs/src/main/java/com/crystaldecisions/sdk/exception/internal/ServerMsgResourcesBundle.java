// Stand-in (stubs/) for the SDK's server message texts, by message id.
package com.crystaldecisions.sdk.exception.internal;

import java.util.Locale;

public class ServerMsgResourcesBundle
{
    public static String getString(int id, Locale locale)
    {
        switch (id)
        {
            case 65284:
                return "Listening port report";
            default:
                return "Server message " + id;
        }
    }
}
