package com.ibm.ecm.teamspace;

import com.ibm.ecm.security.Subject;
import com.ibm.ecm.security.User;
import com.ibm.ecm.security.UserGroup;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** 
* Business Object representing a single Teamspace
* 
*/
public class Teamspace {

	//JSON Data attributes
	private String className;
	private String modelVersion = null; // teamspace data model version
	private String name; //Teamspace name
	private String securityAdapterId; //ID of the adapter that can perform security operations on this team space
	private String description = ""; //Teamspace description
	private String type = ""; //Teamspace type
	/**
	 * Defaults to "published". The eight-argument constructor overwrites it as given, while
	 * setState turns null into "".
	 */
	private String state = "published";
	
	private String rootFolder = ""; //ID of the root folder (if one)
	private String json = ""; //JSON object with additional properties for the teamspace
	private String id = ""; //Teamspace ID
	
	private String lastModified = "";
	private String lastModifiedUser = "";
	private User lastModifiedUserInfo = null;
	private String templateId = "";
	
	private String defaultClass = "";
	private String defaultEntryTemplate = "";
	private String usesClasses = "";
	private List<String> searches;
	private TeamspaceValidator teamspaceValidator = null;
	private List<String> classes;
	private boolean validate = false; 
	private List<String> entryTemplates;
	

	private List<Subject> team; //List of users and groups that have access to the Teamspace
	private User currentUser; //User attempting to access the teamspace
	private SearchTemplateBase.ResultsDisplay columnProperties;
	
	private HttpServletRequest request = null;

	//Other properties
	private boolean syncEnabled = false;
	private boolean	isFavorite = false;
	
	//DDO object for internal processing
	private DKDDO ddo;
	
	/**
	 * Shared by the public constructors, which set request afterwards. The team list is stored by
	 * reference, so later changes to the caller's list show up in toJSON.
	 */
	private Teamspace(String name, String description, String type, String className, String properties, List<Subject> team) {
		this.name = name;
		this.description = description;
		this.type = type;
		this.className = className;
		json = properties;
		this.team = team;
	}

	public Teamspace(HttpServletRequest request, String name, String description, String type, String className, String properties, List<Subject> team) {
		this(name, description, type, className, properties, team);
		this.request = request;
	}
	
