package com.ibm.ecm.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.json.java.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Implementation of desktop configuration class. This is used for setting/retrieving 
 * configuration information for each desktop. 
 * 
 */
public class DesktopConfig extends ConfigurationObject implements Serializable, ConfigurationValidation {
   
	/**
	 * Changing this value makes instances serialized with the current value fail to deserialize.
	 */
	private static final long	serialVersionUID				= 8178836749626184487L;

	private static final String	SHOW_FIELD_HOVER_HELP			= "showFieldHoverHelp";
	private static final String	PASSWORD_RULES_URL				= "passwordRulesUrl";
	private static final String	LOGIN_INFORMATION_URL			= "loginInformationUrl";
	private static final String	LOGIN_LOGO_URL					= "loginLogoUrl";
	private static final String	BANNER_LOGO_URL					= "bannerLogoUrl";
	private static final String	APPLICATION_NAME				= "applicationName";
	private static final String	MESSAGE_SEARCH_URL				= "messageSearchUrl";
	private static final String	HELP_URL						= "helpUrl";
	private static final String KC_HELP_TAXONOMY				= "kcHelpTax";
	private static final String KC_HELP_CONTEXT					= "kcHelpContext";
	private static final String KC_HELP_WELCOME_FILE			= "kcHelpWelcome";	
	private static final String	MENU_PREFIX						= "menuPrefix";
	private static final String	REPOSITORIES					= "repositories";
	private static final String	SERVERS							= "servers";
	private static final String	INTERFACETEXTS					= "interfaceTexts";
	private static final String	NAME							= "name";
	private static final String	DEFAULT_REPOSITORY				= "defaultRepository";
	private static final String SHARE_ENABLED					= "shareEnabled";
	private static final String SHARE_REPOSITORY				= "shareRepository";
	private static final String SHARE_MY_EMAIL_MODIFIABLE		= "shareMyEmailModify";
	private static final String EMAIL_SERVICE_ENABLED			= "emailServiceEnabled";
	private static final String FROM_EMAIL_MODIFIABLE			= "fromEmailModifiable";
	private static final String USE_FROM_EMAIL_AS_SENDER		= "useFromEmailAsSender";
	private static final String	FILE_INTO_FOLDER				= "fileIntoFolder";
	private static final String	SHOW_SECURITY					= "showSecurity";
	private static final String	SHOW_SECURITY_INHERITANCE_UI	= "showSecurityInheritanceUI";
	private static final String	SHOW_ROLE_SECURITY				= "showRoleSecurity";
	private static final String	SHOW_ONLY_ROLE_SECURITY 		= "showOnlyRoleSecurity";
	private static final String	SHOW_PRIMARY_DOCUMENT_ONLY 		= "showPrimaryDocumentOnly";
	private static final String	ADDITIONAL_SCRIPT				= "additionalScript";
	private static final String	ADDITIONAL_CSS					= "additionalCss";
	private static final String	LAYOUT							= "layout";
	private static final String	FEATURES						= "features";
	private static final String	DEFAULT_FEATURE					= "defaultFeature";
	private static final String	LAYOUT_LOG_FILE					= "layoutLogFile";
	private static final String	BANNER_BACKGROUND_COLOR			= "bannerBackgroundColor";
	private static final String	BANNER_APPLICATION_NAME_COLOR	= "bannerApplicationNameColor";
	private static final String	BANNER_MENU_COLOR				= "bannerMenuColor";
	private static final String	TEAMSPACES_DEFAULT_REPOSITORY	= "teamspacesDefaultRepository";
	private static final String	WORK_DEFAULT_REPOSITORY			= "workDefaultRepository";
	private static final String ENTRY_TEMPLATES_DEFAULT_REPOSITORY 	= "entryTemplatesDefaultRepository";
	private static final String OTHER_FEATURES_DEFAULT_REPOSITORY	= "otherFeaturesDefaultRepository";
	private static final String	SHOW_THUMBNAILS					= "showThumbnails";
	private static final String	SHOW_VIEWFILMSTRIP				= "showViewFilmstrip";
	private static final String	SHOW_GLOBAL_TOOLBAR				= "showGlobalToolbar";
	private static final String	ACTION_HANDLER					= "actionHandler";
	private static final String	DESCRIPTION						= "description";
	private static final String	IS_DEFAULT						= "isDefault";
	private static final String	VIEWER							= "viewer";
	private static final String	THEME							= "theme";
	private static final String	APPLICATION_SPACE_LABELS		= "appSpaceLabels";
	private static final String	MOBILE_NAME_IDS	 				= "mobileNameIds";
	private static final String	SUPPORT_WORKFLOW_NOTIFICATION 	= "workflowNotification";
	private static final String PREVENT_CREATE_NEW_SEARCH		= "preventCreateNewSearch";
	private static final String PREVENT_CREATE_NEW_UNIFIED_SEARCH	= "preventCreateNewUnifiedSearch";
	private static final String HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING	= "hideEntryTemplateNotFoundWarning";
	private static final String	MAX_CONVERSION_SIZE = "maxConversionSize";
	private static final String	MAX_NUMBER_DOC_TO_ADD = "maxNumberDocToAdd";
	private static final String	CONTROL_THRESHOLD = "controlThreshold";
	private static final String	MAX_NUMBER_DOC_TO_MODIFY = "maxNumberDocToModify";
	private static final String IS_VALID 					= "isValid";
	private static final String IS_WARN 					= "isWarn";

	private static final String ACCESS_CONTROL_ENABLED			= "accessControlEnabled";
	private static final String ADMIN_ACCESS_CONTROL_ENABLED	= "adminAccessControlEnabled";
	private static final String	SHOW_STATUSBAR	 				= "showStatusbar";
	private static final String	AUTHENTICATION_TYPE				= "authenticationType";

	// Attachment List Toolbar
	private static final String TOOLBAR_ATTACHMENT												= "AttachmentToolbar";
	// Browse Content List Toolbars
	private static final String TOOLBAR_CONTENT_LIST											= "ContentListToolbar";
	// Search Results List Toolbar
	private static final String TOOLBAR_SEARCH_RESULT											= "SearchResultsToolbar";
	// Favorites List Toolbar
	private static final String TOOLBAR_FAVORITES												= "FavoritesToolbar";
	// My Synced Files List Toolbar
	private static final String TOOLBAR_MYSYNCEDFILES												= "MySyncedFilesToolbar";
	// Global Toolbar
	private static final String TOOLBAR_GLOBAL													= "GlobalToolbar";
	// Inbasket List Toolbar
	private static final String TOOLBAR_INBASKET												= "InbasketToolbar";
	// FileNet P8 Toolbar Values
	private static final String TOOLBAR_INBASKET_P8												= "InbasketToolbarP8";
	private static final String TOOLBAR_STEP_PROCESSOR_P8										= "StepProcessorToolbarP8";
	// Content Server Toolbar Values
	private static final String TOOLBAR_BROWSE													= "BrowseToolbar";
	private static final String TOOLBAR_SELECT_OBJECT											= "SelectObjectToolbar";
	// Teamspaces Toolbar Values
	private static final String TOOLBAR_TEAMSPACE												= "TeamspaceToolbar";
	private static final String TOOLBAR_TEAMSPACES_LIST											= "TeamspacesListToolbar";
	private static final String TOOLBAR_TEMPLATES_LIST											= "TemplatesListToolbar";
	// Teamspace Content List Toolbar Values
	private static final String TOOLBAR_TEAMSPACE_CONTENT_LIST									= "TeamspaceContentListToolbar";
	// Manage Templates List Toolbar Values
	private static final String TOOLBAR_TEAMSPACE_MANAGAE_TEMPLATES_LIST						= "ManageTemplatesListToolbar";
	// Manage Teamspaces List
	private static final String TOOLBAR_TEAMSPACE_MANAGE_TEAMSPACE_LIST							= "ManageTeamspacesListToolbar";
	// Versions List Toolbar
	private static final String	TOOLBAR_VERSIONS						= "VersionsToolbar";
	// My Checkouts List Toolbar
	private static final String	TOOLBAR_MY_CHECKOUTS					= "MyCheckoutsToolbar";
	// Content Element List Toolbar Values
	private static final String TOOLBAR_CONTENT_ELEMENT											= "ContentElementToolbar";
	// Entry Templates List Toolbar
	private static final String	TOOLBAR_ENTRYTEMPLATES_LIST				= "ManageEntryTemplatesListToolbar";
	// Async tasks List Toolbar
	private static final String TOOLBAR_ASYNCTASKS_LIST = "AsyncTaskToolbar";

	// Context Menu Values
	// Global Context Menu Values
	private static final String CONTEXT_MENU_BANNER_USER_SESSION								= "BannerUserSessionContextMenu";
	private static final String CONTEXT_MENU_BANNER_TOOLS										= "BannerToolsContextMenu";
	// Attachment Item Context Menu Values
	private static final String CONTEXT_MENU_ATTACHMENT_ITEM									= "AttachmentItemContextMenu";
	// Attachment Item CM Context Menu Values
	private static final String CONTEXT_MENU_ATTACHMENT_ITEM_CM									= "AttachmentItemContextMenuCM";
	// Attachment Folder Context Menu Values
	private static final String CONTEXT_MENU_ATTACHMENT_FOLDER									= "AttachmentFolderContextMenu";
	// Attachment Folder CM Context Menu Values
	private static final String CONTEXT_MENU_ATTACHMENT_FOLDER_CM								= "AttachmentFolderContextMenuCM";
	// Add Document Attachment Context Menu Values
	private static final String CONTEXT_MENU_ADD_DOCUMENT_ATTACHMENT							= "AddDocumentAttachmentContextMenu";
	// Add Folder Attachment Context Menu Values
	private static final String CONTEXT_MENU_ADD_FOLDER_ATTACHMENT								= "AddFolderAttachmentContextMenu";
	// User Favorites Context Menu Values
	private static final String CONTEXT_MENU_FAVORITES											= "FavoritesContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_ITEM										= "FavoriteItemContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_FOLDER									= "FavoriteFolderContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_FOLDER_CM								= "FavoriteFolderContextMenuCM";
	private static final String CONTEXT_MENU_FAVORITES_TEAMSPACE								= "FavoriteTeamspaceContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_SEARCH_TEMPLATE							= "FavoriteSearchTemplateContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_SYSTEM_ITEM								= "FavoriteSystemItemContextMenu";
	// User Synced Files Context Menu Values
	private static final String CONTEXT_MENU_MYSYNCEDFILES										= "MySyncedFilesContextMenu";
	private static final String CONTEXT_MENU_MYSYNCEDFILES_ITEM 								= "MySyncedFilesItemContextMenu";
	private static final String CONTEXT_MENU_MYSYNCEDFILES_FOLDER 								= "MySyncedFilesFolderContextMenu";
	private static final String CONTEXT_MENU_MYSYNCEDFILES_TEAMSPACE 							= "MySyncedFilesTeamspaceContextMenu";
	// Folder Context Menu Values
	private static final String CONTEXT_MENU_FOLDER												= "FolderContextMenu";
	// Folder CM Context Menu Values
	private static final String CONTEXT_MENU_FOLDER_CM											= "FolderContextMenuCM";
	// Item Context Menu Values
	private static final String CONTEXT_MENU_ITEM												= "ItemContextMenu";
	private static final String CONTEXT_MENU_SYSTEM_ITEM										= "SystemItemContextMenu";
	private static final String CONTEXT_MENU_MIX_ITEMS											= "MixItemsContextMenu";
	// Object Store Folder Context Menu Values
	private static final String CONTEXT_MENU_OBJECTSTORE_FOLDER									= "ObjectStoreFolderContextMenu";
	// Search Context Menu Values
	private static final String CONTEXT_MENU_SEARCH												= "SearchContextMenu";
	private static final String CONTEXT_MENU_SEARCH_TEMPLATE									= "SearchTemplateContextMenu";
	private static final String CONTEXT_MENU_SEARCH_SEARCH_TEMPLATE								= "SearchSearchTemplateContextMenu";
	private static final String CONTEXT_MENU_SEARCH_TEMPLATE_BOOKMARK							= "SearchTemplateBookmarkContextMenu";
	// Select Object Context Menu Values
	private static final String CONTEXT_MENU_SELECT_OBJECT_ITEM									= "SelectObjectItemContextMenu";
	private static final String CONTEXT_MENU_SELECT_OBJECT_FOLDER								= "SelectObjectFolderContextMenu";
	// Teamspaces Context Menu Values
	private static final String CONTEXT_MENU_TEAMSPACE											= "TeamspaceContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_FOLDER									= "TeamspaceFolderContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_SUBFOLDER								= "TeamspaceSubFolderContextMenu";
	// Teamspaces Sub-Folder CM Context Menu Values
	private static final String CONTEXT_MENU_TEAMSPACE_SUBFOLDER_CM								= "TeamspaceSubFolderContextMenuCM";
	private static final String CONTEXT_MENU_TEAMSPACE_ITEM										= "TeamspaceItemContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_SEARCH_TEMPLATE							= "TeamspaceSearchTemplateContextMenu";
	// Content Element Context Menu Values
	private static final String CONTEXT_MENU_CONTENT_ELEMENT									= "ContentElementContextMenu";
	// Teamspace Template File Context Menu Values
	private static final String CONTEXT_MENU_TEAMSPACE_TEMPLATE									= "TeamspaceTemplateContextMenu";
	// FileNet P8 Context Menu Values
	// Tracker Context Menu Values
	private static final String CONTEXT_MENU_TRACKER_QUEUE										= "TrackerQueueContextMenu";
	// User Queue Context Menu Values
	private static final String CONTEXT_MENU_USER_QUEUE											= "UserQueueContextMenu";
	// System Queue Context Menu Values
	private static final String CONTEXT_MENU_PROCESS_QUEUE										= "ProcessQueueContextMenu";
	// Work Item Folder Context Menu Values
	private static final String CONTEXT_MENU_WORK_ITEM_FOLDER									= "WorkItemFolderContextMenu";
	// Work Item Document Context Menu Values
	private static final String CONTEXT_MENU_WORK_ITEM_DOCUMENT									= "WorkItemDocumentContextMenu";
	// Versions Context Menu Values
	private static final String	CONTEXT_MENU_VERSIONS					= "VersionsContextMenu";
	private static final String	CONTEXT_MENU_VERSIONS_CM				= "VersionsCMContextMenu";
	private static final String	CONTEXT_MENU_VERSIONS_BOX				= "VersionsBoxContextMenu";
	// Entry Tempalte Context Menu Values
	private static final String	CONTEXT_MENU_ENTRYTEMPLATE = "EntryTemplateContextMenu";
	// Async tasks Context Menu Values
	private static final String CONTEXT_MENU_ASYNCTASK = "AsyncTaskContextMenu";
	private static final String CONTEXT_MENU_ASYNCTASK_INSTANCE = "AsyncTaskInstanceContextMenu";
	private static final String CONTEXT_MENU_RECURRING_ASYNCTASK = "RecurringAsyncTaskContextMenu";
	private static final String CONTEXT_MENU_MULTI_ASYNCTASKS = "MultipleAsyncTasksContextMenu";
	// Viewer Tab Context menu values
	private static final String CONTEXT_MENU_VIEWER_TAB = "ViewerTabContextMenu";

	private static final String DISABLE_AUTOCOMPLETE = "disableAutocomplete";
	private static final String CULTURAL_COLLATION = "culturalCollation";

	private static final String USER_ACTION_MACROS = "userActionMacros";
	
	private static final String ENABLE_TIME_ZONE					= "enableTimeZone";
	private static final String TIME_ZONE_OFFSET					= "timeZoneUTCOffset";
	private static final String ENABLE_HIDE_TIME_PORTION			= "enableHideTimePortion";
	
