/*
 * Streams the JSON held by SwaggerLogger directly to the response and then calls
 * SwaggerLogger.uninitialize. Unlike the other actions, the BaseMediator that createMediator
 * builds is never written to the response. The response body is the serialized JSONObject alone.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.SwaggerLogger;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetYAMLLogAction extends BaseAction
{
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}
	
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator mediator = new BaseMediator(request, getResources(request), request.getLocale());

		request.setAttribute("mediator", mediator);

		return mediator;
	}
	
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
    }
	
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);
		JSONObject swaggerJson = SwaggerLogger.getSwaggerJSON();				
		// The JSON is written to the raw output stream before SwaggerLogger.uninitialize is
		// called, so the response carries the data collected up to this point.
		swaggerJson.serialize(response.getOutputStream());
		SwaggerLogger.uninitialize();
		Logger.logExit(this, methodName, request);
	}
}
