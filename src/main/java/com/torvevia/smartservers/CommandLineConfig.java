/*
 * Turns the agent's argument array into the public fields below. init walks the arguments in
 * pairs: it normalizes each "-option", skips the options that Logger.init reads, maps "port" to
 * bindspec, finds the matching m_ field by reflection, and converts the next argument by that
 * field's type. A field that no argument names keeps its default. An unknown option is logged and
 * skipped alone, so its value is then read as an option and logged too. An option with no argument
 * after it ends parsing.
 */
package com.torvevia.smartservers;

import com.torvevia.cad.utils.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The agent's command-line options. Each option is "-" followed by a field name without its
 * "m_" prefix, matched without case and without underscores, and is followed by its value;
 * booleans take true or false, and -cmsNames takes a comma separated list.
 */
public class CommandLineConfig
{
    /**
     * The console streams that -traceconsole may name; parseTraceConsole converts their names to
     * this enum.
     */
    public enum Stream { STDOUT, STDERR }

    public String m_name = null;
    public String m_hostname = null;
    public String m_bindspec = null;
    public String m_ipv6 = null;
    public boolean m_numericip = false;
    public int m_threads = 0;
    public String m_protocol = null;
    public String m_ssl_certdir = null;
    public String m_ssl_cert = null;
    public String m_ssl_trustedcert = null;
    public String m_ssl_key = null;
    public String m_ssl_key_passphrase = null;
    public int m_debug_port = 0;
    public boolean m_cascadeShutdown = true;
    public boolean m_pingBeforeConnect = true;
    public int m_pollseconds = 0;
    public boolean m_autoboot_servers = true;
    public String m_bootstrapFilePath = null;
    public String m_dbinfoFilePath = null;
    public String m_piddir = null;
    public String m_pidfile = null;
    /**
     * Repeated -cmsNames options add to this list; they never replace it.
     */
    public List<String> m_cmsNames = new ArrayList<String>();
    /**
     * Starts at -1, and setField parses signed numbers, so "-stoptimeoutseconds -1" sets it back
     * to -1. The value is taken even though it begins with "-".
     */
    public long m_stoptimeoutseconds = -1;
    public long m_siastoptimeoutseconds = 15;
    public long m_recycletimeoutseconds = 60;
    public int m_stopcount = 5;
    public int m_stopminutes = 60;
    public boolean m_waitOnKillServer = false;
    /**
     * Starts empty; each -traceconsole replaces the whole set instead of adding to it.
     */
    public Set<Stream> m_trace_console = EnumSet.noneOf(Stream.class);

    // Read by Logger.init from the same arguments; -name is read by both.
    private static final List<String> LOGGER_OPTIONS = Arrays.asList(
            "trace", "loggingpath", "traceinipath", "facility", "sysloghostname", "tracesdk");

    public void init(String[] args)
    {
        // A null array leaves every field at its default.
        if (args == null)
            return;
        for (int i = 0; i < args.length; i++)
        {
            String option = args[i].trim();
            // The next argument is the candidate value even when it starts with "-". Only the
            // logger branch below looks at hasValue.
            String value = (i + 1 < args.length) ? args[i + 1] : null;
            boolean hasValue = value != null && !value.startsWith("-");
            // A token without a leading "-" gets a null key and is reported as unrecognized below.
            String key = option.startsWith("-") ? normalize(option.substring(1)) : null;
            // Logger options consume their value only when it does not begin with "-". So "-trace
            // -name x" skips just "-trace", and "-name x" is still parsed here.
            if (key != null && LOGGER_OPTIONS.contains(key))
            {
                if (hasValue)
                    i++;
                continue;
            }
            // "-port 6410" therefore sets m_bindspec to "6410".
            if ("port".equals(key))
                key = "bindspec";
            Field field = (key == null) ? null : findField(key);
            if (field == null)
            {
                Logger.LOG.warn(Logger.TEXT.UNRECOGNIZED_COMMAND_LINE_OPTION, option);
                continue;
            }
            // value is null only for the last argument, so this break ends a loop that was already
            // at its end.
            if (value == null)
            {
                Logger.LOG.warn(Logger.TEXT.UNACCEPTED_VALUE, option, "<null>");
                break;
            }
            // The value is consumed before conversion, so a bad value is skipped with its option
            // and is not read as the next option.
            i++;
            try
            {
                setField(field, value);
                Logger.LOG.info(Logger.TEXT.SETTING, option, value);
            }
            catch (Exception e)
            {
                // The conversion throws before any assignment, so the field keeps its earlier
                // value.
                Logger.LOG.warn(Logger.TEXT.UNACCEPTED_VALUE, option, value);
            }
        }
    }

    /**
     * Parses "stdout", "stderr" or both, comma separated, without case; other names are
     * logged and ignored. The returned set may be changed by the caller.
     */
    public static Set<Stream> parseTraceConsole(String s)
    {
        // A new set on each call, which is why the caller may change it.
        Set<Stream> streams = EnumSet.noneOf(Stream.class);
        // "stdout, STDERR" yields both streams. An empty piece such as the one in "stdout," fails
        // valueOf and is logged.
        for (String name : s.split(","))
        {
            name = name.trim();
            try
            {
                streams.add(Stream.valueOf(name.toUpperCase(Locale.ENGLISH)));
            }
            catch (IllegalArgumentException e)
            {
                Logger.LOG.warn(Logger.TEXT.IGNORED_UNKNOWN_STREAM, name);
            }
        }
        return streams;
    }

    private static String normalize(String name)
    {
        // Both "-SSL_CertDir" and "-sslcertdir" become "sslcertdir", the key that m_ssl_certdir
        // gives.
        return name.replace("_", "").toLowerCase(Locale.ENGLISH);
    }

    private Field findField(String key)
    {
        // getFields returns only public fields, so the private LOGGER_OPTIONS list is never a
        // candidate.
        for (Field field : CommandLineConfig.class.getFields())
        {
            if (field.getName().startsWith("m_") && normalize(field.getName().substring(2)).equals(key))
                return field;
        }
        return null;
    }

    /**
     * Chooses the conversion by the field's declared type; any other type, here String, takes the
     * raw value.
     */
    private void setField(Field field, String value) throws IllegalAccessException
    {
        Class<?> type = field.getType();
        if (type == int.class)
            field.setInt(this, Integer.parseInt(value.trim()));
        else if (type == long.class)
            field.setLong(this, Long.parseLong(value.trim()));
        else if (type == boolean.class)
        {
            // Boolean.parseBoolean turns any text other than "true" into false, so other words are
            // rejected here instead of silently clearing the flag.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
                throw new IllegalArgumentException(value);
            field.setBoolean(this, Boolean.parseBoolean(value));
        }
        else if (type == List.class)
        {
            // m_cmsNames is the only List field. "a,,b " adds "a" and "b", because blank pieces
            // are dropped.
            for (String name : value.split(","))
            {
                if (name.trim().length() > 0)
                    m_cmsNames.add(name.trim());
            }
        }
        else if (type == Set.class)
            m_trace_console = parseTraceConsole(value);
        else
            field.set(this, value);
    }
}
