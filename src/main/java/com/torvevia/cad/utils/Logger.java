/*
 * Wraps a logging-framework logger so that messages are chosen by a TEXT key, looked up in a
 * resource bundle and filled in with MessageFormat. init merges two environment variables with the
 * command line and turns the recognized options into system properties read by the logging
 * provider and the trace configuration. It reconfigures the provider twice, once before and once
 * after the log level is settled, and then creates the two shared instances. LOG uses the
 * locale-neutral bundle with no prefixes. SYSLOG uses a bundle for the default locale, found
 * through a class loader over language-pack jars, and carries node and user name prefixes on
 * Windows only. LOG and SYSLOG stay null until init assigns them, so init has to run before any
 * other code logs through them.
 */
package com.torvevia.cad.utils;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.foundation.logging.log4j.Log4jProvider;
import com.crystaldecisions.thirdparty.com.ooc.OB.Net;
import com.sap.tracelog.Admin;
import com.sap.tracelog.Config;
import com.sap.tracelog.MutableConfig;
import com.sap.tracelog.log4j.Log4jLevelMapping;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * Logger wrapper
 * The formatting logging methods catch any exception raised while formatting or logging.
 */
public
class Logger
{
    // =======================================================================
    // Public Definitions

    public static Logger LOG = null;
    /**
     * Built by init with the localized bundle and the node and user prefixes. It stays null if
     * init fails before reaching its assignment, because that failure is caught and only printed.
     */
    public static Logger SYSLOG = null;

    /**
     * The level names are compared case-insensitively against the token after -trace and against
     * the level read from the trace admin. The chosen name then becomes both the threshold
     * property and the head of the appender list.
     */
    public static final String LOGLEVEL_DEBUG = "DEBUG";
    public static final String LOGLEVEL_INFO  = "INFO";
    public static final String LOGLEVEL_WARN  = "WARN";
    public static final String LOGLEVEL_ERROR = "ERROR";
    public static final String LOGLEVEL_FATAL = "FATAL";

    /**
     * Editing or adding a new log message is a two step process. 
     * First you must define a new enumerator (with some meaningful name), 
     * and then you must update the resource .properties file
     * with a text that matches the enumerator's name EXACTLY.
     * 
     * Resource message formatting supports arguments, which look like {0}, {1}, etc.
     * See the javadocs on java.text.MessageFormat for details.
     */
    public
    enum TEXT
    {
        // Composite generic status entries (contain insert fields)
        ECHO,
        /**
         * Every plain-String overload below logs through ECHO with the string as argument {0}.
         * Whatever ECHO's resource text does with {0} therefore decides how those messages appear.
         */
        EQUALS,
        USING,
        SETTING,
        UPDATING,
        CHANGING_TO,
        CHANGING_FROM_TO,
        ADDING,
        ADDING_TO,
        IS_NULL,
        IS_EMPTY,
        IS_A_DUPLICATE,
        NOT_FOUND,
        UNRECOGNIZED_VALUE,
        UNACCEPTED_VALUE,

        // CommandLine
        UNRECOGNIZED_COMMAND_LINE_OPTION,
        IGNORED_COMMAND_LINE_OPTION,
        INVALID_BOOTSTRAP_LINE,
        WRITING_EMPTY_BOOTSTRAP_FILE,

        BOOTSTRAPFILE_MISSING_CADCUID,
        BOOTSTRAPFILE_MISSING_NODEAUTHID,
        BOOTSTRAPFILE_MISSING_REQUIRED_OBJECTS,
        
        // CAD lifecycle
        INITIALIZING,
        INIT_FAILED,
        INIT_FAILED_FROM,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        WAITING,
        EXITING,
        FATAL_CANT_START,
        SERVER_STOPPED_NORESTARTCALC,
        SERVER_STOPPED_YESRESTARTCALC,
        JXLIB_INIT_FAILURE,
        CAD_PID,
        REQUESTING_SHUTDOWN,
        REQUEST_SHUTDOWN_SUCCEEDED,
        REQUEST_SHUTDOWN_FAILED,
        INVALID_PATH,
        NO_PATH_FOR_CMS,
        NO_AUTOBOOT_CMSS_FOUND,
        NO_LOCAL_CMSS_FOUND,
        STOPPING_NATIVE_PROCESS,

