/*
 * Holds a roles array and a list of access-role configuration objects, and toJSONObject adds both
 * to the base mediator's JSON. The roles array is put as given, even when null. Each access role
 * is serialized through its toJSON into a new array, which is always written and is empty when no
 * list was set.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * AdminRolesDataMediator holds the roles and access roles and converts them to JSON.
 * 
 */
public class AdminRolesDataMediator extends BaseMediator
{
	static final long serialVersionUID = 1;

	/**
	 * Put under roles as the same instance, with no copy or null check.
	 */
	private JSONArray roleArray = null;

	private List<ConfigurationObject> listAccessRoleConfig = null;

	public AdminRolesDataMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}
	
	/**
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected AdminRolesDataMediator(HttpServletRequest request, BaseMediator baseMediator)
	{
		super(request, baseMediator);
	}
	
	public void setRoles(JSONArray roles)
	{
		roleArray = roles;
	}
	
	public void setAccessRoleConfigs(List<ConfigurationObject> listAccessRoleConfig)
	{
		// Stored by reference; it is iterated only when toJSONObject runs.
		this.listAccessRoleConfig = listAccessRoleConfig;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();
		
		// An unset roles array still produces a roles key, whose value is null.
		jsonObject.put("roles", roleArray);
		
		// The array is created before the null check, so accessRoles is never missing.
		JSONArray accessRoleJSONArray = new JSONArray();
		if (listAccessRoleConfig != null)
		{
			for (ConfigurationObject accessRole : listAccessRoleConfig)
			{
				accessRoleJSONArray.add(accessRole.toJSON());
			}
		}
		jsonObject.put("accessRoles", accessRoleJSONArray);
		
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}
}
