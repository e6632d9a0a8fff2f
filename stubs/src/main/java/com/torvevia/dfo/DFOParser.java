// Stand-in (stubs/) for the DFO parser: reads back what DFOGenerator writes, as info objects of
// the plug-in type that each object's SI_OBTYPE names.
package com.torvevia.dfo;

import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObjects;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKProperties;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DFOParser extends DefaultHandler
{
    private final InfoObjects m_objects = new InfoObjects();
    private final Deque<IProperties> m_bags = new ArrayDeque<IProperties>();
    private final Deque<Object> m_keys = new ArrayDeque<Object>();
    private final Deque<String> m_types = new ArrayDeque<String>();
    private final StringBuilder m_text = new StringBuilder();

    public IInfoObjects getDFOInfoObjects()
    {
        return m_objects;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
    {
        m_text.setLength(0);
        if (qName.equals("infoobject"))
            m_bags.push(new SDKProperties());
        else if (qName.equals("property"))
        {
            if (m_bags.isEmpty())
                throw new SAXException("<property> outside an <infoobject>");
            String name = attrs.getValue("name");
            Object key = (name != null) ? PropertyIDs.nameToId(name) : attrs.getValue("key");
            if (key == null)
                throw new SAXException("Unknown property " + name);
            String type = attrs.getValue("type");
            m_keys.push(key);
            m_types.push((type == null) ? "string" : type);
            if ("bag".equals(type))
                m_bags.push(new SDKProperties());
        }
    }

    public void characters(char[] ch, int start, int length)
    {
        m_text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (qName.equals("infoobject"))
            m_objects.add(InfoObjects.makePlugin(m_bags.pop()));
        else if (qName.equals("property"))
        {
            String type = m_types.pop();
            Object key = m_keys.pop();
            Object value;
            String text = m_text.toString().trim();
            try
            {
                if (type.equals("bag"))
                    value = m_bags.pop();
                else if (type.equals("int"))
                    value = Integer.valueOf(text);
                else if (type.equals("date"))
                    value = new Date(Long.parseLong(text));
                else
                    value = m_text.toString();
            }
            catch (NumberFormatException e)
            {
                throw new SAXException("Bad " + type + " value: " + text);
            }
            m_bags.peek().setProperty(key, value);
        }
        m_text.setLength(0);
    }
}
