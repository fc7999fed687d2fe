package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.configuration.ImportExportConfigurationAction;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/*
* Renders the results of a configuration import as JSON
*/
public class ImportExportConfigurationMediator extends BaseMediator {
	/**
	 * These strings are both the keys of each per-type inner map and the JSON keys of a category,
	 * so "skipped" holds the duplicated items.
	 */
	private final static String IMPORTED_LIST = "imported";
	private final static String DUPLICATED_LIST = "skipped";

	/**
	 * Default serial object id
	 */
	static final long serialVersionUID = 1L;
	/**
	 * Both maps are keyed by configuration type first, then by IMPORTED_LIST or DUPLICATED_LIST.
	 */
	private Map<String, Map<String, ArrayList<ConfigurationObject>>> duplicatedConfigMap;
	private Map<String, Map<String, ArrayList<ConfigurationObject>>> importedItemsMap;
	private String logFileName;
	

	/**
	 * Constructor.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public ImportExportConfigurationMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Constructor.
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected ImportExportConfigurationMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	public void setDuplicatedConfigurationMap(Map<String, Map<String, ArrayList<ConfigurationObject>>> map){
		this.duplicatedConfigMap = map;
	}
	
	public void setImportedItem(Map<String, Map<String, ArrayList<ConfigurationObject>>> map){
		this.importedItemsMap = map;
	}

	public void setLogFileName(final String logFileName) {
		this.logFileName = logFileName;
	}

	
	@Override
	public JSONObject toJSONObject() {
		
		final String methodName = "toJSONObject";
		
		JSONObject jsonObject = super.toJSONObject();

		// The duplicate report takes precedence. When duplicatedConfigMap has entries, the
		// imported summary is not produced, even if importedItemsMap is also filled. With both
		// null or empty, only the base content is returned.
		if( null != duplicatedConfigMap && !duplicatedConfigMap.isEmpty()) {
			generateDuplicatedKeyJSON(jsonObject);
		
		} else if( null != importedItemsMap && !importedItemsMap.isEmpty()) {
			generateImportedSummaryJSON(jsonObject, logFileName);
		}
		
		Logger.logDebug(ImportExportConfigurationMediator.this, methodName, request, new StringBuffer("Returning JSON: ")
																						.append(jsonObject.toString())
																						.toString());	        
		return jsonObject;
	}

	/**
	 * generates a summary of the imported operations.
	 * 
	 * It returns a JSON Object on the following format:
	 * 			{ "summary": [html object with the result of the configurations imported],
	 * 			   "logFileName": [name of the log file],
	 * 			   "..." : ...}
	 * 
	 * @param jsonObject
	 * @param logFileName
	 */	
	private void generateImportedSummaryJSON(JSONObject jsonObject, String logFileName){
		final StringBuffer summaryText = new StringBuffer(1000);
		
		summaryText.append("<div>");
		addCurrentTimeToSummary(summaryText);
		
		// Types are visited in CONFIG_OBJECT_TYPES order. A type absent from importedItemsMap, or
		// mapped to an empty map, adds nothing.
		for( String type : ImportExportConfigurationAction.CONFIG_OBJECT_TYPES){
			addImportedObjectTypeToSummary(summaryText, type);
		}
		
		summaryText.append("</div>");
		jsonObject.put("summary", summaryText.toString());
		jsonObject.put("logFileName", logFileName);
		
	}
	
	/**
	 * adds information related to the type of configurations received.
	 *  
	 *  The result is added to the html stored in summaryText.
	 *  
	 * @param summaryText 	: the html where the data is to be added. 
	 * 			
	 * @param type			: the type of configuration that is to be processed.
	 */
	private void addImportedObjectTypeToSummary(final StringBuffer summaryText, 
												String type) {
		Map<String, ArrayList<ConfigurationObject>> map = importedItemsMap.get(type);
		if( map!= null && !map.isEmpty()){
			summaryText.append("<div>");
			
			// A missing message falls back to the raw type name, and a found one is lower-cased to
			// fit the sentence. Example: 3 imported and 1 skipped under label "Connections" reads
			// "3 connections were imported<br />1 connections were skipped".
			String label = MessageUtil.getMessage(locale, "admin_category_" + type );
			label = (label == null)? type: label.toLowerCase();
			// A non-empty type map must hold both the imported and the skipped list, since both
			// sizes are read unconditionally.
			summaryText.append(map.get(IMPORTED_LIST).size() + " " + label + " were imported<br />");
			summaryText.append(map.get(DUPLICATED_LIST).size() + " " +  label + " were skipped");
			
			summaryText.append("</div><br />");
		}
	}
	
	/**
	 *  adds the current time to the html stored in summaryText.
	 * 
	 * @param summaryText html where the data is to be added.
	 */
	private void addCurrentTimeToSummary(final StringBuffer summaryText) {
	    Date now = new Date();
	    
		summaryText.append("<div>");
		// Date.toString uses the JVM default time zone and a fixed English format, not the request
		// locale.
		summaryText.append(now.toString());
		summaryText.append("</div><br /><br />");
		
	}
		
