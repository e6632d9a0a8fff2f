// Stand-in CMS (stubs/): a small central management server for running the agent here. It keeps
// its objects in one data file, in the bootstrap file's XML format, and serves the stand-in SDK's
// sessions on its -port: NAME, QUERY (evaluated by StoreQuery) and COMMIT (merged into the file).
// When the file is edited it stamps the changed objects' SI_UPDATE_TS (and SI_EXPECTED_RUN_STATE_TS
// where the expected state changed) and calls Notify on the agent IOR of each node object, as it
// also does once it has started. Its own server object (-cuid) gets its IOR, pid and alive flag;
// killServer through that IOR stops it.
//
// Usage: StandInCMS -port <port> -datafile <file> -cuid <own server CUID> [other options ignored]
package com.torvevia.cms;

import com.crystaldecisions.enterprise.ocaframework.ServiceMgrFactory;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStore;
import com.crystaldecisions.sdk.occa.security.internal.CMSConnection;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKProperties;
import com.crystaldecisions.thirdparty.org.omg.CORBA.IORReference;
import com.crystaldecisions.thirdparty.org.omg.CORBA.ORB;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.POA;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.POAHelper;
import com.crystaldecisions.thirdparty.org.omg.PortableServer.Servant;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class StandInCMS
{
    private static final long POLL_MSEC = 500;

    private final File m_dataFile;
    private final String m_cuid;
    private final String m_name;
    private List<IProperties> m_objects = new ArrayList<IProperties>();
    private String m_lastContent = null;

    public StandInCMS(File dataFile, String cuid, String name)
    {
        m_dataFile = dataFile;
        m_cuid = cuid;
        m_name = name;
    }

    public static void main(String[] args) throws Exception
    {
        int port = 6400;
        String dataFile = "cmsdata.xml";
        String cuid = null;
        for (int i = 0; i + 1 < args.length; i++)
        {
            if (args[i].equalsIgnoreCase("-port"))
                port = Integer.parseInt(args[++i]);
            else if (args[i].equalsIgnoreCase("-datafile"))
                dataFile = args[++i];
            else if (args[i].equalsIgnoreCase("-cuid"))
                cuid = args[++i];
        }
        ServerSocket socket = new ServerSocket(port);
        StandInCMS cms = new StandInCMS(new File(dataFile), cuid, InetAddress.getLocalHost().getHostName() + ":" + port);
        cms.start();
        System.out.println("Stand-in CMS " + cms.m_name + " serving " + dataFile);
        while (true)
        {
            Socket client = socket.accept();
            Thread session = new Thread(() -> cms.serve(client), "CMS session");
            session.setDaemon(true);
            session.start();
        }
    }

    /** Loads the data file, registers this CMS's IOR and pid on its object, and watches the file. */
    public void start() throws Exception
    {
        m_objects = parse(readFile());
        stampAll(m_objects, new ArrayList<IProperties>());
        ORB orb = ServiceMgrFactory.getServiceMgr().getORB();
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        Servant factory = new Servant()
        {
            public void _invoke(String operation)
            {
                if ("killServer".equals(operation))
                    stop();
            }
        };
        poa.activate_object(factory);
        IProperties own = find(m_objects, m_cuid);
        if (own != null)
        {
            own.put(PropertyIDs.SI_SERVER_IOR, orb.object_to_string(poa.servant_to_reference(factory)));
            own.put(PropertyIDs.SI_PID, (int) ProcessHandle.current().pid());
            own.put(PropertyIDs.SI_SERVER_IS_ALIVE, "true");
            own.put(PropertyIDs.SI_UPDATE_TS, new Date());
        }
        write();
        notifyNodes();
        Thread watcher = new Thread(this::watch, "CMS data file watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** The graceful stop: this CMS's object is marked not alive before it exits. */
    synchronized void stop()
    {
        IProperties own = find(m_objects, m_cuid);
        if (own != null)
        {
            own.remove(PropertyIDs.SI_SERVER_IOR);
            own.remove(PropertyIDs.SI_PID);
            own.put(PropertyIDs.SI_SERVER_IS_ALIVE, "false");
            write();
        }
        System.exit(0);
    }

    /** Answers one SDK session's requests until it closes. */
    void serve(Socket client)
    {
        try (Socket s = client)
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true)
            {
                String operation = CMSConnection.readString(in);
                String text = CMSConnection.readString(in);
                String reply;
                String status = "OK";
                try
                {
                    reply = handle(operation, text);
                }
                catch (Exception e)
                {
                    status = "ERR";
                    reply = String.valueOf(e.getMessage());
                }
                CMSConnection.writeString(out, status);
                CMSConnection.writeString(out, reply);
                out.flush();
            }
        }
        catch (IOException e)
        {
            // session closed
        }
    }

    synchronized String handle(String operation, String text) throws Exception
    {
        switch (operation)
        {
            case "NAME":
                return m_name;
            case "QUERY":
                List<IInfoObject> results = new ArrayList<IInfoObject>();
                for (IProperties props : new StoreQuery(text).evaluate(m_objects))
                    results.add(InfoObjects.makePlugin(props));
                return InfoStore.toDFO(results);
            case "COMMIT":
                for (IInfoObject obj : InfoStore.parse(text))
                {
                    IProperties target = find(m_objects, obj.getCUID());
                    if (target == null)
                        m_objects.add(target = new SDKProperties());
                    target.putAll(obj.properties());
                    target.put(PropertyIDs.SI_UPDATE_TS, new Date());
                }
                write();
                return "";
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    private void watch()
    {
        while (true)
        {
            try
            {
                Thread.sleep(POLL_MSEC);
                if (reloadIfEdited())
                    notifyNodes();
            }
            catch (Exception e)
            {
                System.err.println("Stand-in CMS: " + e.getMessage());
            }
        }
    }

    /** Re-reads an edited data file, stamping what changed; true when anything was read. */
    synchronized boolean reloadIfEdited() throws Exception
    {
        String content = readFile();
        if (content.equals(m_lastContent))
            return false;
        List<IProperties> objects = parse(content);
        stampAll(objects, m_objects);
        m_objects = objects;
        write();
        return true;
    }

    private void notifyNodes()
    {
        List<String> iors = new ArrayList<String>();
        synchronized (this)
        {
            for (IProperties obj : m_objects)
            {
                String ior = obj.getString(PropertyIDs.SI_SERVER_IOR);
                if (obj.getInt(PropertyIDs.SI_OBTYPE) == InfoObjects.ENTERPRISE_NODE && ior != null && ior.length() > 0)
                    iors.add(ior);
            }
        }
        ORB orb = ServiceMgrFactory.getServiceMgr().getORB();
        for (String ior : iors)
        {
            try
            {
                ((IORReference) orb.string_to_object(ior)).invoke("Notify");
            }
            catch (RuntimeException e)
            {
                System.err.println("Stand-in CMS: cannot notify " + ior + ": " + e.getMessage());
            }
        }
    }

    /** Stamps objects that are new or differ from their previous version. */
    private static void stampAll(List<IProperties> objects, List<IProperties> previous)
    {
        Date now = new Date();
        for (IProperties obj : objects)
        {
            IProperties old = find(previous, obj.getString(PropertyIDs.SI_CUID));
            if (old == null || !Objects.equals(old.get(PropertyIDs.SI_EXPECTED_RUN_STATE), obj.get(PropertyIDs.SI_EXPECTED_RUN_STATE)))
            {
                if (old != null || !obj.containsKey(PropertyIDs.SI_EXPECTED_RUN_STATE_TS))
                    obj.put(PropertyIDs.SI_EXPECTED_RUN_STATE_TS, now);
            }
            if (old == null ? !obj.containsKey(PropertyIDs.SI_UPDATE_TS) : !old.equals(obj))
                obj.put(PropertyIDs.SI_UPDATE_TS, now);
        }
    }

    private static IProperties find(List<IProperties> objects, String cuid)
    {
        for (IProperties obj : objects)
        {
            if (cuid != null && cuid.equals(obj.getString(PropertyIDs.SI_CUID)))
                return obj;
        }
        return null;
    }

    private String readFile() throws IOException
    {
        return new String(Files.readAllBytes(m_dataFile.toPath()), StandardCharsets.UTF_8);
    }

    private static List<IProperties> parse(String content) throws Exception
    {
        List<IProperties> objects = new ArrayList<IProperties>();
        for (IInfoObject obj : InfoStore.parse(content))
            objects.add(obj.properties());
        return objects;
    }

    private void write()
    {
        List<IInfoObject> objs = new ArrayList<IInfoObject>();
        for (IProperties props : m_objects)
            objs.add(InfoObjects.makePlugin(props));
        m_lastContent = InfoStore.toDFO(objs);
        try
        {
            Files.write(m_dataFile.toPath(), m_lastContent.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            System.err.println("Stand-in CMS: cannot write " + m_dataFile + ": " + e.getMessage());
        }
    }
}