        // NCSConfig
        READING_FILE,
        READING_FILE_DONE,
        WRITING_FILE,
        WRITING_FILE_DONE,
        FILE_NON_EXISTANT,
        FILE_NOT_READ_WRITABLE,
        FILE_NOT_LOCKABLE,
        
        // CMSData
        INFOSTORE_CONNECTION,
        INFOSTORE_CONNECTION_1ST_TIME,
        INFOSTORE_ABSENT_CONNECTION,
        INFOSTORE_ABSENT_CONNECTION_1ST_TIME,
        INFOSTORE_CONNECTION_RETRY,
        QUERYING,
        QUERY_SUCCEEDED,
        QUERY_FAILED,
        QUERY_ERROR_RESULTSET_SIZE,
        QUERY_ERROR_RESULT_SIZE,
        QUERY_SUCCESS_RESULT_SIZE,
        QUERY_ERROR_NULL_RESULT,
        NAME_IS_EMPTY,
        FRIENDLY_NAME_IS_EMPTY,
        SERVER_ABBREVIATION_IS_EMPTY,
        REMOTE_CMS_LIST_IS_EMPTY,
        ORPHANED_CMS_FOUND,
        ZERO_SERVERPROFILES,
        PLACEHOLDERS_OBJECTS_NOT_FOUND,
        TRIGGERING_AUTOBOOT,
        TRIGGERING_AUTOBOOT_FOR_CMS,

        // Native processes
        LAUNCHING,
        CONNECTING_TO,
        CONNECT_FAILED,
        CONNECTED_TO,
        PINGING,
        PING_SUCCEEDED,
        PING_FAILED,
        RESTART_REQUESTED,
        PROCESS_CAME_ONLINE,
        ENV_DELETE,
        ENV_OVERWRITE,
        ENV_PREFIX,
        ENV_SUFFIX,
        ENV_OVERWRITE_DUPLICATE,
        CLOSING_STDIN,
        CLOSING_STDOUT,
        CLOSING_STDERR,
        TIMEDOUT_STARTING_TERMINATING,
        TIMEDOUT_STARTING_NOTTERMINATING,
        TIMEDOUT_STOPPING,
        TIMEDOUT_PLACEHOLDER_CMS,
        SSL_USING_PROTOCOL,
        SSL_USING_CERTDIR,
        SSL_USING_CERT,
        SSL_USING_TRUSTED_CERT,
        SSL_USING_KEY,
        SSL_USING_KEY_PASSPHRASE,

        CMDLINE_AGGREGATED_JAVAARGS,
        CMDLINE_AGGREGATED_JAVAJOBSERVERARGS,
        CMDLINE_NOTAGGREGATED_JAVAARGS,
        CMDLINE_NOTAGGREGATED_JAVAJOBSERVERARGS,

        
        REQUESTING_PROCESS_TERMINATION,
        FORCING_PROCESS_TERMINATION,

        FILEPATH_IS_EMPTY,

        // Server states
        SERVER_STARTED,
        SERVER_START_FAILED,
        SERVER_STOPPED,
        SERVER_STOP_UNEXPECTED,
        SERVER_RECYCLED,
        PRELAUNCHED_SERVER_STOPPED,
        SERVER_FAILED,
        
        AUTOBOOTING_CMS,
        NO_AUTOBOOT_CMS_AVAILABLE,
        RESET_SERVER_FAILED_STATE,

