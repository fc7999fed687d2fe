/*
 * Marks the Company search criterion as a search choice list in open-content-class responses, but
 * only for the CustomerDossier class. filter reads the template name and the criteria array, and
 * for that class hands the array to updateJSONFilterOption.
 */
package com.ibm.ecm.extension.samplesearchchoicelist;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Filters open content class responses and, for the CustomerDossier class,
 * marks the Company search criterion as a search choice list.
 */

public class OpenContentClassFilter extends PluginResponseFilter {

	@Override
	public String[] getFilteredServices() {
		return new String[]{"/cm/openContentClass", "/p8/openContentClass"};
	}

	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks, HttpServletRequest request, JSONObject responseJSON)
			throws Exception {

		JSONArray jsonProperties = (JSONArray) responseJSON.get("criterias");

		String symbolicName = responseJSON.get("template_name").toString();
		if (symbolicName.equals("CustomerDossier")) {
			updateJSONFilterOption(jsonProperties);
		}
	}
	
	public void updateJSONFilterOption(JSONArray jsonProperties) {
		for (int i = 0; i < jsonProperties.size(); i++) {
			JSONObject jsonPrperty = (JSONObject) jsonProperties.get(i);
			
			// The match is exact and case-sensitive, and the loop continues after a hit, so every
			// entry named Company is changed.
			if (jsonPrperty.get("name").toString().equals("Company")) {
				JSONObject jsonEDSProperty = (JSONObject) jsonProperties.get(i);
				// The entry is edited in place, so the change reaches responseJSON without putting
				// the array back.
				jsonEDSProperty.put("cardinality", "SEARCHCHOICE");
			}
		}
	}
}
