package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 *  Utility class for manipulating menu configurations
 */
public class MenuConfig extends ConfigurationObject implements Serializable {
	
    private static final long serialVersionUID = 8025822114266757133L;
    
	// keys for menu
	private static final String TYPE = "type";
	private static final String TYPE_LABEL = "typeLabel";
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
	
	
	private String label;
	private String icon;
	private List<MenuConfig> subMenus = new ArrayList<MenuConfig>();
	
	private String menuType = null;
	private String menuId = null;
	private String submenuId = null;

	/**
	 * Shared, read-only defaults for the three flags, installed as DEFAULT_PROPERTY_VALUE_MAP by
	 * load(). Each value is the text "false", not a Boolean.
	 */
	private static final Map<String,String> defaultsMap = Collections.unmodifiableMap(new HashMap<String,String>()
	{
		/**
		 * Default attributes
		 */
		private static final long serialVersionUID = 2347615201417244516L;

		{
			put(MULTI_DOC, "false");
			put(GLOBAL, "false");
			put(DYNAMIC, "false");
		}
	});

	/**
	 * Constructor
	 * @param configuration The configuration.
	 */
	public MenuConfig( Configuration configuration, String idPrefix, String id ) {
		super( configuration, idPrefix, id );
		returnCopyFromCache = true;
	}

	/**
	 * Load the menu.
	 */
	public void load() {
		// The defaults must be assigned before super.load() runs so the base load sees them.
		this.DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}
	
	/**
	 * Get the configuration object type. 
	 */
	public String getObjectType() {
		return "menu";
	}
	
	/**
	 * Only GLOBAL and MULTI_DOC are typed Boolean. DYNAMIC falls through to String even though it
	 * has a boolean getter. The list-valued keys (privileges, list, server and menu types, items)
	 * are typed String[].
	 */
	protected Class getDataType(String key) {
		if ( key.equals(GLOBAL) || key.equals(MULTI_DOC) ) {
			return Boolean.class;
		}
		else if (key.equals(PRIVILEGE_NAME) || key.equals(LIST_TYPES) || key.equals(SERVER_TYPES) || key.equals(ITEMS) || key.equals(MENU_TYPES)) {
			return String[].class;
		}
		else {
			return String.class;
		}
	}
	
	/**
	 * Returns the configured menu
	 * 
	 * @param request
	 * @return menu
	 * @throws ConfigurationException 
	 * @throws MissingValueException 
	 */
	public static Collection<MenuConfig> getMenu(HttpServletRequest request, String idPrefix, String id) throws ConfigurationException, MissingValueException {
	    	ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
	    	// The root menu is fetched first, then its item tree is resolved against the request
	    	// for labels.
	    	MenuConfig rootMenu = configInterface.getMenuConfig(idPrefix, id, false);
	    	rootMenu.loadSubMenus(request, null);
	    	
	    	if (rootMenu.getSubMenus().size()>0){
	    		// This returns the root's own sub-menu list, not a copy.
	    		return rootMenu.getSubMenus();
	    	}else{
	    	
			// When there are no sub menus, callers get an empty collection, never null.
			LinkedHashMap<String,MenuConfig> temp = new LinkedHashMap<String,MenuConfig>();
			return temp.values();
				
			}
	}
	
