package com.ibm.ecm.cmis.app;

import org.oasis_open.docs.ns.cmis.restatom._200908.EnumLinkRelations;

/**
 * This interface defines the equates, supported mime types and such for the ECM-CMIS/ATOM implementation. Much of the
 * information in this file is ECM specific.
 */
public interface AppConstants extends MvcConstants {

	/* ###################################################################
	   Argument Equates
	   ################################################################### */

	/* ARG is an argument form the URL, could be a GET Parameter or a ResourceUri 
	   element */

	/* includeDocuments argument */
	static public final String ARG_INCLUDE_DOCUMENTS = "includeDocuments";

	/* LINK Rel equates that are common between these interfaces */
	static public final String	LINK_NEXT				= EnumLinkRelations.NEXT.value();
	/**
	 * The constant is named PREV, but its value comes from the enum's PREVIOUS entry. All four
	 * LINK_* values are the link relation strings that EnumLinkRelations.value() returns, not text
	 * kept here.
	 */
	static public final String	LINK_PREV				= EnumLinkRelations.PREVIOUS.value();
	static public final String	LINK_FIRST				= EnumLinkRelations.FIRST.value();
	static public final String	LINK_LAST				= EnumLinkRelations.LAST.value();

	/* CAPABILITY Equates */

	/** fulltextandstructured - for capabilityQuery */
	static public final String CAPABILITY_FULLTEXT_ALL = "fulltextandstructured";
	/** innerAndOuter - for capabilityJoin */
	static public final String CAPABILITY_JOIN_ALL = "innerAndOuter";
	
	/* Common Collection Entry Properties Equates */

	/** The ce property holding the Id */
	static public final String	CEPROP_ID				= "Id";

	/** The ce property holding the Name */
	static public final String	CEPROP_NAME				= "Name";

	/** The synthetic ce property holding the Folder Path */
	static public final String	CEPROP_FOLDER_NAME		= "FolderName";


	/* ###################################################################
	   Spec Defined Equates
	   ################################################################### */

	/** This collection is to provide the list of checked out documents. */
	static public final String	COLTITLE_CHECKEDOUT		= "Checkedout documents in the repository";
	/** This collection is the main entry point to the repository and is
	 * provided to allow a folder to be specified as a starting point. */
	static public final String	COLTITLE_CONTENT		= "Main folder of the repository";
	/** This collection is query capability. */
	static public final String	COLTITLE_QUERY			= "Submit queries";
	/** This collection is an index of the types in the repository. */
	static public final String	COLTITLE_TYPES			= "Types in the repository";
	/** This collection is to provide a list of unfiled documents. */
	static public final String	COLTITLE_UNFILED		= "Unfiled documents in the repository";

	// **********************************************************
	// **********************************************************
	// **********************************************************
	//
	// The following are within the "collection" tag
	// 1) They have the "id" element equate to a <something>URI
	// 2) <something>URI are in the SERVICE Collection tag
	//
	// **********************************************************
	// **********************************************************
	// **********************************************************
	/** This collection repersents the checked out documents. */
	static public final String	COLTYPE_CHECKEDOUT		= "checkedout";
	/** This collection is the main entry point to the repository and is
	 * provided to allow a folder to be specified as a starting point. */
	static public final String	COLTYPE_CONTENT			= "root";
	/** This collection is query capability. */
	static public final String	COLTYPE_QUERY			= "query";
	/** This collection is an index of the types in the repository. */
	static public final String	COLTYPE_TYPES			= "types";
	/** This collection is to provide a list of unfiled documents. */
	static public final String	COLTYPE_UNFILED			= "unfiled";

	//*************************************************************
	//*************************************************************
	//*************************************************************
	// SPEC
	//*************************************************************
	//*************************************************************
	//*************************************************************

	// content length
	static public final String HEADER_CONTENT_LENGTH = "Content-Length";

	/* Used by a response to indicate the mime type of the response page */
	static public final String	HEADER_CONTENT_TYPE			= "Content-Type";

