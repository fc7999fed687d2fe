package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements business logic for:
 * <ul>
 * <li>adding one or more documents to one or more folders
 * </ul>
 */
public class CMAddToFolderAction extends CMBaseAction {

	/**
	 * Adds every item given in the request to every folder given in the
	 * request. This method proceeds in the following steps:
	 * <p>
	 * <ol>
	 * <li>Obtain the datastore and the item type definition.</li>
	 * <li>Store the item type, reference attributes, child components and
	 * connection in the mediator.</li>
	 * <li>Call a private helper function to add each item to each folder.</li>
	 * <li>Add a success message, or a warning listing the items that could not
	 * be added.</li>
	 * <li>Write the mediator as JSON to the response.</li>
	 * </ol>
	 * 
	 * @param request
	 *            Represents the client http request
	 * @param response
	 *            Represents the server response to client
	 * @throws Exception
	 *             Thrown by underlying classes.
	 */
	@Override
	public void executeAction(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);

		final CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);

		final DKDatastoreICM dsICM = getDataStore(request);

		// All datastore work for this request runs while holding the monitor of the shared
		// DKDatastoreICM object, so other requests using the same instance wait until every add,
		// checkout and check-in below has finished. The JSON response is written only after the
		// lock is released.
		synchronized (dsICM) {
			try {
				getConfigInfo(request);
				String serverName = request.getParameter("repositoryId");

				Logger.logDebug(this, methodName, request, "serverName = "
						+ serverName);
				
				final String[] itemPIDs = request.getParameterValues("docid");

				Logger.logDebug(this, methodName, request,
						"itemPIDs sent (count=" + itemPIDs.length + ")");

				final String[] folderPIDs = request
						.getParameterValues("folderDocid");

				Logger.logDebug(this, methodName, request,
						"folderPIDs sent (count=" + folderPIDs.length + ")");

				String entityName = request.getParameter("template_name");

				Logger.logDebug(this, methodName, request, "entityName = "
						+ entityName);

				final DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM
						.datastoreDef();

				final DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
						.retrieveEntity(entityName);

				searchResultsMediator.setItemType(itemType);

				final dkCollection referenceAttributes = itemType
						.listAttrGroups(99);

				searchResultsMediator.setReferenceAttributes(referenceAttributes);

				// get list of child components available
				final DKSequentialCollection compTypes = (DKSequentialCollection) itemType
						.listSubEntities();

				searchResultsMediator.setChildComponents(compTypes);

				// set connection to mediator
				searchResultsMediator.setConnection(getConnection(request));

				// only proceed when the datastore is connected
				if (dsICM != null && dsICM.isConnected()) {

					String folderPID = null;
					String itemPID = null;

					int errorCount = 0;

					ArrayList<CMItem> errorItems = new ArrayList<CMItem>();
					ArrayList<String> errorItemNames = new ArrayList<String>();
					ArrayList<String> errorItemMessages = new ArrayList<String>();
					
					// Every item is added to every folder, so 3 items and 2 folders make 6
					// addItemToFolder calls. A failure on one pair is recorded and the loops
					// continue, so one bad pair does not stop the rest.
					for (int iFolderCounter = 0; iFolderCounter < folderPIDs.length; iFolderCounter++) {
						folderPID = folderPIDs[iFolderCounter];
						for (int iItemCounter = 0; iItemCounter < itemPIDs.length; iItemCounter++) {
							itemPID = itemPIDs[iItemCounter];
							try {
								addItemToFolder(request, dsICM, itemPID,
										folderPID);
							} catch (Exception addtoFolderException) {
								errorCount++;
								Logger.logError(this, methodName, request,
										addtoFolderException);
								// A failed pair adds one entry to the names and one to the
								// messages, so an item that fails in two folders appears twice.
								// The raw PID stands as the name until a real name is looked up.
								errorItemNames.add(itemPID);
								errorItemMessages.add(addtoFolderException
										.getLocalizedMessage());
								// The CMItem is built only so that its name can be retrieved
								// later. If building it throws, that item is left out of
								// errorItems, but its PID and message are kept.
								try {
									CMConnection connection = getConnection(request);
									DKDDO tempDDO = dsICM.createDDOFromPID(itemPID);
									CMItem tempItem = new CMItem(request, connection, itemPID);
									tempItem.setItem(tempDDO, null);
									tempItem.setDateFormats(getDateFormats());
									errorItems.add(tempItem);
								} catch(Exception ex) {
									Logger.logError(this, methodName, request, ex);
								}
								
							}
						}
					}

					// The success key depends on the item and folder counts. For example, 1 item
					// and 3 folders gives addToFolder.success.singleitem.multifolder.
					if (errorCount == 0) {

						if (itemPIDs.length == 1 && folderPIDs.length == 1) {
							searchResultsMediator
									.addMessage("addToFolder.success.singleitem.singlefolder");
						} else if (itemPIDs.length > 1 && folderPIDs.length == 1) {
							searchResultsMediator
									.addMessage("addToFolder.success.multiitem.singlefolder");
						} else if (itemPIDs.length == 1 && folderPIDs.length > 1) {
							searchResultsMediator
									.addMessage("addToFolder.success.singleitem.multifolder");
						} else	if (itemPIDs.length > 1 && folderPIDs.length > 1) {
							searchResultsMediator
						.addMessage("addToFolder.success.multiitem.multifolder");
					}

					} else if (itemPIDs.length > 1) {
						// look up the names of the items that failed
						try {
							// This point is reached only when some adds failed and more than one
							// item was sent. Names are fetched for all failed items in one group
							// retrieve.
							DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
							dkRetrieveOptions.baseAttributes(true); 
							dkRetrieveOptions.basePropertyAclName(true);
							dkRetrieveOptions.linksOutbound(false);
				            CMItem[] errorItemsArr = errorItems.toArray(new CMItem[errorItems.size()]);
				            CMItem.retrieveItemGroup(request, errorItemsArr, dkRetrieveOptions);
				            // The names are cleared and refilled in the order of errorItemsArr when
				            // every failed pair has a CMItem. If the retrieve throws, or some CMItem
				            // could not be built, the PIDs collected earlier stay as the names.
				            if (errorItemsArr.length == errorItemNames.size()) {
				            	errorItemNames.clear();
				            	for (int itemCounter = 0; itemCounter < errorItemsArr.length; itemCounter++) {
				            		errorItemNames.add(errorItemsArr[itemCounter].getName());
				            	}
				            }
						} catch (Exception ex) {}
						
						// we must format the document names and messages
						String docNames = "";
						// Each failure is shown as "name: reason", with two HTML line breaks
						// between entries, e.g. "A: msg1<br/><br/>B: msg2".
						for (int iErrorCounter = 0; iErrorCounter < errorItemNames
								.size(); iErrorCounter++) {
							final String docName = errorItemNames.get(iErrorCounter);
							final String reason = errorItemMessages.get(iErrorCounter);
							
							if (docNames.length() > 0) {
								docNames = docNames + "<br/><br/>";
							}
							docNames = docNames + docName + ": " + reason;
						}
						// The count passed is the number of failed pairs.
						searchResultsMediator.addWarning(
								"addToFolder.partial",
								String.valueOf(errorCount), docNames);
					} else {
						// This branch runs when adds failed and only one item was sent. No
						// per-item detail is given.
						searchResultsMediator.addWarning("addToFolder.warning");
					}
				}
			} catch (final DKException de) {
				// log the FDC message, then add the exception message to the
				// message collection. Errors 5160 thru 5165 get the resource
				// manager message.
				logFDC(request, response, null, methodName);

				Logger.logError(this, methodName, request, de);
				String errorMsg = "error.exception.general";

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
				}
				// In both cases the exception text goes into the error as its argument.
				searchResultsMediator.addError(errorMsg, de.getMessage());

			} catch (final AlreadyInFolderException aife) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, aife);
				// Only the message key is reported. The exception text is not passed on.
				searchResultsMediator.addError("addFolder.error");

			} catch (final Exception e) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("error.exception.general",
						e.getMessage());

			}

		}

		// This is written on every path, so the client always gets JSON carrying the messages,
		// warnings or errors added above.
		writeJSONMediator(request, response);

		
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Private helper method to add an item to a folder. It sets the folder's
	 * data element to a new DKFolder if it does not exist, or adds the item to
	 * the existing data element, and then updates the folder.
	 * 
	 * @param request
	 *            Represents the client http request
	 * @param dsICM
	 *            The datastore
	 * @param itemPID
	 *            The item pid
	 * @param folderPID
	 *            The folder pid
	 * @throws DKException
	 * @throws DKUsageError
	 * 
	 */
	private void addItemToFolder(final HttpServletRequest request,
			final DKDatastoreICM dsICM, final String itemPID,
			final String folderPID) throws DKException, DKUsageError, Exception {
		final String methodName = "addItemToFolder";
		Logger.logEntry(this, methodName, request);

		short data_id = 0;

		Logger.logDebug(this, methodName, request,
				"folder was selected and the pid = " + folderPID);
		Logger.logDebug(this, methodName, request, "itemPID = " + itemPID);
		// The exception below is thrown when either PID gives null.
		DKDDO folderDDO = dsICM.createDDOFromPID(folderPID);

		DKDDO ddoObj = dsICM.createDDOFromPID(itemPID);

		if (folderDDO == null || ddoObj == null) {
			final String message = "";
			throw new Exception(message);
		}

		// setup RetrieveOptions
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
				.createInstance(dsICM);
		// Checked-out details are requested because the checkout state of this folder decides,
		// further down, whether it is checked out and back in around the update.
		dkRetrieveOptions.linksOutbound(true);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.childAttributes(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.linksTypeFilter("DKFolder");
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);

		DKPidICM pid = (DKPidICM) folderDDO.getPidObject();
		// A version number of "0" is changed to "1" and the latest version is requested, so the
		// retrieve returns the current version of the folder.
		if (pid.getVersionNumber().equals("0")) {
			pid.setVersionNumber("1");
			dkRetrieveOptions.functionVersionLatest(true);
		}

		folderDDO.retrieve(dkRetrieveOptions.dkNVPair());

		// get the data_id
		data_id = folderDDO.dataId("ATTR", "DKFolder");

		Logger.logInfo(this, methodName, request, "data id = " + data_id);

		// create CMItem
		CMConnection connection = getConnection(request);
		

		CMItem item = new CMItem(request, connection,
				folderDDO, "", true,
				true, false);
		item.setDateFormats(WCDateFormat.getDefaultDateFormats(request));

		// check if the data element exists,
		// getData returns null if there was
		// no match to the ID specified
		if (data_id != 0) {

			DKFolder f = null;

			f = (DKFolder) folderDDO.getData(data_id);

			// if data element not found, create and update the folder
			// otherwise add item to this data element
			if (f == null) {
				// This is the first item in the folder's data element, so a new DKFolder holding
				// the item is attached to the DDO.
				f = new DKFolder();
				f.addElement(ddoObj);
				folderDDO.setData(data_id, f);

			} else {
				f.addElement(ddoObj);
			}
				// The folder is checked out only if it was not already checked out. The finally
				// block checks it back in even when update throws, so the folder ends in the same
				// checkout state it started in.
				boolean wasCheckedOut = item.isCheckedOut();
				if (!wasCheckedOut) {
					dsICM.checkOut(folderDDO);
				}
				try {
					folderDDO.update();
				} finally {
					if (!wasCheckedOut) {
						dsICM.checkIn(folderDDO);
					}
				}
			}

		Logger.logExit(this, methodName, request);

	}

	/**
	 * This method validates the request for the addToFolder action and logs
	 * any errors found to the mediator. The method proceeds in the following
	 * steps:
	 * <ol>
	 * <li>Gather the repositoryId from the request.</li>
	 * <li>Place any validation failures in the mediator error collection.</li>
	 * </ol>
	 * 
	 * @param request
	 *            Represents the client http request
	 * @param response
	 *            Represents the server response to client
	 * @return boolean Returns true if validation passes, false if not.
	 */
	@Override
	protected boolean validateRequest(final HttpServletRequest request,
			final HttpServletResponse response) {
		final String methodName = "validateRequest";

		Logger.logEntry(this, methodName, request);
		final BaseMediator baseMediator = getMediator(request);

		final String repositoryId = request.getParameter("repositoryId");

		Logger.logDebug(this, methodName, request,
				"Request Parameter: repositoryId = " + repositoryId);

		// A repositoryId made only of whitespace counts as missing.
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * @param request
	 *            Represents the client http request
	 * @return BaseMediator returns an instance of the BaseMediator
	 */
	@Override
	protected BaseMediator createMediator(final HttpServletRequest request) {
		final CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(
				request, getResources(request), request.getLocale());
		// The mediator is stored under the request attribute "mediator".
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	/**
	 * Obtains the parameters from the request and logs them for the FDC
	 * report: the server name, the entity name and the item and folder pids.
	 * 
	 * @param request
	 *            Represents the client http request
	 * @param response
	 *            Represents the server response to client
	 * @param param
	 *            Not used
	 * @param methodName
	 *            The Method Name requesting this call
	 */
	@Override
	protected void logFDC(final HttpServletRequest request,
			final HttpServletResponse response, final Object param, final String methodName) {
		String serverName = request.getParameter("repositoryId");

		Logger.logInfo(this, methodName, request,
				"serverName = " + serverName);

		String entityName = request.getParameter("template_name");

		Logger.logInfo(this, methodName, request, "entityName = "
				+ entityName);
		
		String[] itemPIDs = request.getParameterValues("docid");
		if (itemPIDs == null) itemPIDs = new String[0];

		Logger.logDebug(this, methodName, request, "itemPIDs sent (count="
				+ itemPIDs.length + ")");
		String pidList = "";
		// One PID per line, so three ids are logged as three lines.
		for (int iPIDCounter = 0; iPIDCounter < itemPIDs.length; iPIDCounter++) {
			pidList += itemPIDs[iPIDCounter] + "\n";
		}

		Logger.logDebug(this, methodName, request, pidList);
		
		final String[] folderPIDs = request.getParameterValues("folderDocid");

		Logger.logDebug(this, methodName, request,
				"folderPIDs sent (count=" + folderPIDs.length + ")");
		pidList = "";
		for (int iPIDCounter = 0; iPIDCounter < folderPIDs.length; iPIDCounter++) {
			pidList += folderPIDs[iPIDCounter] + "\n";
		}
		Logger.logDebug(this, methodName, request, pidList);

	}

	/**
	 * Its message is a key into the properties file. executeAction reports it as addFolder.error.
	 */
	protected class AlreadyInFolderException extends Exception {

		/**
		 * The serialVersionUID for this class.
		 */
		static final long serialVersionUID = 1L;

		/**
		 * Constructs AlreadyInFolderException.
		 * 
		 * @param messageReference
		 *            The key value to access the message in the properties
		 *            file.
		 */
		public AlreadyInFolderException(final String messageReference) {
			super(messageReference);
		}
	}

}
