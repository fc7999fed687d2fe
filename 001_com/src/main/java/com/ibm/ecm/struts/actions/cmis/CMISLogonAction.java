/*
 * Logs a user on to a CMIS repository and keeps the resulting connection in the HTTP session.
 * validateRequest requires userid, password and repositoryId. executeBaseAction replaces the HTTP
 * session and then calls createCMISConnection. That method takes the connection settings from the
 * repository configuration, or from request parameters when no configuration is found, and opens a
 * session. It stores the connection only if the desktop access check passes. The static helpers
 * keep a Hashtable of connections keyed by repository id under the CMIS_servers session attribute.
 * Results reach the client as messages or errors on a logon mediator that is written out as JSON.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.mediator.cmis.CMISLogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ClientTimeZoneUtil;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISSessionUtils;
import com.ibm.ecm.util.cmis.ConnectionUtils;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;

/**
 * Action class for the "Logon" operation
 */
public class CMISLogonAction extends CMISBaseAction {
	/**
	 * The mediator is also placed in the request under "mediator", where other code can read it.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		final CMISLogonMediator mediator = new CMISLogonMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";

		CMISLogonMediator logonMediator = (CMISLogonMediator) getMediator(request);

		String userid = request.getParameter("userid");
		Logger.logDebug(this, methodName, request, "userid = "
			+ userid);
		String password = request.getParameter("password");
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = "
			+ repositoryId);

		// Values are trimmed, so a password made only of spaces counts as missing; a missing
		// userid and a missing password together add one error.
		boolean noUserid = (userid == null || userid.trim().isEmpty());
		boolean noPassword = (password == null || password.trim().isEmpty());

		if (noUserid || noPassword) {
			if (noUserid) {
				Logger.logDebug(this, methodName, request, "userid was not found");
			}
			if (noPassword) {
				Logger.logDebug(this, methodName, request, "password was not found");
			}

			logonMediator.addError("error.bad.userid.password");
			setRequestHasErrors(request, true);
		}

		if (repositoryId == null || repositoryId.trim().isEmpty()) {
			Logger.logDebug(this, methodName, request, "repositoryId was not found");
			logonMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		// Reads the flag stored on the request, so a flag set earlier in the same request also
		// fails validation.
		if (getRequestHasErrors(request)) {
			Logger.logExit(this, methodName, request);
			return false;
		}

		Logger.logExit(this, methodName, request);
		return true;
	}

	/**
	 * Logs the userid and repositoryId for diagnostics, but not the password.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		String userid = request.getParameter("userid");
		Logger.logInfo(this, methodName, request, "userid = "
				+ userid);
			String repoId = request.getParameter("repositoryId");
			Logger.logInfo(this, methodName, request, "repoId = "
				+ repoId);
    }

	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);
		String userid = request.getParameter("userid");
		Logger.logDebug(this, methodName, request, "userid = "
			+ userid);
		String password = request.getParameter("password");
		CMISLogonMediator logonMediator = (CMISLogonMediator) getMediator(request);
		// Runs before the connection is created, so the store in createCMISConnection acts on
		// whatever session the request holds after this call.
		Util.replaceSession(request);
		createCMISConnection(request, response, userid, password, GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request), logonMediator);
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * This action does its work in executeBaseAction; this override does nothing.
	 */
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

    /**
     * Returns nothing; success, a desktop-access error or a bad-credentials error is recorded on
     * logonMediator. Exceptions other than CmisUnauthorizedException propagate to the caller.
     */
    public void createCMISConnection(HttpServletRequest request, HttpServletResponse response, String userid, String password, RepositoryConfig repositoryConfig, LogonMediator logonMediator) throws Exception
    {
		final String methodName = "createCMISConnection";
    	
		CMISConnection cmisConnection = null;
		
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = "
				+ desktopName);
		String serviceDocUrl = null;
		String displayName = null;
		String cmisReposID = null;
		String repositoryID = null;

