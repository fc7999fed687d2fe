package com.ibm.ecm.configuration;

import com.box.sdk.BoxAPIConnection;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.ArrayUtils;

/**
 * This object represents the Repository configuration object.
 */
public class RepositoryConfig extends ConfigurationObject implements Serializable, ConfigurationValidation 
{
	/** the serial version UID */
	private static final long serialVersionUID = -249639787136501512L;

	/** the property key for determining if MIME types are added to search result items */
	private static final String INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS = "includeMIMETypesInSearchResults";

	/** the property key for determining if documents that are filed in auto-filing folders are included in results */
	private static final String KEEP_IN_AUTO_FOLDER = "keepInAutoFolder";
	
	/** the property key for determining if the storage collection is updated */
	private static final String UPDATE_STORAGE_COLLECTION = "updateStorageCollection";

	/** the property key for the maximum number of worklists */
	private static final String MAX_WORKLISTS = "maxWorklists";

	/** the property key for the maximum number of item types */
	private static final String MAX_ITEM_TYPES = "maxItemTypes";

	/** the property key for the language codes */
	private static final String LANGUAGE_CODES = "languageCodes";

	/** the property key for the root folder ID */
	private static final String ROOT_FOLDER_ID = "rootFolderId";

	/** the property key for determining if foldering is enabled */
	private static final String FOLDERING_ENABLED = "folderingEnabled";
	
	/** the property key for determining if unified (auto class selection) searches are enabled */
	private static final String UNIFIED_SEARCHES_ENABLED = "unifiedSearchesEnabled";
	
	/** the property key for determining the number of search results */
	private static final String MAX_RESULTS = "searchMaxResults";
	
	/** the property key for the search timeout in seconds */
	private static final String TIMEOUT_IN_SECONDS = "timeoutInSeconds";
	
	/** the property key for determining whether searches should match ALL */
	private static final String MATCH_ALL = "matchAll";

	/** the property key for restricting searching to only document types. */
	private static final String RESTRICTED_SEARCH_DOCUMENTS_TYPE = "restrictedSearchDocumentsType";

	/** the property key for restricting searching to only folder types. */
	private static final String RESTRICTED_SEARCH_FOLDERS_TYPE = "restrictedSearchFoldersType";

	/** the property key for determining a default search type */
	private static final String DEFAULT_SEARCH_TYPE = "defaultSearchType";
	
	/** the property key for determining a default search version */
	private static final String DEFAULT_SEARCH_VERSION = "defaultSearchVersion";
	
	/** the property key for determining the all classes search option */
	private static final String ALL_CLASSES_SEARCH = "allClassesSearch";
	
	/** the property key for determining whether SSO is enabled */
	private static final String USE_SSO= "useSSO";

	/** the property key for determining whether anonymous access is enabled */
	private static final String ANONYMOUS_ACCESS_ENABLED = "anonymousAccessEnabled";

	/** the property key for determining whether the direct retrieve is enabled */
	private static final String DIRECT_RETRIEVE_ENABLED = "directRetrieveEnabled";

	/** the property key for determining whether the action list is enabled */
	private static final String ACTION_LIST_ENABLED = "actionListEnabled";
	
	/** the property key for determining whether the part file name is used */
	private static final String USE_PART_FILE_NAME = "usePartFileName";
	
	/** the property for determining whether only document item types are enabled */
	private static final String DOC_MODEL_ONLY_ENABLED = "enableOnlyDocumentItemTypes";
	
	/** the property key for the connection point */
	private static final String CONNECTION_POINT = "connectionPoint";
	
	/** the property key for the domain id */
	private static final String DOMAIN_ID = "domainId";
	
	/** the property key for the object store */
	private static final String OBJECT_STORE = "objectStore";
	
	/** the property key for the object store display name */
	private static final String OBJECT_STORE_DISPLAY_NAME = "objectStoreName";

	/** the property key for the protocol */
	private static final String PROTOCOL = "protocol";	

	/** the property key for the CMIS repository ID */
	private static final String CMIS_REPOSITORY_ID = "cmisRepositoryID";

	/** the property key for the CMIS binding type */
	private static final String CMIS_BINDING_TYPE = "cmisBindingType";

	/** the property key for whether we use gzip encoding */
	private static final String USE_GZIP_ENCODING = "useGzipEncoding";

	/** the property key for whether we add all file as a major version */
	private static final String ADD_AS_MAJOR_VERSION = "addAsMajorVersion";

	/** the property key for whether we check in a file as a major version */
	private static final String CHECKIN_AS_MAJOR_VERSION = "checkinAsMajorVersion";	

	/** the property key for whether we include the workflow definition for the repository */
	private static final String INCLUDE_WORKFLOW_DEFINITION = "includeWorkflowDefinition";

	/** the property key for whether we include form templates for the repository */
	private static final String INCLUDE_FORM_TEMPLATE = "includeFormTemplate";
	
	/** the property key for the annotation security setting */
	private static final String ANNOTATION_SECURITY = "annotationSecurity";

	/** the property key for the folder search expression */
	private static final String FOLDER_SEARCH_EXPRESSION = "folderSearchExpression";	

	/** the property key for the maximum hits */
	private static final String MAX_HITS = "maxHits";	

	/** the property key for the line conversion option */
	private static final String LINE_CONVERSION = "lineConversion";
	
	/** the property key for the AFP conversion option */
	private static final String AFP_CONVERSION = "afpConversion";

	/** the property key for the show document location */
	private static final String SHOW_DOC_LOCATION = "showDocLocation";

	/** the property key for the temporary directory */
	private static final String TEMP_DIR = "tempDir";

	/** the property key for the trace directory */
	private static final String TRACE_DIR = "traceDir";

	/** the property key for the trace level */
	private static final String TRACE_LEVEL = "traceLevel";

	/** the property key for the port number */
	private static final String PORT_NUMBER = "portNumber";
	
	/** the property key for the afp2pdf configuration file name */
	private static final String AFP2PD_CONFIG_FILE = "afp2pdfConfigFile";
	
	/** the property key for the transformation XML file name */
	private static final String XFORM_XML_FILE = "transformXMLFile";
	
	/** the property key for ODSSL */
	private static final String OD_SSL = "odSSL";
	
	/** the property key for ODKeyRing database file name */
	private static final String OD_KEYRING_DBFILE = "odKeyringDBFile";
	
	/** the property key for ODKeyRing stash file name */
	private static final String OD_KEYRING_STASHFILE = "odKeyringStashFile";
	
	/** the property key for custom properties */
	private static final String CUSTOM_PROPS = "customProperties";
	
	/** the property key for repository validity (valid/invalid) */
	private static final String IS_VALID = "isValid";
	
	/** the property key for repository warning (true/false) */
	private static final String IS_WARN = "isWarn";
	
	/** the property key for plugin configuration */
	private static final String PLUGIN_CONFIGURATION = "pluginConfiguration";

	/** the property key for maximum memory retrieve size */
	private static final String MAX_IN_MEMORY_RETRIEVE_SIZE = "maxInMemoryRetrieveSize";

	/** the property key for maximum download size */
	private static final String MAX_DOWNLOAD_SIZE = "maxDownloadSize";

	/** the property key for the timestamp format */
	private static final String TIMESTAMP_FORMAT = "timestampFormat";

	/** the property key for the time format */
	private static final String TIME_FORMAT = "timeFormat";

	/** the property key for the date format */
	private static final String DATE_FORMAT = "dateFormat";

	/** the property key for whether teamspaces are enabled */
	private static final String TEAMSPACES_ENABLED = "teamspacesEnabled";

	/** the property key for whether teamspace owners can modify roles */
	private static final String TEAMSPACES_OWNER_MODIFY_ROLE = "teamspaceOwnersModifyRoles";

	/** the property key for whether recent teamspaces are enabled */
	private static final String TEAMSPACES_DISPLAY_RECENT = "teamspaceDisplayRecent";

	/** the property key for the recent teamspaces value */
	private static final String TEAMSPACES_DISPLAY_RECENT_VALUE = "teamspaceDisplayRecentValue";

	/** the property key for whether the teamspace delete task is enabled */
	private static final String TEAMSPACES_DELETE_TASK_ENABLE = "teamspaceDeleteTaskEnabled";

	/** the property key for the teamspace delete task id */
	private static final String TEAMSPACES_DELETE_TASK_ID = "teamspaceDeleteTaskId";

	/** the property key for the teamspace delete task password */
	private static final String TEAMSPACES_DELETE_TASK_PWD = "teamspaceDeleteTaskPwd";

	/** the property key for the server name */
	private static final String SERVER_NAME = "serverName";

	/** the property key for the repository type */
	private static final String TYPE = "type";

	/** the property key for WSI support */
	private static final String ENABLE_WSI = "enableWSI";
	
	/** the property key for task manager proxy user id */
	private static final String TASK_MGR_PROXY_USER_ID = "taskMgrProxyUserId";

	/** the property key for password for task manager proxy associated with above user id */
	private static final String TASK_MGR_PROXY_PWD = "taskMgrProxyPwd";

	/** the name property key */
	private static final String NAME = "name";
	
	/** the property key for document system properties */
	private static final String DOCUMENT_SYSTEM_PROPERTIES = "documentSystemProperties";
	
	/** the property key for folder system properties */
	private static final String FOLDER_SYSTEM_PROPERTIES = "folderSystemProperties";

	/** the property key for folder default columns */
	private static final String FOLDER_DEF_COLS = "folderDefCols";

	/** the property key for folder magazine default columns */
	private static final String FOLDER_MAGAZINE_DEF_COLS = "folderMagazineDefCols";

	/** the property key for search default columns */
	private static final String SEARCH_DEF_COLS = "searchDefCols";

	/** the property key for search magazine default columns */
	private static final String SEARCH_MAGAZINE_DEF_COLS = "searchMagazineDefCols";

	/** the property key for document name property */
	private static final String DOC_NAME_PROPERTY = "docNameProp";

	/** the property key for folder name property */
	private static final String FOLDER_NAME_PROPERTY = "folderNameProp";

	/** the property key for the DocName prefilled based upon fileName */
	private static final String DOC_NAME_PREFILL_FILE_NAME = "docNamePropSetWithFileName";	

	/** the property key for show hidden properties in the simple and advanced search **/
	private static final String SEARCH_SHOW_HIDDEN_PROPERTIES = "searchShowHiddenProperties";

	/** the property key for filtered document properties in search */
	private static final String SEARCH_FILTERED_DOCUMENT_PROPERTIES = "searchFilteredDocumentProperties";

	/** the property key for filtered folder properties in search */
	private static final String SEARCH_FILTERED_FOLDER_PROPERTIES = "searchFilteredFolderProperties";

	/** the property key for filtered operators for DateTime type */
	private static final String SEARCH_OP_DATETIME = "datetimeOp";
	/** the property key for filtered operators for Integer type */
	private static final String SEARCH_OP_INTEGER = "integerOp";
	/** the property key for filtered operators for String type */
	private static final String SEARCH_OP_STRING= "stringOp";
	/** the property key for filtered operators for Boolean type */
	private static final String SEARCH_OP_BOOLEAN = "booleanOp";
	/** the property key for filtered operators for Object type */
	private static final String SEARCH_OP_OBJECT = "objectOp";
	/** the property key for filtered operators for GUID(ID) type */
	private static final String SEARCH_OP_ID = "idOp";
	/** the property key for filtered operators for User type */
	private static final String SEARCH_OP_USER = "userOp";
	/** the property key for filtered operators for Float type */
	private static final String SEARCH_OP_FLOAT = "floatOp";
	
	/** All filtered operators types in a String array */
	public static final String[] SEARCH_FILTERED_OPERATORS_TYPES =  new String[] {SEARCH_OP_DATETIME,
																				  SEARCH_OP_INTEGER,
																				  SEARCH_OP_STRING,
																				  SEARCH_OP_BOOLEAN,
																				  SEARCH_OP_OBJECT,
																				  SEARCH_OP_ID,
																				  SEARCH_OP_USER,
																				  SEARCH_OP_FLOAT};
	/** the property key for the SSO password */
	private static final String OD_SSO_PASSWD = "ssoPassword";	
	
	/** the property key for status doc notes */
	private static final String STATUS_DOC_NOTES = "statusDocNotes";
	
	/** the property key for status doc hold */
	private static final String STATUS_DOC_HOLD = "statusDocHold";
	
	/** the property key for status doc checked out */
	private static final String STATUS_DOC_CHECKED_OUT = "statusDocCheckedOut";
	
	/** the property key for status doc bookmarks */
	private static final String STATUS_DOC_BOOKMARKS = "statusDocBookmarks";
	
	/** the property key for status doc declared record */
	private static final String STATUS_DOC_DECLARED_RECORD = "statusDocDeclaredRecord";
	
	/** the property key for status doc minor versions */
	private static final String STATUS_DOC_MINOR_VERSIONS = "statusDocMinorVersions";
	
	/** the property key for status doc compound document */
	private static final String STATUS_DOC_COMPOUND_DOCUMENT = "statusDocCompoundDocument";
	
	/** the property key for status work item checked out */
	private static final String STATUS_WORK_ITEM_CHECKED_OUT = "statusWorkItemCheckedOut";
	
	/** the property key for status work item locked */
	private static final String STATUS_WORK_ITEM_LOCKED = "statusWorkItemLocked";
	
	/** the property key for status work item suspended */
	private static final String STATUS_WORK_ITEM_SUSPENDED = "statusWorkItemSuspended";
	
	/** the property key for status work item deadline */
	private static final String STATUS_WORK_ITEM_DEADLINE = "statusWorkItemDeadline";
	
	/** the list type for properties mapping */
	public static final String PROPERTIES_MAPPING_LIST_TYPE = "propertiesMapping";
	/** the property key for properties mapping */
	private static final String PROPERTIES_MAPPING = PROPERTIES_MAPPING_LIST_TYPE;
	
