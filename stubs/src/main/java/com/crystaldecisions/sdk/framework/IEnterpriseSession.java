// Stand-in (stubs/) for the SDK's enterprise session with a CMS.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IEnterpriseSession
{
    Object getService(String serviceName) throws SDKException;

    String getCMSName();

    void logoff();
}
