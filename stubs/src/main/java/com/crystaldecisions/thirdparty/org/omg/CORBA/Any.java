// Stand-in (stubs/) for a CORBA any, holding the one value type the agent inserts.
package com.crystaldecisions.thirdparty.org.omg.CORBA;

public class Any
{
    /**
     * Keeps only the ulong value and no type code; unlike a CORBA any, nothing can be extracted
     * from it.
     */
    int m_ulong;

    public void insert_ulong(int value)
    {
        m_ulong = value;
    }
}
