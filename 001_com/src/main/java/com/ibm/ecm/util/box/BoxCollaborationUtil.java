/*
 * Applies a batch of add, remove and modify collaborator actions to one Box folder and records a
 * 200 or 500 status on each entry of the list it was given. updateCollaborators dispatches on each
 * entry's action. Adding sends a raw POST with a hand-built JSON body to the collaborations
 * endpoint. Removing and modifying list the folder's existing collaborations through the Box SDK
 * and act on the first one that matches, compared by login when the ID looks like an email address
 * and by ID otherwise. Permission names are mapped twice, to SDK role enums and to JSON role
 * strings, and the two tables are meant to map the same names to the same roles.
 */
package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxCollaboration;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxGroup;
import com.box.sdk.BoxUser;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Box Collaboration Utility class
 */

public class BoxCollaborationUtil extends BoxUtil
{
	
	/**
	 * Action names are compared case-insensitively, so "ADD" and "Add" also select the add path.
	 */
	private static final String BOX_ADD_COLLABORATOR_ACTION = "add";
	private static final String BOX_REMOVE_COLLABORATOR_ACTION = "remove";
	private static final String BOX_MODIFY_COLLABORATOR_ACTION = "modify";
	/**
	 * Stored as the status of any entry whose action failed, matched nothing, had a missing ID or
	 * was not recognised.
	 */
	private static final int BOX_FAILURE_CODE = 500;
	
	/**
	 * Field names and type values for the JSON body of the collaboration POST built in
	 * addCollaborator.
	 */
	private static final String JSON_ID = "id";
	private static final String JSON_TYPE = "type";
	private static final String JSON_FOLDER = "folder";
	private static final String JSON_USER = "user";
	private static final String JSON_GROUP = "group";
	
	private static final String JSON_LOGIN = "login";
	private static final String JSON_ITEM = "item";
	private static final String JSON_ACCESSIBLE_BY = "accessible_by";
	private static final String JSON_ROLE = "role";
	private static final String JSON_CAN_VIEW_PATH = "can_view_path";
	
	// Box JSON API expects lower case with a space for some roles
	private static final String BOX_JSON_OWNER_ROLE = "owner";
	private static final String BOX_JSON_CO_OWNER_ROLE = "co-owner";
	private static final String BOX_JSON_EDITOR_ROLE = "editor";
	private static final String BOX_JSON_PREVIEWER_ROLE = "previewer";
	private static final String BOX_JSON_UPLOADER_ROLE = "uploader";
	private static final String BOX_JSON_VIEWER_ROLE = "viewer";
	private static final String BOX_JSON_PREVIEWER_UPLOADER_ROLE = "previewer uploader";
	private static final String BOX_JSON_VIEWER_UPLOADER_ROLE = "viewer uploader";
	