        // CAD Startup
        CAD_FAILED_TO_INIT_BAD_BINDSPEC,
        CAD_FAILED_TO_INIT_SERVANT,
        CAD_FAILED_TO_INIT_DBINFO_FILE_NOT_ACCESSIBLE,
        CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_NOT_ACCESSIBLE,
        CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_NOT_ACCESSIBLE2,
        CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_IS_INVALID,
        CAD_FAILED_TO_INIT_BOOTSTRAPFILE_MISSING_CMSINFORMATION,

        // CAD State
        SERVER_EXCESSIVE_OUTPUT_WARNING,
        USING_BACKUP_BOOTSTRAP_FILE,
        MISSING_BACKUP_BOOTSTRAP_FILE,
        MISSING_SERVER_INTELLIGENCE_OBJECTS,
        CAD_RUNNING,
        CAD_STOPPING,
        
        // CMSData State
        ESTABLISHED_CMS_CONNECTION,
        LOST_CMS_CONNECTION,
        CMS_FAILED_AND_NO_CMS_CONNECTION,

        // Prefixes
        NODENAME_PREFIX,
        /**
         * NODENAME_PREFIX and USERNAME_PREFIX are each formatted once in the constructor with the
         * name as {0}. If either key is renamed without changing the properties file, the prefix
         * becomes the missing-entry text.
         */
        USERNAME_PREFIX,

        PROCESS_LAUNCH_FAILURE_NUMBER,
        PROCESS_LAUNCH_DELAY,
        
        SLD_UPDATE_FAILED,

        // Settings
        FILE_READERROR,
        FILE_WRITEERROR,
        NCSDIR_ERROR,
        NO_NCS_CONFIG,
        NO_AGENT_PROFILE,
        IGNORED_UNKNOWN_STREAM,
        /**
         * A key added here without a matching entry in the properties file is not a compile error;
         * toString then returns the missing-entry description instead of a message.
         */
        LAST_ONE;

        /** 
         * Gets this entry's text from the default resource bundle.
         * On failure, returns a text describing the problem instead.
         * 
         * @return the resource text, or an error description
         */        
        @Override
        public
        String toString()
        {
            // Reads the static bundle, not an instance's bundle. Until init loads the
            // locale-neutral bundle this returns "Missing resource file.", and afterwards it never
            // reflects SYSLOG's localized text.
            return this.toString(s_resource);
        }

        public
        String toString(ResourceBundle resource)
        {
            // This default is what comes back when no bundle is given.
            String s = "Missing resource file.";
            
            if (resource == null) {
                return s;
            }
            
            try {
                // The lookup key is exactly the constant's name, so TEXT.STARTED reads the
                // property "STARTED".
                s = resource.getString(this.name());
            } catch (MissingResourceException ex) {
                // A missing key produces a descriptive text instead of an exception. formatString
                // therefore still receives a pattern, and the log call goes ahead with that text.
                s = "Missing resource entry for " + this.name() + ": "
                        + ex.getLocalizedMessage();
            } catch (Throwable ignore) {
                // Any other failure, such as the ClassCastException getString raises for a
                // non-String value, returns the exception's message, which can be null.
                s = ignore.getLocalizedMessage();
            }
            return s;
        } // EO toString(ResourceBundle)
        
    } // EO TEXT

    // ====================================================================================================
    // Private members

    private static ResourceBundle s_resource = null;

    // ====================================================================================================
    // Private Methods
    
    private
    String formatLogMessage(TEXT pattern_name, Object... args)
    {
        // The user prefix is prepended first and the node prefix goes in front of it. Each prefix
        // already ends in a line separator, so the output is the node line, then the user line,
        // then the message.
        String s = formatString(pattern_name, args);

        if (m_username_prefix != null) {
            s = m_username_prefix + s;
        }
        if (m_nodename_prefix != null) {
            s = m_nodename_prefix + s;
        }

        return s;
    } // EO formatLogMessage(TEXT, Object...)

