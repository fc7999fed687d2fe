package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginRequestFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * When a work item is moved from a queue to a user's in-basket (a queue referral), the external
 * data identifier that EDS kept for the previous work step is dropped from the session, so the
 * step processor of the referred item starts with its own EDS data.
 */
public class UpdateStepProcessRequestFilter extends PluginRequestFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public UpdateStepProcessRequestFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/moveToInbox"};
	}

	@Override
	public JSONObject filter(PluginServiceCallbacks callbacks,
			HttpServletRequest httpRequest, JSONArtifact json) 
				throws Exception 
	{
		httpRequest.getSession().removeAttribute("externalDataIdentifier");
		// the request itself goes on unchanged
		return null;
	}

}
