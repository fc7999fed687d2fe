/*
 * Checks the first response filter of SampleFilterPlugin: which services it hooks, that it sorts
 * the criteria array by label ignoring case with the name as fallback, and that it leaves an
 * answer without criteria as it is. Each test parses a JSON answer, runs the filter on it in place
 * and compares the serialized result.
 */
package com.ibm.ecm.extension.samplefilter;

import static org.junit.Assert.assertEquals;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;

import org.junit.Test;

/** The sample response filter on the openContentClass answers. */
public class SampleFilterPluginTest {
	private final SampleFilterPlugin plugin = new SampleFilterPlugin();

	/**
	 * Runs the plugin's first response filter on the parsed answer; the filter changes the object
	 * it is given, and that same object is returned.
	 */
	private JSONObject filter(String service, String response) throws Exception {
		PluginResponseFilter filter = plugin.getResponseFilters()[0];
		JSONObject json = JSONObject.parse(response);
		// No servlet request is passed, so the filter must work from the service path and the JSON
		// alone.
		filter.filter(service, new PluginServiceCallbacks(null, plugin), null, json);
		return json;
	}

	@Test
	public void theSearchCriteriaAreOrderedByLabelIgnoringCaseWithTheNameWhereNoLabel() throws Exception {
		assertEquals(Arrays.asList("/p8/openContentClass", "/cm/openContentClass", "/cmis/openContentClass"),
				Arrays.asList(plugin.getResponseFilters()[0].getFilteredServices()));
		// Holds four criteria: one with both name and label, one with only a name, one whose label
		// differs from its name, and one with a null label and no name.
		JSONObject json = filter("/p8/openContentClass", "{\"template_name\":\"Invoice\",\"criterias\":["
				+ "{\"name\":\"Zeta\",\"label\":\"zeta\"},{\"name\":\"Beta\"},{\"name\":\"x\",\"label\":\"Alpha\"},{\"label\":null}]}");
		// The null-label entry has no name either, so it sorts as an empty string and comes first.
		// Alpha comes next. Beta has no label and sorts by its name. Lowercase zeta still comes
		// last because case is ignored.
		assertEquals("{\"template_name\":\"Invoice\",\"criterias\":[{\"label\":null},{\"name\":\"x\",\"label\":\"Alpha\"},"
				+ "{\"name\":\"Beta\"},{\"name\":\"Zeta\",\"label\":\"zeta\"}]}", json.toString());
	}

	@Test
	public void anAnswerWithoutCriteriaStays() throws Exception {
		// With no criterias key the filter returns before sorting, so the answer serializes
		// unchanged.
		assertEquals("{\"template_name\":\"Invoice\"}", filter("/cm/openContentClass", "{\"template_name\":\"Invoice\"}").toString());
	}
}
