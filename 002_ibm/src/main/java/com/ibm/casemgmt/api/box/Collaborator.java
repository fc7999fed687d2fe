package com.ibm.casemgmt.api.box;

import com.box.sdk.BoxCollaboration;
import com.box.sdk.BoxCollaborator;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxGroup;
import com.box.sdk.BoxUser;
import com.ibm.json.java.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * An object that represents a user or group who has access to a Box folder.
 *
 */
public final class Collaborator {

	String updateAction = null;
	String role = null;
	String boxId = null;
	String emailId = null;
	String folderId = null;
	String name = null;
	int statusCode = 0;
	String collaborationStatus = null;
	String errorMsg = null;
	java.util.Date dateAdded = null;
	String boxFolderId = null;
	String boxFolderName = null;
	boolean isGroup = false;

	/**
	 * Instances come only from the static factory methods below.
	 */
	private Collaborator() {
		return;
	}

	/**
	 * Constructs a Collaborator object from a JSON object.
	 *
	 * @param jsonUser
	 *            A JSON object.
	 *
	 * @return A Collaborator (collaborator used in this API) object.
	 */
	public static Collaborator createfromJson(JSONObject jsonUser) {
		Collaborator collaborator = new Collaborator();

		collaborator.boxId = (String) jsonUser.get("id");
		// Accepts either an "emailId" or a "login" key; "emailId" wins when both are present.
		collaborator.emailId = (String) ((jsonUser.get("emailId") != null) ? jsonUser.get("emailId") : jsonUser.get("login"));
		collaborator.updateAction = (String) jsonUser.get("updateAction");
		collaborator.name = (String) jsonUser.get("name");
		collaborator.setRole((String) jsonUser.get("role"));

		// The folder name is read only when a folder id is present; otherwise both stay null.
		if (jsonUser.get("boxFolderId") != null) {
			collaborator.boxFolderId = (String) jsonUser.get("boxFolderId");
			collaborator.boxFolderName = (String) jsonUser.get("boxFolderName");
		}
		if (jsonUser.get("isGroup") != null) {
			// The value must be a Boolean; a string such as "true" throws ClassCastException here.
			collaborator.isGroup = (boolean) jsonUser.get("isGroup");
		} else {
			collaborator.isGroup = false;
		}

		return collaborator;
	}

	/**
	 * Constructs a Collaborator object from a com.box.sdk.BoxUser.Info object.
	 *
	 * @param boxUser
	 *            A BoxUser.Info object.
	 *
	 * @return A Collaborator (collaborator used in this API) object.
	 */
	public static Collaborator createfromBoxUser(BoxUser.Info boxUser) {
		Collaborator collaborator = new Collaborator();

		collaborator.boxId = boxUser.getID();
		collaborator.name = boxUser.getName();
		collaborator.emailId = boxUser.getLogin();
		collaborator.isGroup = false;
		return collaborator;
	}

	/**
	 * Constructs a Collaborator object from a com.box.sdk.BoxCollaboration.Info object.
	 *
	 * @param boxCollaboration
	 *            A BoxCollaboration.Info object.
	 *
	 * @return A Collaborator (collaborator used in this API) object.
	 */
	public static Collaborator createfromBoxCollaboration(BoxCollaboration.Info boxCollaboration) {
		BoxCollaborator.Info boxCollabInfo = boxCollaboration.getAccessibleBy();
		Collaborator collaborator = null;
		// A pending invite has no accessible-by value and gets an empty collaborator. Any other
		// value that is not a BoxUser.Info is cast to BoxGroup.Info, so any other collaborator
		// type throws ClassCastException.
		if (boxCollabInfo == null) {
			collaborator = new Collaborator();
		} else if (boxCollabInfo instanceof BoxUser.Info) {
			BoxUser.Info boxUser = (BoxUser.Info) boxCollabInfo;
			collaborator = Collaborator.createfromBoxUser(boxUser);
		} else {
			BoxGroup.Info boxGroup = (BoxGroup.Info) boxCollabInfo;
			collaborator = Collaborator.createfromBoxGroup(boxGroup);
		}
		// The folder fields are filled only when the collaboration has an item; otherwise they
		// keep their null defaults.
		if (boxCollaboration.getItem() != null) {
			collaborator.seBoxtFolder(boxCollaboration.getItem());
		}
		collaborator.setDateAdded(boxCollaboration.getCreatedAt());
		// The Box role becomes a case permission string, and status 200 is set so toJson reports
		// this entry as successful.
		collaborator.setRole(getCasePermission(boxCollaboration.getRole()));
		collaborator.setStatusCode(BoxConstants.BOX_SUCCESS_CODE);

		return collaborator;
	}