	/** the property key for default email class */
	private static final String DEFAULT_EMAIL_CLASS_FOR_ADD = "defaultEmailClassForAdd";
	
	/** the property key for default folder class */
	private static final String DEFAULT_FOLDER_CLASS_FOR_ADD = "defaultFolderClassForAdd";
	
	/** the property key for delimiter for office property split */
	private static final String DELIMITER_FOR_OFFICE_PROPERTY = "delimiterForOfficeProperty";

	/** the property key for enabling Office Online */
	private static final String OFFICE_ONLINE_ENABLED = "officeOnlineEnabled";

	/** the property key for enabling Edit Service */
	private static final String EDIT_SERVICE_ENABLED = "editServiceEnabled";

	/** the property key for Edit Service Categories */
	private static final String EDIT_SERVICE_CATEGORIES = "editServiceCategories";

	/** the property key for enabling entry templates */
	private static final String ENTRY_TEMPLATE_ENABLED = "entryTemplatesEnabled";
	
	/** the property key for entry template root folder associations */
	private static final String CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS = "cmEntryTemplateRootFolderAssociations";	
	
	/** the property key for sync repository enabled */
	private static final String SYNC_ENABLED = "syncEnabled";

	/** the property key for the sync repository */
	private static final String SYNC_REPOSITORY_ID = "syncRepositoryId";

	/** the property key for compound documents */
	private static final String COMPOUND_DOCUMENTS_ENABLED = "compoundDocumentsEnabled";
	
	/** the property key for database encoding UTF8 */
	private static final String DATABASE_ENCODING_UTF8 = "databaseEncodingUTF8";
	
	/** the property key for Attribute Group Names to Attribute Display Names */
	private static final String INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME = "includeAttrGroupInAttrDisplayName";

	/** the property key for Download Record (P8) */
	private static final String P8_DOWNLOAD_RECORD = "p8DownloadRecord";

	/** the property key for Download Record ignored user IDs */
	private static final String P8_DOWNLOAD_RECORD_IGNORE_USER_IDS = "p8DownloadRecordIgnoreUsersIds";
	/** the property key for Download Record ignored user Objects */
	protected static final String P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS = "p8DownloadRecordIgnoreUsersObjs";
	
	/** the property key for Connections community library name */
	private static final String CONNECTIONS_COMMUNITY_LIBRARY = "conCommunityLib";

	/** the property key for Connections HTTP url */
	private static final String CONNECTIONS_URL_HTTP = "conUrlHttp";
	
	/** the property key for Connections HTTPS url */
	private static final String CONNECTIONS_URL_HTTPS = "conUrlHttps";

	/** the property key for Connections seedlist enabled */
	private static final String CONNECTIONS_SEEDLIST_ENABLE = "conSeedlistEnable";

	/** the property key for Connections anonymous enabled */
	private static final String CONNECTIONS_ANONYMOUS_ENABLE = "conAnonymousEnable";
	
	/** the property key for Connections anonymous user ID */
	private static final String CONNECTIONS_ANONYMOUS_USER_ID = "conAnonymousUserId";
	/** the property key for Connections anonymous user Object */
	protected static final String CONNECTIONS_ANONYMOUS_USER_OBJ = "conAnonymousUserObj";

	/** the property key for Connections review admin user IDs */
	private static final String CONNECTIONS_REVIEW_ADMIN_USER_IDS = "conReviewAdminUserIds";
	/** the property key for Connections review admin user Objects */
	protected static final String CONNECTIONS_REVIEW_ADMIN_USER_OBJS = "conReviewAdminUserObjs";

	/** the property key for Connections global admin users */
	private static final String CONNECTIONS_GLOBAL_ADMIN_USER_IDS = "conGlobalAdminUserIds";
	/** the property key for Connections global admin users */
	protected static final String CONNECTIONS_GLOBAL_ADMIN_USER_OBJS = "conGlobalAdminUserObjs";

	/** the property key for Connections review admin group IDs */
	private static final String CONNECTIONS_REVIEW_ADMIN_GROUP_IDS = "conReviewAdminGroupIds";
	/** the property key for Connections review admin group Objects */
	protected static final String CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS = "conReviewAdminGroupObjs";

	/** the property key for Connections global admin groups */
	private static final String CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS = "conGlobalAdminGroupIds";
	/** the property key for Connections global admin groups */
	protected static final String CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS = "conGlobalAdminGroupObjs";

	/** the property key for Connections activity stream enabled */
	private static final String CONNECTIONS_ACTIVITY_STREAM_ENABLE = "conActivityStreamEnable";

	/** the property key for Connections activity stream Connections URL */
	private static final String CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL = "conActivityStreamConUrl";

	/** the property key for Connections activity stream connections user ID */
	private static final String CONNECTIONS_ACTIVITY_STREAM_USER_ID = "conActivityUserId";

	/** the property key for Connections activity stream connections password */
	private static final String CONNECTIONS_ACTIVITY_STREAM_PASSWORD = "conActivityStreamPw";

	/** the property key for Connections activity stream ignore user IDs */
	private static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS = "conActivityStreamIgnoreUserIds";
	/** the property key for Connections activity stream ignore user Objects */
	protected static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS = "conActivityStreamIgnoreUserObjs";
	/** the property key for Connections activity stream ignore group IDs */
	private static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS = "conActivityStreamIgnoreGroupIds";
	/** the property key for Connections activity stream ignore group Objects */
	protected static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS = "conActivityStreamIgnoreGroupObjs";

	/** the property key for OAuth enabled */
	private static final String OAUTH_ENABLED = "oAuthEnabled";
	
	/** the property key for Client ID */
	private static final String OAUTH_CLIENT_ID = "oAuthClientID";

	/** the property key for Client Secret */
	private static final String OAUTH_CLIENT_SECRET = "oAuthClientSecret";

	/** the property key for Client Endpoint */
	private static final String OAUTH_ENDPOINT = "oAuthEndpoint";

	/** the property key for Box OAuth subdomain */
	private static final String BOX_OAUTH_SUBDOMAIN = "boxOAuthSubdomain";

	/** the property key for Box enterprise ID */
	private static final String BOX_ENTERPRISE_ID = "boxEnterpriseId";

	/** the property key for Box public key ID */
	private static final String BOX_PUBLIC_KEY_ID = "boxPublicKeyId";

	/** the property key for Box private key path */
	private static final String BOX_PRIVATE_KEY_PATH = "boxPrivateKeyPath";
	
	/** the property key for Box server token enabled */
	private static final String BOX_SERVER_TOKEN_ENABLED = "boxServerTokenEnabled";

	/** the property key for CORS support for New File */
	private static final String CORS_UPLOAD_ENABLED ="corsUploadEnabled";
	
	/** the default search timeout in seconds */
	private static int DEFAULT_TIMEOUT = 60;
	
	/** the hidden value for all classes search option */
	public static final String ALL_CLASSES_SEARCH_HIDDEN = "hidden";
		
	/** the value for all classes search option : Documents */
	public static final String ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_ONLY_DOCUMENTS = "documentsIncludesOnlyDocuments";

	/** the value for all classes search option : All non folder items */
	public static final String ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS = "documentsIncludesNonFolders";
	
	/** the property key for version */
	private static final String VERSION = "version";

	/** the property key for is box Copy enabled */
	private static final String BOX_COPY_ENABLED = "boxCopyEnabled";

	/** the property key for is box Share enabled */
	private static final String BOX_SHARE_ENABLED = "boxShareEnabled";

	/** the property key for admin user name for shared repository content */
	private static final String SHARE_ADMIN_USER_NAME = "shareAdminUserName";
	
	/** the property key for admin user id for shared repository content */
	private static final String SHARE_ADMIN_USER_ID = "shareAdminUserId";
	
	/** the property key for admin refresh token for shared repository content */
	public static final String SHARE_ADMIN_REFRESH_TOKEN = "shareAdminRefreshToken";

	/** the property key for admin user API connection info that supports store and resume */
	private static final String BOX_SHARE_ADMIN_CONNECTION = "boxShareAdminConnection";
	
	/** the property key for is Approval Workflow enabled */
	private static final String APPROVAL_WORKFLOW_ENABLED = "approvalWorkflowEnabled";
	
	/** the property key for Redaction enabled */
	private static final String REDACTION_ENABLED = "redactionEnabled";
	
	/** the property key for BURN_PDF_TO_PDF */
	private static final String BURN_PDF_TO_PDF = "burnPDFToPDF";
	
	/** the property key for Redaction Allow Merge/Split */
	private static final String REDACTION_ALLOW_MERGE_SPLIT = "redactionAllowMergeSplit";
	
	/** the max cabinet limit, kept outside of the stored properties */
	private int maxCabinets;
	
	/** A flag to indicate if privatekey path is escaped */
	private boolean boxPrivateKeyPathEscaped = false;
	
	@Override
	public String getObjectType() {
		return "repository";
	}

	/**
	 * The constructor.
	 * 
	 * @param configuration      the configuration contained within the configuration file
	 * @param idPrefix           the ID prefix
	 * @param id                 the object ID
	 */
	public RepositoryConfig(Configuration configuration, String idPrefix,
			String id) 
	{
		super(configuration, idPrefix, id);
		String boxPrivateKeyPath = getBoxPrivateKeyPath();
		if (boxPrivateKeyPath != null) {
			// Each backslash in the private key path is doubled, so "C:\keys\box.pem" is held as
			// "C:\\keys\\box.pem". The regex "\\\\" matches one backslash and the replacement
			// "\\\\\\\\" writes two, because both strings are escaped once for Java and once for
			// the regex engine.
			boxPrivateKeyPath = boxPrivateKeyPath.replaceAll("\\\\", "\\\\\\\\");
			setBoxPrivateKeyPath(boxPrivateKeyPath);
			// The flag must be set after setBoxPrivateKeyPath, because that setter clears it. In
			// the reverse order, getDataTypeValue would hand out the doubled path without
			// collapsing it.
			boxPrivateKeyPathEscaped = true;
		}
	}

	/**
	 * Return the property value in much more generic type.
	 * 
	 * @param prop            the property name
	 * @return value of a given property for the object
	 */
	@Override
	public Object getDataTypeValue(String prop) {
		Object returnVal = super.getDataTypeValue(prop);
		// Only the private key path is reverted, and only while the stored value is still the one
		// escaped by the constructor. After any later setBoxPrivateKeyPath call the flag is false
		// and the stored text is returned as it is.
		if (prop.equals(BOX_PRIVATE_KEY_PATH) && boxPrivateKeyPathEscaped) {
			String boxPrivateKeyPath = (String) returnVal;
			// Each doubled backslash becomes one again, so "C:\\keys\\box.pem" is returned as
			// "C:\keys\box.pem".
			returnVal = boxPrivateKeyPath.replaceAll("\\\\\\\\", "\\\\");
		}
		return returnVal;
	}
	
	/**
	 * Load the object and apply the defaults and upgrades of stored values.
	 */
	@Override
	public void load() {
		// The shared defaults are assigned before super.load(), so they are already this class's
		// map when the base load runs.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		
		super.load();
		// Objects not yet stored default to including workflow definitions and form templates.
		// Stored objects default to excluding them.
		if (this.isNew()) {
			setDefaultValue(INCLUDE_WORKFLOW_DEFINITION, "true");
			setDefaultValue(INCLUDE_FORM_TEMPLATE, "true");
		} else {
			setDefaultValue(INCLUDE_WORKFLOW_DEFINITION, "false");
			setDefaultValue(INCLUDE_FORM_TEMPLATE, "false");
			
			// first, set "enableWSI" from the system property
			if ("p8".equals(getType())) {
				boolean enableWSI = false;
				try {
					String strEnableWSI = System.getProperty("enableWSI");
					if(null != strEnableWSI){
						// Boolean.parseBoolean yields true only for "true", in any letter case.
						// Any other text leaves enableWSI false.
						enableWSI = Boolean.parseBoolean(strEnableWSI);
					}
				}
				catch(Exception e){
					//Just leave enableWSI false
				}
				setEnableWSI(enableWSI);
				
				// secondly, remove the "BT" and "!BT" string operators
				String[] operators = getSearchFilteredOperators(SEARCH_OP_STRING);
				if (null != operators && operators.length > 0) {
					int length = operators.length;
					// ArrayUtils.indexOf returns -1 when the element is absent. ArrayUtils.remove
					// returns a new, shorter array, hence the cast and the reassignment.
					int index = ArrayUtils.indexOf(operators, "BT");
					if (index > -1) {
						operators = (String[])ArrayUtils.remove(operators, index);
					}
					index = ArrayUtils.indexOf(operators, "!BT");
					if (index > -1) {
						operators = (String[])ArrayUtils.remove(operators, index);
					}
					if (operators.length < length) {
						setSearchFilteredOperators(SEARCH_OP_STRING, operators);
					}
				}
			} else if ("cm".equals(getType())) {
				// A missing version reads as 0 because the defaults hold "0". So an unversioned cm
				// entry runs the legacy system property rename once, before the version is raised
				// below.
				if (getVersion() < (double)1) {
					renameCMSystemProperties(DOC_NAME_PROPERTY, false);
					renameCMSystemProperties(DOCUMENT_SYSTEM_PROPERTIES, true);
					renameCMSystemProperties(FOLDER_SYSTEM_PROPERTIES, true);
					renameCMSystemProperties(FOLDER_DEF_COLS, true);
					renameCMSystemProperties(FOLDER_MAGAZINE_DEF_COLS, true);
					renameCMSystemProperties(SEARCH_FILTERED_DOCUMENT_PROPERTIES, true);
					renameCMSystemProperties(SEARCH_FILTERED_FOLDER_PROPERTIES, true);
					renameCMSystemProperties(SEARCH_DEF_COLS, true);
					renameCMSystemProperties(SEARCH_MAGAZINE_DEF_COLS, true);					
				}
				// cm entries saved before version 2 have their search timeout forced to 0,
				// whatever they held before.
				if (getVersion() < (double)2) {
					setTimeoutInSeconds(0);
				}
			}
			
			// Every stored object is stamped with version 2, whatever its type. On later loads the
			// cm upgrade steps above are skipped. New objects are not stamped in this method.
			setVersion((double)2);
		}
	}

