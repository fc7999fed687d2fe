package com.ibm.ecm.util.p8;

import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.core.Versionable;
import com.filenet.api.core.WorkflowDefinition;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWException;
import filenet.vw.api.VWExposedFieldDefinition;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWLog;
import filenet.vw.api.VWLogDefinition;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWProcess;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWRole;
import filenet.vw.api.VWServerException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWWorkBasket;
import filenet.vw.api.VWWorkObjectNumber;
import filenet.vw.api.VWWorkflowCollectionDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.MessageResources;

/**
 * This class is a utility class for common workflow operations.
 * Use this class so that workflow operations that use VWSession get the VWSession from the
 * P8Connection properly and not create a new VWSession for every call.
 *
 */
public class P8Workflow {
	
	// constants
	public static final String CURRENT = "current";
	/**
	 * CURRENT and RELEASE are objectId values in fetchWorkflowVersion that select the series'
	 * current or released version instead of a specific object.
	 */
	public static final String RELEASE = "release";

	// time value used for an empty date
	private static final String NO_DATE_VALUE = "-2000000000000";
	
	// map to hold the max length of the comment field per event log
	private static Map<String, Integer> commentMaxLengthMap = new ConcurrentHashMap<String, Integer>();
	
	/**
	 * Returns a VWSession for the current user for a connection.
	 * 
	 * @param connection on which to get the object
	 * @param request The servlet request.
	 * @return the VWSession
	 */
	public static VWSession getVWSession(P8Connection connection, HttpServletRequest request) {
		
		final String methodName = "getVWSession";
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		VWSession vwSession = null;
		// Every session method locks the connection, so two requests sharing it cannot both create
		// and cache a session. The nested calls below re-enter the same monitor, which Java
		// allows.
		synchronized(connection) {
			try {
				// check the P8Connection first
				vwSession = connection.getVWSession();
				
				if (vwSession == null) {
					
					String repositoryId = request.getParameter("repositoryId");
					Logger.logDebug(P8Workflow.class, methodName, request, "repositoryId = " + repositoryId);
	
					String connectionPoint = request.getParameter("connection_point");
					Logger.logDebug(P8Workflow.class, methodName, request, "connectionPoint = " + connectionPoint);
					String serverName = null;
					
					RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
					serverName = repositoryConfig.getServerName(); // can't be retrieved from request object
					Logger.logDebug(P8Workflow.class, methodName, request, "server name: " + serverName);
					
					// A connection_point request parameter takes precedence over the one
					// configured for the repository. Both are trimmed the same way.
					if (connectionPoint != null && connectionPoint.length() > 0) {
						connectionPoint = trimConnectionPoint(connectionPoint);
					}
					else {
						connectionPoint = getConnectionPoint(request, repositoryConfig);
					}
	
					// createVWSession receives the trimmed connection point, e.g. a configured
					// "CP1:2" becomes "CP1".
					vwSession = connection.createVWSession(request, serverName, connectionPoint);

					// saves the VW session in the P8Connection object
					connection.setVWSession(vwSession);
				}
				else {
					
					String connectionPoint = request.getParameter("connection_point");
					Logger.logDebug(P8Workflow.class, methodName, request, "connectionPoint = " + connectionPoint);
					
					if (connectionPoint != null && connectionPoint.length() > 0) {
						String currentConnectionPoint = vwSession.getConnectionPointName();
						Logger.logDebug(P8Workflow.class, methodName, request, "currentConnectionPoint = " + currentConnectionPoint);
						connectionPoint = trimConnectionPoint(connectionPoint);
						
						// The name reported by the cached session is compared with the trimmed
						// request value. A mismatch replaces the cached session, so alternating
						// connection points create a new session each time.
						if (!currentConnectionPoint.equals(connectionPoint)) {
							// create a new session for the requested connection point and cache it
							String repositoryId = request.getParameter("repositoryId");
							Logger.logDebug(P8Workflow.class, methodName, request, "repositoryId = " + repositoryId);
							vwSession = getVWSessionUsingConnectionPoint(connection, repositoryId, connectionPoint, true, request);
						}
					}
				}
				
				// lets make sure that it always return the session with latest locale information
				vwSession.setClientLocale(request.getLocale());
				
			} catch (Throwable e) {
				// Any failure, including an Error, yields null, so every caller must check the
				// result.
				vwSession = null;
				Logger.logError(P8Workflow.class, methodName, request, e);
			}
			
			if (vwSession != null) {
				Logger.logDebug(P8Workflow.class, methodName, request, "Returning vwSession for user = " + vwSession.getCurrentUserSecId() + ", connection point = " + vwSession.getConnectionPointName());
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return vwSession;
	}
	
	/**
	 * Returns a VWSession for the current user for a connection.
	 * 
	 * @param connection on which to get the object
	 * @param request The servlet request.
	 * @param repositoryId The repository id.
	 * @param connectionPoint The connection point.
	 * @param saveinCache If true, save the vwSession in the P8Connection object so it can be reused on subsquent call.
	 * @return the VWSession
	 */
	public static VWSession getVWSessionUsingConnectionPoint(P8Connection connection, String repositoryId, String connectionPoint, boolean saveinCache, HttpServletRequest request) {
		
		final String methodName = "getVWSessionUsingConnectionPoint";
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		VWSession vwSession = null;
		synchronized(connection) {
			try {
				// The repositoryId argument is only logged. The server name always comes from the
				// request's repository config.
				Logger.logDebug(P8Workflow.class, methodName, request, "repositoryId = " + repositoryId);
				Logger.logDebug(P8Workflow.class, methodName, request, "connectionPoint = " + connectionPoint);
	
				String serverName = null;
				
				RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
				serverName = repositoryConfig.getServerName(); // can't be retrieved from request object
				Logger.logDebug(P8Workflow.class, methodName, request, "server name: " + serverName);
				
				if (connectionPoint != null && connectionPoint.length() > 0) {
					connectionPoint = trimConnectionPoint(connectionPoint);
				}
				else {
					connectionPoint = getConnectionPoint(request, repositoryConfig);
				}
				
				// create VWSession
				vwSession = connection.createVWSession(request, serverName, connectionPoint);
				// With saveinCache false the new session is returned to the caller only, and the
				// cached per-connection session is left as it was.
				if (saveinCache) {
					// saves the VW session in the P8Connection object
					connection.setVWSession(vwSession);
				}
			} catch (Throwable e) {
				vwSession = null;
				Logger.logError(P8Workflow.class, methodName, request, e);
			}
	
			if (vwSession != null) {
				Logger.logDebug(P8Workflow.class, methodName, request, "Returning vwSession for user = " + vwSession.getCurrentUserSecId() + ", connection point = " + vwSession.getConnectionPointName());
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return vwSession;
	}
	
	/**
	 * Returns a VWSession for the current user for a connection.
	 * 
	 * @param connection on which to get the object
	 * @param request The servlet request.
	 * @param repositoryId The repository id.
	 * @param connectionPoint The connection point.
	 * @param saveinCache If true, save the vwSession in the P8Connection object so it can be reused on subsquent call.
	 * @return the VWSession
	 */
	public static VWSession getVWSessionUsingConnection(P8Connection connection, String repositoryId, String connectionPoint, boolean saveinCache, HttpServletRequest request) throws Exception {
		
		final String methodName = "getVWSessionUsingConnection";
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		VWSession vwSession = null;
		// This method catches nothing itself, unlike the other session getters. The helpers it
		// delegates to still return null on failure.
		synchronized(connection) {
			// check the P8Connection first
			vwSession = connection.getVWSession();
			
			if (vwSession != null) {
				if (connectionPoint != null) {
					String connectionPointName = vwSession.getConnectionPointName();
					// Here the requested name is compared exactly as passed in. A mismatch creates
					// a new session, which is cached only when saveinCache is true.
					if (!connectionPointName.equals(connectionPoint)) {
						// create a new session for the requested connection point
						vwSession = getVWSessionUsingConnectionPoint(connection, repositoryId, connectionPoint, saveinCache, request);
					}
				}
			}
			else {
				if (connectionPoint != null) {
					// create a new session for the requested connection point
					vwSession = getVWSessionUsingConnectionPoint(connection, repositoryId, connectionPoint, saveinCache, request);
				}
				else {
					// With neither a cached session nor a requested connection point, this falls
					// back to getVWSession, which reads connection_point from the request and
					// always caches.
					vwSession = getVWSession(connection, request);
				}
			}
			
			if (vwSession != null) {
				Logger.logDebug(P8Workflow.class, methodName, request, "Returning vwSession for user = " + vwSession.getCurrentUserSecId() + ", connection point = " + vwSession.getConnectionPointName());
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return vwSession;
	}


	/**
	 * Returns a VWSession for the ECM Connection Point.  
	 * The session is cached in the connection per server name and connection point.
	 * 
	 * @param connection on which to get the object
	 * @param request The servlet request.
	 * @return the VWSession
	 */
	public static VWSession getConnectionPointVWSession(P8Connection connection, HttpServletRequest request) {
		
		final String methodName = "getConnectionPointVWSession";
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		VWSession vwSession = null;
		synchronized(connection) {
			try {
				String repositoryId = request.getParameter("repositoryId");
				Logger.logDebug(P8Workflow.class, methodName, request, "repositoryId = " + repositoryId);
				
				RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
				
				// A missing repository config returns null without logging an error.
				if ( repositoryConfig != null ) {
					String serverName = repositoryConfig.getServerName(); // can't be retrieved from request object
					Logger.logDebug(P8Workflow.class, methodName, request, "server name = " + serverName);
					
					String connectionPoint = getConnectionPoint(request, repositoryConfig);
					
					// Both names must be non-empty. Otherwise no session is created and null is
					// returned after logging an error.
					if (serverName != null && serverName.length() > 0 && connectionPoint != null && connectionPoint.length() > 0) 
					{
						// create VWSession
						
						// check the P8Connection first
						vwSession = connection.getVWSessionByConnectionPoint(serverName + connectionPoint);
						
						// if the connection point is not stored in the connection, create a new one and store it
						if (vwSession == null) {
							// The cache key is the server name and connection point joined with no
							// separator, e.g. "srv1" and "CP1" give "srv1CP1". This cache is
							// separate from the per-user session slot used by getVWSession.
							vwSession = connection.createVWSession(request, serverName, connectionPoint);
							connection.setVWSessionByConnectionPoint(serverName + connectionPoint, vwSession);
						}
					}
					else {
						Logger.logError(P8Workflow.class, methodName, request, "Either server name or connection point is empty");
					}
				}
	
			} catch (Throwable e) {
				vwSession = null;
				Logger.logError(P8Workflow.class, methodName, request, e);		
			}
			
			if (vwSession != null) {
				Logger.logDebug(P8Workflow.class, methodName, request, "Returning vwSession for user = " + vwSession.getCurrentUserSecId() + ", connection point = " + vwSession.getConnectionPointName());
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return vwSession;
	}
	
	/**
	 * Get connection point.
	 */
	private static String getConnectionPoint(HttpServletRequest request, RepositoryConfig repositoryConfig) {

		final String methodName = "getConnectionPoint";
		
		String connectionPoint = null;
		
		if (repositoryConfig != null) {
			connectionPoint = repositoryConfig.getConnectionPoint();
			Logger.logDebug(P8Workflow.class, methodName, request, "full connection point: " + connectionPoint);		
			if (connectionPoint != null) {
				connectionPoint = trimConnectionPoint(connectionPoint);
				Logger.logDebug(P8Workflow.class, methodName, request, "trimmed connection point: " + connectionPoint);		
			}
		}
		
		return connectionPoint;
	}
	
	/**
	 * Trim connection point, dropping everything from the last colon on.
	 */
	private static String trimConnectionPoint(String connectionPoint) {
		
		String trimedConnectionPoint = null;
		
		if (connectionPoint != null) {
			// Cuts at the last colon only, e.g. "CP1:2" gives "CP1", "a:b:c" gives "a:b" and ":"
			// gives an empty string. A value without a colon is returned unchanged, and null stays
			// null.
			int index = connectionPoint.lastIndexOf(':', connectionPoint.length());
			if (index != -1) {
				trimedConnectionPoint = connectionPoint.substring(0, index);
			}
			else {
				trimedConnectionPoint = connectionPoint;
			}
		}
		
		return trimedConnectionPoint;
	}	
	
	/**
	 * Returns the maximum length of the comment field.
	 * This value is read from the event log of the process
	 * in which the step resides.
	 * 
	 * @param stepElement the step element
	 * @return The maximum length of the comment field.
	 */
	public static int getCommentMaxLength(VWSession vwSession, VWStepElement stepElement) {
		// default if the length cannot be returned
		int commentMaxLength = 80;
		// Any failure, including a null step element, falls back to 80. Only the final lookup is
		// cached, so fetchProcess is called on every invocation.
		try
		{
			VWProcess vwProcess = stepElement.fetchProcess();
			String eventLogName = vwProcess.getEventLogName();
			
			commentMaxLength = getCommentMaxLength(vwSession, eventLogName);
		}
		catch(Throwable t)
		{
		}				
		return commentMaxLength;
	}
	
	/**
	 * Returns the maximum length of the comment field.
	 * This value is read from the event log of the workflow definition.
	 * 
	 * @param workflowDefinition the workflow definition
	 * @return The maximum length of the comment field.
	 */
	public static int getCommentMaxLength(VWSession vwSession, VWWorkflowDefinition workflowDefinition) {
		// default if the length cannot be returned
		int commentMaxLength = 80;
		try
		{
			// Any failure, including a null workflow definition, falls back to 80.
			String eventLogName = workflowDefinition.getEventLogName();
			
			commentMaxLength = getCommentMaxLength(vwSession, eventLogName);
		}
		catch(Throwable t)
		{
		}				
		return commentMaxLength;
	}
	
	/**
	 * Returns the maximum length of the comment field.
	 * This value is read from the F_Comment field of the event log definition.
	 * Save off the result so it can be reused on the next call.
	 * 
	 * @param vwSession the PE session
	 * @param eventLogName name of the event log
	 * @return The maximum length of the comment field.
	 */
	private static int getCommentMaxLength(VWSession vwSession, String eventLogName) {
		
		// get value for the PE instance and event log from cache if possible
		// note the use of the connection point since that is what is unique for a PE instance 
		String key = vwSession.getConnectionPointName() + "_" + eventLogName;
		// The key joins the connection point name and event log name with an underscore, e.g.
		// "CP1" and "Log1" give "CP1_Log1". The map is static, so entries are shared across all
		// users and sessions, and nothing in this class removes them.
		Integer cachedCommentMaxLength = commentMaxLengthMap.get(key);
		if (cachedCommentMaxLength != null) {
			return cachedCommentMaxLength.intValue();
		}
		
		// default if the length cannot be returned
		int commentMaxLength = 80;
		// The 80 fallback is cached too when the lookup fails, so a failing event log keeps
		// returning 80 for this key without another server call.
		try
		{		
			VWLog vwLog = vwSession.fetchEventLog(eventLogName);
			VWLogDefinition vwLogDef = vwLog.fetchLogDefinition();    
			VWExposedFieldDefinition vwFieldDef = vwLogDef.getField("F_Comment");
			commentMaxLength =  vwFieldDef.getLength();
		}
		catch(Throwable t)
		{
		}				

		// cache max length of the Process Comment field
		commentMaxLengthMap.put(key, commentMaxLength);

		return commentMaxLength;
	}	
	/**
	 * Returns the roles for the current application space.
	 * 
	 * @param request http servlet request.
	 * @param vwSession
	 * @param applicationSpaceName name of current application space
	 * @param propertyFlags
	 * @param accessFlag
	 * @return the roles of the current application space
	 */
	public static VWRole[] getProcessRoles(HttpServletRequest request, VWSession vwSession, String applicationSpaceName, int propertyFlags, int accessFlag) throws Exception {
		final String methodName = "getProcessRoles";
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		VWRole[] roles = null;
		
		try {
			Class<?>[] parameterTypes = {String.class, int.class, int.class};
			// getDeclaredMethod finds only methods declared on VWSession itself. It throws
			// NoSuchMethodException when the PE API on the classpath lacks this overload, which
			// selects the fallback below.
			Method fetchRoles = VWSession.class.getDeclaredMethod(
				"fetchRoles", parameterTypes);
			
			if (fetchRoles == null) {
				throw new NoSuchMethodException(
					"process.error.exception.nodeclaredmethod");
			}
			
			// PE Java api call to get process roles
			Logger.logDebug(P8Workflow.class, methodName, request, "Making new 5.2 PE Java api call to get process roles for application space: " + applicationSpaceName);
			Object[] parameters = {applicationSpaceName, propertyFlags, accessFlag};
			// Exceptions raised inside fetchRoles arrive wrapped in InvocationTargetException, not
			// as VWException, and are thrown to the caller.
			roles = (VWRole[]) fetchRoles.invoke(vwSession, parameters);			
		}
		catch (NoSuchMethodException nme) {
			
			Logger.logDebug(P8Workflow.class, methodName, request, "Making old PE Java api call to get process roles for application space: " + applicationSpaceName);
			
			// In the fallback only access flag 4 maps to fetchMyRoles. Any other flag lists role
			// names and fetches each role with its own server call, and propertyFlags is not used.
			if (accessFlag == 4) 
			{				
				roles = vwSession.fetchMyRoles(applicationSpaceName);
			}
			else 
			{				
				String[] roleNames = vwSession.fetchRoleNames(applicationSpaceName, accessFlag);
				
				// With no role names the method returns null rather than an empty array.
				if (roleNames.length > 0) 
				{
					roles = new VWRole[roleNames.length];
					
					for (int i = 0; i < roleNames.length; i++) 
					{
						roles[i] = vwSession.fetchRole(applicationSpaceName, roleNames[i]);
					}
				}
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return roles;
	}
	
	/**
	 * Returns the current or "my" role for the current application space.
	 * 
	 * @param request http servlet request.
	 * @param vwSession
	 * @param applicationSpaceName name of current application space
	 * @param roleName name of current role
	 * @param propertyFlags
	 * @param accessFlag
	 * @return the current or "my" role for the current application space
	 */
	public static VWRole getProcessRole(HttpServletRequest request, VWSession vwSession, 
		String applicationSpaceName, String roleName, 
		int propertyFlags, int accessFlag) throws Exception {
		
		final String methodName = "getProcessRole";
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		VWRole role = null;
		
		try {
			Class<?>[] parameterTypes = {String.class, String.class, int.class, int.class};
			Method fetchRole = VWSession.class.getDeclaredMethod(
				"fetchRole", parameterTypes);
			
			if (fetchRole == null) {
				throw new NoSuchMethodException(
					"process.error.exception.nodeclaredmethod");
			}
			
			// PE Java api call to get process role
			Logger.logDebug(P8Workflow.class, methodName, request, "Making new 5.2 PE Java api call to get process role : " + roleName);
			Object[] parameters = {applicationSpaceName, roleName, propertyFlags, accessFlag};
			role = (VWRole) fetchRole.invoke(vwSession, parameters);			
		}
		catch (NoSuchMethodException nme) {
			
			Logger.logDebug(P8Workflow.class, methodName, request, "Making old PE Java api call to get process role : " + roleName);
			
			// In the fallback, access flag 0 asks for the caller's own role and propertyFlags is
			// not used. fetchMyRole takes the role name first, while fetchRole takes the
			// application space first.
			if (accessFlag == 0) {				
				// for backwards compatible
				role = vwSession.fetchMyRole(roleName, applicationSpaceName);
			}
			else
			{				
				// for backwards compatible
				role = vwSession.fetchRole(applicationSpaceName, roleName);
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return role;
	}
	
	
	/**
	 * Clear the list of stored step elements for the session
	 * 
	 * @param request HTTP servlet request object.
	 */
	public static void clearStepElementList(HttpServletRequest request)
	{
		String methodName = "clearStepElementList";		
		
		// getSession(false) avoids creating a session just to clear it.
		HttpSession session = request.getSession(false);
		
		if (session != null) {
			Hashtable<String, VWStepElement> stepElementList = (Hashtable<String, VWStepElement>)session.getAttribute("p8_process_steps");
			
			if (stepElementList != null)
			{
				// Clears the shared table in place, removing entries stored by both setStepElement
				// and cacheStepElement. The attribute itself stays in the session.
				stepElementList.clear();
			}
		}
	}
	
	/**
	 * Retrieve the step element attached to the session for the
	 * main element of the process step.
	 * 
	 * @param request HTTP servlet request object.
	 * @param wobNum work_object_number of the step element.
	 */
	public static VWStepElement getStepElement(HttpServletRequest request, String wobNum)
	{
		String methodName = "getStepElement";		
		
		HttpSession session = request.getSession(false);
		VWStepElement stepElement = null;
		
		if (session != null) {
			Hashtable<String, VWStepElement> stepElementList = (Hashtable<String, VWStepElement>)session.getAttribute("p8_process_steps");
			if (stepElementList != null && wobNum != null)
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Retrieve step from session list - wobNum: " + wobNum);
				// Looks up the plain wobNum key only, so steps cached with instruction sheet and
				// work order ids are not returned here.
				stepElement = stepElementList.get(wobNum);
			}
		}
		
		return stepElement;
	}	
	
	/**
	 * Retrieve the step element attached to the session for the
	 * element of the process step concerning one attachment.
	 * 
	 * @param request HTTP servlet request object.
	 * @param wobNum work_object_number of the step element.
	 * @param instrSheetId ID of the instruction sheet being processed.
	 * @param workOrderId ID of the work order of the instruction 
	 * sheet being processed.
	 */
	public static VWStepElement getStepElementFromCache(HttpServletRequest request, String wobNum, 
		Integer instrSheetId, Integer workOrderId)
	{
		String methodName = "getStepElementFromCache";		
		
		HttpSession session = request.getSession(false);
		VWStepElement stepElement = null;
		
		if (session != null) {
			Hashtable<String, VWStepElement> stepElementList = (Hashtable<String, VWStepElement>)session.getAttribute("p8_process_steps");
			if (stepElementList != null && wobNum != null)
			{
				String cacheKey = wobNum;
				// This must build the key exactly as cacheStepElement does. Entries stored under
				// the composite key are not found by getStepElement(request, wobNum).
				if(instrSheetId != null && workOrderId != null)
				{
					cacheKey += "." + instrSheetId.toString() + "." + workOrderId.toString();
				}
				Logger.logDebug(P8Workflow.class, methodName, request, "Retrieve step from session list - cacheKey: " + cacheKey);
				stepElement = stepElementList.get(cacheKey);
			}
		}
		
		return stepElement;
	}	
	
	/**
	 * Store the step in a hashtable of steps keyed by work_object_number.
	 * Use this list to retrieve steps that do not require a search.  Only actions that 
	 * update the step should store it here.  Retrieving a step again via a search will
	 * update it in the list.  These steps should be removed from the list when the 
	 * step is complete.
	 * 
	 * @param request HTTP servlet request object.
	 * @param stepElement step element to be updated.
	 * @param wobNum work_object_number of the step element.
	 */
	public static void setStepElement(HttpServletRequest request, VWStepElement stepElement, String wobNum)
	{
		String methodName = "setStepElement";
		
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		Hashtable<String, VWStepElement> stepElementList = (Hashtable<String, VWStepElement>)request.getSession(true).getAttribute("p8_process_steps");
		
		if (stepElementList == null)
		{
			stepElementList = new Hashtable<String, VWStepElement>();
			request.getSession(true).setAttribute("p8_process_steps", stepElementList);
			// After storing the new table the method calls itself once, and that call performs the
			// put or remove. A first call with a null step therefore just leaves an empty table.
			setStepElement(request, stepElement, wobNum);
		}
		else
		{
			if (stepElement != null)
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Add step to session list - wobNum: " + wobNum);				
				// Hashtable rejects null keys, so a null wobNum fails here with
				// NullPointerException. A later put with the same wobNum replaces the earlier
				// step.
				stepElementList.put(wobNum, stepElement);
			}
			else
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Remove step from session list - wobNum: " + wobNum);
				// Removing a key that is absent is a no-op, but a null wobNum throws
				// NullPointerException.
				VWStepElement removeStepElement = stepElementList.remove(wobNum);
				removeStepElement = null;
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
	}
	
	/**
	 * Store the step element attached to the session for the
	 * element of the process step that will be updated.
	 * 
	 * Use this method to store information about the fetched
	 * work items associated with an attachment if several work items
	 * are fetched per work flow. 
	 * 
	 * @param request HTTP servlet request object.
	 * @param stepElement step element to be updated.
	 * @param wobNum work_object_number of the step element.
	 * @param instrSheetId ID of the instruction sheet being processed.
	 * @param workOrderId ID of the work order of the instruction 
	 * sheet being processed.
	 */
	public static void cacheStepElement(HttpServletRequest request, VWStepElement stepElement, 
		String wobNum, Integer instrSheetId, Integer workOrderId)
	{
		String methodName = "cacheStepElement";
		
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		Hashtable<String, VWStepElement> stepElementList = (Hashtable<String, VWStepElement>)request.getSession(true).getAttribute("p8_process_steps");
		
		if (stepElementList == null)
		{
			stepElementList = new Hashtable<String, VWStepElement>();
			request.getSession(true).setAttribute("p8_process_steps", stepElementList);
			// Same single recursive call as in setStepElement, after the new table is stored.
			cacheStepElement(request, stepElement, wobNum, instrSheetId, workOrderId);
		}
		else
		{
			// This key format is shared with getStepElementFromCache: wobNum alone, or
			// wobNum.instrSheetId.workOrderId when both ids are given, e.g. "W1" with ids 7 and 42
			// gives "W1.7.42". If only one id is given it is ignored and the plain wobNum key is
			// used.
			String cacheKey = wobNum;
			if(instrSheetId != null && workOrderId != null)
			{
				cacheKey += "." + instrSheetId.toString() + "." + workOrderId.toString();
			}
			if (stepElement != null)
			{
				Logger.logDebug(P8Workflow.class, methodName, request, 
					"Add step to session list - cacheKey: " + cacheKey);				
				stepElementList.put(cacheKey, stepElement);
			}
			else
			{
				Logger.logDebug(P8Workflow.class, methodName, request, 
					"Remove step from session list - cacheKey: " + cacheKey);
				VWStepElement removeStepElement = stepElementList.remove(cacheKey);
				removeStepElement = null;
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
	}
	
	/**
	 * Creates a step element from the workflow identifier.
	 * 
	 * @param request HTTP servlet request object.
	 * @param vwSession VWSession object to use to create the step element. 
	 * @param launchVersion workflow identifier.
	 * @param attachmentId attachment identifier.
	 */
	public static VWStepElement createStepElement(HttpServletRequest request, VWSession vwSession, String launchVersion, String attachmentId) throws Exception
	{
		final String methodName = "createStepElement";
		Logger.logEntry(P8Workflow.class, methodName, request);		
		
		VWStepElement stepElement = null;
		if(launchVersion != null)
		{
			
            // find if this launchVersion is encoded in label format 
            boolean requireLabelDecoding = false;
            String encodedTab = EncodingUtil.encodeLabel("\t");
            if (launchVersion.contains(encodedTab)) {
            	requireLabelDecoding = true;
            }
            
            // Decode launch version
            String decodedLaunchVersion = null;
            
            // decode using label decoding mechanism. 
            if(requireLabelDecoding) {
            	decodedLaunchVersion = EncodingUtil.decodeLabel(launchVersion);
            } 
            // throw back to URL decoding mechanism. 
            else {
				// workflow name may be encoded if it is launched from URL launch
				decodedLaunchVersion = URLDecoder.decode(launchVersion, "UTF-8");
            }			
			Logger.logDebug(P8Workflow.class, methodName, request, "decodedLaunchVersion = " + decodedLaunchVersion);
			
			boolean validIdentifier = true;
			if(decodedLaunchVersion != null)
			{
				validIdentifier = vwSession.checkWorkflowIdentifier(decodedLaunchVersion);
			}
			if(validIdentifier)
			{
				stepElement = vwSession.createWorkflow(decodedLaunchVersion);
				
				String mainAttachmentParameterName = null;
				try
				{
					mainAttachmentParameterName = (String)stepElement.getParameterValue("F_MAINATTACHMENT");
					Logger.logDebug(P8Workflow.class, methodName, request, "mainAttachmentParameterName = " + mainAttachmentParameterName);
				}
				catch(Throwable t)
				{
				}				
				
				if(mainAttachmentParameterName != null && attachmentId != null && attachmentId.length() > 0)
				{
					String decodedAttachmentId = null;
					// attachment name may be encoded if it is launched from URL launch
					if(requireLabelDecoding){
						decodedAttachmentId = EncodingUtil.decodeLabel(attachmentId);
					}
					else {
						decodedAttachmentId = URLDecoder.decode(attachmentId, "UTF-8");
					}
					Logger.logDebug(P8Workflow.class, methodName, request, "decodedAttachmentId = " + decodedAttachmentId);
					
					VWAttachment mainAttachment = createAttachment(request, decodedAttachmentId);
					VWParameter mainAttachmentParameter = stepElement.getParameter(mainAttachmentParameterName);
					if(mainAttachmentParameter != null)
					{
						addMainAttachment(request, stepElement, mainAttachmentParameter, mainAttachment, mainAttachmentParameterName);
					}
				}
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return stepElement;
	}	

	/**
	 * Returns true if the inbasket will show work for all users; 
	 * false otherwise.  Not all inbasket types support this.
	 * 
	 * @param request HTTP servlet request object.
	 * @param workBasket WorkBasket object to use to get the flag. 
	 * @return The flag.
	 */
	public static boolean getShowAllUsers(HttpServletRequest request, VWWorkBasket workBasket)
	{
		final String methodName = "getShowAllUsers";
		Logger.logEntry(P8Workflow.class, methodName, request);		
		
		boolean showAllUsers = false;
		
		try
		{
			Class<?>[] parameterTypes = new Class[0];
			Method isShowWorkForAllUsersMethod = null;
			// Resolved by reflection so this works with PE APIs that lack the method. A missing
			// method or any other failure leaves the result false.
			isShowWorkForAllUsersMethod = VWWorkBasket.class.
				getDeclaredMethod("isShowWorkForAllUsers", parameterTypes);
			
			if(isShowWorkForAllUsersMethod != null)
			{
				Object[] parameters = new Object[0];
				showAllUsers = (Boolean)isShowWorkForAllUsersMethod.
					invoke(workBasket, parameters);
			}
		}
		catch(Throwable t) // catch all exceptions
		{
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return showAllUsers;
	}	

	/**
	 * Returns an integer representation of the user if the filter name
	 * is F_BoundUserName.  username is the short name value in the 
	 * directory server.
	 * 
	 * @param request HTTP servlet request object.
	 * @param vwSession VWSession object to use to perform the query. 
	 * @param filterName the name of the filter.
	 * @param filterNameValue value of the name filter.
	 * @return The integer representation of the user.
	 */
	public static Integer getBoundUserId(HttpServletRequest request, VWSession vwSession, String filterName, String filterNameValue)
	{
		final String methodName = "getBoundUserId";
		Logger.logEntry(P8Workflow.class, methodName, request);		
		
		Integer boundUserId = null;
		
		// filterName must not be null. Only F_BoundUserName is looked up; any other name, or a
		// failed lookup, returns null.
		if(filterName.equals("F_BoundUserName") && filterNameValue != null)
		{
			try
			{
				VWUserInfo userInfo = vwSession.fetchUserInfo(filterNameValue);
				Long userId = userInfo.getNamePx().getUserId();
				// The user id is narrowed from long to int, so ids above Integer.MAX_VALUE wrap.
				boundUserId = new Integer(userId.intValue());
				Logger.logDebug(P8Workflow.class, methodName, request, "Switching filter value: dataType = xs:integer, value = " + filterNameValue);
			}
			catch(Throwable t)
			{

			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return boundUserId;
	}
	
	/**
	 * Parses the string to get the value based on the dataType
	 * even though the dataType should be xs:string but VWWorkflowNumber
	 * formatting is needed if the filter is F_WobNum. 
	 * 
	 * @param request HTTP servlet request object.
	 * @param filterJSON JSON filter object to be parsed.
	 * @return the object.
	 */
	public static Object getFilterValue(HttpServletRequest request, JSONObject filterJSON) throws Exception
	{
		final String methodName = "getFilterValue";
		Logger.logEntry(P8Workflow.class, methodName, request);

		String dataType = (String)filterJSON.get("type");
		// The type key is required; a missing type throws NullPointerException. Types other than
		// the five listed are treated as strings.
		if(dataType.equals("xs:timestamp"))
		{
			String value = (String)filterJSON.get("value");
			
			Date dateValue = DateUtil.parseISODate(value, request);
			Logger.logDebug(P8Workflow.class, methodName, request, "Filter value: dataType = xs:timestamp, value = " + dateValue);
			Logger.logExit(P8Workflow.class, methodName, request);
			return dateValue;
		}
		else if(dataType.equals("xs:boolean"))
		{
			Boolean value = (Boolean)filterJSON.get("value");
			Logger.logDebug(P8Workflow.class, methodName, request, "Filter value: dataType = xs:boolean, value = " + value);
			Logger.logExit(P8Workflow.class, methodName, request);
			return value;
		}
		else if(dataType.equals("xs:integer"))
		{
			Object valueObject = filterJSON.get("value");
			
			// if the value has been sent from a string value from the client, the value will be a string and needs to be parsed
			Long value;			
			if (valueObject instanceof String) {				
				value = Long.parseLong((String)valueObject);
			}
			// value should already be of type Long as expected by the json.jar support
			else {				
				value = (Long)valueObject;
			}
						
			Logger.logDebug(P8Workflow.class, methodName, request, "Filter value: dataType = xs:integer, value = " + value);
			// The value is parsed as a long, then narrowed to int, e.g. "4294967297" becomes 1.
			return new Integer(value.intValue());
		}
		else if(dataType.equals("xs:guid"))
		{
			String value = (String)filterJSON.get("value");
			Logger.logDebug(P8Workflow.class, methodName, request, "Filter value: dataType = xs:guid, value = " + value);
			Logger.logExit(P8Workflow.class, methodName, request);
			return new VWGuid(value);
		}
		else if(dataType.equals("xs:double"))
		{
			Object valueObject = filterJSON.get("value");
			
			// if the value has been sent from a string value from the client, the value will be a string and needs to be parsed
			Double value;
			// A Double, a String or otherwise a Long is accepted. Any other type throws
			// ClassCastException.
			if (valueObject instanceof Double) {
				value = (Double)valueObject;
			}
			else if (valueObject instanceof String) {
				value = Double.parseDouble((String)valueObject);
			}
			// value should have been intialized as a Long as expected by the json.jar support
			else {
				Long valueLong = (Long)valueObject;
				value = new Double(valueLong.doubleValue());				
			}
			
			Logger.logDebug(P8Workflow.class, methodName, request, "Filter value: dataType = xs:double, value = " + value);
			Logger.logExit(P8Workflow.class, methodName, request);
			return value;
		}
		else
		{
			String value = (String)filterJSON.get("value");
			Logger.logDebug(P8Workflow.class, methodName, request, "Filter value: dataType = xs:string, value = " + value);
			
			// The field name is read from "field" here, whereas getSubstitutionValue reads it from
			// "name".
			String field = (String)filterJSON.get("field");
			
			// work object numbers need to be passed as VWWorkObjectNumber for these fields
			if(field != null && (field.equals("F_WobNum") || field.equals("F_WorkFlowNumber")))
			{
				Logger.logExit(P8Workflow.class, methodName, request);
				return new VWWorkObjectNumber(value);
			}
			else
			{
				Logger.logExit(P8Workflow.class, methodName, request);
				return value;
			}
		}		
	}	
	
			
	/**
	 * Retrieves the step element using a query against the inbasket 
	 * using an optional filter. 
	 * 
	 * 
	 * @param request HTTP servlet request object.
	 * @param resources application resources
	 * @param vwSession VWSession object that the current connection point.
	 * @param queueName name of the queue that contains the step.
	 * @param wobNum the work_object_number.
	 * @param instrSheetId optional instruction sheet id.
	 * @param workOrderId optional work order id.
	 * @param lockItem retrieve in write mode as opposed to readOnly mode
	 * @return The step element.
	 */
	public static VWStepElement retrieveStepElement(HttpServletRequest request, 
		MessageResources resources, VWSession vwSession, 
		String queueName, String wobNum, Integer instrSheetId, Integer workOrderId,
		boolean lockItem) throws Exception
	{
		VWStepElement stepElement = null;

		// use filter when optional parameters are present
		if(instrSheetId != null && workOrderId != null)
		{
			// Both ids must be present for the filtered query. With only one, the lookup falls
			// back to wobNum alone and the id is ignored.
			stepElement = getStepElementWithFilter(request, resources, vwSession, 
				queueName, wobNum, instrSheetId, workOrderId, lockItem);
		}
		// use wobNum only when optional parameters are not used
		else
		{
			stepElement = getStepElement(request, resources, vwSession, 
					queueName, wobNum, lockItem);			
		}
		return stepElement;		
	}
	
	/**
	 * Lock the step element for the current user.  
	 * This is used to lock the step element that is stored in session.
	 * 
	 * @param request HTTP servlet request object.
	 * @param resources application resources
	 * @param stepElement current step element
	 * @param vwSession VWSession object that the current connection point.
	 * @param queueName name of the queue that contains the step.
	 * @param wobNum the work_object_number.
	 */
	public static void lockStepElement(HttpServletRequest request, MessageResources resources,  
		VWSession vwSession, VWStepElement stepElement, String queueName, String wobNum)
		throws Exception
	{
		// Passes null ids, so a retry after a failed lock looks the step up by wobNum alone.
		lockStepElement(request, resources, vwSession, stepElement, 
			queueName, wobNum, null, null);		
	}
	
	/**
	 * Lock the step element for the current user.  
	 * This is used to lock the step element that is stored in session.
	 * 
	 * @param request HTTP servlet request object.
	 * @param resources application resources
	 * @param stepElement current step element
	 * @param vwSession VWSession object that the current connection point.
	 * @param queueName name of the queue that contains the step.
	 * @param wobNum the work_object_number.
	 * @param instrSheetId optional instruction sheet id.
	 * @param workOrderId optional work order id.
	 */
	public static void lockStepElement(HttpServletRequest request, MessageResources resources,  
		VWSession vwSession, VWStepElement stepElement, String queueName, String wobNum,
		Integer instrSheetId, Integer workOrderId) throws Exception
	{
		final String methodName = "lockStepElement";
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		try
		{
			if (stepElement.getLockedUserPx() != null )
			{
				// Lock the step element anyway.
				Logger.logDebug(P8Workflow.class, methodName, request, "Locking the step element now (with override = true).");
				stepElement.doLock(true); 
			}
			else {
				Logger.logDebug(P8Workflow.class, methodName, request, "Locking the step element now (with override = false).");
				stepElement.doLock(false);
			}
		}
		catch(VWException vwe)
		{
			Logger.logDebug(P8Workflow.class, methodName, request, vwe.getLocalizedMessage());
			
			// -714276796 is the server tuple for a missing write permission
			if ((Object) vwe instanceof VWServerException 
				&& -714276796 == (int) ((VWServerException) (Object) vwe).getTuple().longValue())
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Cannot lock the step.");

				throw new P8Exception("process.error.exception.taskinbasketsecurity");
			}
			else {
				// For any other lock failure the step is looked up again in write mode, which
				// throws P8Exception when the step is gone or locked by someone else. The element
				// that lookup returns is not stored, and the caller's stepElement is left as it
				// was.
				retrieveStepElement(request, resources, vwSession, queueName, 
					wobNum, instrSheetId, workOrderId, true);
			}
		}
    
		Logger.logExit(P8Workflow.class, methodName, request);
	}
		
	/**
	 * Retrieves the step element using a query against the inbasket. 
	 * Only retrieves a step if the correct user has the item in collaboration.
	 * 
	 * @param request HTTP servlet request object.
	 * @param resources application resources
	 * @param vwSession VWSession object that the current connection point.
	 * @param queueName name of the queue that contains the step.
	 * @param wobNum the work_object_number.
	 * @return The step element.
	 */
	public static VWStepElement getStepElement(HttpServletRequest request, 
		MessageResources resources, VWSession vwSession, String queueName, String wobNum)
		throws Exception
	{
		// This overload always retrieves in write mode, so the lock-holder checks in
		// getStepElementInternal apply.
		return getStepElement(request, resources, vwSession, queueName, wobNum, true);
	}

	/**
	 * Retrieves the step element using a query against the inbasket. 
	 * Only retrieves a step if the correct user has the item in collaboration.
	 * 
	 * @param request HTTP servlet request object.
	 * @param resources application resources
	 * @param vwSession VWSession object that the current connection point.
	 * @param queueName name of the queue that contains the step.
	 * @param wobNum the work_object_number.
	 * @param lockItem retrieve in write mode as opposed to readOnly mode
	 * @return The step element.
	 */
	public static VWStepElement getStepElement(HttpServletRequest request, 
		MessageResources resources, VWSession vwSession, String queueName, 
		String wobNum, boolean lockItem)
		throws Exception
	{
		final String methodName = "getStepElement";
		Logger.logEntry(P8Workflow.class, methodName, request);		
		
		VWStepElement stepElement = null;

		stepElement = 
			getStepElementInternal(request, vwSession, queueName, wobNum, null, null, lockItem);
		
	 	// A missing step always ends in tasknotavailable, so callers never receive null from this
	 	// method.
	 	if( stepElement == null )
	 	{
	 		Logger.logDebug(P8Workflow.class, methodName, request, "The stepElement cannot be found from any query.");
			throw new P8Exception("process.error.exception.tasknotavailable");
	 	}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return stepElement;
	}
	
	/**
	 * Retrieves the step element using a query against the inbasket 
	 * using an optional filter. Only retrieves a step if the correct user 
	 * owns the item in collaboration.
	 * 
	 * @param request HTTP servlet request object.
	 * @param resources application resources
	 * @param vwSession VWSession object that the current connection point.
	 * @param queueName name of the queue that contains the step.
	 * @param wobNum the work_object_number.
	 * @param instrSheetId optional instruction sheet id.
	 * @param workOrderId optional work order id.
	 * @return The step element.
	 */
	public static VWStepElement getStepElementWithFilter(HttpServletRequest request, 
		MessageResources resources, VWSession vwSession, String queueName, 
		String wobNum, Integer instrSheetId, Integer workOrderId,
		boolean lockItem) throws Exception
	{
		final String methodName = "getStepElementWithFilter";
		Logger.logEntry(P8Workflow.class, methodName, request);		
		
		VWStepElement stepElement = null;
		
		String filter = "F_WobNum = :A and F_InstrSheetId = :B and F_WorkOrderId = :C";
		// The values bind to :A, :B and :C in array order, so their order must match the
		// placeholders in the filter string.
		Object[] subsVars = {new VWWorkObjectNumber(wobNum), instrSheetId, workOrderId};
		Logger.logDebug(P8Workflow.class, methodName, request, 
			"F_InstrSheetId = " +instrSheetId + ", F_WorkOrderId = " + workOrderId);

		stepElement = 
			getStepElementInternal(request, vwSession, queueName, null, filter, subsVars, lockItem);

		if( stepElement == null )
	 	{
	 		Logger.logDebug(P8Workflow.class, methodName, request, "The stepElement cannot be found from any query.");
			throw new P8Exception("process.error.exception.tasknotavailable");
	 	}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return stepElement;
	}
	
	/**
	 * Internal method to retrieve the step element using a query against the inbasket 
	 * using an optional filter. Only retrieves a step if the correct user owns 
	 * the item in collaboration.
	 * 
	 * @param request HTTP servlet request object.
	 * @param vwSession VWSession object that the current connection point.
	 * @param queueName name of the queue that contains the step.
	 * @param wobNum the work_object_number.
	 * @param filter optional filter to use for the query.
	 * @param subsVars substitution variables corresponding 
	 * to the optional filter.
	 * @return The step element.
	 */
	private static VWStepElement getStepElementInternal(HttpServletRequest request, 
		VWSession vwSession, String queueName, String wobNum,
		String filter, Object[] subsVars, boolean lockItem)throws Exception
	{
		final String methodName = "getStepElementInternal";
		Logger.logEntry(P8Workflow.class, methodName, request);		
		
		VWStepElement stepElement = null;
		
		Logger.logDebug(P8Workflow.class, methodName, request, "Trying to get queue name " + queueName + " from VWSession.");
		
		/*********************************************************************
		 * Get the VWQueue object from the session object using the queue name
		 *********************************************************************/		
		VWQueue queue = vwSession.getQueue(queueName);

		/*********************************************************************
		 * Create and execute the filter to find the step element to work on.
		 *********************************************************************/
		int dataBaseType = vwSession.getDatabaseType();
		Logger.logDebug(P8Workflow.class, methodName, request, "Database type = " + dataBaseType);

		// Define a query on the index named "F_WobNum" for a specific WobNum value
		String indexName = "F_WobNum";
		Object[] values = null;
		// Without a wobNum the index is dropped and the query relies entirely on filter and
		// subsVars, which is how getStepElementWithFilter calls it.
		if(wobNum != null)
		{
			VWWorkObjectNumber workObjectNumber = new VWWorkObjectNumber(wobNum);
			Logger.logDebug(P8Workflow.class, methodName, request, 
				"Work object number = " + workObjectNumber);
			// The same one-value array is passed below as both the lower and upper index value, so
			// the index range covers exactly this work object number.
			values = new Object[] {workObjectNumber };
		}
		else
		{
			indexName = null;
			values = null;
		}
    
		// Create a queue query for unlocked items
		int queryFlags = 32 | 64;
		// For queues of type 2 the first query also sets bit 2; the later queries use a fixed
		// value and do not repeat this.
		if(queue.getQueueType() == 2)
		{
			queryFlags |= 2;
		}
	
		// Create the query to determine the step element (fetch type 5)
		VWQueueQuery queueQuery = 
			queue.createQuery(indexName, values, values, queryFlags, 
			filter, subsVars, 5);
	
		// Only the first hit is used. An unlocked item found by this first query is returned
		// without any lock-holder check, even when lockItem is true.
		if (queueQuery.hasNext())
		{
			stepElement = (VWStepElement) queueQuery.next();					
			Logger.logDebug(P8Workflow.class, methodName, request, "Found stepElement from VWQueueQuery.");
		}
		else
		{
			Logger.logDebug(P8Workflow.class, methodName, request, "Could not find unlocked stepElement from VWQueueQuery. Looking for locked ones.");
			
			// Create a queue query that also returns locked items, returns a queue element (fetch type 3)
			queryFlags = 99;
		
			// Fetch type 3 returns queue elements rather than step elements, which is needed
			// because the lock holder is read from VWQueueElement.getLockedUser. From here on both
			// remaining queries use the fixed flag value 99.
			queueQuery = 
				queue.createQuery(indexName, values, values, queryFlags, 
				filter, subsVars, 3);
		
			if (queueQuery.hasNext())
			{		
				// Get the locked user ID or null if the element is not locked.
				Logger.logDebug(P8Workflow.class, methodName, request, "Found some locked queueElements, checking the locked user.");
		
				// Only the first matching queue element is examined. Its lock holder is what the
				// checks below compare against the step element fetched by the next query.
				VWQueueElement queueElement = (VWQueueElement)queueQuery.next();
          
				if(queueElement == null)
		 		{
		 			Logger.logDebug(P8Workflow.class, methodName, request, "The stepElement cannot be found, query says it has an item, but was not retrieved.");
					throw new P8Exception("process.error.exception.tasknotavailable");
		 		}
				// locked user can be null if not locked
				String lockedUserName = queueElement.getLockedUser();		
		
				Logger.logDebug(P8Workflow.class, methodName, request, "Locked user = " + lockedUserName);
				// The current user's name is read only to compare it with the lock holder. If the
				// user info is missing it stays null, and with lockItem set any item that has a
				// lock holder then fails with taskislockedby.
				VWUserInfo currentUserInfo = vwSession.fetchCurrentUserInfo();
				String currentUserName = null;
				if(currentUserInfo != null)
				{
					currentUserName = currentUserInfo.getName();
				}
							
				// Now create the query with fetch type 5 to get the stepElement.
				queueQuery = 
					queue.createQuery(indexName, values, values, queryFlags, 
					filter, subsVars, 5);
		
				if (queueQuery.hasNext())
				{
					stepElement = (VWStepElement) queueQuery.next();					
					Logger.logDebug(P8Workflow.class, methodName, request, "Found stepElement associated with queueElement.");										
					
					// In write mode the step is returned only to the user holding its lock. In
					// read-only mode it is returned whoever holds it.
					if (lockItem) 
					{
						String originator = stepElement.getOriginator();				
	
						// This branch needs a lock holder, a current user name and an originator.
						// blockOriginator is set to true just below, so only the lock holder is
						// compared, ignoring case, and an originator who does not hold the lock is
						// refused like anyone else.
						if (lockedUserName != null &&
							currentUserName != null && 
							originator != null) 
						{						
							boolean blockOriginator = true;			
							
							if (blockOriginator) 
							{
								// If the current user does not own the item in collaboration, 
								// then do not perform the task, even for the originator.
								if (!lockedUserName.equalsIgnoreCase(currentUserName)) 
								{
									throw new P8Exception("process.error.exception.taskislockedby", 
										new Object[]{lockedUserName} );
								}
							}
							else
							{
								// If the current user does not originate and 
								// does not own the item in collaboration, 
								// then do not perform the task.
								if (!lockedUserName.equalsIgnoreCase(currentUserName)
									&& !originator.equalsIgnoreCase(currentUserName)) 
	              		        {
									throw new P8Exception("process.error.exception.taskislockedby", 
										new Object[]{lockedUserName} );
								}
							}
						}
						else
						{
							// If the current user does not own the item in collaboration, 
							// then do not perform the task.
							if( lockedUserName != null && !lockedUserName.equalsIgnoreCase(currentUserName) ) 
							{
								throw new P8Exception("process.error.exception.taskislockedby", 
									new Object[]{lockedUserName} );
							}
							else if(lockedUserName == null)
							{
								// Reached in write mode when the found item has no lock holder at
								// all. The caller gets taskfailurelocked instead of an element it
								// could not lock.
								throw new P8Exception("process.error.exception.taskfailurelocked");
							}
						}
	
						Logger.logDebug(P8Workflow.class, methodName, request, 
							"Returning stepElement for current user = " + currentUserName);
					}
					else
					{
						Logger.logDebug(P8Workflow.class, methodName, request, 
							"Returning stepElement in readOny mode");
					}
	 			}
	 			else
	 			{
		 			Logger.logDebug(P8Workflow.class, methodName, request, 
		 				"No stepElement was returned from queueQuery.");
	 			}
           		}
	 	   	} 		
		
   		Logger.logExit(P8Workflow.class, methodName, request);		
   		return stepElement;
	}	
	
	/**
	 * Updates parameter in step element.
	 * 
	 * @param request HTTP servlet request object.
	 * @param connection P8Connection object.
	 * @param stepElement VWStepElement object to be modified.
	 * @param dataField VWParameter containing class information related 
	 * to the name.
	 * @param name name of the parameter.
	 * @param values JSON array of objects where the objects can be string, 
	 * int, date, etc.
	 */
	public static void setParameter(HttpServletRequest request, P8Connection connection, 
		VWStepElement stepElement, VWParameter dataField, String name, JSONArray values) 
		throws Exception
	{
		final String methodName = "setParameter";
		Logger.logEntry(P8Workflow.class, methodName, request);
		Logger.logDebug(P8Workflow.class, methodName, request, "Update parameter: name = " + name + " values = " + values);
		
		// The whole update holds the connection monitor, so it runs one at a time with the session
		// and attachment lookups that lock the same connection.
		synchronized(connection)
		{
			// A null or system parameter is written only for the three names below. F_Trackers
			// falls through to the normal path, and any other name is skipped. Each of the three
			// branches reads values.get(0), so the array must have at least one entry.
			if(dataField == null || dataField.isSystemParameter())
			{
				if(name.equals("F_Responses"))
				{
					String response = (String)values.get(0);
					// An empty or null response leaves the selected response unchanged.
					if(response != null && response.length() > 0)
					{
						stepElement.setSelectedResponse(response);
					}
					Logger.logExit(P8Workflow.class, methodName, request);
					return;
				}
				// The Subject field is set if a non-empty subject is given.
				else if(name.equals("F_Subject"))
				{
					String subject = (String)values.get(0);
					if(subject != null && subject.length() > 0)
					{
						stepElement.setParameterValue(name, subject, true);
					}
					Logger.logExit(P8Workflow.class, methodName, request);
					return;
				}
				// The Comment is set even if empty since the user could have deleted the comment.
				else if(name.equals("F_Comment"))
				{
					String comment = (String)values.get(0);
					if(comment != null)
					{
						stepElement.setParameterValue(name, comment, true);
					}
					Logger.logExit(P8Workflow.class, methodName, request);
					return;
				}
				else if(name.equals("F_Trackers"))
				{					
					// continue to set this field on the stepElement
				}
				else
				{
					Logger.logDebug(P8Workflow.class, methodName, request, "Set parameter: name = " + name + ", is null or a system field and will not be saved.");
					Logger.logExit(P8Workflow.class, methodName, request);
					return;
				}
				
				
			}
			// If Read Only or Write Only, do not need to proceed
			Integer mode = dataField.getMode();
			// Write-only fields are skipped when the client sent a single empty string or an empty
			// array, so an existing value is left in place. Any other input is written.
			if(mode.equals(2)) // write only
			{
				// If the size of the values is 1, verify if the object
				// is a string.
				if(values.size() == 1)
				{
					Object objValue = values.get(0);
					if(objValue instanceof String)
					{
						String strValue = (String)objValue;
						if(strValue.length() == 0)
						{
							Logger.logDebug(P8Workflow.class, methodName, request, "Data field is type WRITE only, no value set: " + name);
							Logger.logExit(P8Workflow.class, methodName, request);
  					      	return;
						}
					}
				}
		        else if(values.size() == 0 && dataField.isArray())
		        {
        				Logger.logDebug(P8Workflow.class, methodName, request, "Data field array is type write only, no value set: " + name);
			      			Logger.logExit(P8Workflow.class, methodName, request);
        					return;
		        }
			}
			else if(mode.equals(1)) // read only
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Data field is type READ only, no value set: " + name);
	    			Logger.logExit(P8Workflow.class, methodName, request);
				return;
			}

			// Create the P8 object
			// type can be integer, string, date, boolean, double, 
			// participant or attachment
			int type = dataField.getFieldType();
			
			Object[] objectValues = null;
			// objectValues stays null when values is null or empty. The exception is attachment
			// fields, which get one empty attachment below.
			if(values != null && values.size() > 0)
			{
				objectValues = new Object[values.size()];
				if(type == 1) // integer
				{
					for(int i = 0; i < values.size(); i++)
					{
						// values may arrive as String, Integer or Long
						try
						{
							// Each entry may be a String, Integer or Long, found by trying casts
							// in that order. A blank string or null becomes 0, and a string that
							// is not a number throws NumberFormatException.
							String criteriaValue = (String)values.get(i);
							if(criteriaValue != null && criteriaValue.length() > 0)
							{
								objectValues[i] = new Integer(criteriaValue);
							}
							else
							{
								objectValues[i] = new Integer(0);
							}
						}
						catch(ClassCastException cce)
						{
							try
							{
								Integer criteriaValue = (Integer)values.get(i);
								if(criteriaValue != null)
								{
									objectValues[i] = criteriaValue;
								}
								else
								{
									objectValues[i] = new Integer(0);
								}
							}
							catch(ClassCastException ccex)
							{
								// convert a Long to an integer type
								Long criteriaValue = (Long)values.get(i);
								if(criteriaValue != null)
								{
									objectValues[i] = new Integer(criteriaValue.intValue());
								}
								else
								{
									objectValues[i] = new Integer(0);
								}
							}
						}
					}
				}
				else if(type == 2) // string
				{				
					for(int i = 0; i < values.size(); i++)
					{
						String criteriaValue = (String)values.get(i);
						objectValues[i] = criteriaValue;
					}				
				}
				else if(type == 4) // boolean
				{
					for(int i = 0; i < values.size(); i++)
					{
						try
						{
							String criteriaValue = (String)values.get(i);
							// new Boolean(String) is true only for "true" in any case. Null and
							// any other text give false.
							objectValues[i] = new Boolean(criteriaValue);
						}
						catch(ClassCastException cce)
						{
							// value is already of type Boolean
							objectValues[i] = (Boolean)values.get(i);
						}
					}
				}
				else if(type == 8) // double
				{
					for(int i = 0; i < values.size(); i++)
					{
						// values may arrive as String, Double or Long
						try
						{
							// Each entry may be a String, Double or Long, tried in that order. A
							// blank string or null becomes 0.0, and non-numeric text throws
							// NumberFormatException.
							String criteriaValue = (String)values.get(i);
							if(criteriaValue != null && criteriaValue.length() > 0)
							{
								objectValues[i] = new Double(criteriaValue);
							}
							else
							{
								objectValues[i] = new Double(0.0);
							}
						}
						catch(ClassCastException cce)
						{
							try
							{
								Double criteriaValue = (Double)values.get(i);
								if(criteriaValue != null)
								{
									objectValues[i] = criteriaValue;
								}
								else
								{
									objectValues[i] = new Double(0.0);
								}
							}
							catch(ClassCastException ccex)
							{
								// convert a Long to a double type
								Long criteriaValue = (Long)values.get(i);
								if(criteriaValue != null)
								{
									objectValues[i] = new Double(criteriaValue.doubleValue());
								}
								else
								{
									objectValues[i] = new Double(0.0);
								}
							}
						}
					}						
				}
				else if(type == 16) // date
				{
					for(int i = 0; i < values.size(); i++)
					{
						// Convert back to date object
						String criteriaValue = (String)values.get(i);
						// A blank string stores the no-date time value, which getDateValue turns
						// back into an empty string when read. Any other value is parsed as an ISO
						// date.
						if(criteriaValue != null && criteriaValue.length() == 0)
						{
							// input date was blanked out by user --> set default (no) date 
							objectValues[i] = new Date(Long.parseLong(NO_DATE_VALUE));
						}
						else
						{
							objectValues[i] = DateUtil.parseISODate(criteriaValue, request);
						}
					}					
				}
				else if(type == 64) // participant
				{
					// keep the array of VWParticipants the same size as the values

					objectValues = new VWParticipant[values.size()];
					// Entries that are not JSON objects leave a null slot. If the only entry is
					// not a JSON object, the whole value becomes null and is written through the
					// array branch below.
					for (int i = 0; i < values.size(); i++) {
						Object objValue = values.get(i);
						if (objValue instanceof JSONObject) {
							
							JSONObject criteriaValue = (JSONObject) objValue;							
							String shortName = (String)criteriaValue.get("shortName");
							VWParticipant participant = new VWParticipant();
							participant.setParticipantName(shortName);
							objectValues[i] = participant;
						}
						else if (values.size() == 1) {
							// set to null
							objectValues = null;
						}
					}
				}
				else if(type == 32) // attachment
				{
					objectValues = new VWAttachment[values.size()];
					for(int i = 0; i < values.size(); i++)
					{
						// Each entry must be a JSON object carrying attachment_type and
						// attachment_library_type. A missing value for either throws
						// NullPointerException when unboxed.
						JSONObject criteriaValue = (JSONObject)values.get(i);
						String attachmentName = (String)criteriaValue.get("attachment_name");
						Long attType = (Long)criteriaValue.get("attachment_type");
						int attachmentType = attType.intValue();
						String repositoryId = (String)criteriaValue.get("attachment_repository_id");
						
						// fill in missing description and library name depending on the library type
						String description = (String)criteriaValue.get("attachment_description");
						String libraryName = (String)criteriaValue.get("attachment_library_name");
						Long libType = (Long)criteriaValue.get("attachment_library_type");
					
						// Missing library names and descriptions are filled in per library type.
						// Type 3 uses the object store display name and the domain id. Types 4 and
						// 5 use the server name. Type 6 uses the server name and CMIS repository
						// id. Type 7 uses the OAuth client id of the configured repository.
						if (libType.longValue() == 3L) {
							
							if (libraryName == null || libraryName.length() == 0) { 
								libraryName = getObjectStoreDisplayName(request, connection, repositoryId, libraryName);
							}
														
							if (description == null || description.length() == 0) {
								description = connection.getDomain().get_Id().toString();
							}							
						}
						else if (libType.longValue() == 4L || 
								 libType.longValue() == 5L) {
							
							if (libraryName == null || libraryName.length() == 0) { 
								libraryName = getServerName(request, repositoryId, libraryName);
							}
						}
						else if (libType.longValue() == 6L) {
							
							if (libraryName == null || libraryName.length() == 0) { 
								libraryName = getServerName(request, repositoryId, libraryName);
							}						
							
							if (description == null || description.length() == 0) {
								description = getCMISRepositoryID(request, repositoryId);
							}
						}
						else if (libType.longValue() == 7L) {
							if (libraryName == null || libraryName.length() == 0) { 
								libraryName = getBoxClientId(request, repositoryId);
							}
						}						
						String id = (String)criteriaValue.get("attachment_id");					
				
						VWAttachment attachment = new VWAttachment();
						attachment.setAttachmentName(attachmentName);
						
						// For document attachments in library type 3, an empty version stores the
						// version series id. "-1" stores the series id with version -1, which
						// getPersistableObject resolves to the released version, or the current
						// one if none is released. Any other version is stored alone and read
						// there as the document's own id.
						if(attachmentType == 3)
					    {
							// for library type 3, id = vsId, and version = versionableId
							if (libType.longValue() == 3L) {										
								String vsId = (String)criteriaValue.get("attachment_vsid");
								String version = (String)criteriaValue.get("attachment_version");

								if( version == null || version.length() == 0 ) {									
									attachment.setId( vsId );
								}
								else {					
									// versionableId is Id and versionNumber is Version
									if(version.equals("-1")) {										
										attachment.setVersion(version);
										attachment.setId(vsId);
									}				
									else {										
										attachment.setVersion(version);
									}
								}
							}
							else {								
								// Other library types keep either the plain id or the version,
								// never both.
								String version = (String)criteriaValue.get("attachment_version");
								if( version == null || version.length() == 0 ) {
									attachment.setId(id);
								}
								else {					
									attachment.setVersion(version);									
								}						    
							}
					    }
					    else
					    {
					    	attachment.setId(id);
					    }
						
						attachment.setType(attachmentType);
						attachment.setLibraryName(libraryName);
						attachment.setLibraryType(libType.intValue());
						attachment.setAttachmentDescription(description);
						
						objectValues[i] = attachment;
					}
				}
			}
			else
			{
				// with no values, an attachment field gets a single empty attachment
				if(type == 32)
				{
					VWAttachment attachment = new VWAttachment();
					objectValues = new Object[1];
					objectValues[0] = attachment;
				}
			}
	
			// single valued fields get the first value, arrays get all values
			if(!dataField.isArray() && objectValues != null)
			{
				// A single-valued field takes only the first converted value. When objectValues is
				// null, even a single-valued field goes to the array branch and receives null.
				stepElement.setParameterValue(name, objectValues[0], true);
			}
			else
			{
				// launch steps are set without the writable check
				if(stepElement.getIsLaunchStep()) {
					stepElement.setParameterValue(name, objectValues, false);
				}
				else {
					stepElement.setParameterValue(name, objectValues, true);
				}
			}
			
		}

		Logger.logExit(P8Workflow.class, methodName, request);
	}
	
	private static String getObjectStoreDisplayName(HttpServletRequest request, P8Connection connection, String repositoryId, String objectStoreName) 
	{
		String objectStoreDisplayName = null;
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		
		synchronized(connection)
		{
			String objectStoreSymbolicName = null;
			// Without a repository id, the configured repositories are searched by symbolic object
			// store name, ignoring case, and the first match wins.
			if(repositoryId == null || repositoryId.length() <= 0)
			{
				for(RepositoryConfig repository : desktopConfig.getRepositoryList())
				{
					objectStoreSymbolicName = repository.getObjectStore();
					if(objectStoreSymbolicName != null && objectStoreSymbolicName.equalsIgnoreCase(objectStoreName))
					{
						objectStoreDisplayName = repository.getObjectStoreDisplayName();
						break;
					}
				}
			}
			else
			{
				RepositoryConfig repositoryConfig = desktopConfig.getRepository(repositoryId);
				objectStoreDisplayName = repositoryConfig.getObjectStoreDisplayName();
			}
			// When no configured display name is found, the object store itself is fetched for its
			// display name.
			if(objectStoreDisplayName == null)
			{			
				ObjectStore os = P8Util.getObjectStore(connection, objectStoreName);
				objectStoreDisplayName = os.get_DisplayName();
			}
		}
		return objectStoreDisplayName;
	}
	
	private static String getServerName(HttpServletRequest request, String repositoryId, String libraryName) 
	{
		String serverName = null;
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		
		// With no repository id the given library name is returned unchanged.
		if(repositoryId != null && repositoryId.length() > 0) {
			RepositoryConfig repositoryConfig = desktopConfig.getRepository(repositoryId);
			serverName = repositoryConfig.getServerName();
		}
		else {
			serverName = libraryName;
		}		
		
		return serverName;
	}	
	
	private static String getCMISRepositoryID(HttpServletRequest request, String repositoryId) 
	{
		String cmisRepositoryID = null;
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		
		if(repositoryId != null && repositoryId.length() > 0) {
			RepositoryConfig repositoryConfig = desktopConfig.getRepository(repositoryId);
			cmisRepositoryID = repositoryConfig.getCmisRepositoryID();
		}
		
		return cmisRepositoryID;
	}	
	
	private static String getBoxClientId(HttpServletRequest request, String repositoryId) 
	{
		String oAuthClientId = null;
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		
		if(repositoryId != null && repositoryId.length() > 0) {
			RepositoryConfig repositoryConfig = desktopConfig.getRepository(repositoryId);
			oAuthClientId = repositoryConfig.getOAuthClientId();
		}
		
		return oAuthClientId;
	}	
	
	/**
	 * Get the appropriate repository id that matches the PE object store name.
	 * If multiple repositories get returned, the one with matching server name
	 * as the default repository will be returned.
	 * 
	 * @param desktopConfig
	 * @param defaultRepositoryId
	 * @param objectStoreName
	 * @return String rawRepositoryId
	 */
	public static String getRepositoryId(DesktopConfig desktopConfig, String defaultRepositoryId, String objectStoreName)
	{
		RepositoryConfig config = getRepositoryConfig(desktopConfig, defaultRepositoryId, objectStoreName);
		// Returns an empty string rather than null when nothing matches.
		return (config == null) ? "" : config.getObjectId();
	}
	
	/**
	 * Get the appropriate repository id that matches the PE object store name.
	 * This methods tries to find the object store name first from
	 * objectStoreDisplayName, then from objectStore.
	 */
	public static String getRepositoryIdFromObjectStoreName(DesktopConfig desktopConfig, String defaultRepositoryId, String objectStoreName)
	{
		RepositoryConfig config = getRepositoryConfig(desktopConfig, defaultRepositoryId, objectStoreName);
		// Same lookup as getRepositoryId: display name first, then symbolic name, with an empty
		// string when nothing matches.
		return (config == null) ? "" : config.getObjectId();
	}
	
	/**
	 * Get the appropriate repository config that matches the PE object store name.
	 * If multiple repositories get returned, the one with matching server name
	 * as the default repository will be returned.
	 * 
	 * @param desktopConfig
	 * @param defaultRepositoryId
	 * @param objectStoreName
	 * @return RepositoryConfig
	 */
	public static RepositoryConfig getRepositoryConfig(DesktopConfig desktopConfig, String defaultRepositoryId, String objectStoreName)
	{
		RepositoryConfig repoConfig = null;
		
		// get all repositories with the specified object store name
		ArrayList<RepositoryConfig> repositories = new ArrayList<RepositoryConfig>();
		for (RepositoryConfig repository : desktopConfig.getRepositoryList()) {
			String repoObjectStoreName = repository.getObjectStoreDisplayName();
			if (repoObjectStoreName != null && repoObjectStoreName.equalsIgnoreCase(objectStoreName)) {
				// store config and repositry id
				repoConfig = repository;
				repositories.add(repository);
			}
		}
		
		// Display names are tried first, and symbolic names only when none match, so a display
		// name match always wins.
		if (repositories.size() == 0) 
		{
			// the name may be the symbolic object store name instead of the display name
			for (RepositoryConfig repository : desktopConfig.getRepositoryList()) {
				String repoObjectStore = repository.getObjectStore();
				if (repoObjectStore != null && repoObjectStore.equalsIgnoreCase(objectStoreName)) {
					// store config and repositry id
					repoConfig = repository;
					repositories.add(repository);
				}
			}
		}
		
		// With several matches, the one on the same server as defaultRepositoryId is preferred.
		// For example, matches on srvA and srvB with a default on srvB return the srvB entry. If
		// none shares the server, the last match in list order is returned. defaultRepositoryId
		// must resolve to a configured repository in this case.
		if (repositories.size() > 1) {
			// get default repository server name
			RepositoryConfig repositoryConfig = desktopConfig.getRepository(defaultRepositoryId);
			String defaultServerName = repositoryConfig.getServerName();
			for (int i = 0; i < repositories.size(); i++) {
				// get repository server name for current repository config
				String currentRepositoryId = repositories.get(i).getObjectId();
				RepositoryConfig currectRepositoryConfig = desktopConfig.getRepository(currentRepositoryId);
				String currentServerName = currectRepositoryConfig.getServerName();
				if (currentServerName.equals(defaultServerName)) {
					// we've found a matching repository, so just returned that
					repoConfig = currectRepositoryConfig;
					return repoConfig;
				}
			}
			// no server name matched, so the last matching repository is returned
		}
		
		return repoConfig;
	}
	
	/**
	 * Get the repository id of the first repository that matches the PE server name.
	 * 
	 * @param desktopConfig
	 * @param defaultRepositoryId
	 * @param serverName
	 * @return String rawRepositoryId
	 */
	public static String getRepositoryIdFromServerName(DesktopConfig desktopConfig, String defaultRepositoryId, String serverName)
	{
		RepositoryConfig config = getRepositoryConfigFromServerName(desktopConfig, defaultRepositoryId, serverName);
		return (config == null) ? "" : config.getObjectId();
	}
	
	/**
	 * Get the repository config of the first repository that matches the PE server name.
	 * 
	 * @param desktopConfig
	 * @param defaultRepositoryId
	 * @param serverName
	 * @return RepositoryConfig
	 */
	public static RepositoryConfig getRepositoryConfigFromServerName(DesktopConfig desktopConfig, String defaultRepositoryId, String serverName)
	{
		RepositoryConfig repoConfig = null;
		
		// get the first repository with the specified server name
		for (RepositoryConfig repository : desktopConfig.getRepositoryList()) {
			String repoServerName = repository.getServerName();
			// The first repository whose server name matches, ignoring case, is returned;
			// defaultRepositoryId is not used.
			if (repoServerName != null && repoServerName.equalsIgnoreCase(serverName)) {
				// store config and repositry id
				repoConfig = repository;
				break;
			}
		}
		
		return repoConfig;
	}
	
	/**
	 * Get the repositoryId of the FileNet Cloud (Box) repository with the matching client id
	 * @param desktopConfig
	 * @param defaultRepositoryId
	 * @param clientId
	 * @return String rawRepositoryId
	 */
	public static String getRepositoryIdFromClientId(DesktopConfig desktopConfig, String defaultRepositoryId, String clientId)
	{
		RepositoryConfig config = getRepositoryConfigFromClientId(desktopConfig, defaultRepositoryId, clientId);
		return (config == null) ? "" : config.getObjectId();
	}
	
	/**
	 * Get the repository config of the FileNet Cloud (Box) repository with the matching client id
	 * @param desktopConfig
	 * @param defaultRepositoryId
	 * @param clientId
	 * @return RepositoryConfig
	 */
	public static RepositoryConfig getRepositoryConfigFromClientId(DesktopConfig desktopConfig, String defaultRepositoryId, String clientId)
	{
		RepositoryConfig repoConfig = null;
		
		// get the first repository with the specified client id
		for (RepositoryConfig repository : desktopConfig.getRepositoryList()) {
			String repoClientId = repository.getOAuthClientId();
			// The first repository whose OAuth client id matches, ignoring case, is returned;
			// defaultRepositoryId is not used.
			if (repoClientId != null && repoClientId.equalsIgnoreCase(clientId)) {
				// store config and repositry id
				repoConfig = repository;
				break;
			}
		}
		
		return repoConfig;
	}
	
	/**
	 * Maps the parameter data type to the XML schema type.
	 * 
	 * @param Integer type private parameter data type.
	 * @return String the XML schema data type.
	 */
	public static String getDataType(Integer type)
	{
		// Unknown codes, including 128, map to xs:string. Code 64, the participant type, is
		// reported as xs:group, and a null type throws NullPointerException.
		String xsType = "xs:string";
		
		if (type.intValue() == 1)
		{
			xsType = "xs:integer";
		}
		else if (type.intValue() == 2)
		{
			xsType = "xs:string";
		}
		else if (type.intValue() == 4)
		{
			xsType = "xs:boolean";
		}
		else if (type.intValue() == 8)
		{
			xsType = "xs:double";
		}
		else if (type.intValue() == 16)
		{
			xsType = "xs:timestamp";
		}
		else if (type.intValue() == 32)
		{
			xsType = "xs:attachment";
		}
		else if (type.intValue() == 64)
		{
			xsType = "xs:group";
		} 
		else if (type.intValue() == 512) 
		{
			xsType = "xs:guid";	
		}
		
		return xsType;
	}
	
	
	/**
	 * Get the value of the specified parameter.  An empty value is
	 * returned as an empty string.
	 * 
	 * @param parameter VWParameter object.
	 * @return Object the value of the parameter.
	 */
	 public static Object getValue(VWParameter parameter)
	 { 		 
      	// Null values, empty arrays and any failure all come back as an empty string, never null.
      	// Types 128 and 512 always give an empty string.
      	Object returnVal = null;		
		
		try
		{			
			int fieldType = parameter.getFieldType();
			if(fieldType == 4) // boolean
			{
				if( parameter.isArray() )
				{
					Boolean[] values = (Boolean[])parameter.getValue(); 
					if(values != null && values.length >= 1) {
						// just post to the client as an array
						returnVal = values;						
					} 					
					else {
						returnVal = "";
					}
				}
				else
				{
					Boolean value = (Boolean)parameter.getValue();
					returnVal = value;
				}
			}	
			else if(fieldType == 8) // double
			{
				if( parameter.isArray() )
				{
					Double[] values = (Double[])parameter.getValue(); 
					if(values != null && values.length >= 1) {
						// just post to the client as an array
						returnVal = values; 
					} 
					else {
						returnVal = "";
					}					
				}
				else
				{				
					Double value = (Double)parameter.getValue();
					returnVal = value;
				}

			}
			else if(fieldType == 512)
			{       
				// values of this type are not returned
				if( parameter.isArray() )
            	{
            	} 
			}
			else if(fieldType == 1) // integer
			{
				if( parameter.isArray() )
				{
					Integer[] values = (Integer[])parameter.getValue(); 
					if ( values != null && values.length >= 1 )
					{
						// just post to the client as an array
						returnVal = values;
					} 
					else {
						returnVal = "";
					}					
				}
				else
				{
				
					Integer value = (Integer)parameter.getValue(); 
					returnVal = value;
				}
			}
			else if(fieldType == 2) // string
			{
				if( parameter.isArray() )
				{
					String[] array = null;
					String[] values = (String[])parameter.getValue(); 
					if(values != null && values.length >= 1)
					{
						array = new String[values.length];
						for(int i = 0; i < values.length; i++)
						{
							array[i] = values[i];
						}
						returnVal = array;
					}
					else {
						returnVal = "";
					}
				}
				else
				{
					String value = (String)parameter.getValue();
					
					if (value == null) {
						value = "";
					}
					returnVal = value;
				}
			}
			else if(fieldType == 16) // date
			{
				if( parameter.isArray() )
				{
					String[] array = null;
					Date[] values = (Date[])parameter.getValue(); 
					if(values != null && values.length >= 1)
					{
						array = new String[values.length];
						for(int i = 0; i < values.length; i++)
						{						
							Date date = values[i]; 							
							array[i] = getDateValue(date);
						}
						returnVal = array;
					} 
					else {
						returnVal = "";
					}
				}
				else
				{
					Date date = (Date)parameter.getValue();
					returnVal = getDateValue(date);
				}
			}
			else if(fieldType == 128)
			{
				// values of this type are not returned
				if( parameter.isArray() )
				{
				}
			}
			else if(fieldType == 64) // participant
			{
				// Participants are returned unconverted; a null value becomes the empty string at
				// the end.
				VWParticipant[] participants = (VWParticipant[])parameter.getValue();				  
				returnVal = participants;				  
			}
			else if(fieldType == 32) // attachment
			{
				Object attachmentValue = parameter.getValue();
				if(attachmentValue != null)
				{
					if(attachmentValue instanceof VWAttachment)
					{
						// a single attachment is returned as an array of one
						VWAttachment[] attachments = new VWAttachment[1];
						attachments[0] = (VWAttachment)attachmentValue;
						returnVal = attachments;
					}
					else
					{
						returnVal = (VWAttachment[])attachmentValue;
					}
				}
				else
				{
					// A null attachment value is returned as an array holding one null entry, not
					// as an empty string.
					VWAttachment[] attachments = new VWAttachment[1];
					returnVal = attachments;
				}
            }
	     }
	     catch(Throwable t)
	     {
	     }
		
		if(returnVal == null)
		{
			returnVal = "";
		}
		return returnVal;
	 }
	 
	 /**
	 * Get the string value of the specified field even if the field 
	 * is array type.
	 * 
	 * @param fieldType int type of the process engine property.
	 * @param isArray is this property of type array?
	 * @param realValue The real object returned from the PE that containst the value.
	 * @return Object the value as a string or an array of strings.
	 */
	 public static Object getValue(int fieldType, boolean isArray, Object realValue)
	 { 		 
      	// Unlike the other overload, every value is turned into a string or an array of strings.
      	// Participant and attachment types are not handled and give an empty string. A null single
      	// Boolean, Double or Integer also gives an empty string, because the failure is swallowed.
      	Object returnVal = null;		
		
		try
		{					
			if(fieldType == 4) // boolean
			{
				if( isArray )
				{
					Boolean[] values = (Boolean[])realValue; 
					if(values != null && values.length >= 1) {
						// just post to the client as an array
						String[] array = new String[values.length]; 
						for(int i = 0; i < values.length; i++) {
						  // A null element inside an array throws, which discards the whole array
						  // and returns an empty string.
						  array[i] = values[i].toString();
						}
						returnVal = array;						
					} 					
					else {
						returnVal = "";
					}
				}
				else
				{
					Boolean value = (Boolean)realValue;                    
					returnVal = value.toString();                    
				}
			}	
			else if(fieldType == 8) // double
			{
				if( isArray )
				{
					Double[] values = (Double[])realValue; 
					if(values != null && values.length >= 1) {
						// just post to the client as an array
						String[] array = new String[values.length]; 
						for(int i = 0; i < values.length; i++) {
						  array[i] = values[i].toString();
						}
						returnVal = array;						
					} 					
					else {
						returnVal = "";
					}					
				}
				else
				{				
					Double value = (Double)realValue; 
					returnVal = value.toString();
				}

			}
			else if(fieldType == 512)
			{
				// values of this type are not returned
			}
			else if(fieldType == 1) // integer
			{
				if( isArray )
				{
					Integer[] values = (Integer[])realValue; 
					if(values != null && values.length >= 1) {
						// just post to the client as an array
						String[] array = new String[values.length]; 
						for(int i = 0; i < values.length; i++) {
						  array[i] = values[i].toString();
						}
						returnVal = array;						
					} 					
					else {
						returnVal = "";
					}					
				}
				else
				{				
					Integer value = (Integer)realValue; 
					returnVal = value.toString();
				}
			}
			else if(fieldType == 2) // string
			{
				if( isArray )
				{
					String[] values = (String[])realValue;
					if(values != null && values.length >= 1)
					{
						String[] array = new String[values.length];
						for(int i = 0; i < values.length; i++)
						{
							array[i] = values[i];
						}
						returnVal = array;						
					}
					else {
						returnVal = "";
					}
				}
				else
				{
					String value = (String)realValue; 

					if (value == null) {
						value = "";
					}

					returnVal = value;					
				}
			}
			else if(fieldType == 16) // date
			{
				if( isArray )
				{
					Date[] values = (Date[])realValue; 
					if(values != null && values.length >= 1)
					{						
						
						String[] array = new String[values.length]; 
						for(int i = 0; i < values.length; i++)
						{						
							
							Date date = values[i]; 			
							
							array[i] = getDateValue( date );
																		
						}
						returnVal = array; 
					} 
					else {
						returnVal = "";
					}
				}
				else
				{
					
					Date date = (Date)realValue;					
					returnVal = getDateValue( date );	
						
				}				
			}
	     }
	     catch(Throwable t)
	     {
	     }
		
		if(returnVal == null)
		{
			returnVal = "";
		}
		return returnVal;
	 }
	 
	private static String getDateValue( Date date )
	{
		String dateValue = null;		

		Long NO_DATE = new Long( NO_DATE_VALUE );

		// The no-date time value written by setParameter is shown as an empty string, as is null.
		// Other dates become ISO strings.
		if (date != null && date.getTime() != NO_DATE.longValue() ) {
			dateValue = "" + DateUtil.getISODateString(date, true);							

		}
		else {
			dateValue = "";
		}
	
		return dateValue;
	}	
	
	/**
	 * Retrieves the identifiable object associated with the attachment
	 * using the Id and the type identified in the attachment properties.
	 * 
	 * @param request HTTP servlet request object.
	 * @param connection P8Connection object.
	 * @param attachment attachment object.
	 * @return IndependentlyPersistableObject the retrieved object or null 
	 * if an exception occurs.
	 */
	public static IndependentlyPersistableObject getPersistableObject(HttpServletRequest request, 
		P8Connection connection, VWAttachment attachment)
	{
		final String methodName = "getPersistableObject";
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		IndependentlyPersistableObject independentlyPersistableObject = null;
		
		synchronized(connection)
		{
			String itemId = attachment.getId();
			String version = attachment.getVersion();
			int type = attachment.getType();
			
			try
			{
				ObjectStore os = P8Util.getObjectStore(connection, attachment.getLibraryName());
				
				Id id = null;				
				if(type == 3) // document
				{					
					
					// An empty version means the id is a version series id, resolved to the
					// current version's document id.
					if( version == null || version.length() == 0 ) {
						
						id = new Id( itemId );
						
						VersionSeries vs = Factory.VersionSeries.getInstance( os, id );
					   vs.fetchProperty( "CurrentVersion", null );
					   Versionable versionableObject = vs.get_CurrentVersion();
					   
					   if( !(versionableObject instanceof Document) ) {
						   String className = versionableObject.getClass().getName();
						   Logger.logError( version, methodName, request, "Expected a Document, but returned object is: " + className );
					   }
					   else {
						   Document document = (Document)versionableObject;

						   id = document.get_Id();
					   }												
					}
					else {					
						// versionableId is Id and versionNumber is Version
						if(version.equals("-1")) {

							id = new Id( itemId );

							VersionSeries vs = Factory.VersionSeries.getInstance( os, id );
						   vs.fetchProperty( "ReleasedVersion", null );
						   Versionable versionableObject = vs.get_ReleasedVersion();

						   // fall back to the current version if there is no released version
						   if( versionableObject == null ) {
							   vs.fetchProperty( "CurrentVersion", null );
							   versionableObject = vs.get_CurrentVersion();							   
						   }

						   if( !(versionableObject instanceof Document) ) {
							   String className = versionableObject.getClass().getName();
							   Logger.logError( version, methodName, request, "Expected a Document, but returned object is: " + className );
						   }
						   else {
							   Document document = (Document)versionableObject;

							   id = document.get_Id();
						   }												
						}				
						else {
							// Any other version string is used directly as the document's own id.
							id = new Id(version);						
						}    					
					}					
			    
			    } 
			    else if( type != 5 ){
       		    // URL attachments, type 5, get no id and are never fetched. Every type other than
       		    // 2, 3, 4 and 5 is fetched as a custom object.
       		    id = new Id(itemId);
			    }        
			    
				if ( type == 2 ) // folder
			    {
					independentlyPersistableObject = Factory.Folder.fetchInstance(os, id, null);
			    }
				else if( type == 3 ) // document
			    {
					independentlyPersistableObject = Factory.Document.fetchInstance(os, id, null);
			    }
			    else 
			    if( type == 4 ) // stored search
			    {	
			    	independentlyPersistableObject = P8CeSearchUtilProxy.fetchStoredSearch(os, id);
			    }
			    else if ( type == 5 ) { // URL
			    	Logger.logDebug(P8Workflow.class, methodName, request, "Can not display URL/UNC attachments: id = " + itemId);
			    }
			    else // custom object
			    {
			    	independentlyPersistableObject = Factory.CustomObject.fetchInstance(os, id, null);
			    }
			}
			catch(EngineRuntimeException ere)
			{
				// Lookup failures are logged at debug level only, and the method returns null.
				Logger.logDebug(P8Workflow.class, methodName, request, "Can not find or view attachment item: id = " + itemId);
			}
			catch(Throwable t)
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Can not retrieve property information for attachment item: id = " + itemId);
			}			
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return independentlyPersistableObject;
	}

	/**
	 * Retrieve workflow version
	 *
	 * @param request HTTP servlet request object.
	 * @param connection P8Connection object.
	 * @param objectStoreName object store name
	 * @param objectId object id, or "current" / "release" to use the version series
	 * @param vsId VersionSeries id
	 */
	public static String fetchWorkflowVersion(HttpServletRequest request, P8Connection connection, 
			String objectStoreName, String objectId, String vsId)
	{
		final String methodName = "fetchWorkflowVersion";
		Logger.logEntry(P8Workflow.class, methodName, request);		

		String vwVersion = null;

		// Needs an object store name and either an objectId or a vsId; otherwise null is returned
		// at once.
		if ( objectStoreName == null || objectStoreName.length() < 1 || 
			 ( (objectId == null || objectId.length() < 1 ) && 
			   (vsId == null || vsId.length() < 1 ) ) 
		   )
		{
			Logger.logExit(P8Workflow.class, methodName, request);
			return null;
		}
		
		synchronized(connection)
		{
			ObjectStore os = P8Util.getObjectStore(connection, objectStoreName);
			WorkflowDefinition workflowDefinition = null;
			
			boolean useCurrent = objectId != null && objectId.equals(P8Workflow.CURRENT);
			
			// An empty objectId, or one of the CURRENT and RELEASE markers, reads through the
			// version series, so vsId is needed in that case. Any other value is treated as the
			// workflow definition's own id.
			if (objectId == null || objectId.length() < 1 || 
				objectId.equals(P8Workflow.RELEASE) || useCurrent )
			{
				// Recursion depth 1 lets VWVersion come back on the referenced version together
				// with the series, so no second fetch is needed.
				PropertyFilter pf = new PropertyFilter();    
				pf.addIncludeProperty(
						new FilterElement(Integer.valueOf( 1 ), null, null, "VWVersion", null));

				if (useCurrent) 
				{
					pf.addIncludeProperty( 
						new FilterElement(Integer.valueOf( 1 ), null, null, "CurrentVersion", null ) );					
				}				
				else 
				{
					// Default
					pf.addIncludeProperty( 
						new FilterElement(Integer.valueOf( 1 ), null, null, "ReleasedVersion", null ) );
				}
				
				VersionSeries vs;
				try {
					vs = Factory.VersionSeries.fetchInstance(os, new Id(vsId), pf);
				}
				catch(EngineRuntimeException e)
				{
					Logger.logError(P8Workflow.class, methodName, request, e);
					// Content Engine errors are logged and rethrown, not turned into null.
					throw(e);
				}
				if (useCurrent) 
				{
					workflowDefinition = (WorkflowDefinition)vs.get_CurrentVersion();					
				}				
				else 
				{  
					// Default => Release					
					workflowDefinition = (WorkflowDefinition)vs.get_ReleasedVersion();
				}
			}
			else
			{
				PropertyFilter pf = new PropertyFilter();    
				pf.addIncludeProperty(
						new FilterElement(Integer.valueOf( 0 ), null, null, "VWVersion", null));					
				
				try {
					workflowDefinition = (WorkflowDefinition) os.fetchObject("WorkflowDefinition", objectId, pf);
				}
				catch(EngineRuntimeException e)
				{
					Logger.logError(P8Workflow.class, methodName, request, e);
					throw(e);
				}
			}
					   
			   
			//get version information via VWVersion property
			vwVersion = workflowDefinition.get_VWVersion();
			// An empty VWVersion is reported as null.
			if (vwVersion == null || vwVersion.length() < 1) 
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Workflow version is not defined which means the workflow is not transfered");
				vwVersion = null;
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
		return vwVersion;
	}
	

	/**
	 * Create attachment
	 *
	 * @param request HTTP servlet request object.
	 * @param attachmentId attachment Id made of
	 *		attachmentName = name of the attachment stored on the step element
	 *		attachmentDesc = description of the attachment
	 *		attachmentType = attachment type number
	 *		libraryType = library type number
	 *		libraryName = object store symbolic name
	 *		versionSeriesId = Id of the version series
	 */
	public static VWAttachment createAttachment(HttpServletRequest request, String attachmentId) throws Exception {
		final String methodName = "createAttachment";
		Logger.logEntry(P8Workflow.class, methodName, request);

		// create the attachment to set the value of the main document
		// <name> + '|' + <desc> + '|' + <type> + '|' + <libraryType> + '|' + <libaryName> + '|' + <version series id>
		VWAttachment attachment = null;
		
		if(attachmentId != null && attachmentId.length() > 0)
		{
			Logger.logDebug(P8Workflow.class, methodName, request, "attachmentId = " + attachmentId);		
			
			// Expects exactly five '|' separators:
			// name|desc|type|libraryType|libraryName|versionSeriesId. For example,
			// "Doc||3|3|OS1|id1" gives name "Doc", an empty description, type 3, library type 3,
			// library "OS1" and id "id1". Fewer separators make substring throw, and only the last
			// field may itself contain '|'.
			int beginIndex = 0;
			int endIndex = attachmentId.indexOf('|');
			String attachmentName = attachmentId.substring(beginIndex, endIndex);
			beginIndex = endIndex + 1;
			endIndex = attachmentId.indexOf('|', beginIndex);
			String attachmentDesc = attachmentId.substring(beginIndex, endIndex);
			beginIndex = endIndex + 1;				
			endIndex = attachmentId.indexOf('|', beginIndex);
			String attachmentType = attachmentId.substring(beginIndex, endIndex);
			beginIndex = endIndex + 1;			
			endIndex = attachmentId.indexOf('|', beginIndex);
			String libraryType = attachmentId.substring(beginIndex, endIndex);
			beginIndex = endIndex + 1;			
			endIndex = attachmentId.indexOf('|', beginIndex);
			String libraryName = attachmentId.substring(beginIndex, endIndex);
			beginIndex = endIndex + 1;			
			endIndex = attachmentId.length();
			String versionSeriesId = attachmentId.substring(beginIndex, endIndex);
		    	
			attachment = new VWAttachment();
			attachment.setAttachmentName(attachmentName);
			attachment.setAttachmentDescription(attachmentDesc);
			// The type field must be numeric or parseInt throws NumberFormatException.
			attachment.setType(Integer.parseInt(attachmentType));
			
			// library types 3, 4 and 5 are kept, any other is set to 6
			if (libraryType.equals("3")) {
				attachment.setLibraryType(3);
			}
			else if (libraryType.equals("4")) {
				attachment.setLibraryType(4);
			}
			else if (libraryType.equals("5")) {
				attachment.setLibraryType(5);
			}
			else {				
				attachment.setLibraryType(6);
			}
			
			attachment.setLibraryName(libraryName);
			Logger.logDebug(P8Workflow.class, methodName, request, "objectStoreId = " + libraryName);
			
			attachment.setId(versionSeriesId);
			Logger.logDebug(P8Workflow.class, methodName, request, "versionSeriesId = " + versionSeriesId);
			
		}

		
		Logger.logExit(P8Workflow.class, methodName, request);
		return  attachment;
	}
	
	

	/**
	 * Add main attachment param to step element
	 * 
	 * @param request HTTP servlet request object.
	 * @param stepElement step element object
	 * @param parameter VWParameter object
	 * @param mainAttachment VWAttachment object
	 * @param String mainAttachmentParameterName main attachment parameter name
	 */
	public static VWAttachment[] addMainAttachment( HttpServletRequest request, VWStepElement stepElement, 
				VWParameter parameter, VWAttachment mainAttachment, String mainAttachmentParameterName) 
			throws Exception {
		final String methodName = "addMainAttachment";
			Logger.logEntry(P8Workflow.class, methodName, request);

			// if the main attachment parameter is multi-valued (can be an array)
			if(parameter.isArray())
			{
				// A multi-valued parameter keeps its existing attachments and gets the new one
				// appended, e.g. [A, B] becomes [A, B, M]. A null value, or a single attachment
				// with no name, is replaced by [M].
				VWAttachment[] attachmentArray = (VWAttachment[])parameter.getValue();
				VWAttachment[] tempAttachArray = null;

				// a single attachment without a name is an empty placeholder
				if (attachmentArray != null &&
					!(attachmentArray.length == 1 && attachmentArray[0].getAttachmentName() == null) ) {					

					VWAttachment[] attachArray = (VWAttachment[])parameter.getValue();

					// Add the next attachment to the end of the array -> newAttachArray
					tempAttachArray = new VWAttachment[attachArray.length + 1];

					for(int j = 0; j < attachArray.length; j++) {			  
						tempAttachArray[j] = attachArray[j];
					}

					// add the new attachment to the end of the array 
					tempAttachArray[attachArray.length] = mainAttachment;

				}
				else {

					// else it is empty so just assign it
					tempAttachArray = new VWAttachment[1];
					tempAttachArray[0] = mainAttachment;		  
				}

				Logger.logDebug(P8Workflow.class, methodName, request, "Setting main attachment on step element (is multi valued) = " + mainAttachmentParameterName);
				stepElement.setParameterValue(mainAttachmentParameterName, tempAttachArray, false);

				Logger.logExit(P8Workflow.class, methodName, request);
				return tempAttachArray;
			}
			else
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Setting main attachment on step element (is single valued) = " + mainAttachmentParameterName);
				stepElement.setParameterValue(mainAttachmentParameterName, mainAttachment, true);		  
			}

			// Both paths return the attachments now set on the parameter; a single value comes
			// back as a one-element array.
			VWAttachment[] attachments = new VWAttachment[1];
			attachments[0] = mainAttachment;

			Logger.logExit(P8Workflow.class, methodName, request);
			
			// return the attachment array
			return attachments;
	}
	/**
	 * Get work flow attachment id
	 * 
	 * 
	 * @param objectStoreName object store symbolic name
	 * @param id id of the object
	 * @param name name of the object
	 * @param objectType type of the object
	 */
	public static String getWorkflowAttachmentId( String objectStoreName, String id, String name, String objectType) {
		String attachmentId;
		// Builds the string createAttachment parses, always with an empty description and library
		// type 3. Folders get type 2, custom objects 6 and anything else 3, e.g. ("OS1", "id1",
		// "Doc", "document") gives "Doc||3|3|OS1|id1". objectType must not be null.
		if( objectType.equals("folder") ) {
			attachmentId = name + "||2|3|" + objectStoreName + "|" + id;   
		}
		else if( objectType.equals("customobject") ) {
			attachmentId = name + "||6|3|" + objectStoreName + "|" + id;
		}
		else {
			attachmentId = name + "||3|3|" + objectStoreName + "|" + id;
		}
		return attachmentId;
	}
	
	/**
	 * Get vw workflow definition
	 * parses VWWorkflowDefinition object from document
	 * 
	 * 
	 * @param connection
	 * @param workflow definition object
	 */
	public static VWWorkflowDefinition getVWWorkflowDefinition(HttpServletRequest request, P8Connection connection, Document workflowDefinition) throws Exception {
		synchronized(connection)
		{
			// Only the first content element is read, and a document without content throws. The
			// stream is closed even when parsing fails, and a null document gives null.
			if(workflowDefinition != null)
			{
				// get content element from doc
				ContentElement contentElement = 
					(ContentElement) workflowDefinition.get_ContentElements().get(0);									
				ContentTransfer contentTransfer = (ContentTransfer)contentElement;
				InputStream contentStream = null;
				
				VWWorkflowDefinition vwWorkflowDefinition = null;

				try {
					contentStream = contentTransfer.accessContentStream();
					vwWorkflowDefinition = VWWorkflowDefinition.read(contentStream);				
				}
				finally {			
				
					if (contentStream != null) {
						// always close the stream regardless
						contentStream.close();			
					}
				}
				return vwWorkflowDefinition;			
			}
			return null;
		}
	}

	
	/**
	 * Get vw workflow collection definition
	 * parses VWWorkflowCollectionDefinition object from document
	 * 
	 * 
	 * @param connection
	 * @param request
	 * @param workflow definition object
	 */
	public static VWWorkflowCollectionDefinition getVWWorkflowCollectionDefinition(HttpServletRequest request, P8Connection connection, Document workflowDefinition) throws Exception {
		synchronized(connection)
		{
			// Only the first content element is read, and a document without content throws. The
			// stream is closed even when parsing fails, and a null document gives null.
			if(workflowDefinition != null)
			{
				// get content element from doc
				ContentElement contentElement = 
					(ContentElement) workflowDefinition.get_ContentElements().get(0);									
				ContentTransfer contentTransfer = (ContentTransfer)contentElement;
				InputStream contentStream = null;
				
				VWWorkflowCollectionDefinition vwWorkflowCollectionDefinition = null;

				try {
					contentStream = contentTransfer.accessContentStream();
					vwWorkflowCollectionDefinition = VWWorkflowCollectionDefinition.read(contentStream);				
				}
				finally {			
				
					if (contentStream != null) {
						// always close the stream regardless
						contentStream.close();			
					}
				}
				return vwWorkflowCollectionDefinition;			
			}
			return null;
		}
	}	
	
	/**
	 * Retrieve the workflow definition attached to the session 
	 * concerning one attachment.
	 * 
	 * @param request HTTP servlet request object.
	 * @param docId id of the workflow definition.
	 */
	public static VWWorkflowDefinition getWorkflowDefinition(HttpServletRequest request, String docId)
	{
		final String methodName = "getWorkflowDefinition";
		
		HttpSession session = request.getSession(false);
		VWWorkflowDefinition workflowDefinition = null;
		
		if (session != null) {
			Hashtable<String, VWWorkflowDefinition> workflowDefinitionList = (Hashtable<String, VWWorkflowDefinition>)session.getAttribute("p8_process_workflows");
			if (workflowDefinitionList != null && docId != null)
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Retrieve workflow definition from session list - docId: " + docId);
				// getSession(false) means a lookup never creates a session; a miss returns null.
				workflowDefinition = workflowDefinitionList.get(docId);
			}
		}
		
		return workflowDefinition;
	}	
	
	
	/**
	 * Store the workflow definition attached to the session 
	 * associated to one id of the workflow definition.  
	 * 
	 * @param request HTTP servlet request object.
	 * @param workflowDefinition workflow definition object.
	 * @param docId id of the workflow definition.
	 */
	public static void setWorkflowDefinition(HttpServletRequest request, VWWorkflowDefinition workflowDefinition, String docId)
	{
		final String methodName = "setWorkflowDefinition";
		
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		Hashtable<String, VWWorkflowDefinition> workflowDefinitionList = (Hashtable<String, VWWorkflowDefinition>)request.getSession(true).getAttribute("p8_process_workflows");
		
		if (workflowDefinitionList == null)
		{
			workflowDefinitionList = new Hashtable<String, VWWorkflowDefinition>();
			request.getSession(true).setAttribute("p8_process_workflows", workflowDefinitionList);
			// Same single recursive call as in setStepElement, after the new table is stored.
			setWorkflowDefinition(request, workflowDefinition, docId);
		}
		else
		{
			if (workflowDefinition != null)
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Add workflow definition to session list - docId: " + docId);				
				// Hashtable rejects a null docId with NullPointerException. A null definition
				// removes the entry instead.
				workflowDefinitionList.put(docId, workflowDefinition);
			}
			else
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Remove  workflow definition from session list - docId: " + docId);
				VWWorkflowDefinition removeWorkflowDefinition = workflowDefinitionList.remove(docId);
				removeWorkflowDefinition = null;
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
	}
		
	
	/**
	 * Retrieve the workflow collection definition attached to the session 
	 * concerning one attachment.
	 * 
	 * @param request HTTP servlet request object.
	 * @param docId id of the workflow definition.
	 */
	public static VWWorkflowCollectionDefinition getWorkflowCollectionDefinition(HttpServletRequest request, String docId)
	{
		final String methodName = "getWorkflowDefinition";
		
		HttpSession session = request.getSession(false);
		VWWorkflowCollectionDefinition workflowCollectionDefinition = null;
		
		if (session != null) {
			// Collections use their own table, so one docId can hold both a definition and a
			// collection definition.
			Hashtable<String, VWWorkflowCollectionDefinition> workflowDefinitionList = (Hashtable<String, VWWorkflowCollectionDefinition>)session.getAttribute("p8_process_workflow_collections");
			if (workflowDefinitionList != null && docId != null)
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Retrieve workflow definition from session list - docId: " + docId);
				workflowCollectionDefinition = workflowDefinitionList.get(docId);
			}
		}
		
		return workflowCollectionDefinition;
	}		
	
	/**
	 * Store the workflow collection definition attached to the session 
	 * associated to one id of the workflow definition.  
	 * 
	 * @param request HTTP servlet request object.
	 * @param workflowCollectionDefinition workflow collection definition object.
	 * @param docId id of the workflow definition.
	 */
	public static void setWorkflowCollectionDefinition(HttpServletRequest request, VWWorkflowCollectionDefinition workflowCollectionDefinition, String docId)
	{
		final String methodName = "setWorkflowDefinition";
		
		Logger.logEntry(P8Workflow.class, methodName, request);
		
		Hashtable<String, VWWorkflowCollectionDefinition> workflowDefinitionList = (Hashtable<String, VWWorkflowCollectionDefinition>)request.getSession(true).getAttribute("p8_process_workflow_collections");
		
		if (workflowDefinitionList == null)
		{
			workflowDefinitionList = new Hashtable<String, VWWorkflowCollectionDefinition>();
			request.getSession(true).setAttribute("p8_process_workflow_collections", workflowDefinitionList);
			// Same single recursive call, storing into the collection table.
			setWorkflowCollectionDefinition(request, workflowCollectionDefinition, docId);
		}
		else
		{
			if (workflowCollectionDefinition != null)
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Add workflow definition to session list - docId: " + docId);				
				workflowDefinitionList.put(docId, workflowCollectionDefinition);
			}
			else
			{
				Logger.logDebug(P8Workflow.class, methodName, request, "Remove  workflow definition from session list - docId: " + docId);
				VWWorkflowCollectionDefinition removeWorkflowCollectionDefinition = workflowDefinitionList.remove(docId);
				removeWorkflowCollectionDefinition = null;
			}
		}
		
		Logger.logExit(P8Workflow.class, methodName, request);
	}			
	
	/**
	 * Get substitution variables.
	 * 
	 * @param querySubstitutionVars substitution variables string.
	 * @param request HTTP servlet request object.
	 */
	public static Object[] getSubstitutionVars(String querySubstitutionVars, HttpServletRequest request) throws Exception
	{
		final String methodName = "getSubstitutionVars";		
		Object[] substituionVarValues = null;
		try {
			// Returns null for empty input or when substitution_vars is missing.
			if(querySubstitutionVars != null && querySubstitutionVars.length() > 0) {
				// the substitution variables arrive URL encoded
				querySubstitutionVars = URLDecoder.decode(querySubstitutionVars, "UTF-8");

				JSONObject substitutionVars = (JSONObject)JSON.parse(querySubstitutionVars);
				JSONArray varsArray = (JSONArray)substitutionVars.get("substitution_vars");
				
				if(varsArray != null)
				{
					ArrayList<Object> subArrayList = new ArrayList<Object>(varsArray.size());
					for(int j = 0; j < varsArray.size(); j++)
					{
						JSONObject varJSON = (JSONObject)varsArray.get(j);
						getSubstitutionValue(subArrayList, varJSON, request);
					}
					
					// The result holds one entry per flattened value, in order, so an array-valued
					// variable fills several placeholders.
					substituionVarValues = new Object[subArrayList.size()];
					for(int j = 0; j < subArrayList.size(); j++)
					{
						substituionVarValues[j] = subArrayList.get(j); 
					}
				}
			}
		}
		catch(Exception e) {
			// Errors are logged and rethrown unchanged.
			Logger.logError(P8Workflow.class, methodName, request, e);
			throw e;
		}		
		return substituionVarValues;
	}	
	
	/**
	 * Parses the string to get the value based on the dataType
	 * even though the dataType should be xs:string but VWWorkflowNumber
	 * formatting is needed if the filter is F_WobNum. 
	 * 
	 * @param subArrayList list of one value or multiple values.
	 * @param filterJSON JSON filter object to be parsed.
	 * @param request HTTP servlet request object.
	 */
	public static void getSubstitutionValue(ArrayList<Object> subArrayList, JSONObject filterJSON, HttpServletRequest request) throws Exception
	{
		final String methodName = "getSubstitutionValue";
		Logger.logEntry(P8Workflow.class, methodName, request);		

		// Each JSON entry adds one value, or one per element when value is a JSON array, e.g.
		// {type xs:integer, value [1, 2]} adds 1 and 2. Integers are narrowed from long to int,
		// and timestamps are parsed as ISO dates.
		Object valueObject =  filterJSON.get("value");		
		String dataType = (String)filterJSON.get("type");
		if(dataType.equals("xs:timestamp"))
		{
			if (valueObject instanceof JSONArray) 
			{	
				String value;
				for (int i = 0; i < ((JSONArray)valueObject).size(); i++) 
				{
					value = (String) ((JSONArray)valueObject).get(i);
					Date dateValue = DateUtil.parseISODate(value, request);
					subArrayList.add(dateValue);
					Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:timestamp, value = " + dateValue);
				}
			}
			else 
			{				
				String value = (String)valueObject;
				Date dateValue = DateUtil.parseISODate(value, request);
				subArrayList.add(dateValue);
				Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:timestamp, value = " + dateValue);
			}
		}
		else if(dataType.equals("xs:boolean"))
		{
			if (valueObject instanceof JSONArray) 
			{
				Boolean value;
				for (int i = 0; i < ((JSONArray)valueObject).size(); i++) 
				{
					value = (Boolean) ((JSONArray)valueObject).get(i);					
					subArrayList.add(value);
					Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:boolean, value = " + value);
				}
			}
			else 
			{				
				Boolean value = (Boolean)valueObject;
				subArrayList.add(value);
				Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:boolean, value = " + value);
			}
		}
		else if(dataType.equals("xs:integer"))
		{
			if (valueObject instanceof JSONArray) 
			{
				Long value;
				for (int i = 0; i < ((JSONArray)valueObject).size(); i++) 
				{
					value = (Long) ((JSONArray)valueObject).get(i);					
					subArrayList.add(new Integer(value.intValue()));
					Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:integer, value = " + value);
				}
			}
			else 
			{
				Long value = (Long)valueObject;
				subArrayList.add(new Integer(value.intValue()));
				Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:integer, value = " + value);
			}			
		}
		else if(dataType.equals("xs:guid"))
		{
			if (valueObject instanceof JSONArray) 
			{
				String value;
				for (int i = 0; i < ((JSONArray)valueObject).size(); i++) 
				{
					value = (String) ((JSONArray)valueObject).get(i);
					subArrayList.add(new VWGuid(value));
					Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:guid, value = " + value);
				}
			}
			else 
			{
				String value = (String)valueObject;
				subArrayList.add(new VWGuid(value));
				Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:guid, value = " + value);
			}
		}
		else if(dataType.equals("xs:double"))
		{
			if (valueObject instanceof JSONArray) 
			{
				Double value;
				Object valueCurrent;
				for (int i = 0; i < ((JSONArray)valueObject).size(); i++) 
				{
					valueCurrent = ((JSONArray)valueObject).get(i);
					if (valueCurrent instanceof Double) {
						value = (Double) valueCurrent;
					}
					else {
						Long valueLong = (Long) valueCurrent;
						value = new Double(valueLong.doubleValue());
					}
					subArrayList.add(Double.valueOf(value.doubleValue()));
					Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:double, value = " + value);
				}
			}
			else 
			{
				Double value;
				if (valueObject instanceof Double) {
					value = (Double)valueObject;
				}
				else {
					Long valueLong = (Long) valueObject;
					value = new Double(valueLong.doubleValue());
				}
				subArrayList.add(Double.valueOf(value.doubleValue()));
				Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:double, value = " + value);
			}
		}
		else
		{			
			// The field name comes from "name" here, whereas getFilterValue reads "field".
			// F_WobNum and F_WorkFlowNumber values are wrapped as VWWorkObjectNumber.
			String field = (String)filterJSON.get("name");			
			if (valueObject instanceof JSONArray) 
			{
				Object currentValue;
				for (int i = 0; i < ((JSONArray)valueObject).size(); i++) 
				{
					currentValue = (Object) ((JSONArray)valueObject).get(i);			
					// work object numbers need to be passed as VWWorkObjectNumber for these fields
					if(field != null && (field.equals("F_WobNum") || field.equals("F_WorkFlowNumber")))
					{	
						subArrayList.add(new VWWorkObjectNumber((String)currentValue));
					}
					else
					{
						subArrayList.add(currentValue);
					}		
					Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:string, value = " + currentValue);
				}
			}
			else 
			{				
				// work object numbers need to be passed as VWWorkObjectNumber for these fields
				if(field != null && (field.equals("F_WobNum") || field.equals("F_WorkFlowNumber")))
				{	
					subArrayList.add(new VWWorkObjectNumber((String)valueObject));
				}
				else
				{
					subArrayList.add(valueObject);
				}								
				Logger.logDebug(P8Workflow.class, methodName, request, "Substitution var: dataType = xs:string, value = " + valueObject);
			}
		}

		Logger.logExit(P8Workflow.class, methodName, request);
	}
	
	/**
	 * Returns the inbasket with the given name for the process role.
	 * 
	 * @param vwSession
	 * @param applicationSpaceName
	 * @param processRoleName
	 * @param queueName
	 * @param inbasketName
	 * @return the inbasket, or null if it is not found
	 */
	public static VWWorkBasket getInbasket(HttpServletRequest request,
			VWSession vwSession, String applicationSpaceName, String processRoleName, String queueName, String inbasketName)
        throws Exception {
		VWWorkBasket myInBasket = null;		
		final String methodName = "getInbasket";
		// The role is fetched with property flags 2 and access flag 0; in the fallback path of
		// getProcessRole, flag 0 means fetchMyRole.
		int propertyFlags = 2;
        int accessFlagAppSpace = 0;
        VWRole vwRole = getProcessRole(request, vwSession, applicationSpaceName, processRoleName,
        		propertyFlags, accessFlagAppSpace);
        if (queueName == null||queueName.isEmpty()) {
        	 VWWorkBasket[] myInBaskets = vwRole.fetchWorkBaskets();
        	 for (int i = 0; i < myInBaskets.length; i++) {
                 final VWWorkBasket currentInBasket = myInBaskets[i];
                 String myInbasketName = currentInBasket.getName();
                 Logger.logDebug(P8Workflow.class, methodName, request, "My Inbasket name "
                         + myInbasketName);
                 // Without a queue name, baskets are matched by exact, case-sensitive name and the
                 // first match is returned. No match gives null.
                 if (myInbasketName.equals(inbasketName)) {
                     myInBasket = currentInBasket;
                     Logger.logDebug(P8Workflow.class, methodName, request, "Found "
                             + inbasketName + " inbasket");
                     return myInBasket;
                 }
        	 }
        }
        else {
        	Logger.logDebug(P8Workflow.class, methodName, request, "Queue name: "+queueName+ " Inbasket name: "+inbasketName);
        	return myInBasket = vwRole.fetchWorkBasket(queueName, inbasketName);
        }
        return myInBasket;
    }
	
	/**
	 * Returns whether the inbasket attribute ICNGetNext is a single boolean set to true.
	 * @param inBasket VWWorkBasket
	 * @return boolean
	 */
	public static boolean isServerSideGetNextConfigured(VWWorkBasket inBasket)		
	{
		boolean isGetNextConfigured = false;
		
		VWAttributeInfo attributeInfo = inBasket.getAttributeInfo();
		Object attributeFieldValue = attributeInfo.getFieldValue("ICNGetNext");
		if( attributeFieldValue != null )
		{
			int fieldType = attributeInfo.getFieldType("ICNGetNext");
			// Field type 4 is the boolean code used in getDataType. An array-valued or non-boolean
			// attribute counts as not configured.
			if( fieldType == 4 && 
				!attributeInfo.isFieldArray("ICNGetNext") )
			{
				isGetNextConfigured = ((Boolean)attributeFieldValue).booleanValue();					
			}
		}
		
		return isGetNextConfigured;
	}
	
	
	/**
	 * Fetches work items in the inbasket.
	 * 
	 * @param request http servlet request object.
	 * @param vwSession VWSession class in PE.
	 * @param inBasket inbasket that contains the items.
	 * @param sortColumn The column name to sort by (such as F_WobNum).
	 * @param queryFilterString The server-side filter expression that filters returned work items.
	 * @param filterString JSON object with the filters for a particular inbasket.
	 *        filterString = {"filters":[{"name":"F_Due","type":"xs:timestamp","value":"DUE"}]}
	 * @param querySubstitutionVars JSON array with the values for the query filter string.
	 * @param bufferSize is the number of work items to return.
	 * @param queueQueryFlags is an integer value that specifies flags to select properties returned for the filter.
	 * @param fetchType is the PE fetch type value for this query.
	 * @param lastWorkRecord indicates to start returning results after this record 
	 *        (typically from a prev result).
	 * @param mergeBoundUser if true, an F_BoundUserName filter is switched to an F_BoundUser filter.
	 *        
	 * @return The work items in the inbasket that matches the filters.
	 */
	public static VWWorkBasket.QueryResults fetchInbasketWorkItems(HttpServletRequest request,
			VWSession vwSession, VWWorkBasket inBasket, String sortColumn, String queryFilterString, String filterString, String querySubstitutionVars,
			int bufferSize, int queueQueryFlags, int fetchType, String lastWorkRecord, boolean mergeBoundUser) throws Exception {
				
		final String methodName = "fetchInbasketWorkItems";
		VWWorkBasket.QueryResults queryResults = null;
		try {			
			
			/*********************************************************************
			 * Step 1
			 * Add the client-specified filter expression if necessary
			 * Two levels of filter are possible; the low-level queryFilterString,
			 * then there is the higher-level queries (filtering by filter name).
			 *********************************************************************/ 
	        // Add the filter names and values if necessary
			
			String[] filterNames = null;
	        Object[] filterNameValues = null;
	        if(filterString != null && filterString.length() > 0)
            {        
            	// the filters arrive URL encoded
            	filterString = URLDecoder.decode(filterString, "UTF-8");

    			JSONObject filters = (JSONObject)JSON.parse(filterString);
    			
    			JSONArray filterArray = (JSONArray)filters.get("filters");

		        if ( filterArray != null )
		        {
			  		// filterNames and filterNameValues are parallel arrays with one slot per JSON
			  		// filter.
			  		filterNames = new String[filterArray.size()];
			  		filterNameValues = new Object[filterArray.size()];		
			  		for ( int j = 0; j < filterArray.size(); j++ )
			  		{
			  			JSONObject filterJSON = (JSONObject)filterArray.get(j);
			  			
			  			filterNames[j] = (String)filterJSON.get("name");
			  			Logger.logDebug(P8Workflow.class, methodName, request, "Filter: name = " + filterNames[j]);

			  			filterNameValues[j] = P8Workflow.getFilterValue(request, filterJSON);

			  			
			  			// let's merge the boundUser filter into a single boundUser filter
			  			if (filterNames[j].equals("F_BoundUserName") && mergeBoundUser) {
			  				Integer boundUserId = P8Workflow.getBoundUserId(request, vwSession, filterNames[j], (String)filterNameValues[j]);
			  				if (boundUserId != null) {
			  					filterNameValues[j] = boundUserId;
			  				}
			  				else {
			  					// unknown user --> should make sure no work is returned
			  					filterNameValues[j] = new Integer(-1);
			  				}
			  				
			  				// switch from boundUserName to boundUser
			  				filterNames[j] = "F_BoundUser";
				  			Logger.logDebug(P8Workflow.class, methodName, request, "Switching filter name to = " + filterNames[j]);
			  			}
			  		}
		        }          
            }
			
			// Substitution variables are read only when a query filter string is present; without
			// one they are ignored.
			if (queryFilterString != null && queryFilterString.length() > 0) {

				// decode and convert string and JSON array to filter parameters
				queryFilterString = URLDecoder.decode(queryFilterString, "UTF-8");
				Logger.logDebug(P8Workflow.class, methodName, request, "Query filter string = " + queryFilterString);
				
				Object[] substituionVarValues = null;
			
				// Add the substitution values if necessary
				if(querySubstitutionVars != null && querySubstitutionVars.length() > 0)
				{        		        		
					querySubstitutionVars = URLDecoder.decode(querySubstitutionVars, "UTF-8");			

					JSONObject substitutionVars = (JSONObject)JSON.parse(querySubstitutionVars);
					JSONArray varsArray = (JSONArray)substitutionVars.get("substitution_vars");

					if(varsArray != null)
					{
						ArrayList<Object> subArrayList = new ArrayList<Object>(varsArray.size());
						for(int j = 0; j < varsArray.size(); j++)
						{
							JSONObject varJSON = (JSONObject)varsArray.get(j);
							getSubstitutionValue(subArrayList, varJSON, request);
						}
					
						substituionVarValues = new Object[subArrayList.size()];
						for(int j = 0; j < subArrayList.size(); j++)
						{
							substituionVarValues[j] = subArrayList.get(j); 
						}
					}				
				}				  
				
				/*********************************************************************
				* Step 2 - Retrieve the work items from the queue using the 
				* query filter; otherwise call lower level method
				*********************************************************************/ 
				// fetchFilteredBatch is called through reflection
				  Class<?>[] parameterTypes = 
					  {int.class, int.class, String.class, (new String[0]).getClass(), (new Object[0]).getClass(), 
					   String.class, (new Object[0]).getClass(), String.class, int.class}; 
			
				  // fetchFilteredBatch is looked up by reflection. A PE API without it throws
				  // NoSuchMethodException, which is logged and rethrown below.
				  Method fetchFilteredBatchMethod = VWWorkBasket.class.getDeclaredMethod("fetchFilteredBatch", parameterTypes);				  
		
				  /* Invoke the fetchFilteredBatch() method taking in some parameters. */
				  
				  Object[] parameters = 
					  {new Integer(queueQueryFlags), new Integer(bufferSize), sortColumn, filterNames, filterNameValues, 
					  queryFilterString, substituionVarValues, lastWorkRecord, new Integer(fetchType)};
				  Logger.logDebug(P8Workflow.class, methodName, request, "Calling Inbasket fetchFilteredBatch().");
				  queryResults = 
					  (VWWorkBasket.QueryResults) fetchFilteredBatchMethod.invoke(inBasket, parameters);				  				    			
			  
			}
			else {
				
				// directly call the regular low-level fetch methods
				Logger.logDebug(P8Workflow.class, methodName, request, "Calling Inbasket fetchNextBatch().");
	
				queryResults = inBasket.fetchNextBatch(queueQueryFlags, bufferSize, sortColumn, 
		    			filterNames, filterNameValues, lastWorkRecord, fetchType);				
			}
			
			return queryResults;
		} catch (Exception e) {
			Logger.logError(P8Workflow.class, methodName, request, e);
			// All failures are logged and rethrown unchanged.
			throw e;
		}
	}


}
