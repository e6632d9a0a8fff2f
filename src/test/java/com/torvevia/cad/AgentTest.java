/*
 * One agent serves the whole class. startAgent launches it with DEBUG tracing, stdout console
 * output and a TCP console on a free port, and stopAgent stops it. Because the tests share it and
 * JUnit fixes no order among them, each test waits with waitFor for the log text or file it needs
 * instead of assuming that earlier work is done.
 */
package com.torvevia.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One agent on the sample node, started with DEBUG tracing, console capture and a TCP console;
 * each test checks one of its jobs.
 */
public class AgentTest
{
    /**
     * Shared by every test and set once in startAgent.
     */
    static SampleNode node;
    static int debugPort;

    @BeforeClass
    public static void startAgent() throws Exception
    {
        debugPort = SampleNode.freePort();
        // awaitServers returns only once the node's servers are up, so tests can look at processes
        // straight away.
        node = new SampleNode().start("-trace", "DEBUG", "-traceconsole", "stdout",
                "-debug_port", Integer.toString(debugPort)).awaitServers();
    }

    @AfterClass
    public static void stopAgent() throws Exception
    {
        node.stop();
    }

    @Test
    public void startReadsBootstrapFileWritesPidFileAndReportsItsPort() throws Exception
    {
        String log = node.traceLog();
        // -name is read by both Logger.init and CommandLineConfig, and the SETTING message shows
        // that the latter took it.
        assertTrue(log.contains("Setting -name to node1"));
        assertTrue(log.contains("Finished reading " + node.file("bootstrap.xml").getCanonicalPath()));
        // The pid file holds exactly the agent's pid.
        assertEquals(Long.toString(node.agent.pid()), node.read("node1.pid"));
        // (?s) lets .* cross lines; the port report names a host without a colon, then a numeric
        // port.
        assertTrue(node.eventLog().matches("(?s).*Listening port report \\(node1\\): listening on \\[[^:]+:\\d+\\].*"));
        assertTrue(node.console.toString().contains("Server Intelligence Agent Console: "));
    }

    @Test
    public void autobootsTheLocalCmsWhenNoneAnswers()
    {
        String log = node.traceLog();
        assertTrue(log.indexOf("No CMS connection at the first try.") < log.indexOf("Connected to the CMS for the first time."));
        // The CMS that the agent started itself carries -autoboot at the end of its command line.
        assertTrue(node.process("StandInCMS -port " + node.cmsPort + " ").get().info().commandLine().get().endsWith(" -autoboot"));
    }

    @Test
    public void commitsNodeFactsAndRewritesBootstrapFileWithTheNewCmsList() throws Exception
    {
        // SI_USERNAME shows up only once the agent has committed its node facts to the store.
        SampleNode.waitFor("the commit", () -> node.read("cmsdata.xml").contains("SI_USERNAME"));
        String data = node.read("cmsdata.xml");
        // Cuts the node object from its CUID to its closing tag, so the checks below cannot match
        // another object.
        String nodeObject = data.substring(data.indexOf(">NODE1<"), data.indexOf("</infoobject>", data.indexOf(">NODE1<")));
        assertTrue(nodeObject.contains("<property name=\"SI_PID\" type=\"int\">" + node.agent.pid() + "</property>"));
        assertTrue(nodeObject.contains("<property name=\"SI_SERVER_IOR\">IOR:"));
        assertTrue(nodeObject.contains("<property name=\"SI_USERNAME\">" + System.getProperty("user.name")));
        assertTrue(nodeObject.contains("<property name=\"SI_NODE_AUTH_ID\">node1-auth-secret"));
        String bootstrap = node.read("bootstrap.xml");
        // The rewritten file gained CMS2 from the store, leaves out plain servers such as ECHO1,
        // and has a backup identical to it.
        assertTrue(bootstrap.contains(">CMS2<"));
        assertFalse(bootstrap.contains(">ECHO1<"));
        assertEquals(bootstrap, node.read("bootstrap.xml.backup"));
    }

    @Test
    public void startsThisNodesServersWithPlaceholdersServicesAndEnvironment() throws Exception
    {
        String echo = String.join(" ", node.process("EchoServer").get().info().arguments().get());
        // The command line of the running EchoServer as the operating system reports it;
        // EchoServer2 is not started.
        assertEquals(node.dir.getPath() + "/bin/server.sh -name EchoServer -greeting hello -service Echo", echo);
        assertFalse(node.process("EchoServer2").isPresent());
        // The console log file name joins a prefix, the server's full name and the stream. Its
        // content shows both the arguments and SAMPLE_HOME from the server's environment.
        SampleNode.waitFor("the echo server's output", () -> node.read("logs/echo_node1.EchoServer_console_stdout.log")
                .contains("started with: -name EchoServer -greeting hello -service Echo SAMPLE_HOME=" + node.dir.getPath()));
    }

    @Test
    public void runsTheSldScriptWithTheNodeAndClusterList() throws Exception
    {
        // The run log may still be empty right after startup.
        SampleNode.waitFor("the SLD run", () -> node.read("bobj-sld-ds/sld-runs.log").length() > 0);
        assertTrue(node.read("bobj-sld-ds/sld-runs.log").startsWith("-name node1 -clusterList "));
        // The cluster list passed to the script includes the CMS port.
        assertTrue(node.read("bobj-sld-ds/sld-runs.log").contains(":" + node.cmsPort));
        // Waits for either ending message, then requires the normal one.
        SampleNode.waitFor("the SLD script to end", () -> node.traceLog().contains("return from SLD update process"));
        assertTrue(node.traceLog().contains("Normal return from SLD update process."));
    }

    @Test
    public void logsCadloggerTextsAtDebug()
    {
        String log = node.traceLog();
        // DEBUG lines appear only because the agent was started with -trace DEBUG.
        assertTrue(log.contains("DEBUG [main] Command Line Arguments"));
        assertTrue(log.contains("INFO  [main] Initializing Server Intelligence Agent."));
        // Every logged text was found among the resources.
        assertFalse(log.contains("Missing resource"));
    }

    @Test
    public void consoleAnswersCommandsOnStdinAndOverTcp() throws Exception
    {
        node.type("hello");
        node.type("stopall");
        // The wait below is for text that follows all three typed lines.
        node.type("");
        SampleNode.waitFor("the answers", () -> node.console.toString().contains("Waking up InfoStoreAgent for cluster."));
        String console = node.console.toString();
        assertTrue(console.contains("Server Intelligence Agent Result: Unrecognized command: <hello>"));
        assertTrue(console.contains("Server Intelligence Agent Result: Not implemented: stopall"));

        try (Socket socket = new Socket("localhost", debugPort))
        {
            PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out.println("stopcms");
            // The prompt has no line end, so it and the answer arrive as one line.
            assertEquals("Server Intelligence Agent Console: Server Intelligence Agent Result: Not implemented: stopcms", in.readLine());
            out.println("quit");
            // A timeout turns a hang into a failure.
            socket.setSoTimeout(10000);
            // Reads until -1, which shows that the agent closed the client after quit.
            while (in.read() >= 0)
            {
                // the prompt, then the end of the stream once the agent closes the client
            }
        }
        // the TCP console listens on the loopback address alone
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", debugPort).close());
    }
}