	@Override
	protected Class getDataType(String key)
	{
		// Types used for generic value handling. Keys not listed here fall through to String. A
		// new boolean, integer or list property must be added to the matching group, or it is
		// reported as String.
		if (key.equals(ADD_AS_MAJOR_VERSION) 
				|| key.equals(CHECKIN_AS_MAJOR_VERSION)
				|| key.equals(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS)
				|| key.equals(KEEP_IN_AUTO_FOLDER)
				|| key.equals(STATUS_DOC_BOOKMARKS)
				|| key.equals(STATUS_DOC_CHECKED_OUT)
				|| key.equals(STATUS_DOC_DECLARED_RECORD)
				|| key.equals(STATUS_DOC_HOLD)
				|| key.equals(STATUS_DOC_MINOR_VERSIONS)
				|| key.equals(STATUS_DOC_COMPOUND_DOCUMENT)
				|| key.equals(STATUS_DOC_NOTES)
				|| key.equals(STATUS_WORK_ITEM_CHECKED_OUT)
				|| key.equals(STATUS_WORK_ITEM_DEADLINE)
				|| key.equals(STATUS_WORK_ITEM_LOCKED)
				|| key.equals(STATUS_WORK_ITEM_SUSPENDED)
				|| key.equals(UPDATE_STORAGE_COLLECTION)
				|| key.equals(USE_SSO)
				|| key.equals(DIRECT_RETRIEVE_ENABLED)
				|| key.equals(ACTION_LIST_ENABLED)
				|| key.equals(MATCH_ALL)
				|| key.equals(SHOW_DOC_LOCATION)
				|| key.equals(TEAMSPACES_ENABLED) 
				|| key.equals(USE_PART_FILE_NAME)
				|| key.equals(TEAMSPACES_DISPLAY_RECENT) 
				|| key.equals(TEAMSPACES_DELETE_TASK_ENABLE)
				|| key.equals(TEAMSPACES_OWNER_MODIFY_ROLE)
				|| key.equals(IS_VALID)
				|| key.equals(IS_WARN)
				|| key.equals(INCLUDE_WORKFLOW_DEFINITION)
				|| key.equals(INCLUDE_FORM_TEMPLATE)
				|| key.equals(DOC_MODEL_ONLY_ENABLED)
				|| key.equals(UNIFIED_SEARCHES_ENABLED)
				|| key.equals(OD_SSL)
				|| key.equals(OFFICE_ONLINE_ENABLED)
				|| key.equals(ENTRY_TEMPLATE_ENABLED)
				|| key.equals(CONNECTIONS_COMMUNITY_LIBRARY) 
				|| key.equals(CONNECTIONS_SEEDLIST_ENABLE) 
				|| key.equals(CONNECTIONS_ANONYMOUS_ENABLE) 
				|| key.equals(CONNECTIONS_ACTIVITY_STREAM_ENABLE) 
				|| key.equals(P8_DOWNLOAD_RECORD)
				|| key.equals(COMPOUND_DOCUMENTS_ENABLED)
				|| key.equals(DATABASE_ENCODING_UTF8)
				|| key.equals(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME)
				|| key.equals(OAUTH_ENABLED)
				|| key.equals(RESTRICTED_SEARCH_DOCUMENTS_TYPE)
				|| key.equals(RESTRICTED_SEARCH_FOLDERS_TYPE)
				|| key.equals(DOC_NAME_PREFILL_FILE_NAME)
				|| key.equals(BOX_SHARE_ENABLED) 
				|| key.equals(BOX_COPY_ENABLED)
				|| key.equals(APPROVAL_WORKFLOW_ENABLED)
				|| key.equals(REDACTION_ENABLED)
				|| key.equals(BOX_SERVER_TOKEN_ENABLED)
				|| key.equals(BURN_PDF_TO_PDF)
				|| key.equals(CORS_UPLOAD_ENABLED)
				|| key.equals(REDACTION_ALLOW_MERGE_SPLIT)
				|| key.equals(ENABLE_WSI)
				|| key.equals(SEARCH_SHOW_HIDDEN_PROPERTIES))
			return Boolean.class;
		else if (key.equals(MAX_DOWNLOAD_SIZE)
				|| key.equals(MAX_HITS)
				|| key.equals(MAX_IN_MEMORY_RETRIEVE_SIZE)
				|| key.equals(MAX_ITEM_TYPES)
				|| key.equals(MAX_WORKLISTS)
				|| key.equals(TIMEOUT_IN_SECONDS)
				|| key.equals(TRACE_LEVEL)
				|| key.equals(TEAMSPACES_DISPLAY_RECENT_VALUE))
			return Integer.class;
		else if (key.equals(DOCUMENT_SYSTEM_PROPERTIES)
				|| key.equals(FOLDER_DEF_COLS)
				|| key.equals(FOLDER_SYSTEM_PROPERTIES)
				|| key.equals(PROPERTIES_MAPPING)
				|| key.equals(LANGUAGE_CODES)
				|| key.equals(SEARCH_DEF_COLS)
				|| key.equals(SEARCH_FILTERED_DOCUMENT_PROPERTIES)
				|| key.equals(SEARCH_FILTERED_FOLDER_PROPERTIES)
				|| key.equals(SEARCH_OP_BOOLEAN)
				|| key.equals(SEARCH_OP_DATETIME)
				|| key.equals(SEARCH_OP_FLOAT)
				|| key.equals(SEARCH_OP_ID)
				|| key.equals(SEARCH_OP_INTEGER)
				|| key.equals(TEAMSPACES_DELETE_TASK_ID)
				|| key.equals(TEAMSPACES_DELETE_TASK_PWD)
				|| key.equals(SEARCH_OP_OBJECT)
				|| key.equals(SEARCH_OP_STRING)
				|| key.equals(SEARCH_OP_USER)
				|| key.equals(FOLDER_MAGAZINE_DEF_COLS)
				|| key.equals(SEARCH_MAGAZINE_DEF_COLS)
				|| key.equals(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS) 
				|| key.equals(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS)
				|| key.equals(CONNECTIONS_REVIEW_ADMIN_USER_IDS)
				|| key.equals(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS)
				|| key.equals(CONNECTIONS_GLOBAL_ADMIN_USER_IDS)
				|| key.equals(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS)
				|| key.equals(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS)
				|| key.equals(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS))
			return String[].class;
		else
			return String.class;
	}

	/**
	 * Rename legacy CM system property values, see com.ibm.ecm.util.cm.CMSearchConstants
	 * 
	 * @param key the property key
	 * @param isArray whether the property holds an array of values
	 */
	private void renameCMSystemProperties(String key, boolean isArray) {
		// Converts legacy names stored under key into CMSearchConstants.SystemAttribute names. A
		// missing property is left alone. Names that are not LegacySystemAttribute constants are
		// kept unchanged.
		final String methodName = "renameCMSystemProperties";
		String value = (String) properties.get(key);
		AdminLogger.logDebug(this, methodName, key + " : " + value);
		if (value == null) {
			return;
		}
		if (!isArray) {
			try {
				// valueOf throws IllegalArgumentException for a name that is not a
				// LegacySystemAttribute constant. That exception is swallowed and the stored value
				// is kept.
				CMSearchConstants.SystemAttribute sysAttrib = CMSearchConstants.LegacySystemAttribute.valueOf(value).toSystemAttribute();
				AdminLogger.logDebug(this, methodName, "Renamed " + key + " : " + sysAttrib);
				properties.setProperty(key, sysAttrib.toString());
			} catch (Exception e) {
				// ignore
			}
		} else {
			// For list properties each element is converted on its own. The renamed set records
			// which legacy names were converted.
			String[] values = stringToArray(value);
			Set<String> renamed = new HashSet<String>();
			for (int i = 0; i < values.length; i++) {
				value = values[i];
				if (!renamed.contains(value)) {
					CMSearchConstants.LegacySystemAttribute oldSysAttrib = null;
					try {
						oldSysAttrib = CMSearchConstants.LegacySystemAttribute.valueOf(value);
					} catch (Exception e) {
						continue;
					}
					if (oldSysAttrib != null) {
						values[i] = oldSysAttrib.toSystemAttribute().toString();
						renamed.add(value);
					}
				}
			}
			// The property is rewritten only when at least one element was converted, so a list
			// with no legacy names is left untouched.
			if (!renamed.isEmpty()) {
				value = arrayToString(values);
				AdminLogger.logDebug(this, methodName, "Renamed " + key + ": " + value);
				properties.setProperty(key, value);
			}
		}
	}

	/**
	 * Get the repository name.
	 * 
	 * @return the repository name
	 */
	@Override
	public String getName() {
		return properties.getProperty(NAME);
	}
	
	/**
	 * Set the repository name.
	 * 
	 * @param name the repository name
	 */
	public void setName(String name) {
		properties.setProperty(NAME, name);
	}
	
	/**
	 * Get the repository Type
	 * 
	 * @return the repository Type
	 */
	public String getType() {
		return properties.getProperty(TYPE);
	}
	
	/**
	 * Set the repository Type
	 * 
	 * @param type the repository Type
	 */
	public void setType(String type) {
		properties.setProperty(TYPE, type);
	}
	
	/**
	 * Set whether the enable the WSI
	 * 
	 * @param value true/false
	 */
	private void setEnableWSI(boolean value) {
		properties.setProperty(ENABLE_WSI, Boolean.toString(value));
	}
	
	/**
	 * Get the server name.
	 * 
	 * @return the server name
	 */
	public String getServerName() {
		return properties.getProperty(SERVER_NAME);
	}
	
	/**
	 * Get the server name with the tenant id appended.
	 *
	 * @return the server name with tenant id
	 */
	public String getServerNameWithTenantId() {
		String serverName = properties.getProperty(SERVER_NAME);
		String tenantId = getTenantId();
		
		// The tenant id query is appended only when a server name is set, the name does not
		// already contain "tenantId" anywhere, and a tenant id exists. With tenant "t1", "srv/app"
		// becomes "srv/app/?tenantId=t1".
		if ((serverName != null && !serverName.isEmpty()) && !serverName.contains("tenantId") && (tenantId != null)) {
			// With a trailing slash only the query is added, so "srv/app/" also becomes
			// "srv/app/?tenantId=t1" without a double slash.
			if (serverName.endsWith("/")) {
				serverName = serverName + "?tenantId=" + tenantId;	
			} else {
				serverName = serverName + "/?tenantId=" + tenantId;
			}
		}
		return serverName;
	}

	/**
	 * Set the server name.
	 * 
	 * @param serverName the server name
	 */
	public void setServerName(String serverName) {
		properties.setProperty(SERVER_NAME, serverName);
	}
	
	/**
	 * Get whether to prefill the docName based upon the filename
	 * 
	 * @return true/false
	 */
	public boolean isDocNamePropSetWithFileName() {
		return getBooleanPropertyValue(DOC_NAME_PREFILL_FILE_NAME);
	}

	/**
	 * Set whether to prefill the docName based upon the filename.
	 * 
	 * @param bool true/false
	 */
	public void setDocNamePropSetWithFileName(boolean bool) {
		properties.setProperty(DOC_NAME_PREFILL_FILE_NAME, Boolean.toString(bool));
	}

	/**
	 * Get whether teamspaces are enabled
	 * 
	 * @return true/false
	 */
	public boolean isTeamspacesEnabled() {
		return getBooleanPropertyValue(TEAMSPACES_ENABLED);
	}
	
	/**
	 * Set whether the teamspaces are enabled.
	 * 
	 * @param teamspacesEnabled true/false
	 */
	public void setTeamspacesEnabled(boolean teamspacesEnabled) {
		properties.setProperty(TEAMSPACES_ENABLED, Boolean.toString(teamspacesEnabled));
	}

	/**
	 * Get whether entry templates are enabled
	 * 
	 * @return true/false
	 */
	public boolean isEntryTemplatesEnabled() {
		return getBooleanPropertyValue(ENTRY_TEMPLATE_ENABLED);
	}
	
	/**
	 * Set whether the entry templates are enabled.
	 * 
	 * @param entryTemplatesEnabled
	 */
	public void setEntryTemplatesEnabled(boolean entryTemplatesEnabled) {
		properties.setProperty(ENTRY_TEMPLATE_ENABLED, Boolean.toString(entryTemplatesEnabled));
	}

	/**
	 * Get the association between entry templates and CM root folders.
	 *
	 * @return the associations
	 */
	public String getCmEntryTemplateRootFolderAssociations() {
		return properties.getProperty(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS);
	}

	/**
	 * Set the association between entry templates and CM root folders.
	 *
	 * @param cmEntryTemplateRootFolderAssociations
	 */
	public void setCmEntryTemplateRootFolderAssociations(String cmEntryTemplateRootFolderAssociations) {
		properties.setProperty(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS, cmEntryTemplateRootFolderAssociations);
	}

	/**
	 * Get whether team space sync is applicable 
	 * 
	 * @return true/false
	 */
	public boolean getSyncEnabled() {
		return getBooleanPropertyValue(SYNC_ENABLED);
	}
	
	/**
	 * Set whether team space sync is applicable
	 * 
	 * @param teamspaceSyncEnabled the sync flag
	 */
	public void setSyncEnabled(boolean teamspaceSyncEnabled) {
		properties.setProperty(SYNC_ENABLED, Boolean.toString(teamspaceSyncEnabled));
	}

