/*
 * Starts swagger logging: executeBaseAction calls SwaggerLogger.initialize on each request and
 * then replies with an empty JSON object. createMediator also stores its mediator on the request
 * under the attribute name mediator.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.SwaggerLogger;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StartYAMLLogAction
    extends BaseAction
{

    @Override
    protected boolean validateRequest(HttpServletRequest request,
        HttpServletResponse response)
    {
        return true;
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        BaseMediator mediator = new BaseMediator(request, getResources(request),
            request.getLocale());
        request.setAttribute("mediator", mediator);

        return mediator;

    }

    @Override
    protected void logFDC(HttpServletRequest request,
        HttpServletResponse response, Object param, String methodName)
    {
    }

    @Override
    protected void executeBaseAction(HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        System.out.println("inside start yaml logging action");
        String methodName = "executeBaseAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        System.out.println("initializing swagger logger");
        // Called on every request to this action, before anything is written to the response.
        SwaggerLogger.initialize();

        // The reply is always the empty object, serialized straight onto the response output
        // stream.
        JSONObject json = new JSONObject();
        json.serialize(response.getOutputStream());

        Logger.logExit(this, methodName, request);
    }
}
