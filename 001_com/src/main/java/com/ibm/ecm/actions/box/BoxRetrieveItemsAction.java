/*
 * Serves Box item lookups: validateRequest checks that repositoryId and a docid are present,
 * createMediator builds a BoxSearchResultsMediator on the request's Box connection, and
 * executeAction turns each docid into a type and an identity, collects the item info on that
 * mediator and writes it as JSON. Failures inside executeAction are caught and recorded as
 * mediator errors, so the response carries either the items or error messages. logFDC logs the
 * server name and every requested doc id when a lookup fails.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action class to handle the retrieve items of Box.
 */
public class BoxRetrieveItemsAction extends BoxBaseAction {

	/*
	 * Logs the request parameters.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		
		String[] docIds = request.getParameterValues("docid");

		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + Arrays.toString(docIds));
	}

	/*
	 * Retrieves the info of each requested item and writes it as JSON.
	 */
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction"; 
		Logger.logEntry(this, methodName, request);
		
        // Sets UTF-8 only when the client declared no character encoding, so parameter values are
        // then decoded as UTF-8.
        if (request.getCharacterEncoding() == null)
            request.setCharacterEncoding("UTF-8");

        BoxSearchResultsMediator searchResultsMediator = (BoxSearchResultsMediator) getMediator(request);
        try {
    		// get client parameters
    		String serverName = request.getParameter("repositoryId");  
    		String[] docIds = request.getParameterValues("docid");
        	// A missing or empty docid list records an error, which makes the check below skip the
        	// retrieval so the JSON holds only that error.
        	if ( docIds == null || docIds.length == 0 ) {
        		searchResultsMediator.addError("error.parm.null","docid");
        	}
        	
        	// skip retrieval if any parameter has validation errors
        	if (searchResultsMediator.getErrors() == null || searchResultsMediator.getErrors().isEmpty()) {
        	
    		// get global config and set on mediator
            RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
    		searchResultsMediator.setServerName(serverName);
    
        	BoxConnection connection = getConnection(request);
        	ArrayList<BoxItem.Info> list = new ArrayList<BoxItem.Info>();
        	if ( docIds != null ) {
                // With exactly one doc id, a failure is rethrown to the outer handlers so the
                // client gets a specific error. With several, a failing item is logged and skipped
                // so the others still return; for example, ids A, B and C with B failing yield
                // items A and C and no error.
                boolean singleItemRetrieve = (docIds.length == 1);
        		for ( String docId : docIds ) {
                    String itemId = null;		   
                    String type = null;		   
                    try {
        	            // "/" is used as a folder id exactly as given; every other docid is split
        	            // by BoxUtil into its object type and identity.
        	            if(docId.equals("/")) {
        	            	itemId = docId;
        	            	type = BoxClass.folder.toString();
        	            }
        	            else {
        		            type = BoxUtil.getObjectType(docId);
        		            itemId = BoxUtil.getObjectIdentity(docId);
        	            }
        	            list.add(BoxUtil.getItemInfo(repositoryConfig, connection.getConnection(), itemId, type));
                    }
                    catch(Throwable e) {
                        if(singleItemRetrieve) {
                            throw e;
                        }
                        logFDC(request, response, null, methodName);
                        // type and itemId are still null in this message if splitting the docid
                        // itself failed.
                        Logger.logError(this, methodName, request, "Unable to retrieve item by type: " + type + ", id: \"" + itemId + "\"", e);
                    }
        		}
        	}
        	searchResultsMediator.setItems(list);
        	}
        }
		catch(BoxAPIException be ) {
			String action = request.getParameter("action");
			// When isConnectionLost reports a lost connection, no message is added here.
			if(!BoxUtil.isConnectionLost(be, searchResultsMediator)) {
				getErrorJSON(request, methodName, be);
				// A 404 gets a message picked by the action parameter, compared ignoring case:
				// "favorite", then "browseFolder", otherwise a generic items-not-found message.
				if (be.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) { 
					if (action != null && action.equalsIgnoreCase("favorite")) {
						searchResultsMediator.addError("error.exception.boxFavoriteNotFound");
					}
					else if (action != null && action.equalsIgnoreCase("browseFolder")) {
						searchResultsMediator.addError("exception.browse.folder.notfound");
					}
					else {
						searchResultsMediator.addError("items.notfound");
					}
				} else {
	        		searchResultsMediator.addError("error.exception.general", be.getMessage());
        		}
			} 
    	}
        catch(Throwable e) {
            // Any other failure, including a non-BoxAPIException rethrown from a single-item
            // lookup, becomes a general error carrying its message.
            logFDC(request, response, null, methodName);
    		Logger.logError(this, methodName, request, e);
    		searchResultsMediator.addError("error.exception.general", e.getMessage());
        }
		finally {		
			// Runs in finally so the mediator, holding items or errors, is written on every path
			// out of the try block.
			writeJSONMediator(request, response);
		}
		
		Logger.logExit(this, methodName, request);
	}

	/*
	 * Creates the Box search results mediator.
	 */
	@Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        BoxConnection connection = getConnection(request);
        BoxSearchResultsMediator searchResultsMediator = new BoxSearchResultsMediator(
                request, getResources(request), request.getLocale(), connection);
        return searchResultsMediator;
    }

	/*
	 * Checks the request for required parameters.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// validate server name
		String serverName = request.getParameter("repositoryId");  
		String docId = request.getParameter("docid");
		
		BaseMediator baseMediator = getMediator(request);	
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
		// Only the first docid value is checked here, while executeAction reads the whole list.
		if(!validateParam(serverName)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		// validate document id
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: docId = " + docId);
		if(!validateParam(docId)) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		return !getRequestHasErrors(request);
	}

}
