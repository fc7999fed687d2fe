/*
 * Response filter on the openItem service of the P8, CM and CMIS servers. For each opened item it
 * passes the response, the item's class and its docid to
 * FilterUtils.updateJSONResponseWithEDSProperties with action openItem, which works the EDS data
 * into that response.
 */
package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the EDS values, choice lists and settings to the properties of an existing item that is opened (mode initialExistingObject).
 */
public class OpenItemFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public OpenItemFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/openItem","/cm/openItem","/cmis/openItem"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		// The class comes from the response first and falls back to the template_name request
		// parameter. For example, a response without template_name, for a request with
		// template_name=Invoice, uses Invoice.
		Object repositoryType = jsonResponse.get("template_name");
		FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
				repositoryType != null ? repositoryType.toString() : request.getParameter("template_name"),
				request.getParameter("docid"), "initialExistingObject", "openItem");
	}

}
