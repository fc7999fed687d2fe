/*
 * Collects repository administration data through setters and, when toJSONObject is called, adds
 * it to the JSON object the base class returns. Callers set only the fields that apply. Each null
 * field is left out of the response, with these exceptions: documentSystemProperties becomes an
 * empty array, and the three status flags plus syncEnabled are always written. The eight
 * IdLabelConfig lists each become arrays of label/value entries with optional dataType and
 * searchable, while the repository config and each property mapping serialize themselves through
 * their own toJSON. The setters keep references to the caller's objects, so changes made before
 * toJSONObject runs appear in the output.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.IdLabelConfig;
import com.ibm.ecm.configuration.PropertyMappingConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * AdminRepositoryDataMediator holds the repository administration data and converts it to JSON.
 * 
 */
public class AdminRepositoryDataMediator extends BaseMediator
{
	/**
	 * Serialization version number for this class.
	 */
	static final long serialVersionUID = 1;

	/**
	 * Each string is copied into the cmLanguages array in the collection's iteration order; when
	 * null the key is omitted.
	 */
	private Collection<String> cmLanguages = null;

	/**
	 * Each string is copied into the p8ConnectionPoints array in iteration order; when null the
	 * key is omitted.
	 */
	private Collection<String> p8ConnectionPoints = null;

	/**
	 * Each mapping contributes its own toJSON result to the propertyMapping array; when null the
	 * key is omitted.
	 */
	private Collection<PropertyMappingConfig> propertyMapping = null;

	/**
	 * Written whole, through its toJSON, under repositoryConfig.
	 */
	private RepositoryConfig repositoryConfig = null;

	/**
	 * Only four task manager values are read from this config; the rest of the settings are not
	 * written by this mediator.
	 */
	private SettingsConfig settingsConfig = null;

	/**
	 * The only list whose key is always written: null gives an empty documentSystemProperties
	 * array, not a missing key.
	 */
	private ArrayList<IdLabelConfig> documentSystemProperties = null;

	/**
	 * When null the folderSystemProperties key is omitted, unlike the document system list.
	 */
	private ArrayList<IdLabelConfig> folderSystemProperties = null;

	/**
	 * Written under the key properties.
	 */
	private ArrayList<IdLabelConfig> propertiesList = null;

	/**
	 * Written under the key folderProperties.
	 */
	private ArrayList<IdLabelConfig> folderPropertiesList = null;

	/**
	 * Written under the key documentProperties.
	 */
	private ArrayList<IdLabelConfig> documentPropertiesList = null;

	/**
	 * Written under the key documentMappingProperties.
	 */
	private ArrayList<IdLabelConfig> documentMappingPropertiesList = null;

	/**
	 * Written under the key onlyDocumentProperties.
	 */
	private ArrayList<IdLabelConfig> onlyDocumentProperties = null;

	/**
	 * Written under the key onlyFolderProperties.
	 */
	private ArrayList<IdLabelConfig> onlyFolderProperties = null;

	/**
	 * Defaults to true, so the response reports an update unless a caller clears it; written under
	 * teamspacUpdateStatus.
	 */
	private boolean teamspaceUpdated=true;
	
	/**
	 * Defaults to true; written under syncUpdateStatus through getSyncUpdated.
	 */
	private boolean syncUpdated = true;
	
	/**
	 * Defaults to false; always written, so clients see false when it was never set.
	 */
	private boolean abstractPersistableSupported = false;
	
	/**
	 * Each permission array is put into the response as the same instance the setter received, and
	 * only when non-null.
	 */
	private JSONArray teamspaceTemplatePermissions = null;
	
	private JSONArray teamspacePermissions = null;
	
	private JSONArray redactionPermissions = null;
	
	private JSONArray redactionPolicyPermissions = null;
	
	private JSONArray entryTemplatePermissions = null;
	
	private JSONArray searchPermissions = null;
	
	/**
	 * Written under appServerType only when non-null.
	 */
	private String appServerType = null;

	/**
	 * @return the teamspaceUpdated
	 */
	public boolean teamspacesUpdated() {
		return teamspaceUpdated;
	}

	/**
	 * @param updateTeamspaces the teamspaceUpdated to set
	 */
	public void setTeamspacesUpdated(boolean updateTeamspaces) {
		this.teamspaceUpdated = updateTeamspaces;
	}
	
	/**
	 * @return the abstractPersistableSupported
	 */
	public boolean abstractPersistableSupported() {
		return abstractPersistableSupported;
	}

