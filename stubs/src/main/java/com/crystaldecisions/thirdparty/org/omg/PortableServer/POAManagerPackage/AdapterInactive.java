// Stand-in (stubs/) for the exception of a POA manager that was deactivated.
package com.crystaldecisions.thirdparty.org.omg.PortableServer.POAManagerPackage;

public class AdapterInactive extends Exception
{
    private static final long serialVersionUID = 1L;
}
