/*
 * Holds a user group's display name and short name as string properties of a configuration object,
 * and turns them, with the object id, into a JSON object. Setters write through the inherited
 * setProperty, while getters read the inherited properties store directly.
 */
package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

public class UserGroupConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = 8445424797066796842L;

	private static final String SHORT_NAME = "shortName"; //$NON-NLS-1$
	
	private static final String DISPLAY_NAME = "displayName"; //$NON-NLS-1$

	public String getObjectType() {
		return "userGroup"; //$NON-NLS-1$
	}

	public UserGroupConfig(Configuration config, String id, String key) {
		super(null, id, key);
	}

	public void validateObjectId() {

	}

	/**
	 * Every key is typed as String, whatever its name.
	 */
	protected Class getDataType(String key) {
		return String.class;
	}

	public void setDisplayName(String label) {
		setProperty(DISPLAY_NAME, label);
	}

	public String getDisplayName() {
		return properties.getProperty(DISPLAY_NAME);
	}

	public void setShortName(String label) {
		setProperty(SHORT_NAME, label);
	}

	public String getShortName() {
		return properties.getProperty(SHORT_NAME);
	}

	/**
	 * @see com.ibm.ecm.configuration.ConfigurationObject#toJSON()
	 */
	public JSONObject toJSON() {
		// The JSON keys reuse the property names, so each value appears under the same key it is
		// stored under.
		JSONObject json = new JSONObject();
		json.put(DISPLAY_NAME, getDisplayName());
		json.put(SHORT_NAME, getShortName());
		json.put("id", getObjectId()); //$NON-NLS-1$
		return json;
	}
	
}
