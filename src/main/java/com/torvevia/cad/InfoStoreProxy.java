/*
 * Keeps one connection to a CMS info store, picked from a list of server names, and answers
 * queries through it. A selectable query state can swap the real answer for a null, empty or
 * invalid-input result, or for a thrown error. init or SetCMSNames fills the name list.
 * GetInfoStoreConnection then walks that list, optionally pinging each name, and opens a security
 * session, an enterprise session and the InfoStore service, checking them with one query. A
 * non-null m_infostore is the shared connected flag read by IsConnected, query, Commit and the
 * collection factories. ReleaseInfoStoreConnection and clear reset it.
 */
package com.torvevia.cad;

import com.torvevia.cad.interfaces.IInfoStoreProxy;
import com.torvevia.cad.utils.Logger;
import com.torvevia.cad.utils.NetUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.exception.SDKExceptionCode;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.internal.CEFactory;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.occa.security.internal.SecurityFactory;

import java.util.ArrayList;
import java.util.List;

public class InfoStoreProxy implements IInfoStoreProxy 
{    
    /**
     * Server names are tried in this order; init appends to it, SetCMSNames replaces it and clear
     * empties it.
     */
    private List<String>   m_cmsNames           = new ArrayList<String>();
    private ISecuritySession  m_secsession      = null;
	private IEnterpriseSession m_entsession     = null;
    private IInfoStore m_infostore              = null;
    /**
     * Picks the branch taken in query(String[]); only Normal passes the queries through unchanged.
     */
    private QueryStateEnum m_queryState	        = QueryStateEnum.Normal;
    /**
     * Handed back as-is while the state is ReturnCustomResults.
     */
    private IInfoObjects[] m_custom_results     = null;
    /**
     * Holds the name reported by the last successful connection, and is null while there is none.
     */
    private String  m_nameserver                = null;
    private boolean m_pingBeforeConnect         = true;
    /**
     * Only the ping uses this port; makeServerSession is given the bare name.
     */
    private static int DEFAULT_CMS_PORT         = 6400;

    /**
     * Appends rather than replaces, so calling it with ["a"] and then ["b"] leaves [a, b]. A null
     * list adds nothing, and the method always returns 0.
     */
    public int init(List<String> remoteCMSNames, boolean pingBeforeConnect)
    {
    	if(remoteCMSNames!=null)
            m_cmsNames.addAll(remoteCMSNames);
    	
    	m_pingBeforeConnect     = pingBeforeConnect;

    	return 0;
    }
    
	/**
	 * Returns 0 when connected, either already or now, and -1 when the list is empty or every name
	 * failed. With [a, b] where a fails its ping or throws, b is tried and kept.
	 */
	public int GetInfoStoreConnection()
    {
		// bail if we are already connected
		if(m_infostore != null)
			return 0;

    	Logger.LOG.info(Logger.TEXT.EQUALS, "m_cmsNames.size()",m_cmsNames.size());

		// try each server in the CMS list until one of them connects
		for(String cmsname : m_cmsNames)
		{
        	try 
        	{
                // Clears any name left over from an earlier attempt before this one starts.
                m_nameserver = null;
                
        		if(m_pingBeforeConnect)
        		{
                	Logger.LOG.info(Logger.TEXT.PINGING, cmsname);
    				// A false ping skips the name before any session is created.
    				boolean pingResult = NetUtils.pingHostAddress(cmsname, DEFAULT_CMS_PORT);
    				if(!pingResult)
    				{
    	            	Logger.LOG.info(Logger.TEXT.PING_FAILED, cmsname);
    					continue;
    				}
                	Logger.LOG.info(Logger.TEXT.PING_SUCCEEDED, cmsname);
        		}
        		
			    Logger.LOG.info(Logger.TEXT.CONNECTING_TO, cmsname);
			    // Nothing below may be skipped: m_infostore is what marks the proxy as
			    // connected, so the test query has to pass before the loop stops.
			    m_secsession = SecurityFactory.getFactory().makeServerSession(cmsname,"");
		    	m_entsession = CEFactory.getFactory().makeSession(m_secsession);
			    m_infostore = (IInfoStore)m_entsession.getService("InfoStore");
			 
			    // run one query to verify that the connection actually works
			    m_infostore.query("select si_id from ci_systemobjs where (si_id < 0) and (si_obtype = 16)");
	
		       	m_nameserver = m_entsession.getCMSName();
			    Logger.LOG.info(Logger.TEXT.CONNECTED_TO, m_nameserver);
			    Logger.SYSLOG.info(Logger.TEXT.ESTABLISHED_CMS_CONNECTION, m_nameserver);
                			    
                // we have success - bail
                break;
        	}
        	catch (SDKException err)
        	{
            	Logger.LOG.info(Logger.TEXT.CONNECT_FAILED, cmsname);
            	Logger.LOG.debug(err);
                // m_infostore may already be set when the test query throws, so releasing here
                // keeps the loop going and keeps IsConnected false.
                ReleaseInfoStoreConnection(); // clean up before trying again
            }
            catch (Throwable err)
            {
            	// Catches non-SDK failures too, such as runtime errors, so one bad server does not
            	// end the loop.
            	Logger.LOG.info(Logger.TEXT.CONNECT_FAILED, cmsname);
            	Logger.LOG.debug(err);
            	ReleaseInfoStoreConnection(); // clean up before trying again
            }
        	
        }

		// The loop only breaks after success, so a null here means no server connected.
		if(m_infostore==null)
			return -1;
        	
        return 0;
    }
   
