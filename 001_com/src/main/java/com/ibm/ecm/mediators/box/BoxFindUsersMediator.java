package com.ibm.ecm.mediators.box;

import com.box.sdk.BoxUser;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator that turns a list of Box user records into a JSON response with one item per user.
 */
public class BoxFindUsersMediator extends BaseMediator {

	/**
	 * The list of users.
	 */
	private List<BoxUser.Info> users;

	/**
	 * The constructor.
	 * 
	 * @param request
	 *            The servlet request
	 * @param messageResources
	 *            The message resources
	 * @param locale
	 *            The locale with which the messages were loaded
	 */
	public BoxFindUsersMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * The users setter.
	 * 
	 * @param users
	 *            The list of users
	 */
	public void setUsers(List<BoxUser.Info> users) {
		this.users = users;
	}

	/**
	 * Creates a JSON object from the contents of this
	 * com.ibm.ecm.mediators.box.BoxFindUsersMediator object.
	 * 
	 * @return The JSON object populated with the contents of this
	 *         com.ibm.ecm.mediators.box.BoxFindUsersMediator object.
	 */
	public JSONObject toJSONObject() {
		final String METHOD_NAME = "toJSONObject";
		Logger.logEntry(this, METHOD_NAME, request);

		JSONObject result = super.toJSONObject();

		JSONArray jsonUsers = new JSONArray();
		// With no list set, no "items" key is written at all. An empty list gives an empty array.
		if (users != null) {
			for (BoxUser.Info user : users) {
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("id", user.getID());
				jsonUser.put("name", user.getName());
				// name, shortName and displayName all carry the Box user name, and the login goes
				// in emailAddress.
				jsonUser.put("shortName", user.getName());
				jsonUser.put("displayName", user.getName());
				jsonUser.put("emailAddress", user.getLogin());
				jsonUsers.add(jsonUser);
			}

			result.put("items", jsonUsers);
		}

		Logger.logExit(this, METHOD_NAME, request);
		return result;
	}
}
