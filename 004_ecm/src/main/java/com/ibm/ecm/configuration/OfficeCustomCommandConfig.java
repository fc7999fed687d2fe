package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Configuration of one custom office command. Every property is stored and typed as a string;
 * toJSON turns "available" into a boolean.
 */
public class OfficeCustomCommandConfig extends ConfigurationObject implements Serializable {

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = -5625289947905948396L;

	private static final String AVAILABLE = "available";
	private static final String ICON = "icon";
	private static final String LABEL = "label";
	private static final String DESCRIPTION = "description";
	private static final String URL = "url";
	private static final String DESKTOP_ID = "desktopId";

	/**
	 * Gets the office custom command configuration type
	 *
	 * @return office custom command configuration type
	 */
	public String getObjectType() {
		return "officecommand";
	}

	/**
	 * Constructor
	 */
	public OfficeCustomCommandConfig(final String id, final OfficeCustomCommandConfig fromConfig) {
		// Copy constructor. The copy shares the source's configuration and id prefix but gets the
		// new id, then takes all properties through a raw JSON round trip. fromConfig must not be
		// null.
		super(fromConfig.getConfigurationObject(), fromConfig.getIdPrefix(), id);
		fromRawJSON(fromConfig.toRawJSON());
	}

	/**
	 * Constructor
	 *
	 * @param configuration
	 *            configuration
	 * @param idPrefix
	 *            configuration object prefix
	 * @param id
	 *            id
	 */
	public OfficeCustomCommandConfig(final Configuration configuration, final String idPrefix, final String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Gets the data type for the property or null
	 *
	 * @param key
	 *            property key
	 * @return the data type for the property or null
	 */
	protected Class getDataType(final String key) {
		return String.class;
	}

	public String getAvailable() {
		return (String) properties.getProperty(AVAILABLE);
	}

	public void setAvailable(final String available) {
		properties.setProperty(AVAILABLE, available);
	}

	public String getIcon() {
		return (String) properties.getProperty(ICON);
	}

	public void setIcon(final String icon) {
		properties.setProperty(ICON, icon);
	}

	public String getLabel() {
		return (String) properties.getProperty(LABEL);
	}

	public void setLabel(final String label) {
		properties.setProperty(LABEL, label);
	}

	public String getDescription() {
		return (String) properties.getProperty(DESCRIPTION);
	}

	public void setDescription(final String description) {
		properties.setProperty(DESCRIPTION, description);
	}

	public String getUrl() {
		return (String) properties.getProperty(URL);
	}

	public void setUrl(final String url) {
		properties.setProperty(URL, url);
	}

	/**
	 * Gets the desktop id
	 *
	 * @return the desktop id
	 */
	public String getDesktopId() {
		return (String) properties.getProperty(DESKTOP_ID);
	}

	/**
	 * Sets the desktop id
	 *
	 * @param desktopId
	 *            the desktop id
	 */
	public void setDesktopId(final String desktopId) {
		properties.setProperty(DESKTOP_ID, desktopId);
	}

	/**
	 * Gets the string representation
	 *
	 * @return the string representation or if not defined, the id
	 */
	public String toString() {
		// Falls back to the object id when no name is set.
		return getName() == null ? (String) getObjectId() : getName();
	}

	/**
	 * Gets this configuration object as a JSONObject
	 *
	 * @return JSONObject
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		// desktopId is left out of this JSON.
		json.put("id", getObjectId());
		// True only for "true" in any letter case; null or any other text gives false.
		json.put(AVAILABLE, getAvailable() == null ? false
				: getAvailable().equalsIgnoreCase("true"));
		json.put(LABEL, getLabel());
		json.put(DESCRIPTION, getDescription());
		json.put(URL, getUrl());
		json.put(ICON, getIcon());

		return json;
	}
}