    /** 
     * Formats the resource text without the node/user name prefixes.
     */
    private
    String formatString(TEXT pattern_name, Object... args)
    {
        // Uses this instance's bundle, which is why SYSLOG formats localized text while LOG
        // formats locale-neutral text. MessageFormat can throw on a malformed pattern, and the
        // level methods catch that.
        String pattern = pattern_name.toString(m_resource);
        return MessageFormat.format(pattern, args);
    }

    /**
     * Private, so init is the only creator. The prefixes are computed once here and there is no
     * setter that changes them later. A null or empty name leaves its prefix null, and
     * formatLogMessage then adds nothing for it.
     */
    private
    Logger(ILogger logger, ResourceBundle resource, String nodename, String username)
    {
        m_logger = logger;
        m_resource = resource;
        m_nodename = nodename;

        // The platform line separator puts each prefix on its own line ahead of the message.
        String endl = System.getProperty("line.separator");

        if (m_nodename != null && m_nodename.length() > 0) {
            // Example: nodename "n1" gives NODENAME_PREFIX's text with {0} filled in as "n1",
            // followed by the separator. An exception here escapes to init's catch.
            m_nodename_prefix = formatString(TEXT.NODENAME_PREFIX, m_nodename) + endl;
        }

        m_username = username;
        if (m_username != null && m_username.length() > 0) {
            m_username_prefix = formatString(TEXT.USERNAME_PREFIX, m_username) + endl;
        }

    } // EO ctor

    // ====================================================================================================
    // Private members

    private ILogger m_logger = null;
    /**
     * Set to the locale-neutral bundle for LOG and to the localized bundle for SYSLOG.
     */
    private ResourceBundle m_resource = null;

    private String m_nodename = null;
    private String m_username = null;
    /**
     * A null prefix means no prefix is added. The two prefix fields are assigned only in the
     * constructor.
     */
    private String m_nodename_prefix = null;
    private String m_username_prefix = null;
    
    // =========================================================================
    // Public Static methods
    
