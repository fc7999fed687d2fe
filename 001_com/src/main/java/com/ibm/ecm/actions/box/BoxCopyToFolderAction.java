/*
 * Copies Box items into Box folders, attempting every item against every folder and reporting
 * partial results. validateRequest rejects requests missing the repository, item or folder IDs.
 * executeAction decodes each ID with BoxUtil, chooses a folder, web link or file copy by the
 * item's type, and catches each copy failure separately so the remaining copies still run.
 * Failures add a warning and raise a counter that, together with the item and folder counts, picks
 * the summary message. An error outside the individual copies ends the loop and adds a
 * copyToFolder.none error.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Copies one or more Box items (files, folders or web links) to one or more
 * Box folders.
 * </p>
 * <p>
 * The request parameters are {@code repositoryId}, the repository in which the
 * copy is performed, {@code itemIds}, the IDs of the items to copy, and
 * {@code folderDocid}, the IDs of the folders to which the items are copied.
 * </p>
 */
public class BoxCopyToFolderAction extends BoxBaseAction {
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Example DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corporation";

    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        BoxSearchResultsMediator mediator = (BoxSearchResultsMediator) getMediator(request);		
        
        final String serverName = request.getParameter("repositoryId");
	    final String[] itemIds = request.getParameterValues("itemIds");
        Logger.logDebug(this, methodName, request, "itemPIDs sent (count=" + itemIds.length + ")");
	    final String[] folderIds = request.getParameterValues("folderDocid");
        Logger.logDebug(this, methodName, request, "folderPIDs sent (count=" + folderIds.length + ")");
		mediator.setServerName(serverName);
		
		try {
			// Inside the try so a failure getting the connection is reported through the catch
			// below.
			BoxConnection connection = getConnection(request);
			

			// Counts failed copies across all folder and item pairs; it drives the message choice
			// after the loops.
			int errorCount = 0;
            // Folders form the outer loop, so with items A, B and folders X, Y the order is A to
            // X, B to X, A to Y, B to Y.
            for (String folderId : folderIds) {
            	folderId = BoxUtil.getObjectIdentity(folderId);
				BoxFolder folder = new BoxFolder(connection.getConnection(), folderId);
	            for (String objectId : itemIds) {
	            	String itemId = null;
	            	String type = null;
	            	Logger.logDebug(this, methodName, request, "ICN ID = " + objectId);
	        		// getObjectIdentity and getObjectType both decode the same ID string, giving
	        		// the Box ID and the item's class.
	        		itemId = BoxUtil.getObjectIdentity(objectId);  
	            	type = BoxUtil.getObjectType(objectId);
	            	Logger.logDebug(this, methodName, request, "type = " + type);
	            	Logger.logDebug(this, methodName, request, "itemId = " + itemId);
			    	if (type != null && type.equals(BoxClass.folder.toString())) {
						BoxFolder folderObj = new BoxFolder(connection.getConnection(), itemId);
			            // Each copy has its own catch, so one failure adds a warning and the loop
			            // goes on to the next item.
			            try {
			            	folderObj.copy(folder);
			            } catch (Exception copytoFolderException) {
			            	errorCount++;
			            	Logger.logError(this, methodName, request, copytoFolderException);
			            	mediator.addWarning("copyToFolder.warning");
			            }
	    			} else if (type != null && type.equals(BoxClass.web_link.toString())) {
	    				BoxWebLink webLink = new BoxWebLink(connection.getConnection(), itemId);
	    				try {
			            	webLink.copy(folder);
			            } catch (Exception copytoFolderException) {
			            	errorCount++;
			            	Logger.logError(this, methodName, request, copytoFolderException);
			            	mediator.addWarning("copyToFolder.warning");
			            }
	    			} else { //file
	    				BoxFile file = new BoxFile(connection.getConnection(), itemId);
			            try {
			            	file.copy(folder);
			            } catch (Exception copytoFolderException) {
			            	errorCount++;
			            	Logger.logError(this, methodName, request, copytoFolderException);
			            	mediator.addWarning("copyToFolder.warning");
			            }
	    			}
	            }
            }
            
            // With no failures, the key follows the counts; for example, 1 item and 2 folders
            // gives singleitem.multifolder. Some failures select some.added; when every copy
            // failed, no success message is added.
            String messageKey = null;
            if (errorCount == 0) {
	            if (itemIds.length == 1 && folderIds.length == 1) {
            		messageKey = "copyToFolder.success.singleitem.singlefolder";
				} else if (itemIds.length > 1 && folderIds.length == 1) {
            		messageKey = "copyToFolder.success.multiitem.singlefolder";
				} else if (itemIds.length == 1 && folderIds.length > 1) {
            		messageKey = "copyToFolder.success.singleitem.multifolder";
				} else if (itemIds.length > 1 && folderIds.length > 1) {
            		messageKey = "copyToFolder.success.multiitem.multifolder";
				}
            } else if (errorCount < itemIds.length * folderIds.length) {
            	messageKey = "copyToFolder.success.some.added";
            }
			
			if (messageKey != null) {
				mediator.addMessage(messageKey);
			}
        	
    	} catch (Exception e) {
            // Reached only for failures outside the per-copy catches, such as getting the
            // connection; a lost connection skips both logging and the error message.
            if (!BoxUtil.isConnectionLost(e, mediator)) {
                  logFDC(request, response, null, methodName);
                  if (e instanceof BoxAPIException) {
                 	 getErrorJSON(request, methodName, (BoxAPIException)e);
                  }
                  // The exception message is passed as the error's argument.
                  mediator.addError("copyToFolder.none", e.getMessage());            
            }
        }

