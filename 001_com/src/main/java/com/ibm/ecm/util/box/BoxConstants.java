/*
 * Shared constants for the Box integration: the server type, JSON parameter and metadata attribute
 * names, item type names, a timestamp pattern and the SDK retry count. BoxConnection applies the
 * retry count as the SDK connection's maximum request attempts after login. Extending Constants
 * lets any implementor use both sets of constants by simple name.
 */
package com.ibm.ecm.util.box;

import com.ibm.ecm.Constants;

/**
 * Constants for Box
 */
public interface BoxConstants extends Constants {

	/**
	 * BoxConnection.initialize stores this as the connection's type for every constructor.
	 */
	public static final String BOX_SERVER_TYPE = "box";
	public static final String BOX_WEB_LINK_MIME_TYPE = "application/x-box-web-link";
	
	//Tags used to interact with Box folders and thumbnails.
	public static final String BOX_FOLDER_PATH = "folderPath";
	public static final String BOX_THUMBNAIL = "thumbnail";
	public static final String BOX_MAX_HEIGHT = "maxHeight";
	public static final String BOX_MAX_WIDTH = "maxWidth";
	public static final String BOX_MIN_HEIGHT = "minHeight";
	public static final String BOX_MIN_WIDTH = "minWidth";
	
	//JSON parameters for commenting
	public static final String PARM_REPLY_COMMENT = "replyComment";
	public static final String PARM_PARENT_COMMENT_ID = "parentCommentId";
	
	/**
	 * The Box-reserved names below, such as $customMetadata, $template, $type, $id and $scope,
	 * begin with this prefix.
	 */
	public static final String BOX_SYSTEM_METADATA_PREFIX = "$";
	
	//For Box custom metadata.
	public static final String BOX_METADATA = "templateMetadata";
	public static final String BOX_CUSTOM_METADATA_NAME = "$customMetadata";
	public static final String BOX_TEMPLATE_NAME_ATTRIBUTE = "$template";
	public static final String BOX_CUSTOM_TEMPLATE_TYPE = "properties";
	public static final String BOX_TEMPLATE_KEY = "templateKey";
	public static final String BOX_SCOPE = "scope";
	
	public static final String BOX_DATATYPE_ATTRIBUTE = "type";
	public static final String BOX_TEMPLATE_TYPE_ATTRIBUTE = "$type";
	public static final String BOX_TEMPLATE_ID_ATTRIBUTE = "$id";
	public static final String BOX_SCHEMA_FIELDS_ATTRIBUTE = "fields";
	public static final String BOX_FIELDS_KEY_ATTRIBUTE = "key";
	public static final String BOX_FIELDS_OPTIONS_ATTRIBUTE = "options";
	public static final String BOX_METADATA_SCOPE_ATTRIBUTE = "$scope";
	
	/**
	 * Matches UTC timestamps with exactly three fractional-second digits and a literal Z. Offsets
	 * such as +01:00, or times without milliseconds, do not match.
	 */
	public static final String BOX_DATE_REGEX = "\\d{4}-[01]\\d-[0-3]\\dT[0-2]\\d:[0-5]\\d:[0-5]\\d\\.\\d\\d\\dZ";
	public static final String BOX_DATATYPE_DATE = "date";
	public static final String BOX_DATATYPE_FLOAT = "float";
	public static final String BOX_DATATYPE_STRING = "string";
	
	//Box item types.
	public static final String BOX_FOLDER = "folder";
	/**
	 * These spellings match the BoxClass enum constants file, folder and web_link.
	 */
	public static final String BOX_WEB_LINK = "web_link";
	public static final String BOX_FILE = "file";
	public static final int PAGE_SIZE = 100;
	/**
	 * Top level share folder name
	 */
	public static final String BOX_TOP_LEVEL_SHARE_FOLDER_NAME = "IBM Content Navigator Shares";

	/**
	 * Number of retry attempts on the Box API.
	 */
	public static final int BOX_RETRY_ATTEMPTS = 8;

}
