package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Holds the settings object as string properties with typed getters and setters. It fills defaults
 * and the navigator mode on load, renames old custom setting keys once, and keeps certain settings
 * global when tenant values are merged in.
 */
public class SettingsConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -2151561769492908741L;

	// config values
	private static final String LOGGING_LEVEL = "logging.level";
	private static final String LOGGING_CLASS_INCLUDES = "logging.class.includes";
	private static final String LOGGING_CLASS_EXCLUDES = "logging.class.excludes";
	private static final String LOGGING_DEBUG_USERS = "logging.debug.users";
	private static final String LOGGING_DEBUG_HOSTS = "logging.debug.hosts";
	
	private static final String OFFICE_LOGGING_LEVEL = "office.logging.level";
	private static final String OFFICE_LOGGING_CLASS_INCLUDES = "office.logging.class.includes";
	private static final String OFFICE_LOGGING_CLASS_EXCLUDES = "office.logging.class.excludes";
	private static final String OFFICE_LOGGING_DEBUG_USERS = "office.logging.debug.users";
	private static final String OFFICE_LOGGING_DEBUG_HOSTS = "office.logging.debug.hosts";
	private static final String OFFICE_LOGGING_FILE_SIZE = "office.logging.file.size";
	private static final String OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS = "office.logging.show.stacktrace.on.dialogs";
	
	private static final String NAVIGATOR_MODE = "navigatorMode";
	private static final String NAVIGATOR_MODE_GUI = "navigatorModeGUI";
	private static final String DISABLE_AUTOCOMPLETE = "disableAutocomplete";
	private static final String CULTURAL_COLLATION = "culturalCollation";
	private static final String BASE_STYLE = "baseStyle";

	private static final String ADMIN_USERS = "adminUsers";
	private static final String ADMIN_TEAMS = "adminTeams";
	private static final String LIMITED_ADMIN_USERS = "limitedAdminUsers";
	private static final String ADMIN_LDAP_GROUPS = "adminLdapGroups";

	// Navigator LDAP Properties
	private static final String ADMIN_LDAP_GROUP_ENABLED = "adminLdapGroupEnabled";
	private static final String LDAP_URL = "ldapUrl";
	private static final String LDAP_BIND_USER = "ldapBindUser";
	@Secret("ldap")
	private static final String LDAP_PASSWORD = "ldapPassword";
	private static final String LDAP_USER_BASE_DN = "ldapUserBaseDN";
	private static final String LDAP_USER_SEARCH_FILTER = "ldapUserSearchFilter";
	private static final String LDAP_GROUP_BASE_DN = "ldapGroupBaseDN";
	private static final String LDAP_GROUP_SEARCH_FILTER = "ldapGroupSearchFilter";
	private static final String LDAP_USER_MEMBERSHIP_SEARCH_FILTER = "ldapUserMembershipSearchFilter";
	private static final String LDAP_GROUP_ATTRIBUTE = "ldapGroupAttribute";

	private static final String REDACTION_REASONS = "redactionReasons";
	private static final String ICON_STATUS = "iconStatus";

	private static final String OD_LANGUAGE = "odLanguage";
	private static final String OD_TEMPDIR = "odTempdir";
	private static final String OD_TRACEDIR = "odTracedir";
	private static final String OD_TRACELEVEL = "odTracelevel";
	private static final String OD_MAX_TRACE_FILESIZE = "odMaxTraceFilesize";
	private static final String OD_AFP2PDF_INSTALLDIR = "odAfp2pdfInstalldir";
	private static final String OD_CUSTOM_PROPS = "odCustomProperties";
	private static final String OD_AFP2PDF_GENERIC_TRANSFORM = "odAfp2pdfGenericTransform";

	private static final String DAEJA_VIRTUAL_TRACE = "daejaVirtualTrace";

	private static final String DAEJA_VIRTUAL_TRACE_NET = "daejaVirtualTraceNet";

	private static final String DAEJA_VIRTUAL_TRACE_ANNOTATIONS = "daejaVirtualTraceAnnotations";

	private static final String DAEJA_VIRTUAL_LOG_FILE = "daejaVirtualLogFile";

	private static final String DAEJA_STREAMER_TRACE = "daejaStreamerTrace";
	private static final String DAEJA_STREAMER_TRACE_NET = "daejaStreamerTraceNet";
	private static final String DAEJA_STREAMER_LOG_FILE = "daejaStreamerLogFile";
	private static final String DAEJA_REDACTION_TRACE = "daejaRedactionTrace";
	private static final String DAEJA_REDACTION_TRACE_NET = "daejaRedactionTraceNet";
	private static final String DAEJA_REDACTION_LOG_FILE = "daejaRedactionLogFile";

	// Task manager properties
	private static final String TASKMANGER_SERVICE_URL = "taskManagerServiceURL";
	private static final String TASKMANGER_LOG_DIRECTORY = "taskManagerLogDirectory";
	private static final String TASKMANGER_SERVICE_ENABLED = "taskManagerServiceEnabled";
	private static final String TASKMANGER_HEART_BEAT_MONITOR = "taskManagerHeartBeatMonitor";
	private static final String TASKMANGER_ADMIN_USER_ID = "taskManagerAdminUserId";

	@Secret("taskManager")
	private static final String TASKMANGER_ADMIN_PASSWORD = "taskManagerAdminPassword";

	private static final String OFFICE_ONLINE_ENABLED = "officeOnlineEnabled";
	private static final String OFFICE_ONLINE_SERVICE_URL = "officeOnlineServiceURL";
	private static final String OFFICE_ONLINE_SERVICE_VERIFY = "officeOnlineServiceVerify";

	private static final String CMC_TTL = "CMCTTL";
	private static final String FILE_TYPES = "fileTypes";
	private static final String USER_ACTION_MACROS = "userActionMacros";

	// Help URL
	private static final String HELP_URL = "helpUrl";

	// UMS URL
	private static final String UMS_URL = "umsUrl";

	private static final String MIMETYPEEXTENSIONFILE = "MimeTypeExtensionFile";

	private static final String PLUGIN_PATH = "filePath";

	// SSO logout URL
	private static final String SSO_LOGOUT_URL = "ssoLogOutURL";
	private static final String SSO_LOGOUT_METHOD_REDIRECT = "ssoLogOutMethodRedirect";

	private static final String ENCRYPT_LINKS = "encryptLinks";

	private static final String CUSTOM_SETTINGS = "customSettings";

	private static final String CUSTOM_SETTINGS_REMAPPED = "customSettingsRemapped";

	private static final String TEMPFILE_CLEANUP_INTERVAL = "tempfileCleanupInterval";
	private static final String TEMPFILE_EXPIRATION_INTERVAL = "tempfileExpirationInterval";

	/**
	 * The same six ids are removed one by one in getFilterredFileType, so keep both lists in step.
	 */
	public static final String MS_FILE_TYPES = "word,excel,powerpoint,outlook,pdf,boxnote";

	public static final String ENCRYPTION_KEY = "encryptionKey";

	// constants for predetermined Navigator modes (for use with getNavigatorMode)
	public static final int NAVIGATOR_MODE_CONTENT = 0;

	public static final int NAVIGATOR_MODE_PLATFORM = 1;

	public static final int NAVIGATOR_MODE_PLATFORM_CONTENT = 2;

	/**
	 * Modes 0 through 3 may come from the JVM property or the environment in load(). Mode 4 is set
	 * only when multi-tenancy is enabled.
	 */
	public static final int NAVIGATOR_MODE_PLATFORM_LITE = 3;

	/**
	 * Navigator mode for multi-Tenant.
	 */
	public static final int NAVIGATOR_MODE_TENANT = 4;
	// End constants for Navigator mode

	private static Set<String> booleanSettings = new HashSet<String>();

	private static final String PREFIX_FILE_TYPES_DEFAULT = "filetype.navigator.default";
	private static final String EDIT_FILES_CLEANUP_INTERVAL = "editFilesCleanupInterval";
	private static final String EDIT_SERVICE_DOWNLOAD_LINK_ENABLED = "editServiceDownloadLinkEnabled";
	private static final String EDIT_SERVICE_CUSTOM_URL_ENABLED = "editServiceCustomURLEnabled";
	private static final String EDIT_SERVICE_CUSTOM_URL = "editServiceCustomURL";

	@Secret("editService")
	private static final String EDIT_SERVICE_CUSTOM_CERT_PASSWORD = "editServiceCustomCertPwd";

	private static final String ASPERA_ENABLED = "asperaEnabled";
	private static final String ASPERA_SERVER_URL = "asperaServerUrl";
	private static final String ASPERA_USER_NAME = "asperaUserName";
	@Secret("aspera")
	private static final String ASPERA_PASSWORD = "asperaPassword";
	private static final String ASPERA_FILE_LOCATION = "asperaFileLocation";

	/**
	 * Session timeout settings
	 */
	private static final String ABSOLUTE_SESSION_TIMEOUT_ENABLED = "absoluteSessionTimeoutEnabled";
	private static final String ABSOLUTE_SESSION_TIMEOUT_DURATION = "absoluteSessionTimeoutDuration";

	// Plugin settings
	
	
	@DefaultMergeOption(value = PropertiesMerger.MergeOption.replace)
	private static final String KEY_MATERIAL_BASE_PATH = "keyMaterialBasePath";
	@DefaultMergeOption(value = PropertiesMerger.MergeOption.replace)
	private static final String ALLOW_REMOTE_PLUGINS_VIA_HTTP = "allowRemotePluginsViaHttp";
	@DefaultMergeOption(value = PropertiesMerger.MergeOption.replace)
	private static final String HTTP_PLUGIN_CONNECT_TIMEOUT = "httpPluginConnectTimeout";
	@DefaultMergeOption(value = PropertiesMerger.MergeOption.replace)
	private static final String HTTP_PLUGIN_READ_TIMEOUT = "httpPluginReadTimeout";
	@DefaultMergeOption(value = PropertiesMerger.MergeOption.replace)
	private static final String PLUGIN_INIT_ATTEMPTS = "pluginInitAttempts";
	@DefaultMergeOption(value = PropertiesMerger.MergeOption.replace)
	private static final String PLUGIN_INIT_INTERVAL = "pluginInitInterval";
	@DefaultMergeOption(value = PropertiesMerger.MergeOption.replace)
	private static final String ALLOWED_DOMAINS = "allowedDomains";

	static {
		// Every key added here is stored as Boolean by getDataType.
		booleanSettings.add(CULTURAL_COLLATION);
		booleanSettings.add(DISABLE_AUTOCOMPLETE);
		booleanSettings.add(TASKMANGER_HEART_BEAT_MONITOR);
		booleanSettings.add(OFFICE_ONLINE_ENABLED);
		booleanSettings.add(ASPERA_ENABLED);
		booleanSettings.add(EDIT_SERVICE_CUSTOM_URL_ENABLED);
		booleanSettings.add(ALLOW_REMOTE_PLUGINS_VIA_HTTP);
		booleanSettings.add(EDIT_SERVICE_DOWNLOAD_LINK_ENABLED);
		booleanSettings.add(ADMIN_LDAP_GROUP_ENABLED);
		booleanSettings.add(SSO_LOGOUT_METHOD_REDIRECT);
		booleanSettings.add(ENCRYPT_LINKS);
		booleanSettings.add(ABSOLUTE_SESSION_TIMEOUT_ENABLED);
	}

	/**
	 * Object type for settings objects
	 */
	public static final String OBJECT_TYPE = "settings";

	/**
	 * Defaults handed to the base class through DEFAULT_PROPERTY_VALUE_MAP in load(). This map is
	 * static and shared, and load() adds the FILE_TYPES entry at runtime.
	 */
	private static final Map<String, String> defaultsMap = new HashMap<String, String>() {

		private static final long serialVersionUID = 224010218786562387L;

		{
			put(LOGGING_CLASS_INCLUDES, "");
			put(TASKMANGER_SERVICE_URL, "");
			put(TASKMANGER_LOG_DIRECTORY, "");
			put(TASKMANGER_SERVICE_ENABLED, "");
			put(TASKMANGER_HEART_BEAT_MONITOR, "false");
			put(OFFICE_ONLINE_ENABLED, "false");
			put(EDIT_SERVICE_CUSTOM_URL_ENABLED, "false");
			put(OFFICE_ONLINE_SERVICE_URL, "");
			put(HELP_URL, "");
			put(MIMETYPEEXTENSIONFILE, "");
			put(PLUGIN_PATH, "");
			put(SSO_LOGOUT_URL, "");
			put(ENCRYPTION_KEY, "");
			put(LOGGING_CLASS_EXCLUDES, "");
			put(LOGGING_DEBUG_USERS, "");
			put(LOGGING_DEBUG_HOSTS, "");
			put(OFFICE_LOGGING_CLASS_INCLUDES, "");
			put(OFFICE_LOGGING_CLASS_EXCLUDES, "");
			put(OFFICE_LOGGING_DEBUG_USERS, "");
			put(OFFICE_LOGGING_DEBUG_HOSTS, "");
			put(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS, "false");
			put(DISABLE_AUTOCOMPLETE, "true");
			put(CULTURAL_COLLATION, "false");
			put(OD_LANGUAGE, "");
			put(OD_TEMPDIR, "");
			put(OD_TRACEDIR, "");
			put(OD_AFP2PDF_INSTALLDIR, "");
			put(OD_AFP2PDF_GENERIC_TRANSFORM, "");
			put(OD_CUSTOM_PROPS, "");
			put(USER_ACTION_MACROS, "added.p8, modified.p8, checkedOut.p8, added.cm, modified.cm, checkedOut.cm");
			put(CMC_TTL, "36000");
			put(TEMPFILE_CLEANUP_INTERVAL, "6");
			put(TEMPFILE_EXPIRATION_INTERVAL, "24");
			// -1 means no mode has been chosen; load() replaces it with a real mode.
			put(NAVIGATOR_MODE_GUI, "-1");
			put(NAVIGATOR_MODE, "-1");
			put(LOGGING_LEVEL, "2");
			put(OFFICE_LOGGING_LEVEL, "2");
			put(OFFICE_LOGGING_FILE_SIZE, "2");
			put(OD_TRACELEVEL, "1");
			put(OD_MAX_TRACE_FILESIZE, "0");
			put(EDIT_FILES_CLEANUP_INTERVAL, "20");
			put(EDIT_SERVICE_DOWNLOAD_LINK_ENABLED, "true");
			put(BASE_STYLE, "default");

			// Navigator LDAP properties.
			put(ADMIN_LDAP_GROUP_ENABLED, "false");
			put(SSO_LOGOUT_METHOD_REDIRECT, "false");
			put(LDAP_URL, "");
			put(LDAP_BIND_USER, "");
			put(LDAP_PASSWORD, "");
			put(LDAP_USER_BASE_DN, "");
			put(LDAP_USER_SEARCH_FILTER, "");
			put(LDAP_GROUP_BASE_DN, "");
			put(LDAP_GROUP_SEARCH_FILTER, "");
			put(LDAP_USER_MEMBERSHIP_SEARCH_FILTER, "");

			// Plugin settings
			
			
			put(PLUGIN_INIT_ATTEMPTS, "3");
			
			// Session timeout settings
			put(ABSOLUTE_SESSION_TIMEOUT_ENABLED, "false");
			put(ABSOLUTE_SESSION_TIMEOUT_DURATION, "120");
		}
	};

	/**
	 * Create an instance of SettingsConfig
	 * 
	 * @param config
	 *            A {@code Configuration} object.
	 * @param id
	 * @param idPrefix
	 */
	public SettingsConfig(Configuration config, String idPrefix, String id) {
		super(config, idPrefix, id);
	}

	/**
	 * Load this instance of SettingsConfig.
	 */
	@Override
	public void load() {
		final String methodName = "load";

		// allow for lists of default file types
		defaultsMap.put(FILE_TYPES, getDefaultFileTypeIds());

		// Assigned before super.load(), so the defaults, including the file type list just
		// computed, are in place when the base class loads.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;

		super.load();

		// Update the navigator mode if the property exists.
		int navigatorMode = -1;
		// Multi-tenancy forces tenant mode 4 on every load, whether the object is new or not. That
		// value also makes the JVM and environment lookup below skip.
		boolean multiTenancyEnabled = SystemProperties.singleton().multiTenancyEnabled();
		if (multiTenancyEnabled) {
			navigatorMode = NAVIGATOR_MODE_TENANT;
			setNavigatorMode(navigatorMode);
		}

		if (isNew() == false) {
			// Runs only when multi-tenancy left the mode unset and the GUI mode still holds its -1
			// default. A mode chosen in the GUI is therefore not replaced here by JVM or
			// environment values.
			if (navigatorMode == -1 && getNavigatorModeGUI() == -1) {
				// try value from JVM properties
				String navigatorModeStr = System.getProperty(NAVIGATOR_MODE);
				// The JVM system property wins. The environment variable of the same name is read
				// only when the property is absent or empty.
				if (navigatorModeStr != null && !navigatorModeStr.isEmpty()) {
					Logger.logDebug(Config.class, methodName, "navigatorMode from JVM: " + navigatorModeStr);
				} else {
					// try value from OS environment variables
					navigatorModeStr = System.getenv(NAVIGATOR_MODE);
					if (navigatorModeStr != null && !navigatorModeStr.isEmpty()) {
						Logger.logDebug(Config.class, methodName, "navigatorMode from env: " + navigatorModeStr);
					}
				}

				// check we have a value, and if so, store it
				if (navigatorModeStr != null) {
					try {
						navigatorMode = Integer.parseInt(navigatorModeStr);
					} catch (NumberFormatException e) {
						// no-op
					}
				}

				// Only modes 0 through 3 are accepted from the JVM property or the environment.
				// Mode 4, the tenant mode, comes only from the multi-tenancy switch above. Any
				// other value, including the -1 left by a missing or unparseable string, stores
				// content mode 0.
				if (navigatorMode >= NAVIGATOR_MODE_CONTENT && navigatorMode <= NAVIGATOR_MODE_PLATFORM_LITE) {
					// valid mode specified, so save it
					setNavigatorMode(navigatorMode);
				} else {
					// no mode configured, so just default to content mode
					setNavigatorMode(SettingsConfig.NAVIGATOR_MODE_CONTENT);
				}
			}

			// Custom setting names are migrated only for settings that already exist in storage.
			remapCustomSettings();
		} else if (isNew() == true && getKey() != null && getKey().equals("settings.navigator.default") == true) {
			// The default settings key is missing. Retry a few times in case
			// this is caused by a race condition during startup.
			Logger.logWarning(this, methodName, "key missing.. key =  " + getKey());
			// Up to four reloads, 250 ms apart, adding at most about one second. The loop stops as
			// soon as a reload finds the key.
			int retry = 0;
			// Any Throwable during the retries, including an interrupted sleep, ends them; the error
			// is logged and missingKeyError is set if the key is still missing.
			try {
				while (retry < 4) {
					Logger.logWarning(this, methodName, "possible race condition .. will wait and retry = " + retry);
					Thread.sleep(250);
					super.load();
					if (isNew() == false) {
						break;
					}
					++retry;
				}
				// If the object is still new after the last retry, the missingKeyError property
				// records that for later readers instead of failing the load.
				if (isNew() == true) {
					Logger.logError(this, methodName, "key missing... key =  " + getKey());
					setProperty("missingKeyError", "true");
				}
			} catch (Throwable t) {
				if (t instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				Logger.logError(this, methodName, "key missing... key =  " + getKey() + " : " + t);
				if (isNew() == true) {
					setProperty("missingKeyError", "true");
				}
			}

		}
	}

	/**
	 * Return the object type from {@link SettingsConfig#OBJECT_TYPE}
	 * 
	 * @see SettingsConfig#OBJECT_TYPE
	 */
	@Override
	public String getObjectType() {
		return OBJECT_TYPE;
	}

	private void remapCustomSettings() {
		Logger.logEntry(SettingsConfig.class, "remapCustomSettings");

		// The remapped flag makes this a one-time migration. Once it is true, this returns without
		// parsing and the stored names are left as they are.
		if (properties.containsKey(CUSTOM_SETTINGS_REMAPPED) && "true".compareToIgnoreCase(properties.getProperty(CUSTOM_SETTINGS_REMAPPED)) == 0) {
			Logger.logDebug(SettingsConfig.class, "remapCustomSettings", "CUSTOM Setting REMAPPED FOUND");
			return;
		}

		String customSettings = this.getCustomSettings();

		// With no custom settings the flag is not set, so the check repeats on each load.
		if (customSettings != null && !customSettings.isEmpty()) {
			try {
				// A value that is not a JSON object fails the cast, is handled by the catch below,
				// and leaves the stored string unchanged.
				JSONObject currentSettings = (JSONObject) JSON.parse(customSettings);
				Map<String, String> gcsMap = createCustomSettingsMap();
				Iterator gcsIterator = gcsMap.entrySet().iterator();
				while (gcsIterator.hasNext()) {
					Map.Entry<String, String> mapElement = (Map.Entry<String, String>) gcsIterator.next();
					String oldKey = mapElement.getKey();

					if (currentSettings.containsKey(oldKey)) {
						// Moves the value to the new name. If the JSON already holds the new name
						// too, the old key's value replaces it.
						currentSettings.put(mapElement.getValue(), currentSettings.remove(oldKey));
					}
				}
				this.setCustomSettings(currentSettings.toString());

				// We have remapped and set the remapped property
				properties.put(CUSTOM_SETTINGS_REMAPPED, "true");

				Logger.logDebug(SettingsConfig.class, "remapCustomSettings", "Additional Settings Updated: " + currentSettings.toString());
				// Persist the remapped settings
				this.save();
			} catch (Exception e) {
				Logger.logError(SettingsConfig.class, "remapCustomSettings", "failed to parse settings", e);
			}
		}
		Logger.logExit(SettingsConfig.class, "remapCustomSettings");
	}

	/**
	 * Create mapping of old custom settings names (i.e. enableSessionExpireWarning) to new custom settings names (i.e. appSessionExpirationWarningEnable)
	 * 
	 */
	private Map<String, String> createCustomSettingsMap() {
		HashMap<String, String> customSettings = new HashMap<String, String>();

		/********************** Platform sessionExpire **********************/
		customSettings.put("enableSessionExpireWarning", "appSessionExpirationWarningEnable");
		customSettings.put("sessionExpireWarningTime", "appSessionExpirationWarningTime");

		/************** Platform choice list **********************/
		customSettings.put("useStartsWithChoiceListFilter", "appChoiceListFilteringUseStartsWith");

		/************** Platform viewer **********************/
		customSettings.put("webBrowserViewerOpenInlineFileTypes", "appViewerWebBrowserInlineFileTypes");
		customSettings.put("msDisableAutoNameUpdate", "appViewerMergeSplitDisableAutoNameUpdate");

		/************** Platform edit service **********************/
		customSettings.put("enableEditServiceMultiUserMode", "appEnableEditServiceMultiUserMode");
		customSettings.put("autoCheckoutWithView", "cmViewerAutoCheckout");

		/************** Platform reserved work steps **********************/
		customSettings.put("systemAssignedWorklistsAutoOpenStepProcessor", "cmWorkSystemWorklistsAutoOpenStepProcessor");
		customSettings.put("systemAssignedWorklistsHideRefreshButton", "cmWorkSystemWorklistsHideRefreshButton");

		/************** Platform sorting **********************/
		customSettings.put("useCmConsistentNameSort", "cmSortingUseConsistentNameSort");

		/************** Platform work **********************/
		customSettings.put("worklistAutoSelectItemType", "cmWorkAutoSelectItemType");
		customSettings.put("worklistDontUseItemTypeSubsetView", "cmWorkDisableItemTypeSubsetView");
		customSettings.put("worklistHideDefaultActions", "cmWorkHideDefaultActions");
		customSettings.put("worklistIncludeAllDefaultAttributes", "cmWorkIncludeAllDefaultAttributes");
		customSettings.put("worklistPageSize", "appWorkPageSize");
		customSettings.put("worklistViewProcessor", "cmWorkViewProcessor");

		customSettings.put("inbasketUseNameColumnValue", "p8WorkUseInbasketNameColumn");

		/************** P8 metadata cache **********************/
		customSettings.put("p8CMTTL", "p8MetadataCacheTTL");

		return Collections.unmodifiableMap(customSettings);
	}

	public JSONObject customSettingsJSON() {
		String customSettings = getCustomSettings();
		try {
			// Null or empty custom settings parse as an empty object. Unparseable text is logged
			// and also yields an empty object, so callers get an object rather than an exception.
			return (JSONObject) JSON.parse(customSettings != null && !customSettings.isEmpty() ? customSettings : "{}");
		} catch (Exception e) {
			Logger.logError(SettingsConfig.class, "customeSettingsJSON", "failed to parse settings", e);
			return new JSONObject();
		}
	}

	// Tells the storage how to store different types of data.
	@SuppressWarnings("rawtypes")
	@Override
	protected Class getDataType(String key) {
		// Handle boolean and numeric data types first
		if (booleanSettings.contains(key)) {
			// A key is stored as Boolean only if it is in the static booleanSettings set, so a new
			// boolean setting must be added there.
			return Boolean.class;
		}
		if (key.equals(NAVIGATOR_MODE) || key.equals(LOGGING_LEVEL) || key.equals(OD_MAX_TRACE_FILESIZE) || key.equals(OD_TRACELEVEL)

				|| key.equals(HTTP_PLUGIN_CONNECT_TIMEOUT) || key.equals(HTTP_PLUGIN_READ_TIMEOUT) || key.equals(PLUGIN_INIT_ATTEMPTS) || key.equals(PLUGIN_INIT_INTERVAL)) {
			return Integer.class;
		}
		// String array settings
		if (key.equals(REDACTION_REASONS) || key.equals(ADMIN_USERS) || key.equals(ADMIN_TEAMS) || key.equals(ADMIN_LDAP_GROUPS) || key.equals(LIMITED_ADMIN_USERS)
				|| key.equals(FILE_TYPES) || key.equals(OD_CUSTOM_PROPS) || key.equals(ICON_STATUS) || key.equals(USER_ACTION_MACROS)) {
			return String[].class;
		}
		// Keys not named in the checks above are stored as plain strings.
		return String.class;
	}

	/**
	 * @return CMC TTL
	 */
	public int getCMCTTL() {
		return this.getIntPropertyValue(CMC_TTL);
	}

	/**
	 * Sets the CMC TTL
	 * 
	 * @param ttl
	 *            The TTL
	 */
	public void setCMCTTL(int ttl) {
		properties.setProperty(CMC_TTL, Integer.toString(ttl));
	}

	/**
	 * @return the LoggingClassIncludes
	 */
	public String getLoggingClassIncludes() {
		return properties.getProperty(LOGGING_CLASS_INCLUDES);
	}

	/**
	 * Sets the LoggingClassIncludes
	 * 
	 * @param loggingClassIncludes
	 */
	public void setLoggingClassIncludes(String loggingClassIncludes) {
		properties.setProperty(LOGGING_CLASS_INCLUDES, loggingClassIncludes);
	}

	/**
	 * @return the taskManagerServiceURL
	 */
	public String getTaskManagerServiceURL() {
		return properties.getProperty(TASKMANGER_SERVICE_URL);
	}

	/**
	 * Sets the TaskManagerServiceURL
	 * 
	 * @param url
	 */
	public void setTaskManagerServiceURL(String url) {
		properties.setProperty(TASKMANGER_SERVICE_URL, url);
	}

	/**
	 * @return the taskManagerLogDirectory
	 */
	public String getTaskManagerLogDirectory() {
		return properties.getProperty(TASKMANGER_LOG_DIRECTORY);
	}

	/**
	 * Sets the TaskManagerLogDirectory
	 * 
	 * @param directory
	 */
	public void setTaskManagerLogDirectory(String directory) {
		properties.setProperty(TASKMANGER_LOG_DIRECTORY, directory);
	}

	public String getTaskManagerServiceEnabled() {
		return properties.getProperty(TASKMANGER_SERVICE_ENABLED);
	}

	/**
	 * Sets the TaskManagerServiceEnabled
	 * 
	 * @param enabled
	 */
	public void setTaskManagerServiceEnabled(String enabled) {
		properties.setProperty(TASKMANGER_SERVICE_ENABLED, enabled);
	}

	/**
	 * @return getTaskManagerHeartBeatMonitor
	 */
	public boolean getTaskManagerHeartBeatMonitor() {
		return this.getBooleanPropertyValue(TASKMANGER_HEART_BEAT_MONITOR);
	}

	/**
	 * Sets the TaskManagerHeartBeatMonitor
	 * 
	 * @param enabled
	 */
	public void setTaskManagerHeartBeatMonitor(boolean enabled) {
		properties.setProperty(TASKMANGER_HEART_BEAT_MONITOR, Boolean.toString(enabled));
	}

	/**
	 * @return TaskManagerAdminUserId
	 */
	public String getTaskManagerAdminUserId() {
		return properties.getProperty(TASKMANGER_ADMIN_USER_ID);
	}

	/**
	 * Sets the TaskManagerAdminUserId
	 */
	public void setTaskManagerAdminUserId(String userId) {
		properties.setProperty(TASKMANGER_ADMIN_USER_ID, userId);
	}

	/**
	 * @return TaskManagerAdminPassword
	 */
	public String getTaskManagerAdminPassword() {
		return getPropertyValue(TASKMANGER_ADMIN_PASSWORD);
	}

	/**
	 * @return TaskManagerAdminPassword as stored
	 */
	public String getTaskManagerAdminPasswordEncrypted() {
		return properties.getProperty(TASKMANGER_ADMIN_PASSWORD);
	}

	/**
	 * Sets the TaskManagerAdminPassword
	 */
	public void setTaskManagerAdminPassword(String password) {
		setProperty(TASKMANGER_ADMIN_PASSWORD, password);
	}

	/**
	 * @return Edit file cleanup interval
	 */
	public int getEditFilesCleanupInterval() {
		return this.getIntPropertyValue(EDIT_FILES_CLEANUP_INTERVAL);
	}

	/**
	 * Sets the edit file cleanup interval
	 */
	public void setEditFilesCleanupInterval(int value) {
		properties.setProperty(EDIT_FILES_CLEANUP_INTERVAL, Integer.toString(value));
	}

	/**
	 * @return Tempfile cleanup interval
	 */
	public int getTempfileCleanupInterval() {
		return this.getIntPropertyValue(TEMPFILE_CLEANUP_INTERVAL);
	}

	/**
	 * Sets the tempfile cleanup interval
	 */
	public void setTempfileCleanupInterval(int value) {
		properties.setProperty(TEMPFILE_CLEANUP_INTERVAL, Integer.toString(value));
	}

	/**
	 * @return Edit service download link enabled
	 */
	public boolean getEditServiceDownloadLinkEnabled() {
		return this.getBooleanPropertyValue(EDIT_SERVICE_DOWNLOAD_LINK_ENABLED);
	}

	/**
	 * Sets the edit service download link enabled
	 */
	public void setEditServiceDownloadLinkEnabled(boolean enabled) {
		properties.setProperty(EDIT_SERVICE_DOWNLOAD_LINK_ENABLED, Boolean.toString(enabled));
	}

	/**
	 * @return Edit service custom URL enabled
	 */
	public boolean getEditServiceCustomURLEnabled() {
		return this.getBooleanPropertyValue(EDIT_SERVICE_CUSTOM_URL_ENABLED);
	}

	/**
	 * Sets the edit service custom URL enabled
	 */
	public void setEditServiceCustomURLEnabled(boolean enabled) {
		properties.setProperty(EDIT_SERVICE_CUSTOM_URL_ENABLED, Boolean.toString(enabled));
	}

	/**
	 * @return Edit service custom URL
	 */
	public String getEditServiceCustomURL() {
		return properties.getProperty(EDIT_SERVICE_CUSTOM_URL);
	}

	/**
	 * Sets the edit service custom URL
	 */
	public void setEditServiceCustomURL(String url) {
		properties.setProperty(EDIT_SERVICE_CUSTOM_URL, url);
	}

	/**
	 * set password in encrypted format
	 * 
	 * @param certPassword
	 */
	public void setEditServiceCustomCertPassword(String certPassword) {
		setProperty(EDIT_SERVICE_CUSTOM_CERT_PASSWORD, certPassword);
	}

	/**
	 * Get the plain text password
	 * 
	 * @return plain text certificate password
	 */
	public String getEditServiceCustomCertPassword() {
		return getPropertyValue(EDIT_SERVICE_CUSTOM_CERT_PASSWORD);
	}

	/**
	 * Get the Absolute Session Timeout enabled setting
	 * 
	 * @return true if the feature is enabled
	 */
	public boolean getAbsoluteSessionTimeoutEnabled() {
		return this.getBooleanPropertyValue(ABSOLUTE_SESSION_TIMEOUT_ENABLED);
	}

	/**
	 * Set Absolute Session Timeout enabled setting
	 * 
	 * @param enabled
	 *            whether to enable the feature
	 */
	public void setAbsoluteSessionTimeoutEnabled(boolean enabled) {
		properties.setProperty(ABSOLUTE_SESSION_TIMEOUT_ENABLED, Boolean.toString(enabled));
	}

	/**
	 * Get Absolute Session Timeout duration
	 * 
	 * @return the duration
	 */
	public long getAbsoluteSessionTimeoutDuration() {
		// Read as an int and widened to long; the default is 120.
		return this.getIntPropertyValue(ABSOLUTE_SESSION_TIMEOUT_DURATION);
	}

	/**
	 * Set Absolute Session Timeout duration
	 * 
	 * @param value
	 *            the duration
	 */
	public void setAbsoluteSessionTimeoutDuration(long value) {
		properties.setProperty(ABSOLUTE_SESSION_TIMEOUT_DURATION, Long.toString(value));
	}

	/**
	 * @return getOfficeOnlineEnabled
	 */
	public boolean getOfficeOnlineEnabled() {
		return this.getBooleanPropertyValue(OFFICE_ONLINE_ENABLED);
	}

	/**
	 * Sets the officeOnlineEnabled
	 */
	public void setOfficeOnlineEnabled(boolean enabled) {
		properties.setProperty(OFFICE_ONLINE_ENABLED, Boolean.toString(enabled));
	}

	/**
	 * @return getOfficeOnlineServiceURL
	 */
	public String getOfficeOnlineServiceURL() {
		return properties.getProperty(OFFICE_ONLINE_SERVICE_URL);
	}

	/**
	 * Sets the officeOnlineServiceURL
	 */
	public void setOfficeOnlineServiceURL(String url) {
		properties.setProperty(OFFICE_ONLINE_SERVICE_URL, url);
	}

	/**
	 * @return getOfficeOnlineServiceVerify
	 */
	public String getOfficeOnlineServiceVerifyL() {
		return properties.getProperty(OFFICE_ONLINE_SERVICE_VERIFY);
	}

	/**
	 * Sets the officeOnlineServiceVerify
	 */
	public void setOfficeOnlineServiceVerify(String verify) {
		properties.setProperty(OFFICE_ONLINE_SERVICE_VERIFY, verify);
	}

	/**
	 * @return Help URL
	 */
	public String getHelpURL() {
		return properties.getProperty(HELP_URL);
	}

	/**
	 * Sets the Help URL
	 */
	public void setHelpURL(String url) {
		properties.setProperty(HELP_URL, url);
	}

	public String getUmsURL() {
		return properties.getProperty(UMS_URL);
	}

	public void setUmsURL(String url) {
		properties.setProperty(UMS_URL, url);
	}

	public void setMimeTypeExtensionFile(String path) {
		properties.setProperty(MIMETYPEEXTENSIONFILE, path);
	}

	public String getMimeTypeExtensionFile() {
		return properties.getProperty(MIMETYPEEXTENSIONFILE);
	}

	public void setFilePath(String path) {
		properties.setProperty(PLUGIN_PATH, path);
	}

	public String getFilePath() {
		return properties.getProperty(PLUGIN_PATH);
	}

	public void setSSOLogOutURL(String url) {
		properties.setProperty(SSO_LOGOUT_URL, url);
	}

	public String getSSOLogOutURL() {
		return properties.getProperty(SSO_LOGOUT_URL);
	}

	public int getTempfileExpirationInterval() {
		return this.getIntPropertyValue(TEMPFILE_EXPIRATION_INTERVAL);
	}

	/**
	 * Sets the tempfile expiration interval
	 */
	public void setTempfileExpirationInterval(int value) {
		properties.setProperty(TEMPFILE_EXPIRATION_INTERVAL, Integer.toString(value));
	}

	/**
	 * Returns a decoded String from encoded string.
	 *
	 * @return the encryption key
	 *
	 */
	public String getEncryptionKey() {
		String base64String = properties.getProperty(ENCRYPTION_KEY);
		String key = null;
		if (base64String != null) {
			// The key is stored as Base64 of its UTF-8 bytes, e.g. "abc" is stored as "YWJj". A
			// missing property returns null.
			byte[] bytes = Base64.decodeBase64(base64String);

			try {
				key = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logError(SettingsConfig.class, "getEncryptionKey", "Exception: ", e);
			}
		}

		return key;
	}

	/**
	 * Encode the passed in encryption key string to base 64.
	 *
	 * @param key
	 *            The encryption key string.
	 *
	 */
	public void setEncryptionKey(String key) {
		// A null key leaves the stored value unchanged.
		if (key != null) {
			try {
				byte[] bytes = key.getBytes("UTF-8");
				String encodedKey = Base64.encodeBase64String(bytes);

				setProperty(ENCRYPTION_KEY, encodedKey);
			} catch (UnsupportedEncodingException e) {
				Logger.logError(SettingsConfig.class, "setEncryptionKey", "Exception: ", e);
			}
		}
	}

	/**
	 * @return Returns the exclusions.
	 */
	public String getLoggingClassExcludes() {
		return properties.getProperty(LOGGING_CLASS_EXCLUDES);
	}

	/**
	 * @param loggingClassExcludes
	 *            The exclusions to set.
	 */
	public void setLoggingClassExcludes(String loggingClassExcludes) {
		properties.setProperty(LOGGING_CLASS_EXCLUDES, loggingClassExcludes);
	}

	/**
	 * @return Returns the loggingDebugUsers.
	 */
	public String getLoggingDebugUsers() {
		return properties.getProperty(LOGGING_DEBUG_USERS);
	}

	/**
	 * @param loggingDebugUsers
	 *            The loggingDebugUsers to set.
	 */
	public void setLoggingDebugUsers(String loggingDebugUsers) {
		properties.setProperty(LOGGING_DEBUG_USERS, loggingDebugUsers);
	}

	/**
	 * @return Returns the loggingDebugHosts.
	 */
	public String getLoggingDebugHosts() {
		return properties.getProperty(LOGGING_DEBUG_HOSTS);
	}

	/**
	 * @param loggingDebugHosts
	 *            The loggingDebugHosts to set.
	 */
	public void setLoggingDebugHosts(String loggingDebugHosts) {
		properties.setProperty(LOGGING_DEBUG_HOSTS, loggingDebugHosts);
	}

	/**
	 * @return Returns the navigatorMode.
	 */
	public int getNavigatorMode() {
		return this.getIntPropertyValue(NAVIGATOR_MODE);
	}

	/**
	 * @param navigatorMode
	 *            The navigatorMode to set.
	 */
	public void setNavigatorMode(int navigatorMode) {
		properties.setProperty(NAVIGATOR_MODE, Integer.toString(navigatorMode));

	}

	/**
	 * @return Returns the navigatorModeGUI.
	 */
	public int getNavigatorModeGUI() {
		return this.getIntPropertyValue(NAVIGATOR_MODE_GUI);
	}

	/**
	 * @param navigatorMode
	 *            The navigatorModeGUI to set.
	 */
	public void setNavigatorModelGUI(int navigatorMode) {
		properties.setProperty(NAVIGATOR_MODE_GUI, Integer.toString(navigatorMode));

	}

	public int getLoggingLevel() {
		return this.getIntPropertyValue(LOGGING_LEVEL);
	}

	/**
	 * @param loggingLevel
	 *            The loggingLevel to set.
	 */
	public void setLoggingLevel(int loggingLevel) {
		properties.setProperty(LOGGING_LEVEL, Integer.toString(loggingLevel));

	}

	/**
	 * @return Returns the inclusions.
	 */
	public String getOfficeLoggingClassIncludes() {
		return properties.getProperty(OFFICE_LOGGING_CLASS_INCLUDES);
	}

	/**
	 * @param loggingClassIncludes
	 *            The inclusions to set.
	 */
	public void setOfficeLoggingClassIncludes(String loggingClassIncludes) {
		properties.setProperty(OFFICE_LOGGING_CLASS_INCLUDES, loggingClassIncludes);
	}

	/**
	 * @return Returns the exclusions.
	 */
	public String getOfficeLoggingClassExcludes() {
		return properties.getProperty(OFFICE_LOGGING_CLASS_EXCLUDES);
	}

	/**
	 * @param officeLoggingClassExcludes
	 *            The exclusions to set.
	 */
	public void setOfficeLoggingClassExcludes(String officeLoggingClassExcludes) {
		properties.setProperty(OFFICE_LOGGING_CLASS_EXCLUDES, officeLoggingClassExcludes);
	}

	/**
	 * @return Returns the officeLoggingDebugUsers.
	 */
	public String getOfficeLoggingDebugUsers() {
		return properties.getProperty(OFFICE_LOGGING_DEBUG_USERS);
	}

	/**
	 * @param officeLoggingDebugUsers
	 *            The officeLoggingDebugUsers to set.
	 */
	public void setOfficeLoggingDebugUsers(String officeLoggingDebugUsers) {
		properties.setProperty(OFFICE_LOGGING_DEBUG_USERS, officeLoggingDebugUsers);
	}

	/**
	 * @return Returns the officeLoggingDebugHosts.
	 */
	public String getOfficeLoggingDebugHosts() {
		return properties.getProperty(OFFICE_LOGGING_DEBUG_HOSTS);
	}

	/**
	 * @param officeLoggingDebugHosts
	 *            The officeLoggingDebugHosts to set.
	 */
	public void setOfficeLoggingDebugHosts(String officeLoggingDebugHosts) {
		properties.setProperty(OFFICE_LOGGING_DEBUG_HOSTS, officeLoggingDebugHosts);
	}

	/**
	 * @return Returns the officeLoggingLevel.
	 */
	public int getOfficeLoggingLevel() {
		return this.getIntPropertyValue(OFFICE_LOGGING_LEVEL);
	}

	/**
	 * @param officeLoggingLevel
	 *            The loggingLevel to set.
	 */
	public void setOfficeLoggingLevel(int officeLoggingLevel) {
		properties.setProperty(OFFICE_LOGGING_LEVEL, Integer.toString(officeLoggingLevel));
	}

	/**
	 * @return getOfficeLoggingShowStacktraceOnDialogs
	 */
	public boolean getOfficeLoggingShowStacktraceOnDialogs() {
		return this.getBooleanPropertyValue(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS);
	}

	/**
	 * @param officeLoggingShowStacktraceOnDialogs
	 *            false or true
	 */
	public void setOfficeLoggingShowStacktraceOnDialogs(boolean officeLoggingShowStacktraceOnDialogs) {
		properties.setProperty(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS, Boolean.toString(officeLoggingShowStacktraceOnDialogs));
	}

	/**
	 * @return Returns the officeLoggingFileSize.
	 */
	public int getOfficeLoggingFileSize() {
		return this.getIntPropertyValue(OFFICE_LOGGING_FILE_SIZE);
	}

	/**
	 * @param officeLoggingFileSize
	 *            The officeLoggingFileSize to set.
	 */
	public void setOfficeLoggingFileSize(int officeLoggingFileSize) {
		properties.setProperty(OFFICE_LOGGING_FILE_SIZE, Integer.toString(officeLoggingFileSize));
	}

	/**
	 * @return Returns the Disable Autocomplete.
	 */
	public boolean getDisableAutocomplete() {
		return this.getBooleanPropertyValue(DISABLE_AUTOCOMPLETE);
	}

	/**
	 * @param disableAutocomplete
	 *            The disableAutocomplete to set.
	 */
	public void setDisableAutocomplete(boolean disableAutocomplete) {
		properties.setProperty(DISABLE_AUTOCOMPLETE, Boolean.toString(disableAutocomplete));
	}

	/**
	 * @return Returns the cultural collation.
	 */
	public boolean getCulturalCollation() {
		return this.getBooleanPropertyValue(CULTURAL_COLLATION);
	}

	/**
	 * @param culturalCollation
	 *            The culturalCollation to set.
	 */
	public void setCulturalCollation(boolean culturalCollation) {
		properties.setProperty(CULTURAL_COLLATION, Boolean.toString(culturalCollation));
	}

	/**
	 * Returns The Base Style directory.
	 * 
	 * @return Base Style.
	 */
	public String getBaseStyle() {
		return properties.getProperty(BASE_STYLE);
	}

	/**
	 * Sets the baseStyle directory.
	 * 
	 * @param baseStyle
	 *            the Base Style directory.
	 */
	public void setBaseStyle(String baseStyle) {
		properties.setProperty(BASE_STYLE, baseStyle);
	}

	/**
	 * @return Returns the iconStatus.
	 */
	public String[] getIconStatusId() {
		return stringToArray(properties.getProperty(ICON_STATUS));
	}

	public Collection<IconStatusConfig> getIconStatusList() {
		return getMap(IconStatusConfig.class, getIdPrefix(), getIconStatusId(), false).values();
	}

	public Collection<IconStatusConfig> getDefaultIconStatusList() {
		// Builds "settings.navigator.iconStatus" and reads its "items" list from the default
		// configuration, regardless of this object's id prefix.
		final String propertyName = getObjectType() + "." + "navigator" + "." + ICON_STATUS;
		Properties defaultProperties = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getProperties(propertyName);
		String iconStatusIds[] = stringToArray(defaultProperties.getProperty("items"));
		Map<String, IconStatusConfig> iconStatusMap = getMap(IconStatusConfig.class, "navigator", iconStatusIds, false);
		return iconStatusMap.values();
	}

	/**
	 * @return Returns the odLanguage.
	 */
	public String getODLanguage() {
		return properties.getProperty(OD_LANGUAGE);
	}

	/**
	 * @param language
	 *            The language to set.
	 */
	public void setODLanguage(String language) {
		properties.setProperty(OD_LANGUAGE, language);
	}

	/**
	 * @return Returns the odTempdir.
	 */
	public String getODTempdir() {
		return properties.getProperty(OD_TEMPDIR);
	}

	/**
	 * @param tempdir
	 *            The odTempdir to set.
	 */
	public void setODTempdir(String tempdir) {
		properties.setProperty(OD_TEMPDIR, tempdir);

	}

	/**
	 * @return Returns the odTracedir.
	 */
	public String getODTracedir() {
		return properties.getProperty(OD_TRACEDIR);
	}

	/**
	 * @param tracedir
	 *            The odTracedir to set.
	 */
	public void setODTracedir(String tracedir) {
		properties.setProperty(OD_TRACEDIR, tracedir);

	}

	public String getODTracelevelString() {
		return getPropertyValue(OD_TRACELEVEL);
	}

	/**
	 * @return Returns the tracelevel.
	 */
	public int getODTracelevel() {
		return this.getIntPropertyValue(OD_TRACELEVEL);
	}

	/**
	 * @param tracelevel
	 *            The tracelevel to set.
	 */
	public void setODTracelevel(int tracelevel) {
		properties.setProperty(OD_TRACELEVEL, Integer.toString(tracelevel));
	}

	public String getODMaxTraceFilesizeString() {
		return getPropertyValue(OD_MAX_TRACE_FILESIZE);
	}

	/**
	 * @return Returns the maxTraceFilesize.
	 */
	public int getODMaxTraceFilesize() {
		return this.getIntPropertyValue(OD_MAX_TRACE_FILESIZE);
	}

	/**
	 * @param maxTraceFilesize
	 *            The maxTraceFilesize to set.
	 */
	public void setODMaxTraceFilesize(int maxTraceFilesize) {
		properties.setProperty(OD_MAX_TRACE_FILESIZE, Integer.toString(maxTraceFilesize));
	}

	/**
	 * @return Returns the odAfp2pdfInstalldir.
	 */
	public String getODAfp2pdfInstalldir() {
		return properties.getProperty(OD_AFP2PDF_INSTALLDIR);
	}

	/**
	 * @param afp2pdfInstalldir
	 *            The afp2pdfInstalldir to set.
	 */
	public void setODAfp2pdfInstalldir(String afp2pdfInstalldir) {
		properties.setProperty(OD_AFP2PDF_INSTALLDIR, afp2pdfInstalldir);

	}

	/**
	 * @return Returns the odAfp2pdfGenericTransform.
	 */
	public String getODAfp2pdfGenericTransform() {
		return properties.getProperty(OD_AFP2PDF_GENERIC_TRANSFORM);
	}

	/**
	 * @param afp2pdfGenericTransform
	 *            The afp2pdfGenericTransform to set.
	 */
	public void setODAfp2pdfGenericTransform(String afp2pdfGenericTransform) {
		properties.setProperty(OD_AFP2PDF_GENERIC_TRANSFORM, afp2pdfGenericTransform);

	}

	/**
	 * @return Returns the daejaVirtualTrace.
	 */
	@Deprecated
	public boolean getDaejaStreamerTrace() {
		return getBooleanPropertyValue(DAEJA_STREAMER_TRACE);
	}

	public boolean getDaejaStreamerTraceNet() {
		return getBooleanPropertyValue(DAEJA_STREAMER_TRACE_NET);
	}

	public String getDeajeStreamerLogFile() {
		return properties.getProperty(DAEJA_STREAMER_LOG_FILE);
	}

	public boolean getDaejaRedactionTrace() {
		return getBooleanPropertyValue(DAEJA_REDACTION_TRACE);
	}

	public boolean getDaejaRedactionTraceNet() {
		return getBooleanPropertyValue(DAEJA_REDACTION_TRACE_NET);
	}

	public String getDeajeRedactionLogFile() {
		return properties.getProperty(DAEJA_REDACTION_LOG_FILE);
	}

	public boolean getDaejaVirtualTrace() {
		return this.getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE);
	}

	@Deprecated
	public boolean getDaejaVirtualTraceNet() {
		return this.getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE_NET);
	}

	@Deprecated
	public boolean getDaejaVirtualTraceAnnotations() {
		return this.getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE_ANNOTATIONS);
	}

	@Deprecated
	public String getDaejaVirtualLogFile() {
		return properties.getProperty(DAEJA_VIRTUAL_LOG_FILE);
	}

	/**
	 * @return Returns the customProperties.
	 */
	public String getCustomProperties() {
		return properties.getProperty(OD_CUSTOM_PROPS);
	}

	/**
	 * @param customProps
	 *            The customProperties to set.
	 */
	public void setCustomProperties(String customProps) {
		properties.setProperty(OD_CUSTOM_PROPS, customProps);

	}

	/**
	 * @return Returns the adminUsers as an array of user ids.
	 */
	public String[] getAdminUsers() {
		return stringToArray(properties.getProperty(ADMIN_USERS));
	}

	/**
	 * @return Returns the adminTeams as an array of team ids.
	 */
	public String[] getAdminTeams() {
		return stringToArray(properties.getProperty(ADMIN_TEAMS));
	}

	/**
	 * @return Returns the limitedAdminUsers as an array of user ids.
	 */
	public String[] getLimitedAdminUsers() {
		return stringToArray(properties.getProperty(LIMITED_ADMIN_USERS));
	}

	/**
	 * @param adminUsers
	 *            An array of user ids of the administrators to set.
	 */
	public void setAdminUsers(String[] adminUsers) {
		setProperty(ADMIN_USERS, arrayToString(adminUsers));
	}

	/**
	 * @param adminTeams
	 *            An array of team ids of the administrators to set.
	 */
	public void setAdminTeams(String[] adminTeams) {
		properties.setProperty(ADMIN_TEAMS, arrayToString(adminTeams));
	}

	/**
	 * @param limitedAdminUsers
	 *            An array of user ids of the limited administrators to set.
	 */
	public void setLimitedAdminUsers(String[] limitedAdminUsers) {
		properties.setProperty(LIMITED_ADMIN_USERS, arrayToString(limitedAdminUsers));
	}

	/**
	 * @return Returns the adminUsers as List of user ids.
	 */
	public List<String> getAdminUsersList() {
		return stringToList(properties.getProperty(ADMIN_USERS));
	}

	/**
	 * @return Returns the limitedAdminUsers as List of user ids.
	 */
	public List<String> getLimitedAdminUsersList() {
		return stringToList(properties.getProperty(LIMITED_ADMIN_USERS));
	}

	/**
	 * @return Returns the adminTeams as List of team ids.
	 */
	public List<String> getAdminTeamsList() {
		return stringToList(properties.getProperty(ADMIN_TEAMS));
	}

	/**
	 * @return Returns the adminLdapGroups as an array of ldap group ids.
	 */
	public String[] getAdminLdapGroups() {
		return stringToArray(properties.getProperty(ADMIN_LDAP_GROUPS));
	}

	/**
	 * @param ldapAdminGroups
	 *            An array of ldap group ids of the administrators to set.
	 */
	public void setAdminLdapGroups(String[] ldapAdminGroups) {
		setProperty(ADMIN_LDAP_GROUPS, arrayToString(ldapAdminGroups));
	}

	/**
	 * @return Returns the ldapAdminGroups as List of ldap group ids.
	 */
	public List<String> getAdminLdapGroupsList() {
		return stringToList(properties.getProperty(ADMIN_LDAP_GROUPS));
	}

	/**
	 * @return Returns the ADMIN_LDAP_GROUP_ENABLED property.
	 */
	public boolean getAdminLdapGroupEnabled() {
		return getBooleanPropertyValue(ADMIN_LDAP_GROUP_ENABLED);
	}

	/**
	 * 
	 * @param enabled
	 *            The enabled property to set.
	 */
	public void setAdminLdapGroupEnabled(boolean enabled) {
		properties.setProperty(ADMIN_LDAP_GROUP_ENABLED, Boolean.toString(enabled));
	}

	/**
	 * @return Returns the LDAP_URL property.
	 */
	public String getLdapUrl() {
		return properties.getProperty(LDAP_URL);
	}

	/**
	 * @param value
	 *            The LDAP_URL property to set.
	 */
	public void setLdapUrl(String value) {
		properties.setProperty(LDAP_URL, value);
	}

	/**
	 * @return Returns the LDAP_BIND_USER property.
	 */
	public String getLdapBindUser() {
		return properties.getProperty(LDAP_BIND_USER);
	}

	/**
	 * @param value
	 *            The LDAP_BIND_USER property to set.
	 */
	public void setLdapBindUser(String value) {
		properties.setProperty(LDAP_BIND_USER, value);
	}

	/**
	 * @return Returns the LDAP_PASSWORD property.
	 */
	public String getLdapPassword() {
		return properties.getProperty(LDAP_PASSWORD);
	}

	/**
	 * @param value
	 *            The LDAP_PASSWORD property to set.
	 */
	public void setLdapPassword(String value) {
		properties.setProperty(LDAP_PASSWORD, value);
	}

	/**
	 * @return Returns the LDAP_USER_BASE_DN property.
	 */
	public String getLdapUserBaseDn() {
		return properties.getProperty(LDAP_USER_BASE_DN);
	}

	/**
	 * @param value
	 *            The LDAP_USER_BASE_DN property to set.
	 */
	public void setLdapUserBaseDn(String value) {
		properties.setProperty(LDAP_USER_BASE_DN, value);
	}

	/**
	 * @return Returns the LDAP_USER_SEARCH_FILTER property.
	 */
	public String getLdapUserSearchFilter() {
		return properties.getProperty(LDAP_USER_SEARCH_FILTER);
	}

	/**
	 * @param value
	 *            The LDAP_USER_SEARCH_FILTER property to set.
	 */
	public void setLdapUserSearchFilter(String value) {
		properties.setProperty(LDAP_USER_SEARCH_FILTER, value);
	}

	/**
	 * @return Returns the LDAP_GROUP_BASE_DN property.
	 */
	public String getLdapGroupBaseDn() {
		return properties.getProperty(LDAP_GROUP_BASE_DN);
	}

	/**
	 * @param value
	 *            The LDAP_GROUP_BASE_DN property to set.
	 */
	public void setLdapGroupBaseDn(String value) {
		properties.setProperty(LDAP_GROUP_BASE_DN, value);
	}

	/**
	 * @return Returns the LDAP_GROUP_SEARCH_FILTER property.
	 */
	public String getLdapGroupSearchFilter() {
		return properties.getProperty(LDAP_GROUP_SEARCH_FILTER);
	}

	/**
	 * @param value
	 *            The LDAP_GROUP_SEARCH_FILTER property to set.
	 */
	public void setLdapGroupSearchFilter(String value) {
		properties.setProperty(LDAP_GROUP_SEARCH_FILTER, value);
	}

	/**
	 * @return Returns the LDAP_USER_MEMBERSHIP_SEARCH_FILTER property.
	 */
	public String getLdapUserMembershipSearchFilter() {
		return properties.getProperty(LDAP_USER_MEMBERSHIP_SEARCH_FILTER);
	}

	/**
	 * @param value
	 *            The LDAP_USER_MEMBERSHIP_SEARCH_FILTER property to set.
	 */
	public void setLdapUserMembershipSearchFilter(String value) {
		properties.setProperty(LDAP_USER_MEMBERSHIP_SEARCH_FILTER, value);
	}

	/**
	 * @return Returns the LDAP_GROUP_ATTRIBUTE property.
	 */
	public String getLdapGroupAttribute() {
		return properties.getProperty(LDAP_GROUP_ATTRIBUTE);
	}

	/**
	 * @param value
	 *            The LDAP_GROUP_ATTRIBUTE property to set.
	 */
	public void setLdapGroupAttribute(String value) {
		properties.setProperty(LDAP_GROUP_ATTRIBUTE, value);
	}

	public boolean getSsoLogOutMethodRedirect() {
		return getBooleanPropertyValue(SSO_LOGOUT_METHOD_REDIRECT);
	}

	public void setSsoLogOutMethodRedirect(boolean enabled) {
		properties.setProperty(SSO_LOGOUT_METHOD_REDIRECT, Boolean.toString(enabled));
	}

	public boolean getEncryptLinks() {
		return getBooleanPropertyValue(ENCRYPT_LINKS);
	}

	public void setEncryptLinks(boolean enabled) {
		properties.setProperty(ENCRYPT_LINKS, Boolean.toString(enabled));
	}

	public JSONArray getRedactionReasons() {
		return JSONUtils.toJSONArray(stringToArray(properties.getProperty(REDACTION_REASONS)));
	}

	public void setRedactionReasons(JSONArray redactionReasons) {
		String[] reasons = new String[redactionReasons.size()];
		for (int i = 0; i < reasons.length; i++)
			reasons[i] = String.valueOf(redactionReasons.get(i));
		properties.setProperty(REDACTION_REASONS, arrayToString(reasons));
	}

	public String getCustomSettings() {
		return properties.getProperty(CUSTOM_SETTINGS);
	}

	public void setCustomSettings(String customSettings) {
		properties.setProperty(CUSTOM_SETTINGS, customSettings);
	}

	/**
	 * @return An array of filetype ids
	 */
	public String[] getFileTypes() {
		return stringToArray(properties.getProperty(FILE_TYPES));
	}

	/**
	 * Returns the file type ids without the Microsoft and related file types.
	 * 
	 * @return An array of filetype ids
	 * @see #MS_FILE_TYPES
	 */
	public String[] getFilterredFileType() {
		String fileTypes = properties.getProperty(FILE_TYPES);
		// Strings of four characters or fewer pass through unchanged.
		if (fileTypes != null && fileTypes.length() > 4) {
			// Each id is removed only as a whole name where a comma follows it, e.g.
			// "word,excel,custom" becomes "custom", while "keyword,custom" is kept.
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])word,", "").trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])excel,", "").trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])powerpoint,", "").trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])outlook,", "").trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])pdf,", "").trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])boxnote,", "").trim();
		}
		return stringToArray(fileTypes);
	}

	/**
	 * Sets the file type IDs.
	 * 
	 * @param fileTypes
	 *            the ids
	 */
	public void setFileTypes(String[] fileTypes) {
		setProperty(FILE_TYPES, arrayToString(fileTypes));
	}

	/**
	 * Get list of default file type ids
	 */
	String getDefaultFileTypeIds() {
		ArrayList<String> list = new ArrayList<String>();
		Iterator<?> iterator = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getKeys(PREFIX_FILE_TYPES_DEFAULT);
		// The +1 skips the dot after the prefix, so "filetype.navigator.default.pdf" yields "pdf".
		int offset = PREFIX_FILE_TYPES_DEFAULT.length() + 1;
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			list.add(key.substring(offset));
		}
		return arrayToString(list);
	}

	/**
	 * Get system defined fileType list for passed in applications
	 * 
	 * @return the ids of the system defined file types
	 */
	public List<String> getSystemDefinedFileTypeList(String appName) {
		List<String> list = new ArrayList<String>();
		// The ids come from the default file type list, while the configurations are looked up
		// under appName.
		Map<String, FileTypeConfig> configMap = getMap(FileTypeConfig.class, appName, stringToArray(getDefaultFileTypeIds()));
		for (Map.Entry<String, FileTypeConfig> entry : configMap.entrySet()) {
			if (entry.getValue().isSystemDefined()) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	/**
	 * @return Returns the Aspera enabled.
	 */
	public boolean getAsperaEnabled() {
		return this.getBooleanPropertyValue(ASPERA_ENABLED);
	}

	/**
	 * 
	 * @param enabled
	 *            The asperaEnabled to set.
	 */
	public void setAsperaEnabled(boolean enabled) {
		properties.setProperty(ASPERA_ENABLED, Boolean.toString(enabled));
	}

	/**
	 * @param asperaServerUrl
	 *            The asperaServerUrl to set.
	 */
	public void setAsperaServerUrl(String asperaServerUrl) {
		properties.setProperty(ASPERA_SERVER_URL, asperaServerUrl);

	}

	/**
	 * @return Returns the asperaServerUrl.
	 */
	public String getAsperaServerUrl() {
		return properties.getProperty(ASPERA_SERVER_URL);
	}

	/**
	 * @param asperaUserName
	 *            The asperaUserName to set.
	 */
	public void setAsperaUserName(String asperaUserName) {
		setProperty(ASPERA_USER_NAME, asperaUserName);
	}

	/**
	 * @return Returns the asperaUserName.
	 */
	public String getAsperaUserName() {
		return getPropertyValue(ASPERA_USER_NAME);
	}

	/**
	 * @param asperaPassword
	 *            The asperaPassword to set.
	 */
	public void setAsperaPassword(String asperaPassword) {
		setProperty(ASPERA_PASSWORD, asperaPassword);
	}

	public String getAsperaPassword() {
		return getPropertyValue(ASPERA_PASSWORD);
	}

	/**
	 * @param asperaFileLocation
	 *            The asperaFileLocation to set.
	 */
	public void setAsperaFileLocation(String asperaFileLocation) {
		properties.setProperty(ASPERA_FILE_LOCATION, asperaFileLocation);
	}

	/**
	 * @return Returns the asperaFileLocation.
	 */
	public String getAsperaFileLocation() {
		return properties.getProperty(ASPERA_FILE_LOCATION);
	}

	/**
	 * Sets the Key Material Base Path.
	 * 
	 * @param path
	 *            the Key Material Base Path directory.
	 */
	@Deprecated
	public void setKeyMaterialBasePath(String path) {
		setProperty(KEY_MATERIAL_BASE_PATH, path);
	}

	/**
	 * Returns The Key Material Base Path.
	 * 
	 * @return Key Material Base Path.
	 */
	@Deprecated
	public String getKeyMaterialBasePath() {
		return getPropertyValue(KEY_MATERIAL_BASE_PATH);
	}

	/**
	 * Sets the allowRemotePluginsViaHTTP flag.
	 * 
	 * @param allow
	 *            true to allow remote plugins via HTTP
	 */
	@Deprecated
	public void setAllowRemotePluginsViaHTTP(boolean allow) {
		setProperty(ALLOW_REMOTE_PLUGINS_VIA_HTTP, Boolean.toString(allow));
	}

	/**
	 * Sets the allowRemotePluginsViaHTTP Value.
	 * 
	 * @param allow
	 *            true to allow remote plugins via HTTP
	 */
	@Deprecated
	public void setAllowRemotePluginsViaHTTPValue(String allow) {
		setProperty(ALLOW_REMOTE_PLUGINS_VIA_HTTP, allow);
	}

	/**
	 * Returns true if the allowRemotePluginsViaHTTP flag is set.
	 * 
	 * @return true if the flag is set, otherwise false.
	 */
	@Deprecated
	public boolean getAllowRemotePluginsViaHTTP() {
		return getBooleanPropertyValue(ALLOW_REMOTE_PLUGINS_VIA_HTTP);
	}

	/**
	 * Returns the allowRemotePluginsViaHTTP Value.
	 * 
	 * @return the value of the allowRemotePluginsViaHTTP setting.
	 */
	@Deprecated
	public String getAllowRemotePluginsViaHTTPValue() {
		return getPropertyValue(ALLOW_REMOTE_PLUGINS_VIA_HTTP);
	}

	/**
	 * Sets the HTTP plugin connect timeout.
	 * 
	 * @param timeout
	 *            the timeout
	 */
	@Deprecated
	public void setHttpPluginConnectTimeout(int timeout) {
		setProperty(HTTP_PLUGIN_CONNECT_TIMEOUT, Integer.toString(timeout));
	}

	/**
	 * Returns The HTTP plugin connect timeout.
	 * 
	 * @return HTTP plugin connect timeout.
	 */
	@Deprecated
	public int getHttpPluginConnectTimeout() {
		return getIntPropertyValue(HTTP_PLUGIN_CONNECT_TIMEOUT);
	}

	/**
	 * Returns the HTTP plugin connect timeout.
	 * 
	 * @return the value of the HTTP plugin connect timeout.
	 */
	@Deprecated
	public String getHttpPluginConnectTimeoutValue() {
		return getPropertyValue(HTTP_PLUGIN_CONNECT_TIMEOUT);
	}

	/**
	 * Sets the HTTP plugin read timeout.
	 * 
	 * @param timeout
	 *            the timeout
	 */
	@Deprecated
	public void setHttpPluginReadTimeout(int timeout) {
		setProperty(HTTP_PLUGIN_READ_TIMEOUT, Integer.toString(timeout));
	}

	/**
	 * Returns The HTTP plugin read timeout.
	 * 
	 * @return HTTP plugin read timeout.
	 */
	@Deprecated
	public int getHttpPluginReadTimeout() {
		return getIntPropertyValue(HTTP_PLUGIN_READ_TIMEOUT);
	}

	/**
	 * Returns the HTTP plugin read timeout.
	 * 
	 * @return the value of the HTTP plugin read timeout.
	 */
	@Deprecated
	public String getHttpPluginReadTimeoutValue() {
		return getPropertyValue(HTTP_PLUGIN_READ_TIMEOUT);
	}

	/**
	 * Sets the plugin initialization attempts.
	 * 
	 * @param pluginInitAttempts
	 *            Number of attempts
	 */
	@Deprecated
	public void setPluginInitAttempts(int pluginInitAttempts) {
		setProperty(PLUGIN_INIT_ATTEMPTS, Integer.toString(pluginInitAttempts));
	}

	/**
	 * Returns The plugin initialization attempts. Default is 3.
	 * 
	 * @return Plugin initialization attempts.
	 */
	@Deprecated
	public int getPluginInitAttempts() {
		return getIntPropertyValue(PLUGIN_INIT_ATTEMPTS);
	}

	/**
	 * Returns the plugin initialization attempts. Default is 3.
	 * 
	 * @return the value of the plugin initialization attempts.
	 */
	@Deprecated
	public String getPluginInitAttemptsValue() {
		return getPropertyValue(PLUGIN_INIT_ATTEMPTS);
	}

	/**
	 * Sets the plugin initialization interval.
	 * 
	 * @param pluginInitInterval
	 *            the interval
	 */
	@Deprecated
	public void setPluginInitInterval(int pluginInitInterval) {
		setProperty(PLUGIN_INIT_INTERVAL, Integer.toString(pluginInitInterval));
	}

	/**
	 * Returns The plugin initialization interval.
	 * 
	 * @return Plugin initialization interval.
	 */
	@Deprecated
	public int getPluginInitInterval() {
		return getIntPropertyValue(PLUGIN_INIT_INTERVAL);
	}

	/**
	 * Returns the plugin initialization interval.
	 * 
	 * @return the value of the plugin initialization interval.
	 */
	@Deprecated
	public String getPluginInitIntervalValue() {
		return getPropertyValue(PLUGIN_INIT_INTERVAL);
	}

	/**
	 * Sets the allowed remote plugin domains.
	 * 
	 * @param domains
	 *            a comma separated list of domains
	 */
	@Deprecated
	public void setAllowedDomains(String domains) {
		setProperty(ALLOWED_DOMAINS, domains);
	}

	/**
	 * Returns domains from which it is allowed to download plugins.
	 * 
	 * @return the allowed plugin domains.
	 */
	@Deprecated
	public String[] getAllowedDomains() {
		return stringToArray(properties.getProperty(ALLOWED_DOMAINS));
	}

	/**
	 * Returns a list of domains from which it is allowed to download plugins.
	 * 
	 * @return a list of the allowed plugin domains.
	 */
	@Deprecated
	public List<String> getAllowedDomainsList() {
		return stringToList(properties.getProperty(ALLOWED_DOMAINS));
	}

	/**
	 * Returns true if there are any allowed domains set.
	 * 
	 * @return True if there are allowed domains, otherwise false.
	 */
	@Deprecated
	public boolean hasAllowedDomains() {
		String[] domains = getAllowedDomains();
		// True only when at least one domain is configured.
		return domains != null && domains.length > 0;
	}

	/**
	 * Returns the localized label for a file type.
	 * 
	 * @param fileTypeConfig
	 *            the file type configuration
	 * @param locale
	 *            the locale
	 */
	public static String getLocalizedFileTypeLabel(FileTypeConfig fileTypeConfig, Locale locale) {
		String label = fileTypeConfig.getName();
		String id = fileTypeConfig.getObjectId();
		InterfaceTextConfig config = null;
		try {
			config = GlobalConfigHelper.getConfigInterface().getInterfaceTextConfig("navigator", id);
		} catch (Exception e) {
			// If the interface text cannot be read, the configured name is returned unchanged.
			return label;
		}
		if (!config.isNew() && (config.getLocaleData() != null)) {
			final InterfaceTextLocaleConfig localeConfig = config.getLocaleData();
			// The full locale tag, e.g. "fr_CA", is tried first, then its first two characters,
			// "fr". If neither is present, the configured name is kept.
			if (localeConfig.properties.get(locale.toString()) != null) {
				label = (String) localeConfig.properties.get(locale.toString());
			} else if (localeConfig.properties.get(locale.toString().substring(0, 2)) != null) {
				label = (String) localeConfig.properties.get(locale.toString().substring(0, 2));
			}
		}

		return label;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Collection getList(String type, String appName, HttpServletRequest request) {
		// Dispatches on the property key name. File types and user action macros are resolved
		// against appName; icon status ignores it. Unknown types return null.
		if (type.equals(FILE_TYPES)) {
			return getFileTypesList(appName);
		} else if (type.equals(USER_ACTION_MACROS)) {
			return getUserActionMacrosList(appName);
		} else if (type.equals(ICON_STATUS)) {
			return getIconStatusList();
		}
		return null;
	}

	/**
	 * Get File Types (inherits from defaults)
	 * 
	 * @return list of FileTypeConfig objects
	 */
	public Collection<FileTypeConfig> getFileTypesList(String appName) {
		return getFileTypesMap(appName).values();
	}

	/**
	 * Get File Types (inherits from defaults) Mapped to Configuration ID
	 * 
	 * @return list of FileTypeConfig objects
	 */
	public Map<String, FileTypeConfig> getFileTypesMap(String appName) {
		return getMacrosMap(appName, FileTypeConfig.class);
	}

	/**
	 * Returns User Action Macros.
	 * 
	 * @return User Action Macros.
	 */
	public String[] getUserActionMacros() {
		return stringToArray(properties.getProperty(USER_ACTION_MACROS));
	}

	/**
	 * Sets the User Action Macros.
	 * 
	 * @param userActionMacros
	 *            the user action macro ids.
	 */
	public void setUserActionMacros(String[] userActionMacros) {
		properties.setProperty(USER_ACTION_MACROS, arrayToString(userActionMacros));
	}

	/**
	 * Gets a collection of UserActionMacros
	 * 
	 * @return Collection of UserActionMacros (inherits from defaults)
	 * @param appName
	 *            the application name; null or empty app names default to navigator
	 */
	public Collection<UserActionMacroConfig> getUserActionMacrosList(String appName) {
		return getUserActionMacrosMap(appName).values();
	}

	/**
	 * Gets a collection of UserActionMacros
	 * 
	 * @return Collection of UserActionMacros mapped to configuration ID (inherits from defaults)
	 * @param appName
	 *            the application name
	 * @see #getUserActionMacrosList(String)
	 */
	public Map<String, UserActionMacroConfig> getUserActionMacrosMap(String appName) {
		return getMacrosMap(appName, UserActionMacroConfig.class);
	}

	/**
	 * Returns the set of macros
	 * 
	 * @param configClass
	 *            class of ConfigurationObject
	 */
	public <T extends ConfigurationObject> String[] getMacros(Class<T> configClass) {
		String[] macros = null;
		// Only FileTypeConfig and UserActionMacroConfig are recognized; any other class yields
		// null ids.
		if (configClass == FileTypeConfig.class) {
			macros = getFileTypes();
		} else if (configClass == UserActionMacroConfig.class) {
			macros = getUserActionMacros();
		}
		return macros;
	}

	/**
	 * Gets a collection of Macros
	 * 
	 * @return Collection of Macro Configs (inherits from defaults) mapped to configuration ID
	 * @param configClass
	 *            class of an macro instance (such as FileTypeConfig or UserActionMacroConfig)
	 */
	public <T extends ConfigurationObject> Map<String, T> getMacrosMap(String appName, Class<T> configClass) {
		if (appName == null || appName.isEmpty()) {
			// default to navigator
			appName = "navigator";
		}
		Map<String, T> configMap = getMap(configClass, appName, getMacros(configClass));
		Map<String, T> defaultConfigMap = null;
		Iterator<Map.Entry<String, T>> iterator = configMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, T> entry = iterator.next();
			T config = entry.getValue();
			// A configuration with no stored data for this app is replaced by its
			// navigator.default counterpart. The defaults are loaded at most once per call, and
			// only when an entry needs them.
			if (config.isNew()) {
				// non-default configuration references a default configuration
				if (defaultConfigMap == null) {
					// load defaults on-demand
					defaultConfigMap = getMap(configClass, "navigator.default", getMacros(configClass));
				}
				T defaultConf = defaultConfigMap.get(config.getObjectId());
				// A default that is itself new has no stored data either, so it is handled like a
				// missing default.
				if (defaultConf != null && !defaultConf.isNew()) {
					// map default to non-default configuration
					configMap.put(defaultConf.getObjectId(), defaultConf);
				} else {
					// skip invalid references because we can't include null keys
					// in the map
					Logger.logError(SettingsConfig.class, "getMacrosMap", "No defaults for " + config.getObjectType() + ": " + config.getObjectId());
					// Entries without a usable default are removed through the iterator, so
					// iteration can continue.
					iterator.remove();
				}
			}
		}
		return configMap;
	}

	/**
	 * Save this instance of SettingsConfig.
	 */
	@Override
	public void save() throws ConfigurationException {
		// The four directory settings are escaped in place before super.save(), so the in-memory
		// values also carry the doubled backslashes afterwards.
		try {
			// escape UNC paths before saving
			String path = getTaskManagerLogDirectory();
			String uncPath = getAdjustedUncPath(path);
			if (uncPath != null) {
				setTaskManagerLogDirectory(uncPath);
			}
			path = getODTempdir();
			uncPath = getAdjustedUncPath(path);
			if (uncPath != null) {
				setODTempdir(uncPath);
			}
			path = getODTracedir();
			uncPath = getAdjustedUncPath(path);
			if (uncPath != null) {
				setODTracedir(uncPath);
			}
			path = getODAfp2pdfInstalldir();
			uncPath = getAdjustedUncPath(path);
			if (uncPath != null) {
				setODAfp2pdfInstalldir(uncPath);
			}
			super.save();
		} catch (ConfigurationException ce) {
			Logger.logError(SettingsConfig.class, "save", "Exception: ", ce);
			// ConfigurationException is rethrown after logging so callers can react to a failed
			// write.
			throw ce;
		} catch (Exception e) {
			// Any other exception is logged and rethrown as a ConfigurationException, so callers
			// see that the settings were not saved.
			Logger.logError(SettingsConfig.class, "save", "Exception: ", e);
			throw new ConfigurationException(e);
		}
	}

	/*
	 * Doubles the backslashes of a UNC path that is not escaped yet.
	 * 
	 * @param path original path string to convert.
	 * 
	 * @return The escaped path. Null if the original string doesn't represent an
	 * unescaped UNC path.
	 */
	private static String getAdjustedUncPath(String path) {
		String uncPath = null;
		// A path counts as an unescaped UNC path when it starts with exactly two backslashes, not
		// four. Every backslash is then doubled, e.g. \\host\share\logs becomes
		// \\\\host\\share\\logs. A later save sees four leading backslashes and leaves the path
		// alone.
		if (path != null && path.startsWith("\\\\") && path.startsWith("\\\\\\\\") == false) {
			uncPath = path.replace("\\", "\\\\");
		}
		// Null means "no change", which covers null input, ordinary paths and UNC paths that are
		// already escaped.
		return uncPath;
	}

	/**
	 * Merge properties from the fromConfig file into this config object. See
	 * SettingsConfig for settings that will not be overwritten because they are
	 * not allowed to be set at the tenant level.
	 * 
	 * @param fromConfig
	 *            SettingsConfig object that will be merged with this config object
	 */
	void mergeFromConfig(SettingsConfig fromConfig) {
		if (fromConfig != null) {
			// These four global values are captured before the tenant overlay and written back
			// after it, so tenant values for them do not take effect.
			boolean collation = this.getCulturalCollation();
			String[] fileTypes = this.getFileTypes();
			int cleanupInterval = this.getEditFilesCleanupInterval();
			boolean downloadLinkEnabled = this.getEditServiceDownloadLinkEnabled();

			if (fromConfig.properties != null) {
				// putAll overwrites every key present in the tenant properties. Keys the tenant
				// lacks keep their current value.
				this.properties.putAll(fromConfig.properties);
			}

			this.setCulturalCollation(collation);
			this.setFileTypes(fileTypes);
			this.setEditFilesCleanupInterval(cleanupInterval);
			this.setEditServiceDownloadLinkEnabled(downloadLinkEnabled);
			// Fixed settings are applied last, so they override both the global and the tenant
			// values.
			applyFixedSettings();
			// Marks this object as tenant-merged; resetNonTenantSettings acts only when this is
			// set.
			fromTenant = true;
		}
	}

	/**
	 * Reset any non-tenant settings if the tenant's value is being used. See SettingsConfig for settings that may not be set at the tenant level.
	 */
	@Override
	protected void resetNonTenantSettings() throws ConfigurationException {
		// Only objects merged through mergeFromConfig are reset; other objects are left untouched.
		if (fromTenant) {
			boolean collation = this.getCulturalCollation();
			String[] fileTypes = this.getFileTypes();
			int cleanupInterval = this.getEditFilesCleanupInterval();
			boolean downloadLinkEnabled = this.getEditServiceDownloadLinkEnabled();
			// Clears everything, including tenant values, then restores only the four captured
			// settings and the fixed settings.
			this.properties.clear();
			this.setCulturalCollation(collation);
			this.setFileTypes(fileTypes);
			this.setEditFilesCleanupInterval(cleanupInterval);
			this.setEditServiceDownloadLinkEnabled(downloadLinkEnabled);
			applyFixedSettings();

			// Since we are enforcing the global setting. Do Not overwrite
			this.properties.put(CUSTOM_SETTINGS_REMAPPED, "true");
		}
	}

	private void applyFixedSettings() {
		try {
			ApplicationConfig appConfig = GlobalConfigHelper.getGlobalConfigInterface().getApplicationConfig("navigator");
			Properties fixedProperties = appConfig.getFixedSettingsProperties();

			if (fixedProperties != null) {
				// Fixed settings overwrite keys of the same name. With none configured, the
				// properties are unchanged.
				this.properties.putAll(fixedProperties);
			}
		} catch (ConfigurationException | MissingValueException e) {
			// If the application configuration cannot be read, the error is logged and the
			// properties keep the values they already had.
			Logger.logError(this, "applyFixedSettings", e, "Unable to retrieve global configuration for application.navigator");
		}
	}

	/**
	 * Constants used for the SettingsConfig class fields.
	 *
	 */
	public static final class SettingsConfigConstants {

		/**
		 * Set of constant property names.
		 */
		public static final String KEY_MATERIAL_BASE_PATH = "keyMaterialBasePath";
		/**
		 * These values repeat private key names of SettingsConfig and must stay equal to them.
		 * PLUGIN_INIT_ATTEMPT holds the plural key name "pluginInitAttempts".
		 */
		public static final String ALLOWED_DOMAINS = "allowedDomains";
		public static final String PLUGIN_INIT_ATTEMPT = "pluginInitAttempts";
		public static final String PLUGIN_INIT_INTERVAL = "pluginInitInterval";
		public static final String HTTP_PLUGIN_CONNECT_TIMEOUT = "httpPluginConnectTimeout";
		public static final String HTTP_PLUGIN_READ_TIMEOUT = "httpPluginReadTimeout";
		public static final String ALLOW_REMOTE_PLUGINS_VIA_HTTP = "allowRemotePluginsViaHttp";

		private SettingsConfigConstants() {
		}

	};

}