	private static final String CHECKOUT_ON_OPEN_DOC				= "checkoutOnOpenDoc";
	private static final String PROMPT_CLOSING_OFFICE				= "promptCloseOffice";
	private static final String DELETE_LOCAL_ON_ADD					= "deleteLocalOnAdd";
	private static final String DELETE_LOCAL_ON_CHECKIN				= "deleteLocalOnCheckin";
	private static final String DELETE_LOCAL_ON_SAVE				= "deleteLocalOnSave";
	private static final String ADD_WITH_ENTRY_TEMPLATE_ONLY		= "addWithEntryTemplateOnly";
	private static final String PROMPT_FOR_PROPERTIES_ON_ADD		= "promptForPropsOnAdd";

	private static final String DELETE_EMAIL_ON_ADD					= "deleteEmailOnAdd";
	private static final String INDICATE_MANAGED_EMAIL_ON_ADD		= "indicateManagedEmailOnAdd";
	private static final String SEND_EMAIL_AS_LINK_ONLY				= "sendEmailAsLinkOnly";
	private static final String ENABLE_PROP_MAPPING_FOR_ADD			= "enablePropMappingForAdd";
	private static final String DISABLE_DOCUMENT_TYPE_FILTERING 	= "disableDocumentTypeFiltering";
	private static final String SHOW_DETAILS_RECENTLY_USED 			= "showDetailsRecentlyUsed";
	private static final String SHOW_NO_PREMISSIONS_WARNING 		= "showNoPermissionsWarning";
	private static final String HIDE_SEARCH_ACTIONS 				= "hideSearchActions";
	private static final String HIDE_SAVE_DOCUMENT 					= "hideSaveDocument";
	private static final String EDIT_GROUP_ADD_BUTTON_SETTING		= "editGroupAddButtonState";
	private static final String DELETE_OPEN_DOCS_AFTER_CLOSE      	= "deleteOpenDocsAfterClose";
	private static final String CHECKOUT_DOCUMENT_AFTER_ADD      	= "checkoutDocumentAfterAdd";
	private static final String OFFICE_CUSTOM_COMMAND_GROUP_NAME 	= "officeCustomCommandGroupName";
	private static final String OFFICE_CUSTOM_COMMANDS 				= "officeCustomCommands";
	private static final String OFFICE_BIDI_SUPPORT_FLAG			= "officeBidiSupportFlag";
	private static final String OFFICE_TEXT_DIRECTION				= "officeTextDirection";
	private static final String RIBBON_TAB_LABEL     				= "ribbonTabLabel";
	private static final String CLOSE_TASK_PANE_ON_OPEN 			= "closeTaskPaneOnOpen";
	private static final String OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE = "outlookPropertyRemembrance";
	
	// Office Toolbar Values
	private static final String TOOLBAR_OFFICE_RIBBON 				= "OfficeRibbonToolbar";
	private static final String TOOLBAR_OFFICE_OPEN 				= "OfficeOpenToolbar";
	private static final String TOOLBAR_OFFICE_OUTLOOK_ADD			= "OfficeOutlookAddToolbar";
	private static final String TOOLBAR_OFFICE_EDIT 				= "OfficeEditToolbar";
	private static final String TOOLBAR_OFFICE_TEAMSPACES 			= "OfficeTeamspacesToolbar";
	private static final String TOOLBAR_OFFICE_WORKFLOW 			= "OfficeWorkflowToolbar";
	private static final String TOOLBAR_OFFICE_CUSTOM 				= "OfficeCustomToolbar";
	private static final String TOOLBAR_OFFICE_LOGIN 				= "OfficeLoginToolbar";
	private static final String TOOLBAR_OFFICE_RESOURCES 			= "OfficeResourcesToolbar";
	private static final String TOOLBAR_OFFICE_ADD		 			= "OfficeAddToolbar";
	private static final String TOOLBAR_OFFICE_SAVE		 			= "OfficeSaveToolbar";
	
	// Office Context Menu Values
	private static final String CONTEXT_MENU_REPOSITORY_TREEVIEW_BROWSE				= "OfficeRepositoryTreeviewBrowseContextMenu";
	private static final String CONTEXT_MENU_FOLDER_TREEVIEW_BROWSE 				= "OfficeFolderTreeviewBrowseContextMenu";
	private static final String CONTEXT_MENU_SEARCH_TREEVIEW_BROWSE 				= "OfficeSearchTreeviewBrowseContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_LISTVIEW_BROWSE 				= "OfficeDocumentListviewBrowseContextMenu";
	private static final String CONTEXT_MENU_FOLDER_LISTVIEW_BROWSE 				= "OfficeFolderListviewBrowseContextMenu";
	private static final String CONTEXT_MENU_FOLDER_FAVORITES_TREEVIEW 				= "OfficeFolderFavoritesTreeviewContextMenu";
	private static final String CONTEXT_MENU_SEARCH_FAVORITES_TREEVIEW 				= "OfficeSearchFavoritesTreeviewContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_FAVORITES_TREEVIEW 			= "OfficeTeamspaceFavoritesTreeviewContextMenu";
	private static final String CONTEXT_MENU_FOLDER_FAVORITES_LISTVIEW 				= "OfficeFolderFavoritesListViewContextMenu";
	private static final String CONTEXT_MENU_SEARCH_FAVORITES_LISTVIEW 				= "OfficeSearchFavoritesListviewContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_FAVORITES_LISTVIEW 			= "OfficeTeamspaceFavoritesListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_FAVORITES_LISTVIEW 			= "OfficeDocumentFavoritesListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_RECENTLY_USED_LISTVIEW 		= "OfficeDocumentRecentlyUsedListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_CHECKOUTS_LISTVIEW 			= "OfficeDocumentCheckoutsListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENTS_SEARCHRESULTS_LISTVIEW 		= "OfficeDocumentsSearchResultsListviewContextMenu";
	private static final String CONTEXT_MENU_FOLDERS_SEARCH_RESULTS_LISTVIEW 		= "OfficeFoldersSearchResultsListviewContextMenu";
	private static final String CONTEXT_MENU_SEARCH_SAVED_SEARCH_LISTVIEW 			= "OfficeSearchSavedSearchListviewContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_LISTVIEW 					= "OfficeTeamspaceListviewContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_BROWSE_TREEVIEW 				= "OfficeTeamspaceBrowseTreeviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_WORKFLOW_ATTACHMENT_LISTVIEW	= "OfficeDocumentWorkflowAttachmentListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_WORKFLOW_REFERENCE_LISTVIEW	= "OfficeDocumentWorkflowReferenceListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_VERSION_SERIES_LISTVIEW	= "OfficeDocumentVersionSeriesListviewContextMenu";
	
	// Online extensions features
  	private static final String MOBILE_APP_ACCESS = "mobileAppAccess";
	private static final String ADD_PHOTO_FROM_MOBILE = "addPhotoFromMobile";
	private static final String ADD_DOC_FOLDERS_TO_REPO = "addDocFoldersToRepo";
	private static final String OPEN_DOC_FROM_OTHER_APP = "openDocFromOtherApp";

	// Mobile Features
	private static final String MOBILE_FEATURES = "mobileFeatures";
	private static final String DESKTOP_FEATURES = "desktopFeatures";
	
	private static final String SYNC_ENABLED = "syncEnabled";
	private static final String MOBILE_BRANDING_MAIN_COLOR = "mobileBrandingMainColor";
	private static final String MOBILE_BRANDING_SECONDARY_COLOR = "mobileBrandingSecondaryColor";
	private static final String MOBILE_BRANDING_CSS = "mobileCSS";
	
	private static final String MOBILE_MAAS360_ENABLED		= "mobileMaaS360Enabled";
	private static final String MOBILE_MAAS360_DEVELOPER_ID = "mobileMaaS360DeveloperID";
	private static final String MOBILE_MAAS360_LICENSE_KEY 	= "mobileMaaS360LicenseKey";
	private static final String MOBILE_EMAIL_ADDRESS 		= "mobileEmailAddress";

	private static final String APPLICATION_NAME_LABELS	= "appNameLabels";
	
	private static final String STREAMLINE_ENABLED = "streamlineEnabled";
	
	private static final String MOBILEQR_ENABLED = "mobileQREnabled";
	
	private static final String OFFICE_ONLINE_ENABLED = "officeOnlineEnabled";
	private static final String ALLOW_COLLABORATIVE_EDITING = "allowCollaborativeEditing";

	private static final String	ENABLE_ALL_PLUGINS		= "enableAllPlugins";
	private static final String	PLUGIN_IDS				= "pluginIds";
	private static final String	REDACTION_SAVE_MODE				= "redactionSaveMode";
	private static final String	REDACTION_ADD_DOCUMENT_MODE		= "redactionAddDocumentMode"; // legacy name
	private static final String	DOCUMENT_ADD_MODE				= "documentAddMode"; // replaces redactionAddDocumentMode
	private static final String MERGE_SPLIT_ENABLED				= "mergeSplitEnabled";
	private static final String MERGE_SPLIT_SHOW_CHECK_IN		= "mergeSplitShowCheckIn";

	private static final String	PRINT_SERVICE_ENABLED   = "printServiceEnabled";
	private static final String	ADMIN_ROLE_ID      		= "adminRoleId";
	private static final String MAX_NUMBER_DOC_TO_PRINT = "maxNumberDocToPrint";

	// Recycle Bin Values
	private static final String RECYCLE_BIN_TOOLBAR				= "RecycleBinToolbar";
	private static final String RECYCLE_BIN_CONTEXT_MENU		= "RecycleBinContextMenu";
	
