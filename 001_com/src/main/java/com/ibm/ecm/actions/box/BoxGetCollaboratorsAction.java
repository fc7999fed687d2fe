/*
 * Lists who can access a Box folder and returns the list as JSON. The code reads the repository
 * and docid parameters and converts the docid with BoxUtil.getObjectIdentity. It then reads the
 * folder's collaborations through the Box SDK and turns each user or group entry into a
 * BoxUserGroupCollaborator with a role key, date added and status 200. The folder owner is
 * appended last. The list is handed to the BoxGetCollaboratorsMediator, which writeJSONMediator
 * serializes. Exceptions from the Box calls are turned into mediator errors instead of
 * propagating, so a JSON response is written on both the success and the failure path.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxCollaboration;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxGroup;
import com.box.sdk.BoxUser;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxGetCollaboratorsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUserGroupCollaborator;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get a list of collaborators for the specific item id.
 */
public class BoxGetCollaboratorsAction extends BoxBaseAction {

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void executeAction(HttpServletRequest request,
                              HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);

        String itemId = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: doc ID = " + itemId);

        // The raw docid is not used directly: the value returned by BoxUtil.getObjectIdentity is
        // what BoxFolder receives.
        itemId = BoxUtil.getObjectIdentity(itemId);
        
        // The cast depends on createMediator below building a BoxGetCollaboratorsMediator for this
        // action.
        BoxGetCollaboratorsMediator mediator = (BoxGetCollaboratorsMediator)getMediator(request);
        
        try {

            BoxConnection connection = getConnection(request);
            
            // The item is always addressed as a folder here, whatever kind of item the docid
            // names.
            BoxFolder folder = new BoxFolder(connection.getConnection(), itemId); 
            
            // This call goes to the Box API, so any failure from here down skips the rest of the
            // block and lands in the catch.
            Collection<BoxCollaboration.Info> collaborationsInfo = folder.getCollaborations();
            List<BoxUserGroupCollaborator> collaborators = new ArrayList<BoxUserGroupCollaborator>();
            for (Iterator<BoxCollaboration.Info> iter = collaborationsInfo.iterator(); iter.hasNext();) {

                BoxCollaboration.Info boxCollaborationInfo = iter.next();

                // instanceof is false for a null accessible-by value, so such an entry takes the
                // group branch, where the cast yields null and the null check logs it instead of
                // adding it.
                if (boxCollaborationInfo.getAccessibleBy() instanceof BoxUser.Info) {
                	//It's a real user
                	BoxUser.Info boxUser = (BoxUser.Info)boxCollaborationInfo.getAccessibleBy();
                	if (boxUser != null) {
                		BoxUserGroupCollaborator aCollaborator = BoxUserGroupCollaborator.createfromBoxUser(boxUser);
                		aCollaborator.setDateAdded(boxCollaborationInfo.getCreatedAt());
                		// getPermission turns the Box role enum into a resource key, for example
                		// Role.EDITOR gives "box_permission_editor".
                		String boxRole = getPermission(boxCollaborationInfo.getRole());
                		aCollaborator.setRole(boxRole);
                		aCollaborator.setStatusCode(HttpServletResponse.SC_OK);
                		collaborators.add(aCollaborator);
                	}
                	else {
                		//We need log here for debugging.
                		Logger.logDebug(this, methodName, request, "Found non-box user as collaborator in folder: " + folder.getInfo().getName());
                        // folder.getInfo() in these debug messages asks Box for the folder info
                        // again just to get its name.
                        Logger.logDebug(this, methodName, request, "Collaborator status: " + boxCollaborationInfo.getStatus());
                	}
                }
                else {
                	//Otherwise the collaborator is a group.
                	BoxGroup.Info boxGroup = (BoxGroup.Info)boxCollaborationInfo.getAccessibleBy();
                	if (boxGroup != null) {
                		BoxUserGroupCollaborator aCollaborator = BoxUserGroupCollaborator.createfromBoxGroup(boxGroup);
                		aCollaborator.setDateAdded(boxCollaborationInfo.getCreatedAt());
                		String boxRole = getPermission(boxCollaborationInfo.getRole());
                		aCollaborator.setRole(boxRole);
                		aCollaborator.setStatusCode(HttpServletResponse.SC_OK);
                		collaborators.add(aCollaborator);
                	}
                	else {
                		//We need log here for debugging.
                		Logger.logDebug(this, methodName, request, "Found non-box group as collaborator in folder: " + folder.getInfo().getName());
                        Logger.logDebug(this, methodName, request, "Collaborator status: " + boxCollaborationInfo.getStatus());
                	}
                }
            }
            
            //Add owner as one of the collaborators.
            BoxFolder.Info folderInfo = folder.getInfo();
            BoxUser.Info ownedByInfo = folderInfo.getOwnedBy();
            BoxUserGroupCollaborator ownerCollaborator = BoxUserGroupCollaborator.createfromBoxUser(ownedByInfo);
            ownerCollaborator.setRole("box_permission_owner");
            ownerCollaborator.setDateAdded(folderInfo.getCreatedAt());
            collaborators.add(ownerCollaborator);
            
            mediator.setCollaborators(collaborators);
            
        } catch (Exception e) {

            // When isConnectionLost reports a lost connection, this block adds nothing; that
            // method is handed the mediator for its own handling.
            if (!BoxUtil.isConnectionLost(e, mediator)) {
            	// A Box API failure produces two errors: the Box error output from getErrorJSON,
            	// then the general error below with the exception message.
            	if (e instanceof BoxAPIException) {
                    //get error output from Box response then add to the mediator.
                    getErrorJSON(request, methodName, (BoxAPIException) e);
            	}

                mediator.addError("error.exception.general", e.getMessage());
            }
        }
        
