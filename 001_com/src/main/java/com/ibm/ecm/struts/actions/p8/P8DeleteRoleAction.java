/*
 * Deletes a single role, identified by the id parameter, and reports the result as messages on a
 * plain BaseMediator written out as JSON. The type parameter picks the service: redaction roles go
 * through P8RedactionSecurityService with the policy class type, and all others go through
 * P8SecurityService on the same object store. Both services are used only when the P8Connection
 * has a Content Engine connection.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.redaction.P8RedactionSecurityService;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8DeleteRoleAction extends P8BaseAction implements Constants{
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
		String roleId = request.getParameter("id");
		String type = request.getParameter("type");
		
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		Logger.logDebug(this, methodName, request, "roleId = " + roleId);
		Logger.logDebug(this, methodName, request, "type = " + type);
		
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		BaseMediator mediator = getMediator(request);
		
		try {
			if (ceConnection != null) {
				
				ObjectStore objectStore = connection.getObjectStore();
				
				// request to delete role
				if (type != null && type.equals("redaction")){
					// The redaction service receives the wrapper connection, while the general
					// service below receives the raw Content Engine connection; both share the
					// object store fetched above.
					P8RedactionSecurityService redactionSecServ = new P8RedactionSecurityService(request, connection, objectStore, P8SecurityService.POLICY_CLASS_TYPE);
					redactionSecServ.deleteRole(request, roleId);
				}
				else{
					P8SecurityService secServ = new P8SecurityService(request, ceConnection, objectStore);
					secServ.deleteRole(roleId);
				}
				
			} // end if 

			Logger.logDebug(this, methodName, request, "Role was deleted");
			mediator.addMessage("role.delete.successful");
			
		} catch (com.ibm.ecm.security.SecurityException e) {
			
			// A SecurityException reports the message of its cause under deleteRole.error.failed.
			Logger.logError(this, methodName, request, "User does not have enough privileges");
			mediator.addError("deleteRole.error.failed", e.getCause().getMessage());
			
		} catch (Throwable e) {
			
			// Any other Throwable is logged together with the request parameters and reported as a
			// general error.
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
		// Neither id nor type is checked; every request is accepted.
		return true;
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// A plain BaseMediator is enough here because only messages and errors are returned; the
		// same instance is stored under the mediator attribute.
		BaseMediator rolesListMediator = new BaseMediator(request, getResources(request), request.getLocale());
		// Save newly created mediator in the request
		request.setAttribute("mediator", rolesListMediator);
		return rolesListMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
			String methodName) {
		// Only repositoryId is logged; the role id and type are not part of the first-failure
		// output.
		String serverName = request.getParameter("repositoryId");
			Logger.logInfo(this, methodName, request, "serverName = "
				+ serverName);
	}

}
