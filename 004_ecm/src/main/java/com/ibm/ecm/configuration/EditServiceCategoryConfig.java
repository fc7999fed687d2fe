package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Edit service category: name, display name, description, list of MIME types and an enabled flag,
 * each stored as string properties.
 */
public class EditServiceCategoryConfig extends ConfigurationObject implements Serializable {
	/**
	 * Serialization ID.
	 */
	private static final long serialVersionUID = 7074886155618170801L;

	/**
	 * The name
	 */
	private static final String NAME = "name";	
	
	/**
	 * The display name.
	 */
	private static final String DISPLAYNAME = "displayName";	
		
	/**
	 * The configuration for MimeTypes
	 */
	private static final String MIMETYPES = "mimeTypes";
	
	/**
	 * The description.
	 */
	private static final String DESCRIPTIONS = "description";
	
	/**
	 * The enable flag.
	 */
	private static final String ENABLE = "enable";	
	
	/**
	 * Only enable has a default, so a category counts as enabled unless "false" has been stored.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {

		/**
		 * Serial version ID.
		 */
		private static final long serialVersionUID = 1277512230265520016L;

		{
			put(ENABLE, "true");
		}
	});
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getObjectType() {
		return "editServiceCategory";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getDataType(java.lang.String)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected Class getDataType(String key) {
		// Only mimeTypes is list-typed. enable is reported as String here, although getEnable
		// reads it as a boolean.
		if (key.equals(MIMETYPES)) {
			return String[].class;
		} else {
			return String.class;
		}
	}
		
	public EditServiceCategoryConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	/**
	 * Get the name.
	 * 
	 * @return The name.
	 */
	@Override
	public String getName(){
		return properties.getProperty(NAME);
	}
	
	/**
	 * Set the name.
	 * 
	 * @param name The name.
	 */
	public void setName(String name){
		properties.setProperty(NAME, name);
	}
		
	/**
	 * Get the display name.
	 * 
	 * @return The display name.
	 */
	public String getDisplayName(){
		return properties.getProperty(DISPLAYNAME);
	}
	
	/**
	 * Set the display name.
	 * 
	 * @param displayName The display name.
	 */
	public void setDisplayName(String displayName){
		properties.setProperty(DISPLAYNAME, displayName);
	}
	/**
	 * Get the mime types.
	 * 
	 * @return The mime types.
	 */
	public String[] getMimeTypes(){
		// The stored value goes straight to stringToArray, including null when the key is unset.
		return stringToArray(properties.getProperty(MIMETYPES));
	}
	
	/**
	 * Set the mime types.
	 * 
	 * @param MimeTypes The mime types.
	 */
	public void setMimeTypes(String[] MimeTypes){	
		// The whole array is stored as one string and is read back through stringToArray.
		properties.setProperty(MIMETYPES, arrayToString(MimeTypes));
	}
	
	
	/**
	 * Get the description.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return properties.getProperty(DESCRIPTIONS);
	}
	
	/**
	 * Set the description.
	 * 
	 * @param description The description.
	 */
	public void setDescription(String description) {
		properties.setProperty(DESCRIPTIONS, description);
	}
	
	/**
	 * Set the enable condition.
	 * 
	 * @param enable The enable condition.
	 */
	public void setEnable(boolean enable) {
		properties.setProperty(ENABLE, Boolean.toString(enable));
	}
	
	/**
	 * Get the enable condition.
	 * 
	 * @return The enable condition.
	 */
	public boolean getEnable() {
		return getBooleanPropertyValue(ENABLE);
	}	
	
}
