/*
 * Collects string constants for the CMIS server type: session and configuration keys, library
 * names, JSON error field names and a saved-query suffix, all inherited along with Constants by
 * any class that implements it.
 */
package com.ibm.ecm;

/**
 * Constants for CMIS servers.
 */
public interface CMISConstants extends Constants {

	static final String CMIS_SERVER_TYPE = "CMIS"; //$NON-NLS-1$

	static final String COPY_RIGHT_NOTICE = "Licensed Materials - Property of IBM (c ) Copyright IBM Corp. 1994, 2002, 2003.  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$

	static final String CMIS_SERVERS = "CMIS_servers"; //$NON-NLS-1$
	
	static final String OD_CURRENT_FOLDER = "od_current_folder"; //$NON-NLS-1$
	static final String OD_CONFIGS = "od_configs"; //$NON-NLS-1$

	static final String WORKSPACE_LIBRARY_NAME = "Workspace"; //$NON-NLS-1$
	static final String WORKSPACE_TEMPLATE_LIBRARY_NAME = "WorkspaceTemplates"; //$NON-NLS-1$

	static final String CMIS_SERVER = "CMIS_server"; //$NON-NLS-1$
	static final String CMIS_SESSION_LISTENER = "cmis_connection_listener"; //$NON-NLS-1$

	/**
	 * The four error keys come in pairs: a code with its message, and an extended code with its
	 * extended message.
	 */
	static final String JSON_ERROR_CODE = "errorCode"; //$NON-NLS-1$
	static final String JSON_ERROR_MESSAGE = "errorMessage"; //$NON-NLS-1$
	static final String JSON_EXT_ERROR_CODE = "extendedErrorCode"; //$NON-NLS-1$
	static final String JSON_EXT_ERROR_MESSAGE = "extendedErrorMessage"; //$NON-NLS-1$
	
	/**
	 * The value starts with an underscore, so joining it to "Claims" gives
	 * "Claims_cmisSearchTemplate".
	 */
	static final String CMIS_SAVED_QUERY_SUFFIX = "_cmisSearchTemplate"; //$NON-NLS-1$
}
