/*
 * Builds the JSON for a search form from a SearchTemplate: its first class, object type, flags,
 * folders, criteria, first text criterion, extra options and results display. If a saved-search
 * JSON object has been set, toJSONObject returns that object instead and never reads the template.
 * Plain criteria are written flat, while child criteria are wrapped in nested objects under the
 * same "criterias" key. An exception while reading the template is logged and reported as a
 * general error, and the JSON built so far is still returned.
 */
package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ChildSearchCriteria;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class for search criteria.
 */
public class CMISSearchCriteriaMediator  extends CMISBaseMediator
{
	/**
	 * Search template
	 */
	private SearchTemplate searchTemplate = null;
	
	/**
	 * Language code 
	 */
	private String languageCode = "ENU";
	
	/**
	 * Saved search information
	 */
	private JSONObject savedSearchCriteriaJSON;

	/**
	 * Any non-null object set here is returned unchanged by toJSONObject, and the parent's JSON is
	 * dropped; setting null brings back the template-based build.
	 */
	public void setRawSearchCriteriaOverride(JSONObject objSavedSearch)
	{
		this.savedSearchCriteriaJSON = objSavedSearch;
	}

	/**
	 * Constructor.
	 * @param request the <code>HttpServletRequest</code> object.
	 * @param messageResources the <code>MessageResources</code> object.
	 * @param locale the <code>Locale</code> object.
	 */
	public CMISSearchCriteriaMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{
		super(request,messageResources,locale);
	}
	
	protected CMISSearchCriteriaMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	/**
	 * @return the searchTemplate
	 */
	public SearchTemplate getSearchTemplate() {
		return searchTemplate;
	}

	/**
	 * @param searchTemplate the searchTemplate to set
	 */
	public void setSearchTemplate(SearchTemplate searchTemplate) {
		this.searchTemplate = searchTemplate;
	}

