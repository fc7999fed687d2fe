package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.PartialCollection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContinuationData;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxSearchRunner;
import com.ibm.ecm.util.box.BoxUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The retrieve next page action.
 * <p>
 * Parameters:
 * <ul>
 * <li>{@code repositoryId}</li>
 * <li>{@code continuationData}</li>
 * </ul>
 * 
 */
public class BoxRetrieveNextPageAction extends BoxBaseAction {

	// Copyright
	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " 
		+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
		+ "(c) Copyright IBM Corp. 2004, 2006. "
		+ " All Rights Reserved. "
		+ "US Government Users Restricted Rights Use, duplication or disclosure restricted "
		+ "by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Returns the next page of an open folder or a search, as described by the continuationData
	 * string. Failures are added to the mediator, and the mediator is always written as the
	 * response.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void executeAction(
		HttpServletRequest request,
		HttpServletResponse response
	) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// create a mediator (always return a mediator!)
		BoxSearchResultsMediator mediator = (BoxSearchResultsMediator) getMediator(request);


		// get the server name parameter
		String serverName = request.getParameter("repositoryId");

			
		// get the continuation data parameter
		String continuationDataStr = request.getParameter("continuationData");
		Logger.logDebug(this, methodName, request, "continuationData: " + continuationDataStr);
		
		// set global stuff first
		mediator.setServerName(serverName);
		mediator.setPageSize(pageSize);
		mediator.setSortIndex(0);
		
		

		try {

			// Parsing happens inside the try block, so any exception from parsing or connecting is
			// reported through the mediator below.
			BoxContinuationData continuationData = new BoxContinuationData(continuationDataStr);
			BoxConnection connection = this.getConnection(request);
			
			// Variables applicable to opening a folder.
			long startIndex = continuationData.getStartIndex();
			// These defaults reach the response unchanged when the continuation data names neither
			// a folder nor a search URL.
			List<BoxItem.Info> items = null;
			long itemCount = 0;
			long totalCount = 0;
			boolean hasMoreFolders = false;		
			
			// A folder is open.  Call back to Box to get the next set of items.
			if (continuationData.getFolderId() != null && continuationData.getFolderId().length() > 0) {
				// Recreate the folder object.
				BoxFolder folder = new BoxFolder(connection.getConnection(), continuationData.getFolderId());
				// Use open folder properties.
				// If performing a folder search, the page size must be page size + 1 in order to properly check for 
				// another page.
				int openFolderPageSize = pageSize;
				// In a folder search one extra child is requested. Once pageSize folders have been
				// collected, any further folder proves there is another page. For example, a
				// pageSize of 50 asks Box for 51 children.
				if (continuationData.isFolderSearch()) openFolderPageSize++;
				// Make the call to get the children.
				PartialCollection<BoxItem.Info> itemCollection = folder.getChildrenRange(startIndex, openFolderPageSize, BoxPropertyConstants.BOX_OPEN_FOLDER_PROPERTIES);
				Iterator<BoxItem.Info> iter = itemCollection.iterator();
				items = new ArrayList<BoxItem.Info>();
				while (iter.hasNext()) {
					BoxItem.Info infoObj = iter.next();
					// A plain folder listing keeps every child, while a folder search keeps only
					// folders.
					if (!continuationData.isFolderSearch()) {
						items.add(infoObj);
						continue;
					}
					if (!(infoObj instanceof BoxFolder.Info)) continue;
					// If performing a folder search and the folder counter has reached the page size, we do not need to keep 
					// looking at the rest of the folders.  If this code is reached that we know that that there is a 
					// subsequent page.
					if (items.size() == pageSize) {
						hasMoreFolders = true;
						break;
					}
					items.add(infoObj);
				}
				// The total count.
				itemCount = totalCount = itemCollection.fullSize();
			
				// Advance the start index.
				// The totalCount is really just the number of items in the folder and may be less 
				// than the start index just read.
				startIndex += pageSize;
				// Determine whether to set continuation data or not.
				if ((continuationData.isFolderSearch() && hasMoreFolders) ||
						(!continuationData.isFolderSearch() && totalCount > startIndex)) {
					// The start index grows by pageSize however many items were read or skipped.
					continuationData.setStartIndex(startIndex);
				} else {
					// A null value means there is no further page, because only non-null
					// continuation data is saved into the mediator. For example, with a pageSize
					// of 50 in a folder of 120 children, start 100 becomes 150, which is not below
					// 120, so paging ends.
					continuationData = null;
				}
			} else if (continuationData.getUrl() != null && continuationData.getUrl().length() > 0) {
				// Get the next search page.
				BoxSearchRunner searchRunner = new BoxSearchRunner(request, connection.getConnection(), new URL(continuationData.getUrl()));
				// The runner works from the saved search URL and supplies the next continuation
				// data itself, replacing the parsed data.
				items = searchRunner.runSearch(pageSize, (int)startIndex);
				// Unlike the folder branch, the message count here is the number of items on this
				// page, not the folder's full size.
				itemCount = items.size();
				totalCount = searchRunner.getTotalCount();
				continuationData = searchRunner.getContinuationData();
			} else {
				// Something is wrong.
				Logger.logError(this, methodName, request, "Bad coninuation data. Take a look at the continuation string.");
				// An empty list keeps items non-null, and the null continuation stops further
				// paging.
				items = Collections.emptyList();
				continuationData = null;
			}
			
		
			// set the items into the mediator
			mediator.setItems(items);
			
			// set the total count
			mediator.setTotalCount((int) totalCount);
			
			// mediator needs to know if this is continuation or not
			mediator.setContinuation(true);
				
			// set the continuation data
			if (continuationData != null) {
				mediator.setContinuationData(continuationData.saveToString());
			}	

			
			// add a status message
			mediator.addMessage(
				itemCount == 1 ? "search.results.returnedOne" : "search.results.returned",
				String.valueOf(itemCount)
			);			
		} catch (Exception e) {

			// The mediator is passed to BoxUtil.isConnectionLost, which decides whether an error
			// is a lost connection. Only other errors are logged and reported here.
			if (!BoxUtil.isConnectionLost(e, mediator)) {
				// handle this one exception
				logFDC(request, response, null, methodName);
				
				// Box API errors also go through getErrorJSON before the general message is added.
				if (e instanceof BoxAPIException)
					getErrorJSON(request, methodName, (BoxAPIException) e);

				// just handle this one exception here and return a result to the user
				mediator.addError(
					"error.exception.general",
					e.getMessage()
				);
			}
		}
	

