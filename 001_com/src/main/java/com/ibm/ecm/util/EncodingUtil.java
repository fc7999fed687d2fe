package com.ibm.ecm.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.owasp.esapi.ESAPI;

/** 
 * Utility class for converting Strings that include characters that can cause problems 
 * for different areas, like search strings, html code, xml, and file repository labels and paths.
 */

@SuppressWarnings("serial")
public class EncodingUtil {

	/**
	 * Write Unicode BOM header
	 * 
	 * @param out
	 * @throws IOException
	 */
	public static void writeUTF8BOM(final OutputStream out) throws IOException {
	    out.write(0xEF);
	    out.write(0xBB);
	    out.write(0xBF);
	}
	
	// Use this mask to keep the lowest 6 bits.
    private static final int LAST_6_BITS_MASK = 0x0000003f;
    
    private static final char ESCAPE_CHARACTER = '.';
    
    /*
     * '.' is just a normal character for a URL path but we are
     * treating it as an escape character for the label.
     */
    private static final char PATH_ESCAPE_CHARACTER = '*';

    /*
     * The 64 digits used for each 6-bit group of an escaped character.
     */
    private static final char BASE_64_DIGITS[] =
        "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcde.fghijklmnopqrstuvwxyz0123456789".toCharArray();

    private static final int DECODE_TABLE_64[] = new int[128];

    static
    {
        for (int i = 0; i < BASE_64_DIGITS.length; i++) 
        {
            DECODE_TABLE_64[BASE_64_DIGITS[i]] = i;
        }
    }

    private static final Map<Character, String> OD_SPECIAL_MAP = Collections.unmodifiableMap(new HashMap<Character, String>()
    {{
        put('\u0001', "");
        put('\u0002', "");
        put('\u001D', "");
        put('\u001E', "");
    }});
    
    public static final String OD_TEST_ID = "";
    
	private EncodingUtil() {}
	
	/**
	 * Escape SQL String
	 * 
	 * @param str
	 * @return
	 */
	public static String escapeSQLString(String str) {
      if ( str == null )
          return null;

      int nSize = str.length();
      StringBuffer sb = new StringBuffer(nSize);
      for ( int i=0; i<nSize; i++ )
      {
          char c = str.charAt(i);
          switch( c )
          {
          case '_':
              sb.append( "[_]" );
              break;
          default:
              sb.append( c );
              break;
          }
      }
      return sb.toString();

	}
	
	/**
	 * Encode a String for HTML
     * 
     * @param source String that will go into an HTML context
     * @return String that has been escaped according to OWASP encoding for HTML contexts
     */
	public static String encodeHTML( String source )
    {
        String encodedValue = ESAPI.encoder().encodeForHTML( source );
        return encodedValue;
    }
    
	/**
	 * Decode a String for HTML
	 * 
	 * @param source String that is from an HTML context 
	 * @return String that has been canonicalized according to OWASP encoding for HTML contexts
	 */
    public static String decodeHTML( String source )
    {
        String decodedValue = ESAPI.encoder().decodeForHTML( source );
        return decodedValue;
    }
    
    /**
     * Encode a String for an HTML tag attribute
     * 
     * @param source String that will go into an HTML tag attribute context
     * @return String that has been escaped according to OWASP encoding for HTML attribute contexts
     */
    public static String encodeHTMLAttribute( String source )
    {

        String encodedValue = ESAPI.encoder().encodeForHTMLAttribute( source );
        
        if( encodedValue != null && encodedValue.indexOf(OD_TEST_ID) >= 0 )
        {
            OnDemandID id = new OnDemandID( source );
            encodedValue = id.encodeHTMLAttribute();
        }

        return encodedValue;
    }
    
    /**
     * Encode a String for a Javascript data context
     * 
     * @param source String to go into a Javascript context
     * @return String that has been escaped according to OWASP encoding for Javascript data contexts
     */
    public static String encodeJavaScriptString( String source )
    {
        String encodedValue = ESAPI.encoder().encodeForJavaScript( source );
        return encodedValue;
    }
    
