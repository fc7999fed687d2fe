package com.ibm.ecm.configuration;

import com.box.sdk.BoxAPIConnection;
import com.ibm.ecm.configuration.annotations.AdminOnly;
import com.ibm.ecm.configuration.annotations.IdentityPattern;
import com.ibm.ecm.configuration.annotations.ValuePattern;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.OAuthClient;
import com.ibm.ecm.util.PasswordEncrypter;
import com.ibm.ecm.util.box.BoxOAuthUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.security.Cryption;
import com.ibm.edms.od.ODConfig;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.ArrayUtils;

/**
 * Configuration class for a repository. 
 */

@IdentityPattern
public class RepositoryConfig extends ConfigurationObject implements Serializable, ConfigurationValidation
{	
	/**
	 * The serialized form of this class depends on this value, so it must stay the same for
	 * previously serialized instances to deserialize.
	 */
	private static final long serialVersionUID = -249639787136501512L;

	// property keys
	private static final String INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS = "includeMIMETypesInSearchResults";
	private static final String KEEP_IN_AUTO_FOLDER = "keepInAutoFolder";
	private static final String UPDATE_STORAGE_COLLECTION = "updateStorageCollection";
	private static final String MAX_WORKLISTS = "maxWorklists";
	private static final String MAX_ITEM_TYPES = "maxItemTypes";
	private static final String LANGUAGE_CODES = "languageCodes";
	private static final String ROOT_FOLDER_ID = "rootFolderId";
	private static final String FOLDERING_ENABLED = "folderingEnabled";
	private static final String UNIFIED_SEARCHES_ENABLED = "unifiedSearchesEnabled";
	private static final String SEARCH_MAX_RESULTS = "searchMaxResults";
	private static final String SIMPLE_SEARCH_MAX_RESULTS = "simpleSearchMaxResults";
	private static final String TIMEOUT_IN_SECONDS = "timeoutInSeconds";
	private static final String MATCH_ALL = "matchAll";
	private static final String RESTRICTED_SEARCH_DOCUMENTS_TYPE ="restrictedSearchDocumentsType";
	private static final String RESTRICTED_SEARCH_FOLDERS_TYPE ="restrictedSearchFoldersType";
	private static final String DEFAULT_SEARCH_TYPE = "defaultSearchType";
	private static final String DEFAULT_SEARCH_VERSION = "defaultSearchVersion";
	private static final String WORKLIST_COUNT_ENABLED = "worklistCountEnabled";
	private static final String USE_DEFAULT_WORKLIST_GROUPING_ORDER = "useDefaultWorklistGroupingOrder";
	private static final String ALL_CLASSES_SEARCH = "allClassesSearch";
	private static final String USE_SSO = "useSSO";
	private static final String ANONYMOUS_ACCESS_ENABLED = "anonymousAccessEnabled";
	private static final String DIRECT_RETRIEVE_ENABLED = "directRetrieveEnabled";
	private static final String VIEW_ALLOW_EIDT_IN_DAEJA_ENABLED = "viewAllowEditInDaejaEnabled";
	private static final String ACTION_LIST_ENABLED = "actionListEnabled";
	private static final String USE_PART_FILE_NAME = "usePartFileName";
	private static final String DOC_MODEL_ONLY_ENABLED = "enableOnlyDocumentItemTypes";
	private static final String CONNECTION_POINT = "connectionPoint";
	@AdminOnly
	private static final String DOMAIN_ID = "domainId";
	private static final String OBJECT_STORE = "objectStore";
	private static final String OBJECT_STORE_DISPLAY_NAME = "objectStoreName";
	private static final String PROTOCOL = "protocol";
	private static final String CMIS_REPOSITORY_ID = "cmisRepositoryID";
	private static final String CMIS_BINDING_TYPE = "cmisBindingType";
	private static final String USE_GZIP_ENCODING = "useGzipEncoding";
	private static final String ADD_AS_MAJOR_VERSION = "addAsMajorVersion";
	private static final String CHECKIN_AS_MAJOR_VERSION = "checkinAsMajorVersion";
	private static final String INCLUDE_WORKFLOW_DEFINITION = "includeWorkflowDefinition";
	private static final String INCLUDE_FORM_TEMPLATE = "includeFormTemplate";
	private static final String ANNOTATION_SECURITY = "annotationSecurity";
	private static final String FOLDER_SEARCH_EXPRESSION = "folderSearchExpression";
	private static final String MAX_HITS = "maxHits";
	private static final String LINE_CONVERSION = "lineConversion";
	private static final String AFP_CONVERSION = "afpConversion";
	private static final String SHOW_DOC_LOCATION = "showDocLocation";
	@AdminOnly
	private static final String TEMP_DIR = "tempDir";
	@AdminOnly
	private static final String TRACE_DIR = "traceDir";
	@AdminOnly
	private static final String TRACE_LEVEL = "traceLevel";
    @AdminOnly
    private static final String PORT_NUMBER = "portNumber";
	@AdminOnly
	private static final String AFP2PD_CONFIG_FILE = "afp2pdfConfigFile";
	@AdminOnly
	private static final String XFORM_XML_FILE = "transformXMLFile";
	private static final String OD_SSL = "odSSL";
	@AdminOnly
	private static final String OD_KEYRING_DBFILE = "odKeyringDBFile";
	@AdminOnly
	private static final String OD_KEYRING_STASHFILE = "odKeyringStashFile";
	@AdminOnly
	private static final String CUSTOM_PROPS = "customProperties";
	private static final String IS_VALID = "isValid";
	private static final String IS_WARN = "isWarn";
	private static final String PLUGIN_CONFIGURATION = "pluginConfiguration";
    private static final String MAX_IN_MEMORY_RETRIEVE_SIZE = "maxInMemoryRetrieveSize";
    private static final String MAX_DOWNLOAD_SIZE = "maxDownloadSize";
    private static final String TIMESTAMP_FORMAT = "timestampFormat";
    private static final String TIME_FORMAT = "timeFormat";
    private static final String DATE_FORMAT = "dateFormat";
    private static final String TEAMSPACES_ENABLED = "teamspacesEnabled";
	private static final String TEAMSPACES_OWNER_MODIFY_ROLE = "teamspaceOwnersModifyRoles";
	private static final String TEAMSPACES_DISPLAY_RECENT = "teamspaceDisplayRecent";
	private static final String TEAMSPACES_DISPLAY_RECENT_VALUE = "teamspaceDisplayRecentValue";
	private static final String TEAMSPACES_DELETE_TASK_ENABLE = "teamspaceDeleteTaskEnabled";
	@AdminOnly
	private static final String TEAMSPACES_DELETE_TASK_ID = "teamspaceDeleteTaskId";
	@AdminOnly
	private static final String TEAMSPACES_DELETE_TASK_PWD = "teamspaceDeleteTaskPwd";
	@AdminOnly
	private static final String SERVER_NAME = "serverName";
	private static final String TYPE = "type";
    private static final String ENABLE_WSI = "enableWSI";
    @AdminOnly
	private final static String TASK_MGR_PROXY_USER_ID = "taskMgrProxyUserId";
    @AdminOnly @Secret("taskManager")
	private final static String TASK_MGR_PROXY_PWD = "taskMgrProxyPwd";
	/**
	 * A repository name must be non-empty and must not contain any of these characters: * \ / : ?
	 * " < > |. For example, "Main Repo" matches and "a/b" does not. The Java literal escapes the
	 * backslash twice so that the regex class contains a single backslash.
	 */
	@ValuePattern("^[^*\\\\/:?\"<>|]+$")
	private static final String NAME = "name";
	private static final String DOCUMENT_SYSTEM_PROPERTIES = "documentSystemProperties";
	private static final String FOLDER_SYSTEM_PROPERTIES = "folderSystemProperties";
	private static final String FOLDER_DEF_COLS = "folderDefCols";
	private static final String FOLDER_MAGAZINE_DEF_COLS = "folderMagazineDefCols";
	private static final String SEARCH_DEF_COLS = "searchDefCols";
	private static final String SEARCH_MAGAZINE_DEF_COLS = "searchMagazineDefCols";
	private static final String DOC_NAME_PROPERTY = "docNameProp";
	private static final String FOLDER_NAME_PROPERTY = "folderNameProp";
	private static final String DOC_NAME_PREFILL_FILE_NAME = "docNamePropSetWithFileName";
	private static final String SEARCH_SHOW_HIDDEN_PROPERTIES = "searchShowHiddenProperties";
	private static final String SEARCH_FILTERED_DOCUMENT_PROPERTIES = "searchFilteredDocumentProperties";
	private static final String SEARCH_FILTERED_FOLDER_PROPERTIES = "searchFilteredFolderProperties";
	private static final String SEARCH_OP_DATETIME = "datetimeOp";
	private static final String SEARCH_OP_INTEGER = "integerOp";
	private static final String SEARCH_OP_STRING = "stringOp";
	private static final String SEARCH_OP_BOOLEAN = "booleanOp";
	private static final String SEARCH_OP_OBJECT = "objectOp";
	private static final String SEARCH_OP_ID = "idOp";
	private static final String SEARCH_OP_USER = "userOp";
	private static final String SEARCH_OP_FLOAT = "floatOp";
	/**
	 * The keys in this list are the operator-type keys used by getSearchFilteredOperators. Putting
	 * "search_" in front of each one gives the matching key for displayed operators.
	 */
	public static final String[] SEARCH_FILTERED_OPERATORS_TYPES = { SEARCH_OP_DATETIME, SEARCH_OP_INTEGER, SEARCH_OP_STRING, SEARCH_OP_BOOLEAN, SEARCH_OP_OBJECT, SEARCH_OP_ID, SEARCH_OP_USER, SEARCH_OP_FLOAT };
	private static final String SEARCH_DISP_OP_DATETIME = "search_datetimeOp";
	private static final String SEARCH_DISP_OP_INTEGER = "search_integerOp";
	private static final String SEARCH_DISP_OP_STRING = "search_stringOp";
	private static final String SEARCH_DISP_OP_BOOLEAN = "search_booleanOp";
	private static final String SEARCH_DISP_OP_OBJECT = "search_objectOp";
	private static final String SEARCH_DISP_OP_ID = "search_idOp";
	private static final String SEARCH_DISP_OP_USER = "search_userOp";
	private static final String SEARCH_DISP_OP_FLOAT = "search_floatOp";
	@AdminOnly
	private static final String OD_SSO_PASSWD = "ssoPassword";
	private static final String STATUS_DOC_NOTES = "statusDocNotes";
	private static final String STATUS_DOC_HOLD = "statusDocHold";
	private static final String STATUS_DOC_CHECKED_OUT = "statusDocCheckedOut";
	private static final String STATUS_DOC_FAVORITE = "statusDocFavorite";
	private static final String STATUS_DOC_BOOKMARKS = "statusDocBookmarks";
	private static final String STATUS_DOC_DECLARED_RECORD = "statusDocDeclaredRecord";
	private static final String STATUS_DOC_MINOR_VERSIONS = "statusDocMinorVersions";
	private static final String STATUS_DOC_COMPOUND_DOCUMENT = "statusDocCompoundDocument";
	private static final String STATUS_DOC_UPLOADING = "statusDocUploading";	
	private static final String STATUS_WORK_ITEM_CHECKED_OUT = "statusWorkItemCheckedOut";
	private static final String STATUS_WORK_ITEM_LOCKED = "statusWorkItemLocked";
	private static final String STATUS_WORK_ITEM_SUSPENDED = "statusWorkItemSuspended";
	private static final String STATUS_WORK_ITEM_DEADLINE = "statusWorkItemDeadline";
	/**
	 * This public constant has the same string as PROPERTIES_MAPPING. getList relies on that: a
	 * request for this list type returns the mapping list stored under that key.
	 */
	public static final String PROPERTIES_MAPPING_LIST_TYPE = "propertiesMapping";
	private static final String PROPERTIES_MAPPING = "propertiesMapping";
	private static final String DEFAULT_EMAIL_CLASS_FOR_ADD = "defaultEmailClassForAdd";
	private static final String DEFAULT_FOLDER_CLASS_FOR_ADD = "defaultFolderClassForAdd";
	private static final String DELIMITER_FOR_OFFICE_PROPERTY = "delimiterForOfficeProperty";
	private static final String OFFICE_ONLINE_ENABLED = "officeOnlineEnabled";
	private static final String EDIT_SERVICE_ENABLED = "editServiceEnabled";
	private static final String EDIT_SERVICE_CATEGORIES = "editServiceCategories";
	private static final String ENTRY_TEMPLATE_ENABLED = "entryTemplatesEnabled";
	private static final String CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS = "cmEntryTemplateRootFolderAssociations";
	private static final String SYNC_ENABLED = "syncEnabled";
	private static final String SYNC_REPOSITORY_ID = "syncRepositoryId";
	private static final String COMPOUND_DOCUMENTS_ENABLED = "compoundDocumentsEnabled";
	private static final String DATABASE_ENCODING_UTF8 = "databaseEncodingUTF8";
	private static final String INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME = "includeAttrGroupInAttrDisplayName";
	private static final String P8_DOWNLOAD_RECORD = "p8DownloadRecord";
	private static final String P8_DOWNLOAD_RECORD_IGNORE_USER_IDS = "p8DownloadRecordIgnoreUsersIds";
    protected static final String P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS = "p8DownloadRecordIgnoreUsersObjs";
    private static final String CONNECTIONS_COMMUNITY_LIBRARY = "conCommunityLib";
    private static final String CONNECTIONS_URL_HTTP = "conUrlHttp";
    private static final String CONNECTIONS_URL_HTTPS = "conUrlHttps";
    private static final String CONNECTIONS_SEEDLIST_ENABLE = "conSeedlistEnable";
    private static final String CONNECTIONS_ANONYMOUS_ENABLE = "conAnonymousEnable";
    @AdminOnly
    private static final String CONNECTIONS_ANONYMOUS_USER_ID = "conAnonymousUserId";
    protected static final String CONNECTIONS_ANONYMOUS_USER_OBJ = "conAnonymousUserObj";
    @AdminOnly
    private static final String CONNECTIONS_REVIEW_ADMIN_USER_IDS = "conReviewAdminUserIds";
    protected static final String CONNECTIONS_REVIEW_ADMIN_USER_OBJS = "conReviewAdminUserObjs";
    @AdminOnly
    private static final String CONNECTIONS_GLOBAL_ADMIN_USER_IDS = "conGlobalAdminUserIds";
    protected static final String CONNECTIONS_GLOBAL_ADMIN_USER_OBJS = "conGlobalAdminUserObjs";
    @AdminOnly
    private static final String CONNECTIONS_REVIEW_ADMIN_GROUP_IDS = "conReviewAdminGroupIds";
    protected static final String CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS = "conReviewAdminGroupObjs";
    @AdminOnly
    private static final String CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS = "conGlobalAdminGroupIds";
    protected static final String CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS = "conGlobalAdminGroupObjs";
    private static final String CONNECTIONS_ACTIVITY_STREAM_ENABLE = "conActivityStreamEnable";
    private static final String CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL = "conActivityStreamConUrl";
    @AdminOnly
    private static final String CONNECTIONS_ACTIVITY_STREAM_USER_ID = "conActivityUserId";
    @AdminOnly
    private static final String CONNECTIONS_ACTIVITY_STREAM_PASSWORD = "conActivityStreamPw";
    @AdminOnly
    private static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS = "conActivityStreamIgnoreUserIds";
    protected static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS = "conActivityStreamIgnoreUserObjs";
    @AdminOnly
    private static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS = "conActivityStreamIgnoreGroupIds";
    protected static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS = "conActivityStreamIgnoreGroupObjs";
    private static final String OAUTH_ENABLED = "oAuthEnabled";
    @AdminOnly
    private static final String OAUTH_CLIENT_ID = "oAuthClientID";
    @AdminOnly @Secret("oauth")
    private static final String OAUTH_CLIENT_SECRET = "oAuthClientSecret";
    @AdminOnly
    private static final String OAUTH_ENDPOINT = "oAuthEndpoint";
    @AdminOnly
    private static final String BOX_OAUTH_SUBDOMAIN = "boxOAuthSubdomain";
    @AdminOnly
    private static final String BOX_ENTERPRISE_ID = "boxEnterpriseId";
    @AdminOnly
    private static final String BOX_PUBLIC_KEY_ID = "boxPublicKeyId";
    @AdminOnly
    private static final String BOX_PRIVATE_KEY_PATH = "boxPrivateKeyPath";
    private static final String BOX_SERVER_TOKEN_ENABLED = "boxServerTokenEnabled";
	private static final String CORS_UPLOAD_ENABLED = "corsUploadEnabled";

