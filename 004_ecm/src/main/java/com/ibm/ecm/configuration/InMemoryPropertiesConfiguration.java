package com.ibm.ecm.configuration;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * MapConfiguration wrapper class for in-memory properties
 * 
 * This is used in the following scenarios:
 * 1. System properties in the JVM
 * 2. Configuration loaded from the properties file
 * 
 * The in-memory properties can either supply key values or, when
 * usedAsPersistentStore=true, serve as a persistent store.
 * 
 */
class InMemoryPropertiesConfiguration extends MapConfiguration {
	// property key for in-memory properties
	static final String CONFIG = "inMemoryProperties.navigator";

	/**
	 * Looked up under the CONFIG prefix. A value in the Navigator configuration overrides the JVM
	 * system property, so "false" there wins over "true" in the JVM. Any value other than a
	 * case-insensitive "true", or no value at all, means false.
	 */
	static final String USED_AS_PERSISTENT_STORE = "usedAsPersistentStore";

	// system properties in the JVM for Navigator
	private static InMemoryPropertiesConfiguration jvmPropsConfig;

	/**
	 * Private constructor
	 * 
	 * @param props the backing property map
	 */
	private InMemoryPropertiesConfiguration(Map props) {
		super(props);
		// Lists are split on ';' instead of the default ',', so values containing commas stay
		// whole.
		this.setListDelimiter(';');
	}

	/**
	 * Build or return singleton of JVM system properties
	 */
	static synchronized InMemoryPropertiesConfiguration getJVMPropertiesConfiguration() {
		// Built once on the first call. The method is synchronized so that concurrent first
		// callers share one instance.
		if (jvmPropsConfig == null) {
			jvmPropsConfig = new InMemoryPropertiesConfiguration(System.getProperties());
		}
		return jvmPropsConfig;
	}

	/**
	 * Check if the external properties store is enabled for persistent store
	 * 
	 * @param config the Navigator configuration
	 * @return true or false
	 */
	static boolean isUsedAsPersistentStore(Configuration config) {
		// look for properties from the Navigator configuration
		String propsValue = ((config == null) ? null :
			config.getProperties(CONFIG).getProperty(USED_AS_PERSISTENT_STORE));
		// look from the JVM system properties
		String sysValue = getJVMPropertiesConfiguration().
			getProperties(CONFIG).getProperty(USED_AS_PERSISTENT_STORE);	
	
		// return the configuration value, or the system value if not set
		return Boolean.parseBoolean(propsValue == null ? sysValue : propsValue);
	}

	/**
	 * Build InMemoryPropertiesConfiguration form properties file configuration
	 * 
	 * @param config the properties file configuration
	 * @return a new in-memory configuration holding a copy of its properties
	 */
	static InMemoryPropertiesConfiguration fromPropertiesConfiguration(PropertiesConfiguration config) {
		// A LinkedHashMap keeps the keys in the order the source configuration returns them.
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		Iterator iterator = config.getKeys();
		iterator.forEachRemaining(k -> {
			// Values are put into a separate map, so keys added or replaced in the source later do
			// not appear here.
			properties.put((String)k, config.getProperty((String)k));
		});
		return new InMemoryPropertiesConfiguration(properties);
	}

	/**
	 * Merge properties inside config with in-memory properties
	 * of all the in-memory properties file as different layer of properties
	 * 
	 * @param config the configuration object to be merged
	 */
	void mergeProperties(ConfigurationObject config) {
		Properties props = getProperties(config.getKey());
		// An object with no properties under its key is left untouched.
		if (props != null && props.size() > 0) {
			// from the navigator config, get merge option
			String mergeOption = getProperties(CONFIG).getProperty("_mergeOption");
			PropertiesMerger merger = new PropertiesMerger(config, mergeOption);
			// Only property names the object already declares are merged. Extra keys under its
			// prefix are ignored, and declared names absent here are passed as null.
			config.getPropertyNames().values().forEach(name -> {
				merger.mergeProperty(name, props.getProperty(name));
			});
		}
	}
}
