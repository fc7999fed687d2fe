/*
 * Answers a ping with the JSON of a base mediator that nothing is added to, giving clients a cheap
 * request that shows the server responds; it accepts every request and logs nothing in logFDC.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PingServerAction extends BaseAction 
{	
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// The mediator is also stored as the "mediator" request attribute; nothing is put on it,
		// so the response carries no data or errors.
		BaseMediator mediator = new BaseMediator(request, getResources(request), request.getLocale());
	    request.setAttribute("mediator", mediator);
	    return mediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
	}

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String METHOD_NAME = "executeBaseAction";
		Logger.logEntry(this, METHOD_NAME, request);

        // The returned mediator is not used; only the call is made before writing.
        getMediator(request);
        writeJSONMediator(request, response);
    	
		Logger.logExit(this, METHOD_NAME, request);
    }
}
