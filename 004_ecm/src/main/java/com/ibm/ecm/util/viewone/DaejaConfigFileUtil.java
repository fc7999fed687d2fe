/*
 * Builds and serves a small static property set for the viewer. On the first load it takes the
 * servlet context's "iviewproConfigurationDirectory" init parameter and stores two derived paths
 * in one shared Properties object: a log file and a cache directory. A class-level lock and the
 * loaded flag make the load run once unless it is forced. getProperty returns null and logs at
 * debug level until a load has run. getStreamerProperty and getRedactionProperty read the same
 * Properties directly and ignore the flag.
 */
package com.ibm.ecm.util.viewone;

import com.ibm.ecm.serviceability.NonServiceLogger;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

	public class DaejaConfigFileUtil
	{
	  	public static final String STREAMER_CACHE_ROOT = "cacheRoot";
		public static final String VIRTUAL_LOG_FILE = "logFile";
		public static final String FONT_REPOSITORY_BASE_LOCAL = "fontRepositoryBaseLocal";
		private static Properties properties = new Properties();		
		private static Set<String> streamerPropertyKeys = new HashSet<String>();

		/**
		 * Set to true after loadDefaultProperties returns, even when the init parameter was absent
		 * and nothing was stored; getInternalProperty reads it to decide between a lookup and a
		 * debug log.
		 */
		private static Boolean loaded = false;
		/**
		 * Loads the default properties derived from the iviewproConfigurationDirectory init parameter.
		 */
		public static Properties loadProperties(ServletContext servletContext)  
		{
			return loadProperties(servletContext, false);
		}


	private static Properties loadProperties(ServletContext servletContext, 
													boolean forceReload)	
	{	
		final String methodName = "loadProperties";
		
		synchronized (DaejaConfigFileUtil.class)
		{
			// Once loaded is true, later calls skip reloading and return the same shared
			// Properties instance, so any changes a caller makes to it are seen by every reader.
			if (!loaded || forceReload)
			{
				loadDefaultProperties(servletContext);
				loaded = true;
			}
		}
		return properties;
	}

	private static void loadDefaultProperties(ServletContext servletContext)  
	{		
		String iviewproConfigurationDirectory = servletContext.getInitParameter("iviewproConfigurationDirectory");
		// With no init parameter the properties stay empty, so every key later resolves to null,
		// but without the "not loaded" log.
		if (iviewproConfigurationDirectory != null){
			File iviewproConfigDirectory = new File(iviewproConfigurationDirectory);
			// For a directory of /opt/cfg this yields /opt/cfg/logs/daeja.log and /opt/cfg/cache,
			// built with the platform's file separator; the directories themselves are not created
			// here.
			File logFile = new File(new File(iviewproConfigDirectory, "logs"), "daeja.log") ;
			properties.setProperty(VIRTUAL_LOG_FILE, logFile.toString());
			File cacheRoot = new File(iviewproConfigDirectory, "cache");
			properties.setProperty(STREAMER_CACHE_ROOT, cacheRoot.toString());
		}
	}


	public static String getProperty(String key)
	{		
		return getInternalProperty(properties, key);
	}

	@Deprecated
	public static String getAppletProperty(String key)
	{
		return "";
	}

	@Deprecated
	public static Set getAppletPropertyKeySet()
	{
		Set appletPropertiesSet = new HashSet();
		return Collections.unmodifiableSet(appletPropertiesSet);
	}
	
	/**
	 * Returns a read-only view, so changes to the backing set still show through but callers
	 * cannot add or remove keys.
	 */
	public static Set getStreamerPropertyKeySet()
	{
		return Collections.unmodifiableSet(streamerPropertyKeys);
	}


	/**
	* Returns a loaded property.
	* @param name the name of the property to return.
	* @return the current value of the property or null if it is not set
	*/
	public static String getStreamerProperty(final String name) {
		return (String)properties.get(name);
	}
	

	public static String getRedactionProperty(final String key) {
	  return (String)properties.get(key);
	}
		

	private static String getInternalProperty(Properties properties,
											String key)
	{
		final String methodName = "getInternalProperty";
		
		String propertyValue = null;
		// The null branch and the debug message are taken only before the first load.
		if(loaded && properties != null)
		{
			propertyValue = properties.getProperty(key);
		}
		else
		{
			NonServiceLogger.logDebug(DaejaConfigFileUtil.class, methodName,
										"ViewONE config file properties are not loaded. key = " + key);
		}
		return propertyValue;
	}
	}
