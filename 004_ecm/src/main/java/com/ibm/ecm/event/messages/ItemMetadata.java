package com.ibm.ecm.event.messages;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of an item carried by an event message: attribute name to string value, in the
 * order they were set.
 */
public class ItemMetadata {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	/**
	 * The value of the attribute, or null when it was not set.
	 */
	public String getValue(String name) {
		return values.get(name);
	}
}
