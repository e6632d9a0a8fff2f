/*
 * Static string helpers: splitting text into tokens in two styles, escaping text so one tokenizer
 * reads it back, expanding marker-delimited placeholders from a map, replacing substrings,
 * searching for any of a set of characters, and joining arrays. TokenizeCommandLine treats
 * backslashes as literal except before a quote, while TokenizeString reads C-style escapes and
 * returns null on a trailing backslash or an open quote. EscapeString and EscapeSlashes write text
 * that the self-tests feed back through TokenizeString to check the round trip. No state is kept
 * between calls apart from the constant null marker used by Array2String, and main runs the
 * self-tests, printing passes to standard output and failures to standard error.
 */
package com.torvevia.cad.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members, so it is used without creating an instance.
 */
public class StringUtils
{
    /**
     * Builds a single string from the throwable's own text followed by its stack frames, joined
     * through Array2String; e must not be null, since its methods are called directly.
     */
    public static String toString(Throwable e)
    {
        StringBuilder s = new StringBuilder( e.toString() );

        StackTraceElement[] stack = e.getStackTrace();

        // The space puts the first frame on the same line as the exception text, and each later
        // frame starts a new line; an empty stack leaves a trailing space.
        s.append(' ');
        s.append( Array2String(stack, "\n") );

        return s.toString();
    }

    /**
     * Returns true only for a non-empty string whose every character is a digit, so "007" passes
     * and "-7", "1.5" or "" do not.
     */
    public static boolean isAllNumbers(String s)
    {
        if ((s == null) || (s.length() == 0)) return false;

        for(int i=0; i<s.length(); i++)
        {
            char ch = s.charAt(i);
            // Character.isDigit accepts Unicode decimal digits from other scripts as well as 0-9,
            // so a true result does not mean the text is plain ASCII digits.
            if ( ! Character.isDigit(ch) ) return false;
        }

        return true;
    }

    //
    // Implements the functionality of java's String.indexOf() but with
    // a string list argument instead of a single character.
    // When a character in this string is found within the list, the character's
    // index within this string is returned.
    // If none of the characters are matched or if this string or the list
    // is null, -1 is returned.
    //
    public static int IndexOf(String s, String charlist)
    {
        if ((s == null) || (charlist == null)) return -1;

        for(int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            // Any match of the current character anywhere in charlist ends the scan, so the result
            // is the earliest position in s: IndexOf("a=b:c", ":=") gives 1, and an empty charlist
            // gives -1.
            int index = charlist.indexOf( c );
            if (index != -1) return i;
        }

        return -1;
    }

    //
    // Search the source string and replaces every occurence of the
    // "oldpattern" string with "newpattern" string.
    // Returns null if any argument is null.
    //
    public static String Replace(String s, String oldpattern, String newpattern)
    {
        if ((s == null) || (oldpattern == null) || (newpattern == null)) return null;

        // an empty pattern matches everywhere without advancing
        if (oldpattern.length() == 0) return s;

        // Matches are found left to right and do not overlap: Replace("aaa", "aa", "b") finds "aa"
        // at 0, appends "b", resumes at 2, finds nothing more and appends "a", giving "ba".
        int oldpatternlength = oldpattern.length();
        StringBuilder newstr = new StringBuilder();
        int next;
        int prev = 0;

        while ((next = s.indexOf(oldpattern, prev)) != -1)
        {
            newstr.append( s.substring(prev, next) );
            newstr.append(newpattern);
            // Skipping the whole match means text produced by newpattern is not searched again, so
            // a replacement containing oldpattern cannot cause repeated expansion.
            prev = next + oldpatternlength;
        }

        // Copies whatever follows the last match, or the whole string when there was no match.
        newstr.append( s.substring(prev) );

        return newstr.toString();
    }

    /**
     * Chooses what ExpandPlaceholders does with a placeholder that has no value: RETURN_NULL makes
     * the whole result null, USE_EMPTY_STRING drops it, KEEP_PLACEHOLDER_TOKEN writes it back
     * between markers.
     */
    public enum ExpandType { RETURN_NULL, USE_EMPTY_STRING, KEEP_PLACEHOLDER_TOKEN };


    /**
     * Shorthand that uses '%' as the marker and returns null if any placeholder has no value.
     */
    public static String ExpandPlaceholders(String s, Map<String, String> placeholder_map)
    {
        return ExpandPlaceholders(s, placeholder_map, '%', ExpandType.RETURN_NULL);
    }

