// Stand-in (stubs/) for the SDK's InfoStore service: queries and commits go to the CMS, and
// objects travel as DFO XML.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.exception.SDKExceptionCode;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.CMSConnection;
import com.torvevia.dfo.DFOGenerator;
import com.torvevia.dfo.DFOParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

public class InfoStore implements IInfoStore
{
    private final CMSConnection m_connection;

    public InfoStore(CMSConnection connection)
    {
        m_connection = connection;
    }

    public IInfoObjects query(String query) throws SDKException
    {
        if (query == null || query.trim().length() == 0)
            throw new SDKException("Empty query", null, SDKExceptionCode.Error_Unexpected);
        return parse(m_connection.call("QUERY", query));
    }

    public IInfoObjects[] query(String[] queries) throws SDKException
    {
        if (queries == null || queries.length == 0)
            throw new SDKException("No queries", null, SDKExceptionCode.Error_Unexpected);
        IInfoObjects[] results = new IInfoObjects[queries.length];
        for (int i = 0; i < queries.length; i++)
            results[i] = query(queries[i]);
        return results;
    }

    public IInfoObjects newInfoObjectCollection()
    {
        return new InfoObjects();
    }

    public void commit(IInfoObjects objs) throws SDKException
    {
        m_connection.call("COMMIT", toDFO(objs));
    }

    public static String toDFO(Iterable<IInfoObject> objs)
    {
        DFOGenerator generator = new DFOGenerator(null, "infoobjects");
        for (IInfoObject obj : objs)
            generator.add(obj);
        return generator.toDFOString();
    }

    public static IInfoObjects parse(String dfo) throws SDKException
    {
        try
        {
            DFOParser parser = new DFOParser();
            SAXParserFactory.newInstance().newSAXParser().parse(
                    new ByteArrayInputStream(dfo.getBytes(StandardCharsets.UTF_8)), parser);
            return parser.getDFOInfoObjects();
        }
        catch (Exception e)
        {
            throw new SDKException("Bad reply: " + e.getMessage(), e, SDKExceptionCode.Error_Unexpected);
        }
    }
}
