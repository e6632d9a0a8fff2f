// Stand-in (stubs/) for the CORBA exception of an unknown initial reference.
package com.crystaldecisions.thirdparty.org.omg.CORBA.ORBPackage;

public class InvalidName extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidName(String name)
    {
        super(name);
    }
}
