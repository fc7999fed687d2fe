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
 * Runs EDS validation for P8 step completion, keyed by work class, sheet and step instead of a
 * content class.
 */
public class DispatchItemFilter extends PluginRequestFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public DispatchItemFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginRequestFilter#getFilteredServices()
	 */
	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/completeStep"};
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginRequestFilter#filter(com.ibm.ecm.extension.PluginServiceCallbacks, javax.servlet.http.HttpServletRequest, com.ibm.json.java.JSONArtifact)
	 */
	@Override
	public JSONObject filter(PluginServiceCallbacks callbacks,
			HttpServletRequest httpRequest, JSONArtifact json) 
				throws Exception 
	{
		try{    	
	    	// Here the body itself is the property array, not an object wrapping "criterias".
	    	JSONArray jsonProperties = (JSONArray)json;
	    	String workclassName = getPropertyValue("workclassName", jsonProperties);
	    	String sheetName = getPropertyValue("sheetName", jsonProperties);
	    	String stepName = getPropertyValue("stepName", jsonProperties);
	    	
	    	// A property that is absent returns null and appears as the text "null" in the key.
	    	String repositoryType = workclassName + "." + sheetName + "." + stepName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    	
	    	String serviceName = getPropertyValue("EDS_Service", jsonProperties); //$NON-NLS-1$
	    	// An empty or absent EDS_Service adds no segment.
	    	if( serviceName != null && serviceName.length() > 0){
	    		repositoryType += "." + serviceName; //$NON-NLS-1$
	    	}
	    	
	    	// Spaces are replaced after the service suffix is added, so it is covered too: work
	    	// class "Claims", sheet "Main Sheet", step "Review" and service "Look Up" give
	    	// "Claims.Main_Sheet.Review.Look_Up".
	    	repositoryType = repositoryType.replace(' ', '_');

	    	// Check that the Content Class represented by the user context is handled by EDS
	    	if(!edsInvocation.isHandlingContentClass(httpRequest, repositoryType, callbacks))
	    	{
	    		return null;
	    	}

        	String repositoryId = httpRequest.getParameter("repositoryId");
	    	String mode = "finalExistingObject";
	    	String objectId = null;

        	// No child components are passed for step completion; the single-argument overloads
        	// are used.
        	Map<String,Object> properties = FilterUtils.getEDSPropertiesFromJSONProperties(jsonProperties);
	    	Map<String,String> clientContext = FilterUtils.getClientContext(callbacks, httpRequest);
	    	clientContext.put("action", "completeStep");	    
	    	
	    	// Invoke the updateObjectType API to perform cross attribute validation and to query EDS for values
	    	// for attributes that are defaulted
	    	EDSProperty[] edsProperties = edsInvocation.invokeUpdateObjectType(httpRequest, repositoryId, repositoryType, objectId, mode, properties, clientContext);

	    	// See if any changes need to be made to the JSON properties
	    	boolean validationErrors = FilterUtils.updateJSONPropertiesWithEDSProperties(edsProperties, jsonProperties);
	    	
	    	if(!validationErrors)
	    	{
    			return null;
	    	}
	    	else 
	    	{
	    		return FilterUtils.generateValidationErrorResponse(httpRequest, edsProperties, jsonProperties);
	    	}
	    } catch (EDSException e) {
	    	return FilterUtils.generateErrorResponse(httpRequest, e);
	    }
	}
	
	/*
	 * Searches for the property with the given name and returns its first value,
	 * "" if it has no value, or null if the property is not found
	 */
	@SuppressWarnings("unchecked")
	private String getPropertyValue(String propertyName, JSONArray jsonProperties){
		String propertyValue = null;
		// Every element must be a JSONObject with a non-null "name", or a cast or null error is
		// thrown; only the first matching entry is read.
		for(int i = 0; i < jsonProperties.size(); i++){
			JSONObject jsonProperty = (JSONObject)jsonProperties.get(i);
			String name = jsonProperty.get("name").toString();
			if(!name.equals(propertyName)) continue;
			Object values = jsonProperty.get("value");
		    if(values == null) {
		    	propertyValue = "";
		    } else {
		    	if(values instanceof JSONArray)
		    	{
		    		if( ((JSONArray)values).size() > 0 ){
		    			propertyValue = ((JSONArray)values).get(0).toString();
		    		} else {
		    			propertyValue = "";
		    		}
		    	}
		    	else
		    	{
		    		propertyValue = values.toString();
		    	}
		    }
		    break;
		}
		return propertyValue;
	}
}
