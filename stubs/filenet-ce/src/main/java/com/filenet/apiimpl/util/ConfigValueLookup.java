// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.apiimpl.util;

/** Client settings, read from the system properties. */
public class ConfigValueLookup {

	public static String getValue(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
