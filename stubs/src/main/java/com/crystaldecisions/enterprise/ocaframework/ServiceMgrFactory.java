// Stand-in (stubs/) for the OCA framework's service manager factory: one ORB per process.
package com.crystaldecisions.enterprise.ocaframework;

import com.crystaldecisions.thirdparty.org.omg.CORBA.ORB;

public class ServiceMgrFactory
{
    private static final ORB s_orb = new ORB();

    public static IServiceMgr getServiceMgr()
    {
        return () -> s_orb;
    }
}
