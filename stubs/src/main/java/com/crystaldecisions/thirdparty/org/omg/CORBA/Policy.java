// Stand-in (stubs/) for a CORBA policy.
package com.crystaldecisions.thirdparty.org.omg.CORBA;

public interface Policy
{
}
