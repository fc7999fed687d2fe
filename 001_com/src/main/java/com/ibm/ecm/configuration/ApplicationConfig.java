/*
 * Holds the application-level configuration record and resolves the child configuration objects it
 * refers to. Id lists for desktops, repositories, viewers, menus, servers, plugins, themes and
 * redaction reasons are kept as comma-joined strings in the inherited properties. They are turned
 * into config objects through getMap under this application's id. load applies defaults and
 * patches records that already exist, and getList picks a list builder by type name; several
 * builders fill in localized names from the request's messages. Admin checks compare a user name
 * with the settings config's admin list, and the export methods write selected configurations to a
 * writer.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.Util;

import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

/**
 * The properties field, load, getMap and the string/array helpers used throughout are inherited,
 * not declared here.
 */
public class ApplicationConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -1357991944761703129L;
	/**
	 * Property keys for the values of this object; getDataType gives each one its value type.
	 */
	private static final String LOCALES = "locales";
	private static final String PLUGINS = "plugins";
	private static final String THEMES = "themes";
	private static final String REDACTION_REASONS_INITIALIZED = "redactionReasonsInitialized";
	private static final String REDACTION_REASONS = "redactionReasons";
	private static final String DESKTOPS = "desktops";
	private static final String REPOSITORIES = "repositories";
	private static final String MENUS = "menus";
	private static final String VIEWERS = "viewers";
	private static final String SERVERS = "servers";
	private static final String OBJECT_EXPIRATION = "objectExpiration";
	private static final String THREAD_SLEEP_TIME = "threadSleepTime";
	private static final String DESKTOP = "desktop";
	private static final String APPLICATION_VERSION = "applicationVersion";
	/**
	 * Key of the property read and written by getEncryptionKey and setEncryptionKey; unlike the
	 * other keys it is public.
	 */
	public static final String ENCRYPTION_KEY = "key";

	/**
	 * Defaults that load installs before loading: sleep time and expiration are both 5, and
	 * redaction reasons start as not initialized. The map is wrapped as unmodifiable, so writes
	 * through the inherited DEFAULT_PROPERTY_VALUE_MAP throw instead of changing this shared
	 * static map.
	 */
	private static final Map<String, String> defaultsMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {
				// The anonymous HashMap subclass is itself serializable, so it declares its own
				// serial id.
				private static final long serialVersionUID = 246656145L;
				{
					put(THREAD_SLEEP_TIME, "5");
					put(OBJECT_EXPIRATION, "5");
					put(REDACTION_REASONS_INITIALIZED, "false");
				}
			});

	/**
	 * Delegates to ConfigurationObject with the backing configuration, the id prefix and the id.
	 */
	public ApplicationConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	public void load() {
		// Assigned before super.load, so the inherited default map refers to this class's defaults
		// while loading runs.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap; // Set default values
		super.load();
		// A new record only gets the older version string as its default. An existing record gets
		// the newer one and is patched: missing themes are filled in and box is made part of the
		// server list.
		if (this.isNew()) {
			this.setDefaultValue(APPLICATION_VERSION, "2.0.2");
		} else {
			this.setDefaultValue(APPLICATION_VERSION, "2.0.3");
			Collection themes = this.getThemesList();
			// An existing record with no themes, or an empty theme list, receives the five
			// built-in theme ids.
			if (themes == null || themes.size() == 0) {
				String[] themeIds = { "azurite", "cordierite", "malachite", "obsidian", "quartz" };
				this.setThemesId(themeIds);
			}
			// always has the box server
			String[] servers = this.getServersId();
			ArrayList<String> newServers = new ArrayList<String>();
			boolean hasBox = false;
			// Copies every server id into newServers and notes whether box is among them.
			for (int i = 0; i < servers.length; i++) {
				String server = servers[i];
				if (server.equals("box")) {
					hasBox = true;
				}
				newServers.add(server);
			}
			// Only when box is absent is the server list rewritten, as a default value with box
			// appended at the end.
			if (!hasBox) {
				newServers.add("box");
				this.setDefaultValue(SERVERS, ConfigurationObject.arrayToString(newServers));
			}
		}
	}

	/**
	 * Type name used as the first part of configuration keys, as in the
	 * application.<id>.defaultMenus lookup in getMenusList.
	 */
	public String getObjectType() {
		return "application";
	}

	/**
	 * Tells the base class how to type each key: the id lists are string arrays, the two timing
	 * values are integers and the initialized flag is a boolean. Any other key, such as desktop,
	 * key or applicationVersion, is a plain string.
	 */
	protected Class getDataType(String key) {
		if (key.equals(LOCALES) || key.equals(PLUGINS) || key.equals(REDACTION_REASONS) | key.equals(THEMES)
				|| key.equals(DESKTOPS) || key.equals(REPOSITORIES) || key.equals(MENUS) || key.equals(VIEWERS)
				|| key.equals(SERVERS)) {
			return String[].class;
		} else if (key.equals(OBJECT_EXPIRATION) || key.equals(THREAD_SLEEP_TIME)) {
			return Integer.class;
		} else if (key.equals(REDACTION_REASONS_INITIALIZED)) {
			return Boolean.class;
		}

		return String.class;
	}

	/**
	 * Retrieves the sleep time.
	 * 
	 */
	public int getThreadSleepTime() {
		// Parsed by the inherited getIntPropertyValue; defaultsMap supplies 5 as the default for
		// this key.
		return getIntPropertyValue(THREAD_SLEEP_TIME);
	}

	/**
	 * Sets the sleep time.
	 * 
	 * @param sleepTime
	 */
	public void setThreadSleepTime(int sleepTime) {
		// Stored as text like every other property, so 7 is kept as "7".
		properties.setProperty(THREAD_SLEEP_TIME, Integer.toString(sleepTime));
	}

	/**
	 * Retrieves the expiration time.
	 * 
	 */
	public int getObjectExpiration() {
		return getIntPropertyValue(OBJECT_EXPIRATION);
	}

	/**
	 * Sets object expiration time.
	 * 
	 * @param expirationTime
	 */
	public void setObjectExpiration(int expirationTime) {
		properties.setProperty(OBJECT_EXPIRATION, Integer.toString(expirationTime));
	}

	/**
	 * Picks a list builder by type name; only desktops, menus and viewers need the request, for
	 * localized labels. An unknown type name yields null, so callers must check the result.
	 */
	public Collection getList(String type, String appName, HttpServletRequest request) {
		if (type.equals(DESKTOPS))
			return getDesktopList(request);
		else if (type.equals(REPOSITORIES))
			return getRepositoriesList();
		else if (type.equals(MENUS))
			return getMenusList(request);
		else if (type.equals(SERVERS))
			return getServersList();
		else if (type.equals(PLUGINS))
			return getPluginsList();
		else if (type.equals(THEMES))
			return getThemesList();
		else if (type.equals(REDACTION_REASONS))
			return getRedactionReasonList();
		else if (type.equals(VIEWERS)) {
			return getViewersList(request);
		} else if (type.equals("iconStatus"))
			return getIconStatusList();
		return null;
	}

	public String[] getDesktopsId() {
		// Splits the comma-joined string stored under desktops into an id array.
		return ConfigurationObject.stringToArray(properties.getProperty(DESKTOPS));
	}

	public void setDesktopsId(String[] ids) {
		properties.put(DESKTOPS, ConfigurationObject.arrayToString(ids));
	}

	public Collection<DesktopConfig> getDesktopList(HttpServletRequest request) {
		return getDesktopList(request, getDesktopsId());
	}

	/*
	 * getDesktopList for given desktop ids. This function is used for import and
	 * export
	 * 
	 */
	public Collection<DesktopConfig> getDesktopList(HttpServletRequest request, String[] desktopsId) {
		// Resolves each id to a DesktopConfig under this application's id and returns the map's
		// values view.
		Collection<DesktopConfig> list = this.getMap(DesktopConfig.class, getObjectId(), desktopsId, false).values();
		Iterator<DesktopConfig> it = list.iterator();
		while (it.hasNext()) {
			DesktopConfig config = it.next();
			// Only the admin desktop is relabelled, using the desktop.admin.name and
			// desktop.admin.description messages for the request.
			if (config.getObjectId().equals("admin")) {
				String name = "";
				String description = "";
				try {
					name = MessageUtil.getMessage(request, "desktop." + config.getObjectId() + ".name");
					description = MessageUtil.getMessage(request, "desktop." + config.getObjectId() + ".description");
				} catch (Exception e) {
					;
				}
				config.setName(name);
				config.setDescription(description);
			}
		}

		return list;
	}

	/**
	 * Same desktops without the admin relabelling, for callers that have no request.
	 */
	public Collection<DesktopConfig> getDesktopList() {
		return this.getMap(DesktopConfig.class, getObjectId(), getDesktopsId(), false).values();
	}

	public String[] getRepositoriesId() {
		return ConfigurationObject.stringToArray(properties.getProperty(REPOSITORIES));
	}

	public void setRepositoriesId(String[] ids) {
		properties.put(REPOSITORIES, ConfigurationObject.arrayToString(ids));
	}

	public Collection<RepositoryConfig> getRepositoriesList() {
		return getRepositoriesList(getRepositoriesId());
	}

	/**
	 * Ids are passed in so export can resolve a chosen subset instead of every stored repository.
	 */
	public Collection<RepositoryConfig> getRepositoriesList(String[] ids) {
		return this.getMap(RepositoryConfig.class, getObjectId(), ids, false).values();
	}

	public String[] getViewersId() {
		return ConfigurationObject.stringToArray(properties.getProperty(VIEWERS));
	}

	public void setViewersId(String[] ids) {
		properties.setProperty(VIEWERS, ConfigurationObject.arrayToString(ids));
	}

	public void setPluginsId(String[] ids) {
		properties.setProperty(PLUGINS, ConfigurationObject.arrayToString(ids));
	}

	public void setThemesId(String[] ids) {
		properties.setProperty(THEMES, ConfigurationObject.arrayToString(ids));
	}
	
	public void setRedactionReasonsId(String[] ids) {
		properties.setProperty(REDACTION_REASONS, ConfigurationObject.arrayToString(ids));
	}

	public void setMenusId(String[] ids) {
		properties.setProperty(MENUS, ConfigurationObject.arrayToString(ids));
	}

	public Collection<ViewerConfig> getViewersList(HttpServletRequest request) {
		// Follows the desktop pattern: only the viewer with id default is relabelled, from the
		// viewerMap.default messages, and any other viewer keeps its stored name and description.
		Collection<ViewerConfig> list = this.getMap(ViewerConfig.class, getObjectId(), getViewersId(), false).values();
		Iterator<ViewerConfig> it = list.iterator();
		while (it.hasNext()) {
			ViewerConfig config = it.next();
			if (config.getObjectId().equals("default")) {
				String name = "";
				String description = "";
				try {
					name = MessageUtil.getMessage(request, "viewerMap.default.name");
					description = MessageUtil.getMessage(request, "viewerMap.default.description");
				} catch (Exception e) {
					;
				}
				config.setName(name);
				config.setDescription(description);
			}
		}
		return list;
	}

	public String[] getServersId() {
		// Box is appended to whatever is stored, so the result always ends with box: null gives
		// [box] and "a,b" gives [a, b, box].
		String servers = properties.getProperty(SERVERS);
		// always have the box server
		servers = (servers == null) ? "box" : servers + ",box";
		return ConfigurationObject.stringToArray(servers);
	}

	public Collection<ServerConfig> getServersList() {
		return this.getMap(ServerConfig.class, getObjectId(), getServersId(), false).values();
	}

	public String[] getMenusId() {
		return ConfigurationObject.stringToArray(properties.getProperty(MENUS));
	}

	/**
	 * Combines three sources: the default menus for this application, stored menus whose ids are
	 * not among the defaults, and menus defined by plugins. The first two pass through
	 * processMenuConfig; plugin menus are loaded one by one and given their own labels.
	 */
	public Collection<MenuConfig> getMenusList(HttpServletRequest request) {
		final String methodName = "getMenusList";
		// get the menus defined in the application properties
		Map<String, MenuConfig> definedMenusMap = this.getMap(MenuConfig.class, getObjectId(), getMenusId(), false);
		// get the default menus
		Properties defaultProperties = GlobalConfigHelper.getConfigInterface(request).getDefaultConfiguration()
				.getProperties(getObjectType() + "." + getObjectId() + ".defaultMenus");
		// The default configuration's items property lists the default menu ids. They are resolved
		// first, so a stored menu with the same id never replaces a default one.
		String[] defaultMenuIds = ConfigurationObject.stringToArray(defaultProperties.getProperty("items"));
		// Build the list of menus from the defaults, then add the previously
		// defined menus that are not included in the defaults.
		Map<String, MenuConfig> menusMap = this.getMap(MenuConfig.class, getObjectId(), defaultMenuIds, false);
		// get the menu types defined in plugins
		Map<String, PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);

		// A previously defined menu that is not included in the defaults is
		// added to the list of menus presented to the user.
		for (Iterator<String> keyIterator = definedMenusMap.keySet().iterator(); keyIterator.hasNext();) {
			String key = keyIterator.next();
			MenuConfig menuConfig = definedMenusMap.get(key);
			// On an id clash the default entry wins; only ids missing from menusMap are added.
			if (!menusMap.containsKey(key)) {
				menusMap.put(key, menuConfig);
			}
		}
		Collection<MenuConfig> list = menusMap.values();
		Iterator<MenuConfig> it = list.iterator();
		// Each merged menu gets its type, its type label and, for ids that start with Default, a
		// localized name and description.
		while (it.hasNext()) {
			MenuConfig menuConfig = it.next();
			processMenuConfig(menuConfig, pluginMenuTypeMap, request);
		}

		// The copy lets plugin menus be appended without touching menusMap or its values view.
		Collection<MenuConfig> arrayList = new ArrayList<MenuConfig>(list);

		// Add the menus defined by plugins, loading each menu configuration directly.
		Map<String, PluginMenu> pluginMenuMap = PluginUtil.getPluginMenus(request);
		Iterator<String> pluginMenuKeys = pluginMenuMap.keySet().iterator();
		while (pluginMenuKeys.hasNext()) {
			String key = pluginMenuKeys.next();
			PluginMenu pluginMenu = pluginMenuMap.get(key);
			try {
				// Each plugin menu is loaded through the tenant's config interface, then given the
				// plugin's localized name, its description (empty when null), its plugin id and
				// its menu type.
				MenuConfig config = GlobalConfigHelper.getConfigInterface(getTenantId()).getMenuConfig(getObjectId(),
						pluginMenu.getId());
				config.setName(pluginMenu.getName(request.getLocale()));
				config.setPluginId(pluginMenu.getPluginId());
				config.setDescription(
						pluginMenu.getDescription(request.getLocale()) != null ? pluginMenu.getDescription(request.getLocale()) : "");
				config.setType(pluginMenu.getMenuType());
				PluginMenuType pluginMenuType = pluginMenuTypeMap.get(pluginMenu.getMenuType());
				// The label comes from a matching plugin-defined menu type, otherwise from the
				// menuType.<type>.label message; if that message lookup throws, the label is left
				// as loaded.
				if (pluginMenuType != null) {
					config.setTypeLabel(pluginMenuType.getName(request.getLocale()));
				} else {
					try {
						config.setTypeLabel(MessageUtil.getMessage(request, "menuType." + config.getType() + ".label"));
					} catch (Exception e) {
						; // message not found
					}
				}
				arrayList.add(config);
			} catch (Exception e) {
				AdminLogger.logError(ApplicationConfig.class, methodName, "Exception: ", e);
			}
		}
		return arrayList;
	}

	/*
	 * Helper function used to process MenuConfig after loading it.
	 */
	private void processMenuConfig(MenuConfig menuConfig, Map<String, PluginMenuType> pluginMenuTypeMap,
			HttpServletRequest request) {
		// A missing or empty type is taken from the id: DefaultFoo gets type Foo, and any id
		// without the Default prefix gets an empty type.
		if (menuConfig.getType() == null || menuConfig.getType().equals("")) {
			String id = menuConfig.getObjectId();
			if (id != null && id.startsWith("Default"))
				menuConfig.setType(id.substring("Default".length()));
			else
				menuConfig.setType("");
		}

		String typeLabel = "";
		// Plugin-defined menu types take precedence: the label is the plugin's localized type name
		// and the menu is tagged with that plugin's id. Otherwise the label is the
		// menuType.<type>.label message, or empty if the lookup throws.
		if (pluginMenuTypeMap.containsKey(menuConfig.getType())) {
			PluginMenuType pluginMenuType = pluginMenuTypeMap.get(menuConfig.getType());
			typeLabel = pluginMenuType.getName(request.getLocale());
			menuConfig.setPluginId(pluginMenuType.getPluginId());
		} else {
			try {
				typeLabel = MessageUtil.getMessage(request, "menuType." + menuConfig.getType() + ".label");
			} catch (Exception e) {
				; // message not found
			}
		}

		menuConfig.setTypeLabel(typeLabel);

		// Default menus take their name and description from the menu.<id>.name and
		// menu.<id>.description messages. If the name lookup throws, both become empty; if only
		// the description lookup throws, the name is kept.
		if (menuConfig.getObjectId().startsWith("Default")) {
			String defaultNameLabel = "";
			String defaultDescriptionLabel = "";
			try {
				defaultNameLabel = MessageUtil.getMessage(request, "menu." + menuConfig.getObjectId() + ".name");
				defaultDescriptionLabel = MessageUtil.getMessage(request, "menu." + menuConfig.getObjectId() + ".description");
			} catch (Exception e) {
				; // message not found
			}

			menuConfig.setName(defaultNameLabel);
			menuConfig.setDescription(defaultDescriptionLabel);
		}
	}

	public String[] getLocales() {

		String temp = properties.getProperty(LOCALES);
		// Each check looks for the code with a comma in front and appends it when absent, so a
		// stored "en,fr" becomes "en,fr,ro,no,kk,ca,vi,bg".
		if (temp.indexOf(",ro") == -1) {
			temp += ",ro";
		}
		if (temp.indexOf(",no") == -1) {
			temp += ",no";
		}
		if (temp.indexOf(",kk") == -1) {
			temp += ",kk";
		}
		if (temp.indexOf(",ca") == -1) {
			temp += ",ca";
		}
		if (temp.indexOf(",vi") == -1) {
			temp += ",vi";
		}
		if (temp.indexOf(",bg") == -1) {
			temp += ",bg";
		}
		// Removes the first ",nb" by cutting out its three characters: "en,nb,fr" gives nbIndex 2,
		// and "en" + ",fr" yields "en,fr".
		int nbIndex = temp.indexOf(",nb");
		if (nbIndex != -1) {
			temp = temp.substring(0, nbIndex) + temp.substring(nbIndex + 3);
		}
		return ConfigurationObject.stringToArray(temp);
	}

	public String[] getLocalizeSettings() {
		// Reads the supported locales from the default configuration under
		// application.<id>.defaultLocalizedSettings, not from this object's stored locales list.
		Properties defaultProperties = GlobalConfigHelper.getConfigInterface(this.getTenantId()).getDefaultConfiguration().getProperties(
				this.getObjectType() + "." + this.getObjectId() + ".defaultLocalizedSettings");

		// Now we want a String array of locales that we support
		String[] locales = stringToArray(defaultProperties.getProperty(LOCALES));
		
		return locales;
	}

	public String[] getPluginsId() {
		return ConfigurationObject.stringToArray(properties.getProperty(PLUGINS));
	}

	public Collection<PluginConfig> getPluginsList() {
		return getPluginsList(getPluginsId());
	}

	public Collection<PluginConfig> getPluginsList(String[] ids) {
		return this.getMap(PluginConfig.class, getObjectId(), ids, false).values();
	}
	
	public Collection<RedactionReasonConfig> getRedactionReasonsList(String[] ids) {
		return this.getMap(RedactionReasonConfig.class, getObjectId(), ids, false).values();
	}

	public String[] getThemesId() {
		return ConfigurationObject.stringToArray(properties.getProperty(THEMES));
	}
	
	public String[] getRedactionReasonsId() {
		return ConfigurationObject.stringToArray(properties.getProperty(REDACTION_REASONS));
	}
	
	public boolean isRedactionReasonsInitialized() {
		// Falls back to "false" when the property is absent; Boolean.valueOf gives true only for
		// the text true, in any letter case.
		return Boolean.valueOf(properties.getProperty(REDACTION_REASONS_INITIALIZED, "false"));
	}

	public void setRedactionReasonsInitialized(boolean initialized) {
		properties.setProperty(REDACTION_REASONS_INITIALIZED, Boolean.toString(initialized));
	}

	public Collection<ThemeConfig> getThemesList() {
		return getThemesList(getThemesId());
	}
	
	public Collection<RedactionReasonConfig> getRedactionReasonList() {
		return getRedactionReasonList(getRedactionReasonsId());
	}
	
	public Collection<RedactionReasonConfig> getRedactionReasonList(String[] ids) {
		return this.getMap(RedactionReasonConfig.class, getObjectId(), ids, false).values();
	}

	public Collection<ThemeConfig> getThemesList(String[] ids) {
		return this.getMap(ThemeConfig.class, getObjectId(), ids, false).values();
	}

	public DesktopConfig getDesktop() {
		DesktopConfig desktop = null;
		try {
			// Loads the desktop named by the desktop property; any failure is swallowed and null
			// is returned.
			desktop = GlobalConfigHelper.getConfigInterface(getTenantId()).getDesktopConfig(getObjectId(), getDesktopName());
		} catch (Exception e) {
		}
		return desktop;
	}

	public String getDesktopName() {
		return properties.getProperty(DESKTOP);
	}

	public void setDesktopName(String desktop) {
		properties.setProperty(DESKTOP, desktop);
	}

	public String getEncryptionKey() {
		return properties.getProperty(ENCRYPTION_KEY);
	}

	public void setEncryptionKey(String key) {
		properties.setProperty(ENCRYPTION_KEY, key);
	}

	public String getApplicationVersion() {
		// Read through the inherited getPropertyValue, unlike the direct properties reads that
		// most accessors here use.
		return this.getPropertyValue(APPLICATION_VERSION);
	}

	public void setApplicationVersion(String version) {
		properties.setProperty(APPLICATION_VERSION, version);
	}

	public SettingsConfig getSettingsConfig() {
		try {
			// Returns null when loading fails with a configuration or missing-value exception;
			// unchecked exceptions still propagate.
			SettingsConfig config = GlobalConfigHelper.getConfigInterface(getTenantId()).getSettingsConfig(this.getObjectId());
			return config;
		} catch (ConfigurationException ce) {
            ;
        } catch (MissingValueException mve) {
            ;
        }
		return null;
	}

	public SyncConfig getSyncConfig() {
		try {
			// Same handling as getSettingsConfig, but for the sync configuration of this
			// application.
			SyncConfig config = GlobalConfigHelper.getConfigInterface(getTenantId()).getSyncConfig(this.getObjectId());
			return config;
		} catch (ConfigurationException ce) {
            ;
        } catch (MissingValueException mve) {
            ;
        }
		return null;
	}

	public Collection<IconStatusConfig> getIconStatusList() {
		// Icon status ids come from the items property under settings.<id>.iconStatus in the
		// default configuration, not from this object's properties.
		Properties defaultProperties = GlobalConfigHelper.getConfigInterface(getTenantId()).getDefaultConfiguration().getProperties("settings." + this.getObjectId() + ".iconStatus");
		String[] iconStatusIds = ConfigurationObject.stringToArray(defaultProperties.getProperty("items"));
		Map <String, IconStatusConfig> iconStatusMap = this.getMap(IconStatusConfig.class, getObjectId(), iconStatusIds, false);
		return iconStatusMap.values();
	}

	public boolean checkAdminAccessForUser(String userId) {
		final String methodName = "checkAdminAccessForUser";
		// A null or empty id, a missing settings config, or a null or empty admin list all give
		// false. Otherwise containsIgnoreCase decides, with exact matches only.
		if (userId == null || userId.isEmpty()) {
			return false;
		}

		SettingsConfig config = getSettingsConfig();
		if (config != null) {
			List<String> adminUsers = config.getAdminUsersList();
			AdminLogger.logDebug(ApplicationConfig.class, methodName, "adminUsers defined in the config=" + adminUsers);

			if (adminUsers == null || adminUsers.isEmpty()) {
				return false;
			} else {
				return containsIgnoreCase(adminUsers, userId);
			}
		}
		return false;
	}

	public boolean containsIgnoreCase(List<String> names, String name) {
		final String methodName = "containsIgnoreCase";
		// Case-insensitive exact match against up to four forms: the whole name, the user part
		// from Util.getUserNameFromPrincipalName, the text before its first @, and the text after
		// its first /. For a user part of "dom/jo@ex", the extra forms are "dom/jo" and "jo@ex".
		String nameLC = name.toLowerCase();
		String userNameLC = Util.getUserNameFromPrincipalName(nameLC);

		String shortNameFromPrincipal = null;
		if (userNameLC.contains("@")) {
			// StringTokenizer skips leading delimiters, so a user part of "@ex" gives "ex" rather
			// than an empty string.
			StringTokenizer st = new StringTokenizer(userNameLC, "@");
			shortNameFromPrincipal = (String) st.nextElement();
		}

		String nameWithoutRealm = null;
		if (userNameLC.contains("/")) {
			nameWithoutRealm = userNameLC.substring(userNameLC.indexOf("/") + 1, userNameLC.length());
		}

		Iterator<String> it = names.iterator();
		while (it.hasNext()) {
			String listName = it.next();
			String listNameLC = listName.toLowerCase();

			// The first list entry that equals any form, after lowercasing, returns true and logs
			// which kind of match it was.
			if (listNameLC.equals(nameLC)) {
				// fully-matched to admin name
				AdminLogger.logDebug(ApplicationConfig.class, methodName, "User \"" + name + "\" is an administrator (fully matched admin name \"" + listName + "\")");
				return true;
			} else if (listNameLC.equals(userNameLC)
					|| (shortNameFromPrincipal != null && listNameLC.equals(shortNameFromPrincipal))
					|| (nameWithoutRealm != null && listNameLC.equals(nameWithoutRealm))) {
				// The extracted user info matched to admin name
				AdminLogger.logDebug(ApplicationConfig.class, methodName,
						"User \"" + name + "\" is an administrator (user name portion matched admin name \""
								+ listName + "\")");
				return true;
			}
		}
		AdminLogger.logDebug(ApplicationConfig.class, methodName, "User " + name + " is not an administrator");
		return false;
	}

	public boolean checkPotentialAdminUser(String name) {
		final String methodName = "checkNameMightBeAdminUser";
		// Same guards as checkAdminAccessForUser, but uses the looser substring test of
		// namesContainName.
		if (name == null || name.isEmpty()) {
			return false;
		}

		SettingsConfig config = getSettingsConfig();
		if (config != null) {
			List<String> adminUsers = config.getAdminUsersList();
			AdminLogger.logDebug(ApplicationConfig.class, methodName, "adminUsers defined in the config=" + adminUsers);

			if (adminUsers == null || adminUsers.isEmpty()) {
				return false;
			} else {
				return namesContainName(adminUsers, name);
			}
		}
		return false;
	}

	public boolean namesContainName(List<String> names, String name) {
		final String methodName = "namesContainName";
		String nameLC = name.toLowerCase();

		// Both partial forms start as the whole lowercased name, so when there is no @ or / all
		// three tests check the same string.
		String shortNameFromPrincipal = nameLC;
		String nameWithoutRealm = nameLC;

		if (nameLC.contains("@")) {
			StringTokenizer st = new StringTokenizer(nameLC, "@");
			shortNameFromPrincipal = (String) st.nextElement();
		}

		if (nameLC.contains("/")) {
			nameWithoutRealm = nameLC.substring(nameLC.indexOf("/") + 1, nameLC.length());
		}

		Iterator<String> it = names.iterator();
		while (it.hasNext()) {
			String listName = it.next().toLowerCase();
			String listNameLC = listName.toLowerCase();

			// A substring test, not equality: for name "Jo@ex" the forms are "jo@ex" and "jo", and
			// an admin entry "jones" contains "jo", so the result is true.
			if (listNameLC.contains(nameLC) || listNameLC.contains(shortNameFromPrincipal)
					|| listNameLC.contains(nameWithoutRealm)) {
				// The extracted user info matched to admin name
				AdminLogger.logDebug(ApplicationConfig.class, methodName,
						"User \"" + name + "\" might be an administrator (found in administrator name \"" + listName + "\")");
				return true;
			}
		}
		AdminLogger.logDebug(ApplicationConfig.class, methodName, "User " + name + " is not an administrator");
		return false;
	}

	/*
	 * export desktops for given desktop ids, and repositories. This function is
	 * used for import and export.
	 * 
	 */
	public void exportDesktops(HttpServletRequest request, OutputStreamWriter osw, String[] desktopIds,
			String[] repositoryIds, String[] pluginIds, boolean includeSecurity) throws Exception {
		// Desktops are resolved with the admin relabelling. Custom menus and viewers used by them
		// are written before any desktop.
		Collection<DesktopConfig> desktops = getDesktopList(request, desktopIds);
		String appName = request.getParameter("application");
		// The application name defaults to navigator when the request has no application
		// parameter; each desktop export call receives it.
		appName = (appName == null) ? "navigator" : appName;
		exportCustomMenus(request, osw, desktops);
		exportCustomViewer(request, osw, desktops);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(this.getTenantId());
		for (DesktopConfig desktop : desktops) {
			// The admin desktop skips the interface text, feature and security exports, but it is
			// still filtered and dumped below.
			if (!desktop.getObjectId().equalsIgnoreCase("admin")) {
				// A desktop marked as default (yes in any letter case) is changed to No on the
				// loaded object before it is written.
				if (desktop.getDefault() != null && desktop.getDefault().equalsIgnoreCase("yes"))
					desktop.setDefault("No");

				desktop.exportInterfaceText(appName, osw);
				desktop.exportMobileFeature(appName, osw);
				desktop.exportDesktopFeatures(appName, osw);
				// Security settings are written only when requested, when the desktop uses
				// repository authentication and when its default repository is one of the exported
				// repository ids.
				if (includeSecurity) {
					Constants.AuthenticationType at = desktop.getAuthenticationType();
					if (at == Constants.AuthenticationType.REPOSITORY && repositoryIds.length > 0) {
						String repositoryId = desktop.getDefaultRepositoryId();
						if (repositoryId != null && findId(repositoryId, repositoryIds) != null) {
							desktop.exportSecurity(appName, osw);
						}
					}
				}
			}
			// remove the not defined repositories from the desktop
			String[] filteredIds = filterIds(desktop.getRepositoriesId(), repositoryIds);
			// Narrows the desktop's repository list to ids that are also being exported, before
			// the dump.
			desktop.setRepositoriesId(filteredIds);
			// dump each desktop and clear it from the cache one by one
			desktop.dump(osw);
			// Each desktop is evicted from the config cache right after its dump, since its
			// default flag and repository list were changed for export.
			configInterface.removeConfigurationFromCache(desktop);
		}
	}

	/**
	 * Linear search that returns the matching id, or null; null entries in ids are skipped.
	 */
	private String findId(String findMe, String[] ids) {
		for (String id : ids) {
			if (id != null && id.equals(findMe))
				return id;
		}
		return null;
	}

	/*
	 * export repositories for given repository ids. This function is used for import
	 * and export.
	 * 
	 */
	public void exportRepositories(HttpServletRequest request, OutputStreamWriter osw, String[] repositoryIds)
			throws Exception {
		Collection<RepositoryConfig> repositories = getRepositoriesList(repositoryIds);
		for (RepositoryConfig repository : repositories) {
			// This will dump the repository properties mapping data.
			repository.exportPropertiesMapping(getObjectId(), osw, repository);
			repository.dump(osw);
		}
	}

	private void exportCustomMenus(HttpServletRequest request, OutputStreamWriter osw,
			Collection<DesktopConfig> desktops) throws Exception {
		Collection<MenuConfig> menus = getMenusList(request);
		Configuration config = GlobalConfigHelper.getConfigInterface(request).getDefaultConfiguration();
		String key = null;
		for (MenuConfig menuConfig : menus) {
			key = menuConfig.getKey();
			// A menu is written only if its key is not in the default configuration and some
			// exported desktop mentions it.
			if (!config.containsKey(key) && findInDesktop(key, desktops)) {
				exportMenu(request, osw, menuConfig, config);
			}
		}
	}

	private void exportMenu(HttpServletRequest request, OutputStreamWriter osw, MenuConfig menuConfig,
			Configuration config) throws Exception {
		// Submenus are exported first, recursively, so nested menus are written before their
		// parent. A failure while loading them is logged, and the parent is still considered for
		// export.
		if (menuConfig.getItems() != null && menuConfig.getItems().length > 0) {
			try {
				menuConfig.loadSubMenus(request, menuConfig.getId());
				List<MenuConfig> subMenus = menuConfig.getSubMenus();
				for (MenuConfig menu : subMenus) {
					exportMenu(request, osw, menu, config);
				}
			} catch (MissingValueException mve) {
				AdminLogger.logError(ApplicationConfig.class, "exportMenu", "MVException: ", mve);
			} catch (ConfigurationException ce) {
				AdminLogger.logError(ApplicationConfig.class, "exportMenu", "Config Exception: ", ce);
			}
		}

		String key = menuConfig.getKey();
		// A menu whose key is in the default configuration, or that is new, is not written.
		if (!config.containsKey(key) && !menuConfig.isNew())
			menuConfig.dump(osw);
	}

	private void exportCustomViewer(HttpServletRequest request, OutputStreamWriter osw,
			Collection<DesktopConfig> desktops) throws Exception {
		Collection<ViewerConfig> viewers = getViewersList(request);
		Configuration config = GlobalConfigHelper.getConfigInterface(request).getDefaultConfiguration();
		String key = null;
		for (ViewerConfig viewerConfig : viewers) {
			key = viewerConfig.getKey();
			// A custom viewer used by an exported desktop is written, followed by each of its
			// viewer mappings.
			if (!config.containsKey(key) && findViewerInDesktop(key, desktops)) {
				viewerConfig.dump(osw);
				for (ViewerMappingConfig viewerMapping : viewerConfig.getViewerMappingList())
					viewerMapping.dump(osw);
			}
		}
	}

	/*
	 * export redaction reasons for given reason ids. This function is used for import
	 * and export.
	 */
	public void exportRedactionReasons(HttpServletRequest request, OutputStreamWriter osw, String[] reasonIds)
			throws Exception {
		Collection<RedactionReasonConfig> reasons = getRedactionReasonsList(reasonIds);
		writeConfigurationToFile(osw, reasons);
	}
	
	/*
	 * export Plugins for given plugin ids. This function is used for import
	 * and export.
	 * 
	 */
	public void exportPlugins(HttpServletRequest request, OutputStreamWriter osw, String[] pluginIds) throws Exception {
		// Resolves only the given plugin ids and hands the configs to writeConfigurationToFile.
		Collection<PluginConfig> plugins = getPluginsList(pluginIds);
		writeConfigurationToFile(osw, plugins);
	}

	/*
	 * export Themes for given theme ids. This function is used for import
	 * and export.
	 * 
	 */
	public void exportThemes(HttpServletRequest request, OutputStreamWriter osw, String[] themeIds) throws Exception {
		Collection<ThemeConfig> themes = getThemesList(themeIds);
		writeConfigurationToFile(osw, themes);
	}

	private boolean findViewerInDesktop(String key, Collection<DesktopConfig> desktops) {
		for (DesktopConfig desktop : desktops) {
			String viewers = desktop.getViewer();
			// Drops the first two dot-separated parts of the key and looks for the rest in the
			// desktop's viewer string: key "a.b.c.d" searches for "c.d".
			String[] keys = key.split("\\.");
			//for viewer, only need to compare objectId string
			String id = StringUtils.join(Arrays.copyOfRange(keys, 2, keys.length), '.');
			if (viewers.indexOf(id) > -1)
				return true;
		}
		return false;
	}

	private boolean findInDesktop(String key, Collection<DesktopConfig> desktops) throws Exception {
		Configuration config = GlobalConfigHelper.getConfigInterface(this.getTenantId()).getConfiguration();
		for (DesktopConfig desktop : desktops) {
			desktop.getViewer();
			Properties properties = config.getProperties(desktop.getKey());
			String desktopInString = ConfigurationObject.propertiesToString(properties);
			String[] keys = key.split("\\.");
			// Looks for the third dot-separated part of the key anywhere in the desktop's stored
			// properties as text; key "a.b.Menu1" searches for "Menu1".
			if (desktopInString.indexOf(keys[2]) > -1)
				return true;
		}
		return false;
	}

	private String[] filterIds(String[] oldIds, String[] baseIds) {
		// Keeps the ids of oldIds that appear in baseIds, in oldIds order and packed at the front.
		// The array keeps oldIds' length, so old [a, b, c] with base [c, a] gives [a, c, null].
		String[] result = new String[oldIds.length];
		int i = 0;
		for (String id : oldIds) {
			for (String baseId : baseIds) {
				if (baseId.equals(id))
					result[i++] = id;
			}
		}
		return result;
	}

	/**
	 * Returns true if the user is one of the administrators defined in the
	 * settings of the application.
	 * 
	 * @param request
	 *            The HTTP servlet request object.
	 * @param appName
	 *            The name of the application that is set in the request.
	 * @param userId
	 *            The user id to be checked if included in the settings.adminuser or
	 *            not
	 * 
	 * @return true if the user is an administrator.
	 */
	public static boolean isAdminUser(HttpServletRequest request, String appName, String userId) {
		// The application name comes from the argument, then the application request parameter,
		// then navigator. The check is done by checkAdminAccessForUser, and any Throwable is
		// logged and reported as not an administrator.
		final String methodName = "isAdminUser";
		boolean isAdmin = false;
		try {
			if (appName == null || appName.isEmpty()) {
				// Not passed in. Let's get it from the parameters.
				appName = request.getParameter("application");
				if (appName == null || appName.isEmpty()) {
					appName = "navigator";
				}
			}
			ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(appName);
			isAdmin = appConfig.checkAdminAccessForUser(userId);
		} catch (Throwable e) {
			// With a null request and no appName, the getParameter call throws inside the try, so
			// the error is logged here and the result is false.
			if (request != null) {
				Logger.logError(Config.class, methodName, request, "Application not found, Name = " + appName, e);
			} else {
				AdminLogger.logError(Config.class, methodName, "Application not found, Name = " + appName, e);
			}
		}
		return isAdmin;
	}

	/**
	 * Returns true if the user might be one of the administrators defined in
	 * the settings of the application.
	 * 
	 * @param request
	 *            The HTTP servlet request object.
	 * @param appName
	 *            The name of the application that is set in the request.
	 * @param userId
	 *            The user id to be checked if included in the settings.adminuser or
	 *            not
	 * 
	 * @return true if the user might be an administrator.
	 */
	public static boolean potentialAdminUser(HttpServletRequest request, String appName, String userId) {
		// Same name resolution and error handling as isAdminUser, but answers with the substring
		// test of checkPotentialAdminUser.
		final String methodName = "potentialAdminUser";
		boolean mightBeAdmin = false;
		try {
			if (appName == null || appName.isEmpty()) {
				// Not passed in. Let's get it from the parameters.
				appName = request.getParameter("application");
				if (appName == null || appName.isEmpty()) {
					appName = "navigator";
				}
			}
			ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(appName);
			mightBeAdmin = appConfig.checkPotentialAdminUser(userId);
		} catch (Throwable e) {
			if (request != null) {
				Logger.logError(Config.class, methodName, request, "Application not found, Name = " + appName, e);
			} else {
				AdminLogger.logError(Config.class, methodName, "Application not found, Name = " + appName, e);
			}
		}
		return mightBeAdmin;
	}

}
