package com.ibm.ecm.extension;

import java.util.Locale;

/**
 * A menu item.
 */
public class PluginMenuItem {

	/**
	 * Each constructor fills its own fields and leaves the rest null. A single action sets
	 * actionId and an optional label, while a group sets only actionIdsLabel and actionIds.
	 */
	private String actionId;
	private String actionLabel;
	private String actionIdsLabel;
	private String[] actionIds;

	/**
	 * Constructor for an individual menu item
	 * 
	 * @param actionId
	 *            The defined action ID
	 */
	public PluginMenuItem(String actionId) {
		this.actionId = actionId;
	}

	/**
	 * Constructor for an action menu item
	 * 
	 * @param actionId
	 *            The defined action ID
	 * @param actionLabel
	 *            The defined action label or text that is displayed to users in the menu
	 */
	public PluginMenuItem(String actionId, String actionLabel) {
		this.actionId = actionId;
		this.actionLabel = actionLabel;
	}

	/**
	 * Constructor for multiple menu items
	 * 
	 * @param actionIdsLabel
	 *            The defined action IDs label
	 * @param actionIds
	 *            The defined action IDs
	 */
	public PluginMenuItem(String actionIdsLabel, String[] actionIds) {
		this.actionIdsLabel = actionIdsLabel;
		this.actionIds = actionIds;
	}

	/**
	 * @return The action id
	 */
	public String getActionId() {
		return actionId;
	}

	/**
	 * @param locale
	 *            The user's locale
	 * @return The label for the group of actions
	 */
	public String getActionIdsLabel(Locale locale) {
		// The locale is ignored and the stored label is returned as given.
		return actionIdsLabel;
	}

	/**
	 * @return A list of action ids
	 */
	public String[] getActionIds() {
		// Returns the array passed to the constructor, so later changes to that array show
		// through. Null for single-action items.
		return actionIds;
	}

	/**
	 * @return The action label
	 */
	public String getActionLabel() {
		return actionLabel;
	}
}
