package com.ibm.ecm.security;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * User for user target or system
 */
public class User extends SubjectImpl implements Cloneable {
	/**
	 * Is the user owner
	 */
	boolean isOwner;
	
	boolean notFullRoleInfo = false;
	
	/**
	 * Constructor.
	 * 
	 * @param id User ID.
	 * @param name User name.
	 * @param shortName User short name.
	 * @param displayName User display name.
	 * @param emailAddress User email address.
	 * @param roles User roles.
	 */
	public User(String id, String name, String shortName, String displayName, 
			String emailAddress, List<Role> roles) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
		this.roles = roles;
		this.type = SecurityConstants.PrincipalType.USER;
	}
	
	/**
	 * Is the user owner
	 * @return isOwner Is the user owner.
	 */
	public boolean isOwner()
	{
		return isOwner;
	}
	
	/**
	 * set the user owner
	 * @param isOwner Is the user owner.
	 */
	public void setIsOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	/**
	 * Create user object from JSON data.
	 * @param json JSON data
	 */
	public User(JSONObject json){
		// Keys match case-insensitively and unknown keys are ignored. isOwner and maxPrivs, which
		// toJSON writes, are not read back, so isOwner stays false. A non-string name field or a
		// non-object role entry throws ClassCastException.
		Set<String> keys = json.keySet();
				
		for( String key: keys ){
			if( key.equalsIgnoreCase( "id" )){
				this.id = (String)json.get( key );
			}else if( key.equalsIgnoreCase( "name" ) ){
				this.name = (String)json.get( key );
			}else if( key.equalsIgnoreCase( "shortName" ) ){
				this.shortName = (String)json.get( key );
			}else if( key.equalsIgnoreCase( "displayName" ) ){
				this.displayName = (String)json.get( key );
			}else if( key.equalsIgnoreCase( "emailAddress" )){
				this.emailAddress = (String)json.get( key );
			}else if( key.equalsIgnoreCase( "roles" )){
				
				this.roles = new ArrayList<Role>();
				
				JSONArray jsonArray = (JSONArray)json.get( key );
				
				for( Object obj: jsonArray ){
					this.roles.add( new Role( (JSONObject)obj ));
				}
			}
		}
		// Always USER; any "type" key in the input has no effect.
		this.type = SecurityConstants.PrincipalType.USER;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "User: " ).append("id=").append(id).append(" | isOwner: ").append(isOwner)
		  .append(" | name: ").append(name)
		  .append(" | short name: ").append(shortName).append(" | display name: ")
		  .append(displayName);
		sb.append( "\n\tRoles: " );
		if( roles != null && roles.size() > 0 ){
			for( Role role: roles ){
				if( role != null ){
					sb.append( "\n\t" ).append(role.toString());
				}
			}
		}		
		
		return sb.toString();
	}
	
	public User clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so roles are replaced with cloned Role objects to
		// keep the copy independent. A null roles list and null entries stay null, as toString
		// allows them.
		User clone = (User) super.clone();
		List<Role> clonedRoles = null;
		if (roles != null) {
			clonedRoles = new ArrayList<Role>();
			for (Role role: roles) {
				clonedRoles.add(role != null ? role.clone() : null);
			}
		}
		
		clone.roles = clonedRoles;
		clone.type = SecurityConstants.PrincipalType.USER;
		
		return clone;
	}
	
	/**
	 * Build a JSON object for user.
	 * @return JSON objects for user.
	 */
	public JSONObject toJSON(){
		// first set up the member element
		JSONObject jsonObj = new JSONObject();
		jsonObj.put( "id", this.id );
		jsonObj.put( "name", this.name );
		jsonObj.put( "shortName", this.shortName );
		jsonObj.put( "displayName", this.displayName );
		jsonObj.put( "isOwner", this.isOwner());
		
		// emailAddress is left out when null, while the other name fields are written even when
		// null.
		if( this.emailAddress != null )
		{
			jsonObj.put( "emailAddress", this.emailAddress );
		}
		jsonObj.put( "type", this.type.getValue() );
		
		// The roles key is present only for a non-empty list, so readers must treat a missing key
		// as no roles.
		if( this.roles != null && this.roles.size() > 0 ){
			JSONArray jsonArray = new JSONArray();
			jsonObj.put( "roles", jsonArray );
			
			for( Role role: this.roles ){
				jsonArray.add( role.toJSON() );
			}
		}
		
		// maxPrivs follows the same rule and is added only when non-empty.
		List<String> maxPrivs = getMaxPrivileges();
		if (maxPrivs != null && maxPrivs.size() > 0)
		{
			JSONArray jsonArray = new JSONArray();			
			jsonArray.addAll(maxPrivs);
			jsonObj.put( "maxPrivs", jsonArray );
		}
				
		return jsonObj;
	}
}
