/*
 * Builds lists of MenuConfig menu actions for a servlet request and fills in their attributes. The
 * actions come from fixed action id lists, from configured menus and from plug-ins. Each list is
 * built under a throwaway root MenuConfig, whose loadSubMenus or loadPluginMenu call creates the
 * children; only the children are returned. getActionAttributes walks a menu tree and gives each
 * leaf the settings of a matching plug-in action, or the built-in settings from addAction, a long
 * chain of id comparisons. getDesktopMenuTypes ties these together per menu type, resolving each
 * type to a menu id through the desktop configuration. Several methods are static synchronized and
 * so share the ActionUtil class lock.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Utility class for actions like filling servertype, privileges etc. for system
 * internal actions.
 * 
 */
public class ActionUtil
{

	/**
	 * Update the action attributes for the specified actionIds
	 * 
	 * For each action in the menu, update the ServerType, Multi-select,
	 * Privilege, Icon, global, dynamic and plug-in info.
	 * 
	 * @param request
	 *            the current servlet request
	 * @param appConfig
	 *            the current application configuration
	 * @param actionIds
	 *            the action ids to get the data for
	 * @return the updated action attributes
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 */
	public static List<MenuConfig> getActionsIdsAsMenuConfig(HttpServletRequest request, ApplicationConfig appConfig,
			String actionIds[]) throws ConfigurationException, MissingValueException
	{
		// A null id array yields a new, empty, modifiable list rather than null, so callers can
		// iterate or add without a check. An empty array still goes through the root below.
		if (actionIds == null)
		{
			return new ArrayList<MenuConfig>();
		}
		// The root is only a carrier: "dummyId" never reaches the caller, because only the
		// sub-menus built under it are returned. It takes its configuration object and object id
		// from appConfig, so the children belong to that same application configuration.
		MenuConfig root = new MenuConfig(appConfig.getConfigurationObject(), appConfig.getObjectId(), "dummyId");
		root.setItems(actionIds);
		root.loadSubMenus(request, null);
		// The root is marked cloned after its children are loaded. The plug-in branch of
		// getActionsForMenuId does the same, but its configured-menu branch and getAllActions do
		// not.
		root.setCloned(true);
		// The caller gets the root's list of children; the root itself is not kept anywhere.
		return root.getSubMenus();
	}

	/**
	 * Update the action attributes for the specified menu
	 * 
	 * For each action in the menu, update the ServerType, Multi-select,
	 * Privilege, Icon, global, dynamic and plug-in info.
	 * 
	 * @param request
	 *            the current servlet request
	 * @param appConfig
	 *            the current application configuration
	 * @param menuId
	 *            the menu id to get the data for
	 * @return the updated action attributes
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 */
	public static synchronized List<MenuConfig> getActionsForMenuId(HttpServletRequest request,
			ApplicationConfig appConfig, String menuId) throws ConfigurationException, MissingValueException
	{
		// Plug-in menus are checked first, so a plug-in menu registered under the same id as a
		// configured menu is the one used. The method holds the ActionUtil class lock.
		// getDesktopMenuTypes, which also holds that lock, can still call it in the same thread
		// because Java monitors are reentrant.
		Map<String, PluginMenu> pluginMenuMap = PluginUtil.getPluginMenus(request);
		PluginMenu pluginMenu = pluginMenuMap.get(menuId);
		if (pluginMenu != null)
		{
			// menu comes from plug-in
			MenuConfig root = new MenuConfig(appConfig.getConfigurationObject(), appConfig.getObjectId(), "dummyId");
			// For a plug-in menu the root's own id stays "dummyId"; its children come from the
			// PluginMenu object passed in.
			root.loadPluginMenu(request, pluginMenu);
			root.setCloned(true);
			return root.getSubMenus();
		}
		else
		{
			// Unlike the other roots in this class, this one is created with the menu id being
			// asked for, and no item array is set before loadSubMenus runs.
			MenuConfig root = new MenuConfig(appConfig.getConfigurationObject(), appConfig.getObjectId(), menuId);
			root.loadSubMenus(request, null);
			return root.getSubMenus();
		}
	}

	/**
	 * Loads data into the provided list.
	 * 
	 * @param menus
	 *            the menu configs
	 * @param listToAddTo
	 *            the back into which we want to store the menu configs from the
	 *            menu
	 * @param firstLevelOnly
	 *            <code>true</code> if only the first level items should be
	 *            loaded
	 */
	public static synchronized void loadData(List<MenuConfig> menus, List<MenuConfig> listToAddTo,
			boolean firstLevelOnly)
	{
		// Walks the list in order and appends to listToAddTo. Example: for [A, Separator, S],
		// where S holds [B, C], firstLevelOnly true appends A, Separator and S, while false
		// appends A, B and C. The method holds the ActionUtil class lock, and each add also locks
		// listToAddTo, so other code that synchronizes on that list is kept out during each add.
		for (int i = 0; i < menus.size(); i++)
		{
			MenuConfig menuConfig = menus.get(i);

			// In first-level mode nothing is filtered and nothing is descended into, so separators
			// and sub-menu headers are kept as entries.
			if (firstLevelOnly)
			{
				// add all first-level menu items
				synchronized (listToAddTo)
				{
					listToAddTo.add(menuConfig);
				}
			}
			else
			{
				// Only store actual menu items (not separators or definitions of
				// submenus).

				// There is a definition that has no submenu, this must be an action
				if (menuConfig.getId().equals("Separator"))
				{
					// do nothing
				}
				else if (menuConfig.getSubMenus().size() == 0)
				{
					// Only a leaf counts as an action. An entry with children is a sub-menu header
					// and is left out; only its leaves are added, through the recursion below.
					synchronized (listToAddTo)
					{
						listToAddTo.add(menuConfig);
					}
				}

				// The recursion passes firstLevelOnly through, and it is false on this path, so
				// nested levels are flattened into the same target list. getSubMenus() must not
				// return null, since its size is read without a check.
				if (menuConfig.getSubMenus().size() > 0)
				{
					loadData(menuConfig.getSubMenus(), listToAddTo, firstLevelOnly);
				}
			}
		}
	}

