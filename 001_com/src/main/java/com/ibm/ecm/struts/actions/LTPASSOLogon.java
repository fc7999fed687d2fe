/*
 * Reads LTPA single sign-on cookies from HTTP requests, logs the user in through JAAS with the
 * decoded token, and sets up repository connections for that user. acceptLTPACookie is the main
 * entry. It logs the headers and reads the token, and it skips logon when an existing session
 * already has connections. Otherwise it runs a "WSLogin" JAAS login, makes the resulting subject
 * the run-as subject, stores the user in the session, and chooses a P8, CM or container logon from
 * the desktop's default repository. In the other direction, doJAASLogin logs in with a user id and
 * password and sets the run-as subject; getLTPASecurityToken Base64-encodes that subject's token,
 * and addLTPACookie writes it as a cookie when the request has none.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMLogonAction;
import com.ibm.ecm.struts.actions.container.ContainerLogonAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.Util;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.webservices.engine.encoding.Base64;
import com.ibm.wsspi.security.auth.callback.WSCallbackHandlerFactory;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles LTPA token based single sign-on.
 */
public class LTPASSOLogon  {

	/**
	 * Cookie name that getLTPAToken2Cookie matches ignoring case, and the name addLTPACookie gives
	 * the cookie it writes.
	 */
	public static String LTPA2_TOKEN="LTPAToken2";
	/**
	 * JAAS login configuration name used by doJAASLogin; acceptLTPACookie also passes it to
	 * P8LogonAction.createP8Connection.
	 */
	public static String LTPA_STANZA="Navigator" ;

	/**
	 * Returns the value of the first cookie whose name equals LTPA2_TOKEN ignoring case, so
	 * "LtpaToken2" also matches; returns null when no cookie matches.
	 */
	public static String getLTPAToken2Cookie (HttpServletRequest request)
	{
		String methodName = "getLTPAToken2Cookie";
		String LtpaCookieValue =null;
		Cookie[] cookies = request.getCookies();
		// getCookies returns null rather than an empty array when the request carries no cookies.
		if (cookies == null) return null;
		for (int i = 0; i < cookies.length; i++) {
			if (cookies[i].getName().equalsIgnoreCase(LTPA2_TOKEN))
			{
				Logger.logDebug(LTPASSOLogon.class, methodName, request,"Cookie Name "+ cookies[i].getName() );
				LtpaCookieValue=cookies[i].getValue() ;
				return LtpaCookieValue;
			}
		}	  
		return LtpaCookieValue;
	}

