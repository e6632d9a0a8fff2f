// Stand-in (stubs/) for the CORBA policy override kinds.
package com.crystaldecisions.thirdparty.org.omg.CORBA;

public class SetOverrideType
{
    /**
     * CORBA also defines SET_OVERRIDE; this stub has only this one.
     */
    public static final SetOverrideType ADD_OVERRIDE = new SetOverrideType();
}
