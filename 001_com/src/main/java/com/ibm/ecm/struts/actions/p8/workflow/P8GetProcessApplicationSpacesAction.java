/*
 * Lists the application space names of a workflow system and returns them as JSON through a
 * P8ProcessApplicationSpacesMediator. executeAction opens a workflow session on the request's
 * connection, choosing a connection point session when mode is admin, and stores the session, the
 * names, the mode and the repository id on the mediator. It then adds a success message whose
 * count comes from the desktop configuration when that defines application space labels. Failures
 * inside the try are logged and added as errors, and the response is written after the try whether
 * or not it failed.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8ProcessApplicationSpacesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves a list of application spaces from a repository.
 */
public class P8GetProcessApplicationSpacesAction extends P8BaseAction
{

    @Override
    protected void executeAction(final HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId); //$NON-NLS-1$

        String mode = request.getParameter("mode"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "mode = " + mode); //$NON-NLS-1$

        P8ProcessApplicationSpacesMediator applicationSpacesMediator = (P8ProcessApplicationSpacesMediator)getMediator(request);

        try
        {
            P8Connection p8Connection = getConnection(request);
            // Holds the connection's monitor while the session is obtained and queried, so other
            // code synchronizing on the same P8Connection object waits.
            synchronized (p8Connection)
            {

                // Strip the admin suffix from the repository id.
                if (repositoryId.contains("_CIWEBADMIN")) { //$NON-NLS-1$
                    // The _CIWEBADMIN marker is removed wherever it appears, so repo_CIWEBADMIN
                    // becomes repo; a missing repositoryId makes the contains check throw, which
                    // the generic catch reports as a general error.
                    repositoryId = repositoryId.replace("_CIWEBADMIN", ""); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // mode is compared case-insensitively, so Admin or ADMIN also select the
                // connection point session; a missing mode uses the ordinary session.
                VWSession vwSession = null;
                // Admin mode uses a connection point session.
                if (mode!=null && mode.equalsIgnoreCase("admin")) { //$NON-NLS-1$
                    vwSession = P8Workflow.getConnectionPointVWSession(p8Connection, request);
                } else{
                    vwSession = P8Workflow.getVWSession(p8Connection, request);
                }
                applicationSpacesMediator.setVWSession(vwSession);

                // Now, get the application space names.
                String[] appSpaceNames = vwSession.fetchAppSpaceNames(true);

                applicationSpacesMediator.setApplicationSpaceNames(appSpaceNames);

                // Save the mode and repositoryId also.
                if (mode != null)
                    applicationSpacesMediator.setMode(mode);

                // The mediator receives the stripped repository id, not the raw parameter.
                applicationSpacesMediator.setRepositoryId(repositoryId);

                // Report the number of configured application space labels, if any, otherwise the number of names fetched.
                DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
                Collection<InterfaceTextConfig> appSpaceList = desktopConfig.getApplicationSpaceLabelsList("navigator"); //$NON-NLS-1$
                // Example: with three navigator labels configured and five names fetched the
                // message count is 3; with no labels, or an empty list, it is 5.
                if ((appSpaceList != null) && (appSpaceList.size() > 0)) {
                    applicationSpacesMediator.addMessage("process.appspaces.retrieve.successful", appSpaceList.size()); //$NON-NLS-1$            	
                } else {
                    applicationSpacesMediator.addMessage("process.appspaces.retrieve.successful", appSpaceNames.length); //$NON-NLS-1$
                }
            }
        } catch (VWException vwexc) {
            // Both catch blocks log the exception and report its localized message under the same
            // general error key.
            Logger.logError(this, methodName, request, vwexc);
            applicationSpacesMediator.addError("error.exception.general", vwexc.getLocalizedMessage());
        } catch (Exception e) {
            Logger.logError(this, methodName, request, e);
            applicationSpacesMediator.addError("error.exception.general", e.getLocalizedMessage());
        }
        // Serialize the result to the UI
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest httpRequest) 
    {
        P8ProcessApplicationSpacesMediator applicationSpacesMediator = new P8ProcessApplicationSpacesMediator (httpRequest, getResources(httpRequest), 
                httpRequest.getLocale());
        httpRequest.setAttribute("mediator", applicationSpacesMediator); //$NON-NLS-1$
        return applicationSpacesMediator;
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request,HttpServletResponse response)
    {
        // Accepts every request, so missing parameters surface only while executeAction runs.
        return true;
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object data2Log, String method) 
    {
    }
}
