package com.ibm.ecm.extension;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Filter an HTTP request to allow a plug-in to inspect and potentially modify the request parameters.
 * Each filter is registered to filter one or more services.
 */
public abstract class PluginRequestFilter {

	/**
	 * Returns an array containing all service names that this request filter wants to filter.
	 * For example, "getProperty". The wildcard character "*" can be used to specify a service filter
	 * to filter all services. For example, "*".
	 * 
	 * @return An array containing all services the request filter wants to filter
	 */
	public abstract String[] getFilteredServices();

	/**
	 * Filter the request. The request backing the <i>params</i> is an HTTP request. 
	 * For example, you could inspect the <i>params</i> "desktop" parameter to see who is calling the service.
	 * <pre>
	 * JSONObject requestParams = params.getJSONObject();
	 * String desktop = (String)requestParams.get("desktop");
	 * </pre>
	 * A filter can modify the request params.
	 * For example, you could change the "myFirstPlugin.command" parameter.
	 * If a <tt>JSONObject</tt> is returned, a chain is aborted and the <tt>JSONObject</tt> response is returned.
	 * If the return value is <tt>null</tt>, the chain continues.
	 * If a filter throws an exception, the chain is aborted and the exceptional response is returned.
	 * 
	 * @param callbacks The plug-in service callbacks
	 * @param request The servlet request object
	 * @param params The request parameters
	 * @throws Exception If an error occurs while processing the request
	 * @return A response if the chain should be aborted; otherwise null
	 */
	public abstract JSONObject filter(PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONArtifact params) throws Exception;

}
