/*
 * Holds one teamspace's properties in a single JSONObject and reads or writes them under fixed
 * keys such as "templateId", "contentClasses", "searchTemplates", "members" and "folders". The
 * object is either built empty or parsed from a JSON string, and every accessor then works on that
 * object in place. The add methods append to arrays that must already be present, which in
 * practice means they came from parsed JSON. toJson serializes the current state of the object,
 * whereas getJson returns only the raw string that was passed in.
 */
package com.ibm.ecm.teamspace;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ListIterator;

import javax.servlet.ServletRequest;

/**
 * Class to manage the JSON Object representing a teamspace
 * 
 */
public class TeamspaceDB {

	private JSONObject teamspace;
	private ServletRequest request = null;
	private String json = null;

	public TeamspaceDB(ServletRequest request) {
		String methodName = "TeamspaceDB";
		this.request = request;
		try {
			teamspace = new JSONObject();
		} catch (NullPointerException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
	}

	/**
	 * If parsing fails with an IOException or a NullPointerException, the error is only logged and
	 * teamspace stays unset, so every later accessor depends on the parse having succeeded.
	 */
	public TeamspaceDB(ServletRequest request, String json) {

		String methodName = "TeamspaceDB";
		this.request = request;
		this.json = json;
		try {
			teamspace = (JSONObject) JSON.parse(json);
			Logger.logDebug(this, methodName, request,
					"teamspace: " + teamspace.toString());
		} catch (NullPointerException e) {
			Logger.logError(this, methodName, request, e);
		} catch (IOException e) {
			Logger.logError(this, methodName, request, e);
		}
	}
	
	/**
	 * This string is not updated by the put-based setters, so after any change toJson must be used
	 * to get the current content.
	 */
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}	

	public String toJson() {
		return teamspace.toString();
	}

	public String getTeamspaceTemplateId() {
		String templateId = (String) teamspace.get("templateId");
		return templateId;
	}

	public void setTeamspaceTemplateId(String id) {
		teamspace.put("templateId", id);
	}
	
	public String getDefaultClass() {
		String defaultClass = (String) teamspace.get("defaultClass");
		return defaultClass;
	}

	public void setDefaultClass(String defaultClass) {
		teamspace.put("defaultClass", defaultClass);
	}
	
	public String getDefaultEntryTemplate() {
		String defaultEntryTemplate = (String) teamspace.get("defaultEntryTemplate");
		return defaultEntryTemplate;
	}

	public void setDefaultEntryTemplate(String defaultEntryTemplate) {
		teamspace.put("defaultEntryTemplate", defaultEntryTemplate);
	}

	public void setTeamspaceModelVersion(String version) {
		teamspace.put("dataModelVersion", version);
	}
	
	/**
	 * A missing key returns null, not "". The catch leaves "" only when the lookup or the String
	 * cast throws, for example when the stored value is a number.
	 */
	public String geTeamspaceModelVersion() {
		String teamspaceModelVersion="";
		try {
			teamspaceModelVersion = (String) teamspace.get("dataModelVersion");
		} catch (Exception e) {
			//leave teamspaceModelVersion as ""
		}		
		return teamspaceModelVersion;
	}	

	/**
	 * Precondition: "contentClasses" must already hold a JSONArray; on a missing key jsonArray is
	 * null and add throws. The same holds for addEntryTemplate and addSearch with their keys.
	 */
	public void addClass(JSONObject classId) {
		JSONArray jsonArray = (JSONArray) teamspace.get("contentClasses");
		jsonArray.add(classId);
	}

	public void addEntryTemplate(JSONObject entryTemplate) {
		JSONArray jsonArray = (JSONArray) teamspace.get("entryTemplates");
		jsonArray.add(entryTemplate);
	}	
	
	/**
	 * Unlike addSearch, this tolerates a missing "searchTemplates" key and does nothing in that
	 * case.
	 */
	public void clearSearches() {
		JSONArray jsonArray = (JSONArray) teamspace.get("searchTemplates");
		if (jsonArray != null) {
			jsonArray.clear();
		}
	}

