/*
 * Collects the string names used for workflow data. They cover worklists and their entries, folder
 * work items, processes and their steps, workflow variables, suspension settings, work-in-progress
 * details, per-entry privilege flags, process command actions and response lists. The values mix
 * conventions: most list and process fields are snake_case, while suspension, progress and
 * privilege keys are camelCase. Each value must therefore be copied exactly rather than inferred
 * from its constant name. Some constants are keys, while others, such as the period units and the
 * client action names, are values rather than keys. All are compile-time constants, so classes
 * that read them keep old values until recompiled.
 */
package com.ibm.ecm;

public interface WFParamConstants {
	/** The worklist information */
	public static final String PARM_WORKLISTS = "worklists";
	/** The worklist name field */
	public static final String PARM_WORKLIST_NAME = "worklist_name";
	/** The worklist description field */
	public static final String PARM_WORKLIST_DESC = "worklist_desc";
	/** The number of worklists */
	public static final String PARM_NUM_WORKLISTS = "num_worklists";
	/** The workItemId parameter for a worklist entry */
	public static final String PARM_WORKITEM_ID = "workItemId";

	/** The folder workitem parameters */
	public static final String PARM_FOLDER_WORKITEMS = "folder_workitems";
	/**
	 * The folder work item fields repeat the worklist name and description pattern, but the id
	 * value is snake_case, unlike the camelCase "workItemId" above.
	 */
	public static final String PARM_FOLDER_WORKITEM_NAME = "folder_workitem_name";
	public static final String PARM_FOLDER_WORKITEM_DESC = "folder_workitem_desc";
	public static final String PARM_FOLDER_WORKITEM_ID = "folder_workitem_id";

	/** The workitem fields */
	public static final String PARM_ITEM_NAME = "parm_item_name";
	/**
	 * Unlike the other fields, these two values carry the parm_ prefix inside the string itself.
	 */
	public static final String PARM_ITEMTYPE_NAME = "parm_itemtype_name";

	/** The process information */
	public static final String PARM_PROCESS_NAME = "process_name";
	public static final String PARM_PROCESS_DESC = "process_desc";
	public static final String PARM_PROCESSES = "processes";
	public static final String PARM_PROCESS_STEPS = "process_steps";
	/**
	 * "process" is the singular key, distinct from the plural "processes" key two lines above.
	 */
	public static final String PARM_PROCESS = "process";

	/**
	 * Priority and owner have the same names as the Change Priority and Change Owner client
	 * actions further down.
	 */
	public static final String PARM_PROCESS_PRIORITY = "process_priority";
	public static final String PARM_PROCESS_OWNER = "process_owner";
	public static final String PARM_PROCESS_NOTIFYSTATE = "process_notifystate";
	public static final String PARM_USERS = "users";

	/** The workflow information */
	public static final String PARM_WORKFLOWS = "workflows";

	/** The start and edit action parameters */
	public static final String START_EDIT_ACTION = "start_edit_action";
	/**
	 * The start and edit action names sit beside the combined start_edit_action key, and
	 * "includeSteps" is camelCase unlike its neighbours.
	 */
	public static final String START_ACTION = "start_action";
	public static final String EDIT_ACTION = "edit_action";
	public static final String INCLUDE_STEPS = "includeSteps";

	/** The workitem variables */
	public static final String PARM_WF_VARS = "wfvars";
	/**
	 * Each workflow variable is described by five fields, prompt, name, value, read-only and
	 * required, and every value carries the wfvar_ prefix.
	 */
	public static final String PARM_WFVAR_PROMPT = "wfvar_prompt";
	public static final String PARM_WFVAR_NAME = "wfvar_name";
	public static final String PARM_WFVAR_VALUE = "wfvar_value";
	public static final String PARM_WFVAR_READONLY = "wfvar_readonly";
	public static final String PARM_WFVAR_REQUIRED = "wfvar_required";

