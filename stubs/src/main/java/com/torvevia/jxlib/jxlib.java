// Stand-in (stubs/) for the native helper library: nothing native to load here.
package com.torvevia.jxlib;

public class jxlib
{
    /** Returns 0: the stand-in needs no native setup. */
    public static int init(String[] args)
    {
        return 0;
    }
}
