/*
 * Cancels checkouts and unlocks items for a request that may carry several docid values, then
 * reports the outcome through a search-results mediator written out as JSON. executeAction fetches
 * each id, unlocks folders directly, and cancels the reservation held on the current version of
 * each checked-out document. It collects the refreshed objects into a results bean. Per-document
 * failures are gathered by name and turned into a success, partial or none message, while any
 * other failure becomes a general error. validateRequest requires repositoryId and docid,
 * createMediator supplies the mediator type executeAction casts to, and logFDC records the key
 * parameters on the general error path.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.User;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * P8UnlockItemAction.java
 */

/**
 * Unlock an item.
 */
public class P8UnlockItemAction extends P8BaseAction
{
    private final static String COPYRIGHT = 
        "Licensed Materials - Property of IBM " +
        "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 " +
        "(program number 5724-J33) " +
        "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 " +
        "(program number 5655-H39) " +
        "IBM DB2 Content Manager OnDemand for iSeries V5 " +
        "(program number 5722-RD1) " +
        "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
        "US Government Users Restricted Rights Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
     * Unlocks the requested folders and cancels the checkout of the requested documents.
	 */
	@Override
	public void executeAction( HttpServletRequest request, HttpServletResponse response )
            throws Exception
	{
        final String sourceMethod = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, sourceMethod, request);
        
        // Get the repository id
        String serverName = request.getParameter( "repositoryId" ); //$NON-NLS-1$
                
        // count cancel checkout requests
        MonitoringCounter mCounter = new PchUserMonitoringCounter(
            serverName, PCHCounters.CANCEL_CHECKOUT);
        // The counter is stopped at the very end, after the JSON response is written, so the
        // measured span covers both the processing and the reply.
        mCounter.start();

        // ensure the resources are ready before continuing
        getResources(request);
        // The cast matches the P8SearchResultsMediator built by createMediator below.
        P8SearchResultsMediator mediator = (P8SearchResultsMediator)getMediator(request);
                
		// Get the connection
    	P8Connection p8Conn = getConnection( request );
        Connection ce = p8Conn.getCEConnection();
        ClassDescription classDesc = null;
        // The current user is fetched once, outside the loop; its name feeds only debug logging
        // and plays no part in deciding whether a checkout is cancelled.
        User loggedUser = Factory.User.fetchCurrent( ce, null );
        
