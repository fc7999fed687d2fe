package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
* PluginConfig stores the configuration information for a plugin.
* 
* 
*/
public class PluginConfig extends ConfigurationObject implements
		Serializable {
	
	private static final long serialVersionUID = -3407307131227760711L;

	// Constants for attributes in the configuration file
	private static final String CONFIGURATION = "configuration";
	private static final String CONFIGCLASS = "configClass";

	// Attributes specific to the plugin config
	private static final String NAME = "name";
	private static final String FILENAME = "filename";
	private static final String OPTIONAL = "optional";
	private static final String VERSION = "version";
	private static final String ACTIONS = "actions";
	private static final String VIEWERS = "viewers";
	private static final String CLASSNAME = "classname";
	private static final String CONFIGURATION_KEYS = "configurationKeys";
	
	// Property to define whether the plugin is enabled
	private static final String ENABLED = "enabled";

	// Property to define the ordering of the plugin
	private static final String ORDERING = "ordering";
	
	// Property to define the plugin dependencies
	private static final String DEPENDENCIES = "dependencies";
	
	// Construct the default property values for this object
	private static final Map<String, String> defaultsMap;
	static
	{
		// Defaults installed by load() as DEFAULT_PROPERTY_VALUE_MAP. A plugin is enabled and not
		// optional unless the stored configuration says otherwise, and an ordering of -1 marks no
		// explicit position. configurationKeys, dependencies, filename and classname have no
		// default.
		defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>()
		{
			private static final long serialVersionUID = 1958747192031558908L;

			{
				put(ENABLED, "true");
				put(ORDERING, "-1");
				put(NAME, "");
				put(OPTIONAL, "false");
				put(VERSION, "");
				put(ACTIONS, "");
				put(VIEWERS, "");
			}
		});
	}
	
	/**
	 * Constructor
	 * 
	 */
	public PluginConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	//Set up the defaults and load the configuration
	@Override
	public void load() {
		// Assigned on every load, before super.load(), so the defaults map is already set when the
		// base class loads this object.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}
	
	/**
	 * Get the object type.
	 * 
	 * @return "plugin"
	 */
	@Override
	public String getObjectType() {
		return "plugin";
	}
	
	/**
	 * Get the data type for this key
	 * 
	 * @param key
	 *            the name of the property
	 * @return the class
	 */
	@Override
	protected Class getDataType(String key) {
		// optional and enabled are typed as Boolean, ordering as Integer, configurationKeys and
		// dependencies as String[], and every other key as String. Because the first test already
		// returns for optional, the second branch is reached only for ordering.
		if ((key.equals(OPTIONAL)) || (key.equals(ENABLED)))
			return Boolean.class;
		else if ((key.equals(OPTIONAL)) || (key.equals(ORDERING)))
			return Integer.class;
		else if ((key.equals(CONFIGURATION_KEYS)) || (key.equals(DEPENDENCIES)))
			return String[].class;
		else 
			return String.class;
	}
	
	/**
	 * Get the plugin file name property.
	 * 
	 * @return	property value
	 */
	public String getFileName()
	{
		return properties.getProperty(FILENAME);
	}

	/**
	 * Set the plugin file name property.
	 * 
	 * @param	fileName  new property value
	 */
	public void setFileName(String fileName)
	{
		properties.setProperty(FILENAME, fileName);
	}
	
	/**
	 * Get the plugin class name property.
	 * 
	 * @return	property value
	 */
	public String getClassName()
	{
		return properties.getProperty(CLASSNAME);
	}

	/**
	 * Set the plugin class name property.
	 * 
	 * @param	className  new property value
	 */
	public void setClassName(String className)
	{
		properties.setProperty(CLASSNAME, className);
	}
	
	/**
	 * Get the name property.
	 * 
	 * @return	property value
	 */
	@Override
	public String getName()
	{
		return properties.getProperty(NAME);
	}

	/**
	 * Set the name property.
	 * 
	 * @param	name  new property value
	 */
	public void setName(String name)
	{
		properties.setProperty(NAME, name);
	}
	
	/**
	 * Get the configuration property.
	 * 
	 * @return	property value
	 */
	public String getConfiguration()
	{
		return properties.getProperty(CONFIGURATION);
	}

	/**
	 * Set the configuration property.
	 * 
	 * @param	configuration  new property value
	 */
	public void setConfiguration(String configuration)
	{
		properties.setProperty(CONFIGURATION, configuration);
	}

	/**
	 * Get the configuration class name.
	 * 
	 * @return	class name
	 */
	public String getConfigClass()
	{
		return properties.getProperty(CONFIGCLASS);
	}

	/**
	 * Set the configuration class property.
	 * 
	 * @param	configClass  new property value
	 */
	public void setConfigClass(String configClass)
	{
		properties.setProperty(CONFIGCLASS, configClass);
	}
	
	/**
	 * Is the plugin optional
	 * 
	 * @return true if optional 
	 */
	public boolean isOptional()
	{
		return getBooleanPropertyValue(OPTIONAL);
	}

	/**
	 * Set the plugin optional property.
	 * 
	 * @param	optional  new property value
	 */
	public void setOptional(boolean optional)
	{
		// The boolean is stored as the text "true" or "false", which isOptional reads back through
		// getBooleanPropertyValue.
		properties.setProperty(OPTIONAL, String.valueOf(optional));
	}
	
	/**
	 * Get the version property.
	 * 
	 * @return	property value
	 */
	public String getVersion()
	{
		return properties.getProperty(VERSION);
	}

	/**
	 * Set the version property.
	 * 
	 * @param	version  new property value
	 */
	public void setVersion(String version)
	{
		properties.setProperty(VERSION, version);
	}
	
	/**
	 * Get the actions property.
	 * 
	 * @return	property value
	 */
	public String getActions()
	{
		return properties.getProperty(ACTIONS);
	}

	/**
	 * Set the actions property.
	 * 
	 * @param	actions  new property value
	 */
	public void setActions(String actions)
	{
		properties.setProperty(ACTIONS, actions);
	}
	
	/**
	 * Get the viewers property.
	 * 
	 * @return	property value
	 */
	public String getViewers()
	{
		return properties.getProperty(VIEWERS);
	}

	/**
	 * Set the viewers property.
	 * 
	 * @param	viewers  new property value
	 */
	public void setViewers(String viewers)
	{
		properties.setProperty(VIEWERS, viewers);
	}
	
	/**
	 * Default the string value to the name
	 * 
	 * @return the name property
	 */
	@Override
	public String toString()
	{
		// Returns the name property, which is the empty string by default.
		return getName();
	}
	
	/**
	 * Get the configuration keys property.
	 * 
	 * @return	property value
	 */
	public String[] getConfigurationKeys()
	{
		return stringToArray(properties.getProperty(CONFIGURATION_KEYS));
	}

	/**
	 * Test if there are additional configuration items for this plugin
	 * 
	 * @return true if there are configuration keys
	 */
	public boolean hasMoreConfiguration()
	{
		String str = (String) properties.getProperty(CONFIGURATION_KEYS);
		// Needs more than one character, so a single-character value counts as having no
		// additional configuration.
		return ((str != null) && (str.length()>1));
	}
	
	/**
	 * Set the configuration keys property.
	 * 
	 * @param	configKeys  the array to load
	 */
	public void setConfigurationKeys(String[] configKeys)
	{
		// Stores the joined string from arrayToString, not the array, so getConfigurationKeys and
		// hasMoreConfiguration both work on text.
		properties.put(CONFIGURATION_KEYS, arrayToString(configKeys));
	}
	
	/**
	 * Get the configuration items for this plugin as a collection
	 * 
	 * @return the list of configuration objects
	 */
	public Collection<PluginConfig> getConfigurationList()
	{
		return getConfigurationList(getConfigurationKeys());
	}

	/**
	 * Get the configuration items for this plugin as a collection
	 * 
	 * @param  keys an array of the keys to get
	 * @return the list of configuration objects
	 */
	public Collection<PluginConfig> getConfigurationList(String[] keys)
	{
		// Returns the values view of the map from getMap, looked up under this plugin's object id
		// with the given keys.
		return getMap(PluginConfig.class, getObjectId(), keys).values();
	}
	
	/**
	 * Get the enabled property.
	 * 
	 * @return	property value
	 */
	public boolean getEnabled()
	{
		return getBooleanPropertyValue(ENABLED);
	}
	
	/**
	 * Set the enabled property.
	 * 
	 * @param enabled	new value to set for the property
	 */
	public void setEnabled(boolean enabled)
	{
		properties.setProperty(ENABLED, String.valueOf(enabled));
	}

	/**
	 * Get the ordering property.
	 * 
	 * @return	property value
	 */
	public int getOrdering()
	{
		return getIntPropertyValue(ORDERING);
	}
	
	/**
	 * Set the ordering property.
	 * 
	 * @param ordering	new value to set for the property
	 */
	public void setOrdering(Integer ordering)
	{
		// String.valueOf on a null Integer stores the text "null", not an absent value.
		properties.setProperty(ORDERING, String.valueOf(ordering));
	}
	
	/**
	 * Get the list of plugin dependencies.
	 * 
	 * @return	property value
	 */
	public String[] getPluginDependencies()
	{
		return stringToArray(properties.getProperty(DEPENDENCIES));
	}
	
	/**
	 * Set the list of plug-in dependencies
	 * 
	 * @param	dependencies  the array to load
	 */
	public void setPluginDependencies(String[] dependencies)
	{
		properties.put(DEPENDENCIES, arrayToString(dependencies));
	}
}
