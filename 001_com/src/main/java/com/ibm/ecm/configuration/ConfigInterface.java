package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Interface for config service.
 * 
 */
public interface ConfigInterface
{
	/**
	 * Returns the configuration type.
	 * @return CONFIGURATION_TYPE
	 */
	public Config.CONFIGURATION_TYPE getConfigurationType();

	/**
	 * Returns the schema name to use for the database.
	 * @param context The servlet context
	 * @return database schema name
	 */
	abstract String  getDatabaseSchemaName(ServletContext context);

	/**
	 * Returns the JDBC version supported by the JDBC driver.
	 * @return JDBC version
	 */
	abstract String  getJDBCVersion();

	/**
	 * Gets the cache object
	 * @return cache object
	 */
	public CacheInterface getCache();

	/**
	 * Gets the session key
	 * @return session key
	 */
	public byte[] getSessionKey();

	/**
	 * Sets the session key
	 * @param sessionKey session key
	 */
	public void setSessionKey(byte[] sessionKey);

    /**
     * Gets the configuration
     * @return Configuration object
     */
    public AbstractConfiguration getConfiguration();
    
    /**
     * Gets the configuration
     * @param cfgClass Configuration class
     * @param locale current locale
     * @return configuration object of the given class
     */
    public <T extends ConfigurationObject> T getConfiguration(Class<T> cfgClass, String locale, String desktopName, boolean... addProperty) throws ConfigurationException, MissingValueException;

    /**
     * Gets the default configuration
     * @return Configuration object
     */
    public AbstractConfiguration getDefaultConfiguration();
    
