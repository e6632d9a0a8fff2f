package com.torvevia.cad.idl;

/**
 * Out parameter of QueryServerStates (IDL holder).
 */
public final class CADServerStatesHolder
{
    /**
     * An IDL out parameter: the callee sets value and the caller reads it after the call.
     */
    public CADServerState[] value;
}
