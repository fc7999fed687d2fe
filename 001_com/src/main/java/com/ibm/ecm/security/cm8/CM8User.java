/*
 * Represents a user that carries an optional privilege set Role and a list of group names on top
 * of the base User fields. The privilege set travels through JSON under the "privSet" key. The
 * JSON constructor reads it back as a Role, and toJSON writes it only when it is set, so a null
 * privilege set round-trips as an absent key. The groups list is not part of the JSON form or of
 * toString. clone gives the copy its own privilege set.
 */
package com.ibm.ecm.security.cm8;

import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.User;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * CM8User object extends the user object to add the privilege set information.
 *
 */
public class CM8User extends User {

	/**
	 * Privilege set, held apart from the roles list. A null value means none: toJSON then leaves
	 * out "privSet" and toString prints nothing after "privilege set=".
	 */
	private Role privSet;
	
	private List<String> groups;
	
	public CM8User(String id, String name, String shortName, String displayName, List<Role> roles)
	{
		super(id, name, shortName, displayName, null, roles);
		privSet = null;
	}
	public CM8User(String id, String name, String shortName, String displayName, List<Role> roles, Role privSet)
	{
		super(id, name, shortName, displayName, null, roles);
		this.privSet = privSet;
	}
	/**
	 * Construct a CM8User from a CM8User JSON object
	 * */
	public CM8User(JSONObject json)
	{
		super(json);
		// Only a non-null "privSet" entry is read, and it must be a JSONObject. Otherwise the
		// field keeps its default of null.
		if (json.get("privSet") != null)
		{
			JSONObject obj = (JSONObject)json.get("privSet");
			this.privSet = new Role(obj);
		}
	}
	public Role getPrivSet() {
		return privSet;
	}
	public void setPrivSet(Role privSet) {
		this.privSet = privSet;
	}
	
	
	public List<String> getGroups() {
		return groups;
	}
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}
	/**
	 * convert to JSON
	 * */
	@Override
	public JSONObject toJSON()
	{
		JSONObject jsonObj = super.toJSON();
		if (privSet != null)
			jsonObj.put("privSet", this.privSet.toJSON());
		return jsonObj;
	}
	@Override
	public String toString()
	{
		// Produces one header line, e.g. "User: id=u1 | name: ... | privilege set=...", then each
		// non-null role on its own tab-indented line. Null roles are skipped.
		StringBuffer sb = new StringBuffer();
		sb.append("User: ").append("id=").append(this.id).append(" | ");
		sb.append("name: ").append(this.name).append(" | ");
		sb.append("short name: ").append(this.shortName).append(" | ");
		sb.append("display name: ").append(this.displayName).append(" | ");
		sb.append("privilege set=");
		if (privSet != null)
			sb.append(privSet.toString());
		sb.append("\n\tRoles: ");
		if (roles != null && roles.size() > 0){
			Iterator<Role> iter = roles.iterator();
			while (iter.hasNext()){
				Role role = iter.next();
				if (role != null)
					sb.append("\n\t").append(role.toString());
			}
		}
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.security.User#clone()
	 */
	@Override
	public CM8User clone() throws CloneNotSupportedException {
		
		// User.clone replaces roles with copies; privSet is copied here, so the clone and this
		// user share neither.
		CM8User clone = (CM8User) super.clone();
		
		// Role.clone gives the copy its own privilege set, so changing one user's privilege set
		// leaves the other's unchanged.
		clone.privSet = privSet != null ? privSet.clone() : null;
		
		return clone;
	}
	
	
	
}
