package com.ibm.ecm.jaxrs;

import com.ibm.ecm.event.annotations.EventAnnotation;
import com.ibm.ecm.event.annotations.Updated;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.EventUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

/**
 * Contains property values specified in system.properties file.
 * Provides access to property values.
 */
public class SystemProperties
{
	// Initialization parameters
	static final String CONTEXT_PARAM_CUSTOM_SYSTEM_PROPS_FILE = "systemPropertiesFile";
	static final String CONTEXT_PARAM_CONFIG_DEFAULT_PATH = "configDefaultPath";
	static final String CONTEXT_PARAM_CONFIG_MAP_PATH = "configMapPath";
	static final String CONTEXT_PARAM_CONFIG_PATH = "iviewproConfigurationDirectory";
	static final String JVM_OPTION_CONFIG_MAP_PATH = "com.ibm.ecm.icn.configMapPath";

	// Prefix of JVM options that define system parameters
	static final String JVM_OPTION_PREFIX = "com.ibm.ecm.icn.system.";

	// Legacy JVM options to be merged into system.properties
	static final String LEGACY_JVM_OPTION_SCHEMA = "schema";
	static final String LEGACY_JVM_OPTION_JNDI = "jndi";
	static final String LEGACY_JVM_OPTION_ALLOW_REMOTE_PLUGINS_VIA_HTTP = "allowRemotePluginsViaHttp";

	// System settings config containing settings related to system.properties
	static final String SETTINGS_CONFIG = "settings.navigator.default";

	// Default property values
	static final int DEFAULT_PROPERTIES_LOGGING_LEVEL = -1;
	/**
	 * Default interval for re-reading the custom file, in milliseconds. A value of 30000 means 30
	 * seconds.
	 */
	static final int DEFAULT_PROPERTIES_REFRESH_INTERVAL = 30000; // in milliseconds
	static final int DEFAULT_PLUGIN_INIT_MAX_ATTEMPTS = 5;
	static final int DEFAULT_PLUGIN_INIT_ATTEMPT_INTERVAL = 10000; // in milliseconds
	static final int DEFAULT_PLUGIN_REMOTE_CONNECTION_TIMEOUT = 5000; // in milliseconds
	static final int DEFAULT_PLUGIN_REMOTE_READ_TIMEOUT = 60000; // in milliseconds
	/**
	 * Serves both as the default and as the lower bound for the file count.
	 */
	static final int MIN_FILE_COUNT_MAX = 50;

	// Logging levels
	private static final String LOGGING_LEVEL_ERROR = "ERROR";
	private static final String LOGGING_LEVEL_WARN = "WARN";
	private static final String LOGGING_LEVEL_INFO = "INFO";
	private static final String LOGGING_LEVEL_DEBUG = "DEBUG";

	// system.properties properties
	private static final String SYSTEM_PROPS_FILE = "system.properties";
	private static final String PROPERTIES_REFRESH_INTERVAL = "properties.refresh.interval";
	private static final String LOGGING_OUTPUT_FORMAT = "logging.outputFormat";
	private static final String LOGGING_LEVEL = "logging.level";
	private static final String LOGGING_META_EXCLUDE_USER = "logging.meta.excludeUser";
	private static final String DB_JNDI_NAME = "db.jndiName";
	private static final String DB_SCHEMA = "db.schema";
	private static final String EVENT_PERSISTED = "event.persisted";
	static final String CONFIG_IDPATTERN_DEFAULT = "config.idPattern.default";
	static final String ACTION_MAPPING_FILE_PATH = "action.mappingFilePath";
	static final String ACTION_UPLOAD_STAGED = "action.upload.staged";
	private static final String SECURITY_CRYPTO_BASE_PATH = "security.cryptoBasePath";
	private static final String SECURITY_ALLOWED_DOMAINS = "security.allowedDomains";
	private static final String SECURITY_FILE_COUNT_MAX = "security.fileCountMax";
	static final String SECURITY_REMOVE_UNSAFE_EVAL = "security.csp.removeUnsafeEval";
	static final String SECURITY_REMOVE_UNSAFE_INLINE = "security.csp.removeUnsafeInline";
	static final String SECURITY_REJECT_UNSAFE_GET_REQUEST = "security.csp.rejectUnsafeGetRequest";
	static final String LEGACY_REMOVE_JSON_PREFIX = "legacy.removeJsonPrefix";
	private static final String PLUGIN_INIT_MAX_ATTEMPTS = "plugin.init.maxAttempts";
	private static final String PLUGIN_INIT_ATTEMPT_INTERVAL = "plugin.init.attemptInterval";
	static final String PLUGIN_INIT_REPORT_ON_ERROR = "plugin.init.reportOnError";
	private static final String PLUGIN_UPLOAD_DISABLED = "plugin.upload.disabled";
	private static final String PLUGIN_REMOTE_DISABLED = "plugin.remote.disabled";
	static final String PLUGIN_REMOTE_HTTP_ALLOWED = "plugin.remote.httpAllowed";
	private static final String PLUGIN_REMOTE_CONNECTION_TIMEOUT = "plugin.remote.connectionTimeout";
	private static final String PLUGIN_REMOTE_READ_TIMEOUT = "plugin.remote.readTimeout";	
	private static final String MULTI_TENANCY_ENABLED = "multiTenancy.enabled";
	private static final String TENANT_DB_JNDI_PREFIX = "multiTenancy.tenant.db.jndiPrefix";
	private static final String TENANT_DB_SCHEMA_PREFIX = "multiTenancy.tenant.db.schemaPrefix";
	private static final String CONNECTION_URI = "multiTenancy.connectionURI";
	private static final String GLOBAL_ADMIN_DESKTOP_ENABLED = "multiTenancy.globalAdminDeskop.enabled";
	private static final String DAEJA_ENABLED_TRACES = "daeja.enabledTraces";
	private static final String DAEJA_LOGS_TO_CONSOLE = "daeja.logsToConsole";

