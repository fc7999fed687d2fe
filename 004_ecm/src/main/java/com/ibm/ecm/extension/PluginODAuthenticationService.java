package com.ibm.ecm.extension;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides a callback that the IBM FileNet Content Navigator application can use to authenticate the logged-in user against 
 * an IBM FileNet P8 domain for all existing IBM FileNet P8 repository connections in the IBM FileNet Content Navigator desktop.
 */
public abstract class PluginODAuthenticationService {

    /**
     * Returns the unique identifier for this service. 
     * For example: <tt><i>myPluginNS.myPluginId</i>.myPluginOdAuthenticateService</tt>.
     * 
     * @return The ID
     */
    public abstract String getId();

    /**
     * This method is responsible for servicing the authentication requests.
     * 
     * @param callbacks The plug-in service callbacks
     * @param request The servlet request object
     * @throws Exception If an error occurs while processing the request
     * @return A byte array, which is either an HTML page whose HTML is loaded into the popup window (if it is a page from the ICN code and not an actual external URL) 
     * or the actual response (if it is an external URL)
     */
    public abstract byte[] execute( final PluginServiceCallbacks callbacks, HttpServletRequest request ) throws Exception;

}
