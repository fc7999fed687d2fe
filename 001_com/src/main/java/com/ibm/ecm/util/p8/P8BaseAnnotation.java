/*
 * Parses annotation XML, given as a String or an InputStream, into a DOM and keeps its root
 * element for subclasses to read. Both public constructors set the logging context and connection
 * first and then call initialize. Only when parsing succeeds does it copy the PropDesc attributes
 * into propDescMap and build a Text from the F_TEXT element. Text turns the hex-encoded F_TEXT
 * content back into a string, one character per byte or, for the unicode encoding, one per byte
 * pair.
 */
package com.ibm.ecm.util.p8;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.XMLUtil;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class P8BaseAnnotation
{
	// Access level constants
	protected static final int ACCESS_LEVEL_FULL_CONTROL_ANNOTATION = 983427;
	protected static final int ACCESS_LEVEL_MINOR_VERSION_DOCUMENT = 132595;
	protected static final int ACCESS_LEVEL_WRITE_ANNOTATION = 131459;
	protected static final int ACCESS_LEVEL_VIEW = 129;
	protected static final String PROP_DESC_NODE_NAME = "PropDesc"; //$NON-NLS-1$
	protected static final String POINTS_NODE_NAME = "F_POINTS"; //$NON-NLS-1$
	protected static final String CUSTOM_BYTES_NODE_NAME = "F_CUSTOM_BYTES"; //$NON-NLS-1$
	protected static final String TEXT_NODE_NAME = "F_TEXT"; //$NON-NLS-1$
	protected static final String DOC_ACCESS_LEVEL_NODE_NAME = "docaccesslevel"; //$NON-NLS-1$
	protected static final String STATE_ATTRIBUTE = "STATE"; //$NON-NLS-1$
	
	// Attribute names for properties
	protected static final String ANNOT_ID_ATTRIBUTE_NAME = "F_ANNOTATEDID"; //$NON-NLS-1$
	protected static final String ID_ATTRIBUTE_NAME = "F_ID"; //$NON-NLS-1$
	protected static final String CLASSNAME_ATTRIBUTE_NAME = "";
	protected static final String MULTIPAGETIFFPAGENUMBER_ATTRIBUTE_NAME = "F_MULTIPAGETIFFPAGENUMBER"; //$NON-NLS-1$
	protected static final String PAGENUMBER_ATTRIBUTE_NAME = "F_PAGENUMBER"; //$NON-NLS-1$

	// Redaction-related attribute names
	protected static final String REDACTION_REASON_ATTRIBUTE_NAME = "F_REASON_CODE";
	protected static final String REDACTION_SOURCE_ATTRIBUTE_NAME = "F_IS_FROM_PROCESS";

	/**
	 * Root element of the parsed annotation; null when parsing failed, so getElement and the
	 * loaders depend on a successful parse.
	 */
	protected Element fnAnno;
	/**
	 * Stays null unless the F_TEXT element carries an Encoding attribute and non-empty content.
	 */
	protected Text text;
	/**
	 * Holds each attribute name and value of the first PropDesc element.
	 */
	protected Map<String, String> propDescMap = new Hashtable<String, String>();
	protected Logger.LoggingContext loggingContext;
	P8Connection connection;

	
	// hide the default constructor, since annotation requires a String to initialize
	private P8BaseAnnotation(HttpServletRequest request, P8Connection connection)
	{
		loggingContext = Logger.getLoggingContext(request);
		this.connection = connection;
	}

	
	public P8BaseAnnotation(HttpServletRequest request, P8Connection connection, String annotXmlString)
	{
		final String methodName = "P8BaseAnnotation(String)";
		loggingContext = Logger.getLoggingContext(request);
		Logger.logEntry(this, methodName, loggingContext);
		this.connection = connection;
		// Runs after loggingContext is set, because getAnnotXml logs through it.
		initialize(annotXmlString);
		Logger.logExit(this, methodName, loggingContext);
	}

	
	public P8BaseAnnotation(HttpServletRequest request, P8Connection connection, InputStream xmlInputStream)
	{
		final String methodName = "P8BaseAnnotation(InputStream)";
		loggingContext = Logger.getLoggingContext(request);
		Logger.logEntry(this, methodName, request);
		this.connection = connection;
		initialize(xmlInputStream);
		Logger.logExit(this, methodName, request);
	}

	
	private void initialize(Object xmlObject)
	{
		// A null result means the input could not be parsed; fnAnno is then null and propDescMap
		// and text stay empty.
		Document annotXml = getAnnotXml(xmlObject);
		if(annotXml != null)
		{
			fnAnno = annotXml.getDocumentElement();
			// Both loaders read through fnAnno, so the root element must be assigned first.
			loadPropDescMap();
			loadText();
		}
		else
		{
			fnAnno = null;
		}
	}
	
	
	/**
	 * Any exception thrown while parsing is logged and swallowed, and an object that is neither a
	 * String nor an InputStream is logged as an error; in both cases null is returned.
	 */
	private Document getAnnotXml(Object xmlObject)
	{
		final String methodName = "getAnnotXml";
		Logger.logEntry(this, methodName, loggingContext);
		Document annotXml = null;
		try
		{
			// it can either be an InputStream or a String.
			if(xmlObject instanceof InputStream)
			{
				annotXml = XMLUtil.getDocumentFromInputStream((InputStream)xmlObject);
			}
			else if(xmlObject instanceof String)
			{
				annotXml = XMLUtil.getDocumentFromString((String)xmlObject);
			}
			else
			{
				Logger.logError(this, methodName, loggingContext, MessageFormat.format("getAnnotXml was called with an unrecognized class: {0}", xmlObject.getClass().getName()));
			}
		}
		catch(Exception e)
		{
			Logger.logError(this, methodName, loggingContext, e);
		}
		Logger.logExit(this, methodName, loggingContext);
		return annotXml;
	}


	protected Element getElement(String elementName)
	{
		// Searches all descendants of the root in document order and keeps only the first match;
		// item(0) yields null when there is none.
		NodeList nodeList = fnAnno.getElementsByTagName(elementName);
		Element element = (Element)nodeList.item(0);		
		return element;
	}


	/**
	 * Attribute names are unique within one element, so each put adds a new key.
	 */
	private void loadPropDescMap()
	{
		Element propDescNode = getElement(PROP_DESC_NODE_NAME);
		NamedNodeMap nnMap = propDescNode.getAttributes();
		for(int n = 0; n < nnMap.getLength(); n++)
		{
			Node attribute = nnMap.item(n);
			String key = attribute.getNodeName();
			String value = attribute.getNodeValue();
			propDescMap.put(key, value);
		}
	}


	private void loadText()
	{
		Element textNode = getElement(TEXT_NODE_NAME);

		if(textNode != null)
		{
			Node encodingNode = textNode.getAttributeNode("Encoding"); //$NON-NLS-1$
			String encoding = encodingNode != null ? encodingNode.getNodeValue() : null;
			String nodeContent = XMLUtil.getElementText(textNode);
			// Reset before the check so that text is set only when both the encoding and the
			// content are present.
			text = null;
			if(encoding != null && nodeContent != null && nodeContent.length() > 0)
			{	
				text = new Text(encoding, nodeContent, loggingContext);
			}
		}
	}

	
	protected class Text
	{
		private int[] value;
		private String encoding;
		private String toStringValue = null;
		private String originalValue = null;
		private boolean decoded;

		/**
		 * Reads two hex digits per byte; length is halved with integer division, so a trailing odd
		 * digit is ignored. For example, "4142" gives the values 0x41 and 0x42. A non-hex pair
		 * throws NumberFormatException, which leaves decoded false and keeps hexString for
		 * toString.
		 */
		public Text(String encoding, String hexString, Logger.LoggingContext loggingContext)
		{
			try
			{
				int length = hexString.length() / 2;
				value = new int[length];
				for(int n = 0; n < length; n++)
				{
					int pos = n * 2;
					String oneByte = hexString.substring(pos, pos + 2);
					value[n] = Integer.valueOf(oneByte, 16).intValue();
				}
				decoded = true;
			}
			catch(NumberFormatException nfe)
			{
				decoded = false;
				Logger.logDebug(this, "Text()", loggingContext, "NumberFormatException caught while parsing: " + hexString); //$NON-NLS-1$ //$NON-NLS-2$
			}
			originalValue = hexString;
			this.encoding = encoding;
		}


		public String toString()
		{
			// The decoded string is built once and reused on later calls.
			if(toStringValue == null)
			{
				if(decoded)
				{
					StringBuffer sBuf = new StringBuffer();
					if(encoding != null && encoding.equals("unicode"))
					{
						// Bytes are paired high byte first, and an odd final byte is dropped. For
						// example, 0x00 and 0x41 give (0 << 8) + 0x41 = 0x41, the character 'A'.
						int stringLength = value.length / 2;
						for(int n = 0; n < stringLength; n++)
						{
							int pos = n * 2;
							int intValue = (value[pos] << 8) + value[pos + 1];
							sBuf.append((char)intValue);
						}
					}
					else
					{
						for(int n = 0 ; n < value.length ; n++)
						{
							// Any encoding other than unicode maps each byte value straight to one
							// char.
							sBuf.append((char)value[n]);
						}
					}
					toStringValue = sBuf.toString();
				}
				else
				{
					Logger.logDebug(this, "toString", loggingContext, "Decoding failed, passing original value through."); //$NON-NLS-1$ //$NON-NLS-2$
					toStringValue = originalValue;
				}
			}
			return toStringValue;
		}


		public String getEncoding()
		{
			// Returns null when decoding failed, matching toString, which then passes the raw hex
			// string through.
			return decoded ? encoding : null;
		}
	}

	
}
