/*
 * Reads a task's settings from the "specificTaskRequest" object inside its JSON task info and
 * keeps them as package-visible fields. The constructor does all parsing and initializes
 * configuration before reading the remaining fields. toString gives a log summary that masks the
 * token.
 */
package com.ibm.ecm.icntasks.cm;

import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONObject;

class Parameters {
	// INSTANCE VARIABLES
	String database;
	String userId;
	/**
	 * Holds the result of TaskUtils.getDecryptedPassword, not the raw request value; null when
	 * "pwd" is absent.
	 */
	String password;
	String teamspaceId;
	/**
	 * Never null after construction: a missing value becomes false.
	 */
	Boolean deleteDocuments;
	String ltpaToken = null;	
	String teamspaceName;
	String unfileFolderID;
	String connectonErrorMsg;
	String repositoryId;
	Boolean usePropertiesConfig;
	
	
	/**
	 * A missing "specificTaskRequest" key leaves taskInfo null, so the keySet call throws
	 * NullPointerException. Each value is cast to String, so a JSON boolean such as true instead
	 * of "true" fails with ClassCastException.
	 */
	Parameters( Task t  ) throws Exception {		
		super();
		
		JSONObject taskInfo = null;

		taskInfo =(JSONObject) JSONObject.parse(t.getTaskInfo());

		String useProperitesConfigString = null;
		String deleteDocumentsString = null;

		taskInfo = (JSONObject) taskInfo.get("specificTaskRequest");

		TaskLogger.fine("Parameters", "Parameters", "TaskInfo keys =>" + taskInfo.keySet());

		
		// Parse parameters from the specific task request JSON object.

		// decide whether to use properties file configurations
		useProperitesConfigString = (String) taskInfo.get("usePropertiesConfig");
		if( null == useProperitesConfigString) usePropertiesConfig = Boolean.FALSE;
		else
		{
			try
			{
				// Boolean.valueOf gives true only for "true" in any letter case; any other text,
				// such as "yes", gives false.
				usePropertiesConfig = Boolean.valueOf( useProperitesConfigString );
			}
			catch(Exception e)
			{
				usePropertiesConfig = false;
			}	
		}
		
		try
		{
			// A config failure is only logged, and the remaining parameters are still read.
			TaskUtils.initializeICNConfig(usePropertiesConfig);
		} catch ( Exception e)
		{
			TaskLogger.severe("Parameters", "Parameters", "Failed to  initialize config " , e);
		}
		
		
		database = (String) taskInfo.get("database");
		
		if( taskInfo.get("userId") != null) {
			userId = (String) taskInfo.get("userId");
		}
		
		if( taskInfo.get("pwd") != null)
		{
			password = TaskUtils.getDecryptedPassword((String) taskInfo.get("pwd"));						
		}
		
		
		teamspaceId = (String) taskInfo.get("teamspaceId");
		repositoryId = (String) taskInfo.get("repositoryId");
		unfileFolderID = (String) taskInfo.get("unfileFolderID");
		connectonErrorMsg = (String) taskInfo.get("connectonErrorMsg");
		teamspaceName = (String) taskInfo.get("teamspaceName");
		deleteDocumentsString = (String) taskInfo.get("deleteDocuments");
		ltpaToken = (String) taskInfo.get("ltpaToken");
		
		if (deleteDocumentsString == null)
		{
			deleteDocuments = Boolean.FALSE;
		}
		else 
		{
			try
			{
				deleteDocuments = Boolean.valueOf(deleteDocumentsString);
			}
			catch(Exception e)
			{
				deleteDocuments = false;
			}			
		}
	}

	@Override
	public String toString() {
		// Password, teamspace name, repository id, error message and both flags are left out of
		// the summary.
		StringBuffer sb = new StringBuffer();
		sb.append("Parameters[");
		sb.append("database=");
		sb.append(database);
		sb.append(",userId=");
		sb.append(userId);
		sb.append(",teamspaceId=");
		sb.append(teamspaceId);
		sb.append(",ltpaToken=");
		// the token is a credential; only show whether it is set
		sb.append(ltpaToken == null ? null : "****");
		sb.append(",unfileFolderID=");
		sb.append(unfileFolderID);
		sb.append("]");

		return sb.toString();
	}
}
