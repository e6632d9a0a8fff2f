// Stand-in (stubs/) for the OCA framework's service manager.
package com.crystaldecisions.enterprise.ocaframework;

import com.crystaldecisions.thirdparty.org.omg.CORBA.ORB;

public interface IServiceMgr
{
    ORB getORB();
}
