// Stand-in (stubs/) for the native Windows helpers, which this stand-in does not have.
package com.torvevia.jxlib;

public class Win32
{
    public static int GetProcessId(long hProcess)
    {
        throw new UnsupportedOperationException("Windows process handles are not supported by this stand-in.");
    }
}
