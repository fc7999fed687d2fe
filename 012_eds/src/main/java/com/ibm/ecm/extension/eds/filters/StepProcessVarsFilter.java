package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Merges the EDS values and settings into the process variables of a work item opened in the step processor, keyed by work class, sheet and step (mode initialExistingObject).
 */
public class StepProcessVarsFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public StepProcessVarsFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/getStepParameters"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		Object wobNum = jsonResponse.get("wobNum");
		FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
				FilterUtils.getWorkflowRepositoryType(jsonResponse), wobNum != null ? wobNum.toString() : null,
				"initialExistingObject", "openWorkItem");
	}

}
