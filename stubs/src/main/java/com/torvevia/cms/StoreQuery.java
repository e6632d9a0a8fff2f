// Stand-in CMS (stubs/): one object-store query, parsed and evaluated on the CMS's objects.
// Grammar: SELECT <props> FROM <table> [WHERE <condition>] [ORDER BY <prop> [ASC|DESC]], where a
// condition joins comparisons of SI_ properties (=, !=, <>, <, <=, >, >=) with AND, OR and
// parentheses, and the relation forms CHILDREN("si_name='<relation>'", "<condition>") and
// PARENTS(...). A relation links a child's property to its parent's SI_ID.
package com.torvevia.cms;

import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StoreQuery
{
    /** Relation name to the child's property that holds the parent's SI_ID. */
    private static final Map<String, Integer> RELATIONS = new HashMap<String, Integer>();
    static
    {
        RELATIONS.put("enterprisenode-server", PropertyIDs.SI_ENTERPRISENODE);
        RELATIONS.put("install-enterprisenode", PropertyIDs.SI_INSTALL);
    }

    private final List<String> m_tokens;
    private int m_pos = 0;
    private final List<Integer> m_select = new ArrayList<Integer>();
    private Condition m_where = (all, obj) -> true;
    private Integer m_orderBy = PropertyIDs.SI_ID;
    private boolean m_descending = false;

    private interface Condition
    {
        boolean test(List<IProperties> all, IProperties obj);
    }

    public StoreQuery(String query)
    {
        m_tokens = tokenize(query);
        expect("SELECT");
        do
        {
            Integer id = PropertyIDs.nameToId(next());
            if (id != null)
                m_select.add(id);
        }
        while (accept(","));
        expect("FROM");
        next();
        if (accept("WHERE"))
            m_where = parseOr();
        if (accept("ORDER"))
        {
            expect("BY");
            m_orderBy = property(next());
            m_descending = accept("DESC");
            if (!m_descending)
                accept("ASC");
        }
        if (m_pos != m_tokens.size())
            throw new IllegalArgumentException("Unexpected " + m_tokens.get(m_pos));
    }

    /** The matching objects, ordered, as copies holding the selected properties only. */
    public List<IProperties> evaluate(List<IProperties> objects)
    {
        List<IProperties> matches = new ArrayList<IProperties>();
        for (IProperties obj : objects)
        {
            if (m_where.test(objects, obj))
                matches.add(obj);
        }
        Comparator<IProperties> order = (a, b) -> compare(a.get(m_orderBy), b.get(m_orderBy));
        matches.sort(m_descending ? order.reversed() : order);
        List<IProperties> results = new ArrayList<IProperties>();
        for (IProperties obj : matches)
        {
            IProperties copy = new SDKProperties();
            for (Integer id : m_select)
            {
                if (obj.containsKey(id))
                    copy.put(id, obj.get(id));
            }
            results.add(copy);
        }
        return results;
    }

    private Condition parseOr()
    {
        Condition left = parseAnd();
        while (accept("OR"))
        {
            Condition a = left;
            Condition b = parseAnd();
            left = (all, obj) -> a.test(all, obj) || b.test(all, obj);
        }
        return left;
    }

    private Condition parseAnd()
    {
        Condition left = parsePrimary();
        while (accept("AND"))
        {
            Condition a = left;
            Condition b = parsePrimary();
            left = (all, obj) -> a.test(all, obj) && b.test(all, obj);
        }
        return left;
    }

    private Condition parsePrimary()
    {
        if (accept("("))
        {
            Condition inner = parseOr();
            expect(")");
            return inner;
        }
        if (accept("CHILDREN") || accept("PARENTS"))
        {
            boolean children = m_tokens.get(m_pos - 1).equalsIgnoreCase("CHILDREN");
            expect("(");
            List<String> relation = tokenize(unquote(next()));
            if (relation.size() != 3 || !relation.get(1).equals("="))
                throw new IllegalArgumentException("Bad relation " + relation);
            String relationName = unquote(relation.get(2));
            expect(",");
            Condition related = new StoreQuery("SELECT SI_ID FROM x WHERE " + unquote(next())).m_where;
            expect(")");
            Integer link = RELATIONS.get(relationName.toLowerCase(Locale.ENGLISH));
            if (link == null)
                throw new IllegalArgumentException("Unknown relation " + relationName);
            return (all, obj) -> {
                Set<Object> keys = new HashSet<Object>();
                for (IProperties other : all)
                {
                    if (related.test(all, other))
                        keys.add(children ? other.get(PropertyIDs.SI_ID) : other.get(link));
                }
                Object own = children ? obj.get(link) : obj.get(PropertyIDs.SI_ID);
                return own != null && keys.contains(own);
            };
        }
        Integer id = property(next());
        String op = next();
        String value = unquote(next());
        return (all, obj) -> {
            Object actual = obj.get(id);
            if (actual == null)
                return false;
            int c = compare(actual, value);
            switch (op)
            {
                case "=": return c == 0;
                case "!=": case "<>": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                default: throw new IllegalArgumentException("Unknown operator " + op);
            }
        };
    }

    /** Numbers compare as numbers, anything else as text without case. */
    private static int compare(Object a, Object b)
    {
        if (a == null || b == null)
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        try
        {
            return Long.compare(Long.parseLong(text(a)), Long.parseLong(text(b)));
        }
        catch (NumberFormatException e)
        {
            return text(a).compareToIgnoreCase(text(b));
        }
    }

    private static String text(Object o)
    {
        return (o instanceof java.util.Date) ? Long.toString(((java.util.Date) o).getTime()) : o.toString().trim();
    }

    private static Integer property(String name)
    {
        Integer id = PropertyIDs.nameToId(name);
        if (id == null)
            throw new IllegalArgumentException("Unknown property " + name);
        return id;
    }

    private static String unquote(String token)
    {
        if (token.length() >= 2 && (token.charAt(0) == '\'' || token.charAt(0) == '"'))
            return token.substring(1, token.length() - 1);
        return token;
    }

    private String next()
    {
        if (m_pos >= m_tokens.size())
            throw new IllegalArgumentException("Unexpected end of query");
        return m_tokens.get(m_pos++);
    }

    private boolean accept(String token)
    {
        if (m_pos < m_tokens.size() && m_tokens.get(m_pos).equalsIgnoreCase(token))
        {
            m_pos++;
            return true;
        }
        return false;
    }

    private void expect(String token)
    {
        if (!accept(token))
            throw new IllegalArgumentException("Expected " + token);
    }

    private static List<String> tokenize(String s)
    {
        List<String> tokens = new ArrayList<String>();
        int i = 0;
        while (i < s.length())
        {
            char ch = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(ch))
            {
                i++;
                continue;
            }
            if (ch == '\'' || ch == '"')
            {
                i = s.indexOf(ch, i + 1);
                if (i < 0)
                    throw new IllegalArgumentException("Unterminated string");
                i++;
            }
            else if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-')
            {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '-'))
                    i++;
            }
            else if (i + 1 < s.length() && java.util.Arrays.asList("<=", ">=", "!=", "<>").contains(s.substring(i, i + 2)))
                i += 2;
            else
                i++;
            tokens.add(s.substring(start, i));
        }
        return tokens;
    }
}
