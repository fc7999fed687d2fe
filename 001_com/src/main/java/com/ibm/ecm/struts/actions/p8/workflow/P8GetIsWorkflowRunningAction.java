/*
 * Answers whether a workflow is running for one document. It reads the object store name and the
 * document id from the request and asks P8EntryTemplateWorkflow.isWorkflowRunning, while holding
 * the lock on the request's P8Connection. The answer and both identifiers go into the mediator
 * that createMediator built, and writeJSONMediator sends that mediator back. Any failure is added
 * to the mediator as an error, so a JSON response is written on success and on failure.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8IsWorkflowRunningMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8EntryTemplateWorkflow;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Determines whether a workflow is running for the document.
 */
public class P8GetIsWorkflowRunningAction extends P8BaseAction {

	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		this.getResources(request);

		// Retrieve the request parameters
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		String objectStoreName = request.getParameter("objectStoreName");
		Logger.logDebug(this, methodName, request, "objectStoreName = " + objectStoreName);
		String objectId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "objectId = " + objectId);
		// The cast matches the type that createMediator in this class builds.
		P8IsWorkflowRunningMediator isWorkflowRunningMediator = (P8IsWorkflowRunningMediator)getMediator(request);

		try {
			P8Connection connection = this.getConnection(request);
			// Locking the connection keeps other threads holding the same P8Connection object from
			// using it while the workflow check runs and the mediator is filled.
			synchronized(connection) {
				boolean isWorkflowRunning = P8EntryTemplateWorkflow.isWorkflowRunning(request,connection,objectStoreName,objectId);
				isWorkflowRunningMediator.setObjectStoreName(objectStoreName);
				isWorkflowRunningMediator.setObjectId(objectId);
				isWorkflowRunningMediator.setIsWorkflowRunning(isWorkflowRunning);			
			}		
		} catch (Exception e) {
			logFDC(request,response,null,methodName);
			Logger.logError(P8GetIsWorkflowRunningAction.class, methodName, request, e);
			// The exception is caught and not rethrown, so the error reaches the client inside the
			// JSON that is written below.
			isWorkflowRunningMediator.addError("error.exception.general", e.getMessage());				
		}
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// No parameters are checked, so a missing objectStoreName or docid reaches
		// isWorkflowRunning as null.
		return true;
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		P8IsWorkflowRunningMediator isWorkflowRunningMediator = new P8IsWorkflowRunningMediator(request, this.getResources(request), request.getLocale());
		// The mediator is also kept as the "mediator" request attribute.
		request.setAttribute("mediator", isWorkflowRunningMediator);
		return isWorkflowRunningMediator;
	}

	/**
	 * Empty override, so the logFDC call in the catch block does nothing in this class.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {}

}
