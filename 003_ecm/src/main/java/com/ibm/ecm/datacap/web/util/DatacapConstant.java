/*
 * Shared string and integer constants: desktop IDs, names and descriptions, feature IDs, user-menu
 * settings, JSON and XML keys, privilege names, object type codes and error-response keys. Every
 * member is a public static final compile-time constant, so other classes compile the values in,
 * and a change takes effect in a class only after that class is recompiled.
 */
package com.ibm.ecm.datacap.web.util;

public class DatacapConstant {
	
	/**
	 * Key used to look up the configured server list.
	 */
	public static final String DATACAP_SERVERS = "datacap_servers";
	/**
	 * Each desktop has an ID, a display name and a description constant. The admin desktop's
	 * description is the empty string.
	 */
	public static final String DATACAP_DEFAULT_DESKTOP_ID = "datacap";
	public static final String DATACAP_DEFAULT_DESKTOP_NAME = "Datacap";
	public static final String DATACAP_DEFAULT_DESKTOP_DESC = "Datacap Main Page";
	public static final String DATACAP_ADMIN_DESKTOP_ID = "dcadmin";
	public static final String DATACAP_ADMIN_DESKTOP_NAME = "Datacap Admin Console";
	public static final String DATACAP_ADMIN_DESKTOP_DESC = "";
	public static final String DATACAP_QUICK_LAUNCH_ONLY_DESKTOP_ID = "dcQuickLaunch";
	public static final String DATACAP_QUICK_LAUNCH_ONLY_DESKTOP_NAME = "Datacap QuickLaunch Desktop";
	public static final String DATACAP_QUICK_LAUNCH_ONLY_DESKTOP_DESC = "Contains Datacap Main Feature, only enable quick launch pane by default";
	public static final String DATACAP_FEATURE_ADVANCED_DESKTOP_ID = "dcAll";
	public static final String DATACAP_FEATURE_ADVANCED_DESKTOP_NAME = "Datacap Advance Desktop";
	public static final String DATACAP_FEATURE_ADVANCED_DESKTOP_DESC = "Contains Datacap Main Feature, have shortcut pane and quick launch pane enabled by default";
	/**
	 * Each qualified feature ID is "datacap." followed by the matching short name defined below,
	 * such as MAIN_PAGE_FEATURE or FEATURE_PAGE_BROWSE; if one side of a pair changes, the other
	 * must change with it.
	 */
	public static final String DATACAP_DESKTOP_FEATURE_MAIN = "datacap.DatacapMainFeature";
	public static final String DATACAP_DESKTOP_FEATURE_ADMIN = "datacap.DatacapWebAdminFeature";
	public static final String DATACAP_DESKTOP_FEATURE_FAVORITES = "datacap.favorites";
	public static final String DATACAP_DESKTOP_FEATURE_BROWSE = "datacap.browsePane";
	public static final String DATACAP_DESKTOP_FEATURE_SEARCH = "datacap.searchPane";
	
	/**
	 * Short feature names without the "datacap." prefix.
	 */
	public static final String MAIN_PAGE_FEATURE = "DatacapMainFeature";
	
	public static final String ADMIN_PAGE_FEATURE = "DatacapWebAdminFeature";
	
	public static final String FEATURE_FAVORITES = "favorites";
	public static final String FEATURE_PAGE_BROWSE = "browsePane";
	public static final String FEATURE_PAGE_SEARCH = "searchPane";
	
	/**
	 * The menu's ID and name carry the same text, so matching by either gives the same result.
	 */
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_ID = "DatacapUserSessionContextMenu";
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_DESCRIPTION = "Datacap User Session Context Menu";
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_TYPE_LABEL = "Banner user session context menu";
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_NAME = "Datacap User Session Context Menu";
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_TYPE = "BannerUserSessionContextMenu";
	
	/**
	 * Item identifiers placed in the user session context menu; they are compared as exact
	 * strings.
	 */
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_ITEM_HELP = "Help";
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_ITEM_CHANGE_PASSWORD = "ChangePassword";
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_ITEM_CHANGE_LOCALE = "ChangeLocale";
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_ITEM_USER_SETTINGS = "UserSettingsPluginAction";
	public static final String DATACAP_USER_SESSION_CONTEXT_MENU_ITEM_LOGOUT = "LogOut";
	
	/**
	 * Top-level keys for desktop, menu and repository collections, plus the repository type key.
	 */
	public static final String DESKTOPS = "desktops";
	public static final String MENUS = "menus";
	public static final String REPOSITORIES = "repositories";
	public static final String DATACAP_REPO_TYPE = "datacapRepoType";
	
