package com.ibm.ecm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers: parsing, serializing and reading child elements and text.
 */
public class XMLUtil {

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * Parses an XML string.
	 */
	public static Document getDocumentFromString(String xml) throws IOException, SAXException, ParserConfigurationException {
		return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Parses XML from a stream; the stream is not closed.
	 */
	public static Document getDocumentFromInputStream(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		return newDocumentBuilder().parse(in);
	}

	/**
	 * Serializes the node and its children as XML text, without an XML declaration.
	 */
	public static String saveToString(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The direct child elements of the element, in document order.
	 */
	public static List<Element> getChildElements(Element element) {
		List<Element> elements = new ArrayList<Element>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element) child);
		}
		return elements;
	}

	/**
	 * The first direct child node with the given name, or null.
	 */
	public static Node getChildNode(Node node, String name) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (name.equals(child.getNodeName()))
				return child;
		}
		return null;
	}

	/**
	 * The text of the element: its text and CDATA children joined, or null when it has none.
	 */
	public static String getElementText(Element element) {
		StringBuilder text = null;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (text == null)
					text = new StringBuilder();
				text.append(child.getNodeValue());
			}
		}
		return text == null ? null : text.toString();
	}

	/**
	 * The text of the first direct child element with the given name, or null.
	 */
	public static String getChildElementText(Element element, String name) {
		Node child = getChildNode(element, name);
		return child instanceof Element ? getElementText((Element) child) : null;
	}
}
