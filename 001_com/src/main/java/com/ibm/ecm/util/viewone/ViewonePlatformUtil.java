/*
 * Builds the property set for the ViewONE platform service from the application's ViewONE and
 * settings configuration, then starts or reuses that service through NavigatorFacadeFactory.
 * getService is the entry point. It calls loadProperties, adds fixed keys, points the streamer
 * cache root at a per-application sub-directory and hands the result to the factory; when start
 * fails it reports the error as markup through sendError. The static fields are shared by all
 * requests: lastProperties is the baseline for change checks, loaded records a successful start,
 * and reloadRequired is raised by the configuration listener. Listener registration and release of
 * a running service happen only while allowServerReload is true.
 */
package com.ibm.ecm.util.viewone;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.ViewOneConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.viewone.ViewonePlatformService;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.server.navigator.NavigatorFacade;
import ji.server.navigator.NavigatorFacadeFactory;
import ji.server.navigator.NavigatorFacadeUtil;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

public class ViewonePlatformUtil {
	
	/**
	 * Passed as the parent identifier when getService asks the factory to create the platform
	 * service.
	 */
	public static final String platformParentId = "ViewOnePlatform";
	/**
	 * Logging source for loadProperties and loadValue; the other methods log under
	 * ViewonePlatformService.class instead.
	 */
	private static Object logObject = ViewonePlatformUtil.class;

	/**
	 * One listener shared by both configuration objects; it is never reset to null, so addListener
	 * registers at most once per class load.
	 */
	private static ConfigurationListener configurationListener = null;
	/**
	 * Baseline for propertiesChanged: the set passed to the last successful start, including the
	 * keys getService adds and any rewritten cache root, or the most recent fresh load that
	 * differed from it.
	 */
	private static Properties lastProperties = null;
	/**
	 * Gates both listener registration and the release of a running service; while it is false,
	 * configuration events cannot tear down a ready service.
	 */
	private static boolean allowServerReload = false;
	/**
	 * Raised from ViewoneConfigurationListener on any configuration event and checked at the start
	 * of getService.
	 */
	private static boolean reloadRequired = false;
	/**
	 * True once the factory returned a ready service; cleared when that service is released.
	 */
	private static boolean loaded = false;
	
	/**
	 * Returns whatever service object the factory last gave. That may be null or not ready when
	 * start failed: the failure is logged, and if sendError is set and a response exists, error
	 * markup is written as well.
	 */
	public static NavigatorFacade getService(HttpServletRequest  request, HttpServletResponse response, boolean sendError) {
    	String methodName = "getService";
		Properties servletConfigProperties = null;
		// A pending change is confirmed by comparing a fresh load with the baseline. If nothing
		// compared differs, the flag is dropped, so an event that left the values unchanged causes
		// no restart.
		if (reloadRequired) {
			servletConfigProperties = loadProperties(request, null, false);
			if (propertiesChanged(lastProperties, servletConfigProperties)) {
				lastProperties = servletConfigProperties;
			}
			else {
				reloadRequired = false;
			}
		}
		NavigatorFacade serviceObject = NavigatorFacadeFactory.getPlatformService();
		// Release happens only when reloads are allowed, a ready service was loaded and a real
		// change was confirmed above; nulling serviceObject then forces the start branch below.
		if (allowServerReload && loaded && serviceObject.isReady() && reloadRequired && serviceObject != null) {
			serviceObject.releasePlatformService(request.getSession().getServletContext());
            Logger.logDebug(ViewonePlatformService.class, methodName, request, "ViewONE Platform destroyed");
			serviceObject = null;
			loaded = false;
		}
		// Starts the service when none exists or it is not ready; a set already loaded by the
		// change check is reused, so loading happens at most once per call.
		if (serviceObject == null || ! serviceObject.isReady()) {
			try {
				if (servletConfigProperties == null) {
					servletConfigProperties = loadProperties(request, null, false);
				}
	        	// For listening to configuration changes
	        	addListener(request);
		    	// These fixed values override any configured ones under the same keys and are set
		    	// before the debug dump, so they appear in it.
		    	servletConfigProperties.setProperty("virtualAlias", "virtual");
				servletConfigProperties.setProperty("platform", "navigator");
				servletConfigProperties.setProperty("cacheEmptyOnRestart", "true");   
				
				// adds list of all properties before start of platform facade for debugging
				if (Logger.isDebugLogged()) {
					//first dump out all the property values
			        Logger.logDebug(ViewonePlatformService.class, methodName, request, "BEGIN Dump of servletConfigProperties: ");
				    Iterator i =  servletConfigProperties.keySet().iterator();
				    while (i.hasNext()) {
				    	Object key=i.next();
				    	Object value=servletConfigProperties.get(key);
				    	Logger.logDebug(ViewonePlatformService.class, methodName, request, "property " + key + " = " + value);
				    }
			        Logger.logDebug(ViewonePlatformService.class, methodName, request, "END Dump of servletConfigProperties: ");
				}
				// Must run before the factory call, because it may replace streamer.cacheRoot with
				// the per-application sub-directory.
				initializeStreamerCacheRoot(request, servletConfigProperties);
				
				// The service is created from the complete set; loaded becomes true only for a
				// non-null, ready object.
				serviceObject = NavigatorFacadeFactory.getPlatformService(servletConfigProperties, platformParentId, request.getSession().getServletContext());
				loaded = (serviceObject != null && serviceObject.isReady());
				if (loaded) {
		            Logger.logDebug(ViewonePlatformService.class, methodName, request, "ViewONE Platform loaded");
		            // A successful start consumes any pending reload and makes the properties it
		            // started with the new comparison baseline.
		            reloadRequired = false;
		            lastProperties = servletConfigProperties;
				}
			}
			catch (Exception e) {
	            // Any exception, including those from addListener and the factory, ends up here;
	            // the method still returns serviceObject afterwards.
	            Logger.logError(ViewonePlatformService.class, methodName, request, e);
	            // Failures while writing the markup are swallowed, so the caller still gets the
	            // return value.
	            if (sendError && response != null) {
		            try {
		            	// Handle exception in javascript
		            	sendError(e.getMessage(), response, request.getLocale());
		            } catch (Exception ee) {
		            }
	            }
			}
		}		
		return serviceObject;
	}
	
	
	
