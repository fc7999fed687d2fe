package com.ibm.ecm.util;

import com.ibm.ecm.event.EventManager;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Cache;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.PluginConfig;
import com.ibm.ecm.configuration.PluginUserConfig;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAPI;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginAsyncTaskType;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginLayout;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginRequestFilter;
import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginServletResponseWrapper;
import com.ibm.ecm.extension.PluginViewerDef;
import com.ibm.ecm.json.JSONRequest;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.PropertyConverter;

/**
 * Utility class for working with Plug-in's.<br><br>
 * 
 * Plug-in developers can simply access this utility class to load, initialize, and access plug-ins
 * from any class within the IBM Content Navigator web application.
 */
public final class PluginUtil {
	
	/**
	 * Plugins keyed by id. This is null until the first getPluginsMap call builds it, and it is
	 * guarded by the PluginUtil class lock.
	 */
	private static Map<String, Plugin> pluginsMap = null;
	private static boolean pluginsInitialized = false;
	/**
	 * Set by any non-optional load failure or initialization failure. Cleared only by
	 * loadNewPlugin.
	 */
	private static boolean pluginInitializationFailed = false;
	public static final String ENABLE_SECURE_SERVICE = "enableSecureService";
	/**
	 * This prefix is written ahead of the JSON body whenever isSecureServiceEnabled is true.
	 * Clients must strip it before parsing.
	 */
	protected static final String SECURE_JSON_PREFIX = "{}&&";
	
	/**
	 * Indicates whether plugin initialization failed.
	 * @return <code>true</code> if any plugin initialization failed
	 */
	public static boolean didPluginInitializationFail() {
		return pluginInitializationFailed;
	}

	/**
	 * Indicates whether any plug-in failed to load or initialize.
	 * @return <code>true</code> if a plug-in failed
	 */
	public static boolean hasFailedPlugins() {
		return pluginInitializationFailed;
	}

