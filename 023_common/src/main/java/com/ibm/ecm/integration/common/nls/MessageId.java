/*
 * Defines fixed integer identifiers and string keys for messages and message inserts, with no
 * logic beyond holding them. The int constants fall into four separate numeric bands: 10001
 * through 10114 plus 11000, 20001 through 20005, 0x0001 through 0x00b0 (1 through 176), and 0x1389
 * through 0x1390. Within each band the values go up by one per line, and the bands do not overlap,
 * so every int value in the class is distinct. The nested enum carries a second kind of key, one
 * string per constant, read through a package-private getter. The class itself holds no mapping
 * from any of these values or keys to message text, and no link between an int constant and an
 * enum constant.
 */
package com.ibm.ecm.integration.common.nls;

/**
 * Holds only static members: public static final int fields and one nested enum. There are no
 * instance fields, so an instance of this class carries nothing. Every int field is a compile-time
 * constant, and Java copies such constants into each class that reads them when that class is
 * compiled. After changing a value here, classes compiled against the old value keep the old
 * number until they are recompiled, so a renumbering only takes effect everywhere after a full
 * rebuild.
 */
public class MessageId {

	//Insert arguments
	public static final int INSERT_IDPATHCOMBO_ID_1                                         = 10001;
	/**
	 * The insert band starts at 10001 on the line above, and this constant takes 10002. Each later
	 * line in the block takes the next integer, so where a name sits in the number range follows
	 * its line order, not its prefix.
	 */
	public static final int INSERT_IDPATHCOMBO_ABSPATH_1                                    = 10002;
	public static final int	INSERT_IDPATHCOMBO_IDRELPATH_2                                  = 10003;
	/**
	 * The INSERT_ITEM_ names run from 10004 here through 10017 at INSERT_ITEM_VIRTUALITEM,
	 * fourteen consecutive values with no gaps.
	 */
	public static final int	INSERT_ITEM_DOCUMENT                                            = 10004;
	public static final int	INSERT_ITEM_DOCUMENT_OR_DRAFT                                   = 10005;
	public static final int	INSERT_ITEM_DOCUMENTTYPE                                        = 10006;
	public static final int	INSERT_ITEM_DRAFT                                               = 10007;
	public static final int	INSERT_ITEM_FOLDER                                              = 10008;
	public static final int	INSERT_ITEM_ITEM                                                = 10009;
	public static final int	INSERT_ITEM_LIBRARY                                             = 10010;
	public static final int	INSERT_ITEM_PLACE                                               = 10011;
	public static final int	INSERT_ITEM_PROPERTYSHEETTYPE                                   = 10012;
	public static final int	INSERT_ITEM_RESERVATION                                         = 10013;
	public static final int	INSERT_ITEM_ROOT                                                = 10014;
	public static final int	INSERT_ITEM_TYPEFOLDER                                          = 10015;
	public static final int	INSERT_ITEM_VERSION                                             = 10016;
	public static final int	INSERT_ITEM_VIRTUALITEM                                         = 10017;
	/**
	 * The INSERT_DATA_ names first occupy 10018 through 10022, but more INSERT_DATA_ names appear
	 * again from 10102 onward. A prefix therefore does not mark one continuous numeric range, and
	 * a range check such as 10018 to 10022 would miss INSERT_DATA_LABEL.
	 */
	public static final int	INSERT_DATA_DATA                                                = 10018;
	public static final int	INSERT_DATA_ENTRY                                               = 10019;
	public static final int	INSERT_DATA_HEADERUSERINFO                                      = 10020;
	public static final int	INSERT_DATA_SLUG                                                = 10021;
	public static final int	INSERT_DATA_PASSWORD                                            = 10022;
	/**
	 * The INSERT_TYPE_ names take 10023 through 10039, seventeen consecutive values ending with
	 * INSERT_TYPE_VARIABLESTRING.
	 */
	public static final int	INSERT_TYPE_BOOLEAN                                             = 10023;
	public static final int	INSERT_TYPE_BLOB                                                = 10024;
	public static final int	INSERT_TYPE_CALENDAR                                            = 10025;
	public static final int	INSERT_TYPE_CLOB                                                = 10026;
	public static final int	INSERT_TYPE_DATE                                                = 10027;
	public static final int	INSERT_TYPE_DECIMAL                                             = 10028;
	public static final int	INSERT_TYPE_DOUBLE                                              = 10029;
	public static final int	INSERT_TYPE_FIXEDSTRING                                         = 10030;
	public static final int	INSERT_TYPE_INTEGER                                             = 10031;
	public static final int	INSERT_TYPE_LONG                                                = 10032;
	public static final int	INSERT_TYPE_REFERENCE                                           = 10033;
	public static final int	INSERT_TYPE_SHORT                                               = 10034;
	public static final int	INSERT_TYPE_STRING                                              = 10035;
	public static final int	INSERT_TYPE_TIME                                                = 10036;
	public static final int	INSERT_TYPE_TIMESTAMP                                           = 10037;
	public static final int	INSERT_TYPE_UNRECOGNIZED                                        = 10038;
	/**
	 * Comes after INSERT_TYPE_UNRECOGNIZED in both position and value, so the type names are not
	 * in alphabetical order by number. Adding a name at the end of a run keeps every existing
	 * number. Placing a name mid-list and renumbering the rest shifts each later value, and
	 * callers compiled earlier would still hold the old inlined numbers.
	 */
	public static final int INSERT_TYPE_VARIABLESTRING                                      = 10039;
	/**
	 * The INSERT_FEATURE_ names take 10040 through 10101 in one unbroken run of sixty-two values.
	 * Two more INSERT_FEATURE_ names appear later at 10113 and 10114.
	 */
	public static final int	INSERT_FEATURE_GETFOLDERURL                                     = 10040;
	public static final int	INSERT_FEATURE_EXECUTEVIEW                                      = 10041;
	public static final int	INSERT_FEATURE_GETALLVIEWS                                      = 10042;
	public static final int	INSERT_FEATURE_GETPRIVATEVIEWS                                  = 10043;
	public static final int	INSERT_FEATURE_GETSHAREDVIEWS                                   = 10044;
	public static final int	INSERT_FEATURE_GETVIEW                                          = 10045;
	public static final int	INSERT_FEATURE_GETVIEWFORMAT                                    = 10046;
	public static final int	INSERT_FEATURE_CHECKSERVICEVERSION                              = 10047;
	public static final int	INSERT_FEATURE_SETPATH                                          = 10048;
	public static final int	INSERT_FEATURE_SETID                                            = 10049;
	public static final int	INSERT_FEATURE_DELETE                                           = 10050;
	/**
	 * The trailing digit belongs to the identifier only. The value 10051 follows the sequence
	 * exactly as its neighbours' values do.
	 */
	public static final int	INSERT_FEATURE_SERVICEOPTION_1                                  = 10051;
	public static final int	INSERT_FEATURE_VIEWURL                                          = 10052;
	public static final int	INSERT_FEATURE_CHECKOUTASDRAFT                                  = 10053;
	public static final int	INSERT_FEATURE_CANCELCHECKOUT                                   = 10054;
	public static final int	INSERT_FEATURE_CHECKINDOCDRAFT                                  = 10055;
	public static final int	INSERT_FEATURE_SUBMITDRAFT                                      = 10056;
	public static final int	INSERT_FEATURE_APPROVEDRAFT                                     = 10057;
	public static final int	INSERT_FEATURE_REJECTDRAFT                                      = 10058;
	public static final int	INSERT_FEATURE_SETDISPLAYLOC                                    = 10059;
	public static final int	INSERT_FEATURE_SETLOCKSTATUS                                    = 10060;
	public static final int	INSERT_FEATURE_SETPERMISSIONS                                   = 10061;
	public static final int	INSERT_FEATURE_SETSYSTEMATTRS                                   = 10062;
	public static final int	INSERT_FEATURE_SETVERSIONNAME                                   = 10063;
	public static final int	INSERT_FEATURE_SETFIELDBYINDEX                                  = 10064;
	public static final int	INSERT_FEATURE_GETFIELDBYINDEX                                  = 10065;
	public static final int	INSERT_FEATURE_SETFIELDS                                        = 10066;
	public static final int	INSERT_FEATURE_SETBINARYFIELDS                                  = 10067;
	public static final int	INSERT_FEATURE_SETPROPSHEETTYPES                                = 10068;
	public static final int	INSERT_FEATURE_SETDOCTYPE                                       = 10069;
	public static final int	INSERT_FEATURE_SETDRAFTS                                        = 10070;
	public static final int	INSERT_FEATURE_SETDOCUMENTS                                     = 10071;
	public static final int	INSERT_FEATURE_SETFOLDERS                                       = 10072;
	public static final int	INSERT_FEATURE_SETLIBRARIES                                     = 10073;
	public static final int	INSERT_FEATURE_SETURL                                           = 10074;
	public static final int	INSERT_FEATURE_CHANGEDOCTYPE                                    = 10075;
	public static final int	INSERT_FEATURE_SETDOCTYPEFIELDS                                 = 10076;
	public static final int	INSERT_FEATURE_SETAPPROVALONDOC                                 = 10077;
	public static final int	INSERT_FEATURE_SETLIBRARYCATEGORY                               = 10078;
	public static final int	INSERT_FEATURE_SETPROPSHEETSETTINGS                             = 10079;
	public static final int	INSERT_FEATURE_MOVE                                             = 10080;
	public static final int	INSERT_FEATURE_LOCK                                             = 10081;
	public static final int	INSERT_FEATURE_CREATEITEM                                       = 10082;
	public static final int	INSERT_FEATURE_UPDATEITEM                                       = 10083;
	public static final int	INSERT_FEATURE_ADDTOFOLDER                                      = 10084;
	public static final int	INSERT_FEATURE_RENAME                                           = 10085;
	public static final int	INSERT_FEATURE_SETACTIVEVERSION                                 = 10086;
	public static final int	INSERT_FEATURE_GETUSERLIBRARIES                                 = 10087;
	public static final int	INSERT_FEATURE_UPDATELIBRARY                                    = 10088;
	public static final int	INSERT_FEATURE_COMMENTS                                         = 10089;
	public static final int	INSERT_FEATURE_CASCADE_DELETE                                   = 10090;
	public static final int	INSERT_FEATURE_DEEP_COPY                                        = 10091;
	public static final int	INSERT_FEATURE_GETFOLDERTREE                                    = 10092;
	public static final int	INSERT_FEATURE_ADDLIBTOPLACE                                    = 10093;
	public static final int	INSERT_FEATURE_COMMIT                                           = 10094;
	public static final int	INSERT_FEATURE_ROLLBACK                                         = 10095;
	public static final int	INSERT_FEATURE_UNLOCK                                           = 10096;
	public static final int	INSERT_FEATURE_DOCTYPEACCESS                                    = 10097;
	public static final int	INSERT_FEATURE_QUERYACCESSCONTROLS                              = 10098;
	public static final int	INSERT_FEATURE_GETITEM                                          = 10099;
	public static final int	INSERT_FEATURE_QUERYITEMS                                       = 10100;
	public static final int	INSERT_FEATURE_GETPROPERTYDEF                                   = 10101;
	/**
	 * INSERT_DATA_ names resume here at 10102, after the feature run, and continue interleaved
	 * with INSERT_TEXT_ names up to 10112.
	 */
	public static final int	INSERT_DATA_LABEL                                               = 10102;
	public static final int	INSERT_DATA_TITLE                                               = 10103;
	public static final int	INSERT_DATA_TYPEID                                              = 10104;
	/**
	 * INSERT_TEXT_SCOPE_CAP at 10105 and INSERT_DATA_SCOPE at 10106 alternate with the index pair
	 * that follows. Mixed prefixes share one count, so the number alone does not tell a TEXT
	 * insert from a DATA insert.
	 */
	public static final int	INSERT_TEXT_SCOPE_CAP                                           = 10105;
	public static final int	INSERT_DATA_SCOPE                                               = 10106;
	public static final int	INSERT_TEXT_INDEX_CAP                                           = 10107;
	public static final int	INSERT_DATA_INDEX                                               = 10108;
	public static final int	INSERT_TEXT_SCOPE_OR_INDEX                                      = 10109;
	public static final int	INSERT_DATA_AUTHOR                                              = 10110;
	/**
	 * 10111 is a different number from INVALID_PARAMETER_4, which is 0x0009 in the message band.
	 * Comparing one against the other with == is always false even though the names overlap.
	 */
	public static final int	INSERT_DATA_INVALID_PARAMETER                                   = 10111;
	public static final int INSERT_TEXT_ALL_AVAILABLE_INDEXES                               = 10112;
	/**
	 * INSERT_FEATURE_ names resume for 10113 and the next line's 10114. These are the last
	 * consecutive insert values, so the next unused number in this run is 10115.
	 */
	public static final int	INSERT_FEATURE_GETLOCKEDDOCUMENTS_RECURSIVE                     = 10113;
	public static final int	INSERT_FEATURE_GETPRIVATEDRAFTS_RECURSIVE                       = 10114;
	/**
	 * Stands apart at 11000. No constant in this class uses 10115 through 10999, so the
	 * consecutive run above could grow by 885 entries before it reached this value.
	 */
	public static final int INSERT_INFO_UNAVAILABLE                                         = 11000;
	
