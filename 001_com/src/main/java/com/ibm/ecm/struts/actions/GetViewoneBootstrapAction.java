package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ViewoneBootstrapMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to get bootstrap information for ViewOne.
 */
public class GetViewoneBootstrapAction extends BaseAction implements Constants, ParamConstants {
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The docUrl parameter is logged at debug level before the mediator is written.
		logFDC(request, response, null, "executeBaseAction");
		ViewoneBootstrapMediator mediator = (ViewoneBootstrapMediator) getMediator(request);
		
		writeJSONMediator(request, response);
	}
	
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new ViewoneBootstrapMediator(request, getResources(request), request.getLocale());
	}
	
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String temp = request.getParameter("docUrl");
		// Only the presence of docUrl is checked, so an empty string passes.
		return temp != null;
	}
	
	/**
	 * Logs the docUrl request parameter for the FDC probe.
	 * @param request
	 * 				The request object.
	 * @param response
	 * 				The response object.
	 * @param params
	 * 				Parameters of the execution.  Can be null.
	 * @param methodName
	 * 				The executed method name.
	 */				
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		// The docUrl value is logged as-is, and params is ignored.
		Logger.logDebug(this, methodName, request, "docUrl = " + request.getParameter("docUrl"));
	}
}
