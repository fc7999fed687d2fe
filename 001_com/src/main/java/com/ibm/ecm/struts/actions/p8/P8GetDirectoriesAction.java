/*
 * Lists the directory realms known to a Content Engine connection and returns them to the client
 * as JSON. The request's P8 connection supplies the Content Engine connection, the network-wide
 * realm set is fetched from it, and that set is handed to the request's directories mediator. Any
 * failure is logged and recorded as an error on the same mediator, so the JSON response is written
 * either way. createMediator builds that mediator and stores it under the "mediator" request
 * attribute.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.RealmSet;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8GetDirectoriesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class P8GetDirectoriesAction extends P8BaseAction implements Constants {
	
	private static final String COPYRIGHT = "Licensed Materials - Property of ExampleCo " +
		"ExampleCo DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"ExampleCo DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"ExampleCo DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright ExampleCo Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights Use, duplication or disclosure restricted by " +
		"GSA ADP Schedule Contract with ExampleCo Corporation";

	

	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The mapping and form are passed as null because the four-argument version never reads
		// them.
		executeAction(null, null, request, response);
	}

	public ActionForward executeAction(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		getResources(request);
		ActionForward actionForward = null;
		// The repository id is only logged here; the realm lookup does not depend on it.
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		P8GetDirectoriesMediator getDirectoriesMediator=(P8GetDirectoriesMediator)getMediator(request);
		try {
			
			// With no Content Engine connection no directories are set, yet a response is still
			// written below.
			if (ceConnection != null) {
				// A null property filter is passed, so the default properties of the network
				// object are fetched.
				RealmSet realmSet = Factory.EntireNetwork.fetchInstance(ceConnection, null).get_AllRealms();
				getDirectoriesMediator.setDirectories(realmSet);
			}
		} catch (Throwable e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			// Recording the error on the mediator lets the JSON written next report the failure.
			getDirectoriesMediator.addError("error.exception.general", e.getMessage());
		}
		// Write the JSON response so the client knows the status
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
		// Always null, so Struts does not forward after the response has been written directly.
		return actionForward;
	}

	/*
	 * special case: no validation necessary.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Always valid
		return true;
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request){
		P8GetDirectoriesMediator userGroupListMediator = new P8GetDirectoriesMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", userGroupListMediator);
		return userGroupListMediator;
			
	}

	// Track the repository (i.e. server) name for FFDC
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		// Only the repository id is recorded for failure data capture.
		String serverName = request.getParameter("repositoryId"); 
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);		
	}
	
}
