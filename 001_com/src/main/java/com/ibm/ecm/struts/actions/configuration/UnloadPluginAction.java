/*
 * Unloads the server plugin named by the "plugin" request parameter. Unlike the update actions, it
 * requires the create right on the "plugins" topic rather than the modify right. Any exception
 * from PluginUtil.unloadPlugin is logged and reported as "plugin.load.error". The mediator, a
 * PluginsMediator also stored as the "mediator" request attribute, is written back as JSON on
 * every path.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.PluginsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class unloads a plugin from the server.
 * 
 */
public class UnloadPluginAction extends AbstractAdminConfigurationAction implements Constants, ParamConstants
{
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$
	"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " + //$NON-NLS-1$
	"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " + //$NON-NLS-1$
	"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " + //$NON-NLS-1$
	"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " + //$NON-NLS-1$
	"US Government Users Restricted Rights " + //$NON-NLS-1$
	"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
	"Contract with IBM Corporation"; //$NON-NLS-1$

    @Override
    public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        BaseMediator unloadPluginMediator = getMediator(request);

        // The id is read before the rights check but is used only after that check passes; this
        // method does not check it for null.
        String pluginId = request.getParameter("plugin");
        // Failing the create-right check returns the mediator as it stands without attempting the
        // unload.
        if(!checkCreateRight(request, unloadPluginMediator, "plugins"))
        {
            writeJSONMediator(request, response);
            Logger.logExit(this, methodName, request);
            return;
        }

        Logger.logInfo(this, methodName, request, "plugin id = " + pluginId);

        try
        {
            // unload a plugin
            PluginUtil.unloadPlugin(request, pluginId);
        }
        catch (Exception e)
        {
            Logger.logError(this, methodName, request, e);
            // The error is added to the mediator only; the request is not flagged as having errors
            // here.
            unloadPluginMediator.addError("plugin.load.error");
        }

        // write data back to client
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request){
	    PluginsMediator baseMediator = new PluginsMediator(request, getResources(request), request.getLocale());
	    request.setAttribute("mediator", baseMediator);
	    return baseMediator;
    } 
 
    /**
     * The empty override means this action does no logFDC work.
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
    {
    }

}