	/**
	 * @param abstractPersistableSupported the abstractPersistableSupported to set
	 */
	public void setAbstractPersistableSupported(boolean abstractPersistableSupported) {
		this.abstractPersistableSupported = abstractPersistableSupported;
	}
	
	/**
	 * @return the syncUpdated
	 */
	public boolean getSyncUpdated() {
		// toJSONObject reads syncUpdateStatus through this method, so a subclass override changes
		// the written value.
		return syncUpdated;
	}

	/**
	 * @param updateSync the syncUpdated to set
	 */
	public void setSyncUpdated(boolean updateSync) {
		this.syncUpdated = updateSync;
	}

	/**
	 * @param appServerType the appServerType to set
	 */
	public void setAppServerType(String appServerType) {
		this.appServerType = appServerType;
	}
	
	/**
	 * Returns the settingsConfig.
	 * 
	 * @return the settingsConfig.
	 */
	public SettingsConfig getSettingsConfig()
	{
		return settingsConfig;
	}

	/**
	 * Sets the settings configuration.
	 * 
	 * @param settingsConfig
	 *            The settings configuration.
	 */
	public void setSettingsConfig(SettingsConfig settingsConfig)
	{
		// Only the four task manager getters of this config are used during serialization.
		this.settingsConfig = settingsConfig;
	}

	/**
	 * Sets the repository configuration.
	 * 
	 * @param repConfig
	 *            The repository configuration.
	 */
	public void setRepositoryConfig(RepositoryConfig repConfig)
	{
		this.repositoryConfig = repConfig;
	}

	/**
	 * Sets the connection points
	 * 
	 * @param list
	 *            The connection points.
	 */
	public void setP8ConnectionPoints(Collection<String> list)
	{
		// Stored by reference and iterated only inside toJSONObject.
		this.p8ConnectionPoints = list;
	}

	/**
	 * Sets the CM languages
	 * 
	 * @param list
	 *            The languages.
	 */
	public void setCMLanguages(Collection<String> list)
	{
		this.cmLanguages = list;
	}
	
	/**
	 * Sets the property mappings.
	 * 
	 * @param propertyMapping
	 */
	public void setPropertyMapping(Collection<PropertyMappingConfig> propertyMapping)
	{
		this.propertyMapping = propertyMapping;
	}

	/**
	 * Sets the documentSystemProperties.
	 * 
	 * @param propertiesList
	 *            The system properties list.
	 */
	public void setDocumentSystemProperties(ArrayList<IdLabelConfig> propertiesList)
	{
		// Setting null here still yields an empty documentSystemProperties array in the response.
		this.documentSystemProperties = propertiesList;
	}

	/**
	 * Sets the folderSystemProperties.
	 * 
	 * @param propertiesList
	 *            The system properties list.
	 */
	public void setFolderSystemProperties(ArrayList<IdLabelConfig> propertiesList)
	{
		this.folderSystemProperties = propertiesList;
	}

	/**
	 * Sets the folderProperties.
	 * 
	 * @param propertiesList
	 *            The properties list.
	 */
	public void setFolderProperties(ArrayList<IdLabelConfig> propertiesList)
	{
		this.folderPropertiesList = propertiesList;
	}
	/**
	 * Sets the properties.
	 * 
	 * @param propertiesList
	 *            The properties list.
	 */
	public void setProperties(ArrayList<IdLabelConfig> propertiesList)
	{
		this.propertiesList = propertiesList;
	}

	/**
	 * Sets the document properties.
	 * 
	 * @param propertiesList
	 *            The properties list.
	 */
	public void setDocumentProperties(ArrayList<IdLabelConfig> propertiesList)
	{
		this.documentPropertiesList = propertiesList;
	}

	/**
	 * Sets the document properties for document mapping.
	 * 
	 * @param propertiesList
	 *            The properties list.
	 */
	public void setDocumentMappingProperties(ArrayList<IdLabelConfig> propertiesList)
	{
		this.documentMappingPropertiesList = propertiesList;
	}
	
	/**
	 * Sets the onlyDocumentProperties.
	 * 
	 * @param propertiesList
	 *            The properties list.
	 */
	public void setOnlyDocumentProperties(ArrayList<IdLabelConfig> propertiesList)
	{
		this.onlyDocumentProperties = propertiesList;
	}

	/**
	 * Sets the onlyFolderProperties.
	 * 
	 * @param propertiesList
	 *            The properties list.
	 */
	public void setOnlyFolderProperties(ArrayList<IdLabelConfig> propertiesList)
	{
		this.onlyFolderProperties = propertiesList;
	}
	
	
	/**
	 * @param teamspaceTemplatePermissions the teamspaceTemplatePermissions to set
	 */
	public void setTeamspaceTemplatePermissions(JSONArray teamspaceTemplatePermissions) {
		this.teamspaceTemplatePermissions = teamspaceTemplatePermissions;
	}
	
