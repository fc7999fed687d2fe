package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A single property condition of a search: the property, its data type (xs:string, xs:long,
 * xs:timestamp, ...), the operator (EQUAL, LIKE, BETWEEN, ...) and the values, with how the
 * criterion is shown to the user (read-only, hidden, required).
 * <p>
 * JSON keys: name (or id), displayName (or label), dataType, cardinality, selectedOperator (or
 * operator, defaultOperator), values, displayValues, readOnly, hidden, required, itemId,
 * availableOperators.
 */
public class SearchCriterion extends SearchCriteria {

	private static final long serialVersionUID = 1L;

	private String dataType;
	private String operator;
	private String[] values;
	private String[] displayValues;
	private boolean readOnly = false;
	private boolean hidden = false;
	private boolean required = false;
	private String cardinality;
	private String itemId;
	private String[] allowedOperators;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	/**
	 * The values as shown to the user, for example user display names for user ids.
	 */
	public String[] getDisplayValues() {
		return displayValues;
	}

	public void setDisplayValues(String[] displayValues) {
		this.displayValues = displayValues;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * SINGLE or LIST (or ENUM), as given by the repository.
	 */
	public String getCardinality() {
		return cardinality;
	}

	public void setCardinality(String cardinality) {
		this.cardinality = cardinality;
	}

	/**
	 * The id of the search definition item(s) this criterion came from; several ids are separated
	 * by commas.
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * The operators the user may choose from for this criterion.
	 */
	public String[] getAllowedOperators() {
		return allowedOperators;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", name);
		json.put("name", name);
		if (displayName != null)
			json.put("displayName", displayName);
		json.put("dataType", dataType);
		if (cardinality != null)
			json.put("cardinality", cardinality);
		json.put("selectedOperator", operator);
		JSONArray valuesJson = new JSONArray();
		if (values != null) {
			for (String value : values)
				valuesJson.add(value);
		}
		json.put("values", valuesJson);
		SearchTemplateBase.putStringArray(json, "displayValues", displayValues);
		json.put("readOnly", readOnly);
		json.put("hidden", hidden);
		json.put("required", required);
		if (itemId != null)
			json.put("itemId", itemId);
		SearchTemplateBase.putStringArray(json, "availableOperators", allowedOperators);
		return json;
	}

	/**
	 * Reads the criterion from its JSON form; keys that are missing leave the current values.
	 */
	public void fromJSON(JSONObject json) {
		Object nameValue = json.get("name") != null ? json.get("name") : json.get("id");
		if (nameValue != null)
			name = nameValue.toString();
		if (json.get("displayName") != null)
			displayName = (String) json.get("displayName");
		else if (json.get("label") != null)
			displayName = (String) json.get("label");
		if (json.containsKey("dataType"))
			dataType = (String) json.get("dataType");
		if (json.get("cardinality") != null)
			cardinality = json.get("cardinality").toString();
		if (json.get("selectedOperator") != null)
			operator = (String) json.get("selectedOperator");
		else if (json.get("operator") != null)
			operator = (String) json.get("operator");
		else if (json.get("defaultOperator") != null)
			operator = (String) json.get("defaultOperator");
		if (json.containsKey("values"))
			values = SearchTemplateBase.getStringArray(json, "values");
		if (json.containsKey("displayValues"))
			displayValues = SearchTemplateBase.getStringArray(json, "displayValues");
		readOnly = SearchTemplateBase.getBoolean(json, "readOnly", readOnly);
		hidden = SearchTemplateBase.getBoolean(json, "hidden", hidden);
		required = SearchTemplateBase.getBoolean(json, "required", required);
		if (json.get("itemId") != null)
			itemId = json.get("itemId").toString();
		if (json.containsKey("availableOperators"))
			allowedOperators = SearchTemplateBase.getStringArray(json, "availableOperators");
	}
}
