/*
 * Gathers the string keys and numeric codes shared by the task manager's components as fields of
 * an interface, so each is implicitly public, static and final. Because every value is a
 * compile-time constant, the compiler copies it into each class that reads it, and changing a
 * value here requires recompiling those classes. Strings name cookies, JNDI resources, context
 * parameters, request parameters, operation codes and the keys of returned maps. Longs encode task
 * modes, task and batch states, error codes and durations in milliseconds. Several groups reuse
 * the same string under different constant names, so the key that reaches a caller depends only on
 * the string.
 */
package com.ibm.ecm.task;

/**
 * Constants.java
 * Purpose: hold any static constants used across the components. 
 *
 */
public interface Constants
{
	/**
	 * The two token names differ only by the trailing digit, so a prefix or startsWith match on
	 * LtpaToken would also accept LtpaToken2, while an equals comparison tells them apart.
	 */
	public static final String LtpaToken  = "LtpaToken";   //$NON-NLS-1$
	public static final String LtpaToken2 = "LtpaToken2";  //$NON-NLS-1$

    // Following are common constants that would be useful in coding
	public static final long WAIT_3_MINUTES   = 180000L;   // 3 * 60 * 1000 milli-seconds
	/**
	 * Durations in this block are long milliseconds and exact multiples of 1000, so dividing by
	 * ONE_SECONDS gives whole seconds, for example 15000 / 1000 = 15.
	 */
	public static final long ONE_SECONDS	  = 1000L;     // 1 * 1000 milli-seconds
    public static final long FIVE_SECONDS     = 5000L;     // 5 * 1000 milli-seconds
    public static final long TEN_SECONDS      = 10000L;    // 10 * 1000 milli-seconds
    public static final long FIFTEEN_SECONDS  = 15000L;    // 15 * 1000 milli-seconds
    public static final long TWENTY_SECONDS   = 20000L;    // 20 * 1000 milli-seconds
    public static final long THIRTY_SECONDS   = 30000L;    // 30 * 1000 milli-seconds
	
    public static final String DefaultTaskLoggerName = "ECMTaskManagerApplication";
    /**
     * Holds the same value as PERSISTENCE_UNIT, so the two must change together, or code using one
     * would open a different unit than code using the other.
     */
    public static final String JPA_Persistant_Unit_Name = "ECMTaskManagerTask"; //Hardcoded persistence unit name
    /**
     * Names under java:comp/env resolve in the component's own naming environment and need a
     * matching resource reference in the deployment; ResourcesLocator looks up the timer and work
     * manager names it reads from ContextParams, not these constants.
     */
    public static final String JNDI_SCHEDULER_EJB = "java:comp/env/ejb/Scheduler";
    public static final String JNDI_CommonJ_Timer_Manager = "java:comp/env/tm/CNTimerManager";
    public static final String JNDI_CommonJ_Work_Manager = "java:comp/env/wm/CNTaskManager";
    /**
     * ResourcesLocator keeps two separate factory caches, so a factory for this unit and one for
     * PERSISTENCE_UNIT can be open at the same time.
     */
    public static final String OLD_PERSISTENCE_UNIT = "NexusTask";    //Name of the old persistence unit
    public static final String PERSISTENCE_UNIT       = "ECMTaskManagerTask"; //Name of the persistence unit

    /**
     * Unlike the names above, this one has no java:comp/env/ prefix, so it resolves relative to
     * whatever context the lookup starts from.
     */
    public static final String JNDI_Mail_Session_Name="mail/CNMailSession"; //Name of the mail session.
    
    public static final String PROPS_url       = "url";
    public static final String PROPS_userId    = "userId";
    public static final String PROPS_password  = "password";
	
	/**
	 * A check by role name compares the exact string, case included, so these must match the role
	 * names declared for the application.
	 */
	public static final String SECURITY_ROLE_TASKADMINS  = "TaskAdmins"; //Name of role granted all Task operations
	public static final String SECURITY_ROLE_TASKUSERS   = "TaskUsers"; //Name of role granted to Task execution 
	public static final String SECURITY_ROLE_AUDITADMINS = "TaskAuditors";

