/*
 * Handles a CMIS logoff request by removing the request's repository connection, adding a success
 * message that names the repository, and writing the mediator to the response as JSON.
 * executeBaseAction casts the result of getMediator to CMISLogoffMediator, the type createMediator
 * builds and stores under the "mediator" request attribute. The no-argument executeAction path
 * delegates to executeBaseAction.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISLogoffMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.ConnectionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CMISLogoffAction extends CMISBaseAction {

    protected BaseMediator createMediator(HttpServletRequest request) {
        CMISLogoffMediator m = new CMISLogoffMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", m);
        return m;
    }

    /**
     * Accepts every request without checks, so logoff goes ahead even when repositoryId is absent.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object params, final String methodName) {
        String repoId = request.getParameter("repositoryId");
        Logger.logInfo(this,methodName,request,"repoId = " + repoId);

    }

    @Override
    protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Null mapping and form are passed because executeBaseAction never reads them.
    	executeBaseAction(null, null, request, response);
    }

    /**
     * Logs a user out
     */
    public ActionForward executeBaseAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    			                         HttpServletResponse response)
                                    throws Exception {
        final String methodName = "executeAction";
        
        ActionForward actionForward = null;
        this.getResources(request);
        Logger.logEntry(this, methodName, request);

        // A missing repositoryId yields null, which is still passed into the success message.
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName );

        CMISLogoffMediator mediator = (CMISLogoffMediator) getMediator(request);
        // If removeConnection throws, no message is added and no JSON is written, since the
        // exception leaves the method here.
        ConnectionUtils.removeConnection(request);
        mediator.addMessage("logoff.successful", serverName);
        Logger.logDebug(this, methodName, request, "The server object is disconnected");

        Logger.logExit(this, methodName, request);

        writeJSONMediator(request, response);
    
        // Always null; the response has already been written by writeJSONMediator.
        return actionForward;
    
    }
    
    /**
     * This overload does nothing and returns null.
     */
    protected ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return null;
	}
}
