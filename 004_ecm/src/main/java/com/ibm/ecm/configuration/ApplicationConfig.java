package com.ibm.ecm.configuration;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.jaxrs.NavigatorContext;
import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.LdapUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.Util;

import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Application configuration object.
 *
 */
public class ApplicationConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -1357991944761703129L; 

	// viewer definition prefix
	private static final String VIEWERDEF_PREFIX = "viewerDef.navigator";
	
	// viewer prefix
	private static final String VIEWER_PREFIX = "viewer.navigator";
	
	// servers prefix
	private static final String SERVER_PREFIX = "server.navigator";
	
	// property names
	@DefaultMergeOption(PropertiesMerger.MergeOption.replace)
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
	private static final String ADMIN_ROLES = "adminRoles";
	private static final String OBJECT_EXPIRATION = "objectExpiration";
	private static final String THREAD_SLEEP_TIME = "threadSleepTime";
	private static final String DESKTOP = "desktop";
	private static final String APPLICATION_VERSION = "applicationVersion";
	public static final String ENCRYPTION_KEY = "key";
	public static final List<String> DEFAULT_THEMES = Collections.unmodifiableList(Arrays.asList("azurite", "cordierite", "illustrationThemeSample",
	    "malachite", "obsidian", "quartz"));
	
	private static final Map<String, String> defaultsMap = new HashMap<String, String>() {
		private static final long serialVersionUID = 246656145L;
		{
			put(THREAD_SLEEP_TIME, "5");
			put(OBJECT_EXPIRATION, "5");
			put(REDACTION_REASONS_INITIALIZED, "false");
			put(APPLICATION_VERSION, "3.0.3");
			put(LOCALES, "ar,bg,ca,cs,da,de,el,en,en_CA,en_GB,es,fi,fr,fr_CA,he,hr,hu,it,ja,kk,ko,nl,no,nb,pl,pt,pt_BR,ru,ro,sk,sl,sv,th,tr,zh_CN,zh_TW,vi");
		};
	};
	
	/**
	 * Creates a new application object.
	 * 
	 * @param configuration  the Apache {@link Configuration} this object belongs to
	 * @param idPrefix  the ID prefix to use
	 * @param id  the ID of this object
	 */
	public ApplicationConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void load() {
		// set special identifier properties
		defaultsMap.put(SERVERS, arrayToString(getDefinedServerIds()));
		defaultsMap.put(VIEWERS, getDefinedViewerIds());
		// The static defaults map is filled with the system-defined servers and viewers before
		// super.load() reads it. It is shared by all instances and rewritten on every load.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		
		super.load();
		String methodName = "load";
		// validation of loaded object
		if (isNew() && getKey() != null && getKey().equals("application.navigator")) {
			AdminLogger.logWarning(this, methodName, "key missing... key =  " + getKey());
			
			int retry = 0;
			try {
				// Up to four reloads, 250 ms apart, so roughly one second at most. The loop stops
				// at the first load that finds stored data.
				for (retry = 0; retry < 4; retry++) {
					try {
						// race condition of the system... lets wait a bit
						AdminLogger.logWarning(this, methodName, "possible race condition .. will wait and retry = " + retry);
						Thread.sleep(250);
					} catch (Throwable e) {
						// ignore
					};
					
					// attempt to reload
					super.load();
					
					// is it loaded this time, we are done
					if (!isNew()) {
						break;
					}
				}
				// After all retries fail, the object is marked with "missingKeyError" instead of
				// throwing. Every Throwable from this block is swallowed.
				if (isNew()) {
					AdminLogger.logError(this, methodName, "key missing.. key =  " + getKey());
					// flag the missing key
					setProperty("missingKeyError", "true");
				}
			} catch (Throwable e){}

		} else {
			// ensure that box server is always defined
			if (!SystemProperties.singleton().multiTenancyEnabled()) {
				// Outside multi-tenancy, "box" is appended to the server list if absent. The
				// existing order is kept. The list is only rewritten when "box" had to be added.
				String[] servers = getServersId();
				ArrayList<String> newServers = new ArrayList<String>();
				boolean hasBox = false;
				for (int i = 0; i < servers.length; i++ ) {
					String server = servers[i];
					if (server.equals("box")) {
						hasBox = true;
					}
					newServers.add(server);
				}
				if (!hasBox) {
					newServers.add("box");
					// save the new servers
					setServersId(newServers.toArray(new String[newServers.size()]));
				}
			}
			// This runs whenever the stored version differs from "3.0.3". Empty theme lists get
			// all DEFAULT_THEMES. Otherwise only "illustrationThemeSample" is added. The version
			// is then saved, so this runs once per stored configuration. A failed save is logged,
			// and the in-memory changes stay.
			if (!getApplicationVersion().equals("3.0.3")) {
				String[] themeIds = getThemesId();
				if (themeIds == null || themeIds.length == 0) {
					themeIds = DEFAULT_THEMES.toArray(new String[0]);
					setThemesId(themeIds);
				} else if (!ArrayUtils.contains(themeIds, "illustrationThemeSample")) {
					setThemesId((String[]) ArrayUtils.add(themeIds, "illustrationThemeSample"));
				}
				
				try {
					setApplicationVersion("3.0.3");
					save();
				} catch (Exception e) {
					Logger.logError(ApplicationConfig.class, methodName, "Failed to update application version", e);
				}
			}
		}
	}

	@Override
	public String getObjectType() {
		return "application";
	}

	@Override
	protected Class getDataType(String key) {
		Class type = String.class;

		// manage type conversion
		if (key.equals(LOCALES) || key.equals(VIEWERS) || key.equals(PLUGINS)
				| key.equals(REDACTION_REASONS) | key.equals(THEMES) || key.equals(DESKTOPS)
				|| key.equals(REPOSITORIES) || key.equals(MENUS)
				|| key.equals(VIEWERS) || key.equals(SERVERS) || key.equals(ADMIN_ROLES)) {
			type = String[].class;
		} else if (key.equals(OBJECT_EXPIRATION) || key.equals(THREAD_SLEEP_TIME)) {
			type = Integer.class;
		} else if ( key.equals(REDACTION_REASONS_INITIALIZED) ) {
			type = Boolean.class;
		}
		
		return type;
	}

	/**
	 * Returns the thread sleep time.
	 * 
	 * @return the thread sleep time
	 */
	public int getThreadSleepTime() {
		return getIntPropertyValue(THREAD_SLEEP_TIME);
	}

	/**
	 * Sets the thread sleep time.
	 * 
	 * @param sleepTime the thread sleep time
	 */
	public void setThreadSleepTime(int sleepTime) {
		properties.setProperty(THREAD_SLEEP_TIME, Integer.toString(sleepTime));
	}

	/**
	 * Returns the timeout for object expiration.
	 * 
	 * @return the timeout for object expiration.
	 */
	public int getObjectExpiration() {
		return getIntPropertyValue(OBJECT_EXPIRATION);
	}
	
	/**
	 * Sets the timeout for object expiration.
	 * 
	 * @param expirationTime the timeout for object expiration
	 */
	public void setObjectExpiration(int expirationTime) {
		setProperty(OBJECT_EXPIRATION, Integer.toString(expirationTime));
	}

	@Override
	public Collection getList(String type, String appName, HttpServletRequest request) {
		if (type.equals(DESKTOPS)) {
			return getDesktopList(request);
		}
		if (type.equals("draftDesktops")) {
			return getDraftDesktopList(request);
		}
		if (type.equals(REPOSITORIES)) {
			return getRepositoriesList();
		}
		if (type.equals(MENUS)) {
			return getMenusList(request);
		}
		if (type.equals(SERVERS)) {
			return getServersList();
		}
		if (type.equals(PLUGINS)) {
			return getPluginsList();
		}
		if (type.equals(THEMES)) {
			return getThemesList();
		}
		if (type.equals(REDACTION_REASONS)) {
			return getRedactionReasonList();
		}
		if (type.equals(ADMIN_ROLES)) {
			return getAdminRolesList();
		}
		if (type.equals(VIEWERS)) {
			return getViewersList(request);
		}

		// Unknown list types return null, not an empty collection.
		return null;
	}

	/**
	 * Returns the array of desktop configuration IDs supported by the application.
	 * 
	 * @return array of desktop configuration IDs
	 */
	public String[] getDesktopsId() {
		return stringToArray(properties.getProperty(DESKTOPS));
	}

	/**
	 * Sets the array of desktop configuration IDs supported by the application.
	 * 
	 * @param ids array of desktop configuration IDs
	 */
	public void setDesktopsId(String[] ids) {
		properties.put(DESKTOPS, arrayToString(ids));
	}

	/**
	 * Returns a collection of desktop configuration objects.
	 * 
	 * @return a collection of desktop configuration objects
	 */
	public Collection<DesktopConfig> getDesktopList(HttpServletRequest request) {
		return getDesktopList(request, getDesktopsId());
	}

	/**
	 * Returns a collection of desktop configuration objects for the given IDs.
	 * 
	 * @return a collection of desktop configuration objects
	 */
	public Collection<DesktopConfig> getDesktopList(HttpServletRequest request, String[] desktopsId) {
		Collection<DesktopConfig> list = null;
		// Desktop admins see only the desktop named in the request. A failed lookup leaves an
		// empty list. Everyone else gets every listed desktop, with the "admin" desktop's name and
		// description localized.
		String appName = request.getParameter("application");
		appName = (appName == null || appName.length() == 0) ? "navigator" : appName;

		String desktopId = request.getParameter("desktop");
		boolean isDesktopAdmin = Util.isDesktopAdminUser(request, desktopId, appName);
		if (isDesktopAdmin) {
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
			list = new ArrayList<DesktopConfig>();
			try {
				list.add(configInterface.getDesktopConfig(appName, desktopId));
			} catch (Exception e) {
				AdminLogger.logError(ApplicationConfig.class, "getDesktopList", "Exception: ", e );
			}
		} else {
			list = this.getMap(DesktopConfig.class, this.getObjectId(), desktopsId, false).values();
			Iterator<DesktopConfig> it = list.iterator();
			while (it.hasNext()) {
				DesktopConfig config = it.next();
				if (config.getObjectId().equals("admin")) {
					String name = "";
					String description = "";
					try {
						name = MessageUtil.getMessage(request, "desktop." + config.getObjectId() + ".name");
						description = MessageUtil.getMessage(request, "desktop." + config.getObjectId() + ".description");
					} catch (Exception e) {
						// just use empty name
					}
					config.setName(name);
					config.setDescription(description);
				}
			}
		}

		return list;
	}

	/**
	 * Returns a collection of desktop configuration objects.
	 * 
	 * @return a collection of desktop configuration objects
	 */
	public Collection<DesktopConfig> getDesktopList() {
		return this.getMap(DesktopConfig.class, this.getObjectId(), getDesktopsId(), false).values();
	}

	/**
	 * Returns a collection of draft desktop configuration objects.
	 * 
	 * @return a collection of draft desktop configuration objects
	 */
	public Collection<DraftDesktopConfig> getDraftDesktopList(HttpServletRequest request) {
		return getDraftDesktopList(request, getDraftDesktopIds(request));
	}
	
	private List<String> getDraftDesktopIds(HttpServletRequest request){
		String appName = request.getParameter("application");
		appName = (appName == null || appName.length() == 0) ? "navigator" : appName;
		ConfigInterface ci = GlobalConfigHelper.getConfigInterface();
		String prefix = "draftDesktop." + appName;
		// The offset also skips the dot after the prefix. For example "draftDesktop.navigator.d1"
		// gives "d1".
		int offset = prefix.length() + 1;
		Iterator<String> i = ci.getConfiguration().getKeys(prefix);
		
		List<String> ids = new ArrayList<String>();
		while(i.hasNext()) {
			ids.add(i.next().substring(offset));
		}
		return ids;
	}
	
	public DraftDesktopConfig getDraftDesktop(HttpServletRequest request, List<String> desktopIds) {
		DraftDesktopConfig config = null;
		
		String appName = request.getParameter("application");
		appName = (appName == null || appName.length() == 0) ? "navigator" : appName;

		String desktopId = request.getParameter("desktop");
		
		ConfigInterface ci = GlobalConfigHelper.getConfigInterface();
		for (String id : desktopIds) {
			DraftDesktopConfig c = null;
			try {
				c = ci.getDraftDesktopConfig(appName, id);
			} catch (ConfigurationException | MissingValueException e) {
				Logger.logError(this, "getDraftDesktop", e, "failed to get draft desktop {0}", id);
				continue;
			}

			// Returns the first draft published as the requested desktop, or null if none matches.
			// Drafts that fail to load are logged and skipped.
			if (desktopId.equals(c.getPublishedDesktopId())) {
				config = c;
				break;
			}
		}
		
		return config;
	}
	
	/**
	 * Returns a collection of draft desktop configuration objects for the given IDs.
	 * 
	 * @return a collection of draft desktop configuration objects
	 */
	public Collection<DraftDesktopConfig> getDraftDesktopList(HttpServletRequest request, List<String> desktopIds) {
		Collection<DraftDesktopConfig> list = null;
		
		String appName = request.getParameter("application");
		appName = (appName == null || appName.length() == 0) ? "navigator" : appName;

		String desktopId = request.getParameter("desktop");
		boolean isDesktopAdmin = Util.isDesktopAdminUser(request, desktopId, appName);
		// For a desktop admin the list holds exactly one element, which is null when no draft
		// matches.
		if (isDesktopAdmin) {
			list = new ArrayList<DraftDesktopConfig>();
			list.add(getDraftDesktop(request, desktopIds));				
		} else {
			list = this.getMap(DraftDesktopConfig.class, this.getObjectId(), 
					desktopIds.toArray(new String[desktopIds.size()]), 
					false).values();
		}

		return list;
	}

	/**
	 * Returns the array of repository configuration IDs supported by the application.
	 * 
	 * @return array of repository configuration IDs
	 */
	public String[] getRepositoriesId() {
		return stringToArray(properties.getProperty(REPOSITORIES));
	}

	/**
	 * Sets an array of repository configuration IDs for the application.
	 * 
	 * @param ids array of repository configuration IDs
	 */
	public void setRepositoriesId(String[] ids) {
		properties.put(REPOSITORIES, arrayToString(ids));
	}

	/**
	 * Returns a collection of {@link RepositoryConfig} objects.
	 * 
	 * @return a collection of {@link RepositoryConfig} objects
	 */
	public Collection<RepositoryConfig> getRepositoriesList() {
		return this.getRepositoriesList(getRepositoriesId());
	}
	
	/**
	 * Return a list of repository objects.
	 * 
	 * @param ids list of identifiers to retrieve
	 *
	 */
	public Collection<RepositoryConfig> getRepositoriesList(String[] ids) {
		return this.getMap(RepositoryConfig.class, this.getObjectId(), ids, false).values();
	}

	/**
	 * Returns a list of viewer map configuration IDs
	 * 
	 * @return a list of viewer map configuration IDs
	 */
	public String[] getViewersId() {
		return stringToArray(properties.getProperty(VIEWERS));
	}

	/**
	 * Sets a list of viewer map configuration IDs
	 * 
	 * @param ids array of viewer map configuration IDs
	 */
	public void setViewersId(String[] ids) {
		properties.setProperty(VIEWERS, arrayToString(ids));
	}

	/**
	 * Sets a list of plugin configuration IDs
	 * 
	 * @param ids array of plugin configuration IDs
	 */
	public void setPluginsId(String[] ids) {
		properties.setProperty(PLUGINS, arrayToString(ids));
	}

	/**
	 * Sets a list of theme configuration IDs
	 * 
	 * @param ids array of theme configuration IDs
	 */
	public void setThemesId(String[] ids) {
		properties.setProperty(THEMES, arrayToString(ids));
	}

	/**
	 * Sets a list of redaction reason configuration IDs
	 * 
	 * @param ids array of redaction reason configuration IDs
	 */
	public void setRedactionReasonsId(String[] ids) {
		setProperty(REDACTION_REASONS, arrayToString(ids));
	}

	/**
	 * Sets a list of admin roles configuration IDs
	 * 
	 * @param ids array of role configuration IDs
	 */
	public void setAdminRolesId(String[] ids) {
		properties.setProperty(ADMIN_ROLES, arrayToString(ids));
	}

	/**
	 * Sets a list of menu configuration IDs
	 * 
	 * @param ids array of menu configuration IDs
	 */
	public void setMenusId(String[] ids) {
		properties.setProperty(MENUS, arrayToString(ids));
	}

	/**
	 * Returns a list of {@link ViewerConfig} objects
	 * 
	 * @return a list of {@link ViewerConfig} objects
	 */
	public Collection<ViewerConfig> getViewersList(HttpServletRequest request) {
		Collection<ViewerConfig> list = this.getMap(ViewerConfig.class, this.getObjectId(), this.getViewersId(), false).values();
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
					// just use empty name
				}
				config.setName(name);
				config.setDescription(description);
			}
		}
		return list;
	}

	/**
	 * Returns a list of server configuration IDs
	 * 
	 * @return array of server configuration IDs
	 */
	public String[] getServersId() {
		return stringToArray(properties.getProperty(SERVERS));
	}

	/**
	 * Sets a list of server configuration IDs
	 * 
	 * @param ids array of server configuration IDs
	 */
	void setServersId(String[] ids) {
		properties.setProperty(SERVERS, arrayToString(ids));
	}

	/**
	 * Returns a collection of server configuration objects.
	 * 
	 * @return a collection of server configuration objects
	 */
	public Collection<ServerConfig> getServersList() {
		Collection<ServerConfig> list = this.getMap(ServerConfig.class, this.getObjectId(), this.getServersId(), false).values();
		return list;
	}

	/**
	 * Returns an array of menu configuration IDs. 
	 * 
	 * @return an array of menu configuration IDs
	 */
	public String[] getMenusId() {
		return stringToArray(properties.getProperty(MENUS));
	}

	/**
	 * Returns an array of default menu configuration ids. 
	 * 
	 * @return an array of default menu configuration ids
	 */
	String[] getDefaultMenuIds() {
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
		Properties defaultProperties = configInterface.getDefaultConfiguration().getProperties(getObjectType() + "." + getObjectId() + ".defaultMenus");
		return stringToArray(defaultProperties.getProperty("items"));
	}

	/**
	 * Returns a list of {@link MenuConfig} objects based on the array of configured menu IDs. 
	 * 
	 * @return the list of {@link MenuConfig} objects based on the array of configured menu IDs
	 */
	public Collection<MenuConfig> getMenusList(HttpServletRequest request) {
		String methodName = "getMenusList";

		Map<String, MenuConfig> definedMenusMap = this.getMap(MenuConfig.class, this.getObjectId(), getMenusId(), false);

		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
		Map<String, MenuConfig> menusMap = this.getMap(MenuConfig.class, this.getObjectId(), getDefaultMenuIds(), false);

		// Get all menu types/plugin menu types.
		Map<String, PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);
		Iterator<String> keyIterator;

		// Add the defined menus to menusMap if they do not already exist.
		// This will avoid collisions.
		keyIterator = definedMenusMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			MenuConfig menuConfig = definedMenusMap.get(key);

			// When a default menu and a defined menu share an ID, the default one is kept. Its
			// entry was loaded from getDefaultMenuIds().
			if (!menusMap.containsKey(key)) {
				menusMap.put(key, menuConfig);
			}
		}

		Collection<MenuConfig> list = menusMap.values();
		Iterator<MenuConfig> it = list.iterator();
		while (it.hasNext()) {
			MenuConfig menuConfig = it.next();

			processMenuConfig(menuConfig, pluginMenuTypeMap, request);
		}

		// values() is a view of menusMap, and adding to that view throws
		// UnsupportedOperationException. Plugin menus are therefore appended to this copy. They
		// follow the default and defined menus in the result.
		Collection<MenuConfig> arrayList = new ArrayList<MenuConfig>(list);

		Map<String, PluginMenu> pluginMenuMap = PluginUtil.getPluginMenus(request);
		Iterator<String> pluginMenuKeys = pluginMenuMap.keySet().iterator();

		while( pluginMenuKeys.hasNext() ) {

			String key = pluginMenuKeys.next();
			PluginMenu pluginMenu = pluginMenuMap.get(key);

			try {
				MenuConfig config = configInterface.getMenuConfig(this.getObjectId(), pluginMenu.getId());
				config.setName(pluginMenu.getName(request.getLocale()));
				config.setPluginId(pluginMenu.getPluginId());
				config.setDescription(pluginMenu.getDescription(request.getLocale()) != null ? pluginMenu.getDescription(request.getLocale()) : "");
				config.setType(pluginMenu.getMenuType());

				PluginMenuType pluginMenuType = pluginMenuTypeMap.get( pluginMenu.getMenuType() );
				if( pluginMenuType != null ) {
					config.setTypeLabel(pluginMenuType.getName(request.getLocale()));
				} else {
					try {
						// Use default type label.
						config.setTypeLabel(MessageUtil.getMessage(request, "menuType."+ config.getType() +".label"));
					} catch (Exception e) {
						// just use empty type label.
					}
				}

				arrayList.add(config);
			} catch (Exception e) {
				AdminLogger.logError(ApplicationConfig.class, methodName, "Exception: ", e );
			}
		}

		return arrayList;
	}

	private void processMenuConfig(MenuConfig menuConfig, Map<String, PluginMenuType> pluginMenuTypeMap, HttpServletRequest request) {

		// A menu without a type takes it from an ID of the form "Default<type>". For example
		// "DefaultToolbar" gives type "Toolbar". Any other ID gets the empty type, whose label
		// lookup then uses the key "menuType..label".
		if (menuConfig.getType() == null || menuConfig.getType().equals("")) {
			String id = menuConfig.getObjectId();
			if (id != null && id.startsWith("Default")) {
				menuConfig.setType(id.substring("Default".length()));
			} else {
				menuConfig.setType("");
			}
		}

		String typeLabel = "";

		// Plugin-defined types take priority over message-bundle labels. They also stamp the
		// owning plugin ID onto the menu.
		if( pluginMenuTypeMap.containsKey( menuConfig.getType() ) ) {

			// Menu is of a custom type.
			PluginMenuType pluginMenuType = pluginMenuTypeMap.get( menuConfig.getType() );
			typeLabel = pluginMenuType.getName(request.getLocale());
			menuConfig.setPluginId(pluginMenuType.getPluginId());
		} else {
			// Menu is not of a custom type.
			try {
				typeLabel = MessageUtil.getMessage(request, "menuType." + menuConfig.getType() + ".label");
			} catch (Exception e) {
				// just use empty type label
			}
		}

		menuConfig.setTypeLabel(typeLabel);

		// Only menus whose ID starts with "Default" get localized names. If either lookup fails,
		// both name and description stay empty.
		if (menuConfig.getObjectId().startsWith("Default")) {

			String defaultNameLabel = "";
			String defaultDescriptionLabel = "";

			try {
				defaultNameLabel = MessageUtil.getMessage(request, "menu." + menuConfig.getObjectId() + ".name");
				defaultDescriptionLabel = MessageUtil.getMessage(request, "menu." + menuConfig.getObjectId() + ".description");
			} catch (Exception e) {
				// just use empty name
			}

			menuConfig.setName(defaultNameLabel);
			menuConfig.setDescription(defaultDescriptionLabel);
		} 
	}

	/**
	 * Returns an array of menu type IDs.
	 * 
	 * @return an array of menu type IDs
	 */
	public String[] getAllMenuTypeIds() {
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
		Properties defaultProperties = configInterface.getDefaultConfiguration().getProperties(getObjectType() + "." + getObjectId() + ".menuTypeIds");
		return stringToArray(defaultProperties.getProperty("items"));
	}

	/**
	 * Returns a list of the locales supported by IBM Content Navigator.
	 * 
	 * @return a list of the locales supported by IBM Content Navigator.
	 */
	public String[] getLocales() {
		
		// ensures locales list includes the added locales
		String temp = properties.getProperty(LOCALES);
		// Each test looks for the code preceded by a comma, so a code at the very start of the
		// list is not found and is appended again. Example: ",ro" is absent in "ro,en", giving
		// "ro,en,ro".
		if (temp.indexOf(",ro") == -1) {
			// add romanian
			temp = temp + ",ro";
		}
		if (temp.indexOf(",no") == -1) {
			// add norwegian
			temp = temp + ",no";
		}
		if (temp.indexOf(",kk") == -1) {
			// add kazakh
			temp = temp + ",kk";
		}
		if (temp.indexOf(",ca") == -1) {
			// add catalan
			temp = temp + ",ca";
		}
		if (temp.indexOf(",vi") == -1) {
			// add vietnamese
			temp = temp + ",vi";
		}
		if (temp.indexOf(",bg") == -1) {
			// add Bulgarian
			temp = temp + ",bg";
		}
		// Removes the first ",nb" only, three characters. Example: "en,no,nb,pl" becomes
		// "en,no,pl". "nb" as the first entry, with no comma before it, stays.
		int nbIndex = temp.indexOf(",nb");
		if (nbIndex != -1) {
			// remove nb
			temp = temp.substring(0, nbIndex) + temp.substring(nbIndex + 3);
		}
		return stringToArray(temp);
	}

	
	/**
	 * Returns a list of the locales supported the localize feature.
	 * 
	 * @return a list of the locales supported the localize feature
	 */
	public String[] getLocalizeSettings() {
				
		// read from the global default configuration
		Properties defaultProperties = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getProperties(getObjectType() + "." + getObjectId() + ".defaultLocalizedSettings");
		String[] locales = stringToArray(defaultProperties.getProperty("locales"));		
		return locales;	
	}		
		
	/**
	 * Returns a list of plugin configuration IDs
	 * 
	 * @return a list of plugin configuration IDs
	 */
	public String[] getPluginsId() {
		return stringToArray(properties.getProperty(PLUGINS));
	}

	/**
	 * Returns a list of {@link PluginConfig} objects.
	 * 
	 * @return a list of {@link PluginConfig} objects
	 */
	public Collection<PluginConfig> getPluginsList() {
		return getPluginsList(getPluginsId());
	}

	/**
	 * Returns a collection of plugin configuration objects.
	 * 
	 * @return a collection of {@link PluginConfig} objects
	 */
	public Collection<PluginConfig> getPluginsList(String[] ids) {
		return this.getMap(PluginConfig.class, this.getObjectId(), ids, false).values();
	}
	/**
	 * Returns a collection of redaction reason configuration objects.
	 * 
	 * @return a collection of redaction reason configuration objects
	 */
	public Collection<RedactionReasonConfig> getRedactionReasonsList(String[] ids) {
		return this.getMap(RedactionReasonConfig.class, this.getObjectId(), ids, false).values();
	}

	/**
	 * Returns a list of theme configuration IDs
	 * 
	 * @return a list of theme configuration IDs
	 */
	public String[] getThemesId() {
		return stringToArray(properties.getProperty(THEMES));
	}

	/**
	 * Returns a list of admin role configuration IDs
	 * 
	 * @return a list of admin role configuration IDs
	 */
	public String[] getAdminRolesId() {
		return stringToArray(properties.getProperty(ADMIN_ROLES));
	}

	/**
	 * Returns a list of redaction reason configuration IDs
	 * 
	 * @return array of redaction reason configuration IDs
	 */
	public String[] getRedactionReasonsId() {
		return stringToArray(properties.getProperty(REDACTION_REASONS));
	}

	/**
	 * Returns if redaction reasons have been loaded previously
	 * 
	 * @return true if redaction reasons have been loaded
	 */
	public boolean isRedactionReasonsInitialized() {
		// An absent flag reads as false.
		return Boolean.valueOf(properties.getProperty(REDACTION_REASONS_INITIALIZED, "false"));
	}
	
	/**
	 * Sets the RedactionReasonsInitialized flag
	 * 
	 * @param initialized
	 */
	public void setRedactionReasonsInitialized(boolean initialized) {
		properties.setProperty(REDACTION_REASONS_INITIALIZED, Boolean.toString(initialized));
	}
		
	/**
	 * Returns a list of {@link ThemeConfig} objects.
	 * 
	 * @return a list of {@link ThemeConfig} objects
	 */
	public Collection<ThemeConfig> getThemesList() {
		return getThemesList(getThemesId());
	}

	/**
	 * Returns a collection of redaction reasons objects.
	 * 
	 * @return a collection of redaction reasons objects
	 */
	public Collection<RedactionReasonConfig> getRedactionReasonList() {
		return getRedactionReasonList(getRedactionReasonsId());
	}

	/**
	 * Returns a collection of redaction reasons objects.
	 * 
	 * @param ids list of IDs to retrieve
	 * 
	 * @return a collection of redaction reasons objects
	 */
	public Collection<RedactionReasonConfig> getRedactionReasonList(String[] ids) {
		return this.getMap(RedactionReasonConfig.class, this.getObjectId(), ids, false).values();
	}

	/**
	 * Returns a list of {@link AdminRoleConfig} objects.
	 * 
	 * @return a list of {@link AdminRoleConfig} objects
	 */
	public Collection<AdminRoleConfig> getAdminRolesList() {
		return getAdminRoleList(getAdminRolesId());
	}

	/**
	 * Returns a list of {@link AdminRoleConfig} objects.
	 * 
	 * @return a list of {@link AdminRoleConfig} objects
	 */
	public Collection<AdminRoleConfig> getAdminRoleList(String[] ids) {
		// Admin roles are the only lookup here that passes true to getMap.
		return this.getMap(AdminRoleConfig.class, this.getObjectId(), ids, true).values();
	}

	/**
	 * Returns a list of {@link ThemeConfig} objects for the given IDs.
	 * 
	 * @return a list of {@link ThemeConfig} objects
	 */
	public Collection<ThemeConfig> getThemesList(String[] ids) {
		return this.getMap(ThemeConfig.class, this.getObjectId(), ids, false).values();
	}

	/**
	 * Returns the default desktop configuration object.
	 * 
	 * @return the default desktop configuration object
	 */
	public DesktopConfig getDesktop() {
		DesktopConfig desktop = null;
		try {
			// Any failure, including an unset default desktop name, yields null.
			desktop = GlobalConfigHelper.getConfigInterface().getDesktopConfig(this.getObjectId(), this.getDesktopName());
		} catch (Exception e) {
		}
		return desktop;
	}

	/**
	 * Returns the default desktop.
	 * 
	 * @return the default desktop
	 */
	public String getDesktopName() {
		return properties.getProperty(DESKTOP);
	}

	/**
	 * Sets the default desktop.
	 * 
	 * @param desktop  the desktop to set as default for this Navigator application
	 */
	public void setDesktopName(String desktop) {
		properties.setProperty(DESKTOP, desktop);
	}

	/**
	 * Returns the encryption key for the application server.
	 * 
	 * @return  the encryption key for the application server
	 */
	public String getEncryptionKey() {
		return properties.getProperty(ENCRYPTION_KEY);
	}
	
	/**
	 * Sets the encryption key for the application server.
	 * 
	 * @param key  the encryption key for the application server
	 */
	public void setEncryptionKey(String key) {
		properties.setProperty(ENCRYPTION_KEY, key);
	}
	
	public String getApplicationVersion() {
		return getPropertyValue(APPLICATION_VERSION);
	}
	
	public void setApplicationVersion(String version) {
		properties.setProperty(APPLICATION_VERSION, version);
	}
	
	/**
	 * Retrieve the settings configuration
	 *
	 * @return the settings configuration object
	 */
	public SettingsConfig getSettingsConfig() {
		SettingsConfig config = null;
		try {
			// Returns null when the settings cannot be loaded. Callers in this class check for
			// null.
			config = GlobalConfigHelper.getConfigInterface().getSettingsConfig(this.getObjectId());
		} catch (ConfigurationException e) {
		} catch (MissingValueException e) {
		}
		return config;
	}
	
	/**
	 * Retrieve the sync configuration
	 *
	 * @return the sync configuration object
	 */
	public SyncConfig getSyncConfig() {
		SyncConfig config = null;
		try {
			// Returns null when the sync configuration cannot be loaded.
			config = GlobalConfigHelper.getConfigInterface().getSyncConfig(this.getObjectId());
		} catch (ConfigurationException e) {
		} catch (MissingValueException e) {
		}
		return config;
	}

	public Collection<IconStatusConfig> getIconStatusList() {
		// Section is "settings.<id>.iconStatus"; its "items" property lists the icon status ids.
		Properties defaultProperties = GlobalConfigHelper.getConfigInterface(getTenantId()).getDefaultConfiguration().getProperties("settings." + this.getObjectId() + ".iconStatus");
		String[] iconStatusIds = stringToArray(defaultProperties.getProperty("items"));
		Map <String, IconStatusConfig> iconStatusMap = this.getMap(IconStatusConfig.class, getObjectId(), iconStatusIds, false);
		return iconStatusMap.values();
	}
	
	
	/**
	 * Gets the default viewer definition list from default configuration.
	 * 
	 * @return the list of viewer definitions
	 */
	public List<ViewerDefConfig> getDefaultViewerDefs() {
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();

		ArrayList<String> viewerDefIds = new ArrayList<String>();
		Iterator<?> iterator = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getKeys(VIEWERDEF_PREFIX);
		int offset = VIEWERDEF_PREFIX.length() + 1;
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			viewerDefIds.add(key.substring(offset));
		}

		// create viewer list
		List<ViewerDefConfig> list = new ArrayList<ViewerDefConfig>();
		for (String id : viewerDefIds) {
			// Empty IDs are skipped. Definitions that fail to load are logged and left out of the
			// list.
			if (id != null && id.length() > 0) {
				try {
					list.add(configInterface.getDefaultConfiguration(ViewerDefConfig.class, "navigator", id, false));	
				} catch (Exception ex) {
					Logger.logError(this, "getDefaultViewerDefs", ex, "Viewer def not found: {0}", id);
				}
			}
		}
		// sort the list
		Collections.sort(list, new Comparator() {
			public int compare(Object object1, Object object2) {
				ViewerDefConfig item1 = (ViewerDefConfig) object1;
				ViewerDefConfig item2 = (ViewerDefConfig) object2;
				return item1.getLabel().compareToIgnoreCase(item2.getLabel());
			}
		});
		
		return list;
	}

	/**
	 * Gets the desktop settings list from default configuration.
	 * 
	 * @return the default desktop settings
	 */
	Properties getDefaultDesktopSettings() {
		Properties props = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getProperties(
				getObjectType() + "." + getObjectId() + ".defaultDesktopSettings");
		// ensure proper separators
		replaceListSeparators(props);
		return props;
	}

	/**
	 * Gets the fixed desktop properties.
	 * 
	 * @return the fixed properties
	 */
	Properties getFixedDesktopProperties() {
		Properties props = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getProperties(
				getObjectType() + "." + getObjectId() + ".fixedDesktopProperties");
		// ensure proper separators
		replaceListSeparators(props);
		return props;
	}
	
	/**
	 * Gets the fixed repository properties.
	 * 
	 * @return the fixed properties
	 */
	Properties getFixedRepositoryProperties() {
		Properties props = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getProperties(
				getObjectType() + "." + getObjectId() + ".fixedRepositoryProperties");
		// ensure proper separators
		replaceListSeparators(props);
		return props;
	}

	/**
	 * Gets the fixed settings properties.
	 * 
	 * @return the fixed properties
	 */
	Properties getFixedSettingsProperties() {
		Properties props = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getProperties(
				getObjectType() + "." + getObjectId() + ".fixedSettingsProperties");
		// ensure proper separators
		replaceListSeparators(props);
		return props;
	}
	

	/**
	 * Gets the list of system defined viewers from the default configuration.
	 */
	String getDefinedViewerIds() {
		ArrayList<String> viewerIds = new ArrayList<String>();
		Iterator<?> iterator = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getKeys(VIEWER_PREFIX);
		// The offset also skips the dot after the prefix. For example "viewer.navigator.x" gives
		// "x".
		int offset = VIEWER_PREFIX.length() + 1;
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			viewerIds.add(key.substring(offset));
		}
		
		return arrayToString(viewerIds);
	}
	
	
	/**
	 * Gets the list of system defined servers from the default configuration.
	 */
	String[] getDefinedServerIds() {
		ArrayList<String> serverIds = new ArrayList<String>();
		Iterator<?> iterator = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration().getKeys(SERVER_PREFIX);
		// The offset also skips the dot after the prefix. For example "server.navigator.box" gives
		// "box".
		int offset = SERVER_PREFIX.length() + 1;
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			serverIds.add(key.substring(offset));
		}
		
		return serverIds.toArray(new String[serverIds.size()]);
	}

	/**
	 * Checks if the user is an admin user.
	 * 
	 * @param userId
	 *            the user to look up
	 * 
	 * @return
	 *            true if the user is an administrative user
	 */
	public boolean checkAdminAccessForUser(String userId) {
		String methodName = "checkAdminAccessForUser";

		boolean isAdminUser = false;
		if (userId != null && !userId.isEmpty()) {
			// In multi-tenancy the request context decides, not the configured lists. An empty
			// tenant ID means global admin access is checked, otherwise tenant admin access.
			if( SystemProperties.singleton().multiTenancyEnabled() ) {
				if( NavigatorContext.instance().tenantId().isEmpty() ) {
					isAdminUser = NavigatorContext.instance().globalAdminAccessAuthorized();
				} else {
					isAdminUser = NavigatorContext.instance().tenantAdminAccessAuthorized();
				}
			} else {
				SettingsConfig config = getSettingsConfig();
				if (config != null) {
					List<String> adminUsers = config.getAdminUsersList();
					Logger.logDebug(ApplicationConfig.class, methodName,
							"adminUsers defined in the config=" + adminUsers);
					if (adminUsers != null && !adminUsers.isEmpty()) {
						isAdminUser = containsIgnoreCase(adminUsers, userId);
					}

					// The LDAP group is consulted only when the user is not in the admin list. It
					// also needs the setting and the system property to allow it. LDAP errors are
					// logged and leave the user as non-admin.
					if (!isAdminUser && config.getAdminLdapGroupEnabled() && isEnableLdapAdminGroupPlugin()) {
						Logger.logDebug(this, methodName, "not in admin list, ldap admin group is enabled.");
						try {
							isAdminUser = LdapUtil.isUserIsInAdminGroup(userId);
						} catch (Exception e) {
							Logger.logError(this, methodName, "Error in searching LDAP to find admin group.", e);
						}
					}
				}
			}
		}
		return isAdminUser;
	}

	/**
	 * If the user is an admin user return the user name as configured
	 * 
	 * @param userId
	 *            the user to look up
	 * 
	 * @return
	 *            the matching admin user name, or null if the user is not an administrative user
	 */
	public String getMatchingAdminUserName(String userId) {
		String methodName = "getMatchingAdminUserName";

		if (userId != null && !userId.isEmpty()) {
			if( SystemProperties.singleton().multiTenancyEnabled() ) {
				// for multi-tenancy return just the name
				if( NavigatorContext.instance().tenantId().isEmpty() ) {
					if( NavigatorContext.instance().globalAdminAccessAuthorized() ) {
						return userId;
					}
				} else {
					if( NavigatorContext.instance().tenantAdminAccessAuthorized() ) {
						return userId;
					}
				}
			} else {
				SettingsConfig config = getSettingsConfig();
				if (config != null) {
					List<String> adminUsers = config.getAdminUsersList();
					AdminLogger.logDebug(ApplicationConfig.class, methodName, "adminUsers defined in the config=" + adminUsers);
					if (adminUsers != null && !adminUsers.isEmpty()) {
						return _getMatchedIgnoreCase(adminUsers, userId);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * If the user is a limited admin user return the user name as configured
	 * 
	 * @param userId
	 *            the user to look up
	 * 
	 * @return
	 *            the matching limited admin user name, or null if the user is not a limited administrative user
	 */
	public String getMatchingLimitedAdminUserName(String userId) {
		String methodName = "getMatchingAdminUserName";

		if (userId != null && !userId.isEmpty()) {
			SettingsConfig config = getSettingsConfig();
			ArrayList<PluginConfig> pluginConfigs = new ArrayList<PluginConfig>(this.getPluginsList(new String[] { "LimitedAdminPlugin" }));
			// The limited admin list applies only while the "LimitedAdminPlugin" config is enabled
			// and still carries the name "Limited Admin Plug-in". A renamed plugin turns this
			// lookup off.
			if ((config != null) && (pluginConfigs != null && pluginConfigs.size() > 0)) {
				PluginConfig pluginCfg = pluginConfigs.get(0);
				
				// Check if the LimitedAdminPlugin is enabled and has been not renamed.
				if (pluginCfg.getPropertyValue("enabled") != null && 
					pluginCfg.getPropertyValue("enabled").equalsIgnoreCase("true") &&
					pluginCfg.getPropertyValue("name") != null &&
					pluginCfg.getPropertyValue("name").equalsIgnoreCase("Limited Admin Plug-in")) {
					List<String> limitedAdminUsers = config.getLimitedAdminUsersList();
					AdminLogger.logDebug(ApplicationConfig.class, methodName, "limitedAdminUsers defined in the config=" + limitedAdminUsers);
					if (limitedAdminUsers != null && !limitedAdminUsers.isEmpty()) {
						return _getMatchedIgnoreCase(limitedAdminUsers, userId);
					}
				}
			}
		}
		
		return null;
	}

	public boolean containsIgnoreCase(List<String> names, String name) {
		return _getMatchedIgnoreCase(names, name) != null;
	}

	/**
	 * Matches a user name against a configured list and returns the list entry as it is spelled
	 * there, not the input. Comparison is case-insensitive. A full match is tried first on each
	 * entry, then the name portions. A later entry that matches in full can lose to an earlier
	 * entry that matched only a portion.
	 */
	private String _getMatchedIgnoreCase(List<String> names, String name) {
		String methodName = "_getMatchedIgnoreCase";

		String nameLC = name.toLowerCase();
		String userNameLC = Util.getUserNameFromPrincipalName(nameLC);
		String shortNameFromPrincipal = null;
		// The short name is the first token before "@". For example "user1@realm" gives "user1". A
		// leading "@" is skipped by the tokenizer, so "@realm" gives "realm".
		if (userNameLC.contains("@")) {
			StringTokenizer st = new StringTokenizer(userNameLC, "@");
			shortNameFromPrincipal = (String) st.nextElement();
		}

		String nameWithoutRealm = null;
		// The text after the last "/" is used. For example "dom/sub/user1" gives "user1". A
		// trailing "/" gives an empty string, which only matches an empty list entry.
		if (userNameLC.contains("/")) {
			nameWithoutRealm = userNameLC.substring(userNameLC.lastIndexOf("/") + 1, userNameLC.length());
			AdminLogger.logDebug(ApplicationConfig.class, methodName, "nameWithoutRealm: " + nameWithoutRealm);
		}

		for (Iterator<String> it = names.iterator(); it.hasNext();) {
			String listName = it.next();
			String listNameLC = listName.toLowerCase();
			if (listNameLC.equals(nameLC)) { // match complete name
				AdminLogger.logDebug(ApplicationConfig.class, methodName, "User \"" + name + "\" is an administrator (fully matched admin name \"" + listName + "\")");
				return listName;
			}
			if (listNameLC.equals(userNameLC) || (shortNameFromPrincipal != null && listNameLC.equals(shortNameFromPrincipal))
					|| (nameWithoutRealm != null && listNameLC.equals(nameWithoutRealm))) {
				// match name portion of principal
				// match name portion without realm
				AdminLogger.logDebug(ApplicationConfig.class, methodName,
						"User \"" + name + "\" is an administrator (user name portion matched admin name \"" + listName + "\")");
				return listName;
			}
		}

		AdminLogger.logDebug(ApplicationConfig.class, methodName, "User " + name + " is not an administrator");
		return null;
	}

	/**
	 * Check if a user might be an administrative user
	 * 
	 * @param name
	 *            the user name to be checked
	 * 
	 * @return
	 *            true if the user might be an administrative user
	 */
	public boolean checkPotentialAdminUser(String name) {
		String methodName = "checkPotentialAdminUser";

		// Unlike checkAdminAccessForUser, there is no LDAP group fallback here. In single-tenant
		// mode only the configured admin list is searched.
		if (name != null && !name.isEmpty()) {
			if( SystemProperties.singleton().multiTenancyEnabled() ) {
				if( NavigatorContext.instance().tenantId().isEmpty() ) {
					return NavigatorContext.instance().globalAdminAccessAuthorized();
				} else {
					return NavigatorContext.instance().tenantAdminAccessAuthorized();
				}
			} else {
				SettingsConfig config = getSettingsConfig();
				if (config != null) {
					List<String> adminUsers = config.getAdminUsersList();
					Logger.logDebug(ApplicationConfig.class, methodName, "adminUsers defined in the config=" + adminUsers);
					if (adminUsers != null && !adminUsers.isEmpty()) {
						return namesContainName(adminUsers, name);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * This is a looser test than _getMatchedIgnoreCase. Each variant is checked with contains(),
	 * so a configured "user10" counts for "user1". Without "@" or "/" every variant equals the
	 * whole lowered name. The result only means "might be an admin".
	 */
	public boolean namesContainName(List<String> names, String name) {
		String methodName = "namesContainName";
		
		String nameLC = name.toLowerCase();
		String shortNameFromPrincipal = nameLC;
		String nameWithoutRealm = nameLC;
		// Only the part before the first "@" is kept. For example "user1@realm" is checked as
		// "user1".
		if (nameLC.contains("@")) {
			StringTokenizer st = new StringTokenizer(nameLC, "@");
			shortNameFromPrincipal = (String)st.nextElement();
		}
		if (nameLC.contains("/")) {
			nameWithoutRealm = nameLC.substring(nameLC.lastIndexOf("/")+1, nameLC.length());
			AdminLogger.logDebug(ApplicationConfig.class, methodName, "nameWithoutRealm: " + nameWithoutRealm);
		}
		
		Iterator<String> it = names.iterator();
		while (it.hasNext()) {
			String listName = it.next().toLowerCase();
			String listNameLC = listName.toLowerCase();
			
			if (listNameLC.contains(nameLC)
				|| listNameLC.contains(shortNameFromPrincipal)
				|| listNameLC.contains(nameWithoutRealm)
				) {
				AdminLogger.logDebug(ApplicationConfig.class, methodName, "User \"" + name + "\" might be an administrator (found in administrator name \"" + listName + "\")");
				return true;
			}
		}
		
		AdminLogger.logDebug(ApplicationConfig.class, methodName,"User " + name + " is not an administrator");
		return false;
	}
	
	/**
	 * Exports the desktop configuration properties.
	 * 
	 * @param request  the {@link HttpServletRequest} object for this request
	 * @param osw  the output stream writer
	 * @param desktopIds  the list of desktops to export
	 * @param repositoryIds  the list of repositories to export
	 * @param pluginIds  the list of plugins to export
	 * @param includeSecurity true to include the desktop security settings
	 * 
	 * @throws Exception
	 */
	public void exportDesktops(HttpServletRequest request, OutputStreamWriter osw, String[] desktopIds, String[] repositoryIds, String[] pluginIds, boolean includeSecurity) throws Exception {
		
		Collection<DesktopConfig> desktops = getDesktopList(request, desktopIds);
		String appName = request.getParameter("application");
		// Only null falls back to "navigator" here. An empty parameter is passed on as it is.
		appName = appName == null ? "navigator" : appName;
		
		// export the custom menus associated with this set of desktops.
		exportCustomMenus(request, osw, desktops);

		// export the custom viewers associated with this set of desktops.
		exportCustomViewer(request, osw, desktops);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
		// output data
		for (DesktopConfig desktop : desktops) {
			// The "admin" desktop is written without interface text, features or security. Its
			// repository filtering and dump still happen below.
			if (!desktop.getObjectId().equalsIgnoreCase("admin")) {
				// Exported copies never carry the default flag. "yes" in any case is rewritten to
				// "No".
				if (desktop.getDefault() != null && desktop.getDefault().equalsIgnoreCase("yes")) {
					desktop.setDefault("No");
				}
				desktop.exportInterfaceText(appName, osw);
				desktop.exportMobileFeature(appName, osw);
				desktop.exportDesktopFeatures(appName, osw);
				if (includeSecurity) {
					// export the security only if the desktop authenticates against an exported repository
					Constants.AuthenticationType at = desktop.getAuthenticationType();
					// Security is exported only for repository authentication. The desktop's
					// default repository must also be among the exported repository IDs.
					if (at == Constants.AuthenticationType.REPOSITORY) {
						if (repositoryIds.length > 0) {
							String repositoryId = desktop.getDefaultRepositoryId();
							if (repositoryId != null && findId(repositoryId, repositoryIds) != null) {
								desktop.exportSecurity(appName, osw);
							}
						}
					}
				}
			}
			// The desktop's repository list is narrowed to the repositories being exported before
			// dumping.
			String[] filteredIds = filterIds(desktop.getRepositoriesId(), repositoryIds);
			desktop.setRepositoriesId(filteredIds);
			desktop.dump(osw);
			// remove desktop objects from the cache 
			configInterface.removeConfigurationFromCache(desktop);
		}
	}
	
	private String findId(String findMe, String[] ids) {
		for ( String id : ids) {
			if (id != null && id.equals(findMe)) {
				// Null entries in ids are skipped. The match is exact and case-sensitive.
				return id;
			}
		}
		return null;
	}
	/**
	 * Export repositories.
	 * 
	 * @param request
	 * @param osw
	 * @param repositoryIds
	 * 
	 * @throws Exception
	 */
	public void exportRepositories(HttpServletRequest request, OutputStreamWriter osw,  String[] repositoryIds) throws Exception {
		Collection<RepositoryConfig> repositories = getRepositoriesList(repositoryIds);
		
		for (RepositoryConfig repository : repositories) {
			repository.exportPropertiesMapping(getObjectId(), osw, repository);
			repository.dump(osw);
		}
	}
	
	/**
	 * Exports custom menus defined for the desktops
	 * 
	 * @param request
	 * @param osw
	 * @param desktops
	 * @throws Exception
	 */
	private void exportCustomMenus(HttpServletRequest request, OutputStreamWriter osw, Collection<DesktopConfig> desktops) throws Exception {
		
		Collection<MenuConfig> menus = getMenusList(request);
		Configuration config = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration();
		String key = null;
		for (MenuConfig menuConfig : menus) {
			// exclude customized default menus
			key = menuConfig.getKey();
			// Exported are only menus that are not default menus and have no entry in the default
			// configuration. They must also be referenced by one of the exported desktops.
			if (!menuConfig.defaultMenu() && !config.containsKey(key) && findInDesktop(key, desktops)) {
				// export only associated with the list of desktops
				exportMenu(request, osw, menuConfig, config);
			}
		}
	}
	
	private void exportMenu(HttpServletRequest request,
			OutputStreamWriter osw, MenuConfig menuConfig, Configuration config) throws Exception {
		// export any submenus
		if (menuConfig.getItems() != null && menuConfig.getItems().length > 0) {
			try {
				menuConfig.loadSubMenus(request, menuConfig.getId());
				List<MenuConfig> subMenus = menuConfig.getSubMenus();
				for ( MenuConfig menu : subMenus) {
					exportMenu(request, osw, menu, config);
				}
			} catch (MissingValueException mve) {
				AdminLogger.logError(ApplicationConfig.class, "exportMenu", "MVException: ", mve );
			} catch (ConfigurationException ce) {
				AdminLogger.logError(ApplicationConfig.class, "exportMenu", "Config Exception: ", ce );
			}
		}
		// need to check again
		String key = menuConfig.getKey();
		// isNew() keeps menus that were never stored out of the export.
		if (!menuConfig.defaultMenu() && !config.containsKey(key) && !menuConfig.isNew()) {
			menuConfig.dump(osw);
		}
	}
	
	/**
	 * Export all the customized viewers for a desktop
	 * 
	 * @param request
	 * 
	 * @param osw
	 * @param desktops
	 * @throws Exception
	 */
	private void exportCustomViewer (HttpServletRequest request, OutputStreamWriter osw, Collection<DesktopConfig> desktops) throws Exception { 

		Collection<ViewerConfig> viewers = getViewersList(request);
		Configuration config = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration();
		String key = null;
		for (ViewerConfig viewerConfig : viewers) {
			key = viewerConfig.getKey();
			if (!config.containsKey(key) && findViewerInDesktop(key, desktops)) {
				viewerConfig.dump(osw);
				for (ViewerMappingConfig viewerMapping : viewerConfig.getViewerMappingList()) {
					viewerMapping.dump(osw);
				}
			}
		}
	}

	/**
	 * Export admin roles.
	 * 
	 * @param request
	 * @param osw
	 * @param roleIds
	 * 
	 * @throws Exception
	 */
	public void exportAdminRoles(HttpServletRequest request, OutputStreamWriter osw, String[] roleIds) throws Exception {
		// The output holds only the requested role IDs.
		Collection<AdminRoleConfig> plugins = getAdminRoleList(roleIds);
		ConfigurationObject.writeConfigurationToFile(osw, plugins);
	}
	
	/**
	 * Export redaction reasons
	 * 
	 * @param request
	 * @param osw
	 * @param reasonIds
	 * 
	 * @throws Exception
	 */
	public void exportRedactionReasons(HttpServletRequest request, OutputStreamWriter osw, String[] reasonIds) throws Exception {
		Collection<RedactionReasonConfig> plugins = getRedactionReasonsList(reasonIds);
		ConfigurationObject.writeConfigurationToFile(osw, plugins);
	}
	
	/**
	 * Export plugins.
	 * 
	 * @param request
	 * @param osw
	 * @param pluginIds
	 * 
	 * @throws Exception
	 */
	public void exportPlugins(HttpServletRequest request, OutputStreamWriter osw, String[] pluginIds) throws Exception {
		Collection<PluginConfig> plugins = getPluginsList(pluginIds);
		ConfigurationObject.writeConfigurationToFile(osw, plugins);
	}
	
	/**
	 * Export themes.
	 * 
	 * @param request
	 * @param osw
	 * @param themeIds
	 * 
	 * @throws Exception
	 */
	public void exportThemes(HttpServletRequest request, OutputStreamWriter osw, String[] themeIds) throws Exception {
		Collection<ThemeConfig> themes = getThemesList(themeIds);
		ConfigurationObject.writeConfigurationToFile(osw, themes);
	}
	
	/**
	 * Determine if the viewer is used by any selected desktop for export
	 * 
	 * @param key
	 * @param desktops
	 * @return
	 */
	private boolean findViewerInDesktop(String key, Collection<DesktopConfig> desktops) {
		for (DesktopConfig desktop : desktops) {
			String viewers = desktop.getViewer();
			// The viewer ID is the key with its first two segments removed. For example
			// "a.b.my.viewer" gives "my.viewer". It is then found by substring in the desktop's
			// viewer value.
			String[] keys = key.split("\\.");
			String id = StringUtils.join(Arrays.copyOfRange(keys, 2, keys.length), '.');
			if (viewers.indexOf(id) > -1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determine if the menu is used by any selected desktop for export
	 * 
	 * @param key
	 * @param desktops
	 * @return
	 * @throws Exception
	 */
	private boolean findInDesktop(String key, Collection<DesktopConfig> desktops) throws Exception {
		Configuration config = GlobalConfigHelper.getConfigInterface().getConfiguration();
		for (DesktopConfig desktop : desktops) {
			desktop.getViewer();
			Properties properties = config.getProperties(desktop.getKey());
			String desktopInString = propertiesToString(properties);
			String[] keys = key.split("\\.");
			
			// Only the third dot-separated segment of the menu key is searched for, as a substring
			// of the desktop's whole property text. For "a.b.c.d" that is "c".
			if (desktopInString.indexOf(keys[2]) > -1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Filter out the old ids not found in the base ids
	 * 
	 * @param oldIds
	 * @param baseIds
	 * @return
	 */
	private String[] filterIds(String[] oldIds, String[] baseIds) {
		String[] result = new String[oldIds.length];
		int i = 0;
		for (String id : oldIds) {
			for (String baseId : baseIds) {
				if (baseId.equals(id)) {
					result[i++] = id;
				}
			}
		}
		return Arrays.copyOf(result, i);
	}
	
    /**
     * Test to determine if the current user is in the admin group.
     * 
     * @param request 
     * @param appName 
     * 
     * @return
     *         true if the user is in the admin group
     */
    public static boolean isAdminUser(HttpServletRequest request, String appName, String userId) {
    	boolean isAdminUsers = getAdminUser(request, appName, userId) != null;
        return isAdminUsers;
    }
    
    /**
     * Checks if plugin enabled LDAP admin group.
     * 
     * @return true if plugin enable ldap admin group, otherwise false
     */
    public static boolean isEnableLdapAdminGroupPlugin() {
    	String methodName = "isEnableLdapAdminGroupPlugin";
    	// Defaults to enabled. Only the system property EnableLDAPAdminGroup set to "false", in
    	// any case, turns the LDAP admin group check off.
    	boolean result = true;
    	try {
    	// the LDAP admin group can be disabled by a system property
    	String isEnableStr = System.getProperty("EnableLDAPAdminGroup");
    	if ("false".equalsIgnoreCase(isEnableStr)) {
    		result = false;
    	}
    	} catch (Exception e) {
    		Logger.logError(ApplicationConfig.class, methodName, "Find installed plugin failed." ,e);
    	}
    	return result;
    }
    
    /**
     * Lookup order is the app's admin list, then its limited-admin list, then the LDAP admin
     * group. The LDAP group is checked against the "navigator" application's settings whatever
     * appName is. Any Throwable is logged and gives null.
     */
    public static String getAdminUser(HttpServletRequest request, String appName, String userId) {
        String methodName = "getAdminUser";
        String adminUser = null;
        
        try {
        	// appName falls back to the request parameter, then to "navigator". A null request
        	// reaches getAppNameFromRequest and throws, which the catch below turns into a null
        	// result.
        	if (appName == null || appName.isEmpty()) {
        		appName = getAppNameFromRequest(request);
        		if (appName == null || appName.isEmpty()) {
        			appName = "navigator";
        		}
        	}
        	ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
	        ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);
	        adminUser = appConfig.getMatchingAdminUserName(userId);
	        if (adminUser == null) {
		        adminUser = appConfig.getMatchingLimitedAdminUserName(userId);
	        }
	        if (adminUser == null) {
		        // Test if ldap admin group enabled
	        	HttpSession session = request != null ? request.getSession() : null;
	        	try {
			        appConfig = configInterface.getApplicationConfig("navigator");
	        		SettingsConfig settingsConfig = appConfig.getSettingsConfig();
	        		if (settingsConfig.getAdminLdapGroupEnabled() && isEnableLdapAdminGroupPlugin()) {
	        			Logger.logDebug(ApplicationConfig.class, methodName, session, "login user id is not in admin list, ldap admin group is enabled.");
	        			Logger.logDebug(ApplicationConfig.class, methodName, session, "user id:" + userId );
	        			boolean isAdminUsers = LdapUtil.isUserIsInAdminGroup(userId);
	        			Logger.logDebug(ApplicationConfig.class, methodName, session, "is user id in admin group? :" + isAdminUsers );
		        		if (isAdminUsers) {
		        			// Truncate user name to the part after the last "/".
		        			adminUser = userId;
		        			// The name is truncated only when something follows a "/". For example
		        			// "o=org/user1" gives "user1", while "user1/" is returned whole.
		        			if (adminUser.indexOf("/") > -1 && adminUser.length() > (adminUser.indexOf("/") + 1)) {
		        				adminUser = adminUser.substring(adminUser.lastIndexOf("/") + 1);
		        			}
		            	}
	        		} 
	        	} catch (Exception e) {
	        		Logger.logError(ApplicationConfig.class, methodName, session, "Error in searching LDAP to find admin group.", e);
	        	}
	        }
        } catch (Throwable e) {
        	if (request != null) {
        		Logger.logError(Config.class, methodName, request,
        				"Application not found, Name = " + appName, e);
        	} else {
        		AdminLogger.logError(Config.class, methodName,
        				"Application not found, Name = " + appName, e);
        	}
        }

        return adminUser;
    }
    
    @SuppressSecurityTrace
    private static String getAppNameFromRequest(HttpServletRequest request) {
    	return request.getParameter("application");
    }
    
    /**
     * Test if the user might belong to the admin group
     * 
     * @param request
     * @param appName
     * 
     * @return
     *         true if the user might belong to the admin group.
     */
    public static boolean potentialAdminUser(HttpServletRequest request, String appName, String userId) {
        String methodName = "potentialAdminUser";
        boolean mightBeAdmin = false;
        try {
        	if (appName == null || appName.isEmpty()) {
        		appName = request.getParameter("application");
    			if (appName == null || appName.isEmpty()) {
    				appName = "navigator";
    			}
        	}
	        ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface().getApplicationConfig(appName);
	        mightBeAdmin = appConfig.checkPotentialAdminUser(userId);
        } catch (Throwable e) {
        	if (request != null) {
        		Logger.logError(Config.class, methodName, request,
        				"Application not found, Name = " + appName, e);
        	} else {
        		AdminLogger.logError(Config.class, methodName,
        				"Application not found, Name = " + appName, e);
        	}
        }
        return mightBeAdmin;
    }
    
	/** 
	 * Merges tenant configurable properties from tenant template.
	 * 
	 * @param fromConfig
	 */
	void mergeFromConfig(ApplicationConfig fromConfig) {
		if (fromConfig != null) {
			// set the following values...
			setPluginsId(fromConfig.getPluginsId());
			setRedactionReasonsId(fromConfig.getRedactionReasonsId());
			setAdminRolesId(fromConfig.getAdminRolesId());
			// Tenants never inherit the template's server list. They always get the system-defined
			// servers.
			setServersId(getDefinedServerIds());
			String[] viewers = getViewersId();
			// Viewers are filled only when the tenant has none, so a tenant's own viewer list is
			// kept.
			if (viewers == null || viewers.length == 0) {
				// set viewers if missing
				setViewersId(stringToArray(getDefinedViewerIds()));
			}
			setObjectExpiration(fromConfig.getObjectExpiration());
			setThreadSleepTime(fromConfig.getThreadSleepTime());
			// Copying the template's version makes load() skip the version upgrade for tenant
			// configs. That upgrade is what would re-add the default themes filtered out below.
			setApplicationVersion(fromConfig.getApplicationVersion()); // use the tenant template value so load() does not update the version
			fromTenant = true;
			String[] themeIds = getThemesId();
			if (themeIds != null) {
				// Default themes are stripped from a tenant's theme list. Only additional themes
				// stay stored per tenant.
				themeIds = Arrays.stream(themeIds)
						.filter(theme -> !DEFAULT_THEMES.contains(theme)).toArray(String[]::new);
				setThemesId(themeIds);
			}
		}
	}

	/** 
	 * Resets non tenant configuration settings to be removed.
	 */
	@Override
	protected void resetNonTenantSettings() throws ConfigurationException {
		// Only objects merged from a tenant template are reset. fromTenant is set in
		// mergeFromConfig.
		if (fromTenant) {
			setPluginsId(new String[0]);
			setRedactionReasonsId(new String[0]);
			setAdminRolesId(new String[0]);
			setServersId(getDefinedServerIds());
		}
	}
	
	
}
