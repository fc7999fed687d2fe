/*
 * Deletes a single redaction policy, identified by the id parameter, through
 * P8RedactionPolicyService and reports success or failure as messages on a
 * RedactionPolicyListMediator written out as JSON. executeAction does the work only when the
 * P8Connection has a Content Engine connection. validateRequest accepts every request, and logFDC
 * records the parameters when an unexpected error occurs.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RedactionPolicyListMediator;
import com.ibm.ecm.redaction.P8RedactionPolicyService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8DeleteRedactionPolicyAction extends P8BaseAction implements Constants{
	/**
	 * Copyright statement
	 */
	private static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft Examplesoft DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Examplesoft DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Examplesoft DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Examplesoft 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft";

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Log an entry for diagnostics
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Get input parameters
		String serverName = request.getParameter("repositoryId");
		String policyId = request.getParameter("id");
		
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		Logger.logDebug(this, methodName, request, "policyId = " + policyId);
		
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		BaseMediator mediator = getMediator(request);
		
		try {
			if (ceConnection != null) {
				
				connection.getObjectStore();
				
				// request to delete policy
				P8RedactionPolicyService redactionSecServ = new P8RedactionPolicyService(connection, request);
				// policyId is passed exactly as read from the request, with no check for null or
				// blank, since validateRequest performs none.
				redactionSecServ.deleteRedactionPolicy(request, policyId);
				
			} // end if 

			Logger.logDebug(this, methodName, request, "Policy was deleted");
			mediator.addMessage("policy.delete.successful");
			
		} catch (com.ibm.ecm.security.SecurityException e) {
			
			// A SecurityException is reported under deletePolicy.error.failed with the message of
			// its cause rather than of the exception itself.
			Logger.logError(this, methodName, request, "User does not have enough privileges");
			mediator.addError("deletePolicy.error.failed", e.getCause().getMessage());
			
		} catch (Throwable e) {
			
			// Catching Throwable turns any other failure, including errors, into a general error
			// message instead of letting it escape the action.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
			
		} // end try-catch block
		
		// Write out the JSON mediator file with results	
		writeJSONMediator(request, response);

		// Log an exit for diagnostics
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Accepts every request without checking repositoryId or id.
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Builds the mediator with the request's resources and locale, and returns the same
		// instance it stores under the mediator attribute.
		RedactionPolicyListMediator policyListMediator = new RedactionPolicyListMediator(request, getResources(request), request.getLocale());
		// Save newly created mediator in the request
		request.setAttribute("mediator", policyListMediator);
		return policyListMediator;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
			String methodName) {
		// Logs repositoryId and id at info level for first-failure diagnosis.
		String serverName = request.getParameter("repositoryId");
			Logger.logInfo(this, methodName, request, "serverName = "
				+ serverName);
		String policyId = request.getParameter("id");
		Logger.logInfo(this, methodName, request, "policyId = "
				+ policyId);
	}

}
