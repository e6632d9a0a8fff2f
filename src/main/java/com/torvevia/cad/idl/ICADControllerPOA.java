package com.torvevia.cad.idl;

import com.crystaldecisions.thirdparty.org.omg.PortableServer.Servant;

/**
 * Skeleton of the controller interface that the CMS calls: the ORB dispatches each request
 * by its operation name.
 */
public abstract class ICADControllerPOA extends Servant
{
    public abstract void Notify(int i_reserved);

    public abstract void QueryServerStates(String[] i_cuids, CADServerStatesHolder o_results);

    public void _invoke(String operation)
    {
        // Only Notify is dispatched here, always with 0 as its reserved argument; any other
        // operation name throws.
        if ("Notify".equals(operation))
            Notify(0);
        else
            throw new UnsupportedOperationException(operation);
    }
}
