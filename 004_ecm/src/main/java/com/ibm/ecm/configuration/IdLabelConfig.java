package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * ID and label class
 *
 */
public class IdLabelConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 5723216347146571202L;

	// Property names
	private static final String LABEL = "label";

	@Override
	public String getObjectType() {
		return "idLabel";
	}

	/**
	 * Constructor
	 * 
	 * @param configuration The configuration where this object belongs
	 * @param idPrefix The first part of ID
	 * @param id The second part of ID/Key
	 */
	public IdLabelConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Get the data type for keys who have non-string format values
	 */
	@Override 
	protected Class getDataType(String key) {
		// Every key of this object is a plain string.
		return String.class;
	}

	/*
	 * Property get and set functions
	 */
	public void setLabel(String label) {
		setProperty(LABEL, label);
	}

	public String getLabel() {
		return properties.getProperty(LABEL);
	}
	
	@Override
	public JSONObject toJSON() {
		// The JSON form carries only the label and the object ID; any other stored property is
		// left out.
		JSONObject json = new JSONObject();
		json.put(LABEL, getLabel());
		json.put("id", getObjectId());
		return json;	
	}
}
