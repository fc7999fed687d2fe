package com.ibm.ecm.extension;

import java.util.Locale;

/**
 * Describes one viewer type. Only the id, name and launch URL pattern must be supplied; every
 * other method has a default that a subclass may override.
 */
public abstract class PluginViewerDef {

	/**
	 * Override this method to specify a unique id for the viewer type.
	 */
	public abstract String getId();

	/**
	 * Override this method to provide the viewer name that shows up
	 * in the viewer type menu when adding a viewer in the admin desktop.
	 * @return The name of this viewer.
	 */
	public abstract String getName(Locale locale);

	/**
	 * Return a string[] that defines what content types this plugin supports.
	 * If the returned content type is null, then all content types
	 * will be supported. Default is null.
	 * @return Content types we support.
	 */
	public String[] getSupportedContentTypes() {
		// By default we support all content types
		return null;
	}
	
	/**
	 * Return a string[] that defines what server types this plugin supports.
	 * Example: "p8"
	 * Example: "cmis"
	 * If the returned server type is null, then all server types
	 * will be supported. Default is null.
	 * @return Server types we support.
	 */
	public String[] getSupportedServerTypes() {
		// By default we support all server types
		return null;
	}

	/**
	 * @return True if the viewer is launched in a separate window, false if not.
	 */
	public boolean isLaunchInSeparateWindow() {
		// By default the viewer opens in the current window.
		return false;
	}

	/**
	 * What url pattern are we launching for this viewerdef.
	 * Example: "http://{myhost}:{myport}/{myapp}/{ecmWidgetContextRoot}/{path:Path}"
	 */
	public abstract String getLaunchUrlPattern();
	
	// ----------------------------------------------------------------------

	/**
	 * If this is a preview viewer, we need to specify it as so. This will help
	 * us determine whether this viewer def applies to a preview role or
	 * a viewer role.
	 * @return True if this viewer is for preview, false indicates this is a viewer.
	 */
	public boolean isPreviewViewer() {
		// By default this definition falls under the viewer role, not the preview role.
		return false;
	}

	/**
	 * @return True if this viewer supports merge/split, false if not.
	 */
	public boolean isMergeSplitViewer() {
		return false;
	}

	/**
	 * (Note, default is iframe!)
	 * @return The name of the viewer class we want to use for this plugin.
	 */
	public String getViewerClass() {
		// Without an override, every viewer definition uses this iframe viewer class.
		return "ecm.widget.viewer.IframeDocViewer";
	}	
}
