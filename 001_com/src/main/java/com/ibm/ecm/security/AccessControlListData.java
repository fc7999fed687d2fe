package com.ibm.ecm.security;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an access control list: a user or group (by name), its principal type and the
 * roles it holds. Each repository type extends this with the data of its own permission model and
 * writes it to JSON.
 */
public abstract class AccessControlListData implements Cloneable {

	protected String name;

	protected List<Role> roles;

	protected SecurityConstants.PrincipalType type;

	public AccessControlListData(String name, List<Role> roles, SecurityConstants.PrincipalType type) {
		this.name = name;
		this.roles = roles;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	public SecurityConstants.PrincipalType getType() {
		return type;
	}

	public void setType(SecurityConstants.PrincipalType type) {
		this.type = type;
	}

	/**
	 * The union of the privileges of every role this entry holds, each privilege once, in the order
	 * first met. Roles without privileges add nothing; no roles gives an empty list.
	 */
	public List<String> getMaxPrivileges() {
		List<String> privileges = new ArrayList<String>();
		if (roles != null) {
			for (Role role : roles) {
				List<String> rolePrivileges = role == null ? null : role.getPrivileges();
				if (rolePrivileges == null)
					continue;
				for (String privilege : rolePrivileges) {
					if (!privileges.contains(privilege))
						privileges.add(privilege);
				}
			}
		}
		return privileges;
	}

	/**
	 * The clone has its own roles list holding clones of the roles.
	 */
	@Override
	public AccessControlListData clone() throws CloneNotSupportedException {
		AccessControlListData clone = (AccessControlListData) super.clone();
		if (roles != null) {
			List<Role> list = new ArrayList<Role>();
			for (Role role : roles) {
				list.add(role == null ? null : role.clone());
			}
			clone.roles = list;
		}
		return clone;
	}

	public abstract JSONObject toJSON();
}