    /**
     * This field is not final, but it is read only when defaultsMap is built.
     */
    private static int DEFAULT_TIMEOUT = 60;

	// all classes search constants
	public static final String ALL_CLASSES_SEARCH_HIDDEN = "hidden";
	public static final String ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_ONLY_DOCUMENTS = "documentsIncludesOnlyDocuments";
	public static final String ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS = "documentsIncludesNonFolders";

	@AdminOnly
	private static final String VERSION = "version";

	private static final String BOX_COPY_ENABLED = "boxCopyEnabled";

	private static final String BOX_SHARE_ENABLED = "boxShareEnabled";
    @AdminOnly
	private static final String SHARE_ADMIN_USER_NAME = "shareAdminUserName";
    @AdminOnly
	private static final String SHARE_ADMIN_USER_ID = "shareAdminUserId";
    @AdminOnly
    public static final String SHARE_ADMIN_REFRESH_TOKEN = "shareAdminRefreshToken";
    @AdminOnly
	private static final String BOX_SHARE_ADMIN_CONNECTION = "boxShareAdminConnection";
	
    private static final String APPROVAL_WORKFLOW_ENABLED = "approvalWorkflowEnabled";
    private static final String AUDIT_HISTORY_ENABLED = "auditHistoryEnabled";
    private static final String REDACTION_ENABLED = "redactionEnabled";
    private static final String BURN_PDF_TO_PDF = "burnPDFToPDF";
    private static final String REDACTION_ALLOW_MERGE_SPLIT = "redactionAllowMergeSplit";

	public static final String OBJECT_TYPE = "repository";
	
	private static final String SHOW_SECOND_IN_SEARCH_VIEW = "showSecondInSearchView";
	private static final String SHOW_IN_ALL_SEARCHES_ENABLE = "showInAllSearchesEnabled";
	
	private int maxCabinets;	
	/**
	 * This is true only between the constructor's escaping step and the next call to
	 * setBoxPrivateKeyPath.
	 */
	private boolean boxPrivateKeyPathEscaped = false;

	/**
	 * Default values are held as strings. The type each one is read as comes from getDataType: for
	 * example, "true" is read as a Boolean and "1000" as an Integer. The map is wrapped as
	 * unmodifiable, so the defaults cannot be changed at run time.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
        private static final long serialVersionUID = 707295239307395778L;
		{
			put(CMIS_REPOSITORY_ID, "*");
			put(CMIS_BINDING_TYPE, "AtomPub");
			put(USE_PART_FILE_NAME, "true");
			put(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME, "true");
			put(SHOW_SECOND_IN_SEARCH_VIEW, "false");
			put(ALL_CLASSES_SEARCH, ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS);
			put(DELIMITER_FOR_OFFICE_PROPERTY, ";");
			put(RESTRICTED_SEARCH_DOCUMENTS_TYPE, "true");
			put(RESTRICTED_SEARCH_FOLDERS_TYPE, "true");
			put(REDACTION_ENABLED, "false");
			put(BURN_PDF_TO_PDF, "true");
			put(REDACTION_ALLOW_MERGE_SPLIT, "false");						
			put(TYPE, "");
			put(ENABLE_WSI, "false");
			put(DOC_NAME_PREFILL_FILE_NAME, "false");
			put(TEAMSPACES_ENABLED, "false");
			put(ENTRY_TEMPLATE_ENABLED, "false");
			put(COMPOUND_DOCUMENTS_ENABLED, "false");
			put(DATABASE_ENCODING_UTF8, "false");
			// This is parsed with getIntPropertyValue, so the default sync repository ID is 0.
			put(SYNC_REPOSITORY_ID, "0");
			put(MAX_DOWNLOAD_SIZE, "0");
			put(MAX_IN_MEMORY_RETRIEVE_SIZE, "0");
			put(MATCH_ALL, "true");
			put(PORT_NUMBER, "0");
			put(AFP2PD_CONFIG_FILE, "");
			put(XFORM_XML_FILE, "");
			put(OD_SSL, "false");
			put(SYNC_ENABLED, "false");
			put(OFFICE_ONLINE_ENABLED, "false");
			put(TEAMSPACES_OWNER_MODIFY_ROLE, "false");
			put(TEAMSPACES_DISPLAY_RECENT, "false");
			put(TEAMSPACES_DELETE_TASK_ENABLE, "false");
			// This is read through getTeamspaceRecentValue as an integer, 30.
			put(TEAMSPACES_DISPLAY_RECENT_VALUE, "30");
	        put(RESTRICTED_SEARCH_DOCUMENTS_TYPE, "true");
	        put(RESTRICTED_SEARCH_FOLDERS_TYPE, "true");
            put(OD_KEYRING_DBFILE, "");
            put(OD_KEYRING_STASHFILE, "");
            put(CUSTOM_PROPS, "");
	        put(IS_VALID, "true");
	        put(IS_WARN, "false");
	        put(SHOW_DOC_LOCATION, "false");
	        put(MAX_HITS, "1000");
	        put(FOLDER_SEARCH_EXPRESSION, "");
			put(STATUS_DOC_NOTES, "true");
			put(STATUS_DOC_HOLD, "true");
			put(STATUS_DOC_CHECKED_OUT, "false");
			put(STATUS_DOC_FAVORITE, "false");
			put(STATUS_DOC_BOOKMARKS, "false");
			put(STATUS_DOC_DECLARED_RECORD, "false");
			put(STATUS_DOC_MINOR_VERSIONS, "false");
			put(STATUS_DOC_COMPOUND_DOCUMENT, "false");
			put(STATUS_DOC_UPLOADING, "false");
			put(STATUS_WORK_ITEM_CHECKED_OUT, "false");
			put(STATUS_WORK_ITEM_LOCKED, "false");
			put(STATUS_WORK_ITEM_SUSPENDED, "false");
			put(STATUS_WORK_ITEM_DEADLINE, "false");
			put(ADD_AS_MAJOR_VERSION, "true");
			put(CHECKIN_AS_MAJOR_VERSION, "true");
			put(DIRECT_RETRIEVE_ENABLED, "false");
			put(ACTION_LIST_ENABLED, "false");
			put(WORKLIST_COUNT_ENABLED, "false");
			put(USE_DEFAULT_WORKLIST_GROUPING_ORDER, "true");
			put(USE_PART_FILE_NAME, "true");
			put(DOC_MODEL_ONLY_ENABLED, "false");
			put(USE_SSO, "false");
			put(ANONYMOUS_ACCESS_ENABLED, "false");
			put(UNIFIED_SEARCHES_ENABLED, "false");
			put(UPDATE_STORAGE_COLLECTION, "false");
			put(KEEP_IN_AUTO_FOLDER, "true");
			put(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS, "true");

			put(CONNECTIONS_ANONYMOUS_USER_ID, "");
			put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS, "");
			put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS, "");
			put(CONNECTIONS_GLOBAL_ADMIN_USER_IDS, "");
			put(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS, "");
			put(CONNECTIONS_REVIEW_ADMIN_USER_IDS, "");
			put(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS, "");

			put(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS, "");
			
			put(OAUTH_ENABLED, "false");		
			put(BOX_SHARE_ENABLED, "false");
			put(BOX_COPY_ENABLED, "false");
			put(P8_DOWNLOAD_RECORD, "false");
			put(CONNECTIONS_ACTIVITY_STREAM_ENABLE, "false");
			put(CONNECTIONS_SEEDLIST_ENABLE, "false");	
			put(APPROVAL_WORKFLOW_ENABLED, "true");
			put(AUDIT_HISTORY_ENABLED, "false");
			put(REDACTION_ENABLED, "false");
			put(VERSION, "0");
			put(TRACE_LEVEL, "0");
			put(SEARCH_MAX_RESULTS,"5000");
			put(SIMPLE_SEARCH_MAX_RESULTS,"5000");
			// DEFAULT_TIMEOUT is read once, when this map is built during class initialization,
			// and gives "60". Changing the static field later has no effect on this default.
			put(TIMEOUT_IN_SECONDS,Integer.toString(DEFAULT_TIMEOUT));
			// Integer.MAX_VALUE is stored as "2147483647", which is the largest value
			// getIntPropertyValue can return.
			put(MAX_ITEM_TYPES, Integer.toString(Integer.MAX_VALUE));
			put(MAX_WORKLISTS, Integer.toString(Integer.MAX_VALUE));		
		}
	});

	@Override
	public String getObjectType() {
		return OBJECT_TYPE;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param config the configuration
	 * @param idPrefix the ID prefix
	 * @param id unique ID of the repository configuration
	 */
	public RepositoryConfig(Configuration config, String idPrefix, String id) 
	{
		// The superclass constructor must run first so that getBoxPrivateKeyPath reads the loaded
		// value. Each single backslash is doubled here, and getDataTypeValue halves the doubled
		// pairs again. For example, C:\keys\box.pem is stored as C:\\keys\\box.pem and read back
		// as C:\keys\box.pem.
		super(config, idPrefix, id);
		
		// Escape the backslashes in the private key path; getDataTypeValue unescapes them again
		String boxPrivateKeyPath = getBoxPrivateKeyPath();
		if(boxPrivateKeyPath != null)
		{
			// In replaceAll, the regex "\\\\" matches one literal backslash, and the replacement
			// "\\\\\\\\" writes two literal backslashes. Both sides need double escaping: once for
			// Java and once for the regex or replacement syntax.
			boxPrivateKeyPath = boxPrivateKeyPath.replaceAll("\\\\", "\\\\\\\\");
			setBoxPrivateKeyPath(boxPrivateKeyPath);
			// This flag must be set after setBoxPrivateKeyPath, because that setter always resets
			// it to false. Reversing the two lines would leave the escaped value unconverted on
			// read.
			boxPrivateKeyPathEscaped = true;
		}
	}
	
	// override this method to handle special cases
	
	public Object getDataTypeValue(String key) {
		
		Object returnVal = super.getDataTypeValue(key);
		
		// Unescaping applies only while the stored path is still the one escaped by the
		// constructor. After any later setBoxPrivateKeyPath, the value is returned exactly as it
		// was set.
		if(key.equals(BOX_PRIVATE_KEY_PATH) && boxPrivateKeyPathEscaped)
		{
			String boxPrivateKeyPath = (String) returnVal;
			// The regex "\\\\\\\\" matches a pair of backslashes, and each pair becomes one
			// backslash. This cast assumes the superclass returns a String for this key, which
			// holds because getDataType maps unlisted keys to String.
			returnVal = boxPrivateKeyPath.replaceAll("\\\\\\\\", "\\\\");			
		}
		
		return returnVal;			
	}
	
	/**
	 * The load method verifies if the default values should be applied to this instance. 
	 */
	public void load()
	{			
		// The defaults must be in place before super.load() runs, so that they are available while
		// the stored values are loaded.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
				
		super.load();
	
		// P8 defaults
		if (isNew()) {
			setDefaultValue(INCLUDE_WORKFLOW_DEFINITION, "true");
			setDefaultValue(INCLUDE_FORM_TEMPLATE, "true");
		} else {
			setDefaultValue(INCLUDE_WORKFLOW_DEFINITION, "false");
			setDefaultValue(INCLUDE_FORM_TEMPLATE, "false");
			
			if ("p8".equals(getType())) {
				// check if the WSI feature is set in the system property 
				boolean enableWSI = false;
				// Only "true", in any letter case, enables WSI, because that is how
				// Boolean.parseBoolean works. A missing property, any other text, or an exception
				// while reading the system property (such as a SecurityException) all leave it
				// false. The result overwrites any stored enableWSI value on every load of an
				// existing p8 configuration.
				try
		        {
					String strEnableWSI = System.getProperty("enableWSI");
					if (strEnableWSI != null)
						enableWSI = Boolean.parseBoolean(strEnableWSI);
		        }
				catch(Exception e)
		        {
		        }
				
				setEnableWSI(enableWSI);
				
				// The operators "BT" and "!BT" are removed from the string operator filter of p8
				// configurations. ArrayUtils.indexOf finds only the first occurrence, so each
				// operator is removed once per load. For example, {"EQ","BT","!BT"} becomes
				// {"EQ"}.
				String[] operators = getSearchFilteredOperators(SEARCH_OP_STRING);
				if (operators != null && operators.length > 0)
				{
					int length = operators.length;
					int index = ArrayUtils.indexOf(operators,"BT");
					if (index > -1)
						operators = (String[])ArrayUtils.remove(operators,index);
					index = ArrayUtils.indexOf(operators,"!BT");
					if (index > -1)
						operators = (String[])ArrayUtils.remove(operators,index);
					// The list is written back only when something was removed. An unchanged
					// configuration therefore keeps its stored string exactly as it was.
					if (operators.length < length)
						setSearchFilteredOperators(SEARCH_OP_STRING, operators);
				}
			} else if ("cm".equals(getType())) {
				
				// The version is a double read from the "version" property, and the default is 0.
				// Migration steps are skipped once the stored version reaches their threshold:
				// below 1 the legacy CM attribute names are renamed, and below 2 the timeout is
				// reset.
				if (getVersion() < 1) {
					
					// Rename the old CM system attributes
					renameCMSystemProperties(DOC_NAME_PROPERTY,false);
					renameCMSystemProperties(DOCUMENT_SYSTEM_PROPERTIES,true);
					renameCMSystemProperties(FOLDER_SYSTEM_PROPERTIES,true);
					renameCMSystemProperties(FOLDER_DEF_COLS,true);
					renameCMSystemProperties(FOLDER_MAGAZINE_DEF_COLS,true);
					renameCMSystemProperties(SEARCH_FILTERED_DOCUMENT_PROPERTIES,true);
					renameCMSystemProperties(SEARCH_FILTERED_FOLDER_PROPERTIES,true);
					renameCMSystemProperties(SEARCH_DEF_COLS,true);
					renameCMSystemProperties(SEARCH_MAGAZINE_DEF_COLS,true);
				}					
				
				// This applies only to cm configurations whose version is below 2. The timeout is
				// set to 0 instead of being removed, so the default of 60 seconds does not apply
				// afterward.
				if (getVersion() < 2) {
					// Clear the previous timeout setting
					setTimeoutInSeconds(0);
				}
			}
			// Every existing configuration is stamped as version 2 whatever its type. The next
			// load of a cm configuration therefore skips both migration blocks. Double.toString
			// stores it as "2.0".
			setVersion(2);
		}
	}
	
