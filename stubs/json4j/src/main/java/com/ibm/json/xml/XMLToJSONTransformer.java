/*
 * Stand-in for the JSON library's XML converter (com.ibm.json.xml) that the project imports; that
 * library is not served from a public registry. Written from the project's own calls: only what
 * they use.
 */
package com.ibm.json.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * Turns an XML document into JSON text: {"rootName": element}. Each element is an object whose
 * attributes are string members, whose text (if not only white space) is the member "content",
 * and whose child elements are members named after their tags; children sharing a tag form an
 * array of objects, in document order.
 */
public class XMLToJSONTransformer {

	public static String transform(InputStream xml) throws SAXException, IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		JSONObject doc = new OrderedJSONObject();
		doc.put(root.getTagName(), toJSON(root));
		return doc.serialize();
	}

	@SuppressWarnings("unchecked")
	private static JSONObject toJSON(Element element) {
		JSONObject json = new OrderedJSONObject();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			json.put(attr.getName(), attr.getValue());
		}
		StringBuilder text = new StringBuilder();
		boolean hasChildElements = false;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hasChildElements = true;
				Element childElement = (Element) child;
				String name = childElement.getTagName();
				JSONObject childJSON = toJSON(childElement);
				Object existing = json.get(name);
				if (existing instanceof JSONArray) {
					((JSONArray) existing).add(childJSON);
				} else if (existing instanceof JSONObject) {
					JSONArray array = new JSONArray();
					array.add(existing);
					array.add(childJSON);
					json.put(name, array);
				} else {
					json.put(name, childJSON);
				}
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		String content = text.toString();
		if (content.trim().length() > 0)
			json.put("content", hasChildElements ? content.trim() : content);
		return json;
	}
}
