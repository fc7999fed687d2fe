package com.ibm.ecm.struts.actions;

import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.container.ContainerLogonAction;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.Principal;
import java.util.Enumeration;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class allows the customers to bypass the ICN login screen by
 * authenticating themselves using TAM/WebSEAL software.
 */

public class TAMSSOLogon
{

	private static String webSealIdentityHeaderIVUser="iv-user";

    //The authentication uses the principal name available in the header using the TAM or WebSEAL software.
    //If the principal name matches the identity on the repository then 
    //the current KRB5 Subject is populated with correct user context. Hence, no passwords are needed.
	public static boolean doLogin( HttpServletRequest request,  HttpServletResponse response,
            LogonMediator logonMediator, DesktopConfig desktopConfig)
	{
		
		String methodName = "doLogin"; //$NON-NLS-1$
		String user = request.getHeader( webSealIdentityHeaderIVUser);
		boolean success = false;
		
		if (user != null)
		{
			// start with a fresh user context
			UserContext uc = new UserContext();
			UserContext.set(uc);
			// get javax.security.auth.Subject from VMM
			Subject subject = null;
			try {
				// this is VMM extension. may not exist or we may not have authority to call.
				Method getAmbientSubject = UserContext.class.getDeclaredMethod("getAmbientSubject");
				subject = (Subject) getAmbientSubject.invoke(null);
			} catch (Throwable t) {
				// fall back to Subject.getSubject()
				subject = Subject.getSubject( AccessController.getContext());

			}
			Logger.logDebug( TAMSSOLogon.class, methodName, request,"  Current user= " + user+ " Current SUBJECT ="+subject);

			
			// If there is a valid subject whose principal matches the header user, then set the following.
			if(subject!=null && subjectMatchesUser(subject, user))
			{
				Logger.logInfo( TAMSSOLogon.class, methodName, request,"TAM/WebSEAL authenticated user "+user+" and a valid subject found. So Propogating the TAM authentication.");

				HttpSession session = request.getSession( true );
		        if( session != null )
		        {
		           session.setAttribute( "session_userid", user ); //$NON-NLS-1$
		        }
		        success = true;
				try
				{
					String defaultRepositoryId =desktopConfig.getDefaultRepositoryId();
					
					try
					{ // create the container connection, to be used by client side.
						Logger.logDebug( TAMSSOLogon.class, methodName, request,"before ContainerLogonActiion doContainerLogin");
						(new com.ibm.ecm.struts.actions.container.ContainerLogonAction()).doContainerLogin(request, user, logonMediator, subject,null);
					}
		           catch( Throwable e )
		           {
		        	   Logger.logError( TAMSSOLogon.class,  methodName,  request, e.getMessage());
		           }

					RepositoryConfig defaultRepository = null;
					if (defaultRepositoryId != null) {
						defaultRepository = desktopConfig.getRepository(defaultRepositoryId);
					}
//we are logging in to the default P8 repository of the desktop if it exists.
					if ((defaultRepository != null) && defaultRepository.getType().equals("p8")) { //$NON-NLS-1$
						// using the valid ambient subject, create the records
						
						P8LogonAction.createP8Connection(request,response, logonMediator, user,com.ibm.ecm.struts.actions.container.ContainerLogonAction.NEXUS_STANZA, defaultRepository,  subject);
					} else {
						Logger.logDebug(TAMSSOLogon.class, methodName, request, "TAM/WebSEAL authenticated user=" + user
								+ ". Default Repository might not be P8 :  " +defaultRepositoryId+" for desktop: "+desktopConfig.getName());
					}
				}
				catch (Exception e)
				{
					Logger.logError(TAMSSOLogon.class, methodName, request, e.getMessage());
				}
				Logger.logInfo(TAMSSOLogon.class, methodName, request, " TAM authentication,  Session never expires.");
				session.setMaxInactiveInterval(-1);

			}
			else
			{
				Logger.logInfo( TAMSSOLogon.class, methodName, request,"TAM/WebSEAL authenticated user "+user+". But Valid subject is not found. Please check the configuration of application");

			}
		}

		logonMediator.setTamKerberosTokenPresent(success);
		return success;
		

	}

	// Returns true if a principal of the subject names the given user, with or without a realm suffix.
	private static boolean subjectMatchesUser(Subject subject, String user)
	{
		String userPrefix = user.toLowerCase() + "@";
		for (Principal principal : subject.getPrincipals())
		{
			String name = principal.getName();
			if (name != null && (name.equalsIgnoreCase(user) || name.toLowerCase().startsWith(userPrefix)))
			{
				return true;
			}
		}
		return false;
	}

	// For debugging purpose
	public static void dumpRequest(HttpServletRequest request)
	{
		String methodName = "dumpRequest"; //$NON-NLS-1$

		Enumeration headerNames = request.getHeaderNames();
		Logger.logDebug(TAMSSOLogon.class, methodName, request, "headers====");

		while (headerNames.hasMoreElements())
		{
			String headerName = (String) headerNames.nextElement();
			Logger.logDebug(TAMSSOLogon.class, methodName, request, headerName + "-->");
			Logger.logDebug(TAMSSOLogon.class, methodName, request, request.getHeader(headerName));
		}
		Logger.logDebug(TAMSSOLogon.class, methodName, request, "headers====\n");

		Enumeration attrNames = request.getAttributeNames();
		Logger.logDebug(TAMSSOLogon.class, methodName, request, "Attributes====");

		while (attrNames.hasMoreElements())
		{
			String headerName = (String) attrNames.nextElement();
			Logger.logDebug(TAMSSOLogon.class, methodName, request, headerName + "-->");
			Logger.logDebug(TAMSSOLogon.class, methodName, request,
					String.valueOf(request.getAttribute(headerName)));
		}
		Logger.logDebug(TAMSSOLogon.class, methodName, request, "Attributes====\n");

		Enumeration paramNames = request.getParameterNames();
		Logger.logDebug(TAMSSOLogon.class, methodName, request, "Parameters====");

		while (paramNames.hasMoreElements())
		{
			String headerName = (String) paramNames.nextElement();
			Logger.logDebug(TAMSSOLogon.class, methodName, request, headerName + "-->");
			// never write the password value to the log
			Logger.logDebug(TAMSSOLogon.class, methodName, request, "password".equals(headerName) ? "********" : request
					.getParameter(headerName));
		}
		Logger.logDebug(TAMSSOLogon.class, methodName, request, "Parameters====\n");
	}

}
