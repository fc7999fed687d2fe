/*
 * Collects the entry templates for a folder and the folder-level settings, and turns them into one
 * JSON response. Callers fill the template list either by calling addEntryTemplate once per
 * template or by handing over a whole list with setEntryTemplates. They then set the repository,
 * folder, counts and association flags through the setters. toJSONObject starts from the base
 * mediator's JSON, adds the scalar fields, and builds a data store with one item per template,
 * carrying that template's other fields as item properties. The template list is the state shared
 * between the adding methods and the serializer, and its order is the order of the items.
 */
package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONItem;
import com.ibm.ecm.util.JSONStore;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This mediator represents the data returned for the entry templates.
 *
 */
public class P8EntryTemplatesMediator extends BaseMediator
{ 
	/**
	 * Holds one template's values. The fields are package-private, so toJSONObject reads them
	 * directly instead of through the getters. addEntryTemplate never sets fileTypes, isDefault or
	 * currentFolderAsParent, so templates added that way keep null, false and false.
	 */
	public class EntryTemplate
	{
		String id;
		String vsId;
		String name;
		String description;
		String objectStoreName;
		String type;
		String targetClassSymbolicName;
		boolean currentFolderAsParent;
		boolean isDefault;
		public boolean isDefault()
		{
			return isDefault;
		}
	
		public void setDefault(boolean isDefault)
		{
			this.isDefault = isDefault;
		}
		/**
		 * Null means no file types were given; toJSONObject then sends an empty string instead of
		 * an array.
		 */
		String[] fileTypes = null;
		
		public String getId()
		{
			return id;
		}
		
		public void setId(String id)
		{
			this.id = id;
		}
		
		public String getVsId()
		{
			return vsId;
		}
		
		public void setVsId(String vsId)
		{
			this.vsId = vsId;
		}
		
		public String getName()
		{
			return name;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
		
		public String getType()
		{
			return type;
		}
		
		public void setType(String type)
		{
			this.type = type;
		}
		
		public String getDescription()
		{
			return description;
		}
		
		public void setDescription(String description)
		{
			this.description = description;
		}
		
		public String getObjectStoreName()
		{
			return objectStoreName;
		}
		
		public void setObjectStoreName(String objectStoreName)
		{
			this.objectStoreName = objectStoreName;
		}
		
		public boolean getCurrentFolderAsParent()
		{
			return currentFolderAsParent;
		}
		
		public void setCurrentFolderAsParent(boolean currentFolderAsParent)
		{
			this.currentFolderAsParent = currentFolderAsParent;
		}
		
		public String[] getFileTypes()
		{
			return fileTypes;
		}
		
		public void setFileTypes(String[] fileTypes)
		{
			this.fileTypes = fileTypes;
		}
		
		public void setTargetClassSymbolicName(String targetClassSymbolicName) {
			this.targetClassSymbolicName = targetClassSymbolicName;
		}
		
		public String getTargetClassSymbolicName() {
			return targetClassSymbolicName;
		}
	};
	
	private String repositoryId = null;
	private String folderId = null;
	private String folderName = null;
	private String folderPath = null;
	/**
	 * Reported as set by the caller, never derived from the template list, unlike num_templates.
	 */
	private int documentETCount = 0;
	private int folderETCount = 0;
	private boolean associationsExist = false;
	private boolean privEditAssociations = false;
	private boolean privCreateAssociations = false;
	
	private int maxTemplates;
	
	public P8EntryTemplatesMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}
	
	/**
	 * Items are serialized in list order. setEntryTemplates swaps in the caller's list object
	 * itself, so later addEntryTemplate calls append to that same list.
	 */
	ArrayList<EntryTemplate> entryTemplates = new ArrayList<EntryTemplate>();
	/**
	 * Always appends a new template, with no check for an id that is already present, so adding
	 * the same id twice produces two data store items.
	 */
	public void addEntryTemplate(String templateId,
								 String templateName, 
								 String templateDescription,
								 String objectStoreName,
								 String type,
							     String targetClassSymbolicName,
							     String versionSeriesId)
	{
		EntryTemplate entryTemplate = new EntryTemplate();
		entryTemplate.id = templateId;
		entryTemplate.name = templateName;
		entryTemplate.description = templateDescription;
		entryTemplate.objectStoreName = objectStoreName;
		entryTemplate.type = type;
		entryTemplate.targetClassSymbolicName = targetClassSymbolicName;
		entryTemplate.vsId = versionSeriesId;
		
		this.entryTemplates.add(entryTemplate);
	}
	
