/*
 * Removes admin-only keys from the JSON form of a configuration object before it is returned from
 * a request. The key names come from the values of the class's own @AdminOnly fields and are
 * cached per class. Repository configurations are stripped only when their plugin repository type
 * is unknown or asks for it.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.annotations.AdminOnly;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public final class ConfigHelper {

	//Prevent instantiation
	private ConfigHelper() {}
	
	/**
	 * Filled lazily, once per class, by loadAdminOnlyProperties.
	 */
	private static Map<Class<? extends ConfigurationObject>, List<String>> adminOnlyProps = new ConcurrentHashMap<Class<? extends ConfigurationObject>, List<String>>();
	
	public static void removeAdminOnlyProperties(HttpServletRequest req, JSONObject jsonConfig, ConfigurationObject config) {
		if (config instanceof RepositoryConfig) {
			PluginRepositoryType repoType = PluginUtil.getPluginRepositoryType(req, ((RepositoryConfig)config).getType());
			// A null repository type also strips the keys, so an unknown type gets the stricter
			// behaviour.
			if (repoType == null || repoType.excludeAdminOnlyRepositoryConfigProperties()) {
				loadAdminOnlyProperties(config);
				// Loading runs first so the map is guaranteed to hold an entry for this class.
				adminOnlyProps.get(config.getClass()).forEach(p -> jsonConfig.remove(p));
			}
		}
		else {
			loadAdminOnlyProperties(config);
			adminOnlyProps.get(config.getClass()).forEach(p -> jsonConfig.remove(p));
		}
	}
	
	/**
	 * Synchronized so a first concurrent call for a class scans it only once; later calls return
	 * at the containsKey check.
	 */
	private synchronized static void loadAdminOnlyProperties(ConfigurationObject config) {
		@SuppressWarnings("unchecked")
		Class<? extends ConfigurationObject> c = (Class<? extends ConfigurationObject>)config.getClass();
		
		if (adminOnlyProps.containsKey(c)) {
			return;
		}
		
		List<String> props = new ArrayList<String>();
		// Only fields declared directly on the class are read, not inherited ones.
		for (Field f : c.getDeclaredFields()) {
			if (f.isAnnotationPresent(AdminOnly.class)) {
				try {
					f.setAccessible(true);					
					// The field's value on this first instance seen becomes the key, and the
					// cached list is reused for every later instance of the class.
					props.add((String)f.get(config));
				} 
				catch (IllegalAccessException e) {
					Logger.logWarning(ConfigHelper.class, "loadAdminOnlyProperties", "failed to load AdminOnly properties: {0}" , e);
				}
			}
		}
		
		adminOnlyProps.put(c, props);
	}
	
}
