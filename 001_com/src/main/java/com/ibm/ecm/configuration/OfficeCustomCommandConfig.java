package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * OfficeCustomCommandConfig stores information about the custom commands for Office document types.
 * 
 */
public class OfficeCustomCommandConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = -5625289947905948396L;

	// Constants for attributes in the configuration file
	private static final String AVAILABLE = "available";
	private static final String ICON = "icon";
	private static final String LABEL = "label";
	private static final String DESCRIPTION = "description";
	private static final String URL = "url";
	private static final String DESKTOP_ID = "desktopId";
	
	@Override
	public String getObjectType() {
		return "officecommand";
	}

	/**
	 * The Constructor.
	 * 
	 */
	public OfficeCustomCommandConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	/**
	 * Every key is typed as String, including "available", which toJSON converts itself.
	 */
	@Override
	protected Class getDataType(String key) {
		return String.class;
	}
	
	/**
	 * Get the available property.
	 * 
	 * @return	property value
	 */
	public String getAvailable() {
		return properties.getProperty(AVAILABLE);
	}

	/**
	 * Set the available property.
	 * 
	 * @param	available  new property value
	 */
	public void setAvailable(final String available) {
		properties.setProperty(AVAILABLE, available);
	}

	/**
	 * Get the icon property.
	 * 
	 * @return	property value
	 */
	public String getIcon() {
		return properties.getProperty(ICON);
	}

	/**
	 * Set the icon property.
	 * 
	 * @param	icon  new property value
	 */
	public void setIcon(final String icon) {
		properties.setProperty(ICON, icon);
	}
	
	/**
	 * Get the label property.
	 * 
	 * @return	property value
	 */
	public String getLabel() {
		return properties.getProperty(LABEL);
	}

	/**
	 * Set the label property.
	 * 
	 * @param	label  new property value
	 */
	public void setLabel(final String label) {
		properties.setProperty(LABEL, label);
	}
	
	/**
	 * Get the description property.
	 * 
	 * @return	property value
	 */
	public String getDescription() {
		return properties.getProperty(DESCRIPTION);
	}

	/**
	 * Set the description property.
	 * 
	 * @param	description  new property value
	 */
	public void setDescription(final String description) {
		properties.setProperty(DESCRIPTION, description);
	}
	
	/**
	 * Get the url property.
	 * 
	 * @return	property value
	 */
	public String getUrl() {
		return properties.getProperty(URL);
	}

	/**
	 * Set the url property.
	 * 
	 * @param	url  new property value
	 */
	public void setUrl(final String url) {
		properties.setProperty(URL, url);
	}
	
	/**
	 * Get the desktopId property.
	 * 
	 * @return	property value
	 */
	public String getDesktopId() {
		return properties.getProperty(DESKTOP_ID);
	}

	/**
	 * Set the desktopId property.
	 * 
	 * @param	desktopId  new property value
	 */
	public void setDesktopId(final String desktopId) {
		properties.setProperty(DESKTOP_ID, desktopId);
	}
	
	@Override
	public String toString() {
		// Falls back to the object id when no name is set, so the result is never null as long as
		// the id is set.
		return getName() == null ? getObjectId() : getName();
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject jso  = new JSONObject();
		// desktopId is stored on this object but is not part of the JSON sent out.
		jso.put("id", getObjectId());
		// Emitted as a boolean, not the stored text. Only a case-insensitive "true" gives true,
		// and null or any other value gives false.
		jso.put("available", getAvailable() == null ? false : getAvailable().equalsIgnoreCase("true"));
		jso.put("label", getLabel());
		jso.put("description", getDescription());
		jso.put("url", getUrl());
		jso.put("icon", getIcon());
		return jso;
	}
}
