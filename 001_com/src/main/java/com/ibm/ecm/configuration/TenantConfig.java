package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * This configuration manager takes a configuration service object and a
 * default tenant configuration. Configuration objects are kept in an
 * in-memory cache.
 */
public class TenantConfig implements ConfigInterface {
	// Caching objects

	/**
	 * cache for all the configuration objects
	 */
	private TenantCache        m_cache = null; 

	/**
	 * the session key
	 */
	private byte[]             m_sessionKey = null;
	
	/**
	 * the configuration service object
	 */
	private ConfigSvcConfiguration m_configuration = null;
	
	/**
	 * the default configuration object
	 */
	private DefaultTenantConfigWrapper m_defaultConfiguration = null;
	
	/**
	 * Skip caching user specific objects
	 */
	private boolean            m_skipUserObjectCaching = true;

	/**
	 * Create an instance of the TenantConfig.
	 * 
	 * @param configSvcConfig
	 *            The configuration service configuration
	 * @param defaultConfig
	 *            The default configuration
	 * @param skipUserObjectCaching
	 *            Skip caching user specific objects
	 */
	public TenantConfig(ConfigSvcConfiguration configSvcConfig,
			DefaultTenantConfigWrapper defaultConfig, boolean skipUserObjectCaching) {

		m_configuration = configSvcConfig;
		m_defaultConfiguration = defaultConfig;
		m_skipUserObjectCaching = skipUserObjectCaching;
		// The cache starts with its own settings. initialize must be called afterwards to apply
		// the application's expiration period and sleep time.
		m_cache = new TenantCache();

			
	}

	/**
	 * Initialize the cache settings from the default application
	 * configuration; fixed values are used when it cannot be read.
	 */
	public void initialize() {
		try {
			// This lookup goes through the cache, so the navigator application object is cached
			// before the expiration period below is set.
			ApplicationConfig appConfig = getApplicationConfig("navigator");
			this.m_cache.setDefaultObjectExpirationPeriod(appConfig.getObjectExpiration());
			this.m_cache.setThreadSleepTime(appConfig.getThreadSleepTime()); 
		} catch (Exception ex) {
			// Any failure, including a missing navigator application, falls back to 10 and 5.
			this.m_cache.setDefaultObjectExpirationPeriod(10);
			this.m_cache.setThreadSleepTime(5); 
		}
	}

	@Override
	public Config.CONFIGURATION_TYPE getConfigurationType() {
		return Config.CONFIGURATION_TYPE.SERVICE;
	}
	
	/**
	 * Return the database schema prefix if required
	 */
	@Override
	public String getDatabaseSchemaName(ServletContext servletContext) 
	{
		return "";
	}

	/**
	 * Return JDBC level to be used.  
	 */
	@Override
	public String getJDBCVersion() 
	{
		return "";
	}
	
	/**
	 * Return the cache
	 * @return the value m_cache
	 */
	@Override
	public CacheInterface getCache() {
		return this.m_cache;
	}  
	
	/**
	 * return the session key
	 * @return the session key
	 */
	@Override
	public byte[] getSessionKey() {
		// The stored array itself is returned, not a copy, so changes by the caller affect the key
		// held here.
		return this.m_sessionKey;
	}
	
	/**
	 * set the session key
	 * @param sessionKey the key to set
	 */
	@Override
	public void setSessionKey(byte[] sessionKey) {
		// The array is kept by reference; later changes to it by the caller show through
		// getSessionKey.
		this.m_sessionKey = sessionKey; 
	}

	/**
	 * return the main property configuration file
	 */
	@Override
	public final AbstractConfiguration getConfiguration() {
		return this.m_configuration;
	}
	
	/**
	 * return a ConfigurationObject
	 * @param <T> an object implementing ConfigurationObject
	 * @param ConfigClass The class reference
	 * @param idPrefix The id prefix of the object
	 * @param id The id of the object
	 * @param flags The first flag tells whether caching is skipped
	 * @return an instance of the ConfiguationObject requested
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@Override
	public <T extends ConfigurationObject> T getConfiguration(Class<T> ConfigClass, String idPrefix, String id,boolean... flags) throws ConfigurationException, MissingValueException {
		return _getConfiguration(this.getConfiguration(), ConfigClass, idPrefix, id, flags);  
	}

	/**
	 * return the default property configuration file
	 */
	@Override
	public final AbstractConfiguration getDefaultConfiguration() {
			return this.m_defaultConfiguration;  
	}

