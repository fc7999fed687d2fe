/*
 * Holds the viewer's settings as string properties, fills in defaults when loaded, and copies
 * chosen settings into a caller's Properties for either the server-side streaming service or the
 * browser-side virtual viewer. load() installs a static defaults map, runs the parent load, then
 * sets the protocol URL prototypes, adds a default entry to the virtual custom-settings JSON,
 * seeds streamer custom settings from the property file, and works out the predefined-tooltip
 * flag. transferViewonePlatformProperties chooses platformMap or virtualMap to copy fixed settings
 * under their target key names. It then parses the matching custom-settings JSON and copies each
 * entry, dropping server-only keys when the target is the virtual viewer. The static sets and maps
 * are filled once by static initializers and shared by every instance.
 */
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
 * Stores configuration data for the ViewOne Applet.
 */
public class ViewOneConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -989580893318393355L;

	private static final String DAEJA_STREAMER_CACHE_ROOT = "streamerCacheRoot";
	private static final String DAEJA_STREAMER_CUSTOM_SETTINGS = "streamerCustomSettings";

	private static final String DAEJA_VIRTUAL_CUSTOM_TOOLTIP = "virtualCustomTooltip";
	private static final String DAEJA_VIRTUAL_FILE_BUTTONS = "virtualFileButtons";
	private static final String DAEJA_VIRTUAL_PRINT_BUTTONS = "virtualPrintButtons";
	private static final String DAEJA_VIRTUAL_INVERT_BUTTONS = "virtualInvertButtons";
	private static final String DAEJA_VIRTUAL_License_File_Path = "virtualLicenseFilePath";
	private static final String DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT = "virtualImageStampResourceContext";
	private static final String DAEJA_VIRTUAL_CUSTOM_SETTINGS = "virtualCustomSettings";
	private static final String DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED = "virtualCustomTooltipUsePredefined";
	
	private static final String DAEJA_PROTOCOL_HANDLER_PKGS = "protocol.handler.pkgs";
	private static final String DAEJA_AUTO_REDACT_URL_PROTOTYPE = "autoRedactAnnotationsURLPrototype";
	private static final String DAEJA_PASS_THROUGH_AUTO_REDACT_URL_PROTOTYPE = "passThroughAutoRedactAnnotationsURLPrototype";
	private static final String DAEJA_ANNOTATIONS_URL_PROTOTYPE = "annotationsURLPrototype";
	private static final String DAEJA_SAVE_ANNOTATIONS_URL_PROTOTYPE = "annotationsSaveURLPrototype";
	private static final String DAEJA_DOC_URL_PROTOTYPE = "docURLPrototype";

	private static final String DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE = "continueOnConfigurationFilterFailure";
	
	//The following booleans control whether the protocol handler and save URL prototypes will be used at runtime.
	public static final boolean ENABLE_PROTOCOL_HANDLER = true;
	public static final boolean ENABLE_PROTOCOL_SAVE_HANDLER = false;	
	
	/**
	 * Keys that getDataType reports as Boolean; every other key is reported as String.
	 */
	private static Set<String> booleanSettings = new HashSet<String>();
	
	/**
	 * Property-file keys that importServiceConfiguration leaves out of the generated streamer
	 * custom-settings JSON.
	 */
	private static Set<String> serviceExclude = new HashSet<String>();
	static {
		serviceExclude.add("trace");
		serviceExclude.add("traceNet");
		serviceExclude.add("logFile");
		serviceExclude.add("cacheRoot");
		serviceExclude.add("sessionCookieList");
	}
	
	static {
		booleanSettings.add("virtualCustomTooltipUsePredefined");
		booleanSettings.add("virtualFileButtons");
		booleanSettings.add("virtualPrintButtons");
		booleanSettings.add("virtualInvertButtons");
	}

	/**
	 * Maps each configuration key to the key name written into the target Properties for the
	 * services side. Most keys map to themselves; a few are renamed, e.g. streamerCacheRoot is
	 * written as cacheRoot.
	 */
	private static Map<String,String> platformMap = new HashMap<String,String>();
	/**
	 * Same role for the virtual viewer. Unlike platformMap it holds the three button flags, and it
	 * leaves out the URL prototypes, cache root and license path.
	 */
	private static Map<String,String> virtualMap = new HashMap<String,String>();
	
	static {
		platformMap.put(DAEJA_PROTOCOL_HANDLER_PKGS,DAEJA_PROTOCOL_HANDLER_PKGS);
		platformMap.put(DAEJA_AUTO_REDACT_URL_PROTOTYPE,DAEJA_AUTO_REDACT_URL_PROTOTYPE);
		platformMap.put(DAEJA_PASS_THROUGH_AUTO_REDACT_URL_PROTOTYPE,DAEJA_PASS_THROUGH_AUTO_REDACT_URL_PROTOTYPE);
		platformMap.put(DAEJA_ANNOTATIONS_URL_PROTOTYPE,DAEJA_ANNOTATIONS_URL_PROTOTYPE);		
		platformMap.put(DAEJA_SAVE_ANNOTATIONS_URL_PROTOTYPE,DAEJA_SAVE_ANNOTATIONS_URL_PROTOTYPE);		
		platformMap.put(DAEJA_DOC_URL_PROTOTYPE,DAEJA_DOC_URL_PROTOTYPE);
		platformMap.put(DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE,DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE);
		platformMap.put(DAEJA_STREAMER_CACHE_ROOT,"cacheRoot");
		platformMap.put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP,"customAnnotationToolTip");
		platformMap.put(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT,"imageStampResourceContext");
		platformMap.put(DAEJA_VIRTUAL_License_File_Path,"licensePath");
		
		virtualMap.put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP,"customAnnotationToolTip");
		virtualMap.put(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT,"imageStampResourceContext");
		virtualMap.put(DAEJA_VIRTUAL_FILE_BUTTONS,"fileButtons");
		virtualMap.put(DAEJA_VIRTUAL_PRINT_BUTTONS,"printButtons");
		virtualMap.put(DAEJA_VIRTUAL_INVERT_BUTTONS,"invertButtons");
		
	}
	
	/**
	 * Assigned only here and read only by replaceProJSP, so that method returns true.
	 */
	private boolean _replaceProJSP = true;

	/**
	 * Read-only defaults handed to the parent on each load. The cache root default comes from the
	 * property file's cacheRoot entry and is read once, when the class initializes.
	 */
	private static final Map<String, String> defaultsMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {
				private static final long serialVersionUID = 3921161106611483001L;
				{
					put(DAEJA_STREAMER_CACHE_ROOT,
							DaejaConfigFileUtil.getProperty("cacheRoot"));
					put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED, "true");
					put(DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE, "true");
				}
			});

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *            commons configuration
	 * @param prefix
	 *            property prefix
	 * @param id
	 *            configuration ID
	 */
	public ViewOneConfig(Configuration configuration, String prefix, String id) {
		super(configuration, prefix, id);
	}

	@Override
	public void load() {
		
		// Set before the parent load runs, so that load happens with these defaults in place.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		
		super.load();
		
		// These steps run after the stored values are loaded, so their values are applied last.
		loadProtocolUrlPrototypes();

		loadVirtualCustomDefaults();
		
		// Only when no streamer custom settings were loaded are they built from the keys of the
		// streamer property file.
		if (properties.getProperty(DAEJA_STREAMER_CUSTOM_SETTINGS) == null) {
			importServiceConfiguration(DAEJA_STREAMER_CUSTOM_SETTINGS,
					DaejaConfigFileUtil.getStreamerPropertyKeySet());	
		}

		// A missing or empty flag is derived from the tooltip text: true when there is no custom
		// tooltip, false otherwise. For example, a tooltip of "Note" stores "false".
		if (properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED) == null ||
			properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED).isEmpty()){
			boolean usePrefinedToolTip = (properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP) == null ||
					properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP).isEmpty());
			properties.setProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED,
					Boolean.toString(usePrefinedToolTip));			
		}
	}

	/**
	 * Returns a name that will be used as the value for the
	 * type field in the JSON object.
	 * 
	 * @return the name of the object type
	 */
	public String getObjectType() {
		return "viewOne";
	}

	/**
	 * getDataType(key) method returns the data type for the key. These values
	 * sent to the client.
	 * 
	 * @param key
	 *            the key to find the data type for
	 * @return the data type class (Javascript)
	 */
	protected Class getDataType(String key) {

		// Membership in booleanSettings decides the type, so a new boolean setting must be added
		// to that set to be reported as Boolean.
		if (booleanSettings.contains(key)) {
			return Boolean.class;
		} else {
			// we return all the values in the configuration file as string
			return String.class;
		}
	}

	/**
	 * Builds a JSON object from each key in defaultKeySet that is not in serviceExclude, with its
	 * value taken from the property file, and passes its text to setDefaultValue. For example,
	 * trace and cacheRoot are skipped. If the set is empty or every key is excluded, nothing is
	 * set.
	 */
	private void importServiceConfiguration(String serviceCustomKey,
			Set defaultKeySet) {

		if (properties.getProperty(serviceCustomKey) == null) {

			// No custom setting yet for this provider.
			// Generate from defaults.
			JSONObject jsonObject = null;

			Iterator i = defaultKeySet.iterator();
			while (i.hasNext()) {

				String key = (String) i.next();

				if (!serviceExclude.contains(key)) {

					// The object is created on first use, so an empty result leaves jsonObject
					// null and the default unset.
					if (jsonObject == null) {
						jsonObject = new JSONObject();
					}

					jsonObject.put(key,
							DaejaConfigFileUtil.getProperty(key));
				}
			}

			if (jsonObject != null) {
				setDefaultValue(serviceCustomKey, jsonObject.toString());
			}
		}
	}

	/**
	 * ENABLE_PROTOCOL_HANDLER is a constant true, so these prototypes are set on every load. Each
	 * keeps the %{originalDocURL} placeholder as literal text.
	 */
	private void loadProtocolUrlPrototypes() {
		if (ENABLE_PROTOCOL_HANDLER) {
			setProperty(DAEJA_PROTOCOL_HANDLER_PKGS, "com.ibm.ecm.protocol");
			setProperty(DAEJA_DOC_URL_PROTOTYPE, "icn://localhost/getContent?originalDocURL=%{originalDocURL}");
			setProperty(DAEJA_ANNOTATIONS_URL_PROTOTYPE, "icn://localhost/getAnnotations?originalDocURL=%{originalDocURL}");
			setProperty(DAEJA_AUTO_REDACT_URL_PROTOTYPE, "icn://localhost/getBurnInRedactions?originalDocURL=%{originalDocURL}");
			setProperty(DAEJA_PASS_THROUGH_AUTO_REDACT_URL_PROTOTYPE, "icn://localhost/getPassThroughRedactions?originalDocURL=%{originalDocURL}");
		}
		
	}

	
	/**
	 * Adds modifiedDocumentCheckMethod=uniqueid to the virtual custom settings only when that key
	 * is absent, and writes the JSON back only if it changed. With no stored settings, the
	 * property becomes {"modifiedDocumentCheckMethod":"uniqueid"}. If the stored text fails to
	 * parse, getJSONObject returns null and nothing is written.
	 */
	private void loadVirtualCustomDefaults(){
		boolean modified = false;
		
		// Want to avoid clobbering any user defined value.
		
		JSONObject jsonObject = getJSONObject(DAEJA_VIRTUAL_CUSTOM_SETTINGS);

		modified = jsonObject != null && setDefaultValue(jsonObject,"modifiedDocumentCheckMethod", "uniqueid");
		
		if (modified){
			properties.setProperty(DAEJA_VIRTUAL_CUSTOM_SETTINGS,
					jsonObject.toString());	
		}		
	}

	/**
	 * Returns true only when it added the key. An existing entry is kept whatever its value, even
	 * null, because only key presence is checked.
	 */
	private boolean setDefaultValue(JSONObject jsonObject, String key,
			String value) {

		boolean containsKey = jsonObject.containsKey(key);

		if (!containsKey) {
			jsonObject.put(key, value);
		}

		return !containsKey;
	}
	
	/**
	 * A missing property yields a new empty object, so callers can add defaults to it. A parse
	 * failure reported as IOException yields null.
	 */
	private JSONObject getJSONObject(String key) {
		
		JSONObject jsonObject = null;
		
		String jsonString = properties.getProperty(key);
		
		try {

			if (jsonString != null) {
				
				jsonObject = (JSONObject) JSONObject.parse(jsonString);
				
			} else {
				
				jsonObject = new JSONObject();
			}

		} catch (IOException ioe) {

			jsonObject = null;
		}

		return jsonObject;
	}

	public boolean replaceProJSP() {
		return _replaceProJSP;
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
		properties.setProperty(DAEJA_STREAMER_CUSTOM_SETTINGS,
				streamerCustomSettings);
	}

	public String getVirtualCustomTooltip() {
		return properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP);
	}

	public void setVirtualCustomTooltip(String virtualCustomTooltip) {
		properties.setProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP,
				virtualCustomTooltip);
	}
	
	public boolean getVirtualCustomTooltipUsePredefined() {
		return getBooleanPropertyValue(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED);
	}

	public void setVirtualCustomTooltipUsePredefined(boolean virtualCustomTooltipUsePredefined) {
		properties.setProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED, Boolean.toString(virtualCustomTooltipUsePredefined));
	}

	public boolean getVirtualFileButtons() {
		return getBooleanPropertyValue(DAEJA_VIRTUAL_FILE_BUTTONS);
	}

	public void setVirtualFileButtons(boolean virtualFileButtons) {
		properties.setProperty(DAEJA_VIRTUAL_FILE_BUTTONS, Boolean.toString(virtualFileButtons));
	}

	public boolean getVirtualPrintButtons() {
		return getBooleanPropertyValue(DAEJA_VIRTUAL_PRINT_BUTTONS);
	}

	public void setVirtualPrintButtons(boolean virtualPrintButtons) {
		properties.setProperty(DAEJA_VIRTUAL_PRINT_BUTTONS, Boolean.toString(virtualPrintButtons));
	}

	public boolean getVirtualInvertButtons() {
		return getBooleanPropertyValue(DAEJA_VIRTUAL_INVERT_BUTTONS);
	}

	public void setVirtualInvertButtons(boolean virtualInvertButtons) {
		properties.setProperty(DAEJA_VIRTUAL_INVERT_BUTTONS, Boolean.toString(virtualInvertButtons));
	}

	public void setVirtualLicenseFilePath(String licensePath) {
		properties.setProperty(DAEJA_VIRTUAL_License_File_Path,licensePath);
	}

	public String getVirtualLicenseFilePath() {
		return properties.getProperty(DAEJA_VIRTUAL_License_File_Path);
	}

	public String getVirtualImageStampResourceContext() {
		return properties.getProperty(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT);
	}
	
	public void setVirtualImageStampResourceContext(String context) {
		properties.setProperty(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT,
				context);
	}
	
	public String getVirtualCustomSettings() {
		return properties.getProperty(DAEJA_VIRTUAL_CUSTOM_SETTINGS);
	}
	
	public void setVirtualCustomSettings(String virtualCustomSettings) {
		properties.setProperty(DAEJA_VIRTUAL_CUSTOM_SETTINGS,
				virtualCustomSettings);
	}

	/**
	 * The properties parameter is the target and shadows the field of the same name. Fixed
	 * settings are copied first and custom settings second, so a custom entry with the same target
	 * key replaces the fixed value.
	 */
	public void transferViewonePlatformProperties(Properties properties,boolean virtualOnly,Logger.LoggingContext loggingContext) {

		String methodName = "transferViewonePlatformProperties";
		Logger.logEntry(this,methodName,loggingContext);

		if (virtualOnly){

			Logger.logDebug(this,methodName,loggingContext,"Transferring ViewONE Virtual configuration.");
			
			transferFixedSettings(properties, virtualMap,loggingContext);
			
			transferPlaformCustomSettings(properties,getVirtualCustomSettings(),virtualOnly,loggingContext);
			
		} else {

			Logger.logDebug(this,methodName,loggingContext,"Transferring ViewONE services configuration.");

			transferFixedSettings(properties, platformMap,loggingContext);

			transferPlaformCustomSettings(properties,getStreamerCustomSettings(),virtualOnly,loggingContext);

		}

		Logger.logExit(this,methodName,loggingContext);
	}

	/**
	 * Reads each value from this object's properties under the configuration key and writes it to
	 * the target under the mapped key. Null values, and values rejected by
	 * checkVirtualCustomTooltipSettings, are skipped.
	 */
	private void transferFixedSettings(Properties properties,Map<String,String> transferMap,Logger.LoggingContext loggingContext) {

		String methodName = "transferFixedSettings";

		String configKey;
		String platformKey;
		String platformValue;

		// Transfer settings.
		Iterator<String> i = transferMap.keySet().iterator();

		while (i.hasNext()) {

			configKey = i.next();
			platformKey = (String) transferMap.get(configKey);

			// The explicit this is needed because the parameter named properties shadows the
			// field.
			platformValue = (String)this.properties.get(configKey);

			if (platformValue != null && checkVirtualCustomTooltipSettings(configKey ,platformValue)){
				Logger.logDebug(this,methodName,loggingContext,"Transferring setting: " + platformKey + "=" + platformValue);
				properties.put(platformKey, platformValue);

			}

		}
	}


	/**
	 * For any key other than the custom tooltip, only non-empty values pass. The tooltip passes
	 * only when the predefined flag is false, even if it is empty; for example, "" with the flag
	 * false is transferred as an empty string.
	 */
	private boolean checkVirtualCustomTooltipSettings(String key, String value) {
		
		if (!key.equals(DAEJA_VIRTUAL_CUSTOM_TOOLTIP)) {
			return  value.length() > 0;
		} else {
			if(getVirtualCustomTooltipUsePredefined())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Returns true only for the virtual viewer. The match ignores case: keys starting with
	 * internalhost, externalhost, remaphost or urlremap, or equal to cacheroot or
	 * protocol.handler.pkgs, count as server-only. For example, "InternalHost2" lowercases to
	 * "internalhost2" and is skipped.
	 */
	private boolean isServerOnly(String configKey,boolean virtualOnly) {

		boolean isServerOnly = false;

		if (configKey != null && virtualOnly){

			String lcKey = configKey.toLowerCase();

			if (lcKey.startsWith("internalhost") || lcKey.startsWith("externalhost") ||
					lcKey.startsWith("remaphost") || lcKey.startsWith("urlremap") || 
					lcKey.equals("cacheroot") || lcKey.equals(DAEJA_PROTOCOL_HANDLER_PKGS)){
				isServerOnly = true;
			}
		}	

		return isServerOnly;
	}

	/**
	 * Does nothing for null or empty text. Parsed JSON that is not an object, such as an array, is
	 * ignored, and a parse IOException is logged, after which nothing is copied.
	 */
	private void transferPlaformCustomSettings(Properties properties,String jsonString,boolean virtualOnly,Logger.LoggingContext loggingContext) {

		String methodName = "transferPlaformCustomSettings";

		if (jsonString != null && jsonString.length() > 0) {

			try {
				JSONArtifact artifact = JSON.parse(jsonString);

				if (artifact instanceof JSONObject) {

					JSONObject customSettings = (JSONObject) artifact;

					// Transfer settings.
					Iterator i = customSettings.keySet().iterator();

					while (i.hasNext()) {

						String configKey = (String) i.next();

						if (!isServerOnly(configKey,virtualOnly)){

							String qualifiedKey = configKey;
							Object rawValue = customSettings.get(configKey);
							// Values are copied as their toString text, so the number 5 becomes
							// "5" and a nested object becomes its JSON text.
							String customValue = (rawValue == null) ? null : rawValue.toString();

							Logger.logDebug(this,methodName,loggingContext,"Transferring custom setting: " + qualifiedKey + "=" + customValue);

							// Null values are logged but not put, because Properties, as a
							// Hashtable, throws NullPointerException on a null value.
							if (customValue != null) {
								properties.put(qualifiedKey, customValue);
							}
						} else {
							Logger.logDebug(this,methodName,loggingContext,"Skipping server-side only setting: " + configKey);
						}

					}
				}
			} catch (IOException ioe) {
				Logger.logError(this,methodName, loggingContext, ioe);
			}
		}
	}
}
