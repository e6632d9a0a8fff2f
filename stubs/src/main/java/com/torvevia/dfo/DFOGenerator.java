// Stand-in (stubs/) for the DFO generator: writes info objects as XML, one <infoobject> each,
// every property a <property> element (SI_ ids by name, other keys by key), nested bags nested.
package com.torvevia.dfo;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Date;
import java.util.Map;

public class DFOGenerator
{
    private final String m_rootElement;
    private final StringBuilder m_body = new StringBuilder();

    public DFOGenerator(String ns, String rootElement)
    {
        m_rootElement = (ns == null || ns.length() == 0) ? rootElement : ns + ":" + rootElement;
    }

    public void add(IInfoObject obj)
    {
        m_body.append("  <infoobject>\n");
        addProperties(obj.properties(), "    ");
        m_body.append("  </infoobject>\n");
    }

    public String toDFOString()
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + m_rootElement + ">\n" + m_body + "</" + m_rootElement + ">\n";
    }

    private void addProperties(IProperties props, String indent)
    {
        for (Map.Entry<Object, Object> entry : props.entrySet())
        {
            Object key = entry.getKey();
            Object value = entry.getValue();
            m_body.append(indent).append("<property ");
            if (key instanceof Integer)
                m_body.append("name=\"").append(PropertyIDs.idToName((Integer) key)).append('"');
            else
                m_body.append("key=\"").append(escape(key.toString())).append('"');
            if (value instanceof IProperties)
            {
                m_body.append(" type=\"bag\">\n");
                addProperties((IProperties) value, indent + "  ");
                m_body.append(indent).append("</property>\n");
                continue;
            }
            if (value instanceof Integer)
                m_body.append(" type=\"int\"");
            else if (value instanceof Date)
            {
                m_body.append(" type=\"date\"");
                value = ((Date) value).getTime();
            }
            m_body.append('>').append(escape(String.valueOf(value))).append("</property>\n");
        }
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
