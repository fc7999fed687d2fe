package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.MenuTypeConfig;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.MenuTypeMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns information about the menu types.
 */
public class GetMenuTypesAction extends BaseAction implements Constants, ParamConstants
{
	/** 
	 * The built-in menu type ids.
	 */
	private static final String[] menuTypeIds = {
		"ManageTemplatesListToolbar",
		"ManageTeamspacesListToolbar",
		"TeamspaceItemContextMenu",
		"TeamspaceContentListToolbar",
		"TeamspaceToolbar",
		"FolderContextMenu",
		"FolderContextMenuCM",
		"TeamspaceSubFolderContextMenu",
		"TeamspaceSubFolderContextMenuCM",
		"VersionsToolbar",
		"VersionsContextMenu",
		"VersionsCMContextMenu",
		"ItemContextMenu",
		"SystemItemContextMenu",
		"MixItemsContextMenu",
		"BannerToolsContextMenu",
		"GlobalToolbar",
		"BannerUserSessionContextMenu",
		"FavoritesToolbar",
		"MySyncedFilesToolbar",
		"ContentListToolbar",
		"SelectObjectToolbar",
		"SelectObjectFolderContextMenu",
		"SelectObjectItemContextMenu",
		"AttachmentFolderContextMenu",
		"AttachmentItemContextMenu",
		"AddDocumentAttachmentContextMenu",
		"AddFolderAttachmentContextMenu",
		"AttachmentToolbar",
		"SearchTemplateContextMenu",
		"SearchSearchTemplateContextMenu",
		"SearchTemplateBookmarkContextMenu",
		"InbasketToolbarP8",
		"InbasketToolbar",
		"StepProcessorToolbarP8",
		"TeamspaceTemplateContextMenu",
		"TeamspaceContextMenu",
		"TemplatesListToolbar",
		"TeamspacesListToolbar",
		"FavoritesContextMenu",
		"MySyncedFilesContextMenu",
		"UserQueueContextMenu",
		"ProcessQueueContextMenu",
		"TrackerQueueContextMenu",
		"WorkItemFolderContextMenu",
		"WorkItemDocumentContextMenu",
		"TeamspaceFolderContextMenu",
		"ObjectStoreFolderContextMenu",
		"FavoriteItemContextMenu",
		"FavoriteFolderContextMenu",
		"FavoriteFolderContextMenuCM",
		"FavoriteTeamspaceContextMenu",
		"FavoriteSearchTemplateContextMenu",
		"FavoriteSystemItemContextMenu",
		"MySyncedFilesItemContextMenu",
		"MySyncedFilesFolderContextMenu",
		"MySyncedFilesTeamspaceContextMenu",
		"AttachmentItemContextMenuCM",
		"AttachmentFolderContextMenuCM",
		"AsyncTaskToolbar",
		"AsyncTaskContextMenu",
		"AsyncTaskInstanceContextMenu",
		"ManageEntryTemplatesListToolbar",
		"MultipleAsyncTasksContextMenu",
		"RecurringAsyncTaskContextMenu",
		"EntryTemplateContextMenu",
		"SearchResultsToolbar",
		"VersionsBoxContextMenu",
		"MyCheckoutsToolbar",
		"OfficeRibbonToolbar",
		"OfficeLoginToolbar",
		"OfficeOpenToolbar",
		"OfficeOutlookAddToolbar",
		"OfficeEditToolbar",
		"OfficeTeamspacesToolbar",
		"OfficeWorkflowToolbar",
		"OfficeAddToolbar",
		"OfficeSaveToolbar",
		"OfficeCustomToolbar",
		"OfficeResourcesToolbar",
		"OfficeRepositoryTreeviewBrowseContextMenu",
		"OfficeFolderTreeviewBrowseContextMenu",
		"OfficeSearchTreeviewBrowseContextMenu",
		"OfficeDocumentListviewBrowseContextMenu",
		"OfficeFolderListviewBrowseContextMenu",
		"OfficeFolderFavoritesTreeviewContextMenu",
		"OfficeSearchFavoritesTreeviewContextMenu",
		"OfficeTeamspaceFavoritesTreeviewContextMenu",
		"OfficeFolderFavoritesListViewContextMenu",
		"OfficeSearchFavoritesListviewContextMenu",
		"OfficeTeamspaceFavoritesListviewContextMenu",
		"OfficeDocumentFavoritesListviewContextMenu",
		"OfficeDocumentRecentlyUsedListviewContextMenu",
		"OfficeDocumentCheckoutsListviewContextMenu",
		"OfficeDocumentsSearchResultsListviewContextMenu",
		"OfficeFoldersSearchResultsListviewContextMenu",
		"OfficeSearchSavedSearchListviewContextMenu",
		"OfficeTeamspaceListviewContextMenu",
		"OfficeTeamspaceBrowseTreeviewContextMenu",
		"OfficeDocumentWorkflowAttachmentListviewContextMenu",
		"OfficeDocumentWorkflowReferenceListviewContextMenu",
		"OfficeDocumentVersionSeriesListviewContextMenu",
	};
	
	/**
	 * Executes the class. Called from the base action.
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HtpServletResponse object
	 */
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		// Log entry
		String methodName = "executeAction";

		// Both a missing and an empty application parameter default to "navigator". Every config
		// lookup below is made for this application.
		String appName = request.getParameter("application");
		if (appName == null || appName.length() == 0) {
			appName = "navigator";
		}

		Logger.logEntry(this, methodName, request);

