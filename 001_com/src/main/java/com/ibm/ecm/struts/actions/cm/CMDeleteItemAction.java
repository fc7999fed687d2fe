/*
 * Deletes one or more repository items named by the request's docid values and reports the outcome
 * through a JSON mediator. executeAction first tries to check out and delete every item in one
 * batch. If any step fails it falls back to deleting items one at a time, collecting a per-item
 * failure report. When sharing is enabled on the desktop, it also collects the share file ids of
 * deleted items, hands them to BoxDeleteShares, and clears their sharing status unless all
 * versions were removed. getDKDDO and isCheckedOut supply the fetched item and its lock state, and
 * checkin releases locks after a failure.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMDeleteItemMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxDeleteShares;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller for "delete" item action
 */
public class CMDeleteItemAction extends CMBaseAction
{
	// Method that can be overridden to capture FDC data upon exceptions.
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		// For use if monitoring and serviceability are enhanced.
		String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
		// Only the count of docid values is logged, not the ids; an absent parameter logs 0.
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
		String[] pid = request.getParameterValues("docid"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: # docids sent = " + (pid != null ? pid.length : 0)); //$NON-NLS-1$
	}

	/*
	 * Execute the action to delete item with given itemId.
	 */
	@Override
	public void executeAction(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		String desktopId = request.getParameter("desktop"); //$NON-NLS-1$
		// The desktop id is read here because sharing is looked up further down only when this
		// parameter is present.
		Logger.logDebug(this, methodName, request, "Request Parameter: desktopId = " + desktopId); //$NON-NLS-1$
		
		// Log monitoring data for the delete item action
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		// The counter starts before any repository work and is stopped only after the JSON
		// response has been written, so the timing covers the whole request.
		PchUserMonitoringCounter counter = new PchUserMonitoringCounter(serverName,PCHCounters.DELETE_ITEM);
		counter.start();

        // The value is compared case-insensitively with "true" further down; "TRUE" selects an
        // all-versions delete.
        String allversions = request.getParameter("include_all_versions"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "Request Parameter: allversions = " + allversions);  //$NON-NLS-1$
        
		CMDeleteItemMediator deleteItemMediator = (CMDeleteItemMediator)getMediator(request);
		DKDatastoreICM dsICM = getDataStore(request);
		DKDatastoreExtICM dsExt = getDataStoreExt(request);
		// The user name is kept so each item's checked-out user can be compared with the caller
		// before deciding whether to check it out again.
		String currentUser = dsExt.getDatastore().userName();
		boolean sharingEnabled = false;

		// The datastore's monitor is held for the whole delete and its cleanup, so other code that
		// synchronizes on this datastore object waits until this request finishes.
		synchronized (dsICM)
		{
			try
			{
				// Get the server configuration
				getConfigInfo(request);

				Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
				String docId = request.getParameter("docid"); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "docid param values=" + docId); //$NON-NLS-1$
				String[] docIds = request.getParameterValues("docid"); //$NON-NLS-1$
				String shareClientId = "";
				RepositoryConfig shareRepositoryConfig = null;
				String shareRepositoryId = "";
				// Sharing is enabled only if the desktop parameter is present, the desktop has
				// sharing turned on, and the share repository has a non-null OAuth client id.
				if (desktopId != null) {
					// Get the desktop configuration
					DesktopConfig desktopConfig = Config.getDesktopConfig(request);
					if (desktopConfig.getShareEnabled()) {
						shareRepositoryId = desktopConfig.getShareRepositoryId();
						shareRepositoryConfig = desktopConfig.getRepository(shareRepositoryId);
						shareClientId = shareRepositoryConfig.getOAuthClientId();
						if (shareClientId != null) {
							sharingEnabled = true;
						}
					}
				}
				DKDatastoreICM ds = getDataStore(request);
				dkCollection docidsCollection = new DKSequentialCollection();
				ArrayList<String> sharedDocumentIds = new ArrayList<String>();
				ArrayList<String> boxShareFileIds = new ArrayList<String>();
				// docIds comes from getParameterValues, which returns null when no docid was sent.
				Logger.logDebug(this, methodName, request, " number of docids:" + docIds.length); //$NON-NLS-1$
				CMConnection connection = getConnection(request);
				
				if (ds != null && ds.isConnected()) {
					// Collects ids for setDeletedItemIds; the batch path fills it only after the
					// whole batch succeeds, and the fallback path fills it per item.
					ArrayList deletedDocIds = new ArrayList();
			        // Delete from CM8
					DKDDO icmddo = null;
					// Any exception in this block, from fetching, checking out or deleting,
					// abandons the batch and moves to the catch block below.
					try
					{
						// attempt to checkout and delete all documents at once
						for (int i = 0; i < docIds.length; i++) {
			                // first create ddos and if not checked out, check them all out
			                icmddo = getDKDDO(ds, dsICM, docIds[i]);
			                // The lock state is read before this code checks anything out, so it
			                // reflects locks that were already there.
			                boolean isCheckedOut = isCheckedOut(icmddo);
			                // Share ids are queued before the delete runs; if the batch fails, the
			                // fallback clears these lists and rebuilds them from the items it
			                // actually deletes.
			                if (sharingEnabled) {
			                	JSONObject shareRecords = CMUtil.getShareRecords(docIds[i], dsICM, request);
			                	if (shareRecords != null) {
			                		JSONObject shareObject = (JSONObject) shareRecords.get(shareClientId);
			                		if (shareObject != null) {
			                			String boxFileId = (String) shareObject.get("b");
			                			if (boxFileId != null) {
			    							// With an all-versions delete, any share record for
			    							// this client is queued whatever version it points at.
			    							if (allversions!=null && allversions.equalsIgnoreCase("true")) { //$NON-NLS-1$
			        							Logger.logDebug(
			        									this, 
			        									methodName, 
			        									request, 
			        									"Found share object for all version delete." + " Document " + docIds[i]);
			    								boxShareFileIds.add(boxFileId);
			    								sharedDocumentIds.add(docIds[i]);				
			                				}
			                				else {
				                				DKPidICM pid = (DKPidICM)icmddo.getPidObject();
				                				// For a single-version delete, the share is queued
				                				// only when its recorded version "v" equals this
				                				// item's version string. For example, item version
				                				// "3" with share "v" = "3" is queued, while share
				                				// "v" = "2" is not.
				                				if (pid.getVersionNumber().equals(shareObject.get("v"))) {
				        							Logger.logDebug(
				        									this, 
				        									methodName, 
				        									request, 
				        									"Found share object for single version delete." + " Document = " + docIds[i] + "; Version = " + pid.getVersionNumber());
				    								boxShareFileIds.add(boxFileId);
				    								sharedDocumentIds.add(docIds[i]);				                					
				                				}
			                				}
			                			}
			                		}
			                	}
			                }
			                if (isCheckedOut) {
			                    String checkedOutBy = dsExt.checkedOutUserid(icmddo);
			                    // If checked out by current user, put in collections and delete all at once
			                    if (currentUser.toUpperCase().equals(checkedOutBy.toUpperCase())) {
			                    	docidsCollection.addElement(icmddo);
			                    }
			                    else {
			                    	ds.checkOut(icmddo);  // This should throw an exception ...
			                    }
			                }
			                else {
		                    	// Items that nobody holds are checked out first, so the batch
		                    	// delete runs on items this session holds.
		                    	ds.checkOut(icmddo);
			                    docidsCollection.addElement(icmddo);
			                }
			            }
						
						// Passing -1 is how the all-versions case is chosen here; otherwise the
						// single-argument deleteObjects is called.
						if (allversions !=null && allversions.equalsIgnoreCase("true")) { //$NON-NLS-1$
		        			Logger.logDebug(this, methodName, request, "About to delete all versions"); //$NON-NLS-1$
		                    ds.deleteObjects(docidsCollection,-1);
			            }
						else {
		        			Logger.logDebug(this, methodName, request, "About to delete latest version"); //$NON-NLS-1$
		                    ds.deleteObjects(docidsCollection);
			            }
						
		                // The success message counts the ids sent. Three ids produce
		                // "delete.multi.success.multi" with "3", while one id produces
		                // "delete.single.success".
		                if (docIds.length > 1)
		                {
		                	deleteItemMediator.addMessage("delete.multi.success.multi", String.valueOf(docIds.length)); //$NON-NLS-1$
		                }
		                else
		                {
		                	deleteItemMediator.addMessage("delete.single.success"); //$NON-NLS-1$
		                }
		                // Every requested id is reported as deleted only because the whole batch
		                // call returned without an exception.
		                for (int j=0; j < docIds.length; j++) {
        					deletedDocIds.add(docIds[j]);
		                }
					}
					catch (Exception e)
					{
						// With a single id there is nothing to retry, so the code only releases
						// the lock and reports the failure.
						if (docIds.length <= 1)
						{
							try
							{
						        // icmddo is the last item fetched before the failure; the inner
						        // catch only logs problems in this cleanup, so they never hide the
						        // original error.
						        boolean isCheckedOut = isCheckedOut(icmddo);
						        // Only bother checking in if we checked it out
			                    if (isCheckedOut) {
				                    String checkedOutBy = dsExt.checkedOutUserid(icmddo);
				                    if (currentUser.toUpperCase().equals(checkedOutBy.toUpperCase())) {
				                		checkin(request, dsExt, icmddo);
				                    }
			                    }
			                    else {
			            			checkin(request, dsExt, icmddo);
			                    }
							}
							catch (Exception ex)
							{
								Logger.logWarning(this, methodName, request, ex.getMessage());
							}
							// Only this one usage error code gets its own message; every other
							// failure reports "delete.none".
							if (e instanceof DKUsageError && ((DKUsageError)e).errorCode()==7393)
							{
								// Cannot delete folder containing one or more items
								deleteItemMediator.addError("delete.folder.notEmpty"); //$NON-NLS-1$
							}
							else
							{
								deleteItemMediator.addError("delete.none"); //$NON-NLS-1$
							}
						}
						else
						{
							//Delete items individually
							int errorCount = 0;
							int successCount = 0;
							ArrayList errorItemNames = new ArrayList();
							ArrayList errorItems = new ArrayList();
							ArrayList errorItemMessages = new ArrayList();
							// Share lists filled during the failed batch are dropped, because some
							// of those items may not end up deleted.
							boxShareFileIds.clear();
							sharedDocumentIds.clear();
							for (int i = 0; i < docIds.length ; i++)
							{
								try
								{
					                icmddo = getDKDDO(ds, dsICM, docIds[i]);
					                boolean isCheckedOut = isCheckedOut(icmddo);
				                    if (isCheckedOut) {
				                	    String checkedOutBy = dsExt.checkedOutUserid(icmddo);
					                	// If checked out by current user, put in collection
					                	if (currentUser.toUpperCase().equals(checkedOutBy.toUpperCase())) {
					                		docidsCollection.addElement(icmddo);
					                	}
					                	else {
											Logger.logInfo(this, methodName, request, "item is checked out by another user: " + checkedOutBy + " for " + docIds[i]); //$NON-NLS-1$
											ds.checkOut(icmddo);
					                	}
				                    }
				                    else {
				                    	ds.checkOut(icmddo);
				                    	docidsCollection.addElement(icmddo);
					                }
									// Each item is deleted on its own, so one failure does not
									// stop the rest of the loop.
									ds.deleteObject(icmddo);
									// The success count and deleted-id list are updated only after
									// deleteObject returns.
									successCount++;
		        					deletedDocIds.add(docIds[i]);
									// The share lookup runs after a successful delete, so only
									// items actually removed are queued for share removal.
									if (sharingEnabled) {
					                	JSONObject shareRecords = CMUtil.getShareRecords(docIds[i], dsICM, request);
					                	if (shareRecords != null) {
					                		JSONObject shareObject = (JSONObject) shareRecords.get(shareClientId);
					                		if (shareObject != null) {
					                			String boxFileId = (String) shareObject.get("b");
					                			if (boxFileId != null) {
					    							if (allversions!=null && allversions.equalsIgnoreCase("true")) { //$NON-NLS-1$
					        							Logger.logDebug(
					        									this, 
					        									methodName, 
					        									request, 
					        									"Found share object for all version delete." + " Document " + docIds[i]);
					    								boxShareFileIds.add(boxFileId);
					    								sharedDocumentIds.add(docIds[i]);				
					    							}
					                				else {
					    				                DKPidICM pid = (DKPidICM)icmddo.getPidObject();
					    				                if (pid.getVersionNumber().equals(shareObject.get("v"))) {
					    				                	Logger.logDebug(
					    				                			this, 
					    				                			methodName, 
					    				                			request, 
					    				                			"Found share object for single version delete." + " Document = " + docIds[i] + "; Version = " + pid.getVersionNumber());
					    								boxShareFileIds.add(boxFileId);
					    								sharedDocumentIds.add(docIds[i]);						    					
					        			            }
					                				}
					                			}
					                		}
					                	}
					                }
								}
								catch (Exception deleteException)
								{
									// The failure is counted before the unlock attempt, so a
									// failed check-in does not change the count.
									errorCount++;
									Logger.logInfo(this, methodName, request, deleteException.getMessage());
									// attempt to unlock document in CM
									try {
										boolean isCheckedOut = isCheckedOut(icmddo);
								        // Only bother checking in if we checked it out
					                    if (isCheckedOut) {
						                    String checkedOutBy = dsExt.checkedOutUserid(icmddo);
						                    if (currentUser.toUpperCase().equals(checkedOutBy.toUpperCase())) {
						                		checkin(request, dsExt, icmddo);
						                    }
					                    }
					                    else {
					            			checkin(request, dsExt, icmddo);
					                    }
									}
									catch (Exception ex) {
										Logger.logWarning(this, methodName, request, ex.getMessage());
									}
									// The raw id goes in first as the display name, and the
									// localized exception message goes in at the same index.
									errorItemNames.add(docIds[i]);
									errorItemMessages.add(deleteException.getLocalizedMessage());
									try {
										// A display item is built from the id so its name can be
										// fetched later; if this throws, the failure is still
										// counted but has no entry in errorItems.
										DKDDO tempDDO = dsICM.createDDO(docIds[i]);
										CMItem tempItem = new CMItem(request, connection, docIds[i]);
										tempItem.setItem(tempDDO, null);
										tempItem.setDateFormats(getDateFormats());
										errorItems.add(tempItem);
									}
									catch (Exception ignore) {}
								}
							}
							if (docIds.length == 1 && errorCount > 0) {
								deleteItemMediator.addWarning("delete.none"); //$NON-NLS-1$
							}
							else if (errorCount > 0) {
                                try {
                                // Only base attributes and the ACL name are requested, and
                                // outbound links are turned off, because the items are needed only
                                // for their names.
                                DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
                                dkRetrieveOptions.baseAttributes(true);
                                dkRetrieveOptions.basePropertyAclName(true);
                                dkRetrieveOptions.linksOutbound(false);
                                CMItem[] errorItemsArr = (CMItem[])errorItems.toArray(new CMItem[errorItems.size()]);
                                // On success the failed items' ids are replaced by their retrieved
                                // names. If retrieval throws, or a display item is missing for any
                                // failed item, the ids stay in place.
                                CMItem.retrieveItemGroup(request, errorItemsArr, dkRetrieveOptions);
                                if (errorItemsArr.length == errorItemNames.size()) {
                                errorItemNames.clear();
                                for (int itemCounter = 0; itemCounter < errorItemsArr.length; itemCounter++) {
                                	errorItemNames.add(errorItemsArr[itemCounter].getName());
                                }
                                }
                                }
                                catch (Exception ignore) {}
                                // Builds one warning string from "name: reason" pairs joined by
                                // two HTML line breaks. Two failures give "a: r1<br/><br/>b: r2".
                                String docNames = "";
                                for (int iErrorCounter = 0; iErrorCounter < errorItemNames.size(); iErrorCounter++)
								{
                                	String docName = (String)errorItemNames.get(iErrorCounter);
                                	String reason = (String)errorItemMessages.get(iErrorCounter);
                                	if (docNames.length() > 0) {
                                		docNames += "<br/><br/>";
                                	}
                                	docNames += docName + ": " + reason;
								}
								// The warning carries the failure count and the joined details.
								// Success messages are added separately below, so a partial result
								// can show both.
								deleteItemMediator.addWarning("delete.partial", String.valueOf(errorCount), docNames); //$NON-NLS-1$ 
							}
							// Success messages are chosen by the count of items actually deleted:
							// one gives the single form, two or more give the counted form, and
							// zero adds nothing.
							if (successCount == 1)
							{
								deleteItemMediator.addMessage("delete.multi.success.single"); //$NON-NLS-1$ 
							}
							else if (successCount > 1)
							{
								deleteItemMediator.addMessage("delete.multi.success.multi", String.valueOf(successCount)); //$NON-NLS-1$ 
							}
						}
   					}
					// Shares are removed only if at least one item was deleted and share ids were
					// collected for deleted items.
					if (deletedDocIds.size() > 0 && !boxShareFileIds.isEmpty() && !sharedDocumentIds.isEmpty()) {
						BoxDeleteShares boxDeleteShares = new BoxDeleteShares(
								request, shareRepositoryId, shareRepositoryConfig, deleteItemMediator, boxShareFileIds, sharedDocumentIds);
						boxDeleteShares.Delete();
					}
					// Sharing status is cleared only when the parameter is absent or "false".
					// After an all-versions delete the items no longer exist, so their status is
					// not touched.
					if (allversions==null || allversions.equalsIgnoreCase("false")){ //$NON-NLS-1$
						for (int i=0; i<sharedDocumentIds.size(); i++) {
							String shareDocumentId = sharedDocumentIds.get(i);
							CMUtil.deleteSharingStatus(shareDocumentId, dsICM, request, shareClientId);
						}
					}
					// The list is set even when it is empty, so the client always gets the
					// deleted-id list for this branch.
					deleteItemMediator.setDeletedItemIds(deletedDocIds);
				}
			}
			catch (Exception e)
			{
				// Failures outside the item loops, such as reading the configuration, getting the
				// connection or removing shares, end here. The mediator then gets a general error,
				// and deleted ids are not set.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				deleteItemMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
			}
		}
		Logger.logExit(this, methodName, request);
		// The mediator is written in every case, carrying whatever messages, warnings or errors
		// were added above.
		writeJSONMediator(request, response);