	/**
	 * Both paths start with a slash so they can be appended to a base URL that has no trailing
	 * slash; a base ending in "/" would give a double slash.
	 */
	public static final String CONTEXT_TASK  = "/tasks";  //scope the tasks under api
	public static final String CONTEXT_AUDIT = "/audits"; //scope the audits under api
	
	/**
	 * Standard EclipseLink persistence property key; the value passed under it names the server
	 * platform, and this constant supplies only the key.
	 */
	public static final String ECLIPSELINK_PROP_SERVER = "eclipselink.target-server";
	
	//Values coming from the context
	public static final String CONTEXT_PARAM_CONFIG_PATH            = "taskManager_config_properties_path";
	/**
	 * If these keys are read with ServletContext.getInitParameter, an absent or misspelled key
	 * returns null rather than failing, so the spelling here must match the deployment exactly.
	 */
	public static final String CONTEXT_PARAM_BASE_URL                = "taskManager_base_URL";
	public static final String CONTEXT_PARAM_LOG_DIRECTORY          = "logfile_directory";
	public static final String CONTEXT_PARAM_LOG_LEVEL              = "taskManager_default_log_level";
	public static final String CONTEXT_PARAM_HEARTBEAT_MON          = "enable_heartbeat_monitoring";
	public static final String CONTEXT_PARAM_SCHEMA_NAME            = "database_schema_name";
	public static final String CONTEXT_PARAM_ADMIN_USER             = "taskManager_admin_user";
	/**
	 * ContextParams keeps the administrator password as a plain String field with a getter and
	 * setter.
	 */
	public static final String CONTEXT_PARAM_ADMIN_PASSWORD         = "taskManager_admin_password";
	public static final String CONTEXT_PARAM_DATABASE_JDBC_JNDI     = "database_jdbc_jndi";
	public static final String CONTEXT_PARAM_MAIL_SESSION_JNDI      = "mail_session_jndi";
	public static final String CONTEXT_PARAM_TIMER_MANANGER         = "commonJ_timer_manager";
	public static final String CONTEXT_PARAM_WORK_MANAGER           = "commonJ_work_manager";
	public static final String CONTEXT_PARAM_PERSISTENCE            = "persistence_unit";
    public static final String CONTEXT_PARAM_TASK_MANAGER_ENABLED     = "taskManager_enabled";

	/**
	 * Several request parameter names share their string with property keys below: PARAM_ID and
	 * ID_PROP are both "id", PARAM_NAME and NAME_PROP are both "name", and PARAM_DESCRIPTION and
	 * DESCRIPTION_PROP are both "description".
	 */
	public static final String PARAM_ID               = "id";
	public static final String PARAM_NAME             = "name";
	/**
	 * "pwd" differs from PROPS_password, which is "password", so the two keys are not
	 * interchangeable.
	 */
	public static final String PARAM_PWD              = "pwd";
	public static final String PARAM_DESCRIPTION      = "description";
	public static final String PARAM_USERS            = "users";
	public static final String PARAM_NOTIFY_USERS     = "notifyUsers";
	public static final String PARAM_TASK_NAME        = "taskName"; 
	public static final String PARAM_TASK_DESCR       = "taskDescription";   
	public static final String PARAM_BASE_CLASS_PATH  = "basePath";
	public static final String PARAM_DYNAMIC_QUERY    = "dynQuery";
	public static final String PARAM_DYNAMIC_WHERE    = "where";
	public static final String PARAM_DYNAMIC_ORDERBY  = "orderBy";
	public static final String PARAM_HANDLER_CLASS_NAME = "handlerClassName";	
	/**
	 * "logLevel" also equals LOG_LEVEL_PROP, and PARAM_NOTIFY_INFO equals NOTIFY_INFO_PROP.
	 */
	public static final String PARAM_LOG_LEVEL        = "logLevel"; 
	public static final String PARAM_NOTIFY_INFO      = "notifyInfo";
	public static final String PARAM_TASKERR_ID       = "taskErrID";
	public static final String PARAM_TASKERR_MSG      = "taskErrMsg";
	/**
	 * "autoResume" differs from AUTO_RESTART_PROP, which is "autoRestart".
	 */
	public static final String PARAM_AUTO_RESUME      = "autoResume";
	
