/*
 * Sets or deletes the sharing status record of one repository document and reports the outcome as
 * JSON through a share-status mediator. validateRequest checks that the desktop, repository,
 * document and update-type parameters are present. createMediator builds the mediator and also
 * stores it on the request. executeAction reads the update type and calls either the delete or the
 * set helper in P8Util, storing any returned record on the mediator. Failures become mediator
 * errors, and the JSON is written whether or not the update succeeded.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8ShareStatusMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8SetShareStatusAction extends P8BaseAction {
    
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Sets or deletes the share status of a document.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String METHODNAME = "executeAction";
        Logger.logEntry(this, METHODNAME, request);
        
        // Retrieve the mediator for access by the view.
        P8ShareStatusMediator shareStatusMediator = (P8ShareStatusMediator) getMediator(request);
       
        boolean pushedSubject = false;
        
        try {
        	String desktopId = request.getParameter("desktop");
    		Logger.logDebug(this, METHODNAME, request, "Request Parameter: desktopId = " + desktopId);

        	String serverName = request.getParameter("repositoryId");
    		Logger.logDebug(this, METHODNAME, request, "Request Parameter: server = " + serverName);

    		String docId = request.getParameter("docid");
        	Logger.logDebug(this, METHODNAME, request, "docId = " + docId);     

        	String updateType = request.getParameter("shareStatusUpdateType");
        	Logger.logDebug(this, METHODNAME, request, "updateType = " + updateType);
        	
        	// The Box file identifier arrives in the generic "value" parameter and is only passed
        	// on when setting, not deleting.
        	String boxFileId = request.getParameter("value");
        	Logger.logDebug(this, METHODNAME, request, "boxFileId = " + boxFileId);     
        	
        	String shareMode = request.getParameter("shareMode");
        	Logger.logDebug(this, METHODNAME, request, "shareMode = " + shareMode); 
        	
        	BoxCollaborationRecord shareRecord = null;
    		// The connection and desktop configuration are passed to both the delete and the set
    		// paths, so they are resolved before the branch.
    		P8Connection connection = getConnection(request);		
    		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
    		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);	
        	
    		// Only the exact, case-sensitive value "delete" selects removal; any other value, such
    		// as "Delete" or "set", takes the set path.
    		if (updateType.equals("delete"))
    		{
    			P8Util.deleteSharingStatus(request, connection, desktopConfig, docId);
    			
    		}
    		else
    		{
	        	// The mediator is passed in as well, so the helper can report through it in
	        	// addition to returning the new record.
	        	shareRecord = P8Util.setSharingStatus(request, connection, desktopConfig, docId, boxFileId, shareStatusMediator, shareMode);
    		}
    		// On the delete path shareRecord is still null, so the mediator receives a null
    		// record.
    		shareStatusMediator.setShareRecord(shareRecord);
        } 
        catch (Exception e) {
            logFDC(request, response, null, METHODNAME);
            Logger.logError(this, METHODNAME, request, e);
            shareStatusMediator.addError("error.exception.general", e.getMessage());
        }
        
        // Reached on both success and failure, so every request gets a JSON response containing
        // either the record or the errors.
        writeJSONMediator(request, response);
        Logger.logExit(this, METHODNAME, request);
		return;
	}
	
    /**
     * Validates that required parameters are available in the request
     *
     * @param request
     *            the request object
     * @param response
     *            the response object
     * @return true if valid, false otherwise
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String METHODNAME = "validateRequest";
        Logger.logEntry(this, METHODNAME, request);

        // Retrieve the resources to load the view
        getResources(request);

        // Retrieve the mediator
        BaseMediator baseMediator = getMediator(request);

        String desktopId = request.getParameter("desktop");
		Logger.logDebug(this, METHODNAME, request, "Request Parameter: desktopId = " + desktopId);

    	String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, METHODNAME, request, "Request Parameter: server = " + serverName);

		String docId = request.getParameter("docid");
    	Logger.logDebug(this, METHODNAME, request, "docId = " + docId);     

    	String updateType = request.getParameter("shareStatusUpdateType");
    	Logger.logDebug(this, METHODNAME, request, "updateType = " + updateType);
        
        // Every check runs, so the response lists each missing parameter rather than only the
        // first; trim makes a whitespace-only value count as missing.
        if (desktopId == null || desktopId.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "desktop");
            this.setRequestHasErrors(request, true);
        }

        if (serverName == null || serverName.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "repositoryId");
            this.setRequestHasErrors(request, true);
        }

       if (docId == null || docId.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "docid");
            this.setRequestHasErrors(request, true);
        }

       if (updateType == null || updateType.trim().length() < 1) 
       {
            baseMediator.addError("error.parm.null", "shareStatusUpdateType");
            this.setRequestHasErrors(request, true);
       }
        
        Logger.logExit(this, METHODNAME, request);
        // Returns false when any check above set the request error flag.
        return !this.getRequestHasErrors(request);
    }
 
	protected BaseMediator createMediator(HttpServletRequest request) {
        // Force initialization of the repository
        P8Connection connection = getConnection(request);		
        
        // Create the base mediator and store it for access by the view.
        BaseMediator baseMediator = new P8ShareStatusMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", baseMediator);
        return baseMediator;
	}

    /**
     * Write details of the almost certainly fatal condition which invoked this method to the log.
     * Gather the salient information details and log them.
     * @param request Servlet Request
     * @param response Servlet Response
     * @param param Optional parameter (unused)
     * @param methodName The name of the calling method so it can be recorded in the log
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// The desktop and repository parameters are logged at info level, while the document id
		// and update type below are logged only at debug level, so at info level only the first
		// two appear.
		String desktopId = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "Request Parameter: desktopId = " + desktopId);

    	String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

		String docId = request.getParameter("docid");
    	Logger.logDebug(this, methodName, request, "docId = " + docId);     

    	String statusType = request.getParameter("shareStatusUpdateType");
    	Logger.logDebug(this, methodName, request, "statusType = " + statusType);

	}
}
