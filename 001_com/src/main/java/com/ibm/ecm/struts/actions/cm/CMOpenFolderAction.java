/*
 * Lists the contents of one repository folder as JSON: it resolves the folder from the docid
 * parameter, treating "/" as the configured or datastore root, then builds up to two contains
 * queries, one for subfolders and one for either documents or tree-visible saved searches. The
 * sort direction sets the run order: folders come first when ascending and last when descending,
 * and the second query only fills whatever room the first page leaves. When more results remain,
 * both queries and their sort state are saved as continuation data for later pages. The mediator
 * made by createMediator gathers columns, sort settings, item types, results and messages before
 * it is written out. All datastore work runs while holding the lock on the connection's datastore
 * object.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/*
 * Database folder open action
 */
public class CMOpenFolderAction extends CMBaseAction {

	/**
	 * This is the main action called from the Action Servlet
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		getConfigInfo(request);
		
		// docid must be present for validateRequest to accept the request; the value "/" stands
		// for the root folder.
		String parentId = request.getParameter("docid");
		String filterType = request.getParameter("filter_type");

		String workspaceId = request.getParameter("workspaceId");
		String orderBy = request.getParameter("order_by");
		// order_descending defaults to false, so listings sort ascending unless the request asks
		// otherwise.
		boolean orderAscending = !getBooleanRequestParameter(request, "order_descending", false);
		int sortColumnIndex = -1;
		
		// With no order_by the listing sorts by name ascending, and any order_descending flag is
		// overridden; "!Name" also becomes "name" but keeps the requested direction.
		if (orderBy == null || orderBy.isEmpty()) {
			orderBy = "name";
			orderAscending = true;
		}
		else if (orderBy.equalsIgnoreCase("!Name")) {
			orderBy = "name";
		}
			
		JSONObject jsonFilterCriteria = null;
		String criterias = request.getParameter("criterias");
		if(criterias != null) {
			// The parsed object is read by getFilterConditions as a "type" connector plus a
			// "conditions" array of name, condition and value entries.
			jsonFilterCriteria = (JSONObject) JSON.parse(criterias);
		}
		
		CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
		CMConnection connection = getConnection(request);
		DKDatastoreICM dataStore = connection.getDatastore();

		// this action is not thread safe, so it's synchronized on the datastore object
		synchronized (dataStore) {
			// Any exception below is logged and added to the mediator as a general error, and the
			// JSON response is still written afterwards.
			try {
				/*
				 * Recreate the folder DDO from the request parameter, or use the
				 * configured or repository root folder for "/".
				 */
				DKDDO parentFolder = null;

				// A configured root folder ID replaces "/" in parentId, so the mediator reports
				// that ID; with no configured root, the datastore root folder is used and parentId
				// stays "/".
				if (parentId.equals("/")) {
					String configuredRootFolderId = getRootFolderId();
					if (configuredRootFolderId != null) {
						parentId = configuredRootFolderId;
						parentFolder = (DKDDO) dataStore.createDDOFromPID(parentId);
					} 
					else {
						parentFolder = (DKDDO) dataStore.getRootFolder();
					}
				}
				else {
					parentFolder = (DKDDO) dataStore.createDDOFromPID(parentId);
				}

