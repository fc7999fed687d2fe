/*
 * Names the request and response parameter keys for CMIS repositories, grouped by feature:
 * permissions, hold management, saved queries, segments, printing, print notes and fax, user
 * account fields, class attributes, entry templates and requested versions. Because it extends
 * ParamConstants, a class that implements it sees these keys alongside the general ones. The
 * values are plain strings compared by content, so two constants with the same value address the
 * same entry wherever they are used as map or JSON keys.
 */
package com.ibm.ecm;

/**
 * Java makes each field here public, static and final. A field with the same name as one in
 * ParamConstants hides that field for code that reaches it through this interface.
 */
public interface CMISParamConstants extends ParamConstants {
	static final String PARAM_CMIS_REPOSITORY_ID = "cmisRepositoryID"; //$NON-NLS-1$

	// permissions
	static final String PARM_VSID = "vsId"; //$NON-NLS-1$
	/**
	 * PARM_PERMISSIONS_DESC ("permissions_desc") and PARM_PERMISSION_DESC ("permission_desc")
	 * differ by one letter, so using one in place of the other reads or writes a different entry.
	 */
	static final String PARM_PERMISSIONS_DESC = "permissions_desc"; //$NON-NLS-1$
	static final String PARM_PERMISSION_DISPLAY_NAME = "permission_name"; //$NON-NLS-1$
	static final String PARM_PERMISSION_TYPE = "permission_type"; //$NON-NLS-1$
	static final String PARM_PERMISSION_DESC = "permission_desc"; //$NON-NLS-1$
	
	// hold manager
	static final String PARM_CARDINALITY = "cardinality"; //$NON-NLS-1$
	/**
	 * The hold group mixes hold keys (hold_name, hold_desc, hold_names) with saved-query keys.
	 * PARM_QUERY_NAME and PARM_QUERY_NAMES also differ only by a trailing "s".
	 */
	static final String PARM_USES_LONG_COLUMN = "usesLongColumn"; //$NON-NLS-1$
	static final String PARM_HOLD_NAMES = "hold_names"; //$NON-NLS-1$
	static final String PARM_LIST_ALL_HOLD_NAMES = "list_all_hold_names"; //$NON-NLS-1$
	static final String PARM_QUERY_NAME = "query_name"; //$NON-NLS-1$
	static final String PARM_QUERY_NAMES = "query_names"; //$NON-NLS-1$
	static final String PARM_SAVED_CRITERIAS = "saved_criterias"; //$NON-NLS-1$
	static final String PARM_SAVED_QUERY_PUBLIC = "query_public"; //$NON-NLS-1$
	static final String PARM_HOLD_NAME = "hold_name"; //$NON-NLS-1$
	static final String PARM_HOLD_DESC = "hold_desc"; //$NON-NLS-1$
	static final String PARM_SAVED_QUERY_PRIVATE = "query_private"; //$NON-NLS-1$
	static final String PARM_SAVED_QUERY_VIEW = "query_view"; //$NON-NLS-1$
	/**
	 * "name", "label" and "operator" are short generic values that match any other key spelled the
	 * same way. CMParamConstants defines PARM_QUERY_CRITERIA_NAME and PARM_QUERY_OPERATOR with the
	 * same names and values. A class that implements both interfaces must qualify these names,
	 * because Java rejects the bare reference as ambiguous.
	 */
	static final String PARM_QUERY_CRITERIA_NAME = "name"; //$NON-NLS-1$
	static final String PARM_QUERY_CRITERIA_LABEL = "label"; //$NON-NLS-1$
	static final String PARM_QUERY_OPERATOR = "operator"; //$NON-NLS-1$
	
	/**
	 * "retrieveAllVersions" is camel case, while the segment keys below use underscores. The keys
	 * cannot be derived from one another by a naming rule, so each must be used exactly as
	 * written.
	 */
	static final String PARM_SEARCH_RETRIEVE_ALL_VERSIONS = "retrieveAllVersions"; //$NON-NLS-1$

	// segments and content type
	static final String PARM_INCLUDE_SEGMENT_INFO = "include_segment_info"; //$NON-NLS-1$
	static final String PARM_SEGMENT_NUM = "segment_num"; //$NON-NLS-1$
	static final String PARM_FILE_EXT = "file_ext"; //$NON-NLS-1$
	static final String PARM_MIMETYPE = "mimetype"; //$NON-NLS-1$

	// print
	static final String PARM_PRINTERS_CONFIGURED = "printersConfigured"; //$NON-NLS-1$
	static final String PARM_PRINTERS = "printers"; //$NON-NLS-1$
	static final String PARM_PRINTER = "printer"; //$NON-NLS-1$
	static final String PARM_PRINTER_TYPE = "printerType"; //$NON-NLS-1$

