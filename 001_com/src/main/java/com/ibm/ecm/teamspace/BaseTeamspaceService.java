package com.ibm.ecm.teamspace;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.serviceability.Logger;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * What the teamspace services of the repository types share: the teamspace states, the
 * repository's teamspace settings, the data model version written into the teamspace JSON and the
 * upgrade of the privileges of teamspaces built before that model.
 */
public abstract class BaseTeamspaceService {

	/**
	 * The data model version of teamspaces built now. Teamspaces without one were built before
	 * owners lost the right to change roles and searches.
	 */
	public static final String TEAMSPACE_MODEL_VERSION = "3";

	/**
	 * The privileges that teamspace owners have from the data model version on. Owners of older
	 * teamspaces keep them.
	 */
	private static final String[] MODEL_VERSION_OWNER_PRIVILEGES = { "modifyRoles", "createNewSearches", "SystemSetACL", "ItemMove",
			"ItemRemoveLink" };

	/**
	 * The states of a teamspace, each with the number stored in the repository and the name the
	 * client uses.
	 */
	public enum State {
		PUBLISHED(1, "published"), VALIDATE(2, "validate"), OFFLINE(4, "offline"), FAILED(8, "failed"), DELETED(16, "deleted"),
		DEFAULT(32, "default");

		private final int value;

		private final String stringValue;

		private State(int value, String stringValue) {
			this.value = value;
			this.stringValue = stringValue;
		}

		public int getValue() {
			return value;
		}

		public String getStringValue() {
			return stringValue;
		}

		/**
		 * The state with the given name, in any case.
		 */
		public static State getEnum(String stringValue) {
			for (State state : values()) {
				if (state.stringValue.equalsIgnoreCase(stringValue))
					return state;
			}
			throw new IllegalArgumentException("Unknown teamspace state: " + stringValue);
		}

		/**
		 * The state with the given number.
		 */
		public static State getEnum(int value) {
			for (State state : values()) {
				if (state.value == value)
					return state;
			}
			throw new IllegalArgumentException("Unknown teamspace state: " + value);
		}
	}

	protected HttpServletRequest request;

	/**
	 * The application's messages.
	 */
	protected MessageResources resources;

	protected BaseTeamspaceService(HttpServletRequest request) {
		this.request = request;
		this.resources = request == null ? null : MessageResources.getGlobalMessageResources(request);
	}

	private static RepositoryConfig getRepositoryConfig(HttpServletRequest request) {
		try {
			return GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		} catch (Exception e) {
			Logger.logDebug(BaseTeamspaceService.class, "getRepositoryConfig", request, "no repository configuration: " + e.getMessage());
			return null;
		}
	}

	/**
	 * True when the repository lists only the recently used teamspaces.
	 */
	public static boolean isInTeamspaceRecentMode(HttpServletRequest request) {
		RepositoryConfig repositoryConfig = getRepositoryConfig(request);
		return repositoryConfig != null && repositoryConfig.isTeamspaceRecentEnabled();
	}

	/**
	 * How many recent teamspaces the repository lists.
	 */
	public static int getTeamspaceRecentValue(HttpServletRequest request) {
		RepositoryConfig repositoryConfig = getRepositoryConfig(request);
		return repositoryConfig == null ? 0 : repositoryConfig.getTeamspaceRecentValue();
	}

	/**
	 * True when the repository lets teamspace owners change roles, as owners could before the
	 * current data model.
	 */
	public static boolean isPreR3Mode(HttpServletRequest request) {
		RepositoryConfig repositoryConfig = getRepositoryConfig(request);
		return repositoryConfig != null && repositoryConfig.isTeamspaceOwnerModifyRole();
	}

	/**
	 * Gives the owner of a teamspace built before the current data model (no model version), or any
	 * owner when owners may change roles, the owner privileges the data model added. The list is
	 * changed in place; the role, when given, is set to hold it.
	 */
	public static void updatePreV3Privs(org.apache.struts.util.MessageResources resources, List<String> privileges, String modelVersion,
			boolean preR3Mode, Role role, boolean isOwner, HttpServletRequest request) {
		if (privileges == null || !isOwner)
			return;
		if (preR3Mode || modelVersion == null || modelVersion.isEmpty()) {
			for (String privilege : MODEL_VERSION_OWNER_PRIVILEGES) {
				if (!privileges.contains(privilege)) {
					privileges.add(privilege);
					Logger.logDebug(BaseTeamspaceService.class, "updatePreV3Privs", request, "added owner privilege " + privilege);
				}
			}
		}
		if (role != null)
			role.setPrivileges(privileges);
	}

	/**
	 * Writes the current data model version into the teamspace's JSON.
	 */
	protected void addModelVersion(HttpServletRequest request, Teamspace teamspace) {
		String json = teamspace.getJson();
		if (json == null || json.trim().isEmpty())
			json = "{}";
		TeamspaceDB teamspaceDB = new TeamspaceDB(request, json);
		teamspaceDB.setTeamspaceModelVersion(TEAMSPACE_MODEL_VERSION);
		teamspace.setJson(teamspaceDB.toJson());
	}

	/**
	 * Logs the list under the title, one entry a line, when debug logging is on.
	 */
	protected void dumpList(HttpServletRequest request, List<String> list, String title) {
		if (!Logger.isDebugLogged())
			return;
		Logger.logDebug(this, "dumpList", request, title + ":");
		if (list != null) {
			for (String entry : list)
				Logger.logDebug(this, "dumpList", request, "    " + entry);
		}
	}

	/**
	 * Adds the user or group to the members by id, once.
	 */
	protected void addMember(java.util.Map<String, com.ibm.ecm.security.Subject> members, com.ibm.ecm.security.Subject member) {
		if (!members.containsKey(member.getId()))
			members.put(member.getId(), member);
	}
}
