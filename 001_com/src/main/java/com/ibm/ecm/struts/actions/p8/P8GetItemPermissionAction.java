/*
 * Serves a request for the permission list of one item. validateRequest requires non-blank
 * repositoryId and docid parameters. executeAction then fetches the permissions for docid through
 * P8Permission.getPermissions and stores them on the P8GetItemPermissionMediator that
 * createMediator built. The fetch runs while holding the lock on the request's P8Connection
 * object. A failure becomes a general error on the mediator, and the mediator is written as JSON
 * whether the fetch succeeded or not.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8GetItemPermissionMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * P8GetItemPermissionAction returns the permissions of the item given by "docid".
 */

public class P8GetItemPermissionAction extends P8BaseAction {

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Get the mediator from the request
		P8GetItemPermissionMediator permissionMediator = (P8GetItemPermissionMediator) getMediator(request);

		// Connect to the P8 server
		P8Connection connection = getConnection(request);

		// Locking the connection object makes this fetch wait for, and block, any other code that
		// synchronizes on the same connection.
		synchronized (connection) {

			try {
				// docid is read again rather than passed from validateRequest, which has already
				// rejected a null or blank value.
				String id = request.getParameter("docid");
				Logger.logDebug(this, methodName, request, "docid:" + id);

				List<P8Permission> permissions = P8Permission.getPermissions(request, connection, id);

				// Set the P8Permissions list onto the mediator.
				permissionMediator.setPermissions(permissions);
			} catch (Exception e) {
				// The request parameters are logged through logFDC before the exception itself.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				permissionMediator.addError("error.exception.general", e.getMessage());
			}

			// The exit is logged inside the lock, before the response is written.
			Logger.logExit(this, methodName, request);

		}

		// The JSON is written after the lock is released, so a slow response write does not hold
		// up other users of the connection.
		writeJSONMediator(request, response);

	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);

		// serverName is in parameter "repositoryId"
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + serverName);
		// Because of trim, a value of only spaces counts as missing.
		if (serverName == null || serverName.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "repositoryId");
			// Both checks run even if the first fails, so one response can report both missing
			// parameters.
			setRequestHasErrors(request, true);
		}

		// user passed docid in the URL parameters
		String id = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + id);
		if (id == null || id.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// return false if there is any error
		return !getRequestHasErrors(request);

	}

	protected BaseMediator createMediator(HttpServletRequest request) {

		P8GetItemPermissionMediator mediator = new P8GetItemPermissionMediator(request, getResources(request),
				request.getLocale());
		// The mediator is also kept as the request attribute "mediator".
		request.setAttribute("mediator", mediator);
		return mediator;

	}

	/**
	 * Logs the two identifying parameters at info level when a failure occurs; the param argument
	 * is not used.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {

		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + serverName);

		// user passed docid in the URL parameters
		String id = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: docid = " + id);

	}

}
