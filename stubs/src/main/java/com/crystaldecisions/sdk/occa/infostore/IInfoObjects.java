// Stand-in (stubs/) for the SDK's collection of info objects.
package com.crystaldecisions.sdk.occa.infostore;

import java.util.List;

public interface IInfoObjects extends List<IInfoObject>
{
    /** Adds a copy of the object, of the same plug-in type, and returns the copy. */
    IInfoObject copy(IInfoObject obj, int flags);
}
