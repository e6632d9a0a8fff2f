// Stand-in (stubs/) for the root POA: activated servants are served on one TCP port, bound from
// the system properties businessobjects.enterprise.orb.port and .bind when the manager is
// activated. A request is the line "<key> <operation>": "_non_existent" is answered "true" or
// "false"; any other operation is answered "OK" and then handed to the servant (one-way).
package com.crystaldecisions.thirdparty.org.omg.PortableServer;

import com.crystaldecisions.thirdparty.org.omg.CORBA.IORReference;
import com.crystaldecisions.thirdparty.org.omg.CORBA.Policy;
import com.crystaldecisions.thirdparty.org.omg.CORBA.SetOverrideType;
import com.crystaldecisions.thirdparty.org.omg.CORBA.SystemException;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.POAManagerPackage.AdapterInactive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RootPOA implements POA, POAManager, com.crystaldecisions.thirdparty.org.omg.CORBA.Object
{
    private final Map<String, Servant> m_servants = new ConcurrentHashMap<String, Servant>();
    private ServerSocket m_socket = null;
    private boolean m_deactivated = false;
    private String m_host = null;

    public POAManager the_POAManager()
    {
        return this;
    }

    public synchronized void activate() throws AdapterInactive
    {
        if (m_deactivated)
            throw new AdapterInactive();
        if (m_socket != null)
            return;
        String bind = System.getProperty("businessobjects.enterprise.orb.bind");
        int port = Integer.parseInt(System.getProperty("businessobjects.enterprise.orb.port", "0"));
        try
        {
            m_socket = new ServerSocket();
            m_socket.bind((bind == null) ? new InetSocketAddress(port) : new InetSocketAddress(bind, port));
            m_host = (bind != null) ? bind : InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            m_socket = null;
            throw new SystemException("Cannot listen on port " + port + ": " + e.getMessage(), e);
        }
        Thread listener = new Thread(this::listen, "ORB listener on port " + m_socket.getLocalPort());
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Both flags are ignored: servants are not etherealized and nothing waits for requests in
     * progress, as a CORBA POA manager would allow.
     */
    public synchronized void deactivate(boolean etherealize_objects, boolean wait_for_completion) throws AdapterInactive
    {
        if (m_deactivated)
            throw new AdapterInactive();
        m_deactivated = true;
        close();
    }

    public synchronized void close()
    {
        m_servants.clear();
        try
        {
            if (m_socket != null)
                m_socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Unlike the CORBA root POA, which has UNIQUE_ID and raises ServantAlreadyActive, activating
     * the same servant again adds a second key.
     */
    public byte[] activate_object(Servant servant)
    {
        String key = servant.getClass().getSimpleName() + m_servants.size();
        m_servants.put(key, servant);
        return key.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The CORBA root POA uses IMPLICIT_ACTIVATION and would activate an unknown servant here; this
     * throws SystemException instead, and before activate() the reference holds host null and port
     * -1.
     */
    public com.crystaldecisions.thirdparty.org.omg.CORBA.Object servant_to_reference(Servant servant)
    {
        for (Map.Entry<String, Servant> entry : m_servants.entrySet())
        {
            if (entry.getValue() == servant)
                return new IORReference(IORReference.PREFIX + m_host + ":" + getPort() + ":" + entry.getKey(), -1);
        }
        throw new SystemException("Servant not active", null);
    }

    /** The listening host and port, or null and -1 before activation. */
    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return (m_socket == null) ? -1 : m_socket.getLocalPort();
    }

    public boolean _non_existent()
    {
        return false;
    }

    /**
     * Policies are ignored and the POA itself is returned, whereas CORBA gives a new reference
     * carrying the overrides.
     */
    public com.crystaldecisions.thirdparty.org.omg.CORBA.Object _set_policy_override(Policy[] policies, SetOverrideType set_add)
    {
        return this;
    }

    private void listen()
    {
        ServerSocket socket = m_socket;
        while (!socket.isClosed())
        {
            try
            {
                Socket client = socket.accept();
                Thread handler = new Thread(() -> serve(client), "ORB request");
                handler.setDaemon(true);
                handler.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void serve(Socket client)
    {
        Servant servant = null;
        String operation = null;
        try (Socket s = client)
        {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String[] request = (line == null) ? new String[0] : line.trim().split(" ");
            PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8");
            servant = (request.length == 2) ? m_servants.get(request[0]) : null;
            if (request.length == 2 && request[1].equals("_non_existent"))
            {
                out.print((servant == null || servant._non_existent()) + "\n");
                servant = null;
            }
            else
            {
                out.print((servant == null) ? "OBJECT_NOT_EXIST\n" : "OK\n");
                operation = (servant == null) ? null : request[1];
            }
            out.flush();
        }
        catch (IOException e)
        {
            return;
        }
        if (servant != null)
            servant._invoke(operation);
    }
}
