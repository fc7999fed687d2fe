/*
 * Converts DCO documents between XML and the IBM JSON object model. buildPayLoad hands the UTF-8
 * bytes of the XML to XMLToJSONTransformer and parses the resulting text into a JSONObject.
 * buildXML walks such an object back into XML text through toXML. toXML writes the stylesheet
 * instruction and the S wrapper, then calls _toXMLNode for each child. _toXMLNode recurses through
 * nested objects, using escapeXml for text and attribute values and writeIndention for tab
 * indentation.
 */
package com.ibm.ecm.datacap.web.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Build an XML file in DCO format
 * 
 */
public class DatacapSetupDCOBuilder implements
		AbstractDataBuilder {

	/**
	 * Build a DCO JSON object from an XML file
	 */
	@Override
	public JSONObject buildPayLoad(String xmlContent) throws Exception {
       InputStream xmlStream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8")); 
	   String jsonString = XMLToJSONTransformer.transform(xmlStream);
	   return (JSONObject) JSONObject.parse(jsonString);
	}

	/**
	 * Build an XML file in DCO format from a DCO JSON object.
	 */
	@Override
	public String buildXML(JSONObject json) throws Exception{
		return toXML(json).toString();
	}
	
	/**
	 * Expects an S object holding one B object and D, P, F and DICT entries, each either one
	 * object or an array of objects. They are written one tab deep in that fixed order (B, all D,
	 * all P, all F, all DICT), whatever order the JSON holds them in.
	 */
	private StringBuffer toXML(JSONObject jsonObj){
		final String methodName = "toXML";
		StringBuffer workflowDefXml = new StringBuffer();
		
		JSONObject sObj = (JSONObject)jsonObj.get("S");
		JSONObject bObj = (JSONObject)sObj.get("B");
		Object dObj = (Object)sObj.get("D");
		Object pObj = (Object)sObj.get("P");
		Object fObj = (Object)sObj.get("F");
		Object dictObj = (Object)sObj.get("DICT");//this could be JSONObject or it could be JSONArray
		
		appendDCHeader(workflowDefXml);
		workflowDefXml.append("<S>\n");
		_toXMLNode(workflowDefXml, bObj, "B", 1);
		int i=0;
		if (dObj instanceof JSONArray){
			JSONArray dObjArray = (JSONArray)dObj;
			for (i=0; i<dObjArray.size(); i++){
				JSONObject tmpElt = (JSONObject)dObjArray.get(i);
				_toXMLNode(workflowDefXml, tmpElt, "D", 1);
			}
		}
		else{
			_toXMLNode(workflowDefXml, (JSONObject)dObj, "D", 1);
		}

		if (pObj instanceof JSONArray){
			JSONArray pObjArray = (JSONArray)pObj;
			for (i=0; i<pObjArray.size();i++){
				JSONObject tmpElt = (JSONObject)pObjArray.get(i);
				_toXMLNode(workflowDefXml, tmpElt, "P", 1);
			}
		}
		else{
			_toXMLNode(workflowDefXml, (JSONObject)pObj, "P", 1);
		}
		
		if (fObj instanceof JSONArray){
			JSONArray fObjArray = (JSONArray)fObj;
			for (i=0; i<fObjArray.size(); i++){
				JSONObject tmpElt = (JSONObject)fObjArray.get(i);
				_toXMLNode(workflowDefXml, tmpElt, "F", 1);
			}
		}
		else{
			_toXMLNode(workflowDefXml, (JSONObject)fObj, "F", 1);
		}
		if (dictObj instanceof JSONArray){
			JSONArray dictObjArray = (JSONArray)dictObj;
			for (i=0; i<dictObjArray.size(); i++){
				JSONObject tmpElt = (JSONObject)dictObjArray.get(i);
				_toXMLNode(workflowDefXml, tmpElt, "DICT", 1);
			}
		}
		else{
			_toXMLNode(workflowDefXml, (JSONObject)dictObj, "DICT", 1);
		}
		workflowDefXml.append("</S>");

		return workflowDefXml;
	}
	
	private void appendDCHeader(StringBuffer workflowDefXml){
		workflowDefXml.append("<?xml-stylesheet type=\"text/xsl\" href=\"..\\..\\dco.xsl\"?>\n");
	}
	
	/**
	 * Replaces & first so that the ampersands of the entities added afterwards are not escaped
	 * again; for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(String s){
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Appends one tab per depth level, so depth 2 gives two tabs.
	 */
	private void writeIndention(StringBuffer workflowDefXml, int indentDepth){
		String indent = "\t";
		for (int i=0; i< indentDepth; i++){
			workflowDefXml.append(indent);
		}
	}
	
	/**
	 * String entries become attributes, except the key content, which becomes escaped element
	 * text. JSONObject entries become child elements named by their key, and each object in a
	 * JSONArray becomes a sibling child with that same key name. Children and text are gathered in
	 * strBuf first because every attribute must be known before the start tag can be written.
	 */
	private void _toXMLNode(StringBuffer workflowDefXml, JSONObject json, String nodeName, int indentDepth){
		final String methodName = "_toXMLNode";
		String xmlProperties = "";
		String prop = "";
		StringBuffer strBuf = new StringBuffer();
		boolean newLine = false;
		Iterator iter = json.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String)entry.getKey();
			Object val = entry.getValue();
			if(val instanceof String){
				String strVal = (String)val;
				if (key.equals("content")){
					strBuf.append(escapeXml(strVal));
				}
				else{
					prop = " " + key + "=\"" + escapeXml(strVal) + "\"";
					xmlProperties = xmlProperties + prop;
				}
			}
			else if(val instanceof JSONObject){
				newLine = true;
				JSONObject jsonVal = (JSONObject)val;
				_toXMLNode(strBuf, jsonVal, key, indentDepth+1);
			}
			else if (val instanceof JSONArray){
				JSONArray jsonArrayVal = (JSONArray)val;
				for (int i=0; i< jsonArrayVal.size(); i++){
					_toXMLNode(strBuf, (JSONObject)jsonArrayVal.get(i),key,indentDepth+1);
				}
				newLine = true;
			}
			else{
				// Only String, JSONObject and JSONArray values are handled
				System.out.println(methodName+": Unable to hanle this value type");
			}
		}
		writeIndention(workflowDefXml, indentDepth);
		workflowDefXml.append("<"+nodeName);
		workflowDefXml.append(xmlProperties+">");
		// With child elements the start tag ends its line and the end tag is indented to match; a
		// text-only node stays on one line, so {"n":"x","content":"5"} written as V at depth 2
		// gives two tabs then <V n="x">5</V>.
		if(newLine){
			workflowDefXml.append("\n");
		}
		workflowDefXml.append(strBuf);
		if (newLine){
			writeIndention(workflowDefXml,indentDepth);
		}
		workflowDefXml.append("</"+nodeName+">\n");
	}

	public static void main(String[] args) throws Exception{

	}

}
