package com.ibm.ecm.extension;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A PluginRepositoryType adds support for a repository type that can be selected when adding a new repository.
 */
public abstract class PluginRepositoryType {
	/**
	 * Package-private and null until setPluginId is called.
	 */
	String pluginId;

	/**
	 * return the repository type id.
	 */
	public abstract String getId();

	/**
	 * return the repository type name, this name is displayed in the UI when editing the repository data.
	 */
	public abstract String getName(Locale locale);

	/**
	 * return the css class name for the icon for this plugin repository type
	 */
	public String getIconClass() {
		// An empty string, not null, means no icon class.
		return "";
	}


	/**
	 * logon to a repository using the repository info. If the logon succeeds this method must return an instance of
	 * PluginRepositoryConnection. This class contains information about the user (id and display name).
	 */
	public abstract PluginRepositoryConnection logon(PluginServiceCallbacks callbacks, HttpServletRequest request, String username,
			String password, RepositoryConfig repository) throws Exception;

	/**
	 * This method returns an array of security group names for the given user.
	 * 
	 * The default implementation returns null.
	 * 
	 */
	public String[] getGroupNamesForUser(PluginServiceCallbacks callbacks, HttpServletRequest request,
			PluginRepositoryConnection repositoryConnection, String userName) throws Exception {
		// Returns null by default rather than an empty array, so callers must handle null.
		return null;
	}

	/**
	 * This method is used to determine the privileges allowed (or not allowed) for a given repository.
	 * 
	 * This method should return a JSONObject containing the list of privileges and the values to be applied to each
	 * privilege. The default allows foldering and disables the other privileges.
	 */
	public JSONObject getRepositoryPrivileges(PluginServiceCallbacks callbacks, HttpServletRequest request,
			PluginRepositoryConnection repositoryConnection) throws PluginRepositoryLogonException {

		// Built fresh on each call, so an override can call super and change single entries. By
		// default only foldering is allowed; adding items, documents, searches, teamspaces and
		// templates is off, and search templates are marked unsupported.
		JSONObject privsJSON = new JSONObject();

		privsJSON.put("priv_foldering", true);
		privsJSON.put("priv_addItem", false);
		privsJSON.put("priv_addDoc", false);
		privsJSON.put("searchTemplateSupported", false);
		privsJSON.put("priv_addSearch", false);
		privsJSON.put("priv_addTeamspace", false);
		privsJSON.put("priv_addTeamspaceTemplate", false);

		return privsJSON;
	}

	/**
	 * This is called to logoff from a repository.
	 */
	public abstract void logoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection)
			throws Exception;

	/**
	 * run the specified action for this perform action call.
	 */
	public abstract void performAction(PluginServiceCallbacks callbacks, RepositoryConfig repository, String action,
			HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * This property (optional) is used to override the default dijit that is used to configure the
	 * server/repository.
	 */

	public String getConfigurationDijitClass() {
		// A null return from these optional getters keeps the default behavior.
		return null;
	}

	/**
	 * This property (optional) is used to override the default dijit that is used to configure the
	 * server/repository after the repository connection has been successfully established.
	 */

	public String getConnectedConfigurationDijitClass() {
		return null;
	}

	/**
	 * This property (optional) is used to get the extended dijit classes with their locale description that are used to
	 * configure additional components in the repository.
	 */
	public String[][] getExtendedConfigDijitClasses(Locale locale) {
		return null;
	}

	/**
	 * This property (optional) returns the dijit class path to set the repository model.
	 */
	public String getRepositoryModelClass() {
		return null;
	}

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
	 * Used to tell the repository that we want to use the JAAS Server Authentication feature of the Navigator. By
	 * default this is false.
	 * 
	 * @return whether server authentication is used
	 */
	public boolean isServerAuthenticationUsed() {
		// By default the repository does not use server authentication.
		return false;
	}

	/**
	 * This can be used to hide some fields from the repository config
	 * 
	 * @return whether admin only repository config properties are excluded
	 */
	public boolean excludeAdminOnlyRepositoryConfigProperties() {
		// By default no admin-only properties are hidden.
		return false;
	}
}
