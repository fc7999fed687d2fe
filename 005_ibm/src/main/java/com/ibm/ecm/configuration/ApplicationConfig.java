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
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class models an application in the configuration.
 * <p />
 * <b>Properties</b><br />
 * <table border="1" cellspacing="0" cellpadding="4" valign="top">
 * <tr>
 * <th align="left" valign="top">key name</th>
 * <th align="left" valign="top">type</th>
 * <th align="left" valign="top">description</th>
 * </tr>
 * <tr>
 * <td valign="top">plugins</td>
 * <td valign="top">string[]</td>
 * <td valign="top">List of IDs of plugins that are enabled for this application</td>
 * </tr>
 * <tr>
 * <td valign="top">themes</td>
 * <td valign="top">string[]</td>
 * <td valign="top">List of IDs of themes that are enabled for this application</td>
 * </tr>
 * <tr>
 * <td valign="top">menus</td>
 * <td valign="top">string[]</td>
 * <td valign="top">List of IDs of menus that are enabled for this application</td>
 * <tr>
 * <td valign="top">desktops</td>
 * <td valign="top">string[]</td>
 * <td valign="top">List of IDs of {@link DesktopConfig desktops} that belong to this application</td>
 * </tr>
 * <tr>
 * <td valign="top">repositories</td>
 * <td valign="top">string[]</td>
 * <td valign="top">List of IDs of {@link RepositoryConfig repositories} that belong to this
 * application</td>
 * </tr>
 * <tr>
 * <td valign="top">viewers</td>
 * <td valign="top">string[]</td>
 * <td valign="top">List of IDs of {@link ViewerConfig viewers} that belong to this application</td>
 * </tr>
 * <tr>
 * <td valign="top">locales</td>
 * <td valign="top">string[]</td>
 * <td valign="top">List of language codes of locales that are enabled for this application</td>
 * </tr>
 * <tr>
 * <td valign="top">desktop</td>
 * <td valign="top">string</td>
 * <td valign="top">ID of the default desktop for this application</td>
 * </tr>
 * <tr>
 * <td valign="top">threadSleepTime</td>
 * <td valign="top">int</td>
 * <td valign="top">Number of seconds between checks for whether the object cache needs cleaning.<br />
 * A value of 0 means never wake up, and eventually there will be a task clean event in the queue.
 * <br />
 * A value of -1 means don't perform a task clean, continuously ask the queue for next task to
 * perform. This consumes CPU cycles, but it will do a clean as soon as a new object shows up in the
 * queue.</td>
 * </tr>
 * <tr>
 * <td valign="top">objectExpiration</td>
 * <td valign="top">int</td>
 * <td valign="top">number of seconds after object last used before it should be cleaned out of
 * cache. 0 means clean out once in a while, regardless of whether used or not. -1 means do not
 * clean them up, unless you have to based on lack of memory. Any other positive value means how
 * many seconds after last use and you must check for clean up (not 100% sure when check will occur,
 * but it should not occur before the value you give specifies)</td>
 * </tbody>
 * </table>
 * 
 * @see ConfigurationObject
 */
public class ApplicationConfig extends ConfigurationObject implements Serializable{
	private final static long serialVersionUID = -1357991944761703129L;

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
	

	
	/**
	 * Read-only defaults for properties with no stored value. Note that "nb" is in the default
	 * locale list, and getLocales() strips it again.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() { 
		private static final long serialVersionUID = 246656145L;{
			put(THREAD_SLEEP_TIME, "5");
			put(OBJECT_EXPIRATION, "5");
			put(REDACTION_REASONS_INITIALIZED, "false");
			put(APPLICATION_VERSION, "3.0.3");
			put(LOCALES, "ar,bg,ca,cs,da,de,el,en,en_CA,en_GB,es,fi,fr,fr_CA,he,hr,hu,it,ja,kk,ko,nl,no,nb,pl,pt,pt_BR,ru,ro,sk,sl,sv,th,tr,zh_CN,zh_TW,vi");
		}});
	

	public ApplicationConfig(Configuration configuration, String idPrefix, String id) {
    super( configuration, idPrefix, id );
  }

	public void load(){
		// The defaults map is in place before super.load() runs, so default lookups made during
		// that call see these values.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
		String methodName = "load";
		if (isNew() && getKey() != null && getKey().equals("application.navigator")){
			AdminLogger.logWarning(this, methodName, "key missing... key =  "+ getKey());
			// Only the main application key gets this retry path: a freshly loaded object that is
			// still new may mean the stored entry has not become visible yet. Up to four more
			// loads are tried, 250 ms apart (about one second in all), and the labelled break
			// leaves the block as soon as one finds stored data.
			id_search: {
				try{
					for(int i=0;i<4;i++){
						try {
							AdminLogger.logWarning(this, methodName, "possible race condition .. will wait and retry = "+ i);
							Thread.sleep(250);
						} catch (Throwable t1){}
						super.load();
						if (!isNew()) {break id_search;}
					}
					if (isNew()) {
						AdminLogger.logError(this, methodName, "key missing.. key =  "+ getKey());
						// After all retries fail, the object is flagged with missingKeyError
						// instead of throwing, and every exception in the retry block is
						// swallowed, so load() itself always returns normally here.
						setProperty("missingKeyError", "true");
					}

				}catch(Throwable t){
				}
			}
		}else{
			// Upgrade path for existing applications: missing themes get seeded, and an older
			// stored version gets the sample theme added once and the version stamped and saved.
			setDefaultValue("applicationVersion", "3.0.3");
			
			Collection themes = getThemesList();
			if ((themes == null) || (themes.size() == 0)) {
				// An empty or missing theme list is replaced by this fixed set; this path does not
				// call save(), so the list is only in memory until something else saves the
				// object.
				String[] themesId = new String[]{"illustrationThemeSample", "azurite","cordierite","malachite","obsidian", "quartz"};
				setThemesId(themesId);
			} else {
				// Runs only when the stored version differs from "3.0.3". Stamping the version
				// afterwards makes the theme merge happen once per upgrade, not on every load.
				if(!getApplicationVersion().equals("3.0.3")) {
					String tmp[] = getThemesId();
					if(ArrayUtils.contains(tmp, "illustrationThemeSample") == false) {
						tmp = (String []) ArrayUtils.add(tmp, "illustrationThemeSample");
						setThemesId(tmp);
					}	

					setApplicationVersion("3.0.3");
					
					try {
						save();
					} catch (Exception e) {
						// A failed save is logged and loading continues with the in-memory
						// changes.
						AdminLogger.logError(ApplicationConfig.class, methodName, "Failed to update application version", e);
					}	
					
				}	
			}

			String[] serverIds = this.getServersId();
			ArrayList<String> newServers = new ArrayList<String> ();
			boolean found = false;
			for(int i=0;serverIds != null && i<serverIds.length;i++){
				String serverId = serverIds[i];
				if(serverId.equals("box")) found=true;
				newServers.add(serverId);

			}
			
			if(found == false)	{
				newServers.add("box");	
				properties.setProperty(SERVERS, arrayToString(newServers));
			}
			
		}

	}
	
	/**
	 * Returns the object type
	 */
	public String getObjectType(){
		return "application";
	}
	
