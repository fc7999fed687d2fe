package com.ibm.ecm.extension;

import java.util.Locale;

/**
 * A PluginMenu contributes to the P8PluginService a menu available from the document result menu.
 * 
 */
public abstract class PluginMenu {
	/**
	 * Package-private and null until setPluginId is called.
	 */
	String pluginId;

	public abstract String getId();

	public abstract String getName(Locale locale);

	public abstract String getDescription(Locale locale);

	/**
	 * The menu type.
	 */
	public abstract String getMenuType();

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
	 * The items of this menu. Empty by default.
	 */
	public PluginMenuItem[] getMenuItems() {
		// Returns a fresh empty array, so a menu has no items unless overridden.
		return new PluginMenuItem[] {};
	}

	/**
	 * The items of this menu for the given locale. Defaults to getMenuItems().
	 */
	public PluginMenuItem[] getMenuItems(Locale locale) {
		// Overriding only the no-argument getMenuItems covers both overloads, since this one
		// delegates to it.
		return getMenuItems();
	}

}
