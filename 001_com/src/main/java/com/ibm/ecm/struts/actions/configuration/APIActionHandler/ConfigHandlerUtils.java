/*
 * Maps a configuration property name to bean-style getter and setter names and uses reflection on
 * a configuration object. With those names it either reads one property or removes one entry from
 * a JSON-valued property. Read and delete results come back as a map with the keys "property" and
 * "value", which callers pass on to a mediator. Reflection and parse failures are thrown to the
 * caller.
 */
package com.ibm.ecm.struts.actions.configuration.APIActionHandler;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/*
 * Common helpers for getting and setting configuration properties by reflection
 */
class ConfigHandlerUtils {

	// generates the setter name for a property
	static String generateSetter(String property) {

		// A plain name only gets its first letter upper-cased, so loggingEnable gives
		// setLoggingEnable; a dotted name goes through convertToCamelCase instead. An empty name
		// makes substring throw.
		String setterString = null;

		if (property.contains(".")) {
			setterString = "set" + convertToCamelCase(property);
		} else {
			setterString = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);
		}

		return setterString;
	}

	static String generateGetter(String property) {

		String getterString = null;

		if (property.contains(".")) {
			getterString = "get" + convertToCamelCase(property);
		} else {
			getterString = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);
		}

		return getterString;
	}
	
	/**
	 * The whole name is lower-cased first, so case inside a segment is lost: foo.barBaz becomes
	 * FooBarbaz. An empty segment, as in a..b or a trailing dot, makes substring throw.
	 */
	static String convertToCamelCase(String property) {
	    
	    String separator = ".";
	    // Replace all separator charecter with space
	    String under = "";
	    property = property.toLowerCase().replace(separator, " ");

	    // Split by space 
	    String[] sarr = property.split(" ");
	    // Iterate over each words and uppercase the first charecter & add it to the output
	    for (int i = 0 ; i < sarr.length ; i++){
	        String w = sarr[i].substring(0, 1).toUpperCase() + sarr[i].substring(1);
	        under = under + w;
	    }
	    return under;
	}

	@SuppressSecurityTrace
	static HashMap<String, String> deleteCustomSettings(String property, 
		String name, ConfigurationObject configObject) throws Exception {

		HashMap<String, String> propertyMap = new HashMap<String, String>();
		// These names are built from the first letter only, not through generateSetter, so a
		// dotted property is not camel-cased here.
		String setter = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);
		String getter = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);

		Method getCustomSettings = configObject.getClass().getMethod(getter);
		Method setCustomSettings = configObject.getClass().getMethod(setter,String.class);

		// A null stored value is treated as an empty JSON object, so removing from an unset
		// property saves {}.
		JSONObject customSettings = JSONObject
				.parse(getCustomSettings.invoke(configObject) == null ? "{}" 
						: (String) getCustomSettings.invoke(configObject));

		// Without a name nothing is changed or saved, and the returned map carries only a message
		// under the property key.
		if (name != null) {
			customSettings.remove(name);
			setCustomSettings.invoke(configObject, customSettings.toString());

			configObject.save();

			propertyMap.put("property", property);
			propertyMap.put("value", customSettings.toString());
		} else {
			propertyMap.put("property", "need provide a name for custom setting ");
		}

		return propertyMap;
	}
	@SuppressSecurityTrace
	static HashMap<String, String> getConfig(String property, ConfigurationObject configObject) throws Exception
	{
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		//Handle configuration with dotted properties
			
		String getterString = ConfigHandlerUtils.generateGetter(property);
		
		Method getConfigMethod = configObject.getClass().getMethod(getterString);

		Object objValue = getConfigMethod.invoke(configObject);

		// Array values are joined with commas, so {"a","b"} gives a,b; a null value of any other
		// kind is returned as an empty string.
		if (objValue instanceof String[])
		{
			// get return type and handle param for array or string
			String[] value = (String[]) objValue;
			String strValue = StringUtils.join(value, ",");
			propertyMap.put("property", property);
			propertyMap.put("value", strValue);

		}else
		{
			//property is string or boolean which will assume has only one parameter
			String value = objValue == null ? "" : objValue.toString();
			propertyMap.put("property", property);
			propertyMap.put("value", value);
		}
		
		return propertyMap;

		
	}
}
