/*
 * Holds string constants shared across the plug-in: its service ID and version, the handler class
 * names of both task types, and keys that name task request fields and JSON properties.
 */
package com.ibm.ecm.extension.icm.boxevent.services;

/**
 * Container for shared constants.
 */
public class ListenerConstants {
	/**
	 * ICMBoxPlugin.getId returns this value.
	 */
	public static final String SERVICE_ID = "ICMBoxPlugin";
	/**
	 * Every string that getVersion returns begins with this value.
	 */
	public static final String ICM_VERSION = "5.3.0.0"; 

	/**
	 * The name of the plug-in Dojo module resource.
	 */
	public static final String PLUGIN_DOJO_RESOURCE_NAME = "boxeventlistener";
	/**
	 * Must equal the string ListenerTaskRegistration returns. The validation service matches
	 * existing tasks on handler_name equal to this value.
	 */
	public static final String BOX_LISTENER_TASK_CLASS_ID = "com.ibm.ecm.icm.tasks.ListenerTask";
	public static final String BOX_COPY_TASK_CLASS_ID = "com.ibm.ecm.icm.tasks.CopyBoxFileToCaseTask";
	/**
	 * These values equal literal keys the validation service reads from a stored task, such as
	 * specificTaskRequest, runDuration and boxEventsHandlers. Editing one here does not change
	 * those reads.
	 */
	public static final String TASKMGR_TASKPARAM_ID = "specificTaskRequest";
    public static final String RUN_DURATION = "runDuration";
    public static final String CASE_CREATE_HANDLER = "caseCreateEnable";
    public static final String WFL_LAUNCH_HANDLER = "startWFLEnable";
    public static final String INITIATING_DOC_TYPE = "caseCreateDocType";
    public static final String TARGET_REPOSITORY_ID = "targetRepositoryId";
    public static final String BOX_EVENT_HANDLERS= "boxEventsHandlers";
    public static final String JSON_BOX_STREAM_POSITION = "boxStreamPos";
    public static final String JSON_BOX_EVENT_INFO = "boxEventInfo";
    public static final String JSON_PATH_COLECTION = "path_collection";

    public static final String PCH_SERVICE_ID = "ICMBoxPlugin Service";
    
    public static final String JSON_CASE_ID= "caseID";
    public static final String JSON_BOX_DOC_ID= "boxDocID";
    public static final String JSON_INITIATION_DOC_TYPE= "initiatingDocType";
    public static final String JSON_REPOSITORY_ID= "repositoryId";
    public static final String JSON_FILE_DOC_TO_CASE= "fileDocToCase";
    public static final String JSON_MANUAL_TASK_NAME= "manualTaskName";
    public static final String JSON_DOCUMENT_CLASS = "documentClass";
    public static final String JSON_SOLUTION = "solution";
}
