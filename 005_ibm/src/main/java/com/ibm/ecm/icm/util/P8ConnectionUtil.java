/*
 * Resolves navigator repository configuration from a repository id and turns it into connections
 * or login data for other services. Each method sets the id on a MockHttpServletRequest and passes
 * it to Config.getRepositoryConfig. getBoxConnection returns the Box API connection built from the
 * repository's server token, or null if anything fails. getTaskMgrLogin and getTargetOSRef first
 * call TaskUtils.initializeICNConfig(false), then require both a task manager proxy user id and
 * password. The first returns them with the task manager REST URL; the second uses them to log
 * into the P8 domain and wraps the named object store.
 */
package com.ibm.ecm.icm.util;

import com.box.sdk.BoxAPIConnection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.icntasks.p8.P8TaskUtils;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.icntasks.util.ServerInfo;
import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.Properties;

public class P8ConnectionUtil {

	/**
	 * Passed to TaskLogger as the source class on every log call in this class.
	 */
	private static final String CLASS_NAME = "P8ConnectionUtil";

	/**
	 * Gets the Box connection associated with the repository id.
	 */
	public static BoxAPIConnection getBoxConnection(String boxRepoId) {
		
		BoxConnection boxConn = null;
		// Config.getRepositoryConfig reads the repository id and application name from request
		// parameters, so both are set on a mock request instead of a live one.
		MockHttpServletRequest request = new MockHttpServletRequest();
		
		request.addParameter("repositoryId", boxRepoId);
		request.addParameter("applicationName", "navigator");
		
		// Both Exception and Throwable are caught and only logged, so any failure, including an
		// Error, leaves boxConn null instead of propagating to the caller.
		try {
			RepositoryConfig boxRepoConfig = Config.getRepositoryConfig(request);
			boxConn = BoxUtil.getBoxServerTokenConnection(boxRepoConfig, null);
		} catch(Exception ex) {
			TaskLogger.severe(CLASS_NAME, "getBoxConnection", "getBoxConnection",
					ex);
		} catch (Throwable ex) {
			TaskLogger.severe(CLASS_NAME, "getBoxConnection", "getBoxConnection",
					ex);
		}
		
		// without a server token connection of the repository the caller logs in itself
		return boxConn == null ? null : boxConn.getConnection();
		
	}
	
	public static Properties getTaskMgrLogin(
	        String tosId) throws Exception
	{
		// Used as the method name on the log entry written when the lookup fails.
		final String methodName = "getTaskMgrLogin";

		// Filled with exactly three keys, url, userId and password; on any failure the exception
		// is rethrown, so a partially filled object is never returned.
		Properties props = new Properties();
		try
		{
			TaskUtils.initializeICNConfig(false);
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.addParameter("repositoryId", tosId);		
		    RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfig(request);
		    
			// get P8 execution account and credentials based on the repository id.
		    String targetOSUserId = sourceRepositoryConfig.getTaskManagerProxyUserId();
		    String configProxyPwd = sourceRepositoryConfig.getTaskManagerProxyPwd();
		    // If either value is missing, a case management exception with code A0818E is thrown;
		    // the catch below logs it and rethrows it unchanged.
		    if (targetOSUserId == null || configProxyPwd == null)
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0818E.REPOSITORY_NO_P8_ACCOUNT_ERROR",
						ErrorCategory.GENERAL_ERROR,
						new Object[0]);
			}
		        
			// Unlike the user id and password, the REST base URL comes from the shard instance,
			// not from the repository configuration.
			String url = ContextParams.getShardInstance().getTaskManagerRESTBaseURL();
			props.setProperty("url", url);
			props.setProperty("userId", targetOSUserId);
			props.setProperty("password", configProxyPwd);
			
		}
		catch (Exception ex)
		{
			// The same exception object is rethrown after logging, so callers see its original
			// type.
			TaskLogger.severe(CLASS_NAME,methodName,"Failed to get Task Manager login info",ex);
			throw ex;
		}
		return props; 
	}

	
	/**
	 * Get the information of the target ICM repository using the repository parameter passed in. 
	 * 
	 * @param tosId - The target object store repository id 
	 */	
	public static ObjectStoreReference getTargetOSRef(
	        String tosId
			) throws Exception
	{

		final String methodName = "getTargetOSRef";

        // Assigned only after the object store has been fetched; every failure path throws, so a
        // return always follows a completed lookup.
        ObjectStoreReference targetOSRef = null;
		ObjectStore targetOS = null;
		try
		{
			TaskUtils.initializeICNConfig(false);
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.addParameter("repositoryId", tosId);		
		    RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfig(request);
		    
		    // get target ICN info from config
		    String targetP8ServerName = sourceRepositoryConfig.getServerName();


			TaskLogger.fine(CLASS_NAME,methodName,"P8 server uri: " + targetP8ServerName);
			
			String targetOSName = sourceRepositoryConfig.getObjectStore();

			// get P8 execution account and credentials based on the repository id.
		    String targetOSUserId = sourceRepositoryConfig.getTaskManagerProxyUserId();
		    String configProxyPwd = sourceRepositoryConfig.getTaskManagerProxyPwd();
		    // Same credential check as getTaskMgrLogin: both the proxy user id and password must
		    // be set, or no login is attempted.
		    if (targetOSUserId == null || configProxyPwd == null)
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0818E.REPOSITORY_NO_P8_ACCOUNT_ERROR",
						ErrorCategory.GENERAL_ERROR,
						new Object[0]);
			}
		        
			TaskLogger.fine(CLASS_NAME,methodName,"Target OS Name: " + targetOSName);
			
			// login and get the OS.
			ServerInfo serverInfo = P8TaskUtils.fetchP8Domain(targetP8ServerName, targetOSUserId, configProxyPwd);
			Domain domain = serverInfo.getDomain();
			targetOS = P8TaskUtils.fetchObjectStoreInstance(domain, targetOSName);

			targetOSRef = new ObjectStoreReference(targetOS);
		}
		catch (Exception ex)
		{
			TaskLogger.severe(CLASS_NAME,methodName,"Failed to get TOS repo info",ex);
			throw ex;
		}
        return targetOSRef; 
	}
}