    public static
    void init(String[] args)
    {
        // this is how it will work:
        // 1) the args[] are checked for log settings
        // a) a bunch of settings are established,
        // b) sometimes bits of these are stored into a 'sys-prop' used by TraceLog
        //    when that code gets init'd
        // 2) the Logger/TraceLog are init'd
        
        try {
            // some values have defaults
            String loggingPath = null;
            String traceiniPath = null;
            String loglevel = null;
            String nodename = null;
            // The user name defaults to the JVM's user name, and no option overrides it.
            String username = System.getProperty("user.name");
            // The facility and host name are written to properties only on non-Windows systems.
            // The host name defaults to the canonical local host and -sysloghostname overrides it.
            String facility = "user";
            String hostname = Net.getCanonicalHost();
            boolean tracesdk = false;

            // Create a new array containing values stored in the system
            // environment variables and the passed-in args values.
            String boe_logger_environment = System.getenv("BOE_LOGGER_ENVIRONMENT") +
                                            " " +
                                            System.getenv("BOE_SIA_LOGGER_ENVIRONMENT");
            // The environment tokens are placed ahead of the command-line arguments. Later
            // occurrences of an option overwrite earlier ones, so the command line wins. Example:
            // the environment gives "-trace INFO" and the command line gives "-trace ERROR", so
            // the level is ERROR. If tokenizing returns null, args is left as passed.
            List<String> logger_args = StringUtils.TokenizeString(boe_logger_environment, null);
            if (logger_args != null) {
                // Sized to hold the environment tokens followed by the original arguments, copied
                // in that order.
                String[] newargs = new String[logger_args.size() + args.length];
                int newIndex = 0;
                for (int logIndex = 0; logIndex < logger_args.size(); ++logIndex) {
                    newargs[newIndex++] = logger_args.get(logIndex);
                }
                for (int argIndex = 0; argIndex < args.length; ++argIndex) {
                    newargs[newIndex++] = args[argIndex];
                }
                args = newargs;
            }

            if ((args != null) && (args.length > 0)) {
                for (int i = 0; i < args.length; i++) {
                    // Only the option token is trimmed. The value tokens read after i++ are used
                    // exactly as given.
                    String s = args[i].trim();
                    
                    // Each value-taking option advances i past its value. If the option is the
                    // last token, its variable keeps its default. Unrecognized tokens are skipped
                    // silently.
                    if (s.compareToIgnoreCase("-loggingpath") == 0) {
                        i++;
                        if (i < args.length) {
                            loggingPath = args[i];
                        }
                    }

                    else if (s.compareToIgnoreCase("-traceinipath") == 0) {
                        i++;
                        if (i < args.length) {
                            traceiniPath = args[i];
                        }
                    }

                    else if (s.compareToIgnoreCase("-name") == 0) {
                        i++;
                        if (i < args.length) {
                            nodename = args[i];
                        }
                    }

                    else if (s.compareToIgnoreCase("-facility") == 0) {
                        i++;
                        if (i < args.length) {
                            facility = args[i];
                        }
                    }

                    else if (s.compareToIgnoreCase("-sysloghostname") == 0) {
                        i++;
                        if (i < args.length) {
                            hostname = args[i];
                        }
                    }

                    else if (s.compareToIgnoreCase("-tracesdk") == 0) {
                        // Takes no value, so it does not advance i.
                        tracesdk = true;
                    }

                    else if (s.compareToIgnoreCase("-trace") == 0) {
                        // specify a level via the next argument
                        i++;
                        // "-trace" as the final token means DEBUG.
                        if (i == args.length) {
                            loglevel = LOGLEVEL_DEBUG;
                        } else {
                            String trace = args[i];
                            if (trace.compareToIgnoreCase(LOGLEVEL_DEBUG) == 0) {
                                loglevel = LOGLEVEL_DEBUG;
                            }
                            
                            else if (trace.compareToIgnoreCase(LOGLEVEL_INFO) == 0) {
                                loglevel = LOGLEVEL_INFO;
                            }
                            
                            else if (trace.compareToIgnoreCase(LOGLEVEL_WARN) == 0) {
                                loglevel = LOGLEVEL_WARN;
                            }
                            
                            else if (trace.compareToIgnoreCase(LOGLEVEL_ERROR) == 0) {
                                loglevel = LOGLEVEL_ERROR;
                            }
                            
                            else if (trace.compareToIgnoreCase(LOGLEVEL_FATAL) == 0) {
                                loglevel = LOGLEVEL_FATAL;
                            }
                            
                            // if the next argument is not a level, assume debug,
                            // but make sure we unprocessed that argument
                            else {
                                // Stepping back lets the next iteration read this token as an
                                // option. Example: "-trace -name n1" sets DEBUG and still sets
                                // nodename to n1.
                                i--;
                                loglevel = LOGLEVEL_DEBUG;
                            }
                        }
                    }
                }
            }

            // This becomes the tracelog.process property. Example: nodename "n1" gives "SIA_n1",
            // and with no -name it stays "SIA".
            String traceName = "SIA";
            if (nodename != null && traceName.length() > 0) {
                traceName += "_" + nodename;
            }
            // These properties are set before the provider is reconfigured below, so that
            // reconfiguration can read them.
            System.setProperty("tracelog.process", traceName);
            System.setProperty("bobj.logging.log4j.config", "log.properties");

            // Only the syslog appender property differs by platform here; both values use DEBUG.
            if (OSUtils.IS_WINDOWS) {
                System.setProperty("businessobjects.cad.syslog", "DEBUG, NTEVENTLOG");
            }

            else {
                System.setProperty("businessobjects.cad.syslog", "DEBUG, UNIXEVENTLOG");
            }

            // this is used to specify where the Tracelog file goes
            if (loggingPath != null) {
                // Set whenever -loggingpath was given, even if empty. The config-file path below
                // is set only when it is non-empty.
                System.setProperty("tracelog.logdir", loggingPath);
            }
            
            if (traceiniPath != null && traceiniPath.length() > 0) {
                System.setProperty("tracelog.configfile", traceiniPath);
            }

            // Store the SIA pid for logging.
            String str_pid = Integer.toString(com.torvevia.jxlib.Process.GetPID());
            // Stores this process's id as a string property for log output.
            System.setProperty("businessobjects.logging.process", str_pid);

            // Use BOBJ logging
            System.setProperty("bobj.logging.provider", Log4jProvider.class.getName());
            // Selects the Log4j-based provider class named above and turns the provider on.
            System.setProperty("bobj.logging", "true");

            // On non-Windows systems the facility and host are handed to the provider. Clearing
            // nodename and username means SYSLOG gets no prefixes there.
            if (!OSUtils.IS_WINDOWS) {
                System.setProperty("businessobjects.logging.facility", facility);
                System.setProperty("businessobjects.logging.hostname", hostname);
                nodename = null;
                username = null;
            }
    
            // -tracesdk turns on debug output from the logging setup itself.
            if (tracesdk) {
                System.setProperty("bobj.logging.debug", "true");
                System.setProperty("log4j.configDebug", "true");
            }

            // The first reconfiguration applies everything set so far. The level-dependent
            // appender and threshold are applied by the second reconfiguration further down.
            LoggerManager.reconfigureProvider();

            // An empty-language locale loads the base bundle. It becomes the static bundle
            // TEXT.toString() reads and LOG's bundle. If it cannot be found, getBundle throws,
            // init's catch reports it, and LOG stays unassigned.
            Locale dev_locale = new Locale("");
            ResourceBundle dev_resources = ResourceBundle.getBundle(
                    "com.torvevia.cad.utils.cadlogger", dev_locale);
            s_resource = dev_resources;

            // Loads localized variants from language-pack jars next to the first classpath entry.
            // Its parent is this class's loader, so the base bundle stays reachable.
            ClassLoader cl = Logger.getLangPackClassLoader();
            Locale locale = Locale.getDefault();

            ResourceBundle localized_resources = ResourceBundle.getBundle(
                    "com.torvevia.cad.utils.cadlogger", locale, cl);
            if (localized_resources == null) {
                localized_resources = dev_resources;
            }

            Admin.MutableDevice main = Admin.MutableDevice.main;
            Admin.MutableDeviceAdmin deviceAdmin = main.deviceAdmin();

            // With an explicit -trace level, the admin gets a copied config carrying that level,
            // the syslog rule is evaluated, and then a second copy is applied.
            if (loglevel != null) {
                // The device config changes only when a modified copy is handed back through
                // config(...).
                MutableConfig config = deviceAdmin.config().copy();
                Log4jLevelMapping.setLevel(config, Level.toLevel(loglevel));

                config.alwaysClose(true);

                // Apply the config change before setting an active rule.
                deviceAdmin.config(config);

                // Evaluates a rule text that selects the syslog sub-unit and marks it active.
                deviceAdmin.eval("[from_subunit(\"com.torvevia.cad.syslog\")] importance = xs; active = true;");
                    
                // Apply a config whose assign mask excludes the log level.
                MutableConfig config1 = deviceAdmin.config().copy();
                // Clears the LogLevel bits from the All mask with a bitwise AND against their
                // complement, so this second config assigns everything except the level.
                config1.assignMask(Config.AssignMask.All.mask() & ~Config.AssignMask.LogLevel.mask());
                deviceAdmin.config(config1);
            }
            else {
                // Without -trace, the level comes from the admin's current configuration, turned
                // into a Log4j level name by the mapping.
                loglevel = Log4jLevelMapping.getLevel(deviceAdmin).toString();
            }
        
            // Example: "INFO" gives "INFO, TraceLog", while "DEBUG" gives "DEBUG, TraceLog,
            // CONSOLE". The comparison ignores case.
            String logappender = loglevel + ", TraceLog";
            if (loglevel.compareToIgnoreCase(LOGLEVEL_DEBUG) == 0) {
                logappender += ", CONSOLE";
            }
            System.setProperty("businessobjects.cad.log", logappender);
            System.setProperty("businessobjects.logging.threshold", loglevel);
            // The second reconfiguration picks up the appender list and threshold that depend on
            // the final level.
            LoggerManager.reconfigureProvider();

            // LOG gets the locale-neutral bundle and no name prefixes.
            Logger.LOG = new Logger(LoggerManager.getLogger("com.torvevia.cad.log"), dev_resources, null, null);
            // On non-Windows systems nodename and username are null here, so SYSLOG has no
            // prefixes.
            Logger.SYSLOG = new Logger(LoggerManager.getLogger("com.torvevia.cad.syslog"), localized_resources, nodename, username);
        } catch (Throwable ex) {
            // output to stderr
            System.err.println(ex.getLocalizedMessage());
            // Any failure is only printed to stderr. init returns normally, and LOG and SYSLOG
            // keep whatever values they had, null if not yet assigned.
            ex.printStackTrace();
        }

    } // EO init(String[])

