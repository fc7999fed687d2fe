package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8GetPrivilegesMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * P8GetPrivilegesAction returns the privileges for the current P8 connection.
 */
public class P8GetPrivilegesAction extends P8BaseAction {

	protected BaseMediator createMediator(HttpServletRequest request) {
		P8GetPrivilegesMediator getPrivilegesMediator = new P8GetPrivilegesMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", getPrivilegesMediator);
		return getPrivilegesMediator;
	}

    /**
     * No parameter is required, so every request passes validation.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
    	return true;
    }
    
    /**
     * Nothing extra is logged for this action on failure.
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
        //do nothing
    }
	
    protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String methodName = "executeBaseAction";
        
        // get parameter repositoryId.  May not need, but may be in the params
        String repositoryId = request.getParameter("repositoryId");
        // repositoryId and desktop are only logged. Nothing below uses them.
        Logger.logDebug(P8GetPrivilegesAction.class, methodName, request, "repositoryId = " + repositoryId);
        
        // get parameter desktop.  May not need, but may be in the params
        String desktopName = request.getParameter("desktop");
        Logger.logDebug(P8GetPrivilegesAction.class, methodName, request, "desktopName = " + desktopName);
        
        P8GetPrivilegesMediator getPrivilegesMediator = (P8GetPrivilegesMediator) getMediator(request);
        
        // A failure to connect or to write is logged and sent back as a general error in a JSON
        // reply instead of being thrown.
        try {
        	// connect to the P8 server and create P8Connection object
        	getPrivilegesMediator.setP8Connection(getConnection(request));
        	
        	// use the P8Mediator to return JSON data
        	writeJSONMediator(request, response);
        } catch (Exception e) {
        	// log error
            Logger.logError(this, methodName, request, e);
            getPrivilegesMediator.addError("error.exception.general", e.getMessage());
            // return error in JSON structure
            writeJSONMediator(request, response);
        }
    }
}
