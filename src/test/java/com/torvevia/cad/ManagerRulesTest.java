/*
 * Unit checks on the manager classes without a running agent. profile builds a minimal
 * ServerProfile, and send waits for a ProcessManager to handle a profile by queueing a marker
 * behind it. finishOnTheWayToTheWait holds a job-list lock to freeze a thread just before its
 * wait. The Logger is set up once for the messages these classes log.
 */
package com.torvevia.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.InternalExpectedRunState;
import com.torvevia.cad.interfaces.ActualRunState;
import com.torvevia.cad.interfaces.INativeProcessAgent;
import com.torvevia.cad.utils.Logger;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ProcessConfig;
import com.torvevia.smartservers.ServerProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    /**
     * Sets only the CUID, a "node1."-prefixed name, the expected state and both timestamps.
     */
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
        // Servers seen for the first time count as a change.
        assertTrue(manager.DiffServerProfiles(new ArrayList<ServerProfile>(Arrays.asList(
                profile("A", ExpectedRunState.RUNNING, 1, 1), profile("B", ExpectedRunState.RUNNING, 1, 1)))));
        List<ServerProfile> next = new ArrayList<ServerProfile>(Arrays.asList(
                profile("B", ExpectedRunState.RUNNING, 1, 1), profile("C", ExpectedRunState.RUNNING, 1, 1)));
        assertTrue(manager.DiffServerProfiles(next));
        // B is kept and C is new. A, now missing, is appended at the end as DELETED with update_ts
        // -1.
        assertEquals(3, next.size());
        assertEquals("A", next.get(2).m_cuid);
        assertEquals(InternalExpectedRunState.DELETED, next.get(2).m_expectedState);
        assertEquals(-1, next.get(2).m_update_ts);

        // The same set with only a state change reports no change, and A's absence is not reported
        // a second time.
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
            // Trace: (100,100) STOPPED is applied, and (100,200) is ignored because update_ts is
            // not newer even though the state timestamp is. (101,200) is applied, and (-1,-1), the
            // timestamps the diff gives a deleted server, is applied despite being lower.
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
        // nanoTime makes each marker CUID unique, so an earlier marker cannot satisfy the wait.
        String marker = "M" + System.nanoTime();
        // The marker is queued after the profile. Once the marker is known, the profile before it
        // has been handled.
        manager.AddNewServerProfiles(Arrays.asList(profile, profile(marker, ExpectedRunState.STOPPED, 1, 1)), true, null);
        SampleNode.waitFor("the profiles", () -> manager.QueryServerState(marker).GetExpectedState()
                == ExpectedRunState.STOPPED.toInteger());
    }

    @Test
    public void serverFailsWhenItStopsStopcountTimesWithinStopminutes()
    {
        CommandLineConfig config = new CommandLineConfig();
        // stopminutes keeps its default of 60. At 0, 10 and 20 minutes the third stop falls within
        // 60 minutes and fails the server. At 90 and 100 only two stops fall within the window; at
        // 110 the stops at 90, 100 and 110 do.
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
        // The command is the first word, matched without case and echoed as typed. Any other word
        // comes back in angle brackets, and a blank line gives null.
        assertEquals("Not implemented: stopall", cad.ProcessLine("stopall"));
        assertEquals("Not implemented: STOPCMS", cad.ProcessLine("STOPCMS now"));
        assertEquals("Unrecognized command: <hello>", cad.ProcessLine(" hello there"));
        assertNull(cad.ProcessLine("   "));
        assertEquals("Stopping Server Intelligence Agent.", cad.ProcessLine("StopCAD"));
        // stopcad was already processed, so run must return, and waitForShutdown with it, within
        // the join timeout.
        Thread thread = new Thread(cad);
        thread.start();
        cad.waitForShutdown();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void threadsFinishedAsTheyEnterTheirJobWaitEnd() throws Exception
    {
        CAD cad = new CAD(new CADFactory());
        // The same check for the CAD console thread and then for the ProcessManager thread.
        finishOnTheWayToTheWait(new Thread(cad), cad, cad::finishnow);
        CADFactory factory = new CADFactory();
        ProcessManager manager = new ProcessManager(factory);
        manager.init(null, new CommandLineConfig(), new ClusterAgent(factory));
        finishOnTheWayToTheWait(manager, manager, manager::finishnow);
    }

    /** Finishes the owner while its thread is past its loop test and waits for the job list. */
    private static void finishOnTheWayToTheWait(Thread thread, Object owner, Runnable finish) throws Exception
    {
        // Reflection reaches the private job list that the thread locks before it waits.
        Field field = owner.getClass().getDeclaredField("m_jobList");
        field.setAccessible(true);
        Object jobList = field.get(owner);
        // While the lock is held, the started thread blocks at it after passing its loop test.
        // That is the BLOCKED state waited for next.
        synchronized (jobList)
        {
            thread.setDaemon(true);
            thread.start();
            SampleNode.waitFor("the thread at the job list", () -> thread.getState() == Thread.State.BLOCKED);
            // finish runs in that gap. Once the lock is released, the thread must still see it and
            // end within 10 seconds.
            finish.run();
        }
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aZeroStopTimeoutForcesTheStopOfAServerThatKeepsRunning() throws Exception
    {
        // Counted down on the first violent shutdown only.
        CountDownLatch forced = new CountDownLatch(1);
        ProcessAgent[] agent = new ProcessAgent[1];
        CADFactory factory = new CADFactory()
        {
            public INativeProcessAgent newNativeProcessAgent()
            {
                // a server that takes the graceful stop request and goes on running
                return new NativeProcessAgent()
                {
                    // Reports a successful launch without starting a process.
                    public int exec(ProcessConfig config, String displayName, String logFilePrefix)
                    {
                        return 0;
                    }

                    public int shutdown(String ior, int pid, ShutdownType shutdownType)
                    {
                        // Graceful requests only report Stopping, so the server appears to keep
                        // running. The first violent one reports Stopped.
                        if (shutdownType != ShutdownType.ViolentShutdown)
                            agent[0].UpdateActualRunState(ActualRunState.Stopping, 0);
                        else if (forced.getCount() > 0)
                        {
                            forced.countDown();
                            agent[0].UpdateActualRunState(ActualRunState.Stopped, 0);
                        }
                        return 0;
                    }
                };
            }
        };
        CommandLineConfig config = new CommandLineConfig();
        // A zero stop timeout makes the agent use the violent shutdown without waiting.
        config.m_stoptimeoutseconds = 0;
        agent[0] = new ProcessAgent(factory);
        agent[0].init(null, config, null, new ProcessManager(factory), profile("S", ExpectedRunState.RUNNING, 1, 1));
        agent[0].setDaemon(true);
        agent[0].start();
        // RUNNING, then STOPPED with newer timestamps, starts and then stops the server.
        agent[0].AddJob_ProcessConfig(profile("S", ExpectedRunState.RUNNING, 1, 1));
        agent[0].AddJob_ProcessConfig(profile("S", ExpectedRunState.STOPPED, 2, 2));
        // Fails unless the forced stop comes within 10 seconds.
        assertTrue(forced.await(10, TimeUnit.SECONDS));
        agent[0].finishnow();
        agent[0].joinon();
    }

    @Test
    public void aServerLaunchesWithoutALogFilePrefix()
    {
        NativeProcessAgent agent = new NativeProcessAgent();
        // A null log file prefix must not prevent a launch.
        agent.init(null, new ProcessAgent(new CADFactory()), "S", null);
        ProcessConfig config = new ProcessConfig();
        config.setFilePath("/bin/true");
        // /bin/true starts and returns 0.
        assertEquals(0, agent.ExecProcess(config));
    }
}
