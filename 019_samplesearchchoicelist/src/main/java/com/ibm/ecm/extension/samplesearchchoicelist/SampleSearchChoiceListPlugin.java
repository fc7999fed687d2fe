package com.ibm.ecm.extension.samplesearchchoicelist;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginResponseFilter;

import java.util.Locale;

/**
 * Plug-in class of the search choice list sample: registers its open content class filter.
 */
public class SampleSearchChoiceListPlugin extends Plugin {

	@Override
	public String getId() {
		return "SampleSearchChoiceListPlugin";
	}

	@Override
	public String getName(Locale locale) {
		return "Sample Search Choice List Plug-in";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public PluginResponseFilter[] getResponseFilters() {
		return new PluginResponseFilter[] { new OpenContentClassFilter() };
	}
}
