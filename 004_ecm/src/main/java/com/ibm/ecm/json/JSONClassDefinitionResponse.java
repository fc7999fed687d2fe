/*
 * Builds a response whose "criterias" array gets one JSON object per attribute definition. The
 * constructor creates the empty array, and each addAttributeDefinition call appends to it in call
 * order.
 */
package com.ibm.ecm.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class JSONClassDefinitionResponse extends JSONResponse {
	
	private static final String CRITERIAS = "criterias";
	
	public JSONClassDefinitionResponse() {
		JSONArray jsonCriterias = new JSONArray();
		put(CRITERIAS, jsonCriterias);
	}
	
	private JSONArray getAttributes() {
		return (JSONArray)get(CRITERIAS);
	}
	
	public void addAttributeDefinition( 
			String id, 
			String name, 
			String type,
			boolean multiValue,
			boolean readOnly,
			boolean system,
			Object defaultValue,
			Object minValue,
			Object maxValue,
			int maxLength
			) {
		
		// The id is stored as "name" and the display name as "label". The two flags become
		// strings: for example, multiValue true gives cardinality "MULTIPLE", and readOnly false
		// gives settability "readWrite".
		JSONObject jsonAttribute = new JSONObject();
		jsonAttribute.put("name", id);
		jsonAttribute.put("label", name);
		jsonAttribute.put("dataType", type);
		
		if (multiValue) {
			jsonAttribute.put("cardinality", "MULTIPLE");
		} else {
			jsonAttribute.put("cardinality", "SINGLE");
		}
		
		if (readOnly) {
			jsonAttribute.put("settability", "readOnly");
		} else {
			jsonAttribute.put("settability", "readWrite");
		}
		
		jsonAttribute.put("system", system);
		jsonAttribute.put("value", defaultValue);
		jsonAttribute.put("minValue", minValue);
		jsonAttribute.put("maxValue", maxValue);
		// maxLength is stored under "maxEntry". The default, minimum and maximum values are stored
		// as given, with no conversion in this method.
		jsonAttribute.put("maxEntry", maxLength);
		
		this.getAttributes().add(jsonAttribute);
	}
}
