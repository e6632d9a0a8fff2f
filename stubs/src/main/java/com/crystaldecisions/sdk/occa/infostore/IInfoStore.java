// Stand-in (stubs/) for the SDK's info store service of a CMS session.
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IInfoStore
{
    IInfoObjects query(String query) throws SDKException;

    IInfoObjects[] query(String[] queries) throws SDKException;

    IInfoObjects newInfoObjectCollection();

    void commit(IInfoObjects objs) throws SDKException;
}