        // All work on the shared connection, including writing the response and stopping the
        // counter, runs while holding its monitor, so requests using the same P8Connection
        // instance are processed one at a time.
        synchronized (p8Conn)
        {
            // Unlock an item
            try
            {
                // Get the document id
                String docID = request.getParameter("docid"); //$NON-NLS-1$
                               
                Logger.logDebug(this, sourceMethod, request, "serverName = " + serverName); //$NON-NLS-1$
                
                // give the server name to the mediator
                mediator.setServerName(serverName);
                
                // Get the entity name
                String entityName = request.getParameter("template_name"); //$NON-NLS-1$
                Logger.logDebug(this, sourceMethod, request, "entityName = " + entityName); //$NON-NLS-1$
                          
                Logger.logDebug(this, sourceMethod, request, "docid param values=" + docID); //$NON-NLS-1$
                // Every docid value in the request is processed, while the single-value read above
                // is what gets logged.
                String[] docidArray = request.getParameterValues("docid"); //$NON-NLS-1$
                Logger.logDebug(this, sourceMethod, request, "docid param values=" + docID); //$NON-NLS-1$

                ObjectStore os = p8Conn.getObjectStore();
                // The class named by template_name supplies the display name later set as the
                // folder description; an exception here reaches the outer catch before any item is
                // changed.
                classDesc = Factory.ClassDescription.fetchInstance(os, entityName, null);
                mediator.addClassDescription(classDesc);

                // Get the Document object
                ArrayList<IndependentlyPersistableObject> itemsFound = new ArrayList<IndependentlyPersistableObject>();
                // Holds names of documents whose cancel failed; folders and unsupported objects
                // never add to it, because their failures escape to the outer catch.
                ArrayList<String> errorItems = new ArrayList<String>();
                // Set from each document's reservation state; it feeds only the debug line written
                // after each document.
                boolean itemValueCheckout = false;

                // need to loop thru all the docids
                Logger.logDebug(this, sourceMethod, request, " number of docids:" + docidArray.length); //$NON-NLS-1$

                if (ce != null)
                {
                    for (int i = 0; i < docidArray.length; i++)
                    {
                        // Each id is resolved to whatever persistable object it names, and the
                        // type checks below choose between a folder unlock and a document checkout
                        // cancellation.
                        IndependentlyPersistableObject objectAfterUnlock = P8Util.getPersistableObject(request, p8Conn, docidArray[i]);
                        // Any object that is neither a folder nor a document throws, which leaves
                        // the loop and skips every later id.
                        if (objectAfterUnlock instanceof Folder)
                        {
                            // Unlock P8 folder object
                            Folder folder = (Folder) objectAfterUnlock;
                            folder.unlock();
                            // Saving with REFRESH means the folder added to the results carries
                            // the server's updated state.
                            folder.save(RefreshMode.REFRESH);
                            itemsFound.add(folder);
                           
                        }
                        else if (objectAfterUnlock instanceof Document)
                        {
                            // Unlock P8 document object
                            Document item = (Document) objectAfterUnlock, currVerDoc = item;
                            // Errors from here on are contained per document: they are logged, the
                            // name is recorded, and the loop moves on to the next id.
                            try
                            {
                                // The reservation is read from the current version, so a request
                                // naming an older version is redirected; asking for version 1 of a
                                // series whose current version is 2 checks and cancels through
                                // version 2.
                                boolean isCurrentVersion = currVerDoc.get_IsCurrentVersion();
                                if (!isCurrentVersion)
                                {
                                    currVerDoc = (Document) currVerDoc.get_CurrentVersion();
                                }
                                itemValueCheckout = currVerDoc.get_IsReserved();

                                if (itemValueCheckout)
                                {
                                    Logger.logDebug(this, sourceMethod, request, "item locked " + currVerDoc.get_Id().toString()); //$NON-NLS-1$

                                    // The reservation is read only to log its creator and whether
                                    // it is exclusive or collaborative; the cancel below runs in
                                    // either case, whoever created it.
                                    Document reservation = (Document) currVerDoc.get_Reservation();
                                    String checkedOutBy = reservation.get_Creator();
                                    String loggedOnUsername = loggedUser.get_Name();
                                    ReservationType reservationType = reservation.get_ReservationType();
                                    Logger.logDebug(this, sourceMethod, request, "checked out by = " + checkedOutBy); //$NON-NLS-1$
                                    Logger.logDebug(this, sourceMethod, request, "logged on user name = " + loggedOnUsername); //$NON-NLS-1$
                                    Logger.logDebug(this, sourceMethod, request, "reservation type = " + //$NON-NLS-1$
                                            (reservationType == ReservationType.EXCLUSIVE ? "Exclusive" : "Collaborative")); //$NON-NLS-1$ //$NON-NLS-2$
                                    // cancelCheckout returns the reservation object with its
                                    // deletion pending, and saving that object is what removes the
                                    // reservation on the server.
                                    reservation = (Document) currVerDoc.cancelCheckout();
                                    reservation.save(RefreshMode.NO_REFRESH);
                                    itemValueCheckout = false;

                                    // When the requested id was the reservation itself, that
                                    // object is gone after the save, so the current version takes
                                    // its place in the results and the mediator receives a
                                    // one-entry map from the current version's id to the requested
                                    // id.
                                    if (item.get_VersionStatus() == VersionStatus.RESERVATION)
                                    {
                                        // map the current version's id to the requested docid
                                        HashMap<String, String> updatedDocIds = new HashMap<String, String>(1);
                                        updatedDocIds.put(P8Util.getDocId(currVerDoc.getObjectReference()), docidArray[i]);
                                        mediator.setUpdatedDocIds(updatedDocIds);
                                        
                                        // Refreshing with a null filter reloads the properties so
                                        // the returned row reflects the cancelled checkout.
                                        currVerDoc.refresh((PropertyFilter) null);
                                        itemsFound.add(currVerDoc);
                                    }
                                    else
                                    {
                                        item.refresh((PropertyFilter) null);
                                        itemsFound.add(item);
                                    }
                                }
                                else
                                {
                                    Logger.logDebug(this, sourceMethod, request, "item not checked out"); //$NON-NLS-1$
                                    
                                    Logger.logDebug(this, sourceMethod, request, "logged on user name = " + loggedUser.get_Name()); //$NON-NLS-1$

                                    // Documents that were not checked out are still refreshed and
                                    // returned, and they count as successes.
                                    item.refresh((PropertyFilter) null);
                                    itemsFound.add(item);
                                }
                                Logger.logDebug(this, sourceMethod, request, "item value checkedout  = " //$NON-NLS-1$
                                        + itemValueCheckout + " and checked out by " + loggedUser.get_Name()); //$NON-NLS-1$
                            }
                            catch (Exception e)
                            {
                                // Only the document name is kept for the user message; the
                                // exception detail goes to the log alone.
                                Logger.logError(this, sourceMethod, request, e);
                                if (currVerDoc != null)
                                {
                                    errorItems.add(currVerDoc.get_Name());
                                }
                            }
                        }
                        else
                        {
                            //objectAfterUnlock is neither a Document nor a Folder                            
                            throw new Exception("Unsupported type of object"); //$NON-NLS-1$
                            
                        }
                    
                    }// end of for
                }

                // Create a search results bean to hold the documents
                P8SearchResultsBean pageBean = new P8SearchResultsBean(request);
                // Load up the search results bean with what we found
                pageBean.setHits(itemsFound);


                Logger.logDebug(this, sourceMethod, request, " number of items found -->  [Vector = " //$NON-NLS-1$
                        + itemsFound.size() + "] [SearchResults Bean = " + pageBean.size() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                
                
                // Set the search results as the search results to be displayed
                mediator.setPageSize(pageSize);
                // The bean holds items in request order and leaves out documents whose cancel
                // failed.
                mediator.setSearchResultsBean(pageBean);
                mediator.setFolderDescription( classDesc.get_DisplayName() );
                // Box summary data for the found items is attached only when that integration is
                // enabled and supported for this connection.
                if (P8SocialCollaborationProxy.isBoxShareEnabledAndSupported(request, p8Conn))
                {
                	mediator.setBoxCollaborationProperties(
                		P8SocialCollaborationProxy.retrieveBoxSummaryDataOfDocuments(p8Conn, itemsFound));
                }
                // With several ids the message depends on the failure count: three ids and no
                // failures report success with the count 3, three failures give the none warning,
                // and anything between gives the partial warning.
                if (docidArray.length > 1)
                {
                    if (errorItems.size() == 0)
                    {
                        mediator.addMessage("document.cancelcheckouts.successful", String.valueOf(docidArray.length)); //$NON-NLS-1$
                    }
                    else if (errorItems.size() == docidArray.length)
                    {
                        mediator.addWarning("document.cancelcheckout.none"); //$NON-NLS-1$
                    }
                    else
                    {
                        // Failed names are joined with <br/> separators, so failures named A and B
                        // produce A<br/>B, passed with the count 2.
                        String names = ""; //$NON-NLS-1$
                        for (int i=0; i< errorItems.size(); i++)
                        {
                            if (i > 0) names+="<br/>"; //$NON-NLS-1$
                            names += errorItems.get(i);
                        }
                        mediator.addWarning("document.cancelcheckout.partial",  //$NON-NLS-1$
                            Integer.valueOf(errorItems.size()), names);
                    }
                }
                else
                {
                    // A single id yields either the plain success message or the single-item error
                    // warning.
                    if (errorItems.size() == 0)
                    {
                        mediator.addMessage("document.cancelcheckout.successful"); //$NON-NLS-1$
                    }
                    else
                    {
                        mediator.addWarning("document.cancelcheckout.error"); //$NON-NLS-1$
                    }
                }
                
            }
            catch (Exception t)
            {
            	// Reached for failures outside the per-document handling, such as an unsupported
            	// object type or a folder that cannot be unlocked; items saved before the failure
            	// keep their changes, but no results bean or summary message is set.
            	logFDC(request, response, null, sourceMethod);
                Logger.logError(this, sourceMethod, request, t);
                mediator.addError("error.exception.general", t.getMessage()); //$NON-NLS-1$
            }

            // The response is written whether the try block completed or the general error path
            // ran, so the client receives the mediator's messages in both cases.
            Logger.logExit(this, sourceMethod, request);
            writeJSONMediator(request, response);
            
            // interaction with PCH to count
            // cancel checkout requests.
            mCounter.stop();
        }
    }

