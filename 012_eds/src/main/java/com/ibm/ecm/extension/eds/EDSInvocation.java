package com.ibm.ecm.extension.eds;

import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.model.EDSProperty;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements the invocation of the EDS service.
 */
public final class EDSInvocation
{

	// Number of seconds before the EDS service times out
	private int edsServiceRequestTimeout = 300;
	
	// True if the EDS service must be accessed successfully during the isHandlingContentClass call
	private boolean edsIsRequired = false;

	/**
	 * The URL string of the EDS service.
	 */
	private String edsServiceUrlString;
	
	/**
	 * Allows the plugin to obtain the content classes supported by the EDS service by 
	 * using the {@link #invokeGetObjectTypes} function. The plugin needs to know
	 * content classes handled by the EDS service to know when user interface
	 * extensions are required. The user interface extensions injject the EDS data into
	 * the plugin server's requests and responses.
	 * 
	 * The result of invokeGetObjectTypes is cached, per repository id.
	 */
	private HashMap<String, String[]> contentClassesForRepository = new HashMap<String, String[]>();
		
	/**
	 * Reloads the plugin configuration on every call, so timeout, required flag and URL follow the
	 * latest saved settings. Returns true only if the EDS service lists contentClassId for the
	 * current repository. Returns false without a repository id. A failed lookup returns false, or
	 * rethrows when edsIsRequired is set.
	 */
	public boolean isHandlingContentClass(HttpServletRequest request,
			String contentClassId, PluginServiceCallbacks callbacks)
			throws Exception {
 
		String methodName = "isHandlingContentClass";
		
		String repositoryId = callbacks.getRepositoryId();
		PluginLogger logger = callbacks.getLogger();
		
		if (repositoryId == null) return false;	// can proceed if there is no repository id
		
		String currentEdsServiceUrlString = null;
		
		String configuration = callbacks.loadConfiguration();
		
		// The configuration is either a JSON object with edsUrl, edsRequestTimeout and
		// edsIsRequired, or a bare URL string. In the bare form the timeout and required flag keep
		// whatever values the last JSON configuration set.
		if (configuration.startsWith("{"))
		{
			JSONObject jsonObject = (JSONObject) JSONObject.parse(configuration);
		    
			Object timeoutObject = jsonObject.get("edsRequestTimeout");
			if (timeoutObject != null)
			{
			    // A value that is not an integer throws NumberFormatException out of this method.
			    // The value is in seconds, for example 300 becomes 300000 ms in commonInvoke.
			    edsServiceRequestTimeout = Integer.parseInt(timeoutObject.toString());
				
			    logger.logInfo(this,methodName,request,
				            "Configuring EDS service request timeout to "
				            + edsServiceRequestTimeout + " seconds.");
			}
			else
			{
			    logger.logInfo(this,methodName,request,
		                "Using default EDS service request timeout of "
		                + edsServiceRequestTimeout + " seconds.");		        
			}
			
			Object edsIsRequiredObject = jsonObject.get("edsIsRequired");
			if (edsIsRequiredObject != null)
			{
			    // Any text other than "true" (any case) gives false. When the key is absent, the
			    // previous value stays.
			    edsIsRequired = Boolean.parseBoolean(edsIsRequiredObject.toString());
			}

            if (edsIsRequired)
            {
                logger.logInfo(this,methodName,request,
                        "The EDS service is required.");
            }
            else
            {
                logger.logInfo(this,methodName,request,
                        "The EDS service is not required.");
            }
			
			// A relative edsUrl is resolved against the server base URL, and an absolute one
			// replaces it entirely.
			currentEdsServiceUrlString = new URL(callbacks.getServerBaseUrl(), (String) jsonObject.get("edsUrl")).toString();
		}
		else
		{
			currentEdsServiceUrlString = new URL(callbacks.getServerBaseUrl(), configuration).toString();
			
            logger.logInfo(this,methodName,request,
                    "Using default EDS service request timeout of "
                    + edsServiceRequestTimeout + " seconds.");
		}
		
		// Cached class lists belong to one EDS URL, so every repository's list is dropped when the
		// URL changes.
		if (edsServiceUrlString == null || !edsServiceUrlString.equals(currentEdsServiceUrlString))
		{
			// If the EDS url changes, then start with an empty cache
			edsServiceUrlString = currentEdsServiceUrlString;
		    
		    logger.logInfo(this,methodName,request,
		            "Updating to use EDS service at " + edsServiceUrlString);
		    		
			contentClassesForRepository.clear();
		}
		
		String[] contentClasses;
		
		// Only successful lookups are cached, so after a failure the next call asks the service
		// again.
		if (contentClassesForRepository.containsKey(repositoryId))
		{
			contentClasses = contentClassesForRepository.get(repositoryId);
		}
		else
		{
			try
			{
				contentClasses = invokeGetObjectTypes(request, repositoryId);
			}
			catch (Exception ex)
			{
				logger.logError(this, methodName, request, ex);
				
				// Only throw this exception if the EDS service should successfully work
				if (edsIsRequired)
				{
					throw ex;
				}
				else
				{
					return false;
				}
			}
			contentClassesForRepository.put(repositoryId, contentClasses);			
		}
		
		// Case-sensitive exact match on the symbolic name.
		for (int i=0; i<contentClasses.length; i++)
		{
			if (contentClasses[i].equals(contentClassId))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Calls into the EDS service to obtain the supported content classes from the
	 * /types API. It extracts out just the content classes.
	 * 
	 * @param request current servlet request
	 * @return an array of supported content classes
	 */
	public String[] invokeGetObjectTypes(HttpServletRequest request, String repositoryId) throws Exception
	{
		String methodName = "invokeGetObjectTypes";
		
		// Relies on edsServiceUrlString having been set by isHandlingContentClass. The repository
		// id is encoded because it goes into the query string.
		String requestUrl = edsServiceUrlString + "/types?repositoryId=" + URLEncoder.encode(repositoryId, "UTF-8");
	
		// The request must carry the PluginServiceCallbacks attribute, or the logging call fails.
		PluginServiceCallbacks callbacks = (PluginServiceCallbacks) request.getAttribute("PluginServiceCallbacks");
		callbacks.getLogger().logInfo(this,methodName,request,
		        "Invoking EDS with request URL: " + requestUrl);
		
		// First, call the EDS service for the supported types
		JSONArray jsonResponse = (JSONArray) commonInvoke(request, requestUrl, null, true);
		
		// Extract the symbolic names
		String[] objectTypes = new String[jsonResponse.size()];
		for (int i=0; i<objectTypes.length; i++)
		{
			JSONObject jsonObjectType = (JSONObject) jsonResponse.get(i);
			
			// Every entry must contain symbolicName; a missing one throws NullPointerException.
			objectTypes[i] = (String) jsonObjectType.get("symbolicName").toString();
		}
		
		return objectTypes;
	}
	
	
	/**
	 * invokeUpdateObjectType updates the supplied properties with properties from the
	 * external data source represented by this EDS service and returns the updated properties.
	 *
	 * @param request current servlet request
	 * @param repositoryId current repository being acted upon
	 * @param objectType symbolic name of the content class being acted upon
	 * @param objectId object id of the object being acted upon 
	 * @param requestMode A string describing the mode of the incoming request. 
	 *  Can be "workflow.launch", "workflow.initiate", "workflow.completeStep", "workflow.advance",
				 "workflow.return", "workflow.reAssign", "workflow.suspend", "workflow.resume",
				 "workflow.dispatch", "workflow.terminate", "work.acceptOffer", "work.assign", "work.complete", "work.dispatched",
				 "work.merge", "work.rejectOffer", "work.release", "work.reserve", "work.return", "work.suspend", "work.resume", "work.updateVariables",
				 "work.undispatched","work.reAssignOffer", "work.split", "work.withdrawOffer"
	 * @param properties a collection of the properties belonging to the content class. Properties values will be set
	 * @param clientContext properites from the client related to this work request, the array may be empty
	 * @return an array of updated properties
	 * @throws Exception thrown if there was a connection problem or problem parsing the response from the EDS service
	 */
	public EDSProperty[] invokeUpdateObjectType(HttpServletRequest request, String repositoryId, String objectType, String objectId, String requestMode, Map<String, Object> properties, Map<String,String> clientContext) throws Exception {
	
		JSONArray jsonProperties =invokeUpdateObjectTypeAPI(request, repositoryId, objectType, objectId, requestMode, properties, clientContext);

		EDSProperty[] responseProperties;

		// The response may omit properties; that yields an empty array rather than null.
		if (jsonProperties == null)
		{
			responseProperties = new EDSProperty[0];
		}
		else
		{
			responseProperties = new EDSProperty[jsonProperties.size()];
			for (int i=0;i<jsonProperties.size();i++)
			{
				responseProperties[i] = EDSProperty.fromJSON((JSONObject) jsonProperties.get(i)); 
			}
		}
		
		return responseProperties;
	}
	
	/**
	 * invokeUpdateObjectTypeAPI updates the supplied properties with properties from the
	 * external data source represented by this EDS service and returns the updated properties.
	 *
	 * @param request current servlet request
	 * @param repositoryId current repository being acted upon
	 * @param objectType symbolic name of the content class being acted upon
	 * @param objectId object id of the object being acted upon 
	 * @param requestMode A string describing the mode of the incoming request. 
	 *  Can be "workflow.launch", "workflow.initiate", "workflow.completeStep", "workflow.advance",
				 "workflow.return", "workflow.reAssign", "workflow.suspend", "workflow.resume",
				 "workflow.dispatch", "workflow.terminate", "work.acceptOffer", "work.assign", "work.complete", "work.dispatched",
				 "work.merge", "work.rejectOffer", "work.release", "work.reserve", "work.return", "work.suspend", "work.resume", "work.updateVariables",
				 "work.undispatched","work.reAssignOffer", "work.split", "work.withdrawOffer"
	 * @param properties a collection of the properties belonging to the content class. Properties values will be set
	 * @param clientContext properites from the client related to this work request, the array may be empty
	 * @return an array of updated properties
	 * @throws Exception thrown if there was a connection problem or problem parsing the response from the EDS service
	 */
	public JSONArray invokeUpdateObjectTypeAPI(HttpServletRequest request, String repositoryId, String objectType, String objectId, String requestMode, Map<String, Object> properties, Map<String,String> clientContext) throws Exception 
	{
		String methodName = "invokeUpdateObjectType";
		
		// The object type becomes a path segment, so it is encoded.
		String requestUrl = edsServiceUrlString + "/type/" + URLEncoder.encode(objectType, "UTF-8");
	
		PluginServiceCallbacks callbacks = (PluginServiceCallbacks) request.getAttribute("PluginServiceCallbacks");
		
		// Build the input json
		JSONObject jsonInput = new JSONObject();

		jsonInput.put("repositoryId", repositoryId);
		jsonInput.put("objectId", objectId);
		jsonInput.put("requestMode", requestMode);
		
		// Send the current value of external data identifier
		jsonInput.put("externalDataIdentifier", request.getSession().getAttribute("externalDataIdentifier"));
		
		// Add the properties
		JSONArray jsonPropertiesArray = new JSONArray();
		// Both properties and clientContext must be non-null. An empty map sends an empty array or
		// object.
		Iterator<String> propertiesIterator = properties.keySet().iterator();
		
		while (propertiesIterator.hasNext())
		{
			String symbolicName = propertiesIterator.next();
			Object value = properties.get(symbolicName);
		
			JSONObject jsonProperty = new JSONObject();
			jsonProperty.put("symbolicName", symbolicName);
			jsonProperty.put("value", value);
			
			jsonPropertiesArray.add(jsonProperty);	
		}
		jsonInput.put("properties", jsonPropertiesArray);
		
		// Add the client context
		JSONObject jsonClientContext = new JSONObject();
		Iterator<String> contextIterator = clientContext.keySet().iterator();
		
		while (contextIterator.hasNext())
		{
			String key = contextIterator.next();

			jsonClientContext.put(key, clientContext.get(key));
		}
		jsonInput.put("clientContext", jsonClientContext);
		
	    callbacks.getLogger().logInfo(this,methodName,request,
	            "Invoking EDS with request URL: " + requestUrl
	            + " repositoryId: " + objectId 
	            + " requestMode: " + requestMode  
	            );
		
		// Call the EDS service to update the object type
		JSONObject jsonResponse = (JSONObject) commonInvoke(request, requestUrl, jsonInput, false);

		// Save the current value of external data identifier
		if (jsonResponse.containsKey("externalDataIdentifier"))
		{
			// Stored as a string and sent back on the next call in this HTTP session.
			request.getSession().setAttribute("externalDataIdentifier", jsonResponse.get("externalDataIdentifier").toString());
		}
		
		// Extract the properties
		JSONArray jsonProperties = (JSONArray) jsonResponse.get("properties");		
		
		return jsonProperties;
	}
	
	/**
	 * commonInvoke is a generic method of making calls to the EDS service
	 * 
	 * @param request current request to access locale
	 * @param requestUrl url in the form of a string to make the call to
	 * @param jsonInput optional json data to send to the EDS service, a null value means that no information will be sent
	 * @param arrayReturned should be true if the resulting JSONArtifact will be cast to a JSONArray, false otherwise
	 * @return cased json object as a JSONArtifact
	 * @throws Exception if there is a problem making the call
	 */
	public JSONArtifact commonInvoke(HttpServletRequest request, String requestUrl, JSONObject jsonInput, boolean arrayReturned) throws Exception
	{	
		// Set up the connection to the EDS service
		HttpURLConnection edsServiceConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
		// The Java locale form uses underscores, but the header needs hyphens, for example en_US
		// becomes en-US.
		edsServiceConnection.setRequestProperty("Accept-Language", request.getLocale().toString().replace('_','-') );
		// Seconds to milliseconds, for example 300 becomes 300000. A value of 0 means no timeout
		// for HttpURLConnection.
		edsServiceConnection.setConnectTimeout(edsServiceRequestTimeout*1000);
		edsServiceConnection.setReadTimeout(edsServiceRequestTimeout*1000);
		
		// Set up the input JSON
		if (jsonInput != null)
		{
			// Add the client identity and build numbers
			JSONObject jsonClientContext = new JSONObject();
			// Reuses the caller's clientContext object, so the entries added below end up in the
			// serialized body.
			if (jsonInput.containsKey("clientContext"))
			{
				jsonClientContext = (JSONObject) jsonInput.get("clientContext");
			}
			else
			{
				// Just in case the clientContext was not set, make sure it gets set
				jsonInput.put("clientContext", jsonClientContext);
			}
			// Header values overwrite caller entries with the same key.
			if (request.getHeader("Navigator-Client-Identity")!=null)
			{
				jsonClientContext.put("clientIdentity", request.getHeader("Navigator-Client-Identity"));
			}
			if (request.getHeader("Navigator-Client-Build")!=null)
			{
				jsonClientContext.put("build", request.getHeader("Navigator-Client-Build"));
			}
			
			// Forward the cookies
			if (request.getHeader("Cookie") != null)
			{
			    // Request headers must be set before getOutputStream connects. After that they can
			    // no longer be changed.
			    edsServiceConnection.setRequestProperty("Cookie", request.getHeader("Cookie"));
			}

			// Writing a body turns the request into a POST.
			edsServiceConnection.setDoOutput(true);
			OutputStream sendStream = edsServiceConnection.getOutputStream();
			
			try {
				jsonInput.serialize(sendStream);
			} finally {
				sendStream.close();
			}
		}

		// Get the response
		try {
			// This sends the request if it has not been sent yet. Connection and read timeouts
			// surface here or while reading, and are wrapped below.
			int responseCode = edsServiceConnection.getResponseCode();
			
			if (responseCode >= 400)
			{			
				// The specified status code more than 400 indicates an error.
				// Try to parse the error response into a JSON object.
	
				// Retrieve the error stream and parse into the error response object.
				// Handle parsing failure and null stream gracefully.
				try {
					// A readable JSON error body turns its userMessage into the exception text. A
					// missing body or an unreadable one falls through to the status code and
					// reason.
					InputStream errorStream = edsServiceConnection.getErrorStream();
					if (errorStream != null) {
						JSONObject errorResponse =  (JSONObject) JSONObject.parse(errorStream);
						throw new EDSException((String) errorResponse.get("userMessage"));
					}
				} catch (IOException e) {
					// Unable to provide an IBM Content Navigator error message so proceed to throw a Java exception with the REST error reponse code and message.				
				}
				
				// Provide the REST error status code and message.
				throw new EDSException(edsServiceConnection.getResponseCode()+ " " + edsServiceConnection.getResponseMessage());
			}
			
			InputStream receiveStream = edsServiceConnection.getInputStream();
			
			try {
				// Parse the response as a JSON array or a JSON object
				if (arrayReturned)
				{
					// The caller casts the result, so arrayReturned must match the shape the service
					// returns.
					return (JSONArtifact) JSONArray.parse(receiveStream);	
				}
				else
				{
					return (JSONArtifact) JSONObject.parse(receiveStream);
				}
			} finally {
				receiveStream.close();
			}
		} catch (EDSException e) {
			// Rethrown as is so the generic handler below does not wrap it a second time.
			throw e;
		} catch (Exception e)
		{
			// Parse errors, wrong JSON shapes and I/O failures all reach callers as EDSException.
			throw new EDSException(e.getLocalizedMessage());
		}
	}
}