    /**
     * Determine the ClassLoader for loading the Language Pack resource bundles.
     * 
     * The directory of the first classpath entry is searched for jar files
     * named "<jarname>_*.jar", where <jarname> is the name of that first entry
     * without its ".jar" extension. A URLClassLoader over the matching jars is
     * returned, with this class's ClassLoader as parent.
     * 
     * If anything looks bad here, we simply return this class's ClassLoader.
     */
    private static
    ClassLoader getLangPackClassLoader()
    {
        // Returned whenever the pack directory or jar name can't be worked out.
        ClassLoader cl = Logger.class.getClassLoader();
        String classpath = System.getProperty("java.class.path");
            
        if (classpath == null || classpath.length() == 0) {
            return cl;
        }
        
        // The first classpath entry is taken as the jar whose siblings may hold language packs.
        String[] jars = classpath.split(File.pathSeparator);
        if (jars == null || jars.length == 0) {
            return cl;
        }
        
        if (jars[0] == null || jars[0].length() == 0) {
            return cl;
        }
        
        // Example: "/opt/app/cad.jar" gives the directory "/opt/app", which becomes "/opt/app/"
        // below. A bare "cad.jar" has no parent, so "./" is used.
        File thisjar = new File(jars[0]);
        String dir = thisjar.getParent();
        
        if (dir == null || dir.length() == 0) {
            dir = "./";
        }
        else if (dir.endsWith("/") || dir.endsWith("\\")) {
            // already ends with a separator
        }
        else {
            // unix/windows
            dir += '/';
        }
        
        String jarname = thisjar.getName();
        if (jarname == null) {
            return cl;
        }
        String jarext = ".jar";
        // Strips the extension, so "cad.jar" becomes "cad". An entry without ".jar" keeps its full
        // name.
        if (jarname.endsWith(jarext)) {
            jarname = jarname.substring(0, jarname.length() - jarext.length());
        }
        
        // Pattern.quote makes the name match literally. With jarname "cad", "cad_de.jar" matches,
        // while "cad.jar" and "cad_.jar" do not, because ".+" needs at least one character.
        String regex_pattern = "^" + Pattern.quote(jarname) + "_.+[.]jar$";
        // File.list returns null when the path is not a readable directory.
        String fileNames[] = new File(dir).list();
        if (fileNames == null) {
            return cl;
        }
        
        List<URL> urls = new ArrayList<URL>();
        for (String fileName : fileNames) {
            if (Pattern.matches(regex_pattern, fileName)) {
                try {
                    String s = "file:" + new File(dir + fileName).getAbsolutePath();
                    // Turns Windows separators into forward slashes. Example: "C:\app\cad_de.jar"
                    // becomes "file:C:/app/cad_de.jar".
                    s = s.replace('\\', '/');
                    urls.add(new URL(s));
                } catch (MalformedURLException ignore) {
                    // skip files that can't be turned into a URL
                } 
            }
        }
        
        URL[] url_arr = urls.toArray(new URL[0]);
        
        // Built even when no jars matched; an empty URL list simply delegates everything to the
        // parent loader.
        return new URLClassLoader(url_arr, cl);
    }

