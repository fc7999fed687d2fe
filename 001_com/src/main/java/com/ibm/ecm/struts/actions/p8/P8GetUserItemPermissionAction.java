/*
 * Reports what the current user may do with a teamspace or teamspace template named by docid,
 * answering with a JSON mediator. validateRequest rejects requests that lack repositoryId or
 * docid. executeAction then fetches the folder for its allowed access and loads the teamspace
 * through P8TeamspaceService. For an instance it also sets the class usage, state, sync and
 * favorite flags and the user's privilege names, and it tries to disable sync for an offline
 * teamspace. An exception inside the main block is logged along with the request parameters and
 * turned into a general error, and a response is still written.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.actions.sync.DisableSyncAction;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8GetUserItemPermissionMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetUserItemPermissionAction extends P8BaseAction {
    
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        Teamspace teamspace = null;

        P8GetUserItemPermissionMediator mediator = (P8GetUserItemPermissionMediator) getMediator(request);
        P8Connection connection = getConnection(request);
        Connection ceConnection = connection.getCEConnection();

        try {
            // get the teamspaceType
            String teamspaceType = request.getParameter("workspaceType");
            Logger.logDebug(this, methodName, request, "workspaceType: " + teamspaceType);            
            
            String id = request.getParameter("docid");
            Logger.logDebug(this, methodName, request, "docid:" + id);
            // The normalized id is used both for the folder fetch and for the teamspace lookup.
            id = P8Util.getObjectIdentity(id);
            Folder folder = Factory.Folder.fetchInstance(connection.getObjectStore(), id, null);
	        int accessAllowed = folder.getAccessAllowed();
	        mediator.setAccessAllowed(accessAllowed);
            ObjectStore objectStore = connection.getObjectStore();
            P8TeamspaceService teamspaceService = new P8TeamspaceService(ceConnection, connection.getDomain(), objectStore, connection, request);
            
            // A missing workspaceType makes this call throw a NullPointerException, which the
            // catch below reports as a general error.
            if (!teamspaceType.equals("template")) {
                teamspace = teamspaceService.retrieveTeamspace(id, "instance", teamspaceType, false);
                mediator.setUseClasses(teamspace.getUsesClasses());
                mediator.setState(teamspace.getState());
                
                // Get the user config
                String userConfigId = Util.getUserConfigId(request);
                // Without a user config id the sync and favorite flags are never set.
                if (userConfigId != null) {
                    UserConfig userConfig = GlobalConfigHelper.getConfigInterface(request).getUserConfig("navigator", userConfigId);
                    
                    // Sync state is looked at only when a sync server is available and desktop
                    // sync is enabled for this request.
                    if (SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {                          
                        Map<String, SyncItemConfig> syncItemsIdMap = userConfig.getSyncItemIdMap();
                        if (syncItemsIdMap != null && !syncItemsIdMap.isEmpty()) {
                            // Sync items are keyed by teamspace id; an empty SyncItemConfig counts
                            // as not synced.
                            SyncItemConfig syncItem = syncItemsIdMap.get(teamspace.getId());
                            if (syncItem != null && !syncItem.isEmpty()) {
                                mediator.setSyncEnabled(true);
                                // The state is compared case-insensitively here. The sync flag
                                // goes back to false only if disableSync succeeds; on failure the
                                // error is logged and the flag stays true.
                                if (teamspace.getState().equalsIgnoreCase("offline")) {
                                    try {
                                        Logger.logDebug(this, methodName, request, "Disable sync for offline teamspace: " + teamspace.getId());
                                        DisableSyncAction.disableSync(request, userConfig, syncItem.getObjectId(), null);   
                                        mediator.setSyncEnabled(false);
                                    } catch (Exception e) {
                                        Logger.logError(this, methodName, request, "Failed to disable sync for offline teamspace: " + teamspace.getId(), e);
                                    }
                                } 
                            }
                        }
                    }
                    
                    Map<String,FavoriteConfig> favoritesIdMap = userConfig.getFavoritesIdMap();
                    if (favoritesIdMap != null && !favoritesIdMap.isEmpty()) {
                        // Favorites are keyed by teamspace id, so only the key's presence matters.
                        if (favoritesIdMap.containsKey(teamspace.getId())) {
                            mediator.setFavorite(true);
                        }
                    }
                }

                Logger.logDebug(this, methodName, request, "teamspace.getCurrentUser(): " + teamspace.getCurrentUser());
                // With no current user, neither the owner flag nor any privilege names are set.
                if (teamspace.getCurrentUser() != null){
                    List<String> privs = teamspace.getCurrentUser().getMaxPrivileges();
                    boolean isOwner = teamspace.getCurrentUser().isOwner();
                    mediator.setCurrentUserIsOwner(isOwner);            
                    
                    // An owner, or any user of a teamspace that is not offline, gets the full
                    // privilege list. A non-owner of an offline teamspace gets just ["privNone"].
                    if (isOwner 
                           || !teamspace.getState().equals(BaseTeamspaceService.State.OFFLINE.getStringValue())){
                       mediator.setPrivNames(privs);
                    }else{ //If offline, only owner is able to edit teamspace or remove any content. 
                        ArrayList<String> privNames = new ArrayList<String>();
                        privNames.add("privNone");
                        mediator.setPrivNames(privNames); 
                    }
                }
            } else {
                // Templates get only their state; the sync, favorite, owner and privilege data are
                // left unset.
                teamspace = teamspaceService.retrieveTeamspace(id, "template", teamspaceType, false);
                mediator.setState(teamspace.getState());
            }                
            // Reached only if nothing above threw, so a failed request carries no teamspace.
            mediator.setTeamspace(teamspace);
        } catch (Exception e) {
            // The request parameters are logged first so the error entry can be matched to its
            // input.
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
            mediator.addError("error.exception.general", e.getMessage());
        }
        Logger.logExit(this, methodName, request);
        // Writing happens after the catch, so a failed lookup still returns the mediator's errors
        // as JSON.
        this.writeJSONMediator(request, response);
    }
    
    /**
     * Checks that the request does not have errors
     * @param request
     * @param response
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String methodName = "validateRequest";
        
        Logger.logEntry(this, methodName, request);
        BaseMediator baseMediator = getMediator(request);
        
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + serverName);       
        // A value that is blank or only whitespace counts as missing.
        if (serverName == null || serverName.trim().length() == 0) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        
        String id = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + id);
        // Both parameters are always checked, so a request missing both gets two errors at once.
        if (id == null || id.trim().length() == 0) {
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }
        
        Logger.logExit(this, methodName, request);
        // Validation passes only if the request's error flag is not set.
        return !getRequestHasErrors(request);           
    }

    protected BaseMediator createMediator(HttpServletRequest request) {
        BaseMediator mediator = new P8GetUserItemPermissionMediator(request, getResources(request), request.getLocale());
        // The mediator is also stored under the request attribute "mediator".
        request.setAttribute("mediator", mediator);
        return mediator;
    }

  	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
  	    // get all arguments
  		String serverName = request.getParameter("repositoryId");
  		// Logs both request parameters at info level for diagnosing a failure; param is ignored.
  		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + serverName);
  		
  		String id = request.getParameter("docid");
  		Logger.logInfo(this, methodName, request, "Request Parameter: docid = " + id);
  	}
}
