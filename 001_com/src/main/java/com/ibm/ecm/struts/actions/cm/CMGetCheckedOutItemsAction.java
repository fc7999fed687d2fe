/*
 * Lists the items checked out by a user and writes them as JSON through the search results
 * mediator; the user comes from the userid parameter, or else is the connection's own user
 * upper-cased. executeAction builds a query on the checked-out user attribute, optionally narrowed
 * to documents or folders by filter_type, and tries to have the server sort it. When that is not
 * possible, the mediator is told to sort after the query instead. The first page of results,
 * continuation data, the item types found, default columns and the sort settings go into the
 * mediator, which is written while the datastore's monitor is still held.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * CMGetCheckedOutItemsAction searches for items that are checked out by a user and
 * writes the results as JSON.
 */
public class CMGetCheckedOutItemsAction extends CMBaseAction
{
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response)
			throws Exception
	{

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		getConfigInfo(request);

		String userId;
		userId = request.getParameter("userid");


		CMConnection connection = getConnection(request);
		if (userId == null){
		    userId = connection.getUserId().toUpperCase();
		}
		Logger.logInfo(this, "executeAction", request, "userId: " + userId);

		String orderBy 		= request.getParameter("order_by");
		// order_descending defaults to false, so ascending is the default. With no order_by, the
		// order is forced to name ascending even if descending was asked; "!Name" only maps to
		// name and keeps the requested direction.
		boolean orderAscending = !getBooleanRequestParameter(request, "order_descending", false);
		if ( orderBy == null || orderBy.length() < 1 ) {
			orderBy = "name";
			orderAscending = true;
		} else if ( orderBy.equalsIgnoreCase("!Name") ) {
			orderBy = "name";
		}

		Logger.logInfo(this, "executeAction", request, "orderBy: " + orderBy);
		Logger.logInfo(this, "executeAction", request, "orderAscending: " + orderAscending);

		String filterType = request.getParameter("filter_type");
		Logger.logInfo(this, "executeAction", request, "filterType: " + filterType);

		DKDatastoreICM dataStore = connection.getDatastore();
		CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
		mediator.setMyCheckoutsMode(true);

		synchronized(dataStore){
			try
			{
				QueryOutput out = null;
				String queryString = "/* [";
				if ( filterType != null )
				{
					if ( filterType.equals("documentSearch") )
					{
						queryString = queryString + "@SEMANTICTYPE = 1 AND ";
					}
					else if ( filterType.equals("folderSearch") )
					{
						queryString = queryString + "@SEMANTICTYPE = 2 AND ";
					}
				}

				// double any quotes so the user id stays inside the string literal
				queryString = queryString + "ICMCHECKEDOUT/@ICMCHKOUTUSER = \"" + userId.replace("\"", "\"\"")  + "\"]";
				// Server-side sorting is tried only when the connection has not already recorded
				// it as unsupported and the order is not by name; name ordering always goes
				// through the mediator's sort after the query.
				if (!connection.getDocumentAllItemTypesSortNotSupported() && !orderBy.equalsIgnoreCase("name")
						&& !orderBy.equalsIgnoreCase("{NAME}"))
				{
					String sortBy = null;
					try {
						// valueOf matches a constant name exactly and throws for anything else. In
						// that case, a name that passes isAttributeName is used as the sort
						// attribute itself; an order_by that is neither leaves sortBy null.
						CMSearchConstants.SystemAttribute sa = CMSearchConstants.SystemAttribute.valueOf(orderBy);
						sortBy = sa.getSearchName();
					}
					catch (Exception e) {
						if (isAttributeName(orderBy)) {
							sortBy = orderBy;
						}
					}
					if (sortBy == null)
					{
						mediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, orderAscending, orderBy, true);
					}
					else
					{
						// With sortBy X in ascending order, the query gains " [@LASTCHANGEDUSERID]
						// SORTBY (@X ASCENDING)". queryString is replaced only after the sorted
						// query runs, so the continuation data keeps the query that actually
						// succeeded.
						String sortedQueryString = queryString + " [@LASTCHANGEDUSERID] SORTBY (@" + sortBy
						+ (orderAscending ? " ASCENDING" : " DESCENDING") + ")";
						try
						{
							out = runQuery(request, connection, sortedQueryString, 0, pageSize, true, false, true);
							queryString = sortedQueryString;
						} catch(Exception e)
						{
							mediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, orderAscending, orderBy, true);
							// A failed sorted query falls back to sorting after the query and
							// marks the connection, so later requests on it skip server-side
							// sorting; out stays null and the plain query runs below.
							connection.setDocumentAllItemTypesSortNotSupported(true);
						}
					}
				}
				else
				{
					mediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, orderAscending, orderBy, true);
				}

				mediator.setSortIndex(3);
				mediator.setPageSize(pageSize);

				if (out == null)
				{
					out = runQuery(request, connection, queryString, 0, pageSize, true, false, true);
				}

				Logger.logDebug(this, "executeAction", request, "query output count: " + out.count);

				// When more results remain, the query and sort settings are saved as a string on
				// the mediator; the sort-after-query variant also records the property, direction
				// and folders-first choice.
				if (out.hasMore)
				{
					CMQueryContinuationData data;
					if (mediator.getSearchSortType() == CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY)
					{
						data = new CMQueryContinuationData(queryString, "$common", true, false, mediator.getSortAfterQueryProperty(), mediator.getSortAscending(), mediator.getFoldersFirst());
					}
					else
					{
						data = new CMQueryContinuationData(queryString, "$common", true, false, null, true, true);
					}
					mediator.setContinuationData(data.saveToString());
				}

				// Item types are gathered from the datastore definition only when the page holds
				// at least one item.
				if (out.count != 0)
				{
					DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) dataStore.datastoreDef();
					Collection<DKComponentTypeDefICM> itemTypes = getUniqueItemTypes(request, out.items, datastoreDef);

					Logger.logDebug(this, "executeAction", request, "unique item types count: " + itemTypes.size());
					mediator.setEntities(itemTypes);
				}

				CMSearchResults results = new CMSearchResults(request, connection);
				results.newResults(out.items, true, false, true);
				mediator.setSearchResults(results);
				mediator.setMaxResultsReached(out.maxResultsReached);

				mediator.addMessage("checkedOutItems.returned", Integer.valueOf(out.count));

				RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
				// Repository default columns apply only when the mediator has no columns yet. A
				// list is used when it has several entries or one non-empty entry, so an array
				// holding just an empty string is ignored; the magazine columns are set whenever
				// this block runs.
				if (repositoryConfig != null && mediator.getDisplayColumns() == null)
				{
					String[] columns = repositoryConfig.getFolderDefaultColumns();
					if (columns != null && (columns.length > 1 || (columns.length == 1 && columns[0] != null && columns[0].length() > 0)))
					{
						mediator.setDisplayColumns(columns);
					}

					mediator.setMagazineDisplayColumns(repositoryConfig.getFolderMagazineDefaultColumns());
				}

				if(orderBy != null && orderBy.length() > 0)
				{
					mediator.setSortByProperty(orderBy);
					mediator.setSortDirection(orderAscending ? 1 : -1);
				}
				else
				{
					mediator.setSortDirection(0);
				}
			}
			catch(Exception e)
			{
				logFDC(request, response, null, "executeAction");
				Logger.logError(this, "executeAction", request, e);
				mediator.addError("error.exception.general", e.getMessage());
			}

			// The JSON is written after the try, so it goes out even when the query failed, and
			// before the datastore's monitor is released.
			writeJSONMediator(request, response);
		}

		Logger.logExit(this, "executeAction", request);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// Only checks that repositoryId is present, so an empty value passes; the parameters are
		// logged first.
		logFDC(request, response, null, "validateRequest");
		return (request.getParameter("repositoryId") != null);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// Configures the mediator with the connection, the date formats and the all-item-types
		// view.
		CMSearchResultsMediator mediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		mediator.setConnection(getConnection(request));
		mediator.setDateFormats(wcDateFormats);
		mediator.setAllItemtypesView(true);
		return mediator;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName)
	{
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + request.getParameter("repositoryId"));
		Logger.logInfo(this, methodName, request, "Request Parameter: userid = " + request.getParameter("userid"));
	}

	/**
	 * Accepts names that start with a letter or underscore and continue with letters, digits,
	 * underscores, hyphens or dots. For example, "doc_title.v2" passes, while "2abc", "a b" and
	 * the empty string fail; Character.isLetter also admits non-Latin letters.
	 */
	private static boolean isAttributeName(String name)
	{
		if (name == null || name.length() == 0)
			return false;
		char first = name.charAt(0);
		if (!Character.isLetter(first) && first != '_')
			return false;
		for (int i = 1; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.')
				return false;
		}
		return true;
	}
}
