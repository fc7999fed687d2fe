/*
 * Routes a plugin repository request. It reads the repository type, repository id and action
 * parameters and looks the type up among the plugin repository types known for the request. When
 * the type is found, it hands the request and response to PluginRepositoryUtil.performAction; an
 * unknown type is only logged. The secure-service check defers to the plugin named by the plugin
 * and action parameters. Posted JSON arrives through the json_post form parameter rather than the
 * request body.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginRepositoryUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginRepositoryAction extends BaseAction
{

    private static final String COPYRIGHT = "Licensed Materials - Property of ExampleCo ExampleCo DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) ExampleCo DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) ExampleCo DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright ExampleCo Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corporation"; //$NON-NLS-1$

    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // No mediator is created for this action; the request and response are passed straight to
        // PluginRepositoryUtil.performAction instead.
        return null;
    }

    @Override
    public void executeBaseAction(HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {

        String methodName = "executeBaseAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        String repositoryType = request.getParameter("repositoryType"); //$NON-NLS-1$
        // The id comes from the respositoryId parameter exactly as written here; a client sending
        // any other name gets null, which is passed on to performAction unchanged.
        String repositoryId = request.getParameter("respositoryId"); //$NON-NLS-1$
        String action = request.getParameter("action"); //$NON-NLS-1$

        // Looks up the type by the repositoryType value among the types registered for this
        // request; a value with no registered type gives null and selects the error branch.
        PluginRepositoryType pluginRepositoryType = PluginUtil
            .getPluginRepositoryTypes(request).get(repositoryType);

        if (pluginRepositoryType == null)
        {
            // This method writes nothing to the response on this path; the bad type shows only in
            // the server log.
            Logger
                .logError(
                    this,
                    methodName,
                    request,
                    "Invalid plugin repository type: " //$NON-NLS-1$
                        + repositoryType
                        + ".  This is likely a logic error in the plugin itself."); //$NON-NLS-1$ 
        }
        else
        {
            PluginRepositoryUtil.performAction(request, response,
                repositoryType, repositoryId, action);
        }
        Logger.logExit(this, methodName, request);

    }

    @Override
    protected boolean validateRequest(HttpServletRequest request,
        HttpServletResponse response)
    {
        return true;
    }

    @Override
    protected void logFDC(HttpServletRequest request,
        HttpServletResponse response, Object params, String methodName)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.ecm.struts.actions.BaseAction#isSecureServiceEnabled(javax.servlet
     * .http.HttpServletRequest)
     */
    @Override
    public boolean isSecureServiceEnabled(HttpServletRequest request)
    {
        String methodName = "isSecureService"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        // The plugin is consulted only when the base class reports true, so the plugin can confirm
        // or clear the flag but never turn a false base result into true.
        boolean isSecureService = super.isSecureServiceEnabled(request);

        if (isSecureService)
        {
            // check to see if the service is marked as secure in the plugin.

            // get the plugin id and plugin object based on that id form the
            // request
            String pluginId = request.getParameter("plugin"); //$NON-NLS-1$
            try
            {
                Plugin plugin = PluginUtil.getPlugin(request, pluginId);
                if (plugin != null)
                {
                    String actionId = request.getParameter("action"); //$NON-NLS-1$
                    if (actionId != null)
                    {
                        // With both a plugin and an action present, the plugin's answer replaces
                        // the base result; a missing plugin or a missing action parameter leaves
                        // the result true.
                        isSecureService = PluginUtil.isSecureService(plugin,
                            actionId, request);

                        Logger.logDebug(
                            this,
                            methodName,
                            request,
                            "Secure service enabled on plugin: pluginId = " + pluginId + ", " + Boolean.toString(isSecureService)); //$NON-NLS-1$
                    }
                }
            }
            catch (Exception e)
            {
                // If the plugin lookup or its secure-service check throws, the exception is logged
                // and swallowed, and the base result, which is true on this path, is returned.
                Logger.logError(
                    this,
                    methodName,
                    request,
                    "Invalid plugin id: " //$NON-NLS-1$
                        + pluginId
                        + ".  This is likely a logic error in the plugin itself."); //$NON-NLS-1$
            }

        }
        Logger.logExit(this, methodName, request);
        return isSecureService;
    }

    @Override
    public void readJSONRequest(HttpServletRequest request) throws IOException
    {
        // When json_post is absent, the attribute is left unset; when it is present, a parse
        // failure propagates out of this method.
        String strJsonFormData = request.getParameter("json_post");

        if (strJsonFormData != null)
        {
            JSONArtifact json = JSON.parse(strJsonFormData);
            request.setAttribute("json_post", json);
        }
    }

}