	/**
	 * @return the lists of all action ids supported in the system
	 */
	public static String[] getAllActionIds()
	{
		// This order becomes the order of the items, and so of the returned list, in
		// getAllActions. Each call builds a new array, so a caller may change it without affecting
		// later calls. Some ids that addAction handles, such as Lock, Undo and the task-flow ids,
		// are not listed here. They reach getAllActions only if a plug-in supplies an action with
		// that id.
		String actionIds[] = { "ODImport", "ApplyHold", "SendLinksToDocs", "CheckIn",
				"CheckOutLabelWithDownload", "CheckOutDownload", "CheckOutNoDownload", "DeleteWorkspace",
				"DeleteItem", "Download", "DownloadAsPdf", "DownloadAll", "DownloadAllAsPdf", "EditWorkspace",
				"OpenSearch", "OpenSearchInTab", "OpenFolder", "ViewStep", "OpenSearchNewTab", "Preview",
				"EditSearch", "SearchProperties", "SendLinksToSearches", "MoveToInbox", "CreateTeamSpace",
				"CreateTemplate", "RefreshInbasket", "ReturnToSender", "Reassign", "DeleteTracker",
				"AddFolderAttachment", "SelectFolderAttachment", "AddDocumentAttachment",
				"SelectDocumentAttachment", "Export", "Launch", "RefreshGrid", "CreateFolder",
				"CreateFolderUsingTemplate", "Edit", "Help", "About", "ChangePassword", "ChangeLanguage",
				"DisconnectBox", "LogOut", "LogIn", "ConnectRepository", "Import", "AddDocFromRepo",
				"ImportUsingTemplate", "CreateHold", "MoveDocumentToFolder", "MoveTeamspaceDocumentToFolder",
				"DemoteVersion", "PromoteVersion", "View", "ViewSelectedVersion", "AddToFavorites",
				"RenameFavorite", "EnableSync", "DisableSync", "RemoveFromMySyncedFiles", "AddToFolder",
				"CopyToFolder", "PrintDoc", "PrintDocAll", "EditDoc", "RemoveFromFolder", "SendAttachments",
				"SendAttachmentsAll", "SendAsPDF", "SendAllAsPDF", "ViewAnnotation",
				"StartWF", "ResumeWF", "RemoveWF", "ContinueWF", "OpenStep", "ViewProcessInformation", "EditWF",
				"SuspendWF", "Unlock", "ShowHyperlink", "MoveFolderToFolder", "ServerPrint", "RemoveHold",
				"DisableWorkspace", "EnableWorkspace", "EditTeamspaceTeam", "EditTeamspaceSearches",
				"EditTeamspaceClasses",
				"WorkspaceProperties", "SendLinksToFolders",
				"DeleteFavorite", "MakeWorkspaceTemplateDefault",
				"ViewRecordInfo", "OpenTeamspace",
				"LaunchWorkflowAction", "ExportTeamspaceTemplate",
				"ImportTeamspaceTemplate",
				"TransferWorkflow",
				"CreateEntryTemplate",
				"DeleteAsyncTask",
				"OpenAsyncTask",
				"DeleteEntryTemplate",
				"EditEntryTemplate",
				"CopyEntryTemplate",
				"ConvertEntryTemplate",
				"CloseEntryTemplate",
				"ViewChildDocuments",
				"OpenWithNativeApplication",
				"EditWithNativeApplication",
				"NewDocumentEntryTemplate",
				"NewFolderEntryTemplate",
				"Share",
				"Unshare",
				};
		return actionIds;
	}

	/**
	 * @return the lists of all label ids supported in the system
	 */
	public static String[] getAllLabelIds()
	{
		// Returns a new array on each call. Each of these ids starts with "Default", the same
		// prefix getDesktopMenuId adds when a desktop sets no menu id for a type; for example
		// "Default" + "MoreActions" gives "DefaultMoreActions".
		String actionIds[] = { "DefaultDownload", "DefaultCheckOut", "DefaultFolderActions",
				"DefaultSendEmail", "DefaultHolds", "DefaultMoreActions",
				"DefaultTeamspaceManageActions", "DefaultTeamspaceFolderActions" };
		return actionIds;
	}

	/**
	 * Update the action attributes for all actions. For each action, update the
	 * ServerType, Multi-select and Privilege info.
	 * 
	 * @param request
	 *            the current servlet request
	 * @param applicationName
	 *            the application name
	 * @return All actions updated
	 * @throws Exception
	 */
	public static List<MenuConfig> getAllActions(HttpServletRequest request, String applicationName) throws Exception
	{
		// Unlike the other builders, which take an ApplicationConfig, this one looks the
		// application configuration up by name through the request's configuration interface.
		ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request)
				.getApplicationConfig(applicationName);

		// get menu action
		MenuConfig allActionsMenuConfig = new MenuConfig(appConfig.getConfigurationObject(), appConfig.getObjectId(),
				"allActions");
		// Unlike the "dummyId" roots, this root is named "allActions", and it is not marked cloned
		// before its children are returned.
		String[] allActionIds = getAllActionIds();
		allActionsMenuConfig.setItems(allActionIds);
		allActionsMenuConfig.loadSubMenus(request, null);
		// Plug-in actions are appended to this same list object below. The caller therefore gets
		// the built-in actions first, in getAllActionIds order, and then the plug-in actions.
		List<MenuConfig> menuActions = allActionsMenuConfig.getSubMenus();

		// add plug-in actions
		addPluginActionsToMenuConfigList(request, appConfig, menuActions, PluginUtil.getPluginActions(request), null);

