/*
 * Converts a Content Manager saved search between its persisted JSON form and the classes,
 * folders, criteria, options and results display kept by the SearchTemplate base class.
 * toPersistableJSON writes that JSON, always stamped as model version 1.0. fromPersistableJSON
 * reads it back and accepts both the multi-class layout and the older single item type layout.
 * load is the entry point for a stored search: it parses the JSON, rewrites timestamp criterion
 * values into the form the caller asks for, and looks up the first item type's name attribute to
 * rebuild the results display columns. For models below 1.0 it then renames legacy system property
 * identifiers. The model version is read during parsing and consulted by load afterwards, so
 * fromPersistableJSON must run before that check.
 */
package com.ibm.ecm.util.cm;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.ChildSearchCriteria;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.commons.lang.StringUtils;

/**
 * A data model constructed from a persistable saved search.
 */
public class CMSearchTemplate extends SearchTemplate {
	
	/**
	 * Version of the persisted JSON format. Templates persisted below
	 * version 1.0 use the legacy system property identifiers, which are
	 * renamed when the template is loaded.
	 */
	private double modelVersion=0.0;

	public JSONObject toPersistableJSON() {
		JSONObject json = new JSONObject();
		// Always written as 1.0, so a template saved here skips the legacy renaming in load when
		// it is read back.
		json.put("modelVersion", "1.0");		
		// The first class is also stored under the single-class key, which fromPersistableJSON
		// falls back to when "classes" is absent or empty.
		json.put("itemTypeName", getFirstClassName());
		json.put("objectType", getObjectType().toString());
		
		List<SearchClass> classes = getClasses();
		
		if (classes != null && classes.size() > 0) {
			JSONArray classesJSON = new JSONArray();
			
			for (Iterator<SearchClass> i = classes.iterator(); i.hasNext(); ) {
				SearchClass searchClass = i.next();
				JSONObject classJSON = new JSONObject();
				classJSON.put("itemTypeName", searchClass.getName());
				classesJSON.add(classJSON);
			}
			
			json.put("classes", classesJSON);
		}
		
		List<SearchFolder> folders = getFolders();
		
		if (folders != null && folders.size() > 0) {
			JSONArray foldersJSON = new JSONArray();
			
			for (Iterator<SearchFolder> i = folders.iterator(); i.hasNext(); ) {			
				SearchFolder folder = i.next();
				JSONObject folderJSON = new JSONObject();
				folderJSON.put("id", folder.getId());
				folderJSON.put("includeSubfolders", folder.isSearchSubfolders());
				foldersJSON.add(folderJSON);
			}
			
			json.put("folders", foldersJSON);
		}
		
		// attrib criteria
		JSONObject attribCriteriaJSON = new JSONObject();
		// Join of the attribute criteria themselves; the join under "options" is a separate
		// setting.
		attribCriteriaJSON.put("join", isAndSearch() ? "and" : "or");
		
		JSONArray criteriaJSON = new JSONArray();
		// Entries are written in list order; an entry that is neither a SearchCriterion nor a
		// ChildSearchCriteria is not written.
		for (Iterator<SearchCriteria> i = getSearchCriteria().iterator(); i.hasNext(); ) {
			SearchCriteria criteriaEntry = i.next();
			
			// create criterion item
			if ( criteriaEntry instanceof SearchCriterion ){
				SearchCriterion criterion = (SearchCriterion)criteriaEntry;
				JSONObject criterionJSON = new JSONObject();
				criterionJSON.put("id", criterion.getName());
				criterionJSON.put("dataType", criterion.getDataType());
				criterionJSON.put("operator", criterion.getOperator());
				
				JSONArray valuesJSON = new JSONArray();
				valuesJSON.addAll(Arrays.asList(criterion.getValues()));
				criterionJSON.put("values", valuesJSON);
				criteriaJSON.add(criterionJSON);
			}
			
			// create children item
			else if ( criteriaEntry instanceof ChildSearchCriteria ) {
				ChildSearchCriteria child = (ChildSearchCriteria)criteriaEntry;
				
				JSONObject childJson = new JSONObject();
				// The "childId" key is what fromPersistableJSON uses to tell a child group from a
				// plain criterion.
				childJson.put("childId", child.getName());
				
				JSONArray childCriteriaArray = new JSONArray();
				childJson.put("criteria", childCriteriaArray);

				for ( SearchCriterion childEntry : child.getSearchCriteria() ){					
					childCriteriaArray.add( createSearchCriterionJSON(childEntry) );
				}
				criteriaJSON.add( childJson );
			}
		}
		attribCriteriaJSON.put("criteria", criteriaJSON);
		json.put("attributeCriteria", attribCriteriaJSON);

		// Only the first text criterion is persisted.
		TextSearchCriterion textSearchCriteria = getFirstTextSearchCriterion();
		if (textSearchCriteria != null)
			json.put("textCriteria", textSearchCriteria.toJSON());

		// options
		JSONObject optionsJSON = new JSONObject();
		
		VersionOption verOption = getVersionOption();
		if (verOption != null)
			optionsJSON.put("version", verOption.toString());
		
		// Records whether the property criteria and the text criterion are joined with and or with
		// or.
		optionsJSON.put("join", isPropertyTextAnded() ? "and" : "or");
		
		Macros macros = getMacros();
		if (macros != null)
			optionsJSON.put("filters", macros.toJSON());

		json.put("options", optionsJSON);
		
		// results display
		ResultsDisplay resultsDisplay = getResultsDisplay();
		if (resultsDisplay != null)
			json.put("resultsDisplay", resultsDisplay.toJSON());
		
		return json;
	}
	
