// Stand-in (stubs/) for a server's factory object, through which a server is asked to stop.
package com.crystaldecisions.enterprise.ocaframework.idl.ImplServ;

public interface OSCAFactory extends com.crystaldecisions.thirdparty.org.omg.CORBA.Object
{
    /** One-way request that the server stop. */
    void killServer(short reason);
}