	/**
	 * Returns the data type for each key.
	 * 
	 */
	protected Class getDataType(String key) {
		
		// Each key returns the type that the superclass uses to interpret its string value. Any
		// key not listed here is treated as String, so a new Boolean or Integer property must be
		// added to the right group.
		if (key.equals(ADD_AS_MAJOR_VERSION) ||
			key.equals(CHECKIN_AS_MAJOR_VERSION) ||
			key.equals(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS) ||
			key.equals(KEEP_IN_AUTO_FOLDER) ||
			key.equals(STATUS_DOC_BOOKMARKS) ||
			key.equals(STATUS_DOC_CHECKED_OUT) ||
			key.equals(STATUS_DOC_FAVORITE) ||
			key.equals(STATUS_DOC_DECLARED_RECORD) ||
			key.equals(STATUS_DOC_HOLD) ||
			key.equals(STATUS_DOC_MINOR_VERSIONS) ||
			key.equals(STATUS_DOC_UPLOADING) ||
			key.equals(STATUS_DOC_COMPOUND_DOCUMENT) ||
			key.equals(STATUS_DOC_NOTES) ||
			key.equals(STATUS_WORK_ITEM_CHECKED_OUT) ||
			key.equals(STATUS_WORK_ITEM_DEADLINE) ||
			key.equals(STATUS_WORK_ITEM_LOCKED) ||
			key.equals(STATUS_WORK_ITEM_SUSPENDED) ||
			key.equals(UPDATE_STORAGE_COLLECTION) ||
			key.equals(USE_SSO) ||
			key.equals(DIRECT_RETRIEVE_ENABLED) ||
			key.equals(VIEW_ALLOW_EIDT_IN_DAEJA_ENABLED) ||
			key.equals(ACTION_LIST_ENABLED) ||
			key.equals(WORKLIST_COUNT_ENABLED) ||
			key.equals(USE_DEFAULT_WORKLIST_GROUPING_ORDER) ||
			key.equals(MATCH_ALL) ||
			key.equals(SHOW_DOC_LOCATION) ||
			key.equals(TEAMSPACES_ENABLED) ||
			key.equals(USE_PART_FILE_NAME) ||
			key.equals(TEAMSPACES_DISPLAY_RECENT) ||
			key.equals(TEAMSPACES_DELETE_TASK_ENABLE) ||
			key.equals(TEAMSPACES_OWNER_MODIFY_ROLE) ||
			key.equals(IS_VALID) ||
			key.equals(IS_WARN) ||
			key.equals(INCLUDE_WORKFLOW_DEFINITION) ||
			key.equals(INCLUDE_FORM_TEMPLATE) ||
			key.equals(DOC_MODEL_ONLY_ENABLED) ||
			key.equals(UNIFIED_SEARCHES_ENABLED) ||
			key.equals(OD_SSL) ||
			key.equals(OFFICE_ONLINE_ENABLED) ||
			key.equals(ENTRY_TEMPLATE_ENABLED) ||
			key.equals(CONNECTIONS_COMMUNITY_LIBRARY) ||
			key.equals(CONNECTIONS_SEEDLIST_ENABLE) ||
			key.equals(CONNECTIONS_ANONYMOUS_ENABLE) ||		
			key.equals(CONNECTIONS_ACTIVITY_STREAM_ENABLE) ||
			key.equals(P8_DOWNLOAD_RECORD) ||
			key.equals(COMPOUND_DOCUMENTS_ENABLED) ||
			key.equals(DATABASE_ENCODING_UTF8) ||
			key.equals(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME) ||
			key.equals(SHOW_SECOND_IN_SEARCH_VIEW) ||
			key.equals(OAUTH_ENABLED) ||
			key.equals(RESTRICTED_SEARCH_DOCUMENTS_TYPE) ||
			key.equals(RESTRICTED_SEARCH_FOLDERS_TYPE) ||
			key.equals(DOC_NAME_PREFILL_FILE_NAME) ||
			key.equals(BOX_SHARE_ENABLED) ||
			key.equals(BOX_COPY_ENABLED) ||
			key.equals(APPROVAL_WORKFLOW_ENABLED) ||
			key.equals(AUDIT_HISTORY_ENABLED) ||
			key.equals(REDACTION_ENABLED) ||
			key.equals(BOX_SERVER_TOKEN_ENABLED) ||
			key.equals(BURN_PDF_TO_PDF) ||
			key.equals(CORS_UPLOAD_ENABLED) ||
			key.equals(REDACTION_ALLOW_MERGE_SPLIT) ||
			key.equals(ENABLE_WSI) ||
			key.equals(SEARCH_SHOW_HIDDEN_PROPERTIES) ||
			key.equals(SHOW_IN_ALL_SEARCHES_ENABLE)
			)
			return Boolean.class;
		else if (key.equals(MAX_DOWNLOAD_SIZE) ||
				key.equals(MAX_HITS) ||
				key.equals(MAX_IN_MEMORY_RETRIEVE_SIZE) ||
				key.equals(MAX_ITEM_TYPES) ||
				key.equals(MAX_WORKLISTS) ||
				key.equals(TIMEOUT_IN_SECONDS) ||
				key.equals(TRACE_LEVEL) ||
				key.equals(TEAMSPACES_DISPLAY_RECENT_VALUE) ||
				key.equals(SIMPLE_SEARCH_MAX_RESULTS))
			return Integer.class;
		else if(key.equals(DOCUMENT_SYSTEM_PROPERTIES) ||
				key.equals(FOLDER_DEF_COLS) ||
				key.equals(FOLDER_SYSTEM_PROPERTIES) ||
				key.equals(PROPERTIES_MAPPING) ||
				key.equals(LANGUAGE_CODES) ||
				key.equals(SEARCH_DEF_COLS) ||
				key.equals(SEARCH_FILTERED_DOCUMENT_PROPERTIES) ||
				key.equals(SEARCH_FILTERED_FOLDER_PROPERTIES) ||
				key.equals(SEARCH_DISP_OP_DATETIME) ||
				key.equals(SEARCH_DISP_OP_INTEGER) ||				
				key.equals(SEARCH_DISP_OP_STRING) ||				
				key.equals(SEARCH_DISP_OP_BOOLEAN) ||				
				key.equals(SEARCH_DISP_OP_OBJECT) ||				
				key.equals(SEARCH_DISP_OP_ID) ||				
				key.equals(SEARCH_DISP_OP_USER) ||
				key.equals(SEARCH_DISP_OP_FLOAT) ||
				key.equals(SEARCH_OP_BOOLEAN) ||				
				key.equals(SEARCH_OP_DATETIME) ||				
				key.equals(SEARCH_OP_FLOAT) ||					
				key.equals(SEARCH_OP_ID) ||				
				key.equals(SEARCH_OP_INTEGER) ||
				key.equals(TEAMSPACES_DELETE_TASK_ID) ||
				key.equals(TEAMSPACES_DELETE_TASK_PWD) ||
				key.equals(SEARCH_OP_OBJECT) ||				
				key.equals(SEARCH_OP_STRING) ||				
				key.equals(SEARCH_OP_USER) ||
				key.equals(FOLDER_MAGAZINE_DEF_COLS) ||
				key.equals(SEARCH_MAGAZINE_DEF_COLS) ||
				key.equals(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS) ||
				key.equals(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS) ||
				key.equals(CONNECTIONS_REVIEW_ADMIN_USER_IDS) ||
				key.equals(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS) ||
				key.equals(CONNECTIONS_GLOBAL_ADMIN_USER_IDS) ||
				key.equals(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS) ||
				key.equals(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS) ||
				key.equals(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS))
			return String[].class;
		else
			return String.class;
   }
	
	/**
	 * Rename the CM system properties
	 */
	private void renameCMSystemProperties(String key, boolean isArray) {
		// This converts legacy CM system attribute names, stored under the given key, into current
		// names. A missing key leaves everything unchanged.
		String methodName = "renameCMSystemProperties";
		// This reads the raw map entry and casts it to String. The keys passed in are all stored
		// as strings.
		String value = (String)properties.get(key);
		AdminLogger.logDebug(this, methodName, key + " : " + value);
		if (value==null) {
			return;
		}
		// For a single value, valueOf throws for any name that is not a legacy constant. The
		// exception is swallowed and the stored value is kept.
		if (!isArray) {
			try {
				CMSearchConstants.SystemAttribute sysAttrib = CMSearchConstants.LegacySystemAttribute.valueOf(value).toSystemAttribute();
				AdminLogger.logDebug(this, methodName, "Renamed " + key + " : " + sysAttrib);
				properties.setProperty(key, sysAttrib.toString());
			} catch (Exception e) {
				// ignore if it is not a legacy system attribute
			} 
		} else {
			// For list-valued keys, each element that names a legacy constant is replaced in
			// place, and the rest are kept.
			String[] values = stringToArray(value);
			Set<String> renamed = new HashSet<String>();
			for (int i=0; i<values.length; i++) {
				value = values[i];
				if (!renamed.contains(value)) {
					CMSearchConstants.LegacySystemAttribute oldSysAttrib = null;
					try {
						oldSysAttrib = CMSearchConstants.LegacySystemAttribute.valueOf(value);
					} catch (Exception e) {
						// ignore if it is not a legacy system attribute
					} 
					if (oldSysAttrib!=null) {
						values[i] = oldSysAttrib.toSystemAttribute().toString();
						renamed.add(value);
					}
				}
			}
			// The list is written back only if at least one element was converted, so keys with no
			// legacy names are never rewritten.
			if (!renamed.isEmpty()) {
				value = arrayToString(values);
				AdminLogger.logDebug(this, methodName, "Renamed " + key + ": " + value);
				properties.setProperty(key, value);
			}
		}
	}
	
	/**
	 * Returns the name property of the repository.
	 * 
	 * @return the name property, which is the key to the repository
	 */
	public String getName() {
		return (String) properties.getProperty(NAME);
	}
	
	/**
	 * Set the name property of the repository
	 */
	public void setName(String name) {
		properties.setProperty(NAME, name);
	}
	
	/**
	 * Returns the type property that distinguishes P8 from CM repositories.
	 * 
	 * @return the type of repository
	 */
	public String getType() {
		return (String) properties.getProperty(TYPE);
	}
	
	/**
	 * Set the type property of the repository
	 */
	public void setType(String type) {
		properties.setProperty(TYPE, type);
	}
	
	/**
	 * Set the enable WSI
	 */
	private void setEnableWSI(boolean value) {
		properties.setProperty(ENABLE_WSI, Boolean.toString(value));
	}
	
	/**
	 * Returns the server name property.
	 * 
	 * @return the server name
	 */
	public String getServerName() {
		return (String) properties.getProperty(SERVER_NAME);
	}

	public String getServerNameWithTenantId()
	{
		String serverName = ((String)properties.getProperty(SERVER_NAME));
		String tenantId = getTenantId();
		
		if (serverName != null && !serverName.isEmpty()) {
			if( !serverName.contains("tenantId") ) {
				if( tenantId != null ) {
					if( serverName.endsWith("/") ) {
						serverName += "?tenantId=" + tenantId;
					}
					else
						serverName += "/?tenantId=" + tenantId;
				}
			}
		}
		return serverName;
	}
	
	/**
	 * Set the server name property of the repository
	 */
	public void setServerName(String serverName) {		
		properties.setProperty(SERVER_NAME, serverName);
	}
	
	/**
	 * Check if doc name property is prefilled with file name
	 */
	public boolean isDocNamePropSetWithFileName() {
		return getBooleanPropertyValue(DOC_NAME_PREFILL_FILE_NAME);
	}
	
	/**
	 * @param bool: default name is prefilled with filename if it is set on true
	 */
	public void setDocNamePropSetWithFileName(boolean bool) {
		properties.setProperty(DOC_NAME_PREFILL_FILE_NAME,
				Boolean.toString(bool));
	}
	
	/**
	 * Returns true if teamspaces are enabled.
	 * 
	 * @return teamspacesEnabled
	 */
	public boolean isTeamspacesEnabled()
	{
		return getBooleanPropertyValue(TEAMSPACES_ENABLED);
	}

	/**
	 * Set teamspacesEnabled
	 */
	public void setTeamspacesEnabled(boolean teamspacesEnabled)
	{
		properties.setProperty(TEAMSPACES_ENABLED, Boolean.toString(teamspacesEnabled));
	}
    
	/**
	 * Returns true if entry templates are enabled.
	 * 
	 * @return entryTemplatesEnabled
	 */
	public boolean isEntryTemplatesEnabled()
	{
		return getBooleanPropertyValue(ENTRY_TEMPLATE_ENABLED);
	}

	/**
	 * Set entryTemplatesEnabled
	 */
	public void setEntryTemplatesEnabled(boolean entryTemplatesEnabled)
	{
		properties.setProperty(ENTRY_TEMPLATE_ENABLED, Boolean.toString(entryTemplatesEnabled));
	}
	
	/**
	 * Returns the entry templates folder mappings.
	 * 
	 * @return cmEntryTemplateRootFolderAssociations
	 */
	public String getCmEntryTemplateRootFolderAssociations() {
		return properties.getProperty(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS);
	}

	/**
	 * Set the entry templates folder mappings.
	 */
	public void setCmEntryTemplateRootFolderAssociations(String cmEntryTemplateRootFolderAssociations)
	{
		properties.setProperty(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS, cmEntryTemplateRootFolderAssociations);
	}
	
	/**
	 * Return the flag value whether sync feature is enabled for the repository.
	 */
	public boolean getSyncEnabled() {
		return getBooleanPropertyValue(SYNC_ENABLED);
	}

	/**
	 * Set the flag of whether the sync feature is enabled or not for the repository.
	 */
	public void setSyncEnabled(boolean syncEnabled) {
		properties.setProperty(SYNC_ENABLED, Boolean.toString(syncEnabled));
	}
	
	/**
	 * Returns the sync repository ID property.
	 * 
	 * @return the sync repository ID
	 */
	public long getSyncRepositoryId()
	{
		// The ID is read as an int and widened to long, so only values in the int range come back
		// unchanged.
		return getIntPropertyValue(SYNC_REPOSITORY_ID);
	}
	
	/**
	 * Set the sync repository ID property of the repository
	 */
	public void setSyncRepositoryId(long syncRepositoryId) {
		setProperty(SYNC_REPOSITORY_ID, new Long(syncRepositoryId).toString());
	}
	
	
	/**
	 * Returns true if the compound documents feature is enabled.
	 * 
	 * @return compoundDocumentsEnabled
	 */
	public boolean isCompoundDocumentsEnabled()
	{
		return getBooleanPropertyValue(COMPOUND_DOCUMENTS_ENABLED);
	}

	/**
	 * Set compoundDocumentsEnabled
	 */
	public void setCompoundDocumentsEnabled(boolean compoundDocumentsEnabled)
	{
		properties.setProperty(COMPOUND_DOCUMENTS_ENABLED, Boolean.toString(compoundDocumentsEnabled));
	}
    
	/**
	 * Returns true if the navigator was installed with utf8 encoding
	 * 
	 * @return databaseEncodingUTF8
	 */
	public boolean isDatabaseEncodingUTF8()
	{
		return getBooleanPropertyValue(DATABASE_ENCODING_UTF8);
	}

