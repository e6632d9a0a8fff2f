// Stand-in (stubs/) for the tracelog writer: each line goes to its device's file, opened for
// appending and closed again for every write.
package com.sap.tracelog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class TraceLog
{
    public static final TraceLog XL = new TraceLog();

    public PrintStream device(final Admin.MutableDevice device)
    {
        return new PrintStream(new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                File file = device.file();
                if (file == null)
                    return;
                try (FileOutputStream out = new FileOutputStream(file, true))
                {
                    out.write(b, off, len);
                }
            }
        }, true);
    }
}
