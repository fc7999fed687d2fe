/*
 * Moves one or more content items out of one or more source folders into a single target folder,
 * while holding a lock on the shared datastore object. executeAction reads the request parameters,
 * parses the optional permissions JSON, and calls moveItemToFolder once for every pair of source
 * folder and item. A failed pair is counted and reported as a warning, and the remaining pairs
 * still run. moveItemToFolder retrieves the three objects, performs the move through the datastore
 * extension and then calls applySecurity. When permissions were sent, applySecurity either copies
 * the target folder's ACL code onto the item or sets a custom ACL, and then updates the item.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMMoveToFolderAction extends CMBaseAction 
{

	/**
	 * Moves each given item from each given source folder to the new folder,
	 * optionally applying the given permissions to the moved items.
	 * 
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception 
	{

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		getResources(request);
		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);
		
		DKDatastoreICM dsICM = getDataStore(request);				
		// Serializes the whole batch with other code that locks the same datastore instance; the
		// mediator is written only after this block exits.
		synchronized (dsICM) 
		{
			try 
			{
				getConfigInfo(request);
				
				String serverName = request.getParameter("repositoryId");										
				Logger.logDebug(this, methodName, request, "serverName = " + serverName);
	
				// When no docid values are sent, getParameterValues returns null and the length
				// call throws, which the final catch reports as error.exception.general;
				// folderDocid behaves the same way.
				String[] itemPIDs = request.getParameterValues("docid");
				Logger.logDebug(this, methodName, request, "itemPIDs sent (count="+itemPIDs.length+")");

				String[] folderPIDs   = request.getParameterValues("folderDocid");
				Logger.logDebug(this, methodName, request, "folderPIDs sent (count="+folderPIDs.length+")");
												
				String newFolderPID   = request.getParameter("newFolderDocid");
				Logger.logDebug(this, methodName, request, "newFolderPID = " + newFolderPID);

				String newFolderIsTeamspaceFolderS = request.getParameter("newFolderIsTeamspaceFolder");
				Logger.logDebug(this, methodName, request, "newFolderIsTeamspaceFolder = " + 
						newFolderIsTeamspaceFolderS);

				String permissionsJson   = request.getParameter("permissions");
				Logger.logDebug(this, methodName, request, "permissionsJson = " + permissionsJson);
												
				// The Boolean string constructor yields true only for "true" in any letter case,
				// so "yes", "1" or a missing parameter all give false.
				boolean newFolderIsTeamspaceFolder = newFolderIsTeamspaceFolderS != null ? 
					new Boolean(newFolderIsTeamspaceFolderS).booleanValue() : false;

				String inheritSecurityS = request.getParameter("inheritSecurity");
				Logger.logDebug(this, methodName, request, "inheritSecurity = " + 
						inheritSecurityS);
				
				boolean inheritSecurity = inheritSecurityS != null ? 
					new Boolean(inheritSecurityS).booleanValue() : false;
				
				
				searchResultsMediator.setConnection(getConnection(request));
								
				// If the datastore is not connected, nothing is moved and no message is added, but
				// the empty mediator is still written.
				if (dsICM != null && dsICM.isConnected())		
				{
					JSONArray permissionsJsonArray = null;
					if(permissionsJson != null){
						// The permissions text must parse to a JSON array; a JSON object fails
						// this cast and ends in the general error catch.
						permissionsJsonArray = (JSONArray)JSON.parse(permissionsJson); 
					}
					
					// This will hold the folder PID that the current move is made from.
					String folderPID = null;
					String itemPID = null;
					int errorCount = 0;
					// Move each item out of each source folder into the new folder.
					
					for (int iFolderCounter = 0 ; iFolderCounter < folderPIDs.length ; iFolderCounter++)
					{
						folderPID = folderPIDs[iFolderCounter];
						for (int iItemCounter = 0 ; iItemCounter < itemPIDs.length ; iItemCounter++)
						{
							itemPID = itemPIDs[iItemCounter];
							try {
								moveItemToFolder(request, dsICM, itemPID, 
										folderPID, newFolderPID,
										permissionsJsonArray, newFolderIsTeamspaceFolder,
										inheritSecurity);
							} catch ( Exception moveToFolderException) {
								errorCount ++;
								Logger.logError(this, methodName, request, moveToFolderException);
								searchResultsMediator.addWarning("moveToFolder.warning");
							}
						}
					}
					String messageKey = null;
					// The key depends only on the item count, so 1 item moved out of 2 folders
					// still gets the single-item key; any failure, even when every attempt failed,
					// gives the some.moved key.
					if (errorCount == 0){
						// All items were moved
						if (itemPIDs.length == 1)
							messageKey = "moveToFolder.success.singleitem.singlefolder";
						else
							messageKey = "moveToFolder.success.multiitem.singlefolder";
					} else {
						// Some of the items could not be moved
						messageKey = "moveToFolder.success.some.moved";
					}
					searchResultsMediator.addMessage(messageKey);
				}
			} catch (DKException de) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, de);
				
				// log the error
				String errorMsg = "error.exception.general";
				// Error ids 5160 through 5165 get the error.rmserver.exception key, and every
				// other id gets the general key; both keys carry the exception message.
				switch (de.getErrorId()) {
				case 5160:
				case 5161:
				case 5162:
				case 5163:
				case 5164:
				case 5165:
					errorMsg = "error.rmserver.exception";
					break;
				default:
					errorMsg = "error.exception.general";
					break;
				}

				searchResultsMediator.addError(errorMsg, de.getMessage());
			}
			catch(AlreadyInFolderException aife){
				// Reports addFolder.error without the exception text, unlike the other handlers.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, aife);
				
				// log the error
				searchResultsMediator.addError("addFolder.error");
			}
			catch (Exception e) 
			{
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("error.exception.general", e.getMessage());
			}
		}
		
		// Runs on both the success path and the error paths, so the client always receives the
		// mediator's messages, warnings and errors.
		writeJSONMediator(request, response);	
		
		Logger.logExit(this, methodName, request);
	}


	private void moveItemToFolder(HttpServletRequest request, DKDatastoreICM dsICM,
			String itemPID, String folderPID, String newFolderPID,
			JSONArray permissionsJsonArray, 
			boolean newFolderIsTeamspaceFolder,
			boolean inheritSecurity) throws DKException,
			DKUsageError, Exception {
		final String methodName = "moveItemToFolder";
		Logger.logEntry(this, methodName, request);
		
		com.ibm.ecm.security.AccessControlList secObjACL = null;
		
		// The ACL is rebuilt from the JSON on every call, once for each pair of folder and item,
		// using the OWNER application privilege set.
		if(permissionsJsonArray != null){
			secObjACL = CM8SecurityUtils.
				getPermissionsFromJSON(request, permissionsJsonArray,
					dsICM, SecurityConstants.AppPrivilegeSets.OWNER, false);
		}
		
		
		short data_id = 0;

		Logger.logDebug(this, methodName, request, 
			"folder was selected and the pid = " + folderPID);

		DKDDO folderDDO = dsICM.createDDO(folderPID);
		
		DKDDO newFolderDDO = dsICM.createDDO(newFolderPID);
		
		// the item to move
		DKDDO ddoObj = dsICM.createDDO(itemPID);

		// retrieve the base attributes and ACL names of both folders and the item
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
		// The ACL name is retrieved as well, so that applySecurity can read SYSROOTATTRS.ACLCODE
		// from the target folder.
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);
		
		newFolderDDO.retrieve(dkRetrieveOptions.dkNVPair());
		folderDDO.retrieve(dkRetrieveOptions.dkNVPair());
		ddoObj.retrieve(dkRetrieveOptions.dkNVPair());
	
		// moves the item to a different folder
		DKDatastoreExtICM dkDatastoreExtICM = (DKDatastoreExtICM) dsICM.getExtension("DATASTORE_EXTENSION");

		/*
		 * MOVE THE DOCUMENT
		 */
		
		try {
			// On failure, the ACLs of the source folder and the item are retrieved between the
			// dump headers for the log, and the original exception is rethrown so that
			// executeAction counts the failure.
			dkDatastoreExtICM.moveToFolder(ddoObj, folderDDO, newFolderDDO);
		} catch ( Exception e) {
			CM8SecurityService securityService = new CM8SecurityService(request, dsICM);

			Logger.logDebug(this, methodName, request, 
					"------------- Dump source folder ACL ------------"
			);

			securityService.retrieveACL(folderDDO);

			Logger.logDebug(this, methodName, request, 
					"------------- Dump document ACL ------------"
			);

			securityService.retrieveACL(ddoObj);
			throw e;
		}

		// Security is applied only after a successful move; the target folder is passed to both
		// folder parameters.
		applySecurity(request, secObjACL, ddoObj, newFolderDDO, newFolderDDO,
				dkDatastoreExtICM, newFolderIsTeamspaceFolder, dsICM, inheritSecurity);

		Logger.logExit(this, methodName, request);

	}

	/**
	 * Does nothing when secObjACL is null, that is, when no permissions parameter was sent.
	 */
	protected void applySecurity(HttpServletRequest request,
			AccessControlList secObjACL, DKDDO ddoObj, DKDDO newFolderDDO,
			DKDDO folderDDO, DKDatastoreExtICM dkDatastoreExtICM,
			boolean newFolderIsTeamspaceFolder,
			DKDatastoreICM dsICM, boolean inheritSecurity)
			throws Exception {
		final String methodName = "applySecurity";
		
		/*
		 * APPLY CUSTOM SECURITY
		 */
		
		if(secObjACL != null){
			boolean checkedOutHere = false;
			try {
				// Errors from the check-out test or from the check-out itself are swallowed;
				// checkedOutHere records whether this method did the check-out, so that only that
				// check-out is undone if the update fails.
				if ( !dkDatastoreExtICM.isCheckedOut(ddoObj) ) {
					Logger.logDebug(this, methodName, request, 
							"item not checked out.  About to check it out ");
					dsICM.checkOut(ddoObj);
					checkedOutHere = true;
				}
				else {
					Logger.logDebug(this, methodName, request, 
							"item already checked out");
				}
			} catch (Exception e){};
			try {
			
			// name the ACL after the item's primary id
			secObjACL.setName(ddoObj.getPidObject().getPrimaryId());

			// Both flags must be true; a teamspace target without inheritSecurity falls through to
			// the custom ACL branch.
			if(newFolderIsTeamspaceFolder && inheritSecurity){
				
				// make the document inherit the same ACL as the teamspace
				short propertyID = newFolderDDO.propertyId("SYSROOTATTRS.ACLCODE");
				String aclName = (String)newFolderDDO.getProperty(propertyID);
				
				Logger.logDebug(this, methodName, request, 
						"teamspace aclName: " + aclName);
				
				// When the folder has no ACL name, the item's ACL code is left as it was, but the
				// update below still runs.
				if(aclName != null){
					Logger.logDebug(this, methodName, request, 
							"about to set aclName ("+aclName+") on ddo: ");
					
					propertyID = ddoObj.propertyId("SYSROOTATTRS.ACLCODE");
					ddoObj.setProperty(propertyID, aclName);
				}
				
			}
			else {
				
				Logger.logDebug(this, methodName, request, 
						"Applying security to template... ACL name: "+secObjACL.getName());
				
				CM8SecurityService securityService = new CM8SecurityService(request, dsICM);
				securityService.setACL(secObjACL, ddoObj, false, false);
			}
			
			dsICM.updateObject(ddoObj, 8192);
			} catch (Exception updateException) {
				// check the item back in if it was checked out above
				if (checkedOutHere) {
					// A failed check-in is ignored so that the original update exception is the
					// one that propagates.
					try { dsICM.checkIn(ddoObj); } catch (Exception checkInException) {}
				}
				throw updateException;
			}
		}
	}



	/**
	 * Returns false if the repository id is missing.
	 * 
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		BaseMediator baseMediator = getMediator(request);

		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		
		// A value made only of whitespace counts as missing; no other parameter is checked here,
		// so empty docid or folderDocid lists fail later, in executeAction.
		if (repositoryId == null || repositoryId.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request,true);				
		}
		Logger.logExit(this, methodName, request);
		
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Create the mediator for this request, and store it in the HttpServletRequest.
	 */

	protected BaseMediator createMediator(HttpServletRequest request) {

		CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		// Stored under the "mediator" request attribute.
		request.setAttribute("mediator", baseMediator);

		return baseMediator;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
			String methodName) {
		
		String serverName = request.getParameter("repositoryId");						
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		
		String entityName = request.getParameter("template_name");	
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);
		
		String[] itemPIDs = request.getParameterValues("docid");
		// Unlike executeAction, this tolerates missing docid and folderDocid values: a count of 0
		// is logged, or the folder block is skipped.
		Logger.logDebug(this, methodName, request, "itemPIDs sent (count="+(itemPIDs != null ? itemPIDs.length : 0)+")");
		
		String pidList = "";
		for (int iPIDCounter = 0 ; itemPIDs != null && iPIDCounter < itemPIDs.length ; iPIDCounter++)
		{
			// Builds one PID per line, so 2 items give "pidA\npidB\n" as a single debug entry.
			pidList += itemPIDs[iPIDCounter] + "\n";
		}

		Logger.logDebug(this, methodName, request, pidList);
		
		String[] folderPIDs   = request.getParameterValues("folderDocid");
		if (folderPIDs != null)
		{
			Logger.logDebug(this, methodName, request, "folderPIDs sent (count="+folderPIDs.length+")");
			
			pidList = "";
			for (int iPIDCounter = 0 ; iPIDCounter < folderPIDs.length ; iPIDCounter++)
			{
				pidList += folderPIDs[iPIDCounter] + "\n";
			}

			Logger.logDebug(this, methodName, request, pidList);
		}

	
	}

	/**
	 * Caught separately in executeAction, where it is mapped to the addFolder.error message key.
	 */
	protected class AlreadyInFolderException extends Exception {

		public AlreadyInFolderException(String messageReference) {
			super(messageReference);
		}
		
	}
	
}
