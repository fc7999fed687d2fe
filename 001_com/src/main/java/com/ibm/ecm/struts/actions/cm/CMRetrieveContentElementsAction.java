/*
 * Lists the content elements (parts) of one or more repository items and writes the result as
 * JSON. executeAction reads repositoryId, docid and optional version values. While holding a lock
 * on the shared datastore object, it fetches each item through retrieveItem or
 * retrieveAdminRootItem and adds one entry per content part to a results vector. The
 * CMSearchResultsMediator gathers item type metadata, display columns and errors. Problems are
 * recorded on the mediator and flagged on the request rather than thrown, and the mediator is
 * written in the finally block.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieve Content Elements Action
 */

public class CMRetrieveContentElementsAction extends CMBaseAction 
{	
	/**
	 * Logs the repository, template and document id parameters at info level; executeAction calls
	 * it from its catch block so the failing request's context appears in the log.
	 */
	protected void logFDC(HttpServletRequest request, 
			HttpServletResponse response,
			Object param,
			String methodName) {
		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template");
		String pid= request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: itemTypeName = " + itemTypeName);
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
	}

	/**
	 * Validates the parameters, retrieves the items, turns every content part into one result row
	 * and sets the mediator's display columns. Missing parameters only set the request error flag,
	 * so the retrieval block is skipped but a JSON reply is still written.
	 */
	protected void executeAction(HttpServletRequest request, 
			HttpServletResponse response) 
	throws Exception 
	{
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // default the request encoding to UTF-8 when none is set
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }

		CMSearchResultsMediator searchResultsMediator = ( CMSearchResultsMediator ) getMediator(request);
  
        CMConnection connection = getConnection(request);
        Logger.logDebug(this, methodName, request, "got connection");

        DKDatastoreICM dsICM = connection.getDatastore();
        Logger.logDebug(this, methodName, request, "got datastore");
        
