/*
 * Drives BootstrapFile directly, without an agent. objects parses a DFO XML file into a map of
 * objects in file order, update passes such a map to Update as the server manager would, and each
 * test compares the file on disk before and after. The Logger is set up once with a temporary path
 * for the messages these classes log.
 */
package com.torvevia.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.torvevia.cad.utils.Logger;
import com.torvevia.dfo.DFOParser;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bootstrap file: reading it, falling back to its backup, and rewriting it on CMS changes. */
public class BootstrapFileTest
{
    @BeforeClass
    public static void initLogger()
    {
        Logger.init(new String[] { "-loggingpath", System.getProperty("java.io.tmpdir") });
    }

    /** The objects of a DFO file by CUID. */
    static Map<String, IInfoObject> objects(File file) throws Exception
    {
        // DFOParser collects the objects as the SAX parser walks the file.
        DFOParser parser = new DFOParser();
        SAXParserFactory.newInstance().newSAXParser().parse(file, parser);
        // LinkedHashMap keeps the file's order, so tests can check an object's position.
        Map<String, IInfoObject> objects = new LinkedHashMap<String, IInfoObject>();
        for (IInfoObject obj : parser.getDFOInfoObjects())
            objects.put(obj.getCUID(), obj);
        return objects;
    }

    /** Hands the store's objects to Update as the server manager does. */
    static void update(BootstrapFile bootstrap, Map<String, IInfoObject> store, boolean first)
    {
        // Only IServer objects become server profiles; the cluster root, install and node are
        // passed to Update separately.
        List<IInfoObject> servers = new ArrayList<IInfoObject>();
        for (IInfoObject obj : store.values())
        {
            if (obj instanceof IServer)
                servers.add(obj);
        }
        List<ServerProfile> profiles = ServerProfile.NewServerProfileList(store.get("INSTALL1"), store.get("NODE1"), servers);
        bootstrap.Update(store.get("CLUSTERROOT"), (IInstall) store.get("INSTALL1"), (IEnterpriseNode) store.get("NODE1"), profiles, first);
    }

    @Test
    public void damagedFileIsReadFromItsBackupAndRewritten() throws Exception
    {
        SampleNode node = new SampleNode();
        File file = node.file("bootstrap.xml");
        // The backup gets a good copy before the main file is cut down to unclosed XML.
        Files.copy(file.toPath(), node.file("bootstrap.xml.backup").toPath());
        Files.write(file.toPath(), "<infoobjects><infoobject>".getBytes(StandardCharsets.UTF_8));

        BootstrapFile bootstrap = new BootstrapFile();
        assertEquals(0, bootstrap.init(file.getPath(), new CommandLineConfig()));
        // With false the damaged file alone fails with -2; with true the read falls back to the
        // backup and succeeds.
        assertEquals(-2, bootstrap.ReadBootstrapFile(false));
        assertEquals(0, bootstrap.ReadBootstrapFile(true));
        assertEquals("NODE1", bootstrap.GetCADCUID());
        // The node's CUID and auth id came from the backup.
        assertEquals("node1-auth-secret", bootstrap.GetNodeAuthId());

        Map<String, IInfoObject> sameCMSs = objects(node.file("bootstrap.xml.backup"));
        update(bootstrap, sameCMSs, false);
        // The damaged file is rewritten even though the CMS list is unchanged, and CMS1 is its
        // fourth object.
        assertEquals("CMS1", new ArrayList<String>(objects(file).keySet()).get(3));
    }

    @Test
    public void fileIsRewrittenOnlyWhenTheCmsListChanges() throws Exception
    {
        SampleNode node = new SampleNode();
        File file = node.file("bootstrap.xml");
        String original = node.read("bootstrap.xml");
        BootstrapFile bootstrap = new BootstrapFile();
        bootstrap.init(file.getPath(), new CommandLineConfig());
        assertEquals(0, bootstrap.ReadBootstrapFile(true));
        // The original file lists one CMS.
        assertEquals(1, bootstrap.getClusterList("host").size());

        update(bootstrap, objects(file), false);
        // An unchanged CMS list leaves the file byte for byte as it was.
        assertEquals(original, node.read("bootstrap.xml"));

        // The store's data brings CMS2. The rewritten file gets it but not plain servers, and a
        // matching backup is written.
        update(bootstrap, objects(node.file("cmsdata.xml")), true);
        assertTrue(objects(file).containsKey("CMS2"));
        assertFalse(objects(file).containsKey("ECHO1"));
        assertEquals(node.read("bootstrap.xml"), node.read("bootstrap.xml.backup"));
        // The cluster list now holds both CMS addresses, in this order.
        assertEquals("[host:" + node.cmsPort + ", localhost:16401]", bootstrap.getClusterList("host").toString());

        // A zero timestamp shows whether the next Update writes the file again; an unchanged list
        // must leave it at 0.
        file.setLastModified(0);
        update(bootstrap, objects(node.file("cmsdata.xml")), false);
        assertEquals(0, file.lastModified());
    }
}
