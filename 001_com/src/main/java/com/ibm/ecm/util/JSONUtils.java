package com.ibm.ecm.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Helpers for building JSON4J objects: putting primitive values, accumulating values into arrays
 * and converting arrays.
 */
public class JSONUtils {

	/**
	 * Puts a boolean value.
	 */
	@SuppressWarnings("unchecked")
	public static void put(JSONObject json, String key, boolean value) {
		json.put(key, Boolean.valueOf(value));
	}

	/**
	 * Puts an int value.
	 */
	@SuppressWarnings("unchecked")
	public static void put(JSONObject json, String key, int value) {
		json.put(key, Integer.valueOf(value));
	}

	/**
	 * Puts a long value.
	 */
	@SuppressWarnings("unchecked")
	public static void put(JSONObject json, String key, long value) {
		json.put(key, Long.valueOf(value));
	}

	/**
	 * Puts a double value.
	 */
	@SuppressWarnings("unchecked")
	public static void put(JSONObject json, String key, double value) {
		json.put(key, Double.valueOf(value));
	}

	/**
	 * Puts any other value as it is, null included.
	 */
	@SuppressWarnings("unchecked")
	public static void put(JSONObject json, String key, Object value) {
		json.put(key, value);
	}

	/**
	 * Adds a value to the array held under the key. The array is created when the key has no
	 * value yet; a single value already held under the key becomes the first entry of the new
	 * array. So the key always ends up holding an array, even for one value.
	 */
	@SuppressWarnings("unchecked")
	public static void accumulate(JSONObject json, String key, Object value) {
		Object current = json.get(key);
		JSONArray array;
		if (current instanceof JSONArray) {
			array = (JSONArray) current;
		} else {
			array = new JSONArray();
			if (current != null) {
				array.add(current);
			}
			json.put(key, array);
		}
		array.add(value);
	}

	/**
	 * Returns a JSON array holding the strings in their order; null gives an empty array.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray toJSONArray(String[] values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String value : values) {
				array.add(value);
			}
		}
		return array;
	}

	/**
	 * Turns rows of { key, value } pairs into a map. Rows with fewer than two entries are skipped.
	 */
	public static Map<String, String> arrayToMap(String[][] pairs) {
		Map<String, String> map = new HashMap<String, String>();
		if (pairs != null) {
			for (String[] pair : pairs) {
				if (pair != null && pair.length >= 2) {
					map.put(pair[0], pair[1]);
				}
			}
		}
		return map;
	}

	/**
	 * Serializes the object with indentation, for logs and debugging.
	 */
	public static String prettyPrintJson(JSONObject json) throws IOException {
		return json.serialize(true);
	}
}