	/* Used to indicate that a debug response may be appropriate */
	static public final String	HEADERS_CMIS_DEBUG			= "CMIS-debug";
	/* Used by a response to indicate that a WWW-Authenticate response may be
	 * appropriate */

	static public final String	HEADER_AUTHENTICATE		= "WWW-Authenticate";
	/* Used by a request to locate return the created resource */
	static public final String	HEADER_LOCATION			= "Location";

	/* Used by a request to locate return the created resource */
	static public final String	HEADER_CONTENTLOCATION	= "Content-Location";

	/* Slug header */
	static public final String	HEADER_SLUG				= "Slug";

	/* Used in a response to send the ETAG */
	static public final String	HEADER_ETAG				= "ETag";

	/* Used in GET requests for responses (Accepts a Charset type) */
	static public final String	HEADER_ACCEPT_CHARSET	= "Accept-Charset";

	/* Used in GET requests for responses (Accepts a specific mime type) */
	static public final String	HEADER_ACCEPT			= "Accept";

	/* Used in GET requests for responses to request a content download flag */
	static public final String	HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	
	/* used in GET and POST where charset is related to url */
	static public final String CONTENT_ENCODING_UTF8 = "utf-8";
	/**
	 * Charset names are written in lower case, the same form as CONTENT_ENCODING_UTF8 above.
	 */
	static public final String CONTENT_ENCODING_UTF16 = "utf-16";

	/* Special types */

	/** P8 cache data types */
	public static final String	P8CACHE_PROPERTYTYPE	= "_p-";

	/*
	 * Param is DSPREST "/id/[main]" Used to store the main object path
	 * (otherwise known as "id" in the other modules Note - this is a
	 * ResourceURI
	 */
	static public final String	PARAM_MAINBASEPATH		= "_basepath";
	/**
	 * Like _basepath and _property, these internal parameter names start with an underscore, so
	 * they cannot equal any of the CMIS argument names below, none of which does.
	 */
	static public final String	PARAM_MAINOBJECT		= "_main";
	static public final String	PARAM_MAINOBJECTTYPE	= "_type";

	// This parameter is a wrapper for service.propertyInfo"
	public static final String	PARAM_PROPERTY			= "_property";

	/*
	 * Standard list of default properties for entries *** Note - if changed,
	 * check buildCEProperties to ensure synthetic properties are appropriate
	 */
	public static final String	PROPERTIES_DEFAULT		= CEPROP_ID + " " + CEPROP_NAME;

	// This is a mapping of RestWebSvc types to atom type Ids
	static public final String[] TYPEMAP_RESTWS = { "Document:DOCUMENT_OBJECT_TYPE" //$NON-NLS-1$
		, "Folder:FOLDER_OBJECT_TYPE"//$NON-NLS-1$
		, "Relationship:RELATIONSHIP_OBJECT_TYPE"//$NON-NLS-1$
	};

	// This is the constant query to pull the list store search objects.
	static public final String SQL_LISTSTOREDQUERY = "SELECT * FROM StoredSearch"; //$NON-NLS-1$

	/* ###################################################################
	   URL Pattern Equates
	   ################################################################### */

	/* Allowed Actions supports the user who wants to know what actions are 
	   possible on a CRE/object */
	public static final String	URLP_ALLOWABLEACTIONS	= "/AllowableActions/";

	/* Allversions provides a list of references to all versions of the specified
	   CRE */
	public static final String	URLP_ALLVERSIONS		= "/Allversions/";

	/* checkedout provides access to the list of private working copies of CREs 
	   which are in checked out state */
	public static final String	URLP_CHECKEDOUT			= "/Checkedout";

	/* ContentChild is used to search for ContentElement entities and children of 
	   a CRE Transient, Live, Current or PWC */
	public static final String	URLP_CONTENTCHILD		= "/ContentFlat";

	/* ContentDesc is used to search for sub-tree ContentElement entities and 
	   directed descendants of a CRE Transient, Live, Current or PWC */
	public static final String	URLP_CONTENTDESC		= "/ContentTree";

	/* Content is used to retrieve ContentReferences */
	public static final String	URLP_CONTENTSINGLE		= "/Content";

