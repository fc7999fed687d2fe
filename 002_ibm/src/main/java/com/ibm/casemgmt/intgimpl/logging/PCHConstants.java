package com.ibm.casemgmt.intgimpl.logging;

/**
 * Names passed to PCH as container, group, event and meter names. Lookups match these strings
 * exactly, so changing a value addresses a different counter instead of renaming the existing one.
 */
public class PCHConstants {
		
	// code RPC calls
	public static final String GROUP_RPC_GET = "GET"; //$NON-NLS-1$
	/**
	 * Group names for RPC calls, one per HTTP method, so counts for the same resource stay
	 * separate for each verb.
	 */
	public static final String GROUP_RPC_DELETE = "DELETE"; //$NON-NLS-1$
	public static final String GROUP_RPC_POST = "POST"; //$NON-NLS-1$
	public static final String GROUP_RPC_PUT = "PUT"; //$NON-NLS-1$
	// code used in ICM Java API calls
	public static final String GROUP_API = "API"; //$NON-NLS-1$
	// code related to solution deployment
	public static final String GROUP_DEPLOYMENT = "Deployment"; //$NON-NLS-1$
	// code related to plug-in service
	public static final String GROUP_PLUGIN_SERVICE = "Plug-in Service"; //$NON-NLS-1$
	
	// code related to GET request
	public static final String EVENT_RPC_CASES = "Cases"; //$NON-NLS-1$
	/**
	 * Event names for RPC requests, used under one of the RPC method groups.
	 */
	public static final String EVENT_RPC_CASE_INSTANCE = "Case Instance"; //$NON-NLS-1$
	public static final String EVENT_RPC_CASE_TYPE= "Case Type"; //$NON-NLS-1$
	public static final String EVENT_RPC_CASE_COMMENTS = "Case Comments"; //$NON-NLS-1$
	public static final String EVENT_RPC_CASE_HISTORY = "Case History"; //$NON-NLS-1$
	public static final String EVENT_RPC_CASE_TASKS = "Case Tasks"; //$NON-NLS-1$
	public static final String EVENT_RPC_CASE_TASK_TYPE = "Case Task Type"; //$NON-NLS-1$
	public static final String EVENT_RPC_CASE_STATUS = "Case Status"; //$NON-NLS-1$
	public static final String EVENT_RPC_RELATED_CASES = "Related Cases"; //$NON-NLS-1$
	
	public static final String EVENT_RPC_SOLUTION_DEPLOYMENT = "Solution Deployment"; //$NON-NLS-1$ 
	public static final String EVENT_RPC_SOLUTION = "Solution"; //$NON-NLS-1$
	public static final String EVENT_RPC_DISCRETIONARY_TASK_TYPES = "Discretionary Task Types"; //$NON-NLS-1$
	public static final String EVENT_RPC_DOCUMENT_CLASS = "Document Class"; //$NON-NLS-1$
	public static final String EVENT_RPC_DOCUMENT_CLASSES = "Document Classes"; //$NON-NLS-1$
	public static final String EVENT_RPC_TASK_INSTANCE = "Task Instance"; //$NON-NLS-1$
	
	/**
	 * Meter names for numbers of deployed items. They are separate from the event names above and
	 * are looked up under an event rather than directly under a group.
	 */
	public static final String METER_DEPLOYMENT_DOCUMENT_TYPES = "Deployed Document Types"; //$NON-NLS-1$
	public static final String METER_DEPLOYMENT_CASE_TYPES = "Deployed Case Types"; //$NON-NLS-1$
	public static final String METER_DEPLOYMENT_TASK_TYPES = "Deployed Task Types"; //$NON-NLS-1$
	public static final String METER_DEPLOYMENT_PROP_DEFS = "Deployed Property Definitions"; //$NON-NLS-1$
	public static final String METER_DEPLOYMENT_PROP_TEMPLATES = "Deployed Property Templates"; //$NON-NLS-1$
	public static final String METER_DEPLOYMENT_CHOICE_LISTS = "Deployed Choice Lists"; //$NON-NLS-1$
	
	/**
	 * Event names for calls made through the Java API, used under GROUP_API.
	 */
	public static final String EVENT_API_CASE_HISTORY_QUERY = "Case History Query"; //$NON-NLS-1$
	public static final String EVENT_API_CASE_CREATION = "Create New Case"; //$NON-NLS-1$
	public static final String EVENT_API_START_TASK = "Start Task"; //$NON-NLS-1$
	public static final String EVENT_API_CREATE_TASK = "Create Task";
	
	/**
	 * Holds constants only; the private constructor prevents instances.
	 */
	private PCHConstants(){
		
	}
}
