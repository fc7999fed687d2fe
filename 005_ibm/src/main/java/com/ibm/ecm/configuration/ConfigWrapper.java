/*
 * Puts Config's static lookups behind the instance interface ConfigInterface, so callers can use
 * this class or a tenant-specific config the same way. The class has no fields. Each method passes
 * its arguments to a static method of Config, except getCache, which calls Cache.getInstance().
 * Results and exceptions come back unchanged, since nothing here catches or changes them.
 * GlobalConfigHelper.getConfigInterface builds a new ConfigWrapper on each call when initialize
 * found no config service URL, which works because all instances behave alike. Two single-argument
 * lookups fill in the id "default".
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * This class is a wrapper for Config.java; each method delegates to the matching static method of Config.
 */
public class ConfigWrapper implements ConfigInterface {

	/**
	 * Takes no arguments, so every instance returns whatever Config reports at the moment of the
	 * call.
	 */
	public Config.CONFIGURATION_TYPE getConfigurationType() {
		return Config.getConfigurationType();
	}

	/**
	 * The servlet context is passed through as given; this wrapper keeps no copy of it or of the
	 * schema name.
	 */
	public String getDatabaseSchemaName(ServletContext context) {
		return Config.getDatabaseSchemaName(context);
	}

	public String getJDBCVersion() {
		return Config.getJDBCVersion();
	}

	/**
	 * This is the only method that does not go through Config: the cache comes from Cache's static
	 * getInstance() and is exposed through CacheInterface.
	 */
	public CacheInterface getCache() {
		return Cache.getInstance();
	}

	/**
	 * The array comes straight from Config, and this wrapper keeps no copy of it.
	 */
	public byte[] getSessionKey() {
		return Config.getSessionKey();
	}

	/**
	 * The key is handed straight to Config's static setter, so it is not tied to this instance and
	 * is not undone when the wrapper is discarded.
	 */
	public void setSessionKey(byte[] newSessionKey) {
		Config.setSessionKey(newSessionKey);
	}

	/**
	 * Declared final, so a subclass cannot replace the raw Apache Commons configuration that
	 * callers get from this getter or from getDefaultConfiguration.
	 */
	public final AbstractConfiguration getConfiguration() {
		return Config.getConfiguration();
	}

	/**
	 * The Class argument fixes the return type T. The flags varargs array is passed on as one
	 * array, so a call with no flags passes an empty array to Config.
	 */
	public <T extends ConfigurationObject> T getConfiguration(Class<T> ConfigClass, String idPrefix, String id, boolean... flags) throws ConfigurationException,
			MissingValueException {
		return Config.getConfiguration(ConfigClass, idPrefix, id, flags);
	}

	public final AbstractConfiguration getDefaultConfiguration() {
		return Config.getDefaultConfiguration();
	}

	/**
	 * Same forwarding as getConfiguration, but calls Config's default-configuration variant, with
	 * the flags array passed on unchanged.
	 */
	public <T extends ConfigurationObject> T getDefaultConfiguration(Class<T> ConfigClass, String idPrefix, String id, boolean... flags)
			throws ConfigurationException, MissingValueException {
		return Config.getDefaultConfiguration(ConfigClass, idPrefix, id, flags);
	}

	public AccessRoleConfig getAccessRoleConfig(String applicationId, String roleId) throws ConfigurationException, MissingValueException {
		return Config.getAccessRoleConfig(applicationId, roleId);
	}

	public ApplicationConfig getApplicationConfig(String applicationId) throws ConfigurationException, MissingValueException {
		return Config.getApplicationConfig(applicationId);
	}

	/**
	 * Unlike the id-based lookups, the request-based overloads declare no checked exceptions, so
	 * callers of these need no catch for ConfigurationException or MissingValueException.
	 */
	public ApplicationConfig getApplicationConfig(HttpServletRequest request) {
		return Config.getApplicationConfig(request);
	}

