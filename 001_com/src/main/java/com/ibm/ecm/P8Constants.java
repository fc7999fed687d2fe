/*
 * Declares constants in one interface: a server type token, a long notice text, session and
 * listener key names, JSON error field names, a MIME type, and names plus a schema version for
 * stored searches. Every field is an implicit public static final compile-time constant. Users
 * therefore get a copy at compile time and must be recompiled when a value changes. Extending
 * Constants lets an implementer reach both sets through one type.
 */
package com.ibm.ecm;

public interface P8Constants extends Constants {
	/***************************************************************
	 * 
	 * P8 Specific Constants
	 * 
	 ***************************************************************/
	public static final  String P8_SERVER_TYPE = "p8";

	/***************************************************************
	 * 
	 * Copyright Notices
	 * 
	 ***************************************************************/
	public static final  String COPY_RIGHT_NOTICE = "Licensed Materials - Property of Examplesoft "
		+ "Examplesoft Content Manager for Multiplatforms V8.2 (program number 5724-B19) (c ) Copyright "
		+ "Examplesoft Corp. 1994, 2002, 2003.  All Rights Reserved. US Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corporation";
	
	/***************************************************************
	 * 
	 * Session Data
	 * 
	 ***************************************************************/

	public static final  String P8_SERVERS = "p8_servers";

	public static final  String P8_PROCESS_STEPS = "p8_process_steps";

	public static final  String P8_PROCESS_WORKFLOWS = "p8_process_workflows";

	public static final  String P8_PROCESS_WORKFLOW_COLLECTIONS = "p8_process_workflow_collections";

	/**
	 * The two OD_ keys sit in the session data block beside the P8_ keys and use the same
	 * lowercase snake_case form for their values.
	 */
	public static final  String OD_CURRENT_FOLDER = "od_current_folder";

	public static final  String OD_CONFIGS = "od_configs";
	
	public static final String Qkr_LIBRARY_NAME = "QuickrLibrary";
	public static final String WORKSPACE_LIBRARY_NAME = "Workspace";
	public static final String WORKSPACE_TEMPLATE_LIBRARY_NAME = "WorkspaceTemplates";

	/************************************************************************************************************
	 * 
	 * For Listeners
	 * 
	 ************************************************************************************************************/
	public static final String P8_SERVER = "p8_server";
	
	/**
	 * The value says connection where the constant name says session, so a lookup must use the
	 * value shown, not one built from the name.
	 */
	public static final String P8_SESSION_LISTENER = "p8_connection_listener";
	
	/***************************************************************
	 * 
	 * P8 JSON
	 * 
	 ***************************************************************/
    public static final String JSON_ERROR_CODE = "errorCode";
    /**
     * With JSON_ERROR_CODE above, these give four separate keys: a plain code and message, and an
     * extended code and message.
     */
    public static final String JSON_ERROR_MESSAGE = "errorMessage";
    public static final String JSON_EXT_ERROR_CODE = "extendedErrorCode";
    public static final String JSON_EXT_ERROR_MESSAGE = "extendedErrorMessage";
    
	/***************************************************************
	 * 
	 * MimeType Constants
	 * 
	 ***************************************************************/
    public static final String MIME_TYPE_FILENET_APPLICATION_EXTERNAL = "application/x-filenet-external";
    
    /***************************************************************
	 * 
	 * Stored Search Constants
	 * 
	 ***************************************************************/
    public static final String STORED_SEARCH_APPLICATION_NAME = "Navigator";
    /**
     * This is the only int among these constants. As a compile-time constant it is inlined into
     * callers just like the strings.
     */
    public static final int STORED_SEARCH_PRODUCT_SCHEMA_VERSION = 3;
	
	public static final String STORED_SEARCH = "StoredSearch";
	
	public static final String ICN_SEARCH = "IcnSearch";
    public static final String COMPONENT_RELATIONSHIP = "ComponentRelationship";
    public static final String ENTRY_TEMPLATE = "EntryTemplate";
    public static final String RECORD_ENTRY_TEMPLATE = "RecordsTemplate";
	public static final String PRINCIPAL_CATEGORY = "PrincipalCategory";
}
