package com.ibm.ecm.security;

import java.util.ArrayList;
import java.util.List;

/**
 * The data that users and groups share: ids, names, e-mail address, principal type and the roles
 * held.
 */
public abstract class SubjectImpl implements Subject {

	protected String id;

	protected String name;

	protected String shortName;

	protected String displayName;

	protected String emailAddress;

	protected List<Role> roles;

	protected SecurityConstants.PrincipalType type;

	public SecurityConstants.PrincipalType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	/**
	 * The union of the privileges of the roles held, each privilege once, in the order first met.
	 */
	public List<String> getMaxPrivileges() {
		List<String> privileges = new ArrayList<String>();
		if (roles != null) {
			for (Role role : roles) {
				if (role == null || role.getPrivileges() == null)
					continue;
				for (String privilege : role.getPrivileges()) {
					if (!privileges.contains(privilege))
						privileges.add(privilege);
				}
			}
		}
		return privileges;
	}
}
