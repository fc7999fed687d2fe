/*
 * Removes each item named by the "docid" request parameters from the folder named by
 * "folderDocid", then reports the outcome as JSON through a P8SearchResultsMediator. executeAction
 * handles the request while holding a lock on the shared P8Connection. It calls removeFromFolder
 * once per item and tallies each failure as either a missing object or a real error, then chooses
 * a single success, warning or error message from those tallies. The instance fields folderName
 * and itemName carry names from removeFromFolder back to executeAction for those messages.
 * validateRequest only checks that repositoryId is present, and logFDC dumps the request
 * parameters when setup fails.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Containable;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Removes the selected items from a folder in the repository.
 */
public class P8RemoveFromFolderAction extends P8BaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
	"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
	"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
	"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
	"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
	"US Government Users Restricted Rights Use, duplication or disclosure " +
	"restricted by GSA ADP Schedule Contract with IBM Corporation";
	
    /**
     * Written by executeAction (set to the folder PID) and overwritten by removeFromFolder with
     * the folder's display name when a matching containment is found; read afterwards for the
     * single-item messages.
     */
    String folderName = "";
    /**
     * Set to the item PID before each removal and replaced by the item's Name property once
     * removeFromFolder has fetched the object, so a failure before that fetch reports the PID
     * instead.
     */
    String itemName = "";

    @Override
    public void executeAction(HttpServletRequest request,
        HttpServletResponse response) throws Exception {

        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);

        // get the P8 connection and repository info
        P8Connection connection = getConnection(request);
        Connection ceConnection = connection.getCEConnection();
        ClassDescription classDescription = null;

        // Locks the P8Connection for the whole operation, so concurrent requests sharing the same
        // connection object run one at a time.
        synchronized(connection) {
            try {
                getConfigInfo(request);

                // get the incoming request parameters
                String serverName = request
                    .getParameter("repositoryId");
                Logger.logDebug(this, methodName, request,
                        "serverName = " + serverName);

                searchResultsMediator.setServerName(serverName);

                // Check to see if we have 1 or multiple document ids.
                String[] itemPIDs = request.getParameterValues("docid");
                Logger.logDebug(this, methodName, request,
                        "itemPIDs sent (count=" + itemPIDs.length + ")");
                String folderPID = request.getParameter("folderDocid");
                Logger.logDebug(this, methodName, request,
                        "folderPID = " + folderPID);
                folderName = folderPID;
                String folderClassName = request.getParameter("template_name");
                Logger.logDebug(this, methodName, request,
                        "entityName = " + folderClassName);

                Domain domain = connection.getDomain();
                UpdatingBatch updateBatch = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.REFRESH);

                // get the class description of the folder class
                ObjectStore objectStore = P8Util.getObjectStore(request,
                        connection, null);
                // Looks up the class description named by "template_name" and hands it to the
                // mediator; if this lookup throws, no item is touched and the outer catch reports
                // a general error.
                classDescription = Factory.ClassDescription.fetchInstance(objectStore, folderClassName, null);
                searchResultsMediator.addClassDescription(classDescription);

                // only proceed if a connection was made
                if (ceConnection != null) {
                    // Per-request tallies: errorCount counts only real failures, itemsNotFound
                    // records that at least one item no longer exists, and errorItemNames collects
                    // the names shown for a partial removal.
                    String itemPID = null;
                    int errorCount = 0;
                    boolean itemsNotFound = false;
                    ArrayList<String> errorItemNames = new ArrayList<String>();

                    // Items are processed independently; an exception for one item is caught
                    // inside the loop, so the remaining items are still attempted.
                    for (int iItemCounter = 0; iItemCounter < itemPIDs.length; iItemCounter++) {
                        itemName = itemPID = itemPIDs[iItemCounter];
                        try {
                            removeFromFolder(request, connection, itemPID, folderPID, updateBatch);
                        } catch (Exception removeItemFromFolderException) {
                           	Logger.logError(this, methodName, request, removeItemFromFolderException);
                            if (removeItemFromFolderException instanceof EngineRuntimeException) {
                                // Check to see if we failed because 1 (or more) of the documents
                                // were deleted, otherwise it is a real error.
                            	EngineRuntimeException ex = (EngineRuntimeException)removeItemFromFolderException;
                                // A missing object is not counted as an error. For example, with
                                // three items where one was already deleted, errorCount stays 0
                                // and only the "notFound" warning is reported.
                                if(ex.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
                                    itemsNotFound = true;
                                } else {
                                	errorCount++;
                                	errorItemNames.add(itemName);
                                 }
                            } else {
                            	errorCount++;
                            	errorItemNames.add(itemName);
                            }
                        }
                    }

                    // Was everything successful?
                    if(errorCount == 0) {
                        // The success branches run only when errorCount is 0. Because a missing
                        // item does not raise errorCount, the "notFound" warning also appears only
                        // when no real error happened.
                        if(itemsNotFound) {
                            // 1 or more documents were deleted from the repository
                            searchResultsMediator.addWarning("removeFromFolder.notFound");
                        } else {
                        	if(itemPIDs.length > 1) {
                        		searchResultsMediator.addMessage("removeFromFolder.multi.success");
                        	} else {
                        		searchResultsMediator.addMessage("removeFromFolder.single.success", folderName, itemName);
                        	}
                        }
                    } else {
                    	// For several items, "none" is reported when every item failed and
                    	// "partial" otherwise; a single failed item gets "single.warning". Missing
                    	// items are not in errorCount, so with 3 items where 1 is missing and 2
                    	// fail, the count is 2 and the result is "partial".
                    	if(itemPIDs.length > 1) {
                     		if(errorCount == itemPIDs.length) {
                           		// Handle the case when all selected failed.
                    			searchResultsMediator.addWarning("removeFromFolder.none");
                    		} else {
                    			// It was a partial removal, join the failed document names with <br/> tags.
	                       		String docNames = "";
	                       		// After the loop this counter equals errorItemNames.size(), which
	                       		// matches errorCount because both grow together. For example,
	                       		// failed names A and B give docNames "A<br/>B" and the count "2".
	                       		Integer errorItemCounter = 0;
	                       		for(; errorItemCounter < errorItemNames.size(); errorItemCounter++) {
	                           		if(errorItemCounter > 0) {
	                           			docNames += "<br/>";
	                           		}
	                           		docNames += errorItemNames.get(errorItemCounter);
	                       		}
	
	                       		// Note: errorItemCounter has the size, it feels strange to use it here...
	                       		searchResultsMediator.addWarning("removeFromFolder.partial", errorItemCounter.toString(), docNames);
                    		}
                    	} else {
                    		searchResultsMediator.addWarning("removeFromFolder.single.warning", folderName, itemName);
                    	}
                    }
                }
            } catch (Exception e) {
                // Catches failures outside the per-item loop, such as getting the object store or
                // fetching the class description; it logs the request parameters and adds one
                // general error carrying the exception message.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                searchResultsMediator.addError("error.exception.general",
                    e.getMessage());
            }
        }

        // Runs after the lock is released, on success and on failure, so the client always gets
        // the mediator's messages.
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

	/**
	 * Finds every containment relationship of the item whose tail folder ID matches the requested
	 * folder and deletes each one, saving it immediately. If none match, nothing is deleted and no
	 * exception is raised, so the caller counts the item as a success.
	 */
	private void removeFromFolder(HttpServletRequest request,
			P8Connection connection, String itemPID, String folderPID,
			UpdatingBatch updateBatch) throws Exception {
		final String methodName = "removeFromFolder";
		Logger.logEntry(this, methodName, request);

        // get the id of the folder to remove the item from
        Logger.logDebug(this, methodName, request, "folder was selected and the pid = " + folderPID);
        // The folder's object ID is taken from the PID so it can be compared with each container's
        // ID string.
        String folderId = P8Util.getObjectIdentity(folderPID);

		Logger.logDebug(this, methodName, request, "itemPID = " + itemPID);
		// Get the item passed in as part of the request.
		Containable item = (Containable) P8Util.getPersistableObject(request, connection, itemPID);
		// Overwrites the shared itemName so that messages show the item's name rather than its
		// PID.
		itemName = (String)item.get_Name();
		
		// Obtain list of ReferentialContainmentRelationship objects
		ReferentialContainmentRelationshipSet containers = (ReferentialContainmentRelationshipSet)item.get_Containers();
		// Now view the contents of the referential containment relationship collection
		Iterator iterator = containers.iterator();
		// Every relationship is checked, so an item filed more than once in the same folder loses
		// all of those filings.
		while (iterator.hasNext())
		{
			ReferentialContainmentRelationship rcr =
				(ReferentialContainmentRelationship) iterator.next();
			Folder container = (Folder) rcr.get_Tail();
			String tailId = container.get_Id().toString();

			// The comparison ignores case, so an ID from the PID still matches the container's ID
			// string if their letter case differs.
			if(tailId.equalsIgnoreCase(folderId)) {
				// We have a match for the folder, so update this entry to lose the ref
				folderName = (String) container.get_FolderName();
				// Remove, save and continue... may be more than one.
				rcr.delete();
				// Each delete is saved on its own with no refresh, so deletions already saved stay
				// in place if a later save in the same loop throws.
				rcr.save(RefreshMode.NO_REFRESH);
			}
		}

		Logger.logExit(this, methodName, request);
	}

    /**
     * Only repositoryId is checked here; a null, empty or whitespace-only value adds an error and
     * marks the request as failed.
     */
    @Override
    protected boolean validateRequest( HttpServletRequest request,
        HttpServletResponse response)
    {
        final String methodName = "validateRequest";

        Logger.logEntry(this, methodName, request);

        BaseMediator baseMediator = getMediator(request);

        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);

        // validate the incoming parameters
        if( serverName == null || serverName.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);

        return !getRequestHasErrors(request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        P8Connection connection = getConnection(request);

        /* create and return the mediator */
        BaseMediator baseMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);

        // The mediator is also stored under the "mediator" request attribute.
        request.setAttribute("mediator", baseMediator);

        return baseMediator;
    }

    /**
     * Logs the request parameters. A missing "docid" or "folderDocid" array is replaced by an
     * empty one, so its count logs as 0, and each PID is followed by a newline in a single debug
     * entry.
     */
    @Override
    protected void logFDC(HttpServletRequest request,
        HttpServletResponse response, Object param, String methodName)
    {
        // log the incoming parameters
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = "
                + serverName);

        String entityName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "entityName = "
                + entityName);

        // log the itemPIDs in 1 line (easier to read)
        String[] itemPIDs = request.getParameterValues("docid");
        if (itemPIDs == null) {
            itemPIDs = new String[0];
        }
        Logger.logDebug(this, methodName, request,
                "itemPIDs sent (count=" + itemPIDs.length + ")");
        String pidList = "";
        for( int iPIDCounter = 0; iPIDCounter < itemPIDs.length; iPIDCounter++ ) {
            pidList += itemPIDs[iPIDCounter] + "\n";
        }
        Logger.logDebug(this, methodName, request, pidList);

        // log the folderPIDs in 1 line (easier to read)
        String[] folderPIDs = request.getParameterValues("folderDocid");
        if (folderPIDs == null) {
            folderPIDs = new String[0];
        }
        Logger.logDebug(this, methodName, request,
                "folderPIDs sent (count=" + folderPIDs.length + ")");
        pidList = "";
        for( int iPIDCounter = 0; iPIDCounter < folderPIDs.length; iPIDCounter++ ) {
            pidList += folderPIDs[iPIDCounter] + "\n";
        }
        Logger.logDebug(this, methodName, request, pidList);
    }
}
