/*
 * Holds one access control entry for a content-manager repository: a principal name, its type, its
 * list of roles and one separate Role kept as privSet, which callers read as the entry's privilege
 * set. An entry can be built directly or rebuilt from JSON, and toJSON writes the same keys that
 * the JSON constructor reads.
 */
package com.ibm.ecm.security.cm8;

import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants.PrincipalType;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class CM8AccessControlListData extends AccessControlListData {
	private Role privSet;
	/**
	 * Used only as context for log calls; the JSON constructor leaves it null.
	 */
	private HttpServletRequest request = null;
	/**
	 * Constructor
	 * 
	 * @param request
	 * @param name
	 * @param roles
	 * @param type
	 * @param privSet
	 */
	public CM8AccessControlListData(HttpServletRequest request, String name,
			List<Role> roles, PrincipalType type, Role privSet)
	{
		super(name,roles,type);
		this.privSet = privSet;
		
		this.request = request;
	}
	
	/**
	 * Constructor.
	 *
	 * @param json JSONObject.
	 */
	public CM8AccessControlListData(JSONObject json) {
		// Starts from an empty USER principal with no roles; keys absent from the JSON keep these
		// defaults, and privSet stays null if its key is missing.
		super("",null,PrincipalType.USER);
		String methodName = "CM8AccessControlListData";
		Set<String> keys = json.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			// Keys match case-insensitively, so "Name" also sets the field; unknown keys are
			// ignored.
			if (key.equalsIgnoreCase("name")) name = (String)json.get(key);
			else if (key.equalsIgnoreCase("type"))
			{
				try {
					// A non-numeric value fails the cast, is logged, and type keeps its previous
					// value.
					type = PrincipalType.getEnum(((Number)json.get(key)).intValue());
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);					
				}
			}
			else if (key.equalsIgnoreCase("roles"))
			{
				// Each array element must be a JSON object or the cast throws.
				roles = new ArrayList<Role>();
				JSONArray jsonArray = (JSONArray)json.get(key);
				Iterator<Object> iter2 = jsonArray.iterator();
				while (iter2.hasNext()) roles.add(new Role((JSONObject)iter2.next()));
			}
			else if (key.equalsIgnoreCase("privSet"))
			{
				privSet = new Role((JSONObject)json.get(key));
			}
		}

	}

	/**
	 * @return the privSet
	 */
	public Role getPrivSet() {
		return privSet;
	}
	/**
	 * @param privSet the privSet to set
	 */
	public void setPrivSet(Role privSet) {
		this.privSet = privSet;
	}
	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJSON()
	{
		String methodName = "toJSON";
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("name",name);
		jsonObj.put("type", type.getValue());
		// Both privSet and roles are dereferenced here, so each must be set before serializing.
		jsonObj.put("privSet", privSet.toJSON());
		JSONArray jsonArray = new JSONArray();
		jsonObj.put("roles",jsonArray);
		Iterator<Role> iter = roles.iterator();
		while (iter.hasNext()) jsonArray.add(iter.next().toJSON());
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObj.toString());
		return jsonObj;
	}	
}
