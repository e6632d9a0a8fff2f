// Stand-in (stubs/) for the SDK's security factory: a server session is a connection to a CMS.
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.exception.SDKException;

public class SecurityFactory
{
    private static final SecurityFactory s_factory = new SecurityFactory();

    public static SecurityFactory getFactory()
    {
        return s_factory;
    }

    public ISecuritySession makeServerSession(String cmsName, String arg) throws SDKException
    {
        return new CMSConnection(cmsName);
    }
}