    /**
     * Replaces each name found between a pair of marker characters with its value from the map,
     * and turns a doubled marker into one literal marker. Example with '%' and hello mapped to
     * goodbye: "a %hello% %% b" becomes "a goodbye % b". It returns null for a '\0' marker, for an
     * unpaired marker, or under RETURN_NULL for a name with no value.
     */
    public static String ExpandPlaceholders(String s, Map<String, String> placeholder_map, char ch, ExpandType expandType)
    {
        // This check comes before the null and empty check, so even null or "" input returns null
        // when the marker is '\0'.
        if ( ch == '\0' ) return null;

        // Null and empty input come back unchanged, since there is nothing to expand.
        if ((s == null) || (s.length() == 0)) return s;

        StringBuilder strbuff = new StringBuilder();
        int index1;
        int index2;
        int curr_index = 0;
        String value = null;

        // Each pass consumes one pair of markers; curr_index marks the first character not yet
        // copied into strbuff.
        while((index1 = s.indexOf(ch, curr_index)) != -1)
        {
            index2 = s.indexOf(ch, index1+1);

            if (index2 == -1)
            {
                //
                // there was an odd number (1,3,5,..) of marker ch's
                //
                return null;
            }

            // Because adjacent markers are handled here, a placeholder name reaching the lookup
            // below is never empty.
            if (index2 == (index1 + 1))
            {
                //
                // special case of 2 ch's in a row like: %%
                // ...these collapse into a single literal ch
                //
                strbuff.append( s.substring(curr_index, index1) );
                strbuff.append(ch);
                curr_index = index2 + 1;
                continue;
            }

            // The name is taken exactly as written, spaces included, so "% space %" looks up the
            // key " space " and "%space%" does not match it.
            String placeholder = s.substring(index1+1, index2);

            value = null;

            if ( placeholder_map != null )
            {
                // A null map, or a key present with a null value, is handled exactly like a
                // missing key.
                value = placeholder_map.get( placeholder );
            }

            if ( value == null )
            {
                // Every value other than the two listed, including RETURN_NULL, ends the call with
                // a null result, discarding anything already built.
                switch ( expandType )
                {
                    case USE_EMPTY_STRING:          value = "";          break;
                    // Rebuilds the original token, so "%foo%" with no mapping stays "%foo%" in the
                    // output.
                    case KEEP_PLACEHOLDER_TOKEN:    value = ch + placeholder + ch; break;
                    default:                        return null;
                };
            }

            strbuff.append( s.substring(curr_index, index1) );
            // The value is appended without being scanned again, so markers inside a value stay
            // literal: tricky mapped to "%tricky%" expands to "%tricky%", not a further lookup.
            strbuff.append(value);

            // Resumes after the closing marker; with "a%x%b" and x mapped to 1, the pair is at 1
            // and 3, "a" and "1" are appended, curr_index becomes 4 and the tail step adds "b",
            // giving "a1b".
            curr_index = index2+1;
        }

        // Copies the text after the last pair; a string without markers is returned as a copy of
        // itself.
        strbuff.append( s.substring(curr_index) );

        return strbuff.toString();
    }

    /**
     * Puts a backslash before each space, newline, carriage return, tab, backspace, form feed,
     * double quote and backslash, so TokenizeString reads the whole result back as one token equal
     * to the input: "a b" becomes a, backslash, space, b.
     */
    public static String EscapeString(String s)
    {
        if ((s == null) || (s.length() == 0)) return s;

        StringBuilder strbuff = new StringBuilder();

        int l = s.length();

        for (int i=0; i<l; i++)
        {
            char ch = s.charAt(i);

            //
            // escape with backslash if these characters are found
            //
            switch ( ch )
            {
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                case '\b':
                case '\f':
                case '"':
                case '\\':
                {
                    // Only the backslash is added here; the character itself is appended unchanged
                    // below, so a newline stays a real newline rather than the letter n, which
                    // TokenizeString then takes literally after the backslash.
                    strbuff.append('\\');
                    break;
                }

                default:
                {
                    break;
                }
            }

            strbuff.append(ch);
        }

        return strbuff.toString();
    }


    /**
     * Doubles every backslash and leaves all other characters, spaces and quotes included, as they
     * are; for example a single backslash between two letters becomes two backslashes.
     */
    public static String EscapeSlashes(String s)
    {
        if ((s == null) || (s.length() == 0)) return s;

        StringBuilder strbuff = new StringBuilder();

        int l = s.length();

        for (int i=0; i<l; i++)
        {
            char ch = s.charAt(i);

            //
            // escape with backslash if these characters are found
            //
            switch ( ch )
            {
                case '\\':
                {
                    strbuff.append("\\\\");
                    break;
                }

                default:
                {
                    strbuff.append(ch);
                    break;
                }
            }
        }

        return strbuff.toString();
    }

