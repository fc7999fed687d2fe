/*
 * Cancels the checkout of every pid in the repeated "docid" parameter while holding a lock on the
 * request's datastore object. It first sets up the search-results mediator with the item type
 * named by "template_name", that type's attribute groups and child component types, and the
 * connection. For each pid it builds a DDO, wraps it in a CMItem, adds the item to the hits, and
 * checks it in only if it is checked out. A failure on one item is recorded and the loop moves on,
 * so one bad pid does not stop the rest. The hits become a new CMSearchResults on the mediator,
 * with a message chosen by the pid count and failure count, and the mediator is written as JSON
 * even after an error.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cancels the checkout of the items with the specified pids and returns them as search results.
 * Items that are not checked out are left unchanged.
 */
public class CMUnlockItemAction extends CMBaseAction{

	
	static private final String COPYRIGHT = 
		"Licensed Materials - Property of IBM "
		+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " 
		+ "(c) Copyright IBM Corp. 2004, 2006. "
		+ " All Rights Reserved."
		+ " US Government Users Restricted Rights"
		+ " Use, duplication or disclosure restricted by GSA ADP Schedule"  
		+ " Contract with IBM Corporation";  	

	@Override
	public void executeAction( HttpServletRequest request, HttpServletResponse response) throws Exception{

        final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);			

		String serverName =request.getParameter("repositoryId");
		
