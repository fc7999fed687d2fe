/*
 * Collects the entry templates available for a Content Manager folder and serializes them,
 * together with folder details, counts and association privileges, into one JSON object. Callers
 * fill the scalar fields through setters and add templates either one at a time with
 * addEntryTemplate or by replacing the whole list. toJSONObject then copies the scalars onto the
 * base mediator's JSON and turns each template into an item of a JSONStore built with
 * template_name and template_label as its attribute names. The nested EntryTemplate class holds
 * one template's fields, which addEntryTemplate and toJSONObject read directly.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONItem;
import com.ibm.ecm.util.JSONStore;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMEntryTemplatesMediator extends BaseMediator {

	private String RepositoryId = null;
	
	private String FolderId = null;
	
	private String FolderName = null;
	
	private String FolderPath = null;
	
	/**
	 * Both type counts are stored exactly as callers set them and are not derived from the
	 * template list, unlike num_templates.
	 */
	private int DocumentETCount = 0;
	
	private int FolderETCount = 0;
	
	private boolean AssociationsExist = false;
	
	/**
	 * The two privilege flags are reported under the longer keys
	 * privEditEntryTemplateFolderAssociations and privCreateEntryTemplateFolderAssociations.
	 */
	private boolean privEditAssociations = false;
	
	private boolean privCreateAssociations = false;
	
	/**
	 * Starts empty, so with nothing added toJSONObject reports zero templates and a store with no
	 * items.
	 */
	private ArrayList<EntryTemplate> entryTemplates = new ArrayList<EntryTemplate>();
	
	private int maxTemplates;
	
	public CMEntryTemplatesMediator( 
			HttpServletRequest request, MessageResources messages, Locale locale) {

		super(request, messages, locale);

	}

	/**
	 * Replaces the list rather than merging into it, so templates added earlier are dropped and
	 * later addEntryTemplate calls append to the list passed in here.
	 */
	public void setEntryTemplates( ArrayList<EntryTemplate> entryTemplates ) {
		this.entryTemplates = entryTemplates;
	}	
	
	public String getRepositoryId() {
		return this.RepositoryId;
	}

	public void setRepositoryId( String RepositoryId ) {
		this.RepositoryId = RepositoryId;
	}
	
	public String getFolderId() {
		return this.FolderId;
	}

	public void setFolderId( String FolderId ) {
		this.FolderId = FolderId;
	}	

	public int getDocumentETCount() {
		return this.DocumentETCount;
	}
	
	public void setDocumentETCount(int DocumentETCount) {
		this.DocumentETCount = DocumentETCount;
	}	

	public int getFolderETCount() {
		return this.FolderETCount;
	}
	
	public void setFolderETCount(int FolderETCount) {
		this.FolderETCount = FolderETCount;
	}	
	
	public String getFolderName() {
		return this.FolderName;
	}

	public void setFolderName( String FolderName ) {
		this.FolderName = FolderName;
	}	

	public String getFolderPath() {
		return this.FolderPath;
	}

	public void setFolderPath( String FolderPath ) {
		this.FolderPath = FolderPath;
	}

	public boolean getAssociationsExist() {
		return AssociationsExist;
	}

	public void setAssociationsExist(boolean associationsExist) {
		AssociationsExist = associationsExist;
	}

	public boolean getPrivEditEntryTemplateFolderAssociations() {
		return privEditAssociations;
	}

	public void setPrivEditAssociations(boolean privEditAssociations) {
		this.privEditAssociations = privEditAssociations;
	}	
	
	public boolean getPrivCreateEntryTemplateFolderAssociations() {
		return privCreateAssociations;
	}

	public void setPrivCreateAssociations(boolean privCreateAssociations) {
		this.privCreateAssociations = privCreateAssociations;
	}	
	
	
	/**
	 * Appends a template with only the six given fields, so currentFolderAsParent and isDefault
	 * stay false and fileTypes stays null. No check is made for an existing id, so adding the same
	 * id twice adds two entries.
	 */
	public void addEntryTemplate(String templateId, String templateItemId, String templateName, String templateDescription, String type, String targetClassId ) {

		EntryTemplate entryTemplate = new EntryTemplate();
		
		entryTemplate.id = templateId;

		entryTemplate.itemId = templateItemId;

		entryTemplate.name = templateName;

		entryTemplate.description = templateDescription;

		entryTemplate.type = type;

		entryTemplate.targetClassId = targetClassId;
		
		entryTemplates.add(entryTemplate);

	}
	
		
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject"; //$NON-NLS-1$

		JSONObject jsonObject = super.toJSONObject();

		jsonObject.put("repositoryId", getRepositoryId()); //$NON-NLS-1$

		jsonObject.put("folderDocid", getFolderId()); //$NON-NLS-1$

		jsonObject.put("folderName", getFolderName() ); //$NON-NLS-1$

		jsonObject.put("folderPath", getFolderPath() ); //$NON-NLS-1$		

		// Counted from the list itself, one store item being created per list element below.
		jsonObject.put("num_templates", new Integer( this.entryTemplates.size() )); //$NON-NLS-1$

		jsonObject.put("document_ET_count", new Integer( this.getDocumentETCount() )); //$NON-NLS-1$

		jsonObject.put("folder_ET_count", new Integer( this.getFolderETCount() )); //$NON-NLS-1$

		// if true, at least 1 association exists
		jsonObject.put("associationsExist", new Boolean( this.getAssociationsExist() )); //$NON-NLS-1$
		
		jsonObject.put("privEditEntryTemplateFolderAssociations", new Boolean( this.getPrivEditEntryTemplateFolderAssociations())); //$NON-NLS-1$

		jsonObject.put("privCreateEntryTemplateFolderAssociations", new Boolean( this.getPrivCreateEntryTemplateFolderAssociations())); //$NON-NLS-1$
		
		// Each template becomes one item of this store, created from its id and name plus a
		// property map.
		JSONStore DataStore = new JSONStore("template_name", "template_label", this.locale);		

		Iterator<EntryTemplate> entryTemplatesItr = entryTemplates.iterator();
		
		while( entryTemplatesItr.hasNext() ) {
			
			EntryTemplate entryTemplate = entryTemplatesItr.next();
			
			String description = entryTemplate.description;
			// A null description becomes an empty string so template_desc always holds a string.
			if( description == null ) {
				description = ""; //$NON-NLS-1$
			}
			
			
			Map properties = new HashMap();

			properties.put("template_desc", description);
			
			properties.put("currentFolderAsParent", entryTemplate.currentFolderAsParent);

			// fileTypes is added only when set, so templates created by addEntryTemplate carry no
			// fileTypes key.
			if( entryTemplate.fileTypes != null ) {
				properties.put("fileTypes", entryTemplate.fileTypes);
			}
			
			properties.put("isDefault", entryTemplate.isDefault);
			
			properties.put("itemId", entryTemplate.getItemId());

			// The type is upper-cased, so "document" is published as "DOCUMENT"; a null type
			// leaves the key out.
			if (entryTemplate.type != null){
				properties.put("type", entryTemplate.type.toUpperCase());
			}
			// The target class goes out under addClassName, the same key name
			// CMEntryTemplateMediator reads its class from.
			properties.put("addClassName", entryTemplate.getTargetClassId());

			JSONItem DataItem = DataStore.createDataItem(entryTemplate.id, entryTemplate.name, properties);
					
			DataStore.addItem(DataItem);

		}
		
		
		jsonObject.put("datastore", DataStore.toJson());
		
		// Logs the entire serialized object, store included, at debug level.
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString()); //$NON-NLS-1$

		return jsonObject;
	}

	/**
	 * Inner, non-static class, so each instance belongs to an enclosing mediator; its
	 * package-private fields are read directly by toJSONObject.
	 */
	public class EntryTemplate {

		String id;

		String itemId;

		String name;

		String description;

		String type;

		String targetClassId;
		
		boolean currentFolderAsParent;
		
		boolean isDefault;
		
		/**
		 * Null means unset, in which case no fileTypes property is produced.
		 */
		String[] fileTypes;
		
		public boolean isDefault() {
			return isDefault;
		}
		public void setDefault(boolean isDefault) {
			this.isDefault = isDefault;
		}
		
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getItemId() {
			return itemId;
		}
		
		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
		
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
		
		public boolean getCurrentFolderAsParent() {
			return currentFolderAsParent;
		}
		
		public void setCurrentFolderAsParent(boolean currentFolderAsParent) {
			this.currentFolderAsParent = currentFolderAsParent;
		}
		
		public String[] getFileTypes() {
			return fileTypes;
		}
		
		public void setFileTypes(String[] fileTypes) {
			this.fileTypes = fileTypes;
		}
		
		public String getTargetClassId(){
			return this.targetClassId;
		}
		
		public void setTargetClassId(String targetClassId){
			this.targetClassId = targetClassId;
			
		}
		
	}

}
