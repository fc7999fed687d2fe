/*
 * Declares string constants in three loose groups. The first holds version-series and security
 * keys. The second is a block labelled ODWEK that repeats many names and values from
 * ODParamConstants. The third is a long tail of keys for templates, object stores, add options,
 * security policy, filters and markings. Two String arrays at the end list audit event class
 * names, and every event in the count list also appears in the basic list. All fields are
 * implicitly public static final. The strings are inlined into users, while final fixes only each
 * array reference, not its elements, so every reader shares and sees the same array contents.
 */
package com.ibm.ecm;

/**
 * Names such as PARM_HOLD_NAMES also exist in ODParamConstants with the same value. A class
 * implementing both interfaces must qualify those names with the interface name, since the simple
 * names are ambiguous.
 */
public interface P8ParamConstants extends ParamConstants {
	// VS parameters
	public static final String PARM_VSID = "vsId";
	public static final String PARM_VERSION = "version";

	// Security parameters
	public static final String PARM_PERMISSIONS_DESC = "permissions_desc";
	public static final String PARM_PERMISSION_DISPLAY_NAME = "permission_name";
	public static final String PARM_PERMISSION_TYPE = "permission_type";
	public static final String PARM_PERMISSION_DESC = "permission_desc";
	/**
	 * The value retrieveSecurityParent does not follow the constant's name. It also differs from
	 * PARM_SET_SECURITY_PARENT, whose value is set_security_parent.
	 */
	public static final String PARM_SECURITY_PARENT = "retrieveSecurityParent";
	
	public static final String PARM_USES_LONG_COLUMN = "usesLongColumn";
	
	/***************************************************************
	 * 
	 * ODWEK Specific Parameters
	 * 
	 ***************************************************************/

	public static final String PARM_HOLD_NAMES = "hold_names";

	public static final String PARM_LIST_ALL_HOLD_NAMES = "list_all_hold_names";

	public static final String PARM_QUERY_NAME = "query_name";

	// Saved queries
	public static final String PARM_QUERY_NAMES = "query_names";
	public static final String PARM_SAVED_CRITERIAS = "saved_criterias";
	/**
	 * The public and private saved-query flags use two separate keys, query_public and
	 * query_private, not one key with two values.
	 */
	public static final String PARM_SAVED_QUERY_PUBLIC = "query_public";

	public static final String PARM_HOLD_NAME = "hold_name";
	public static final String PARM_HOLD_DESC = "hold_desc";

	public static final String PARM_ODWEK_VERSION = "odwek_version";

	public static final String PARM_SAVED_QUERY_PRIVATE = "query_private";
	public static final String PARM_SAVED_QUERY_VIEW = "query_view";

	/**
	 * This key has no counterpart in ODParamConstants, although it sits in the block that
	 * otherwise mirrors it.
	 */
	public static final String PARM_PRODUCT_NAME = "productName";

	public static final String PARM_QUERY_CRITERIA_NAME = "name";

	public static final String PARM_QUERY_CRITERIA_LABEL = "label";

	public static final String PARM_QUERY_OPERATOR = "operator";

	public static final String PARM_INCLUDE_SEGMENT_INFO = "include_segment_info";

	public static final String PARM_SEGMENT_NUM = "segment_num";

	public static final String PARM_FILE_EXT = "file_ext";

	public static final String PARM_MIMETYPE = "mimetype";

	// Print support
	public static final String PARM_PRINTERS_CONFIGURED = "printersConfigured";
	public static final String PARM_PRINTERS = "printers";
	public static final String PARM_PRINTER = "printer";
	public static final String PARM_PRINTER_TYPE = "printerType";

	// Permission parameters
	public static final String PARM_GROUP_NAMES = "userGroupNames";
	public static final String PARM_NUM_GROUPS = "num_groups"; // user's # of
																// groups

	public static final String PARM_NOTES = "notes"; // attached document notes	
	
	public static final String PARM_NUM_NOTES = "num_notes";

	public static final String PARM_NOTE_COLOR = "color";

	public static final String PARM_NOTE_TIMESTAMP = "timestamp";

	public static final String PARM_NOTE_GROUP_NAME = "groupName";

	public static final String PARM_NOTE_X_OFFSET = "xOffset";

	public static final String PARM_NOTE_Y_OFFSET = "yOffset";

	/**
	 * As in ODParamConstants, the page number key is the bare word page.
	 */
	public static final String PARM_NOTE_PAGE_NUM = "page";

	public static final String PARM_NOTE_TEXT = "text";

	public static final String PARM_NOTE_USERID = "userID";

