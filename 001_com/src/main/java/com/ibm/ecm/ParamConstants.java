/*
 * Defines the string keys and fixed string values that other parts of the program use to name
 * request parameters, JSON fields and task settings. The interface has no methods and no mutable
 * state, and every field is implicitly public, static and final. Each String field is a
 * compile-time constant that the Java compiler copies into every class that uses it, so a changed
 * value reaches those classes only after they are recompiled. Many constants share one string
 * value under different names, so they name the same key. The one non-String field,
 * CUSTOM_SETTING_LIST, comes from Arrays.asList: it is a fixed-size list shared by every reader,
 * add and remove throw UnsupportedOperationException, and set would change it for all callers.
 */
package com.ibm.ecm;

/**
 * A class that implements this interface can use every constant by its simple name without
 * qualification, and so can any interface that extends it; other code must write
 * ParamConstants.NAME or use a static import.
 */
public interface ParamConstants {
	// constant for saving/retrieving grid setup values for each page
	public static final String PARM_GRID_TYPE = "grid_type";

	/**
	 * Holds the same string, "values", as PARM_VALUES. Both constants therefore read or write one
	 * and the same key, and neither can tell the other apart.
	 */
	public static final String PARM_QUERY_VALUES = "values";
	/**
	 * The value "name" equals PARM_NAME, and the value "description" on the next line equals
	 * PARM_DESCRIPTION, so either constant of each pair addresses the same field.
	 */
	public static final String PARM_QUERY_CRITERIA_NAME = "name";
	public static final String PARM_QUERY_CRITERIA_DESC = "description";
	/**
	 * The value "operator" is also the value of PARM_TEXT_SEARCH_OPERATOR; a map holding one of
	 * them already holds the other, and a second put replaces the first value.
	 */
	public static final String PARM_QUERY_OPERATOR = "operator";

	/*
	 * This is the extra parameter sent in by the action list servlet, it is a
	 * suffix for the current layout. For example, could be "_reserve", "_view"
	 * etc. any suffix.
	 */
	public static final String PARM_ACTION_LIST_SUFFIX = "action_list_suffix";

	public static final String PARM_CARDINALITY = "cardinality";
	public static final String PARM_SHOW_CONTENT_SUMMARY = "showContentSummary";

	/**
	 * PARM_ACTION and PARM_ACTION_ACTION both hold "action". Because equal String constants cannot
	 * both be case labels in one Java switch, putting the two in the same switch fails to compile.
	 */
	public static final String PARM_ACTION = "action";

	public static final String PARM_ACTIONS = "actions";
	/**
	 * The value "id" is shared by PARM_ACTION_ID, PARM_SEARCH_ID and PARM_ID. A lookup with any
	 * one of the three returns whatever the others stored.
	 */
	public static final String PARM_ACTION_ID = "id";
	/**
	 * Same value, "label", as PARM_LABEL.
	 */
	public static final String PARM_ACTION_LABEL = "label";
	public static final String PARM_ACTION_ICON = "icon";
	public static final String PARM_ACTION_ICON_CLASS = "iconClass";
	public static final String PARM_ACTION_PLUGIN_ID = "pluginId";
	public static final String PARM_ACTION_ACTION = "action";
	public static final String PARM_ACTION_MULTIDOC = "multiDoc";
	public static final String PARM_ACTION_GLOBAL = "global";
	public static final String PARM_ACTION_DYNAMIC = "dynamic";
	public static final String PARM_ACTION_PRIVILEGE = "privilegeName";
	public static final String PARM_ACTION_WIDGET_TYPE = "widgetType";
	public static final String PARM_ACTION_WIDGET_FUNCTION = "widgetFunction";
	public static final String PARM_ACTION_LIST_TYPES = "listTypes";
	public static final String PARM_ACTION_SERVER_TYPES = "serverTypes";
	public static final String PARM_ACTION_MODEL_CLASS = "actionModelClass";
	public static final String PARM_ACTION_MENU_TYPES = "menuTypes";
	/**
	 * "menuType" and "menuId" are camelCase keys and have nothing in common with PARM_MENU_TYPE,
	 * whose value is "parm_menu_type". The two menu-type constants are separate keys despite their
	 * similar names.
	 */
	public static final String PARM_ACTION_MENU_TYPE = "menuType";
	public static final String PARM_ACTION_MENU_ID = "menuId";
	public static final String PARM_ACTION_SUBMENU_ID = "submenuId";

	public static final String PARM_PLUGIN = "plugin";

	public static final String PARM_REPO_PROFILE = "repoProfile";

	/**
	 * PARM_SEARCH_REPOSITORY_ID holds the same value, "repositoryId", whereas PARM_REPOID holds
	 * the different string "repoid".
	 */
	public static final String PARM_REPOSITORY_ID = "repositoryId";

	public static final String PARM_QUERY_DOMAINS = "queryAcrossDomains";
	public static final String PARM_EXCLUDE_ADMIN_ACCOUNTS = "excludeAdminAccounts";

	/**
	 * The value is all lower case, "userid". USERID further down holds "userId". Under the
	 * case-sensitive String.equals or a HashMap lookup, "userid" and "userId" are two distinct
	 * keys, so a value stored under one is not found under the other.
	 */
	public static final String PARM_USERID = "userid";
	public static final String PARM_USERDISPLAYNAME = "user_displayname";
	public static final String PARM_FULLUSERID = "fullUserId";
	/**
	 * The same string, "password", is held by PASSWORD in the task group, so both constants read
	 * the same entry.
	 */
	public static final String PARM_PASSWORD = "password";
	public static final String PARM_NEW_PASSWORD = "new_password";