	/**
	 * The list must not be null, because toJSONObject reads its size and iterates it.
	 */
	public void setEntryTemplates(ArrayList<EntryTemplate> entryTemplates)
	{
		this.entryTemplates = entryTemplates;
	}
	

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public int getDocumentETCount() {
		return documentETCount;
	}

	public void setDocumentETCount(int documentETCount) {
		this.documentETCount = documentETCount;
	}

	public int getFolderETCount() {
		return folderETCount;
	}

	public void setFolderETCount(int folderETCount) {
		this.folderETCount = folderETCount;
	}
	

	
	public boolean getAssociationsExist()
	{
		return this.associationsExist;
	}
	
	public void setAssociationsExist(boolean associationsExist)
	{
		this.associationsExist = associationsExist;
	}
	
	public boolean getPrivEditEntryTemplateFolderAssociations()
	{
		return this.privEditAssociations;
	}
	
	public void setPrivEditEntryTemplateFolderAssociations(boolean privEditAssociations)
	{
		this.privEditAssociations = privEditAssociations;
	}
	
	public boolean getPrivCreateEntryTemplateFolderAssociations()
	{
		return this.privCreateAssociations;
	}
	
	public void setPrivCreateEntryTemplateFolderAssociations(boolean privCreateAssociations)
	{
		this.privCreateAssociations = privCreateAssociations;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		// Builds on the base mediator's JSON, so its keys are kept and the keys below are added to
		// them.
		JSONObject jsonObject = super.toJSONObject();

		jsonObject.put("repositoryId", this.getRepositoryId());
		jsonObject.put("folderDocid", this.getFolderId());
		jsonObject.put("folderName", this.getFolderName());
		jsonObject.put("folderPath", this.getFolderPath());
		// Counted from the list itself, so three addEntryTemplate calls give 3 whatever
		// document_ET_count and folder_ET_count were set to.
		jsonObject.put("num_templates",  new Integer(this.entryTemplates.size()));
		jsonObject.put("document_ET_count",  new Integer(this.getDocumentETCount()));
		jsonObject.put("folder_ET_count",  new Integer(this.getFolderETCount()));
		jsonObject.put("associationsExist", new Boolean(this.getAssociationsExist()));
		jsonObject.put("privEditEntryTemplateFolderAssociations", new Boolean(this.getPrivEditEntryTemplateFolderAssociations()));
		jsonObject.put("privCreateEntryTemplateFolderAssociations", new Boolean(this.getPrivCreateEntryTemplateFolderAssociations()));
		
		
		JSONStore DataStore = new JSONStore("template_name", "template_label", locale);

		// Create the datastore of entry templates
		for (EntryTemplate entryTemplate : entryTemplates)
		{
			String description = entryTemplate.description; 
			// A missing description is sent as an empty string, so template_desc is always a
			// string.
			if(description==null)
				description = "";
			Map properties = new HashMap();
			properties.put("template_desc", description);
			properties.put("objectStore", entryTemplate.objectStoreName);
			properties.put("currentFolderAsParent", entryTemplate.currentFolderAsParent);
			// Sends an empty string when no file types were set, so the key is always present.
			properties.put("fileTypes", entryTemplate.fileTypes != null ? entryTemplate.fileTypes : "");
			properties.put("isDefault", entryTemplate.isDefault);
			properties.put("addClassName", entryTemplate.targetClassSymbolicName);
			properties.put("vsId", entryTemplate.vsId); 
			
			// type is sent as part of the properties and not in a separate tag
			if (entryTemplate.type != null)
			{
				properties.put("type", entryTemplate.type.toUpperCase());
			}

			// Each item is created from the template's id and name, with the properties map
			// attached.
			JSONItem DataItem = DataStore.createDataItem(entryTemplate.id, entryTemplate.name, properties);

			DataStore.addItem(DataItem);
		}

		// Serialized only after the loop, once every template has been added as an item.
		jsonObject.put("datastore", DataStore.toJson());		
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
		return jsonObject;
	}
}
