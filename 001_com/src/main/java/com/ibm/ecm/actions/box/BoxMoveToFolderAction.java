package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle the job of moving one or more items to a new folder.
 */
public class BoxMoveToFolderAction extends BoxBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * This method provides the action to move to folder, per a selection or user action. For
	 * multiple selection cases, this method iterates and moves each item in turn.
	 * 
	 * @param request
	 *            - the request that contains all the necessary information on what operation to
	 *            perform.
	 * @param response
	 *            - the response object that will be used to produce output
	 * @exception Exception
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);

		/*
		 * Get request parameters
		 * 
		 */
		BoxSearchResultsMediator mediator = (BoxSearchResultsMediator) getMediator(request);

		String serverName = request.getParameter("repositoryId");
		String[] itemIDs = request.getParameterValues("docid");
		Logger.logDebug(this, methodName, request, "itemIDs sent (count=" + itemIDs.length + ")");

		String newFolderId = request.getParameter("newFolderDocid");
		Logger.logDebug(this, methodName, request, "newFolderID = " + newFolderId);

		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
				.getRepositoryConfig(request);

		mediator.setServerName(serverName);

		try {
			// Perform the requests

			BoxConnection connection = getConnection(request);

			// Get the destination folder name and Info
			newFolderId = BoxUtil.getObjectIdentity(newFolderId);
			BoxFolder newParentFolder = new BoxFolder(connection.getConnection(), newFolderId);
			String newParentFolderName = newParentFolder.getInfo().getName();
			
			for (String source : itemIDs) {
				Logger.logDebug(this, methodName, request, "documentId = " + source);

				String type = BoxUtil.getObjectType(source);
				source = BoxUtil.getObjectIdentity(source);
				
				// Item Name for result messages
				String itemName = source;

				try {
					itemName = BoxUtil.getItemInfo(repositoryConfig, connection.getConnection(), source, type).getName();
                    if ((type != null) && (type.equals(BoxClass.web_link.toString()))) {
                    	BoxWebLink boxWebLink = new BoxWebLink(connection.getConnection(), source);
                    	boxWebLink.move(newParentFolder);

                    } else if ((type != null) && (type.equals(BoxClass.folder.toString()))) {
                    	BoxFolder boxFolder = new BoxFolder(connection.getConnection(), source);
                        boxFolder.move(newParentFolder);

                    } else {

                        // Move File
        	    		BoxFile file = new BoxFile(connection.getConnection(), source);
        	    		file.move(newParentFolder);
                    }
	    		}
	    		catch (Exception e) {
	    			Logger.logError(this, methodName, request, e);
	    			// Add a warning for the move command
	    			if (e instanceof BoxAPIException) {
	    				if (((BoxAPIException) e).getResponseCode() == 409) {
	    					// item name already exists in destination folder
	    					mediator.addWarning("moveToFolder.warning", newParentFolderName, itemName);
	    				}
	    				else {
	    					mediator.addWarning("moveItems.warning", newParentFolderName, itemName);
	    				}
	    			}
	    			else {
	        			mediator.addWarning("moveItems.warning", newParentFolderName, itemName);
	    			}
	    			// The move failed, so no success message for this item
	    			continue;
	    		}
	    		// Now add a message to indicate the move was successful
	    		mediator.addMessage("moveItems.success", newParentFolderName, itemName);
			}
		} catch (Exception e) {
			if (!BoxUtil.isConnectionLost(e, mediator)) {
				// Log FDC information
				logFDC(request, response, null, methodName);
				if (e instanceof BoxAPIException) {
					getErrorJSON(request, methodName, (BoxAPIException) e);	
				}
				mediator.addError("error.exception.general", e.getMessage());

			}
		}
		if (Logger.isDebugLogged()) {
			String jsonResponse = mediator.toJSONString();
			Logger.logDebug(this, methodName, request, "JSON response: " + jsonResponse);
		}
		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		String serverName = request.getParameter("repositoryId");
		String[] itemIDs = request.getParameterValues("docid");
		String newFolderID = request.getParameter("newFolderDocid");

		BaseMediator mediator = getMediator(request);

		// Validate Server
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = "
				+ serverName);
		if (!validateParam(serverName)) {
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		// Validate new folderId
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: new folderId = "
				+ newFolderID);
		if (!validateParam(newFolderID)) {
			mediator.addError("error.parm.null", "newFolderDocid");
			setRequestHasErrors(request, true);
		}

		// Validate itemIDs (the list of items to move)
		Logger.logDebug(this, "validateRequest", request, "itemIDs=" + itemIDs);
		if (itemIDs == null || itemIDs.length == 0) {
			mediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}

		return !getRequestHasErrors(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest
	 * )
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		BoxConnection connection = getConnection( request );
		BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(request,
				getResources(request), request.getLocale(), connection );
		return mediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
			String methodName) {

		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);

		String[] itemIDs = request.getParameterValues("docid");
		Logger.logDebug(this, methodName, request, "itemIDs sent (count=" + itemIDs.length + ")");

		String newFolderID = request.getParameter("newFolderDocid");
		Logger.logDebug(this, methodName, request, "newFolderID = " + newFolderID);

	}

}
