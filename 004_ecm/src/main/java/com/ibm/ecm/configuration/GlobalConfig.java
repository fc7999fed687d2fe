package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.jaxrs.NavigatorContext;
import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.Util;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Global Configuration Object. This class manages the cache and configuration objects.
 * 
 * 
 * @see Config
 */
public class GlobalConfig implements ConfigInterface {

	/** Default properties path */
	protected static final String DEFAULT_PROPERTIES_PATH = "/com/ibm/ecm/configuration/DefaultConfiguration.properties";
	/** Default tenant properties path */
	protected static final String DEFAULT_TENANT_PROPERTIES_PATH = "/com/ibm/ecm/configuration/DefaultTenantConfiguration.properties";

	/** The default configuration */
	private AbstractConfiguration defaultConfiguration;
	/** The configuration object */
	private AbstractConfiguration configuration;
	/** How the configuration data is maintained */
	private Config.CONFIGURATION_TYPE configurationType = Config.CONFIGURATION_TYPE.DATABASE;
	/** The cache */
	private CacheInterface cache = null;

	/** A flag to determine if caching of user objects should be skipped */
	protected boolean skipUserObjectCaching = true;

	/** The session key */
	private byte[] sessionKey = null;

	/**
	 * Create a GlobalConfig object passing the relevant objects to initialize the GlobalConfig object.
	 * 
	 * @param cache
	 */
	GlobalConfig(CacheInterface cache) {

		// Lookups and reinitialize use the cache without a null check, so a cache must be supplied
		// here.
		this.cache = cache;

	}

	/**
	 * Initialize the global configuration
	 * 
	 * @param dataStore
	 * @param defaultConfiguration
	 */
	void initialize(DataStore dataStore, AbstractConfiguration defaultConfiguration) {

		// Set the default configuration
		this.defaultConfiguration = defaultConfiguration;

		// The data store must be set up before finishInitialization, which reads the application
		// configuration from it.
		initializeDatabaseConfiguration(dataStore);

		finishInitialization();

	}

	/**
	 * Initialize the global configuration from a properties configuration file.
	 * 
	 * @param configuration
	 * @param defaultConfiguration
	 */
	void initialize(AbstractConfiguration configuration, AbstractConfiguration defaultConfiguration) {

		// Set the configuration
		this.configuration = configuration;

		// Set the default configuration
		this.defaultConfiguration = defaultConfiguration;

		// The type is only switched here; the database path keeps the field's DATABASE default.
		configurationType = Config.CONFIGURATION_TYPE.PROPERTIES;

		finishInitialization();

	}

	protected void finishInitialization() {
		// If the variable is unset or empty, the field keeps its initial true. Any other value is
		// parsed, and only "true", in any case, keeps user objects uncached; every other value
		// turns caching on.
		String skipUserObjectCachingEnvVar = System.getenv("skipUserObjectCaching");
		if (skipUserObjectCachingEnvVar != null && skipUserObjectCachingEnvVar.length() > 0) {
			try {
				skipUserObjectCaching = Boolean.parseBoolean(skipUserObjectCachingEnvVar);
			} catch (Exception e) {
				skipUserObjectCaching = true;
			}
		}

		/* Read the cache defaults and update the cache */
		try {
			// This must run after configuration is set, because getApplicationConfig goes through
			// checkConfiguration. As a side effect it loads, and usually caches, the "navigator"
			// application object.
			ApplicationConfig appConfig = getApplicationConfig("navigator");
			int threadSleepTime = appConfig.getThreadSleepTime();
			CacheInterface cache = getCache();
			if (cache instanceof Cache) {
				((Cache) cache).setDefaultObjectExpirationPeriod(appConfig.getObjectExpiration());
				((Cache) cache).setThreadSleepTime(threadSleepTime);
			} else if (cache instanceof ConfigCache) {
				((ConfigCache) cache).setDefaultObjectExpirationPeriod(appConfig.getObjectExpiration());
				((ConfigCache) cache).setThreadSleepTime(threadSleepTime);
			}
		} catch (Exception ex) {
			// A failure here only logs. The cache keeps whatever expiration and sleep defaults it
			// already had.
			AdminLogger.logWarning(this, "finishInitialization", "error initializing the cache defaults - {0}",
					ex.getMessage());
		}
	}

	/**
	 * Initialize the database connection and the databaseConfiguration object
	 * 
	 * @param dataStore
	 *            the data store to use
	 */
	private void initializeDatabaseConfiguration(DataStore dataStore) {

		// Fails before configuration is assigned. defaultConfiguration is already set by then, but
		// finishInitialization does not run.
		if (dataStore == null) {
			throw new IllegalStateException("Data store is null");
		}

		// The table name is qualified by schema; for example, schema "NAV" gives
		// "NAV.CONFIGURATION".
		String schemaPrefixPlusTableName = dataStore.getSchemaName() + ".CONFIGURATION";

		// Each row is keyed by the ID column and holds its values in the ATTRIBUTES column.
		configuration = new DatabaseConfiguration(dataStore.getDataSource(), schemaPrefixPlusTableName, "ID",
				"ATTRIBUTES");
		// This uses the same ';' list delimiter as the properties configuration, so multi-valued
		// attributes split the same way from either source.
		configuration.setListDelimiter(';');

		AdminLogger.logDebug(this, "initializeDatabaseConnection", "Created a Database configuration object");

	}

	/**
	 * Reinitialize the global configuration
	 */
	void reinitialize() {

		// Set configurations to null - will be re-initialized when first used
		defaultConfiguration = null;
		// Both sources are cleared and the cache emptied together, so no object built from the old
		// sources can be served. Lookups fail in checkConfiguration until initialize is called
		// again.
		configuration = null;

		// Clear the cache
		cache.clear();
	}

