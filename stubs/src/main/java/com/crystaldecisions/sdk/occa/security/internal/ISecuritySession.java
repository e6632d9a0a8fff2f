// Stand-in (stubs/) for the SDK's security session with a CMS.
package com.crystaldecisions.sdk.occa.security.internal;

public interface ISecuritySession
{
    void expire();

    void logoff();
}
