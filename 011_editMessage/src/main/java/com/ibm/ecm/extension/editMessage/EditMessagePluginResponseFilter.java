/*
 * Filters responses from the /p8/addItem service, which its note ties to adding a document, by
 * calling loadConfiguration on the callbacks.
 */
package com.ibm.ecm.extension.editMessage;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

public class EditMessagePluginResponseFilter extends PluginResponseFilter {

	public EditMessagePluginResponseFilter() {
	}
	
	@Override
	public String[] getFilteredServices() {
		return new String[] {
				"/p8/addItem", // When a new document is added to the repository
		};
	}

	@Override
	public void filter(String serverType,
			PluginServiceCallbacks callbacks,
			HttpServletRequest request,
			JSONObject jsonResponse) throws Exception {

		// The serverType, request and jsonResponse arguments are not read, so the response passes
		// through unchanged.
		callbacks.loadConfiguration();		

	}
}