				// If filtering a teamspace view, need to set the correct sort
				// column and column list
				CM8TeamspaceService teamspaceService = null;
				// Teamspace columns and sort apply only when a workspace is given and no
				// filter_type is set, so folder-tree requests keep the default columns.
				if (workspaceId != null && workspaceId.length() > 0 && (filterType == null || filterType.length() == 0)) {
					teamspaceService = new CM8TeamspaceService(request, connection, getDateFormats());
					Logger.logDebug(this, methodName, request,
							"retrieving teamspace");

					Teamspace teamspace = teamspaceService.retrieveTeamspace(
							workspaceId, "columns", "instance", false);
					if (teamspace != null) {
						SearchTemplateBase.ResultsDisplay colProps = teamspace
								.getColumnProperties();
						if (colProps != null && colProps.getColumns() != null
								&& colProps.getColumns().length > 0) {
							// Setting display columns here also stops the repository default
							// columns from being applied further down, because those are used only
							// when getDisplayColumns is still null.
							String props[] = colProps.getColumns();
							mediator.setDisplayColumns(props);
							mediator.setAllItemtypesView(true);
							
							DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore
									.datastoreDef();
							dkCollection attributes = dsDefICM.listAttrs();
							mediator.setAttrColl(attributes);
							
							if (colProps.getMagazineColumns() != null && colProps.getMagazineColumns().length > 0)
							{
								mediator.setMagazineDisplayColumns(colProps.getMagazineColumns());
							}

							// The teamspace sort replaces the requested order and direction;
							// sortColumnIndex takes the position of the last matching column, e.g.
							// columns {"A","B","C"} sorted by "B" give 1, and the mediator then
							// receives 4.
							String sortBy = colProps.getSortByProperty();
							if (sortBy != null && !sortBy.isEmpty()) {
								orderBy = sortBy;
								orderAscending = colProps.getSortAscending();
								for (int i = 0; props != null && i < props.length; i++) {
									if (props[i].equals(orderBy))
										sortColumnIndex = i;
								}
							}
						}
					} 
					else {
						Logger.logInfo(this, methodName, request,
								"teamspace not found!");
					}
				}
				
				// When there is no repository config, the name properties, default columns and
				// filterable columns are all left unset.
				RepositoryConfig repositoryConfig = (GlobalConfigHelper.getConfigInterface(request)).getRepositoryConfig(request);
				if (repositoryConfig != null)
				{
					// Pass the Doc Name property into the mediator
					String docNameProperty = repositoryConfig.getDocNameProperty();
					if (docNameProperty != null && !docNameProperty.isEmpty())
					{
						mediator.setDocNameProperty(docNameProperty);
					}
					
					// Pass the folder Name property into the mediator
					String folderNameProperty = repositoryConfig.getFolderNameProperty();
					if (folderNameProperty != null && !folderNameProperty.isEmpty())
					{
						mediator.setFolderNameProperty(folderNameProperty);
					}
				}

				Logger.logDebug(this, methodName, request,
						"Recreated Folder DDO.");

				// The PID supplies both the parent's item type name, used for the type lookup and
				// the continuation data, and the primary ID that each contains query links to.
				DKPidICM pid = (DKPidICM) parentFolder.getPidObject();
				Logger.logDebug(this, methodName, request, "pid for Folder: "
						+ pid);
				String parentFolderItemTypeName = CMBaseUtil
						._getEntityName(pid.getObjectType());

				String parentFolderPrimaryId = pid.getPrimaryId();

				boolean folderTreeSearch = false;
				boolean includeSearches = false;
				// "searchAndFolderSearch" sets both flags and "folderSearch" sets only
				// folderTreeSearch; a null or any other value leaves both false, which means
				// documents are listed.
				if (filterType != null) {
					includeSearches = (filterType.equals("searchAndFolderSearch") == true);
					folderTreeSearch = (includeSearches || (filterType.equals("folderSearch") == true));
				}

