/*
 * Collects the parts of a unified search definition and writes them out as one JSON object.
 * Setters store whole values, and the two add methods create their arrays on first use.
 * toJSONObject starts from the base mediator's JSON and copies six fields from the UnifiedSearch.
 * It adds each other part only when it is non-null.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.UnifiedSearch;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator for retrieving the information for the unified search criteria.
 * 
 */
public class UnifiedSearchCriteriaMediator extends BaseMediator {

	private static final long serialVersionUID = -325936667579347930L;

	private UnifiedSearch unifiedSearch = null;
	/**
	 * A null value and an empty array are treated differently: even an empty array set through
	 * setTemplateErrors still makes toJSONObject emit autoResolved.
	 */
	private JSONArray templateErrors = null;
	private JSONArray repositories = null;
	private JSONArray mappings = null;
	private JSONObject textCriteria = null;
	private JSONArray criteria = null;
	private JSONObject resultsDisplay = null;
	private JSONArray repositoriesWithoutConnection = null;
	
	public UnifiedSearchCriteriaMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	public void setUnifiedSearch(UnifiedSearch search) {
		this.unifiedSearch = search;
	}
	
	public void setRepositories(JSONArray repositories) {
		this.repositories = repositories;
	}
	
	public void setMappings(JSONArray mappings) {
		this.mappings = mappings;
	}
	
	public void setTextCriteria(JSONObject textCriteria) {
		this.textCriteria = textCriteria;
	}
	
	public void setCriteria(JSONArray criteria) {
		this.criteria = criteria;
	}
	
	public void setResultsDisplay(JSONObject resultsDisplay) {
		this.resultsDisplay = resultsDisplay;
	}
	
	/**
	 * The array is created on the first call. A later setTemplateErrors replaces it and drops any
	 * errors added earlier, and passing null clears them.
	 */
	public void addTemplateError(String error) {
		if (templateErrors==null) {
			templateErrors = new JSONArray();
		}
		templateErrors.add(error);
	}
	
	public void setTemplateErrors(JSONArray errors) {
		this.templateErrors = errors;
	}
	
	public void setRepositoriesWithoutConnection(JSONArray repositories) {
		this.repositoriesWithoutConnection = repositories;
	}
	
	/**
	 * Uses the same lazy creation as addTemplateError. setRepositoriesWithoutConnection replaces
	 * whatever was accumulated here.
	 */
	public void addRepositoryWithoutConnection(String repository) {
		if (repositoriesWithoutConnection==null) {
			repositoriesWithoutConnection = new JSONArray();
		}
		repositoriesWithoutConnection.add(repository);
	}
	

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		JSONObject json = super.toJSONObject();
		// Without a UnifiedSearch none of these six keys appear. The display name is sent under
		// "name".
		if (unifiedSearch != null) {
			json.put("id", unifiedSearch.getId());			
			json.put("name", unifiedSearch.getDisplayName());
			json.put("description", unifiedSearch.getDescription());
			json.put("autoRun", unifiedSearch.isAutoRun());
			json.put("showInTree", unifiedSearch.isShowInTree());
			json.put("andSearch", unifiedSearch.isAndSearch());
		}
		if (repositories!=null) {
			json.put("repositories", repositories);
		}
		if (mappings!=null) {
			json.put("mappings", mappings);
		}
		// Two keys are renamed on output: textCriteria goes out as textSearchCriteria, and
		// criteria as searchCriteria.
		if (textCriteria!=null) {
			json.put("textSearchCriteria", textCriteria);
		}
		if (criteria!=null) {
			json.put("searchCriteria", criteria);
		}
		if (resultsDisplay!=null) {
			json.put("resultsDisplay", resultsDisplay);
		}
		// autoResolved is written only as true, and only when templateErrors is non-null. It is
		// never written as false.
		if (templateErrors!=null) {
			json.put("autoResolved", true);
			json.put("templateErrors", templateErrors);
		}
		if (repositoriesWithoutConnection!=null) {
			json.put("repositoriesWithoutConnection", repositoriesWithoutConnection);
		}
		
		return json;
	}
}
