package com.ibm.ecm.extension;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides configuration items for API plug-ins.
 *
 */
public abstract class PluginAPI {

    /**
     * Returns the unique identifier of this API.
     * 
     * @return the API Id
     */
    public abstract String getId();

    /**
     * Calls the Plugin API.
     * 
     * @param services
     *            the plug-in service callbacks
     * @param request
     *            Contains the request from the client
     * @param params
     *            Passes some parameters for the API
     * 
     * @return The result object of the call
     * @throws Exception
     */
    public abstract Object execute(PluginServiceCallbacks services,
            HttpServletRequest request, Object[] params) throws Exception;
}