        // The JSON string is built only when debug logging is on, so serializing the mediator is
        // skipped otherwise.
        if (Logger.isDebugLogged()) {
        	String jsonString = mediator.toJSONString();
            Logger.logDebug(this, methodName, request, "JSON response: " + jsonString);				
        }
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    /**
     * Uses getMediator rather than creating one; each missing or empty parameter adds its own
     * error, and the method returns false when any error flag is set for the request.
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String serverName = request.getParameter("repositoryId");	    
	    final String[] itemIds = request.getParameterValues("itemIds");
   	    final String[] folderIds = request.getParameterValues("folderDocid");
        BaseMediator baseMediator = getMediator(request);
	    Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);

        if (!validateParam(serverName)) {
        	baseMediator.addError("error.parm.null", "repositoryId");
        	setRequestHasErrors(request, true);
        }

        Logger.logDebug(this, "validateRequest", request, "itemIDs="+itemIds);
        if ((itemIds == null) || (itemIds.length == 0)) {
        	baseMediator.addError("error.parm.null", "itemIds");
        	setRequestHasErrors(request, true);
        }	    

        Logger.logDebug(this, "validateRequest", request, "folderIDs="+folderIds);
        if ((folderIds == null) || (folderIds.length == 0)) {
        	baseMediator.addError("error.parm.null", "folderDocid");
        	setRequestHasErrors(request, true);
        }	    
        return !getRequestHasErrors(request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
    	// Same mediator type as the check-in action, built from the request's connection,
    	// resources and locale.
    	BoxConnection connection = getConnection(request);
    	BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(request, getResources(request), request.getLocale(), connection);
        return mediator;
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
            String methodName) {
        // Logs the server name at info level and the item and folder counts at debug level; the
        // param argument is not used.
        final String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
	    final String[] itemIds = request.getParameterValues("itemIds");
        Logger.logDebug(this, methodName, request, "itemPIDs sent (count=" + itemIds.length + ")");
	    final String[] folderIds = request.getParameterValues("folderDocid");
        Logger.logDebug(this, methodName, request, "folderPIDs sent (count=" + folderIds.length + ")");

    }
}