	// print notes
	static final String PARM_GROUP_NAMES = "userGroupNames"; //$NON-NLS-1$
	static final String PARM_NUM_GROUPS = "num_groups"; //$NON-NLS-1$
	/**
	 * The values "notes" and "num_notes" also appear in CMParamConstants as PARM_NOTELOGS and
	 * PARM_NOTELOG_COUNT, so those constants address the same entries as these.
	 */
	static final String PARM_NOTES = "notes"; //$NON-NLS-1$
	static final String PARM_NUM_NOTES = "num_notes"; //$NON-NLS-1$
	static final String PARM_NOTE_COLOR = "color"; //$NON-NLS-1$
	static final String PARM_NOTE_TIMESTAMP = "timestamp"; //$NON-NLS-1$
	static final String PARM_NOTE_GROUP_NAME = "groupName"; //$NON-NLS-1$
	static final String PARM_NOTE_X_OFFSET = "xOffset"; //$NON-NLS-1$
	static final String PARM_NOTE_Y_OFFSET = "yOffset"; //$NON-NLS-1$
	static final String PARM_NOTE_PAGE_NUM = "page"; //$NON-NLS-1$
	static final String PARM_NOTE_TEXT = "text"; //$NON-NLS-1$
	static final String PARM_NOTE_USERID = "userID"; //$NON-NLS-1$
	/**
	 * Both permission keys are phrased as yes-or-no questions, "isOKToCopy" and "isPublic".
	 */
	static final String PARM_NOTE_PERM_COPY = "isOKToCopy"; //$NON-NLS-1$
	static final String PARM_NOTE_PERM_PUBLIC = "isPublic"; //$NON-NLS-1$
	static final String PARM_INFO_TO = "infoTo"; //$NON-NLS-1$
	static final String PARM_INFO_FROM = "infoFrom"; //$NON-NLS-1$
	/**
	 * Fax keys are split into recipient keys (faxTo...) and sender keys (faxSender...).
	 * PARM_FAXSENDERTELNUMBER and PARM_FAXSENDERNUMBER are two distinct keys, "faxSenderTelNumber"
	 * and "faxSenderNumber".
	 */
	static final String PARM_FAXTONAME = "faxToName"; //$NON-NLS-1$
	static final String PARM_FAXTOCOMPANY = "faxToCompany"; //$NON-NLS-1$
	static final String PARM_FAXTONUMBER = "faxToNumber"; //$NON-NLS-1$
	static final String PARM_FAXSENDERNAME = "faxSenderName"; //$NON-NLS-1$
	static final String PARM_FAXSENDERCOMPANY = "faxSenderCompany"; //$NON-NLS-1$
	static final String PARM_FAXSENDERTELNUMBER = "faxSenderTelNumber"; //$NON-NLS-1$
	static final String PARM_FAXSENDERNUMBER = "faxSenderNumber"; //$NON-NLS-1$
	static final String PARM_FAXSUBJECT = "faxSubject"; //$NON-NLS-1$
	static final String PARM_FAXCOVERPAGE = "faxCoverPage"; //$NON-NLS-1$
	static final String PARM_FAXNOTES = "faxNotes"; //$NON-NLS-1$

	// user manager
	static final String PARM_ACCTINFO = "user_acctinfo"; //$NON-NLS-1$
	static final String PARM_ADDR1 = "user_addr1"; //$NON-NLS-1$
	static final String PARM_ADDR2 = "user_addr2"; //$NON-NLS-1$
	static final String PARM_ADDR3 = "user_addr3"; //$NON-NLS-1$
	static final String PARM_ADDR4 = "user_addr4"; //$NON-NLS-1$
	static final String PARM_AUTHORITY = "user_authority"; //$NON-NLS-1$
	static final String PARM_BUILDING = "user_building"; //$NON-NLS-1$
	static final String PARM_COMPANY = "user_company"; //$NON-NLS-1$
	static final String PARM_COVERPAGE = "user_coverpage"; //$NON-NLS-1$
	static final String PARM_DEPT = "user_dept"; //$NON-NLS-1$
	static final String PARM_DESC = "user_desc"; //$NON-NLS-1$
	static final String PARM_EMAIL = "user_email"; //$NON-NLS-1$
	static final String PARM_FAX = "user_fax"; //$NON-NLS-1$
	static final String PARM_FULLNAME = "user_fullname"; //$NON-NLS-1$
	static final String PARM_PHONE = "user_phone"; //$NON-NLS-1$
	static final String PARM_PRINTBANNER = "user_printbanner"; //$NON-NLS-1$
	static final String PARM_PRINTCLASS = "user_printclass"; //$NON-NLS-1$
	static final String PARM_USER_PRINTER = "user_printer"; //$NON-NLS-1$
	static final String PARM_PRINTERID = "user_printerid"; //$NON-NLS-1$
	static final String PARM_PRINTFORMDEF = "user_printformdef"; //$NON-NLS-1$
	static final String PARM_PRINTFORMS = "user_printforms"; //$NON-NLS-1$
	static final String PARM_PRINTNODE = "user_printnode"; //$NON-NLS-1$
	static final String PARM_PRINTPAGEDEF = "user_printpagedef"; //$NON-NLS-1$
	static final String PARM_PRINTROUTING = "user_printrouting"; //$NON-NLS-1$
	static final String PARM_PRINTWRITER = "user_printwriter"; //$NON-NLS-1$
	static final String PARM_ROOM = "user_room"; //$NON-NLS-1$
	static final String PARM_TIMEOUT = "user_timeout"; //$NON-NLS-1$
	static final String PARM_TITLE = "user_title"; //$NON-NLS-1$
	static final String PARM_UID = "user_uid"; //$NON-NLS-1$
	static final String PARM_USERNAME = "user_username"; //$NON-NLS-1$
	
