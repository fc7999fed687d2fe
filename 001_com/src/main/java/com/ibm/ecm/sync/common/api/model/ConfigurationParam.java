package com.ibm.ecm.sync.common.api.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A configuration parameter of the sync service (for example log_level): its id and its value,
 * kept as text in attributes.
 * <p>
 * JSON form: {"id": ..., "attributes": ...}.
 */
public class ConfigurationParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String attributes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("attributes", attributes);
		return json;
	}

	/**
	 * Reads parameters from their JSON form; a value that is not text is kept as its JSON text.
	 */
	public static List<ConfigurationParam> parseJSON(JSONArray jsonArray) {
		List<ConfigurationParam> params = new ArrayList<ConfigurationParam>();
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject json = (JSONObject) jsonArray.get(i);
			ConfigurationParam param = new ConfigurationParam();
			param.setId((String) json.get("id"));
			Object attributes = json.get("attributes");
			param.setAttributes(attributes == null ? null : attributes.toString());
			params.add(param);
		}
		return params;
	}
}