	/**
	 * "taskID" with a capital D differs from TASK_ID_PROP, which is "taskId"; keys are
	 * case-sensitive, so a request parameter and a returned property for the same id use different
	 * spellings.
	 */
	public static final String PARAM_TASK_ID          = "taskID";
	public static final String PARAM_ERROR            = "error";
	/**
	 * Same string as TASK_MODE_PROP.
	 */
	public static final String PARAM_MODE             = "taskMode";
	public static final String PARAM_START_DATE_TIME  = "startDateTime";
	public static final String PARAM_END_DATE_TIME    = "endDateTime";
	/**
	 * "period" differs from TASK_REPEAT_PERIOD_PROP, which is "repeatCycle".
	 */
	public static final String PARAM_TASK_REPEAT_PERIOD = "period";
	public static final String PARAM_PAGE_NUMBER      = "pageNumber";
	public static final String PARAM_PAGE_SIZE        = "pageSize";
	/**
	 * PARAM_STATUS and PARAM_TASK_STATUS are distinct keys; "taskStatus" equals TASK_STATUS_PROP
	 * and "status" equals STATUS_PROP.
	 */
	public static final String PARAM_STATUS           = "status";
	public static final String PARAM_TASK_STATUS      = "taskStatus";
	public static final String PARAM_CREATED_BY       = "createdBy";
	public static final String PARAM_RECURRING_TASKS_FLAG  = "recurringTaskOnlyFlag";
	public static final String PARAM_PARENT                = "parent";
	public static final String PARAM_DELETE_BATCHES_FLAG   = "deleteBatchFlag";
	public static final String PARAM_DELETE_ERRORS_FLAG    = "deleteErrorFlag";
	public static final String PARAM_BATCHES_DETAILS_FLAG  = "batchesDetails";
	public static final String PARAM_ERRORS_DETAILS_FLAG   = "errorsDetails";
	public static final String PARAM_OPCODE                = "operation";
	public static final String PARAM_NORMAL_RESCHEDULE     = "normalReschedule";
	public static final String PARAM_ABNORMAL_RESTART      = "abnormalRestart";
	public static final String PARAM_TASKREQUEST_INFO      = "taskRequestInfo";
	/**
	 * Same string as TIMER_PROP.
	 */
	public static final String PARAM_TIMER_HANDLE          = "timerHandle";

	/**
	 * Operation names are case-sensitive strings, and some values differ from their constant
	 * names; for example OPCODE_RESET_TIMERHANDLE is "resetTimer", so the value, not the name, is
	 * what must be sent.
	 */
	public static final String OPCODE_ADD_TASK_ERROR       = "addTaskError";
	public static final String OPCODE_PAUSE                = "pause";
	public static final String OPCODE_RESUME               = "resume";
	public static final String OPCODE_RESET_TIMERHANDLE    = "resetTimer";
	public static final String OPCODE_EXECUTE_NOW          = "executeNow";
	public static final String OPCODE_SET_LOG_LEVEL        = "setLogLevel";
	public static final String OPCODE_SET_NOTIFY_INFO      = "setNotifyInfo";
	public static final String OPCODE_CANCEL_TIMER         = "cancelTimer";
	public static final String OPCODE_CHECK_TIMER          = "checkTimer";
	
