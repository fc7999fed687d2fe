/*
 * Lists the inbaskets of one role in an application space and returns them as JSON through a
 * P8ProcessInbasketsMediator. executeAction decodes the URL-encoded application space and role
 * names, resolves the role through P8Workflow on a session from the request's connection, and
 * fetches its work baskets. The baskets, role, decoded space name, an optional fetch-count flag
 * and a success message with the basket count are stored on the mediator. Only VWException is
 * turned into a mediator error here; other exceptions leave the method without writing the JSON
 * response.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8ProcessInbasketsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWRole;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkBasket;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves a list of inBaskets for a given application space and role.
 */
public class P8GetProcessInbasketsAction extends P8BaseAction
{

    @Override
    protected void executeAction(final HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        P8ProcessInbasketsMediator processInbasketMediator = (P8ProcessInbasketsMediator)getMediator(request);

        String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId); //$NON-NLS-1$

        String applicationSpaceName = request.getParameter("appspace_name"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "Application space name passed in - " + applicationSpaceName); //$NON-NLS-1$

        String processRoleName = request.getParameter("processrole_name"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "Role name passed in - " + processRoleName); //$NON-NLS-1$
        
        String includeFetchCount = request.getParameter ("include_fetch_count"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "Include fetch count - " + includeFetchCount); //$NON-NLS-1$
        String userid = request.getParameter("userid"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "User id = " + userid); //$NON-NLS-1$

        try
        {
            // First, get the VWSession.
            P8Connection p8Connection = getConnection(request);
            // Holds the connection's monitor for the session, role and basket calls, so other code
            // synchronizing on the same P8Connection object waits.
            synchronized (p8Connection)
            {
                VWSession vwSession = P8Workflow.getVWSession(p8Connection, request);
                // Build the inbaskets.
                VWRole vwRole = null;
                // A missing or empty appspace_name falls back to DefaultApplication before
                // decoding.
                if ((applicationSpaceName == null) || (applicationSpaceName.length() == 0))
                    applicationSpaceName = "DefaultApplication"; //$NON-NLS-1$

                // Need to decode the application space name and the process role name because of possible special characters in the names.
                String decodedAppSpaceName = URLDecoder.decode(applicationSpaceName, "UTF-8"); //$NON-NLS-1$
                // URLDecoder turns %XX sequences into UTF-8 characters and + into a space, so
                // Sales%20Team becomes Sales Team. processrole_name has no default: a null value
                // makes decode throw, and since only VWException is caught below, that exception
                // leaves executeAction before writeJSONMediator runs.
                String decodedRoleName = URLDecoder.decode(processRoleName, "UTF-8"); //$NON-NLS-1$

                int asAccessLevel = 0;
                int inbasketOptions = 2;
                
        		// The role is looked up with the decoded names and the fixed values 2 and 0; the
        		// baskets fetched from it also give the count in the success message.
        		vwRole = P8Workflow.getProcessRole(request, vwSession, decodedAppSpaceName, decodedRoleName, inbasketOptions, asAccessLevel);
                VWWorkBasket [] inBaskets = vwRole.fetchWorkBaskets();

                processInbasketMediator.setInbaskets(inBaskets);
                processInbasketMediator.setRole (vwRole);
                processInbasketMediator.setApplicationSpaceName(decodedAppSpaceName);
                // Only the exact, case-sensitive string true sets the fetch count flag; any other
                // value leaves the mediator unchanged.
                if ((includeFetchCount != null) && (includeFetchCount.equals("true"))) //$NON-NLS-1$
                    processInbasketMediator.setIncludeFetchCount(true);
                
                processInbasketMediator.addMessage("process.inbaskets.retrieve.successful", inBaskets.length); //$NON-NLS-1$

            }
        }
        catch (VWException vwexc)
        {
            Logger.logError(this, methodName, request, vwexc);
            processInbasketMediator.addError("error.exception.general", vwexc.getMessage());
        }

        // Serialize the result to the UI
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest httpRequest) 
    {
        P8ProcessInbasketsMediator processInbasketMediator = new P8ProcessInbasketsMediator (httpRequest, getResources(httpRequest), 
                                                                 httpRequest.getLocale());
        // Also stores the new mediator as the request attribute mediator.
        httpRequest.setAttribute("mediator", processInbasketMediator); //$NON-NLS-1$
        return processInbasketMediator;
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request,HttpServletResponse response)
    {
        // Accepts every request; parameter problems show up only while executeAction runs.
        return true;
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object data2Log, String method) 
    {
    }
}
