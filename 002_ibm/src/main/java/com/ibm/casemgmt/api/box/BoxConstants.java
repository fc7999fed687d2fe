package com.ibm.casemgmt.api.box;

/**
 * Provides constant fields specific to BOX.
 */
public class BoxConstants
{

    /** ID of the Case Manager Box add-on */
    public static final String BOX_ADDON_ID = "{AC521ADD-0004-0000-0000-000000000006}";

    /** Name and path of the private key file */
    public static String PRIVATE_KEY_FILE = "/private_pkcs8.der";

    /** Base URL */
    public static final String BASE_URL = "https://api.box.com/oauth2/token";

    /** Access token field in the URL */
    public static final String ACCESS_TOKEN = "access_token";

    /** Key of the Box sub type */
    public static final String BOX_SUB_TYPE = "box_sub_type";

    /** Local file reference, that essentially denote an empty file */
    public static final String EMPTY_LOCAL_FILE = "/empty.txt";

    /** Date format */
    public static final String DATE_FORMAT = "yyyyMMdd";

    /** Post request */
    public static final String POST_REQUEST = "POST";

    /** Get request */
    public static final String GET_REQUEST = "GET";

    // BOX Metadata template related constants.
    public static final String BOX_TEMPLATE_SCOPE_FIELD = "scope";
    /**
     * Scope sent in the template-creation body in createMetadataTemplate.
     */
    public static final String BOX_TEMPLATE_SCOPE_ENTERPRISE_VALUE = "enterprise";

    // BOX Permission values.
    // NOTE: This is where the name of the ACM properties are
    // the same as the BOX REST constants.
    public static final String BOX_PREVIEWER_ROLE = "previewer";
    public static final String BOX_UPLOADER_ROLE = "uploader";
    public static final String BOX_VIEWER_ROLE = "viewer";
    /**
     * Combined roles use a hyphen here but a space in the BOX_JSON_* counterparts. The single
     * roles are spelled the same in both sets.
     */
    public static final String BOX_PREVIEWER_UPLOADER_ROLE = "previewer-uploader";
    public static final String BOX_VIEWER_UPLOADER_ROLE = "viewer-uploader";

    public static final String BOX_COLLABORATOR_STATUS_ACCEPTED = "ACCEPTED";

    // Box JSON specific values.
    public static final String BOX_JSON_PREVIEWER_ROLE = "previewer";
    public static final String BOX_JSON_UPLOADER_ROLE = "uploader";
    public static final String BOX_JSON_VIEWER_ROLE = "viewer";
    /**
     * Space-separated form of the combined roles, as they appear in Box JSON.
     */
    public static final String BOX_JSON_PREVIEWER_UPLOADER_ROLE = "previewer uploader";
    public static final String BOX_JSON_VIEWER_UPLOADER_ROLE = "viewer uploader";

    // JSON element names and values.
    public static final String JSON_ID = "id";
    public static final String JSON_TYPE = "type";
    public static final String JSON_TASK = "task";
    public static final String JSON_TASKS = "tasks";
    public static final String JSON_ASSIGNED_TO = "assigned_to";
    public static final String JSON_NAME = "name";
    public static final String JSON_ASSIGN_TO = "assign_to";
    public static final String JSON_FILE = "file";
    /**
     * camelCase key, unlike the snake_case Box fields around it. retrieveBoxUser writes this key
     * when it builds a placeholder user.
     */
    public static final String JSON_EMAILID = "emailId";
    public static final String JSON_LOGIN = "login";
    public static final String JSON_ITEM = "item";
    public static final String JSON_ACTION = "action";
    public static final String JSON_MESSAGE = "message";
    public static final String JSON_DUE_AT = "due_at";
    /**
     * Despite the JSON_ prefix, this value and the next are an HTTP header name and a media type.
     */
    public static final String JSON_CONTENT_TYPE = "Content-Type";
    public static final String JSON_APPLICATION_JSON = "application/json";
    // JSON field for total count from query.
    public static final String JSON_TOTAL_COUNT = "total_count";
    // JSON field for the array of results from a query.
    public static final String JSON_ENTRIES = "entries";
    // JSON field for folder entry.
    public static final String JSON_FOLDER = "folder";
    public static final String JSON_USER = "user";
    public static final String JSON_GROUP = "group";
    // JSON field denoting the collaborator is a group.
    public static final String JSON_ISGROUP = "isGroup";
    public static final String JSON_ACCESSIBLE_BY = "accessible_by";
    public static final String JSON_ROLE = "role";
    public static final String JSON_CAN_VIEW_PATH = "can_view_path";

    // BOX URL direction and locations.
    public static final String URL_FORWARD_SLASH = "/";
    /**
     * Path segments are appended straight after the connection's base URL, so that URL must end
     * with "/".
     */
    public static final String URL_FOLDERS = "folders";
    public static final String URL_METADATA = "metadata";
    public static final String URL_ENTERPISE = "enterprise";
    public static final String URL_TASK_ASSIGNMENTS = "task_assignments";
    // Metadata specific url locations.
    public static final String URL_METADATA_TEMPLATES = "metadata_templates";
    /**
     * Joined as metadata_templates/schema in createMetadataTemplate.
     */
    public static final String URL_SCHEMA = "schema";

    /** ICM Root Folder */
    public static final String ICM_ROOT_FOLDER = "IBM Case Manager";

