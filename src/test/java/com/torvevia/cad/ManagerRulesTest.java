package com.torvevia.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.InternalExpectedRunState;
import com.torvevia.cad.utils.Logger;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ServerProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the server, process and console handling rest on. */
public class ManagerRulesTest
{
    @BeforeClass
    public static void initLogger()
    {
        Logger.init(new String[] { "-loggingpath", System.getProperty("java.io.tmpdir") });
    }

    static ServerProfile profile(String cuid, ExpectedRunState state, long updateTs, long expectedTs)
    {
        ServerProfile profile = new ServerProfile();
        profile.m_cuid = cuid;
        profile.m_name = "node1." + cuid;
        profile.m_expectedState = state;
        profile.m_update_ts = updateTs;
        profile.m_expectedState_ts = expectedTs;
        return profile;
    }

    @Test
    public void serverListDiffReportsNewAndDeletedServersOnce()
    {
        ServerManager manager = new ServerManager();
        assertTrue(manager.DiffServerProfiles(new ArrayList<ServerProfile>(Arrays.asList(
                profile("A", ExpectedRunState.RUNNING, 1, 1), profile("B", ExpectedRunState.RUNNING, 1, 1)))));
        List<ServerProfile> next = new ArrayList<ServerProfile>(Arrays.asList(
                profile("B", ExpectedRunState.RUNNING, 1, 1), profile("C", ExpectedRunState.RUNNING, 1, 1)));
        assertTrue(manager.DiffServerProfiles(next));
        assertEquals(3, next.size());
        assertEquals("A", next.get(2).m_cuid);
        assertEquals(InternalExpectedRunState.DELETED, next.get(2).m_expectedState);
        assertEquals(-1, next.get(2).m_update_ts);

        assertFalse(manager.DiffServerProfiles(new ArrayList<ServerProfile>(Arrays.asList(
                profile("C", ExpectedRunState.RUNNING, 1, 1), profile("B", ExpectedRunState.STOPPED, 2, 2)))));
    }

    @Test
    public void processManagerForwardsOnlyNewerProfiles() throws Exception
    {
        CADFactory factory = new CADFactory();
        ProcessManager manager = new ProcessManager(factory);
        manager.init(null, new CommandLineConfig(), new ClusterAgent(factory));
        manager.start();
        try
        {
            send(manager, profile("S", ExpectedRunState.STOPPED, 100, 100));
            assertEquals(ExpectedRunState.STOPPED.toInteger(), manager.QueryServerState("S").GetExpectedState());
            send(manager, profile("S", ExpectedRunState.STOPNOW, 100, 200));
            assertEquals(ExpectedRunState.STOPPED.toInteger(), manager.QueryServerState("S").GetExpectedState());
            send(manager, profile("S", ExpectedRunState.STOPNOW, 101, 200));
            assertEquals(ExpectedRunState.STOPNOW.toInteger(), manager.QueryServerState("S").GetExpectedState());
            send(manager, profile("S", ExpectedRunState.STOPPED, -1, -1));
            assertEquals(ExpectedRunState.STOPPED.toInteger(), manager.QueryServerState("S").GetExpectedState());
        }
        finally
        {
            manager.finishnow();
            manager.joinon();
        }
    }

    /** Sends a profile and waits until a marker profile queued behind it has been handled. */
    private static void send(ProcessManager manager, ServerProfile profile) throws InterruptedException
    {
        String marker = "M" + System.nanoTime();
        manager.AddNewServerProfiles(Arrays.asList(profile, profile(marker, ExpectedRunState.STOPPED, 1, 1)), true, null);
        SampleNode.waitFor("the profiles", () -> manager.QueryServerState(marker).GetExpectedState()
                == ExpectedRunState.STOPPED.toInteger());
    }

    @Test
    public void serverFailsWhenItStopsStopcountTimesWithinStopminutes()
    {
        CommandLineConfig config = new CommandLineConfig();
        config.m_stopcount = 3;
        ProcessAgent agent = new ProcessAgent(new CADFactory());
        agent.init(null, config, null, null, profile("S", ExpectedRunState.RUNNING, 1, 1));
        long minute = 60000;
        assertFalse(agent.AddStoppedTimestamp(0));
        assertFalse(agent.AddStoppedTimestamp(10 * minute));
        assertTrue(agent.AddStoppedTimestamp(20 * minute));
        assertFalse(agent.AddStoppedTimestamp(90 * minute));
        assertFalse(agent.AddStoppedTimestamp(100 * minute));
        assertTrue(agent.AddStoppedTimestamp(110 * minute));
    }

    @Test
    public void consoleCommandsAreAnsweredAndStopcadShutsDown() throws Exception
    {
        CAD cad = new CAD(new CADFactory());
        assertEquals("Not implemented: stopall", cad.ProcessLine("stopall"));
        assertEquals("Not implemented: STOPCMS", cad.ProcessLine("STOPCMS now"));
        assertEquals("Unrecognized command: <hello>", cad.ProcessLine(" hello there"));
        assertNull(cad.ProcessLine("   "));
        assertEquals("Stopping Server Intelligence Agent.", cad.ProcessLine("StopCAD"));
        Thread thread = new Thread(cad);
        thread.start();
        cad.waitForShutdown();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
}