	//Repository Independent
	public static final int REPOINDEP_SEARCH_ATOM_SCOPE_INDEX_TITLE_3                       = 20001;
	/**
	 * The REPOINDEP_ int band has five values, 20001 through 20005, and this one is 20002. No int
	 * constant in the class lies between 11000 and 20001.
	 */
	public static final int REPOINDEP_SEARCH_ATOM_ALL_SOURCES_TITLE_1                       = 20002;
	public static final int REPOINDEP_BROWSE_ATOM_SCOPE_INDEX_TITLE_2                       = 20003;
	public static final int REPOINDEP_BROWSE_ATOM_ALL_TITLE_0                               = 20004;
	public static final int REPOINDEP_SCOPE_INDEX_ATOM_TITLE_1                              = 20005;
	
	
	//Message numbers
	public static final int	MESSAGE_NOT_FOUND_3                                             = 0x0001;
	/**
	 * From here the values are written as hex literals, and they compare equal to the same numbers
	 * in decimal. This one is 0x0002, which is 2, following 0x0001 on the line above; for example
	 * 0x000a further down equals 10.
	 */
	public static final int	ITEM_NOT_LOCKED_2                                               = 0x0002;
	public static final int	ITEM_ALREADY_LOCKED_4                                           = 0x0003;
	public static final int	ITEM_ALREADY_LOCKED_BYOTHER_4                                   = 0x0004;
	public static final int	DRAFT_ALREADY_EXISTS_1                                          = 0x0005;
	public static final int	INTERNAL_ERROR_DO_NOT_USE_METHOD_3                              = 0x0006;
	public static final int	INTERNAL_ERROR_0                                                = 0x0007;
	public static final int	ITEM_ALREADY_EXISTS_3                                           = 0x0008;
	public static final int	INVALID_PARAMETER_4                                             = 0x0009;
	/**
	 * After 0x0009 comes 0x000a, ten, not 0x0010, so the step is still one. The hex digits a
	 * through f fill in before the next digit rolls over.
	 */
	public static final int	NULL_PARAMETER_2                                                = 0x000a;
	public static final int	CONFIGFILE_PROPERTY_NOTFOUND_3                                  = 0x000b;
	public static final int	CONFIGFILE_NOTFOUND_2                                           = 0x000c;
	public static final int	CONTENTSERVICE_FACTORY_NO_INSTANCE_0                            = 0x000d;
	public static final int	PATH_IS_MISSING_1                                               = 0x000e;
	public static final int	INVALID_LABEL_CHARACTERSET_3                                    = 0x000f;
	/**
	 * 0x0010 is sixteen, not ten. Reading these literals as decimal would misplace every value
	 * from here on.
	 */
	public static final int	NOT_LIBRARY_OR_BELOW_1                                          = 0x0010;
	public static final int	VERSION_MISSING_1                                               = 0x0011;
	public static final int	VERSION_LABEL_MISSING_2                                         = 0x0012;
	public static final int	ITEM_NOT_FOUND_2                                                = 0x0013;
	public static final int	ITEM_NOT_FOUND_CANNOT_AUTOCREATE_3                              = 0x0014;
	public static final int	VERSION_NOT_FOUND_3                                             = 0x0015;
	public static final int	DN_CANNOT_BE_FETCHED_FROM_WAS_0                                 = 0x0016;
	public static final int	USERID_CANNOT_BE_FETCHED_FROM_WAS_0                             = 0x0017;
	public static final int	IDPATHCOMBO_MISSING_1                                           = 0x0018;
	public static final int	IDPATHCOMBO_MISSING_TARGET_0                                    = 0x0019;
	public static final int	ID_MISSING_1                                                    = 0x001a;
	public static final int	TOO_MANY_ITEMS_IN_MEMORY_5                                      = 0x001b;
	public static final int	PATH_NOT_RELATIVE_3                                             = 0x001c;
	public static final int	PATH_NOT_ABSOLUTE_2                                             = 0x001d;
	/**
	 * FEATURE_NOT_IMPLEMENTED_2, FEATURE_NOT_ENABLED_2 and FEATURE_NOT_IMPLEMENTED_GENERIC_1 hold
	 * 30, 31 and 32. The more specific FEATURE_NOT_IMPLEMENTED_ names later hold values of their
	 * own, so an == test against one of these never matches any of the others.
	 */
	public static final int	FEATURE_NOT_IMPLEMENTED_2                                       = 0x001e;
	public static final int	FEATURE_NOT_ENABLED_2                                           = 0x001f;
	public static final int	FEATURE_NOT_IMPLEMENTED_GENERIC_1                               = 0x0020;
	public static final int	ATOM_INVALID_ID_3                                               = 0x0021;
	public static final int	ITEM_NOT_CORRECT_TYPE_3                                         = 0x0022;
	public static final int	PATH_ENDS_IN_SLASH_2                                            = 0x0023;
	public static final int	DRAFT_NOT_APPROVED_3                                            = 0x0024;
	public static final int	ATOM_REQUEST_CONTENTTYPE_INVALID_2                              = 0x0025;
	public static final int	ATOM_ELEMENT_IS_MISSING_1                                       = 0x0026;
	public static final int	ATOM_ENTRY_INVALID_CATEGORY_1                                   = 0x0027;
	public static final int	NEW_DOCUMENT_MISSING_NAME_2                                     = 0x0028;
	public static final int	NEW_FOLDER_MISSING_NAME_2                                       = 0x0029;
	public static final int	INVALID_DOCUMENTTYPE_EXISTINGDRAFT_2                            = 0x002a;
	public static final int	INTERNAL_ERROR_ENCODING_1                                       = 0x002b;
	public static final int	INTERNAL_ERROR_DECODING_1                                       = 0x002c;
	public static final int	DRAFT_ALREADY_SUBMITTED_1                                       = 0x002d;
	public static final int	CONNECT_INVALID_CREDENTIALS_2                                   = 0x002e;
	public static final int	DISCONNECT_FAILED_2                                             = 0x002f;
	public static final int	CONNECT_INTERNAL_USERID_MISMATCH_2                              = 0x0030;
	public static final int	OUT_OF_MEMORY_0                                                 = 0x0031;
	public static final int	CANNOT_DELETE_ITEM_WITH_THIS_INTERFACE_2                        = 0x0032;
	public static final int	ROOT_NOT_FOUND_0                                                = 0x0033;
	public static final int	CLASS_NOT_FOUND_0                                               = 0x0034;
	public static final int	ITEM_MISSING_1                                                  = 0x0035;
	public static final int	ITEM_MISSING_IDORPATH_1                                         = 0x0036;
	public static final int	RENAME_NEWLABEL_MISSING_2                                       = 0x0037;
	public static final int	WAS_VARIABLE_LOOKUP_ERROR_1                                     = 0x0038;
	public static final int	NATIVE_EXCEPTION_0                                              = 0x0039;
	public static final int	UNSUPPORTED_CLIENT_VERSION_2                                    = 0x003a;
	public static final int	VIRTUAL_ITEM_IMMUTABLE_3                                        = 0x003b;
	/**
	 * 0x003c is 60. It has no numeric tie to INSERT_FEATURE_SETPATH (10048): the shared word in
	 * the two names is the only link, and nothing in this class maps one to the other.
	 */
	public static final int	FEATURE_NOT_IMPLEMENTED_SETPATH_2                               = 0x003c;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETID_2                                 = 0x003d;
	public static final int	FEATURE_NOT_IMPLEMENTED_VIEWURL_2                               = 0x003e;
	public static final int	CANNOT_TOUCH_METADATA_3                                         = 0x003f;
	public static final int	CANNOT_CREATE_DRAFT_OF_DRAFT_1                                  = 0x0040;
	public static final int	CANNOT_OPERATE_WITH_MULTIPLE_DRAFTS_3                           = 0x0041;
	public static final int	INCOMPATIBLE_NATIVE_PROPERTY_FROMVALUE_7                        = 0x0042;
	public static final int	INCOMPATIBLE_NATIVE_PROPERTY_FROMTYPE_6                         = 0x0043;
	public static final int	INCOMPATIBLE_NATIVE_PROPERTY_TOTYPE_6                           = 0x0044;
	public static final int	INVALID_PROPERTYSHEET_FOR_DOCTYPE_7                             = 0x0045;
	public static final int	INVALID_DOCUMENTTYPE_CREATEDOC_2                                = 0x0046;
	public static final int	INVALID_DOCUMENTTYPE_CREATEFOLDER_1                             = 0x0047;
	public static final int	INVALID_DOCUMENTTYPE_CREATEDRAFT_1                              = 0x0048;
	public static final int	INVALID_DOCUMENTTYPE_RETREIVEITEM_3                             = 0x0049;
	public static final int	INVALID_DOCUMENTTYPE_NOTTYPE_3                                  = 0x004a;
	public static final int	INVALID_DOCUMENTTYPE_NOACTIVEVIEW_2                             = 0x004b;
	/**
	 * The FEATURE_NOT_IMPLEMENTED_ names from here through
	 * FEATURE_NOT_IMPLEMENTED_SETPROPSHEETSETTINGS_2 take 0x004c through 0x005b, which is 76
	 * through 91. That makes sixteen consecutive values.
	 */
	public static final int	FEATURE_NOT_IMPLEMENTED_SETDISPLAYLOC_2                         = 0x004c;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETLOCKSTATUS_2                         = 0x004d;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETPERMISSIONS_2                        = 0x004e;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETSYSTEMATTRS_2                        = 0x004f;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETVERSIONNAME_2                        = 0x0050;
	public static final int	FEATURE_NOT_IMPLEMENTED_FIELDBYINDEX_2                          = 0x0051;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETPROPSHEETTYPES_2                     = 0x0052;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETDOCTYPE_2                            = 0x0053;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETDRAFTS_2                             = 0x0054;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETDOCUMENTS_2                          = 0x0055;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETFOLDERS_2                            = 0x0056;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETLIBRARIES_2                          = 0x0057;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETURL_2                                = 0x0058;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETDOCTYPEFIELDS_2                      = 0x0059;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETAPPROVALONDOC_2                      = 0x005a;
	public static final int	FEATURE_NOT_IMPLEMENTED_SETPROPSHEETSETTINGS_2                  = 0x005b;
	/**
	 * MULTIPLE_PROPSHEETS_WITH_SAME_8 (0x005c) and MULTIPLE_PROPSHEETS_WITH_SAME_BASIC_5 (0x005d)
	 * are separate constants with adjacent values. Code matching one does not match the other.
	 */
	public static final int	MULTIPLE_PROPSHEETS_WITH_SAME_8                                 = 0x005c;
	public static final int	MULTIPLE_PROPSHEETS_WITH_SAME_BASIC_5                           = 0x005d;
	public static final int	NONZERO_BINARY_FOR_NONRESOURCE_3                                = 0x005e;
	public static final int	NONZERO_BINARY_FOR_DOCMODEL_NOPARTS_3                           = 0x005f;
	public static final int	BINARY_WITHOUT_LENGTH_2                                         = 0x0060;
	public static final int	INVALID_MIMETYPE_3                                              = 0x0061;
	public static final int	INVALID_PROPERTY_6                                              = 0x0062;
	public static final int	OPTION_REQUIRES_PHYSTICAL_FOLDER_LIBORBELOW                     = 0x0063;
	public static final int	CANNOT_MOVE_LIBRARY_APP_ROOT                                    = 0x0064;
	public static final int	CANNOT_MOVE_TO_VIRTUALFOLDER_4                                  = 0x0065;
	public static final int	CANNOT_MOVE_FROM_VIRTUALFOLDER_4                                = 0x0066;
	public static final int	CANNOT_MOVE_TO_TYPELIBRARY_6                                    = 0x0067;
	public static final int	CANNOT_MOVE_FROM_TYPELIBRARY_6                                  = 0x0068;
	public static final int	CANNOT_MOVE_TO_ROOTORAPP_4                                      = 0x0069;
	public static final int	NO_VERSIONLABELS_WITHOUT_EXTENDED_METADATA_4                    = 0x006a;
	public static final int	CANNOT_MOD_VERSIONLABLES_WITH_VERSIONALWAYS_4                   = 0x006b;
	public static final int	CANNOT_ADDITEM_TO_ROOT_OR_APP_3                                 = 0x006c;
	public static final int	CREATE_ITEM_DOCTYPE_NOT_MATCH_TYPEFOLDER_3                      = 0x006d;
	public static final int	CREATE_FOLDER_DOCTYPE_NOT_MATCH_TYPEFOLDER_3                    = 0x006e;
	public static final int	CONFIGFILE_NOREADPERMISSION_2                                   = 0x006f;
	public static final int	CONFIGFILE_NOWRITEPERMISSION_2                                  = 0x0070;
	public static final int	CONFIGFILE_READ_EXCEPTION_2                                     = 0x0071;
	public static final int	CONFIGFILE_READWRITE_EXCEPTION_2                                = 0x0072;
	public static final int	CONFIGFILE_WRITE_EXCEPTION_2                                    = 0x0073;
	public static final int	CONFIGFILE_PROPERTY_INVALID_5                                   = 0x0074;
	public static final int	CONNECT_MISSING_USERID_0                                        = 0x0075;
	public static final int	CONNECT_FAILED_2                                                = 0x0076;
	public static final int	CANNOT_CREATE_UNDER_ROOTORAPP_4                                 = 0x0077;
	public static final int DRAFT_SUBMIT_NOT_ENABLED_1                                      = 0x0078;
	public static final int INVALID_DOCUMENTTYPE_DEFAULT_NOT_FOUND_3                        = 0x0079;
	/**
	 * Java hex literals ignore letter case, so 0x007A, 0x007a and 122 are the same value. Mixing
	 * upper and lower case digits in this block therefore changes nothing.
	 */
	public static final int PATH_INVALID_ABS_2                                              = 0x007A;
	public static final int DRAFT_CANNOT_SEE_DOCUMENT_1                                     = 0x007B;
	public static final int ITEM_RELPATH_NOT_ACCESSIBLE_6                                   = 0x007C;
	public static final int CANNOT_VERSION_WITH_VERSIONNEVER_3                              = 0x007D;
	public static final int CANNOT_MOVE_TO_SAMEFOLDER_4                                     = 0x007E;
	public static final int INVALID_DOCUMENTTYPE_CREATELIB_DEAFULT_3                        = 0x007F;
	public static final int LIBRARY_TYPEFOLDER_AND_DEFAULT_NOT_MATCH_4                      = 0x0080;
	/**
	 * The two TRANSACTION_ names take 0x0081 (129) and 0x0082 (130), continuing the single run
	 * without a gap.
	 */
	public static final int TRANSACTION_ALREADY_STARTED_0                                   = 0x0081;
	public static final int TRANSACTION_CANNOT_TERMINATE_NONE_STARTED_1                     = 0x0082;
	public static final int LIBRARY_MAPPED_FOLDER_NOT_FOUND_3                               = 0x0083;
	public static final int RENAME_FAILED_MAPPING_TO_ATTR_5                                 = 0x0084;
	public static final int ATTR_VIOLATES_MIN_OR_MAX_8                                      = 0x0085;
	public static final int UNKNOWN_ATTR_VIOLATES_MIN_OR_MAX_3                              = 0x0086;
	public static final int ATTR_INVALID_VALUE_5                                            = 0x0087;
	public static final int ATTR_VALUE_REQUIRED_5                                           = 0x0088;
	public static final int UNKNOWN_ATTR_VALUE_REQUIRED_3                                   = 0x0089;
	public static final int QUERY_FOUND_MULTIPLE_RESULTS_2                                  = 0x008a;
	public static final int UNREVISED_PATH_NOT_UNIQUE_2                                     = 0x008b;
	/**
	 * 0x008C is 140, in upper case like 0x007A, and sits between 0x008b and 0x008d in the same
	 * run.
	 */
	public static final int LIBRARY_NOT_UNIQUE_4                                            = 0x008C;
	public static final int UNKNOWN_ATTR_VALUE_NOT_UNIQUE_4                                 = 0x008d;
	/**
	 * The NATIVE_ names run from 0x008e (142) here through NATIVE_DEFINITION_NAME_INVALID_CHARS_1
	 * at 0x00ac (172). That is thirty-one consecutive values, still part of the one message-number
	 * sequence.
	 */
	public static final int NATIVE_UNKNOWN_CHILD_CARDINALITY_VIOLATION_4                    = 0x008e;
	public static final int NATIVE_USERAUTH_NO_TRUESTED_LOGON_0                             = 0x008f;
	public static final int NATIVE_LINK_ALREADY_EXISTS_3                                    = 0x0090;
	public static final int NATIVE_LINK_DOESNT_EXIST_3                                      = 0x0091;
	public static final int NATIVE_OPERATION_FAILED_5                                       = 0x0092;
	public static final int NATIVE_CANNOT_UPDATE_OR_DELETE_RECORD_3                         = 0x0093;
	public static final int NATIVE_MAXVERSIONS_REACHED_OLDEST_IS_RECORD_3                   = 0x0094;
	public static final int NATIVE_OPERATION_PERMISSIONS_FAILED_4                           = 0x0095;
	public static final int NATIVE_TRANSACTION_EXPIRED_0                                    = 0x0096;
	public static final int NATIVE_NOT_SUPPORTED_ON_CICS_ZOS_1                              = 0x0097;
	public static final int NATIVE_QUERY_TIMEOUT_3                                          = 0x0098;
	public static final int NATIVE_QUERY_CANCELED_3                                         = 0x0099;
	public static final int NATIVE_QUERY_TOO_LONG_OR_COMPLEX_4                              = 0x009a;
	public static final int NATIVE_QUERY_TS_NOT_ENABLED_0                                   = 0x009b;
	public static final int NATIVE_QUERY_TS_NOT_STARTED_0                                   = 0x009c;
	public static final int NATIVE_QUERY_TS_TYPE_NOT_SEARCHABLE_4                           = 0x009d;
	public static final int NATIVE_RM_REPLICA_PENDING_3                                     = 0x009e;
	public static final int NATIVE_RM_FILENAME_TOO_LONG_4                                   = 0x009f;
	public static final int NATIVE_RM_NOT_RESPONDING_3                                      = 0x00a0;
	public static final int NATIVE_RM_OFFLINE_3                                             = 0x00a1;
	public static final int NATIVE_RM_BUSY_3                                                = 0x00a2;
	public static final int NATIVE_RM_DISK_FULL_3                                           = 0x00a3;
	public static final int NATIVE_II4C_NOT_CONFIGURED_CORRECTLY_0                          = 0x00a4;
	public static final int NATIVE_USER_PASSWORD_EXPIRED_0                                  = 0x00a5;
	public static final int NATIVE_LDAP_REQUEST_ERROR_1                                     = 0x00a6;
	public static final int NATIVE_LDAP_SERVER_UNAVAILABLE_1                                = 0x00a7;
	public static final int NATIVE_LDAP_SERVER_BUSY_0                                       = 0x00a8;
	public static final int NATIVE_DEFINITIONS_CHANGE_FAILED_1                              = 0x00a9;
	public static final int NATIVE_ITEMTYPE_NOT_FOUND_4                                     = 0x00aa;
	public static final int NATIVE_DEFINITION_NAME_TOO_LONG_1                               = 0x00ab;
	public static final int NATIVE_DEFINITION_NAME_INVALID_CHARS_1                          = 0x00ac;
	/**
	 * 0x00ad is 173, the first value after the NATIVE_ run. The sequence keeps counting by one
	 * through the end of the block.
	 */
	public static final int SEARCH_PARSE_ERROR_1                                            = 0x00ad;
	public static final int AUTHORIZATION_HEADER_ERROR_0                                    = 0x00ae;
	public static final int CANNOT_COPY_FOLDER_TO_SUBFOLDER_1                               = 0x00af;
	/**
	 * 0x00b0, 176, is the highest value in the message band. The next unused number is 0x00b1
	 * (177), and the band could keep growing up to 0x1388 before it met the values below.
	 */
	public static final int INTERNAL_ERROR_DATASTORE_INUSE_1                                  = 0x00b0;
	
	
	/**
	 * Starts a separate run of eight hex values, 0x1389 through 0x1390. It sits well above 0x00b0
	 * and below the insert band. The trailing decimal notes are plain comments, so only the hex
	 * literal sets the value, and an edit to one leaves the other out of step unless both change.
	 */
	public static final int REPOINDEP_SEARCH_GENERAL_ERROR_0                                = 0x1389; // 5001
	public static final int REPOINDEP_SEARCH_ACTION_ERROR_1                                 = 0x138a; // 5002
	public static final int REPOINDEP_HTTP_METHOD_NOT_ALLOWED_1                             = 0x138b; // 5003
	public static final int REPOINDEP_URL_PARAM_INVALID_VALUE_1                             = 0x138c; // 5004
	public static final int REPOINDEP_URL_PARAM_MANDATORY_1                                 = 0x138d; // 5005
	public static final int REPOINDEP_URL_PARAM_UNSUPPORTED_1                               = 0x138e; // 5006
	public static final int REPOINDEP_URL_PARAM_EMPTY_0                                     = 0x138f; // 5007
	/**
	 * 0x1390 ends this run, so the next unused number directly after it is 0x1391.
	 */
	public static final int REPOINDEP_RESPONSE_FORMAT_ERROR_1                               = 0x1390; // 5008
	
