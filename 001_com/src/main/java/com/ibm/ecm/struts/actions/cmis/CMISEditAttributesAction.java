/*
 * Updates the properties of a single repository object and returns it to the client as a one-item
 * search result. readJSONRequest parses the posted body into a JSON array and stores it as the
 * "json_post" request attribute. executeAction then takes the "criterias" array from the first
 * element of that array. While holding the lock on the shared cmisSession, it loads the object
 * named by docid and passes it to updateItem. It then gives the mediator the object that
 * updateItem returns, the page size and a map from the new id to the original id. Any exception
 * becomes a mediator error, and the mediator is written as JSON in both cases.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cmis.CMISCreateObject;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;

/**
 *CMISEditAttributesAction, is the class responsible for editing properties of a single object given the oid.
 * This class builds the properties to update from the request, 
 * then performs the update on the object.
 */

/* Parameter documentation:
 * repositoryId - id of repository to connect to
 * template_name - contentClass of object
 * docid - id of object being updated
 * criterias - properties to update
 */

public class CMISEditAttributesAction extends CMISBaseAction implements Constants
{
	/** Copyright notice */ 
	static private final String COPYRIGHT = "Licensed Materials - Property of Example Corp. All Rights Reserved.";   
	
	/**
	 * Struts-configured property, set through setPageSize; it is 0 until configured and is passed
	 * to the mediator with each result.
	 */
	private int pageSize = 0;
	private int maxResults = 0;
	
	/**
	 * Date formats injected through setDateFormats; nothing in this class reads the field.
	 */
	private WCDateFormat wcDateFormats = null;	

	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction";

		Logger.logEntry(this,methodName, request);

		String serverName = request.getParameter("repositoryId");
		
		MonitoringCounter mc = new PchUserMonitoringCounter(serverName, PCHCounters.MODIFY_PROPERTIES);
        mc.start();

        getResources(request);
        
        // The whole read-update-write sequence holds the shared session's lock, so concurrent
        // requests on the same session run one at a time.
        synchronized(cmisSession) {
        	
            CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator) getMediator(request);
		
		// updateItem fills this with exactly one entry, mapping the id of the returned object to
		// the docid parameter. The client can use it to match the result to its request when the
		// update yields an object with a different id.
		HashMap updatedDocIds = new HashMap(1);	
		
        try {
        	
            // get config information from the session
            getConfigInfo(request);

			// getting all the request parameters(importantly the criteria
			// fields and value pairs sent from Object Attributes dialog)

					
			final String typeId = request.getParameter("template_name");
                        
			final String origDocId = request.getParameter("docid");
			
			String clientSiteVersionControlSetting = request.getParameter("parm_version_control");
			
			JSONArray jsonArray = (JSONArray)getJSONRequest(request);

			// Only the first element of the posted array is used; any further elements are
			// ignored.
			JSONObject jsonObj = (JSONObject)jsonArray.get(0);
			
			JSONArray criteriasJsonArray = (JSONArray)jsonObj.get("criterias");
			
			JSONArray permissionJsonArray = (JSONArray)jsonObj.get("acl");

			Logger.logDebug(this,methodName, request, "Request Parameter: serverName = " 
					                                          + serverName);

			Logger.logDebug(this,methodName, request, "Request Parameter: itemTypeName = " 
                    + typeId);

			Logger.logDebug(this,methodName, request, "Request Parameter: documentID = " 
                    		  + origDocId);
			
			Logger.logDebug(this,methodName, request, "Request Parameter: versionControl = " 
					   + clientSiteVersionControlSetting);

		
		searchResultsMediator.setServerName(serverName);
		
		// The type definition of template_name is registered so the mediator can describe the
		// returned object's properties.
		searchResultsMediator.addTypeDefinition(cmisSession.getTypeDefinition(typeId));
		
		searchResultsMediator.setServer(connection);
		
		CmisObject item = CMISUtil.getPersistableObject(request, connection, origDocId, true);
		
		// Any exception from loading or updating falls through to the catch block below, so no
		// search results are set in that case.
		CmisObject updatedItem = updateItem(criteriasJsonArray, clientSiteVersionControlSetting, item, request, searchResultsMediator, updatedDocIds);
	
		ArrayList hits = new ArrayList(1);
		
		// The single updated object is wrapped in a one-element list so it can be reported through
		// the search-results mediator.
		hits.add(updatedItem);

		// set the search results 
		searchResultsMediator.setPageSize(getPageSize());
		
		searchResultsMediator.setUpdatedDocIds(updatedDocIds);
		
		searchResultsMediator.setSearchResults(hits);
		
        } catch (Exception e) {    
            logFDC(request, response, null,methodName);
            Logger.logError(this, methodName, request, e); 
            searchResultsMediator.addError("editProperies.error", e.getMessage());
        }
    
