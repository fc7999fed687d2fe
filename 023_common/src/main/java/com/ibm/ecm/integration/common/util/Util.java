package com.ibm.ecm.integration.common.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods.
 */
public class Util
{
    private static Log logger = LogFactory.getLog(Util.class);
    private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

    /**
     * Compares two arrays element by element using equals().
     *
     * @return true if both arrays are the same (including null); false otherwise
     */
    public static boolean arrayEquals(Object [] o1, Object [] o2)
    {
        if (o1 == null)
            return o2 == null;
        if (o2 == null)
            return false;

        if (o1.length != o2.length)
            return false;

        for (int i = 0; i < o1.length; ++i)
        {
            if (o1[i] == null && o2[i] != null)
                return false;
            if (o2[i] == null && o1[i] != null)
                return false;
            if ((o1[i] != null) && !o1[i].equals(o2[i]))
                return false;
        }

        return true;
    }

    /**
     * Converts a String array to a delimited list string.
     *
     * @param array         the array, or null for an empty array
     * @param delim         the delimiter to place between the array values
     * @return the resulting list string, or an empty string if array is null
     *         or has zero length
     */
    public static String arrayToString(String [] array, String delim)
    {
        StringBuffer result = new StringBuffer();

        for (int i = 0; array != null && i < array.length; ++i)
        {
            if (i != 0 && delim != null)
                result.append(delim);
            result.append(array[i]);
        }

        return result.toString();
    }

