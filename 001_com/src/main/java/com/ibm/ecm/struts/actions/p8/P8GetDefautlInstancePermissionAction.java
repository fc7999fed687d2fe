package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8GetItemPermissionMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Gets the default instance permissions for the specified class
 */
public class P8GetDefautlInstancePermissionAction extends P8BaseAction {

    private static final String		COPYRIGHT = "Licensed Materials - Property of Examplesoft " +
    "Examplesoft DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Examplesoft DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Examplesoft DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
    "(c) Copyright Examplesoft 2004, 2006.  " +
    "All Rights Reserved. " +
    "US Government Users Restricted Rights " +
    "Use, duplication or disclosure restricted by GSA ADP Schedule " +
    "Contract with Examplesoft";
    /**
     * Default constructor
     */
    public P8GetDefautlInstancePermissionAction() {
        super();
    }

    @Override
    protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	executeAction(null, null, request, response);
    }

    /**
     * @param mapping
     * @param form
     * @param request
     * @param response
     */
    public ActionForward executeAction(
		    ActionMapping mapping,
		    ActionForm form,
		    HttpServletRequest request,
		    HttpServletResponse response)
		    throws Exception {
        final String methodName = "executeAction"; 
        Logger.logEntry( this, methodName, request );
        ActionForward actionForward = null;
        getResources(request);

        // get mediator for this request
        P8GetItemPermissionMediator getItemPermissionMediator = (P8GetItemPermissionMediator) this.getMediator( request );

        // get the P8 connection for this operation
        P8Connection p8Connection = this.getConnection(request);

        // synchronize on the connection object
        synchronized (p8Connection) {
            try {

                // class name is required
                String className = request.getParameter("class_name");

                // retrieve the default instance permissions of the class
                List<P8Permission> permissions = P8Permission.getDefaultInstancePermissions(p8Connection, className, true);
                // add the permissions to the mediator
                getItemPermissionMediator.setPermissions(permissions);
            } catch (Exception e) {
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                getItemPermissionMediator.addError("error.exception.general", e.getMessage());
            }
            // Exit is logged inside the lock. The JSON response is written after the lock is
            // released, whether or not an error was added.
            Logger.logExit(this, methodName, request);
        }

        writeJSONMediator(request, response);
        return actionForward;
    }

    /**
     * Validates the request parameters.
     * Sets the errors in the Mediator
     * @param request
     * @param response
     */
    protected boolean validateRequest(HttpServletRequest request,
	    HttpServletResponse response) {
        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);
        //Get the mediator for updating
        BaseMediator baseMediator  = getMediator(request);
        //Validate the repositoryId parameter
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = "+serverName);
        if ( serverName == null || serverName.trim().length() == 0 ) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request,true  );	
        }
        // class name is required
        String class_name = request.getParameter("class_name");
        Logger.logDebug(this, methodName, request, "Request Parameter: class_name = "+class_name);
        // Whitespace-only values count as missing. Both checks run, so both errors can be reported
        // together.
        if ( class_name == null || class_name.trim().length() == 0 ){
            baseMediator.addError("error.parm.null", "class_name");
            setRequestHasErrors(request,true  );	
        }
        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
    }

    /**
     * Creates the permission Mediator for the action
     * @param request
     */
    protected BaseMediator createMediator(HttpServletRequest request) {
        // Create the Mediator
        P8GetItemPermissionMediator getItemPermissionMediator = new P8GetItemPermissionMediator(request,getResources(request),request.getLocale());
        request.setAttribute("mediator", getItemPermissionMediator );
        return getItemPermissionMediator;
    }

    /**
     * method to log any additional information needed to FDC on exceptions
     */
    protected void logFDC(HttpServletRequest request,
	    HttpServletResponse response,Object obj, String methodName){
        // Logs both request parameters so that a failure can be tied to the repository and class
        // that caused it.
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = "+serverName);
        String class_name = request.getParameter("class_name");
        Logger.logInfo(this, methodName, request, "Request Parameter: class_name = "+class_name);
    }
}