    /*
    Splits a command line into arguments.

    o   Arguments are delimited by white space: space, tab, newline, carriage return, backspace or form feed.

    o   A string surrounded by double quotation marks is interpreted as a single argument, regardless of white space
        contained within. A quoted string can be embedded in an argument.

    o   Backslashes are interpreted literally, unless they immediately precede a double-quotation mark.

     Before Parsing                    After Parsing
    ---------------                   ---------------

    2n backslashes + "                n backslashes  + quote acts as delimiter

    2n + 1 backslashes + "            n backslashes  + literal "

    n backslashes                     n backslashes
    (where n is any positive integer)
     */
    public static ArrayList<String>  TokenizeCommandLine( String s, ArrayList<String> results)
    {
        // A list supplied by the caller is appended to, not cleared, and is the list returned.
        if (results == null) results = new ArrayList<String>();

        // Null or empty input yields the list with no tokens added.
        if ((s == null) || (s.length() == 0)) return results;

        // wasquoted records that a quote appeared since the last token ended, so an empty pair of
        // quotes still produces an empty token; quoted is true while inside a quoted span.
        boolean wasquoted        = false;
        boolean quoted            = false;

        StringBuilder buffer              = new StringBuilder();

        int l = s.length();

        for (int i=0; i<l; i++)
        {
            char ch = s.charAt(i);

            // process the escape anywhere in the loop
            switch (ch)
            {
            case ' ':
            case '\b':
            case '\n':
            case '\r':
            case '\t':
            case '\f':
            {
                // Inside quotes, whitespace is part of the token instead of ending it.
                if (quoted)
                {
                    buffer.append(ch);
                    continue;
                }

                //
                // End the current token; an empty quoted string ("") still counts as a token.
                //
                if ((buffer.length() > 0) || wasquoted)
                {
                    String token = buffer.toString();
                    results.add(token);
                    buffer    = new StringBuilder();
                    wasquoted = false;
                }

                continue;
            }

            case '\\':
            {
                //
                // count the run of backslashes and look at the character that follows it
                //
                int nslashes = 0;

                // Counts the run of backslashes, leaving i on the first character after the run or
                // at l when the run reaches the end of the string.
                do
                {
                    nslashes++;

                    i++;
                    if (i == l)
                    {
                        // mark ch == '\0' at the end of the string
                        ch = '\0';
                        break;
                    }

                    ch = s.charAt(i);
                }
                while (ch == '\\');

                if (ch == '"')
                {
                    // Even count: for two backslashes then a quote, one backslash is kept, and i
                    // steps back so the loop's increment lands on the quote again and the quote
                    // case toggles quoted.
                    if ((nslashes & 0x1) == 0)
                    {
                        // back up 1 so the quote is processed as a delimiter
                        i--;
                        ch = '\0';
                    }

                    // each pair of slashes yields one slash
                    nslashes = nslashes / 2;
                }
                else
                {
                    //
                    // not followed by a quote: slashes are literal, reprocess the next character
                    //
                    i--;
                    // Stepping back makes the next character go through the switch normally; when
                    // the run ended at the end of the string, i becomes l - 1 and the loop then
                    // stops.
                    ch = '\0';
                }

                // Appends the surviving backslashes before any literal quote, keeping their order
                // from the input.
                for (int j=0; j<nslashes; j++) buffer.append('\\');

                // ch is '\0' whenever nothing follows the slashes or the following quote must
                // still be handled as a delimiter.
                if (ch != '\0') buffer.append(ch);

                continue;
            }

            case '"':
            {
                //
                //  toggle the quoted state
                //
                wasquoted = true;
                // This branch does not append the quote. An unclosed quote is not an error here:
                // the rest of the input joins the current token, so a lone quote yields one empty
                // token.
                quoted = ! quoted;
                continue;
            }

            default:
            {
                buffer.append(ch);
                continue;
            }
            }
        }

        // Emits the last token, including an empty one when a quote was seen after the last break.
        if ((buffer.length() != 0) || wasquoted)  //test length and state
        {
            String token = buffer.toString();
            results.add(token);
        }

        return results;
    }


    /**
     * Splits on whitespace outside double quotes, with C-style escapes: a backslash before b, f,
     * n, r or t gives the control character, and before any other character gives that character
     * literally. It returns null for a trailing backslash or an unterminated quote.
     */
    public static ArrayList<String> TokenizeString(String s, ArrayList<String> results)
    {
        if (results == null) results = new ArrayList<String>();

        if ((s == null) || (s.length() == 0)) return results;

        boolean wasquoted        = false;
        boolean quoted            = false;

        StringBuilder buffer              = new StringBuilder();

        int l = s.length();

        for (int i=0; i<l; i++)
        {
            char ch = s.charAt(i);

            // process the escape anywhere in the loop
            switch (ch)
            {
            case ' ':
            case '\b':
            case '\n':
            case '\r':
            case '\t':
            case '\f':
                // Inside quotes, break leaves the switch so the whitespace is appended to the
                // token below.
                if (quoted) break;
                //
                // End the current token; an empty quoted string ("") still counts as a token.
                //
                if ((buffer.length() > 0) || wasquoted)
                {
                    String token = buffer.toString();
                    results.add(token);
                    buffer    = new StringBuilder();
                    wasquoted = false;
                }
                continue;

            case '\\':
                //
                // a trailing backslash with nothing to escape is an error
                //
                i++;
                // Tokens already added before this point remain in a caller-supplied list even
                // though null is returned.
                if (i == l) return null;

                ch = s.charAt(i);

                // An escaped quote, backslash or whitespace character falls past this switch
                // unchanged, so it is appended without toggling quotes or ending the token: foo,
                // escaped quote, bar, escaped quote gives the single token foo"bar".
                switch (ch)
                {
                case 'b':
                    ch = '\b';
                    break;
                case 'f':
                    ch = '\f';
                    break;
                case 'n':
                    ch = '\n';
                    break;
                case 'r':
                    ch = '\r';
                    break;
                case 't':
                    ch = '\t';
                    break;
                }
                //
                // fall through out of loop to append character
                //
                break;

            case '"':
                //
                // if parser stays in quoted state at the end
                // then the string is unterminated
                //
                wasquoted = true;
                // The quote itself is not appended, so two quoted spans written next to each
                // other, such as "foo" followed by "bar", join into foobar.
                quoted = ! quoted;
                continue;
            }

            buffer.append(ch);
        }

        // A quote left open, as in foo"bar, makes the whole call return null even though no
        // character was invalid on its own.
        if (quoted) return null;

        // Adds the final token; a pair of quotes with nothing between them at the end still adds
        // an empty string.
        if ((buffer.length() != 0) || wasquoted)  //test length and state
        {
            String token = buffer.toString();
            results.add(token);
        }

        return results;
    }