	/* Used to retrieve the contentStream */
	public static final String	URLP_CONTENTSTREAM		= "/ContentStream";

	/* latestversion is used to retrieve 1 CRE known in its latest version */
	public static final String	URLP_LATESTVERSION		= "/LatestVersion/";

	/* parents provides a list of references to allversions of all CREs with 
	   cardinality compatible with the specified child CRE */
	public static final String	URLP_PARENTS			= "/Parents/";

	/* Folderparents provides the parents of a Folder object */
	public static final String	URLP_FOLDERPARENTS			= "/FolderParent";

	/* Query operations */
	public static final String	URLP_QUERY				= "/Query";

	/* Relationships is used to retrieve relationships */
	public static final String	URLP_RELATIONSHIPS		= "/Relationships/";

	/* Service Query */
	public static final String	URLP_SERVICE			= "/Service";

	/* TypeChild based on cmis://[host]:[port]/typeflat?id={typeid} */
	public static final String	URLP_TYPECHILD			= "/TypeFlat";

	/* TypeDesc based on The DescendantURI */
	public static final String	URLP_TYPEDESC			= "/TypeTree";

	/* Type based on the TypeURI */
	public static final String	URLP_TYPESINGLE			= "/Type";

	/* unfiled provides access to unfiled CREs */
	public static final String	URLP_UNFILED			= "/Unfiled";

	/* Version provides access to other versions of a CRE */
	public static final String	URLP_VERSION			= "/Version";

	// **************************************************************
	// **************************************************************
	// **************************************************************

	/* ###################################################################
	   Mime Types Supported
	   ################################################################### */

	/** CMIS Query */
	static public final String	MIMETYPE_QUERY				= "application/cmisquery+xml";

	/**
	 * used when you don't know if it is entry,feed, or service
	 */
	static public final String	MIMETYPE_ATOM				= "application/atom+xml";

	/** Entry */
	static public final String	MIMETYPE_ATOMENTRY			= "application/atom+xml;type=entry";

	/** Accept Feed values */
	static public final String	MIMETYPE_CMIS_ATOM_ACCEPT	= "application/cmisatom+xml";

	/** Allowable Actions */
	static public final String	MIMETYPE_ALLOWABLEACTIONS	= "application/cmisallowableactions+xml";

	/** Feed */
	static public final String	MIMETYPE_ATOMFEED			= "application/atom+xml;type=feed";

	/** Type */
	static public final String	MIMETYPE_TYPE				= "application/cmis+xml;type=type";

	/** Service */
	static public final String	MIMETYPE_APPSERVICE			= "application/atomsvc+xml";

	/** text/plain */
	static public final String	MIMETYPE_TEXT				= "text/plain";

	/** text/html */
	static public final String	MIMETYPE_HTML				= "text/html";

	/** CMIS Tree mime type **/
	static public final String MIMETYPE_CMISTREE			= "application/cmistree+xml";

	/** CMIS Access Control mime type **/
	static public final String MIMETYPE_CMISACL			 	= "application/cmisacl+xml";


	/*
	 * ###################################################################
	 * Helper Equates
	 * ###################################################################
	 */

	/** Base properties loaded for objects */
	public static final String[] LOAD_BASEPROPERTIES = { CEPROP_ID
		, "Containers"
		, "ClassDescription"
		, "Name"
		, "Creator"
		, "DateCreated"
		, "DateLastModified"
		, "Tail"
		, "IsCurrentVersion"
		, "VersionSeries"
		, "CurrentVersion"
		, "ContentElements"
		, "RetrievalName"
		, "ElementSequenceNumber"
		, "ContentSize"
		, "ContentType"
		// current version specific
		, "Id"
		, "PathName"
		, "FolderName"
		, "DocumentTitle"
		, "MajorVersionNumber"
		, "MinorVersionNumber"
		, "ReleasedVersion"
		, "Reservation"
		, "IsReserved"
		, "VersionStatus"
		, "ObjectStores"
		// objectstore
		, "SymbolicName"
		// version series
		, "Reservation"
		, "VersionStatus"
		, "UpdateSequenceNumber" };

