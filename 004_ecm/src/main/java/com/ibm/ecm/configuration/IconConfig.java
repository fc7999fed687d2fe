package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Icon configuration class.
 *
 */
public class IconConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = -3138409448278035326L;

	// Property names
	private static final String FILE_NAME = "fileName";
	private static final String CLASS_NAME = "className";
	private static final String CONTENT_TYPES = "contentTypes";

	// Default property values
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 2347615201417244516L;	
		{
			// Only the file name has a default; class name and content types have none.
			put(FILE_NAME, "");
		}
	});

	@Override
	public String getObjectType() {
		return "icon";
	}

	/**
	 * Constructor
	 *
	 * @param configuration The configuration where this object belongs
	 * @param idPrefix The first part of ID
	 * @param id The second part of ID/Key
	 */
	public IconConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Load the configuration from the configuration file
	 */
	@Override
	public void load() {
		// Assigned before super.load() so that loading sees these defaults.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();

		// set fixed content types for certain icon classes
		if (!isNew()) {
			String className = properties.getProperty(CLASS_NAME);
			if (className != null && !className.isEmpty()) {
				// Class names match case-insensitively. The fixed types are appended to the stored
				// list for these three classes, keeping any types already configured. Icons with
				// other class names keep their own types.
				if (className.equalsIgnoreCase("ftData")) {
					for (String contentType : "application/line,application/vnd.lotus-1-2-3,text/csv,application/csv".split(","))
						addContentType(contentType);
				} else if (className.equalsIgnoreCase("ftWordProcessing")) {
					for (String contentType : "application/vnd.lotus-wordpro,application/wordperfect5.1".split(","))
						addContentType(contentType);
				} else if (className.equalsIgnoreCase("ftPresentation")) {
					addContentType("application/vnd.lotus-freelance");
				}
			}
		}
	}

	/**
	 * Append the content type to the content type property if not already
	 * exists
	 *
	 * @param newContentType the content type to be appended
	 */
	private void addContentType(String newContentType) {
		// Duplicates are found case-insensitively, so adding "TEXT/CSV" to a list holding
		// "text/csv" changes nothing. A new type is appended after the existing ones.
		String[] contentTypes = stringToArray(properties.getProperty(CONTENT_TYPES));
		boolean newContentTypeExists = false;
		for (String contentType : contentTypes) {
			if (contentType.equalsIgnoreCase(newContentType)) {
				newContentTypeExists = true;
				break;
			}
		}
		if (!newContentTypeExists) {
			ArrayList<String> newContentTypes = new ArrayList<String>(Arrays.asList(contentTypes));
			newContentTypes.add(newContentType);
			properties.setProperty(CONTENT_TYPES, arrayToString(newContentTypes.toArray(new String[newContentTypes.size()])));
		}
	}

	/**
	 * Get the data type for keys who have non-string format values
	 */
	@Override
	protected Class getDataType(String key) {
		// Content types are declared as an array type, while getContentTypes returns the stored
		// string.
		return key.equals(CONTENT_TYPES) ? String[].class : String.class;
	}

	/*
	 * Property get and set functions
	 */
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

	public String getContentTypes() {
		return properties.getProperty(CONTENT_TYPES);
	}

	public void setContentTypes(String contentTypes) {
		setProperty(CONTENT_TYPES, contentTypes);
	}
}