	/**
	 * List-valued keys are stored as one comma-joined string and typed String[]. Cache timings are
	 * Integer, the initialization flag is Boolean, and anything else is String.
	 */
	protected Class getDataType(String key) {
		if (key.equals(LOCALES) || key.equals(PLUGINS) || key.equals(REDACTION_REASONS) | key.equals(THEMES) || key.equals(DESKTOPS) ||
				key.equals(REPOSITORIES) || key.equals(MENUS) || key.equals(VIEWERS) || key.equals(SERVERS) ||
				key.equals(ADMIN_ROLES))
			return String[].class;
		else if (key.equals(OBJECT_EXPIRATION) || key.equals(THREAD_SLEEP_TIME))
			return Integer.class;
		else if (key.equals(REDACTION_REASONS_INITIALIZED))
			return Boolean.class;
		return String.class;
	}
	
	/**
	 * Gets the sleep time for the cache manager.
	 * 
	 * @return the sleep time for the cache manager
	 * @see #setThreadSleepTime(int)
	 */
	public int getThreadSleepTime(){
		return getIntPropertyValue(THREAD_SLEEP_TIME);
	}

	/**
	 * Sets the sleep time for the cache manager.
	 * 
	 * @param sleepTime  the sleep time for the cache manager
	 * @see #getThreadSleepTime()
	 */
	public void setThreadSleepTime(int sleepTime){
		this.properties.setProperty(THREAD_SLEEP_TIME, Integer.toString(sleepTime));
	}
	
	/**
	 * Gets the object expiration.
	 * 
	 * @return the number of seconds after an object last used before it should be cleaned out of
	 *         cache. 0 means clean out once in a while, regardless of whether used or not. -1 means
	 *         do not clean them up, unless you have to based on lack of memory. Any other positive
	 *         value means how many seconds after last use and you must check for clean up (not 100%
	 *         sure when check will occur, but it should not occur before the value you give
	 *         specifies)
	 * @see #setObjectExpiration(int)
	 */
	public int getObjectExpiration(){
		return getIntPropertyValue(OBJECT_EXPIRATION);
	}

	/**
	 * Sets the object expiration.
	 * 
	 * @param expirationTime  the number of seconds after an object last used before it should be
	 *                        cleaned out of cache. 0 means clean out once in a while, regardless of
	 *                        whether used or not. -1 means do not clean them up, unless you have to
	 *                        based on lack of memory. Any other positive value means how many
	 *                        seconds after last use and you must check for clean up (not 100% sure
	 *                        when check will occur, but it should not occur before the value you
	 *                        give specifies)
	 * @see #getObjectExpiration()
	 */
	public void setObjectExpiration(int expirationTime){
		this.properties.setProperty(OBJECT_EXPIRATION, Integer.toString(expirationTime));
	}

	public String getDesktopName(){
		return this.properties.getProperty(DESKTOP);
	}

	public void setDesktopName(String desktop){
		this.properties.setProperty(DESKTOP, desktop);
	}
	
	public String getEncryptionKey(){
		return this.properties.getProperty(ENCRYPTION_KEY);
	}
	
	public void setEncryptionKey(String key){
		this.properties.setProperty(ENCRYPTION_KEY, key);
	}
	
	public String getApplicationVersion(){
		return getPropertyValue(APPLICATION_VERSION);
	}
	
	public void setApplicationVersion(String version){
		this.properties.setProperty(APPLICATION_VERSION, version);
	}