    /**
     * Gets the default configuration
     * @param cfgClass Configuration class
     * @param locale current locale
     * @return configuration object of the given class
     */
    public <T extends ConfigurationObject> T getDefaultConfiguration(Class<T> cfgClass, String locale, String desktopName, boolean... addProperty) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of Access Role.
     * 
     * @param locale The current locale
     * @param name The name of Access Role profile
     * @return AccessRoleConfig
     */
    public AccessRoleConfig getAccessRoleConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of application.
     * 
     * @param name The application name
     * @return ApplicationConfig
     */
    public ApplicationConfig getApplicationConfig(String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of application from the servlet request.
     * 
     * @param request The servlet request
     * @return ApplicationConfig
     */
    public ApplicationConfig getApplicationConfig(HttpServletRequest request);

    /**
     * Access configuration of application from the servlet request using
     * the repository ID and repository name to provide values for the
     * corresponding variables in the configuration.
     * 
     * @param request The servlet request
     * @param repositoryName The repository name
     * @return ApplicationConfig
     */
    public ApplicationConfig getApplicationConfig(HttpServletRequest request, String repositoryName);

    /**
     * Gets default configuration of icons.
     * 
     * @param locale The current locale
     * @return IconConfig
     */
    public IconConfig getDefaultIconConfig(String locale) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of desktop access control.
     * 
     * @param locale The current locale
     * @param desktopName The name of desktop
     * @return DesktopAccessConfig
     */
    public DesktopAccessConfig getDesktopAccessConfig(String locale, String desktopName) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of default desktop.
     * 
     * @param request The servlet request
     * @return DesktopConfig
     */
    public DesktopConfig getDesktopConfig(HttpServletRequest request);

    /**
     * Gets configuration of desktop.
     * 
     * @param locale The current locale
     * @param name The name of desktop
     * @return DesktopConfig
     */
    public DesktopConfig getDesktopConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of Favorite
     * 
     * @param locale The current locale
     * @param repositoryId the configured repository Id
     * @return FavoriteConfig
     */
    public FavoriteConfig getFavoriteConfig(String locale, String repositoryId) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of Favorite
     * 
     * @param locale The current locale
     * @param repositoryId the configured repository Id
     * @param addProperty property flag
     * @return FavoriteConfig
     */
    public FavoriteConfig getFavoriteConfig(String locale, String repositoryId, boolean addProperty) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of FileNet content engine logon
     * 
     * @param repositoryId The ID of repository
     * @return FilenetConfig
     */
    public FilenetConfig getFilenetConfig(String repositoryId) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of FileNet content engine logon
     * 
     * @param locale The current locale
     * @param repositoryId The ID of repository
     * @return FilenetConfig
     */
    public FilenetConfig getFilenetConfig(String locale, String repositoryId) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of file type handling.
     * 
     * @param locale The current locale
     * @param name The name of file type handling profile
     * @return FileTypeConfig
     */
    public FileTypeConfig getFileTypeConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets the default desktop setting.
     * 
     * @param request The servlet request
     * @return The name of desktop
     */
    public String getDefaultDesktopName(HttpServletRequest request) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of desktop features.
     * 
     * @param locale The current locale
     * @param name The name of desktop features
     * @return DesktopFeatureConfig
     */
    public DesktopFeatureConfig getDesktopFeatureConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of icons.
     * 
     * @param locale The current locale
     * @param name The name of icon profile
     * @return IconConfig
     */
    public IconConfig getIconConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of icon status.
     * 
     * @param locale The current locale
     * @param name The name of icon status profile
     * @return IconStatusConfig
     */
    public IconStatusConfig getIconStatusConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of ID label.
     * 
     * @param locale The current locale
     * @param name The name of ID label profile
     * @return IdLabelConfig
     */
    public IdLabelConfig getIdLabelConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of interface text.
     * 
     * @param locale The current locale
     * @param name The name of interface text profile
     * @return InterfaceTextConfig
     */
    public InterfaceTextConfig getInterfaceTextConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of interface text locale.
     * 
     * @param locale The current locale
     * @param name The name of interface text locale profile
     * @return InterfaceTextLocaleConfig
     */
    public InterfaceTextLocaleConfig getInterfaceTextLocaleConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of locale setting.
     * 
     * @param locale The current locale
     * @param name The name of locale setting profile
     * @return LocaleConfig
     */
    public LocaleConfig getLocaleConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of menu.
     * 
     * @param locale The current locale
     * @param name The name of menu profile
     * @param addProperty property flag
     * @return MenuConfig
     */
    public MenuConfig getMenuConfig(String locale, String name, boolean... addProperty) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of menu type.
     * 
     * @param locale The current locale
     * @param name The name of menu type
     * @param addProperty property flag
     * @return MenuTypeConfig
     */
    public MenuTypeConfig getMenuTypeConfig(String locale, String name, boolean... addProperty) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of mobile features.
     * 
     * @param locale The current locale
     * @param name The name of mobile features profile
     * @return MobileFeatureConfig
     */
    public MobileFeatureConfig getMobileFeatureConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets a map of OAuth tokens.
     * 
     * @param request
     * @return Map of OAuth tokens: key is extra information, value is OAuthTokenConfig
     */
    public Map<String, OAuthTokenConfig> getOAuthTokenMap(HttpServletRequest request);

    /**
     * Gets configuration of OD login.
     * 
     * @param locale The current locale
     * @param name The name of OD login profile
     * @return ODLoginConfig
     */
    public ODLoginConfig getODLoginConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of Office add-in custom toolbar commands.
     * 
     * @param locale The current locale
     * @param name The name of Office custom command profile
     * @return OfficeCustomCommandConfig
     */
    public OfficeCustomCommandConfig getOfficeCustomCommandConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of plugin.
     * 
     * @param locale The current locale
     * @param name The name of plugin configuration profile
     * @return PluginConfig
     */
    public PluginConfig getPluginConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets plugin user configuration (this includes user access control).
     * 
     * @param locale The current locale
     * @param name The name of plugin configuration profile
     * @param category Current content plugin category 
     * @param userName The user name of login user
     * @return PluginUserConfig
     */
    public PluginUserConfig getPluginUserConfig(String locale, String name, String category, String userName) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of property mapping.
     * 
     * @param locale The current locale
     * @param name The name of property mapping profile
     * @return PropertyMappingConfig
     */
    public PropertyMappingConfig getPropertyMappingConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of recent item.
     * 
     * @param locale The current locale
     * @param name The name of recent item profile
     * @return RecentItemConfig
     */
    public RecentItemConfig getRecentItemConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of recent search.
     * 
     * @param locale The current locale
     * @param name The name of recent search profile
     * @return RecentSearchConfig
     */
    public RecentSearchConfig getRecentSearchConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of recent teamspace.
     * 
     * @param locale The current locale
     * @param name The name of recent teamspace profile
     * @return RecentTeamspaceConfig
     */
    public RecentTeamspaceConfig getRecentTeamspaceConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of repository.
     * 
     * @param request The servlet request
     * @return RepositoryConfig
     */
    public RepositoryConfig getRepositoryConfig(HttpServletRequest request);

    /**
     * Gets configuration of repository.
     * 
     * @param locale The current locale
     * @param repositoryId The ID of repository
     * @return RepositoryConfig
     */
    public RepositoryConfig getRepositoryConfig(String locale, String repositoryId) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of repository based on the ID or server name
     * 
     * @param request The HTTP servlet request
     * @return RepositoryConfig
     */
    public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request);