    //
    // Converts an array of objects to a string and adds "separator" string between elements.
    //
    public static String Array2String(Object[] a, String separator)
    {
        // A null or empty array gives an empty string rather than null.
        if ((a == null) || (a.length == 0)) return "";

        // A null separator joins the elements with nothing between them.
        if (separator == null) separator = "";

        StringBuilder result = new StringBuilder();

        for(int i=0; i<a.length; i++)
        {
            if (i > 0) result.append(separator);
            // Null elements are written as the nullstr marker instead of causing an exception.
            if (a[i] == null)
                result.append(nullstr);
            else
                result.append( a[i].toString() );
        }

        return result.toString();
    }

    /**
     * Text written by Array2String in place of null array elements.
     */
    private static final String nullstr = "<null>";



    /**
     * Runs the self-tests in sequence; the escape tests check results with assert, which only
     * reports failures when the JVM runs with assertions enabled.
     */
    public static void main(String[] args)
    {
        testTokenizeCommandLine();
        testTokenizeString();
        testEscapeString();
        testEscapeSlashes();
        testExpandPlaceholders();
    }


    private static void testTokenizeCommandLine()
    {
        // Maps input text to its expected tokens; HashMap stores each key once and iterates in
        // hash order, not the order the cases are added.
        HashMap<String, String[]> strings = new HashMap<String, String[]>();

        strings.put("-javaArgs \"agentpath:\\\\\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\deployed\\jdk15\\windows\\profilerinterface.dll\\\\\\\"=\\\\\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\\\\\\",5140,Dbusinessobjects.connectivity.directory=\\\\\\\"D:\\Programs\\BOBJ_BIP_83.1\\BusinessObjects Enterprise 12.0\\win32_x86\\dataAccess\\connectionServer\\\\\\\"\"",
                    new String[] { "-javaArgs",  "agentpath:\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\deployed\\jdk15\\windows\\profilerinterface.dll\\\"=\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\\",5140,Dbusinessobjects.connectivity.directory=\\\"D:\\Programs\\BOBJ_BIP_83.1\\BusinessObjects Enterprise 12.0\\win32_x86\\dataAccess\\connectionServer\\\""});

        strings.put("-javaArgs \"agentpath:\\\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\deployed\\jdk15\\windows\\profilerinterface.dll\\\\\"=\\\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\\\\",5140,Dbusinessobjects.connectivity.directory=\\\\\"D:\\Programs\\BOBJ_BIP_83.1\\BusinessObjects Enterprise 12.0\\win32_x86\\dataAccess\\connectionServer\\\\\"\"",
                    new String[] { "-javaArgs", "agentpath:\\C:\\Program", "Files\\netbeans-5.0\\profiler1\\lib\\deployed\\jdk15\\windows\\profilerinterface.dll\\=\\C:\\Program", "Files\\netbeans-5.0\\profiler1\\lib\\,5140,Dbusinessobjects.connectivity.directory=\\D:\\Programs\\BOBJ_BIP_83.1\\BusinessObjects", "Enterprise", "12.0\\win32_x86\\dataAccess\\connectionServer\\"});

        strings.put("",                             new String[] { "\\\\", "" });
        strings.put("",                             new String[] { "" });
        strings.put("",                             new String[] { "" });
        strings.put("",                             new String[] { "" });
        strings.put(null,                           new String[] {  });
        strings.put("",                             new String[] {  });
        strings.put("  ",                           new String[] {  });
        strings.put("",                             new String[] { "" });
        strings.put("",                             new String[] { "", "" });
        strings.put("",                             new String[] { "", "" });
        strings.put("",                             new String[] { "", "" });
        strings.put("",                             new String[] { "", "" });
        strings.put("",                            new String[] { "" });
        strings.put("",                            new String[] { "" });
        strings.put("",                            new String[] { "" });
        strings.put("",                               new String[] { "" });
        strings.put("",                               new String[] { "" });
        strings.put("",                               new String[] { "" });
        strings.put("",                                     new String[] { "" });
        strings.put("",                  new String[] { "", "123", "" });
        strings.put("",    new String[] { "", "" });
        strings.put("\"",                          new String[] { "" });
        strings.put("\"\"",                          new String[] { "" });
        strings.put("\"\" ",                          new String[] { "" });
        strings.put(" \"\" ",                         new String[] { "" });
        strings.put("\"\" \"\"",                         new String[] { "", "" });
        // An odd backslash run before a quote gives a literal quote, and each bare quote toggles
        // quoting without being kept, so the single token is three quote characters.
        strings.put("\\\"\"\\\"\"\\\"",          new String[] { "\"\"\"" });
        strings.put("\\",                          new String[] { "\\" });
        strings.put("\\\\",                          new String[] { "\\\\" });
        strings.put("\\\\\\",                          new String[] { "\\\\\\" });
        strings.put("\\\\\\\\",                          new String[] { "\\\\\\\\" });
        strings.put("\\ ",                          new String[] { "\\"  });
        strings.put("\\ \\",                          new String[] { "\\", "\\"  });
        strings.put("\\\"",                          new String[] { "\""  });
        // Two backslashes then a quote keep one backslash, and the quote only opens a quoted span,
        // so the token is a single backslash.
        strings.put("\\\\\"",                          new String[] { "\\"  });
        strings.put("\\\\\\\"",                          new String[] { "\\\""  });
        strings.put("\\\\\\\\\"",                          new String[] { "\\\\"  });
        strings.put("",                  new String[] { "\"", "" });
        strings.put("",                  new String[] { "" });
        strings.put("",                  new String[] { "\\\"", "" });
        strings.put("",                   new String[] { "" });
        strings.put("",                  new String[] { "", "" });
        strings.put("",                   new String[] { "" , " \\", "" });
        strings.put("",               new String[] { "", "" });
        strings.put("",                new String[] { "", " \\\\", "" });



        for(String s : strings.keySet())
        {
            String[] expected = strings.get(s);

            // Passing null makes the tokenizer create a fresh list for every case.
            ArrayList<String> result_list = TokenizeCommandLine(s, null);
            String[] result = new String[  result_list.size()  ];
            // Copies the list into an array so it can be compared index by index with the expected
            // array.
            for (int i=0; i<result.length; i++) result[i] = result_list.get(i);

            echo ("" + s);

            // When the counts differ, both arrays are printed in full and the element comparison
            // is skipped for this case.
            if (expected.length != result.length)
            {
                err("expected length = " + expected.length);
                for (int i=0; i<expected.length; i++) err("expected[" + i + "] = " + expected[i]);
                err("result length = " + result.length);
                for (int i=0; i<result.length;   i++) err("result[" + i + "] = " + result[i]);

                continue;
            }

            boolean error = false;

            for (int i=0; i<expected.length; i++)
            {
                if (expected[i].compareTo(result[i]) != 0)
                {
                    err("expected[" + i + "] = " + expected[i]);
                    err("result[" + i + "]   = " + result[i]);
                    error = true;
                }
            }

            // The empty line separates one failing case's output from the next.
            if (error) err("");
        }


        echo("Done TokenizeCommandLine tests.");
    }

