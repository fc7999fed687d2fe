/*
 * Request filter on /pluginRepository that checks the shape of the request, asks EDS whether it
 * handles the class, sends the criterias through invokeUpdateObjectType and writes the answer back
 * into them. A null return lets the original request go on, and a returned JSONObject carries the
 * validation or EDS errors.
 */
package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginRequestFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSException;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.ecm.extension.eds.model.EDSProperty;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs EDS validation and defaulting on the properties a plug-in repository action saves
 * ("criterias" of the first entry of the body), when EDS handles the class named by
 * "template_name": finalExistingObject for an item given by "docid", finalNewObject otherwise.
 */
public class PluginRepositoryRequestFilter extends PluginRequestFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public PluginRepositoryRequestFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/pluginRepository"};
	}

	@Override
	public JSONObject filter(PluginServiceCallbacks callbacks,
			HttpServletRequest httpRequest, JSONArtifact json) 
				throws Exception 
	{
		String repositoryType = httpRequest.getParameter("template_name");
		// Any other body, such as a JSON object or an empty array, or a missing template_name
		// leaves the request unchanged.
		if (!(json instanceof JSONArray) || ((JSONArray) json).isEmpty() || repositoryType == null)
		{
			return null;
		}
		Object first = ((JSONArray) json).get(0);
		if (!(first instanceof JSONObject) || ((JSONObject) first).get("criterias") == null)
		{
			return null;
		}
		try
		{
			// This check sits inside the try, so an EDSException from the lookup also becomes an
			// error response.
			if (!edsInvocation.isHandlingContentClass(httpRequest, repositoryType, callbacks))
			{
				return null;
			}
			String objectId = httpRequest.getParameter("docid");
			// A docid parameter marks an existing object. For example, docid={D1} gives
			// finalExistingObject with objectId {D1}, and without it the save is treated as a new
			// object.
			String mode = objectId != null ? "finalExistingObject" : "finalNewObject";
			JSONArray jsonProperties = (JSONArray) ((JSONObject) first).get("criterias");

			Map<String, Object> properties = FilterUtils.getEDSPropertiesFromJSONProperties(jsonProperties);
			Map<String, String> clientContext = FilterUtils.getClientContext(callbacks, httpRequest);
			clientContext.put("action", "pluginRepository");

			EDSProperty[] edsProperties = edsInvocation.invokeUpdateObjectType(httpRequest, httpRequest.getParameter("repositoryId"),
					repositoryType, objectId, mode, properties, clientContext);
			// When the update reports false, null lets the request go on with the criterias as
			// they now stand. Otherwise a validation-error response is built from the EDS answer
			// and the criterias.
			if (!FilterUtils.updateJSONPropertiesWithEDSProperties(edsProperties, jsonProperties))
			{
				return null;
			}
			return FilterUtils.generateValidationErrorResponse(httpRequest, edsProperties, jsonProperties);
		}
		catch (EDSException e)
		{
			return FilterUtils.generateErrorResponse(httpRequest, e);
		}
	}

}
