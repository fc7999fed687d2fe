package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.UserGroupConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * DesktopAccessMediator JSON object model
 *
 */
public class DesktopAccessMediator extends BaseMediator {

	static final long serialVersionUID = 1L;
	
	private List<UserGroupConfig> groups = null;
	private List<UserGroupConfig> users = null;
	private List<UserGroupConfig> denyUsers = null;


	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param resources		The message resources
	 * @param locale		The locale
	 */
	public DesktopAccessMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param baseMediator	The base mediator
	 */
	protected DesktopAccessMediator(HttpServletRequest request,
			BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	/**
	 * Sets the groups.
	 * 
	 * @param groups	The groups
	 */
	public void setGroups(List<UserGroupConfig> groups)
	{
		this.groups = groups;
	}

	/**
	 * Sets the users
	 * 
	 * @param users		The users
	 */
	public void setUsers(List<UserGroupConfig> users) 
	{
		this.users = users;
	}
	
	/**
	 * Sets the deny users.
	 * 
	 * @param denyUsers		The list of deny users
	 */
	public void setDenyUsers(List<UserGroupConfig> denyUsers)
	{
		this.denyUsers = denyUsers;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() 
	{
		final String methodName = "toJSONObject";
	
		JSONObject jsonObject = super.toJSONObject();
		// One try covers all three lists. An exception stops the later lists from being added,
		// keeps the keys already put, and is logged rather than thrown.
		try
		{
			// A null list leaves its key out, while an empty list gives an empty array.
			if (groups != null)
			{
				JSONArray jsonArray = new JSONArray();
				for(UserGroupConfig config: groups) {
					jsonArray.add(config.toJSON());
				}
				jsonObject.put("groups", jsonArray);
			}
			if (users != null)
			{
				JSONArray jsonArray = new JSONArray();
				for(UserGroupConfig config: users) {
					jsonArray.add(config.toJSON());
				}
				jsonObject.put("users", jsonArray);
			}
			if (denyUsers != null)
			{
				JSONArray jsonArray = new JSONArray();
				for(UserGroupConfig config: denyUsers) {
					jsonArray.add(config.toJSON());
				}
				jsonObject.put("denyUsers", jsonArray);
			}
		}
		catch(Exception e)
		{
			Logger.logError(this, methodName, request, e);
		}
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
		return jsonObject;
	}

}
