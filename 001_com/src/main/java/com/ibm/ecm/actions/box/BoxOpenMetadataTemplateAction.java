package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxMetadataTemplateAttributesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxTemplateId;
import com.ibm.ecm.util.box.BoxTemplateSchemaCache;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action is the controller for the open metadata template action.
 */
public class BoxOpenMetadataTemplateAction extends BoxBaseAction
{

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

        // log the request parameters
        logFDC(request, response, null, null);
        
        // The parameters have already been logged above, with a null method name. On failure they
        // are logged again under executeAction.
        BoxMetadataTemplateAttributesMediator mediator = 
        		(BoxMetadataTemplateAttributesMediator)getMediator(request);
        try
        {
            BoxConnection connection = getConnection(request);
            
            // use the incoming parameter to get the template id
    		BoxTemplateId id = new BoxTemplateId(request.getParameter("template_name"));
    		
            // The scope and key come from BoxTemplateId parsing template_name, which
            // validateRequest has already required. The lookup goes through
            // BoxTemplateSchemaCache, the same cache BoxOpenItemAction uses for per-file schemas.
            JSONObject metadataTemplate = BoxTemplateSchemaCache.getMetadataTemplate(connection.getConnection(), 
            		id.getScope(), id.getKey());
            
            mediator.setMetadataTemplate(metadataTemplate);
        }
        catch (Exception e)
        {
            //
            // If connection is lost, just continue to return JSON notice that we are in login mode
            //
            
			if (!BoxUtil.isConnectionLost(e, mediator))
			{			
	            // format for FDC (Flexible Diagnostic Capture)
	            logFDC(request, response, null, methodName);

	            // Only Box API failures go through getErrorJSON. Every other failure gets just the
	            // general error below.
	            if (e instanceof BoxAPIException)
	            {
	                getErrorJSON(request, methodName, (BoxAPIException)e);
	            }
	            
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
        // either the template or the errors.
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        BaseMediator baseMediator = getMediator(request);

        // get the repositoryId
        String parameter = request.getParameter("repositoryId");
        // if it is null then return a formatted error message
        if (!validateParam(parameter))
        {
            // Both parameters are checked before returning, so a single response reports every
            // missing one.
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }

        // get the template name
        parameter = request.getParameter("template_name");
        // if it is null then return a formatted error message
        if (!validateParam(parameter))
        {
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
        return new BoxMetadataTemplateAttributesMediator(request, getResources(request), request.getLocale());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = "
                + request.getParameter("repositoryId"));
        Logger.logInfo(this, methodName, request, "Request Parameter: template_name = "
                + request.getParameter("template_name"));
        Logger.logInfo(this, methodName, request, "Request Parameter: maxResult = " + request.getParameter("maxResult"));
    }
}
