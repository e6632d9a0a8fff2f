// Stand-in (stubs/) for a tracelog device configuration: level, activity, log dir, and which
// fields a configuration assigns when it is applied (the assign mask).
package com.sap.tracelog;

public class Config
{
    public enum AssignMask
    {
        LogLevel, Active, Importance, LogDir, AlwaysClose, All;

        public long mask()
        {
            return (this == All) ? ~0L : 1L << ordinal();
        }
    }

    protected String m_level = "INFO";
    protected boolean m_active = true;
    protected Imp m_importance = null;
    protected String m_logdir = null;
    protected boolean m_alwaysClose = false;
    protected long m_assignMask = AssignMask.All.mask();

    public MutableConfig copy()
    {
        MutableConfig copy = new MutableConfig();
        copy.assign(this, AssignMask.All.mask());
        copy.m_assignMask = m_assignMask;
        return copy;
    }

    /** Takes the fields of another configuration that the mask selects. */
    void assign(Config other, long mask)
    {
        if ((mask & AssignMask.LogLevel.mask()) != 0) m_level = other.m_level;
        if ((mask & AssignMask.Active.mask()) != 0) m_active = other.m_active;
        if ((mask & AssignMask.Importance.mask()) != 0) m_importance = other.m_importance;
        if ((mask & AssignMask.LogDir.mask()) != 0) m_logdir = other.m_logdir;
        if ((mask & AssignMask.AlwaysClose.mask()) != 0) m_alwaysClose = other.m_alwaysClose;
    }

    public String level()
    {
        return m_level;
    }
}
