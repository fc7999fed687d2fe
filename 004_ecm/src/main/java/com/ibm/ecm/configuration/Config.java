/*
 * Holds one process-wide GlobalConfig and builds its backing store once, choosing a UTF-8
 * properties file or the database store from the flag passed to initialize, together with a
 * default properties configuration. The initialize overloads and reinitialize are synchronized on
 * the class, so concurrent start-up calls run one after another, and a repeat initialize does
 * nothing once both configurations exist. Almost every other method passes its arguments unchanged
 * to that same GlobalConfig, so what the getters return depends on the store initialize installed.
 * Two helpers convert between a 32-character compact id and a 38-character braced GUID.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;

import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class Config 
{

	/**
	 * Kinds of backing store; initialize itself only ever picks PROPERTIES or DATABASE.
	 */
	public static enum CONFIGURATION_TYPE
	{
		PROPERTIES, DATABASE, SERVICE
	}

	/**
	 * Set on the properties configuration before loading, so a value written as "a;b" is read as a
	 * two-item list.
	 */
	public static final char LIST_DELIMITER = ';';
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String APPLICATION_NAME = "navigator";

	/**
	 * Created once at class load around the Cache singleton; every static method here reads or
	 * changes this one instance, so its state is shared by the whole process.
	 */
	private static final GlobalConfig globalConfig = new GlobalConfig(Cache.getInstance());

	public static boolean connectToLDAP = false;

	private static String enablePropertiesConfig; //cached for usingPropertiesFile()
	
	/**
	 * Initializes the global data store when both a schema and a JNDI name are given, then initializes the configuration.
	 */
	public static synchronized void initialize(String enablePropertiesConfig, String filenameAbsolutePath, String userDefinedSchema, String userDefinedJNDI, String serviceName) throws Exception
	{
		Config.enablePropertiesConfig = enablePropertiesConfig;
		
		// A global data store is set up only when schema and JNDI name are both non-null and
		// non-empty; otherwise a DATABASE start-up uses whatever DataStore.globalDataStore()
		// already returns.
		if (userDefinedSchema != null && !userDefinedSchema.isEmpty() && userDefinedJNDI != null && !userDefinedJNDI.isEmpty()) {
			DataStore.initializeGlobalDataStore(userDefinedSchema, userDefinedJNDI, true);
		}

		initialize(enablePropertiesConfig, filenameAbsolutePath);
		
	}

	public static synchronized void initialize(String enablePropertiesConfig, String filenameAbsolutePath) throws Exception 
	{
		final String methodName = "initialize";
		AdminLogger.logEntry(Config.class, methodName);

		Config.enablePropertiesConfig = enablePropertiesConfig;
		
		// Both configurations are read first so a repeat call can be told apart from a first one.
		AbstractConfiguration defaultConfig = globalConfig.getDefaultConfiguration();
		AbstractConfiguration config = globalConfig.getConfiguration();
		
		// Only when both already exist is the call a no-op; if just one is missing, the else
		// branch builds the missing one.
		if(defaultConfig != null && config != null)
		{
			AdminLogger.logDebug(Config.class, methodName, "Config.initialize method has been called more than once.");
		}
		else 
		{
			// The choice comes from the flag stored above: "true" or "TRUE" gives PROPERTIES,
			// while null, "false" or any other text gives DATABASE.
			CONFIGURATION_TYPE configurationType = usingPropertiesFile() ? CONFIGURATION_TYPE.PROPERTIES : CONFIGURATION_TYPE.DATABASE;
			
			// The default configuration is loaded the same way for either store type.
			if(defaultConfig == null)
				defaultConfig = GlobalConfig.loadPropertiesConfiguration();
			
			if(config == null)
			{
				if(configurationType == CONFIGURATION_TYPE.PROPERTIES)
				{
					// With no path given, the name falls back to a resource at the classpath root.
					if(filenameAbsolutePath == null)
						filenameAbsolutePath = "/Configuration.properties";
					
					// Encoding and delimiter are set before load() so they apply while the file is
					// parsed.
					config = new PropertiesConfiguration();
					((PropertiesConfiguration)config).setEncoding(ENCODING_UTF8);
					config.setListDelimiter(LIST_DELIMITER);

					// The path is first looked up as a classpath resource; a leading "/" makes
					// Class.getResource resolve it from the classpath root rather than from this
					// class's package.
					URL url = Config.class.getResource(filenameAbsolutePath);
					if (url != null) {
						((PropertiesConfiguration)config).setURL(url);
						AdminLogger.logInfo(Config.class, methodName, "Loading configuration from " + url.toString());
						// A resource that is found but cannot be read fails the initialization, so
						// an empty configuration never overwrites it.
						try {
							((PropertiesConfiguration)config).load();
						} catch (Exception e) {
							AdminLogger.logError(Config.class, methodName, "Exception: ", e);
							throw e;
						}
					} else {
						((PropertiesConfiguration)config).setFile(new File(filenameAbsolutePath));				
						// When no resource is found, the same string is used as a file-system
						// path; a missing file leaves the configuration empty and start-up
						// continues with it.
						try {
							((PropertiesConfiguration)config).load();
						} catch (Exception e) {
							// A file that exists but cannot be read fails the initialization, so
							// an empty configuration never overwrites it.
							if (new File(filenameAbsolutePath).exists()) {
								throw e;
							}
							// Reached only when the file does not exist: the error is logged and
							// the empty configuration is still installed below.
							AdminLogger.logError(Config.class, methodName, "Exception: ", e);
						}
					}

					// When this check returns true, the loaded object is replaced by the copy
					// fromPropertiesConfiguration builds and autosave is not switched on;
					// otherwise autosave makes the properties object write each change back to its
					// file.
					if (InMemoryPropertiesConfiguration.isUsedAsPersistentStore(config))
					{
						AdminLogger.logDebug(Config.class, methodName, "use in-memory properties configuration object");
						config = InMemoryPropertiesConfiguration.fromPropertiesConfiguration((PropertiesConfiguration)config);
					}
					else
						((PropertiesConfiguration)config).setAutoSave(true);
					
					AdminLogger.logDebug(Config.class, methodName, "Created a Properties configuration object");
					// The properties store and the default configuration are handed to
					// globalConfig together.
					globalConfig.initialize(config, defaultConfig);				
				}
				else if(configurationType == CONFIGURATION_TYPE.DATABASE)
				{
					// The database branch installs the global data store as the configuration,
					// paired with the same default configuration.
					globalConfig.initialize(DataStore.globalDataStore(), defaultConfig);
				}
			}
		} 
		
		// Reached on every path that does not throw, including the repeat-call path.
		AdminLogger.logExit(Config.class, methodName);
	}

	/**
	 * Clears the global and tenant configuration and initializes it again.
	 */
	public static synchronized void reinitialize(String forcePropertiesConfig,
			String filenameAbsolutePath, String userDefinedSchema,
			String userDefinedJNDI, String serviceName) throws Exception {
		// Runs before initialize because initialize skips building a store when globalConfig
		// already returns both configurations.
		globalConfig.reinitialize();
		TenantConfig.reinitializeMap();
		initialize(forcePropertiesConfig, filenameAbsolutePath, userDefinedSchema,
				userDefinedJNDI, serviceName);
	}
	
	/**
	 * Package-private, so only classes in this package reach the shared instance directly.
	 */
	static GlobalConfig getGlobalConfig() 
	{
		return globalConfig;
	}

	// true when the configuration is read from a properties file
	public static boolean usingPropertiesFile()
	{
		// Compared case-insensitively; a null flag counts as false, which leads to the database
		// store.
		return enablePropertiesConfig != null && enablePropertiesConfig.equalsIgnoreCase("true");
	}

	public static void setDefaultHelpURL(SettingsConfig config)
	{
		globalConfig.setDefaultHelpURL(config);
	}
	
	public static CONFIGURATION_TYPE getConfigurationType()
	{
		return globalConfig.getConfigurationType();
	}
	
	/**
	 * Any 32 characters are accepted without a hex check; for example
	 * "0123456789abcdef0123456789ABCDEF" becomes "{01234567-89ab-cdef-0123-456789abcdef}", split
	 * 8-4-4-4-12 and lowercased. A null argument fails on length() before the check.
	 */
	public static String idToGuid(String shortGuid) throws Exception 
	{
		StringBuilder guid = new StringBuilder();
		// Any other length, including an already braced 38-character GUID, throws.
		if( shortGuid.length() == 32 )
		{
			guid.append("{").append(shortGuid.substring(0, 8)).append("-")
			     .append(shortGuid.substring(8, 12)).append("-")
			     .append(shortGuid.substring(12, 16));
	    
			guid.append("-").append(shortGuid.substring(16, 20)).append("-")
			     .append(shortGuid.substring(20, 32)).append("}");
		
			return guid.toString().toLowerCase();
		}
		else
		{
			throw new Exception( "Compressed GUID format is invalid: " + shortGuid );
		}
	}
	
	/**
	 * Inverse of idToGuid: it keeps characters 1-8, 10-13, 15-18, 20-23 and 25-36 and drops
	 * positions 0, 9, 14, 19, 24 and 37 without checking that they are braces or hyphens. For
	 * example "{01234567-89AB-CDEF-0123-456789ABCDEF}" gives "0123456789abcdef0123456789abcdef".
	 */
	public static String guidToId(String guid) throws Exception
	{
		StringBuilder shortGuid = new StringBuilder();
		
		// Only the length is validated; any other length, such as an unbraced 36-character form,
		// throws.
		if( guid.length() == 38 )
		{
			shortGuid.append( guid.substring(1, 9) )
					 .append( guid.substring(10, 14) )
					 .append( guid.substring(15, 19) )
					 .append( guid.substring(20, 24) )
					 .append( guid.substring(25, 37) );
			
			return shortGuid.toString().toLowerCase();
		}
		else
		{
			throw new Exception( "GUID format is invalid: " + guid );
		}
	}

	/**
	 * From here on each getter forwards its arguments unchanged to the shared GlobalConfig; the
	 * lookups, caching and the exceptions they declare all come from there.
	 */
	public static ApplicationConfig getApplicationConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getApplicationConfig(id);
	}

	public static DesktopConfig getDesktopConfig(String desktopId, String applicationId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getDesktopConfig(desktopId, applicationId);
	}

	public static ViewOneConfig getViewOneConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getViewOneConfig(id);
	}
	
	public static ViewOneConfig getViewOneConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getViewOneConfig(id, defaultId);
	}

	public static FilenetConfig getFilenetConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getFilenetConfig(id);
	}
	
	public static FilenetConfig getFilenetConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getFilenetConfig(id, defaultId);
	}
	
	public static ConversionConfig getConversionConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getConversionConfig(id);
	}

	public static DesktopAccessConfig getDesktopAccessConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getDesktopAccessConfig(id, defaultId);
	}
	
	public static DesktopAdminAccessConfig getDesktopAdminAccessConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getDesktopAdminAccessConfig(id, defaultId);
	}
	
	public static SyncConfig getSyncConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getSyncConfig(id);
	}
	
	/**
	 * The request overload lets GlobalConfig work out which settings to read from the request
	 * itself rather than from an id.
	 */
	public static SettingsConfig getSettingsConfig(HttpServletRequest request) throws MissingValueException, ConfigurationException
	{
		return globalConfig.getSettingsConfig(request);
	}
	
	/**
	 * The varargs flag is forwarded as an array, so a call without it passes an empty array rather
	 * than null.
	 */
	public static SettingsConfig getSettingsConfig(String id, boolean... cachedResult) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getSettingsConfig(id, cachedResult);
	}

	public static SettingsConfig getSettingsConfig(String id, String defaultId, boolean... cachedResult) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getSettingsConfig(id, defaultId, cachedResult);
	}
	
	public static SettingsConfig getSettingsConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getSettingsConfig(id);
	}
	
	public static SettingsConfig getSettingsConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getSettingsConfig(id, defaultId);
	}
	
	public static EdsConfig getEdsConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getEdsConfig(id);
	}
	
	public static DataKeyConfig getDataKeyConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getDataKeyConfig(id);
	}

	public static InterfaceTextConfig getInterfaceTextConfig(String id, String tid) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getInterfaceTextConfig(id, tid);
	}

	public static InterfaceTextLocaleConfig getInterfaceTextLocaleConfig(String id, String tid) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getInterfaceTextLocaleConfig(id, tid);
	}

	public static ViewerConfig getViewerConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getViewerConfig(id, defaultId);
	}
	
	public static ViewerDefConfig getViewerDefConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getViewerDefConfig(id, defaultId);
	}
	
	public static ViewerMappingConfig getViewerMappingConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getViewerMappingConfig(id, defaultId);
	}
	
	public static LocaleConfig getLocaleConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getLocaleConfig(id, defaultId);
	}

	public static IdLabelConfig getIdLabelConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getIdLabelConfig(id, defaultId);
	}

	public static UserGroupConfig getUserGroupConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getUserGroupConfig(id, defaultId);
	}

	public static IconConfig getDefaultIconConfig(String id) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getDefaultIconConfig(id);
	}

	public static IconConfig getIconConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getIconConfig(id, defaultId);
	}
	
	public static FileTypeConfig getFileTypeConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getFileTypeConfig(id, defaultId);
	}
	
	public static PropertyMappingConfig getPropertyMappingConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getPropertyMappingConfig(id, defaultId);
	}

	public static EditServiceCategoryConfig getEditServiceCategoryConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getEditServiceCategoryConfig(id, defaultId);
	}
	
	public static MobileFeatureConfig getMobileFeatureConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getMobileFeatureConfig(id, defaultId);
	}
	
	public static DesktopFeatureConfig getDesktopFeatureConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getDesktopFeatureConfig(id, defaultId);
	}

	public static OfficeCustomCommandConfig getOfficeCustomCommandConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getOfficeCustomCommandConfig(id, defaultId);
	}
	
	public static UserActionMacroConfig getUserActionMacroConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getUserActionMacroConfig(id, defaultId);
	}
	
	public static IconStatusConfig getIconStatusConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getIconStatusConfig(id, defaultId);
	}
	
	public static RepositoryConfig getRepositoryConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getRepositoryConfig(id, defaultId);
	}
	public static ServerConfig getServerConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getServerConfig(id, defaultId);
	}
	
	/**
	 * includeSubMenux is a varargs flag forwarded as an array; leaving it out passes an empty
	 * array.
	 */
	public static MenuConfig getMenuConfig(String id, String defaultId, boolean... includeSubMenux) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getMenuConfig(id, defaultId, includeSubMenux);
	}

	public static MenuTypeConfig getMenuTypeConfig(String id, String defaultId, boolean... includeSubMenux) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getMenuTypeConfig(id, defaultId, includeSubMenux);
	}

	public static PluginConfig getPluginConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getPluginConfig(id, defaultId);
	}
	public static ThemeConfig getThemeConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getThemeConfig(id, defaultId);
	}
	
	public static RedactionReasonConfig getRedactionReasonConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getRedactionReasonConfig(id, defaultId);
	}
	
	public static AdminRoleConfig getAdminRoleConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getAdminRoleConfig(id, defaultId);
	}
	
	public static RedactionReasonUsageConfig getRedactionReasonUsageConfig(String id, String defaultId, String repositoryId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getRedactionReasonUsageConfig(id, defaultId, repositoryId);
	}
	
	public static FavoriteConfig getFavoriteConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getFavoriteConfig(id, defaultId);
		
	}
	
	/**
	 * The extra boolean overloads for favorites and sync items forward a cache flag that the
	 * two-argument versions do not pass.
	 */
	public static FavoriteConfig getFavoriteConfig(String id, String defaultId, boolean cache) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getFavoriteConfig(id, defaultId, cache);
	}

	public static SyncItemConfig getSyncItemConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getSyncItemConfig(id, defaultId);
		
	}
	public static SyncItemConfig getSyncItemConfig(String id, String defaultId, boolean cache) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getSyncItemConfig(id, defaultId, cache);
	}

	public static UserConfig getUserConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getUserConfig(id, defaultId);
	}

	/**
	 * Unlike the id-based getters, the request-based overloads declare no checked exceptions.
	 */
	public static UserConfig getUserConfig(HttpServletRequest request) 
	{
		return globalConfig.getUserConfig(request);
	}
	
	public static OfficeOnlineTokenConfig getOfficeOnlineTokenConfig(String id, String tid) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getOfficeOnlineTokenConfig(id, tid);
	}
	
	public static Map<String, OAuthTokenConfig> getOAuthTokenMap(HttpServletRequest request)
	{
		return globalConfig.getOAuthTokenMap(request);
	}
	
	public static PluginUserConfig getPluginUserConfig(String id, String key, String pluginId, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getPluginUserConfig(id, key, pluginId, defaultId);
	}
	
	public static ODLoginConfig getODLoginConfig(String id, String desktopId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getODLoginConfig(id, desktopId);
	}

	public static RecentSearchConfig getRecentSearchConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getRecentSearchConfig(id, defaultId);
	}
	public static RecentSimpleSearchConfig getRecentSimpleSearchConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getRecentSimpleSearchConfig(id, defaultId);
	}
	public static RecentItemConfig getRecentItemConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getRecentItemConfig(id, defaultId);
	}
	public static RecentContentConfig getRecentContentConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getRecentContentConfig(id, defaultId);
	}
	public static RecentTeamspaceConfig getRecentTeamspaceConfig(String id, String defaultId) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getRecentTeamspaceConfig(id, defaultId);
	}
	
	public static AccessRoleConfig getAccessRoleConfig(String id, String defaultId) throws ConfigurationException,
	MissingValueException {
		return globalConfig.getAccessRoleConfig(id, defaultId);
	}

	/**
	 * The request-based getters below resolve the object from the servlet request inside
	 * GlobalConfig instead of taking an id from the caller.
	 */
	public static ApplicationConfig getApplicationConfig(HttpServletRequest request) 
	{
		return globalConfig.getApplicationConfig(request);
	}

	public static ApplicationConfig getApplicationConfig(HttpServletRequest request, String defaultAppName) 
	{
		return globalConfig.getApplicationConfig(request, defaultAppName);
	}

	public static DesktopConfig getDesktopConfig(HttpServletRequest request) 
	{
		return globalConfig.getDesktopConfig(request);
	}
	
	public static RepositoryConfig getRepositoryConfig(HttpServletRequest request) 
	{
		return globalConfig.getRepositoryConfig(request);
	}

	/**
	 * Overloads differ in whether the repository id is given explicitly or taken from the request.
	 */
	public static RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId)
	{
		return globalConfig.getRepositoryConfigUsingIdOrServerName(request, repositoryId);		
	}

	public static boolean hasRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId)
	{
		return globalConfig.hasRepositoryConfigUsingIdOrServerName(request, repositoryId);		
	}

	public static RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request)
	{
		return globalConfig.getRepositoryConfigUsingIdOrServerName(request);		
	}

	public static ServerConfig getServerConfig(HttpServletRequest request) 
	{
		return globalConfig.getServerConfig(request);
	}

	/**
	 * Package-private pass-throughs for validation used by other configuration classes.
	 */
	static boolean checkConfiguration() throws ConfigurationException {
		return globalConfig.checkConfiguration();
	}
	
	static boolean checkValue(String value, String name) throws MissingValueException {
		return globalConfig.checkValue(value, name);
	}

	/**
	 * Synchronized on Config.class, so removal cannot interleave with initialize or reinitialize.
	 */
	public static synchronized boolean removeConfigurationFromCache(ConfigurationObject object)
	{
		return globalConfig.removeConfigurationFromCache(object);
	}

	/**
	 * The class argument fixes T, so callers get a typed object without a cast; fullTree is
	 * forwarded as a varargs array.
	 */
	public static <T extends ConfigurationObject> T getDefaultConfiguration(Class<T> objectClass, String idPrefix, String id, boolean... fullTree) throws ConfigurationException, MissingValueException 
	{
		return globalConfig.getDefaultConfiguration(objectClass, idPrefix, id, fullTree);
	}

	public static <T extends ConfigurationObject> T getConfiguration(Class<T> objectClass, String idPrefix, String id, boolean... fullTree) throws ConfigurationException, MissingValueException 
	{
		return globalConfig.getConfiguration(objectClass, idPrefix, id, fullTree);
	}

	/**
	 * Returns the store initialize installed, either the properties configuration or the database
	 * store.
	 */
	public static final AbstractConfiguration getConfiguration()
	{
		
		return globalConfig.getConfiguration();
	}
	
	public static final AbstractConfiguration getDefaultConfiguration()
	{
		return globalConfig.getDefaultConfiguration();		
	}

	public static String getDefaultDesktopName(HttpServletRequest request) throws ConfigurationException, MissingValueException
	{
		return globalConfig.getDefaultDesktopName(request);		
	}
	
	/**
	 * Session key storage is delegated to the shared GlobalConfig, so every caller sees the same
	 * key.
	 */
	public static byte[] getSessionKey()
	{
		return globalConfig.getSessionKey();	
	}

	/**
	 * Not synchronized, unlike initialize and removeConfigurationFromCache.
	 */
	public static void setSessionKey(byte[] theSessionKey)
	{
		globalConfig.setSessionKey(theSessionKey);
	}
}
