/*
 * Converts a CMIS search template to and from the JSON form used to save it. toPersistableJSON
 * reads the inherited template state and writes each part under a fixed key: the first class, the
 * object type, folders, attribute criteria (plain and child entries), the first text criterion,
 * version and join options, and the results display. fromPersistableJSON reads the same keys back
 * and rebuilds that state through the inherited add and set methods. A single criterion is written
 * by createSearchCriterionJSON and read by createSearchCriterionFromJson, so its id, dataType,
 * operator and values keys match wherever it sits. The reader also accepts a separate top-level
 * "childCriteria" array, which the writer never produces.
 */
package com.ibm.ecm.util.cmis;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.util.ChildSearchCriteria;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CMISSavedSearchTemplate extends SearchTemplate {

	/**
	 * Returns an in-memory JSONObject that is suitable for persistence
	 *
	 * @return JSONObject
	 */
	public JSONObject toPersistableJSON()
	{
		JSONObject json = new JSONObject();

		// Only the first class name is written, and fromPersistableJSON rebuilds a single search
		// class from it.
		json.put("itemTypeName", getFirstClassName());
		// fromPersistableJSON reads this back with ObjectType.valueOf, so the stored string must
		// stay equal to the constant's name.
		json.put("objectType", getObjectType().toString());
		
		List<SearchTemplate.SearchFolder> folders = getFolders();
		// When there are no folders the "folders" key is left out, and the reader then adds no
		// folders.
		if (folders != null && folders.size() > 0) {
			JSONArray foldersJSON = new JSONArray();
			Iterator<SearchTemplate.SearchFolder> i = folders.iterator();
			while (i.hasNext())
			{
				SearchTemplate.SearchFolder folder = i.next();
				JSONObject folderJSON = new JSONObject();
				folderJSON.put("id", folder.getId());
				folderJSON.put("includeSubfolders", folder.isSearchSubfolders());
				foldersJSON.add(folderJSON);
			}
			json.put("folders", foldersJSON);
		}

		JSONObject attribCriteriaJSON = new JSONObject();
		// The reader sets an AND search only when this value equals "and", so any other value
		// reads back as OR.
		attribCriteriaJSON.put("join", isAndSearch() ? "and" : "or");

		JSONArray criteriaJSON = new JSONArray();
		Iterator<SearchCriteria> i = getSearchCriteria().iterator();
		while (i.hasNext())
		{
			SearchCriteria criteriaEntry = i.next();
			// An entry that is neither a SearchCriterion nor a ChildSearchCriteria is not written
			// at all.
			if(criteriaEntry instanceof SearchCriterion){
				
				// These keys match createSearchCriterionJSON and createSearchCriterionFromJson, so
				// renaming a key here means changing both of those as well.
				SearchCriterion criterion = (SearchCriterion)criteriaEntry;
				JSONObject criterionJSON = new JSONObject();
				criterionJSON.put("id", criterion.getName());
				criterionJSON.put("dataType", criterion.getDataType());
				criterionJSON.put("operator", criterion.getOperator());
				JSONArray valuesJSON = new JSONArray();
				// The values keep their order, and createSearchCriterionFromJson copies them back
				// into an array of the same length.
				valuesJSON.addAll(Arrays.asList(criterion.getValues()));
				criterionJSON.put("values", valuesJSON);
				criteriaJSON.add(criterionJSON);
			}else if(criteriaEntry instanceof ChildSearchCriteria){
				ChildSearchCriteria child = (ChildSearchCriteria)criteriaEntry;
				JSONObject childJson = new JSONObject();
				// The reader uses the presence of "childId" to mark a child entry, so this key
				// must be written for every child. The display name is stored under "name" and is
				// read back as the display name.
				childJson.put("childId", child.getName());
				childJson.put("name", child.getDisplayName());
				JSONArray childCriteriaArray = new JSONArray();
				// The criteria array is stored before it is filled; because the object holds the
				// same array, the criteria added below still appear in it.
				childJson.put("criteria", childCriteriaArray);
				for(SearchCriterion childEntry : child.getSearchCriteria()){
					childCriteriaArray.add(createSearchCriterionJSON(childEntry));
				}
				criteriaJSON.add(childJson);
			}			
		}
		attribCriteriaJSON.put("criteria", criteriaJSON);
		json.put("attributeCriteria", attribCriteriaJSON);

		// Only one text criterion is saved, and the reader adds at most one back.
		SearchTemplate.TextSearchCriterion textSearchCriteria = getFirstTextSearchCriterion();
		if (textSearchCriteria != null) {
			json.put("textCriteria", textSearchCriteria.toJSON());
		}

		JSONObject optionsJSON = new JSONObject();

		SearchTemplate.VersionOption verOption = getVersionOption();
		if (verOption != null) {
			optionsJSON.put("version", verOption.toString());
		}
		// This join is separate from the attributeCriteria join; it records whether property and
		// text criteria are combined with AND.
		optionsJSON.put("join", isPropertyTextAnded() ? "and" : "or");
		
		json.put("options", optionsJSON);

		SearchTemplate.ResultsDisplay resultsDisplay = getResultsDisplay();
		if (resultsDisplay != null) {
			json.put("resultsDisplay", resultsDisplay.toJSON());
		}

		return json;
	}
	
	/**
	 * Builds the JSON for one criterion with the keys id, dataType, operator and values;
	 * createSearchCriterionFromJson is its inverse, and toPersistableJSON uses it for each child
	 * criterion.
	 */
	public JSONObject createSearchCriterionJSON(SearchCriterion criterion){
		JSONObject criterionJSON = new JSONObject();
		criterionJSON.put("id", criterion.getName());
		criterionJSON.put("dataType", criterion.getDataType());
		criterionJSON.put("operator", criterion.getOperator());
		JSONArray valuesJSON = new JSONArray();
		valuesJSON.addAll(Arrays.asList(criterion.getValues()));
		criterionJSON.put("values", valuesJSON);
		return criterionJSON;
	}

	/*
	 * If the server changed after the template was created, it is possible 
	 * the resulting display list no longer has the same visible columns. 
	 */
	private void normalizeResultsDisplay(String nameAttribute, RepositoryConfig repositoryConfig ){
		
		// Eliminate the non visible columns form the result display list
				
		SearchTemplate.ResultsDisplay resultsDisplay;
		// With no results display set, a new one is built from nameAttribute and the repository's
		// default search columns.
		if(getResultsDisplay() == null){
			resultsDisplay = new SearchTemplate.ResultsDisplay(nameAttribute, false, repositoryConfig.getSearchDefaultColumns());	
		}else{
			resultsDisplay = getResultsDisplay();
		}
		String[] filteredProperties;
		
		// On first use of this template, we never can know what the user will display, so we are safe to 
		// assume that only visible properties may be here by default.
		ObjectType objectType = getObjectType();
		// Document templates are filtered with the document list; any other object type uses the
		// folder list.
		if(objectType == ObjectType.document){
			filteredProperties = repositoryConfig.getSearchFilteredDocumentProperties();
		}else{
			filteredProperties = repositoryConfig.getSearchFilteredFolderProperties();
		}
		Set<String> filteredSet = new HashSet<String>(Arrays.asList(filteredProperties));
		List<String> normalizedList = new ArrayList<String>();
		for(String selectProp : resultsDisplay.getColumns()){
			// if we are still at the name column, don't bother looking at its removal
			if(normalizedList.size() == 0){
				normalizedList.add(selectProp);
				continue;
			}
			if(filteredSet.contains(selectProp)){
				// If a removed column was the sort column, sorting falls back to nameAttribute
				// ascending, so the sort never refers to a column that is no longer shown.
				if(selectProp.equals(resultsDisplay.getSortByProperty())){
					// change the sort order to be name column
					resultsDisplay.setSortByProperty(nameAttribute);
					resultsDisplay.setSortAscending(true);
				}
			}else{
				normalizedList.add(selectProp);
			}
		}		
		
		// The array is sized to the list, so toArray fills it in place.
		String[] columns = new String[normalizedList.size()];
		resultsDisplay.setColumns(normalizedList.toArray(columns));
		setResultsDisplay(resultsDisplay);		
	}

	/**
	 * Processes persisted JSON and engages the proper methods to populate the search template
	 * @param json 
	 */
	public void fromPersistableJSON(JSONObject json)
	{
		// Only one search class is rebuilt, taken from itemTypeName as written by
		// toPersistableJSON.
		SearchTemplate.SearchClass searchClass = new SearchTemplate.SearchClass();
		searchClass.setName((String)json.get("itemTypeName"));
		addClass(searchClass);
		
		// ObjectType.valueOf throws IllegalArgumentException if the stored string is not a
		// constant name.
		setObjectType(SearchTemplate.ObjectType.valueOf((String) json.get("objectType")));

		JSONArray foldersJSON = (JSONArray) json.get("folders");
		if (foldersJSON != null && foldersJSON.size() > 0)
		{
			Iterator<JSONObject> i = foldersJSON.iterator();
			while (i.hasNext())
			{
				JSONObject folderJSON = i.next();
				String pid = null;
				SearchTemplate.SearchFolder folder;
				String folderId = (String)(folderJSON.get("id")); 
				// The THIS_TEAMSPACE_ID folder passes null where other folders pass an empty
				// string in the fifth argument. Both kinds are editable and need includeSubfolders
				// stored as a Boolean.
				if (folderId.equals(SearchTemplate.THIS_TEAMSPACE_ID))
				{
					folder = new SearchTemplate.SearchFolder(
					 		folderId,
							null,
							((Boolean) folderJSON.get("includeSubfolders")).booleanValue(),
							SearchFolderView.editable,
							null,
							null,
							null);					
				} else {
					try{
						pid = (String)(folderJSON.get("id"));
					    folderId = pid.toString();						
					}catch (Exception e) {
					}
					folder = new SearchTemplate.SearchFolder(
							pid.toString(),
							null,
							((Boolean) folderJSON.get("includeSubfolders")).booleanValue(),
							SearchFolderView.editable,
							"",
							null,
							null);
				}				
				addFolder(folder);
			}
		}

		JSONObject attribCriteriaJSON = (JSONObject) json.get("attributeCriteria");
		// Only the exact string "and" gives an AND search.
		setAndSearch(attribCriteriaJSON.get("join").equals("and") ? true : false);

		JSONArray criteriaJSON = (JSONArray) attribCriteriaJSON.get("criteria");
		for (int i=0; i < criteriaJSON.size(); i++)
		{
			JSONObject searchCriteriaEntryJSON = (JSONObject)criteriaJSON.get(i);
			
			// Any entry with a non-null childId is read as a child entry; every other entry is
			// read as a plain criterion.
			if(searchCriteriaEntryJSON.get("childId") != null){
				ChildSearchCriteria child = new ChildSearchCriteria();
				child.setName((String)searchCriteriaEntryJSON.get("childId"));
				child.setDisplayName((String)searchCriteriaEntryJSON.get("name"));
				ArrayList<SearchCriterion> criterionArray = new ArrayList<SearchCriterion>();
				
				JSONArray childCriteriaJSON = (JSONArray)searchCriteriaEntryJSON.get("criteria");
				// A child entry with no criteria array is still added, but setSearchCriteria is
				// not called for it.
				if(childCriteriaJSON != null){
					for(int j=0; j < childCriteriaJSON.size(); j++){
						JSONObject childCriterionJSON = (JSONObject)childCriteriaJSON.get(j);
						criterionArray.add(createSearchCriterionFromJson(childCriterionJSON));					
					}
					child.setSearchCriteria(criterionArray);
				}
				addChild(child);
			}else{
				addCriterion(createSearchCriterionFromJson(searchCriteriaEntryJSON));
			}
		}		
		
		// In this array the child name comes from "name" rather than "childId", no display name is
		// set, and each child must carry a criteria array.
		Object childJSON = json.get("childCriteria");
		if(childJSON != null){
			JSONArray childArray = (JSONArray)childJSON;
			for(int j=0; j < childArray.size(); j++){
				JSONObject childObj = (JSONObject)childArray.get(j);
				ChildSearchCriteria child = new ChildSearchCriteria();
				child.setName((String)childObj.get("name"));
				JSONArray childCriterionJSON = (JSONArray)childObj.get("criteria");
				for(int k=0; k<childCriterionJSON.size(); k++){
					child.addCriterion(createSearchCriterionFromJson((JSONObject)childCriterionJSON.get(k)));
				}
				addChild(child);
			}			
		}		

		JSONObject textCriteriaJSON = (JSONObject) json.get("textCriteria");
		if (textCriteriaJSON != null){
			SearchTemplate.TextSearchCriterion textSearchCriteria = new SearchTemplate.TextSearchCriterion();
			textSearchCriteria.fromJSON(textCriteriaJSON);
			addTextSearchCriterion(textSearchCriteria);
		}

		// If options are missing, the template keeps whatever version and join values it already
		// had.
		JSONObject optionsJSON = (JSONObject)json.get("options");
		if (optionsJSON != null) {
			String ver = (String)optionsJSON.get("version");
			if (ver != null) {
				// VersionOption.valueOf needs the stored string to be the constant's name.
				setVersionOption(SearchTemplate.VersionOption.valueOf(ver));
			}
			String join = (String)optionsJSON.get("join");
			if (join != null) {
				setPropertyTextAnded(join.equals("and"));
			}
		}
		
		JSONObject resultsDisplayJSON = (JSONObject) json.get("resultsDisplay");
		if (resultsDisplayJSON != null)
		{
			SearchTemplate.ResultsDisplay resultsDisplay = new SearchTemplate.ResultsDisplay();
			resultsDisplay.fromJSON(resultsDisplayJSON);
			setResultsDisplay(resultsDisplay);
		}
	}
	
	/**
	 * The inverse of createSearchCriterionJSON. The id is read with toString, so a non-string id
	 * is accepted, but the values are copied into a String array and must be strings.
	 */
	public SearchCriterion createSearchCriterionFromJson(JSONObject searchCriterionJSON){
		
		SearchCriterion criterion = new SearchCriterion();
		criterion.setName(searchCriterionJSON.get("id").toString());
		criterion.setDataType((String)searchCriterionJSON.get("dataType"));
		criterion.setOperator((String)searchCriterionJSON.get("operator"));

		JSONArray valuesJSON = (JSONArray)searchCriterionJSON.get("values");
		// The array is sized exactly, so toArray fills this same array.
		String[] values = new String[valuesJSON.size()];
		valuesJSON.toArray(values);
		criterion.setValues(values); 
		return criterion;
	}
	

}