	/**
	 * Get the sync repository id number
	 * 
	 * @return the sync repository id
	 */
	public long getSyncRepositoryId() {
		return getIntPropertyValue(SYNC_REPOSITORY_ID);
	}
	
	public void setSyncRepositoryId(long syncRepositoryId) {
		// Stored as decimal text, so 42 becomes "42".
		properties.setProperty(SYNC_REPOSITORY_ID, new Long(syncRepositoryId).toString());
	}
	
	/**
	 * Determine if compound documents are enabled.
	 * 
	 * @return true/false
	 */
	public boolean isCompoundDocumentsEnabled()
	{
		return getBooleanPropertyValue(COMPOUND_DOCUMENTS_ENABLED);
	}
	
	/**
	 * Set the compound documents enabled flag
	 * 
	 * @param compoundDocumentsEnabled
	 */
	public void setCompoundDocumentsEnabled(boolean compoundDocumentsEnabled)
	{
		properties.setProperty(COMPOUND_DOCUMENTS_ENABLED, Boolean.toString(compoundDocumentsEnabled));	
	}
	
	/**
	 * Determine if database encoding is UTF8.
	 * 
	 * @return true/false
	 */
	public boolean isDatabaseEncodingUTF8()
	{
		return getBooleanPropertyValue(DATABASE_ENCODING_UTF8);
	}
	
	/**
	 * Set the database encoding UTF8 enabled flag
	 * 
	 * @param databaseEncodingUTF8
	 */
	public void setDatabaseEncodingUTF8(boolean databaseEncodingUTF8)
	{
		properties.setProperty(DATABASE_ENCODING_UTF8, Boolean.toString(databaseEncodingUTF8));	
	}

	/**
	 * Get whether team spaces owner modify role enabled
	 * 
	 * @return true/false
	 */
	public boolean isTeamspaceOwnerModifyRole() {
		return getBooleanPropertyValue(TEAMSPACES_OWNER_MODIFY_ROLE);
	}
	
	/**
	 * Set whether team space owner modify role is enabled
	 * 
	 * @param teamspacesOwnerModifyRole
	 */
	public void setTeamspaceOwnerModifyRole(boolean teamspacesOwnerModifyRole) {
		properties.setProperty(TEAMSPACES_OWNER_MODIFY_ROLE, Boolean.toString(teamspacesOwnerModifyRole));
	}

	/**
	 * Get whether the teamspace Recent Activity is enabled
	 * 
	 * @return true/false
	 */
	public boolean isTeamspaceRecentEnabled() {
		return getBooleanPropertyValue(TEAMSPACES_DISPLAY_RECENT);
	}
	
	/**
	 * Set whether teamspace Recent Activity is enabled
	 * 
	 * @param value
	 */
	public void setTeamspaceRecentEnabled(boolean value) {
		properties.setProperty(TEAMSPACES_DISPLAY_RECENT, Boolean.toString(value));
	}

	/**
	 * Get whether the teamspace Async Task Delete is enabled
	 * 
	 * @return true/false
	 */
	public boolean isTeamspaceTaskEnabledEnabled() {
		return getBooleanPropertyValue(TEAMSPACES_DELETE_TASK_ENABLE);
	}
	
	 /**
	 * Set whether the teamspace Async Task Delete is enabled
	 * 
	 * @param value
	 */
	public void setTeamspaceTaskEnabledEnabled(boolean value) {
		properties.setProperty(TEAMSPACES_DELETE_TASK_ENABLE, Boolean.toString(value));
	}
	
	 /**
	  * Get the teamspace task delete task ID
	  * 
	  * @return the task ID
	  */
	public String getTeamspaceDeleteTaskId() {
		return properties.getProperty(TEAMSPACES_DELETE_TASK_ID);
	}
		
	/**
	 * Set the teamspace delete async task ID.
	 * 
	 * @param val
	 */
	public void setTeamspaceDeleteTaskId(String val) {
		properties.setProperty(TEAMSPACES_DELETE_TASK_ID, val);
	}
	
	/**
	 * Get the stored teamspace delete task password
	 * 
	 * @return the stored password
	 */
	public String getTeamspaceDeleteTaskPwd() {
		// Returns the stored text as it is. setTeamspaceDeleteTaskPwd writes it in encrypted form,
		// and nothing is decrypted here.
		return properties.getProperty(TEAMSPACES_DELETE_TASK_PWD);
	}
	
	/**
	 * Get the encrypted teamspace delete async task password
	 * 
	 * @return encrypted password
	 */
	public String getTeamspaceDeleteTaskPwdEncrypted() {
		return properties.getProperty(TEAMSPACES_DELETE_TASK_PWD);
	}
	
	private SettingsConfig getSettingsConfig()
	{
		// Returns null when the settings lookup throws either exception. The password setters call
		// this inside their try blocks, so a null ends as a logged error there, and the stored
		// password stays as it was.
		SettingsConfig config = null;
		try {
			config = (SettingsConfig) GlobalConfigHelper.getConfigInterface(getTenantId()).getSettingsConfig("navigator");
		} catch (ConfigurationException e) {
		} catch (MissingValueException e) {
		}
		return config;
	}
	
