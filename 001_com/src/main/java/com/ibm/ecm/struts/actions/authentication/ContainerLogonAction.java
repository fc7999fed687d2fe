/*
 * Handles a container logon request by resolving the desktop, logging in through the application
 * server, and writing the mediator as JSON. executeBaseAction gets the desktop from
 * getDesktopConfig and a subject from doContainerLogin, then connects to the desktop's default
 * repository through the P8, CM or OD logon action. doContainerLogin reuses the server's current
 * subject when neither credential is given, and otherwise runs a JAAS login. A subject it accepts
 * is stored by storeContainerConnection in the session attribute named by CONTAINERS, a table from
 * desktop name to a table from user id to ContainerConnection, which retrieveContainerConnection
 * reads back. Static helpers detect single sign-on from request headers or from the class names of
 * the subject's private credentials.
 */
package com.ibm.ecm.struts.actions.authentication;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DesktopMediator;
import com.ibm.ecm.mediator.authentication.ContainerLogonMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.cm.CMLogonAction;
import com.ibm.ecm.struts.actions.od.ODLogonAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.ContainerConnection;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.security.Principal;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.ecm.jaxrs.util.MessageResources;

import weblogic.security.Security;
import weblogic.security.SubjectUtils;
import weblogic.servlet.security.ServletAuthentication;

public class ContainerLogonAction extends BaseAction 
{
	private static final String COPYRIGHT = "Licensed Materials - Property of Acme "  //$NON-NLS-1$
		+ "Acme DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "//$NON-NLS-1$
		+ "Acme DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "//$NON-NLS-1$
		+ "Acme DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " //$NON-NLS-1$
		+ "(c) Copyright Acme 2004, 2006.  All Rights Reserved. " //$NON-NLS-1$
		+ "US Government Users Restricted Rights Use, duplication or disclosure " //$NON-NLS-1$
		+ "restricted by GSA ADP Schedule Contract with Acme"; //$NON-NLS-1$
	/**
	 * Session attribute key for the two-level connection table, shared by
	 * storeContainerConnection, which creates it, and retrieveContainerConnection, which only
	 * reads it.
	 */
	public static String CONTAINERS							= "containers"; //$NON-NLS-1$
	
	// JAAS stanza
    private String protocol = "FileNetP8"; //$NON-NLS-1$
    /**
     * Name of the JAAS login configuration entry, given to LoginContext on non-WebSphere servers
     * and passed on to the P8 connection.
     */
    public static String NAVIGATOR_STANZA 				= "Navigator"; //$NON-NLS-1$
    
