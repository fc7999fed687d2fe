/*
 * Registers a preview viewer with the id IVSViewer for MP4, QuickTime and FLV video on p8
 * repositories. The client-side Dojo class ivsPluginDojo.IVSViewer renders it, and the launch URL
 * pattern is empty.
 */
package com.ibm.ecm.extension.ivs;

import com.ibm.ecm.extension.PluginViewerDef;

import java.util.Locale;

public class IVSViewerDef extends PluginViewerDef {
	
	@Override
	public String getId() {
		return "IVSViewer";
	}
	
	@Override
	public String getLaunchUrlPattern() {
		return "";
	}

	@Override
	public String getName(Locale locale) {
		return "IVS Viewer";
	}

	@Override
	public String[] getSupportedContentTypes() {
		return new String[] {"video/mp4", "video/quicktime", "video/x-flv"};
	}

	@Override
	public String[] getSupportedServerTypes() {
		return new String[] { "p8" };
	}

	@Override
	public String getViewerClass() {
		return "ivsPluginDojo.IVSViewer";
	}

	@Override
	public boolean isPreviewViewer() {
		return true;
	}
	
}