	/**
	 * Creates the persistable JSON for a search criterion.
	 * @param criterion
	 * @return
	 */
	public JSONObject createSearchCriterionJSON( SearchCriterion criterion ){
		JSONObject criterionJSON = new JSONObject();
		criterionJSON.put("id", criterion.getName());
		criterionJSON.put("dataType", criterion.getDataType());
		criterionJSON.put("operator", criterion.getOperator());
		
		JSONArray valuesJSON = new JSONArray();
		valuesJSON.addAll(Arrays.asList(criterion.getValues()));
		criterionJSON.put("values", valuesJSON);
		return criterionJSON;
	}
	
	public void load(HttpServletRequest request, DKDatastoreICM dataStore, RepositoryConfig repositoryConfig,
			JSONObject json, boolean searchTimestampAsText) throws DKException, Exception {
		// Must run first: it fills the criteria, classes and results display and sets
		// modelVersion, and every step below reads these.
		fromPersistableJSON(json);

		// fix old search timestamp values
		List<SearchCriteria> criteria = getSearchCriteria();
		if (criteria != null && !criteria.isEmpty()) {
			// Child groups are unpacked so that each inner criterion is normalized; any other
			// entry is cast to SearchCriterion.
			for (SearchCriteria criterion : criteria) {
				if ( criterion instanceof ChildSearchCriteria ){
					List<SearchCriterion> childCriteria = ((ChildSearchCriteria)criterion).getSearchCriteria();
					for ( SearchCriterion childCriterion : childCriteria ){
						normalizeTimestampValues(childCriterion, searchTimestampAsText);
					}
				}
				else {
					normalizeTimestampValues((SearchCriterion)criterion, searchTimestampAsText);
				}
			}
		}



		// Stays null for a search on common attributes, and null is then what
		// normalizeResultsDisplay receives as the name attribute.
		String nameAttribute = null;
		
		// a search on common attributes has no item type to look up
		if (!getFirstClassName().equals("$common")) {
			// The item type definition is retrieved by the first class name and handed to
			// CMBaseUtil.getNameAttrForEntity.
			DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore.datastoreDef();
			DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(getFirstClassName());
			
			nameAttribute = CMBaseUtil.getNameAttrForEntity(request, itemType, true);
		}
		
		normalizeResultsDisplay(nameAttribute, repositoryConfig);

		// search criteria
		if (modelVersion < 1.0) {
			if (criteria != null && !criteria.isEmpty()) {
				for (SearchCriteria criterion : criteria) {
					String name = criterion.getName();
					// Only the names of top-level entries are renamed, child group names included;
					// criteria inside a child group keep their names.
					name = renameSystemProperty(name);
					criterion.setName(name);
				}
			}

			ResultsDisplay resultsDisplay = getResultsDisplay();
			if (resultsDisplay != null) {
				String property = resultsDisplay.getSortByProperty();
				property = renameSystemProperty(property);
				resultsDisplay.setSortByProperty(property);

				// results display columns
				renameSystemProperties(resultsDisplay.getColumns());
				// viewer magazine columns
				renameSystemProperties(resultsDisplay.getMagazineColumns());
			}
		}
	}

