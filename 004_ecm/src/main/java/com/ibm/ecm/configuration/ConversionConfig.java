/*
 * Holds one string setting, the path of a conversion properties file, in ConfigurationObject's
 * keyed storage under the object type "conversion".
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Conversion configuration object that stores the conversion properties file path.
 */
public class ConversionConfig extends ConfigurationObject implements Serializable
{

	@DefaultMergeOption(PropertiesMerger.MergeOption.replace)
	private static final String PROPS_FILE_PATH = "propsFilePath";

	public static final String OBJECT_TYPE = "conversion";

	public ConversionConfig(Configuration configuration, String prefix, String id)
	{
		super(configuration, prefix, id);
	}

	@Override
	public String getObjectType()
	{
		return OBJECT_TYPE;
	}

	@Override
	protected Class getDataType(String key)
	{
		return String.class;
	}

	public String getPropertiesFilePath()
	{
		return getPropertyValue(PROPS_FILE_PATH);
	}

	public void setPropertiesFilePath(String path)
	{
		setProperty(PROPS_FILE_PATH, path);
	}
}
