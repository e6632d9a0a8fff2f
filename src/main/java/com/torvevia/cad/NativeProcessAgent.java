/*
 * Runs and watches one native server process on a daemon thread. Callers queue a single pending
 * job through exec or waitFor. run takes it with GetNextJob and either launches the program with
 * ExecProcess, blocking until it exits, or polls an already running server until it stops. Each
 * state change is reported to the IProcessAgent given to init, so init must come first. The
 * Process handle is shared with shutdown and clear under this object's lock, while the job list
 * has its own monitor. exitThread or finishnow ends the loop, and the nested ConsoleLoggingThread
 * copies traced stdout or stderr lines into trace log devices.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ActualRunState;
import com.torvevia.cad.interfaces.ICADFactory;
import com.torvevia.cad.interfaces.INativeProcessAgent;
import com.torvevia.cad.interfaces.IProcessAgent;
import com.torvevia.cad.utils.Logger;
import com.torvevia.cad.utils.OCAUtils;
import com.torvevia.cad.utils.ProcessUtils;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.ProcessConfig;
import com.sap.tracelog.Admin;
import com.sap.tracelog.Config;
import com.sap.tracelog.Imp;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeProcessAgent
	extends CADThread
	implements INativeProcessAgent
{
	private static final String THREAD_NAME_SUFFIX = "(Native Process Agent)";
	/**
	 * Argument names whose following value is left out, along with the name, of the command line
	 * that is logged and passed to UpdateCommandLine.
	 */
	private static Set<String> s_hidden_cmdline_args = new HashSet<String>();
	/**
	 * Equals 524,288 bytes; the drain loop in ExecProcess warns each time this much untraced
	 * output has been read, then counts again from zero.
	 */
	private static final int EXCESSIVE_OUTPUT_LIMIT_IN_BYTES = 512 * 1024; 

	private IProcessAgent m_processAgent = null;
	private Process m_process = null;
	/**
	 * Written by exitThread and finishnow from other threads and read by the run loop, GetNextJob
	 * and ExecProcess without a lock, hence volatile.
	 */
	private volatile boolean m_finished = false;
	private List<Job> m_jobList = new ArrayList<Job>();
	private String m_displayName = null;
			// Display name used in the thread name and in log messages.
	private String m_logFilePrefix = null;
			// This is really just our server's name
	private static String s_endl = System.getProperty("line.separator");
	/**
	 * Streams to trace by default; ExecProcess merges these with any -traceconsole argument of the
	 * launched config.
	 */
	private Set<CommandLineConfig.Stream> m_trace_console = Collections.<CommandLineConfig.Stream>emptySet();
	private boolean m_waitOnKillServer = false;
    
	/**
	 * Daemon, so a thread blocked waiting for a job or a child process does not keep the JVM
	 * alive.
	 */
	public NativeProcessAgent()
	{
		super(THREAD_NAME_SUFFIX);
		this.setDaemon(true);
	}

	/**
	 * Stores the agent that receives state updates and takes trace and shutdown-wait settings from
	 * config; a null config keeps the defaults. Always returns 0, or throws when processAgent is
	 * null.
	 */
	public int init(
			CommandLineConfig config,
			IProcessAgent processAgent,
			String displayName,
			String logFilePrefix)
	{
		if(null == processAgent)
			throw new NullPointerException("Internal Error: processAgent == null");
		m_processAgent = processAgent;
		String threadName = "";
		m_displayName = displayName;
		if(null != m_displayName)
			threadName = m_displayName + " ";
		threadName += THREAD_NAME_SUFFIX;
		this.setName(threadName);
		m_logFilePrefix = logFilePrefix;
		if(null != config)
		{
			m_waitOnKillServer = config.m_waitOnKillServer;
			m_trace_console = config.m_trace_console;
		}
		return 0;
	}

	/**
	 * Resets the agent for reuse, destroying any child still running; the Process is touched under
	 * the lock, as in ExecProcess and ForceShutdownProcess.
	 */
	public void clear()
	{
		m_processAgent = null;
		m_jobList.clear();
		synchronized(this)
		{
			if(null != m_process)
			{
				m_process.destroy();
				m_process = null;
			}
		}
		m_displayName = null;
		m_logFilePrefix = null;
		m_finished = false;
		m_trace_console = Collections.<CommandLineConfig.Stream>emptySet();
	}

	//
	// The job list
	// The jobs are performed by the run thread.
	//
	enum JobType
	{
		Invalid,
	    NoJob,
		Exec,
		WaitFor
	};
	class Job
	{
		public JobType m_jobType = JobType.Invalid;
		public ProcessConfig m_config = null;
	};

	/**
	 * Blocks until a job is queued and removes it. Returns null when finishing or on a bare
	 * wake-up, which makes run leave its loop.
	 */
	private Job GetNextJob()
	{
		Job result = null;
		synchronized(m_jobList)
		{
			// An empty list after wait means a wake-up from exitThread or finishnow, so null is
			// returned to end the run loop; an interrupt just waits again. m_finished is tested
			// before each wait, since a notify sent before the wait starts is lost.
			while(m_jobList.isEmpty())
			{
				if(m_finished)
					return null;
				try
				{
					m_jobList.wait();
					if(m_jobList.isEmpty())
						return null;
				}
				catch(InterruptedException e)
				{

				}
			}
			result = m_jobList.remove(0);
		}
		return result;
	}

	/**
	 * Holds at most one pending job: a new job replaces any queued one, so a WaitFor added while
	 * an Exec is still queued discards the Exec. The notify is only needed when the list was
	 * empty, because the run thread waits only while it is empty.
	 */
	private void AddJob(Job job)
	{
		synchronized(m_jobList)
		{
			int n = m_jobList.size();
			Logger.LOG.assertTrue(n<=1,
				"Clearing out the job list. The job list is not empty.");
				// No more than one job is ever in the job list.
			m_jobList.clear();
				// The newest job wins.
			m_jobList.add(job);
			if(0 == n)
				m_jobList.notify();
		}
	}

	protected void AddJob_Exec(ProcessConfig config)
	{
		Job job = new Job();
		job.m_jobType = JobType.Exec;
		job.m_config = config;
		AddJob(job);
	}

	protected void AddJob_WaitFor(ProcessConfig config)
	{
		Job job = new Job();
		job.m_jobType = JobType.WaitFor;
		job.m_config = config;
		AddJob(job);
	}
	/**
	 * Sets the thread name and log prefix like init, then queues the launch; the work happens
	 * later on the run thread, so 0 only means the job was queued.
	 */
	public int exec(ProcessConfig config, String displayName, String logFilePrefix)
	{
		if(null == config)
			throw new NullPointerException("Internal Error: config == null");
		String threadName = "";
		m_displayName = displayName;
		if(null != m_displayName)
			threadName = m_displayName + " ";
		threadName += THREAD_NAME_SUFFIX;
		this.setName(threadName);
		m_logFilePrefix = logFilePrefix;
		AddJob_Exec(config);
		return 0;
	}

	/**
	 * Queues a job that watches a server started elsewhere, using config.m_ior to test whether it
	 * is alive.
	 */
	public int waitFor(ProcessConfig config)
	{
		AddJob_WaitFor(config);
		return 0;
	}

	/**
	 * A nonzero pid is killed directly and m_process is left as is. With pid 0, as when GetPID
	 * found none, the Process handle is destroyed instead; with neither, nothing is done. Returns
	 * 0 in every case.
	 */
	protected int ForceShutdownProcess(int pid)
	{
		if (0 != pid)
		{
			Logger.LOG.debug("ForceShutdownProcess: terminating via pid.");
			Logger.SYSLOG.warn(Logger.TEXT.FORCING_PROCESS_TERMINATION, m_displayName);
			com.torvevia.jxlib.Process.KillProcess(pid);
			return 0;
		}
		synchronized (this)
		{
		    if (null != m_process)
		    {
			    Logger.LOG.debug("ForceShutdownProcess: terminating via Process.destroy().");
			    Logger.SYSLOG.warn(Logger.TEXT.FORCING_PROCESS_TERMINATION, m_displayName);
			    m_process.destroy();
			    return 0;
			}
		}
		Logger.LOG.debug("ForceShutdownProcess: m_process = null.");
		return 0;
	}
	protected synchronized void setProcess(Process process)
	{
		m_process = process;
	}

	/**
	 * Returns false for a null name, a failed delete or any exception, which is logged rather than
	 * thrown, so a missing pid file never stops the caller.
	 */
	private boolean deleteFile(String filename)
	{
		if(null == filename)
			return false;
		try
		{
			return (new File(filename).delete());
		}
		catch(Throwable e)
		{
			String s = e.getLocalizedMessage();
			Logger.LOG.info(s);
			Logger.LOG.debug(e);
			return false;
		}
	}

	/**
	 * Launches the configured program and blocks until it exits. Returns -1 after reporting
	 * StoppedLaunchFailed, either for a null or blank path (code 64066) or when any exception
	 * escapes (code 64067). Returns 0 after a normal exit, or when finishing during the launch
	 * delay before anything started.
	 */
	protected int ExecProcess(ProcessConfig config)
	{
		int result = 0;
		if(null == config)
		{
			throw new NullPointerException("Internal Error: config == null");
		}
		String filePath = config.getFilePath();
		if(null == filePath)
		{
		    Logger.LOG.warn(Logger.TEXT.IS_NULL, "filepath");
		    m_processAgent.UpdateActualRunState(
			    ActualRunState.StoppedLaunchFailed,
				64066,
			    (String[]) null);
		    return -1;
		}
		filePath = filePath.trim();
		if(0 == filePath.length())
		{
		    Logger.LOG.warn(Logger.TEXT.IS_EMPTY, "filepath");
			Logger.SYSLOG.error(Logger.TEXT.FILEPATH_IS_EMPTY, m_displayName);
		    m_processAgent.UpdateActualRunState(
			    ActualRunState.StoppedLaunchFailed,
				64066,
			    (String[]) null);
		    return -1;
		}
		String workingDir = config.getWorkingDir();
		if(null == workingDir)
		{
			Logger.LOG.info(Logger.TEXT.IS_NULL, "workingdir");
		}
		else
		{
			workingDir = workingDir.trim();
			Logger.LOG.info(Logger.TEXT.USING, "workingdir", workingDir);
		}
		try
		{
			List<String> argv = config.getArgv();
			int execFlags = config.getExecFlags();
			// Flag 0x10000: launch a 32-bit server
			if((execFlags & 0x10000) != 0)
			{
				// List.remove drops only the first "-fg"; for example, [srv, -fg, -port] becomes
				// [srv, -port, -fg].
				argv.remove("-fg"); // Move the "-fg" flag to the end of the argument list
				argv.add("-fg");
			}
			ProcessBuilder processBuilder = new ProcessBuilder(argv);
			if(null == workingDir || 0 == workingDir.length())
			{
				// Goto default
				File dir = (new File(filePath)).getParentFile();
				if (null == dir)
				{
					Logger.LOG.info(Logger.TEXT.IS_NULL, "workingdir");
					processBuilder.directory(null);
					workingDir = "./";
				}
				else
				{
					processBuilder.directory(dir);
					workingDir = dir.getCanonicalPath();
				}
			}
			else
			{
				processBuilder.directory(new File(workingDir));
			}
			Map<String, String> env = processBuilder.environment();
			// Added before the 32-bit variables, so those are applied last.
			config.AggregateEnvVarsIntoEnv(env);

			if ((execFlags & 0x10000) != 0)
			{
				// Use the environment variables for a 32-bit server.
				config.Use32BitEnvVars(env);
			}

			// The launched server reads its log prefix from BO_TRACE_PROCESS, when there is one
			if (null != m_logFilePrefix)
				env.put("BO_TRACE_PROCESS", m_logFilePrefix);
			// With -traceconsole, its value chooses the streams, and a bare flag means every
			// stream; the defaults from init are added in both cases. Without it, trace is the
			// m_trace_console set itself, not a copy.
			Set<CommandLineConfig.Stream> trace;
			if (config.containsArg("-traceconsole"))
			{
				String traceConsole = config.lookupArg("-traceconsole");
				if ( traceConsole != null )
					trace = CommandLineConfig.parseTraceConsole(traceConsole);
				else
					trace = EnumSet.allOf(CommandLineConfig.Stream.class);
				trace.addAll(m_trace_console);
			}
			else
				trace = m_trace_console;
			// With no stream traced, stderr is merged into stdout, so one stream carries all
			// output for the drain or close below.
			if (0 == trace.size())
				processBuilder.redirectErrorStream(true);
			StringBuilder full_s = new StringBuilder();
			StringBuilder commandline = new StringBuilder();
			try
			{
				if (config.m_launchDelay_msec > 0)
					Logger.LOG.info(Logger.TEXT.PROCESS_LAUNCH_DELAY,
							Long.toString(config.m_launchDelay_msec));
	 			// A zero or negative delay does not sleep; an interrupt ends the delay early and
	 			// the launch goes on.
	 			Thread.sleep(Math.max(0, config.m_launchDelay_msec));
			} 
			catch (InterruptedException e)
			{
			} // Continue
			// A finish request during the delay abandons the launch with result 0.
			if (m_finished)
				return result;

			int i = 0;
			
			for(String s: argv)
			{
				full_s.append(s_endl);
				full_s.append("argv[");
				full_s.append(i);
				full_s.append("] = \"");
				full_s.append(s);
				full_s.append("\"");
				i++;
			}
			full_s.append(s_endl);
			String str_argv = full_s.toString();
			// Builds the loggable command line: for [srv, "my dir"], the result is srv "my dir".
			// Null entries are skipped, and a hidden argument skips itself and the next entry.
			for (i = 0; i < argv.size(); ++i)
		   {
                String s = argv.get(i);
                if (null == s)
                {
                	continue;
                }
                if (s_hidden_cmdline_args.contains(s))
                {
                    // skip the hidden argument and its value
                    i++;
                    continue;
                }
                if (i > 0)
                {
                	commandline.append(' ');
                }
                boolean needQuotes = s.indexOf(' ') >= 0;
                if (needQuotes)
                {
                	commandline.append('"');
                }
                commandline.append(s);
                if (needQuotes)
                {
                	commandline.append('"');
                }
			}
			Logger.LOG.info(commandline.toString());
		
			Logger.LOG.info(str_argv);
			Logger.LOG.info(Logger.TEXT.LAUNCHING);
			m_processAgent.UpdateCommandLine(commandline.toString());

			// Serialize process launches across all agents.
			synchronized(this)
			{
				synchronized(NativeProcessAgent.class)
				{
					// The class lock serializes start() across every agent, while the instance
					// lock keeps shutdown and clear from seeing a half-set m_process.
					m_process = processBuilder.start();
				}
			}
			
			Logger.SYSLOG.info(Logger.TEXT.SERVER_STARTED, m_displayName);
			int pid = ProcessUtils.GetPID(m_process);
			if(0 != pid)
				Logger.LOG.debug("PID = " + Integer.toString(pid));
			// pid may be 0 when GetPID found none; ForceShutdownProcess then falls back to
			// Process.destroy.
			m_processAgent.UpdateActualRunState(pid);
			// Flag 0x1 keeps the server's stdin open
			if ((execFlags & 1) == 0)
			{
				Logger.LOG.info(Logger.TEXT.CLOSING_STDIN);
				// Closing our end gives the child end-of-file on its stdin.
				m_process.getOutputStream().close();
			}
			if (0 < trace.size())
			{
				// The -loggingpath argument wins; otherwise the tracelog.logdir system property is
				// used, which may also be null.
				String loggingDir = config.lookupArg("-loggingpath");
				if (null == loggingDir || 0 == loggingDir.length())
				{
					loggingDir = System.getProperty("tracelog.logdir");
				}
				if (trace.contains(CommandLineConfig.Stream.STDERR))
				{
					new ConsoleLoggingThread(
						m_process.getErrorStream(),
						m_logFilePrefix,
						"console_stderr",
						loggingDir).start();
				}
				if (trace.contains(CommandLineConfig.Stream.STDOUT))
				{
					new ConsoleLoggingThread(
						m_process.getInputStream(),
						m_logFilePrefix,
						"console_stdout",
						loggingDir).start();
				}
			}
			// Flag 0x2: drain the server's untraced output while it runs
			if( (execFlags & 2) != 0 )
			{
				InputStream in = null;
				// Drains stdout when it is untraced, which after the merge above also holds
				// stderr; otherwise drains stderr if untraced. When both are traced, the logging
				// threads already read them and nothing is drained here.
				if (0 == trace.size() ||
					!trace.contains(CommandLineConfig.Stream.STDOUT))
				{
					in = m_process.getInputStream();
				}
				else if (!trace.contains(CommandLineConfig.Stream.STDERR))
				{
					in = m_process.getErrorStream();
				}
				if (null != in)
				{
					try
					{
						int bytesRead = 0;
						int totalBytesRead = 0;
						do
						{
							// Checked before each read, so the warning comes once 524,289 bytes
							// have been counted, and then again after every further 524,289.
							if (totalBytesRead > EXCESSIVE_OUTPUT_LIMIT_IN_BYTES)
							{
								Logger.SYSLOG.warn(Logger.TEXT.SERVER_EXCESSIVE_OUTPUT_WARNING, m_displayName);
								totalBytesRead = 0;
							}
							// Reads one byte at a time until end of stream, which normally comes
							// when the child exits.
							bytesRead = in.read();
							if (bytesRead >= 0)
								totalBytesRead++;
						} while (bytesRead >= 0);
					}
					catch (IOException e)
					{
						// Eat it!
					}
				}
			}
			else if ( trace.size() == 0 ||
					  !trace.contains(CommandLineConfig.Stream.STDOUT) )
		    {
				Logger.LOG.info(Logger.TEXT.CLOSING_STDOUT);
				m_process.getInputStream().close();
			} 
			else if (!trace.contains(CommandLineConfig.Stream.STDERR))
			{
				Logger.LOG.info(Logger.TEXT.CLOSING_STDERR);
				m_process.getErrorStream().close();
			} 
			
			int exit_value = 0;
			boolean done = false;
			// An interrupt does not end the wait; waitFor is simply called again until the child
			// exits.
			while(true)
			{
				try
				{
					exit_value = m_process.waitFor();
					done = true;
					Logger.SYSLOG.info(Logger.TEXT.SERVER_STOPPED, m_displayName, exit_value, Integer.toHexString(exit_value));

					break;
				}
		
				catch(InterruptedException e)
				{
					if(done)
						break;
				}
			}
			synchronized(this)
			{
				m_process = null;
			}

			Logger.LOG.info(Logger.TEXT.EQUALS, "exit_value", Integer.toString(exit_value) + " (0x" + Integer.toHexString(exit_value) + ")");

			// Runs only after a normal exit, not when the launch failed.
			deleteFile(config.getPidFile());

		}
		catch(IOException e)
		{
			result = -1;
			String s = e.getLocalizedMessage();
			Logger.LOG.info(s);
			Logger.LOG.debug(e);
			synchronized(this)
			{
				if(null != m_process)
				{
					m_process.destroy();
					m_process = null;
				}
			}
			
			Logger.SYSLOG.error(Logger.TEXT.SERVER_START_FAILED, m_displayName, s);
			m_processAgent.UpdateActualRunState(
					ActualRunState.StoppedLaunchFailed,
					64067,
					s);
			
		}
		catch(Throwable e)
		{
			result = -1;
			String s = e.getLocalizedMessage();
			Logger.LOG.info(s);
			Logger.LOG.debug(e);
			synchronized(this)
			{
				if(null != m_process)
				{
					m_process.destroy();
					m_process = null;
				}
			}

			Logger.SYSLOG.error(Logger.TEXT.SERVER_START_FAILED, m_displayName, s);
			m_processAgent.UpdateActualRunState(
					ActualRunState.StoppedLaunchFailed,
					64067,
					s);
		}
		return result;
	}

	/**
	 * Same effect as finishnow. A job already running is not stopped, but ExecProcess and the
	 * WaitFor polling check m_finished at their next test.
	 */
	public int exitThread()
	{
		m_finished = true;
		synchronized(m_jobList)
		{
			m_jobList.notify();
		}
		return 0;
	}

	/**
	 * This process agent thread waits for individual jobs to arrive in the
	 * job list (Exec or WaitFor) and performs each one immediately,
	 * until it is told to finish.
	 */
	public void run()
	{
		Logger.LOG.info(Logger.TEXT.STARTED, getName());
		while(!m_finished)
		{
			try
			{
				Job job = GetNextJob();

				// GetNextJob returns null when finishing or on an empty wake-up; either way the
				// loop ends.
				if(m_finished || null == job)
				{
					Logger.LOG.info(Logger.TEXT.EXITING, getName());
					break;
				}
		
				JobType jobType = JobType.NoJob;
				if(null != job)
					jobType = job.m_jobType;
		
				switch(jobType)
				{
				case Exec:
				{
					ProcessConfig config = job.m_config;
					// On a negative result ExecProcess has already reported StoppedLaunchFailed,
					// so only the path is logged and Stopped is not sent.
					if(ExecProcess(config) < 0)
					{
						Logger.LOG.error(Logger.TEXT.INVALID_PATH, config.getFilePath(), config.getWorkingDir());
						break;
					}
					m_processAgent.UpdateActualRunState(ActualRunState.Stopped, 0, (String[]) null);
					break;
				}
		
				case WaitFor:
				{
					// Polls the server every five seconds until it no longer answers or the agent
					// is told to finish.
					while(OCAUtils.isAlive(job.m_config.m_ior) && !m_finished)
					{
						sleep(5000L);
					}
					Logger.SYSLOG.info(Logger.TEXT.PRELAUNCHED_SERVER_STOPPED, m_displayName);
					m_processAgent.UpdateActualRunState(ActualRunState.Stopped, 0, (String[]) null);

					deleteFile(job.m_config.getPidFile());

					break;
				}
		
				default:
				{
					Logger.LOG.debug(Logger.TEXT.UNACCEPTED_VALUE, "job type", jobType);
					break;
				}
				}
			}
			catch (Throwable t)
			{
				Logger.LOG.debug(t);
			}
		}
		Logger.LOG.info(Logger.TEXT.EXITING, getName());
	}

	public int finishnow()
	{
		m_finished = true;
		synchronized(m_jobList)
		{
			m_jobList.notify();
		}
		return 0;
	}
	
	/**
	 * ViolentShutdown kills at once. Otherwise the server is marked Stopping and asked to stop
	 * through its IOR. When that request fails, GracefulShutdown leaves the process running, while
	 * other types fall back to a forced kill. Always returns 0.
	 */
	public int shutdown(String ior, int pid, ShutdownType shutdownType)
	{
		if ( ShutdownType.ViolentShutdown == shutdownType )
		{
			ForceShutdownProcess(pid);
			return 0;
		}

		m_processAgent.UpdateActualRunState(ActualRunState.Stopping, 0, (String[]) null);
		Logger.LOG.info(Logger.TEXT.REQUESTING_SHUTDOWN);
		Logger.SYSLOG.info(Logger.TEXT.REQUESTING_PROCESS_TERMINATION, m_displayName);
		// No time-out is passed when m_waitOnKillServer is set, for an unbounded wait.
		int timeoutMs = OCAUtils.CORBA_NO_TIMEOUT;
		boolean result;
		if (m_waitOnKillServer)
		{
			Logger.LOG.debug("Waiting indefinitely for " + m_displayName + " to shutdown gracefully.");
			result = OCAUtils.killServer(ior, timeoutMs);
		}
		else
		{
			// Without m_waitOnKillServer, the graceful request is bounded by the default CORBA
			// timeout.
			timeoutMs = OCAUtils.DEFAULT_CORBA_TIMEOUT_MSEC;
			Logger.LOG.debug("Waiting " + timeoutMs + " ms for " + m_displayName + " to shutdown gracefully.");
			result = OCAUtils.killServer(ior, timeoutMs);
		}
		if(result)
		{
			Logger.LOG.info(Logger.TEXT.REQUEST_SHUTDOWN_SUCCEEDED);
		}
		else
		{
			if ( ShutdownType.GracefulShutdown != shutdownType )
			{			
				Logger.LOG.info(Logger.TEXT.REQUEST_SHUTDOWN_FAILED);
				ForceShutdownProcess(pid);
			}
		}
		return 0;
	}

	private static void echo(String s)
	{
		System.err.println(s);
	}

	/**
	 * Exits the JVM with status -1 after printing the usage line to stderr.
	 */
	static void usage()
	{
		echo("Usage: NativeProcessAgent [path-to-terminate.exe]");
		System.exit(-1);
	}

	/**
	 * Each name is tried first with a null agent, which must throw NullPointerException, then with
	 * a real agent, followed by clear. The assert(false) checks only fire when assertions are
	 * enabled.
	 */
	static void testInit(String[] friendlyNames)
	{
		//
		// Test init with processAgent == null
		// This is expected to throw a NullPointerException.
		//
		ICADFactory cadFactory = new CADFactory();
		NativeProcessAgent agent = new NativeProcessAgent();
		for(String s : friendlyNames)
		{
			try
			{
				agent.init(null, null, s, null);
				assert(false);
			}
			catch(NullPointerException e)
			{
			}
			catch(Throwable e)
			{
				assert(false);
			}
		}
		
		//
		// Test init
		//
		IProcessAgent processAgent = new ProcessAgent(cadFactory);
		for(String s : friendlyNames)
		{
			try
			{
				agent.init(null, processAgent, s, null);
				agent.clear();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				assert(false);
			}
		}
	}

	/**
	 * Null configs must throw. Valid configs are only queued, because this agent's thread is never
	 * started, so each exec replaces the previous pending job.
	 */
	static void testExec(String terminate_exe, String [] friendlyNames, String [] filepaths)
	{
		ICADFactory cadFactory = new CADFactory();
		NativeProcessAgent agent = new NativeProcessAgent();
		IProcessAgent processAgent = new ProcessAgent(cadFactory);
		agent.init(null, processAgent, null, null);
		for(String s : friendlyNames)
		{
			try
			{
				agent.exec(null, s, null); // Bad config
				assert(false);
			}
			catch(NullPointerException e)
			{
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				assert(false);
			}
		}
		ProcessConfig config = new ProcessConfig(
				0, ProcessConfig.AggregationMode.SERVICE_WINS);
		config.setWorkingDir(null);
		for(String filepath : filepaths)
		{
			config.setFilePath(filepath);
			for(String s : friendlyNames)
			{
				try
				{
					agent.exec(config, s, null);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
					assert(false);
				}
			}
		}
	}

	/**
	 * Pass 0 uses no process, covering the path where nothing is killed. Pass 1 starts a
	 * 120-second sleep and expects ForceShutdownProcess(0) to destroy it. exitValue throws while
	 * the child still runs, so one 500 ms retry is allowed before the outer catch fails the test.
	 */
	static void testJavaForceShutdown(String terminate_exe)
	{
		ICADFactory cadFactory = new CADFactory();
		NativeProcessAgent agent = new NativeProcessAgent();
		IProcessAgent processAgent = new ProcessAgent(cadFactory);
		agent.init(null, processAgent, null, null);

		List<String> cmdline = new ArrayList<String>();
		cmdline.add(terminate_exe);
		cmdline.add("sleep");
		cmdline.add("120");
		ProcessBuilder processBuilder = new ProcessBuilder(cmdline);

		for ( int a = 0; a <= 1; ++a )
		{
			try
			{
				Process process = null;
				if ( a == 1 )
				{
					process = processBuilder.start();
				}
				
				agent.setProcess(process);
				int result = agent.ForceShutdownProcess(0);
				assert(result == 0);

				if ( process != null )
				{
					try
					{
						process.exitValue();
					}
					catch(IllegalThreadStateException e)
					{
						// If I get here, then ForceShutdownProcess didn't kill it.
						// OK--let's wait a bit before concluding this...
						Thread.sleep(500);
						process.exitValue();
					}
				}
				
				// Should have no effect
				result = agent.ForceShutdownProcess(0);
				assert(result == 0);
				if ( process != null )
				{
					process.exitValue();
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				assert(false);
			}
		}
	}

	/**
	 * Runs ExecProcess directly over 6 file paths, 6 working directories and 4 argument strings,
	 * 144 runs in all. A null or blank path must return -1; any other path must not return a
	 * negative result.
	 */
	static void testJavaExecProcess(String terminate_exe)
	{
		ICADFactory cadFactory = new CADFactory();
		NativeProcessAgent agent = new NativeProcessAgent();
		IProcessAgent processAgent = new ProcessAgent(cadFactory);
		agent.init(null, processAgent, null, null);

		try
		{
			agent.ExecProcess(null);
			assert(false);
		}
		catch(NullPointerException e)
		{
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			assert(false);
		}

		String fileslash = System.getProperty("file.separator");
		String cwd = System.getProperty("user.dir");
		File f_terminate_exe = new File(terminate_exe);
		String barename_terminate_exe = f_terminate_exe.getName();
		String fullpath_terminate_exe;
		if(f_terminate_exe.isAbsolute())
			fullpath_terminate_exe = terminate_exe;
		else
			fullpath_terminate_exe = cwd+fileslash+terminate_exe;

		String [] filepaths =
		{
			null,
			"",
			" ",
			terminate_exe,
			fullpath_terminate_exe,
			barename_terminate_exe
		};

		String [] workingdirs =
		{
			null,
			"",
			" ",
			"."+fileslash,
			".."+fileslash,
			cwd
		};

		String [] commandlines =
		{
			null,
			"",
			" ",
			"info"
		};

		for(String filepath : filepaths)
		{
			ProcessConfig config = new ProcessConfig(
					0, ProcessConfig.AggregationMode.SERVICE_WINS);
			config.setFilePath(filepath);
			for(String workingdir : workingdirs)
			{
				config.setWorkingDir(workingdir);
				for(String args : commandlines)
				{
					config.addArgs(args, ProcessConfig.ArgSource.AUTOGENERATED);
					try
					{
						int result = agent.ExecProcess(config);
						if( config.getFilePath() == null || config.getFilePath().trim().length() == 0 )
							assert(result == -1);
						else if ( result < 0 )
							assert(result >= 0);
					}
					catch(NullPointerException e)
					{
						assert(config.getFilePath() == null);
					}
					catch(Throwable e)
					{
						e.printStackTrace();
						assert(false);
					}
				}
			}
		}
	}

	/**
	 * Copies one child stream into a trace log device, one log line per text line, until the
	 * stream ends.
	 */
	private static class ConsoleLoggingThread extends Thread {
		private static final String THREAD_NAME_SUFFIX = "Logging Thread";
	
		private InputStream m_is = null;
		private String m_serverName = null;
		private String m_deviceName = null;
		private String m_loggingDir = null;
		private StringBuilder m_buffer = new StringBuilder();
		private Admin.MutableDevice m_device = null;
	
		public ConsoleLoggingThread(
				InputStream is,
				String serverName,
				String deviceName,
				String loggingDir) {
			m_is = is;
			m_serverName = serverName;
			m_deviceName = deviceName;
			m_loggingDir = loggingDir;
			this.setDaemon(true);
			this.setName(
					m_serverName
					+ " (" + m_deviceName + " " + THREAD_NAME_SUFFIX + ")");
		}
	
		public void run() {
			if (null == m_is) {
				return;
			}
			try {
				while (true) {
					// Each byte becomes one char with no charset decoding, so a multi-byte
					// character is logged as several chars.
					int c = m_is.read();
					if (-1 == c) {
						break;
					}
					appendCharToLogFile((char)c);
				}
			}
			catch (IOException e) {
			}
			catch (Throwable e)
			{
				Logger.LOG.debug(e.getLocalizedMessage());
			}
			// Writes out a final line that had no trailing newline before closing the device.
			if (m_buffer.length() > 0) {
				appendLineToLogFile();
			}
			closeLog();
		}
	
		/**
		 * Only '\n' ends a line, so a '\r' before it stays in the logged text.
		 */
		private void appendCharToLogFile(char ch) {
			if ('\n' == ch) {
				appendLineToLogFile();
			}
			else {
				m_buffer.append(ch);
			}
		}
	
		public void appendLineToLogFile() {
			try {
				// The device is created on the first line, so a stream that ends without output
				// never opens a log.
				if (m_device == null) {
					Admin.MutableState state = Admin.State.Make.state();
					state.deviceInfo().process(m_serverName);
					state.name(m_deviceName);
					state.config().active(true);
					state.config().importance(Imp.XS);
					state.config().logdir(m_loggingDir);
					// The mask keeps every AssignMask bit except LogLevel.
					state.config().assignMask(
							Config.AssignMask.All.mask() &
							~Config.AssignMask.LogLevel.mask());
					state.config().alwaysClose(true);
					m_device = new Admin.MutableDevice(state);
				}
				TraceLog.XL.device(m_device).println(m_buffer.toString());
				// Cleared even when the line is empty, so the next line starts fresh; if println
				// throws, the buffer is kept and joined to the next line.
				m_buffer.setLength(0);
			}
			catch (Throwable t) {
				Logger.LOG.debug(t);
			}
		}
	
		private void closeLog() {
			if (null == m_device) {
				return;
			}
			try {
				m_device.destroy();
			}
			catch (Throwable t) {
				Logger.LOG.debug(t.getLocalizedMessage());
			}
			m_device = null;
		}	
	}

    
}