				// If initial query for folder, get both folders and documents. Otherwise, get docs or searches (if folder tree).
				String nameAttribute = CMBaseUtil.getNameAttribute();
				// sortByMatch marks a query that carries a server-side sort: queries are tested
				// for it to choose between server sort and sort-after-query, and they are cut at
				// it to drop the sort on retry.
				String searchContainmentClass =  " [@LASTCHANGEDUSERID]"; // dummy prop value
				String sortByMatch = searchContainmentClass + " SORTBY (@";
				String sortByPhrase = null;
				// A server sort phrase is built unless the order is plain name with no name
				// attribute configured; in that case the query has no phrase and its results are
				// sorted after the query.
				if (!(orderBy.equalsIgnoreCase("name") || orderBy
						.equalsIgnoreCase("{NAME}"))
						|| (nameAttribute != null && !nameAttribute
								.isEmpty())) {

					// Convert orderby property to the name used in search.
					// System attributes map to their search names; any other
					// property is used as is when it is a defined attribute,
					// otherwise the results are sorted after the query.
					String sortByProperty;
					try {
						// valueOf throws for any string that is not exactly a constant name, so
						// other properties fall through to the attribute-definition check.
						CMSearchConstants.SystemAttribute systemAttribute = CMSearchConstants.SystemAttribute.valueOf(orderBy);
						sortByProperty = systemAttribute.getSearchName();
					} catch (Exception e) {
						sortByProperty = isAttributeName(dataStore, orderBy) ? orderBy : null;
					}
					if (sortByProperty != null) {
						// For example, ascending order on a defined attribute TITLE appends "
						// [@LASTCHANGEDUSERID] SORTBY (@TITLE ASCENDING)" to the query.
						sortByPhrase = sortByMatch + sortByProperty + (orderAscending ? " ASCENDING" : " DESCENDING") + ")";
					}
				}
				
				String folderQuery = buildFolderContainsQueryString(request,
						connection, true, false, parentFolderPrimaryId, jsonFilterCriteria);
				// The folder query is always built, and the sort phrase is left off once the
				// connection has recorded that sorting folder queries failed.
				if (sortByPhrase != null
						&& !connection.getFolderAllItemTypesSortNotSupported())
					folderQuery += sortByPhrase;
				String documentQuery = null;
				// A folder tree without saved searches gets no second query, so only subfolders
				// are listed.
				if (folderTreeSearch) {
					// Need to sort results for searches -- cannot use
					// allitemtypes.
					if (includeSearches) {
						documentQuery = buildFolderContainsQueryString(request,
								connection, false, true, parentFolderPrimaryId, jsonFilterCriteria);
						// This fixed name sort does not contain sortByMatch, so a searches query
						// is never stripped and retried.
						documentQuery += " SORTBY (@ICM$NAME"
								+ (orderAscending ? " ASCENDING" : " DESCENDING") + ")";
					}
				} else {
					documentQuery = buildFolderContainsQueryString(request,
							connection, false, false, parentFolderPrimaryId, jsonFilterCriteria);
					if (sortByPhrase != null
							&& !connection
									.getDocumentAllItemTypesSortNotSupported())
						documentQuery += sortByPhrase;
				}
				
				String query1 = null;
				String query2 = null;
				CMQueryContinuationData.QueryType query1Type = CMQueryContinuationData.QueryType.NONE;
				CMQueryContinuationData.QueryType query2Type = CMQueryContinuationData.QueryType.NONE;
				// Ascending order runs folders and then documents or searches; descending order
				// runs documents or searches and then folders; with no second query, folders run
				// alone in either direction.
				if (orderAscending) {
					query1 = folderQuery;
					query1Type = CMQueryContinuationData.QueryType.FOLDERS;
					if (documentQuery != null)
					{
						query2 = documentQuery;
						query2Type = folderTreeSearch ? CMQueryContinuationData.QueryType.SEARCHES : CMQueryContinuationData.QueryType.DOCUMENTS;
					}
				}
				else
				{
					if (documentQuery != null)
					{
						query1 = documentQuery;
						query1Type = folderTreeSearch ? CMQueryContinuationData.QueryType.SEARCHES : CMQueryContinuationData.QueryType.DOCUMENTS;
						query2 = folderQuery;
						query2Type = CMQueryContinuationData.QueryType.FOLDERS;
					}
					else
					{
						query1 = folderQuery;
						query1Type = CMQueryContinuationData.QueryType.FOLDERS;
					}
				}
					
