package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.json.JSONContentClassesResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONItem;
import com.ibm.ecm.util.JSONStore;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.struts.util.MessageResources;

/**
 * CMIS implementation for the classes mediator
 *
 */
public class CMISClassesMediator extends CMISBaseMediator {
	
	private String serverDisplayName = null;
	@SuppressWarnings("rawtypes")
	private HashMap classes = null;
	/**
	 * This defaults to 0, and toJSONObject writes no datastore items until it is set to a positive
	 * value.
	 */
	private int maxClasses;

	/**
	 * Constructor
	 */
	public CMISClassesMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Add a class description to the mediator
	 * @param classDescription the CMIS object type to add
	 * @param canCreateInstance allow instances from the class to be created
	 */
	
	public void addClass(ObjectType classDescription, boolean canCreateInstance) {
		String className = classDescription.getId();
		String dispName = classDescription.getDisplayName();
		// Types with a null id are skipped. A second type with the same id replaces the first.
		if (className != null) {
			CMISClassDescription cd = new CMISClassDescription();
			cd.name = className;
			cd.displayName = dispName;
			cd.description = classDescription.getDescription();
			cd.isQueryable = classDescription.isQueryable();
			cd.includedInSuperClassQuery = classDescription.isIncludedInSupertypeQuery();
			cd.allowsInstances = classDescription.isCreatable( );
			this.getClasses().put(className, cd);
		}
	}

	/**
	 * see Getter
	 */
	public String getServerDisplayName() {
		return serverDisplayName;
	}

	/**
	 * see Getter
	 */
	public void setServerDisplayName(String serverDisplayName) {
		this.serverDisplayName = serverDisplayName;
	}

	
	/**
	 * A data structure to hold CMIS class(type) information
	 *
	 */
	private static class CMISClassDescription {
		String name;
		String displayName;
		String description;
		Boolean  allowsInstances;
		Boolean isQueryable;
		Boolean includedInSuperClassQuery;
	}
	
	/**
	 * see Getter
	 */
	public HashMap getClasses() {
		if (classes == null) {
			// The map is created on demand, so this never returns null, even after
			// setClasses(null).
			classes = new HashMap(0); 
		}
		return classes;
	}

	/**
	 * Set a list of CMIS classes used to build the list page
	 */
	public void setClasses(HashMap classes) {
		this.classes = classes;
	}
	
	/**
	 * Sort the list of classes according to display name
	 */
	@SuppressWarnings("unchecked")
	protected List sortClasses() {
		List<CMISClassDescription> sortedList = new ArrayList<CMISClassDescription>(getClasses().values());
		Collections.sort(sortedList, new Comparator<CMISClassDescription>() {
			
			public int compare(CMISClassDescription w1, CMISClassDescription w2) {
				// compareTo makes the order case-sensitive. Every displayName must be non-null, or
				// the sort throws NullPointerException.
				return w1.displayName.compareTo(w2.displayName);
			}
		});
		return sortedList; 
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONContentClassesResponse jsonObject = new JSONContentClassesResponse();
		super.toJSONObject(jsonObject);
		jsonObject.put("repositoryId", getServerDisplayName());
		// This counts every class, not only those written to the datastore, so it can be larger
		// than the item count when maxClasses is smaller.
		jsonObject.put("num_templates", new Integer(getClasses().size()));
		
		JSONStore DataStore = new JSONStore("template_name", "template_label", locale);
		
		List sortedClasses = sortClasses();
		Iterator iterator = sortedClasses.iterator();
		
		int currentFolder = 0;
		// Items are taken in display name order, so the cut at maxClasses keeps the alphabetically
		// first names.
		while (iterator.hasNext() && currentFolder < getMaxClasses()) {
			CMISClassDescription classDescription = (CMISClassDescription)iterator.next();
			String classId = classDescription.name;
			String dispName = classDescription.displayName;
			JSONItem DataItem = DataStore.createDataItem(classId,  dispName);
			
			Map properties = new HashMap();
			properties.put("template_desc", classDescription.description);
			properties.put("allowsInstances", classDescription.allowsInstances);
			properties.put("isQueryable", classDescription.isQueryable);
			properties.put("includedInSuperClassQuery", classDescription.includedInSuperClassQuery);
			DataItem.setProperties(properties );
			DataStore.addItem(DataItem);
			currentFolder++;
		}	
		jsonObject.put("datastore", DataStore.toJson());
		
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
		return jsonObject;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#fromJSONObject(com.ibm.json.java.JSONObject)
	 */
	public void fromJSONObject( JSONObject jsonObject) {
		super.fromJSONObject(jsonObject);
		// repositoryId must be present; a missing key throws NullPointerException on toString.
		setServerDisplayName(jsonObject.get("repositoryId").toString());
		setClasses(new HashMap(toMapFromJSONForClasses((JSONArray)jsonObject.get("templates"))));
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked"})
	protected static Map toMapFromJSONForClasses(
			JSONArray jsonArray) {
		// Each entry holds the keys toJSONObject writes for a type. A type name repeated in a later
		// entry replaces the earlier type.
		TreeMap newHashMap = new TreeMap();
		JSONObject jsonObject = null;
		int iArrayItemCounter;
		
		// for each JSONObject in the JSONArray
		for (iArrayItemCounter = 0; iArrayItemCounter < jsonArray.size(); iArrayItemCounter++) {
			jsonObject = (JSONObject)jsonArray.get(iArrayItemCounter);
		
			// map the type name to its class description
			CMISClassDescription cd = new CMISClassDescription();
			cd.name = (String) jsonObject.get("template_name");
			cd.displayName = (String) jsonObject.get("template_label");
			cd.description = (String) jsonObject.get("template_desc");
			cd.allowsInstances = (Boolean) jsonObject.get("allowsInstances");
			cd.isQueryable = (Boolean) jsonObject.get("isQueryable");
			cd.includedInSuperClassQuery = (Boolean) jsonObject.get("includedInSuperClassQuery");
			newHashMap.put(cd.name, cd);
		}
		return newHashMap;
	} 


	/*
	 * Used to return the maximum number of classes
	 */
	public int getMaxClasses() {
		return maxClasses;
	}
	
	/*
	 * Used to set the maximum number of classes
	 */
	public void setMaxClasses(int maxClasses) {
		this.maxClasses = maxClasses;
	}
}
