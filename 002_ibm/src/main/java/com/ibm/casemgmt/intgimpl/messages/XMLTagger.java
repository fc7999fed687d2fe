package com.ibm.casemgmt.intgimpl.messages;

/**
  *
  * Utility for manipulating XML tags in a StringBuffer.
  *
  * Use the "*Escape/Unescape*()" functions to manually convert a given xml tag,
  * element, etc before embedding into XML.
  *
  * Convenience constructors are provided to allow a user to specify the need for pretty
  * printing or include a pi element for UTF-8.
  *
  */
public class XMLTagger
{
	/**
	 * Starting capacity only; the buffer grows as needed, so this value never limits output
	 * length.
	 */
	final static private int INITIAL_OUTPUTBUFFER_SIZE = 1000;
	
	/**
	 * Hex radix for numeric character references, e.g. char 0x0B is written as "&#xb;" because
	 * Integer.toString gives lowercase digits.
	 */
	final static private int XML_UNICODE_ENTITY_RADIX = 16;

	final static private String CONSTANT_STRING_OPEN_ANGLE = "<";
	final static private String CONSTANT_STRING_CLOSE_ANGLE = ">";
	final static private String CONSTANT_STRING_AMPERSAND = "&";
	final static private String CONSTANT_STRING_SINGLE_QUOTE = "\'";
	final static private String CONSTANT_STRING_DOUBLE_QUOTE = "\"";
	final static private String CONSTANT_STRING_SPACE = " ";
	final static private String CONSTANT_STRING_EQUAL = "=";
	
	final static private char CONSTANT_CHAR_OPEN_ANGLE = '<';
	final static private char CONSTANT_CHAR_CLOSE_ANGLE = '>';
	final static private char CONSTANT_CHAR_AMPERSAND = '&';
	final static private char CONSTANT_CHAR_SINGLE_QUOTE = '\'';
	final static private char CONSTANT_CHAR_DOUBLE_QUOTE = '\"';
	final static private char CONSTANT_CHAR_SEMICOLON = ';';
	final static private char CONSTANT_CHAR_BACKSLASH = '\\';
				
	final static private String XML_OPEN_START_ELEMENT_TAG = CONSTANT_STRING_OPEN_ANGLE;
	final static private String XML_OPEN_END_ELEMENT_TAG = "</";
	final static private String XML_OPEN_PI_TAG = "<?";
	final static private String XML_CLOSE_TAG = CONSTANT_STRING_CLOSE_ANGLE;
	final static private String XML_CLOSE_END_ELEMENT_TAG = "/>";
	final static private String XML_CLOSE_PI_TAG = "?>";
	final static private String XML_ESCAPED_OPEN_ANGLE = "&lt;";
	final static private String XML_ESCAPED_CLOSE_ANGLE = "&gt;";
	final static private String XML_ESCAPED_AMPERSAND = "&amp;";
	final static private String XML_ESCAPED_DOUBLE_QUOTE = "&quot;";
	final static private String XML_ESCAPED_SINGLE_QUOTE = "&apos;";
	/**
	 * escapeXMLValue writes this reference for every backslash, in both text and attribute values.
	 */
	final static private String XML_ESCAPED_BACKSLASH = "&#x5C;";
	final static private String XML_CDATA_START = "<![CDATA[";
	final static private String XML_CDATA_END = "]]>";
	final static private String XML_ENTITY_REFERENCE_START = "&#x";	
		
    /**
     * Pretty printing is off when indentString and lineEnd are null; every formatting step checks
     * for null before writing.
     */
    private StringBuffer _output = null;
    private String indentString = null;
    private String lineEnd = null;
    /**
     * Nesting depth: openStartElement raises it and endElement or closeEndElementTag lowers it, so
     * every open element must be closed exactly once.
     */
    private int indent = 0;
    /**
     * Lets endElement keep a closing tag on the same line as its start tag when no child element
     * was opened in between.
     */
    private boolean lastTagWasBeginElement = false;
    
    /**
     * Constructor for XMLTagger that sets default initial Output buffer size.
     * No pretty print.
     */
    public XMLTagger()
    {
        this(false, INITIAL_OUTPUTBUFFER_SIZE);
    }

    /**
     * Constructor for XMLTagger that sets default initial Output buffer size.
     * @param addWhitespaceForViewing True if pretty print XML should be added.
     */
    public XMLTagger(boolean addWhitespaceForViewing)
    {
        this(addWhitespaceForViewing, INITIAL_OUTPUTBUFFER_SIZE);
    }