	/**
	 * Normalize format of timestamp values.
	 *
	 * @param criterion
	 * @param searchTimestampAsText
	 */
	private void normalizeTimestampValues(SearchCriterion criterion, boolean searchTimestampAsText) {
		final String methodName = "normalizeTimestampValues";

		String[] values = criterion.getValues();
		if (values == null)
			return;
		// Only criteria typed xs:timestamp are touched; values of any other data type stay as they
		// are.
		if (!"xs:timestamp".equals(criterion.getDataType()))
			return;
		if (AdminLogger.isDebugLogged())
			AdminLogger.logDebug(this, methodName, "Before: " + StringUtils.join(values, "; "));

		for (int i=0; i < values.length; ++i) {
			String value = values[i];
			// Null and empty values are skipped and left unchanged.
			if (value == null || value.isEmpty())
				continue;
			Date date = null;
			try {
				// A value that parses as an XQuery date is rewritten to ISO form when timestamps
				// are not searched as text, and kept as is when they are.
				date = DateUtil.parseXQueryDateString(value);
				if (!searchTimestampAsText)
					values[i] = DateUtil.getISODateString(date, false);
			} catch (ParseException pe) {
				// A value that fails XQuery parsing is treated as ISO. With text search it is
				// converted to the XQuery form; otherwise it is left alone. If it is not a valid
				// ISO date either, it is only logged and kept.
				if (searchTimestampAsText) {
					try {
						date = DateUtil.parseISODate(value, false);
						values[i] = DateUtil.getXQueryDateString(date);
					} catch (DatatypeConfigurationException dce) {
						AdminLogger.logDebug(this, methodName, "Unknown date format: " + value);
					}
				}
			}
		}

		if (AdminLogger.isDebugLogged())
			AdminLogger.logDebug(this, methodName, "After: " + StringUtils.join(values, "; "));
	}

	/**
	 * Ensures a results display exists and strips filtered properties from its columns. When none
	 * is stored, a default display is built from nameAttribute and the repository's default and
	 * magazine columns.
	 */
	private void normalizeResultsDisplay(String nameAttribute, RepositoryConfig repositoryConfig) {
		ResultsDisplay resultsDisplay;
		if (getResultsDisplay() == null) {
			resultsDisplay = new ResultsDisplay(nameAttribute, false, repositoryConfig.getSearchDefaultColumns());
			resultsDisplay.setMagazineColumns(repositoryConfig.getSearchMagazineDefaultColumns());
		}
		else
			resultsDisplay = getResultsDisplay();

		ObjectType objectType = getObjectType();
		String[] filteredProperties;

		// Documents and folders each have their own filtered property list; any object type other
		// than document uses the folder list.
		if (objectType == ObjectType.document) {
			filteredProperties = repositoryConfig.getSearchFilteredDocumentProperties();
		}
		else {
			filteredProperties = repositoryConfig.getSearchFilteredFolderProperties();
		}

		Set<String> filteredSet = new HashSet<String>(Arrays.asList(filteredProperties));

		// drop filtered columns, except the first column
		List<String> normalizedList = new ArrayList<String>();
		if( resultsDisplay.getColumns() != null) {
			for (String selectProp : resultsDisplay.getColumns()) {
				// The first column is always kept, even if it is filtered. Example: columns [A, B,
				// C] with A and B filtered give [A, C].
				if (normalizedList.size()!=0 && filteredSet.contains(selectProp)) {
					if( selectProp.equals( resultsDisplay.getSortByProperty() ) ) {
						// Because the sort column is being dropped, the sort moves to the name
						// attribute in ascending order.
						resultsDisplay.setSortByProperty(nameAttribute);
						// turn on ascending sorting after setting "name" value
						resultsDisplay.setSortAscending(true);
					}
				}
				else {
					normalizedList.add(selectProp);
				}
			}
		}

		String [] columns = new String[normalizedList.size()];
		resultsDisplay.setColumns(normalizedList.toArray(columns));

		List<String> normalizedMagazineList = new ArrayList<String>();
		if (resultsDisplay.getMagazineColumns() != null) {
			for (String selectProp : resultsDisplay.getMagazineColumns()) {
				// Magazine columns follow the same rule, with the first always kept, but they do
				// not affect the sort.
				if (normalizedMagazineList.size()==0 || !filteredSet.contains(selectProp)) {
					normalizedMagazineList.add(selectProp);
				}
			}
		}
		
		String[] magazineColumns = new String[normalizedMagazineList.size()];
		resultsDisplay.setMagazineColumns(normalizedMagazineList.toArray(magazineColumns));

		// Stored back so that a newly built default display becomes the template's display.
		setResultsDisplay(resultsDisplay);
	}

