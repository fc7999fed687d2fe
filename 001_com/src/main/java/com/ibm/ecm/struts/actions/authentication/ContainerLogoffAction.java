/*
 * Ends a user's server-side login. The action calls logoff, which releases the repository
 * connections held in the session, calls the container's logout, and invalidates the session. On
 * WebSphere, when that logout did not complete, logoff also removes the LTPA cookie.
 * removeAllAttributesFromSession does the cleanup for each attribute: it closes P8 and CMIS
 * connections before removing their attributes, and leaves the OD, CM and plugin repository
 * attributes in place. getConnection is a separate static lookup of the per-desktop container
 * connections stored in the session. The outcome goes back as JSON through a LogoffMediator.
 */
package com.ibm.ecm.struts.actions.authentication;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogoffMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cmis.ConnectionUtils;
import com.ibm.ecm.util.p8.P8Connection;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class ContainerLogoffAction extends BaseAction {
	
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Adds the success message whenever logoff returns, since logoff returns true on every path.
	 * An exception is logged and turned into a general error before the JSON is written.
	 */
	@Override
	protected void executeBaseAction (HttpServletRequest request,HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry (this, methodName, request);
		
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);

		// Logoff from the containers previously logged
		LogoffMediator logoffMediator = (LogoffMediator) getMediator(request);
		try {	
			// call the logoff method
			if (logoff(request, response, false))
				logoffMediator.addMessage("logoff.successful", desktopName);

		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			logoffMediator.addError("error.exception.general", e.getMessage());
		}

		Logger.logExit (this, methodName, request);
		writeJSONMediator(request, response);
	}

	/**
	 * Clears the session attributes, logs out the request and invalidates the session.
	 */
	public static boolean logoff(HttpServletRequest request, HttpServletResponse response, boolean desktopLogoff){
		String methodName = "logoff";
		// Set only when the reflective logout call completes. It decides whether the LTPA cookie
		// is removed by hand.
		boolean logoffSucceeded = false;

		// get the existing session
		HttpSession session = request.getSession(false);

		// Connections are released first, while the session still holds them. Any failure is
		// ignored so that logout and invalidation still run.
		if (session != null){
			try  
            { 
				// Remove the attributes from the session
				removeAllAttributesFromSession(session);
            } catch (Exception e) {  
            } 
		}
		
		// If HttpServletRequest does not declare logout(), getMethod throws, the outer catch logs
		// it at debug level, and logoffSucceeded stays false.
		try  
        { 
			// Get the java.lang.reflect.Method object for logout()
            Method logoutMethod = HttpServletRequest.class.getMethod("logout", (Class[])null); 
  
            try {
            	if (logoutMethod != null){ 
                	Logger.logDebug(DesktopLogoffAction.class, methodName, request, "Invalidating the session using request.logout(). Session Listeners will clean the connections.");
					// Invoked on the request returned by Util.getOriginalRequest, not on the one
					// passed in. The debug lines around it are logged under DesktopLogoffAction.
					logoutMethod.invoke(Util.getOriginalRequest(request), (Object [])null);
					Logger.logDebug(DesktopLogoffAction.class, methodName, request, "The server object is disconnected");
					logoffSucceeded = true;
                }	
            	
            } catch (SecurityException se){  
            } catch (Exception e) {  
            	Logger.logError(DesktopLogoffAction.class, methodName, request, "The call to request.logout() failed: " + e );
            } 
              
        } catch (Exception e) {
        	Logger.logDebug(DesktopLogoffAction.class, methodName, request, "The request object does not implement the logout() method. "+ e);
			 
      	}
		
		try{
			// The session is fetched again because logout may already have ended it.
			// getSession(false) never creates one, so a null result just skips invalidation.
			session = request.getSession(false);
			
			if (session != null){
				Logger.logDebug(ContainerLogoffAction.class, methodName, request, "Invalidating the session. Session Listeners will clean the connections.");
				session.invalidate();
				session = null;
				Logger.logDebug(ContainerLogoffAction.class, methodName, request, "The server object is disconnected");	                        	                              					
			}
		}catch(Exception e){
		}
		
		// Remove the WebSphere LTPA cookie if request.logout() did not succeed
		try{
	    	// The server type comes from J2EEServerUtil, and any failure while removing the cookie
	    	// is ignored.
	    	if (!logoffSucceeded && J2EEServerUtil.getJ2EEAppServerType(request.getServletContext()) == "websphere") {
	    		LTPASSOLogon.removeLTPACookie(request, response);
	         }
		}
		catch(Exception e)	{
		}
								
		// Returns true on every path, including when no session existed or logout failed.
		return true;
	}
	


	/**
	 * Remove all attributes from the given http session
	 */
	public static void removeAllAttributesFromSession(HttpSession session) {
		final String methodName = "removeAllAttributesFromSession";
		Logger.logEntry (ContainerLogoffAction.class, methodName, session);
		
		// Get the list of attribute names 
		Enumeration names = session.getAttributeNames();
		
		// Loop through each name and remove attribute
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Logger.logDebug (ContainerLogoffAction.class, methodName, session, "Removing the Attribute " + name);
			
			// Skip the OD, CM and plugin repository attributes
			if (!name.equals("od_servers") &&
				!name.equals("cm_servers") &&
				!name.equals("plugin_repositories")) {
				// Every attribute except the three skipped ones is handled here. The finally block
				// removes the attribute even when its cleanup throws; that exception then
				// propagates to the caller, and logoff ignores it, so the remaining attributes are
				// left unvisited.
				try {
				if (name.equals("p8_servers")) {
					P8Connection theServer = null;
					// p8_servers holds a Hashtable that maps server names to P8Connection objects.
					// Each non-null connection gets cleanUp with the session before the attribute
					// is removed.
					Hashtable servers = (Hashtable) session.getAttribute("p8_servers");			
					if (servers != null && !servers.isEmpty()){                    
						Iterator iter = servers.keySet().iterator();
						while (iter.hasNext()){
							String serverName = (String)iter.next();                                    
							if (serverName != null) {
								theServer = (P8Connection)servers.get(serverName);
								if (theServer != null) {
									Logger.logDebug (ContainerLogoffAction.class, methodName, session, "invalidate " + serverName + " for " + Logger.getFormattedUser(null, null, null));
									theServer.cleanUp(session);
									theServer = null;
								}
							}
						}
					}
				} else if (name.equals("CMIS_servers")) {
					// The CMIS connections are released through ConnectionUtils before the
					// attribute is removed.
					ConnectionUtils.removeAllCmisConnections(session);
				}
				} finally { // always remove the attribute
					session.removeAttribute(name);
				}
			}
		}

		Logger.logExit (ContainerLogoffAction.class, methodName, session);
	}

	/**
	 * Accepts every request, so logoff runs without an admin or session check.
	 */
	@Override
	protected boolean validateRequest (HttpServletRequest request,HttpServletResponse response) {
		return true;
	}
	
	/**
	 * Builds the LogoffMediator and also stores it as the request attribute "mediator".
	 */
	@Override
	protected BaseMediator createMediator (HttpServletRequest request) {
		LogoffMediator logoffMediator;
		logoffMediator = new LogoffMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", logoffMediator);
		return logoffMediator;
	}

	/**
	 * Called from executeBaseAction's catch block; it only logs the desktop parameter.
	 */
	@Override
	protected void logFDC (HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// common logging tasks
  		String desktopName = request.getParameter("desktop");
		Logger.logInfo (this, methodName, request, "desktopName = " + desktopName);
	}
		
	
	/**
	 * Returns the container connections stored in the session for the given desktop.
	 * 
	 * @param request the current request
	 * @param desktopName the desktop name
	 * @return the connections of the desktop, or null if none
	 */
	public static Hashtable getConnection(HttpServletRequest request, String desktopName) {
		// The CONTAINERS attribute is a Hashtable keyed by desktop name, whose values are
		// Hashtables of that desktop's connections. Null is returned when there is no session, no
		// such attribute, a null desktop name, or no entry for the desktop.
		final String methodName = "getConnection";

		Logger.logEntry (ContainerLogoffAction.class, methodName, request);
		
		// get the session
		HttpSession session = request.getSession(false);

		Hashtable connections = null;
		if (session != null) {
			Logger.logDebug (ContainerLogoffAction.class, methodName, request, "HttpSession ID is: " + session.getId());
			Logger.logDebug (ContainerLogoffAction.class, methodName, request, "desktopName: " + desktopName);
  			// get what is stored in the session
			Hashtable connectionList = (Hashtable) session.getAttribute(ContainerLogonAction.CONTAINERS);
			// get the list for the specific desktop
			if (connectionList != null && desktopName != null)
				connections = (Hashtable) connectionList.get(desktopName);
		}
		Logger.logDebug (ContainerLogoffAction.class, methodName, request, "Returning connection: " + connections);
		Logger.logExit (ContainerLogoffAction.class, methodName, request);
		return connections;
	}
}