	/**
	 * generateDuplicatedKeyJSON creates a JSON with a similar structure to the 
	 * 		following:
	 *  
	 * { "categories": ["connections", ...], 	
	 * 
	 * "connections": { 
	 *   				"id": "connections", 
	 *     				"label": "Connections",
	 *     				"skipped": [{Item1Details}, {Item2Details}, ...],
	 *     				"imported":[{Item3Details}, {Item4Details}, ...]
	 *     				},
	 *  ...	 
	 * }
	 *  
	 *  
	 * @param jsonObject a fresh JSON Object where the above information should be added.
	 */
	private void  generateDuplicatedKeyJSON(JSONObject jsonObject) {	
		JSONArray categoryNameJsonArray = new JSONArray();
		// The array is put before it is filled. Categories added below appear in the result
		// through the same reference, in CONFIG_OBJECT_TYPES order.
		jsonObject.put("categories", categoryNameJsonArray);

		for(String type : ImportExportConfigurationAction.CONFIG_OBJECT_TYPES){
			if(generateDuplicatedItemDeatil(type, jsonObject)){
				categoryNameJsonArray.add(type);
			}
		}
	}
	
	/**
	 * Creates a JSONObject containing the following:
	 * 
	 * 		{ "id": "connections", 
	 * 				"label": "Connections",
	 * 				"skipped": [{Item1Details}, {Item2Details}, ...],
	 * 				"imported": [{Item3Details}, {Item4Details}, ...],
	 * 			}
	 * 
	 * @param type the category that is to be formated as JSONObject
	 * @param jsonObject The result will be added as a new JSONObject to the provided JSONObject
	 * 		where the category object needs to be stored
	 * @return a true value if at least one element was processed otherwise is false.
	 */
	private boolean generateDuplicatedItemDeatil(String type, JSONObject jsonObject){
		Map<String, ArrayList<ConfigurationObject>> mapType = duplicatedConfigMap.get(type);
		if( null == mapType || mapType.isEmpty()){
			return false;
		}
		
		List<ConfigurationObject> skippedConfigs = mapType.get(DUPLICATED_LIST);
		List<ConfigurationObject> importedConfigs = mapType.get(IMPORTED_LIST);
		// Both lists are dereferenced here, so a non-empty type map must contain both keys. A
		// category whose lists are both empty is left out of "categories".
		if( skippedConfigs.isEmpty() && importedConfigs.isEmpty()){
			return false;
		}
		
		JSONObject categoryJson = new JSONObject();
		
		categoryJson.put("id", type);
		// Unlike the summary label, this one is neither lower-cased nor replaced by the type when
		// the message is missing.
		categoryJson.put("label", MessageUtil.getMessage(locale, "admin_category_" + type));
		
		if ( null != skippedConfigs && !skippedConfigs.isEmpty() ) {				
			categoryJson.put(DUPLICATED_LIST, createItemDetail(skippedConfigs));
			// hasConflict is set as the string "true" once any category has skipped items. It is
			// never reset or set to false.
			jsonObject.put("hasConflict", "true");
			
		}
		
		if ( null != importedConfigs && !importedConfigs.isEmpty() ) {				
			categoryJson.put(IMPORTED_LIST, createItem(importedConfigs));
		}
				
		jsonObject.put(type, categoryJson);
		
		return true;
	}
	
	
	
	/**
	 * Creates and returns a JSONArray with one entry per configuration:
	 * 
	 * 		{ "id": "unique key",
	 * 		  "objectId": "object id",
	 *		  "configType": "A string containing the object type e.g. 'connections'",  	
	 * 		  "overwrite": false, 
	 * 		  "label": "display name", 
	 * 		  "data": {information used for the display of duplicated items}}
	 * 
	 * @param configs
	 * @return a JSONArray
	 */
	private JSONArray createItemDetail(List<ConfigurationObject> configs) {
		JSONArray jsonArray = new JSONArray();
	
		for(ConfigurationObject config : configs){
			JSONObject itemJson = new JSONObject();
			
			itemJson.put("id", config.getKey());
			itemJson.put("objectId", config.getObjectId());
			itemJson.put("configType", config.getName());
			// Every skipped item starts with overwrite false. Imported items from createItem carry
			// no overwrite or label field.
			itemJson.put("overwrite", false);
			itemJson.put("label", config.toString());
			itemJson.put("data", config.toJSON());
			jsonArray.add(itemJson);
		}
		
		return jsonArray;
	}
	
	/**
	 * Creates and returns a JSONArray with one entry per configuration:
	 * 
	 * 		{ "id": "unique key",
	 * 		  "objectId": "object id",
	 *		  "configType": "A string containing the object type e.g. 'connections'",  	
	 * 		  "data": {information used for the display of the items}}
	 * 
	 * @param configs
	 * @return a JSONArray
	 */
	private JSONArray createItem(List<ConfigurationObject> configs) {
		JSONArray jsonArray = new JSONArray();
	
		for(ConfigurationObject config : configs){
			JSONObject itemJson = new JSONObject();
			
			itemJson.put("id", config.getKey());
			itemJson.put("objectId", config.getObjectId());
			itemJson.put("configType", config.getName());
			itemJson.put("data", config.toJSON());
			jsonArray.add(itemJson);
		}
		
		return jsonArray;
	}
	

}
