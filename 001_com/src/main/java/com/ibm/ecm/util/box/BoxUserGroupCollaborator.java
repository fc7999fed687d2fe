package com.ibm.ecm.util.box;

import com.box.sdk.BoxGroup;
import com.box.sdk.BoxUser;
import com.ibm.json.java.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * This is a wrapper class for Box User and Group collaborators, it is mainly
 * used to retrieve user information from already built collaborators (e.g.
 * useful for add/updateCollaborators)
 */
public final class BoxUserGroupCollaborator {

	String updateAction;
	String role;
	String boxId;
	String emailId;
	String folderId;
	String name;
	int statusCode;
	String collaborationStatus;
	String errorMsg;
	Date dateAdded;
	boolean isGroup;

	/**
	 * Instances are only built through the static factories below; every field starts unset, with
	 * statusCode 0 and isGroup false.
	 */
	private BoxUserGroupCollaborator() {
		updateAction = null;
		role = null;
		boxId = null;
		emailId = null;
		folderId = null;
		name = null;
		statusCode = 0;
		collaborationStatus = null;
		errorMsg = null;
		dateAdded = null;
		isGroup = false;
	}

	/**
	 * This method parses the JSON representation of a collaborator.
	 * 
	 * @param jsonUser
	 *            containing the User collaborator to be added. Note that the
	 *            name field is optional. Format Required is simple.
	 * 
	 * <pre>
	 * {
	 * "id":"1000",
	 * "emailId": "user@example.com",
	 * "updateAction": "add",
	 * "role": "editor",
	 * "isGroup": false
	 *  }
	 * </pre>
	 * @return BoxUserGroupCollaborator class created from the jsonObject
	 */

	public static BoxUserGroupCollaborator createfromJson(
			JSONObject jsonUser)
	{
		BoxUserGroupCollaborator boxUserGroupCollaborator = new BoxUserGroupCollaborator();

		// Each value is cast straight to String, so a key holding a non-string (for example a
		// numeric id) throws ClassCastException. A missing key leaves the field null.
		boxUserGroupCollaborator.boxId = (String) jsonUser.get("id");
		boxUserGroupCollaborator.emailId = (String) jsonUser.get("emailId");
		boxUserGroupCollaborator.updateAction = (String) jsonUser
				.get("updateAction");
		boxUserGroupCollaborator.name = (String) jsonUser.get("name");
		boxUserGroupCollaborator.setRole((String) jsonUser.get("role"));

		// A missing isGroup means a user collaborator. A present value must be a JSON boolean, or
		// the cast throws.
		if (jsonUser.get("isGroup") != null) {
			boxUserGroupCollaborator.isGroup = ((Boolean) jsonUser
					.get("isGroup")).booleanValue();
		} else {
			boxUserGroupCollaborator.isGroup = false;
		}

		return boxUserGroupCollaborator;
	}

	/**
	 * This method builds a collaborator from a Box user.
	 * 
	 * @param boxUser
	 *            user info returned by Box API
	 * @return BoxUserGroupCollaborator class created from the user info
	 */

	public static BoxUserGroupCollaborator createfromBoxUser(
			BoxUser.Info boxUser)
	{
		BoxUserGroupCollaborator boxUserGroupCollaborator = new BoxUserGroupCollaborator();

		boxUserGroupCollaborator.boxId = boxUser.getID();
		boxUserGroupCollaborator.name = boxUser.getName();
		// For users, the login is what fills emailId.
		boxUserGroupCollaborator.emailId = boxUser.getLogin();
		boxUserGroupCollaborator.isGroup = false;

		return boxUserGroupCollaborator;
	}

	/**
	 * This method builds a collaborator from a Box group.
	 * 
	 * @param boxGroup
	 *            group info returned by Box API
	 * @return BoxUserGroupCollaborator class created from the group info
	 */

	public static BoxUserGroupCollaborator createfromBoxGroup(
			BoxGroup.Info boxGroup)
	{
		BoxUserGroupCollaborator boxUserGroupCollaborator = new BoxUserGroupCollaborator();

		// Groups have no login, so emailId stays null and toJson writes it as null.
		boxUserGroupCollaborator.boxId = boxGroup.getID();
		boxUserGroupCollaborator.name = boxGroup.getName();
		boxUserGroupCollaborator.isGroup = true;

		return boxUserGroupCollaborator;
	}

	/**
	 * This method returns the collaborator in Json format for IBM ECM UI
	 * 
	 * @return the collaborator.
	 */

	/*
	 * @return JSONObject containing the User collaborator in the format
	 * 
	 * <pre>
	 * {"role": "Editor", 
	 *  "id": "90879",
	 *  "name": "Sample User",
	 *  "emailId": "user@example.com",
	 *  "statusCode": 0,
	 *  "errorMsg": null,
	 *  "dateAdded": "2013-06-13T15:31:53Z",
	 *  "isGroup": false
	 *  }
	 */

	public JSONObject toJson() {

		// The factories never set statusCode, errorMsg or dateAdded. Callers fill the response
		// fields through the setters before serializing.
		JSONObject jsonCollaborator = new JSONObject();

		jsonCollaborator.put("id", this.boxId);
		jsonCollaborator.put("emailId", this.emailId);
		jsonCollaborator.put("name", this.name);
		jsonCollaborator.put("role", this.role);
		jsonCollaborator.put("statusCode", this.statusCode);
		jsonCollaborator.put("errorMsg", this.errorMsg);
		jsonCollaborator
				.put("dateAdded", convertDateToString(this.dateAdded));
		jsonCollaborator.put("isGroup", this.isGroup);

		return jsonCollaborator;
	}

	/********
	 * Getter Setters for Request Collaborators
	 */

	public String getId() {
		return boxId;
	}

	public String getAction() {
		return updateAction;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getRole() {
		return role;
	}

	public boolean isIsGroup() {
		return isGroup;
	}

	/*******
	 * Getter Setters for Response Collaborators
	 */

	public void setRole(String role) {
		this.role = role;
	}

	public void setStatusCode(int code) {
		this.statusCode = code;
	}

	public void setDateAdded(Date date) {
		this.dateAdded = date;
	}

	// Standard Date to String conversion method
	private String convertDateToString(Date date) {

		final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

		if (date == null) {
			return "";
		}

		// SimpleDateFormat is not thread-safe, so a new formatter is built on each call. The
		// literal 'Z' is only correct because the zone is forced to UTC just below. For example,
		// epoch 0 formats as 1970-01-01T00:00:00Z.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		dateFormatter.setTimeZone(new SimpleTimeZone(0, "UTC")); // dates are
																	// formatted
																	// in UTC
		return dateFormatter.format(date);

	}

}