	public static final String PARM_SSO_TOKEN_PRESENT = "ssoTokenPresent";
	public static final String PARM_SILENT_LOGON = "silent_logon";
	public static final String PARM_SSO = "sso";

	/**
	 * The prefix is PARAM_ here, unlike the PARM_ prefix used elsewhere. The value "maxResults"
	 * also differs by one trailing letter from PARM_MAX_RESULT's "maxResult", so the two are
	 * separate keys.
	 */
	public static final String PARAM_MAX_RESULTS = "maxResults";

	public static final String PARM_SYSTEM_PROPERTIES_ONLY = "systemPropertiesOnly";

	public static final String PARM_FILTER_BY_AVAILABLE_CLASSES = "filterByAvailableClasses";

	public static final String PARM_APPLICATION_NAME = "application";
	public static final String PARM_APPLICATION_GROUP_NAME = "application_group";

	public static final String PARM_DESKTOP_NAME = "desktop";
	public static final String PARM_LOGIN_DESKTOP = "login_desktop";

	public static final String PARM_SESSION = "session";

	public static final String PARM_JSON_POST = "json_post";

	public static final String PARM_MEDIATOR = "mediator";

	/**
	 * PARM_ALT_INPUT is the key. The three constants after it are values, and "JSON", "STREAM" and
	 * "V1" are the very strings the PARM_ALT_OUTPUT group uses. For example,
	 * "JSON".equals(PARM_ALT_OUTPUT_JSON) is true exactly when it is true for PARM_ALT_INPUT_JSON.
	 */
	public static final String PARM_ALT_INPUT = "alt_input";
	public static final String PARM_ALT_INPUT_JSON = "JSON";
	public static final String PARM_ALT_INPUT_STREAM = "STREAM";
	public static final String PARM_ALT_INPUT_V1 = "V1";

	/**
	 * The output values add "XML" and "CSV" to the three shared with the input group. The other
	 * three match the input strings character for character.
	 */
	public static final String PARM_ALT_OUTPUT = "alt_output";
	public static final String PARM_ALT_OUTPUT_JSON = "JSON";
	public static final String PARM_ALT_OUTPUT_XML = "XML";
	public static final String PARM_ALT_OUTPUT_CSV = "CSV";
	public static final String PARM_ALT_OUTPUT_STREAM = "STREAM";
	public static final String PARM_ALT_OUTPUT_V1 = "V1";

	/**
	 * The two values differ in case, upper-case "PDF" and lower-case "native". A case-sensitive
	 * comparison must use each exact spelling, so "pdf" would match neither.
	 */
	public static final String PARM_TRANSFORM = "transform";
	public static final String PARM_TRANSFORM_PDF = "PDF";
	public static final String PARM_TRANSFORM_NATIVE = "native";

	/**
	 * The part, annotation and note-log keys are snake_case strings, unlike the camelCase key
	 * "pdfConvertable" that closes this group.
	 */
	public static final String PARM_PART_NUMBER = "part_number";
	public static final String PARM_RETRIEVE_PART = "retrieve_part";
	public static final String PARM_PART_COUNT = "part_count";
	public static final String PARM_ANNO_PART_COUNT = "anno_part_count";
	public static final String PARM_NOTELOG_COUNT = "notelog_part_count";
	public static final String PARM_ANNOTATION_POSITION = "annotation_position";
	public static final String PARM_PDF_CONVERTABLE = "pdfConvertable";

	/* Parameters for email request */
	public static final String PARM_EMAIL_HOST = "parm_email_host";
	/**
	 * The value of each email key carries the "parm_email_" prefix, so the whole string is the
	 * key. Dropping the prefix, for example using "parm_email_to" as "to", addresses a different
	 * entry.
	 */
	public static final String PARM_EMAIL_USER = "parm_email_user";
	public static final String PARM_EMAIL_TO = "parm_email_to";
	public static final String PARM_EMAIL_FROM = "parm_email_from";
	public static final String PARM_EMAIL_DELIMITERS = "parm_email_delimiters";
	/**
	 * A value rather than a key: the single character ",". It is the same string as
	 * PARM_IN_OPERATOR_DELIMITER, and because a comma has no special meaning in a Java regular
	 * expression, String.split(",") on "a,b" yields two parts.
	 */
	public static final String PARM_DEFAULT_EMAIL_DELIMITERS = ",";
	public static final String PARM_EMAIL_CC = "parm_email_cc";
	public static final String PARM_EMAIL_BCC = "parm_email_bcc";
	public static final String PARM_EMAIL_SUBJECT = "parm_email_subject";
	public static final String PARM_EMAIL_BODY = "parm_email_body";

	public static final String PARM_EMAIL_XML_ENABLED = "parm_email_xml_enabled";
	public static final String PARM_EMAIL_OD_NOTES_ENABLED = "parm_email_od_notes_enabled";
	public static final String PARM_EMAIL_NOTELOGS_ENABLED = "parm_email_notelogs_enabled";
	public static final String PARM_EMAIL_ANNOTATIONS_ENABLED = "parm_email_annotations_enabled";

