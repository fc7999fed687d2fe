package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * This class contains the configuration values for a registered tenant in a multi-tenant
 * environment.
 * 
 */
public class TenantRegistrationConfig extends ConfigurationObject implements Serializable
{
	/**
	 * This type name is what getObjectType returns for every registration object.
	 */
	public static final String OBJECT_TYPE = "tenantRegistration";
	
	/**
	 * The serial ID.
	 */
	private static final long serialVersionUID = 1773489038772345144L;
	
	/**
	 * Each getter and setter reads and writes one of these keys. Renaming a key hides values that
	 * were stored under the old name.
	 */
	private static final String TENANT_NAME = "tenantName";
	private static final String TENANT_URL = "tenantUrl";
	private static final String DB_JNDI_NAME = "dbJNDIName";
	private static final String DB_SCHEMA_NAME = "dbSchemaName";
	
	/**
	 * Create a new {@link TenantRegistrationConfig} instance with the given contents.
	 * 
	 * @param configuration The {@link Configuration} object containing the values and defaults.
	 * @param idPrefix The identifier prefix of the configuration object.
	 * @param objectId The identifier of the configuration object.
	 */
	public TenantRegistrationConfig(Configuration configuration, String idPrefix, String objectId) {
		super(configuration, idPrefix, objectId);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getObjectType()
	 */
	/**
	 * Gets the configuration type name of the {@link TenantRegistrationConfig} object. 
	 * 
	 * @return The configuration type name of the {@link TenantRegistrationConfig} object.
	 */
	@Override
	public String getObjectType() {
		return OBJECT_TYPE;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getDataType(java.lang.String)
	 */
	@Override
	protected Class getDataType(String key)
	{
		// Every key is typed as String, so name, URL, JNDI name and schema name are all stored and
		// read back as plain text.
		return String.class;
	}

	/**
	 * Gets the tenant's configured name.
	 * 
	 * @return The tenant's configured name.
	 */
	public String getTenantName()
	{
		return getPropertyValue(TENANT_NAME);
	}

	/**
	 * Sets the tenant's configured name.
	 * 
	 * @param tenantName The tenant's configured name.
	 */
	public void setTenantName(String tenantName)
    {
        // The setters write straight into the underlying properties without checking the value.
        // The matching getter reads the same key back.
        properties.setProperty(TENANT_NAME, tenantName);
    }
	
	/**
	 * Gets the tenant's configured URL.
	 * 
	 * @return The tenant's configured URL.
	 */
	public String getTenantURL()
	{
		return getPropertyValue(TENANT_URL);
	}

	/**
	 * Sets the tenant's configured URL
	 * 
	 * @param tenantURL The tenant's configured URL.
	 */
	public void setTenantURL(String tenantURL)
    {
        properties.setProperty(TENANT_URL, tenantURL);
    }	
	
    /**
	 * Gets the tenant's configured database JNDI Name.
	 * 
	 * @return The tenant's configured database JNDI Name.
	 */
	public String getDBJNDIName()
	{
		return getPropertyValue(DB_JNDI_NAME);
	}

	/**
	 * Sets the tenant's configured database JNDI Name.
	 * 
	 * @param dbJNDIName The tenant's configured database JNDI Name.
	 */
	public void setDBJNDIName(String dbJNDIName)
    {
        properties.setProperty(DB_JNDI_NAME, dbJNDIName);
    }
	
	/**
	 * Gets the tenant's configured database Schema Name.
	 * 
	 * @return The tenant's configured database Schema Name.
	 */
	public String getDBSchemaName()
	{
		return getPropertyValue(DB_SCHEMA_NAME);
	}

	/**
	 * Sets the tenant's configured database Schema Name
	 * 
	 * @param dbSchemaName The database schema name.
	 */
    public void setDBSchemaName( String dbSchemaName )
    {
		properties.setProperty(DB_SCHEMA_NAME, dbSchemaName);
    }
}