	/**
	 * @param teamspacePermissions the teamspacePermissions to set
	 */
	public void setTeamspacePermissions(JSONArray teamspacePermissions) {
		this.teamspacePermissions = teamspacePermissions;
	}
		
	
	/**
	 * @param redactionPermissions the redactionPermissions to set
	 */
	public void setRedactionPermissions(JSONArray redactionPermissions) {
		this.redactionPermissions = redactionPermissions;
	}
	
	/**
	 * @param redactionPolicyPermissions the redactionPolicyPermissions to set
	 */
	public void setRedactionPolicyPermissions(JSONArray redactionPolicyPermissions) {
		this.redactionPolicyPermissions = redactionPolicyPermissions;
	}
	
	/**
	 * @param entryTemplatePermissions the entryTemplatePermissions to set
	 */
	public void setEntryTemplatePermissions(JSONArray entryTemplatePermissions) {
		this.entryTemplatePermissions = entryTemplatePermissions;
	}
	
	/**
	 * setSearchPermissions
	 * @param searchPermissions
	 */
	public void setSearchPermissions(JSONArray searchPermissions){
		this.searchPermissions = searchPermissions;
	}

	/**
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public AdminRepositoryDataMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		// Passes the request, resources and locale to BaseMediator; every field here keeps its
		// default until a setter runs.
		super(request, resources, locale);

	}


	/**
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected AdminRepositoryDataMediator(HttpServletRequest request, BaseMediator baseMediator)
	{
		// Only the base constructor receives baseMediator; this class's own fields still start at
		// their defaults.
		super(request, baseMediator);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";

		// Entries written below are added to the base object, and any base entry with the same key
		// is replaced.
		JSONObject jsonObject = super.toJSONObject();

		// A null config leaves the repositoryConfig key out.
		if (repositoryConfig != null)
		{
			JSONObject repositoryJSON = repositoryConfig.toJSON();
			jsonObject.put("repositoryConfig", repositoryJSON);
		}
		// Only these four task manager values are copied, not the full settings; whatever the
		// getters return, null included, is put as is.
		if (settingsConfig != null)
		{
			// only get a subset

			jsonObject.put("taskManagerServiceURL", settingsConfig.getTaskManagerServiceURL());
			jsonObject.put("taskManagerLogDirectory", settingsConfig.getTaskManagerLogDirectory());
			jsonObject.put("taskManagerServiceEnabled", settingsConfig.getTaskManagerServiceEnabled());
			jsonObject.put("taskManagerHeartBeatMonitor", settingsConfig.getTaskManagerHeartBeatMonitor());
		}
		
		// The key is spelled teamspacUpdateStatus, and readers of the response must use that exact
		// name; it is written whether true or false.
		jsonObject.put("teamspacUpdateStatus", teamspaceUpdated);
		
		jsonObject.put("abstractPersistableSupported", abstractPersistableSupported);
		
		jsonObject.put("syncUpdateStatus", getSyncUpdated());
		
		// Each array is added as the same JSONArray instance the setter received, so later changes
		// to it by the caller still show.
		if(teamspaceTemplatePermissions != null){
			jsonObject.put("teamspaceTemplatePermissions", teamspaceTemplatePermissions);
		}
		
		if(teamspacePermissions != null){
			jsonObject.put("teamspacePermissions", teamspacePermissions);
		}
		
		if(redactionPermissions != null){
			jsonObject.put("redactionPermissions", redactionPermissions);
		}
		
		if(redactionPolicyPermissions != null){
			jsonObject.put("redactionPolicyPermissions", redactionPolicyPermissions);
		}
		
		if(entryTemplatePermissions != null){
			jsonObject.put("entryTemplatePermissions", entryTemplatePermissions);
		}
		if(searchPermissions != null){
			jsonObject.put("searchPermissions", searchPermissions);
		}
		
		// An empty collection yields an empty array, not a missing key; only null omits it.
		if (cmLanguages != null)
		{
			JSONArray cmLanguagesJsonArray = new JSONArray();
			Iterator<String> it = cmLanguages.iterator();
			while (it.hasNext())
			{
				String lang = it.next();
				cmLanguagesJsonArray.add(lang);
			}

			jsonObject.put("cmLanguages", cmLanguagesJsonArray);
		}

		if (p8ConnectionPoints != null)
		{
			JSONArray p8ConnectionPointJsonArray = new JSONArray();
			Iterator<String> it = p8ConnectionPoints.iterator();
			while (it.hasNext())
			{
				String lang = it.next();
				p8ConnectionPointJsonArray.add(lang);
			}

			jsonObject.put("p8ConnectionPoints", p8ConnectionPointJsonArray);
		}



		// Each IdLabelConfig becomes an entry with label and value, where value is the object id;
		// dataType is added as its string and searchable as a boolean, each only when present. For
		// example, searchable "TRUE" becomes true while "yes" becomes false, because
		// Boolean.parseBoolean accepts only "true", ignoring case.
		if (propertiesList != null)
		{
			JSONArray propertiesJsonArray = new JSONArray();
			Iterator<IdLabelConfig> it = propertiesList.iterator();
			while (it.hasNext())
			{
				IdLabelConfig config = it.next();
				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("label", config.getLabel());
				jsonCriteria.put("value", config.getObjectId());
				// An absent attribute leaves its key out of the entry rather than writing null.
				if (config.getPropertyValue("dataType") != null)
				{
					jsonCriteria.put("dataType", config.getPropertyValue("dataType"));
				}
				if (config.getPropertyValue("searchable") != null)
				{
					jsonCriteria.put("searchable", Boolean.parseBoolean(config.getPropertyValue("searchable")));
				}
				propertiesJsonArray.add(jsonCriteria);
			}

			jsonObject.put("properties", propertiesJsonArray);

		}

		// Same entry shape as the properties list, written under documentProperties.
		if (documentPropertiesList != null)
		{
			JSONArray documentPropertiesJsonArray = new JSONArray();
			Iterator<IdLabelConfig> it = documentPropertiesList.iterator();
			while (it.hasNext())
			{
				IdLabelConfig config = it.next();
				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("label", config.getLabel());
				jsonCriteria.put("value", config.getObjectId());
				if (config.getPropertyValue("dataType") != null)
				{
					jsonCriteria.put("dataType", config.getPropertyValue("dataType"));
				}
				if (config.getPropertyValue("searchable") != null)
				{
					jsonCriteria.put("searchable", Boolean.parseBoolean(config.getPropertyValue("searchable")));
				}
				documentPropertiesJsonArray.add(jsonCriteria);
			}

			jsonObject.put("documentProperties", documentPropertiesJsonArray);
		}

		// Same entry shape, written under documentMappingProperties.
		if (documentMappingPropertiesList != null)
		{
			JSONArray documentMappingPropertiesJsonArray = new JSONArray();
			Iterator<IdLabelConfig> it = documentMappingPropertiesList.iterator();
			while (it.hasNext())
			{
				IdLabelConfig config = it.next();
				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("label", config.getLabel());
				jsonCriteria.put("value", config.getObjectId());
				if (config.getPropertyValue("dataType") != null)
				{
					jsonCriteria.put("dataType", config.getPropertyValue("dataType"));
				}
				if (config.getPropertyValue("searchable") != null)
				{
					jsonCriteria.put("searchable", Boolean.parseBoolean(config.getPropertyValue("searchable")));
				}
				documentMappingPropertiesJsonArray.add(jsonCriteria);
			}

			jsonObject.put("documentMappingProperties", documentMappingPropertiesJsonArray);
		}

		// Same entry shape, written under folderProperties.
		if (folderPropertiesList != null)
		{
			JSONArray propertiesJsonArray = new JSONArray();
			Iterator<IdLabelConfig> it = folderPropertiesList.iterator();
			while (it.hasNext())
			{
				IdLabelConfig config = it.next();
				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("label", config.getLabel());
				jsonCriteria.put("value", config.getObjectId());
				if (config.getPropertyValue("dataType") != null)
				{
					jsonCriteria.put("dataType", config.getPropertyValue("dataType"));
				}
				if (config.getPropertyValue("searchable") != null)
				{
					jsonCriteria.put("searchable", Boolean.parseBoolean(config.getPropertyValue("searchable")));
				}
				propertiesJsonArray.add(jsonCriteria);
			}

			jsonObject.put("folderProperties", propertiesJsonArray);

		}
		
	
		// Same entry shape, written under onlyFolderProperties.
		if (onlyFolderProperties != null)
		{
			JSONArray onlyFolderPropertiesJsonArray = new JSONArray();
			Iterator<IdLabelConfig> it = onlyFolderProperties.iterator();
			while (it.hasNext())
			{
				IdLabelConfig config = it.next();

				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("label", config.getLabel());
				jsonCriteria.put("value", config.getObjectId());
				if (config.getPropertyValue("dataType") != null)
				{
					jsonCriteria.put("dataType", config.getPropertyValue("dataType"));
				}
				if (config.getPropertyValue("searchable") != null)
				{
					jsonCriteria.put("searchable", Boolean.parseBoolean(config.getPropertyValue("searchable")));
				}
				onlyFolderPropertiesJsonArray.add(jsonCriteria);
			}
			jsonObject.put("onlyFolderProperties", onlyFolderPropertiesJsonArray);
		}
		// Same entry shape, written under onlyDocumentProperties.
		if (onlyDocumentProperties != null)
		{
			JSONArray onlyDocumentPropertiesJsonArray = new JSONArray();
			Iterator<IdLabelConfig> it = onlyDocumentProperties.iterator();
			while (it.hasNext())
			{
				IdLabelConfig config = it.next();

				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("label", config.getLabel());
				jsonCriteria.put("value", config.getObjectId());
				if (config.getPropertyValue("dataType") != null)
				{
					jsonCriteria.put("dataType", config.getPropertyValue("dataType"));
				}
				if (config.getPropertyValue("searchable") != null)
				{
					jsonCriteria.put("searchable", Boolean.parseBoolean(config.getPropertyValue("searchable")));
				}
				onlyDocumentPropertiesJsonArray.add(jsonCriteria);
			}
			jsonObject.put("onlyDocumentProperties", onlyDocumentPropertiesJsonArray);
		}

		// The array is created before the null check, so documentSystemProperties is always
		// present: empty when no list was set.
		JSONArray documentSystemPropertyMappingJsonArray = new JSONArray();
		
		if (documentSystemProperties != null)
		{
			Iterator<IdLabelConfig> it = documentSystemProperties.iterator();
			while (it.hasNext())
			{
				IdLabelConfig config = it.next();
				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("label", config.getLabel());
				jsonCriteria.put("value", config.getObjectId());
				if (config.getPropertyValue("dataType") != null)
				{
					jsonCriteria.put("dataType", config.getPropertyValue("dataType"));
				}
				if (config.getPropertyValue("searchable") != null)
				{
					jsonCriteria.put("searchable", Boolean.parseBoolean(config.getPropertyValue("searchable")));
				}
				documentSystemPropertyMappingJsonArray.add(jsonCriteria);
			}
		}
		jsonObject.put("documentSystemProperties", documentSystemPropertyMappingJsonArray);

		// A null folder list omits the folderSystemProperties key entirely.
		if (folderSystemProperties != null)
		{
			JSONArray folderSystemPropertyMappingJsonArray = new JSONArray();
			Iterator<IdLabelConfig> it = folderSystemProperties.iterator();
			while (it.hasNext())
			{
				IdLabelConfig config = it.next();

				JSONObject jsonCriteria = new JSONObject();
				jsonCriteria.put("label", config.getLabel());
				jsonCriteria.put("value", config.getObjectId());
				if (config.getPropertyValue("dataType") != null)
				{
					jsonCriteria.put("dataType", config.getPropertyValue("dataType"));
				}
				if (config.getPropertyValue("searchable") != null)
				{
					jsonCriteria.put("searchable", Boolean.parseBoolean(config.getPropertyValue("searchable")));
				}
				folderSystemPropertyMappingJsonArray.add(jsonCriteria);
			}
			jsonObject.put("folderSystemProperties", folderSystemPropertyMappingJsonArray);
		}

		// A null element in the collection would throw a NullPointerException at mapping.toJSON().
		if (propertyMapping != null)
		{
			JSONArray propertyMappingJsonArray = new JSONArray();
			Iterator<PropertyMappingConfig> it = propertyMapping.iterator();
			while (it.hasNext())
			{
				PropertyMappingConfig mapping = it.next();
				propertyMappingJsonArray.add(mapping.toJSON());
			}

			jsonObject.put("propertyMapping", propertyMappingJsonArray);
		}
		
		// Availability is checked on every serialization, so the value reflects the sync server at
		// that moment; the key is always present.
		if(SyncServerUtil.isSyncServerAvailable()){
			jsonObject.put("syncEnabled", true);
		}
		else{
			jsonObject.put("syncEnabled", false);
		}
		
		if(appServerType != null){
			jsonObject.put("appServerType", appServerType);
		}

		// The whole object is converted to a string for this message on every call, because Java
		// evaluates the argument before logDebug runs.
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}

	
}
