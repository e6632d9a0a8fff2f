// Stand-in (stubs/) for the CORBA system exception.
package com.crystaldecisions.thirdparty.org.omg.CORBA;

public class SystemException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SystemException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
