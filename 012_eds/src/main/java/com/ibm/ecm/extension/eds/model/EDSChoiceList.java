package com.ibm.ecm.extension.eds.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
* Choice list model. It tracks the displayName used by the 
* choice list selection. 
*/
public class EDSChoiceList extends EDSChoice {
	
	/** display name of the choice list */
	public String displayName;
	
	/** choice list items */
	public EDSChoice[] choices;
	
	/** Valid flag. */
	public boolean valid;
	
	
	/**
	 * Default constructor.
	 */
	public EDSChoiceList() {
		// by default choices are valid
		this.valid = true;
	}
	
	/**
	 * @return The JSON representation of the current choice list item.
	 */
	public JSONObject toJSON() {
		JSONObject jsonChoiceList = new JSONObject();
		jsonChoiceList.put("displayName", displayName);
		jsonChoiceList.put("valid", valid);
		JSONArray jsonChoices = new JSONArray();
		// choices must be set before serializing. Nested lists serialize themselves through their
		// own toJSON, so the output depth follows the model.
		for (int i=0; i<choices.length; i++) {
			jsonChoices.add(choices[i].toJSON());
		}
		jsonChoiceList.put("choices", jsonChoices);
		return jsonChoiceList;
	}
	
	/**
	 * Parse the passed JSON object as EDSChoiceList.
	 * 
	 * @param jsonChoiceList
	 * @return a new EDSChoiceList object.
	 */
	public static EDSChoiceList fromJSON(JSONObject jsonChoiceList) {
		EDSChoiceList choiceList = new EDSChoiceList();
		// displayName is required: a missing or null value throws NullPointerException.
		choiceList.displayName = jsonChoiceList.get("displayName").toString();
		
		// handle the valid flag
		if (jsonChoiceList.containsKey("valid")) {
			// String.valueOf turns a null "valid" into "null", which parses to false instead of
			// throwing.
			choiceList.valid = Boolean.parseBoolean(String.valueOf(jsonChoiceList.get("valid")));
		} else {
			// by default it is valid
			choiceList.valid = true;
		}
		
		// handle the nested choices
		JSONArray jsonChoices = (JSONArray) jsonChoiceList.get("choices");
		// The "choices" key is required and must hold an array. A missing key throws
		// NullPointerException; any other type throws ClassCastException.
		choiceList.choices = new EDSChoice[jsonChoices.size()];
		for (int i=0; i<jsonChoices.size(); i++) {
			JSONObject jsonChoice = (JSONObject) jsonChoices.get(i);
			// Each element must be a JSON object. Entries with their own "choices" become nested
			// EDSChoiceList instances.
			choiceList.choices[i] = EDSChoice.fromJSON(jsonChoice);
		}
		return choiceList;
	}
}
