package com.ibm.ecm.extension;

import java.util.Locale;

/**
 * A PluginFeature contributes to the P8PluginService a feature available in the Teamspace drawer menu.
 * 
 */
public abstract class PluginFeature {

	/**
	 * Package-private and null until setPluginId is called.
	 */
	String pluginId;

	public abstract String getId();

	public abstract String getName(Locale locale);

	public abstract String getDescription(Locale locale);

	/** Feature icon relative path */
	public abstract String getIconUrl();

	/**
	 * This method returns the SVG file path. This is for images used for the SVG based icons in the browser.
	 * 
	 * @return String
	 */
	public String getSvgFilePath() {
		// A null return from these optional getters means none is provided.
		return null;
	}

	/** Feature help URL, null for none */
	public String getHelpTaxonomy() {
		return null;
	}

	/** Feature help context, null for none */
	public String getHelpContext() {
		return null;
	}

	/** The welcome page for the feature help, null for none */
	public String getHelpWelcomePage() {
		return null;
	}

	/**
	 * The tooltip on the feature icon.
	 */
	public abstract String getFeatureIconTooltipText(Locale locale);

	/**
	 * The tooltip on the top edge of the popup window.
	 */
	public abstract String getPopupWindowTooltipText(Locale locale);

	/**
	 * The feature content class.
	 */
	public abstract String getContentClass();

	/**
	 * Return true for a separator feature.
	 */
	public boolean isSeparator() {
		// Features are not separators unless overridden.
		return false;
	}

	/**
	 * The feature popup window class.
	 */
	public abstract String getPopupWindowClass();

	/**
	 * Get the plugin id.
	 * 
	 * @return The id of the plugin.
	 */
	public final String getPluginId() {
		return pluginId;
	}

	/**
	 * Set the plugin id.
	 * 
	 * @param pluginId
	 *            The id of the plugin.
	 */
	public final void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	/**
	 * Return true to preload this feature.
	 */
	public abstract boolean isPreLoad();

	/**
	 * This property (optional) is used to provide a widget to configure the feature when adding it to a teamspace
	 * template from an admin configuration page.
	 * 
	 * Returns null by default.
	 */
	public String getConfigurationDijitClass() {
		// A null return means no configuration widget is given.
		return null;
	}
}