	/** The suspension information for worklist entries */
	public static final String PARM_SUSPEND_UNTIL_DATE = "suspendUntilDate";
	/**
	 * The suspend-until point is split into separate date and time keys.
	 */
	public static final String PARM_SUSPEND_UNTIL_TIME = "suspendUntilTime"; // time
	public static final String PARM_SUSPEND_RADIO = "radioSuspend";
	/**
	 * The count and units keys hold an amount and its period. The uppercase strings from HOURS to
	 * YEARS that follow are period values, not keys.
	 */
	public static final String PARM_SUSPEND_FOR_COUNT = "suspendForCount";
	public static final String PARM_SUSPEND_FOR_UNITS = "suspendForUnits";
	public static final String PARM_PERIOD_HOURS = "HOURS";
	public static final String PARM_PERIOD_DAYS = "DAYS";
	public static final String PARM_PERIOD_WEEKS = "WEEKS";
	public static final String PARM_PERIOD_MONTHS = "MONTHS";
	public static final String PARM_PERIOD_YEARS = "YEARS";

	/** The information for work in progress details */
	public static final String PARM_PROCESS_STEP = "processStep";
	public static final String PARM_PROCESS_SUSPEND_STATE = "processSuspendState";

	public static final String PARM_PROCESS_LAST_MOVED_DATE = "processLastMovedDate";
	public static final String PARM_PROCESS_LAST_MOVED_BY = "processLastMovedBy";
	public static final String PARM_PROCESS_NOTIFY_DATE = "processNotifyDate";
	public static final String PARM_PROCESS_RESUME_DATE = "processResumeDate";

	/**
	 * The privilege flag values are shortened to a priv prefix. The refresh flag's value names the
	 * inbasket, not the workflow its constant name mentions.
	 */
	public static final String JSON_WORK_LIST_PRIV_CONTINUEWORKFLOW = "privContinueWF";
	public static final String JSON_WORK_LIST_PRIV_EDITWORKFLOW = "privEditWF";
	public static final String JSON_WORK_LIST_PRIV_REMOVEWORKFLOW = "privRemoveWF";
	public static final String JSON_WORK_LIST_PRIV_SUSPENDWORKFLOW = "privSuspendWF";
	public static final String JSON_WORK_LIST_PRIV_RESUMEWORKFLOW = "privResumeWF";
	public static final String JSON_WORK_LIST_PRIV_VIEWWFVARIABLES = "privViewWFVariables";
	public static final String JSON_WORK_LIST_PRIV_VIEWWORKFLOW = "privViewWF";
	public static final String JSON_WORK_LIST_PRIV_REFRESHWORKFLOW = "privRefreshInbasket";

	public static final String JSON_WORK_LIST_ISSUSPENDED = "isSuspended";

	public static final String JSON_WORKLIST_HAS_MULTIPLE_ROUTES = "hasMultipleRoutes";

	/** The client actions for process commands */
	public static final String PARM_CMCLIENT_ACTION_CHANGEOWNER = "CMclient_Change Owner";
	/**
	 * The change owner and change priority values contain a space after the CMclient_ prefix, so
	 * copy them verbatim.
	 */
	public static final String PARM_CMCLIENT_ACTION_CHANGEPRIORITY = "CMclient_Change Priority";
	public static final String PARM_CMCLIENT_ACTION_SUSPEND = "CMclient_Suspend";
	public static final String PARM_CMCLIENT_ACTION_RESUME = "CMclient_Resume";
	/**
	 * The lowercase "suspend" and "resume" values are different strings from the CMclient_Suspend
	 * and CMclient_Resume action names above, so the two pairs are not interchangeable.
	 */
	public static final String PARM_PROCESS_SUSPEND = "suspend";
	public static final String PARM_PROCESS_RESUME = "resume";

	/** The responses for the client */
	public static final String PARM_RESPONSELIST = "responselist";
	public static final String PARM_RESPONSE = "response";

	/** Privilege to show properties */
	public static final String PARM_CAN_SHOWPROPERTY = "can_showproperty";

	public static final String PARM_DOCID = "docId";
}
