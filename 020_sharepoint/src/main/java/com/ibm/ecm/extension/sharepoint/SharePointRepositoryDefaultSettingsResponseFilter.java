package com.ibm.ecm.extension.sharepoint;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

public class SharePointRepositoryDefaultSettingsResponseFilter extends PluginResponseFilter {
    /** 
     * Returns a list of IDs for all the service functions that this filter
     * should be invoked for.
     * 
     * @return This should return a list of IDs for the service functions that this filter
     * should be invoked for.  These IDs can be either the PluginService.getId() return
     * value or PluginService.getOverriddenService().
     */
    public String[] getFilteredServices() {
    	return new String[] { "/admin/configuration" };
    }
    
    /** 
     * The actual filter function that will be executed.  This is called 
     * immediately before the JSON object is streamed back to the client.
     * @param serverType The server type of the repository that this response
     * applies to.  This is based on the values returned in getServerTypes().
     * @param callbacks This is an instance of the PluginServiceCallbacks and allows you 
     * to perform certain operations from the IBM ECM server code.  The 
     * PluginServiceCallbacks.getResource allows for servlet re-dispatch, 
     * PluginServiceCallbacks.getLogger() to perform logging, and 
     * PluginServiceCallbacks.getRequest(String) to call a service, if applicable.
     * @param request This is the request object that was used to invoke the 
     * functionFilter.  This is referenced in case any of the headers, etc,
     * should be reviewed in the response filter.  The request object should 
     * not be used to send data back to the client.
     * @param response This is the JSON response that can be modified
     * before it is sent back to the client.
     * @throws Exception To indicate an error occurred.
     */
    public void filter(String serverType, PluginServiceCallbacks callbacks, 
		HttpServletRequest request, JSONObject response) throws Exception
    {
    	String id = request.getParameter("id");
    				
		//we will filter the admin\configuration request for SharePointRepositoryTypedefaultsettings settings
		//we will turn off teamspaces, entryTemplates
		if ( id.equalsIgnoreCase("sharePointRepositoryTypedefaultsettings")){
			JSONObject configurationJSON = (JSONObject) response.get("configuration");
			configurationJSON.put("teamspacesEnabled", false);
			configurationJSON.put("entryTemplatesEnabled", false);
		}
    }
}