				// run the query
				QueryOutput out = null;
				// runSortAfterQuery receives orderBy and the direction because the query text
				// itself carries no sort in that case.
				boolean sortAfterQuery = !query1.contains(sortByMatch);
				if (sortAfterQuery) {
					// allitemtypes on query1 does not support orderby
					out = runSortAfterQuery(request, connection, query1, 0,
							pageSize, true, true, orderAscending, orderBy);
				} else {
					try {
						out = runQuery(request, connection, query1, 0,
								pageSize, true, false, true);
					} catch (Exception e) {
						// First query failed. Retry without orderby.
						if (query1Type == CMQueryContinuationData.QueryType.SEARCHES || !query1.contains(sortByMatch)) {
							throw e;
						}
						if (query1Type == CMQueryContinuationData.QueryType.FOLDERS)
							connection.setFolderAllItemTypesSortNotSupported(true);
						else
							connection.setDocumentAllItemTypesSortNotSupported(true);
						query1 = query1.substring(0, query1.indexOf(sortByMatch));
						out = runSortAfterQuery(request, connection, query1, 0,
								pageSize, true, true, orderAscending, orderBy);
						sortAfterQuery = true;
					}
				}

				// query1ResultsCount stays 0 unless the second query is started here, so that the
				// continuation data knows how many results came from the first query.
				int query1ResultsCount = 0;
				// if there is a second query...
				if (query2 != null) {
					// if max results reached, then can't run the second query.
					if (out.maxResultsReached) {
						query2 = null;
						query2Type = CMQueryContinuationData.QueryType.NONE;
					}
					// if there are more items the user didn't page through, then
					// we cannot run the second query.
					// All items are accounted for in the continuation data.
					else if (out.hasMore) {
					} else { // !out.hasMore
						sortAfterQuery = !query2.contains(sortByMatch);
						query1ResultsCount = out.count;
						// If the first query filled the page exactly, e.g. 50 of 50, there is no
						// room left, so position 0 with hasMore true makes the next page start
						// query2 from the beginning.
						if (out.count == pageSize) {
							// first query returned full page, but didn't have
							// more;
							// therefore set position to read through the
							// second query, but run the query with API
							// hasMore=true (getNextBatch)
							out.position = 0;
							out.hasMore = true;
						} else {
							// Adjust the page size of the second query for
							// whatever is remaining
							int remainder = pageSize - out.count;

							// Run second query
							QueryOutput out2 = null;
							if (sortAfterQuery) {
								out2 = runSortAfterQuery(request, connection,
										query2, 0, remainder, true, true, orderAscending, orderBy);
							} else {
								try {
									out2 = runQuery(request, connection, query2,
											0, remainder, true, false, true);
								} catch (Exception e) {
									// Second query failed. Retry
									// without orderby
									if (query2Type == CMQueryContinuationData.QueryType.SEARCHES || !query2.contains(sortByMatch)) {
										throw e;
									}
									if (query2Type == CMQueryContinuationData.QueryType.FOLDERS)
										connection.setFolderAllItemTypesSortNotSupported(true);
									else
										connection.setDocumentAllItemTypesSortNotSupported(true);
									query2 = query2.substring(0, query2
											.indexOf(sortByMatch));
									out2 = runSortAfterQuery(request, connection,
											query2, 0, remainder, true, true, orderAscending, orderBy);
									sortAfterQuery = true;
								}
							}
							// add items from second query
							out.count += out2.count;
							out.items.addAll(out2.items);

							// set position to whatever the second query was.
							out.position = out2.count;

							// output has more & max results reached = output
							// from second query
							out.hasMore = out2.hasMore;
							out.maxResultsReached = out2.maxResultsReached;
						}
						// run the second query as the first; do not run the
						// third query.
						query1 = query2;
						query1Type = query2Type;
						// make sure advanced sort will not run
						query2 = null;
						query2Type = CMQueryContinuationData.QueryType.NONE;
					}
				}