	// Properties that can be updated on refresh
	private static final Set<String> UPDATABLE_PROPS = new HashSet<>(Arrays.asList(PROPERTIES_REFRESH_INTERVAL, LOGGING_LEVEL,
			PLUGIN_INIT_MAX_ATTEMPTS, PLUGIN_INIT_ATTEMPT_INTERVAL, PLUGIN_INIT_REPORT_ON_ERROR, PLUGIN_UPLOAD_DISABLED,
			PLUGIN_REMOTE_DISABLED, PLUGIN_REMOTE_HTTP_ALLOWED, GLOBAL_ADMIN_DESKTOP_ENABLED, DAEJA_ENABLED_TRACES));

	// All boolean type properties
	private static final Set<String> BOOLEAN_PROPS = new HashSet<>(Arrays.asList(LOGGING_META_EXCLUDE_USER, EVENT_PERSISTED,
			ACTION_UPLOAD_STAGED, SECURITY_REMOVE_UNSAFE_EVAL, SECURITY_REMOVE_UNSAFE_INLINE,
			SECURITY_REJECT_UNSAFE_GET_REQUEST, LEGACY_REMOVE_JSON_PREFIX, PLUGIN_INIT_REPORT_ON_ERROR, PLUGIN_UPLOAD_DISABLED,
			PLUGIN_REMOTE_DISABLED, PLUGIN_REMOTE_HTTP_ALLOWED, MULTI_TENANCY_ENABLED, GLOBAL_ADMIN_DESKTOP_ENABLED,
			DAEJA_LOGS_TO_CONSOLE));

	// All type integer properties with default values if not set
	// The minimum values are used, if the property value is too small
	private static final Map<String, Integer> INTEGER_PROPS = new HashMap<>();
	/**
	 * Integer getters return the parsed value or, when it is missing or unparsable, the default
	 * registered here.
	 */
	static
	{
		INTEGER_PROPS.put(PROPERTIES_REFRESH_INTERVAL, SystemProperties.DEFAULT_PROPERTIES_REFRESH_INTERVAL);
		// For the file count, the default and the minimum are the same value.
		INTEGER_PROPS.put(SECURITY_FILE_COUNT_MAX, SystemProperties.MIN_FILE_COUNT_MAX);
		INTEGER_PROPS.put(PLUGIN_INIT_MAX_ATTEMPTS, SystemProperties.DEFAULT_PLUGIN_INIT_MAX_ATTEMPTS);
		INTEGER_PROPS.put(PLUGIN_INIT_ATTEMPT_INTERVAL, SystemProperties.DEFAULT_PLUGIN_INIT_ATTEMPT_INTERVAL);
		INTEGER_PROPS.put(PLUGIN_REMOTE_CONNECTION_TIMEOUT, SystemProperties.DEFAULT_PLUGIN_REMOTE_CONNECTION_TIMEOUT);
		INTEGER_PROPS.put(PLUGIN_REMOTE_READ_TIMEOUT, SystemProperties.DEFAULT_PLUGIN_REMOTE_READ_TIMEOUT);
	}

	// Min values for integer properties
	private static final Map<String, Integer> MIN_INTEGER_PROP_VALUES = new HashMap<>();
	static
	{
		// Only the file count has a lower bound. Other integers accept any parsed value, including
		// zero or negatives.
		MIN_INTEGER_PROP_VALUES.put(SECURITY_FILE_COUNT_MAX, SystemProperties.MIN_FILE_COUNT_MAX);
	}

	// The singleton instance of this class
	private static SystemProperties singleton;

	private int loggingLevel;
	private Set<String> allowedDomains = new HashSet<>();
	private Set<String> daejaEnabledTraces = new HashSet<>();
	private Properties props = new Properties();
	private HashMap<String, Boolean> booleanProps = new HashMap<>();
	private HashMap<String, Integer> integerProps = new HashMap<>();
	// Periodically refreshes system properties defined in custom system.properties file
	private RefreshTask refreshTask;
	// Servlet context whose parameters override file values, also on refresh
	private ServletContext servletContext;

	/**
	 * Gets the singleton instance of this class.
	 *
	 * @return The singleton instance.
	 */
	public static SystemProperties singleton()
	{
		return (singleton == null ? new SystemProperties() : singleton);
	}

	/**
	 * Injects the singleton SystemProperties instance.
	 *
	 * @param systemProperties The instance to use.
	 */
	static synchronized void inject(SystemProperties systemProperties)
	{
		singleton = systemProperties;
	}

	/**
	 * Loads the properties from the system.properties file and initializes properties.
	 *
	 * @param servletContext The servlet context that contains context parameters.
	 * @throws IOException If an error occurred when reading from properties files.
	 */
	@SuppressWarnings("nls")
	static synchronized SystemProperties load(ServletContext servletContext) throws IOException
	{
		singleton = new SystemProperties(servletContext);
		return singleton;
	}

	/**
	 * Destroys the singleton instance and stops the scheduled refresh task.
	 */
	static synchronized void destroy()
	{
		if (singleton != null)
		{
			if (singleton.refreshTask != null)
			{
				// The task is cancelled before the reference is dropped, so no refresh can reach a
				// discarded instance.
				RefreshTask.cancel(singleton.refreshTask);
			}
			singleton = null;
		}
	}

