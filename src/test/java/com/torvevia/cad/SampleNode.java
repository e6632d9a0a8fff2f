/*
 * Copies the sample node into a fresh temporary directory, writing that path, the project root and
 * a newly chosen CMS port into every copied file, then runs the agent there as its own JVM. A
 * daemon thread drains the agent's merged output into console, and type sends console commands.
 * Tests poll the logs, the CMS data file and the agent's child processes with waitFor, which fails
 * after 40 seconds. Call start before any method that uses agent; stop or cleanUp ends the agent
 * and every process whose arguments name the directory.
 */
package com.torvevia.cad;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the agent as a user does, on a copy of the sample node in stubs/sample whose CMS listens
 * on a free port, as its own process with its console on stdin.
 */
class SampleNode
{
    static final File ROOT = new File(System.getProperty("user.dir"));

    /**
     * The agent's working directory; cleanUp also finds leftover processes by this path in their
     * arguments.
     */
    final File dir;
    final int cmsPort;
    /**
     * Null until start, so process, pid, stop and cleanUp need start to have run first.
     */
    Process agent;
    /**
     * A StringBuffer, whose methods are synchronized, because the reader thread appends while the
     * test thread reads.
     */
    final StringBuffer console = new StringBuffer();
    private PrintStream stdin;

    SampleNode() throws IOException
    {
        dir = Files.createTempDirectory("sample-node").toFile();
        cmsPort = freePort();
        Path source = new File(ROOT, "stubs/sample/node").toPath();
        try (Stream<Path> paths = Files.walk(source))
        {
            for (Path path : paths.collect(Collectors.toList()))
            {
                // The relative path goes through a string before resolving, so it resolves against
                // the temp directory; the source root relativizes to an empty path and maps to dir
                // itself.
                Path target = dir.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(target);
                    continue;
                }
                // Every file is decoded as UTF-8 and every occurrence of 16400 is replaced, e.g.
                // with cmsPort 51234 the text 16400 anywhere in a file becomes 51234.
                String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8)
                        .replace("@RUNDIR@", dir.getPath()).replace("@ROOT@", ROOT.getPath())
                        .replace("16400", Integer.toString(cmsPort));
                Files.write(target, text.getBytes(StandardCharsets.UTF_8));
                // Files.write creates the file without the execute bit, so it is copied from the
                // source.
                target.toFile().setExecutable(path.toFile().canExecute());
            }
        }
        new File(dir, "logs").mkdirs();
    }

    static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    SampleNode start(String... options) throws IOException
    {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", ROOT + "/target/classes:" + ROOT + "/target/lib/*", "com.torvevia.cad.CADmain",
                "-name", "node1", "-bootstrapFilePath", file("bootstrap.xml").getPath(),
                "-loggingpath", file("logs").getPath()));
        command.addAll(Arrays.asList(options));
        // Merging stderr into stdout lets one thread drain both, so a full pipe cannot stall the
        // agent.
        agent = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        stdin = new PrintStream(agent.getOutputStream(), true, "UTF-8");
        Thread reader = new Thread(() -> copy(agent.getInputStream()));
        // Daemon, so a reader blocked in read does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    private void copy(InputStream in)
    {
        try
        {
            int c;
            while ((c = in.read()) >= 0)
                console.append((char) c);
        }
        catch (IOException e)
        {
        }
    }

    File file(String name)
    {
        return new File(dir, name);
    }

    String read(String name)
    {
        try
        {
            return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            // A missing or unreadable file reads as empty, so conditions can poll a log before the
            // agent creates it.
            return "";
        }
    }

    String eventLog()
    {
        return read("logs/SIA_node1_eventlog.log");
    }

    String traceLog()
    {
        return read("logs/SIA_node1_trace.log");
    }

    void type(String line)
    {
        stdin.println(line);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // The condition is checked before each sleep, so one already true returns at once;
        // otherwise it is polled every 200 ms until 40 s have passed.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /** Waits until the agent has read the store and started node1's two servers. */
    SampleNode awaitServers() throws InterruptedException
    {
        waitFor("the servers", () -> process("EchoServer").isPresent() && process("TickServer").isPresent());
        return this;
    }

    /** The agent's child process whose command line holds the marker. */
    Optional<ProcessHandle> process(String marker)
    {
        // Descendants at any depth are searched; a process whose arguments are not reported counts
        // as having none and never matches.
        return agent.descendants().filter(p -> p.isAlive()
                && String.join(" ", p.info().arguments().orElse(new String[0])).contains(marker)).findFirst();
    }

    long pid(String marker)
    {
        return process(marker).map(ProcessHandle::pid).orElse(-1L);
    }

    /** Rewrites the stand-in CMS's data file, as a user editing it does; returns the object as it was. */
    String editStore(String cuid, String from, String to) throws IOException
    {
        String data = read("cmsdata.xml");
        // The object is bounded by the nearest <infoobject> before its SI_CUID property and
        // </infoobject> after it; if the cuid is absent, at is -1 and substring throws.
        int at = data.indexOf("<property name=\"SI_CUID\">" + cuid + "</property>");
        int start = data.lastIndexOf("<infoobject>", at);
        int end = data.indexOf("</infoobject>", at) + "</infoobject>".length();
        String object = data.substring(start, end);
        // from is replaced only inside that object, e.g. editStore(c, "RUNNING", "STOPPED") leaves
        // other objects alone; a null to deletes the object.
        data = data.substring(0, start) + (to == null ? "" : object.replace(from, to)) + data.substring(end);
        Files.write(file("cmsdata.xml").toPath(), data.getBytes(StandardCharsets.UTF_8));
        return object;
    }

    /** Stops the agent with stopcad and waits for it to exit; kills what is left. */
    void stop() throws InterruptedException
    {
        if (agent.isAlive())
        {
            type("stopcad");
            waitFor("the agent to exit", () -> !agent.isAlive());
        }
        // Runs even after a clean exit, so processes the agent left behind are killed.
        cleanUp();
    }

    /** Kills the agent and every process started from this node's directory. */
    void cleanUp()
    {
        agent.destroyForcibly();
        // Matching on the directory path also catches processes from this node that are no longer
        // descendants of the agent.
        ProcessHandle.allProcesses().filter(p -> String.join(" ", p.info().arguments().orElse(new String[0]))
                .contains(dir.getPath())).forEach(ProcessHandle::destroyForcibly);
    }
}
