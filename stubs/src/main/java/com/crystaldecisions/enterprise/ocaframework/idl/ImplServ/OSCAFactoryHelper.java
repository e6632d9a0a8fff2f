// Stand-in (stubs/) for the factory object's helper.
package com.crystaldecisions.enterprise.ocaframework.idl.ImplServ;

public class OSCAFactoryHelper
{
    public static OSCAFactory narrow(com.crystaldecisions.thirdparty.org.omg.CORBA.Object obj)
    {
        return (obj instanceof OSCAFactory) ? (OSCAFactory) obj : null;
    }
}