    /**
     * Constructor for XMLTagger.
     * @param addWhitespaceForViewing True if pretty print XML should be added.     
     * @param initialOutputBufferSize Initial SBuffer size.
     */
    public XMLTagger(boolean addWhitespaceForViewing, int initialOutputBufferSize)
    {
        if ( addWhitespaceForViewing )
        {
        	indentString = "  ";
        	// Platform line separator, so pretty-printed output differs between Windows and other
        	// systems.
        	lineEnd = System.getProperty("line.separator");
        }
        _output = new StringBuffer(initialOutputBufferSize);
    }

    /**
     * Constructor for XMLTagger that sets default initial Output buffer size.
     * Also writes pi element indicating UTF-8.
     * 
     * @param addWhitespaceForViewing True if pretty print XML should be added.
     * @param addPIElementForUTF8 Adds PI element for UTF-8.
     */
    public XMLTagger(boolean addWhitespaceForViewing, boolean addPIElementForUTF8)
    {
        this(addWhitespaceForViewing, INITIAL_OUTPUTBUFFER_SIZE);
        if ( addPIElementForUTF8 )
        {
        	// Written at once, so the declaration always comes before any element; a later reset()
        	// discards it too.
        	startPI("xml");
        	writeAttr("version", "1.0");
        	writeAttr("encoding", "UTF-8");
        	endPI();
        }        	
    }

    public void reset()
    {
        // Keeps the buffer's capacity but empties it. The indent depth and lastTagWasBeginElement
        // are not touched, so call this only between balanced elements.
        _output.setLength(0);
    }

    public String getXML()
    {
        return _output.toString();
    }

    /**
     * The name is appended unescaped; writeAttr calls may follow before endPI closes the
     * instruction.
     */
    public void startPI(String name)
    {
    	_output.append(XML_OPEN_PI_TAG);
    	_output.append(name);
    }
    
    public void endPI()
    {
    	_output.append(XML_CLOSE_PI_TAG);    	
    }
    
    /**
     * Leaves the start tag open so writeAttr can add attributes; finish with closeTag() or
     * closeEndElementTag(). Depth is raised before formatting, so a top-level element at depth 1
     * gets no indentation.
     */
    public void openStartElement(String name)
    {
    	indent++;
    	addFormatting();
    	lastTagWasBeginElement = true;
        _output.append(XML_OPEN_START_ELEMENT_TAG);
        _output.append(name);
    }

    public void startElement(String name)
    {
    	// Start tag with no attributes, closed at once.
    	openStartElement(name);
        closeTag();
    }

    public void closeTag()
    {
        _output.append(XML_CLOSE_TAG);
    }

    /**
     * Self-closing form; balances the depth raised by openStartElement and counts as the end of
     * the element for formatting.
     */
    public void closeEndElementTag()
    {
       	indent--;
    	lastTagWasBeginElement = false;
        _output.append(XML_CLOSE_END_ELEMENT_TAG);
    }
    
    public void endElement(String name)
    {
    	// A closing tag directly after its own start tag or text stays on that line, e.g.
    	// "<a>text</a>". Otherwise it starts a new line at the element's own depth, before the
    	// decrement.
    	if ( !lastTagWasBeginElement )
    	{
    		addFormatting();
    	}
       	indent--;
       	lastTagWasBeginElement = false;
        _output.append(XML_OPEN_END_ELEMENT_TAG);
        _output.append(name);
        closeTag();
    }

    public void writeAttr(String name, long value)
    {
        // Written as decimal text, e.g. 42 becomes "42".
        writeAttr(name, Long.toString(value));
    }

    public void writeAttr(String name, double value)
    {
        // Double.toString may use exponent form, e.g. 1e10 is written as "1.0E10".
        writeAttr(name, Double.toString(value));
    }

    /**
     * The value is always double-quoted and escaped, and a null value becomes an empty one
     * (name=""). The name itself is not escaped.
     */
    public void writeAttr(String name, String value)
    {
        _output.append(CONSTANT_STRING_SPACE);
        _output.append(name);
        _output.append(CONSTANT_STRING_EQUAL);
        _output.append(CONSTANT_STRING_DOUBLE_QUOTE);
        if ( null == value )
        {
        	value = "";
        }
        
        _output.append(escapeXMLValue(value));        	
        _output.append(CONSTANT_STRING_DOUBLE_QUOTE);
    }

    public void writeText(String text)
    {
        writeText(text, true);
    }    

    public void writeText(String text, boolean escape)
    {
    	// Null text writes nothing, not the word "null".
    	if ( null == text )
    	{
    		return;
    	}
    	
    	String textToWrite = text;
    	
    	// If client specified that they do not want the value escaped
    	// or if client already sent escaped XML, then just use what is given.
    	if ( true == escape )
    	{
    		// With escape false the text is appended as given, so it must already be valid XML.
    		textToWrite = escapeXMLValue(text);
    	}
    	
        _output.append(textToWrite);
    }
    