	/**
	 * return a ConfigurationObject (from the default configuration file)
	 * @param <T> an object implementing ConfigurationObject
	 * @param ConfigClass The class reference
	 * @param idPrefix The id prefix of the object
	 * @param id The id of the object
	 * @param flags The first flag tells whether caching is skipped
	 * @return an instance of the ConfiguationObject requested
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@Override
	public <T extends ConfigurationObject> T getDefaultConfiguration(Class<T> ConfigClass, String idPrefix, String id,boolean... flags) throws ConfigurationException, MissingValueException {
		// Objects read from the default configuration share the cache with service objects; the
		// configuration source is one of the key inputs.
		return _getConfiguration(this.getDefaultConfiguration(), ConfigClass, idPrefix, id, flags); 
	}

	/**
	 * Get an AccessRoleConfig object
	 * 
	 * @param applicationId
	 *            Unique identifier for the application; case-ignore
	 * @param accessRoleId
	 *            Unique identifier for the access role; case-ignore
	 * @return Access role configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public AccessRoleConfig getAccessRoleConfig(String applicationId, String accessRoleId) throws ConfigurationException, MissingValueException 
	{
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// The role id is lowercased before lookup, so a null accessRoleId throws
		// NullPointerException here.
		return getConfiguration(AccessRoleConfig.class, appConfig.getObjectId(), accessRoleId.toLowerCase());
	}

	/** 
	 * Get an ApplicationConfig object
	 * @param applicationId Unique identifier for the application; case-ignore
	 * @return Application configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@Override
	public ApplicationConfig getApplicationConfig(String applicationId)
			throws ConfigurationException, MissingValueException {
		applicationId = (applicationId == null || applicationId.length() == 0) ? "navigator" : applicationId;
		return getConfiguration(ApplicationConfig.class,  null, applicationId);
	}
	
    @Override
    public ApplicationConfig getApplicationConfig(HttpServletRequest request)
    {
        return getApplicationConfig(request, null);
    }
	
    @Override
    public ApplicationConfig getApplicationConfig(HttpServletRequest request, String defaultAppName)
    {
        String appName = request.getParameter("application");

        // The caller's default is applied only when it is not null. Otherwise a missing or empty
        // name becomes navigator inside getApplicationConfig(String).
        if ((appName == null || appName.length() == 0) && defaultAppName != null) {
            appName = defaultAppName;
        }

        ApplicationConfig appConfig = null;
        try {
            appConfig = getApplicationConfig(appName);
        } catch (Throwable e) {
            AdminLogger.logError(this, "getApplicationConfig", "Application not found, Name = " + appName, e);
        }

        return appConfig;
    }
	
	/**
	 * Return an IconConfiguration object from the default configuration;
	 * when no id is given, the default icon is returned
	 * @param mimeType
	 * @return the Icon Configuration object
	 * @throws ConfigurationException
	 * @throws MissingValueException 
	 */
	@Override
	public IconConfig getDefaultIconConfig(String mimeType) throws ConfigurationException, MissingValueException 
	{

		mimeType = (mimeType == null || mimeType.length() == 0) ? "default" : mimeType;
		
		// The default configuration is looked up under the navigator application
		return _getConfiguration(getDefaultConfiguration(), IconConfig.class, "navigator", mimeType); 

	}
	
