/*
 * Sets IS_WINDOWS once when the class loads, to true when the lowercased os.name contains "win".
 * It is false otherwise, and when os.name is absent an error is logged through LOG.
 */
package com.torvevia.cad.utils;

import java.util.Locale;

/**
 * Simple operating system checks.
 */
public
class OSUtils
{
    public static boolean IS_WINDOWS;

    static
    {
        String osname = System.getProperty("os.name");
        if (osname == null) {
            Logger.LOG.error(Logger.TEXT.UNRECOGNIZED_VALUE, "osname", "<null>");
            IS_WINDOWS = false;
        }
    
        else {
            osname = osname.toLowerCase(Locale.ENGLISH);
            if (osname.indexOf("win") != -1) {
                IS_WINDOWS = true;
            }
            else {
                IS_WINDOWS = false;
            }
        }
    } // EO static init
    
} // EO OSUtils