	/**
	 * The list is updated in place and also returned. An exception from addCollaborator leaves
	 * this method at once, so the remaining entries are not processed and keep whatever status
	 * they had before. A null action throws NullPointerException.
	 */
	public static List<BoxUserGroupCollaborator> updateCollaborators(HttpServletRequest request, BoxConnection connection, String boxFolderId, List<BoxUserGroupCollaborator> collaborators) throws Exception
	{
		String methodName = "updateCollaborators";
		Logger.logEntry(BoxCollaborationUtil.class, methodName, request);

		BoxAPIConnection boxConnection = connection.getConnection();
		boolean bSuccess = false;
		Iterator<BoxUserGroupCollaborator> iter = collaborators.iterator();
		while(iter.hasNext()) {		
			
			// Reset for each entry, so an entry with an unknown action or a missing ID gets the
			// failure code rather than the previous entry's result.
			bSuccess = false;
			BoxUserGroupCollaborator collaborator = iter.next();

			// Use box API to update the collaborator for this document.
			String action = collaborator.getAction();
			String idOrEmailAddr = collaborator.getId();
			
			if (action.equalsIgnoreCase(BOX_ADD_COLLABORATOR_ACTION)) {
				
				// For the add collaborator case, we may have an email address instead of a box user ID.
				// addCollaborator method needs to handle either one.
				if ( idOrEmailAddr == null )
				{
					idOrEmailAddr = collaborator.getEmailId();
				}
				// Only the add path falls back to the email address. Remove and modify need the
				// ID.
				bSuccess = addCollaborator(request, boxConnection, boxFolderId, idOrEmailAddr, collaborator.getRole(), collaborator.isGroup);
				

			} else if (action.equalsIgnoreCase(BOX_REMOVE_COLLABORATOR_ACTION)) {
				
				if ( idOrEmailAddr == null )
				{
					// We need a valid ID to remove a collaborator.
					Logger.logError(BoxCollaborationUtil.class, methodName, request, "Invalid Id for collaborator");
				}
				else
				{
					bSuccess = removeCollaborator(request, boxFolderId, idOrEmailAddr, boxConnection);
				}
				
			} else if (action.equalsIgnoreCase(BOX_MODIFY_COLLABORATOR_ACTION)) {
				
				if ( idOrEmailAddr == null )
				{
					// We need a valid ID to update a collaborator
					Logger.logError(BoxCollaborationUtil.class, methodName, request, "Invalid Id for collaborator");
				}
				else
				{
					bSuccess = updateCollaborator(request, boxFolderId, idOrEmailAddr, collaborator.getRole(), boxConnection);	
				}
			}
			
			if (bSuccess) {
				collaborator.setStatusCode(HttpServletResponse.SC_OK);
			} else {
				collaborator.setStatusCode(BOX_FAILURE_CODE);
			}			
		}
		
		return collaborators;
	}
	