	public static final String PARM_EMAIL_SELECTED_PART = "parm_email_selected_part";
	public static final String PARM_EMAIL_ALL_PARTS = "parm_email_all_parts";
	public static final String PARM_EMAIL_BASE_PART = "parm_email_base_part";
	/**
	 * The value starts with "parm_" but, unlike the keys around it, does not continue with
	 * "email_".
	 */
	public static final String PARM_DIRECT_RETRIEVAL_ENABLED = "parm_direct_retrieval_enabled";

	public static final String PARM_EMAIL_SELECTED_MODE = "parm_email_selected_mode";
	public static final String PARM_EMAIL_ATTACH = "parm_email_attach";
	public static final String PARM_EMAIL_LINKS = "parm_email_links";

	public static final String PARM_PART_FILENAME = "parm_part_filename";

	/**
	 * "origdocid" and "docid" are different keys. PARM_PID further down also holds "docid", so it
	 * and PARM_DOCID name one entry.
	 */
	public static final String PARM_ORIG_DOCID = "origdocid";
	public static final String PARM_DOCID = "docid";

	public static final String PARM_ITEMIDS = "itemIds";

	public static final String PARM_ORDER_BY = "order_by";
	public static final String PARM_ORDER_DESCENDING = "order_descending";

	public static final String PARM_REPOID = "repoid";

	/**
	 * The directory and log-level keys use the "parm_" prefix in their values, like the email
	 * group, while PARM_HTML_VIEWER_ENGINE_LOG_LEVEL holds "parm_viewer_engine_log_level", without
	 * the "html_" or "engine_log" order its name suggests.
	 */
	public static final String PARM_CACHE_DIR = "parm_cache_dir";
	public static final String PARM_LOGS_DIR = "parm_logs_dir";
	public static final String PARM_HTML_VIEWER_ENGINE_LOG_LEVEL = "parm_viewer_engine_log_level";

	public static final String MIMETYPE_FILTER = "mimeTypeFilter";

	public static final String RETURN_VERSION = "returnVersion";

	public static final String PARM_CONTENT_SOURCE_REPOSITORY_ID = "contentSourceRepositoryId";
	public static final String PARM_CONTENT_SOURCE_DOCID = "contentSourceDocId";
	public static final String PARM_CONTENT_SOURCE_INPUT_STREAM = "contentSourceInputStream";
	public static final String PARM_CONTENT_SOURCE_INPUT_STREAM_SIZE = "contentSourceInputStreamSize";
	public static final String PARM_CONTENT_SOURCE_DELETE = "contentSourceDelete";

	public static final String PARM_CABINET_NAME = "cabinet_name";
	public static final String PARM_CABINET_DESC = "cabinet_desc";
	public static final String PARM_NUM_CABINETS = "num_cabinets";
	public static final String PARM_TEMPLATES = "templates";
	public static final String PARM_NUM_TEMPLATES = "num_templates";
	/**
	 * Two separate counts, "document_ET_count" and "folder_ET_count", are kept under distinct
	 * keys.
	 */
	public static final String PARM_DOCUMENT_TEMPLATES_COUNT = "document_ET_count";
	public static final String PARM_FOLDER_TEMPLATES_COUNT = "folder_ET_count";
	public static final String PARM_ASSOCIATIONS_EXIST = "associationsExist";
	public static final String PARM_TEMPLATE_NAME = "template_name";
	/**
	 * The stored string is "workspaceType". Code that builds or reads the parameter matches on
	 * this value, not on the word in the constant's name.
	 */
	public static final String PARM_TEAMSPACE_TYPE = "workspaceType";
	public static final String PARM_TEAMSPACE_REFILE_FOLDER_ID = "refileFolderId";
	/**
	 * The bare value "option" is short and generic. Any other key spelled "option" would collide
	 * with it in the same map.
	 */
	public static final String PARM_TEAMSPACE_DELETE_OPTION = "option";
	public static final String PARM_TEAMSPACE_ID = "teamspaceId";
	public static final String PARM_TEAMSPACE_PARENT_FOLDER_NAME = "parentFolderName";

	public static final String PAGE_RESULTS = "paging";
	public static final String PARM_OFFLINE = "offline";

	public static final String PARM_WORKSPACE_STATE = "state";
	public static final String PARM_WORKSPACE_JSON = "workspace";

	public static final String PARM_CLASS_NAME = "class_name";
	public static final String PARM_CLASS_IS_FOR_FOLDERS_ONLY = "forFoldersOnly";
	public static final String PARM_CLASS_IS_NOT_FOR_FOLDERS = "notForFolders";
	public static final String PARM_CLASS_INHERIT_SECURITY_FROM_PARENT_FOLDER = "inheritSecurityFromParentFolder";
	public static final String PARM_CLASS_DEFAULT_SECURITY_FROM_CLASS = "defaultSecurityFromClass";
	public static final String PARM_CLASS_SUPPORTS_ENTRY_TEMPLATE_TRACKING = "supportsEntryTemplateTracking";
	public static final String PARM_CLASS_SUPPORTS_ENTRY_TEMPLATE_FOLDER_ASSOCIATIONS = "supportsEntryTemplateFolderAssociations";
	public static final String PARM_CLASS_SUPPORTS_BOX_SHARE_TRACKING = "supportsBoxShareTracking";

