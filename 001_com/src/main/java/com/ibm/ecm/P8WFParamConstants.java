/*
 * Declares string constants for workflow data. They cover counts and basic fields for application
 * spaces, process roles and queues, inbox user fields, queue query options, step and work item
 * attributes, group and attachment fields, and workflow identifiers. The interface extends
 * nothing, so implementers get only these names. All are implicit public static final compile-time
 * constants copied into users at compile time. Names use both PARM_ and PARAM_ prefixes, and
 * values switch to camelCase in the last block, so the exact value, not the prefix, decides which
 * key is matched.
 */
package com.ibm.ecm;

public interface P8WFParamConstants {

	  /***************************************************************
	   * 
	   * Process Router Parameters
	   * 
	   ***************************************************************/
	  
	  // Application Spaces
	  public static final String PARM_NUM_APPSPACES = "num_appspaces";

	  // Basic Application Space Data
	  public static final String PARM_APPSPACE_NAME = "appspace_name";	  
	  public static final String PARM_APPSPACE_AUTH_NAME = "appspace_auth_name";
	  public static final String PARM_APPSPACE_DESC = "appspace_desc";	  

	  // Process Roles
	  public static final String PARM_NUM_PROCESSROLES = "num_processroles";

	  // Basic Process Role Data
	  public static final String PARM_PROCESSROLE_NAME = "processrole_name";
	  public static final String PARM_PROCESSROLE_AUTH_NAME = "processrole_auth_name";
	  public static final String PARM_PROCESSROLE_ID = "processrole_id";
	  public static final String PARM_PROCESSROLE_DESC = "processrole_desc";

	  // Queues
	  public static final String PARM_NUM_INBASKETS = "num_inbaskets";

	  // Basic Queue Data
	  public static final String PARM_INBASKET_NAME = "inbasket_name";
	  public static final String PARM_INBASKET_AUTH_NAME = "inbasket_auth_name";
	  public static final String PARM_INBASKET_ID = "inbasket_id";
	  public static final String PARM_INBASKET_DESC = "inbasket_desc";

	  // Inbox user name (may not be current user)
	  public static final String PARM_USER_NAME = "user_name";
	  public static final String PARM_USER_DISPLAY_NAME = "user_display_name";
	  public static final String PARM_DELEGATE_FLAG = "delegate_flag";

	  // Queue query parameters
	  public static final String PARM_INCLUDE_FETCH_COUNT = "include_fetch_count";
	  public static final String PARM_MERGE_BOUND_USER = "merge_bound_user";
	  public static final String PARM_QUERY_FLAGS = "query_flags";
	  public static final String PARM_ADD_STEP_FILTER_INFORMATION = "add_step_filter_information";
	  public static final String PARM_FILTER_CRITERIA = "filter_criteria";
	  public static final String PARM_QUERY_FILTER = "query_filter";
	  public static final String PARM_QUERY_SUBSTITUTION_VARS = "query_substitution_vars";
	  public static final String PARM_INBASKET_PAGE_SIZE = "inbasket_page_size";

	  // Connection point parameters
	  public static final String PARM_CONNECTION_POINT = "connection_point";	  
	  public static final String PARM_ACCESS_FLAG = "access_flag";

	  // Basic Process parameters
	  public static final String PARM_STEP_ID = "step_id";
	  /**
	   * can_view_history and can_view_status, together with can_return and can_reassign further
	   * down, are snake_case keys that all begin with can_.
	   */
	  public static final String PARM_WORK_CLASS_ID = "work_class_id";
	  public static final String PARM_WORK_SPACE_ID = "work_space_id";
	  public static final String PARM_CAN_VIEW_HISTORY = "can_view_history";
	  public static final String PARM_CAN_VIEW_STATUS = "can_view_status";

	  
	  // Misc Attributes
	  public static final String PARM_WOB_NUM = "wob_num";
	  public static final String PARM_QUEUE_NAME = "queue_name";
	  public static final String PARM_QUEUE_TYPE = "queue_type";
	  public static final String PARM_STEP_TYPE = "step_type";
	  public static final String PARM_STEP_NAME = "step_name";
	  public static final String PARM_STEP_LOCATION = "step_location";
	  public static final String PARM_STEP_TAG = "step_tag";
	  public static final String PARM_STEP_LOCK_ITEM = "step_lock_item";
	  public static final String PARM_STEP_ABORT_ITEM = "step_abort_item";
	  public static final String PARM_STEP_DISPATCH = "step_dispatch";
	  