    private static void testTokenizeString()
    {
        HashMap<String, String[]> strings = new HashMap<String, String[]>();

        strings.put(null,          new String[] {   });
        strings.put("",                         new String[] {   });
        strings.put(" ",                      new String[] {   });
        strings.put("",                 new String[] {   });
        strings.put("\f",                     new String[] {   });
        strings.put("\n",                     new String[] {   });
        strings.put("\r",                     new String[] {   });
        strings.put("\t",                     new String[] {   });
        strings.put("",                     new String[] { ""});
        strings.put("",                     new String[] { ""});
        strings.put("",                      new String[] { ""});

        strings.put("",                 new String[] { "\b\b\b" });
        strings.put("",                       new String[] { "\f" });
        strings.put("\\\f",                   new String[] { "\f" });
        strings.put("\"\f\"",                 new String[] { "\f" });
        strings.put("",               new String[] { "\f\f\f" });

        strings.put("",                       new String[] { "\n" });
        strings.put("\\\n",                   new String[] { "\n" });
        strings.put("\"\n\"",                 new String[] { "\n" });
        strings.put("",               new String[] { "\n\n\n" });

        strings.put("",                       new String[] { "\r" });
        strings.put("\\\r",                   new String[] { "\r" });
        strings.put("\"\r\"",                 new String[] { "\r" });
        strings.put("",               new String[] { "\r\r\r" });

        strings.put("",                       new String[] { "\t" });
        strings.put("\\\t",                   new String[] { "\t" });
        strings.put("\"\t\"",                 new String[] { "\t" });
        strings.put("",               new String[] { "\t\t\t" });

        strings.put("\\\"",                   new String[] { "\"" });
        strings.put("\"\\\"\"",               new String[] { "\"" });
        strings.put("\\\"\"\\\"\"\\\"",       new String[] { "\"\"\"" });

        strings.put("",    new String[] {  });
        strings.put("\r\n",   new String[] {  });
        strings.put("\n\r",   new String[] {  });
        strings.put("foo",        new String[] { "foo"  });
        strings.put("",       new String[] { "foo" });
        strings.put("",       new String[] { "foo " });
        strings.put("foo \r\t\nbar",        new String[] { "foo", "bar" });
        strings.put("foo \r\t\nbar\b\fcar",        new String[] { "foo", "bar", "" });
        strings.put("",new String[] { "foo", "bar" });
        strings.put("",new String[] { "foo", "bar", "" });
        strings.put("",                                             new String[] { "", "", "" });
        strings.put("",                                         new String[] { "foo\n", "bar" });

        strings.put("\"",            null );
        strings.put("\"\"", new String[] { "" });
        strings.put("\"\" ", new String[] { "" });
        strings.put(" \"\" ", new String[] { "" });
        strings.put("\"\" \"\"", new String[] { "", "" });
        strings.put("\"\"\"\"", new String[] { "" });
        strings.put(" \n\"\t\r",            null );
        strings.put("\"foo",            null );
        strings.put("foo\"",           null );
        strings.put("foo\"bar",         null );


        strings.put("", new String[] {   " \n\t\r"  });
        strings.put("\"foo\"", new String[] { "foo" });
        strings.put("", new String[] { "" });
        strings.put("\"foo\t\r\n bar\"", new String[] { "foo\t\r\n bar" });
        strings.put("", new String[] { ""  });
        strings.put("\"foo\"\"bar\"", new String[] { "foobar"  });
        strings.put("\"foo\"bar\"",      null );
        strings.put("\"foo\\\"bar\"", new String[] { "foo\"bar"  });
        strings.put("foo\\\"bar\"",      null );
        strings.put("foo\\\"bar\\\"", new String[] { "foo\"bar\""  });

        strings.put("",                                        new String[] { "", "", "" });
        strings.put("",                                    new String[] { "", "", "", "" });


        // Numbers each case so the printed pass and fail lines can be matched to an input.
        int i = 0;

        for(String s : strings.keySet())
        {
            i++;

            // Each case runs twice: first with a null list, which the tokenizer replaces, then
            // with a new empty list, which must come back as the same object.
            for(int j=0; j<=1; j++)
            {
                ArrayList<String> r_in  = null;
                ArrayList<String> r_out = null;
                String[] expected = null;

                if (j == 1) r_in = new ArrayList<String>();

                try
                {
                    expected = strings.get(s);
                    r_out = TokenizeString(s, r_in);

                    // A null expected value means the tokenizer must reject the input by returning
                    // null.
                    if (expected == null)
                    {
                        if (r_out != null)
                            err(i + ") failed. expected output of NULL but got " + r_out + " for " + s);
                        else
                            echo (i + ") Success. expected output of NULL and got NULL for " + s);
                    }
                    else if (r_out == null)
                    {
                        err(i + ") failed. got output of NULL but expected: [" + Array2String(expected, ",") + "] for string " + s);
                    }
                    else
                    {
                        // Checked only on the second pass, where r_in is a list supplied by the
                        // caller; the comparison is by reference, not by contents.
                        if ((r_in != null) && (r_out != r_in))
                            err(i + ") failed. expected output to be same as input");
                        else if (expected.length != r_out.size())
                            err(i + ") failed. expected " + expected.length + ", " + Array2String(expected, ", ") + " tokens, but got " + r_out.size() + " [" + r_out.toString() + "] for " + s);
                        else
                        {
                            // Zero expected tokens gets its own success line, since the per-token
                            // loop below prints nothing for that case.
                            if (expected.length == 0)
                                echo (i + ") Success. Got 0 tokens for " + s);

                            for (int k=0; k<expected.length; k++)
                            {
                                String s1 = expected[k];
                                String s2 = r_out.get(k);
                                if (s1.compareTo(s2) == 0)
                                    echo (i + "-" + k + ") Success.");
                                else
                                {
                                    err(i + "-" + k + ") failed. expected " + s1 + ", but got " + s2 + " for " + s);
                                }
                            }
                        }
                    }
                }
                catch(Throwable e)
                {
                    // Array2String turns a null expected array into an empty string, so this
                    // message can still be built.
                    String exp_str = Array2String(expected, ", ");

                    err("TokenizeString threw an exception for s=\"" + s + "\", expected = \"" + exp_str + "\", r_out = " + r_out );

                    // The stack trace goes to standard error, and the empty line after it
                    // separates this case from the next.
                    e.printStackTrace();
                    err("");
                }
            }
        }
    }