	private String renameSystemProperty(String property) {
		final String methodName = "renameSystemProperty";
		AdminLogger.logDebug(this, methodName, "property: " + property);

		if (property != null && !property.isEmpty()) {
			try {
				// valueOf throws for any name that is not a legacy constant; the catch then
				// returns the name unchanged, so current names pass through as given.
				CMSearchConstants.SystemAttribute sysAttrib = CMSearchConstants.LegacySystemAttribute.valueOf(property).toSystemAttribute();
				AdminLogger.logDebug(this, methodName, "Renamed to: " + sysAttrib);
				return sysAttrib.toString();
			} catch (Exception e) {
				return property;
			}
		}

		return property;
	}

	/**
	 * Writes the renamed names back into the array it is given rather than returning a new one.
	 */
	private void renameSystemProperties(String [] properties) {
		if (properties == null || properties.length == 0)
			return;

		Set<String> renamed = new HashSet<String>();
		for (int i=0; i < properties.length; ++i) {
			String prop = properties[i];
			if (!renamed.contains(prop)) {
				properties[i] = renameSystemProperty(prop);
				renamed.add(prop);
			}
		}
	}	

	public void fromPersistableJSON(JSONObject json) {
		Object obj = json.get("modelVersion");
		// With no version present the template counts as 0.0, which makes load rename legacy
		// system properties.
		if (obj != null)
			modelVersion = Double.parseDouble(obj.toString());
		

		JSONArray classesJSON = (JSONArray)json.get("classes");
		if (classesJSON != null && classesJSON.size() > 0) {
			for (Iterator<JSONObject> i = classesJSON.iterator(); i.hasNext(); ) {
				JSONObject classJSON = i.next();
				SearchClass searchClass = new SearchClass();
				searchClass.setName((String)classJSON.get("itemTypeName"));
				addClass(searchClass);
			}
		}
		else {
			// handle legacy format (only one class allowed)
			SearchClass searchClass = new SearchClass();
			searchClass.setName((String)json.get("itemTypeName"));
			addClass(searchClass);
		}

		// objectType must be present and match an ObjectType constant name.
		setObjectType(ObjectType.valueOf((String)json.get("objectType")));

		JSONArray foldersJSON = (JSONArray)json.get("folders");
		if (foldersJSON != null && foldersJSON.size() > 0) {
			for (Iterator<JSONObject> i = foldersJSON.iterator(); i.hasNext(); ) {
				JSONObject folderJSON = i.next();
				DKPidICM pid = null;
				String folderId = (String)folderJSON.get("id");
				SearchFolder folder;
				// The current-teamspace marker id is kept as is, with no pid parsing and no
				// datastore name.
				if(folderId.equals(THIS_TEAMSPACE_ID))
				{
					folder = new SearchFolder(
							folderId,
							null,
							((Boolean)folderJSON.get("includeSubfolders")).booleanValue(),
							SearchFolderView.editable,
							null,
							null,
							null);
				}
				else
				{
					try {
						// Any other id must parse as a Content Manager pid, whose string form and
						// datastore name are then used. An id that does not parse is logged and
						// skipped, so one bad folder does not stop the rest from loading.
						pid = new DKPidICM((String)folderJSON.get("id"));
						folderId = pid.toString();
					} catch(DKException dke) {
						AdminLogger.logDebug(this, "fromPersistableJSON", "Skipping folder with invalid id: " + folderId);
						continue;
				}

				folder = new SearchFolder(
						pid.toString(),
						null,
						((Boolean)folderJSON.get("includeSubfolders")).booleanValue(),
						SearchFolderView.editable,
						pid.getDatastoreName(),
						null,
						null);
			}

			addFolder(folder);
		}
	}


	JSONObject attribCriteriaJSON = (JSONObject)json.get("attributeCriteria");
	// Any join value other than "and" gives an or search. attributeCriteria and its join are read
	// without a null check, so both must be present.
	setAndSearch(attribCriteriaJSON.get("join").equals("and"));

	JSONArray criteriaJSON = (JSONArray)attribCriteriaJSON.get("criteria");

	for (int i=0; i < criteriaJSON.size(); ++i) {
		JSONObject searchCriteriaEntryJSON = (JSONObject)criteriaJSON.get(i);
		
		// Entries written with "childId" by toPersistableJSON become child groups; all other
		// entries become plain criteria.
		if( searchCriteriaEntryJSON.get("childId") != null ){ 
			// If "childId" exists, then these are a list of child
			// criteria so create child criteria and add each as a search criteria.
			ChildSearchCriteria child = new ChildSearchCriteria();
			child.setName((String)searchCriteriaEntryJSON.get("childId"));

			ArrayList<SearchCriterion> criterionArray = new ArrayList<SearchCriterion>();

			JSONArray childCriteriaJSON = (JSONArray)searchCriteriaEntryJSON.get("criteria");
			// A group with no "criteria" array is still added, but no criteria are set on it.
			if (childCriteriaJSON != null) {
				for( int j = 0; j < childCriteriaJSON.size(); j++ ){
					JSONObject childCriterionJSON = (JSONObject) childCriteriaJSON.get(j);
					criterionArray.add( createSearchCriterionFromJson( childCriterionJSON ) );
				}
																	
				child.setSearchCriteria( criterionArray );
			}
			
			addChild(child);
		
		} else {
			// handle search criterion
			addCriterion(createSearchCriterionFromJson( searchCriteriaEntryJSON ));
		}
	}
	
	// create child criteria from the "childCriteria" item
	Object childJSON = json.get("childCriteria");
	// A separate "childCriteria" array keyed by "name" is also accepted. Its groups are added
	// after the ones found among the attribute criteria, and each must carry a "criteria" array.
	if ( childJSON != null ){
		JSONArray childArray = (JSONArray)childJSON;
		for( int j = 0; j < childArray.size(); j++ ){
			JSONObject childObj = (JSONObject) childArray.get(j);
			ChildSearchCriteria child = new ChildSearchCriteria();
			child.setName((String)childObj.get("name"));
			
			// process array of child criteria.
			JSONArray childCriterionJSON = (JSONArray)childObj.get("criteria");
			for( int k = 0; k < childCriterionJSON.size(); k++ ){
				JSONObject criterionJSON = (JSONObject)childCriterionJSON.get(k);
				child.addCriterion( createSearchCriterionFromJson( criterionJSON ) );
			}
			addChild( child );		
		}
	}
					      

	JSONObject textCriteriaJSON = (JSONObject)json.get("textCriteria");
	if (textCriteriaJSON != null) {
		TextSearchCriterion textSearchCriteria = new TextSearchCriterion();
		textSearchCriteria.fromJSON(textCriteriaJSON);
		addTextSearchCriterion(textSearchCriteria);
	}

	JSONObject optionsJSON = (JSONObject)json.get("options");
	if (optionsJSON != null) {
		String ver = (String)optionsJSON.get("version");
		// The version string must match a VersionOption constant name.
		if (ver != null)
			setVersionOption(VersionOption.valueOf(ver));

		String join = (String)optionsJSON.get("join");
		if (join != null)
			setPropertyTextAnded(join.equals("and"));

		JSONObject filters = (JSONObject)optionsJSON.get("filters");
		if (filters != null) {
			Macros macros = new Macros();
			macros.fromJSON(filters);
			setMacros(macros);
		}
	}

	JSONObject resultsDisplayJSON = (JSONObject)json.get("resultsDisplay");
	if (resultsDisplayJSON != null) {
		ResultsDisplay resultsDisplay = new ResultsDisplay();
		resultsDisplay.fromJSON(resultsDisplayJSON);

		setResultsDisplay(resultsDisplay);
	}
}

/**
 * Reverses createSearchCriterionJSON. "id" is read through toString, so a non-string id still
 * becomes a name. "values" must be present, and its elements must be strings for toArray into a
 * String array to succeed.
 */
public SearchCriterion createSearchCriterionFromJson( JSONObject searchCriterionJSON ){
	SearchCriterion criterion = new SearchCriterion();
	criterion.setName(searchCriterionJSON.get("id").toString());
	criterion.setDataType((String)searchCriterionJSON.get("dataType"));
	criterion.setOperator((String)searchCriterionJSON.get("operator"));

	JSONArray valuesJSON = (JSONArray)searchCriterionJSON.get("values");
	String [] values = new String[valuesJSON.size()];
	valuesJSON.toArray(values);
	criterion.setValues(values);
	return criterion;
}
}
