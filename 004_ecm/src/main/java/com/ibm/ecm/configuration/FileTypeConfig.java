package com.ibm.ecm.configuration;

import org.apache.commons.configuration.Configuration;

public class FileTypeConfig extends ConfigurationObject {
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String CONTENT_TYPES = "contentTypes";
	
	public String getObjectType() {
		return "filetype";
	}

	public FileTypeConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	public String getName() {
		return properties.getProperty(NAME);
	}

	public void setName(String name) {
		properties.setProperty(NAME, name);
	}
	

	public String getDescription() {
		return properties.getProperty(DESCRIPTION);
	}

	public void setDescription(String description) {
		properties.setProperty(DESCRIPTION, description);
	}
	
	/**
	 * Saved as one property string by arrayToString and split back by stringToArray.
	 */
	public String[] getContentTypes() {
		return stringToArray(properties.getProperty(CONTENT_TYPES));
	}

	public void setContentTypes(String[] contentTypes) {
		properties.setProperty(CONTENT_TYPES, arrayToString(contentTypes));
	}
	
	/**
	 * Returns an array of MS Office file type names
	 * 
	 * @return the file type names
	 */
	public static String[] getMSFileTypes() {
		String[] types = { "word", "excel", "powerpoint", "outlook", "pdf" };

		return types;
	}
	
}
