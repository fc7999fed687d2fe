/*
 * Holds the settings of one desktop as string entries in the inherited properties table, keyed by
 * the constants declared at the top, and exposes them through typed getters and setters that turn
 * booleans, integers and lists into strings and back. load() fills in defaults, choosing different
 * values for a newly created desktop and for one already stored, and forces a few values.
 * setValues() takes JSON from the caller; for a desktop administrator it keeps only the keys
 * listed in desktopAdminPrivilegMap whose privilege the administrator's role holds. delete()
 * removes dependent records before the desktop itself, and the export methods write those
 * dependants to a writer. Tenant desktops are brought in line with the global application settings
 * through resetNonTenantSettings().
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.annotations.IdentityPattern;
import com.ibm.ecm.configuration.annotations.Required;
import com.ibm.ecm.configuration.annotations.ValuePattern;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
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
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Declares no instance fields of its own: all state sits in the inherited properties table and
 * inherited flags such as fromTenant. The typed accessors below are therefore views over string
 * entries, and two accessors that read the same key, such as getAssignedMobileFeaturesId and
 * getMobileFeaturesId, always return the same content.
 */
@IdentityPattern
public class DesktopConfig extends ConfigurationObject
		implements Serializable, ConfigurationValidation {

	private static final long serialVersionUID = 8178836749626184487L;

	/**
	 * Each constant below is the name under which one setting is stored in the properties table,
	 * and the accessors read and write through these names. Changing a string changes the stored
	 * key, so settings already saved under the old name would no longer be found by the accessors.
	 */
	private static final String SHOW_FIELD_HOVER_HELP = "showFieldHoverHelp";

	private static final String PASSWORD_RULES_URL = "passwordRulesUrl";

	private static final String LOGIN_INFORMATION_URL = "loginInformationUrl";

	private static final String LOGIN_LOGO_URL = "loginLogoUrl";

	/**
	 * The pattern fails any value that contains the lowercase text "javascript:" anywhere, through
	 * the leading negative lookahead. Otherwise it allows an optional scheme followed by a double
	 * slash, then one or more characters that are neither a question mark nor a hash, then an
	 * optional query starting with a question mark, then an optional fragment starting with a
	 * hash. A relative value such as images/logo.png?v=2#top matches.
	 */
	@ValuePattern(value = "^(?!.*javascript:)(?:(?:[a-zA-Z]+:)?\\/\\/)?[^?#]+(?:\\?[^#]*)?(?:#.*)?$")
	private static final String BANNER_LOGO_URL = "bannerLogoUrl";

	private static final String APPLICATION_NAME = "applicationName";

	private static final String MESSAGE_SEARCH_URL = "messageSearchUrl";

	/**
	 * Uses the same pattern as BANNER_LOGO_URL. The two literals are separate copies, so an edit
	 * to one does not reach the other.
	 */
	@ValuePattern(value = "^(?!.*javascript:)(?:(?:[a-zA-Z]+:)?\\/\\/)?[^?#]+(?:\\?[^#]*)?(?:#.*)?$")
	private static final String HELP_URL = "helpUrl";

	/**
	 * The three help keys below have getters in this class but no setters, so this class only ever
	 * reads them.
	 */
	private static final String KC_HELP_TAXONOMY = "kcHelpTax";

	private static final String KC_HELP_CONTEXT = "kcHelpContext";

	private static final String KC_HELP_WELCOME_FILE = "kcHelpWelcome";

	private static final String MENU_PREFIX = "menuPrefix";

	/**
	 * REPOSITORIES and SERVERS hold lists of ids, typed as String[] in getDataType. The same
	 * strings also act as type selectors in getList, where they choose the collection that is
	 * returned.
	 */
	private static final String REPOSITORIES = "repositories";

	private static final String SERVERS = "servers";

	/**
	 * In this class INTERFACETEXTS is never stored as a property. It serves only as the getList
	 * selector that returns the application space label texts.
	 */
	private static final String INTERFACETEXTS = "interfaceTexts";

	// desktop name/identifier
	@Required
	@ValuePattern(value = "^[^*\\\\/:?\"<>|]+$")
	private static final String NAME = "name";

	/**
	 * Holds a single repository id. exportSecurity compares it case-insensitively with the ids in
	 * REPOSITORIES before writing access entries.
	 */
	private static final String DEFAULT_REPOSITORY = "defaultRepository";

	/**
	 * The share settings: the two flags have "false" defaults and Boolean typing, while the share
	 * repository is a plain id with no default in defaultsMap.
	 */
	private static final String SHARE_ENABLED = "shareEnabled";
	private static final String SHARE_REPOSITORY = "shareRepository";
	private static final String SHARE_MY_EMAIL_MODIFIABLE = "shareMyEmailModify";

	/**
	 * EMAIL_SERVICE_ENABLED and ALLOW_EMAIL_ATTACHMENTS have no entry in defaultsMap. load()
	 * supplies them, and the values differ for a new desktop and a stored one.
	 */
	private static final String EMAIL_SERVICE_ENABLED = "emailServiceEnabled";
	private static final String FROM_EMAIL_MODIFIABLE = "fromEmailModifiable";
	private static final String USE_FROM_EMAIL_AS_SENDER = "useFromEmailAsSender";
	private static final String AUTO_CC_SENDER = "autoCCSender";
	private static final String ALLOW_EMAIL_ATTACHMENTS = "allowEmailAttachments";
	private static final String ENABLE_EMAIL_LOOK_AHEAD = "enableEmailLookAhead";

	private static final String EMAIL_CLIENT_ENABLED = "emailClientEnabled";
	private static final String EMAIL_CLIENT_APP = "emailClientApp";

	/**
	 * Most boolean settings from here on appear in three places: a "true" or "false" default in
	 * defaultsMap, the Boolean list in getDataType, and optionally a privilege in
	 * desktopAdminPrivilegMap. A new flag needs each of these entries to behave like its
	 * neighbours; without the privilege entry, for instance, a desktop administrator cannot change
	 * it through setValues.
	 */
	private static final String FILE_INTO_FOLDER = "fileIntoFolder";

	private static final String SHOW_SECURITY = "showSecurity";

	private static final String SHOW_SECURITY_INHERITANCE_UI = "showSecurityInheritanceUI";

	private static final String SHOW_ROLE_SECURITY = "showRoleSecurity";

	private static final String SHOW_ONLY_ROLE_SECURITY = "showOnlyRoleSecurity";

	private static final String SHOW_PRIMARY_DOCUMENT_ONLY = "showPrimaryDocumentOnly";

	private static final String VIEW_IN_DIALOG = "viewInDialog";

	private static final String ADD_DOC_USING_EXISTING_SEARCH = "addDocUsingExistingSearch";

	private static final String ALLOW_CHANGE_ET_DURING_CHECKIN = "allowChangeETDuringCheckin";

	/**
	 * LAYOUT, FEATURES, DEFAULT_FEATURE and LAYOUT_LOG_FILE are read and written as raw strings,
	 * except FEATURES, which getDataType marks as a list.
	 */
	private static final String LAYOUT = "layout";

	private static final String FEATURES = "features";

	private static final String DEFAULT_FEATURE = "defaultFeature";

	private static final String LAYOUT_LOG_FILE = "layoutLogFile";

	private static final String BANNER_BACKGROUND_COLOR = "bannerBackgroundColor";

	private static final String BANNER_APPLICATION_NAME_COLOR = "bannerApplicationNameColor";

	private static final String BANNER_MENU_COLOR = "bannerMenuColor";

	/**
	 * The four per-area default repository keys below are stored as given. Nothing in this class
	 * checks them against the REPOSITORIES list.
	 */
	private static final String TEAMSPACES_DEFAULT_REPOSITORY = "teamspacesDefaultRepository";

	private static final String WORK_DEFAULT_REPOSITORY = "workDefaultRepository";

	private static final String ENTRY_TEMPLATES_DEFAULT_REPOSITORY = "entryTemplatesDefaultRepository";

	private static final String OTHER_FEATURES_DEFAULT_REPOSITORY = "otherFeaturesDefaultRepository";

	/**
	 * load() rewrites SHOW_VIEWFILMSTRIP to "true" every time it runs, so a stored false does not
	 * survive a reload.
	 */
	private static final String SHOW_THUMBNAILS = "showThumbnails";

	private static final String SHOW_VIEWFILMSTRIP = "showViewFilmstrip";

	private static final String SHOW_GLOBAL_TOOLBAR = "showGlobalToolbar";

	private static final String ACTION_HANDLER = "actionHandler";

	private static final String DESCRIPTION = "description";

	/**
	 * IS_DEFAULT is kept as a raw string; setDefault writes the properties table directly instead
	 * of going through the inherited setProperty.
	 */
	private static final String IS_DEFAULT = "isDefault";

	private static final String VIEWER = "viewer";

	private static final String THEME = "theme";

	/**
	 * Lists the ids of interface text entries. delete() removes only those ids that no other
	 * desktop of the same application also lists.
	 */
	private static final String APPLICATION_SPACE_LABELS = "appSpaceLabels";

	private static final String MOBILE_NAME_IDS = "mobileNameIds";

	private static final String SUPPORT_WORKFLOW_NOTIFICATION = "workflowNotification";

	private static final String WORKFLOW_REFRESH = "workflowRefresh";

	private static final String PREVENT_CREATE_NEW_SEARCH = "preventCreateNewSearch";

	private static final String PREVENT_CREATE_NEW_UNIFIED_SEARCH = "preventCreateNewUnifiedSearch";

	private static final String HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING = "hideEntryTemplateNotFoundWarning";

	/**
	 * The four numeric limits default to "50", "50", "200" and "50" in defaultsMap. getDataType
	 * marks them as Integer, and their getters parse them with getIntPropertyValue.
	 */
	private static final String MAX_CONVERSION_SIZE = "maxConversionSize";

	private static final String MAX_NUMBER_DOC_TO_ADD = "maxNumberDocToAdd";

	private static final String CONTROL_THRESHOLD = "controlThreshold";

	private static final String MAX_NUMBER_DOC_TO_MODIFY = "maxNumberDocToModify";

	/**
	 * IS_VALID defaults to "true" and IS_WARN to "false". Both are plain flags that callers set
	 * through setValid and setWarning.
	 */
	private static final String IS_VALID = "isValid";

	private static final String IS_WARN = "isWarn";

	/**
	 * exportSecurity writes access entries only while ACCESS_CONTROL_ENABLED reads true.
	 */
	private static final String ACCESS_CONTROL_ENABLED = "accessControlEnabled";

	private static final String ADMIN_ACCESS_CONTROL_ENABLED = "adminAccessControlEnabled";

	private static final String SHOW_STATUSBAR = "showStatusbar";

	private static final String SHOW_CONTENTLIST_CHECKBOX = "showContentListCheckbox";

	private static final String CONTENT_ELEMENT_NAVIGATION = "contentElementNavigation";

	/**
	 * Stored as the decimal form of an AuthenticationType value. It has no default in defaultsMap;
	 * when it is absent, getAuthenticationType and exportSecurity choose the type from the object
	 * id.
	 */
	private static final String AUTHENTICATION_TYPE = "authenticationType";

	/**
	 * Toolbar slot keys. Most of them map to the "menusToolbars" privilege in
	 * desktopAdminPrivilegMap. TOOLBAR_BROWSE and TOOLBAR_TEAMSPACES_LIST do not, so a desktop
	 * administrator cannot set those two through setValues.
	 */
	private static final String TOOLBAR_ATTACHMENT = "AttachmentToolbar";
	private static final String TOOLBAR_CONTENT_LIST = "ContentListToolbar";
	private static final String TOOLBAR_SEARCH_RESULT = "SearchResultsToolbar";
	private static final String TOOLBAR_SIMPLE_SEARCH_RESULT = "SimpleSearchResultsToolbar";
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
	private static final String TOOLBAR_CONTENT_ELEMENT = "ContentElementToolbar";
	private static final String TOOLBAR_ENTRYTEMPLATES_LIST = "ManageEntryTemplatesListToolbar";
	private static final String TOOLBAR_ASYNCTASKS_LIST = "AsyncTaskToolbar";

	/**
	 * Context menu slot keys. Most of them map to "menusContextMenus" in desktopAdminPrivilegMap.
	 * Some, such as CONTEXT_MENU_SEARCH, CONTEXT_MENU_TEAMSPACE_FOLDER and
	 * CONTEXT_MENU_MULTI_ASYNCTASKS, have no entry there, so a desktop administrator cannot set
	 * them through setValues.
	 */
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
	private static final String CONTEXT_MENU_TEAMSPACE_SEARCH_TEMPLATE = "TeamspaceSearchTemplateContextMenu";
	private static final String CONTEXT_MENU_CONTENT_ELEMENT = "ContentElementContextMenu";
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
	private static final String CONTEXT_MENU_VIEWER_TAB = "ViewerTabContextMenu";
	



	/**
	 * DISABLE_AUTOCOMPLETE defaults to "true", unlike most neighbouring flags, which default to
	 * "false".
	 */
	private static final String DISABLE_AUTOCOMPLETE = "disableAutocomplete";
	private static final String CULTURAL_COLLATION = "culturalCollation";
	/**
	 * Holds a list of macro ids, by default "addedBy, modifiedBy, checkedOutBy".
	 * getUserActionMacrosList turns these ids into UserActionMacroConfig objects.
	 */
	private static final String USER_ACTION_MACROS = "userActionMacros";

	/**
	 * ENABLE_TIME_ZONE and ENABLE_HIDE_TIME_PORTION are Boolean, while TIME_ZONE_OFFSET is listed
	 * among the String[] keys in getDataType and read back as a plain string by
	 * getTimeZoneUTCOffset.
	 */
	private static final String ENABLE_TIME_ZONE = "enableTimeZone";
	private static final String TIME_ZONE_OFFSET = "timeZoneUTCOffset";
	private static final String ENABLE_HIDE_TIME_PORTION = "enableHideTimePortion";

	/**
	 * Both keys have getters here but no setters, so this class only reads them.
	 */
	private static final String ADDITIONAL_SCRIPT = "additionalScript";
	private static final String ADDITIONAL_CSS = "additionalCss";

	// file tracking
	private static final String ENABLE_FILE_TRACKING = "enableFileTracking";
	/**
	 * The file tracking keys have getters only. FILE_TRACKING_LOCATION holds the string form of a
	 * FileTrackingLocation value, and getFileTrackingLocation parses it back with
	 * getIntPropertyValue and fromValue.
	 */
	private static final String FILE_TRACKING_LOCATION = "fileTrackingLocation";
	private static final String QUALIFIED_PATH = "qualifiedPath";
	private static final String ENVIRONMENT_VARIABLE = "envVariable";
	private static final String DELETE_LOCAL_COPY = "deleteLocalCopy";
	private static final String DELETE_LOCAL_COPY_RUNTIME_STATE = "deleteLocalCopyRuntimeState";
	private static final String OPEN_FILE = "openFile";
	private static final String APPEND_PATH_COMPONENT = "appendPathComponent";
	private static final String OVER_WRITE_FILE = "overWriteFile";
	private static final String OVER_WRITE_FILE_RUNTIME_STATE = "overWriteFileRuntimeState";

	/**
	 * Document client behaviour settings. Most are Boolean with "false" defaults.
	 * DELETE_LOCAL_ON_CHECKIN has no default in defaultsMap; for a stored desktop, load() copies
	 * it from DELETE_LOCAL_ON_ADD.
	 */
	private static final String CHECKOUT_ON_OPEN_DOC = "checkoutOnOpenDoc";
	private static final String PROMPT_CLOSING_OFFICE = "promptCloseOffice";
	private static final String DELETE_LOCAL_ON_ADD = "deleteLocalOnAdd";
	private static final String DELETE_LOCAL_ON_CHECKIN = "deleteLocalOnCheckin";
	private static final String DELETE_LOCAL_ON_SAVE = "deleteLocalOnSave";
	private static final String ADD_WITH_ENTRY_TEMPLATE_ONLY = "addWithEntryTemplateOnly";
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
	private static final String OFFICE_CUSTOM_COMMAND_GROUP_NAME = "officeCustomCommandGroupName";
	private static final String OFFICE_CUSTOM_COMMANDS = "officeCustomCommands";
	private static final String OFFICE_BIDI_SUPPORT_FLAG = "officeBidiSupportFlag";
	private static final String OFFICE_TEXT_DIRECTION = "officeTextDirection";
	private static final String RIBBON_TAB_LABEL = "ribbonTabLabel";
	private static final String CLOSE_TASK_PANE_ON_OPEN = "closeTaskPaneOnOpen";
	private static final String OVERWRITE_LOCAL_ON_CHECKOUT = "overwriteLocalOnCheckout";
	private static final String OUTLOOK_USE_EMAIL_ADDRESSES = "outlookUseEmailAddresses";
	private static final String OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE = "outlookPropertyRemembrance";

	// Office commands
	private static final String TOOLBAR_OFFICE_RIBBON = "OfficeRibbonToolbar";
	/**
	 * The client command toolbar keys. Each of the eleven constants in this group maps to the same
	 * "menusOfficeCommands" privilege in desktopAdminPrivilegMap.
	 */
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

	// Office context menu
	private static final String CONTEXT_MENU_REPOSITORY_TREEVIEW_BROWSE = "OfficeRepositoryTreeviewBrowseContextMenu";
	/**
	 * Client context menu keys. Every constant in this group, including the one declared just
	 * above, maps to "menusOfficeMenus" in desktopAdminPrivilegMap.
	 */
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

	/**
	 * The four mobile access flags from MOBILE_APP_ACCESS to OPEN_DOC_FROM_OTHER_APP have no entry
	 * in defaultsMap. load() sets them to "false" for a new desktop and to "true" for a stored
	 * one. Of the branding colours, only the main and secondary ones carry a privilege in
	 * desktopAdminPrivilegMap; the dark mode colours do not.
	 */
	private static final String MOBILE_APP_ACCESS = "mobileAppAccess";
	private static final String ADD_PHOTO_FROM_MOBILE = "addPhotoFromMobile";
	private static final String ADD_DOC_FOLDERS_TO_REPO = "addDocFoldersToRepo";
	private static final String OPEN_DOC_FROM_OTHER_APP = "openDocFromOtherApp";
	private static final String MOBILE_FEATURES = "mobileFeatures";
	private static final String DESKTOP_FEATURES = "desktopFeatures";
	private static final String SYNC_ENABLED = "syncEnabled";
	private static final String MOBILE_BRANDING_MAIN_COLOR = "mobileBrandingMainColor";
	private static final String MOBILE_BRANDING_SECONDARY_COLOR = "mobileBrandingSecondaryColor";
	private static final String MOBILE_BRANDING_DARK_MODE_MAIN_COLOR = "mobileBrandingDarkModeMainColor";
	private static final String MOBILE_BRANDING_DARK_MODE_SECONDARY_COLOR = "mobileBrandingDarkModeSecondaryColor";
	private static final String MOBILE_BRANDING_CSS = "mobileCSS";
	private static final String MOBILE_MAAS360_ENABLED = "mobileMaaS360Enabled";
	private static final String MOBILE_MAAS360_DEVELOPER_ID = "mobileMaaS360DeveloperID";
	private static final String MOBILE_MAAS360_LICENSE_KEY = "mobileMaaS360LicenseKey";
	private static final String MOBILE_EMAIL_ADDRESS = "mobileEmailAddress";
	private static final String MOBILE_DOWNLOAD_ENABLED = "mobileDownloadEnabled";
	private static final String APPLICATION_NAME_LABELS = "appNameLabels";
	private static final String STREAMLINE_ENABLED = "streamlineEnabled";
	private static final String MOBILEQR_ENABLED = "mobileQREnabled";
	private static final String BOOKMARK_SHOW_FEATURE_LIST_ENABLED = "bookmarkShowFeatureListEnabled";
	private static final String AUDIT_HISTORY_ENABLED_ON_DESKTOP = "auditHistoryEnabledOnDesktop";
	private static final String OFFICE_ONLINE_ENABLED = "officeOnlineEnabled";
	private static final String ALLOW_COLLABORATIVE_EDITING = "allowCollaborativeEditing";
    /**
     * ENABLE_ALL_PLUGINS defaults to "true". For tenant desktops, resetNonTenantSettings replaces
     * PLUGIN_IDS with the plugin ids of the global application.
     */
    private static final String ENABLE_ALL_PLUGINS = "enableAllPlugins";
	private static final String PLUGIN_IDS = "pluginIds";
	/**
	 * REDACTION_ADD_DOCUMENT_MODE is only read, as a fallback, by setDefaultValue. The redaction
	 * add mode accessors further down store their values under DOCUMENT_ADD_MODE.
	 */
	private static final String REDACTION_SAVE_MODE = "redactionSaveMode";
	private static final String REDACTION_ADD_DOCUMENT_MODE = "redactionAddDocumentMode";
	private static final String DOCUMENT_ADD_MODE = "documentAddMode";
	private static final String MERGE_SPLIT_ENABLED = "mergeSplitEnabled";
	private static final String MERGE_SPLIT_SHOW_CHECK_IN = "mergeSplitShowCheckIn";
	private static final String PRINT_SERVICE_ENABLED = "printServiceEnabled";
	/**
	 * Read by setValues to find the admin role whose privileges limit what a desktop administrator
	 * may change.
	 */
	private static final String ADMIN_ROLE_ID = "adminRoleId";
	private static final String MAX_NUMBER_DOC_TO_PRINT = "maxNumberDocToPrint";
	private static final String ASPERA_ENABLE = "asperaEnabledOnDesktop";
	private static final String ASPERA_SHOW_LINK = "asperaShowLink";
	/**
	 * Defaults to "default". Its setter is named setDesktopTeyp.
	 */
	private static final String DESKTOP_TYPE = "desktopType";
	private static final String DESKTOP_VIRTUAL_CUSTOM_SETTINGS = "desktopVirtualCustomSettings";

	/**
	 * Built-in default values. load() hands this map to the superclass through
	 * DEFAULT_PROPERTY_VALUE_MAP. Booleans are stored as "true" or "false", numbers as decimal
	 * text and lists as comma-separated text. The map is wrapped unmodifiable, so the puts below
	 * are its whole content.
	 */
	private static final Map<String, String> defaultsMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {
				// The anonymous subclass of HashMap is itself a serializable class, so it declares
				// its own version id instead of relying on a computed one.
				private static final long serialVersionUID = 1563533533400507368L;

				{
					// The puts run in the instance initializer of the anonymous map, once, when
					// the class is initialised and before the map is wrapped.
					put(FILE_INTO_FOLDER, "false");
					put(SHOW_SECURITY, "false");
					put(SHOW_SECURITY_INHERITANCE_UI, "false");
					put(SHOW_ROLE_SECURITY, "false");
					put(SHOW_ONLY_ROLE_SECURITY, "false");
					put(SHOW_PRIMARY_DOCUMENT_ONLY, "true");
					put(CONTENT_ELEMENT_NAVIGATION, "false");
					put(VIEW_IN_DIALOG, "false");
					// List defaults are written as comma-separated text and come back as arrays
					// through stringToArray in the list getters.
					put(MOBILE_FEATURES, "favorites, browse, search, casesearch, datacap");
					put(OFFICE_CUSTOM_COMMANDS, "command1, command2, command3, command4");

					put(SHOW_FIELD_HOVER_HELP, "false");
					put(IS_WARN, "false");
					put(SHOW_THUMBNAILS, "true");
					put(SHOW_GLOBAL_TOOLBAR, "false");
					put(SHOW_CONTENTLIST_CHECKBOX, "false");
					put(THEME, "");
					put(SUPPORT_WORKFLOW_NOTIFICATION, "false");
					put(WORKFLOW_REFRESH, "false");
					put(PREVENT_CREATE_NEW_SEARCH, "false");
					put(PREVENT_CREATE_NEW_UNIFIED_SEARCH, "false");

					// Numeric defaults are decimal strings that getIntPropertyValue parses in the
					// matching getters.
					put(MAX_NUMBER_DOC_TO_ADD, "50");
					put(CONTROL_THRESHOLD, "50");
					put(MAX_CONVERSION_SIZE, "200");
					put(MAX_NUMBER_DOC_TO_MODIFY, "50");

					put(DISABLE_AUTOCOMPLETE, "true");
					put(CULTURAL_COLLATION, "false");
					put(ENABLE_TIME_ZONE, "false");
					put(TIME_ZONE_OFFSET, "99");
					put(ENABLE_HIDE_TIME_PORTION, "false");
					// Stored as the string form of the enum's value, so getFileTrackingLocation
					// gets the same enum back through fromValue.
					put(FILE_TRACKING_LOCATION, FileTrackingLocation.HOME_PATH.getValue().toString());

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

					put(USER_ACTION_MACROS, "addedBy, modifiedBy, checkedOutBy");

					put(SHOW_STATUSBAR, "true");

					put(IS_VALID, "true");
					put(ACCESS_CONTROL_ENABLED, "false");
					put(ADMIN_ACCESS_CONTROL_ENABLED, "false");
					put(INDICATE_MANAGED_EMAIL_ON_ADD, "false");
					put(DISABLE_DOCUMENT_TYPE_FILTERING, "false");

					put(HIDE_SAVE_DOCUMENT, "false");
					put(EDIT_GROUP_ADD_BUTTON_SETTING, "0");
					put(OFFICE_TEXT_DIRECTION, "");
					put(OFFICE_BIDI_SUPPORT_FLAG, "false");
					put(OFFICE_CUSTOM_COMMAND_GROUP_NAME, "");
					put(RIBBON_TAB_LABEL, "");
					put(CLOSE_TASK_PANE_ON_OPEN, "true");

					put(SYNC_ENABLED, "false");
					put(STREAMLINE_ENABLED, "false");
					put(MOBILEQR_ENABLED, "false");
					put(AUDIT_HISTORY_ENABLED_ON_DESKTOP, "false");
					put(OFFICE_ONLINE_ENABLED, "false");
					put(ALLOW_COLLABORATIVE_EDITING, "false");

					put(MOBILE_MAAS360_ENABLED, "false");
					put(MOBILE_EMAIL_ADDRESS, "");
					put(MOBILE_DOWNLOAD_ENABLED, "true");
					put(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING, "false");

					// The colour defaults are hex strings in #RRGGBB form and are passed through
					// unchanged by the colour getters.
					put(MOBILE_BRANDING_MAIN_COLOR, "#4178BE");
					put(MOBILE_BRANDING_SECONDARY_COLOR, "#F0F0F0");
					put(MOBILE_BRANDING_DARK_MODE_MAIN_COLOR, "#4178BE");
					put(MOBILE_BRANDING_DARK_MODE_SECONDARY_COLOR, "#0F0F0F");

					put(SHARE_ENABLED, "false");
					put(SHARE_MY_EMAIL_MODIFIABLE, "false");
					put(FROM_EMAIL_MODIFIABLE, "false");
					put(AUTO_CC_SENDER, "false");
					put(ENABLE_EMAIL_LOOK_AHEAD, "false");
					put(USE_FROM_EMAIL_AS_SENDER, "false");
				
					put(ENABLE_ALL_PLUGINS, "true");
					put(PLUGIN_IDS, "");
					put(DOCUMENT_ADD_MODE, "standard");
					put(REDACTION_SAVE_MODE, "userSelect");
					put(MERGE_SPLIT_ENABLED, "true");
					put(MERGE_SPLIT_SHOW_CHECK_IN, "false");
					put(MAX_NUMBER_DOC_TO_PRINT, "10");
					put(DESKTOP_TYPE, "default");
					put(OVERWRITE_LOCAL_ON_CHECKOUT,"false");
					put(OUTLOOK_USE_EMAIL_ADDRESSES,"false");
					put(EMAIL_CLIENT_ENABLED, "false");
					put(EMAIL_CLIENT_APP, "outlookapp");

					put(ADD_DOC_USING_EXISTING_SEARCH, "false");
					put(ALLOW_CHANGE_ET_DURING_CHECKIN, "false");
				}
			});

	/**
	 * Maps a property key to the privilege name an admin role must hold for a desktop
	 * administrator to change that key through setValues. Keys missing from this map are dropped
	 * from a desktop administrator's JSON altogether.
	 */
	private static final Map<String, String> desktopAdminPrivilegMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {
				// As with defaultsMap, the anonymous HashMap subclass declares its own version id.
				private static final long serialVersionUID = 15635335334089368L;

				{
					// Several keys share one privilege: granting "generalAdditionalSettings", for
					// example, opens every key mapped to it at once.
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
					put(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING,
							"generalAdditionalSettings");
					put(SHOW_ROLE_SECURITY, "generalAdditionalSettings");
					put(SHOW_ONLY_ROLE_SECURITY, "generalAdditionalSettings");
					put(SHOW_PRIMARY_DOCUMENT_ONLY, "generalAdditionalSettings");
					put(CONTENT_ELEMENT_NAVIGATION, "generalAdditionalSettings");
					put(VIEW_IN_DIALOG, "generalAdditionalSettings");
					put(ADD_DOC_USING_EXISTING_SEARCH, "generalAdditionalSettings");
					put(ALLOW_CHANGE_ET_DURING_CHECKIN, "generalAdditionalSettings");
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
					put(OVERWRITE_LOCAL_ON_CHECKOUT,"generalOfficeGeneralConfig");
					put(OUTLOOK_USE_EMAIL_ADDRESSES,"generalOfficeGeneralConfig");
					put(DISABLE_DOCUMENT_TYPE_FILTERING, "generalOfficeGeneralConfig");
					put(HIDE_SEARCH_ACTIONS, "generalOfficeGeneralConfig");
					put(ADD_WITH_ENTRY_TEMPLATE_ONLY, "generalAddOption");
					put(PROMPT_FOR_PROPERTIES_ON_ADD, "generalOutlook");
					put(INDICATE_MANAGED_EMAIL_ON_ADD, "generalOutlook");
					put(SEND_EMAIL_AS_LINK_ONLY, "generalOutlook");
					put(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE, "generalOutlook");

					put(DEFAULT_FEATURE, "");

					put(SHOW_GLOBAL_TOOLBAR, "layoutGlobalToolbar");
					put(SHOW_CONTENTLIST_CHECKBOX, "layoutGlobalToolbar");
					put(SHOW_STATUSBAR, "layoutStatusBar");

					put(APPLICATION_NAME, "appearanceAppName");
					put(THEME, "appearanceTheme");

					put(TOOLBAR_GLOBAL, "menusToolbars");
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
					put(TOOLBAR_SIMPLE_SEARCH_RESULT, "menusToolbars");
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
					// Keys put a second time in this block, like this one, only rewrite the same
					// privilege, so the order of the puts does not change the result.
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

					put(CONTEXT_MENU_DOCUMENT_LISTVIEW_BROWSE,
							"menusOfficeMenus");
					put(CONTEXT_MENU_FOLDER_LISTVIEW_BROWSE,
							"menusOfficeMenus");
					put(CONTEXT_MENU_FOLDER_TREEVIEW_BROWSE,
							"menusOfficeMenus");
					put(CONTEXT_MENU_REPOSITORY_TREEVIEW_BROWSE,
							"menusOfficeMenus");
					put(CONTEXT_MENU_SEARCH_TREEVIEW_BROWSE,
							"menusOfficeMenus");
					put(CONTEXT_MENU_DOCUMENT_VERSION_SERIES_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_DOCUMENT_FAVORITES_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_FOLDER_FAVORITES_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_FOLDER_FAVORITES_TREEVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_DOCUMENT_CHECKOUTS_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_DOCUMENT_RECENTLY_USED_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_SEARCH_FAVORITES_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_SEARCH_FAVORITES_TREEVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_DOCUMENTS_SEARCHRESULTS_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_FOLDERS_SEARCH_RESULTS_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_SEARCH_SAVED_SEARCH_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_TEAMSPACE_FAVORITES_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_TEAMSPACE_FAVORITES_TREEVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_TEAMSPACE_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_TEAMSPACE_BROWSE_TREEVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_DOCUMENT_WORKFLOW_ATTACHMENT_LISTVIEW,
							"menusOfficeMenus");
					put(CONTEXT_MENU_DOCUMENT_WORKFLOW_REFERENCE_LISTVIEW,
							"menusOfficeMenus");

					// Only these mobile keys and the two main branding colours can be changed by a
					// desktop administrator; other mobile keys have no privilege here.
					put(ADD_PHOTO_FROM_MOBILE, "mobileAddPhotos");
					put(ADD_DOC_FOLDERS_TO_REPO, "mobileAddDocuments");
					put(OPEN_DOC_FROM_OTHER_APP, "mobileOpenDocuments");
					put(MOBILE_BRANDING_MAIN_COLOR, "mobileMainColor");
					put(MOBILE_BRANDING_SECONDARY_COLOR, "mobileSecColor");
				}
			});


	/**
	 * DesktopConfig - Constructor
	 * 
	 * @param configuration
	 * @param idPrefix
	 * @param id
	 */
	public DesktopConfig(Configuration configuration, String idPrefix, String id) {
		// Only forwards the configuration, prefix and id to the superclass; the desktop-specific
		// defaults are applied in load().
		super(configuration, idPrefix, id);
	}


	/**
	 * load - will load the configuration for the desktop
	 * specified by the objectId
	 */
	public void load() {

		// Set before super.load() runs, so whatever the superclass load does with
		// DEFAULT_PROPERTY_VALUE_MAP uses this desktop's table.
		DEFAULT_PROPERTY_VALUE_MAP = DesktopConfig.defaultsMap;
		super.load();

		// isNew() splits the defaults: a new desktop gets the current defaults plus
		// application-wide ones, while a desktop already stored gets values chosen to match how it
		// behaved before these keys existed.
		if (isNew()) {

			// setDefaultValue only fills absent keys, so each of these lines leaves alone any
			// value that super.load() already put in the table.
			setDefaultValue(MOBILE_APP_ACCESS, "false");
			setDefaultValue(ADD_PHOTO_FROM_MOBILE, "false");
			setDefaultValue(ADD_DOC_FOLDERS_TO_REPO, "false");
			setDefaultValue(OPEN_DOC_FROM_OTHER_APP, "false");
			setDefaultValue(DELETE_LOCAL_ON_CHECKIN, "false");
			setDefaultValue(EMAIL_SERVICE_ENABLED, "true");
			setDefaultValue(ALLOW_EMAIL_ATTACHMENTS, "false");

			// apply defaults from global config
			try {
				// Reads the application configuration for this desktop's prefix. The putAll below
				// runs after the setDefaultValue calls, so any key in the application's default
				// desktop settings overwrites the built-in defaults set just above.
				ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface()
						.getApplicationConfig(this.getIdPrefix());
				// look for all default properties
				Properties defaultProps = appConfig.getDefaultDesktopSettings();

				// override defaults with properties from ApplicationConfig
				if (defaultProps != null)
					this.properties.putAll(defaultProps);
			} catch (Exception ex) {
				// A failure here is logged, not thrown, so the new desktop still loads with the
				// built-in defaults only.
				Logger.logError(this, "load", ex, "Unable to apply default values");
			}
		} else {
			// for legacy systems
			setDefaultValue(MOBILE_APP_ACCESS, "true");
			// For a stored desktop, mobile access is switched on by default, so desktops saved
			// without these keys keep mobile access.
			setDefaultValue(ADD_PHOTO_FROM_MOBILE, "true");
			setDefaultValue(ADD_DOC_FOLDERS_TO_REPO, "true");
			setDefaultValue(OPEN_DOC_FROM_OTHER_APP, "true");

			// delete on checkin defaults to the delete on add setting
			setDefaultValue(DELETE_LOCAL_ON_CHECKIN, this.getDeleteLocalOnAdd() ? "true" : "false");

			// for legacy systems disable email service
			setDefaultValue(EMAIL_SERVICE_ENABLED, "false");
			// Stored desktops without these keys get email service off and attachments on. The
			// DELETE_LOCAL_ON_CHECKIN line above copies the add setting: a stored desktop with
			// deleteLocalOnAdd "true" and no checkin key gets "true" for checkin too.
			setDefaultValue(ALLOW_EMAIL_ATTACHMENTS, "true");
		}

		// The labels default is the object id followed by ".applicationName", so a desktop with id
		// "sales" gets "sales.applicationName". The "admin" desktop and a desktop with a null id
		// get no default.
		if (this.getObjectId() != null) {
			if (!this.getObjectId().equals("admin"))
				setDefaultValue(APPLICATION_NAME_LABELS, this.getObjectId() + ".applicationName");
		}
		// force all configured desktops to true for view filmstrip.
		setShowViewFilmstrip(true);
	}

	/**
	 * Writes the default only when the key is absent and the default is not null, so a stored
	 * value, including an empty one, always wins.
	 */
	protected void setDefaultValue(String propertyName, String defaultValue) {
		if (!properties.containsKey(propertyName) && defaultValue != null) {

			// a legacy redactionAddDocumentMode value becomes the default of documentAddMode
			if(propertyName.equals("documentAddMode") && properties.containsKey("redactionAddDocumentMode") )
			{
				// If documentAddMode is missing but the legacy redactionAddDocumentMode key
				// exists, the legacy value becomes the default. For example, a table holding only
				// redactionAddDocumentMode "legacyMode" ends with documentAddMode "legacyMode"
				// instead of the default passed in.
				String redactionAddDocumentModeValue = properties.getProperty("redactionAddDocumentMode");

				if (redactionAddDocumentModeValue != null) {
					defaultValue = redactionAddDocumentModeValue;
				}
			}
				
			// Writes straight into the properties table, not through the inherited setProperty, as
			// the boolean setters do.
			properties.setProperty(propertyName, defaultValue);
		}
	}


	/**
	 * getDataType returns the type the value of the given property is stored as.
	 * 
	 * @param key
	 * @return Class datatype
	 */
	protected Class getDataType(String key) {

		// Classifies a key by exact, case-sensitive match against three lists: Boolean, then
		// Integer, then String[]. Any other key, including unknown ones and keys such as NAME or
		// DESCRIPTION, falls through to String. For example, "controlThreshold" gives Integer and
		// "pluginIds" gives String[]. A key missing from these lists is treated as a plain string
		// wherever this method is consulted.
		if (key.equals(ADD_DOC_FOLDERS_TO_REPO) ||
				key.equals(ADD_PHOTO_FROM_MOBILE) ||
				key.equals(ADD_WITH_ENTRY_TEMPLATE_ONLY) ||
				key.equals(CHECKOUT_ON_OPEN_DOC) ||
				key.equals(CULTURAL_COLLATION) ||
				key.equals(DELETE_EMAIL_ON_ADD) ||
				key.equals(DELETE_LOCAL_ON_ADD) ||
				key.equals(DELETE_LOCAL_ON_CHECKIN) ||
				key.equals(DELETE_LOCAL_ON_SAVE) ||
				key.equals(DISABLE_AUTOCOMPLETE) ||
				key.equals(ENABLE_PROP_MAPPING_FOR_ADD) ||
				key.equals(FILE_INTO_FOLDER) ||
				key.equals(MOBILE_APP_ACCESS) ||
				key.equals(OPEN_DOC_FROM_OTHER_APP) ||
				key.equals(PROMPT_CLOSING_OFFICE) ||
				key.equals(PROMPT_FOR_PROPERTIES_ON_ADD) ||
				key.equals(SEND_EMAIL_AS_LINK_ONLY) ||
				key.equals(SHOW_GLOBAL_TOOLBAR) ||
				key.equals(SHOW_CONTENTLIST_CHECKBOX) ||
				key.equals(SHOW_SECURITY) ||
				key.equals(SHOW_SECURITY_INHERITANCE_UI) ||
				key.equals(OFFICE_BIDI_SUPPORT_FLAG) ||
				key.equals(SHOW_ROLE_SECURITY) ||
				key.equals(SHOW_ONLY_ROLE_SECURITY) ||
				key.equals(SHOW_PRIMARY_DOCUMENT_ONLY) ||
				key.equals(VIEW_IN_DIALOG) ||
				key.equals(SHOW_THUMBNAILS) ||
				key.equals(SUPPORT_WORKFLOW_NOTIFICATION) ||
				key.equals(SHOW_FIELD_HOVER_HELP) ||
				key.equals(SHOW_STATUSBAR) ||
				key.equals(IS_VALID) ||
				key.equals(IS_WARN) ||
				key.equals(ACCESS_CONTROL_ENABLED) ||
				key.equals(ADMIN_ACCESS_CONTROL_ENABLED) ||
				key.equals(SHOW_VIEWFILMSTRIP) ||
				key.equals(PREVENT_CREATE_NEW_SEARCH) ||
				key.equals(PREVENT_CREATE_NEW_UNIFIED_SEARCH) ||
				key.equals(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING) ||
				key.equals(OPEN_DOC_FROM_OTHER_APP) ||
				key.equals(ADD_DOC_USING_EXISTING_SEARCH) ||
				key.equals(ALLOW_CHANGE_ET_DURING_CHECKIN) ||
				key.equals(INDICATE_MANAGED_EMAIL_ON_ADD) ||
				key.equals(DISABLE_DOCUMENT_TYPE_FILTERING) ||
				key.equals(SHOW_DETAILS_RECENTLY_USED) ||
				key.equals(SHOW_NO_PREMISSIONS_WARNING) ||
				key.equals(HIDE_SEARCH_ACTIONS) ||
				key.equals(HIDE_SAVE_DOCUMENT) ||
				key.equals(DELETE_OPEN_DOCS_AFTER_CLOSE) ||
				key.equals(CHECKOUT_DOCUMENT_AFTER_ADD) ||
				key.equals(ENABLE_TIME_ZONE) ||
				key.equals(ENABLE_HIDE_TIME_PORTION) ||
				key.equals(CLOSE_TASK_PANE_ON_OPEN) ||
				key.equals(SYNC_ENABLED) ||
				key.equals(STREAMLINE_ENABLED) ||
				key.equals(MOBILE_MAAS360_ENABLED) ||
				key.equals(SHARE_ENABLED) ||
				key.equals(SHARE_MY_EMAIL_MODIFIABLE) ||
				key.equals(ENABLE_ALL_PLUGINS) ||
				key.equals(MOBILEQR_ENABLED) ||
				key.equals(AUDIT_HISTORY_ENABLED_ON_DESKTOP) ||
				key.equals(EMAIL_SERVICE_ENABLED) ||
				key.equals(FROM_EMAIL_MODIFIABLE) ||
				key.equals(USE_FROM_EMAIL_AS_SENDER) ||
				key.equals(OFFICE_ONLINE_ENABLED) ||
				key.equals(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE) ||
				key.equals(ALLOW_COLLABORATIVE_EDITING) ||
				key.equals(MERGE_SPLIT_ENABLED) ||
				key.equals(MERGE_SPLIT_SHOW_CHECK_IN) ||
				key.equals(OVERWRITE_LOCAL_ON_CHECKOUT) ||
				key.equals(OUTLOOK_USE_EMAIL_ADDRESSES) ||
				key.equals(CONTENT_ELEMENT_NAVIGATION) ||
				key.equals(AUTO_CC_SENDER)||
			    key.equals(ALLOW_EMAIL_ATTACHMENTS)||
			    key.equals(EMAIL_CLIENT_ENABLED)||
			    key.equals(ENABLE_EMAIL_LOOK_AHEAD)
			) {
			// Keys in this list are expected to hold "true" or "false".
			return Boolean.class;
		}

		if (key.equals(MAX_NUMBER_DOC_TO_ADD) ||
				key.equals(MAX_NUMBER_DOC_TO_MODIFY) ||
				key.equals(AUTHENTICATION_TYPE) ||
				key.equals(EDIT_GROUP_ADD_BUTTON_SETTING) ||
				key.equals(MAX_CONVERSION_SIZE) ||
				key.equals(MAX_NUMBER_DOC_TO_PRINT) ||
				key.equals(CONTROL_THRESHOLD)) {
			// AUTHENTICATION_TYPE is typed Integer here because it is stored as the decimal value
			// of an AuthenticationType.
			return Integer.class;
		}

		if (key.equals(APPLICATION_SPACE_LABELS) ||
				key.equals(MOBILE_FEATURES) ||
				key.equals(FEATURES) ||
				key.equals(REPOSITORIES) ||
				key.equals(SERVERS) ||
				key.equals(USER_ACTION_MACROS) ||
				key.equals(OFFICE_TEXT_DIRECTION) ||
				key.equals(DESKTOP_FEATURES) ||
				key.equals(TIME_ZONE_OFFSET) ||
				key.equals(OFFICE_CUSTOM_COMMANDS) ||
				key.equals(PLUGIN_IDS)||
				key.equals(EMAIL_CLIENT_APP)) {
			// These keys hold lists that stringToArray and arrayToString convert to and from a
			// single string.
			return String[].class;
		}

		// Default for every key not matched above.
		return String.class;
	}

	
	/**
	 * Fixed type name "desktop" for every instance of this class.
	 */
	@Override
	public String getObjectType() {
		return "desktop";
	}

	/**
	 * Returns the raw stored name, which may be null before a name has been set.
	 */
	public String getName() {
		return properties.getProperty(NAME);
	}

	/**
	 * Goes through the inherited setProperty rather than writing the table directly, as do the
	 * setters for description, features, mobile features and the label lists; the plain boolean
	 * and string setters write the table directly.
	 */
	public void setName(String name) {
		this.setProperty(NAME, name);
	}

	public String getDescription() {
		return properties.getProperty(DESCRIPTION);
	}

	public void setDescription(String description) {
		this.setProperty(DESCRIPTION, description);
	}

	public String getDefault() {
		return properties.getProperty(IS_DEFAULT);
	}

	/**
	 * Stores the string exactly as given; unlike the boolean setters there is no conversion, so
	 * callers choose the text themselves.
	 */
	public void setDefault(String isDefault) {
		properties.setProperty(IS_DEFAULT, isDefault);
	}

	/**
	 * Boolean getters in this class read through getBooleanPropertyValue, and the matching setters
	 * store Boolean.toString, giving "true" or "false".
	 */
	public boolean getFileIntoFolder() {
		return getBooleanPropertyValue(FILE_INTO_FOLDER);
	}

	public void setFileIntoFolder(boolean fileIntoFolder) {
		properties.setProperty(FILE_INTO_FOLDER, Boolean.toString(fileIntoFolder));
	}

	public boolean getShowSecurity() {
		return getBooleanPropertyValue(SHOW_SECURITY);
	}

	public void setShowSecurity(boolean showSecurity) {
		properties.setProperty(SHOW_SECURITY, Boolean.toString(showSecurity));
	}

	public boolean getShowSecurityInheritanceUI() {
		return getBooleanPropertyValue(SHOW_SECURITY_INHERITANCE_UI);
	}

	public void setShowSecurityInheritanceUI(boolean showSecurityInheritanceUI) {
		properties.setProperty(SHOW_SECURITY_INHERITANCE_UI, Boolean.toString(showSecurityInheritanceUI));
	}


	/**
	 * The list getters split the stored string with stringToArray, and the setters join arrays
	 * with arrayToString, so reading after writing returns the same ids.
	 */
	public String[] getServersId() {
		return stringToArray(properties.getProperty(SERVERS));
	}

	public void setServersId(String servers[]) {
		properties.setProperty(SERVERS, arrayToString(servers));
	}


	/**
	 * Reads the same key as getMobileFeaturesId, so the two always return the same content.
	 */
	public String[] getAssignedMobileFeaturesId() {
		return stringToArray(properties.getProperty(MOBILE_FEATURES));
	}

	public String[] getMobileFeaturesId() {
		return stringToArray(properties.getProperty(MOBILE_FEATURES));
	}

	public void setMobileFeaturesId(String[] featureIds) {
		this.setProperty(MOBILE_FEATURES, arrayToString(featureIds));
	}

	public String[] getOfficeCustomCommandsId() {
		return stringToArray(properties.getProperty(OFFICE_CUSTOM_COMMANDS));
	}
	
	public void setOfficeCustomCommandsId(String[] commandIds) {
		this.setProperty( OFFICE_CUSTOM_COMMANDS, arrayToString(commandIds));
	}

	public String[] getDesktopFeaturesIds() {
		return stringToArray(properties.getProperty(DESKTOP_FEATURES));
	}

	public void setDesktopFeaturesIds(String[] featureIds) {
		this.setProperty(DESKTOP_FEATURES, arrayToString(featureIds));
	}
	
	public boolean getSyncEnabled() {
		return getBooleanPropertyValue(SYNC_ENABLED);
	}
	
	public void setSyncEnabled(boolean syncEnabled) {
		properties.setProperty(SYNC_ENABLED, Boolean.toString(syncEnabled));
	}

	public boolean getStreamlineEnabled() {
		return getBooleanPropertyValue(STREAMLINE_ENABLED);
	}
	
	public void setStreamlineEnabled(boolean streamlineEnabled) {
		properties.setProperty(STREAMLINE_ENABLED, Boolean.toString(streamlineEnabled));
	}
	
	public boolean getMobileQREnabled() {
		return getBooleanPropertyValue(MOBILEQR_ENABLED);
	}
	
	public void setMobileQREnabled(boolean mobileQREnabled) {
		properties.setProperty(MOBILEQR_ENABLED, Boolean.toString(mobileQREnabled));
	}
	
	public boolean getBookmarkShowFeatureListEnabled() {
		return getBooleanPropertyValue(BOOKMARK_SHOW_FEATURE_LIST_ENABLED);
	}
	
	public void setBookmarkShowFeatureListEnabled(boolean bookmarkShowFeatureListEnabled) {
		properties.setProperty(BOOKMARK_SHOW_FEATURE_LIST_ENABLED, Boolean.toString(bookmarkShowFeatureListEnabled));
	}

	public boolean getAuditHistoryEnabledOnDesktop() {
		return getBooleanPropertyValue(AUDIT_HISTORY_ENABLED_ON_DESKTOP);
	}
	
	public void setAuditHistoryEnabledOnDesktop(boolean auditHistoryEnabledOnDesktop) {
		properties.setProperty(AUDIT_HISTORY_ENABLED_ON_DESKTOP, Boolean.toString(auditHistoryEnabledOnDesktop));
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

	public void setShareMyEmailModifiable(boolean enabled) {
		properties.setProperty(SHARE_MY_EMAIL_MODIFIABLE, Boolean.toString(enabled));
	}

	/**
	 * A plain repository id with no default and no check against the desktop's repository list.
	 */
	public String getShareRepositoryId() {
		return properties.getProperty(SHARE_REPOSITORY);
	}

	public void setShareRepositoryId(String repositoryId) {
		properties.setProperty(SHARE_REPOSITORY, repositoryId);
	}
	
 	/**
 	 * The value seen here depends on load(): a new desktop starts with "true", a stored desktop
 	 * without the key starts with "false".
 	 */
 	public boolean getEmailServiceEnabled() {
		return getBooleanPropertyValue(EMAIL_SERVICE_ENABLED);
	}

	public void setEmailServiceEnabled(boolean emailServiceEnabled) {
		properties.setProperty(EMAIL_SERVICE_ENABLED, Boolean.toString(emailServiceEnabled));
	}
	
	public boolean getFromEmailModifiable() {
		return getBooleanPropertyValue(FROM_EMAIL_MODIFIABLE);
	}
	
	public void setFromEmailModifiable(boolean fromEmailModifiable) {
		properties.setProperty(FROM_EMAIL_MODIFIABLE, Boolean.toString(fromEmailModifiable));
	}
	
	public boolean getUseFromEmailAsSender() {
		return getBooleanPropertyValue(USE_FROM_EMAIL_AS_SENDER);
	}
	
	public void setUseFromEmailAsSender(boolean useFromEmailAsSender) {
		properties.setProperty(USE_FROM_EMAIL_AS_SENDER, Boolean.toString(useFromEmailAsSender));
	}
	
	public boolean getAutoCCSender() {
		 return getBooleanPropertyValue(AUTO_CC_SENDER);
		}

	public void setAutoCCSender(boolean autoCCSender) {
		properties.setProperty(AUTO_CC_SENDER, Boolean.toString(autoCCSender));
	}

	public boolean getEmailLookAhead() {
		return getBooleanPropertyValue(ENABLE_EMAIL_LOOK_AHEAD);
	}

	public void setEmailLookAhead(boolean enableEmailLookAhead) {
		properties.setProperty(ENABLE_EMAIL_LOOK_AHEAD, Boolean.toString(enableEmailLookAhead));

	}

	public void setAllowEmailAttachments(boolean allowEmailAttachments) {
		properties.setProperty(ALLOW_EMAIL_ATTACHMENTS, Boolean.toString(allowEmailAttachments));
	}

	/**
	 * As with the email service flag, load() decides the starting value: "false" for a new desktop
	 * and "true" for a stored one that lacks the key.
	 */
	public boolean getAllowEmailAttachments() {
		return getBooleanPropertyValue(ALLOW_EMAIL_ATTACHMENTS);
	}

	public boolean getEmailClientEnabled() {
		return getBooleanPropertyValue(EMAIL_CLIENT_ENABLED);
	}
	
	public void setEmailClientEnabled(boolean emailClientEnabled) {
		properties.setProperty(EMAIL_CLIENT_ENABLED, Boolean.toString(emailClientEnabled));
	}
	
	public String getEmailClientApp() {
		return properties.getProperty(EMAIL_CLIENT_APP);				
	}

	public void setEmailClientApp(String emailClientApp) {
		 properties.setProperty(EMAIL_CLIENT_APP, emailClientApp);
		}

	
	/**
	 * Returns the repository ids assigned to this desktop. hasRepository, exportSecurity and the
	 * repository list methods all read from this list.
	 */
	public String[] getRepositoriesId() {
		return stringToArray(properties.getProperty(REPOSITORIES));
	}

	public void setRepositoriesId(String repositories[]) {
		this.properties.setProperty(REPOSITORIES, arrayToString(repositories));
	}

	public String getMenuPrefix() {
		return properties.getProperty(MENU_PREFIX);
	}

	public void setMenuPrefix(String menuPrefix) {
		this.properties.setProperty(MENU_PREFIX, menuPrefix);
	}

	public String getHelpUrl() {
		return properties.getProperty(HELP_URL);
	}

	public void setHelpUrl(String helpUrl) {
		this.properties.setProperty(HELP_URL, helpUrl);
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

	public void setMessageSearchUrl(String messageSearchUrl) {
		this.properties.setProperty(MESSAGE_SEARCH_URL, messageSearchUrl);
	}

	public String getApplicationName() {
		return properties.getProperty(APPLICATION_NAME);
	}

	public void setApplicationName(String applicationName) {
		this.properties.setProperty(APPLICATION_NAME, applicationName);
	}

	public String getLoginLogoUrl() {
		return properties.getProperty(LOGIN_LOGO_URL);
	}

	public void setLoginLogoUrl(String loginLogoUrl) {
		this.properties.setProperty(LOGIN_LOGO_URL, loginLogoUrl);
	}

	public String getBannerLogoUrl() {
		return properties.getProperty(BANNER_LOGO_URL);
	}

	public void setBannerLogoUrl(String bannerLogoUrl) {
		this.properties.setProperty(BANNER_LOGO_URL, bannerLogoUrl);
	}

	public String getLoginInformationUrl() {
		return properties.getProperty(LOGIN_INFORMATION_URL);
	}

	public void setLoginInformationUrl(String loginInformationUrl) {
		this.properties.setProperty(LOGIN_INFORMATION_URL, loginInformationUrl);
	}

	public String getPasswordRulesUrl() {
		return properties.getProperty(PASSWORD_RULES_URL);
	}

	public void setPasswordRulesUrl(String passwordRulesUrl) {
		this.properties.setProperty(PASSWORD_RULES_URL, passwordRulesUrl);
	}

	public boolean isShowFieldHoverHelp() {
		return getBooleanPropertyValue(SHOW_FIELD_HOVER_HELP);
	}

	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		properties.setProperty(SHOW_FIELD_HOVER_HELP, Boolean.toString(showFieldHoverHelp));
	}

	/**
	 * IS_VALID defaults to "true" in defaultsMap, so a desktop counts as valid until
	 * setValid(false) is stored.
	 */
	public boolean isValid() {
		return getBooleanPropertyValue(IS_VALID);
	}

	public void setValid(boolean value) {
		properties.setProperty(IS_VALID, Boolean.toString(value));
	}

	public boolean isWarning() {
		return getBooleanPropertyValue(IS_WARN);
	}

	public void setWarning(boolean value) {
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
	 * Resolves the server ids under the fixed application prefix, whereas getServersList takes the
	 * prefix from its caller.
	 */
	public Collection<ServerConfig> getServerList() {
		return this.getMap(ServerConfig.class, "navigator",
				this.getServersId()).values();
	}

	public Map<String, ServerConfig> getServerMap() {
		return this.getMap(ServerConfig.class, "navigator",
				this.getServersId());
	}

	/**
	 * Looks the server up under the fixed application prefix. Any exception is logged and null is
	 * returned, so callers must handle a null result.
	 */
	public ServerConfig getServer(String serverId) {
		ServerConfig serverConfig = null;
		try {
			serverConfig = GlobalConfigHelper.getConfigInterface().getServerConfig(
					"navigator", serverId);
		} catch (Exception e) {
			AdminLogger.logError(DesktopConfig.class, "getServer", "unexpected error", e);
		}
		return serverConfig;
	}

	public Collection<RepositoryConfig> getRepositoryList() {
		return this.getMap(RepositoryConfig.class, "navigator",
				this.getRepositoriesId()).values();
	}

	public Map<String, RepositoryConfig> getRepositoryMap() {
		return this.getMap(RepositoryConfig.class, "navigator",
				this.getRepositoriesId());
	}

	/**
	 * Like getServer: fixed prefix, errors logged, and null returned on failure.
	 */
	public RepositoryConfig getRepository(String repositoryId) {
		RepositoryConfig repositoryConfig = null;
		try {
			repositoryConfig = GlobalConfigHelper.getConfigInterface().getRepositoryConfig(
					"navigator", repositoryId);
		} catch (Exception e) {
			AdminLogger.logError(DesktopConfig.class, "getRepository", "unexpected error", e);
		}
		return repositoryConfig;
	}

	/**
	 * Compares ids case-insensitively and skips null entries. An empty or null list gives false.
	 * For example, with repositories ["RepoA"], hasRepository("repoa") returns true.
	 */
	public boolean hasRepository(String repositoryId) {
		boolean found = false;
		String ids[] = this.getRepositoriesId();
		if (ids != null && ids.length != 0) {
			for (String id : ids) {
				if (id != null && id.equalsIgnoreCase(repositoryId)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	public String getDefaultRepositoryId() {
		return properties.getProperty(DEFAULT_REPOSITORY);
	}

	public void setDefaultRepositoryId(String repositoryId) {
		this.properties.setProperty(DEFAULT_REPOSITORY, repositoryId);
	}

	public String getLayout() {
		return properties.getProperty(LAYOUT);
	}

	public void setLayout(String layout) {
		this.properties.setProperty(LAYOUT, layout);
	}

	/**
	 * The features list is returned in the order it was stored, as parsed by stringToArray.
	 */
	public String[] getFeatures() {
		return stringToArray(properties.getProperty(FEATURES));
	}

	public void setFeatures(String[] features) {
		this.setProperty(FEATURES, arrayToString(features));
	}

	public String getDefaultFeature() {
		return properties.getProperty(DEFAULT_FEATURE);
	}

	public void setDefaultFeature(String defaultFeature) {
		this.properties.setProperty(DEFAULT_FEATURE, defaultFeature);
	}

	public String getLayoutLogFile() {
		return properties.getProperty(LAYOUT_LOG_FILE);
	}

	public void setLayoutLogFile(String logFile) {
		this.properties.setProperty(LAYOUT_LOG_FILE, logFile);
	}

	public String getBannerBackgroundColor() {
		return properties.getProperty(BANNER_BACKGROUND_COLOR);
	}

	public void setBannerBackgroundColor(String layoutBannerColor) {
		this.properties.setProperty(BANNER_BACKGROUND_COLOR, layoutBannerColor);
	}

	public String getBannerApplicationNameColor() {
		return properties.getProperty(BANNER_APPLICATION_NAME_COLOR);
	}

	public void setBannerApplicationNameColor(String bannerApplicationNameColor) {
		this.properties.setProperty(BANNER_APPLICATION_NAME_COLOR, bannerApplicationNameColor);
	}

	public String getBannerMenuColor() {
		return properties.getProperty(BANNER_MENU_COLOR);
	}

	public void setBannerMenuColor(String layoutBannerMenuColor) {
		this.properties.setProperty(BANNER_MENU_COLOR, layoutBannerMenuColor);
	}

	public String getTeamspacesDefaultRepository() {
		return properties.getProperty(TEAMSPACES_DEFAULT_REPOSITORY);
	}

	public void setTeamspacesDefaultRepository(String defaultRepository) {
		this.properties.setProperty(TEAMSPACES_DEFAULT_REPOSITORY, defaultRepository);
	}

	public String getWorkDefaultRepository() {
		return properties.getProperty(WORK_DEFAULT_REPOSITORY);
	}

	public void setWorkDefaultRepository(String defaultRepository) {
		this.properties.setProperty(WORK_DEFAULT_REPOSITORY, defaultRepository);
	}

	public String getEntryTemplatesDefaultRepository() {
		return properties.getProperty(ENTRY_TEMPLATES_DEFAULT_REPOSITORY);
	}

	public void setEntryTemplatesDefaultRepository(String defaultRepository) {
		this.properties.setProperty(ENTRY_TEMPLATES_DEFAULT_REPOSITORY, defaultRepository);
	}

	public String getOtherFeaturesDefaultRepository() {
		return properties.getProperty(OTHER_FEATURES_DEFAULT_REPOSITORY);
	}

	public void setOtherFeaturesDefaultRepository(String defaultRepository) {
		this.properties.setProperty(OTHER_FEATURES_DEFAULT_REPOSITORY, defaultRepository);
	}

	public boolean getShowThumbnails() {
		return getBooleanPropertyValue(SHOW_THUMBNAILS);
	}

	public void setShowThumbnails(boolean showThumbnails) {
		properties.setProperty(SHOW_THUMBNAILS, Boolean.toString(showThumbnails));
	}

	/**
	 * Whatever was stored, load() has already set this flag to "true".
	 */
	public boolean getShowViewFilmstrip() {
		return getBooleanPropertyValue(SHOW_VIEWFILMSTRIP);
	}

	public void setShowViewFilmstrip(boolean showViewFilmstrip) {
		properties.setProperty(SHOW_VIEWFILMSTRIP, Boolean.toString(showViewFilmstrip));
	}

	public boolean getShowGlobalToolbar() {
		return getBooleanPropertyValue(SHOW_GLOBAL_TOOLBAR);
	}

	public void setShowGlobalToolbar(boolean showGlobalToolbar) {
		properties.setProperty(SHOW_GLOBAL_TOOLBAR, Boolean.toString(showGlobalToolbar));
	}

	public boolean getShowContentListCheckbox() {
		return getBooleanPropertyValue(SHOW_CONTENTLIST_CHECKBOX);
	}

	public void setShowContentListCheckbox(boolean showContentListCheckbox) {
		properties.setProperty(SHOW_CONTENTLIST_CHECKBOX, Boolean
				.toString(showContentListCheckbox));
	}

	public String getActionHandler() {
		return properties.getProperty(ACTION_HANDLER);
	}

	public void setActionHandler(String actionHandler) {
		this.properties.setProperty(ACTION_HANDLER, actionHandler);
	}

	public String getViewer() {
		return properties.getProperty(VIEWER);
	}

	public void setViewer(String viewer) {
		this.properties.setProperty(VIEWER, viewer);
	}

	public String getDesktopVirtualCustomSettings() {
		return properties.getProperty(DESKTOP_VIRTUAL_CUSTOM_SETTINGS);
	}

	public void setDesktopVirtualCustomSettings(String desktopVirtualCustomSettings) {
		this.properties.setProperty(DESKTOP_VIRTUAL_CUSTOM_SETTINGS, desktopVirtualCustomSettings);
	}

	public String getTheme() {
		return properties.getProperty(THEME);
	}

	public void setTheme(String theme) {
		this.properties.setProperty(THEME, theme);
	}

	/**
	 * Get property
	 *
	 * @param name                    get this property
	 * @return                        the value as a string
	 */
	public String getProperty(String name) {
		// Reads any key as raw text, bypassing the typed getters; an absent key gives null.
		return properties.getProperty(name);
	}

	/**
	 * Stored through the inherited setProperty, like the other label lists.
	 */
	public void setApplicationSpaceLabels(String[] appSpaceLabels) {
		this.setProperty(APPLICATION_SPACE_LABELS, arrayToString(appSpaceLabels));
	}

	public String[] getApplicationSpaceLabels() {
		return stringToArray(properties.getProperty(APPLICATION_SPACE_LABELS));
	}

	public void setApplicationNameLabels(String[] appNameLabels) {
		this.setProperty(APPLICATION_NAME_LABELS, arrayToString(appNameLabels));
	}

	public String[] getApplicationNameLabels() {
		return stringToArray(properties.getProperty(APPLICATION_NAME_LABELS));
	}

	/**
	 * Dispatches on the type string: "repositories", "servers", "interfaceTexts",
	 * "mobileFeatures", "desktopFeatures" and "officeCustomCommands". Any other type returns null,
	 * and appName becomes the id prefix for the lookup. The request parameter is not used here.
	 */
	@Override
	public Collection getList(String type, String appName, HttpServletRequest request) {
		Collection collection = null;

		if (type.equals(REPOSITORIES)) {
			collection = getRepositoriesList(appName);
		} else if (type.equals(SERVERS)) {
			collection = getServersList(appName);
		} else if (type.equals(INTERFACETEXTS))
		{
			collection = getApplicationSpaceLabelsList(appName);
		} else if (type.equals(MOBILE_FEATURES)) {
			collection = getMobileFeatureList(appName);
		} else if (type.equals(DESKTOP_FEATURES)) {
			collection = getDesktopFeatureList(appName);
		} else if (type.equals(OFFICE_CUSTOM_COMMANDS)){
			collection = getOfficeCustomCommandList(appName);

		}

		return collection;
	}

	/**
	 * Resolves the mobile feature ids under idPrefix. If any resolved entry is new, the whole
	 * collection is discarded and the same ids are resolved again under the shared default prefix,
	 * so mixed results are never returned. An empty collection skips the loop and is returned as
	 * it is.
	 */
	public Collection<MobileFeatureConfig> getMobileFeatureList(String idPrefix) {

		Collection<MobileFeatureConfig> features = getMap(MobileFeatureConfig.class, idPrefix,
				this.getMobileFeaturesId()).values();

		for (MobileFeatureConfig config : features) {
			if (config.isNew()) {
				// if mobile feature is new, the desktop is referring to default
				features = getMap(MobileFeatureConfig.class, "navigator.default.mobilefeature",
						this.getMobileFeaturesId()).values();
				break;
			}
		}

		return features;
	}

	/**
	 * Reads the same ids as getMobileFeatureLabelsList, so both return the same texts for a given
	 * prefix.
	 */
	public Collection<InterfaceTextConfig> getFeatureLabelsList(String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix, this.getMobileFeaturesId()).values();
	}

 	/**
	 * Gets a value for a given mobile feature for a given Locale.
	 * 
	 * @param mobileConfig    holds feature id
	 * @param locale          Locale in which to get value
	 * @returns               The localized label, or the feature name if none is found
	 */	
	public static String getLocalizedFeatureLabel(MobileFeatureConfig mobileConfig, Locale locale) {
		// The feature name is the fallback label. Any failure to read the interface text returns
		// that name at once.
		String label = mobileConfig.getName();
		
		String id = mobileConfig.getObjectId();
		InterfaceTextConfig config = null;

		try {
			// The text is looked up by the feature's object id under the fixed application prefix.
			config = GlobalConfigHelper.getConfigInterface().getInterfaceTextConfig( "navigator", id  );
		} catch (Exception e) {
			return label;
		}

		// if found and the localesdata is present then set the label
		if ( !config.isNew() && config.getLocaleData() != null )
		{
			// use the label for the locale, else the one for its language
			InterfaceTextLocaleConfig localeConfig = config.getLocaleData();

			// Tries the full locale string first, for example "fr_CA". If that has no label it
			// tries its first two characters, "fr", and if neither has one the feature name stays.
			if ( localeConfig.properties.get(locale.toString()) != null ) {
					label = (String) localeConfig.properties.get(locale.toString());
			} else if ( localeConfig.properties.get(locale.toString().substring(0, 2)) != null ) {
							label = (String) localeConfig.properties.get(locale.toString().substring(0, 2));
			}
		}

		return label;

	}

	/**
	 * Same fallback as getMobileFeatureList: if any command resolved under idPrefix is new, all
	 * command ids are resolved again under the default prefix.
	 */
	public Collection<OfficeCustomCommandConfig> getOfficeCustomCommandList(String idPrefix) {
		Collection<OfficeCustomCommandConfig> commands = getMap(OfficeCustomCommandConfig.class, idPrefix,
				getOfficeCustomCommandsId()).values();
		
		for (OfficeCustomCommandConfig config : commands) {
			if (config.isNew()) {
				commands = getMap(OfficeCustomCommandConfig.class, "navigator.default",
						getOfficeCustomCommandsId()).values();
				break;
			}
		}

		return commands;
	}	
	
	public boolean getOfficeBidiSupportFlag() {
		
		return getBooleanPropertyValue(OFFICE_BIDI_SUPPORT_FLAG);
	}	

	public void setOfficeBidiSupportFlag(boolean value) {
		
		this.properties.setProperty(OFFICE_BIDI_SUPPORT_FLAG,Boolean.toString(value));

	}	
	public String getOfficeTextDirection() {
		
		return properties.getProperty(OFFICE_TEXT_DIRECTION);

	}		
	
	public void setOfficeTextDirection( String value) {
		
		this.properties.setProperty(OFFICE_TEXT_DIRECTION, value);
	}
	
	
	/**
	 * The list helpers from here on resolve the stored ids of one key into config objects under
	 * the caller's prefix, keeping only the values of the map getMap returns.
	 */
	public Collection<RepositoryConfig> getRepositoriesList(String idPrefix) {
		return getMap(RepositoryConfig.class, idPrefix, this.getRepositoriesId()).values();
	}
	
	public Collection<ServerConfig> getServersList(String idPrefix) {
		return getMap(ServerConfig.class, idPrefix, this.getServersId()).values();
	}

	public Collection<InterfaceTextConfig> getApplicationSpaceLabelsList(String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix, this.getApplicationSpaceLabels())
				.values();
	}

	public Collection<InterfaceTextConfig> getApplicationNameLabelsList(String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix, this.getApplicationNameLabels())
				.values();
	}

	
	public Collection<InterfaceTextConfig> getMobileFeatureLabelsList(String idPrefix) {
		return getMap(InterfaceTextConfig.class, idPrefix, this.getMobileFeaturesId()).values();
	}
	
	/**
	 * The locale variants resolve the same ids as the text lists, but into
	 * InterfaceTextLocaleConfig objects.
	 */
	public Collection<InterfaceTextLocaleConfig> getApplicationSpaceLabelsLocaleList(
			String idPrefix) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix, this.getApplicationSpaceLabels())
				.values();
	}

	
	public Collection<InterfaceTextLocaleConfig> getMobileFeatureLabelsLocaleList(
			String idPrefix) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix, this.getMobileFeaturesId())
				.values();
	}

	
	public Collection<InterfaceTextLocaleConfig> getApplicationNameLabelsLocaleList( String idPrefix ) {
		return getMap(InterfaceTextLocaleConfig.class, idPrefix, this.getApplicationNameLabels())
				.values();
	}


	/**
	 * Gets a value for a given appSpace for a given Locale.
	 * 
	 * The this method assumes that the repositoryId has been (pre)validated to be
	 * valid and that the ids (lists) have been fully populated.
	 * 
	 * @param list            An array of interface text labels
	 * @param repositoryId    The given repositoryId for which to get value
	 * @param appSpace        holds the interface text for the repository.
	 * @param locale          Locale in which to get labels (set)
	 * @returns               The label found, or appSpace if none matches
	 */	
	public static String getLocalizedAppSpaceLabel(Collection<InterfaceTextConfig> list, String repositoryId , String appSpace, Locale locale ) {
		// Returns the label of the first entry whose repository id and label key both equal the
		// arguments, in the given locale. If no entry matches, appSpace itself is returned
		// unchanged.
		String	label = appSpace;

		for (InterfaceTextConfig	itConfig : list) {

			if (itConfig.getRepositoryId().equals(repositoryId) &&
					itConfig.getLabelKey().equals(appSpace)) {

				InterfaceTextLocaleConfig localeConfig = itConfig.getLocaleData();
				label = localeConfig.getLabel(locale);
				break;
			}	
		}

		return label;

	}

	/**
	 * Deletes desktop configuration together with its access settings, labels,
	 * features and office custom commands.
	 */
	public void delete() {

		// The application name is taken from this desktop's prefix and used for every lookup
		// below. The desktop entry itself is deleted last, after every dependant found through its
		// id lists.
		String appName = this.getIdPrefix();

		// first the desktop access
		try {
			// Both access records are removed first. A missing record shows up as null or as one
			// of the two caught exceptions, and either way deletion goes on.
			DesktopAccessConfig desktopAccessConfig = GlobalConfigHelper.getConfigInterface()
					.getDesktopAccessConfig(appName, this.getObjectId());
			if ( desktopAccessConfig != null ){
				desktopAccessConfig.delete();
			}
		} catch (ConfigurationException e) {
			// ignore, do not throw exception when it cannot find
		} catch (MissingValueException e) {
			// ignore, do not throw exception when it cannot find
		}

		try {
			DesktopAdminAccessConfig desktopAdminAccessConfig = GlobalConfigHelper.getConfigInterface()
					.getDesktopAdminAccessConfig(appName, this.getObjectId());
			if ( desktopAdminAccessConfig != null ){
				desktopAdminAccessConfig.delete();
			}
		} catch (ConfigurationException e) {
			// ignore, do not throw exception when it cannot find
		} catch (MissingValueException e) {
			// ignore, do not throw exception when it cannot find
		}

		// then remove any interface text labels and locale.
		String[] applicationspaceIds = this.getApplicationSpaceLabels();

		// Application space labels can be shared by desktops, so only ids no other desktop lists
		// are deleted. For example, if this desktop lists [a, b] and another desktop lists [b],
		// only a is removed.
		if (applicationspaceIds != null && applicationspaceIds.length > 0) {
			// check if any other desktops are using these id
			List<String> nobodyUseTheseIds = new ArrayList<String>();

			try {
				// get all desktops of the application and check whether the ids in the
				// application space labels are used by some other desktop
				Collection<DesktopConfig> desktopCollection = GlobalConfigHelper
						.getConfigInterface().getApplicationConfig(appName).getDesktopList();

				for (String id : applicationspaceIds) {
					boolean found = false;

					for (DesktopConfig desktop : desktopCollection) {
						// Desktops are told apart by object id, so this desktop's own list is
						// never counted as another user.
						if (!this.getObjectId().equals(desktop.getObjectId()) && findApplicationSpaceLabels(id, desktop.getApplicationSpaceLabels())) {
							found = true;
							break;
						}
					}

					// delete id from application name that is not used by others
					if (!found)
						nobodyUseTheseIds.add(id);
				}

				// Nothing is deleted when every id is still in use by another desktop.
				if (!nobodyUseTheseIds.isEmpty()) {
					// we need to delete these id and the content
					String[] interfaceIds = new String[nobodyUseTheseIds.size()];
					nobodyUseTheseIds.toArray(interfaceIds);

					deleteInterfaceTextAndLocale(getMap(InterfaceTextConfig.class,
							appName, interfaceIds, true).values(), getMap(InterfaceTextLocaleConfig.class, appName,
									interfaceIds, true).values());
				}
			} catch (Exception e) {
				// Any failure while checking or deleting shared labels is logged, and the
				// remaining steps below still run.
				AdminLogger.logError(DesktopConfig.class, "delete", "unexpected error", e);
			}
		}

		// Mobile feature labels and application name labels are deleted without the sharing check
		// used above.
		deleteInterfaceTextAndLocale(getMobileFeatureLabelsList(appName),
				getMobileFeatureLabelsLocaleList(appName));
		deleteInterfaceTextAndLocale(getApplicationNameLabelsList(appName),
				getApplicationNameLabelsLocaleList(appName));

		// remove all mobile features assigned to this desktop
		Collection<MobileFeatureConfig> mobileFeatures = this.getMobileFeatureList(appName);
		// getMobileFeatureList may fall back to the default prefix when an entry is new, so the
		// features deleted here are the ones that lookup returns.
		if (!mobileFeatures.isEmpty()) {
			for (MobileFeatureConfig mobileFeature : mobileFeatures) {
				mobileFeature.delete();
			}
		}
		// remove all desktop features assigned to this desktop
		Collection<DesktopFeatureConfig> desktopFeatures = this.getDesktopFeatureList(appName);
		if (!desktopFeatures.isEmpty()) {
			for (DesktopFeatureConfig desktopFeature : desktopFeatures) {
				desktopFeature.delete();
			}
		}
		// remove all office custom commands assigned to this desktop
		Collection<OfficeCustomCommandConfig> officeCommands = this.getOfficeCustomCommandList(appName);
		// Custom commands use the same default-prefix fallback as mobile features before they are
		// deleted.
		if (!officeCommands.isEmpty()) {
			for (OfficeCustomCommandConfig officeCommand : officeCommands) {
				officeCommand.delete();
			}
		}
		// finally delete the desktop configuration
		super.delete();
	}

	/**
	 * Exact, case-sensitive match; a null or empty label list gives false.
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

	/**
	 * Deletes every text entry, then every locale entry.
	 */
	private void deleteInterfaceTextAndLocale(
			Collection<InterfaceTextConfig> interfaceTexts,
			Collection<InterfaceTextLocaleConfig> interfaceTextLocales) {

		// first delete text
		if (!interfaceTexts.isEmpty()) {
			for (InterfaceTextConfig interfaceText : interfaceTexts) {
				interfaceText.delete();
			}
		}
		// then locale
		if (!interfaceTextLocales.isEmpty()) {
			for (InterfaceTextLocaleConfig interfaceTextLocale : interfaceTextLocales) {
				interfaceTextLocale.delete();
			}
		}
	}

	/**
	 * Writes six collections to the writer in a fixed order: application space texts, their
	 * locales, application name texts, their locales, mobile feature texts, then their locales.
	 * Anything reading the output sees them in this order.
	 */
	public void exportInterfaceText(String appName, OutputStreamWriter osw) throws IOException,
			FileNotFoundException {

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
	 * Writes the mobile features returned by getMobileFeatureList, so an entry that falls back to
	 * the default prefix is exported from there.
	 */
	public void exportMobileFeature(String appName, OutputStreamWriter osw) throws IOException, FileNotFoundException {

	 Collection<MobileFeatureConfig> mobileFeatures = getMobileFeatureList(appName);
	 writeConfigurationToFile(osw, mobileFeatures);

	}

	// export desktop feature
	public void exportDesktopFeatures(String appName, OutputStreamWriter osw) throws IOException, FileNotFoundException {

		Collection<DesktopFeatureConfig> desktopFeatures = getDesktopFeatureList(appName);
		writeConfigurationToFile(osw, desktopFeatures);

	}

	/**
	 * Writes the desktop access entry only when access control is on, the resolved authentication
	 * type is REPOSITORY, and the default repository id is one of the desktop's repositories.
	 * Otherwise nothing is written.
	 */
	public void exportSecurity(String appName, OutputStreamWriter osw) throws IOException,
			FileNotFoundException {

		if ( this.isAccessControlEnabled() ) {

			// Get authentication type
			Constants.AuthenticationType authType = Constants.AuthenticationType.CONTAINER;
			// Resolves the authentication type the same way as getAuthenticationType: a stored
			// number is parsed, and a value that does not parse falls back to CONTAINER. Keep the
			// two copies of this logic in step.
			if (properties.getProperty(AUTHENTICATION_TYPE) != null) {
				try {
					authType = Constants.AuthenticationType.getEnum(new Integer(properties
							.getProperty(AUTHENTICATION_TYPE)));
				} catch(Exception e){
					authType = Constants.AuthenticationType.CONTAINER;
				}
			} else {
				// for legacy settings for default desktop
				if (this.getObjectId() != null) {
					if (this.getObjectId().equals("admin"))
						authType = Constants.AuthenticationType.CONTAINER;
					else
						authType = Constants.AuthenticationType.REPOSITORY;
				} else {
					authType = Constants.AuthenticationType.REPOSITORY;
				}
			}

			if (authType == Constants.AuthenticationType.REPOSITORY) {
				boolean find = false;
				String ids[] = this.getRepositoriesId();
				// Case-insensitive match: with repositories [RepoA, RepoB] and default "repoa",
				// find becomes true.
				for (String id : ids) {
					if (id.equalsIgnoreCase(this.getDefaultRepositoryId())) {
						find = true;
						break;
					}
				}

				// The access entry is looked up by this desktop's object id under the given
				// application name.
				if (find) {
			 Collection<DesktopAccessConfig> accessList = getMap(
							DesktopAccessConfig.class, appName,
							new String[] { this.getObjectId() }, true).values();
					
					writeConfigurationToFile(osw, accessList);

				}

			}

		}


	}


	public void setSupportWorkflowNotification(boolean supportNotification) {
		properties.setProperty(SUPPORT_WORKFLOW_NOTIFICATION, Boolean
				.toString(supportNotification));
	}

	public boolean getSupportWorkflowNotification() {
		return getBooleanPropertyValue(SUPPORT_WORKFLOW_NOTIFICATION);
	}

	public void setWorkflowRefresh(boolean refresh) {
		properties.setProperty(WORKFLOW_REFRESH, Boolean.toString(refresh));
	}

	public boolean getWorkflowRefresh() {
		return getBooleanPropertyValue(WORKFLOW_REFRESH);
	}

	public void setPreventCreateNewSearch(boolean preventCreateNewSearch) {
		properties
		.setProperty(PREVENT_CREATE_NEW_SEARCH, Boolean.toString(preventCreateNewSearch));
	}

	public boolean getPreventCreateNewSearch() {
		return getBooleanPropertyValue(PREVENT_CREATE_NEW_SEARCH);
	}

	public void setPreventCreateNewUnifiedSearch(boolean preventCreateNewUnifiedSearch) {
		properties.setProperty(PREVENT_CREATE_NEW_UNIFIED_SEARCH, Boolean
				.toString(preventCreateNewUnifiedSearch));
	}

	public boolean getPreventCreateNewUnifiedSearch() {
		return getBooleanPropertyValue(PREVENT_CREATE_NEW_UNIFIED_SEARCH);
	}

	public void setHideEntryTemplateNotFoundWarning(boolean hideEntryTemplateNotFoundWarning) {
		properties.setProperty(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING, Boolean
				.toString(hideEntryTemplateNotFoundWarning));
	}

	public boolean getHideEntryTemplateNotFoundWarning() {
		return getBooleanPropertyValue(HIDE_ENTRY_TEMPLATE_NOT_FOUND_WARNING);
	}

	public void setShowRoleSecurity(boolean showRoleSecurity) {
		properties.setProperty(SHOW_ROLE_SECURITY, Boolean.toString(showRoleSecurity));
	}

	public void setShowOnlyRoleSecurity(boolean showOnlyRoleSecurity) {
		properties.setProperty(SHOW_ONLY_ROLE_SECURITY, Boolean.toString(showOnlyRoleSecurity));
	}

	public boolean getShowRoleSecurity() {
		return getBooleanPropertyValue(SHOW_ROLE_SECURITY);
	}

	public boolean getShowOnlyRoleSecurity() {
		return getBooleanPropertyValue(SHOW_ONLY_ROLE_SECURITY);
	}

	public void setShowPrimaryDocumentOnly(boolean showPrimaryDocumentOnly) {
		properties.setProperty(SHOW_PRIMARY_DOCUMENT_ONLY, Boolean
				.toString(showPrimaryDocumentOnly));
	}

	public boolean getShowPrimaryDocumentOnly() {
		return getBooleanPropertyValue(SHOW_PRIMARY_DOCUMENT_ONLY);
	}

	public void setViewInDialog(boolean viewInDialog) {
		properties.setProperty(VIEW_IN_DIALOG, Boolean.toString(viewInDialog));
	}

	public boolean getViewInDialog() {
		return getBooleanPropertyValue(VIEW_IN_DIALOG);
	}

	public boolean getAddDocUsingExistingSearch() {
		return getBooleanPropertyValue(ADD_DOC_USING_EXISTING_SEARCH);
	}

	public void setAddDocUsingExistingSearch(boolean addDocUsingExistingSearch) {
		properties.setProperty(ADD_DOC_USING_EXISTING_SEARCH, Boolean
				.toString(addDocUsingExistingSearch));
	}

	public boolean getAllowChangeETDuringCheckin() {
		return getBooleanPropertyValue(ALLOW_CHANGE_ET_DURING_CHECKIN);
	}

	public void setAllowChangeETDuringCheckin(boolean allowChangeETDuringCheckin) {
		properties.setProperty(ALLOW_CHANGE_ET_DURING_CHECKIN, Boolean
				.toString(allowChangeETDuringCheckin));
	}

	/**
	 * Integer setters store decimal text, which the matching getters parse back with
	 * getIntPropertyValue.
	 */
	public void setMaxNumberDocToAdd(int maxNumberDocToAdd) {
		properties.setProperty(MAX_NUMBER_DOC_TO_ADD, Integer.toString(maxNumberDocToAdd));
	}

	public int getMaxNumberDocToAdd() {
		return getIntPropertyValue(MAX_NUMBER_DOC_TO_ADD);
	}

	public void setControlThreshold(int controlThreshold) {
		properties.setProperty(CONTROL_THRESHOLD, Integer.toString(controlThreshold));
	}

	public int getControlThreshold() {
		return getIntPropertyValue(CONTROL_THRESHOLD);
	}

	public void setMaxConversionSize(int maxConversionSize) {
		properties.setProperty(MAX_CONVERSION_SIZE, Integer.toString(maxConversionSize));
	}

	public int getMaxConversionSize() {
		return getIntPropertyValue(MAX_CONVERSION_SIZE);
	}

	public void setMaxNumberDocToModify(int maxNumberDocToModify) {
		properties.setProperty(MAX_NUMBER_DOC_TO_MODIFY, Integer.toString(maxNumberDocToModify));
	}

	public int getMaxNumberDocToModify() {
		return getIntPropertyValue(MAX_NUMBER_DOC_TO_MODIFY);
	}

	public boolean getDisableAutocomplete() {
		return getBooleanPropertyValue(DISABLE_AUTOCOMPLETE);
	}

	public void setDisableAutocomplete(boolean disableAutocomplete) {
		properties.setProperty(DISABLE_AUTOCOMPLETE, Boolean.toString(disableAutocomplete));
	}

	public boolean getCulturalCollation() {
		return getBooleanPropertyValue(CULTURAL_COLLATION);
	}

	public void setCulturalCollation(boolean culturalCollation) {
		properties.setProperty(CULTURAL_COLLATION, Boolean.toString(culturalCollation));
	}

	public void setTimeZoneEnabled(boolean value) {
		properties.setProperty(ENABLE_TIME_ZONE, Boolean.toString(value));
	}

	public boolean getTimeZoneEnabled() {
		return getBooleanPropertyValue(this.ENABLE_TIME_ZONE);
	}

	public void setTimeZoneUTCOffset(String value) {
		properties.setProperty(TIME_ZONE_OFFSET, value);
	}

	/**
	 * Reads through getPropertyValue, not through the properties table directly as most plain
	 * string getters here do.
	 */
	public String getTimeZoneUTCOffset() {
		return getPropertyValue(TIME_ZONE_OFFSET);
	}

	public void setEnableHideTimePortion(boolean value) {
		properties.setProperty(ENABLE_HIDE_TIME_PORTION, Boolean.toString(value));
	}

	public boolean getEnableHideTimePortion() {
		return getBooleanPropertyValue(this.ENABLE_HIDE_TIME_PORTION);
	}

	public String getAdditionalScript() {
		return properties.getProperty(ADDITIONAL_SCRIPT);
	}

	public String getAdditionalCss() {
		return properties.getProperty(ADDITIONAL_CSS);
	}

	public boolean getEnableFileTracking() {
		return getBooleanPropertyValue(ENABLE_FILE_TRACKING);
	}

	/**
	 * Converts the stored number back to the enum; the default is the HOME_PATH value from
	 * defaultsMap.
	 */
	public FileTrackingLocation getFileTrackingLocation() {
		return FileTrackingLocation.fromValue(getIntPropertyValue(FILE_TRACKING_LOCATION));
	}

	public String getQualifiedPath() {
		return properties.getProperty(QUALIFIED_PATH);
	}

	public String getEnvironmentVariable() {
		return properties.getProperty(ENVIRONMENT_VARIABLE);
	}

	public boolean getAppendPathComponent() {
		return getBooleanPropertyValue(APPEND_PATH_COMPONENT);
	}

	public boolean getOverWriteFile() {
		return getBooleanPropertyValue(OVER_WRITE_FILE);
	}

	public boolean getOverWriteFileRuntimeState() {
		return getBooleanPropertyValue(OVER_WRITE_FILE_RUNTIME_STATE);
	}

	public boolean getDeleteLocalCopy() {
		return getBooleanPropertyValue(DELETE_LOCAL_COPY);
	}

	public boolean getDeleteLocalCopyRuntimeState() {
		return getBooleanPropertyValue(DELETE_LOCAL_COPY_RUNTIME_STATE);
	}

	public boolean getOpenFile() {
		return getBooleanPropertyValue(OPEN_FILE);
	}

	public boolean getCheckoutOnOpenDoc() {
		return getBooleanPropertyValue(this.CHECKOUT_ON_OPEN_DOC);
	}

	public void setCheckoutOnOpenDoc(boolean value) {
		properties.setProperty(CHECKOUT_ON_OPEN_DOC, Boolean.toString(value));
	}

	public boolean getPromptCloseOfficeIfDocCheckout() {
		return getBooleanPropertyValue(PROMPT_CLOSING_OFFICE);
	}

	public void setPromptCloseOfficeIfDocCheckout(boolean value) {
		properties.setProperty(PROMPT_CLOSING_OFFICE, Boolean.toString(value));
	}

	public boolean getDeleteLocalOnAdd() {
		return getBooleanPropertyValue(DELETE_LOCAL_ON_ADD);
	}

	public void setDeleteLocalOnAdd(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_ADD, Boolean.toString(value));
	}
	
	/**
	 * For a stored desktop without this key, load() has made it equal to getDeleteLocalOnAdd().
	 */
	public boolean getDeleteLocalOnCheckin() {
		return getBooleanPropertyValue(DELETE_LOCAL_ON_CHECKIN);
	}

	public void setDeleteLocalOnCheckin(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_CHECKIN, Boolean.toString(value));
	}
	
	public boolean getDeleteLocalOnSave() {
		return getBooleanPropertyValue(DELETE_LOCAL_ON_SAVE);
	}

	public void setDeleteLocalOnSave(boolean value) {
		properties.setProperty(DELETE_LOCAL_ON_SAVE, Boolean.toString(value));
	}

	
	public boolean getAddWithEntryTemplateOnly() {
		return getBooleanPropertyValue(ADD_WITH_ENTRY_TEMPLATE_ONLY);
	}

	public void setAddWithEntryTemplateOnly(boolean value) {
		properties.setProperty(ADD_WITH_ENTRY_TEMPLATE_ONLY, Boolean.toString(value));
	}

	public boolean getPromptForPropsOnAdd() {
		return getBooleanPropertyValue(PROMPT_FOR_PROPERTIES_ON_ADD);
	}

	public void setPromptForPropsOnAdd(boolean value) {
		properties.setProperty(PROMPT_FOR_PROPERTIES_ON_ADD, Boolean.toString(value));
	}
	
	public boolean getDeleteEmailOnAdd() {
		return getBooleanPropertyValue(DELETE_EMAIL_ON_ADD);
	}

	public void setDeleteEmailOnAdd(boolean value) {
		properties.setProperty(DELETE_EMAIL_ON_ADD, Boolean.toString(value));
	}

	public boolean getIndicateManagedEmailOnAdd() {
		return getBooleanPropertyValue(INDICATE_MANAGED_EMAIL_ON_ADD);
	}

	public void setIndicateManagedEmailOnAdd(boolean value) {
		properties.setProperty(INDICATE_MANAGED_EMAIL_ON_ADD, Boolean.toString(value));
	}

	public boolean getSendEmailAsLinkOnly() {
		return getBooleanPropertyValue(SEND_EMAIL_AS_LINK_ONLY);
	}

	public void setSendEmailAsLinkOnly(boolean value) {
		properties.setProperty(SEND_EMAIL_AS_LINK_ONLY, Boolean.toString(value));
	}

	public boolean getEnablePropMappingForAdd() {
		return getBooleanPropertyValue(ENABLE_PROP_MAPPING_FOR_ADD);
	}

	public void setEnablePropMappingForAdd(boolean value) {
		properties.setProperty(ENABLE_PROP_MAPPING_FOR_ADD, Boolean.toString(value));
	}

	public boolean getDisableDocumentTypeFiltering() {
		return getBooleanPropertyValue(DISABLE_DOCUMENT_TYPE_FILTERING);
	}

	public void setDisableDocumentTypeFiltering(boolean value) {
		properties.setProperty(DISABLE_DOCUMENT_TYPE_FILTERING, Boolean.toString(value));
	}

	public boolean getShowDetailsRecentlyUsed() {
		return getBooleanPropertyValue(SHOW_DETAILS_RECENTLY_USED);
	}

	public void setShowDetailsRecentlyUsed(boolean value) {
		properties.setProperty(SHOW_DETAILS_RECENTLY_USED, Boolean.toString(value));
	}

	public boolean getShowNoPermissionsWarning() {
		return getBooleanPropertyValue(SHOW_NO_PREMISSIONS_WARNING);
	}

	public void setShowNoPermissionsWarning(boolean value) {
		properties.setProperty(SHOW_NO_PREMISSIONS_WARNING, Boolean.toString(value));
	}

	public boolean getHideSearchActions() {
		return getBooleanPropertyValue(HIDE_SEARCH_ACTIONS);
	}

	public void setHideSearchActions(boolean value) {
		properties.setProperty(HIDE_SEARCH_ACTIONS, Boolean.toString(value));
	}

	public boolean getHideSaveDocument() {
		return getBooleanPropertyValue(HIDE_SAVE_DOCUMENT);
	}

	public void setHideSaveDocument(boolean value) {
		properties.setProperty(HIDE_SAVE_DOCUMENT, Boolean.toString(value));
	}

	/**
	 * An integer setting that defaults to "0" in defaultsMap.
	 */
	public int getEditGroupAddButtonSetting() {

		return getIntPropertyValue(EDIT_GROUP_ADD_BUTTON_SETTING);
	}

	public void setEditGroupAddButtonSetting(int value) {
		properties.setProperty(EDIT_GROUP_ADD_BUTTON_SETTING, Integer.toString(value));
	}

	public boolean getDeleteOpenDocsAfterClose() {
		return getBooleanPropertyValue(DELETE_OPEN_DOCS_AFTER_CLOSE);
	}

	public void setDeleteOpenDocsAfterClose(boolean value) {
		properties.setProperty(DELETE_OPEN_DOCS_AFTER_CLOSE, Boolean.toString(value));
	}

	public boolean getCheckoutDocumentAfterAdd() {
		return getBooleanPropertyValue(CHECKOUT_DOCUMENT_AFTER_ADD);

	}

	public void setCheckoutDocumentAfterAdd(boolean value) {
		properties.setProperty(CHECKOUT_DOCUMENT_AFTER_ADD, Boolean.toString(value));
	}

	public String getOfficeCustomCommandGroupName() {

		return  properties.getProperty(OFFICE_CUSTOM_COMMAND_GROUP_NAME);
	}

	public void setOfficeCustomCommandGroupName(String value) {
		properties.setProperty(OFFICE_CUSTOM_COMMAND_GROUP_NAME, value);
	}

	public String getRibbonTabLabel() {

		return  properties.getProperty(RIBBON_TAB_LABEL);
	}

	public void setRibbonTabLabel(String value) {
		properties.setProperty(RIBBON_TAB_LABEL, value);
	}
	
	public boolean getCloseTaskPaneOnOpen() {
		return getBooleanPropertyValue(CLOSE_TASK_PANE_ON_OPEN);
	}
	
	public void setCloseTaskPaneOnOpen(boolean value) {
		properties.setProperty(CLOSE_TASK_PANE_ON_OPEN, Boolean.toString(value));
	}
	
	public boolean getOverwriteLocalOnCheckout() {
		return getBooleanPropertyValue(OVERWRITE_LOCAL_ON_CHECKOUT);
	}

	public void setOverwriteLocalOnCheckout(boolean value) {
		properties.setProperty(OVERWRITE_LOCAL_ON_CHECKOUT, Boolean.toString(value));
	}

	public boolean getOutlookUseEmailAddresses() {
		return getBooleanPropertyValue(OUTLOOK_USE_EMAIL_ADDRESSES);
	}
	
	public void setOutlookUseEmailAddresses(boolean value) {
		properties.setProperty(OUTLOOK_USE_EMAIL_ADDRESSES, Boolean.toString(value));
	}
	
	public boolean getContentElementNavigation() {
		return getBooleanPropertyValue(CONTENT_ELEMENT_NAVIGATION);
	}
	
	public void setContentElementNavigation(boolean value) {
		properties.setProperty(CONTENT_ELEMENT_NAVIGATION, Boolean.toString(value));
	}	

	/**
	 * The four mobile access getters return what load() chose when the key was absent: false for a
	 * new desktop and true for a stored one.
	 */
	public boolean getMobileAppAccess() {
		return getBooleanPropertyValue(MOBILE_APP_ACCESS);
	}

	public void setMobileAppAccess(boolean mobileAppAccess) {
		properties.setProperty(MOBILE_APP_ACCESS, Boolean.toString(mobileAppAccess));
	}

	public boolean getAddPhotoFromMobile() {
		return getBooleanPropertyValue(ADD_PHOTO_FROM_MOBILE);
	}

	public void setAddPhotoFromMobile(boolean addPhotoFromMobile) {
		properties.setProperty(ADD_PHOTO_FROM_MOBILE, Boolean.toString(addPhotoFromMobile));
	}

	public boolean getAddDocFoldersToRepo() {
		return getBooleanPropertyValue(ADD_DOC_FOLDERS_TO_REPO);
	}

	public void setAddDocFoldersToRepo(boolean addDocFoldersToRepo) {
		properties.setProperty(ADD_DOC_FOLDERS_TO_REPO, Boolean.toString(addDocFoldersToRepo));
	}

	public boolean getOpenDocFromOtherApp() {
		return getBooleanPropertyValue(OPEN_DOC_FROM_OTHER_APP);
	}

	public void setOpenDocFromOtherApp(boolean openDocFromOtherApp) {
		properties.setProperty(OPEN_DOC_FROM_OTHER_APP, Boolean.toString(openDocFromOtherApp));
	}

	/**
	 * A stored number is mapped through AuthenticationType.getEnum, and any failure in parsing or
	 * mapping gives CONTAINER. With nothing stored, the "admin" desktop gets CONTAINER, and every
	 * other desktop, including one with a null id, gets REPOSITORY.
	 */
	public Constants.AuthenticationType  getAuthenticationType(){

		Constants.AuthenticationType authType = Constants.AuthenticationType.CONTAINER;
		
		if (properties.getProperty(AUTHENTICATION_TYPE) != null) {
			try {
			authType = Constants.AuthenticationType.getEnum(new Integer(properties
					.getProperty(AUTHENTICATION_TYPE)));
			} catch(Exception e){
				authType = Constants.AuthenticationType.CONTAINER;
			}
		} else {
			// for legacy settings for default desktop
			if (this.getObjectId() != null) {
				if (this.getObjectId().equals("admin"))
					authType = Constants.AuthenticationType.CONTAINER;
				else
					authType = Constants.AuthenticationType.REPOSITORY;
			} else {
				authType = Constants.AuthenticationType.REPOSITORY;
			}
		}

		return authType;
	}

	/**
	 * A null argument is ignored, so the previous stored value stays. Otherwise the enum's value
	 * is stored as decimal text.
	 */
	public void setAuthenticationType(Constants.AuthenticationType authType) {
		if (authType != null)
			properties.setProperty(AUTHENTICATION_TYPE, new Integer(authType.getValue())
					.toString());
	}

	/**
	 * For each plugin menu type the request provides, looks in the JSON under that type's id and
	 * stores the menu id found there under the same key. Types with no value in the JSON leave
	 * their stored value untouched.
	 */
	public void setPluginValues(HttpServletRequest request, JSONObject jsonObject) {
        // store the menu given in the JSON data for each plugin menu type
        Map<String, PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);
        Iterator<String> pluginMenuTypeKeys = pluginMenuTypeMap.keySet().iterator();
        while (pluginMenuTypeKeys.hasNext()) {
            String key = pluginMenuTypeKeys.next();
            PluginMenuType pluginMenuType = pluginMenuTypeMap.get(key);
            String pluginMenuTypeId = pluginMenuType.getId();
            String pluginMenuId = (String)jsonObject.get(pluginMenuTypeId);
            if (pluginMenuId != null) {
                this.setProperty(pluginMenuTypeId, pluginMenuId);
            }
        }
	}
	
	public String[] getUserActionMacros() {
		return stringToArray(properties.getProperty(USER_ACTION_MACROS));
	}

	public void setUserActionMacros(String[] userActionMacros) {
		properties.setProperty(USER_ACTION_MACROS, arrayToString(userActionMacros));
	}

	/**
	 * Resolves the macro ids under the given prefix through getMap, passing true as the fourth
	 * argument.
	 */
	public Collection<UserActionMacroConfig> getUserActionMacrosList( String prefix )
	{
		return this.getMap(UserActionMacroConfig.class, prefix, this.getUserActionMacros(), true).values();

	}

	/**
	 * Unlike the mobile feature and command lists, there is no fallback to a default prefix here.
	 */
	public Collection<DesktopFeatureConfig> getDesktopFeatureList(String idPrefix) {

		Collection<DesktopFeatureConfig> features = getMap(DesktopFeatureConfig.class, idPrefix,
				this.getDesktopFeaturesIds()).values();

		return features;
	}

	public boolean getShowStatusbar() {
		return getBooleanPropertyValue(SHOW_STATUSBAR);
	}

	public void setShowStatusbar(boolean showStatusbar) {
		properties.setProperty(SHOW_STATUSBAR, Boolean.toString(showStatusbar));
	}

	/**
	 * Branding values are raw strings stored as given; the colour defaults come from defaultsMap.
	 */
	public String getMobileBrandingCSS() {

		return properties.getProperty(MOBILE_BRANDING_CSS);
	}

	public void setMobileBrandingCSS(String value) {

		properties.setProperty(MOBILE_BRANDING_CSS, value);

	}		
	
	public String getMobileBrandingMainColor() {

		return properties.getProperty(MOBILE_BRANDING_MAIN_COLOR);
	}

	public void setMobileBrandingMainColor(String value) {

		properties.setProperty(MOBILE_BRANDING_MAIN_COLOR, value);

	}		
	
	public String getMobileBrandingSecondaryColor() {
	
		return properties.getProperty(MOBILE_BRANDING_SECONDARY_COLOR);
	}

	public void setMobileBrandingSecondaryColor(String value) {

		properties.setProperty(MOBILE_BRANDING_SECONDARY_COLOR, value);

	}	
	
	public String getMobileBrandingDarkModeMainColor() {

		return properties.getProperty(MOBILE_BRANDING_DARK_MODE_MAIN_COLOR);
	}

	public void setMobileBrandingDarkModeMainColor(String value) {

		properties.setProperty(MOBILE_BRANDING_DARK_MODE_MAIN_COLOR, value);

	}		
	
	public String getMobileBrandingDarkModeSecondaryColor() {
	
		return properties.getProperty(MOBILE_BRANDING_DARK_MODE_SECONDARY_COLOR);
	}

	public void setMobileBrandingDarkModeSecondaryColor(String value) {

		properties.setProperty(MOBILE_BRANDING_DARK_MODE_SECONDARY_COLOR, value);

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

	public void setMobileMaaS360DeveloperID( String value) {
		
		properties.setProperty(MOBILE_MAAS360_DEVELOPER_ID, value);
	}
	
	public String getMobileMaaS360LicenseKey() {

		return properties.getProperty(MOBILE_MAAS360_LICENSE_KEY);
	}

	public void setMobileMaaS360LicenseKey( String value) {
		
		properties.setProperty(MOBILE_MAAS360_LICENSE_KEY, value);
	}	
	
	public String getMobileEmailAddress() {
		
		return properties.getProperty(MOBILE_EMAIL_ADDRESS);
		
	}
	public void setMobileEmailAddress(String value) {
		
		properties.setProperty(MOBILE_EMAIL_ADDRESS, value);
		
	}
	
	public boolean getMobileDownloadEnabled() {
		return getBooleanPropertyValue(MOBILE_DOWNLOAD_ENABLED);
	}
	
	public void setMobileDownloadEnabled(boolean value) {
		
		properties.setProperty(MOBILE_DOWNLOAD_ENABLED, Boolean.toString(value));
		
	}	

	/**
	 * Defaults to "true" through defaultsMap.
	 */
	public boolean getEnableAllPlugins() {
        return getBooleanPropertyValue(ENABLE_ALL_PLUGINS);
    }
	
    public void setEnableAllPlugins(boolean value) {
        properties.setProperty(ENABLE_ALL_PLUGINS, Boolean.toString(value));
    }

	public String[] getPluginIds() {
        return stringToArray(properties.getProperty(PLUGIN_IDS));
    }
	
    public void setPluginIds(String[] pluginIds) {
        properties.setProperty(PLUGIN_IDS, arrayToString(pluginIds));
    }
    
	/**
	 * Defaults to "userSelect" through defaultsMap.
	 */
	public String getRedactionSaveMode() {
		return properties.getProperty(REDACTION_SAVE_MODE);
	}

	public void setRedactionSaveMode(String redactionSaveMode) {
		this.properties.setProperty(REDACTION_SAVE_MODE, redactionSaveMode);
	}
	
	/**
	 * Same as getDocumentAddMode.
	 */
	public String getRedactionAddDocumentMode() {
		return getDocumentAddMode();
	}

	/**
	 * Same as setDocumentAddMode.
	 */
	public void setRedactionAddDocumentMode(String redactionSaveMode) {
		 setDocumentAddMode( redactionSaveMode );
	}	
	
	
	/**
	 * Defaults to "standard", unless setDefaultValue finds a legacy redactionAddDocumentMode value
	 * to use instead.
	 */
	public String getDocumentAddMode() {
		return properties.getProperty(DOCUMENT_ADD_MODE);
	}

	public void setDocumentAddMode(String redactionSaveMode) {
		this.properties.setProperty(DOCUMENT_ADD_MODE, redactionSaveMode);
	}	
	
	public void setOutlookPropertyRemembrance(boolean outlookPropertyRemembrance) {
		this.properties.setProperty(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE, Boolean.toString(outlookPropertyRemembrance));
	}

	public boolean getOutlookPropertyRemembrance() {
		return getBooleanPropertyValue(OFFICE_OUTLOOK_PROPERTY_REMEMBRANCE);
	}

	public boolean getOfficeOnlineEnabled() {
		return getBooleanPropertyValue(OFFICE_ONLINE_ENABLED);
	}
	
	public void setOfficeOnlineEnabled(boolean officeOnlineEnabled) {
		properties.setProperty(OFFICE_ONLINE_ENABLED, Boolean.toString(officeOnlineEnabled));
	}

	public boolean getAllowCollaborativeEditing() {
		return getBooleanPropertyValue(ALLOW_COLLABORATIVE_EDITING);
	}
	
	public void setAllowCollaborativeEditing(boolean allowCollaborativeEditing) {
		properties.setProperty(ALLOW_COLLABORATIVE_EDITING, Boolean.toString(allowCollaborativeEditing));
	}


	public boolean getMergeSplitEnabled(){
		return getBooleanPropertyValue(MERGE_SPLIT_ENABLED);
	}
	
	public void setMergeSplitEnabled(boolean enabled){
		properties.setProperty(MERGE_SPLIT_ENABLED, Boolean.toString(enabled));

	}
	
	public boolean getMergeSplitShowCheckIn(){
		return getBooleanPropertyValue(MERGE_SPLIT_SHOW_CHECK_IN);
	}
	
	public void setMergeSplitShowCheckIn(boolean enabled){
		properties.setProperty(MERGE_SPLIT_SHOW_CHECK_IN, Boolean.toString(enabled));

	}

	public boolean getPrintServiceEnabled() {
		// the print service is always enabled
		return true;
	}

	public void setPrintServiceEnabled(boolean enabled) {
		// ignored, the print service is always enabled
	}


	/**
	 * setValues reads this id to fetch the admin role for a desktop administrator.
	 */
	public String getAdminRoleId() {
		return properties.getProperty(ADMIN_ROLE_ID);
	}

	public void setAdminRoleId(String adminRoleId) {
		this.properties.setProperty(ADMIN_ROLE_ID, adminRoleId);
	}

	/**
	 * Defaults to "10" through defaultsMap.
	 */
	public void setMaxNumberDocToPrint(int maxNumberDocToPrint) {
		properties.setProperty(MAX_NUMBER_DOC_TO_PRINT, Integer.toString(maxNumberDocToPrint));
	}

	public int getMaxNumberDocToPrint() {
		return getIntPropertyValue(MAX_NUMBER_DOC_TO_PRINT);
	}

	public boolean getAsperaEnabled(){
		return getBooleanPropertyValue(ASPERA_ENABLE);
	}

	public void setAsperaEnabled(boolean enabled){
		properties.setProperty(ASPERA_ENABLE, Boolean.toString(enabled));
	}

	public boolean getAsperaShowLink(){
		return getBooleanPropertyValue(ASPERA_SHOW_LINK);
	}

	public void setAsperaShowLink(boolean enabled){
		properties.setProperty(ASPERA_SHOW_LINK, Boolean.toString(enabled));
	}

	/**
	 * Defaults to "default" through defaultsMap.
	 */
	public String getDesktopType(){
		return properties.getProperty(DESKTOP_TYPE);
	}

	public void setDesktopTeyp(String desktopType){
		properties.setProperty(DESKTOP_TYPE, desktopType);
	}
	
	/**
	 * Returns the name, which may be null.
	 */
	@Override
	public String toString() {
		return getName();
	}
	

	
	/**
	 * setValues based on the configuration information in the JSON data.
	 * 
	 * @param json             JSON data containing configuration attribute
	 * @param forceUpdate      passed on to the superclass
	 * @param isJSONModel      passed on to the superclass
	 * @param isDesktopAdmin   only values allowed by the admin role privileges are set
	 * @param appName          application name used to look up the admin role
	 * @throws ConfigurationException when there is a problem with the configuration, such as creating a missing configuration
	 * @throws MissingValueException when any required configuration data fails to be set, exception should be thrown
	 */
	public void setValues(JSONObject json, boolean forceUpdate, boolean isJSONModel, boolean isDesktopAdmin, String appName) throws ConfigurationException,
	MissingValueException {
		// Brackets the work with entry and exit log records. The exit record is skipped if the
		// role lookup or the superclass throws.
		String methodName = "setValues";
		AdminLogger.logEntry(this, methodName);
		JSONObject jsonObject;
		// For a desktop administrator a new JSON object is built, so keys outside
		// desktopAdminPrivilegMap never reach the superclass.
		if (isDesktopAdmin) {

			// filtering out the desktopAdmin properties that are not allowed to be changed based on their roleId
			jsonObject = new JSONObject();
			// The role comes from this desktop's stored admin role id, looked up under the appName
			// argument.
			String roleId = getAdminRoleId();
			AdminRoleConfig adminRoleConfig = GlobalConfigHelper.getConfigInterface().getAdminRoleConfig(appName, roleId);
			Iterator<Map.Entry<String, String>> it = desktopAdminPrivilegMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				String propertyKey = pair.getKey();
				String requiredPriv = pair.getValue();
				// Each key whose privilege the role holds is copied, even when the incoming JSON
				// lacks it; in that case whatever json.get returned for the missing key is put.
				// For example, a role holding "appearanceTheme" but not "appearanceAppName" passes
				// THEME through and drops APPLICATION_NAME.
				if (adminRoleConfig.hasPrivilege(requiredPriv)) {
					Object value = json.get(propertyKey);
					AdminLogger.logDebug(this, methodName, "Setting value for key: " + propertyKey + " value: " + value);
					jsonObject.put(propertyKey, value);
				} else {
					AdminLogger.logDebug(this, methodName, "Desktop admin access. Skipping setting value for key: " + propertyKey);
				}
			}
		} else {
			// Callers that are not desktop administrators pass their JSON through unfiltered.
			jsonObject = json;
		}

		// forceUpdate and isJSONModel are handed to the superclass unchanged.
		super.setValues(jsonObject, forceUpdate,isJSONModel);
		AdminLogger.logExit(this, methodName);
	}

	// marks the desktop as coming from a tenant and resets the non-tenant settings
	protected void initForTenant() throws ConfigurationException {

		// The flag is set first because resetNonTenantSettings does nothing unless fromTenant is
		// true.
		fromTenant = true;
		this.resetNonTenantSettings();
	}

	// applies the plugins and fixed desktop properties of the global application configuration
	@Override
	protected void resetNonTenantSettings() throws ConfigurationException {

		// For non-tenant desktops this method leaves the properties unchanged.
		if (fromTenant) {
			ApplicationConfig appConfig = null;

			try {
				// Always reads the global application configuration under the fixed application
				// prefix, not under this desktop's prefix.
				appConfig = GlobalConfigHelper.getGlobalConfigInterface().getApplicationConfig(
						"navigator");
				
				this.setPluginIds(appConfig.getPluginsId());
			} catch (ConfigurationException | MissingValueException e) {
				// Either lookup failure becomes a ConfigurationException, so the caller never gets
				// a tenant desktop that is only partly reset.
				throw new ConfigurationException("Unable to retrieve global configuration for application."
						+ "navigator");
			}
			
			Properties fixedProperties = appConfig.getFixedDesktopProperties();

			// Fixed properties overwrite any stored value with the same key, including values
			// written by setValues.
			if (fixedProperties != null) {
				this.properties.putAll(fixedProperties);
			}

			// For a stored desktop the fixed mobile feature ids are rewritten with this desktop's
			// id as prefix. With id "sales" and fixed features "search, browse", the stored list
			// becomes sales.search and sales.browse, replacing the unprefixed value just copied by
			// putAll. A new desktop keeps the unprefixed ids.
			if (!this.isNew() && fixedProperties != null && fixedProperties.containsKey(MOBILE_FEATURES)) {
				String prefix = this.getObjectId() + ".";
				String[] features = stringToArray(fixedProperties.getProperty(MOBILE_FEATURES));
				for (int i = 0; i < features.length; ++i) {
					features[i] = prefix + features[i];
				}
				this.setMobileFeaturesId(features);
			}
		}
	}

	/**
	 * Returns the object id, which load() and delete() also use to identify this desktop.
	 */
	protected String getDesktopId() {
		return getObjectId();
	}
}
