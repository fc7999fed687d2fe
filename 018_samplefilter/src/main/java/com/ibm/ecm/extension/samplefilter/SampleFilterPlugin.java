/*
 * Declares a plugin with a fixed id, name and version whose only response filter is a
 * SamplePluginResponseFilter.
 */
package com.ibm.ecm.extension.samplefilter;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginResponseFilter;

import java.util.Locale;

public class SampleFilterPlugin extends Plugin {

    @Override
    public String getId() {
        return "customorderedId";
    }

    @Override
    public String getName(Locale locale) {
        // The same name is returned for every locale.
        return "customorderfiltering";
    }

    @Override
    public String getVersion() {
        return "2.0.2";
    }
	
	
	public PluginResponseFilter[] getResponseFilters(){
		// Each call builds a new one-element array holding a fresh filter.
		PluginResponseFilter[] responsefilters = {new SamplePluginResponseFilter()};
		return responsefilters;
	}

}
