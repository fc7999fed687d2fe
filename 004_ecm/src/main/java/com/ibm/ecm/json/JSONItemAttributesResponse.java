/*
 * Builds a response with two arrays, "criterias" for attributes and "systemProperties", which the
 * constructor creates empty. addAttribute and addSystemProperty each append a name and values pair
 * to their own array, in call order.
 */
package com.ibm.ecm.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class JSONItemAttributesResponse extends JSONResponse {

	private static final String CRITERIAS = "criterias";
	private static final String SYSTEM_PROPERTIES = "systemProperties";
	
	public JSONItemAttributesResponse() {
		JSONArray jsonCriterias = new JSONArray();
		put(CRITERIAS, jsonCriterias);
		
		JSONArray jsonSystemProperties = new JSONArray();
		put(SYSTEM_PROPERTIES, jsonSystemProperties);
	}
	
	private JSONArray getAttributes() {
		return (JSONArray)get(CRITERIAS);
	}
	
	private JSONArray getSystemProperties() {
		return (JSONArray)get(SYSTEM_PROPERTIES);
	}
	
	public void addAttribute(String id, Object value) {
		JSONObject jsonAttribute = new JSONObject();
		jsonAttribute.put("name", id);
		// The value is put under "values" exactly as passed; this method neither wraps nor
		// converts it.
		jsonAttribute.put("values", value);
		this.getAttributes().add(jsonAttribute);
	}
	
	/**
	 * Builds entries the same way as addAttribute, but puts them in the separate
	 * "systemProperties" array.
	 */
	public void addSystemProperty(String id, Object value) {
		JSONObject jsonSystemProperty = new JSONObject();
		jsonSystemProperty.put("name", id);
		jsonSystemProperty.put("values", value);
		this.getSystemProperties().add(jsonSystemProperty);
	}
	
}
