/*
 * Turns message keys into localized log text for the security configuration handlers and routes
 * that text to the logger held by the SecurityHandlerContext. Every detail, warn and err overload
 * follows the same path. It builds a Message from the key and any values, formats it for the
 * locale of the current FileNet UserContext, then passes the caller's Log and the text to the
 * matching level method of getSecurityConfigurationLogger(). The class keeps no state of its own,
 * so callers must pass in the same context the run uses. The key constants are plain strings
 * handed to Message unchanged.
 */
package com.ibm.casemgmt.intgimpl.secconfig;

import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.intgimpl.messages.Message;

import org.apache.commons.logging.Log;

/**
 * Message keys and logging helpers for security configuration. Messages with
 * parameters are skipped when any parameter is null.
 */
public final class SecurityLog {

	/**
	 * Private and empty, so the class holds only static members and cannot be instantiated.
	 */
	private SecurityLog() {
	}
	
	/**
	 * The shown handlers pass ADD_COMMENT_PRIVILEGE, ADD_DOCUMENT_PRIVILEGE,
	 * CONFIGURING_CREATE_CASE_PRIVILEGE and CONFIGURING_CREATE_DISCRETIONARY_TASK_PRIVILEGE with
	 * the case type name as their one value. They pass
	 * CONFIGURING_ROLES_PRIVILEGE_ON_DEPLOYED_SOLUTION_FOLDER with no value, so that line always
	 * logs.
	 */
	public static final String APPLY_SECURITY_BEGIN = "A0668I.CONFIGURE_SECURITY_BEGIN";
	public static final String APPLY_SECURITY_END = "A0669I.CONFIGURE_SECURITY_END";
	public static final String LOADING_PRIVILEGE_DEFINITIONS = "A0670I.LOADING_PRIVILEGE_DEFINITIONS";
	public static final String LOADING_ROLES = "A0671I.LOADING_ROLES";
	public static final String LOADING_SOLUTION_SETTINGS = "A0672I.LOADING_SOLUTION_SETTINGS";
	public static final String LOADING_CASE_TYPES_SETTINGS = "A0673I.LOADING_CASE_TYPES_SETTINGS";
	public static final String LOADING_ADMINISTRATORS_SETTINGS = "A0674I.LOADING_ADMINISTRATORS_SETTINGS";
	public static final String LOADING_PE_OPERATION_USER_SETTINGS = "A0675I.LOADING_PE_OPERATION_USER_SETTINGS";
	public static final String CONFIGURING_ROLES_PRIVILEGE_ON_DEPLOYED_SOLUTION_FOLDER = "A0676I.CONFIGURING_ROLES_PRIVILEGE_ON_DEPLOYED_SOLUTION_FOLDER";
	public static final String ADD_COMMENT_PRIVILEGE = "A0677I.ADD_COMMENT_PRIVILEGE";
	public static final String CONFIGURING_FULL_CONTROL_PRIVILEGE = "A0678I.CONFIGURING_FULL_CONTROL_PRIVILEGE";
	public static final String CONFIGURING_CREATE_CASE_PRIVILEGE = "A0679I.CONFIGURING_CREATE_CASE_PRIVILEGE";
	public static final String CONFIGURING_CREATE_DISCRETIONARY_TASK_PRIVILEGE = "A0680I.CONFIGURING_CREATE_DISCRETIONARY_TASK_PRIVILEGE";
	public static final String CONFIGURING_CREATE_DYNAMIC_TASK_PRIVILEGE = "A0681I.CONFIGURING_CREATE_DYNAMIC_TASK_PRIVILEGE";
	public static final String CONFIGURING_CREATE_SUBFOLDER_PRIVILEGE = "A0682I.CONFIGURING_CREATE_SUBFOLDER_PRIVILEGE";
	public static final String CONFIGURING_MANAGE_CASE_PRIVILEGE = "A0683I.CONFIGURING_MANAGE_CASE_PRIVILEGE";
	public static final String CONFIGURING_MANAGE_ROLE_PRIVILEGE = "A0684I.CONFIGURING_MANAGE_ROLE_PRIVILEGE";
	public static final String CONFIGURING_PE_OPERATION_USER_PRIVILEGE = "A0685I.CONFIGURING_PE_OPERATION_USER_PRIVILEGE";
	public static final String CONFIGURING_PROCESS_WORK_PRIVILEGE = "A0686I.CONFIGURING_PROCESS_WORK_PRIVILEGE";
	public static final String CONFIGURING_START_TASK_PRIVILEGE = "A0687I.CONFIGURING_START_TASK_PRIVILEGE";
	public static final String CONFIGURING_UPDATE_CASE_PRIVILEGE = "A0688I.CONFIGURING_UPDATE_CASE_PRIVILEGE";
	public static final String CONFIGURING_VIEW_CASE_PRIVILEGE = "A0689I.CONFIGURING_VIEW_CASE_PRIVILEGE";
	public static final String CONFIGURING_VIEW_WORK_PRIVILEGE = "A0690I.CONFIGURING_VIEW_WORK_PRIVILEGE";
	public static final String ADD_DOCUMENT_PRIVILEGE = "A0691I.ADD_DOCUMENT_PRIVILEGE";
	public static final String CONFIGURING_ROLE_MEMBERSHIP = "A0692I.CONFIGURING_ROLE_MEMBERSHIP";
	public static final String CONFIGURING_PROCESS_ENGINE = "A0693I.CONFIGURING_PROCESS_ENGINE";

