// Stand-in (stubs/) for the SDK's expected run state of a server (type-safe enum).
package com.crystaldecisions.sdk.plugin.desktop.server;

import java.util.ArrayList;
import java.util.List;

public class ExpectedRunState
{
    private static final List<ExpectedRunState> s_values = new ArrayList<ExpectedRunState>();

    public static final ExpectedRunState INVALID = new ExpectedRunState("INVALID", -1);
    public static final ExpectedRunState STOPPED = new ExpectedRunState("STOPPED", 0);
    public static final ExpectedRunState RUNNING = new ExpectedRunState("RUNNING", 1);
    public static final ExpectedRunState RESTART = new ExpectedRunState("RESTART", 2);
    public static final ExpectedRunState STOPNOW = new ExpectedRunState("STOPNOW", 3);
    public static final ExpectedRunState RECYCLE = new ExpectedRunState("RECYCLE", 4);
    public static final ExpectedRunState UNMANAGED = new ExpectedRunState("UNMANAGED", 5);

    private final String m_name;
    private final int m_value;

    protected ExpectedRunState(String name, int value)
    {
        m_name = name;
        m_value = value;
        s_values.add(this);
    }

    public int toInteger()
    {
        return m_value;
    }

    public String toString()
    {
        return m_name;
    }

    /** The state with this name (without case) or number; INVALID for any other. */
    public static ExpectedRunState fromString(String s)
    {
        for (ExpectedRunState state : s_values)
        {
            if (state.m_name.equalsIgnoreCase(s.trim()) || Integer.toString(state.m_value).equals(s.trim()))
                return state;
        }
        return INVALID;
    }
}
