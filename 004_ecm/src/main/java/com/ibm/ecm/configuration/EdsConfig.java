/*
 * Stores the settings of the "eds" configuration object: two flags and a URL, all kept as string
 * properties on the inherited object. Flags are written as "true"/"false" text and read back
 * through getBooleanPropertyValue.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

public class EdsConfig extends ConfigurationObject implements Serializable {

	private static final String EDS_ENABLE = "edsEnable";
	private static final String EDS_IS_REQUIRED = "edsIsRequired";
	private static final String EDS_URL = "edsUrl";
	
	/**
	 * Keys whose values are flags, filled once when the class initializes.
	 */
	private static Set<String> booleanSettings = new HashSet<String>();
	
	static {
		booleanSettings.add(EDS_ENABLE);
		booleanSettings.add(EDS_IS_REQUIRED);
	}
	
	public EdsConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	public static final String OBJECT_TYPE = "eds";
	@Override
	public String getObjectType() {
		return OBJECT_TYPE;
	}
	
	/**
	 * Reads the flag through the inherited boolean accessor from text written by setEdsEnable.
	 */
	public boolean getEdsEnable() {
		return getBooleanPropertyValue(EDS_ENABLE);			
	}
	
	public void setEdsEnable(boolean enabled) {
		properties.setProperty(EDS_ENABLE, Boolean.toString(enabled));
	}
	
	public boolean getEdsIsRequired() {
		return getBooleanPropertyValue(EDS_IS_REQUIRED);			
	}
	
	public void setEdsIsRequired(boolean enabled) {
		properties.setProperty(EDS_IS_REQUIRED, Boolean.toString(enabled));
	}
	
	public String getEdsUrl() {
		return properties.getProperty(EDS_URL);
	}
	
	public void setEdsUrl(String url) {
		properties.setProperty(EDS_URL, url);
	}
	
}