        //In the end, write it out.
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Maps each listed Box role to its resource key by identity comparison on the enum. A null
     * role gives "box_permission_viewer_uploader". A role not listed here returns null.
     */
    private String getPermission(BoxCollaboration.Role boxRole) {
    	String permission = null;
    	if (boxRole == null)
    		//A missing role is treated as viewer-uploader.
    		permission = "box_permission_viewer_uploader";
    	else if (boxRole == BoxCollaboration.Role.OWNER)
    		permission = "box_permission_owner";
    	else if (boxRole == BoxCollaboration.Role.CO_OWNER)
    		permission = "box_permission_co_owner";
    	else if (boxRole == BoxCollaboration.Role.EDITOR)
    		permission = "box_permission_editor";
    	else if (boxRole == BoxCollaboration.Role.VIEWER_UPLOADER)
    		permission = "box_permission_viewer_uploader";
    	else if (boxRole == BoxCollaboration.Role.PREVIEWER_UPLOADER)
    		permission = "box_permission_previewer_uploader";
    	else if ((boxRole == BoxCollaboration.Role.VIEWER))
    		permission = "box_permission_viewer";
    	else if (boxRole == BoxCollaboration.Role.PREVIEWER)
    		permission = "box_permission_previewer";
    	else if (boxRole == BoxCollaboration.Role.UPLOADER)
    		permission = "box_permission_uploader";
    	return permission;
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
                                      HttpServletResponse response) {
        // Each missing parameter adds its own error, so one request can report both repositoryId
        // and docid.
        BaseMediator baseMediator = getMediator(request);
        
        String serverName = request.getParameter("repositoryId");
        String itemId = request.getParameter("docid");
        
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
        if (!validateParam(serverName)) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: doc Id = " + itemId);
        if (!validateParam(itemId)) {
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }
        
        // The result reads the request's error flag, so it is false if either check above set it.
        return !getRequestHasErrors(request);
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
    	// The mediator is built with the request's resources and locale, which it needs for its
    	// error messages.
    	BoxGetCollaboratorsMediator mediator = new BoxGetCollaboratorsMediator(request, getResources(request),request.getLocale());
    	return mediator;
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request,
                          HttpServletResponse response, Object param,
                          String methodName) {
        // Logs the same two parameters as executeAction, at info level.
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        
        String itemId = request.getParameter("docid");
        Logger.logInfo(this, methodName, request, "Request Parameter: doc ID = " + itemId);
    }
}
