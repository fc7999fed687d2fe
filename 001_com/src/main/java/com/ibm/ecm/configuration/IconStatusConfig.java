package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Icon status configuration
 */
public class IconStatusConfig extends ConfigurationObject implements Serializable
{

	private static final long serialVersionUID = 9031574956178084964L;
	private static final String FILE_NAME = "fileName";
	private static final String CLASS_NAME = "className";
	private static final String SERVERS = "servers";
	private static final String LABEL = "label";

	/**
	 * @return iconStatus
	 */
	@Override
	public String getObjectType()
	{
		return "iconStatus";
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
	public IconStatusConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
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
		// Only servers is list-valued; label, fileName, className and any other key are plain
		// strings.
		if (key.equals(SERVERS))
		{
			return String[].class;
		}
		return String.class;
	}

	/**
	 * Set the label property
	 * 
	 * @param label
	 *            label
	 */
	public void setLabel(String label)
	{
		properties.setProperty(LABEL, label);
	}

	/**
	 * Get the label property
	 * 
	 * @return label
	 */
	public String getLabel()
	{
		return properties.getProperty(LABEL);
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
	 * Get the servers property
	 * 
	 * @return servers
	 */
	public String getServers()
	{
		// Returns the raw stored property string; it is not split into separate servers.
		return properties.getProperty(SERVERS);
	}

	/**
	 * Set the servers property
	 * 
	 * @param contentTypes
	 *            servers
	 */
	public void setServers(String contentTypes)
	{
		// The argument is stored under the servers key as given, with no validation or splitting.
		properties.setProperty(SERVERS, contentTypes);
	}

}
