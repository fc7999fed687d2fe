/*
 * Checks the plugin's single response filter on openContentClass answers. The filter sets the
 * Company criterion of the CustomerDossier class to the SEARCHCHOICE cardinality and leaves other
 * classes untouched. Each test parses an answer, filters it in place and compares the JSON text.
 */
package com.ibm.ecm.extension.samplesearchchoicelist;

import static org.junit.Assert.assertEquals;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;

import org.junit.Test;

/** The open content class response filter turns the Company criterion of CustomerDossier into a search choice list. */
public class OpenContentClassFilterTest {
	private final SampleSearchChoiceListPlugin plugin = new SampleSearchChoiceListPlugin();

	/**
	 * Always filters as the /p8/openContentClass service, and returns the filtered answer as text.
	 */
	private String filter(String response) throws Exception {
		PluginResponseFilter filter = plugin.getResponseFilters()[0];
		JSONObject json = JSONObject.parse(response);
		filter.filter("/p8/openContentClass", new PluginServiceCallbacks(null, plugin), null, json);
		return json.toString();
	}

	@Test
	public void theCompanyCriterionOfACustomerDossierBecomesASearchChoice() throws Exception {
		// The hooked services are expected in exactly this order, cm before p8.
		assertEquals(Arrays.asList("/cm/openContentClass", "/p8/openContentClass"), Arrays.asList(plugin.getResponseFilters()[0].getFilteredServices()));
		// Only the Company criterion changes its cardinality; Region keeps SINGLE and both keep
		// their position.
		assertEquals("{\"template_name\":\"CustomerDossier\",\"criterias\":[{\"name\":\"Region\",\"cardinality\":\"SINGLE\"},"
				+ "{\"name\":\"Company\",\"cardinality\":\"SEARCHCHOICE\"}]}",
				filter("{\"template_name\":\"CustomerDossier\",\"criterias\":[{\"name\":\"Region\",\"cardinality\":\"SINGLE\"},"
						+ "{\"name\":\"Company\",\"cardinality\":\"SINGLE\"}]}"));
	}

	@Test
	public void otherClassesStay() throws Exception {
		// The same Company criterion under the Invoice class must come back byte for byte.
		String other = "{\"template_name\":\"Invoice\",\"criterias\":[{\"name\":\"Company\",\"cardinality\":\"SINGLE\"}]}";
		assertEquals(other, filter(other));
	}
}
