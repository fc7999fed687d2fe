/*
 * Holds one P8 access control entry. It keeps the principal name, type and roles from the base
 * class plus an access mask, an allow or deny type, an inheritance depth and decoded permission
 * names. An entry is built either from explicit values or from JSON. toJSON writes the same keys
 * the JSON constructor reads, storing each enum as its integer value, so the two forms round-trip.
 * The nested InheritableDepth enum maps depths to 0, 1 and -1 and back.
 */
package com.ibm.ecm.security.p8;

import com.filenet.api.constants.AccessType;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class P8AccessControlListData extends AccessControlListData {

	/**
	 * Inheritance depth as an integer: NONE is 0, ONE_LEVEL is 1 and ALL_LEVELS is -1. getEnum
	 * reverses this mapping.
	 */
	public static enum InheritableDepth {
	    
		NONE {
			public int getValue() {
				return 0;
			}
		},
		
    	ONE_LEVEL {
			public int getValue() {
				return 1;
			}
		},
		
		ALL_LEVELS {
			public int getValue() {
				return -1;
			}
		};
	
		public abstract int getValue();
	    
	    /**
	     * Searches the three constants in turn. For example, getEnum(-1) returns ALL_LEVELS, while
	     * getEnum(2) matches none and throws a SecurityException with code 1000.
	     */
	    public static InheritableDepth getEnum(int value) throws Exception{
	    	InheritableDepth[] values = InheritableDepth.values();
			for (InheritableDepth inheritableDepth : values) {
				if (inheritableDepth.getValue() == value)
					return inheritableDepth;
			}
			throw new com.ibm.ecm.security.SecurityException("Unsupported inheritable depth type!", 1000);
	    }
	} 
	
	/**
	 * Set only by the value constructor and null when the entry is built from JSON. toJSON passes
	 * it to logDebug in both cases.
	 */
	private Logger.LoggingContext loggingContext = null;
	
	// The privileges allowed.
	private Integer accessMask;
	// Propagation level. How far this permission descends into the hierarchy. 
	private InheritableDepth inheritableDepth;
	// Access type: ACCESS_ALLOWED or ACCESS_DENIED.
	private AccessType accessType;
	// Decoded permissions
	private List<String> permissions;
	
	/*
	 * Constructor with access mask to instantiate ac list
	 */
	public P8AccessControlListData(Logger.LoggingContext  loggingContext,	String name, List<Role> roles, SecurityConstants.PrincipalType type, 
			Integer accessMask, InheritableDepth inheritableDepth, List<String> permissions, AccessType accessType)
	{
		super(name, roles, type);

		this.accessMask = accessMask;
		this.inheritableDepth = inheritableDepth;
		this.accessType = accessType;
		this.permissions = permissions;
		
		this.loggingContext = loggingContext;
	}
	
	
	/*
	 * Constructor with JSON object
	 */
	public P8AccessControlListData(JSONObject json) {
		// Starts from an empty name, no roles and type USER. Any of these keys missing from the
		// JSON keeps its default.
		super("", null, SecurityConstants.PrincipalType.USER);

		String methodName = "P8AccessControlListData";
		// Always null, so errors logged by this constructor carry no request.
		HttpServletRequest request = null;

		// Keys match regardless of case, so "Name" or "ACCESSMASK" are accepted. Unknown keys are
		// ignored, and key order does not matter because each key sets its own field.
		Set<String> keys = json.keySet();
		Iterator<String> iter2 = keys.iterator();
		while (iter2.hasNext()) {
			String key = iter2.next();
			if (key.equalsIgnoreCase("name"))
				this.name = (String) json.get(key);
			else if (key.equalsIgnoreCase("type"))
			{
				// A value that is not an Integer, or a code getEnum rejects, is logged and leaves
				// the type at USER.
				try {
					this.type = SecurityConstants.PrincipalType.getEnum(((Integer)json.get(key)).intValue());
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}
			else if (key.equalsIgnoreCase("roles")){
				// A "roles" array replaces the list. This branch has no try, so an element that is
				// not a JSONObject throws ClassCastException out of the constructor.
				this.roles = new ArrayList<Role>();
				JSONArray jsonArray = (JSONArray)json.get(key);
				Iterator iter = jsonArray.iterator();
				while (iter.hasNext()) {
					this.roles.add(new Role((JSONObject)iter.next()));
				}
			}
			else if (key.equalsIgnoreCase("accessMask"))
			{
				try {
					// Any value that is not an Integer throws ClassCastException, which is logged
					// and leaves accessMask null.
					this.accessMask = ((Integer)json.get(key)).intValue();
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}
			else if (key.equalsIgnoreCase("accessType"))
			{
				try {
					// AccessType.getInstanceFromInt turns the stored integer back into the
					// constant toJSON wrote. A failure is logged and the field stays null.
					this.accessType = AccessType.getInstanceFromInt(((Integer)json.get(key)).intValue());
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}
			else if (key.equalsIgnoreCase("inheritableDepth"))
			{
				try {
					// For example, 1 yields ONE_LEVEL, while 5 makes getEnum throw; that is logged
					// and the field stays null.
					this.inheritableDepth = InheritableDepth.getEnum(((Integer)json.get(key)).intValue());
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}else if (key.equalsIgnoreCase("permissions")){
				// Elements are cast to String with no catch, so a non-string element ends the
				// constructor with ClassCastException.
				this.permissions = new ArrayList<String>();
				JSONArray jsonArray = (JSONArray)json.get(key);
				Iterator iter = jsonArray.iterator();
				while (iter.hasNext()) {
					this.permissions.add((String) iter.next());
				}
			}
		}
	}

	
	public Integer getAccessMask() {
		return accessMask;
	}
	public void setAccessMask(Integer accessMask) {
		this.accessMask = accessMask;
	}
	public InheritableDepth getInheritableDepth() {
		return inheritableDepth;
	}
	public void setInheritableDepth(InheritableDepth inheritableDepth) {
		this.inheritableDepth = inheritableDepth;
	}
	public AccessType getAccessType() {
		return accessType;
	}
	public void setAccessType(AccessType accessType) {
		this.accessType = accessType;
	}
	public List<String> getPermissions() {
		return permissions;
	}
	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}
	/* (non-Javadoc)
	 * @see com.ibm.ecm.security.AccessControlListData#toJSON()
	 */
	@Override
	public JSONObject toJSON(){
		// type, accessType and inheritableDepth are dereferenced for their integer values, so all
		// three must be non-null before this is called. accessMask is written as is.
		String methodName = "toJSON";
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("name", this.name);
		jsonObj.put("type", this.type.getValue());
		jsonObj.put("accessMask", this.accessMask);
		jsonObj.put("accessType", this.accessType.getValue());
		jsonObj.put("inheritableDepth", this.inheritableDepth.getValue());
		JSONArray jsonArray = new JSONArray();
		// The roles array is attached before it is filled, so "roles" is present even when empty.
		// The same holds for "permissions" below.
		jsonObj.put("roles", jsonArray);
		if (roles != null && roles.size() > 0){
			Iterator<Role> iter = roles.iterator();
			while (iter.hasNext()){
				Role role = iter.next();
				jsonArray.add(role.toJSON());
				Logger.logDebug(this, methodName, this.loggingContext, "add role: " + role.getId() + ", " + role.getDescription());
			}
		}

		JSONArray jsonArray2 = new JSONArray();
		jsonObj.put("permissions", jsonArray2);
		if (this.permissions != null && this.permissions.size() > 0){
			Iterator<String> iter2 = permissions.iterator();
			while (iter2.hasNext()){
				jsonArray2.add(iter2.next());
			}
		}

		Logger.logDebug(this, methodName, this.loggingContext, "Returning JSON: "+jsonObj.toString());
		return jsonObj;
	}

}
