package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Icon status configuration class.
 *
 */
public class IconStatusConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 9031574956178084964L;

	// Property names
	private static final String FILE_NAME = "fileName";
	private static final String CLASS_NAME = "className";
	private static final String SERVERS = "servers";
	private static final String LABEL = "label";

	@Override
	public String getObjectType() {
		return "iconStatus";
	}

	/**
	 * Constructor
	 * 
	 * @param configuration The configuration where this object belongs
	 * @param idPrefix The first part of ID
	 * @param id The second part of ID/Key
	 */
	public IconStatusConfig(Configuration configuration, String idPrefix,
			String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Get the data type for keys who have non-string format values
	 */
	@Override
	protected Class getDataType(String key) {
		// Servers are declared as an array type; getServers still returns the stored string.
		return key.equals(SERVERS) ? String[].class : String.class;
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

	public String getFileName() {
		return properties.getProperty(FILE_NAME);
	}

	public void setFileName(String fileName) {
		setProperty(FILE_NAME, fileName);
	}

	public String getClassName() {
		return properties.getProperty(CLASS_NAME);
	}

	public void setClassName(String name) {
		setProperty(CLASS_NAME, name);
	}

	public String getServers() {
		return properties.getProperty(SERVERS);
	}

	public void setServers(String contentTypes) {
		// Writes straight to properties, not through setProperty as the other setters in this
		// class do.
		properties.setProperty(SERVERS, contentTypes);
	}
}