	/**
	 * Load properties configuration from the default configuration file, or from the default tenant configuration file
	 * when multi-tenancy is enabled.
	 * 
	 * @return PropertiesConfiguration - properties configuration loaded from the default configuration file
	 */
	static PropertiesConfiguration loadPropertiesConfiguration() {

		// With multi-tenancy enabled, the tenant defaults file replaces the single-tenant one; the
		// two are never merged.
		String filePath = DEFAULT_PROPERTIES_PATH;

		SystemProperties sysProps = SystemProperties.singleton();
		if (sysProps.multiTenancyEnabled())
			filePath = DEFAULT_TENANT_PROPERTIES_PATH;

		return loadPropertiesConfiguration(filePath);
	}

	/**
	 * Load properties configuration from the provided configuration file.
	 * 
	 * @param filePath
	 *            String - path to the properties configuration file
	 * @return PropertiesConfiguration - properties configuration loaded from the provided configuration file
	 */
	static PropertiesConfiguration loadPropertiesConfiguration(String filePath) {

		String methodName = "loadPropertiesConfiguration";

		// Lookup the location of the properties file
		URL url = Config.class.getResource(filePath);

		AdminLogger.logInfo(GlobalConfig.class, methodName, "Loading default configuration from " + url.toString());

		// Load the properties file
		PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();
		// The delimiter is set before load so list values are split as they are read.
		propertiesConfiguration.setListDelimiter(';'); // auto split all lists using ';'
		propertiesConfiguration.setURL(url);
		try {
			// A load failure is only logged. The caller still gets a configuration object, with
			// whatever was read before the failure.
			propertiesConfiguration.load();
		} catch (Exception e) {
			AdminLogger.logError(GlobalConfig.class, methodName, "Exception: ", e);
		}
		// Autosave is turned on after loading, so changes made from here on are written back to
		// the file at the resolved URL.
		propertiesConfiguration.setAutoSave(true);

		AdminLogger.logExit(GlobalConfig.class, methodName, "Default configuration loaded.");

		return propertiesConfiguration;
	}

	/**
	 * Get the type of configuration we are using ('database' or 'properties')
	 * 
	 * @return CONFIGURATION_TYPE - the type of configuration data maintained by this GlobalConfig object
	 */
	public Config.CONFIGURATION_TYPE getConfigurationType() {

		return configurationType;
	}

	/**
	 * Get the database schema name
	 * 
	 * @param servletContext - the servlet context, unused parameter
	 * @return the database schema name
	 *
	 * @deprecated Use DataStore.globalDataStore().getSchemaName() instead
	 */
	@Deprecated
	public String getDatabaseSchemaName(ServletContext servletContext) {
		return DataStore.globalDataStore().getSchemaName();
	}

	/**
	 * @return the JDBC class version for what is configured on the system
	 * @deprecated Use DataStore.globalDataStore().getJDBCVersion() instead
	 */
	@Deprecated
	public String getJDBCVersion() {
		return DataStore.globalDataStore().getJDBCVersion();
	}

	/**
	 * Get the cache object.
	 * 
	 * @return the cache object
	 */
	public CacheInterface getCache() {

		return cache;
	}

	/**
	 * @return the sessionKey
	 */
	public byte[] getSessionKey() {

		return sessionKey;
	}

	/**
	 * @param sessionKey
	 *            the sessionKey to set
	 */
	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * Get the configuration object
	 * 
	 * @return the configuration object
	 */
	public AbstractConfiguration getConfiguration() {
		return configuration;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getConfiguration(java.lang.Class, java.lang.String,
	 * java.lang.String)
	 */
	public <T extends ConfigurationObject> T getConfiguration(Class<T> ConfigClass, String idPrefix, String id,
			boolean... flags) throws ConfigurationException, MissingValueException {

		return _getConfiguration(getConfiguration(), ConfigClass, idPrefix, id, flags);
	}

	/**
	 * Get the default configuration object.
	 * 
	 * @return the default configuration object
	 */
	public AbstractConfiguration getDefaultConfiguration() {

		return defaultConfiguration;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDefaultConfiguration(java.lang.Class, java.lang.String,
	 * java.lang.String)
	 */
	public <T extends ConfigurationObject> T getDefaultConfiguration(Class<T> ConfigClass, String idPrefix, String id,
			boolean... flags) throws ConfigurationException, MissingValueException {

		return _getConfiguration(getDefaultConfiguration(), ConfigClass, idPrefix, id, flags);
	}

	/**
	 * Returns an access role configuration object from cache or configuration
	 * 
	 * @param applicationId
	 * @param roleId
	 * 
	 * @return the access role configuration object
	 * @throws MissingValueException 
	 * @throws ConfigurationException 
	 */
	@Override
	public AccessRoleConfig getAccessRoleConfig(String applicationId, String roleId)
			throws ConfigurationException, MissingValueException {
		
		// The application's object id, not the passed applicationId, becomes the prefix. This way
		// a null or empty applicationId still yields the "navigator" prefix.
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
	
		// The role id is lower-cased, so role lookups ignore case and each role has one cache
		// entry.
		return getConfiguration(AccessRoleConfig.class, appConfig.getObjectId(), roleId.toLowerCase());
	}

	/**
	 * Returns an application configuration object from cache or database
	 * 
	 * @param applicationId
	 * @return the application configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public ApplicationConfig getApplicationConfig(String applicationId) throws ConfigurationException,
			MissingValueException {

		
		// A null or empty application id means "navigator". Application objects have no prefix, so
		// the key is the class name plus ".navigator".
		applicationId = (applicationId == null || applicationId.length() == 0) ? "navigator"
				: applicationId;
		return getConfiguration(ApplicationConfig.class, null, applicationId);
	}
	
	/**
	 * Returns an application configuration object from cache or database
	 * 
	 * @param request
	 *            - used for queries and log
	 * @return the application configuration object
	 */
	@Override
	public ApplicationConfig getApplicationConfig(HttpServletRequest request) {

		return getApplicationConfig(request, null);
	}

	/**
	 * Returns an application configuration object from cache or database
	 * 
	 * @param request
	 *            - used for queries and log
	 * @param defaultAppName
	 * 			  - default application name if one isn't found in the query parameters. If this is null then the application 
	 *              specified in the 'application' query parameter is used.
	 * @return the application configuration object
	 */
	@Override
	public ApplicationConfig getApplicationConfig(HttpServletRequest request, String defaultAppName) {

		String appName = request.getParameter("application");
		
		// The default name applies only when the "application" parameter is missing or empty. If
		// both are null, the String overload still falls back to "navigator".
		if ((appName == null || appName.length() == 0) && defaultAppName != null) {
			appName = defaultAppName;
		}
		
		ApplicationConfig appConfig = null;
		try {
			// Any Throwable, including Errors, is logged and turned into a null return, so callers
			// must handle null.
			appConfig = getApplicationConfig(appName);
		} catch (Throwable e) {
			AdminLogger.logError(this, "getApplicationConfig", e, "Application not found, Name: {0}", appName);
		}
		
		return appConfig;
	}

	/**
	 * Returns an default icon configuration object from cache or database
	 * 
	 * @param iconId
	 * @return the default icon configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public IconConfig getDefaultIconConfig(String iconId) throws ConfigurationException, MissingValueException {

		// Default icons are always looked up in the default configuration under the "navigator"
		// prefix.
		iconId = (iconId == null || iconId.length() == 0) ? "default" : iconId;
		return getDefaultConfiguration(IconConfig.class, "navigator", iconId);
	}

	/**
	 * Returns a desktop access configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param id
	 * @return the desktop access configuration object
	 */
	@Override
	public DesktopAccessConfig getDesktopAccessConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(DesktopAccessConfig.class, appConfig.getObjectId(), id);
	}
	
	/**
	 * Returns a desktop admin access configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param id
	 * @return the desktop admin access configuration object
	 */
	@Override
	public DesktopAdminAccessConfig getDesktopAdminAccessConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {
		
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		
		return getConfiguration(DesktopAdminAccessConfig.class, appConfig.getObjectId(), id);
	}

	/**
	 * Returns a desktop configuration object from cache or database
	 * 
	 * @param request
	 *            - used for queries and log
	 * @return the desktop configuration object
	 */
	@Override
	public DesktopConfig getDesktopConfig(HttpServletRequest request) {

		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");

		DesktopConfig desktopConfig = null;

		try {
			// Only a missing "desktop" parameter is replaced here. An empty one passes through and
			// is replaced in getDesktopConfig(String, String).
			desktopName = desktopName != null ? desktopName : getDefaultDesktopName(request);
			ApplicationConfig appConfig = getApplicationConfig(appName);
			// Failures anywhere in the chain are logged and give a null desktop rather than an
			// exception.
			desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);
		} catch (Throwable e) {
			AdminLogger.logError(this, "getDesktopConfig", e, "desktop not found, desktopName: {0}", desktopName);
		}

		return desktopConfig;
	}

