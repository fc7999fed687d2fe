package com.ibm.ecm.struts.actions.container;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.container.ContainerLogoffMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.LTPASSOLogon;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.container.ContainerConnection;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is used to log the user off by removing all of its connections. 
 * It sets the messages describing the action.
 */
public class ContainerLogoffAction extends BaseAction {

	//---------- static constants -------
    
	private final static String COPYRIGHT = 
		"Licensed Materials - Property of IBM " + 
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 " + 
		"(program number 5724-J33) " + 
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 " + 
		"(program number 5655-H39) " + 
		"IBM DB2 Content Manager OnDemand for iSeries V5 " + 
		"(program number 5722-RD1)" + 
		" (c) Copyright IBM Corp. 2004, 2006. " + 
		" All Rights Reserved. " + 
		"US Government Users Restricted Rights " + 
		"Use, duplication or disclosure restricted by GSA ADP " + 
		"Schedule Contract with IBM Corporation";
	
    @Override
    protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	executeBaseAction(null, null, request, response);
    }

    /**
     * getSession(false) avoids creating a new session just to log off. A null session is treated
     * as already logged off and still reported as success.
     */
    public ActionForward executeBaseAction(
				ActionMapping mapping,
				ActionForm form,
				HttpServletRequest request,
				HttpServletResponse response)
				throws Exception {

		final String methodName = "executeAction";
		ActionForward actionForward = null;
		Hashtable conainerList=null;
		HttpSession session = request.getSession(false);
		getResources(request);
		
		Logger.logEntry(this, methodName, request);
	
		// get the parms
		String desktopName  = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);
		ContainerConnection connection = null; 
		Object containerConnection = new Object();
		
		//create the mediator
		ContainerLogoffMediator logoffMediator = 
			(ContainerLogoffMediator)getMediator(request);
		
		
		// This flag tells the finally block whether invalidate has already run, because calling it
		// on an invalidated session throws.
		boolean sessionInvalidated = false;
		try {
		    
			if (session != null)
			{
				// Attributes are removed before invalidating, except od_servers. P8 connections
				// are cleaned up here, and the session listeners clean up whatever is left when
				// the session ends.
				removeAllAttributesFromSession(session);
				
				Logger.logDebug(this, methodName, request, "Invalidating the session, CM and OD Session Listeners will clean the connections!");
				
				//Invalidate the session(logging off), The connections must be cleared when the Container Session Listener is called
				session.invalidate();
				sessionInvalidated = true;
				
				logoffMediator.addMessage("logoff.successful", desktopName);
				Logger.logDebug(this, methodName, request, "The server object is disconnected");

			}
			else 
			{
			    logoffMediator.addMessage("logoff.successful", desktopName);
			    Logger.logDebug(this, methodName, request, "The session was expired or No connection was found in the sever!");
			}
		    //Remove the Application server cookie from the request
		    
			if(J2EEServerUtil.getJ2EEAppServerType(getServlet().getServletContext()) == "websphere"){
				LTPASSOLogon.removeLTPACookie(request, response);
			}
		} catch (Exception e) {

			// FDC
			logFDC(request, response, null, methodName);
	
			// log the error
			Logger.logError(this, methodName, request, e);

			// write the message to the list
			logoffMediator.addError("error.exception.general", e.getMessage());

		} finally {

			// This covers a failure before the invalidate in the try block, so the session is
			// ended on every path.
			if ((session != null) && (sessionInvalidated==false)){
			    
				// Invalidate the session if not already done!
				session.invalidate();
			}
			
			//Removed the Application Server Cookie from the Request
			if(J2EEServerUtil.getJ2EEAppServerType(getServlet().getServletContext()) == "websphere"){
				// The cookie removal is repeated here so it still runs when the try block failed
				// before reaching it.
				LTPASSOLogon.removeLTPACookie(request, response);
			}
		}
	
		Logger.logExit(this, methodName, request);
	
		// write the mediator object onto the output writer
		writeJSONMediator(request, response);
	    
		return actionForward;
    
    	}    
    
    /**
	 * Remove all the attributes from the session, except the OD connections.
	 */
	public static void removeAllAttributesFromSession(HttpSession session){
		
	    final String methodName = "removeAllAttributesFromSession";
	    Logger.logEntry(ContainerLogoffAction.class, methodName, session);
		
	    // Every attribute except od_servers is removed. p8_servers has its connections cleaned up
	    // first.
	    for (Enumeration enumer = session.getAttributeNames(); enumer.hasMoreElements();) {
		String atrName = (String)enumer.nextElement();
		Logger.logDebug(ContainerLogoffAction.class, methodName,session,"Removing the Attribute " + atrName);
		//check the session attribute that hold the connections (if they exist):
		//i.e. od_servers or p8_servers
		if (!atrName.equals("od_servers")){
		// p8_servers maps server names to P8Connection. Each connection is cleaned up before the
		// map is removed, otherwise the connection would stay alive after logoff.
		if (atrName.equals("p8_servers")){
		    //p8_servers server objects need to clean up; so when the CM session destroyed
		    //it can log off otherwise the connection will still alive.
		    P8Connection theServer = null;
		    Hashtable servers = (Hashtable) session.getAttribute("p8_servers");
		    // A missing or empty p8_servers map needs no cleanup but is still removed below.
		    if(servers != null && (!servers.isEmpty()) ){
				//invalidate and clean up all the connection for p8
				Iterator iter = servers.keySet().iterator();
				while(iter.hasNext()){
				    String serverName = (String)iter.next();
				    if( serverName != null){
						theServer = (P8Connection) servers.get(serverName);
						if(theServer !=null){
						    	Logger.logDebug(ContainerLogoffAction.class, methodName,session, "invalidate " + serverName + " for " + Logger.getFormattedUser(null, null));
						    	theServer.cleanUp(session);
						    	theServer = null;
						}
				    }
				}
		    }
		}
		session.removeAttribute(atrName);
		}
	    }
	    Logger.logExit(ContainerLogoffAction.class, methodName,session);	
	}    
	
	
	/**
	* This validates the input in a request.
	*
	* @param HttpServletRequest request.
	* @param HttpServletResponse response.
	*
	* @return always true
	*/
	protected boolean validateRequest(HttpServletRequest request, 
				HttpServletResponse response)
	{
		// Logoff needs no parameters. desktop may be absent, because it is only used in the
		// message text.
		return true;
	} // end of validateRequest

	
	/**
	* Create the mediator
	*
	* @param HttpServletRequest request.
	*/
   protected BaseMediator createMediator(HttpServletRequest request)
   {
		ContainerLogoffMediator logoffMediator = 
			new ContainerLogoffMediator(request, getResources(request),request.getLocale());

		request.setAttribute("mediator", logoffMediator);

		return logoffMediator;
   } // end of createMediator

   /**
	* Log First Data Capture.
	*
	* @param HttpServletRequest request.
	* @param HttpServletResponse response.
	* @param Object result.
	* @param String methodName.
	*/
	protected void logFDC(HttpServletRequest request, 
				HttpServletResponse response, 
				Object result, String methodName)
	{
		// get the parms
		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);

		return;

	} // end of logFDC
	
		
	/**
	 * Returns the connection table stored for desktopId inside the CONTAINERS session map. It
	 * returns null when there is no session, no map, a null desktopId or no entry for that
	 * desktop. It never creates a session.
	 */
	public static Hashtable getConnection(HttpServletRequest request, String desktopId)
    {

	    final String methodName = "getConnection";
	    Logger.logEntry(ContainerLogoffAction.class, methodName, request);
		HttpSession session = request.getSession(false);
	    
		Hashtable connections=null;
		
		if (session != null) {
		    Logger.logDebug(ContainerLogoffAction.class, methodName,request, "HttpSession ID is: " +  session.getId());
		    Logger.logDebug(ContainerLogoffAction.class, methodName,request, "desktopName: " + desktopId);
		    Hashtable connectionList = (Hashtable)session.getAttribute(ContainerLogonAction.CONTAINERS);
		    if (connectionList!=null && desktopId!=null){
		    	connections = (Hashtable)connectionList.get(desktopId);
		    }
		}
		Logger.logDebug(ContainerLogoffAction.class, methodName,request, "Returning connection: " +  connections);
		Logger.logExit(ContainerLogoffAction.class, methodName, request);
		
		return connections;
    }

}