	/**
	 * Returns true for the first collaboration whose user login or ID, or group ID, matches userId
	 * ignoring case. Returns false when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	private static boolean updateCollaborator(HttpServletRequest request, String boxFolderId, String userId, String permission, BoxAPIConnection boxConnection)
	{
		final String methodName = "updateCollaborator";
		Logger.logEntry(BoxCollaborationUtil.class, methodName, request);
		// A user is compared by login when the ID contains '@' after its first character, and by
		// Box ID otherwise.
		boolean bIDIsEmailAddr = emailAddrID(userId);
		boolean foundUser = false;
		String boxId = null;
		BoxFolder folder = new BoxFolder(boxConnection, boxFolderId);			
		// Null or unknown permission names become VIEWER_UPLOADER, so a modify without a role
		// still changes the role.
		BoxCollaboration.Role boxRole = getPermission(permission);
		Collection<BoxCollaboration.Info> collaborators = folder.getCollaborations();
		Iterator<BoxCollaboration.Info> iter = collaborators.iterator();
		while (iter.hasNext()) {
			
			  BoxCollaboration.Info collaborator = iter.next();
			  if ( collaborator.getAccessibleBy() instanceof BoxUser.Info )
			  {
				// This collaborator is a user so check to see if we match this user/emailAddr
				  BoxUser.Info boxUser = (BoxUser.Info)collaborator.getAccessibleBy();
				  if ( boxUser == null )
				  {
					  // This shouldn't happen
					  Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "Found non-box user as collaborator in folder: " + folder.getInfo().getName());
					  Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "Collaborator status: " + collaborator.getStatus());
					  continue;
				  }
				  
					if ( bIDIsEmailAddr )
					{
						boxId = boxUser.getLogin();
					}
					else 
					{
						boxId = boxUser.getID();
					}	
					// Case-insensitive, so an email address in any letter case matches the stored
					// login.
					if ( boxId.equalsIgnoreCase(userId) )
					{
						// Match on user/emailAddr so update this collaborator and be done.
			            collaborator.setRole(boxRole);
			            BoxCollaboration collaboration = (collaborator.getResource());
			            try
			            {
			            	collaboration.updateInfo(collaborator);
			            }
			            catch(ClassCastException cce)
			            {
							Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "ClassCastException returned form collaboration.updateInfo() for user "  + userId + " collaboration " + collaboration.toString());			            	
			            }
						// Counts as found even when updateInfo threw ClassCastException, which was
						// caught and logged above. The caller then records success.
						foundUser = true;
						break;
					}
			  }
				else if ( collaborator.getAccessibleBy() instanceof BoxGroup.Info )
				{
					// This collaborator is a group. If the group ID matches, update this collaborator.
					BoxGroup.Info boxGroup = (BoxGroup.Info)collaborator.getAccessibleBy();
					if ( boxGroup == null )
					{
						// This shouldn't happen
						Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "Found non-box group as collaborator in folder: " + folder.getInfo().getName());
						Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "Collaborator status: " + collaborator.getStatus());
						continue;
					}
					
					// Unlike in removeCollaborator, groups here are compared by ID even when
					// userId looks like an email address.
					boxId = boxGroup.getID();
					if ( boxId.equalsIgnoreCase(userId) )
					{
						// This collaborator is a group and we have a match.
			            collaborator.setRole(boxRole);
			            BoxCollaboration collaboration = (collaborator.getResource());
			            try
			            {
			            	collaboration.updateInfo(collaborator);
			            }
			            catch(ClassCastException cce)
			            {
							Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "ClassCastException returned form collaboration.updateInfo() for group "  + userId + " collaboration " + collaboration.toString());			            	
			            }
						foundUser = true;
						break;
					}
				}
		 }	
		
		Logger.logExit(BoxCollaborationUtil.class, methodName, request);
		return foundUser;
	}

	
	/**
	 * Returns true only when Box answers 201 Created. Any other code is logged along with its body
	 * and returns false, while thrown exceptions are logged and rethrown. The ID can be a Box ID
	 * or an email address, and isGroup picks the accessible_by type.
	 */
	public static boolean addCollaborator(HttpServletRequest request, BoxAPIConnection boxConnection, String boxFolderId, String userId, String permission, boolean isGroup) throws Exception
	{		
		String methodName = "addCollaborator";
		Logger.logEntry(BoxCollaborationUtil.class, methodName, request);
		boolean success = false;
        
        // Call Box API to create a collaboration.
		StringBuilder strBuilder = new StringBuilder(boxConnection.getBaseURL()).append("collaborations/");
        
        // Built outside the try, so a malformed URL is thrown without the error log below.
        URL url = new URL(strBuilder.toString());	
        
		try
		{
			
			// The body looks like
			// {"item":{"id":folder,"type":"folder"},"accessible_by":{"type":"user" or
			// "group","login" or "id":userId},"role":...,"can_view_path":true}.
			BoxAPIRequest boxRequest = new BoxAPIRequest(boxConnection, url, "POST");
			JSONObject item = new JSONObject();
			item.put(JSON_ID, boxFolderId);
			item.put(JSON_TYPE, JSON_FOLDER);
			JSONObject accby = new JSONObject();
			if ( isGroup == false ) {
				accby.put(JSON_TYPE, JSON_USER);
			} else {
				accby.put(JSON_TYPE, JSON_GROUP);
			}
			
			// The accessible_by entry gets exactly one of login or id, chosen with the same '@'
			// rule used for matching.
			if ( emailAddrID(userId) ) {
				accby.put(JSON_LOGIN, userId);
			} else {
				accby.put(JSON_ID, userId);
			}
	        // Uses the JSON role strings rather than the SDK enum, because this request is built
	        // by hand and not through BoxCollaboration.
	        String permString = getBoxRoleAsJSONValue(permission);
			
			JSONObject jsonViewPathParam = new JSONObject();
			jsonViewPathParam.put(JSON_ITEM, item);
			jsonViewPathParam.put(JSON_ACCESSIBLE_BY, accby);
			jsonViewPathParam.put(JSON_ROLE, permString);
			jsonViewPathParam.put(JSON_CAN_VIEW_PATH, new Boolean(true) );
			
	
			boxRequest.setBody(jsonViewPathParam.toString());
			
			BoxAPIResponse response = sendRequestThenDisconnect(boxRequest, request);

			if ( response.getResponseCode() == HttpServletResponse.SC_CREATED )
			{
				success = true;
			}
			else 
			{
				// Dump error string
				BufferedReader brErr = new BufferedReader(new InputStreamReader((response.getBody())));
				// The lines of the error body are concatenated without separators into one log
				// message.
				String lineErr;
				StringBuilder buffErr = new StringBuilder();
				while ((lineErr = brErr.readLine()) != null) {
					buffErr.append(lineErr);
				}
				
				Logger.logError(BoxCollaborationUtil.class, methodName, request, "Response from adding collaborator: " + response.getResponseCode() + " " + buffErr.toString());
			}
		}
		catch (Exception ex)
		{
			Logger.logError(BoxCollaborationUtil.class, methodName, request, ex);
			throw ex;
		}
		
		Logger.logExit(BoxCollaborationUtil.class, methodName, request);
		return success;
	}