	/**
	 * Collects platform properties from the application's ViewONE configuration, then appends
	 * trace flags and log-file names from the settings. If ConfigurationException or
	 * MissingValueException occurs, it is logged and the keys gathered so far are returned.
	 */
	public static Properties loadProperties(HttpServletRequest request, JSONObject viewoneBootstrap, boolean virtualOnly) {
		String methodName = "loadProperties";
		Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);
		Logger.logEntry(logObject, methodName, loggingContext);
		
		Properties loadedProperties = new Properties();
		// This runs outside the try, so an exception here is not caught by the handlers below.
		ApplicationConfig applicationConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(request);
        
		try {
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			ViewOneConfig viewOneConfig = configInterface.getViewOneConfig(applicationConfig.getObjectId());
	    	// The transfer runs first, so trace and log settings written afterwards replace any
	    	// same-named keys it set.
	    	viewOneConfig.transferViewonePlatformProperties(loadedProperties, virtualOnly, loggingContext);

			SettingsConfig settingsConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());
			// Full set: streamer, redaction and virtual viewer settings, each under its own
			// prefix, for example virtual.traceNet.
			if (!virtualOnly) {
				loadBoolean(loadedProperties, loggingContext, "streamer."+"trace", settingsConfig.getDaejaStreamerTrace());
				loadBoolean(loadedProperties, loggingContext, "streamer."+"traceNet", settingsConfig.getDaejaStreamerTraceNet());
		    	loadValue(loadedProperties, loggingContext, "streamer."+"logFile", settingsConfig.getDeajeStreamerLogFile());
				
				loadBoolean(loadedProperties, loggingContext, "redact."+"trace", settingsConfig.getDaejaRedactionTrace());
				loadBoolean(loadedProperties, loggingContext, "redact."+"traceNet", settingsConfig.getDaejaRedactionTraceNet());
		    	loadValue(loadedProperties, loggingContext, "redact."+"logFile", settingsConfig.getDeajeRedactionLogFile());
				
				loadBoolean(loadedProperties, loggingContext, "virtual."+"trace", settingsConfig.getDaejaVirtualTrace());
				loadBoolean(loadedProperties, loggingContext, "virtual."+"traceNet", settingsConfig.getDaejaVirtualTraceNet());
				loadBoolean(loadedProperties, loggingContext, "virtual."+"traceAnnotations", settingsConfig.getDaejaVirtualTraceAnnotations());
		    	loadValue(loadedProperties, loggingContext, "virtual."+"logFile", settingsConfig.getDaejaVirtualLogFile());
			}
			else {
				// Virtual-only set: the virtual viewer flags go under bare keys such as trace,
				// redaction keeps its redact. prefix, and no streamer keys are added.
				loadBoolean(loadedProperties, loggingContext, "trace", settingsConfig.getDaejaVirtualTrace());
				loadBoolean(loadedProperties, loggingContext, "traceNet", settingsConfig.getDaejaVirtualTraceNet());
				loadBoolean(loadedProperties, loggingContext, "traceAnnotations", settingsConfig.getDaejaVirtualTraceAnnotations());
				loadBoolean(loadedProperties, loggingContext, "redact."+"trace", settingsConfig.getDaejaRedactionTrace());
				loadBoolean(loadedProperties, loggingContext, "redact."+"traceNet", settingsConfig.getDaejaRedactionTraceNet());
		    	loadValue(loadedProperties, loggingContext, "redact."+"logFile", settingsConfig.getDeajeRedactionLogFile());
			}
			
		} catch (ConfigurationException ce) {
            Logger.logError(logObject, methodName, request, ce);
			
		} catch (MissingValueException mve) {
            Logger.logError(logObject, methodName, request, mve);
		}
		
		Logger.logExit(logObject, methodName, loggingContext);
		return loadedProperties;
	}
	
	/**
	 * Writes an HTML fragment with the viewer title and the message, using the leftAligned or
	 * rightAligned class. For right-to-left locales the title is wrapped in a left-to-right bdo
	 * element. The content type is set to text/javascript, and errors from getWriter propagate to
	 * the caller.
	 */
	public static void sendError(String message, HttpServletResponse response, Locale loc) throws Exception {
		
		response.setContentType("text/javascript");
		String bdoO = "";
		String bdoC = "";
		String divClass = "leftAligned";
		if (NavigatorFacadeUtil.isRightToLeft(loc)) {
			bdoO = "<bdo dir=\"ltr\">";
			bdoC = "</bdo>";
			divClass = "rightAligned";
		}
		StringBuffer buff = new StringBuffer();
		buff.append("<div ").append("class").append("=\"").append(divClass).append("\">");
		buff.append("<span>").append(bdoO).append("ViewONEVirtualViewer").append(bdoC).append("</span></div>");
		buff.append("<div ").append("class").append("=\"").append(divClass).append("\">");
		buff.append("<span>").append(message).append("</span>");
    	buff.append("</div>");
    	PrintWriter writer = response.getWriter();
		writer.write(buff.toString());
		writer.flush();
		
	}
	
	
    /**
     * On the first call with reloads allowed and an application configuration present, registers
     * one listener on both the ViewONE and the settings configuration. Clearing reloadRequired
     * there means only changes after registration count.
     */
    private static void addListener(HttpServletRequest request) throws MissingValueException, ConfigurationException {
    	if (allowServerReload) {
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);
	        if (configurationListener == null && applicationConfig != null) {
	        	ViewOneConfig viewOneConfig = configInterface.getViewOneConfig(applicationConfig.getObjectId());
				SettingsConfig settingsConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());
				reloadRequired = false;
				configurationListener = new ViewoneConfigurationListener();
				addListener(viewOneConfig.getConfigurationObject(), configurationListener);
				addListener(settingsConfig.getConfigurationObject(), configurationListener);
			}
        }
	}
    
	/**
	 * Only AbstractConfiguration accepts listeners; any other Configuration is skipped silently,
	 * so its changes never raise reloadRequired.
	 */
	private static void addListener(Configuration configuration, ConfigurationListener configurationListener) {
		if (allowServerReload && configuration instanceof AbstractConfiguration) {
			((AbstractConfiguration)configuration).addConfigurationListener(configurationListener); 
		}
	}
	
	/**
	 * Reports a change when there is no baseline, or when any key of the new set is missing from
	 * the baseline or has another value. Keys found only in the baseline are ignored, and a null
	 * new set counts as unchanged. Example: baseline {trace=true, logFile=a} and new {trace=true}
	 * gives false; new {trace=false} gives true.
	 */
	private static boolean propertiesChanged(Properties lastProperties, Properties properties) {
    	boolean changed = false;
    	if (properties != null) {
	    	if (lastProperties != null) {
		    	Set keySet = properties.keySet();
		    	for (Object key : keySet) {
		    		String lastValue = (String) lastProperties.getProperty((String) key);
		    		String value = (String) properties.getProperty((String) key);
		    		// The first key that is missing or different ends the loop.
		    		if (lastValue != null && value.equals(lastValue)) {
		    			continue;
		    		}
		    		else {
		    			changed = true;
		    			break;
		    		}
		    	}
	    	}
	    	else {
	    		changed = true;
	    	}
    	}
    	return changed;
    }
	
	
	// Points the streamer cache at a per-application sub-directory of the configured cache root
	 private static void initializeStreamerCacheRoot(HttpServletRequest request, Properties servletConfigProperties) {
	    	String methodName = "initializeStreamerCacheRoot";
	    	ServletContext servletContext = request.getSession().getServletContext();	
	    	String streamerCacheKey = "streamer.cacheRoot";
	    	String cacheRoot = servletConfigProperties.getProperty(streamerCacheKey);
	    	// Nothing changes when no cache root is configured or the configured directory does
	    	// not exist.
	    	if (cacheRoot != null) {
	    		Logger.logDebug(ViewonePlatformService.class, methodName, request, "Configured streamer cache root found: "+cacheRoot);	
	    		File cacheRootFile = new File(cacheRoot);
	    		if (cacheRootFile.exists()) {
	    			// The sub-directory is named from the servlet context, so for example root
	    			// /cache with identifier app1 becomes /cache/app1.
	    			String uniqueId = Util.getUniqueIdentifier(servletContext, true);
	    			File cacheRootSubFile = new File(cacheRootFile, uniqueId);
	    			String cacheRootSub = cacheRootSubFile.getPath();
	    			if (!cacheRootSubFile.exists()) {
	    				try {
	    					// isDirectory covers a false return from mkdirs when the directory
	    					// appeared meanwhile; only in these cases is the property switched,
	    					// otherwise the configured root stays.
	    					if (cacheRootSubFile.mkdirs() || cacheRootSubFile.isDirectory()) {
	    						servletConfigProperties.setProperty(streamerCacheKey, cacheRootSub);
	    						Logger.logDebug(ViewonePlatformService.class, methodName, request, "Created, and will use, sub-root in the streamer cache directory: "+cacheRootSub);	
	    					} else {
	    						Logger.logDebug(ViewonePlatformService.class, methodName, request, "Could not create sub-root in the streamer cache directory, the configured root is used: "+cacheRootSub);	
	    					}
	    				}  catch (SecurityException se) {
	    					// A security refusal leaves the configured root in place; the
	    					// exception is logged only when debug logging is on.
	    					if (Logger.isDebugLogged()) Logger.logError(ViewonePlatformService.class, methodName, request, se);
	    				}
	        		}
	    			else {
	    				Logger.logDebug(ViewonePlatformService.class, methodName, request, "Found, and will use, sub-root in the streamer cache directory: "+cacheRootSub);	
	    				servletConfigProperties.setProperty(streamerCacheKey, cacheRootSub);
	    			}
	    		}
	    	}
	    }	
	
    /**
     * Booleans are stored as the strings true or false, because Properties.getProperty returns
     * null for values that are not strings.
     */
    private static void loadBoolean(Properties loadedProperties, Logger.LoggingContext loggingContext, String key, boolean value) {
    	
    	loadValue(loadedProperties, loggingContext, key, value ? "true" : "false");
    }
	
    private static void loadValue(Properties loadedProperties, Logger.LoggingContext loggingContext, String key, String value) {
    	
    	Logger.logDebug(logObject, "loadValue", loggingContext, "Loading key: " + key + ", value: " + value);
    	// Replaces any value already stored under the same key, for example one set by
    	// transferViewonePlatformProperties. An unset value is left out: Properties holds no null.
    	if (value != null)
    		loadedProperties.put(key, value);
    	
    }
	
	/**
	 * Any event from either registered configuration only flags a pending reload; the comparison
	 * and restart wait for the next getService call.
	 */
	private static class ViewoneConfigurationListener implements ConfigurationListener {
		public void configurationChanged(ConfigurationEvent event) {
			reloadRequired = true;
		}
	}
}