		return menuActions;
	}

	/**
	 * First fills the attributes of every entry already in menuActions. Then appends one new
	 * MenuConfig for each plug-in action accepted by supportsMenuType. pluginActions must not be
	 * null, because its key set is read after the attribute step, even though that step alone
	 * tolerates null. New entries follow the iteration order of whatever Map implementation is
	 * passed in.
	 */
	public static void addPluginActionsToMenuConfigList(HttpServletRequest request, ApplicationConfig appConfig,
			List<MenuConfig> menuActions, Map<String, PluginAction> pluginActions, String menuType) throws Exception
	{
		// add plug-ins to the list
		getActionAttributes(request, menuActions, pluginActions);
		// Keys are used only to fetch values. Each new MenuConfig is named by
		// pluginAction.getId(), not by the map key.
		Iterator<String> keyIterator = pluginActions.keySet().iterator();
		while (keyIterator.hasNext())
		{
			String key = keyIterator.next();
			PluginAction pluginAction = pluginActions.get(key);

			// With a null menuType the filter is skipped, so every plug-in action is added.
			if (menuType != null)
			{
				if (!supportsMenuType(pluginAction, menuType))
				{
					continue; /* plugin action does not support this menu type */
				}
			}

			// Each plug-in action gets a fresh MenuConfig under the same application configuration
			// as the built-in entries. copy then fills it from the PluginAction instead of from
			// addAction.
			MenuConfig actionMenuConfig = new MenuConfig(appConfig.getConfigurationObject(), appConfig.getObjectId(),
					pluginAction.getId());
			actionMenuConfig.copy(request, pluginAction);
			// The add locks the target list, as loadData does. Code that synchronizes on
			// menuActions therefore sees each add as a single step; this method itself takes no
			// class lock.
			synchronized (menuActions)
			{
				menuActions.add(actionMenuConfig);
			}
		}
	}

	/**
	 * A plug-in action counts as usable in every menu type when no type is asked for, or when the
	 * action lists no types (null or empty array). Otherwise the match is exact and
	 * case-sensitive: an action listing {"A", "B"} is accepted for "B" and rejected for "b" or
	 * "C".
	 */
	private static boolean supportsMenuType(PluginAction action, String menuType)
	{
		if (menuType == null)
		{
			return true;
		}
		String[] supportedMenuTypes = action.getMenuTypes();
		if (supportedMenuTypes == null || supportedMenuTypes.length == 0)
		{
			return true;
		}

		for (int i = 0; i < supportedMenuTypes.length; i++)
		{
			if (menuType.equals(supportedMenuTypes[i]))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Update the action attributes for the given list of clonedActions
	 * 
	 * For each action, update the ServerType, Multi-select, Privilege, Icon,
	 * global, dynamic and plug-in info.
	 * 
	 * @param request
	 *            the current servlet request
	 * @param clonedActions
	 *            the list of actions to get the info for
	 * @param pluginActions
	 *            the list of plug-in actions
	 * @throws Exception
	 */
	public static void getActionAttributes(HttpServletRequest request, List<MenuConfig> clonedActions,
			Map<String, PluginAction> pluginActions) throws Exception
	{
		// Only leaves, meaning entries with no sub-menus, get attributes. An entry with children
		// is treated as a sub-menu header, and only its children are filled, at any depth. The
		// list is walked with an enhanced for loop, so no other thread may add or remove entries
		// during the walk.
		for (MenuConfig menu : clonedActions)
		{
			// There is a definition that has no submenu, this must be an action
			if (menu.getSubMenus().size() == 0)
			{
				// Check for a plug-in action first, otherwise we use the code-defined
				// properties
				if (pluginActions != null && pluginActions.size() > 0)
				{
					// Plug-in actions are looked up by the entry's object id. A matching entry is
					// filled from the plug-in and addAction is not called for it, so a plug-in can
					// take over an id that addAction also handles.
					PluginAction pluginAction = pluginActions.get(menu.getObjectId());
					if (pluginAction != null)
					{
						menu.copy(request, pluginAction);
					}
					else
					{
						addAction(menu);
					}
				}
				else
				{
					// With no plug-in actions (null or empty map), every leaf goes to addAction.
					// addAction also handles ids it does not recognise, by falling back to its
					// defaults.
					addAction(menu);
				}
			}
			else
			{
				getActionAttributes(request, menu.getSubMenus(), pluginActions);
			}
		}
	}

	/*
	 * Get the menu id for the menu type, used to get from the default desktop
	 * i.e. DefaultFeatureActions
	 */
	public static String getDesktopMenuId(HttpServletRequest request, String desktopName, String menuType)
	{
		// Only whether desktopName is null matters here: the configuration comes from
		// getDesktopConfig(request), not from a lookup by that name. Example: if the desktop has
		// no property for "MoreActions", the result is "DefaultMoreActions". A null desktopName
		// skips the lookup and gives the same result.
		String retValue = null;
		if ((desktopName != null))
		{
			DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
			// The property is read twice, once to test it and once to keep it. A non-null but
			// empty value is kept as the menu id; it does not fall back to the default.
			if (desktopConfig.getProperty(menuType) != null)
			{
				retValue = desktopConfig.getProperty(menuType);
			}
		}

		if (retValue == null)
		{
			// Any null result, whether from a null name or a missing property, becomes "Default"
			// followed by the menu type, so this method never returns null.
			retValue = "Default" + menuType;
		}
		return retValue;
	}

	/*
	 * Get the menu id for the menu type, used to get from the default desktop
	 * i.e. DefaultFeatureActions
	 */
	public static String getDesktopMenuId(HttpServletRequest request, DesktopConfig desktopConfig, String menuType)
	{
		// Follows the same rules as the overload above, but with the configuration passed in; a
		// null desktopConfig goes straight to the "Default" prefix.
		String retValue = null;
		if ((desktopConfig != null))
		{
			if (desktopConfig.getProperty(menuType) != null)
			{
				retValue = desktopConfig.getProperty(menuType);
			}
		}

		if (retValue == null)
		{
			retValue = "Default" + menuType;
		}
		return retValue;
	}

	/**
	 * Get the menu lists for the table types of this desktop
	 * 
	 * @param request
	 *            the current servlet request
	 * @param desktopConfig
	 *            the current desktop configuration object
	 * @param appConfig
	 *            the current application configuration
	 * @param desktopName
	 *            the current desktop name
	 * @return Hashtable with key as table type, value as menu actions of this
	 *         table type
	 * @throws Exception
	 */
	public static synchronized Hashtable<String, List<MenuConfig>> getDesktopMenuTypes(HttpServletRequest request,
			DesktopConfig desktopConfig, ApplicationConfig appConfig, String desktopName, String[] menuTypes)
			throws Exception
	{
		// The table starts empty so that a missing desktop gives an empty result rather than null.
		Hashtable<String, List<MenuConfig>> menus = new Hashtable<String, List<MenuConfig>>();

		// A desktop name only triggers loading the request's desktop configuration when no
		// configuration was passed in. A configuration that was passed in wins, and the name is
		// then ignored.
		if (desktopConfig == null && desktopName != null)
		{
			desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		}

		if (desktopConfig != null)
		{
			// Delegates to the four-argument overload, whose result replaces the empty table
			// created above.
			menus = getDesktopMenuTypes(request, desktopConfig, appConfig, menuTypes);
		}

		return menus;
	}

	/**
	 * Get the menu lists for the table types of this desktop
	 * 
	 * @param request
	 *            the current servlet request
	 * @param desktopConfig
	 *            the current desktop configuration object
	 * @param appConfig
	 *            the current application configuration
	 * @param menuTypes
	 *            the menu types to get the menus for
	 * @return Hashtable with key as table type, value as menu actions of this
	 *         table type
	 * @throws Exception
	 */
	public static synchronized Hashtable<String, List<MenuConfig>> getDesktopMenuTypes(HttpServletRequest request,
			DesktopConfig desktopConfig, ApplicationConfig appConfig, String[] menuTypes) throws Exception
	{

		// Hashtable rejects null keys and values. A null entry in menuTypes, or a null menu list,
		// would therefore throw NullPointerException at put. A null menuTypes array, or a null
		// configuration, gives an empty table.
		Hashtable<String, List<MenuConfig>> menus = new Hashtable<String, List<MenuConfig>>();
		List<MenuConfig> menu = null;
		if (desktopConfig != null && menuTypes != null)
		{
			// Types are handled in array order. A type repeated in the array is processed again,
			// and its later list replaces the earlier one under the same key.
			for (String menuType : menuTypes)
			{
				String menuId = getDesktopMenuId(request, desktopConfig, menuType);
				// Each menu is loaded fresh through getActionsForMenuId. This thread can enter it
				// while already holding the class lock, because both methods lock
				// ActionUtil.class.
				menu = getActionsForMenuId(request, appConfig, menuId);
				// get plugin actions
				Map<String, PluginAction> pluginActions = PluginUtil.getPluginActions(request);
				// add plug-ins to menus if found
				ActionUtil.getActionAttributes(request, menu, pluginActions);

				// The plug-in map is fetched once per type, inside the loop, and used to fill leaf
				// attributes. The list stored here is the same list object that
				// getActionsForMenuId returned, now filled in place.
				menus.put(menuType, menu);
			}
		}
		return menus;
	}

	/**
	 * Update the action attributes for the specified actionId
	 * 
	 * @param config
	 *            the action object
	 * @return the updated action object
	 */

	public static MenuConfig addAction(MenuConfig config)
	{
		// Built-in settings are chosen by exact, case-sensitive comparison of the object id along
		// one if/else chain. The chain starts from the defaults below, and the first matching
		// branch wins. A null object id throws NullPointerException at the first equals call.
		String actionId = config.getObjectId();

		// The icon name is derived from the id and no branch changes it: for example, id "CheckIn"
		// gives "CheckIn.png".
		String icon = actionId + ".png";
		String pluginId = "";
		// This default handler name applies to any id that no branch matches: "Foo" gives
		// "actionFoo". Such an id also keeps single-select, non-global and non-dynamic settings,
		// with empty privilege and server type strings.
		String actionFunction = "action" + actionId;
		// Stays null unless a branch sets it. setActionModelClass is called only when it is set,
		// so other actions keep whatever model class the config already had.
		String actionModelClass = null;
		boolean isMultiDoc = false;
		boolean isGlobal = false;
		// Only the StartTaskflow branch sets this to true.
		boolean isDynamic = false;
		// privilegeName and serverTypes hold comma-separated names, which are split into arrays at
		// the end.
		String privilegeName = "";
		// pluginId, widgetType and widgetFunction are never changed below, so every action handled
		// here gets empty strings for them.
		String widgetType = "";
		String widgetFunction = "";
		String serverTypes = "";

		/**
		 * Check for the action type, if same type found setup the action object
		 * attributes.
		 */
		if (actionId.equals("Properties"))
		{
			// Properties keeps every default; its explicit handler name equals the default
			// "action" + id.
			actionFunction = "actionProperties";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "";
		}

		else if (actionId.equals("Share"))
		{
			// Share and Unshare have the same privilege and server types and differ only in
			// handler name.
			actionFunction = "actionShare";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privViewDoc";
			serverTypes = "p8,cm";
		}
		
		else if (actionId.equals("Unshare"))
		{
			actionFunction = "actionUnshare";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privViewDoc";
			serverTypes = "p8,cm";
		}

		else if (actionId.equals("View") || actionId.equals("ViewSelectedVersion"))
		{
			// Two ids map to one handler: ViewSelectedVersion also uses actionView, while its icon
			// still follows its own id (ViewSelectedVersion.png).
			actionFunction = "actionView";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privViewDoc";
			serverTypes = "";

		}

		else if (actionId.equals("Preview"))
		{
			actionFunction = "actionPreview";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privViewDoc";
			serverTypes = "";

		}

		else if (actionId.equals("Edit"))
		{
			actionFunction = "actionEdit";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "";
		}

		else if (actionId.equals("DemoteVersion"))
		{
			actionFunction = "actionDemoteVersion";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}

		else if (actionId.equals("DeleteVersions"))
		{
			actionFunction = "actionDeleteVersions";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("MoreActions"))
		{
			// An empty handler name is still non-null, so the setters at the end still run and
			// store an empty action. The same holds for FolderActions, Holds and Separator.
			actionFunction = "";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8,box";
		}
		else if (actionId.equals("SendLinksToDocs"))
		{
			actionFunction = "actionSendLinksToDocs";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8,cmis,od";
		}
		else if (actionId.equals("SendLinksToFolders"))
		{
			actionFunction = "actionSendLinksToFolders";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("SendAttachments"))
		{
			actionFunction = "actionSendAttachments";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privEmailDoc";
			serverTypes = "cm,p8,cmis,od";
		}
		else if (actionId.equals("SendAttachmentsAll"))
		{
			actionFunction = "actionSendAttachmentsAll";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privEmailDoc";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("SendAsPDF"))
		{
			actionFunction = "actionSendAsPDF";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privEmailDoc";
			serverTypes = "cm,p8,od,cmis";
		}
		else if (actionId.equals("SendAllAsPDF"))
		{
			actionFunction = "actionSendAllAsPDF";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privEmailDoc";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("ViewAnnotation"))
		{
			actionFunction = "actionViewAnnotation";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privViewNotes";
			serverTypes = "od";
		}
		else if (actionId.equals("ServerPrint"))
		{
			actionFunction = "actionServerPrint";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privPrintDoc";
			serverTypes = "od";
		}
		else if (actionId.equals("PrintDoc"))
		{
			actionFunction = "actionPrintDoc";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privPrintDoc";
			serverTypes = "";
		}
		else if (actionId.equals("PrintDocAll"))
		{
			actionFunction = "actionPrintDocAll";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privPrintDoc";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("FolderActions"))
		{
			actionFunction = "";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("Holds"))
		{
			actionFunction = "";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privHold";
			serverTypes = "od";
		}
		else if (actionId.equals("ApplyHold"))
		{
			actionFunction = "actionApplyHold";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privHold";
			serverTypes = "od";
		}
		else if (actionId.equals("RemoveHold"))
		{
			actionFunction = "actionRemoveHold";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privHold";
			serverTypes = "od";
		}
		else if (actionId.equals("CreateHold"))
		{
			actionFunction = "actionCreateHold";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "privCreateHold";
			serverTypes = "od";
		}
		else if (actionId.equals("ViewRecordInfo"))
		{
			actionFunction = "actionViewRecordInfo";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "od";
		}
		else if (actionId.equals("OpenStep"))
		{
			actionFunction = "actionOpenStep";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privEditWF";
			serverTypes = "cm";
		}
		else if (actionId.equals("ODImport"))
		{
			// ODImport and Import both use actionImport. They differ in multi-select, and in
			// server types: "od" here versus "cm,p8,cmis,box".
			actionFunction = "actionImport";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "addDoc";
			serverTypes = "od";
		}
		else if (actionId.equals("ViewProcessInformation"))
		{
			actionFunction = "actionViewProcessInformation";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privStartWorkflow";
			serverTypes = "cm";
		}
		else if (actionId.equals("EditWF"))
		{
			actionFunction = "actionEditWF";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privEditWF";
			serverTypes = "cm";
		}
		else if (actionId.equals("ContinueWF"))
		{
			actionFunction = "actionContinueWF";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privContinueWF";
			serverTypes = "cm";
		}
		else if (actionId.equals("SuspendWF"))
		{
			actionFunction = "actionSuspendWF";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privSuspendWF";
			serverTypes = "cm";
		}
		else if (actionId.equals("ResumeWF"))
		{
			actionFunction = "actionResumeWF";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privResumeWF";
			serverTypes = "cm";
		}
		else if (actionId.equals("RemoveWF"))
		{
			actionFunction = "actionRemoveWF";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privRemoveWF";
			serverTypes = "cm";
		}
		else if (actionId.equals("WFVars"))
		{
			actionFunction = "actionWFVars";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privViewWFVariables";
			serverTypes = "cm";
		}
		else if (actionId.equals("RefreshWF"))
		{
			actionFunction = "actionRefreshWF";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privRefreshWorkflow";
			serverTypes = "cm";
		}
		else if (actionId.equals("EditDoc"))
		{
			actionFunction = "actionEditDoc";
			isMultiDoc = false;
			isGlobal = false;
			// Several privileges are joined with commas and split at the end, so this value
			// becomes a three-entry array {"privCheckInOutDoc", "privCheckOutDoc", "privEditDoc"}.
			privilegeName = "privCheckInOutDoc" + "," + "privCheckOutDoc" + ","
					+ "privEditDoc";
			serverTypes = "cm";
		}
		else if (actionId.equals("Download"))
		{
			actionFunction = "actionDownload";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privExport";
			serverTypes = "";
		}

		else if (actionId.equals("DownloadAsOriginal"))
		{
			actionFunction = "actionDownloadAsOriginal";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privExport";
			serverTypes = "";
		}

		else if (actionId.equals("DownloadAsPdf"))
		{
			actionFunction = "actionDownloadAsPdf";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privExport";
			serverTypes = "";
		}
		else if (actionId.equals("DownloadAll"))
		{
			actionFunction = "actionDownloadAll";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privExport";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("DownloadAllAsPdf"))
		{
			actionFunction = "actionDownloadAllAsPdf";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privExport";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("Lock"))
		{
			actionFunction = "actionLock";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privCheckInOutDoc";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("Unlock"))
		{
			actionFunction = "actionUnlock";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privCancelCheckOutDoc";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("CheckOut"))
		{
			actionFunction = "actionCheckOut";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privCheckOutDoc" + "," + "privExport";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("CheckOutDownload"))
		{
			// CheckOutDownload reuses the CheckOut handler name and all its settings, while
			// CheckOutNoDownload has its own handler. All three require both privCheckOutDoc and
			// privExport.
			actionFunction = "actionCheckOut";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privCheckOutDoc" + "," + "privExport";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("CheckOutNoDownload"))
		{
			actionFunction = "actionCheckOutNoDownload";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privCheckOutDoc" + "," + "privExport";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("CheckIn"))
		{
			actionFunction = "actionCheckIn";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privCheckInOutDoc" + "," + "privEditDoc";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("Import"))
		{
			actionFunction = "actionImport";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "addDoc";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("EditEntryTemplate"))
		{
			actionFunction = "actionEditEntryTemplate";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("CopyEntryTemplate"))
		{
			actionFunction = "actionCopyEntryTemplate";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("ConvertEntryTemplate"))
		{
			actionFunction = "actionConvertEntryTemplate";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("AddDocFromRepo"))
		{
			actionFunction = "actionAddDocFromRepo";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "privAddToFolder";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("ImportUsingTemplate"))
		{
			actionFunction = "actionImportUsingTemplate";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "addDoc";
			serverTypes = "p8,cm";
		}
		else if (actionId.equals("AddToFavorites"))
		{
			actionFunction = "actionAddToFavorites";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("CreateFolder"))
		{
			actionFunction = "actionCreateFolder";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "addItem";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("CreateFolderUsingTemplate"))
		{
			actionFunction = "actionCreateFolderUsingTemplate";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "addItem";
			serverTypes = "p8,cm";
		}
		else if (actionId.equals("AddToFolder"))
		{
			actionFunction = "actionAddToFolder";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privAddToFolder";
			serverTypes = "cm,p8,cmis";
		}
		else if (actionId.equals("CopyToFolder"))
		{
			actionFunction = "actionCopyToFolder";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privAddToFolder";
			// CopyToFolder shares privAddToFolder with AddToFolder but lists only the "box" server
			// type, while AddToFolder lists "cm,p8,cmis".
			serverTypes = "box";
		}
		else if (actionId.equals("BoxCopy"))
		{
			actionFunction = "actionBoxCopy";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privExport";
			serverTypes = "box,cm,p8";
		}
		else if (actionId.equals("MoveFolderToFolder"))
		{
			actionFunction = "actionMoveFolderToFolder";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privMoveToFolder";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("MoveDocumentToFolder"))
		{
			actionFunction = "actionMoveDocumentToFolder";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privMoveToFolder";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("RemoveFromFolder"))
		{
			actionFunction = "actionRemoveFromFolder";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8,cmis";
		}
		else if (actionId.equals("DeleteItem"))
		{
			actionFunction = "actionDeleteItem";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privDelete";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("ShowHyperlink"))
		{
			actionFunction = "actionShowHyperlink";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("RefreshGrid"))
		{
			actionFunction = "actionRefreshGrid";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("Separator"))
		{
			actionFunction = "";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("StartWF"))
		{
			actionFunction = "actionStartWF";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privStartWorkflow";
			serverTypes = "cm";
		}
		else if (actionId.equals("Launch"))
		{
			actionFunction = "actionLaunch";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("Export"))
		{
			actionFunction = "actionExport";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("ChangePassword"))
		{
			actionFunction = "actionChangePassword";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "privChangePassword";
			serverTypes = "cm,od";
		}
		else if (actionId.equals("ChangeLanguage"))
		{
			actionFunction = "actionChangeLanguage";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "privChangeLanguage";
			serverTypes = "";
		}
		else if (actionId.equals("Undo"))
		{
			actionFunction = "actionUndo";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("Redo"))
		{
			actionFunction = "actionRedo";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("RefreshInbasket"))
		{
			actionFunction = "actionRefreshInbasket";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "privRefreshInbasket";
			serverTypes = "cm";
		}
		else if (actionId.equals("ViewStep"))
		{
			actionFunction = "actionViewStep";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,cmis";
		}
		else if (actionId.equals("MoveToInbox"))
		{
			actionFunction = "actionMoveToInbox";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("ReturnToSender"))
		{
			actionFunction = "actionReturnToSender";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("Reassign"))
		{
			actionFunction = "actionReassign";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("DeleteTracker"))
		{
			actionFunction = "actionDeleteTracker";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("AddExistingAttachment"))
		{
			actionFunction = "actionAddExistingAttachment";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("AddDocumentAttachment"))
		{
			actionFunction = "actionAddDocumentAttachment";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("AddFolderAttachment"))
		{
			actionFunction = "actionAddFolderAttachment";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("RemoveAttachment"))
		{
			actionFunction = "actionRemoveAttachment";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("MoveTeamspaceDocumentToFolder"))
		{
			actionFunction = "actionMoveTeamspaceDocumentToFolder";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privMoveToFolder";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("EditWorkspace"))
		{
			actionFunction = "actionEditWorkspace";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privEdit";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("DeleteWorkspace"))
		{
			actionFunction = "actionDeleteWorkspace";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privDelete";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("OpenTeamspace"))
		{
			actionFunction = "actionOpenTeamspace";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("DisableWorkspace"))
		{
			actionFunction = "actionDisableWorkspace";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("EnableWorkspace"))
		{
			actionFunction = "actionEnableWorkspace";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("EnableWorkspace"))
		{
			actionFunction = "actionEnableWorkspace";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("ValidateWorkspace"))
		{
			actionFunction = "actionValidateWorkspace";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privEdit";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("EditTeamspaceTeam"))
		{
			actionFunction = "actionEditTeamspaceTeam";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "addRemoveRoleParticipants";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("EditTeamspaceSearches"))
		{
			actionFunction = "actionEditTeamspaceSearches";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "addNewSearches";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("EditTeamspaceRoles"))
		{
			actionFunction = "actionEditTeamspaceRoles";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "modifyRoles";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("EditTeamspaceClasses"))
		{
			actionFunction = "actionEditTeamspaceClasses";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "addRemoveClassesOrEntryTemplates";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("OpenSearch"))
		{
			actionFunction = "actionOpenSearch";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("OpenSearchInTab"))
		{
			actionFunction = "actionOpenSearchInTab";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("OpenSearchNewTab"))
		{
			actionFunction = "actionOpenSearchNewTab";
			isMultiDoc = false;
			// Of the three open-search actions, only OpenSearchNewTab is global.
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("EditSearch"))
		{
			actionFunction = "actionEditSearch";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("SearchProperties"))
		{
			actionFunction = "actionSearchProperties";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("SendLinksToSearches"))
		{
			actionFunction = "actionSendLinksToSearches";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("OpenFolder"))
		{
			actionFunction = "actionOpenFolder";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("CreateTeamSpace"))
		{
			actionFunction = "actionCreateTeamSpace";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "privAddTeamspace";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("CreateTemplate"))
		{
			actionFunction = "actionCreateTemplate";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "privAddTeamspaceTemplate";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("ExportTeamspaceTemplate"))
		{
			// The handler name drops "Teamspace" from the id, so it does not follow the "action" +
			// id default. ImportTeamspaceTemplate below likewise maps to actionImportTemplate.
			actionFunction = "actionExportTemplate";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("ImportTeamspaceTemplate"))
		{
			actionFunction = "actionImportTemplate";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "privAddTeamspaceTemplate";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("ManageTeamspaces"))
		{
			actionFunction = "actionManageTeamspaces";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		else if (actionId.equals("SelectFolderAttachment"))
		{
			actionFunction = "actionSelectFolderAttachment";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("SelectDocumentAttachment"))
		{
			actionFunction = "actionSelectDocumentAttachment";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("Help"))
		{
			actionFunction = "actionHelp";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("About"))
		{
			actionFunction = "actionAbout";
			// About is global while Help is not; both keep empty privilege and server type
			// strings.
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("LogOut"))
		{
			actionFunction = "actionLogOut";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "";
		}
		
		else if (actionId.equals("DisconnectBox"))
		{
			actionFunction = "actionDisconnectBox";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}

		else if (actionId.equals("TabbedLayout"))
		{
			actionFunction = "actionTabbedLayout";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("SplitHorizontalLayout"))
		{
			actionFunction = "actionSplitHorizontalLayout";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("SplitVerticalLayout"))
		{
			actionFunction = "actionSplitVerticalLayout";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}

		else if (actionId.equals("ItemActions"))
		{
			actionFunction = "actionItemActions";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}

		else if (actionId.equals("PreviousInResults"))
		{
			actionFunction = "actionPreviousInResults";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		else if (actionId.equals("NextInResults"))
		{
			actionFunction = "actionNextInResults";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}

		else if (actionId.equals("CheckOutLabelWithDownload"))
		{
			actionFunction = "actionCheckOutLabelWithDownload";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privCheckOutDoc" + "," + "privExport";
			serverTypes = "cm,p8,cmis,box";
		}
		else if (actionId.equals("PromoteVersion"))
		{
			actionFunction = "actionPromoteVersion";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}

		else if (actionId.equals("RenameFavorite"))
		{
			actionFunction = "actionRenameFavorite";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "privAddDoc";
			serverTypes = "";
		}
		else if (actionId.equals("DeleteFavorite"))
		{
			actionFunction = "actionDeleteFavorite";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "privAddDoc";
			serverTypes = "";
		}
		else if (actionId.equals("PrintDoc"))
		{
			actionFunction = "actionPrintDoc";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privPrintDoc";
			serverTypes = "od";
		}
		else if (actionId.equals("MakeWorkspaceTemplateDefault"))
		{
			actionFunction = "actionMakeWorkspaceTemplateDefault";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privEdit";
			serverTypes = "p8,cm";
		}	
		else if (actionId.equals("EditTeamspaceEntryTemplates"))
		{
			actionFunction = "actionEditTeamspaceEntryTemplates";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		
		else if (actionId.equals("LaunchWorkflowAction"))
		{
			actionFunction = "actionLaunchWorkflowAction";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8";
		}
		
		else if (actionId.equals("TransferWorkflow"))
		{
			actionFunction = "actionTransferWorkflow";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		
		else if (actionId.equals("ManageEntryTemplates"))
		{
			actionFunction = "actionManageEntryTemplates";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "cm,p8";
		}
		
		else if (actionId.equals("OpenAsyncTask"))
		{
			actionFunction = "actionOpenAsyncTask";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "privTaskUserPermission";
			serverTypes = "";
		}
		else if (actionId.equals("DeleteAsyncTask"))
		{
			actionFunction = "actionDeleteAsyncTask";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privTaskUserPermission";
			serverTypes = "";
		}
		else if (actionId.equals("DeleteEntryTemplate"))
		{
			// DeleteEntryTemplate reuses the actionDeleteItem handler and the privDelete
			// privilege, but lists "p8,cm" as server types where DeleteItem lists
			// "cm,p8,cmis,box".
			actionFunction = "actionDeleteItem";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "privDelete";
			serverTypes = "p8,cm";
		}
		
		else if (actionId.equals("ViewChildDocuments"))
		{
			actionFunction = "actionViewChildDocuments";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		
		else if (actionId.equals("OpenWithNativeApplication"))
		{
			actionFunction = "actionOpenWithNativeApplication";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		else if (actionId.equals("EditWithNativeApplication"))
		{
			actionFunction = "actionEditWithNativeApplication";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		
		else if (actionId.equals("NewDocumentEntryTemplate"))
		{
			// These handler names use "Create" where the ids use "New", so they cannot rely on the
			// "action" + id default.
			actionFunction = "actionCreateDocumentEntryTemplate";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "privAddEntryTemplate";
			serverTypes = "p8,cm";
		}
		else if (actionId.equals("NewFolderEntryTemplate"))
		{
			actionFunction = "actionCreateFolderEntryTemplate";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "privAddEntryTemplate";
			serverTypes = "p8,cm";
		}
		
		else if 
		(
			actionId.equals("EnableSync") ||
			actionId.equals("DisableSync")
		)
		{
			// One branch serves both ids: the conditional picks the handler for each id, and all
			// other settings are shared.
			actionFunction = actionId.equals("EnableSync") ? "actionEnableSync" : "actionDisableSync";
			isMultiDoc = true;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8";
		}
		
		else if (actionId.equals("RemoveFromMySyncedFiles"))
		{
			actionFunction = "actionRemoveFromMySyncedFiles";
			isMultiDoc = true;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "";
		}
		
		else if
		(
			actionId.equals("SendFileAsCopy") || 
			actionId.equals("SendFileAsLink") || 
			actionId.equals("AttachFileAsCopy") || 
			actionId.equals("AttachFileAsLink") || 
			actionId.equals("RemoveFromRecentlyUsed")
		)
		{
			// Only multi-select is set here. These five ids keep the default handler name, for
			// example "SendFileAsCopy" gives "actionSendFileAsCopy", along with the default empty
			// privilege and server type strings.
			isMultiDoc = true;
		}

		/* Box Actions */
		else if (actionId.equals("BoxProperties"))
		{
			actionFunction = "actionBoxProperties";
			// Every branch from here to the end of the chain also sets an action model class,
			// which is passed to setActionModelClass at the end.
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* New class policy */
		else if (actionId.equals("NewClassPolicy"))
		{
			actionFunction = "actionNewClassPolicy";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Edit class policy */
		else if (actionId.equals("EditClassPolicy"))
		{
			actionFunction = "actionEditClassPolicy";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}
		/* Submit */
		else if (actionId.equals("SubmitClassPolicy"))
		{
			actionFunction = "actionSubmitClassPolicy";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Publish */
		else if (actionId.equals("PublishClassPolicy"))
		{
			actionFunction = "actionPublishClassPolicy";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* View */
		else if (actionId.equals("ViewClassPolicy"))
		{
			actionFunction = "actionViewClassPolicy";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* View Property Definition */
		else if (actionId.equals("ViewPropertyDefinition"))
		{
			actionFunction = "actionViewPropertyDefinition";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Edit Property Definition */
		else if (actionId.equals("EditPropertyDefinition"))
		{
			actionFunction = "actionEditPropertyDefinition";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* View Taskflow */
		else if (actionId.equals("ViewTaskflow"))
		{
			actionFunction = "actionViewTaskflow";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Start New Taskflow */
		else if (actionId.equals("NewTaskflow"))
		{
			actionFunction = "actionNewTaskflow";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = true;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Edit */
		else if (actionId.equals("EditTaskflow"))
		{
			actionFunction = "actionEditTaskflow";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}
		/* Submit */
		else if (actionId.equals("SubmitTaskflow"))
		{
			actionFunction = "actionSubmitTaskflow";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Publish */
		else if (actionId.equals("PublishTaskflow"))
		{
			actionFunction = "actionPublishTaskflow";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Start */
		else if (actionId.equals("StartTaskflow"))
		{
			actionFunction = "actionStartTaskflow";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			// StartTaskflow is the only action here marked dynamic; every other id passes false to
			// setDynamic.
			isDynamic = true;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* View Taskflow Instance */
		else if (actionId.equals("ViewTaskflowInstance"))
		{
			actionFunction = "actionViewTaskflowInstance";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Assign Task */
		else if (actionId.equals("AssignTask"))
		{
			actionFunction = "actionAssignTask";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/* Complete Task */
		else if (actionId.equals("CompleteTask"))
		{
			actionFunction = "actionCompleteTask";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}
		/* Reject Task */
		else if (actionId.equals("RejectTask"))
		{
			actionFunction = "actionRejectTask";
			actionModelClass = "gus.model.Action";
			isMultiDoc = false;
			isGlobal = false;
			privilegeName = "";
			serverTypes = "p8,box";
		}

		/**
		 * Setup the config object based on the action type
		 */
		if (actionFunction != null)
		{
			// actionFunction starts non-null and no branch assigns null, so these setters run for
			// every id, unknown ones included.
			config.setAction(actionFunction);
			if (actionModelClass != null)
			{
				config.setActionModelClass(actionModelClass);
			}
			config.setGlobal(isGlobal);
			config.setDynamic(isDynamic);
			config.setIcon(icon);
			config.setMultiDoc(isMultiDoc);
			// String.split gives a one-element array for a single name, so "privExport" becomes
			// {"privExport"}. An empty string likewise becomes a one-element array holding the
			// empty string, not an empty array.
			config.setPrivilegeNames(privilegeName.split(","));
			config.setPluginId(pluginId);
			config.setWidgetType(widgetType);
			config.setWidgetFunction(widgetFunction);
			// Server types are split the same way: "cm,p8,cmis,box" becomes four entries, in the
			// order written.
			config.setServerTypes(serverTypes.split(","));
			// The id is set to the object id last, so afterwards getId(), which loadData uses to
			// spot separators, matches the object id this method looked up.
			config.setId(actionId);
		}
		// Returns the same config object it was given, changed in place; getActionAttributes
		// ignores the return value.
		return config;
	}

}