		// Stop the monitoring data logger for the delete item action
		counter.stop();
	}


	/**
	 * This code first creates the DKDDO from the item id
	 * and then retrieves it.
	 * @param docId The item Id
	 * @return dkDDO The document dd object.
	 * @throws Exception
	 */
	protected DKDDO getDKDDO(DKDatastoreICM ds, DKDatastoreICM dsICM, String docId) throws Exception
	{
		// Builds a data object from the id, then fetches it with attributes, child items, folder
		// links and checkout details, so callers can read its lock state and version right away.
		String methodName = "getDKDDO"; //$NON-NLS-1$
		DKDDO icmddo = null;
		// We need to create the ddo first to be able to determine if the item is
		// checked out or not.
		icmddo = ds.createDDO(docId);
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
		dkRetrieveOptions.linksOutbound(true);
		dkRetrieveOptions.baseAttributes(true);//retrieve doc attributes
		dkRetrieveOptions.childAttributes(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.linksTypeFilter("DKFolder"); //$NON-NLS-1$
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);
		// The pid from the created object is changed in place, so the version fix below affects
		// the retrieve that follows.
		DKPidICM pid = (DKPidICM)icmddo.getPidObject();
		// If docId has no version, set it to v1.
		if (pid.getVersionNumber().equals("0")) //$NON-NLS-1$
		{
			// Besides setting version "1", the latest-version option is also turned on for this
			// retrieve.
			pid.setVersionNumber("1"); //$NON-NLS-1$
			dkRetrieveOptions.functionVersionLatest(true);
		}
		// Any failure in the retrieve goes to the caller, where it triggers the batch fallback or
		// counts as a failed item.
		icmddo.retrieve(dkRetrieveOptions.dkNVPair());
		return icmddo;
	}

	/**
	 * This method determines if the item is currently checked out.
	 * @param icmddo The document dd object.
	 * @return true if the item has a checked out user id.
	 */
	private boolean isCheckedOut(DKDDO icmddo) 
	{
		// Returns true only when the item has a Checked_Out_UserID property (id greater than 0)
		// whose value is not null. A usage error while reading it counts as not checked out.
		boolean rc = false;
		String userid = null;
		
		try {
	        short propId = icmddo.propertyId ("Checked_Out_UserID"); //$NON-NLS-1$
	        if( propId > 0 ) {
	            userid = (String)icmddo.getProperty( propId );
	        }
		}
		catch (DKUsageError ex) {
			// nothing at this point
		}
		
		if (userid != null) {
			rc = true;
		}
		return rc;
	}

	/**
	 * This method checks the item in.
	 */
	private boolean checkin(
		HttpServletRequest request, 
		DKDatastoreExtICM dsExt,
		DKDDO icmddo) throws DKException, Exception
	{
		// rc is never changed, so this always returns false; callers ignore the result and rely on
		// the exception if check-in fails.
		String methodName = "checkin"; //$NON-NLS-1$
		boolean rc = false;
		// Exceptions from check-in are not caught here; every caller wraps this call in its own
		// catch and logs a warning.
		dsExt.checkIn(icmddo);
		Logger.logDebug(this, methodName, request, "item checked in" );
		return rc;
	}

	/**
	 * Validates incoming request parameters.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		// Retrieve resources - ensure ResourceEntry is in Session
		getResources(request);
		
		CMDeleteItemMediator deleteItemMediator = (CMDeleteItemMediator)getMediator(request);
		
		String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
		
		String[] pid = request.getParameterValues("docid"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: # docids sent = " + (pid != null ? pid.length : 0)); //$NON-NLS-1$
		
		// Make sure we have valid repository Id and documents 
		// to work with.
		if (repositoryId == null || repositoryId.trim().length()<1)
		{
			deleteItemMediator.addError("error.parm.null","repositoryId"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		// Both checks always run, so a request missing both parameters reports both errors at
		// once.
		if (pid == null || pid.length < 1)
		{
			deleteItemMediator.addError("error.parm.null","docid"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		// The result reads the request's error flag rather than a local variable, so an error flag
		// already set on this request also fails validation.
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Method to create DeleteItemMediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		CMDeleteItemMediator deleteItemMediator = new CMDeleteItemMediator(request,
			getResources(request), request.getLocale());
		// The mediator is also stored as the "mediator" request attribute, alongside being
		// returned.
		request.setAttribute("mediator", deleteItemMediator); //$NON-NLS-1$
		return deleteItemMediator;
	}
		

}
