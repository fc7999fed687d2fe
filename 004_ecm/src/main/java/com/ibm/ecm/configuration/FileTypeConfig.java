package com.ibm.ecm.configuration;

import org.apache.commons.configuration.Configuration;

public class FileTypeConfig extends ConfigurationObject {
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String CONTENT_TYPES = "contentTypes";
	/**
	 * The stored key is "onlyUseInETAssociations", which differs from the constant's name; renaming
	 * it would orphan saved values.
	 */
	private static final String ONLY_USE_IN_ET_FOLDER_ASSOCIATIONS = "onlyUseInETAssociations";
	private static final String SYSTEM_DEFINED = "systemDefined";
	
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
	 * Gets whether the file type should only be used by ET associations
	 * @return "true" if the file type should only be used by ET associations
	 */
	public String getOnlyUseInEtFolderAssociations() {
		// Returned as the raw string, not parsed into a boolean.
		return properties.getProperty(ONLY_USE_IN_ET_FOLDER_ASSOCIATIONS);
	}

	/**
	 * Sets whether the file type should only be used by ET associations
	 * @param onlyUseInEtFolderAssociations "true" for ET associations only
	 */
	public void setOnlyUseInEtFolderAssociations(String onlyUseInEtFolderAssociations) {
		properties.setProperty(ONLY_USE_IN_ET_FOLDER_ASSOCIATIONS, onlyUseInEtFolderAssociations);
	}
	
	/**
	 * Gets whether the file type is one the system defines (marked "systemDefined" = "true")
	 * @return true if the file type is system defined
	 */
	public boolean isSystemDefined() {
		return Boolean.parseBoolean(properties.getProperty(SYSTEM_DEFINED));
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