	// default values
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		// The double-brace initializer creates an anonymous HashMap subclass, which is
		// serializable and so declares its own serialVersionUID. The result is wrapped as
		// unmodifiable, so a put after class initialization throws.
		private static final long serialVersionUID = 1563533533400507368L;
		{
			// Every default is a string. Booleans are "true" or "false", integers are decimal
			// text, and list keys hold one comma-separated string, matching the types getDataType
			// reports.
			put(FILE_INTO_FOLDER, "false");
			put(SHOW_SECURITY, "false");
			put(SHOW_SECURITY_INHERITANCE_UI, "false");
			put(SHOW_ROLE_SECURITY, "false");
			put(SHOW_ONLY_ROLE_SECURITY, "false");
			put(SHOW_PRIMARY_DOCUMENT_ONLY, "false");
			put(MOBILE_FEATURES, "favorites, browse, search, casesearch, datacap");
			put(OFFICE_CUSTOM_COMMANDS, "command1, command2, command3, command4");
			put(SHOW_FIELD_HOVER_HELP, "false");
			put(IS_WARN,"false");
			put(SHOW_THUMBNAILS, "true");
			put(SHOW_GLOBAL_TOOLBAR, "false");
			put(THEME,"");
			put(SUPPORT_WORKFLOW_NOTIFICATION,"false");
			put(PREVENT_CREATE_NEW_SEARCH,"false");
			put(PREVENT_CREATE_NEW_UNIFIED_SEARCH,"false");
			put(MAX_NUMBER_DOC_TO_ADD,"50");
			put(CONTROL_THRESHOLD,"50");
			put(MAX_CONVERSION_SIZE,"200");
			put(MAX_NUMBER_DOC_TO_MODIFY,"50");
			put(DISABLE_AUTOCOMPLETE,"false");
			put(CULTURAL_COLLATION,"false");
			put(ENABLE_TIME_ZONE,"false");
			put(TIME_ZONE_OFFSET,"99");
			put(ENABLE_HIDE_TIME_PORTION,"false");
			
			put(CHECKOUT_ON_OPEN_DOC,"false");
			put(PROMPT_CLOSING_OFFICE,"false");
			put(DELETE_LOCAL_ON_ADD,"false");
			put(DELETE_LOCAL_ON_SAVE,"false");
			put(ADD_WITH_ENTRY_TEMPLATE_ONLY,"false");
			put(PROMPT_FOR_PROPERTIES_ON_ADD,"false");
			put(DELETE_EMAIL_ON_ADD,"false");
			put(SEND_EMAIL_AS_LINK_ONLY,"true");
			put(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE,"false");
			
			put(ENABLE_PROP_MAPPING_FOR_ADD,"false");
			put(SHOW_DETAILS_RECENTLY_USED,"false");
			put(SHOW_NO_PREMISSIONS_WARNING,"false");
			put(HIDE_SEARCH_ACTIONS,"false");
			put(DELETE_OPEN_DOCS_AFTER_CLOSE,"false");
			put(CHECKOUT_DOCUMENT_AFTER_ADD,"false");
			put(USER_ACTION_MACROS,"addedBy, modifiedBy, checkedOutBy");
			put(SHOW_STATUSBAR, "true");
			put(IS_VALID,"true");
			put(ACCESS_CONTROL_ENABLED,"false");
			put(ADMIN_ACCESS_CONTROL_ENABLED,"false");
			put(INDICATE_MANAGED_EMAIL_ON_ADD,"false");
			put(DISABLE_DOCUMENT_TYPE_FILTERING,"false");
			put(HIDE_SAVE_DOCUMENT,"false");
			put(EDIT_GROUP_ADD_BUTTON_SETTING,"0");
			put(OFFICE_TEXT_DIRECTION,"");
			put(OFFICE_BIDI_SUPPORT_FLAG,"false");
			put(OFFICE_CUSTOM_COMMAND_GROUP_NAME,"");
			put(RIBBON_TAB_LABEL,"");
			put(CLOSE_TASK_PANE_ON_OPEN,"true");
			put(SYNC_ENABLED,"false");
			put(STREAMLINE_ENABLED,"false");
			put(MOBILEQR_ENABLED,"false");
			put(OFFICE_ONLINE_ENABLED,"false");
			put(ALLOW_COLLABORATIVE_EDITING,"false");
			put(MOBILE_MAAS360_ENABLED,"false");		
			put(MOBILE_EMAIL_ADDRESS,"");		
			put(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING,"false");
			// The mobile branding defaults are CSS hex colour strings, returned as they are by the
			// branding getters.
			put(MOBILE_BRANDING_MAIN_COLOR, "#4178BE");
			put(MOBILE_BRANDING_SECONDARY_COLOR, "#F0F0F0");
			put(SHARE_ENABLED, "false");
			put(SHARE_MY_EMAIL_MODIFIABLE, "false");
			put(FROM_EMAIL_MODIFIABLE, "false");
			put(USE_FROM_EMAIL_AS_SENDER, "false");
			put(ENABLE_ALL_PLUGINS, "true");
	 	    put(PLUGIN_IDS, "");
			
			put(DOCUMENT_ADD_MODE, "standard");
			put(REDACTION_SAVE_MODE, "userSelect");
			
			put(MERGE_SPLIT_ENABLED, "true");
			put(MERGE_SPLIT_SHOW_CHECK_IN, "false");
		}
	});
	
	/**
	 * Maps each property key to the admin-role privilege a desktop administrator needs to change
	 * it, and setValues treats it as an allow list. A HashMap key holds one value, so a key put
	 * more than once keeps the last privilege given to it.
	 */
	private static final Map<String, String>	desktopAdminPrivilegMap			= Collections
																						.unmodifiableMap(new HashMap<String, String>() {
																							// Declared for the same reason as in the defaults
																							// map: the anonymous subclass is serializable.
																							private static final long	serialVersionUID	= 15635335334089368L;
																		
																							{
																								put(VIEWER, "generalViewerMap");
																								put(MERGE_SPLIT_ENABLED, "generalMergeAndSplit");
																								put(MERGE_SPLIT_SHOW_CHECK_IN, "generalMergeAndSplit");
																								put(SYNC_ENABLED, "generalSyncServices");
																								put(STREAMLINE_ENABLED, "generalEditServices");
																								put(FILE_INTO_FOLDER, "generalAdditionalSettings");
																								put(SHOW_SECURITY, "generalAdditionalSettings");
																								put(SHOW_SECURITY_INHERITANCE_UI, "generalAdditionalSettings");
																								put(SUPPORT_WORKFLOW_NOTIFICATION, "generalAdditionalSettings");
																								put(PREVENT_CREATE_NEW_SEARCH, "generalAdditionalSettings");
																								put(PREVENT_CREATE_NEW_UNIFIED_SEARCH, "generalAdditionalSettings");
																								put(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING, "generalAdditionalSettings");
																								put(SHOW_ROLE_SECURITY, "generalAdditionalSettings");
																								put(SHOW_ONLY_ROLE_SECURITY, "generalAdditionalSettings");
																								put(SHOW_PRIMARY_DOCUMENT_ONLY, "generalAdditionalSettings");
																								put(DOCUMENT_ADD_MODE, "generalAddDocumentDialog");
																								put(REDACTION_SAVE_MODE, "generalDefaultRedaction");
																								put(ENABLE_HIDE_TIME_PORTION, "generalTimeStamp");
																								put(RIBBON_TAB_LABEL, "generalTabLabelConfig");
																								put(CLOSE_TASK_PANE_ON_OPEN, "generalOfficeGeneralConfig");
																								put(CHECKOUT_ON_OPEN_DOC, "generalOfficeGeneralConfig");
																								put(HIDE_SAVE_DOCUMENT, "generalOfficeGeneralConfig");
																								put(SHOW_DETAILS_RECENTLY_USED, "generalOfficeGeneralConfig");
																								put(DELETE_LOCAL_ON_ADD, "generalOfficeGeneralConfig");
																								put(DELETE_LOCAL_ON_CHECKIN, "generalOfficeGeneralConfig");
																								put(DELETE_OPEN_DOCS_AFTER_CLOSE, "generalOfficeGeneralConfig");
																								put(PROMPT_CLOSING_OFFICE, "generalOfficeGeneralConfig");
																								put(ENABLE_PROP_MAPPING_FOR_ADD, "generalOfficeGeneralConfig");
																								put(CHECKOUT_DOCUMENT_AFTER_ADD, "generalOfficeGeneralConfig");
																								put(DISABLE_DOCUMENT_TYPE_FILTERING, "generalOfficeGeneralConfig");
																								put(HIDE_SEARCH_ACTIONS, "generalOfficeGeneralConfig");
																								put(ADD_WITH_ENTRY_TEMPLATE_ONLY, "generalAddOption");
																								put(PROMPT_FOR_PROPERTIES_ON_ADD, "generalOutlook");
																								put(INDICATE_MANAGED_EMAIL_ON_ADD, "generalOutlook");
																								put(SEND_EMAIL_AS_LINK_ONLY, "generalOutlook");
																								put(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE, "generalOutlook");
																								put(DEFAULT_FEATURE, "");
																								put(SHOW_GLOBAL_TOOLBAR, "layoutGlobalToolbar");
																								put(SHOW_STATUSBAR, "layoutStatusBar");
																								put(APPLICATION_NAME, "appearanceAppName");
																								put(THEME, "appearanceTheme");
																								put(TOOLBAR_GLOBAL, "menusToolbars");
																								put(RECYCLE_BIN_TOOLBAR, "menusToolbars");
																								put(RECYCLE_BIN_CONTEXT_MENU, "menusToolbars");
																								put(TOOLBAR_INBASKET, "menusToolbars");
																								put(TOOLBAR_ASYNCTASKS_LIST, "menusToolbars");
																								put(TOOLBAR_CONTENT_ELEMENT, "menusToolbars");
																								put(TOOLBAR_CONTENT_LIST, "menusToolbars");
																								put(TOOLBAR_SELECT_OBJECT, "menusToolbars");
																								put(TOOLBAR_VERSIONS, "menusToolbars");
																								put(TOOLBAR_ENTRYTEMPLATES_LIST, "menusToolbars");
																								put(TOOLBAR_FAVORITES, "menusToolbars");
																								put(TOOLBAR_MY_CHECKOUTS, "menusToolbars");
																								put(TOOLBAR_MYSYNCEDFILES, "menusToolbars");
																								put(TOOLBAR_STEP_PROCESSOR_P8, "menusToolbars");
																								put(TOOLBAR_INBASKET_P8, "menusToolbars");
																								put(TOOLBAR_ATTACHMENT, "menusToolbars");
																								put(TOOLBAR_SEARCH_RESULT, "menusToolbars");
																								put(TOOLBAR_CONTENT_LIST, "menusToolbars");
																								put(TOOLBAR_TEAMSPACE_MANAGE_TEAMSPACE_LIST, "menusToolbars");
																								put(TOOLBAR_TEAMSPACE_MANAGAE_TEMPLATES_LIST, "menusToolbars");
																								put(TOOLBAR_TEAMSPACE_CONTENT_LIST, "menusToolbars");
																								put(TOOLBAR_TEAMSPACE, "menusToolbars");
																								put(TOOLBAR_TEMPLATES_LIST, "menusToolbars");

																								put(CONTEXT_MENU_ASYNCTASK, "menusContextMenus");
																								put(CONTEXT_MENU_ASYNCTASK_INSTANCE, "menusContextMenus");
																								put(CONTEXT_MENU_CONTENT_ELEMENT, "menusContextMenus");
																								put(CONTEXT_MENU_TEAMSPACE_SUBFOLDER_CM, "menusContextMenus");
																								put(CONTEXT_MENU_VERSIONS_BOX, "menusContextMenus");
																								put(CONTEXT_MENU_ITEM, "menusContextMenus");
																								put(CONTEXT_MENU_VERSIONS_CM, "menusContextMenus");
																								put(CONTEXT_MENU_VERSIONS, "menusContextMenus");
																								put(CONTEXT_MENU_TEAMSPACE_SUBFOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_FOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_MIX_ITEMS, "menusContextMenus");
																								put(CONTEXT_MENU_ENTRYTEMPLATE, "menusContextMenus");
																								put(CONTEXT_MENU_RECURRING_ASYNCTASK, "menusContextMenus");
																								put(CONTEXT_MENU_TEAMSPACE_SEARCH_TEMPLATE, "menusContextMenus");
																								put(CONTEXT_MENU_SELECT_OBJECT_ITEM, "menusContextMenus");
																								put(CONTEXT_MENU_SELECT_OBJECT_FOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_SYSTEM_ITEM, "menusContextMenus");
																								put(CONTEXT_MENU_TEAMSPACE_ITEM, "menusContextMenus");
																								put(CONTEXT_MENU_FOLDER_CM, "menusContextMenus");
																								put(CONTEXT_MENU_FAVORITES_FOLDER_CM, "menusContextMenus");
																								put(CONTEXT_MENU_ATTACHMENT_ITEM, "menusContextMenus");
																								put(CONTEXT_MENU_ATTACHMENT_FOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_WORK_ITEM_DOCUMENT, "menusContextMenus");
																								put(CONTEXT_MENU_WORK_ITEM_FOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_FAVORITES, "menusContextMenus");
																								put(CONTEXT_MENU_FAVORITES_ITEM, "menusContextMenus");
																								put(CONTEXT_MENU_FAVORITES_FOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_FAVORITES_SEARCH_TEMPLATE, "menusContextMenus");
																								put(CONTEXT_MENU_FAVORITES_SYSTEM_ITEM, "menusContextMenus");
																								put(CONTEXT_MENU_FAVORITES_TEAMSPACE, "menusContextMenus");
																								put(CONTEXT_MENU_BANNER_TOOLS, "menusContextMenus");
																								put(CONTEXT_MENU_BANNER_USER_SESSION, "menusContextMenus");
																								put(CONTEXT_MENU_TEAMSPACE_SUBFOLDER_CM, "menusContextMenus");
																								put(CONTEXT_MENU_ENTRYTEMPLATE, "menusContextMenus");
																								put(CONTEXT_MENU_OBJECTSTORE_FOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_SEARCH_TEMPLATE_BOOKMARK, "menusContextMenus");
																								put(CONTEXT_MENU_SEARCH_TEMPLATE, "menusContextMenus");
																								put(CONTEXT_MENU_SEARCH_SEARCH_TEMPLATE, "menusContextMenus");
																								put(CONTEXT_MENU_TEAMSPACE, "menusContextMenus");
																								put(CONTEXT_MENU_TEAMSPACE_TEMPLATE, "menusContextMenus");
																								put(CONTEXT_MENU_ADD_DOCUMENT_ATTACHMENT, "menusContextMenus");
																								put(CONTEXT_MENU_ADD_FOLDER_ATTACHMENT, "menusContextMenus");
																								put(CONTEXT_MENU_ATTACHMENT_ITEM_CM, "menusContextMenus");
																								put(CONTEXT_MENU_ATTACHMENT_FOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_USER_QUEUE, "menusContextMenus");
																								put(CONTEXT_MENU_PROCESS_QUEUE, "menusContextMenus");
																								put(CONTEXT_MENU_TRACKER_QUEUE, "menusContextMenus");
																								put(CONTEXT_MENU_MYSYNCEDFILES, "menusContextMenus");
																								put(CONTEXT_MENU_MYSYNCEDFILES_ITEM, "menusContextMenus");
																								put(CONTEXT_MENU_MYSYNCEDFILES_FOLDER, "menusContextMenus");
																								put(CONTEXT_MENU_MYSYNCEDFILES_TEAMSPACE, "menusContextMenus");
																								put(CONTEXT_MENU_VIEWER_TAB, "menusContextMenus");
																		
																								put(TOOLBAR_OFFICE_ADD, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_RIBBON, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_CUSTOM, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_EDIT, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_LOGIN, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_OPEN, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_OUTLOOK_ADD, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_RESOURCES, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_SAVE, "menusOfficeCommands");
																		                        put(TOOLBAR_OFFICE_TEAMSPACES, "menusOfficeCommands");
																								put(TOOLBAR_OFFICE_WORKFLOW, "menusOfficeCommands");
																		
																								put(CONTEXT_MENU_DOCUMENT_LISTVIEW_BROWSE, "menusOfficeMenus");
																								put(CONTEXT_MENU_FOLDER_LISTVIEW_BROWSE, "menusOfficeMenus");
																								put(CONTEXT_MENU_FOLDER_TREEVIEW_BROWSE, "menusOfficeMenus");
																								put(CONTEXT_MENU_REPOSITORY_TREEVIEW_BROWSE, "menusOfficeMenus");
																								put(CONTEXT_MENU_SEARCH_TREEVIEW_BROWSE, "menusOfficeMenus");
																								put(CONTEXT_MENU_DOCUMENT_VERSION_SERIES_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_DOCUMENT_FAVORITES_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_FOLDER_FAVORITES_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_FOLDER_FAVORITES_TREEVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_DOCUMENT_CHECKOUTS_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_DOCUMENT_RECENTLY_USED_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_SEARCH_FAVORITES_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_SEARCH_FAVORITES_TREEVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_DOCUMENTS_SEARCHRESULTS_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_FOLDERS_SEARCH_RESULTS_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_SEARCH_SAVED_SEARCH_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_TEAMSPACE_FAVORITES_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_TEAMSPACE_FAVORITES_TREEVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_TEAMSPACE_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_TEAMSPACE_BROWSE_TREEVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_DOCUMENT_WORKFLOW_ATTACHMENT_LISTVIEW, "menusOfficeMenus");
																								put(CONTEXT_MENU_DOCUMENT_WORKFLOW_REFERENCE_LISTVIEW, "menusOfficeMenus");
																								
																								put(ADD_PHOTO_FROM_MOBILE, "mobileAddPhotos");
																								put(ADD_DOC_FOLDERS_TO_REPO, "mobileAddDocuments");
																								put(OPEN_DOC_FROM_OTHER_APP, "mobileOpenDocuments");
																								put(MOBILE_BRANDING_MAIN_COLOR, "mobileMainColor");
																								put(MOBILE_BRANDING_SECONDARY_COLOR, "mobileSecColor");

																							}
																						});

	/**
	 * Constructor
	 * @param configDir Configuration object directory
	 * @param idPrefix Unique id prefix
	 * @param objectId Unique object id
	 */
	public DesktopConfig(Configuration configDir, String idPrefix, String objectId) {
		super(configDir, idPrefix, objectId);
	}

	/**
	 * Load the values.
	 */
	public void load() {
		// DEFAULT_PROPERTY_VALUE_MAP is set before super.load() so the map is already in place
		// while the base load runs. After loading, keys that are still absent get defaults that
		// depend on whether the desktop is new, and setDefaultValue never overwrites a stored
		// value. Last, the view filmstrip flag is overwritten with true on every load, whatever
		// was stored for it.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		
		super.load();

		// A desktop not yet stored gets the four mobile flags off, deletion of the local copy on
		// check-in off, and the email service on.
		if (isNew()) {
			setDefaultValue(MOBILE_APP_ACCESS, "false");
			setDefaultValue(ADD_PHOTO_FROM_MOBILE,"false");
			setDefaultValue(ADD_DOC_FOLDERS_TO_REPO,"false");
			setDefaultValue(OPEN_DOC_FROM_OTHER_APP,"false");
			setDefaultValue(DELETE_LOCAL_ON_CHECKIN,"false");	
		    setDefaultValue(EMAIL_SERVICE_ENABLED,"true");
	    }
	    else
	    {
			// A stored desktop with no value for these keys gets the opposite: the mobile flags on
			// and the email service off. Keys it already has keep their stored values.
			setDefaultValue(MOBILE_APP_ACCESS, "true");
			setDefaultValue(ADD_PHOTO_FROM_MOBILE,"true");
			setDefaultValue(ADD_DOC_FOLDERS_TO_REPO,"true");
			setDefaultValue(OPEN_DOC_FROM_OTHER_APP,"true");
			// This must run after super.load() because it copies the loaded delete-on-add flag. A
			// stored desktop with deleteLocalOnAdd=true and no deleteLocalOnCheckin ends up with
			// true for both.
			setDefaultValue(DELETE_LOCAL_ON_CHECKIN,getDeleteLocalOnAdd() ? "true" : "false");
			setDefaultValue(EMAIL_SERVICE_ENABLED,"false");
	    }
		
		// default application name label key, based on the desktop object id, for all desktops but admin
		if(getObjectId() != null && !getObjectId().equals("admin")){
			// The label key is derived from the object id: id "sales" gives
			// "sales.applicationName". It is skipped for a null id and for the "admin" desktop,
			// which get no default for this key.
			setDefaultValue(APPLICATION_NAME_LABELS, getObjectId() + "." + APPLICATION_NAME);
		}
		
		// set values not in xml
		setShowViewFilmstrip(true);
	}

	/**
     * Sets a default value
     * @param propertyName - the name of the property
     * @param defaultValue - the default value
     */
    protected void setDefaultValue(String propertyName, String defaultValue) {
        // Fills a key only when it is absent from properties and the default is non-null. Any
        // stored value is kept as it is.
        if (!properties.containsKey(propertyName) && defaultValue != null) {
        	// When filling documentAddMode, a value stored under the legacy
        	// redactionAddDocumentMode key takes precedence over the supplied default, so a
        	// desktop that has only the old key keeps its mode. The legacy entry itself stays in
        	// properties.
        	if(propertyName.equals(DOCUMENT_ADD_MODE) && properties.containsKey(REDACTION_ADD_DOCUMENT_MODE)){
        		String legacyValue = properties.getProperty(REDACTION_ADD_DOCUMENT_MODE);
        		if(legacyValue != null){
        			defaultValue = legacyValue;
        		}
        	}
            properties.setProperty(propertyName, defaultValue);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected Class getDataType(String name) {
		// Type table for property values. The first group is Boolean, the second Integer, the
		// third String[], and every other name is String. A new boolean, integer or list setting
		// has to be added to the matching group, or this method reports it as String.
		if (name.equals(ADD_DOC_FOLDERS_TO_REPO)
				|| name.equals(ADD_PHOTO_FROM_MOBILE)
				|| name.equals(ADD_WITH_ENTRY_TEMPLATE_ONLY)
				|| name.equals(CHECKOUT_ON_OPEN_DOC)
				|| name.equals(CULTURAL_COLLATION)
				|| name.equals(DELETE_EMAIL_ON_ADD)
				|| name.equals(DELETE_LOCAL_ON_ADD)
				|| name.equals(DELETE_LOCAL_ON_CHECKIN)
				|| name.equals(DELETE_LOCAL_ON_SAVE)
				|| name.equals(DISABLE_AUTOCOMPLETE)
				|| name.equals(ENABLE_PROP_MAPPING_FOR_ADD)
				|| name.equals(FILE_INTO_FOLDER)
				|| name.equals(MOBILE_APP_ACCESS)
				|| name.equals(OPEN_DOC_FROM_OTHER_APP)
				|| name.equals(PROMPT_CLOSING_OFFICE)
				|| name.equals(PROMPT_FOR_PROPERTIES_ON_ADD)
				|| name.equals(SEND_EMAIL_AS_LINK_ONLY)
				|| name.equals(SHOW_GLOBAL_TOOLBAR)
				|| name.equals(SHOW_SECURITY)
				|| name.equals(SHOW_SECURITY_INHERITANCE_UI)
				|| name.equals(OFFICE_BIDI_SUPPORT_FLAG)
				|| name.equals(SHOW_ROLE_SECURITY)
				|| name.equals(SHOW_ONLY_ROLE_SECURITY)
				|| name.equals(SHOW_PRIMARY_DOCUMENT_ONLY)
				|| name.equals(SHOW_THUMBNAILS)
				|| name.equals(SUPPORT_WORKFLOW_NOTIFICATION)
				|| name.equals(SHOW_FIELD_HOVER_HELP)
				|| name.equals(SHOW_STATUSBAR)
				|| name.equals(IS_VALID) 
				|| name.equals(IS_WARN)
				|| name.equals(ACCESS_CONTROL_ENABLED)
				|| name.equals(ADMIN_ACCESS_CONTROL_ENABLED)
				|| name.equals(SHOW_VIEWFILMSTRIP)
				|| name.equals(PREVENT_CREATE_NEW_SEARCH)
				|| name.equals(PREVENT_CREATE_NEW_UNIFIED_SEARCH)
				|| name.equals(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING)
				|| name.equals(OPEN_DOC_FROM_OTHER_APP)
				|| name.equals(INDICATE_MANAGED_EMAIL_ON_ADD)
				|| name.equals(DISABLE_DOCUMENT_TYPE_FILTERING)
				|| name.equals(SHOW_DETAILS_RECENTLY_USED)
				|| name.equals(SHOW_NO_PREMISSIONS_WARNING)
				|| name.equals(HIDE_SEARCH_ACTIONS)
				|| name.equals(HIDE_SAVE_DOCUMENT)
				|| name.equals(DELETE_OPEN_DOCS_AFTER_CLOSE)
				|| name.equals(CHECKOUT_DOCUMENT_AFTER_ADD)
				|| name.equals(ENABLE_TIME_ZONE) 
				|| name.equals(ENABLE_HIDE_TIME_PORTION)
				|| name.equals(CLOSE_TASK_PANE_ON_OPEN)
				|| name.equals(SYNC_ENABLED)
				|| name.equals(STREAMLINE_ENABLED)
				|| name.equals(MOBILE_MAAS360_ENABLED)
				|| name.equals(SHARE_ENABLED)
				|| name.equals(SHARE_MY_EMAIL_MODIFIABLE)
				|| name.equals(ENABLE_ALL_PLUGINS)
				|| name.equals(MOBILEQR_ENABLED)
				|| name.equals(EMAIL_SERVICE_ENABLED)
				|| name.equals(FROM_EMAIL_MODIFIABLE)
				|| name.equals(USE_FROM_EMAIL_AS_SENDER)
				|| name.equals(OFFICE_ONLINE_ENABLED)
				|| name.equals(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE)
				|| name.equals(ALLOW_COLLABORATIVE_EDITING)
				|| name.equals(MERGE_SPLIT_ENABLED)
				|| name.equals(MERGE_SPLIT_SHOW_CHECK_IN)){
			return Boolean.class;
		} else if (name.equals(MAX_NUMBER_DOC_TO_ADD) 
				|| name.equals(MAX_NUMBER_DOC_TO_MODIFY)
				|| name.equals(AUTHENTICATION_TYPE)
				|| name.equals(EDIT_GROUP_ADD_BUTTON_SETTING)
				|| name.equals(MAX_CONVERSION_SIZE)
				|| name.equals(MAX_NUMBER_DOC_TO_PRINT)
				|| name.equals(CONTROL_THRESHOLD)) {
			// authenticationType is an Integer because it holds the numeric value of
			// Constants.AuthenticationType, as written by setAuthenticationType.
			return Integer.class;
		} else if (name.equals(APPLICATION_SPACE_LABELS)
				|| name.equals(MOBILE_FEATURES)
				|| name.equals(FEATURES)
				|| name.equals(REPOSITORIES)
				|| name.equals(SERVERS)
				|| name.equals(USER_ACTION_MACROS)
				|| name.equals(OFFICE_TEXT_DIRECTION)
				|| name.equals(DESKTOP_FEATURES)
				|| name.equals(TIME_ZONE_OFFSET)
				|| name.equals(OFFICE_CUSTOM_COMMANDS)
				|| name.equals(PLUGIN_IDS) ){
			return String[].class;
		} 
		return String.class;
	}

	@Override
	public String getObjectType() {
		return "desktop";
	}

	public String getName() {
		return properties.getProperty(NAME);
	}

	public void	setName( String name )
	{
		properties.setProperty( NAME, name );
	}
	
	public String getDescription() {
		return properties.getProperty(DESCRIPTION);
	}

	public void	setDescription( String description )
	{
		properties.setProperty( DESCRIPTION, description );
	}
	
	/**
	 * Returns the raw isDefault string, not a parsed boolean.
	 */
	public String getDefault() {
		return properties.getProperty(IS_DEFAULT);
	}

	public void	setDefault( String isDefault )
	{
		properties.setProperty( IS_DEFAULT, isDefault );
	}

	public boolean getFileIntoFolder() {
		return getBooleanPropertyValue(FILE_INTO_FOLDER);
	}

	public void	setFileIntoFolder(boolean fileIntoFolder)
	{
		properties.setProperty(FILE_INTO_FOLDER, Boolean.toString(fileIntoFolder));
	}

	public boolean getShowSecurity() {
		return getBooleanPropertyValue(SHOW_SECURITY);
	}

	public void	setShowSecurity(boolean showSecurity)
	{
		properties.setProperty(SHOW_SECURITY, Boolean.toString(showSecurity));
	}

	public boolean getShowSecurityInheritanceUI() {
		return getBooleanPropertyValue(SHOW_SECURITY_INHERITANCE_UI);
	}

	public void	setShowSecurityInheritanceUI(boolean showSecurityInheritanceUI)
	{
		properties.setProperty(SHOW_SECURITY_INHERITANCE_UI, Boolean.toString(showSecurityInheritanceUI));
	}
	
	public String[] getServersId() {
		return stringToArray(properties.getProperty(SERVERS));
	}
	
	public void	setServersId( String[] servers )
	{
		properties.setProperty(SERVERS, arrayToString(servers));
	}
	
	public String[] getAssignedMobileFeaturesId() {
		return stringToArray(properties.getProperty(MOBILE_FEATURES));
	}
	
	public String[] getMobileFeaturesId() {
		return stringToArray(properties.getProperty(MOBILE_FEATURES));
	}
	
	public void	setMobileFeaturesId( String[] featureIds )
	{
		properties.setProperty(MOBILE_FEATURES, arrayToString(featureIds));
	}
	
	public String[] getOfficeCustomCommandsId() {
		return stringToArray(properties.getProperty(OFFICE_CUSTOM_COMMANDS));
	}
	
	public void	setOfficeCustomCommandsId( String[] commandIds )
	{
		properties.setProperty(OFFICE_CUSTOM_COMMANDS, arrayToString(commandIds));
	}
	
	public String[] getDesktopFeaturesIds() {
		return stringToArray(properties.getProperty(DESKTOP_FEATURES));
	}
	
	public void	setDesktopFeaturesIds( String[] featureIds )
	{
		properties.setProperty(DESKTOP_FEATURES, arrayToString(featureIds));
	}
	
	public boolean getSyncEnabled() {
		return getBooleanPropertyValue(SYNC_ENABLED);
	}

	public void	setSyncEnabled(boolean syncEnabled)
	{
		properties.setProperty(SYNC_ENABLED, Boolean.toString(syncEnabled));
	}
	
	public boolean getStreamlineEnabled() {
		return getBooleanPropertyValue(STREAMLINE_ENABLED);
	}

	public void	setStreamlineEnabled(boolean streamlineEnabled)
	{
		properties.setProperty(STREAMLINE_ENABLED, Boolean.toString(streamlineEnabled));
	}
	
	public boolean getMobileQREnabled() {
		return getBooleanPropertyValue(MOBILEQR_ENABLED);
	}

	public void	setMobileQREnabled(boolean mobileQREnabled)
	{
		properties.setProperty(MOBILEQR_ENABLED, Boolean.toString(mobileQREnabled));
	}
	
	public boolean getShareEnabled() {
		return getBooleanPropertyValue(SHARE_ENABLED);
	}
	
	public void setShareEnabled(boolean enabled) {
		properties.setProperty(SHARE_ENABLED, Boolean.toString(enabled));
	}
	
	public boolean getShareMyEmailModifiable() {
		return getBooleanPropertyValue(SHARE_MY_EMAIL_MODIFIABLE);
	}
	
	/*
	 * From Desktop configuration object
	 * Used to determine whether the user can or not set the 'My Email' option
	 * 	in the 'Share' dialog
	 */
	public void setShareMyEmailModifiable(boolean enabled) {
		properties.setProperty(SHARE_MY_EMAIL_MODIFIABLE, Boolean.toString(enabled));
	}
	
	public String getShareRepositoryId() {
		return properties.getProperty(SHARE_REPOSITORY);
	}
	
	public void setShareRepositoryId(String repositoryId) {
		properties.setProperty(SHARE_REPOSITORY, repositoryId);
	}
	
	/**
	 * With no stored value, load gives new desktops true and stored desktops false.
	 */
	public boolean getEmailServiceEnabled() {
		return getBooleanPropertyValue(EMAIL_SERVICE_ENABLED);
	}

	public void	setEmailServiceEnabled( boolean emailServiceEnabled )
	{
		properties.setProperty(EMAIL_SERVICE_ENABLED, Boolean.toString(emailServiceEnabled));
	}

	public boolean getFromEmailModifiable() {
		return getBooleanPropertyValue(FROM_EMAIL_MODIFIABLE);
	}

	public void	setFromEmailModifiable( boolean fromEmailModifiable )
	{
		properties.setProperty(FROM_EMAIL_MODIFIABLE, Boolean.toString(fromEmailModifiable));
	}
	
	public boolean getUseFromEmailAsSender() {
		return getBooleanPropertyValue(USE_FROM_EMAIL_AS_SENDER);
	}

	public void	setUseFromEmailAsSender( boolean useFromEmailAsSender )
	{
		properties.setProperty(USE_FROM_EMAIL_AS_SENDER, Boolean.toString(useFromEmailAsSender));
	}
	
	public String[] getRepositoriesId() {
		return stringToArray(properties.getProperty(REPOSITORIES));
	}
	
	public void	setRepositoriesId( String[] repositories )
	{
		properties.setProperty(REPOSITORIES, arrayToString(repositories));
	}
	
	public String getMenuPrefix() {
		return properties.getProperty(MENU_PREFIX);
	}
	
	public void	setMenuPrefix( String menuPrefix )
	{
		properties.setProperty(MENU_PREFIX, menuPrefix);
	}
	
	public String getHelpUrl() {
		return properties.getProperty(HELP_URL);
	}
	
	public void	setHelpUrl( String helpUrl )
	{
		properties.setProperty(HELP_URL, helpUrl);
	}

	public String getKCHelpTaxonomy() {
		return properties.getProperty(KC_HELP_TAXONOMY);
	}
	
	public String getKCHelpContext() {
		return properties.getProperty(KC_HELP_CONTEXT);
	}
	
	public String getKCHelpWelcomeFile() {
		return properties.getProperty(KC_HELP_WELCOME_FILE);
	}
	
	public String getMessageSearchUrl() {
		return properties.getProperty(MESSAGE_SEARCH_URL);
	}
	
	public void	setMessageSearchUrl( String messageSearchUrl )
	{
		properties.setProperty(MESSAGE_SEARCH_URL, messageSearchUrl);
	}
	
	public String getApplicationName() {
		return properties.getProperty(APPLICATION_NAME);
	}
	
	public void	setApplicationName( String applicationName )
	{
		properties.setProperty(APPLICATION_NAME, applicationName);
	}

	public String getLoginLogoUrl() {
		return properties.getProperty(LOGIN_LOGO_URL);
	}
	
	public void	setLoginLogoUrl( String loginLogoUrl )
	{
		properties.setProperty(LOGIN_LOGO_URL, loginLogoUrl);
	}

	public String getBannerLogoUrl() {
		return properties.getProperty(BANNER_LOGO_URL);
	}
	
	public void	setBannerLogoUrl( String bannerLogoUrl )
	{
		properties.setProperty(BANNER_LOGO_URL, bannerLogoUrl);
	}
	
	public String getLoginInformationUrl() {
		return properties.getProperty(LOGIN_INFORMATION_URL);
	}
	
	public void	setLoginInformationUrl( String loginInformationUrl )
	{
		properties.setProperty(LOGIN_INFORMATION_URL, loginInformationUrl);
	}

	public String getPasswordRulesUrl() {
		return properties.getProperty(PASSWORD_RULES_URL);
	}
	
	public void	setPasswordRulesUrl( String passwordRulesUrl )
	{
		properties.setProperty(PASSWORD_RULES_URL, passwordRulesUrl);
	}
	
	public boolean isShowFieldHoverHelp() {
		return getBooleanPropertyValue(SHOW_FIELD_HOVER_HELP);
	}
	
	public void	setShowFieldHoverHelp( boolean showFieldHoverHelp )
	{
		properties.setProperty(SHOW_FIELD_HOVER_HELP, Boolean.toString(showFieldHoverHelp));
	}

	public boolean isValid()
	{
	    return getBooleanPropertyValue(IS_VALID);
	}

	public void setValid(boolean value)
	{
		properties.setProperty(IS_VALID, Boolean.toString(value));
	}

	public boolean isWarning()
	{
		return getBooleanPropertyValue(IS_WARN);
	}

	public void setWarning(boolean value)
	{
		properties.setProperty(IS_WARN, Boolean.toString(value));
	}

	public boolean isAccessControlEnabled() {
		return getBooleanPropertyValue(ACCESS_CONTROL_ENABLED);
	}

	public void setAccessControlEnabled(boolean enabled) {
		properties.setProperty(ACCESS_CONTROL_ENABLED, Boolean.toString(enabled));
	}

	public boolean isAdminAccessControlEnabled() {
		return getBooleanPropertyValue(ADMIN_ACCESS_CONTROL_ENABLED);
	}

	public void setAdminAccessControlEnabled(boolean enabled) {
		properties.setProperty(ADMIN_ACCESS_CONTROL_ENABLED, Boolean.toString(enabled));
	}

	/**
	 * Get the servers list.
	 * 
	 * @return Collection of <code>ServerConfig</code> objects
	 * @see ServerConfig
	 */
	public Collection<ServerConfig> getServerList()
	{
		// These server and repository lookups use the fixed "navigator" prefix, while
		// getServersList and getRepositoriesList take the prefix from the caller.
		return getMap( ServerConfig.class, "navigator", getServersId() ).values();
	}

	public Map<String,ServerConfig> getServerMap()
	{
		return getMap( ServerConfig.class, "navigator", getServersId() );
	}


	public ServerConfig getServer(String serverId)
	{
		ServerConfig serverConfig = null;
		
		try
		{  
			// Any exception is logged and null is returned, so callers must check for null.
			serverConfig = GlobalConfigHelper.getConfigInterface(getTenantId()).getServerConfig("navigator", serverId);
           
		}
		catch (Exception e)
		{
			AdminLogger.logError(DesktopConfig.class, "getServer", "unexpected error", e);
		
		}
		
		return serverConfig;
	}
	
	/**
	 * Get the repositories list.
	 * 
	 * @return Collection of <code>RepositoryConfig</code> objects
	 * @see RepositoryConfig
	 */
	public Collection<RepositoryConfig>	getRepositoryList()
	{
		return getMap(RepositoryConfig.class, "navigator", getRepositoriesId()).values();
	}

	public Map<String,RepositoryConfig>	getRepositoryMap()
	{
		return getMap(RepositoryConfig.class, "navigator", getRepositoriesId());
	}

	public RepositoryConfig getRepository(String id) {
		RepositoryConfig repositoryConfig = null;
		try {
			// As in getServer, any exception is logged and null is returned.
			repositoryConfig = GlobalConfigHelper.getConfigInterface(getTenantId()).getRepositoryConfig("navigator", id);
		} catch (Exception e) {
			AdminLogger.logError(DesktopConfig.class, "getRepository",
					"unexpected error", e);
		}
		return repositoryConfig;
	}

	/**
	 * Checks whether a repository is in the repositoriesId list 
	 * @param id Identifier of the repository
	 * @return true is the repository in the list else false
	 */
	public boolean hasRepository(String id) {
		
		// Case-insensitive: "RepoA" matches a stored "repoa". A null or empty id list, a null
		// entry or a null id all give false for that comparison.
		boolean bExist = false;
		
		String[] reposIds = getRepositoriesId();
		
		if (reposIds != null && reposIds.length != 0)
		{
			for (String currentId:reposIds)
			{
				if( currentId != null && currentId.equalsIgnoreCase(id) ) {
					bExist = true;
					break;
				}
			}			
		}
		return bExist;
	}

	public String getDefaultRepositoryId() {
		return properties.getProperty(DEFAULT_REPOSITORY);
	}
	
	public void	setDefaultRepositoryId( String repositoryId )
	{
		properties.setProperty(DEFAULT_REPOSITORY, repositoryId);
	}
	
	public String getAdditionalScript()
	{
		return properties.getProperty(ADDITIONAL_SCRIPT);
	}

	public void setAdditionalScript(String scriptName)
	{
		properties.setProperty(ADDITIONAL_SCRIPT, scriptName);
	}
	
	public String getAdditionalCss()
	{
		return properties.getProperty(ADDITIONAL_CSS);
	}

	public void setAdditionalCss(String cssName)
	{
		properties.setProperty(ADDITIONAL_CSS, cssName);
	}

	public String getLayout()
	{
		return properties.getProperty(LAYOUT);
	}

	public void setLayout(String layout)
	{
		properties.setProperty(LAYOUT, layout);
	}
	
	public String[] getFeatures()
	{
		return stringToArray(properties.getProperty(FEATURES));
	}

	public void setFeatures(String[] features)
	{
		properties.setProperty(FEATURES, arrayToString(features));
	}

	public String getDefaultFeature()
	{
		return properties.getProperty(DEFAULT_FEATURE);
	}

	public void setDefaultFeature(String feature)
	{
		properties.setProperty(DEFAULT_FEATURE, feature);
	}

	public String getLayoutLogFile()
	{
		return properties.getProperty(LAYOUT_LOG_FILE);
	}

	public void setLayoutLogFile(String logFile)
	{
		properties.setProperty(LAYOUT_LOG_FILE, logFile);
	}
	
	public String getBannerBackgroundColor()
	{
		return properties.getProperty(BANNER_BACKGROUND_COLOR);
	}

	public void setBannerBackgroundColor(String layoutBannerColor)
	{
		properties.setProperty(BANNER_BACKGROUND_COLOR, layoutBannerColor);
	}

	public String getBannerApplicationNameColor()
	{
		return properties.getProperty(BANNER_APPLICATION_NAME_COLOR);
	}

	public void setBannerApplicationNameColor(String bannerApplicationNameColor)
	{
		properties.setProperty(BANNER_APPLICATION_NAME_COLOR, bannerApplicationNameColor);
	}

	public String getBannerMenuColor()
	{
		return properties.getProperty(BANNER_MENU_COLOR);
	}

	public void setBannerMenuColor(String layoutBannerMenuColor)
	{
		properties.setProperty(BANNER_MENU_COLOR, layoutBannerMenuColor);
	}
	
	public String getTeamspacesDefaultRepository()
	{
		return properties.getProperty(TEAMSPACES_DEFAULT_REPOSITORY);
	}

	public void setTeamspacesDefaultRepository(String defaultRepository)
	{
		properties.setProperty(TEAMSPACES_DEFAULT_REPOSITORY, defaultRepository);
	}
	
	public String getWorkDefaultRepository()
	{
		return properties.getProperty(WORK_DEFAULT_REPOSITORY);
	}
	
	public void setWorkDefaultRepository(String defaultRepository)
	{
		properties.setProperty(WORK_DEFAULT_REPOSITORY, defaultRepository);
	}
	
	public String getEntryTemplatesDefaultRepository()
	{
		return properties.getProperty(ENTRY_TEMPLATES_DEFAULT_REPOSITORY);
	}
	
	public void setEntryTemplatesDefaultRepository(String defaultRepository)
	{
		properties.setProperty(ENTRY_TEMPLATES_DEFAULT_REPOSITORY, defaultRepository);
	}
	
	public String getOtherFeaturesDefaultRepository()
	{
		return properties.getProperty(OTHER_FEATURES_DEFAULT_REPOSITORY);
	}
	
	public void setOtherFeaturesDefaultRepository(String defaultRepository)
	{
		properties.setProperty(OTHER_FEATURES_DEFAULT_REPOSITORY, defaultRepository);
	}
	
	public boolean getShowThumbnails()
	{
		return getBooleanPropertyValue(SHOW_THUMBNAILS);
	}

	public void setShowThumbnails(boolean showThumbnails)
	{
		properties.setProperty(SHOW_THUMBNAILS, Boolean.toString(showThumbnails));
	}
	
	public boolean getShowViewFilmstrip() {
		return getBooleanPropertyValue(SHOW_VIEWFILMSTRIP);
	}

	/**
	 * load overwrites this with true every time, so a value set here lasts only until the next
	 * load.
	 */
	public void setShowViewFilmstrip(boolean showViewFilmstrip) {
		properties.setProperty(SHOW_VIEWFILMSTRIP, Boolean.toString(showViewFilmstrip));
	}

	public boolean getShowGlobalToolbar()
	{
		return getBooleanPropertyValue(SHOW_GLOBAL_TOOLBAR);
	}

	public void setShowGlobalToolbar(boolean showGlobalToolbar)
	{
		properties.setProperty(SHOW_GLOBAL_TOOLBAR, Boolean.toString(showGlobalToolbar));
	}
	
	public String getActionHandler()
	{
		return properties.getProperty(ACTION_HANDLER);
	}
	
	public void setActionHandler(String actionHandler)
	{
		properties.setProperty(ACTION_HANDLER, actionHandler);
	}
	
	public String getViewer()
	{
		return properties.getProperty(VIEWER);
	}
	
	public void setViewer(String viewer)
	{
		properties.setProperty(VIEWER, viewer);
	}

	public String getTheme()
	{
		return properties.getProperty(THEME);
	}
	
	public void setTheme(String theme)
	{
		properties.setProperty(THEME, theme);
	}
	
	public String getProperty(String name)
	{
		return properties.getProperty(name);
	}
	
	// For Application Space Labels
	public void setApplicationSpaceLabels(String[] appSpaceLabels)
	{
		properties.setProperty(APPLICATION_SPACE_LABELS, arrayToString(appSpaceLabels));
	}
	
	public String[] getApplicationSpaceLabels()
	{
		return stringToArray(properties.getProperty(APPLICATION_SPACE_LABELS));
	}

	// For Application Name Labels per Desktop
	public void setApplicationNameLabels(String[] appNameLabels)
	{
		properties.setProperty(APPLICATION_NAME_LABELS, arrayToString(appNameLabels));
	}
	
	/**
	 * For any desktop other than "admin" with a non-null id, load supplies a default single key of
	 * the form "<objectId>.applicationName".
	 */
	public String[] getApplicationNameLabels()
	{
		return stringToArray(properties.getProperty(APPLICATION_NAME_LABELS));
	}

	/**
	 * Get a list of configuration objects of a certain type for this configuration object.
	 * @param objectType Object type (e.g. "repositories")
	 * @param idPrefix Id prefix of the objects
	 * @param request The HTTP request
	 * @return Collection of configuration objects, or null for an unknown type
	 */
	public Collection getList(String objectType, String idPrefix,
			HttpServletRequest request) {

		// Exact, case-sensitive match on the object type. "interfaceTexts" yields only the
		// application space labels, and any other type not listed yields null.
		if (objectType.equals(REPOSITORIES)) {
			return getRepositoriesList(idPrefix);
		} else 	if (objectType.equals(SERVERS)) {
			return getServersList(idPrefix);
		}  else	if (objectType.equals(INTERFACETEXTS)) {
			return getApplicationSpaceLabelsList(idPrefix);
		} else	if (objectType.equals(MOBILE_FEATURES)) {
			return getMobileFeatureList(idPrefix);
		} else if (objectType.equals(DESKTOP_FEATURES)) {
			return getDesktopFeatureList(idPrefix);
		} else if(objectType.equals(OFFICE_CUSTOM_COMMANDS)) {
			return getOfficeCustomCommandList(idPrefix);
		}
		return null;
	}

	/**
	 * Get the feature list.
	 * 
	 * @param idPrefix
	 * @return Collection of <code>MobileFeatureConfig</code> objects
	 * @see MobileFeatureConfig
	 */
	public Collection<MobileFeatureConfig> getMobileFeatureList(String idPrefix) {
		// All or nothing: if even one configured feature is not stored yet, the whole collection
		// is reloaded from the "navigator.default.mobilefeature" prefix with the same ids. The
		// result therefore never mixes entries from the two prefixes. An empty id list skips the
		// loop and returns the empty collection.
		Collection<MobileFeatureConfig> features = getMap(MobileFeatureConfig.class, idPrefix, getMobileFeaturesId()).values();
		// if any feature is not stored yet, use the default mobile features instead
		for(MobileFeatureConfig config:features){	
			if(config.isNew()){
				features = getMap(MobileFeatureConfig.class, "navigator.default.mobilefeature", getMobileFeaturesId()).values();
				break;
			}
		}
		return features;
	}

	/**
	 * Get the mobileFeature labels list.
	 * 
	 * @return Collection of <code>InterfaceTextConfig</code> objects
	 * @see InterfaceTextConfig
	 */
	public Collection<InterfaceTextConfig> getFeatureLabelsList(String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix,
				getMobileFeaturesId()).values();
	}

	/**
	 * Get the localized feature label from mobileFeature name.
	 * 
	 * @return label
	 */
	public static String getLocalizedFeatureLabel(MobileFeatureConfig mobileConfig, Locale locale) {

		// Falls back to the feature's own name in several cases: the interface text lookup throws,
		// the text is not stored yet, it has no locale data, or neither locale key has a label.
		// This overload uses the static Config lookup; the one below goes through a given tenant.
		String label = mobileConfig.getName();
		String id = mobileConfig.getObjectId();
		
		// Some custom mobilefeatures will not have i18n
		InterfaceTextConfig config = null;
		try {
			config = Config.getInterfaceTextConfig("navigator", id);
		} catch (Exception e) {
			return label;
		}

		if ((!config.isNew()) && (config.getLocaleData() != null)) {
			InterfaceTextLocaleConfig localeConfig = config.getLocaleData();
			// Tries the full locale string first, then its first two characters. For Locale
			// "fr_CA" it tries "fr_CA", then "fr". The second step needs locale.toString() to have
			// at least two characters, or substring throws.
			if (localeConfig.properties.get(locale.toString()) != null) {
				label = (String) localeConfig.properties.get(locale.toString());
			} else if (localeConfig.properties.get(locale.toString().substring(0, 2)) != null) {
				label = (String) localeConfig.properties.get(locale.toString().substring(0, 2));
			}
		}
	
		return label;
	}

	/**
	 * Get the localized feature label from mobileFeature name in the specified tenant.
	 * 
	 * @return label
	 */
	public static String getLocalizedFeatureLabel(String tenantId, MobileFeatureConfig mobileConfig, Locale locale) {

		// Same fallback order as the overload above, but the interface text is read through the
		// given tenant's configuration interface.
		String label = mobileConfig.getName();
		String id = mobileConfig.getObjectId();
		
		// Some custom mobilefeatures will not have i18n
		InterfaceTextConfig config = null;
		try {
			config = GlobalConfigHelper.getConfigInterface(tenantId).getInterfaceTextConfig("navigator", id);
		} catch (Exception e) {
			return label;
		}
		
		if ((!config.isNew()) && (config.getLocaleData() != null)) {
			InterfaceTextLocaleConfig localeConfig = config.getLocaleData();
			if (localeConfig.properties.get(locale.toString()) != null) {
				label = (String) localeConfig.properties.get(locale.toString());
			} else if (localeConfig.properties.get(locale.toString().substring(0, 2)) != null) {
				label = (String) localeConfig.properties.get(locale.toString().substring(0, 2));
			}
		}

		return label;
	}

	/**
	 * Get the office custom command list.
	 * 
	 * @param idPrefix
	 * @return Collection of <code>OfficeCustomCommandConfig</code> objects
	 * @see OfficeCustomCommandConfig
	 */
	public Collection<OfficeCustomCommandConfig> getOfficeCustomCommandList(String idPrefix) {
		// Same all-or-nothing rule for Office custom commands, with the fallback read from the
		// "navigator.default" prefix under the same ids. With the stock defaults those ids are
		// command1 to command4.
		Collection<OfficeCustomCommandConfig> commands = getMap(OfficeCustomCommandConfig.class, idPrefix, getOfficeCustomCommandsId()).values();
		// if any command is not stored yet, use the default office custom commands instead
		for(OfficeCustomCommandConfig config:commands){	
			if(config.isNew()){
				commands = getMap(OfficeCustomCommandConfig.class, "navigator.default", getOfficeCustomCommandsId()).values();
				break;
			}
		}
		return commands;
	}

	public boolean getOfficeBidiSupportFlag() {
	    return getBooleanPropertyValue(OFFICE_BIDI_SUPPORT_FLAG);
	}

	public void setOfficeBidiSupportFlag(boolean officeBidiSupportFlag) {
		properties.setProperty(OFFICE_BIDI_SUPPORT_FLAG, Boolean.toString(officeBidiSupportFlag));
	}

	public String getOfficeTextDirection() {
	    return properties.getProperty(OFFICE_TEXT_DIRECTION);
	}

	public void setOfficeTextDirection(String officeTextDirection) {
		properties.setProperty(OFFICE_TEXT_DIRECTION, officeTextDirection);
	}

	/**
	 * Get the repositories list.
	 * 
	 * @return Collection of <code>RepositoryConfig</code> objects
	 * @see RepositoryConfig
	 */
	public Collection<RepositoryConfig> getRepositoriesList(String idPrefix) {
		return getMap(RepositoryConfig.class, idPrefix, getRepositoriesId())
				.values();
	}

	/**
	 * Get the servers list.
	 * 
	 * @return Collection of <code>ServerConfig</code> objects
	 * @see ServerConfig
	 */
	public Collection<ServerConfig> getServersList(String idPrefix) {
		return getMap(ServerConfig.class, idPrefix, getServersId()).values();
	}

	/**
	 * Get the interface text list.
	 * 
	 * @return Collection of <code>InterfaceTextConfig</code> objects
	 * @see InterfaceTextConfig
	 */
	public Collection<InterfaceTextConfig> getApplicationSpaceLabelsList(String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix, getApplicationSpaceLabels()).values();
	}

	/**
	 * Get the application name labels list.
	 * 
	 * @return Collection of <code>InterfaceTextConfig</code> objects
	 * @see InterfaceTextConfig
	 */
	public Collection<InterfaceTextConfig> getApplicationNameLabelsList(String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix, getApplicationNameLabels()).values();
	}

	/**
	 * Get the mobileFeature labels list.
	 * 
	 * @return Collection of <code>InterfaceTextConfig</code> objects
	 * @see InterfaceTextConfig
	 */
	public Collection<InterfaceTextConfig> getMobileFeatureLabelsList(String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix, getMobileFeaturesId()).values();
	}

	/**
	 * Get the interface text locale list.
	 * 
	 * @return Collection of <code>InterfaceTextLocaleConfig</code> objects
	 * @see InterfaceTextLocaleConfig
	 */
	public Collection<InterfaceTextLocaleConfig> getApplicationSpaceLabelsLocaleList(String idPrefix) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix, getApplicationSpaceLabels()).values();
	}

	/**
	 * Get the mobileFeature labels locale list.
	 * 
	 * @return Collection of <code>InterfaceTextLocaleConfig</code> objects
	 * @see InterfaceTextLocaleConfig
	 */
	public Collection<InterfaceTextLocaleConfig> getMobileFeatureLabelsLocaleList(String idPrefix) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix, getMobileFeaturesId()).values();
	}

	/**
	 * Get the application name labels locale list.
	 * 
	 * @return Collection of <code>InterfaceTextLocaleConfig</code> objects
	 * @see InterfaceTextLocaleConfig
	 */
	public Collection<InterfaceTextLocaleConfig> getApplicationNameLabelsLocaleList(String idPrefix) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix, getApplicationNameLabels()).values();
	}

	/**
	 * Get the localized label for the specified application space.
	 * 
	 * @param list list of interface texts for this desktop
	 * @param repositoryId repository id
	 * @param appSpace application space
	 * @param locale Locale
	 * @return Localized string
	 */
	public static String getLocalizedAppSpaceLabel(Collection<InterfaceTextConfig> list, String repositoryId,
			String appSpace, Locale locale)
	{
		// Returns the label of the first entry whose repository id and label key both match,
		// localized through that entry's locale data. If nothing matches, the appSpace string
		// itself is returned.
		String label = appSpace;
	   
		for (InterfaceTextConfig itConfig : list) {
			if (itConfig.getRepositoryId().equals(repositoryId) && itConfig.getLabelKey().equals(appSpace)) {
				InterfaceTextLocaleConfig localeConfig = itConfig.getLocaleData();
				label = localeConfig.getLabel(locale);
				break;
			}
		}
		return label; 
	}

	/**
	 * Delete the configuration object from the persistent store. This 
	 * will also delete any dependent objects.
	 */
	public void delete()
	{
		// Removes the dependent objects in order: the desktop access and admin access configs, the
		// application space texts no other desktop uses, the mobile feature and application name
		// labels, the mobile features and the desktop features. Only then is the desktop itself
		// deleted. appName here is this desktop's id prefix.
		String appName = this.getIdPrefix(); 
		
		// delete associated Desktop Access objects 
		try {
			// A ConfigurationException or MissingValueException is swallowed so the rest of the
			// deletion still runs. A null result means there is no access config to remove.
			DesktopAccessConfig desktopAccessConfig = GlobalConfigHelper.getConfigInterface(getTenantId()).getDesktopAccessConfig(appName, getObjectId());
			if (desktopAccessConfig != null) {
				desktopAccessConfig.delete();
			}
		} catch (ConfigurationException e) {
			// no need to handle this
		} catch (MissingValueException e) {
			// no need to handle this
		}

		// Same handling for the desktop admin access config.
		try {
			DesktopAdminAccessConfig desktopAdminAccessConfig = GlobalConfigHelper.getConfigInterface(getTenantId()).getDesktopAdminAccessConfig(appName, getObjectId());
			if (desktopAdminAccessConfig != null) {
				desktopAdminAccessConfig.delete();
			}
		} catch (ConfigurationException e) {
			// no need to handle this
		} catch (MissingValueException e) {
			// no need to handle this
		}
		
		// delete associated interfacetexts
		// only delete the interfacetexts that no other desktop uses,
		// because some of the interfacetexts are shared
		String[] applicationspaceIds = getApplicationSpaceLabels();
		// Nothing is checked when the desktop lists no application space labels.
		if (applicationspaceIds != null && applicationspaceIds.length > 0) {
			List<String> nobodyUseTheseIds = new ArrayList<String>();
			try {
				// check if the application space ids has same one in other desktop's application space
				Collection<DesktopConfig> desktopCollection = GlobalConfigHelper.getConfigInterface(getTenantId()).getApplicationConfig(appName).getDesktopList();
				
				for (String id : applicationspaceIds) {
					boolean found = false;
					for (DesktopConfig desktop : desktopCollection) {
						// The desktop being deleted is skipped by object id, so its own list never
						// marks a label as shared. This desktop's object id must be non-null here.
						if (this.getObjectId().equals(desktop.getObjectId()))
							continue;
						// Example: this desktop lists labels [a, b] and another desktop lists [b].
						// Only a is collected and deleted; b stays for the other desktop.
						if (findApplicationSpaceLabels(id, desktop.getApplicationSpaceLabels())) {
							found = true;
							break;
						}
					}
					if (!found) {
						nobodyUseTheseIds.add(id);
					}
				}
				if (!nobodyUseTheseIds.isEmpty()) {
					String[] interfaceIds = new String[nobodyUseTheseIds.size()];
					nobodyUseTheseIds.toArray(interfaceIds);
					deleteInterfaceTextAndLocale(
						getMap(InterfaceTextConfig.class,appName,interfaceIds,true).values(), 
						getMap(InterfaceTextLocaleConfig.class,appName,interfaceIds,true).values());
				}
			} catch (Exception e) {
				// A failure while checking or deleting the shared labels is logged, and the
				// deletion continues with the remaining dependents.
				AdminLogger.logError(DesktopConfig.class, "delete", "unexpected error", e);
			}
		}
		// delete assocaiated mobile feature labels
		deleteInterfaceTextAndLocale(getMobileFeatureLabelsList( appName ), getMobileFeatureLabelsLocaleList( appName ));

		// delete assocaiated application name labels
		deleteInterfaceTextAndLocale(getApplicationNameLabelsList( appName ), getApplicationNameLabelsLocaleList( appName ));
		
		// delete any mobile features that belong to this Desktop
		Collection<MobileFeatureConfig> mobileFeatures = getMobileFeatureList(appName);
		
		if (!mobileFeatures.isEmpty())
		{
			for (MobileFeatureConfig mobileFeature : mobileFeatures)
			{
				mobileFeature.delete();
			}
		}
		
		// delete any desktop features that belong to this Desktop
		Collection<DesktopFeatureConfig> desktopFeatures = getDesktopFeatureList(appName);
		if(!desktopFeatures.isEmpty())
		{
			for(DesktopFeatureConfig desktopFeature : desktopFeatures)
			{
				desktopFeature.delete();
			}
		}
		
		// Super class call is put behind those super class prerequisite operations for proper clean up.
		super.delete();
		
		
	}

	/**
	 * Exact, case-sensitive match, unlike hasRepository. A null or empty list gives false.
	 */
	private boolean findApplicationSpaceLabels(String id, String[] applicationspaceLabels) {
		boolean found = false;
		if (applicationspaceLabels != null && applicationspaceLabels.length > 0) {
			for (String applicationspaceLabel : applicationspaceLabels) {
				if (applicationspaceLabel.equals(id)) {
					found = true;
					break;
				}
			}			
		}
		return found;
	}
	
	private void deleteInterfaceTextAndLocale(Collection<InterfaceTextConfig> interfaceTexts, Collection<InterfaceTextLocaleConfig> interfaceTextLocales)
	{
		// Both collections must be non-null. Each text is deleted before its locale entries.
		if (!interfaceTexts.isEmpty())
		{
			for (InterfaceTextConfig interfaceText : interfaceTexts)
			{
				interfaceText.delete();
			}
		}
		if (!interfaceTextLocales.isEmpty())
		{
			for (InterfaceTextLocaleConfig interfaceTextLocale : interfaceTextLocales)
			{
				interfaceTextLocale.delete();
			}
		}
	}
	
	/**
	 * Writes, in order, the application space labels, the application name labels and the mobile
	 * feature labels. Each group is written as its texts followed by their locale entries.
	 */
	public void exportInterfaceText(String appName, OutputStreamWriter osw) throws IOException, FileNotFoundException {
		Collection<InterfaceTextConfig> interfaceTexts = getApplicationSpaceLabelsList( appName  );

		writeConfigurationToFile(osw, interfaceTexts);

		Collection<InterfaceTextLocaleConfig> interfaceTextLocales = getApplicationSpaceLabelsLocaleList( appName );

		writeConfigurationToFile(osw, interfaceTextLocales);

		// write out applcaiton name label list
		Collection<InterfaceTextConfig> ApplicationNameinterfaceTexts = getApplicationNameLabelsList( appName  );

		writeConfigurationToFile(osw, ApplicationNameinterfaceTexts);

		Collection<InterfaceTextLocaleConfig> ApplicationNameinterfaceTextLocales = getApplicationNameLabelsLocaleList( appName );

		writeConfigurationToFile(osw, ApplicationNameinterfaceTextLocales);

		// write out mobile feature label list
		interfaceTexts = getMobileFeatureLabelsList( appName  );

		writeConfigurationToFile(osw, interfaceTexts);

		interfaceTextLocales = getMobileFeatureLabelsLocaleList( appName );

		writeConfigurationToFile(osw, interfaceTextLocales);
	}
	
	public void exportMobileFeature(String appName, OutputStreamWriter osw) throws IOException, FileNotFoundException {
		Collection<MobileFeatureConfig> mobileFeatures = getMobileFeatureList( appName );

		writeConfigurationToFile(osw, mobileFeatures);

	}
	
	public void exportDesktopFeatures(String appName, OutputStreamWriter osw) throws IOException, FileNotFoundException {
		Collection<DesktopFeatureConfig> desktopFeatures = getDesktopFeatureList(appName);

		writeConfigurationToFile(osw, desktopFeatures);

	}

	public void exportSecurity(String appName, OutputStreamWriter osw) throws IOException, FileNotFoundException {
	
		// Writes nothing unless access control is enabled. The authentication type is derived the
		// same way as in getAuthenticationType, so the two have to be changed together.
		if (isAccessControlEnabled())
		{
	
			// use the stored auth type if available, otherwise derive it from the desktop id
			Constants.AuthenticationType authType = Constants.AuthenticationType.CONTAINER;
			if (properties.getProperty(AUTHENTICATION_TYPE) != null)
			{
	            try {
	                authType = Constants.AuthenticationType.getEnum(new Integer(properties.getProperty(AUTHENTICATION_TYPE)));
	            } catch (Exception e) {
	                authType = Constants.AuthenticationType.CONTAINER;
	            }                    
			}else if (getObjectId() != null && getObjectId().equals("admin")){
				authType = Constants.AuthenticationType.CONTAINER;			
			}
			else
			{
				authType = Constants.AuthenticationType.REPOSITORY;			
			}
			boolean find = false;
			// Only desktops that authenticate against a repository export access entries. They do
			// so only when the default repository id is one of this desktop's repositories,
			// compared case-insensitively. A container-authenticated desktop exports nothing here.
			if (authType == Constants.AuthenticationType.REPOSITORY) {
				// if Authentication mode is Repository	need to have corresponding repository
				for (String id : getRepositoriesId()) {
					if (id.equalsIgnoreCase(getDefaultRepositoryId())) {
						find = true;
						break;
					}
				}
				
				if (find) {
					
					// The access config is keyed by this desktop's object id, so at most that one
					// entry is written.
					Collection<DesktopAccessConfig> accessList = getMap(DesktopAccessConfig.class, appName, new String[] { getObjectId() },true).values();	
					
					writeConfigurationToFile(osw, accessList);
				}
			}
		}
	}

	/**
	 * Set the desktop's 'Display workflow assignment notification?' property
	 * @param supportNotification
	 */
	public void setSupportWorkflowNotification(boolean supportNotification)
	{
		properties.setProperty(SUPPORT_WORKFLOW_NOTIFICATION, Boolean.toString(supportNotification));
	}
	
	/**
	 * Get the desktop's 'Display workflow assignment notification?' property
	 * @return - true if supports , otherwise false
	 */
	public boolean getSupportWorkflowNotification()
	{
		return getBooleanPropertyValue(SUPPORT_WORKFLOW_NOTIFICATION);
	}
	
	/**
	 * Set the desktop's 'Prevent new searches from being saved' property
	 * @param preventCreateNewSearch
	 */
	public void setPreventCreateNewSearch(boolean preventCreateNewSearch)
	{
		properties.setProperty(PREVENT_CREATE_NEW_SEARCH, Boolean.toString(preventCreateNewSearch));
	}
	
	/**
	 * Get the desktop's 'Prevent new searches from being saved' property
	 * @return - true if this option is selected, otherwise false
	 */
	public boolean getPreventCreateNewSearch()
	{
		return getBooleanPropertyValue(PREVENT_CREATE_NEW_SEARCH);
	}
	
	/**
	 * Set the desktop's 'Prevent new unified searches from being created' property
	 * @param preventCreateNewUnifiedSearch
	 */
	public void setPreventCreateNewUnifiedSearch(boolean preventCreateNewUnifiedSearch)
	{
		properties.setProperty(PREVENT_CREATE_NEW_UNIFIED_SEARCH, Boolean.toString(preventCreateNewUnifiedSearch));
	}
	
	/**
	 * Get the desktop's 'Prevent new unified searches from being created' property
	 * @return - true if this option is selected, otherwise false
	 */
	public boolean getPreventCreateNewUnifiedSearch()
	{
		return getBooleanPropertyValue(PREVENT_CREATE_NEW_UNIFIED_SEARCH);
	}
	
	/**
	 * Set the desktop's 'Hide entry template not found warning' property
	 * @param hideEntryTemplateNotFoundWarning
	 */
	public void setHideEntryTemplateNotFoundWarning(boolean hideEntryTemplateNotFoundWarning)
	{
		properties.setProperty(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING, Boolean.toString(hideEntryTemplateNotFoundWarning));
	}
	
	/**
	 * Get the desktop's 'Hide entry template not found warning' property
	 * @return - true if this option is selected, otherwise false
	 */
	public boolean getHideEntryTemplateNotFoundWarning()
	{
		return getBooleanPropertyValue(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING);
	}
	
	/**
	 * Set the desktop's 'Show Role security?' property
	 * @param supportRoleSecurity
	 */
	public void setShowRoleSecurity(boolean supportRoleSecurity)
	{
		properties.setProperty(SHOW_ROLE_SECURITY, Boolean.toString(supportRoleSecurity));
	}

	/**
	 * Set the desktop's 'Show Only role security?' property
	 * @param supportOnlyRoleSecurity
	 */
	public void setShowOnlyRoleSecurity(boolean supportOnlyRoleSecurity)
	{
		properties.setProperty(SHOW_ONLY_ROLE_SECURITY, Boolean.toString(supportOnlyRoleSecurity));
	}
	

	/**
	 * Get the desktop's 'Show Role security?' property
	 * @return - true if supports , otherwise false
	 */
	public boolean getShowRoleSecurity()
	{
		return getBooleanPropertyValue(SHOW_ROLE_SECURITY);
	}

	/**
	 * Get the desktop's 'Show Only Role security?' property
	 * @return - true if supports , otherwise false
	 */
	public boolean getShowOnlyRoleSecurity()
	{
		return getBooleanPropertyValue(SHOW_ONLY_ROLE_SECURITY);
	}
	
	/**
	 * Set the desktop's 'Only show primary document in the list?' property, 
	 * application will only show primary document if it is set to true 
	 * 
	 * @param showPrimaryDocumentOnly
	 */
	public void setShowPrimaryDocumentOnly(boolean showPrimaryDocumentOnly)
	{
		properties.setProperty(SHOW_PRIMARY_DOCUMENT_ONLY, Boolean.toString(showPrimaryDocumentOnly));
	}

	/**
	 * Get the desktop's 'show primary document in the list only" property, if it is set
	 * to true, application will only list primary document, user cannot see any other attachments
	 * 
	 * @return true if only primary document can be shown
	 */
	public boolean getShowPrimaryDocumentOnly()
	{
		return getBooleanPropertyValue(SHOW_PRIMARY_DOCUMENT_ONLY);
	}
	
	/**
	 * This is to set the maximum number of document to add through add document from desktop
	 * @param maxNumberDocToAdd
	 */
	public void setMaxNumberDocToAdd(int maxNumberDocToAdd)
	{
		properties.setProperty(MAX_NUMBER_DOC_TO_ADD, Integer.toString(maxNumberDocToAdd));
	}
	
	/**
	 * This is to get the maximum number of document to add through add document from desktop
	 * @return maximum number of document can be added
	 */
	public int getMaxNumberDocToAdd()
	{
		return getIntPropertyValue(MAX_NUMBER_DOC_TO_ADD);
	}

	/**
	 * This is to set the single document conversion threshold
	 * @param controlThreshold
	 */
	public void setControlThreshold(int controlThreshold)
	{
		properties.setProperty(CONTROL_THRESHOLD, Integer.toString(controlThreshold));
	}
	/**
	 * This is to get the single document conversion threshold
	 * @return the threshold
	 */
	public int getControlThreshold(){
		return getIntPropertyValue(CONTROL_THRESHOLD);
	}
	public void setMaxConversionSize(int maxConversionSize)
	{
		properties.setProperty(MAX_CONVERSION_SIZE, Integer.toString(maxConversionSize));
	}
	
	public int getMaxConversionSize()
	{
		return getIntPropertyValue(MAX_CONVERSION_SIZE);
	}
	
	/**
	 * This is to set the maximum number of document can be modified at the same time
	 * @param maxNumberDocToModify
	 */
	public void setMaxNumberDocToModify(int maxNumberDocToModify)
	{
		properties.setProperty(MAX_NUMBER_DOC_TO_MODIFY, Integer.toString(maxNumberDocToModify));
	}
	
	/**
	 * This is to get the maximum number of document can be modified at the same time
	 * @return maximum number of document can be modified at the same time
	 */
	public int getMaxNumberDocToModify()
	{
		return getIntPropertyValue(MAX_NUMBER_DOC_TO_MODIFY);
	}
	

	/**
	 * Get whether autocomplete fields are disabled
	 * 
	 * @return
	 */
	public boolean getDisableAutocomplete() {
		return getBooleanPropertyValue(DISABLE_AUTOCOMPLETE);
	}

	/**
	 * Set whether autocomplete fields are disabled
	 * 
	 * @param disableAutocomplete
	 */
	public void setDisableAutocomplete(boolean disableAutocomplete) {
		properties.setProperty(DISABLE_AUTOCOMPLETE, Boolean
				.toString(disableAutocomplete));
	}

	/**
	 * Get whether cultural collation is enabled
	 * 
	 * @return
	 */
	public boolean getCulturalCollation() {
		return getBooleanPropertyValue(CULTURAL_COLLATION);
	}

	/**
	 * Set whether cultural collation is enabled
	 * 
	 * @param culturalCollation
	 */
	public void setCulturalCollation(boolean culturalCollation) {
		properties.setProperty(CULTURAL_COLLATION, Boolean
				.toString(culturalCollation));
	}

	/**
	 * Sets whether time zone feature is enabled
	 * @param value
	 */
	public void setTimeZoneEnabled(boolean value) {
		properties.setProperty(ENABLE_TIME_ZONE, Boolean.toString(value));
	}

	/**
	 * Get whether time zone feature is enabled
	 * @return
	 */
	public boolean getTimeZoneEnabled() {
		return getBooleanPropertyValue(ENABLE_TIME_ZONE);
	}
	
	/**
	 * Set the time zone UTC offset
	 * @param value
	 */
	public void setTimeZoneUTCOffset(String value) {
		properties.setProperty(TIME_ZONE_OFFSET, value);
	}

	/**
	 * Get the time zone UTC offset
	 * @return
	 */
	public String getTimeZoneUTCOffset() {
		return getPropertyValue(TIME_ZONE_OFFSET);
	}

	/**
	 * Sets whether time portion of date should be hidden
	 * @param value
	 */
	public void setEnableHideTimePortion(boolean value) {
		properties.setProperty(ENABLE_HIDE_TIME_PORTION, Boolean.toString(value));
	}

	/**
	 * Get whether time portion of date should be hidden
	 * @return
	 */
	public boolean getEnableHideTimePortion() {
		return getBooleanPropertyValue(ENABLE_HIDE_TIME_PORTION);
	}

	/**
	 * Get whether to checkout document on open doc
	 * @return
	 */
	public boolean getCheckoutOnOpenDoc() {
		return getBooleanPropertyValue(CHECKOUT_ON_OPEN_DOC);
	}
	
	/**
	 * Set whether to checkout document on open doc
	 * @param value
	 */
	public void setCheckoutOnOpenDoc(boolean value) {
		properties.setProperty(CHECKOUT_ON_OPEN_DOC, Boolean.toString(value));
	}

	/**
	 * Get whether to prompt closing Office if document checkout
	 * @return
	 */
	public boolean getPromptCloseOfficeIfDocCheckout() {
		return getBooleanPropertyValue(PROMPT_CLOSING_OFFICE);
	}
	
	/**
	 * Set whether to prompt closing Office if document checkout
	 * @param value
	 */
	public void setPromptCloseOfficeIfDocCheckout(boolean value) {
		properties.setProperty(PROMPT_CLOSING_OFFICE, Boolean.toString(value));
	}

	/**
	 * Get whether to delete local doc when add
	 * @return
	 */
	public boolean getDeleteLocalOnAdd() {
		return getBooleanPropertyValue(DELETE_LOCAL_ON_ADD);
	}
	
	/**
	 * Set whether to delete local doc when add
	 * @param value
	 */
	public void setDeleteLocalOnAdd(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_ADD, Boolean.toString(value));
	}
	
	
	/**
	 * With no stored value, load sets this from deleteLocalOnAdd for a stored desktop and to false
	 * for a new one.
	 */
	public boolean getDeleteLocalOnCheckin() {
		return getBooleanPropertyValue(DELETE_LOCAL_ON_CHECKIN);
	}
	
	public void setDeleteLocalOnCheckin(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_CHECKIN, Boolean.toString(value));
	}

	/**
	 * Get whether to delete local doc when save
	 * @return
	 */
	public boolean getDeleteLocalOnSave() {
		return getBooleanPropertyValue(DELETE_LOCAL_ON_SAVE);
	}
	
	/**
	 * Set whether to delete local doc when save
	 * @param value
	 */
	public void setDeleteLocalOnSave(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_SAVE, Boolean.toString(value));
	}

	/**
	 * Get whether to add with entry template only
	 * @return
	 */
	public boolean getAddWithEntryTemplateOnly() {
		return getBooleanPropertyValue(ADD_WITH_ENTRY_TEMPLATE_ONLY);
	}
	
	/**
	 * Set whether to add with entry template only
	 * @param value
	 */
	public void setAddWithEntryTemplateOnly(boolean value) {
		properties.setProperty(ADD_WITH_ENTRY_TEMPLATE_ONLY, Boolean.toString(value));
	}

	/**
	 * Get whether to prompt for properties on add
	 * @return
	 */
	public boolean getPromptForPropsOnAdd() {
		return getBooleanPropertyValue(PROMPT_FOR_PROPERTIES_ON_ADD);
	}
	
	/**
	 * Set whether to prompt for properties on add
	 * @param value
	 */
	public void setPromptForPropsOnAdd(boolean value) {
		properties.setProperty(PROMPT_FOR_PROPERTIES_ON_ADD, Boolean.toString(value));
	}

	/**
	 * Get whether to delete mail item on add from desktop
	 * @return
	 */
	public boolean getDeleteEmailOnAdd() {
		return getBooleanPropertyValue(DELETE_EMAIL_ON_ADD);
	}

	/**
	 * Set whether to delete mail item on add from desktop
	 * @param value
	 */
	public void setDeleteEmailOnAdd(boolean value) {
		properties.setProperty(DELETE_EMAIL_ON_ADD, Boolean.toString(value));
	}

	public boolean getIndicateManagedEmailOnAdd() {
		return getBooleanPropertyValue(INDICATE_MANAGED_EMAIL_ON_ADD);
	}
	
	public void setIndicateManagedEmailOnAdd(boolean value) {
		properties.setProperty(INDICATE_MANAGED_EMAIL_ON_ADD, Boolean.toString(value));
	}
	
	/**
	 * Get whether to email link only from Outlook client
	 * @return
	 */
	public boolean getSendEmailAsLinkOnly() {
		return getBooleanPropertyValue(SEND_EMAIL_AS_LINK_ONLY);
	}

	/**
	 * Set whether to email link only from Outlook client
	 * @param value
	 */
	public void setSendEmailAsLinkOnly(boolean value) {
		properties.setProperty(SEND_EMAIL_AS_LINK_ONLY, Boolean.toString(value));
	}

	/**
	 * Get whether to enable property mapping during add process
	 * @return
	 */
	public boolean getEnablePropMappingForAdd() {
		return getBooleanPropertyValue(ENABLE_PROP_MAPPING_FOR_ADD);
	}
	
	/**
	 * Set whether to enable property mapping during add process
	 * @param value
	 */
	public void setEnablePropMappingForAdd(boolean value) {
		properties.setProperty(ENABLE_PROP_MAPPING_FOR_ADD, Boolean.toString(value));
	}
	
	/**
	 * Get whether to disable document type filtering when adding documents from Desktop client
	 * @return
	 */
	public boolean getDisableDocumentTypeFiltering() {
		return getBooleanPropertyValue(DISABLE_DOCUMENT_TYPE_FILTERING);
	}

	/**
	 * Set whether to disable document type filtering when adding documents from Desktop client
	 * @param value
	 */
	public void setDisableDocumentTypeFiltering(boolean value) {
		properties.setProperty(DISABLE_DOCUMENT_TYPE_FILTERING, Boolean.toString(value));
	}
	
	/**
	 * Get whether to show details of folders added or recently used in the initial taskpane screen
	 * @return
	 */
	public boolean getShowDetailsRecentlyUsed() {
		return getBooleanPropertyValue(SHOW_DETAILS_RECENTLY_USED);
	}

	/**
	 * Set whether to show details of folders added or recently used in the initial taskpane screen
	 * @param value
	 */
	public void setShowDetailsRecentlyUsed(boolean value) {
		properties.setProperty(SHOW_DETAILS_RECENTLY_USED, Boolean.toString(value));
	}

	/**
	 * Get whether to show warning of insufficient ACL permissions expected on target folder
	 * @return
	 */
	public boolean getShowNoPermissionsWarning() {
		return getBooleanPropertyValue(SHOW_NO_PREMISSIONS_WARNING);
	}

	/**
	 * Set whether to show warning of insufficient ACL permissions expected on target folder
	 * @param value
	 */
	public void setShowNoPermissionsWarning(boolean value) {
		properties.setProperty(SHOW_NO_PREMISSIONS_WARNING, Boolean.toString(value));
	}
	
	/**
	 * Get whether to hide the search actions
	 * @return
	 */
	public boolean getHideSearchActions() {
		return getBooleanPropertyValue(HIDE_SEARCH_ACTIONS);
	}

	/**
	 * Set whether to hide the search actions
	 * @param value
	 */
	public void setHideSearchActions(boolean value) {
		properties.setProperty(HIDE_SEARCH_ACTIONS, Boolean.toString(value));
	}
	
	/**
	 * Get whether to hide the save document button on edit page
	 * @return boolean
	 */
	public boolean getHideSaveDocument() {
		return getBooleanPropertyValue(HIDE_SAVE_DOCUMENT);
	}
	
	/**
	 * Set whether to hide the save document button on edit page
	 * @param value
	 */
	public void setHideSaveDocument(boolean value) {
		properties.setProperty(HIDE_SAVE_DOCUMENT, Boolean.toString(value));
	}
	
	/**
     * Get the property setting for the mappings add button on the Edit page
     * @return int The AddButton setting
     */
	public int getEditGroupAddButtonSetting() {
		return getIntPropertyValue(EDIT_GROUP_ADD_BUTTON_SETTING);
	}
	
	/**
     * Set the property setting for the mappings add button on the Edit page
     * @param value
     */
	public void setEditGroupAddButtonSetting(int value) {
		properties.setProperty(EDIT_GROUP_ADD_BUTTON_SETTING, Integer.toString(value));
	}
		
	/**
	 * Get whether to delete open docs after they're closed
	 * @return boolean
	 */
	public boolean getDeleteOpenDocsAfterClose() {
		return getBooleanPropertyValue(DELETE_OPEN_DOCS_AFTER_CLOSE);
	}

	/**
	 * Set whether to delete open docs after they're closed
	 * @param value
	 */
	public void setDeleteOpenDocsAfterClose(boolean value) {
		properties.setProperty(DELETE_OPEN_DOCS_AFTER_CLOSE, Boolean.toString(value));
	}
		
	/**
	 * Get whether to checkout a document after it has added
	 * @return boolean
	 */
	public boolean getCheckoutDocumentAfterAdd() {
		return getBooleanPropertyValue(CHECKOUT_DOCUMENT_AFTER_ADD);
	}

	/**
	 * Set whether to checkout a document after it has added
	 * @param value
	 */
	public void setCheckoutDocumentAfterAdd(boolean value) {
		properties.setProperty(CHECKOUT_DOCUMENT_AFTER_ADD, Boolean.toString(value));
	}
	
	/**
	 * Get custom command group name
	 * @return string
	 */
	public String getOfficeCustomCommandGroupName() {
		return properties.getProperty(OFFICE_CUSTOM_COMMAND_GROUP_NAME);
	}
	
	/**
	 * Set custom command group name
	 * @param value
	 */
	public void setOfficeCustomCommandGroupName(String value) {
		properties.setProperty(OFFICE_CUSTOM_COMMAND_GROUP_NAME, value);
	}
	
	/**
	 * Get ribbon tab label
	 * @return string
	 */
	public String getRibbonTabLabel() {
		return properties.getProperty(RIBBON_TAB_LABEL);
	}
	
	/**
	 * Set ribbon tab label
	 * @param value
	 */
	public void setRibbonTabLabel(String value) {
		properties.setProperty(RIBBON_TAB_LABEL, value);
	}
	
	/**
	 * Get whether to Close taskpane when opening document
	 * @return boolean
	 */
	public boolean getCloseTaskPaneOnOpen() {
		return getBooleanPropertyValue(CLOSE_TASK_PANE_ON_OPEN);
	}
	
	/**
	 * Set whether to Close taskpane when opening document
	 * @param value
	 */
	public void setCloseTaskPaneOnOpen(boolean value) {
		properties.setProperty(CLOSE_TASK_PANE_ON_OPEN, Boolean.toString(value));
	}

    /**
     * Gets the mobile app access flag
     * @return boolean
     */
    public boolean getMobileAppAccess() {
		// With no stored value, load gives new desktops false and stored desktops true. The photo,
		// add-documents and open-from-other-app flags follow the same rule.
		return getBooleanPropertyValue(MOBILE_APP_ACCESS);
	}

    /**
     * Sets the mobile app access flag
     */
    public void setMobileAppAccess(boolean mobileAppAccess) {
		properties.setProperty(MOBILE_APP_ACCESS, Boolean.toString(mobileAppAccess));
	}
    
    /**
     * Gets the add photo from mobile flag
     * @return boolean
     */
    public boolean getAddPhotoFromMobile() {
		return getBooleanPropertyValue(ADD_PHOTO_FROM_MOBILE);
	}

    /**
     * Sets the add photo from mobile flag
     */
    public void setAddPhotoFromMobile(boolean addPhotoFromMobile) {
		properties.setProperty(ADD_PHOTO_FROM_MOBILE, Boolean.toString(addPhotoFromMobile));
	}

    /**
     * Get the add document folders to repository flag
     * @return boolean
     */
    public boolean getAddDocFoldersToRepo() {
		return getBooleanPropertyValue(ADD_DOC_FOLDERS_TO_REPO);
	}

    /**
     * Set the add document folders to repository flag
     */
    public void setAddDocFoldersToRepo(boolean addDocFoldersToRepo) {
		properties.setProperty(ADD_DOC_FOLDERS_TO_REPO, Boolean.toString(addDocFoldersToRepo));
	}

    /**
     * Gets the open doc from other app flag
     * @return boolean
     */
    public boolean getOpenDocFromOtherApp() {
		return getBooleanPropertyValue(OPEN_DOC_FROM_OTHER_APP);
	}
    
    /**
     * Sets the open doc from other app flag
     */
    public void setOpenDocFromOtherApp(boolean openDocFromOtherApp) {
		properties.setProperty(OPEN_DOC_FROM_OTHER_APP, Boolean.toString(openDocFromOtherApp));
	}
    
    /**
     * Resolution order: a stored numeric value is mapped to its enum, and any exception while
     * parsing or mapping it falls back to CONTAINER. With no stored value, the "admin" desktop is
     * CONTAINER and every other desktop, including one with a null id, is REPOSITORY.
     */
    public Constants.AuthenticationType getAuthenticationType()
	{
    	// use the stored auth type if available, otherwise derive it from the desktop id
    	Constants.AuthenticationType authType = Constants.AuthenticationType.CONTAINER;
    	if (properties.getProperty(AUTHENTICATION_TYPE) != null)
    	{
            try {
                authType = Constants.AuthenticationType.getEnum(new Integer(properties.getProperty(AUTHENTICATION_TYPE)));
            } catch (Exception e) {
                authType = Constants.AuthenticationType.CONTAINER;
            }                    
    	}else if (getObjectId() != null && getObjectId().equals("admin")){
			authType = Constants.AuthenticationType.CONTAINER;			
		}
    	else
    	{
			authType = Constants.AuthenticationType.REPOSITORY;			
		}
		
		return authType;
	}
    
    public void setAuthenticationType(Constants.AuthenticationType authType)
	{
    	// A null type is ignored and the stored value kept. Otherwise the enum's int is stored as
    	// a decimal string, which getAuthenticationType parses back.
    	if(authType != null)
        {
        	properties.setProperty(AUTHENTICATION_TYPE,new Integer(authType.getValue()).toString());
        }
	}
    
	/**
	 * For each plugin menu type known to the request, copies the JSON value keyed by that type's
	 * id into the desktop property of the same name. A null or absent value leaves the current
	 * property unchanged. A value that is not a String fails the cast.
	 */
	public void setPluginValues(HttpServletRequest request, JSONObject jsonObject){
		
		// set the plugin menu values on to the desktop object
		Map<String,PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);
		Iterator<String>  pluginMenuTypeKeys = pluginMenuTypeMap.keySet().iterator();
		while(pluginMenuTypeKeys.hasNext()){
			String key = pluginMenuTypeKeys.next();
			PluginMenuType pluginMenuType = pluginMenuTypeMap.get(key);	
			String pluginMenuTypeId = pluginMenuType.getId();
			String pluginMenuId = (String)jsonObject.get(pluginMenuTypeId);
			if(pluginMenuId != null)
				this.setProperty(pluginMenuTypeId, pluginMenuId);
		}
	}
    
	/**
	 * Get the user action macros
	 * @return String[] values
	 */
	public String[] getUserActionMacros() {
		return stringToArray(properties.getProperty(USER_ACTION_MACROS));
	}
	
	/**
	 * Set the user action macros
	 * @param userActionMacros String[] values
	 */
	public void setUserActionMacros(String[] userActionMacros) {
		properties.setProperty(USER_ACTION_MACROS, arrayToString(userActionMacros));
	}
	
	/**
	 * Get the user action macros list
	 * @param prefix Java resource bundle prefix
	 * @return Collection Collection of <code>UserActionMacroConfig</code> objects
	 */
	public Collection<UserActionMacroConfig> getUserActionMacrosList(String prefix)
	{
		return getMap( UserActionMacroConfig.class, prefix, getUserActionMacros(), true ).values();
	}

	/**
	 * Get the desktop feature list
	 * @return Collection of <code>DesktopFeatureConfig</code> objects
	 */
	public Collection<DesktopFeatureConfig> getDesktopFeatureList(String idPrefix) {
		Collection<DesktopFeatureConfig> features = getMap(DesktopFeatureConfig.class, idPrefix, getDesktopFeaturesIds()).values();
		return features;
	}
	
	/**
	 * Get the status bar display flag
	 * @return boolean
	 */
    public boolean getShowStatusbar() {
		return getBooleanPropertyValue(SHOW_STATUSBAR);
	}

    /**
     * Sets the status bar display flag
     */
    public void setShowStatusbar(boolean showStatusbar) {
		properties.setProperty(SHOW_STATUSBAR, Boolean.toString(showStatusbar));
	}
    
    
    public String getMobileBrandingCSS() {
		return properties.getProperty(MOBILE_BRANDING_CSS);
	}
    
    public void setMobileBrandingCSS(String value)
	{
		properties.setProperty(MOBILE_BRANDING_CSS, value);
	}
    
    public String getMobileBrandingMainColor() {
		return properties.getProperty(MOBILE_BRANDING_MAIN_COLOR);
	}
    
    public void setMobileBrandingMainColor(String value)
	{
		properties.setProperty(MOBILE_BRANDING_MAIN_COLOR, value);
	}
    
    public String getMobileBrandingSecondaryColor() {
		return properties.getProperty(MOBILE_BRANDING_SECONDARY_COLOR);
	}
    
    public void setMobileBrandingSecondaryColor(String value)
	{
		properties.setProperty(MOBILE_BRANDING_SECONDARY_COLOR, value);
	}
    
    public boolean getMobileMasS360Enabled() {
        return getBooleanPropertyValue(MOBILE_MAAS360_ENABLED);
    }
    
    public void setMobileMasS360Enabled(boolean value)
	{
		properties.setProperty(MOBILE_MAAS360_ENABLED, Boolean.toString(value));
	}
    
    public String getMobileMaaS360DeveloperID() {
		return properties.getProperty(MOBILE_MAAS360_DEVELOPER_ID);
	}
    
    public void setMobileMaaS360DeveloperID(String value)
	{
		properties.setProperty(MOBILE_MAAS360_DEVELOPER_ID, value);
	}
    
    public String getMobileMaaS360LicenseKey() {
		return properties.getProperty(MOBILE_MAAS360_LICENSE_KEY);
	}
    
    public void setMobileMaaS360LicenseKey(String value)
	{
		properties.setProperty(MOBILE_MAAS360_LICENSE_KEY, value);
	}
    
    public String getMobileEmailAddress() {
		return properties.getProperty(MOBILE_EMAIL_ADDRESS);
	}
    
    public void setMobileEmailAddress(String value)
	{
		properties.setProperty(MOBILE_EMAIL_ADDRESS, value);
	}
    
    /**
     * Gets the enabled all plugins flag
     * @return boolean
     */
    public boolean getEnableAllPlugins() {
  		return getBooleanPropertyValue(ENABLE_ALL_PLUGINS);
  	}

	/**
	 * Sets the enabled all plugins flag
	 * @param value 
	 */
    public void setEnableAllPlugins(boolean value){
    	properties.setProperty(ENABLE_ALL_PLUGINS, Boolean.toString(value));
    }
    
    /**
     * The selected plugin Ids
     * @return String[] Plugin ID array
     */
    public String[] getPluginIds()
	{
		return stringToArray(properties.getProperty(PLUGIN_IDS));
	}
	
	/**
	 * Sets the selected plugin Ids
	 * @param pluginIds The plugid ID array
	 */
	public void setPluginIds(String[] pluginIds)
	{
		properties.setProperty(PLUGIN_IDS, arrayToString(pluginIds));
	}
	
	public String getRedactionSaveMode() {
		return properties.getProperty(REDACTION_SAVE_MODE);
	}

	public void setRedactionSaveMode(
		String redactionSaveMode) {
		properties.setProperty(REDACTION_SAVE_MODE, redactionSaveMode);
	}
	
	/**
	 * Reads documentAddMode. The legacy redactionAddDocumentMode key is consulted only by
	 * setDefaultValue.
	 */
	public String getRedactionAddDocumentMode() {
		return getDocumentAddMode();
	}
	
	/**
	 * Writes documentAddMode, not the legacy key.
	 */
	public void setRedactionAddDocumentMode(String redactionSaveMode) {
		setDocumentAddMode(redactionSaveMode);
	}
	
	public String getDocumentAddMode() {
		return properties.getProperty(DOCUMENT_ADD_MODE);
	}	
	
	/**
	 * A legacy redactionAddDocumentMode entry, if stored, is left as it is.
	 */
	public void setDocumentAddMode(String redactionSaveMode) {
		properties.setProperty(DOCUMENT_ADD_MODE, redactionSaveMode);
	}
	
	/**
	 * Set whether to enable out of the box remembrance for properties and mapping
	 * @param outlookPropertyRemembrance
	 */
	public void setOutlookPropertyRemembrance(boolean outlookPropertyRemembrance){
		properties.setProperty(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE, Boolean.toString(outlookPropertyRemembrance));
	}
	
	/**
	 * Get whether to enable out of the box remembrance for properties and mapping
	 * @return outlookPropertyRemembrance
	 */	
	public boolean getOutlookPropertyRemembrance(){
		return getBooleanPropertyValue(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE);
	}

	/**
	 * Get whether to enable Office Online for the desktop
	 * @return Flag
	 */
	public boolean getOfficeOnlineEnabled() {
		return getBooleanPropertyValue(OFFICE_ONLINE_ENABLED);
	}

	public void setOfficeOnlineEnabled(boolean officeOnlineEnabled) {
		properties.setProperty(OFFICE_ONLINE_ENABLED, Boolean.toString(officeOnlineEnabled));
	}

	/**
	 * Get whether to enable Collaborative Editing for the desktop
	 * @return
	 */
	public boolean getAllowCollaborativeEditing() {
		return getBooleanPropertyValue(ALLOW_COLLABORATIVE_EDITING);
	}
	
	/**
	 * Set whether to enable Collaborative Editing for the desktop
	 * @param allowCollaborativeEditing
	 */
	public void setAllowCollaborativeEditing(boolean allowCollaborativeEditing) {
		properties.setProperty(ALLOW_COLLABORATIVE_EDITING, Boolean.toString(allowCollaborativeEditing));
	}
	
	/**
	 * Get whether the merge and split feature is enabled for the desktop
	 * @return
	 */
	public boolean getMergeSplitEnabled() {
		return getBooleanPropertyValue(MERGE_SPLIT_ENABLED);
	}
	
	/**
	 * Set whether the merge and split feature is enabled for the desktop
	 * @param enabled
	 */
	public void setMergeSplitEnabled(boolean enabled) {
		properties.setProperty(MERGE_SPLIT_ENABLED, Boolean.toString(enabled));
	}
	
	/**
	 * Get whether to show check in for merge and split
	 * @return
	 */
	public boolean getMergeSplitShowCheckIn() {
		return getBooleanPropertyValue(MERGE_SPLIT_SHOW_CHECK_IN);
	}
	
	/**
	 * Set whether to show check in for merge and split
	 * @param enabled
	 */
	public void setMergeSplitShowCheckIn(boolean enabled) {
		properties.setProperty(MERGE_SPLIT_SHOW_CHECK_IN, Boolean.toString(enabled));
	}
	
	/**
	 * Get whether the print service is enabled for the desktop
	 * @return boolean
	 */
	public boolean getPrintServiceEnabled()
	{
		return getBooleanPropertyValue(PRINT_SERVICE_ENABLED);
	}
	
	/**
	 * Set whether the print service is enabled for the desktop
	 * @param enabled - Enabled if <code>true</code>
	 */
	public void setPrintServiceEnabled( boolean enabled )
	{
		properties.setProperty( PRINT_SERVICE_ENABLED, Boolean.toString( enabled ) );
	}
	
	/**
	 * Get the associated admin role id for this desktop
	 * @return Id of associated admin role
	 */
	public String getAdminRoleId()
	{
		return properties.getProperty(ADMIN_ROLE_ID);
	}

	/**
	 * Set the administration role id for this desktop
	 * @param adminRoleId - Role Id to set
	 */
	public void setAdminRoleId( String adminRoleId )
	{
		properties.setProperty(ADMIN_ROLE_ID, adminRoleId);
	}
	
    /**
	 * This is to set the maximum number of document can be printed at the same time
	 * @param maxNumberDocToPrint maximum number of documents that can be printed at one time
	 */
	public void setMaxNumberDocToPrint(int maxNumberDocToPrint)
	{
		properties.setProperty(MAX_NUMBER_DOC_TO_PRINT, Integer.toString(maxNumberDocToPrint));
	}
	
	/**
	 * This is to get the maximum number of document can be printed at the same time
	 * @return maximum number of document can be printed at the same time
	 */
	public int getMaxNumberDocToPrint()
	{
		return getIntPropertyValue(MAX_NUMBER_DOC_TO_PRINT);
	}
	
	/**
	 * Returns the stored name, which is null for a desktop that has none.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * Applies incoming JSON values to this desktop. Super administrators pass the JSON through as
	 * it is. Desktop administrators get a filtered copy that holds only the keys listed in
	 * desktopAdminPrivilegMap whose privilege their admin role has. Any key not in that map, such
	 * as name or repositories, is dropped for a desktop administrator whatever the role grants.
	 */
	public void setValues(JSONObject json, boolean forceUpdate, boolean isJSONModel, boolean isDesktopAdmin, String appName)
			throws ConfigurationException, MissingValueException {

		String methodName = "setValues";
		AdminLogger.logEntry(this, methodName);

		JSONObject newJson;

		// set data for desktop administrators by their permissions
		if (isDesktopAdmin) {

			// Start from an empty object rather than a copy of json, so a key reaches
			// super.setValues only if the loop below adds it.
			newJson = new JSONObject();
			String roleId = getAdminRoleId();
			// The role is the one already recorded on this desktop, read before any of the new
			// values are applied. A role id inside the same JSON therefore has no effect on this
			// filtering.
			AdminRoleConfig adminRoleConfig = Config.getAdminRoleConfig(appName, roleId);

			// The loop walks the privilege map, not the incoming JSON, so the map alone decides
			// which keys a desktop administrator can set.
			Iterator<Map.Entry<String, String>> it = desktopAdminPrivilegMap.entrySet().iterator();
			// set value that are set for this desktop and the appropriate privilege exists
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				String propertyKey = pair.getKey();
				String requiredPriv = pair.getValue();

				// Many keys share one privilege name. For example, every toolbar key needs
				// "menusToolbars", so granting that one privilege opens all of them at once.
				if (adminRoleConfig.hasPrivilege(requiredPriv)) {

					// json.get returns null for an absent key, and that null is still put into
					// newJson. A privileged key the caller left out is therefore passed on with a
					// null value rather than omitted.
					Object value = json.get(propertyKey);

					AdminLogger.logDebug(this, methodName, "Setting value for key: " + propertyKey + " value: " + value);
					newJson.put(propertyKey, value);
				} else {
					AdminLogger.logDebug(this, methodName, "Desktop admin access. Skipping setting value for key: "
							+ propertyKey);
				}
			}
		} else {
			// set all data for super administrators
			newJson = json;
		}
		// For super administrators newJson is the caller's own object, not a copy. forceUpdate and
		// isJSONModel are passed through unchanged in both branches.
		super.setValues(newJson, forceUpdate, isJSONModel);
		AdminLogger.logExit(this, methodName);
	}
}
