package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the EDS values, choice lists and settings to the attribute definitions of a content class opened for a new item (mode initialNewObject).
 */
public class OpenContentClassFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public OpenContentClassFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/openContentClass","/cm/openContentClass","/cmis/openContentClass"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
				request.getParameter("template_name"), null, "initialNewObject", "openContentClass");
	}

}
