/*
 * Declares the configuration access contract. Most methods return a typed ConfigurationObject
 * subclass located by a prefix and id, by an id alone, or from the current HttpServletRequest.
 * Lookups by prefix and id declare ConfigurationException and MissingValueException, while most
 * request-based overloads declare no checked exception, so their callers get no compile-time
 * signal of failure. Alongside the typed getters it exposes the raw commons-configuration store
 * and its default counterpart, a cache, a session key held as bytes, and eviction of a cached
 * object.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;

public interface ConfigInterface
{
	/**
	 * Callers can branch on the returned Config.CONFIGURATION_TYPE constant when behaviour must
	 * differ by configuration kind.
	 */
	public Config.CONFIGURATION_TYPE getConfigurationType();

	@Deprecated
	public String getDatabaseSchemaName(ServletContext servletContext);

	@Deprecated
	public String getJDBCVersion();

	public CacheInterface getCache();

	/**
	 * getSessionKey and setSessionKey pass a raw byte array, and the signatures do not say whether
	 * it is copied, so a caller cannot rely on later changes to its own array staying private.
	 */
	public byte[] getSessionKey();

	public void setSessionKey(byte[] key);

	/**
	 * Returns the untyped commons-configuration store, for keys that no typed getter covers.
	 */
	public AbstractConfiguration getConfiguration();

	/**
	 * Generic form of the typed lookups: clazz selects the ConfigurationObject subtype to build
	 * and prefix and id locate it. Because isDefPrefix is varargs, callers may omit the flag
	 * entirely.
	 */
	public <T extends ConfigurationObject> T getConfiguration(Class<T> clazz, String prefix, String id, boolean... isDefPrefix)
			throws ConfigurationException, MissingValueException;

	/**
	 * Counterpart of getConfiguration that reads the default store instead.
	 */
	public AbstractConfiguration getDefaultConfiguration();

	/**
	 * Same generic lookup as getConfiguration(Class, String, String, boolean...), but against the
	 * default store.
	 */
	public <T extends ConfigurationObject> T getDefaultConfiguration(Class<T> clazz, String prefix, String id, boolean... isDefPrefix)
			throws ConfigurationException, MissingValueException;

	public AccessRoleConfig getAccessRoleConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public ApplicationConfig getApplicationConfig(String id) throws ConfigurationException, MissingValueException;

	/**
	 * The request-based overloads declare no checked exceptions, unlike
	 * getApplicationConfig(String), which declares both.
	 */
	public ApplicationConfig getApplicationConfig(HttpServletRequest request);

	/**
	 * Combines the request with an explicit id.
	 */
	public ApplicationConfig getApplicationConfig(HttpServletRequest request, String id);

	/**
	 * Keyed by a single default icon value rather than a prefix and id.
	 */
	public IconConfig getDefaultIconConfig(String defaultIconValue) throws ConfigurationException, MissingValueException;

	public DesktopAccessConfig getDesktopAccessConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public DesktopAdminAccessConfig getDesktopAdminAccessConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public DesktopConfig getDesktopConfig(HttpServletRequest request);

	public DesktopConfig getDesktopConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public DraftDesktopConfig getDraftDesktopConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public FavoriteConfig getFavoriteConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * getDefaultValues is a plain boolean, so this overload is chosen only when the caller passes
	 * the flag.
	 */
	public FavoriteConfig getFavoriteConfig(String prefix, String id, boolean getDefaultValues)
			throws ConfigurationException, MissingValueException;

	/**
	 * Looked up by application id alone. A single String argument selects this overload, and two
	 * select the prefix and id form.
	 */
	public FilenetConfig getFilenetConfig(String appId) throws ConfigurationException, MissingValueException;

	public FilenetConfig getFilenetConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public ConversionConfig getConversionConfig(String id) throws ConfigurationException, MissingValueException;

	public FileTypeConfig getFileTypeConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * Returns only a name, not a DesktopConfig, and unlike most request-based methods it declares
	 * both checked exceptions.
	 */
	public String getDefaultDesktopName(HttpServletRequest request) throws ConfigurationException, MissingValueException;

	public DesktopFeatureConfig getDesktopFeatureConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public IconConfig getIconConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public IconStatusConfig getIconStatusConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public IdLabelConfig getIdLabelConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public InterfaceTextConfig getInterfaceTextConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public InterfaceTextLocaleConfig getInterfaceTextLocaleConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public LocaleConfig getLocaleConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * isDefPrefix is varargs here as in the generic getConfiguration, so a call with just prefix
	 * and id compiles.
	 */
	public MenuConfig getMenuConfig(String prefix, String id, boolean... isDefPrefix)
			throws ConfigurationException, MissingValueException;

	public MenuTypeConfig getMenuTypeConfig(String prefix, String id, boolean... isDefPrefix)
			throws ConfigurationException, MissingValueException;

	public MobileFeatureConfig getMobileFeatureConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * Returns a map of OAuthTokenConfig values keyed by String, resolved from the request.
	 */
	public Map<String, OAuthTokenConfig> getOAuthTokenMap(HttpServletRequest request);

	public ODLoginConfig getODLoginConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public OfficeCustomCommandConfig getOfficeCustomCommandConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public PluginConfig getPluginConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * Takes a second plugin prefix besides the first, plus the user configuration id.
	 */
	public PluginUserConfig getPluginUserConfig(String pluginPrefix, String pluginId, String userConfigId, String pluginPrefix2)
			throws ConfigurationException, MissingValueException;

	public EditServiceCategoryConfig getEditServiceCategoryConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public PropertyMappingConfig getPropertyMappingConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public RecentItemConfig getRecentItemConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public RecentContentConfig getRecentContentConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public RecentSearchConfig getRecentSearchConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public RecentSimpleSearchConfig getRecentSimpleSearchConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public RecentTeamspaceConfig getRecentTeamspaceConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public RepositoryConfig getRepositoryConfig(HttpServletRequest request);

	public RepositoryConfig getRepositoryConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * Resolves a repository by id or by server name, as the method name states. The repoKey
	 * overload names the key explicitly.
	 */
	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request);

	public RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repoKey);

	public ServerConfig getServerConfig(HttpServletRequest request);

	public ServerConfig getServerConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * Unlike the other request-based getters, this one declares both checked exceptions.
	 */
	public SettingsConfig getSettingsConfig(HttpServletRequest request) throws MissingValueException, ConfigurationException;

	public SettingsConfig getSettingsConfig(String id) throws ConfigurationException, MissingValueException;

	/**
	 * Overload example: getSettingsConfig("x") binds to the fixed-arity getSettingsConfig(String
	 * id), because Java prefers non-varargs methods. getSettingsConfig("x", true) reaches this
	 * varargs form.
	 */
	public SettingsConfig getSettingsConfig(String id, boolean... isFromDefault)
			throws ConfigurationException, MissingValueException;

	/**
	 * getSettingsConfig("p", "x") binds here rather than to the varargs (String, boolean...) form,
	 * since "x" is not a boolean.
	 */
	public SettingsConfig getSettingsConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * The optional isFromDefault flag selects this overload, which takes both prefix and id.
	 */
	public SettingsConfig getSettingsConfig(String prefix, String id, boolean... isFromDefault)
			throws ConfigurationException, MissingValueException;

	/**
	 * Takes one value string as its key.
	 */
	public DataKeyConfig getDataKeyConfig(String value) throws ConfigurationException, MissingValueException;

	public SyncConfig getSyncConfig(String id) throws ConfigurationException, MissingValueException;

	public SyncItemConfig getSyncItemConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * Unlike the SettingsConfig variant, isFromDefault is a required boolean here.
	 */
	public SyncItemConfig getSyncItemConfig(String prefix, String id, boolean isFromDefault) throws ConfigurationException, MissingValueException;

	public TenantRegistrationConfig getTenantRegistrationConfig(String id) throws ConfigurationException, MissingValueException;

	public ThemeConfig getThemeConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public RedactionReasonConfig getRedactionReasonConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * Adds a usage string to the prefix and id key.
	 */
	public RedactionReasonUsageConfig getRedactionReasonUsageConfig(String prefix, String id, String usage) throws ConfigurationException, MissingValueException;

	public AdminRoleConfig getAdminRoleConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public UserActionMacroConfig getUserActionMacroConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public UserConfig getUserConfig(HttpServletRequest request);

	/**
	 * The id role is filled by a username.
	 */
	public UserConfig getUserConfig(String prefix, String username) throws ConfigurationException, MissingValueException;

	/**
	 * Keyed by a user key under the given prefix.
	 */
	public OfficeOnlineTokenConfig getOfficeOnlineTokenConfig(String prefix, String userKey) throws ConfigurationException, MissingValueException;

	public UserGroupConfig getUserGroupConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public ViewerConfig getViewerConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public ViewerDefConfig getViewerDefConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public ViewerMappingConfig getViewerMappingConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	public ViewOneConfig getViewOneConfig(String id) throws ConfigurationException, MissingValueException;

	public ViewOneConfig getViewOneConfig(String prefix, String id) throws ConfigurationException, MissingValueException;

	/**
	 * Boolean probe matching getRepositoryConfigUsingIdOrServerName(request, repoKey), for callers
	 * that need only existence.
	 */
	public boolean hasRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repoKey);

	/**
	 * Returns a boolean result for evicting the given object from the cache.
	 */
	public boolean removeConfigurationFromCache(ConfigurationObject obj);

	/**
	 * Returns nothing, so its only effect is on the SettingsConfig passed in or on the
	 * implementation.
	 */
	public void setDefaultHelpURL(SettingsConfig settingsConfig);

	public EdsConfig getEdsConfig(String id) throws ConfigurationException, MissingValueException;

	/**
	 * Two-argument form; the single-String overload above selects by id alone.
	 */
	public EdsConfig getEdsConfig(String prefix, String id) throws ConfigurationException, MissingValueException;
}
