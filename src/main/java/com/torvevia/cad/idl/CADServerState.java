package com.torvevia.cad.idl;

/**
 * One server's state as the controller reports it (IDL struct).
 */
public final class CADServerState
{
    /**
     * State codes are plain ints; this struct gives them no names.
     */
    public int actualState;
    public int expectedState;
    public String filepath;
    public String workingdir;
    public String args;
    public String[] argv;
    /**
     * Pairs with exitCode, since an int field cannot be null to mark that no code exists.
     */
    public boolean hasExitCode;
    public int exitCode;
    public EnvNameValuePair_struct[] env;
    public int resId;
    public String[] substStrings;
}