	/**
	 * The value "pseudo_class" is snake_case, like PARM_CLASS_NAME's "class_name" above it.
	 */
	public static final String PSEUDO_CLASS = "pseudo_class";

	public static final String PARM_TEMPLATE_LABEL = "template_label";
	public static final String PARM_TEMPLATE_DESC = "template_desc";

	public static final String ALLOW_FAILURE = "allow_failure"; // Folder, used
																// for allow
																// multi-filing
																// to desktops

	public static final String PARM_ENTRYTEMPLATE_TYPE = "entrytemplate_type";
	/**
	 * The value "type" is shared by PARM_TEMPLATE_TYPE and PARM_ACTION_TYPE, so the three
	 * constants name one key and cannot all be case labels in one switch.
	 */
	public static final String PARM_TYPE = "type";
	public static final String PARM_USEFORCHECKIN = "useForCheckin";
	/**
	 * A value rather than a key: the literal string "on".
	 */
	public static final String PARM_ON = "on";
	public static final String PARM_REQUIREDTEMPLATE = "required_template";
	public static final String PARM_DEFAULTVALUE = "defaultValue";
	public static final String PARM_ALLOWUSERSELECT = "allowUserSelect";
	public static final String PARM_FOLDER = "folder";
	public static final String PARM_FOLDER_NAME = "folderName";
	public static final String PARM_FOLDER_PATH = "folderPath";
	public static final String PARM_SELECTED = "selected";
	public static final String PARM_RESTRICTTOFOLDER = "restrictToSelectedFolderOrDescendant";

	public static final String PARM_TEMPLATE = "template";
	public static final String PARM_TEMPLATE_ID = "template_id";
	public static final String PARM_ALLOWUSERSETPROPERTIES = "allowUserSetPropertyValues";
	public static final String PARM_PROPERTIESOPTIONS = "propertiesOptions";
	public static final String PARM_SECURITY = "security";
	public static final String PARM_TEMPLATE_CURRENT_FOLDER_AS_PARENT = "currentFolderAsParent";
	public static final String PARM_TEMPLATE_FILE_TYPES = "fileTypes";
	public static final String PARM_TEMPLATE_TYPE = "type";
	public static final String PARM_TEMPLATE_ISDEFAULT = "isDefault";
	/**
	 * The value is "addClassName", so the parameter on the wire carries that name whatever the
	 * constant is called.
	 */
	public static final String PARM_TEMPLATE_TARGET_CLASS_ID = "addClassName";
	/**
	 * "default", "isDefault" (PARM_TEMPLATE_ISDEFAULT) and "defaultValue" (PARM_DEFAULTVALUE) are
	 * three distinct keys.
	 */
	public static final String PARM_TEMPLATE_DEFAULT = "default";

	public static final String PARM_ROOTFOLDERID = "rootFolderId";

	public static final String PARM_TEMPLATE_GET_PARENT_ASSOCIATIONS = "getParentAssociations";
	public static final String PARM_RESULTS_TYPE_ENTRY_TEMPLATES = "entryTemplates";
	public static final String PARM_RESULTS_TYPE_RESULT_SET = "resultSet";

	public static final String PARM_CLASSES = "classes";

	public static final String PARM_SEARCH_FOLDERS = "search_folders";
	public static final String PARM_SEARCH_CLASSES = "search_classes";
	public static final String PARM_SEARCH_OBJECTSTORES = "search_objectstores";
	public static final String PARM_SEARCH_TEXT_CRITERIA = "search_text_criteria";

	/**
	 * Third constant holding "id", alongside PARM_ACTION_ID and PARM_ID.
	 */
	public static final String PARM_SEARCH_ID = "id";
	public static final String PARM_SEARCH_PATH_NAME = "pathName";
	public static final String PARM_SEARCH_SUBFOLDERS = "searchSubfolders";
	public static final String PARM_SEARCH_SUBCLASSES = "searchSubclasses";
	/**
	 * "view" is also PARM_VIEW_MODE's value in the white-label group, so both address one entry.
	 */
	public static final String PARM_SEARCH_VIEW = "view";
	public static final String PARM_SEARCH_REPOSITORY_ID = "repositoryId";
	/**
	 * Same value, "itemId", as PARM_ITEM_ID, whereas PARM_ITEMIDS holds "itemIds" and PARM_ITEMS
	 * holds "items".
	 */
	public static final String PARM_SEARCH_ITEM_ID = "itemId";
	public static final String PARM_SEARCH_OBJECT_TYPE = "objectType";
	public static final String PARM_SEARCH_CRITERIA = "searchCriteria";
	public static final String PARM_SEARCH_MORE_OPTIONS = "moreOptions";
	public static final String PARM_SEARCH_VERSION_OPTION = "versionOption";
	public static final String PARM_SEARCH_PROPERTY_TEXT_ANDED = "propertyTextAnded";
	public static final String PARM_TEXT_SEARCH_TYPE = "textSearchType";
	public static final String PARM_TEXT_SEARCH_CRITERIA = "textSearchCriteria";
	public static final String PARM_TEXT_SEARCH_TEXT = "text";
	/**
	 * The value "operator" again, identical to PARM_QUERY_OPERATOR.
	 */
	public static final String PARM_TEXT_SEARCH_OPERATOR = "operator";
	public static final String PARM_TEXT_SEARCH_PROXIMITY_DISTANCE = "proximityDistance";
	public static final String PARM_TEXT_SEARCH_CONTENT_TYPES = "contentTypes";