	/**
	 * Returns a copy of the configured menu list
	 * 
	 * @param request
	 * @return menu list
	 * @throws ConfigurationException 
	 * @throws MissingValueException 
	 */
	public static List<MenuConfig> getClonedMenu(HttpServletRequest request, String idPrefix, String id) throws ConfigurationException, MissingValueException {
		
	    // Only the list is new. The elements are the same MenuConfig instances held by the root,
	    // so changing an element is seen through getMenu too.
	    Collection<MenuConfig> srcList = getMenu(request, idPrefix, id);
	    List<MenuConfig> dstList = new ArrayList<MenuConfig>();

	    for (MenuConfig config : srcList) {
		   dstList.add(config);
	    }
	    
	    return dstList;
	}
	
	
	/**
	 * Load sub menus.
	 * 
	 * @param request The HTTP request.
	 * @throws ConfigurationException 
	 * @throws MissingValueException 
	 */
	public synchronized void loadSubMenus( HttpServletRequest request, String subactionId ) throws ConfigurationException, MissingValueException {
		// Sub menus are built only once: when items are configured and the list is still empty. A
		// second call therefore never appends duplicates and only refreshes the labels.
		if (getItems() != null && getItems().length > 0 && getSubMenus().size()==0) {

			String key;
			MenuConfig menu;
			// Item ids with no matching entry in this map are skipped. The resulting order follows
			// the items array, not the map.
			Map<String,MenuConfig> subMenus = getMap( MenuConfig.class, getIdPrefix(), getItems(), false );
			synchronized (subMenus) {
				for (int i=0; i<getItems().length; i++) {
					key = getItems()[i];
					
					menu = subMenus.get(key);
					if (menu != null) {
						// The root call passes null, so top-level entries keep their submenuId.
						// Nested entries get their parent's item key.
						if (subactionId != null) {
							menu.setSubmenuId(subactionId);
						}
						List<MenuConfig> submenu2 = getSubMenus();
						synchronized (submenu2) {
							submenu2.add(menu);
						}
						// set the label from the label text, label id or object id
						setLocalizedLabel(request, menu);
						if (menu.getItems() != null && menu.getItems().length > 0) {
							// The recursion passes this item's key, so each child records its
							// parent's key as submenuId.
							menu.loadSubMenus(request, key);
						}
					}
				}
			}
		}else {
			
			// sub menus already loaded or none configured: only refresh the labels
			setMenuLabel(request, this);
		}
	}
	
	/**
	 * Sets the localized labels of a menu and its sub menus.
	 * 
	 * @param request The HTTP request.
	 * @param menu The menu.
	 */
	public void setMenuLabel(HttpServletRequest request, MenuConfig menu){
		
		setLocalizedLabel(request, menu);
		// Labels are refreshed down the whole already-loaded tree, depth first.
		if (menu.getItems() != null && menu.getItems().length > 0 && menu.getSubMenus().size()>0) {
			
			for (MenuConfig subMenu: menu.getSubMenus()){						
				setMenuLabel(request, subMenu);
			}
		}
	}
	
	
	/**
	 * Set label of menu
	 * 
	 * @param request
	 * @param menu
	 */
	public void setLocalizedLabel(HttpServletRequest request, MenuConfig menu){
		String messageKey;
		String lbl;
		
		// Label precedence is labelText as literal text, then a message looked up by labelId, then
		// a message looked up by object id. For example, labelId "Open" uses the key
		// "action.Open.label".
		if (menu.getLabelText() != null) {		
			menu.setLabel(menu.getLabelText());		
		} else if (menu.getLabelId() != null) {						
			// Set the translated label
			messageKey = "action." + menu.getLabelId() + ".label";					
			lbl = MessageUtil.getMessage(request, messageKey);
			menu.setLabel(lbl);						
		}else {
			messageKey = "action." + menu.getObjectId() + ".label";					
			lbl = MessageUtil.getMessage(request, messageKey);
			menu.setLabel(lbl);
		}	
	}

