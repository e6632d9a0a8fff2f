/*
 * Lists the run states a managed server can be in and maps each to an integer code, through a
 * static helper or the instance method that calls it.
 */
package com.torvevia.cad.interfaces;

public enum ActualRunState
{
    Invalid,
    NotStarted,
    Running,
    Stopping,
    StoppedLaunchFailed,
    Stopped,
    StoppedFailed;

    /**
     * Invalid reaches the default branch and yields -1, and no state maps to 1; a null argument
     * throws NullPointerException from the enum switch.
     */
    public static int toInteger(ActualRunState s)
    {
        switch (s)
        {
        case NotStarted:
            return 0;
        case Running:
            return 2;
        case Stopping:
            return 3;
        case StoppedLaunchFailed:
            return 4;
        case Stopped:
            return 5;
        case StoppedFailed:
            return 6;
        default:
            return -1;
        }
    }
    
    public int toInteger()
    {
        return toInteger(this);
    }
}
