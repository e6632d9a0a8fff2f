/*
 * Provides a command console for the running CAD. One thread reads lines from standard input or a
 * supplied stream; when a port is given, a server thread accepts loopback connections and starts
 * one client thread per connection. Each client thread prompts, passes each line to the CAD's
 * ProcessLine and prints the result. It ends its session on quit, and treats an empty line as a
 * request for the InfoStore agent to read again. The agent and its server thread share one list of
 * client threads, which finishnow, joinon and clear walk.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ICAD;
import com.torvevia.cad.interfaces.IClusterAgent;
import com.torvevia.cad.interfaces.IConsoleAgent;
import com.torvevia.cad.interfaces.IInfoStoreAgent;
import com.torvevia.cad.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ConsoleAgent implements IConsoleAgent
{
    private int m_port = 0;
    private ServerThread m_serverThread = null;
    /**
     * The console thread is not in the client list, so finishnow, joinon and clear leave it alone;
     * as a daemon it does not keep the JVM alive.
     */
    private ClientThread m_consoleThread = null;
    /**
     * Appended to only by the server thread as it accepts connections; finishnow walks it only
     * after joining that thread.
     */
    private List<ClientThread> m_clients = null;

    public ConsoleAgent()
    {
        m_clients = new ArrayList<ClientThread>();
    }
    
    public int init(ICAD cad, int port, InputStream is, OutputStream os)
    {
        m_port = port;
        
        InputStreamReader reader = null;
        // A supplied input stream is decoded as UTF-8, while standard input uses the platform
        // default charset. A null output stream means standard output.
        if (is == null)
        {
            Charset defaultCharset = Charset.defaultCharset();
            reader = new InputStreamReader(System.in, defaultCharset);
        }
        else
        {
            reader = new InputStreamReader(is, Charset.forName("UTF-8"));
        }
        
        PrintStream ps = null;
        if (os == null)
        {
            ps = System.out;
        }
        else
        {
            ps = new PrintStream(os);
        }
        m_consoleThread = new ClientThread(cad, "Console Thread", reader, ps, null);
        m_consoleThread.setDaemon(true);
        
        try
        {
            // A port of zero or less gives no network console, only the local one.
            if (m_port > 0)
            {
                //  The console takes commands without a login, so only this machine may connect.
                ServerSocket serversocket = new ServerSocket(m_port, 0, InetAddress.getLoopbackAddress());
                m_serverThread = new ServerThread(cad, serversocket, m_clients);
            }
        }
        catch (IOException e)
        {
            // A bind failure, such as a port already in use, is only logged. init still returns 0,
            // the server thread stays null, and start runs the local console alone.
            Logger.LOG.warn(e.getLocalizedMessage());
            Logger.LOG.debug(e);
        }
        
        return 0;
    }

    public void clear()
    {
        m_port = 0;
        
        if (m_serverThread != null)
        {
            m_serverThread.clear();
            m_serverThread = null;
        }
        // Each client closes its reader and socket before the list is emptied.
        for (ClientThread client : m_clients)
        {
            client.clear();
        }
        m_clients.clear();
    }
    
    public void start()
    {
        m_consoleThread.start();
        
        if (m_serverThread != null)
            m_serverThread.start();
    }
    
    //  Main Thread Loop
    public void run()
    {
        
    }

    public int finishnow()
    {
        if (m_serverThread != null)
        {
            m_serverThread.finishnow();
            //  The accept thread ends once its socket is closed; waiting for it keeps the list
            //  below from changing while it is read, so no new client is missed.
            m_serverThread.joinon();
        }
        
        for (ClientThread client : m_clients)
        {
            client.finishnow();
        }
        
        return 0;
    }

    /**
     * Waits for the server thread first, then each client in the order accepted. The console
     * thread is not waited for.
     */
    public int joinon()
    {
        if (m_serverThread != null)
        {
            m_serverThread.joinon();
        }
        
        for (ClientThread client : m_clients)
        {
            client.joinon();
        }
        
        return 0;
    }
    
    class ServerThread extends CADThread
    {
        static final String THREAD_NAME_PREFIX = "Server Thread";
        
        private ICAD m_cad = null;
        private ServerSocket m_serverSocket = null;
        List<ClientThread> m_clients = null;
        
        /**
         * Written by finishnow from another thread and by accept failures, and checked before
         * every accept.
         */
        private boolean m_finished = false;
        
        public ServerThread(ICAD cad, ServerSocket serverSocket, List<ClientThread> clients)
        {
            super(THREAD_NAME_PREFIX);
            
            m_cad = cad;
            m_serverSocket = serverSocket;
            m_clients = clients;
        }

        public void clear()
        {
            m_cad = null;
            m_serverSocket = null;
            m_clients = null;
            m_finished = false;
        }
        
        public int finishnow()
        {
            // Set before the close so that the loop, woken by the failed accept, exits instead of
            // accepting again.
            m_finished = true;
            
            //  Close the ServerSocket to force the blocking accept() call to abort.
            try { m_serverSocket.close(); } catch (IOException e) { }

            return 0;
        }
        
        public void run()
        {
            // The thread ends at once when there is no socket, as after clear or a failed bind, or
            // when the socket reports a non-positive local port, as an unbound one does.
            if (m_serverSocket == null)
                return;

            int port = m_serverSocket.getLocalPort();
            if (port <= 0)
                return;
             
            String threadName = THREAD_NAME_PREFIX;
            threadName = threadName + " on port " + port;            
            setName(threadName);

            while (m_finished == false)
            {
                try
                {
                    Socket clientSocket = m_serverSocket.accept();
                    Logger.LOG.debug("Accepted new client...");
                    
                    InputStreamReader reader = new InputStreamReader(clientSocket.getInputStream(), Charset.forName("UTF-8"));
                    PrintStream ps = new PrintStream(clientSocket.getOutputStream(), true);
                    
                    // Named by the remote and local port; a client on port 51234 connecting to
                    // 6411 gives "Server Thread on port 51234 <- 6411".
                    String name = THREAD_NAME_PREFIX + " on port " + clientSocket.getPort() + " <- " + clientSocket.getLocalPort();

                    ClientThread client = new ClientThread(m_cad, name, reader, ps, clientSocket);
                    // From here the client thread owns the socket and closes it on quit, at end of
                    // input, or when told to finish.
                    client.start();
                    m_clients.add(client);
                }
                catch (IOException e)
                {
                    // Any accept failure ends the loop without logging, including the one caused
                    // by finishnow closing the socket.
                    m_finished = true;
                }
                catch (Throwable e)
                {
                    // Other errors also stop accepting, but are logged first.
                    m_finished = true;
                    Logger.LOG.warn(e.getLocalizedMessage());
                    Logger.LOG.debug(e);
                }
            }
        }
        
    }

    class ClientThread extends CADThread
    {
        private static final String THREAD_NAME_PREFIX = "Client Thread";
        private ICAD m_cad = null;
        
        /**
         * Kept beside the buffered reader so that finishnow and clear can close the underlying
         * stream.
         */
        protected Reader m_reader;
        protected BufferedReader m_br = null; 
        private PrintStream m_pr = null;
        private boolean m_finished = false;
        private String m_name = null;
        private Socket m_clientSocket = null;
        
        public ClientThread(ICAD cad, String name, Reader reader, PrintStream ps, Socket clientSocket)
        {
            super(THREAD_NAME_PREFIX);
            
            m_cad = cad;
            m_name = name;
            m_pr = ps;
            m_finished = false;
            m_reader = reader;
            m_br = new BufferedReader(m_reader);
            m_clientSocket = clientSocket;
        }

        /**
         * Drops the references and closes the reader and socket, logging but not rethrowing any
         * close failure.
         */
        public void clear()
        {
            m_cad = null;
            m_name = null;
            m_br = null;
            m_pr = null;
            m_finished = false;
            
            try
            {
                if (m_reader != null)
                    m_reader.close();
            }
            catch (IOException e)
            {
                Logger.LOG.warn(e.getLocalizedMessage());
                Logger.LOG.debug(e);
            }
            m_reader = null;

            try
            {
                if (m_clientSocket != null)
                    m_clientSocket.close();
            }
            catch (IOException e)
            {
                Logger.LOG.warn(e.getLocalizedMessage());
                Logger.LOG.debug(e);
            }
        }
        
        public int finishnow()
        {
            m_finished = true;
            
            try
            {
                //  Closing the socket first ends a read that is blocked on it; the reader's close
                //  waits for that read.
                if (m_clientSocket != null)
                    m_clientSocket.close();
                m_reader.close();
            }
            catch (Throwable e)
            {
                Logger.LOG.warn(e.getLocalizedMessage());
                Logger.LOG.debug(e);
            }
            
            return 0;
        }
        
        public void run()
        {
            if (m_name != null)
                setName(m_name);

            while (m_finished == false)
            {
                try
                {
                    m_pr.print("Server Intelligence Agent Console: ");
                    // readLine returns null at end of input, such as when a peer closes its
                    // connection, and the loop then breaks.
                    String line = m_br.readLine();
                    if (line != null)
                    {
                        line = line.trim();
                        if (line.length() > 0)
                        {
                            // "quit" in any letter case ends the session. The local console has no
                            // socket, so for it only the loop ends.
                            if (line.compareToIgnoreCase("quit") == 0)
                            {
                                m_finished = true;
                                if (m_clientSocket != null)
                                {
                                    m_clientSocket.close();
                                }
                            }
                            else
                            {
                                // Any other non-empty trimmed line goes to the CAD, and its
                                // returned string is printed after a fixed label.
                                String result = m_cad.ProcessLine(line);
                                m_pr.println("Server Intelligence Agent Result: " + result);
                            }
                        }
                        else
                        {
                            //  An empty line wakes up the InfoStore agent
                            IClusterAgent clusterAgent = m_cad.GetClusterAgent();
                            // A missing cluster agent or InfoStore agent is reported to the user,
                            // and the loop carries on prompting.
                            if (clusterAgent == null)
                            {
                                m_pr.println("Can't find the cluster agent.");
                            }
                            else
                            {
                                IInfoStoreAgent infostoreAgent = clusterAgent.GetInfoStoreAgent();
                                if (infostoreAgent == null)
                                {
                                    m_pr.println("InfoStoreAgent is not available for cluster agent.");
                                }
                                else
                                {
                                    m_pr.println("Waking up InfoStoreAgent for cluster.");
                                    infostoreAgent.AddJob_ReadInfoStore();
                                }
                            }
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                catch (IOException e)
                {
                    // A read failure, including one caused by finishnow closing the socket, ends
                    // the loop without logging; other errors are logged first.
                    m_finished = true;
                }
                catch (Throwable e)
                {
                    m_finished = true;
                    Logger.LOG.warn(e.getLocalizedMessage());
                    Logger.LOG.debug(e);
                }
            }

            //  A client that left without quit, or failed to read, has its socket closed too.
            try { if (m_clientSocket != null) m_clientSocket.close(); } catch (IOException e) { }
        }

    }
}
