package com.ibm.ecm.extension.eds.model;

import com.ibm.json.java.JSONObject;

/**
* Choice list choice model. It tracks the displayName and value representation used by the
* choice selection.
*/
public class EDSChoice {
	
	/** Display name */
	public String displayName;
	
	/** choice value */
	public Object value;
	
	/** Nested choice list of this choice */
	public EDSChoiceList nestedChoiceLIst;
	
	/** Valid flag. */
	public boolean valid;
	
	/**
	 * Default constructor.
	 */
	public EDSChoice() {
		// by default choices are valid
		valid = true;;
	}
	
	/**
	 * Serialize the choice into JSON.
	 * @return The JSON representation of the current choice list item.
	 */
	public JSONObject toJSON() {
		JSONObject jsonChoice = new JSONObject();
		jsonChoice.put("displayName", displayName);
		jsonChoice.put("value", value);
		jsonChoice.put("valid", valid);
		return jsonChoice;
	}

	/**
	 * Parse the passed JSON object as EDSChoice or EDSChoiceList (when it contains choices entry).
	 * 
	 * @param jsonChoice The JSON object that represents an EDSChoice or EDSChoiceList.
	 * @return a new EDSChoice object representation of the passed JSON object.
	 */
	public static EDSChoice fromJSON(JSONObject jsonChoice) {
		EDSChoice choice;
		
		// A "choices" key marks a nested list, so the result is then an EDSChoiceList returned
		// through the EDSChoice type.
		if (jsonChoice.containsKey("choices")) {
			choice = EDSChoiceList.fromJSON(jsonChoice);

		} else {
			choice = new EDSChoice();
			// displayName is required: a missing or null value throws NullPointerException. value
			// is kept as parsed, without conversion.
			choice.displayName = jsonChoice.get("displayName").toString();
			choice.value = jsonChoice.get("value");
			// Any "valid" value other than case-insensitive "true" gives false. An absent key
			// keeps the choice valid.
			if (jsonChoice.containsKey("valid")) 
				choice.valid = Boolean.parseBoolean(jsonChoice.get("valid").toString());
			else
				choice.valid = true;
		}

		return choice;
	}
}
