package com.ibm.ecm.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * JSON response objects
 * This object extends the JSON object to include error, warning, and message JSON arrays 
 *
 */
public class JSONResponse extends JSONObject {

	static final String ERRORS = "errors";
	static final String WARNINGS = "warnings";
	static final String MESSAGES = "messages";
	
	/**
	 * Create a JSON response object
	 */
	public JSONResponse(){
	}
	
	/**
	 * @return true when an error message was added to this response
	 */
	public boolean hasErrors() {
		return containsKey(ERRORS);
	}

	/**
	 * Add a JSON message object of error message to an error array
	 * @param message - JSON message object
	 */
	public void addErrorMessage(JSONMessage message) {
		JSONArray jsonErrors;
		// Each array is created lazily on its first message, so a response with no errors has no
		// "errors" key at all.
		if (containsKey(ERRORS)){
			// This assumes the existing value under the key is a JSONArray; any other value type
			// fails the cast.
			jsonErrors = (JSONArray)get(ERRORS);
		} else {
			jsonErrors = new JSONArray();
			put(ERRORS, jsonErrors);
		}
		jsonErrors.add(message);
	}
	
	/**
	 * Add a JSON message object of warning message to a warnings array
	 * @param message - JSON message object
	 */
	public void addWarningMessage(JSONMessage message) {
		JSONArray jsonWarnings;
		if (containsKey(WARNINGS)){
			jsonWarnings = (JSONArray)get(WARNINGS);
		} else {
			jsonWarnings = new JSONArray();
			put(WARNINGS, jsonWarnings);
		}
		jsonWarnings.add(message);
	}
	
	/**
	 * Add a JSON message object of informational message to a messages array
	 * @param message - JSON message object
	 */
	public void addInfoMessage(JSONMessage message) {
		JSONArray jsonMessages;
		if (containsKey(MESSAGES)){
			jsonMessages = (JSONArray)get(MESSAGES);
		} else {
			jsonMessages = new JSONArray();
			put(MESSAGES, jsonMessages);
		}
		jsonMessages.add(message);
	}
	
}
