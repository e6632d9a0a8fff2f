package com.torvevia.smartservers.utils;

import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * Node-level helpers for server objects.
 */
public class NodeUtils
{
    /**
     * The class has no other fields, so every caller can share this one instance.
     */
    private static final NodeUtils s_default = new NodeUtils();

    public static NodeUtils getDefaultNodeUtils()
    {
        return s_default;
    }

    /**
     * Strips what only describes a running process (IOR, pid, alive flag) from a CMS object
     * before it is written to the bootstrap file, which keeps the CMS's configuration only.
     */
    public void prepCMSForBootstrapFile(IServer server)
    {
        // Only the IOR, PID and alive flag are removed; every other property is written as it is.
        IProperties props = server.properties();
        props.removeLocal(PropertyIDs.SI_SERVER_IOR);
        props.removeLocal(PropertyIDs.SI_PID);
        props.removeLocal(PropertyIDs.SI_SERVER_IS_ALIVE);
    }
}
