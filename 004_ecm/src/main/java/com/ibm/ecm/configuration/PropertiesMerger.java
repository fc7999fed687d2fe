/*
 * Merges an incoming string value into one property of a target configuration object according to
 * one of four options: keep, replace, merge or overwrite. The option is taken, in order of
 * precedence, from a _mergeOption key inside an incoming JSON object, then from a
 * DefaultMergeOption annotation on a field of the target's class, then from the constructor's
 * default. mergeProperty is the single entry point. It wraps the value in a MergeProperty, which
 * parses optional JSON. mergedPropertyValue then picks a strategy by option and by the type the
 * target's getDataType reports, and the result is written back into the target's properties.
 */
package com.ibm.ecm.configuration;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PropertiesMerger {
	
	/**
	 * Reserved keys in an incoming JSON value: _mergeOption picks the option for this one value,
	 * and _value, if present, carries the value itself.
	 */
	static final String MERGE_OPTION = "_mergeOption";
	static final String VALUE = "_value";
	
	private final ConfigurationObject targetConfig;
	private final MergeOption defaultOption;
	private final Map<String, MergeOption> defaultOptions = 
			new HashMap<String, MergeOption>();

	PropertiesMerger(ConfigurationObject targetConfig, String defaultOpt) {
		this.targetConfig = targetConfig;
		// A null, empty or unrecognised option falls back to keep.
		this.defaultOption = parseMergeOption(defaultOpt, MergeOption.keep);
		loadDefaultOptions();
	}

	@SuppressSecurityTrace
	private void loadDefaultOptions() {
		// Only fields declared directly on the target's concrete class are scanned, not inherited
		// ones; each annotated field's value, cast to String, is used as the property name, and a
		// field that cannot be read is logged and skipped.
		for (Field f : targetConfig.getClass().getDeclaredFields()) {
			if (f.isAnnotationPresent(DefaultMergeOption.class)) {
				try {
					f.setAccessible(true);
					defaultOptions.put((String) f.get(this), f.getAnnotation(DefaultMergeOption.class).value());
				} catch (IllegalAccessException e) {
					AdminLogger.logWarning(this, "loadDefaultOptions", e.toString());
				}
			}
		}
	}

	private MergeOption parseMergeOption(String mergeOption, MergeOption defaultOption) {
		try {
			if ((mergeOption == null) || (mergeOption.isEmpty())) {
				return defaultOption;
			}
			// valueOf needs the exact lower-case constant name, so "Keep" is rejected and falls
			// back to the default with a warning.
			return MergeOption.valueOf(mergeOption);
		} catch (Exception e) {
			// ignore invalid value
			AdminLogger.logWarning(this, "parseMergeOption", "invalid merge option: " + mergeOption);
			return defaultOption;
		}
	}

	void mergeProperty(String property, String newPropValue) {
		// A null incoming value leaves the property untouched unless the annotation for that
		// property sets replace, since the constructor default does not count here; in that case
		// the null becomes "" and is normalized by type, e.g. to "0" for an Integer property.
		if (null == newPropValue && !defaultOptionSetToReplace(property)) {
			return;
		}
		targetConfig.properties.setProperty(property, mergedPropertyValue(property, new MergeProperty(newPropValue, defaultOption(property))));
	}
	
	private boolean defaultOptionSetToReplace(String property) {
		MergeOption option=defaultOptions.get(property);
		return MergeOption.replace == option;
	}

	private MergeOption defaultOption(String property) {
		MergeOption option=defaultOptions.get(property);
		return null == option ? defaultOption : option;
	}
	
	private String mergedPropertyValue(String property, MergeProperty mergeProp) {
		String existingValue = targetConfig.getPropertyValue(property);
		boolean existingValueSet = existingValue != null && !existingValue.isEmpty();
		Class<?> type = targetConfig.getDataType(property);
		// The incoming value is turned to text and normalized for its type first; if it equals the
		// current value, that value is returned whatever the option.
		String newValue = normalizedNewValue(mergeProp.value().toString(), type);
		if (null != existingValue && existingValue.equals(newValue)) {
			return existingValue;
		}
		// keep favours a non-empty current value. merge combines lists and JSON, and otherwise
		// keeps a non-empty current value. overwrite combines lists and JSON with incoming entries
		// winning, and otherwise takes the new value. replace always takes the new value.
		switch (mergeProp.option) {
		case keep: {
			AdminLogger.logDebug(this, "mergePropertyValue", "keep: " + existingValue + " or " + newValue);
			return existingValueSet ? existingValue : newValue;
		}
		case merge: {
			if (type == String[].class) {
				return mergeStringArrayValue(existingValue, newValue);
			} else if (type == String.class) {
				// String properties get the parsed MergeProperty value rather than its text, so
				// JSON objects and arrays can be combined structurally.
				return mergeStringValue(existingValue, mergeProp.value());
			} else {
				AdminLogger.logDebug(this, "mergePropertyValue", "merge: " + newValue + " unless " + existingValue);
				return existingValueSet ? existingValue : newValue;
			}
		}
		case overwrite: {
			if (type == String[].class) {
				return mergeStringArrayValue(existingValue, newValue);
			} else if (type == String.class) {
				return overwriteStringValue(existingValue, mergeProp.value());
			} else {
				AdminLogger.logDebug(this, "mergePropertyValue", "overwrite: " + existingValue + " with " + newValue);
				return newValue;
			}
		}
		case replace: {
			AdminLogger.logDebug(this, "mergePropertyValue", "replace: " + existingValue + " with " + newValue);
			return newValue;
		}
		default: 
			assert false;
		}
		return existingValue;
	}

	private String normalizedNewValue(String newValue, Class<?> type) {
		if (null != newValue && !newValue.isEmpty()) {
			return newValue;
		}
		// An empty value becomes "0" for numeric types, "false" for Boolean and "" otherwise.
		return Number.class.isAssignableFrom(type) ? "0" : Boolean.class.isAssignableFrom(type) ? "false" : ""; 
	}

	private String mergeStringArrayValue(String existingValue, String newValue) {
		AdminLogger.logDebug(this, "mergeStringArrayValue", "merge: " + existingValue + " and " + newValue);
		String[] existingValues = targetConfig.stringToArray(existingValue);
		String[] newValues = targetConfig.stringToArray(newValue);
		ArrayList<String> mergedValues = new ArrayList<String>(Arrays.asList(existingValues));
		List<?> newValuesList = Arrays.asList(newValues);
		// Removing the incoming entries first moves repeated items to the end in incoming order;
		// e.g. current [a, b, c] with incoming [b, d] gives [a, c, b, d].
		mergedValues.removeAll(newValuesList); // remove possible duplicates
		mergedValues.addAll(Arrays.asList(newValues)); // add new values to the end of the list
		AdminLogger.logDebug(this, "mergeStringArrayValue", "result: " + mergedValues);
		return targetConfig.arrayToString(mergedValues);
	}

	private String mergeStringValue(String existingValue, Object newOptionalJSON) {
		if (null == existingValue || existingValue.isEmpty()) {
			AdminLogger.logDebug(this, "mergeStringValue", "use new value: " + newOptionalJSON);
			return newOptionalJSON.toString();
		}
		Object existingOptionalJSON = optionalJSONValue(existingValue);
		if (existingOptionalJSON instanceof JSONObject && newOptionalJSON instanceof JSONObject) {
			AdminLogger.logDebug(this, "mergeStringValue", "merge objects: " + existingOptionalJSON + " and " + newOptionalJSON);
			JSONObject existingJSON = (JSONObject) existingOptionalJSON;
			JSONObject newJSON = (JSONObject) newOptionalJSON;
			// Keys already present keep their current values; e.g. {x:1} merged with {x:2, y:3}
			// gives {x:1, y:3}.
			newJSON.keySet().stream()
				.forEach(k -> existingJSON.putIfAbsent(k, newJSON.get(k)));
			AdminLogger.logDebug(this, "mergeStringValue", "result: " + existingJSON);
			return existingJSON.toString();
		} else if (existingOptionalJSON instanceof JSONArray && newOptionalJSON instanceof JSONArray) {
			AdminLogger.logDebug(this, "mergeStringValue", "merge arrays: " + existingOptionalJSON + " and " + newOptionalJSON);
			JSONArray existingJSON = (JSONArray) existingOptionalJSON;
			JSONArray newJSON = (JSONArray) newOptionalJSON;
			// Incoming elements missing from the current array are appended in order; elements
			// already there are not repeated.
			newJSON.stream()
				.filter(v -> !existingJSON.contains(v))
				.forEach(v -> existingJSON.add(v));
			AdminLogger.logDebug(this, "mergeStringValue", "result: " + existingJSON);
			return existingJSON.toString();
		} else {
			AdminLogger.logDebug(this, "mergeStringValue", "use existing value: " + existingValue);
			// Mixed shapes, such as an object against an array or plain text, leave the current
			// value as it is.
			return existingValue;
		}
	}

	private String overwriteStringValue(String existingValue, Object newOptionalJSON) {
		if (null == existingValue || existingValue.isEmpty()) {
			AdminLogger.logDebug(this, "overwriteStringValue", "use new value: " + newOptionalJSON);
			return newOptionalJSON.toString();
		}
		Object existingOptionalJSON = optionalJSONValue(existingValue);
		if (existingOptionalJSON instanceof JSONObject && newOptionalJSON instanceof JSONObject) {
			AdminLogger.logDebug(this, "overwriteStringValue", "overwrite objects: " + newOptionalJSON + " to " + existingOptionalJSON);
			JSONObject existingJSON = (JSONObject) existingOptionalJSON;
			// putAll lets incoming keys win; e.g. {x:1} with {x:2, y:3} gives {x:2, y:3}.
			existingJSON.putAll((JSONObject)newOptionalJSON);
			AdminLogger.logDebug(this, "overwriteStringValue", "result: " + existingJSON);
			return existingJSON.toString();
		} else if (existingOptionalJSON instanceof JSONArray && newOptionalJSON instanceof JSONArray) {
			AdminLogger.logDebug(this, "overwriteStringValue", "merge arrays: " + existingOptionalJSON + " and " + newOptionalJSON);
			JSONArray existingJSON = (JSONArray) existingOptionalJSON;
			JSONArray newJSON = (JSONArray) newOptionalJSON;
			newJSON.stream()
				.filter(v -> !existingJSON.contains(v))
				.forEach(v -> existingJSON.add(v));
			AdminLogger.logDebug(this, "overwriteStringValue", "result: " + existingJSON);
			return existingJSON.toString();
		} else {
			AdminLogger.logDebug(this, "overwriteStringValue", "use new value: " + newOptionalJSON);
			// For mixed shapes or plain text the incoming value replaces the current one.
			return newOptionalJSON.toString();
		}
	}

	private Object optionalJSONValue(String lastValue) {
		try {
			// Only text that starts with { or [ and ends with } or ] is parsed; anything else, and
			// any text the parser rejects, comes back unchanged as a String.
			if (null == lastValue || lastValue.isEmpty() || (!lastValue.startsWith("{") && !lastValue.startsWith("[")) || (!lastValue.endsWith("}") && !lastValue.endsWith("]"))) {
				return lastValue;
			}
			return JSON.parse(lastValue);
		} catch (Exception e) { 
			return lastValue;
		}
	}

	enum MergeOption {
		keep,
		replace,
		merge,
		overwrite;
	}

	private class MergeProperty {
		private Object value;
		private MergeOption option;

		/**
		 * e.g. {"_mergeOption":"overwrite","_value":"[1,2]"} gives option overwrite and the array
		 * [1,2]; {"_mergeOption":"merge","a":1} gives option merge and value {"a":1}, with the
		 * option key removed from that object.
		 */
		private MergeProperty(String newPropValue, MergeOption defaultOption) {
			Object optionalJSON = optionalJSONValue(newPropValue);
			if (containsMergeOption(optionalJSON)) {
				JSONObject propJSON = (JSONObject) optionalJSON;
				option = parseMergeOption((String)propJSON.get(MERGE_OPTION), defaultOption);
				if (containsValue(optionalJSON)) {
					Object propValue = propJSON.get(VALUE);
					value = propValue instanceof String ? 
							optionalJSONValue((String)propJSON.get(VALUE)) : propValue;
				} else {
					propJSON.remove(MERGE_OPTION);
					value = propJSON;
				}
			} else {
				value=optionalJSON;
				option=defaultOption;
			}
		}

		private boolean containsMergeOption(Object propValue) {
			return propValue instanceof JSONObject && ((JSONObject)propValue).containsKey(MERGE_OPTION);
		}
		
		private boolean containsValue(Object propValue) {
			return propValue instanceof JSONObject && ((JSONObject)propValue).containsKey(VALUE);
		}
		
		private Object value() {
			// A missing value reads as "", which lets a null incoming value reach
			// normalizedNewValue.
			return value==null ? "" : value;
		}
	}

}
