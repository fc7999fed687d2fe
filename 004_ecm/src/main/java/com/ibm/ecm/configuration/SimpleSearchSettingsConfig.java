package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

public class SimpleSearchSettingsConfig extends ConfigurationObject implements Serializable
{

	/**
	 * automatically generated
	 */
	private static final long serialVersionUID = -6709918048065206686L;
	
	private static final String FILTERS = "filters"; //$NON-NLS-1$
	
	/**
	 * Creates the settings object with an empty property set
	 * 
	 * @param configuration The configuration these settings are part of
	 * @param configPrefix The id prefix
	 * @param objectId The id of this object
	 */
	public SimpleSearchSettingsConfig( Configuration configuration, String configPrefix, String objectId )
	{
		super( configuration, configPrefix, objectId );
		// Starts from an empty property set. Because load and save are empty, values set here live
		// only in this instance and are never read from or written to the configuration.
		this.properties = new Properties();
	}

	@Override
	public String getObjectType()
	{
		return "simpleSearchSettings"; //$NON-NLS-1$
	}
    @Override
    public void load() {
    }
    @Override
    public void save() throws ConfigurationException {

    }
	@SuppressWarnings("rawtypes")
	@Override
	protected Class getDataType( String key )
	{
		// Filters are stored as one string via arrayToString and split back by stringToArray.
		if ( key.equals( FILTERS ) )
			return String[].class;
		return String.class;
	}

	public String[] getFilters()
	{
		return stringToArray(properties.getProperty(FILTERS));
	}
	
	public void setFilters(String[] filters)
	{
		properties.setProperty(FILTERS, arrayToString(filters));
	}	
}
