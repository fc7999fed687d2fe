package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * The MobileFeatureConfig class contains the configuration properties for a mobile feature.
 */
public class MobileFeatureConfig  extends ConfigurationObject implements Serializable
{
	/*
	 * Serial version identifier
	 */
	private static final long serialVersionUID = 1307659048454994572L;

	
	@Override
	public String getObjectType()
	{
		// The object type name is all lowercase.
		return "mobilefeature";
	}
	
	/**
	 * DISPLAY is the name of the property in the property file containing the
	 * display value for displaying an object in the feature - true/false.
	 */
	private static final String DISPLAY = "display";
	
	/**
	 * ICONFILE is the name of the property in the property file containing the
	 * name of an icon file for a feature.
	 */
	private static final String ICON_FILE = "iconFile";

	/**
	 * NAME is the name of the property in the property file containing the feature
	 * name.
	 */
	private static final String NAME = "name";

	/**
	 * URL is the name of the property in the property file containing the feature
	 * url.
	 */
	private static final String URL = "url";

	/**
	 * DESKTOP_ID is the name of the property in the property file containing the id
	 * of the desktop to which the feature is attached.
	 */
	private static final String DESKTOP_ID = "desktopId";
	
	/**
	 * Constructor for the configuration object.
	 * 
	 * @param id the id of the mobile feature configuration object
	 * @param fromConfig the configuration object to copy from
	 */
	public MobileFeatureConfig(String id, MobileFeatureConfig fromConfig)
	{
		// This copy constructor shares fromConfig's Configuration and id prefix under a new id, so
		// fromConfig must not be null.
		super(fromConfig.getConfigurationObject(), fromConfig.getIdPrefix(), id);
		// All properties are copied through fromConfig's raw JSON form, so the copy starts with
		// the same values under the new id.
		fromRawJSON(fromConfig.toRawJSON());
	}

	/**
	 * Constructor for the configuration object.
	 * 
	 * @param configuration
	 * @param idPrefix
	 * @param id
	 */
	public MobileFeatureConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
	}


	@Override
	protected Class getDataType(String key)
	{
		// Only display is typed as Boolean, yet its getter and setter exchange strings such as
		// "true" or "false". All other keys are strings.
		if (key.equals(DISPLAY))
			return Boolean.class;
		else
			return String.class;
	}

	/**
	 * Gets display from the configuration object.
	 * 
	 * @return "true" if retrieved item should be displayed
	 */
	public String getDisplay()
	{
		return properties.getProperty(DISPLAY);
	}
	
	
	/**
	 * Sets display of a retrieved result from the configuration.
	 */
	public void setDisplay(String display)
	{
		properties.setProperty(DISPLAY, display);
	}
	
	/**
	 * Gets the iconFile name property from the configuration object
	 * 
	 * @return the iconFile usually a css class
	 */
	public String getIconFile()
	{
		return properties.getProperty(ICON_FILE);
	}
	
	/**
	 * Sets the iconFile name for the configuration object
	 * 
	 */
	public void setIconFile(String iconFile)
	{
		properties.setProperty(ICON_FILE, iconFile);
	}

	
	/**
	 * Gets the name property from the configuration object
	 * 
	 * @return the name of the feature, e.g. MyFeature
	 */
	@Override
	public String getName()
	{
		return properties.getProperty(NAME);
	}
	
	/**
	 * Sets the feature name for the configuration object
	 * 
	 */
	public void setName(String name)
	{
		properties.setProperty(NAME, name);
	}
	
	/**
	 * Gets the url property from the configuration object
	 * 
	 * @return the url to call, e.g. /ecmmobile/teamspaces
	 */
	public String getUrl()
	{
		return properties.getProperty(URL);
	}
	
	/**
	 * Sets the feature url for the configuration object
	 * 
	 */
	public void setUrl(String url)
	{
		properties.setProperty(URL, url);
	}
	
	
	/**
	 * Gets the desktopId property from the configuration object
	 * 
	 * @return the desktopId, e.g. content
	 */
	public String getDesktopId()
	{
		return properties.getProperty(DESKTOP_ID);
	}
	
	/**
	 * Sets the desktopId for the configuration object
	 * 
	 */
	public void setDesktopId(String desktopId)
	{
		properties.setProperty(DESKTOP_ID, desktopId);
	}

	/**
	 * toString returns either the feature name or it's object id.
	 * 
	 * @return the feature name string
	 */
	@Override
	public String toString()
	{
		// The object id is used only when no name is set. An empty name is returned as it is.
		return getName() == null ? getObjectId() : getName();
	}


}