	/**
	 * Returns the child configuration objects of the given list type
	 * @param type  Requested list type
	 * @return the configuration objects, or null for an unknown type
	 * */
	public Collection getList(String type, String appName, HttpServletRequest request){

		// Desktop type
		if(type.equals(DESKTOPS)){
			return getDesktopList(request);
		}

		// Repository type
		if(type.equals(REPOSITORIES)) {
			return getRepositoriesList();
		}

		if(type.equals(MENUS)) {
			return getMenusList(request);
		}

		if(type.equals(SERVERS)) {
			return getServersList();
		}

		if(type.equals(PLUGINS)) {
			return getPluginsList();
		}
		
		if(type.equals(THEMES)) {
			return getThemesList();
		}
		
		if(type.equals(REDACTION_REASONS)) {
			return getRedactionReasonList();
		}
		
		if(type.equals(ADMIN_ROLES)) {
			return getAdminRolesList();
		}
		
		if(type.equals(VIEWERS)) {
			return getViewersList(request);
		}

		if(type.equals("iconStatus")) {
			return getIconStatusList();
		}

		// Unknown list types yield null, not an empty collection.
		return null;
	}

///////////////////////////////////////DESKTOPS////////////////////////////////////////////////
	/**
	 * Returns desktop IDs this application uses, null OK
	 * @return Desktop IDs
	 * */
	public String[] getDesktopsId(){
		return stringToArray(properties.getProperty(DESKTOPS));
	}

	/**
	 * Sets desktop IDs this application uses
	 * @param ids  Desktop IDs
	 * */
	public void setDesktopsId(String[] ids){
		properties.put(DESKTOPS, arrayToString(ids));
	}

	/**
	 * Returns desktop ConfigObjects
	 * @return Desktop ConfigObjects collection
	 * */
	public Collection<DesktopConfig> getDesktopList(HttpServletRequest request){
		return getDesktopList(request, getDesktopsId());
	}
	
	/**
	 * Returns desktop ConfigObjects
	 * @return Desktop ConfigObjects collection
	 * */
	public Collection<DesktopConfig> getDesktopList(HttpServletRequest request, String[] desktopsId){
		Collection<DesktopConfig> list = null;
		String appName = request.getParameter("application");
		appName = (appName != null && appName.length() != 0 ) ? appName : "navigator";
		String desktopId = request.getParameter("desktop");
		boolean isDesktopAdmin = Util.isDesktopAdminUser(request, desktopId, appName);
		// A desktop administrator sees only the desktop named in the request, whatever IDs were
		// passed in. If that desktop cannot be loaded, the error is logged and an empty list is
		// returned.
		if(isDesktopAdmin) {
			ConfigInterface configInterface =  GlobalConfigHelper.getConfigInterface( request );
			list = new ArrayList<DesktopConfig>();
			try{
				DesktopConfig desktopConfig = configInterface.getDesktopConfig(appName, desktopId);
				list.add(desktopConfig);
			}catch(Exception e) {
				AdminLogger.logError(ApplicationConfig.class, "getDesktopList", "Exception: ", e);
			}
		} else {
			list = this.<DesktopConfig>getMap(DesktopConfig.class, getObjectId(), desktopsId, false).values();
			Iterator<DesktopConfig> it = list.iterator();
			while (it.hasNext()) {
				DesktopConfig config = (DesktopConfig) it.next();
				// The built-in admin desktop always shows localized text instead of stored text;
				// if a message lookup fails, both fields become empty strings.
				if (config.getObjectId().equals("admin")) {
					String name = "";
					String description = "";
					try {
						name = MessageUtil.getMessage(request,"desktop."+config.getObjectId()+".name");
						description = MessageUtil.getMessage(request,"desktop."+config.getObjectId()+".description");
					} catch (Exception e){}
					config.setName(name);
					config.setDescription(description);
				}

			}
		}
		return list;
	}

	/**
	 * Returns desktop ConfigObjects
	 * @return Desktop ConfigObjects collection
	 * */
	public Collection<DesktopConfig> getDesktopList(){
		return this.<DesktopConfig>getMap(DesktopConfig.class, getObjectId(), getDesktopsId(), false).values();
	}

////////////////////////////////Repositories//////////////////////////////////////////
	/**
	 * Returns repository IDs this application uses, null OK
	 * @return Repository IDs
	 * */
	public String[] getRepositoriesId(){
		return stringToArray(this.properties.getProperty(REPOSITORIES));
	}

	/**
	 * Sets repository IDs this application uses
	 * @param ids  Repository IDs
	 * */
	public void setRepositoriesId(String[] ids){
		properties.put(REPOSITORIES, arrayToString(ids));
	}

	/**
	 * Returns repository ConfigObjects creating them from IDs saved in db
	 * @return Repository ConfigObjects collection
	 * */
	public Collection<RepositoryConfig> getRepositoriesList(){
		return getRepositoriesList(getRepositoriesId());
	}
	
	public Collection<RepositoryConfig> getRepositoriesList(String[] ids){
		return this.<RepositoryConfig>getMap(RepositoryConfig.class, getObjectId(), ids, false).values();
	}

	/**
	 * Returns viewer IDs this application uses, null OK
	 * @return Viewer IDs
	 * */
	public String[] getViewersId(){
		return stringToArray(properties.getProperty(VIEWERS));
	}

	/**
	 * Sets viewer IDs this application uses
	 * @param ids  Viewer IDs
	 * */
	public void setViewersId(String[] ids){
		properties.setProperty(VIEWERS, arrayToString(ids));
	}

	/**
	 * Sets plugin IDs this application uses
	 * @param ids plugin IDs
	 */
	public void setPluginsId(String[] ids) {
		properties.setProperty(PLUGINS, arrayToString(ids));
	}
	
	/**
	 * Sets theme IDs this application uses
	 * @param ids theme IDs
	 */
	public void setThemesId(String[] ids) {
		properties.setProperty(THEMES, arrayToString(ids));
	}
	
	public void setRedactionReasonsId(String[] ids) {
		properties.setProperty(REDACTION_REASONS, arrayToString(ids));
	}
	
	public void setAdminRolesId(String[] ids) {
		properties.setProperty(ADMIN_ROLES, arrayToString(ids));
	}
	
