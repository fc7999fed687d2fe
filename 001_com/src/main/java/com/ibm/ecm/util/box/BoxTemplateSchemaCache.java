package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

//Caches enterprise metadata template schemas, grouped by template scope and keyed by template key.
public class BoxTemplateSchemaCache {
	/**
	 * Static and shared across all connections: scope maps to a map of templateKey to schema. All
	 * methods lock the class, and nested calls re-enter that same lock.
	 */
	private static HashMap<String, HashMap<String, JSONObject>> applicationTemplateCache = new HashMap<String, HashMap<String, JSONObject>>();
	private static HashMap<String, Date> applicationInitializationDateTimes = new HashMap<String, Date>();
	private static Date cacheInitializationDateTime = null;

	/**
	 * Not cached: fetches the enterprise template list on every call.
	 */
	public static synchronized Collection<JSONObject> getMetadataTemplates(BoxAPIConnection connection) throws IOException {
		StringBuffer urlString = new StringBuffer();
		urlString.append(connection.getBaseURL());
		urlString.append("metadata_templates/enterprise");
		URL url = new URL(urlString.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(connection, url, "GET");
		JSONObject jsonResults = BoxUtil.getJsonBodyThenDisconnect(boxRequest, null);
        return (Collection<JSONObject>)jsonResults.get("entries");
	}
	
	/**
	 * The whole cache is dropped after 24 hours, a scope is refetched after 1 hour, and a template
	 * miss forces a refetch. Returns null if the scope or template is still absent after that.
	 */
	public static synchronized JSONObject getMetadataTemplate(BoxAPIConnection connection, String templateScope, String templateName) throws IOException {		
		//If 24 hours old then scrap cache
		if (cacheInitializationDateTime == null) {
			refreshApplicationCache(connection);
			cacheInitializationDateTime = new Date();
		} else {
			Calendar nextInitialization = Calendar.getInstance();
			nextInitialization.setTime(cacheInitializationDateTime);
			nextInitialization.add(Calendar.HOUR, 24);
			
			//Check if current DateTime is later than cacheInitializationDateTime + 24 hours
			//if so then clear entire cache
			if (nextInitialization.getTime().before(new Date())) {
				// Entries are removed through the iterator to avoid
				// ConcurrentModificationException.
				Iterator<String> keys = applicationTemplateCache.keySet().iterator();
				while (keys.hasNext()) {
					HashMap<String, JSONObject> applicationCache = applicationTemplateCache.get(keys.next());
					applicationCache.clear();
					keys.remove();
				}
				
				cacheInitializationDateTime = new Date();
			}
		}
		
		
		//Check if the template scope is part of our cache
		if (!applicationTemplateCache.containsKey(templateScope)) {
			refreshApplicationCache(connection);
		} else {
			//Since this scope is available in our internal cache
			//Check the age of the last update, regardless of the name of the template
			Date lastInitialization = applicationInitializationDateTimes.get(templateScope);
			
			Calendar nextInitialization = Calendar.getInstance();
			nextInitialization.setTime(lastInitialization);
			nextInitialization.add(Calendar.HOUR, 1);
			
			//Check if the current DateTime is later than the last cacheInitialization for 
			//this scope + 1 hour
			if (nextInitialization.getTime().before(new Date())) {
				refreshApplicationCache(connection);
			}
		}
		
		JSONObject templateSchema = null;
		HashMap<String, JSONObject> applicationCache = applicationTemplateCache.get(templateScope);
		
		if (applicationCache != null) {
			//Check if the template is part of the current set of templates
			templateSchema = applicationCache.get(templateName);
			if (templateSchema == null) {
				//Update to check in case an entirely new template was added, not originally available during last update
				refreshApplicationCache(connection);
				// applicationCache still points at the live map, because a refresh clears and
				// refills the same map for a scope instead of replacing it.
				templateSchema = applicationCache.get(templateName);
			}
		}
		
		return templateSchema;
	}
	
	/**
	 * Keeps an existing map object rather than replacing it, so references already taken see the
	 * new contents. Also restarts the one-hour age for the scope.
	 */
	private static synchronized void initializeApplicationCache(String scope) {
		HashMap<String, JSONObject> applicationCache = applicationTemplateCache.get(scope);
		if (applicationCache == null) {
			applicationCache = new HashMap<String, JSONObject>();
			applicationTemplateCache.put(scope, applicationCache);
		} else {
			applicationCache.clear();
		}
		
		applicationInitializationDateTimes.put(scope, new Date());
	}
	
	/**
	 * The scope is taken from the first entry only, and every entry is filed under it. An empty
	 * list leaves the cache and the timestamps unchanged.
	 */
	private static synchronized void refreshApplicationCache(BoxAPIConnection connection) throws IOException {
		//First, get all enterprise metadata templates for the connection
		
		
		StringBuffer urlString = new StringBuffer();
		urlString.append(connection.getBaseURL());
		urlString.append("metadata_templates/enterprise");
		URL url = new URL(urlString.toString());
		BoxAPIRequest boxRequest = new BoxAPIRequest(connection, url, "GET");
		JSONObject jsonResults = BoxUtil.getJsonBodyThenDisconnect(boxRequest, null);
		
		
        JSONArray schemas = (JSONArray)jsonResults.get("entries");
		boolean intializedCache = false;
		HashMap<String, JSONObject> applicationCache = null;
		
        for (int i = 0; i < schemas.size(); i++) {
            JSONObject schema = (JSONObject)schemas.get(i);
            
            //Get scope for template
            if (!intializedCache) {
        		String scope = (String)schema.get("scope");
        		initializeApplicationCache(scope);
        		applicationCache = applicationTemplateCache.get(scope);
                intializedCache = true;
            }
        	
            //Update the cache
    		applicationCache.put((String)schema.get("templateKey"), schema);
        }		
	}
}
