/*
 * An abstract CORBA servant built on the IDL-generated ICADControllerPOA skeleton, which
 * subclasses initialise with the process manager, info store agent and config.
 */
package com.torvevia.cad.interfaces;

import com.torvevia.cad.idl.ICADControllerPOA;
import com.torvevia.smartservers.CommandLineConfig;

public abstract class ICADServant extends ICADControllerPOA
{    
        public abstract int init( IProcessManager processManager,
            IInfoStoreAgent infoStoreAgent,
            final CommandLineConfig cfg );

    public abstract int finishnow();

    /**
     * Returns the servant's Interoperable Object Reference as a string.
     */
    public abstract String GetIOR();
}
