/*
 * Holds the settings of one configured content repository as text entries in the inherited
 * properties store, with typed getters and setters that each read or write one named key. A static
 * table of string defaults is installed when load() runs. For existing objects, load() also
 * migrates stored data: it trims two string search operators for "p8" repositories and renames
 * legacy CM system attribute names for "cm" repositories below version 1.0. getDataType tells the
 * base class which keys hold booleans, integers or string lists. Passwords, the refresh token and
 * a saved Box connection are encrypted before storing, and user/group selections are kept both as
 * JSON arrays and as flattened id lists.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.ArrayUtils;

/**
 * Acts as its own ConfigurationValidation target: isValid and setValid keep the flag as the
 * isValid property, beside isWarn, rather than in a field, so it is stored and defaulted like any
 * other setting.
 */
public class RepositoryConfig
      extends ConfigurationObject
      implements Serializable, ConfigurationValidation
{ 
   private static final long serialVersionUID = -249639787136501512L;

   /**
    * Each constant below is a property key. The quoted string is what goes into the store, so
    * renaming a constant is harmless, but changing its string leaves entries saved under the old
    * text unread.
    */
   private final static String INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS = "includeMIMETypesInSearchResults";
   private final static String KEEP_IN_AUTO_FOLDER = "keepInAutoFolder";
   private final static String UPDATE_STORAGE_COLLECTION = "updateStorageCollection";
   private final static String MAX_WORKLISTS = "maxWorklists";
   private final static String MAX_ITEM_TYPES = "maxItemTypes";
   private final static String LANGUAGE_CODES = "languageCodes";
   private final static String ROOT_FOLDER_ID = "rootFolderId";
   private final static String FOLDERING_ENABLED = "folderingEnabled";
   private final static String UNIFIED_SEARCHES_ENABLED = "unifiedSearchesEnabled";
   private final static String SEARCH_MAX_RESULTS = "searchMaxResults";
   private static final String TIMEOUT_IN_SECONDS = "timeoutInSeconds";
   private final static String MATCH_ALL = "matchAll";
   private static final String RESTRICTED_SEARCH_DOCUMENTS_TYPE = "restrictedSearchDocumentsType";
   private static final String RESTRICTED_SEARCH_FOLDERS_TYPE = "restrictedSearchFoldersType";
   private final static String DEFAULT_SEARCH_TYPE = "defaultSearchType";
   private final static String DEFAULT_SEARCH_VERSION = "defaultSearchVersion";
   private final static String ALL_CLASSES_SEARCH = "allClassesSearch";
   private final static String USE_SSO = "useSSO";
   private final static String ANONYMOUS_ACCESS_ENABLED = "anonymousAccessEnabled";
   private final static String DIRECT_RETRIEVE_ENABLED = "directRetrieveEnabled";   
   private final static String USE_PART_FILE_NAME = "usePartFileName";
   private final static String DOC_MODEL_ONLY_ENABLED = "enableOnlyDocumentItemTypes";
   private final static String CONNECTION_POINT = "connectionPoint";
   private final static String DOMAIN_ID = "domainId";
   private final static String OBJECT_STORE = "objectStore";
   private final static String OBJECT_STORE_DISPLAY_NAME = "objectStoreName";
   private final static String PROTOCOL = "protocol";
   private final static String CMIS_REPOSITORY_ID = "cmisRepositoryID";
   private final static String USE_GZIP_ENCODING="useGzipEncoding";
   private final static String ADD_AS_MAJOR_VERSION="addAsMajorVersion";
   private final static String CHECKIN_AS_MAJOR_VERSION="checkinAsMajorVersion";
   private final static String INCLUDE_WORKFLOW_DEFINITION="includeWorkflowDefinition";
   private final static String INCLUDE_FORM_TEMPLATE="includeFormTemplate";
   private final static String ANNOTATION_SECURITY="annotationSecurity";
   private final static String FOLDER_SEARCH_EXPRESSION="folderSearchExpression";
   private final static String MAX_HITS="maxHits";
   private final static String LINE_CONVERSION="lineConversion";
   private final static String AFP_CONVERSION="afpConversion";
   private final static String SHOW_DOC_LOCATION = "showDocLocation";
   private final static String TEMP_DIR = "tempDir";
   private final static String TRACE_DIR = "traceDir";
   private static final String TRACE_LEVEL = "traceLevel";
   private final static String PORT_NUMBER="portNumber";
   private static final String AFP2PD_CONFIG_FILE="afp2pdfConfigFile";
   private static final String XFORM_XML_FILE="transformXMLFile";
   private static final String OD_SSL = "odSSL";
   private static final String OD_KEYRING_DBFILE = "odKeyringDBFile";
   private static final String OD_KEYRING_STASHFILE = "odKeyringStashFile";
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
   private static final String TEAMSPACES_OWNER_MODIFY_ROLE ="teamspaceOwnersModifyRoles";
   private static final String TEAMSPACES_DISPLAY_RECENT = "teamspaceDisplayRecent";
   private static final String TEAMSPACES_DISPLAY_RECENT_VALUE = "teamspaceDisplayRecentValue";
   private static final String TEAMSPACES_DELETE_TASK_ENABLE = "teamspaceDeleteTaskEnabled";
   private static final String TEAMSPACES_DELETE_TASK_ID = "teamspaceDeleteTaskId";
   private static final String TEAMSPACES_DELETE_TASK_PWD = "teamspaceDeleteTaskPwd";
   private static final String SERVER_NAME = "serverName";
   private static final String TYPE = "type";
   private static final String TASK_MGR_PROXY_USER_ID = "taskMgrProxyUserId";
   private static final String TASK_MGR_PROXY_PWD = "taskMgrProxyPwd";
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
   private static final String SEARCH_FILTERED_DOCUMENT_PROPERTIES = "searchFilteredDocumentProperties";
   private static final String SEARCH_FILTERED_FOLDER_PROPERTIES = "searchFilteredFolderProperties";
   /**
    * The eight operator-list keys, one per property data type. Each holds a list of allowed search
    * operators and is typed String[] in getDataType; load() rewrites the string list for P8
    * repositories.
    */
   private final static String SEARCH_OP_DATETIME = "datetimeOp";
   private final static String SEARCH_OP_INTEGER = "integerOp";
   private final static String SEARCH_OP_STRING = "stringOp";
   private final static String SEARCH_OP_BOOLEAN = "booleanOp";
   private final static String SEARCH_OP_OBJECT = "objectOp";
   private final static String SEARCH_OP_ID = "idOp";
   private final static String SEARCH_OP_USER = "userOp";
   private final static String SEARCH_OP_FLOAT = "floatOp";
   /**
    * Public list of all eight operator-list keys in a fixed order, for code that must visit each
    * one; getSearchFilteredOperators accepts any of these strings as its key.
    */
   public final static String [] SEARCH_FILTERED_OPERATORS_TYPES = {SEARCH_OP_DATETIME, SEARCH_OP_INTEGER, SEARCH_OP_STRING, SEARCH_OP_BOOLEAN, SEARCH_OP_OBJECT, SEARCH_OP_ID, SEARCH_OP_USER, SEARCH_OP_FLOAT};
   private static final String OD_SSO_PASSWD = "ssoPassword";
   private static final String STATUS_DOC_NOTES = "statusDocNotes";
   private static final String STATUS_DOC_HOLD = "statusDocHold";
   private static final String STATUS_DOC_CHECKED_OUT = "statusDocCheckedOut";
   private static final String STATUS_DOC_BOOKMARKS = "statusDocBookmarks";
   private static final String STATUS_DOC_DECLARED_RECORD = "statusDocDeclaredRecord";
   private static final String STATUS_DOC_MINOR_VERSIONS = "statusDocMinorVersions";
   private static final String STATUS_DOC_COMPOUND_DOCUMENT = "statusDocCompoundDocument";
   private static final String STATUS_WORK_ITEM_CHECKED_OUT = "statusWorkItemCheckedOut";
   private static final String STATUS_WORK_ITEM_LOCKED = "statusWorkItemLocked";
   private static final String STATUS_WORK_ITEM_SUSPENDED = "statusWorkItemSuspended";
   private static final String STATUS_WORK_ITEM_DEADLINE = "statusWorkItemDeadline";   
   /**
    * Same text as PROPERTIES_MAPPING: getList compares the requested list type against this value,
    * and the mapping ids are stored under the equal key.
    */
   public static final String PROPERTIES_MAPPING_LIST_TYPE = "propertiesMapping";
   private static final String PROPERTIES_MAPPING = "propertiesMapping";
   private static final String DEFAULT_EMAIL_CLASS_FOR_ADD = "defaultEmailClassForAdd";
   private static final String DEFAULT_FOLDER_CLASS_FOR_ADD = "defaultFolderClassForAdd";
   private static final String DELIMITER_FOR_OFFICE_PROPERTY = "delimiterForOfficeProperty";
   private static final String ENTRY_TEMPLATE_ENABLED = "entryTemplatesEnabled";
   private static final String CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS = "cmEntryTemplateRootFolderAssociations";
   private static final String SYNC_ENABLED = "syncEnabled";
   private static final String SYNC_REPOSITORY_ID = "syncRepositoryId";
   private static final String COMPOUND_DOCUMENTS_ENABLED = "compoundDocumentsEnabled";
   private static final String DATABASE_ENCODING_UTF8 = "databaseEncodingUTF8";
   private final static String INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME = "includeAttrGroupInAttrDisplayName";
   private final static String P8_DOWNLOAD_RECORD = "p8DownloadRecord";
   /**
    * Pattern shared by the user and group selections: an _IDS key holds the flattened id list and
    * is typed String[], while its protected _OBJS partner holds the JSONArray the ids came from.
    * The set...Objs methods write or remove both keys together.
    */
   private final static String P8_DOWNLOAD_RECORD_IGNORE_USER_IDS = "p8DownloadRecordIgnoreUsersIds";
   protected final static String P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS = "p8DownloadRecordIgnoreUsersObjs";
   /**
    * Keys with the con prefix: community library, two URLs, seedlist and anonymous access, the
    * admin user and group lists, and the activity stream with its URL, credentials and ignore
    * lists.
    */
   private static final String CONNECTIONS_COMMUNITY_LIBRARY    = "conCommunityLib";
   private static final String CONNECTIONS_URL_HTTP             = "conUrlHttp";
   private static final String CONNECTIONS_URL_HTTPS            = "conUrlHttps";
   private static final String CONNECTIONS_SEEDLIST_ENABLE      = "conSeedlistEnable";
   private static final String CONNECTIONS_ANONYMOUS_ENABLE     = "conAnonymousEnable";
   private static final String CONNECTIONS_ANONYMOUS_USER_ID    = "conAnonymousUserId";
   protected static final String CONNECTIONS_ANONYMOUS_USER_OBJ = "conAnonymousUserObj";
   private static final String CONNECTIONS_REVIEW_ADMIN_USER_IDS = "conReviewAdminUserIds";
   protected static final String CONNECTIONS_REVIEW_ADMIN_USER_OBJS = "conReviewAdminUserObjs";
   private static final String CONNECTIONS_GLOBAL_ADMIN_USER_IDS = "conGlobalAdminUserIds";
   protected static final String CONNECTIONS_GLOBAL_ADMIN_USER_OBJS = "conGlobalAdminUserObjs";
   private static final String CONNECTIONS_REVIEW_ADMIN_GROUP_IDS = "conReviewAdminGroupIds";
   protected static final String CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS = "conReviewAdminGroupObjs";
   private static final String CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS = "conGlobalAdminGroupIds";
   protected static final String CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS = "conGlobalAdminGroupObjs";
   private static final String CONNECTIONS_ACTIVITY_STREAM_ENABLE = "conActivityStreamEnable"; 
   private static final String CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL = "conActivityStreamConUrl";
   private static final String CONNECTIONS_ACTIVITY_STREAM_USER_ID = "conActivityUserId";
   private static final String CONNECTIONS_ACTIVITY_STREAM_PASSWORD = "conActivityStreamPw";
   private static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS = "conActivityStreamIgnoreUserIds";
   protected static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS = "conActivityStreamIgnoreUserObjs";
   private static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS = "conActivityStreamIgnoreGroupIds";
   protected static final String CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS = "conActivityStreamIgnoreGroupObjs";
   /**
    * OAuth settings. getOAuthClient reads the enabled flag, client id and secret; the endpoint key
    * is stored and returned by its own accessors, but that method builds its endpoint from the Box
    * subdomain instead.
    */
   private static final String OAUTH_ENABLED = "oAuthEnabled";
   private static final String OAUTH_CLIENT_ID = "oAuthClientID";
   private static final String OAUTH_CLIENT_SECRET = "oAuthClientSecret";
   private static final String OAUTH_ENDPOINT  = "oAuthEndpoint"; 
   private static final String BOX_OAUTH_SUBDOMAIN = "boxOAuthSubdomain";
   private static final String BOX_ENTERPRISE_ID = "boxEnterpriseId";
   private static final String BOX_PUBLIC_KEY_ID = "boxPublicKeyId";
   private static final String BOX_PRIVATE_KEY_PATH = "boxPrivateKeyPath";
   /**
    * Either this flag or oAuthEnabled being true lets getOAuthClient build a client.
    */
   private static final String BOX_SERVER_TOKEN_ENABLED = "boxServerTokenEnabled";
   
   /**
    * Declared above defaultsMap, so it already holds 60 when static initialization fills the
    * table; if it were declared below, the table would capture the int default and store "0" for
    * the timeout.
    */
   private static int DEFAULT_TIMEOUT = 60;
   
   /**
    * Allowed values of allClassesSearch. The last one is both the table default and the explicit
    * fallback in getAllClassesSearch.
    */
   public final static String ALL_CLASSES_SEARCH_HIDDEN = "hidden";
   public final static String ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_ONLY_DOCUMENTS = "documentsIncludesOnlyDocuments";
   public final static String ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS = "documentsIncludesNonFolders";

   /**
    * Schema marker read by load(): a value below 1.0 on a "cm" repository triggers the system
    * attribute rename, and each existing repository is set to 1.0 afterwards. The table default is
    * "0".
    */
   private static final String VERSION = "version";
   
   private static final String BOX_COPY_ENABLED = "boxCopyEnabled";
   private static final String BOX_SHARE_ENABLED = "boxShareEnabled";
   private static final String SHARE_ADMIN_USER_NAME = "shareAdminUserName";
   private static final String SHARE_ADMIN_USER_ID   = "shareAdminUserId";
   /**
    * Public so the key can be named elsewhere; the value stored under it is the encrypted token
    * written by setShareAdminRefreshToken.
    */
   public static final String SHARE_ADMIN_REFRESH_TOKEN = "shareAdminRefreshToken";
   /**
    * Holds the encrypted JSON state of a saved Box connection, written by
    * setBoxShareAdminConnection and read back by getBoxShareAdminConnection.
    */
   private static final String BOX_SHARE_ADMIN_CONNECTION = "boxShareAdminConnection";
   
   private static final String APPROVAL_WORKFLOW_ENABLED = "approvalWorkflowEnabled";
   
   private static final String REDACTION_ENABLED = "redactionEnabled";
   
   /**
    * Kept in this field, not in the properties store used by every other setting, so no key or
    * table default applies to it; it starts at 0 on each new instance.
    */
   private int maxCabinets;

   /**
    * Type tag for this kind of configuration object.
    */
   @Override
   public String getObjectType()
   {
      return "repository";
   }

   /**
    * String defaults for keys, installed by load() before the base class loads. Values are text
    * even for booleans and ints; getDataType decides how each is read. The table is built once per
    * class and wrapped unmodifiable, so the shared instance cannot be changed at run time. Where a
    * key is put twice, the second put replaces the first with the same text.
    */
   private static final Map<String, String> defaultsMap = Collections.unmodifiableMap( new HashMap<String, String>()
   {
      // The anonymous HashMap subclass needs its own serialVersionUID because HashMap is
      // Serializable.
      private static final long serialVersionUID = 707295239307395778L;
      {
         put(CMIS_REPOSITORY_ID, "*");
         put(USE_PART_FILE_NAME, "true");
         put(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME, "true");
         put(ALL_CLASSES_SEARCH, ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS);
         put(DELIMITER_FOR_OFFICE_PROPERTY, ";");
         put(RESTRICTED_SEARCH_DOCUMENTS_TYPE, "true");
         put(RESTRICTED_SEARCH_FOLDERS_TYPE, "true");
         put(REDACTION_ENABLED, "false");
         put(TYPE, "");
         put(DOC_NAME_PREFILL_FILE_NAME, "false");
         put(TEAMSPACES_ENABLED, "false");
         put(ENTRY_TEMPLATE_ENABLED, "false");
         put(COMPOUND_DOCUMENTS_ENABLED, "false");
         put(DATABASE_ENCODING_UTF8, "false");
         put(SYNC_REPOSITORY_ID, "0");
         put(MAX_DOWNLOAD_SIZE, "0");
         put(MAX_IN_MEMORY_RETRIEVE_SIZE, "0");
         put(MATCH_ALL, "true");
         put(PORT_NUMBER,"0");
         put(AFP2PD_CONFIG_FILE, "");
         put(XFORM_XML_FILE, "");
         put(OD_SSL, "false");
         put(SYNC_ENABLED, "false");
         put(TEAMSPACES_OWNER_MODIFY_ROLE, "false");
         put(TEAMSPACES_DISPLAY_RECENT, "false");
         put(TEAMSPACES_DELETE_TASK_ENABLE, "false");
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
         put(STATUS_DOC_BOOKMARKS, "false");
         put(STATUS_DOC_DECLARED_RECORD, "false");
         put(STATUS_DOC_MINOR_VERSIONS, "false");
         put(STATUS_DOC_COMPOUND_DOCUMENT, "false");
         put(STATUS_WORK_ITEM_CHECKED_OUT, "false");
         put(STATUS_WORK_ITEM_LOCKED, "false");
         put(STATUS_WORK_ITEM_SUSPENDED, "false");
         put(STATUS_WORK_ITEM_DEADLINE, "false");
         put(ADD_AS_MAJOR_VERSION, "true");
         put(CHECKIN_AS_MAJOR_VERSION, "true");
         put(DIRECT_RETRIEVE_ENABLED, "false");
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
         put(DELIMITER_FOR_OFFICE_PROPERTY, ";");    
         put(P8_DOWNLOAD_RECORD, "false");
         put(CONNECTIONS_ACTIVITY_STREAM_ENABLE, "false");
         put(CONNECTIONS_SEEDLIST_ENABLE, "false");    
         put(APPROVAL_WORKFLOW_ENABLED, "true");
         put(REDACTION_ENABLED, "false");
         put(VERSION, "0");
         put(TRACE_LEVEL, "0");
         put(SEARCH_MAX_RESULTS, "5000");
         // Built from DEFAULT_TIMEOUT, giving "60".
         put(TIMEOUT_IN_SECONDS, Integer.toString( DEFAULT_TIMEOUT ));
         // The largest int as text, "2147483647", so these two limits still fit the Integer type
         // getDataType gives them.
         put(MAX_ITEM_TYPES, Integer.toString( Integer.MAX_VALUE ));
         put(MAX_WORKLISTS, Integer.toString( Integer.MAX_VALUE ));

      }
   });

   /**
    * Only hands the arguments to the base class; the defaults table and the migrations are applied
    * in load(), not here.
    */
   public RepositoryConfig( Configuration configuration, String idPrefix, String id )
   {
      super(configuration, idPrefix, id);
   }

   @Override
   public void load()
   {
      // Installs the shared defaults table in the inherited field before super.load() runs, so the
      // table is in place for the whole base load. Moving this line after the call would leave the
      // base load working with whatever map was set before.
      DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
      super.load();
      
      // New repositories default to including workflow definitions and form templates; the else
      // branch picks false for objects that already existed.
      if( isNew() ){
         setDefaultValue(INCLUDE_WORKFLOW_DEFINITION, "true");
         setDefaultValue(INCLUDE_FORM_TEMPLATE, "true");
      }
      else
      {
         // turn off workflow template by default on existing repos
         setDefaultValue(INCLUDE_WORKFLOW_DEFINITION, "false");
         setDefaultValue(INCLUDE_FORM_TEMPLATE, "false");
         
         // Migration for P8 repositories: drops BT and !BT from the string operator list.
         // ArrayUtils.indexOf finds only the first match, so one copy of each is removed. Example:
         // EQ, BT, !BT, LIKE becomes EQ, !BT, LIKE and then EQ, LIKE; the length falls from 4 to
         // 2, so the shorter list is written back.
         if ( "p8".equals(getType()) ) {
            /* Remove 'BT', 'NOT BT' operators from string operators list for P8 */
            String[] operators = getSearchFilteredOperators(SEARCH_OP_STRING);
            // A missing or empty list is left alone, which also keeps operators.length from being
            // read on null.
            if ( operators != null && operators.length > 0 ) {
               // The starting length is kept so the list is written back only when something was
               // actually removed.
               int len = operators.length;
               int idx = ArrayUtils.indexOf(operators, "BT");
               if ( idx > -1 ) {
                  operators = (String[])ArrayUtils.remove(operators, idx);
               }
               idx = ArrayUtils.indexOf(operators, "!BT");
               if ( idx > -1 ) {
                  operators = (String[])ArrayUtils.remove(operators, idx);
               }
               if ( operators.length < len ) {
                  setSearchFilteredOperators(SEARCH_OP_STRING, operators);
               }
            }
         }
         else if ("cm".equals(getType()) && getVersion() < 1.0)
         {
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

         // Runs for every existing repository whatever its type, so the CM rename applies only
         // while the stored version is still below 1.0.
         setVersion(1.0);
      }
   }

   /**
    * Reports the value type of a key to the base class: Boolean, Integer or String[] for the keys
    * listed, String for everything else. A new boolean, numeric or list key has to be added to the
    * matching branch here, or it is handled as a plain String.
    */
   @Override
   protected Class getDataType(String key)
   {
      if ( key.equals(ADD_AS_MAJOR_VERSION) || key.equals(CHECKIN_AS_MAJOR_VERSION) ||
           key.equals(INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS) || key.equals(KEEP_IN_AUTO_FOLDER) ||
            key.equals(STATUS_DOC_BOOKMARKS) || key.equals(STATUS_DOC_CHECKED_OUT) || 
            key.equals(STATUS_DOC_DECLARED_RECORD) || key.equals(STATUS_DOC_HOLD) || key.equals(STATUS_DOC_MINOR_VERSIONS) || 
            key.equals(STATUS_DOC_COMPOUND_DOCUMENT) || key.equals(STATUS_DOC_NOTES) || key.equals(STATUS_WORK_ITEM_CHECKED_OUT) || 
            key.equals(STATUS_WORK_ITEM_DEADLINE) || key.equals(STATUS_WORK_ITEM_LOCKED) || key.equals(STATUS_WORK_ITEM_SUSPENDED) ||
            key.equals(UPDATE_STORAGE_COLLECTION) || key.equals(USE_SSO) || key.equals(DIRECT_RETRIEVE_ENABLED) 
            || key.equals(MATCH_ALL) || key.equals(SHOW_DOC_LOCATION)
            || key.equals(TEAMSPACES_ENABLED) || key.equals(USE_PART_FILE_NAME)
            || key.equals(TEAMSPACES_DISPLAY_RECENT) || key.equals(TEAMSPACES_DELETE_TASK_ENABLE)
            || key.equals(TEAMSPACES_OWNER_MODIFY_ROLE) || key.equals(IS_VALID)
            || key.equals(IS_WARN) || key.equals(INCLUDE_WORKFLOW_DEFINITION) ||
            key.equals(INCLUDE_FORM_TEMPLATE) || key.equals(DOC_MODEL_ONLY_ENABLED) 
            || key.equals(UNIFIED_SEARCHES_ENABLED) || key.equals(OD_SSL)
            || key.equals(ENTRY_TEMPLATE_ENABLED)
            || key.equals(CONNECTIONS_COMMUNITY_LIBRARY)
            || key.equals(CONNECTIONS_SEEDLIST_ENABLE)
            || key.equals(CONNECTIONS_ANONYMOUS_ENABLE)
            || key.equals(CONNECTIONS_ACTIVITY_STREAM_ENABLE)
            || key.equals(P8_DOWNLOAD_RECORD)
            || key.equals(COMPOUND_DOCUMENTS_ENABLED) || key.equals(DATABASE_ENCODING_UTF8)
            || key.equals(INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME) || key.equals(OAUTH_ENABLED) || key.equals(RESTRICTED_SEARCH_DOCUMENTS_TYPE)
            || key.equals(RESTRICTED_SEARCH_FOLDERS_TYPE) || key.equals(DOC_NAME_PREFILL_FILE_NAME) || key.equals(BOX_SHARE_ENABLED)
            || key.equals(BOX_COPY_ENABLED) || key.equals(APPROVAL_WORKFLOW_ENABLED)
            || key.equals(REDACTION_ENABLED) || key.equals(BOX_SERVER_TOKEN_ENABLED) )
      {
         return Boolean.class;
      }
      else if( key.equals(MAX_DOWNLOAD_SIZE) || key.equals(MAX_HITS) ||
               key.equals(MAX_IN_MEMORY_RETRIEVE_SIZE) || key.equals(MAX_ITEM_TYPES)
               || key.equals(MAX_WORKLISTS) || key.equals(TIMEOUT_IN_SECONDS) 
               || key.equals(TRACE_LEVEL) || key.equals(TEAMSPACES_DISPLAY_RECENT_VALUE) )
      {
         return Integer.class;
      }
      else if ( key.equals(DOCUMENT_SYSTEM_PROPERTIES) || key.equals(FOLDER_DEF_COLS) || 
                key.equals(FOLDER_SYSTEM_PROPERTIES) || key.equals(PROPERTIES_MAPPING) ||
                key.equals(LANGUAGE_CODES) || key.equals(SEARCH_DEF_COLS) || 
                key.equals(SEARCH_FILTERED_DOCUMENT_PROPERTIES) || key.equals(SEARCH_FILTERED_FOLDER_PROPERTIES)
                || key.equals(SEARCH_OP_BOOLEAN) || key.equals(SEARCH_OP_DATETIME) || key.equals(SEARCH_OP_FLOAT)
                || key.equals(SEARCH_OP_ID) || key.equals(SEARCH_OP_INTEGER)
                || key.equals(TEAMSPACES_DELETE_TASK_ID) || key.equals(TEAMSPACES_DELETE_TASK_PWD)
                || key.equals(SEARCH_OP_OBJECT) || key.equals(SEARCH_OP_STRING) || key.equals(SEARCH_OP_USER) 
                || key.equals(FOLDER_MAGAZINE_DEF_COLS) || key.equals(SEARCH_MAGAZINE_DEF_COLS)
                || key.equals(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS) || key.equals(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS)
                || key.equals(CONNECTIONS_REVIEW_ADMIN_USER_IDS) || key.equals(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS)
                || key.equals(CONNECTIONS_GLOBAL_ADMIN_USER_IDS) || key.equals(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS)
                || key.equals(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS)
                || key.equals(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS) )
      {
         // List-valued keys, including all eight operator lists, the column and system property
         // lists, and every _IDS key.
         return String[].class;
      }
      else
      {
         // Fallback for any unlisted key, including version and syncRepositoryId, which are read
         // through their own numeric accessors.
         return String.class;
      }
   }

   /**
    * Rewrites one stored value from legacy CM system attribute names to current ones. With isArray
    * false the whole value is one name; with isArray true it is split into entries and each is
    * converted on its own. Text that is not a legacy name is left as it is, and nothing is written
    * when no entry changed.
    */
   private void renameCMSystemProperties(String name, boolean isArray) {
      String mname = "renameCMSystemProperties";
      // Reads the raw stored value; a key with no entry ends the method at once.
      String str = (String)  properties.get(name);
      AdminLogger.logDebug(this, mname, name + " : " + str);

      if (str == null) {
         return;
      }

      if (isArray == false) {
         try {
            // valueOf throws for text that is not a legacy name; the catch below turns that into a
            // no-op, so a name that is already current survives a second run unchanged.
            CMSearchConstants.SystemAttribute sysAttrib = CMSearchConstants.LegacySystemAttribute.valueOf(str).toSystemAttribute();
            AdminLogger.logDebug(this, mname, "Renamed " + name + " : " + sysAttrib);
            properties.setProperty(name, sysAttrib.toString());
         } catch(Exception ex) {
            // ignore not an original SystemAttribute.
         }
      }
      else {
         // tmpArr is edited in place, so unconverted entries keep their position and text when the
         // array is joined back.
         String[] tmpArr = stringToArray(str);
         // Records the legacy names that were converted; whether it is empty decides below if
         // anything is written.
         Set<String> cache = new HashSet<String>();
         for (int i = 0; i < tmpArr.length; i++) {
            str = tmpArr[i];
            if (cache.contains(str)) {
               continue;
            } else {
               CMSearchConstants.LegacySystemAttribute osAttr = null;
               try {
                  // An entry that is not a legacy name throws here and is skipped with continue,
                  // keeping its text.
                  osAttr = CMSearchConstants.LegacySystemAttribute.valueOf(str);
               } catch(Exception e) {
                  // ignore
                  continue;
               }
               if (osAttr != null) {
                  tmpArr[i] = osAttr.toSystemAttribute().toString();
                  cache.add(str);
               }
            }
         }
         // Writes back only if at least one entry was converted, so a list holding only current
         // names is not rewritten.
         if (cache.isEmpty() == false) {
            str = arrayToString(tmpArr);
            AdminLogger.logDebug(this, mname, "Renamed " + name + ": " + str);
            properties.setProperty(name, str);
         }
      }
   }

   @Override
   public String getName()
   {
      return (String)properties.getProperty(NAME);
   }
   
   public void setName( String name )
   {
      properties.setProperty(NAME, name);
   }
   
   public String getType()
   {
      return (String)properties.getProperty(TYPE);
   }
   
   public void setType( String type )
   {
      properties.setProperty(TYPE, type);
   }

   public String getServerName()
   {
      return ((String)properties.getProperty(SERVER_NAME));
   }

   public String getServerNameWithTenantId()
   {
      String serverName = ((String)properties.getProperty(SERVER_NAME));
      String tenantId = getTenantId();
      
      if (serverName != null && !serverName.isEmpty()) {
         // A plain substring test, so any occurrence of tenantId anywhere in the name blocks the
         // append.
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
   
   public void setServerName( String serverName )
   {
      properties.setProperty(SERVER_NAME, serverName);
   }

   /**
    * Boolean settings follow one pattern: the setter stores Boolean.toString text and the getter
    * reads it back through the inherited boolean accessor; the key is listed in the Boolean branch
    * of getDataType.
    */
   public boolean isDocNamePropSetWithFileName()
   {
      return getBooleanPropertyValue( DOC_NAME_PREFILL_FILE_NAME );
   }
   
   public void setDocNamePropSetWithFileName( boolean bool )
   {
      properties.setProperty( DOC_NAME_PREFILL_FILE_NAME, Boolean.toString(bool) );
   }
   
   public boolean isTeamspacesEnabled()
   {
      return getBooleanPropertyValue(TEAMSPACES_ENABLED);
   }

   public void setTeamspacesEnabled( boolean teamspacesEnabled )
   {
      properties.setProperty(TEAMSPACES_ENABLED, Boolean.toString(teamspacesEnabled));
   }

   public boolean isEntryTemplatesEnabled()
   {
      return getBooleanPropertyValue(ENTRY_TEMPLATE_ENABLED);
   }

   public void setEntryTemplatesEnabled( boolean entryTemplatesEnabled )
   {
      properties.setProperty(ENTRY_TEMPLATE_ENABLED, Boolean.toString(entryTemplatesEnabled));
   }
   
   public String getCmEntryTemplateRootFolderAssociations() {
	   return (String) properties.getProperty(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS);
   }

   public void setCmEntryTemplateRootFolderAssociations(String cmEntryTemplateRootFolderAssociations)
   {
	   properties.setProperty(CM_ENTRY_TEMPLATE_ROOT_FOLDER_ASSOCIATIONS, cmEntryTemplateRootFolderAssociations);
   }

   public boolean getSyncEnabled()
   {
      return getBooleanPropertyValue(SYNC_ENABLED);
   }

   public void setSyncEnabled( boolean syncEnabled )
   {
      properties.setProperty(SYNC_ENABLED, Boolean.toString(syncEnabled));
   }

   /**
    * Read through the int accessor and widened to long; the setter writes the long as decimal
    * text.
    */
   public long getSyncRepositoryId()
   {
      return  getIntPropertyValue(SYNC_REPOSITORY_ID);
   }

   public void setSyncRepositoryId( long syncRepositoryId )
   {
      properties.setProperty(SYNC_REPOSITORY_ID, new Long(syncRepositoryId).toString());
   }

   public boolean isCompoundDocumentsEnabled()
   {
      return getBooleanPropertyValue(COMPOUND_DOCUMENTS_ENABLED);
   }

   public void setCompoundDocumentsEnabled( boolean compoundDocumentsEnabled )
   {
      properties.setProperty(COMPOUND_DOCUMENTS_ENABLED, Boolean.toString(compoundDocumentsEnabled));
   }

   public boolean isDatabaseEncodingUTF8()
   {
      return getBooleanPropertyValue(DATABASE_ENCODING_UTF8);
   }

   public void setDatabaseEncodingUTF8( boolean databaseEncodingUTF8 )
   {
      properties.setProperty(DATABASE_ENCODING_UTF8, Boolean.toString(databaseEncodingUTF8));
   }
   
   public boolean isTeamspaceOwnerModifyRole()
   {
      return getBooleanPropertyValue(TEAMSPACES_OWNER_MODIFY_ROLE);
   }
   
   public void setTeamspaceOwnerModifyRole(boolean teamspacesOwnerModifyRole)
   {
      properties.setProperty(TEAMSPACES_OWNER_MODIFY_ROLE, Boolean.toString(teamspacesOwnerModifyRole));
   }
   
   public boolean isTeamspaceRecentEnabled()
   {
      return getBooleanPropertyValue(TEAMSPACES_DISPLAY_RECENT);
   }
   
   public void setTeamspaceRecentEnabled(boolean value)
   {
      properties.setProperty(TEAMSPACES_DISPLAY_RECENT, Boolean.toString(value));
   }
   
   public boolean isTeamspaceTaskEnabledEnabled()
   {
      return getBooleanPropertyValue(TEAMSPACES_DELETE_TASK_ENABLE);
   }
   
   public void setTeamspaceTaskEnabledEnabled(boolean value)
   {
      properties.setProperty(TEAMSPACES_DELETE_TASK_ENABLE, Boolean.toString(value));
   }
   
   public String getTeamspaceDeleteTaskId()
   {
      return (String)properties.getProperty(TEAMSPACES_DELETE_TASK_ID);
   }
   
   public void setTeamspaceDeleteTaskId(String val)
   {
      properties.setProperty(TEAMSPACES_DELETE_TASK_ID, val);
   }
   
   /**
    * Returns the stored text as it is; setTeamspaceDeleteTaskPwd stores this value encrypted.
    */
   public String getTeamspaceDeleteTaskPwd()
   {
      return (String)properties.getProperty(TEAMSPACES_DELETE_TASK_PWD);
   }
   
   /**
    * Returns the same stored text as getTeamspaceDeleteTaskPwd.
    */
   public String getTeamspaceDeleteTaskPwdEncrypted()
   {
      return (String)properties.getProperty(TEAMSPACES_DELETE_TASK_PWD);
   }

   /**
    * Looks up the navigator settings for this object's tenant to reach the encryption key. Both
    * lookup exceptions are swallowed and give null, so callers must handle a null result; the two
    * password setters call it inside their try blocks, where any exception is logged.
    */
   private SettingsConfig getSettingsConfig() {
       SettingsConfig config = null;
       try {
           config = GlobalConfigHelper.getConfigInterface(getTenantId())
                   .getSettingsConfig("navigator");
       } catch (ConfigurationException e) {
       } catch (MissingValueException mv) {
       }
       return config;
   }
   
   /**
    * Encrypts and stores a new delete-task password. The condition reduces to: pwd is non-empty
    * and either nothing is stored yet or the stored text differs from pwd. A null or empty pwd
    * never changes the stored value.
    */
   public void setTeamspaceDeleteTaskPwd(String pwd)
   {
       try {
           String currentPassword = getTeamspaceDeleteTaskPwd();
           if ((pwd != null && pwd.length() > 0 && currentPassword != null && !currentPassword
                   .equals(pwd)) || (pwd != null && pwd.length() > 0 && currentPassword == null)) {
               AdminLogger
                       .logInfo(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd", "updating the password.");

               // When the configured encryption key is non-empty, a SecretKey is derived from it;
               // otherwise the default key is loaded and used.
               SettingsConfig settingConfig = getSettingsConfig();
               String key = settingConfig.getEncryptionKey();

               SecretKey keyObject = null;
               String value = null;
               if (key != null && key.length() != 0) {
                   // Generate the secret key from the configured encryption key.
                   keyObject = Cryption.generateKey(key);
                   value = Cryption.encrypt(pwd, keyObject);
               } else {
                   //ensure we are using the default key
                   Cryption.loadDefaultKey();
                   value = Cryption.encrypt(pwd);
               }
               properties.setProperty(TEAMSPACES_DELETE_TASK_PWD, value);
           } else {
               AdminLogger.logInfo(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd",
                       "current password equals new password.  Not updating it.");
           }
       } catch (Exception e) {
           // Any exception, from the settings lookup or from encryption, is logged and leaves the
           // stored password as it was.
           AdminLogger.logError(RepositoryConfig.class, "setTeamspaceDeleteTaskPwd", "Exception: ", e);
       }
   }
   
   public String getTaskManagerProxyUserId()
   {
      return (String)properties.getProperty(TASK_MGR_PROXY_USER_ID);
   }
   
   public void setTaskManagerProxyUserId(String val)
   {
      properties.setProperty(TASK_MGR_PROXY_USER_ID, val);
   }
   
   /**
    * Decrypts the stored proxy password with the one-argument Cryption.decrypt. Returns "" when
    * nothing or an empty string is stored, and also "" after logging when decryption fails, so
    * callers never get null.
    */
   public String getTaskManagerProxyPwd()
   {
       String clearTextPassword = "";
       String pwd = (String)properties.getProperty(TASK_MGR_PROXY_PWD);
       if (pwd != null && !pwd.equals("")) {
           try {
               clearTextPassword = Cryption.decrypt(pwd);
           } catch (Exception e) {
               AdminLogger.logError(RepositoryConfig.class, "getTaskManagerProxyPwd",
                       "unexpected error", e);
           }
       }
       return clearTextPassword;
   }

   /**
    * Returns the stored encrypted text without decrypting it.
    */
   public String getTaskManagerProxyPwdEncrypted()
   {
      return (String)properties.getProperty(TASK_MGR_PROXY_PWD);
   }
   
   /**
    * Same update rule and key choice as setTeamspaceDeleteTaskPwd, but the comparison uses the
    * decrypted current password. Because getTaskManagerProxyPwd returns "" rather than null when
    * nothing is stored, a first non-empty password passes the inequality test. Entering the
    * current password again logs a message and writes nothing.
    */
   public void setTaskManagerProxyPwd(String pwd)
   {
       try {
           String currentPassword = getTaskManagerProxyPwd();
           if ((pwd != null && pwd.length() > 0 && currentPassword != null && !currentPassword
                   .equals(pwd)) || (pwd != null && pwd.length() > 0 && currentPassword == null)) {
               AdminLogger.logInfo(RepositoryConfig.class, "setTaskManagerProxyPwd",
                       "updating the password.");

               SettingsConfig settingConfig = getSettingsConfig();
               String key = settingConfig.getEncryptionKey();

               SecretKey keyObject = null;
               String value = null;
               if (key != null && key.length() != 0) {
                   // Generate the secret key from the configured encryption key.
                   keyObject = Cryption.generateKey(key);
                   value = Cryption.encrypt(pwd, keyObject);
               } else {
                   Cryption.loadDefaultKey();
                   value = Cryption.encrypt(pwd);
               }
               properties.setProperty(TASK_MGR_PROXY_PWD, value);
           } else {
               AdminLogger.logInfo(RepositoryConfig.class, "setTaskManagerProxyPwd",
                       "current password equals new password.  Not updating it.");
           }
       } catch (Exception e) {
           AdminLogger.logError(RepositoryConfig.class, "setTaskManagerProxyPwd", "Exception: ", e);
       }
   }
   
   /**
    * Default 30 in the table; the setter writes decimal text through Long.toString and the getter
    * reads it back as an int.
    */
   public int getTeamspaceRecentValue()
   {
      return getIntPropertyValue(TEAMSPACES_DISPLAY_RECENT_VALUE);
   }
   
   public void setTeamspaceRecentValue(int val)
   {
      properties.setProperty(TEAMSPACES_DISPLAY_RECENT_VALUE, Long.toString(val));
   }

   public String getDateFormat()
   {
      return (String) properties.getProperty(DATE_FORMAT);
   }

   public void setDateFormat( String dateFormat )
   {
      properties.setProperty(DATE_FORMAT, dateFormat);
   }

   public String getTimeFormat()
   {
      return (String) properties.getProperty(TIME_FORMAT);
   }

   public void setTimeFormat( String timeFormat )
   {
      properties.setProperty(TIME_FORMAT, timeFormat);
   }

   public String getTimestampFormat()
   {
      return (String) properties.getProperty(TIMESTAMP_FORMAT);
   }

   public void setTimestampFormat( String timestampFormat )
   {
      properties.setProperty(TIMESTAMP_FORMAT, timestampFormat);
   }

   public int getMaxDownloadSize()
   {
      return getIntPropertyValue( MAX_DOWNLOAD_SIZE );
   }

   public void setMaxDownloadSize( int maxDownloadSize )
   {
      properties.setProperty(MAX_DOWNLOAD_SIZE, Integer.toString(maxDownloadSize) );
   }

   public int getMaxInMemoryRetrieveSize()
   {
      return getIntPropertyValue( MAX_IN_MEMORY_RETRIEVE_SIZE );
   }

   public void setMaxInMemoryRetrieveSize( int maxInMemoryRetrieveSize )
   {
      properties.setProperty(MAX_IN_MEMORY_RETRIEVE_SIZE, Integer.toString(maxInMemoryRetrieveSize) );
   }

   public boolean isMatchAll()
   {
      return getBooleanPropertyValue( MATCH_ALL );
   }
   
   public void setMatchAll( boolean matchAll )
   {
      properties.setProperty( MATCH_ALL, Boolean.toString(matchAll) );
   }

   public String getDefaultSearchType()
   {
      return (String)properties.getProperty(DEFAULT_SEARCH_TYPE);
   }
   
   public void setDefaultSearchType(String defaultSearchType) 
   {
      properties.setProperty(DEFAULT_SEARCH_TYPE, defaultSearchType);
   }
   
   public boolean getRestrictedSearchDocumentsType()
   {
      return getBooleanPropertyValue(RESTRICTED_SEARCH_DOCUMENTS_TYPE);
   }
   
   public void setRestrictedSearchDocumentsType(boolean isChecked)
   {
      properties.setProperty(RESTRICTED_SEARCH_DOCUMENTS_TYPE, Boolean.toString(isChecked));
   }
   
   public boolean getRestrictedSearchFoldersType()
   {
      return getBooleanPropertyValue(RESTRICTED_SEARCH_FOLDERS_TYPE);
   }
   
   public void setRestrictedSearchFoldersType(boolean isChecked)
   {
      properties.setProperty(RESTRICTED_SEARCH_FOLDERS_TYPE, Boolean.toString(isChecked));
   }
   
   public String getDefaultSearchVersion()
   {
      return (String)properties.getProperty(DEFAULT_SEARCH_VERSION);
   }
   public void setDefaultSearchVersion(String defaultSearchVersion) 
   {
      properties.setProperty(DEFAULT_SEARCH_VERSION, defaultSearchVersion);
   }  

   /**
    * Passes documentsIncludesNonFolders as the lookup fallback, so an absent key yields that value
    * even without the defaults table.
    */
   public String getAllClassesSearch()
   {
      return (String)properties.getProperty(ALL_CLASSES_SEARCH, ALL_CLASSES_SEARCH_DOCUMENTS_INCLUDES_NON_FOLDERS);
   }
   
   public void setAllClassesSearch( String allClassesSearch )
   {
      properties.setProperty(ALL_CLASSES_SEARCH, allClassesSearch);
   }
   
   /**
    * Read through the inherited getPropertyValue rather than a direct property lookup, and kept as
    * text; the table default is "0".
    */
   public String getPortNumber()
   {
      return getPropertyValue(PORT_NUMBER);
   }
   
   public void setPortNumber(String port)
   {
      properties.setProperty(PORT_NUMBER, port);
   }
   
   public String getAfp2PdfConfigFile()
   {
      return (String)properties.getProperty(AFP2PD_CONFIG_FILE);
   }

   public void setAfp2PdfConfigFile(String afp2PdfConfigFile)
   {
      properties.setProperty(AFP2PD_CONFIG_FILE, afp2PdfConfigFile); 
   }

   public String getTransformXMLFile()
   {
      return (String)properties.getProperty(XFORM_XML_FILE);
   }

   public void setTransformXMLFile(String transformXMLFile)
   {
      properties.setProperty(XFORM_XML_FILE, transformXMLFile); 
   }
   
   public String getODSSL()
   {
      return (String)properties.getProperty(OD_SSL);
   }

   public void setODSSL(String odSSL)
   {
      properties.setProperty(OD_SSL, odSSL); 
   }
   
   public String getODKeyringDBFile()
   {
      return (String)properties.getProperty(OD_KEYRING_DBFILE);
   }

   public void setODKeyringDBFile(String odKeyringDBFile)
   {
      properties.setProperty(OD_KEYRING_DBFILE, odKeyringDBFile); 
   }
   
   public String getODKeyringStashFile()
   {
      return (String)properties.getProperty(OD_KEYRING_STASHFILE);
   }

   public void setODKeyringStashFile(String odKeyringStashFile)
   {
      properties.setProperty(OD_KEYRING_STASHFILE, odKeyringStashFile); 
   }
   
   public String getCustomProperties()
   {
      return (String)properties.getProperty(CUSTOM_PROPS);
   }

   public void setCustomProperties(String customProps)
   {
      properties.setProperty(CUSTOM_PROPS, customProps); 
   }
   
   /**
    * Validation flag for the ConfigurationValidation contract, stored under isValid with default
    * true.
    */
   @Override
   public boolean isValid()
   {
      return getBooleanPropertyValue( IS_VALID );
   }

   @Override
   public void setValid(boolean value)
   {
      properties.setProperty( IS_VALID, Boolean.toString(value) );
   }

   /**
    * Warning flag kept beside isValid under isWarn, default false.
    */
   public boolean isWarning()
   {
      return getBooleanPropertyValue( IS_WARN );
   }

   public void setWarning(boolean value)
   {
      properties.setProperty( IS_WARN, Boolean.toString(value) );
   }
   

   public int getTraceLevel()
   {
      return getIntPropertyValue( TRACE_LEVEL );
   }
   
   public void setTraceLevel(int traceLevel)
   {
      properties.setProperty(TRACE_LEVEL, Integer.toString(traceLevel));
   }

   public String getTraceDir()
   {
      return (String)properties.getProperty(TRACE_DIR);
   }
   
   public void setTraceDir(String traceDir)
   {
      properties.setProperty(TRACE_DIR, traceDir);
   }

   public String getTempDir()
   {
      return (String)properties.getProperty(TEMP_DIR);
   }
   
   public void setTempDir(String tempDir)
   {
      properties.setProperty(TEMP_DIR, tempDir);
   }

   public boolean isShowDocLocation()
   {
      return getBooleanPropertyValue( SHOW_DOC_LOCATION );
   }
   
   public void setShowDocLocation(boolean showDocLocation)
   {
      properties.setProperty(SHOW_DOC_LOCATION, Boolean.toString(showDocLocation));
   }

   public String getAfpConversion()
   {
      return (String)properties.getProperty(AFP_CONVERSION);
   }
   
   public void setAfpConversion(String afpConversion)
   {
      properties.setProperty(AFP_CONVERSION, afpConversion);
   }

   public String getLineConversion()
   {
      return (String)properties.getProperty(LINE_CONVERSION);
   }
   
   public void setLineConversion(String lineConversion)
   {
      properties.setProperty(LINE_CONVERSION, lineConversion);
   }
   
   public int getMaxHits()
   {
      return getIntPropertyValue( MAX_HITS );
   }
   
   public void setMaxHits(int maxHits)
   {
      properties.setProperty(MAX_HITS, Integer.toString(maxHits));
   }   
   
   public String getFolderSearchExpression()
   {
      return (String)properties.getProperty(FOLDER_SEARCH_EXPRESSION);
   }
   
   public void setFolderSearchExpression(String folderSearchExpression)
   {
      properties.setProperty(FOLDER_SEARCH_EXPRESSION, folderSearchExpression);
   }
   
   /**
    * Status flags: notes and hold default to true, and every other document and work item status
    * flag defaults to false in the table.
    */
   public boolean getStatusDocNotes()
   {
      return getBooleanPropertyValue( STATUS_DOC_NOTES );
   }
   
   public boolean getStatusDocHold()
   {
      return getBooleanPropertyValue( STATUS_DOC_HOLD );
   }
   
   public boolean getStatusDocCheckedOut()
   {
      return getBooleanPropertyValue( STATUS_DOC_CHECKED_OUT );
   }
   
   public boolean getStatusDocBookmarks()
   {
      return getBooleanPropertyValue( STATUS_DOC_BOOKMARKS );
   }
   
   public boolean getStatusDocDeclaredRecord()
   {
      return getBooleanPropertyValue( STATUS_DOC_DECLARED_RECORD );
   }
   
   public boolean getStatusDocMinorVersions()
   {
      return getBooleanPropertyValue( STATUS_DOC_MINOR_VERSIONS );
   }
   
   public boolean getStatusDocCompoundDocument() {
	   return getBooleanPropertyValue( STATUS_DOC_COMPOUND_DOCUMENT );
   }

   public boolean getStatusWorkItemCheckedOut() {
	   return getBooleanPropertyValue( STATUS_WORK_ITEM_CHECKED_OUT );
   }

   public boolean getStatusWorkItemLocked() {
	   return getBooleanPropertyValue( STATUS_WORK_ITEM_LOCKED );
   }

   public boolean getStatusWorkItemSuspended() {
	   return getBooleanPropertyValue( STATUS_WORK_ITEM_SUSPENDED );
   }

   public boolean getStatusWorkItemDeadline() {
	   return getBooleanPropertyValue( STATUS_WORK_ITEM_DEADLINE );
   }

   /**
    * Plain field value, 0 unless setMaxCabinets was called on this instance.
    */
   public int getMaxCabinets()
   {
      return maxCabinets;
   }  
   
   public void setMaxCabinets(int maxCabinets)
   {
      this.maxCabinets = maxCabinets;
   }

   /**
    * Fetches the login configuration registered under this repository's id prefix and object id
    * through the request's config interface, then asks it for the OD config. Exceptions from the
    * lookup, or a failed cast, propagate to the caller.
    */
   public ODConfig getODConfig(HttpServletRequest request) throws Exception
   {
      ODLoginConfig odLoginConfig = (ODLoginConfig) GlobalConfigHelper.getConfigInterface( request )
            .getConfiguration( ODLoginConfig.class, getIdPrefix(), getObjectId() );    
      return odLoginConfig.getODConfig(request);
   }

   public String getProtocol()
   {
      return (String)properties.getProperty(PROTOCOL);
   }
   
   public void setProtocol(String protocol)
   {
      properties.setProperty(PROTOCOL, protocol);
   }
   
   public String getDomainId()
   {
      return (String)properties.getProperty(DOMAIN_ID);
   }
   
   public void setDomainId(String domainId)
   {
      properties.setProperty(DOMAIN_ID, domainId);
   }
   
   public String getObjectStore()
   {
      return (String)properties.getProperty(OBJECT_STORE);
   }
   
   public void setObjectStore(String objectStore)
   {
      properties.setProperty(OBJECT_STORE, objectStore);
   }
   
   public String getObjectStoreDisplayName()
   {
      return (String)properties.getProperty(OBJECT_STORE_DISPLAY_NAME);
   }
   
   public void setObjectStoreDisplayName(String objectStore)
   {
      properties.setProperty(OBJECT_STORE_DISPLAY_NAME, objectStore);
   }
   
   public String getConnectionPoint()
   {
      return (String)properties.getProperty(CONNECTION_POINT);
   }
   
   public void setConnectionPoint(String connectionPoint)
   {
      properties.setProperty(CONNECTION_POINT, connectionPoint);
   }
   
   public String getCmisRepositoryID()
   {
      return (String)properties.getProperty(CMIS_REPOSITORY_ID);
   }

   public void setCmisRepositoryID(String cmisRepositoryID)
   {
      properties.setProperty(CMIS_REPOSITORY_ID, cmisRepositoryID);
   }
   
   public String getUseGzipEncoding()
   {
      return (String)properties.getProperty(USE_GZIP_ENCODING);
   }

   public void setUseGzipEncoding(String useGzipEncoding)
   {
      properties.setProperty(USE_GZIP_ENCODING, useGzipEncoding);
   }
   
   public Boolean getAddAsMajorVersion()
   {
      return getBooleanPropertyValue(ADD_AS_MAJOR_VERSION);
   }

   /**
    * Boolean.toString takes a primitive, so the argument is unboxed and passing null throws
    * NullPointerException; the same holds for the three Boolean setters below.
    */
   public void setAddAsMajorVersion(Boolean addAsMajorVersion)
   {
      properties.setProperty(ADD_AS_MAJOR_VERSION, Boolean.toString(addAsMajorVersion));
   }   
   
   public Boolean getCheckinAsMajorVersion()
   {
      return getBooleanPropertyValue(CHECKIN_AS_MAJOR_VERSION);
   }

   public void setCheckinAsMajorVersion(Boolean checkinAsMajorVersion)
   {
      properties.setProperty(CHECKIN_AS_MAJOR_VERSION, Boolean.toString(checkinAsMajorVersion));
   }   
   
   public Boolean getIncludeWorkflowDefinition()
   {
      return getBooleanPropertyValue(INCLUDE_WORKFLOW_DEFINITION);
   }

   public void setIncludeWorkflowDefinition(Boolean includeWorkflowDefinition)
   {
      properties.setProperty(INCLUDE_WORKFLOW_DEFINITION, Boolean.toString(includeWorkflowDefinition));
   }
   
   public Boolean getIncludeFormTemplate()
   {
      return getBooleanPropertyValue(INCLUDE_FORM_TEMPLATE);
   }

   public void setIncludeFormTemplate(Boolean includeFormTemplate)
   {
      properties.setProperty(INCLUDE_FORM_TEMPLATE, Boolean.toString(includeFormTemplate));
   }
   
   public String getAnnotationSecurity()
   {
      return (String)properties.getProperty(ANNOTATION_SECURITY);
   }

   public void setAnnotationSecurity(String annotationSecurity)
   {
      properties.setProperty(ANNOTATION_SECURITY, annotationSecurity);
   }
   
   public String getDocNameProperty()
   {
      return (String)properties.getProperty(DOC_NAME_PROPERTY);
   }

   public void setDocNameProperty(String docNameProp)
   {
      properties.setProperty(DOC_NAME_PROPERTY, docNameProp);
   }
   
   public String getFolderNameProperty()
   {
      return (String)properties.getProperty(FOLDER_NAME_PROPERTY);
   }

   public void setFolderNameProperty(String folderNameProp)
   {
      properties.setProperty(FOLDER_NAME_PROPERTY, folderNameProp);
   }
   
   /**
    * List getters and setters: the store keeps one string per key, converted with stringToArray on
    * read and arrayToString on write.
    */
   public String[] getDocumentSystemProperties()
   {
      return stringToArray((String)properties.getProperty(DOCUMENT_SYSTEM_PROPERTIES));
   }
   
   public void setDocumentSystemProperties(String[] documentSystemProps)
   {
      properties.setProperty(DOCUMENT_SYSTEM_PROPERTIES, arrayToString(documentSystemProps));
   }
   
   public String[] getFolderSystemProperties()
   {
      return stringToArray((String)properties.getProperty(FOLDER_SYSTEM_PROPERTIES));
   }
   
   public void setFolderSystemProperties(String[] folderSystemProps)
   {
      properties.setProperty(FOLDER_SYSTEM_PROPERTIES, arrayToString(folderSystemProps));
   }
   
   public String[] getFolderDefaultColumns()
   {
      return stringToArray((String)properties.getProperty(FOLDER_DEF_COLS));
   }

   public void setFolderDefaultColumns(String[] folderDefCols)
   {
      properties.setProperty(FOLDER_DEF_COLS, arrayToString(folderDefCols));
   }

   public String[] getFolderMagazineDefaultColumns()
   {
      return stringToArray((String)properties.getProperty(FOLDER_MAGAZINE_DEF_COLS));
   }
   
   public void setFolderMagazineDefaultColumns(String[] folderDefCols)
   {
      properties.setProperty(FOLDER_MAGAZINE_DEF_COLS, arrayToString(folderDefCols));
   }
   
   public String[] getSearchMagazineDefaultColumns()
   {
      return stringToArray((String)properties.getProperty(SEARCH_MAGAZINE_DEF_COLS));
   }

   public void setSearchMagazineDefaultColumns(String[] defCols)
   {
      properties.setProperty(SEARCH_MAGAZINE_DEF_COLS, arrayToString(defCols));
   }

   public String[] getSearchDefaultColumns()
   {
      return stringToArray((String)properties.getProperty(SEARCH_DEF_COLS));
   }
   
   public void setSearchDefaultColumns(String[] searchDefCols)
   {
      properties.setProperty(SEARCH_DEF_COLS, arrayToString(searchDefCols));
   }   

   /**
    * The type argument is used directly as the property key, so it should be one of the eight
    * operator keys, such as stringOp; any other text reads or writes an unrelated key.
    */
   public String[] getSearchFilteredOperators(String type)
   {
      return stringToArray((String)properties.getProperty(type));
   }

   public void setSearchFilteredOperators(String type, String[] operators)
   {
      properties.setProperty(type, arrayToString(operators));
   }

   public String[] getSearchFilteredDocumentProperties()
   {
      return stringToArray((String)properties.getProperty(SEARCH_FILTERED_DOCUMENT_PROPERTIES));
   }

   public void setSearchFilteredDocumentProperties(String[] searchFilteredProperties)
   {
      properties.setProperty(SEARCH_FILTERED_DOCUMENT_PROPERTIES, arrayToString(searchFilteredProperties));
   }

   public String[] getSearchFilteredFolderProperties()
   {
      return stringToArray((String)properties.getProperty(SEARCH_FILTERED_FOLDER_PROPERTIES));
   }

   public void setSearchFilteredFolderProperties(String[] searchFilteredProperties)
   {
      properties.setProperty(SEARCH_FILTERED_FOLDER_PROPERTIES, arrayToString(searchFilteredProperties));
   }   
   
   public boolean isDirectRetrieveEnabled()
   {
      return getBooleanPropertyValue( DIRECT_RETRIEVE_ENABLED );
   }
   
   public void setDirectRetrieveEnabled( boolean directRetrieveEnabled )
   {
      properties.setProperty( DIRECT_RETRIEVE_ENABLED, Boolean.toString(directRetrieveEnabled) );
   }

   public boolean isUsePartFileName()
   {
      return getBooleanPropertyValue( USE_PART_FILE_NAME );
   }

   public void setUsePartFileName( boolean usePartFileName )
   {
      properties.setProperty( USE_PART_FILE_NAME, Boolean.toString(usePartFileName) );
   }   

   public boolean isDocModelOnlyEnabled()
   {
      return getBooleanPropertyValue( DOC_MODEL_ONLY_ENABLED );
   }
   
   public void setDocModelOnlyEnabled( boolean docModelOnlyEnabled )
   {
      properties.setProperty( DOC_MODEL_ONLY_ENABLED, Boolean.toString(docModelOnlyEnabled) );
   }

   public boolean getUseSSO()
   {
      return getBooleanPropertyValue( USE_SSO );
   }

   public void setUseSSO( boolean useSSO )
   {
      properties.setProperty( USE_SSO, Boolean.toString(useSSO) );
   }
   
   public boolean getAnonymousAccessEnabled()
   {
      return getBooleanPropertyValue( ANONYMOUS_ACCESS_ENABLED );
   }

   public void setAnonymousAccessEnabled( boolean anonymousAccessEnabled )
   {
      properties.setProperty( ANONYMOUS_ACCESS_ENABLED, Boolean.toString(anonymousAccessEnabled) );
   }   
   
   public boolean isUnifiedSearchesEnabled()
   {
      return getBooleanPropertyValue( UNIFIED_SEARCHES_ENABLED );
   }
   
   public void setUnifiedSearchesEnabled( boolean unifiedSearchesEnabled )
   {
      properties.setProperty( UNIFIED_SEARCHES_ENABLED, Boolean.toString(unifiedSearchesEnabled) );
   }
   
   
   /**
    * Search result cap, default 5000, kept apart from maxHits, whose default is 1000.
    */
   public int getMaxResults()
   {
      return getIntPropertyValue( SEARCH_MAX_RESULTS );
   }
   
   public void setMaxResults(int maxResults)
   {
      properties.setProperty(SEARCH_MAX_RESULTS, Integer.toString(maxResults));
   }
   
   /**
    * Default 60, taken from DEFAULT_TIMEOUT when the defaults table was built.
    */
   public int getTimeoutInSeconds()
   {
      return getIntPropertyValue( TIMEOUT_IN_SECONDS );
   }
   
   public void setTimeoutInSeconds(int timeoutInSeconds)
   {
      properties.setProperty(TIMEOUT_IN_SECONDS, Integer.toString(timeoutInSeconds));
   }
   
   public String getRootFolderId()
   {
      return (String)properties.getProperty(ROOT_FOLDER_ID);
   }
   
   public void setRootFolderId(String rootFolderId)
   {
      properties.setProperty(ROOT_FOLDER_ID, rootFolderId);
   }

   public String getFolderingEnabled()
   {
      return (String)properties.getProperty(FOLDERING_ENABLED);
   }

   public void setFolderingEnabled(String folderingEnabled)
   {
      properties.setProperty(FOLDERING_ENABLED, folderingEnabled);
   }

   public String getLanguageCodes()
   {
      return (String)properties.getProperty(LANGUAGE_CODES);
   }

   public void setLanguageCodes(String languageCodes)
   {
      properties.setProperty(LANGUAGE_CODES, languageCodes);
   }
   
   /**
    * Defaults to Integer.MAX_VALUE in the table; the setter stores decimal text through
    * String.valueOf, as does setMaxWorklists.
    */
   public int getMaxItemTypes()
   {
      return getIntPropertyValue( MAX_ITEM_TYPES );     
   }

   public void setMaxItemTypes( int maxItemTypes )
   {
      properties.setProperty(MAX_ITEM_TYPES, String.valueOf(maxItemTypes));      
   }
   
   public int getMaxWorklists()
   {
      return getIntPropertyValue( MAX_WORKLISTS );     
   }

   public void setMaxWorklists( int maxWorklists )
   {
      properties.setProperty(MAX_WORKLISTS, String.valueOf(maxWorklists));      
   }
   
   public boolean getUpdateStorageCollection()
   {
      return getBooleanPropertyValue( UPDATE_STORAGE_COLLECTION );
   }

   public void setUpdateStorageCollection( boolean updateStorageCollection )
   {
      properties.setProperty( UPDATE_STORAGE_COLLECTION, String.valueOf(updateStorageCollection) );
   }

   public boolean getKeepInAutoFolder()
   {
      return getBooleanPropertyValue( KEEP_IN_AUTO_FOLDER );
   }

   public void setKeepInAutoFolder( boolean keepInAutoFolder )
   {
      properties.setProperty( KEEP_IN_AUTO_FOLDER, String.valueOf(keepInAutoFolder) );
   }
   
   public boolean getIncludeMIMETypesInSearchResults()
   {
      return getBooleanPropertyValue( INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS );
   }
   
   public void setIncludeMIMETypesInSearchResults( boolean includeMIMETypesInSearchResults )
   {
      properties.setProperty( INCLUDE_MIME_TYPES_IN_SEARCH_RESULTS, String.valueOf(includeMIMETypesInSearchResults) );
   }
   
   /**
    * Decrypts with the tenant-aware PasswordEncrypter. Any failure is logged and the method
    * returns null.
    */
   public String getSSOPassword() {
      String clearTextPassword = null;
      try {
         clearTextPassword = PasswordEncrypter.decrypt( getTenantId(), (String)properties.getProperty(OD_SSO_PASSWD));
      } catch (Exception e) {
         AdminLogger.logError(RepositoryConfig.class, "getSSOPassword", "unexpected error", e);
      }
      return clearTextPassword;
   }
   
   /**
    * If encryption throws, the error is logged and the previously stored password is kept.
    */
   public void setSSOPassword( String ssoPasswd ) {
      String encryptedPassword = null;
      try {
         encryptedPassword = PasswordEncrypter.encrypt( getTenantId(), ssoPasswd);
         properties.setProperty(OD_SSO_PASSWD, encryptedPassword);
      } catch (Exception e) {
         AdminLogger.logError(RepositoryConfig.class, "setSSOPassword", "unexpected error", e);
      }
   }

   /**
    * Only the propertiesMapping list type is served, for the given application name; any other
    * type returns null.
    */
   @Override
   public Collection getList(String type, String appName, HttpServletRequest request)
   {
      if (type.equals(PROPERTIES_MAPPING_LIST_TYPE)) {
         return getPropertiesMappingList(appName);
      }
      return null;
   }
   
   /**
    * Uses the ids stored under propertiesMapping; the two-argument form lets callers supply their
    * own id list instead.
    */
   public Collection<PropertyMappingConfig> getPropertiesMappingList(String appName)
   {
      return getPropertiesMappingList(appName, this.getPropertiesMapping());
   }
   
   /**
    * Resolves the ids to PropertyMappingConfig objects through the inherited getMap and returns
    * the values of the resulting map.
    */
   public Collection<PropertyMappingConfig> getPropertiesMappingList(String appName, String[] ids)
   {
      return getMap(PropertyMappingConfig.class, 
            appName, ids, false).values();      
   }
   
   public String[] getPropertiesMapping()
   {
      return stringToArray((String)properties.getProperty(PROPERTIES_MAPPING));
   }
   
   public void setPropertiesMapping(String[] propsList)
   {
      properties.setProperty(PROPERTIES_MAPPING, arrayToString(propsList));
   }

   public String getDefaultEmailClassForAdd()
   {
      return (String)properties.getProperty(DEFAULT_EMAIL_CLASS_FOR_ADD);
   }

   public void setDefaultEmailClassForAdd(String value)
   {
      properties.setProperty(DEFAULT_EMAIL_CLASS_FOR_ADD, value);
   }
   
   /**
    * Resolves the anonymous user id in order: a UserGroupConfig stored under the object key gives
    * its object id, a String there is used as is, and anything else, including no entry, falls
    * back to the stored conAnonymousUserId text.
    */
   public String getConnectionsAnonymousUserId()
   {
      String result = null;
      Object obj = properties.get(CONNECTIONS_ANONYMOUS_USER_OBJ);
      if (obj instanceof UserGroupConfig)
      {
         result = ((UserGroupConfig)obj).getObjectId();
      }
      else if( obj instanceof String){
         result = (String) obj;
      }
      else {
         result = (String)properties.getProperty(CONNECTIONS_ANONYMOUS_USER_ID);
      }

      return result;
   }
   
   /**
    * Touches only the object key; passing null removes it, so getConnectionsAnonymousUserId then
    * falls back to the stored id text.
    */
   public void setConnectionsAnonymousUser(UserGroupConfig userGroupConfig)
   {
      if (userGroupConfig != null)
      {   
         properties.put(CONNECTIONS_ANONYMOUS_USER_OBJ, userGroupConfig); 
      }
      else
      {  
         properties.remove(CONNECTIONS_ANONYMOUS_USER_OBJ); 
      }
      
   }
   
   public String[] getConnectionsActivityStreamIgnoreUserIds()
   {
      return stringToArray((String)properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS));
   }

   public String[] getConnectionsActivityStreamIgnoreGroupIds()
   {
      return stringToArray((String)properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS));
   }

   
   /**
    * Stores the JSONArray and, under the matching _IDS key, the id list derived from it, so the
    * two stay in step. Null removes both keys rather than storing empty values; the admin and
    * download-record setters below follow the same pattern.
    */
   public void setConnectionsActivityStreamIgnoreUserObjs(JSONArray val)
   {
      if (val == null) {
         properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS);
         properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS );
      }
      else {
         properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_OBJS, val);
         properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_USER_IDS, getUserIdsFromObjs(val));
      }
   }

   /**
    * Group variant of the same pattern, using the same id extraction as for users.
    */
   public void setConnectionsActivityStreamIgnoreGroupObjs(JSONArray val)
   {
      if (val == null) {
         properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS);
         properties.remove(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS );
      }
      else {
         properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_OBJS, val);
         properties.put(CONNECTIONS_ACTIVITY_STREAM_IGNORE_GROUP_IDS, getUserIdsFromObjs(val));
      }
   }
   
   /**
    * Builds the id string from a mix of plain strings and objects with an "id" field; other
    * element types are skipped. Entries are joined through arrayToString, so stringToArray gives
    * them back one by one. An object without "id" is skipped, and an empty array gives "".
    */
   private String getUserIdsFromObjs(JSONArray val)
   {
      List<String> result = new ArrayList<String>();
      for (Object obj : val)
      {
         if (obj instanceof String)
         {
            result.add((String)obj);
         }
         else if (obj instanceof JSONObject)
         {
            JSONObject jobj = (JSONObject)obj;
            result.add((String)jobj.get("id"));            
         }
                  
      }
      return arrayToString(result);
   }
   
   public String[] getConnectionsGlobalAdminUserIds()
   {
      return stringToArray((String)properties.getProperty(CONNECTIONS_GLOBAL_ADMIN_USER_IDS));
   }
   
   public String[] getConnectionsGlobalAdminGroupIds()
   {
      return stringToArray((String)properties.getProperty(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS));
   }
   
   public void setConnectionsGlobalAdminUserObjs(JSONArray val)
   {
      if (val == null) {
         properties.remove(CONNECTIONS_GLOBAL_ADMIN_USER_OBJS);
         properties.remove(CONNECTIONS_GLOBAL_ADMIN_USER_IDS );
      }
      else {
         properties.put(CONNECTIONS_GLOBAL_ADMIN_USER_OBJS, val);
         properties.put(CONNECTIONS_GLOBAL_ADMIN_USER_IDS, getUserIdsFromObjs(val));
      }
   }

   public void setConnectionsGlobalAdminGroupObjs(JSONArray val)
   {
      if (val == null) {
         properties.remove(CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS);
         properties.remove(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS );
      }
      else {
         properties.put(CONNECTIONS_GLOBAL_ADMIN_GROUP_OBJS, val);
         properties.put(CONNECTIONS_GLOBAL_ADMIN_GROUP_IDS, getUserIdsFromObjs(val));
      }
   }

   
   public String[] getConnectionsReviewAdminUserIds()
   {
      return stringToArray((String)properties.getProperty(CONNECTIONS_REVIEW_ADMIN_USER_IDS));
   }
   
   public String[] getConnectionsReviewAdminGroupIds()
   {
      return stringToArray((String)properties.getProperty(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS));
   }
   
   public void setConnectionsReviewAdminUserObjs(JSONArray val)
   {
      if (val == null) {
         properties.remove(CONNECTIONS_REVIEW_ADMIN_USER_OBJS);
         properties.remove(CONNECTIONS_REVIEW_ADMIN_USER_IDS );
      }
      else {
         properties.put(CONNECTIONS_REVIEW_ADMIN_USER_OBJS, val);
         properties.put(CONNECTIONS_REVIEW_ADMIN_USER_IDS, getUserIdsFromObjs(val));
      }
   }

   public void setConnectionsReviewAdminGroupObjs(JSONArray val)
   {
      if (val == null) {
         properties.remove(CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS);
         properties.remove(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS );
      }
      else {
         properties.put(CONNECTIONS_REVIEW_ADMIN_GROUP_OBJS, val);
         properties.put(CONNECTIONS_REVIEW_ADMIN_GROUP_IDS, getUserIdsFromObjs(val));
      }
   }
   
   public String[] getP8DownloadRecordIgnoreUserIds()
   {
      return stringToArray((String)properties.getProperty(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS));
   }
   
   /**
    * Download-record ignore list, kept with the same object and id pairing as the lists above.
    */
   public void setP8DownloadRecordIgnoreUserObjs(JSONArray val)
   {
      if (val == null) {
         properties.remove(P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS);
         properties.remove(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS);
      }
      else {
         properties.put(P8_DOWNLOAD_RECORD_IGNORE_USER_OBJS, val);
         properties.put(P8_DOWNLOAD_RECORD_IGNORE_USER_IDS, getUserIdsFromObjs(val));
      }
   }

   /**
    * Stores the text as given; isOAuthEnabled reads it back through the boolean accessor, and the
    * table default is false.
    */
   public void setOAuthEnabled(String val)
   {
      properties.put(OAUTH_ENABLED, val);
   }
   
   public boolean isOAuthEnabled()
   {
      return getBooleanPropertyValue(OAUTH_ENABLED);
   }

   public void setOAuthClientId(String val)
   {
      properties.put(OAUTH_CLIENT_ID, val);
   }
   
   public String getOAuthClientId()
   {
      return getPropertyValue(OAUTH_CLIENT_ID);
   }
   
   /**
    * Builds a client only when OAuth or the Box server token flag is enabled and a client id is
    * stored; otherwise returns null. The endpoint comes from the Box subdomain, not from
    * oAuthEndpoint, and the secret is passed as stored.
    */
   public OAuthClient getOAuthClient() {
      OAuthClient client = null;
      String clientId = getOAuthClientId();
      if(( isOAuthEnabled() || isBoxServerTokenEnabled()) && clientId != null)
      {
         String endpoint = BoxOAuthUtil.getBoxEndpoint(getBoxOAuthSubdomain());
         client = OAuthClient.createClient(clientId, getOAuthClientSecret(), endpoint, true);
      }
      return client;
   }
   public void setOAuthClientSecret(String val)
   {
      properties.put(OAUTH_CLIENT_SECRET, val);
   }

   public String getOAuthClientSecret()
   {
      return getPropertyValue(OAUTH_CLIENT_SECRET);
   }  
   
   public void setOAuthEndpoint(String val){
      properties.put(OAUTH_ENDPOINT, val);
   } 

   public String getOAuthEndpoint()
   {
      return getPropertyValue(OAUTH_ENDPOINT);
   }  
   
   public void setBoxOAuthSubdomain(String val){
      properties.put(BOX_OAUTH_SUBDOMAIN, val);
   } 

   
   public String getBoxOAuthSubdomain()
   {
      return getPropertyValue(BOX_OAUTH_SUBDOMAIN);
   }  
  
   public boolean isBoxShareEnabled()
   {
      return getBooleanPropertyValue(BOX_SHARE_ENABLED);
   }

   public void setBoxShareEnabled(boolean boxShareEnabled)
   {
      properties.setProperty(BOX_SHARE_ENABLED, Boolean.toString(boxShareEnabled));
   }
   
   public boolean isBoxCopyEnabled()
   {
      return getBooleanPropertyValue(BOX_COPY_ENABLED);
   }

   public void setBoxCopyEnabled(boolean enabled)
   {
      properties.setProperty(BOX_COPY_ENABLED, Boolean.toString(enabled));
   }
   
   public void setShareAdminUserName(String val)
   {
      properties.put(SHARE_ADMIN_USER_NAME, val);
   } 

   public String getShareAdminUserName()
   {
      return getPropertyValue(SHARE_ADMIN_USER_NAME);
   }
   
   public void setShareAdminUserId(String val)
   {
      properties.put(SHARE_ADMIN_USER_ID, val);
   } 

   public String getShareAdminUserId()
   {
      return getPropertyValue(SHARE_ADMIN_USER_ID);
   }
   
   /**
    * Decrypts the stored token with the default Cryption key. Only the hash code of the encrypted
    * text goes to the debug log, never the token itself. On an exception the error is logged and
    * the method returns whatever had been decrypted before it, or null.
    */
   public String getShareAdminRefreshToken()
   {
      String methodName = "getShareAdminRefreshToken";
      String refreshToken = null;
      try
      {        
         String enccryptedRefreshToken = (String)properties.getProperty(SHARE_ADMIN_REFRESH_TOKEN);         
         refreshToken = Cryption.decrypt( enccryptedRefreshToken );
         AdminLogger.logDebug(RepositoryConfig.class, methodName, "Reading refresh token <<<<<<< "+enccryptedRefreshToken.hashCode() );  //$NON-NLS-1$
      }
      catch( Exception e )
      {
         AdminLogger.logError( RepositoryConfig.class, methodName, "unexpected error", e);          
      }
      return refreshToken;
   }
   
   /**
    * Checks only that some value is stored under the key, not whether it decrypts.
    */
   public boolean hasShareAdminRefreshToken()
   {
      return ((String)properties.getProperty(SHARE_ADMIN_REFRESH_TOKEN)) != null;
   }
   
   /**
    * Encrypts before storing and logs only the hash code of the encrypted text. If encryption
    * throws, the error is logged and the previously stored token is kept.
    */
   public void setShareAdminRefreshToken(String refreshToken)
   {
      String methodName = "setShareAdminRefreshToken";
      String encryptedRefreshToken = null;
      try { 
         encryptedRefreshToken = Cryption.encrypt( refreshToken );
         AdminLogger.logDebug(RepositoryConfig.class, methodName, "Writing refresh token >>>>>>> "+encryptedRefreshToken.hashCode() );  //$NON-NLS-1$
         properties.setProperty(SHARE_ADMIN_REFRESH_TOKEN, encryptedRefreshToken);
      }
      catch (Exception e)
      {
         AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
      }
   }
   
   /**
    * Restores a saved Box connection from its decrypted JSON state using the stored client id and
    * secret, so those must be set first. Returns null when nothing is stored, the value is empty,
    * or restoring fails; failures are logged.
    */
   public BoxAPIConnection getBoxShareAdminConnection()
   {
      String methodName = "getBoxShareAdminConnection";
      BoxAPIConnection connection = null;
      try {
         String encryptedJSON = (String) properties.getProperty(BOX_SHARE_ADMIN_CONNECTION);
         if (encryptedJSON != null && encryptedJSON.length() > 0) {
             connection = BoxAPIConnection.restore(getOAuthClientId(), getOAuthClientSecret(), Cryption.decrypt( encryptedJSON ));
         }
      } catch (Exception e) {
         AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
      }
      return connection;
   }
   
   /**
    * Saves the connection's state with save(), encrypts the text and stores it. Any exception,
    * including the NullPointerException from a null connection, is logged and the previous value
    * stays.
    */
   public void setBoxShareAdminConnection( BoxAPIConnection connection ) {
      String methodName = "setBoxShareAdminConnection";
      try {
         String encryptedJSON = Cryption.encrypt( connection.save() );
         properties.setProperty(BOX_SHARE_ADMIN_CONNECTION, encryptedJSON);
      } catch (Exception e) {
         AdminLogger.logError(RepositoryConfig.class, methodName, "unexpected error", e);
      }
   }
   
   public String getBoxEnterpriseId()
   {
      return (String) properties.getProperty(BOX_ENTERPRISE_ID);
   }

   public void setBoxEnterpriseId(String value)
   {
      properties.setProperty(BOX_ENTERPRISE_ID, value);
   }
   
   public String getBoxPublicKeyId()
   {
      return (String) properties.getProperty(BOX_PUBLIC_KEY_ID);
   }

   public void setBoxPublicKeyId(String value)
   {
      properties.setProperty(BOX_PUBLIC_KEY_ID, value);
   }
   
   public String getBoxPrivateKeyPath()
   {
      return (String) properties.getProperty(BOX_PRIVATE_KEY_PATH);
   }

   public void setBoxPrivateKeyPath(String value)
   {
      properties.setProperty(BOX_PRIVATE_KEY_PATH, value);
   }
   
   public boolean isBoxServerTokenEnabled()
   {
      return getBooleanPropertyValue( BOX_SERVER_TOKEN_ENABLED );
   }
   
   public void setBoxServerTokenEnabled(boolean value)
   {
      properties.setProperty( BOX_SERVER_TOKEN_ENABLED, Boolean.toString(value) );
   }
   
   public String getDefaultFolderClassForAdd()
   {
      return (String)properties.getProperty(DEFAULT_FOLDER_CLASS_FOR_ADD);
   }

   public void setDefaultFolderClassForAdd(String value)
   {
      properties.setProperty(DEFAULT_FOLDER_CLASS_FOR_ADD, value);
   }

   /**
    * Defaults to ";" in the table.
    */
   public String getDelimiterForOfficeProperty()
   {
      return (String)properties.getProperty(DELIMITER_FOR_OFFICE_PROPERTY);
   }

   public void setDelimiterForOfficeProperty(String value)
   {
      properties.setProperty(DELIMITER_FOR_OFFICE_PROPERTY, value);
   }

   public String getPluginConfiguration()
   {
      return (String)properties.getProperty(PLUGIN_CONFIGURATION);
   }

   public void setPluginConfiguration(String value)
   {
      properties.setProperty(PLUGIN_CONFIGURATION, value);
   }

   public boolean isP8DownloadRecordEnabled()
   {
      return getBooleanPropertyValue( P8_DOWNLOAD_RECORD );
   }

   public void setP8DownloadRecordEnabled(boolean enabled)
   {
      properties.setProperty(P8_DOWNLOAD_RECORD, Boolean.toString(enabled));
   }

   public boolean isConnActivityStreamEnabled()
   {
      return getBooleanPropertyValue( CONNECTIONS_ACTIVITY_STREAM_ENABLE );
   }
   
   public void setConnActivityStreamEnabled(boolean enabled)
   {
      properties.setProperty(CONNECTIONS_ACTIVITY_STREAM_ENABLE, Boolean.toString(enabled));
   }
   
 public boolean isConnSeedlistEnabled()
 {
    return getBooleanPropertyValue( CONNECTIONS_SEEDLIST_ENABLE );
 }
 
 public void setConnSeedlistEnabled(boolean enabled)
 {
    properties.setProperty(CONNECTIONS_SEEDLIST_ENABLE, Boolean.toString(enabled));
 }

   public String getConnectionsUrlHttp()
   {
      return (String)properties.getProperty(CONNECTIONS_URL_HTTP);
   }
   
   /**
    * A null URL is stored as an empty string, so the key is set after this call; the two other URL
    * setters below do the same.
    */
   public void setConnectionsUrlHttp(String s)
   {
      properties.setProperty(CONNECTIONS_URL_HTTP, s!=null?s:""); //$NON-NLS-1$
   }
   
   public String getConnectionsUrlHttps()
   {
      return (String)properties.getProperty(CONNECTIONS_URL_HTTPS);
   }
   
   public void setConnectionsUrlHttps(String s)
   {
      properties.setProperty(CONNECTIONS_URL_HTTPS, s!=null?s:""); //$NON-NLS-1$
   }

   public String getConnectionsActivityStreamConnectionsUrl()
   {
      return (String)properties.getProperty(CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL);
   }
   
   public void setConnectionsActivityStreamConnectionsUrl(String s)
   {
      properties.setProperty(CONNECTIONS_ACTIVITY_STREAM_CONNECTIONS_URL, s!=null?s:""); //$NON-NLS-1$
   }

   /**
    * One of the few flags whose table default is true.
    */
   public boolean isApprovalWorkflowEnabled()
   {
      return getBooleanPropertyValue( APPROVAL_WORKFLOW_ENABLED );
   }

   public void setApprovalWorkflowEnabled(boolean enabled)
   {
      properties.setProperty(APPROVAL_WORKFLOW_ENABLED, Boolean.toString(enabled));
   }
   
   public boolean isRedactionEnabled()
   {
      return getBooleanPropertyValue( REDACTION_ENABLED );
   }

   public void setRedactionEnabled(boolean enabled)
   {
      properties.setProperty(REDACTION_ENABLED, Boolean.toString(enabled));
   }

   /**
    * Returns the repository name, which is null when no name is stored.
    */
   @Override
   public String toString()
   {
      return getName();
   }
   
   /**
    * Writes the property mapping configs for appName to the writer through the shared
    * ConfigurationObject export routine.
    */
   public void exportPropertiesMapping(String appName, OutputStreamWriter osw, RepositoryConfig repository) throws IOException, FileNotFoundException
   {
         Collection<PropertyMappingConfig> propsMapping = this.getPropertiesMappingList(appName);           
         ConfigurationObject.writeConfigurationToFile(osw, propsMapping);   
   }
  
   public boolean getIncludeAttrGroupInAttrDisplayName() {
      return getBooleanPropertyValue( INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME );
   }
   
   public void setIncludeAttrGroupInAttrDisplayName(boolean includeAttrGroupInAttrDisplayName)
   {
      properties.setProperty( INCLUDE_ATTR_GROUP_IN_ATTR_DISPLAY_NAME, Boolean.toString(includeAttrGroupInAttrDisplayName) );
   }
   
   /**
    * Read as a double; load() compares it with 1.0 and stores 1.0 on existing objects.
    */
   public double getVersion()
   {
      return getDoublePropertyValue( VERSION ); 
   }

   public void setVersion(double version) 
   {
      properties.setProperty(VERSION, Double.toString(version));
   }
   
   /**
    * Applies the incoming JSON through the base class first, then handles the two write-only
    * password fields ending in New. They go through the setters so the values are encrypted and an
    * empty value is not written. Without isJSONModel each field is a plain string; with it, the
    * field is an object whose value entry holds the text.
    */
   @Override
   public void setValues( JSONObject json, boolean forceUpdate, boolean skipEncoding, boolean isJSONModel )
   {
      super.setValues(json, forceUpdate, skipEncoding, isJSONModel);
      
      // A missing field is skipped, so an update that carries no new password keeps the stored
      // one.
      if (json.get("teamspaceDeleteTaskPwdNew") != null) {
         if( !isJSONModel ){
            setTeamspaceDeleteTaskPwd((String) json.get("teamspaceDeleteTaskPwdNew"));
         } else {
            JSONObject pwField = (JSONObject)json.get("teamspaceDeleteTaskPwdNew");
            setTeamspaceDeleteTaskPwd((String) pwField.get("value"));
         }
      }
      if (json.get("taskMgrProxyPwdNew") != null) {
         if( !isJSONModel ){
            setTaskManagerProxyPwd((String) json.get("taskMgrProxyPwdNew"));
         } else {
            JSONObject pwField = (JSONObject)json.get("taskMgrProxyPwdNew");
            setTaskManagerProxyPwd((String) pwField.get("value"));
         }
      }
   }
}