				if (sortColumnIndex != -1)
				{
					// CM adds an extra column to the list of visible columns.
					// need to offset the CM sort index by that extra column.
					// also, don't forget, there are two other user configurable columns.
					// so the index offset needs to account for those as well.
					mediator.setSortIndex(sortColumnIndex + 3);
				}
				else {
					// Without a teamspace sort column, only the fixed offset of 3 is used.
					mediator.setSortIndex(3);
				}
				mediator.setPageSize(pageSize);
				Logger.logDebug(this, methodName, request, "containeeList size: " + out.count);

				// Continuation data is saved only when more results exist and the maximum was not
				// reached.
				if (out.maxResultsReached || !out.hasMore) {
					// no action needed.
				} else { // out.hasMore
					// Both queries, the parent item type, the order, the sortAfterQuery flag, the
					// type of the second query and the first query's count are serialized so the
					// next page request can resume.
					CMQueryContinuationData data = new CMQueryContinuationData(
							query1, query2, parentFolderItemTypeName, true,
							false, orderBy,
							orderAscending, false, true, sortAfterQuery,
							query2Type, query1ResultsCount);
					String serializedContinuationData = data.saveToString();
					mediator.setContinuationData(serializedContinuationData);
				}

				// Item types are collected only from the returned items, so an empty folder sets
				// no entities.
				if (out.count != 0) {
					DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) dataStore
							.datastoreDef();
					Collection<DKComponentTypeDefICM> itemTypes = getUniqueItemTypes(
							request, out.items, datastoreDef);
					Logger.logDebug(this, methodName, request,
							"unique folder item types count: "
									+ itemTypes.size());
					mediator.setEntities(itemTypes);
				}

				// child component item types and reference attributes of the parent folder's item type
				DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) dataStore
						.datastoreDef();

				DKComponentTypeDefICM parentFolderItemType = (DKComponentTypeDefICM) datastoreDef
						.retrieveEntity(parentFolderItemTypeName);

				// When the lookup yields null, no child components or reference attributes are
				// set, and setItemType receives null.
				if (parentFolderItemType != null) {
					DKSequentialCollection compTypes = (DKSequentialCollection) parentFolderItemType
							.listSubEntities();

					dkCollection referenceAttributes = parentFolderItemType
							.listAttrGroups(99);

					mediator.setChildComponents(compTypes);
					mediator.setReferenceAttributes(referenceAttributes);
				}
				
				// need the item type this folder (parent document) represents.
				mediator.setItemType(parentFolderItemType);

				CMSearchResults results = new CMSearchResults(request,
						connection);

				results.newResults(out.items, true, false, true);
				mediator.setSearchResults(results);
				mediator.setParentDocID(parentId);
				mediator
						.setMaxResultsReached(out.maxResultsReached);
				// The name parameter appears only in the returned message and can be absent.
				String folderName = request.getParameter("name");
				mediator.addMessage("openFolder.returned", folderName, out.count);

				// default columns
				if (repositoryConfig != null) {
					// Defaults apply only when no teamspace columns were set; a single empty entry
					// such as {""} is ignored, while the magazine defaults are set either way.
					if (mediator.getDisplayColumns() == null) {
						String[] folderDefaultColumns = repositoryConfig
								.getFolderDefaultColumns();
						if (folderDefaultColumns != null &&
							(folderDefaultColumns.length > 1 ||(folderDefaultColumns.length == 1 && folderDefaultColumns[0] != null && folderDefaultColumns[0].length() > 0)))
						{
							mediator.setDisplayColumns(folderDefaultColumns);
						}
						mediator.setMagazineDisplayColumns(repositoryConfig
								.getFolderMagazineDefaultColumns());
					}
					mediator.setFilterableColumns(getFilterableFields());
				}

				if (orderBy != null && orderBy.length() > 0) {
					mediator.setSortByProperty(orderBy);
					// The direction is passed as 1 for ascending and -1 for descending.
					mediator.setSortDirection(orderAscending ? 1 : -1);
				} else
					mediator.setSortDirection(0);
			} catch (Exception e) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				mediator.addError("error.exception.general", e.getMessage());
			}
			// The response is written while still holding the datastore lock, whether or not an
			// error was added.
			writeJSONMediator(request, response);
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * The attribute list is fetched again on each call and matched by name without regard to case;
	 * a null name or a null list returns false.
	 */
	private boolean isAttributeName(DKDatastoreICM dataStore, String name) throws Exception {
		dkCollection attributes = ((DKDatastoreDefICM) dataStore.datastoreDef()).listAttrs();
		if (name != null && attributes != null) {
			dkIterator iterator = attributes.createIterator();
			while (iterator.more()) {
				Object attribute = iterator.next();
				if (attribute instanceof DKAttrDefICM && name.equalsIgnoreCase(((DKAttrDefICM) attribute).getName()))
					return true;
			}
		}
		return false;
	}

	private String getFilterConditions(JSONObject jsonFilterConditions, String nameProperty) {
		StringBuilder filterConditions = new StringBuilder();
		
		String connectorType = (String)jsonFilterConditions.get("type");
		JSONArray jsonConditions = (JSONArray)jsonFilterConditions.get("conditions");
			
		filterConditions.append(" (");
		for(int index = 0; index < jsonConditions.size(); index++) {
			
			if (index > 0) {
				// Only "OR" and "AND" are used as given; every other connector type joins
				// conditions with OR.
				if (connectorType.equals("OR") || connectorType.equals("AND")) {
					filterConditions.append(" " + connectorType + " ");
				}
				else {
					filterConditions.append(" OR ");
				}
			}
			
			JSONObject condition = (JSONObject) jsonConditions.get(index);
			
			String name = (String)condition.get("name");
			String operator = (String)condition.get("condition");
			String value = (String)condition.get("value");
			// double embedded quotes so the value stays inside the string literal
			if (value != null) {
				value = value.replace("\"", "\"\"");
			}
			
			StringBuilder sqlValue = new StringBuilder("\"");
			
			// contain wraps the value in % on both sides, startWith adds a trailing %, endWith
			// adds a leading %, and any other operator leaves the value without wildcards.
			if(operator.equalsIgnoreCase("contain")) {
				sqlValue.append("%");
				sqlValue.append(value);
				sqlValue.append("%");
			}
			else if(operator.equalsIgnoreCase("startWith")) {
				sqlValue.append(value);
				sqlValue.append("%");
			}
			else if(operator.equalsIgnoreCase("endWith")) {
				sqlValue.append("%");
				sqlValue.append(value);
			}
			
			sqlValue.append("\"");
			
			filterConditions.append("(");
			if(name.equals("{NAME}")) {
				String sqlName = nameProperty;
				
				filterConditions.append(getSQLCondition(sqlName, "LIKE", sqlValue.toString()));
			}
			else if(name.equals("{ALL}")) {
				String sqlName = "";
				String[] filterableFields = getFilterableFields();
				filterConditions.append(" (");
				for (int i = 0; i < filterableFields.length; i++) {
					sqlName = filterableFields[i];
					if (i != 0) {
						filterConditions.append(" OR ");
					}
					if(filterableFields[i].equals("{NAME}")) {
						sqlName = nameProperty;
					}
					filterConditions.append(" (");
					filterConditions.append(getSQLCondition(sqlName, "LIKE", sqlValue.toString()));
					filterConditions.append(" )");
				}
				filterConditions.append(" )");
			}
			
			filterConditions.append(") ");
			
		}
		
		filterConditions.append(") ");
		return filterConditions.toString();
	}
	
	/**
	 * The leading and trailing spaces let the returned fragment be concatenated directly between
	 * parentheses and connectors.
	 */
	private String getSQLCondition(String name, String operator, String value) {
		StringBuilder condition = new StringBuilder();

		condition.append(" @");
		condition.append(name);
		condition.append(" ");
		condition.append(operator);
		condition.append(" ");
		condition.append(value);
		condition.append(" ");
		
		return condition.toString();
	}
	
	/**
	 * The same list drives both the {ALL} filter expansion and the filterable columns reported to
	 * the mediator, so a field added here affects both.
	 */
	private String[] getFilterableFields() {
		String[] filterArray = new String[1];
		
		filterArray[0] = "{NAME}";
		
		return filterArray;
	}

	/**
	 * Utility function for building the query string for the CM search.
	 * 
	 * @param request
	 *            the HTTP servlet request object
	 * @return String the query string for searching the document.
	 */
	protected String buildFolderContainsQueryString(HttpServletRequest request,
			CMConnection connection, boolean folders,
			boolean searchesAsFolders, String parentFolderPrimaryId, JSONObject jsonFilterCriteria) {
		// When searchesAsFolders is set the folders flag is ignored and tree-visible saved
		// searches are selected; otherwise the flag chooses semantic type equal to 2 or any other
		// type.
		String queryString = null;
		if (searchesAsFolders) {
			queryString = "/ICMSearch[@clbShowInTree = 1 AND ";
		} else {
			queryString = "/* [";
			if (folders)
				queryString += "(@SEMANTICTYPE = 2) AND ";
			else
				queryString += "(@SEMANTICTYPE != 2) AND ";
		}

		// Filter criteria are applied only when the repository config has a non-empty document
		// name property, and that property is used for folder queries as well.
		if(jsonFilterCriteria != null) {

			RepositoryConfig repositoryConfig = (GlobalConfigHelper
					.getConfigInterface(request)).getRepositoryConfig(request);
			
			String nameField = repositoryConfig.getDocNameProperty();
			
			if (nameField != null && !nameField.equals("")){			
				String filterConditions = getFilterConditions(jsonFilterCriteria, nameField);
				
				queryString += filterConditions.toString() + " AND ";
			}
		}
		
		String inboundLink = "(INBOUNDLINK[@LINKTYPE = \"DKFolder\"]/@SOURCEITEMREF = \""
				+ parentFolderPrimaryId + "\")]";
		queryString += inboundLink;

		return queryString;
	}

	/**
	 * Validates the request
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "validateRequest";

		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template");
		String pid = request.getParameter("docid");

		Logger.logDebug(this, methodName,
				request, "Request Parameter: serverName = " + serverName);
		Logger.logDebug(this, methodName,
				request, "Request Parameter: itemTypeName = " + itemTypeName);
		Logger.logDebug(this, methodName,
				request, "Request Parameter: documentID = " + pid);

		// The template parameter is only logged; repositoryId and docid must both be present.
		if (serverName == null || pid == null) {
			return false;
		}
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		MessageResources resources = getResources(request);
		CMConnection connection = (CMConnection) getConnection(request);

		// The mediator is also stored as the "mediator" request attribute, and it defaults to the
		// all-item-types view before any teamspace settings are applied.
		CMSearchResultsMediator mediator = new CMSearchResultsMediator(request,
				resources, request.getLocale());
		mediator.setConnection(connection);
		mediator.setDateFormats(wcDateFormats);
		mediator.setAllItemtypesView(true);
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template");
		String pid = request.getParameter("docid");

		// The same three request parameters are logged at info level, so they are recorded when
		// executeAction catches an exception.
		Logger.logInfo(this, methodName,
				request, "Request Parameter: serverName = "
						+ serverName);
		Logger.logInfo(this, methodName,
				request, "Request Parameter: itemTypeName = "
						+ itemTypeName);
		Logger.logInfo(this, methodName,
				request, "Request Parameter: documentID = " + pid);
	}

}
