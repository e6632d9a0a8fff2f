/*
 * A CAD thread initialised with a node name, a bin directory and a CMS list; the list can be
 * replaced later, and scheduleUpdate reports its result as a boolean.
 */
package com.torvevia.cad.interfaces;

import java.util.List;

public interface ISLDScheduler extends ICADThread
{    
    public boolean init(final String nodeName, final String binDir, final List<String> cmss);

    public void setCMSNames(final List<String> cmss);
    
    public boolean scheduleUpdate();
    
    
}