	/**
	 * Clears the connected state first, then logs off the enterprise session before the security
	 * session it was built on. Each logoff failure is logged and ignored, so both fields still end
	 * up null.
	 */
	public void ReleaseInfoStoreConnection()
    {
        m_nameserver = null;
        m_infostore  = null;  
        try 
        {
	        if(m_entsession != null)
	            m_entsession.logoff();
	    }
	   	catch (Throwable ignore)
	   	{
	   		Logger.LOG.warn(ignore.getLocalizedMessage());
	   	}
        
       	m_entsession = null;

       	try 
       	{
	        if(m_secsession != null)
	            m_secsession.logoff();
	    }
	   	catch (Throwable ignore)
	   	{
	   		Logger.LOG.warn(ignore.getLocalizedMessage());
	   	}
       	
       	m_secsession = null;
    }
    
    /**
     * Uses the live session's name when there is one, and otherwise falls back to the stored name.
     */
    public String GetNameServer() 
    {
        if(m_entsession!=null)
        	return m_entsession.getCMSName();
        else
        	return m_nameserver;
    }
    
    public void SetCMSNames(List<String> cms_names)
    {
    	m_cmsNames.clear();
    	
    	if(cms_names!=null)
            m_cmsNames.addAll(cms_names);
    }

    public boolean IsConnected() 
    {
        return m_infostore != null;
    }
    
    public void SetQueryState(QueryStateEnum state)
    {
    	m_queryState = state;
    }

    public class DummySDKException extends SDKException
    {
        static final long serialVersionUID = 0L;

        /**
         * Carries Error_Unexpected with null arguments; the OtherSDKException state throws it.
         */
        DummySDKException() 
        {
            super(null, null, SDKExceptionCode.Error_Unexpected);
        }
    }

	/**
	 * Wraps the single query in a one-element set so the query state applies the same way. A null
	 * set, an empty set or a null first element all become null.
	 */
	public IInfoObjects query(String query) throws SDKException
	{
		String[] queries = new String[1];
		queries[0] = query;
		IInfoObjects[] results = query(queries);
		
		if((results==null)||(results.length==0)||(results[0]==null))
			return null;
		
		return results[0];
	}
    
