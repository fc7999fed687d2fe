package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxTemplatesMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * BoxGetTemplatesAction.class
 * 
 * Get list of templates
 * 
 */
public class BoxGetTemplatesAction extends BoxBaseAction
{
	/**
	 * This action reads no request parameters, so there is nothing to record.
	 */
	@Override
    protected void logFDC(HttpServletRequest request,	HttpServletResponse response, Object param, String methodName)
    {
	}

    @Override
	public void executeAction(final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
    	final String methodName = "executeAction"; //$NON-NLS-1$
    	
    	Logger.logEntry(this, methodName, request);
        
        // get a handle to the template specific mediator
        final BoxTemplatesMediator mediator = (BoxTemplatesMediator) getMediator(request);
          
        try
        {
			// toJSONString runs only when debug logging is on; otherwise the try body does
			// nothing.
			if (Logger.isDebugLogged())
			{
				final String jsonString = mediator.toJSONString();
				Logger.logDebug(this, methodName, request, "JSON response: " + jsonString);
			}
        }
        catch(Exception e)
        {
        	Logger.logError(this, methodName, request, e);
            if (e instanceof BoxAPIException) {
                this.getErrorJSON(request, methodName, (BoxAPIException)e);
            }
        	mediator.addError("error.exception.general", e.getMessage());
        }
        
        // The mediator built in createMediator is written as the response in every case.
        writeJSONMediator(request, response);
        
        Logger.logExit(this, methodName, request);
    }     
    ////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Validate parameters:
	 * 
	 * @param request HttpServletRequest The HTTP request
	 * @param response HttpServletResponse The HTTP response
	 * @return boolean True if there were no errors; false otherwise 
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
		// This action takes no required parameters, so validation always passes.
		return true;
    }
    ////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Create an instance of the mediator class.
	 * 
	 * @param request HttpServletRequest
	 * 
	 * @return The mediator
	 */
	@Override
    protected BaseMediator createMediator(HttpServletRequest request) 
    {
        BoxTemplatesMediator mediator = new BoxTemplatesMediator(request, getResources(request), request.getLocale());
        
        return mediator;
    }        
 
    ////////////////////////////////////////////////////////////////////////////////////////
    
}
