package com.ibm.ecm.security;

import com.ibm.json.java.JSONObject;

import java.util.List;

/**
 * User and User Group interface which provides interface for operating on users and user groups.
 */
public interface Subject
{
	/**
	 * Get principal type.
	 * @return Principal type.
	 */
	public SecurityConstants.PrincipalType getType();	
	
	/**
	 * Get user/group ID.
	 * @return id The ID of user or user group.
	 */
	public String getId();
	
	/**
	 * Set user/group id.
	 * @param id group id.
	 */
	public void setId(String id);
	
	/**
	 * Get user/group name.
	 * @return the user/group name.
	 */
	public String getName();
	
	/**
	 * Set user/group name.
	 * @param name group name.
	 */
	public void setName(String name);
	
	/**
	 * Get user/group display name.
	 * @return the user/group display name.
	 */
	public String getDisplayName();	
	
	/**
	 * Set user/group display name.
	 * @param displayName group display name.
	 */
	public void setDisplayName(String displayName);
	
	/**
	 * Get short name.
	 * @return Short name.
	 */
	public String getShortName();
	
	/**
	 * Set short name.
	 * @param shortName Short name.
	 */
	public void setShortName(String shortName);
	
	/**
	 * Get email address.
	 * @return email address.
	 */
	public String getEmailAddress();
	
	/**
	 * Set email address.
	 * @param emailAddress email address.
	 */
	public void setEmailAddress(String emailAddress);

	/**
	 * Get the list of roles associated with the subject.
	 * @return Roles associated with the subject. 
	 */
	public List<Role> getRoles();
	
	/**
	 * Set roles associated with the subject.
	 * @param roles roles associated with the subject.
	 */
	public void setRoles(List<Role> roles);

	/**
	 * Generate JSON string for this user.
	 * @return JSON string.
	 */
	public JSONObject toJSON();
}