    /**
     * Validates the request.
     * 
     * @param request the request
     * @param response the response
     * @return true if the request is valid, otherwise false
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response) 
    {
        String sourceMethod = "validateRequest"; //$NON-NLS-1$
        Logger.logEntry(this, sourceMethod, request);
                
        // ensure the resources are ready before continuing
        getResources(request);
        BaseMediator mediator = getMediator(request);        
        
        // Get the repository id
        String serverName = request.getParameter( "repositoryId" ); //$NON-NLS-1$
        Logger.logDebug(this, sourceMethod, request, "Request Parameter: server = " + serverName); //$NON-NLS-1$
        // Get the document id
        String docId = request.getParameter("docid"); //$NON-NLS-1$
        Logger.logDebug(this, sourceMethod, request, "Request Parameter: docid = " + docId); //$NON-NLS-1$

        // Both parameters are checked independently, so a request missing both reports two errors;
        // only the first docid value is examined.
        if ((serverName == null || serverName.trim().length() < 1))
        {
            mediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$ //$NON-NLS-2$
            setRequestHasErrors(request, true);
        }
        if ((docId == null || docId.trim().length() < 1))
        {
            mediator.addError("error.parm.null", "docid"); //$NON-NLS-1$ //$NON-NLS-2$
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, sourceMethod, request);

        // Returns false when either check above set the request's error flag.
        return !getRequestHasErrors(request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) 
    {
        P8Connection conn = getConnection( request );
        // Storing the mediator as the request attribute makes this same instance available to
        // anything that reads "mediator" from the request.
        P8SearchResultsMediator mediator = new P8SearchResultsMediator( request, getResources( request ), request.getLocale(), conn );
        request.setAttribute( "mediator", mediator );
    	return mediator;
    }
    
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String sourceMethod)
    {
        // Get the repository id
        String serverName = request.getParameter( "repositoryId" ); //$NON-NLS-1$
        // Logs at info level the three parameters executeAction depends on; executeAction calls
        // this from its general error path.
        Logger.logInfo(this, sourceMethod, request, "Request Parameter: server = " + serverName); //$NON-NLS-1$
        
        // Get the document id
        String docId = request.getParameter("docid"); //$NON-NLS-1$
        Logger.logInfo(this, sourceMethod, request, "Request Parameter: docid = " + docId); //$NON-NLS-1$
        
        // Get the entity name
        String entityName = request.getParameter("template_name"); //$NON-NLS-1$
        Logger.logInfo(this, sourceMethod, request, "entityName = " + entityName); //$NON-NLS-1$
    }

}