    /**
     * Escape a String for Xml
     * 
     * @param source String for an Xml context 
     * @return String that has been escaped for an Xml context
     */
    public static String escapeXml( String source )
    {
    	return StringEscapeUtils.escapeXml( source );        
    }
    
    /**
     * Unescape a String for Xml
     * 
     * @param source String for an Xml context
     * @return unescaped String
     */
    public static String unescapeXml( String source )
    {
    	return StringEscapeUtils.unescapeXml( source );    	
    }

    /**
	 * Translate all the newline and tab characters that exist in a string
	 *
	 * @param source String such as contain newlines normally used for an
	 *   HTML context but encoded using encodeHTML
	 * @return String that has been translated to be used in a
	 *   <pre> XHTML tag
	 */
    public static String translateHTML( String source )
    {		
    	StringBuilder destination = new StringBuilder(source.length());
		
		for (int i=0; i<source.length(); i++)
		{
			char sourceChar = source.charAt(i);
			
			if (sourceChar == '\n')
				destination.append("");
			else if (sourceChar == '\t')
				destination.append("");
			else
				destination.append(sourceChar);
		}
		
		return destination.toString();
    }

	/**
	 * Encodes the string
	 * 
	 * @param str
	 * @return
	 */
	public static String encodeURL(String str) {
    	try {
        	return str == null ? "" : URLEncoder.encode(str, "UTF-8");
    	}
    	catch(UnsupportedEncodingException ex) {
    		return "";	// shouldn't occur
    	}
	}
     