    /**
     * Dumps out parameters from a web request, to DEBUG level.
     *
     * @param params    the parameters, or null to print nothing
     */
    public static void dumpParams(Map params)
    {
        if (params == null)
            return;

        logger.debug("param values are:"); //$NON-NLS-1$
        Iterator paramNames = params.keySet().iterator();
        while (paramNames.hasNext())
        {
            String param = (String)paramNames.next();
            Object paramValues = params.get(param);
            if (paramValues instanceof String)
            {
                logger.debug(param + " --> " + paramValues.toString()); //$NON-NLS-1$
            }
            else if (paramValues instanceof String[])
            {
                logger.debug(param + " --> "); //$NON-NLS-1$
                String [] values = (String [])paramValues;
                for (int i = 0; i < values.length; ++i)
                    logger.debug("    -> [" + i + "] " + values[i]); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Capitalizes the first letter of a string.
     *
     * @param s             the string
     * @return the updated string, or the original string if the first
     *       character was already uppercase (or non-alphabetic)
     */
    public static String capitalize(String s)
    {
        if (s.length() > 0 && Character.isLowerCase(s.charAt(0)))
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1);

        return s;
    }

    /**
     * Retrieves the short name of a class (without package qualification).
     */
    public static String getShortName(Class clazz)
    {
        if (clazz == null)
            throw new IllegalArgumentException("Util.getShortName(Class) doesn't accept null");

        String fqn = clazz.getName();
        int i = fqn.lastIndexOf("."); //$NON-NLS-1$
        return i < 0 ? fqn : fqn.substring(i + 1);
    }

    /**
     * Checks whether a class with the given name can be loaded.
     *
     * @param packageQualifiedClassName      a fully qualified class name
     * @return true if such a class exists and is in scope; false otherwise
     */
    public static boolean hackExistsClass(String packageQualifiedClassName)
    {
        Class dynamicClass = null;
        try
        {
            dynamicClass = Class.forName(packageQualifiedClassName);
        }
        catch (ClassNotFoundException exc)
        {
            dynamicClass = null;
        }
        return dynamicClass != null;
    }

    /**
     * Checks whether a package with the given name is known.
     *
     * @param qualifiedPackageName      a fully qualified package name
     * @return true if such a package exists and is in scope; false otherwise
     */
    public static boolean hackExistsPackage(String qualifiedPackageName)
    {
        Package dynamicPackage = null;
        try
        {
            dynamicPackage = Package.getPackage(qualifiedPackageName);
        }
        catch (Throwable exc)
        {
            dynamicPackage = null;
        }
        return dynamicPackage != null;
    }

    /**
     * Use reflection to test if an object is an instance of a given class.
     * @param obj     the object in question
     * @param className     the desired class name
     * @return true if object is an instance of the desired class, false otherwise
     */
    public static boolean isInstance(Object obj, String className)
    {
        boolean result = false;
        if (obj != null)
        {
            try
            {
                Class clazz = Class.forName(className);
                result = clazz.isInstance(obj);
            }
            catch (ClassNotFoundException e)
            {
                result = false;
            }
        }
        return result;
    }

   /**
     * Pauses for the specified number of ms.
     */
    public static void pauseMs(long ms)
    {
        // waits on a private monitor; an interrupt just ends the pause early
        Object mon = new Object();
        try
        {
            synchronized(mon)
            {
                mon.wait(ms);
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Pauses for the specified number of sec.
     */
    public static void pauseSec(int sec)
    {
        pauseMs(sec * 1000);
    }

    /**
     * Returns a string dump of a Throwable stack trace.
     *
     * @param t             the throwable
     * @return the stack trace string, or null if Throwable is null
     */
    public static String getStackTraceAsString(Throwable t)
    {
        if (t == null)
            return (String)null;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(bytes, true);

        t.printStackTrace( writer );

        return bytes.toString();
    }

    /**
     * Prints a stack dump for a Throwable as HTML to the specified writer
     * without any style attributes.
     *
     * @param te        the exception
     * @param out       the writer
     */
    public static void printStackTrace(Throwable te, Writer out)
    {
        printStackTrace(te, out, null, null, null);
    }

    /**
     * Prints a stack dump for a Throwable as an HTML table to the specified
     * writer, with optional inline styles.
     *
     * @param te        the exception
     * @param writer    the writer
     * @param tableStyle    the inline style for the <table> tag, or null
     * @param rowStyle      the inline style for the <tr> tags, or null
     * @param cellStyle     the inline style for the <td> tags, or null
     */
    public static void printStackTrace(Throwable te, Writer writer, String tableStyle, String rowStyle, String cellStyle)
    {
        PrintWriter out = new PrintWriter(writer);

        Throwable t = te;
        out.println("<br><b>" + t.toString() + "</b><br><br>"); //$NON-NLS-1$ //$NON-NLS-2$
        out.println("<table" + (tableStyle != null ? " style=\"" + tableStyle + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        while (t != null)
        {
            StackTraceElement[] els = t.getStackTrace();
            for (int i = 0; i < els.length; i++)
            {
                String fname = els[i].getFileName();
                String cname = els[i].getClassName();
                String mname = els[i].getMethodName();
                int ln = els[i].getLineNumber();

                out.print("<tr" + (rowStyle != null ? " style=\"" + rowStyle + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                out.print("<td" + (cellStyle != null ? " style=\"" + cellStyle + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                out.print(fname + ":" + ln); //$NON-NLS-1$
                out.print("</td>"); //$NON-NLS-1$
                out.print("<td" + (cellStyle != null ? " style=\"" + cellStyle + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                out.println(cname + "::" + mname + "()</td></tr>"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // advance to the chained exception.  tag it so it's easy to read
            t = t.getCause();
            if (t != null)
            {
                out.print("<tr" + (rowStyle != null ? " style=\"" + rowStyle + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                out.print("<td colspan=\"2\"" + (cellStyle != null ? " style=\"" + cellStyle + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                out.print("<b>Caused by:  " + t.toString() + "</b></td>"); //$NON-NLS-1$
                out.print("</tr>"); //$NON-NLS-1$
            }
        }
        out.println("</table>"); //$NON-NLS-1$
    }

    /**
     * Determines if two strings are substantively equal, ignoring case, where
     * the string might contain null.
     */
    public static boolean safeEqualsIgnoreCase(String s1, String s2)
    {
        return s1 == null || s2 == null ? s1 == s2 :
            s1.toLowerCase(Locale.ENGLISH).equals(s2.toLowerCase(Locale.ENGLISH));
    }

    /**
     * String replacement routine.  Replaces all occurrences of a
     * substring within a string with another substring.  This function
     * replaces all occurrences, starting at the beginning of the string.
     * @param str the source string
     * @param oldSubStr the substring (old characters) to be replaced.
     * @param newSubStr the new substring to replace the old substring.
     */
    public static String stringReplace(String str,
                                       String oldSubStr,
                                       String newSubStr)
    {
        if ((str == null) || (oldSubStr == null) || (newSubStr == null))
        {
            throw new IllegalArgumentException(
                "Util.stringReplace cannot accept null parameters"); //$NON-NLS-1$
        }

        int curIndex = 0;
        if (oldSubStr.length() == 0 || (curIndex = str.indexOf(oldSubStr)) < 0)
            return str;

        StringBuffer result = new StringBuffer(str.length());
        int lastIndex = 0;

        do
        {
            result.append(str.substring(lastIndex, curIndex));
            result.append(newSubStr);

            lastIndex = curIndex + oldSubStr.length();
            curIndex = str.indexOf(oldSubStr, lastIndex);
        } while (curIndex >= 0);
        result.append(str.substring(lastIndex));

        return result.toString();
    }

    /**
     * Converts a delimited list to a string array.
     * Empty tokens are dropped from the list.
     *
     * @param str           the source string
     * @param delim         the delimiter
     * @return the resulting array
     */
    public static String[] stringToArray(String str, String delim)
    {
        return stringToArray(str, delim, false);
    }

    /**
     * Converts a delimited list to a string array.
     * Empty tokens are dropped from the list.
     *
     * @param str           the source string
     * @param delim         the delimiter
     * @param trim          if true, trim whitespace from each token as it is
     *                      added to the result
     * @return the resulting array
     */
    public static String[] stringToArray(String str, String delim, boolean trim)
    {
        if (delim == null)
            throw new IllegalArgumentException("null delim"); //$NON-NLS-1$

        List tokenList = new LinkedList();
        StringTokenizer tokenizer = new StringTokenizer(str != null ? str : "", delim); //$NON-NLS-1$
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (trim)
                token = token.trim();
            tokenList.add(token);
        }

        String[] result = new String[tokenList.size()];
        int i = 0;
        for (Iterator iter = tokenList.iterator(); iter.hasNext(); result[i++] = (String) iter.next());

        return result;
    }

    /**
     * Converts a collection to a delimited list string.
     * Null elements are rejected.
     *
     * @param coll          the collection
     * @param delim         the delimiter to place between the array values
     * @return the resulting list string, or an empty string if the collection is empty
     */
    public static String toString(Collection coll, String delim)
    {
        StringBuffer res = new StringBuffer();
        for (Iterator iter = coll.iterator(); iter.hasNext();)
        {
            Object o = iter.next();
            if (o == null)
                throw new IllegalArgumentException("Cannot print null elements"); //$NON-NLS-1$

            res.append(o.toString());
            if (iter.hasNext())
                res.append(delim);
        }

        return res.toString();
    }

    /**
     * Collects the string forms of all elements of an enumeration and returns
     * them in a single String.
     */
    public static String toString(Enumeration enumeration)
    {
        return toString(enumeration, null);
    }
    /**
     * Collects the string forms of all elements of an enumeration and returns
     * them in a single String with optional delimeter.
     */
    public static String toString(Enumeration enumeration, String delim)
    {
        StringBuffer res = new StringBuffer();
        while(enumeration.hasMoreElements())
        {
            String s = enumeration.nextElement().toString();
            res.append(s);
            if (enumeration.hasMoreElements() && delim!=null)
                res.append(delim);
        }
        return res.toString();
    }

    /**
     * Decode a string to unencoded bytes using UTF8 encoding.
     *
     * @param s the string
     * @return decoded string, or null if s is null
     */
    public static String urlDecode(String s)
    {
        if (s == null)
            return null;
        try
        {
            return URLDecoder.decode(s, UTF8);
        }
        catch (UnsupportedEncodingException e)
        {
            return URLDecoder.decode(s);
        }
    }

    /**
     * Encode a string using UTF8 encoding suitable for use as part of the
     * standard web request URL.
     *
     * @param s the string
     * @return encoded string, or null if s is null
     */
    public static String urlEncode(String s)
    {
        if (s == null)
            return null;
        try
        {
            return URLEncoder.encode(s, UTF8);
        }
        catch (UnsupportedEncodingException e)
        {
            return URLEncoder.encode(s);
        }
    }

    /**
     * Escapes a string that may contain URL parameters.
     * @param str the string
     * @return the encoded string, or null if str is null
     */
    public static String urlEscape(String str)
    {
        if (str == null)
            return null;

        int nLen = str.length();
        StringBuffer sb = new StringBuffer(nLen);
        char c;
        for (int idx = 0; idx < nLen; idx++)
        {
            c = str.charAt(idx);
            switch (c)
            {
            case '&': sb.append("&amp;"); break; //$NON-NLS-1$
            case '}': sb.append("%7D"); break; //$NON-NLS-1$
            case '{': sb.append("%7B"); break; //$NON-NLS-1$
            default: sb.append(c); break;
            }
        }

        return sb.toString();
    }

    /**
     * Encodes a string for reporting in XML.
     *
     * @param str the string
     * @return the encoded string, or null if str is null
     */
    public static String xmlEscape(String str)
    {
        if (str == null)
            return null;

        int nLen = str.length();
        StringBuffer sb = new StringBuffer(nLen);
        char c;
        for (int idx = 0; idx < nLen; idx++)
        {
            c = str.charAt(idx);
            switch (c)
            {
            case '<': sb.append("&lt;"); break; //$NON-NLS-1$
            case '>': sb.append("&gt;"); break; //$NON-NLS-1$
            case '&': sb.append("&amp;"); break; //$NON-NLS-1$
            case '"': sb.append("&quot;"); break; //$NON-NLS-1$
            case 0xA0: sb.append("&#160;"); break; // $NON-NLS-1$
            case '{': sb.append("&amp;&#035;123&#59;"); break; //$NON-NLS-1$
            case '}': sb.append("&amp;&#035;125&#59;"); break; //$NON-NLS-1$
            default: sb.append(c); break;
            }
        }

        return sb.toString();
    }

}