    /**
     * Gets configuration of repository based on the ID or server name
     * 
     * @param request The HTTP servlet request
     * @param repositoryId The ID of repository
     * @return RepositoryConfig
     */
    public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId);

    /**
     * Gets configuration of Server
     * 
     * @param servletRequest The servlet request
     * @return ServerConfig
     */
    public ServerConfig getServerConfig(HttpServletRequest servletRequest);

    /**
     * Gets configuration of Server
     * 
     * @param locale The current locale
     * @param repositoryId the configured repository Id
     * @return ServerConfig
     */
    public ServerConfig getServerConfig(String locale, String repositoryId) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of Settings
     * 
     * @param locale The current locale
     * @return SettingsConfig
     */
    public SettingsConfig getSettingsConfig(String locale) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of Settings
     * 
     * @param locale The current locale
     * @param addProperty property flag
     * @return SettingsConfig
     */
    public SettingsConfig getSettingsConfig(String locale, boolean... addProperty) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of Default Folder Settings
     * 
     * @param locale The current locale
     * @param repositoryId the configured repository Id
     * @return SettingsConfig
     */
    public SettingsConfig getSettingsConfig(String locale, String repositoryId) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of Settings
     * 
     * @param locale The current locale
     * @param repositoryId the configured repository Id
     * @param addProperty property flag
     * @return SettingsConfig
     */
    public SettingsConfig getSettingsConfig(String locale, String repositoryId, boolean... addProperty) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of sync.
     * 
     * @param locale The current locale
     * @return SyncConfig
     */
    public SyncConfig getSyncConfig(String locale) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of sync item.
     * 
     * @param locale The current locale
     * @param repositoryId the configured repository id
     * @return SyncItemConfig
     */
    public SyncItemConfig getSyncItemConfig(String locale, String repositoryId) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of sync item.
     * 
     * @param locale The current locale
     * @param repositoryId the configured repository id
     * @param addProperty property flag
     * @return SyncItemConfig
     */
    public SyncItemConfig getSyncItemConfig(String locale, String repositoryId, boolean addProperty) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of theme.
     * 
     * @param locale The current locale
     * @param name The name of theme profile
     * @return ThemeConfig
     */
    public ThemeConfig getThemeConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of redaction reason.
     * 
     * @param locale The current locale
     * @param redactionReason The identifier of redaction reason
     * @return RedactionReasonConfig
     */
    public RedactionReasonConfig getRedactionReasonConfig(String locale, String redactionReason) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of user action macro.
     * 
     * @param locale The current locale
     * @param macroName The name of user action macro
     * @return UserActionMacroConfig
     */
    public UserActionMacroConfig getUserActionMacroConfig(String locale, String macroName) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of user.
     * 
     * @param request The servlet request
     * @return UserConfig
     */
    public UserConfig getUserConfig(HttpServletRequest request);

    /**
     * Gets configuration of user.
     * 
     * @param locale The current locale
     * @param name The user name
     * @return UserConfig
     */
    public UserConfig getUserConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of user group.
     * 
     * @param locale The current locale
     * @param name The name of groups
     * @return UserGroupConfig
     */
    public UserGroupConfig getUserGroupConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of viewer.
     * 
     * @param locale The current locale
     * @param name The name of viewer profile
     * @return ViewerConfig
     */
    public ViewerConfig getViewerConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of viewer definition.
     * 
     * @param locale The current locale
     * @param name The name of viewer profile
     * @return ViewerDefConfig
     */
    public ViewerDefConfig getViewerDefConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of viewer mapping.
     * 
     * @param locale The current locale
     * @param name The name of viewer mapping profile
     * @return ViewerMappingConfig
     */
    public ViewerMappingConfig getViewerMappingConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of view-one dialog.
     * 
     * @param locale The current locale
     * @return ViewOneConfig
     */
    public ViewOneConfig getViewOneConfig(String locale) throws ConfigurationException, MissingValueException;

    /**
     * Gets configuration of view-one dialog.
     * 
     * @param locale The current locale
     * @param name The name of ViewOne profile
     * @return ViewOneConfig
     */
    public ViewOneConfig getViewOneConfig(String locale, String name) throws ConfigurationException, MissingValueException;

    /**
     * Check whether repository config using specified repositoryId exists or not
     * @param request The HTTP servlet request
     * @param repositoryId Object Store id
     * @return true, if repository config exists
     */
    public boolean hasRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId);

    /**
     * Removes this configuration from the cache.
     * @param cfg
     * @return boolean
     */
	boolean removeConfigurationFromCache(ConfigurationObject cfg);
}
