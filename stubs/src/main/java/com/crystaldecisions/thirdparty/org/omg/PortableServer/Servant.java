// Stand-in (stubs/) for a CORBA servant: the POA hands it each request by operation name.
package com.crystaldecisions.thirdparty.org.omg.PortableServer;

public abstract class Servant
{
    public boolean _non_existent()
    {
        return false;
    }

    public abstract void _invoke(String operation);
}