	public static Collaborator createfromBoxGroup(BoxGroup.Info boxGroup) {
		Collaborator collaborator = new Collaborator();

		collaborator.boxId = boxGroup.getID();
		collaborator.name = boxGroup.getName();
		collaborator.isGroup = true;
		return collaborator;
	}

	/**
	 * Converts a Collaborator object into a JSON object.
	 *
	 * @return A JSON object.
	 */
	public JSONObject toJson() {
		JSONObject jsonUser = new JSONObject();

		// updateAction, collaborationStatus and folderId are not written, so
		// createfromJson(toJson()) loses the action.
		jsonUser.put("id", boxId);
		jsonUser.put("emailId", emailId);
		jsonUser.put("name", name);
		jsonUser.put("role", role);
		jsonUser.put("statusCode", statusCode);
		jsonUser.put("errorMsg", errorMsg);
		// A null date is written as "", not as null.
		jsonUser.put("dateAdded", convertDateToString(dateAdded));
		jsonUser.put("isGroup", isGroup);
		jsonUser.put("boxFolderId", boxFolderId);
		jsonUser.put("boxFolderName", boxFolderName);


		return jsonUser;
	}


	/**
	 * @return The collaborator ID.
	 */
	public String getId() {
		return boxId;
	}

	/**
	 * @return Operation action to perform on the collaborator
    */
   public String getAction() {
		return updateAction;
	}

	public String getEmailId() {
		return emailId;
	}

	/**
	 * @return User role.
    */
	public String getRole() {
		return role;
	}

	public String getBoxFolderId() {
		return boxFolderId;
	}

	public boolean isIsGroup() {
		return isGroup;
	}

	public void setRole(String role) {
		this.role = role;
	}
	public void setStatusCode(int code) {
		this.statusCode = code;
	}
	public void setDateAdded(Date date) {
		this.dateAdded = date;
	}
	public void seBoxtFolder(BoxFolder.Info boxFolderInfo) {
		this.boxFolderId = boxFolderInfo.getID();
		this.boxFolderName = boxFolderInfo.getName();
	}

	/**
	 * A null role and any role not listed below both map to "viewer-uploader".
	 */
	private static String getCasePermission(BoxCollaboration.Role boxRole) {
		if(boxRole == null)
			return "viewer-uploader";
		if(boxRole == BoxCollaboration.Role.PREVIEWER) {
			return "previewer";
		} else if (boxRole == BoxCollaboration.Role.UPLOADER) {
			return "uploader";
		} else if (boxRole == BoxCollaboration.Role.VIEWER) {
			return "viewer";
		} else if (boxRole == BoxCollaboration.Role.PREVIEWER_UPLOADER) {
			return "previewer-uploader";
		} else if (boxRole == BoxCollaboration.Role.VIEWER_UPLOADER) {
			return "viewer-uploader";
		} else {
			return "viewer-uploader";
		}
	}

	private String convertDateToString(Date date) {
		// The 'Z' is a literal suffix, so it is only accurate because the formatter's zone is set
		// to UTC below; a Date at epoch 0 gives "1970-01-01T00:00:00Z".
		String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

		if (date == null) {
			return "";
		}

		// A new formatter is built on every call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
        dateFormatter.setTimeZone (new SimpleTimeZone(0, "UTC"));
		return dateFormatter.format(date);
	}
}
