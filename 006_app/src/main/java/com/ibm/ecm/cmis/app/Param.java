/*
 * Holds the names of request parameters as string constants, so request handling can read values
 * under one fixed spelling. The constants fall into CMIS arguments, CMIS Atom extension arguments,
 * FileNet extension arguments, and request-derived values under the "request." prefix. Acl.doPut,
 * for example, reads PARAM_ACL_PRAPAGATION to choose its ACL propagation mode. The class has no
 * methods and no state beyond these static finals.
 */
package com.ibm.ecm.cmis.app;

/**
 * list of all CMIS and HTTP url parameters
 */
public class Param {

	/**
	 * CMIS url parameters
	 **/
	public final static String PARAM_OBJECT_TYPE = "objectType";

	public final static String PARAM_OBJECT_ID = "objectId";

	public final static String PARAM_OBJECT_CLASS = "objectClass";
	
	public final static String PARAM_DATASOURCE = "dataSource";
		
	public final static String PARAM_RENDERER = "renderer";

	public final static String PARAM_ACTION = "action";

	public final static String PARAM_COLLECTION = "collection";

	public final static String PARAM_CONTENT_PATH = "contentPath";

	/**
	 * Spelling and case differ from one constant to the next (repositoryID, containmentname,
	 * objectpath), so each literal value must be used exactly as written.
	 */
	public final static String PARAM_REPOSITORY_ID = "repositoryID";

	public final static String PARAM_CONTAINMENTNAME = "containmentname";

	public final static String PARAM_OBJECTPATH = "objectpath";

	public final static String PARAM_CONTEXT = "context";

	public final static String PARAM_DEBUG_PATHBRANCH = "debug_pathbranch";

	/*
	 * Atom Extension ACS url parameters
	 */
	public final static String PARAM_ALL_VERSIONS = "allVersions";

	public final static String PARAM_CONTINUE_ON_FAILURE = "continueOnFailure";

	/*
	 * Filenet CMIS extension url parameters
	 */

	public final static String PARAM_P8CACHE = "_p8cache";

	/**
	 * Unlike the other values, this one ends in a hyphen, and the hyphen is part of the string.
	 */
	public final static String PARAM_PDATE = "_pdate-";


	/**
	 * HTTP url parameters
	 **/
	public final static String PARAM_REQUEST_QUERY_STRING = "request.querystring";

	/**
	 * The "request." prefix keeps these names apart from the CMIS argument names defined above.
	 */
	public final static String PARAM_REQUEST_PATH = "request.path";

	public final static String PARAM_REQUEST_CONTEXT_PATH = "request.contextpath";

	public final static String PARAM_REQUEST_SERVLET_PATH = "request.servletpath";

	public final static String PARAM_REQUEST_PROTOCOL = "request.protocol";

	public final static String PARAM_REQUEST_SERVER_NAME = "request.servername";

	public final static String PARAM_REQUEST_SERVER_PORT = "request.serverport";

	public final static String PARAM_REQUEST_METHOD = "request.method";

	public final static String PARAM_CHILD_TYPES = "childTypes";

	public final static String PARAM_LENGTH = "length";

	public final static String PARAM_THIS_VERSION = "thisVersion";

	public final static String PARAM_TYPES = "types";

	// content changes
	public final static String PARAM_CHANGE_LOG_TOKEN = "changeLogToken";

	// ACL propagation url paremeter
	public final static String PARAM_ACL_PRAPAGATION = "ACLPropagation";

	/**
	 * CMIS allowable actions parameters
	 **/
	public final static String PARAM_ONLY_BASIC_PERMISSIONS = "onlyBasicPermissions";

}
