/*
 * Builds a response listing content classes. Entries go into the "items" array of a "datastore"
 * object that the constructor creates. Each addContentClassDefinition call appends one entry, in
 * call order. setParentClassDefinition stores a separate "parentclass" object at the top level
 * rather than in the items array.
 */
package com.ibm.ecm.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class JSONContentClassesResponse extends JSONResponse {
	
	private static final String DATASTORE = "datastore";
	private static final String PARENTCLASS = "parentclass";
	private static final String ITEMS = "items";
	
	/**
	 * The datastore's identifier key points at "template_name", the key every added class and the
	 * parent class carry; its label key points at "template_label", as in the other class lists.
	 */
	public JSONContentClassesResponse() {
		
		JSONObject jsonDatastore = new JSONObject();
		jsonDatastore.put("identifier", "template_name");
		jsonDatastore.put("label", "template_label");
		
		JSONArray jsonItems = new JSONArray();
		jsonDatastore.put(ITEMS, jsonItems);
		
		put(DATASTORE, jsonDatastore);
	}
	
	/**
	 * Reaches the items array through the datastore object that the constructor stored. Both casts
	 * depend on those two keys keeping their original objects.
	 */
	private JSONArray getContentClasses() {
		JSONObject jsonDatastore = (JSONObject)get(DATASTORE);
		return (JSONArray)jsonDatastore.get(ITEMS);
	}

	public void addContentClassDefinition(
			String id, 
			String name, 
			String description,
			boolean allowsInstances) {
		
		JSONObject jsonContentClass = new JSONObject();
		jsonContentClass.put("template_name", id);
		jsonContentClass.put("template_label", name);
		// A null description leaves "template_desc" out of the entry altogether instead of writing
		// a null value.
		if (description != null) {
			jsonContentClass.put("template_desc", description);
		}
		jsonContentClass.put("allowsInstances", allowsInstances);
		
		this.getContentClasses().add(jsonContentClass);
	}

	public void setParentClassDefinition(
			String id,
			String name,
			String description, 
			boolean allowsInstances) {
		
		JSONObject jsonParentClass = new JSONObject();
		jsonParentClass.put("template_name", id);
		// Unlike the class items, the parent's display name is stored under "label", not
		// "template_label".
		jsonParentClass.put("label", name);
		if (description != null) {
			jsonParentClass.put("template_desc", description);
		}
		jsonParentClass.put("allowsInstances", allowsInstances);
		
		// Each call builds a new object and puts it under the same "parentclass" key.
		this.put(PARENTCLASS, jsonParentClass);
	}
	
}
