/*
 * Fetches the next page of a Content Manager search from a client-supplied skip count, optional
 * itemsNeeded count and encoded continuation data. Under a lock on the connection's datastore it
 * rebuilds the query state, narrows the mediator's attribute lists to the item types in that
 * state, and reruns the query, or for folders a chain of two queries. It then loads results,
 * continuation data and a count message into the mediator. Failures inside the query are logged
 * and added as mediator errors, and the mediator is written as JSON after the catch.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class CMRetrieveNextPageAction extends CMBaseAction {

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		getConfigInfo(request);
		CMConnection connection = getConnection(request);
		DKDatastoreICM dataStore = connection.getDatastore();
		CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
		mediator.setConnection(getConnection(request));
		boolean hasMoreItems;

        mediator.setContinuation(true);
        String itemsNeededParameter = request.getParameter("itemsNeeded");
        // This parse runs outside the try block, so a missing or non-numeric skip value propagates
        // out of executeAction instead of becoming a mediator error.
        int itemsToSkip = Integer.parseInt(request.getParameter("skip"));
		Logger.logDebug(this, methodName, request, "ContinuationData found, skip items: " + itemsToSkip);

 		// Block until it is okay to run the query
		synchronized(dataStore) {

			try {
			    getConfigInfo(request);
			    // Rounds the remaining count up to whole pages. For example, pageSize 50,
			    // itemsNeeded 120 and skip 50 give 70 / 50 = 1.4, ceil 2, so 100 items are
			    // fetched. Without itemsNeeded, one page is fetched.
			    int newItemsToRetrieve = pageSize;
			    if (itemsNeededParameter != null && !itemsNeededParameter.isEmpty()) {
	                double itemsNeeded = Integer.parseInt(itemsNeededParameter);
	                double itemsNeededToReturn = itemsNeeded - itemsToSkip;
	                int numberOfPagesNeeded =(int)Math.ceil( itemsNeededToReturn / pageSize);
	                newItemsToRetrieve = numberOfPagesNeeded * pageSize;
			    }

			    String contDataStr = request.getParameter("continuationData");
			    Logger.logDebug(this, methodName, request, "continuationData: " + contDataStr);
			    CMQueryContinuationData data = new CMQueryContinuationData(contDataStr);

				String queryString = data.getQuery();
				String itemType = data.getItemType();
				boolean retrieveLatestVersion = data.isRetrieveLatestVersion();
				boolean useMaxResults = data.isUsingMaxResults();
				// The configured maximum is applied only when the continuation data asks for it
				// and the configured value is positive.
				if (useMaxResults) {
					RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
					if (repositoryConfig.getMaxResults() > 0) {
						setMaxResults(repositoryConfig.getMaxResults());
					}
				}
				DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) dataStore.datastoreDef();
				
				// "$common" clears the child components. Otherwise the value is a comma-separated
				// type list: missing types are logged and skipped, the first type (only if found)
				// becomes the mediator's item type, and each found type narrows the attribute
				// lists through intersect.
				if (itemType.equals("$common") == true) {
					mediator.setChildComponents(null);

				} else {
					String[] itemTypes = itemType.split(",");
					for (int i = 0; i < itemTypes.length; i++) {
						DKComponentTypeDefICM typeDef = (DKComponentTypeDefICM)datastoreDef.retrieveEntity(itemTypes[i]);
						if (typeDef == null) {
							Logger.logDebug(this, methodName, request,
									"Item type not found: " + itemTypes[i]);
						} else {							
							if (i == 0) {
								mediator.setItemType(typeDef);
							}
							mediator.addEntity(typeDef);
							intersect(mediator, typeDef);
						}
					}
				}
				
				QueryOutput out = null;
				String sortAfterQueryProperty = data.getSortAfterQueryProperty();
				boolean sortAfterQueryAscending = data.getSortAfterQueryAscending();
				if (data.isForFolder()) {
					String query1 = queryString;
					boolean sortAfterQuery = data.isForFolderSortAfterQuery();
					String query2 = data.getQuery2();
					CMQueryContinuationData.QueryType query2Type = data.getQuery2Type();
					
					// Run the first query
					itemsToSkip -= data.getQuery1NumRetrieved();
					if (sortAfterQuery) {
						out = runSortAfterQuery(request, connection, query1, itemsToSkip, 
								newItemsToRetrieve, retrieveLatestVersion, true,
								sortAfterQueryAscending, sortAfterQueryProperty);
					} else {
						out = runQuery(request, connection, query1, itemsToSkip, 
								newItemsToRetrieve, retrieveLatestVersion, useMaxResults, true);
					}
					// If the second query is used
					if (! query2.isEmpty()) {
						int query1ResultsCount = 0;
						// Have we found enough items?
						if (out.maxResultsReached){
							query2 = null;
							query2Type = CMQueryContinuationData.QueryType.NONE;
						} else if (! out.hasMore) {
							String sortByMatch = " [@LASTCHANGEDUSERID] SORTBY (@";
							// A second query without a server-side SORTBY clause is sorted in
							// memory instead.
							sortAfterQuery = ! query2.contains(sortByMatch);
							// Run the second query setting the firstQueryResultCount and first query search type
							query1ResultsCount = itemsToSkip + out.count;
							// The page is already full. Reporting more items at position 0 makes
							// the client request again, and that request starts the promoted
							// second query.
							if (out.count == newItemsToRetrieve && !out.hasMore) {
								// UI does not know that another query has to run, just trick the mediator into thinking more items are available
								out.position = 0;
								out.hasMore = true;
							} else {
								// Run another query
								int remainder = newItemsToRetrieve - out.count;
								QueryOutput out2 = null;
								if (sortAfterQuery) {
									out2 = runSortAfterQuery(request, connection, query2, 0, 
											remainder, true, true, sortAfterQueryAscending,
											sortAfterQueryProperty);
								} else {
									// If the server rejects the sorted query, saved-search queries
									// and queries without the SORTBY clause rethrow. Otherwise the
									// connection records that this sort is unsupported, the clause
									// is cut off and the query reruns with in-memory sorting.
									try {
										out2 = runQuery(request, connection, query2, 0, 
												remainder, true, false, true);
									} catch (Exception e) {
										// cache that sort not supported and go without the sorting.
										if (query2Type == CMQueryContinuationData.QueryType.SEARCHES || ! query2.contains(sortByMatch)) {
											throw e;
										}
										if (query2Type == CMQueryContinuationData.QueryType.FOLDERS) {
											connection.setFolderAllItemTypesSortNotSupported(true);
										} else {
											connection.setDocumentAllItemTypesSortNotSupported(true);
										}
										query2 = query2.substring(0, query2.indexOf(sortByMatch));
										out2 = runSortAfterQuery(request, connection, query2, 0,
												remainder, true, true, sortAfterQueryAscending,
												sortAfterQueryProperty);
										sortAfterQuery = true;
									}
								}
								// Position is set to the second query's count because later skips
								// are measured inside that query once it becomes the first.
								out.count += out2.count;
								out.items.addAll(out2.items);
								out.position = out2.count;
								out.hasMore = out2.hasMore;
								out.maxResultsReached = out2.maxResultsReached;
							}
							// The second query is promoted so the next continuation runs it alone.
							query1 = query2;
							query2 = null;
							query2Type = CMQueryContinuationData.QueryType.NONE;
						}
						// Replaces the string the mediator receives. When no second query exists
						// this block is skipped and the incoming continuation string is reused
						// unchanged.
						data = new CMQueryContinuationData(query1, query2, itemType,
								retrieveLatestVersion, useMaxResults, sortAfterQueryProperty,
								sortAfterQueryAscending, false, true, sortAfterQuery, query2Type,
								query1ResultsCount);
						contDataStr = data.saveToString();
					}

				} else {
					// Only non-folder results carry a sort-after-query setting to the mediator,
					// and only when a property is named.
					if (!sortAfterQueryProperty.isEmpty()) {
						mediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, data.getSortAfterQueryAscending(), 
								sortAfterQueryProperty, data.getSortAfterFoldersFirst());
					}
					out = runQuery(request, connection, queryString, itemsToSkip, 
							newItemsToRetrieve, retrieveLatestVersion, useMaxResults, true);
				}
				
				Logger.logDebug(this, methodName, request, "query for the next page retrieved item count: " + out.count);
				hasMoreItems = out.hasMore;

				// Without continuation data the client treats this as the last page.
				if (hasMoreItems) {
					// Set the next continuation data
					mediator.setContinuationData(contDataStr);
				}
				
				// Set the objects into the mediator
				mediator.setPageSize(pageSize);
				// Item type lookup is skipped for an empty page, leaving the entities set from the
				// continuation's type list.
				if (out.count != 0) {
					// get the unique item types list from the search result items
					Collection<DKComponentTypeDefICM> itemTypes = getUniqueItemTypes(request,  out.items, datastoreDef);
					Logger.logDebug(this, methodName, request,
							"unique folder item types count: " + itemTypes.size());
					mediator.setEntities(itemTypes);
				}
				CMSearchResults results = new CMSearchResults(request, connection);
				results.newResults(out.items, true, false, true);				
				mediator.setSearchResults(results);
				mediator.setMaxResultsReached(out.maxResultsReached);
				mediator.addMessage("search.results.returned", out.position);

			} catch (Exception e) {
			    logFDC(request, response, null, methodName);
			    Logger.logError(this, methodName, request,e);
			    mediator.addError("error.exception.general", e.getMessage());
			}

			writeJSONMediator(request, response);
		}
		
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Replaces each of the mediator's result, reference and child-component lists with its
	 * intersection against this type's lists. Called once per found type, so after the loop the
	 * mediator holds only entries common to all found types.
	 */
	private void intersect(CMSearchResultsMediator criteriaMediator,
			DKComponentTypeDefICM itemType) throws Exception {

		criteriaMediator.setResultAttributes(CMOpenItemTypeAction.intersectAttributes(criteriaMediator.getResultAttributes(),
				itemType.listAllAttributes()));
		criteriaMediator.setReferenceAttributes(CMOpenItemTypeAction.intersectAttributes(criteriaMediator.getReferenceAttributes(),
		itemType.listAttrGroups(99)));
		criteriaMediator.setChildComponents(CMOpenItemTypeAction.intersectAttributes(criteriaMediator.getChildComponents(),
				itemType.listSubEntities()));		
	}
	
	/**
	 * Enables the all-item-types view and also exposes the mediator as the "mediator" request
	 * attribute.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		MessageResources resources = getResources(request);
        CMSearchResultsMediator mediator = new CMSearchResultsMediator(request, resources, request.getLocale());
        mediator.setDateFormats(this.wcDateFormats);
        mediator.setAllItemtypesView(true);
		request.setAttribute("mediator", mediator);

		return mediator;
	}

	/**
	 * Checks only that the two parameters are present. Skip and itemsNeeded are not checked here.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String contData = request.getParameter("continuationData");
		String repository = request.getParameter("repositoryId");
		return (contData != null) && (repository != null);
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String method) {

		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, method, request, "repositoryId = " + repositoryId);

	}

}
