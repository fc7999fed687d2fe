/*
 * Finds every folder that an item is filed in, using the item whose PID arrives in the "docid"
 * request parameter. It queries for items whose DKFolder outbound link targets that item and pages
 * through runQuery results until none remain. While holding the lock on the shared datastore, it
 * fills a CMSearchResultsMediator with the hits, the distinct folder item types, the display
 * columns and the filed item's own type definition. It then writes the mediator back as JSON. An
 * exception is logged through logFDC and turned into a mediator error, and the JSON is still
 * written.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Handles requests for retrieving the list of folders in which the specified item is filed.
 * 
 */
public class CMRetrieveFoldersFiledInAction extends CMBaseAction 
{

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Initialize the config information required for this request
		getConfigInfo(request);

		// The PID string from "docid" is what createDDOFromPID turns back into a DDO below; the
		// pid object and its type and primary id are all taken from that DDO.
		String itemId = request.getParameter("docid");		
		
		CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
		
		// get the connection
		CMConnection connection = getConnection(request);
		DKDatastoreICM dataStore = connection.getDatastore();

		// synchronize to prevent multiple callers using same connection at the
		// same time
		synchronized (dataStore) {
			try {
				DKDDO item = dataStore.createDDOFromPID(itemId); // recreate DKDDO from PID
				Logger.logDebug(this, methodName, request, "Recreated Folder DDO.");
				DKPidICM pid = (DKPidICM)item.getPidObject();
				Logger.logDebug(this, methodName, request, "pid for Item: " + pid);

				// resolve the item type (entity) name from the PID
				String itemTypeName = CMBaseUtil._getEntityName(pid.getObjectType());								
				String itemPrimaryId = pid.getPrimaryId(); 		        
				
				// The query matches any item with a DKFolder outbound link whose target reference
				// resolves to an item of this type with this ITEMID, so the hits are the
				// containing folders rather than the item itself.
				String queryString = "/*[./OUTBOUNDLINK[@LINKTYPE = \"DKFolder\"]/@TARGETITEMREF => "
						+ itemTypeName + "[@ITEMID = \"" + itemPrimaryId + "\"]]";
				// The first page starts at offset 0. Its maxResultsReached is reused below for
				// the limit flag.
				CMBaseAction.QueryOutput out = runQuery(request, connection, queryString, 0, pageSize, true, false, false);
				Logger.logDebug(this, methodName, request, "initial list size: " + out.count);
				// Starts with capacity pageSize and grows by pageSize, so each appended page needs
				// at most one resize.
				Vector<CMItem> hitList = new Vector<CMItem>(pageSize, pageSize);
				hitList.addAll(out.items);
				boolean more = out.hasMore;
				int count = out.count;
				// now page thru the items and add to hitList vector
				while (more) {
					CMBaseAction.QueryOutput pagedOut = runQuery(request,
							connection, queryString, count, pageSize, false,
							false, false);

					hitList.addAll(pagedOut.items);
					count += pagedOut.count;
					more = pagedOut.hasMore;
					Logger.logDebug(this, methodName, request,
							"paged list size: " + pagedOut.count);
				}
				// Folder item types are resolved only when there are hits; with no folders,
				// setEntities is never called and the results are built from an empty list.
				if (!hitList.isEmpty()) {
			        // determine all of the unique folder item types
					DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM)dataStore.datastoreDef();
					Collection<DKComponentTypeDefICM> itemTypes = getUniqueItemTypes(request, hitList, datastoreDef);

					Logger.logDebug(this, methodName, request, "unique folder item types count: "
							+ itemTypes.size());
					mediator.setEntities(itemTypes);
				}

				final String[] columnNames = { "",
						"{NAME}",
						CMSearchConstants.SystemAttribute.createdTimestamp.toString(),
						CMSearchConstants.SystemAttribute.createdBy.toString()};
				mediator.setDisplayColumns(columnNames);

				//get the item type
				DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) dataStore.datastoreDef();
				// This is the filed item's own type, not a folder type; its sub-entities and
				// attribute groups are what the mediator receives next.
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) datastoreDef.retrieveEntity(itemTypeName);
				
				DKSequentialCollection compTypes = (DKSequentialCollection) itemType.listSubEntities();
				
				// reference attribute groups
				dkCollection referenceAttributes = itemType.listAttrGroups(99);

				// Set the data in the mediator
				mediator.setItemType(itemType);
				mediator.setChildComponents(compTypes);
				mediator.setReferenceAttributes(referenceAttributes);
				// Sorting by the "name" property happens after the query, so all pages gathered
				// above are ordered together.
				mediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, true, "name", false);
				CMSearchResults results = new CMSearchResults(request,
						connection);
				results.newResults(hitList, true, false, true);
				mediator.setSearchResults(results);
				mediator.setParentDocID(itemId);
				// Only the first runQuery call passed true for the flag that the existing comment
				// ties to the limit, so the paged calls do not affect this value.
				mediator.setMaxResultsReached(out.maxResultsReached);
				// The singular key is chosen only when exactly one folder was found; for example,
				// count 3 selects "foldersFiledIn.returned" with the argument 3.
				mediator.addMessage(
						count == 1 ? "foldersFiledIn.returnedOne"
								: "foldersFiledIn.returned", count);
			} catch (Exception e) {
				// Parameters are logged before the error so the failing request can be identified;
				// the catch keeps the JSON write below reachable.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				mediator.addError("error.exception.foldersFiledIn");
			}

			// write the data back to the browser
			writeJSONMediator(request, response);
		} // end synchronized

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Returns true only when both repositoryId and docid are present; template is logged but not
	 * required.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		// log the parameters - for debugging only
		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template");
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = "
				+ serverName);
		Logger.logDebug(this, methodName, request, "Request Parameter: itemTypeName = "
				+ itemTypeName);
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = "
				+ pid);

		return (serverName != null && pid != null);
	}

	/**
	 * Stores the mediator under the "mediator" request attribute, gives it the request's
	 * connection and date formats, and turns on the all-item-types view, since the folders found
	 * may be of several types.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		MessageResources resources = getResources(request);
		CMConnection connection = getConnection(request);
		CMSearchResultsMediator mediator = new CMSearchResultsMediator(request,
				resources, request.getLocale());
		mediator.setConnection(connection);
		mediator.setDateFormats(wcDateFormats);
		mediator.setAllItemtypesView(true);
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	/**
	 * The param argument is ignored; the same three request parameters are logged at info level.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template");
		String pid = request.getParameter("docid");

		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = "
				+ serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: itemTypeName = "
				+ itemTypeName);
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = "
				+ pid);
	}

}
