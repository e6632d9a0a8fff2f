// Stand-in (stubs/) for the SDK's checked exception.
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final SDKExceptionCode m_code;

    public SDKException(String message, Throwable cause, SDKExceptionCode code)
    {
        super(message, cause);
        m_code = code;
    }

    public String getErrorCodeString()
    {
        return m_code.name();
    }

    public int getExceptionCode()
    {
        return m_code.m_value;
    }
}