	/**
	 * Case-sensitive prefix test, so both "LtpaToken" and "LtpaToken2" count while "LTPAToken2"
	 * does not.
	 */
	public static boolean doesLtpaTokenExists(HttpServletRequest request)
	{
		boolean ssoAuthenticated = false;
		Cookie[] cookies = request.getCookies();
		if (cookies != null)
		{
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().startsWith("LtpaToken"))
				{
					// SSO authenticated
					ssoAuthenticated = true;
					break;
				}
			}

		}
		return ssoAuthenticated;
	}
	/**
	 * acceptLTPACookie calls this only when a session exists, and it uses the token only when this
	 * returns true.
	 */
	private static boolean sessionIsNewAndNoConnections(HttpServletRequest request)
	{
		// Check for session connections from container authentication.
		// Logout can be used to invalidate the session so a session exists but no
		// connections have been made.
		HttpSession session = request.getSession(false);
		boolean isNew = (session != null && session.isNew());
		Logger.logDebug(LTPASSOLogon.class, "sessionIsNewOrNoConnections", request, "======  Session.isNew="+isNew);
		if (!isNew)
		{
			Util.dumpSession(request);
			Logger.logDebug(LTPASSOLogon.class, "sessionIsNewOrNoConnections", request, "======  Session.hasConnections="+Util.hasConnections(session));
			// An existing session that already has connections yields false here, which makes
			// acceptLTPACookie ignore the token and keep the session.
			isNew = !Util.hasConnections(session);
		}
		return isNew;
	}

	/**
	 * Prefers the exact name "LtpaToken2" and falls back to "LtpaToken"; for example, cookies
	 * LtpaToken=a and LtpaToken2=b give b whatever their order. Returns null when neither cookie
	 * is present or the request has no cookies.
	 */
	public static String getLtpaToken(HttpServletRequest request) 
	{
		String ltpaCookieValue = null;
		String methodName = "getLtpaToken"; 
		Logger.logEntry(LTPASSOLogon.class, methodName, request);

		Cookie[] cookies = request.getCookies();
		if (cookies != null && cookies.length!=0)
		{
			for (int i = 0; i < cookies.length; i++) {
				Logger.logDebug(LTPASSOLogon.class, methodName, request, "cookies Name = "+ cookies[i].getName());
				if (cookies[i].getName().equals("LtpaToken2")) {
					ltpaCookieValue = cookies[i].getValue();
					break;
				}
			}
			// The second pass runs only when the first found no LtpaToken2, so an older LtpaToken
			// never overrides the newer one.
			if (ltpaCookieValue == null){
				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i].getName().equals("LtpaToken")) {
						ltpaCookieValue= cookies[i].getValue();
						break;
					}
				}		      
			}
			Logger.logExit(LTPASSOLogon.class, methodName, request);
			Logger.logDebug(LTPASSOLogon.class, methodName, request, " LTPA Token Cookie found="+(ltpaCookieValue != null) );
		}
		return ltpaCookieValue;
	}

	/**
	 * Logs only: it records the security name, the realm, and the first public and private
	 * WSCredential. Any exception, such as next() on an empty credential set, is printed and
	 * logged rather than thrown.
	 */
	private static void  dumpLTPA(Subject security_subject, HttpServletRequest request) {

		String methodName = "dumpLTPA"; 
		WSCredential security_credential = null;
		WSCredential privateSecurity_credential = null;
		if ( security_subject != null) {
			try{
				Set publicSecurity_credentials = security_subject.getPublicCredentials(WSCredential.class);
				Set privateSecurity_credentials = security_subject.getPrivateCredentials(WSCredential.class);
				security_credential = (WSCredential) (publicSecurity_credentials.iterator().next());
				String user = security_credential.getSecurityName();	      
				String securityRealmName = security_credential.getRealmSecurityName();
				Logger.logDebug(LTPASSOLogon.class, methodName, request, " securityRealmName= "+securityRealmName);
				Logger.logDebug(LTPASSOLogon.class, methodName, request, " user = "+user);			
				Logger.logDebug(LTPASSOLogon.class, methodName, request, "public security_credential = "+security_credential);
				if (privateSecurity_credentials != null)
				{
					privateSecurity_credential = (WSCredential) (privateSecurity_credentials.iterator().next());
					if (privateSecurity_credential != null )
					{
						Logger.logDebug(LTPASSOLogon.class, methodName, request, " privateSecurity_credential = "+privateSecurity_credential);
					}
				}					
			}catch(Exception e) 
			{
				e.printStackTrace();
				Logger.logError(LTPASSOLogon.class, methodName, request, e);
			}
		}
	}

	/**
	 * @return the ltpaToken as a String, or null if the ltpaToken cannot be retrieved 
	 */
	public static String getLTPASecurityToken() {
		// Reads the current run-as subject, takes its first public WSCredential and Base64-encodes
		// the credential token. Every early exit and every exception gives null, so callers only
		// need to check for null.
		java.lang.String ltpaToken= null;
		Subject security_subject = null;
		WSCredential security_credential = null;
		String user = null;
		byte[] token = null; 
		try {
			security_subject = WSSubject.getRunAsSubject();
			if (security_subject == null)
			{
				return null;
			}

			Set security_credentials = security_subject.getPublicCredentials(WSCredential.class);
			security_credential = (WSCredential) security_credentials.iterator().next();
			user = security_credential.getSecurityName();
			// A run-as identity named UNAUTHENTICATED carries no usable token, so it is treated
			// the same as having no subject.
			if (user.equalsIgnoreCase("UNAUTHENTICATED"))
			{
				return null;
			}
			token = security_credential.getCredentialToken();
			if (token == null) return null;
			ltpaToken = Base64.encode(token);
			return ltpaToken;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the cookie, scoped to path "/", only when the request lacks an LTPAToken2 cookie and
	 * the run-as subject yields a token, so repeated calls don't add a second cookie.
	 */
	public static void addLTPACookie ( HttpServletRequest request, HttpServletResponse response)
	{
		String ltp2Token=getLTPASecurityToken();
		if (getLTPAToken2Cookie(request)== null && ltp2Token != null)
		{
			Cookie ltpaCookie = new Cookie(LTPA2_TOKEN, ltp2Token);
			ltpaCookie.setPath("/");
			response.addCookie(ltpaCookie);
		}
	}
	/**
	 * Delegates to the WebSphere helper, which revokes the SSO cookies through the given response.
	 */
	public static void  removeLTPACookie(HttpServletRequest request,HttpServletResponse response){
		// revoke the SSO cookies.
		WSSecurityHelper.revokeSSOCookies(request, response);

	}


	/**
	 * Builds a callback handler from the user id and password and logs in under LTPA_STANZA.
	 * Setting the subject as run-as lets a later getLTPASecurityToken call read its token. A
	 * failed login throws out of lc.login() to the caller.
	 */
	public static Subject  doJAASLogin (String userid, String password, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "doJAASLogin";
		LoginContext lc = null;
		Subject subject = null;

		CallbackHandler callbackHandler = WSCallbackHandlerFactory.getInstance().getCallbackHandler(userid, null, password, request, response, null);
		lc = new LoginContext(LTPA_STANZA, callbackHandler);
		lc.login();  
		subject = lc.getSubject();
		WSSubject.setRunAsSubject(subject);    
		Logger.logDebug(LTPASSOLogon.class,methodName,request," LTPA token creation subject="+subject);
	return subject; 
	}
	/* This is to verify the requests headers*/
	public static void  dumpHeaders(HttpServletRequest request) 	
	{

		String methodName = "dumpHeaders";
		// Logs every header with a non-empty name at info level.
		Enumeration headers = request.getHeaderNames();
		while(headers.hasMoreElements())
		{
			String headerName = (String)headers.nextElement();
			if (headerName != null && headerName.length() > 0)
			{
				String header = request.getHeader(headerName);
				// do not write credentials to the log
				if (headerName.equalsIgnoreCase("Cookie") || headerName.equalsIgnoreCase("Authorization"))
					header = "****";
				Logger.logInfo(LTPASSOLogon.class,methodName,request," headerName: "+headerName +"  = "+header);
			}
		}

	}

	/**
	 * Checks every private credential's class name against the Kerberos token implementation. The
	 * loop doesn't stop at a match, so each credential's class name is logged.
	 */
	public static boolean isKerberosSSO(Subject subject, HttpServletRequest request)
	{
		String methodName = "isKerberosSSO";
		Iterator it =  subject.getPrivateCredentials().iterator();
		boolean isKerberosSSO= false;
		while (it.hasNext())
		{
			Object obj = it.next();
			if (obj.getClass().getName().equalsIgnoreCase("com.ibm.ws.wssecurity.platform.websphere.token.KRB5TokenImpl"))
			{
				isKerberosSSO=true;
			}
			Logger.logDebug(LTPASSOLogon.class,methodName,request," obj.getClass().getName() = "+obj.getClass().getName());

		}
		return isKerberosSSO;
	}


	/**
	 * Returns the subject from the token login, or null when the token is absent, the session
	 * already has connections, or any step in the token path throws.
	 */
	public static Subject  acceptLTPACookie (HttpServletRequest request, HttpServletResponse response, LogonMediator logonMediator,  DesktopConfig desktopConfig) throws Exception
	{
		String methodName = "acceptLTPACookie";
		HttpSession session=null;
		session = request.getSession(false); 
		// verify the HTTP Headers
		dumpHeaders(request);

		String ltpaTokenStr=getLtpaToken(request);
		// Proceeds only when there is no session, or the session is new or has no connections.
		if(session != null && !sessionIsNewAndNoConnections(request)) {      	
			Logger.logInfo(LTPASSOLogon.class, methodName, request,   " session="+session.getId()+ " Exists. isNew="+session.isNew()+". So not considering the LTPAToken" );
			return null;
		}

		// The check uses doesLtpaTokenExists's prefix match, but the value decoded below comes
		// from getLtpaToken's exact-name lookup.
		if (doesLtpaTokenExists(request)) {
			Logger.logDebug(LTPASSOLogon.class, methodName, request,   " LTPA token exist in the request"  );
			try{
				byte[] ltpaToken = Base64.decode(ltpaTokenStr);
				CallbackHandler h = WSCallbackHandlerFactory.getInstance().getCallbackHandler(ltpaToken);
				// The "WSLogin" configuration validates the token bytes; a rejected token throws,
				// the catch below handles it, and the method returns null.
				LoginContext  lc= new LoginContext("WSLogin", h);
				lc.login();

				Subject subject = lc.getSubject();
				Set principalSet = subject.getPrincipals();
				Principal[] principals = (Principal[]) principalSet.toArray(new Principal[0]);   	        
				// The first principal's name becomes the user id that is logged, stored in the
				// session and passed to the logon actions.
				String user = principals[0].getName();
				Logger.logDebug(LTPASSOLogon.class, methodName, request,  " Current SUBJECT ="+ subject);
				dumpLTPA (subject, request);
				if (subject == null)
					return null;

				/* run as the LTPA subject */
				WSSubject.setRunAsSubject(subject);
				Logger.logInfo(LTPASSOLogon.class, methodName, request, "LTPA authenticated user "+user+" and a valid subject found. So Propogating the LTPA token for authentication.");
				// The session is created only after the run-as subject is set, and it records the
				// user under "session_userid".
				session= request.getSession(true); 
				if (session!= null) {
					session.setAttribute("session_userid", user);

				}
				String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
				RepositoryConfig defaultRepository = null;
				/* Fall back to the default desktop when none is requested */
				String desktopName = request.getParameter("desktop");
				// An empty desktop parameter is treated the same as a missing one.
				if (desktopName== null || desktopName.length()==0) desktopName=Config.getDefaultDesktopName(request);
				if (defaultRepositoryId !=null)
				{
					defaultRepository = desktopConfig.getRepository(defaultRepositoryId);
				}

				// A p8 default repository gets a P8 connection, plus a container login when the
				// subject holds a Kerberos token. A cm repository with SSO enabled gets a CM
				// connection. Any other configured default on a non-admin desktop is only logged.
				// All remaining cases, such as no default repository id or desktop "admin", fall
				// to the container login.
				if ( defaultRepository!= null && defaultRepository.getType().equals("p8"))
				{
					P8LogonAction.createP8Connection(request, response, logonMediator,user,LTPA_STANZA, defaultRepository,subject);
					// Check LTPA was generated by Kerberos SSO
					if (isKerberosSSO(subject, request))
					{
						new ContainerLogonAction().doContainerLogin (request, user, logonMediator, subject,null);
					}
				}else	if ( defaultRepository!= null && defaultRepository.getType().equals("cm") && defaultRepository.getUseSSO())
				{
					CMLogonAction CM= new CMLogonAction();
					CM.createCMConnection(request, response,logonMediator) ;				
				}else if (defaultRepositoryId != null && !(desktopName.equalsIgnoreCase("admin")))
				{
					Logger.logDebug(LTPASSOLogon.class, methodName, request, "LTPA authenticated user="+user+". Default Repository  :  "+defaultRepositoryId+"  desktopName="+desktopName);
				}else
				{
					// Container login failures are logged and swallowed, so the subject is still
					// returned.
					try {
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "Before ContainerLogonActiion doContainerLogin"+  "  defaultRepositoryId  :  "+defaultRepositoryId+ "   desktopName"+desktopName);
						ContainerLogonAction ContainerLogonAction = new ContainerLogonAction();
						ContainerLogonAction.doContainerLogin (request, user, logonMediator, subject,null);			    		
					}catch (Throwable t)
					{
						Logger.logError(TAMSSOLogon.class, methodName, request, t.getMessage());
					}

				}
				// Returned whichever branch ran, including the branch that only logs.
				return subject;
			}catch (Exception e )
			{	
				// Any exception in the token path is logged at debug level only and becomes a null
				// result.
				Logger.logDebug(LTPASSOLogon.class, methodName, request,  e.getMessage());
				return null;
			} 	    
		}else {
			Logger.logDebug(LTPASSOLogon.class, methodName, request,  " LTPA token does not exist in the request"  );
			return null;
		} 
	}
}
