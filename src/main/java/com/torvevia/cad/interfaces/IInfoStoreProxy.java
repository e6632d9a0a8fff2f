package com.torvevia.cad.interfaces;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.List;

public interface IInfoStoreProxy
{    
    /**
     * define state of querying from infostore.
     */
    public enum QueryStateEnum
    {
        Normal,                      // 0. query from infostore normally
        ReturnNULLResultset,         // 1. query returns null infoobjects
        ReturnEmptyResultset,        // 2. query returns empty infoobjects
        ReturnEachResultAsNULL,      // 3. query returns each result as null
        ReturnEachResultAsEmpty,     // 4. query returns each result as empty
        InfoStoreIsNull,             // 5. infostore is null (not connected)
        SessionExpired,              // 6. session expired since last connection
        SessionDoesNotExist,         // 7. session very first connect or disconnected.
        OtherSDKException,           // 8. received other sdk exception
        EachQueryIsInvalid,          // 9. query is invalid query
        QuerySetIsNull,              // 10. query set is null.
        QuerySetIsEmpty,             // 11. query set is empty.
        EachQueryIsNull,             // 12. query returns null query
        EachQueryIsEmpty,            // 13. query returns empty query
        ReturnCustomResults,         // 14. returns infoobjects set by clients.
        ThrowError,                  // 15. throw an error
        ThrowRunTimeException,       // 16. throw an exception
        ThrowNonRunTimeException,    // 17. throw an exception
    };
    
    /**
     * The flag chooses whether batched queries are sent as one query.
     */
    public int init(final List<String> cms, boolean bSupportOneQuery);

    public void clear();

    public IInfoObjects query(final String query) throws SDKException;

    /**
     * Returns one result per query, in the same order as the input array.
     */
    public IInfoObjects[] query(final String[] queries) throws SDKException;     

    public void Commit(final IInfoObjects infoobjects) throws SDKException;

    /**
     * Returns an int status; pair every call with ReleaseInfoStoreConnection.
     */
    public int GetInfoStoreConnection();
    
    public void ReleaseInfoStoreConnection();

    public String GetNameServer();    
    
    public void SetCMSNames( final List<String> cms);
    
    public void SetQueryState(QueryStateEnum state);
    
    /**
     * Used only when the query state is ReturnCustomResults.
     */
    public void SetCustomResults(IInfoObjects[] infoobjs);
    
    public IInfoStore GetInfoStore();
    
    public boolean IsConnected();

    public IInfoObjects[] newCollectionSet( final int nSize );

    public IInfoObjects newCollection();
    
}
