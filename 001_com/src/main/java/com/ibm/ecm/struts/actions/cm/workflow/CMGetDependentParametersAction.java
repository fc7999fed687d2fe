/*
 * Forwards a posted JSON object of workflow form attributes to a CMDependentParametersMediator and
 * writes that mediator back as JSON. Any exception while reading or parsing the body becomes a
 * general error on the mediator instead of escaping, so the reply is still written.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMDependentParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.struts.actions.p8.workflow.P8GetDependentParametersAction;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action that passes posted workflow form attributes to the dependent parameters mediator.
 * 
 */
public class CMGetDependentParametersAction extends CMBaseAction 
{

	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Set before any parameter or body is read, since the request encoding only affects reads
		// made after it.
		request.setCharacterEncoding("UTF-8");

		// GET PARAMETER
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

		// The cast relies on createMediator below returning a CMDependentParametersMediator.
		CMDependentParametersMediator parametersMediator = 
			(CMDependentParametersMediator) getMediator(request);

		try {

			// GET ATTRIBUTE OBJECTS AS JSON OBJECT
			String jsonFormData = readJSON(request);
			JSONObject attributeJsonObject = JSONObject.parse(jsonFormData);

			parametersMediator.setAttributes(attributeJsonObject);

		} catch (Exception e) {

			logFDC(request, response, null, methodName);
			// Logged under the P8GetDependentParametersAction class rather than this one.
			Logger.logError(P8GetDependentParametersAction.class, methodName, request, e);

			// DISPLAY AN ERROR
			parametersMediator.addError(
				"error.exception.general", e.getMessage());
		}

		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * No diagnostics are recorded for this action.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		CMDependentParametersMediator parametersMediator = new CMDependentParametersMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", parametersMediator);
		return parametersMediator;
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}
}
