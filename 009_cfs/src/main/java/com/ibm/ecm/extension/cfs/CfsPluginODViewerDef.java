package com.ibm.ecm.extension.cfs;

import com.ibm.ecm.extension.PluginViewerDef;

import java.util.Locale;

/**
 * 
 * Viewer class for OnDemand
 * 
 */
public class CfsPluginODViewerDef extends PluginViewerDef {

	/**
	 * Get the viewer Id.
	 */
	public String getId() {
		return "CfsPluginODViewer";
	}

	/**
	 * Get the viewer name.
	 */
	public String getName(Locale locale) {
		return "IBM Content Federation Services OnDemand Viewer";
	}

	/**
	 * Get the viewer service url pattern.
	 */	
	public String getLaunchUrlPattern() {
		return "";
	}
	
	/**
	 * Get content types captured by the viewer.
	 */
	public String[] getSupportedContentTypes() {
			// The viewer is offered only for this content type.
			return new String[]{"application/vnd.ibm-OnDemand"};		
	}
	

	/**
	 * Get server types supported by the viewer.
	 */
	public String[] getSupportedServerTypes() {
		// Only P8 repositories use this viewer, since OnDemand content arrives through P8
		// federation.
		return new String[]{"p8"};
	}	
	
	/**
	 * Get the viewer class associated with the plug-in.
	 */
	public String getViewerClass() {
	   return "cfsPluginDojo.CfsODViewer";
	}
	
}
