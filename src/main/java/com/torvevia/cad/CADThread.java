/*
 * Thread base whose helpers ignore InterruptedException. sleep() waits on this thread object's
 * monitor until notified, sleep(msec) pauses for that many milliseconds, and joinon joins the
 * thread and returns 0.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.ICADThread;

public abstract class CADThread extends Thread 
        implements com.torvevia.cad.interfaces.ICADThread
{
    public
    CADThread(
            String name
            )
    {
        super(name);
    }
        
    protected void
    sleep()
    {
        synchronized(this) {
            try {
                // Returns when another thread calls notify on this object or interrupts this
                // thread.
                wait();
            } catch (InterruptedException e) {
            }
        }
    }
    
    protected void
    sleep(
            int     msec
            )
    {
        try {
            Thread.sleep(msec);            
        } catch (InterruptedException e) {
        }
    }
    
    public int
    joinon()
    {
        try {
            // An interrupt ends the join early and still gives 0.
            join();
        } catch (InterruptedException e) {
        }
        
        return 0;
    }
}