	/**
	 * Set whether the db was installed using utf8 encoding
	 */
	public void setDatabaseEncodingUTF8(boolean databaseEncodingUTF8)
	{
		properties.setProperty(DATABASE_ENCODING_UTF8, Boolean.toString(databaseEncodingUTF8));
	}
	
	/**
	 * Whether teamspace owners can modify roles.
	 * @return isTeamspaceOwnerModifyRole
	 */
	public boolean isTeamspaceOwnerModifyRole()
	{
		return getBooleanPropertyValue(TEAMSPACES_OWNER_MODIFY_ROLE);
	}
	
	/**
	 * Set whether teamspace owners can modify roles.
	 * 
	 * @param teamspacesOwnerModifyRole
	 */
	public void setTeamspaceOwnerModifyRole(boolean teamspacesOwnerModifyRole)
	{
		properties.setProperty(TEAMSPACES_OWNER_MODIFY_ROLE, Boolean.toString(teamspacesOwnerModifyRole));
	}
	
	
	// teamspace recent
	/**
	 * Whether teamspace is appeared in the recent
	 */
	public boolean isTeamspaceRecentEnabled()
	{
		return getBooleanPropertyValue(TEAMSPACES_DISPLAY_RECENT);
	}	
	
	/**
	 * Set whether teamspace is appeared in the recent
	 * @param value
	 */
	public void setTeamspaceRecentEnabled(boolean value)
	{
		properties.setProperty(TEAMSPACES_DISPLAY_RECENT, Boolean.toString(value));
	}
	
	/**
	 * Check whether teamspace delete task is enabled/disabled.
	 * 
	 * @return teamspaceTaskEnabled
	 */
	public boolean isTeamspaceTaskEnabledEnabled()
	{
		return getBooleanPropertyValue(TEAMSPACES_DELETE_TASK_ENABLE);
	}	

	
	/**
	 * Indicate whether teamspace delete task is enabled/disabled.
	 * 
	 * @param value
	 */
	public void setTeamspaceTaskEnabledEnabled(boolean value)
	{
		properties.setProperty(TEAMSPACES_DELETE_TASK_ENABLE, Boolean.toString(value));
	}	
	
	/**
	 * Returns the teamspace delete task id. 
	 * 
	 * @return teamspaceDeleteTaskId
	 */
	public String getTeamspaceDeleteTaskId()
	{
		return properties.getProperty(TEAMSPACES_DELETE_TASK_ID);
	}
	
	/**
	 * set the teamspace delete task id. 
	 * 
	 * @param val
	 */
	public void setTeamspaceDeleteTaskId(String val)
	{
		properties.setProperty(TEAMSPACES_DELETE_TASK_ID, val);
	}
	
	/**
	 * Returns the teamspace delete job password.  
	 * 
	 * @return teamspaceDeleteTaskPwd
	 */
	public String getTeamspaceDeleteTaskPwd()
	{
		// This returns the stored string as set by setTeamspaceDeleteTaskPwd, which is the
		// encrypted form.
		return properties.getProperty(TEAMSPACES_DELETE_TASK_PWD);
	}
	
	/**
	 * Returns the teamspace delete task pwd.
	 */
	public String getTeamspaceDeleteTaskPwdEncrypted() {
		return (String) properties.getProperty(TEAMSPACES_DELETE_TASK_PWD);
	}
	
	/**
	 * This returns null when the navigator settings configuration is missing or cannot be read,
	 * and callers must handle that null.
	 */
	private SettingsConfig getSettingsConfig() {
		try {
			SettingsConfig config = GlobalConfigHelper.getConfigInterface().getSettingsConfig("navigator");
			return config;
		} catch (ConfigurationException e) {
		} catch (MissingValueException e) {
		}
		return null;		
	}
	
