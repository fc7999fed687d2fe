package com.ibm.ecm.mediator.p8;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.security.Group;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.security.User;
import com.ibm.ecm.security.UserGroup;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Lists the users or groups a directory search found as JSON "items", one per principal in the
 * order found, at most the page size of them.
 */
public class P8FindUsersGroupsMediator extends BaseMediator {

	private IndependentObjectSet userGroupSet;

	private int pageSize;

	public P8FindUsersGroupsMediator(HttpServletRequest request, MessageResources messages, Locale locale) {
		super(request, messages, locale);
	}

	public void setUserGroupSet(IndependentObjectSet userGroupSet) {
		this.userGroupSet = userGroupSet;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * A page size of 0 or less does not limit the list. A null set gives an empty "items" array.
	 */
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);

		JSONObject jsonObject = super.toJSONObject();
		JSONArray items = new JSONArray();
		if (userGroupSet != null) {
			Iterator<?> i = userGroupSet.iterator();
			while (i.hasNext() && (pageSize <= 0 || items.size() < pageSize)) {
				Object principal = i.next();
				if (principal instanceof Group) {
					Group group = (Group) principal;
					items.add(new UserGroup(group.get_Id(), group.get_Name(), group.get_ShortName(), group.get_DisplayName(), null, null)
							.toJSON());
				} else if (principal instanceof com.filenet.api.security.User) {
					com.filenet.api.security.User user = (com.filenet.api.security.User) principal;
					items.add(new User(user.get_Id(), user.get_Name(), user.get_ShortName(), user.get_DisplayName(), user.get_Email(), null)
							.toJSON());
				}
			}
		}
		jsonObject.put("items", items);

		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
}
