package com.ibm.ecm.integration.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * General string utility methods
 */
public final class StringUtil {

	/**
	 * Lowercase hex digits used by escapeUnsafeXMLChars; unescapeSpecialXMLChars accepts either
	 * case.
	 */
	private final static char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Formats the array of objects into a string with objects separated by a single space
	 * 
	 * @param array the array of objects
	 * @return the string
	 */
	public static String arrayToString(Object[] array) {
		return arrayToString(array, " ");
	}

	/**
	 * Formats the array of objects into a string with objects separated by the given delimeter
	 * 
	 * @param array the array of objects
	 * @param delim the delimeter
	 * @return the string
	 */
	public static String arrayToString(Object[] array, String delim) {
		StringBuffer result = new StringBuffer();
		// A null array gives "", and null elements print as empty.
		for (int i = 0; array != null && i < array.length; i++) {
			if (i != 0) result.append((delim != null ? delim : ""));
			Object ob = array[i];
			result.append(ob != null ? ob.toString() : "");
		}
		return result.toString();
	}

        public static Set<String> stringToSet(String str, String delim) {
          Set<String> result = new HashSet<String>();
          // split treats delim as a regular expression, so "." or "|" must be escaped by the
          // caller. Trailing empty fields are dropped and duplicates collapse in the set. A null
          // str gives an empty set.
          String strs[] = (str != null) ? str.split(delim) : null;
          for (int i = 0; strs != null && i < strs.length; i++) 
             result.add(strs[i]);
          return result;
        }


	/**
	 * Formats the array of longs into a string with longs separated by the given delimeter
	 * 
	 * @param array the array of longs
	 * @param delim the delimeter
	 * @return the string
	 */
	public static String arrayToString(long[] array, String delim) {
		// Capacity assumes about one character per number plus one delimiter each. delim must be
		// non-null whenever array is non-null, since it is dereferenced here and appended as it
		// is.
		StringBuffer res = new StringBuffer(array != null ? array.length + delim.length() * array.length : 0);
		for (int i = 0; array != null && i < array.length; i++) {
			if (i != 0) res.append(delim);
			res.append(array[i]);
		}
		return res.toString();
	}

	/**
	 * Formats the array of longs into a string with longs separated by a single space
	 * 
	 * @param array the array of longs
	 * @return the string
	 */
	public static String arrayToString(long[] array) {
		return arrayToString(array, " ");
	}

