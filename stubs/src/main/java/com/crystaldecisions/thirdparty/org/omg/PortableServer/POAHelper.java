// Stand-in (stubs/) for the POA helper.
package com.crystaldecisions.thirdparty.org.omg.PortableServer;

public class POAHelper
{
    public static POA narrow(com.crystaldecisions.thirdparty.org.omg.CORBA.Object obj)
    {
        // A reference of another type throws ClassCastException here, where CORBA helpers throw
        // BAD_PARAM.
        return (POA) obj;
    }
}
