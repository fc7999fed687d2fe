package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Icon configuration
 */
public class IconConfig extends ConfigurationObject implements Serializable
{

	private static final long serialVersionUID = -3138409448278035326L;
	private static final String FILE_NAME = "fileName";
	private static final String CLASS_NAME = "className";
	private static final String CONTENT_TYPES = "contentTypes";

	/**
	 * Only fileName has a default (empty string); the other keys get no default from this map.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 2347615201417244516L;
		{
			put(FILE_NAME, "");
		}
	});

	/**
	 * 
	 * @return icon
	 */
	@Override
	public String getObjectType()
	{
		return "icon";
	}

	/**
	 * Constructor
	 * 
	 * @param configuration
	 *            Apache Commons Configuration
	 * @param idPrefix
	 *            prefix string for all properties
	 * @param id
	 *            instance identifier
	 */
	public IconConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
	}

	/**
	 * Load the object data
	 */
	@Override
	public void load()
	{
		// Assigned before super.load() so that the base load sees the icon defaults.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
		// add Microsoft Office content types automatically for the matching icon classes
		if (!isNew())
		{
			// An existing icon must carry a className; equalsIgnoreCase on a null value would
			// throw.
			String className = properties.getProperty(CLASS_NAME);
			// Matching is case-insensitive, and at most one content type is added per load.
			if (className.equalsIgnoreCase("ftData"))
			{
				addContentType("application/x-msexcel");
			}
			else if (className.equalsIgnoreCase("ftWordProcessing"))
			{
				addContentType("application/x-msword");
			}
			else if (className.equalsIgnoreCase("ftPresentation"))
			{
				addContentType("application/x-mspowerpoint");
			}
		}
	}

	/**
	 * Add a new content type
	 * 
	 * @param newContentType
	 *            new content type
	 */
	private void addContentType(String newContentType)
	{
		// Adds the type only if it is absent, comparing case-insensitively, and keeps the existing
		// order. Example: ["text/csv"] plus "application/x-msexcel" gives ["text/csv",
		// "application/x-msexcel"]. A stored "APPLICATION/X-MSEXCEL" leaves the list unchanged.
		String[] contentTypes = stringToArray(properties.getProperty(CONTENT_TYPES));
		boolean newContentTypeExists = false;
		for (String contentType : contentTypes)
		{
			if (contentType.equalsIgnoreCase(newContentType))
			{
				newContentTypeExists = true;
				break;
			}
		}
		if (!newContentTypeExists)
		{
			// Arrays.asList is fixed-size, so it is copied into an ArrayList before add().
			ArrayList<String> newContentTypes = new ArrayList<String>(Arrays.asList(contentTypes));
			newContentTypes.add(newContentType);
			properties.setProperty(CONTENT_TYPES, arrayToString(newContentTypes
					.toArray(new String[newContentTypes.size()])));
		}
	}

	/**
	 * Get the data type for a given key
	 * 
	 * @param key
	 *            key
	 * 
	 * @return data type
	 */
	@Override
	protected Class getDataType(String key)
	{
		// Only contentTypes is list-valued; every other key, including unknown ones, is treated as
		// a plain string.
		return key.equals(CONTENT_TYPES) ? String[].class : String.class;
	}

	/**
	 * Get the file name property
	 * 
	 * @return file name
	 */
	public String getFileName()
	{
		return properties.getProperty(FILE_NAME);
	}

	/**
	 * Set the file name property
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName)
	{
		properties.setProperty(FILE_NAME, fileName);
	}

	/**
	 * Get the class name property
	 * 
	 * @return class name
	 */
	public String getClassName()
	{
		return properties.getProperty(CLASS_NAME);
	}

	/**
	 * Set the class name
	 * 
	 * @param name
	 */
	public void setClassName(String name)
	{
		properties.setProperty(CLASS_NAME, name);
	}

	/**
	 * Get the content types property
	 * 
	 * @return content types
	 */
	public String getContentTypes()
	{
		return properties.getProperty(CONTENT_TYPES);
	}

	/**
	 * Set the content types property
	 * 
	 * @param contentTypes
	 *            content types
	 */
	public void setContentTypes(String contentTypes)
	{
		properties.setProperty(CONTENT_TYPES, contentTypes);
	}

}
