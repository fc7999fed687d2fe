/*
 * Unpacks a task's JSON task info into package-visible fields: the connection values (uri, user,
 * decrypted password, token), object store, repository, folder and teamspace identifiers, and
 * three flags. The constructor does all the work in order: it narrows to the "specificTaskRequest"
 * object, logs it without credentials, initializes configuration from the usePropertiesConfig
 * flag, then reads the remaining entries. toString gives a log view with the token masked.
 */
package com.ibm.ecm.icntasks.p8;

import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONObject;

/**
 * Class used to parse and hold the parameters of a task.
 *
 */
class Parameters
{
	String uri;
	String userId;
	String password;
	
	String teamspaceName;
	
	String objectStoreName;

	String folderPath;
	String teamspaceId;
	String ltpaToken = null;
	
	String key;
	
	String connectonErrorMsg;
	
	String repositoryId;
	
	boolean deleteDocuments;
	boolean useSSO = false;
	boolean usePropertiesConfig;
	

	Parameters(Task task) throws Exception
	{
		JSONObject taskInfo = (JSONObject) JSONObject.parse(task.getTaskInfo());			
		// If "specificTaskRequest" is absent this becomes null, so the clone below fails and the
		// constructor throws.
		taskInfo = (JSONObject) taskInfo.get("specificTaskRequest");
		// keep credentials out of the log
		JSONObject loggedInfo = (JSONObject) taskInfo.clone();
		loggedInfo.remove("pwd");
		loggedInfo.remove("ltpaToken");
		TaskLogger.fine("Parameters", "Parameters", "TaskInfo =>" + loggedInfo.toString());
		
		// Every flag is read as a String, so a JSON boolean here would fail the cast;
		// Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" give false.
		String useProperitesConfigString = (String) taskInfo.get("usePropertiesConfig");
		
		if (useProperitesConfigString == null)
		{
			usePropertiesConfig = Boolean.FALSE;
		}
		else
		{

			try
			{
				usePropertiesConfig = Boolean.valueOf(useProperitesConfigString);
			}
			catch(Exception e)
			{
				usePropertiesConfig = false;
			}
		}
		
		// Runs before the other fields are read, and a failure is only logged, so construction
		// continues.
		try{
			TaskUtils.initializeICNConfig(usePropertiesConfig);
		}catch(Exception e){
			TaskLogger.severe("Parameters", "Parameters", "Failed to  initialize config ", e);
		}
		
		this.connectonErrorMsg=(String) taskInfo.get("connectonErrorMsg");

		uri = (String) taskInfo.get("uri");
		ltpaToken = (String) taskInfo.get("ltpaToken");
		
		key = (String)taskInfo.get("key");
		
		if (taskInfo.get("userId") != null )
		{
			userId = (String) taskInfo.get("userId");
		}
		// If decryption fails, password stays null and the object is still built.
		if (taskInfo.get("pwd") != null)
		{
			try{
				// Decrypt the password
				password = TaskUtils.getDecryptedPassword((String) taskInfo.get("pwd"));
			}
			catch (Exception ex)
			{
				TaskLogger.severe("Parameters", "Parameters", "Unable to decrypt the pwd parameter.", ex);
			}
		}
		
		
		objectStoreName = (String) taskInfo.get("objectStoreName");
		repositoryId = (String) taskInfo.get("repositoryId");
		folderPath = (String) taskInfo.get("folderPath");
		teamspaceId = (String) taskInfo.get("teamspaceId");
		teamspaceName = (String) taskInfo.get("teamspaceName");
		String deleteDocumentsString = (String) taskInfo.get("deleteDocuments");
		String useSSOString = (String) taskInfo.get("useSSO");

		
		if (useSSOString == null)
		{
			useSSO = Boolean.FALSE;
		}
		else
		{
			try
			{
				useSSO = Boolean.valueOf(useSSOString);
			}
			catch(Exception e)
			{
				useSSO = false;
			}
		}
		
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
	public String toString()
	{
		// Omits password, deleteDocuments and usePropertiesConfig, and prints a non-null ltpaToken
		// as asterisks, so the string can go to logs.
		StringBuffer sb = new StringBuffer();	
		sb.append("Parameters[");
		sb.append("teamspaceName=");
		sb.append(teamspaceName);
		sb.append("useSSO=");
		sb.append(useSSO);
		sb.append("uri=");
		sb.append(uri);
		sb.append(",userId=");
		sb.append(userId);
		sb.append(",ltpaToken=");
		sb.append(ltpaToken == null ? null : "********");
		sb.append(",objectStoreName=");
		sb.append(objectStoreName);
		sb.append(",repositoryId=");
		sb.append(repositoryId);
		sb.append(",folderPath=");
		sb.append(folderPath);
		sb.append(",folderID=");
		sb.append(teamspaceId);
		sb.append(",key=");
		sb.append(key);
		sb.append("]");				
		return sb.toString();
	}
}
