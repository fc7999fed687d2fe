package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A collection of utility methods for manipulating JSON.
 */
public class JSONUtil {
	
	/**
	 * Returns the contained object for the given key as a JSONArray. If the
	 * object for the given key is not an array, creates an array with the
	 * object an item in it.
	 * 
	 * @param jsonObject
	 *            the object to read from
	 * @param key
	 *            the key to look up
	 * @return array or null
	 */
	public static JSONArray getArray(JSONObject jsonObject, String key) {
		JSONArray jsonArray;
		if (jsonObject.containsKey(key)) {
			Object value = jsonObject.get(key);
			if (value instanceof JSONArray) {
				 jsonArray = (JSONArray)value;
			} else {
				 jsonArray = new JSONArray();
				jsonArray.add(value);
			}
		}
		else {
			jsonArray = null;
		}
		return jsonArray;
	}
}