	/**
	 * Set the teamspace delete async task password
	 * 
	 * @param pwd
	 */
	public void setTeamspaceDeleteTaskPwd(String pwd) {
		try {
			String currentPassword = getTeamspaceDeleteTaskPwd();

			// This reduces to: pwd is non-empty, and either nothing is stored or the stored value
			// differs from pwd. A null or empty pwd never replaces the stored password.
			if ((pwd != null && pwd.length() > 0) && (
					(currentPassword != null && !currentPassword.equals(pwd))
					|| (currentPassword == null))
					||
					(pwd != null && pwd.length() > 0) && currentPassword == null
				) {
				AdminLogger.logInfo(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd", "updating the password.");

				SettingsConfig settingConfig = getSettingsConfig();
				String key = settingConfig.getEncryptionKey();
				SecretKey keyObject = null;
				String value = null;
				// With no encryption key in the navigator settings, the default Cryption key is
				// loaded and used. Otherwise a key is generated from the configured string.
				if(key == null || key.length() == 0) {
					Cryption.loadDefaultKey();
					value = Cryption.encrypt(pwd);
				} else {
					keyObject = Cryption.generateKey(key);
					value = Cryption.encrypt(pwd, keyObject);
				}
				// Only the encrypted form is stored. getTeamspaceDeleteTaskPwd and
				// getTeamspaceDeleteTaskPwdEncrypted both return this stored text unchanged.
				properties.setProperty(TEAMSPACES_DELETE_TASK_PWD, value);
				
			} else {
				AdminLogger.logInfo(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd", "current password equals new password.  Not updating it.");
			}
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd", "Exception: ", e);
		}
	}
	
	/**
	 * Get the task manager proxy user ID.
	 * 
	 * @return the user ID
	 */
	public String getTaskManagerProxyUserId() {
		return properties.getProperty(TASK_MGR_PROXY_USER_ID);
	}

	/**
	 * Set the task manager proxy user ID
	 * 
	 * @param val the user ID
	 */
	public void setTaskManagerProxyUserId(String val) {
		properties.setProperty(TASK_MGR_PROXY_USER_ID, val);
	}

	/**
	 * Get the task manager proxy password.
	 * 
	 * @return the decrypted password
	 */
	public String getTaskManagerProxyPwd() {
		// Never returns null. With no stored password, or when decryption throws, the result is
		// the empty string.
		String clearTextPassword = "";
		String pwd = properties.getProperty(TASK_MGR_PROXY_PWD);
		if (pwd != null && !pwd.equals("")) {
			try {
				AdminLogger.logDebug(RepositoryConfig.class, "getTaskManagerProxyPwd", "Navigator: about to decrypt password");
				clearTextPassword = Cryption.decrypt(pwd);
			} catch(Exception e) {
				AdminLogger.logError(RepositoryConfig.class, "getTaskManagerProxyPwd", "unexpected error", e);
			}
		}
		return clearTextPassword;
	}
	
	/**
	 * Get the encrypted task manager proxy password.
	 * 
	 * @return the encrypted password
	 */
	public String getTaskManagerProxyPwdEncrypted() {
		return properties.getProperty(TASK_MGR_PROXY_PWD);
	}

	/**
	 * Set the task manager proxy password
	 * 
	 * @param pwd the password
	 */
	public void setTaskManagerProxyPwd(String pwd) {
		try {
			// The current password is the decrypted one. Submitting the same password again
			// therefore does not re-encrypt and rewrite it.
			String currentPassword = getTaskManagerProxyPwd();

			// A null or empty password clears the stored value to the empty string instead of
			// being encrypted.
			if ((pwd == null || pwd.length() == 0)) {
				AdminLogger.logInfo(RepositoryConfig.class, "setTaskManagerProxyPwd", "Setting empty task manager password");
				properties.setProperty(TASK_MGR_PROXY_PWD, "");
			} else if ((currentPassword != null && !currentPassword.equals(pwd))
				|| (currentPassword == null)) {
				AdminLogger.logInfo(RepositoryConfig.class, "setTaskManagerProxyPwd", "updating the password.");

				SettingsConfig settingConfig = getSettingsConfig();
				String key = settingConfig.getEncryptionKey();
				SecretKey keyObject = null;
				String value = null;
				// Same key rule as setTeamspaceDeleteTaskPwd: the default Cryption key when no key
				// is configured, otherwise a key generated from the configured string.
				if(key == null || key.length() == 0) {
					Cryption.loadDefaultKey();
					AdminLogger.logInfo(RepositoryConfig.class, "setTaskManagerProxyPwd", "Encrypting string in repository config, no key");
					value = Cryption.encrypt(pwd);
				} else {
					keyObject = Cryption.generateKey(key);
					AdminLogger.logInfo(RepositoryConfig.class, "setTaskManagerProxyPwd", "Encrypting string in repository config, with key");
					value = Cryption.encrypt(pwd, keyObject);
				}
				AdminLogger.logInfo(RepositoryConfig.class, "setTaskManagerProxyPwd", "Setting encrypted password in repository config");
				properties.setProperty(TASK_MGR_PROXY_PWD, value);
				
			} else {
				AdminLogger.logInfo(RepositoryConfig.class, "setTaskManagerProxyPwd", "current password equals new password.  Not updating it.");
			}
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, "setTaskManagerProxyPwd", "Exception: ", e);
		}
	}

	/**
	 * Get the team spaces recent value
	 * 
	 * @return the recent value
	 */
	public int getTeamspaceRecentValue() {
		// Reads the default of 30 when nothing is stored.
		return (int) getIntPropertyValue(TEAMSPACES_DISPLAY_RECENT_VALUE);
	}
	
	/**
	 * Set the team spaces recent value
	 * @param val
	 */
	public void setTeamspaceRecentValue(int val) {
		// Long.toString of an int gives the same digits as Integer.toString, so 30 is stored as
		// "30".
		properties.setProperty(TEAMSPACES_DISPLAY_RECENT_VALUE, Long.toString(val));
	}

	/**
	 * Get the date format
	 * 
	 * @return the date format string
	 */
	public String getDateFormat() {
		return properties.getProperty(DATE_FORMAT);
	}
	
	/**
	 * Set the date format
	 * 
	 * @param dateFormat the date format
	 */
	public void setDateFormat(String dateFormat) {
		properties.setProperty(DATE_FORMAT, dateFormat);
	}
	 
	/**
	 * Get the time format
	 * 
	 * @return the time format string
	 */
	public String getTimeFormat() {
		return properties.getProperty(TIME_FORMAT);
	}
	
	/**
	 * Set the time format
	 * 
	 * @param timeFormat the time format
	 */
	public void setTimeFormat(String timeFormat) {
		properties.setProperty(TIME_FORMAT, timeFormat);
	}
	 
	/**
	 * Get the timestamp format
	 * 
	 * @return the timestamp format string
	 */
	public String getTimestampFormat() {
		return properties.getProperty(TIMESTAMP_FORMAT);
	}
	
	/**
	 * Set the timestamp format
	 * 
	 * @param timestampFormat the timestamp format
	 */
	public void setTimestampFormat(String timestampFormat) {
		properties.setProperty(TIMESTAMP_FORMAT, timestampFormat);
	}
	
	/**
	 * Get the maximum download size
	 * 
	 * @return the maximum download size
	 */
	public int getMaxDownloadSize() {
		return (int) getIntPropertyValue(MAX_DOWNLOAD_SIZE);
	}
	
	/**
	 * Set the maximum download size
	 * 
	 * @param maxDownloadSize
	 */
	public void setMaxDownloadSize(int maxDownloadSize) {
		properties.setProperty(MAX_DOWNLOAD_SIZE, Integer.toString(maxDownloadSize));
	}
	
	/**
	 * Get the maximum download size for in memory retrieve
	 * 
	 * @return the maximum download size for in memory retrieve
	 */
	public int getMaxInMemoryRetrieveSize() {
		return (int) getIntPropertyValue(MAX_IN_MEMORY_RETRIEVE_SIZE);
	}
	
	/**
	 * Set the maximum download size for in memory retrieve
	 * 
	 * @param maxInMemoryRetrieveSize - maximum download size for in memory retrieve
	 */
	public void setMaxInMemoryRetrieveSize(int maxInMemoryRetrieveSize) {
		properties.setProperty(MAX_IN_MEMORY_RETRIEVE_SIZE, Integer.toString(maxInMemoryRetrieveSize));
	}
	
	/**
	 * Determine whether the searches should match ALL
	 * 
	 * @return true/false
	 */
	public boolean isMatchAll() {
		return getBooleanPropertyValue(MATCH_ALL);
	}

	/**
	 * Set whether the searches should match all.
	 * 
	 * @param matchAll true/false
	 */
	public void setMatchAll(boolean matchAll) {
		properties.setProperty(MATCH_ALL, Boolean.toString(matchAll));
	}
	
	/**
	 * Get the default search type.
	 * 
	 * @return the default search type (i.e. basic or advanced)
	 */
	public String getDefaultSearchType() {
		return properties.getProperty(DEFAULT_SEARCH_TYPE);
	}

	/**
	 * Set default search type (i.e. basic or advanced).
	 * 
	 * @param defaultSearchType default search type
	 */
	public void setDefaultSearchType(String defaultSearchType) {
		properties.setProperty(DEFAULT_SEARCH_TYPE, defaultSearchType);
	}
	
	
	/**
	 * Get whether the restricted search documents type.
	 * 
	 * @return true or false
	 */
	public boolean getRestrictedSearchDocumentsType() {
		return getBooleanPropertyValue(RESTRICTED_SEARCH_DOCUMENTS_TYPE);
	}
	
	/**
	 * Set restricted search document type.
	 * 
	 * @param isChecked - true or false
	 */
	public void setRestrictedSearchDocumentsType(boolean isChecked) {
		properties.setProperty(RESTRICTED_SEARCH_DOCUMENTS_TYPE, Boolean.toString(isChecked));
	}

	/**
	 * Get whether the restricted search folders type.
	 * 
	 * @return true or false
	 */
	public boolean getRestrictedSearchFoldersType() {
		return getBooleanPropertyValue(RESTRICTED_SEARCH_FOLDERS_TYPE);
	}
	
	/**
	 * Set restricted search folder type.
	 * 
	 * @param isChecked - true or false
	 */
	public void setRestrictedSearchFoldersType(boolean isChecked) {
		properties.setProperty(RESTRICTED_SEARCH_FOLDERS_TYPE, Boolean.toString(isChecked));
	}

	/**
	 * Get the default search version.
	 * 
	 * @return the default search version (i.e. current or all)
	 */
	public String getDefaultSearchVersion() {
		return properties.getProperty(DEFAULT_SEARCH_VERSION);
	}

	/**
	 * Set default search version (i.e. current or all)
	 * 
	 * @param defaultSearchVersion default search version
	 */
	public void setDefaultSearchVersion(String defaultSearchVersion) {
		properties.setProperty(DEFAULT_SEARCH_VERSION, defaultSearchVersion);
	}

	/**
	 * Get the all classes search option.
	 * 
	 * @return the all classes search option
	 */
	public String getAllClassesSearch() {
		// The fallback equals ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS, the same value
		// the defaults map holds.
		return properties.getProperty( ALL_CLASSES_SEARCH, "documentsIncludesNonFolders");
	}

	/**
	 * Set the all classes search option.
	 * 
	 * @param allClassesSearch the all classes search option
	 */
	public void setAllClassesSearch(String allClassesSearch) {
		properties.setProperty(ALL_CLASSES_SEARCH, allClassesSearch);
	}

	/**
	 * Get the port number
	 * 
	 * @return port number
	 */
	public String getPortNumber() {
		return getPropertyValue(PORT_NUMBER);
	}
	
	/**
	 * Set the port number.
	 * 
	 * @param port number
	 */
	public void setPortNumber(String port) {
		properties.setProperty(PORT_NUMBER, port);
	}
	
	/**
	 * Get the configuration file for afp 2 pdf conversion.
	 * 
	 * @return the configuration file name
	 */
	public String getAfp2PdfConfigFile() {
		return properties.getProperty(AFP2PD_CONFIG_FILE);
	}
	
	/**
	 * Set the configuration file for afp to pdf conversion.
	 * 
	 * @param afp2PdfConfigFile the configuration file name
	 */
	public void setAfp2PdfConfigFile(String afp2PdfConfigFile) {
		properties.setProperty(AFP2PD_CONFIG_FILE, afp2PdfConfigFile);
	}
	
	/**
	 * Get the transformation xml file
	 * 
	 * @return the transformation XML file name
	 */
	public String getTransformXMLFile() {
		return properties.getProperty(XFORM_XML_FILE);
	}
	
	/**
	 * Set the transformation XML file name
	 * 
	 * @param transformXMLFile the XML file name
	 */
	public void setTransformXMLFile(String transformXMLFile) {
		properties.setProperty(XFORM_XML_FILE, transformXMLFile);
	}
	
	/**
	 * Get the ODSSL property
	 * 
	 * @return OD SSL
	 */
	public String getODSSL() {
		return properties.getProperty(OD_SSL);
	}
	
	/**
	 * Set the OD SSL
	 * 
	 * @param odSSL
	 */
	public void setODSSL(String odSSL) {
		properties.setProperty(OD_SSL, odSSL);
	}
	
	/**
	 * Get the ODKeyRingDBFile property
	 * 
	 * @return OD Keyring database file
	 */
	public String getODKeyringDBFile() {
		return properties.getProperty(OD_KEYRING_DBFILE);
	}
	
	/**
	 * Set the OD KeyRing database file
	 * 
	 * @param odKeyringDBFile
	 */
	public void setODKeyringDBFile(String odKeyringDBFile) {
		properties.setProperty(OD_KEYRING_DBFILE, odKeyringDBFile);
	}
	
	/**
	 * Get the ODKeyRing Stash File property
	 * 
	 * @return OD Keyring Stash
	 */
	public String getODKeyringStashFile() {
		return properties.getProperty(OD_KEYRING_STASHFILE);
	}
	
	/**
	 * Set the OD Keyringstash File
	 * 
	 * @param odKeyringStashFile
	 */
	public void setODKeyringStashFile(String odKeyringStashFile) {
		properties.setProperty(OD_KEYRING_STASHFILE, odKeyringStashFile);
	}
	
	/**
	 * Get the customProperties 
	 * 
	 * @return customProperties
	 */
	public String getCustomProperties() {
		return properties.getProperty(CUSTOM_PROPS);
	}
	
	/**
	 * Set the custom Properties
	 * 
	 * @param customProps
	 */
	public void setCustomProperties(String customProps) {
		properties.setProperty(CUSTOM_PROPS, customProps);
	}
	
	@Override
	public boolean isValid() {
		// Reads true when nothing is stored, per the defaults map.
		return getBooleanPropertyValue(IS_VALID);
	}
	
	@Override
	public void setValid(boolean value) {
		properties.setProperty(IS_VALID, Boolean.toString(value));
	}
	
	public boolean isWarning() {
		return getBooleanPropertyValue(IS_WARN);
	}
	
	public void setWarning(boolean value) {
		properties.setProperty(IS_WARN, Boolean.toString(value));
	}
		
	public int getTraceLevel() {
		return getIntPropertyValue(TRACE_LEVEL);
	}
	
	public void setTraceLevel(int traceLevel) {
		properties.setProperty(TRACE_LEVEL, Integer.toString(traceLevel));
	}
	
	public String getTraceDir() {
		return properties.getProperty(TRACE_DIR);
	}
	
	public void setTraceDir(String traceDir) {
		properties.setProperty(TRACE_DIR, traceDir);	
	}
	
	public String getTempDir() {
		return properties.getProperty(TEMP_DIR);
	}
	
	public void setTempDir(String tempDir) {
		properties.setProperty(TEMP_DIR, tempDir);
	}
	
	public boolean isShowDocLocation() {
		return getBooleanPropertyValue(SHOW_DOC_LOCATION);
	}
	
	public void setShowDocLocation(boolean showDocLocation) {
		properties.setProperty(SHOW_DOC_LOCATION, Boolean.toString(showDocLocation));	
	}
	
	public String getAfpConversion() {
		return properties.getProperty(AFP_CONVERSION);
	}
	
	public void setAfpConversion(String afpConversion) {
		properties.setProperty(AFP_CONVERSION, afpConversion);
		
	}
	public String getLineConversion() {
		return properties.getProperty(LINE_CONVERSION);
	}
	
	public void setLineConversion(String lineConversion) {
		properties.setProperty(LINE_CONVERSION, lineConversion);		
	}
	
	public int getMaxHits() {
		return getIntPropertyValue(MAX_HITS);
	}
	
	public void setMaxHits(int maxHits) {
		properties.setProperty(MAX_HITS, Integer.toString(maxHits));	
	}

	public String getFolderSearchExpression() {
		return properties.getProperty(FOLDER_SEARCH_EXPRESSION);
	}
	
	public void setFolderSearchExpression(String folderSearchExpression) {
		properties.setProperty(FOLDER_SEARCH_EXPRESSION, folderSearchExpression);
	}
	
	public boolean getStatusDocNotes(){
		return getBooleanPropertyValue(STATUS_DOC_NOTES);
	}

	public boolean getStatusDocHold(){
		return getBooleanPropertyValue(STATUS_DOC_HOLD);
	}

	public boolean getStatusDocCheckedOut(){
		return getBooleanPropertyValue(STATUS_DOC_CHECKED_OUT);
	}

	public boolean getStatusDocBookmarks(){
		return getBooleanPropertyValue(STATUS_DOC_BOOKMARKS);
	}

	public boolean getStatusDocDeclaredRecord(){
		return getBooleanPropertyValue(STATUS_DOC_DECLARED_RECORD);
	}

	public boolean getStatusDocMinorVersions(){
		return getBooleanPropertyValue(STATUS_DOC_MINOR_VERSIONS);
	}

	public boolean getStatusDocCompoundDocument(){
		return getBooleanPropertyValue(STATUS_DOC_COMPOUND_DOCUMENT);
	}

	public boolean getStatusWorkItemCheckedOut(){
		return getBooleanPropertyValue(STATUS_WORK_ITEM_CHECKED_OUT);
	}

	public boolean getStatusWorkItemLocked(){
		return getBooleanPropertyValue(STATUS_WORK_ITEM_LOCKED);
	}

	public boolean getStatusWorkItemSuspended(){
		return getBooleanPropertyValue(STATUS_WORK_ITEM_SUSPENDED);
	}

	public boolean getStatusWorkItemDeadline(){
		return getBooleanPropertyValue(STATUS_WORK_ITEM_DEADLINE);
	}
	
	/**
	 * Get the max cabinet limit.
	 * 
	 * @return max cabinet limit
	 */
	public int getMaxCabinets() {
		// Zero until setMaxCabinets is called. The value lives only in this field, not in
		// properties.
		return maxCabinets;
	}
	
	/**
	 * Set the max cabinet limit.
	 * 
	 * @param maxCabinets
	 */
	public void setMaxCabinets(int maxCabinets) {
		this.maxCabinets = maxCabinets;
	}

	/**
	 * Get the OnDemand Configuration object
	 * 
	 * @param request
	 * @return onDemand config object
	 * @throws Exception
	 */
	public ODConfig getODConfig(HttpServletRequest request) throws Exception {
		 // The OnDemand login settings are looked up under this repository's own ID prefix and
		 // object ID.
		 ODLoginConfig odLoginConfig = (ODLoginConfig)GlobalConfigHelper.getConfigInterface(request).getConfiguration(ODLoginConfig.class, getIdPrefix(), getObjectId());
		 return odLoginConfig.getODConfig(request);
	}
	
	public String getProtocol() {
		return properties.getProperty(PROTOCOL);
	}
	
	public void setProtocol(String protocol) {
		properties.setProperty(PROTOCOL, protocol);
	}
	
	public String getDomainId() {
		return properties.getProperty(DOMAIN_ID);
	}
	
	public void setDomainId(String domainId) {
		properties.setProperty(DOMAIN_ID, domainId);
	}

	public String getObjectStore() {
		return properties.getProperty(OBJECT_STORE);
	}

	public void setObjectStore(String objectStore) {
		properties.setProperty(OBJECT_STORE, objectStore);
	}
	
	/**
	 * Get the object store display name.
	 * 
	 * @return the object store display name
	 */
	public String getObjectStoreDisplayName() {
		return properties.getProperty(OBJECT_STORE_DISPLAY_NAME);
	}
	
	public void setObjectStoreDisplayName(String objectStore) {
		properties.setProperty(OBJECT_STORE_DISPLAY_NAME, objectStore);
	}

	public String getConnectionPoint() {
		return properties.getProperty(CONNECTION_POINT);
	}

	public void setConnectionPoint(String connectionPoint) {
		properties.setProperty(CONNECTION_POINT, connectionPoint);
	}

	public String getCmisRepositoryID() {
		return properties.getProperty(CMIS_REPOSITORY_ID);
	}

	public void setCmisRepositoryID(String cmisRepositoryID) {
		properties.setProperty(CMIS_REPOSITORY_ID, cmisRepositoryID);
	}

	public String getCmisBindingType() {
		return properties.getProperty(CMIS_BINDING_TYPE);
	}

	public void setCmisBindingType(String cmisBindingType) {
		properties.setProperty(CMIS_BINDING_TYPE, cmisBindingType);
	}

	public String getUseGzipEncoding() {
		return properties.getProperty(USE_GZIP_ENCODING);
	}

	public void setUseGzipEncoding(String useGzipEncoding) {
		properties.setProperty(USE_GZIP_ENCODING, useGzipEncoding);
	}
	
	public Boolean getAddAsMajorVersion(){
		return getBooleanPropertyValue(ADD_AS_MAJOR_VERSION);
	}

	public void setAddAsMajorVersion(Boolean addAsMajorVersion){
		properties.setProperty(ADD_AS_MAJOR_VERSION, Boolean.toString(addAsMajorVersion));
	}
	
	public Boolean getCheckinAsMajorVersion(){
		return getBooleanPropertyValue(CHECKIN_AS_MAJOR_VERSION);
	}

	public void setCheckinAsMajorVersion(Boolean checkinAsMajorVersion){
		properties.setProperty(CHECKIN_AS_MAJOR_VERSION, Boolean.toString(checkinAsMajorVersion));
	}
	
	public Boolean getIncludeWorkflowDefinition(){
		return getBooleanPropertyValue(INCLUDE_WORKFLOW_DEFINITION);
	}

	public void setIncludeWorkflowDefinition(Boolean includeWorkflowDefinition){
		properties.setProperty(INCLUDE_WORKFLOW_DEFINITION, Boolean.toString(includeWorkflowDefinition));
	}
	
	public Boolean getIncludeFormTemplate(){
		return getBooleanPropertyValue(INCLUDE_FORM_TEMPLATE);
	}

	public void setIncludeFormTemplate(Boolean includeFormTemplate){
		properties.setProperty(INCLUDE_FORM_TEMPLATE, Boolean.toString(includeFormTemplate));
	}
	
	// Annotation Security
	public String getAnnotationSecurity() {
		return properties.getProperty(ANNOTATION_SECURITY);
	}

	public void setAnnotationSecurity(String annotationSecurity) {
		properties.setProperty(ANNOTATION_SECURITY, annotationSecurity);
	}
	
	// DOCNAME_PROPERTY
	public String getDocNameProperty(){
		return properties.getProperty(DOC_NAME_PROPERTY);
	}

	public void setDocNameProperty(String docNameProp){
		properties.setProperty(DOC_NAME_PROPERTY, docNameProp);
	}
	
	// FOLDER_NAME_PROPERTY
	public String getFolderNameProperty(){
		return properties.getProperty(FOLDER_NAME_PROPERTY);
	}

	public void setFolderNameProperty(String folderNameProp){
		properties.setProperty(FOLDER_NAME_PROPERTY, folderNameProp);
	}
	
	// DOCUMENT_SYSTEM_PROPERTIES
	public String[] getDocumentSystemProperties() {
		return stringToArray(properties.getProperty(DOCUMENT_SYSTEM_PROPERTIES));
	}

	public void setDocumentSystemProperties(String[] documentSystemProps) {
		properties.setProperty(DOCUMENT_SYSTEM_PROPERTIES, arrayToString(documentSystemProps));
	}
	
	// FOLDER_SYSTEM_PROPERTIES
	public String[] getFolderSystemProperties() {
		return stringToArray(properties.getProperty(FOLDER_SYSTEM_PROPERTIES));
	}

	public void setFolderSystemProperties(String[] folderSystemProps) {
		properties.setProperty(FOLDER_SYSTEM_PROPERTIES, arrayToString(folderSystemProps));
	}
	
	// FOLDER_DEFAULT_COLUMNS
	public String[] getFolderDefaultColumns() {
		return stringToArray(properties.getProperty(FOLDER_DEF_COLS));
	}

	public void setFolderDefaultColumns(String[] folderDefCols) {
		properties.setProperty(FOLDER_DEF_COLS, arrayToString(folderDefCols));
	}
	
	// FOLDER_MAGAZINE_DEFAULT_COLUMNS
	public String[] getFolderMagazineDefaultColumns() {
		return stringToArray(properties.getProperty(FOLDER_MAGAZINE_DEF_COLS));
	}

	public void setFolderMagazineDefaultColumns(String[] folderDefCols) {
		properties.setProperty(FOLDER_MAGAZINE_DEF_COLS, arrayToString(folderDefCols));
	}
	
	// SEARCH_MAGAZINE_DEFAULT_COLUMNS
	public String[] getSearchMagazineDefaultColumns() {
		return stringToArray(properties.getProperty(SEARCH_MAGAZINE_DEF_COLS));
	}

	public void setSearchMagazineDefaultColumns(String[] defCols) {
		properties.setProperty(SEARCH_MAGAZINE_DEF_COLS, arrayToString(defCols));
	}
	
	// SEARCH_DEFAULT_COLUMNS
	public String[] getSearchDefaultColumns() {
		return stringToArray(properties.getProperty(SEARCH_DEF_COLS));
	}

	public void setSearchDefaultColumns(String[] searchDefCols) {
		properties.setProperty(SEARCH_DEF_COLS, arrayToString(searchDefCols));
	}
	
	// SEARCH_FILTERED_OPERATORS Array
	public String[] getSearchFilteredOperators(String type) {
		// type is itself the property key, one of SEARCH_FILTERED_OPERATORS_TYPES, for example
		// "stringOp".
		return stringToArray(properties.getProperty(type));
	}
	public void setSearchFilteredOperators(String type, String[] operators) {
		properties.setProperty(type, arrayToString(operators));
	}

	// SEARCH_SHOW_HIDDEN_PROPERTIES Boolean
	public Boolean getSearchShowHiddenProperties() {
		// return null if property is unset
		String str = properties.getProperty(SEARCH_SHOW_HIDDEN_PROPERTIES);
		// Returns null when the property is unset, so callers can tell unset from false. Otherwise
		// it returns the parsed boolean.
		return (str != null) ? Boolean.valueOf(getBooleanPropertyValue(SEARCH_SHOW_HIDDEN_PROPERTIES)) : null;
	}
	public void setSearchShowHiddenProperties(Boolean searchShowHiddenProperties) {
		properties.setProperty(SEARCH_SHOW_HIDDEN_PROPERTIES, (searchShowHiddenProperties != null) ? searchShowHiddenProperties.toString() : null);
	}

	// SEARCH_FILTERED_DOCUMENT_PROPERTIES Array
	public String[] getSearchFilteredDocumentProperties() {
		return stringToArray(properties.getProperty(SEARCH_FILTERED_DOCUMENT_PROPERTIES));
	}
	public void setSearchFilteredDocumentProperties(String[] searchFilteredProperties) {
		properties.setProperty(SEARCH_FILTERED_DOCUMENT_PROPERTIES,arrayToString(searchFilteredProperties));
	}
	
	// SEARCH_FILTERED_FOLDER_PROPERTIES Array
	public String[] getSearchFilteredFolderProperties() {
		return stringToArray(properties.getProperty(SEARCH_FILTERED_FOLDER_PROPERTIES));
	}
	public void setSearchFilteredFolderProperties(String[] searchFilteredProperties) {
		properties.setProperty(SEARCH_FILTERED_FOLDER_PROPERTIES,arrayToString(searchFilteredProperties));
	}

	public boolean isDirectRetrieveEnabled(){
		return getBooleanPropertyValue(DIRECT_RETRIEVE_ENABLED);
	} 
	public void setDirectRetrieveEnabled(boolean directRetrieveEnabled){
		properties.setProperty(DIRECT_RETRIEVE_ENABLED, Boolean.toString(directRetrieveEnabled));
	}
	
	public boolean isActionListEnabled(){
		return getBooleanPropertyValue(ACTION_LIST_ENABLED);
	} 
	public void setActionListEnabled(boolean actionListEnabled){
		properties.setProperty(ACTION_LIST_ENABLED, Boolean.toString(actionListEnabled));
	}
	
	public boolean isUsePartFileName() {
		return getBooleanPropertyValue(USE_PART_FILE_NAME);
	}
	public void setUsePartFileName(boolean usePartFileName) {
		properties.setProperty(USE_PART_FILE_NAME, Boolean.toString(usePartFileName));
	}
	
	public boolean isDocModelOnlyEnabled() {
		return getBooleanPropertyValue(DOC_MODEL_ONLY_ENABLED);
	}
	public void setDocModelOnlyEnabled(boolean docModelOnlyEnabled) {
		properties.setProperty(DOC_MODEL_ONLY_ENABLED, Boolean.toString(docModelOnlyEnabled));
	}
	
	public boolean getUseSSO(){
		return getBooleanPropertyValue(USE_SSO);
	}

	public void setUseSSO(boolean useSSO){
		properties.setProperty(USE_SSO, Boolean.toString(useSSO));
	}
	
	public boolean getAnonymousAccessEnabled(){
		return getBooleanPropertyValue(ANONYMOUS_ACCESS_ENABLED);
	}

	public void setAnonymousAccessEnabled(boolean anonymousAccessEnabled){
		properties.setProperty(ANONYMOUS_ACCESS_ENABLED, Boolean.toString(anonymousAccessEnabled));
	}
	
	public boolean isUnifiedSearchesEnabled() {
		return getBooleanPropertyValue(UNIFIED_SEARCHES_ENABLED);
	}
	public void setUnifiedSearchesEnabled(boolean unifiedSearchesEnabled) {
		properties.setProperty(UNIFIED_SEARCHES_ENABLED, Boolean.toString(unifiedSearchesEnabled));
	}
	
	public int getMaxResults() {
		return (int)getIntPropertyValue(MAX_RESULTS);
	}
	public void setMaxResults(int maxResults) {
		properties.setProperty(MAX_RESULTS, Integer.toString(maxResults));
	}
	
	public int getTimeoutInSeconds() {
		return (int)getIntPropertyValue(TIMEOUT_IN_SECONDS);
	}
	public void setTimeoutInSeconds(int timeoutInSeconds) {
		properties.setProperty(TIMEOUT_IN_SECONDS, Integer.toString(timeoutInSeconds));
	}
	
	public String getRootFolderId() {
		return properties.getProperty(ROOT_FOLDER_ID);
	}

	public void setRootFolderId(String rootFolderId) {
		properties.setProperty(ROOT_FOLDER_ID, rootFolderId);
	}
	
	public String getFolderingEnabled() {
		return properties.getProperty(FOLDERING_ENABLED);
	}
	
	public void setFolderingEnabled(String folderingEnabled) {
		properties.setProperty(FOLDERING_ENABLED, folderingEnabled);
	}
	
	public String getLanguageCodes() {
		return properties.getProperty(LANGUAGE_CODES);
	}

	public void setLanguageCodes(String languageCodes) {
		properties.setProperty(LANGUAGE_CODES, languageCodes);
	}
	
	public int getMaxItemTypes() {
		return (int)getIntPropertyValue(MAX_ITEM_TYPES);
	}
	public void setMaxItemTypes(int maxItemTypes) {
		properties.setProperty(MAX_ITEM_TYPES, String.valueOf(maxItemTypes));
	}

	public int getMaxWorklists() {
		return (int)getIntPropertyValue(MAX_WORKLISTS);
	}
	public void setMaxWorklists(int maxWorklists) {
		properties.setProperty(MAX_WORKLISTS, String.valueOf(maxWorklists));
	}
	
	public boolean getUpdateStorageCollection() {
		return getBooleanPropertyValue(UPDATE_STORAGE_COLLECTION);
	}
	public void setUpdateStorageCollection(boolean updateStorageCollection) {
		properties.setProperty(UPDATE_STORAGE_COLLECTION, String.valueOf(updateStorageCollection));
	}
	
	public boolean getKeepInAutoFolder() {
		return getBooleanPropertyValue(KEEP_IN_AUTO_FOLDER);
	}
	public void setKeepInAutoFolder(boolean keepInAutoFolder) {
		properties.setProperty(KEEP_IN_AUTO_FOLDER, String.valueOf(keepInAutoFolder));
	}
	
	public boolean getIncludeMIMETypesInSearchResults() {
		return getBooleanPropertyValue(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS);
	}
	public void setIncludeMIMETypesInSearchResults(boolean includeMIMETypesInSearchResults) {
		properties.setProperty(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS, String.valueOf(includeMIMETypesInSearchResults));
	}
	
	public String getSSOPassword() {
		String clearTextPassword = null;
		try {
			// Decryption is keyed by tenant. On failure the error is logged and null is returned.
			clearTextPassword = PasswordEncrypter.decrypt(getTenantId(), properties.getProperty(OD_SSO_PASSWD));
		} catch(Exception e) {
			AdminLogger.logError(RepositoryConfig.class, "getSSOPassword", "unexpected error", e);
		}
		return clearTextPassword;
	}

	public void setSSOPassword(String ssoPasswd) {
		String encryptedPassword = null;
		try {
			encryptedPassword = PasswordEncrypter.encrypt(getTenantId(), ssoPasswd);
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, "setSSOPassword", "unexpected error", e);
		}
		properties.setProperty(OD_SSO_PASSWD, encryptedPassword);
	}
	
