/*
 * A Runnable lifecycle contract, extended by the CAD component interfaces, that adds start,
 * finishnow, joinon and clear.
 */
package com.torvevia.cad.interfaces;

public interface ICADThread extends Runnable {
    public void start();
    
    public void run();
    
    public int finishnow();
    
    public int joinon();
    
    public void clear();
}