	public static final String PARM_SEARCH_RESULTS_DISPLAY = "resultsDisplay";
	public static final String PARM_SEARCH_SORT_BY = "sortBy";
	public static final String PARM_SEARCH_SORT_INDEX = "sortIndex";
	/**
	 * "sortAsc" and PARM_ASCENDING's "ascending" are separate keys, and so are "sortBy" and
	 * "sortIndex".
	 */
	public static final String PARM_SEARCH_SORT_ASC = "sortAsc";
	public static final String PARM_SEARCH_DISPLAY_COLUMNS = "columns";
	public static final String PARM_SEARCH_MAGAZINE_DISPLAY_COLUMNS = "magazineColumns";

	public static final String PARM_HONOR_NAME_PROPERTY = "honorNameProperty";
	public static final String PARM_SEARCH_EDIT_PROPERTY = "editProperty";
	public static final String PARM_SEARCH_AUTO_RUN = "autoRun";
	public static final String PARM_SEARCH_SHOW_IN_TREE = "showInTree";

	public static final String PARM_SEARCH_TEXT_CRITERIA_LAYOUT = "textCriteriaLayout";
	public static final String PARM_SEARCH_CRITERIA_LAYOUT_JOIN = "criteriaLayoutJoin";
	public static final String PARM_SEARCH_CRITERIA_LAYOUT_ITEM_IDS = "criteriaLayoutItemIds";
	public static final String PARM_SEARCH_CRITERIA_LAYOUT_CHILD_LAYOUTS = "criteriaLayoutChildLayouts";
	public static final String PARM_SEARCH_OPERATOR_HIDDEN = "operatorHidden";
	public static final String PARM_SEARCH_CRITERIA_RELATIONSHIP_HIDDEN = "criteriaRelationshipHidden";

	public static final String PARM_SEARCH_AUTO_RESOLVE = "autoResolve";
	public static final String PARM_SEARCH_AUTO_RESOLVED = "autoResolved";

	/**
	 * Seven distinct keys follow, each "invalid" plus a capitalised word, e.g. "invalidClass" and
	 * "invalidFolder".
	 */
	public static final String PARM_SEARCH_INVALID_REPOSITORY = "invalidRepository";
	public static final String PARM_SEARCH_INVALID_CLASS = "invalidClass";
	public static final String PARM_SEARCH_INVALID_FOLDER = "invalidFolder";
	public static final String PARM_SEARCH_INVALID_FILE_TYPE = "invalidFileType";
	public static final String PARM_SEARCH_INVALID_PROPERTY = "invalidProperty";
	public static final String PARM_SEARCH_INVALID_TEXT_SEARCH = "invalidTextSearch";
	public static final String PARM_SEARCH_INVALID_WORK = "invalidWork";

	public static final String PARM_SEARCH_MACROS = "macros";
	public static final String PARM_SEARCH_QUERY = "query";

	public static final String PARM_CRITERIAS = "criterias";
	public static final String PARM_DISPLAY_CRITERIAS = "displayCriterias"; // Read
																			// Only
																			// Search
																			// Criterias

	public static final String PARM_SYSTEM_PROPERTIES = "systemProperties";

	public static final String PARM_CHILD_COMPONENT_VALUES = "childComponentValues";

	/**
	 * "name" here and PARM_QUERY_CRITERIA_NAME are one key; PARM_AUTH_NAME holds the distinct
	 * "auth_name".
	 */
	public static final String PARM_NAME = "name";
	public static final String PARM_AUTH_NAME = "auth_name";

	public static final String PARM_DISPLAY_NAME = "displayName";
	/**
	 * Same value as PARM_QUERY_CRITERIA_DESC.
	 */
	public static final String PARM_DESCRIPTION = "description";
	public static final String PARM_DATATYPE = "dataType";
	public static final String PARM_REQUIRED = "required";
	public static final String PARM_READONLY = "readOnly";
	public static final String PARM_HIDDEN = "hidden";
	public static final String PARM_SYSTEM = "system";
	public static final String PARM_SETTABILITY = "settability";
	public static final String PARM_SEARCHABLE = "searchable";
	public static final String PARM_TEXT_SEARCHABLE = "textSearchable";
	public static final String PARM_NULLABLE = "nullable";
	public static final String PARM_ASCENDING = "ascending";

	// for PropertyChoice, if choiceList, use PARM_NAME
	public static final String PARM_ID = "id";
	/**
	 * Same value as PARM_ACTION_LABEL; PARM_ID on the line above holds "id" like PARM_ACTION_ID
	 * and PARM_SEARCH_ID.
	 */
	public static final String PARM_LABEL = "label";

	public static final String PARM_FIELD = "field";
	public static final String PARM_FIELD_MSG = "fieldMessage";

	public static final String PARM_FORMAT = "format";
	public static final String PARM_MIN_VALUE = "minValue";
	public static final String PARM_MAX_VALUE = "maxValue";
	public static final String PARM_MIN_ENTRY = "minEntry";
	public static final String PARM_MAX_ENTRY = "maxEntry";
	public static final String PARM_VALID_VALUES = "validValues";

