/*
 * Response filter on openSearchTemplate for the three server types. It hands a search template's
 * response to the shared FilterUtils update with action search and no object id, because a
 * template describes criteria and not a stored object.
 */
package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the EDS choice lists and settings to the criteria of a search template, for its content class (mode initialNewObject).
 */
public class OpenSearchTemplateFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public OpenSearchTemplateFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/openSearchTemplate","/cm/openSearchTemplate","/cmis/openSearchTemplate"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		Object repositoryType = jsonResponse.get("template_name");
		// Without template_name in the response, the response is left untouched. Unlike the item
		// filter, there is no fallback to the request parameter.
		if (repositoryType != null)
		{
			FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
					repositoryType.toString(), null, "initialNewObject", "search");
		}
	}

}