	/**
	 * Returns a desktop configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param desktopId
	 *            - the desktop ID
	 * @return the desktop configuration object
	 */
	@Override
	public DesktopConfig getDesktopConfig(String applicationId, String desktopId)
			throws ConfigurationException, MissingValueException {

		// Settings are loaded first, so a settings failure throws before any desktop is looked up.
		SettingsConfig settingsConfig = getSettingsConfig(applicationId);

		desktopId = (desktopId != null) ? desktopId : null;
		// With no request, the default desktop comes from the "navigator" application's desktop
		// list, or else is "admin", whatever applicationId is.
		desktopId = (desktopId == null || desktopId.length() == 0) ? getDefaultDesktopName(null) : desktopId;
		DesktopConfig desktopConfig;
		// Drafts and published desktops are separate classes, so they never share a cache key.
		if (NavigatorContext.instance().isDraftDesktop()) {
			desktopConfig = getConfiguration(DraftDesktopConfig.class, applicationId, desktopId);
		}
		else {
			desktopConfig = getConfiguration(DesktopConfig.class, applicationId, desktopId);
		}

		// merge global settings
		if (desktopConfig != null && !desktopConfig.isNew()) {
			desktopConfig.setDisableAutocomplete(settingsConfig.getDisableAutocomplete());
			desktopConfig.setCulturalCollation(settingsConfig.getCulturalCollation());
		}

		return desktopConfig;
	}

	@Override
	public DraftDesktopConfig getDraftDesktopConfig(String applicationId, String desktopId)
			throws ConfigurationException, MissingValueException {

		SettingsConfig settingsConfig = getSettingsConfig(applicationId);

		DraftDesktopConfig desktopConfig = getConfiguration(DraftDesktopConfig.class, applicationId, desktopId);

		// This is the same merge as for published desktops: only stored drafts receive the global
		// settings.
		if (desktopConfig != null && !desktopConfig.isNew()) {
			desktopConfig.setDisableAutocomplete(settingsConfig.getDisableAutocomplete());
			desktopConfig.setCulturalCollation(settingsConfig.getCulturalCollation());
		}

		return desktopConfig;
	}

	/**
	 * Returns a favorite configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param id
	 *            - the favorite ID
	 * @return the favorite configuration object
	 */
	@Override
	public FavoriteConfig getFavoriteConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		// Favorites follow the skipUserObjectCaching setting, like the other per-user objects.
		return getConfiguration(FavoriteConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	/**
	 * Returns a favorite configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param id
	 *            - the favorite ID
	 * @param skipCaching
	 *            - if true then skip caching of the favorite configuration object
	 * @return the favorite configuration object
	 */
	@Override
	public FavoriteConfig getFavoriteConfig(String applicationId, String id, boolean skipCaching)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(FavoriteConfig.class, appConfig.getObjectId(), id, skipCaching);
	}

