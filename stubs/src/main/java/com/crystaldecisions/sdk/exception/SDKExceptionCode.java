// Stand-in (stubs/) for the SDK's exception codes; a lost CMS connection is Integer.MIN_VALUE.
package com.crystaldecisions.sdk.exception;

public enum SDKExceptionCode
{
    Error_Unexpected(1),
    Error_ServerUnavailable(2),
    Error_CommunicationLost(Integer.MIN_VALUE);

    final int m_value;

    SDKExceptionCode(int value)
    {
        m_value = value;
    }
}
