/*
 * Signs the user on to other OnDemand repositories of the current desktop without a separate
 * logon. doSSOLogonForOD picks every "od" repository other than the one named in the request that
 * has SSO enabled and an SSO password. For each one it builds an ODServerConnection from the
 * request's userid, that repository's SSO password, server name and port. It stores that
 * connection and the repository's configuration per repository id, then passes the session's
 * "od_servers" table to the logon mediator. getODWEKVersion reads the OnDemand library version by
 * reflection and is used only for debug logging.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.od.ODBaseAction;
import com.ibm.ecm.struts.actions.od.ODLogonAction;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.od.ODServerConnection;
import com.ibm.edms.od.ODConfig;
import com.ibm.edms.od.ODException;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ODSSOLogonAction {
	
	public static String getODWEKVersion()
	{
		String returnVersion = "7.1.2.9"; //$NON-NLS-1$

		try
		{
			// The class is looked up by name, so a missing library gives the fixed default instead
			// of a class-loading error.
			Field[] fields = Class.forName("com.ibm.edms.od.ODVersion").  //$NON-NLS-1$
			getDeclaredFields();
			for (int i = 0; i < fields.length; i++)
			{
				if("version".equals(fields[i].getName()))
				{
					// The field is static, so the object passed to get is ignored; if no "version"
					// field exists the default stays.
					returnVersion = (String)fields[i].get(fields[i].getName());
				}
			}
		} catch (IllegalAccessException e)
		{
			returnVersion = "7.1.2.9"; //$NON-NLS-1$
		} catch (SecurityException e)
		{
			returnVersion = "7.1.2.9"; //$NON-NLS-1$
		} catch (ClassNotFoundException e)
		{
			returnVersion = "7.1.2.9"; //$NON-NLS-1$
		}

		return returnVersion;
	}

	public static void doSSOLogonForOD( HttpServletRequest request, HttpServletResponse response, 
			LogonMediator logonMediator) throws Exception {
	
		final String methodName = "doSSOLogonForOD"; //$NON-NLS-1$
		Logger.logEntry(ODSSOLogonAction.class, methodName, request);
		HttpSession session = null;
	
		
		// The encoded value is used only for the session attribute; the connection at 145 gets the
		// raw parameter.
		String userid = Util.xSSEncode(request.getParameter("userid"));
		String loginRepoId = request.getParameter("repositoryId");
		
		session = request.getSession(true);
		if(session != null ) {
			if(userid != null) {
				session.setAttribute("session_userid", userid);
			}
		}
	
				
		// collect the OD repositories configured for single sign-on
		ArrayList<RepositoryConfig> odSSORepositoryList = new ArrayList<RepositoryConfig>();
		 // get the repositories of the desktop
		DesktopConfig desktopConfig = Config.getDesktopConfig(request);
		
		 // gets the entry in the repository list (e.g. od server)
		 Map<String, RepositoryConfig> map = desktopConfig.getRepositoryMap();
		 Iterator<Map.Entry<String, RepositoryConfig>>  it = map.entrySet().iterator();
		 while (it.hasNext()) {
			 Map.Entry pairs = (Map.Entry)it.next();
			 String repoId = (String) pairs.getKey();	
			 
			 // do this only if it is not the repository of the login request
			 if (loginRepoId == null ||  loginRepoId.equals (repoId)) {
				 continue;
			 }
			 
			 RepositoryConfig ssoRepoConfig = (RepositoryConfig) pairs.getValue();
			
				if (ssoRepoConfig != null && ssoRepoConfig.getType().equals("od")) {
					
					// String.valueOf turns the flag into text, which is then matched
					// case-insensitively against TRUE.
					String useSSO = String.valueOf(ssoRepoConfig.getUseSSO());
					String ssoPasswd = ssoRepoConfig.getSSOPassword();
					if (useSSO != null && useSSO.equalsIgnoreCase("TRUE") &&  ssoPasswd != null) { 		
						odSSORepositoryList.add(ssoRepoConfig);
						Logger.logInfo(ODSSOLogonAction.class, methodName, request, "==> The OD server is configured for SSO '" 
								+ ssoRepoConfig.getServerName() + " RepositoryId=" + ssoRepoConfig.getObjectId());
					
					}
				}
		 } // done with the map iterator
					 
		 // Returning here leaves the mediator's connection list untouched.
		 if (odSSORepositoryList == null || odSSORepositoryList.isEmpty()) {
			 return;
		 }

	
			ODConfig odConfig =  null;
			ODServerConnection server = null;
			
			
			// One try wraps the whole loop, so the first failure ends it and later repositories
			// get no connection.
			try {
				for (int i = 0; i < odSSORepositoryList.size(); i++) {
					RepositoryConfig ssoRepo = odSSORepositoryList.get(i);
				
					
		
						int iServerPort = 0;
						String repositoryId = ssoRepo.getObjectId() ;
						// A non-numeric port throws NumberFormatException, which the Exception
						// handler at 179 catches.
						iServerPort = Integer.parseInt(ssoRepo.getPortNumber());
	
				
						Logger.logInfo(ODSSOLogonAction.class, methodName, request, "==> The port for (SSO) server '" 
								+ ssoRepo.getServerName() + "' is " + iServerPort + "  for " + repositoryId);
	
						odConfig = ssoRepo.getODConfig(request); 
						
						server = new ODServerConnection(odConfig);
							
						// store the configuration for this repository
						ODBaseAction.setConfig(request, repositoryId,odConfig);
		
					
						// initialize the connection with the applet callback URL of the repository
						String encodedDisplayName = URLEncoder.encode(repositoryId, "UTF-8");
						// The repository id is URL-encoded into the callback path, e.g. id "od 1"
						// gives ".../appletCallback/od+1", and encodeURL may add the session id.
						server.initialize(response.encodeURL(request.getContextPath() + "/appletCallback/" + encodedDisplayName));
						// Specifies the name of your CM OnDemand login ID..
						server.setUserId(request.getParameter("userid"));
			
						// Specifies the name of your CM OnDemand password.
			
						server.setPassword(ssoRepo.getSSOPassword());
						// Access the application server instance of the CM OnDemand database.
						
						server.setServerName(ssoRepo.getServerName());
			
						//Specifies which application server instance you want to access.
						server.setPort(iServerPort);
			
						server.setConnectType('T');
			
						server.setConnected(false);	
					
						// store the new connection
						ODLogonAction.storeNewConnection(request, new ODConnection(server, true), repositoryId);
						
						Logger.logDebug(ODSSOLogonAction.class, methodName, request, "ODWEK version = " +getODWEKVersion());
						
						if(session != null ) {
							if(userid != null) {
								session.setAttribute("session_userid", userid);
							}
						}
				}
							} catch  (ODException ode) {
								// server holds only the connection from the current iteration, so
								// only that one is terminated; connections already stored are left
								// as they are.
								if (server != null && server.isInitialized()) {
									server.terminate();
								}
						
			
								Logger.logError(ODSSOLogonAction.class, methodName, request, ode);					
							} catch (Exception e) {
								Logger.logError(ODSSOLogonAction.class, methodName, request, e);
								if (server != null && server.isInitialized()) {
									server.terminate();
								}
							} catch (Throwable t) {
								Logger.logError(ODSSOLogonAction.class, methodName, request, t);
								if (server != null && server.isInitialized()) {
									server.terminate();
								}
							}
				
				
					
					 // getSession(true) creates a session if none exists; the table read here may
					 // be null if nothing was stored under "od_servers".
					 Hashtable<String, ODServerConnection> connectionList = 
							 (Hashtable<String, ODServerConnection>) request.getSession(true).getAttribute("od_servers");

					
					logonMediator.setODConnectionList(connectionList);
	}

}
