package com.ibm.ecm.redaction;

import com.ibm.json.java.JSONObject;

/**
 * A reason that a redaction can be applied for, such as a social security number. It is kept in
 * the configuration database under its id and written to and read from JSON with the keys id,
 * name and description.
 */
public class RedactionReason {

	private String id = null;
	private String name = "";
	private String description = "";

	public RedactionReason() {
	}

	public RedactionReason(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/**
	 * Reads the id, name and description keys; any other key, such as ruleId, is ignored. A
	 * missing key keeps the default value.
	 */
	public RedactionReason(JSONObject json) {
		if (json.containsKey("id"))
			this.id = (String) json.get("id");
		if (json.containsKey("name"))
			this.name = (String) json.get("name");
		if (json.containsKey("description"))
			this.description = (String) json.get("description");
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", id);
		jsonObj.put("name", name);
		jsonObj.put("description", description);
		return jsonObj;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nRedactionReason:")
		.append("\nname=")
		.append(name)
		.append("\tdescription=")
		.append(description)
		.append("\nId=")
		.append(id);
		return sb.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