	/**
	 * Sets menu IDs this application uses
	 * @param ids menu IDs
	 */
	public void setMenusId(String[] ids) {
		properties.setProperty(MENUS, arrayToString(ids));
	}
	
	/**
	 * Returns viewer ConfigObjects
	 * @return Viewer ConfigObjects collection
	 * */
	@SuppressWarnings("unchecked")
	public Collection<ViewerConfig> getViewersList(HttpServletRequest request){
		Collection<ViewerConfig> list = this.<ViewerConfig>getMap(ViewerConfig.class, getObjectId(), getViewersId(), false).values();
		Iterator<ViewerConfig> it = list.iterator();
		while (it.hasNext()) {
			ViewerConfig config = (ViewerConfig) it.next();
			// The built-in default viewer map is relabelled from the message bundle the same way;
			// a failed lookup leaves empty strings.
			if (config.getObjectId().equals("default")) {
				String name = "";
				String description = "";
				try {
					name = MessageUtil.getMessage(request,"viewerMap.default.name");
					description = MessageUtil.getMessage(request,"viewerMap.default.description");
				} catch (Exception e){}
				config.setName(name);
				config.setDescription(description);
			}
		}
		return list;
	}

	/**
	 * Returns server IDs this application uses, null OK
	 * @return servers IDs
	 * */
	public String[] getServersId(){
		String res = properties.getProperty(SERVERS);
		return stringToArray(res);
	}

	/**
	 * Returns server ConfigObjects creating them from IDs saved in db
	 * @return servers ConfigObjects collection
	 * */
	public Collection<ServerConfig> getServersList(){
		return this.<ServerConfig>getMap(ServerConfig.class, getObjectId(), getServersId(), false).values();
	}

	//////////////////////////////menus//////////////////////////////////
		public String[] getMenusId(){
			return stringToArray(this.properties.getProperty(MENUS));
		}

		/**
		 * Returns menu ConfigObjects
		 */
		@SuppressWarnings("unchecked")
		public Collection<MenuConfig> getMenusList(HttpServletRequest request) {
			String methodName = "getMenusList";
			// get menus from custom properties
			Map<String, MenuConfig> definedMenusMap = this.<MenuConfig>getMap(MenuConfig.class, getObjectId(), getMenusId(), false);

			// default menu ids from the default configuration
			Properties defaultProperties = GlobalConfigHelper.getConfigInterface(request).getDefaultConfiguration().getProperties(getObjectType() + "." + getObjectId() + ".defaultMenus");
			String[] defaultMenuIds = stringToArray(defaultProperties.getProperty("items"));

			// start with the default menus, then add custom menus that are not among them
			Map<String, MenuConfig> menusMap = this.<MenuConfig>getMap(MenuConfig.class, getObjectId(), defaultMenuIds, false);

			Map<String, PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);
			Iterator<String> keyIterator = definedMenusMap.keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				MenuConfig menuConfig = definedMenusMap.get(key);

				// Default menus were loaded first, so on an ID clash the default menu wins and the
				// custom one is dropped.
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

			// A copy is made so that plugin menus can be appended without changing menusMap.
			// Plugin menus bypass processMenuConfig, so their type and label are set inline below.
			Collection<MenuConfig> arrayList = new ArrayList<MenuConfig>(list);
			Map<String, PluginMenu> pluginMenuMap = PluginUtil.getPluginMenus(request);
			keyIterator = pluginMenuMap.keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				PluginMenu pluginMenu = pluginMenuMap.get(key);
				try {
					MenuConfig config = (MenuConfig)GlobalConfigHelper.getConfigInterface(this.getTenantId()).getMenuConfig(getObjectId(), pluginMenu.getId());
					config.setName(pluginMenu.getName(request.getLocale()));
					config.setPluginId(pluginMenu.getPluginId());
					config.setDescription(pluginMenu.getDescription(request.getLocale()) != null ? pluginMenu.getDescription(request.getLocale()) : "");
					config.setType(pluginMenu.getMenuType());
					PluginMenuType pluginMenuType =	pluginMenuTypeMap.get(pluginMenu.getMenuType());
					if (pluginMenuType != null) {
						config.setTypeLabel(pluginMenuType.getName(request.getLocale()));
					} else {
						try{
							config.setTypeLabel(MessageUtil.getMessage(request,"menuType." + config.getType() + ".label"));
						}catch(Exception e) {}
					}
					arrayList.add(config);
				} catch (Exception e) {
					AdminLogger.logError(ApplicationConfig.class, methodName, "Exception: ", e);
				}
			}
			return arrayList;
		}

		/**
		 * Fills in type, type label, and for built-in menus the localized name and description. A
		 * missing message leaves the field as an empty string rather than failing.
		 */
		private void processMenuConfig(MenuConfig menuConfig, Map<String, PluginMenuType> pluginMenuTypeMap, HttpServletRequest request) {
			if (menuConfig.getType() == null || menuConfig.getType().equals("")) {
				String id = menuConfig.getObjectId();
				// Built-in menus take their type from the ID suffix: "DefaultToolbar" becomes type
				// "Toolbar". Any other ID with no type gets "" as its type.
				if(id != null && id.startsWith("Default")) {
					menuConfig.setType(id.substring("Default".length()));
				} else {
					menuConfig.setType("");
				}
			}
			String typeLabel = "";
			// A plugin-defined menu type takes precedence over the message bundle label and also
			// marks the menu with the owning plugin's ID.
			if (pluginMenuTypeMap.containsKey(menuConfig.getType())) {
				PluginMenuType pluginMenuType = pluginMenuTypeMap.get(menuConfig.getType());
				typeLabel = pluginMenuType.getName(request.getLocale());
				menuConfig.setPluginId(pluginMenuType.getPluginId());
			} else {
				try {
					typeLabel = MessageUtil.getMessage(request,"menuType." + menuConfig.getType() + ".label");
				} catch (Exception e){}
			}
			menuConfig.setTypeLabel(typeLabel);

			if (menuConfig.getObjectId().startsWith("Default")) {
				String defaultNameLabel = "";
				String defaultDescriptionLabel = "";
				try {
					defaultNameLabel = MessageUtil.getMessage(request,"menu."+menuConfig.getObjectId()+".name");
					defaultDescriptionLabel = MessageUtil.getMessage(request,"menu."+menuConfig.getObjectId()+".description");
				} catch (Exception e){}
				menuConfig.setName(defaultNameLabel);
				menuConfig.setDescription(defaultDescriptionLabel);
			}
		}