	/**
	 * Default constructor.
	 */
	private SystemProperties()
	{
		initializeProperties();
	}

	/**
	 * Constructor reading the properties files referenced by the servlet context.
	 *
	 * @param servletContext The servlet context that contains context parameters.
	 * @throws IOException If an error occurred when reading from properties files.
	 */
	private SystemProperties(ServletContext servletContext) throws IOException
	{
		Path customFilePath = customFilePath(servletContext);
		// Read and merge system.properties properties
		readProperties(defaultFilePath(servletContext), customFilePath);
		// This must run after the files are merged and before initializeProperties. Parameters
		// then override file values, and the settings config read inside initializeProperties
		// overrides both, including the crypto base path set here.
		this.servletContext = servletContext;
		readSystemParameters(servletContext);
		// Initialize properties
		initializeProperties();

		// Initialize periodic update refresh if custom system.properties file exists
		if (customFilePath != null)
		{
			// Only the custom file is watched. Changes to the bundled or config-default files are
			// not picked up at runtime.
			refreshTask = new RefreshTask(customFilePath, refreshInterval());
		}

		// The full property set is logged, including every value merged from the files.
		Logger.logInfo(this, "SystemProperties", "system properties from {0}: {1}", customFilePath, this);
	}

	/**
	 * Constructor used for comparison copies.
	 * The copy has no refresh task.
	 */
	private SystemProperties(SystemProperties systemProps)
	{
		// Copy all property values
		loggingLevel = systemProps.loggingLevel;
		allowedDomains.addAll(systemProps.allowedDomains);
		daejaEnabledTraces.addAll(systemProps.daejaEnabledTraces);
		props.putAll(systemProps.props);
		booleanProps.putAll(systemProps.booleanProps);
		integerProps.putAll(systemProps.integerProps);

		// A copy never reschedules anything, because parseUpdatableProperties only touches a
		// non-null task.
		refreshTask = null;
	}

	/**
	 * Gets the customer system.properties path.
	 *
	 * The path is based on the context parameters.
	 *
	 * @param servletContext The servlet context that contains context parameters.
	 * @return The path, or null if no such file exists.
	 */
	private Path customFilePath(ServletContext servletContext)
	{
		// Lookup order is the config map directory (JVM option, then context parameter), then the
		// systemPropertiesFile parameter, then system.properties in the configuration directory. A
		// candidate that does not exist falls through to the next one.
		Path path = configMapFilePath(servletContext.getInitParameter(CONTEXT_PARAM_CONFIG_MAP_PATH));
		if (path != null)
		{
			return path;
		}

		String propsFile = servletContext.getInitParameter(CONTEXT_PARAM_CUSTOM_SYSTEM_PROPS_FILE);
		if (propsFile != null && !propsFile.isEmpty())
		{
			path = Paths.get(propsFile);
			if (Files.exists(path))
			{
				return Paths.get(propsFile);
			}
		}

		String configPath = servletContext.getInitParameter(CONTEXT_PARAM_CONFIG_PATH);
		path = (configPath == null || configPath.isEmpty() ? null : Paths.get(configPath, SYSTEM_PROPS_FILE));

		return (path == null || !Files.exists(path) ? null : path);
	}

	/**
	 * Gets the ICP config map path.
	 * The path is stored in JVM option.
	 * It has priority over the servlet parameter.
	 * The servlet parameter is a fallback.
	 *
	 * @param defaultPath The servlet parameter config map path.
	 *                    Can be null or an empty string.
	 *
	 * @return The system.properties file path
	 */
	private Path configMapFilePath(String defaultPath)
	{
		// The JVM option wins over the context parameter. An empty string counts as unset at both
		// levels.
		String configMapPath = System.getProperty(JVM_OPTION_CONFIG_MAP_PATH);
		if (configMapPath == null || configMapPath.isEmpty())
		{
			if (defaultPath == null || defaultPath.isEmpty())
			{
				return null;
			}
			configMapPath = defaultPath;
		}

		Path path = Paths.get(configMapPath, SYSTEM_PROPS_FILE);
		return (Files.exists(path) ? path : null);
	}

	/**
	 * Gets the system.properties file path.
	 *
	 * The path is based on the config default path context parameter.
	 *
	 * @param servletContext The servlet context that contains context parameters.
	 * @return The path, or null if no such file exists.
	 */
	private Path defaultFilePath(ServletContext servletContext)
	{
		String configPath = servletContext.getInitParameter(CONTEXT_PARAM_CONFIG_DEFAULT_PATH);
		if (configPath == null || configPath.isEmpty())
		{
			return null;
		}

		Path path = Paths.get(configPath, SYSTEM_PROPS_FILE);
		return (!Files.exists(path) ? null : path);
	}

	/**
	 * Reads properties from system.properties file and
	 * merges with the default.
	 * The custom properties file takes priority,
	 * followed by config defaults, followed by the default
	 * in the web archive.
	 *
	 * @param defaultConfig System.properties file from the config defaultPath.
	 * @param customConfig System.properties file from the config directory.
	 * @throws IOException if an error occurred during reading from
	 *                     the default or customer properties file.
	 */
	private void readProperties(Path defaultConfig, Path customConfig) throws IOException
	{
		// Read default properties first
		Properties defaultProps = new Properties();
		// The bundled file is resolved relative to this class's package and must exist there. A
		// null stream makes load fail, and construction then fails.
		try (InputStream content = getClass().getResourceAsStream(SYSTEM_PROPS_FILE))
		{
			defaultProps.load(content);
		}

		// Resource properties must come first but will
		// then be overwritten if specified in defaults
		props.putAll(defaultProps);
		// Properties from config defaults override resources
		props.putAll(readPropertiesFromFile(defaultConfig));
		// Properties from customer file override defaults and resources
		props.putAll(readPropertiesFromFile(customConfig));
	}

