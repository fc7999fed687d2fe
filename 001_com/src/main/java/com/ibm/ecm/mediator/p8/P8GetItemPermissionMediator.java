package com.ibm.ecm.mediator.p8;

import com.filenet.api.security.User;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This mediator represents the data returned for the permissions JSON
 * response.
 */
public class P8GetItemPermissionMediator extends BaseMediator
{	
	private List<P8Permission> permissions = null;
	
	public List<P8Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<P8Permission> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Constructor
	 * 
	 * @param request The request
	 * @param resources The resources
	 * @param locale The locale
	 */
	public P8GetItemPermissionMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}
	
	/**
	 * This converts the information of a user or group into a JSONObject.
	 * 
	 * @param user The user or group.  If it is null, null is returned.
	 * @return A JSONObject containing the information for the provided user.
	 */
	public static JSONObject userAcctInfoToJSONObject(User user) {
		// A null user gives null, so callers must handle a null result.
		JSONObject jsonAcctInfo = null;
		if (user != null) {

			jsonAcctInfo = new JSONObject();
			// granteeName carries the short name, while displayName carries the display name.
			jsonAcctInfo.put("id", user.get_Id());
			jsonAcctInfo.put("granteeName", user.get_ShortName());
			jsonAcctInfo.put("displayName", user.get_DisplayName());
		}
		return jsonAcctInfo;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		

		// Built fresh instead of from super.toJSONObject(), so the response holds only "acl".
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("acl", P8Permission.permissionsToJSONObject(this.permissions));
		
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObj.toString());
		Logger.logExit(this, methodName, request);

		return jsonObj;
	}
}
