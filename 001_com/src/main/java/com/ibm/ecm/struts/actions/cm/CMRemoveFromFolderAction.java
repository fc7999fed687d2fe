package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remove the specified items from a folder.
 */
public class CMRemoveFromFolderAction extends CMBaseAction {

	private static final String COPYRIGHT = "" + //$NON-NLS-1$
			"Licensed Materials - Property of IBM " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " + //$NON-NLS-1$
			"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights " + //$NON-NLS-1$
			"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		getResources(request);
		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);

		// Get the ICM datastore associated with the user's session.
		DKDatastoreICM dsICM = getDataStore(request);

		// serialize the use of the session's datastore
		synchronized (dsICM) {
			try {
				// Get the configuration associated with the user.
				getConfigInfo(request);

				// Find the server name and the item type and the ids of the
				// items to remove
				String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "serverName = " //$NON-NLS-1$
						+ serverName);

				String[] itemPIDs = request.getParameterValues("docid"); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request,
						"itemPIDs sent (count=" + itemPIDs.length + ")"); //$NON-NLS-1$ //$NON-NLS-2$

				String folderPID = request.getParameter("folderDocid"); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "folderPID = " //$NON-NLS-1$
						+ folderPID);

				String entityName = request.getParameter("template_name"); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "entityName = " //$NON-NLS-1$
						+ entityName);

				// get the item type
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM
						.datastoreDef();
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
						.retrieveEntity(entityName);
				searchResultsMediator.setItemType(itemType);

				// Put the reference attributes in the response (99 selects
				// the reference attribute groups).
				dkCollection referenceAttributes = itemType
						.listAttrGroups(99);
				searchResultsMediator.setReferenceAttributes(referenceAttributes);

				// Put the child components/entities in the response.
				DKSequentialCollection compTypes = (DKSequentialCollection) itemType
						.listSubEntities();
				searchResultsMediator.setChildComponents(compTypes);
				searchResultsMediator.setConnection(getConnection(request));

				if ((dsICM != null) && (dsICM.isConnected())) {
					// Create a new DKRetrieveOptionsICM instance.
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
							.createInstance(dsICM);
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.basePropertyAclName(true);

					// retrieve the outbound links of the folder
					dkRetrieveOptions.linksOutbound(true);

					// retrieve folder item
					DKDDO folderDDO = dsICM.createDDO(folderPID);

					// Set the version to the latest
					DKPidICM folderPIDObject = (DKPidICM) folderDDO
							.getPidObject();
					if (folderPIDObject.getVersionNumber().equals("0")) { //$NON-NLS-1$
						// change 0 version to latest
						folderPIDObject.setVersionNumber("1"); //$NON-NLS-1$
						dkRetrieveOptions.functionVersionLatest(true);
					}
					folderDDO.retrieve(dkRetrieveOptions.dkNVPair());
					CMConnection connection = getConnection(request);
					CMItem folderItem = new CMItem(request, connection,
							folderPID);
					folderItem.setItem(folderDDO, null);
					folderItem.setDateFormats(getDateFormats());

					// iterate over the items to be removed
					String itemPID = null;
					CMItem tempItem = null;
					DKDDO tempDDO = null;
					CMItem[] toBeDeletedItems = new CMItem[itemPIDs.length];
					for (int iItemCounter = 0; iItemCounter < itemPIDs.length; iItemCounter++) {
						itemPID = itemPIDs[iItemCounter];

						tempDDO = dsICM.createDDO(itemPID);
						tempItem = new CMItem(request, connection, itemPID);
						tempItem.setItem(tempDDO, null);
						tempItem.setDateFormats(getDateFormats());
						toBeDeletedItems[iItemCounter] = tempItem;
					}

					// set the optional attributes on the retrieve options
					dkRetrieveOptions = DKRetrieveOptionsICM
							.createInstance(dsICM);
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.basePropertyAclName(true);
					dkRetrieveOptions.linksOutbound(false);
					CMItem.retrieveItemGroup(request, toBeDeletedItems,
							dkRetrieveOptions);

					// collection to track unexpected exceptions
					ArrayList errorItemNames = new ArrayList();
					ArrayList errorItemMessages = new ArrayList();

					// remove items from folder
					String folderName = folderItem.getName();
					int errorCount = 0;
					String itemName = ""; //$NON-NLS-1$
					boolean itemsNotFound = false;

					for (int iItemCounter = 0; iItemCounter < toBeDeletedItems.length; iItemCounter++) {
						try {
							itemName = toBeDeletedItems[iItemCounter].getName();

							folderItem
									.removeFolderItem(toBeDeletedItems[iItemCounter]);
						} catch (Exception removeItemFromFolderException) {
							// log and track the exception so that details can
							// be listed later
							Logger.logError(this, methodName, request,
									removeItemFromFolderException);

							if (removeItemFromFolderException instanceof ArrayIndexOutOfBoundsException) {
								itemsNotFound = true;
							} else {
								errorCount++;

								errorItemNames.add(itemName);
								errorItemMessages
										.add(removeItemFromFolderException
												.getLocalizedMessage());
							}
						}
					}

					// format appropriate message
					if (errorCount == 0) {
						if (itemsNotFound) {
							searchResultsMediator
									.addWarning("removeFromFolder.notFound"); //$NON-NLS-1$
						} else {
							if (itemPIDs.length > 1) {
								searchResultsMediator
										.addMessage("removeFromFolder.multi.success"); //$NON-NLS-1$
							} else {
								searchResultsMediator
										.addMessage(
												"removeFromFolder.single.success", folderName, itemName); //$NON-NLS-1$
							}
						}
					} else if (itemPIDs.length > 1) {
						String docNames = ""; //$NON-NLS-1$

						for (Integer errorItemCounter = Integer.valueOf(0); errorItemCounter
								.intValue() < errorItemNames.size(); errorItemCounter = Integer
								.valueOf(errorItemCounter.intValue() + 1)) {
							String docName = (String) errorItemNames
									.get(errorItemCounter.intValue());
							String reason = (String) errorItemMessages
									.get(errorItemCounter.intValue());

							// build the document list, adding line break if
							// more than one error
							if (docNames.length() > 0) {
								docNames += "<br/><br/>"; //$NON-NLS-1$
							}
							docNames += docName + ": " + reason; //$NON-NLS-1$
						}

						searchResultsMediator.addWarning(
								"removeFromFolder.partial", //$NON-NLS-1$
								String.valueOf(errorCount), docNames);
					} else {
						searchResultsMediator.addWarning(
								"removeFromFolder.single.warning", folderName, //$NON-NLS-1$
								itemName);
					}
				}
			} catch (DKException de) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, de);

				String errorMsg = "error.exception.general"; //$NON-NLS-1$
				switch (de.getErrorId()) {
					// resource manager server errors
					case 5160:
					case 5161:
					case 5162:
					case 5163:
					case 5164:
					case 5165:
						errorMsg = "error.rmserver.exception"; //$NON-NLS-1$
						break;
					default:
						errorMsg = "error.exception.general"; //$NON-NLS-1$
						break;
				}
				searchResultsMediator.addError(errorMsg, de.getMessage());
			} catch (Exception e) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("error.exception.general", e //$NON-NLS-1$
						.getMessage());
			}
		}

		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		getResources(request);
		BaseMediator baseMediator = getMediator(request);

		// Validate input.
		String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$ //$NON-NLS-2$
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	/**
	 * Log request data for FDC
	 * 
	 * @param request
	 *            incoming servlet request
	 * @param response
	 *            outgoing servlet response
	 * @param form
	 *            unused
	 * @param methodName
	 *            method name
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object form, String methodName) {

		// Find the server name and the item type and the ids of the items to
		// remove
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$

		String entityName = request.getParameter("template_name"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "entityName = " + entityName); //$NON-NLS-1$

		String[] itemPIDs = request.getParameterValues("docid"); //$NON-NLS-1$
		if (itemPIDs == null) {
			itemPIDs = new String[0];
		}
		Logger.logDebug(this, methodName, request, "itemPIDs sent (count=" //$NON-NLS-1$
				+ itemPIDs.length + ")"); //$NON-NLS-1$
		String pidList = ""; //$NON-NLS-1$
		for (int iPIDCounter = 0; iPIDCounter < itemPIDs.length; iPIDCounter++) {
			pidList += itemPIDs[iPIDCounter] + "\n"; //$NON-NLS-1$
		}
		Logger.logDebug(this, methodName, request, pidList);

		String[] folderPIDs = request.getParameterValues("folderDocid"); //$NON-NLS-1$
		if (folderPIDs == null) {
			folderPIDs = new String[0];
		}
		Logger.logDebug(this, methodName, request, "folderPIDs sent (count=" //$NON-NLS-1$
				+ folderPIDs.length + ")"); //$NON-NLS-1$
		pidList = ""; //$NON-NLS-1$
		for (int iPIDCounter = 0; iPIDCounter < folderPIDs.length; iPIDCounter++) {
			pidList += folderPIDs[iPIDCounter] + "\n"; //$NON-NLS-1$
		}
		Logger.logDebug(this, methodName, request, pidList);
	}
}
