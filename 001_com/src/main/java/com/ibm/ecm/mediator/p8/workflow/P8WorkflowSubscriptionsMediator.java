/*
 * Builds JSON for the workflow subscriptions that can be launched manually against one document or
 * folder, with an attachment id for that item. Callers set the subscription list and the item
 * before calling toJSONObject. Subscriptions that are both enabled and allow manual launch are
 * written into a datastore keyed by displayName, together with their workflow definition, object
 * store, subject and property map. Any exception is logged and the JSON built so far is returned.
 * A null subscription list leaves only the base JSON.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.filenet.api.collection.StringList;
import com.filenet.api.core.Containable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.RepositoryObject;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.core.Versionable;
import com.filenet.api.core.WorkflowDefinition;
import com.filenet.api.events.ClassWorkflowSubscription;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8WorkflowSubscriptionsMediator extends BaseMediator {
	
	/**
	 * Cast to RepositoryObject whenever the subscription list is set, and expected to be a
	 * Document or Folder for a non-empty attachment id.
	 */
	private IndependentlyPersistableObject item = null;
	/**
	 * Elements are cast to ClassWorkflowSubscription.
	 */
	private ArrayList validSubscriptions;
	
	public P8WorkflowSubscriptionsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{
        super(request, messageResources, locale);
	}

	public void setValidSubscriptions(ArrayList value) {
		this.validSubscriptions = value;
	}
	
	public void setItem (IndependentlyPersistableObject value) {
		this.item = value;
	}
	
	@Override
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();
		
		// The datastore and attachment keys are put only after the loop completes, so a failure
		// anywhere in the loop leaves none of them in the result.
		try {						

			JSONObject jsonDataStore = new JSONObject();
			
			JSONArray jsonItems = new JSONArray();
			
			int count = 0;

			if (validSubscriptions != null) {
				Iterator iter = validSubscriptions.iterator();
				
				while(iter.hasNext()) {
					ClassWorkflowSubscription subscription = (ClassWorkflowSubscription)iter.next();
			    	Boolean isEnabled = subscription.get_IsEnabled();
			    	Boolean manualLaunch = subscription.get_EnableManualLaunch();
			    	// Unboxing a null from either getter throws, which ends in the catch below.
			    	if (isEnabled && manualLaunch) {
			    		count++;
			    		JSONObject jsonItem = new JSONObject();
			    		String displayName = subscription.get_DisplayName();
			    		String description = subscription.get_DescriptiveText();
			    		jsonItem.put("displayName", displayName);
			    		jsonItem.put("description", description);
			    		WorkflowDefinition workflow = subscription.get_WorkflowDefinition();
			    		Id workflowId = workflow.get_Id();
			    		ObjectStore workflowObjectStore = workflow.getObjectStore();
			    		workflowObjectStore.refresh();
			    		jsonItem.put("workflowId", workflowId.toString());
			    		jsonItem.put("workflowObjectStore", workflowObjectStore.get_ObjectStoreId().toString());

			    		// Joins the mapping entries with commas, so ["a","b"] becomes "a,b". An
			    		// empty list leaves null, and then the propertyMap key is left out.
			    		String propertyMap = null;
			    		StringList propertyMapList = subscription.get_PropertyMap();
			    		Iterator iterProp = propertyMapList.iterator();
			    		while (iterProp.hasNext()) {
			    			String propMap = (String)iterProp.next();
			    			if (propertyMap == null) {
			    				propertyMap = propMap; // first in
			    			} else {
			    				propertyMap  += "," + propMap;
			    			}
			    		}
			    		
			    		jsonItem.put("subject", subscription.get_Subject());
			    		jsonItem.put("vwversion", subscription.get_VWVersion()); 
			    		
			    		if (propertyMap != null) {
			    			jsonItem.put("propertyMap", propertyMap);
			    		}
			    		
			    		jsonItems.add(jsonItem);
				    }     
				}
				
				// the attachmentId is in the format: name||type|source|repository display name|id
				ObjectStore itemObjectStore = ((RepositoryObject)item).getObjectStore();
				itemObjectStore.refresh();

				// Items that are neither Document nor Folder get an empty attachment id.
				String attachmentId = "";
				if (item instanceof Document){
					VersionSeries vs = ((Versionable)item).get_VersionSeries();
					Id vsId = vs.get_Id();
					String name = ((Document)item).get_Name();
					// Documents use type code 3 and their version series id; folders below use
					// type code 2 and their own object id.
					attachmentId = name  + "||3|3|" + itemObjectStore.get_DisplayName() + "|" + vsId;
				} else if (item instanceof Folder) { 
					Id itemId = ((Containable)item).get_Id();
					String name = ((Folder)item).get_Name();
					attachmentId = name  + "||2|3|" + itemObjectStore.get_DisplayName() + "|" + itemId;
				}

				jsonObject.put("attachmentId", attachmentId);
				jsonObject.put("subscriptions_name", "WorkflowSubscriptions");
				// Matches the number of items added to the datastore.
				jsonObject.put("num_subscriptions", count);
				jsonDataStore.put("items", jsonItems);
				jsonDataStore.put("label", "description");
				jsonDataStore.put("identifier", "displayName");

				jsonObject.put("datastore", jsonDataStore);
			}
			
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON: " +  jsonObject.toString());

		return jsonObject;
	}
	
}
