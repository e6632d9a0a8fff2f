// Stand-in (stubs/) for the ORB's network helpers.
package com.crystaldecisions.thirdparty.com.ooc.OB;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Net
{
    public static String getCanonicalHost()
    {
        try
        {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }
}
