package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.SyncServerUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks client compatibility with synchronization server.
 * 
 * Accepts the following request parameters:
 *         
 * <ul>
 * <li>application - the application in which the request occurred ([required])</li>
 * <li>desktop - the descriptive name of the desktop ([optional])</li>
 * <li>clientType - the type of client being validated ([optional])</li>
 * <li>clientVersion - the version of client being validated [required]</li>
 * </ul>
 * 
 * Returns a status of success or an error if the client is not validated.
 */
public class CheckClientCompatibilityAction extends BaseAction implements
		Constants, ParamConstants {

	/**
	 * Overrides executing base action
	 * 
	 * @param request
	 *            the request associated with this action.
	 * @param response
	 *            the response associated with this action.
	 * @throws Exception
	 *             if an error occurs in processing this action.
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);

		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");

		try {
			String clientVersion = request
					.getParameter("clientVersion");
			String clientType = request.getParameter("clientType");
			SyncServerUtil.checkCompatibility(request, clientVersion,
					clientType, appName, desktopName);
		} catch (BaseException be) {
			Logger.logError(GetChangesListAction.class, methodName, request,
					"Compatibility check failed.", be);
			mediator.addError(be.getMessageKey(), be.getMessageParameters());
			setRequestHasErrors(request, true);
		} catch (Exception ex) {
			Logger.logError(GetChangesListAction.class, methodName, request,
					"Compatibility check failed.", ex);
			mediator.addError("error.exception.syncClientCompatibilityCheckFailed");
			setRequestHasErrors(request, true);
		}

		// write the response back to the client
		writeJSONMediator(request, response);

	}

	/**
	 * Overrides creating a mediator
	 * 
	 * @param request
	 *            the request associated with this action.
	 * @return the mediator corresponding to the action.
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return null;
	}

	/**
	 * Overrides validating request parameters
	 * 
	 * @param request
	 *            the request associated with this action.
	 * @param response
	 *            the response associated with this action.
	 * @return true if request is valid.
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);

		String appName = request.getParameter("application");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: application = " + appName);
		String clientVersion = request
				.getParameter("clientVersion");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: clientVersion = " + clientVersion);
		if (appName == null || appName.trim().length() == 0) {
			// issue validation error
			baseMediator.addError("error.parm.null", "application");
			setRequestHasErrors(request, true);
		}
		if (clientVersion == null || clientVersion.trim().length() == 0) {
			// issue validation error
			baseMediator.addError("error.parm.null", "clientVersion");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * Overrides base action method which logs FDC events for the JSON action
	 * 
	 * @param request
	 *            the related request.
	 * @param response
	 *            the related response.
	 * @param params
	 *            the related parameters.
	 * @param methodName
	 *            the associated method name.
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}
}
