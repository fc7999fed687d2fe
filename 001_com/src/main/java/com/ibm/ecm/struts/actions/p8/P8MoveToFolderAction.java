/*
 * Moves one or more items from a source folder into a target folder in a repository. executeAction
 * reads the request parameters and resolves both folders once. Holding a lock on the P8Connection,
 * it calls moveToFolder for each docid in request order. A failure on one item becomes a warning
 * and the loop goes on to the next item, while a failure before the loop becomes a single general
 * error. moveToFolder moves subfolders directly; any other item gets optional permission and
 * security changes, is filed into the target folder, and is then unfiled from the source folder.
 * Results are collected in a P8SearchResultsMediator and written as JSON; validateRequest only
 * requires a non-blank repositoryId.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Containable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.AccessPermission;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;

import java.text.MessageFormat;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8MoveToFolderAction extends P8BaseAction {
    
    @Override
    public void executeAction (HttpServletRequest request, HttpServletResponse response)
                    throws Exception {        
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator(request);
        
        P8Connection p8Conn = getConnection(request);
        Connection conn = p8Conn.getCEConnection();
        
        // The lock is held for the whole batch, so other requests that lock the same connection
        // object wait until every item has been processed.
        synchronized (p8Conn) {
        
            try {
                getConfigInfo(request);
                
                String serverName = request.getParameter("repositoryId");
                Logger.logDebug(this, methodName, request, "serverName = " + serverName);
                searchResultsMediator.setServerName(serverName);
                
                // Each docid value is one item to move, and items are handled in the order they
                // appear in the request.
                String items[] = request.getParameterValues("docid");
                Logger.logDebug(this, methodName, request, "itemPIDs sent (count=" + items.length + ")");  /* Future:  Safe to log? */
    
                String folderDocID = request.getParameter("folderDocid");
                Logger.logDebug(this, methodName, request, "folderPID = " + folderDocID);      
                String newFolderDocID = request.getParameter("newFolderDocid");
                Logger.logDebug(this, methodName, request, "newFolderPID = " + newFolderDocID);
                
                String newFolderIsTeamspaceFolderStr = request.getParameter("newFolderIsTeamspaceFolder");
                Logger.logDebug(this, methodName, request, "newFolderIsTeamspaceFolder = " + newFolderIsTeamspaceFolderStr);
                
                // retrieve current permissions and security inherit flag from request.  
                String permissionsStr = request.getParameter("permissions");
                Logger.logDebug(this, methodName, request, "permissionsJson = " + permissionsStr);
                String inheritSecurityStr = request.getParameter("inheritSecurity");
                Logger.logDebug(this, methodName, request, "inheritSecurity = " + inheritSecurityStr);


                // Three states: null when the parameter is absent or empty, otherwise the result
                // of Boolean parsing, where only "true" in any case gives true. For example, "yes"
                // gives false. Null leaves SecurityFolder alone, while false clears it in
                // moveToFolder.
                Boolean inheritSecurity = (inheritSecurityStr == null || inheritSecurityStr.isEmpty()) ? null : new Boolean(new Boolean(inheritSecurityStr).booleanValue());
                // An absent parameter is treated as false.
                boolean newFolderIsTeamspaceFolder = (newFolderIsTeamspaceFolderStr != null) ? (new Boolean(newFolderIsTeamspaceFolderStr).booleanValue()) : false;
                
                Domain objectStoreDomain = p8Conn.getDomain();
                UpdatingBatch updatingBatch = UpdatingBatch.createUpdatingBatchInstance(objectStoreDomain, RefreshMode.REFRESH); 

                
                // With no underlying connection the loop is skipped, and only the repository name
                // is set on the mediator.
                if (conn != null) {
    
                    IndependentlyPersistableObject item = null;
                    String itemPID = null;
                    String itemName = "";
                    JSONArray permissions;
                    int numFailures = 0;
                    // Both folders are fetched before any item is moved. If either lookup throws,
                    // the outer catch reports one general error and no item is moved.
                    Folder folder = P8Util.getFolder(request, p8Conn, folderDocID);
                    Folder newFolder = P8Util.getFolder(request, p8Conn, newFolderDocID);
                    String newFolderName = newFolder.get_FolderName();
                     if (permissionsStr != null) {
                        // The permissions JSON is parsed once and the same array is applied to
                        // every item. A non-array payload fails the cast and goes to the outer
                        // catch.
                        permissions = (JSONArray)JSON.parse(permissionsStr);
                    } else permissions = null;

                    for (int i = 0; i < items.length; i++) {
                        
                        itemPID = items[i];
                        // The item id serves as the display name until the real name is read, so
                        // warnings still name the item when the fetch fails or the item is not
                        // Containable.
                        itemName = itemPID;
            
                        try {
                            Logger.logDebug(this, methodName, request, "itemPID = " + itemPID);
                            item = P8Util.getPersistableObject(request, p8Conn, itemPID);
                            if ( item instanceof Containable )
                                itemName = ((Containable)item).get_Name();
                                
                            moveToFolder(request, p8Conn, item, folder, newFolder, updatingBatch, inheritSecurity,  permissions,  newFolderIsTeamspaceFolder);
                            searchResultsMediator.addMessage("moveItems.success", newFolderName, itemName);
                        } catch (EngineRuntimeException e) {
                            numFailures++;
                            
                            Logger.logError(this, methodName, request, e);
                            ExceptionCode code = e.getExceptionCode();
    
                            // E_NOT_UNIQUE gets the name-collision warning, E_BAD_VALUE gets the
                            // move-into-child warning naming both item and target, and any other
                            // engine code gets the generic move warning.
                            if (code == ExceptionCode.E_NOT_UNIQUE) {
                                searchResultsMediator.addWarning("moveItemNameCollision.warning");
                            } else if (code == ExceptionCode.E_BAD_VALUE) {
                                searchResultsMediator.addWarning("moveIntoChildCollision.warning", itemName, newFolderName);
                            } else {
                                searchResultsMediator.addWarning("moveItems.warning", newFolderName, itemName);
                            }
                            
                        } catch (Exception e) {
                            numFailures++;
                           
                            Logger.logError(this, methodName, request, e);
                            // Non-engine exceptions get the generic warning, and the loop
                            // continues with the next item.
                            searchResultsMediator.addWarning("moveItems.warning", newFolderName, itemName);
                        }
                    }
                } // end if(conn != null) 
                
            } catch (Exception e) {

                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                
                searchResultsMediator.addError("error.exception.general", e.getMessage());
            }
        }

        // Written after the lock is released, and also after the outer catch, so errors and
        // per-item warnings reach the client.
        writeJSONMediator(request, response);        
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Applies one item's move. Subfolders are moved by reparenting. Any other item has client
     * permissions appended and SecurityFolder cleared when inheritSecurity is false. It is then
     * filed into newFolder, and every containment whose tail is the source folder is deleted.
     * Exceptions propagate to the caller's per-item catch.
     */
    private void moveToFolder(
            HttpServletRequest request, P8Connection p8Conn, IndependentlyPersistableObject item,
            Folder folder, Folder newFolder, UpdatingBatch updatingBatch, Boolean inheritSecurity, JSONArray permissionsJsonArray, boolean newFolderIsTeamspaceFolder) throws Exception {
        String methodName = "moveToFolder";
        
        Logger.logEntry(this, methodName, request);
        
        AccessPermissionList permissions = null;
        
        // Folders are reparented with move and saved. The permission, security and unfiling steps
        // below do not run for them, and the source folder argument is not used.
        if (item instanceof Folder) {
            ((Folder) item).move(newFolder);
            item.save(RefreshMode.NO_REFRESH);
           } else {    // item not a Folder object.
            
            // Security parentage is defined only when the client sent an explicit true; null and
            // false both leave the default.
            DefineSecurityParentage inheritSecurityOption = 
                        DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE;
            // turn Inherit Security on only if the flag is set from the client.
            if (inheritSecurity != null && inheritSecurity.booleanValue() ) 
                  inheritSecurityOption = DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE; 
                  
         // The last argument tells the conversion whether the item is a Document.
         if (permissionsJsonArray != null) {            
               // create a list of permissions from the JSON payload available from client
               permissions = getPermissionsFromJSON(permissionsJsonArray, p8Conn.getCEConnection(), request, (item instanceof Document) );
             }
         // The client permissions are appended to the item's existing list rather than replacing
         // it. The save uses REFRESH so the object reflects the server state before the later
         // saves.
         if (permissions != null) {
            // We have permissions to apply to the item.  Add them to the current permissions of the object.
            
            AccessPermissionList currentPermList = ((Containable) item).get_Permissions();             
            Iterator<?> permissionsIter = permissions.iterator();            
            
            while (permissionsIter.hasNext()) {                
                AccessPermission ap = (AccessPermission) permissionsIter.next();                
                currentPermList.add(ap);                
            }             
            ((Containable) item).set_Permissions(currentPermList);             
            item.save(RefreshMode.REFRESH);
        }
            // set the "turn on/off" permissions to match page.   Must match inheritSecurity flag. 
            if (inheritSecurity != null && ! inheritSecurity.booleanValue() ) {
                  // clear any "turned on" security from another folder.
                   Properties props = item.getProperties();                   
                   Object tmpInheritObj = props.getObjectValue("SecurityFolder");                    
                   // Saves only when a value was actually set, which avoids an extra save when
                   // nothing changes.
                   if (tmpInheritObj !=  null) {
                       props.putObjectValue("SecurityFolder", null);                    
                       item.save(RefreshMode.NO_REFRESH);
                   }
            }
        
        
           // Add the item to the new folder.   
            ReferentialContainmentRelationship rcr = newFolder.file (item, AutoUniqueName.AUTO_UNIQUE, null, inheritSecurityOption );                     
            rcr.save(RefreshMode.NO_REFRESH); 
              

            // The containers include the relationship just created in the target. Only
            // relationships whose tail id matches the source folder are deleted; containments in
            // other folders are kept. If the item is filed in the source folder more than once,
            // each of those relationships is removed.
            ReferentialContainmentRelationshipSet containmentSet = ((Containable)item).get_Containers();
            String folderPID = folder.get_Id().toString();
            Iterator i = containmentSet.iterator();
            
            while (i.hasNext()) {
                
                ReferentialContainmentRelationship containment = (ReferentialContainmentRelationship)i.next();
                // ContainmentName and Tail are fetched explicitly before use, and the tail
                // folder's Id is fetched in a second request.
                PropertyFilter pf = new PropertyFilter();
                pf.addIncludeProperty(1, null, null, "ContainmentName", null);
                pf.addIncludeProperty(1, null, null, "Tail", null);
                containment.fetchProperties(pf);
                String currentContainmentName = containment.get_ContainmentName();
                Folder container = (Folder)containment.get_Tail();
                
                pf = new PropertyFilter();
                pf.addIncludeProperty(1, null, null, "Id", null);
                container.fetchProperties(pf);
                String containerPID = container.get_Id().toString();
                
                // Ids are compared as strings ignoring case, so the same id in a different letter
                // case still matches the source folder.
                if (containerPID.equalsIgnoreCase(folderPID)) {
                    Logger.logDebug(this, methodName, request, 
                                      MessageFormat.format("Unfile {0} from folder {1}", currentContainmentName, folderPID));
                    // delete marks the relationship for removal, and the following save commits
                    // it.
                    containment.delete();
                    containment.save(RefreshMode.NO_REFRESH);
                }
            }
        }
    
        Logger.logExit(this, methodName, request);
    }
    
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
         
        String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);
        
        getResources(request);
        BaseMediator mediator = getMediator(request);
        
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
        // A value of only spaces is rejected like a missing one. The error is recorded on the
        // mediator and the request is flagged.
        if(serverName == null || serverName.trim().length() < 1) {
            mediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        
        Logger.logExit(this, methodName, request);
        
        // Returns false when this check or any earlier step has flagged errors on the request.
        return !getRequestHasErrors(request);
    }
    
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        
        P8Connection p8Conn = getConnection(request);
        
        // The connection is passed into the mediator along with the resources and the request
        // locale.
        P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request,
                getResources(request),
                request.getLocale(),
                p8Conn);
        request.setAttribute("mediator", searchResultsMediator);
        return searchResultsMediator;
    }
    
    @Override
    protected void logFDC(
            HttpServletRequest request, HttpServletResponse response,
            Object param, String methodName) {
        
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
        
        String entityName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "entityName = " + entityName);
        
        String items[] = request.getParameterValues("docid");
        // A missing docid parameter is logged as a count of zero instead of failing here.
        if (items == null) items = new String[0];
        Logger.logDebug(this, methodName, request, "itemPIDs sent (count=" + items.length + ")");  /* Future:  Safe to log? */
        String s = "";
        for (int i = 0; i < items.length; i++) {
            s += items[i] + "\n";
        }
        Logger.logDebug(this, methodName, request, s);
        
        String folders[] = request.getParameterValues("docid");
        if (folders == null) folders = new String[0];
        Logger.logDebug(this, methodName, request, "folderPIDs sent (count=" + folders.length + ")");  /* Future:  Safe to log? */
        s = "";
        for (int i = 0; i < items.length; i++) {
            s += folders[i] + "\n";
        }
        Logger.logDebug(this, methodName, request, s);
    }
}
