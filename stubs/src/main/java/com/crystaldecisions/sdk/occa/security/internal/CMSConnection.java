// Stand-in (stubs/) for the SDK's wire to a CMS: one TCP connection to host[:port] (6400 by
// default). A request is an operation and a text; the reply is "OK" or "ERR" and a text.
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.exception.SDKExceptionCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the SDK, which reaches a CMS through CORBA, this stub sends length-prefixed UTF-8 strings
 * over one plain TCP socket.
 */
public class CMSConnection implements ISecuritySession
{
    private static final int DEFAULT_PORT = 6400;
    private static final int TIMEOUT_MSEC = 30000;

    private final Socket m_socket = new Socket();
    private final DataInputStream m_in;
    private final DataOutputStream m_out;

    CMSConnection(String cmsName) throws SDKException
    {
        int colon = cmsName.lastIndexOf(':');
        boolean hasPort = colon > cmsName.lastIndexOf(']');
        String host = hasPort ? cmsName.substring(0, colon) : cmsName;
        try
        {
            int port = hasPort ? Integer.parseInt(cmsName.substring(colon + 1)) : DEFAULT_PORT;
            m_socket.connect(new InetSocketAddress(host, port), TIMEOUT_MSEC);
            m_socket.setSoTimeout(TIMEOUT_MSEC);
            m_in = new DataInputStream(m_socket.getInputStream());
            m_out = new DataOutputStream(m_socket.getOutputStream());
        }
        catch (IOException | RuntimeException e)
        {
            logoff();
            throw new SDKException("Cannot connect to CMS " + cmsName + ": " + e.getMessage(), e,
                    SDKExceptionCode.Error_ServerUnavailable);
        }
    }

    /** Sends one request and returns the reply's text. */
    public synchronized String call(String operation, String text) throws SDKException
    {
        String status;
        String reply;
        try
        {
            writeString(m_out, operation);
            writeString(m_out, text);
            m_out.flush();
            status = readString(m_in);
            reply = readString(m_in);
        }
        catch (IOException e)
        {
            logoff();
            throw new SDKException("Lost the CMS connection: " + e.getMessage(), e, SDKExceptionCode.Error_CommunicationLost);
        }
        if (!"OK".equals(status))
            throw new SDKException(reply, null, SDKExceptionCode.Error_Unexpected);
        return reply;
    }

    public void expire()
    {
        logoff();
    }

    public void logoff()
    {
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
        }
    }

    public static void writeString(DataOutputStream out, String s) throws IOException
    {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static String readString(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
