/*
 * Maps base resource names to hashed resource names, read once from a properties file at the
 * classpath root. getInstance creates the only instance on first use, and its constructor fills
 * the map. getHashedResourceName translates a name through the map, and isResourceNameHashed
 * checks whether a name is already one of the hashed results.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.NonServiceLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class HashedResourceNames {
	
	private static HashedResourceNames instance;
	
	/**
	 * Synchronized so that concurrent first calls build only one instance and the properties file
	 * is read only once.
	 */
	public static synchronized HashedResourceNames getInstance() {
		if (instance == null) {
			instance = new HashedResourceNames();
		}
		return instance;
	}
	
	/** map a base resource name to the hashed resource name */
	private Map<String, String> HASHED_RESOURCE_NAMES = new HashMap<String, String>();
	
	private HashedResourceNames() {
		// If the file is absent or fails to load, the map stays empty and every name maps to
		// itself.
		try (InputStream in = HashedResourceNames.class.getResourceAsStream("/hashed-resource-names.properties")) {
			if (in != null) {
				Properties props = new Properties();
				props.load(in);
				
				for (Enumeration<?> keys = props.propertyNames(); keys.hasMoreElements(); ) {
					String key = (String) keys.nextElement();
					NonServiceLogger.logDebug(this, "initialization", "Adding entry " + key + " => " + props.getProperty(key));
					HASHED_RESOURCE_NAMES.put(key, props.getProperty(key));
				}
			} else {
				NonServiceLogger.logDebug(this, "initialization", "Unable to load the hashed resource names. Properties file not found.");
			}
		} catch (IOException ex) {
			NonServiceLogger.logDebug(this, "initialization", 
					"Unable to load the hashed resource names:\n"+
					NonServiceLogger.getStackTraceAsString(ex));
		}
	}
	
	public String getHashedResourceName(String resourceName) {
		// A name with no entry is returned unchanged.
		if (HASHED_RESOURCE_NAMES.containsKey(resourceName)) {
			return HASHED_RESOURCE_NAMES.get(resourceName);
		} else {
			return resourceName;
		}
	}

	public boolean isResourceNameHashed(String resourceName) {
		// Searches the map's values, not its keys, after stripping leading slashes: "//js/a.js" is
		// compared as "js/a.js". A null name throws.
		return HASHED_RESOURCE_NAMES.values().contains(
				resourceName.replaceAll("^/+", "") /*remove all prepending slashes*/);
	}
	
}
