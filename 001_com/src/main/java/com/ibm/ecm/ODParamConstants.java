/*
 * Declares a flat set of string constants, nearly all named PARM_, grouped into hold and
 * saved-query keys, document segment and file details, printers, note fields, fax fields and
 * profile fields whose values start with user_. As fields of an interface they are implicitly
 * public, static and final. Each is a compile-time constant, so Java copies its text into every
 * class that uses it; after changing a value, recompile those classes or they keep the old text.
 * Because it extends ParamConstants, a type that implements it gets both sets of names.
 */
package com.ibm.ecm;

/**
 * Many names here are also declared, with the same values, in P8ParamConstants, which extends the
 * same parent. A class that implements both interfaces gets an ambiguous-reference compile error
 * on such a simple name. It must qualify the name instead, as in ODParamConstants.PARM_HOLD_NAMES.
 */
public interface ODParamConstants extends ParamConstants {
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
	public static final String PARM_SAVED_QUERY_PUBLIC = "query_public";

	public static final String PARM_HOLD_NAME = "hold_name";
	public static final String PARM_HOLD_DESC = "hold_desc";

	public static final String PARM_ODWEK_VERSION = "odwek_version";
	public static final String PARM_SAVED_QUERY_PRIVATE = "query_private";
	public static final String PARM_SAVED_QUERY_VIEW = "query_view";

	/**
	 * The value is the bare word name, not a prefixed token, so code matching it must use exactly
	 * this text.
	 */
	public static final String PARM_QUERY_CRITERIA_NAME = "name";

	public static final String PARM_QUERY_CRITERIA_LABEL = "label";

	/**
	 * The same text, operator, is the value of PARM_FILTER_OPERATOR in P8ParamConstants, so the
	 * two constants name one key string.
	 */
	public static final String PARM_QUERY_OPERATOR = "operator";

	public static final String PARM_INCLUDE_SEGMENT_INFO = "include_segment_info";

	public static final String PARM_SEGMENT_NUM = "segment_num";

	public static final String PARM_FILE_EXT = "file_ext";

	public static final String PARM_MIMETYPE = "mimetype";

	public static final String PARM_FILE_SIZE = "file_size";

	public static final String PARM_DOC_NAME = "doc_name";

	public static final String PARM_DOC_LOCATION = "doc_location";

	public static final String PARM_APPLICATION_GROUP = "application_group";

	public static final String PARM_APPLICATION = "application";

	public static final String PARM_PARTIAL_LOAD_ID = "partial_load_id";
	public static final String PARM_NUM_PAGES = "num_pages";
	public static final String PARM_PAGES_SEGMENT = "pages_segment";
	public static final String PARM_LARGE_OBJECT = "large_object";

	// Print support
	public static final String PARM_PRINTERS_CONFIGURED = "printersConfigured";
	public static final String PARM_PRINTERS = "printers";
	public static final String PARM_PRINTER = "printer";
	public static final String PARM_PRINTER_TYPE = "printerType";

	// Permission parameters
	public static final String PARM_GROUP_NAMES = "userGroupNames";
	public static final String PARM_NUM_GROUPS = "num_groups"; // user's # of
																// groups

	public static final String PARM_NOTES = "notes"; // attached document
															// notes
	public static final String PARM_NUM_NOTES = "num_notes";
	/**
	 * The note keys are short generic words; PARM_NOTE_PAGE_NUM, for example, holds page, not
	 * page_num.
	 */
	public static final String PARM_NOTE_COLOR = "color";
	public static final String PARM_NOTE_TIMESTAMP = "timestamp";
	public static final String PARM_NOTE_GROUP_NAME = "groupName";
	public static final String PARM_NOTE_X_OFFSET = "xOffset";
	public static final String PARM_NOTE_Y_OFFSET = "yOffset";
	public static final String PARM_NOTE_PAGE_NUM = "page";
	public static final String PARM_NOTE_TEXT = "text";
	public static final String PARM_NOTE_USERID = "userID";
	public static final String PARM_NOTE_PERM_COPY = "isOKToCopy";
	public static final String PARM_NOTE_PERM_PUBLIC = "isPublic";

	public static final String PARM_INFO_TO = "infoTo";
	public static final String PARM_INFO_FROM = "infoFrom";

	/**
	 * Fax keys are camelCase and start with fax. PARM_FAXSENDERTELNUMBER and PARM_FAXSENDERNUMBER
	 * hold different values, so they name separate keys.
	 */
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
	 * From here to PARM_USERNAME every value carries a user_ prefix that the constant names leave
	 * out. For example, PARM_PHONE holds user_phone.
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

	/**
	 * This key is distinct from PARM_PRINTER above, whose value is printer with no user_ prefix.
	 */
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
	 * The three priv keys and PARM_NOTES_HEADERINFO go back to camelCase with no user_ prefix.
	 */
	public static final String PARM_PRIV_VIEWNOTES = "privViewNotes";

	public static final String PARM_PRIV_ADDNOTES = "privAddNotes";

	public static final String PARM_PRIV_PRINTNOTES = "privPrintNotes";

	public static final String PARM_NOTES_HEADERINFO = "notesHeaderInfo";
	
	//user save server print options
	public static final String PARM_SAVE_SERVERPRINTOPTIONS = "saveServerPrintOptions";
	
	//print copies
	public static final String PARM_PRINTCOPIES = "printCopies";
	
	public static final String PARM_VIRTUAL_FOLDER = "virtualFolder";
	
	public static final String PARM_APPLICATION_GROUP_ID = "appGroupId";
	
	/**
	 * The value starts with a capital letter, unlike every other value in this interface, so a
	 * case-sensitive comparison with autoFindInfo would not match.
	 */
	public static final String PARM_AUTOFIND_INFO = "AutoFindInfo";

}
