/*
 * Defines fixed string keys and numeric logging levels for the CM server type. Every field is
 * implicitly public, static and final because it sits in an interface, and any class that
 * implements it inherits these names together with those of Constants.
 */
package com.ibm.ecm;

/**
 * Constants for CM servers.
 */
public interface CMConstants extends Constants {

	static final String CM_SERVER_TYPE = "cm";

	static final String PARM_CONFIG_INFO = "service_CM_configInfo"; //$NON-NLS-1$
	static final String CM_SERVERS = "cm_servers"; //$NON-NLS-1$
	static final String CM_SERVER = "cm_server"; //$NON-NLS-1$
	static final String CM_SESSION_LISTENER = "cm_session_listener"; //$NON-NLS-1$
	static final String CM_IS_RECORDSMANAGER_ENABLED = "cm_isRecordsManagerEnabled"; //$NON-NLS-1$

	/* Logging constants */
	public static final String LOG_LOGGER = "jwt_traceLog";
	public static final String LOG_LEVEL_CONFIG_STRING = "DKJWTLogLevel";
	public static final String LOG_METHOD_ENTRY = "Method Entry";
	public static final String LOG_METHOD_EXIT = "Method Exit";

	public static final String LOG_LEVEL_NAME = "WCLogLevel";
	/**
	 * This value is the same as the package name of these interfaces.
	 */
	public static final String LOG_LOGGER_NAME = "com.ibm.ecm";
	public static final String LOG_APPENDER_NAME = "wcAppender";
	public static final String LOG_TRACE_FILE_NAME = "wcLog.txt";

	/**
	 * The levels are ordered from 0 (disabled) to 4 (debug). LOG_METHOD_ENTRY_EXIT is an alias for
	 * debug (4) and LOG_WARNING is an alias for info (3), so warnings and info messages share one
	 * numeric level.
	 */
	public static final int LOG_DISABLE = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_PERF = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_METHOD_ENTRY_EXIT = LOG_DEBUG;


	public static final int LOG_WARNING = LOG_INFO;

	static final String CMCONNECTION = "cmconnection"; //$NON-NLS-1$
	
	static final String ORDER_BY_NAME_COLUMN = "!Name"; //$NON-NLS-1$
	
	static final String JSON_CONTENT_LIST_PRIV_ADDCONTENT = "privAddContent"; //$NON-NLS-1$
	static final String JSON_CONTENT_LIST_PRIV_CHANGECLASS = "privChangeClass"; //$NON-NLS-1$
	
	static final String SHARE_BOX_FILE_ID = "b";
	static final String SHARE_ORIGINIATOR = "o";
	static final String SHARE_ITEM_VERSION = "v";

}