	public static final String PARAM_FETCH_FULL_INFO       = "fetchFullInfo";
	public static final String PARAM_TASK_FILTER           = "taskFilter";
	/**
	 * NONE is -1, outside the 0 and 1 used by SINGLE and RECURRING, which equal TASK_SINGLE and
	 * TASK_RECURRING below.
	 */
	public static final long	 TASK_FILTER_NONE		  	   = -1;	
	public static final long 	 TASK_FILTER_SINGLE        = 0;
	public static final long 	 TASK_FILTER_RECURRING     = 1;
		
	/**
	 * The stacktrace key differs from ERRORSTACK, which is "errorStack".
	 */
	public static final String REST_RESPONSE_CONTENT = "content";   //$NON-NLS-1$
	public static final String REST_RESPONSE_RESULT  = "result";   //$NON-NLS-1$
	public static final String REST_RESPONSE_STACKTRACE  = "stacktrace";   //$NON-NLS-1$

	//Entity fields and enumeration values
	public static final long TASK_SINGLE_ACTION      =     0;
	/**
	 * Mode codes come in pairs with equal values: TASK_SINGLE_ACTION and TASK_SINGLE are both 0,
	 * and TASK_INTERVAL_ACTION and TASK_RECURRING are both 1, so comparing a value cannot tell
	 * which name of a pair was meant.
	 */
	public static final long TASK_SINGLE             =     0;
	public static final long TASK_INTERVAL_ACTION    =     1;
	public static final long TASK_RECURRING          =     1;
	/**
	 * No constant here takes 2 or 3; the calendar mode is 4.
	 */
	public static final long TASK_CALENDAR_ACTION    =     4; 
	
	/**
	 * These keys name the second through year fields plus a time zone, the parts of a
	 * calendar-style schedule.
	 */
	public static final String PARAM_SCHEDULE_SECOND = "second";
	public static final String PARAM_SCHEDULE_MINUTE = "minute";
	public static final String PARAM_SCHEDULE_HOUR = "hour";
	public static final String PARAM_SCHEDULE_DAYOFWEEK = "dayOfWeek";
	public static final String PARAM_SCHEDULE_DAYOFMONTH = "dayOfMonth";
	public static final String PARAM_SCHEDULE_MONTH = "month";
	public static final String PARAM_SCHEDULE_YEAR = "year";
	public static final String PARAM_SCHEDULE_TIMEZONE = "timezone";
	
	/**
	 * Each task state from INIT to SCHEDULED is a distinct power of two (2, 4, 8, 16, 32, 64, 128,
	 * 256), so each occupies its own bit of the long.
	 */
	public static final long TASK_STATUS_INIT        =     2; //Status of a task when initialized   	
	public static final long TASK_STATUS_PENDING     =     4; //Task pending
	public static final long TASK_STATUS_PAUSING     =     8; //Pause task after the current iteration is complete
	public static final long TASK_STATUS_STARTED     =    16; //Task started
	public static final long TASK_STATUS_COMPLETED   =    32; // Success Completed
	public static final long TASK_STATUS_PAUSED      =    64; // Task paused on user request after current iteration
	public static final long TASK_STATUS_FAILED      =   128; // Task failed (with errors possibly also)
	public static final long TASK_STATUS_SCHEDULED   =   256; // If in Deferred or Schedule modes. 
	/**
	 * 11 is not a power of two; in binary it is 1011, so it shares bits with PAUSING (8) and INIT
	 * (2).
	 */
	public static final long TASK_STATUS_NULL        =    11; // Task Status is Null 

	/**
	 * Batch states are consecutive values from 0 to 5, plain enumeration values rather than
	 * separate bits like the task states.
	 */
	public static final long BATCH_STATUS_INIT       =     0; // Batch is initialized
	public static final long BATCH_STATUS_PROCESSING =     1; // Batch is being executed 
	public static final long BATCH_STATUS_FAIL       =     2; // All items of batch have failed
	public static final long BATCH_STATUS_COMPLETED  =     3; // All items of batch successfully processed
	public static final long BATCH_STATUS_PARTIAL_SUCCESS = 4; // Some items of batch have failed
	public static final long BATCH_STATUS_PAUSED     =     5; // Batch is paused (pausing)
	
