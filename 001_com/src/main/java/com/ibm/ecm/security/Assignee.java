package com.ibm.ecm.security;

import com.filenet.api.constants.AccessType;

/**
 * A user or group assigned to a role, with the access type (allow or deny) of the assignment. The
 * name is the principal's name in the repository; display name and id describe it for the client.
 */
public class Assignee {

	private String name;

	private String displayName;

	private String id;

	private SecurityConstants.PrincipalType principalType;

	private AccessType accessType;

	public Assignee(String name, SecurityConstants.PrincipalType principalType, AccessType accessType) {
		this(name, null, null, principalType, accessType);
	}

	public Assignee(String name, String displayName, String id, SecurityConstants.PrincipalType principalType, AccessType accessType) {
		this.name = name;
		this.displayName = displayName;
		this.id = id;
		this.principalType = principalType;
		this.accessType = accessType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SecurityConstants.PrincipalType getPrincipalType() {
		return principalType;
	}

	public void setPrincipalType(SecurityConstants.PrincipalType principalType) {
		this.principalType = principalType;
	}

	public AccessType getAccessType() {
		return accessType;
	}

	public void setAccessType(AccessType accessType) {
		this.accessType = accessType;
	}

	@Override
	public String toString() {
		return "Assignee: name=" + name + " displayName=" + displayName + " id=" + id + " principalType=" + principalType
				+ " accessType=" + accessType;
	}
}