		String loginRepoId = request.getParameter("repositoryId");
		// Example: a login id such as "repo1_CIWEBADMIN" marks an administration logon, which
		// keeps that id as the stored key and skips the default-repository desktop check.
		boolean isForAdministration = (loginRepoId != null && loginRepoId.contains("_CIWEBADMIN"));
		String compressResponse = null;

		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		DesktopConfig desktopConfig  = configInterface.getDesktopConfig(request);

		// Falls back to the configuration for the current request when the caller passes no usable
		// config.
		if (repositoryConfig == null || repositoryConfig.isEmpty())
		{
			repositoryConfig = configInterface.getRepositoryConfig(request);
		}
		if (repositoryConfig != null && !repositoryConfig.isEmpty())
		{
			//registered mode
			compressResponse = "true";
			serviceDocUrl = repositoryConfig.getServerName();
			Logger.logDebug(this, methodName, request, "serviceDocUrl = "
					+ serviceDocUrl);
			displayName = repositoryConfig.getName();
			Logger.logDebug(this, methodName, request, "displayName = "
					+ displayName);
			cmisReposID = repositoryConfig.getCmisRepositoryID();
			Logger.logDebug(this, methodName, request, "cmisReposID = "
					+ cmisReposID);
			if(isForAdministration)
			{
			  repositoryID = loginRepoId;
			}
			else
			{
			  repositoryID = repositoryConfig.getObjectId();
			}
			Logger.logDebug(this, methodName, request, "repositoryID = "
					+ repositoryID);
		}
		else
		{
			//unregistered mode
			serviceDocUrl = request.getParameter("serverName");
			Logger.logDebug(this, methodName, request, "serviceDocUrl = "
					+ serviceDocUrl);
			displayName = request.getParameter("displayName");
			Logger.logDebug(this, methodName, request, "displayName = "
					+ displayName);
			cmisReposID = request.getParameter("cmisRepositoryID");
			Logger.logDebug(this, methodName, request, "cmisReposID = "
					+ cmisReposID);
			repositoryID = loginRepoId;
			Logger.logDebug(this, methodName, request, "repositoryID = "
					+ repositoryID);
		}

		Logger.logDebug(this, methodName, request, "displayName = "
				+ displayName);