	/**
	 * Encrypt and set the teamspace delete task pwd
	 */
	public void setTeamspaceDeleteTaskPwd(String pwd) {
		// A new password is encrypted and stored only when it is non-empty and differs from the
		// stored value. A null or empty argument leaves the stored value untouched.
		try {		
			String currentPassword = getTeamspaceDeleteTaskPwd();	
			if ((pwd!=null && pwd.length()>0 && currentPassword!=null && !currentPassword.equals(pwd)) || 
				(pwd!=null && pwd.length()>0 && currentPassword==null)) {
				AdminLogger.logInfo(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd", "updating the password.");
				// If the settings configuration cannot be loaded, this is null. The call below it
				// then throws, the catch block logs the error, and the stored password is not
				// changed.
				SettingsConfig settingConfig = getSettingsConfig();
				String key = settingConfig.getEncryptionKey();
				SecretKey keyObject = null;
				String value = null;
				// A non-empty encryption key from the navigator settings is used when there is
				// one. Otherwise the default key is loaded and used.
				if (key != null && key.length() != 0){
					keyObject = Cryption.generateKey(key);
					value = Cryption.encrypt(pwd, keyObject);
				} else {
					Cryption.loadDefaultKey();				 
					value = Cryption.encrypt(pwd);
				}		 
				properties.setProperty(TEAMSPACES_DELETE_TASK_PWD, value);
			} else {
				AdminLogger.logInfo(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd", "current password equals new password.  Not updating it.");	
			}			
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd", "Exception: ", e);
		}		
	}
	

	/**
	 * Returns the taskmanager proxy user property.
	 * 
	 * @return TASK_MGR_PROXY_USER_ID
	 */
	public String getTaskManagerProxyUserId()
	{
		return properties.getProperty(TASK_MGR_PROXY_USER_ID);
	}
	
	/**
	 * set the taskmanager proxy user 
	 * @param val
	 */
	public void setTaskManagerProxyUserId(String val)
	{
		properties.setProperty(TASK_MGR_PROXY_USER_ID, val);
	}
	
	/**
	 * @return TASK_MGR_PROXY_PWD
	 */
	public String getTaskManagerProxyPwd()
	{
		return getPropertyValue(TASK_MGR_PROXY_PWD);
	}
	
	
	/**
	 * This reads the raw stored string directly and bypasses getPropertyValue.
	 */
	public String getTaskManagerProxyPwdEncrypted() {
		return (String) properties.getProperty(TASK_MGR_PROXY_PWD);
	}
	
	
	
	/**
	 * @param pwd
	 */
	public void setTaskManagerProxyPwd(String pwd) {		
	    setProperty(TASK_MGR_PROXY_PWD, pwd);
	}
	
	/**
	 * get getTeamspaceRecentValue
	 */
	public int getTeamspaceRecentValue()
	{
		return getIntPropertyValue(TEAMSPACES_DISPLAY_RECENT_VALUE);
	}
	
	/**
	 * set getTeamspaceRecentValue
	 * @param val
	 */
	public void setTeamspaceRecentValue(int val)
	{
		// The int is widened to long before it is converted, which gives the same digits: for
		// example, 30 becomes "30".
		properties.setProperty(TEAMSPACES_DISPLAY_RECENT_VALUE, Long.toString(val));
	}
	
	
	/**
	 * Returns the date format property of the repository.
	 * 
	 * @return the date format
	 */
	public String getDateFormat() {
		return (String) properties.getProperty(DATE_FORMAT);
	}
	
	/**
	 * Set the date format property of the repository
	 * 
	 * @param dateFormat the new date format
	 */
	public void setDateFormat(String dateFormat) {
		properties.setProperty(DATE_FORMAT, dateFormat);
	}

	/**
	 * Returns the time format property of the repository.
	 * 
	 * @return the time format
	 */
	public String getTimeFormat() {
		return (String) properties.getProperty(TIME_FORMAT);
	}
	
	/**
	 * Set the time format property of the repository
	 * 
	 * @param timeFormat the new time format
	 */
	public void setTimeFormat(String timeFormat) {
		properties.setProperty(TIME_FORMAT, timeFormat);
	}
	
	/**
	 * Returns the timestamp format property of the repository.
	 * 
	 * @return the timestamp format
	 */
	public String getTimestampFormat() {
		return (String) properties.getProperty(TIMESTAMP_FORMAT);
	}
	
	/**
	 * Set the timestamp format property of the repository
	 * 
	 * @param timestampFormat the new timestamp format
	 */
	public void setTimestampFormat(String timestampFormat) {
		properties.setProperty(TIMESTAMP_FORMAT, timestampFormat);
	}
	
	/**
	 * Returns the maximum download size allowed for this repository.
	 * 
	 * @return The maximum download size
	 */
	public int getMaxDownloadSize() {
		return getIntPropertyValue(MAX_DOWNLOAD_SIZE);
	}
	
	/**
	 * Set the maximum download size.
	 * 
	 * @param maxDownloadSize The new maximum download size
	 */
	public void setMaxDownloadSize(int maxDownloadSize) {
		properties.setProperty(MAX_DOWNLOAD_SIZE, Integer.toString(maxDownloadSize));
	}
	
	/**
	 * Returns the maximum size allowed for retrieving a document into memory for this repository.
	 * 
	 * @return The maximum size
	 */
	public int getMaxInMemoryRetrieveSize() {
		return getIntPropertyValue(MAX_IN_MEMORY_RETRIEVE_SIZE);
	}
	
	/**
	 * Set the maximum size allowed for retrieving a document is memory.
	 * 
	 * @param maxInMemoryRetrieveSize The maximum in-memory retrieve size
	 */
	public void setMaxInMemoryRetrieveSize(int maxInMemoryRetrieveSize) {
		properties.setProperty(MAX_IN_MEMORY_RETRIEVE_SIZE, Integer.toString(maxInMemoryRetrieveSize));
	}
	
	/**
	 * Returns whether addition criteria should be "and"ed with existing search criteria.
	 * 
	 * @return whether the navigator match all switch has been set or not
	 */
	public boolean isMatchAll() {
		return getBooleanPropertyValue(MATCH_ALL);
	}
	
	/**
	 * Set whether addition criteria should be "and"ed with existing search criteria.
	 */
	public void setMatchAll(boolean matchAll) {
		properties.setProperty(MATCH_ALL, Boolean.toString(matchAll));
	}

	/**
	 * Returns the default search type.
	 * 
	 * @return the default search type parameter
	 */
	public String getDefaultSearchType() {
		return (String) properties.getProperty(DEFAULT_SEARCH_TYPE);
	}
	
	/**
	 * Set the default search type.
	 */
	public void setDefaultSearchType(String defaultSearchType) {
		properties.setProperty(DEFAULT_SEARCH_TYPE, defaultSearchType);
	}



	/**
	 * Get the restricted search documents type
	 * 
	 * @return whether documents type in search page is restricted or not
	 */
	public boolean getRestrictedSearchDocumentsType() {
		return getBooleanPropertyValue(RESTRICTED_SEARCH_DOCUMENTS_TYPE);
	}
	
	/**
	 * @param isChecked
	 *            set the restricted search documents type
	 */
	public void setRestrictedSearchDocumentsType(boolean isChecked) {
		properties.setProperty(RESTRICTED_SEARCH_DOCUMENTS_TYPE, Boolean.toString(isChecked));
	}

	/**
	 * Get the restricted search folders type
	 * 
	 * @return whether folders type in search page is restricted or not
	 */
	public boolean getRestrictedSearchFoldersType() {
		return getBooleanPropertyValue(RESTRICTED_SEARCH_FOLDERS_TYPE);
	}
	
	/**
	 * @param isChecked
	 *            set the restricted search folders type
	 */
	public void setRestrictedSearchFoldersType(boolean isChecked) {
		properties.setProperty(RESTRICTED_SEARCH_FOLDERS_TYPE, Boolean.toString(isChecked));
	}
	
	/**
	 * Returns the default search version.
	 * 
	 * @return the default search version parameter
	 */
	public String getDefaultSearchVersion() {
		return (String) properties.getProperty(DEFAULT_SEARCH_VERSION);
	}
	
	/**
	 * Set the default search version
	 */
	public void setDefaultSearchVersion(String defaultSearchVersion) {
		properties.setProperty(DEFAULT_SEARCH_VERSION, defaultSearchVersion);
	}
	
	/**
	 * Returns the all classes search configuration.
	 * 
	 * @return the all classes search type parameter
	 */
	public String getAllClassesSearch() {
		// When the property is absent, this falls back to documentsIncludesNonFolders, which is
		// the same value as the default in defaultsMap.
		return (String) properties.getProperty(ALL_CLASSES_SEARCH,ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS);
	}
	
	/**
	 * Set the all classes search configuration.
	 */
	public void setAllClassesSearch(String allClassesSearch) {
		properties.setProperty(ALL_CLASSES_SEARCH, allClassesSearch);
	}
	

	/**
	 * Returns the port number.
	 * 
	 * @return the port number
	 */
	public String getPortNumber() {
		return getPropertyValue(PORT_NUMBER);
	}
	
	/**
	 * Set the port number
	 */
	public void setPortNumber(String port) {
		properties.setProperty(PORT_NUMBER, port);
	}
	
	/**
	 * Returns the afp2pdf config file name
	 * 
	 * @return the afp2pdf config file name
	 */
	public String getAfp2PdfConfigFile()
	{
		return (String) properties.getProperty(AFP2PD_CONFIG_FILE);		
	}
	
	/**
	 * Set the afp2pdf config file name
	 */
	public void setAfp2PdfConfigFile(String afp2PdfConfigFile) 
	{
		properties.setProperty(AFP2PD_CONFIG_FILE, afp2PdfConfigFile);
	}
	
	/**
	 * Returns the transform config file name
	 * 
	 * @return the transformXML config file name
	 */
	public String getTransformXMLFile()
	{
		return (String) properties.getProperty(XFORM_XML_FILE);		
	}
	
	/**
	 * Set the transform config file name
	 */
	public void setTransformXMLFile(String transformXMLFile) 
	{
		properties.setProperty(XFORM_XML_FILE, transformXMLFile);
	}
	
	/**
	 * Returns the odSSL 
	 * 
	 * @return odSSL
	 */
	public String getODSSL()
	{
		return (String) properties.getProperty(OD_SSL);		
	}
	
	/**
	 * Set the odSSL
	 */
	public void setODSSL(String odSSL) 
	{
		properties.setProperty(OD_SSL, odSSL);
	}

	/**
	 * Returns the odkeyringDBFile
	 * 
	 * @return odkeyringDBFile
	 */
	public String getODKeyringDBFile(){
		 return (String) properties.getProperty(OD_KEYRING_DBFILE);
	}
	
	/**
	 * Set the odKeyringDBFile
	 */
	public void setODKeyringDBFile(String odKeyringDBFile){
		properties.setProperty(OD_KEYRING_DBFILE, odKeyringDBFile);
	}
	
	/**
	 * Returns the odSTASHfile
	 * 
	 * @return odSTASHfile
	 */
	public String getODKeyringStashFile(){
		return (String) properties.getProperty(OD_KEYRING_STASHFILE);
	}
	
	/**
	 * Set the odKeyringStashFile
	 */
	public void setODKeyringStashFile(String odKeyringStashFile){
		properties.setProperty(OD_KEYRING_STASHFILE, odKeyringStashFile);
	}
	
	/**
	 * Returns any custom properties
	 * 
	 * @return customProperties
	 */
	public String getCustomProperties(){
		return (String) properties.getProperty(CUSTOM_PROPS);
	}
	
	/**
	 * Set the customProperties
	 */
	public void setCustomProperties(String customProps){
		properties.setProperty(CUSTOM_PROPS, customProps);
	}
	
	/**
	 * Is the repository valid or not
	 * 
	 * @return valid
	 */
	public boolean isValid() {
		return getBooleanPropertyValue(IS_VALID);
	}

	/**
	 * Set the valid state
	 * 
	 * @param value
	 */
	public void setValid(boolean value) {
		properties.setProperty(IS_VALID, Boolean.toString(value));
	}

	/**
	 * Is the repository ok, but has some warnings?
	 * 
	 * @return warning
	 */
	public boolean isWarning() {
		return getBooleanPropertyValue(IS_WARN);
	}

	/**
	 * Set the warning state
	 * 
	 * @param value
	 */
	public void setWarning(boolean value) {
		properties.setProperty(IS_WARN, Boolean.toString(value));
	}
	
	/**
	 * Returns the engine trace level
	 * 
	 * @return the trace level
	 */
	public int getTraceLevel()
	{
		return getIntPropertyValue(TRACE_LEVEL);
	}
	
	/**
	 * Set the engine trace level
	 */
	public void setTraceLevel(int traceLevel)
	{
		properties.setProperty(TRACE_LEVEL, Integer.toString(traceLevel));
	}
	
	
	/**
	 * Returns the engine trace directory
	 * 
	 * @return the trace directory
	 */
	public String getTraceDir()
	{
		return (String) properties.getProperty(TRACE_DIR);
	}
	
	/**
	 * Set the engine trace directory
	 * 
	 * @param traceDir - the directory to write trace info to
	 */
	public void setTraceDir(String traceDir)
	{
		properties.setProperty(TRACE_DIR, traceDir);
	}
	
	/**
	 * Returns the engine temporary directory
	 * 
	 * @return the temporary directory
	 */
	public String getTempDir()
	{
		return (String) properties.getProperty(TEMP_DIR);
	}
	
	/**
	 * Set the engine temporary directory
	 * 
	 * @param tempDir - the directory to write temp files to
	 */
	public void setTempDir(String tempDir)
	{
		properties.setProperty(TEMP_DIR, tempDir);
	}
	
	/**
	 * Returns the 'Show document location' configuration value.
	 * 
	 * @return showDocLocation
	 */
	public boolean isShowDocLocation()
	{
		return getBooleanPropertyValue(SHOW_DOC_LOCATION);	
	}
	
	/**
	 * Set the 'Show document location' configuration.
	 * 
	 * @param showDocLocation - whether to show the document location
	 */
	public void setShowDocLocation(boolean showDocLocation)
	{
		properties.setProperty(SHOW_DOC_LOCATION, Boolean.toString(showDocLocation));
	}
	
	/**
	 * Returns the engine AFP Conversion setting
	 * 
	 * @return the AFP Conversion setting
	 */
	public String getAfpConversion()
	{
		return (String) properties.getProperty(AFP_CONVERSION);
	}
	
	/**
	 * Set the engine AFP Conversion setting
	 * 
	 * @param afpConversion - the AFP Conversion setting
	 */
	public void setAfpConversion(String afpConversion)
	{
		properties.setProperty(AFP_CONVERSION, afpConversion);
	}

	/**
	 * Returns the engine line Conversion setting
	 * 
	 * @return the line Conversion setting
	 */
	public String getLineConversion()
	{
		return (String) properties.getProperty(LINE_CONVERSION);
	}

	/**
	 * Set the engine Line Conversion setting
	 * 
	 * @param lineConversion - the line Conversion setting
	 */
	public void setLineConversion(String lineConversion)
	{
		properties.setProperty(LINE_CONVERSION, lineConversion);
	}

	/**
	 * Returns the engine max search hits setting
	 * 
	 * @return the Max Hits setting
	 */
	public int getMaxHits()
	{
		return getIntPropertyValue(MAX_HITS);
	}

	/**
	 * Set the engine Max hits setting
	 * 
	 * @param maxHits - the Max Hits setting
	 */
	public void setMaxHits(int maxHits)
	{
		properties.setProperty(MAX_HITS, Integer.toString(maxHits));
	}
	
	/**
	 * Returns the folder search expression
	 * 
	 * @return the folder search expression
	 */
	public String getFolderSearchExpression(){
		return (String) properties.getProperty(FOLDER_SEARCH_EXPRESSION);
	}
	
	/**
	 * Set the folder search expression
	 * 
	 * @param folderSearchExpression search expression
	 */
	public void setFolderSearchExpression(String folderSearchExpression){
		properties.setProperty(FOLDER_SEARCH_EXPRESSION, folderSearchExpression);
	}
	
	/**
	 * Returns the statusDocNotes value
	 * 
	 * @return statusDocNotes
	 */
	public boolean getStatusDocNotes(){
		return getBooleanPropertyValue(STATUS_DOC_NOTES);
	}

	/**
	 * Returns the statusDocHold value
	 * 
	 * @return statusDocHold
	 */
	public boolean getStatusDocHold(){
		return getBooleanPropertyValue(STATUS_DOC_HOLD);
	}	

	/**
	 * Returns the statusDocCheckedOut value
	 * 
	 * @return statusDocCheckedOut
	 */
	public boolean getStatusDocCheckedOut(){
		return getBooleanPropertyValue(STATUS_DOC_CHECKED_OUT);
	}
	
	/**
	 * Returns the statusDocFavorite value
	 * 
	 * @return statusDocFavorite
	 */
	public boolean getStatusDocFavorite(){
		return getBooleanPropertyValue(STATUS_DOC_FAVORITE);
	}

	/**
	 * Returns the statusDocBookmarks value
	 * 
	 * @return statusDocBookmarks
	 */
	public boolean getStatusDocBookmarks(){
		return getBooleanPropertyValue(STATUS_DOC_BOOKMARKS);
	}

	/**
	 * Returns the statusDocDeclaredRecord value
	 * 
	 * @return statusDocDeclaredRecord
	 */
	public boolean getStatusDocDeclaredRecord(){
		return getBooleanPropertyValue(STATUS_DOC_DECLARED_RECORD);
	}
	
	/**
	 * Returns the statusDocMinorVersions value
	 * 
	 * @return statusDocMinorVersions
	 */
	public boolean getStatusDocMinorVersions(){
		return getBooleanPropertyValue(STATUS_DOC_MINOR_VERSIONS);
	}
	
	/**
	 * Returns the statusDocCompoundDocument value
	 * 
	 * @return statusDocCompoundDocument
	 */
	public boolean getStatusDocCompoundDocument(){
		return getBooleanPropertyValue(STATUS_DOC_COMPOUND_DOCUMENT);
	}
	
	/**
	 * Returns the statusWorkItemCheckedOut value
	 * 
	 * @return statusWorkItemCheckedOut
	 */
	public boolean getStatusWorkItemCheckedOut(){
		return getBooleanPropertyValue(STATUS_WORK_ITEM_CHECKED_OUT);
	}
	
	/**
	 * Returns the statusWorkItemLocked value
	 * 
	 * @return statusWorkItemLocked
	 */
	public boolean getStatusWorkItemLocked(){
		return getBooleanPropertyValue(STATUS_WORK_ITEM_LOCKED);
	}	
	
	/**
	 * Returns the statusWorkItemSuspended value
	 * 
	 * @return statusWorkItemSuspended
	 */
	public boolean getStatusWorkItemSuspended(){
		return getBooleanPropertyValue(STATUS_WORK_ITEM_SUSPENDED);
	}
	
	/**
	 * Returns the statusWorkItemDeadline value
	 * 
	 * @return statusWorkItemDeadline
	 */
	public boolean getStatusWorkItemDeadline(){
		return getBooleanPropertyValue(STATUS_WORK_ITEM_DEADLINE);
	}
	
	/**
	 * Number of max allowed cabinets for the repository
	 * @return the maxCabinets
	 */
	public int getMaxCabinets()
	{
		// This value is kept in a field rather than in properties, so defaults, getDataType and
		// the property-based accessors do not cover it.
		return maxCabinets;
	}

	/**
	 * @param maxCabinets the maxCabinets to set
	 */
	public void setMaxCabinets(int maxCabinets)
	{
		this.maxCabinets = maxCabinets;
	}
	
	/**
	 * @return the ODConfigInfo object that has information about the OD Server
	 */
	public ODConfig getODConfig(HttpServletRequest request) throws Exception
	{			
		// retrieve the ODLoginConfig for this repository
		ODLoginConfig odLoginConfig = GlobalConfigHelper.getConfigInterface().getConfiguration(ODLoginConfig.class, this.getIdPrefix(), this.getObjectId());
		return odLoginConfig.getODConfig(request);
	}

	/**
	 * Returns the protocol of the repository.
	 * @return the protocol
	 */
	public String getProtocol()
	{
		return (String) properties.getProperty(PROTOCOL);
	}

	/**
	 * Set the protocol property of the repository
	 */
	public void setProtocol(String protocol) 
	{
		properties.setProperty(PROTOCOL, protocol);
	}	

	
	public String getDomainId() {
		return (String) properties.getProperty(DOMAIN_ID);
	}
	
	/**
	 * Set the domain property of the repository
	 * @param domainId
	 */
	public void setDomainId(String domainId) {
		setProperty(DOMAIN_ID, domainId);
	}	
	
	/**
	 * Returns the object store of the repository.
	 * @return the object store
	 */
	public String getObjectStore()
	{
		return (String) properties.getProperty(OBJECT_STORE);
	}

	/**
	 * Set the object store property of the repository
	 */
	public void setObjectStore(String objectStore) 
	{
		properties.setProperty(OBJECT_STORE, objectStore);
	}	
	
	/**
	 * Get the object store display name property of the repository
	 */
	public String getObjectStoreDisplayName() 
	{
		return (String) properties.getProperty(OBJECT_STORE_DISPLAY_NAME);
	}	
	
	/**
	 * Set the object store display name property of the repository
	 */
	public void setObjectStoreDisplayName(String objectStore) 
	{
		properties.setProperty(OBJECT_STORE_DISPLAY_NAME, objectStore);
	}	
	
	/**
	 * Returns the connection point to an object store.
	 * 
	 * @return the connection point.
	 */
	public String getConnectionPoint() {
		return (String) properties.getProperty(CONNECTION_POINT);
	}
	
	/**
	 * Set the connection point.
	 * 
	 * @param connectionPoint
	 *            the value of the Connection
	 */
	public void setConnectionPoint(String connectionPoint) {
		properties.setProperty(CONNECTION_POINT, connectionPoint);
	}
	
	/**
	 * Returns The ID that uniquely identifies a repository in a CMIS service.
	 * 
	 * @return CMISRepositoryID.
	 */
	public String getCmisRepositoryID() {
		return (String) properties.getProperty(CMIS_REPOSITORY_ID);
	}
	
	/**
	 * Set the ID that uniquely identifies a repository in a CMIS service.
	 * 
	 * @param cmisRepositoryID
	 *            the value of the cmis repositoryID
	 */
	public void setCmisRepositoryID(String cmisRepositoryID) {
		properties.setProperty(CMIS_REPOSITORY_ID, cmisRepositoryID);
	}
	
	/**
	 * Returns The ID cmisBinding Type
	 * 
	 * @return CMIS Binding Type.
	 */
	public String getCmisBindingType() {
		return (String) properties.getProperty(CMIS_BINDING_TYPE);
	}
	
	/**
	 * Set the cmisBinding Type
	 * 
	 * @param cmisBindingType
	 *            the value of the CMIS Binding Type
	 */
	public void setCmisBindingType(String cmisBindingType) {
		properties.setProperty(CMIS_BINDING_TYPE, cmisBindingType);
	}
	
	/**
	 * Indicate whether use Gzip encoding to post requests to the server.
	 * 
	 * @return useGzipEncoding.
	 */
	public String getUseGzipEncoding() {
		return (String) properties.getProperty(USE_GZIP_ENCODING);
	}
	
	/**
	 * Set the useGzipEncoding
	 * 
	 * @param useGzipEncoding
	 *            the value of the GzipEncoding
	 */
	public void setUseGzipEncoding(String useGzipEncoding) {
		properties.setProperty(USE_GZIP_ENCODING, useGzipEncoding);
	}
	
	/**
	 * Returns if the new Edocs documents added to the repository is an major version
	 */
	public Boolean getAddAsMajorVersion()	
	{
		// The primitive result is boxed, so this never returns null.
		return (Boolean)getBooleanPropertyValue(ADD_AS_MAJOR_VERSION);
	}
	
	/**
	 * Set whether the new Edocs documents added to the repository is an major version 
	 * @param addAsMajorVersion
	 */
	public void setAddAsMajorVersion(Boolean addAsMajorVersion)
	{
		properties.setProperty(ADD_AS_MAJOR_VERSION, Boolean.toString(addAsMajorVersion));
	}
	
	/**
	 * Returns if CheckIn the document should be major version
	 */
	public Boolean getCheckinAsMajorVersion()
	{
		// The primitive result is boxed, so this never returns null.
		return (Boolean)getBooleanPropertyValue(CHECKIN_AS_MAJOR_VERSION);
	}
	
	/**
	 * Set whether the new Edocs documents checked back in to the repository is an major version 
	 * @param checkinAsMajorVersion
	 */
	public void setCheckinAsMajorVersion(Boolean checkinAsMajorVersion)
	{
		properties.setProperty(CHECKIN_AS_MAJOR_VERSION, Boolean.toString(checkinAsMajorVersion));
	}
	
	/**
	 * Returns whether the workflow definitions will be included when doing export/import or not.
	 * 
	 * @return whether the workflow definitions will be included when doing export/import
	 */
	public Boolean getIncludeWorkflowDefinition() {
		// The primitive result is boxed, so this never returns null.
		return (Boolean) getBooleanPropertyValue(INCLUDE_WORKFLOW_DEFINITION);
	}
	
	/**
	 * Set whether the workflow definitions will be included when doing export/import
	 */
	public void setIncludeWorkflowDefinition(Boolean includeWorkflowDefinition) {
		properties.setProperty(INCLUDE_WORKFLOW_DEFINITION, Boolean.toString(includeWorkflowDefinition));
	}
	
	/**
	 * Returns whether the form and template will be included when doing export/import or not.
	 * 
	 * @return whether the form and template will be included when doing export/import
	 */
	public Boolean getIncludeFormTemplate() {
		// The primitive result is boxed, so this never returns null.
		return (Boolean) getBooleanPropertyValue(INCLUDE_FORM_TEMPLATE);
	}
	
	/**
	 * Set whether the form and template will be included when doing export/import
	 */
	public void setIncludeFormTemplate(Boolean includeFormTemplate) {
		properties.setProperty(INCLUDE_FORM_TEMPLATE, Boolean.toString(includeFormTemplate));
	}

	/**
	 * Returns annotation security id.
	 * 
	 * @return the annotation security id
	 */
	public String getAnnotationSecurity() {
		return (String) properties.getProperty(ANNOTATION_SECURITY);
	}

	/**
	 * Set the annotationSecurity.
	 * 
	 */
	public void setAnnotationSecurity(String annotationSecurity) {
		properties.setProperty(ANNOTATION_SECURITY, annotationSecurity);
	}
	
	
	/**
	 * Returns the doc name property of the repository.
	 * 
	 * @return the doc name property, which refers to an attribute of a document
	 */
	public String getDocNameProperty() {
		return (String) properties.getProperty(DOC_NAME_PROPERTY);
	}
	
	/**
	 * Set the doc name property of the repository
	 */
	public void setDocNameProperty(String docNameProp) {
		properties.setProperty(DOC_NAME_PROPERTY, docNameProp);
	}
	
	/**
	 * Returns the folder name property of the repository.
	 * 
	 * @return the folder name property, which refers to an attribute of a folder
	 */
	public String getFolderNameProperty() {
		return (String) properties.getProperty(FOLDER_NAME_PROPERTY);
	}
	
	/**
	 * Set the folder name property of the repository
	 */
	public void setFolderNameProperty(String folderNameProp) {
		properties.setProperty(FOLDER_NAME_PROPERTY, folderNameProp);
	}
	
	/**
	 * Returns the document system properties of the repository.
	 * 
	 * @return the document system properties
	 */
	public String[] getDocumentSystemProperties() {
		// The stored property is a single string, converted here to an array and back in the
		// setter with arrayToString.
		return stringToArray(properties.getProperty(DOCUMENT_SYSTEM_PROPERTIES));
	}
	
	/**
	 * Set the document system properties of the repository
	 */
	public void setDocumentSystemProperties(String[] documentSystemProps) {
		properties.setProperty(DOCUMENT_SYSTEM_PROPERTIES, arrayToString(documentSystemProps));
	}
	
	/**
	 * Returns the folder system properties of the repository.
	 * 
	 * @return the folder system properties
	 */
	public String[] getFolderSystemProperties() {
		return stringToArray(properties.getProperty(FOLDER_SYSTEM_PROPERTIES));
	}
	
	/**
	 * Set the folder system properties of the repository
	 */
	public void setFolderSystemProperties(String[] folderSystemProps) {
		properties.setProperty(FOLDER_SYSTEM_PROPERTIES, arrayToString(folderSystemProps));
	}
	
	/**
	 * Returns the default columns of folder system properties of the repository.
	 * 
	 * @return the default columns of folder system properties
	 */
	public String[] getFolderDefaultColumns() {
		return stringToArray(properties.getProperty(FOLDER_DEF_COLS));
	}
	
	/**
	 * Set the default columns of folder system properties of the repository
	 */
	public void setFolderDefaultColumns(String[] folderDefCols) {
		properties.setProperty(FOLDER_DEF_COLS, arrayToString(folderDefCols));
	}
	
	/**
	 * Returns the default columns of folder magazine view of the repository.
	 * 
	 * @return the default columns of folder magazine view
	 */
	public String[] getFolderMagazineDefaultColumns() {
		return stringToArray(properties.getProperty(FOLDER_MAGAZINE_DEF_COLS));
	}
	
	/**
	 * Set the default columns of folder magazine view of the repository
	 */
	public void setFolderMagazineDefaultColumns(String[] folderDefCols) {
		properties.setProperty(FOLDER_MAGAZINE_DEF_COLS, arrayToString(folderDefCols));
	}
	
	/**
	 * Returns the default columns of search magazine view of the repository.
	 * 
	 * @return the default columns of search magazine view
	 */
	public String[] getSearchMagazineDefaultColumns() {
		return stringToArray(properties.getProperty(SEARCH_MAGAZINE_DEF_COLS));
	}
	
	/**
	 * Set the default columns of search magazine view of the repository
	 */
	public void setSearchMagazineDefaultColumns(String[] defCols) {
		properties.setProperty(SEARCH_MAGAZINE_DEF_COLS, arrayToString(defCols));
	}
	
	/**
	 * Returns the default columns of search system properties of the repository.
	 * 
	 * @return the default columns of search system properties
	 */
	public String[] getSearchDefaultColumns() {
		return stringToArray(properties.getProperty(SEARCH_DEF_COLS));
	}
	
	/**
	 * Set the default columns of search system properties of the repository
	 */
	public void setSearchDefaultColumns(String[] searchDefCols) {
		properties.setProperty(SEARCH_DEF_COLS, arrayToString(searchDefCols));
	}
	
	/**
	 * Returns the filtered operators of the repository.
	 * 
	 * @param operatorType the operator type
	 * @return the filtered operators
	 */
	public String[] getSearchFilteredOperators(String operatorType) {
		// operatorType is used directly as the key, for example "stringOp". Valid keys are listed
		// in SEARCH_FILTERED_OPERATORS_TYPES.
		return stringToArray(properties.getProperty(operatorType));
	}
	
	/**
	 * Set the filtered operation types of search of the repository
	 */
	public void setSearchFilteredOperators(String operatorType, String[] operators) {
		properties.setProperty(operatorType, arrayToString(operators));
	}
	
	/**
	 * Returns the displayed operators of the repository.
	 * 
	 * @param operatorType the operator type
	 * @return the displayed operators
	 */
	public String[] getSearchDisplayedOperators(String operatorType) {
		// Displayed operators are stored under "search_" plus the operator type. For example,
		// "stringOp" is stored under "search_stringOp".
		return stringToArray(properties.getProperty("search_" + operatorType));
	}
	
	/**
	 * Set the displayed operation types of search of the repository
	 */
	public void setSearchDisplayedOperators(String operatorType, String[] operators) {
		properties.setProperty("search_" + operatorType, arrayToString(operators));
	}
	
	/**
	 * Returns whether to show the hidden properties in search for CM repositories
	 */
	public Boolean getSearchShowHiddenProperties() {		
		String str = (String) properties.getProperty(SEARCH_SHOW_HIDDEN_PROPERTIES);
		// The raw string is checked first, so an absent property gives null rather than false.
		// Callers can then tell "unset" apart from an explicit false.
		return (str!=null)?Boolean.valueOf(getBooleanPropertyValue(SEARCH_SHOW_HIDDEN_PROPERTIES)):null;
	}
	
	/**
	 * Set whether to show the hidden properties in search for CM repositories
	 */
	public void setSearchShowHiddenProperties(Boolean searchShowHiddenProperties) {		
		properties.setProperty(SEARCH_SHOW_HIDDEN_PROPERTIES, searchShowHiddenProperties!=null?searchShowHiddenProperties.toString():null);
	}
	
	/**
	 * Returns the document search filtered properties of the repository.
	 * 
	 * @return the document search filtered properties to display in the search results
	 */
	public String[] getSearchFilteredDocumentProperties() {
		return stringToArray(properties.getProperty(SEARCH_FILTERED_DOCUMENT_PROPERTIES));
	}
	
	/**
	 * Set the document search filtered properties of the repository
	 */
	public void setSearchFilteredDocumentProperties(String[] searchFilteredProperties) {
		properties.setProperty(SEARCH_FILTERED_DOCUMENT_PROPERTIES, arrayToString(searchFilteredProperties));
	}
	
	/**
	 * Returns the folder search filtered properties of the repository.
	 * 
	 * @return the folder search properties to display in the search results
	 */
	public String[] getSearchFilteredFolderProperties() {
		return stringToArray(properties.getProperty(SEARCH_FILTERED_FOLDER_PROPERTIES));
	}
	
	/**
	 * Set the folder search filtered properties of the repository
	 */
	public void setSearchFilteredFolderProperties(String[] searchFilteredProperties) {
		properties.setProperty(SEARCH_FILTERED_FOLDER_PROPERTIES, arrayToString(searchFilteredProperties));
	}
	
	/**
	 * Returns whether download to daeja direct retrieve is enabled for P8 repositories
	 * @return whether download to daeja direct retrieve is enabled for P8 repositories
	 */
	public boolean isDirectRetrieveEnabled()
	{	
		return getBooleanPropertyValue(DIRECT_RETRIEVE_ENABLED);
	}
	
	/**
	 * Sets whether download to daeja direct retrieve is enabled for P8 repositories
	 */
	public void setDirectRetrieveEnabled(boolean directRetrieveEnabled)
	{
		properties.setProperty(DIRECT_RETRIEVE_ENABLED, Boolean.toString(directRetrieveEnabled));
	}
	
	/**
	 * This is true only when the property holds a non-empty string. It lets callers tell an
	 * explicit setting apart from the default false of isViewAllowEditInDaejaEnabled.
	 */
	public boolean isViewAllowEditInDaejaEnabledSet(){
	    String value = getPropertyValue(VIEW_ALLOW_EIDT_IN_DAEJA_ENABLED);
	    return (value!=null && !value.isEmpty());
	}
	
	/**
	 * Returns whether edit document in Daeja Viewer is enabled for P8 repositories
	 * @return whether edit document in Daeja Viewer is enabled for P8 repositories
	 */
	public boolean isViewAllowEditInDaejaEnabled()
	{	
		return getBooleanPropertyValue(VIEW_ALLOW_EIDT_IN_DAEJA_ENABLED);
	}
	
	/**
	 * Sets whether edit document in Daeja Viewer is enabled for P8 repositories
	 */
	public void setViewAllowEditInDaejaEnabled(boolean viewAllowEditInDaejaEnabled)
	{
		properties.setProperty (VIEW_ALLOW_EIDT_IN_DAEJA_ENABLED, Boolean.toString(viewAllowEditInDaejaEnabled));
	}
	
	/**
	 * Returns whether work list action list is enabled for P8 repositories
	 * @return whether work list action list is enabled for P8 repositories
	 */
	public boolean isActionListEnabled()
	{	
		return getBooleanPropertyValue(ACTION_LIST_ENABLED);
	}
	
	/**
	 * Sets whether work list action list is enabled for P8 repositories
	 */
	public void setActionListEnabled(boolean actionListEnabled)
	{
		properties.setProperty(ACTION_LIST_ENABLED, Boolean.toString(actionListEnabled));
	}
	
	/**
	 * Returns whether the work list count is enabled or not.
	 * 
	 * @return whether the work list count is enabled or not
	 */
	public boolean isWorklistCountEnabled() {
		return getBooleanPropertyValue(WORKLIST_COUNT_ENABLED);
	}
	
	/**
	 * Sets whether the work list count is enabled or not.
	 */
	public void setWorklistCountEnabled(boolean worklistCountEnabled) {
		properties.setProperty(WORKLIST_COUNT_ENABLED, Boolean.toString(worklistCountEnabled));
	}
	
	/**
	 * Returns whether use default worklist grouping order or not.
	 * 
	 * @return whether use default worklist grouping order or not.
	 */
	public boolean isUseDefaultWorklistGroupingOrder() {
		return getBooleanPropertyValue(USE_DEFAULT_WORKLIST_GROUPING_ORDER);
	}
	
	/**
	 * Sets whether use default worklist grouping order or not.
	 */
	public void setUseDefaultWorklistGroupingOrder(boolean useDefaultWorklistGroupingOrder){
		properties.setProperty(USE_DEFAULT_WORKLIST_GROUPING_ORDER, Boolean.toString(useDefaultWorklistGroupingOrder));
	}
	
	/**
	 * Returns whether uses checked-out part file name or not.
	 * 
	 * @return whether uses checked-out part file name or not
	 */
	public boolean isUsePartFileName() {
		return getBooleanPropertyValue(USE_PART_FILE_NAME);
	}
	
	/**
	 * Sets whether uses checked-out part file name or not.
	 */
	public void setUsePartFileName(boolean usePartFileName) {
		
		properties.setProperty(USE_PART_FILE_NAME, Boolean.toString(usePartFileName));

	}
	
	/**
	 * Returns whether only subclasses of document item type is displayed or not. 
	 * @return docModelOnlyEnabled
	 */
	public boolean isDocModelOnlyEnabled()
	{	
		return getBooleanPropertyValue(DOC_MODEL_ONLY_ENABLED);
	}
	
	/**
	 * Sets whether only subclasses of document item type is displayed or not
	 * @param docModelOnlyEnabled
	 */
	public void setDocModelOnlyEnabled(boolean docModelOnlyEnabled)
	{
		properties.setProperty(DOC_MODEL_ONLY_ENABLED, Boolean.toString(docModelOnlyEnabled));
	}
	

	/**
	 * Returns true if SSO is used for the login.
	 * 
	 * @return the use SSO flag
	 */
	public boolean getUseSSO() {
		return getBooleanPropertyValue(USE_SSO);
	}

	/**
	 * Set whether SSO should be used for the login
	 */
	public void setUseSSO(boolean useSSO) {
		properties.setProperty(USE_SSO, Boolean.toString(useSSO));
	}

	/**
	 * Returns true if anonymous access is enabled
	 * 
	 * @return the anonymous access flag
	 */
	public boolean getAnonymousAccessEnabled() {
		return getBooleanPropertyValue(ANONYMOUS_ACCESS_ENABLED);
	}

	/**
	 * Set whether anonymous access is enabled
	 */
	public void setAnonymousAccessEnabled(boolean anonymousAccessEnabled) {
		properties.setProperty(ANONYMOUS_ACCESS_ENABLED, Boolean.toString(anonymousAccessEnabled));
	}

	/**
	 * Returns true if unified cross-repository searches should be enabled
	 * 
	 * @return the unified searches flag
	 */
	public boolean isUnifiedSearchesEnabled() {
		return getBooleanPropertyValue(UNIFIED_SEARCHES_ENABLED);
	}

	/**
	 * Set whether unified cross-repository searches should be enabled
	 */
	public void setUnifiedSearchesEnabled(boolean unifiedSearchesEnabled) {
		properties.setProperty(UNIFIED_SEARCHES_ENABLED, Boolean.toString(unifiedSearchesEnabled));
	}
	
	
	/**
	 * Retrieve the maximum number of search results
	 * @return maxResults
	 */
	public int getMaxResults(){
		return getIntPropertyValue(SEARCH_MAX_RESULTS);
	}
	
	/**
	 * Set the maximum number of search results
	 * @param maxResults
	 */
	public void setMaxResults(int maxResults){
		properties.setProperty(SEARCH_MAX_RESULTS, Integer.toString(maxResults));
	}
	
	/**
	 * Retrieve the maximum number of simple search results
	 * @return maxResults
	 */
	public int getSimpleSearchMaxResults(){
		return getIntPropertyValue(SIMPLE_SEARCH_MAX_RESULTS);
	}
	
	/**
	 * Set the maximum number of simple search results
	 * @param maxResults
	 */
	public void setSimpleSearchMaxResults(int maxResults){
		properties.setProperty(SIMPLE_SEARCH_MAX_RESULTS, Integer.toString(maxResults));
	}
	
	/**
	 * Get Time out in seconds
	 * @return timeout
	 */
	public int getTimeoutInSeconds()
	{
		// An existing cm configuration migrated from a version below 2 holds 0 here rather than
		// the default of 60.
		return getIntPropertyValue(TIMEOUT_IN_SECONDS);
	}

	/**
	 * set time out in seconds
	 * @param timeoutInSeconds
	 */
	public void setTimeoutInSeconds(int timeoutInSeconds)
	{
		properties.setProperty(TIMEOUT_IN_SECONDS, Integer.toString(timeoutInSeconds));
	}

	 /**
     * Returns the filenet root search folder id.
     * 
     * @return folder id.
     */
	public String getRootFolderId() {
		return (String) properties.getProperty(ROOT_FOLDER_ID);
	}
	
	 /**
	  * Set the root search folder id.
	  */
	public void setRootFolderId(String rootFolderId) {
		properties.setProperty(ROOT_FOLDER_ID, rootFolderId);
		
	}
	
	 /**
     * Returns true if folder capability is enabled false otherwise.
     * 
     * @return FolderingEnabled.
     */
	public String getFolderingEnabled() {
		return (String) properties.getProperty(FOLDERING_ENABLED);
	}
	
	 /**
     * Set true enable folder capability false otherwise.
     * 
     * @param folderingEnabled
     */
	public void setFolderingEnabled(String folderingEnabled) {
		properties.setProperty(FOLDERING_ENABLED, folderingEnabled);
	}
	
	
	/**
	 * Get Language Codes specified in the admin tool.
	 * @return the language codes.
	 */
	public String getLanguageCodes(){
		return (String) properties.getProperty(LANGUAGE_CODES);
	}
	
	/**
	 * Set Language Codes specified in the admin tool.
	 * @param languageCodes - the language codes
	 */
	public void setLanguageCodes(String languageCodes){
		properties.setProperty(LANGUAGE_CODES, languageCodes);
	}
	
	/**
	 * Returns the maximum number of item types allowed for this repository.
	 * @return the maxItemTypes
	 */
	public int getMaxItemTypes() {
		return getIntPropertyValue(MAX_ITEM_TYPES);
	}

	/**
	 * @param maxItemTypes the maxItemTypes to set
	 */
	public void setMaxItemTypes(int maxItemTypes) {
		properties.setProperty(MAX_ITEM_TYPES, String.valueOf(maxItemTypes));
	}

	/**
	 * Returns maximum number of worklists allowed for this repository.
	 * @return the maxWorklists
	 */
	public int getMaxWorklists() {
		return getIntPropertyValue(MAX_WORKLISTS);
	}

	/**
	 * Sets maximum number of worklists allowed for this repository.
	 * @param maxWorklists the maxWorklists to set
	 */
	public void setMaxWorklists(int maxWorklists) {
		properties.setProperty(MAX_WORKLISTS, String.valueOf(maxWorklists));
	}

	/**
	 * @return the updateStorageCollection
	 */
	public boolean getUpdateStorageCollection() {
		return getBooleanPropertyValue(UPDATE_STORAGE_COLLECTION);
	}

	/**
	 * @param updateStorageCollection the updateStorageCollection to set
	 */
	public void setUpdateStorageCollection(boolean updateStorageCollection) {
		properties.setProperty(UPDATE_STORAGE_COLLECTION, String.valueOf(updateStorageCollection));
	}
	
	/**
	 * @return the keepInAutoFolder
	 */
	public boolean getKeepInAutoFolder() {
		return getBooleanPropertyValue(KEEP_IN_AUTO_FOLDER);
	}

	/**
	 * @param keepInAutoFolder the keepInAutoFolder to set
	 */
	public void setKeepInAutoFolder(boolean keepInAutoFolder) {
		properties.setProperty(KEEP_IN_AUTO_FOLDER, String.valueOf(keepInAutoFolder));
	}
	
	/**
	 * @return IncludeMIMETypesInSearchResults
	 */
	public boolean getIncludeMIMETypesInSearchResults() {
		return getBooleanPropertyValue(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS);
	}
	
	/**
	 * @param includeMIMETypesInSearchResults: if mime type properties are included in search result if it's set on true
	 */
	public void setIncludeMIMETypesInSearchResults(boolean includeMIMETypesInSearchResults) {
		properties.setProperty(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS, String.valueOf(includeMIMETypesInSearchResults));
	}
	
	/**
	 * This returns null if the stored password cannot be decrypted. The failure is logged.
	 */
	@Deprecated
	public String getSSOPassword() {
		String clearTextPassword = null;
		try
		{
			clearTextPassword = PasswordEncrypter.decrypt(getTenantId(), (String) properties.getProperty(OD_SSO_PASSWD));
		}
		catch(Exception e)
		{
			AdminLogger.logError(RepositoryConfig.class, "getSSOPassword", "unexpected error", e);
		}
		return clearTextPassword;
	}
	
	/**
	 * The password is encrypted before it is stored. If encryption fails, the error is logged and
	 * the previously stored password is kept.
	 */
	@Deprecated
	public void setSSOPassword(String ssoPasswd) {
		String encryptedPassword = null;
		
		try
		{
			encryptedPassword = PasswordEncrypter.encrypt(getTenantId(), ssoPasswd);			
			properties.setProperty(OD_SSO_PASSWD, encryptedPassword);
		}
		catch(Exception e)
		{
			AdminLogger.logError(RepositoryConfig.class, "setSSOPassword", "unexpected error", e);
		}
	}

	public Collection getList(String key, String idPrefix,
			HttpServletRequest request) {
		// Only the properties-mapping list type is supported, and any other key returns null.
		if (key.equals(PROPERTIES_MAPPING_LIST_TYPE))
			return getPropertiesMappingList(idPrefix);
		else
			return null;
	}
	
	/**
	 * Return a collection of edit service category config objects for all the categories for this repository.
	 */
	public Collection<EditServiceCategoryConfig> getEditServiceCategoryList(String idPrefix) {
		return getEditServiceCategoryList(idPrefix, getEditServiceCategories());
	}
	
	/**
	 * Categories whose name is null or empty are left out. The result follows the iteration order
	 * of the map returned by getMap.
	 */
	public Collection<EditServiceCategoryConfig> getEditServiceCategoryList(String idPrefix, String[] ids) {
		Collection<EditServiceCategoryConfig> result = new ArrayList<EditServiceCategoryConfig>();
		Map<String, EditServiceCategoryConfig> categoryMap = getMap(EditServiceCategoryConfig.class, idPrefix, ids, false);
		for(String key: categoryMap.keySet()) {
			EditServiceCategoryConfig value = categoryMap.get(key);
			if(value.getName() != null && value.getName().length() > 0) {
				result.add(value);
			}
		}			
		return result;
	}	
	
	/**
	 * Get the edit service categories array.
	 * @return the edit service categories array.
	 */
	public String[] getEditServiceCategories() {
		return stringToArray(properties.getProperty(EDIT_SERVICE_CATEGORIES));
	}
	
	/**
	 * Set the edit service categories array.
	 */
	public void setEditServiceCategories(String[] props) {
		setProperty(EDIT_SERVICE_CATEGORIES, arrayToString(props));
	}
	
	/**
	 * Return a collection of PropertyMappingConfig objects for all the property mappings for this repository.
	 */
	public Collection<PropertyMappingConfig> getPropertiesMappingList(String idPrefix) {
		return getPropertiesMappingList(idPrefix, getPropertiesMapping());
	}

	/**
	 * Return a collection of PropertyMappingConfig objects for the properties mappings specified through the ids array
	 * for this repository.
	 */
	public Collection<PropertyMappingConfig> getPropertiesMappingList(String idPrefix, String[] ids) {
		// This returns the values view of the map that getMap builds.
		return getMap(PropertyMappingConfig.class, idPrefix, ids, false).values();
	}

	/**
	 * Get the array of properties mapping.
	 */
	public String[] getPropertiesMapping() {
		return stringToArray(properties.getProperty(PROPERTIES_MAPPING));
	}
	
	/**
	 * Set the array of properties mapping.
	 */
	public void setPropertiesMapping(String[] props) {
		setProperty(PROPERTIES_MAPPING, arrayToString(props));
	}

	/**
	 * Get the default class for emails.
	 * @return: the default filenet class for emails.
	 */
	public String getDefaultEmailClassForAdd() {
		return properties.getProperty(DEFAULT_EMAIL_CLASS_FOR_ADD);
	}
	
	/**
	 * Set the default class for emails.
	 * @param: value: the default filenet class for emails to set.
	 */
	public void setDefaultEmailClassForAdd(String value) {
		properties.setProperty(DEFAULT_EMAIL_CLASS_FOR_ADD, value);
	}
	
	public String getConnectionsAnonymousUserId() {
		String result = null;
		// The configured value is chosen in this order. A stored UserGroupConfig supplies its
		// object ID, and a stored String is returned as it is. If neither is present, the value
		// comes from the older conAnonymousUserId property.
		Object obj = properties.get(CONNECTIONS_ANONYMOUS_USER_OBJ);
		if(obj instanceof UserGroupConfig) {
			result = ((UserGroupConfig) obj).getObjectId();
		} else if(obj instanceof String) {
			result = (String) obj;
		} else {
			result = (String) properties.getProperty(CONNECTIONS_ANONYMOUS_USER_ID);
		}
		return result;
	}
	
	/**
	 * 
	 * @param userGroupConfig UserGroupConfig: null if the anonymous user will be read 
	 * from the old CONNECTIONS_ANONYMOUS_USER_ID property.
	 */
	public void setConnectionsAnonymousUser(UserGroupConfig userGroupConfig) {
		// Passing null removes the object entry, so getConnectionsAnonymousUserId falls back to
		// the conAnonymousUserId property.
		if(userGroupConfig != null) {
			properties.put(CONNECTIONS_ANONYMOUS_USER_OBJ, userGroupConfig);
		} else {
			properties.remove(CONNECTIONS_ANONYMOUS_USER_OBJ);
		}
	}
	
	public String[] getConnectionsActivityStreamIgnoreUserIds() {		
		return stringToArray(properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS));
	}
	
	public String[] getConnectionsActivityStreamIgnoreGroupIds() {
		return stringToArray(properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS));
	}
		
