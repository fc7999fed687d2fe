package com.ibm.ecm.extension.samplefilter;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collections;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;

/**
 * Sample response filter: puts the properties of an opened content class in a custom order,
 * by their labels (ignoring case), so the add and edit dialogs list them alphabetically.
 */
public class SamplePluginResponseFilter extends PluginResponseFilter {

	@Override
	public String[] getFilteredServices() {
		return new String[] { "/p8/openContentClass", "/cm/openContentClass", "/cmis/openContentClass" };
	}

	@SuppressWarnings("unchecked")
	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks, HttpServletRequest request,
			JSONObject jsonResponse) throws Exception {
		JSONArray jsonProperties = (JSONArray) jsonResponse.get("criterias");
		if (jsonProperties == null) {
			return;
		}
		// the sort is stable, so properties with the same label keep their order
		Collections.sort(jsonProperties, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				return label(o1).compareToIgnoreCase(label(o2));
			}
		});
	}

	private static String label(Object property) {
		Object label = ((JSONObject) property).get("label");
		if (label == null) {
			label = ((JSONObject) property).get("name");
		}
		return label == null ? "" : label.toString();
	}
}
