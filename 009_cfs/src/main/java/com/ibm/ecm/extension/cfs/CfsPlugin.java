package com.ibm.ecm.extension.cfs;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginViewerDef;

import java.util.Locale;

/**
  * Plugin implementation. This attaches the plugin to the main IBM Content Navigator application.
 *
 */
public class CfsPlugin extends Plugin {
	
	/**
	 * Get the plug-in Id
	 * @return id
	 */
	public String getId() {
		// Returns a fixed id; the viewer and service ids are set in their own classes.
		return "CfsPlugin";
	}

	
	/**
	 * Get the plug-in name (localized)
	 * @return name
	 */
	public String getName(Locale locale) {
		return "IBM Content Federation Services Viewer Plug-in";
	}
	
	
	/**
	 * The getServices method returns the list of new services that are 
	 * installed by the plug-in.
	 * @return services
	 */
	public PluginService[] getServices() {
		PluginService service = new CfsPluginODViewerService();
		// Exposes a single service, the OnDemand viewer service, created anew on each call.
		return new PluginService[]{service};
	}
	
	/**
	 * Get the version of the plug-in
	 * @return version string
	 */
	public String getVersion() {
		return "2.0.3";
	}

		
	/**
	 * Get the Dojo module containing the plug-in.
	 * @return name of Dojo module
	 */
	public String getDojoModule() {
		return "cfsPluginDojo";
	}

	
	/**
	 * Get the pluggable dijits configuration class of the plug-in.
	 */
	public String getConfigurationDijitClass() {
		// The class name is qualified by the Dojo module returned by getDojoModule, as is the
		// viewer class.
		return "cfsPluginDojo.ConfigurationPane";
	} 
	
	/**
	 * Get the viewer definitions provided by the plug-in.
	 */
	public PluginViewerDef[] getViewers() {
		PluginViewerDef odViewer = new CfsPluginODViewerDef();
		// A single viewer definition, for OnDemand content held in P8.
		return new PluginViewerDef[] {odViewer};
	}

}
