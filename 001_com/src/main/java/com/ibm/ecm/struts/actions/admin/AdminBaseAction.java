package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BaseAction for the admin actions that require an admin user.
 * 
 */
abstract class AdminBaseAction extends BaseAction {

	/**
	 * Factory method to create the mediator object
	 * 
	 * @param request
	 * @return mediator
	 */
	protected com.ibm.ecm.mediator.BaseMediator createMediator(
			HttpServletRequest request) {
		return new BaseMediator(request, getResources(request), request
				.getLocale());
	}

	/**
	 * execute the action specific functionality
	 * 
	 * @param request
	 * @param response
	 */
	protected abstract void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response);

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// nothing specific to log
	}

	/**
	 * Validate that the request comes from an admin user and has no errors
	 * 
	 * @param request
	 * @param response
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		String application = request.getParameter("application");
		String desktop = request.getParameter("desktop");
		BaseMediator mediator = getMediator(request);
		boolean hasAdmin = Util.hasAdminUser(request, application, desktop, mediator);
		if ((mediator.getErrors() != null) && (!mediator.getErrors().isEmpty())) {
			// make sure that if there are any errors contained in the mediator request has errors is set to true.
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return hasAdmin && !getRequestHasErrors(request);
	}
}
