package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings("deprecation")
public class DBCacher<T extends ConfigurationObject> extends Thread {
	
	private AbstractConfiguration configuration;
	private Class<T> configClass;
	private String prefix;
	
	private static final char KEY_DELIMITER = '.';
	/**
	 * String.split takes a regex, so the dot must be escaped. A bare "." matches every character
	 * and the split would return an empty array.
	 */
	private static final String KEY_STRING_DELIMITER = "\\" + KEY_DELIMITER;
	
	/**
	 * Kept private so a preloader cannot be built without its prefix, source and class.
	 */
	private DBCacher() {}
	
	/**
	 * Constructor
	 * @param prefix - The prefix used to fetch a list of configuration objects
	 * @param configuration - The Apache Commons configuration object used to create the configuration objects in the prefix list
	 * @param configClass - The class of the configuration objects in the prefix list
	 */
	public DBCacher(String prefix, AbstractConfiguration configuration, Class<T> configClass) {
		this.configuration = configuration;
		this.configClass = configClass;
		this.prefix = prefix;
	}
	

	/**
	 * Get a configuration object from the cache or created from the configuration.
	 * if not found, return nothing. 
	 * @param <T> The class of the requested configuration
	 * @param configSrc - The configuration to use in creating the instance
	 * @param ConfigClass - The class of the requested configuration
	 * @param idPrefix - The prefix for the search key
	 * @param id - The id for the search key
	 * @throws ConfigurationException if the configuration object cannot be created
	 * @throws MissingValueException declared for callers of the configuration lookup
	 */
	private static <T extends ConfigurationObject> void _getConfiguration(AbstractConfiguration configSrc, Class<T> ConfigClass, String idPrefix, String id) 
			throws ConfigurationException, MissingValueException {
		boolean isCached = false;
		// The cache key is the class name, then the id prefix if it is non-empty, then the id,
		// joined by dots. For example, Foo with prefix "app" and id "d1" gives "<Foo's full
		// name>.app.d1". A null or empty prefix drops that segment entirely.
		String key = ConfigClass.getName() + KEY_DELIMITER + ((idPrefix != null && idPrefix.length() != 0) ? idPrefix + KEY_DELIMITER : "") + id;
		T config = null;
		config = (T) Cache.getInstance().get(key);
		if (config != null) {
			isCached = true;
		} else {
			// Use reflection to do the object creation
			try {
				// getConstructor finds only public constructors. The class must declare a public
				// (Configuration, String, String) constructor, or the lookup fails and surfaces as
				// a ConfigurationException.
				Constructor<T> constructor = ConfigClass.getConstructor(new Class[]{Configuration.class, String.class, String.class});
				synchronized (constructor) {
					config = constructor.newInstance(configSrc, idPrefix, id);
				}
			} catch (Exception e) {
				// Every reflection failure is wrapped in a ConfigurationException and logged
				// before it is rethrown, so callers see a single exception type.
				ConfigurationException ce = new ConfigurationException(e);
				AdminLogger.logError(DBCacher.class, "getConfiguration", e.getMessage());
				throw ce;
			}
			
			// Only non-empty objects are cached. An empty result is logged and not stored, so the
			// next lookup for the same key builds it again.
			if (!config.isEmpty()) {
				Cache.getInstance().add(key, config);
				isCached = true;
			} else {
				AdminLogger.logError(DBCacher.class, "getConfiguration", "configuration not found, key: " + key);
			}
		}

		if (config != null && isCached && config.returnCopyFromCache()) {
			// Clone if not empty and fetched from the cache
			try {
				config = (T) config.clone();
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void run() {
		
		try {
			// Only keys beginning with the given prefix are visited. A null iterator ends the loop
			// without error.
			Iterator it = configuration.getKeys(prefix);
			while (it != null && it.hasNext()) {
				// Lock the cache while we are doing this
				synchronized (Cache.getInstance()) {
					// Add the configuration object to the cache, if not already loaded
					String key = (String)it.next();
					
					AdminLogger.logInfo(DBCacher.class, "run", "Preload configuration, key: " + key);
					
					try {
						// Parse the id prefix and id from the key
						String[] types = key.split(KEY_STRING_DELIMITER); // Must use the regex string
						String id = StringUtils.join(Arrays.copyOfRange(types, 2, types.length), KEY_DELIMITER);
						
						// Fetch the configuration and add it to the cache
						_getConfiguration(configuration, this.configClass, types[1], id);
					} catch (Exception e) {
						AdminLogger.logError(DBCacher.class, "run", "Preload configuration failed, key: " + key + ", " + e.getMessage());
					}
				}
			}
		} catch (ConcurrentModificationException cme)
		{
			System.out.println("DBCacher exception: " + cme.getLocalizedMessage());
		} catch (Exception e)
		{
			System.out.println("DBCacher exception: " + e.getLocalizedMessage());
		}
	}
}