    // TAM
    private static String webSealIdentityHeaderIVUser = "iv-user"; //$NON-NLS-1$
    
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) 
	{
    	// The mediator is kept as a request attribute; executeBaseAction fetches it with
    	// getMediator and casts it to ContainerLogonMediator, so this must stay that type.
    	ContainerLogonMediator containerLogonMediator = new ContainerLogonMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", containerLogonMediator); //$NON-NLS-1$
		return containerLogonMediator;
	}
    
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
    	final String methodName = "validateRequest"; //$NON-NLS-1$
    	// Returns false only when errors were already recorded on the request; nothing here checks
    	// the credentials themselves.
    	boolean success = false;
    	
    	// check for request errors
    	if (getRequestHasErrors(request)) 
    	{
    		Logger.logExit(this, methodName, request);
    		return success;
    	}

    	success = true;
    	Logger.logExit(this, methodName, request);
    	return success;
    }
    
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response,  Object thiz, String methodName) 
	{
		// Diagnostic logging records only the user id and desktop parameters, never the password.
		String userId = request.getParameter("userid"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "userId = " + userId); //$NON-NLS-1$
		String desktopName = request.getParameter("desktop"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName); //$NON-NLS-1$
    }
    
    @Override
    protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
    	final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		// userid and password can be blank for SSO
		String userId = request.getParameter("userid"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "userId = " + userId); //$NON-NLS-1$
		// Both values may be null for single sign-on; doContainerLogin chooses its path from which
		// of them are null.
		String password = request.getParameter("password"); //$NON-NLS-1$
		
		// check to see if a specific desktop was requested in the url
		String desktopName = request.getParameter("desktop"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName); //$NON-NLS-1$
		
		// Same mediator that createMediator put on the request; every error and result below is
		// added to it.
		ContainerLogonMediator logonMediator = (ContainerLogonMediator) getMediator(request);
		
		// The JAAS entry always comes from NAVIGATOR_STANZA; the "ClientContainer" fallback
		// applies only if that public static field has been set to null.
		protocol = NAVIGATOR_STANZA;
		if (protocol == null) {
			protocol = "ClientContainer"; //$NON-NLS-1$
		}
		
		// Any Throwable from the login or the repository connection lands in the catch below, so
		// the JSON response is still written.
		try {

			// if null, then an error message has already been added
			DesktopConfig desktopConfig = getDesktopConfig(request, logonMediator);
			
			// A null config means getDesktopConfig already added "error.desktop.invalid", so the
			// login is skipped and only that error is returned.
			if (desktopConfig != null) {
				
				Logger.logDebug(this, methodName, request, "JAAS stanza = " + protocol); 
			
				Subject subject;
				Date perfStartDate = Logger.logPerf(this, methodName, request, "Container login started"); //$NON-NLS-1$
				
				// The server type string picks the login path in doContainerLogin; only
				// "websphere" and "weblogic" have special handling.
				String appServerType = J2EEServerUtil.getJ2EEAppServerType(getServletContext());
				
				// replace the session before logging in
				Util.replaceSession(request);
				
				// A null subject here covers both a failed login and a refused admin desktop, and
				// in either case the generic bad-credentials error is added below.
				subject = doContainerLogin(request, response, userId, password, appServerType, logonMediator);
				
				if (subject != null) {

					Logger.logPerf(this, methodName, request, perfStartDate, "Container login completed"); //$NON-NLS-1$

					// The user id is read back from the subject because for single sign-on the
					// userid parameter was null.
					userId = ContainerConnection.getUserId(request, subject, appServerType);
										
					// do not keep the password in the mediator
					logonMediator.setPassword(""); //$NON-NLS-1$
					// The message uses the id derived from the subject, not the value the user
					// typed.
					logonMediator.addMessage("logon.successful", userId); //$NON-NLS-1$
						
					// check if a default repository has been configured
					RepositoryConfig defaultRepository = null;
					
					Logger.logDebug(this, methodName, request, "default Repository ID = " + desktopConfig.getDefaultRepositoryId());
					// A null or blank default repository id means no repository connection is
					// attempted, though the user is still logged on.
					if (desktopConfig.getDefaultRepositoryId() != null && !desktopConfig.getDefaultRepositoryId().trim().equals("")) {						
						defaultRepository = desktopConfig.getRepository(desktopConfig.getDefaultRepositoryId());
					}
					if (defaultRepository != null) {
						// The default id is set as a request attribute only when the client sent
						// no repositoryId parameter, so an explicit parameter is left untouched.
						String loginRepoId = request.getParameter("repositoryId");
						if (loginRepoId == null) {
							request.setAttribute("repositoryId", desktopConfig.getDefaultRepositoryId());
						}
						
						// Now we need to create a connection to the default repository
						if (defaultRepository.getType().equalsIgnoreCase("p8")) { //$NON-NLS-1$
							// Types are compared case-insensitively; a type other than p8, cm or
							// od creates no connection and raises no error.
							P8LogonAction logonAction = new P8LogonAction();
							// P8 receives the container subject and the JAAS entry name, whereas
							// CM and OD below receive only the raw user id and password.
							logonAction.createP8Connection(request, response, logonMediator, userId, password, NAVIGATOR_STANZA, defaultRepository, subject);
						}
						else if (defaultRepository.getType().equalsIgnoreCase("cm")) { //$NON-NLS-1$
							CMLogonAction cmLogonAction = new CMLogonAction();
							// These actions are built here, not by the framework, so they must be
							// initialized with the servlet context, config and messages before
							// use.
							cmLogonAction.initialize(getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null);
							
							cmLogonAction.createCMConnection(request, response, userId, password, logonMediator, defaultRepository.getObjectId());
						}
						else if (defaultRepository.getType().equalsIgnoreCase("od")) { //$NON-NLS-1$
							ODLogonAction odLogonAction = new ODLogonAction();
							odLogonAction.initialize(getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null);
							
							odLogonAction.createODConnection(request, response, userId, password, defaultRepository, logonMediator);
						}
						// A desktop user id found after connecting replaces the container id in
						// the session value set below.
						String desktopUserId = Util.getDesktopUserId(request);
						if (desktopUserId != null) {
							userId = desktopUserId;
						}
					}
					// This runs after doContainerLogin may have invalidated the old session, so
					// the id lands in the session that is current now.
					HttpSession newSession = request.getSession(true);
					if (newSession != null) {
						newSession.setAttribute("session_userid", userId);
					}
				}
				else {
					logonMediator.addError("error.bad.userid.password"); //$NON-NLS-1$
				}
			}
		} catch (Throwable t) {
			// we only want to display the "bad userid/password" msg if the mediator didn't report any errors
			if (logonMediator.getErrors() == null || (logonMediator.getErrors() != null  && logonMediator.getErrors().isEmpty())) {
				// The generic credentials error is added only when no more specific error is
				// present; for example, a missing desktop config already added one.
				logonMediator.addError("error.bad.userid.password"); //$NON-NLS-1$
			}

			// log the original exception
			logFDC(request, response, null, methodName);
			// The Throwable is logged and not rethrown, so the client only sees the mediator's
			// errors.
			Logger.logError(this, methodName, request, t);
		}
		
		// write the mediator as JSON to the response
		writeJSONMediator(request, response);
				
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Get the subject of the current container login
	 */
	public static Subject getContainerSubject(HttpServletRequest request) throws Exception, LoginException {
		// Returns null for server types other than websphere and weblogic, and when any exception
		// occurs, which is logged with only its message.
		final String methodName = "getContainerLogin"; //$NON-NLS-1$
		Subject subject = null;
		
		try {			
			// getSession(true) creates a session if none exists, so just calling this method can
			// start one.
			HttpSession session = request.getSession(true);
			String appServerType = J2EEServerUtil.getJ2EEAppServerType(session.getServletContext());
			
			if (appServerType.equals("websphere")) { //$NON-NLS-1$
				
				// get subject for WebSphere
				subject = LTPASSOLogon.getCurrentSubject();
				
				LTPASSOLogon.dumpSubject(subject, request);
			}
			else if (appServerType.equals("weblogic")) { //$NON-NLS-1$
				
				// get the subject
				Subject currentSubject = Security.getCurrentSubject();

				// On WebLogic an anonymous subject counts as not logged in.
				if (currentSubject != null && !SubjectUtils.isUserAnonymous(currentSubject)) 
				{
					/* Finally, check the principal collection as well */
					Set<Principal> principalSet = currentSubject.getPrincipals();
					// toArray never returns null, so the test below effectively requires at least
					// one principal before the subject is accepted.
					Principal principals[] = principalSet.toArray(new Principal[0]);
					
					if (principals != null && principals.length > 0) {
						subject = currentSubject;
					}
				}
			}

		} catch (Exception e) {
			Logger.logError(ContainerLogonAction.class, methodName, request, e.getMessage());
		}
		return subject;
	}
	
	/**
	 * Login to the appropriate container
	 * @param userLoginName - for SSO this is null
	 * @param password - for SSO this is null
	 */
	public Subject doContainerLogin(HttpServletRequest request, HttpServletResponse response, String userLoginName, String password, String appServerType, LogonMediator logonMediator) throws Exception, LoginException 
	{
		final String methodName = "doContainerLogin"; //$NON-NLS-1$
			
		// The userid attribute is set only when a name was given; for single sign-on it is set
		// later from the connection.
		if (userLoginName != null) {
			request.setAttribute("userid", userLoginName); //$NON-NLS-1$
		}
		request.setAttribute("session_remote_host", request.getRemoteAddr());

		// Ensure that password is actually null if logging in as an SSO user
		if (password != null && password.isEmpty()) {
			// An empty password is treated as absent. For example, userid "jdoe" with password ""
			// fits neither branch below, so the method returns null and the caller reports bad
			// credentials.
			password = null;
		}
		
		Subject subject = null;
		LoginContext lc = null;
		HttpSession session = request.getSession(true);
		boolean isSso = false;
		
		
		// Single sign-on is tried only when both parameters were missing from the request.
		if (userLoginName == null && password == null) {
			// attempting to reuse existing container subject
			Logger.logDebug(this, methodName, session, "Attempting to use the existing container login subject (SSO)"); //$NON-NLS-1$

			subject = getContainerSubject(request);
			Logger.logDebug(this, methodName, session, "Existing container login subject: " +subject); //$NON-NLS-1$
			
			if (subject != null) {
				// On WebSphere any of four checks marks the login as SSO; on other servers only
				// the SiteMinder headers do. A subject that passes no check is still used, with
				// isSso left false.
				if (appServerType.equals("websphere")) { //$NON-NLS-1$
					if (isTAMSSO(request) || isWebSphereKerberosSSO(subject, request) || isSiteMinderSSO(request) || (isWebSphereSamlSSO(subject, request))) {
						isSso = true;						
					}
				}
				else if (isSiteMinderSSO(request)) 
				{
					isSso = true;
				}
			}
		}
		
		// log in with the supplied credentials
		if (subject == null && userLoginName != null && password != null) {

			// Stays null when a previous container subject exists, because logoff handles that
			// session and there is no cache to carry over.
			Map<String, byte[]> desktopSessionCache = null;
			
			// if the existing subject is not null then user is re-logging in, remove subject before login
			Subject containerSubject = getContainerSubject(request);

			if (containerSubject != null) {
				try {
					// log off the subject
					ContainerLogoffAction.logoff(request, response, false);				
				} catch (Exception e) { }
			}
			else {
				// save the desktop session cache for copy to the new session 
				desktopSessionCache = DesktopMediator.getDesktopSessionCache(session, false);
				
				// We need to invalidate the app server session when changing ID
				session.invalidate();
			}

			// retrieve the session for this user
			session = request.getSession(true);

			// Copy over the desktop session cache if we have one
			if (desktopSessionCache != null) {
				// The saved cache is moved into the new session created just above; it would be
				// lost with the invalidated one.
				Logger.logDebug(this, methodName, session, "Recovering desktop session cache."); //$NON-NLS-1$
				DesktopMediator.setDesktopSessionCache(session, desktopSessionCache);
			}

			Logger.logDebug(this, methodName, session, "Logging in as user: " + userLoginName); //$NON-NLS-1$
			
			try {
				
				// WebSphere uses its own JAAS helper; every other server type goes through a plain
				// LoginContext with the NAVIGATOR_STANZA entry.
				if (appServerType.equals("websphere")) { //$NON-NLS-1$
					
					// The second argument is passed as null here.
					subject = LTPASSOLogon.doJAASLogin(userLoginName, null, password,  request, response);
					Logger.logDebug(this, methodName, request, "Logged in subject: " +subject); //$NON-NLS-1$
					
					if (subject != null)
					{
						if ( isTAMSSO(request) || isWebSphereKerberosSSO(subject, request) || isSiteMinderSSO(request) ||  (isWebSphereSamlSSO(subject, request))) {
							isSso = true;
						}
					}
				}
				else {
					// Despite the log text, the entry used is whatever NAVIGATOR_STANZA holds.
					Logger.logDebug(this, methodName, session, "Invoking new LoginContext with Nexus stanza"); //$NON-NLS-1$
					lc = new LoginContext(NAVIGATOR_STANZA, new UserPasswordHandler(session, userLoginName, password)); 
					// The constructor either returns an object or throws, so this test is always
					// true once it is reached.
					if (lc != null) {
						// A failed login throws LoginException, which the catch below logs and
						// rethrows to executeBaseAction.
						lc.login();
						subject = lc.getSubject();
						Logger.logDebug(this, methodName, request, "Logged in subject: " +subject); //$NON-NLS-1$
						if (subject != null) {
							if (appServerType.equals("weblogic")) { //$NON-NLS-1$
								// On WebLogic the new subject is bound to the original, unwrapped
								// request so the container sees the user as authenticated.
								ServletAuthentication.runAs(subject, Util.getOriginalRequest(request));
							}
							if (isSiteMinderSSO(request)) {
								isSso = true;
							}
						}
					} 
				}
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e.getMessage());
				// Rethrowing lets executeBaseAction decide whether to show the generic credentials
				// error.
				throw e;
			}					
		}
		
		if(subject == null){
			Logger.logDebug(this, methodName, session, "subject == null"); //$NON-NLS-1$
			// Reached when SSO found no subject, or when a user id was given without a usable
			// password.
			return null;
		}
		
		// A null desktop name makes storeContainerConnection take it from the request parameter or
		// the default desktop.
		ContainerConnection connection = storeContainerConnection(request, null,  userLoginName, subject, logonMediator);
		if (connection == null) {
			// Null means the admin permission check failed and the mediator already holds that
			// error.
			return null;
		}
		
		// store userid in session
		String userId = connection.getUserId();
		session.setAttribute("userid", userId); //$NON-NLS-1$
		request.setAttribute("userid", userId); //$NON-NLS-1$
		Logger.logDebug(this, methodName, session, "user: " + userId); //$NON-NLS-1$
		// The SSO flag decided above is recorded in the session, and the result is copied to the
		// mediator.
		logonMediator.setSsoTokenPresent(Util.sessionSetIsSso(request, isSso));
		
		// Only a ContainerLogonMediator receives user details and roles; other LogonMediator types
		// get just the SSO flag and the connection list.
		if (logonMediator instanceof ContainerLogonMediator) {
			ContainerLogonMediator containerLogonMediator = (ContainerLogonMediator) logonMediator;
			containerLogonMediator.setUserid(userId);
			containerLogonMediator.setFullUserId(connection.getFullUserId());
			containerLogonMediator.setUserLoginName(userLoginName);

			// set the roles that the user is a member of in the mediator
			try {
				// For SSO the password is null here. Any failure to read roles is swallowed, so it
				// never fails the logon.
				JSONObject jsonObject = TaskManagerUtil.getTaskManagerRoles(request, userId, password);
				if (jsonObject != null) {
					containerLogonMediator.setTaskManagerRoles(jsonObject);
				}
			} catch (Throwable t) {
				// ignore failures while reading the roles
			}
		}
		return subject;
	}
	
	/**
	 * With no desktop name, the desktop is taken from the request parameter "desktop"
	 * or the default desktop name. With no userId, it is taken from the subject
	 * via <code>ContainerConnection#getUserId</code>.
	 */
	public static ContainerConnection retrieveContainerConnection(HttpServletRequest request, String userId, Subject subject, String desktopName) throws Exception
	{
		final String methodName = "retrieveContainerConnection"; //$NON-NLS-1$
		
		// The desktop comes from the argument, then the "desktop" parameter, then the configured
		// default, each step used only when the previous one is null or empty.
		if(desktopName == null || desktopName.length() == 0)
		{
			desktopName = request.getParameter("desktop"); //$NON-NLS-1$
			if(desktopName == null || desktopName.length() == 0)
			{
				desktopName = GlobalConfigHelper.getConfigInterface(request).getDefaultDesktopName(request);
			}
		}
		Logger.logDebug(ContainerLogonAction.class, methodName, request, "desktopName: " + desktopName); //$NON-NLS-1$
		
		// Without a user id the subject must supply one; with neither a usable id nor a subject,
		// the result is null.
		if(userId == null || userId.isEmpty())
		{
			if(subject == null)
			{
				return null;
			}

			HttpSession session = request.getSession(true);
			String appServerType = J2EEServerUtil.getJ2EEAppServerType(session.getServletContext());
			
			userId = ContainerConnection.getUserId(request, subject, appServerType);

			if(userId == null || userId.isEmpty())
			{
				return null;
			}
		}
		
		ContainerConnection connection = null;
		Hashtable<String, Hashtable<String, ContainerConnection>> connectionList = null;
		Hashtable<String, ContainerConnection> connections = null;
		
		// Unchecked cast: the attribute must hold the table that storeContainerConnection created.
		connectionList = (Hashtable<String, Hashtable<String, ContainerConnection>>) 
    			request.getSession(true).getAttribute(CONTAINERS);
    	
    	// Each missing level of the table yields null rather than an error; no table is created
    	// here.
    	if(connectionList == null)
    	{
    		return null;
    	}
    	
    	connections = connectionList.get(desktopName);
    	if(connections == null)
    	{
    		return null;
    	}
    	
    	// Null if this user has no connection on the desktop.
    	if(connections.containsKey(userId))
    	{
    		connection = connections.get(userId);
    	}
		
		return connection;
	}
	
	public static ContainerConnection storeContainerConnection(HttpServletRequest request, String desktopName, String userLoginName, Subject subject, LogonMediator logonMediator) throws Exception
	{
		final String methodName = "storeContainerConnection"; //$NON-NLS-1$
		
		// get the current desktop
		if (desktopName == null || desktopName.length() == 0) 
		{
			desktopName = request.getParameter("desktop"); //$NON-NLS-1$
			if (desktopName == null || desktopName.length() == 0) 
			{
				desktopName = GlobalConfigHelper.getConfigInterface(request).getDefaultDesktopName(request);
			}
		}
		Logger.logDebug(ContainerLogonAction.class, methodName, request, "desktopName: " + desktopName); //$NON-NLS-1$

		HttpSession session = request.getSession(true);
		String appServerType = J2EEServerUtil.getJ2EEAppServerType(session.getServletContext());

		// A fresh connection is built on every call, using the mediator's current SSO flag.
		ContainerConnection connection = new ContainerConnection(request, userLoginName, subject, logonMediator.isSsoTokenPresent(), appServerType);
	
		String userId = connection.getUserId();
		Logger.logDebug(ContainerLogonAction.class, methodName, request, "userId: " + userId); //$NON-NLS-1$
		
		// check if we are logging in to the admin desktop that user has access
		if (desktopName.equalsIgnoreCase("admin") //$NON-NLS-1$
				&& !ApplicationConfig.isAdminUser(request, null, connection.getFullUserId())) {
			logonMediator.addError("admin.error.nopermissions", desktopName); //$NON-NLS-1$
			Logger.logDebug(ContainerLogonAction.class, methodName, session, "User " + connection.getFullUserId() + " does not have access to the Admin application."); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		
		Hashtable<String, Hashtable<String, ContainerConnection>> connectionList = null;
		Hashtable<String, ContainerConnection> connections = null;
		
		connectionList = (Hashtable<String, Hashtable<String, ContainerConnection>>) 
	    			session.getAttribute(CONTAINERS);
		// The first store in a session creates the outer table and saves it as the session
		// attribute.
		if(connectionList == null)
		{
			connectionList = new Hashtable<String, Hashtable<String,ContainerConnection>>();
			request.getSession(true).setAttribute(CONTAINERS, connectionList);
		}
		
		// A desktop's inner table is created on first use and put back into the outer table below.
		connections = connectionList.get(desktopName);
		if(connections == null)
		{
			connections = new Hashtable<String, ContainerConnection>();
		}
		
		// Hashtable rejects null keys, so a null user id throws here. A second login by the same
		// id on the same desktop replaces the earlier entry, so "jdoe" stored twice on "d1" leaves
		// one entry.
		connections.put(userId, connection);

		connectionList.put(desktopName, connections);

		// put the container connection list into our mediator
		logonMediator.setContainerConnectionList(connectionList);

		return connection;
	}

	public static String getTAMSSOUser (HttpServletRequest request)
	{
		// Returns the iv-user header value, or null when the header is absent.
		return request.getHeader(webSealIdentityHeaderIVUser);
	}
    
	public static boolean isTAMSSO (HttpServletRequest request)
	{
		// Any iv-user header counts, even an empty one, unlike the SiteMinder check, which
		// requires a non-empty value.
		return getTAMSSOUser(request) != null;
	}
		
	public static boolean isWebSphereKerberosSSO(Subject subject, HttpServletRequest request)
	{
		final String methodName = "isWebSphereKerberosSSO"; //$NON-NLS-1$

		// Every private credential is scanned; an empty set gives false.
		Iterator it = subject.getPrivateCredentials().iterator();
		Object obj;
		boolean isKerberosSSO = false;
		while (it.hasNext())
		{
			obj = it.next();
			Logger.logDebug(ContainerLogonAction.class, methodName, request, " obj.getClass().getName() = " + obj.getClass().getName()); //$NON-NLS-1$
			// Matches the full class name exactly, ignoring case.
			if(obj.getClass().getName().equalsIgnoreCase("com.ibm.ws.wssecurity.platform.websphere.token.KRB5TokenImpl")){ //$NON-NLS-1$
				isKerberosSSO = true;		
			}			
		}
		Logger.logDebug(ContainerLogonAction.class, methodName, request, " isKerberosSSO = " + isKerberosSSO); //$NON-NLS-1$
		return isKerberosSSO;
	}
	
	
	public static boolean isWebSphereSamlSSO(Subject subject, HttpServletRequest request)
	{
		final String methodName = "isWebSphereSamlSSO"; //$NON-NLS-1$
		
		Iterator it = subject.getPrivateCredentials().iterator();
		Object obj;
		String className;
		boolean isSamlSSO = false;
		while (it.hasNext())
		{
			obj = it.next();
			className = obj.getClass().getName();
			Logger.logDebug(ContainerLogonAction.class, methodName, request, " obj.getClass().getName() = " + className); //$NON-NLS-1$
			// Lowercasing makes both substring tests ignore case; a credential class must contain
			// both to match.
			className = className.toLowerCase();
			if(className.contains("com.ibm.ws.wssecurity.platform.websphere") && className.contains("saml")){ //$NON-NLS-1$ //$NON-NLS-2$
				isSamlSSO = true;		
			}			
		}
		Logger.logDebug(ContainerLogonAction.class, methodName, request, " isWebSphereSamlSSO = " + isSamlSSO); //$NON-NLS-1$
		return isSamlSSO;
	}
	
	public static boolean isSiteMinderSSO (HttpServletRequest request)
	{
		final String methodName = "isSiteMinderSSO"; //$NON-NLS-1$

		String smUser = request.getHeader("SMUSER");
		if (smUser == null)
		{
			// SM_USER is read only when SMUSER is absent. For example, an empty SMUSER with a
			// non-empty SM_USER still gives false.
			smUser = request.getHeader("SM_USER");
		}
		
		boolean isSiteMinderSSO = smUser != null && !smUser.isEmpty();
		Logger.logDebug(ContainerLogonAction.class, methodName, request,
			" isSiteMinderSSO = " + isSiteMinderSSO); //$NON-NLS-1$			
		return isSiteMinderSSO;
	}

	public static boolean isAppServerAuthentication(HttpServletRequest request)
	{
		final String methodName = "isAppServerAuthentication"; //$NON-NLS-1$

		String authType = request.getAuthType();
		Logger.logDebug(ContainerLogonAction.class, methodName, request,
			" request authType = " + authType); //$NON-NLS-1$
		
		// Only CLIENT_CERT and FORM count; BASIC, DIGEST or a null auth type give false.
		boolean isAppServerAuth = (HttpServletRequest.CLIENT_CERT_AUTH.equals(authType) || HttpServletRequest.FORM_AUTH.equals(authType));
		Logger.logDebug(ContainerLogonAction.class, methodName, request,
			" isApplicationServerAuthentication = " + isAppServerAuth); //$NON-NLS-1$			
		return isAppServerAuth;
	}	
	
	/**
	 * Supplies the user id and password to the JAAS login.
	 */
	private class UserPasswordHandler implements CallbackHandler {
		/**
		 * Values captured at construction and handed to the login module through callbacks.
		 */
		private String userId;
		private String password;
		private HttpSession session;

		public UserPasswordHandler(HttpSession session, String userId, String password) {
			this.userId = userId;
			this.password = password;
			this.session = session;
		}

		@Override
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			final String methodName = "handle"; //$NON-NLS-1$
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof TextOutputCallback) {
					TextOutputCallback toc = (TextOutputCallback) callbacks[i];
					// All three message types are logged at info level; any other type is ignored.
					switch (toc.getMessageType()) {
					case TextOutputCallback.INFORMATION:
						Logger.logInfo(this, methodName, session, "INFORMATION: " + toc.getMessage()); //$NON-NLS-1$
						break;
					case TextOutputCallback.WARNING:
						Logger.logInfo(this, methodName, session, "WARNING: " + toc.getMessage()); //$NON-NLS-1$
						break;
					case TextOutputCallback.ERROR:
						Logger.logInfo(this, methodName, session, "ERROR: " + toc.getMessage()); //$NON-NLS-1$
						break;
					}
				} else if (callbacks[i] instanceof NameCallback) {
					NameCallback nc = (NameCallback) callbacks[i];
					nc.setName(userId);
				} else if (callbacks[i] instanceof PasswordCallback) {
					PasswordCallback pc = (PasswordCallback) callbacks[i];
					// The password is non-null here because this handler is only built on the
					// branch that requires a non-null password.
					pc.setPassword(password.toCharArray());
				} else {
					// Unknown callbacks are logged and skipped rather than rejected with
					// UnsupportedCallbackException.
					Logger.logInfo(this, methodName, session, "Unexpected callback: " + callbacks[i].toString()); //$NON-NLS-1$
				}
			}
		}
	}

	public static DesktopConfig getDesktopConfig(HttpServletRequest request, ContainerLogonMediator logonMediator) throws Exception {
		// check to see if a specific desktop was requested in the url
		String desktopName = request.getParameter("desktop"); //$NON-NLS-1$

		// we retrieve the "application" from the request parameter
		// if application is null we assume we are in Navigator
		String appName = request.getParameter("application"); //$NON-NLS-1$
		// A missing or empty application parameter defaults to "navigator".
		appName = (appName != null && appName.length() != 0) ? appName : "navigator"; //$NON-NLS-1$
	
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		
		if (desktopName == null || desktopName.isEmpty()) {
			// An empty or missing desktop parameter falls back to the configured default desktop.
			desktopName = configInterface.getDefaultDesktopName(request);
		}
		
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(appName, desktopName);
		
		// A config that exists but is empty is treated like a missing one: an error is added and
		// null is returned, which makes executeBaseAction skip the login.
		if ((desktopConfig == null) || (desktopConfig.isEmpty()) ) {
			// the requested desktop is missing or empty
			desktopConfig = null;			
			Logger.logInfo(ContainerLogonAction.class, "getDesktopConfig", request, "Invalid desktop requested: " + desktopName); //$NON-NLS-1$ //$NON-NLS-2$
			logonMediator.addError("error.desktop.invalid"); //$NON-NLS-1$
		} else {
			// The mediator is given the desktop name only when the config is valid.
			logonMediator.setDesktop(desktopName);
		}
	
		return desktopConfig;	
	}
}