	public static final String PARM_OPERATOR_DEFAULT = "defaultOperator";
	public static final String PARM_OPERATOR_AVAILABLE = "availableOperators";

	/**
	 * Same value as PARM_QUERY_VALUES. PARM_VALUE, "value", is a separate singular key.
	 */
	public static final String PARM_VALUES = "values";
	public static final String PARM_VALUE = "value";
	public static final String PARM_TAGVALUE = "tagValue";

	public static final String PARM_HAS_DEPENDENT_ATTRS = "hasDependentAttributes";
	public static final String PARM_DISPLAY_VALUE = "displayValue";
	public static final String PARM_DISPLAY_VALUES = "displayValues";

	public static final String PARM_FORM_TYPE = "form_type";
	public static final String PARM_FORM_MODE = "form_mode";
	public static final String PARM_SHOW_FIELD_HOVER_HELP = "showFieldHoverHelp";

	/**
	 * The value is the short string "acl".
	 */
	public static final String PARM_ACCESS_CONTROL = "acl";
	public static final String PARM_AS_MINOR_VERSION = "asMinorVersion";

	public static final String PARM_USER_PERMISSIONS = "user_permissions";

	/**
	 * The value is "currentUserIsOwner", not a string built from the constant's name.
	 */
	public static final String PARM_IS_TEAMSPACE_OWNER = "currentUserIsOwner";

	public static final String PARM_ITEM_ID = "itemId"; // selected drop down
														// item id

	public static final String PARM_ORDERABLE = "orderable";
	public static final String PARM_OPEN_CHOICE = "open_choice";

	public static final String PARM_SUBCLASS_ATTRIBUTE = "subClassAttribute";

	public static final String PARM_ITEMS = "items";

	public static final String PARM_VOTING_PARAMETER = "votingParameter";
	public static final String PARM_VOTING_NUMBER = "votingNumber";

	/**
	 * The third constant holding "type", with PARM_TYPE and PARM_TEMPLATE_TYPE.
	 */
	public static final String PARM_ACTION_TYPE = "type";
	public static final String PARM_ACTION_SORTED = "sorted";
	public static final String PARM_ACTION_ISOLATED_REGION = "isoRegion";

	public static final String PARM_PROMPT_TEXT = "promptText";
	public static final String PARM_UNIQUE_VALUES = "uniqueValues";

	public static final String PARM_HANDLER_CLASS_NAME = "handlerClassName";
	public static final String PARM_SPECIFIC_TASK_REQUEST = "specificTaskRequest";
	public static final String PARM_PARAMETERS = "parameters";
	public static final String PARM_TASK_REQUEST_PARAMETERS = "taskRequestParameters";
	public static final String PARM_PROPERTY_FORMATTER = "propertyFormatter";

	public static final String PARM_VALUE_TIME_ZONE_OFFSET = "valueTimeZoneOffset";
	public static final String PARM_MIN_VALUE_TIME_ZONE_OFFSET = "minValueTimeZoneOffset";
	public static final String PARM_MAX_VALUE_TIME_ZONE_OFFSET = "maxValueTimeZoneOffset";

	public static final String PARM_FIXED_VALUE = "fixedValue";

	public static final String PARM_NUM_RESULTS = "num_results";
	public static final String PARM_XML = "xml";
	public static final String PARM_TEMPLATE_IS_AND_SEARCH = "andSearch";
	public static final String PARM_ENTITY_NAME = "entity";
	public static final String PARM_MIMETYPE = "mimetype";

	/**
	 * PARM_PID and PARM_DOCID both hold "docid", so they are interchangeable for lookups and
	 * cannot share a switch.
	 */
	public static final String PARM_PID = "docid";
	public static final String PARM_ICON_FILENAME = "iconFileName";
	public static final String PARM_FILENAME = "fileName";
	public static final String PARM_MIMETYPE_DESC = "mimetypeDescription";

	public static final String PARM_FILE_EXT = "fileExtension";

	public static final String PARM_ALL_PARTS_SIZE = "allPartsSize";
	public static final String PARM_BASE_PART_SIZE = "basePartSize";
	public static final String PARM_PART_SIZE = "partSize";

	public static final String PARM_SELECTED_ITEMS = "selectedItems";
	/**
	 * The value is exactly PARM_SELECTED_ITEMS plus "_count": "selectedItems" + "_count" gives
	 * "selectedItems_count", though the constant is written as a literal rather than built from
	 * the other.
	 */
	public static final String PARM_SELECTED_ITEMS_COUNT = "selectedItems_count";
	public static final String PARM_INPUT_STREAM = "inputStream";

	// If a value is a multiValue list, use this delimiter
	public static final String PARM_IN_OPERATOR_DELIMITER = ",";
	/**
	 * A single character, "/". With the "," above it these are the only delimiter values in the
	 * interface, and neither is a regular-expression metacharacter, so String.split treats both
	 * literally.
	 */
	public static final String PARM_DATE_DATATYPE_DELIMITER = "/";

	/**
	 * The value contains a dot, "wc.hasErrors", unlike the plain words of most other keys.
	 */
	public static final String REQUEST_HAS_ERRORS = "wc.hasErrors";

	public static final String APPLET_EDIT_LOCKED_PIDS = "applet_edit_locked_pids";

