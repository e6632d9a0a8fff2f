package com.torvevia.cad.utils;

import com.torvevia.jxlib.Win32;

import java.lang.reflect.Field;

/**
 * Obtains the OS process id of a Process by reading its private
 * implementation fields through reflection: the process handle on
 * Windows, the "pid" field elsewhere.
 */
public
class ProcessUtils
{
    /**
     * Returns 0 for a null process or when the field read fails; the failure is logged at debug
     * level.
     */
    public static
    int GetPID(Process process)
    {
        if (process == null) {
            return 0;
        }
        
        int pid = 0;
        
        try {
            if (OSUtils.IS_WINDOWS) {
                Field field = process.getClass().getDeclaredField("handle");
                field.setAccessible(true);
                // On Windows the "handle" field holds a native process handle, and Win32 turns
                // that handle into the pid.
                long hProcess = field.getLong(process);
                pid = Win32.GetProcessId(hProcess);
            }
            
            else { // Unix
                Field field = process.getClass().getDeclaredField("pid");
                field.setAccessible(true);
                pid = field.getInt(process);
            }
        } catch (Throwable ignore) {
            Logger.LOG.debug(ignore);
        }
        
        return pid;
    }
}