	/**
	 * Returns a filenet configuration object from cache or database
	 * 
	 * @param applicationId
	 * @return the filenet configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public FilenetConfig getFilenetConfig(String applicationId) throws ConfigurationException, MissingValueException {
		return getFilenetConfig(applicationId, "default");
	}

	/**
	 * Returns a filenet configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param id
	 * @return the filenet configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public FilenetConfig getFilenetConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		return getConfiguration(FilenetConfig.class, applicationId, id);
	}

	/**
	 * Returns the conversion configuration object from cache or database
	 * 
	 * @param applicationId
	 * @return the conversion configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public ConversionConfig getConversionConfig(String applicationId) throws ConfigurationException,
			MissingValueException {

		return getConfiguration(ConversionConfig.class, applicationId, "default");
	}

	/**
	 * Returns a file type configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param fileType
	 * @return the file-type configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public FileTypeConfig getFileTypeConfig(String applicationId, String fileType) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(FileTypeConfig.class, appConfig.getObjectId(), fileType);
	}

	/**
	 * Get the default desktop ID. If no desktop ID is passed in via the request then use the desktop marked as the
	 * default in the configuration. If there is none, return 'admin' as the default desktop ID
	 * 
	 * @param request
	 *            - used for queries and log
	 * @return String - the desktop ID to use as the default desktop
	 */
	@Override
	public String getDefaultDesktopName(HttpServletRequest request) throws ConfigurationException,
			MissingValueException {

		String methodName = "getDefaultDesktopName";

		// Check for desktop name in the request
		String appName = null;
		String desktopName = null;
		if (request != null) {
			appName = request.getParameter("application");
			// The desktop name comes from Util.getParamFromRequest, while the application name is
			// read directly from the request parameters.
			desktopName = Util.getParamFromRequest(request, "desktop");
		}
		
		appName = appName == null || appName.length() == 0 ? "navigator" : appName;
		// The application object is loaded even when the request names a desktop, so an unknown
		// application throws here either way.
		ApplicationConfig appConfig = getApplicationConfig(appName);
		if (request != null)
			AdminLogger.logDebug(this, methodName, request, "DesktopName in Request: {0}", desktopName);
		// The order is: the request's desktop, then the first desktop in list order whose default
		// flag is "Yes" in any case, then "admin".
		if (desktopName == null || desktopName.length() == 0) {
			// Use the desktop marked as default
			Collection<DesktopConfig> desktopConfigs = appConfig.getDesktopList();
			for (DesktopConfig desktopConfig : desktopConfigs) {
				if ("Yes".equalsIgnoreCase(desktopConfig.getDefault())) {
					desktopName = desktopConfig.getObjectId();
					break;
				}
			}
			if (request != null)
				AdminLogger.logDebug(this, methodName, request, "Default DesktopName from configuration: {0}",
						desktopName);
			if (desktopName == null || desktopName.length() == 0) {
				// The default desktop did not exist so fall back onto the 'admin' desktop name as default
				if (request != null)
					AdminLogger.logDebug(this, methodName, request,
							"No Default DesktopName found: {0}. Setting it to admin", desktopName);
				// The result is never null or empty.
				desktopName = "admin";
			}
		}

		if (request != null)
			AdminLogger.logDebug(this, methodName, request, "Default DesktopName returning: {0}", desktopName);

		return desktopName;
	}

