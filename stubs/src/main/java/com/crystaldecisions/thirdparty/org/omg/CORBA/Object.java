// Stand-in (stubs/) for a CORBA object reference.
package com.crystaldecisions.thirdparty.org.omg.CORBA;

public interface Object
{
    /** Whether the object no longer exists; throws TRANSIENT when its server cannot be reached. */
    boolean _non_existent();

    Object _set_policy_override(Policy[] policies, SetOverrideType set_add);
}
