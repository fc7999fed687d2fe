/*
 * Supplies the host with this plug-in's id, display name and version, one response filter and one
 * event handler class. The filter array is created on the first getResponseFilters call, and later
 * calls return that same array.
 */
package com.ibm.ecm.extension.editMessage;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginResponseFilter;

import java.util.Locale;

/**
 * EditMessage plug-in class. This object contains the response filter extension
 */
public class EditMessagePlugin extends Plugin {
	
	public static String pluginId = "EditMessage";
	
	private PluginResponseFilter[] responseFilters = null;

	@Override
	public String getId() {
		return pluginId;
	}

	@Override
	public String getName(Locale locale) {
		return "Edit Message Plug-in"; //$NON-NLS-1$
	}

	@Override
	public String getVersion() {
		return "1.0"; //$NON-NLS-1$
	}

	@Override
	public PluginResponseFilter[] getResponseFilters() {
		if(responseFilters == null) {
			responseFilters = new PluginResponseFilter[] {
					new EditMessagePluginResponseFilter()
			};
		}
		return responseFilters;
	}
	
	@Override
	public Class<?>[] getEventHandlers() {
		// Returns the handler class rather than an instance, in a new array on each call.
		return new Class[] { EditMessagePluginEventHandler.class };
	}
	
}
