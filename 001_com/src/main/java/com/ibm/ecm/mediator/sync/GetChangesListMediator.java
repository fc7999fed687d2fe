/*
 * Turns a sync server change-list response, held as nested JSON under content.changes, into a
 * result-set reply with paging metadata and table rows. Callers set the repository ID, the
 * response, the page size and optionally a SyncConfig through the setters, and toJSONObject,
 * buildTableRows and buildTableColumns read those fields. buildTableRows emits one row per
 * repository object, then one row per changed sync item. buildTableColumns defines a name column
 * and an ID column. When no response has been set, no change metadata is added and no rows are
 * built.
 */
package com.ibm.ecm.mediator.sync;

import com.ibm.ecm.configuration.SyncConfig;
import com.ibm.ecm.mediator.HitMediator;
import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class GetChangesListMediator extends ResultSetMediator {

	static final long serialVersionUID = 1L;
	
	/**
	 * The expected shape is content.changes holding repository (with lastUpdatedId, eventId and
	 * repositoryObjects) and, optionally, syncItemsLastUpdateTS and changedSyncItems.
	 */
	private JSONObject changeListJson = null;
	private String repositoryId = null;
	/**
	 * Defaults to 50 and is echoed as pageSize in toJSONObject, but only when a change list has
	 * been set.
	 */
	private int pageSize = 50;
	private SyncConfig syncConfig = null;

	public GetChangesListMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}
	
	public void setChangeListJSON(JSONObject json) {
		changeListJson = json;
	}
	
	/**
	 * Stores the value in this class's own field, which toJSONObject writes out as pageSize.
	 */
	@Override
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setSyncConfig(SyncConfig config) {
		this.syncConfig = config;
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		// Change metadata and sync config are layered on top of the base class reply. Once a
		// change list is set, content.changes.repository must be present in it, because those
		// levels are read without checks.
		JSONObject json = super.toJSONObject();
		if(changeListJson != null) {
			JSONObject contentJson = (JSONObject)changeListJson.get("content");
			JSONObject changesJson = (JSONObject)contentJson.get("changes");
			Long syncItemsLastUpdateTS = (Long)changesJson.get("syncItemsLastUpdateTS");
			JSONObject repositoryJson = (JSONObject)changesJson.get("repository");
			json.put("repositoryId", repositoryId);
			// Only this timestamp is guarded, so the reply leaves the key out when the response
			// lacks it, while lastUpdatedId and eventId are put without such a check.
			if(syncItemsLastUpdateTS != null) {
				json.put("syncItemsLastUpdateTS", syncItemsLastUpdateTS);
			}
			json.put("lastUpdatedId", (Long)repositoryJson.get("lastUpdatedId"));
			json.put("eventId", (String)repositoryJson.get("eventId"));
			json.put("pageSize", pageSize);
			
		}
		// This is independent of the change list, so a reply can carry syncConfig even when no
		// change metadata was added.
		if (this.syncConfig != null) {
			json.put("syncConfig", this.syncConfig.toJSON());
		}

		Logger.logExit(this, methodName, request);
		return json;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected JSONArray buildTableRows() {
		JSONArray json = new JSONArray();
		if(changeListJson != null) {
			
			JSONObject contentJson = (JSONObject)changeListJson.get("content");
			JSONObject changesElementJson = (JSONObject)contentJson.get("changes");
			JSONObject repositoryJson = (JSONObject)changesElementJson.get("repository");
			JSONArray reposObjectsJsonArray = (JSONArray)repositoryJson.get("repositoryObjects");
			// Each repository object becomes a row with id, name and an attributes object. The
			// name and most attributes come from its lastObjState and are null or left out when
			// lastObjState is absent.
			if(reposObjectsJsonArray != null && reposObjectsJsonArray.size() > 0) {
				for(int i=0;i<reposObjectsJsonArray.size();i++) {
					JSONObject repositoryObj = (JSONObject)reposObjectsJsonArray.get(i);
					JSONObject lastObjState = (JSONObject) repositoryObj.get("lastObjState");
					
					JSONObject rowJSON = new JSONObject();
					rowJSON.put("id", repositoryObj.get("id"));
					rowJSON.put("name", (lastObjState != null) ? lastObjState.get("name") : null);
					
					JSONObject attributesJSON = new JSONObject();
					
					// add a few attributes to this JSON
					
					HitMediator.addAttribute(attributesJSON, "name", (lastObjState != null) ? (String)lastObjState.get("name") : null);
					HitMediator.addAttribute(attributesJSON, "subscriptionId", (String)repositoryObj.get("subscriptionId"));
					// add a default attribute that indicates whether or not the item is a folder
					JSONArray isFolderAttributeJSON = new JSONArray();
					isFolderAttributeJSON.add(repositoryObj.get("isFolder"));
					attributesJSON.put("isFolder", isFolderAttributeJSON);
					// add an array of IDs for the parents of this item
					attributesJSON.put("parents", repositoryObj.get("parentsAttributeJSON"));
					// Sync item IDs, the marker and registration IDs are copied from the
					// repository object itself, but repositoryId comes from this mediator's field
					// rather than from the response.
					attributesJSON.put("syncItemIds", repositoryObj.get("syncItemIds"));
					attributesJSON.put("repositoryId", this.repositoryId);
					attributesJSON.put("marker", repositoryObj.get("marker"));
					attributesJSON.put("registrationIds", repositoryObj.get("registrationIds"));
					
					// State fields are copied only when lastObjState exists, and each is put
					// whatever its value, null included, except the two guarded below.
					if(lastObjState != null) {
						attributesJSON.put("mimeType", lastObjState.get("mimeType"));
						attributesJSON.put("className", lastObjState.get("className"));
						attributesJSON.put("fileName", lastObjState.get("fileName"));
						attributesJSON.put("isCurrentVersion", lastObjState.get("isCurrentVersion"));
						attributesJSON.put("IsContainer", lastObjState.get("IsContainer"));
						attributesJSON.put("majorVersion", lastObjState.get("majorVersion"));
						attributesJSON.put("minorVersion", lastObjState.get("minorVersion"));
						
						// the ones below may not be present
						Object foldersFiledIn = lastObjState.get("foldersFiledIn");
						// Unlike the neighbouring state fields, these two keys are added only when
						// non-null, so they are absent rather than null in the attributes.
						if (foldersFiledIn != null) {
							attributesJSON.put("foldersFiledIn", foldersFiledIn);
						}
						Object state = lastObjState.get("foldersFiledInValueState");
						if (state != null) {
							attributesJSON.put("foldersFiledInValueState", state);
						}
						attributesJSON.put("parentId", lastObjState.get("parentId"));
						attributesJSON.put("teamspaceName", lastObjState.get("teamspaceName"));
						attributesJSON.put("IsRootFolder", lastObjState.get("IsRootFolder"));
						attributesJSON.put("eventType", lastObjState.get("eventType"));
						
						attributesJSON.put("IsHidden", lastObjState.get("IsHidden"));
						attributesJSON.put("contentSize", lastObjState.get("contentSize"));
						// The source key is ObjectStoreId with a capital O, while the output key
						// is objectStoreId.
						attributesJSON.put("objectStoreId", lastObjState.get("ObjectStoreId"));
						attributesJSON.put("objectId", lastObjState.get("objectId"));
					}
					
					// finally, add the above to the rowJSON
					rowJSON.put("attributes", attributesJSON);
					
					json.add(rowJSON);
				}
			}
			// Changed sync items follow all repository-object rows. With 3 repository objects and
			// 2 changed items, the array holds 5 rows, and the last 2 are marked isSyncItemChange
			// true. These rows carry objectId both as a row field and through addAttribute.
			JSONArray changedSyncItemsJsonArray = (JSONArray)changesElementJson.get("changedSyncItems");
			if(changedSyncItemsJsonArray != null && changedSyncItemsJsonArray.size() > 0) {
				for(int i=0;i<changedSyncItemsJsonArray.size();i++) {
					JSONObject changedSyncItem = (JSONObject)changedSyncItemsJsonArray.get(i);
					
					JSONObject rowJSON = new JSONObject();
					rowJSON.put("isSyncItemChange", true);
					rowJSON.put("id", changedSyncItem.get("id"));
					rowJSON.put("name", changedSyncItem.get("name"));
					rowJSON.put("objectId", changedSyncItem.get("objectId"));
					JSONObject attributesJSON = new JSONObject();
					HitMediator.addAttribute(attributesJSON, "objectId", (String)changedSyncItem.get("objectId"));
					rowJSON.put("attributes", attributesJSON);
					
					json.add(rowJSON);
				}
			}
		}
		return json;
	}

	@Override
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {
          // Returns an empty array whatever detailsStructure holds, so no magazine-view columns
          // are defined.
          JSONArray columns = new JSONArray();
          
          return columns;
	}

	@Override
	protected JSONObject buildTableColumns() throws Exception {
		final String methodName = "buildTableColums";
		Logger.logEntry(this, methodName, request);
		// Both columns are 26em wide and sortable, with labels looked up in the message resources
		// for the request locale under the keys name and search.results.header.id. Their fields,
		// name and id, match the keys buildTableRows sets on each row.
		JSONTableView tableView = new JSONTableView();
		JSONTableView.ColumnSet columnSet = tableView.createColumnSet();

		columnSet.addColumnProperty(buildColumnProperty(messageResources
				.getMessage(getLocale(), "name"), "26em", "name", false), true);
		columnSet
		.addColumnProperty(buildColumnProperty(messageResources
				.getMessage(getLocale(), "search.results.header.id"), "26em",
				"id", false), true);

		Logger.logExit(this, methodName, request);
		return tableView.toJson();
		
	}
	
	/**
	 * Builds one column descriptor map holding name, width, field and sortable. When removeSorting
	 * is true it also sets nosort to true and sortable to false; passing false yields only
	 * sortable true.
	 */
	private Map<String, Object> buildColumnProperty(String name, String width,
			String symbolicName, Boolean removeSorting) {
		Map<String, Object> propertyMap = new HashMap<String, Object>();
		propertyMap.put("name", name);
		propertyMap.put("width", width);
		propertyMap.put("field", symbolicName);
		// disable sorting
		if (removeSorting) {
			propertyMap.put("nosort", removeSorting);
		}
		propertyMap.put("sortable", !removeSorting);
		return propertyMap;
	}

}
