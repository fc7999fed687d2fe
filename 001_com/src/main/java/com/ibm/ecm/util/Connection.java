package com.ibm.ecm.util;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract connection holding the minimum user data the container needs.
 */
public abstract class Connection implements Serializable {
	/**
	 * Changing this value stops previously serialized connections from deserializing.
	 */
	private static final long serialVersionUID = 9169659654907785080L;
	
	protected String userId = null;
	protected String jsonWebToken = null;
	protected String userDisplayName = null;
	protected String userLoginName = null;  //Support the actual user login name, either Id or principal
	protected String type = null;		//Type of the connection

	public String getUserId() { return userId; }
	public String getJWToken() { return jsonWebToken; }
	public void setJWToken(String jsonWebToken) { this.jsonWebToken = jsonWebToken; }
	public String getUserDisplayName() { return userDisplayName; }
	
	/** @return String UserLoginName, or the user id when no login name is set */
	public String getUserLoginName() { 
		// A null or empty login name falls back to the user id, so the result is null only when
		// both are unset.
		return (userLoginName != null && !userLoginName.isEmpty()) ? userLoginName : getUserId(); 
	}
	
	/** @return String Represents the type of connection */
	public String getType() { return type; }
	

	/** @return True when the session can be considered connected */
	abstract public boolean isConnected();
	
	/** Adds the permissions of this user to the given JSON object */
	abstract public void addPermissionsToJSON(JSONObject json, HttpServletRequest request, String oid);
	
	/** Test to see if this user has access to the desktop */
	abstract public boolean hasAccessToDesktop(HttpServletRequest request);

}