	  public static final String PARM_WORK_ORDER_ID = "work_order_id";
	  public static final String PARM_CAN_RETURN = "can_return";
	  public static final String PARM_CAN_REASSIGN = "can_reassign";

	  // Misc Parameters
	  public static final String PARM_STEP_PARAMETER = "step_parameter";
	  public static final String PARM_STEP_ATTACHMENT_NAME = "step_attachment_name";
	  public static final String PARM_WORKCLASS_NAME = "workclass_name";
	  public static final String PARM_SHEET_NAME = "sheet_name";
	  public static final String PARM_INSTR_SHEET_ID = "instr_sheet_id";

	  // Process Router
	  public static final String PARM_WORKFLOW_NUMBER = "workflow_number";
	  public static final String PARM_MILESTONE_LEVEL = "milestone_level";
	  
	  // Group parameters
	  public static final String PARAM_GROUP_DISPLAY_NAME = "group_display_name";
	  public static final String PARAM_GROUP_DISTINGISHED_NAME = "group_distingished_name";
	  public static final String PARAM_GROUP_DOMAIN = "group_domain";
	  public static final String PARAM_GROUP_GUID = "group_guid";
	  public static final String PARAM_GROUP_PARTICIPANT_NAME = "group_participant_name";
	  public static final String PARAM_GROUP_IS_GROUP = "group_is_group";
	  
	  //Attachment
	  public static final String PARAM_ATTACHMENT_NAME = "attachment_name";
	  public static final String PARAM_ATTACHMENT_ID = "attachment_id";
	  public static final String PARAM_ATTACHMENT_VERSION = "attachment_version";
	  public static final String PARAM_ATTACHMENT_VSID = "attachment_vsid";
	  public static final String PARAM_ATTACHMENT_TYPE = "attachment_type";
	  public static final String PARAM_ATTACHMENT_LIBRARY_NAME = "attachment_library_name";
	  public static final String PARAM_ATTACHMENT_LIBRARY_TYPE = "attachment_library_type";
	  public static final String PARAM_ATTACHMENT_REPOSITORY_ID = "attachment_repository_id";
	  public static final String PARAM_ATTACHMENT_DESCRIPTION = "attachment_description";
	  
	  /**
	   * The value mixes upper and lower case around an underscore, unlike any other value here, so
	   * a case-sensitive lookup must use EDS_Service exactly.
	   */
	  public static final String EDS_SERVICE = "EDS_Service";
	  public static final String PARAM_WORKFLOW_ATTACHMENT_ID = "attachmentId";
	  /**
	   * The value is the bare word subject, with no workflow prefix.
	   */
	  public static final String PARAM_WORKFLOW_SUBJECT = "subject";
	  public static final String PARAM_WORKFLOW_OBJECT_STORE_NAME = "workflowObjectStoreName";
	  public static final String PARAM_WORKFLOW_ID = "workflowId";
	  /**
	   * The value workflowVsId capitalises both V and I, whereas P8ParamConstants.PARM_VSID holds
	   * vsId.
	   */
	  public static final String PARAM_WORKFLOW_VSID = "workflowVsId";
	  /**
	   * The constant name ends in STYLE_NAME, but the value is workflowStyle.
	   */
	  public static final String PARAM_WORKFLOW_STYLE_NAME = "workflowStyle";
}
