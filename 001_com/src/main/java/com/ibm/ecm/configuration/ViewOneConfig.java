package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.viewone.DaejaConfigFileUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

/**
 * Holds the ViewONE configuration, fills defaults from the Daeja configuration files on load, and
 * copies selected settings into platform properties.
 */
public class ViewOneConfig extends ConfigurationObject implements Serializable {
	
	/**
	 * Whether the custom protocol handler and the protocol save handler are enabled.
	 */
	public static final boolean ENABLE_PROTOCOL_HANDLER = true;
	public static final boolean ENABLE_PROTOCOL_SAVE_HANDLER = false;
	private static final long serialVersionUID = -989580893318393355L;

	/**
	 * keys used for data members in this class.
	 */
	private static final String DAEJA_VIEWONEPRO_STREAM_PDF = "daejaStreamPDF";
	private static final String DAEJA_VIEWONEPRO_STREAM_TIFF = "daejaStreamTIFF";
	private static final String DAEJA_VIEWONEPRO_ROUTE_DOCS = "proRouteDocs";
	private static final String DAEJA_VIEWONEPRO_SCALE = "proScale";
	private static final String DAEJA_VIEWONEPRO_FILE_BUTTONS = "proFileButtons";
	private static final String DAEJA_VIEWONEPRO_FILE_MENUS = "proFileMenus";
	private static final String DAEJA_VIEWONEPRO_PRINT_BUTTONS = "proPrintButtons";
	private static final String DAEJA_VIEWONEPRO_PRINT_MENUS = "proPrintMenus";
	private static final String DAEJA_VIEWONEPRO_INVERT_BUTTONS = "proInvertButtons";
	private static final String DAEJA_VIEWONEPRO_FILE_KEYS = "proFileKeys";
	private static final String DAEJA_VIEWONEPRO_PRINT_KEYS = "proPrintKeys";
	private static final String DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP = "proCustomTooltip";
	private static final String DAEJA_VIEWONEPRO_HELP_URL = "proHelpUrl";
	private static final String DAEJA_VIEWONEPRO_IMAGE_STAMP_RESOURCE_CONTEXT = "proImageStampResourceContext";
	private static final String DAEJA_VIEWONEPRO_CUSTOM_SETTINGS = "proCustomSettings";
	
	private static final String DAEJA_STREAMER_CACHE_ROOT = "streamerCacheRoot";
	private static final String DAEJA_STREAMER_CUSTOM_SETTINGS = "streamerCustomSettings";
	private static final String DAEJA_REDACTION_CUSTOM_SETTINGS = "redactionCustomSettings";
	
	private static final String DAEJA_VIRTUAL_CUSTOM_TOOLTIP = "virtualCustomTooltip";
	private static final String DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT = "virtualImageStampResourceContext";
	private static final String DAEJA_VIRTUAL_CUSTOM_SETTINGS = "virtualCustomSettings";
	
	private static final String DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP_USE_PREDEFINED = "proCustomTooltipUsePredefined";
	private static final String DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED = "virtualCustomTooltipUsePredefined";
	
	private static final String DAEJA_PROTOCOL_HANDLER_PKGS = "protocol.handler.pkgs";
	private static final String DAEJA_AUTO_REDACT_URL_PROTOTYPE = "autoRedactAnnotationsURLPrototype";
	private static final String DAEJA_ANNOTATIONS_URL_PROTOTYPE = "annotationsURLPrototype";
	private static final String DAEJA_SAVE_ANNOTATIONS_URL_PROTOTYPE = "annotationsSaveURLPrototype";
	private static final String DAEJA_DOC_URL_PROTOTYPE = "docURLPrototype";
	private static final String DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE = "continueOnConfigurationFilterFailure";
	
	/**
	 * names of settings that are boolean in nature
	 */
	private static Set<String> booleanSettings = new HashSet<String>();
	
	/**
	 * mapping between ViewONE configuration settings and corresponding applet property keys
	 * the key is the ViewONE configuration setting and the value is the corresponding Daeja key
	 */
	private static Map<String,String> proMap = new HashMap<String, String>();
	
