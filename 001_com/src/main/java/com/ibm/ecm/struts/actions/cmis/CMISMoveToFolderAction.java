/*
 * Moves CMIS objects named by the "docid" parameters out of the "folderDocid" folder into the
 * "newFolderDocid" folder and reports each outcome through a search-results mediator written back
 * as JSON. createMediator builds that mediator and also stores it as the request attribute
 * "mediator", and validateRequest only requires a non-blank repositoryId. executeAction resolves
 * both folders and moves each item while holding the lock on the shared cmisSession. A CMIS
 * failure on one item becomes a warning and the loop goes on, while any other exception ends the
 * batch with a general error. logFDC dumps the item and folder ids for diagnostics.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;

public class CMISMoveToFolderAction extends CMISBaseAction {
	private static final String COPYRIGHT = "Licensed Materials - Property of ExampleCo ExampleCo DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) ExampleCo DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) ExampleCo DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright ExampleCo Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corporation";

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		getResources(request);

		CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator) getMediator(request);
		// Locks the shared session so concurrent requests don't interleave lookups and moves; the
		// JSON write below runs after the lock is released.
		synchronized (cmisSession)
		{
			try
			{
				getConfigInfo(request);

				String serverName = request.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "serverName = " + serverName);
				searchResultsMediator.setServerName(serverName);

				// Each "docid" value is one object to move, and a repeated parameter yields
				// several entries.
				String[] itemPIDs = request.getParameterValues("docid");
				Logger.logDebug(this, methodName, request, "itemPIDs sent (count="+ itemPIDs.length +")" );

				String sourceFolderId = request.getParameter("folderDocid");
				Logger.logDebug(this, methodName, request, "folderPID = " + sourceFolderId);
				String targetFolderId = request.getParameter("newFolderDocid");
				Logger.logDebug(this, methodName, request, "newFolderPID = " + targetFolderId);

				searchResultsMediator.setServer(connection);
				
				if(cmisSession != null){
					int errorCount = 0;

					// Move each item from the source folder into the target folder
					Folder sourceFolder = (Folder)cmisSession.getObject(sourceFolderId);
					// Both ids must resolve to folders; a failed cast throws ClassCastException,
					// which the per-item catch doesn't handle, so it reaches the outer catch
					// before any item is moved.
					Folder targetFolder = (Folder)cmisSession.getObject(targetFolderId);
					String targetFolderName = targetFolder.getName();
					FileableCmisObject objToMove = null;
					for(String itemPID : itemPIDs)
					{
						try {
							// Cleared on every pass so that, if getObject fails, the warning names
							// "unknown" rather than the previous item.
							objToMove = null;
							// An object that isn't fileable fails this cast with
							// ClassCastException, which escapes the inner catch and stops the
							// remaining moves.
							objToMove = (FileableCmisObject) cmisSession.getObject(itemPID);
							// Unfiles the object from sourceFolder and files it in targetFolder in
							// one CMIS move.
							objToMove.move(sourceFolder, targetFolder);
							searchResultsMediator.addMessage("moveItems.success", targetFolderName, objToMove.getName());
						} catch (CmisBaseException e) {
							// Only CMIS exceptions are handled per item: with ids a, b and c where
							// b fails, the mediator gets a success, a warning and a success, in
							// that order.
							errorCount++;
							Logger.logError(this, methodName, request, e);
							searchResultsMediator.addWarning("moveItems.warning", targetFolderName, objToMove!=null?objToMove.getName():"unknown");
						}
					}
				}
			} 
			catch (Exception e) {
				// Logs the request's ids before recording the error, so the diagnostics show which
				// batch failed.
				logFDC(request,response,null,methodName);
				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("error.exception.general", e.getMessage());
			}
		}
		// Reached after a normal run or after the outer catch, so the client receives whatever
		// successes, warnings and errors were added.
		writeJSONMediator(request,response);
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		getResources(request);

		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
		// A whitespace-only value such as "  " trims to length 0 and is rejected the same way as a
		// missing one.
		if (serverName == null || serverName.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		
		return (!getRequestHasErrors(request));
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		CMISSearchResultsMediator baseMediator = new CMISSearchResultsMediator(request, getResources(request), request.getLocale());
		// Exposing the mediator as a request attribute makes it reachable by name as well as
		// through the return value.
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object param, String methodName)
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		String entityName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);
		String[] itemPIDs = request.getParameterValues("docid");
		// A missing "docid" parameter gives null here; the empty array makes the count log as 0
		// and skips the loop.
		if (itemPIDs == null) itemPIDs = new String[0];
		Logger.logDebug(this, methodName, request, "itemPIDs sent (count="+ itemPIDs.length +")" );
		// Builds a newline-terminated list, so ids a and b log as "a\nb\n".
		String pidList = "";
		for( int iPIDCounter=0; iPIDCounter < itemPIDs.length; iPIDCounter++ )
			pidList = pidList + itemPIDs[iPIDCounter] + "\n";
		Logger.logDebug(this, methodName, request, pidList);
		// The source folder id is read as an array and listed the same way as the item ids; the
		// target folder id isn't logged.
		String[] folderPIDs = request.getParameterValues("folderDocid");
		if (folderPIDs == null) folderPIDs = new String[0];
		Logger.logDebug(this, methodName, request, "folderPIDs sent (count="+ folderPIDs.length +")" );
		pidList = "";
		for( int iPIDCounter=0; iPIDCounter < folderPIDs.length; iPIDCounter++ )
			pidList = pidList + folderPIDs[iPIDCounter] + "\n";
		Logger.logDebug(this, methodName, request, pidList);
	}
}
