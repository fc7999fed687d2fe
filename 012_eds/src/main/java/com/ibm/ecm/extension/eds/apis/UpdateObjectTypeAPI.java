/*
 * Exposes the EDS update-object-type call as the plugin API with id updateObjectType. execute
 * reads six positional arguments, asks edsInvocation whether repositoryType is handled, and only
 * then merges the request-derived client context with any caller-supplied context and returns the
 * JSONArray from invokeUpdateObjectTypeAPI; otherwise it returns null.
 */
package com.ibm.ecm.extension.eds.apis;

import com.ibm.ecm.extension.PluginAPI;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.ecm.extension.eds.filters.FilterUtils;
import com.ibm.json.java.JSONArray;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UpdateObjectTypeAPI extends PluginAPI
{
	/**
	 * Set by the constructor and dereferenced on every execute call, so it must be non-null.
	 */
	EDSInvocation edsInvocation = null;
	/**
	 * Constructor
	 */
	public UpdateObjectTypeAPI(EDSInvocation edsInvocation)
	{
		this.edsInvocation = edsInvocation;
	}
	
	@Override
	public String getId()
	{
		return "updateObjectType"; //$NON-NLS-1$
	}
	
	@Override
	public Object execute(PluginServiceCallbacks callbacks, HttpServletRequest request, Object[] args)
		throws Exception
	{
		// Arguments are positional: repositoryId, repositoryType, objectId, mode, properties map,
		// client context map. Fewer than six elements or other types fail with an exception before
		// any EDS call; args[5] may be null.
		String repositoryId = (String)args[0];
		String repositoryType = (String)args[1];
		String objectId = (String)args[2];
		String mode = (String)args[3];
		@SuppressWarnings("unchecked")
		Map<String, Object> properties = (Map<String, Object>) args[4];
		@SuppressWarnings("unchecked")
		Map<String, String> clientContext = (Map<String, String>) args[5];
		
		if(edsInvocation.isHandlingContentClass(request, repositoryType, callbacks))
		{
			Map<String, String> context = FilterUtils.getClientContext(callbacks, request);
			if(clientContext != null)
			{
				// Caller entries are applied last, so they replace request-derived values on the
				// same key.
				context.putAll(clientContext);
			}
			JSONArray edsProperties = edsInvocation.invokeUpdateObjectTypeAPI(request, repositoryId, repositoryType, objectId, mode, properties, context);
			return edsProperties;
		}
		return null;
	}

	
}