	@Override
	public Collection getList(String type, String appName, HttpServletRequest request)
	{
		// Only the properties mapping list type is served; any other type gives null.
		if (type.equals(PROPERTIES_MAPPING_LIST_TYPE)) {
			return getPropertiesMappingList(appName);
		}
		return null;
	}
	
	public Collection<EditServiceCategoryConfig> getEditServiceCategoryList(String appName) {
		return getEditServiceCategoryList(appName, getEditServiceCategories());
	}
	public Collection<EditServiceCategoryConfig> getEditServiceCategoryList(String appName, String[] ids) {
		return (Collection<EditServiceCategoryConfig>) getMap(EditServiceCategoryConfig.class, appName, ids, false).values();
	}

	/**
	 * Get the all the Edit Service Categories
	 * 
	 * @return Edit Service Category Strings
	 */
	public String[] getEditServiceCategories() {
		return stringToArray(properties.getProperty(EDIT_SERVICE_CATEGORIES));
	}
	/**
	 * Set the all the Edit Service Categories
	 * 
	 * @param props Edit Service Category Strings
	 */
	public void setEditServiceCategories(String[] props) {
		properties.setProperty(EDIT_SERVICE_CATEGORIES, arrayToString(props));
	}
	
	public Collection<PropertyMappingConfig> getPropertiesMappingList(String appName) {
		return getPropertiesMappingList(appName, getPropertiesMapping());
	}
	public Collection<PropertyMappingConfig> getPropertiesMappingList(String appName, String[] ids) {
		return (Collection<PropertyMappingConfig>) getMap(PropertyMappingConfig.class, appName, ids, false).values();
	}

	public String[] getPropertiesMapping() {
		return stringToArray(properties.getProperty(PROPERTIES_MAPPING));
	}

