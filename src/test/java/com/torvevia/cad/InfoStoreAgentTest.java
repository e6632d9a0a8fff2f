/*
 * Runs the StandInCMS class in this JVM on a daemon thread and waits until its port accepts
 * connections. It then uses a proxy in ReturnCustomResults mode, so each QueryForServerProfiles
 * call gets the result arrays that the test has just set. The sets grow step by step: servers
 * only, then servers with cluster root and install, then the node too. A proxy that throws ends
 * the test.
 */
package com.torvevia.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.torvevia.cad.interfaces.IInfoStoreProxy;
import com.torvevia.cad.utils.Logger;
import com.torvevia.cms.StandInCMS;

import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The checks InfoStoreAgent makes on the store's results before it builds server profiles. */
public class InfoStoreAgentTest
{
    @Test
    public void resultsWithoutTheNodeObjectsGiveNoProfiles() throws Exception
    {
        Logger.init(new String[] { "-loggingpath", System.getProperty("java.io.tmpdir") });
        SampleNode node = new SampleNode();
        Thread cms = new Thread(() -> {
            try
            {
                StandInCMS.main(new String[] { "-port", Integer.toString(node.cmsPort), "-datafile", node.file("cmsdata.xml").getPath() });
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread, so the CMS never keeps the test JVM alive.
        cms.setDaemon(true);
        cms.start();
        // Polls until a socket connects, that is, until the CMS listens.
        SampleNode.waitFor("the CMS", () -> {
            try (Socket socket = new Socket("localhost", node.cmsPort))
            {
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        });

        InfoStoreProxy proxy = new InfoStoreProxy();
        // The factory hands the agent the proxy prepared here, so it sees the custom results.
        InfoStoreAgent agent = new InfoStoreAgent(new CADFactory()
        {
            public IInfoStoreProxy newInfoStoreProxy()
            {
                return proxy;
            }
        });
        proxy.init(Collections.singletonList("localhost:" + node.cmsPort), true);
        proxy.SetQueryState(IInfoStoreProxy.QueryStateEnum.ReturnCustomResults);

        Map<String, IInfoObject> store = BootstrapFileTest.objects(node.file("cmsdata.xml"));
        IInfoObjects servers = new InfoObjects();
        IInfoObjects placeholders = new InfoObjects();
        for (IInfoObject obj : store.values())
        {
            if (obj instanceof IServer)
                servers.add(obj);
        }
        // The second result set holds the cluster root and install but not yet the node.
        placeholders.add(store.get("CLUSTERROOT"));
        placeholders.add(store.get("INSTALL1"));

        proxy.SetCustomResults(new IInfoObjects[] { servers });
        // One result set only: the connection counts as working, yet no profiles are built.
        assertTrue(agent.QueryForServerProfiles().m_hasInfoStoreConnection);
        assertTrue(agent.QueryForServerProfiles().m_serverProfiles.isEmpty());

        proxy.SetCustomResults(new IInfoObjects[] { servers, placeholders });
        // Without the node object the results carry no install.
        assertNull(agent.QueryForServerProfiles().m_install);

        // The set was already passed by reference, so adding NODE1 changes what the next query
        // sees.
        placeholders.add(store.get("NODE1"));
        InfoStoreAgent.ServerQueryResults results = agent.QueryForServerProfiles();
        assertEquals("node1", results.m_node.getTitle());
        // Five profiles; the third has EchoServer's arguments.
        assertEquals(5, results.m_serverProfiles.size());
        assertEquals("-name EchoServer -greeting hello -service Echo", results.m_serverProfiles.get(2).m_config.GetArgs());

        proxy.SetQueryState(IInfoStoreProxy.QueryStateEnum.ThrowRunTimeException);
        // An exception from the store gives a null result instead of propagating.
        assertNull(agent.QueryForServerProfiles());
    }
}