    	// A null service URL, whether from config or from a missing serverName parameter, is
    	// reported as a missing repositoryId.
    	if (serviceDocUrl != null)
    	{
    		//Register the user id and repository id in the request
    		request.setAttribute("userid", userid);
    		request.setAttribute("repositoryId", repositoryID);
    		
    		try
    		{
				Session session = CMISSessionUtils.createSession(request, serviceDocUrl, cmisReposID, userid, password, compressResponse);

				boolean isDefaultRepo = false;
				
				String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();

				// Example: config object id "P8" and desktop default "p8" match
				// case-insensitively, so this is the default repository and the user must pass
				// hasAccessToDesktop; any other repository skips that check.
				if (!isForAdministration && repositoryConfig != null && !repositoryConfig.isEmpty() && repositoryConfig.getObjectId().equalsIgnoreCase(defaultRepositoryId))
				{
					isDefaultRepo = true;
				}
				
				cmisConnection = new CMISConnection(userid, session, repositoryConfig);  
				
				if (!isDefaultRepo || cmisConnection.hasAccessToDesktop(request)) {

					ConnectionUtils.storeConnectionInHttpSession(request, cmisConnection, repositoryID);
	
					// Only the first successful logon sets the current repository; later logons
					// leave it unchanged.
					if (logonMediator.getCurrentRepositoryId() == null) {
						logonMediator.setCurrentRepositoryId(repositoryID);
					}
			    	//set client time zone
			    	ClientTimeZoneUtil.setClientTimeZone(request, configInterface.getDesktopConfig(request));
			    	logonMediator.addMessage("logon.successful", userid);
				}
				else
				{
					logonMediator.addError("error.desktop.no.access", desktopConfig.getName());					
				}
    		}
    		catch (CmisUnauthorizedException ex)
    		{
    			Logger.logError(this, methodName, request, ex);
    			// The exception text is HTML-decoded and passed as the argument of the
    			// bad-credentials message.
    			logonMediator.addError("error.bad.userid.password", EncodingUtil.decodeHTML(ex.getLocalizedMessage()));
    		}
    	} else
    	{
			logonMediator.addError("error.parm.null", "repositoryId");
    	}
    }

    /**
     * Reads the list of connections currently in the session.
     * 
     * @param httpRequest
     * @return the connection list stored in the session
     */
    @SuppressWarnings("rawtypes")
    public static Hashtable getServerList(HttpServletRequest httpRequest)
	{
		// getSession(false) never creates a session; the result is null when the attribute has not
		// been set.
		final HttpSession httpSession = httpRequest.getSession(false);
		return (Hashtable)httpSession.getAttribute("CMIS_servers");
	}

    /**
     * Removes the list of connections currently stored in the session.
     * 
     * @param httpRequest
     */
    @SuppressWarnings("rawtypes")
    public static void removeServerList(HttpServletRequest httpRequest)
	{
		final String methodName = "removeServerList";
		HttpSession session = httpRequest.getSession(false);
		
		// The attribute is removed only when a list is present; the size is logged first.
		if (session != null)
		{
			Hashtable cmis_server_List = getServerList(httpRequest);
			Logger.logDebug(CMISLogonAction.class, methodName, httpRequest, "   current CMIS connection list: " + cmis_server_List);	
			
			if(cmis_server_List != null)
			{
			   Logger.logInfo(CMISLogonAction.class, methodName, httpRequest, "current CMIS connection list size: " + cmis_server_List.size());
			   //remove session attribute
			   session.removeAttribute("CMIS_servers");
			   Logger.logDebug(CMISLogonAction.class, methodName, httpRequest, "   removed all CMIS connections from session: " + cmis_server_List);
			}
		}
	}

    /**
     * Sets the connection list back into the session.
     * 
     * @param request
     * @param connectionList
     */
    @SuppressWarnings("rawtypes")
    public static void setServerList(HttpServletRequest request, Hashtable connectionList)
	{
    	final String methodName = "setServerList";
    	HttpSession session = request.getSession(false);
		
		if (session != null)
		{
			//remove session attribute
			session.removeAttribute("CMIS_servers");
			if(connectionList != null)
			{
			   Logger.logDebug(CMISLogonAction.class, methodName, request, "   add CMIS connections from session: " + connectionList);
			   Object[] keys = connectionList.keySet().toArray();
			   for(int i=0; i<keys.length; i++)
			   {
			     Logger.logDebug(CMISLogonAction.class, methodName, request, "   add CMIS connection: " + (String)keys[i]);
                 CMISConnection connection = (CMISConnection)connectionList.get((String)keys[i]);
                 storeNewConnection(request, connection,(String)keys[i]);
			   }
			}
		}
	}

    /**
     * Call this method to store a new CMIS connection in the session.
     *
     * @param httpRequest
     * @param connection
     * @param repositoryId
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void storeNewConnection(HttpServletRequest httpRequest, CMISConnection connection, String repositoryId)
    {
    	final String methodName = "storeNewConnection";
    	Logger.logEntry(CMISLogonAction.class, methodName, httpRequest);

    	// get the server list from the session.
		final HttpSession httpSession = httpRequest.getSession(true);
		Hashtable<String, CMISConnection> connectionList = (Hashtable<String, CMISConnection>)httpSession.getAttribute("CMIS_servers");
		if (connectionList == null )
		{
			connectionList = new Hashtable<String, CMISConnection>();
		}

		Logger.logDebug(CMISLogonAction.class, methodName, httpRequest, "repositoryId: " +repositoryId);

		// A connection already stored under the same repository id is replaced; Hashtable throws
		// NullPointerException for a null key or value.
		connectionList.put(repositoryId, connection);

		//put the repository list back in the session.
		httpSession.setAttribute("CMIS_servers", connectionList);

		Logger.logExit(CMISLogonAction.class, methodName, httpRequest);
    }
}