	/**
	 * Get a desktop access configuration
	 * This method retrieves the application configuration first
	 * Then it retrieves the actual configuration
	 * @param applicationId application id
	 * @param id (group or user id)
	 * @return DesktopAccess Configuration object
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@Override
	public DesktopAccessConfig getDesktopAccessConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(DesktopAccessConfig.class, appConfig.getObjectId(), id);
	}
	
	/**
	 * Get DesktopConfig object through the request object
	 * @param request
	 * @return DesktopConfig Configuration object
	 */
	@Override
	public DesktopConfig getDesktopConfig(HttpServletRequest request) {
		DesktopConfig desktopConfig = null;
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		try {
			// Only a null desktop parameter is replaced here. An empty one goes on to
			// getDesktopConfig, which then takes the navigator default desktop.
			desktopName = (desktopName != null) ? desktopName : getDefaultDesktopName(request);
			ApplicationConfig appConfig = getApplicationConfig(appName);
			desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);
		} catch (Throwable e) {
			AdminLogger.logError(this, "getDesktopConfig", "desktop not found, desktopName = " + desktopName, e);
		}
		return desktopConfig;
	}
	
	/**
	 * Get a DesktopConfig object
	 * @param applicationId
	 *            Unique identifier for application
	 * @param desktopId
	 *            Unique identifier for desktop; case-ignore
	 * @return Desktop configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public DesktopConfig getDesktopConfig(String applicationId, String desktopId) throws ConfigurationException, MissingValueException {
		// Settings are loaded before the desktop, so a settings failure stops the desktop lookup
		// as well. Here applicationId is used directly as the id prefix rather than passed through
		// getApplicationConfig, so it is not defaulted when null or empty.
		SettingsConfig settingsConfig = getSettingsConfig(applicationId);
		desktopId = desktopId != null ? desktopId : null;
		// With no request, getDefaultDesktopName resolves the default desktop against the
		// navigator application, whatever applicationId is.
		desktopId = (desktopId == null || desktopId.length() == 0) ? getDefaultDesktopName(null) : desktopId;
		DesktopConfig desktopConfig = getConfiguration(DesktopConfig.class, applicationId, desktopId);
		// Settings values are copied onto the desktop only when a non-empty desktop came back.
		if (null != desktopConfig && !desktopConfig.isEmpty())
		{
			desktopConfig.setDisableAutocomplete(settingsConfig.getDisableAutocomplete());
			desktopConfig.setCulturalCollation(settingsConfig.getCulturalCollation());
		}
		return desktopConfig;
	}

	/**
	 * Get a FavoriteConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param favoriteObjectId
	 *            Unique identifier for the favorite object; case-ignore
	 * @return Favorite configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public FavoriteConfig getFavoriteConfig(String application, String favoriteObjectId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		// Favorites follow the user-object caching flag given at construction. The three-argument
		// overload lets the caller choose per call.
		return getConfiguration(FavoriteConfig.class, appConfig.getObjectId(), favoriteObjectId, m_skipUserObjectCaching);
	}
	
	/**
	 * Get a FavoriteConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param favoriteObjectId
	 *            Unique identifier for the favorite object; case-ignore
	 * @param skipCaching
	 *            Skip the caching of this configuration object
	 * @return Favorite configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing         
	 */
	@Override
	public FavoriteConfig getFavoriteConfig(String application, String favoriteObjectId, boolean skipCaching)
		throws ConfigurationException, MissingValueException {
	    ApplicationConfig appConfig = getApplicationConfig(application);
	    return getConfiguration(FavoriteConfig.class, appConfig.getObjectId(), favoriteObjectId, skipCaching);
	}
	
	/**
	 * Get the default FileNet Configuration object
	 * 
	 * @param id application id
	 * @return Filenet Configuration object
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@Override
	public FilenetConfig getFilenetConfig(String id)
			throws ConfigurationException, MissingValueException {
		// The single argument is the application id; the FileNet object id is always default.
		return getFilenetConfig(id, "default");
	}
	/**
	 * Get a FileNet Configuration object
	 * 
	 * @param applicationId
	 * @param id
	 * @return Filenet Configuration object
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@Override
	public FilenetConfig getFilenetConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {
		// applicationId is passed straight through as the id prefix, without the lookup and
		// defaulting that getApplicationConfig gives.
		return getConfiguration(FilenetConfig.class, applicationId, id);
	}

	/**
	 * Get a FileTypeConfig object
	 * 
	 * @param applicationId
	 *            Unique identifier for the application; case-ignore
	 * @param fileType
	 *            MIME type for the file type; case-ignore
	 * @return File type configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public FileTypeConfig getFileTypeConfig(String applicationId, String fileType) throws ConfigurationException, MissingValueException 
	{
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(FileTypeConfig.class, appConfig.getObjectId(), fileType);
	}

	/**
	 * Get the name of the default desktop. This method will walk through the known desktop
	 * and locate the default
	 * @param request
	 *            http servlet request
	 * @exception ConfigurationException
	 *            A configuration error occurred
	 */
	@Override
	public String getDefaultDesktopName(HttpServletRequest request) throws ConfigurationException, MissingValueException
	{
		String methodName = "getDefaultDesktopName";
		// Get the desktop id from the request object
		String appName = null;
		String desktopName = null;
		if(request != null){
			appName = request.getParameter("application");
			desktopName = request.getParameter("desktop");
		}
		// With no request the navigator application is used. A failure to load it propagates to
		// the caller.
		appName = (appName == null || appName.length() == 0) ? "navigator" : appName;
		ApplicationConfig appConfig = this.getApplicationConfig(appName);
		if(request!=null)
			Logger.logDebug(this, methodName, request, "DesktopName in Request: "+desktopName);
		
		// Locate a default desktop when a name was not provided in the request
		if (desktopName == null || desktopName.length() == 0){
			// Iterate through the desktop list to locate the first that has the default 
			// attribute set to Yes.
			Collection<DesktopConfig> desktopConfigs = appConfig.getDesktopList();
			for (DesktopConfig desktopConfig : desktopConfigs) {
				// The match on "Yes" is case-sensitive, and the first desktop in list order wins.
				// A desktop whose default value is null throws NullPointerException.
				if (desktopConfig.getDefault().equals("Yes"))
				{
					desktopName = desktopConfig.getObjectId();
					break;
				}
			}
			if(request!=null)
				Logger.logDebug(this, methodName, request, "Default DesktopName from configuration: "+desktopName);
			
			// No match was found, lets use admin as the default.
			if (desktopName == null || desktopName.length() == 0)
			{
				if(request!=null)
					Logger.logDebug(this, methodName, request, "No Default DesktopName found: "+desktopName+" So setting it to admin");
				// The name admin is returned without checking that such a desktop exists.
				desktopName = "admin";
			}
		}
		if(request!=null)
			Logger.logDebug(this, methodName, request, "Default DesktopName returning: "+desktopName);
		return desktopName;
	}

	
	/**
	 * Get a DesktopFeatureConfig object
	 * 
	 * @param applicationId
	 * @param id
	 * @return DesktopFeature configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public DesktopFeatureConfig getDesktopFeatureConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(DesktopFeatureConfig.class, appConfig.getObjectId(), id);
	}
	
	/**
	 * Get an IconConfiguration object for a specific mimeType or icon id;
	 * when none is given, the default icon is returned.
	 * @param appName
	 *            Unique identifier for the application; case-ignored
	 * @param mimeType
	 *            Unique identifier for the icon (mimeType); case-ignored
	 * @return Icon configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@Override
	public IconConfig getIconConfig(String appName, String mimeType) throws ConfigurationException, MissingValueException 
	{
		ApplicationConfig appConfig = getApplicationConfig(appName);
		mimeType = (mimeType == null || mimeType.length() == 0) ? "default" : mimeType; 
		return getConfiguration(IconConfig.class, appConfig.getObjectId(), mimeType);

	}
	
	/**
	 * Get an IconStatusConfig object
	 * 
	 * @param appName
	 *            Unique identifier for application; case-ignored
	 * @param mimeType
	 *            Unique identifier for icon (mimeType); case-ignored
	 * @return Icon status configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@Override
	public IconStatusConfig getIconStatusConfig(String appName, String mimeType)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(appName);
		mimeType = (mimeType == null || mimeType.length() == 0) ? "default" : mimeType;
		return getConfiguration(IconStatusConfig.class, appConfig.getObjectId(), mimeType);
	}
	
	/**
	 * Get a IdLabelConfig object
	 * @param applicationId Unique identifier for the application
	 * @param id  Unique identifier for id and label object; case-ignore 
	 * @return Id and label configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing        
	 */
    @Override
    public IdLabelConfig getIdLabelConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
	ApplicationConfig appConfig = getApplicationConfig(applicationId);
        return getConfiguration(IdLabelConfig.class, appConfig.getObjectId(), id);
    }

	/**
	 * Get an InterfaceTextConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param interfaceTextId
	 *            Unique identifier for the interfaceText object; case-ignore
	 * @return Interfacetext configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing     
	 */
	@Override
	public InterfaceTextConfig getInterfaceTextConfig(String application, String interfaceTextId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		return getConfiguration(InterfaceTextConfig.class, appConfig.getObjectId(), interfaceTextId);
	}
	
	/**
	 * Get an InterfaceTextLocaleConfig object
	 * @param applicationId application id
	 * @param interfaceTextId interface text id
	 * @return configuration object for a specific language
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing     
	 */
	@Override
	public InterfaceTextLocaleConfig getInterfaceTextLocaleConfig(
			String applicationId, String interfaceTextId) throws ConfigurationException, MissingValueException
	{
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(InterfaceTextLocaleConfig.class, appConfig.getObjectId(), interfaceTextId);
	}

	/**
	 * Get a LocalConfig object
	 * 
	 * @param applicationId
	 *            Unique identifier for application; case-ignore
	 * @param localeId
	 *            Unique identifier for locale; case-ignore
	 * @return Locale configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public LocaleConfig getLocaleConfig(String applicationId, String localeId) throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(LocaleConfig.class, appConfig.getObjectId(), localeId);
	}

	/**
	 * Get a MenuConfig object
	 * 
	 * @param applicationId
	 * @param id
	 * @param skipCaching
	 *            Skip the caching of this configuration object
	 * @return Menu configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public MenuConfig getMenuConfig(String applicationId, String id, boolean... skipCaching)
			throws ConfigurationException, MissingValueException {
		boolean cacheOption = false;
		// Only the first flag is used; no flag, or an empty array, means the cache is used.
		if (skipCaching != null && skipCaching.length > 0)
			cacheOption = skipCaching[0];
		
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(MenuConfig.class, appConfig.getObjectId(), id, cacheOption);
	}

	/**
	 * Get a MenuTypeConfig object
	 * 
	 * @param applicationId
	 * @param id
	 * @param skipCaching
	 *            Skip the caching of this configuration object
	 * @return Menu type configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public MenuTypeConfig getMenuTypeConfig(String applicationId, String id, boolean... skipCaching)
			throws ConfigurationException, MissingValueException {
		boolean cacheOption = false;
		// Only the first flag is used; no flag, or an empty array, means the cache is used.
		if (skipCaching != null && skipCaching.length > 0)
			cacheOption = skipCaching[0];
		
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(MenuTypeConfig.class, appConfig.getObjectId(), id, cacheOption);
	}
	
	/**
	 * Get a MobileFeatureConfig object
	 * 
	 * @param applicationId
	 * @param id
	 * @return Mobile feature configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public MobileFeatureConfig getMobileFeatureConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(MobileFeatureConfig.class, appConfig.getObjectId(), id);
	}

	/**
	 * Get a map of OAuth token configuration objects
	 * @param request
	 * @return Map of OAuth token objects
	 */
	@Override
	public Map<String, OAuthTokenConfig> getOAuthTokenMap(HttpServletRequest request)
	{
		UserConfig userConfig = getUserConfig(request);
		// Null when there is no session user or the user configuration cannot be loaded.
		return (userConfig != null ? userConfig.getOAuthTokenMap() : null);
	}
	
	@Override
	public ODLoginConfig getODLoginConfig(String applicationId, String repositoryId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// Created directly, bypassing the cache
		return new ODLoginConfig(getConfiguration(), appConfig.getObjectId(), repositoryId);
	}
	
	/**
	 * Get a OfficeCustomCommandConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param id
	 *            Unique identifier for the custom command; case-ignore
	 * @return Custom command configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public OfficeCustomCommandConfig getOfficeCustomCommandConfig(String application, String id)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		return getConfiguration(OfficeCustomCommandConfig.class, appConfig.getObjectId(), id);

	}
	
	/**
	 * Get a PluginConfig object
	 * 
	 * @param applicationId
	 * @param pluginId
	 * @return Plugin configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public PluginConfig getPluginConfig(String applicationId, String pluginId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(PluginConfig.class, appConfig.getObjectId(), pluginId);
	}

	/**
	 * Get a PluginUserConfig object
	 * 
	 * @param applicationId
	 * @param userId
	 * @param pluginId
	 * @param name
	 * @return Plugin user configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public PluginUserConfig getPluginUserConfig(String applicationId, String userId, String pluginId, String name)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// Only the user id is lowercased; plugin id and name keep their case. For user "UserA",
		// plugin "viewer" and name "size" the id is "usera.viewer.size". A null userId throws
		// NullPointerException.
		return getConfiguration(PluginUserConfig.class, appConfig.getObjectId(), userId.toLowerCase() + "." + pluginId + "."
				+ name);
	}

	/**
	 * Get a PropertyMappingConfig object
	 * 
	 * @param applicationId
	 *            Unique identifier for the application
	 * @param id
	 *            Unique identifier for property mapping; case-ignore
	 * @return Property Mapping configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public PropertyMappingConfig getPropertyMappingConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(PropertyMappingConfig.class, appConfig.getObjectId(), id);
	}

	/**
	 * Get a RecentItemConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param recentItemId
	 *            Unique identifier for the recent item object; case-ignore
	 * @return Recent item configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public RecentItemConfig getRecentItemConfig(String application, String recentItemId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		// Recent items follow the user-object caching flag given at construction.
		return getConfiguration(RecentItemConfig.class, appConfig.getObjectId(), recentItemId, m_skipUserObjectCaching);
	}
    
    /**
   	 * Get a RecentSearchConfig object
   	 * 
   	 * @param application
   	 *            Unique identifier for the application; case-ignore
   	 * @param searchName
   	 *            Unique identifier for the recent search object; case-ignore
   	 * @return Recent search configuration
   	 * @throws ConfigurationException
   	 * @throws MissingValueException
   	 *             An error was thrown my the object processing
   	 */
    @Override
    public RecentSearchConfig getRecentSearchConfig(String application, String searchName)
    throws ConfigurationException, MissingValueException {
        ApplicationConfig appConfig = getApplicationConfig(application);
        return getConfiguration(RecentSearchConfig.class, appConfig.getObjectId(), searchName, m_skipUserObjectCaching);
    }

    /**
   	 * Get a RecentTeamspaceConfig object
   	 * 
   	 * @param application
   	 *            Unique identifier for the application; case-ignore
   	 * @param teamspaceName
   	 *            Unique identifier for the recent teamspace object; case-ignore
   	 * @return Recent teamspace configuration
   	 * @throws ConfigurationException
   	 * @throws MissingValueException
   	 *             An error was thrown my the object processing
   	 */
    @Override
    public RecentTeamspaceConfig getRecentTeamspaceConfig(String application, String teamspaceName)
    throws ConfigurationException, MissingValueException {
    	ApplicationConfig appConfig = getApplicationConfig(application);
        return getConfiguration(RecentTeamspaceConfig.class, appConfig.getObjectId(), teamspaceName, m_skipUserObjectCaching);
    }

	/**
	 * Get a RepositoryConfig object with a unknown application, desktop,
	 * repositoryId
	 * 
	 * @param request
	 * @return repository
	 */
	@Override
	public RepositoryConfig getRepositoryConfig(HttpServletRequest request) {
		RepositoryConfig repository = null;
		String appName = request.getParameter("application");
		String repositoryId = request.getParameter("repositoryId");

		// replace removes every occurrence, not only a trailing one; for example "os1_CIWEBADMIN"
		// becomes "os1".
		if(repositoryId!=null && repositoryId.contains("_CIWEBADMIN")){
			repositoryId = repositoryId.replace("_CIWEBADMIN", "");
		}
		
		try {
			ApplicationConfig appConfig = getApplicationConfig(appName);
			repository = getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);
		} catch (Throwable e) {
			AdminLogger.logError(Config.class, "getRepository", "repository not found, repository = " + repositoryId, e);
		}

		return repository;
	}

	/**
	 * Get a RepositoryConfig object
	 * 
	 * @param applicationId
	 *            Application Id
	 * @param repositoryId
	 *            Unique identifier for the repository; case-ignore
	 * @return Repository configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public RepositoryConfig getRepositoryConfig(String applicationId, String repositoryId)
			throws ConfigurationException, MissingValueException {
		if(repositoryId!=null && repositoryId.contains("_CIWEBADMIN")){
			repositoryId = repositoryId.replace("_CIWEBADMIN", "");
		}
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);
	}

	/**
	 * Get a RedactionReasonConfig object
	 * 
	 * @param applicationId
	 *            the application id; case-ignore
	 * @param redactionReasonId
	 *            the redaction reason id; case-ignore
	 * @return Redaction reason configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public RedactionReasonConfig getRedactionReasonConfig(String applicationId, String redactionReasonId) throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(RedactionReasonConfig.class, appConfig.getObjectId(), redactionReasonId);

	}
	
	/**
	 * Get a RepositoryConfig object through either the serverName or
	 * repositoryName
	 * 
	 * @param request
	 * @return repository configuration
	 */
	@Override
	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request) {
		return getRepositoryConfigUsingIdOrServerName(request, null);
	}
	
	/**
	 * Get a RepositoryConfig object through either the repositoryId or
	 * serverName or given repositoryId
	 * @param request
	 *            HTTP servlet request
	 * @param repositoryId
	 *            alternative repositoryId
	 * @return repository configuration
	 */
	@Override
	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId)
	{
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		// An explicit repositoryId wins over the request parameter. The _CIWEBADMIN marker is
		// removed either way.
		if (repositoryId == null)
		{
		    repositoryId = request.getParameter("repositoryId");
		}
		if(repositoryId!=null && repositoryId.contains("_CIWEBADMIN"))
		{
			repositoryId = repositoryId.replace("_CIWEBADMIN", "");
		}
		String serverName = request.getParameter("server");
		RepositoryConfig repositoryConfig = null;
		try 
		{
			ApplicationConfig appConfig = getApplicationConfig(appName);
			// The desktop is loaded before the repository, so a missing desktop fails the whole
			// lookup, not only the server-name fallback.
			DesktopConfig desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);
			// The direct lookup is tried only when a repository id is given. If it throws, the
			// catch ends the method and the server-name fallback below is never tried.
			if (repositoryId != null && repositoryId.length() > 0)
				repositoryConfig = getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);
			// The fallback runs only when the direct lookup gave null or an empty object and a
			// non-empty server name was given.
			if ((repositoryConfig == null || repositoryConfig.isEmpty()) && serverName != null && serverName.length() > 0)
			{
				Collection<RepositoryConfig> repositoryList = desktopConfig.getRepositoryList();
				for (RepositoryConfig repository : repositoryList) {
					// The match is exact, case included, against either the server name or the
					// repository name. The first match in desktop order wins and is fetched again
					// by its own object id.
					if (repository.getServerName().equals(serverName) || repository.getName().equals(serverName))
					{
					    repositoryConfig = (getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repository.getObjectId()));
						return repositoryConfig;
					}
				}
			}
		}
		catch (Throwable e) 
		{
			AdminLogger.logError(Config.class, "getRepository", "repository not found, repository = " + repositoryId, e);
		}
		return repositoryConfig;
	}
	
	/**
	 * Get a ServerConfig object with a unknown application, desktop, repositoryType
	 * @param request
	 * @return server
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
			// The server is chosen through the desktop by the repository's type, not by an id. Any
			// failure, including a repository that is not on the desktop, gives null.
			repository = desktopConfig.getRepository(repositoryId);
			return desktopConfig.getServer(repository.getType());
		} catch (Throwable e) {
			AdminLogger.logError(Config.class, "getServerConfig", "server not found, type = " + repositoryId, e);
			return null;
		}
	}

	/**
	 * Get a ServerConfig object
	 * @param applicationId
	 *            Application Id
	 * @param serverId Server Id
	 * @return server configuration
	 * @throws ConfigurationException, MissingValueException
	 */
	@Override
	public ServerConfig getServerConfig(String applicationId, String serverId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(ServerConfig.class, appConfig.getObjectId(), serverId);
	}
	
	/**
	 * Get a SettingsConfig object
	 * 
	 * @return Settings configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId) throws ConfigurationException, MissingValueException {
		SettingsConfig settingsConfig = getSettingsConfig(applicationId, "default");
		// The empty object is still returned, so callers have to test isEmpty themselves.
		if(settingsConfig.isEmpty())
			// an empty settings object is dropped from the cache so the next call creates a new one
			removeConfigurationFromCache(settingsConfig);
		return settingsConfig;
	}
	/**
	 * Get a SettingsConfig object
	 * @param applicationId
	 *            Application Id
	 * @param skipCaching
	 *            Skip the caching of this configuration object
	 * @return Settings configuration
	 * @throws ConfigurationException, MissingValueException
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId, boolean... skipCaching) throws ConfigurationException, MissingValueException
	{
		// A call with only an application id resolves to getSettingsConfig(String) above, not this
		// varargs form. The empty-object removal therefore happens only there.
		return getSettingsConfig(applicationId, "default", skipCaching);
	}

	/**
	 * Get SettingsConfig object when id is passed in along with application Id
	 * @param applicationId
	 *            Unique identifier for application
	 * @param id
	 *            Unique identifier for settings
	 * @return settings configuration
	 * @throws ConfigurationException, MissingValueException */

	@Override
	public SettingsConfig getSettingsConfig(String applicationId, String id)
			throws ConfigurationException, MissingValueException {
		// A call with two strings resolves to this fixed-arity method rather than the varargs one
		// below, so the cache is used.
		return getConfiguration(SettingsConfig.class, applicationId, id);
	}

	/**
	 * Get a SettingsConfig object
	 * 
	 * @param applicationId
	 *            Application Id
	 * @param id
	 *            Unique identifier for the settings; case-ignore
	 * @param skipCaching
	 *            Skip the caching of this configuration object
	 * @return Settings configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId, String id, boolean... skipCaching)
			throws ConfigurationException, MissingValueException {
		// applicationId is passed straight through as the id prefix, without the lookup and
		// defaulting that getApplicationConfig gives.
		return getConfiguration(SettingsConfig.class, applicationId, id, skipCaching);
	}

	/**
	 * Get a SyncConfig object
	 * @param applicationId
	 *            Unique identifier for application
	 * @return Sync configuration object
	 * @throws ConfigurationException, MissingValueException */

	@Override
	public SyncConfig getSyncConfig(String applicationId) throws ConfigurationException, MissingValueException {
		// applicationId is used directly as the id prefix, so it must already be the application's
		// object id. It is not defaulted when null or empty.
		return getConfiguration(SyncConfig.class, applicationId, "default");
	}
	
	/**
	 * Get a SyncItemConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param syncItemId
	 *            Unique identifier for the sync item; case-ignore
	 * @return Sync item configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public SyncItemConfig getSyncItemConfig(String application, String syncItemId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		// Sync items follow the user-object caching flag given at construction. The three-argument
		// overload lets the caller choose per call.
		return getConfiguration(SyncItemConfig.class, appConfig.getObjectId(), syncItemId, m_skipUserObjectCaching);
	}

	/**
	 * Get a SyncItemConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param syncItemId
	 *            Unique identifier for the sync item; case-ignore
	 * @param skipCaching
	 *            Skip the caching of this configuration object
	 * @return Sync item configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing         
	 */
	@Override
	public SyncItemConfig getSyncItemConfig(String application, String syncItemId, boolean skipCaching)
		throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		return getConfiguration(SyncItemConfig.class, appConfig.getObjectId(), syncItemId, skipCaching);
	}

	/**
	 * Get a ThemeConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param themeId
	 *            Unique identifier for the theme object; case-ignore
	 * @return Theme configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public ThemeConfig getThemeConfig(String application, String themeId) throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		return getConfiguration(ThemeConfig.class, appConfig.getObjectId(), themeId);
	}

	/**
	 * Get a UserActionMacroConfig object
	 * 
	 * @param applicationId
	 *            Unique identifier for the application; case-ignore
	 * @param userActionMacroName
	 *            Unique identifier for the user action macro name; case-ignore
	 * @return User action macro configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public UserActionMacroConfig getUserActionMacroConfig(String applicationId, String userActionMacroName) throws ConfigurationException,
			MissingValueException {	
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(UserActionMacroConfig.class, appConfig.getObjectId(), userActionMacroName);
	}

	/**
	 * Get a UserConfig object via the request object
	 * 1) get the user id of the desktop session from the request
	 * 2) get the application configuration
	 * 3) get the user configuration 
	 * 
	 * @param request
	 * @return user configuration, or null when there is no session user or it cannot be loaded
	 */
	@Override
	public UserConfig getUserConfig(HttpServletRequest request){
		UserConfig userConfig = null;
		String sessionUserid = Util.getDesktopUserId(request); 
		if (sessionUserid != null) {
			// If the application cannot be loaded, this returns null. The getObjectId call below
			// then throws NullPointerException, which the catch turns into a null result.
			ApplicationConfig appConfig = getApplicationConfig(request, "navigator");
			try{
				// The user id is lowercased here and in getUserConfig(String, String), so both
				// paths build the same cache key for the same user.
				userConfig = getConfiguration(UserConfig.class, appConfig.getObjectId(), sessionUserid.toLowerCase(), m_skipUserObjectCaching);
			}catch (Exception exc) {
				// Failures are logged only when debug logging is on; otherwise a missing user
				// configuration goes unreported.
				if (Logger.isDebugLogged()) Logger.logError(this, "getUserConfig", request, exc);
			}
			
		}		
		return userConfig;
	}

	/**
	 * Get a UserConfig object
	 * 
	 * @param appName
	 *            Unique identifier for the application; case-ignore
	 * @param userId
	 *            Unique identifier for the user id; case-ignore
	 * @return User configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public UserConfig getUserConfig(String appName, String userId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(appName);
		// A null userId throws NullPointerException when lowercased, before any lookup.
		return getConfiguration(UserConfig.class, appConfig.getObjectId(), userId.toLowerCase(), m_skipUserObjectCaching);
	}

	/**
	 * Get a UserGroupConfig object
	 * @param applicationId
	 *            Unique identifier for application; case-ignore
	 * @param userGroupId
	 *            Unique identifier for userGroup; case-ignore
	 * @return User Group configuration
	 * @throws ConfigurationException, MissingValueException
	 */

	@Override
	public UserGroupConfig getUserGroupConfig(String applicationId, String userGroupId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(UserGroupConfig.class, appConfig.getObjectId(), userGroupId); 
	}

	/**
	 * Get a ViewerConfig object
	 * 
	 * @param applicationId
	 *            Unique identifier for the application; case-ignore
	 * @param mimeType
	 *            MIME type for the viewer; case-ignore
	 * @return Viewer configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public ViewerConfig getViewerConfig(String applicationId, String mimeType)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId); 
		mimeType = (mimeType == null || mimeType.length() == 0) ? "default" : mimeType;
		return getConfiguration(ViewerConfig.class, appConfig.getObjectId(), mimeType);
	}

	/**
	 * Get a ViewerDefConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param viewerDefId
	 *            Unique identifier for the VewerDefinition; case-ignore
	 * @return Viewer definition configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public ViewerDefConfig getViewerDefConfig(String application, String viewerDefId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		return getConfiguration(ViewerDefConfig.class, appConfig.getObjectId(), viewerDefId);
	}

	/**
	 * Get a ViewerMappingConfig object
	 * 
	 * @param application
	 *            Unique identifier for the application; case-ignore
	 * @param viewerMapingId
	 *            Unique identifier for the viewer map; case-ignore
	 * @return Viewer mapping configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public ViewerMappingConfig getViewerMappingConfig(String application, String viewerMapingId)
			throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(application);
		return getConfiguration(ViewerMappingConfig.class, appConfig.getObjectId(), viewerMapingId);
	}

	/**
	 * Get a ViewOneConfig object
	 * 
	 * @param applicationId
	 *            Unique identifier for the application; case-ignore
	 * @return View one configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 *             An error was thrown my the object processing
	 */
	@Override
	public ViewOneConfig getViewOneConfig(String applicationId) throws ConfigurationException, MissingValueException {
		// As in getSyncConfig, applicationId is used directly as the prefix, and the object id is
		// always default.
		return getConfiguration(ViewOneConfig.class, applicationId, "default");
	}
	
	/**
	 * Get the view one configuration with a provided id.
	 * @param applicationId
	 * @param id
	 * @return View one configuration
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 */
	@Override
	public ViewOneConfig getViewOneConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return getConfiguration(ViewOneConfig.class, applicationId, id);
	}

	/**
	 * Check whether the desktop of the request contains the given repository
	 * @param request
	 * @param repositoryId
	 *            repository id; taken from the request when null
	 * @return true if the repository is found, false otherwise or on error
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
			// The id is used as given; unlike the repository lookups above, the _CIWEBADMIN marker
			// is not removed here. Any failure returns false.
			return desktopConfig.hasRepository(repositoryId);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Remove a configuration object from the cache
	 * @param configObj
	 * @return the result of the cache removal
	 */
	@Override
	public synchronized boolean removeConfigurationFromCache(ConfigurationObject configObj)
	{
		// The cast needs getConfigurationObject to return an AbstractConfiguration; anything else
		// throws ClassCastException.
		String key = Config.getObjectKey((AbstractConfiguration) configObj.getConfigurationObject(), configObj.getClass(), configObj.getIdPrefix(), configObj.getObjectId());		    
		
        // The lock is this instance, but _getConfiguration takes no lock. A lookup running at the
        // same time can add the object back right after it is removed.
        return getCache().remove(key);
	}
	
	/**
	 * return a ConfigurationObject
	 * @param <T> an object implementing ConfigurationObject
	 * @param configSrc The configuration source
	 * @param ConfigClass The class reference
	 * @param idPrefix The id prefix of the object
	 * @param id The id of the object
	 * @param flags The first flag tells whether caching is skipped
	 * @return an instance of the ConfiguationObject requested
	 * @throws ConfigurationException
	 * @throws MissingValueException An error was thrown my the object processing
	 */
	@SuppressWarnings("unchecked")
	private <T extends ConfigurationObject> T _getConfiguration(AbstractConfiguration configSrc, Class<T> ConfigClass, String idPrefix, String id,boolean... flags) throws ConfigurationException, MissingValueException {
	    
		// This guard tests the service configuration even when the default configuration is the
		// source. If the service configuration was null at construction, nothing works, not even a
		// default lookup.
		if (m_configuration == null) {
			throw new ConfigurationException("Configuration object missing. Call Config's initialize method first before other method");  
		}

		Config.checkValue(id, "Id can not be null or empty string");
		
		// Only the first flag is read, and a missing or empty flag array means the cache is used.
		// When caching is skipped the cache is neither read nor written, so a new object is
		// returned and any cached copy is left as it was.
		boolean skipCaching = false;
		if (flags != null && flags.length > 0)
			skipCaching = flags[0];

		// The key is built from the source, class, prefix and id. removeConfigurationFromCache
		// rebuilds it from the object's own configuration, class, prefix and id. Any change to
		// these inputs must be made in both places, or removal will miss the entry.
		String key = Config.getObjectKey(configSrc, ConfigClass, idPrefix, id);		    
		T config = null;
		
		if(!skipCaching)
			config = (T) this.getCache().get(key);
		// Two threads that miss at the same time both build an object and both add it. The cache
		// decides which one stays.
		if(config == null) {
			try {
				Constructor<T> constructor = ConfigClass.getConstructor(new Class[] {Configuration.class, String.class, String.class});

				/*
				 * The instantiate operation by itself is thread-safe (a new object is returned), but it
				 * is being called on a shared Constructor object, so synchronize on it.
				 */
				synchronized (constructor)
				{
				    // Create an instance of the configuration object and
				    // add it into the cache
				    config = (T) constructor.newInstance(configSrc, idPrefix, id);  
				}
			} catch (Exception e) {
				// Every failure here reaches the caller as ConfigurationException, and nothing is
				// cached. This includes a class without a public (Configuration, String, String)
				// constructor and an exception thrown by that constructor.
				ConfigurationException ce = new ConfigurationException(e);
				AdminLogger.logError(Config.class, "getConfiguration", (HttpSession)null, e.getMessage());
				throw ce; 
			}
			// A failed lookup never reaches this line, so failures are not cached and the next
			// call tries again.
			if(!skipCaching)
				this.getCache().add(key, config);
		}
		return config; 
	}

}
