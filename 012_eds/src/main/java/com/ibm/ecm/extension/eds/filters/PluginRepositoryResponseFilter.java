/*
 * Response filter on /pluginRepository that picks the class and the mode for the response and
 * passes them to the shared FilterUtils update with action pluginRepository.
 */
package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the EDS values and settings to the attribute definitions that a plug-in repository returns, when EDS handles its class (initialExistingObject for an item, initialNewObject otherwise).
 */
public class PluginRepositoryResponseFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public PluginRepositoryResponseFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/pluginRepository"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		// The response's template_name wins over the request parameter. With neither present, the
		// response is left as it is.
		Object repositoryType = jsonResponse.get("template_name");
		if (repositoryType == null)
		{
			repositoryType = request.getParameter("template_name");
		}
		// docid decides the mode: present gives initialExistingObject with that id, and absent
		// gives initialNewObject with a null id.
		String objectId = request.getParameter("docid");
		if (repositoryType != null)
		{
			FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
					repositoryType.toString(), objectId, objectId != null ? "initialExistingObject" : "initialNewObject", "pluginRepository");
		}
	}

}
