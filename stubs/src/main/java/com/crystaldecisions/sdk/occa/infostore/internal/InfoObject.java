// Stand-in (stubs/) for the SDK's plain info object, reading its property bag.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Date;

public class InfoObject implements IInfoObject
{
    private final IProperties m_props;

    public InfoObject(IProperties props)
    {
        m_props = props;
    }

    public IProperties properties()
    {
        return m_props;
    }

    public String getCUID()
    {
        return m_props.getString(PropertyIDs.SI_CUID);
    }

    public Date getUpdateTimeStamp()
    {
        return (Date) m_props.get(PropertyIDs.SI_UPDATE_TS);
    }

    public String getTitle()
    {
        return m_props.getString(PropertyIDs.SI_NAME);
    }

    public int getID()
    {
        return m_props.getInt(PropertyIDs.SI_ID);
    }
}
