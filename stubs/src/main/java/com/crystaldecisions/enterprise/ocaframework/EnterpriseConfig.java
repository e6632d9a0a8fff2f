// Stand-in (stubs/) for the OCA framework's configuration: it records whether this process is
// a client or a server of the ORB.
package com.crystaldecisions.enterprise.ocaframework;

public class EnterpriseConfig implements IEnterpriseConfig
{
    private static final EnterpriseConfig s_config = new EnterpriseConfig();
    private volatile boolean m_clientMode = true;

    public static IEnterpriseConfig getEnterpriseConfig()
    {
        return s_config;
    }

    public void setClientMode(boolean clientMode)
    {
        m_clientMode = clientMode;
    }
}
