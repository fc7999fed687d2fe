package com.ibm.ecm.teamspace;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the invalid items collected during validation. Each array is null until its setter is
 * called.
 */
public class TeamspaceValidator {

	private JSONArray invalidClasses;
	private JSONArray invalidEntryTemplates;
	private JSONArray invalidSearches;
	private JSONArray invalidFoldersandDocs;
	

	public JSONArray getInvalidClasses() {
		return invalidClasses;
	}

	public void setInvalidClasses(JSONArray invalidClasses) {
		this.invalidClasses = invalidClasses;
	}

	public JSONArray getInvalidSearches() {
		return invalidSearches;
	}

	public void setInvalidSearches(JSONArray invalideSearches) {
		this.invalidSearches = invalideSearches;
	}
	
	public JSONArray getInvalidFoldersandDocs() {
		return invalidFoldersandDocs;
	}

	public void setInvalidFoldersandDocs(JSONArray invalidFoldersandDocs) {
		this.invalidFoldersandDocs = invalidFoldersandDocs;
	}

	public JSONArray getInvalidEntryTemplates() {
		return invalidEntryTemplates;
	}

	public void setInvalidEntryTemplates(JSONArray invalidEntryTemplates) {
		this.invalidEntryTemplates = invalidEntryTemplates;
	}

	
	/**
	 * Moves each folder whose id matches an entry in childItemsArray out of foldersArray and into
	 * jsonArray, changing both caller arrays in place. childItemsArray must be non-null whenever
	 * folders exist, and every child must have an id. Returns the last folder examined, or null
	 * when foldersArray is null or empty.
	 */
	public JSONObject removeInvalidJsonFolderChildItems(HttpServletRequest request,  JSONArray foldersArray, JSONArray childItemsArray, JSONArray jsonArray){
		final String methodName = "findJsonObjectById";
		Logger.logEntry(this, methodName, request);
		
		Logger.logDebug(this, methodName, request, "foldersArray = " + foldersArray);
		
		
		JSONObject object = null;
		if(foldersArray != null){
			
			Logger.logDebug(this, methodName, request, "number of folders = " + foldersArray.size());
			
			ListIterator iterator = foldersArray.listIterator();
			while(iterator.hasNext()){
				object = (JSONObject)iterator.next();
				String id = (String)object.get("id");
				String type = (String)object.get("type");
				String name = (String)object.get("name");
				String path = (String)object.get("path");
				
				JSONObject invalidObject = new JSONObject();
				invalidObject.put("type", type);
				invalidObject.put("name", name);
				invalidObject.put("path", path);
				invalidObject.put("id", id);
				
				Logger.logDebug(this, methodName, request, "id = " + id);
				//move the folders that match one of the child items into the given array
				ListIterator iterator2 = childItemsArray.listIterator();
				
				while(iterator2.hasNext()){
						JSONObject object2 = (JSONObject)iterator2.next();
						String id2 = (String)object2.get("id");
						if(id2.equals(id))
						{
							jsonArray.add(object);
							iterator.remove();
						}
				}
					
			}
		
		}
			return object;
	}
	

	
	
	/**
	 * If nothing matches, or there are no folders, this returns null. Every folder needs an id,
	 * or equals throws.
	 */
	public JSONObject findJsonObjectById(HttpServletRequest request,  TeamspaceDB teamspaceDB, String objectId){
		final String methodName = "findJsonObjectById";
		Logger.logEntry(this, methodName, request);
		
		JSONArray foldersArray =  teamspaceDB.getFolders();
		Logger.logDebug(this, methodName, request, "foldersArray = " + foldersArray);
		
		JSONObject object = null;
		if(foldersArray != null){
			Logger.logDebug(this, methodName, request, "number of folders = " + foldersArray.size());
			ListIterator iterator = foldersArray.listIterator();
			while(iterator.hasNext()){
				object = (JSONObject)iterator.next();
				String id = (String)object.get("id");
				Logger.logDebug(this, methodName, request, "id = " + id);
				Logger.logDebug(this, methodName, request, "objectId = " + objectId);
				if(id.equals(objectId)){
					return object;
				}
				
			}
		
		}
			return null;
	}
	
