/*
 * Holds one plugin's settings as string entries in the inherited properties store, each under a
 * fixed key such as name, filename or enabled. Plain getters and setters read and write those
 * strings directly. Boolean and integer settings go through the base class's typed readers, and
 * list settings go through stringToArray and arrayToString. load installs a table of defaults
 * before the base load runs. getDataType tells the base class, and the merger that consults it,
 * how each key is typed. Nested plugin configurations are found through the configurationKeys
 * list, and a separate JSON details object can be copied into outgoing JSON.
 */
package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Holder for plugin configuration. 
 */
public class PluginConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = -3407307131227760711L;

	/**
	 * Property keys; the same strings name the entries in the properties store and, for the typed
	 * ones, drive getDataType.
	 */
	private static final String CONFIGURATION = "configuration"; //$NON-NLS-1$
	private static final String CONFIGCLASS = "configClass"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String FILENAME = "filename"; //$NON-NLS-1$
	private static final String OPTIONAL = "optional"; //$NON-NLS-1$
	private static final String VERSION = "version"; //$NON-NLS-1$
	private static final String ACTIONS = "actions"; //$NON-NLS-1$
	private static final String VIEWERS = "viewers"; //$NON-NLS-1$
	private static final String CLASSNAME = "classname"; //$NON-NLS-1$
	private static final String CONFIGURATION_KEYS = "configurationKeys"; //$NON-NLS-1$
	private static final String ENABLED = "enabled"; //$NON-NLS-1$
	private static final String ORDERING = "ordering"; //$NON-NLS-1$
	private static final String DEPENDENCIES = "dependencies"; //$NON-NLS-1$
	private static final String CHECKSUM_VALIDATED = "checksumValidated"; //$NON-NLS-1$
	private static final String CHECKSUM = "checksum"; //$NON-NLS-1$

	// object id alias
	private String objectIdAlias = null;
	
	// plugin details
	private JSONObject pluginDetailsObject = null;
	
	// default values when defined in the .properties file are not set
	// when the ConfigurationObject is created
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(
            new HashMap<String, String>() {
        		// Built as an anonymous HashMap subclass filled by its instance initializer, hence
        		// its own serialVersionUID; the result is wrapped read-only, so the shared static
        		// table cannot change after class loading.
        		private static final long serialVersionUID = 1958747192031558908L;
            	{
                    // Every value is a string, matching how properties are stored; e.g. enabled
                    // defaults to "true" and ordering to "-1", while the list-typed keys
                    // configurationKeys and dependencies have no entry here.
                    put(ENABLED, "true"); //$NON-NLS-1$
                    put(ORDERING, "-1"); //$NON-NLS-1$
                    put(NAME, ""); //$NON-NLS-1$
                    put(OPTIONAL, "false"); //$NON-NLS-1$
                    put(VERSION, ""); //$NON-NLS-1$
                    put(ACTIONS, ""); //$NON-NLS-1$
                    put(VIEWERS, ""); //$NON-NLS-1$
                    put(CHECKSUM_VALIDATED, "false"); //$NON-NLS-1$
                    put(CHECKSUM, ""); //$NON-NLS-1$
                }
            }
        );
	
	/**
	 * Constructor.
	 * @param configuration The {@link Configuration}.
	 * @param idPrefix The ID prefix applied to the object ID.
	 * @param id The object ID.
	 */
	public PluginConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	public void setObjectIdAlias(String objectIdAlias) {
		this.objectIdAlias = objectIdAlias;
	}
	
	public String getObjectIdAlias() {
		// use the alias if there is one
		if ((objectIdAlias != null) && (!objectIdAlias.isEmpty())) {
			return objectIdAlias;
		}
		return super.getObjectIdAlias();
	}
	
	/**
	 * Empty override, so no check is run on plugin ids.
	 */
	public void validateObjectId() {
		// the object id is not validated
	}
	
	public void load() {
		// set default properties values
		this.DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		
		// The defaults map is assigned first so it is already in place when the base load runs.
		super.load();
	}
	
	public String getObjectType() {
		return "plugin"; //$NON-NLS-1$
	}
	
    /**
     * Returns Boolean for optional, enabled and checksumValidated, Integer for ordering, String[]
     * for configurationKeys and dependencies, and String for every other key, unknown ones
     * included; the first test that matches decides the result.
     */
    protected Class getDataType(String property) {
        // optional and enabled are boolean
        if (property.equals(OPTIONAL) || property.equals(ENABLED) || property.equals(CHECKSUM_VALIDATED)) { 
            return Boolean.class;
        }
        // optional and ordering are integer
        if (property.equals(OPTIONAL) || property.equals(ORDERING)) {
            return Integer.class;
        }

        // special case for the separated arrays
        if (property.equals(CONFIGURATION_KEYS) || property.equals(DEPENDENCIES)) {
            return String[].class;
        }

        return String.class;
    }
    
	public String getFileName() {
		return properties.getProperty(FILENAME);
	}
	
	public void setFileName(String filename) {
		properties.setProperty(FILENAME, filename);
	}
	
	public String getClassName() {
		return properties.getProperty(CLASSNAME);
	}
	
	public void setClassName(String classname) {
		properties.setProperty(CLASSNAME, classname);
	}
	
	public String getName() {
		return properties.getProperty(NAME);
	}
	
	public void setName(String name) {
		properties.setProperty(NAME, name);
	}
	
	public String getConfiguration() {
		return properties.getProperty(CONFIGURATION);
	}
	
	public void setConfiguration(String configuration) {
		properties.setProperty(CONFIGURATION, configuration);
	}
	
	public String getConfigClass() {
		return properties.getProperty(CONFIGCLASS);
	}
	
	public void setConfigClass(String configClass) {
		properties.setProperty(CONFIGCLASS, configClass);
	}
	
    /**
     * Reads through the base class's boolean reader rather than the raw properties, as getEnabled
     * and isChecksumValidated also do.
     */
    public boolean isOptional() {
        return getBooleanPropertyValue(OPTIONAL);
    }

    public void setOptional(boolean optional) {
        properties.setProperty(OPTIONAL, String.valueOf(optional));
    }

    public String getVersion() {
    	return properties.getProperty(VERSION);
    }
    
    public void setVersion(String version) {
    	properties.setProperty(VERSION, version);
    }
    
    public String getActions() {
    	return properties.getProperty(ACTIONS);
    }
    
    public void setActions(String actions) {
    	properties.setProperty(ACTIONS, actions);
    }
    
    public String getViewers() {
    	return properties.getProperty(VIEWERS);
    }
    
    public void setViewers(String viewers) {
    	properties.setProperty(VIEWERS, viewers);
    }
    
    /**
     * @return The plugin name.
     */
    public String toString() {
    	return getName();
    }
    
    /**
     * Splits the stored configurationKeys string back into an array, the inverse of the
     * arrayToString call in setConfigurationKeys.
     */
    public String[] getConfigurationKeys() {
        return stringToArray(properties.getProperty(CONFIGURATION_KEYS));
    }

    public boolean hasMoreConfiguration() {
        final String keys = properties.getProperty(CONFIGURATION_KEYS);
        // Only a value longer than one character counts: null, "" and "a" all give false, while
        // "ab" gives true.
        return (keys != null && 1 < keys.length());
    }

    public void setConfigurationKeys(String[] keys) {
        properties.put(CONFIGURATION_KEYS, arrayToString(keys));
    }
    
    public Collection<PluginConfig> getConfigurationList() {
        return getConfigurationList(getConfigurationKeys());
    }

    /**
     * Looks up one PluginConfig per key, scoped under this plugin's object id, through the base
     * getMap and returns that map's values; the no-argument overload passes the stored
     * configurationKeys.
     */
    public Collection<PluginConfig> getConfigurationList(String[] keys) {
        final Map<String, PluginConfig> configurationMap = 
        	getMap(PluginConfig.class, getObjectId(), keys);
        
        return configurationMap.values();
    }
    
    public boolean getEnabled() {
        return getBooleanPropertyValue(ENABLED);
    }

    public void setEnabled(boolean enabled) {
        properties.setProperty(ENABLED, String.valueOf(enabled));
    }
    
    public int getOrdering() {
        return getIntPropertyValue(ORDERING);
    }

    public void setOrdering(Integer ordering) {
        properties.setProperty(ORDERING, String.valueOf(ordering));
    }
    
    public String[] getPluginDependencies() {
        return stringToArray(properties.getProperty(DEPENDENCIES));
    }
    
    /**
     * Sets the plugin dependencies.
     *
     * @param dependencies
     *            The IDs of the plugins that this plugin depends on.
     */
    public void setPluginDependencies(String[] dependencies) {
        properties.put(DEPENDENCIES, arrayToString(dependencies));
    }
    
    public boolean isChecksumValidated() {
        return getBooleanPropertyValue(CHECKSUM_VALIDATED);
    }

    public void setChecksumValidated(boolean validated) {
        properties.setProperty(CHECKSUM_VALIDATED, String.valueOf(validated));
    }
    
    public String getChecksum() {
    	String checksum = getPropertyValue(CHECKSUM);
    	// Unlike most getters here it reads through getPropertyValue and maps null to "", so
    	// callers never get null.
    	return (checksum == null) ? "" : checksum;
    }
    
    public void setChecksum(String checksum) {
    	properties.put(CHECKSUM, checksum);
    }
    
    public void setPluginDetailsObject(JSONObject pluginDetails) {
    	// Keeps the given object itself, not a copy, so later changes to it show up in
    	// populateDetails.
    	this.pluginDetailsObject = pluginDetails;
    }
    
    public void populateDetails(JSONObject jsonObject) {
    	// Copies every top-level key of the stored details into the given object, replacing any
    	// entry there with the same key; nothing happens if no details were set.
    	if (pluginDetailsObject != null) {
    		Iterator<?> keys = pluginDetailsObject.keySet().iterator();
    	    while(keys.hasNext() ) {
    	        String key = (String) keys.next();
    	        jsonObject.put(key, pluginDetailsObject.get(key));
    	    }
    	}
    }
}
