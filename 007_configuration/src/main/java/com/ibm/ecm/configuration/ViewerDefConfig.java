package com.ibm.ecm.configuration;

import org.apache.commons.configuration.Configuration;

/**
 *  Configuration object for viewer definition.
 *  
 */
public class ViewerDefConfig extends ConfigurationObject
{
	private static final String LAUNCH_URL				= "launchUrl";
	private static final String VIEWER_NAME				= "viewerName";
	private static final String SERVER_TYPES			= "serverTypes";
	private static final String LAUNCH_SEPARATE			= "launchInSeparateWindow";
	private static final String LABEL					= "label";
	private static final String VIEWER_CLASS			= "viewerClass";
	
	public ViewerDefConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
	}
	
	@Override
	public String getObjectType()
	{
		return "viewerDef";
	}
	
	/**
	 * Only serverTypes is typed as an array. Its getter still returns the raw stored string, not
	 * split values.
	 */
	@Override
	protected Class getDataType(String key)
	{
		if (key.equals(SERVER_TYPES))
		{
			return String[].class;			
		}
		
		return String.class;
	}
	
	/**
	 * Get the value for launch URL
	 * @return
	 */
	public String getLaunchUrl()
	{
		// Getters without a default return null when the key is unset.
		return properties.getProperty(LAUNCH_URL);
	}
	
	/**
	 * Set the value for launch URL
	 * @param launchUrl
	 */
	public void setLaunchUrl(String launchUrl)
	{
		properties.setProperty(LAUNCH_URL, launchUrl);
	}

	/**
	 * Get the value for server types
	 * @return
	 */
	public String getServerTypes()
	{
		return properties.getProperty(SERVER_TYPES);
	}
	
	/**
	 * Set the value for server types
	 * @param serverTypes
	 */
	public void setServerTypes(String serverTypes)
	{
		properties.setProperty(SERVER_TYPES, serverTypes);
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
	 * Get the value for label
	 * @return
	 */
	public String getLabel()
	{
		return properties.getProperty(LABEL);
	}
	
	/**
	 * Set the value for label
	 * @param label
	 */
	public void setLabel(String label)
	{
		properties.setProperty(LABEL, label);
	}
	
	/**
	 * Get the value for window launch
	 * @return
	 */
	public String getLaunchInSeparateWindow()
	{
		// The flag is kept as the text "true" or "false", not parsed here. It reads "false" when
		// unset.
		return properties.getProperty(LAUNCH_SEPARATE, "false");
	}
	
	/**
	 * Set the value for launch into separate window
	 * @param launchSeparate
	 */
	public void setLaunchInSeparateWindow(String launchSeparate)
	{
		properties.setProperty(LAUNCH_SEPARATE, launchSeparate);
	}

	/**
	 * Get the value for viewer class
	 * @return
	 */
	public String getViewerClass()
	{
		// This class name is used when no viewer class is stored.
		return properties.getProperty(VIEWER_CLASS, "ecm.widget.viewer.IframeDocViewer");
	}
	
	/**
	 * Set the value for viewer class name
	 * @param viewerClass
	 */
	public void setViewerClass(String viewerClass)
	{
		properties.setProperty(VIEWER_CLASS, viewerClass);
	}
}
