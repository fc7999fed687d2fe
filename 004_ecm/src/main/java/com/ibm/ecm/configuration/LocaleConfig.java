package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Locale configuration class.
 *
 */
public class LocaleConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 1338566838547980610L;

	// Property names
	private static final String LABEL = "label";

	@Override
	public String getObjectType() {
		return "locale";
	}

	/**
	 * Constructor
	 * 
	 * @param configuration The configuration where this object belongs
	 * @param idPrefix The first part of ID
	 * @param id The second part of ID/Key
	 */
	public LocaleConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/*
	 * Property get and set functions
	 */	
	public void setLabel(String label) {
		// Writes straight to properties, not through setProperty.
		properties.setProperty(LABEL, label);
	}
	
	public String getLabel() {
		return properties.getProperty(LABEL);
	}

	/**
	 * Get the data type for keys who have non-string format values
	 */
	@Override
	protected Class getDataType(String key) {
		return String.class;
	}

	@Override
	public JSONObject toJSON() {
		// The JSON form carries only the label and the object ID; other stored properties are left
		// out.
		JSONObject json = new JSONObject();
		json.put(LABEL, getLabel());
		json.put("id", getObjectId());
		return json;	
	}
}
