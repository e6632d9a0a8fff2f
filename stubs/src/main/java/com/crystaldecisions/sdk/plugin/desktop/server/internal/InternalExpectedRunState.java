// Stand-in (stubs/) for the SDK's internal run state of a server deleted from the store.
package com.crystaldecisions.sdk.plugin.desktop.server.internal;

import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;

public class InternalExpectedRunState extends ExpectedRunState
{
    public static final ExpectedRunState DELETED = new InternalExpectedRunState("DELETED", 6);

    private InternalExpectedRunState(String name, int value)
    {
        super(name, value);
    }
}
