package com.torvevia.smartservers.utils;

import com.torvevia.smartservers.ServerProfile;

import java.util.Objects;

/**
 * Compares the trace log settings that a server's command line carries.
 */
public class TraceLogServiceUtils
{
    private static final String[] TRACE_OPTIONS = { "-trace", "-loggingpath", "-traceconsole" };

    /** True when both profiles give each trace option the same value, or both leave it out. */
    public static boolean isTraceLogConfigEqual(ServerProfile a, ServerProfile b)
    {
        for (String option : TRACE_OPTIONS)
        {
            // Presence is compared as well as value, so an option given on one side and left out
            // on the other counts as different even when both lookups match.
            if (a.m_config.containsArg(option) != b.m_config.containsArg(option)
                || !Objects.equals(a.m_config.lookupArg(option), b.m_config.lookupArg(option)))
                return false;
        }
        return true;
    }
}
