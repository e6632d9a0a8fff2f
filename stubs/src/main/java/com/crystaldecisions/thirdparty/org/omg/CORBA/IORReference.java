// Stand-in (stubs/) for a remote object reference of the stand-in ORB. Its IOR names
// host:port:key; each call is one TCP connection carrying "<key> <operation>" and one reply.
package com.crystaldecisions.thirdparty.org.omg.CORBA;

import com.crystaldecisions.enterprise.ocaframework.idl.ImplServ.OSCAFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class IORReference implements OSCAFactory
{
    public static final String PREFIX = "IOR:";
    private static final int DEFAULT_TIMEOUT_MSEC = 10000;

    private final String m_ior;
    private final String m_host;
    private final int m_port;
    private final String m_key;
    private final int m_timeout;

    public IORReference(String ior, int timeout_msec)
    {
        String[] parts = ior.startsWith(PREFIX) ? ior.substring(PREFIX.length()).split(":") : new String[0];
        if (parts.length != 3)
            throw new SystemException("Malformed IOR " + ior, null);
        m_ior = ior;
        m_host = parts[0];
        m_port = Integer.parseInt(parts[1]);
        m_key = parts[2];
        m_timeout = timeout_msec;
    }

    public String toString()
    {
        return m_ior;
    }

    public boolean _non_existent()
    {
        return Boolean.parseBoolean(call("_non_existent"));
    }

    /**
     * Only a TimeoutPolicy is applied, and other policies and set_add are ignored, unlike CORBA,
     * where set_add chooses between replacing and adding the policies.
     */
    public Object _set_policy_override(Policy[] policies, SetOverrideType set_add)
    {
        int timeout = m_timeout;
        for (Policy policy : policies)
        {
            if (policy instanceof ORB.TimeoutPolicy)
                timeout = ((ORB.TimeoutPolicy) policy).m_msec;
        }
        return new IORReference(m_ior, timeout);
    }

    public void killServer(short reason)
    {
        invoke("killServer");
    }

    /** Sends a one-way request; OBJECT_NOT_EXIST when the server holds no such object. */
    public void invoke(String operation)
    {
        if (!"OK".equals(call(operation)))
            throw new SystemException("OBJECT_NOT_EXIST " + m_key, null);
    }

    private String call(String operation)
    {
        int timeout = (m_timeout >= 0) ? m_timeout : DEFAULT_TIMEOUT_MSEC;
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(m_host, m_port), timeout);
            socket.setSoTimeout(timeout);
            PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
            out.print(m_key + " " + operation + "\n");
            out.flush();
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (reply == null)
                throw new IOException("no reply");
            return reply;
        }
        catch (IOException e)
        {
            throw new TRANSIENT(m_host + ":" + m_port + ": " + e.getMessage(), e);
        }
    }
}