	/**
	 * Load plugin menu.
	 * 
	 * @param request The HTTP request.
	 * @param pluginMenu The menu provided by a plugin.
	 * @throws MissingValueException 
	 * @throws ConfigurationException 
	 */
	public synchronized void loadPluginMenu( HttpServletRequest request, PluginMenu pluginMenu ) throws ConfigurationException, MissingValueException {
		MenuConfig menu;	
		List<MenuConfig> subMenuList;	
		MenuConfig subMenuAction;
		// Each plugin menu item becomes either a simple action (non-empty actionId) or a cascade
		// (non-empty label plus at least one actionId). An item that fits neither is skipped.
		// Results are appended to this menu's sub menus in item order.
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			
			
		String messageKey;
		PluginMenuItem[] menuItems = pluginMenu.getMenuItems(request.getLocale());
		if (menuItems != null) {
			for (int i=0; i<menuItems.length; i++) {
				
				PluginMenuItem menuItem = menuItems[i]; 
				
				// Simple action (actionId)
				if (menuItem.getActionId() != null && !menuItem.getActionId().equals("")) {
				
					menu = configInterface.getMenuConfig(getIdPrefix(), menuItem.getActionId());
					menu.setId(menuItem.getActionId());
					
					// Get the label
					messageKey = "action." + menu.getObjectId() + ".label";				
					menu.setLabel(MessageUtil.getMessage(request, messageKey));	
					menu.setCloned(true);
					synchronized (subMenus) {
						subMenus.add(menu);
					}			
				
				//Cascade action (labelId & actionIds) 
				} else {
					
					String actionIdsLabel = menuItem.getActionIdsLabel(request.getLocale());
					 String[] actionIds = menuItem.getActionIds();
					 //if the action contains labelId&actionIds for cascadeAction
					    if (actionIdsLabel != null && !actionIdsLabel.equals("") && actionIds != null && actionIds.length > 0) {
						// we have Cascade action (labelId & actionIds)
						menu = configInterface.getMenuConfig(getIdPrefix(), actionIdsLabel);
						menu.setId(actionIdsLabel);
						
						String cascadeMessageKey = "action." + actionIdsLabel + ".label";
						
						// A cascade label falls back to the raw actionIdsLabel when no message
						// exists for it. Simple actions and cascade children always take whatever
						// getMessage returns.
						String cascadeLabel=actionIdsLabel;;
						if(MessageUtil.containsKey(request, cascadeMessageKey)){
							cascadeLabel=MessageUtil.getMessage(request, cascadeMessageKey);
						}
						
						menu.setLabel(cascadeLabel);
						// The children are appended to the cascade menu's existing sub-menu list.
						// The list is not cleared first.
						subMenuList=menu.getSubMenus();
						synchronized (subMenuList) {
							for (int j=0; j<actionIds.length; j++) {
								String subactionId = actionIds[j];
								
								// Get the related MenuConfig for 'subactionId'
								subMenuAction = configInterface.getMenuConfig(getIdPrefix(), subactionId);
								subMenuAction.setId(subactionId);
								messageKey = "action." + subMenuAction.getObjectId() + ".label";				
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

	/**
	 * Gets the list of sub menus.
	 * 
	 * @return The list of sub menus.
	 */
	public List<MenuConfig> getSubMenus() {
		return subMenus;
	}
	
	/**
	 * Sets a list of sub menus.
	 *
	 * @param subMenus The list of sub menus.
	 */
	public void setSubMenus( List<MenuConfig> subMenus ) {
		synchronized (this.subMenus) {
			this.subMenus = subMenus;
		}
	}
	
	/**
	 * Gets the IDs of the sub menus.
	 * 
	 * @return IDs of the sub menus.
	 */
	public String[] getItems() {
		return stringToArray(properties.getProperty( ITEMS ));
	}
	
	/**
	 * Sets the IDs of the sub menus.
	 * 
	 * @param menus The IDs of the sub menus.
	 */
	public void setItems( String[] menus ) {
		properties.setProperty( ITEMS, arrayToString(menus) );
	}
	
	/**
	 * Get the plug-in ID.
	 * 
	 * @return The plug-in ID.
	 */
	public String getPluginId() {
		return properties.getProperty( PLUGIN_ID );
	}
	
	/**
	 * Set the plug-in ID.
	 * 
	 * @param pluginId The plug-in ID.
	 */
	public void setPluginId( String pluginId ) {
		properties.setProperty( PLUGIN_ID, pluginId );
	}
	
	/**
	 * Gets the ID.
	 * 
	 * @return The ID.
	 */
	public String getId() {
		return properties.getProperty( ID );
	}
	
	/**
	 * Sets the ID.
	 * 
	 * @param id The ID.
	 */
	public void setId( String id ) {
		properties.setProperty( ID, id );
	}
	
	/**
	 * Gets the name of the icon.
	 * 
	 * @return The icon.
	 */
	public String getIcon() {
		// The icon is derived lazily from the id and then cached in the field. For example, id
		// "Open" gives "Open.png". A later setId does not change an icon that is already cached.
		// The result is null while there is no id.
		if (icon == null) {
			if (this.getId() != null) {
				icon = this.getId() + ".png";
			}
		}
		return icon;
	}
	
	/**
	 * Sets the name of the icon.
	 * 
	 * @param icon The icon.
	 */
	public void setIcon( String icon ) {
		this.icon = icon;
	}
	
	/**
	 * Gets the icon class.
	 * 
	 * @return The class name.
	 */
	public String getIconClass() {
		return properties.getProperty( ICON_CLASS );
	}
	
	/**
	 * Sets the icon class.
	 * 
	 * @param iconClass The icon class name.
	 */
	public void setIconClass( String iconClass ) {
		properties.setProperty( ICON_CLASS, iconClass );
	}
	
	public String getWidgetFunction() {
		return properties.getProperty( WIDGET_FUNCTION );
	}
	
	/**
	 * Sets the widget function.
	 * 
	 * @param widgetFunction The widget function.
	 */
	public void setWidgetFunction( String widgetFunction ) {
		properties.setProperty( WIDGET_FUNCTION, widgetFunction );
	}
	
	public String getWidgetType() {
		return properties.getProperty( WIDGET_TYPE );
	}
	
	/**
	 * Sets the widget type.
	 * 
	 * @param widgetType The widget type.
	 */
	public void setWidgetType( String widgetType ) {
		properties.setProperty( WIDGET_TYPE, widgetType );
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		// When no name is configured, the object id is used. toString relies on this.
		String name = properties.getProperty( NAME );
		if ( name == null ) {
			name = this.getObjectId();
		}
		return name;
	}
	
	/**
	 * Sets the name.
	 * 
	 * @param name The name.
	 */
	public void setName( String name ) {
		properties.setProperty( NAME, name );
	}
	
	/**
	 * Gets the description.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return properties.getProperty( DESCRIPTION );
	}
	
	/**
	 * Sets the description.
	 * 
	 * @param description The description.
	 */
	public void setDescription( String description ) {
		properties.setProperty( DESCRIPTION, description );
	}

	/**
	 * Gets the browse action type.
	 * 
	 * @return The browse action type.
	 */
	public String getType() {
		return properties.getProperty( TYPE );
	}
	
	/**
	 * Sets the browse action type.
	 * 
	 * @param type The browse action type.
	 */
	public void setType( String type ) {
		properties.setProperty( TYPE, type );
	}
	
	/**
	 * Gets the browse action type label.
	 * 
	 * @return The browse action type label.
	 */
	public String getTypeLabel() {
		return properties.getProperty( TYPE_LABEL );
	}
	
	/**
	 * Sets the browse action type label.
	 * 
	 * @param typeLabel The browse action type label.
	 */
	public void setTypeLabel( String typeLabel ) {
		properties.setProperty( TYPE_LABEL, typeLabel );
	}
	
	/**
	 * Gets the flag indicating whether this menu supports multiple docs.
	 * 
	 * @return Flag indicating whether this menu supports multiple docs.
	 */
	public boolean isMultiDoc() {		
		return getBooleanPropertyValue( MULTI_DOC );
	}
	
	/**
	 * Sets the flag indicating whether this menu supports multiple docs.
	 * 
	 * @param multiDoc Flag indicating whether this menu supports multiple docs.
	 */
	public void setMultiDoc( boolean multiDoc ) {
		properties.setProperty( MULTI_DOC, Boolean.toString(multiDoc) );
	}
	
	/**
	 * Gets the flag indicating whether this menu is global or not.
	 * 
	 * @return Flag indicating whether this menu is global or not.
	 */
	public boolean isGlobal() {
		return getBooleanPropertyValue( GLOBAL );
	}
	
	/**
	 * Sets the flag indicating whether this menu is global or not.
	 * 
	 * @param global Sets the flag indicating whether this menu is global or not.
	 */
	public void setGlobal( boolean global ) {
		properties.setProperty( GLOBAL, Boolean.toString(global) );
	}
	
	/**
	 * Gets the flag indicating whether this menu is dynamic or not.
	 * 
	 * @return Flag indicating whether this menu is dynamic or not.
	 */
	public boolean isDynamic() {
		return getBooleanPropertyValue( DYNAMIC );
	}
	
	/**
	 * Sets the flag indicating whether this menu is dynamic or not.
	 * 
	 * @param dynamic Sets the flag indicating whether this menu is dynamic or not.
	 */
	public void setDynamic( boolean dynamic ) {
		properties.setProperty( DYNAMIC, Boolean.toString(dynamic) );
	}
	
	/**
	 * Gets the action.
	 * 
	 * @return The action.
	 */
	public String getAction() {
		// An empty string is returned when there is no id or the id is "Separator". Otherwise an
		// explicit actionFunction wins, else "action" + id, so "Open" gives "actionOpen".
		String action = "";
		if (getId() != null && !getId().equals("Separator")) {
			if (properties.getProperty( ACTION_FUNCTION ) != null) {
				action = properties.getProperty( ACTION_FUNCTION );
			} else {
				action = "action" + getId();
			}
		}
		return action;
	}
	
	/**
	 * Sets the action function.
	 * 
	 * @param actionFunction The action function.
	 */
	public void setAction( String actionFunction ) {
		properties.setProperty( ACTION_FUNCTION, actionFunction );
	}
	
	/**
	 * Gets the label.
	 * 
	 * @return The label.
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Sets the label.
	 * 
	 * @param label The label.
	 */
	public void setLabel( String label ) {
		this.label = label;
	}

	/**
	 * Gets the boolean indicating whether the menu contains server or not.
	 * 
	 * @return true if it contains server, false otherwise.
	 */
	public boolean containsServer(String serverId) {
		// A list holding only the empty string means the menu is unrestricted and matches any
		// server. Otherwise serverId must be non-null and match an entry exactly.
		boolean isForServer = false;
		String[] serverTypes = this.getServerTypes();
		if (serverTypes.length == 1 && serverTypes[0].equals("")) {
			
			// if empty, then supports all servers
			isForServer = true;
			
		} else {
			int i = 0;
			while (i<serverTypes.length && !isForServer) {
				if (serverId.equals(serverTypes[i])) {
					isForServer = true;
				}
				i++;
			}
		}
		return isForServer;
	}
	
	/**
	 * Gets the server types.
	 * 
	 * @return The server types.
	 */
	public String[] getServerTypes() {
		return stringToArray(properties.getProperty( SERVER_TYPES ));
	}
	
	/**
	 * Sets the server types.
	 * 
	 * @param serverTypes The server types.
	 */
	public void setServerTypes( String[] serverTypes ) {
		properties.setProperty( SERVER_TYPES, arrayToString(serverTypes) );
	}

	/**
	 * Gets the list types.
	 * 
	 * @return The list types.
	 */
	public String[] getListTypes() {
		return stringToArray(properties.getProperty( LIST_TYPES ));
	}
	
	/**
	 * Sets the list types.
	 * 
	 * @param listTypes The list types.
	 */
	public void setListTypes( String[] listTypes ) {
		properties.setProperty( LIST_TYPES, arrayToString(listTypes) );
	}

	/**
	 * Gets the privilege name.
	 * 
	 * @return The privilege name.
	 */
	public String[] getPrivilegeNames() {
		// This splits directly on commas instead of using stringToArray. An unset value gives an
		// empty array, but an empty string gives [""] because "".split(",") returns one empty
		// element.
		if ( properties.getProperty( PRIVILEGE_NAME ) != null ) {
			return properties.getProperty( PRIVILEGE_NAME ).split(",");
		}
		else {
			return new String[]{};
		}
	}
	
	/**
	 * Sets the privilege names.
	 * 
	 * @param privilegeNames The privilege names.
	 */
	public void setPrivilegeNames( String[] privilegeNames ) {
		properties.setProperty( PRIVILEGE_NAME, arrayToString(privilegeNames) );
	}

	/**
	 * Gets the labelText.
	 * 
	 * @return The labelText.
	 */
	public String getLabelText() {
		return properties.getProperty( LABEL_TEXT );
	}
	
	/**
	 * Sets the labelText.
	 * 
	 * @param labelText The labelText.
	 */
	public void setLabelText( String labelText ) {
		properties.setProperty( LABEL_TEXT, labelText );
	}
	
	/**
	 * Gets the label ID.
	 * 
	 * @return The label ID.
	 */
	public String getLabelId() {
		return properties.getProperty( LABEL_ID );
	}
	
	/**
	 * Sets the label ID.
	 * 
	 * @param labelId The label ID.
	 */
	public void setLabelId( String labelId ) {
		// A null labelId is ignored, so an existing labelId cannot be cleared through this setter.
		if ( labelId != null ) {
			properties.setProperty( LABEL_ID, labelId );
		}
	}
	
	/**
	 * Gets the action model class name.
	 * 
	 * @return The action model class name.
	 */
	public String getActionModelClass() {
		return properties.getProperty( ACTION_MODEL_CLASS );
	}
	
	/**
	 * Sets the action model class name.
	 * 
	 * @param actionModelClass The action model class name.
	 */
	public void setActionModelClass( String actionModelClass ) {
		properties.setProperty( ACTION_MODEL_CLASS, actionModelClass );
	}
	
	/**
	 * Gets the menu types.
	 * 
	 * @return The list of menu types associated with this menu.
	 */
	public String[] getMenuTypes() {
		return stringToArray(properties.getProperty( MENU_TYPES ));
	}
	
	/**
	 * Sets the menu types.
	 * 
	 * @param menuTypes The list of menu types.
	 */
	public void setMenuTypes( String[] menuTypes ) {
		properties.setProperty( MENU_TYPES, arrayToString(menuTypes) );
	}

	/**
	 * Gets the additionalConfiguration.
	 * 
	 * @return The additionalConfiguration.
	 */
	public String getAdditionalConfiguration() {		
		return properties.getProperty( ADDITIONAL_CONFIGURATION );		
	}
	
	/**
	 * Sets the additionalConfiguration.
	 * 
	 * @param additionalConfiguration The additionalConfiguration.
	 */
	public void setAdditionalConfiguration( String additionalConfiguration ) {
		properties.setProperty(ADDITIONAL_CONFIGURATION , additionalConfiguration );
	}
	
	/**
	 * Gets the menu configuration json object.
	 * 
	 * @return The json object representing the menu configuration.
	 */
	public JSONObject getJson() {
		JSONObject jsonAction = new JSONObject();
		
		getJson(jsonAction);
		
		return jsonAction;
	}
	
	/**
	 * Gets the menu configuration json object.
	 * 
	 * @return The json object representing the menu configuration.
	 */
	public JSONObject getJson(JSONObject jsonAction) {			
		
		String methodName = "getJson"; 
		
		// This fills the object passed in and returns it, so callers can nest it in a parent
		// array. labelId, menuType, menuId and submenuId are written only when set.
		jsonAction.put("id", this.getId());							
		jsonAction.put("label", this.getLabel());
		if (this.getLabelId() != null){
			jsonAction.put("labelId", this.getLabelId());
		}		
		jsonAction.put("icon", this.getIcon());
		jsonAction.put("iconClass", this.getIconClass());		
		jsonAction.put("pluginId", covertEmptyStringtoNull(this.getPluginId()));
		jsonAction.put("action", this.getAction());
							
		JSONUtils.put(jsonAction, MULTI_DOC, this.isMultiDoc());	// Boolean flag.
		JSONUtils.put(jsonAction, GLOBAL, this.isGlobal());			// Boolean flag.					 
		JSONUtils.put(jsonAction, DYNAMIC, this.isDynamic());		// Boolean flag.
		
		try {
			// Any exception here leaves privilegeName out of the JSON. The remaining keys are
			// still written.
			jsonAction.put("privilegeName", arrayToString(this.getPrivilegeNames()));
		} catch (Exception e) {
			
		}
		
		jsonAction.put(WIDGET_TYPE, covertEmptyStringtoNull(this.getWidgetType()));
		jsonAction.put(WIDGET_FUNCTION, covertEmptyStringtoNull(this.getWidgetFunction()));
		String listTypes = arrayToString(getListTypes());
	
		// listTypes is always present, as an empty string when there is nothing to serialize.
		jsonAction.put("listTypes", listTypes!=null ? listTypes : "");	
		jsonAction.put("serverTypes", arrayToString(this.getServerTypes()));									
		jsonAction.put(ACTION_MODEL_CLASS, this.getActionModelClass());		
		jsonAction.put(MENU_TYPES, arrayToString(this.getMenuTypes()));	
		if (menuType != null){
			jsonAction.put("menuType", this.menuType);
		}
		if (menuId != null){
			jsonAction.put("menuId", this.menuId);
		}
		if (submenuId != null){
			jsonAction.put("submenuId", this.submenuId);
		}	
		
		String additionalConfig = this.getAdditionalConfiguration();		
		if (additionalConfig != null) {
			JSONObject additionalJson = null;
			try {
				// Valid JSON is embedded as an object. If parsing throws IOException, the raw
				// string is put instead.
				additionalJson = JSONObject.parse(additionalConfig);				
			} catch (IOException e) {
				e.printStackTrace();
			}
			jsonAction.put("additionalConfiguration", additionalJson!= null ? additionalJson : additionalConfig);
		}
																								
		synchronized (subMenus) {
			if ( getSubMenus().size() > 0 ) {																	
				// add submenus
				JSONArray jsonSubActions = new JSONArray();
				jsonAction.put("actions", jsonSubActions);
				for ( MenuConfig subMenu : subMenus ) {	
					
					 //Set menu type and id to generate menu id that will be used by frontend					 
					subMenu.setMenuType(this.menuType);
					subMenu.setMenuId(this.menuId);
										
					JSONObject jsonSub2Action = new JSONObject();					
					jsonSubActions.add(jsonSub2Action);
					subMenu.getJson(jsonSub2Action);
				}
			}
		}
				
		return jsonAction;
	}
		
	/**
	 * Copy the attributes from the provided plug-in action into this menu config.
	 * @param request The HTTP request.
	 * @param pluginAction The plug-in action.
	 */
	public void copy( HttpServletRequest request, PluginAction pluginAction ) {
		
		// The icon becomes a plugin resource request. For example, id "p" and icon "i.png" give
		// "plugin.do?plugin=p&action=getResource&resource=i.png". getPrivilege, getServerTypes and
		// getAdditionalConfiguration must be non-null, or this copy throws NullPointerException
		// partway through.
		setIcon("plugin.do?plugin=" + pluginAction.getId() + "&action=getResource&resource=" + pluginAction.getIcon());
		setLabel( pluginAction.getName(request.getLocale()) );
		setId(pluginAction.getId());
		setAction(pluginAction.getActionFunction());
		setMultiDoc(pluginAction.isMultiDoc());
		setGlobal(pluginAction.isGlobal());
		setDynamic(pluginAction.isDynamic());
		setPrivilegeNames(pluginAction.getPrivilege().split(","));
		setServerTypes(pluginAction.getServerTypes().split(","));
		setActionModelClass(pluginAction.getActionModelClass());
		setPluginId(pluginAction.getPluginId());
		setMenuTypes(pluginAction.getMenuTypes());
		setAdditionalConfiguration(pluginAction.getAdditionalConfiguration(request.getLocale()).toString());
		setIconClass(pluginAction.getIconClass());
	}
	
	public String toString() {
		return getName();
	}
	
	/**
	 * Set the type of menu
	 * @param menuType
	 */
	public void setMenuType( String menuType) {
		this.menuType = menuType;	
	}	
	
	/**
	 * set the menuId
	 * @param menuId
	 */
	public void setMenuId( String menuId) {
		this.menuId= menuId;	
	}
	
	/**
	 * Set the submenuId.
	 * Used only for generate menuId
	 * @param submenuId
	 */
	public void setSubmenuId( String submenuId) {
		this.submenuId= submenuId;	
	}
	
	public void setCloned(boolean cloned) {
		this.cloned = cloned;		
	}
}