	@Override
	public DesktopFeatureConfig getDesktopFeatureConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(DesktopFeatureConfig.class, appConfig.getObjectId(), id);
	}

	@Override
	public IconConfig getIconConfig(String applicationId, String iconId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		iconId = (iconId == null || iconId.length() == 0) ? "default" : iconId;
		return getConfiguration(IconConfig.class, appConfig.getObjectId(), iconId);
	}

	@Override
	public IconStatusConfig getIconStatusConfig(String applicationId, String iconId)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		iconId = (iconId == null || iconId.length() == 0) ? "default" : iconId;
		return getConfiguration(IconStatusConfig.class, appConfig.getObjectId(), iconId);
	}

	@Override
	public IdLabelConfig getIdLabelConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(IdLabelConfig.class, appConfig.getObjectId(), id);
	}

	@Override
	public InterfaceTextConfig getInterfaceTextConfig(String applicationId, String interfaceTextId)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(InterfaceTextConfig.class, appConfig.getObjectId(), interfaceTextId);
	}

	@Override
	public InterfaceTextLocaleConfig getInterfaceTextLocaleConfig(String applicationId, String interfaceTextId)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(InterfaceTextLocaleConfig.class, appConfig.getObjectId(), interfaceTextId);
	}

	@Override
	public LocaleConfig getLocaleConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(LocaleConfig.class, appConfig.getObjectId(), id);
	}

	@Override
	public MenuConfig getMenuConfig(String applicationId, String menuId, boolean... flags)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(MenuConfig.class, appConfig.getObjectId(), menuId, flags);
	}

	@Override
	public MenuTypeConfig getMenuTypeConfig(String applicationId, String menuTypeId, boolean... flags)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(MenuTypeConfig.class, appConfig.getObjectId(), menuTypeId, flags);
	}

	@Override
	public MobileFeatureConfig getMobileFeatureConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(MobileFeatureConfig.class, appConfig.getObjectId(), id);
	}

	/**
	 * Demand loads the OAuth token map when requested.
	 */
	@Override
	public Map<String, OAuthTokenConfig> getOAuthTokenMap(HttpServletRequest request) {

		UserConfig userConfig = getUserConfig(request);
		return userConfig != null ? userConfig.getOAuthTokenMap() : null;
	}

	@Override
	public ODLoginConfig getODLoginConfig(String applicationId, String repositoryId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		// The true flag always bypasses the cache for this class, whatever skipUserObjectCaching
		// is.
		return getConfiguration(ODLoginConfig.class, appConfig.getObjectId(), repositoryId, true);
	}

	@Override
	public OfficeCustomCommandConfig getOfficeCustomCommandConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(OfficeCustomCommandConfig.class, appConfig.getObjectId(), id);
	}

	@Override
	public PluginConfig getPluginConfig(String applicationId, String pluginId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(PluginConfig.class, appConfig.getObjectId(), pluginId);
	}

	@Override
	public PluginUserConfig getPluginUserConfig(String applicationId, String userId, String pluginId, String key)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// Only the user id is lower-cased. For example, user "User1", plugin "p1" and key "k" give
		// the id "user1.p1.k".
		return getConfiguration(PluginUserConfig.class, appConfig.getObjectId(), userId.toLowerCase() + "." + pluginId
				+ "." + key);
	}

	@Override
	public EditServiceCategoryConfig getEditServiceCategoryConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(EditServiceCategoryConfig.class, appConfig.getObjectId(), id);
	}

	@Override
	public PropertyMappingConfig getPropertyMappingConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(PropertyMappingConfig.class, appConfig.getObjectId(), id);
	}

	@Override
	public RecentItemConfig getRecentItemConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		// Recent items are per-user objects, so they follow skipUserObjectCaching.
		return getConfiguration(RecentItemConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	@Override
	public RecentContentConfig getRecentContentConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(RecentContentConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	@Override
	public RecentSearchConfig getRecentSearchConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(RecentSearchConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	@Override
	public RecentSimpleSearchConfig getRecentSimpleSearchConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(RecentSimpleSearchConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	@Override
	public RecentTeamspaceConfig getRecentTeamspaceConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(RecentTeamspaceConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	/**
	 * Returns a repository configuration object from cache or database
	 * 
	 * @param request
	 *            - used for queries and log
	 * @return the repository configuration object
	 */
	@Override
	public RepositoryConfig getRepositoryConfig(HttpServletRequest request) {

		String appName = request.getParameter("application");

		// Get the repository id from the request attributes, falling back to the request parameters
		String repositoryId = (String) request.getAttribute("repositoryId");
		if (repositoryId == null) {
			repositoryId = request.getParameter("repositoryId");
		}

		//
		// If repositoryId contains the string _CIWEBADMIN just get the repositoryId
		//
		if (repositoryId != null && repositoryId.contains("_CIWEBADMIN")) {
			// Every occurrence of the marker is removed; for example, "os1_CIWEBADMIN" becomes
			// "os1".
			repositoryId = repositoryId.replace("_CIWEBADMIN", "");
		}

		// A missing or empty id logs a warning and returns null without touching the
		// configuration.
		if (repositoryId != null && !repositoryId.isEmpty()) {
			RepositoryConfig repository = null;
			try {
				ApplicationConfig appConfig = getApplicationConfig(appName);
				repository = getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);
			} catch (Throwable e) {
				AdminLogger.logError(this, "getRepository", e, "repository not found, repository: {0}", repositoryId);
			}

			return repository;
		} else {
			AdminLogger.logWarning(this, "getRepositoryConfig", "Missing repository Id");
			return null;
		}
	}

	/**
	 * Returns a repository configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param repositoryId
	 *            - the ID of the repository configuration
	 * @return the repository configuration object
	 */
	@Override
	public RepositoryConfig getRepositoryConfig(String applicationId, String repositoryId) throws ConfigurationException,
			MissingValueException {

		if (repositoryId != null && repositoryId.contains("_CIWEBADMIN")) {
			// The same marker stripping as the request-based lookup, so both resolve to the same
			// cache entry.
			repositoryId = repositoryId.replace("_CIWEBADMIN", "");
		}

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);
	}

	/**
	 * Returns a repository configuration object from cache or database
	 * 
	 * @param request
	 *            - used for queries and log
	 * @return the repository configuration object
	 */
	@Override
	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request) {

		return getRepositoryConfigUsingIdOrServerName(request, null);
	}

	/**
	 * Returns a repository configuration object from cache or database and if Repository Id does not exists then checks
	 * for server name
	 * 
	 * @param request
	 *            - used for queries and log
	 * @param repositoryId
	 *            - repository Id vs object storeId
	 * @return the repository configuration object
	 */
	@Override
	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId) {

		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");

		// An explicit repositoryId argument wins over the request parameter.
		if (repositoryId == null) {
			repositoryId = request.getParameter("repositoryId");
		}

		//
		// If repositoryId contains the string _CIWEBADMIN just get the repositoryId
		//
		if (repositoryId != null && repositoryId.contains("_CIWEBADMIN")) {
			repositoryId = repositoryId.replace("_CIWEBADMIN", "");
		}

		String serverName = request.getParameter("server");

		RepositoryConfig repositoryConfig = null;
		try {
			ApplicationConfig appConfig = getApplicationConfig(appName);
			// The desktop is loaded before the repository. An unknown desktop fails the whole
			// lookup, and the server name fallback also needs the desktop's repository list.
			DesktopConfig desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);

			//
			// First look for the repository Id
			//
			if (repositoryId != null && repositoryId.length() > 0)
				repositoryConfig = getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);

			// The server name is tried only when the lookup by id yielded nothing: no id was
			// given, or the id names no stored repository and gave an empty object.
			if (repositoryConfig == null || repositoryConfig.isEmpty()) {
				//
				// if repository configuration object is null then check for server name
				//
				if (serverName != null && serverName.length() > 0) {
					// iterate over the desktop's repository list to find a matching server name or repository name
					Collection<RepositoryConfig> repositories = desktopConfig.getRepositoryList();
					// The first repository in the desktop's list whose server name or name equals
					// serverName wins, compared case-sensitively.
					for (RepositoryConfig repository : repositories) {
						//
						// If the serverName matches either the repository server name or the repository name return this RepositoryConfig
						//
						if (repository.getServerName().equals(serverName) || repository.getName().equals(serverName)) {
							repositoryConfig = getConfiguration(RepositoryConfig.class, appConfig.getObjectId(),
									repository.getObjectId());
							break;
						}
					}
				}
			}
		} catch (Throwable e) {
			AdminLogger.logError(this, "getRepository", e, "repository '{0}' not found", repositoryId);
		}

		return repositoryConfig;
	}

	/**
	 * Returns a server configuration for the repository specified by the repositoryId in the request
	 * 
	 * @param request
	 * @return the server configuration
	 */
	@Override
	public ServerConfig getServerConfig(HttpServletRequest request) {

		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		String repositoryId = request.getParameter("repositoryId");

		RepositoryConfig repository = null;

		try {
			ApplicationConfig appConfig = getApplicationConfig(appName);
			DesktopConfig desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);
			// The repository is taken from the desktop's own list, and its type selects the
			// desktop's server.
			repository = desktopConfig.getRepository(repositoryId);

			return desktopConfig.getServer(repository.getType());
		} catch (Throwable e) {
			// Any failure in the chain is logged and gives null.
			AdminLogger.logError(this, "getServerConfig", e, "repository '{0}' not found", repositoryId);
			return null;
		}
	}

	/**
	 * Returns a server configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param serverId
	 * @return the server configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public ServerConfig getServerConfig(String applicationId, String serverId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(ServerConfig.class, appConfig.getObjectId(), serverId);
	}

	/**
	 * Returns a settings configuration object from cache or database
	 * 
	 * @param request
	 * @return the settings configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public SettingsConfig getSettingsConfig(HttpServletRequest request) throws MissingValueException,
			ConfigurationException {

		ApplicationConfig appConfig = getApplicationConfig(request);

		return getSettingsConfig(appConfig.getObjectId());
	}

	/**
	 * Returns a settings configuration object from cache or database
	 * 
	 * @param applicationId
	 * @return the settings configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId) throws ConfigurationException,
			MissingValueException {

		// Because "default" is a String, this resolves to the (String, String) overload, which
		// passes {false}. The object is therefore cached unless the request is from a client API
		// client.
		SettingsConfig settingsConfig = getSettingsConfig(applicationId, "default");

		// A settings object with no properties is evicted at once, so the next call reads it again
		// instead of keeping an empty object.
		if (!settingsConfig.hasProperties()) {
			removeConfigurationFromCache(settingsConfig);
		}

		return settingsConfig;
	}

	/**
	 * Returns a settings configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param flags
	 * @return the settings configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId, boolean... flags)
			throws ConfigurationException, MissingValueException {

		// A call with only an application id resolves to the single-argument overload, not this
		// varargs one, so that path keeps the eviction of empty settings.
		return getSettingsConfig(applicationId, "default", flags);
	}

	/**
	 * Returns a settings configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param id
	 * @return the settings configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		// An explicit {false} means a normal cached lookup.
		return getSettingsConfig(applicationId, id, new boolean[] { false });
	}

	/**
	 * Returns a settings configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param id
	 * @param flags
	 * @return the settings configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId, String id, boolean... flags)
			throws ConfigurationException, MissingValueException {
		return getConfiguration(SettingsConfig.class, applicationId, id, flags);
	}

	/**
	 * Returns a data key configuration object from cache or database
	 * 
	 * @param keyId
	 * @return the data key configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public DataKeyConfig getDataKeyConfig(String keyId) throws ConfigurationException, MissingValueException {
		// Data keys are always read fresh and always use the "navigator" prefix, independent of
		// any application.
		return getConfiguration(DataKeyConfig.class, "navigator", keyId, true);
	}

	/**
	 * Returns a global email configuration object from cache or database
	 * 
	 * @param applicationId
	 * @return the global email configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public EdsConfig getEdsConfig(String applicationId) throws ConfigurationException, MissingValueException {

		return getConfiguration(EdsConfig.class, applicationId, "default");
	}

	/**
	 * Returns a global email configuration object from cache or database
	 * 
	 * @param applicationId
	 * @param id
	 * @return the global email configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public EdsConfig getEdsConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {

		return getConfiguration(EdsConfig.class, applicationId, id);
	}

	/**
	 * Returns a sync configuration object from cache or database
	 * 
	 * @param applicationId
	 * @return the sync configuration object
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public SyncConfig getSyncConfig(String applicationId) throws ConfigurationException, MissingValueException {

		return getConfiguration(SyncConfig.class, applicationId, "default");
	}

	/**
	 * Returns a synchronization configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param id
	 *            - the ID of the synchronization configuration
	 * @return the synchronization configuration object
	 */
	@Override
	public SyncItemConfig getSyncItemConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {

		// Without an explicit flag, sync items follow skipUserObjectCaching.
		return getSyncItemConfig(applicationId, id, skipUserObjectCaching);
	}

	/**
	 * Returns a synchronization configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param id
	 *            - the ID of the synchronization configuration
	 * @param skipCaching
	 *            - if true then skip caching of the sync configuration object
	 * @return the synchronization configuration object
	 */
	@Override
	public SyncItemConfig getSyncItemConfig(String applicationId, String id, boolean skipCaching)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(SyncItemConfig.class, appConfig.getObjectId(), id, skipCaching);
	}

	/**
	 * Returns the tenant registration configuration object from cache or database
	 * 
	 * @param tenantId
	 *            - tenant id of tenant registration configuration to get
	 * @return tenant registration configuration object for the specified tenant id
	 * @throws ConfigurationException -
	 *             configuration exception
	 * @throws MissingValueException -
	 *             missing value exception
	 */
	@Override
	public TenantRegistrationConfig getTenantRegistrationConfig(String tenantId) throws ConfigurationException,
			MissingValueException {

		// Tenant registrations always use the fixed "navigator" prefix, not an application
		// object's id.
		return getConfiguration(TenantRegistrationConfig.class, "navigator", tenantId);
	}

	@Override
	public ThemeConfig getThemeConfig(String applicationId, String themeId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(ThemeConfig.class, appConfig.getObjectId(), themeId);
	}

	/**
	 * Returns the redaction reason configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - application id
	 * @param redactionReasonId
	 *            - redaction reason id
	 * @return redaction reason configuration object is returned
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public RedactionReasonConfig getRedactionReasonConfig(String applicationId, String redactionReasonId)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(RedactionReasonConfig.class, appConfig.getObjectId(), redactionReasonId);
	}

	/**
	 * Returns the redaction reason usage configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - application id
	 * @param redactionReasonId
	 *            - redaction reason id
	 * @param dcAppName
	 *            - dc application name
	 * @return redaction reason usage configuration object is returned
	 * @throws MissingValueException
	 * @throws ConfigurationException
	 */
	@Override
	public RedactionReasonUsageConfig getRedactionReasonUsageConfig(String applicationId, String redactionReasonId,
			String dcAppName) throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(RedactionReasonUsageConfig.class, appConfig.getObjectId(),
				RedactionReasonUsageConfig.createObjectId(redactionReasonId, dcAppName));
	}

	/**
	 * Returns a admin role configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param adminRoleId
	 *            - title of adminRole
	 * @return the AdminRoleConfig configuration object
	 */
	@Override
	public AdminRoleConfig getAdminRoleConfig(String applicationId, String adminRoleId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		// Admin roles follow skipUserObjectCaching rather than being cached unconditionally.
		return getConfiguration(AdminRoleConfig.class, appConfig.getObjectId(), adminRoleId, skipUserObjectCaching);
	}

	/**
	 * Returns a user action configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param userAction
	 *            - the user action
	 * @return the user action configuration object
	 */
	@Override
	public UserActionMacroConfig getUserActionMacroConfig(String applicationId, String userAction)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(UserActionMacroConfig.class, appConfig.getObjectId(), userAction);
	}

	/**
	 * Returns a user configuration object from cache or database
	 * 
	 * @param request
	 *            - used for queries and log
	 * @return the user configuration object
	 */
	@Override
	public UserConfig getUserConfig(HttpServletRequest request) {
		UserConfig userConfig = null;
		// Get the desktop user name from the session.
		String sessionUserid = Util.getDesktopUserId(request);
		// Without a session user, no configuration is read and null is returned.
		if (sessionUserid != null && !sessionUserid.isEmpty()) {
			// Get the application config from the HttpRequest
			ApplicationConfig appConfig = getApplicationConfig(request, "navigator");
			try {
				// Get the user config for the specified user id
				userConfig = getConfiguration(UserConfig.class, appConfig.getObjectId(), sessionUserid.toLowerCase(),
						skipUserObjectCaching);
			} catch (Exception ex) {
				// Lookup errors are logged only when debug logging is on; otherwise the method
				// returns null without a trace.
				if (AdminLogger.isDebugLogged()) {
					AdminLogger.logError(this, "getUserConfig", request, ex);
				}
			}
		}
		return userConfig;
	}

	/**
	 * Returns a user configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param userId
	 *            - the user ID
	 * @return the user configuration object
	 */
	@Override
	public UserConfig getUserConfig(String applicationId, String userId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		// User ids are lower-cased so lookups ignore case.
		return getConfiguration(UserConfig.class, appConfig.getObjectId(), userId.toLowerCase(), skipUserObjectCaching);
	}

	/**
	 * Returns a user group configuration object from cache or database
	 * 
	 * @param applicationId
	 *            - the application ID
	 * @param id
	 *            - the ID of the user group configuration
	 * @return the user group configuration object
	 */
	@Override
	public UserGroupConfig getUserGroupConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(UserGroupConfig.class, appConfig.getObjectId(), id);
	}

	@Override
	public OfficeOnlineTokenConfig getOfficeOnlineTokenConfig(String applicationId, String userId)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		// Office Online token objects always bypass the cache, as do ODLogin and data key objects.
		return getConfiguration(OfficeOnlineTokenConfig.class, appConfig.getObjectId(), userId.toLowerCase(), true);
	}

	@Override
	public ViewerConfig getViewerConfig(String applicationId, String viewerId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		// A null or empty viewer id means "default"; icon and icon status ids follow the same
		// rule.
		viewerId = (viewerId == null || viewerId.length() == 0) ? "default" : viewerId;
		return getConfiguration(ViewerConfig.class, appConfig.getObjectId(), viewerId);
	}

	@Override
	public ViewerDefConfig getViewerDefConfig(String applicationId, String viewerDefId) throws ConfigurationException,
			MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(ViewerDefConfig.class, appConfig.getObjectId(), viewerDefId);
	}

	@Override
	public ViewerMappingConfig getViewerMappingConfig(String applicationId, String viewerMappingId)
			throws ConfigurationException, MissingValueException {

		ApplicationConfig appConfig = getApplicationConfig(applicationId);

		return getConfiguration(ViewerMappingConfig.class, appConfig.getObjectId(), viewerMappingId);
	}

	@Override
	public ViewOneConfig getViewOneConfig(String applicationId) throws ConfigurationException, MissingValueException {
		return this.getViewOneConfig(applicationId, "default");
	}

	@Override
	public ViewOneConfig getViewOneConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return getConfiguration(ViewOneConfig.class, applicationId, id);
	}
	
	/**
	 * Returns whether the desktop in the request contains the repository with the given id
	 * 
	 * @param request
	 *            - used for queries and log
	 * @param repositoryId
	 *            - repository Id vs object storeId
	 * @return the boolean flag
	 */
	@Override
	public boolean hasRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId) {

		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");

		if (repositoryId == null) {
			repositoryId = request.getParameter("repositoryId");
		}

		try {
			ApplicationConfig appConfig = getApplicationConfig(appName);
			DesktopConfig desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);

			// Any failure, including an unknown application or desktop, reads as false and is not
			// logged.
			return desktopConfig.hasRepository(repositoryId);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Remove a configuration object from the cache.
	 * 
	 * @param configObj
	 *            - the objects whose key will be matched and removed
	 * 
	 * @return true if object was removed otherwise false
	 */
	@Override
	public boolean removeConfigurationFromCache(ConfigurationObject configObj) {

		// This must rebuild exactly the key that _getConfiguration used, or nothing is evicted. It
		// therefore uses the object's own configuration source, prefix and id, and its runtime
		// class. A DraftDesktopConfig is evicted under its own key, not under DesktopConfig's key.
		String key = getObjectKey(((AbstractConfiguration) configObj.getConfigurationObject()), configObj.getClass(),
				configObj.getIdPrefix(), configObj.getObjectId());
		return getCache().remove(key);
	}
	
	/**
	 * If the helpURL is not set in the settings then set it to the default URL 
	 * 
	 * @param settingsConfig SettingsConfig
	 *            - The settings config
	 */
	@Override
	public void setDefaultHelpURL(SettingsConfig settingsConfig) {

		// Only a null or empty help URL is replaced.
		if (settingsConfig.getHelpURL() == null || settingsConfig.getHelpURL().equals("")) {

			settingsConfig.setHelpURL("https://www.ibm.com/docs");
			try {
				settingsConfig.save();
				// After saving, the cached settings object is evicted so the next lookup reads the
				// stored value.
				removeConfigurationFromCache(settingsConfig);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Make sure a configuration has been initialized
	 * 
	 * @return true if the configuration has be initialized
	 * @throws ConfigurationException
	 */
	boolean checkConfiguration() throws ConfigurationException {
		if (configuration == null) {
			ConfigurationException e = new ConfigurationException(
					"Configuration object missing. Call Config's initialize method first before other method");
			throw e;
		}
		return true;
	}

	/**
	 * Check if a value is defined (not null or not zero length string)
	 * 
	 * @param value
	 *            - the value to test
	 * @param message
	 *            - the exception message
	 * @return true if value is defined
	 * @throws MissingValueException
	 */
	boolean checkValue(String value, String message) throws MissingValueException {

		if (value == null || value.length() == 0) {
			MissingValueException e = new MissingValueException(message);
			throw e;
		}

		return true;
	}

	/**
	 * Returns a configuration object
	 * 
	 * @param configSrc
	 *            - which configuration source should be used
	 * @param ConfigClass
	 *            - the name of the class we want to return
	 * @param <T>
	 *            - the class type to return
	 * @param idPrefix
	 *            - the id prefix of the object to return
	 * @param id
	 *            - the id of the object to return
	 * @param flags
	 *            - first parameter determines if caching should be skipped (true - not cached, false - cached)
	 * 
	 * @return an object of the requests class type
	 */
	<T extends ConfigurationObject> T _getConfiguration(AbstractConfiguration configSrc, Class<T> ConfigClass,
			String idPrefix, String id, boolean... flags) throws ConfigurationException, MissingValueException {

		String methodName = "_getConfiguration";

		// The main configuration must be set even when configSrc is the default configuration.
		// Between reinitialize and the next initialize, every lookup throws here.
		checkConfiguration();
		checkValue(id, "Id can not be null or empty string");

		boolean skipCaching = false;
		// Only the first flag counts. A null or empty array means the object is read from and
		// added to the cache.
		if (flags != null && flags.length > 0) {
			skipCaching = flags[0];
		}

		// If we are a client navigator API client should not cache
		if (Util.isClientNavigatorAPIClient(NavigatorContext.instance().request())) {
			skipCaching = true;
		}

		// The key is computed even when caching is skipped, but it is only used for get and add
		// when caching is on.
		String key = getObjectKey(configSrc, ConfigClass, idPrefix, id);
		T config = null;
		// Check the cache to see if we have one
		if (!skipCaching) {
			config = (T) getCache().get(key);
		}

		if (config == null) {
			try {
				// Every configuration class needs a public (Configuration, String, String)
				// constructor. A missing constructor, or any exception it throws, reaches the
				// caller as a ConfigurationException.
				Constructor<T> constructor = ConfigClass.getConstructor(Configuration.class, String.class, String.class);
				// Construct the configuration object while holding the constructor's lock
				synchronized (constructor) {
					config = constructor.newInstance(configSrc, idPrefix, id);
				}

				// Only add the new configuration object to the cache if not skipping caching
				if (!skipCaching) {
					// Don't cache empty application or settings config objects
					if (config.isNew() && (config.getKey().equals("application.navigator") || config.getKey().equals("settings.navigator.default"))) {
						AdminLogger.logInfo(this, methodName, "Skipping adding empty config object to cache for setting or application config");
					} else {
						getCache().add(key, config);
					}
				}
			} catch (Exception e) {
				AdminLogger.logError(this, methodName, e);
				throw new ConfigurationException(e);
			}
		}

		// Return a cloned copy when the configuration object asks for one
		if (!skipCaching && config != null && config.returnCopyFromCache()) {
			try {
				config = (T) config.clone();
			} catch (Exception e) {
				if (AdminLogger.isDebugLogged())
					AdminLogger.logError(this, methodName, e, "Error cloning a configuration object");
			}
		}
		return config;
	}

	/**
	 * Make a unique object Key for cache lookup. Object keys can change based upon whether they are in defaults or not.
	 * 
	 * @param configSrc
	 * @param ConfigClass
	 * @param idPrefix
	 * @param id
	 * @return the unique key
	 */
	<T extends ConfigurationObject> String getObjectKey(AbstractConfiguration configSrc, Class<T> ConfigClass,
			String idPrefix, String id) {
		// The key is the fully qualified class name, then the id prefix and a dot when the prefix
		// is non-empty, then the id. Objects read from the default configuration get a leading
		// "default." so they never share an entry with objects read from the main configuration.
		// For example, DesktopConfig with prefix "navigator" and id "admin" gives
		// "com.ibm.ecm.configuration.DesktopConfig.navigator.admin", or
		// "default.com.ibm.ecm.configuration.DesktopConfig.navigator.admin" when read from
		// defaults. The test is by reference, so after reinitialize sets defaultConfiguration to
		// null, no key gets the prefix.
		String key = (configSrc != null && configSrc == defaultConfiguration ? "default." : "")
				+ ConfigClass.getName()
				+ "."
				+ ((idPrefix != null && idPrefix.length() != 0) ? idPrefix + "." : "") + id;
		return key;
	}

}