	/**
	 * service settings that are not copied into the service custom settings
	 */
	private static Set<String> serviceExclude = new HashSet<String>();
	
	/**
	 * applet settings that are not copied into the pro custom settings
	 */
	private static Set<String> proExclude = new HashSet<String>();
	
	/** 
	 * map portions of the configuration settings to predefined keys that should be set on the Daeja platform.
	 * the key is the ViewONE configuration setting and the value is the actual platform key
	 */
	private static Map<String, String> platformMap = new HashMap<String, String>();
	private static Map<String, String> virtualMap = new HashMap<String, String>();
	
	static {
		// dcpro properties
		proMap.put(DAEJA_VIEWONEPRO_ROUTE_DOCS, "routeDocs");		
		proMap.put(DAEJA_VIEWONEPRO_SCALE, "scale");
		proMap.put(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP, "customAnnotationToolTip");
		proMap.put(DAEJA_VIEWONEPRO_FILE_BUTTONS, "fileButtons");
		proMap.put(DAEJA_VIEWONEPRO_FILE_KEYS, "fileKeys");
		proMap.put(DAEJA_VIEWONEPRO_FILE_MENUS, "fileMenus");
		proMap.put(DAEJA_VIEWONEPRO_PRINT_BUTTONS, "printButtons");
		proMap.put(DAEJA_VIEWONEPRO_PRINT_KEYS, "printKeys");
		proMap.put(DAEJA_VIEWONEPRO_PRINT_MENUS, "printMenus");
		proMap.put(DAEJA_VIEWONEPRO_INVERT_BUTTONS, "invertButtons");
		// The help URL uses the same key in the applet file as in this configuration.
		proMap.put(DAEJA_VIEWONEPRO_HELP_URL, DAEJA_VIEWONEPRO_HELP_URL);
		proMap.put(DAEJA_VIEWONEPRO_IMAGE_STAMP_RESOURCE_CONTEXT, "imageStampResourceContext");
		
        // Determine appropriate Daeja settings to use as the initial state for our custom boxes.
        // We will want to copy any settings not in this list to custom.
		proExclude.add("trace");
		proExclude.add("traceNet");
		proExclude.add("traceAnnotation");	
		
		serviceExclude.add("trace");
		serviceExclude.add("traceNet");
		serviceExclude.add("logFile");
		serviceExclude.add("cacheRoot");
		serviceExclude.add("sessionCookieList");
		
		// boolean settings
		booleanSettings.add(DAEJA_VIEWONEPRO_STREAM_PDF);
		booleanSettings.add(DAEJA_VIEWONEPRO_STREAM_TIFF);
		booleanSettings.add(DAEJA_VIEWONEPRO_ROUTE_DOCS);
		booleanSettings.add(DAEJA_VIEWONEPRO_FILE_BUTTONS);
		booleanSettings.add(DAEJA_VIEWONEPRO_FILE_MENUS);
		booleanSettings.add(DAEJA_VIEWONEPRO_PRINT_BUTTONS);
		booleanSettings.add(DAEJA_VIEWONEPRO_PRINT_MENUS);
		booleanSettings.add(DAEJA_VIEWONEPRO_INVERT_BUTTONS);
		booleanSettings.add(DAEJA_VIEWONEPRO_FILE_KEYS);
		booleanSettings.add(DAEJA_VIEWONEPRO_PRINT_KEYS);
		booleanSettings.add(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP_USE_PREDEFINED);
		booleanSettings.add(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED);
		
		// platform properties
		platformMap.put(DAEJA_STREAMER_CACHE_ROOT, "streamer.cacheRoot");
		platformMap.put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP, "virtual.customAnnotationToolTip");
		platformMap.put(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT, "virtual.imageStampResourceContext");
		// These settings are copied to the platform under the same key.
		platformMap.put(DAEJA_PROTOCOL_HANDLER_PKGS, DAEJA_PROTOCOL_HANDLER_PKGS);
		platformMap.put(DAEJA_AUTO_REDACT_URL_PROTOTYPE, DAEJA_AUTO_REDACT_URL_PROTOTYPE);
		platformMap.put(DAEJA_ANNOTATIONS_URL_PROTOTYPE, DAEJA_ANNOTATIONS_URL_PROTOTYPE);
		platformMap.put(DAEJA_SAVE_ANNOTATIONS_URL_PROTOTYPE, DAEJA_SAVE_ANNOTATIONS_URL_PROTOTYPE);
		platformMap.put(DAEJA_DOC_URL_PROTOTYPE, DAEJA_DOC_URL_PROTOTYPE);
		platformMap.put(DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE, DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE);
		
