package com.torvevia.cad.idl;

/**
 * One environment variable of a server (IDL struct).
 */
public class EnvNameValuePair_struct
{
}
