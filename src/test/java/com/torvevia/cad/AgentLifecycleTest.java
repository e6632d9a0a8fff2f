/*
 * Each test starts its own agent on a fresh SampleNode with the options it needs. It then acts on
 * the agent from outside: killing processes, editing the store file, typing a console command or
 * sending a signal. It polls the logs and the process table with waitFor until the outcome
 * appears. cleanUp runs after every test on whichever node that test assigned.
 */
package com.torvevia.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The agent on the sample node as its servers, its store and its user act on it; each test
 * has an agent of its own.
 */
public class AgentLifecycleTest
{
    /**
     * Assigned by each test before anything else, so cleanUp can tear it down.
     */
    private SampleNode node;

    @After
    public void cleanUp()
    {
        node.cleanUp();
    }

    @Test
    public void restartsAStoppedServerAndMarksItFailedAfterStopcountStops() throws Exception
    {
        // A stopcount of 2 makes the second kill within the default 60 minutes mark the server
        // failed.
        node = new SampleNode().start("-stopcount", "2").awaitServers();
        long first = node.pid("TickServer");
        ProcessHandle.of(first).get().destroyForcibly();
        // Waiting for a positive pid that differs from the killed one shows that a new process was
        // started.
        SampleNode.waitFor("the restart", () -> node.pid("TickServer") > 0 && node.pid("TickServer") != first);
        ProcessHandle.of(node.pid("TickServer")).get().destroyForcibly();
        SampleNode.waitFor("the failure", () -> node.eventLog().contains(
                "Server node1.TickServer stopped 2 times within 60 minutes and is marked failed."));
        // Gives a wrong restart time to happen, so the absence checked next means something.
        Thread.sleep(1000);
        assertFalse(node.process("TickServer").isPresent());
        // The failure of one server leaves the others running.
        assertTrue(node.process("EchoServer").isPresent());
    }

    @Test
    public void followsExpectedStateChangesInTheStore() throws Exception
    {
        node = new SampleNode().start().awaitServers();
        // Changes ECHO1's expected state in the store file; the agent must notice this on its own.
        node.editStore("ECHO1", ">RUNNING<", ">STOPPED<");
        SampleNode.waitFor("the stop", () -> !node.process("EchoServer").isPresent());
        assertTrue(node.eventLog().contains("Requesting node1.EchoServer to stop."));
        node.editStore("ECHO1", ">STOPPED<", ">RUNNING<");
        SampleNode.waitFor("the start", () -> node.process("EchoServer").isPresent());
        long tick = node.pid("TickServer");
        node.editStore("TICK1", ">RUNNING<", ">RESTART<");
        SampleNode.waitFor("the restart", () -> node.pid("TickServer") > 0 && node.pid("TickServer") != tick);
        // Null texts take the object out of the store, as the SLD test shows by putting the
        // returned text back. The agent must stop the deleted server and end its process agent.
        node.editStore("TICK1", null, null);
        SampleNode.waitFor("the deleted server to stop", () -> !node.process("TickServer").isPresent());
        SampleNode.waitFor("its agent to end", () -> node.traceLog().contains("(Process Agent)] node1.TickServer exiting."));
    }

    @Test
    public void reconnectsAfterTheCmsIsKilled() throws Exception
    {
        node = new SampleNode().start().awaitServers();
        // The trailing space keeps a port such as 6400 from also matching a command line with port
        // 64001.
        String cms = "StandInCMS -port " + node.cmsPort + " ";
        long first = node.pid(cms);
        ProcessHandle.of(first).get().destroyForcibly();
        // Three pieces mean the message appears twice: the first connection and the reconnection.
        SampleNode.waitFor("the reconnect", () -> node.eventLog().split("Established a connection to CMS").length == 3);
        assertTrue(node.eventLog().contains("Lost the connection to the CMS: Error_CommunicationLost"));
        assertTrue(node.pid(cms) > 0 && node.pid(cms) != first);
        // The reconnected agent must still follow store edits.
        node.editStore("ECHO1", ">RUNNING<", ">STOPPED<");
        SampleNode.waitFor("the stop", () -> !node.process("EchoServer").isPresent());
    }

    @Test
    public void startsTheSldUpdateOnceTheNodeObjectAppearsInTheStore() throws Exception
    {
        node = new SampleNode();
        // The node object is removed before the agent starts, and its text is kept for later.
        String nodeObject = node.editStore("NODE1", null, null);
        // A one-second poll lets the agent pick up the restored object quickly.
        node.start("-pollseconds", "1");
        SampleNode.waitFor("the first read", () -> node.traceLog().contains("The CMS has no install or node object for this node."));
        String data = node.read("cmsdata.xml");
        int start = data.indexOf("<infoobject>");
        // Puts the node object back in front of the first object in the store file.
        data = data.substring(0, start) + nodeObject + data.substring(start);
        Files.write(node.file("cmsdata.xml").toPath(), data.getBytes(StandardCharsets.UTF_8));
        node.awaitServers();
        SampleNode.waitFor("the SLD run", () -> node.read("bobj-sld-ds/sld-runs.log").startsWith("-name node1 -clusterList "));
    }

    @Test
    public void stopcadStopsTheServersAndTheCmsFirst() throws Exception
    {
        // A free port for the TCP console, so an idle client can be connected during the shutdown.
        int debugPort = SampleNode.freePort();
        node = new SampleNode().start("-debug_port", Integer.toString(debugPort)).awaitServers();
        try (Socket idle = new Socket("localhost", debugPort))
        {
            // The read blocks until the prompt arrives, so the client is surely connected when
            // stopcad is typed.
            idle.getInputStream().read(); // its prompt: the client thread now waits for a line
            node.type("stopcad");
            SampleNode.waitFor("the agent to exit", () -> !node.agent.isAlive());
        }
        // A clean exit despite the open console client.
        assertEquals(0, node.agent.exitValue());
        String log = node.eventLog();
        // The CMS ends with 0. The other servers end with 137, the usual 128 + 9 code of a process
        // killed by SIGKILL.
        assertTrue(log.contains("Server node1.CentralManagementServer stopped with exit code 0 (0x0)."));
        assertTrue(log.contains("Server node1.EchoServer stopped with exit code 137"));
        assertTrue(log.contains("Server node1.TickServer stopped with exit code 137"));
    }

    @Test
    public void sigtermStopsTheAgentTheSameWay() throws Exception
    {
        node = new SampleNode().start().awaitServers();
        ProcessHandle cms = node.process("StandInCMS").get();
        // Process.destroy sends SIGTERM on Unix-like systems, the signal this test is about.
        node.agent.destroy();
        SampleNode.waitFor("the agent to exit", () -> !node.agent.isAlive());
        assertFalse(cms.isAlive());
        assertTrue(node.eventLog().contains("Server node1.CentralManagementServer stopped with exit code 0 (0x0)."));
        assertTrue(node.eventLog().contains("Server node1.TickServer stopped with exit code 137"));
    }
}
