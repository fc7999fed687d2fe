package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Updates the attribute definitions returned after a property with dependent properties changed (add, edit, search and launch forms) with the EDS values and settings (mode inProgressChanges).
 */
public class UpdateAttributeDefsFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public UpdateAttributeDefsFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/getDependentAttributeInfo","/cm/getDependentAttributeInfo","/cmis/getDependentAttributeInfo"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
				request.getParameter("template_name"), request.getParameter("docid"), "inProgressChanges", "updateAttributes");
	}

}
