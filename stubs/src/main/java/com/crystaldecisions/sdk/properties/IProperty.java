// Stand-in (stubs/) for one SDK property.
package com.crystaldecisions.sdk.properties;

public interface IProperty
{
    Object getValue();
}
