package com.ibm.ecm.struts.actions.authentication;

import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.ContainerLogonMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.ClientTimeZoneUtil;
import com.ibm.ecm.util.ContainerConnection;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.PluginRepositoryUtil;
import com.ibm.ecm.util.Util;

import java.lang.reflect.Method;

import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.ecm.jaxrs.action.ActionForm;
import com.ibm.ecm.jaxrs.util.MessageResources;

/*
 * DesktopLogonAction validates logon parameters and connects to container
 */
public final class DesktopLogonAction extends BaseAction {
	
	/**
	 * The repository handlers are loaded by name through reflection, so this class does not
	 * reference them when compiled. A missing class fails only when its repository type is used,
	 * and the outer catch reports it.
	 */
	private static final String BoxContentUtilClass = "com.ibm.ecm.util.box.BoxContentUtil";
	
	private static final String CM8LogonClass = "com.ibm.ecm.struts.actions.cm.CMLogonAction";
	
	private static final String P8LogonClass = "com.ibm.ecm.struts.actions.p8.P8LogonAction";
	
	private static final String CMISLogonClass = "com.ibm.ecm.struts.actions.cmis.CMISLogonAction";
	
	private static final String ODLogonClass = "com.ibm.ecm.struts.actions.od.ODLogonAction";
	
	private static final String BoxLogonClass = "com.ibm.ecm.actions.box.BoxLogonAction";

	// Copyright
	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights " +
		"Use, duplication or disclosure restricted by " +
		"GSA ADP Schedule Contract with IBM Corporation";
	
	/**
	 * Executes the action to logon to the desktop
	 */
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String methodName = "executeBaseAction";
		
		// application server type
		String j2eeAppServerType = J2EEServerUtil.getJ2EEAppServerType(getServletContext());

		String userId = request.getParameter("userid");
		Logger.logDebug(this, methodName, request, "userId = " + userId);		
		// Keeps the name as the user submitted it. userId may later be replaced by the id taken
		// from the container subject, but the logon calls always pass this submitted name.
		String userLoginName = userId;	
		String password = request.getParameter("password");

		ContainerLogonMediator mediator = (ContainerLogonMediator)getMediator(request);		
		Boolean ssoTokenPresent = Util.sessionGetIsSso(request);
		
		// Null means the session has not recorded an SSO state yet. Only then is the request
		// parameter read, with false as the default.
		if (ssoTokenPresent == null) {
			ssoTokenPresent = getBooleanRequestParameter(request, "ssoTokenPresent", false);
		}
		