	public void addSearch(JSONObject item) {
		JSONArray jsonArray = (JSONArray) teamspace.get("searchTemplates");
		jsonArray.add(item);
	}

	public JSONArray getSearches() {
		JSONArray jsonArray = (JSONArray) teamspace.get("searchTemplates");
		if (jsonArray != null) {
			// The clone of the ArrayList-based JSONArray is shallow, so callers can add or remove
			// entries without changing the stored list, but the entry objects are still shared.
			jsonArray = (JSONArray) jsonArray.clone();
		}
		return jsonArray;
	}
	/**
	 * Set the folders for the teamspace. These will be persisted as a string.
	 * @param jsonArray
	 */
	public void setFolders(JSONArray jsonArray) {
		// Folders are stored as text, for example [{"id":"a"}] becomes the string
		// "[{\"id\":\"a\"}]", and getFolders parses it back into an array.
		String jsonString = jsonArray.toString();
		teamspace.put("folders", jsonString);
	}
	public void setRoles(JSONArray jsonArray){
		teamspace.put("roles", jsonArray);
	}
	/**
	 * get the folders for the teamspace. 
	 * @return
	 */
	public JSONArray getFolders() {
		// A missing key or unparsable text yields an empty array rather than null.
		String jsonString = (String) teamspace.get("folders");
		JSONArray jsonArray = new JSONArray();
		try {
			if (jsonString != null) {
				jsonArray = JSONArray.parse(jsonString);
			}
		} catch (IOException e) {
			// gracefully ignore, just reassign to blank array
		}
		return jsonArray;
	}

	public JSONArray getClasses() {
		JSONArray jsonArray = (JSONArray) teamspace.get("contentClasses");
		return jsonArray;
	}

	public JSONArray getRoles() {
		JSONArray jsonArray = (JSONArray) teamspace.get("roles");
		return jsonArray;
	}

	public JSONArray getMembers() {
		String methodName = "getMembers";
		JSONArray jsonArray = (JSONArray) teamspace.get("members");
		if (jsonArray != null) {
			ListIterator iterator = jsonArray.listIterator();
			while (iterator.hasNext()) {
				JSONObject member = (JSONObject) iterator.next();
				String displayName = (String) member.get("displayName");
				String shortName = (String) member.get("name");
				Logger.logDebug(this, methodName, request, "shortName: "
						+ shortName);
				Logger.logDebug(this, methodName, request, "displayName: "
						+ displayName);
				// The stored array is changed in place: a member with no displayName gets its
				// "name" copied into it, and the returned array is the stored one, not a copy.
				if (displayName == null) {
					// Use the short name as display name and set the member back into the array
					member.put("displayName", shortName);
					iterator.set(member);
					Logger.logDebug(this, methodName, request,
							"added short name as display name");
				}
				else {
					Logger.logDebug(this, methodName, request,
							"had a display name");
				}
			}
		}
		return jsonArray;
	}
	
	public void setMembers(JSONArray jsonArray) {
		teamspace.put("members", jsonArray);
	}

	public JSONArray getEntryTemplates() {
		JSONArray jsonArray = (JSONArray) teamspace.get("entryTemplates");
		return jsonArray;
	}
	
	public String getUsesClasses() {
		String usesClasses = (String) teamspace.get("usesClasses");
		return usesClasses;
	}

	public void setUsesClasses(String usesClasses) {
		teamspace.put("usesClasses", usesClasses);
	}

	/**
	 * Get the column properties for this teamspace
	 * @return the column properties
	 */
	public SearchTemplateBase.ResultsDisplay getColumnProperties() {
		SearchTemplateBase.ResultsDisplay columnProps = null;
		Object propsObj = teamspace.get("columnProperties");
		
		// Only a JSONObject value is converted; a missing value or any other type gives null.
		if (propsObj instanceof JSONObject) {
			columnProps = new SearchTemplateBase.ResultsDisplay();
			columnProps.fromJSON((JSONObject)propsObj);
		}
		
		return columnProps;
	}


}
