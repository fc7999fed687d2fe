/*
 * Describes a role: id, name, description, a list of privilege names, and assignees held in one of
 * two forms, a name-to-PrincipalType map or a list of Assignee objects with a lazily built index
 * by name. A role is built by a constructor or from a JSON object, and toJSON writes it back out.
 * For AUTHOR roles, the constructors that take a role type and setRoleType add the "link"
 * privilege. toJSON and toString read the map form when it is present and fall back to the
 * Assignee list otherwise.
 */
package com.ibm.ecm.security;

import com.ibm.ecm.security.SecurityConstants.PrincipalType;
import com.ibm.ecm.security.SecurityConstants.RoleType;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class Role implements Cloneable
{

	protected String id;
	
	protected String messageId;

	protected String name = "";

	protected ArrayList<Assignee> assigneeObjectList = new ArrayList<Assignee>();
	
	/**
	 * Cache built by getAssigneeObjectMap from assigneeObjectList; setAssigneeObjectList clears it
	 * so it is rebuilt on next use.
	 */
	protected HashMap<String, Assignee> assigneeObjectMap;
	
	protected String description = "";

	protected List<String> unMappedPrivileges;

	protected List<String> privileges = new ArrayList<String>();	
		
	protected List<String> currentUserPrivileges;

	/**
	 * When non-null, this map takes precedence over assigneeObjectList in toJSON, even if it is
	 * empty.
	 */
	protected HashMap<String, PrincipalType> assignees;

	protected RoleType roleType;

	protected boolean owner;
	
	protected boolean preDefined;
	
	protected String privSetName;
	
	// to disallow client instanciation
	private Role(String id, String name, List<String> privileges)
	{
		// Same as the public four-argument constructor with a null description.
		this(id, name, null, privileges);
	}
	
	// default
	public Role() { }

	/**
	 * The type is TEMPLATE here, so setUpAuthorRoleAccessMask adds nothing; the privileges list is
	 * stored by reference.
	 */
	public Role(String id, String name, String description, List<String> privileges)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.privileges = privileges;
		this.assignees = null;
		this.roleType = RoleType.TEMPLATE;
		setUpAuthorRoleAccessMask();
	}
	
	public Role(String id, String name, String description, List<String> privileges, String privSetName)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.privileges = privileges;
		this.assignees = null;
		this.roleType = RoleType.TEMPLATE;
		this.privSetName = privSetName;
		setUpAuthorRoleAccessMask();
	}

	public Role(String id, String name, String description, List<String> privileges, HashMap<String, PrincipalType> assignees,
			RoleType roleType)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.privileges = privileges;
		this.assignees = assignees;
		this.roleType = roleType;
		setUpAuthorRoleAccessMask();
	}

	/**
	 * With AUTHOR, "link" is appended to the passed list itself, so that list must accept
	 * additions and the caller sees the change; the assignees map stays null, so toJSON writes the
	 * Assignee list.
	 */
	public Role(String id, String name, String description, List<String> privileges, ArrayList<Assignee> assignees,
			RoleType roleType)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.privileges = privileges;
		this.assigneeObjectList = assignees;
		this.roleType = roleType;
		setUpAuthorRoleAccessMask();
	}
	
	/**
	 * Appends in place with no duplicate check; setRoleType guards with contains before calling,
	 * the constructors do not.
	 */
	private void setUpAuthorRoleAccessMask()
	{
		if (roleType == RoleType.AUTHOR)
		{
			privileges.add("link");
		}
	}

	public String getPrivSetName()
	{
		return privSetName;
	}

	public void setPrivSetName(String privSetName)
	{
		this.privSetName = privSetName;
	}

	public boolean isPreDefined()
	{
		return preDefined;
	}

	public void setPreDefined(boolean preDefined)
	{
		this.preDefined = preDefined;
	}

	public List<String> getCurrentUserPrivileges()
	{
		return currentUserPrivileges;
	}

	public void setCurrentUserPrivileges(List<String> currentUserPrivileges)
	{
		this.currentUserPrivileges = currentUserPrivileges;
	}

    /**
     * Keys match case-insensitively, and description, privileges and role type are read from
     * "desc", "privs" and "roletype", which differ from the names toJSON writes. Fields whose keys
     * are absent keep their defaults, and a present string key holding a non-string value yields
     * null.
     */
    @SuppressWarnings("unchecked")
	public Role(JSONObject json)
    {
        String methodName = "Role";
        HttpServletRequest request = null;
    	Set<String> keys = json.keySet();
    	
        for(String key:keys)
    	{
        	// only plain string values are read here, arrays and booleans are read per key below
        	String value = json.get(key) instanceof String ? (String)json.get(key) : null;

        	if (key.equalsIgnoreCase("id"))
        	{
        		id = value;
        	}
        	else if (key.equalsIgnoreCase("messageId"))
        	{
        		messageId = value;
        	}
        	else if (key.equalsIgnoreCase("name"))
        	{
        		name = value;
        	}
        	else if (key.equalsIgnoreCase("desc"))
        	{
        		description = value;
        	}
        	else if (key.equalsIgnoreCase("privs"))
        	{
        		JSONArray jsonArray = (JSONArray)json.get(key);
        		privileges = new ArrayList<String>();
        		
        		for(Object obj : jsonArray)
                {
        			privileges.add((String)obj);
                }
        	}
        	else if (key.equalsIgnoreCase("preDefined"))
        	{
        		// The value must be a JSON boolean; anything else fails the cast or unboxing and
        		// the constructor throws.
        		preDefined = (Boolean)json.get(key);
        	}
        	else if (key.equalsIgnoreCase("owner"))
        	{
        		owner = (Boolean)json.get(key);
        	}
        	else if (key.equalsIgnoreCase("assignees"))
        	{
        		JSONArray jsonArray = (JSONArray)json.get(key);
        		assignees = new HashMap<String, PrincipalType>();
        		
        		// Each element is an object of name to numeric type code; an element that throws
        		// is logged and skipped, but pairs put from it before the failure stay in the map.
        		for(Object obj : jsonArray)
                {
        			JSONObject jsonObj = (JSONObject)obj;
        			try 
        			{
	        			Set<String> assigneeKeys = jsonObj.keySet();
	        			for(String assigneeKey:assigneeKeys)
	        			{
	        				// Each value must be a whole-number type code for PrincipalType.getEnum.
	        				assignees.put(assigneeKey,PrincipalType.getEnum(((Number)jsonObj.get(assigneeKey)).intValue()));
	        			}
        			}
        			catch (Exception e)
        			{
                        Logger.logError(this, methodName, request, e);
        			}
                }
        	}
        	else if (key.equalsIgnoreCase("roletype"))
        	{
        		String roleTypeStr = value;
        		try
        		{
        			// The type must arrive as a string: "2" is parsed, while a JSON number 2 gives
        			// a null value, Integer.valueOf throws, and the role falls back to TEMPLATE.
        			roleType = RoleType.getEnum(Integer.valueOf(roleTypeStr));
        		}
        		catch (Exception e)
        		{
                    Logger.logError(this, methodName, request, e);
        			roleType = RoleType.TEMPLATE;
        		}
        	}
    	}
    }

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getMessageId()
	{
		return messageId;
	}
	
	public void setMessageId(String id)
	{
		messageId = id;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getPrivileges()
	{
		return privileges;
	}

	public void setPrivileges(List<String> privileges)
	{
		this.privileges = privileges;
	}

	public void setAssigness(HashMap<String, PrincipalType> assignees)
	{
		this.assignees = assignees;
	}

	public HashMap<String, PrincipalType> getAssignees()
	{
		return this.assignees;
	}

	public RoleType getRoleType()
	{
		return roleType;
	}

	public void setRoleType(RoleType roleType)
	{
		this.roleType = roleType;
		// The list is copied before "link" is added, so a list shared with a caller or one that
		// rejects additions is left untouched; a role that already has "link" keeps its list as
		// is.
		if (roleType == RoleType.AUTHOR && !privileges.contains("link"))
		{
			privileges = new ArrayList<String>(privileges);
			setUpAuthorRoleAccessMask();
		}
	}

	public boolean isOwner()
	{
		return owner;
	}

	public List<String> getUnMappedPrivileges()
	{
		return unMappedPrivileges;
	}

	public void setUnMappedPrivileges(List<String> unMappedPrivileges)
	{
		this.unMappedPrivileges = unMappedPrivileges;
	}

	public void setOwner(boolean owner){
		this.owner = owner;
	}
	

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nRole:").append("\tMessageId=").append(messageId).append("\tName=").append(name).append("\tType=")
				.append(roleType).append("\n\tPrivileges=").append(privileges).append("\n\tAssignees=");
		// The map is printed only when it has entries; otherwise the Assignee list is printed,
		// which starts empty by default.
		if(assignees != null && assignees.size() > 0)
		{
			Set<String> keys = assignees.keySet();
			for(String key:keys)
			{
				sb.append("\n\t\tName=").append(key).append(" | Type=").append(assignees.get(key));
			}
		}
		else
		{
			ArrayList<Assignee> assigneeObjects = getAssigneeObjectList();
			for(Assignee assigne2: assigneeObjects)
			{
				sb.append("\n\t\tName=").append(assigne2.getName()).append(" | Type=").append(assigne2.getAccessType());
			}
		}
		sb.append("\n");

		return sb.toString();
	}

	public ArrayList<Assignee> getAssigneeObjectList()
	{
		// Return the list itself, so the caller can modify it
		return assigneeObjectList;
	}

	public void setAssigneeObjectList(ArrayList<Assignee> assigneeObjectList)
	{
		this.assigneeObjectList = assigneeObjectList;
		this.assigneeObjectMap = null; // old map is inaccurate now
	}

	// Return a Map of the assignees keyed by name
	public HashMap<String, Assignee> getAssigneeObjectMap()
	{
		// Built once from the list; additions made later through getAssigneeObjectList are not
		// seen until setAssigneeObjectList resets the cache, and for repeated names the last
		// Assignee wins.
		if (null == assigneeObjectMap) // build the map if it has not been built yet
		{
			assigneeObjectMap = new HashMap<String, Assignee>();
			for(Assignee assignee: assigneeObjectList)
			{
				assigneeObjectMap.put(assignee.getName(), assignee);
			}
		}
		return assigneeObjectMap;
	}

	@Override
	public Role clone() throws CloneNotSupportedException {
		Role clone = (Role) super.clone();

		// give the clone its own copy of the privileges list
		clone.privileges = new ArrayList<String>(privileges);

		return clone;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject toJSON()
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", id);
		jsonObj.put("messageId", (messageId != null ? messageId : ""));
		jsonObj.put("name", name);
		jsonObj.put("description", description);
		// roleType must be set here; the default constructor and a JSON object without "roletype"
		// leave it null.
		jsonObj.put("type", roleType.getValue());
		jsonObj.put("owner", owner);
		jsonObj.put("preDefined", preDefined);
		
		JSONArray jsonArray= new JSONArray();
		jsonObj.put("privileges", jsonArray);
		if(privileges != null)
		{
			for(String priv : privileges)
			{
				jsonArray.add(priv);
			}
		}

		JSONArray jsonArray3 = new JSONArray();
		jsonObj.put("currentUserPrivileges", jsonArray3);
		if(currentUserPrivileges != null)
		{
			for(String priv : currentUserPrivileges)
			{
				jsonArray3.add(priv);
			}
		}

		JSONArray jsonArray2= new JSONArray();
		jsonObj.put("assignees", jsonArray2);
		// The two forms write differently shaped entries: the map gives one {name: typeCode}
		// object per assignee, the list gives objects with name, displayName, id, principalType
		// and accessType.
		if(assignees != null)
		{
			Set<String> keys = assignees.keySet();
			for(String key:keys)
			{
				PrincipalType principalType = assignees.get(key);
				JSONObject jsonObj2 = new JSONObject();
				jsonObj2.put(key, principalType.getValue());
				jsonArray2.add(jsonObj2);
			}
		}
		else if(assigneeObjectList != null && assigneeObjectList.size() > 0)
		{
			for(Assignee assignee : assigneeObjectList)
			{
				JSONObject jsonAssignee = new JSONObject();
				jsonAssignee.put("name", assignee.getName());
				jsonAssignee.put("displayName", assignee.getDisplayName());
				jsonAssignee.put("id", assignee.getId());
				jsonAssignee.put("principalType", assignee.getPrincipalType().getValue());
				jsonAssignee.put("accessType", assignee.getAccessType().getValue());
				
				jsonArray2.add(jsonAssignee);
			}
		}
		return jsonObj;
	}

}
