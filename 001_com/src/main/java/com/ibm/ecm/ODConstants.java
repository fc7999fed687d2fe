package com.ibm.ecm;

/**
 *Provides access to OD specific constants.
 */
public interface ODConstants
extends Constants
{
	/** Type of server. */
	public static final String OD_SERVER_TYPE = "od"; //$NON-NLS-1$
	
	static final String COPY_RIGHT_NOTICE = "Licensed Materials - Property of Acme Acme Content Manager for Multiplatforms V8.2 (program number 5724-B19) (c ) Copyright Acme 1994, 2002, 2003.  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme"; //$NON-NLS-1$
	
	public final static String OD_SERVERS = "od_servers"; //$NON-NLS-1$
	public final static String OD_CURRENT_FOLDER = "od_current_folder"; //$NON-NLS-1$
	public final static String OD_CONFIGS = "od_configs"; //$NON-NLS-1$
	public final static String OD_SERVER = "od_server"; //$NON-NLS-1$
	/**
	 * The constant is named for a session listener but its value says connection listener.
	 * Anything stored under it is keyed by that value.
	 */
	public final static String OD_SESSION_LISTENER = "od_connection_listener"; //$NON-NLS-1$
	
	/** error code field in JSON error result */
	public final static String JSON_ERROR_CODE = "errorCode"; //$NON-NLS-1$
	/** error message field in JSON error result */
	public final static String JSON_ERROR_MESSAGE = "errorMessage"; //$NON-NLS-1$
	/** extended error code field in JSON error result */
	public final static String JSON_EXT_ERROR_CODE = "extendedErrorCode"; //$NON-NLS-1$
	/** extended error message field in JSON error result */
	public final static String JSON_EXT_ERROR_MESSAGE = "extendedErrorMessage"; //$NON-NLS-1$	

	/** Parameter keys for OD repository config */
	public final static String PARM_SSL = "useSSL";
	public final static String PARM_KEYRING_DB_FILE = "keyringDBFile";
	public final static String PARM_KEYRING_STASH_FILE = "keyringStashFile";
	
	/**
	 * These omit public, but interface fields are always public static final. Their hyphenated,
	 * capitalised values must be matched exactly.
	 */
	static final String SEGMENT_COUNT			= "Segment-Count";
	static final String SEGMENT_PAGE_COUNT		= "Segment-Page-Count";
	static final String SEGMENT_LAST_PAGE_COUNT	= "Segment-Last-Page-Count";
}
