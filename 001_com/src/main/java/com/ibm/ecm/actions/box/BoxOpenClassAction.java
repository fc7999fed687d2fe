package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxPropertiesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action is the controller for the open class action.
 */

public class BoxOpenClassAction extends BoxBaseAction {

    /**
     * Execute the action.
     * 
     * @param request
     *        The servlet request
     * @param response
     *        The servlet response
     * @throws Exception
     *         an exception occurred
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        // The cast holds because createMediator below always builds a BoxPropertiesMediator for
        // this action.
        BoxPropertiesMediator mediator = (BoxPropertiesMediator)getMediator(request);

        // get the parameter, need the template name (item type)
        String itemType = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "itemType: " + itemType);
        
        try
        {
            // get the user information from the connection
            BoxConnection connection = getConnection(request);
            
            // The user is set before the item type. If getConnection or getUserInfo throws,
            // neither is set, and the client gets only the error or the login-mode notice.
            mediator.setUser(connection.getUserInfo());
            mediator.setItemType(itemType);
        }
        catch (Exception e)
        {
            //
            // If connection is lost, just continue to return JSON notice that we are in login mode
            //
            
			if (!BoxUtil.isConnectionLost(e, mediator))
			{			
	            // log error and set error message for return to client
	            if (e instanceof BoxAPIException)
	            {
	                // Only Box API failures go through getErrorJSON. Every other failure gets just
	                // the general error below, which carries the exception message.
	                getErrorJSON(request, methodName, (BoxAPIException)e);
	            }    
	            
	            // format for FDC (Flexible Diagnostic Capture)
	            logFDC(request, response, null, methodName);
	            mediator.addError("error.exception.general", e.getMessage());
			}
        }

        // return results
        if (Logger.isDebugLogged())
        {
            // This JSON is built only for the debug log. The response itself is written by
            // writeJSONMediator.
            String jsonString = mediator.toJSONString();
            Logger.logDebug(this, methodName, request, "JSON response: " + jsonString);
        }
        // This runs after both success and failure, so the client always gets a JSON body holding
        // either the results or the errors.
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // get the incoming parameters
        String itemType = request.getParameter("template_name");

        BaseMediator baseMediator = getMediator(request);

        // log the input parameters
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: itemType = " + itemType);

        // check for missing parameters - return if null
        if (!validateParam(itemType))
        {
            // This action requires only template_name. repositoryId is logged by logFDC but is not
            // checked.
            baseMediator.addError("error.parm.null", "template_name");
            setRequestHasErrors(request, true);
        }
        
        return (!getRequestHasErrors(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        BoxPropertiesMediator mediator = new BoxPropertiesMediator(request, getResources(request), request.getLocale());
        return mediator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        String serverName = request.getParameter("repositoryId");
        String itemType = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        Logger.logInfo(this, methodName, request, "Request Parameter: itemType = " + itemType);
    }
}
