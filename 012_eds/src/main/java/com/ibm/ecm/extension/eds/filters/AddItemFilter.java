/*
 * Intercepts addItem requests for the p8, cm and cmis services. When the class named by
 * template_name is handled by EDS, the request's criterias and childComponentValues become a
 * property map. That map is sent through invokeUpdateObjectType in mode finalNewObject, with the
 * action addItem. A null return passes the request on to the add service. If the EDS result
 * reports validation errors, a validation error response is returned instead. An EDSException
 * becomes an error response; other exceptions leave filter.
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

public class AddItemFilter extends PluginRequestFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public AddItemFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		// The filter runs for each of these three service paths.
		return new String [] {"/p8/addItem","/cm/addItem","/cmis/addItem"};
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
	    	
	    	String repositoryId = httpRequest.getParameter("repositoryId");
	    	String repositoryType = httpRequest.getParameter("template_name");
	    	// No object id exists yet for an item being added, which matches the finalNewObject
	    	// mode.
	    	String objectId = null;
	    	
	    	String mode = "finalNewObject";
	    	
			// json must be a non-empty JSONArray whose first element is a JSONObject carrying
			// criterias and childComponentValues; otherwise a cast or index exception escapes,
			// since only EDSException is caught.
			JSONObject jsonRequestObject = (JSONObject)(((JSONArray)json).get(0));
			
			JSONArray jsonProperties = (JSONArray)jsonRequestObject.get("criterias");
			JSONArray jsonChildComponents = (JSONArray)jsonRequestObject.get("childComponentValues");

			Map<String,Object> properties = FilterUtils.getEDSPropertiesFromJSONProperties(jsonProperties, jsonChildComponents);
	    	Map<String,String> clientContext = FilterUtils.getClientContext(callbacks, httpRequest);
	    	// put replaces any action value that getClientContext produced.
	    	clientContext.put("action", "addItem");

	        // Invoke the updateObjectType API to perform cross attribute validation and to query EDS for values
	        // for attributes that are defaulted
	    	EDSProperty[] edsProperties = edsInvocation.invokeUpdateObjectType(httpRequest, repositoryId, repositoryType, objectId, mode, properties, clientContext);
	    	
	    	// See if any changes need to be made to the JSON properties
	    	boolean validationErrors = FilterUtils.updateJSONPropertiesWithEDSProperties(edsProperties, jsonProperties,jsonChildComponents);
	    	
	    	// A false result lets the addItem service run with the request's property arrays.
	    	if(!validationErrors)
	    	{
	    		return null;
	    	}
	    	else 
	    	{
	    		// Builds the response from both the EDS results and the request properties, so the
	    		// add service is not reached.
	    		return FilterUtils.generateValidationErrorResponse(httpRequest, edsProperties, jsonProperties);
			}
	    } 
	    catch (EDSException e) 
		{
		    // Only EDSException is turned into a response here; any other exception thrown above
		    // propagates to the caller of filter.
		    return FilterUtils.generateErrorResponse(httpRequest, e);
		}
	}

}