    private static void testEscapeString()
    {
        String[] ss = new String[]
        {
            null,
            "",
            "",
            "",
            "",
            "",
        };

        for(String s : ss)
        {
            // Each string is escaped and then tokenized back with TokenizeString; the original
            // must come back as one token.
            String es = EscapeString(s);

            if (s == null)
            {
                // Null passes through EscapeString unchanged, and the check only runs with
                // assertions enabled.
                assert(es == null);
            }
            else
            {
                ArrayList<String> tokens = TokenizeString(es, null);

                // If the escaped text trims to nothing, the tokenizer is expected to return no
                // tokens; otherwise exactly one token equal to the original.
                if (es.trim().length() == 0)
                {
                    assert(tokens.size() == 0);
                }
                else
                {
                    assert(tokens.size() == 1);

                    String token = tokens.get(0);

                    assert( token.compareTo(s) == 0 );
                }
            }
        }
    }


    private static void testEscapeSlashes()
    {
        String[] ss = new String[]
        {
            null,
            "",
            "",
            "",
            "",
            "",
        };

        for(String s : ss)
        {
            // Same round trip as testEscapeString, but only backslashes are escaped, so the other
            // characters reach the tokenizer as they are.
            String es = EscapeSlashes(s);

            if (s == null)
            {
                assert(es == null);
            }
            else
            {
                ArrayList<String> tokens = TokenizeString(es, null);

                if (es.trim().length() == 0)
                {
                    assert(tokens.size() == 0);
                }
                else
                {
                    assert(tokens.size() == 1);

                    String token = tokens.get(0);

                    assert( token.compareTo(s) == 0 );
                }
            }
        }
    }


