/*
 * A CAD thread initialised with its owning CAD, a port number, and an input and an output stream.
 */
package com.torvevia.cad.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

public interface IConsoleAgent extends ICADThread
{        
    public int init(final ICAD cad, final int nPort, final InputStream in,
            final OutputStream out );
}