	/**
	 * The default application has the same value as DATACAP_APPLICATION_TRAVELDOCS but is a
	 * separate constant, so changing one does not change the other.
	 */
	public static final String DATACAP_DEFAULT_APP = "TravelDocs";
	public static final String DATACAP_APPLICATION_TRAVELDOCS = "TravelDocs";
	public static final String DATACAP_APPLICATION_FASTAPP = "FastApp";
	public static final String DESKTOP_APPLICATION_NAME = "Datacap Navigator";
	public static final String PRODUCT_ID = "IDC";
	
	/**
	 * Property names read from and written to JSON payloads.
	 */
	public static final String JSON_CRITERIAS = "criterias";
	public static final String JSON_CHILDCOMPONENTS = "parm_childcomponents";
	public static final String JSON_VNODES = "VNodes";
	public static final String JSON_FNODES = "FNodes";
	public static final String JSON_PAGENODES = "pageNodes";
	public static final String JSON_TYPE = "type";
	/**
	 * JSON_ID and XML_ID share the value "id", so the same key names the identifier in both
	 * formats.
	 */
	public static final String JSON_ID = "id";

	public static final String XML_ID = "id";
	/**
	 * Single-letter XML element names: "F", "D" and "P".
	 */
	public static final String XML_FIELD = "F";
	public static final String XML_DOCUMENT = "D";
	public static final String XML_PAGE = "P";
	
	//job monitor
	public static final String PRIV_JOB_MONITOR_VIEW = "jobMonitorView";
	/**
	 * Privilege names are plain strings compared by exact value; the comment above each group
	 * names its area.
	 */
	public static final String PRIV_JOB_MONITOR_MULTIPLE = "jobMonitorMultiple";
	public static final String PRIV_JOB_MONITOR_DELETE = "jobMonitorDelete";
	public static final String PRIV_JOB_MONITOR_STATUS_CHANGE = "jobMonitorStatusChange";
	public static final String PRIV_JOB_MONITOR_PRIORITY_OPERATOR_CHANGE = "jobMonitorPriorityOperatorChange";
	public static final String PRIV_JOB_MONITOR_BATCH_ATTRIBUTE_CHANGE = "jobMonitorBatchAttributeChange";
	public static final String PRIV_JOB_MONITOR_JOB_ATTRIBUTE_CHANGE = "jobMonitorJobAttributeChange";
	public static final String PRIV_JOB_MONITOR_SAVE_LAYOUT_SET_FILTER = "jobMonitorSaveLayoutSetFilter";
	
	//admin 
	public static final String PRIV_ADMIN_WORKFLOW = "adminWorkflow";
	/**
	 * Admin privilege names follow the same "admin" prefix pattern.
	 */
	public static final String PRIV_ADMIN_GROUPS = "adminGroups";
	public static final String PRIV_ADMIN_USERS = "adminUsers";
	public static final String PRIV_ADMIN_CHANGE_PASSWORD = "adminChangePasswords";
	public static final String PRIV_ADMIN_STATIONS = "adminStations";
	public static final String PRIV_ADMIN_SHORTCUTS = "adminShortcuts";
	public static final String PRIV_ADMIN_QA = "adminQA";
	
	//users
	public static final String PRIV_WEB_MONITOR = "webMonitor";
	
	//clients
	public static final String PRIV_CLIENTS_REPORTS = "clientsReports";
	/**
	 * Client privilege names share the "clients" prefix.
	 */
	public static final String PRIV_CLIENTS_WEB = "clientsWeb";
	public static final String PRIV_CLIENTS_STUDIO = "clientsStudio";
	
	//others
	public static final String PRIV_SEARCH = "search";
	/**
	 * Unlike the other privilege values, this one starts with "priv_", and PRIV_SEARCH_TEMPLATE
	 * ends in "Supported"; code that builds these names from a pattern would not match them.
	 */
	public static final String PRIV_ADD_SEARCH = "priv_addSearch";
	public static final String PRIV_SEARCH_TEMPLATE = "searchTemplateSupported";
	
	//object types
	public static final int OBJ_TYPE_USER = 7;
	/**
	 * Integer type codes, not strings; the four values 4, 6, 7 and 9 are all different, so each
	 * code identifies one type.
	 */
	public static final int OBJ_TYPE_GROUP = 6;
	public static final int OBJ_TYPE_STATION = 9;
	public static final int OBJ_TYPE_SHORTCUT = 4;
	
	//error parse
	public static final String ERROR_OBJECTS = "errors";
	/**
	 * Keys read when parsing error and warning content out of server responses.
	 */
	public static final String WARN_OBJECTS = "wanning";
	public static final String ERR_MSG_ADMIN_RESPONSE = "adminResponse";
	public static final String ERR_MSG_MORE_INFO = "moreInformation";
	public static final String ERR_MSG_EXPLAIN = "explanation";
	public static final String ERR_MSG_NUMBER = "number";
	public static final String ERR_MSG_USER_RESPONSE = "userResponse";
	public static final String ERR_MSG_TEXT = "text";
	public static final String ERR_MSG_PRODUCT_ID = "messageProductId";
	
}