    public void writeEndline()
    {
    	// Emits a line break only when pretty printing is on.
    	if ( null != lineEnd )
    	{
    		_output.append(lineEnd);
    	}
    }
    
    public void writeXMLFragment(String fragment)
    {
    	// Appended verbatim; no escaping, and indentation state is not changed.
    	_output.append(fragment);
    }
    
    public void startCDATA()
    {
    	// Put section content in with writeText(text, false), since escaping inside CDATA would
    	// show up literally; the content must not contain "]]>".
    	_output.append(XML_CDATA_START);
    }
    
    public void endCDATA()
    {
       	_output.append(XML_CDATA_END);
    }
	   
    /**
     * Check if character is a valid xml character.
     * 
     * @param c Character to check.
     * @result boolean True if character is a valid XML character.
     */
	public static boolean isValidXMLChar(char c)
	{
		// Accepts tab, LF, CR and U+0020 to U+FFFD. All other control characters below U+0020 and
		// U+FFFE/U+FFFF fail. Surrogate halves are in range, so supplementary characters pass as
		// pairs.
		return ((c == '\t') || (c == '\n') || (c == '\r') ||
				((c >= '\u0020') && (c <= '\uFFFD')));
	}

	/**
     * Check if string is a valid xml string.
     * 
     * @param stringToCheck String to check.
     * @result boolean True if every character of the string is a valid XML character.
     */	
	public static boolean isValidXMLString ( String stringToCheck )
	{
		// An empty string is valid, and a null string throws NullPointerException.
		for ( int i=0; i < stringToCheck.length(); i++ )
		{
			char c = stringToCheck.charAt(i);
		    if ( !isValidXMLChar(c) )
		    {
		    	return false;
		    }    
		}
		return true;
	}
	
	public static boolean isEscapeInvalidChar(String escapedString)
	{	
		return escapedString.matches("^&#x[0-9a-fA-F]+;");
	}
	
	public static String escapeInvalidChar(char c)
	{	
		// e.g. U+0001 becomes "&#x1;" and U+FFFF becomes "&#xffff;".
		StringBuffer buffer = new StringBuffer();
		buffer.append(XML_ENTITY_REFERENCE_START);
		buffer.append(Integer.toString(c, XML_UNICODE_ENTITY_RADIX));
		buffer.append(CONSTANT_CHAR_SEMICOLON);		
		return buffer.toString();
	}
	
	public static char unescapeInvalidChar(String escapedString)
	{
		// Strips the three-character "&#x" prefix and the trailing ';', e.g. "&#x5C;" gives "5C",
		// which is 92, a backslash. Non-hex digits throw NumberFormatException.
		String numeric = escapedString.substring(XML_ENTITY_REFERENCE_START.length(), (escapedString.length()-1));
		int characterValue = Integer.parseInt(numeric, XML_UNICODE_ENTITY_RADIX);
		// The cast keeps only the low 16 bits, so values above 0xFFFF do not round-trip.
		return (char)characterValue;
	}	
	
	// Adds a newline if specified, then adds an indent space if specified.
	private void addFormatting()
	{
		if ( null != lineEnd )
		{
			_output.append(lineEnd);
		}
        if ( null != indentString )
        {
	    	// Starts at 1, so depth 1 gets no indent and depth 3 gets two units.
	    	for (int i = 1; i < indent; i++)
	    	{
	    		_output.append(indentString);
	    	}
        }
	}
	
	/**
     * Scan the given string and replace illegal XML characters with their equivalent in
     * XML.  Only works in UTF-8.
     * 
     * @param sourceValue Source string.
     * @result String Escaped representation of the illegal XML characters in the string.
     */
	public static String escapeXMLValue(String sourceValue)
	{
		// Null or empty input is returned unchanged.
		String escape = sourceValue;
        if (( null != sourceValue ) &&  (sourceValue.length() > 0))
        {
            // A single pass through this string is more efficient
            // than applying replace for each pair, especially with bigger 
            // strings. Also, Ampersand handling done here,independent of order, so no need
            // to pre-check the source string and perform a replace first.
        	StringBuffer buffer = new StringBuffer(sourceValue.length());

            for (int i = 0; i < sourceValue.length(); i++)
            {
                char curChar = sourceValue.charAt(i);
                
                // First check for back slash
                if ( curChar == CONSTANT_CHAR_BACKSLASH )
                {
                	// Backslash is a valid XML character, so it has to be tested before the
                	// validity check or it would be copied unchanged.
                	buffer.append(XML_ESCAPED_BACKSLASH);
                }
                // Now check for other invalid characters
                else if (!isValidXMLChar(curChar))
                {
                	// Invalid characters become numeric references, which unescapeXMLValue decodes
                	// back.
                	buffer.append(escapeInvalidChar(curChar));
                }
                // Now check for characters that always have to be escaped for valid XML
                else
                {
	                if (curChar == CONSTANT_CHAR_OPEN_ANGLE)
	                {
	                    buffer.append(XML_ESCAPED_OPEN_ANGLE);
	                }
	                else if (curChar == CONSTANT_CHAR_CLOSE_ANGLE)
	                {
	                    buffer.append(XML_ESCAPED_CLOSE_ANGLE);
	                }
	                else if (curChar == CONSTANT_CHAR_AMPERSAND)
	                {
	                    buffer.append(XML_ESCAPED_AMPERSAND);
	                }
	                else if (curChar == CONSTANT_CHAR_SINGLE_QUOTE)
	                {
	                    buffer.append(XML_ESCAPED_SINGLE_QUOTE);
	                }
	                else if (curChar == CONSTANT_CHAR_DOUBLE_QUOTE)
	                {
	                    buffer.append(XML_ESCAPED_DOUBLE_QUOTE);
	                }
	                else
	                {
	                    buffer.append(curChar);
	                }
                }
            }

            escape = buffer.toString();
        }

        return escape;
	}	
	
