package com.ibm.ecm.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.FileTrackingLocation;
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
 * Desktop configuration.
 */
public class DesktopConfig extends ConfigurationObject implements
		Serializable, ConfigurationValidation {

	/**
	 * Fixes the serialized form. Changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 8178836749626184487L;

	// configuration properties
	private static final String SHOW_FIELD_HOVER_HELP = "showFieldHoverHelp";
	private static final String PASSWORD_RULES_URL = "passwordRulesUrl";
	private static final String LOGIN_INFORMATION_URL = "loginInformationUrl";
	private static final String LOGIN_LOGO_URL = "loginLogoUrl";
	private static final String BANNER_LOGO_URL = "bannerLogoUrl";
	private static final String APPLICATION_NAME = "applicationName";
	private static final String MESSAGE_SEARCH_URL = "messageSearchUrl";
	private static final String HELP_URL = "helpUrl";
	private static final String KC_HELP_TAXONOMY = "kcHelpTax";
	private static final String KC_HELP_CONTEXT = "kcHelpContext";
	private static final String KC_HELP_WELCOME_FILE = "kcHelpWelcome";
	private static final String MENU_PREFIX = "menuPrefix";
	private static final String REPOSITORIES = "repositories";
	private static final String SERVERS = "servers";
	private static final String INTERFACETEXTS = "interfaceTexts";
	private static final String NAME = "name";
	private static final String DEFAULT_REPOSITORY = "defaultRepository";
	private static final String SHARE_ENABLED = "shareEnabled";
	private static final String SHARE_REPOSITORY = "shareRepository";
	private static final String SHARE_MY_EMAIL_MODIFIABLE = "shareMyEmailModify";
	private static final String EMAIL_SERVICE_ENABLED = "emailServiceEnabled";
	private static final String FROM_EMAIL_MODIFIABLE = "fromEmailModifiable";
	private static final String USE_FROM_EMAIL_AS_SENDER = "useFromEmailAsSender";
	private static final String FILE_INTO_FOLDER = "fileIntoFolder";
	private static final String SHOW_SECURITY = "showSecurity";
	private static final String SHOW_SECURITY_INHERITANCE_UI = "showSecurityInheritanceUI";
	private static final String ADDITIONAL_SCRIPT = "additionalScript";
	private static final String ADDITIONAL_CSS = "additionalCss";
	private static final String LAYOUT = "layout";
	private static final String FEATURES = "features";
	private static final String DEFAULT_FEATURE = "defaultFeature";
	private static final String LAYOUT_LOG_FILE = "layoutLogFile";
	private static final String BANNER_BACKGROUND_COLOR = "bannerBackgroundColor";
	private static final String BANNER_APPLICATION_NAME_COLOR = "bannerApplicationNameColor";
	private static final String BANNER_MENU_COLOR = "bannerMenuColor";
	private static final String TEAMSPACES_DEFAULT_REPOSITORY = "teamspacesDefaultRepository";
	private static final String WORK_DEFAULT_REPOSITORY = "workDefaultRepository";
	private static final String ENTRY_TEMPLATES_DEFAULT_REPOSITORY = "entryTemplatesDefaultRepository";
	private static final String OTHER_FEATURES_DEFAULT_REPOSITORY = "otherFeaturesDefaultRepository";
	private static final String SHOW_THUMBNAILS = "showThumbnails";
	private static final String SHOW_VIEWFILMSTRIP = "showViewFilmstrip";
	private static final String SHOW_GLOBAL_TOOLBAR = "showGlobalToolbar";
	private static final String ACTION_HANDLER = "actionHandler";
	private static final String DESCRIPTION = "description";
	private static final String IS_DEFAULT = "isDefault";
	private static final String VIEWER = "viewer";
	private static final String THEME = "theme";
	private static final String APPLICATION_SPACE_LABELS = "appSpaceLabels";
	private static final String MOBILE_NAME_IDS = "mobileNameIds";
	private static final String SUPPORT_WORKFLOW_NOTIFICATION = "workflowNotification";
	private static final String PREVENT_CREATE_NEW_SEARCH = "preventCreateNewSearch";
	private static final String PREVENT_CREATE_NEW_UNIFIED_SEARCH = "preventCreateNewUnifiedSearch";
	private static final String HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING = "hideEntryTemplateNotFoundWarning";
	private static final String MAX_CONVERSION_SIZE = "maxConversionSize";
	private static final String MAX_NUMBER_DOC_TO_ADD = "maxNumberDocToAdd";
	private static final String CONTROL_THRESHOLD = "controlThreshold";
	private static final String MAX_NUMBER_DOC_TO_MODIFY = "maxNumberDocToModify";
	private static final String IS_VALID = "isValid";
	private static final String IS_WARN = "isWarn";
	private static final String ACCESS_CONTROL_ENABLED = "accessControlEnabled";
	private static final String SHOW_STATUSBAR = "showStatusbar";

	private static final String AUTHENTICATION_TYPE = "authenticationType";

	// Toolbars
	private static final String TOOLBAR_ATTACHMENT = "AttachmentToolbar";
	private static final String TOOLBAR_CONTENT_LIST = "ContentListToolbar";
	private static final String TOOLBAR_SEARCH_RESULT = "SearchResultsToolbar";
	private static final String TOOLBAR_FAVORITES = "FavoritesToolbar";
	private static final String TOOLBAR_MYSYNCEDFILES = "MySyncedFilesToolbar";
	private static final String TOOLBAR_GLOBAL = "GlobalToolbar";
	private static final String TOOLBAR_INBASKET = "InbasketToolbar";
	private static final String TOOLBAR_INBASKET_P8 = "InbasketToolbarP8";
	private static final String TOOLBAR_STEP_PROCESSOR_P8 = "StepProcessorToolbarP8";
	private static final String TOOLBAR_BROWSE = "BrowseToolbar";
	private static final String TOOLBAR_SELECT_OBJECT = "SelectObjectToolbar";
	private static final String TOOLBAR_TEAMSPACE = "TeamspaceToolbar";
	private static final String TOOLBAR_TEAMSPACES_LIST = "TeamspacesListToolbar";
	private static final String TOOLBAR_TEMPLATES_LIST = "TemplatesListToolbar";
	private static final String TOOLBAR_TEAMSPACE_CONTENT_LIST = "TeamspaceContentListToolbar";
	private static final String TOOLBAR_TEAMSPACE_MANAGAE_TEMPLATES_LIST = "ManageTemplatesListToolbar";
	private static final String TOOLBAR_TEAMSPACE_MANAGE_TEAMSPACE_LIST = "ManageTeamspacesListToolbar";
	private static final String TOOLBAR_VERSIONS = "VersionsToolbar";
	private static final String TOOLBAR_MY_CHECKOUTS = "MyCheckoutsToolbar";
	private static final String TOOLBAR_ENTRYTEMPLATES_LIST = "ManageEntryTemplatesListToolbar";
	private static final String TOOLBAR_ASYNCTASKS_LIST = "AsyncTaskToolbar";

	// Context menus
	private static final String CONTEXT_MENU_BANNER_USER_SESSION = "BannerUserSessionContextMenu";
	private static final String CONTEXT_MENU_BANNER_TOOLS = "BannerToolsContextMenu";
	private static final String CONTEXT_MENU_ATTACHMENT_ITEM = "AttachmentItemContextMenu";
	private static final String CONTEXT_MENU_ATTACHMENT_ITEM_CM = "AttachmentItemContextMenuCM";
	private static final String CONTEXT_MENU_ATTACHMENT_FOLDER = "AttachmentFolderContextMenu";
	private static final String CONTEXT_MENU_ATTACHMENT_FOLDER_CM = "AttachmentFolderContextMenuCM";
	private static final String CONTEXT_MENU_ADD_DOCUMENT_ATTACHMENT = "AddDocumentAttachmentContextMenu";
	private static final String CONTEXT_MENU_ADD_FOLDER_ATTACHMENT = "AddFolderAttachmentContextMenu";
	private static final String CONTEXT_MENU_FAVORITES = "FavoritesContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_ITEM = "FavoriteItemContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_FOLDER = "FavoriteFolderContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_FOLDER_CM = "FavoriteFolderContextMenuCM";
	private static final String CONTEXT_MENU_FAVORITES_TEAMSPACE = "FavoriteTeamspaceContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_SEARCH_TEMPLATE = "FavoriteSearchTemplateContextMenu";
	private static final String CONTEXT_MENU_FAVORITES_SYSTEM_ITEM = "FavoriteSystemItemContextMenu";
	private static final String CONTEXT_MENU_MYSYNCEDFILES = "MySyncedFilesContextMenu";
	private static final String CONTEXT_MENU_MYSYNCEDFILES_ITEM = "MySyncedFilesItemContextMenu";
	private static final String CONTEXT_MENU_MYSYNCEDFILES_FOLDER = "MySyncedFilesFolderContextMenu";
	private static final String CONTEXT_MENU_MYSYNCEDFILES_TEAMSPACE = "MySyncedFilesTeamspaceContextMenu";
	private static final String CONTEXT_MENU_FOLDER = "FolderContextMenu";
	private static final String CONTEXT_MENU_FOLDER_CM = "FolderContextMenuCM";
	private static final String CONTEXT_MENU_ITEM = "ItemContextMenu";
	private static final String CONTEXT_MENU_SYSTEM_ITEM = "SystemItemContextMenu";
	private static final String CONTEXT_MENU_MIX_ITEMS = "MixItemsContextMenu";
	private static final String CONTEXT_MENU_OBJECTSTORE_FOLDER = "ObjectStoreFolderContextMenu";
	private static final String CONTEXT_MENU_SEARCH = "SearchContextMenu";
	private static final String CONTEXT_MENU_SEARCH_TEMPLATE = "SearchTemplateContextMenu";
	private static final String CONTEXT_MENU_SEARCH_SEARCH_TEMPLATE = "SearchSearchTemplateContextMenu";
	private static final String CONTEXT_MENU_SEARCH_TEMPLATE_BOOKMARK = "SearchTemplateBookmarkContextMenu";
	private static final String CONTEXT_MENU_SELECT_OBJECT_ITEM = "SelectObjectItemContextMenu";
	private static final String CONTEXT_MENU_SELECT_OBJECT_FOLDER = "SelectObjectFolderContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE = "TeamspaceContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_FOLDER = "TeamspaceFolderContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_SUBFOLDER = "TeamspaceSubFolderContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_SUBFOLDER_CM = "TeamspaceSubFolderContextMenuCM";
	private static final String CONTEXT_MENU_TEAMSPACE_ITEM = "TeamspaceItemContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_TEMPLATE = "TeamspaceTemplateContextMenu";
	private static final String CONTEXT_MENU_TRACKER_QUEUE = "TrackerQueueContextMenu";
	private static final String CONTEXT_MENU_USER_QUEUE = "UserQueueContextMenu";
	private static final String CONTEXT_MENU_PROCESS_QUEUE = "ProcessQueueContextMenu";
	private static final String CONTEXT_MENU_WORK_ITEM_FOLDER = "WorkItemFolderContextMenu";
	private static final String CONTEXT_MENU_WORK_ITEM_DOCUMENT = "WorkItemDocumentContextMenu";
	private static final String CONTEXT_MENU_VERSIONS = "VersionsContextMenu";
	private static final String CONTEXT_MENU_VERSIONS_CM = "VersionsCMContextMenu";
	private static final String CONTEXT_MENU_VERSIONS_BOX = "VersionsBoxContextMenu";
	private static final String CONTEXT_MENU_ENTRYTEMPLATE = "EntryTemplateContextMenu";
	private static final String CONTEXT_MENU_ASYNCTASK = "AsyncTaskContextMenu";
	private static final String CONTEXT_MENU_ASYNCTASK_INSTANCE = "AsyncTaskInstanceContextMenu";
	private static final String CONTEXT_MENU_RECURRING_ASYNCTASK = "RecurringAsyncTaskContextMenu";
	private static final String CONTEXT_MENU_MULTI_ASYNCTASKS = "MultipleAsyncTasksContextMenu";

	// criteria and features
	private static final String DISABLE_AUTOCOMPLETE = "disableAutocomplete";
	private static final String CULTURAL_COLLATION = "culturalCollation";
	private static final String USER_ACTION_MACROS = "userActionMacros";

	// Time Zone
	private static final String ENABLE_TIME_ZONE = "enableTimeZone";
	private static final String TIME_ZONE_OFFSET = "timeZoneUTCOffset";
	private static final String ENABLE_HIDE_TIME_PORTION = "enableHideTimePortion";

	// file tracking
	private static final String ENABLE_FILE_TRACKING = "enableFileTracking";
	private static final String FILE_TRACKING_LOCATION = "fileTrackingLocation";
	private static final String QUALIFIED_PATH = "qualifiedPath";
	private static final String ENVIRONMENT_VARIABLE = "envVariable";
	private static final String DELETE_LOCAL_COPY = "deleteLocalCopy";
	private static final String DELETE_LOCAL_COPY_RUNTIME_STATE = "deleteLocalCopyRuntimeState";
	private static final String OPEN_FILE = "openFile";
	private static final String APPEND_PATH_COMPONENT = "appendPathComponent";
	private static final String OVER_WRITE_FILE = "overWriteFile";
	private static final String OVER_WRITE_FILE_RUNTIME_STATE = "overWriteFileRuntimeState";

	// Office add-in
	private static final String CHECKOUT_ON_OPEN_DOC = "checkoutOnOpenDoc";
	private static final String PROMPT_CLOSING_OFFICE = "promptCloseOffice";
	private static final String DELETE_LOCAL_ON_ADD = "deleteLocalOnAdd";
	private static final String DELETE_LOCAL_ON_CHECKIN = "deleteLocalOnCheckin";
	private static final String DELETE_LOCAL_ON_SAVE = "deleteLocalOnSave";
	private static final String ADD_WITH_ENTRY_TEMPLATE_ONLY = "addWithEntryTemplateOnly";

	// Outlook add-in
	private static final String PROMPT_FOR_PROPERTIES_ON_ADD = "promptForPropsOnAdd";
	private static final String DELETE_EMAIL_ON_ADD = "deleteEmailOnAdd";
	private static final String INDICATE_MANAGED_EMAIL_ON_ADD = "indicateManagedEmailOnAdd";
	private static final String SEND_EMAIL_AS_LINK_ONLY = "sendEmailAsLinkOnly";
	private static final String ENABLE_PROP_MAPPING_FOR_ADD = "enablePropMappingForAdd";
	private static final String DISABLE_DOCUMENT_TYPE_FILTERING = "disableDocumentTypeFiltering";
	private static final String SHOW_DETAILS_RECENTLY_USED = "showDetailsRecentlyUsed";
	private static final String SHOW_NO_PREMISSIONS_WARNING = "showNoPermissionsWarning";
	private static final String HIDE_SEARCH_ACTIONS = "hideSearchActions";

	private static final String HIDE_SAVE_DOCUMENT = "hideSaveDocument";
	private static final String EDIT_GROUP_ADD_BUTTON_SETTING = "editGroupAddButtonState";

	private static final String DELETE_OPEN_DOCS_AFTER_CLOSE = "deleteOpenDocsAfterClose";
	private static final String CHECKOUT_DOCUMENT_AFTER_ADD = "checkoutDocumentAfterAdd";

	// Office custom add-in
	private static final String OFFICE_CUSTOM_COMMAND_GROUP_NAME = "officeCustomCommandGroupName";
	private static final String OFFICE_CUSTOM_COMMANDS = "officeCustomCommands";

	// Office bidi support
	private static final String OFFICE_BIDI_SUPPORT_FLAG = "officeBidiSupportFlag";
	private static final String OFFICE_TEXT_DIRECTION = "officeTextDirection";

	// Office ribbon startup
	private static final String RIBBON_TAB_LABEL = "ribbonTabLabel";
	private static final String CLOSE_TASK_PANE_ON_OPEN = "closeTaskPaneOnOpen";
	private static final String OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE = "outlookPropertyRemembrance";

	// Office toolbars
	private static final String TOOLBAR_OFFICE_RIBBON = "OfficeRibbonToolbar";
	private static final String TOOLBAR_OFFICE_OPEN = "OfficeOpenToolbar";
	private static final String TOOLBAR_OFFICE_OUTLOOK_ADD = "OfficeOutlookAddToolbar";
	private static final String TOOLBAR_OFFICE_EDIT = "OfficeEditToolbar";
	private static final String TOOLBAR_OFFICE_TEAMSPACES = "OfficeTeamspacesToolbar";
	private static final String TOOLBAR_OFFICE_WORKFLOW = "OfficeWorkflowToolbar";
	private static final String TOOLBAR_OFFICE_CUSTOM = "OfficeCustomToolbar";
	private static final String TOOLBAR_OFFICE_LOGIN = "OfficeLoginToolbar";
	private static final String TOOLBAR_OFFICE_RESOURCES = "OfficeResourcesToolbar";
	private static final String TOOLBAR_OFFICE_ADD = "OfficeAddToolbar";
	private static final String TOOLBAR_OFFICE_SAVE = "OfficeSaveToolbar";

	// Office context menus
	private static final String CONTEXT_MENU_REPOSITORY_TREEVIEW_BROWSE = "OfficeRepositoryTreeviewBrowseContextMenu";
	private static final String CONTEXT_MENU_FOLDER_TREEVIEW_BROWSE = "OfficeFolderTreeviewBrowseContextMenu";
	private static final String CONTEXT_MENU_SEARCH_TREEVIEW_BROWSE = "OfficeSearchTreeviewBrowseContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_LISTVIEW_BROWSE = "OfficeDocumentListviewBrowseContextMenu";
	private static final String CONTEXT_MENU_FOLDER_LISTVIEW_BROWSE = "OfficeFolderListviewBrowseContextMenu";
	private static final String CONTEXT_MENU_FOLDER_FAVORITES_TREEVIEW = "OfficeFolderFavoritesTreeviewContextMenu";
	private static final String CONTEXT_MENU_SEARCH_FAVORITES_TREEVIEW = "OfficeSearchFavoritesTreeviewContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_FAVORITES_TREEVIEW = "OfficeTeamspaceFavoritesTreeviewContextMenu";
	private static final String CONTEXT_MENU_FOLDER_FAVORITES_LISTVIEW = "OfficeFolderFavoritesListViewContextMenu";
	private static final String CONTEXT_MENU_SEARCH_FAVORITES_LISTVIEW = "OfficeSearchFavoritesListviewContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_FAVORITES_LISTVIEW = "OfficeTeamspaceFavoritesListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_FAVORITES_LISTVIEW = "OfficeDocumentFavoritesListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_RECENTLY_USED_LISTVIEW = "OfficeDocumentRecentlyUsedListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_CHECKOUTS_LISTVIEW = "OfficeDocumentCheckoutsListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENTS_SEARCHRESULTS_LISTVIEW = "OfficeDocumentsSearchResultsListviewContextMenu";
	private static final String CONTEXT_MENU_FOLDERS_SEARCH_RESULTS_LISTVIEW = "OfficeFoldersSearchResultsListviewContextMenu";
	private static final String CONTEXT_MENU_SEARCH_SAVED_SEARCH_LISTVIEW = "OfficeSearchSavedSearchListviewContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_LISTVIEW = "OfficeTeamspaceListviewContextMenu";
	private static final String CONTEXT_MENU_TEAMSPACE_BROWSE_TREEVIEW = "OfficeTeamspaceBrowseTreeviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_WORKFLOW_ATTACHMENT_LISTVIEW = "OfficeDocumentWorkflowAttachmentListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_WORKFLOW_REFERENCE_LISTVIEW = "OfficeDocumentWorkflowReferenceListviewContextMenu";
	private static final String CONTEXT_MENU_DOCUMENT_VERSION_SERIES_LISTVIEW = "OfficeDocumentVersionSeriesListviewContextMenu";

	// Mobile Access
	private static final String MOBILE_APP_ACCESS = "mobileAppAccess";

	private static final String ADD_PHOTO_FROM_MOBILE = "addPhotoFromMobile";

	private static final String ADD_DOC_FOLDERS_TO_REPO = "addDocFoldersToRepo";
	private static final String OPEN_DOC_FROM_OTHER_APP = "openDocFromOtherApp";
	private static final String MOBILE_FEATURES = "mobileFeatures";
	private static final String DESKTOP_FEATURES = "desktopFeatures";
	private static final String SYNC_ENABLED = "syncEnabled";
	private static final String MOBILE_BRANDING_MAIN_COLOR = "mobileBrandingMainColor";
	private static final String MOBILE_BRANDING_SECONDARY_COLOR = "mobileBrandingSecondaryColor";
	private static final String MOBILE_BRANDING_CSS = "mobileCSS";

	private static final String MOBILE_MAAS360_ENABLED = "mobileMaaS360Enabled";
	private static final String MOBILE_MAAS360_DEVELOPER_ID = "mobileMaaS360DeveloperID";
	private static final String MOBILE_MAAS360_LICENSE_KEY = "mobileMaaS360LicenseKey";
	private static final String MOBILE_EMAIL_ADDRESS = "mobileEmailAddress";

	private static final String APPLICATION_NAME_LABELS = "appNameLabels";

	private static final String STREAMLINE_ENABLED = "streamlineEnabled";

	// default values
	private static final Map<String, String> defaultsMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {
				// Needed because the double-brace initializer creates an anonymous subclass of
				// HashMap, which is Serializable.
				private static final long serialVersionUID = 1563533533400507368L;

				{
					// Every default is a string. Booleans are "true" or "false", numbers are
					// decimal text, and list values are one comma-separated string.
					put(FILE_INTO_FOLDER, "false");
					put(SHOW_SECURITY, "false");
					put(SHOW_SECURITY_INHERITANCE_UI, "false");
					// A list default is one string. For example, this one lists five mobile
					// feature IDs, which getMobileFeaturesId returns through stringToArray.
					put(MOBILE_FEATURES,
							"favorites, browse, search, casesearch, datacap");
					put(OFFICE_CUSTOM_COMMANDS,
							"command1, command2, command3, command4");
					put(SHOW_FIELD_HOVER_HELP, "false");
					put(IS_WARN, "false");
					put(SHOW_THUMBNAILS, "true");
					put(SHOW_GLOBAL_TOOLBAR, "false");
					put(THEME, "");
					put(SUPPORT_WORKFLOW_NOTIFICATION, "false");
					put(PREVENT_CREATE_NEW_SEARCH, "false");
					put(PREVENT_CREATE_NEW_UNIFIED_SEARCH, "false");
					put(MAX_NUMBER_DOC_TO_ADD, "50");
					put(CONTROL_THRESHOLD, "50");
					put(MAX_CONVERSION_SIZE, "200");
					put(MAX_NUMBER_DOC_TO_MODIFY, "50");
					put(DISABLE_AUTOCOMPLETE, "false");
					put(CULTURAL_COLLATION, "false");
					put(ENABLE_FILE_TRACKING, "false");
					put(ENABLE_TIME_ZONE, "false");
					put(TIME_ZONE_OFFSET, "99");
					put(ENABLE_HIDE_TIME_PORTION, "false");
					// Stored as the text form of HOME_PATH.getValue(). getFileTrackingLocation
					// reads it back as an int and maps it through fromValue.
					put(FILE_TRACKING_LOCATION,
							FileTrackingLocation.HOME_PATH.getValue()
									.toString());
					put(QUALIFIED_PATH, "");
					put(ENVIRONMENT_VARIABLE, "");
					put(APPEND_PATH_COMPONENT, "false");
					put(OVER_WRITE_FILE, "false");
					put(OVER_WRITE_FILE_RUNTIME_STATE, "false");
					put(DELETE_LOCAL_COPY, "false");
					put(DELETE_LOCAL_COPY_RUNTIME_STATE, "false");
					put(OPEN_FILE, "false");
					put(CHECKOUT_ON_OPEN_DOC, "false");
					put(PROMPT_CLOSING_OFFICE, "false");
					put(DELETE_LOCAL_ON_ADD, "false");
					put(DELETE_LOCAL_ON_SAVE, "false");
					put(ADD_WITH_ENTRY_TEMPLATE_ONLY, "false");
					put(PROMPT_FOR_PROPERTIES_ON_ADD, "false");
					put(DELETE_EMAIL_ON_ADD, "false");
					put(SEND_EMAIL_AS_LINK_ONLY, "true");
					put(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE, "false");
					put(ENABLE_PROP_MAPPING_FOR_ADD, "false");
					put(SHOW_DETAILS_RECENTLY_USED, "false");
					put(SHOW_NO_PREMISSIONS_WARNING, "false");
					put(HIDE_SEARCH_ACTIONS, "false");
					put(DELETE_OPEN_DOCS_AFTER_CLOSE, "false");
					put(CHECKOUT_DOCUMENT_AFTER_ADD, "false");
					put(USER_ACTION_MACROS,
							"addedBy, modifiedBy, checkedOutBy");
					put(SHOW_STATUSBAR, "true");
					put(IS_VALID, "true");
					put(ACCESS_CONTROL_ENABLED, "false");
					put(INDICATE_MANAGED_EMAIL_ON_ADD, "false");
					put(DISABLE_DOCUMENT_TYPE_FILTERING, "false");
					put(HIDE_SAVE_DOCUMENT, "false");
					put(EDIT_GROUP_ADD_BUTTON_SETTING, "0");
					// Office Localization
					put(OFFICE_TEXT_DIRECTION, "");
					put(OFFICE_BIDI_SUPPORT_FLAG, "false");
					put(OFFICE_CUSTOM_COMMAND_GROUP_NAME, "");
					put(RIBBON_TAB_LABEL, "");
					put(CLOSE_TASK_PANE_ON_OPEN, "true");
					// Sync
					put(SYNC_ENABLED, "false");
					// Streamline
					put(STREAMLINE_ENABLED, "false");
					// MaaS360
					put(MOBILE_MAAS360_ENABLED, "false");
					put(MOBILE_EMAIL_ADDRESS, "");

					put(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING, "false");

					// default main and secondary colors for mobile branding
					put(MOBILE_BRANDING_MAIN_COLOR, "#4178BE");
					put(MOBILE_BRANDING_SECONDARY_COLOR, "#F0F0F0");

					// file sharing
					put(SHARE_ENABLED, "false");
					put(SHARE_MY_EMAIL_MODIFIABLE, "false");
					put(FROM_EMAIL_MODIFIABLE, "false");
					put(USE_FROM_EMAIL_AS_SENDER, "false");

					// plugins
					put(ENABLE_ALL_PLUGINS, "true");
					put(PLUGIN_IDS, "");
				}
			});

	/**
	 * This key is declared after defaultsMap but used inside its initializer. That only works
	 * because it is a compile-time constant, so its value is copied into each place that uses it.
	 * If it were computed at runtime, static initialization would run in textual order and build
	 * defaultsMap first, storing this default under a null key. The same holds for PLUGIN_IDS
	 * below.
	 */
	private static final String ENABLE_ALL_PLUGINS = "enableAllPlugins";

	/**
	 * Used inside defaultsMap before this declaration. Like ENABLE_ALL_PLUGINS, it must stay a
	 * compile-time constant so that default is not stored under a null key.
	 */
	private static final String PLUGIN_IDS = "pluginIds";

	private static final String REDACTION_SAVE_MODE = "redactionSaveMode";

	private static final String REDACTION_ADD_DOCUMENT_MODE = "redactionAddDocumentMode";

	private static final Map<String, String> UPGRADE_PROPERTY_MAP;

	static {
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put(MOBILE_APP_ACCESS, "true");
		tempMap.put(ADD_PHOTO_FROM_MOBILE, "true");
		tempMap.put(ADD_DOC_FOLDERS_TO_REPO, "true");
		tempMap.put(OPEN_DOC_FROM_OTHER_APP, "true");
		tempMap.put(IS_VALID, "true");
		tempMap.put(ACCESS_CONTROL_ENABLED, "false");
		tempMap.put(INDICATE_MANAGED_EMAIL_ON_ADD, "false");
		tempMap.put(DISABLE_DOCUMENT_TYPE_FILTERING, "false");
		tempMap.put(HIDE_SAVE_DOCUMENT, "false");
		tempMap.put(EDIT_GROUP_ADD_BUTTON_SETTING, "0");
		// Office Localization
		tempMap.put(OFFICE_TEXT_DIRECTION, "");
		tempMap.put(OFFICE_BIDI_SUPPORT_FLAG, "false");
		tempMap.put(OFFICE_CUSTOM_COMMAND_GROUP_NAME, "");
		tempMap.put(RIBBON_TAB_LABEL, "");
		tempMap.put(CLOSE_TASK_PANE_ON_OPEN, "true");
		// Sync
		tempMap.put(SYNC_ENABLED, "false");
		// Streamline
		tempMap.put(STREAMLINE_ENABLED, "false");
		// MaaS360
		tempMap.put(MOBILE_MAAS360_ENABLED, "false");
		tempMap.put(MOBILE_EMAIL_ADDRESS, "");

		tempMap.put(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING, "false");
		tempMap.put(MOBILE_BRANDING_MAIN_COLOR, "#4178BE");
		tempMap.put(MOBILE_BRANDING_SECONDARY_COLOR, "#F0F0F0");

		// file sharing
		tempMap.put(SHARE_ENABLED, "false");
		tempMap.put(SHARE_MY_EMAIL_MODIFIABLE, "false");
		
		// plugins and redaction
		tempMap.put(ENABLE_ALL_PLUGINS, "true");
		tempMap.put(PLUGIN_IDS, "");
		tempMap.put(REDACTION_SAVE_MODE, "userSelect");
		tempMap.put(REDACTION_ADD_DOCUMENT_MODE, "standard");

		tempMap.put(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE, "false");

		UPGRADE_PROPERTY_MAP = Collections.unmodifiableMap(tempMap);
	}

	/**
	 * 
	 * Constructor
	 * 
	 * @param configuration
	 *            source of data
	 * @param idPrefix
	 *            ID with the format navigator.admin, used for loading
	 * @param id
	 *            object ID
	 */
	public DesktopConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Loads the properties and sets up defaults.
	 */
	@Override
	public void load() {
		// Assigned on every load, before super.load(), so that anything the base load reads from
		// DEFAULT_PROPERTY_VALUE_MAP already holds this class's defaults. The map is unmodifiable.
		// Defaults that depend on the individual desktop are applied below through
		// setDefaultValue.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;

		super.load();
		// This block runs after super.load() because the existing-desktop branch reads the loaded
		// delete-on-add value. New desktops start with the four mobile options off and the email
		// service on. Existing desktops default the mobile options to on and the email service to
		// off.
		if (isNew()) {
			setDefaultValue(MOBILE_APP_ACCESS, "false");
			setDefaultValue(ADD_PHOTO_FROM_MOBILE, "false");
			setDefaultValue(ADD_DOC_FOLDERS_TO_REPO, "false");
			setDefaultValue(OPEN_DOC_FROM_OTHER_APP, "false");
			setDefaultValue(DELETE_LOCAL_ON_CHECKIN, "false");

			setDefaultValue(EMAIL_SERVICE_ENABLED, "true");

		} else {
			setDefaultValue(MOBILE_APP_ACCESS, "true");
			setDefaultValue(ADD_PHOTO_FROM_MOBILE, "true");
			setDefaultValue(ADD_DOC_FOLDERS_TO_REPO, "true");
			setDefaultValue(OPEN_DOC_FROM_OTHER_APP, "true");
			// Delete-on-checkin has no fixed default for an existing desktop; it takes the value
			// of delete-on-add. For example, a stored delete-on-add of "true" makes the default
			// here "true". This is why the block must follow super.load().
			setDefaultValue(
					DELETE_LOCAL_ON_CHECKIN,
					getDeleteLocalOnAdd() == true ? "true" : "false");

			setDefaultValue(EMAIL_SERVICE_ENABLED, "false");
		}

		// For all desktop configs except admin, the default application name
		// label property value of APPLICATION_NAME_LABELS is
		// equal to ID.applicationName
		if (getObjectId() != null && !getObjectId().equals("admin")) {
			// The admin desktop and a desktop with a null object ID get no default here. For
			// example, object ID "sales" gives the default label ID "sales.applicationName".
			setDefaultValue(APPLICATION_NAME_LABELS, getObjectId() + '.'
					+ APPLICATION_NAME);
		}

		// fall back to the showThumbnails value for showViewFilmstrip
		if (properties.getProperty(SHOW_VIEWFILMSTRIP) == null) {
			setShowViewFilmstrip(getBooleanPropertyValue(SHOW_THUMBNAILS));
		}

	}

	@Override
	protected Class getDataType(String key) {
		// Maps each key to the type its stored text represents. A key named in none of the
		// branches falls through to String, so a new boolean, integer or list property must be
		// added to the matching branch to be typed that way. The duplicate OPEN_DOC_FROM_OTHER_APP
		// test changes nothing.
		if (key.equals(ADD_DOC_FOLDERS_TO_REPO)
				|| key.equals(ADD_PHOTO_FROM_MOBILE)
				|| key.equals(ADD_WITH_ENTRY_TEMPLATE_ONLY)
				|| key.equals(CHECKOUT_ON_OPEN_DOC)
				|| key.equals(CULTURAL_COLLATION)
				|| key.equals(DELETE_EMAIL_ON_ADD)
				|| key.equals(DELETE_LOCAL_ON_ADD)
				|| key.equals(DELETE_LOCAL_ON_CHECKIN)
				|| key.equals(DELETE_LOCAL_ON_SAVE)
				|| key.equals(DISABLE_AUTOCOMPLETE)
				|| key.equals(ENABLE_PROP_MAPPING_FOR_ADD)
				|| key.equals(FILE_INTO_FOLDER)
				|| key.equals(MOBILE_APP_ACCESS)
				|| key.equals(OPEN_DOC_FROM_OTHER_APP)
				|| key.equals(PROMPT_CLOSING_OFFICE)
				|| key.equals(PROMPT_FOR_PROPERTIES_ON_ADD)
				|| key.equals(SEND_EMAIL_AS_LINK_ONLY)
				|| key.equals(SHOW_GLOBAL_TOOLBAR)
				|| key.equals(SHOW_SECURITY)
				|| key.equals(SHOW_SECURITY_INHERITANCE_UI)
				|| key.equals(OFFICE_BIDI_SUPPORT_FLAG)
				|| key.equals(SHOW_THUMBNAILS)
				|| key.equals(SUPPORT_WORKFLOW_NOTIFICATION)
				|| key.equals(SHOW_FIELD_HOVER_HELP) || key.equals(SHOW_STATUSBAR)
				|| key.equals(IS_VALID) || key.equals(IS_WARN)
				|| key.equals(ACCESS_CONTROL_ENABLED)
				|| key.equals(SHOW_VIEWFILMSTRIP)
				|| key.equals(PREVENT_CREATE_NEW_SEARCH)
				|| key.equals(PREVENT_CREATE_NEW_UNIFIED_SEARCH)
				|| key.equals(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING)
				|| key.equals(OPEN_DOC_FROM_OTHER_APP)
				|| key.equals(INDICATE_MANAGED_EMAIL_ON_ADD)
				|| key.equals(DISABLE_DOCUMENT_TYPE_FILTERING)
				|| key.equals(SHOW_DETAILS_RECENTLY_USED)
				|| key.equals(SHOW_NO_PREMISSIONS_WARNING)
				|| key.equals(HIDE_SEARCH_ACTIONS)
				|| key.equals(HIDE_SAVE_DOCUMENT)
				|| key.equals(ENABLE_FILE_TRACKING)
				|| key.equals(DELETE_LOCAL_COPY)
				|| key.equals(DELETE_LOCAL_COPY_RUNTIME_STATE)
				|| key.equals(OPEN_FILE)
				|| key.equals(OVER_WRITE_FILE)
				|| key.equals(OVER_WRITE_FILE_RUNTIME_STATE)
				|| key.equals(APPEND_PATH_COMPONENT)
				|| key.equals(DELETE_OPEN_DOCS_AFTER_CLOSE)
				|| key.equals(CHECKOUT_DOCUMENT_AFTER_ADD)
				|| key.equals(ENABLE_TIME_ZONE)
				|| key.equals(ENABLE_HIDE_TIME_PORTION)
				|| key.equals(CLOSE_TASK_PANE_ON_OPEN) || key.equals(SYNC_ENABLED) || key
					.equals(STREAMLINE_ENABLED) || key.equals(MOBILE_MAAS360_ENABLED)
				|| key.equals(SHARE_ENABLED) || key.equals(SHARE_MY_EMAIL_MODIFIABLE)
				|| key.equals(ENABLE_ALL_PLUGINS) || key.equals(EMAIL_SERVICE_ENABLED) 
				|| key.equals(FROM_EMAIL_MODIFIABLE) || key.equals(USE_FROM_EMAIL_AS_SENDER)) {
			return Boolean.class;
		} else if (key.equals(MAX_NUMBER_DOC_TO_ADD)
				|| key.equals(MAX_NUMBER_DOC_TO_MODIFY)
				|| key.equals(AUTHENTICATION_TYPE)
				|| key.equals(FILE_TRACKING_LOCATION)
				|| key.equals(EDIT_GROUP_ADD_BUTTON_SETTING)
				|| key.equals(MAX_CONVERSION_SIZE)
				|| key.equals(CONTROL_THRESHOLD)) {
			// FILE_TRACKING_LOCATION and AUTHENTICATION_TYPE are kept as integer text.
			// getFileTrackingLocation reads the first through getIntPropertyValue, and
			// getAuthenticationType parses the second with new Integer(...).
			return Integer.class;
		} else if (key.equals(APPLICATION_SPACE_LABELS)
				|| key.equals(MOBILE_FEATURES) || key.equals(FEATURES)
				|| key.equals(REPOSITORIES) || key.equals(SERVERS)
				|| key.equals(USER_ACTION_MACROS)
				|| key.equals(OFFICE_TEXT_DIRECTION)
				|| key.equals(DESKTOP_FEATURES)
				|| key.equals(TIME_ZONE_OFFSET)
				|| key.equals(OFFICE_CUSTOM_COMMANDS)
				|| key.equals(PLUGIN_IDS)) {
			return String[].class;
		}
		return String.class;
	}

	/**
	 * Returns the type of this object.
	 * 
	 * @return object type desktop
	 */
	public String getObjectType() {
		return "desktop";
	}

	/*
	 * Field: name access methods
	 */
	/**
	 * @return value of name
	 */
	public String getName() {
		return properties.getProperty(NAME);
	}

	/**
	 * @param name
	 *            value name
	 */
	public void setName(String name) {
		properties.setProperty(NAME, name);
	}

	/*
	 * Field: description access methods
	 */
	/**
	 * @return value of description
	 */
	public String getDescription() {
		return properties.getProperty(DESCRIPTION);
	}

	/**
	 * @param description
	 *            value to set
	 */
	public void setDescription(String description) {
		properties.setProperty(DESCRIPTION, description);
	}

	/*
	 * Field: default access methods
	 */
	/**
	 * @return value of default
	 */
	public String getDefault() {
		return properties.getProperty(IS_DEFAULT);
	}

	/**
	 * @param isDefault
	 *            value to set
	 */
	public void setDefault(String isDefault) {
		properties.setProperty(IS_DEFAULT, isDefault);
	}

	/*
	 * Field: fileIntoFolder access methods
	 */
	/**
	 * @return value of fileIntoFolder
	 */
	public boolean getFileIntoFolder() {
		return getBooleanPropertyValue(FILE_INTO_FOLDER);
	}

	/**
	 * @param fileIntoFolder
	 *            the fileIntoFolder to set
	 */
	public void setFileIntoFolder(boolean fileIntoFolder) {
		properties.setProperty(FILE_INTO_FOLDER, Boolean.toString(fileIntoFolder));
	}

	/*
	 * Field: showSecurity access methods
	 */
	/**
	 * @return value of showSecurity
	 */
	public boolean getShowSecurity() {
		return getBooleanPropertyValue(SHOW_SECURITY);
	}

	/**
	 * @param showSecurity
	 *            the showSecurity value to set
	 */
	public void setShowSecurity(boolean showSecurity) {
		properties.setProperty(SHOW_SECURITY, Boolean.toString(showSecurity));
	}

	/*
	 * Field: showSecurityInheritanceUI access methods
	 */
	/**
	 * @return value of showSecurityInheritanceUI
	 */
	public boolean getShowSecurityInheritanceUI() {
		return getBooleanPropertyValue(SHOW_SECURITY_INHERITANCE_UI);
	}

	/**
	 * @param showSecurityInheritanceUI
	 *            the showSecurityInheritanceUI value to set
	 * 
	 */
	public void setShowSecurityInheritanceUI(
			boolean showSecurityInheritanceUI) {
		properties.setProperty(SHOW_SECURITY_INHERITANCE_UI,
				Boolean.toString(showSecurityInheritanceUI));
	}

	/*
	 * Field: servers access methods
	 */
	/**
	 * @return Array of server IDs
	 */
	public String[] getServersId() {
		// List-valued properties like this one are stored as one string built by arrayToString and
		// split again by stringToArray.
		return stringToArray(properties.getProperty(SERVERS));
	}

	/**
	 * @param servers
	 *            array of serverIds
	 */
	public void setServersId(String[] servers) {
		// Joined into one string by arrayToString. getServersId splits it again.
		properties.setProperty(SERVERS, arrayToString(servers));
	}

	/*
	 * Field: assigned mobile features access methods
	 */
	/**
	 * @return Array of assigned feature IDs.
	 */
	public String[] getAssignedMobileFeaturesId() {
		return stringToArray(properties.getProperty(MOBILE_FEATURES));
	}

	/**
	 * @return Array of assigned mobile feature IDs
	 */
	public String[] getMobileFeaturesId() {
		// Returns the same value as getAssignedMobileFeaturesId.
		return stringToArray(properties.getProperty(MOBILE_FEATURES));
	}

	/**
	 * @param featureIds
	 *            array of feature ids
	 */
	public void setMobileFeaturesId(String[] featureIds) {
		properties.setProperty(MOBILE_FEATURES, arrayToString(featureIds));
	}

	/*
	 * Field: assigned office custom commands access methods
	 */
	/**
	 * @return Array of assigned command IDs.
	 */
	public String[] getOfficeCustomCommandsId() {
		return stringToArray(properties.getProperty(OFFICE_CUSTOM_COMMANDS));
	}

	/**
	 * @param commandIds
	 *            array of command ids
	 */
	public void setOfficeCustomCommandsId(String[] commandIds) {
		properties
				.setProperty(OFFICE_CUSTOM_COMMANDS, arrayToString(commandIds));
	}

	/*
	 * Field: assigned desktop features access methods
	 */
	/**
	 * @return Array of assigned feature IDs.
	 */
	public String[] getDesktopFeaturesIds() {
		return stringToArray(properties.getProperty(DESKTOP_FEATURES));
	}

	/**
	 * @param featureIds
	 *            array of feature ids
	 */
	public void setDesktopFeaturesIds(String[] featureIds) {
		properties.setProperty(DESKTOP_FEATURES, arrayToString(featureIds));
	}

	/*
	 * File: SyncEnabled access methods.
	 */
	/**
	 * @return Whether sync feature is enabled
	 */
	public boolean getSyncEnabled() {
		return getBooleanPropertyValue(SYNC_ENABLED);
	}

	/**
	 * @param syncEnabled
	 *            set whether sync is enabled
	 */
	public void setSyncEnabled(boolean syncEnabled) {
		properties.setProperty(SYNC_ENABLED, Boolean.toString(syncEnabled));
	}

	/*
	 * File: StreamlineEnabled access methods.
	 */
	/**
	 * @return Whether streamline feature is enabled
	 */
	public boolean getStreamlineEnabled() {
		return getBooleanPropertyValue(STREAMLINE_ENABLED);
	}

	/**
	 * @param streamlineEnabled
	 *            set whether streamline is enabled
	 */
	public void setStreamlineEnabled(boolean streamlineEnabled) {
		properties.setProperty(STREAMLINE_ENABLED,
				Boolean.toString(streamlineEnabled));
	}

	/*
	 * ShareEnabled access methods.
	 */
	/**
	 * @return whether share feature is enabled 
	 */
	public boolean getShareEnabled() {
		return getBooleanPropertyValue(SHARE_ENABLED);
	}

	/**
	 * @param enabled set whether share feature is enabled 
	 */
	public void setShareEnabled(boolean enabled) {
		properties.setProperty(SHARE_ENABLED, Boolean.toString(enabled));
	}

	/*
	 * ShareMyEmailModifiable access methods.
	 */
	/**
	 * @return whether email is modifiable in share 
	 */
	public boolean getShareMyEmailModifiable() {
		return getBooleanPropertyValue(SHARE_MY_EMAIL_MODIFIABLE);
	}

	/**
	 * @param enabled set whether email is modifiable in share 
	 */
	public void setShareMyEmailModifiable(boolean enabled) {
		properties.setProperty(SHARE_MY_EMAIL_MODIFIABLE, Boolean.toString(enabled));
	}

	/**
	 * Field: Share repository id access methods
	 * 
	 * @return id of repository used for share
	 */
	public String getShareRepositoryId() {
		return properties.getProperty(SHARE_REPOSITORY);
	}

	/**
	 * @param repositoryId id of repository used for share
	 */
	public void setShareRepositoryId(String repositoryId) {
		properties.setProperty(SHARE_REPOSITORY, repositoryId);
	}
	
	/**
	 * @return whether file sharing email service is enabled
	 */
	public boolean getEmailServiceEnabled() {
		// With no stored value, load() defaults this to true for new desktops and to false for
		// existing ones.
		return getBooleanPropertyValue(EMAIL_SERVICE_ENABLED);
	}

	/**
	 * set whether file sharing email service is enabled
	 * 
	 * @param emailServiceEnabled
	 */
	public void setEmailServiceEnabled(boolean emailServiceEnabled) {
		properties
				.setProperty(EMAIL_SERVICE_ENABLED, Boolean.toString(emailServiceEnabled));
	}
	
	/**
	 * @return whether FromEmailModifiable is enabled
	 */
	public boolean getFromEmailModifiable() {
		return getBooleanPropertyValue(FROM_EMAIL_MODIFIABLE);
	}

	/**
	 * set whether FromEmailModifiable is enabled
	 * 
	 * @param fromEmailModifiable
	 */
	public void setFromEmailModifiable(boolean fromEmailModifiable) {
		properties.setProperty(FROM_EMAIL_MODIFIABLE,
				Boolean.toString(fromEmailModifiable));
	}

	/**
	 * @return whether use of FromEmailAddressAsSender is enabled
	 */
	public boolean getUseFromEmailAsSender() {
		return getBooleanPropertyValue(USE_FROM_EMAIL_AS_SENDER);
	}

	/**
	 * set whether use of FromEmailAddressAsSender is enabled
	 * 
	 * @param useFromEmailAsSender
	 */
	public void setUseFromEmailAsSender(boolean useFromEmailAsSender) {
		properties.setProperty(USE_FROM_EMAIL_AS_SENDER,
				Boolean.toString(useFromEmailAsSender));
	}

	/**
	 * Field: repositories access methods
	 * 
	 * @return Array of repository IDs
	 */
	public String[] getRepositoriesId() {
		return stringToArray(properties.getProperty(REPOSITORIES));
	}

	/**
	 * @param repositories
	 *            array of repositoryIds
	 */
	public void setRepositoriesId(String[] repositories) {
		properties.setProperty(REPOSITORIES, arrayToString(repositories));
	}

	/**
	 * Field: menuPrefix access methods
	 * 
	 * @return prefix
	 */
	public String getMenuPrefix() {
		return properties.getProperty(MENU_PREFIX);
	}

	/**
	 * @param menuPrefix
	 *            prefix
	 */
	public void setMenuPrefix(String menuPrefix) {
		this.properties.setProperty(MENU_PREFIX, menuPrefix);
	}

	/**
	 * Field: helpUrl access methods
	 * 
	 * @return URL to online help
	 */
	public String getHelpUrl() {
		return properties.getProperty(HELP_URL);
	}

	/**
	 * @param helpUrl
	 *            URL to online help
	 */
	public void setHelpUrl(String helpUrl) {
		this.properties.setProperty(HELP_URL, helpUrl);
	}

	/**
	 * Field: KCHelpTaxonomy access methods
	 * 
	 * @return Search taxonomy for KC help
	 */
	public String getKCHelpTaxonomy() {
		return properties.getProperty(KC_HELP_TAXONOMY);
	}

	/**
	 * Field: KCHelpContext access methods
	 * 
	 * @return full context for KC help
	 */
	public String getKCHelpContext() {
		return properties.getProperty(KC_HELP_CONTEXT);
	}

	/**
	 * Field: KCHelpWelcomeFile access methods
	 * 
	 * @return welcome file for KC help
	 */
	public String getKCHelpWelcomeFile() {
		return properties.getProperty(KC_HELP_WELCOME_FILE);
	}

	/**
	 * Field: messageSearchUrl access methods
	 * 
	 * @return URL to message search
	 */
	public String getMessageSearchUrl() {
		return properties.getProperty(MESSAGE_SEARCH_URL);
	}

	/**
	 * @param messageSearchUrl
	 *            URL to message search
	 */
	public void setMessageSearchUrl(String messageSearchUrl) {
		this.properties.setProperty(MESSAGE_SEARCH_URL, messageSearchUrl);
	}

	/**
	 * Field: applicationName access methods
	 * 
	 * @return application name
	 */
	public String getApplicationName() {
		return properties.getProperty(APPLICATION_NAME);
	}

	/**
	 * @param applicationName
	 *            application name
	 */
	public void setApplicationName(String applicationName) {
		this.properties.setProperty(APPLICATION_NAME, applicationName);
	}

	/**
	 * Field: loginLogoUrl access methods
	 * 
	 * @return URL to login logo image
	 */
	public String getLoginLogoUrl() {
		return properties.getProperty(LOGIN_LOGO_URL);
	}

	/**
	 * @param loginLogoUrl
	 *            image URL or an empty string to revert to default
	 */
	public void setLoginLogoUrl(String loginLogoUrl) {
		this.properties.setProperty(LOGIN_LOGO_URL, loginLogoUrl);
	}

	/**
	 * Field: bannerLogoUrl access methods
	 * 
	 * @return URL to banner logo image
	 */
	public String getBannerLogoUrl() {
		return properties.getProperty(BANNER_LOGO_URL);
	}

	/**
	 * @param bannerLogoUrl
	 *            URL to banner logo image or an empty string to revert to
	 *            default
	 */
	public void setBannerLogoUrl(String bannerLogoUrl) {
		this.properties.setProperty(BANNER_LOGO_URL, bannerLogoUrl);
	}

	/**
	 * Field: loginInformationUrl access methods
	 * 
	 * @return URL to login information click through
	 */
	public String getLoginInformationUrl() {
		return properties.getProperty(LOGIN_INFORMATION_URL);
	}

	/**
	 * @param loginInformationUrl
	 *            URL or empty string to revert to default
	 */
	public void setLoginInformationUrl(String loginInformationUrl) {
		this.properties.setProperty(LOGIN_INFORMATION_URL, loginInformationUrl);
	}

	/**
	 * Field: passwordRulesUrl access methods
	 * 
	 * @return URL to password rules
	 */
	public String getPasswordRulesUrl() {
		return properties.getProperty(PASSWORD_RULES_URL);
	}

	/**
	 * @param passwordRulesUrl
	 *            URL or empty string to revert to default
	 */
	public void setPasswordRulesUrl(String passwordRulesUrl) {
		this.properties.setProperty(PASSWORD_RULES_URL, passwordRulesUrl);
	}

	/**
	 * Field: showFieldHoverHelp access methods
	 * 
	 * @return boolean
	 */
	public boolean isShowFieldHoverHelp() {
		return getBooleanPropertyValue(SHOW_FIELD_HOVER_HELP);
	}

	/**
	 * @param showFieldHoverHelp
	 */
	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		properties.setProperty(SHOW_FIELD_HOVER_HELP, Boolean.toString(showFieldHoverHelp));
	}

	/**
	 * Field: isValid access methods
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		return getBooleanPropertyValue(IS_VALID);
	}

	/**
	 * Set validation flag
	 * 
	 * @param value
	 */
	public void setValid(boolean value) {
		properties.setProperty(IS_VALID, Boolean.toString(value));
	}

	/**
	 * Field: isWarn access methods
	 * 
	 * @return boolean
	 */
	public boolean isWarning() {
		return getBooleanPropertyValue(IS_WARN);
	}

	/**
	 * Set isWarn flag.
	 * 
	 * @param value
	 */
	public void setWarning(boolean value) {
		properties.setProperty(IS_WARN, Boolean.toString(value));
	}

	/**
	 * Field: accessControlEnabled access methods
	 * 
	 * @return boolean
	 */
	public boolean isAccessControlEnabled() {
		return getBooleanPropertyValue(ACCESS_CONTROL_ENABLED);
	}

	/**
	 * @param accessControlEnabled
	 */
	public void setAccessControlEnabled(boolean accessControlEnabled) {
		properties.setProperty(ACCESS_CONTROL_ENABLED,
				Boolean.toString(accessControlEnabled));
	}

	/**
	 * @return collection of all ServerConfigs
	 */
	public Collection<ServerConfig> getServerList()
	{
		// Always loads under the fixed "navigator" prefix, unlike getServersList, which takes the
		// prefix from the caller.
		return getMap(ServerConfig.class, "navigator", getServersId()).values();
	}

	/**
	 * @return map of all ServerConfigs
	 */
	public Map<String, ServerConfig> getServerMap()
	{
		return getMap(ServerConfig.class, "navigator", getServersId());
	}

	/**
	 * @param serverId
	 * @return the ServerConfig object with matching identifier
	 */
	public ServerConfig getServer(final String serverId) {

		// Returns null when the lookup throws. The error is logged, not rethrown, so callers must
		// check for null.
		ServerConfig serverConfig = null;

		try {
			serverConfig = GlobalConfigHelper.getConfigInterface(getTenantId())
					.getServerConfig("navigator", serverId);
		} catch (Exception e) {
			// should not of happened
			AdminLogger.logError(DesktopConfig.class, "getServer",
					"unexpected error", e);
		}

		return serverConfig;
	}

	/**
	 * @return collection of all RepositoryConfigs
	 */
	public Collection<RepositoryConfig> getRepositoryList()
	{
		// Always loads under the fixed "navigator" prefix, unlike getRepositoriesList, which takes
		// the prefix from the caller.
		return getMap(RepositoryConfig.class, "navigator", getRepositoriesId()).values();
	}

	/**
	 * @return map of all RepositoryConfigs
	 */
	public Map<String, RepositoryConfig> getRepositoryMap()
	{
		return getMap(RepositoryConfig.class, "navigator", getRepositoriesId());
	}

	/**
	 * @param repositoryId
	 * @return the RepositoryConfig object with matching identifier
	 */
	public RepositoryConfig getRepository(final String repositoryId) {

		// Returns null when the lookup throws. The error is logged, not rethrown, so callers must
		// check for null.
		RepositoryConfig repositoryConfig = null;

		try {
			repositoryConfig = GlobalConfigHelper.getConfigInterface(
					getTenantId()).getRepositoryConfig("navigator", repositoryId);
		} catch (Exception e) {
			// should not of happened
			AdminLogger.logError(DesktopConfig.class, "getRepository",
					"unexpected error", e);
		}

		return repositoryConfig;
	}

	/**
	 * @param repositoryId
	 * @return true if this Desktop contains the provided repositoryId
	 */
	public boolean hasRepository(final String repositoryId) {

		// Matching ignores case, so "Repo1" and "repo1" count as the same ID. Null entries are
		// skipped, a null or empty ID list gives false, and a null repositoryId matches nothing.
		boolean found = false;

		String [] ids = getRepositoriesId();
		if ((ids == null) || (ids.length == 0))
			return found;

		for (String id : ids) {

			if ((id != null) && id.equalsIgnoreCase(repositoryId)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Field: defaultRepository access methods
	 * 
	 * @return ID for the default repository, null if there isn't one.
	 */
	public String getDefaultRepositoryId() {
		return properties.getProperty(DEFAULT_REPOSITORY);
	}

	/**
	 * @param repositoryId
	 *            default repository
	 */
	public void setDefaultRepositoryId(String repositoryId) {
		this.properties.setProperty(DEFAULT_REPOSITORY, repositoryId);
	}

	/**
	 * Field: additionalScript access methods
	 * 
	 * @return name of script to load
	 */
	public String getAdditionalScript() {
		return properties.getProperty(ADDITIONAL_SCRIPT);
	}

	/**
	 * @param scriptName
	 *            script name
	 */
	public void setAdditionalScript(String scriptName) {
		this.properties.setProperty(ADDITIONAL_SCRIPT, scriptName);
	}

	/**
	 * Field: additionalCss access methods
	 * 
	 * @return name of css to load
	 */
	public String getAdditionalCss() {
		return properties.getProperty(ADDITIONAL_CSS);
	}

	/**
	 * @param cssName
	 *            CSS name
	 */
	public void setAdditionalCss(String cssName) {
		this.properties.setProperty(ADDITIONAL_CSS, cssName);
	}

	/**
	 * Field: layout access methods
	 * 
	 * @return layout file
	 */
	public String getLayout() {
		return properties.getProperty(LAYOUT);
	}

	/**
	 * @param layout
	 *            layout file
	 */
	public void setLayout(String layout) {
		this.properties.setProperty(LAYOUT, layout);
	}

	/**
	 * Field: features access methods
	 * 
	 * @return Array of feature IDs.
	 */
	public String[] getFeatures() {
		return stringToArray(properties.getProperty(FEATURES));
	}

	/**
	 * @param features
	 *            array of feature ids
	 */
	public void setFeatures(String[] features) {
		properties.setProperty(FEATURES, arrayToString(features));
	}

	/**
	 * Field: defaultFeature access methods
	 * 
	 * @return ID of the default feature
	 */
	public String getDefaultFeature() {
		return properties.getProperty(DEFAULT_FEATURE);
	}

	/**
	 * @param defaultFeature
	 *            featureId to set.
	 */
	public void setDefaultFeature(String defaultFeature) {
		this.properties.setProperty(DEFAULT_FEATURE, defaultFeature);
	}

	/**
	 * Field: layoutLogFile access methods
	 * 
	 * @return layout log file
	 */
	public String getLayoutLogFile() {
		return properties.getProperty(LAYOUT_LOG_FILE);
	}

	/**
	 * @param logFile
	 *            name
	 */
	public void setLayoutLogFile(String logFile) {
		this.properties.setProperty(LAYOUT_LOG_FILE, logFile);
	}

	/**
	 * Field: bannerBackgroundColor access methods
	 * 
	 * @return banner background color in the HTML format "#rrggbb" (ex:
	 *         #ff870a)
	 */
	public String getBannerBackgroundColor() {
		return properties.getProperty(BANNER_BACKGROUND_COLOR);
	}

	/**
	 * @param layoutBannerColor
	 *            hex color (ie, #rrggbb format)
	 */
	public void setBannerBackgroundColor(String layoutBannerColor) {
		this.properties.setProperty(BANNER_BACKGROUND_COLOR, layoutBannerColor);
	}

	/**
	 * Field: bannerApplicationNameColor access methods
	 * 
	 * @return banner Application Name color in the HTML format "#rrggbb" (ex:
	 *         #ff870a)
	 */
	public String getBannerApplicationNameColor() {
		return properties.getProperty(BANNER_APPLICATION_NAME_COLOR);
	}

	/**
	 * @param bannerApplicationNameColor
	 *            hex color (ie, #rrggbb format)
	 */
	public void setBannerApplicationNameColor(String bannerApplicationNameColor) {
		this.properties.setProperty(BANNER_APPLICATION_NAME_COLOR,
				bannerApplicationNameColor);
	}

	/**
	 * Field: bannerMenuColor access methods
	 * 
	 * @return banner menu color in the HTML format "#rrggbb" (ex: #ff870a)
	 */
	public String getBannerMenuColor() {
		return properties.getProperty(BANNER_MENU_COLOR);
	}

	/**
	 * @param layoutBannerMenuColor
	 *            hex color (ie, #rrggbb format)
	 */
	public void setBannerMenuColor(String layoutBannerMenuColor) {
		this.properties.setProperty(BANNER_MENU_COLOR, layoutBannerMenuColor);
	}

	/**
	 * Field: teamspacesDefaultRepository access methods
	 * 
	 * @return teamspaces default repository
	 */
	public String getTeamspacesDefaultRepository() {
		return properties.getProperty(TEAMSPACES_DEFAULT_REPOSITORY);
	}

	/**
	 * @param defaultRepository
	 *            teamspaces default repository
	 */
	public void setTeamspacesDefaultRepository(String defaultRepository) {
		this.properties.setProperty(TEAMSPACES_DEFAULT_REPOSITORY,
				defaultRepository);
	}

	/*
	 * Field:workDefaultRepository access methods
	 */
	/**
	 * @return work default repository
	 */
	public String getWorkDefaultRepository() {
		return properties.getProperty(WORK_DEFAULT_REPOSITORY);
	}

	/**
	 * @param defaultRepository
	 *            work default repository
	 */
	public void setWorkDefaultRepository(String defaultRepository) {
		this.properties.setProperty(WORK_DEFAULT_REPOSITORY, defaultRepository);
	}

	/*
	 * Field: entryTemplatesDefaultRepository access methods
	 */
	/**
	 * @return entry templates default repository
	 */
	public String getEntryTemplatesDefaultRepository() {
		return properties.getProperty(ENTRY_TEMPLATES_DEFAULT_REPOSITORY);
	}

	/**
	 * @param defaultRepository
	 *            entry templates default repository
	 */
	public void setEntryTemplatesDefaultRepository(String defaultRepository) {
		this.properties.setProperty(ENTRY_TEMPLATES_DEFAULT_REPOSITORY,
				defaultRepository);
	}

	/*
	 * Field:otherFeaturesDefaultRepository access methods
	 */
	/**
	 * @return other features default repository
	 */
	public String getOtherFeaturesDefaultRepository() {
		return properties.getProperty(OTHER_FEATURES_DEFAULT_REPOSITORY);
	}

	/**
	 * @param defaultRepository
	 *            other features default repository
	 */
	public void setOtherFeaturesDefaultRepository(String defaultRepository) {
		this.properties.setProperty(OTHER_FEATURES_DEFAULT_REPOSITORY,
				defaultRepository);
	}

	/*
	 * Field: showThumbnails access methods
	 */
	/**
	 * @return show thumbnail option
	 */

	public boolean getShowThumbnails() {
		return getBooleanPropertyValue(SHOW_THUMBNAILS);
	}

	/**
	 * @param showThumbnails
	 *            the showThumbnails to set
	 */
	public void setShowThumbnails(boolean showThumbnails) {
		properties.setProperty(SHOW_THUMBNAILS, Boolean.toString(showThumbnails));
	}

	/**
	 * Field: showViewFilmstrip access methods
	 */

	public boolean getShowViewFilmstrip() {
		return getBooleanPropertyValue(SHOW_VIEWFILMSTRIP);
	}

	/**
	 * @param showViewFilmstrip
	 *            the showViewFilmstrip to set
	 */
	public void setShowViewFilmstrip(boolean showViewFilmstrip) {
		properties.setProperty(SHOW_VIEWFILMSTRIP, Boolean.toString(showViewFilmstrip));
	}

	/*
	 * Field: showGlobalToolbar access methods
	 */
	/**
	 * @return showGlobalToolbar option
	 */
	public boolean getShowGlobalToolbar() {
		return getBooleanPropertyValue(SHOW_GLOBAL_TOOLBAR);
	}

	/**
	 * @param showGlobalToolbar
	 *            the showGlobalToolbar to set
	 */
	public void setShowGlobalToolbar(boolean showGlobalToolbar) {
		properties
				.setProperty(SHOW_GLOBAL_TOOLBAR, Boolean.toString(showGlobalToolbar));
	}

	/*
	 * Field: actionHandler access methods
	 */
	/**
	 * @return the name of the action handler to be used by the desktop
	 */
	public String getActionHandler() {
		return properties.getProperty(ACTION_HANDLER);
	}

	/**
	 * @param actionHandler
	 *            the name of the action handler to be used by the desktop
	 */
	public void setActionHandler(String actionHandler) {
		properties.setProperty(ACTION_HANDLER, actionHandler);
	}

	/*
	 * Field: viewer access methods
	 */
	/**
	 * @return the name of the Viewer to be used by the desktop
	 */
	public String getViewer() {
		return properties.getProperty(VIEWER);
	}

	/**
	 * @param viewer
	 *            the name of the Viewer to be used by the desktop
	 */
	public void setViewer(String viewer) {
		properties.setProperty(VIEWER, viewer);
	}

	/*
	 * Field: theme access methods
	 */
	/**
	 * @return the name of the theme to be used by the desktop
	 */
	public String getTheme() {
		return properties.getProperty(THEME);
	}

	/**
	 * @param theme
	 *            the name of the theme to be used by the desktop
	 */
	public void setTheme(String theme) {
		properties.setProperty(THEME, theme);
	}

	/*
	 * Field: property access methods
	 */
	/**
	 * @return the value of a custom property to be used by the desktop
	 */
	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	/**
	 * @param appSpaceLabels
	 *            array of application space interface IDs
	 */
	public void setApplicationSpaceLabels(String[] appSpaceLabels) {
		properties.setProperty(APPLICATION_SPACE_LABELS,
				arrayToString(appSpaceLabels));
	}

	/**
	 * @return array of application space interface IDs
	 */
	public String[] getApplicationSpaceLabels() {
		return stringToArray(properties.getProperty(APPLICATION_SPACE_LABELS));
	}

	/**
	 * @param appNameLabels
	 */
	public void setApplicationNameLabels(String[] appNameLabels) {
		properties.setProperty(APPLICATION_NAME_LABELS,
				arrayToString(appNameLabels));
	}

	/**
	 * @return array of Application Name interface IDs
	 */
	public String[] getApplicationNameLabels() {
		return stringToArray(properties.getProperty(APPLICATION_NAME_LABELS));
	}

	/**
	 * @param type
	 * @param appName
	 * @param request
	 * @return collection
	 */
	public Collection getList(String type, String appName,
			HttpServletRequest request) {
		// type is compared with the property names: "repositories", "servers", "mobileFeatures",
		// "desktopFeatures" and "officeCustomCommands". "interfaceTexts" returns the
		// application-space labels. Any other value returns null, and a null type throws
		// NullPointerException.
		if (type.equals(REPOSITORIES)) {
			return getRepositoriesList(appName);
		}
		if (type.equals(SERVERS)) {
			return getServersList(appName);
		}
		if (type.equals(INTERFACETEXTS)) {
			return getApplicationSpaceLabelsList(appName);
		}
		if (type.equals(MOBILE_FEATURES)) {
			return getMobileFeatureList(appName);
		}
		if (type.equals(DESKTOP_FEATURES)) {
			return getDesktopFeatureList(appName);
		}
		if (type.equals(OFFICE_CUSTOM_COMMANDS)) {
			return getOfficeCustomCommandList(appName);
		}

		return null;
	}

	/**
	 * @param idPrefix
	 *            ID with the format navigator.admin, used for loading
	 * @return the list of MobileFeature in desktop
	 */
	public Collection<MobileFeatureConfig> getMobileFeatureList(String idPrefix) {
		// If any loaded feature reports isNew(), the whole list is reloaded from the shared
		// default prefix. The two sources are never mixed per feature. An empty ID list yields an
		// empty collection and no fallback.
		Collection<MobileFeatureConfig> features = getMap(
				MobileFeatureConfig.class, idPrefix, getMobileFeaturesId())
				.values();

		// check if need to load default MobileFeature
		for (MobileFeatureConfig config : features) {
			if (config.isNew()) {
				String default_prefix = "navigator.default.mobilefeature";

				features = getMap(MobileFeatureConfig.class,
						default_prefix, getMobileFeaturesId()).values();
				// Without this break, every further new item in the first collection would reload
				// the same default list again.
				break;
			}
		}

		return features;
	}

	/**
	 * @param idPrefix
	 *            ID with the format navigator.admin, used for loading
	 * @return the list of InterfaceTextConfig for the mobile features
	 */
	public Collection<InterfaceTextConfig> getFeatureLabelsList(String idPrefix) {
		// Uses the same ID list and gives the same result as getMobileFeatureLabelsList.
		return getMap(InterfaceTextConfig.class, idPrefix, getMobileFeaturesId()).values();
	}

	/**
	 * @param mobileConfig
	 * @param locale
	 * @return the display name
	 */
	public static String getLocalizedFeatureLabel(
			MobileFeatureConfig mobileConfig, Locale locale) {

		// Lookup order is the full locale string, then its first two characters, then the
		// feature's own name. For Locale.CANADA_FRENCH the keys tried are "fr_CA" and then "fr".
		// Only a config that is not new and has locale data can replace the name, and any
		// exception while loading it also yields the name. This overload reads through the static
		// Config; the overload below asks the given tenant.
		String label = mobileConfig.getName();
		String id = mobileConfig.getObjectId();

		InterfaceTextConfig config = null;
		try {
			config = Config.getInterfaceTextConfig("navigator", id);
		} catch (Exception e) {
			return label;
		}

		if (!config.isNew() && config.getLocaleData() != null) {
			InterfaceTextLocaleConfig localeConfig = config.getLocaleData();
			if (localeConfig.properties.get(locale.toString()) != null) {
				label = (String) localeConfig.properties.get(locale.toString());
			} else if (localeConfig.properties
					.get(locale.toString().substring(0, 2)) != null) {
				label = (String) localeConfig.properties.get(locale.toString()
						.substring(0, 2));
			}
		}

		return label;
	}

	/**
	 * @param tenantId
	 *            tenant identifier
	 * @param mobileConfig
	 * @param locale
	 * @return the display name
	 */
	public static String getLocalizedFeatureLabel(
			String tenantId,
			MobileFeatureConfig mobileConfig, Locale locale) {

		// Uses the same lookup order and fallbacks as the overload above, but the interface text
		// comes from the configuration of the given tenant.
		String label = mobileConfig.getName();
		String id = mobileConfig.getObjectId();

		InterfaceTextConfig config = null;
		try {
			config = GlobalConfigHelper.getConfigInterface(tenantId)
					.getInterfaceTextConfig("navigator", id);
		} catch (Exception e) {
			return label;
		}

		if (!config.isNew() && config.getLocaleData() != null) {
			InterfaceTextLocaleConfig localeConfig = config.getLocaleData();
			if (localeConfig.properties.get(locale.toString()) != null) {
				label = (String) localeConfig.properties.get(locale.toString());
			} else if (localeConfig.properties
					.get(locale.toString().substring(0, 2)) != null) {
				label = (String) localeConfig.properties.get(locale.toString()
						.substring(0, 2));
			}
		}

		return label;
	}

	/**
	 * @param idPrefix
	 *            ID with the format navigator.admin, used for loading
	 * @return the list of OfficeCustomCommands in desktop
	 */
	public Collection<OfficeCustomCommandConfig> getOfficeCustomCommandList(
			String idPrefix) {
		// Uses the same all-or-nothing fallback as getMobileFeatureList. The default prefix here
		// is "navigator.default", without the ".mobilefeature" suffix.
		Collection<OfficeCustomCommandConfig> commands = getMap(
				OfficeCustomCommandConfig.class, idPrefix,
				getOfficeCustomCommandsId()).values();

		for (OfficeCustomCommandConfig config : commands) {
			if (config.isNew()) {
				String default_prefix = "navigator.default";
				commands = getMap(OfficeCustomCommandConfig.class,
						default_prefix, getOfficeCustomCommandsId()).values();
				break;
			}
		}

		return commands;
	}

	/**
	 * @return officeBidiSupportFlag
	 */
	public boolean getOfficeBidiSupportFlag() {
		return getBooleanPropertyValue(OFFICE_BIDI_SUPPORT_FLAG);
	}

	/**
	 * @param value
	 */
	public void setOfficeBidiSupportFlag(boolean value) {
		properties
				.setProperty(OFFICE_BIDI_SUPPORT_FLAG, Boolean.toString(value));
	}

	/**
	 * 
	 * @return officeTextDirection
	 */
	public String getOfficeTextDirection() {
		return properties.getProperty(OFFICE_TEXT_DIRECTION);
	}

	/**
	 * set officeTextDirection
	 * 
	 * @param value
	 */
	public void setOfficeTextDirection(String value) {
		properties.setProperty(OFFICE_TEXT_DIRECTION, value);
	}

	/**
	 * @param idPrefix
	 *            ID with the format navigator.admin, used for loading
	 * @return a list of RepositoryConfig objects
	 */
	public Collection<RepositoryConfig> getRepositoriesList(String idPrefix) {
		return getMap(RepositoryConfig.class, idPrefix, getRepositoriesId()).values();
	}

	/**
	 * @param idPrefix
	 *            ID with the format navigator.admin, used for loading
	 * @return a list of ServerConfig objects
	 */
	public Collection<ServerConfig> getServersList(String idPrefix) {
		return getMap(ServerConfig.class, idPrefix, getServersId()).values();
	}

	/**
	 * @param idPrefix
	 *            ID with the format navigator.admin, used for loading
	 * @return a list of InterfaceTextConfig objects
	 */
	public Collection<InterfaceTextConfig> getApplicationSpaceLabelsList(
			String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix,
				getApplicationSpaceLabels()).values();
	}

	/**
	 * @param idPrefix
	 * @return the array collection of InterfaceTextConfig
	 */
	public Collection<InterfaceTextConfig> getApplicationNameLabelsList(
			String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix,
				getApplicationNameLabels()).values();
	}

	/**
	 * @param idPrefix
	 *            ID used for loading
	 * @return the list of InterfaceTextConfig objects
	 */
	public Collection<InterfaceTextConfig> getMobileFeatureLabelsList(
			String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix,
				getMobileFeaturesId()).values();
	}

	/**
	 * @param idPrefix
	 *            ID used for loading
	 * @return the list of InterfaceTextLocaleConfig objects
	 */
	public Collection<InterfaceTextLocaleConfig> getApplicationSpaceLabelsLocaleList(
			String idPrefix) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix,
				getApplicationSpaceLabels()).values();
	}

	/**
	 * @param idPrefix
	 *            ID used for loading
	 * @return the list of InterfaceTextLocaleConfig objects
	 */
	public Collection<InterfaceTextLocaleConfig> getMobileFeatureLabelsLocaleList(
			String idPrefix) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix,
				getMobileFeaturesId()).values();
	}

	/**
	 * @param idPrefix
	 * @return the array collection of InterfaceTextLocaleConfig
	 */
	public Collection<InterfaceTextLocaleConfig> getApplicationNameLabelsLocaleList(
			String idPrefix) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix,
				getApplicationNameLabels()).values();
	}

	/**
	 * @param list
	 * @param repositoryId
	 * @param appSpace
	 * @param locale
	 * 
	 * @return the application space label
	 */
	public static String getLocalizedAppSpaceLabel(
			Collection<InterfaceTextConfig> list, String repositoryId,
			String appSpace, Locale locale) {
		// Returns appSpace itself when no item matches both the repository ID and the label key,
		// and the first match wins. Both comparisons are case-sensitive and call equals on the
		// item's own values. Every item must therefore carry a non-null repository ID and label
		// key, and a matching item must have locale data.
		String label = appSpace;

		for (InterfaceTextConfig itConfig : list) {
			if (itConfig.getRepositoryId().equals(repositoryId)
					&& itConfig.getLabelKey().equals(appSpace)) {

				InterfaceTextLocaleConfig localeConfig = itConfig
						.getLocaleData();
				label = localeConfig.getLabel(locale);
				break;
			}
		}

		return label;
	}

	/**
	 * @see com.ibm.ecm.configuration.ConfigurationObject#delete()
	 */
	public void delete() {
		// Cleanup runs in this order: access config, unshared application-space texts,
		// mobile-feature and application-name texts, mobile features, desktop features, and only
		// then super.delete(). Every lookup before the base delete reads this desktop's own ID
		// lists, so super.delete() must stay last. getIdPrefix() serves as the application name
		// for every lookup below.
		String appName = getIdPrefix();

		// delete DesktopAccessConfig;
		try {
			// A ConfigurationException or MissingValueException here means the desktop has no
			// access config and is ignored. Any other exception propagates and stops the delete
			// before anything else is removed.
			DesktopAccessConfig desktopAccessConfig = GlobalConfigHelper
					.getConfigInterface(getTenantId()).getDesktopAccessConfig(appName,
							getObjectId());

			if (desktopAccessConfig != null) {
				desktopAccessConfig.delete();
			}
		} catch (ConfigurationException e) {
			// Do nothing - desktop does not have access config
		} catch (MissingValueException e) {
			// Do nothing - desktop does not have access config
		}

		// delete the application space interface texts

		String[] applicationspaceIds = getApplicationSpaceLabels();
		// Application-space texts can be shared, so an ID is deleted only if no other desktop of
		// the same application lists it. For example, if this desktop has [a, b] and another has
		// [b], only a is deleted. A null or empty ID list skips this step.
		if (applicationspaceIds != null && applicationspaceIds.length > 0) {
			List<String> nobodyUseTheseIds = new ArrayList<String>();
			// interface text won't be deleted if referred by other desktop.
			try {
				Collection<DesktopConfig> desktopCollection = GlobalConfigHelper
						.getConfigInterface(getTenantId()).getApplicationConfig(
								appName).getDesktopList();
				for (String id : applicationspaceIds) {
					boolean found = false;
					// The application's desktop list includes this desktop itself, so the loop
					// skips it by object ID. Without that check, every ID would count as in use
					// and nothing would be deleted.
					for (DesktopConfig desktop : desktopCollection) {
						// exclude this desktop
						if (!getObjectId().equals(desktop.getObjectId())) {

							// check if interface texts are associated to
							// other desktop.
							found = findApplicationSpaceLabels(id,
									desktop.getApplicationSpaceLabels());
							if (found) {
								break;
							}
						}
					}
					// deleting it only when nobody is using those interface
					// texts
					if (!found) {
						nobodyUseTheseIds.add(id);
					}
				}
				// delete InterfaceTextConfigs which are not used by other
				// desktops.;
				if (!nobodyUseTheseIds.isEmpty()) {
					// The same unshared IDs are passed to both lookups, so base texts and their
					// locale texts are deleted for the same set.
					String[] interfaceIds = new String[nobodyUseTheseIds
							.size()];
					nobodyUseTheseIds.toArray(interfaceIds);
					deleteInterfaceTextAndLocale(
							getMap(InterfaceTextConfig.class, appName,
									interfaceIds, true)
									.values(),
							getMap(InterfaceTextLocaleConfig.class, appName,
									interfaceIds, true)
									.values());
				}
			} catch (Exception e) {
				// Any failure while checking sharing or deleting these texts is only logged. The
				// remaining cleanup steps and the base delete still run, so some application-space
				// texts may stay behind.
				AdminLogger.logError(DesktopConfig.class, "delete",
						"unexpected error", e);
			}
		}

		// Mobile-feature and application-name texts are deleted without the sharing check used for
		// application-space texts.
		deleteInterfaceTextAndLocale(getMobileFeatureLabelsList(appName),
				getMobileFeatureLabelsLocaleList(appName));

		deleteInterfaceTextAndLocale(getApplicationNameLabelsList(appName),
				getApplicationNameLabelsLocaleList(appName));

		Collection<MobileFeatureConfig> mobileFeatures = getMobileFeatureList(appName);
		if (!mobileFeatures.isEmpty()) {
			for (MobileFeatureConfig mobileFeature : mobileFeatures) {
				mobileFeature.delete();
			}
		}

		// get desktop feature list, and delete them
		Collection<DesktopFeatureConfig> desktopFeatures = getDesktopFeatureList(appName);
		if (!desktopFeatures.isEmpty()) {
			for (DesktopFeatureConfig desktopFeature : desktopFeatures) {
				desktopFeature.delete();
			}
		}

		// Stays last, after every lookup that reads this desktop's properties.
		super.delete();
	}

	/**
	 * @param id
	 * @param applicationspaceLabels
	 * @return true if find the id from the applicationspaceLabels
	 */
	private boolean findApplicationSpaceLabels(String id,
			String[] applicationspaceLabels) {
		// Uses an exact, case-sensitive match. A null or empty array gives false.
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

	/**
	 * delete InterfaceTextConfigs and InterfaceTextLocaleConfigs
	 */
	private void deleteInterfaceTextAndLocale(
			Collection<InterfaceTextConfig> interfaceTexts,
			Collection<InterfaceTextLocaleConfig> interfaceTextLocales) {
		// Both collections must be non-null. Base texts are deleted before their locale texts.
		if (!interfaceTexts.isEmpty()) {
			for (InterfaceTextConfig interfaceText : interfaceTexts) {
				interfaceText.delete();
			}
		}

		if (!interfaceTextLocales.isEmpty()) {
			for (InterfaceTextLocaleConfig interfaceTextLocale : interfaceTextLocales) {
				interfaceTextLocale.delete();
			}
		}
	}

	/**
	 * Export desktop related interface text configurations.
	 * 
	 * @param appName
	 * @param osw
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void exportInterfaceText(String appName, OutputStreamWriter osw)
			throws IOException, FileNotFoundException {
		// Writes in a fixed order: application-space texts and their locale texts,
		// application-name texts and theirs, then mobile-feature texts and theirs. Each base and
		// locale pair is built from the same ID list, so their entries correspond.
		Collection<InterfaceTextConfig> interfaceTexts = getApplicationSpaceLabelsList(appName);
		writeConfigurationToFile(osw, interfaceTexts);

		Collection<InterfaceTextLocaleConfig> interfaceTextLocales = getApplicationSpaceLabelsLocaleList(appName);
		writeConfigurationToFile(osw, interfaceTextLocales);

		Collection<InterfaceTextConfig> ApplicationNameinterfaceTexts = getApplicationNameLabelsList(appName);
		writeConfigurationToFile(osw, ApplicationNameinterfaceTexts);

		Collection<InterfaceTextLocaleConfig> ApplicationNameinterfaceTextLocales = getApplicationNameLabelsLocaleList(appName);
		writeConfigurationToFile(osw, ApplicationNameinterfaceTextLocales);

		interfaceTexts = getMobileFeatureLabelsList(appName);
		writeConfigurationToFile(osw, interfaceTexts);

		interfaceTextLocales = getMobileFeatureLabelsLocaleList(appName);
		writeConfigurationToFile(osw, interfaceTextLocales);
	}

	/**
	 * Export desktop related mobile feature configurations.
	 * 
	 * @param appName
	 * @param osw
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void exportMobileFeature(String appName, OutputStreamWriter osw)
			throws IOException, FileNotFoundException {
		Collection<MobileFeatureConfig> mobileFeatures = getMobileFeatureList(appName);
		writeConfigurationToFile(osw, mobileFeatures);
	}

	/**
	 * Export desktop related desktop feature configurations.
	 * 
	 * @param appName
	 * @param osw
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void exportDesktopFeatures(String appName, OutputStreamWriter osw)
			throws IOException, FileNotFoundException {
		Collection<DesktopFeatureConfig> desktopFeatures = getDesktopFeatureList(appName);
		writeConfigurationToFile(osw, desktopFeatures);
	}

	/**
	 * Export desktop related access controls if access control is enabled,
	 * the desktop uses repository authentication and its default repository
	 * is one of its repositories
	 * 
	 * @param appName
	 * @param osw
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void exportSecurity(String appName, OutputStreamWriter osw)
			throws IOException, FileNotFoundException {
		// export desktop access configs
		if (isAccessControlEnabled()) {
			// Resolves the type the same way as getAuthenticationType. Unparsable stored text
			// means CONTAINER. With no stored value, admin gets CONTAINER and every other desktop
			// gets REPOSITORY.
			Constants.AuthenticationType authType = Constants.AuthenticationType.CONTAINER;
			if (properties.getProperty(AUTHENTICATION_TYPE) != null) {
				try {
					// NumberFormatException from non-numeric text ends in the catch below.
					authType = Constants.AuthenticationType
							.getEnum(new Integer(properties
									.getProperty(AUTHENTICATION_TYPE)));
				} catch (Exception e) {
					authType = Constants.AuthenticationType.CONTAINER;
				}
			} else {
				// default for admin is CONTAINER
				if (getObjectId() != null
						&& getObjectId().equals("admin")) {
					authType = Constants.AuthenticationType.CONTAINER;
				} else {
					authType = Constants.AuthenticationType.REPOSITORY;
				}
			}

			// export access control only for repository authentication when
			// the default repository belongs to this desktop
			boolean find = false;
			// Access configs are written only for repository authentication, and only when the
			// default repository is one of this desktop's repositories. The match ignores case, so
			// "Repo1" matches "repo1". A null default repository matches none.
			if (authType == Constants.AuthenticationType.REPOSITORY) {
				for (String id : getRepositoriesId()) {
					if (id.equalsIgnoreCase(getDefaultRepositoryId())) {
						find = true;
						break;
					}
				}
				if (find) {
					// Looks up only this desktop's own object ID under the given application name.
					Collection<DesktopAccessConfig> accessList = getMap(
							DesktopAccessConfig.class, appName,
							new String[] { getObjectId() }, true).values();
					writeConfigurationToFile(osw, accessList);
				}
			}
		}
	}

	/**
	 * set support workflow notification
	 * 
	 * @param supportNotification
	 */
	public void setSupportWorkflowNotification(boolean supportNotification) {
		properties.setProperty(SUPPORT_WORKFLOW_NOTIFICATION,
				Boolean.toString(supportNotification));

	}

	/**
	 * @return boolean
	 */
	public boolean getSupportWorkflowNotification() {
		return getBooleanPropertyValue(SUPPORT_WORKFLOW_NOTIFICATION);
	}

	/**
	 * set prevent create new search
	 * 
	 * @param preventCreateNewSearch
	 */
	public void setPreventCreateNewSearch(boolean preventCreateNewSearch) {
		properties.setProperty(PREVENT_CREATE_NEW_SEARCH, Boolean.toString(preventCreateNewSearch));
	}

	/**
	 * @return PreventCreateNewSearch
	 */
	public boolean getPreventCreateNewSearch() {
		return getBooleanPropertyValue(PREVENT_CREATE_NEW_SEARCH);
	}

	/**
	 * set prevent create new unified search
	 * 
	 * @param preventCreateNewUnifiedSearch
	 */
	public void setPreventCreateNewUnifiedSearch(boolean preventCreateNewUnifiedSearch) {
		properties.setProperty(PREVENT_CREATE_NEW_UNIFIED_SEARCH,
				Boolean.toString(preventCreateNewUnifiedSearch));
	}

	/**
	 * @return PreventCreateNewUnifiedSearch
	 */
	public boolean getPreventCreateNewUnifiedSearch() {
		return getBooleanPropertyValue(PREVENT_CREATE_NEW_UNIFIED_SEARCH);
	}

	/**
	 * @param hideEntryTemplateNotFoundWarning
	 */
	public void setHideEntryTemplateNotFoundWarning(boolean hideEntryTemplateNotFoundWarning) {
		properties.setProperty(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING,
				Boolean.toString(hideEntryTemplateNotFoundWarning));
	}

	/**
	 * @return HideEntryTemplateNotFoundWarning
	 */
	public boolean getHideEntryTemplateNotFoundWarning() {
		return getBooleanPropertyValue(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING);
	}
	
	/**
	 * @param maxNumberDocToAdd
	 *            maximum number of documents to add
	 */
	public void setMaxNumberDocToAdd(int maxNumberDocToAdd) {
		properties.setProperty(MAX_NUMBER_DOC_TO_ADD, Integer.toString(maxNumberDocToAdd));
	}

	/**
	 * @return int representing maximum number of documents to add
	 */
	public int getMaxNumberDocToAdd() {
		// Read as an int, as getDataType types this key. defaultsMap supplies "50".
		return getIntPropertyValue(MAX_NUMBER_DOC_TO_ADD);
	}

	/**
	 * @param controlThreshold
	 *            maximum number of documents allowed to be selected
	 */
	public void setControlThreshold(int controlThreshold) {
		properties.setProperty(CONTROL_THRESHOLD, Integer.toString(controlThreshold));
	}

	/**
	 * @return int representing maximum number of documents allowed to be
	 *         selected
	 */
	public int getControlThreshold() {
		// Read as an int. defaultsMap supplies "50".
		return getIntPropertyValue(CONTROL_THRESHOLD);
	}

	/**
	 * @param maxConversionSize
	 *            maximum conversion size
	 */
	public void setMaxConversionSize(int maxConversionSize) {
		properties.setProperty(MAX_CONVERSION_SIZE, Integer.toString(maxConversionSize));
	}

	/**
	 * @return int representing maximum conversion size
	 */
	public int getMaxConversionSize() {
		// Read as an int. defaultsMap supplies "200".
		return getIntPropertyValue(MAX_CONVERSION_SIZE);
	}

	/**
	 * @param maxNumberDocToModify
	 *            maximum number of documents to modify
	 */
	public void setMaxNumberDocToModify(int maxNumberDocToModify) {
		properties.setProperty(MAX_NUMBER_DOC_TO_MODIFY,
				Integer.toString(maxNumberDocToModify));
	}

	/**
	 * @return int representing maximum number of documents to modify
	 */
	public int getMaxNumberDocToModify() {
		// Read as an int. defaultsMap supplies "50".
		return getIntPropertyValue(MAX_NUMBER_DOC_TO_MODIFY);
	}

	/**
	 * @return boolean disable auto complete option
	 */
	public boolean getDisableAutocomplete() {
		return getBooleanPropertyValue(DISABLE_AUTOCOMPLETE);
	}

	/**
	 * 
	 * @param disableAutocomplete
	 *            value to set
	 */
	public void setDisableAutocomplete(boolean disableAutocomplete) {
		properties.setProperty(DISABLE_AUTOCOMPLETE,
				Boolean.toString(disableAutocomplete));
	}

	/**
	 * @return boolean cultural collation option
	 */
	public boolean getCulturalCollation() {
		return getBooleanPropertyValue(CULTURAL_COLLATION);
	}

	/**
	 * @param culturalCollation
	 *            value to set
	 */
	public void setCulturalCollation(boolean culturalCollation) {
		properties.setProperty(CULTURAL_COLLATION,
				Boolean.toString(culturalCollation));
	}

	/**
	 * @return boolean enable file tracking option
	 */
	public boolean getEnableFileTracking() {
		return getBooleanPropertyValue(ENABLE_FILE_TRACKING);
	}

	/**
	 * 
	 * @param value
	 *            value to set
	 */
	public void setEnableFileTracking(boolean value) {
		properties.setProperty(ENABLE_FILE_TRACKING, Boolean.toString(value));
	}

	/**
	 * @param value
	 *            value to set
	 */
	public void setTimeZoneEnabled(boolean value) {
		properties.setProperty(ENABLE_TIME_ZONE, Boolean.toString(value));
	}

	/**
	 * @return boolean enable time zone option
	 */
	public boolean getTimeZoneEnabled() {
		return getBooleanPropertyValue(ENABLE_TIME_ZONE);
	}

	/**
	 * @param value
	 *            value to set
	 */
	public void setTimeZoneUTCOffset(String value) {
		properties.setProperty(TIME_ZONE_OFFSET, value);
	}

	/**
	 * @return String time zone offset
	 */
	public String getTimeZoneUTCOffset() {
		// Reads through getPropertyValue, unlike the other string getters here, which read
		// properties directly. defaultsMap lists "99" for this key.
		return getPropertyValue(TIME_ZONE_OFFSET);
	}

	/**
	 * @param value
	 *            value to set
	 */
	public void setEnableHideTimePortion(boolean value) {
		properties.setProperty(ENABLE_HIDE_TIME_PORTION, Boolean.toString(value));
	}

	/**
	 * @return boolean enable hide time portion
	 */
	public boolean getEnableHideTimePortion() {
		return getBooleanPropertyValue(ENABLE_HIDE_TIME_PORTION);
	}

	/**
	 * 
	 * @return loc FileTrackingLocation
	 */
	public FileTrackingLocation getFileTrackingLocation() {
		// The stored text must parse as the integer that fromValue maps back to a location.
		// getDataType types this key as Integer.
		return FileTrackingLocation.fromValue(getIntPropertyValue(FILE_TRACKING_LOCATION));
	}

	/**
	 * @param loc
	 *            FileTrackingLocation
	 */
	public void setFileTrackingLocation(FileTrackingLocation loc) {
		// Whatever loc.toString() yields is the text getFileTrackingLocation later reads as an
		// integer.
		properties.setProperty(FILE_TRACKING_LOCATION, loc.toString());
	}

	/**
	 * @return String qualified path
	 */
	public String getQualifiedPath() {
		return properties.getProperty(QUALIFIED_PATH);
	}

	/**
	 * @param value string value to set
	 */
	public void setQualifiedPath(String value) {
		properties.setProperty(QUALIFIED_PATH, value);
	}

	/**
	 * @return String environment variable
	 */
	public String getEnvironmentVariable() {
		return properties.getProperty(ENVIRONMENT_VARIABLE);
	}

	/**
	 * @param value string value to set
	 */
	public void setEnvironmentVariable(String value) {
		properties.setProperty(ENVIRONMENT_VARIABLE, value);
	}

	/**
	 * @return boolean append path component option
	 */
	public boolean getAppendPathComponent() {
		return getBooleanPropertyValue(APPEND_PATH_COMPONENT);
	}

	/**
	 * @param value to set
	 */
	public void setAppendPathComponentlCopy(boolean value) {
		properties.setProperty(APPEND_PATH_COMPONENT, Boolean.toString(value));
	}

	/**
	 * @return boolean overwrite file option
	 */
	public boolean getOverWriteFile() {
		return getBooleanPropertyValue(OVER_WRITE_FILE);
	}

	/**
	 * @param value to set
	 */
	public void setOverWriteFile(boolean value) {
		properties.setProperty(OVER_WRITE_FILE, Boolean.toString(value));
	}

	/**
	 * @return boolean overwrite file option runtime state
	 */
	public boolean getOverWriteFileRuntimeState() {
		return getBooleanPropertyValue(OVER_WRITE_FILE_RUNTIME_STATE);
	}

	/**
	 * @param value to set
	 */
	public void setOverWriteFileRuntimeState(boolean value) {
		properties.setProperty(OVER_WRITE_FILE_RUNTIME_STATE, Boolean.toString(value));
	}

	/**
	 * @return boolean delete local copy option
	 */
	public boolean getDeleteLocalCopy() {
		return getBooleanPropertyValue(DELETE_LOCAL_COPY);
	}

	/**
	 * @param value to set
	 */
	public void setDeleteLocalCopy(boolean value) {
		properties.setProperty(DELETE_LOCAL_COPY, Boolean.toString(value));
	}

	/**
	 * @return boolean delete local copy option runtime state
	 */
	public boolean getDeleteLocalCopyRuntimeState() {
		return getBooleanPropertyValue(DELETE_LOCAL_COPY_RUNTIME_STATE);
	}

	/**
	 * @param value to set
	 */
	public void setDeleteLocalCopyRuntimeState(boolean value) {
		properties.setProperty(DELETE_LOCAL_COPY_RUNTIME_STATE, Boolean.toString(value));
	}

	/**
	 * @return boolean open file option
	 */
	public boolean getOpenFile() {
		return getBooleanPropertyValue(OPEN_FILE);
	}

	/**
	 * @param value to set
	 */
	public void setOpenFile(boolean value) {
		properties.setProperty(OPEN_FILE, Boolean.toString(value));
	}

	/**
	 * @return boolean checkout on open option
	 */
	public boolean getCheckoutOnOpenDoc() {
		return getBooleanPropertyValue(CHECKOUT_ON_OPEN_DOC);
	}

	/**
	 * @param value to set
	 */
	public void setCheckoutOnOpenDoc(boolean value) {
		properties.setProperty(CHECKOUT_ON_OPEN_DOC, Boolean.toString(value));
	}

	/**
	 * @return boolean prompt if close office with checked out doc option
	 */
	public boolean getPromptCloseOfficeIfDocCheckout() {
		return getBooleanPropertyValue(PROMPT_CLOSING_OFFICE);
	}

	/**
	 * @param value to set
	 */
	public void setPromptCloseOfficeIfDocCheckout(boolean value) {
		properties.setProperty(PROMPT_CLOSING_OFFICE, Boolean.toString(value));
	}

	/**
	 * @return boolean delete on add option
	 */
	public boolean getDeleteLocalOnAdd() {
		return getBooleanPropertyValue(DELETE_LOCAL_ON_ADD);
	}

	/**
	 * @param value to set
	 */
	public void setDeleteLocalOnAdd(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_ADD, Boolean.toString(value));
	}

	/**
	 * @return boolean delete on checkin option
	 */
	public boolean getDeleteLocalOnCheckin() {
		// For an existing desktop with no stored value, load() defaults this to the delete-on-add
		// setting.
		return getBooleanPropertyValue(DELETE_LOCAL_ON_CHECKIN);
	}

	/**
	 * @param value to set
	 */
	public void setDeleteLocalOnCheckin(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_CHECKIN, Boolean.toString(value));
	}

	/**
	 * @return boolean delete on save option
	 */
	public boolean getDeleteLocalOnSave() {
		return getBooleanPropertyValue(DELETE_LOCAL_ON_SAVE);
	}

	/**
	 * @param value to set
	 */
	public void setDeleteLocalOnSave(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_SAVE, Boolean.toString(value));
	}

	/**
	 * @return boolean add with template only option
	 */
	public boolean getAddWithEntryTemplateOnly() {
		return getBooleanPropertyValue(ADD_WITH_ENTRY_TEMPLATE_ONLY);
	}

	/**
	 * @param value to set
	 */
	public void setAddWithEntryTemplateOnly(boolean value) {
		properties
				.setProperty(ADD_WITH_ENTRY_TEMPLATE_ONLY, Boolean.toString(value));
	}

	/**
	 * @return boolean prompt for properties on add option
	 */
	public boolean getPromptForPropsOnAdd() {
		return getBooleanPropertyValue(PROMPT_FOR_PROPERTIES_ON_ADD);
	}

	/**
	 * @param value to set
	 */
	public void setPromptForPropsOnAdd(boolean value) {
		properties.setProperty(PROMPT_FOR_PROPERTIES_ON_ADD,
				Boolean.toString(value));
	}

	/**
	 * @return boolean delete email on add option
	 */
	public boolean getDeleteEmailOnAdd() {
		return getBooleanPropertyValue(DELETE_EMAIL_ON_ADD);
	}

	/**
	 * @param value to set
	 */
	public void setDeleteEmailOnAdd(boolean value) {
		properties.setProperty(DELETE_EMAIL_ON_ADD, Boolean.toString(value));
	}

	/**
	 * @return boolean indicate managed email on add option
	 */
	public boolean getIndicateManagedEmailOnAdd() {
		return getBooleanPropertyValue(INDICATE_MANAGED_EMAIL_ON_ADD);
	}

	/**
	 * @param value to set
	 */
	public void setIndicateManagedEmailOnAdd(boolean value) {
		properties.setProperty(INDICATE_MANAGED_EMAIL_ON_ADD,
				Boolean.toString(value));
	}

	/** @return boolean send as link only option
	 */
	public boolean getSendEmailAsLinkOnly() {
		return getBooleanPropertyValue(SEND_EMAIL_AS_LINK_ONLY);
	}

	/**
	 * @param value to set
	 */
	public void setSendEmailAsLinkOnly(boolean value) {
		properties.setProperty(SEND_EMAIL_AS_LINK_ONLY, Boolean.toString(value));
	}

	/**
	 * @return  boolean prop mapping for add option
	 */
	public boolean getEnablePropMappingForAdd() {
		return getBooleanPropertyValue(ENABLE_PROP_MAPPING_FOR_ADD);
	}

	/**
	 * @param value
	 */
	public void setEnablePropMappingForAdd(boolean value) {
		properties.setProperty(ENABLE_PROP_MAPPING_FOR_ADD,
				Boolean.toString(value));
	}

	/**
	 * @return boolean disable document type filtering option
	 */
	public boolean getDisableDocumentTypeFiltering() {
		return getBooleanPropertyValue(DISABLE_DOCUMENT_TYPE_FILTERING);
	}

	/**
	 * @param value
	 */
	public void setDisableDocumentTypeFiltering(boolean value) {
		properties.setProperty(DISABLE_DOCUMENT_TYPE_FILTERING,
				Boolean.toString(value));
	}

	/**
	 * @return boolean show details of recently used option
	 */
	public boolean getShowDetailsRecentlyUsed() {
		return getBooleanPropertyValue(SHOW_DETAILS_RECENTLY_USED);
	}

	/**
	 * @param value
	 */
	public void setShowDetailsRecentlyUsed(boolean value) {
		properties.setProperty(SHOW_DETAILS_RECENTLY_USED,
				Boolean.toString(value));
	}

	/**
	 * @return boolean show no permissions warning
	 */
	public boolean getShowNoPermissionsWarning() {
		return getBooleanPropertyValue(SHOW_NO_PREMISSIONS_WARNING);
	}

	/**
	 * @param value
	 */
	public void setShowNoPermissionsWarning(boolean value) {
		properties.setProperty(SHOW_NO_PREMISSIONS_WARNING,
				Boolean.toString(value));
	}

	/**
	 * @return boolean hide search actions
	 */
	public boolean getHideSearchActions() {
		return getBooleanPropertyValue(HIDE_SEARCH_ACTIONS);
	}

	/**
	 * @param value
	 */
	public void setHideSearchActions(boolean value) {
		properties
				.setProperty(HIDE_SEARCH_ACTIONS, Boolean.toString(value));
	}

	/**
	 * @return boolean hide save document option
	 */
	public boolean getHideSaveDocument() {
		return getBooleanPropertyValue(HIDE_SAVE_DOCUMENT);
	}

	/**
	 * @param value
	 */
	public void setHideSaveDocument(boolean value) {
		properties.setProperty(HIDE_SAVE_DOCUMENT, Boolean.toString(value));
	}

	/**
	 * @return int edit group add button setting
	 */
	public int getEditGroupAddButtonSetting() {
		// Read as an int. defaultsMap supplies "0".
		return getIntPropertyValue(EDIT_GROUP_ADD_BUTTON_SETTING);
	}

	/**
	 * @param value
	 */
	public void setEditGroupAddButtonSetting(int value) {
		properties.setProperty(EDIT_GROUP_ADD_BUTTON_SETTING, Integer.toString(value));
	}

	/**
	 * @return boolean delete open docs on close option
	 */
	public boolean getDeleteOpenDocsAfterClose() {
		return getBooleanPropertyValue(DELETE_OPEN_DOCS_AFTER_CLOSE);
	}

	/**
	 * @param value
	 */
	public void setDeleteOpenDocsAfterClose(boolean value) {
		properties.setProperty(DELETE_OPEN_DOCS_AFTER_CLOSE,
				Boolean.toString(value));
	}

	/**
	 * @return boolean checkout document after add option
	 */
	public boolean getCheckoutDocumentAfterAdd() {
		return getBooleanPropertyValue(CHECKOUT_DOCUMENT_AFTER_ADD);
	}

	/**
	 * @param value
	 */
	public void setCheckoutDocumentAfterAdd(boolean value) {
		properties.setProperty(CHECKOUT_DOCUMENT_AFTER_ADD,
				Boolean.toString(value));
	}

	/**
	 * @return String custom command group name
	 */
	public String getOfficeCustomCommandGroupName() {
		return properties.getProperty(OFFICE_CUSTOM_COMMAND_GROUP_NAME);
	}

	/**
	 * @param value
	 */
	public void setOfficeCustomCommandGroupName(String value) {
		properties.setProperty(OFFICE_CUSTOM_COMMAND_GROUP_NAME, value);
	}

	/**
	 * @return String ribbon tab label
	 */
	public String getRibbonTabLabel() {
		return properties.getProperty(RIBBON_TAB_LABEL);
	}

	/**
	 * @param value
	 */
	public void setRibbonTabLabel(String value) {
		properties.setProperty(RIBBON_TAB_LABEL, value);
	}

	/**
	 * @return boolean close task pane on open option
	 */
	public boolean getCloseTaskPaneOnOpen() {
		return getBooleanPropertyValue(CLOSE_TASK_PANE_ON_OPEN);
	}

	/**
	 * @param value
	 */
	public void setCloseTaskPaneOnOpen(boolean value) {
		properties.setProperty(CLOSE_TASK_PANE_ON_OPEN, Boolean.toString(value));
	}

	/**
	 * @return boolean
	 */
	public boolean getMobileAppAccess() {
		// With no stored value, load() defaults this and the next three mobile options to false
		// for new desktops and to true for existing ones.
		return getBooleanPropertyValue(MOBILE_APP_ACCESS);
	}

	/**
	 * @param mobileAppAccess
	 */
	public void setMobileAppAccess(boolean mobileAppAccess) {
		properties.setProperty(MOBILE_APP_ACCESS, Boolean.toString(mobileAppAccess));
	}

	/**
	 * @return boolean
	 */
	public boolean getAddPhotoFromMobile() {
		return getBooleanPropertyValue(ADD_PHOTO_FROM_MOBILE);
	}

	/**
	 * @param addPhotoFromMobile
	 */
	public void setAddPhotoFromMobile(boolean addPhotoFromMobile) {
		properties.setProperty(ADD_PHOTO_FROM_MOBILE, Boolean.toString(addPhotoFromMobile));
	}

	/**
	 * @return boolean
	 */
	public boolean getAddDocFoldersToRepo() {
		return getBooleanPropertyValue(ADD_DOC_FOLDERS_TO_REPO);
	}

	/**
	 * @param addDocFoldersToRepo
	 */
	public void setAddDocFoldersToRepo(boolean addDocFoldersToRepo) {
		properties.setProperty(ADD_DOC_FOLDERS_TO_REPO,
				Boolean.toString(addDocFoldersToRepo));
	}

	/**
	 * @return boolean
	 */
	public boolean getOpenDocFromOtherApp() {
		return getBooleanPropertyValue(OPEN_DOC_FROM_OTHER_APP);
	}

	/**
	 * @param openDocFromOtherApp
	 */
	public void setOpenDocFromOtherApp(boolean openDocFromOtherApp) {
		properties.setProperty(OPEN_DOC_FROM_OTHER_APP,
				Boolean.toString(openDocFromOtherApp));
	}

	/**
	 * Get the authentication type that should be used for this desktop.
	 * 
	 * @return the authentication type
	 */
	public Constants.AuthenticationType getAuthenticationType() {
		// Resolution works as follows. Stored text is parsed as an integer and mapped through
		// getEnum, and text that fails to parse gives CONTAINER. With no stored value, the admin
		// desktop gets CONTAINER and every other desktop gets REPOSITORY. exportSecurity repeats
		// this logic, so the two must be kept in step.
		Constants.AuthenticationType authType = Constants.AuthenticationType.CONTAINER;
		if (properties.getProperty(AUTHENTICATION_TYPE) != null) {
			try {
				// new Integer(...) throws NumberFormatException for non-numeric text, which the
				// catch turns into CONTAINER.
				authType = Constants.AuthenticationType.getEnum(new Integer(
						properties.getProperty(AUTHENTICATION_TYPE)));
			} catch (Exception e) {
				// We shouldn't get exceptions here
				authType = Constants.AuthenticationType.CONTAINER;
			}
		} else {
			// default for admin is CONTAINER
			if (getObjectId() != null
					&& getObjectId().equals("admin")) {
				authType = Constants.AuthenticationType.CONTAINER;
			} else {
				authType = Constants.AuthenticationType.REPOSITORY;
			}
		}
		return authType;
	}

	/**
	 * Set the authentication type for this desktop.
	 * 
	 * @param authType
	 */
	public void setAuthenticationType(Constants.AuthenticationType authType) {
		// A null type is ignored and leaves any stored value in place, so this setter cannot clear
		// the property. The enum's integer value is stored as decimal text, which
		// getAuthenticationType parses back.
		if (authType != null) {
			properties.setProperty(AUTHENTICATION_TYPE, new Integer(authType
					.getValue()).toString());
		}
	}

	/**
	 * set plugin values
	 * 
	 * @param request
	 * @param jsonObject
	 */
	public void setPluginValues(HttpServletRequest request, JSONObject jsonObject) {

		// For each plugin menu type, the JSON value under the type's ID is stored as a property
		// with that same name. A type absent from the JSON keeps its current value. Each present
		// value must be a JSON string, because any other type fails the String cast with
		// ClassCastException.
		Map<String, PluginMenuType> pluginMenuTypeMap = PluginUtil
				.getPluginMenuTypes(request);

		Iterator<String> pluginMenuTypeKeys = pluginMenuTypeMap.keySet()
				.iterator();

		// set all plugin menu types for desktop
		while (pluginMenuTypeKeys.hasNext()) {
			String key = pluginMenuTypeKeys.next();
			PluginMenuType pluginMenuType = pluginMenuTypeMap.get(key);
			String pluginMenuTypeId = pluginMenuType.getId();

			// get menu value for each plugin menu type from jsonObject
			String pluginMenuId = (String) jsonObject.get(pluginMenuTypeId);

			//set pluginMenuId for each pluginMenuType
			if (pluginMenuId != null) {
				setProperty(pluginMenuTypeId, pluginMenuId);
			}
		}
	}

	/**
	 * @return array of UserActionMacros for desktop
	 */
	public String[] getUserActionMacros() {
		return stringToArray(properties.getProperty(USER_ACTION_MACROS));
	}

	/**
	 * @param userActionMacros
	 */
	public void setUserActionMacros(String[] userActionMacros) {
		properties.setProperty(USER_ACTION_MACROS, arrayToString(userActionMacros));
	}

	/**
	 * 
	 * @param prefix
	 * @return the list of UserActionMacroConfig
	 */
	public Collection<UserActionMacroConfig> getUserActionMacrosList(
			String prefix) {
		// Macro IDs come from USER_ACTION_MACROS, which defaults to "addedBy, modifiedBy,
		// checkedOutBy".
		return getMap(UserActionMacroConfig.class, prefix, getUserActionMacros(), true).values();
	}

	/**
	 * @param idPrefix
	 *            ID with the format navigator.admin, used for loading
	 * @return the list of DesktopFeature in desktop
	 */
	public Collection<DesktopFeatureConfig> getDesktopFeatureList(String idPrefix) {
		Collection<DesktopFeatureConfig> features = getMap(DesktopFeatureConfig.class, idPrefix,
				getDesktopFeaturesIds()).values();

		return features;
	}

	/**
	 * GET method for showStatusbar
	 * 
	 * @return boolean
	 */
	public boolean getShowStatusbar() {
		return getBooleanPropertyValue(SHOW_STATUSBAR);
	}

	/**
	 * Set the showStatusbar flag
	 * 
	 * @param showStatusbar
	 */
	public void setShowStatusbar(boolean showStatusbar) {
		properties.setProperty(SHOW_STATUSBAR, Boolean.toString(showStatusbar));
	}

	/*
	 * Field: MobileBrandingCSS access methods
	 */
	/**
	 * @return CSS file used for mobile branding
	 */
	public String getMobileBrandingCSS() {
		return properties.getProperty(MOBILE_BRANDING_CSS);
	}

	/**
	 * @param value CSS file used for mobile branding
	 */
	public void setMobileBrandingCSS(String value) {
		properties.setProperty(MOBILE_BRANDING_CSS, value);
	}
	
	/*
	 * Field: mobile branding main color access methods
	 */
	/**
	 * @return mobile branding main color
	 */
	public String getMobileBrandingMainColor() {
		return properties.getProperty(MOBILE_BRANDING_MAIN_COLOR);
	}

	/**
	 * @param value
	 *            mobile branding main color
	 */
	public void setMobileBrandingMainColor(String value) {
		properties.setProperty(MOBILE_BRANDING_MAIN_COLOR, value);
	}

	/**
	 * @return mobile branding secondary color
	 */
	public String getMobileBrandingSecondaryColor() {
		return properties.getProperty(MOBILE_BRANDING_SECONDARY_COLOR);
	}

	/**
	 * @param value
	 *            mobile branding secondary color
	 */
	public void setMobileBrandingSecondaryColor(String value) {
		properties.setProperty(MOBILE_BRANDING_SECONDARY_COLOR, value);
	}

	public boolean getMobileMasS360Enabled() {
		return getBooleanPropertyValue(MOBILE_MAAS360_ENABLED);
	}

	public void setMobileMasS360Enabled(boolean value) {
		properties.setProperty(MOBILE_MAAS360_ENABLED, Boolean.toString(value));
	}

	public String getMobileMaaS360DeveloperID() {
		return properties.getProperty(MOBILE_MAAS360_DEVELOPER_ID);
	}

	public void setMobileMaaS360DeveloperID(String value) {
		properties.setProperty(MOBILE_MAAS360_DEVELOPER_ID, value);
	}

	public String getMobileMaaS360LicenseKey() {
		return properties.getProperty(MOBILE_MAAS360_LICENSE_KEY);
	}

	public void setMobileMaaS360LicenseKey(String value) {
		properties.setProperty(MOBILE_MAAS360_LICENSE_KEY, value);
	}

	public String getMobileEmailAddress() {
		return properties.getProperty(MOBILE_EMAIL_ADDRESS);
	}

	public void setMobileEmailAddress(String value) {
		properties.setProperty(MOBILE_EMAIL_ADDRESS, value);
	}

	/**
	 * GET method for getEnableAllPlugins
	 * 
	 * @return boolean
	 */
	public boolean getEnableAllPlugins() {
		return getBooleanPropertyValue(ENABLE_ALL_PLUGINS);
	}

	/**
	 * Set the enableAllPlugins flag
	 * 
	 * @param value
	 */
	public void setEnableAllPlugins(boolean value) {
		properties.setProperty(ENABLE_ALL_PLUGINS, Boolean.toString(value));
	}
	
	/**
	 * @return array of plugin IDs for desktop
	 */
	public String[] getPluginIds() {
		return stringToArray(properties.getProperty(PLUGIN_IDS));
	}

	/**
	 * @param pluginIds
	 */
	public void setPluginIds(String[] pluginIds) {
		properties.setProperty(PLUGIN_IDS, arrayToString(pluginIds));
	}

	/**
	 * @return the redaction Save Mode
	 */
	public String getRedactionSaveMode() {
		return properties.getProperty(REDACTION_SAVE_MODE);
	}

	/**
	 * Set the Redaction Save Mode
	 */
	public void setRedactionSaveMode(String redactionSaveMode) {
		properties.setProperty(REDACTION_SAVE_MODE, redactionSaveMode);
	}


	/**
	 * @return the redaction Add Document Mode
	 */
	public String getRedactionAddDocumentMode() {
		return properties.getProperty(REDACTION_ADD_DOCUMENT_MODE);
	}

	/**
	 * Set the Redaction Add Document Mode
	 */
	public void setRedactionAddDocumentMode(String redactionSaveMode) {
		properties.setProperty(REDACTION_ADD_DOCUMENT_MODE, redactionSaveMode);
	}

	/**
	 * Set whether Outlook property remembrance is enabled or disabled.
	 * 
	 * @param outlookPropertyRemembrance
	 */
	public void setOutlookPropertyRemembrance(boolean outlookPropertyRemembrance) {
		properties.setProperty(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE, Boolean
				.toString(outlookPropertyRemembrance));
	}

	/**
	 * @return whether Outlook property remembrance is enabled
	 */
	public boolean getOutlookPropertyRemembrance() {
		return getBooleanPropertyValue(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return getName();
	}

}