	static final String PARM_CONTENT_ELEMENTS_PRESENT = "contentElementsPresent"; //$NON-NLS-1$

	/**
	 * The three note privilege values share the "priv" prefix used by the content-list privilege
	 * keys in CMConstants, such as "privAddContent".
	 */
	static final String PARM_PRIV_VIEWNOTES = "privViewNotes"; //$NON-NLS-1$
	static final String PARM_PRIV_ADDNOTES = "privAddNotes"; //$NON-NLS-1$
	static final String PARM_PRIV_PRINTNOTES = "privPrintNotes"; //$NON-NLS-1$
	
	static final String PARM_NOTES_HEADERINFO = "notesHeaderInfo"; //$NON-NLS-1$

	static final String PARM_SAVE_SERVERPRINTOPTIONS = "saveServerPrintOptions"; //$NON-NLS-1$
	
	static final String PARM_PRINTCOPIES = "printCopies"; //$NON-NLS-1$
	
	// class attributes
	static final String PARM_ALLOWSINSTANCES = "allowsInstances"; //$NON-NLS-1$
	static final String PARM_IS_QUERYABLE = "isQueryable"; //$NON-NLS-1$
	static final String PARM_INCLUDED_IN_SUPER_CLASS_QUERY = "includedInSuperClassQuery"; //$NON-NLS-1$

	//------------------------------------
	// Entry Templates
	//------------------------------------
	static final String PARM_TEMPLATEID = "templateid"; //$NON-NLS-1$
	/**
	 * This constant has the same name and value as PARM_ELEMENT in CMParamConstants, so a class
	 * that implements both interfaces must qualify it.
	 */
	static final String PARM_ELEMENT = "element"; //$NON-NLS-1$

	// entry template item element
	static final String PARM_ENTRYTEMPLATE_TYPE = "entrytemplate_type"; //$NON-NLS-1$
	static final String PARM_USEFORCHECKIN = "useForCheckin"; //$NON-NLS-1$
	/**
	 * "on" is a bare generic value, like "file", "folder" and "path" below, with no prefix to set
	 * it apart from other keys spelled the same way.
	 */
	static final String PARM_ON = "on"; //$NON-NLS-1$
	static final String PARM_REQUIREDTEMPLATE = "required_template"; //$NON-NLS-1$
	static final String PARM_DISPLAYNAME = "displayName"; //$NON-NLS-1$
	static final String PARM_DEFAULTOBJECTVALUE = "defaultObjectValue"; //$NON-NLS-1$
	static final String PARM_DEFAULTVALUE = "defaultValue"; //$NON-NLS-1$
	static final String PARM_ALLOWUSERSELECT = "allowUserSelect"; //$NON-NLS-1$

	// entry template options
	static final String PARM_FILE = "file"; //$NON-NLS-1$
	static final String PARM_ALLOWDUPLICATEFILENAMES = "allowDuplicateFileNames"; //$NON-NLS-1$
	static final String PARM_FOLDER = "folder"; //$NON-NLS-1$
	static final String PARM_PATH = "path"; //$NON-NLS-1$
	static final String PARM_RESTRICTTOFOLDER = "restrictToSelectedFolderOrDescendant"; //$NON-NLS-1$
	static final String PARM_TEMPLATE = "template"; //$NON-NLS-1$
	static final String PARM_TEMPLATE_ID = "template_id"; //$NON-NLS-1$
	static final String PARM_ALLOWUSERSETPROPERTIES = "allowUserSetPropertyValues"; //$NON-NLS-1$
	static final String PARM_PROPERTIESOPTIONS = "propertiesOptions"; //$NON-NLS-1$
	static final String PARM_MINORVERSION = "addAsMinorVersion"; //$NON-NLS-1$
	static final String PARM_AUTOCLASSIFY = "autoClassify"; //$NON-NLS-1$
	static final String PARM_SECURITY = "security"; //$NON-NLS-1$
	static final String PARM_POLICY = "policy"; //$NON-NLS-1$

	// Requested version of an object
	static final String PARM_REQUESTED_VERSION = "requestedVersion"; //$NON-NLS-1$	

}
