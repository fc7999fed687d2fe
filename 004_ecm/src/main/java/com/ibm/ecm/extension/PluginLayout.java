package com.ibm.ecm.extension;

import java.util.Locale;

/**
 * Defines the general layout of the IBM FileNet Content Navigator user interface.
 */
public abstract class PluginLayout {

	/**
	 * A package-private plug-in ID, as in the other extension types. It is null until setPluginId
	 * is called.
	 */
	String pluginId;

    /**
     * Returns the unique identifier for this layout. This identifier must be unique across all layouts
     * in all plug-ins, as well as across the base layouts provided in IBM FileNet Content Navigator.
     * For example, "MyFirstPluginLayout".
     * 
     * @return The ID
     */
	public abstract String getId();

    /**
     * Returns the name of this layout, translated for the specified locale.
     * 
     * @param locale The locale
     * @return The translated name
     */
	public abstract String getName(Locale locale);

    /**
     * Returns the fully qualified class name of the JavaScript class
     * that represents this layout.
     * 
     * @return  The JavaScript class of this layout
     */
	public abstract String getLayoutClass();
	
    /**
     * Returns whether features are configurable in this layout. If
     * the base features are removed in this layout, this method should return false. 
     * 
     * @return True if features are configurable in this layout.
     */
	public boolean areFeaturesConfigurable() {
		// Defaults to true. A layout that drops the base features overrides this to return false.
		return true;
	}

	public final String getPluginId() {
		return pluginId;
	}

	public final void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

}
