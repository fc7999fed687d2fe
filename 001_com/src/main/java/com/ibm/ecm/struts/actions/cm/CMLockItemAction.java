/*
 * Checks out the content-manager items named by the repeated docid request parameter and replies
 * with a JSON search-results payload describing them. executeAction first calls getConfigInfo,
 * which fills the page size, maximum results and date formats that later steps read back through
 * the getters. It then loads the item type definition into the CMSearchResultsMediator and checks
 * out each item, collecting failures into parallel lists that become a warning. Finally it wraps
 * the items in a CMSearchResults bean. All datastore work and the response write run while holding
 * the lock on the request's DKDatastoreICM, so requests sharing that object proceed one at a time.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks out documents.
 * 
 */
public class CMLockItemAction extends CMBaseAction {

	/**
	 * Set by getConfigInfo only when a repository configuration is found; otherwise it keeps its
	 * previous value, which starts at 0.
	 */
	private int pageSize = 0;
	private int maxResults = 0;
	/**
	 * Passed to every CMItem, to the results bean and to the mediator; stays null until
	 * getConfigInfo finds a repository configuration.
	 */
	private WCDateFormat wcDateFormats = null;
	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response)throws Exception {
		String methodName = "executeAction";
		
		Logger.logEntry(this, methodName, request);
		
		String serverName = request.getParameter("repositoryId");
		// Times the whole checkout, including the response write, under the checkout-document
		// counter for this repository.
		PchUserMonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.CHECKOUT_DOCUMENT);
		counter.start();

		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator)getMediator(request);

		//get the connection
		DKDatastoreICM dsICM = getDataStore(request);

		Logger.logDebug(this, methodName, request, "Entering synchronized block");
		// The response is written inside this block, so the datastore lock is held until the JSON
		// has been sent.
		synchronized (dsICM) {


			try {


				// get configuration info
				getConfigInfo( request );

				// Only the first docid value, used just for logging; docIds below holds every
				// value.
				String docId = request.getParameter("docid");
				Logger.logDebug(this, methodName, request, "serverName = " + serverName);

				String entityName = request.getParameter("template_name");
				Logger.logDebug(this, methodName, request, "entityName = " + entityName);

				//check out the documents from this location
				Logger.logDebug(this, methodName, request, "docid param values=" + docId);
				// One item is processed per value, so docid=A&docid=B runs the loop twice and
				// takes the multi-item message path.
				String[] docIds = request.getParameterValues("docid");

				// retrieve item type
				DKDatastoreDefICM dsDefICM 			= (DKDatastoreDefICM) dsICM.datastoreDef();
				// The item type named by template_name, together with its reference attribute
				// groups and child component types, lets the mediator describe the items'
				// attributes in the JSON.
				DKComponentTypeDefICM itemType 		= (DKComponentTypeDefICM) dsDefICM.retrieveEntity(entityName);				
				searchResultsMediator.setItemType(itemType);
				//reference attributes
				dkCollection referenceAttributes = itemType.listAttrGroups(99);
				searchResultsMediator.setReferenceAttributes(referenceAttributes);
				//child items
				DKSequentialCollection compTypes	= (DKSequentialCollection)itemType.listSubEntities();
				searchResultsMediator.setChildComponents(compTypes);
				searchResultsMediator.setConnection(getConnection(request));

				DKDatastoreExtICM dsExt = getDataStoreExt(request);

				//handle multiple docids
				// step 1: need to retrieve the checked out document (to set the checked out flag)
				Vector<CMItem> vectorHits = new Vector<CMItem>(docIds.length);

				Logger.logDebug(this, methodName, request, " number of docids:" + docIds.length);

				CMItem item = null;
				CMConnection connection = getConnection(request);


				// Without a live connection or checkOut support, no item is processed, the results
				// stay empty and no message is added.
				if (dsICM != null && dsICM.isConnected() && dsExt.isSupported("checkOut")) {

					//multi item check-out
					int errorCount = 0;
					int successCount = 0;

					//keep track of documents that could not be checked out
					ArrayList<String> errorItemNames = new ArrayList<String>();
					ArrayList<CMItem> errorItems = new ArrayList<CMItem>();
					ArrayList<String> errorItemMessages = new ArrayList<String>();
					ArrayList<String> errorItemReasons = new ArrayList<String>();

					for (int i = 0; i < docIds.length; ++i) {

						try {

							//check out each document
							DKDDO icmddo = dsICM.createDDOFromPID(docIds[i]);
							//create the Item Object
							item = new CMItem(request, connection, icmddo, "");
							item.setItemState(1);
							item.setDateFormats( getDateFormats() );

							//add to the collection
							vectorHits.add(item);

							//initialize the checked out item
							if(!dsExt.isCheckedOut(icmddo))
							{
								dsExt.checkOut(icmddo);
								successCount++;
								Logger.logDebug(this, methodName, request, "item is checked out " + docIds[i]);

							} 
							else {

								String checkedOutUserid = dsExt.checkedOutUserid(icmddo);
								String loggedOnUserid =dsExt.getDatastore().userName();
								Logger.logDebug(this, methodName, request, "checked out by =" + checkedOutUserid);
								Logger.logDebug(this, methodName, request, "user name currently logged on=" + loggedOnUserid);

								// Only a single-id request turns a lock held by another user into
								// an error, and the user ids are compared ignoring case; in a
								// multi-id request such an item is simply included.
								if (docIds.length == 1 && checkedOutUserid.equalsIgnoreCase( loggedOnUserid ) == false) {
									searchResultsMediator.addError("error.lock.lockedByOtherUser");
								}
							}
							// The lock state and user read back here are used only for the debug
							// log below.
							boolean checkedOut = item.isCheckedOut();
							String user = item.getCheckedOutUserid();

							item.getAttrName();
							item.getAttrValues();
							item.getMimeType();

							Logger.logDebug(this, methodName, request, "item value checked out = " + checkedOut + " and checked out by " + user);

						} catch (Exception checkoutException) {
							//log the fact that a document was not checked out
							errorCount++;
							Logger.logError(this, methodName, request, checkoutException);
							errorItemNames.add( docIds[i] ); 
							errorItemMessages.add( checkoutException.getLocalizedMessage() );

                            //step 2: need to retrieve the document that we could not connect to from content manager

                            try {
                                // Reloads the failed item so its document name can be shown later.
                                // If this also fails, the pid stays in the name list and the item
                                // is not added to errorItems.
                                DKDDO tempDDO = dsICM.createDDOFromPID(docIds[i]);
                                CMItem tempItem = new CMItem(request, connection, docIds[i]);
                                tempItem.setItem(tempDDO, null);
                                tempItem.setDateFormats(getDateFormats());
                                errorItems.add(tempItem);
                                errorItemReasons.add(checkoutException.getLocalizedMessage());
                            } catch (Exception e) {
                            }
						}
					}

						//build out how many documents were checked out or not
						if (docIds.length>1) {

							if (errorCount > 0) {
							    try {
								//reset error items list; replacing pids with their corresponding doc names
		                        DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
		        		        dkRetrieveOptions.baseAttributes( true );
		        		        dkRetrieveOptions.basePropertyAclName( true );
		        		        dkRetrieveOptions.linksOutbound( false );
		                        CMItem[] errorItemsArr = errorItems.toArray(new CMItem[errorItems.size()]);
		                        CMItem.retrieveItemGroup(request, errorItemsArr, dkRetrieveOptions);
		                        // Replaces the pid-based lists with names and reasons taken from
		                        // the reloaded items, keeping each name at the same index as its
		                        // reason; if retrieveItemGroup throws, the lists keep the pids and
		                        // the original messages.
		                        errorItemNames.clear();
		                        errorItemMessages.clear();
		                        errorItemMessages.addAll(errorItemReasons);
		                        for(int itemCounter=0; itemCounter<errorItemsArr.length; itemCounter++)
		                        {
		                            errorItemNames.add(errorItemsArr[itemCounter].getName());
		                        }
							    } catch(Exception e) {}
							    
							    // Joins "name: reason" entries with two HTML line breaks; two
							    // failures give "DocA: msg1<br/><br/>DocB: msg2".
							    String docNames = "";
							    
							    for (int iErrorCounter = 0; iErrorCounter < errorItemNames.size(); iErrorCounter++) {
							    	String docName = errorItemNames.get(iErrorCounter);
							    	String reason = errorItemMessages.get(iErrorCounter);
							    	
							    	if (docNames.length() > 0) {
							    		docNames += "<br/><br/>";
							    	}
							    	
							    	docNames += docName + ": " + reason;
							    }
							    							    
							    // The count comes from errorItems, which holds only the failed
							    // items that could be reloaded.
							    searchResultsMediator.addWarning("document.checkout.partial", String.valueOf(errorItems.size()), docNames);
							} 
							
							//include a success message if at least one item was checked out
							if (successCount == 1) {
								searchResultsMediator.addMessage("document.checkout.multi.success.single");
							} else if (successCount > 1) {
								String multiSuccessMessage = String.valueOf(successCount);
								searchResultsMediator.addMessage("document.checkout.multi.success", multiSuccessMessage);								
							}							
						}
						else {
							// Single id: a success message when it was checked out now, a warning
							// when it failed, and neither when it was already checked out.
							if (successCount == 1) { 
								searchResultsMediator.addMessage("document.checkout.single.success");
							} else if (errorCount > 0) {
								searchResultsMediator.addWarning("document.checkout.single");
							}
						}


				}

				// generate the json for the item
				CMSearchResults newSearchResults = new CMSearchResults(request,connection);
				newSearchResults.setPageSize(getPageSize());
				newSearchResults.setWcDateFormats( getDateFormats() );
				newSearchResults.newResults(vectorHits, false, false, false);

				Logger.logDebug(this, methodName, request, " number of items found -->  [Vector = " + vectorHits.size() + "]" + " [SearchResults Bean = " + newSearchResults.getCount() + "]");

				// store search results AJAX bean in mediator
				searchResultsMediator.setDateFormats(this.getDateFormats());
				searchResultsMediator.setSearchResults(newSearchResults);


			} catch (Exception e) {
				// log the FDC - failure data capture
				logFDC(request, response, null, methodName);

				// log the exception
				Logger.logError(this, methodName, request, e);

				// add error/exception message into response
				searchResultsMediator.addError("error.exception.general", e.getMessage());
			}

			// write the response
			writeJSONMediator(request, response);
		}
		Logger.logDebug(this, methodName, request, "Leaving synchronized block");

		counter.stop();

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Checks only the first docid value. Each blank parameter adds its own error, so missing both
	 * gives two errors, and the result is the negation of the request's error flag.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		String methodName = "validateRequest";
		
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);
			
		if (repositoryId == null || repositoryId.trim().length() < 1){
			baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors( request, true);
		}
		
		if (pid == null || pid.trim().length() < 1){
			baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors( request, true);
		}
		
		Logger.logExit(this, methodName, request);

		return !getRequestHasErrors(request);		
	}

	/**
	 * Stores the mediator under the "mediator" request attribute; executeAction casts its mediator
	 * to CMSearchResultsMediator, the type created here.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
	
	/**
	 * The page size is fixed at 200 whatever the configuration says, while maxResults and the date
	 * formats come from the configuration; with no configuration all three fields stay unchanged.
	 */
	@Override
	public void getConfigInfo( HttpServletRequest request ) throws Exception {
		
		// get the repository configuration
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		
		if (repositoryConfig != null) {
			
			//send back large page size
			this.pageSize = 200;
			
			this.maxResults = repositoryConfig.getMaxResults();
			
			// get date formats
			WCDateFormat wcDateFormats = WCDateFormat.getDateFormats( request, repositoryConfig );
			this.setDateFormats( wcDateFormats );
		}
	}
	
	/**
	 * Set the wcDateFormats
	 */
	@Override
	public void setDateFormats( WCDateFormat value )
	{
		this.wcDateFormats = value;
	}
	
	/**
	 * Retrieves the wcDateFormats
	 */
	@Override
	public WCDateFormat getDateFormats()
	{
		return this.wcDateFormats;
	}
	
	/**
	 * Get maxResults
	 */
	@Override
	public int getMaxResults()
	{
		return maxResults;
	}
	
	/**
	 * Set the maxResults
	 */
	@Override
	public void setMaxResults( int value )
	{
		this.maxResults = value;
	}
	
	/**
	 * Retrieves the pageSize
	 */
	@Override
	public int getPageSize()
	{
		return this.pageSize;
	}	

	/**
	 * Set the pageSize
	 */
	@Override
	public void setPageSize( int value)
	{
		this.pageSize = value;
	}
	
	/**
	 * Logs the first docid, repositoryId and template_name at info level when executeAction
	 * catches an exception.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		String docId = request.getParameter("docid");
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

		String entityName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);
		Logger.logInfo(this, methodName, request, "docid param values=" + docId);
	}
}