	public static final String PARM_VIEWERAPPLET = "viewer_applet";
	public static final String PARM_CHECKOUT_FROM = "checkout_from";
	public static final String PARM_IS_CHECKEDOUT = "is_checked_out";

	public static final String PARM_PAGE_START_INDEX = "start";

	/*
	 * User Administration Section
	 */
	public static final String PARM_MENU_TYPE = "parm_menu_type";

	/**
	 * The content-source type and keep-checked-out keys carry the "parm_" prefix in their values,
	 * like PARM_MENU_TYPE's "parm_menu_type".
	 */
	public static final String PARM_CONTENT_SOURCE_TYPE = "parm_content_source_type";

	public static final String PARM_KEEP_CHECKED_OUT = "parm_keep_checked_out";

	public static final String PARM_FOLDER_DOCID = "folderDocid";
	public static final String PARM_NEW_FOLDER_DOCID = "newFolderDocid";

	public static final String PARM_PERMISSIONS = "permissions";
	public static final String PARM_INHERIT_SECURITY = "inheritSecurity";
	public static final String PARM_NEW_FOLDER_IS_TEAMSPACE_FOLDER = "newFolderIsTeamspaceFolder";

	public static final String PARM_ADMIN_ROOT = "adminRoot";

	/*
	 * Search Parameters
	 */
	public static final String PARM_FILTER_TYPE = "filter_type";
	/**
	 * Three camelCase values follow PARM_FILTER_TYPE, whose own value is the snake_case
	 * "filter_type".
	 */
	public static final String PARM_FILTER_TYPE_DOCUMENT_SEARCH = "documentSearch";
	public static final String PARM_FILTER_TYPE_FOLDER_SEARCH = "folderSearch";
	public static final String PARM_FILTER_TYPE_SEARCH_AND_FOLDER_SEARCH = "searchAndFolderSearch";

	public static final String PARM_FILETYPE_FILTER = "fileTypeFilter";
	/**
	 * "none" is also PARM_CAPABILITY_COMMENT_NONE's value, so a string compared with one of the
	 * two constants matches the other as well.
	 */
	public static final String PARM_FILETYPE_FILTER_NONE = "none";
	public static final String PARM_FILETYPE_FILTER_WORD = "word";
	public static final String PARM_FILETYPE_FILTER_PDF = "pdf";
	public static final String PARM_FILETYPE_FILTER_POWERPOINT = "powerpoint";
	public static final String PARM_FILETYPE_FILTER_EXCEL = "excel";

	/*
	 * Annotation Security Param
	 */
	public static final String PARM_RESULTS_TYPE = "resultsType";

	/**
	 * The same string, "continuationData", is held by CONTINUATION_DATA in the task group.
	 */
	public static final String PARM_CONTINUATION_DATA = "continuationData";

	/*
	 * Replication Group Param
	 */
	public static final String PARM_REPLICATION_GROUP = "replicationGroup";

	/*
	 * User Administration and Custom System Settings Name
	 */
	public static final String PARM_DIRECTORY_NAME = "directoryName";
	public static final String PARM_SEARCH_STRING = "searchString";
	public static final String PARM_IS_EMAIL = "isEmail";
	public static final String PARM_SEARCH_TYPE = "searchType";
	public static final String PARM_SEARCH_ATTRIBUTE = "searchAttribute";
	public static final String PARM_SORT_TYPE = "sortType";
	/**
	 * "maxResult" is singular and distinct from PARAM_MAX_RESULTS's "maxResults".
	 */
	public static final String PARM_MAX_RESULT = "maxResult";
	public static final String PARM_CONFIGURATION_NAME = "configuration";

	/*
	 * Next Level parm
	 */
	public static final String PARM_ITEMS_NEEDED = "itemsNeeded";

	/*
	 * Response As HTML parm, if using HTML form posts, this has to be set to
	 * true
	 */
	public static final String PARAM_RESPONSE_AS_HTML = "responseAsHtml";

	/*
	 * Version series parm
	 */
	public static final String PARM_REQUESTED_VERSION = "requestedVersion";
	/**
	 * The named version values are lower-case words.
	 */
	public static final String PARM_REQUESTED_VERSION_RESERVATION = "reservation";
	/**
	 * As with "reservation", these are literal lower-case values. The last one is just "all", so
	 * code must compare against that short string.
	 */
	public static final String PARM_REQUESTED_VERSION_RELEASED = "released";
	public static final String PARM_REQUESTED_VERSION_CURRENT = "current";
	public static final String PARM_REQUESTED_VERSION_ALL_DOCS_IN_VERSION_SERIES = "all";

	/*
	 * Favorite parm
	 */
	public static final String PARM_FAVORITE_ID = "favoriteId";
	public static final String PARM_IS_FAVORITE = "isFavorite";

	public static final String PARM_INCLUDE_SUBCLASS_DEFINITIONS = "include_subclass_definitions";
	public static final String PARM_CHOICE_LIST = "choiceList";

	public static final String PARM_CAPABILITY_COMMENT = "capabilityComment";
	/**
	 * The value "none" equals PARM_FILETYPE_FILTER_NONE, while the other capability value is the
	 * single run-together word "documentonly".
	 */
	public static final String PARM_CAPABILITY_COMMENT_NONE = "none";
	public static final String PARM_CAPABILITY_COMMENT_DOCUMENT_ONLY = "documentonly";

