/*
 * Wraps a map as a commons-configuration MapConfiguration with ';' as the list delimiter. The map
 * is either the JVM system properties, through a lazily created shared instance, or the entries of
 * a PropertiesConfiguration. Settings for this store sit under the inMemoryProperties.navigator
 * key as name=value entries read with getProperties.
 */
package com.ibm.ecm.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Handles the basic in memory properties configuration. It is backed by system properties values
 * and can be used as the persistence store.
 */
class InMemoryPropertiesConfiguration extends MapConfiguration {
	
    static final String CONFIG = "inMemoryProperties.navigator";

	/**
	 *  Property telling whether the in memory configuration is used as the persistent store.
	 */
    static final String USED_AS_PERSISTENT_STORE = "usedAsPersistentStore";
    
	private static InMemoryPropertiesConfiguration systemPropsConfig;

	private InMemoryPropertiesConfiguration(Map properties) {
		super(properties);
		// With ';' as the delimiter, a value such as usedAsPersistentStore=true;_mergeOption=x
		// under CONFIG becomes two name=value entries.
		setListDelimiter(';');
	}

	static synchronized InMemoryPropertiesConfiguration getSystemPropertiesConfiguration() {
		if (systemPropsConfig == null)
			systemPropsConfig = new InMemoryPropertiesConfiguration(System.getProperties());
		return systemPropsConfig;
	}
	
	static boolean isUsedAsPersistentStore(Configuration config) {
		String propsValue = (config == null) ? null : config.getProperties(InMemoryPropertiesConfiguration.CONFIG).getProperty(USED_AS_PERSISTENT_STORE);
		String sysValue = getSystemPropertiesConfiguration().getProperties(InMemoryPropertiesConfiguration.CONFIG).getProperty(USED_AS_PERSISTENT_STORE);
		// A value set in the given config wins over the system property; when neither is set,
		// parseBoolean(null) gives false.
		return Boolean.parseBoolean((propsValue == null) ? sysValue : propsValue);
	}

	static InMemoryPropertiesConfiguration fromPropertiesConfiguration(PropertiesConfiguration config) {
		// LinkedHashMap keeps the source configuration's key order.
		Map<String, Object> properties = new LinkedHashMap<>();
		config.getKeys().forEachRemaining(k -> properties.put((String) k, config.getProperty((String) k)));
		return new InMemoryPropertiesConfiguration(properties);
		  
	}
	
	void mergeProperties(ConfigurationObject config) {
		Properties props = getProperties(config.getKey());
		// Nothing is merged when this store holds no properties under the object's key.
		if (props == null || props.size() <= 0)
			return;
		
		PropertiesMerger merger = new PropertiesMerger(config, getProperties(CONFIG).getProperty("_mergeOption"));
		config.getPropertyNames().values().forEach(name -> merger.mergeProperty(name, props.getProperty(name)));
	}
	
}
