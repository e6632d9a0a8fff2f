// Stand-in (stubs/) for a changeable tracelog device configuration.
package com.sap.tracelog;

public class MutableConfig extends Config
{
    public void alwaysClose(boolean b) { m_alwaysClose = b; }
    public void assignMask(long mask) { m_assignMask = mask; }
    public void active(boolean b) { m_active = b; }
    public void importance(Imp imp) { m_importance = imp; }
    public void logdir(String dir) { m_logdir = dir; }
    public void level(String level) { m_level = level; }
}
