/*
 * Intercepts checkIn requests for the p8, cm and cmis services. It takes the document id from
 * docid and the class from template_name. Properties come from the JSON body when one is present,
 * or else from a criterias request parameter. It calls invokeUpdateObjectType in mode
 * finalExistingObject with the action checkIn. A null return lets check-in proceed, and a
 * validation error response stops it. An EDSException becomes an error response.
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

public class CheckinFilter extends PluginRequestFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public CheckinFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		// The same filter instance serves all three repository kinds.
		return new String[]{"/p8/checkIn","/cm/checkIn","/cmis/checkIn"};
	}

	@SuppressWarnings("unchecked")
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

	    	// Used as the action value in the client context sent to EDS.
	    	String edsOperation = "checkIn";
	    	
	    	// Unlike addItem, check-in targets an existing document, so its id is passed through
	    	// with mode finalExistingObject.
	    	String objectId = httpRequest.getParameter("docid");
	    	String repositoryId = httpRequest.getParameter("repositoryId");
	    	String repositoryType = httpRequest.getParameter("template_name");
	    	
	    	String mode = "finalExistingObject";
	    	
	    	// These empty arrays are the starting values. In the parameter branch below,
	    	// jsonChildComponents stays empty, so no child components are sent or updated.
	    	JSONArray jsonProperties = new JSONArray();
	    	JSONArray jsonChildComponents = new JSONArray();
	    	
			// A body, when present, must be a non-empty JSONArray whose first element holds
			// criterias and childComponentValues.
			if(json != null){
				JSONObject jsonRequestObject = (JSONObject)(((JSONArray)json).get(0));
				jsonProperties = (JSONArray)jsonRequestObject.get("criterias");
				jsonChildComponents = (JSONArray)jsonRequestObject.get("childComponentValues");
			} else {
				// With no body, the criterias parameter is parsed as a JSON array; a missing or
				// malformed parameter causes an exception other than EDSException, which is not
				// caught here.
				jsonProperties = JSONArray.parse(httpRequest.getParameter("criterias"));
			}

			Map<String,Object> properties = FilterUtils.getEDSPropertiesFromJSONProperties(jsonProperties, jsonChildComponents);

	    	Map<String,String> clientContext = FilterUtils.getClientContext(callbacks, httpRequest);
	    	// put replaces any action entry already in the context.
	    	clientContext.put("action", edsOperation);

	    	// Invoke the updateObjectType API to perform cross attribute validation and to query EDS for values
	    	// for attributes that are defaulted
	    	EDSProperty[] edsProperties = edsInvocation.invokeUpdateObjectType(httpRequest, repositoryId, repositoryType, objectId, mode, properties, clientContext);
	    	
	    	// See if any changes need to be made to the JSON properties
	    	boolean validationErrors = FilterUtils.updateJSONPropertiesWithEDSProperties(edsProperties, jsonProperties,jsonChildComponents);

	    	// A false result means no validation errors were reported, so check-in continues.
	    	if(!validationErrors)
	    	{
    			return null;
	    	}
	    	else 
	    	{
	    		// The check-in service is skipped and this validation response is returned in its
	    		// place.
	    		return FilterUtils.generateValidationErrorResponse(httpRequest, edsProperties, jsonProperties);	    		
	    	}
	    } 
	    catch (EDSException e) 
	    {
	    	// Only EDSException is turned into an error response; other exceptions propagate.
	    	return FilterUtils.generateErrorResponse(httpRequest, e);
	    }
	}

}
