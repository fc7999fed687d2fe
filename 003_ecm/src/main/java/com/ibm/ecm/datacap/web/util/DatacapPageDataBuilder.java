package com.ibm.ecm.datacap.web.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts the data file of a page (its P node with V variables and F fields) to JSON for the
 * verify client and back:
 * {"id": page id, "VNodes": [{n, value}], "criterias": [field objects of DatacapUtil.buildFieldObject]}.
 */
public class DatacapPageDataBuilder implements AbstractDataBuilder {

	/**
	 * Build the page JSON object from the XML data file
	 */
	@Override
	public JSONObject buildPayLoad(String xmlContent) throws Exception {
		Element root = parse(xmlContent).getDocumentElement();
		JSONObject page = new JSONObject();
		page.put("id", root.getAttribute("id"));
		page.put("VNodes", buildVNodes(root));
		page.put("criterias", buildFNodes(root));
		return page;
	}

	/**
	 * Build the XML data file from the page JSON object
	 */
	@Override
	public String buildXML(JSONObject inputObj) throws Exception {
		Document document = newDocument();
		Element root = document.createElement("P");
		setId(root, inputObj);
		DatacapUtil.setVNode(document, root, (JSONArray) inputObj.get("VNodes"));
		appendFields(document, root, (JSONArray) inputObj.get("criterias"));
		document.appendChild(root);
		return serialize(document);
	}

	/**
	 * The V children of a node as [{n, value}].
	 */
	static JSONArray buildVNodes(Node parent) {
		JSONArray vNodes = new JSONArray();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeName().equals("V")) {
				JSONObject vNode = new JSONObject();
				vNode.put("n", ((Element) node).getAttribute("n"));
				vNode.put("value", node.getTextContent());
				vNodes.add(vNode);
			}
		}
		return vNodes;
	}

	/**
	 * The F children of a node as field objects.
	 */
	static JSONArray buildFNodes(Node parent) throws Exception {
		JSONArray fNodes = new JSONArray();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeName().equals("F")) {
				fNodes.add(DatacapUtil.buildFieldObject(node));
			}
		}
		return fNodes;
	}

	/**
	 * Writes field objects back as F nodes with their V and C nodes and, nested, their sub
	 * fields.
	 */
	static void appendFields(Document document, Node parent, JSONArray fields) {
		if (fields == null) {
			return;
		}
		for (int i = 0; i < fields.size(); i++) {
			JSONObject field = (JSONObject) fields.get(i);
			Element fElement = document.createElement("F");
			fElement.setAttribute("id", (String) field.get("id"));
			DatacapUtil.setVNode(document, fElement, (JSONArray) field.get("VNodes"));
			String value = field.get("value") == null ? null : field.get("value").toString();
			String confidence = field.get("confidence") == null ? "" : (String) field.get("confidence");
			JSONArray charPos = field.get("charPosVarray") == null ? new JSONArray() : (JSONArray) field.get("charPosVarray");
			DatacapUtil.setCNode(document, fElement, value, confidence, charPos);
			appendFields(document, fElement, (JSONArray) field.get("SubFields"));
			parent.appendChild(fElement);
		}
	}

	static void setId(Element element, JSONObject json) {
		Object id = json.get("id");
		if (id != null) {
			element.setAttribute("id", id.toString());
		}
	}

	static Document parse(String xmlContent) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputStream xmlStream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
		return builder.parse(xmlStream);
	}

	static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	static String serialize(Document document) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