	public void setPropertiesMapping(String[] props) {
		properties.setProperty(PROPERTIES_MAPPING, arrayToString(props));
	}

	public String getDefaultEmailClassForAdd() {
		return properties.getProperty(DEFAULT_EMAIL_CLASS_FOR_ADD);
	}

	public void setDefaultEmailClassForAdd(String value) {
		properties.setProperty(DEFAULT_EMAIL_CLASS_FOR_ADD, value);
	}
	
	public String getConnectionsAnonymousUserId()	{
		String result = null;
		// The object stored under the OBJ key takes precedence. A UserGroupConfig gives its object
		// ID and a String is used directly. Only when neither is present is the saved ID key read.
		Object obj = properties.get(CONNECTIONS_ANONYMOUS_USER_OBJ);
		if (obj instanceof UserGroupConfig) {
			result = ((UserGroupConfig)obj).getObjectId();
		} else if (obj instanceof String) {
			result = (String)obj;
		} else {
			// fall back to the stored user ID
			result = properties.getProperty(CONNECTIONS_ANONYMOUS_USER_ID);
		}
		return result;
	}
	
	/**
	 * Only the object key is changed. The saved ID key keeps its value and remains the fallback in
	 * getConnectionsAnonymousUserId.
	 */
	public void setConnectionsAnonymousUser(UserGroupConfig userGroupConfig) {
		if (userGroupConfig != null) {
			properties.put(CONNECTIONS_ANONYMOUS_USER_OBJ, userGroupConfig);
		} else {
			properties.remove(CONNECTIONS_ANONYMOUS_USER_OBJ);
		}
	}

