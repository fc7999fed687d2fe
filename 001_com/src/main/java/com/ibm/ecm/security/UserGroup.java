package com.ibm.ecm.security;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * User group for user target or system.
 */
public class UserGroup extends SubjectImpl implements Cloneable{

	/**
	 * List of users in the group.
	 */
	protected List<Subject> users;
	
	/**
	 * Constructor.
	 * @param id Group ID.
	 * @param name Group name.
	 * @param users Users in the group.
	 * @param roles Roles associated with this this group.
	 */
	public UserGroup(String id, String name, List<Subject> users, List<Role> roles) {
		this.id = id;
		this.name = name;
		this.users = users;
		// This constructor uses empty strings, not null, for shortName and displayName.
		this.shortName = "";
		this.displayName = "";
		this.roles = roles;
		this.type = SecurityConstants.PrincipalType.GROUP;
	}
	
	/**
	 * Constructor.
	 * @param id Group ID.
	 * @param name Group name.
	 * @param shortName Group short name.
	 * @param displayName Group display name.
	 * @param users Users in the group.
	 * @param roles Roles associated with this this group.
	 */
	public UserGroup(String id, String name, String shortName, String displayName, List<Subject> users, List<Role> roles) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.displayName = displayName;
		this.users = users;
		this.roles = roles;
		this.type = SecurityConstants.PrincipalType.GROUP;
	}
	
	/**
	 * Create user group from JSON data.
	 * @param json JSON data.
	 */
	public UserGroup(JSONObject json){
		// Parses the same way as User(JSONObject). Every "users" entry is built as a User whatever
		// its type, and the type is always GROUP.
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
			}else if( key.equalsIgnoreCase( "users" )){				
				this.users = new ArrayList<Subject>();				
				JSONArray jsonArray = (JSONArray)json.get( key );
				
				for( Object obj: jsonArray ){
					this.users.add( new User( (JSONObject)obj ) ) ;
				}				
			}else if( key.equalsIgnoreCase( "roles" )){				
				this.roles = new ArrayList<Role>();
				
				JSONArray jsonArray = (JSONArray)json.get( key );
				
				for( Object obj: jsonArray ){
					this.roles.add( new Role( (JSONObject)obj ));
				}
			}
		}
		this.type = SecurityConstants.PrincipalType.GROUP;
	}

	/**
	 * Get users in the group.
	 * @return Users in group.
	 */
	public List<Subject> getUsers() {
		return users;
	}

	/**
	 * Set users in the group.
	 * @param users Users in group.
	 */
	public void setUsers(List<Subject> users) {
		this.users = users;
	}
	
	/**
	 * Get the names of users in the group.
	 * @return The list of names of users in the group.
	 */
	public List<String> getUserNames(){
		// Returns null, not an empty list, when there are no users. getUserIDs does the same.
		if( users != null && users.size() > 0 ){
			List<String> userNames = new ArrayList<String>();
			for( Subject user: this.users ){
				userNames.add( user.getName() );
			}
			return userNames;
		}else{
			return null;
		}
	}
	
	/**
	 * Get the ids of users in the group.
	 * @return The list of ids of users in the group.
	 */
	public List<String> getUserIDs(){
		if( users != null && users.size() > 0 ){
			List<String> userIDs = new ArrayList<String>();
			for( Subject user: this.users ){
				userIDs.add( user.getId() );
			}
			return userIDs;
		}else{
			return null;
		}
	}
	
	/**
	 * Check if a user belongs to this group.
	 * @param userId User ID.
	 * @return true if the user belongs to this group, false otherwise.
	 */
	public boolean contains( String userId ){
		// Matches on id, name or shortName, ignoring case, so a value equal to another member's
		// name also counts. Each member's id and name must be non-null; shortName may be null.
		if( users != null && users.size() > 0 ){
			for( Subject user: users ){
				if( user.getId().equalsIgnoreCase( userId ) || 
					user.getName().equalsIgnoreCase( userId ) || 
					( user.getShortName() != null &&
					user.getShortName().equalsIgnoreCase( userId ) ) )
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Remore the user from the group.
	 * @param userId User ID.
	 */
	public void removeUser( String userId ){
		if( users != null && users.size() > 0 ){
			boolean found = false;
			int i =0;
			// Only the first match is removed. The found flag is needed because after a full loop
			// i equals users.size(), and remove(i) would throw IndexOutOfBoundsException.
			for( i=0; i < users.size(); i++ ){
				Subject user = users.get( i );
				if( user.getId().equalsIgnoreCase( userId )  || 
					user.getName().equalsIgnoreCase( userId ) ||
					( user.getShortName() != null &&
					user.getShortName().equalsIgnoreCase( userId ) ) )
				{
					found = true;
					break;
				}
			}
			
			if( found ){
				// i is an int, so this calls remove(int) and removes by index, not by object.
				users.remove( i );
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Group - " ).append("\n\tId: ").append(this.id).append("\n\tName: ").append(name).append("\n\tShort Name: ").append(shortName)
		.append("\n\tDescription: ").append(displayName);
		sb.append( "\n\tUsers:" );
		if( users != null && users.size() > 0 ){			
			for( Subject user: users ){
				if( user != null ){
					sb.append( "\n\t\t" ).append(user.toString());
				}
			}
		}
		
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
	
	public UserGroup clone() throws CloneNotSupportedException {
		// super.clone is shallow: users are deep-copied below, but roles stay shared with the
		// original. users must be non-null, and every member must be a User or the cast throws
		// ClassCastException.
		UserGroup clone = (UserGroup) super.clone();
		
		List<Subject> clonedUsers = new ArrayList<Subject>();
		for (Subject user: this.users) {
			clonedUsers.add(((User)user).clone());
		}
		
		clone.users = clonedUsers;
		clone.type = SecurityConstants.PrincipalType.GROUP;
	
		return clone;
	}
	
	/**
	 * Build a JSON object for user group.
	 * @return JSON object.
	 */
	public JSONObject toJSON(){
		// first set up the member element
		JSONObject jsonObj = new JSONObject();
		jsonObj.put( "id", this.id );
		jsonObj.put( "name", this.name );
		jsonObj.put( "shortName", this.shortName );
		jsonObj.put( "displayName", this.displayName );
		jsonObj.put( "type", this.type.getValue() );
		
		// Unlike User.toJSON, the users and roles keys are always written, as empty arrays when
		// null, so readers can rely on both.
		JSONArray jsonArray = new JSONArray();
		jsonObj.put( "users", jsonArray );		
		
		if( this.users != null ){
			for( Subject usr: this.users ){
				jsonArray.add( usr.toJSON() );
			}
		}
		
		JSONArray rolesJsonArray = new JSONArray();	
		jsonObj.put( "roles", rolesJsonArray );
		
		if( this.roles != null ){
			for( Role role: this.roles ){
				rolesJsonArray.add( role.toJSON() );
			}
		}
		
		return jsonObj;
	}
}