	/**
	 * Deletes the first collaboration matching userId and returns true. Returns false when nothing
	 * matches, leaving the folder unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static boolean removeCollaborator(HttpServletRequest request, String boxFolderId, String userId, BoxAPIConnection boxConnection)
	{

		String methodName = "removeCollaborator";
		Logger.logEntry(BoxCollaborationUtil.class, methodName, request);
	
		// With an email-style ID, only user logins can match, because group entries are skipped
		// below.
		boolean bIDIsEmailAddr = emailAddrID(userId);
		String boxId = null;
		boolean foundUser = false;
		BoxFolder folder = new BoxFolder(boxConnection, boxFolderId);			
		Collection<BoxCollaboration.Info> collaborationsInfo = folder.getCollaborations();
		Iterator<BoxCollaboration.Info> iter = collaborationsInfo.iterator();
		while (iter.hasNext()) {
			  BoxCollaboration.Info collaborationInfo = iter.next();
			  if ( collaborationInfo.getAccessibleBy() instanceof BoxUser.Info)
			  {
					  BoxUser.Info boxUser = (BoxUser.Info)collaborationInfo.getAccessibleBy();
					  if ( boxUser == null )
					  {
						  // This shouldn't happen
						  Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "Found non-box user as collaborator in folder: " + folder.getInfo().getName());
						  Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "Collaborator status: " + collaborationInfo.getStatus());
						  continue;
					  }
						if ( bIDIsEmailAddr )
						{
							boxId = boxUser.getLogin();
						}
						else 
						{
							boxId = boxUser.getID();
						}	
						
						if ( boxId.equalsIgnoreCase(userId) )
						{
							BoxCollaboration boxCollab = collaborationInfo.getResource();
							boxCollab.delete();
							foundUser = true;
							break;
						}
			   }
			  else if ( collaborationInfo.getAccessibleBy() instanceof BoxGroup.Info)
			  {
					  BoxGroup.Info boxGroup = (BoxGroup.Info)collaborationInfo.getAccessibleBy();
					  if ( boxGroup == null )
					  {
						  // This shouldn't happen
						  Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "Found non-box group as collaborator in folder: " + folder.getInfo().getName());
						  Logger.logDebug(BoxCollaborationUtil.class, methodName, request, "Collaborator status: " + collaborationInfo.getStatus());
						  continue;
					  }
						if ( bIDIsEmailAddr )
						{
							// A group cannot be matched by an email address
							continue;
						}
						else 
						{
							boxId = boxGroup.getID();
						}	

						// Box group IDs are compared ignoring case, the same as user IDs.
						if ( boxId.equalsIgnoreCase(userId) )
						{
							BoxCollaboration boxCollab = collaborationInfo.getResource();
							boxCollab.delete();
							foundUser = true;
							break;
						}
			   }
			}	
		
		Logger.logExit(BoxCollaborationUtil.class, methodName, request);
		return foundUser;
	}

    private static boolean emailAddrID(String userId)
    {
    	return (userId.indexOf('@') > 0);
    }
	
	/**
	 * Names are matched ignoring case, so "BOX_PERMISSION_EDITOR" gives EDITOR. Null and unknown
	 * names fall back to VIEWER_UPLOADER, the same default getBoxRoleAsJSONValue uses.
	 */
	private static BoxCollaboration.Role getPermission(String permStr)
	{
        if ( permStr == null )
        {
        	return BoxCollaboration.Role.VIEWER_UPLOADER;
        }
        
        // Map the permission name to a box collaboration role
        if ( permStr.equalsIgnoreCase("box_permission_owner") )
        {
        	return BoxCollaboration.Role.OWNER;
        }
        else if ( permStr.equalsIgnoreCase("box_permission_co_owner") )
        {
        	return BoxCollaboration.Role.CO_OWNER;
        }     
        else if ( permStr.equalsIgnoreCase("box_permission_editor") )
        {
        	return BoxCollaboration.Role.EDITOR;
        }
        else if ( permStr.equalsIgnoreCase("box_permission_viewer_uploader") )
        {
        	return BoxCollaboration.Role.VIEWER_UPLOADER;
        }
        else if ( permStr.equalsIgnoreCase("box_permission_previewer_uploader") )
        {
        	return BoxCollaboration.Role.PREVIEWER_UPLOADER;
        }
        else if ( permStr.equalsIgnoreCase("box_permission_viewer") )
        {
        	return BoxCollaboration.Role.VIEWER;
        }
        if ( permStr.equalsIgnoreCase("box_permission_previewer") )
        {
        	return BoxCollaboration.Role.PREVIEWER;
        }
        if ( permStr.equalsIgnoreCase("box_permission_uploader") )
        {
        	return BoxCollaboration.Role.UPLOADER;
        }
        
        return BoxCollaboration.Role.VIEWER_UPLOADER;
	}
	
