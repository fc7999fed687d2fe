/*
 * Adds Box metadata template criteria to the generic search template and reads them from JSON.
 * fromJSON lets the superclass read the common fields first, then appends one
 * MetadataTemplateCriteria per "metadataTemplateCriteria" entry, each holding a template name and
 * its nested SearchCriterion list. BoxSearchRunner uses only the first of these entries when
 * building its mdfilters parameter.
 */
package com.ibm.ecm.util.box;

import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sub class of the {@link SearchTemplate} to include specific Box metadata template criteria
 *
 */
public class BoxSearchTemplate extends SearchTemplate {

    /**
     * Starts empty rather than null, so callers can iterate it without a null check unless a
     * setter has replaced it.
     */
    private List<MetadataTemplateCriteria> metadataTemplateCriteria = new ArrayList<>();
	
	public List<MetadataTemplateCriteria> getMetadataTemplateCriteria() {
		return metadataTemplateCriteria;
	}

	public void setMetadataTemplateCriteria(List<MetadataTemplateCriteria> metadataTemplateCriteria) {
		this.metadataTemplateCriteria = metadataTemplateCriteria;
	}
	
	/**
	 * Reads the template description from the JSON template description.
	 * Will overide existing values.
	 * 
	 * @param searchTemplateJson the JSON object representing this template in JSON format.
	 */
	@Override
	public void fromJSON(JSONObject searchTemplateJson) {
		super.fromJSON(searchTemplateJson);

		JSONArray list = (JSONArray)searchTemplateJson.get("metadataTemplateCriteria");

		if (list != null) {
			for (int i=0; i<list.size(); i++) {
				JSONObject jsonObject = (JSONObject)list.get(i);
				MetadataTemplateCriteria criteria = new MetadataTemplateCriteria();
				criteria.fromJSON(jsonObject);
				// Entries are appended to whatever the list already holds, in JSON order.
				metadataTemplateCriteria.add(criteria);
			}
		}
	}

	public static class MetadataTemplateCriteria extends SearchCriteria {

        private List<SearchCriterion> searchCriteria = new ArrayList<>();

		public List<SearchCriterion> getSearchCriteria() {
			return searchCriteria;
		}

		public void setSearchCriteria(List<SearchCriterion> searchCriteria) {
			this.searchCriteria = searchCriteria;
		}

		public void addSearchCriterion(SearchCriterion searchCriterion) {
			if (searchCriteria == null) {
				searchCriteria = new ArrayList<>();
			}
			searchCriteria.add(searchCriterion);
		}
	
		public void fromJSON(JSONObject metadataTemplateCriteriaJson) {
			// The "template_name" value goes into the inherited name field, which the search
			// runner splits as "templateKey,scope".
			name = (String) metadataTemplateCriteriaJson.get("template_name");
			
			JSONArray list = (JSONArray) metadataTemplateCriteriaJson.get("searchCriteria");

			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					JSONObject jsonObject = (JSONObject) list.get(i);
					SearchCriterion searchCriterion = new SearchCriterion();
					searchCriterion.fromJSON(jsonObject);
					// Each criterion is parsed by SearchCriterion.fromJSON and appended to the
					// existing list in JSON order.
					searchCriteria.add(searchCriterion);
				}
			}
		}
	}
}
