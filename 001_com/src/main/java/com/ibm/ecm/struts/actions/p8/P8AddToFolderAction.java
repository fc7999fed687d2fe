package com.ibm.ecm.struts.actions.p8;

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
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.Versionable;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Add To Folder Action
 * 
 * Files each of the specified items into each of the specified folders.
 * For every item the folders it is already filed in are looked up first;
 * if the item is already in a target folder nothing happens, otherwise
 * the containment is created.
 */
public class P8AddToFolderAction extends P8BaseAction {

    /**
    * Files the requested items into the requested folders and reports
    * the result through the search results mediator.
    * 
    * @param request
    * @param response
    * @throws Exception
    */
    public void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // The cast assumes the mediator for this action is the P8SearchResultsMediator that
        // createMediator builds.
        P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);
        P8Connection connection = getConnection(request);
        Connection ceConnection = connection.getCEConnection();
        
        // Hashmap to keep track of the folders each already checked item is filed in
        HashMap<String, List<String>> foldersFiledIn = new HashMap<String, List<String>>();

        // synchronize on the connection
        synchronized (connection) {

            // Everything in this try runs while holding the P8Connection's monitor, so concurrent
            // requests that share one connection are serialized.
            try {                
                getConfigInfo(request);

                // get repositoryId
                String serverName = request.getParameter("repositoryId");
                Logger.logDebug(this, methodName, request, "serverName = "
                        + serverName);
                searchResultsMediator.setServerName(serverName);

                // get the pid(s) of the item(s) the user wants to add
                String[] itemPIDs = request.getParameterValues("docid");
                // When no docid parameter is sent, getParameterValues returns null and reading its
                // length throws; the general catch below then reports error.exception.general.
                Logger.logDebug(this, methodName, request,
                        "itemPIDs sent (count=" + itemPIDs.length + ")");

                // get the pid(s) of the folder(s) the user wants to add
                String[] folderPIDs = request.getParameterValues("folderDocid");
                Logger.logDebug(this, methodName, request,
                        "folderPIDs sent (count=" + folderPIDs.length + ")");
                
                String folderName = request.getParameter("template_name");
                Logger.logDebug(this, methodName, request, "entityName = "
                        + folderName);

                // Create updating batch for bulk updates.
                Domain domain = connection.getDomain();
                
                UpdatingBatch updateBatch = UpdatingBatch
                        .createUpdatingBatchInstance(domain,
                                RefreshMode.REFRESH);
                
                if (ceConnection != null) {

                    // Folder PID(s)
                    String folderPID = null;
                    String itemPID = null;
                    
                    // Counts failed filings across every folder/item pair; any non-zero value
                    // selects the partial-success message below.
                    int errorCount = 0;

                    // Loop through the Folders
                    for (int iFolderCounter = 0; iFolderCounter < folderPIDs.length; iFolderCounter++) {
                        // Folders form the outer loop, so each item is visited once per target
                        // folder.
                        folderPID = folderPIDs[iFolderCounter];
                        
                        for (int iItemCounter = 0; iItemCounter < itemPIDs.length; iItemCounter++) {
                            itemPID = itemPIDs[iItemCounter];

                            // from the pid get the object to be filed
                            P8DocID p8DocID = new P8DocID(itemPID);
                            // The item is fetched again for every folder; only the list of folders
                            // it is already filed in is cached.
                            IndependentlyPersistableObject item = P8Util.getPersistableObject(request, connection,
                                    p8DocID.getObjectID());
                            
                            // check if we've already retrieved what folders each item was already in
                            if (!foldersFiledIn.containsKey(itemPID)) {
                                // not already done
                                List<String> retrievedFoldersFiledIn = retrieveFoldersFiledIn(request, connection, item);
                                // Keyed by the raw docid string, so the containers query runs once
                                // per item however many folders are targeted, and repeated docids
                                // share one entry.
                                foldersFiledIn.put(itemPID, retrievedFoldersFiledIn);
                            }

                            // get the pids of the folders the item is already in
                            List<String> folders = foldersFiledIn.get(itemPID);
                            
                            // if item not already in folder, add it
                            if (null == folders || (!folders.contains(folderPID))) {
                            
                                // not already in the folder filed
                                try {
                                    // The membership test is an exact string match, so the
                                    // request's folder PID must have the same form that
                                    // P8Util.getDocId produces in retrieveFoldersFiledIn.
                                    addItemToFolder(request, connection, item, folderPID, updateBatch);
                                } catch (Exception addtoFolderException) {
                                    // A failure on one pair does not stop the loops; the remaining
                                    // pairs are still tried and one warning is added per failure.
                                    errorCount++;
                                    Logger.logError(this, methodName, request,
                                            addtoFolderException);
                                    searchResultsMediator.addWarning("addToFolder.warning");
                                }
                            }
                            
                        }
                    }

                    Logger.logDebug(this, methodName, request,
                            "Doing updates via UpdatingBatch");
                    String messageKey = null;
                    
                    if (errorCount == 0) {
                        // The key depends on how many items and folders were requested, not how
                        // many were filed; pairs skipped because the item was already in the
                        // folder still count as success.
                        if (itemPIDs.length == 1 && folderPIDs.length == 1) {
                            messageKey = "addToFolder.success.singleitem.singlefolder";
                        } else if (itemPIDs.length > 1 && folderPIDs.length == 1) {
                            messageKey = "addToFolder.success.multiitem.singlefolder";
                        } else if (itemPIDs.length == 1 && folderPIDs.length > 1) {
                            messageKey = "addToFolder.success.singleitem.multifolder";
                        } else if (itemPIDs.length > 1 && folderPIDs.length > 1) {
                            messageKey = "addToFolder.success.multiitem.multifolder";
                        }
                    } else {
                        // Any failure at all selects this key, whatever the number of successful
                        // filings.
                        messageKey = "addToFolder.success.some.added";
                    }
                    
                    // Only reached when a CE connection exists; otherwise no message is added and
                    // the response carries only what the mediator already holds.
                    searchResultsMediator.addMessage(messageKey);
                }
            } catch (AlreadyInFolderException aife) {
                // message already in bundle, just use it
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, aife);
                searchResultsMediator.addError(aife.getMessage());
            } catch (Exception e) {
                // logFDC runs first so the request parameters are captured next to the error.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                searchResultsMediator.addError("error.exception.general",
                        e.getMessage());
            }
        }
        
        // Runs after the connection lock is released and on every path, including after a caught
        // error.
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Returns the PIDs of the folders holding the best-matched version of the item, one entry per
     * folder.
     */
    private List<String> retrieveFoldersFiledIn(HttpServletRequest request, P8Connection connection, 
                           IndependentlyPersistableObject ipo) throws Exception{
        String methodName = "retrieveFoldersFiledIn";      
        Logger.logEntry(this, methodName, request);

        // The cast assumes every filed object is Containable; anything else throws
        // ClassCastException.
        Containable item = (Containable) ipo;

        if (item instanceof Versionable) {
            Versionable versionableItem = (Versionable) item;

            // This object is versionable
            // The following logic tries to come up with the best matched version.
            // 1. Released
            // 2. Current
            // 3. Reserved
            if (versionableItem instanceof Document) {
                // Only a Document has a released version, so other versionable objects start the
                // search at the current version.
                item = (Containable) ((Document) versionableItem)
                        .get_ReleasedVersion();
            } else {
                item = null;
            }

            if (item == null) {
                item = (Containable) versionableItem.get_CurrentVersion();
            }

            if (item == null) {
                // If released, current and reservation are all null, item stays null and
                // get_Containers below throws.
                item = (Containable) versionableItem.get_Reservation();
            }
        }
       
        // The containers are those of the chosen version, which may differ from the object that
        // was passed in.
        ReferentialContainmentRelationshipSet containers = item.get_Containers();      
        
        HashMap<String, String> folders = new HashMap<String, String>();
        
        // Given an RCR Set, iterate over the relationships to get the containing folders
        Iterator<?> it = containers.iterator();
        while(it.hasNext()) {

            ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship)it.next();
            
            // The tail of a containment relationship is the containing folder; the cast assumes it
            // is a Folder.
            Folder fld = (Folder) rcr.get_Tail();
            
            ObjectReference objRef = fld.getObjectReference();
            String folderPID = P8Util.getDocId(objRef);
            
            // Keyed by folder id so a folder holding the item under more than one containment name
            // appears only once.
            folders.put(fld.get_Id().toString(), folderPID);
        }
         
        Logger.logExit(this, methodName, request);
        // Order follows the HashMap and is unspecified.
        return new ArrayList<String>(folders.values());
    }

    /**
    * Add the Persistable Object (item) to the folder 
    * 
    * @param request
    * @param connection 
    * @param ipo
    * @param folderPID
    * @param updateBatch
    * @throws Exception
    *             Exception
    */
    private void addItemToFolder(HttpServletRequest request,
            P8Connection connection, IndependentlyPersistableObject ipo, String folderPID, UpdatingBatch updateBatch)
            throws Exception {

        String methodName = "addItemToFolder";
        Logger.logEntry(this, methodName, request);

        short data_id = 0;

        // Get the Desired Folder
        Logger.logDebug(this, methodName, request, "folder was selected and the pid = "+folderPID);
        // The folder is fetched on every call, once per folder/item pair.
        Folder folder = P8Util
                .getFolder(request, connection, folderPID);
        
        IndependentlyPersistableObject item = ipo;
        
        // AUTO_UNIQUE makes the containment name unique instead of failing on a name clash, and
        // the folder is not made the item's security parent.
        ReferentialContainmentRelationship rcr = folder.file(item,
                AutoUniqueName.AUTO_UNIQUE, null,
                DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);

        // Saved at once, so each filing commits on its own and a later failure does not undo
        // earlier ones.
        rcr.save(RefreshMode.NO_REFRESH);
                    
        Logger.logExit(this, methodName, request);
    }

    /*
     * (non-Javadoc)
     * 
     * @seecom.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.
     * http .HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response) {
        String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        getResources(request);

        BaseMediator baseMediator = getMediator(request);

        // validate repositoryId
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: server = " + serverName);
        // A blank or whitespace-only repositoryId counts as missing.
        if (serverName == null || serverName.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);

        // Also returns false if earlier processing already flagged errors on this request.
        return !getRequestHasErrors(request);
    }

    /*
     * (non-Javadoc)
     * 
     * @seecom.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.
     * http .HttpServletRequest)
     */
    protected BaseMediator createMediator(HttpServletRequest request) {

        P8Connection connection = getConnection(request);

        P8SearchResultsMediator baseMediator = new P8SearchResultsMediator(
                request, getResources(request), request.getLocale(), connection);
        // Stored under "mediator" so later code reading that request attribute gets this same
        // instance.
        request.setAttribute("mediator", baseMediator);

        return baseMediator;
    }

    /*
     * (non-Javadoc)
     * 
     * @seecom.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.
     * HttpServletRequest)
     */
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object param, String methodName) {

        // Capture request parms that are specific to this action
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);

        String entityName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "entityName = " + entityName);

        // get the pid(s) of the item(s) the user wants to add
        String[] itemPIDs = request.getParameterValues("docid");
        if (itemPIDs == null) {
            itemPIDs = new String[0];
        }
        Logger.logDebug(this, methodName, request,
                "itemPIDs sent (count=" + itemPIDs.length + ")");

        String pidList = "";
        // One PID per line.
        for (int iPIDCounter = 0; iPIDCounter < itemPIDs.length; iPIDCounter++) {
            pidList += itemPIDs[iPIDCounter] + "\n";
        }
        Logger.logDebug(this, methodName, request, pidList);

        // get the pid(s) of the folder(s) the user wants to add
        String[] folderPIDs = request.getParameterValues("folderDocid");
        // folderDocid may be absent; its list is then not logged.
        if (folderPIDs != null) {
            Logger.logDebug(this, methodName, request,
                    "folderPIDs sent (count=" + folderPIDs.length + ")");

            pidList = "";
            for (int iPIDCounter = 0; iPIDCounter < folderPIDs.length; iPIDCounter++) {
                pidList += folderPIDs[iPIDCounter] + "\n";
            }
            Logger.logDebug(this, methodName, request, pidList);
        }
    }
    
    /**
     * The message is used directly as a resource key when caught in executeAction.
     */
    protected class AlreadyInFolderException extends Exception
    {
        static final long serialVersionUID = 1;

        public AlreadyInFolderException(String messageReference)
        {
            super(messageReference);
        }
        
    }
}
