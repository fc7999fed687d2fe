/*
 * Holds the settings of one menu type (id, label, tooltip, category, toolbar flag) as string
 * properties, and builds the sorted list of every menu type for an application. getMenuTypeConfigs
 * walks the built-in id array and asks the request's ConfigInterface for each config. It fills
 * each one's label, tooltip and category from localized messages keyed by the id. It then adds one
 * config per plug-in menu type, plus placeholder entries when no plug-in toolbar or context menu
 * exists, and sorts the result by category and then label.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PluginUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;

/**
 * Menu Type Configuration.
 */
public class MenuTypeConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -5386219539751070342L;
	
	/**
	 * Property keys under which the accessors below read and write values in the inherited
	 * properties field.
	 */
	private static final String ID = "id";
	private static final String LABEL = "label";
	private static final String TOOLTIP = "tooltip";
	private static final String CATEGORY = "category";
	private static final String IS_TOOLBAR = "isToolbar";

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *            the configuration
	 * @param idPrefix
	 *            the id prefix
	 * @param id
	 *            the id
	 */
	public MenuTypeConfig(Configuration configuration, String idPrefix, String id) {		
		// Passes the backing configuration, prefix and id to ConfigurationObject; every getter and
		// setter here works on the inherited properties field rather than on fields of its own.
		super(configuration, idPrefix, id);		
	}
	
	@Override
	public String getObjectType() {
		// Constant type name for every instance of this class, whatever its id.
		return "menuType";
	}

	@Override
	protected Class getDataType(String key) {
		// Every key is reported as a String, including isToolbar, which is why getIsToolbar and
		// setIsToolbar take and return String rather than boolean.
		return String.class;
	}

	public String getLabel() {
		return properties.getProperty(LABEL);
	}

	public void setLabel(String data) {
		properties.setProperty(LABEL, data);
	}

	public String getId() {
		return properties.getProperty(ID);
	}

	public void setId(String id) {
		properties.setProperty(ID, id);
	}

	public String getCategory() {
		return properties.getProperty(CATEGORY);
	}

	public void setCategory(String data) {
		properties.setProperty(CATEGORY, data);
	}
	
	public String getTooltip() {
		return properties.getProperty(TOOLTIP);
	}

	public void setTooltip(String data) {
		properties.setProperty(TOOLTIP, data);
	}
	
	/**
	 * getMenuTypeConfigs never calls setIsToolbar; it reads a plug-in's toolbar flag only to pick
	 * a category, so this value comes only from the stored configuration or other callers.
	 */
	public String getIsToolbar() {
		return properties.getProperty(IS_TOOLBAR);
	}

	public void setIsToolbar(String data) {
		properties.setProperty(IS_TOOLBAR, data);
	}
	
	/**
	 * The array of built-in menu type ids.
	 */
	private static final String[] menuTypeIds = {	"ManageTemplatesListToolbar",
													"ManageTeamspacesListToolbar",
													"TeamspaceItemContextMenu",
													"TeamspaceSearchTemplateContextMenu",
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
													"ContentElementToolbar",
													"ContentElementContextMenu",
													"RecycleBinToolbar",
													"RecycleBinContextMenu",
													"ViewerTabContextMenu"
										};

	/**
	 * Returns the shared static array itself, not a copy, so callers must not write into it.
	 */
	private static String[] getAllMenuTypeIds() {
		return menuTypeIds;
	}

	/**
	 * Retrieves the default menu types, then adds the plug-in menu types, sorts them, and returns as a list.
	 * @param request HTTP servlet request
	 * @param applicationName the application name 
	 * @return list of menu type configurations
	 * @throws Exception
	 */
	public static List<MenuTypeConfig> getMenuTypeConfigs(HttpServletRequest request, String applicationName) throws Exception {
		List<MenuTypeConfig> list = new ArrayList<MenuTypeConfig>();
		// The config interface, messages and plug-in menu types are all resolved from this
		// request, so a request is required even for the built-in entries.
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String[] menuTypeIds = getAllMenuTypeIds();
		for (int i = 0; i < menuTypeIds.length; i++) {
			String menuTypeId = menuTypeIds[i];
			// Built-in entries come from the stored configuration, then have their display text
			// replaced with localized messages, so stored labels never reach the result.
			MenuTypeConfig config = configInterface.getMenuTypeConfig(applicationName, menuTypeId);
			// Message keys are built from the id; for example, GlobalToolbar reads
			// "menuType.GlobalToolbar.label", ".tooltip" and ".category".
			String label = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".label");
			config.setLabel(label);
			String tooltip = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".tooltip");
			config.setTooltip(tooltip);
			String category = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".category");
			config.setCategory(category);
			list.add(config);
		}
		
		//Plug-in menu types
		
		String customToolbarCategory = MessageUtil.getMessage(request, "menuType.customToolbar.category");
		// Both custom categories are looked up once and shared by every plug-in entry and by the
		// placeholder entries added below.
		String customContextMenuCategory = MessageUtil.getMessage(request, "menuType.customContextMenu.category");
		
		// These flags record whether any plug-in toolbar or context menu was seen, which decides
		// whether each placeholder entry is needed.
		boolean hasCustomToolbar = false;
		boolean hasCustomContextMenu = false;

		Map<String, PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);
		// Map keys are used only to fetch values; the map's iteration order does not matter
		// because the final sort reorders everything.
		for (Iterator<String> iter = pluginMenuTypeMap.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			PluginMenuType pluginMenuType = pluginMenuTypeMap.get(key);
			MenuTypeConfig config = configInterface.getMenuTypeConfig(applicationName, pluginMenuType.getId());
			// The label falls back to the plug-in's id when its localized name is null or empty; a
			// plug-in type with id "MyToolbar" and no name is listed as "MyToolbar".
			config.setLabel(pluginMenuType.getName(request.getLocale()) != null && !(pluginMenuType.getName(request.getLocale()).equals("")) ?
					pluginMenuType.getName(request.getLocale()) : pluginMenuType.getId());
			// A missing tooltip becomes an empty string, unlike built-in entries, which take
			// whatever the message lookup returns.
			config.setTooltip(pluginMenuType.getTooltip(request.getLocale()) != null ? pluginMenuType.getTooltip(request.getLocale()) : "");
			if (pluginMenuType.isToolbar()) {
				hasCustomToolbar = true;
			} else {
				hasCustomContextMenu = true;
			}
			// Plug-in entries never use their own category; each goes into one of the two shared
			// custom categories according to its toolbar flag.
			config.setCategory(pluginMenuType.isToolbar() ? customToolbarCategory : customContextMenuCategory);
			list.add(config);
		}
		
		// add special no custom toolbars or context menus items if necessary 
		if (!hasCustomToolbar) {
			MenuTypeConfig config = configInterface.getMenuTypeConfig(applicationName,  "noCustomToolbars");
			config.setLabel("");
			config.setCategory(customToolbarCategory);
			list.add(config);
		}
		// The same placeholder rule applies to context menus, using the custom context menu
		// category.
		if (!hasCustomContextMenu) {
			MenuTypeConfig config = configInterface.getMenuTypeConfig(applicationName,  "noCustomContextMenus");
			config.setLabel("");
			config.setCategory(customContextMenuCategory);
			list.add(config);
		}

		// sort by category and then by label
		Collections.sort(list, new Comparator<MenuTypeConfig>() {
			@Override
			public int compare(MenuTypeConfig item1, MenuTypeConfig item2) {
				// Each entry needs a non-null category and label at this point, because
				// compareToIgnoreCase is called on both values without any null check.
				int cat = item1.getCategory().compareToIgnoreCase(item2.getCategory());
				if (cat == 0) {
					// Ties on category are broken by label, ignoring case; for example,
					// "attachment" sorts before "Banner", and an empty placeholder label sorts
					// before any other label.
					return item1.getLabel().compareToIgnoreCase(item2.getLabel());
				}
				return cat;
			}
        });

		// The result is a new ArrayList built on each call, holding every built-in entry, one
		// entry per plug-in menu type and at most two placeholders.
		return list;
	}

}
