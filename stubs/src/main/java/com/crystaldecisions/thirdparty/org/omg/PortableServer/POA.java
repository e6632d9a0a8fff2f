// Stand-in (stubs/) for a CORBA portable object adapter.
package com.crystaldecisions.thirdparty.org.omg.PortableServer;

public interface POA
{
    POAManager the_POAManager();

    byte[] activate_object(Servant p_servant);

    com.crystaldecisions.thirdparty.org.omg.CORBA.Object servant_to_reference(Servant p_servant);
}