	/**
	 * This function returns a set of results.  For each query in the query set
	 * we return a result object.  This includes any query that doesn't return any
	 * matches which means that the returned result object has no rows in it.  In
	 * some cases individual elements will be null and in other cases the whole
	 * array could potentially be null, depending on which error mode you set.
	 */
	public IInfoObjects[] query(String[] queries) throws SDKException
	{
		// The branches that call m_infostore need a live connection; the others return without
		// touching it.
		switch(m_queryState)
		{
		case Normal:
			return m_infostore.query(queries);
			
		case ReturnNULLResultset:
			return null;
			
		case ReturnEachResultAsNULL:
		{
			// The array is sized to the query count, with every slot null.
			IInfoObjects results[] = new IInfoObjects[queries.length];
				
			for(int ii=0;ii<results.length;++ii)
			{
				results[ii] = null;
			}

			return results;
		}	
			
		case ReturnEmptyResultset:
			return new IInfoObjects[0];
			
		case ReturnEachResultAsEmpty:
		{
			IInfoObjects results[] = new IInfoObjects[queries.length];
				
			for(int ii=0;ii<results.length;++ii)
			{
				// Each slot gets its own empty collection from the store, one for each query.
				results[ii] = m_infostore.newInfoObjectCollection();
			}

			return results;
		}	
			
		case InfoStoreIsNull:
		{
			// Calling through the null reference raises NullPointerException.
			IInfoStore null_infostore = null;
			return null_infostore.query(queries);
		}
		
		case SessionExpired:
		{		
			// Ends both sessions and then queries through the store reference obtained earlier.
			// SessionDoesNotExist does exactly the same.
			m_entsession.logoff();
			m_secsession.expire();		
			m_secsession.logoff();
				
			return m_infostore.query(queries);
		}	
		
		case SessionDoesNotExist:
		{		
			m_entsession.logoff();
			m_secsession.expire();		
			m_secsession.logoff();
				
			return m_infostore.query(queries);
		}
		
		case OtherSDKException:
			throw new DummySDKException();			
			
		case EachQueryIsInvalid:
		{
			String s = " this query is intentionally bogus to trigger some test cases";
			String[] s2 = new String[queries.length];
			for(int ii=0;ii<s2.length;++ii)
			{
				// Each string is numbered from 1, so two queries give strings ending in 1 and 2.
				s2[ii] = s+(ii+1);
			}
				
			return m_infostore.query(s2);
		}	
		
		case QuerySetIsNull:
			return m_infostore.query((String[])null);
			
		case EachQueryIsNull:
		{
			String s[] = new String[queries.length];
			for(int ii=0;ii<s.length;++ii)
			{
				s[ii] = null;
			}
			
			return m_infostore.query(s);
		}	
				  
		case QuerySetIsEmpty:
			return m_infostore.query(new String[0]);
			
		case EachQueryIsEmpty:
		{
			String s[] = new String[queries.length];
			for(int ii=0;ii<s.length;++ii)
			{
				s[ii] = "";
			}
			
			return m_infostore.query(s);
		}	
		
		case ReturnCustomResults:
			return m_custom_results;
			
		case ThrowError:
			throw new java.lang.Error("Pretending to be an Error exception for testing purposes");
		
		case ThrowRunTimeException:
			throw new java.lang.UnsupportedOperationException("Pretending to be a runtime exception for testing purposes");
			
		case ThrowNonRunTimeException:
			return null;
			
		default:
			// Reached only for an enum value with no case above.
			throw new java.lang.Error("Unrecognized m_queryState = "+m_queryState.toString());
		} // end switch
	
	}
    
	/**
	 * Does nothing when not connected.
	 */
	public void Commit(IInfoObjects objs) throws SDKException
	{
		if(m_infostore!=null)
		{
			m_infostore.commit(objs);
		}
	}
	
	/**
	 * Restores the initial field values and disconnects. Afterwards GetInfoStoreConnection returns
	 * -1 until names are supplied again.
	 */
	public void clear()
	{
        m_cmsNames.clear();
        m_pingBeforeConnect     = true;
		m_queryState 		    = QueryStateEnum.Normal;
		m_custom_results		= null;		
		ReleaseInfoStoreConnection();
	}
	
	public void SetCustomResults(IInfoObjects[] custom_results)
	{
		m_custom_results = custom_results;
	}
	
	public IInfoObjects[] GetCustomResults()
	{
		return m_custom_results;
	}
	
	public IInfoStore GetInfoStore()
	{
		return m_infostore;
	}
	
	/**
	 * Needs a connection. A length of 0 gives an empty array, and a negative length throws
	 * NegativeArraySizeException.
	 */
	public IInfoObjects[] newCollectionSet(int length)
	{
		IInfoObjects[] results = new IInfoObjects[length];
		
		for(int ii=0;ii<length;++ii)
		{
			results[ii] = m_infostore.newInfoObjectCollection();
		}
		
		return results;
	}	
	
	public IInfoObjects newCollection()
	{
		// Needs a connection, because it calls the store directly.
		return m_infostore.newInfoObjectCollection();
	}
}
