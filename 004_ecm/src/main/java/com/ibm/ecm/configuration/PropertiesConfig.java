package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Manages configuration for .properties files.
 */
public class PropertiesConfig extends GlobalConfig {

	/**
	 * Constructor.
	 * @param configuration The {@link PropertiesConfiguration}.
	 */
	public PropertiesConfig(PropertiesConfiguration configuration) {
		// override cache
		super(new SimpleCache());

		// initialize configuration
		initialize(configuration, configuration);
	}
	
    /*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.configuration.GlobalConfig#getDatabaseSchemaName(javax.servlet.ServletContext)
	 */
	public String getDatabaseSchemaName(ServletContext servletContext) {
		// Always null for configuration backed by a .properties file.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.configuration.GlobalConfig#getJDBCVersion()
	 */
	public String getJDBCVersion() {
		// Always null for configuration backed by a .properties file.
		return null;
	}
	
    /**
     * Any additional processing that needs to be done after the initial ids are loaded.
     */
    protected void finishInitialization() {}

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.configuration.GlobalConfig#getApplicationConfig(java.lang.String)
     */
    public ApplicationConfig getApplicationConfig(String id) 
    	throws ConfigurationException, MissingValueException {
    	// The lookup goes through the shared interface from GlobalConfigHelper, not through this
    	// instance's properties.
    	return GlobalConfigHelper.getConfigInterface().getApplicationConfig(id);
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.configuration.GlobalConfig#getApplicationConfig(
     *     javax.servlet.http.HttpServletRequest, java.lang.String)
     */
	public ApplicationConfig getApplicationConfig(HttpServletRequest request, String defaultAppName) {
    	return GlobalConfigHelper.getConfigInterface().getApplicationConfig(request, defaultAppName);
	}
	
    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.configuration.GlobalConfig#getSettingsConfig(java.lang.String, java.lang.String, boolean[]) 
     */
    public SettingsConfig getSettingsConfig(String id, String userId, boolean ... useLegacyKey) 
    	throws ConfigurationException, MissingValueException {
    	// The useLegacyKey varargs are passed on unchanged. The lookup is keyed by id, userId and
    	// those flags.
    	return GlobalConfigHelper.getConfigInterface().getSettingsConfig(id, userId, useLegacyKey);
    }

	/**
	 * Simple cache to be used for .properties file configuration.
	 *
	 */
	private static class SimpleCache implements CacheInterface {
		/**
		 * Plain in-memory map; entries live only as long as this instance.
		 */
		private Map<String, Object> cache = new HashMap<String, Object>();

		public void clear() {
			cache.clear();
		}

		/**
		 * Returns true only if the path was absent. An existing entry is still replaced.
		 */
		public boolean add(String path, Object object) {
			boolean added = !cache.containsKey(path);
			cache.put(path, object);
			return added;
		}

		public Object get(String path) {
			return cache.get(path);
		}

		/**
		 * Returns true only if the path was present before removal.
		 */
		public boolean remove(String path) {
			boolean removed = cache.containsKey(path);
			cache.remove(path);
			return removed;
		}
	}

}
