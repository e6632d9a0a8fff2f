// Stand-in (stubs/) for the POA manager, which starts and stops serving requests.
package com.crystaldecisions.thirdparty.org.omg.PortableServer;

import com.crystaldecisions.thirdparty.org.omg.PortableServer.POAManagerPackage.AdapterInactive;

public interface POAManager
{
    void activate() throws AdapterInactive;

    void deactivate(boolean etherealize_objects, boolean wait_for_completion) throws AdapterInactive;
}
