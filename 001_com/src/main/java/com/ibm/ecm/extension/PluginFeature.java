package com.ibm.ecm.extension;

import java.util.Locale;

/**
 * A 'plugin feature' object is used by the FileNet Content Navigator as a custom icon in the header toolbar.
 */
public abstract class PluginFeature {
	/**
	 * Package-private; it is read and set only through the final accessors, which subclasses
	 * cannot override.
	 */
	String pluginId;

	public abstract String getId();

	public abstract String getName(Locale locale);

	public abstract String getDescription(Locale locale);

	public abstract String getIconUrl();

	public abstract String getFeatureIconTooltipText(Locale locale);

	public abstract String getPopupWindowTooltipText(Locale locale);

	public abstract String getContentClass();

	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean isSeparator() {
		return false;
	}

	public abstract String getPopupWindowClass();

	public final String getPluginId() {
		return this.pluginId;
	}

	public final void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public abstract boolean isPreLoad();
}
