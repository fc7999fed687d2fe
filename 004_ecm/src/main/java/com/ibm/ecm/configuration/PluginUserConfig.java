package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;

/**
 * Manages plug-in user application configuration.
 */
public class PluginUserConfig extends ConfigurationObject implements Serializable{
	private static final long serialVersionUID = -3331159383948779497L;

	private static final String CONFIGURATION = "configuration"; //$NON-NLS-1$
	private static final String KEYS = "keys"; //$NON-NLS-1$

	// object id alias
	private String objectIdAlias = null;
	
	/**
	 * Constructor.
	 * @param configuration The {@link Configuration}.
	 * @param idPrefix The ID prefix applied to the object ID.
	 * @param id The object ID.
	 */
	public PluginUserConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	public void setObjectIdAlias(String objectIdAlias) {
		this.objectIdAlias = objectIdAlias;
	}
	
	/**
	 * An alias is used only when it is non-null and non-empty; otherwise the superclass id
	 * applies.
	 */
	public String getObjectIdAlias() {
		// use the alias if there is one
		if ((objectIdAlias != null) && (!objectIdAlias.isEmpty())) {
			return objectIdAlias;
		}
		return super.getObjectIdAlias();
	}
	
	/**
	 * Left as a no-op so that any object id is accepted for plugin user entries.
	 */
	public void validateObjectId() {
		// the object id is not validated
	}
	
	public String getObjectType() {
		return "pluginUser"; //$NON-NLS-1$
	}
	
	/**
	 * Only KEYS is split into an array; every other name is read as String.
	 */
	protected Class getDataType(String property) {
		if (property.equals(KEYS)) {
			return String[].class;
		}
		return String.class;
	}
	
	public String getConfiguration() {
		return properties.getProperty(CONFIGURATION);
	}
	
    public void setConfiguration(String configuration) {
        properties.setProperty(CONFIGURATION, configuration);
    }
    
    public String[] getKeys() {
        return stringToArray(properties.getProperty(KEYS));
    }
    
    /**
     * Only a stored value longer than one character counts. A null, empty or single-character
     * value gives false.
     */
    public boolean hasMoreConfiguration() {
        final String keys = properties.getProperty(KEYS);
        return (keys != null && 1 < keys.length());
    }

    /**
     * Sets the keys.
     *
     * @param keys The configuration keys.
     */
    public void setKeys(String [] keys) {
        properties.put(KEYS, arrayToString(keys));
    }

    /**
     * Gets a list of plug-in user configurations for this user. 
     *
     * @param request The HTTP request.
     * @return A list of plug-in user configurations for this user. 
     */
    public Collection<PluginConfig> getConfigurationList(HttpServletRequest request) {
        return getConfigurationList(request, getKeys());
    }

    /**
     * Gets a list of plug-in user configurations for this user. 
     *
     * @param request The HTTP request.
     * @param keys The configuration keys.
     * @return A list of plug-in user configurations for this user. 
     */
    public Collection<PluginConfig> getConfigurationList(
        	HttpServletRequest request, String [] keys) {
    	// Each key yields a PluginConfig under this user object's id. The trailing false goes to
    	// the four-argument form of getMap.
    	return getMap(PluginConfig.class, getObjectId(), keys, false).values();
    }	
}
