/*
 * Returns, as JSON, an item type's definition together with the items named by their pids.
 * executeAction checks repositoryId, then, under the session datastore lock, looks up
 * template_name and stores the type, its attribute groups and its child component types on a
 * CMSearchResultsMediator. It then loads each docid through retrieveItem, turns on version display
 * when a pid carries a version other than "0", and wraps the items in CMSearchResults.
 * validateParam is the shared non-blank test used by both executeAction and validateRequest.
 * writeJSONMediator sits in a finally block, so a reply is written after success or failure.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMGetMIMETypesAction extends CMBaseAction {

	/**
	 * Called from executeAction's catch block; logs the three parameters that identify what was
	 * requested.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		String serverName = request
				.getParameter("repositoryId");
		String itemTypeName = request
				.getParameter("template_name");
		String[] pid = request.getParameterValues("docid");
		Logger.logInfo(this, methodName, request, "pid = " + Arrays.toString(pid));
		Logger.logInfo(this, methodName, request, "itemTypeName = "
				+ itemTypeName);
		Logger.logInfo(this, methodName, request, "serverName = "
				+ serverName);
	}

	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

        // Sets UTF-8 only when the client declared no encoding, and does so before any parameter
        // is read, so that non-ASCII names decode consistently.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);

		// required parameters, checked in validateRequest
		String serverName = request
				.getParameter("repositoryId");
		
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName); 
		
		// Records the error without returning; the datastore work below still runs.
		if (!validateParam(serverName)) {
        	searchResultsMediator.addError("error.parm.null", "repositoryId");
         	setRequestHasErrors(request, true);
        }

		// get the connection object associated with the session
		DKDatastoreICM dsICM = getDataStore(request);
		synchronized(dsICM) {
		    try {
	
		        DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
		        
		        // required parameters, checked in validateRequest
		        String itemTypeName = request.getParameter("template_name");
		        Logger.logDebug(this, methodName, request, "Request Parameter: itemTypeName = " + itemTypeName);
		        
		        // A missing template name skips all the remaining work, so the mediator carries
		        // only the error.
		        if (!validateParam(itemTypeName)) {
		        	searchResultsMediator.addError("error.parm.null", "template_name");
                 	setRequestHasErrors(request, true);
		        } else {
		        
			        // retrieve the item type definition
			        DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);
		
			        // An unknown name yields an itemType.notfound error, and no items are loaded.
			        if (itemType == null) {
			        
	            		searchResultsMediator.addError("itemType.notfound", itemTypeName);
			            
			        } else {
		
			        	searchResultsMediator.setItemType(itemType);
			        
				        // get list of reference characteristics
			            dkCollection referenceAttributes =
				                itemType.listAttrGroups(99);
				        searchResultsMediator.setReferenceAttributes(referenceAttributes);
				        
			            // get child components
			            DKSequentialCollection compTypes = (DKSequentialCollection) itemType.listSubEntities();
			            
			            searchResultsMediator.setChildComponents(compTypes);
			            
					     // the documents to retrieve
		                String[] pid = request.getParameterValues("docid");
		                
		                Logger.logDebug(this, methodName, request, "Request Parameter, docid = " + Arrays.toString(pid)); 
		                
		                // Only the first docid value is tested for blankness. Later blank values
		                // go straight to retrieveItem.
		                if (pid != null && pid.length > 0 && !validateParam(pid[0])) {
    	            		searchResultsMediator.addError("error.parm.null", "docid");
                         	setRequestHasErrors(request, true);
                        }
		                
                        Vector<CMItem> resultsVector = new Vector<CMItem>(pid.length);

                        // Each pid adds exactly one entry, even on failure. A DKUsageError becomes
                        // a null item plus an items.notfound error, and that null is still added,
                        // so positions follow the docid order. Any other exception from
                        // retrieveItem ends the loop and goes to the outer catch.
                        for (int i=0; i<pid.length; i++) {
                            CMItem item = null;
                            try {
                                item = retrieveItem(request, dsICM, pid[i]);
                            } catch (DKUsageError usageError){
                                Logger.logError(this, methodName, request, usageError);      // set the item = null
                                item = null;
                            }
                            if(item == null) {
                                searchResultsMediator.addError("items.notfound", new Object[0]);
                            }
                            DKPidICM pidICM = new DKPidICM(pid[i]); 
                            // Compares the version number as a string. Any pid whose version is
                            // not "0" turns on version display for the whole result, and nothing
                            // turns it off again.
                            if (!pidICM.getVersionNumber().equals("0")){
                                searchResultsMediator.setShowVersions(true);
                            }
                            resultsVector.add(item);     
                        }

				        CMConnection connection = getConnection(request);
					    CMSearchResults wcSearchResults = new CMSearchResults(request, connection);
					
					    // create new search results from a vector of CMItems
					    wcSearchResults.newResults(resultsVector, false, false, false);
           
                        // Uses the request's default date formats, the same ones retrieveItem
                        // gives each item.
                        searchResultsMediator.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
                        
                        searchResultsMediator.setSearchResults(wcSearchResults);
                    }
			    }
		    } catch (Exception e) {
		    	    
                logFDC(request, response, null, methodName);
		        Logger.logError(this, methodName, request, e);
		        searchResultsMediator.addError("error.exception.general", e.getMessage());
		    } finally {
	    		writeJSONMediator(request, response);                       
		    }
		}
		Logger.logExit(this, methodName, request);
	}

    /**
     * Retrieves the item with the given pid and loads its attributes
     * 
     * @param request
     * @param dsICM
     * @param pid
     * @return
     * @throws Exception
     */
    public CMItem retrieveItem(HttpServletRequest request, DKDatastoreICM dsICM, String pid) throws Exception {

        String methodName = "retrieveItem";
        
        Logger.logEntry(this, methodName, request);
        
        CMItem item = null;
        
        CMConnection connection = getConnection(request);

        // Builds the item object directly from the pid string, without a search.
        DKDDO ddoItem = dsICM.createDDOFromPID(pid);
        
        item = new CMItem(request, connection, ddoItem, "");
        
        item.setItemState(1);
        
        item.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
        
        // The return values are discarded. These calls are made so that attribute names and values
        // are read while the caller still holds the datastore lock.
        item.getAttrName();
        item.getAttrValues();
        
        Logger.logDebug(this, methodName, request, "item with pid " + item.getPidString() + " retrieve");
        
        Logger.logExit(this, methodName, request);
        
        return item;
    } 

    /*
     * Creates a CM mediator
     */
    protected BaseMediator createMediator(HttpServletRequest request) {

        // The mediator receives the session connection as soon as it is created.
        CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
        searchResultsMediator.setConnection(getConnection(request));
        
        return searchResultsMediator;

    }

	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {		
	    String serverName = request.getParameter("repositoryId");
        String itemTypeName = request.getParameter("template_name");
        String pid = request.getParameter("docid");
        // All three parameters must pass validateParam. For docid, getParameter returns only the
        // first value, so later values are not checked here.
        boolean valid = validateParam(serverName) && validateParam(itemTypeName) && validateParam(pid);
        return valid;
	}

	protected boolean validateParam(String param) {		
        // Rejects null, whitespace-only text and the exact string "null". For example, "  " and
        // "null" fail while "ABC" passes, and " null " also passes because equals compares the
        // untrimmed text.
        return (param != null && param.trim().length() > 0 && !param.equals("null"));
	}
}
