/*
 * Handles a desktop log-off request. It first ends any sync-server session stored on the HTTP
 * session, then performs the container log-off, and records either a success message or a general
 * error on the log-off mediator. Finally it writes that mediator back as JSON. If the sync log-off
 * fails it throws, so the container log-off is skipped and the error path runs instead.
 */
package com.ibm.ecm.struts.actions.authentication;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogoffMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.p8.P8SessionListener;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
 * DesktopLogoffAction log off container log on session
 */
public final class DesktopLogoffAction extends BaseAction {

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
	 * Executes the action to log off from the desktop
	 */
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// set entry
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);
		
		// get mediator
		LogoffMediator logoffMediator = (LogoffMediator)getMediator(request);		
		
		// Failures from either log-off step are caught here, so the JSON response is still
		// written, carrying the error message.
		try
		{
			//log off from sync session
			logOffFromSyncSession(request.getSession());
			
			// logoff of the session
			if(ContainerLogoffAction.logoff(request, response, true))
				logoffMediator.addMessage("logoff.successful", desktopName);
		}
		catch(Exception ex)
		{
			// log error			
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, ex);		
						
			// set error
			logoffMediator.addError("error.exception.general", ex.getMessage());
		}

		// set exit
		Logger.logExit(this, methodName, request);

		// write JSON
		writeJSONMediator(request, response);
	}
	
	/**
	 * No request checks are made, so every log-off request proceeds to executeBaseAction.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}
	
	/**
	 * Creates a mediator for this class
	 * @param request
	 * @return
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		LogoffMediator logoffMediator = new LogoffMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", logoffMediator);
		return logoffMediator;
	}
	
	/**
	 * Only the desktop parameter is logged, at info level; the param argument is not used.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
	}
	
	private final void logOffFromSyncSession(HttpSession session){
		String methodName = "logOffFromSyncSession";
		Logger.logEntry(this, methodName, session);				
		
		try
		{
			// With no sync service manager on the session, nothing is logged off and the method
			// returns normally.
			if (session.getAttribute("syncServiceManager") != null ) {
				ServiceManager syncServiceManager = (ServiceManager)session.getAttribute("syncServiceManager");
				Logger.logDebug(this, methodName, session,"Calling sync service logOff...");
				JSONObject syncLogOffResult=syncServiceManager.getConfigurationService().logOff(null);
				Logger.logDebug(this, methodName, session,"CSync service logOff result=>"+syncLogOffResult.toString());
				Boolean logOffResult=(Boolean)syncLogOffResult.get("result");
				// A false result becomes a RuntimeException, which executeBaseAction catches and
				// reports as a general error.
				if(logOffResult==false) {
					Logger.logError(P8SessionListener.class, methodName, session, "Failed to logoff the sync session from the sync server.");
					throw new RuntimeException(
							"Failed to logoff the sync session from the sync server.");
				}
			}
			else
				Logger.logDebug(this, methodName, session,"No SyncServerUtil.SYNC_SERVICE_MANAGER attribute on the session");
		}finally{
			// Exit is logged whether the sync log-off succeeded, threw, or was skipped.
			Logger.logExit(this, methodName, session);
		}	
			
		
	}

}
