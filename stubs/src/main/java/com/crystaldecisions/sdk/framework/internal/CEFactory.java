// Stand-in (stubs/) for the SDK's session factory: the session serves the InfoStore service
// over its CMS connection.
package com.crystaldecisions.sdk.framework.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.exception.SDKExceptionCode;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStore;
import com.crystaldecisions.sdk.occa.security.internal.CMSConnection;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

public class CEFactory
{
    private static final CEFactory s_factory = new CEFactory();

    public static CEFactory getFactory()
    {
        return s_factory;
    }

    public IEnterpriseSession makeSession(ISecuritySession session) throws SDKException
    {
        final CMSConnection connection = (CMSConnection) session;
        final String cmsName = connection.call("NAME", "");
        return new IEnterpriseSession()
        {
            public Object getService(String serviceName) throws SDKException
            {
                // Only InfoStore is served in this stub; the SDK's sessions also provide other
                // named services.
                if (!"InfoStore".equals(serviceName))
                    throw new SDKException("Unknown service " + serviceName, null, SDKExceptionCode.Error_Unexpected);
                return new InfoStore(connection);
            }

            public String getCMSName()
            {
                return cmsName;
            }

            public void logoff()
            {
                connection.logoff();
            }
        };
    }
}