	/**
	 * Reads properties from a given file.
	 *
	 * @param filePath The path of the file.
	 * @return The read properties.
	 * @throws IOException if an error occurred.
	 */
	private Properties readPropertiesFromFile(Path filePath) throws IOException
	{
		Properties readProps = new Properties();
		// A null or missing path yields an empty set, so a merge with it changes nothing.
		if (filePath != null && Files.exists(filePath))
		{
			try (InputStream content = Files.newInputStream(filePath))
			{
				readProps.load(content);
			}
		}

		return readProps;
	}

	/**
	 * Reads system parameters defined in JVM options or context parameters
	 * and applies them to the properties.
	 *
	 * @param servletContext The servlet context that contains context parameters.
	 */
	@SuppressWarnings("nls")
	private void readSystemParameters(ServletContext servletContext)
	{
		String configPath = servletContext.getInitParameter(CONTEXT_PARAM_CONFIG_PATH);

		// Use the configuration directory only if the crypto base path is not defined yet
		if (property(SECURITY_CRYPTO_BASE_PATH).isEmpty() && configPath != null && !configPath.isEmpty())
		{
			props.put(SECURITY_CRYPTO_BASE_PATH, configPath);
		}

		// Legacy system parameters are merged into new system.properties file
		// DB JNDI
		props.put(DB_JNDI_NAME, systemParameter(servletContext, LEGACY_JVM_OPTION_JNDI, props.getProperty(DB_JNDI_NAME)));
		// DB SCHEMA
		props.put(DB_SCHEMA, systemParameter(servletContext, LEGACY_JVM_OPTION_SCHEMA, props.getProperty(DB_SCHEMA)));
		// Default ID pattern
		props.put(CONFIG_IDPATTERN_DEFAULT, systemParameter(servletContext, CONFIG_IDPATTERN_DEFAULT, props.getProperty(CONFIG_IDPATTERN_DEFAULT)));
		// Action mapping file
		props.put(ACTION_MAPPING_FILE_PATH, systemParameter(servletContext, ACTION_MAPPING_FILE_PATH, props.getProperty(ACTION_MAPPING_FILE_PATH)));
		// Use staging area or IVIEWPRO tmp directory for uploads
		props.put(ACTION_UPLOAD_STAGED, systemParameter(servletContext, ACTION_UPLOAD_STAGED, props.getProperty(ACTION_UPLOAD_STAGED)));

		// Property was renamed, but we support legacy system parameter
		props.put(PLUGIN_REMOTE_HTTP_ALLOWED, systemParameter(servletContext, LEGACY_JVM_OPTION_ALLOW_REMOTE_PLUGINS_VIA_HTTP, props.getProperty(PLUGIN_REMOTE_HTTP_ALLOWED)));

		// For these flags, a JVM option or context parameter overrides the value merged from the
		// files.
		props.put(PLUGIN_INIT_REPORT_ON_ERROR, systemParameter(servletContext, PLUGIN_INIT_REPORT_ON_ERROR, props.getProperty(PLUGIN_INIT_REPORT_ON_ERROR)));
		props.put(SECURITY_REMOVE_UNSAFE_EVAL, systemParameter(servletContext, SECURITY_REMOVE_UNSAFE_EVAL, props.getProperty(SECURITY_REMOVE_UNSAFE_EVAL)));
		props.put(SECURITY_REMOVE_UNSAFE_INLINE, systemParameter(servletContext, SECURITY_REMOVE_UNSAFE_INLINE, props.getProperty(SECURITY_REMOVE_UNSAFE_INLINE)));
		props.put(SECURITY_REJECT_UNSAFE_GET_REQUEST, systemParameter(servletContext, SECURITY_REJECT_UNSAFE_GET_REQUEST, props.getProperty(SECURITY_REJECT_UNSAFE_GET_REQUEST)));
		props.put(LEGACY_REMOVE_JSON_PREFIX, systemParameter(servletContext, LEGACY_REMOVE_JSON_PREFIX, props.getProperty(LEGACY_REMOVE_JSON_PREFIX)));
	}

	/**
	 * Gets a system parameter, either defined in application servlet context or JVM option.
	 * The parameter may thus have one of these values in order of precedence: JVM option with JVM option prefix, JVM option without any prefix or context parameter.
	 *
	 * @param servletContext The servlet context that contains context parameters.
	 * @param parameter The parameter to lookup.
	 * @param defaultValue The default value, if no parameter is specified.
	 * @return The value of the system parameter.
	 */
	private String systemParameter(ServletContext servletContext, String parameter, String defaultValue) throws IllegalArgumentException
	{
		// JVM options have precedence over servlet context parameters
		String value = System.getProperty(JVM_OPTION_PREFIX + parameter);
		if (value == null || value.isEmpty())
		{
			value = System.getProperty(parameter);

			if (value == null || value.isEmpty())
			{
				value = servletContext.getInitParameter(parameter);
			}
		}

		// The result is never null, even when neither a parameter nor a default exists. Callers
		// store it with Properties.put, which throws on a null value.
		return (value == null || value.isEmpty() ? (defaultValue == null ? "" :  defaultValue) : value);
	}

