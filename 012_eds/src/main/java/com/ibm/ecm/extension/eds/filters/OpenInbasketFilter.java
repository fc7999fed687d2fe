package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the EDS choice lists and settings to the filter criteria of an in-basket (work list), keyed by application space, role and in-basket (mode initialNewObject).
 */
public class OpenInbasketFilter extends PluginResponseFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public OpenInbasketFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/getFilterCriteria"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse) 
				throws Exception 
	{
		if (jsonResponse.get("inbasket_name") != null)
		{
			String repositoryType = (jsonResponse.get("appspace_name") + "." + jsonResponse.get("processrole_name") + "." + jsonResponse.get("inbasket_name")).replace(' ', '_'); //$NON-NLS-1$ //$NON-NLS-2$
			FilterUtils.updateJSONResponseWithEDSProperties(edsInvocation, callbacks, request, jsonResponse,
					repositoryType, null, "initialNewObject", "openInbasket");
		}
	}

}
