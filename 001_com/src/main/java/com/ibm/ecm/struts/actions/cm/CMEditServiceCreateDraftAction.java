/*
 * Answers a draft request for a repository document by binding the request's datastore to its
 * connection and writing the request's mediator back as JSON. No draft data is added to the
 * mediator here. validateRequest rejects requests that lack a non-blank repositoryId or docid and
 * records an error on the mediator for each one. createMediator supplies a plain mediator, stored
 * under the request attribute "mediator".
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMEditServiceUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMEditServiceCreateDraftAction extends CMBaseAction {
	
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

		CMConnection connection = getConnection(request);
		CMEditServiceUtil.setDatatStore(request, connection);
		
		getMediator(request);
		request.getParameter("docid");	
        // The JSON holds only what the mediator already carries, since this method sets no values
        // on it.
        writeJSONMediator(request, response);
	}
	
	/**
	 * Logs the repositoryId parameter under the label serverName, along with docid; string
	 * concatenation prints either as null when it is absent.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
        String docId = request.getParameter("docid");
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
        Logger.logInfo(this, methodName, request, "docid param values=" + docId);
    }
	
    /**
     * Both parameters are checked before returning, so a request missing both gets two errors. A
     * value of only whitespace counts as missing because of trim.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
    	
    	String methodName ="validateRequest";
    	Logger.logEntry(this, methodName, request);
    	
        BaseMediator baseMediator = getMediator(request);
                
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
        
        String pid= request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);
        
        if (repositoryId== null || repositoryId.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);            
        }
        
        if (pid== null || pid.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);            
        }

        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
    }

    protected BaseMediator createMediator(HttpServletRequest request) {
        BaseMediator baseMediator = new BaseMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", baseMediator);
        return baseMediator;
    }
    
}