	/**
	 * Passes defaultAppName on together with the request, so Config receives both.
	 */
	public ApplicationConfig getApplicationConfig(HttpServletRequest request, String defaultAppName) {
		return Config.getApplicationConfig(request, defaultAppName);
	}

	public IconConfig getDefaultIconConfig(String iconId) throws ConfigurationException, MissingValueException {
		return Config.getDefaultIconConfig(iconId);
	}

	public DesktopAccessConfig getDesktopAccessConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return Config.getDesktopAccessConfig(applicationId, id);
	}

	public DesktopAdminAccessConfig getDesktopAdminAccessConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return Config.getDesktopAdminAccessConfig(applicationId, id);
	}

	public DesktopConfig getDesktopConfig(HttpServletRequest request) {
		return Config.getDesktopConfig(request);
	}

	public DesktopConfig getDesktopConfig(String applicationId, String desktopId) throws ConfigurationException, MissingValueException {
		return Config.getDesktopConfig(applicationId, desktopId);
	}

	public FavoriteConfig getFavoriteConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getFavoriteConfig(applicationId, id);
	}

	/**
	 * The skipCaching value is passed on unchanged. The two-argument overload above does not pass
	 * this parameter.
	 */
	public FavoriteConfig getFavoriteConfig(String applicationId, String id, boolean skipCaching) throws ConfigurationException,
			MissingValueException {
		return Config.getFavoriteConfig(applicationId, id, skipCaching);
	}

	/**
	 * Fills in the id "default", so getFilenetConfig("app1") returns the same as
	 * getFilenetConfig("app1", "default").
	 */
	public FilenetConfig getFilenetConfig(String applicationId) throws ConfigurationException, MissingValueException {
		return Config.getFilenetConfig(applicationId, "default");
	}

	public FilenetConfig getFilenetConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getFilenetConfig(applicationId, id);
	}

	public FileTypeConfig getFileTypeConfig(String applicationId, String fileType) throws ConfigurationException, MissingValueException {
		return Config.getFileTypeConfig(applicationId, fileType);
	}

	public String getDefaultDesktopName(HttpServletRequest request) throws ConfigurationException, MissingValueException {
		return Config.getDefaultDesktopName(request);
	}

	public DesktopFeatureConfig getDesktopFeatureConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return Config.getDesktopFeatureConfig(applicationId, id);
	}

	public IconConfig getIconConfig(String applicationId, String iconId) throws ConfigurationException, MissingValueException {
		return Config.getIconConfig(applicationId, iconId);
	}

	public IconStatusConfig getIconStatusConfig(String applicationId, String iconId) throws ConfigurationException, MissingValueException {
		return Config.getIconStatusConfig(applicationId, iconId);
	}

	public IdLabelConfig getIdLabelConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getIdLabelConfig(applicationId, id);
	}

	public InterfaceTextConfig getInterfaceTextConfig(String applicationId, String interfaceTextId) throws ConfigurationException,
			MissingValueException {
		return Config.getInterfaceTextConfig(applicationId, interfaceTextId);
	}

	public InterfaceTextLocaleConfig getInterfaceTextLocaleConfig(String applicationId, String interfaceTextId) throws ConfigurationException,
			MissingValueException {
		return Config.getInterfaceTextLocaleConfig(applicationId, interfaceTextId);
	}

	public LocaleConfig getLocaleConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getLocaleConfig(applicationId, id);
	}

	/**
	 * Like the generic getConfiguration, a call without flags passes an empty boolean array rather
	 * than null.
	 */
	public MenuConfig getMenuConfig(String applicationId, String menuId, boolean... flags) throws ConfigurationException,
			MissingValueException {
		return Config.getMenuConfig(applicationId, menuId, flags);
	}

	public MenuTypeConfig getMenuTypeConfig(String applicationId, String menuTypeId, boolean... flags) throws ConfigurationException,
			MissingValueException {
		return Config.getMenuTypeConfig(applicationId, menuTypeId, flags);
	}

	public MobileFeatureConfig getMobileFeatureConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return Config.getMobileFeatureConfig(applicationId, id);
	}

	public Map<String, OAuthTokenConfig> getOAuthTokenMap(HttpServletRequest request) {
		return Config.getOAuthTokenMap(request);
	}

	public ODLoginConfig getODLoginConfig(String applicationId, String repositoryId) throws ConfigurationException, MissingValueException {
		return Config.getODLoginConfig(applicationId, repositoryId);
	}

	public OfficeCustomCommandConfig getOfficeCustomCommandConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return Config.getOfficeCustomCommandConfig(applicationId, id);
	}

	public PluginConfig getPluginConfig(String applicationId, String pluginId) throws ConfigurationException, MissingValueException {
		return Config.getPluginConfig(applicationId, pluginId);
	}

	public PluginUserConfig getPluginUserConfig(String applicationId, String userId, String pluginId, String key)
			throws ConfigurationException, MissingValueException {
		// Takes four keys: application, user, plugin and key. They are passed in that order, so
		// mixing up userId and pluginId would look up a different entry.
		return Config.getPluginUserConfig(applicationId, userId, pluginId, key);
	}

	public EditServiceCategoryConfig getEditServiceCategoryConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return Config.getEditServiceCategoryConfig(applicationId, id);
	}

	public PropertyMappingConfig getPropertyMappingConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return Config.getPropertyMappingConfig(applicationId, id);
	}

	public RecentItemConfig getRecentItemConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getRecentItemConfig(applicationId, id);
	}

	public RecentSearchConfig getRecentSearchConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getRecentSearchConfig(applicationId, id);
	}

	public RecentTeamspaceConfig getRecentTeamspaceConfig(String applicationId, String id) throws ConfigurationException,
			MissingValueException {
		return Config.getRecentTeamspaceConfig(applicationId, id);
	}

	/**
	 * Reads the repository from the request alone and, like the other request overloads, declares
	 * no checked exceptions.
	 */
	public RepositoryConfig getRepositoryConfig(HttpServletRequest request) {
		return Config.getRepositoryConfig(request);
	}

	/**
	 * Declares both checked exceptions, so a caller that already has an application id and
	 * repository id must handle them.
	 */
	public RepositoryConfig getRepositoryConfig(String applicationId, String repositoryId) throws ConfigurationException, MissingValueException {
		return Config.getRepositoryConfig(applicationId, repositoryId);
	}

	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request) {
		return Config.getRepositoryConfigUsingIdOrServerName(request);
	}

	/**
	 * Adds an explicit repositoryId to the request-based lookup. Both values go to Config
	 * unchanged.
	 */
	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId) {
		return Config.getRepositoryConfigUsingIdOrServerName(request, repositoryId);
	}

	public ServerConfig getServerConfig(HttpServletRequest request) {
		return Config.getServerConfig(request);
	}

	public ServerConfig getServerConfig(String applicationId, String serverId) throws ConfigurationException, MissingValueException {
		return Config.getServerConfig(applicationId, serverId);
	}

	/**
	 * A call with only an application id binds here, not to the varargs overload below, because
	 * Java tries fixed-arity overloads before varargs ones.
	 */
	public SettingsConfig getSettingsConfig(String applicationId) throws ConfigurationException, MissingValueException {
		return Config.getSettingsConfig(applicationId);
	}

	/**
	 * Reached only when the caller passes at least one flag or an explicit boolean array. With no
	 * flags, the fixed-arity overload above is chosen.
	 */
	public SettingsConfig getSettingsConfig(String applicationId, boolean... flags) throws ConfigurationException, MissingValueException {
		return Config.getSettingsConfig(applicationId, flags);
	}

	public SettingsConfig getSettingsConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		// Goes through the generic typed lookup, not Config.getSettingsConfig. applicationId is
		// passed as the idPrefix, and an empty flags array is passed. A call such as
		// getSettingsConfig("app1", "x") binds here, not to the varargs overload below.
		return Config.getConfiguration(SettingsConfig.class, applicationId, id);
	}

	/**
	 * Reached only when flags are given, or an explicit array is passed. Without them, the
	 * two-string overload above handles the call.
	 */
	public SettingsConfig getSettingsConfig(String applicationId, String id, boolean... flags) throws ConfigurationException,
			MissingValueException {
		return Config.getSettingsConfig(applicationId, id, flags);
	}

	public SyncConfig getSyncConfig(String applicationId) throws ConfigurationException, MissingValueException {
		return Config.getSyncConfig(applicationId);
	}

	public SyncItemConfig getSyncItemConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getSyncItemConfig(applicationId, id);
	}

	/**
	 * As with getFavoriteConfig, skipCaching is passed on as given, and the two-argument form does
	 * not pass it.
	 */
	public SyncItemConfig getSyncItemConfig(String applicationId, String id, boolean skipCaching) throws ConfigurationException,
			MissingValueException {
		return Config.getSyncItemConfig(applicationId, id, skipCaching);
	}

	public ThemeConfig getThemeConfig(String applicationId, String themeId) throws ConfigurationException, MissingValueException {
		return Config.getThemeConfig(applicationId, themeId);
	}
	
	public RedactionReasonConfig getRedactionReasonConfig(String applicationId, String RedactionReasonId) throws ConfigurationException, MissingValueException {
		return Config.getRedactionReasonConfig(applicationId, RedactionReasonId);
	}

	public AdminRoleConfig getAdminRoleConfig(String applicationId, String adminRoleId) throws ConfigurationException, MissingValueException {
		return Config.getAdminRoleConfig(applicationId, adminRoleId);
	}

	public UserActionMacroConfig getUserActionMacroConfig(String applicationId, String userAction) throws ConfigurationException,
			MissingValueException {
		return Config.getUserActionMacroConfig(applicationId, userAction);
	}
	
	public UserConfig getUserConfig(HttpServletRequest request) {
		return Config.getUserConfig(request);
	}

	public UserConfig getUserConfig(String applicationId, String userId) throws ConfigurationException, MissingValueException {
		return Config.getUserConfig(applicationId, userId);
	}

	public UserGroupConfig getUserGroupConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getUserGroupConfig(applicationId, id);
	}

	public ViewerConfig getViewerConfig(String applicationId, String viewerId) throws ConfigurationException, MissingValueException {
		return Config.getViewerConfig(applicationId, viewerId);
	}

	public ViewerDefConfig getViewerDefConfig(String applicationId, String viewerDefId) throws ConfigurationException, MissingValueException {
		return Config.getViewerDefConfig(applicationId, viewerDefId);
	}

	public ViewerMappingConfig getViewerMappingConfig(String applicationId, String viewerMappingId) throws ConfigurationException,
			MissingValueException {
		return Config.getViewerMappingConfig(applicationId, viewerMappingId);
	}

	public ViewOneConfig getViewOneConfig(String applicationId) throws ConfigurationException, MissingValueException {
		// Fills in the id "default", so getViewOneConfig("app1") equals getViewOneConfig("app1",
		// "default").
		return Config.getViewOneConfig(applicationId, "default");
	}

	public ViewOneConfig getViewOneConfig(String applicationId, String id) throws ConfigurationException, MissingValueException {
		return Config.getViewOneConfig(applicationId, id);
	}

	public boolean hasRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId) {
		// Returns Config's answer as a boolean and declares no checked exceptions.
		return Config.hasRepositoryConfigUsingIdOrServerName(request, repositoryId);
	}

	/**
	 * The lock is this instance's monitor, so it orders only the calls made through the same
	 * wrapper object. Separate ConfigWrapper instances, such as those GlobalConfigHelper creates
	 * on each call, each lock their own monitor.
	 */
	public synchronized boolean removeConfigurationFromCache(ConfigurationObject config) {
		return Config.removeConfigurationFromCache(config);
	}

}