	public static final String PARM_COMMENT_TEXT = "commentText";

	public static final String PARM_TEXT_VALUE = "textValue";

	public static final String PARM_DATA_OBJECT = "dataObject";
	public static final String PARM_COMPOUND_DOCUMENT_TYPE = "compoundDocumentType";

	public static final String PARM_SUPPORTS_DOWNLOAD_COUNT = "supportsDownloadCount";
	public static final String PARM_SUPPORTS_RECOMMENDATION = "supportsRecommendation";
	public static final String PARM_SUPPORTS_TAG = "supportsTag";
	public static final String PARM_SUPPORTS_BOX_SHARE = "supportsBoxShare";
	public static final String PARM_SUPPORTS_APPROVAL_WORKFLOW = "supportsApprovalWorkflow";
	public static final String PARM_SUPPORTS_MULTI_CLASS_SEARCH = "supportsMultiClassSearch";

	public static final String PARM_ACTION_DOWNLOAD_NOTELOG = "downloadNotelog";

	public static final String PARM_LOAD_ATTRIBUTE_ITEMS = "loadAttributeItems";

	public static final String PARM_THUMBNAIL_EXCLUDED = "thumbnailExcluded";
	public static final String PARM_RETRIEVE_LOCALLY = "retrieveLocally";
	public static final String PARM_IS_EXTERNAL = "isExternal";
	public static final String PARM_HAS_COLLABORATIONS = "hasCollaborations";

	public static final String PARM_SYNC_ENABLED = "syncEnabled";
	public static final String PARM_SYNC_REPOSITORY_ID = "syncRepositoryId";

	/**
	 * The value begins with capitals, "IPAddress", and so differs under case-sensitive matching
	 * from "ipAddress" or "ipaddress".
	 */
	public static final String PARM_STREAMLINE_IP_ADDRESS = "IPAddress";
	public static final String PARM_STREAMLINE_PORT_NUMBER = "portNumber";

	/*
	 * Task Manager Params
	 */
	public static final String ISRECURRING = "isRecurring";
	/**
	 * The task keys drop the PARM_ prefix from their names but are otherwise ordinary String
	 * constants in the same namespace as every other field.
	 */
	public static final String REPEAT_CYCLE = "repeatCycle";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	/**
	 * "userId" with a capital I, distinct from PARM_USERID's "userid" under case-sensitive
	 * matching.
	 */
	public static final String USERID = "userId";
	public static final String USERINFO = "userInfo";
	public static final String IS_SYSTEM = "isSystem";
	/**
	 * Identical to PARM_PASSWORD; both refer to the one "password" entry.
	 */
	public static final String PASSWORD = "password";
	public static final String EMAIL_ADDRESS = "emailAddress";
	public static final String CONNECTION_INFO = "connectionInfo";
	public static final String SERIALIZED_SUBJECT = "serializedSubject";
	public static final String TASK_TYPE = "taskType";
	public static final String TASK_STATUS = "taskStatus";
	/**
	 * Identical to PARM_CONTINUATION_DATA.
	 */
	public static final String CONTINUATION_DATA = "continuationData";
	public static final String NAME_FILTER = "nameFilter";
	public static final String PARENT = "parent";
	public static final String SERVER_TYPE = "serverType";
	public static final String LTPA_TOKEN = "ltpaToken";
	public static final String GET_EXTENDED_INFO = "getExtendedInfo";

	/**
	 * "public final static" is the same as "public static final" in any order, and all three
	 * modifiers are implicit for an interface field anyway.
	 */
	public final static String PARM_PACKAGED_CONTENT_CACHE_ID = "packagedContentCacheId";
	public final static String SECURITY_TOPIC = "securityTopic";

	// White label input parameters
	public final static String PARM_THEME_ID = "themeID";
	/**
	 * Holds "view", the same as PARM_SEARCH_VIEW, so the two cannot be told apart by value.
	 */
	public final static String PARM_VIEW_MODE = "view";

    /*
     * Request Sharing Params
     */
	public static final String PARM_CAN_DOWNLOAD = "canDownload";
	public static final String PARM_EXPIRATION_DATE = "expirationDate";
	public static final String PARM_SENDER_NAME = "senderName";
	public static final String PARM_SENDER_EMAIL = "senderEmail";
	public static final String PARM_RECIPIENT_EMAILS = "recepientEmails";
	public static final String PARM_EMAIL_COMMENT = "emailComment";

	// Box Share related params
	public static final String PARM_REPOSITORY_TYPE = "repositoryType";
	public static final String PARM_SHARE_STATUS_UPDATE_TYPE = "shareStatusUpdateType";
	public static final String PARM_BOX_SHARE_ID = "boxShareId";
	/**
	 * The share keys are camelCase, e.g. "changedPassword", and none of them equals any other
	 * constant's value.
	 */
	public static final String PARM_CHANGED_PASSWORD = "changedPassword";
	public static final String PARM_SHARE_MODE = "shareMode";

    public static final String PARM_REQUEST_FROM_MOBILE = "fromMobile";

    /** The viewer configuration properties that hold custom settings as a JSON object string. */
    public static final java.util.List<String> CUSTOM_SETTING_LIST = java.util.Arrays.asList("proCustomSettings", "streamerCustomSettings", "virtualCustomSettings");
}
