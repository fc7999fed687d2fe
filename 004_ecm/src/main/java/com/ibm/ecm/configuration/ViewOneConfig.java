/*
 * Holds the viewer and streaming-service settings as a properties object, fills in defaults and
 * fixed protocol URL prototypes when loaded, and copies the settings into platform Properties for
 * the viewer alone or for the services. load runs the base load first and then overwrites the
 * protocol prototypes. It then seeds the streamer custom-settings JSON from the config-file
 * helper, adds a custom default, fills in the log file and derives the predefined-tooltip flag.
 * Last, it pulls log and trace settings out of the "navigator" settings configuration. The
 * streamer and viewer custom settings are stored as JSON object text and parsed again on each read
 * or transfer. The static key sets and maps, built once when the class initializes, decide which
 * keys are typed Boolean, which config-file keys are not imported, and how stored keys are renamed
 * for the platform.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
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

public class ViewOneConfig extends ConfigurationObject implements Serializable {

	public static final boolean ENABLE_PROTOCOL_HANDLER = true;
	public static final boolean ENABLE_PROTOCOL_SAVE_HANDLER = false;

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
	private static final String DAEJA_DOC_ID_PROTOTYPE = "docIdPrototype";
	private static final String DAEJA_VIRTUAL_LOG_FILE = "daejaVirtualLogFile";
	private static final String DAEJA_VIRTUAL_LOG_ADD_UNIQUE_FOLDER = "daejaVirtualLogAddUniqueFolder";

	/**
	 * The five keys that getDataType reports as Boolean; their getters read through
	 * getBooleanPropertyValue and their setters store "true" or "false" text.
	 */
	private static Set<String> booleanSettings = new HashSet<String>();
	/**
	 * Config-file keys that importServiceConfiguration leaves out of the seeded streamer JSON;
	 * cacheRoot and logFile instead feed the dedicated streamerCacheRoot and daejaVirtualLogFile
	 * defaults, and the three trace flags reach the JSON only through the settings import.
	 */
	private static Set<String> serviceExclude = new HashSet<String>();
	private static Set<String> proExclude = new HashSet<String>();
	private static Map<String, String> platformMap = new HashMap<String, String>();
	private static Map<String, String> virtualMap = new HashMap<String, String>();

	private boolean _replaceProJSP = true;

	static {
		
		proExclude.add( "trace" );
		proExclude.add( "traceNet" );
		proExclude.add( "traceAnnotation" );

		serviceExclude.add( "trace" );
		serviceExclude.add( "traceNet" );
		serviceExclude.add( "traceAnnotation" );
		serviceExclude.add( "logFile" );
		serviceExclude.add( "cacheRoot" );
		serviceExclude.add( "sessionCookieList" );

		booleanSettings.add(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED);
		booleanSettings.add(DAEJA_VIRTUAL_FILE_BUTTONS);
		booleanSettings.add(DAEJA_VIRTUAL_PRINT_BUTTONS);
		booleanSettings.add(DAEJA_VIRTUAL_INVERT_BUTTONS);
		booleanSettings.add(DAEJA_VIRTUAL_LOG_ADD_UNIQUE_FOLDER);

		/*
		 * Platform configuration mapping. Key is where the data is in this
		 * configuration, value is the key the platform expects.
		 */

		platformMap.put(DAEJA_PROTOCOL_HANDLER_PKGS, DAEJA_PROTOCOL_HANDLER_PKGS);
		platformMap.put(DAEJA_AUTO_REDACT_URL_PROTOTYPE, DAEJA_AUTO_REDACT_URL_PROTOTYPE);
		platformMap.put(DAEJA_PASS_THROUGH_AUTO_REDACT_URL_PROTOTYPE, DAEJA_PASS_THROUGH_AUTO_REDACT_URL_PROTOTYPE);
		platformMap.put(DAEJA_ANNOTATIONS_URL_PROTOTYPE, DAEJA_ANNOTATIONS_URL_PROTOTYPE);
		platformMap.put(DAEJA_SAVE_ANNOTATIONS_URL_PROTOTYPE, DAEJA_SAVE_ANNOTATIONS_URL_PROTOTYPE);
		platformMap.put(DAEJA_DOC_URL_PROTOTYPE, DAEJA_DOC_URL_PROTOTYPE);
		platformMap.put(DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE, DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE);
		platformMap.put(DAEJA_DOC_ID_PROTOTYPE, DAEJA_DOC_ID_PROTOTYPE);

		// Only these four entries rename a key; for example the stored streamerCacheRoot value is
		// written to the platform as cacheRoot, while the eight entries above keep the key
		// unchanged.
		platformMap.put(DAEJA_STREAMER_CACHE_ROOT, "cacheRoot");
		platformMap.put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP, "customAnnotationToolTip");
		platformMap.put(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT, "imageStampResourceContext");
		platformMap.put(DAEJA_VIRTUAL_License_File_Path, "licensePath");

		// Used instead of platformMap when only the viewer is configured: it carries the tooltip
		// and stamp context plus the three button flags, and none of the URL prototypes, the cache
		// root or the license path.
		virtualMap.put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP, "customAnnotationToolTip");
		virtualMap.put(DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT, "imageStampResourceContext");
		virtualMap.put(DAEJA_VIRTUAL_FILE_BUTTONS, "fileButtons");
		virtualMap.put(DAEJA_VIRTUAL_PRINT_BUTTONS, "printButtons");
		virtualMap.put(DAEJA_VIRTUAL_INVERT_BUTTONS, "invertButtons");
	}

	/**
	 * Built once when the class initializes, so the config-file values for cacheRoot and logFile
	 * are read at that moment and the map's values do not change afterwards; it is wrapped
	 * read-only because every instance installs the same map in load.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {

		private static final long serialVersionUID = 3921161106611483001L;

		{
			put(DAEJA_STREAMER_CACHE_ROOT, DaejaConfigFileUtil.getProperty("cacheRoot"));
			put(DAEJA_DOC_ID_PROTOTYPE, "${repositoryId}-${docid}-${version}-${element}");

			put(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED, "true");
			put(DAEJA_CONTINUE_ON_CONFIG_FILTER_FAILURE, "true");

			put(DAEJA_VIRTUAL_FILE_BUTTONS, "false");
			put(DAEJA_VIRTUAL_INVERT_BUTTONS, "true");
			put(DAEJA_VIRTUAL_PRINT_BUTTONS, "true");

			put(DAEJA_VIRTUAL_LOG_ADD_UNIQUE_FOLDER, "true");

			// The empty string is the fallback, replaced below only when the config file gives a
			// non-empty logFile.
			put(DAEJA_VIRTUAL_LOG_FILE, "");

			// get the daeja config file logFile location
			String configFileValue = DaejaConfigFileUtil.getProperty("logFile");
			if (configFileValue != null && !configFileValue.isEmpty())
				put(DAEJA_VIRTUAL_LOG_FILE, configFileValue);
		}
	});
	 
	/**
	 * Creates a new configuration.
	 * 
	 * @param configuration
	 *            configuration
	 * @param idPrefix
	 *            id prefix
	 * @param id
	 *            id
	 */
	public ViewOneConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Loads the configuration.
	 */
	@Override
	public void load() {

		// The shared defaults are installed on the base field before the base load runs, so they
		// are in place for it and for every step that follows.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;

		super.load();

		// These five values are overwritten with fixed text on every load, so anything stored
		// under those keys is replaced.
		loadProtocolUrlPrototypes();

		// Seeds the streamer JSON from the config file only when nothing is stored yet; a stored
		// value, even an empty string, is left as it is.
		if (properties.getProperty(DAEJA_STREAMER_CUSTOM_SETTINGS) == null) {
			importServiceConfiguration(DAEJA_STREAMER_CUSTOM_SETTINGS, DaejaConfigFileUtil.getStreamerPropertyKeySet());
		}

		// Runs after the seeding step; getJSONObject treats a missing property as an empty object,
		// so the default is added either way unless the stored text fails to parse.
		loadCustomDefaults();

		// Fills an empty log file from the config file before the settings import, which may still
		// replace it.
		initializeDaejaLogProperties();
		// derive the use predefined tool tip flag when it is not set
		if(properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED) == null 
				|| properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED).isEmpty()) {
			// The flag is derived only when it is missing or empty: no custom tooltip (null or "")
			// gives "true", while a tooltip such as "abc" gives "false", which lets
			// transferFixedSettings pass that tooltip on.
			boolean usePrefinedToolTip = ((properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP) == null) || properties.getProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP).isEmpty()) ? true : false;
			properties.setProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED, Boolean.toString(usePrefinedToolTip));
		}
		// Any failure in reaching or importing the "navigator" settings is only logged at debug
		// level, so load still completes with the values set above.
		try {
			SettingsConfig settings = GlobalConfigHelper.getConfigInterface().getSettingsConfig("navigator");
			// The import runs only when the settings hold a log file value; otherwise the trace
			// flags in the settings are left where they are.
			if(settings.getDaejaVirtualLogFile() != null)
				importSettingsLoggingConfig(settings);
		} catch (Exception e) {
			AdminLogger.logDebug(this, "load", "failed to get settingsConfig: " + e.toString());
		}

	}

	/**
	 * Get the log file name from settings if it is set, then remove the settings in settings file
	 * 
	 * @param settings
	 *            settings configuration holding the logging settings
	 */
	private void importSettingsLoggingConfig(SettingsConfig settings) {

		// set "daejaVirtualLogFile" from settings if it is already set
		setDaejaVirtualLogFile(settings.getDaejaVirtualLogFile());
		// The value is moved rather than copied: it is removed from the settings properties so
		// that, once the settings are saved below, it lives only in this configuration.
		settings.properties.remove(DAEJA_VIRTUAL_LOG_FILE);
		
		boolean serverModified = false;
		boolean virtualModified = false;

		JSONObject serverJsonObject = getJSONObject(DAEJA_STREAMER_CUSTOM_SETTINGS);
		JSONObject virtualJsonObject = getJSONObject(DAEJA_VIRTUAL_CUSTOM_SETTINGS);
		// Custom settings that do not parse are left as stored.
		if (serverJsonObject == null || virtualJsonObject == null) {
			// On this early return neither configuration is saved and the trace keys stay in the
			// settings properties, although the log file has already been set here and dropped
			// from the in-memory settings.
			return;
		}

		AdminLogger.logDebug(this, "initializeDaejaLogProperties", "trace in Settings: " + settings.getDaejaVirtualTrace());
		// Only a true flag is pushed into the JSON objects, always as the text "true"; a false
		// flag never clears a trace value the JSON already holds.
		if(settings.getDaejaVirtualTrace()) {
			serverModified = setValue(serverJsonObject, "trace", Boolean.toString(settings.getDaejaVirtualTrace()));
			virtualModified = setValue(virtualJsonObject, "trace", Boolean.toString(settings.getDaejaVirtualTrace()));
		}
		
		AdminLogger.logDebug(this, "initializeDaejaLogProperties", "traceAnnotation in Settings: " + settings.getDaejaVirtualTraceAnnotations());
		if(settings.getDaejaVirtualTraceAnnotations()) {
			// The "? true : serverModified" form keeps an earlier true result, so the flags add up
			// across the three trace keys; the first pair can assign directly because both flags
			// start false.
			serverModified = setValue(serverJsonObject, "traceAnnotation", Boolean.toString(settings.getDaejaVirtualTraceAnnotations())) ? true : serverModified;
			virtualModified = setValue(virtualJsonObject, "traceAnnotation", Boolean.toString(settings.getDaejaVirtualTraceAnnotations())) ? true : virtualModified;
		}
		AdminLogger.logDebug(this, "initializeDaejaLogProperties", "traceNet in Settings: " + settings.getDaejaVirtualTraceNet());
		if(settings.getDaejaVirtualTraceNet()) {
			serverModified = setValue(serverJsonObject, "traceNet", Boolean.toString(settings.getDaejaVirtualTraceNet())) ? true : serverModified;
			virtualModified = setValue(virtualJsonObject, "traceNet", Boolean.toString(settings.getDaejaVirtualTraceNet())) ? true : virtualModified;
		}

		AdminLogger.logDebug(this, "initializeDaejaLogProperties", "serverModified:" + serverModified + " virtualModified:" + virtualModified);

		// The JSON text is rewritten only when setValue reported a change, so an unchanged stored
		// string keeps its original text.
		if (serverModified == true) {
			properties.setProperty(DAEJA_STREAMER_CUSTOM_SETTINGS, serverJsonObject.toString());
		}
		if (virtualModified == true) {
			properties.setProperty(DAEJA_VIRTUAL_CUSTOM_SETTINGS, virtualJsonObject.toString());
		}

		// The three trace keys are removed whether or not they were copied, so a false flag is
		// dropped from the settings too.
		settings.properties.remove("daejaVirtualTrace");
		settings.properties.remove("daejaVirtualTraceNet");
		settings.properties.remove("daejaVirtualTraceAnnotations");

		// Saving the settings and evicting them from the config cache share one try, so a failed
		// save also skips the eviction; the failure is only logged.
		try {
			settings.save();
			GlobalConfigHelper.getConfigInterface().removeConfigurationFromCache(settings);
		} catch (Exception e) {
			AdminLogger.logDebug(this, "importSettingsLoggingConfig", "failed to save settingsConfig: " + e.toString());
		}

		// This configuration is saved even when neither JSON changed, because the log file value
		// was copied in above.
		try {
			// Save due to import of configuration changes.
			save();
		} catch (Exception e) {
			AdminLogger.logDebug(this, "importSettingsLoggingConfig", "failed to save viewOneConfig: " + e.toString());
		}
	}
	
	
	/**
	 * Unlike the defaults map, this accepts an empty config-file logFile: any non-null value,
	 * including "", is set when no log file is stored.
	 */
	public void initializeDaejaLogProperties( ) {
		if(getDaejaVirtualLogFile() == null || getDaejaVirtualLogFile().isEmpty()) {
			String logFile = DaejaConfigFileUtil.getProperty("logFile");
			if(logFile != null)
				setDaejaVirtualLogFile(logFile);
		}
	}

	/**
	 * Gets the type of this configuration.
	 * 
	 * @return configuration type string
	 */
	@Override
	public String getObjectType() {
		return "viewOne";
	}

	/**
	 * Keys outside booleanSettings, including the custom-settings JSON strings, are typed as
	 * String.
	 */
	@Override
	protected Class getDataType(String key) {
		if (booleanSettings.contains(key)) {
			return Boolean.class;
		} else {
			return String.class;
		}
	}

	
	/**
	 * Each key in the given set that is not in serviceExclude is copied, with its config-file
	 * value, into a JSON object. The object is created lazily, so an empty or fully excluded set
	 * writes no default. The JSON text is registered through the base setDefaultValue rather than
	 * stored directly.
	 */
	private void importServiceConfiguration(String serviceCustomKey, Set defaultKeySet) {

		if (properties.getProperty(serviceCustomKey) == null) {
			JSONObject jsonObject = null;

			Iterator i = defaultKeySet.iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				if (!serviceExclude.contains(key)) {
					if (jsonObject == null) {
						jsonObject = new JSONObject();
					}
					jsonObject.put(key, DaejaConfigFileUtil.getProperty(key));
				}
			}

			if (jsonObject != null) {
				setDefaultValue(serviceCustomKey, jsonObject.toString());
			}
		}
	}

	private void loadProtocolUrlPrototypes( ) {

		// The handler package and the four URL prototypes go through the base setProperty; each
		// prototype carries the %{originalDocURL} placeholder as literal text.
		setProperty(DAEJA_PROTOCOL_HANDLER_PKGS, "com.ibm.ecm.protocol");

		setProperty(DAEJA_DOC_URL_PROTOTYPE, "icn://localhost/getContent?originalDocURL=%{originalDocURL}");
		setProperty(DAEJA_ANNOTATIONS_URL_PROTOTYPE, "icn://localhost/getAnnotations?originalDocURL=%{originalDocURL}");

		setProperty(DAEJA_AUTO_REDACT_URL_PROTOTYPE, "icn://localhost/getBurnInRedactions?originalDocURL=%{originalDocURL}");
		setProperty(DAEJA_PASS_THROUGH_AUTO_REDACT_URL_PROTOTYPE, "icn://localhost/getPassThroughRedactions?originalDocURL=%{originalDocURL}");
	}

	/**
	 * If the stored streamer settings are missing, getJSONObject returns an empty object; if they
	 * fail to parse with an IOException, it returns null and the stored text is kept. The default
	 * is added and the property rewritten only for an object. An existing value for that key is
	 * kept as it is.
	 */
	private void loadCustomDefaults( ) {

		boolean modified = false;
		JSONObject jsonObject = getJSONObject(DAEJA_STREAMER_CUSTOM_SETTINGS);

		// The && short-circuits, so JSON that failed to parse is never touched and modified stays
		// false.
		modified = jsonObject != null && setDefaultValue(jsonObject, "modifiedDocumentCheckMethod", "uniqueid");

		if (modified == true) {
			properties.setProperty(DAEJA_STREAMER_CUSTOM_SETTINGS, jsonObject.toString());
		}
	}

	/**
	 * Adds the key only when it is absent and returns true only in that case, so an existing
	 * value, even an empty one, wins over the default.
	 */
	private boolean setDefaultValue(JSONObject jsonObject, String key, String value) {
		boolean containsKey = jsonObject.containsKey(key);
		if (containsKey == false) {
			jsonObject.put(key, value);
		}
		return !containsKey;
	}

	/**
	 * Returns false without writing when the key exists with the same text ignoring case: a stored
	 * Boolean true or "TRUE" matches "true" and counts as no change. Otherwise the value is
	 * written as a string and true is returned.
	 */
	private boolean setValue(JSONObject jsonObject, String key, String value) {
		boolean containsKey = jsonObject.containsKey(key);
		if (containsKey == true && 
				jsonObject.get(key).toString().toLowerCase().equals(value.toLowerCase())) {
			return false;
		}
		jsonObject.put(key, value);
		return true;
	}

	private JSONObject getJSONObject(String key) {
		JSONObject jsonObject = null;
		// A missing property yields a new empty object so callers can add defaults to it, while
		// text that fails to parse yields null, telling callers to leave the stored text alone.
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

	public boolean replaceProJSP( )
	{
		// _replaceProJSP starts true and nothing in this class changes it, so this returns true.
		return _replaceProJSP;
	}

	/*
	 * Pro configuration properties. These are not stored; the accessors only return fixed values.
	 */

	public boolean getDaejaStreamPDF( ) {  
		return false;
	}

	public void setDaejaStreamPDF( boolean p8DaejaStreamPDF ) {

	}

	public boolean getDaejaStreamTIFF( ) {
		return false;
	}

	public void setDaejaStreamTIFF( boolean p8DaejaStreamTIFF ) {

	}

	public boolean getProRouteDocs( ) {
		return false;
	}

	public void setProRouteDocs( boolean proRouteDocs ) {

	}

	public String getProScale( ) {
		return null;
	}

	public void setProScale( String proScale ) {

	}

	public boolean getProFileButtons( ) {  
		return false;
	}

	public void setProFileButtons( boolean proFileButtons ) {

	}

	public boolean getProFileMenus( ) {  
		return false;
	}

	public void setProFileMenus( boolean proFileMenus ) {

	}

	public boolean getProPrintButtons( ) {
		return false;
	}

	public void setProPrintButtons( boolean proPrintButtons ) {

	}

	public boolean getProPrintMenus( ) {
		return false;
	}

	public void setProPrintMenus( boolean proPrintMenus ) {

	}

	public boolean getProInvertButtons( ) {
		return false;
	}

	public void setProInvertButtons( boolean proInvertButtons ) {

	}

	public boolean getProFileKeys( ) {
		return false;
	}

	public void setProFileKeys( boolean proFileKeys ) {

	}

	public boolean getProPrintKeys( ) {
		return false;
	}

	public void setProPrintKeys( boolean proPrintKeys ) {

	}

	public String getProCustomTooltip( ) {
		return null;
	}

	public void setProCustomTooltip( String proCustomTooltip ) {

	}
	
	public boolean getProCustomTooltipUsePredefined( ) {
		return false;
	}

	public void setProCustomTooltipUsePredefined( boolean proCustomTooltipUsePredeinfed ) {

	}

	public String getProHelpUrl( ) {
		return null;
	}

	public void setProHelpUrl( String proHelpUrl ) {

	}

	public String getProImageStampResourceContext( ) {
		return null;
	}

	public void setProImageStampResourceContext( String proImageStampResourceContext ) {

	}

	public void setProCustomSettings( String proCustomSettings ) {
	}

	/*
	 * ViewONE for Virtual / Viewing Services properties
	 */

	public String getStreamerCacheRoot( ) {
		// The getters and setters below read and write the properties field directly; the two
		// custom-settings values are JSON object text that load and the transfer methods parse.
		return (String) properties.getProperty( DAEJA_STREAMER_CACHE_ROOT );
	}

	public void setStreamerCacheRoot( String streamerCacheRoot ) {
		properties.setProperty( DAEJA_STREAMER_CACHE_ROOT, streamerCacheRoot );
	}

	public String getStreamerCustomSettings( ) {
		return (String) properties.getProperty( DAEJA_STREAMER_CUSTOM_SETTINGS );
	}

	public void setStreamerCustomSettings( String streamerCustomSettings ) {
		properties.setProperty( DAEJA_STREAMER_CUSTOM_SETTINGS, streamerCustomSettings );
	}

	public String getVirtualCustomTooltip( ) {
		return (String) properties.getProperty( DAEJA_VIRTUAL_CUSTOM_TOOLTIP );
	}

	public void setVirtualCustomTooltip( String virtualCustomTooltip ) {
		properties.setProperty( DAEJA_VIRTUAL_CUSTOM_TOOLTIP, virtualCustomTooltip );
	}

	public boolean getVirtualCustomTooltipUsePredefined( ) {
		// The Boolean getters go through the base getBooleanPropertyValue, and the matching
		// setters store "true" or "false" text.
		return getBooleanPropertyValue( DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED );
	}

	public void setVirtualCustomTooltipUsePredefined( boolean virtualCustomTooltipUsePredefined ) {
		properties.setProperty(DAEJA_VIRTUAL_CUSTOM_TOOLTIP_USE_PREDEFINED, Boolean.toString(virtualCustomTooltipUsePredefined ));
	}

	public boolean getVirtualFileButtons( ) {
		return getBooleanPropertyValue( DAEJA_VIRTUAL_FILE_BUTTONS );
	}
	
	public void setVirtualFileButtons( boolean virtualFileButtons ) {
		properties.setProperty( DAEJA_VIRTUAL_FILE_BUTTONS, Boolean.toString(virtualFileButtons));
	}
	
	public boolean getVirtualPrintButtons( ) {
		return getBooleanPropertyValue( DAEJA_VIRTUAL_PRINT_BUTTONS );
	}
	
	public void setVirtualPrintButtons( boolean virtualPrintButtons ) {
		properties.setProperty( DAEJA_VIRTUAL_PRINT_BUTTONS, Boolean.toString(virtualPrintButtons) );
	}

	public boolean getVirtualInvertButtons( ) {
		return getBooleanPropertyValue( DAEJA_VIRTUAL_INVERT_BUTTONS );
	}

	public void setVirtualInvertButtons( boolean virtualInvertButtons ) {
		properties.setProperty( DAEJA_VIRTUAL_INVERT_BUTTONS, Boolean.toString(virtualInvertButtons) );
	}

	public void setVirtualLicenseFilePath(String virtualLicenseFilePath){
		properties.setProperty(DAEJA_VIRTUAL_License_File_Path, virtualLicenseFilePath);
	}
	
	public String getVirtualLicenseFilePath() {
		return (String) properties.getProperty(DAEJA_VIRTUAL_License_File_Path); 
	}

	public boolean getDaejaVirtualLogAddUniqueFolder( ) {
		return getBooleanPropertyValue( DAEJA_VIRTUAL_LOG_ADD_UNIQUE_FOLDER );
	}
	
	public void setDaejaVirtualLogAddUniqueFolder(boolean daejaVirtualLogAddUniqueFolder) {
		// Unlike most setters here, the two log setters go through the base setProperty, the same
		// path load uses.
		setProperty(DAEJA_VIRTUAL_LOG_ADD_UNIQUE_FOLDER, Boolean.toString(daejaVirtualLogAddUniqueFolder));
	}
	
	public String getDaejaVirtualLogFile() {
		return (String) properties.getProperty(DAEJA_VIRTUAL_LOG_FILE);
	}

	public void setDaejaVirtualLogFile(String daejaVirtualLogFile) {
		setProperty(DAEJA_VIRTUAL_LOG_FILE, daejaVirtualLogFile);
	}

	public String getVirtualImageStampResourceContext( ) {
		return (String) properties.getProperty( DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT );
	}

	public void setVirtualImageStampResourceContext( String virtualImageStampResourceContext ) {
		properties.setProperty( DAEJA_VIRTUAL_IMAGE_STAMP_RESOURCE_CONTEXT, virtualImageStampResourceContext );
	}

	public String getVirtualCustomSettings( ) {
		return (String) properties.getProperty( DAEJA_VIRTUAL_CUSTOM_SETTINGS );
	}

	public void setVirtualCustomSettings( String virtualCustomSettings ) {
		properties.setProperty( DAEJA_VIRTUAL_CUSTOM_SETTINGS, virtualCustomSettings );
	}

	/**
	 * Update the Viewone configuration with properties from the streamer configuration file.
	 * 
	 * @param properties
	 *            Properties loaded from the server configuration file.
	 */
	public void updateViewoneStreamerSettings( Properties properties, String serverPropertiesString, Logger.LoggingContext loggingContext )
	{
		final String methodName = "updateViewoneStreamerSettings";
		Logger.logDebug(this, methodName, loggingContext, "Updating ViewONE services configuration." );

		// The parameter named properties shadows the field, so the JSON entries are copied into
		// the caller's Properties and this configuration is unchanged; passing true skips
		// server-only keys, such as ones starting with internalHost or urlRemap.
		transferPlatformCustomSettings( properties, serverPropertiesString, true, loggingContext );
	}

	/**
	 * Update the provided properties object with Viewone platform configuration properties.
	 * 
	 * @param properties
	 *            Properties object to be updated with platform configuration properties.
	 * @param virtualOnly
	 *            True if the configuration properties are for ViewONE Virtual only.
	 */
	public void transferViewonePlatformProperties( Properties properties, boolean virtualOnly, Logger.LoggingContext loggingContext )
	{
		final String methodName = "transferViewonePlatformProperties";

		// Later puts overwrite earlier ones: custom JSON entries override the fixed settings, and
		// in the services branch a key present in both JSON objects ends with the viewer's value.
		// With virtualOnly true, server-only keys are dropped from the viewer's JSON.
		if ( virtualOnly ) {

			Logger.logDebug( this, methodName, loggingContext, "Transferring ViewONE Virtual configuration." );

			// Transfer fixed Viewone Virtual properties.
			transferFixedSettings( properties, virtualMap, loggingContext );

			// Transfer custom Viewone Virtual properties.
			transferPlatformCustomSettings( properties, getVirtualCustomSettings(), virtualOnly, loggingContext );
		} else {
			// Here virtualProperties is false, so isServerOnly returns false and every key of both
			// custom JSON objects is transferred.
			Logger.logDebug( this, methodName, loggingContext, "Transferring ViewONE services configuration." );

			// Transfer fixed Viewone properties.
			transferFixedSettings( properties, platformMap, loggingContext );

			// Transfer custom streaming service properties.
			transferPlatformCustomSettings( properties, getStreamerCustomSettings(), virtualOnly, loggingContext );

			// Transfer custom Viewone Virtual properties.
			transferPlatformCustomSettings( properties, getVirtualCustomSettings(), virtualOnly, loggingContext );
		}
	}

	/**
	 * Transfer configuration properties from the platform configuration.
	 * 
	 * @param configurationProperties
	 *            Platform properties updated with Viewone configuration properties.
	 * @param transferMap
	 *            Map of configuration key names to the platform key names.
	 */
	private void transferFixedSettings( Properties configurationProperties, Map<String, String> transferMap, Logger.LoggingContext loggingContext )
	{
		final String methodName = "transferFixedSettings";

		// The fixed Viewone configuration keys may differ from the Viewone services
		// properties. A mapping between the Viewone configuration key names and the Viewone platform
		// properties is used.
		Iterator<String> i = transferMap.keySet().iterator();
		while ( i.hasNext() ) {
			String configKey = i.next();
			String platformKey = transferMap.get( configKey );
			// Values come from this object's properties field, not from the
			// configurationProperties argument; for example streamerCacheRoot is read here and put
			// under cacheRoot.
			String platformValue = (String) properties.get( configKey );
			// Null values are skipped, and checkVirtualCustomTooltipSettings also drops empty
			// values for every key except the custom tooltip.
			if ( platformValue != null && checkVirtualCustomTooltipSettings( configKey, platformValue) ) {
				Logger.logDebug( this, methodName, loggingContext, "Transferring setting: " + platformKey + "=" + platformValue );
				configurationProperties.put( platformKey, platformValue );
			}
		}
	}

	private boolean checkVirtualCustomTooltipSettings(String key, String value) {
		// the custom tool tip is only transferred when the predefined tool tips are not used; other settings need a value
		if(!key.equals(DAEJA_VIRTUAL_CUSTOM_TOOLTIP)) {
			return value.length() > 0 ? true : false;
		}
		if(getVirtualCustomTooltipUsePredefined()) {
			return false;
		}
		return true;
	}

	private boolean isServerOnly( String configKey, boolean virtualProperties )
	{
		boolean isServerOnly = false;

		// A null key, or a call for the services with virtualProperties false, is never
		// server-only.
		if ( ( configKey != null ) && virtualProperties ) {

			// The key is lowercased so the prefixes match any casing: "InternalHost1" becomes
			// "internalhost1" and counts as server-only. The protocol package constant is already
			// lowercase, so equals works on it directly.
			String lcKey = configKey.toLowerCase();

			if ( lcKey.startsWith( "internalhost" ) || lcKey.startsWith( "externalhost" ) || lcKey.startsWith( "remaphost" ) || lcKey.startsWith( "urlremap" ) || lcKey.equals( "cacheroot" ) || lcKey.equals( DAEJA_PROTOCOL_HANDLER_PKGS ) ) {

				isServerOnly = true;
			}
		}

		return isServerOnly;
	}

	/**
	 * Transfer properties that are defined in the custom settings JSON string.
	 * 
	 * @param properties
	 *            Viewone services properties updated with custom configuration properties.
	 * @param jsonString
	 *            JSON object containing custom property key names and values.
	 * @param virtualProperties
	 *            True if the configuration properties are for ViewONE Virtual only.
	 */
	private void transferPlatformCustomSettings( Properties properties, String jsonString, boolean virtualProperties, Logger.LoggingContext loggingContext )
	{
		final String methodName = "transferPlatformCustomSettings";
		// Null or empty JSON text transfers nothing.
		if ( ( jsonString != null ) && ( jsonString.length() > 0 ) ) {

			try {
				JSONArtifact artifact = JSON.parse( jsonString );

				// Text that parses to a JSON array or another non-object is ignored without a log
				// entry; a parse failure happens before any entry is copied.
				if ( artifact instanceof JSONObject ) {
					JSONObject customSettings = (JSONObject) artifact;
					Iterator i = customSettings.keySet().iterator();
					while ( i.hasNext() ) {
						String configKey = (String) i.next();
						if ( !isServerOnly( configKey, virtualProperties ) ) {

							String qualifiedKey = configKey;
							Object rawValue = customSettings.get( configKey );
							// Values become strings through toString, so a JSON true becomes
							// "true" and a number 5 becomes "5"; a null value is logged but not
							// put, because Properties rejects null values.
							String customValue = ( rawValue != null ) ? rawValue.toString() : null;

							Logger.logDebug( this, methodName, loggingContext, "Transferring custom setting: " + qualifiedKey + "=" + customValue );

							if ( customValue != null ) {
								properties.put( qualifiedKey, customValue );
							}
						} else {
							Logger.logDebug( this, methodName, loggingContext, "Skipping server-side only setting: " + configKey );
						}
					}
				}
			} catch ( IOException ioe ) {
				// The IOException is logged and not rethrown, so the caller's Properties is left
				// as it was.
				Logger.logError( this, methodName, loggingContext, ioe );
			}
		}
	}
}