	public static final String PARM_NOTE_PERM_COPY = "isOKToCopy";

	public static final String PARM_NOTE_PERM_PUBLIC = "isPublic";

	public static final String PARM_INFO_TO = "infoTo";

	public static final String PARM_INFO_FROM = "infoFrom";

	public static final String PARM_FAXTONAME = "faxToName";

	public static final String PARM_FAXTOCOMPANY = "faxToCompany";

	public static final String PARM_FAXTONUMBER = "faxToNumber";

	public static final String PARM_FAXSENDERNAME = "faxSenderName";

	public static final String PARM_FAXSENDERCOMPANY = "faxSenderCompany";

	public static final String PARM_FAXSENDERTELNUMBER = "faxSenderTelNumber";

	public static final String PARM_FAXSENDERNUMBER = "faxSenderNumber";

	public static final String PARM_FAXSUBJECT = "faxSubject";

	public static final String PARM_FAXCOVERPAGE = "faxCoverPage";

	public static final String PARM_FAXNOTES = "faxNotes";

	/**
	 * From PARM_ACCTINFO to PARM_USERNAME the values carry a user_ prefix that the constant names
	 * leave out. For example, PARM_PHONE holds user_phone.
	 */
	public static final String PARM_ACCTINFO = "user_acctinfo";

	public static final String PARM_ADDR1 = "user_addr1";

	public static final String PARM_ADDR2 = "user_addr2";

	public static final String PARM_ADDR3 = "user_addr3";

	public static final String PARM_ADDR4 = "user_addr4";

	public static final String PARM_AUTHORITY = "user_authority";

	public static final String PARM_BUILDING = "user_building";

	public static final String PARM_COMPANY = "user_company";

	public static final String PARM_COVERPAGE = "user_coverpage";

	public static final String PARM_DEPT = "user_dept";

	public static final String PARM_DESC = "user_desc";

	public static final String PARM_EMAIL = "user_email";

	public static final String PARM_FAX = "user_fax";

	public static final String PARM_FULLNAME = "user_fullname";

	public static final String PARM_PHONE = "user_phone";

	public static final String PARM_PRINTBANNER = "user_printbanner";

	public static final String PARM_PRINTCLASS = "user_printclass";

	public static final String PARM_USER_PRINTER = "user_printer";

	public static final String PARM_PRINTERID = "user_printerid";

	public static final String PARM_PRINTFORMDEF = "user_printformdef";

	public static final String PARM_PRINTFORMS = "user_printforms";

	public static final String PARM_PRINTNODE = "user_printnode";

	public static final String PARM_PRINTPAGEDEF = "user_printpagedef";

	public static final String PARM_PRINTROUTING = "user_printrouting";

	public static final String PARM_PRINTWRITER = "user_printwriter";

	public static final String PARM_ROOM = "user_room";

	public static final String PARM_TIMEOUT = "user_timeout";

	public static final String PARM_TITLE = "user_title";

	public static final String PARM_UID = "user_uid";

	public static final String PARM_USERNAME = "user_username";
	
	/**
	 * This value sits inside the user_ block but is camelCase and unprefixed, so it does not
	 * follow its neighbours' pattern.
	 */
	public static final String PARM_CONTENT_ELEMENTS_PRESENT = "contentElementsPresent";

	public static final String PARM_PRIV_VIEWNOTES = "privViewNotes";

	public static final String PARM_PRIV_ADDNOTES = "privAddNotes";

	public static final String PARM_PRIV_PRINTNOTES = "privPrintNotes";

	public static final String PARM_NOTES_HEADERINFO = "notesHeaderInfo";

	public static final String PARM_SAVE_SERVERPRINTOPTIONS = "saveServerPrintOptions";
	   
	   public static final String PARM_PRINTCOPIES = "printCopies";
	   
	   public static final String PARM_ALLOWSINSTANCES = "allowsInstances";

	   public static final String PARM_PARENT_CLASS_ID = "parentClassId";
	   
	   /**
	    * The values templateid here and template_id under PARM_TEMPLATE_ID differ, so these
	    * similarly named constants refer to two distinct keys.
	    */
	   public static final String PARM_TEMPLATEID = "templateid";
	   
	   public static final String PARM_ELEMENT = "element";
	   
	   public static final String PARM_SYMBOLICNAME = "symbolicName";
	   
	   public static final String PARM_DEFAULTOBJECTVALUE = "defaultObjectValue";
	   public static final String PARM_DEFAULTVALUE = "defaultValue";
	   
	   public static final String PARM_ALLOWUSERSELECT = "allowUserSelect";
	   