	/**
	 * The ADDING_* keys used by the handlers are logged with two values: the granted rights as a
	 * comma-joined string and the grantee name. A null grantee name therefore drops that log line
	 * through the two-value null check.
	 */
	public static final String ADDING_ACCESS_RIGHTS_TO_DEPLOYED_SOLUTION_FOLDER = "A0713I.ADDING_ACCESS_RIGHTS_TO_DEPLOYED_SOLUTION_FOLDER";
	public static final String ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER = "A0714I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER";
	public static final String ADDING_ACCESS_RIGHTS_TO_CASETYPE_CLASS_DEFINITION = "A0715I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_CLASS_DEFINITION";
	public static final String ADDING_ACCESS_RIGHTS_TO_CASETYPE_DISCRETIONARY_TASKS = "A0716I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_DISCRETIONARY_TASKS";
	public static final String ADDING_ACCESS_RIGHTS_TO_CASETYPE_DYNAMIC_TASKS = "A0717I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_DYNAMIC_TASKS";
	public static final String ADDING_ACCESS_RIGHTS_TO_CASETYPE_TASKS = "A0718I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_TASKS";
	public static final String ADDING_ACCESS_RIGHTS_TO_APPLICATION_SPACE = "A0719I.ADDING_ACCESS_RIGHTS_TO_APPLICATION_SPACE";
	public static final String ADDING_ACCESS_RIGHTS_TO_ROLE_WORK_QUEUE = "A0720I.ADDING_ACCESS_RIGHTS_TO_ROLE_WORK_QUEUE";
	public static final String ADDING_ACCESS_RIGHTS_TO_ROSTER = "A0721I.ADDING_ACCESS_RIGHTS_TO_ROSTER";
	public static final String ADDING_GRANTEES_TO_ROLE = "A0722I.ADDING_GRANTEES_TO_ROLE";
	public static final String APPLY_SECURITY_GUID = "A0733I.CONFIGURE_SECURITY_GUID";
	public static final String APPLY_SECURITY_VERSION_NUMBER = "A0734I.CONFIGURE_SECURITY_VERSION_NUMBER";

	/**
	 * The case type folder key is logged with the case type name, and the roster key with no
	 * value, so the roster line is never suppressed.
	 */
	public static final String CONFIGURING_ROLES_PRIVILEGE_ON_CASE_TYPE_FOLDER = "A0778I.CONFIGURING_ROLES_PRIVILEGE_ON_CASE_TYPE_FOLDER";
	public static final String CONFIGURING_ROLES_PRIVILEGE_ON_ROSTER = "A0779I.CONFIGURING_ROLES_PRIVILEGE_ON_ROSTER";
	
	
	/**
	 * Logs at detail level with no values and no checks, so the line is always written; a null
	 * handlerCtx throws NullPointerException on the last statement.
	 */
	public static void detail(Log logger, SecurityHandlerContext handlerCtx, String key) {
		Message msg = new Message(key);
		// The locale comes from the UserContext bound to the calling thread, so the text is
		// formatted for the user running the configuration rather than for the JVM default.
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().detail(logger, msgTxt);
	}

	public static void detail(Log logger, SecurityHandlerContext handlerCtx, String key, Object value1) {
		// Returning before the Message is built means a skipped call costs no formatting; for
		// example, detail(log, ctx, ADD_COMMENT_PRIVILEGE, null) writes nothing at all.
		if (value1 == null) return;
	
		Message msg = new Message(key, value1);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().detail(logger, msgTxt);
	}
	
	public static void detail(Log logger, SecurityHandlerContext handlerCtx, String key, Object value1, Object value2) {
		if (value1 == null || value2 == null) return;
	
		Message msg = new Message(key, value1, value2);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().detail(logger, msgTxt);
	}
	
	/**
	 * Only the detail level has a three-value form; warn and err stop at two values.
	 */
	public static void detail(Log logger, SecurityHandlerContext handlerCtx, String key, Object value1, Object value2, Object value3) {
		if (value1 == null || value2 == null || value3 == null) return;
	
		Message msg = new Message(key, value1, value2, value3);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().detail(logger, msgTxt);
	}
	
	/**
	 * Same pipeline as the no-value detail overload, but sent to the context logger's warn method;
	 * always written.
	 */
	public static void warn(Log logger, SecurityHandlerContext handlerCtx, String key) {
		Message msg = new Message(key);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().warn(logger, msgTxt);
	}

	public static void warn(Log logger, SecurityHandlerContext handlerCtx, String key, Object value1) {
		if (value1 == null) return;
	
		Message msg = new Message(key, value1);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().warn(logger, msgTxt);
	}
	
	public static void warn(Log logger, SecurityHandlerContext handlerCtx, String key, Object value1, Object value2) {
		// A null in either position suppresses the warning entirely, so a warning that passes the
		// missing value itself as a parameter will never appear.
		if (value1 == null || value2 == null) return;
		
	
		Message msg = new Message(key, value1, value2);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().warn(logger, msgTxt);
	}
	
	/**
	 * err maps onto the context logger's error method; this form has no null check and always
	 * logs.
	 */
	public static void err(Log logger, SecurityHandlerContext handlerCtx, String key) {
		Message msg = new Message(key);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().error(logger, msgTxt);
	}

	public static void err(Log logger, SecurityHandlerContext handlerCtx, String key, Object value1) {
		if (value1 == null) return;
	
		Message msg = new Message(key, value1);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().error(logger, msgTxt);
	}
	
	public static void err(Log logger, SecurityHandlerContext handlerCtx, String key, Object value1, Object value2) {
		if (value1 == null || value2 == null) return;
		
	
		Message msg = new Message(key, value1, value2);
		String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
		handlerCtx.getSecurityConfigurationLogger().error(logger, msgTxt);
	}
}