	/**
	 * Synthetic property name. The leading underscore keeps it apart from every repository
	 * property name in LOAD_BASEPROPERTIES, none of which starts with one.
	 */
	public static final String SYNTHETICPROP_URI = "_uri";
	

	// CMIS specific 

	public static final String  URI_TEMP_Q = "q";
	/**
	 * These are the argument names as they appear in the request. CMISRequestInfo finds them by
	 * exact map key, so case matters: "maxItems" and "maxitems" are different arguments.
	 */
	public static final String  URI_TEMP_SEARCH_ALL_VERSIONS = "searchAllVersions";
	public static final String  URI_TEMP_MAX_ITEMS = "maxItems";
	/**
	 * Both this value and the NextCookie checkpoint are handed to CMISPagingInfo together.
	 */
	public static final String  URI_TEMP_SKIP_COUNT = "skipCount";
	public static final String  URI_TEMP_INCLUDE_ALLOWABLE_ACTIONS = "includeAllowableActions";
	public static final String  URI_TEMP_INCLUDE_RELATIONSHIPS = "includeRelationships";
	public static final String  URI_TEMP_INCLUDE_RENDITIONS = "includeRenditions";
	public static final String  URI_TEMP_PATH = "path";
	/**
	 * This is an operation name, not a template argument, even though it sits among them.
	 */
	public static final String  URI_QUERY_BY_POST = "QueryByPOST";
	/**
	 * CMISRequestInfo.getChangeToken reads this as a plain string, with no parsing or default.
	 */
	public static final String  URI_TEMP_CHANGE_TOKEN = "changeToken";
	public static final String  CONTENT_STREAM_ID = "streamId";
		
	/**
	 * The supported CMIS specification version, held as text rather than a number.
	 */
	public static final String  CMIS_VERSIONSUPPORTED = "1.0"; 
	/**
	 * Request parameter that carries the next-page checkpoint as Base64 text. getPagingInfo
	 * decodes it to bytes before building CMISPagingInfo.
	 */
	public static final String  NEXT_PAGING_COOKIE_NAME = "NextCookie";
	/**
	 * This is read only when NextCookie is present. Otherwise the iterator type stays null.
	 */
	public static final String  NEXT_PAGING_COOKIE_FOLDER_CHILDREN_TYPE_NAME = "children"; // used for specifying the type of the iterator used. this is passed when using the NEXT_PAGING_COOKIE_NAME as a parameter.
	
	// p8 specific
	public static final String  INCLUDE_SUBCLASS_PROPERTIES = "includeSubclassProperties";
	/**
	 * get_PropertyDefWhereClause reads this argument and passes its text through unparsed. When it
	 * is absent the result is null.
	 */
	public static final String  PROPERTY_DEFINITION_FILTER_CLAUSE = "where";
	/**
	 * This is a bean name, not a request argument.
	 */
	public static final String  BEAN_NAME_FEED_RENDERER = "feedrenderer";
	
	/**
	 * The trailing slash lets an object path be appended directly. For example, "/ContentFlat/" +
	 * "a/b" gives "/ContentFlat/a/b".
	 */
	public static final String RESOURCE_URI_CONTENT_FLAT = "/ContentFlat/";
	public static final String RESOURCE_URI_UNFILED = "/Unfiled/";
	/**
	 * The bracketed part is a placeholder for the object path and is not meant to be matched
	 * literally.
	 */
	public static final String RESOURCE_URI_PATTERN_CONTENT_FLAT = "/ContentFlat/[path_to_object]";
	/**
	 * Unlike RESOURCE_URI_UNFILED, this pattern has no trailing slash, so the two strings are not
	 * interchangeable in comparisons.
	 */
	public static final String RESOURCE_URI_PATTERN_UNFILED = "/Unfiled";

	// init value for depth param
	public static final int    DEFAULT_DEPTH = 2;
	
	// file name extension property
	public static final String CHEMISTRY_FILENAME = "chemistry:filename"; 

}
