package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the EDS values, choice lists and settings to the parameters of the launch step of a workflow, keyed by work class, sheet and step (mode initialNewObject).
 */
public class OpenProcessorFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public OpenProcessorFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/getLaunchParameters"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
				FilterUtils.getWorkflowRepositoryType(jsonResponse), null, "initialNewObject", "launchWorkflow");
	}

}
