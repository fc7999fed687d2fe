package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Updates the workflow parameters the client posted back after a change (the service returns them as posted) with the EDS values and settings for the step (mode inProgressChanges).
 */
public class UpdateParameterDefsFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public UpdateParameterDefsFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/getDependentParameters"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
				FilterUtils.getWorkflowRepositoryType(jsonResponse), request.getParameter("wob_num"), "inProgressChanges", "updateParameters");
	}

}
