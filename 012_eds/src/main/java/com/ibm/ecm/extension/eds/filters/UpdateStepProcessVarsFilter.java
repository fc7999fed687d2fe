package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Merges the EDS values and settings into the variables and response of a work item of a CM process, keyed by process and step (mode initialExistingObject).
 */
public class UpdateStepProcessVarsFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public UpdateStepProcessVarsFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/cm/getStepParameters"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		if (jsonResponse.get("process_name") != null)
		{
			String repositoryType = (jsonResponse.get("process_name") + "." + jsonResponse.get("processStep")).replace(' ', '_'); //$NON-NLS-1$
			Object docId = jsonResponse.get("docId");
			FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
					repositoryType, docId != null ? docId.toString() : null, "initialExistingObject", "openWorkItem");
		}
	}

}
