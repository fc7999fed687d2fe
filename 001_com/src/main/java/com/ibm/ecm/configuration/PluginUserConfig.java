/*
 * Holds a plug-in's settings for one user or group as a configuration text plus a list of keys,
 * stored as properties of object type "pluginUser". The keys drive a lookup of the matching
 * PluginConfig objects under this object's id.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;

/**
 * This class represents configuration of a plug-in for a user or group
 */
public class PluginUserConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = -3331159383948779497L;
	
	private static final String CONFIGURATION = "configuration";
	private static final String KEYS = "keys";
	
	public PluginUserConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	@Override
	public String getObjectType() {
		return "pluginUser";
	}
	
	@Override
	protected Class getDataType(String key) {
		if(key.equals(KEYS)) {
			return String[].class;
		} else {
			return String.class;
		}
	}
	
	public String getConfiguration() {
		return properties.getProperty(CONFIGURATION);
	}

	public void setConfiguration(String configuration) {
		properties.setProperty(CONFIGURATION, configuration);
	}
	
	public String[] getKeys() {
		return stringToArray(properties.getProperty(KEYS));
	}
	
	/**
	 * Tests the raw stored string, not the parsed array, so a null value or one of a single
	 * character, such as "a", gives false.
	 */
	public boolean hasMoreConfiguration() {
		String keys = properties.getProperty(KEYS);
		return (keys != null) && (keys.length() > 1);
	}

	public void setKeys(String[] keys) {
		properties.put(KEYS, arrayToString(keys));
	}
	
	public Collection<PluginConfig> getConfigurationList(HttpServletRequest request) {
		return getConfigurationList(request, getKeys());
	}
	
	public Collection<PluginConfig> getConfigurationList(HttpServletRequest request, String[] keys) {
		// Uses this object's id as the prefix for the lookup, and returns the values of the
		// resulting map rather than the map itself.
		return getMap(PluginConfig.class, getObjectId(), keys, false).values();
	}
}