	/**
	 * Converts a string to an XML encoded string
	 * 
	 * @param source the unencoded string
	 * @return the XML encoded string
	 */
	public static String xmlEncode(String source) {
		if (source == null) return null;
		// Leaves room for every character to double; the longer entities make the buffer grow.
		StringBuffer target = new StringBuffer(source.length() * 2);
		char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '&':
				target.append("&amp;");
				break;
			case '<':
				target.append("&lt;");
				break;
			case '>':
				target.append("&gt;");
				break;
			case '"':
				target.append("&quot;");
				break;
			case '\'':
				target.append("&apos;");
				break;
			default:
				target.append(chars[i]);
				break;
			}
		}
		return target.toString();
	}

        /**
         *  Perform URLEncoding of a single term.  A UnsupportedEncodingException should
         *  never occur.
         */
        public static String urlencode(String term) {

            String encodedTerm = term;

            if (encodedTerm != null) {
                try {
                    // URLEncoder writes a space as '+', not "%20". UTF-8 is a standard charset, so
                    // the empty catch is not expected to run; if it did, the term would be
                    // returned unchanged.
                    encodedTerm = URLEncoder.encode(term, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                }
            }

            return encodedTerm;
        }

        /**
         *  Perform URLDecoding of a single term.
         */
        public static String urldecode(String term) {

            String decodedTerm = term;

            if (decodedTerm != null) {
                try {
                    // '+' decodes to a space, and a malformed '%' sequence throws
                    // IllegalArgumentException.
                    decodedTerm = URLDecoder.decode(term, "UTF-8");
                } catch (UnsupportedEncodingException e) {}
            }

            return decodedTerm;
        }

/**
 * Encode a string and put it in buf. 
 * 
 * The format looks like %D3%93
 * @param input  
 * @param buf
 * @return  always false; if the string can not be encoded to UTF8 it is
 *          appended to buf unchanged
 */
public static boolean encodeUTF8(String input, StringBuffer buf)
{
	boolean isASCII = false;
	if (input == null)
		return isASCII;

	try {
		byte bytes[] = input.getBytes("UTF-8");
		int len = bytes.length;
		int nByte;
		for (int i = 0; i < len; i++) {
			nByte = (int) bytes[i];
			// Java bytes are signed; adding 256 maps, for example, -61 to 195 (0xC3).
			if (nByte < 0) {
				nByte += 256;
			}
			// Every byte is percent-encoded, ASCII included, so "é" gives "%C3%A9" and "a" gives
			// "%61".
			buf.append('%');
			buf.append(Integer.toHexString(nByte).toUpperCase());
		}
	}
	catch (UnsupportedEncodingException e)
	{
		buf.append(input);
		isASCII = false;
	}
	
	// The result is false both on success and on the fallback.
	return isASCII;
}

public static String encodeUTF8( String input )
{
	StringBuffer buf = new StringBuffer();
	
	StringUtil.encodeUTF8(input, buf);
	
	return buf.toString();
}

	/**
	 * Converts a string an HTML encoded string
	 * 
	 * @param content the string
	 * @return the HTML encoded string
	 */
	public static String htmlEncode(String content) {
		if (content == null) return null;
		char[] chars = content.toCharArray();
		StringBuffer result = new StringBuffer(chars.length + chars.length / 10);
		for (char theByte : chars) {
			switch (theByte) {
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			// ';', '+' and '%' are also written as numeric references, beyond the usual markup
			// characters.
			case ';':
				result.append("&#59;");
				break;
			case '&':
				result.append("&amp;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&#39;");
				break;
			case '+':
				result.append("&#43;");
				break;
			case '%':
				result.append("&#37;");
				break;
			default:
				result.append(theByte);
				break;
			}
		}
		return result.toString();
	}

	/**
	 * Make the input string JSON safe.
	 */
	public static String jsonEscape(String messageWithNoEscape) {
		String messageWithEscape = null;
		if (messageWithNoEscape != null) {
			// Backslashes must be doubled before quotes are escaped; otherwise the backslash added
			// before each quote would be doubled as well. Control characters below space are then
			// written as six-character hex escapes.
			messageWithEscape = messageWithNoEscape.replace("\\", "\\\\");
			messageWithEscape = messageWithEscape.replace("\"", "\\\"");
			StringBuffer escaped = new StringBuffer(messageWithEscape.length());
			for (char c : messageWithEscape.toCharArray()) {
				if (c < ' ') escaped.append(String.format("\\u%04x", (int) c)); else escaped.append(c);
			}
			messageWithEscape = escaped.toString();
		}
		return messageWithEscape;
	}

	/**
	 * Compare strings. It won't throw null pointer exception. 
	 */
	public static boolean safeEquals(String s1, String s2) {
		// Two nulls are equal; a null and a non-null are not.
		return s1 != null ? s1.equals(s2) : s2 == null;
	}
	
    /**
    * Return a GUID
    * 
    * @param s to convert
    * @return Guid
    */
    public static String stringToGuid(String s) {
    	// Only the length of this pattern, 38, is used.
    	String guidPattern = "{CB927EFF-AB69-44E0-9568-1CE10CFF8B51}";
    	
    	// hashCode is an int, and widening it to long keeps the sign. A negative hash therefore
    	// prints as 16 hex digits starting with "ffffffff", a positive one as at most 8, with
    	// leading zeros dropped. A null s throws NullPointerException.
    	long hashCode = s.hashCode();
    	
    	String hex = Long.toHexString(hashCode);
    	
    	char[] chars = hex.toCharArray();
    	
    	// prepare an array (same length as guid) to hold the result (before placing dashes)
    	char[] res = new char[guidPattern.length()];
    	
    	// set to pattern default (zero)
    	Arrays.fill(res, '0');
    	
    	// index to the res char array
    	int resIndex = 0;
    	
    	// index to the where dashes get inserted
    	int firstDashIndex = 9;
    	int secondDashIndex = firstDashIndex + 4 + 1;
    	int thirdDashIndex = secondDashIndex + 4 + 1;
    	int fourthDashIndex = thirdDashIndex + 4 + 1;
    	
    	// start with { (opening curly bracket)
    	res[resIndex++] = '{';
    	// Runs once per result slot. Hex digits fill from index 1, dashes go at 9, 14, 19 and 24,
    	// and slots past the digits keep the '0' fill. resIndex runs past the array end, but
    	// nothing is written there because i is by then beyond the at most 16 digits.
    	for (int i = 0; i < res.length; i++) {
    		// put dash in the right place (if we need to)
    		if (resIndex == firstDashIndex || resIndex == secondDashIndex || resIndex == thirdDashIndex || resIndex == fourthDashIndex) {
    			res[resIndex++] = '-';
    		}
    		if (i < chars.length) {
    			res[resIndex] = chars[i];
    		}
    		resIndex++;
    	}
    	
    	// overwrite the last character with }
		res[res.length-1] = '}';
    	
    	return new String(res);
    }

    /**
     * Determine if a string is empty, blank or null ("", "  " or null)
     * @param s the string to be checked.
     * @return true, if empty, blank or null. False, otherwise.
     */
    public static boolean isEmpty(String s) {
    	return isEmpty(s, true);
    }
    
    /**
     * Determine if a string is empty or null ("" or null). 
     * @param s the string to be checked.
     * @param checkTrim whether a string of only whitespace counts as empty
     * @return true, if empty or null. False, otherwise.
     */
    public static boolean isEmpty(String s, boolean checkTrim) {
    	// trim strips every character up to ' ', so a string of control characters also counts as
    	// blank.
    	return s == null || s.length() == 0 || (checkTrim && s.trim().length() == 0);
    }

    public static String toString(Map map) {
    	StringBuffer sb = new StringBuffer();
    	// Keys are taken to be Strings. A value that is neither String nor String[] prints nothing
    	// after '='. Separators are left trailing, e.g. {a=x, b={1,2,}, }.
    	Iterator<String> iter = map.keySet().iterator();
    	sb.append("{");
    	while (iter.hasNext()) {
			String name = iter.next();
    		Object value = map.get(name);
 			sb.append(name).append("=");
 			if (value instanceof String) {
 				sb.append(value);
 			} else if (value instanceof String[]) {
 				String values[] = (String[])value;
 				sb.append("{");
 				for (int i = 0; i < values.length; i++) {
 					sb.append(values[i]).append(",");
 				}
 				sb.append("}");
 			}
 			sb.append(", ");
    	}
    	sb.append("}");
    	
    	return sb.toString();
    }

	/**
	 * Formats the array of booleans into a string with booleans separated by a single space
	 * 
	 * @param array the array of booleans
	 * @return the string
	 */
	public static String arrayToString(boolean[] array) {
		return arrayToString(array, " ");
	}

	/**
	 * Formats the array of booleans into a string with booleans separated by the given delimeter
	 * 
	 * @param array the array of booleans
	 * @param delim the delimeter
	 * @return the string
	 */
	public static String arrayToString(boolean[] array, String delim) {
		StringBuffer result = new StringBuffer(array != null ? array.length + delim.length() * array.length : 0);
		for (int i = 0; array != null && i < array.length; i++) {
			if (i != 0) result.append((delim != null ? delim : ""));
			result.append(array[i]);
		}
		return result.toString();
	}

	/**
	 * Formats the array of doubles into a string with doubles separated by a single space
	 * 
	 * @param array the array of doubles
	 * @return the string
	 */
	public static String arrayToString(double[] array) {
		return arrayToString(array, " ");
	}

	/**
	 * Formats the array of doubles into a string with doubles separated by the given delimeter
	 * 
	 * @param array the array of doubles
	 * @param delim the delimeter
	 * @return the string
	 */
	public static String arrayToString(double[] array, String delim) {
		StringBuffer result = new StringBuffer(array != null ? array.length + delim.length() * array.length : 0);
		for (int i = 0; array != null && i < array.length; i++) {
			if (i != 0) result.append((delim != null ? delim : ""));
			result.append(array[i]);
		}
		return result.toString();
	}

	
	/**
	 * The <code>SimpleDateFormat</code> pattern of the format defined by ISO 8601
	 */
	protected static SimpleDateFormat iso8601formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Parses the string representing a date in the ISO 8601 format.
	 * 
	 * @param date the string
	 * @return the date
	 * @throws ParseException if the string is badly formed
	 */
	public static Date parseRFC822(String date) throws ParseException {
		// Four characters is the least for which the last-three substring and chars[length - 2]
		// stay in range, even after a colon is removed.
		if (date == null || date.length() < 4) throw new IllegalArgumentException("invalid date string:  " + date);
		// handle RFC822-style time zone specifiers
		String last3 = date.substring(date.length() - 3);
		String temp = date;
		// A colon within the last three characters is taken as an offset such as "+05:30" and
		// removed, giving "+0530", the form the Z pattern letter parses.
		if (last3.contains(":")) {
			int lastIndex = date.lastIndexOf(":");
			String s2 = date.substring(0, lastIndex);
			String s3 = date.substring(lastIndex + 1);
			temp = s2 + s3;
		}
		char[] chars = temp.toCharArray();
		// Handles a single zone letter after a digit. Letters other than Z, A, N, Y and M leave
		// the string as it is for the parser.
		if (Character.isDigit(chars[chars.length - 2]) && Character.isLetter(chars[chars.length - 1])) {
			String alt = null;
			// See RFC 822, 5.1:  Date And Time Specification
			switch (chars[chars.length - 1]) {
			case 'Z' :
				alt = "+0000";
				break;
			case 'A' :
				alt = "-0100";
				break;
			case 'N' :
				alt = "+0100";
				break;
			case 'Y' :
				alt = "+1200";
				break;
			case 'M' :
				alt = "-1200";
				break;
			}
			if (alt != null) {
				temp = temp.substring(0, temp.length() - 1) + alt;
			}
		}
		synchronized (iso8601formatter) {
			return iso8601formatter.parse(temp);
		}
	}	
	
	/**
	 * Convert an string array of string to a comma delimited string. If a string of
	 * the array is null, append in the array string as "<null>".
	 * 
	 * @param vals
	 * @return
	 */
	public final static String array2CommaDelimitedString(String[] vals) {
		StringBuffer str = new StringBuffer();
		if (vals == null)
			return str.toString();
		
		for (int i=0; i<vals.length; i++) {
			
			if (vals[i] == null)
				str.append("<null>");
			else
				str.append(vals[i]);
				
			if (i+1 < vals.length) 
				str.append(',');				
		}
		return str.toString();
	}
	
	/**
	 * Concatenate the given objects onto the StringBuffer, and return the
	 * StringBuffer as a string
	 * 
	 * @param buf
	 * @return String
	 */
	public final static String concat(StringBuffer buf, Object value1, Object value2) {
		buf.append(value1);
		buf.append(value2);
		return buf.toString();
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2) {
		return concat(new StringBuffer(20), value1, value2);
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @param value3
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2, Object value3) {
		StringBuffer buf = new StringBuffer(concat(new StringBuffer(30), value1, value2));
		buf.append(value3);
		return buf.toString();
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2, Object value3, Object value4) {
		// The first values are built into a String, which then becomes value1 of a smaller
		// overload.
		return concat(concat(new StringBuffer(40), value1, value2), value3, value4);
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @param value5
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2, Object value3, Object value4, Object value5) {
		return concat(concat(new StringBuffer(50), value1, value2), value3, value4, value5);
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @param value5
	 * @param value6
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2, Object value3, Object value4, Object value5, Object value6) {
		return concat(concat(new StringBuffer(60), value1, value2, value3), value4, value5, value6);
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @param value5
	 * @param value6
	 * @param value7
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2, Object value3, Object value4, Object value5, Object value6,
	        Object value7) {
		return concat(concat(new StringBuffer(60), value1, value2, value3), value4, value5, value6, value7);
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @param value5
	 * @param value6
	 * @param value7
	 * @param value8
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2, Object value3, Object value4, Object value5, Object value6,
	        Object value7, Object value8) {
		return concat(concat(new StringBuffer(60), value1, value2, value3, value4), value5, value6, value7, value8);
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @param value5
	 * @param value6
	 * @param value7
	 * @param value8
	 * @param value9
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2, Object value3, Object value4, Object value5, Object value6,
	        Object value7, Object value8, Object value9) {
		return concat(concat(new StringBuffer(60), value1, value2, value3, value4, value5), value6, value7, value8, value9);
	}

	/**
	 * Concatenate the given objects together, and return the constructed String. If one of
	 * the arguments is null, the null value is going to be printed out as the
	 * "null" literal
	 * 
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @param value5
	 * @param value6
	 * @param value7
	 * @param value8
	 * @param value9
	 * @param value10
	 * @return String - the constructed String object
	 */
	public final static String concat(Object value1, Object value2, Object value3, Object value4, Object value5, Object value6,
	        Object value7, Object value8, Object value9, Object value10) {
		return concat(concat(new StringBuffer(60), value1, value2, value3, value4, value5), value6, value7, value8, value9,
		        value10);
	}

	/**
	 * Parse the string seperated by File.separator and add a backslash before each
	 * "\" character.
	 * 
	 * @param path the string to parse
	 * @return String
	 */
	public final static String escapeFileSeparator(String path) {
		StringBuffer sb = new StringBuffer();
		String str1 = new String(path);
		int pos1 = str1.indexOf("\\");
		
		
		// Each backslash becomes two, e.g. a\b becomes a\\b; forward slashes are left as they are.
		// A null path throws.
		while(pos1 !=-1)
		{
		   // each node is the part between each "\" except the first character "\"
		   sb.append(str1.subSequence(0, pos1))
		   .append("\\\\");
		   
		   str1=str1.substring(pos1+1);
		   pos1=str1.indexOf("\\");
		}	
		sb.append(str1);
		return sb.toString();
	}
	

	/**
	 * 
	 * Must decode URLS format with UTF-8 instead of anything else.
	 * 
	 * @param urlStr
	 * @return String
	 */
	public final static String decodeURL(String urlStr)
	{
		String str1 = urlStr;
		
		try {
			// Same rules as urldecode: '+' becomes a space, and a malformed '%' sequence throws
			// IllegalArgumentException.
			str1 = URLDecoder.decode(str1,  "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			str1 = urlStr;
		}
		return str1;
	}
	
        /**
          * Replace any back slashes in the input string with forward slashes.
          */
        public static String replaceBackSlash(String str1) {
          StringBuffer buff = new StringBuffer(str1);
          for (int j = 0; j < buff.length(); j++) {
            if (buff.charAt(j) == '\\')
              buff.setCharAt(j, '/');
          }
          return buff.toString();
        }

	/**
	 * Convert stacktrace of given exception to string.
	 * 
	 * @param t
	 * @return String
	 */
	public static String getStackTraceAsString(Throwable t) 
	{
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		t.printStackTrace(out);
		return sw.toString();
	}
	
	public static boolean contains(String[] strArray, String key)
	{
		for (int i=0; i < strArray.length; i++)
		{
			// A compareTo result of 0 means equal text. A null element or a null key throws
			// NullPointerException.
			if (strArray[i].compareTo(key) == 0) 
				return true;
		}
		return false;
	}
	
	public static boolean contains(List<String> strList, String key)
	{
		for (int i=0; i < strList.size(); i++)
		{
			if (strList.get(i).compareTo(key) == 0) 
				return true;
		}
		return false;
	}
	
	/** 
	 * Determine whether the given string actually contains any characters
	 * 
	 * @param str
	 * @return boolean indicating whether the given String is either null or empty.
	 */
	public static boolean isNullOrEmpty(String str)
	{
		// empty if it is null or its length is zero
		if (str != null && str.length() != 0) {
			return false;
		}
		// Unlike isEmpty(String), a string of only spaces is not empty here.
		return true;
	}
 
        // Wed Oct 08 15:47:29 EDT 2008
        private static final String April2010DateString = "EEE MMM d HH:mm:ss Z yyyy";

        // 2010-04-01T19:44:47Z
        private static final String DSSuiteDateString = "yyyy-MM-dd\'T\'HH:mm:ss\'Z\'";
	
        /**
         * Convert a string to date .  Currently, we only need to support 
         * Wed Oct 08 15:47:29 EDT 2008 and 2010-04-01T19:44:47Z
         */
        public static Date convertStringToDate(String dateToParse)
        {
          String[] formats = {
              April2010DateString,
              DSSuiteDateString    
          };
          
          Date d = null;
          // Formats are tried in order and the first that parses wins; null is returned if none
          // does.
          for (int i = 0; i < formats.length; i++)
          {
              d = convertStringToDate(dateToParse, formats[i]);
              if (d != null) return d;
          }
          
          return null;
        }
	
        private static Date convertStringToDate(String dateToParse, String format) 
        { 
            Date d = null; 
            SimpleDateFormat sd = new SimpleDateFormat(format);
            // Lenient parsing accepts out-of-range fields, so a 32nd day rolls into the next
            // month.
            sd.setLenient(true);
            if (DSSuiteDateString.equals(format)) sd.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                d = sd.parse(dateToParse);
            } catch (java.text.ParseException e1) {
                //do nothing
            }
            return d; 
        } 

	public static String[] stringToArray(String str, String delim) {
		return stringToArray(str, delim, false);
	}
	
	public static String[] stringToArray(String str, String delim, boolean trim) {
		if (null == delim) {
			throw new IllegalArgumentException("null delim");
		}
		
		List tokenList = new LinkedList();
		
		// Each character of delim is a delimiter on its own, and empty tokens between adjacent
		// delimiters are skipped, so "a,,b" with "," gives two tokens. A null str gives an empty
		// array.
		StringTokenizer tokenizer = new StringTokenizer(str != null ? str : "", delim);
		
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			if (trim) {
				token = token.trim();
			}
			
			tokenList.add(token);
		}
		
		String[] result = new String[tokenList.size()];
		
		int i = 0;
		
		for (Iterator iter = tokenList.iterator(); iter.hasNext();) {
			String token = (String)iter.next();
			result[i++] = token;
		}
		
		return result;
	}
	
	/**
	 * Determine whether two collections of Strings contain the same set of
	 * Strings.
	 * 
	 * @param strings1 String collection one
	 * @param strings2 String collection two
	 * @return true if the two collections have the same strings, false otherwise
	 */
	public static boolean equals(Collection<String> strings1, Collection<String> strings2) {
		// Two nulls also give false.
		if(strings1 == null || strings2 == null) {
			return false;
		}
		
		if(strings1.size() != strings2.size()) {
			return false;
		}
		
		HashSet<String> stringSet1 = new HashSet<String>(strings1);
		HashSet<String> stringSet2 = new HashSet<String>(strings2);
		
		// The sets of distinct strings must match exactly.
		return stringSet1.equals(stringSet2);
	}
	
	/**
	 * Return the union of the two provided collections
	 * @param stringColl1 String collection to union
	 * @param stringColl2 String collection to union
	 * @return a collection containing the union of the two collections
	 */
	public static Collection<String> union(Collection<String> stringColl1, Collection<String> stringColl2) {
		// The result is a HashSet, so duplicates merge and order is lost. Neither argument may be
		// null.
		HashSet<String> combinedColl = new HashSet<String>(stringColl1.size()+stringColl2.size());
		combinedColl.addAll(stringColl1);
		combinedColl.addAll(stringColl2);
		
		return combinedColl;
	}
	
	/**
	 * Pads a string (str) to total of (padLength) with spaces
	 * If str is already bigger than padLength, str will be returned
	 * @param str the string to pad
	 * @param padLength the total length that str should be
	 * @return the padded string
	 */
	public static String padString(String str, int padLength) {
		// Pads on the right only. A null str throws NullPointerException.
		if(padLength <= str.length()) {
			return str;
		}
		char[] charArr = new char[padLength-str.length()];
		for(int i=0; i<charArr.length; i++) {
			charArr[i] = ' ';
		}
		return str + new String(charArr);
	}

	/**
	 * Checks if the character c is valid for inclusion in the text of an XML
	 * document. Line breaks are treated as invalid.
	 * 
	 * @param c
	 *            The character to check.
	 * @return <CODE>true</CODE> if the character is valid,
	 *         <CODE>false</CODE> otherwise.
	 */
	public static boolean isValidChar(char c) {
		// NEL (U+0085) and LINE SEPARATOR (U+2028) count as line breaks as well, so
		// escapeUnsafeXMLChars encodes them.
		if ((c == '\n') || (c == '\r') || (c == '\u0085') || (c == '\u2028')) {
			 return false;
		}
		if (c == '\t') {
			return true;
		}
		// Control characters below space, other than tab, fail here. The surrogate range D800-DFFF
		// lies between the two accepted ranges, so each half of a surrogate pair is rejected on
		// its own.
		if (c >= ' ' && c <= '\uD7FF') {
			return true;
		}
		// U+FFFE and U+FFFF are excluded.
		if (c >= '\uE000' && c <= '\uFFFD') {
			return true;
		}
		return false;
	}

	/**
	 * Checks that a given String contains only valid characters for insertion
	 * into an XML document.
	 * 
	 * @param text
	 *            The text to check.
	 * @return <CODE>true</CODE> if the String is null or contains only
	 *         valid characters, <CODE>false</CODE> otherwise.
	 */
	public static boolean isValidText(String text) {
		if (text == null) {
			return true;
		}
		// The scan direction does not affect the result.
		for (int i = text.length() - 1; i >= 0; i--) {
			if (!isValidChar(text.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Escapes '^' and every character rejected by {@link #isValidChar(char)}.
	 * Such a character is written as '^' followed by two hex digits, or as
	 * "^^" followed by four hex digits if it is above 0xff.
	 * 
	 * @param text
	 *            the input text
	 * @return the escaped output text
	 */
	public static String escapeUnsafeXMLChars(String text) {
		if (text == null) {
			return null;
		}

		int length = text.length();

		int size = (int) Math.max(length, (long) length + length / 4); // leave extra room
		StringBuffer buffer = new StringBuffer(size);
		char c;
		for (int i = 0; i < length; i++) {
			// A literal '^' is escaped too, as "^5e", so that unescapeSpecialXMLChars never reads
			// it as the start of a sequence.
			if ((c = text.charAt(i)) == '^' || !isValidChar(c)) {
				buffer.append('^');
				if (c > 0xff) {
					buffer.append('^');
					buffer.append(DIGITS[c >> 12 & 0xf]);
					buffer.append(DIGITS[c >> 8 & 0xf]);
				}
				buffer.append(DIGITS[c >> 4 & 0xf]);
				buffer.append(DIGITS[c & 0xf]);
			}
			else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	/**
	 * Reverses {@link #escapeUnsafeXMLChars(String)}: replaces "^hh" and
	 * "^^hhhh" sequences with the characters they encode. A '^' that does not
	 * start a well-formed sequence is kept as it is.
	 * 
	 * @param text
	 *            The input string
	 * 
	 * @return The unescaped string
	 */
	public static String unescapeSpecialXMLChars(String text) {
		if (text == null) {
			return null;
		}

		int position = 0;
		int length = text.length();

		StringBuffer buffer = new StringBuffer(length);
		char c;
		loop: while (position < length) {
			if ((c = text.charAt(position++)) != '^') {
				buffer.append(c);
				continue loop;
			}

			int start = position;
			if (start < length && text.charAt(start) == '^') {
				start++;
			}
			// One '^' is followed by two hex digits and "^^" by four. For "^0a", start equals
			// position, so end is start + 2. For "^^2028", start is position + 1, so end is start
			// + 4.
			int end = start + 2 * (start - position + 1);
			// A sequence cut short at the end of the text keeps its '^'. Position is not moved, so
			// the remaining characters are copied as plain text.
			if (end > length) {
				buffer.append(c);
				continue loop;
			}

			int value = 0;
			while (start < end) {
				char next = text.charAt(start++);
				if (next >= '0' && next <= '9') {
					value = (value << 4) | ((next - '0') & 0x0f);
				}
				else if (next >= 'A' && next <= 'F') {
					value = (value << 4) | ((10 + (next - 'A')) & 0x0f);
				}
				else if (next >= 'a' && next <= 'f') {
					value = (value << 4) | ((10 + (next - 'a')) & 0x0f);
				}
				else {
					// -1 can never be a decoded value, because four hex digits give at most
					// 0xffff.
					value = -1;
					break;
				}
			}

			if (value == -1) {
				// On a bad digit only the first '^' is kept and position is not advanced. After
				// "^^", the second '^' is then tried as the start of a new sequence.
				buffer.append(c);
			}
			else {
				buffer.append((char) value);
				// Skip past the marker and the digits just consumed.
				position = end;
			}
		}

		return buffer.toString();
	}

}