        // synchronized each request for a datastore connection
        synchronized (dsICM) 
        {
		try 
		{
	        String serverName = request.getParameter("repositoryId");
	
	        Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
	        		
	        if(!validateParam(serverName))
	        {   
	        	searchResultsMediator.addError("error.parm.null", "repositoryId");
	        	setRequestHasErrors(request, true);
	        }
	        
	        // When docid is absent, the error flag set here keeps execution out of the block that
	        // reads pids.length, so no NullPointerException occurs.
	        String pids[ ] = request.getParameterValues("docid");
	        if (pids == null || pids.length == 0)  
	        {
	        	 searchResultsMediator.addError("error.parm.null", "docid");
	        	 setRequestHasErrors(request, true); 
	        }
	        
	        // May be null or shorter than pids; cleanVerParam uses a version only when the arrays
	        // line up.
	        String[ ] versions = request.getParameterValues("version");
	        
			String adminRoot = request.getParameter("adminRoot");
        	Logger.logDebug(this, methodName, request, "Request Parameter: adminRoot = " + adminRoot);

    		if(!getRequestHasErrors(request))
	        {
        		Logger.logDebug(this, methodName, request, "about to retrieve");
				CMSearchResults wcSearchResults = new CMSearchResults(request, connection);
				Vector resultsVector = new Vector();
				 
				String pid = "";
				HashMap childComponentsAttributesInfoMap = new HashMap();

				boolean singleItemRetrieve = false;
				// Decides how a bad id is handled: with one id it becomes an error for the client,
				// with several the id is skipped or left out of the results.
				if (pids.length == 1)  singleItemRetrieve = true;

				for (int i = 0; i < pids.length; i++)
				{
					pid = pids[i];
					String version = cleanVerParam(pids, versions, i);
					// A version of current, released or 0 (case-insensitive) rebuilds the pid with
					// version number 0. For example, docid P with version released becomes the pid
					// string of P with version 0, while version 3 leaves P unchanged.
					if (version != null && (version.isEmpty() || version.equalsIgnoreCase("current")
				                          || version.equalsIgnoreCase("released") || version.equalsIgnoreCase("0"))) {
						DKPidICM dkpid = new DKPidICM(pid);
	    		        dkpid.setVersionNumber("0");
	    		        pid = dkpid.pidString();				
			        }
			
					// if there's more than one item and this one isn't valid, just skip it
					Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
					// With a single id the error is recorded but the loop does not skip, so
					// retrieval is still attempted for that id.
					if (!validateParam(pid)) {
						if (singleItemRetrieve) {
							searchResultsMediator.addError("error.parm.null", "docid");
							setRequestHasErrors(request, true);
						} else {
							continue;
						}
					} 
	
			        CMItem item = null;
				    boolean errorOccurred = false;
				    
				    // Used after a successful retrieve to look up the item's type definition by
				    // entity name.
				    DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
				    
				    boolean itemNotFound = false;
				    try 
				    {
						// The root id "/" with adminRoot=true takes the admin path. That path
						// returns null on older servers, which leaves item null and errorOccurred
						// false, so nothing is added and no error is reported.
						if (pid.equals("/") && adminRoot != null && adminRoot.length() > 0 && adminRoot.equalsIgnoreCase("true")) {
							item = retrieveAdminRootItem(request, dsICM);
						} else {
		
				            item = retrieveItem(request, dsICM, pid);	
					        // An item object that did not actually load is treated the same as a
					        // not-found exception.
					        if (!item.isRetrieved()) {
					        	item = null;
					        	errorOccurred = true;
					        	itemNotFound = true;
					        }
		
			            }
			        } 
				    catch (DKException de) 
				    {
				    	item = null;
				    	
				    	// Only DKDataObjectNotFound counts as not found; other datastore errors
				    	// still set errorOccurred but choose the generic message below.
				    	itemNotFound = (Object) de instanceof DKDataObjectNotFound;
				    	
				        // exception for root
				    	if (pid.equals("/") && de.getErrorId() == 7255) {
				    		  resultsVector.add(null);
				    	}
				        else 
				        {
				            Logger.logError(this, methodName, request, "Unable to retrieve item by id: \"" + pid + "\"", de);  
				            errorOccurred = true;
				        }
				    } 
				    catch (Throwable e) 
				    {
				        // unexpected failure while retrieving the item
				        Logger.logError(this, methodName, request, "Unable to retrieve item by id: \"" + pid + "\"", e);              
				        item = null;
				        errorOccurred = true;
				    } 
				    
			        // Only single-id requests report a retrieval failure; with several ids the
			        // failed item is simply missing from the results. Search and teamspace pids
			        // that were not found get their own messages, and a root that was not found is
			        // reported as a permission problem on the datastore name.
			        if (errorOccurred) 
					{
			        	// "/" is not a pid string, so no pid object is built for it and the
			        	// object-type checks are skipped.
			        	DKPidICM pidICM = pid.equals("/") ? null : new DKPidICM(pid);
			        	if(itemNotFound && singleItemRetrieve && pidICM != null && "ICMSearch".equals(pidICM.getObjectType()))
			        	{
			        		 searchResultsMediator.addError("error.exception.opensearchnotfound",pid);
			        		 setRequestHasErrors(request, true);
			        	}
			        	else if(itemNotFound && singleItemRetrieve && pidICM != null && "ICMTeamspace".equals(pidICM.getObjectType()))
			        	{
			        		 searchResultsMediator.addError("openTeamspace.error.failed.bookmark",pid);
			        		 setRequestHasErrors(request, true);
			        	}
			        	else if(singleItemRetrieve)
			        	{
				        	if(itemNotFound && pid.equals("/")){
				        		searchResultsMediator.addError("repository.error.nopermissions", dsICM.datastoreName());
				        	}
				        	else{
				        		searchResultsMediator.addError("items.notfound", new Object[0]);
				        	}
			        		setRequestHasErrors(request, true);
			        	}
					} 
					else if (item != null) 
					{
			            // Each retrieved item sets the type, reference attributes and child
			            // components on the mediator again, so with several ids the last retrieved
			            // item's type is what remains.
			            String itemTypeName = item.getEntityName();
			            
			            DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);

			            searchResultsMediator.setItemType(itemType);
			            //set reference attributes if existed.
        		        dkCollection referenceAttributes = itemType.listAttrGroups(99);
        		        searchResultsMediator.setReferenceAttributes(referenceAttributes);
					
				        // child component types of the item type
				        DKSequentialCollection compTypes = (DKSequentialCollection) itemType.listSubEntities();
				        searchResultsMediator.setChildComponents(compTypes);
					    searchResultsMediator.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
						
			            // An item with zero content parts adds no rows at all.
			            int partCount = item.getContentCount();
			            
			            if (partCount > 0) 
			            {
							// Each pass sets part j, adds the current object and then moves to a
							// clone, so the next setPart acts on the clone rather than on the
							// entry just added. With 3 parts the vector gets the item with part 0,
							// then clones carrying parts 1 and 2, and the final clone is never
							// added.
							CMItem partitem = item;

							for (int j = 0; j < partCount; j++) 
							{
								CMObject part = item.getContent(j);
								partitem.setPart(j, part);
								resultsVector.add(partitem);
								partitem = (CMItem) partitem.clone();
							}
						}
					}

				} // end for	
				
				searchResultsMediator.setChildComponentsAttributesInfoMap(childComponentsAttributesInfoMap);
				
				// Only a value that parses to true sets the flag; false or any other text leaves
				// the mediator's default.
				if (request.getParameter("exportCM8ChildComponents") != null) {
					boolean exportCM8ChildComponents = Boolean.valueOf(request.getParameter("exportCM8ChildComponents"));
					if(exportCM8ChildComponents)
						searchResultsMediator.setExportCM8ChildComponents(exportCM8ChildComponents);
				}
				
	            wcSearchResults.newResults(resultsVector, false, false, false);
	            searchResultsMediator.setSearchResults(wcSearchResults);
	            
	            searchResultsMediator.setListContentElements(true);
	            
	            // Rows show name, MIME type and size; the widths below line up by index with these
	            // three columns.
	            final String[] CONTENT_ELEMENTS_DISPLAY_COLUMNS = { 
	                    "{NAME}",
	                    "mimeType",
	                    "contentSize" };
	            final String[] CONTENT_ELEMENTS_DISPLAY_COLUMN_WIDTHS = { "40%", "40%", "10%" };
	            
	            searchResultsMediator.setDisplayColumns(CONTENT_ELEMENTS_DISPLAY_COLUMNS);
	            searchResultsMediator.setDisplayColumnWidths(CONTENT_ELEMENTS_DISPLAY_COLUMN_WIDTHS);
			}	
		} 
		catch (Exception e) 
		{
			// The error text depends on the action parameter: favorite and browseFolder get their
			// own not-found messages, and anything else gets the exception message.
			logFDC(request,response,null,methodName);
			Logger.logError(this, methodName, request, e);
			
			String action = request.getParameter("action");
			if(action != null && action.equalsIgnoreCase("favorite")){
				searchResultsMediator.addError("error.exception.favoriteNotFound");	
			}
			else if(action != null && action.equalsIgnoreCase("browseFolder")){
				searchResultsMediator.addError("exception.browse.folder.notfound");	
			}
			else{
				searchResultsMediator.addError("error.exception.general", e.getMessage());
			}			
			setRequestHasErrors(request, true);
		}
		finally
		{
			// Runs after success, validation errors or exceptions, so the client always receives
			// the mediator's JSON once the try block is entered.
			writeJSONMediator(request, response);
		}
	}
        
        Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Retrieves a CMItem based on its pid.
	 * 
	 * @param request the Http request
	 * @return the retrieved CMItem
	 * @throws Exception
	 */
    public CMItem retrieveItem(HttpServletRequest request, DKDatastoreICM dsICM, String pid) throws Exception 
    {
        String methodName = "retrieveItem";
        Logger.logEntry(this, methodName, request);
        
        CMItem item = null;
        DKDDO ddoItem = null;
                
        // "/" resolves to the configured root folder id when one is set and non-empty, otherwise
        // to the datastore's own root folder.
        if (pid.equals( "/")) {
			if (getRootFolderId() != null && getRootFolderId().length() > 0) {
				pid = getRootFolderId();	
				ddoItem = dsICM.createDDOFromPID(pid);
			} else {
				ddoItem = dsICM.getRootFolder();
			}
		} else {
				ddoItem = dsICM.createDDOFromPID(pid);
		}

        CMConnection connection = getConnection(request);
        // The name is passed empty. The two attribute calls that follow discard their results and
        // are made for their effect on the item.
        item = new CMItem(request, connection, ddoItem, ""); // name is not known yet
        item.setItemState(1);
        item.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
        item.getAttrName();
        item.getAttrValues(); // create attr map
        
        Logger.logDebug(this, methodName, request, "item with pid " + item.getPidString() + " retrieve");
        Logger.logExit(this, methodName, request);
        return item;
    }
	
    private CMItem retrieveAdminRootItem(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception 
    {
        String methodName = "retrieveAdminRootItem";
        Logger.logEntry(this, methodName, request);
        
        CMItem item = null;
        DKDDO ddoItem = null;
              
        // make sure server version supports root admin
        if(CMBaseUtil.serverVersionAtOrNewer(dsICM, 8, 4, 3, 0)){
            ddoItem = dsICM.getRootFolder();
            CMConnection connection = getConnection(request);
            item = new CMItem(request, connection, ddoItem, ""); // name is not known yet
            item.setItemState(1);
            item.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
            item.getAttrName();
            item.getAttrValues(); // create attr map
            Logger.logDebug(this, methodName, request, "item with pid " + item.getPidString() + " retrieve");
        }
        
        Logger.logExit(this, methodName, request);
        return item;
    }
	
	/**
	 * Returns the version paired with docid i, or null. A null result means the pid is left
	 * unchanged. Versions are used only when there are at least as many as docids; for example, 3
	 * docids with 2 versions give null for every index.
	 */
	private String cleanVerParam(String[] docIds, String[] vParams, int i) 
	{
		if (vParams != null && vParams.length >= docIds.length && vParams[ i ] != null && vParams[ i ].length( ) > 0) 
		{
			return vParams[ i ];
		} 
		else 
		{
			return null;
		}
	}
		
	/**
	 * Builds the results mediator with the request's resources and locale and binds it to the same
	 * connection that executeAction later uses.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) 
	{
		CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		searchResultsMediator.setConnection(getConnection(request));
		return searchResultsMediator;
	}
	
	/**
	 * Checks only the first docid value; any further ids are checked one by one inside
	 * executeAction.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String serverName = request.getParameter("repositoryId");
        String pid = request.getParameter("docid");
        boolean valid = validateParam(serverName) && validateParam(pid);

	    return valid;
	}
	
	/**
	 * Rejects null, blank or whitespace-only values, and the literal text "null"; for example, "
	 * " and "null" both return false.
	 */
	protected boolean validateParam (String value) {
        return value != null && value.trim().length() > 0 && !value.equals("null");
    }
}
