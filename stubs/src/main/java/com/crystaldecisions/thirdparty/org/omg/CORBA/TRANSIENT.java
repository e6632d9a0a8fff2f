// Stand-in (stubs/) for the CORBA exception raised when a server cannot be reached.
package com.crystaldecisions.thirdparty.org.omg.CORBA;

public class TRANSIENT extends SystemException
{
    private static final long serialVersionUID = 1L;

    public TRANSIENT(String message, Throwable cause)
    {
        super(message, cause);
    }
}