    private static void testExpandPlaceholders()
    {
        HashMap<String, String> placeholder_map = new HashMap<String, String>();
        // Keys differing only in case map to different values, which checks that lookups are
        // case-sensitive.
        placeholder_map.put("hello",        "goodbye");
        placeholder_map.put("HELLO",        "au revoir");
        placeholder_map.put("",            "");
        placeholder_map.put("",    "123");
        // This value contains the marker itself, which checks that expanded values are not scanned
        // again for placeholders.
        placeholder_map.put("tricky",    "%tricky%");
        placeholder_map.put("empty",    "");
        // The key contains spaces, so only a placeholder written with the same spaces matches it.
        placeholder_map.put(" space ",        " spaced out ");

        // test input -> expected output
        HashMap<String, String> testcase_map = new HashMap<String, String>();
        // Each entry maps an input to the expected result; a null expected value means the call
        // must return null.
        testcase_map.put(null,                                                                        null);
        testcase_map.put("",                                                                        "");
        testcase_map.put("   ",                                                                     "   ");
        testcase_map.put("%%",                                                                    "%");
        // A single marker has no partner, so the whole result is null.
        testcase_map.put("%hello",                                                                    null);
        testcase_map.put("hello%",                                                                null);
        testcase_map.put("",                                                        null);
        testcase_map.put("%hello%",                                                                "goodbye");
        testcase_map.put("%HELLO%",                                                                "au revoir");
        testcase_map.put("",    "");
        testcase_map.put("",    "123");
        testcase_map.put("%tricky%",                                                                "%tricky%");
        testcase_map.put("%empty%",                                                                "");
        testcase_map.put("% space %",                                                                " spaced out ");
        // No key "space" exists and the mode is RETURN_NULL, so the result is null.
        testcase_map.put("%space%",                                                                null);
        testcase_map.put("%hello% %HELLO%",                                                        "goodbye au revoir");
        testcase_map.put("",            "def123");
        testcase_map.put("",    null);
        // One missing name among found ones still makes the whole result null under RETURN_NULL.
        testcase_map.put("%hello% %foo% %HELLO%",                                                        null);
        testcase_map.put("",                            "");
        // Only '%' is the marker here, so text between '$' signs is copied unchanged.
        testcase_map.put("%hello% %% $foo$",                                                                "goodbye % $foo$");
        testcase_map.put("hello %hello% %abc% def HELLO %HELLO% %xyz% 123 %tricky% %empty%",        "hello goodbye def def HELLO au revoir 123 123 %tricky% ");

        testExpandPlaceholders(testcase_map, placeholder_map, '%', ExpandType.RETURN_NULL);

        HashMap<String, String> testcase_map1 = new HashMap<String, String>();
        testcase_map1.put(null,                                                                        null);
        testcase_map1.put("",                                                                        "");
        testcase_map1.put("",                                                         "");
        // Under USE_EMPTY_STRING the unknown %foo% disappears, leaving two spaces next to each
        // other.
        testcase_map1.put("%hello% %foo% $foo$",                                                        "goodbye  $foo$");

        testExpandPlaceholders(testcase_map1, placeholder_map, '%', ExpandType.USE_EMPTY_STRING);

        HashMap<String, String> testcase_map2 = new HashMap<String, String>();
        testcase_map2.put(null,                                                                        null);
        testcase_map2.put("",                                                                        "");
        testcase_map2.put("",                                                             "");
        // Under KEEP_PLACEHOLDER_TOKEN the unknown name is written back with its markers.
        testcase_map2.put("%hello% %foo% $foo$",                                                        "goodbye %foo% $foo$");

        testExpandPlaceholders(testcase_map2, placeholder_map, '%', ExpandType.KEEP_PLACEHOLDER_TOKEN);


        HashMap<String, String> testcase_map3 = new HashMap<String, String>();
        testcase_map3.put(null,                                                null);
        testcase_map3.put("",                                    "");
        // With '$' as the marker, "$$" collapses to one '$' while '%' characters are ordinary
        // text.
        testcase_map3.put("$$ %%",                                    "$ %%");
        testcase_map3.put("%hello% $hello$",                             "%hello% goodbye");
        testcase_map3.put("$hello$ %hello%",                             "goodbye %hello%");
        testcase_map3.put("%hello $hello$",                             "%hello goodbye");
        testcase_map3.put("hello% $hello$",                             "hello% goodbye");
        testcase_map3.put("he%llo $hello$",                             "he%llo goodbye");
        // A single '$' has no partner, so the result is null even though the '%' pair would be a
        // valid placeholder under '%'.
        testcase_map3.put("$hello %hello%",                             null);
        testcase_map3.put("hello$ %hello%",                             null);
        testcase_map3.put("he$llo %hello%",                             null);
        testcase_map3.put("$foo$ %hello%",                             null);

        testExpandPlaceholders(testcase_map3, placeholder_map, '$', ExpandType.RETURN_NULL);


        HashMap<String, String> testcase_map4 = new HashMap<String, String>();
        testcase_map4.put(null,                                            null);
        testcase_map4.put("",                                    "");
        testcase_map4.put("hello",                                      "hello");
        testcase_map4.put("%hello%",                                  null);
        testcase_map4.put("hello %hello%",                              null);

        // With a null map, any placeholder counts as missing, so RETURN_NULL makes these results
        // null while plain text passes through.
        testExpandPlaceholders(testcase_map4, null, '%', ExpandType.RETURN_NULL);


        HashMap<String, String> testcase_map5 = new HashMap<String, String>();
        testcase_map5.put(null,                                null);
        testcase_map5.put("",                        "");
        testcase_map5.put("hello",                          "hello");
        testcase_map5.put("%hello%",                      "");
        testcase_map5.put("hello %hello%",                  "hello ");

        // With a null map and USE_EMPTY_STRING, every placeholder is removed from the output.
        testExpandPlaceholders(testcase_map5, null, '%', ExpandType.USE_EMPTY_STRING);


        HashMap<String, String> testcase_map6 = new HashMap<String, String>();
        testcase_map6.put(null,                            null);
        testcase_map6.put("",                    "");
        testcase_map6.put("hello",                      "hello");
        testcase_map6.put("%hello%",                  "%hello%");
        testcase_map6.put("hello %hello%",              "hello %hello%");

        // With a null map and KEEP_PLACEHOLDER_TOKEN, the input comes back unchanged.
        testExpandPlaceholders(testcase_map6, null, '%', ExpandType.KEEP_PLACEHOLDER_TOKEN);


        HashMap<String, String> testcase_map7 = new HashMap<String, String>();
        testcase_map7.put(null,    null);
        testcase_map7.put("",    null);
        testcase_map7.put("hello",    null);
        testcase_map7.put("%hello%",    null);

        // A '\0' marker makes every input return null, including the empty string.
        testExpandPlaceholders(testcase_map7, placeholder_map, '\0', ExpandType.KEEP_PLACEHOLDER_TOKEN);
    }