	public String[] getConnectionsActivityStreamIgnoreUserIds()	{
		return stringToArray(properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS));	
	}

	public String[] getConnectionsActivityStreamIgnoreGroupIds() {
		return stringToArray(properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS));
	}
	
	/**
	 * The object list and the ID string derived from it are kept in step. Null removes both keys;
	 * otherwise both are replaced together.
	 */
	public void setConnectionsActivityStreamIgnoreUserObjs(JSONArray val) {
		if (val == null) {
			properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS);
			properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS);
		} else {
			properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS, val);
			properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS, getUserIdsFromObjs(val));
		}
	}
	
	/**
	 * Same pairing of object list and derived IDs as for the ignored users.
	 */
	public void setConnectionsActivityStreamIgnoreGroupObjs(JSONArray val) {
		if (val == null) {
			properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS);
			properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS);
		} else {
			properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS, val);
			properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS, getUserIdsFromObjs(val));
		}
	}
	
	/**
	 * String elements are taken as they are, and JSONObject elements contribute their "id"
	 * value. Elements of any other type are skipped. The IDs are joined through arrayToString, so
	 * stringToArray gives them back one by one. val must not be null; every caller checks for
	 * null first.
	 */
	private String getUserIdsFromObjs(JSONArray val) {
		ArrayList<String> result = new ArrayList<String>();
		Object obj = null;

		for (Iterator<Object> it = val.iterator(); it.hasNext();) {
			obj = it.next();
			if (obj instanceof String) {
				result.add((String)obj);
			} else if (obj instanceof JSONObject) {
				JSONObject jobj = (JSONObject)obj;
				// the ID is taken from the "id" key of the object
				result.add((String) jobj.get("id"));
			}
		}
		return arrayToString(result);
	}
	
	public String[] getConnectionsGlobalAdminUserIds()	{
		return stringToArray(properties.getProperty(CONNECTIONS_GLOBAL_ADMIN_USER_IDS));	
	}

	public String[] getConnectionsGlobalAdminGroupIds() {
		return stringToArray(properties.getProperty(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS));
	}
	
	/**
	 * Same pairing of object list and derived IDs; null removes both keys.
	 */
	public void setConnectionsGlobalAdminUserObjs(JSONArray val) {
		if (val == null) {
			properties.remove(CONNECTIONS_GLOBAL_ADMIN_USER_OBJS);
			properties.remove(CONNECTIONS_GLOBAL_ADMIN_USER_IDS);
		} else {
			properties.put(CONNECTIONS_GLOBAL_ADMIN_USER_OBJS, val);
			properties.put(CONNECTIONS_GLOBAL_ADMIN_USER_IDS, getUserIdsFromObjs(val));
		}
	}
	
	/**
	 * Same pairing of object list and derived IDs; null removes both keys.
	 */
	public void setConnectionsGlobalAdminGroupObjs(JSONArray val) {
		if (val == null) {
			properties.remove(CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS);
			properties.remove(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS);
		} else {
			properties.put(CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS, val);
			properties.put(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS, getUserIdsFromObjs(val));
		}
	}	
	
	public String[] getConnectionsReviewAdminUserIds()	{
		return stringToArray(properties.getProperty(CONNECTIONS_REVIEW_ADMIN_USER_IDS));	
	}

	public String[] getConnectionsReviewAdminGroupIds() {
		return stringToArray(properties.getProperty(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS));
	}
	
	/**
	 * Same pairing of object list and derived IDs; null removes both keys.
	 */
	public void setConnectionsReviewAdminUserObjs(JSONArray val) {
		if (val == null) {
			properties.remove(CONNECTIONS_REVIEW_ADMIN_USER_OBJS);
			properties.remove(CONNECTIONS_REVIEW_ADMIN_USER_IDS);
		} else {
			properties.put(CONNECTIONS_REVIEW_ADMIN_USER_OBJS, val);
			properties.put(CONNECTIONS_REVIEW_ADMIN_USER_IDS, getUserIdsFromObjs(val));
		}
	}
	
	/**
	 * Same pairing of object list and derived IDs; null removes both keys.
	 */
	public void setConnectionsReviewAdminGroupObjs(JSONArray val) {
		if (val == null) {
			properties.remove(CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS);
			properties.remove(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS);
		} else {
			properties.put(CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS, val);
			properties.put(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS, getUserIdsFromObjs(val));
		}
	}	

	public String[] getP8DownloadRecordIgnoreUserIds()	{
		return stringToArray(properties.getProperty(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS));	
	}

	/**
	 * Same pairing of object list and derived IDs; null removes both keys.
	 */
	public void setP8DownloadRecordIgnoreUserObjs(JSONArray val) {
		if (val == null) {
			properties.remove(P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS);
			properties.remove(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS);
		} else {
			properties.put(P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS, val);
			properties.put(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS, getUserIdsFromObjs(val));
		}
	}
	
	public void setOAuthEnabled(String val)	{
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

	public OAuthClient getOAuthClient() {
		OAuthClient client = null;
		String clientId = getOAuthClientId();
		// A client is built only when OAuth or the Box server token is enabled and a client ID is
		// set; otherwise the result is null. The endpoint comes from the Box OAuth subdomain, not
		// from the oAuthEndpoint property.
		if ((isOAuthEnabled() || isBoxServerTokenEnabled()) && clientId != null) {
			String endpoint = BoxOAuthUtil.getBoxEndpoint(getBoxOAuthSubdomain());
			client = OAuthClient.createClient(clientId, getOAuthClientSecret(), endpoint, true);
		}
		
		return client;
	}
	
	public void setOAuthClientSecret(String val) {
		properties.put(OAUTH_CLIENT_SECRET, val);
	}

	public String getOAuthClientSecret() {
		return getPropertyValue(OAUTH_CLIENT_SECRET);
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
	
	public boolean isBoxShareEnabled() {
		return getBooleanPropertyValue(BOX_SHARE_ENABLED);
	}

	public void setBoxShareEnabled(boolean boxShareEnabled) {
		properties.setProperty(BOX_SHARE_ENABLED, Boolean.toString(boxShareEnabled));
	}

	public boolean isBoxCopyEnabled() {
		return getBooleanPropertyValue(BOX_COPY_ENABLED);
	}

	public void setBoxCopyEnabled(boolean enabled) {
		properties.setProperty(BOX_COPY_ENABLED, Boolean.toString(enabled));
	}
	
	public void setShareAdminUserName(String val) {
		properties.put(SHARE_ADMIN_USER_NAME, val);
	}

	public String getShareAdminUserName() {
		return getPropertyValue(SHARE_ADMIN_USER_NAME);
	}

	public void setShareAdminUserId(String val) {
		properties.put(SHARE_ADMIN_USER_ID, val);
	}

	public String getShareAdminUserId() {
		return getPropertyValue(SHARE_ADMIN_USER_ID);
	}
	
	public String getShareAdminRefreshToken() {
		final String methodName = "getShareAdminRefreshToken";
		String refreshToken = null;
		try {
			// Returns null when decryption or any later step throws. The error is logged, not
			// rethrown.
			String enccryptedRefreshToken = properties.getProperty(SHARE_ADMIN_REFRESH_TOKEN);
			refreshToken = Cryption.decrypt(enccryptedRefreshToken);
			// Only the hash code of the encrypted text is logged, so the token itself never
			// reaches the debug log.
			AdminLogger.logDebug(RepositoryConfig.class, methodName, "Reading refresh token <<<<<<< " + enccryptedRefreshToken.hashCode());
		} catch(Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
		}
		return refreshToken;
	}

	public boolean hasShareAdminRefreshToken() {
		// Checks only that a value is stored. That value can still fail to decrypt in
		// getShareAdminRefreshToken.
		return properties.getProperty(SHARE_ADMIN_REFRESH_TOKEN) != null;
	}
	
	public void setShareAdminRefreshToken(String refreshToken) {
		final String methodName = "setShareAdminRefreshToken";
		String encryptedRefreshToken = null;
		try {
			// If encryption throws, nothing is written and the previously stored token is kept.
			encryptedRefreshToken = Cryption.encrypt(refreshToken);
			// As on read, only a hash code of the encrypted text is logged.
			AdminLogger.logDebug(RepositoryConfig.class, methodName, "Writing refresh token >>>>>>> " + encryptedRefreshToken.hashCode());
			properties.setProperty(SHARE_ADMIN_REFRESH_TOKEN, encryptedRefreshToken);
		} catch(Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
		}
	}
	
	public BoxAPIConnection getBoxShareAdminConnection() {
		final String methodName = "getBoxShareAdminConnection";
		BoxAPIConnection connection = null;
		try {
			String encryptedJSON = properties.getProperty(BOX_SHARE_ADMIN_CONNECTION);
			// Returns null when nothing or an empty string is stored, or when decryption or
			// restore throws. The restore uses the current OAuth client ID and secret.
			if (encryptedJSON != null && encryptedJSON.length() > 0) {
				connection = BoxAPIConnection.restore(getOAuthClientId(), getOAuthClientSecret(), Cryption.decrypt(encryptedJSON));
			}
		} catch(Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
		}
		return connection;
	}
	
	public void setBoxShareAdminConnection(BoxAPIConnection connection) {
		final String methodName = "setBoxShareAdminConnection";
		try {
			// save() gives the connection state as JSON, which is stored only in encrypted form.
			// If connection is null or encryption fails, the error is logged and the stored state
			// is kept.
			String encryptedJSON = Cryption.encrypt(connection.save());
			properties.setProperty(BOX_SHARE_ADMIN_CONNECTION, encryptedJSON);
		} catch(Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
		}
	}
	
	public String getBoxEnterpriseId() {
		return properties.getProperty(BOX_ENTERPRISE_ID);
	}
	
	public void setBoxEnterpriseId(String value) {
		properties.setProperty(BOX_ENTERPRISE_ID, value);
	}
	
	public String getBoxPublicKeyId() {
		return properties.getProperty(BOX_PUBLIC_KEY_ID);
	}
	
	public void setBoxPublicKeyId(String value) {
		properties.setProperty(BOX_PUBLIC_KEY_ID, value);
	}
	
	public String getBoxPrivateKeyPath() {
		return properties.getProperty(BOX_PRIVATE_KEY_PATH);
	}
	
	public void setBoxPrivateKeyPath(String value) {
		properties.setProperty(BOX_PRIVATE_KEY_PATH, value);
		// A value set here is stored without escaping. Clearing the flag stops getDataTypeValue
		// from collapsing backslashes that were never doubled.
		boxPrivateKeyPathEscaped = false;
	}
	
	public boolean isBoxServerTokenEnabled() {
		return getBooleanPropertyValue(BOX_SERVER_TOKEN_ENABLED);
	}
	
	public void setBoxServerTokenEnabled(boolean value) {
		properties.setProperty(BOX_SERVER_TOKEN_ENABLED, Boolean.toString(value));
	}	
	
	public boolean isCorsUploadEnabled() {
		return getBooleanPropertyValue(CORS_UPLOAD_ENABLED);
	}
	
	public void setCorsUploadEnabled(boolean value) {
		properties.setProperty(CORS_UPLOAD_ENABLED, Boolean.toString(value));
	}	
	
	public String getDefaultFolderClassForAdd() {
		return properties.getProperty(DEFAULT_FOLDER_CLASS_FOR_ADD);
	}

	public void setDefaultFolderClassForAdd(String value) {
		properties.setProperty(DEFAULT_FOLDER_CLASS_FOR_ADD, value);
	}
	
	public String getDelimiterForOfficeProperty() {
		return properties.getProperty(DELIMITER_FOR_OFFICE_PROPERTY);
	}

	public void setDelimiterForOfficeProperty(String value) {
		properties.setProperty(DELIMITER_FOR_OFFICE_PROPERTY, value);
	}
	
	public boolean getOfficeOnlineEnabled() {
		return getBooleanPropertyValue(OFFICE_ONLINE_ENABLED);
	}

	public void setOfficeOnlineEnabled(boolean officeOnlineEnabled) {
		properties.setProperty(OFFICE_ONLINE_ENABLED, Boolean.toString(officeOnlineEnabled));
	}
	
	public boolean getEditServiceEnabled() {
		return getBooleanPropertyValue(EDIT_SERVICE_ENABLED);
	}

	public void setEditServiceEnabled(boolean editServiceEnabled) {
		properties.setProperty(EDIT_SERVICE_ENABLED, Boolean.toString(editServiceEnabled));
	}

	public String getPluginConfiguration() {
		return properties.getProperty(PLUGIN_CONFIGURATION);
	}

	public void setPluginConfiguration(String value) {
		properties.setProperty(PLUGIN_CONFIGURATION, value);
	}
	
	public boolean isP8DownloadRecordEnabled(){
		return getBooleanPropertyValue(P8_DOWNLOAD_RECORD);
	}
	
	public void setP8DownloadRecordEnabled(boolean enabled){
		properties.setProperty(P8_DOWNLOAD_RECORD, Boolean.toString(enabled));
	}
	
	public boolean isConnActivityStreamEnabled(){
		return getBooleanPropertyValue(CONNECTIONS_ACTIVITY_STREAM_ENABLE );
	}
	
	public void setConnActivityStreamEnabled(boolean enabled){
		properties.setProperty(CONNECTIONS_ACTIVITY_STREAM_ENABLE, Boolean.toString(enabled));
	}
	
	public boolean isConnSeedlistEnabled(){
		return getBooleanPropertyValue(CONNECTIONS_SEEDLIST_ENABLE );
	}
	
	public void setConnSeedlistEnabled(boolean enabled){
		properties.setProperty(CONNECTIONS_SEEDLIST_ENABLE, Boolean.toString(enabled));
	}
	
	public String getConnectionsUrlHttp() {
		return properties.getProperty(CONNECTIONS_URL_HTTP);
	}
	
	public void setConnectionsUrlHttp(String s) {
		// Null is stored as the empty string.
		properties.setProperty(CONNECTIONS_URL_HTTP, s != null ? s : "");
	}
	
	public String getConnectionsUrlHttps() {
		return properties.getProperty(CONNECTIONS_URL_HTTPS);
	}
	
	public void setConnectionsUrlHttps(String s) {
		// Null is stored as the empty string.
		properties.setProperty(CONNECTIONS_URL_HTTPS, s != null ? s : "");
	}
	
	public String getConnectionsActivityStreamConnectionsUrl() {
		return properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL);
	}
	
	public void setConnectionsActivityStreamConnectionsUrl(String s) {
		// Null is stored as the empty string.
		properties.setProperty(CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL, s != null ? s : "");
	}
	
	public boolean isApprovalWorkflowEnabled() {
		return getBooleanPropertyValue(APPROVAL_WORKFLOW_ENABLED);
	}

	public void setApprovalWorkflowEnabled(boolean enabled) {
		properties.setProperty(APPROVAL_WORKFLOW_ENABLED, Boolean.toString(enabled));
	}
	
	public boolean isRedactionEnabled() {
		return getBooleanPropertyValue(REDACTION_ENABLED);
	}

	public void setRedactionEnabled(boolean enabled) {
		properties.setProperty(REDACTION_ENABLED, Boolean.toString(enabled));
	}
	
	public boolean getBurnPDFToPDF() {
		return getBooleanPropertyValue(BURN_PDF_TO_PDF);
	}

	public void setBurnPDFToPDF(boolean enabled) {
		properties.setProperty(BURN_PDF_TO_PDF, Boolean.toString(enabled));
	}
	
	public boolean getRedactionAllowMergeSplit() {
		return getBooleanPropertyValue(REDACTION_ALLOW_MERGE_SPLIT);
	}

	public void setRedactionAllowMergeSplit(boolean allowed) {
		properties.setProperty(REDACTION_ALLOW_MERGE_SPLIT, Boolean.toString(allowed));
	}
	
	@Override
	public String toString() {
		// The repository name, which is null when no name is stored.
		return getName();
	}

	/**
	 * Export the repository properties mapping.
	 * @param appName the application name
	 * @param osw the writer to export to
	 * @param repository the repository
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void exportPropertiesMapping(String appName, OutputStreamWriter osw, RepositoryConfig repository ) throws IOException, FileNotFoundException {
		Collection<PropertyMappingConfig> propsMapping = getPropertiesMappingList(appName);
		ConfigurationObject.writeConfigurationToFile( osw, propsMapping);
	}
	
	public void exportEditServiceCategories(String appName, OutputStreamWriter osw, RepositoryConfig repository ) throws IOException, FileNotFoundException {
		Collection<EditServiceCategoryConfig> propsMapping = getEditServiceCategoryList(appName);
		ConfigurationObject.writeConfigurationToFile( osw, propsMapping);
	}
	
	/**
	 * Get whether to use attribute group names as prefixes to their attributes when displaying.
	 * 
	 * @return true/false - include attribute group names or not
	 */
	public boolean getIncludeAttrGroupInAttrDisplayName() {
		return getBooleanPropertyValue(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME);
	}
	
	/**
	 * Set whether to include attribute group names as prefixes to their attributes when displaying
	 * 
	 * @param includeAttrGroupInAttrDisplayName
	 */
	public void setIncludeAttrGroupInAttrDisplayName(boolean includeAttrGroupInAttrDisplayName) {
		properties.setProperty(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME, Boolean.toString(includeAttrGroupInAttrDisplayName));
	}

	public double getVersion() {
		return getDoublePropertyValue(VERSION);
	}
	
	/**
	 * Double.toString writes 2 as "2.0".
	 */
	public void setVersion(double version) {
		properties.setProperty(VERSION, Double.toString(version));
	}
	
	
	/**
	 * Set the values, also applying new teamspace delete task and task manager proxy passwords.
	 */
	@Override
	public void setValues(JSONObject json, boolean forceUpdate, boolean skipEncoding, boolean isJSONModel) {
		super.setValues(json, forceUpdate, skipEncoding, isJSONModel);
		// New passwords arrive under separate "...New" keys and are applied after the base values.
		// They go through the setters so they are compared and encrypted. In the JSON model form,
		// the text sits under "value" of a nested object.
		if (json.get("teamspaceDeleteTaskPwdNew") != null) {
			if (!isJSONModel) {
				setTeamspaceDeleteTaskPwd((String) json.get("teamspaceDeleteTaskPwdNew"));
			} else {
				JSONObject pwField = (JSONObject)json.get("teamspaceDeleteTaskPwdNew");
				setTeamspaceDeleteTaskPwd((String) pwField.get("value"));
			}
		}
		// Same handling as the teamspace delete task password: plain string, or the nested "value"
		// in the JSON model form.
		if (json.get("taskMgrProxyPwdNew") != null) {
			if (!isJSONModel) {
				setTaskManagerProxyPwd((String) json.get("taskMgrProxyPwdNew"));
			} else {
				JSONObject pwField = (JSONObject)json.get("taskMgrProxyPwdNew");
				setTaskManagerProxyPwd((String) pwField.get("value"));
			}
		}
	}
	
	/**
	 * Read-only, so the single map shared by every instance through DEFAULT_PROPERTY_VALUE_MAP
	 * cannot be altered by one of them.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		// The initializer block makes this an anonymous HashMap subclass, which carries its own
		// serial version UID.
		private static final long serialVersionUID = 707295239307395778L;
		{
			put(CMIS_REPOSITORY_ID, "*");
			put(CMIS_BINDING_TYPE, "AtomPub");
			// USE_PART_FILE_NAME is put again further down. The later put wins, so both entries
			// must change together.
			put(USE_PART_FILE_NAME, Boolean.toString(true));
			put(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME, Boolean.toString(true));
			put(ALL_CLASSES_SEARCH, ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS);
			put(DELIMITER_FOR_OFFICE_PROPERTY, ";");
			// The two restricted search keys are put again further down. The later puts win, so
			// both places must change together.
			put(RESTRICTED_SEARCH_DOCUMENTS_TYPE, Boolean.toString(true));
			put(RESTRICTED_SEARCH_FOLDERS_TYPE, Boolean.toString(true));
			// REDACTION_ENABLED is put again further down. The later put wins, so both entries
			// must change together.
			put(REDACTION_ENABLED, Boolean.toString(false));
			put(BURN_PDF_TO_PDF, Boolean.toString(true));
			put(REDACTION_ALLOW_MERGE_SPLIT, Boolean.toString(false));
			put(TYPE, "");
			put(ENABLE_WSI, Boolean.toString(false));
			put(DOC_NAME_PREFILL_FILE_NAME, Boolean.toString(false));			
			put(TEAMSPACES_ENABLED, Boolean.toString(false));	
			put(ENTRY_TEMPLATE_ENABLED, Boolean.toString(false));	
			put(COMPOUND_DOCUMENTS_ENABLED, Boolean.toString(false));
			put(DATABASE_ENCODING_UTF8, Boolean.toString(false));
			put(SYNC_REPOSITORY_ID, "0");
			put(MAX_DOWNLOAD_SIZE, "0");
			put(MAX_IN_MEMORY_RETRIEVE_SIZE, "0");
			put(MATCH_ALL, Boolean.toString(true));
			put(PORT_NUMBER, "0");
			put(AFP2PD_CONFIG_FILE, "");
			put(XFORM_XML_FILE, "");
			put(OD_SSL, Boolean.toString(false));
			put(SYNC_ENABLED, Boolean.toString(false));
			put(OFFICE_ONLINE_ENABLED, Boolean.toString(false));
			put(TEAMSPACES_OWNER_MODIFY_ROLE, Boolean.toString(false));
			put(TEAMSPACES_DISPLAY_RECENT, Boolean.toString(false));
			put(TEAMSPACES_DELETE_TASK_ENABLE, Boolean.toString(false));
			put(TEAMSPACES_DISPLAY_RECENT_VALUE, "30");
			put(RESTRICTED_SEARCH_DOCUMENTS_TYPE, Boolean.toString(true));
			put(RESTRICTED_SEARCH_FOLDERS_TYPE, Boolean.toString(true));
			put(OD_KEYRING_DBFILE, "");
			put(OD_KEYRING_STASHFILE, "");
			put(CUSTOM_PROPS, "");
			put(IS_VALID, Boolean.toString(true));
			put(IS_WARN, Boolean.toString(false));
			put(SHOW_DOC_LOCATION, Boolean.toString(false));
			put(MAX_HITS, "1000");
			put(FOLDER_SEARCH_EXPRESSION, "");
			put(STATUS_DOC_NOTES, Boolean.toString(true));
			put(STATUS_DOC_HOLD, Boolean.toString(true));
			put(STATUS_DOC_CHECKED_OUT, Boolean.toString(false));
			put(STATUS_DOC_BOOKMARKS, Boolean.toString(false));
			put(STATUS_DOC_DECLARED_RECORD, Boolean.toString(false));
			put(STATUS_DOC_MINOR_VERSIONS, Boolean.toString(false));
			put(STATUS_DOC_COMPOUND_DOCUMENT, Boolean.toString(false));
			put(STATUS_WORK_ITEM_CHECKED_OUT, Boolean.toString(false));
			put(STATUS_WORK_ITEM_LOCKED, Boolean.toString(false));
			put(STATUS_WORK_ITEM_SUSPENDED, Boolean.toString(false));
			put(STATUS_WORK_ITEM_DEADLINE, Boolean.toString(false));
			put(ADD_AS_MAJOR_VERSION, Boolean.toString(true));
			put(CHECKIN_AS_MAJOR_VERSION, Boolean.toString(true));
			put(DIRECT_RETRIEVE_ENABLED, Boolean.toString(false));
			put(ACTION_LIST_ENABLED, Boolean.toString(false));
			put(USE_PART_FILE_NAME, Boolean.toString(true));
			put(DOC_MODEL_ONLY_ENABLED, Boolean.toString(false));
			put(USE_SSO, Boolean.toString(false));
			put(ANONYMOUS_ACCESS_ENABLED, Boolean.toString(false));
			put(UNIFIED_SEARCHES_ENABLED, Boolean.toString(false));
			put(UPDATE_STORAGE_COLLECTION, Boolean.toString(false));
			put(KEEP_IN_AUTO_FOLDER, Boolean.toString(true));
			put(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS, Boolean.toString(true));
			put(CONNECTIONS_ANONYMOUS_USER_ID, "");
			put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS, "");
			put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS, "");
			put(CONNECTIONS_GLOBAL_ADMIN_USER_IDS, "");
			put(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS, "");
			put(CONNECTIONS_REVIEW_ADMIN_USER_IDS, "");
			put(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS, "");
			put(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS, "");
			put(OAUTH_ENABLED, Boolean.toString(false));
			put(BOX_SHARE_ENABLED, Boolean.toString(false));
			put(BOX_COPY_ENABLED, Boolean.toString(false));
			put(P8_DOWNLOAD_RECORD, Boolean.toString(false));
			put(CONNECTIONS_ACTIVITY_STREAM_ENABLE, Boolean.toString(false));
			put(CONNECTIONS_SEEDLIST_ENABLE, Boolean.toString(false));
			put(APPROVAL_WORKFLOW_ENABLED, Boolean.toString(true));
			put(REDACTION_ENABLED, Boolean.toString(false));
			// Version "0" is what makes load treat an unversioned cm entry as older than 1 and 2.
			put(VERSION, "0");
			put(TRACE_LEVEL, "0");
			put(MAX_RESULTS, "5000");
			// DEFAULT_TIMEOUT is a non-final static declared above this map, and statics are
			// initialized in text order, so it already holds 60 here. If it were declared below
			// the map, this entry would read "0".
			put(TIMEOUT_IN_SECONDS, Integer.toString(DEFAULT_TIMEOUT));
			// Integer.MAX_VALUE, stored as "2147483647". The same value is used for the worklist
			// limit below.
			put(MAX_ITEM_TYPES, Integer.toString(Integer.MAX_VALUE));
			put(MAX_WORKLISTS, Integer.toString(Integer.MAX_VALUE));
		}
	});

}