        // This runs after the try/catch, so the client gets a JSON response on success and on
        // failure, still inside the lock.
        writeJSONMediator(request, response);

        }

        mc.stop();
        
        Logger.logExit(this,methodName, request);
    }

	/**
	 * Builds a property map from the criteria, using the object's type and its checked-out state.
	 * The map is applied through updateProperties only when it is non-empty. The method records
	 * the id mapping and returns either the updated object or the original one.
	 */
	private CmisObject updateItem(JSONArray criteriasJsonArray, String clientSiteVersionControlSetting, CmisObject item, HttpServletRequest request, CMISSearchResultsMediator searchResultsMediator, HashMap updatedDocIds) throws Exception {
		
		final String methodName = "updateItem";
		Logger.logEntry(this, methodName, request); 
		final String origDocId = request.getParameter("docid");

		boolean createNewVersion = true;

		CmisObject updatedItem = null;
		if (createNewVersion) {
			Logger.logDebug(this, methodName, request, "create new version? " + createNewVersion );
		}
		if (cmisSession == null) {
			// CMIS session is not available, report an error
			Logger.
					logDebug(this, methodName, request,
							"Problems during check out check. Either there is no connection to cm (DKDatastoreICM) or check out is not supported.");
			searchResultsMediator.addError("editProperties.error.server");
		}

			Map <String, Object> properties = null;
			
				Logger.logDebug(this, methodName, request, "criteriasJsonArray.length()" + criteriasJsonArray.size());
				Logger.logDebug(this, methodName, request,
						"update Item with values from Edit Properties dialog");
				// The Boolean from isVersionSeriesCheckedOut is tested for null before unboxing. A
				// null value, or an object that is not a Document, counts as not checked out
				// instead of throwing.
				boolean isCheckedOut = (item instanceof Document && ((Document)item).isVersionSeriesCheckedOut() != null &&  ((Document)item).isVersionSeriesCheckedOut() ) ? true : false;  
				properties = CMISCreateObject.createPropertiesMapFromJSON(request, criteriasJsonArray, item.getType(), false, isCheckedOut);
			
			// An empty map skips the repository call, so the original object is returned and the
			// id mapping points to itself.
			if (!properties.isEmpty()) { //update properties
				
				CMISUtil.printProperties("before update", item);
				
				updatedItem = item.updateProperties(properties);
				
				CMISUtil.printProperties("after update, the object returned by updateProperties:", updatedItem);
				
			} else {
				updatedItem = item;
			}
		
		// updateProperties may return an object whose id differs from origDocId, so both ids are
		// kept.
		updatedDocIds.put(updatedItem.getId(),origDocId);

		Logger.logExit(this, methodName, request);
		return updatedItem;
	}
	

	/**
	 * Checks only that the four parameters are present; empty strings pass, and nothing is added
	 * to the mediator on failure.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template_name");
		String pid = request.getParameter("docid");
		String strJsonFormData = request.getParameter("criterias");
		
		return serverName != null && itemTypeName != null
				&& pid != null && strJsonFormData != null;

	}

	/**
	 * We need to use a mediator to return structured data;
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMISSearchResultsMediator mediator = new CMISSearchResultsMediator(
				request,
				getResources(request),
				request.getLocale());

		return mediator;
	}

	//
	// setters and getters for struts properties
	// and/or propery defaults

	public void setDateFormats(WCDateFormat dateFormats) {
		wcDateFormats = dateFormats;
	}
	
	public WCDateFormat getDateFormats() {
		return wcDateFormats;
	}
	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Logs the four identifying request parameters at info level, so a failure logged by
	 * executeAction has its inputs in the log.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {

		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template_name");
		String pid = request.getParameter("docid");
		String strJsonFormData = request.getParameter("criterias");
        Logger.logInfo(this,methodName,request,"Request Parameter: jsonFormData = " + strJsonFormData);
        Logger.logInfo(this,methodName,request,"Request Parameter: serverName = " + serverName);
        Logger.logInfo(this,methodName,request,"Request Parameter: itemTypeName = " + itemTypeName);
        Logger.logInfo(this,methodName,request,"Request Parameter: documentID = " + pid);
	}
	
	/**
	 * Reads the raw request body and parses it as a JSON array; executeAction expects an array
	 * whose first element holds the criteria.
	 */
	@Override
    public void readJSONRequest(HttpServletRequest request) throws IOException {
		
        String strJsonFormData = readJSON(request);
        JSONArray jsonArray = JSONArray.parse(strJsonFormData);
        
        request.setAttribute("json_post", jsonArray);
    }
	
}
