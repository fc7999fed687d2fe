package com.ibm.ecm.extension;

import com.ibm.json.java.JSONObject;

import java.util.Locale;

/**
 * A PluginAction contributes to the P8PluginService an action available on a document result.
 */
public abstract class PluginAction {
	/**
	 * Package-private. It stays null until setPluginId is called, so getPluginId returns null
	 * before that.
	 */
	String pluginId;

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

	public abstract String getId();

	public abstract String getName(Locale locale);

	/** Action icon relative path */
	public abstract String getIcon();

	/** class that provides more flexible action icon support */
	public String getIconClass() {
		// An empty string, not null, means no icon class.
		return "";
	}

	/** Action privilege needed (null for none) */
	public abstract String getPrivilege();

	/** Associated to a single document (false) or multiple documents (true) */
	public abstract boolean isMultiDoc();

	/**
	 * Default value is false. Return true if the action can be invoked when no document is selected, otherwise show the
	 * action disabled.
	 */
	public boolean isGlobal() {
		return false;
	}

	/**
	 * Default value is false. Return true if the action is added to the action model at run time.
	 */
	public boolean isDynamic() {
		return false;
	}

	/**
	 * The action function called in the repository model.
	 */
	public abstract String getActionFunction();

	/**
	 * The server types on which the action is supported.
	 */
	public abstract String getServerTypes();

	/**
	 * List of the menus on which the action must be displayed. Empty by default.
	 */
	public String[] getMenuTypes() {
		// Returns a fresh empty array on every call, so by default the action lists no menus.
		return new String[] {};
	}

	/**
	 * Additional json configuration for the action (optional). Empty by default.
	 */
	public JSONObject getAdditionalConfiguration(Locale locale) {
		// Returns a new object on each call, so one caller's additions never reach another.
		return new JSONObject();
	}

	/**
	 * The class that provides support for the action model (optional). Empty by default.
	 */
	public String getActionModelClass() {
		// An empty string, not null, means no action model class.
		return "";
	}
}
