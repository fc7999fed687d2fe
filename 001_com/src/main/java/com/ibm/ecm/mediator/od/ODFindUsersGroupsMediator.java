/*
 * Writes a found list of users and groups into an items array of JSON objects, stopping after
 * pageSize entries. The caller sets the array and the page size before calling toJSONObject. Each
 * entry uses the user name as id, name and shortName. If building fails, a general error is added
 * to the mediator, and the entries built before the failure are still returned.
 */
package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODUser;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ODFindUsersGroupsMediator extends BaseMediator
{
	/**
	 * When this is null, items is sent as an empty array.
	 */
	private ODUser[] users;
	/**
	 * The largest number of entries sent. It stays 0 until setPageSize is called.
	 */
	private int pageSize;
	private String domainName;
	
	public String getAdminDomainName() {
        return domainName;
    }

   public void setAdminDomainName(String domain) {
        domainName = domain;
    }	

	protected ODFindUsersGroupsMediator(HttpServletRequest request, BaseMediator baseMediator)
	{
		super(request, baseMediator);
	}

	public ODFindUsersGroupsMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}
	
	public ODUser[] getUserGroupCollection() 
	{
		return users;
	}

	public void setUserGroupCollection(ODUser[] users) 
	{
		this.users = users;
	} 
	
	public void setPageSize(int pageSize) 
	{
		this.pageSize = pageSize;
	} 
	
   public JSONObject toJSONObject()
	{
	   String methodName = "toJSONObject"; //$NON-NLS-1$
	      Logger.logEntry(this, methodName, this.request);
	      
		JSONObject jsonObject = super.toJSONObject();
		
		JSONArray jsonUserGroup = new JSONArray();
		if (users != null) {
			try {
				 for (int i=0; i < users.length; i++) {
					 JSONObject jsonUser = new JSONObject();
					 // The paging check below ends the loop once pageSize entries have been added.
					 // For example, 3 users with pageSize 2 give two items, pageSize 0 gives none,
					 // and a negative value never stops the loop early.
					 ODUser user = users[i];
					 
					 // check paging level
					 if (i == pageSize)
					      break;
					 
					 jsonUser.put("id", user.getUserName());
					 jsonUser.put("name", user.getUserName());
					 jsonUser.put("shortName", user.getUserName());
					 // A user without a full name, and every group, shows its name.
					 String fullName = user.getFullName();
					 jsonUser.put("displayName", fullName == null || fullName.length() == 0 ? user.getUserName() : fullName);
					 jsonUserGroup.add(jsonUser);
				}
			} catch (Exception e) {
				addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
			}
		}
			
		// items is always written, even when empty or after an error.
		jsonObject.put("items", jsonUserGroup); //$NON-NLS-1$
	     
		Logger.logDebug(this, methodName, this.request, "Returning JSON:" + jsonObject.toString()); //$NON-NLS-1$
         Logger.logExit(this, methodName, this.request);

	     return jsonObject;
	}
}
