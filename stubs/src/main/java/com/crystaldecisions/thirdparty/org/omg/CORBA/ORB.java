// Stand-in (stubs/) for the ORB: object references are IORReference strings, and the root POA
// serves this process's objects on a TCP port.
package com.crystaldecisions.thirdparty.org.omg.CORBA;

import com.crystaldecisions.thirdparty.org.omg.CORBA.ORBPackage.InvalidName;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.RootPOA;

public class ORB
{
    private static final int REQUEST_TIMEOUT_POLICY_TYPE = 1330577413;

    private final RootPOA m_rootPOA = new RootPOA();

    static class TimeoutPolicy implements Policy
    {
        final int m_msec;

        TimeoutPolicy(int msec)
        {
            m_msec = msec;
        }
    }

    public Object string_to_object(String ior)
    {
        return new IORReference(ior, -1);
    }

    public String object_to_string(Object obj)
    {
        return obj.toString();
    }

    public Any create_any()
    {
        return new Any();
    }

    public Policy create_policy(int type, Any val)
    {
        if (type != REQUEST_TIMEOUT_POLICY_TYPE)
            throw new SystemException("Unsupported policy type " + type, null);
        return new TimeoutPolicy(val.m_ulong);
    }

    public Object resolve_initial_references(String id) throws InvalidName
    {
        if (!"RootPOA".equals(id))
            throw new InvalidName(id);
        return m_rootPOA;
    }

    public void shutdown(boolean wait_for_completion)
    {
        // wait_for_completion is ignored: CORBA may block until requests finish, while this just
        // closes the root POA and drops its servants.
        m_rootPOA.close();
    }
}