		// On the Virtual path these settings use the bare applet key names instead of the
		// "virtual." platform keys in platformMap.
		virtualMap.put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP, "customAnnotationToolTip");
		virtualMap.put(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT, "imageStampResourceContext");
	}
	
	private static final Map<String, String> defaultsMap;
	
	/**
	 * tracks whether the ProJSP should be regenerated
	 */
	private boolean _replaceProJSP = true;
	
	// a map containing the default values of the ViewONE settings that have a default value.
	static {
		// The anonymous HashMap subclass is wrapped unmodifiable, so the defaults cannot change
		// after class initialization; its serialVersionUID is there because the subclass inherits
		// Serializable from HashMap.
		defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
			private static final long serialVersionUID = 3921161106611483001L;
			{
				// boolean settings
				put(DAEJA_VIEWONEPRO_STREAM_PDF, "true");
				put(DAEJA_VIEWONEPRO_STREAM_TIFF, "true");
			
        		// Single-valued properties that come from the "platform" section of the properties file
				put(DAEJA_STREAMER_CACHE_ROOT, DaejaConfigFileUtil.getProperty("streamer.cacheRoot"));
			
				// These properties may come from ViewONE defaults or the platform file depending on whether a custom tooltip has been provided
				put(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP_USE_PREDEFINED, "true");
				put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED, "true");
				
				// constant properties
				put(DAEJA_PROTOCOL_HANDLER_PKGS, "com.ibm.ecm.protocol");
				put(DAEJA_DOC_URL_PROTOTYPE, "icn://${repositoryId}/getContent?repositoryId=${repositoryId}&docid=${docid}&originalDocURL=${originalDocURL}");
				put(DAEJA_ANNOTATIONS_URL_PROTOTYPE, "icn://${repositoryId}/getAnnotations?repositoryId=${repositoryId}&docid=${docid}&originalDocURL=${originalDocURL}");
				put(DAEJA_AUTO_REDACT_URL_PROTOTYPE, "icn://${repositoryId}/getBurnInRedactions?repositoryId=${repositoryId}&docid=${docid}&originalDocURL=${originalDocURL}");
				put(DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE, "true");
			}
		});
	}
	
	public ViewOneConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix,id);
	}
	
	public void load() {
		// The defaults are this class's unmodifiable static map, shared by every instance, and are
		// set before super.load() runs.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;

		// copy all of the overriding properties
		super.load();
		
		// Load the virtual settings that belong with the ViewOne object
		loadVirtualCustomDefaults();

		for (Map.Entry<String, String> entry : proMap.entrySet()) {
			String propName = entry.getKey();
			// The default for each mapped setting is the applet property under its Daeja name;
			// proScale, for example, defaults to the applet's "scale" value.
			setDefaultValue(propName, DaejaConfigFileUtil.getAppletProperty(entry.getValue()));   // save default to facilitate simpler access later
		}
		
		// If the ViewOne configuration object does not contain the "custom" settings, import them.
		if (properties.getProperty(DAEJA_VIEWONEPRO_CUSTOM_SETTINGS) == null) {
			importProConfiguration();        // creates custom JSON and defaults
		}
		
		if (properties.getProperty(DAEJA_STREAMER_CUSTOM_SETTINGS) == null) {
			importServiceConfiguration(DAEJA_STREAMER_CUSTOM_SETTINGS, DaejaConfigFileUtil.getStreamerPropertyKeySet(), "streamer");
		}
		
		if (properties.getProperty(DAEJA_REDACTION_CUSTOM_SETTINGS) == null) {
			importServiceConfiguration(DAEJA_REDACTION_CUSTOM_SETTINGS, DaejaConfigFileUtil.getRedactionPropertyKeySet(), "redact");
		}
		
		// If not set, the predefined tooltip is used when no custom tooltip has been provided.
		if (properties.getProperty(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP_USE_PREDEFINED) == null || properties.getProperty(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP_USE_PREDEFINED).isEmpty()) {
			boolean predefinedTooltip = properties.getProperty(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP) == null 
					|| properties.getProperty(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP).isEmpty();
			properties.setProperty(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP_USE_PREDEFINED, Boolean.toString(predefinedTooltip));
		}			
		if (properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED) == null || properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED).isEmpty()) {
			boolean predefinedTooltip = properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP) == null
					||  properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP).isEmpty();
			properties.setProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED, Boolean.toString(predefinedTooltip));
		}			
	}
	
	public String getObjectType() {
		return "viewOne";
	}
	
	/**
	 * Only keys in booleanSettings are typed Boolean; all others, including proScale, are strings.
	 */
	protected Class getDataType(String key) {
		if (booleanSettings.contains(key))
			return Boolean.class;
		return String.class;
	}
	
	/**
	 * imports the applet settings that are not already mapped or excluded into the pro custom settings
	 */
	@SuppressWarnings("unchecked")
	private void importProConfiguration() {
		JSONObject json = null;
		
		// Loop over all of the possible settings in the Daeja properties.  For each that wasn't already enabled, store in custom
		// and set the appropriate default in the configuration.
		for (Iterator iter = DaejaConfigFileUtil.getAppletPropertyKeySet().iterator(); iter.hasNext();) {
			String key = (String)iter.next();
			// containsValue compares against the Daeja key, not the configuration key, so applet
			// keys that already have their own field (for example "scale" behind proScale) stay
			// out of the custom JSON, as do the trace keys in proExclude. With applet keys scale,
			// trace and foo, the result is {"foo": applet value of foo}.
			if (!proMap.containsValue(key) && !proExclude.contains(key)) {
				// Created lazily, so an applet key set with nothing left to copy yields null
				// rather than "{}".
				if (json == null) {
					json = new JSONObject();
				}
				json.put(key, DaejaConfigFileUtil.getAppletProperty(key));
			}
		}
		
		if (json != null) {
			setDefaultValue(DAEJA_VIEWONEPRO_CUSTOM_SETTINGS, json.toString());   // since these are loaded from the Daeja configuration set the default to the value
		} else if (getProCustomSettings() == null) {
			_replaceProJSP = false;				// Otherwise if the custom settings are empty, we will not want to regenerate the ProJSP by default.
		}
	}
	
	@SuppressWarnings("unchecked")
	private void importServiceConfiguration(String serviceCustomKey, Set defaultKeySet, String keyPrefix) {
		// Repeats the check made in load(); an existing value, even an empty one, is never
		// replaced.
		if (properties.getProperty(serviceCustomKey) == null) {  // only process if no existing value
			JSONObject json = null;
			for (Iterator iter = defaultKeySet.iterator(); iter.hasNext();) {
				String key = (String)iter.next();
				// The excluded keys include cacheRoot; the streamer cache root is carried by its
				// own streamerCacheRoot setting through platformMap.
				if (!serviceExclude.contains(key)) {       // skip over the excluded settings
					if (json == null) {
						json = new JSONObject();
					}
					// Values are read with the section prefix: key foo under prefix "streamer"
					// reads streamer.foo.
					json.put(key, DaejaConfigFileUtil.getProperty(keyPrefix + '.' + key));
				}
			}

			if (json != null) {
				setDefaultValue(serviceCustomKey, json.toString());   // since these are loaded from the Daeja configuration set the default to the value
			}
		}
	}
	
	private void loadVirtualCustomDefaults() {
		boolean modifiedCustom = false;
		// Missing or unparseable settings come back as an empty object, never null.
		JSONObject json = getJSONObject(DAEJA_VIRTUAL_CUSTOM_SETTINGS);
		
		// Explicitly set the default values for some of the settings
		modifiedCustom = setDefaultValue(json, "modifiedDocumentCheckMethod", "uniqueid");
		modifiedCustom |= setDefaultValue(json, "fileButtons", "false");
				
		 // Writing back only on change leaves a stored string untouched when both keys are already
		 // present. If the stored JSON failed to parse, getJSONObject returned an empty object,
		 // both defaults are added, and the stored string is replaced by JSON holding just those
		 // two entries.
		 if (modifiedCustom) {
			 properties.setProperty(DAEJA_VIRTUAL_CUSTOM_SETTINGS, json.toString());
		 }
	}
	
	@SuppressWarnings("unchecked")
	private boolean setDefaultValue(JSONObject json, String key, String value) {
		boolean ret;
		
		// ret holds whether the key already existed; an existing value is never overwritten.
		if (!(ret = json.containsKey(key))) {
			json.put(key, value);
		}
		// True only when the default was added, meaning the JSON changed and must be written back.
		return ret == false;
	}
	
	private JSONObject getJSONObject(String propKey) {
		JSONObject json = null;
        // A null value gives an empty object, and so does unparseable JSON; no error reaches the
        // caller.
        String jsonString = properties.getProperty(propKey);
        try {
            if (jsonString != null)
                json = JSONObject.parse(jsonString);
            else
                json = new JSONObject();
        } catch (IOException ioe) {
            json = new JSONObject();
        }
        
        return json;
	}
	
	/**
	 * Stays true unless the pro import found nothing to copy and no custom settings were stored.
	 */
	public boolean replaceProJSP() {
		return _replaceProJSP;
	}
	
	public boolean getDaejaStreamPDF() {
		return getBooleanPropertyValue(DAEJA_VIEWONEPRO_STREAM_PDF);
	}
	
	public void setDaejaStreamPDF(boolean daejaStreamPDF) {
		// Stored as the text "true" or "false"; getDataType reports these keys as Boolean.
		properties.setProperty(DAEJA_VIEWONEPRO_STREAM_PDF, Boolean.toString( daejaStreamPDF));
	}
	
	public boolean getDaejaStreamTIFF() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_STREAM_TIFF);
	}
	
	public void setDaejaStreamTIFF(boolean daejaStreamTIFF) {
		properties.setProperty(DAEJA_VIEWONEPRO_STREAM_TIFF, Boolean.toString(daejaStreamTIFF));
	}
	
	public boolean getProRouteDocs() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_ROUTE_DOCS);
	}
	
	public void setProRouteDocs(boolean proRouteDocs) {
		properties.setProperty(DAEJA_VIEWONEPRO_ROUTE_DOCS, Boolean.toString(proRouteDocs));
	}

	public String getProScale() {
		return properties.getProperty(DAEJA_VIEWONEPRO_SCALE);
	}
	
	public void setProScale( String proScale) {
		properties.setProperty(DAEJA_VIEWONEPRO_SCALE, proScale);
	}

	public boolean getProFileButtons() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_FILE_BUTTONS);
	}
	
	public void setProFileButtons( boolean proFileButtons) {
		properties.setProperty(DAEJA_VIEWONEPRO_FILE_BUTTONS, Boolean.toString( proFileButtons));
	}
	
	public boolean getProFileMenus() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_FILE_MENUS);
	}
	
	public void setProFileMenus( boolean proFileMenus) {
		properties.setProperty(DAEJA_VIEWONEPRO_FILE_MENUS, Boolean.toString( proFileMenus));
	}
	
	public boolean getProPrintButtons() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_PRINT_BUTTONS);
	}
	
	public void setProPrintButtons( boolean proPrintButtons) {
		properties.setProperty(DAEJA_VIEWONEPRO_PRINT_BUTTONS, Boolean.toString( proPrintButtons));
	}
	
	public boolean getProPrintMenus() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_PRINT_MENUS);
	}
	
	public void setProPrintMenus( boolean proPrintMenus) {
		properties.setProperty(DAEJA_VIEWONEPRO_PRINT_MENUS, Boolean.toString( proPrintMenus));
	}
	
	public boolean getProInvertButtons() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_INVERT_BUTTONS);
	}
	
	public void setProInvertButtons( boolean proInvertButtons) {
		properties.setProperty(DAEJA_VIEWONEPRO_INVERT_BUTTONS, Boolean.toString( proInvertButtons));
	}
	
	public boolean getProFileKeys() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_FILE_KEYS);
	}
	
	public void setProFileKeys( boolean proFileKeys) {
		properties.setProperty(DAEJA_VIEWONEPRO_FILE_KEYS, Boolean.toString( proFileKeys));
	}
	
	public boolean getProPrintKeys() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_PRINT_KEYS);
	}
	
	public void setProPrintKeys( boolean proPrintKeys) {
		properties.setProperty(DAEJA_VIEWONEPRO_PRINT_KEYS, Boolean.toString( proPrintKeys));
	}

	/**
	 * returns the custom tooltip as it was set in the configuration.
	 * 
	 * @return The custom tooltip
	 */
	public String getProCustomTooltip() {
		return properties.getProperty(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP);
	}
	
	public void setProCustomTooltip( String customAnnotationToolTip) {
		properties.setProperty(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP, customAnnotationToolTip);
	}
	
	public boolean getProCustomTooltipUsePredefined() {
		return this.getBooleanPropertyValue(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP_USE_PREDEFINED);
	}
	
	public void setProCustomTooltipUsePredefined(boolean proCustomTooltipUsePredeinfed)
	{
		properties.setProperty(DAEJA_VIEWONEPRO_CUSTOM_TOOLTIP_USE_PREDEFINED, Boolean.toString(proCustomTooltipUsePredeinfed));
	}
	
	public String getProHelpUrl() {
		return properties.getProperty(DAEJA_VIEWONEPRO_HELP_URL);
	}
	
	public void setProHelpUrl(String helpUrl) {
        properties.setProperty(DAEJA_VIEWONEPRO_HELP_URL, helpUrl);
	}
	
	
	public String getProImageStampResourceContext() {
		return properties.getProperty(DAEJA_VIEWONEPRO_IMAGE_STAMP_RESOURCE_CONTEXT);
	}
	
	public void setProImageStampResourceContext(String proImageStampResourceContext) {
        properties.setProperty(DAEJA_VIEWONEPRO_IMAGE_STAMP_RESOURCE_CONTEXT, proImageStampResourceContext);
	}
	
	/**
	 * contains any additional custom settings that were not already defined in the JSP
	 * @return the custom settings as a JSON string
	 */
	public String getProCustomSettings() {
		return properties.getProperty(DAEJA_VIEWONEPRO_CUSTOM_SETTINGS);
	}
	
	public void setProCustomSettings(String proCustomSettings) {
        properties.setProperty(DAEJA_VIEWONEPRO_CUSTOM_SETTINGS, proCustomSettings);
	}
	
	public String getStreamerCacheRoot() {
		return properties.getProperty(DAEJA_STREAMER_CACHE_ROOT);
	}

	public void setStreamerCacheRoot(String streamerCacheRoot) {
        properties.setProperty(DAEJA_STREAMER_CACHE_ROOT, streamerCacheRoot);
	}
	
	public String getStreamerCustomSettings() {
		return properties.getProperty(DAEJA_STREAMER_CUSTOM_SETTINGS);
	}
	
	public void setStreamerCustomSettings(String streamerCustomSettings) {
        properties.setProperty(DAEJA_STREAMER_CUSTOM_SETTINGS, streamerCustomSettings);
	}
	
	public String getRedactionCustomSettings() {
		return properties.getProperty(DAEJA_REDACTION_CUSTOM_SETTINGS);
	}
	
	public void setRedactionCustomSettings(String redactionCustomSettings) {
        properties.setProperty(DAEJA_REDACTION_CUSTOM_SETTINGS, redactionCustomSettings);
	}
	
	public String getVirtualCustomTooltip() {
		return properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP);
	}
	
	public void setVirtualCustomTooltip(String virtualCustomAnnotationTooltip) {
        properties.setProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP, virtualCustomAnnotationTooltip);
	}
	
	public boolean getVirtualCustomTooltipUsePredefined() {
		return this.getBooleanPropertyValue(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED);
	}
	
	public void setVirtualCustomTooltipUsePredefined(boolean virtualCustomTooltipUsePredefined)
	{
		properties.setProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED, Boolean.toString(virtualCustomTooltipUsePredefined));
	}
	
	public String getVirtualImageStampResourceContext() {
		return properties.getProperty(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT);
	}
	
	public void setVirtualImageStampResourceContext(String virtualImageStampResourceContext) {
        properties.setProperty(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT, virtualImageStampResourceContext);
	}
	
	public String getVirtualCustomSettings() {
		return properties.getProperty(DAEJA_VIRTUAL_CUSTOM_SETTINGS);
	}
	
	public void setVirtualCustomSettings(String virtualCustomSettings) {
        properties.setProperty(DAEJA_VIRTUAL_CUSTOM_SETTINGS, virtualCustomSettings);
	}
		
	/**
	 * Transfers a set of properties corresponding to the ViewONE pro and service integration to the target platform properties object.
	 * 
	 * @param properties the map used for storing the properties
	 */
	public void transferViewonePlatformProperties(Properties properties, boolean virtualOnly, Logger.LoggingContext loggingContext) {
		final String sourceMethod = "transferViewonePlatformProperties";
		Logger.logEntry(this, sourceMethod, loggingContext);
		
		// The Virtual path puts the fixed settings and the virtual custom JSON under bare keys,
		// but the redaction JSON still gets the "redact." prefix; the services path prefixes all
		// three custom sections.
		if (virtualOnly) {
			Logger.logDebug(this, sourceMethod, loggingContext, "Transferring ViewONE Virtual configuration.");
			// Fixed settings are written first, so a custom entry with the same final key
			// overwrites them; a "customAnnotationToolTip" entry in the virtual custom JSON
			// replaces the mapped virtual tooltip.
			transferFixedSettings(properties, virtualMap, loggingContext);
			transferPlaformCustomSettings(properties, getVirtualCustomSettings(), null, virtualOnly, loggingContext);
			transferPlaformCustomSettings(properties, getRedactionCustomSettings(), "redact", virtualOnly, loggingContext);
		} else {
			Logger.logDebug(this, sourceMethod, loggingContext, "Transferring ViewONE services configuration.");
			transferFixedSettings(properties, platformMap, loggingContext);
			// A streamer custom entry named cacheRoot becomes streamer.cacheRoot and replaces the
			// fixed value written just before.
			transferPlaformCustomSettings(properties, getStreamerCustomSettings(), "streamer", virtualOnly, loggingContext);
			transferPlaformCustomSettings(properties, getRedactionCustomSettings(), "redact", virtualOnly, loggingContext);
			transferPlaformCustomSettings(properties, getVirtualCustomSettings(), "virtual", virtualOnly, loggingContext);
		}
		
		Logger.logExit(this, sourceMethod, loggingContext);
	}

	private void transferFixedSettings(Properties properties, Map<String,String> transferMap, Logger.LoggingContext loggingContext) {
		final String sourceMethod = "transferFixedSettings";
		
		for (Iterator<String> iter = transferMap.keySet().iterator(); iter.hasNext();) {
			String configKey = iter.next();
			String platformKey = transferMap.get(configKey);		// get mapping between the view one setting and the corresponding platform setting

			// Source is this object's store; the target is the parameter.
			String platformValue = (String)this.properties.get(configKey);
			// Both maps route the virtual tooltip key through this check, so it is skipped
			// whenever the predefined tooltip is in use.
			if (platformValue != null && checkVirtualCustomTooltipSettings(configKey, platformValue)) {
				Logger.logDebug(this, sourceMethod, loggingContext, "Transferring setting: " + platformKey + '=' + platformValue);
				properties.put(platformKey, platformValue);
			}
		}
	}
	
	/**
	 * Checks whether a setting should be transferred.  The virtual custom tooltip is only transferred
	 * if the predefined tooltip is not in use; any other setting is transferred if its value is not empty.
	 * 
	 * @param key the ViewONE configuration key
	 * @param value the value for the configuration key
	 * @return whether the value is valid and should be transferred
	 */
	private boolean checkVirtualCustomTooltipSettings(String key, String value) {
		if (!key.equals(DAEJA_VIRTUAL_CUSTOM_TOOLTIP)) {
			return value.length() > 0;
		}
		if (getVirtualCustomTooltipUsePredefined()) {    // if using the predefined value, don't specify
			return false;
		}			
		// An empty virtual tooltip also reaches here and is transferred; only the other keys need
		// a non-empty value.
		return true;
	}

	/**
	 * determines whether the key should be skipped because the corresponding setting
	 * is only used on the server-side.  Keys are only skipped when transferring the Virtual settings.
	 * @param configKey the custom setting key
	 * @param virtualOnly whether only the Virtual settings are being transferred
	 * @return whether the setting is server-side only
	 */
	private boolean isServerOnly(String configKey, boolean virtualOnly) {
		boolean serverOnly = false;
		
		// Host, URL remapping, cache root and protocol handler settings are left out of the Virtual settings
		if (configKey != null && virtualOnly) {
			String lcKey = configKey.toLowerCase();
			// Matching is case-insensitive; host and URL-remap keys match by prefix (so
			// "InternalHostName" is skipped), while cacheroot and protocol.handler.pkgs must match
			// exactly.
			if (lcKey.startsWith("internalhost") || lcKey.startsWith("externalhost") || 
							lcKey.startsWith("remaphost") || lcKey.startsWith("urlremap") ||  
							lcKey.equals("cacheroot") || lcKey.equals("protocol.handler.pkgs")) {
				serverOnly = true;
			}
		}
		
		return serverOnly;
	}
	
	/**
	 * Transfers the settings defined within a JSON string with a key and associated value.  The optional prefix is added to the start of each
	 * key, separated by a dot, to construct the full setting.
	 * 
	 * @param properties the map used for storing the properties
	 * @param jsonString the string containing the associated JSON data
	 * @param prefix the optional prefix string
	 */
	private void transferPlaformCustomSettings(Properties properties, String jsonString, String prefix, boolean virtualOnly, Logger.LoggingContext loggingContext) {
		final String sourceMethod = "transferPlaformCustomSettings";
		
		// Null or empty JSON transfers nothing; valid JSON that is not an object, such as an
		// array, is ignored without logging.
		if (jsonString != null && jsonString.length() > 0) {
			try {
				JSONArtifact jsonArtifact = JSON.parse(jsonString);
				if (jsonArtifact instanceof JSONObject) {
					JSONObject customSettings = (JSONObject)jsonArtifact;
					
					for (@SuppressWarnings("rawtypes") Iterator iter = customSettings.keySet().iterator(); iter.hasNext();) {
						String configKey = (String)iter.next();
						
						if (!isServerOnly(configKey, virtualOnly)) {
							// With prefix "streamer" and key foo the platform key is streamer.foo;
							// a null prefix keeps the key unchanged.
							String qualifiedKey = prefix != null ? prefix + '.' + configKey : configKey;
							
							String customValue = (String)customSettings.get(configKey);
							Logger.logDebug(this, sourceMethod, loggingContext, "Transferring custom setting: " + qualifiedKey + '=' + customValue);
							properties.put(qualifiedKey, customValue);
						} else {
							Logger.logDebug(this, sourceMethod, loggingContext, "Skipping server-side only setting: " + configKey);
						}
					}
				}
			} catch (IOException ioe) {
				Logger.logError(this, sourceMethod, loggingContext, ioe);
			}
		}		
	}
}
