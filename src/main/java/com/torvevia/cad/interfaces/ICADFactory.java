/*
 * Builds one new instance of each CAD component interface, so callers get implementations through
 * this factory without naming concrete classes.
 */
package com.torvevia.cad.interfaces;

public interface ICADFactory
{    
    public ICAD newCAD();
    
    public IClusterAgent newClusterAgent();
    public IConsoleAgent newConsoleAgent();
    public IInfoStoreAgent newInfoStoreAgent();
    public IInfoStoreProxy newInfoStoreProxy();
    public IServerManager newServerManager();
    public IProcessManager newProcessManager();
    public ICADServant newCADServant();
    public IProcessAgent newProcessAgent();
    public INativeProcessAgent newNativeProcessAgent();

}
