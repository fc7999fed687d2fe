/*
 * Exposes the static configuration API of Config as an instance of ConfigInterface, so code
 * holding that interface reaches the same lookups without naming Config directly. Each method
 * forwards its arguments and returns what it gets back. Most calls go to static methods on Config,
 * while getDatabaseSchemaName, getJDBCVersion and the closing group call the object from
 * Config.getGlobalConfig(), and getCache returns the Cache singleton. The wrapper has no fields,
 * so every instance shares Config's state, including its configuration sources, cache and session
 * key, and it imposes no call order of its own. Only a few methods change what is passed: the
 * one-argument getFilenetConfig and getViewOneConfig add the id "default", and
 * getSettingsConfig(applicationId, id) goes through the generic typed lookup.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Stateless adapter implementing ConfigInterface. The deprecation suppression covers the whole
 * class, so calls to deprecated Config or Apache Commons members here compile without warnings.
 * Nothing is stored per instance, so creating several wrappers does not change which configuration
 * any of them reads.
 */
@SuppressWarnings("deprecation")
public class ConfigWrapper implements ConfigInterface {

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getConfigurationType()
	 */
	@Override
	public Config.CONFIGURATION_TYPE getConfigurationType() {
		// Reads the configuration type that Config holds statically, so every wrapper instance
		// reports the same value.
		return Config.getConfigurationType();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDatabaseSchemaName(javax.servlet.ServletContext)
	 */
	@Override
	public String getDatabaseSchemaName(ServletContext servletContext) {
		// Unlike most lookups in the first group, this goes through the global configuration
		// object rather than a static Config method. The servlet context is passed along as given.
		return Config.getGlobalConfig().getDatabaseSchemaName(servletContext);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getJDBCVersion()
	 */
	@Override
	public String getJDBCVersion() {
		// Also served by the global configuration object. It takes no argument, so nothing from
		// the caller affects which value comes back.
		return Config.getGlobalConfig().getJDBCVersion();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getCache()
	 */
	@Override
	public CacheInterface getCache() {
		// Returns the Cache singleton, the same object the DBCacher preload thread fills and
		// synchronizes on for each key it loads. Code that needs a consistent view while that
		// thread runs can lock the same instance.
		return Cache.getInstance();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getSessionKey()
	 */
	@Override
	public byte[] getSessionKey() {
		// The key lives in Config's static state, so a value stored through setSessionKey on any
		// wrapper is what this returns through every other wrapper. This method takes no copy of
		// the array it returns.
		return Config.getSessionKey();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#setSessionKey(byte[])
	 */
	@Override
	public void setSessionKey(byte[] sessionKey) {
		// Replaces the process-wide key held by Config, not a per-wrapper value. The array
		// reference is handed over as is, so any copying is up to Config.
		Config.setSessionKey(sessionKey);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getConfiguration()
	 */
	@Override
	public final AbstractConfiguration getConfiguration() {
		// Declared final, so subclasses of the wrapper cannot redirect which Apache Commons
		// configuration callers receive. The object Config yields is returned without wrapping.
		return Config.getConfiguration();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getConfiguration(java.lang.Class, java.lang.String, java.lang.String, boolean[])
	 */
	@Override
	public <T extends ConfigurationObject> T getConfiguration(Class<T> ConfigClass, String idPrefix, String id, boolean... flags) 
			throws ConfigurationException, MissingValueException {
		// Arguments pass straight through, and flags arrive as an empty array when the caller
		// gives none. For comparison, the DBCacher preload thread caches objects under a key made
		// of the class name, idPrefix and id joined by '.', leaving out idPrefix when it is null
		// or empty. For example, SettingsConfig with idPrefix "app1" and id "default" becomes
		// "com.ibm.ecm.configuration.SettingsConfig.app1.default".
		return Config.getConfiguration(ConfigClass, idPrefix, id, flags);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDefaultConfiguration()
	 */
	@Override
	public final AbstractConfiguration getDefaultConfiguration() {
		// Final like the no-argument getConfiguration(), so subclasses cannot replace the default
		// source object that Config returns.
		return Config.getDefaultConfiguration();
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDefaultConfiguration(java.lang.Class, java.lang.String, java.lang.String, boolean[])
	 */
	@Override
	public <T extends ConfigurationObject> T getDefaultConfiguration(Class<T> ConfigClass, String idPrefix, String id, boolean... flags) 
			throws ConfigurationException, MissingValueException {
		// Uses the same argument order and flag passing as the generic getConfiguration, but is
		// routed to Config.getDefaultConfiguration, so the object comes from what Config treats as
		// its default source.
		return Config.getDefaultConfiguration(ConfigClass, idPrefix, id, flags);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getAccessRoleConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public AccessRoleConfig getAccessRoleConfig(String applicationId, String roleId) throws ConfigurationException, MissingValueException {
		// Most lookups from here on take an application id first and an item id second, and
		// forward both to the matching static method on Config. Both checked exceptions come from
		// Config and pass through untouched.
		return Config.getAccessRoleConfig(applicationId, roleId);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getApplicationConfig(java.lang.String)
	 */
	@Override
	public ApplicationConfig getApplicationConfig(String applicationId) throws ConfigurationException, MissingValueException {
		return Config.getApplicationConfig(applicationId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getApplicationConfig(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ApplicationConfig getApplicationConfig(HttpServletRequest request) {
		// Request-based overloads like this declare no checked exceptions, so a caller cannot
		// catch ConfigurationException from them. How the application is picked out of the request
		// is left to Config.
		return Config.getApplicationConfig(request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getApplicationConfig(javax.servlet.http.HttpServletRequest, java.lang.String)
	 */
	@Override
	public ApplicationConfig getApplicationConfig(HttpServletRequest request, String defaultAppName) {
		// Passes defaultAppName to Config alongside the request, whereas the one-argument overload
		// gives Config only the request.
		return Config.getApplicationConfig(request, defaultAppName);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDefaultIconConfig(java.lang.String)
	 */
	@Override
	public IconConfig getDefaultIconConfig(String iconId) throws ConfigurationException, MissingValueException {
		return Config.getDefaultIconConfig(iconId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDesktopAccessConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public DesktopAccessConfig getDesktopAccessConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getDesktopAccessConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDesktopConfig(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public DesktopConfig getDesktopConfig(HttpServletRequest request) {
		// Request-based like getApplicationConfig(request), so no checked exceptions are declared,
		// unlike the (applicationId, desktopId) overload just below.
		return Config.getDesktopConfig(request);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDesktopConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public DesktopConfig getDesktopConfig(String applicationId, String desktopId) throws ConfigurationException, MissingValueException {		
		return Config.getDesktopConfig(applicationId, desktopId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getFavoriteConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public FavoriteConfig getFavoriteConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getFavoriteConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getFavoriteConfig(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public FavoriteConfig getFavoriteConfig(String applicationId, String id, boolean skipCaching) throws ConfigurationException, MissingValueException {
		// The skipCaching flag is forwarded to Config as given. The two-argument overload calls a
		// separate Config method instead of passing a flag value through this one.
		return Config.getFavoriteConfig(applicationId, id, skipCaching);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getFilenetConfig(java.lang.String)
	 */
	@Override
	public FilenetConfig getFilenetConfig(String applicationId) throws ConfigurationException, MissingValueException {
		// A fixed id of "default" is supplied, so getFilenetConfig("app1") makes the same Config
		// call as getFilenetConfig("app1", "default").
		return Config.getFilenetConfig(applicationId, "default");
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getFilenetConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public FilenetConfig getFilenetConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getFilenetConfig(applicationId, id);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getFileTypeConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public FileTypeConfig getFileTypeConfig(String applicationId, String fileType) throws ConfigurationException, MissingValueException {
		return Config.getFileTypeConfig(applicationId, fileType);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDefaultDesktopName(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String getDefaultDesktopName(HttpServletRequest request) throws ConfigurationException, MissingValueException {
		// Returns only the desktop name, not a DesktopConfig. Although it takes a request, it
		// declares both checked exceptions from Config, unlike the other request-based methods in
		// this group.
		return Config.getDefaultDesktopName(request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getDesktopFeatureConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public DesktopFeatureConfig getDesktopFeatureConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getDesktopFeatureConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getIconConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public IconConfig getIconConfig(String applicationId, String iconId) throws ConfigurationException, MissingValueException {
		return Config.getIconConfig(applicationId, iconId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getIconStatusConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public IconStatusConfig getIconStatusConfig(String applicationId, String iconId) throws ConfigurationException, MissingValueException {
		return Config.getIconStatusConfig(applicationId, iconId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getIdLabelConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public IdLabelConfig getIdLabelConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getIdLabelConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getInterfaceTextConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public InterfaceTextConfig getInterfaceTextConfig(String applicationId, String interfaceTextId) throws ConfigurationException, MissingValueException {
		return Config.getInterfaceTextConfig(applicationId, interfaceTextId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getInterfaceTextLocaleConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public InterfaceTextLocaleConfig getInterfaceTextLocaleConfig(String applicationId, String interfaceTextId) throws ConfigurationException, MissingValueException {
		return Config.getInterfaceTextLocaleConfig(applicationId, interfaceTextId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getLocaleConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public LocaleConfig getLocaleConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getLocaleConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getMenuConfig(java.lang.String, java.lang.String, boolean[])
	 */
	@Override
	public MenuConfig getMenuConfig(String applicationId, String menuId, boolean... flags) throws ConfigurationException, MissingValueException {
		// Trailing boolean flags are passed as the array Java builds for the varargs. With no
		// flags given, Config receives an empty array rather than null.
		return Config.getMenuConfig(applicationId, menuId, flags);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getMenuTypeConfig(java.lang.String, java.lang.String, boolean[])
	 */
	@Override
	public MenuTypeConfig getMenuTypeConfig(String applicationId, String menuTypeId, boolean... flags) throws ConfigurationException, MissingValueException {
		// Flags are forwarded the same way as in getMenuConfig.
		return Config.getMenuTypeConfig(applicationId, menuTypeId, flags);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getMobileFeatureConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public MobileFeatureConfig getMobileFeatureConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getMobileFeatureConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getOAuthTokenMap(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public Map<String, OAuthTokenConfig> getOAuthTokenMap(HttpServletRequest request) {
		// Hands back the map Config returns for the request, without copying or filtering it in
		// this method.
		return Config.getOAuthTokenMap(request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getODLoginConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public ODLoginConfig getODLoginConfig(String applicationId, String repositoryId) throws ConfigurationException, MissingValueException {
		return Config.getODLoginConfig(applicationId, repositoryId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getOfficeCustomCommandConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public OfficeCustomCommandConfig getOfficeCustomCommandConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getOfficeCustomCommandConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getPluginConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public PluginConfig getPluginConfig(String applicationId, String pluginId) throws ConfigurationException, MissingValueException {
		return Config.getPluginConfig(applicationId, pluginId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getPluginUserConfig(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public PluginUserConfig getPluginUserConfig(String applicationId, String userId, String pluginId, String key) throws ConfigurationException, MissingValueException {
		// The only lookup here taking four Strings, passed in the order applicationId, userId,
		// pluginId, key. Since all four are String, a swapped argument still compiles, so callers
		// must keep this order.
		return Config.getPluginUserConfig(applicationId, userId, pluginId, key);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getPropertyMappingConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public PropertyMappingConfig getPropertyMappingConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getPropertyMappingConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getRecentItemConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public RecentItemConfig getRecentItemConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getRecentItemConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getRecentSearchConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public RecentSearchConfig getRecentSearchConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getRecentSearchConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getRecentTeamspaceConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public RecentTeamspaceConfig getRecentTeamspaceConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getRecentTeamspaceConfig(applicationId, id);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getRepositoryConfig(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public RepositoryConfig getRepositoryConfig(HttpServletRequest request) {
		// Request-based, with no checked exceptions declared, in contrast to the (applicationId,
		// repositoryId) overload below.
		return Config.getRepositoryConfig(request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getRepositoryConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public RepositoryConfig getRepositoryConfig(String applicationId, String repositoryId) throws ConfigurationException, MissingValueException {		
		return Config.getRepositoryConfig(applicationId, repositoryId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getRepositoryConfigUsingIdOrServerName(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request) {
		// Both UsingIdOrServerName variants take a request and declare no checked exceptions. This
		// one passes no explicit repositoryId, so Config works from the request alone.
		return Config.getRepositoryConfigUsingIdOrServerName(request);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getRepositoryConfigUsingIdOrServerName(javax.servlet.http.HttpServletRequest, java.lang.String)
	 */
	@Override
	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId) {
		// Passes the explicit repositoryId to Config together with the request.
		return Config.getRepositoryConfigUsingIdOrServerName(request, repositoryId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getServerConfig(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ServerConfig getServerConfig(HttpServletRequest request) {
		return Config.getServerConfig(request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getServerConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public ServerConfig getServerConfig(String applicationId, String serverId) throws ConfigurationException, MissingValueException {		
		return Config.getServerConfig(applicationId, serverId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getSettingsConfig(java.lang.String)
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId) throws ConfigurationException, MissingValueException {
		// A call such as getSettingsConfig("app1") binds to this overload and not to the flags
		// version below, because Java chooses a fixed-arity match before considering varargs. The
		// two overloads reach different Config methods.
		return Config.getSettingsConfig(applicationId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getSettingsConfig(java.lang.String, boolean[])
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId, boolean... flags) throws ConfigurationException, MissingValueException {
		// Reached only when at least one flag or an explicit boolean array is given. The flags go
		// to Config untouched.
		return Config.getSettingsConfig(applicationId, flags);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getSettingsConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		// Unlike the other SettingsConfig overloads, this one calls no settings-specific Config
		// method. It asks the generic Config.getConfiguration for SettingsConfig.class, with
		// applicationId as the idPrefix and no flags, so Config receives an empty flag array. A
		// call with two Strings and no flags binds here rather than to the varargs overload below.
		return Config.getConfiguration(SettingsConfig.class, applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getSettingsConfig(java.lang.String, java.lang.String, boolean[])
	 */
	@Override
	public SettingsConfig getSettingsConfig(String applicationId, String id, boolean... flags) throws ConfigurationException, MissingValueException {
		// Two Strings plus at least one flag select this overload. The flags go to
		// Config.getSettingsConfig, not to the generic lookup used by the flagless (applicationId,
		// id) form.
		return Config.getSettingsConfig(applicationId, id, flags);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getSyncConfig(java.lang.String)
	 */
	@Override
	public SyncConfig getSyncConfig(String applicationId) throws ConfigurationException, MissingValueException {
		return Config.getSyncConfig(applicationId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getSyncItemConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public SyncItemConfig getSyncItemConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getSyncItemConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getSyncItemConfig(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public SyncItemConfig getSyncItemConfig(String applicationId, String id, boolean skipCaching) throws ConfigurationException, MissingValueException {
		// The skipCaching flag is handled as in getFavoriteConfig, and the two-argument overload
		// above calls its own Config method rather than this one.
		return Config.getSyncItemConfig(applicationId, id, skipCaching);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getThemeConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public ThemeConfig getThemeConfig(String applicationId, String themeId) throws ConfigurationException, MissingValueException {
		return Config.getThemeConfig(applicationId, themeId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getRedactionReasonConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public RedactionReasonConfig getRedactionReasonConfig(String applicationId, String RedactionReasonId) throws ConfigurationException, MissingValueException {
		return Config.getRedactionReasonConfig(applicationId, RedactionReasonId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getUserActionMacroConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public UserActionMacroConfig getUserActionMacroConfig(String applicationId, String userAction) throws ConfigurationException, MissingValueException {
		return Config.getUserActionMacroConfig(applicationId, userAction);
	}	

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getUserConfig(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public UserConfig getUserConfig(HttpServletRequest request) {
		return Config.getUserConfig(request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getUserConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public UserConfig getUserConfig(String applicationId, String userId) throws ConfigurationException, MissingValueException {
		return Config.getUserConfig(applicationId, userId);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getUserGroupConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public UserGroupConfig getUserGroupConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getUserGroupConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getViewerConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public ViewerConfig getViewerConfig(String applicationId, String viewerId) throws ConfigurationException, MissingValueException {
		return Config.getViewerConfig(applicationId, viewerId);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getViewerDefConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public ViewerDefConfig getViewerDefConfig(String applicationId, String viewerDefId) throws ConfigurationException, MissingValueException {
		return Config.getViewerDefConfig(applicationId, viewerDefId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getViewerMappingConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public ViewerMappingConfig getViewerMappingConfig(String applicationId, String viewerMappingId) throws ConfigurationException, MissingValueException {
		return Config.getViewerMappingConfig(applicationId, viewerMappingId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getViewOneConfig(java.lang.String)
	 */
	@Override
	public ViewOneConfig getViewOneConfig(String applicationId) throws ConfigurationException, MissingValueException {
		// Supplies the id "default" in the same way as the one-argument getFilenetConfig, so
		// getViewOneConfig("app1") equals getViewOneConfig("app1", "default").
		return Config.getViewOneConfig(applicationId, "default");
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#getViewOneConfig(java.lang.String, java.lang.String)
	 */
	@Override
	public ViewOneConfig getViewOneConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {		
		return Config.getViewOneConfig(applicationId, id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#hasRepositoryConfigUsingIdOrServerName(javax.servlet.http.HttpServletRequest, java.lang.String)
	 */
	@Override
	public boolean hasRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId) {
		// Boolean counterpart of getRepositoryConfigUsingIdOrServerName(request, repositoryId),
		// taking the same arguments, and it too declares no checked exceptions.
		return Config.hasRepositoryConfigUsingIdOrServerName(request, repositoryId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigInterface#removeConfigurationFromCache(com.ibm.ecm.configuration.ConfigurationObject)
	 */
	@Override
	public synchronized boolean removeConfigurationFromCache(ConfigurationObject config) {
		// Declared synchronized, so removals made through one wrapper instance run one at a time.
		// The lock is that instance's monitor, so calls through another wrapper, or straight to
		// Config, are not held back by it. The boolean from Config is returned unchanged.
		return Config.removeConfigurationFromCache(config);
	}

	/*
	 * The members below have no static counterpart of the same form in Config; they go to the
	 * global configuration that Config holds.
	 */
	@Override
	public AdminRoleConfig getAdminRoleConfig(String prefix, String id) throws ConfigurationException, MissingValueException {
		// The first argument here is named prefix rather than applicationId, and it is passed as
		// given to the global configuration.
		return Config.getGlobalConfig().getAdminRoleConfig(prefix, id);
	}

	@Override
	public ConversionConfig getConversionConfig(String id) throws ConfigurationException, MissingValueException {
		// Takes only an id, with no prefix or application key, so the global configuration alone
		// decides how the lookup is scoped.
		return Config.getGlobalConfig().getConversionConfig(id);
	}

	@Override
	public DataKeyConfig getDataKeyConfig(String value) throws ConfigurationException, MissingValueException {
		// The single argument, named value, is passed through as is.
		return Config.getGlobalConfig().getDataKeyConfig(value);
	}

	@Override
	public DesktopAdminAccessConfig getDesktopAdminAccessConfig(String prefix, String id) throws ConfigurationException, MissingValueException {
		return Config.getGlobalConfig().getDesktopAdminAccessConfig(prefix, id);
	}

	@Override
	public DraftDesktopConfig getDraftDesktopConfig(String prefix, String id) throws ConfigurationException, MissingValueException {
		return Config.getGlobalConfig().getDraftDesktopConfig(prefix, id);
	}

	@Override
	public EditServiceCategoryConfig getEditServiceCategoryConfig(String prefix, String id) throws ConfigurationException, MissingValueException {
		return Config.getGlobalConfig().getEditServiceCategoryConfig(prefix, id);
	}

	@Override
	public EdsConfig getEdsConfig(String id) throws ConfigurationException, MissingValueException {
		// The one-argument EdsConfig overload forwards only the id to its own global-config
		// method. Unlike getFilenetConfig and getViewOneConfig, it does not fill in a "default"
		// value.
		return Config.getGlobalConfig().getEdsConfig(id);
	}

	@Override
	public EdsConfig getEdsConfig(String prefix, String id) throws ConfigurationException, MissingValueException {
		// The two-key form goes to a separate global-config method, so the two EdsConfig overloads
		// are not tied to each other in this wrapper.
		return Config.getGlobalConfig().getEdsConfig(prefix, id);
	}

	@Override
	public OfficeOnlineTokenConfig getOfficeOnlineTokenConfig(String prefix, String userKey) throws ConfigurationException, MissingValueException {
		// The second key, named userKey, is forwarded in second place, after the prefix.
		return Config.getGlobalConfig().getOfficeOnlineTokenConfig(prefix, userKey);
	}

	@Override
	public RecentContentConfig getRecentContentConfig(String prefix, String id) throws ConfigurationException, MissingValueException {
		return Config.getGlobalConfig().getRecentContentConfig(prefix, id);
	}

	@Override
	public RecentSimpleSearchConfig getRecentSimpleSearchConfig(String prefix, String id) throws ConfigurationException, MissingValueException {
		return Config.getGlobalConfig().getRecentSimpleSearchConfig(prefix, id);
	}

	@Override
	public RedactionReasonUsageConfig getRedactionReasonUsageConfig(String prefix, String id, String usage) throws ConfigurationException, MissingValueException {
		// The only lookup in this group with a third key: prefix, id and usage are passed in that
		// order.
		return Config.getGlobalConfig().getRedactionReasonUsageConfig(prefix, id, usage);
	}

	@Override
	public SettingsConfig getSettingsConfig(HttpServletRequest request) throws MissingValueException, ConfigurationException {
		// Unlike the request-based methods in the first group, this request-based settings lookup
		// declares both checked exceptions. They are listed here in the other order, which Java
		// ignores.
		return Config.getGlobalConfig().getSettingsConfig(request);
	}

	@Override
	public TenantRegistrationConfig getTenantRegistrationConfig(String id) throws ConfigurationException, MissingValueException {
		// Id-only like getConversionConfig, so no prefix is passed.
		return Config.getGlobalConfig().getTenantRegistrationConfig(id);
	}

	@Override
	public void setDefaultHelpURL(SettingsConfig settingsConfig) {
		// Returns nothing. Whatever setting the default help URL does with settingsConfig is done
		// by the global configuration, and this wrapper adds no null check of its own.
		Config.getGlobalConfig().setDefaultHelpURL(settingsConfig);
	}
}
