/*
 * Logs a user on through JAAS in the servlet container, then connects to the desktop's default
 * repository and, when needed, runs SSO logons to the other repositories. createMediator builds a
 * ContainerLogonMediator that collects errors and messages, and validateRequest rejects requests
 * without a userid or password. executeBaseAction calls doContainerLogin, which authenticates by
 * LTPA on WebSphere or through a LoginContext with UserPasswordHandler elsewhere. On success it
 * records a ContainerConnection in the session's "containers" table. Failures become mediator
 * errors, and the mediator is written as JSON in every case.
 */
package com.ibm.ecm.struts.actions.container;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.LogonMediator;
import com.ibm.ecm.mediator.container.ContainerLogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.LTPASSOLogon;
import com.ibm.ecm.struts.actions.SSOLogonAction;
import com.ibm.ecm.struts.actions.cm.CMLogonAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.container.ContainerConnection;

import java.io.IOException;
import java.util.Hashtable;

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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ContainerLogonAction extends BaseAction{
	
	
	  private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
	/**
	 * Session attribute key whose value is a Hashtable of desktop name to a Hashtable of userid to
	 * ContainerConnection.
	 */
	public static String CONTAINERS = "containers";
	private String protocol = "FileNetP8";
	/**
	 * JAAS login configuration entry name, used for the LoginContext and passed to the P8
	 * connection.
	 */
	public static String NEXUS_STANZA = "Navigator";
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		  // The mediator is returned and also stored as the request attribute "mediator".
		  ContainerLogonMediator containerLogonMediator = new ContainerLogonMediator(request, getResources(request), request.getLocale());
	      request.setAttribute("mediator", containerLogonMediator);
	      return containerLogonMediator;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		 	final String methodName = "validateRequest";
		    ContainerLogonMediator logonMediator = (ContainerLogonMediator) getMediator(request);
		    getResources(request);

		    String userid = request.getParameter("userid");
		    Logger.logDebug(this, methodName, request, "userid = " + userid);

		    String password = request.getParameter("password");

		    // Both checks run before returning, so a request missing both parameters reports two
		    // errors; a value of only whitespace counts as missing.
		    if (userid == null || userid.trim().length() < 1)
		    {
		      Logger.logDebug(this, methodName, request, "userid was not found");
		      logonMediator.addError("error.parm.null", "userid");
		      setRequestHasErrors(request, true);
		    }
		    if (password == null || password.trim().length() < 1)
		    {
		      Logger.logDebug(this, methodName, request, "password was not found");
		      logonMediator.addError("error.parm.null", "password");
		      setRequestHasErrors(request, true);
		    }
		    // Both failed checks above set this flag, so it is true whenever either parameter was
		    // missing.
		    if (getRequestHasErrors(request))
		    {
		      Logger.logExit(this, methodName, request);
		      return false;
		    }
		    Logger.logExit(this, methodName, request);
		    return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// Only userid and desktop are logged here, never the password.
		String userid = request.getParameter("userid");
		Logger.logInfo(this, methodName, request, "userid = " + userid);

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
		
	}

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Runs the four-argument overload with a null mapping and form and discards its
		// ActionForward, which is always null.
		executeBaseAction(null, null, request, response);
	}

	protected ActionForward executeBaseAction(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
	    HttpSession session = request.getSession(true);
	    Logger.logEntry(this, methodName, request);

	    ActionForward actionForward = null;
	    ContainerConnection connection = null;
	    getResources(request);

	    String userid = request.getParameter("userid");
	    Logger.logDebug(this, methodName, request, "userid = " + userid);

	    String password = request.getParameter("password");

	    String desktopName = request.getParameter("desktop");
	    Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);

	    ContainerLogonMediator logonMediator = (ContainerLogonMediator)getMediator(request);
	    
	    // The stanza name overrides the "FileNetP8" field default, so the "ClientContainer"
	    // fallback applies only if NEXUS_STANZA has been set to null.
	    protocol = NEXUS_STANZA;
	    
	    if (protocol == null)
	    	protocol = "ClientContainer";
	    try {
	    	Logger.logDebug(this, methodName, request, "JAAS stanza = " + protocol);
	 // determine if running on WebSphere, so we know which JAAS implementation to use.
	    	boolean isWebsphere = (J2EEServerUtil.getJ2EEAppServerType(getServlet().getServletContext()) == "websphere") ? true : false;
	 // perform the container log in
	    	Subject subject = doContainerLogin(request, response, userid, password, isWebsphere, logonMediator);
	
	    	// A missing or empty desktop parameter falls back to the configured default before the
	    	// "admin" comparisons below.
	    	if (desktopName == null || desktopName.length() == 0)
	    		desktopName = Config.getDefaultDesktopName(request);
 
	    	// A non-admin user asking for the "admin" desktop gets a specific error; the thrown
	    	// exception reaches the catch, which then keeps this error instead of adding the
	    	// generic one.
	    	if (!Config.getApplicationConfig(request).checkAdminAccessForUser(userid)) {
	        	if(desktopName.equalsIgnoreCase("admin")){
	        		logonMediator.addError("admin.error.nopermissions", desktopName);
	        		Logger.logWarning(this, methodName, session, "User " + userid +" does not have access to the Admin application."); 
	        		throw new Exception("User " + userid +" does not have access to the Admin application.");
	        	}
	    	}
		    	
		    // set the desktop and user on the mediator for the repository logon
		    logonMediator.setUserid(userid);
		    logonMediator.setDesktop(desktopName);
		    
			// The password is not kept on the mediator once the container logon has succeeded.
			logonMediator.setPassword(""); // clear the password from the logon mediator
		      if (session != null) session.setAttribute("session_userid", userid);

		      logonMediator.addMessage("logon.successful", userid);
		  
		      // Stays true unless the default repository is CM, in which case the SSO step below
		      // is skipped.
		      boolean ssoLogonRequired = true;
		        DesktopConfig desktopConfig = Config.getDesktopConfig(request);
		        RepositoryConfig defaultRepository = null;
		        Logger.logDebug(this, methodName, request, "default Repoistory ID = " + desktopConfig.getDefaultRepositoryId());
		        // The default repository is looked up only when its ID is non-blank; otherwise it
		        // stays null and none of the three branches below runs.
		        if(desktopConfig.getDefaultRepositoryId() != null && !desktopConfig.getDefaultRepositoryId().trim().equals(""))
		        	defaultRepository = desktopConfig.getRepository(desktopConfig.getDefaultRepositoryId());
		        //Set the Repository as the default Repository
		        if(defaultRepository!= null && defaultRepository.getType().equalsIgnoreCase("p8")){
		        	// Makes sure a repositoryId request attribute exists before the P8 connection
		        	// is created with the JAAS subject.
		        	setDefaultRepository(request);			        	
		        	P8LogonAction.createP8Connection(request, response, logonMediator, userid, NEXUS_STANZA, null, subject);
		        }
		        else if(defaultRepository!= null && defaultRepository.getType().equalsIgnoreCase("cm"))
		        {
		        	CMLogonAction cmLogonAction = new CMLogonAction();
		        	cmLogonAction.createCMConnection(request, response, logonMediator);
		        	ssoLogonRequired = false;
		        }
		        else if(defaultRepository!= null && defaultRepository.getType().equalsIgnoreCase("od"))
		        {
		        	// An OD default repository gets no connection here, only a debug message.
		        	Logger.logDebug(this, methodName, session, "Something terrible, OD should be Repository authentication ");
		        }
		    	
	        
	      
	      // The admin desktop never runs the SSO logons.
	      if(!desktopName.equalsIgnoreCase("admin")){
		        if(ssoLogonRequired){
			        //Do SSO Logon to all of the repositories if needed
			      
			  		SSOLogonAction.doSSOLogonForP8(request, logonMediator);
			  		SSOLogonAction.doSSOLogonForCM8(request, logonMediator);
			  		SSOLogonAction.doSSOLogonForOD(request, response, logonMediator);     
		      }
	      }
	      // Only reached when every step above succeeded; a failure anywhere leaves the current
	      // session in place.
	      session = Util.replaceSession(request);
	        
	    }
	    catch (Throwable t) {
	    	// The generic bad userid or password error is added only when no more specific error
	    	// has already been recorded.
	    	if(logonMediator.getErrors() == null || (logonMediator.getErrors()) != null && (logonMediator.getErrors()).isEmpty()){
	    	      logonMediator.addError("error.bad.userid.password");
	    	}
	    	
	      logFDC(request, response, null, methodName);
	      // An engine exception reporting invalid credentials is logged as a warning and is
	      // matched by class name; any other failure is logged as an error with the full
	      // throwable.
	      if (t.getClass().getName().equals("com.filenet.api.exception.EngineRuntimeException") && t.getMessage().contains("SECURITY_INVALID_CREDENTIALS"))
	      {
	        Logger.logWarning(this, methodName, request, t.getMessage());
	      } else {
	        Logger.logError(this, methodName, request, t);
	      }
	    }

	    // Success and failure both end here, so the client always receives the mediator's messages
	    // and errors as JSON.
	    writeJSONMediator(request, response);
	    Logger.logExit(this, methodName, request);
	    return actionForward;
	}
	
	/**
	 * Returns the authenticated Subject, or null with the admin flag set to "false", in which case
	 * nothing is stored in the session.
	 */
	public Subject doContainerLogin(HttpServletRequest request, HttpServletResponse response, String userid, String password, boolean isWebSphere, LogonMediator logonMediator) throws Exception, LoginException{
		final String methodName = "doContainerLogin";
		Subject subject = null;
		LoginContext lc = null;
		HttpSession session = request.getSession(true);
	    request.getParameter("desktop");

	    
		if(isWebSphere){
	    	try {
	    		// On WebSphere the LTPA login is used; a failure marks the user as non-admin and
	    		// is rethrown to the caller's catch.
	    		subject = LTPASSOLogon.doJAASLogin(userid, password, request, response);
	    	} catch (Exception e) {
	    		Logger.logError(this, methodName, request, e.getMessage());	
	    		logonMediator.setIsAdminUser("false");
	    		throw e;
	    	}
	      } else	
	      {
	    	  // Elsewhere the LoginContext reads the NEXUS_STANZA configuration and the handler
	    	  // answers its name and password prompts; login() throws on bad credentials. On the
	    	  // WebSphere path lc stays null, so the stored connection has no LoginContext.
	    	  lc = new LoginContext(NEXUS_STANZA, new UserPasswordHandler(session,userid,password));
	    	  lc.login();
	    	  if ( lc != null) 
	    		  subject = lc.getSubject();
	      }
    	// without a subject the user is not treated as an admin
    	if(subject == null){
    		logonMediator.setIsAdminUser("false");	    		
    		return null;
    	}

    	//Assuming we successfully logged in then doContainerLogin will put the subject/loginContext in the user's session
		doContainerLogin( request,  userid, logonMediator, subject, lc);
		return subject;
	}
	
	/**
	 * Stores the connection per desktop and user. For example, "alice" logging on to desktop
	 * "sales" yields containers {"sales": {"alice": connection}}; the same user logging on there
	 * again replaces that entry, while another user is added beside it.
	 */
	public void doContainerLogin(HttpServletRequest request, String userid, LogonMediator logonMediator, Subject subject, LoginContext lc) throws Exception{
		final String methodName = "doContainerLogin";
		request.getSession(true);
		String desktopName = request.getParameter("desktop");
	    ContainerConnection connection = new ContainerConnection(userid, lc, subject);
	   
	    

	    if (desktopName == null || desktopName.length() == 0)
	      desktopName = Config.getDefaultDesktopName(request);

	    // The outer table is created and stored in the session on first use; later logons update
	    // it in place.
	    Hashtable connectionList = (Hashtable)(Hashtable)request.getSession(true).getAttribute(ContainerLogonAction.CONTAINERS);
	    Hashtable connections = null;

	    if (connectionList == null)
	    {
	      connectionList = new Hashtable();
	      request.getSession(true).setAttribute(ContainerLogonAction.CONTAINERS, connectionList);
	    }

	    connections = (Hashtable)connectionList.get(desktopName);

	    if (connections == null)
	    {
	      connections = new Hashtable();
	    }

	    connections.put(userid, connection);

	    Logger.logDebug(this, methodName, request, "desktopName: " + desktopName);

	    // Putting the per-desktop table back is what makes a newly created inner table visible in
	    // the session.
	    connectionList.put(desktopName, connections);
	    
	    // The mediator receives the whole table, covering every desktop, not just the current one.
	    logonMediator.setContainerConnectionList(connectionList);

	    
	    //We need to pass the user has admin rights
	    if (!Config.getApplicationConfig(request).checkAdminAccessForUser(userid)) {
	    	
	      // The admin flag is passed as the strings "false" or "true".
	      logonMediator.setIsAdminUser("false");
	    
	    } else {
	    	
	      logonMediator.setIsAdminUser("true");
	    
	    }
	}
	
	/**
	 * Falls back to the desktop's default repository only when the parameter is absent; an empty
	 * parameter is left as it is and no attribute is set.
	 */
	public static void setDefaultRepository(HttpServletRequest request){
		 String loginRepoId = request.getParameter("repositoryId");
		    if (loginRepoId == null)
		      {
		        DesktopConfig desktopConfig = Config.getDesktopConfig(request);
		        request.setAttribute("repositoryId", desktopConfig.getDefaultRepositoryId());
		      }
			 
	}
	
	/**
	 * Answers JAAS login module prompts with the userid and password captured at construction.
	 */
	private class UserPasswordHandler implements CallbackHandler {
		private String userid;
		private String password;
		private HttpSession session;

		public UserPasswordHandler(HttpSession session, String userid, String password) {
			this.userid = userid;
			this.password = password;
			this.session = session;
		}

		public void handle(Callback[] callbacks) throws IOException,
				UnsupportedCallbackException {
			final String methodName = "handle";

			// Text messages of all three types are logged at info level with a type prefix,
			// unknown message types are ignored, and unrecognised callbacks are logged instead of
			// being rejected with UnsupportedCallbackException.
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof TextOutputCallback) {

					// log the message according to the specified type

					TextOutputCallback toc = (TextOutputCallback) callbacks[i];

					switch (toc.getMessageType()) {

					case TextOutputCallback.INFORMATION:
						Logger.logInfo(this, methodName, session, "INFORMATION: "
								+ toc.getMessage());
						break;

					case TextOutputCallback.WARNING:
						Logger.logInfo(this, methodName, session, "WARNING: "
								+ toc.getMessage());
						break;

					case TextOutputCallback.ERROR:
						Logger.logInfo(this, methodName, session, "ERROR: "
								+ toc.getMessage());
						break;

					default:
						break;

					}

				} else if (callbacks[i] instanceof NameCallback) {

					// supply the stored user name

					NameCallback nc = (NameCallback) callbacks[i];

					nc.setName(userid);

				} else if (callbacks[i] instanceof PasswordCallback) {

					// supply the stored password
					PasswordCallback pc = (PasswordCallback) callbacks[i];
					// A new char array is built from the stored password on each prompt.
					pc.setPassword(password.toCharArray());

				} else {
					Logger.logInfo(this, methodName, session, "Unexpected callback: "
							+ callbacks[i].toString());
				}
			}
		}
	}
	
}
