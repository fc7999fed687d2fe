/*
 * Ends a content-manager session and reports the outcome through a LogoffMediator written as JSON.
 * validateRequest requires a non-blank repositoryId. When the request has a datastore,
 * executeAction removes the stored connection and destroys it while holding the datastore's lock,
 * then adds a logoff message naming the repository's configured display name. Any exception turns
 * the reply into a server-unavailable error instead.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogoffMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logoff from content manager.
 *
 */
public class CMLogoffAction extends CMBaseAction implements Constants  {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String methodName = "executeAction"; 
		Logger.logEntry(this, methodName, request);			
		
		//get the resource bundle
		getResources(request);
		
  		//get the action parameter names and values
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		
		String configInfo = request.getParameter("service_CM_configInfo");
		Logger.logDebug(this, methodName, request, "configURL = " + configInfo);
		
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);
		
		// Stays empty when there is no datastore or no repository configuration, so the logoff
		// message then carries an empty name.
		String displayName = "";

		
		// connection
		CMConnection connection = null;
		
		LogoffMediator logoffMediator = (LogoffMediator)getMediator(request);
		
		//get the connection
		DKDatastoreICM dsICM = getDataStore(request);
		try {
			
			// With no datastore nothing is disconnected, yet the success message below is still
			// added.
			if (dsICM != null)
			{
				//get the repository configuration to retrieve the display name
				RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
				if (repositoryConfig != null) {
					displayName = repositoryConfig.getName();
				}
				
				// Fetched before removeConnection so the reference is still at hand to destroy
				// afterwards.
				connection = getConnection(request);
				
				//disconnect connection from the content manager system
				synchronized(dsICM)
				{
					removeConnection(request, null);
					connection.destroy();
				}
				
				Logger.logDebug(this, methodName, request, "No action errors returned by JWTLogoffActionBean");				
				
			}
			// Reached both when a connection was closed and when there was none to close.
			logoffMediator.addMessage("logoff.successful", displayName);

		} catch (Exception e) {
			//log the FDC with an error.
			logFDC(request, response, null, methodName);
			
			//log exception as an error
			Logger.logError(this, methodName, request, e);
			
			//send the error messages back
			logoffMediator.addError("error.server.unavailable");
		}

		// write the response
		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		
		String methodName = "validateRequest";
		
		Logger.logEntry(this, methodName, request);

		getResources(request);
		
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		
		LogoffMediator logoffMediator = (LogoffMediator)getMediator(request);
		
		// A null, empty or whitespace-only repositoryId records an error and sets the request's
		// error flag, which decides the return value below.
		if (serverName == null || serverName.trim().length()<1 ) { 
			
            //add error to mediator
            Logger.logDebug(this, methodName, request, "server name was invalid");
            logoffMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors( request, true );			
		}

		Logger.logExit(this, methodName, request);
		
        if (getRequestHasErrors(request) )
        {
        	return false;
        } else {
        	return true;
        }		
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Stores the mediator under the "mediator" request attribute; executeAction and
		// validateRequest cast their mediator to LogoffMediator, the type created here.
		LogoffMediator logoffMediator = new LogoffMediator(request,getResources(request), request.getLocale());
		request.setAttribute("mediator", logoffMediator);
		return logoffMediator;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		
		String configInfo = request.getParameter("service_CM_configInfo");
		Logger.logInfo(this, methodName, request, "configURL = " + configInfo);
	}
}