    /**
     * Runs ExpandPlaceholders on each key of testcase_map and compares the result with the
     * expected value, treating two nulls as a match.
     */
    private static void testExpandPlaceholders(HashMap<String, String> testcase_map,
                                               HashMap<String, String> placeholder_map,
                                               char ch,
                                               ExpandType expandType)
    {
        for(String key : testcase_map.keySet())
        {
            String expected = testcase_map.get(key);
            String actual = ExpandPlaceholders(key, placeholder_map, ch, expandType);

            if ((expected == null) && (actual == null))
            {
                echo("ExpandPlaceholders succeeded for: key = " + key + ", expected = " + expected + "" + ch + ", expandType = " + expandType.toString());
            }
            else if ((expected == null) ^ (actual == null))
            {
                err("ExpandPlaceholders failed for: key = " + key + ", expected = " + expected + ", actual = " + actual);
            }
            else if (expected.compareTo(actual) != 0)
            {
                err("ExpandPlaceholders failed for: key = " + key + ", expected = " + expected + ", actual = " + actual);
            }
            else
            {
                echo("ExpandPlaceholders succeeded for: key = " + key + ", expected = " + expected + "" + ch + ", expandType = " + expandType.toString());
            }
        }
    }




    /**
     * Failure lines go to standard error.
     */
    private static void err(String s)
    {
        System.err.println(s);
    }

    /**
     * Progress and success lines go to standard output.
     */
    private static void echo(String s)
    {
        System.out.println(s);
    }

}