	/**
     * Scan the given string and replace XML escape sequences with the characters
     * they represent.
     * 
     * @param sourceValue Source string.
     * @result String Unescaped representation of the string.
     */
	public static String unescapeXMLValue(String sourceValue)
	{
		// Unlike escapeXMLValue, a null source throws NullPointerException here.
		String escapedOutput = sourceValue;
        // A single pass through this string is more efficient
        // than applying replace for each pair, especially with bigger 
        // strings. Also, Ampersand handling done here,independent of order, so no need
        // to pre-check the source string and perform a replace first.
        if (sourceValue.length() > 0)
        {
        	StringBuffer buffer = new StringBuffer(sourceValue.length());

            for (int i = 0; i < sourceValue.length(); i++)
            {
                char curChar = sourceValue.charAt(i);
                if ( curChar != CONSTANT_CHAR_AMPERSAND )
            	{
                	buffer.append(curChar);
            	}
                else
                {
                	// Everything from this ampersand up to the next ';' is treated as one
                	// reference.
                	int nextAmpersandBackslash = i; 
                	int nextSemiColon = sourceValue.indexOf(CONSTANT_CHAR_SEMICOLON, nextAmpersandBackslash);
                	
                	// indexOf returns -1 when no ';' follows, so a lone ampersand is copied
                	// literally.
                	if ( nextAmpersandBackslash < nextSemiColon )
                	{
                		String escapedString = sourceValue.substring(nextAmpersandBackslash, nextSemiColon + 1);
		                // Tested first, so "&#x5C;" is decoded numerically here rather than by the
		                // backslash branch; the result is the same character.
		                if ( escapedString.startsWith(XML_ENTITY_REFERENCE_START) )
		                {
		                	buffer.append(unescapeInvalidChar(escapedString) );
		                }
		                else if ( escapedString.equals(XML_ESCAPED_BACKSLASH) )
		                {
		                	buffer.append(CONSTANT_CHAR_BACKSLASH );
		                }
		                // Now check for characters that always have to be escaped for valid XML
		                else if ( escapedString.equals(XML_ESCAPED_OPEN_ANGLE) )
		                {
		                	buffer.append(CONSTANT_STRING_OPEN_ANGLE);
		                }
		                else if ( escapedString.equals(XML_ESCAPED_CLOSE_ANGLE) )
		                {
		                	buffer.append(CONSTANT_STRING_CLOSE_ANGLE);
		                }
		                else if ( escapedString.equals(XML_ESCAPED_AMPERSAND) )
		                {
		                	buffer.append(CONSTANT_STRING_AMPERSAND);
		                }
		                else if ( escapedString.equals(XML_ESCAPED_SINGLE_QUOTE) )
		                {
		                	buffer.append(CONSTANT_STRING_SINGLE_QUOTE);
		                }
		                else if ( escapedString.equals(XML_ESCAPED_DOUBLE_QUOTE) )
		                {
		                	buffer.append(CONSTANT_STRING_DOUBLE_QUOTE);
		                }
		                // If unrecognized escape id, just safe token as is, do not unescape.
		                else
		                {
		                	// Unknown references such as "&nbsp;" pass through unchanged.
		                	buffer.append(escapedString);
		                }
                	}
                	else
                	{
                		buffer.append(CONSTANT_CHAR_AMPERSAND);
                		// Makes the jump below leave i on the ampersand, so the loop resumes with
                		// the next character.
                		nextSemiColon = nextAmpersandBackslash;
                	}
                	// Skips the whole reference; the loop increment then moves past the ';'.
                	i = nextSemiColon;
                }
            }

            escapedOutput = buffer.toString();
        }

        return escapedOutput;
	}		 
}