	   /**
	    * The four object store values, objectStore, objectStoreId, objectStoreName and
	    * objectStoreDisplayName, are all distinct texts.
	    */
	   public static final String PARM_OBJECTSTORE = "objectStore";
	   public static final String PARM_OBJECTSTORE_ID = "objectStoreId";
	   public static final String PARM_OBJECTSTORE_NAME = "objectStoreName";
	   public static final String PARM_OBJECTSTORE_DISPLAYNAME = "objectStoreDisplayName";
	   
	   public static final String PARM_FILE = "file";
	   
	   /**
	    * This holds the same text as PARM_ALLOW_DUPLICATE_FILE_NAMES further down. Either constant
	    * matches the same key, and changing only one would split them apart.
	    */
	   public static final String PARM_ALLOWDUPLICATEFILENAMES = "allowDuplicateFileNames";
	   
	   public static final String PARM_TEMPLATE = "template";
	   public static final String PARM_TEMPLATE_ID = "template_id";
	   
	   public static final String PARM_ALLOWUSERSETPROPERTIES = "allowUserSetPropertyValues";
	   
	   public static final String PARM_PROPERTIESOPTIONS = "propertiesOptions";
	   public static final String PARM_MINORVERSION = "asMinorVersion";
	   
	   /**
	    * This has the same value as PARM_AUTO_CLASSIFY below, so both names refer to one key
	    * string.
	    */
	   public static final String PARM_AUTOCLASSIFY = "autoClassify"; 
	   
	   public static final String PARM_COMPOUNDDOCUMENT = "compoundDocument";
	   
	   public static final String PARM_SYNC_ENABLED="syncEnabled"; 

	   public static final String PARM_SECURITY="security";
	   public static final String PARM_POLICY="policy";
	   public static final String PARM_RETAIN_CREATOR_OWNER = "retainCreatorOwner";
	   public static final String PARM_WEBPUBLISH = "webPublish";
	   public static final String PARM_USERDEFINED = "userDefined";	   
	   public static final String PARM_CONVERT = "convert";
	   public static final String PARM_BEHAVIOR = "behavior";
	   public static final String PARM_RECORD = "record";
	   public static final String PARM_DECLARERECORD = "declare";
	   /**
	    * Unlike the other keys, the value itself begins with parm_, so it is parm_securitypolicy.
	    * PARM_SECURITY_POLICYID uses camelCase instead.
	    */
	   public static final String PARM_SECURITY_POLICY="parm_securitypolicy";
	   public static final String PARM_SECURITY_POLICYID="securityPolicyId";

	   /**
	    * This repeats the value of PARM_AUTOCLASSIFY, so a lookup through either constant reads
	    * the same entry.
	    */
	   public static final String PARM_AUTO_CLASSIFY = "autoClassify";

	   public static final String PARM_ALLOW_DUPLICATE_FILE_NAMES = "allowDuplicateFileNames";
	   
	   public static final String PARM_INBASKET_FILTERS = "filters";
	   /**
	    * Its value, operator, is also the value of PARM_QUERY_OPERATOR in this interface. Putting
	    * both a filter operator and a query operator into one map would leave a single entry.
	    */
	   public static final String PARM_FILTER_OPERATOR = "operator";
	   public static final String PARM_FILTER_OPERATIVE = "operative";
	   
	   public static final String PARM_MARKING_LIST = "markingList";
	   public static final String PARM_MARKINGS = "markings";
	   public static final String PARM_CHOICES = "choices";
	   public static final String PARM_SET_SECURITY_PARENT = "set_security_parent";
	   public static final String PARM_INCLUDE_SUBCLASS_DEFINITIONS = "include_subclass_definitions";
	   /**
	    * The value is part_number, not a form of the constant's name, so match on the value.
	    */
	   public static final String PARM_CONTENT_ELEMENT_NUMBER = "part_number";
	   public static final String PARM_DOMAIN_ID = "domainId";
	   public static final String PARM_CLASS_DESCRIPTION = "classDescription";
	   public static final String PARM_RETRIEVE_SOCIAL_DATA = "retrieveSocialData";

	   /**
	    * The audited event classes counted in a document's audit summary.
	    */
	   public static final String[] PARAM_COUNT_EVENTS = { "GetContentEvent", "UpdateEvent", "CheckinEvent" };
	   /**
	    * The audited event classes listed in a document's basic audit history.
	    */
	   public static final String[] PARAM_BASIC_EVENTS = { "CreationEvent", "UpdateEvent", "CheckoutEvent", "CheckinEvent", "ChangeStateEvent",
			   "GetContentEvent", "DeletionEvent" };
}