//////////////////////////////Locales//////////////////////////////////
	/**
	 * Returns locale IDs this application uses, null OK
	 * @return Locale IDs
	 * */
	public String[] getLocales(){
		// Codes missing from a stored list are appended so older stored lists still offer them.
		// Each check includes the leading comma, so it only matches a code that is not first in
		// the list.
		String temp = this.properties.getProperty(LOCALES);
		if (temp.indexOf(",ro") == -1) {
			temp = temp + ",ro";
		}
		if (temp.indexOf(",no") == -1) {
			temp = temp + ",no";
		}
		if (temp.indexOf(",kk") == -1) {
			temp = temp + ",kk";
		}
		if (temp.indexOf(",ca") == -1) {
			temp = temp + ",ca";
		}
		if (temp.indexOf(",vi") == -1) {
			temp = temp + ",vi";
		}
		if (temp.indexOf(",bg") == -1) {
			temp = temp + ",bg";
		}
		// Removes only the first ",nb": "...,no,nb,pl" becomes "...,no,pl".
		int nbIndex = temp.indexOf(",nb");
		if (nbIndex != -1) {
			temp = temp.substring(0, nbIndex) + temp.substring(nbIndex + 3);
		}

		return stringToArray(temp);
	}

	/**
	 * localize settings
	 */
	public String[] getLocalizeSettings(){
		// Read from the default configuration under "<type>.<id>.defaultLocalizedSettings", e.g.
		// "application.navigator.defaultLocalizedSettings".
		Properties defaultProperties = GlobalConfigHelper.getConfigInterface(this.getTenantId()).getDefaultConfiguration().getProperties(getObjectType() + "." + getObjectId() + ".defaultLocalizedSettings");
		String[] locales = stringToArray(defaultProperties.getProperty("locales"));
		return locales;
	}

////////////////////////////////Plugins//////////////////////////////////
	/**
	 * Returns plugin IDs this application uses, null OK
	 * @return plugin IDs
	 */
	public String[] getPluginsId() {
		return stringToArray(this.properties.getProperty(PLUGINS));
	}

	/**
	 * Returns plugin ConfigObjects creating them from IDs saved in db
	 * @return plugin ConfigObjects collection
	 */
	public Collection<PluginConfig> getPluginsList() {
		return getPluginsList(getPluginsId());
	}
	
	public Collection<PluginConfig> getPluginsList(String[] ids){
		return this.<PluginConfig>getMap(PluginConfig.class, getObjectId(), ids, false).values();
	}
	
	public Collection<RedactionReasonConfig> getRedactionReasonsList(String[] ids) {
		return this.<RedactionReasonConfig>getMap(RedactionReasonConfig.class, getObjectId(), ids, false).values();
 	}