    //Message keys referenced by name
    public enum MessageIdEnum{
	    /**
	     * Each constant passes a string equal to its own identifier, so getId() returns the same
	     * text as name() for every constant declared here. Renaming a constant without editing its
	     * string makes the two differ. Declaration order sets ordinal() and the order of values(),
	     * so reordering the list changes those results but not the strings.
	     */
	    INVALID_ARGUMENT_0 ("INVALID_ARGUMENT_0"),
	    SQL_PARSE_ERROR_2 ("SQL_PARSE_ERROR_2"),
	    MISSING_HEADER_1 ("MISSING_HEADER_1"),
	    INVALID_ENCODED_CONTENT_2 ("INVALID_ENCODED_CONTENT_2"),
	    INVALID_HEADER_VALUE_2 ("INVALID_HEADER_VALUE_2"),
	    OBJECT_PATH_IS_NOT_FOLDER_1 ("OBJECT_PATH_IS_NOT_FOLDER_1"),
	    INVALID_PATH_IS_ROOT_FOLDER_1 ("INVALID_PATH_IS_ROOT_FOLDER_1"),
	    OBJECT_PATH_IS_NOT_DOCUMENT_1 ("OBJECT_PATH_IS_NOT_DOCUMENT_1"),
	    INVALID_ARG_MISSING_ARG_1 ("INVALID_ARG_MISSING_ARG_1"),
	    INVALID_ARG_INVALID_VALUE_2 ("INVALID_ARG_INVALID_VALUE_2"),
	    INVALID_ARG_VALUE_OUT_OF_RANGE_3 ("INVALID_ARG_VALUE_OUT_OF_RANGE_3"),
	    OPERATION_NOT_SUPPORTED_SERVICE_2 ("OPERATION_NOT_SUPPORTED_SERVICE_2"),
	    INVALID_OBJECT_ID_1 ("INVALID_OBJECT_ID_1"),
	    OBJECT_NOT_FOUND_0 ("OBJECT_NOT_FOUND_0"),
	    /**
	     * OBJECT_NOT_FOUND_0, OBJECT_NOT_FOUND_1 and OBJECT_NOT_FOUND_2 are three distinct
	     * constants whose strings differ only in the last digit. A lookup by exact string must
	     * include that digit to pick the right one.
	     */
	    OBJECT_NOT_FOUND_1 ("OBJECT_NOT_FOUND_1"),
	    OBJECT_NOT_FOUND_2 ("OBJECT_NOT_FOUND_2"),
	    SQL_TYPE_INVALID_1 ("SQL_TYPE_INVALID_1"),
	    OBJECT_NOT_FOUND_NO_MAJOR_VERSION_0 ("OBJECT_NOT_FOUND_NO_MAJOR_VERSION_0"),
	    PERMISSION_DENIED_0 ("PERMISSION_DENIED_0"),
	    OPERATION_NOT_SUPPORTED_0 ("OPERATION_NOT_SUPPORTED_0"),
	    OPERATION_NOT_SUPPORTED_DELETE_STREAM_1 ("OPERATION_NOT_SUPPORTED_DELETE_STREAM_1"),
	    OPERATION_NOT_SUPPORTED_UNCHECKEDOUT_0 ("OPERATION_NOT_SUPPORTED_UNCHECKEDOUT_0"),
	    QUERY_OPERATION_NOT_SUPPORTED_2 ("QUERY_OPERATION_NOT_SUPPORTED_2"),
	    QUERY_NOT_CONTAINS_1 ("QUERY_NOT_CONTAINS_1"),
	    SQL_CBR_WITH_JOIN_0 ("SQL_CBR_WITH_JOIN_0"),
	    QUERY_PROPERTY_NOT_SUPPORTED_1 ("QUERY_PROPERTY_NOT_SUPPORTED_1"),
	    QUERY_TOO_MANY_CONTAINS_0 ("QUERY_TOO_MANY_CONTAINS_0"),
	    QUERY_MISSING_CONTAINS_0 ("QUERY_MISSING_CONTAINS_0"),
	    TYPE_CREATION_NOT_SUPPORTED_1 ("TYPE_CREATION_NOT_SUPPORTED_1"),
	    UNFILE_NON_DOCUMENT_NOT_SUPPORTED_0 ("UNFILE_NON_DOCUMENT_NOT_SUPPORTED_0"),
	    CANNOT_DELETE_NON_FOLDER_ON_CONTENT_TREE_0 ("CANNOT_DELETE_NON_FOLDER_ON_CONTENT_TREE_0"),
	    HTTP_OPERATION_NOT_SUPPORTED_1 ("HTTP_OPERATION_NOT_SUPPORTED_1"),
	    OBJECT_TYPE_NOT_SUPPORTED_1 ("OBJECT_TYPE_NOT_SUPPORTED_1"),
	    RUNTIME_ERROR_0 ("RUNTIME_ERROR_0"),
	    INVALID_CONFIG_2 ("INVALID_CONFIG_2"),
	    INVALID_PROPERTY_2 ("INVALID_PROPERTY_2"),
	    CBR_NOT_CONFIGURED_0 ("CBR_NOT_CONFIGURED_0"),
	    NOT_OBJECT_1 ("NOT_OBJECT_1"),
	    NO_REPOSITORIES_FOUND_0 ("NO_REPOSITORIES_FOUND_0"),
	    QUERY_RUNTIME_ERROR_2 ("QUERY_RUNTIME_ERROR_2"),
	    MISS_REQUIRED_PROPERTY_1 ("MISS_REQUIRED_PROPERTY_1"),
	    SOAP_HEADER_ELEMENT_INTERNALTIONAL_MUST_HAVE_LOCALE_0 ("SOAP_HEADER_ELEMENT_INTERNALTIONAL_MUST_HAVE_LOCALE_0"),
	    DELETE_TREE_FAILURE_2 ("DELETE_TREE_FAILURE_2"),
	    INVALID_CMIS_ENTRY_ON_POST_0 ("INVALID_CMIS_ENTRY_ON_POST_0"),
	    MISSING_CONFIG_FILE_1 ("MISSING_CONFIG_FILE_1"),
	    DELETE_TREE_TIMED_OUT_0 ("DELETE_TREE_TIMED_OUT_0"),
	    /**
	     * INTERNAL_ERROR_1 is an enum constant, not an int, so it is unrelated to the int
	     * INTERNAL_ERROR_0 (0x0007) above. The two cannot be compared with == and share no value.
	     */
	    INTERNAL_ERROR_1 ("INTERNAL_ERROR_1"),
	    QUERY_TOO_LONG_COMPLEX_0 ("QUERY_TOO_LONG_COMPLEX_0"),
	    CONSTRAINT_VIOLATION_0 ("CONSTRAINT_VIOLATION_0"),
	    PROPERTY_VALUE_OUT_OF_RANGE_0 ("PROPERTY_VALUE_OUT_OF_RANGE_0"),
	    CHECKOUT_ID_IS_NULL_0 ("CHECKOUT_ID_IS_NULL_0"),
	    DELETE_NON_VERSION_SERIES_OBJECT_0 ("DELETE_NON_VERSION_SERIES_OBJECT_0"),
	    VERSIONING_ENABLED_FOR_STATE_NONE_2 ("VERSIONING_ENABLED_FOR_STATE_NONE_2"),
	    VERSIONING_DISABLED_FOR_STATE_OTHER_THAN_NONE_2 ("VERSIONING_DISABLED_FOR_STATE_OTHER_THAN_NONE_2"),
	    VERSIONING_DISABLED_ON_CHECKOUT_1 ("VERSIONING_DISABLED_ON_CHECKOUT_1"),
	    DELETE_NON_EMPTY_FOLDER_0 ("DELETE_NON_EMPTY_FOLDER_0"),
	    NON_FILEABLE_OBJECT_TYPE_CANT_HAVE_PARENTS_1 ("NON_FILEABLE_OBJECT_TYPE_CANT_HAVE_PARENTS_1"),
	    MISSING_REQUIRED_VALUE_0 ("MISSING_REQUIRED_VALUE_0"),
	    PROPERTY_READONLY_0 ("PROPERTY_READONLY_0"),
	    /**
	     * PROPERTY_READONLY_0 and PROPERTY_READONLY_1 are separate keys. The same holds for the _0
	     * and _1 pairs of PROPERTY_NOT_EXIST and DOCUMENT_NOT_CHECKED_OUT further down.
	     */
	    PROPERTY_READONLY_1 ("PROPERTY_READONLY_1"),
	    NO_CONTENT_STREAM_PRESENT_0 ("NO_CONTENT_STREAM_PRESENT_0"),
	    INVALID_CONTENT_ELEMENT_1 ("INVALID_CONTENT_ELEMENT_1"),
	    PROPERTY_NOT_EXIST_0 ("PROPERTY_NOT_EXIST_0"),
	    PROPERTY_NOT_EXIST_1 ("PROPERTY_NOT_EXIST_1"),
	    FILTER_NOT_VALID_0 ("FILTER_NOT_VALID_0"),
	    INVALID_FILTER_CHARACTER_1 ("INVALID_FILTER_CHARACTER_1"),
	    STREAM_NOT_SUPPORTED_0 ("STREAM_NOT_SUPPORTED_0"),
	    STORAGE_ERROR_0 ("STORAGE_ERROR_0"),
	    CONTENT_ALREADY_EXISTS_0 ("CONTENT_ALREADY_EXISTS_0"),
	    CONTENT_STREAM_EXISTS_1 ("CONTENT_STREAM_EXISTS_1"),
	    VERSIONING_ERROR_0 ("VERSIONING_ERROR_0"),
	    DOCUMENT_NOT_CHECKED_OUT_0 ("DOCUMENT_NOT_CHECKED_OUT_0"),
	    DOCUMENT_NOT_CHECKED_OUT_1 ("DOCUMENT_NOT_CHECKED_OUT_1"),
	    DOCUMENT_ALREADY_CHECKED_OUT_1 ("DOCUMENT_ALREADY_CHECKED_OUT_1"),
	    CANNOT_CHECK_OUT_NON_CURRENT_DOCUMENT_1 ("CANNOT_CHECK_OUT_NON_CURRENT_DOCUMENT_1"),
	    DOCUMENT_NOT_CURRENT_VERSON_1 ("DOCUMENT_NOT_CURRENT_VERSON_1"),
	    MOVE_OBJECT_VERSIONING_ERROR_0 ("MOVE_OBJECT_VERSIONING_ERROR_0"),
	    UPDATE_CONFLICT_0 ("UPDATE_CONFLICT_0"),
	    NAME_CONSTRAINT_VIOLATION_0 ("NAME_CONSTRAINT_VIOLATION_0"),
	    /**
	     * EXPLANATION, ACTION, KEY and VALUE carry no trailing digit, yet follow the same rule as
	     * the rest: each string is exactly its identifier.
	     */
	    EXPLANATION ("EXPLANATION"),
	    ACTION ("ACTION"),
	    FAILED_TO_DELETE_IDS_0 ("FAILED_TO_DELETE_IDS_0"),
	    KEY ("KEY"),
	    VALUE ("VALUE"),
	    /**
	     * The INDEX_PAGE_ keys share this enum with the error-style keys above. Nothing in the
	     * type tells the groups apart, so code iterating values() receives all of them in
	     * declaration order.
	     */
	    INDEX_PAGE_TITLE ("INDEX_PAGE_TITLE"),
	    INDEX_PAGE_INTRO_1 ("INDEX_PAGE_INTRO_1"),
	    INDEX_PAGE_INTRO_3 ("INDEX_PAGE_INTRO_3"),
	    INDEX_PAGE_INTRO_4 ("INDEX_PAGE_INTRO_4"),
	    INDEX_PAGE_INTRO_5 ("INDEX_PAGE_INTRO_5"),
	    INDEX_PAGE_ABOUT_TITLE ("INDEX_PAGE_ABOUT_TITLE"),
	    INDEX_PAGE_ABOUT_1 ("INDEX_PAGE_ABOUT_1"),
	    INDEX_PAGE_ABOUT_2 ("INDEX_PAGE_ABOUT_2"),
	    INDEX_PAGE_ABOUT_2_VALUE ("INDEX_PAGE_ABOUT_2_VALUE"),
	    INDEX_PAGE_ABOUT_3 ("INDEX_PAGE_ABOUT_3"),
	    INDEX_PAGE_ABOUT_3_VALUE ("INDEX_PAGE_ABOUT_3_VALUE"),
	    INDEX_PAGE_ABOUT_4 ("INDEX_PAGE_ABOUT_4"),
	    INDEX_PAGE_BINDINGS_TITLE ("INDEX_PAGE_BINDINGS_TITLE"),
	    INDEX_PAGE_BINDINGS_1 ("INDEX_PAGE_BINDINGS_1"),
	    INDEX_PAGE_BINDINGS_REST_TITLE ("INDEX_PAGE_BINDINGS_REST_TITLE"),
	    INDEX_PAGE_BINDINGS_REST_2 ("INDEX_PAGE_BINDINGS_REST_2"),
	    INDEX_PAGE_BINDINGS_WEB_TITLE ("INDEX_PAGE_BINDINGS_WEB_TITLE"),
	    INDEX_PAGE_BINDINGS_WEB_1 ("INDEX_PAGE_BINDINGS_WEB_1"),
	    INDEX_PAGE_BINDINGS_2 ("INDEX_PAGE_BINDINGS_2"),
	    INDEX_PAGE_BINDINGS_REP_TITLE ("INDEX_PAGE_BINDINGS_REP_TITLE"),
	    INDEX_PAGE_BINDINGS_REP_1 ("INDEX_PAGE_BINDINGS_REP_1"),
	    INDEX_PAGE_BINDINGS_REP_2 ("INDEX_PAGE_BINDINGS_REP_2"),
	    INDEX_PAGE_BINDINGS_REP_3 ("INDEX_PAGE_BINDINGS_REP_3"),
	    INDEX_PAGE_REP_TABLE_HEADING_1 ("INDEX_PAGE_REP_TABLE_HEADING_1"),
	    INDEX_PAGE_REP_TABLE_HEADING_2 ("INDEX_PAGE_REP_TABLE_HEADING_2"),
	    INDEX_PAGE_REP_TABLE_HEADING_3 ("INDEX_PAGE_REP_TABLE_HEADING_3"),
	    INDEX_PAGE_REP_TABLE_1 ("INDEX_PAGE_REP_TABLE_1"),
	    INDEX_PAGE_REP_TABLE_2 ("INDEX_PAGE_REP_TABLE_2"),
	    ENVIRONMENT_VARIABLES ("ENVIRONMENT_VARIABLES"),
	    SYSTEM_PROPERTIES ("SYSTEM_PROPERTIES"),
	    CONFIGURATION ("CONFIGURATION"),
	    /**
	     * The semicolon after the last constant ends the constant list. A new key added at the end
	     * needs a comma here and the semicolon moved after the new entry.
	     */
	    LABEL_PRODUCT_NAME ("LABEL_PRODUCT_NAME");

        /**
         * Assigned only in the constructor. No shown code writes it anywhere else, and because
         * each enum constant is a single shared instance, every caller reads the same string for a
         * given constant.
         */
        private String id_;
        
        /**
         * Enum constructors are implicitly private, and this one runs once per constant when the
         * enum class is initialised. Every constant above passes a non-null string literal, so id_
         * is never null for the declared constants.
         */
        MessageIdEnum(String id) {
        	this.id_ = id;
        }        

        /**
         * Has package-private access, so only code in com.ibm.ecm.integration.common.nls can call
         * it. It returns the stored string, which equals name() for each constant as declared.
         */
        String getId(){
        	return id_;
        }
    }
    
	
}