	/**
	 * Maps the same permission names as getPermission, but to JSON role strings. For example,
	 * "box_permission_previewer_uploader" gives "previewer uploader", and null or unknown names
	 * give "viewer uploader".
	 */
	private static String getBoxRoleAsJSONValue(String permStr)
	{
        if ( permStr == null )
        {
        	return BOX_JSON_VIEWER_UPLOADER_ROLE;
        }
        
        // Map the permission name to a box JSON role value
        if ( permStr.equalsIgnoreCase("box_permission_owner") )
        {
        	return BOX_JSON_OWNER_ROLE;
        }
        else if ( permStr.equalsIgnoreCase("box_permission_co_owner") )
        {
        	return BOX_JSON_CO_OWNER_ROLE;
        }     
        else if ( permStr.equalsIgnoreCase("box_permission_editor") )
        {
        	return BOX_JSON_EDITOR_ROLE;
        }
        else if ( permStr.equalsIgnoreCase("box_permission_viewer_uploader") )
        {
        	return BOX_JSON_VIEWER_UPLOADER_ROLE;
        }
        else if ( permStr.equalsIgnoreCase("box_permission_previewer_uploader") )
        {
        	return BOX_JSON_PREVIEWER_UPLOADER_ROLE;
        }
        else if ( permStr.equalsIgnoreCase("box_permission_viewer") )
        {
        	return BOX_JSON_VIEWER_ROLE;
        }
        if ( permStr.equalsIgnoreCase("box_permission_previewer") )
        {
        	return BOX_JSON_PREVIEWER_ROLE;
        }
        if ( permStr.equalsIgnoreCase("box_permission_uploader") )
        {
        	return BOX_JSON_UPLOADER_ROLE;
        }
        
        return BOX_JSON_VIEWER_UPLOADER_ROLE;
	}

}
