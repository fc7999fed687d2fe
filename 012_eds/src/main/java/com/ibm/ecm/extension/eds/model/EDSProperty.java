package com.ibm.ecm.extension.eds.model;

import com.ibm.json.java.JSONObject;

/**
* Represents a property in the JSON data.
*/
public class EDSProperty {
	
	/**
	 * The symbolic name. Parsing fails if this value is not passed. 
	 */
	public String symbolicName;
	
	/** The label. */
	public String label;
	
	/** The value. */
	public Object value;
	
	/** The customValidationError. */
	public String customValidationError;
	
	/** The customInvalidItems. */
	public String customInvalidItems;
	
	/** The displayMode. */
	public String displayMode;
	
	/** The required flag. */
	public Boolean required;
	
	/** The hidden flag. */
	public Boolean hidden;
	
	/** The minValue. */
	public Object minValue;
	
	/** The maxValue. */
	public Object maxValue;
	
	/** The maxLength. */
	public Long maxLength;
	
	/** The format. */
	public String format;
	
	/** The formatDescription. */
	public String formatDescription;
	
	/** The choiceList. */
	public Object choiceList;
	
	/** Set to true when there is a choice list defined in the JSON**/
	public boolean hasChoiceList;
	
	/** Set to true when there is dependent properties defined in the JSON**/
	public boolean hasDependentProperties;
		
	/**
	 * Parse the JSON object and create a EDSProperty object
	 * @param jsonProperty
	 * @return EDSProperty instance.
	 */
	public static EDSProperty fromJSON(JSONObject jsonProperty) {
		EDSProperty property = new EDSProperty();
		// symbolicName is the only required key, and a missing or null value throws
		// NullPointerException. Every other field stays null or false when its key is absent.
		property.symbolicName = jsonProperty.get("symbolicName").toString();
		
		if (jsonProperty.containsKey("label"))
			property.label = jsonProperty.get("label").toString();
		if (jsonProperty.containsKey("value"))
			property.value = jsonProperty.get("value");
		if (jsonProperty.containsKey("customValidationError"))
			property.customValidationError = jsonProperty.get("customValidationError").toString();
		if (jsonProperty.containsKey("customInvalidItems"))
			property.customInvalidItems = jsonProperty.get("customInvalidItems").toString();
		if (jsonProperty.containsKey("displayMode"))
			property.displayMode = jsonProperty.get("displayMode").toString();
		// required and hidden are tri-state. They are null when absent, and otherwise true only
		// for case-insensitive "true".
		if (jsonProperty.containsKey("required"))
			property.required = Boolean.parseBoolean(jsonProperty.get("required").toString());
		if (jsonProperty.containsKey("hidden"))
			property.hidden = Boolean.parseBoolean(jsonProperty.get("hidden").toString());
		if (jsonProperty.containsKey("minValue"))
			property.minValue = jsonProperty.get("minValue");
		if (jsonProperty.containsKey("maxValue"))
			property.maxValue = jsonProperty.get("maxValue");
		// maxLength must be integral text. For example, 255 or "255" gives 255L, while text
		// "255.0" throws NumberFormatException.
		if (jsonProperty.containsKey("maxLength"))
			property.maxLength = Long.parseLong(jsonProperty.get("maxLength").toString());
		if (jsonProperty.containsKey("format"))
			property.format = jsonProperty.get("format").toString();
		if (jsonProperty.containsKey("formatDescription"))
			property.formatDescription = jsonProperty.get("formatDescription").toString();
		if (jsonProperty.containsKey("choiceList")) {
			// This records that the key is present even when choiceList ends up null.
			property.hasChoiceList = true;

			// process the value
			property.choiceList = null;
			Object choiceList = jsonProperty.get("choiceList");
			if (choiceList != null) {
				// Only the string "default", in any case, is kept, as the original string. Any
				// other string, a null or another type leaves choiceList null.
				if (choiceList instanceof String) {
					if (((String) choiceList).compareToIgnoreCase("default") == 0) {
						property.choiceList = choiceList; // the default choice list
					}
				} else if (choiceList instanceof JSONObject) {
					// An object is parsed as a full choice list, so it needs displayName and
					// choices.
					property.choiceList = EDSChoiceList.fromJSON((JSONObject)choiceList);
				}
			}
		}
		
		// An absent key leaves this false.
		if (jsonProperty.containsKey("hasDependentProperties"))
			property.hasDependentProperties = Boolean.parseBoolean(jsonProperty.get("hasDependentProperties").toString());

		return property;
	}
	
}