		// Get the mediator
		MenuTypeMediator menuTypeMediator = (MenuTypeMediator) getMediator(request);
		
		// Set the built-in and plugin menu type configs
		menuTypeMediator.setMenuTypeConfigs(getMenuTypeConfigs(request, appName));

		// Write the mediator
		writeJSONMediator(request, response);
	}
	
	/**
	 * Returns the built-in menu type ids
	 * 
	 * @return The built-in menu type ids
	 */
	private String[] getAllMenuTypeIds() {
		
		// This is the shared static array, not a copy, so callers must not change it.
		return menuTypeIds;
	}
	
	/**
	 * Gets all the menu type configs
	 * 
	 * @param request The servlet request
	 * @param applicationName The application
	 * @return The menu type configs
	 * @throws Exception 
	 */
	private List<MenuTypeConfig> getMenuTypeConfigs(HttpServletRequest request, String applicationName) throws Exception {

		List<MenuTypeConfig> list = new ArrayList<MenuTypeConfig>();
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);		
		// The order of this array does not affect the output, because the whole list is sorted at
		// the end.
		String[] menuTypeIds = getAllMenuTypeIds();
		for (int i = 0; i < menuTypeIds.length; i++) {
			String menuTypeId = menuTypeIds[i];
			// Each id needs three message keys, menuType.<id>.label, .tooltip and .category. For
			// example, "GlobalToolbar" reads "menuType.GlobalToolbar.label".
			MenuTypeConfig config = configInterface.getMenuTypeConfig(applicationName, menuTypeId);
			
			// get translations
			String label = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".label");
			config.setLabel(label);			

			String tooltip = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".tooltip");
			config.setTooltip(tooltip);

			String category = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".category");
			config.setCategory(category);

			list.add(config);
		}		
		
		// These two categories are looked up once and reused for every plugin menu type and for
		// both marker entries.
		String customToolbarCategory = MessageUtil.getMessage(request, "menuType.customToolbar.category");
		String customContextMenuCategory = MessageUtil.getMessage(request, "menuType.customContextMenu.category");
		boolean hasCustomToolbar = false;
		boolean hasCustomContextMenu = false;
		
		
		// add custom menu types from plugins to the menu type configs
		Map<String, PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);
		// The map key is only used to fetch the value. The config is looked up by the plugin menu
		// type's own id.
		Iterator<String> pluginMenuTypeKeys = pluginMenuTypeMap.keySet().iterator();
		while (pluginMenuTypeKeys.hasNext()) {
			String key = pluginMenuTypeKeys.next();
			PluginMenuType pluginMenuType = pluginMenuTypeMap.get(key);			
			
			MenuTypeConfig config = configInterface.getMenuTypeConfig(applicationName, pluginMenuType.getId());			
			
			// A null or empty name in the request locale falls back to the menu type id, so the
			// label is never null.
			config.setLabel(pluginMenuType.getName(request.getLocale()) != null && !pluginMenuType.getName(request.getLocale()).equals("") ? pluginMenuType.getName(request.getLocale()) : pluginMenuType.getId());
			// A null tooltip becomes an empty string.
			config.setTooltip(pluginMenuType.getTooltip(request.getLocale()) != null ? pluginMenuType.getTooltip(request.getLocale()) : "");
			
			// Any plugin menu type that is not a toolbar counts as a context menu.
			if (pluginMenuType.isToolbar()) {
				hasCustomToolbar = true;
			}
			else {
				hasCustomContextMenu = true;
			}
			config.setCategory(pluginMenuType.isToolbar() ? customToolbarCategory : customContextMenuCategory);			
			
			list.add(config);
		}
		
		// if not other custom toolbars  use a marker instance to provide a category when there are no custom toolbars 
		if (!hasCustomToolbar) {
			MenuTypeConfig config = configInterface.getMenuTypeConfig(applicationName, "noCustomToolbars");
			config.setLabel("");
			config.setCategory(customToolbarCategory);
			list.add(config);
		}
		
		// if not other custom context menus  use a marker instance to provide a category when there are no custom context menus
		if (!hasCustomContextMenu) {
			MenuTypeConfig config = configInterface.getMenuTypeConfig(applicationName, "noCustomContextMenus");
			config.setLabel("");
			config.setCategory(customContextMenuCategory);
			list.add(config);
		}
		
		// sort list by category and name
		Collections.sort(list, new Comparator<MenuTypeConfig>()
		{
			public int compare(MenuTypeConfig item1, MenuTypeConfig item2) {
				// Sorts by category, then by label, both ignoring case. Every entry must therefore
				// have a non-null category and label, or compareToIgnoreCase throws.
				int cat = item1.getCategory().compareToIgnoreCase(item2.getCategory());
				if (cat == 0) {
					return item1.getLabel().compareToIgnoreCase(item2.getLabel());
				}
				else {
					return cat;
				}
			}
			
		});
		
		return list;
	}
	
	/**
	 * Initializes the mediator. Called from the base action
	 * 
	 * @param request The request
	 * @return A new mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {

		// Create object
		MenuTypeMediator mediator = new MenuTypeMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);

		return mediator;
	}

	/**
	 * Validates the inputs, called from the base action. Always return true.
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HtpServletResponse object
	 * @return True if valid
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		// No parameter is required, and "application" is optional.
		return true;
	}

	/**
	 * Log method parameters
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HtpServletResponse object
	 * @param methodName The name of the method executing
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {

		
	}
}