		// The counter is started before the datastore lock is taken and stopped after it is
		// released, so the time spent waiting for the lock is counted.
		PchUserMonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.CANCEL_CHECKOUT);				
		
		counter.start();
		
        CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);
        
		
		DKDatastoreICM dsICM = this.getDataStore(request);

		Logger.logDebug(this, methodName, request, "Entering synchronized block");
		// Locking on the shared datastore object keeps other requests that lock the same object
		// from interleaving their datastore calls with the item-type setup and check-ins below.
		synchronized(dsICM){
			try{

				// Only the first docid value is read here, and it is used only for logging; the
				// loop uses every value from getParameterValues.
				String docId = request.getParameter("docid");
				Logger.logDebug(this, methodName, request, "serverName = " + serverName);
				String entityName = request.getParameter("template_name");				
				Logger.logDebug(this, methodName, request, "entityName = " + entityName);

				// Set the date formats for the mediators 
				searchResultsMediator.setDateFormats( com.ibm.ecm.util.WCDateFormat.getDefaultDateFormats(request)	);

				Logger.logDebug(this, methodName, request, "docid param values=" + docId);
				String[] docIds = request.getParameterValues("docid");

				DKDatastoreICM ds = this.getDataStore(request);

				// An exception anywhere in this item-type setup goes to the outer catch, so no
				// item is checked in and only a general error is reported.
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();

				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(entityName);				

				searchResultsMediator.setItemType(itemType);
				dkCollection referenceAttributes = itemType.listAttrGroups(99);
				searchResultsMediator.setReferenceAttributes(referenceAttributes);				
				DKSequentialCollection compTypes = (DKSequentialCollection) itemType.listSubEntities();
				searchResultsMediator.setChildComponents(compTypes);
				searchResultsMediator.setConnection( getConnection(request) );
				
				
				
								
				DKDatastoreExtICM dsExt = this.getDataStoreExt(request);

				Vector<String> errorItemNames = new Vector<String>();
				// The vector is sized to the pid count; each item is added before its check-in is
				// tried, so an item whose check-in fails still appears in the results.
				Vector<CMItem> vectorHits = new Vector<CMItem>(docIds.length);
				ArrayList<String> errorItemMessages = new ArrayList<String>();
				CMItem item = null;

				CMConnection connection = getConnection(request);
				// This exception is caught by the outer catch below, which reports it as a general
				// error before any pid is processed.
				if (ds == null || !ds.isConnected() || !dsExt.isSupported("checkIn")) {
					throw new Exception("The datastore is not connected or check-in is not supported.");
				}else{
					for(int i=0;i < docIds.length;i++){
						// Resetting item makes the catch report the raw pid, not the previous
						// iteration's item name, when createDDOFromPID or the CMItem constructor
						// fails.
						item = null;
						try{
							
							DKDDO icmddo = ds.createDDOFromPID(docIds[i]);
														
							item = new CMItem(request, connection,icmddo,"", false, false, false);
							item.setDateFormats( com.ibm.ecm.util.WCDateFormat.getDefaultDateFormats(request) );
							vectorHits.add(item);
														
							// Items that are not checked out are left alone and only logged, and
							// they are still counted as successes.
							if (dsExt.isCheckedOut(icmddo)) {
								dsExt.checkIn(icmddo);
								Logger.logDebug(this, methodName, request, "item is unlocked " + docIds[i] );	
								
							} else {					
								Logger.logDebug(this, methodName, request, "item not checked out");
								Logger.logDebug(this, methodName, request, "user name currently logged on=" + dsExt.getDatastore().userName());

							}
														
							boolean checkedOut = item.isCheckedOut();
							String user = item.getCheckedOutUserid();
							item.getAttrName();
							item.getAttrValues();
							item.getMimeType();
							Logger.logDebug(this, methodName, request, "item value unlocked  = "+checkedOut +" and checked out by "+user+" getAttrName= "+item.getAttrName()+"");
							
						}catch(Exception ex){
							Logger.logError(this, methodName, request, ex);
							// The failure entry uses the item's name once the CMItem exists, and
							// the pid string otherwise; errorItemNames and errorItemMessages are
							// always appended together, so their indexes match.
							errorItemNames.add(item != null ? item.getName() : docIds[i]);
							errorItemMessages.add(ex.getLocalizedMessage());
						}//catch
					}				
				}
				// The result set holds every item that was built, whether or not its check-in
				// succeeded.
				CMSearchResults newSearchResults = new CMSearchResults(request, connection);				 
				newSearchResults.newResults(vectorHits, false, false, false);
				
				Logger.logDebug(this, methodName, request, " number of items found -->  [Vector = " + vectorHits.size() + "] [SearchResults Bean = " + newSearchResults.getCount() + "]");
				
				 
				searchResultsMediator.setSearchResults( newSearchResults );
				// With several pids the message depends on the failures: for example, 3 pids with
				// no failures gives the "successful" message with count "3", and 3 pids with 1
				// failure gives the "partial" warning with count 1 and that item's details.
				if( docIds.length > 1 ){
					if( errorItemNames.size() == 0 ){
						searchResultsMediator.addMessage("document.cancelcheckouts.successful", String.valueOf( docIds.length ) );
					}else{
						// Entries are joined as "name: message" separated by two <br/> tags, for
						// example "A: m1<br/><br/>B: m2" for two failures.
						String docNames = "";
						for( int i = 0 ; i < errorItemNames.size() ; i++ ){
							if( i > 0 ){
								docNames = docNames + "<br/><br/>";
							}
							docNames = docNames + errorItemNames.get(i).toString() + ": " + errorItemMessages.get(i);
						}
						searchResultsMediator.addWarning("document.cancelcheckout.partial", errorItemNames.size(), docNames );
					}
				}else{
					// A single pid gets a plain success or error key, with no item name or
					// exception text.
					if( errorItemNames.size() == 0 ){
						searchResultsMediator.addMessage("document.cancelcheckout.successful");
					}else{
						searchResultsMediator.addMessage("document.cancelcheckout.error");
					}					
				}
															
			}catch(Exception ex){
				// This catch is reached on setup failures or a disconnected datastore; the request
				// parameters are logged, and the results may never have been set on the mediator.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, ex);
				searchResultsMediator.addError( "error.exception.general", ex.getMessage() );
			}
	
			// The response is written while the lock is still held, so it goes out before another
			// request on the same datastore can proceed.
			writeJSONMediator( request, response);
		}
		Logger.logDebug(this, methodName, request, "Leaving synchronized block");
		
		
		
		counter.stop();
		
		Logger.logExit(this, methodName, request);
	}
	
		
	/**
	 * ValidateRequest - Typically where request parameters are validated
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

        final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		/*
		 * Verify request parameters are valid.  Error and log all failures.
		 */

		BaseMediator baseMediator = getMediator(request);
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);
		

		// A value made only of whitespace counts as missing; both checks always run, so a request
		// missing both parameters reports two errors.
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			this.setRequestHasErrors(request, true);
		}
		if (pid == null || pid.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "docid");
			this.setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);

		// The flag is read back from the request, so this returns false when either check above
		// marked the request as having errors.
		return !this.getRequestHasErrors(request);

	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
        // executeAction casts the request's mediator to CMSearchResultsMediator, which relies on
        // this method creating that type.
        CMSearchResultsMediator baseMediator = 
        	new CMSearchResultsMediator(request, getResources(request), request.getLocale() );
        request.setAttribute("mediator", baseMediator);
        return baseMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		/*
		 * Add parameters to FDC via Logger.
		 */
		
		String repositoryId = request.getParameter("repositoryId");
		// These three parameters are logged at info level when executeAction's outer catch runs;
		// the param argument is ignored.
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: docid = " + pid);
		String entityName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "entityName = " + entityName );
	}
}
