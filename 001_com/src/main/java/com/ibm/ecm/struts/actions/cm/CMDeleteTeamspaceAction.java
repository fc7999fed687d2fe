package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.TeamspaceException;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Delete the teamspace.
 * </p>
 */
public class CMDeleteTeamspaceAction extends CMBaseAction 
{
    // copyright notice
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
            + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
            + "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
            + "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
            + "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
            + "US Government Users Restricted Rights Use, duplication or "
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

    /**
     * Deletes one teamspace while holding the datastore lock. Every outcome, success or failure,
     * goes back to the browser as mediator JSON rather than as an HTTP error status.
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        String teamspaceType = request.getParameter("workspaceType");
        Logger.logDebug(this, methodName, request, "teamspaceType = " + teamspaceType);
        // When workspaceType is absent, the service is called with type "template". An empty
        // string is passed through unchanged.
        if(teamspaceType == null)
            teamspaceType = "template";
        Logger.logDebug(this, methodName, request, "teamspaceType = " + teamspaceType);
        
        String configInfo = request.getParameter("service_CM_configInfo");
        Logger.logDebug(this, methodName, request, "configURL = " + configInfo);
        String desktopName = request.getParameter("desktop");
        Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);
        String teamspaceId = request.getParameter("workspaceId");
        Logger.logDebug(this, methodName, request, "teamspaceId = " + teamspaceId);

        BaseMediator mediator = getMediator(request);
        DKDatastoreICM dsICM = getDataStore(request);
        // synchronize access to the datastore to avoid threading problems
        synchronized (dsICM) 
        {
            // The JSON write and the exit log are both inside the synchronized block, so the
            // response is complete before another request on the same datastore can proceed.
            try 
            {
                Logger.logDebug(this, methodName, request, "workspaceId = " + teamspaceId);
                CMConnection cmConnection = getConnection(request);
                CM8TeamspaceService createTeamspaceObj = new CM8TeamspaceService(request,
                        cmConnection, getDateFormats());
                createTeamspaceObj.deleteTeamspace(teamspaceId, teamspaceType);
                // add a success message to the mediator
                mediator.addMessage("delete.successful");
            }
            catch(TeamspaceException we)
            {

                // A TeamspaceException is reported only as "delete.none". It is neither logged nor
                // FDC-recorded, and its message is not shown. Any other exception gets FDC logging
                // and the general error with its message.
                mediator.addError("delete.none");
            }
            catch (Exception e) 
            {

                // FDC
                this.logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                // add the error to the mediator
                mediator.addError("error.exception.general", e.getMessage());
            }

            // write mediator and render json data back to browser
            writeJSONMediator(request, response);

            Logger.logExit(this, methodName, request);
        }
    }

    /**
     * Validate the incoming request make sure we have the mandatory parameters
     * 
     * @param request -
     *            The servlet request we are processing
     * @param response -
     *            The servlet response we are producing
     * @return true if successful
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        // Only repositoryId is required, and a value that is blank or whitespace-only fails.
        // workspaceId and workspaceType are not checked here.
        String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + serverName);

        // repositoryId (name of the library server)
        if (serverName == null || serverName.trim().length() < 1) {
            BaseMediator baseMediator = this.getMediator(request);
            baseMediator.addError("error.parm.null", "repositoryId");
            this.setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);

        // if we have no errors, we are valid
        return !this.getRequestHasErrors(request);
    }

    /**
     * Creates the mediator to process the action
     * 
     * @param request -
     *            The servlet request we are processing
     */
    protected BaseMediator createMediator(HttpServletRequest request) {
        BaseMediator mediator = new BaseMediator(request, this.getResources(request), request.getLocale());
        request.setAttribute("mediator", mediator);
        return mediator;
    }

    /**
     * Log the information need for an FDC service case
     * 
     * @param request -
     *            The servlet request we are processing
     * @param methodName -
     *            The method name for logging
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
            String methodName) {
        // The FDC record for this action holds only the repositoryId.
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
    }

}
