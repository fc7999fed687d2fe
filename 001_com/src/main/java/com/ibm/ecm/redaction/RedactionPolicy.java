/*
 * Holds one redaction policy: its id, name, description, policy type, and the lists of redaction
 * reasons and roles it covers. Callers build it with one of the constructors or setters. toJSON
 * then turns it into a JSON object in which the roles are split by role type into an editors array
 * and a viewers array. The reason and role lists are kept by reference, so a list handed to a
 * constructor or setter, or returned by a getter, is the same list that toJSON later reads.
 */
package com.ibm.ecm.redaction;

import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RedactionPolicy {
	
	private String name = "";
	private String description = "";
	private String id = null;
	List<RedactionReason> redactionReasons = new ArrayList<RedactionReason>();
	List<Role> redactionRoles = new ArrayList<Role>();
	/**
	 * Defaults to USER; only the four-argument constructor and the setter change it.
	 */
	RedactionPolicyType redactionPolicyType = RedactionPolicyType.USER;
	
	/**
	 * Leaves the policy type at USER and both lists empty.
	 */
	public RedactionPolicy(String id, String name, String description) {
		this.name = name;
		this.description = description;
		this.id = id;
	}
	
	public RedactionPolicy(String id, String name, String description, RedactionPolicyType redactionPolicyType) {
		this.name = name;
		this.description = description;
		this.id = id;
		this.redactionPolicyType = redactionPolicyType;
	}
	
	/**
	 * Delegates to the three-argument constructor, so the type stays USER, then replaces the empty
	 * lists with the caller's. Passing a null list here makes toJSON throw a NullPointerException
	 * when it iterates that list.
	 */
	public RedactionPolicy(String id, String name, String description, List<RedactionReason> redactionReasons, List<Role> redactionRoles) {
		this(id, name, description);
		this.redactionReasons = redactionReasons;
		this.redactionRoles = redactionRoles;
	}
	
	@Override
	public String toString() {
		// Only name, description and id are written; the type, reasons and roles are left out.
		StringBuffer sb = new StringBuffer();
		sb.append("\nRedactionPolicy:")
		.append("\nname=")
		.append(name)
		.append("\tdescription=")
		.append(description)
		.append("\nId=")
		.append(id);
		
		sb.append("\n");
		
		return sb.toString();
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		JSONObject jsonObj = new JSONObject();
		
		jsonObj.put("name", name);
		jsonObj.put("description", description);
		jsonObj.put("id", id);
		
		JSONArray reasonArray = new JSONArray();
		jsonObj.put("redactionReasons", reasonArray);
		
		// Each reason adds its own toJSON output, in list order.
		for(RedactionReason redactionReason: redactionReasons) {
			reasonArray.add(redactionReason.toJSON());
		}
		
		JSONArray editorsArray = new JSONArray();
		jsonObj.put("redactionEditors", editorsArray);
		
		JSONArray viewersArray = new JSONArray();
		jsonObj.put("redactionViewers", viewersArray);
		
		// author roles are editors, user roles are viewers
		for(Role role: redactionRoles) {
			// A role of any other type is placed in neither array, and the policy type field is
			// not written at all.
			if( role.getRoleType() == SecurityConstants.RoleType.AUTHOR) {
				editorsArray.add(role.toJSON());
			} else if( role.getRoleType() == SecurityConstants.RoleType.USER) {
				viewersArray.add(role.toJSON());
			}
		}			
		
		return jsonObj;
	}
	
	/**
	 * Maps each policy type to a fixed integer code through getValue, AUTHOR to 1 and USER to 2;
	 * getEnum reverses that mapping.
	 */
	public static enum RedactionPolicyType {
		AUTHOR {
			@Override
			public int getValue() {
				return 1;
			}
		},
		USER {
			@Override
			public int getValue() {
				return 2;
			}
		};
		
		public abstract int getValue();
		
		/**
		 * Scans every constant for a matching code, so getEnum(2) returns USER. Any other code,
		 * such as 0 or 3, throws a plain Exception rather than returning null.
		 */
		public static RedactionPolicyType getEnum(int value) throws Exception {
			for (RedactionPolicyType policyType : RedactionPolicyType.values()) {
				if (policyType.getValue() == value)
					return policyType;
			}
			
			throw new Exception("Unsupported redaction policy type!");
		}		
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the redactionPolicyType
	 */
	public RedactionPolicyType getRedactionPolicyType() {
		return redactionPolicyType;
	}

	/**
	 * @param redactionPolicyType the redactionPolicyType to set
	 */
	public void setRedactionPolicyType(RedactionPolicyType redactionPolicyType) {
		this.redactionPolicyType = redactionPolicyType;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the redactionReasons
	 */
	public List<RedactionReason> getRedactionReasons() {
		// Returns the live list, so adding to it changes what toJSON writes.
		return redactionReasons;
	}

	/**
	 * @param redactionReasons the redactionReasons to set
	 */
	public void setRedactionReasons(List<RedactionReason> redactionReasons) {
		this.redactionReasons = redactionReasons;
	}

	/**
	 * @return the redactionRoles
	 */
	public List<Role> getRedactionRoles() {
		return redactionRoles;
	}

	/**
	 * @param redactionRoles the redactionRoles to set
	 */
	public void setRedactionRoles(List<Role> redactionRoles) {
		this.redactionRoles = redactionRoles;
	}
}
