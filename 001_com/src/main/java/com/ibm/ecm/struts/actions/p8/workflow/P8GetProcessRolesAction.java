/*
 * Lists the process roles of an application space and returns them as JSON through a
 * P8ProcessRolesMediator. executeAction decodes the space name, maps the access_flag and
 * include_members parameters to an access level and an option value, and fetches the roles through
 * P8Workflow on a session from the request's connection. The roles, decoded space name, members
 * flag and a count message are then recorded on the mediator. Any exception in that work is logged
 * and added as a general error before the response is written.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8ProcessRolesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWRole;
import filenet.vw.api.VWSession;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves roles for an application space.
 */
public class P8GetProcessRolesAction extends P8BaseAction
{

    @Override
    protected void executeAction(final HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        String applicationSpaceName = request.getParameter("appspace_name"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "Application space name = " + applicationSpaceName); //$NON-NLS-1$

        String accessFlag = request.getParameter("access_flag"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "Access flag " + accessFlag); //$NON-NLS-1$

        String includeMembers = request.getParameter("include_members"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "Include members " + includeMembers); //$NON-NLS-1$

        P8ProcessRolesMediator processRolesMediator = (P8ProcessRolesMediator)getMediator(request);

        try
        {
            P8Connection p8Connection = getConnection(request);
            // Holds the connection's monitor while the session is obtained and the roles are
            // fetched, so other code synchronizing on the same P8Connection object waits.
            synchronized (p8Connection)
            {

                VWSession vwSession = P8Workflow.getVWSession(p8Connection, request);

                // Get the access.
                // Need to decode the name because of possible special characters in the application space name.
                String decodedAppSpaceName = URLDecoder.decode(applicationSpaceName, "UTF-8"); //$NON-NLS-1$
                
                VWRole [] roles = null;
                // With access_flag present, ignore maps to 2, write maps to 1 and any other value
                // keeps 0; with access_flag absent the level is 4.
                if (accessFlag != null)
                {
                    int accessLevel = 0;
                    if (accessFlag.equals("ignore")) { //$NON-NLS-1$
                        // Regardless of any access settings, return all roles to the caller.
                        accessLevel = 2;
                    } 
                    else if (accessFlag.equals("write")) { //$NON-NLS-1$
                        // Return the roles to which the session's current user has write access.
                        accessLevel = 1;                        
                    }
                
                    // Include role members if requested.
                    int inbasketFlag = 1;
                    // The option value starts at 1 and becomes 5 when include_members is exactly
                    // true. Example: access_flag=write with include_members=true calls
                    // getProcessRoles with 5 and 1; no access_flag and no include_members calls it
                    // with 1 and 4.
                    if ((includeMembers != null) && includeMembers.equals("true")) //$NON-NLS-1$
                        inbasketFlag += 4;
                    
            		roles = P8Workflow.getProcessRoles(request, vwSession, decodedAppSpaceName, inbasketFlag, accessLevel);
                }
                else {
                    int inbasketFlag = 1;
                    if ((includeMembers != null) && includeMembers.equals("true")) //$NON-NLS-1$
                        inbasketFlag += 4;

                    int accessLevel = 4;

            		roles = P8Workflow.getProcessRoles(request, vwSession, decodedAppSpaceName, inbasketFlag, accessLevel);
                }
               
                processRolesMediator.setRoles(roles);

                // Set so serializer can get it.
                processRolesMediator.setApplicationSpaceName(decodedAppSpaceName);

                // Uses the same exact, case-sensitive true test as the option value, so the
                // mediator's members flag matches the value passed to getProcessRoles.
                if ((includeMembers != null) && includeMembers.equals("true")) //$NON-NLS-1$
                    processRolesMediator.setIncludeMembers(true);

                // A null roles array is reported as a count of 0 instead of being dereferenced.
                int qty = 0;
                if (roles != null) {
                    qty = roles.length;
                }

                Logger.logDebug(this, methodName, request,"Number of process roles returned for application space: " + qty); //$NON-NLS-1$

                processRolesMediator.addMessage("process.roles.retrieve.successful", qty); //$NON-NLS-1$
            }
        }
        catch (Exception e)
        {
            Logger.logError(this, methodName, request, e);
            processRolesMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
        }

        // Serialize the result to the UI
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest httpRequest) 
    {
        P8ProcessRolesMediator processRolesMediator = new P8ProcessRolesMediator (httpRequest, getResources(httpRequest), 
                                                                 httpRequest.getLocale());
        // Also stores the new mediator as the request attribute mediator.
        httpRequest.setAttribute("mediator", processRolesMediator); //$NON-NLS-1$
        return processRolesMediator;
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request,HttpServletResponse response)
    {
        // Accepts every request; a missing appspace_name is caught only when executeAction decodes
        // it.
        return true;
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object data2Log, String method) 
    {
         // Logs only the raw appspace_name, under whatever method name the caller passes in.
         String applicationSpaceName = request.getParameter("appspace_name"); //$NON-NLS-1$
         Logger.logInfo(this, method, request, "applicationSpaceName = " + applicationSpaceName);  //$NON-NLS-1$
    }
}
