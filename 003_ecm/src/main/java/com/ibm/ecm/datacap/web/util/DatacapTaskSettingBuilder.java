/*
 * Parses a task settings XML document into nested JSON and returns it as the single entry of a
 * criterias array. buildPayLoad parses with a DOM builder that does not load external entities or
 * DTDs. build_P_Object and build_G_Object then call each other recursively, turning P elements
 * into objects, G elements into arrays and V elements into trimmed text. Only XML to JSON is
 * supported; buildXML throws.
 */
package com.ibm.ecm.datacap.web.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build a task criteria JSON object from an XML file
 * 
 */
public class DatacapTaskSettingBuilder implements AbstractDataBuilder {

	/**
	 * Build a task criteria JSON object from an XML file
	 * 
	 * @param xmlContent includes all the settings for a task
	 */
	@Override
	public JSONObject buildPayLoad(String xmlContent) throws Exception {
		JSONObject taskSetting = new JSONObject();
		DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputStream xmlStream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
		Document document = builder.parse(xmlStream);
		Element root = document.getDocumentElement();
		JSONArray criterias = new JSONArray();
		// The root element itself becomes the one criteria object, built from its children only;
		// its own n attribute is not read.
		criterias.add(build_P_Object(root));
		taskSetting.put("criterias", criterias);
		return taskSetting;
	}

	/**
	 * Keys each P, G or V child by its n attribute. Other nodes, such as whitespace text, are
	 * skipped, and a later child with the same n replaces an earlier one.
	 */
	private static JSONObject build_P_Object(Node nodePage) throws Exception{
		JSONObject jsonP = new JSONObject();
		NodeList childNodesList = nodePage.getChildNodes();
		for (int index = 0; index < childNodesList.getLength(); index++){
			Node node = childNodesList.item(index);
			if (node.getNodeName().equals("P")){
				JSONObject json = build_P_Object(node);
				jsonP.put (((Element)node).getAttribute("n"), json);
			}
			else if (node.getNodeName().equals("G")){
				JSONArray json = build_G_Object(node);
				jsonP.put (((Element)node).getAttribute("n"), json);
			}
			else if (node.getNodeName().equals("V")){
				jsonP.put (((Element)node).getAttribute("n"), node.getTextContent().trim());
			}
		}
		return jsonP;
	}
	
	/**
	 * Keeps child order in the array. A V child becomes a one-key object, so <V n="a"> 1 </V><V
	 * n="b">2</V> gives [{"a":"1"},{"b":"2"}].
	 */
	private static JSONArray build_G_Object(Node nodePage) throws Exception{
		JSONArray jsonG = new JSONArray();
		NodeList childNodesList = nodePage.getChildNodes();
		for (int index = 0; index < childNodesList.getLength(); index++){
			Node node = childNodesList.item(index);
			if (node.getNodeName().equals("P")){
				JSONObject json = build_P_Object(node);
				jsonG.add(json);
			}
			else if (node.getNodeName().equals("G")){
				JSONArray json = build_G_Object(node);
				jsonG.add(json);
			}
			else if (node.getNodeName().equals("V")){
				JSONObject json = new JSONObject();
				json.put (((Element)node).getAttribute("n"), node.getTextContent().trim());
				jsonG.add(json);
			}
		}
		return jsonG;
	}	
	
	@Override
	public String buildXML(JSONObject json) throws Exception {
		throw new Exception ("Not implemented.");
	}


	public static void main(String[] args) throws Exception{
		
	}

}