    // =========================================================================
    // instance methods
    
    public
    boolean isDebugEnabled()
    {
        // Lets callers skip building expensive arguments when debug output is off.
        return m_logger.isDebugEnabled();
    }
    
    public
    void debug(Throwable e)
    {
        // The throwable is converted to a string before the debug-enabled check inside debug(TEXT,
        // ...), so that conversion runs even when debug is off.
        String s = StringUtils.toString(e);
        this.debug(TEXT.ECHO, s);
    }
    
    public
    void debug(String s)
    {
        // The string is passed as an argument, not as the pattern, so braces or quotes inside it
        // are not parsed by MessageFormat.
        this.debug(TEXT.ECHO, s);
    }

    public
    void debug(TEXT pattern_name, Object... args)
    {
        // Checking the level first skips the bundle lookup and formatting when the message would
        // be dropped anyway.
        if (!m_logger.isDebugEnabled()) {
            return;
        }
        
        try {
            // Formatting and the call to the wrapped logger share one try, so a bad pattern or a
            // failing appender never reaches the caller.
            String s = this.formatLogMessage(pattern_name, args);
            m_logger.debug(s);
        } catch (Throwable ignored) {
            // ignore any problems logging to a local i18n resource
        }
    }

    public
    boolean isInfoEnabled()
    {
        return m_logger.isInfoEnabled();
    }