	/**
	 * Remove the reference to non existing folder (doc) 
	 * @param request
	 * @param teamspaceDB
	 */
	@SuppressWarnings("unchecked")
	public void cleanUpFolderDataRefs(HttpServletRequest request, TeamspaceDB teamspaceDB ){
		final String methodName = "validateFolderData";
		Logger.logEntry(this, methodName, request);
		
		JSONArray foldersArray =  teamspaceDB.getFolders();
		Logger.logDebug(this, methodName, request, "foldersArray = " + foldersArray);
		
		//Get the list of invalid folders & docs (these were removed out of the folders DB).
		JSONArray jsonArrayOfInvalidItems = getInvalidFoldersandDocs();
		
		JSONObject object = null;
		if(foldersArray != null){
			
			Logger.logDebug(this, methodName, request, "number of folders = " + foldersArray.size());
						
			ListIterator iterator = foldersArray.listIterator();
			
			while(iterator.hasNext()){
				object = (JSONObject)iterator.next();
				String id = (String)object.get("id");
				String type = (String)object.get("type");
				String name = (String)object.get("name");
				Logger.logDebug(this, methodName, request, "name = " + name + " :type = " + type);
				
				if(type == null || type.equals("folder")){//This is a folder.
					
					//iterate over the invalid items and remove their references from the folder's children
					ListIterator invalidItemsiterator = jsonArrayOfInvalidItems.listIterator();
					while(invalidItemsiterator.hasNext()){
						JSONObject invalidItem = (JSONObject)invalidItemsiterator.next();
						String invalidItemId = (String)invalidItem.get("id");
						Logger.logDebug(this, methodName, request, "invalidItemId = " + invalidItemId);
						
						//Check if the 'children' property of this object contains an array of obejcts or is just an
						//object. See below:
						
						/*{"children": {"_reference": {"id":"AE01294D-A6A0-A99D-1571-E5F9AC983044",
						 	  "type":"folder",
                            "name":"Settlements",
							  "path":"/Teamspace/Refinancing/Settlements"
										}}, 
                        "id":"24F866B3-85B7-6483-67FD-608ED33AD412",
                         "type":"folder",
						  "name":"Refinancing",
                             "path":"/Teamspace/Refinancing"}*/
						
						JSONArray children = null;
						// "children" is either an array of {"_reference": id} objects or a single
						// such object. A matching single object is replaced with an empty array,
						// so later invalid items for this folder take the array branch.
						if(object.get("children") instanceof JSONArray){
							Logger.logDebug(this, methodName, request, "has array of children");	
							children = (JSONArray)object.get("children");
							//iterate over this array to remove the child item
							ListIterator referencesIterator = children.listIterator();
							while(referencesIterator.hasNext()){
								JSONObject reference = (JSONObject)referencesIterator.next();
								String _value = (String)reference.get("_reference");
								//remove
								Logger.logDebug(this, methodName, request, "remove: " + _value);
									if(_value != null){
										if(_value.equals(invalidItemId)){
											// The iterator's own remove keeps the loop over
											// children valid while entries are taken out.
											referencesIterator.remove();
											
										}
									}
								}//End of inner while loop		
						}else{
							Logger.logDebug(this, methodName, request, "no instance of array");	
							//The children may already have been removed, so make sure it doesn't error.
							JSONObject reference = (JSONObject)object.get("children");
							if(reference != null){
								String _value = (String)reference.get("_reference");
								//remove
								Logger.logDebug(this, methodName, request, "remove: " + _value);
								
								if(_value != null){
									if(_value.equals(invalidItemId)){
										object.put("children", new JSONArray());
										
									}
								}
							}
						} //End of child object check for array												
					}//End of outer while loop			
				}
			}
				
		}
		// The folders were edited in place, and the same array is stored back.
		teamspaceDB.setFolders(foldersArray);
	}
}