	/**
	 * The id of the loaded plug-in whose class loader loaded the class (such as an event handler
	 * class of the plug-in), or null when no plug-in did.
	 */
	public static String eventHandlerPluginId(Class<?> handlerClass) {
		synchronized(PluginUtil.class) {
			if (pluginsMap != null) {
				for (Plugin plugin : pluginsMap.values()) {
					if (plugin.getClass().getClassLoader() == handlerClass.getClassLoader())
						return plugin.getId();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the features that the loaded plug-ins provide at run time.
	 * @param request
	 * @return the features by id
	 */
	public static Map<String, PluginFeature> getPluginRuntimeFeatures(HttpServletRequest request) {
		return getPluginFeatures(request);
	}

	/**
	 * Encrypts text for a plug-in with the key of the request's tenant.
	 */
	public static String encrypt(HttpServletRequest request, String text) {
		try {
			return PasswordEncrypter.encrypt(GlobalConfigHelper.getTenantId(request), text);
		} catch (Exception e) {
			Logger.logError(PluginUtil.class, "encrypt", request, e);
			return null;
		}
	}

	/**
	 * Decrypts text that encrypt(request, text) gave.
	 */
	public static String decrypt(HttpServletRequest request, String encryptedText) {
		try {
			return PasswordEncrypter.decrypt(GlobalConfigHelper.getTenantId(request), encryptedText);
		} catch (Exception e) {
			Logger.logError(PluginUtil.class, "decrypt", request, e);
			return null;
		}
	}

	/**
	 * On demand loading of the plugins map from the back-end configuration.
	 * Synchronized so that only one thread does the plugin loading.
	 * @return
	 * @throws Exception
	 */
	private static Map<String, Plugin> getPluginsMap(HttpServletRequest request) throws Exception {
		// need to protect the plugins from being instantiated more than once
		synchronized(PluginUtil.class) {
			if (pluginsMap == null) {
				// load the plugins from the config data on the back end
				ApplicationConfig  appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig("navigator");

				// The map is assigned before the loop on purpose. Each loadPlugin overload calls
				// addOrReplace, which calls back into getPluginsMap on the same thread. The lock
				// is reentrant and pluginsMap is already non-null, so that call returns this
				// half-built map instead of loading everything a second time.
				pluginsMap = new Hashtable<String, Plugin>();
				for (PluginConfig pluginConfig : appConfig.getPluginsList()) {
					Plugin plugin = null;
					if (pluginConfig != null && pluginConfig.getFileName() != null) {
						// A class name with a file name that does not end in ".jar" means a folder
						// of classes. The class is loaded from that folder with a class loader of
						// its own.
						if (pluginConfig.getClassName() != null && !pluginConfig.getFileName().endsWith(".jar")) {
							try {
								File dir = new File (pluginConfig.getFileName());
								URL classURL = dir.toURI().toURL();
								URLClassLoader pluginClassLoader = URLClassLoader.newInstance(new URL[] {classURL}, PluginUtil.class.getClassLoader());
								Class pluginClass = pluginClassLoader.loadClass(pluginConfig.getClassName());
								plugin = loadPlugin(request, pluginClass, pluginConfig.getFileName(), false);
							}
							catch (Exception e) {
								Logger.logError(PluginUtil.class, "loadPlugins", "Exception loading plug-in " + pluginConfig.getFileName(), e);
								pluginInitializationFailed = true;
							}
						}
						// otherwise load it as a file, URL or input stream
						else {
							File pluginFile = new File(pluginConfig.getFileName());
							// resolve the file name within the web application
							if (!pluginFile.exists()) {
								try {
									String realPath = request.getSession().getServletContext().getRealPath(pluginConfig.getFileName());
									if (realPath != null) {
										pluginFile = new File(realPath);
									}
								}
								catch (Exception e) {
									Logger.logError(PluginUtil.class, "loadPlugins", "Exception loading plug-in " + pluginConfig.getFileName(), e);
									plugin = null;
								}
							}

							// try to make a URL
							if (!pluginFile.exists()) {
								String urlString = pluginConfig.getFileName();
								try {
									plugin = loadPlugin(request, urlString, pluginConfig.isOptional());

									// not sure if a url loaded before, so try an input stream of the whole string
									if (plugin == null) {
										InputStream inputStream = request.getSession().getServletContext().getResourceAsStream(pluginConfig.getFileName());
										if (inputStream != null) {
											plugin = loadPlugin(request, inputStream, pluginConfig.isOptional());
										}
									}
								}
								catch (Exception e) {
									Logger.logError(PluginUtil.class, "loadPlugins", "Exception loading plug-in " + pluginConfig.getFileName(), e);
								}
							}
							// try to make a File
							else {
								plugin = loadPlugin(request, pluginFile, pluginConfig.isOptional());
							}
						}
					}
					if (plugin != null) {
						String id = plugin.getId();
						// addOrReplace has usually stored this plugin already, so this check
						// normally finds the id present and skips the put. With duplicate ids, the
						// plugin loaded last is the one that stays in the map. An empty id is
						// never stored.
						if (!id.isEmpty() && !pluginsMap.containsKey(id)) {
							pluginsMap.put(id, plugin);
						}
					}
				}
			}	
		}
		return pluginsMap;
	}
	
	/**
	 * On demand loading of a plugin.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static Plugin[] getPlugins(HttpServletRequest request) throws Exception {
		Date date = null;
		int size = 0;
		if (request != null) {
			date = Logger.logPerf(PluginUtil.class, "getPlugins", request, "load plugins");
		}
		Map<String, Plugin> plugins = getPluginsMap(request);
		List<Plugin> sortedPlugins = new ArrayList<Plugin>();
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		if (configInterface != null)
		{
			ApplicationConfig  appConfig = configInterface.getApplicationConfig("navigator");
			ArrayList<PluginConfig> list1 = new ArrayList <PluginConfig>(appConfig.getPluginsList());
			// Plugins are listed in ascending configured ordering.
			Collections.sort(list1, new Comparator <PluginConfig>(){
				public int compare (PluginConfig p1, PluginConfig p2) {                  	
					int rvalue = 0;
					rvalue = p1.getOrdering() - p2.getOrdering();
					return rvalue;
				}
			});

			for (PluginConfig pluginConfig : list1) {
				// Plugins are picked up by their config objectId, but the map is keyed by
				// Plugin.getId(). A loaded plugin whose id differs from its config objectId is
				// therefore left out of the result.
				if (pluginConfig.getObjectId() != null && plugins.containsKey(pluginConfig.getObjectId())) {
					sortedPlugins.add(plugins.get(pluginConfig.getObjectId()));
				}
			}
			if (request != null) {
				size = sortedPlugins.size();
				Logger.logDebug(PluginUtil.class, "getPlugins", request, "plugins : " +  sortedPlugins);
				Logger.logDebug(PluginUtil.class, "getPlugins", request, "plugins count: " +  sortedPlugins.size());
				Logger.logPerf(PluginUtil.class, "getPlugins", request, date, "load plugins");
			}
		}
		// size stays 0 when request is null. toArray still returns every element, because it
		// allocates a new array when the one passed in is too small. For example, 3 plugins with a
		// null request still yield an array of length 3.
		return sortedPlugins.toArray(new Plugin[size]);
	}
	
	/**
	 * Load an existing IBM Content Navigator plug-in. The plug-in will be added 
	 * to the list of plug-ins that get initialized when you launch IBM Content Navigator.
	 * 
	 * @param request Servlet request
	 * @param pluginFileName Name of the plug-in JAR file
	 * @return a plug-in object.
	 * @throws Exception
	 */
	public synchronized static Plugin loadNewPlugin(HttpServletRequest request, String pluginFileName) throws Exception {
		Date date = null;
		if (request != null) {
			Logger.logEntry(PluginUtil.class, "loadNewPlugin", request);
			date = Logger.logPerf(PluginUtil.class, "loadNewPlugin", request, "load plugin: " + pluginFileName);
		}
		Plugin plugin = null;
		File pluginFile = new File(pluginFileName);
		if(!pluginFile.exists()) {
			boolean canLoad = true;
			String urlString = null;
			// Any name containing "http" is treated as an absolute URL. Others are resolved as web
			// application resources.
			if (pluginFileName.indexOf("http") > -1) {
				urlString = pluginFileName;
			}
			else {
				URL url = request.getSession().getServletContext().getResource(pluginFileName);
				if (url != null) {
					urlString = url.toString();
				}
				else {
					Logger.logError(PluginUtil.class, "loadNewPlugin", request, "Plug-in file " + pluginFileName + " was not found within the web application");
					canLoad = false;
				}
			}
			
			if (canLoad) {
				try {
					plugin = loadPlugin(request, urlString, false);
				}
				catch (Exception e) {
					Logger.logError(PluginUtil.class, "loadNewPlugin", request, "Exception loading plug-in " + pluginFileName, e);
				}
			}
			
			// try loading from the web application resource stream
			if (plugin == null)	{
				InputStream inputStream = request.getSession().getServletContext().getResourceAsStream(pluginFileName);
				if (inputStream != null) {
					plugin = loadPlugin(request, inputStream, false);
				}
			}
		}
		
		// just load the plugin by passed in file name
		else {
			try {
				// A non-empty "className" request parameter selects folder-of-classes loading for
				// an existing path. Otherwise the file is read as a JAR.
				if (request.getParameter("className") != null && request.getParameter("className").length() > 0)	{
					String className = request.getParameter("className");
					File dir = new File (pluginFileName);
					URL classURL = dir.toURI().toURL();
					URLClassLoader pluginClassLoader = URLClassLoader.newInstance(new URL[] {classURL}, PluginUtil.class.getClassLoader());
					Class pluginClass = pluginClassLoader.loadClass(className);
					plugin = loadPlugin(request, pluginClass, pluginFileName, false); 
				}

				// Presume JAR files for now
				else	{
					plugin = loadPlugin(request, pluginFile, false);
				}
			}
			catch (Exception e) {
				Logger.logError(PluginUtil.class, "loadNewPlugin", request, "Exception loading plug-in " + pluginFileName, e);
			}
		}
		
		if (plugin != null) {
			// perform setup for the plugin.
			initializePlugin(request, plugin);
		}
		
		// Loading a new plugin clears the failure flag set by earlier loads. It also drops every
		// cached aggregate map, so the next getter rebuilds them including this plugin.
		pluginInitializationFailed = false;
		unloadPluginDataCache(request);
		if (request != null) {
			Logger.logPerf(PluginUtil.class, "loadNewPlugin", request, date, "loaded plugin: " + pluginFileName);
			Logger.logExit(PluginUtil.class, "loadNewPlugin", request);
		}
		return plugin;
	}

	/**
	 * Loads a plugin JAR from a URL string and reads the Plugin-Class manifest attribute. Returns
	 * null when the URL cannot be opened or the class cannot be created.
	 */
	private static Plugin loadPlugin(HttpServletRequest request, String pluginFileURL, boolean optional) throws Exception {
		Plugin plugin = null;
		Date date = null;
		if (request != null) {
			Logger.logEntry(PluginUtil.class, "loadPlugin", request);
			date = Logger.logPerf(PluginUtil.class, "loadPlugin", request, "load plugin: " + pluginFileURL);
		}
        JarFile jarLibFile = null;
        try {
        	if (request != null) {
            	Logger.logInfo(PluginUtil.class, "loadPlugin", request, "Loading plugin " + pluginFileURL);
        	}
            URL pluginURL = null;
    		try {
    			pluginURL = new URL(pluginFileURL);
    			// The "jar:" form with a "!/" suffix opens the archive root. For example,
    			// file:/opt/p.jar becomes jar:file:/opt/p.jar!/. Any failure up to here is treated
    			// as the file not being found, and the method returns null without throwing.
    			URL  jarURL = new URL("jar:"+pluginURL.toString()+"!/");
    	        JarURLConnection jarLib = null;
                jarLib = (JarURLConnection)jarURL.openConnection();
                jarLibFile = jarLib.getJarFile();
    		}
    		catch (Exception exc) {
    			if (!optional) {
    				if (request != null) {
    					Logger.logError(PluginUtil.class, "loadPlugins", request, "Plug-in file " + pluginFileURL + " was not found");
    				}
    				pluginInitializationFailed = true;
    			}
    			else {
    				if (request != null) {
						Logger.logInfo(PluginUtil.class, "loadPlugins", request, "Optional plug-in file " + pluginFileURL + " was not found");
					}
    			}
    			return plugin;
    		}

            // Verify that this file is an IBM Content Navigator plug-in by checking the manifest.mf 
            Manifest jarManifest = jarLibFile.getManifest();
            jarLibFile.close();
            Attributes jarAttributes = jarManifest.getMainAttributes();
            String pluginClassName = jarAttributes.getValue("Plugin-Class");
            if (pluginClassName == null) {
                throw new Exception("Invalid IBM Content Navigator plug-in -- missing Plugin-Class attribute in manifest.mf");
            }
            
            // Create a class loader for the plug-in
            URLClassLoader pluginClassLoader = URLClassLoader.newInstance(new URL[] {pluginURL}, PluginUtil.class.getClassLoader());

            // Load the plug-in using the class loader
            Class pluginClass = pluginClassLoader.loadClass(pluginClassName);
            // newInstance needs a public no-argument constructor on the class named in the
            // manifest. Otherwise the Throwable handler below logs the error and returns null.
            plugin = (Plugin) pluginClass.newInstance();
        }
        catch (Throwable e) {
        	if (request != null) {
        		Logger.logError(PluginUtil.class, "loadPlugins", request, "Exception loading plug-in " + pluginFileURL, e);
        	}
        	// Only this overload honours optional when an exception is thrown. The File, stream
        	// and class overloads set the failure flag on any exception, whatever optional says.
        	if (!optional) {
        		pluginInitializationFailed = true;
        	}
        }
        if (plugin != null) {
        	// set up JAR file
        	plugin.setJarFile(jarLibFile);
            
            // add or replace plugin to map
            addOrReplace(request, plugin);
        }
		if (request != null) {
			Logger.logPerf(PluginUtil.class, "loadPlugin", request, date, "load plugin: " + pluginFileURL);
			Logger.logExit(PluginUtil.class, "loadPlugin", request);
		}
        return plugin;
	}

	/**
	 * Loads a plugin JAR from a local file. A missing file returns null and sets the failure flag
	 * unless optional.
	 */
	private static Plugin loadPlugin(HttpServletRequest request, File pluginFile, boolean optional) throws Exception {
		Plugin plugin = null;
		Date date = null;
		if (request != null) {
			Logger.logEntry(PluginUtil.class, "loadPlugin", request);
			date = Logger.logPerf(PluginUtil.class, "loadPlugin", request, "load plugin by file name");
		}
		if (!pluginFile.exists()) {
			if (!optional) {
				if (request != null) {
					Logger.logError(PluginUtil.class, "loadPlugins", request, "Plug-in file " + pluginFile.getPath() + " was not found");
				}
				pluginInitializationFailed = true;
			}
			else {
				if (request != null) {
					Logger.logInfo(PluginUtil.class, "loadPlugins", request, "Optional plug-in file " + pluginFile.getPath() + " was not found");
				}
			}
		}
		else {
			try {
	        	if (request != null) {
	            	Logger.logInfo(PluginUtil.class, "loadPlugin", request, "Loading plugin " + pluginFile.toString());
	        	}
	            URL pluginURL = pluginFile.toURL();	
	            URL  jarURL = new URL("jar:"+pluginURL.toString()+"!/");
	            JarURLConnection jarLib = (JarURLConnection)jarURL.openConnection();
	            JarFile jarLibFile = jarLib.getJarFile();

	            // Verify that this file is an IBM Content Navigator plug-in by checking the manifest.mf 
	            Manifest jarManifest = jarLibFile.getManifest();
	            jarLibFile.close();
	            Attributes jarAttributes = jarManifest.getMainAttributes();
	            String pluginClassName = jarAttributes.getValue("Plugin-Class");
	            if (pluginClassName == null) {
	                throw new Exception("Invalid IBM Content Navigator plug-in -- missing Plugin-Class attribute in manifest.mf");
	            }
	            
	            // Create a class loader for the plug-in
	            URLClassLoader pluginClassLoader = URLClassLoader.newInstance(new URL[] {pluginURL}, PluginUtil.class.getClassLoader());

	            // Load the plug-in using the class loader
	            Class pluginClass = pluginClassLoader.loadClass(pluginClassName);
	            plugin = (Plugin) pluginClass.newInstance();
	            if (plugin != null) {
	            	// set up JAR file
	            	plugin.setJarFile(jarLibFile);
	                
	                // add or replace plugin to map
	                addOrReplace(request, plugin);
	            }
	  
	            // release the class loader reference
	            pluginClassLoader = null;
			}
	        catch (Throwable e) {
	        	if (request != null) {
	        		Logger.logError(PluginUtil.class, "loadPlugins", request, "Exception loading plug-in " + pluginFile.getPath(), e);
	        	}
	        	pluginInitializationFailed = true;
	        }
		}
		if (request != null) {
			Logger.logPerf(PluginUtil.class, "loadPlugin", request, date, "load plugin by file name");
			Logger.logExit(PluginUtil.class, "loadPlugin", request);
		}
        return plugin;
	}	
	
	
    /**
     * Builds the plugin from a stream. Any failure sets the failure flag and returns null.
     */
    private static Plugin loadPlugin(HttpServletRequest request, InputStream pluginInputStream, boolean optional) throws Exception {
        Plugin plugin = null;
        Date date = null;
		if (request != null) {
			Logger.logEntry(PluginUtil.class, "loadPlugin", request);
			date = Logger.logPerf(PluginUtil.class, "loadPlugin", request, "load plugin by input stream");
		}

        // Creating plug-in from input stream
    	try {
        	if (request != null) {
            	Logger.logInfo(PluginUtil.class, "loadPlugin", request, "Loading plugin from input stream");
        	}
            plugin = Plugin.getPluginViaStream(pluginInputStream);
            if (plugin != null) {
                // add or replace plugin to map
                addOrReplace(request, plugin);
            }
        }
        catch (Throwable e) {
        	if (request != null) {
        		Logger.logError(PluginUtil.class, "loadPlugins", request, "Exception loading plug-in from input stream", e);
        	}
        	pluginInitializationFailed = true;
        }
		if (request != null) {
			Logger.logPerf(PluginUtil.class, "loadPlugin", request, date, "load plugin by input stream");
			Logger.logExit(PluginUtil.class, "loadPlugin", request);
		}
        return plugin;
    }	
	
    
	private static Plugin loadPlugin(HttpServletRequest request, Class pluginClass, String foldername, boolean optional) throws Exception {
		Plugin plugin = null;
		Date date = null;
		if (request != null) {
			Logger.logEntry(PluginUtil.class, "loadPlugin", request);
			date = Logger.logPerf(PluginUtil.class, "loadPlugin", request, "load plugin by class");
		}
        try {
            Logger.logInfo(PluginUtil.class, "loadPlugin", request, "Loading plugin " + pluginClass.getName());
            plugin = (Plugin) pluginClass.newInstance();
            // The folder path is set before the plugin is published to the map, so other threads
            // never see it without one.
            plugin.setPluginClassFolderPath(foldername);
            if (plugin != null) {
                // add or replace plugin to map
                addOrReplace(request, plugin);
            }
        }
        catch (Throwable e) {
        	Logger.logError(PluginUtil.class, "loadPlugins", request, "Exception loading plug-in " + pluginClass.getName(), e);
        	pluginInitializationFailed = true;
        }
		if (request != null) {
			Logger.logPerf(PluginUtil.class, "loadPlugin", request, date, "load plugin by class");
			Logger.logExit(PluginUtil.class, "loadPlugin", request);
		}
        return plugin;
	}	
	
	/**
	 * Stores the plugin under its id, replacing any plugin with the same id. Plugins with an empty
	 * id are not stored, and exceptions are logged and mark the load as failed.
	 */
	private static void addOrReplace(HttpServletRequest request, Plugin plugin) {
        // Add or replace the plugin into the plugin map which caches the loaded plugins
	    // This Map is loaded from the backing back-end pluggable config interface
	    try {
	    	Map<String, Plugin> plugins = getPluginsMap(request);
	    	// need to lock loading plugins so that only one thread loads them and
	        // then all other threads share the loaded ones and don't load them
			synchronized(PluginUtil.class) {
	            if (plugin != null) {
	            	String id = plugin.getId();
	                if (!id.isEmpty()) {
	                	plugins.put(id, plugin);
	                	for (Class<?> handler : plugin.getEventHandlers()) {
	                		EventManager.registerHandler(handler);
	                	}
	                }
	            }
			}
	    } catch (Exception e) {
	    	Logger.logError(PluginUtil.class, "addOrReplace", request, e);
	    	pluginInitializationFailed = true;
	    }
	}
	
	
	/**
	 * Unloads an IBM Content Navigator plug-in.
	 * @param request Servlet request
	 * @param pluginId The ID of the plug-in to unload.
	 */
	public static void unloadPlugin(HttpServletRequest request, String pluginId) {
		try {
			Map<String, Plugin> plugins = getPluginsMap(request);
			Plugin plugin = getPlugin(request, pluginId);
			if (plugin != null) {
				synchronized(PluginUtil.class) {
					// remove the plugin from the cache so we don't try using it
					plugins.remove(pluginId);
				}
				
				// now terminate it
		    	try {
		    		plugin.applicationTerminate(request, new PluginServiceCallbacks(/*desktop*/null, plugin));
		    	}
		    	catch (Exception e) {
	        		Logger.logError(PluginUtil.class, "unloadPlugin", request, e);
		    	}
				plugin = null;
		        //request an immediate Garbage Clean-up
		        System.gc();
		        //request an Garbage Collection and Finalization
		        System.runFinalization();
		        
		        // Cached aggregates still reference the removed plugin's actions, menus and other
		        // contributions until cleared here.
		        unloadPluginDataCache(request);
			}
	    } catch (Exception e) {
	    	Logger.logError(PluginUtil.class, "unloadPlugin", request, e);
	    }
	}
	
	
	/**
	 * Gets a plug-in from the list of plug-ins. 
	 *  
	 * @param request Servlet request
	 * @param pluginId The ID of the plug-in to get from the list of plug-ins.
	 * @return The plug-in object or null if the plug-in is not found in the current list.
	 */
	public static Plugin getPlugin(HttpServletRequest request, String pluginId) {
		Plugin plugin = null;
		try {
			Map<String, Plugin> plugins = getPluginsMap(request);
			if (pluginId != null && !pluginId.isEmpty() && plugins.containsKey(pluginId)) {
				plugin = plugins.get(pluginId);
			}
	    } catch (Exception e) {
	    }
	    return plugin;
	}
	
	
	/**
	 * Returns all of the layouts from the plug-ins.
	 * @param request
	 * @return
	 */
	public static Map<String, PluginLayout> getPluginLayouts(HttpServletRequest request) {
		String key = "getPluginLayouts";
		// Aggregated results are cached process-wide under the method name. They are rebuilt only
		// after unloadPluginDataCache removes the key.
		Map<String, PluginLayout> pluginLayouts = (Map<String, PluginLayout>) Cache.getInstance().get(key);
		if (pluginLayouts == null) {
			pluginLayouts = new Hashtable<String, PluginLayout>();
			try {
				for (Plugin plugin : getPlugins(request)) {
					if (plugin.getLayouts() != null) {
						for (PluginLayout pluginLayout : plugin.getLayouts()) {
							pluginLayout.setPluginId(plugin.getId());
							String id = pluginLayout.getId();
							// Ids are unique across plugins. With duplicates, the first plugin in
							// configured ordering wins.
							if (!id.isEmpty() && !pluginLayouts.containsKey(id)) {
								pluginLayouts.put(id, pluginLayout);
							}
						}
					}	
				}
			}
			catch(Exception e) {
				Logger.logError(PluginUtil.class, key, request, e);
			}
			// The map is cached even when building it threw part way through. Plugins after the
			// failing one stay missing until the cache is cleared.
			Cache.getInstance().add(key, pluginLayouts);
		}
		return pluginLayouts;
	}

	/**
	 * Returns all of the features from the plug-ins.
	 * @param request
	 * @return
	 */
	public static Map<String, PluginFeature> getPluginFeatures(HttpServletRequest request) {
		String key = "getPluginFeatures";
		Map<String, PluginFeature> pluginFeatures = (Map<String, PluginFeature>) Cache.getInstance().get(key);
		if (pluginFeatures == null) {
			pluginFeatures = new Hashtable<String, PluginFeature>();
			try {
				for (Plugin plugin : getPlugins(request)) {
					if (plugin.getFeatures() != null)
					for (PluginFeature pluginFeature : plugin.getFeatures()) {
						pluginFeature.setPluginId(plugin.getId());
						String id = pluginFeature.getId();
						if (!id.isEmpty() && !pluginFeatures.containsKey(id)) {
							pluginFeatures.put(id, pluginFeature);
						}
					}	
				}
			}
			catch(Exception e) {
				Logger.logError(PluginUtil.class, key, request, e);
			}
			Cache.getInstance().add(key, pluginFeatures); 
		}
		return pluginFeatures;
	}

	public static void loadPluginFeatures(HttpServletRequest request, String pluginId) {
		try {
			Plugin plugin = PluginUtil.getPlugin(request, pluginId);
			if (plugin != null) {
				PluginFeature[] features = plugin.getFeatures();
				if (features != null) {
					// The cached features map is updated in place. If it has not been built yet,
					// the lookup returns null, the resulting exception is logged, and nothing is
					// added.
					Map<String, PluginFeature> cachedPluginFeatures = (Map<String, PluginFeature>) Cache.getInstance().get("getPluginFeatures");
					for (PluginFeature feature : features) {
						feature.setPluginId(plugin.getId());
						String id = feature.getId();
						if (!id.isEmpty() && !cachedPluginFeatures.containsKey(id)) {
							cachedPluginFeatures.put(id, feature);
						}
					}
				}
			}
			
		}
		catch (Exception  e) {
			Logger.logError(PluginUtil.class, "loadPluginFeatures", request, e);
		}
		
	}
	
	/**
	 * Returns a list of viewer definitions from all loaded plug-ins.
	 * @param request
	 * @return
	 */
	public static Map<String, PluginViewerDef> getPluginViewers(HttpServletRequest request) {
		String key = "getPluginViewers";
		Map<String, PluginViewerDef> pluginViewers = (Map<String, PluginViewerDef>) Cache.getInstance().get(key);
		if (pluginViewers == null) {
			pluginViewers = new Hashtable<String, PluginViewerDef>();
			try {
				for (Plugin plugin : getPlugins(request)) {
					for (PluginViewerDef pluginViewerDef : plugin.getViewers()) {
						String id = pluginViewerDef.getId();
						if (!id.isEmpty() && !pluginViewers.containsKey(id)) {
							pluginViewers.put(id, pluginViewerDef);
						}
					}	
				}
			}
			catch(Exception e) {
				Logger.logError(PluginUtil.class, key, request, e);
			}
			Cache.getInstance().add(key, pluginViewers);
		}
		return pluginViewers;	
	}
	
	
	/**
	 * Returns all of the plug-in actions from the loaded plug-ins.
	 * @param request
	 * @return
	 */
	public static  Map<String, PluginAction> getPluginActions(HttpServletRequest request) {
		String key = "getPluginActions";
		Map<String, PluginAction> pluginActions = (Map<String, PluginAction>) Cache.getInstance().get(key);
		// request must be non-null here. A "refreshPluginActionCache" parameter of true forces a
		// rebuild even when a cached map exists.
		String refreshCacheParm = request.getParameter("refreshPluginActionCache");
		if ((refreshCacheParm != null) && (Boolean.parseBoolean(refreshCacheParm) == true)) pluginActions = null;
		if (pluginActions == null) {
			pluginActions = new Hashtable<String, PluginAction>();
			try {
				for (Plugin plugin : getPlugins(request)) {
					for (PluginAction pluginAction : plugin.getActions()) {
						pluginAction.setPluginId(plugin.getId());
						String id = pluginAction.getId();
						if (!id.isEmpty() && !pluginActions.containsKey(id)) {
							pluginActions.put(id, pluginAction);	
						}	
					}	
				}
			}	
			catch(Exception e) {
				Logger.logError(PluginUtil.class, key, request, e);
			}
			Cache.getInstance().add(key, pluginActions);
		}
		return pluginActions;
	}
	


	/**
	 * Removes all plugin data to clear cache.
	 */
	public static void unloadPluginDataCache(HttpServletRequest request) {
		// clear out same cached plugin data from Cache
		Cache.getInstance().remove("getPluginActions");
		Cache.getInstance().remove("getPluginFeatures");
		Cache.getInstance().remove("getPluginLayouts");
		Cache.getInstance().remove("getPluginMenus");
		Cache.getInstance().remove("getPluginMenuTypes");
		Cache.getInstance().remove("getPluginViewers");
		Cache.getInstance().remove("getPluginAsyncTaskType");
		Cache.getInstance().remove("getPluginRepositoryTypes");
	}
	
	/**
	 * Returns all of the plug-in menu items from the loaded plug-ins.
	 * @param request
	 * @return
	 */
	public static  Map<String, PluginMenu> getPluginMenus(HttpServletRequest request) {
		String key = "getPluginMenus";
		Map<String, PluginMenu> pluginMenus = (Map<String, PluginMenu>) Cache.getInstance().get(key);
		if (pluginMenus == null) {
			pluginMenus = new Hashtable<String, PluginMenu>();
			try {
				for (Plugin plugin : getPlugins(request)) {
					for (PluginMenu pluginMenu : plugin.getMenus()) {
						pluginMenu.setPluginId(plugin.getId());
						String id = pluginMenu.getId();
						if (!id.isEmpty() && !pluginMenus.containsKey(id)) {
							pluginMenus.put(id, pluginMenu);	
						}	
					}	
				}
			}	
			catch(Exception e) {
				Logger.logError(PluginUtil.class, key, request, e);
			}
			Cache.getInstance().add(key, pluginMenus);
		}
		return pluginMenus;
	}

	/**
	 * Returns all async tasks from the loaded plug-ins.
	 * @param request
	 * @return
	 */
	public static  Map<String, PluginAsyncTaskType> getAsyncTaskTypes(HttpServletRequest request) {
		String key = "getPluginAsyncTaskType";
		Map<String, PluginAsyncTaskType> pluginAsyncTypes = (Map<String, PluginAsyncTaskType>) Cache.getInstance().get(key);
		if (pluginAsyncTypes == null) {
			pluginAsyncTypes = new Hashtable<String, PluginAsyncTaskType>();
			try {
				for (Plugin plugin : getPlugins(request)) {
					for (PluginAsyncTaskType pluginAsyncTaskType : plugin.getAsyncTaskTypes()) {
						// These entries are keyed by class handler name with no duplicate check,
						// so a later plugin overwrites an earlier one. This differs from the other
						// aggregates, which keep the first.
						pluginAsyncTypes.put(pluginAsyncTaskType.getClassHandlerName(), pluginAsyncTaskType);		
					}	
				}
			}	
			catch(Exception e) {
				Logger.logError(PluginUtil.class, key, request, e);
			}
			Cache.getInstance().add(key, pluginAsyncTypes);
		}
		return pluginAsyncTypes;
	}
	
	
	
	/**
	 * Returns all of the plug-in menu item types from the loaded plug-ins.
	 * @param request
	 * @return
	 */
	public static  Map<String, PluginMenuType> getPluginMenuTypes(HttpServletRequest request) {
		String key = "getPluginMenuTypes";
		ServletContext context = null;
		if (request != null) {
			context = request.getServletContext();
		}
		Map<String, PluginMenuType> pluginMenuTypes = (Map<String, PluginMenuType>) Cache.getInstance().get(key);
		if (pluginMenuTypes == null) {
			pluginMenuTypes = new Hashtable<String, PluginMenuType>();
			try {
				for (Plugin plugin : getPlugins(request)) {
					for (PluginMenuType pluginMenuType : plugin.getMenuTypes()) {
						pluginMenuType.setPluginId(plugin.getId());
						String id = pluginMenuType.getId();
						if (!id.isEmpty() && !pluginMenuTypes.containsKey(id)) {
							pluginMenuTypes.put(id, pluginMenuType);	
						}	
					}	
				}
			}	
			catch(Exception e) {
				Logger.logError(PluginUtil.class, key, request, e);
			}
			Cache.getInstance().add(key, pluginMenuTypes);
		}
		return pluginMenuTypes;
	}
	
	
	/**
	 * Returns the plug-in configuration
	 * @param plugin
	 * @return
	 * @throws Exception
	 */
	public static String loadPluginConfig(Plugin plugin) throws Exception {
		return Config.getPluginConfig("navigator", plugin.getId()).getConfiguration();
	}
	
	/**
	 * Returns the plug-in configuration
	 * @param configInterface
	 * @param plugin
	 * @return
	 * @throws Exception
	 */
	public static String loadPluginConfig(ConfigInterface configInterface, Plugin plugin) throws Exception {
		return configInterface.getPluginConfig("navigator", plugin.getId()).getConfiguration();
	}

	/**
	 * Load settings of the plug-in
	 * @param plugin
	 * @param keys Specifies the keys for the settings that you want to load.
	 * @return
	 * @throws Exception
	 */
	public static String[] loadPluginConfig(Plugin plugin, String[] keys) throws Exception {
		String[] results = new String[keys.length];
		for (int i=0; i < keys.length; i++) {
			results[i] = Config.getPluginConfig("navigator", plugin.getId() + "." + keys[i]).getConfiguration();
		}
		return results;
	}
	
	/**
	 * Load settings of the plug-in
	 * @param configInterface back end configuration interface to load from
	 * @param plugin
	 * @param keys Specifies the keys for the settings that you want to load.
	 * @return
	 * @throws Exception
	 */
	public static String[] loadPluginConfig(ConfigInterface configInterface, Plugin plugin, String[] keys) throws Exception {
		String[] results = new String[keys.length];
		for (int i=0; i < keys.length; i++) {
			results[i] = configInterface.getPluginConfig("navigator", plugin.getId() + "." + keys[i]).getConfiguration();
		}
		return results;
	}


	/**
	 * Get keys of all settings for the plug-in
	 * @param plugin
	 * @return
	 * @throws Exception
	 */
	public static String[] getPluginConfigKeys(Plugin plugin) throws Exception {
		return Config.getPluginConfig("navigator", plugin.getId()).getConfigurationKeys();
	}
	
	/**
	 * Get keys of all settings for the plug-in
	 * @param configInterface back end configuration interface to load from
	 * @param plugin
	 * @return
	 * @throws Exception
	 */
	public static String[] getPluginConfigKeys(ConfigInterface configInterface, Plugin plugin) throws Exception {
		return configInterface.getPluginConfig("navigator", plugin.getId()).getConfigurationKeys();
	}

	/**
	 * Save the configuration for the specified plug-in
	 * @param plugin
	 * @param config
	 * @throws Exception
	 */
	public static void savePluginConfig(Plugin plugin, String config) throws Exception {
		savePluginConfig(plugin.getId(), config);
	}
	
	/**
	 * Save the configuration for the specified plug-in
	 * @param configInterface The back end configuration interface to save to.
	 * @param plugin
	 * @param config
	 * @throws Exception
	 */
	public static void savePluginConfig(ConfigInterface configInterface, Plugin plugin, String config) throws Exception {
		savePluginConfig(configInterface, plugin.getId(), config);
	}
	
	/**
	 * Save the configuration for the specified plug-in
	 * @param key The ID string that uniquely identifies the plug-in configuration.
	 * @param config The plug-in configuration as a JSON string.
	 * @throws Exception
	 */
	public static void savePluginConfig(String key, String config) throws Exception {
		PluginConfig pluginConfig = Config.getPluginConfig("navigator",key);
		// The stored form is escaped. After save, the unescaped text is put back on the object, so
		// in-memory readers see the value as the caller passed it.
		String escapedConfig = escapeData(config);
		pluginConfig.setConfiguration(escapedConfig);
		pluginConfig.save();	
		// restore the unescaped configuration on the cached object
		pluginConfig.setConfiguration(config);	
	}
	
	/**
	 * Save the configuration for the specified plug-in
	 * 
	 * @param configInterface The back end configuration interface to save to.
	 * @param key The ID string that uniquely identifies the plug-in configuration.
	 * @param config The plug-in configuration as a JSON string.
	 * @throws Exception
	 */
	public static void savePluginConfig(ConfigInterface configInterface, String key, String config) throws Exception {
		PluginConfig pluginConfig = configInterface.getPluginConfig("navigator",key);
		String escapedConfig = escapeData(config);
		pluginConfig.setConfiguration(escapedConfig);
		pluginConfig.save();	
		// restore the unescaped configuration on the cached object
		pluginConfig.setConfiguration(config);	
	}	
	
	/**
	 * Save settings for the plug-in
	 * @param plugin
	 * @param configs
	 * @throws Exception
	 */
	public static void savePluginConfig(Plugin plugin, Hashtable<String, String> configs) throws Exception {
		String[] keys = new String[configs.size()];
		int i = 0;
		for (Object key : configs.keySet()) {
			String value = configs.get(key);
			keys[i] = (String)key;
			// Each setting is stored under the composite key pluginId.key. The key list is then
			// saved on the base pluginId record. An empty table saves nothing and leaves the
			// previous key list unchanged.
			savePluginConfig(plugin.getId() + "." + keys[i], value);
			i++;
		}
		if (configs.size() > 0) {
			PluginConfig pluginConfig = Config.getPluginConfig("navigator", plugin.getId());
			pluginConfig.setConfigurationKeys(keys);
			pluginConfig.save();
		}
	}
	
	
	/**
	 * Save settings for the plug-in
	 * @param plugin
	 * @param configs
	 * @throws Exception
	 */
	public static void savePluginConfig(ConfigInterface configInterface, Plugin plugin, Hashtable<String, String> configs) throws Exception {
		String[] keys = new String[configs.size()];
		int i = 0;
		for (Object key : configs.keySet()) {
			String value = configs.get(key);
			keys[i] = (String)key;
			savePluginConfig(configInterface, plugin.getId() + "." + keys[i], value);
			i++;
		}
		if (configs.size() > 0) {
			PluginConfig pluginConfig = configInterface.getPluginConfig("navigator", plugin.getId());
			pluginConfig.setConfigurationKeys(keys);
			pluginConfig.save();
		}
	}	
	
	private static String getUserIdForPluginUserConfig(HttpServletRequest request) {
		String userId = Util.getDesktopUserId(request);
		if (userId == null || userId.isEmpty()) {
			// This falls back to the session attribute when there is no desktop user id.
			userId = (String) request.getSession().getAttribute("session_userid");
		}
		return userId;
	}
	
	/**
	 * Load a plug-in setting
	 * @param request
	 * @param plugin
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static String loadPluginUserConfig(HttpServletRequest request, Plugin plugin, String key) throws Exception {
		String userId = getUserIdForPluginUserConfig(request);
		return GlobalConfigHelper.getConfigInterface(request).getPluginUserConfig("navigator", userId, plugin.getId(), key).getConfiguration();
	}
	
	
	/**
	 * Load a plug-in setting
	 * @param request
	 * @param plugin
	 * @param keys Specifies the keys for the settings that you want to load.
	 * @return
	 * @throws Exception
	 */
	public static String[] loadPluginUserConfig(HttpServletRequest request, Plugin plugin, String[] keys) throws Exception {
		String userId = getUserIdForPluginUserConfig(request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String[] results = new String[keys.length];
		for (int i=0; i < keys.length; i++) {
			results[i] = configInterface.getPluginUserConfig("navigator", userId, plugin.getId(), keys[i]).getConfiguration();
		}
		return results;
	}
	
	/**
	 * Get keys of all settings for the specified plug-in for the current user. 
	 * 
	 * @param request The servlet request
	 * @param plugin The specified plug-in.
	 * @return
	 * @throws Exception
	 */
	public static String[] getPluginUserConfigKeys(HttpServletRequest request, Plugin plugin) throws Exception {
		String userId = getUserIdForPluginUserConfig(request);
		// The empty key addresses the per-user record that holds the list of setting keys written
		// by savePluginUserConfig.
		return GlobalConfigHelper.getConfigInterface(request).getPluginUserConfig("navigator", userId, plugin.getId(), "").getKeys();
	}
	
	/**
	 * Save plug-in settings.
	 * 
	 * @param request The servlet request
	 * @param plugin The plug-in for which to save settings.
	 * @param configs The plug-in settings as a Hashtable.
	 * @throws Exception
	 */
	public static void savePluginUserConfig(HttpServletRequest request, Plugin plugin, Hashtable<String, String> configs) throws Exception {
		String[] keys = new String[configs.size()];
		int i = 0;
		for (Object key : configs.keySet()) {
			String value = configs.get(key);
			keys[i] = (String)key;
			savePluginUserConfig(request, plugin, keys[i], value);
			i++;
		}
		if (configs.size() > 0) {
			PluginUserConfig pluginUserConfig = PluginUtil.getPluginUserConfig(request, plugin, "");
			pluginUserConfig.setKeys(keys);
			pluginUserConfig.save();
		}
	}
	
	/**
	 * Save plug-in setting
	 * 
	 * @param request The servlet request
	 * @param plugin The plug-in for which to save setting.
	 * @param key The key string that uniquely identifies the plug-in setting.
	 * @param config The plug-in setting.
	 * @throws Exception
	 */
	public static void savePluginUserConfig(HttpServletRequest request, Plugin plugin, String key, String config) throws Exception {
		PluginUserConfig pluginUserConfig = PluginUtil.getPluginUserConfig(request, plugin, key);
		String escapedConfig = escapeData(config);
		pluginUserConfig.setConfiguration(escapedConfig);
		pluginUserConfig.save();
		// restore the unescaped configuration on the cached object
		pluginUserConfig.setConfiguration(config);	
	}
	
	/**
	 * Save settings for the plug-in.
	 * 
	 * @param request The servlet request
	 * @param plugin The plug-in for which to save settings.
	 * @param keys The keys that uniquely identify the settings for the plug-in.
	 * @param configs The settings values.
	 * @throws Exception
	 */
	public static void savePluginUserConfig(HttpServletRequest request, Plugin plugin, String[] keys, String[] configs) throws Exception {
		// configs must be at least as long as keys. Extra configs entries are ignored.
		for (int i=0; i < keys.length; i++) {
			savePluginUserConfig(request, plugin, keys[i], configs[i]);
		}
	}
	
	
	/**
	 * This uses the same user id as loading.
	 */
	private static PluginUserConfig getPluginUserConfig(HttpServletRequest request, Plugin plugin, String key) throws Exception {
		String userid = getUserIdForPluginUserConfig(request);
		PluginUserConfig pluginUserConfig = GlobalConfigHelper.getConfigInterface(request).getPluginUserConfig("navigator", userid, plugin.getId(), key);
		return pluginUserConfig;
	}
	
	/**
	 * Delete the settings of the plug-in (the setting of each key and the list of keys).
	 * 
	 * @param request The servlet request
	 * @param plugin The plug-in whose settings are deleted.
	 * @throws Exception
	 */
	public static void deletePluginConfigs(HttpServletRequest request, Plugin plugin) throws Exception {
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		PluginConfig pluginConfig = configInterface.getPluginConfig("navigator", plugin.getId());
		String[] keys = pluginConfig.getConfigurationKeys();
		if (keys != null) {
			for (String key : keys) {
				configInterface.getPluginConfig("navigator", plugin.getId() + "." + key).delete();
			}
		}
		pluginConfig.setConfigurationKeys(new String[0]);
		pluginConfig.save();
	}

	/**
	 * Delete the settings of the plug-in for the current user.
	 * 
	 * @param request The servlet request
	 * @param plugin The plug-in whose settings are deleted.
	 * @throws Exception
	 */
	public static void deletePluginUserConfigs(HttpServletRequest request, Plugin plugin) throws Exception {
		String[] keys = getPluginUserConfigKeys(request, plugin);
		if (keys != null) {
			for (String key : keys) {
				getPluginUserConfig(request, plugin, key).delete();
			}
		}
		getPluginUserConfig(request, plugin, "").delete();
	}

	/*
	 * PropertyConverter.escapeListDelimiter() in Commons-Config API escapes all occurences 
	 * of list delimiters in a string with '\\'
	 * Each occurence of character '\\' in the string needs to be escaped to "\\\\" 
	 * that is subsequently stored in properties file as "\\\\\\\\"
	 * */
	private static String escapeData(String data) {
		String escaped = data;
		if(data != null) {
			String origin = data;
			// Every backslash is doubled first. For example, a\b becomes a\\b. List delimiter
			// escaping runs only when the original text held a backslash followed by ';', so x\;y
			// becomes x\\;y and then gets one more backslash before the ';'.
			escaped = origin = origin.replace("\\", "\\\\");
			if(data.indexOf("\\;") >= 0) {
				escaped = PropertyConverter.escapeListDelimiter(origin, ';');
			}
		}
		return escaped;
	}
	
	
	// back to plugin loading/initializing/handling of actions/etc...
	
		
	/**
	 * Is plugin initialization needed?
	 * 
	 * @return <code>true</code> if the plugins need to be initialized.
	 */
	public static boolean isPluginInitializationNeeded() {
		return !pluginsInitialized;
	}
	
	

	/**
	 * Initializes all plug-ins.
	 * @param request HTTP servlet request
	 * @throws Exception
	 */
	public static synchronized	void initializePlugins(HttpServletRequest request) throws Exception {
		// The flag is set before anything runs, so a plugin that fails to initialize does not
		// cause a retry on later requests. It stays set even if getPlugins throws.
		pluginsInitialized = true;
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			boolean pluginInitialized = initializePlugin(request, plugin);
			if (!pluginInitialized) {
				pluginInitializationFailed = true;
			}
		}
	}
	
	
	/**
	 * Initialize the passed in plugin
	 * @param request
	 * @param plugin
	 * @return <code>true</code> if the plug-in was initialized.
	 */
	public static boolean initializePlugin(HttpServletRequest request, Plugin plugin) {
		try {
	        plugin.applicationInit(request, new PluginServiceCallbacks(request, plugin));
	        // The plugin is marked initialized only when applicationInit completes. Request and
	        // response filters skip plugins that are not initialized.
	        plugin.setInitialized(true);
	    } catch (Exception e) {
        	Logger.logError(PluginUtil.class, "initializePlugin", request, e);
        	return false;
	    }
	    return true;
	}


	
    /**
     * Drops all plug-ins.  Cannot re-use the plugins after they are dropped
     * @param request
     */
	public static synchronized void dropPlugins(HttpServletRequest request) {
		try {
			Map<String, Plugin> plugins = getPluginsMap(request);
			Plugin[] localPlugins = new Plugin[plugins.size()];
			plugins.values().toArray(localPlugins);
			plugins = null;
	        //request an immediate Garbage Clean-up
	        System.gc();
	        //request an Garbage Collection and Finalization
	        System.runFinalization();
			if (localPlugins != null) {
				for (Plugin localPlugin : localPlugins) {
			    	try {
			    		localPlugin.applicationTerminate(request, new PluginServiceCallbacks(/*desktop*/null, localPlugin));
			    	}
			    	catch (IOException e) {
		        		Logger.logError(PluginUtil.class, "dropPlugins", request, e);
			    	}
				}
			}
	    } catch (Exception e) {
	    }
	}
	
	
	/**
	 * Invokes the specified plug-in service.
	 * @param plugin
	 * @param actionId
	 * @param request
	 * @param response
	 */
	public static void invokeService(Plugin plugin, String actionId, HttpServletRequest request, HttpServletResponse response) {
		PluginService[] services = plugin.getServices();
		if (isPluginEnabled(request, plugin.getId())) { 
			for (int i = 0; i < services.length; i++) {
				PluginService service = services[i];
				// Every service whose id matches runs, not just the first one. Nothing happens
				// when the plugin is disabled for this back end or desktop.
				if (actionId.equals(service.getId())) {
					response.setContentType("text/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Cache-Control", "no-cache");
					try {
						Date startDate = null;
						if (Logger.isPerfLogged()) {
							startDate = Logger.logPerf(PluginUtil.class, "invokeService", request, "Executing Plugin Service \"" + service.getId() + "\" from Plugin \"" + plugin.getId() + "\"");
						}
						service.execute(new PluginServiceCallbacks(request, plugin), request, response);
						if (Logger.isPerfLogged()) {
							Logger.logPerf(PluginUtil.class, "invokeService", request, startDate, "Plugin Service \"" + service.getId() + "\" complete");
						}
					}
					catch (Throwable t) {
						Logger.logError(PluginUtil.class, "invokeService", request, t);
						
						try {
							// 599 is sent with the throwable's message so clients can tell a
							// plugin service failure from a container error.
							response.sendError(599, t.getMessage()); // report the failure with a non-500 status
						} catch (IOException e) {
						}

					}
				}
			}
		}
	}

	/**
	 * Retrieve whether the specified plug-in service is a secure service.
	 * @param plugin
	 * @param actionId
	 * @param request
	 */
	public static Boolean isSecureService(Plugin plugin, String actionId, HttpServletRequest request) {
		Boolean isSecure = null;
		if (plugin != null) {
			PluginService[] services = plugin.getServices();
			for (int i = 0; i < services.length; i++) {
				PluginService service = services[i];
				if (actionId.equals(service.getId())) {
					isSecure = service.isSecureService(request);
					return isSecure;
				}
			}
		}
		return isSecure; 
	}	
	
	
	/**
	 * Checks whether registered filter deployment descriptors exists that are applicable to the current request.
	 * @param request Servlet request
	 * @return <code>true</code> if there is a registered filter descriptor applicable to this request.
	 * @throws Exception
	 */
	public static boolean requestFilterExists(HttpServletRequest request) throws Exception {
		String service = request.getPathInfo();
		if (service.endsWith(".do")) {
			// The ".do" suffix is stripped so the path matches registered service names. For
			// example, "/getDesktop.do" becomes "/getDesktop". A null path info throws
			// NullPointerException here.
			service = service.substring(0, service.length()-3);
		}
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			PluginRequestFilter[] requestFilters = plugin.getRequestFilters();
			if (requestFilters == null) {
				return false;
			}
			for (int j = 0; j < requestFilters.length; j++) {
				String[] filteredServices = requestFilters[j].getFilteredServices();
				if (filteredServices != null) {
					for (int k = 0; k < filteredServices.length; k++) {
						if (filteredServices[k].equals(service)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Checks whether a filter exists for the specified plug-in service.
	 * 
	 * @param request Servlet request
	 * @param pluginServiceId The ID of the plug-in service.
	 * @return <code>true</code> if a filter exists for the plug-in service.
	 * @throws Exception
	 */
	public static boolean requestFilterExists(HttpServletRequest request, String pluginServiceId) throws Exception {
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			PluginRequestFilter[] requestFilters = plugin.getRequestFilters();
			if (requestFilters == null) {
				return false;
			}
			for (int j = 0; j < requestFilters.length; j++) {
				String[] filteredServices = requestFilters[j].getFilteredServices();
				if (filteredServices != null) {
					for (int k = 0; k < filteredServices.length; k++) {
						// Filters for plug-in services are registered under "/plugin/" plus the
						// service id, for example "/plugin/myService".
						if (filteredServices[k].equals("/plugin/" + pluginServiceId)) {
							return true;
						}
					}
				}
			}
		}
		return false;		
	}
	
	/**
	 * Invokes a filter to handle requests before they are processed.
	 * 
	 * @param request The servlet request
	 * @param pluginServiceId The ID of the plug-in service.
	 * @param jsonRequest The JSON object with the request data.
	 * @return The JSON response object.
	 * @throws Exception
	 */
	public static JSONObject invokeRequestFilters(HttpServletRequest request, String pluginServiceId, JSONArtifact jsonRequest) throws Exception {
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			if ((plugin.isInitialized()) && (isPluginEnabled(request, plugin.getId()))) {
				PluginRequestFilter[] requestFilters = plugin.getRequestFilters();
				for (int j = 0; j < requestFilters.length; j++) {
					String[] filteredServices = requestFilters[j].getFilteredServices();
					if (filteredServices != null) {
						for (int k = 0; k < filteredServices.length; k++) {
							if (filteredServices[k].equals("/plugin/" + pluginServiceId)) {
								Date startDate = null;
								if (Logger.isPerfLogged()) {
									startDate = Logger.logPerf(PluginUtil.class, "invokeRequestFilters", request, "Loading Plugin request filter from Plugin \"" + plugin.getId() + "\" for PluginService \"/plugin/" + pluginServiceId + "\"");
								}
								JSONObject jsonResponse = requestFilters[j].filter(new PluginServiceCallbacks(request, plugin), request, jsonRequest);
								if (Logger.isPerfLogged()) {
									Logger.logPerf(PluginUtil.class, "invokeRequestFilters", request, startDate, "Plugin \"" + plugin.getId() + "\" request filter complete");
								}
								// The first filter that returns a non-null object wins. Later
								// filters and plugins are not consulted, and the caller uses that
								// object as the response.
								if (jsonResponse != null) {
									return jsonResponse;
								}
							}
						}
					}
				}
			}
		}
		return null;		
	}
	
	/**
	 * Invokes a filter for the specified request.
	 * 
	 * @param request The servlet request
	 * @param jsonRequest The JSON object with the request data.
	 * @return The JSON response object.
	 * @throws Exception
	 */
	public static JSONObject invokeRequestFilters(HttpServletRequest request, JSONArtifact jsonRequest) throws Exception {
		String service = request.getPathInfo();
		if (service.endsWith(".do")) {
			service = service.substring(0, service.length()-3);
		}
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			if ((plugin.isInitialized()) && (isPluginEnabled(request, plugin.getId()))) {
				PluginRequestFilter[] requestFilters = plugin.getRequestFilters();
				for (int j = 0; j < requestFilters.length; j++) {
					String[] filteredServices = requestFilters[j].getFilteredServices();
					if (filteredServices != null) {
						for (int k = 0; k < filteredServices.length; k++) {
							if (filteredServices[k].equals(service)) {
								Date startDate = null;
								if (Logger.isPerfLogged()) {
									startDate = Logger.logPerf(PluginUtil.class, "invokeRequestFilters", request, "Loading Plugin request filter from Plugin \"" + plugin.getId() + "\" for service \"" + service + "\"");
								}
								JSONObject jsonResponse = requestFilters[j].filter(new PluginServiceCallbacks(request, plugin), request, jsonRequest);
								if (Logger.isPerfLogged()) {
									Logger.logPerf(PluginUtil.class, "invokeRequestFilters", request, startDate, "Plugin \"" + plugin.getId() + "\" request filter complete");
								}
								if (jsonResponse != null) {
									return jsonResponse;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Check to see if there is a registered JSON response filter deployment descriptor
	 * that is applicable to the current path.
	 * @param request Servlet request
	 * @return Boolean response
	 * @throws Exception 
	 */
	public static boolean responseFilterExists(HttpServletRequest request) throws Exception {
		String path = request.getPathInfo();
		// Paths of three characters or fewer, and null paths, never match a response filter.
		if ((path != null) && (path.length() > 3)) {
			String service = path;
			if (path.endsWith(".do")) {
				service = path.substring(0, path.length()-3);
			}
			Plugin[] plugins = getPlugins(request);
			for (int i = 0; i < plugins.length; i++) {
				Plugin plugin = plugins[i];
				PluginResponseFilter[] responseFilters = plugin.getResponseFilters();
				if (responseFilters == null) {
					return false;
				}
				for (int j = 0; j < responseFilters.length; j++) {
					String[] filteredServices = responseFilters[j].getFilteredServices();
					if (filteredServices != null) {
						for (int k = 0; k < filteredServices.length; k++) {
							if (filteredServices[k].equals(service)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}	
	
	/**
	 * Checks whether a filter exists for the specified plug-in service.
	 * 
	 * @param request Servlet request
	 * @param pluginServiceId The ID of the plug-in service.
	 * @return <code>true</code> if a filter exists for the plug-in service.
	 * @throws Exception
	 */
	public static boolean responseFilterExists(HttpServletRequest request, String pluginServiceId) throws Exception {
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			PluginResponseFilter[] responseFilters = plugin.getResponseFilters();
			if (responseFilters == null) {
				return false;
			}
			for (int j = 0; j < responseFilters.length; j++) {
				String[] filteredServices = responseFilters[j].getFilteredServices();
				if (filteredServices != null) {
					for (int k = 0; k < filteredServices.length; k++) {
						if (filteredServices[k].equals("/plugin/" + pluginServiceId)) {
							return true;
						}
					}
				}
			}
		}
		return false;		
	}	
	

	/**
	 * Runs every enabled, initialized plugin's response filter registered for "/plugin/" plus
	 * pluginServiceId. Filters modify jsonResponse in place.
	 */
	public static void invokeResponseFilters(HttpServletRequest request, JSONObject jsonResponse, String pluginServiceId) throws Exception {
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			if ((plugin.isInitialized()) && (isPluginEnabled(request, plugin.getId()))) {
				PluginResponseFilter[] responseFilters = plugin.getResponseFilters();
				for (int j = 0; j < responseFilters.length; j++) {
					String[] filteredServices = responseFilters[j].getFilteredServices();
					if (filteredServices != null) {
						for (int k = 0; k < filteredServices.length; k++) {
							if (filteredServices[k].equals("/plugin/" + pluginServiceId)) {
								try {
									Date startDate = null;
									if (Logger.isPerfLogged()) {
										startDate = Logger.logPerf(PluginUtil.class, "invokeResponseFilters", request, "Loading Plugin response filter from Plugin \"" + plugin.getId() + "\" for PluginService \"/plugin/" + pluginServiceId + "\"");
									}
									// Only NullPointerException from a filter is logged and
									// skipped. Any other exception propagates to the caller.
									responseFilters[j].filter("/plugin/" + pluginServiceId, new PluginServiceCallbacks(request, plugin), request, jsonResponse);
									if (Logger.isPerfLogged()) {
										Logger.logPerf(PluginUtil.class, "invokeResponseFilters", request, startDate, "Plugin \"" + plugin.getId() + "\" response filter complete");
									}
								}
								catch (NullPointerException npe) {
									Logger.logError(PluginUtil.class, "invokeResponseFilters", request, npe);
								}
							}
						}
					}
				}
			}
		}		
		
	}
	
	
	public static void invokeResponseFilters(HttpServletRequest request, JSONObject jsonResponse) throws Exception {
		String service = request.getPathInfo();
		if (service.endsWith(".do")) {
			service = service.substring(0, service.length()-3);
		}
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			if ((plugin.isInitialized()) && (isPluginEnabled(request, plugin.getId()))) {
				PluginResponseFilter[] responseFilters = plugin.getResponseFilters();
				for (int j = 0; j < responseFilters.length; j++) {
					String[] filteredServices = responseFilters[j].getFilteredServices();
					if (filteredServices != null) {
						for (int k = 0; k < filteredServices.length; k++) {
							if (filteredServices[k].equals(service)) {
								try {
									Date startDate = null;
									if (Logger.isPerfLogged()) {
										startDate = Logger.logPerf(PluginUtil.class, "invokeResponseFilters", request, "Loading Plugin response filter from Plugin \"" + plugin.getId() + "\" for service \"" + service + "\"");
									}
									responseFilters[j].filter(service, new PluginServiceCallbacks(request, plugin), request, jsonResponse);
									if (Logger.isPerfLogged()) {
										Logger.logPerf(PluginUtil.class, "invokeResponseFilters", request, startDate, "Plugin \"" + plugin.getId() + "\" response filter complete");
									}
								}
								catch (NullPointerException npe) {
									Logger.logError(PluginUtil.class, "invokeResponseFilters", request, npe);
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	public static HttpServletResponse invokeResponseWrappers(HttpServletRequest request, HttpServletResponse response, JSONArtifact jsonRequest) throws Exception {
		HttpServletResponse servletResponse = response;
		String service = request.getPathInfo();
		if (service.endsWith(".do")) {
			service = service.substring(0, service.length()-3);
		}
		Plugin[] plugins = getPlugins(request);
		for (int i = 0; i < plugins.length; i++) {
			Plugin plugin = plugins[i];
			if ((plugin.isInitialized()) && (isPluginEnabled(request, plugin.getId()))) {
				PluginResponseFilter[] responseFilters = plugin.getResponseFilters();
				for (int j = 0; j < responseFilters.length; j++) {
					String[] filteredServices = responseFilters[j].getFilteredServices();
					if (filteredServices != null) {
						for (int k = 0; k < filteredServices.length; k++) {
							if (filteredServices[k].equals(service)) {
								Date startDate = null;
								if (Logger.isPerfLogged()) {
									startDate = Logger.logPerf(PluginUtil.class, "invokeResponseWrappers", request, "Loading Plugin response filter from Plugin \"" + plugin.getId() + "\" for service \"" + service + "\"");
								}
								PluginServletResponseWrapper wrapper = responseFilters[j].wrapResponse(new PluginServiceCallbacks(request, plugin), request, servletResponse, jsonRequest);
								if (Logger.isPerfLogged()) {
									Logger.logPerf(PluginUtil.class, "invokeResponseWrappers", request, startDate, "Plugin \"" + plugin.getId() + "\" response filter complete");
								}
								// Wrappers chain. Each matching filter receives the response as
								// wrapped by the filters before it, and a null return keeps the
								// current one.
								if (wrapper != null) {
									servletResponse = wrapper;
								}
							}
						}
					}
				}
			}
		}
		return servletResponse;
	}

	/**
	 * Returns the stream for a plug-in resource. Throws IOException when the plugin, action or
	 * resource cannot be resolved.
	 */
	public static InputStream getResourceFromPlugin(HttpServletRequest request) throws IOException {
		final String methodName = "executeAction";
		Logger.logEntry(PluginUtil.class, methodName, request);
		String pluginId, actionId, resourceId;
		String extra = request.getPathInfo();
		if (extra != null) {
			String[] parms = extra.split("/");
			// The path has the form /pluginId/action/resource/more. For example,
			// "/p1/getResource/js/a.js" splits to ["", "p1", "getResource", "js", "a.js"], giving
			// resourceId "js/a.js". A path with fewer than three segments throws
			// ArrayIndexOutOfBoundsException.
			pluginId = parms[1];
			actionId = parms[2];
			resourceId = parms[3];
			for (int i=4; i<parms.length; i++) {
				resourceId += "/" + parms[i];
			}
		} else {
			pluginId = request.getParameter("plugin");
			actionId = request.getParameter("action");
			resourceId = request.getParameter("resource");
		}
		Plugin plugin;
		try {
			plugin = getPlugin(request, pluginId);
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (plugin == null) {
			Logger.logError(PluginUtil.class, methodName, request, "Invalid plugin id: " + pluginId + ".  This is likely a logic error in the plugin itself."); 
		} else if ("getResource".equals(actionId) && resourceId != null) {
			InputStream resourceStream = plugin.getResourceAsStream(resourceId);
			if (resourceStream != null) {
				return resourceStream;
			}
		}
		Logger.logExit(PluginUtil.class, methodName, request);
		throw new IOException("Plugin resource not found!");
	}
	
	public static long getPluginResourceDate(HttpServletRequest request) throws IOException {
		final String methodName = "executeAction";
		Logger.logEntry(PluginUtil.class, methodName, request);
		String pluginId, actionId, resourceId;
		String extra = request.getPathInfo();
		if (extra != null) {
			String[] parms = extra.split("/");
			pluginId = parms[1];
			actionId = parms[2];
			resourceId = parms[3];
			for (int i=4; i<parms.length; i++) {
				resourceId += "/" + parms[i];
			}
		} else {
			pluginId = request.getParameter("plugin");
			actionId = request.getParameter("action");
			resourceId = request.getParameter("resource");
		}
		Plugin plugin;
		try {
			plugin = getPlugin(request, pluginId);
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (plugin == null) {
			Logger.logError(PluginUtil.class, methodName, request, "Invalid plugin id: " + pluginId + ".  This is likely a logic error in the plugin itself."); 
		} else if ("getResource".equals(actionId) && resourceId != null) {
			long date = plugin.getResourceDate(resourceId);
			// A date of 0 or less is treated as a missing resource.
			if (date > 0) {
				return date;
			}
		}
		Logger.logExit(PluginUtil.class, methodName, request);
		throw new IOException("Plugin resource not found!");
	}

	/**
	 * A custom label for "sys_" plus the symbolic name takes precedence over the default message
	 * for the repository type.
	 */
	public static String getSystemPropertyLabel(HttpServletRequest request, String repositoryType, String symbolicName, Locale locale) {
		Logger.logEntry(PluginUtil.class, "getSystemPropertyLabel", request);
		String label = getCustomLabelValue(request, locale, "sys_" + symbolicName);
		if (label == null) {
			String messageKey = "system" + repositoryType + "." + symbolicName + ".defaultLabel";
			label = MessageUtil.getMessage(locale, messageKey);
			// A message equal to its own key is treated as missing, so the caller gets null
			// instead of the key text.
			if (messageKey.equals(label)) {
				label = null;
			}
		}
		return label;
	}
	
	/**
	 * Return the custom label value
	 * @param request
	 * @param locale
	 * @param id
	 * @return
	 */
	public static String getCustomLabelValue(HttpServletRequest request, Locale locale, String id) {
		String appName = request.getParameter("application");
		// A null or empty "application" parameter falls back to "navigator".
		appName = (appName == null || appName.length() == 0) ? "navigator" : appName;
		InterfaceTextConfig labelUI=null;
		String customLabel = null;
		try{
			labelUI = GlobalConfigHelper.getConfigInterface(request).getInterfaceTextConfig(appName, id);
			// check for label overrides
			customLabel = labelUI.getLocaleData().getPropertyValue(locale.getLanguage());
		} catch (Exception e) {
			//if label value can not be retrieved, return null
			customLabel = null;
		}
		return customLabel;
	}

	public static byte[] executeODAuthenticationService(HttpServletRequest request){
		final String methodName = "executeODAuthenticationService";
		Logger.logEntry(PluginUtil.class, methodName, request);
		Plugin plugin = null;
		try {
			Plugin[] plugins = getPlugins(request);
			Logger.logDebug(PluginUtil.class, methodName, request, "Retrieve " + plugins.length + " plugins");
			for (int i = 0; i < plugins.length; i++) {
				plugin = plugins[i];
				Logger.logDebug(PluginUtil.class, methodName, request, "Plugin Name=" + plugin.getName(request.getLocale()));
				if ((plugin != null) && (plugin.getODAuthenticationService() != null) && isPluginEnabled(request, plugin.getId())) {
					Logger.logDebug(PluginUtil.class, methodName, request, "Plugin has an OD authentication service defined; Executing service...");
					Date startDate = null;
					if (Logger.isPerfLogged()) {
						startDate = Logger.logPerf(PluginUtil.class, "executeODAuthenticationService", request, "Running OD authentication service from plugin \"" + plugin.getId() + "\"");
					}
					byte[] bytes = plugin.getODAuthenticationService().execute(new PluginServiceCallbacks(request, plugin), request);
					if (Logger.isPerfLogged()) {
						Logger.logPerf(PluginUtil.class, "executeODAuthenticationService", request, startDate, "Plugin \"" + plugin.getId() + "\" OD authentication service complete");
					}
					// The first enabled plugin in configured ordering that defines an OD
					// authentication service handles the request. Any exception is logged and
					// yields null.
					return bytes;
				}
			}
		}catch(Exception e) {
			Logger.logError(PluginUtil.class, methodName, request, e);
		}
		Logger.logExit(PluginUtil.class, methodName, request);
		
		return null;
	}
	
	public static  Map<String, PluginRepositoryType> getPluginRepositoryTypes(HttpServletRequest request) {
		String key = "getPluginRepositoryTypes";
		Map<String, PluginRepositoryType> pluginRepositoryTypes = (Map<String, PluginRepositoryType>) Cache.getInstance().get(key);
		if (pluginRepositoryTypes == null) {
			pluginRepositoryTypes = new Hashtable<String, PluginRepositoryType>();
			try {
				for (Plugin plugin : getPlugins(request)) {
					for (PluginRepositoryType pluginRepositoryType : plugin.getRepositoryTypes()) {
						pluginRepositoryType.setPluginId(plugin.getId());
						String id = pluginRepositoryType.getId();
						if (!id.isEmpty() && !pluginRepositoryTypes.containsKey(id)) {
							pluginRepositoryTypes.put(id, pluginRepositoryType);	
						}	
					}	
				}
			}	
			catch(Exception e) {
				Logger.logError(PluginUtil.class, key, request, e);
			}
			Cache.getInstance().add(key, pluginRepositoryTypes);
		}
		return pluginRepositoryTypes;
	}
	
	
	public static PluginRepositoryType getPluginRepositoryType(HttpServletRequest request, String type) {
		Map<String,PluginRepositoryType> pluginRepositoryTypes = PluginUtil.getPluginRepositoryTypes (request);
		if ((pluginRepositoryTypes != null) && (pluginRepositoryTypes.containsKey (type))) {
			return pluginRepositoryTypes.get (type);
		}
		else return null;
	}

	public static PluginRepositoryConnection getPluginRepositoryConnection(HttpServletRequest request, String repositoryId) {
		PluginRepositoryConnection connection = null;
		// getSession(true) creates a session when none exists. The method returns null when no
		// connection map is stored, or no entry exists for repositoryId.
		Map<String, PluginRepositoryConnection> pluginRepositoryConnectionList = (Map<String, PluginRepositoryConnection>) request.getSession(true).getAttribute ("plugin_repositories");
		if (pluginRepositoryConnectionList != null)	{
			connection = pluginRepositoryConnectionList.get (repositoryId);
		}
		return connection;
	}
	
	/**
	 * jsonRequestClass must have a public constructor taking HttpServletRequest.
	 */
	public static JSONRequest readJSONRequest(HttpServletRequest request, HttpServletResponse response, Class jsonRequestClass) throws Exception {
		Constructor<JSONRequest> constructor = jsonRequestClass.getConstructor(new Class[] {HttpServletRequest.class});
		JSONRequest jsonRequest = constructor.newInstance(request);
		JSONArtifact jsonPostParam = (JSONArtifact) request.getAttribute("json_post");
		if (jsonPostParam == null) {
			String jsonPostParamString = request.getParameter("json_post");
			if (jsonPostParamString != null) {
				// A value starting with "[" is parsed as a JSON array, and anything else as an
				// object. A request attribute already set takes precedence over the parameter.
				if (jsonPostParamString.startsWith("[")) {
					jsonPostParam = JSONArray.parse(jsonPostParamString);	
				}
				else {
					jsonPostParam = JSONObject.parse(jsonPostParamString);
				}
			}
		}
		if (PluginUtil.requestFilterExists(request)) {
			JSONObject jsonResponse = PluginUtil.invokeRequestFilters(request, jsonPostParam);
			if (jsonResponse != null) {
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				Writer writer = response.getWriter();
				if (isSecureServiceEnabled(request)) {
					writer.write(SECURE_JSON_PREFIX);
				}

				writer.write(jsonResponse.serialize());
				writer.flush();
				// A null return means a request filter has already written the whole response. The
				// caller must not process the request or write anything further.
				return null;
			}
		}
		return jsonRequest;
	}
	
	public static void writeJSONResponse(HttpServletRequest request, HttpServletResponse response, JSONResponse jsonResponse) throws Exception {
		final String methodName = "writeJSONResponse";
		Logger.logEntry(PluginRepositoryUtil.class, methodName, request);
		try {
			response.addHeader("Cache-Control", "no-cache");
			// Responses containing "errors" skip response filters and may be gzip-compressed.
			// Filtered responses are always written uncompressed.
			if (!jsonResponse.containsKey("errors") && PluginUtil.responseFilterExists(request)) {
				PluginUtil.invokeResponseFilters(request, jsonResponse);
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				Writer writer = response.getWriter();
				if (isSecureServiceEnabled(request)) {
					writer.write(SECURE_JSON_PREFIX);
				}

				writer.write(jsonResponse.serialize());
				writer.flush();
			}
			else {
				String acceptedEncodings = request.getHeader("Accept-Encoding");
				if (acceptedEncodings != null && acceptedEncodings.indexOf("gzip") >= 0) {
				    if (!response.isCommitted()) {
				    	// The buffer can be resized only before the response is committed. 64 *
				    	// 1024 is 65536 bytes.
				    	response.setBufferSize(64 * 1024);
				    }
					response.setHeader("Content-Encoding", "gzip");
					response.setContentType("text/plain");
					GZIPOutputStream gzos = new GZIPOutputStream(response.getOutputStream());
					java.io.Writer writer = new OutputStreamWriter(gzos, "UTF-8");
					if (isSecureServiceEnabled(request)) {
						writer.write(SECURE_JSON_PREFIX);
					}

					writer.write(jsonResponse.serialize());
					writer.flush();
					// Closing the writer finishes the gzip stream and writes its trailer. Flushing
					// alone leaves the compressed body incomplete.
					writer.close();
				}
				else {
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					Writer writer = response.getWriter();
					if (isSecureServiceEnabled(request)) {
						writer.write(SECURE_JSON_PREFIX);
					}

					writer.write(jsonResponse.serialize());
					writer.flush();
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			Logger.logError(PluginRepositoryUtil.class, methodName, request, e);
		}
		Logger.logExit(PluginRepositoryUtil.class, methodName, request);
	}
	
	public static boolean isSecureServiceEnabled(HttpServletRequest request) {
		// The attribute is compared by identity, so only Boolean.TRUE itself enables the prefix
		// and an equal but distinct Boolean does not. Requests ending in "/Ping" never get the
		// prefix.
		return (request != null) && 
				(request.getAttribute(ENABLE_SECURE_SERVICE) == Boolean.TRUE) &&
				!request.getRequestURI().endsWith("/Ping"); // Ping must not be enabled for security check
	}
	
	public static boolean pluginAPIExists(HttpServletRequest request, String pluginId, String apiId) {
		Plugin plugin = getPlugin(request, pluginId);
		if (plugin != null) {
			PluginAPI[] pluginAPIs = plugin.getPluginAPIs();
			for (int i = 0; i < pluginAPIs.length; i++) {
				if (pluginAPIs[i].getId().equals(apiId)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Throws when the plugin is missing, disabled, or has no API with that id.
	 */
	public static Object executePluginAPI(HttpServletRequest request, String pluginId, String apiId, Object[] arguments) throws Exception {
		final String methodName = "executePluginAPI";
		Logger.logEntry(PluginRepositoryUtil.class, methodName, request, "pluginId=" + pluginId + " apiId=" + apiId);
		Plugin plugin = getPlugin(request, pluginId);
		if ((plugin != null) && (isPluginEnabled(request, pluginId))) {
			PluginAPI[] pluginAPIs = plugin.getPluginAPIs();
			for (int i = 0; i < pluginAPIs.length; i++) {
				PluginAPI pluginAPI = pluginAPIs[i];
				if (pluginAPI.getId().equals(apiId)) {
					PluginServiceCallbacks callbacks = new PluginServiceCallbacks(request, plugin);
					Date startDate = null;
					if (Logger.isPerfLogged()) {
						startDate = Logger.logPerf(PluginUtil.class, "executePluginAPI", request, "Executing Plugin API \"" + apiId + "\" from Plugin \"" + plugin.getId() + "\"");
					}
					Object retVal = pluginAPI.execute(callbacks, request, arguments);
					if (Logger.isPerfLogged()) {
						Logger.logPerf(PluginUtil.class, "executePluginAPI", request, startDate, "Plugin API \"" + apiId + "\" complete");
					}
					return retVal;
				}
			}
		}
		throw new Exception("Plugin API does not exist: pluginId=" + pluginId + " apiId="	+ apiId);
	}

	/**
	 * Verify both the plugin is enabled in the backend configuration and
	 * the plugin is in the desktop configuration to verify the plugin is
	 * enabled for the desktop switcher.
	 * 
	 * @param request The servlet request
	 * @param pluginId The ID of the plugin
	 * @return true if the plugin is enabled in both the back end and desktop.
	 */
	public static boolean isPluginEnabled(HttpServletRequest request, String pluginId) {		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		try {
			PluginConfig pluginConfig = configInterface.getPluginConfig("navigator", pluginId);
			// A missing or disabled back-end config disables the plugin. A failure loading the
			// config is logged and also counts as disabled.
			if (pluginConfig == null || !pluginConfig.getEnabled()) {
				return false;
			}
		}
		catch (Exception e) {
			Logger.logError(PluginUtil.class, "isPluginEnabled", request, "Failed to load plugin config: " + pluginId, e);
			return false;
		}
		
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
		if (desktopConfig != null) {
			List<String> desktopPluginIds = Arrays.asList(desktopConfig.getPluginIds());
			// When the desktop enables all plugins, its plugin id list is ignored. Without a
			// desktop config, only the back-end check applies.
			if (!desktopConfig.getEnableAllPlugins() && !desktopPluginIds.contains(pluginId)) {
				return false;
			}
		}
		return true;
	}
}