	public void getLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	
	
	
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}


	/**
	 * Override the base class to implement the actual object data.
	 * This method will create a JSON object of the current search 
	 * criteria.
	 * 
	 * @return a JSON data object with all of the search criteria for
	 * 				the current search.
	 */
	public JSONObject toJSONObject() {

		String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		JSONObject json ;
		json = super.toJSONObject();	
		

		if (savedSearchCriteriaJSON == null)
		{
			// The catch covers every step below, including a template that was never set, so a
			// failure stops further keys from being added but keeps those already written.
			try {
				json.put("template_name", searchTemplate.getFirstClassName());
				json.put("template_label", searchTemplate.getFirstClassDisplayName());
				
				json.put("objectType", searchTemplate.getObjectType().toString());
				
				//between criterias
				json.put("andSearch", searchTemplate.isAndSearch());
				//auto run
				json.put("autoRun", searchTemplate.isAutoRun());
				//show in tree
				json.put("showInTree", searchTemplate.isShowInTree());
				
				// Get the folder criteria
				SearchTemplate.SearchFolder folder;
				// Each folder adds one entry under "search_folders", where "repositoryId" takes
				// the folder's object store id and "view" takes the string form of its view.
				List<SearchTemplate.SearchFolder> folders = searchTemplate.getFolders();
				if (folders != null)
				{
					Iterator<SearchTemplate.SearchFolder> it = folders.iterator();
					while (it.hasNext()) {
						folder = it.next();
						JSONObject entry = new JSONObject();
						entry.put("id", folder.getId());
						entry.put("pathName", folder.getPathName());
						entry.put("searchSubfolders", folder.isSearchSubfolders());
						entry.put("view", folder.getView().toString());
						entry.put("repositoryId", folder.getObjectStoreId());
						JSONUtils.accumulate(json, "search_folders", entry);
					}
				}
				
				// Get the criteria
				SearchCriteria searchCriteria;
				List<SearchCriteria> criterias = searchTemplate.getSearchCriteria();
				if (criterias != null)
				{
					// Only SearchCriterion and ChildSearchCriteria entries are written; any other
					// kind of SearchCriteria adds nothing to the JSON.
					Iterator<SearchCriteria> it = criterias.iterator();
					while (it.hasNext()) {
						searchCriteria = it.next();
						if (searchCriteria instanceof SearchCriterion) {							
							JSONObject criterionJSON = createSearchCriterionJSONObj((SearchCriterion)searchCriteria);
							JSONUtils.accumulate(json, "criterias", criterionJSON);
						}
						else if (searchCriteria instanceof ChildSearchCriteria) {
							// A child group becomes its own object that carries the child's name
							// as "template_name" and its criteria as a JSON array. That object is
							// added to the same "criterias" key as the flat criteria, so readers
							// must handle both shapes.
							ChildSearchCriteria childSearchCriteria = (ChildSearchCriteria) searchCriteria;
							
							JSONObject childCriteriaJSON = new JSONObject();
							childCriteriaJSON.put("template_name", childSearchCriteria.getName());
							
							List<SearchCriterion> criteriaList = childSearchCriteria.getSearchCriteria();
							JSONArray searchCriteriaJSON = new JSONArray();
							for (SearchCriterion criterion : criteriaList) {
								JSONObject criterionJSON = createSearchCriterionJSONObj(criterion);
								searchCriteriaJSON.add(criterionJSON);
							}
							
							childCriteriaJSON.put("criterias", searchCriteriaJSON);
							
							JSONUtils.accumulate(json, "criterias", childCriteriaJSON);
						}
					}
				}
				// Only the first text criterion is sent; any further ones in the template do not
				// appear in the JSON.
				SearchTemplate.TextSearchCriterion textSearchCriterion = searchTemplate.getFirstTextSearchCriterion();
				if (textSearchCriterion != null) {
					json.put("textSearchCriteria", textSearchCriterion.toJSON());
				}
				// "moreOptions" is always present and always carries "propertyTextAnded", while
				// "versionOption" is added only when the template has one.
				JSONObject moreOptions = new JSONObject();
				SearchTemplateBase.VersionOption versionOption = searchTemplate.getVersionOption();
				if (versionOption != null) {
					moreOptions.put("versionOption", versionOption.toString());
				}
				//propertyTextAnded
				moreOptions.put("propertyTextAnded", searchTemplate.isPropertyTextAnded());
				json.put("moreOptions", moreOptions);
				SearchTemplateBase.ResultsDisplay display = searchTemplate.getResultsDisplay();
				if (display != null) {
					json.put("resultsDisplay", display.toJSON());
				}
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
				// The exception's localized message becomes the insert for the general error
				// message.
				addError("error.exception.general", e.getLocalizedMessage());
			}
		} else {
			// The override is used as the whole result, so entries made by super.toJSONObject
			// above are not copied into it.
			json = savedSearchCriteriaJSON;
		}
		
		Logger.logExit(this, methodName, request);
		return json;
	}



	/**
	 * Builds the JSON for one criterion and is shared by top-level and child criteria. The three
	 * flags are wrapped as Boolean objects, "defaultOperator" comes from the criterion's operator,
	 * and both value lists go through the inherited putValueArrayInJSONObject.
	 */
	private JSONObject createSearchCriterionJSONObj(SearchCriterion searchCriteria) {
		String name = searchCriteria.getName();
		JSONObject criterionJSON = new JSONObject();
		criterionJSON.put("name", name);
		criterionJSON.put("dataType", searchCriteria.getDataType());
		criterionJSON.put("readOnly", new Boolean(searchCriteria.isReadOnly()));
		criterionJSON.put("hidden", new Boolean(searchCriteria.isHidden()));
		criterionJSON.put("required", new Boolean(searchCriteria.isRequired()));
		criterionJSON.put("defaultOperator", searchCriteria.getOperator());
		putValueArrayInJSONObject(criterionJSON, "values", searchCriteria.getValues());
		putValueArrayInJSONObject(criterionJSON, "displayValues", searchCriteria.getDisplayValues());
		return criterionJSON;
	
	}

	
	
}