	/**
	 * Error codes run consecutively from NO_ERROR, 0, up to 10, so the next free value is 11.
	 */
	public static final long NO_ERROR = 0;
	public static final long ERROR_TASK_PROCESSING_UNKNOWN = 1;     // Error caught from task processing
	public static final long ERROR_BATCH_PROCESSING_UNKNOWN = 2;    //Error caught from batch processing
	public static final long ERROR_TASK_MISSINF_HANDLERCLASS = 3;
	public static final long ERROR_TASK_INVALID_REQUEST_INFO = 4;
	public static final long ERROR_TASK_MISSING_CLASSPATH = 5;
	public static final long ERROR_TASK_INVALID_CLASSPATH = 6;
	public static final long ERROR_SERVER_ABNORMALLY_TERMINATED = 7;
	public static final long ERROR_TASK_NAME_REQUIRED = 8;
	public static final long ERROR_TASK_DESCR_REQUIRED = 9;
	public static final long ERROR_TASK_INCORRECT_TASKMODE_VALUE = 10;
	
	/**
	 * 20000 ms equals TWENTY_SECONDS but is declared separately, so changing one does not change
	 * the other.
	 */
	public static final long DEFAULT_TASK_CHECK_WAIT_TIME = 20000;
	/**
	 * 60000 = 60 * ONE_SECONDS, one minute in milliseconds.
	 */
	public static final long MINIMUM_PERIOD          = 60000;      // Minimum period possible for recurring tasks is 1 min 
	/**
	 * Declared as an int, unlike the long codes around it; the shown code does not state the unit
	 * of the length.
	 */
	public static final int  MAX_ERROR_MESSAGE_LENGTH = 1024;
	
	/**
	 * This int code is separate from the long ERROR_* values above; the two sets do not share a
	 * numbering.
	 */
	public static final int                  ERRCODE_USER_ERROR = 502;
    /**
     * ERROR_PROP, ERROR_TYPE_ERROR and PARAM_ERROR all hold "error"; ERRORTYPE is a key, and the
     * ERROR_TYPE_* strings are the values that go with it.
     */
    public static final String               ERROR_PROP = "error";
    public static final String               ERROR_TYPE_ERROR="error";
    public static final String               ERROR_TYPE_INFO="info";
    public static final String               ERROR_TYPE_TIMEOUT="timeout";
    public static final String               ERROR_TYPE_WARN="warn";
    /**
     * Same string as ERRORCODE_PROP below.
     */
    public static final String               ERRORCODE="errorCode";
    public static final String               ERRORMESSAGE="errorMessage";
    public static final String               ERRORSTACK="errorStack";
    public static final String               ERRORTYPE="errorType";
    public static final String               SUCCESSMESSAGE="successMessage";

    // map property (task log) field names
    public static final String               ID_PROP="id";
    /**
     * TASK_ID_PROP is "taskId", while the request parameter PARAM_TASK_ID is "taskID".
     */
    public static final String               TASK_ID_PROP="taskId";
    public static final String               TASK_EXREC_ID_PROP = "taskExecutionRecordId";
    public static final String               SERVER_ID_PROP="serverId";
    public static final String               SERVER_NAME_PORT_PROP="serverNamePort";