	/**
	 * Here state is stored as passed. A null is kept, unlike in setState.
	 */
	public Teamspace(HttpServletRequest request, String name, String description, String type, String className, String properties, List<Subject> team, String state) {
		this(name, description, type, className, properties, team);
		this.state = state;
		this.request = request;
	}
	
	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}	

	public String getClassName() {
		return className;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}

	public String getLastModified() {
		return lastModified;
	}	
	
	public void setCurrentUser(User user) {
		this.currentUser = user;
	}

	public User getCurrentUser() {
		return currentUser;
	}	
	
	public TeamspaceValidator getTeamspaceValidator() {
		return teamspaceValidator;
	}	
	
	public void setTeamspaceValidator(TeamspaceValidator tv) {
		teamspaceValidator = tv;
	}	
	
	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}
	
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getLastModifiedUser() {
		return lastModifiedUser;
	}
	
	public void setLastModifiedUser(String lastModifiedBy) {
		this.lastModifiedUser = lastModifiedBy;
	}
	
	public List<String> getSearches() {
		return searches;
	}	
	
	public void setSearches(List<String> searches) {
		this.searches = searches;
	}
	

	/**
	 * Returns the flag only. It runs no validation; toJSON reads the flag together with the
	 * validator.
	 */
	public boolean validate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public List<String> getClasses() {
		return classes;
	}	
	
	public void setClasses(List<String> classes) {
		this.classes = classes;
	}
	

	public List<String> getEntryTemplates() {
		return entryTemplates;
	}	
	
	public void setEntryTemplates(List<String> entryTemplates) {
		this.entryTemplates = entryTemplates;
	}
	
	public String getTemplateId() {
		return templateId;
	}	
	
	public void setTemplateId(String id) {
		this.templateId = id;
	}
	
	public String getState(){
		return state;
	}
	
	public void setState(String state){
		// Null is mapped to "" so the exported "state" is never a JSON null from this setter.
		if (state != null){
			this.state = state;
		}
		else {
			this.state = "";
		}
	}
	
	/**
	 * @return the ddo
	 */
	public DKDDO getDdo() {
		return ddo;
	}

	/**
	 * @param ddo the ddo to set
	 */
	public void setDdo(DKDDO ddo) {
		this.ddo = ddo;
	}

	
	/**
	 * @return the securityAdapterId
	 */
	public String getSecurityAdapterId() {
		return securityAdapterId;
	}

	/**
	 * @param securityAdapterId the securityAdapterId to set
	 */
	public void setSecurityAdapterId(String securityAdapterId) {
		this.securityAdapterId = securityAdapterId;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
		/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		// As with state, null becomes "", so "desc" is always a string once set through here.
		if (description != null) {
			this.description = description;
		}
		else {
			this.description = "";
		}
	}
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	
	/**
	 * @return the rootFolder
	 */
	public String getRootFolder() {
		return rootFolder;
	}
	
	/**
	 * @param folder the rootFolder to set
	 */
	public void setRootFolder(String folder) {
		this.rootFolder = folder;
	}
	
	/**
	 * @return the json
	 */
	public String getJson() {
		return json;
	}
	
	/**
	 * @param json the json to set
	 */
	public void setJson(String json) {
		this.json = json;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return the team
	 */
	public List<Subject> getTeam() {
		return team;
	}
	
	/**
	 * @param team the team to set
	 */
	public void setTeam(List<Subject> team) {
		this.team = team;
	}
	
	/**
	 * @return the defaultClass
	 */
	public String getDefaultClass() {
		return defaultClass;
	}
	
	/**
	 * @param defaultClass the defaultClass to set
	 */
	public void setDefaultClass(String defaultClass) {
		this.defaultClass = defaultClass;
	}
	
	/**
	 * @return the defaultEntryTemplate
	 */
	public String getDefaultEntryTemplate() {
		return defaultEntryTemplate;
	}
	
	/**
	 * @param defaultEntryTemplate the defaultEntryTemplate to set
	 */
	public void setDefaultEntryTemplate(String defaultEntryTemplate) {
		this.defaultEntryTemplate = defaultEntryTemplate;
	}
	
	/**
	 * @return the usesClasses
	 */
	public String getUsesClasses() {
		return usesClasses;
	}
	
	/**
	 * @param usesClasses the usesClasses to set
	 */
	public void setUsesClasses(String usesClasses) {
		this.usesClasses = usesClasses;
	}
	
	public SearchTemplateBase.ResultsDisplay getColumnProperties() {
		return columnProperties;
	}	
	
	public void setColumnProperties(SearchTemplateBase.ResultsDisplay columnProperties) {
		this.columnProperties = columnProperties;
	}
	
	
	public User getLastModifiedUserInfo() {
		return lastModifiedUserInfo;
	}
	
	public void setLastModifiedUserInfo(User lastModifiedUserInfo) {
		this.lastModifiedUserInfo = lastModifiedUserInfo;
	}
	
	/**
	 * Get the JSON used to export the teamspace as a template.
	 * @return JSON representation of the Teamspace object
	 */
	public JSONObject exportToJSON(){
		// The log label is "toJSON" here as well, so export entries look like toJSON entries in
		// the log.
		String methodName = "toJSON";
		// Starts empty so "dataModelVersion" is left out when json is null or fails to parse.
		String dataModelVersion = "";
		JSONObject jsonObj = new JSONObject();
		
		//Add additional properties to the teamspaceDriver teamspace object
		jsonObj.put("className", className);
		jsonObj.put("id", id);
		jsonObj.put("state", state);
		jsonObj.put("name",name);
		jsonObj.put("desc", description);
		jsonObj.put("lastModified", lastModified);
		jsonObj.put("lastModifiedUser", lastModifiedUser);
		if (lastModifiedUserInfo != null) {
			jsonObj.put("lastModifiedUserInfo", lastModifiedUserInfo.toJSON());
		}
		jsonObj.put("type", type);
		jsonObj.put("templateId", templateId);
		jsonObj.put("defaultClass", defaultClass);
		jsonObj.put("defaultEntryTemplate", defaultEntryTemplate);
		jsonObj.put("usesClasses", usesClasses);
		
		try {
			//Copy only the required fields from the JSON properties retrieved from repository
			if(json != null){
				// An IOException is logged and the fields already put are returned. A stored value
				// that parses to something other than an object fails the cast, which is not
				// caught here.
				JSONObject jobject = (JSONObject) JSONObject.parse(json);
				
				jsonObj.put("roles", jobject.get("roles")); 
				// The stored key is "membersArray" but the exported key is "members".
				jsonObj.put("members", jobject.get("membersArray")); 
				jsonObj.put("searchTemplates", jobject.get("searchTemplates")); 
				jsonObj.put("contentClasses", jobject.get("contentClasses")); 
				jsonObj.put("entryTemplates", jobject.get("entryTemplates")); 
				jsonObj.put("folders", jobject.get("folders"));	
				jsonObj.put("columnProperties", jobject.get("columnProperties")); 
				jsonObj.put("templateName", jobject.get("name")); 
				dataModelVersion = (String) jobject.get("dataModelVersion"); 	
				
				//Add the permissions for owner
				JSONObject permissionObj = new JSONObject();
				// Whenever json is present, exactly one fixed owner entry is written as
				// "permissions". No permissions are copied from the stored properties.
				permissionObj.put("accessMask", 984531);
				permissionObj.put("roleName", null);
				permissionObj.put("granteeType", 2000);
				permissionObj.put("granteeName", "#CREATOR-OWNER");
				permissionObj.put("inheritableDepth", 0);
				permissionObj.put("accessType", 1);
				
				JSONArray permissionArray = new JSONArray();
				permissionArray.add(permissionObj);
				
				jsonObj.put("permissions", permissionArray);
				Logger.logDebug(this, methodName, request, "json: "+this.json);
			}			
		} catch (IOException e) {
			Logger.logError(this, methodName, request, e);
		}
		// Null (key absent) and "" both leave "dataModelVersion" out of the export.
		if (dataModelVersion != null && dataModelVersion.length() > 0) {
			jsonObj.put("dataModelVersion", dataModelVersion);
		}
		Logger.logDebug(this, methodName, request,
				"Returning JSON:" + jsonObj.toString());
		
		return jsonObj;		
	}			

	
	/**
	 * Get the JSON representation of the teamspaceDriver Teamspace object.
	 * @return JSON representation of the Teamspace object
	 */
	@SuppressWarnings("rawtypes")
	public JSONObject toJSON(){

		String methodName = "toJSON";
		JSONObject jsonObj = new JSONObject();
		
		//Add additional properties to the teamspaceDriver teamspace object
		jsonObj.put("className", className);
		jsonObj.put("id", id);
		jsonObj.put("state", state);
		// Always "offline", whatever the value of state.
		jsonObj.put("states", "offline");
		jsonObj.put("name",name);
		jsonObj.put("desc", description);
		Logger.logDebug(this, methodName, request, "name: "+name);
		Logger.logDebug(this, methodName, request, "desc: "+description);
		jsonObj.put("lastModified", lastModified);
		jsonObj.put("lastModifiedUser", lastModifiedUser);
		if (lastModifiedUserInfo != null) {
			jsonObj.put("lastModifiedUserInfo", lastModifiedUserInfo.toJSON());
		}
		jsonObj.put("type", type);
		jsonObj.put("templateId", templateId);
		jsonObj.put("defaultClass", defaultClass);
		jsonObj.put("defaultEntryTemplate", defaultEntryTemplate);
		jsonObj.put("usesClasses", usesClasses);		
			
		//Add other properties
		jsonObj.put("syncEnabled", syncEnabled);
		jsonObj.put("isFavorite", isFavorite);
		
		try {
			//Copy the JSON properties retrieved from repository
			if(json != null){
				// Unlike exportToJSON, the whole parsed object goes under "props", not a chosen
				// subset. The same IOException and cast rules apply.
				JSONObject jobject = (JSONObject) JSONObject.parse(json);
				jsonObj.put("props", jobject); 
				Logger.logDebug(this, methodName, request, "json props: "+this.json);
				jsonObj.put("templateName", jobject.get("name")); 
			}			
		} catch (IOException e) {
			Logger.logError(this, methodName, request, e);
		}	
		
		//Loop through team and convert each member to JSONObject
		JSONArray jsonArray = new JSONArray();
		// The array is attached before it is filled. Because it is the same object, members added
		// below appear in the result, and "team" is always present, empty when team is null.
		jsonObj.put("team", jsonArray);
		if (team != null) {
			Iterator iter = team.iterator();
			while (iter.hasNext()) {
				Subject member = (Subject) iter.next();
				JSONObject memberJson = null;
				// Any Subject that is not a UserGroup is cast to User. A third Subject type would
				// throw ClassCastException here.
				if (member instanceof UserGroup) {
					memberJson = ((UserGroup)member).toJSON();
				} else {
					memberJson = ((User)member).toJSON();
				}
				jsonArray.add(memberJson);
			}
		}
		
		//Add the current user for privilege checking
		if (currentUser != null) {
			JSONObject currentUserJson = currentUser.toJSON();
			jsonObj.put("currentUser", currentUserJson);
		}
		//If validate was requested, then add the section with bad items to the JSON
		if (validate && getTeamspaceValidator() != null ) {
			jsonObj.put("validate", true);
			jsonObj.put("invalidClasses",getTeamspaceValidator().getInvalidClasses()); 
			jsonObj.put("invalidEntryTemplates",getTeamspaceValidator().getInvalidEntryTemplates()); 
			jsonObj.put("invalidSearches",getTeamspaceValidator().getInvalidSearches()); 
			jsonObj.put("invalidFoldersandDocs",getTeamspaceValidator().getInvalidFoldersandDocs()); 
		}
		else {
			Logger.logDebug(this, methodName, request, "validate="+validate+
				" : teamspaceValidator="+getTeamspaceValidator());
		}			
		Logger.logDebug(this, methodName, request,
				"Returning JSON:" + jsonObj.toString());
		
		return jsonObj;
	}			

}
