/*
 * MenuConfig holds one menu or action entry whose settings live as strings in the inherited
 * properties, with typed getters and setters that turn them into arrays and booleans. loadSubMenus
 * builds a tree by resolving the ids in the items property to other MenuConfig objects, recursing
 * into each child and setting localized labels, while loadPluginMenu appends entries described by
 * a plugin menu. Static id sets, loaded beforehand through the load methods, decide whether an
 * entry under the "navigator" prefix counts as a default one, which is read from the default
 * configuration and skipped by save. getJson turns an entry and its whole subtree into JSON,
 * handing this entry's menuType and menuId down to every child. The label, icon, subMenus,
 * menuType, menuId and submenuId fields are kept in memory only and are not written to the
 * properties.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.annotations.IdentityPattern;
import com.ibm.ecm.configuration.annotations.ValuePattern;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * The purpose of this class is is to contain all info configured by the admin console
 * 
 */
@IdentityPattern(suffix = "(\\_L\\$[0-9]+)?")
public class MenuConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = 8025822114266757133L;

	private static final String TYPE = "type";
	private static final String TYPE_LABEL = "typeLabel"; 
	/**
	 * Names must be non-empty and contain none of the characters * \ / : ? " < > |.
	 */
	@ValuePattern(value = "^[^*\\\\/:?\"<>|]+$")
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";	
	private static final String PRIVILEGE_NAME = "privilegeName";	
	private static final String LIST_TYPES = "listTypes";
	private static final String SERVER_TYPES = "serverTypes";
	private static final String GLOBAL = "global";
	private static final String MULTI_DOC = "multiDoc";
	private static final String DYNAMIC = "dynamic";
	private static final String WIDGET_TYPE = "widgetType";
	private static final String WIDGET_FUNCTION = "widgetFunction";
	
	private static final String ID = "id";
	private static final String PLUGIN_ID = "pluginId";
	private static final String ITEMS = "items";
	private static final String ACTION_FUNCTION = "actionFunction";
	private static final String LABEL_TEXT = "labelText";
	private static final String LABEL_ID = "labelId";
	private static final String ACTION_MODEL_CLASS = "actionModelClass";
	private static final String MENU_TYPES = "menuTypes";
	private static final String ADDITIONAL_CONFIGURATION = "additionalConfiguration";
	private static final String ICON_CLASS = "iconClass";
	public static final String DEFAULT_MENU_PREFIX = "Default";
	public static final String SEPARATOR = "Separator";

	// these are dynamically generated
	private String label;
	/**
	 * Filled lazily by getIcon from the id when nothing has been set.
	 */
	private String icon;

	/**
	 * Children in display order, filled by loadSubMenus or loadPluginMenu; the list object is also
	 * used as the lock for changes to it, so setSubMenus swaps it while holding the old list.
	 */
	private List<MenuConfig> subMenus = new ArrayList<MenuConfig>();
	
	/**
	 * menuType and menuId are pushed onto each child by the parent's getJson; submenuId is set by
	 * loadSubMenus to the item key of the parent entry.
	 */
	private String menuType = null;
	private String menuId = null;
	private String submenuId = null;
	
	/**
	 * Shared by every instance and replaced as a whole by the load methods below; defaultMenu
	 * reads them, so they must be loaded before load() if ids in them are to count as default.
	 */
	private static Set<String> defaultActionIds = new HashSet<String>();

	private static Set<String> pluginActionIds = new HashSet<String>();
	private static Set<String> pluginMenuIds = new HashSet<String>();
	private static Set<String> pluginMenuTypeIds = new HashSet<String>();

	/**
	 * A null argument yields an empty set; otherwise the ids are put into a fresh set, so later
	 * changes to the caller's array have no effect here.
	 */
	public static synchronized void loadDefaultActionIds(String... actionIds) {
		defaultActionIds = (actionIds == null) ? new HashSet<String>() : new HashSet<String>(Arrays.asList(actionIds));
	}

	public static synchronized void loadPluginActionIds(Set<String> actionIds) {
		pluginActionIds = (actionIds == null) ? new HashSet<String>() : new HashSet<String>(actionIds);
	}

	public static synchronized void loadPluginMenuIds(Set<String> menuIds) {
		pluginMenuIds = (menuIds == null) ? new HashSet<String>() : new HashSet<String>(menuIds);
	}

	public static synchronized void loadPluginMenuTypeIds(Set<String> menuTypeIds) {
		pluginMenuTypeIds = (menuTypeIds == null) ? new HashSet<String>() : new HashSet<String>(menuTypeIds);
	}
	
	/**
	 * Read-only map giving "false" for the multiDoc, global and dynamic flags; load installs it as
	 * the inherited default-value map.
	 */
	private static final Map<String,String> defaultsMap = Collections.unmodifiableMap(new HashMap<String,String>() {
		private static final long serialVersionUID = 2347615201417244516L;

	{
		put(MULTI_DOC, "false"); // default to false
		put(GLOBAL, "false"); // default to false
		put(DYNAMIC, "false"); // default to false
	}});
	
	public MenuConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
		this.returnCopyFromCache = true;
	}

	/**
	 * Load the action data from the config file.
	 */
	@Override
	public void load() {
		
		// Installed before either branch, so default and stored entries both get the same flag
		// defaults.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		
		// Default entries come from the built-in default configuration instead of super.load; when
		// their key is absent the properties are empty, so every property getter returns null or
		// its default.
		if (defaultMenu()) {
			AbstractConfiguration defaultConfig = GlobalConfigHelper.getConfigInterface().getDefaultConfiguration();
			String key = getKey();
	
			// if the configuration has this key, get the properties and store them
			if (defaultConfig != null && defaultConfig.containsKey(key)) {
				properties = defaultConfig.getProperties(key);
			} else {
				properties = new Properties();
			}

		} else {
			super.load();
		}
	}

	/**
	 * Example: with prefix "navigator", ids "DefaultToolbar", "Separator" or any id in one of the
	 * static sets give true; the same ids under any other prefix give false.
	 */
	protected boolean defaultMenu() {
		String id = getObjectId();
		return "navigator".equals(getIdPrefix()) &&
			   (id.startsWith(DEFAULT_MENU_PREFIX) || id.equals(SEPARATOR) || defaultActionIds.contains(id) ||
			   pluginActionIds.contains(id) || pluginMenuIds.contains(id) || pluginMenuTypeIds.contains(id));
	}

	@Override
	public void save() throws ConfigurationException {
		// Default entries are never written back, so changes made to them only last in memory.
		if (defaultMenu()) {
			// don't save anything -- it's set to the default
		} else {
			super.save();
		}
	}

	/**
	 * @return the type
	 */
	@Override
	public String getObjectType() {

		return "menu";
	}

	/**
	 * multiDoc and global are Boolean; privilegeName, listTypes, serverTypes, items and menuTypes
	 * are String arrays; every other key, dynamic included, is a String.
	 */
	@Override
	protected Class getDataType(String key) {
		Class dataType;
		if(key.equals(GLOBAL) || key.equals(MULTI_DOC)) {
			dataType = Boolean.class;
		} else if(key.equals(PRIVILEGE_NAME) || key.equals(LIST_TYPES) || key.equals(SERVER_TYPES) || key.equals(ITEMS) || key.equals(MENU_TYPES)) {
			dataType = String[].class;
		} else {
			dataType = String.class;
		}
		return dataType;
	}

	/**
	 * Loads the full tree under the root entry and returns the root's own subMenus list; when the
	 * root has no children it returns an empty collection instead.
	 */
	public static Collection<MenuConfig> getMenu(HttpServletRequest request, String idPrefix, String id) throws ConfigurationException, MissingValueException {
		MenuConfig rootMenu = GlobalConfigHelper.getConfigInterface(request).getMenuConfig(idPrefix, id, false);
		rootMenu.loadSubMenus(request, null);
		if(rootMenu.getSubMenus().size() > 0) {
			return rootMenu.getSubMenus();
		} else {
			LinkedHashMap<String, MenuConfig> temp = new LinkedHashMap<String, MenuConfig>();
			return temp.values();
		}
	}
	
	/**
	 * Puts the same MenuConfig objects into a new list, so the list can be changed without
	 * touching the root's list, but the entries themselves are shared.
	 */
	public static List<MenuConfig> getClonedMenu(HttpServletRequest request, String idPrefix, String id) throws ConfigurationException, MissingValueException {
		Collection<MenuConfig> srcList = getMenu(request, idPrefix, id);
		List<MenuConfig> dstList = new ArrayList<MenuConfig>();
		for(MenuConfig config: srcList) {
			dstList.add(config);
		}
		return dstList;
	}
	
	/**
	 * Loads only when items is non-empty and no children exist yet, so a second call does not add
	 * them twice and just refreshes labels through setMenuLabel. Example: items "A,B" where B has
	 * items "C" adds A and B in that order, then B.loadSubMenus(request, "B") adds C with
	 * submenuId "B". Item ids with no matching config are skipped.
	 */
	public synchronized void loadSubMenus(HttpServletRequest request, String parentSubmenuId) throws ConfigurationException, MissingValueException {
		if(getItems() != null && getItems().length > 0 && getSubMenus().size() == 0) {
			Map<String,MenuConfig> subMenus = getMap(MenuConfig.class, getIdPrefix(), getItems(), false);
			synchronized (subMenus) {
				for(int i=0; i<getItems().length; i++) {
					String key = getItems()[i];
					MenuConfig subMenu = subMenus.get(key);
					if(subMenu != null) {
						// A top-level call passes null, so the root's direct children keep
						// whatever submenuId they already had.
						if (parentSubmenuId != null) {
							subMenu.setSubmenuId(parentSubmenuId);
						}
						List<MenuConfig> submenu = getSubMenus();
						synchronized (submenu) {
							submenu.add(subMenu);
						}
						
						// The child is labelled before recursing, so each level is labelled from
						// the top down.
						setLocalizedLabel(request, subMenu);
						
						if(subMenu.getItems() != null && subMenu.getItems().length > 0) {
							subMenu.loadSubMenus(request, key);
						}
					}
				}
			}
		}
		else {
			setMenuLabel(request, this);
		}
	}
	
	/**
	 * Relabels menu and then every descendant already loaded; entries with no items are not
	 * descended into even if they hold children.
	 */
	public void setMenuLabel(HttpServletRequest request, MenuConfig menu) {
		
		setLocalizedLabel(request, menu);
		
		if(menu.getItems() != null && menu.getItems().length > 0 && menu.getSubMenus().size() > 0) {
			for(MenuConfig subMenu: menu.getSubMenus()) {
				setMenuLabel(request, subMenu);
			}
		}
	}
	
	/**
	 * The label comes first from labelText as literal text, then from the message key built from
	 * labelId, and last from the object id. Example: object id "Open" with neither set uses key
	 * "action.Open.label".
	 */
	public void setLocalizedLabel(HttpServletRequest request, MenuConfig menu) {
		if (menu.getLabelText() != null) {
			menu.setLabel(menu.getLabelText());
		} else if (menu.getLabelId() != null) {
			String messageKey = "action." + menu.getLabelId() + ".label";
			String lbl = MessageUtil.getMessage(request, messageKey);
			menu.setLabel(lbl);
		} else {
			String messageKey = "action." + menu.getObjectId() + ".label";
			String lbl = MessageUtil.getMessage(request, messageKey);
			menu.setLabel(lbl);
		}
	}
	
	/**
	 * Appends to the current children without clearing them, so calling it twice adds the plugin
	 * entries twice.
	 */
	public synchronized void loadPluginMenu(HttpServletRequest request, PluginMenu pluginMenu) throws ConfigurationException, MissingValueException
	{
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request); 

		// create a menu item for each cascading item
		PluginMenuItem[] menuItems = pluginMenu.getMenuItems(request.getLocale());
		if(menuItems != null) {
			for(int i=0; i<menuItems.length; i++) {
				PluginMenuItem menuItem = menuItems[i]; 
				// A non-empty action id gives one entry taken from the configuration, labelled
				// with the plugin's label or else the default message for its object id.
				if(menuItem.getActionId() != null && !menuItem.getActionId().equals("")) {
					MenuConfig menu = configInterface.getMenuConfig(getIdPrefix(), menuItem.getActionId());
					menu.setId(menuItem.getActionId());
					if(menuItem.getActionLabel() != null && !menuItem.getActionLabel().equals("")) {
						menu.setLabel(menuItem.getActionLabel());
					}
					else {	// use default action label
						String messageKey = "action." + menu.getObjectId() + ".label";
						menu.setLabel(MessageUtil.getMessage(request, messageKey));				
					}	
					menu.cloned=true;
					synchronized (subMenus) {
						subMenus.add(menu);
					}
				}
				else {		// cascading action
					// Cascading items need both a non-empty label and at least one action id;
					// otherwise the item is dropped silently.
					String actionIdsLabel = menuItem.getActionIdsLabel(request.getLocale());
					String[] actionIds = menuItem.getActionIds();
					if(actionIdsLabel != null && !actionIdsLabel.equals("") && actionIds != null && actionIds.length>0) {
						DefaultMenuConfig menu = new DefaultMenuConfig(getConfigurationObject(), getIdPrefix(), actionIdsLabel);
						menu.setId(actionIdsLabel);
						// The label text doubles as the entry id and message key; example: "Share"
						// looks up "action.Share.label" and falls back to "Share" itself when the
						// key is missing.
						String cascadeMessageKey = "action." + actionIdsLabel + ".label";
						String cascadeLabel = actionIdsLabel;
						if(MessageUtil.containsKey(request, cascadeMessageKey)) {
							cascadeLabel = MessageUtil.getMessage(request, cascadeMessageKey);
						}
						menu.setLabel(cascadeLabel);
						
						List<MenuConfig> subMenuList = menu.getSubMenus();
						synchronized (subMenuList) {
							for(int j=0; j<actionIds.length; j++) {
								String subactionId = actionIds[j]; 
								// Each sub-action always gets the default message label, without
								// any plugin label.
								MenuConfig subMenuAction = configInterface.getMenuConfig(getIdPrefix(), subactionId);
								subMenuAction.setId(subactionId);
								String messageKey = "action." + subMenuAction.getObjectId() + ".label";
								subMenuAction.setLabel(MessageUtil.getMessage(request, messageKey));
								subMenuList.add(subMenuAction);
							}
						}
						synchronized (subMenus) {
							subMenus.add(menu);
						}
					}
				}
			}
		}		
	}
	

	public List<MenuConfig> getSubMenus() {
		return subMenus;
	}

	/**
	 * Locks the old list while replacing it, so code that already holds that lock finishes before
	 * the swap.
	 */
	public void setSubMenus(List<MenuConfig> subMenus) {
		synchronized (this.subMenus) {
			this.subMenus = subMenus;
		}
	}

	/**
	 * items is stored as one string and converted on each call, so each call parses it again.
	 */
	public String[] getItems() {
		return stringToArray(properties.getProperty(ITEMS));
	}

	public void setItems(String[] menus) {
		setProperty(ITEMS, arrayToString(menus));
	}

	public String getPluginId() {
		return properties.getProperty(PLUGIN_ID);
	}

	public void setPluginId(String pluginId) {
		setProperty(PLUGIN_ID, pluginId);
	}

	public String getId() {
		return properties.getProperty(ID);
	}

	public void setId(String id) {
		setProperty(ID, id);
	}

	/**
	 * Example: id "Open" with no icon set gives "Open.png", which is kept for later calls; with no
	 * id and no icon the result is null.
	 */
	public String getIcon() {
		if(icon == null && getId() != null) {
			icon = getId() + ".png";
		}
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getIconClass() {
		return properties.getProperty(ICON_CLASS);
	}
	
	public void setIconClass(String iconClass) {
		setProperty(ICON_CLASS, iconClass);
	}

	public String getWidgetFunction() {
		return properties.getProperty(WIDGET_FUNCTION);
	}
	
	public void setWidgetFunction(String widgetFunction) {
		setProperty(WIDGET_FUNCTION, widgetFunction);
	}
	
	public String getWidgetType() {
		return properties.getProperty(WIDGET_TYPE);
	}
	
	public void setWidgetType(String widgetType) {
		setProperty(WIDGET_TYPE, widgetType);
	}
	
	/**
	 * Falls back to the object id when no name property is stored.
	 */
	@Override
	public String getName() {
		String name = properties.getProperty(NAME);
		if(name == null) {
			name = getObjectId();
		}
		return name;
	}
	
	public void setName(String name) {
		setProperty(NAME, name);
	}

	public String getDescription() {
		return properties.getProperty(DESCRIPTION);
	}
	
	public void setDescription(String description) {
		setProperty(DESCRIPTION, description);
	}
	
	public String getType() {
		return properties.getProperty(TYPE);
	}

	public void setType(String type) {
		setProperty(TYPE, type);
	}	
	
	public String getTypeLabel() {
		return properties.getProperty(TYPE_LABEL);
	}

	public void setTypeLabel(String typeLabel) {
		setProperty(TYPE_LABEL, typeLabel);
	}	
	
	public boolean isMultiDoc() {
		return getBooleanPropertyValue(MULTI_DOC);
	}

	public void setMultiDoc(boolean multiDoc) {
		setProperty(MULTI_DOC, Boolean.toString(multiDoc));
	}

	public boolean isGlobal() {
		return getBooleanPropertyValue(GLOBAL);
	}
	
	public void setGlobal(boolean global) {
		setProperty(GLOBAL, Boolean.toString(global));
	}
	
	public boolean isDynamic() {
		return getBooleanPropertyValue(DYNAMIC);
	}
	
	public void setDynamic(boolean dynamic) {
		setProperty(DYNAMIC, Boolean.toString(dynamic));
	}
	
	/**
	 * Separators and entries without an id have no action; otherwise an explicit actionFunction
	 * wins, else the id is prefixed, so id "Open" gives "actionOpen".
	 */
	public String getAction() {
		if (getId() == null || getId().equals(SEPARATOR)) {
			return "";
		}
		else if(properties.getProperty(ACTION_FUNCTION) != null) {
			return properties.getProperty(ACTION_FUNCTION);
		}
		else {
			return "action" + getId();
		}
	}
	
	public void setAction(String actionFunction) {
		setProperty(ACTION_FUNCTION, actionFunction);
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * When the list is exactly one empty string the entry applies to every server; otherwise
	 * serverId must match one listed type exactly.
	 */
	public boolean containsServer(String serverId)
	{
		String serverTypes[] = getServerTypes();
		if(serverTypes.length == 1 && serverTypes[0].equals("")) {
			return true;
		}
		else {
			for(int i=0; i<serverTypes.length; i++)
			{
				if(serverId.equals(serverTypes[i])) {
					return true;
				}
			}
			return false;
		}
	}
	
	public String[] getServerTypes() {
		return stringToArray(properties.getProperty(SERVER_TYPES));
	}
	
	public void setServerTypes(String[] serverTypes) {
		setProperty(SERVER_TYPES, arrayToString(serverTypes));
	}
	
	public String[] getListTypes() {
		return stringToArray(properties.getProperty(LIST_TYPES));
	}
	
	public void setListTypes(String[] listTypes) {
		setProperty(LIST_TYPES, arrayToString(listTypes));
	}
	
	/**
	 * Splits the stored value on commas, so "a,b" gives ["a","b"]; a missing value gives an empty
	 * array.
	 */
	public String[] getPrivilegeNames() {
		if(properties.getProperty(PRIVILEGE_NAME) != null) {
			return properties.getProperty(PRIVILEGE_NAME).split(",");
		}
		else {
			return new String[0];
		}
	}
	
	public void setPrivilegeNames(String[] privilegeNames) {
		setProperty(PRIVILEGE_NAME, arrayToString(privilegeNames));
	}
	
	public String getLabelText() {
		return properties.getProperty(LABEL_TEXT);
	}
	
	public void setLabelText(String labelText) {
		setProperty(LABEL_TEXT, labelText);
	}
	
	public String getLabelId() {
		return properties.getProperty(LABEL_ID);
	}
	
	public void setLabelId(String labelId) {
		setProperty(LABEL_ID, labelId);
	}
	
	public String getActionModelClass() {
		return properties.getProperty(ACTION_MODEL_CLASS);
	}
	
	public void setActionModelClass(String actionModelClass) {
		setProperty(ACTION_MODEL_CLASS, actionModelClass);
	}
	
	public String[] getMenuTypes() {
		return stringToArray(properties.getProperty(MENU_TYPES));
	}
	
	public void setMenuTypes(String[] menuTypes) {
		setProperty(MENU_TYPES, arrayToString(menuTypes));
	}
	
	public String getAdditionalConfiguration() {
		return properties.getProperty(ADDITIONAL_CONFIGURATION);
	}
	
	public void setAdditionalConfiguration(String additionalConfiguration) {
		setProperty(ADDITIONAL_CONFIGURATION, additionalConfiguration);
	}
	
	public JSONObject getJson()
	{
		JSONObject jsonAction = new JSONObject();
		getJson(jsonAction);
		return jsonAction;
	}
	
	/**
	 * Fills the given object and returns it. id, label, icon and most other keys are always
	 * written, even when null; labelId, menuType, menuId, submenuId and additionalConfiguration
	 * are written only when set.
	 */
	public JSONObject getJson(JSONObject jsonAction)
	{
		String methodName = "getJson";
		jsonAction.put(ID, getId() );

		jsonAction.put("label", getLabel());

		if (getLabelId() != null) {
			jsonAction.put(LABEL_ID, getLabelId());
		}

		jsonAction.put("icon", getIcon() );

		jsonAction.put(ICON_CLASS, getIconClass() );

		jsonAction.put(PLUGIN_ID, covertEmptyStringtoNull(getPluginId()));

		jsonAction.put("action", getAction());

		JSONUtils.put(jsonAction, MULTI_DOC, isMultiDoc());

		JSONUtils.put(jsonAction, GLOBAL, isGlobal());
		
		JSONUtils.put(jsonAction, DYNAMIC, isDynamic());

		// If building the privilege string throws, the key is left out and the rest is still
		// written.
		try {
			jsonAction.put(PRIVILEGE_NAME, arrayToString(getPrivilegeNames()));
		}
		catch(Exception e) {
		}

		jsonAction.put(WIDGET_TYPE, covertEmptyStringtoNull(getWidgetType()));

		jsonAction.put(WIDGET_FUNCTION, covertEmptyStringtoNull(getWidgetFunction()));

		String listTypes = arrayToString(getListTypes());
		// A null list becomes "", so listTypes is always present as a string.
		jsonAction.put(LIST_TYPES, listTypes != null ? listTypes : "");

		jsonAction.put(SERVER_TYPES, arrayToString(getServerTypes()));

		jsonAction.put(ACTION_MODEL_CLASS, getActionModelClass());

		jsonAction.put(MENU_TYPES, arrayToString(getMenuTypes()));

		if (menuType != null) {
			jsonAction.put("menuType", menuType);
		}

		if (menuId != null) {
			jsonAction.put("menuId", menuId);
		}

		if (submenuId != null) {
			jsonAction.put("submenuId", submenuId);
		}

		// Stored as text; when it parses as a JSON object the object is embedded, otherwise the
		// error is logged and the raw text is written.
		String additionalConfig = getAdditionalConfiguration();
		if (additionalConfig != null) {
			JSONObject additionalJson = null;
			try {
				additionalJson = JSONObject.parse(additionalConfig);
			} catch (IOException e) {
				Logger.logError(this, methodName, e);
			}
			jsonAction.put(ADDITIONAL_CONFIGURATION, additionalJson != null ? additionalJson : additionalConfig);
		}

		// Each child's menuType and menuId are overwritten with this entry's values before it is
		// turned into JSON, so the values reach every level of the tree through the recursion.
		synchronized (subMenus) {
			if(getSubMenus().size() > 0)
			{
				JSONArray jsonSubActions = new JSONArray();
				jsonAction.put("actions", jsonSubActions);

				for(MenuConfig subMenu: subMenus)
				{
					subMenu.setMenuType(menuType);
					subMenu.setMenuId(menuId);

					JSONObject jsonSub2Action = new JSONObject();
					jsonSubActions.add(jsonSub2Action);
					subMenu.getJson(jsonSub2Action);
				}
			}
		}

		return jsonAction;
	}

	/**
	 * Copy a plugin action to a configured action
	 * @param pluginAction
	 */
	public void copy(HttpServletRequest request, PluginAction pluginAction) {
		// The icon is a resource URL built from the plugin action id and its icon name, replacing
		// the id-based icon from getIcon.
		setIcon("plugin.do?plugin=" + pluginAction.getId() + "&action=getResource&resource=" + pluginAction.getIcon());
		setLabel(pluginAction.getName(request.getLocale()));
		setId(pluginAction.getId());
		setAction(pluginAction.getActionFunction());
		setMultiDoc(pluginAction.isMultiDoc());
		setGlobal(pluginAction.isGlobal());
		setDynamic(pluginAction.isDynamic());
		// Privilege and server types arrive as comma-separated strings and are split before being
		// stored as arrays.
		setPrivilegeNames(pluginAction.getPrivilege().split(","));
		setServerTypes(pluginAction.getServerTypes().split(","));
		setActionModelClass(pluginAction.getActionModelClass());
		setPluginId(pluginAction.getPluginId());
		setMenuTypes(pluginAction.getMenuTypes());
		// Kept in its string form; getJson parses it back into an object.
		setAdditionalConfiguration(pluginAction.getAdditionalConfiguration(request.getLocale()).toString());
		setIconClass(pluginAction.getIconClass());
	}
	
	@Override
	public String toString(){
		// Uses getName, so entries without a name print their object id.
		return getName();
	}
	
	/**
	 * Set from the parent's getJson before this entry is written.
	 */
	public void setMenuType(String menuType){
		this.menuType = menuType;
	}
	
	public void setMenuId(String menuId){
		this.menuId = menuId;
	}
	
	public void setSubmenuId(String submenuId){
		this.submenuId = submenuId;
	}

	/**
	 * The cloned flag is inherited; loadPluginMenu sets it directly for entries taken from the
	 * configuration.
	 */
	public void setCloned(boolean cloned) {
		this.cloned = cloned;
	}
}
