package com.ibm.ecm.datacap.web.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts the runtime DCO of a batch (page file, e.g. verify.xml: B with D documents and P pages,
 * each with V variables and F fields) to JSON and back. Each node becomes
 * {"id", "VNodes": [{n, value}], "FNodes": [field objects], "DNodes": [...], "PNodes": [...]},
 * starting with the batch node B.
 */
public class DatacapPageFileBuilder implements AbstractDataBuilder {

	/**
	 * Build the batch JSON object from the runtime DCO
	 */
	@Override
	public JSONObject buildPayLoad(String xmlContent) throws Exception {
		return buildNode(DatacapPageDataBuilder.parse(xmlContent).getDocumentElement());
	}

	/**
	 * Build the runtime DCO from the batch JSON object
	 */
	@Override
	public String buildXML(JSONObject inputObj) throws Exception {
		Document document = DatacapPageDataBuilder.newDocument();
		document.appendChild(buildElement(document, "B", inputObj));
		return DatacapPageDataBuilder.serialize(document);
	}

	private JSONObject buildNode(Node node) throws Exception {
		JSONObject json = new JSONObject();
		json.put("id", ((Element) node).getAttribute("id"));
		json.put("VNodes", DatacapPageDataBuilder.buildVNodes(node));
		json.put("FNodes", DatacapPageDataBuilder.buildFNodes(node));
		JSONArray dNodes = new JSONArray();
		JSONArray pNodes = new JSONArray();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals("D")) {
				dNodes.add(buildNode(child));
			} else if (child.getNodeName().equals("P")) {
				pNodes.add(buildNode(child));
			}
		}
		json.put("DNodes", dNodes);
		json.put("PNodes", pNodes);
		return json;
	}

	private Element buildElement(Document document, String nodeName, JSONObject json) {
		Element element = document.createElement(nodeName);
		DatacapPageDataBuilder.setId(element, json);
		DatacapUtil.setVNode(document, element, (JSONArray) json.get("VNodes"));
		DatacapPageDataBuilder.appendFields(document, element, (JSONArray) json.get("FNodes"));
		appendNodes(document, element, "D", (JSONArray) json.get("DNodes"));
		appendNodes(document, element, "P", (JSONArray) json.get("PNodes"));
		return element;
	}

	private void appendNodes(Document document, Element parent, String nodeName, JSONArray nodes) {
		if (nodes == null) {
			return;
		}
		for (int i = 0; i < nodes.size(); i++) {
			parent.appendChild(buildElement(document, nodeName, (JSONObject) nodes.get(i)));
		}
	}
}