////////////////////////////////Themes//////////////////////////////////
	/**
	 * Returns theme IDs this application uses, null OK
	 * @return theme IDs
	 */
	public String[] getThemesId() {
		return stringToArray(this.properties.getProperty(THEMES));
	}
	
	/**
	 * Returns access role IDs this application uses, null OK
	 * @return access role IDs
	 */
	public String[] getAdminRolesId() {
		return stringToArray(this.properties.getProperty(ADMIN_ROLES));
	}
	
	public String[] getRedactionReasonsId() {
		return stringToArray(this.properties.getProperty(REDACTION_REASONS));
	}
	
	public boolean isRedactionReasonsInitialized() {
		// A missing flag reads as false.
		return Boolean.valueOf(this.properties.getProperty(REDACTION_REASONS_INITIALIZED, "false"));
	}
	
	public void setRedactionReasonsInitialized(boolean b) {
		this.properties.setProperty(REDACTION_REASONS_INITIALIZED, Boolean.toString(b));
	}

	/**
	 * Returns theme ConfigObjects creating them from IDs saved in db
	 * @return theme ConfigObjects collection
	 */
	public Collection<ThemeConfig> getThemesList() {
		return getThemesList(getThemesId());
	}
	public Collection<RedactionReasonConfig> getRedactionReasonList() {
		return getRedactionReasonList(getRedactionReasonsId());
	}
	
	public Collection<RedactionReasonConfig> getRedactionReasonList(String[] redactionReasonIds) {
		return this.<RedactionReasonConfig>getMap(RedactionReasonConfig.class, getObjectId(), redactionReasonIds, false).values();
	}
	
	/**
	 * Returns access role ConfigObjects creating them from IDs saved in db
	 * @return AdminRole ConfigObjects collection
	 */
	public Collection<AdminRoleConfig> getAdminRolesList() {
		return getAdminRoleList(getAdminRolesId());
	}
	public Collection<AdminRoleConfig> getAdminRoleList(String[] accessRoleIds) {
		return this.<AdminRoleConfig>getMap(AdminRoleConfig.class, getObjectId(), accessRoleIds, true).values();
	}

	public Collection<ThemeConfig> getThemesList(String[] ids) {
		return this.<ThemeConfig>getMap(ThemeConfig.class, getObjectId(), ids, false).values();
	}
	
	public Collection<IconStatusConfig> getIconStatusList() {
		// Status IDs come from the default configuration under "settings.<id>.iconStatus", not
		// from this object's own properties.
		Properties defaultProperties = GlobalConfigHelper.getConfigInterface(this.getTenantId()).getDefaultConfiguration().getProperties("settings." + getObjectId() + ".iconStatus");
		String[] iconStatusIds = stringToArray(defaultProperties.getProperty("items"));
		Map<String, IconStatusConfig> iconStatusMap = getMap(IconStatusConfig.class, getObjectId(), iconStatusIds, false);
		return iconStatusMap.values();
	}

	public DesktopConfig getDesktop() {
		DesktopConfig desktop = null;
		try {
			// Returns null when the default desktop cannot be loaded; the exception is dropped.
			desktop = GlobalConfigHelper.getConfigInterface(this.getTenantId()).getDesktopConfig(getObjectId(), getDesktopName());
		} catch (Exception e) {}
		return desktop;
	}

	public SettingsConfig getSettingsConfig() {
		SettingsConfig config = null;
		try {
			// Returns null when the settings cannot be loaded, and the admin checks treat that as
			// "no admins".
			config = GlobalConfigHelper.getConfigInterface(this.getTenantId()).getSettingsConfig(getObjectId());
		} catch (ConfigurationException e) {
		} catch (MissingValueException e) {
		}
		return config;
	}

	public SyncConfig getSyncConfig() {
		SyncConfig config = null;
		try {
			// Returns null when the sync settings cannot be loaded.
			config = GlobalConfigHelper.getConfigInterface(this.getTenantId()).getSyncConfig(getObjectId());
		} catch (ConfigurationException e) {
		} catch (MissingValueException e) {
		}
		return config;
	}
	
	public boolean checkAdminAccessForUser(String userId) {
		String methodName = "checkAdminAccessForUser";
		// No user, no settings, or an empty admin list all mean "not an administrator"; an empty
		// list grants admin rights to nobody.
		if (userId == null || userId.isEmpty()) {
			return false;
		}

		SettingsConfig config = getSettingsConfig();
		if (config == null) {
			return false;
		}

		List<String> adminUsers = config.getAdminUsersList();
		AdminLogger.logDebug(ApplicationConfig.class, methodName, "adminUsers defined in the config=" + adminUsers);
		if (adminUsers == null || adminUsers.isEmpty()) {
			return false;
		}

		return containsIgnoreCase(adminUsers, userId);
	}
	
	/**
	 * Case-insensitive admin check. It tries the full name first, then the user-name part from
	 * Util, the part before the first "@" of that, and the part after the first "/". Example:
	 * "Corp/JSmith" matches an admin entry "jsmith".
	 */
	public boolean containsIgnoreCase(List<String> names, String name) {
		String methodName = "containsIgnoreCase";
		String nameLC = name.toLowerCase();
		String userNameLC = Util.getUserNameFromPrincipalName(nameLC);
		String shortNameFromPrincipal = null;
		if (userNameLC.contains("@")) {
			StringTokenizer st = new StringTokenizer(userNameLC, "@");
			shortNameFromPrincipal = (String)st.nextElement();
		}
		String nameWithoutRealm = null;
		if (userNameLC.contains("/")) {
			nameWithoutRealm = userNameLC.substring(userNameLC.indexOf("/") + 1, userNameLC.length());
		}
		Iterator<String> it = names.iterator();
		while (it.hasNext()){
			String listName = (String) it.next();
			String listNameLC = listName.toLowerCase();
			if (listNameLC.equals(nameLC)) {
				AdminLogger.logDebug(ApplicationConfig.class, methodName, "User \"" + (name) + "\" is an administrator (fully matched admin name \"" + listName + "\")");
				return true;
			}
			if (listNameLC.equals(userNameLC) ||
					(shortNameFromPrincipal != null) && (listNameLC.equals(shortNameFromPrincipal)) ||
					(nameWithoutRealm != null) && (listNameLC.equals(nameWithoutRealm))) {
				AdminLogger.logDebug(ApplicationConfig.class, methodName, "User \"" + (name) + "\" is an administrator (user name portion matched admin name \"" + listName + "\")");
				return true;
			}
		}
		AdminLogger.logDebug(ApplicationConfig.class, methodName, "User " + name + " is not an administrator");
		return false;
	}
	
	public boolean checkPotentialAdminUser(String name) {
		String methodName = "checkNameMightBeAdminUser";
		if (name == null || name.isEmpty()) {
			return false;
		}

		SettingsConfig config = getSettingsConfig();
		if (config == null) {
			return false;
		}

		List<String> adminUsers = config.getAdminUsersList();
		AdminLogger.logDebug(ApplicationConfig.class, methodName, "adminUsers defined in the config=" + adminUsers);
		if (adminUsers == null || adminUsers.isEmpty()) {
			return false;
		}

		return namesContainName(adminUsers, name);
	}
	
	/**
	 * Looser check that uses substring matching, so it can only say a user might be an admin.
	 * Example: "jsmith@corp" is a match if any admin entry contains "jsmith@corp" or "jsmith".
	 */
	public boolean namesContainName(List<String> names, String name) {
		String methodName = "namesContainName";
		String nameLC = name.toLowerCase();
		// Both fall back to the whole lower-cased name, so the contains() calls below never
		// receive null.
		String shortNameFromPrincipal = nameLC;
		String nameWithoutRealm = nameLC;
		if (nameLC.contains("@")) {
			StringTokenizer st = new StringTokenizer(nameLC, "@");
			shortNameFromPrincipal = (String)st.nextElement();
		}
		if (nameLC.contains("/")) {
			nameWithoutRealm = nameLC.substring(nameLC.indexOf("/") + 1, nameLC.length());
		}
		Iterator<String> it = names.iterator();
		while (it.hasNext()){
			String listName = it.next().toLowerCase();
			String listNameLC = listName.toLowerCase();
			if (listNameLC.contains(nameLC) ||
					listNameLC.contains(shortNameFromPrincipal) ||
					listNameLC.contains(nameWithoutRealm)) {
				AdminLogger.logDebug(ApplicationConfig.class, methodName, "User \"" + (name) + "\" might be an administrator (found in administrator name \"" + listName + "\")");
				return true;
			}
		}
		AdminLogger.logDebug(ApplicationConfig.class, methodName, "User " + name + " is not an administrator");
		return false;
	}
	
	
	/**
	 * Menus and viewers are written before the desktops that refer to them.
	 */
	public void exportDesktops(HttpServletRequest request, OutputStreamWriter osw,
			String[] desktopIds, String[] repositoryIds, String[] pluginIds,
			boolean includeSecurity) throws Exception {
		
		Collection<DesktopConfig> desktops = getDesktopList(request, desktopIds);
		
		String appName = request.getParameter("application");
		appName = appName == null ? "navigator" : appName;
		
		//Export custom menus
		exportCustomMenus(request, osw, desktops );
		
		//Export custom viewer
		exportCustomViewer( request, osw, desktops );
					
		ConfigInterface configInterface =  GlobalConfigHelper.getConfigInterface( this.getTenantId());
		
		for (DesktopConfig desktop : desktops){	
			// The built-in admin desktop skips text, feature and security export, but it is still
			// dumped with its repository list filtered.
			if (!desktop.getObjectId().equalsIgnoreCase("admin")){
				// An exported desktop is never marked as the default.
				if (desktop.getDefault() != null && desktop.getDefault().equalsIgnoreCase("yes")){
					desktop.setDefault("No");
				}
				desktop.exportInterfaceText(appName, osw);
				desktop.exportMobileFeature(appName, osw);
				desktop.exportDesktopFeatures(appName, osw);
				// Security settings go out only for repository authentication, and only when the
				// desktop's default repository is among the exported repositories.
				if (includeSecurity ){
					Constants.AuthenticationType at = desktop.getAuthenticationType();
					if(at == Constants.AuthenticationType.REPOSITORY && repositoryIds.length > 0) {
						String reposId = desktop.getDefaultRepositoryId();
						if( reposId != null && findId( reposId, repositoryIds ) != null){
							desktop.exportSecurity(appName, osw);
						}	
					}	
				}	
			}
			String[] filteredIds = filterIds(desktop.getRepositoriesId(), repositoryIds);
			desktop.setRepositoriesId(filteredIds);			
			desktop.dump(osw);
			// The desktop objects were changed above (default flag, repository IDs), so they are
			// removed from the cache after being written.
			configInterface.removeConfigurationFromCache(desktop);
		}
	}

	private String findId(String findMe, String[] ids) {
		for (String id : ids) {
			if (id != null && id.equals(findMe))
				return id;
		}
		return null;
	}	
	 
	
	public void exportRepositories(HttpServletRequest request, OutputStreamWriter osw, String[] repositoryIds) throws Exception{
		
		Collection<RepositoryConfig> repositories = getRepositoriesList(repositoryIds);
		for(RepositoryConfig repository : repositories){
			repository.exportPropertiesMapping(this.getObjectId(), osw, repository);
			repository.dump(osw);
		}
	}
	
	private void exportCustomMenus(HttpServletRequest request, OutputStreamWriter osw, Collection<DesktopConfig> desktops) throws Exception {
		Collection<MenuConfig> menus = getMenusList( request );
		Configuration config = GlobalConfigHelper.getConfigInterface( request ).getDefaultConfiguration();	
		String key = null;
		for( MenuConfig menuConfig : menus ){
			key = menuConfig.getKey();
			// Only custom menus are exported: those absent from the default configuration and
			// referenced by at least one exported desktop.
			if( !config.containsKey( key ) && findInDesktop(key, desktops)){
				exportMenu(request, osw, menuConfig, config);
			}	
		}	
	}

	/**
	 * Recursive: submenus are written before their parent. A submenu load failure is logged, and
	 * the parent is still written.
	 */
	private void exportMenu(HttpServletRequest request, OutputStreamWriter osw, MenuConfig menuConfig, Configuration config) throws Exception {
		if(menuConfig.getItems() != null && menuConfig.getItems().length > 0) {
			try{
				menuConfig.loadSubMenus(request, menuConfig.getId());
				List<MenuConfig> subMenus = menuConfig.getSubMenus();
				for(MenuConfig menu : subMenus ){
					exportMenu(request, osw, menu, config);
				}
				
			} catch( MissingValueException mve ) { 
				AdminLogger.logError(ApplicationConfig.class, "exportMenu", "MVException: ", mve );
			} catch( ConfigurationException ce) { 
				AdminLogger.logError(ApplicationConfig.class, "exportMenu", "Config Exception: ", ce );
			}	
		}		
		String key = menuConfig.getKey();						
		// Menus with no stored data (still new) and default menus are not written.
		if( !config.containsKey( key ) && !menuConfig.isNew() ){	
			menuConfig.dump( osw );
		}	
	}

	private void exportCustomViewer(HttpServletRequest request, OutputStreamWriter osw, Collection<DesktopConfig> desktops) throws Exception {

		Collection<ViewerConfig> viewers = getViewersList( request );
		Configuration config = GlobalConfigHelper.getConfigInterface( request ).getDefaultConfiguration();
		String key = null;
		for( ViewerConfig viewerConfig : viewers ){
			key = viewerConfig.getKey(); 
			// Only custom viewers used by an exported desktop are written, each followed by its
			// viewer mappings.
			if( !config.containsKey( key ) && findViewerInDesktop(key, desktops)){
				viewerConfig.dump( osw );
				for( ViewerMappingConfig viewerMapping : viewerConfig.getViewerMappingList() ) {
					viewerMapping.dump( osw );
				} 	
			}	
		}
		
	}

	public void exportAdminRoles(HttpServletRequest request, OutputStreamWriter osw, String[] roleIds) throws Exception {
		Collection<AdminRoleConfig> plugins = getAdminRoleList(roleIds);	
		ConfigurationObject.writeConfigurationToFile( osw, plugins );
	}
	
	public void exportRedactionReasons(HttpServletRequest request, OutputStreamWriter osw, String[] reasonIds) throws Exception {
		Collection<RedactionReasonConfig> plugins = getRedactionReasonsList(reasonIds);	
		ConfigurationObject.writeConfigurationToFile( osw, plugins );
	}

	public void exportPlugins(HttpServletRequest request, OutputStreamWriter osw, String[] pluginIds) throws Exception {
		Collection<PluginConfig> plugins = getPluginsList(pluginIds);	
		ConfigurationObject.writeConfigurationToFile( osw, plugins );
	}
		
	public void exportThemes(HttpServletRequest request, OutputStreamWriter osw, String[] themeIds) throws Exception {
		Collection<ThemeConfig> themes = getThemesList(themeIds);	
		ConfigurationObject.writeConfigurationToFile( osw, themes );
	}

	private boolean findViewerInDesktop(String key, Collection<DesktopConfig> desktops) {	
		for (DesktopConfig desktop : desktops){
			String viewers = desktop.getViewer();
			// The first two key segments are dropped and the rest is searched for as a substring
			// of the desktop's viewer value; for key "a.b.c.d" the search text is "c.d".
			String[] keys = key.split( "\\." );
			String id  = StringUtils.join( Arrays.copyOfRange( keys, 2, keys.length ), '.' );	
			if( viewers.indexOf( id ) > -1 ){ 
				return true;
			}	
		}
		return false;
	}

	private boolean findInDesktop(String key, Collection<DesktopConfig> desktops) throws Exception {
		Configuration config = GlobalConfigHelper.getConfigInterface( this.getTenantId() ).getConfiguration();	
		for (DesktopConfig desktop : desktops){		
			desktop.getViewer();				
			Properties properties = config.getProperties(desktop.getKey());	
			String desktopInString = propertiesToString(properties );
			// The key must have at least three dot-separated segments. The third one is searched
			// for as a substring of the desktop's serialized properties; for "a.b.c.d" that is
			// "c".
			String[] keys = key.split( "\\." );	
			if( desktopInString.indexOf( keys[2] ) > -1 ){
				return true;
			}	
		}
		return false;
	}

	/**
	 * Keeps the IDs from oldIds that also appear in baseIds, in oldIds order.
	 */
	private String[] filterIds(String[] oldIds, String[] baseIds) {
		String[] result = new String[oldIds.length];	
		int i = 0;
		for (String id : oldIds) {
			for (String baseId : baseIds){
				if (baseId.equals(id)){
					result[i++] = id;
				}
			}
		}	
		return Arrays.copyOf(result, i);
	}
	/**
	 * check if the user's identifier is one of the adminUsers defined in application config
	 * @param request
	 * @param appName
	 * @param userId
	 * @return
	 */
	public static boolean isAdminUser(HttpServletRequest request, String appName, String userId){
		String methodName = "isAdminUser";
		boolean isAdmin = false;
		try{
			// The application name falls back to the request parameter and then to "navigator".
			// Any failure, including a missing application, is logged and reported as not an
			// admin.
			if (appName == null || appName.isEmpty()){
				appName = request.getParameter( "application" );
				if (appName == null || appName.isEmpty()){
					appName = "navigator";
				}
			}
			ApplicationConfig appConfig = 
					GlobalConfigHelper.getConfigInterface( request ).getApplicationConfig( appName );
			isAdmin = appConfig.checkAdminAccessForUser(userId);		
		}catch( Throwable e){
			if( request != null ) Logger.logError( Config.class, methodName, request
					, "Application not found, Name = " + appName, e );
			else AdminLogger.logError( Config.class, methodName, "Application not found, Name = " + appName, e );
		}
		
		return isAdmin;
	}
	
	public static boolean potentialAdminUser(HttpServletRequest request, String appName, String userId){
		String methodName = "potentialAdminUser";
		boolean mightBeAdmin = false;
		try{
			// Same fallback as isAdminUser; any failure is reported as "not a potential admin".
			if (appName == null || appName.isEmpty()){
				appName = request.getParameter( "application" );
				if (appName == null || appName.isEmpty()){
					appName = "navigator";
				}
			}
			ApplicationConfig appConfig = 
					GlobalConfigHelper.getConfigInterface( request ).getApplicationConfig( appName );
			mightBeAdmin = appConfig.checkPotentialAdminUser(userId);		
		}catch( Throwable e){
			if( request != null ) Logger.logError( Config.class, methodName, request
					, "Application not found, Name = " + appName, e );
			else AdminLogger.logError( Config.class, methodName, "Application not found, Name = " + appName, e );
		}
		
		return mightBeAdmin;
	}
}