    /**
     * Encode an input string into the characters that it can be displayed as a label in the Content Server.
     * 
     * @param str the string to convert.
     * 
     * @return the encoded string
     */
    public static String encodeLabel(String str) {
        if (str == null) {
            return null;
        }

        int len = str.length();
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if ('a' <= ch && ch <= 'z') {
                sb.append(ch);
            }
            else if ('A' <= ch && ch <= 'Z') {
                sb.append(ch);
            }
            else if ('0' <= ch && ch <= '9') {
                sb.append(ch);
            }
            else if (ch == '*' || ch == '-' || ch == '_') {
                sb.append(ch);
            }
            else {
                sb.append(ESCAPE_CHARACTER);
                sb.append(BASE_64_DIGITS[ch>>12]);
                sb.append(BASE_64_DIGITS[(ch>>6) & LAST_6_BITS_MASK]);
                sb.append(BASE_64_DIGITS[ch & LAST_6_BITS_MASK]);
            }
        }
        return sb.toString();
    }

    /**
     * This method tries to convert the label encoding from the Content Server to a
     * string that can be displayed in the UI.
     * 
     * @param str The original encoded string from the Content Server.
     * @return the converted string.
     */
    public static String decodeLabel(String str) {
        if (str == null) {
            return null;
        }

        int len = str.length();
        char[] source = str.toCharArray();
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            char ch = source[i];

            if (ch == ESCAPE_CHARACTER) {
                int high = DECODE_TABLE_64[source[++i]] << 12;
                int mid = DECODE_TABLE_64[source[++i]] << 6;
                int low = DECODE_TABLE_64[source[++i]];

                sb.append((char)(low + mid + high));
            }
            else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Encode an input string into the characters that it can be used as a path in the Content Server.
     * 
     * @param str the string to convert.
     * 
     * @return the encoded string
     */
    public static String encodePath(String str) {
        if (str == null) {
            return null;
        }

        int len = str.length();
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);

            if ('a' <= ch && ch <= 'z') {
                sb.append(ch);
            }
            else if ('A' <= ch && ch <= 'Z') {
                sb.append(ch);
            }
            else if ('0' <= ch && ch <= '9') {
                sb.append(ch);
            }
            else if (ch == '.' || ch == '-' || ch == '_' || ch == '/') {
                sb.append(ch);
            }
            else {
                sb.append(PATH_ESCAPE_CHARACTER);
                sb.append(BASE_64_DIGITS[ch>>12]);
                sb.append(BASE_64_DIGITS[(ch >> 6) & LAST_6_BITS_MASK]);
                sb.append(BASE_64_DIGITS[ch & LAST_6_BITS_MASK]);
            }
        }
        return sb.toString();
    }

    /**
     * This method tries to convert the path encoding from the Content Server to a string that can be displayed in the UI.
     * 
     * @param str The original encoded string from the Content Server.
     * @return the converted string.
     */
    public static String decodePath(String str) {
        if (str == null) {
            return null;
        }

        int len = str.length();
        char[] source = str.toCharArray();
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            char ch = source[i];

            if (ch == PATH_ESCAPE_CHARACTER) {
                int high = DECODE_TABLE_64[source[++i]] << 12;
                int mid = DECODE_TABLE_64[source[++i]] << 6;
                int low = DECODE_TABLE_64[source[++i]];
                sb.append((char)(low + mid + high));
            }
            else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
	/**
	 * Get random number as string
	 * 
	 * @return secure random long as a string
	 */
	public static String getRandomNumber() {
		SecureRandom rand = new SecureRandom();
		return String.valueOf(rand.nextLong());
	}
	
	/**
	 * Encode the value to prevent xss attacks for use in URLs
	 * 
	 * @param value the value to encode.
	 * @return the encoded value.
	 */
	public static String urlXSSEncode( String value )
	{	
		return(xSSEncode(value, true));
	}
	
	/**
	 * Encode the value to prevent xss attacks
	 * 
	 * @param value the value to encode.
	 * @return the encoded value.
	 */
	public static String xSSEncode( String value )
	{	
		return(xSSEncode(value, false));
	}	
			
	private static String xSSEncode( String value, boolean forUrl )
	{	
		value = value.replaceAll("<", "").replaceAll(">", "");
		
		if (!forUrl) {
			value = value.replaceAll("&", "& #38;");
			value = value.replaceAll("\\(", "& #40;").replaceAll("\\)", "& #41;");
			value = value.replaceAll("'", "& #39;");
			value = value.replaceAll("\"", "& #34;");
		}
		else {
			value = value.replaceAll("'", "%27");
			value = value.replaceAll("\"", "%22");		
		}
		// repeat until nothing is removed: a removal can join the fragments around it into a keyword
		String previous;
		do {
			previous = value;
			value = value.replaceAll("eval\\((.*)\\)", "");
			value = value.replaceAll("[\\\"\\'][\\s]*javascript:(.*)[\\\"\\']","\"\"");
			value = value.replaceAll("script", "");	
		} while (!value.equals(previous));
		return value;
	}	
	
	/**
	 * Encode the value for use as html 
	 * 
	 * @param value the string to encode
	 * @return the encoded string.
	 */
	public static String htmlEncode( String value )
	{
		if ( value == null ) 
		{
	      return null;
	    }
	
	    StringBuffer result = new StringBuffer();
	    StringCharacterIterator iterator = new StringCharacterIterator( value );
	
	    char character =  iterator.current();
	
	    while (character != CharacterIterator.DONE ){
	      if (character == '<') {
	        result.append("");
	      } else if (character == '>') {
	        result.append("");
	      } else if (character == '"') {
	        result.append("&quot;");
	      } else if (character == '\'') {
	        result.append("&#039;");
	      } else if (character == '\\') {
	        result.append("&#092;");
	      } else if (character == '&') {
	        result.append("");
	      } else {
	        result.append(character);
	      }
	
	      character = iterator.next();
	    }
	    return result.toString();
	}
	
	/**
	 * Encode the value for use as html, but allowing certain tags
	 * 
	 * @param value the string to encode
	 * @param allowedTags allowed tags
	 * @return the encoded string.
	 */
	public static String htmlEncode( String value, Set<String> allowedTags )
	{
		if ( value == null ) 
		{
	      return null;
	    }
	
	    StringBuffer result = new StringBuffer();
	    StringCharacterIterator iterator = new StringCharacterIterator( value );
	    StringBuffer tag = null;
	
	    char character =  iterator.current();
	
	    while (character != CharacterIterator.DONE ){
	    	if ( tag != null )
	    	{
	    		if (character == '<') {
	    			tag.append("");
	      		} else if (character == '>') {
	    			String tagType = tag.toString();
	    			if ( tagType.startsWith("/") )
	    				tagType = tagType.substring(1);
	    			if ( allowedTags.contains( tagType ) )
	    				result.append("<").append(tag).append(">");
	    			else
	    				result.append("").append(tag).append("");
	    			tag = null;
	      		} else if (character == '"') {
	    			tag.append("&quot;");
	      		} else if (character == '\'') {
	    			tag.append("&#039;");
	      		} else if (character == '\\') {
	    			tag.append("&#092;");
	      		} else if (character == '&') {
	    			tag.append("");
	      		} else {
	    			tag.append(character);
	      		}
	    	}
	    	else
	    	{
	    		if ( character == '<')
	    			tag = new StringBuffer();
	    		else if (character == '>') {
	    			result.append("");
	      		} else if (character == '"') {
	    			result.append("&quot;");
	      		} else if (character == '\'') {
	    			result.append("&#039;");
	      		} else if (character == '\\') {
	    			result.append("&#092;");
	      		} else if (character == '&') {
	    			result.append("");
	      		} else {
	    			result.append(character);
	      		}
	    	}
	
	      character = iterator.next();
	    }
	    if ( tag != null )
	    {
	    	result.append("").append(tag);
	    	tag = null;
	    }
	    return result.toString();
	    
	}
	
	/**
	 * Encode a string for use as a quoted string in an ecmscript or javascript string 
	 * 
	 * @param value the string to encode
	 * @return the encoded string.
	 */
	public static String stringEncode( String value )
	{
		if ( value == null ) 
		{
	      return null;
	    }
	
	    StringBuffer result = new StringBuffer();
	    StringCharacterIterator iterator = new StringCharacterIterator( value );
	
	    char character =  iterator.current();
	
	    while (character != CharacterIterator.DONE ){
	      if (character == '\'') {
	        result.append("\\\'");
	      } else if (character == '\"') {
	        result.append("\\\"");
	      } else if (character == '\\') {
	        result.append("\\\\");
	      } else if (character == '/') {
	        result.append("\\/");
	      } else {
	        result.append(character);
	      }
	
	      character = iterator.next();
	    }
	    return result.toString();
	    
	}
	
    /**
     * Encode the value for use as LDAP string
     * 
     * @param s string to encode
     * @return the encoded string
     */
    public static String ldapEncode( final String s) {

        return ESAPI.encoder().encodeForLDAP( s);

    }
	
	private static class OnDemandID
	{
	    List<String> idParts = new ArrayList<String>();
	    
	    private OnDemandID( String value )
	    {
	        parseValue( value );
	    }
	    
	    private void parseValue( String value )
	    {
	        boolean inWierdPart = false;
	        char[] idChars = value.toCharArray();
	        StringBuffer buffer = new StringBuffer();
	        
	        for( int n=0 ; n < idChars.length ; n++ )
	        {
	            char ch = idChars[n];
	            
	            if( inWierdPart )
	            {
	                if( !OD_SPECIAL_MAP.containsKey(ch) )
	                {
	                    stashValue( buffer );
	                    inWierdPart = false;
	                }
	            }
	            else if( OD_SPECIAL_MAP.containsKey(ch) )
	            {
	                stashValue( buffer );
	                inWierdPart = true;
	            }
	            
	            buffer.append( ch );
	        }
	        
	        stashValue( buffer );
	    }
	    
	    private void stashValue( StringBuffer buffer )
	    {
	        if( buffer.length() > 0 ) idParts.add( buffer.toString() );
            buffer.setLength(0);
	    }
	    
	    private String encodeHTMLAttribute()
	    {
	        StringBuffer encodedValue = new StringBuffer();
	        
	        for( Iterator<String> i = idParts.iterator() ; i.hasNext() ; )
	        {
	            String value = i.next();
	            
	            if( OD_SPECIAL_MAP.containsKey(value.charAt(0)) )
	            {
	                for( int n=0 ; n < value.length() ; n++ )
	                {
	                    char ch = value.charAt(n);
	                    encodedValue.append( OD_SPECIAL_MAP.get(ch) );
	                }
	            }
	            else
	            {
	                encodedValue.append( ESAPI.encoder().encodeForHTMLAttribute(value) );
	            }
	        }
	        
	        return encodedValue.toString();
	    }

	}

}