		// log the result	
		if (Logger.isDebugLogged()) {
			// The JSON is built only when debug logging is on.
			String jsonString = mediator.toJSONString();
			Logger.logDebug(this, methodName, request, "JSON response: " + jsonString);
		}

		// write the mediator to the response as JSON
		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);
	}
	
	
	/**
	 * Both repositoryId and continuationData are required. Each missing one adds its own error,
	 * and the result is false once the request is flagged with errors.
	 */
	@Override
	protected boolean validateRequest(
		HttpServletRequest request,
		HttpServletResponse response
	) {
	
		String serverName = request.getParameter("repositoryId");
		String continuationDataStr = request.getParameter("continuationData");
		
		BaseMediator baseMediator = getMediator(request);
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
		// check the parameters
		if (!validateParam(serverName)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: continuationData = " + continuationDataStr);
		if (!validateParam(continuationDataStr)) {
			baseMediator.addError("error.parm.null", "continuationData");
			setRequestHasErrors(request, true);
		}
		
		return !getRequestHasErrors(request);
	}
	
	
	/**
	 * The mediator is built with this request's Box connection.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		BoxConnection connection = this.getConnection(request);
		BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(
				request, 
				getResources(request),
				request.getLocale(),
				connection
			);
		return mediator;
	}
	
	
	/**
	 * Logs both raw request parameters at info level. The param argument is not used.
	 */
	@Override
	protected void logFDC(
		HttpServletRequest request, 
		HttpServletResponse response, 
		Object param, 
		String methodName
	) {
		
		String serverName = request.getParameter("repositoryId");
		String continuationDataStr = request.getParameter("continuationData");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: continuationData = " + continuationDataStr);
	}
}
