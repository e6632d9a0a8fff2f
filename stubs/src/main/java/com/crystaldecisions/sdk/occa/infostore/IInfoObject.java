// Stand-in (stubs/) for the SDK's info object: an object of the store, held in a property bag.
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.properties.IProperties;

import java.util.Date;

public interface IInfoObject
{
    String getCUID();

    Date getUpdateTimeStamp();

    IProperties properties();

    String getTitle();

    int getID();
}