    /**
     * ICM Box root folder id.
     */
    public static final String ICM_BOX_ROOT_FOLDERID = "6618634601";

    public static final String BOX_INTEGRATION_DATA_CLASS_NAME = "CmAcmBoxIntegrationData";

    public static final String BOX_CONNECTION_NAME_PROPERTY_NAME = "CmAcmBoxConnectionName";
    public static final String BOX_CLIENT_ID_PROPERTY_NAME = "CmAcmBoxClientId";
    public static final String BOX_CLIENT_SECRET_PROPERTY_NAME = "CmAcmBoxClientSecret";
    public static final String BOX_CREDENTIALS_PROPERTY_NAME = "CmAcmBoxCredentials";
    public static final String BOX_PUBLIC_KEY_ID_PROPERTY_NAME = "CmAcmBoxPublicKeyId";
    public static final String BOX_ENTERPRISE_ID_PROPERTY_NAME = "CmAcmBoxEnterpriseId";
    public static final String BOX_DATE_TIME_PROPERTY_NAME = "CmAcmBoxDateTime";
    public static final String BOX_ENCRYPTION_KEY_PROPERTY_NAME = "CmAcmBoxX";
    public static final String BOX_REPO_ID_PROPERTY_NAME = "CmAcmBoxRepositoryId";
    /** Name used for the ICM Box connection. */
    public static final String BOX_ICM_CONNECTION_NAME = ICM_ROOT_FOLDER; // Same name as root folder.
    /** Prefix of Box connections. */
    public static final String BOX_CONNECTION_PREFIX = "Box Connection";

    public static final String PROXY_FOLDER_CLASSNAME = "CmAcmCaseBoxCollaborationFolder";
    public static final String BOX_FOLDER_ID_PROP = "CmAcmBoxFolderId";
    public static final String BOX_COLLABORATION_CREATED_PROP = "CmAcmBoxCollaborationCreated";

    /* Property Name for Box user encrypted properties */
    public static final String BOX_USER_ID_PROPERTY_NAME = "CmAcmBoxUserId";

    public static final String INTEGRATION_DATA_PROPERTY_NAME = "CmAcmIntegrationData";

    // BOX Metadata template related constants.
    public static final String BOX_TEMPLATE_TEMPLATEKEY_FIELD = "templateKey";
    /**
     * createMetadataTemplate returns this key and treats a 409 as "this template already exists".
     * Renaming it would create a second template instead of reusing the first.
     */
    public static final String BOX_TEMPLATE_TEMPLATEKEY_VALUE = "CmAcmBoxCollaborationTemplate";
    public static final String BOX_TEMPLATE_DISPLAYNAME_FIELD = "displayName";
    public static final String BOX_TEMPLATE_DISPLAYNAME_VALUE = "ICM Box Collaboration Template";
    /**
     * Key of the template's only field. Its type is set by BOX_TEMPLATE_METADATA_FIELD_STR_TYPE.
     */
    public static final String BOX_TEMPLATE_METADATA_FIELD_NAME = "CmAcmCaseIdentifier";
    public static final String BOX_TEMPLATE_METADATA_FIELD_KEY = "key";
    public static final String BOX_TEMPLATE_METADATA_FIELD_TYPE = "type";
    public static final String BOX_TEMPLATE_METADATA_FIELD_STR_TYPE = "string";
    /**
     * Label shown for that field, separate from its key.
     */
    public static final String BOX_TEMPLATE_METADATA_FIELD_DISPLAYNAME = "ICM Case Identifier";

    // BOX Folder properties.
    public static final String[] BOX_MIN_FOLDER_PROPS = {
            "type",
            BoxConstants.BoxProperty.id.toString(),
            BoxConstants.BoxProperty.name.toString()
    };

    // BOX Collaborator actions.
    public static final String BOX_ADD_COLLABORATOR_ACTION = "add";
    /**
     * Action strings come in three values: add, remove and modify.
     */
    public static final String BOX_REMOVE_COLLABORATOR_ACTION = "remove";
    public static final String BOX_MODIFY_COLLABORATOR_ACTION = "modify";

    // BOX JSON properties
    // These correspond 1-1 to available BOX properties for a particular object.
    /** Properties of BOX objects. */
    public static enum BoxProperty
    {
        // Common.
        id,

        // Common.
        name,

        // Folder/File && Collaboration.
        description,

        // Folder/File && Collaboration.
        owned_by,

        // Folder/File && Collaboration.
        created_by,

        // Folder/File && Collaboration.
        modified_by,

        // Folder/File && Collaboration.
        created_at,

        // Folder/File && Collaboration.
        modified_at,

        // File.
        content_created_at,

        // File.
        content_modified_at,

        // File.
        size,

        // File.
        version_number,

        // tags.
        tags,

        // Folder && Issues.
        comment_count,

        // Shared link.
        url;

    }

    /** The HTTP response code for a duplicate resource error */
    public static final int BOX_DUPLICATE_ERROR = 409;

    /** The HTTP response code for a resource not found error. */
    public static final int BOX_NOTFOUND_ERROR = 404;

    /** The success code from Box */
    public static final int BOX_SUCCESS_CODE = 200;

    /** The failure code from Box */
    public static final int BOX_FAILURE_CODE = 500;

}