    public
    void info(String s)
    {
        this.info(TEXT.ECHO, s);
    }


    public
    void info(TEXT pattern_name, Object... args)
    {
        // The same pattern as debug: check the level, then format with prefixes, then log, and
        // swallow any failure.
        if (!m_logger.isInfoEnabled()) {
            return;
        }

        try {
            String s = this.formatLogMessage(pattern_name, args);
            m_logger.info(s);
        } catch (Throwable ignored) {
            // ignore any problems logging to a local i18n resource
        }
    }

    public
    void warn(String s)
    {
        this.warn(TEXT.ECHO, s);
    }

    public
    void warn(TEXT pattern_name, Object... args)
    {
        // Uses the wrapped logger's warn check, so the threshold set in init decides whether
        // formatting happens.
        if (!m_logger.isWarnEnabled()) {
            return;
        }

        try {
            String s = this.formatLogMessage(pattern_name, args);
            m_logger.warn(s);
        } catch (Throwable ignored) {
            // ignore any problems logging to a local i18n resource
        }
    }

    public
    void error(String s)
    {
        this.error(TEXT.ECHO, s);
    }

    public
    void error(TEXT pattern_name, Object... args)
    {
        // Returns before formatting when error output is disabled.
        if (!m_logger.isErrorEnabled()) {
            return;
        }
        
        try {
            String s = this.formatLogMessage(pattern_name, args);
            m_logger.error(s);
        } catch (Throwable ignored) {
            // ignore any problems logging to a local i18n resource
        }
    }

    public
    void fatal(String s)
    {
        this.fatal(TEXT.ECHO, s);
    }

    public
    void fatal(TEXT pattern_name, Object... args)
    {
        // The fatal variant follows the same check-format-log order as the other levels.
        if (!m_logger.isFatalEnabled()) {
            return;
        }
        
        try {
            String s = this.formatLogMessage(pattern_name, args);
            m_logger.fatal(s);
        } catch (Throwable ignored) {
            // ignore any problems logging to a local i18n resource
        }
    }
    
    public
    void assertTrue(boolean b, String s)
    {
        // A true condition returns at once. On false, the raw string goes to the wrapped logger
        // without prefixes or a resource lookup.
        if (b) {
            return;
        }
        
        // Unlike the level methods, this call is not wrapped in a try, so whatever the wrapped
        // assertTrue throws reaches the caller.
        m_logger.assertTrue(b, s);
    }

} // EO class Logger
