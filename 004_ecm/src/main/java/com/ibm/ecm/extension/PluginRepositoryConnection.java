package com.ibm.ecm.extension;

import com.ibm.json.java.JSONObject;

/**
 * Information about a connection to a plugin repository.
 * 
 */
public class PluginRepositoryConnection {

	private String type;
	private String userId;
	private String userDisplayName;
	/**
	 * Not set by the constructor, so it is false until setHasAdminAccess is called.
	 */
	private boolean hasAdminAccess;

	/**
	 * Create a new instance.
	 * 
	 * @param type
	 *            the repository type.
	 * @param userId
	 *            the user id.
	 * @param userDisplayName
	 *            the display name of the user (can be null).
	 */
	public PluginRepositoryConnection(String type, String userId, String userDisplayName) {
		super();
		this.type = type;
		this.userId = userId;
		this.userDisplayName = userDisplayName;
	}

	/**
	 * @return the type for this repository.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the id of the logged on user.
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the name of the logged on user.
	 */
	public String getUserDisplayName() {
		return userDisplayName;
	}

	/**
	 * @return a JSONObject with additional properties to be sent to the UI on a successful connection
	 */
	public JSONObject getOnConnectedJSON() {
		// Returns a new empty object on each call, so no extra properties go to the UI unless a
		// subclass overrides this.
		return new JSONObject();
	}

	/**
	 * returns true if this repository connection has admin access.
	 * 
	 * @return whether this connection has admin access
	 */
	public boolean hasAdminAccess() {
		return this.hasAdminAccess;
	}

	/**
	 * Sets whether or not this repository connection has admin access.
	 * 
	 * @param hasAdminAccess
	 */
	public void setHasAdminAccess(boolean hasAdminAccess) {
		this.hasAdminAccess = hasAdminAccess;
	}
}
