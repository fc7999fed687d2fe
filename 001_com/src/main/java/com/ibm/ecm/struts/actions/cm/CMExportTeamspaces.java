package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.TeamspaceUtil;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Export teamspace action. It is used to export teamspace.
 */
public class CMExportTeamspaces extends CMBaseAction implements Constants
{
    // copyright notice
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
            + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
            + "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
            + "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
            + "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
            + "US Government Users Restricted Rights Use, duplication or "
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        // Exports the requested teamspaces. On success the output is written by
        // TeamspaceUtil.writeToFile instead of the mediator. A null export result is reported as
        // mediator JSON, and thrown failures are sent as HTTP 500.
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // specific parameters
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        
        String configInfo = request.getParameter("service_CM_configInfo");
        Logger.logDebug(this, methodName, request, "configURL = " + configInfo);
        
        String desktopName = request.getParameter("desktop");
        Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);
        
        // workspaceId may appear more than once. All values are kept in request order, duplicates
        // included. A missing parameter yields an empty vector, never null.
        String[] teamspaceIds = request.getParameterValues("workspaceId");
        // An array's toString shows no element values, so each id is logged separately in the loop
        // below.
        Logger.logDebug(this, methodName, request, "teamspaceIds = " + teamspaceIds);
        
        Vector<String> teamspaceIdsVector = new Vector<String>();
        if(teamspaceIds!=null)
        {
            for(int i=0; i<teamspaceIds.length; i++) 
            {
                Logger.logDebug(this, methodName, request, "teamspaceIds[i] = " + teamspaceIds[i]);
                teamspaceIdsVector.addElement(teamspaceIds[i]);
            }
        }

        // get the datastore and synchronize on it
        DKDatastoreICM dsICM = getDataStore(request);
        synchronized (dsICM) 
        {
            // get the mediator for processing this request
            BaseMediator teamspaceExportMediator = getMediator(request);

            try 
            {
                if (dsICM != null) 
                {
                	CMConnection cmConnection = getConnection(request);

                    CM8TeamspaceService service = new CM8TeamspaceService(request, cmConnection, getDateFormats());
                    JSONObject jsonObject = TeamspaceUtil.exportTeamspace(request, response, service, teamspaceIdsVector);
                    // A null result is the only failure reported through the mediator. Because
                    // writeJSONMediator is used here, the client receives JSON with the
                    // "exportTeamspace.error.failed" key.
                    if(jsonObject==null){
                        // add an error message to the mediator
                        teamspaceExportMediator.addError("exportTeamspace.error.failed");
                        writeJSONMediator(request, response);
                    }
                    else{
                        TeamspaceUtil.writeToFile(request, response, jsonObject, "cm");
                    }
                }
            }
            catch (com.ibm.ecm.security.SecurityException e) {
                // A SecurityException is answered with a 500 that carries the message of its
                // cause, not the exception's own message. No FDC record is written for this case.
                Logger.logError(this, methodName, request, "This could be a case where user has ItemSuperAcess but does not have systemacl priv");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e.getCause().getMessage());
            }
            catch (Throwable e) 
            {
                // FDC
                this.logFDC(request, response, null, methodName);
                // log exception
                Logger.logError(this, methodName, request, e);
                // send as server side error
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e.getMessage());
            }
        }

        // Exit is logged after the datastore lock is released. The response has already been
        // written or an error sent inside the lock.
        Logger.logExit(this, methodName, request);
    }

    /**
     * Validate the incoming request make sure we have the mandatory parameters
     * 
     * @param request - The servlet request we are processing
     * @param response - The servlet response we are producing
     * @return true if successful
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
    {
        // Only repositoryId is required, and a blank or whitespace-only value fails. An empty
        // workspaceId list passes validation and reaches the export.
        String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);
        
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        
        BaseMediator teamspaceExportMediator = getMediator(request);
        if (serverName == null || serverName.trim().length() < 1) 
        {
            teamspaceExportMediator.addError("error.parm.null", "repositoryId");
            this.setRequestHasErrors(request, true);
        }
        
        Logger.logExit(this, methodName, request);

        // if we have no errors, we are valid
        return !getRequestHasErrors(request);
    }

    /**
     * Creates the mediator to process the action
     * 
     * @param request - The servlet request we are processing
     */
    protected BaseMediator createMediator(HttpServletRequest request) 
    {
        BaseMediator teamspaceExportMediator = new BaseMediator(request, this.getResources(request), request
                .getLocale());
        request.setAttribute("mediator", teamspaceExportMediator);
        return teamspaceExportMediator; 
    }

    /**
     * Log the information need for an FDC service case
     * 
     * @param request - The servlet request we are processing
     * @param methodName - The method name for logging
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) 
    {
        // log method parameters
        String serverName = request.getParameter("repositoryId");
        // The FDC record for an export holds the repositoryId and the CM configuration info
        // parameter.
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
        
        String configInfo = request.getParameter("service_CM_configInfo");
        Logger.logInfo(this, methodName, request, "configURL = " + configInfo);
    }
}
