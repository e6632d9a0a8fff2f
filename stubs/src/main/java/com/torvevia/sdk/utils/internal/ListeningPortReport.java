// Stand-in (stubs/) for the SDK's listening port report: names the port this process serves on.
package com.torvevia.sdk.utils.internal;

import com.crystaldecisions.thirdparty.org.omg.CORBA.SystemException;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.POA;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.RootPOA;

import java.util.ArrayList;
import java.util.List;

public class ListeningPortReport
{
    private final String m_serverTypeName;
    private String m_displayName = null;
    private final List<String> m_allocations = new ArrayList<String>();
    private final List<String> m_failures = new ArrayList<String>();
    private String m_report = "";

    public ListeningPortReport(String serverTypeName)
    {
        m_serverTypeName = serverTypeName;
    }

    public void setServerDisplayName(String name)
    {
        m_displayName = name;
    }

    public void addPortAllocationFromPOA(POA poa)
    {
        RootPOA root = (RootPOA) poa;
        m_allocations.add(root.getHost() + ":" + root.getPort());
    }

    public void addPortAllocation(SystemException e)
    {
        m_failures.add(e.getMessage());
    }

    public void generateReport()
    {
        m_report = m_serverTypeName + " (" + m_displayName + "): listening on " + m_allocations
            + (m_failures.isEmpty() ? "" : "; failed: " + m_failures);
    }

    public String getReport()
    {
        return m_report;
    }

    /** 0 when every port was allocated, 2 (error) when one failed. */
    public int getLogLevel()
    {
        return m_failures.isEmpty() ? 0 : 2;
    }
}
