/*
 * Intercepts editAttributes requests for the p8, cm and cmis services. If EDS handles the
 * template_name class, the filter collects the body's criterias and childComponentValues into a
 * property map. It sends that map for the docid object through invokeUpdateObjectType, in mode
 * finalExistingObject with the action editAttributes. A null return lets the edit proceed, and a
 * reported validation error returns a validation response. An EDSException becomes an error
 * response.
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

public class EditAttributesFilter extends PluginRequestFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public EditAttributesFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		// The filter applies to each of these three service paths.
		return new String[]{"/p8/editAttributes","/cm/editAttributes","/cmis/editAttributes"};
	}

    @SuppressWarnings("unchecked")
	@Override
	public JSONObject filter(PluginServiceCallbacks callbacks,
			HttpServletRequest httpRequest, JSONArtifact json) 
				throws Exception 
	{
	    try{
	    	// Check that the Content Class represented by the user context is handled by EDS
	    	if(!edsInvocation.isHandlingContentClass(httpRequest, httpRequest.getParameter("template_name"), callbacks))
	    	{
	    		return null;
	    	}

	    	// The edited object already exists, so its docid goes to EDS together with mode
	    	// finalExistingObject.
	    	String objectId = httpRequest.getParameter("docid");
	    	String repositoryId = httpRequest.getParameter("repositoryId");
	    	String repositoryType = httpRequest.getParameter("template_name");
	    	
	    	String mode = "finalExistingObject";
	    	
			// The body is required here: json must be a non-empty JSONArray whose first element is
			// a JSONObject; a null or differently shaped body throws an exception that is not
			// caught.
			JSONObject jsonRequestObject = (JSONObject)(((JSONArray)json).get(0));
			JSONArray jsonProperties = (JSONArray)jsonRequestObject.get("criterias");
			JSONArray jsonChildComponents = (JSONArray)jsonRequestObject.get("childComponentValues");

			Map<String,Object> properties = FilterUtils.getEDSPropertiesFromJSONProperties(jsonProperties, jsonChildComponents);
	    	Map<String,String> clientContext = FilterUtils.getClientContext(callbacks, httpRequest);
	    	// put replaces any action value produced by getClientContext.
	    	clientContext.put("action", "editAttributes");

	        // Invoke the updateObjectType API to perform cross attribute validation and to query EDS for values
	    	// for attributes that are defaulted
	    	EDSProperty[] edsProperties = edsInvocation.invokeUpdateObjectType(httpRequest, repositoryId, repositoryType, objectId, mode, properties, clientContext);

	    	// See if any changes need to be made to the JSON properties
	    	boolean validationErrors = FilterUtils.updateJSONPropertiesWithEDSProperties(edsProperties, jsonProperties,jsonChildComponents);

	    	// A false result means no validation errors were reported, so editAttributes proceeds
	    	// with the request's arrays.
	    	if(!validationErrors) {
	    		return null;
	    	}
	    	// Reached only when errors are reported; the edit service is not called.
	    	return FilterUtils.generateValidationErrorResponse(httpRequest, edsProperties, jsonProperties);	    		
	    } catch (EDSException e) {
	    	// Only EDSException is converted; other exceptions propagate to the caller of filter.
	    	return FilterUtils.generateErrorResponse(httpRequest, e);
	    }
	}

}