		if (ssoTokenPresent) {
			Util.sessionSetIsSso(request, true);
			mediator.setSsoTokenPresent(true);
			
		}
		try
		{					
			// initialize
			boolean containerAuthAttempted = false;
		    boolean containerAuthRequired = false;
			boolean connected = false;
			String defaultCMId = null;
			RepositoryConfig defaultRepositoryConfig = null;
			boolean isSSO = false;
			Subject subject = null;
			
			// get desktop configuration
			DesktopConfig desktopConfig = ContainerLogonAction.getDesktopConfig(request, mediator);		

			// Without a desktop configuration no logon is attempted, and the mediator is written
			// as it is.
			if (desktopConfig != null)
			{
				// determine authentication type
				Constants.AuthenticationType authType = desktopConfig.getAuthenticationType();
			
				Logger.logInfo(this, methodName, request, "authentication type = " + authType.toString());
				
				// if container authentication	
				if (authType == Constants.AuthenticationType.CONTAINER) {
					// user must be authenticated by the container
					containerAuthAttempted = true;
					// Both flags are set, so a failed container logon blocks the repository logon
					// below.
					containerAuthRequired = true;
				}
				else if (authType == Constants.AuthenticationType.REPOSITORY)
				{
					// determine whether a container login should be tried for the default repository
					ConfigInterface config = GlobalConfigHelper.getConfigInterface(request);
					defaultCMId = desktopConfig.getDefaultRepositoryId();
					defaultRepositoryConfig = config.getRepositoryConfigUsingIdOrServerName(request, defaultCMId);
								
					boolean isP8 = defaultRepositoryConfig.getType().equals("p8");			

					// get requested desktop name
					String desktopName = request.getParameter("desktop");

					// try to get the container subject for the user
					ContainerConnection containerConnection = null;

					// An existing container subject is reused only when neither a user id nor a
					// password was sent. Any supplied credential forces a fresh logon.
					if (userId == null && password == null) {
						// only check for existing container if no credentials specified
						subject = ContainerLogonAction.getContainerSubject(request);

						// retrieve container connection from session
						if (subject != null) {
							containerConnection = ContainerLogonAction.retrieveContainerConnection(request, null, subject, desktopName);

							// No connection is stored for this desktop yet, so one is built from
							// the subject. The user id read from the subject replaces userId.
							if (containerConnection == null) {									
								// must be at new desktop
								HttpSession session = request.getSession(true);
								// get user id from subject
								userId = ContainerConnection.getUserId(request, subject, j2eeAppServerType);
								session.setAttribute("userid", userId);

								// store container connection in session
								containerConnection = ContainerLogonAction.storeContainerConnection(request, null, userLoginName, subject, mediator);							
							}
						}
					}
											
					// container login might be successful at this point
					if (containerConnection == null || !containerConnection.isSso()) {						
						// container authentication is needed for P8 or for a non CMIS repository that uses SSO
						isSSO = isP8 || (!defaultRepositoryConfig.getType().equals("cmis") && defaultRepositoryConfig.getUseSSO());
						// Any P8 default repository counts as SSO whatever its getUseSSO setting
						// is. CMIS never counts.
						containerAuthAttempted = isSSO;

						if (containerAuthAttempted)
						{
							if (isP8)
							{
								// check if it is P8 EJB
								Object P8LogonObject = Class.forName(P8LogonClass).newInstance();				
								Method getConnectionType = P8LogonObject.getClass().getMethod(
										"getConnectionType", new Class[] {String.class});
								Object connectionType = getConnectionType.invoke(P8LogonObject, new Object[]{defaultRepositoryConfig.getServerName()});
		
								// A container logon is required only for a P8 EJB connection.
								// Otherwise a failed container logon is tolerated and the
								// repository logon still runs.
								containerAuthRequired = connectionType.equals("EJB");
							}							
						}
						else {						
							// if the user may be an administrator then enable container authentication		
							if (ApplicationConfig.potentialAdminUser(request, desktopConfig.getApplicationName(), userId))
							{
								// A possible administrator gets a container logon attempt, but a
								// failure does not block the repository logon, because
								// containerAuthRequired stays false.
								containerAuthAttempted = true;
							}
							else // when SSO was not set although the repositories might be configured this way, still try container login 
							{									
							    // loop through and check repositories
								RepositoryConfig[] repositories = desktopConfig.getRepositoryList().toArray(new RepositoryConfig[0]);
								
								// The first P8 repository, or the first non-CMIS repository using
								// SSO, is enough. An empty list leaves container logon off.
								for(int x = 0; x<repositories.length; x++)
								{
									 // if P8 or a non CMIS repository using SSO then enable container authentication							
									if (repositories[x].getType().equals("p8") ||
									   (!repositories[x].getType().equals("cmis") &&
									   repositories[x].getUseSSO()))							   
									{
										containerAuthAttempted = true;
										break;
									}
								}
							}
						}
					}					
				}
						
		   	    // replace the session
				Util.replaceSession(request);
			    
			    // do container log on if required
				if (containerAuthAttempted)
				{
					// attempt a container log on
					try 
					{
						// get container logon handler
						ContainerLogonAction containerLogonAction =  new ContainerLogonAction();
						containerLogonAction.initialize(getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null);
						// doContainerLogin builds its own handler, which is initialized with the
						// global message resources and no form.
						subject = containerLogonAction.doContainerLogin(request, response, userLoginName, password, j2eeAppServerType, mediator);														
					} 
					catch(Exception ex)
					{
						// set error not connected  
						if (containerAuthRequired)
						{
							// An exception matters only when the container logon is required.
							// Otherwise it is swallowed and the repository logon proceeds.
							mediator.setConnected(false);											
							Logger.logError(this, methodName, request, "Failed to authenticate desktop.", ex);					
						}
					}					
					// If doContainerLogin threw, subject keeps any value found earlier from the
					// session. A subject that already existed therefore still counts as connected.
					if (subject != null)
					{						
						connected = true;
						mediator.setConnected(true);
					}
					else if (containerAuthRequired && mediator.getErrors().isEmpty())
					{									
						// The generic bad-credentials error is added only if nothing more specific
						// has been recorded.
						mediator.addError("error.bad.userid.password");
					}								
				}					
	
				// store the current SSO state in the session and the mediator
				mediator.setSsoTokenPresent(Util.sessionSetIsSso(request, mediator.isSsoTokenPresent()));
							
				// do repository log on
			    if (!containerAuthAttempted || connected || !containerAuthRequired)
				{				   
					// Reached unless a required container logon failed. Only REPOSITORY desktops
					// log on to their default repository here; CONTAINER desktops rely on the
					// container subject alone.
					if (authType == Constants.AuthenticationType.REPOSITORY)
					{
						// check the repository type
						String type = defaultRepositoryConfig.getType();
						
						// With SSO and neither a subject nor a password, CM8 logon is skipped, so
						// mediator errors stay empty.
						if(type.equals("cm"))
						{
							// only connect to the repository if:
							//    single sign on is not being used or
							//    a container subject exists or
							//    a password has been provided by the user						
							if (!isSSO || subject != null || (password != null && !password.isEmpty()))
							{
								// attempt a CM8 log on									
								Object CMLogonObject = Class.forName(CM8LogonClass).newInstance();				
								// Methods are looked up by their exact parameter types. If a
								// handler's signature changes, this fails at run time with
								// NoSuchMethodException, which the outer catch turns into a
								// general error.
								Method initialize = CMLogonObject.getClass().getMethod(
										"initialize", new Class[] {ServletContext.class, ServletConfig.class, MessageResources.class, ActionForm.class});																	
								initialize.invoke(CMLogonObject, new Object[]{getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null});
								Method createCMConnection = CMLogonObject.getClass().getMethod(
										"createCMConnection", new Class[] {HttpServletRequest.class, HttpServletResponse.class, String.class, String.class, LogonMediator.class, String.class});																	
								createCMConnection.invoke(CMLogonObject, new Object[]{request, response, userLoginName, password, mediator, defaultCMId});		
							}
						}
						else if(type.equals("od"))
						{
							// attempt a OD log on									
							Object ODLogonObject = Class.forName(ODLogonClass).newInstance();				
							Method initialize = ODLogonObject.getClass().getMethod(
									"initialize", new Class[] {ServletContext.class, ServletConfig.class, MessageResources.class, ActionForm.class});																	
							initialize.invoke(ODLogonObject, new Object[]{getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null});
							Method createODConnection = ODLogonObject.getClass().getMethod(
									"createODConnection", new Class[] {HttpServletRequest.class, HttpServletResponse.class, String.class, String.class, RepositoryConfig.class, LogonMediator.class});																	
							createODConnection.invoke(ODLogonObject, new Object[]{request, response, userLoginName, password, defaultRepositoryConfig, mediator});		
						}
						else if(type.equals("p8"))
						{
							// attempt a P8 log on			
							Object P8LogonObject = Class.forName(P8LogonClass).newInstance();				
							Method initialize = P8LogonObject.getClass().getMethod(
									"initialize", new Class[] {ServletContext.class, ServletConfig.class, MessageResources.class, ActionForm.class});																	
							initialize.invoke(P8LogonObject, new Object[]{getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null});
							Method createP8Connection = P8LogonObject.getClass().getMethod(
									"createP8Connection", new Class[] {HttpServletRequest.class, HttpServletResponse.class, LogonMediator.class, String.class, String.class, 
									String.class, RepositoryConfig.class, Subject.class});																	
							// The subject is passed through, and it may be null. The protocol
							// comes from the repository configuration.
							createP8Connection.invoke(P8LogonObject, new Object[]{request, response, mediator, userLoginName, password, 
									defaultRepositoryConfig.getProtocol(), defaultRepositoryConfig, subject});
						}
						else if(type.equals("cmis"))
						{
							// attempt a CMIS log on			
							Object CMISLogonObject = Class.forName(CMISLogonClass).newInstance();				
							Method initialize = CMISLogonObject.getClass().getMethod(
									"initialize", new Class[] {ServletContext.class, ServletConfig.class, MessageResources.class, ActionForm.class});																	
							initialize.invoke(CMISLogonObject, new Object[]{getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null});
							Method createCMISConnection = CMISLogonObject.getClass().getMethod(
									"createCMISConnection", new Class[] {HttpServletRequest.class, HttpServletResponse.class, String.class, String.class, RepositoryConfig.class, LogonMediator.class});																	
							createCMISConnection.invoke(CMISLogonObject, new Object[]{request, response, userLoginName, password, defaultRepositoryConfig, mediator});
						} else if(type.equals ("box")) {
						    // attempt a Box log on
						    Object boxLogonObject = Class.forName(BoxLogonClass).newInstance();
						    Method initialize = boxLogonObject.getClass().getMethod(
								"initialize", new Class[] {ServletContext.class, ServletConfig.class, MessageResources.class, ActionForm.class});
						    initialize.invoke(boxLogonObject, new Object[]{getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null});
						    Method createBoxConnection = boxLogonObject.getClass().getMethod(
								   "createBoxConnection", new Class[] {HttpServletRequest.class, HttpServletResponse.class, String.class, String.class, RepositoryConfig.class, LogonMediator.class});
						    createBoxConnection.invoke(boxLogonObject, new Object[]{request, response, userLoginName, password, defaultRepositoryConfig, mediator});						    
						}
						else
						{
							// use the plugin manager
							PluginRepositoryUtil.logon(request, response, userLoginName, password, defaultRepositoryConfig, desktopConfig, mediator);
						}					

						// if no errors
						if (mediator.getErrors().isEmpty())
						{
							// make sure user id is set
							String fname = mediator.getUserid();
							// Fills in the user id only when the handler left it unset. userId may
							// be the id read from the container subject.
							if (fname == null || fname.isEmpty())
								mediator.setUserid(userId);
						}
					}
				}
	
			    HttpSession session = request.getSession(true);
			    // Records whether the container logon succeeded. It is false whenever no container
			    // logon was attempted.
			    session.setAttribute("hasContainerConnection", connected);

				// if no errors
				if (session != null && mediator.getErrors().isEmpty())										
				{
					// set user id for the session
					String rId = Util.getDesktopUserId(request);
					// Stored only when a desktop user id can be resolved.
					if (rId != null)
						session.setAttribute("session_userid", rId);
					
				    // loop through and check repositories					    
					RepositoryConfig[] configList = desktopConfig.getRepositoryList().toArray(new RepositoryConfig[0]);

					// Best-effort SSO logon to every other repository on the desktop. Repositories
					// that are already connected, including the default one just connected, are
					// skipped.
					for(int x = 0; x<configList.length; x++) {
						// log on name used for the SSO attempts
						String loginId = userLoginName;
						
						// only need to attempt the SSO log on if there is no connection yet for the repository (it might have already have been made)
						if (!Util.isRepositoryConnected(session, configList[x].getType(), configList[x].getObjectId())) {
							
							if (configList[x].getType().equals("p8")) {
								// if a container subject exists and the connection is EJB then attempt a P8 log on		
								if (subject != null) {
									// P8 is attempted only with a container subject and an EJB
									// connection.
									if (P8LogonAction.getConnectionType(configList[x].getServerName()).equals(P8LogonAction.EJB_CONNECTION_TYPE)) {
										try {
											// attempt a P8 EJB log on			
											Object P8LogonObject = Class.forName(P8LogonClass).newInstance();				
											Method initialize = P8LogonObject.getClass().getMethod(
													"initialize", new Class[] {ServletContext.class, ServletConfig.class, MessageResources.class, ActionForm.class});																	
											initialize.invoke(P8LogonObject, new Object[]{getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null});
											Method createP8Connection = P8LogonObject.getClass().getMethod(
													"createP8Connection", new Class[] {HttpServletRequest.class, HttpServletResponse.class, LogonMediator.class, String.class, String.class, 
													String.class, RepositoryConfig.class, Subject.class});																	
											createP8Connection.invoke(P8LogonObject, new Object[]{request, response, mediator, loginId, password,
													configList[x].getProtocol(), configList[x], subject});
										} catch(Exception ex) {} 
										// Errors from these extra attempts are cleared, and
										// exceptions are swallowed, so they never affect the
										// result of the desktop logon.
										mediator.getErrors().clear();
									}
								}
							} else if (configList[x].getType().equalsIgnoreCase("cm")) {
								// if a container subject exists and SSO is used then attempt another CM8 log on
								if (subject != null && configList[x].getUseSSO()) {
									try {
										// attempt a CM8 log on
										Object CMLogonObject = Class.forName(CM8LogonClass).newInstance();				
										Method initialize = CMLogonObject.getClass().getMethod(
												"initialize", new Class[] {ServletContext.class, ServletConfig.class, MessageResources.class, ActionForm.class});																	
										initialize.invoke(CMLogonObject, new Object[]{getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null});
										Method createCMConnection = CMLogonObject.getClass().getMethod(
												"createCMConnection", new Class[] {HttpServletRequest.class, HttpServletResponse.class, String.class, String.class, LogonMediator.class, String.class});																	
										createCMConnection.invoke(CMLogonObject, new Object[]{request, response, loginId, password, mediator, configList[x].getObjectId()});		
									} catch(Exception ex) {} 
									mediator.getErrors().clear();
								}
							} else if (configList[x].getType().equalsIgnoreCase("od")) {
								// An OD repository is attempted whenever it uses SSO, even without
								// a container subject.
								if (configList[x].getUseSSO()) {
									try {
										// attempt a OD log on									
										Object ODLogonObject = Class.forName(ODLogonClass).newInstance();				
										Method initialize = ODLogonObject.getClass().getMethod(
												"initialize", new Class[] {ServletContext.class, ServletConfig.class, MessageResources.class, ActionForm.class});																	
										initialize.invoke(ODLogonObject, new Object[]{getServletContext(), getServletConfig(), MessageResources.getGlobalMessageResources(request), null});
										Method createODConnection = ODLogonObject.getClass().getMethod(
												"createODConnection", new Class[] {HttpServletRequest.class, HttpServletResponse.class, String.class, String.class, RepositoryConfig.class, LogonMediator.class});																	
										createODConnection.invoke(ODLogonObject, new Object[]{request, response, loginId, password, configList[x], mediator});		
									} catch(Exception ex) {}
									mediator.getErrors().clear();
								}							
							} else if (configList[x].getType().equalsIgnoreCase("box") && configList[x].isOAuthEnabled()) {
								try {
									// Errors are not cleared after the Box OAuth setup, and any
									// exception it raises is ignored.
									Object BoxContentUtilObject = Class.forName(BoxContentUtilClass).newInstance();
									Method initializeBoxConnection = BoxContentUtilObject.getClass().getMethod(
											"initializeBoxConnection", new Class[] { HttpServletRequest.class, String.class});
									initializeBoxConnection.invoke(BoxContentUtilObject, new Object[] { request, configList[x].getObjectId() });
								} catch (Exception ex) {}
							} else if (!configList[x].getType().equals("cmis")) {
								// required for default plugin repositories that support SSO
								if (configList[x].getUseSSO()) {
									try {
										// automatic logon with plugin manager
										PluginRepositoryUtil.logon(request, response, loginId, password, configList[x], desktopConfig, mediator);
										// The check guards only the debug message. Errors are
										// cleared below either way.
										if (Logger.isDebugLogged() && mediator.getErrors() != null && !mediator.getErrors().isEmpty())
										{
											Logger.logDebug(this, methodName, request, "Plugin repository " + configList[x].getObjectId() + " SSO login attempt failed: " + 
													mediator.getErrors().toString() );
										}
									} catch(Exception ex) {
										Logger.logDebug(this, methodName, request, "Plugin repository " + configList[x].getObjectId() + " SSO login attempt failed: " + ex.getMessage());
									}
									mediator.getErrors().clear();
								}
							}
						}
					}
				}

				// Retrieve client time zone information and store in user session
				ClientTimeZoneUtil.setClientTimeZone(request, desktopConfig);
				
				
			}

		} 
		catch(Exception ex)
		{
			// set error not connected
			Logger.logError(this, methodName, request, "Failed to authenticate desktop.", ex);					
			// Any failure, including reflective calls that cannot be resolved or that throw, ends
			// here. Time zone setup is skipped, and the response reports not connected.
			mediator.addError("error.exception.general", ex.getLocalizedMessage());
			mediator.setConnected(false);
		}
		
		// write JSON
		writeJSONMediator(request, response);
		
		// set exit
		Logger.logExit(this, methodName, request);			
	}
	
	/**
	 * Creates a mediator for this class
	 * @param request
	 * @return
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		ContainerLogonMediator containerLogonMediator = new ContainerLogonMediator(request, getResources(request), request.getLocale());
		// Kept under "mediator" so later steps in the request can find it.
		request.setAttribute("mediator", containerLogonMediator);
		return containerLogonMediator;
	}
	
	/**
	 * Validates the request
	 * @param request
	 * @return
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
		
		// mediator
		LogonMediator mediator = (LogonMediator)getMediator(request);
						
		// check if request has errors 
		if (getRequestHasErrors(request))
		{
			// Returns false when errors were already recorded for the request.
			Logger.logExit(this, methodName, request);
			return false;
		}
		else
		{
			// set exit
			Logger.logExit(this, methodName, request);
			return true;			
		}
	}
	
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {

		String userId = request.getParameter("userid");
		// Only the user id and desktop are logged; the password is not.
		Logger.logInfo(this, methodName, request, "userId = " + userId);

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
	}

}
