package com.ibm.ecm.configuration;

import org.apache.commons.configuration.Configuration;

/**
 *  Configuration object for viewer mapping.
 *  
 */
public class ViewerMappingConfig extends ConfigurationObject
{
	private static final String ITEM_TYPE	= "itemType";
	private static final String VIEWER_NAME				= "viewerName";
	private static final String SERVER_TYPE			= "serverType";
	private static final String CONTENT_TYPES		= "contentTypes";
	
	
	public ViewerMappingConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
	}
	
	@Override
	public String getObjectType()
	{
		return "viewerMapping";
	}
	
	@Override
	protected Class getDataType(String key)
	{
		// Only contentTypes is typed as an array. getContentTypes returns the raw stored string,
		// not split values.
		if (key.equals(CONTENT_TYPES))
		{
			return String[].class;			
		}
		
		return String.class;
	}
	
	/**
	 * Get the value for item type
	 * @return
	 */
	public String getItemType()
	{
		// Every getter here returns null when its key is unset, since no defaults are given.
		return properties.getProperty(ITEM_TYPE);
	}
	
	/**
	 * Set the value for item type
	 * @param itemType
	 */
	public void setItemType(String itemType)
	{
		properties.setProperty(ITEM_TYPE, itemType);
	}

	/**
	 * Get the value for viewer name
	 * @return
	 */
	public String getViewerName()
	{
		return properties.getProperty(VIEWER_NAME);
	}
	
	/**
	 * Set the value for viewer name
	 * @param viewerName
	 */
	public void setViewerName(String viewerName)
	{
		properties.setProperty(VIEWER_NAME, viewerName);
	}
	
	/**
	 * Get the value for server type
	 * @return
	 */
	public String getServerType()
	{
		return properties.getProperty(SERVER_TYPE);
	}

	/**
	 * Set the value for server type
	 * @param serverType
	 */
	public void setServerType(String serverType)
	{
		properties.setProperty(SERVER_TYPE, serverType);
	}
	
	/**
	 * Get the value for content types
	 * @return
	 */
	public String getContentTypes()
	{
		return properties.getProperty(CONTENT_TYPES);
	}
	
	/**
	 * Set the value for content types
	 * @param contentTypes
	 */
	public void setContentTypes(String contentTypes)
	{
		properties.setProperty(CONTENT_TYPES, contentTypes);
	}
}
