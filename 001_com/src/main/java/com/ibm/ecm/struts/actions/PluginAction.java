package com.ibm.ecm.struts.actions;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchRpcMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.PluginUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The action used for all plugin-related requests. This action will try to
 * find the plugin object specified on the request and invoke it to handle the
 * request. If an error occurs while trying to find the plugin, it will be
 * logged but no plugin response will be reported back to the client.
 */
public class PluginAction extends BaseAction
{

    private static final String COPYRIGHT = "Licensed Materials - Property of ExampleCo ExampleCo DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) ExampleCo DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) ExampleCo DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright ExampleCo Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corporation"; //$NON-NLS-1$

    /**
     * This action builds no mediator; the plugin service or the resource copy below writes the
     * response directly.
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        return null;
    }

    @Override
    public void executeBaseAction(HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        String methodName = "executeBaseAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        // get the plugin id and plugin object based on that id form the
        // request
        String pluginId = request.getParameter("plugin"); //$NON-NLS-1$
        // An unknown or absent plugin id gives null. That case is only logged, so the client gets
        // no body from this action.
        Plugin plugin = PluginUtil.getPlugin(request, pluginId);

        if (plugin == null)
        { // if no plugin is found
            Logger
                .logError(
                    this,
                    methodName,
                    request,
                    "Invalid plugin id: " //$NON-NLS-1$
                        + pluginId
                        + ".  This is likely a logic error in the plugin itself."); //$NON-NLS-1$
        }
        else
        {
            // invoke the plugin
            String actionId = request.getParameter("action"); //$NON-NLS-1$

            // the default response is plain/text
            response.setContentType("text/plain"); //$NON-NLS-1$

            // Only "getResource" serves static files. Any other action id, including a missing one
            // (equals(null) is false), goes to the plugin service.
            if ("getResource".equals(actionId)) //$NON-NLS-1$
            { // if static resource is requested, return it
                // get the resource from the request
                String resourceId = request.getParameter("resource"); //$NON-NLS-1$
                // Without a resource parameter nothing is written and nothing is logged.
                if (resourceId != null)
                {
                    // the resource id is the relative path to the resource
                    // starting from inside the root of the plugin but without
                    // the WebContent directory. So we need to include the web
                    // context directory before looking for the resource
                    String packageName = plugin.getClass().getPackage()
                        .getName();
                    // Example: package "a.b" and resource "img/x.png" give
                    // "a/b/WebContent/img/x.png", which gets a leading "/" below.
                    if (packageName != null)
                    {
                        // convert '.' to '/' in the package name
                        int p = packageName.indexOf('.');
                        // Replaces one '.' per pass until none remain, with the same result as
                        // replace('.', '/').
                        while (p >= 0)
                        {
                            packageName = packageName.substring(0, p) + "/" //$NON-NLS-1$
                                + packageName.substring(p + 1);
                            p = packageName.indexOf('.');

                        }
                        // add the resource web context
                        resourceId = packageName + "/WebContent/" + resourceId; //$NON-NLS-1$
                    }

                    // add "/" to the resource id to reference from the root of
                    // the plugin.
                    resourceId = "/" + resourceId; //$NON-NLS-1$

                    // get the resource

                    URL resourceURL = null;
                    // Any ".." segment, split on '/' or '\', means no lookup is made. The URL
                    // stays null and the request ends in the missing-resource log.
                    if (!containsParentSegment(resourceId))
                    {
                        resourceURL = plugin.getClass().getResource(resourceId);
                    }
                    InputStream resourceStream = null;
                    if (resourceURL != null)
                    {
                        URLConnection resourceConnection = resourceURL
                            .openConnection();

                        // Don't use a cached connection so that each request
                        // reads the resource from a fresh stream.
                        resourceConnection.setUseCaches(false);

                        resourceStream = resourceConnection
                            .getInputStream();
                    }
                    // A null stream means the resource was not found. The suffix checks below
                    // ignore case, and the first match wins. Unlisted suffixes go to MimeTypeUtil,
                    // and if that gives nothing the text/plain default set earlier stays.
                    if (resourceStream != null)
                    {
                        // if the resource exists, determine the mime type and
                        // copy the resource's content to the response
                        if (resourceId.toLowerCase().endsWith("html"))
                        { //$NON-NLS-1$
                            response.setContentType("text/html"); //$NON-NLS-1$
                        }
                        else if (resourceId.toLowerCase().endsWith(".xml"))
                        { //$NON-NLS-1$
                            response.setContentType("text/xml"); //$NON-NLS-1$
                        }
                        else if (resourceId.toLowerCase().endsWith(".css"))
                        { //$NON-NLS-1$
                            response.setContentType("text/css"); //$NON-NLS-1$
                        }
                        else if (resourceId.toLowerCase().endsWith(".js"))
                        { //$NON-NLS-1$
                            response.setContentType("text/javascript"); //$NON-NLS-1$
                        }
                        else if (resourceId.toLowerCase().endsWith(".json"))
                        { //$NON-NLS-1$
                            response.setContentType("text/json"); //$NON-NLS-1$
                        }
                        else if (resourceId.toLowerCase().endsWith(".gif"))
                        { //$NON-NLS-1$
                            response.setContentType("image/gif"); //$NON-NLS-1$
                        }
                        else if (resourceId.toLowerCase().endsWith(".jpg") || //$NON-NLS-1$
                            resourceId.toLowerCase().endsWith(".jpeg"))
                        { //$NON-NLS-1$
                            response.setContentType("image/jpeg"); //$NON-NLS-1$
                        }
                        else if (resourceId.toLowerCase().endsWith(".png"))
                        { //$NON-NLS-1$
                            response.setContentType("image/png"); //$NON-NLS-1$
                        }
                        else if (resourceId.toLowerCase().endsWith(".zip"))
                        { //$NON-NLS-1$
                            response.setContentType("application/zip"); //$NON-NLS-1$
                        }
                        else
                        {
                            // get the mime type based on the extension
                            // found in the resource id
                            int beginIndex = resourceId.lastIndexOf(".");
                            // resourceId always starts with "/", so a dot is never at index 0.
                            // This test only rules out ids with no dot (-1).
                            if (beginIndex > 0)
                            {
                                // The extension keeps its leading dot, e.g. ".svg".
                                String extension = resourceId
                                    .substring(beginIndex);
                                if (extension != null && extension.length() > 0)
                                {
                                    // get the mime type for the extension
                                    String contentType = MimeTypeUtil
                                        .getMimeType(extension);
                                    // A null or empty mime type leaves text/plain in place.
                                    if (contentType != null
                                        && contentType.length() > 0)
                                    {
                                        response.setContentType(contentType);
                                    }
                                }
                            }
                        }

                        // Copies in 4096-byte chunks. read(byte[]) on a non-empty buffer returns
                        // -1 at the end and otherwise at least one byte, so the loop ends at end
                        // of stream.
                        try
                        {
                        OutputStream responseStream = response
                            .getOutputStream();
                        byte[] buf = new byte[4096];
                        int len = resourceStream.read(buf);
                        while (len > 0)
                        {
                            responseStream.write(buf, 0, len);
                            len = resourceStream.read(buf);
                        }
                        }
                        finally
                        {
                        // Only the resource stream is closed here; the response stream is left to
                        // the container.
                        resourceStream.close();
                        }
                    }
                    else
                    {
                        // The client gets an empty text/plain body with the status unchanged.
                        Logger.logError(this, methodName, request,
                            "Missing resource " + resourceId + ".  This is likely a logic error in the plugin."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            else
            {

                // Monitoring
                StringBuilder pluginActionName = new StringBuilder("/");
                // Example counter name: "/" + PCH_PLUGINS + "/myPlugin/getData". A missing id
                // appears as "null".
                pluginActionName.append(PCHCounters.PCH_PLUGINS);
                pluginActionName.append("/");
                pluginActionName.append(pluginId);
                pluginActionName.append("/");
                pluginActionName.append(actionId);
                MonitoringCounter counter = new PchRpcMonitoringCounter(
                    pluginActionName.toString());
                // Start monitoring data
                counter.start();
                try
                {

                // The upload form is exposed under its class name so the plugin service can fetch
                // it from the request by that key.
                if (getActionForm() != null
                    && getActionForm() instanceof FileUploadActionForm)
                {
                    request.setAttribute(FileUploadActionForm.class.getName(),
                        getActionForm());
                }

                // if there are request filters for this action, invoke them
                // with the JSON request

                if (PluginUtil.requestFilterExists(request, actionId))
                {
                    // getJSONRequest is called only when a filter exists for this action. Filters
                    // run before the service.
                    PluginUtil.invokeRequestFilters(request, actionId,
                        getJSONRequest(request));
                }

                // If invokeService throws, the exception leaves this method after counter.stop
                // runs.
                PluginUtil.invokeService(plugin, actionId, request, response);
                }
                finally
                {
                // stop counting
                counter.stop();
                }

            }
        }
        Logger.logExit(this, methodName, request);
    }

    /**
     * Example: "a/../b" and "a\..\b" are true; "a..b" and "a/..b" are false. An empty path splits
     * to one empty segment and gives false.
     */
    private static boolean containsParentSegment(String path)
    {
        for (String segment : path.split("[/\\\\]")) //$NON-NLS-1$
        {
            if ("..".equals(segment)) //$NON-NLS-1$
            {
                return true;
            }
        }
        return false;
    }

    /**
     * No extra validation; every request is accepted.
     */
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
        // The plugin is asked only when the base check already says secure. Its answer then
        // replaces the base result and may turn it off.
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
                // With no plugin or no action id, the base result stays.
                if (plugin != null)
                {
                    String actionId = request.getParameter("action"); //$NON-NLS-1$
                    if (actionId != null)
                    {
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
                // A failure in the lookup or the plugin check keeps the base result, which is true
                // here.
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

}
