/*
 * Parses one annotation's XML and exposes its parts. The constructor parses the string into a DOM
 * and keeps the root element. It then reads every attribute of the first PropDesc element into a
 * name-to-value map, capturing F_CREATOR along the way, and decodes the first F_TEXT element into
 * a Text object. getXmlString and getXmlInputStream serialize that same root element, so edits
 * made through getXmlElement appear in later output.
 */
package com.ibm.ecm.viewone;

import com.ibm.ecm.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for reading properties and content.
 */
@SuppressWarnings("nls")
public class BaseAnnotation {
	
	protected static final String PROP_DESC_NODE_NAME = "PropDesc";
	protected static final String POINTS_NODE_NAME = "F_POINTS";
	protected static final String CUSTOM_BYTES_NODE_NAME = "F_CUSTOM_BYTES";
	protected static final String TEXT_NODE_NAME = "F_TEXT";
	protected static final String CREATOR_NODE_NAME = "F_CREATOR";
	protected static final String DOC_ACCESS_LEVEL_NODE_NAME = "docaccesslevel";
	
	protected Element fnAnno;
	protected Text text;
	
	protected String creator = null;
	
	/**
	 * Filled once during construction. Attribute names keep their XML case, so getProperty lookups
	 * are case-sensitive even though the creator match is not.
	 */
	protected Map<String,String> propDescMap = Collections.synchronizedMap(new HashMap<String,String>());
	
	@SuppressWarnings("unused")
	private BaseAnnotation(HttpServletRequest request) {
	}
	
	/**
	 * Parsing happens here, so a malformed string surfaces as an IllegalArgumentException wrapping
	 * the parser error.
	 */
	protected BaseAnnotation(String annotXmlString) {
		@SuppressWarnings("unused")
		String methodName = "BaseAnnotation(String)";
		
		initialize(annotXmlString);
	}
	
	public String getCreator() {
		return creator;
	}
	
	public Set<String> getPropertyNames() {
		return propDescMap.keySet();
	}
	
	public String getProperty(String key) {
		return propDescMap.get(key);
	}
	
	public String getAnnotationText() {
		// Null when there is no F_TEXT element, no Encoding attribute, or empty content.
		return text != null ? text.toString() : null;
	}
	
	/**
	 * Return the annotation content as an InputStream of its UTF-8 encoded XML.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public InputStream getXmlInputStream() throws UnsupportedEncodingException {
		InputStream is = new ByteArrayInputStream(getXmlString().getBytes("UTF-8"));
		return is;
	}
	
	/**
	 * Convert the annotation content into a String. Note: when using this method, if it is for
	 * purposes of populating a request that will be sent to Viewone, the resulting String must
	 * be re-encoded as a byte[] and <b>that byte[] length must be the setContentLength() in the
	 * response</b> to be sent to Viewone.
	 * 
	 * @return XML String containing the annotation.
	 */
	public String getXmlString() {
		return XMLUtil.saveToString(fnAnno);
	}
	
	public Element getXmlElement() {
		return fnAnno;
	}
	
	private void initialize(Object obj) {
		Document annotXml = getAnnotXml(obj);
		if(annotXml!=null) {
			fnAnno = annotXml.getDocumentElement();
			
			loadPropDescMap();
			loadText();
		}
		else {
			fnAnno = null;
		}
	}
	
	private Document getAnnotXml(Object obj) {
		@SuppressWarnings("unused")
		String methodName = "getAnnotXml";
		Document annotXml = null;
		try {
			if(obj instanceof InputStream) {
				annotXml = XMLUtil.getDocumentFromInputStream((InputStream)obj);
			}
			else if(obj instanceof String) {
				annotXml = XMLUtil.getDocumentFromString((String)obj);
			}
			else {
				// Any input other than an InputStream or String is rejected. This case and any
				// parse error are rethrown as IllegalArgumentException.
				throw new Exception(MessageFormat.format("getAnnotXml was called with an unrecognized class: {0}", obj.getClass().getName()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		return annotXml;
	}
	
	protected Element getElement(String elementName) {
		NodeList nodeList = fnAnno.getElementsByTagName(elementName);
		// Only the first matching descendant is used, and item(0) on an empty list gives null.
		Element element = (Element)nodeList.item(0);
		return element;
	}
	
	private void loadPropDescMap() {
		Element propDescNode = getElement(PROP_DESC_NODE_NAME);
		// Precondition: the annotation must contain a PropDesc element, since its attributes are
		// read without a null check.
		NamedNodeMap nnMap = propDescNode.getAttributes();
		for(int n=0; n<nnMap.getLength(); n++) {
			Node attribute = nnMap.item(n);
			String key = attribute.getNodeName();
			String value = attribute.getNodeValue();
			// F_CREATOR is matched ignoring case, so f_creator also sets creator. The attribute is
			// still stored in the map as well.
			if(key.equalsIgnoreCase(CREATOR_NODE_NAME)) {
				creator = value;
			}
			propDescMap.put(key, value);
		}
	}
	
	private void loadText() {
		Element textNode = getElement(TEXT_NODE_NAME);
		if(textNode!=null) {
			Node encodingNode = textNode.getAttributeNode("Encoding");
			String encoding = encodingNode!=null ? encodingNode.getNodeValue() : null;
			
			String nodeContent = XMLUtil.getElementText(textNode);
			text = null;
			if(encoding!=null && nodeContent!=null && nodeContent.length()>0) {
				text = new Text(encoding, nodeContent);
			}
		}
	}
	
	protected class Text {
		
		int[] value;
		String encoding;
		String toStringValue = null;
		
		/**
		 * Each pair of hex digits becomes one byte value, so 4869 gives 72 and 105. A trailing odd
		 * digit is dropped by the integer division.
		 */
		public Text(String encoding, String hexString) {
			int length = hexString.length() / 2;
			value = new int[length];
			for(int n=0; n<length; n++) {
				int pos = n*2;
				String oneByte = hexString.substring(pos, pos+2);
				value[n] = Integer.valueOf(oneByte, 16);
			}
			
			this.encoding = encoding;
		}
		
		/**
		 * Return the hex bytes in this buffer as a String
		 */
		@Override
		public String toString() {
			if(toStringValue==null) {
				StringBuffer sBuf = new StringBuffer();
				// The decoded string is built on the first call and cached. With unicode encoding,
				// byte pairs are joined high byte first, so 00 41 gives A. Any other encoding maps
				// each byte to the char with the same code.
				if(encoding!=null && encoding.equals("unicode")) {
					int stringLength = value.length / 2;
					for(int n=0; n<stringLength; n++) {
						int pos = n*2;
						int intValue = (value[pos] << 8) + value[pos+1];
						sBuf.append((char)intValue);
					}
				}
				else {
					for(int n=0; n<value.length; n++) {
						sBuf.append((char)value[n]);
					}
				}
				toStringValue = sBuf.toString();
			}
			return toStringValue;
		}
	}
}