	/**
	 * Reads settings and updates the initial defaults.
	 */
	private void initializeProperties()
	{
		// Settings must be applied to props before parsing, or the parsed maps would hold the
		// pre-settings values.
		readSettingsConfig();

		parseBooleanProperties();
		parseIntegerProperties();
		// This is also run alone on every refresh. Some integer and boolean entries parsed just
		// above are parsed again here with the same input.
		parseUpdatableProperties();

		// Parse comma-delimited allowed domains and ignore empty spaces
		allowedDomains = Arrays.stream(property(SECURITY_ALLOWED_DOMAINS).split(",")).map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toSet());
	}

	/**
	 * Reads the system settings config and updates the properties.
	 * The settings are read from a semicolon-delimited JVM option.
	 */
	@SuppressWarnings("nls")
	private void readSettingsConfig()
	{
		String settings = System.getProperty(SETTINGS_CONFIG);
		if (settings == null || settings.isEmpty())
		{
			return;
		}

		try
		{
			// replace ; with newline
			settings = settings.replaceAll(";", "\n");

			Properties settingsProps = new Properties();
			settingsProps.load(new ByteArrayInputStream(settings.getBytes()));

			applySettingsConfig(SECURITY_CRYPTO_BASE_PATH, "keyMaterialBasePath", settingsProps);
			applySettingsConfig(SECURITY_ALLOWED_DOMAINS, "allowedDomains", settingsProps);
			applySettingsConfig(PLUGIN_INIT_MAX_ATTEMPTS, "pluginInitAttempts", settingsProps);
			int interval = parseInt(settingsProps.getProperty("pluginInitInterval"), 0);
			if (interval > 0)
			{
				// The settings value is in seconds and the property is in milliseconds, so 15
				// becomes 15000. A zero, negative, missing or unparsable value keeps the existing
				// property unchanged.
				props.put(PLUGIN_INIT_ATTEMPT_INTERVAL, String.valueOf(interval * 1000));
			}
			applySettingsConfig(PLUGIN_REMOTE_HTTP_ALLOWED, "allowRemotePluginsViaHttp", settingsProps);
			applySettingsConfig(PLUGIN_REMOTE_CONNECTION_TIMEOUT, "httpPluginConnectTimeout", settingsProps);
			applySettingsConfig(PLUGIN_REMOTE_READ_TIMEOUT, "httpPluginReadTimeout", settingsProps);
		}
		catch (Exception e)
		{
			// Any failure is only logged. Settings applied before the failing step stay in place,
			// and the rest keep their file or default values.
			Logger.logWarning(this, "readSettingsConfig", "failed to read settings config: {0}", e);
		}
	}

	/**
	 * Applies one given settings property value to
	 * the properties. The value can be defined in
	 * system.properties file, then overwritten by
	 * system settings. If not set, an existing
	 * property value or the property default value
	 * should be used.
	 *
	 * @param propName The name of the property in the system.properties file.
	 * @param settingsName The name of the settings configuration property.
	 * @param settingsProps The properties from the settings configuration.
	 */
	private void applySettingsConfig(String propName, String settingsName, Properties settingsProps)
	{
		// If overwriting value is not defined, we
		// must still keep the value from system.properties or
		// the property default. So, no NULL values are
		// allowed in the maps.
		String value = settingsProps.getProperty(settingsName, props.getProperty(propName));
		if (value != null)
		{
			// Accept empty String, because
			// it can be a valid setting.
			props.put(propName, value);
		}
	}

	/**
	 * Parses boolean type properties.
	 */
	private void parseBooleanProperties()
	{
		BOOLEAN_PROPS.forEach(this::parseBooleanProperty);
	}

	/**
	 * Parses one boolean type property.
	 *
	 * @param name The name of the property.
	 */
	private void parseBooleanProperty(String name)
	{
		// Boolean parsing: NULL or empty string means false
		booleanProps.put(name, Boolean.parseBoolean(property(name)));
	}

	/**
	 * Parses integer type properties.
	 */
	private void parseIntegerProperties()
	{
		INTEGER_PROPS.forEach(this::parseIntegerProperty);
	}

	/**
	 * Parses one integer type property.
	 *
	 * @param name The name of the property.
	 * @param defaultValue The property default value.
	 */
	private void parseIntegerProperty(String name, Integer defaultValue)
	{
		// Parse integer value or use default value
		int value = parseInt(property(name), defaultValue);

		// Check min value
		Integer min = MIN_INTEGER_PROP_VALUES.get(name);
		// Only keys listed in MIN_INTEGER_PROP_VALUES have a floor. For example, a file count of
		// 10 is raised to 50 with a warning.
		if (min != null && value < min)
		{
			Logger.logWarning(this, "parseIntegerProperty", "overwrite property value of {0} from {1} to min value {2}", name, value, min);
			value = min;
		}

		integerProps.put(name, value);
	}

	/**
	 * Parses an integer with default value if null or unconvertible.
	 *
	 * @param value The integer string value.
	 * @param defaultValue The default property value.
	 * @return The parsed integer value.
	 */
	private int parseInt(String value, int defaultValue)
	{
		if (value == null || value.isEmpty())
		{
			return defaultValue;
		}
		try
		{
			// Unparsable text such as "abc" or "1.5" falls back to the default, and the failure is
			// logged only at debug level.
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			Logger.logDebug(this, "parseInt", "failed to parse {0}: {1}", value, e);
		}
		return defaultValue;
	}

	/**
	 * Parses properties that can change during runtime.
	 */
	@SuppressWarnings("nls")
	private void parseUpdatableProperties()
	{
		loggingLevel = parseLoggingLevel();

		// Plugin properties can change at runtime
		parseIntegerProperty(PLUGIN_INIT_MAX_ATTEMPTS, DEFAULT_PLUGIN_INIT_MAX_ATTEMPTS);
		parseIntegerProperty(PLUGIN_INIT_ATTEMPT_INTERVAL, DEFAULT_PLUGIN_INIT_ATTEMPT_INTERVAL);

		// Boolean parsing: NULL or empty string means false
		parseBooleanProperty(PLUGIN_INIT_REPORT_ON_ERROR);
		parseBooleanProperty(PLUGIN_UPLOAD_DISABLED);
		parseBooleanProperty(PLUGIN_REMOTE_DISABLED);
		parseBooleanProperty(PLUGIN_REMOTE_HTTP_ALLOWED);
		parseBooleanProperty(GLOBAL_ADMIN_DESKTOP_ENABLED);

		// Comma-separated traces for DAEJA
		daejaEnabledTraces = Arrays.stream(property(DAEJA_ENABLED_TRACES).split(",")).map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toSet());

		// Periodic refresh settings can change
		parseIntegerProperty(PROPERTIES_REFRESH_INTERVAL, DEFAULT_PROPERTIES_REFRESH_INTERVAL);
		// The task is still null during the constructor, where the first interval is passed to the
		// RefreshTask constructor instead. On later refreshes this reschedules the running task
		// with the new interval.
		if (refreshTask != null)
		{
			RefreshTask.setInterval(refreshTask, refreshInterval());
		}
	}

	/**
	 * Gets the string property value for a given property name.
	 *
	 * @param name The property name.
	 * @return The property value. Never null.
	 */
	private String property(String name)
	{
		// getProperty() returns null if property not defined
		String value = props.getProperty(name);
		// Values are trimmed, so " true " and "true" are treated the same. A missing key reads as
		// an empty string.
		return (value == null ? "" : value.trim());
	}

	/**
	 * Gets the boolean property value for a given property name.
	 *
	 * @param name The property name.
	 * @return true if property is set to true, otherwise false.
	 */
	private boolean booleanProperty(String name)
	{
		Boolean value = booleanProps.get(name);
		// A missing entry reads as false.
		return (value != null && value);
	}

	/**
	 * Gets the integer property value for a given property name.
	 *
	 * @param name The property name.
	 * @return The int value if property is set, otherwise -1.
	 */
	private int integerProperty(String name)
	{
		Integer value = integerProps.get(name);
		// Every key in INTEGER_PROPS is stored during initialization, so -1 appears only for names
		// that are never parsed.
		return (value == null ? -1 : value);
	}

	/**
	 * Gets the logging level during initialization of properties.
	 *
	 * @return The level.
	 */
	@SuppressWarnings("nls")
	private int parseLoggingLevel()
	{
		// Mapping is ERROR=1, WARN=2, INFO=3 and DEBUG=4, in any letter case. An empty or unknown
		// value gives -1, and an unknown value also logs a warning.
		int parsedLoggingLevel = DEFAULT_PROPERTIES_LOGGING_LEVEL;
		String valueStr = property(LOGGING_LEVEL);
		if (valueStr != null && !valueStr.isEmpty())
		{
			if (LOGGING_LEVEL_ERROR.equalsIgnoreCase(valueStr))
			{
				parsedLoggingLevel = 1;
			}
			else if (LOGGING_LEVEL_WARN.equalsIgnoreCase(valueStr))
			{
				parsedLoggingLevel = 2;
			}
			else if (LOGGING_LEVEL_INFO.equalsIgnoreCase(valueStr))
			{
				parsedLoggingLevel = 3;
			}
			else if (LOGGING_LEVEL_DEBUG.equalsIgnoreCase(valueStr))
			{
				parsedLoggingLevel = 4;
			}
			else
			{
				Logger.logWarning(this, "parseLoggingLevel", "The supplied logging level is invalid: {0}", valueStr);
			}
		}
		return parsedLoggingLevel;
	}

	/**
	 * Gets the interval for refreshing the properties in milliseconds.
	 *
	 * @return The refresh interval.
	 */
	int refreshInterval()
	{
		return integerProperty(PROPERTIES_REFRESH_INTERVAL);
	}

	/**
	 * Gets the logging output format (JSON or XML).
	 *
	 * @return JSON or XML.
	 */
	public String loggingOutputFormat()
	{
		return property(LOGGING_OUTPUT_FORMAT);
	}

	/**
	 * Gets the logging level (ERROR, WARN, INFO, DEBUG).
	 *
	 * @return The logging level.
	 */
	public int loggingLevel()
	{
		return loggingLevel;
	}

	/**
	 * Gets the JNDI name for the database.
	 *
	 * @return The JNDI name.
	 */
	public String dbJNDIName()
	{
		return property(DB_JNDI_NAME);
	}

	/**
	 * Gets the database schema name.
	 *
	 * @return The schema name.
	 */
	public String dbSchema()
	{
		return property(DB_SCHEMA);
	}

	/**
	 * Tells whether to exclude user log metadata.
	 *
	 * @return true if user logging is excluded, or false if not.
	 */
	public boolean excludeUserLogMetadata()
	{
		return booleanProperty(LOGGING_META_EXCLUDE_USER);
	}

	/**
	 * Tells whether events are persisted.
	 *
	 * @return true if persisted, or false if not.
	 */
	public boolean eventPersisted()
	{
		return booleanProperty(EVENT_PERSISTED);
	}

	/**
	 * Gets the default configuration ID pattern.
	 *
	 * @return The ID pattern.
	 */
	public String defaultConfigIdPattern()
	{
		return property(CONFIG_IDPATTERN_DEFAULT);
	}

	/**
	 * Gets the action mapping file path.
	 *
	 * @return The file path.
	 */
	public String actionMappingFilePath()
	{
		return property(ACTION_MAPPING_FILE_PATH);
	}

	/**
	 * Tells whether file uploads are done via the staging area or the IVIEWPRO tmp directory.
	 *
	 * @return true if staging area, or false if tmp directory.
	 */
	public boolean actionUploadStaged()
	{
		return booleanProperty(ACTION_UPLOAD_STAGED);
	}

	/**
	 * Gets the crypto base path where the keys are stored.
	 *
	 * @return The crypto base path.
	 */
	public String cryptoBasePath()
	{
		return property(SECURITY_CRYPTO_BASE_PATH);
	}

	/**
	 * Gets a set with allowed domains.
	 * The set cannot be modified.
	 *
	 * @return The allowed domains as an immutable set.
	 */
	public Set<String> allowedDomains()
	{
		// The internal set is mutable, so only
		// an unmodifiable view is handed out.
		return Collections.unmodifiableSet(allowedDomains);
	}

	/**
	 * Gets the maximum file count.
	 *
	 * @return The max count.
	 */
	public int fileCountMax()
	{
		return integerProperty(SECURITY_FILE_COUNT_MAX);
	}

	/**
	 * Tells whether to remove the unsafe-eval statement from the Content Security Policy.
	 *
	 * @return true if unsafe-eval must be removed, or false if not.
	 */
	public boolean removeUnsafeEval()
	{
		return booleanProperty(SECURITY_REMOVE_UNSAFE_EVAL);
	}

	/**
	 * Tells whether to remove the unsafe-inline statement from the Content Security Policy.
	 *
	 * @return true if unsafe-inline must be removed, or false if not.
	 */
	public boolean removeUnsafeInline()
	{
		return booleanProperty(SECURITY_REMOVE_UNSAFE_INLINE);
	}

	/**
	 * Tells whether to reject GET method requests if unsafe-inline is requested in Content Security Policy.
	 *
	 * @return true if GET method requests must be rejected, or false if not.
	 */
	public boolean rejectUnsafeGetRequest()
	{
		return booleanProperty(SECURITY_REJECT_UNSAFE_GET_REQUEST);
	}

	/**
	 * Tells whether a prefix of the JSON response must be removed.
	 *
	 * @return true if prefix must be removed, or false if not.
	 */
	public boolean legacyRemoveJsonPrefix()
	{
		return booleanProperty(LEGACY_REMOVE_JSON_PREFIX);
	}

	/**
	 * Max number of attempts to initialize plugins during server startup.
	 *
	 * @return The number of attempts.
	 */
	public int pluginInitMaxAttempts()
	{
		return integerProperty(PLUGIN_INIT_MAX_ATTEMPTS);
	}

	/**
	 * Time interval between plugin initialization attempts in milliseconds.
	 *
	 * @return The time interval.
	 */
	public int pluginInitAttemptInterval()
	{
		return integerProperty(PLUGIN_INIT_ATTEMPT_INTERVAL);
	}

	/**
	 * Report plugin initialization error to end user in browser.
	 *
	 * @return true if error should be displayed, otherwise false.
	 */
	public boolean pluginInitReportOnError()
	{
		return booleanProperty(PLUGIN_INIT_REPORT_ON_ERROR);
	}

	/**
	 * Returns true if plugin uploads are disabled.
	 *
	 * @return true if plugin uploads are disabled.
	 */
	public boolean pluginUploadDisabled()
	{
		return booleanProperty(PLUGIN_UPLOAD_DISABLED);
	}

	/**
	 * Returns true if remote plugins are disabled completely.
	 *
	 * @return true if remote plugins are disabled completely.
	 */
	public boolean pluginRemoteDisabled()
	{
		return booleanProperty(PLUGIN_REMOTE_DISABLED);
	}

	/**
	 * Gets if HTTP-based remote communication is allowed.
	 *
	 * @return {@code true} if allowed, otherwise {@code false}.
	 */
	public boolean pluginHTTPAllowed()
	{
		return booleanProperty(PLUGIN_REMOTE_HTTP_ALLOWED);
	}

	/**
	 * Returns remote plugin host connection timeout in milliseconds.
	 *
	 * @return Remote plugin host connection timeout in milliseconds.
	 */
	public int pluginRemoteConnectTimeout()
	{
		return integerProperty(PLUGIN_REMOTE_CONNECTION_TIMEOUT);
	}

	/**
	 * Returns remote plugin host read timeout in milliseconds.
	 *
	 * @return Remote plugin host read timeout in milliseconds.
	 */
	public int pluginRemoteReadTimeout()
	{
		return integerProperty(PLUGIN_REMOTE_READ_TIMEOUT);
	}

	/**
	 * Tells whether multi-tenancy is enabled.
	 *
	 * @return true if multi-tenancy is enabled, or false if not.
	 */
	public boolean multiTenancyEnabled()
	{
		return booleanProperty(MULTI_TENANCY_ENABLED);
	}

	/**
	 * Gets the JNDI prefix for tenant-specific databases.
	 *
	 * @return The JNDI prefix.
	 */
	public String tenantDBJNDIPrefix()
	{
		return property(TENANT_DB_JNDI_PREFIX);
	}

	/**
	 * Gets the schema prefix for tenant-specific databases.
	 *
	 * @return The schema prefix.
	 */
	public String tenantDBSchemaPrefix()
	{
		return property(TENANT_DB_SCHEMA_PREFIX);
	}

	/**
	 * Gets the URI for the connection.
	 *
	 * @return The URI.
	 */
	public String connectionURI()
	{
		return property(CONNECTION_URI);
	}

	/**
	 * Gets if the Global Administration desktop is enabled.
	 *
	 * @return {@code true} if enabled, otherwise {@code false}.
	 */
	public boolean globalAdminDesktopEnabled()
	{
		return booleanProperty(GLOBAL_ADMIN_DESKTOP_ENABLED);
	}

	/**
	 * Gets the DAEJA enabled traces.
	 *
	 * @return The DAEJA enabled traces as an immutable set.
	 */
	public Set<String> daejaEnabledTraces()
	{
		// The internal set is replaced on each refresh. An earlier view keeps showing the set from
		// before the refresh.
		return Collections.unmodifiableSet(daejaEnabledTraces);
	}

	/**
	 * Tells whether DAEJA logs are written to the console.
	 *
	 * @return true if DAEJA logs go to the console, or false if not.
	 */
	public boolean daejaLogsToConsole()
	{
		return booleanProperty(DAEJA_LOGS_TO_CONSOLE);
	}

	/**
	 * Tests if another object is equal to this instance.
	 *
	 * @param object The object to test.
	 * @return Returns true if equal, false if not.
	 */
	@Override
	public boolean equals(Object object)
	{
		// Object must be SystemProperties
		if (!(object instanceof SystemProperties))
		{
			return false;
		}

		// If same instance, objects match
		if (this == object)
		{
			return true;
		}

		// If stored properties match, objects match
		SystemProperties sp = (SystemProperties) object;
		// The comparison covers the same fields as hashCode, which keeps equals and hashCode
		// consistent.
		return Objects.equals(loggingLevel, sp.loggingLevel) &&
				Objects.equals(allowedDomains, sp.allowedDomains) &&
				Objects.equals(daejaEnabledTraces, sp.daejaEnabledTraces) &&
				Objects.equals(props, sp.props) &&
				Objects.equals(booleanProps, sp.booleanProps) &&
				Objects.equals(integerProps, sp.integerProps);
	}

	/**
	 * Returns the hash code for this object.
	 *
	 * @return The hash value.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(loggingLevel, allowedDomains, daejaEnabledTraces, props, booleanProps, integerProps);
	}

	/**
	 * Converts this object to a string representation, for debugging.
	 *
	 * @return The internal property values as a string.
	 */
	@SuppressWarnings("nls")
	@Override
	public String toString()
	{
		return "[loggingLevel=" + loggingLevel + ", allowedDomains=" + allowedDomains + ", daejaEnabledTraces=" + daejaEnabledTraces + "," + props + "," + booleanProps + "," + integerProps + "]";
	}

	/**
	 * Re-reads the customer system.properties file and merges the
	 * properties, then updates the properties internally.
	 *
	 * @param customConfig System.properties file from the config directory.
	 */
	@SuppressWarnings("nls")
	private synchronized void updateProperties(Path customConfig) throws IOException
	{
		// The copy is taken before any mutation so that the old state can be compared and sent to
		// listeners.
		SystemProperties old = new SystemProperties(this);

		// Read updated props
		readUpdatableProperties(customConfig);
		// Initialize properties
		parseUpdatableProperties();

		// Compare old with new props
		if (old.hashCode() != hashCode())
		{
			// Log the updated props as info
			Logger.logInfo(this, "updateProperties", "updated system properties from {0}: {1}", customConfig, this);

			// Notify listeners.
			EventUtil.sendMessage(old, new Annotation[] { new EventAnnotation(Updated.class) });
		}
	}

	/**
	 * Reads properties that can be changed during runtime
	 * and updates the property values.
	 *
	 * @param customConfig System.properties file from the config directory.
	 */
	@SuppressWarnings("nls")
	private void readUpdatableProperties(Path customConfig) throws IOException
	{
		// If the file disappears, the current values are kept and no event is sent.
		if (customConfig == null || !Files.exists(customConfig))
		{
			return;
		}

		Properties customProps = new Properties();
		try (InputStream content = Files.newInputStream(customConfig))
		{
			customProps.load(content);
		}

		// Update internal properties for
		// PROPERTIES_REFRESH_INTERVAL, LOGGING_LEVEL
		// and PLUGIN_* properties
		UPDATABLE_PROPS.stream().filter(k -> customProps.getProperty(k) != null).forEach(k -> props.setProperty(k, customProps.getProperty(k)));

		// System parameters and settings keep their precedence over the custom file
		if (servletContext != null)
		{
			readSystemParameters(servletContext);
		}
		readSettingsConfig();
	}

	/**
	 * Lets the refresh task update the properties of a given instance.
	 *
	 * @param systemProperties The instance to update.
	 * @param customConfig System.properties file from the config directory.
	 * @throws IOException if an error occurred during reading the file.
	 */
	static void updateProperties(SystemProperties systemProperties, Path customConfig) throws IOException
	{
		// The instance method is synchronized, so overlapping refreshes on one instance run one
		// after another.
		systemProperties.updateProperties(customConfig);
	}
}