    public static final String               PARENT_ID_PROP="parentId";
    public static final String               AUDIT_ID_PROP="auditId";
    public static final String               TASK_MODE_PROP="taskMode";
    public static final String               OPERATION_IGNORED_PROP="ignored";
    public static final String               EVENT_ACTION_PROP="eventAction";
    public static final String               EVENT_TYPE_PROP="eventType";
    public static final String               EVENT_DATE_PROP="eventDate";
    public static final String               ORIGINATOR_PROP="originator";
    public static final String               EVENT_INFO_PROP="eventInfo";
    /**
     * "repeatCycle" differs from the request parameter "period" that carries the repeat period.
     */
    public static final String               TASK_REPEAT_PERIOD_PROP="repeatCycle";
    public static final String               TASK_HARD_STOPTIME_PROP = "hardStopTime";
    public static final String               REQUESTOR_NAME_PROP="requestor";
    public static final String               TASK_PARENT_PROP="taskParent";
    public static final String               TASK_STATUS_PROP="taskStatus";
    public static final String               PAUSED_PROP="paused";
    public static final String               BATCH_ID_PROP="batchId";
    public static final String               ERROR_ID_PROP="errorId";
    public static final String               NUM_ITEMS_DELETED_PROP="numItemsDeleted";
    public static final String               TEXT_PROP="text";
    public static final String               TOTAL_COUNT_PROP="totalCount";
    public static final String               TYPE_PROP="type";
    public static final String               NAME_PROP="name";
    public static final String               PORT_PROP="port";
    public static final String               SCHEME_PROP="scheme";
    public static final String               PROCESSID_PROP="processID";
    public static final String               DESCRIPTION_PROP="description";
    public static final String               MESSAGE_PROP="message";
    /**
     * "created" and CREATED_BY_PROP's "createdBy" are distinct keys.
     */
    public static final String               CREATED_TS_PROP="created";
    public static final String               ERRORCODE_PROP="errorCode";
    public static final String               HANDLER_CLASS_PROP="handlerClass";
    public static final String               TASK_REQ_PROP = "taskRequest";
    public static final String               FAILED="failed";
    public static final String               CREATED_BY_PROP="createdBy";
    public static final String               AUTO_RESTART_PROP="autoRestart";
    public static final String               TIMER_PROP="timerHandle";
    public static final String               LOG_LEVEL_PROP="logLevel";
    public static final String               NOTIFY_INFO_PROP="notifyInfo";
    public static final String               SUCCESS="success";
    public static final String               URI="uri";
    public static final String               STATUS_PROP="status";
    public static final String               ERRORS_PROP="errors";
    public static final String               BATCHES_PROP="batches";
    public static final String               LASTACC_TIME_PROP="lastAccTime";
    public static final String               START_TIME_PROP="startTime";
    public static final String               STOP_TIME_PROP="stopTime";
    public static final String               SUCCESS_COUNT_PROP="successCount";
    public static final String               ERROR_COUNT_PROP="errorCount";
    public static final String               TASK_EXECUTION_INFO_PROP="taskExecutionInfo";
    public static final String               BATCH_DATA_PROP="batchData";
    /**
     * The three keys in this group are not prefixed by any other key here.
     */
    public static final String 				 SEQUENCE_ID_PROP = "seqId";
    public static final String 				 NUMBER_RECS_PROP = "numRecs";
    public static final String				 DATE_PROP = "date";
    
    
    /**
     * The three flag keys parallel the three SECURITY_ROLE_* names, one per role.
     */
    public static final String               IS_TASKUSER_PROP="isTaskUser";
    public static final String               IS_TASKADMIN_PROP="isTaskAdmin";
    public static final String               IS_TASKAUDITOR_PROP="isTaskAuditor";
    
    //LogLevels
    public static final String LOG_LEVEL_SEVERE  = "SEVERE";
    /**
     * The names match java.util.logging.Level constants, ordered from SEVERE down to FINEST, so
     * Level.parse accepts each one; ContextParams stores its level as a Level.
     */
    public static final String LOG_LEVEL_WARNING = "WARNING";
    public static final String LOG_LEVEL_INFO    = "INFO";
    public static final String LOG_LEVEL_CONFIG  = "CONFIG";
    public static final String LOG_LEVEL_FINE    = "FINE";
    public static final String LOG_LEVEL_FINER   = "FINER";
    public static final String LOG_LEVEL_FINEST  = "FINEST";
	
	/**
	 * These two codes are ints, with 0 for partial and 1 for full.
	 */
	public static final int TASK_PARTIAL_INFO = 0;
	public static final int TASK_FULL_INFO = 1;
    
}
