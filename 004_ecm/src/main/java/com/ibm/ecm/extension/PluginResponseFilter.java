/*
 * Abstract base for a filter that lists the services whose JSON responses it handles and edits
 * each such response in filter.
 */
package com.ibm.ecm.extension;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class PluginResponseFilter {
	public abstract String[] getFilteredServices();
	
	public abstract void filter(String service, PluginServiceCallbacks callbackService, HttpServletRequest request, JSONObject response) throws Exception;
	
	public PluginServletResponseWrapper wrapResponse(PluginServiceCallbacks callbackService,
			HttpServletRequest request, HttpServletResponse response, JSONArtifact responseObj) throws Exception {
		// Returns null by default; a subclass may override this to supply a wrapper.
		return null;
	}
}