	/**
	 * The JSON array and the ID string derived from it are always set or removed together. This
	 * keeps the object form and the ID form of the ignore list consistent.
	 */
	public void setConnectionsActivityStreamIgnoreUserObjs(JSONArray val) {	
		if(val == null) {
			properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS);
			properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS);
		} else {
			properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS, val);		
			properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS, getUserIdsFromObjs(val));	
		}
	}
	
	public void setConnectionsActivityStreamIgnoreGroupObjs(JSONArray val) {	
		if(val == null) {
			properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS);	
			properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS);	
		} else {
			properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS, val);			
			properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS, getUserIdsFromObjs(val));	
		}
	}
	
	/**
	 * String elements are taken as they are, and JSONObject elements add the value of their
	 * "id" field. Elements of any other type are skipped. The ids are joined through
	 * arrayToString, so stringToArray gives them back one by one.
	 */
	private String getUserIdsFromObjs(JSONArray val) {
		ArrayList<String> result = new ArrayList<String>();
		for(Object obj : val){
			if(obj instanceof String) {
				result.add((String)obj);
			} else if(obj instanceof JSONObject) {
				JSONObject jobj = (JSONObject) obj;
				result.add((String)jobj.get("id"));
			}
		}
		return arrayToString(result);
	}
	
	public String[] getConnectionsGlobalAdminUserIds() {
		return stringToArray(properties.getProperty(CONNECTIONS_GLOBAL_ADMIN_USER_IDS));
	}
	
	public String[] getConnectionsGlobalAdminGroupIds() {
		return stringToArray(properties.getProperty(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS));
	}
		
	/**
	 * The JSON array and the ID string derived from it are always set or removed together.
	 */
	public void setConnectionsGlobalAdminUserObjs(JSONArray val) {
		if(val == null) {
			properties.remove(CONNECTIONS_GLOBAL_ADMIN_USER_OBJS);
			properties.remove(CONNECTIONS_GLOBAL_ADMIN_USER_IDS);
		} else {
			properties.put(CONNECTIONS_GLOBAL_ADMIN_USER_OBJS, val);		
			properties.put(CONNECTIONS_GLOBAL_ADMIN_USER_IDS, getUserIdsFromObjs(val));	
		}
	}
	
	public void setConnectionsGlobalAdminGroupObjs(JSONArray val) {
		if(val == null) {
			properties.remove(CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS);
			properties.remove(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS);
		} else {
			properties.put(CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS, val);		
			properties.put(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS, getUserIdsFromObjs(val));	
		}		
	}
	
	public String[] getConnectionsReviewAdminUserIds() {
		return stringToArray(properties.getProperty(CONNECTIONS_REVIEW_ADMIN_USER_IDS));
	}
	
	public String[] getConnectionsReviewAdminGroupIds() {
		return stringToArray(properties.getProperty(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS));
	}
		
	public void setConnectionsReviewAdminUserObjs(JSONArray val) {
		if(val == null) {
			properties.remove(CONNECTIONS_REVIEW_ADMIN_USER_OBJS);
			properties.remove(CONNECTIONS_REVIEW_ADMIN_USER_IDS);
		} else {
			properties.put(CONNECTIONS_REVIEW_ADMIN_USER_OBJS, val);		
			properties.put(CONNECTIONS_REVIEW_ADMIN_USER_IDS, getUserIdsFromObjs(val));	
		}
	}
	
	public void setConnectionsReviewAdminGroupObjs(JSONArray val) {
		if(val == null) {
			properties.remove(CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS);
			properties.remove(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS);
		} else {
			properties.put(CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS, val);		
			properties.put(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS, getUserIdsFromObjs(val));	
		}
	}

	public String[] getP8DownloadRecordIgnoreUserIds() {
		return stringToArray(properties.getProperty(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS));		
	}
	
	/**
	 * The JSON array and the ID string derived from it are always set or removed together.
	 */
	public void setP8DownloadRecordIgnoreUserObjs(JSONArray val) {
		if(val == null) {
			properties.remove(P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS);
			properties.remove(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS);
		} else {
			properties.put(P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS, val);		
			properties.put(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS, getUserIdsFromObjs(val));	
		}		
	}
	
    public void setOAuthEnabled(String val) {
    	// This stores the raw string, and isOAuthEnabled then interprets it as a Boolean.
    	properties.put(OAUTH_ENABLED, val);
    }
    public boolean isOAuthEnabled() {
		return getBooleanPropertyValue(OAUTH_ENABLED);
	}

    public void setOAuthClientId(String val) {
    	properties.put(OAUTH_CLIENT_ID, val);
    }
    
    public String getOAuthClientId() {
		return getPropertyValue(OAUTH_CLIENT_ID);
	}
	
    /**
     * A client is created only when OAuth or the Box server token is enabled and a client ID is
     * configured. Otherwise this returns null. The endpoint is the configured OAuth endpoint, else the one of the Box OAuth subdomain.
     */
    public OAuthClient getOAuthClient() {
    	OAuthClient client = null;
        String clientId = getOAuthClientId();
        if((isOAuthEnabled() || isBoxServerTokenEnabled()) && clientId != null){
            String endpoint = getOAuthEndpoint() != null && !getOAuthEndpoint().isEmpty() ? getOAuthEndpoint() : BoxOAuthUtil.getBoxEndpoint(getBoxOAuthSubdomain());
            client = OAuthClient.createClient(clientId, getOAuthClientSecret(), endpoint, true);
        }
        return client;
    }
	
    public void setOAuthClientSecret(String val) {
		setProperty(OAUTH_CLIENT_SECRET, val);
	}
    
    public String getOAuthClientSecret() {
		return getPropertyValue(OAUTH_CLIENT_SECRET);
	}
    
    /**
     * This reads the raw stored string directly and bypasses getPropertyValue.
     */
    public String getOAuthClientSecretEncrypted() {
		return (String) properties.getProperty(OAUTH_CLIENT_SECRET);
	}
    	
    public void setOAuthEndpoint(String val) {
    	properties.put(OAUTH_ENDPOINT, val);
    }
    public String getOAuthEndpoint() {
		return getPropertyValue(OAUTH_ENDPOINT);
	}
    
    public void setBoxOAuthSubdomain(String val) {
    	properties.put(BOX_OAUTH_SUBDOMAIN, val);
    }
    public String getBoxOAuthSubdomain() {
		return getPropertyValue(BOX_OAUTH_SUBDOMAIN);
	}
    
    public boolean isBoxShareEnabled(){
    	return getBooleanPropertyValue(BOX_SHARE_ENABLED);
    }    
    public void setBoxShareEnabled(boolean boxShareEnabled){
    	properties.setProperty(BOX_SHARE_ENABLED, Boolean.toString(boxShareEnabled));
    }
	public boolean getStatusDocUploading() {
		return getBooleanPropertyValue(STATUS_DOC_UPLOADING);
	}	
    
    public boolean isBoxCopyEnabled(){
    	return getBooleanPropertyValue(BOX_COPY_ENABLED);
    }
    public void setBoxCopyEnabled(boolean enabled){
    	properties.setProperty(BOX_COPY_ENABLED,  Boolean.toString(enabled));
    }
    public void setShareAdminUserName(String val) {
    	properties.put(SHARE_ADMIN_USER_NAME, val);
    }
    public String getShareAdminUserName(){
    	return getPropertyValue(SHARE_ADMIN_USER_NAME);
    }
    public void setShareAdminUserId(String val) {
    	properties.put(SHARE_ADMIN_USER_ID, val);
    }
    public String getShareAdminUserId(){
    	return getPropertyValue(SHARE_ADMIN_USER_ID);
    }    
    
	/**
	 * This decrypts the stored token. Any failure is logged and null is returned. The debug log
	 * records only the hash code of the encrypted value, never the token itself.
	 */
	public String getShareAdminRefreshToken() {
		String methodName = "getShareAdminRefreshToken";
		String refreshToken = null;
		try {
			String enccryptedRefreshToken = properties.getProperty(SHARE_ADMIN_REFRESH_TOKEN);
	        refreshToken = Cryption.decrypt(enccryptedRefreshToken);
	        AdminLogger.logDebug(RepositoryConfig.class, methodName, "Reading refresh token <<<<<<< " + enccryptedRefreshToken.hashCode());
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
		}
		return refreshToken;
	}
	/**
	 * This checks only whether a value is stored, not whether it can be decrypted.
	 */
	public boolean hasShareAdminRefreshToken() {
		return (properties.getProperty(SHARE_ADMIN_REFRESH_TOKEN) != null);
	}		
	/**
	 * If encryption fails, the error is logged and the previously stored token is kept.
	 */
	public void setShareAdminRefreshToken(String refreshToken) {
		String methodName = "setShareAdminRefreshToken";
		String encryptedRefreshToken = null;
		try {
			encryptedRefreshToken = Cryption.encrypt(refreshToken);
			AdminLogger.logDebug(RepositoryConfig.class, methodName, "Writing refresh token >>>>>>> " + encryptedRefreshToken.hashCode());
			properties.setProperty(SHARE_ADMIN_REFRESH_TOKEN, encryptedRefreshToken);
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
		}			
	}
	/**
	 * This returns null when nothing is stored, when the stored string is empty, or when
	 * decrypting or restoring the connection fails. Restoring needs the current OAuth client ID
	 * and secret.
	 */
	public BoxAPIConnection getBoxShareAdminConnection() {
		String methodName = "getBoxShareAdminConnection";
		BoxAPIConnection connection = null;
		try {
			String encryptedJSON = properties.getProperty(BOX_SHARE_ADMIN_CONNECTION);
			if(encryptedJSON != null && encryptedJSON.length() > 0) {
				connection = BoxAPIConnection.restore(getOAuthClientId(), getOAuthClientSecret(), Cryption.decrypt(encryptedJSON));
			}
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
		}
		return connection;
	}
	/**
	 * The connection state is serialized by save() and stored encrypted. Any failure, including a
	 * null connection, is logged and leaves the stored value unchanged.
	 */
	public void setBoxShareAdminConnection(BoxAPIConnection connection) {
		String methodName = "setBoxShareAdminConnection";
		try {
			String encryptedJSON = Cryption.encrypt(connection.save());
			properties.setProperty(BOX_SHARE_ADMIN_CONNECTION, encryptedJSON);
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
		}			
	}
	public String getBoxEnterpriseId() {
		return (String) properties.getProperty(BOX_ENTERPRISE_ID);
	}
	public void setBoxEnterpriseId(String value) {
		setProperty(BOX_ENTERPRISE_ID, value);
	}
	public String getBoxPublicKeyId() {
		return (String) properties.getProperty(BOX_PUBLIC_KEY_ID);
	}
	public void setBoxPublicKeyId(String value) {
		setProperty(BOX_PUBLIC_KEY_ID, value);
	}
	public String getBoxPrivateKeyPath() {
		return (String) properties.getProperty(BOX_PRIVATE_KEY_PATH);
	}
	public void setBoxPrivateKeyPath(String value) {
		setProperty(BOX_PRIVATE_KEY_PATH, value);
		// Clearing the flag means a value set by a caller is treated as already unescaped.
		// getDataTypeValue then returns it without halving its backslashes.
		boxPrivateKeyPathEscaped = false;
	}
	public boolean isBoxServerTokenEnabled(){
    	return getBooleanPropertyValue(BOX_SERVER_TOKEN_ENABLED);
    }
	public void setBoxServerTokenEnabled(boolean value) {
		properties.setProperty(BOX_SERVER_TOKEN_ENABLED, Boolean.toString(value));
	}
	
	/**
	 * @return whether allow CORS file upload scheme or not
	 */
	public boolean isCorsUploadEnabled(){
    	return getBooleanPropertyValue(CORS_UPLOAD_ENABLED);
    }
	
	/**
	 * Set CORS file upload scheme is enabled or not
	 * @param value
	 */
	public void setCorsUploadEnabled(boolean value)
	{
		properties.setProperty(CORS_UPLOAD_ENABLED, Boolean.toString(value));
	}
	
	/**
	 * Get the default class for folders.
	 * @return: the default filenet class for folders.
	 */
	public String getDefaultFolderClassForAdd() {
		return properties.getProperty(DEFAULT_FOLDER_CLASS_FOR_ADD);
	}
	
	/**
	 * Set the default class for folders.
	 * @param: value: the default filenet class for folders to set.
	 */
	public void setDefaultFolderClassForAdd(String value) {
		properties.setProperty(DEFAULT_FOLDER_CLASS_FOR_ADD, value);
	}
	
	
	/**
	 * Get the delimiter for office property value.
	 * @return: the delimiter for office property value.
	 */
	public String getDelimiterForOfficeProperty() {
		return properties.getProperty(DELIMITER_FOR_OFFICE_PROPERTY);
	}
	
	
	/**
	 * Set the delimiter for office property value.
	 * @param: value: the delimiter for office property value.
	 */
	public void setDelimiterForOfficeProperty(String value) {
		properties.setProperty(DELIMITER_FOR_OFFICE_PROPERTY, value);
	}
	
	/**
	 * @return the officeOnlineEnabled
	 */
	public boolean getOfficeOnlineEnabled() {
		return getBooleanPropertyValue(OFFICE_ONLINE_ENABLED);
	}
	
	/**
	 * @param officeOnlineEnabled online setting 
	 */
	public void setOfficeOnlineEnabled(boolean officeOnlineEnabled) {
		properties.setProperty(OFFICE_ONLINE_ENABLED, Boolean.toString(officeOnlineEnabled));
	}
	
	/**
	 * @return the editServiceEnabled
	 */
	public boolean getEditServiceEnabled() {
		return getBooleanPropertyValue(EDIT_SERVICE_ENABLED);
	}
	
	/**
	 * @param editServiceEnabled edit service setting 
	 */
	public void setEditServiceEnabled(boolean editServiceEnabled) {
		properties.setProperty(EDIT_SERVICE_ENABLED, Boolean.toString(editServiceEnabled));
	}
	
	/**
	 * Return the plugin configuration.
	 * @return: the plugin configuration
	 */
	public String getPluginConfiguration() {
		return (String) properties.getProperty(PLUGIN_CONFIGURATION);
	}
	
	/**
	 * Set the plugin configuration.
	 */
	public void setPluginConfiguration(String value) {
		properties.setProperty(PLUGIN_CONFIGURATION, value);
	}
	
	public boolean isP8DownloadRecordEnabled() {
		return getBooleanPropertyValue(P8_DOWNLOAD_RECORD);
	}
	public void setP8DownloadRecordEnabled(boolean enabled) {
		properties.setProperty(P8_DOWNLOAD_RECORD, Boolean.toString(enabled));
	}
	
	public boolean isConnActivityStreamEnabled() {
		return getBooleanPropertyValue(CONNECTIONS_ACTIVITY_STREAM_ENABLE);
	}
	public void setConnActivityStreamEnabled(boolean enabled) {
		properties.setProperty(CONNECTIONS_ACTIVITY_STREAM_ENABLE, Boolean.toString(enabled));
	}
	
	public boolean isConnSeedlistEnabled() {
		return getBooleanPropertyValue(CONNECTIONS_SEEDLIST_ENABLE);
	}
	public void setConnSeedlistEnabled(boolean enabled) {
		properties.setProperty(CONNECTIONS_SEEDLIST_ENABLE, Boolean.toString(enabled));
	}
	
	public String getConnectionsUrlHttp() {
		return (String) properties.getProperty(CONNECTIONS_URL_HTTP);
	}
	/**
	 * Null is stored as an empty string, so the getter returns "" rather than null after this
	 * call.
	 */
	public void setConnectionsUrlHttp(String s) {
		properties.setProperty(CONNECTIONS_URL_HTTP, s != null ? s : ""); 
	}
	
	public String getConnectionsUrlHttps() {
		return (String) properties.getProperty(CONNECTIONS_URL_HTTPS);
	}
	/**
	 * Null is stored as an empty string.
	 */
	public void setConnectionsUrlHttps(String s) {
		properties.setProperty(CONNECTIONS_URL_HTTPS, s != null ? s : "");
	}
	
	public String getConnectionsActivityStreamConnectionsUrl() {
		return (String) properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL);
	}
	/**
	 * Null is stored as an empty string.
	 */
	public void setConnectionsActivityStreamConnectionsUrl(String s) {
		properties.setProperty(CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL, s != null ? s : "");
	}
	
    public boolean isApprovalWorkflowEnabled() {
    	return getBooleanPropertyValue(APPROVAL_WORKFLOW_ENABLED);    	
    }
    
    public void setApprovalWorkflowEnabled(boolean enabled) {
    	properties.setProperty(APPROVAL_WORKFLOW_ENABLED, Boolean.toString(enabled));
    }
    
    public boolean isAuditHistoryEnabled() {
    	return getBooleanPropertyValue(AUDIT_HISTORY_ENABLED);    	
    }
    
    public void setAuditHistoryEnabled(boolean enabled) {
    	properties.setProperty(AUDIT_HISTORY_ENABLED, Boolean.toString(enabled));
    }
	
    public boolean isRedactionEnabled() {
    	return getBooleanPropertyValue(REDACTION_ENABLED);    	
    }
    
    public void setRedactionEnabled(boolean enabled) {
    	properties.setProperty(REDACTION_ENABLED, Boolean.toString(enabled));
    }
    
    /**
     * Returns whether to burn the redaction annotations to PDF only
     * 
     * @return whether to burn the redaction annotations to PDF only
     */
    public boolean getBurnPDFToPDF() {
    	return getBooleanPropertyValue(BURN_PDF_TO_PDF);    	
    }
    
    /**
     * Set whether to burn the redaction annotations to PDF only
     * 
     */
    public void setBurnPDFToPDF(boolean enabled) {
    	properties.setProperty(BURN_PDF_TO_PDF, Boolean.toString(enabled));
    }
	    
    /**
     * Returns whether the redaction sandbox allows merge/split operations to run
     * 
     * @return whether the redaction sandbox allows merge/split operations to run
     */
    public boolean getRedactionAllowMergeSplit() {
    	return getBooleanPropertyValue(REDACTION_ALLOW_MERGE_SPLIT);    	
    }
    
    /**
     * Set whether the redaction sandbox allows merge/split operations to run
     * 
     */
    public void setRedactionAllowMergeSplit(boolean allowed) {
    	properties.setProperty(REDACTION_ALLOW_MERGE_SPLIT, Boolean.toString(allowed));
    }
    
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// This returns null when no name is set.
		return getName();
	}
	
	public void exportPropertiesMapping(String idPrefix, OutputStreamWriter osw, RepositoryConfig repository) 
	throws IOException, FileNotFoundException {
		Collection<PropertyMappingConfig> propsMapping = getPropertiesMappingList(idPrefix);
		writeConfigurationToFile(osw, propsMapping);
	}
	
	public void exportEditServiceCategories(String idPrefix, OutputStreamWriter osw, RepositoryConfig repository) 
	throws IOException, FileNotFoundException {
		Collection<EditServiceCategoryConfig> propsMapping = getEditServiceCategoryList(idPrefix);
		writeConfigurationToFile(osw, propsMapping);
	}
	
	/**
	 * Get the default property to be shown as attribute display name
	 */
	public boolean getIncludeAttrGroupInAttrDisplayName() {
		return getBooleanPropertyValue(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME);
	}
	
	/**
	 * Store the property to show attribute group in the display name 
	 */
	public void setIncludeAttrGroupInAttrDisplayName(boolean includeAttrGroupInAttrDisplayName) {
		properties.setProperty(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME, Boolean.toString(includeAttrGroupInAttrDisplayName));
	}
	
	/**
	 * Get the flag for showing the second doc grid on search view.
	 */
	public boolean getShowSecondInSearchView() {
		return getBooleanPropertyValue(SHOW_SECOND_IN_SEARCH_VIEW);
	}
	
	/**
	 * Store the flag for showing the second doc grid on search view. 
	 */
	public void setShowSecondInSearchView(boolean showSecondInSearchView) {
		properties.setProperty(SHOW_SECOND_IN_SEARCH_VIEW, Boolean.toString(showSecondInSearchView));
	}
	
	/**
	 * This is read as a double because load() compares it against version thresholds and stores it
	 * as "2.0".
	 */
	public double getVersion() {
		return getDoublePropertyValue(VERSION);
	}
	
	public void setVersion(double version) {
		properties.setProperty(VERSION, Double.toString(version));
	}
	
	/**
	 * fromTenant must be set before resetNonTenantSettings is called, because that method does
	 * nothing when fromTenant is false.
	 */
	protected void initForTenant() throws ConfigurationException {
		fromTenant = true;
		resetNonTenantSettings();
	}
	
	/**
	 * When the configuration comes from a tenant, server-wide fixed repository properties
	 * overwrite any values with the same keys.
	 */
	protected void resetNonTenantSettings() throws ConfigurationException {
		if (fromTenant) {
			// configure the fixed server-wide repository settings
			ApplicationConfig appConfig = null;
			try {
				appConfig = GlobalConfigHelper.getGlobalConfigInterface().getApplicationConfig("navigator");
			} catch (ConfigurationException e) {
				// Both lookup failures are reported as the same ConfigurationException.
				throw new ConfigurationException("Unable to retrieve global configuration for application.navigator");
			} catch (MissingValueException e) {
				throw new ConfigurationException("Unable to retrieve global configuration for application.navigator");
			}
			Properties fixedProperties = appConfig.getFixedRepositoryProperties();
			// A null set of fixed properties leaves the current properties unchanged.
			if (fixedProperties!=null)
				properties.putAll(fixedProperties);			
		}
	}
	
	/**
	 * Returns whether the repository should appear in unified search or not
	 */
	public boolean getShowInAllSearchesEnabled() {
		return getBooleanPropertyValue(SHOW_IN_ALL_SEARCHES_ENABLE);
	}
	
	/**
	 * Sets whether the repository should appear in unified search or not
	 */
	public void setShowInAllSearchesEnabled(boolean showInAllSearchesEnable) {
		properties.setProperty(SHOW_IN_ALL_SEARCHES_ENABLE, Boolean.toString(showInAllSearchesEnable));
	}

}
