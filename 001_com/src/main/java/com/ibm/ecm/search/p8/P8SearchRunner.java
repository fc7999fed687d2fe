/*
 * Builds repository SQL from a saved search template or from a ready query, runs it, and returns
 * either the first page of hits or the whole result set. runSearch first merges the template's
 * columns, folders, classes and criteria into the template's search definition. It then either
 * composes SQL strings through getQuery and its clause builders, or hands a stored search to
 * P8CeSearchUtilProxy. The resulting state goes into a P8SearchContinuationData that becomes the
 * inherited queryData, which fetchAll and the paging iterator read, so runSearch must set it
 * before either of them runs. Query text uses the fixed aliases t, s, b and c, and quoted literals
 * have their single quotes doubled.
 */
package com.ibm.ecm.search.p8;

import com.filenet.api.collection.EngineSet;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.UserActionMacroConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SearchIterator;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Each instance serves one search: the constructor chosen decides whether runSearch works from a
 * template or from a ready query. A runner built from continuation data leaves the paging to the
 * P8SearchPager superclass.
 */
public class P8SearchRunner extends P8SearchPager {

	/**
	 * Properties appended to every document query's select list after the template's own columns.
	 * getSelectClause drops any that the template already selects, and getQueries adds the name
	 * property and, for record stores, RecordInformation.
	 */
	private static final String[] DOCUMENT_ADDITIONAL_SELECT_PROPS = new String[] { "LastModifier", "DateLastModified", "ContentSize",
			"ClassDescription", "IsCurrentVersion", "IsReserved", "Reservation", "MimeType", "VersionStatus", "MajorVersionNumber",
			"MinorVersionNumber", "VersionSeries", "Id", "ReplicationGroup", "Creator", "ReservationType", "IsVersioningEnabled",
			"Owner", "EntryTemplateObjectStoreName", "EntryTemplateId", "EntryTemplateLaunchedWorkflowNumber",
			"CompoundDocumentState" };

	/**
	 * Folder counterpart of the document list. getQueries adds the name property, plus the two
	 * entry template properties when the repository config enables entry templates.
	 */
	private static final String[] FOLDER_ADDITIONAL_SELECT_PROPS = new String[] { "ClassDescription", "Id", "ContainerType", "LockToken",
			"LockTimeout", "DateLastModified" };

	/**
	 * Alias of the queried class in every FROM clause; property columns, folder tests and class
	 * tests are written against it as t.[Name] or t.This.
	 */
	private static final String PROPERTY_TABLE_ALIAS = "t";

	/**
	 * Alias of ClbSummaryData, which is joined only when the summary clause selects columns or has
	 * a where clause; social summary columns and COALESCE ordering refer to it.
	 */
	private static final String SUMMARY_TABLE_ALIAS = "s";

	/**
	 * Alias of IcnBoxSummaryData, joined only when getQuery is asked to include box shares; the
	 * query then also selects b.[IcnBoxSummaryShareRecords].
	 */
	private static final String BOX_SUMMARY_TABLE_ALIAS = "b";

	/**
	 * Alias of the ContentSearch join that provides Rank and the content summary columns; it is
	 * joined whenever a content clause or property content criteria is present.
	 */
	private static final String CONTENT_TABLE_ALIAS = "c";

	/**
	 * Dialect name written as the third argument of Contains when the content criteria is not
	 * cascade, matching the text built by createVerityQuery.
	 */
	private static final String K2VQL = "K2VQL";

	/**
	 * Dialect name written to Contains when the content criteria is cascade, matching the syntax
	 * produced by createCascadeQuery.
	 */
	private static final String LUCENE = "Lucene";

	/**
	 * Template being run; null when the runner was built from a query or from continuation data,
	 * in which case runSearch takes the query branch or returns null.
	 */
	private P8SearchTemplate searchTemplate;

	/**
	 * Definition taken from the template and edited in place by convertToP8SearchDefinition;
	 * getQueries and the stored-search branch read the edited result afterwards.
	 */
	private P8SearchDefinition searchDefinition;

	/**
	 * ID of a stored search object; when it is empty, or when the definition no longer matches the
	 * stored object, runSearch composes its own SQL instead.
	 */
	private String storedSearchId;

	/**
	 * Teamspace used to replace the THIS_TEAMSPACE_ID placeholder folder in getQueries; when it is
	 * missing, a search on that placeholder throws.
	 */
	private String teamspaceId;

	/**
	 * Filled by runSearch from the iterator only when a positive countLimit is given; otherwise it
	 * keeps its previous value, null for a new runner.
	 */
	private Integer totalCount;

	/**
	 * Ready-made query used when no template is set; the class it names decides whether its text
	 * goes into the folder slot or the document slot.
	 */
	private P8SearchQuery searchQuery;

	/**
	 * Holds the count read from the iterator by the last paged runSearch call that used a count
	 * limit.
	 */
	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * Template constructor: it reads the definition from the template at once, so the template
	 * must be non-null. No continuation data is passed to the superclass.
	 */
	public P8SearchRunner(HttpServletRequest request, P8Connection connection, P8SearchTemplate searchTemplate, String storedSearchId,
			String teamspaceId) {
		super(request, connection, null);
		this.searchTemplate = searchTemplate;
		this.searchDefinition = searchTemplate.getSearchDefinition();
		this.storedSearchId = storedSearchId;
		this.teamspaceId = teamspaceId;
	}

	/**
	 * Query constructor: the template and definition stay null, which sends runSearch into its
	 * query branch; the template-only helpers cannot be used on such a runner.
	 */
	public P8SearchRunner(HttpServletRequest request, P8Connection connection, P8SearchQuery searchQuery) {
		super(request, connection, null);
		this.searchQuery = searchQuery;
	}

	/**
	 * Continuation constructor: it sets neither a template nor a query, so runSearch on such a
	 * runner returns null at once; the saved state serves the superclass's paging.
	 */
	public P8SearchRunner(HttpServletRequest request, P8Connection connection, P8SearchContinuationData continuationData) {
		super(request, connection, continuationData);
	}

	/**
	 * Runs the template or the query and returns its hits. A positive pageSize returns only the
	 * first page and may save continuation state; zero or less fetches everything in one call. A
	 * positive maxResults becomes TOP n, and zero or less means no cap. A positive timeout and a
	 * positive countLimit become query options, and countLimit also fills totalCount. Returns null
	 * when there is neither a template nor a query with text.
	 */
	public List<Object> runSearch(String orderBy, boolean orderDescending, int pageSize, int maxResults, int timeout, int countLimit)
			throws Exception {

		String methodName = "runSearch";
		Logger.logEntry(this, methodName, request);

		// With no template and no query text there is nothing to run, and the result is null
		// rather than an empty list, so callers must handle null.
		if (this.searchTemplate == null) {
			if (this.searchQuery == null || this.searchQuery.getQuery() == null) {
				Logger.logExit(this, methodName, request, "nothing to search with");
				return null;
			}
		}

		// hits stays null if the unpaged branch finds no SQL string to run.
		List<Object> hits = null;
		String objStoreId = null;

		// One continuation object collects the SQL, the ordering and the object store IDs for both
		// branches, and it is installed as queryData before anything is fetched.
		P8SearchContinuationData searchContinuationData = new P8SearchContinuationData();

		if (this.searchTemplate != null) {
			boolean showContentSummary = false;
			SearchTemplateBase.ResultsDisplay display = searchTemplate.getResultsDisplay();
			if (display != null) {
				// The caller's sort wins. The template's sort property and direction are used only
				// when no sort is passed, and the direction is the inverse of the template's
				// ascending flag.
				if (orderBy == null || orderBy.length() == 0) {
					orderBy = display.getSortByProperty();
					orderDescending = !display.getSortAscending();
				}
				showContentSummary = display.isShowContentSummary();
			}

			// {NAME} is a placeholder that getNameProperty resolves to the configured name
			// property for the template's object type.
			if ("{NAME}".equals(orderBy)) {
				orderBy = getNameProperty(searchTemplate.getObjectType());
			}

			// Every selected object store ID goes into the continuation data, but single-store
			// work such as fetchAll and the box share check uses only the first, so the list must
			// not be empty.
			List<P8SearchDefinition.SearchInObjectStore> objectStores = searchTemplate.getObjectStores();
			String[] osIds = new String[objectStores.size()];
			for (int i = 0; i < objectStores.size(); i++) {
				String osId = objectStores.get(i).getId();
				osIds[i] = osId;
			}
			objStoreId = osIds[0];

			// fill in the search definition with any missing properties
			// the client didn't fill in
			this.convertToP8SearchDefinition();

			// Installed before the stored-search decision so that later steps, the iterator and
			// fetchAll all read this same object through queryData.
			this.queryData = searchContinuationData;
			// A Rank sort, compared ignoring case, tells the iterator to order by content search
			// rank rather than by a property column.
			searchContinuationData.orderByRank = orderBy != null && orderBy.equalsIgnoreCase("Rank");
			searchContinuationData.fetchRows = showContentSummary;
			searchContinuationData.descending = orderDescending;
			searchContinuationData.setObjectStoreIds(osIds);
			// The definition decides whether results from several object stores are merged as a
			// union; the query branch always uses union because it searches only one store.
			searchContinuationData.mergeUnion = searchDefinition.isMergeOptionUnion();

			// Composed SQL is used when there is no stored search ID, when
			// convertToP8SearchDefinition has just marked the definition API incompatible, or when
			// stored searches are not supported. The conversion above must therefore run before
			// this test.
			if (this.storedSearchId == null || this.storedSearchId.isEmpty() || searchDefinition.isApiIncompatible()
					|| !P8CeSearchUtilProxy.isStoredSearchSupported()) {
				// getQueries returns at most one SQL string per object type, under the folder key
				// and the document key.
				Map<SearchTemplateBase.ObjectType, String> listOfSearches = getQueries(orderBy, orderDescending, maxResults, timeout,
						countLimit);

				// Hits for Folders and Documents are returned as separate
				// queries
				for (Map.Entry<SearchTemplateBase.ObjectType, String> e : listOfSearches.entrySet()) {
					// Each SQL string goes into the slot for its object type; a key of any other
					// type is skipped here but still takes part in the join check below.
					String sqlString = e.getValue();
					SearchTemplateBase.ObjectType key = e.getKey();
					if (key == SearchTemplateBase.ObjectType.folder) {
						searchContinuationData.folderSQL = sqlString;
					} else if (key == SearchTemplateBase.ObjectType.document) {
						searchContinuationData.documentSQL = sqlString;
					}
					// Queries that join a summary table are fetched as rows rather than objects,
					// because rows carry the joined columns; this overrides a false content
					// summary setting from the template.
					if (sqlString.indexOf("LEFT JOIN ClbSummaryData") > -1 || sqlString.indexOf("LEFT JOIN IcnBoxSummaryData") > -1) {
						searchContinuationData.fetchRows = true;
					}
				}
			} else {
				// we have the document id for the stored search
				ObjectStore searchStore = P8Util.getObjectStore(request, connection, this.storedSearchId);
				// The stored search object is looked up in the store that holds the stored search
				// ID, which need not be the first searched store.
				searchContinuationData.ceStoredSearch = P8CeSearchUtilProxy.getStoredSearch(searchStore, this.storedSearchId);

				SearchTemplateBase.ObjectType objectType = searchTemplate.getObjectType();

				// Only the clause for the template's object type is converted to search
				// parameters; with no such clause neither parameter slot is set.
				P8SearchDefinition.SearchClause clause = this.searchDefinition.getSearchClause(objectType);
				if (clause != null) {
					// The last argument is true when the definition is not a template. On this
					// branch the parameters take the place of SQL, so folderSQL and documentSQL
					// stay null.
					Object searchParams = P8CeSearchUtilProxy.convertToCeSearchParameters(this.connection, clause, orderBy,
							orderDescending, !this.searchDefinition.isTemplate());

					// put search params in the correct place in the
					// searchContinuationData
					if (objectType == SearchTemplateBase.ObjectType.folder) {
						searchContinuationData.ceFolderSearchParams = searchParams;
					} else if (objectType == SearchTemplateBase.ObjectType.document) {
						searchContinuationData.ceDocumentSearchParams = searchParams;
					}
				}
			}

		} else {
			// Query branch: the class description of the query's class, read from the connection's
			// store cache, decides between folder and document handling.
			Logger.logDebug(this, methodName, request, "searching via query for items of class: " + searchQuery.getClassName());

			ClassDescription classDesc = P8Util.getCachedCD(connection.getObjectStore(), this.searchQuery.getClassName());
			// A class described as of class Folder is handled as a folder search; every other
			// class, including non-document custom classes, goes into the document slot.
			SearchTemplateBase.ObjectType objType = classDesc.describedIsOfClass("Folder") ? SearchTemplateBase.ObjectType.folder
					: SearchTemplateBase.ObjectType.document;
			// Without a caller sort the query keeps its own ORDER BY, and its sort property and
			// direction are read back from it; a caller sort rewrites that ORDER BY in place.
			if (orderBy == null || orderBy.isEmpty()) {
				orderBy = searchQuery.getOrderByProperty();
				orderDescending = searchQuery.getOrderDescending();
			} else {
				// {NAME} is resolved against the folder or document type found above before the
				// ORDER BY is rewritten.
				if (orderBy.equals("{NAME}")) {
					orderBy = getNameProperty(objType);
				}
				searchQuery.replaceOrderByClause(orderBy, orderDescending);
			}
			Logger.logDebug(this, methodName, request, "orderBy: " + orderBy);
			Logger.logDebug(this, methodName, request, "orderDescending: " + orderDescending);
			Logger.logDebug(this, methodName, request, "query: " + this.searchQuery.getQuery());

			// The query branch also installs the continuation object as queryData, so fetchAll can
			// read its fetchRows flag.
			this.queryData = searchContinuationData;
			searchContinuationData.orderByRank = orderBy != null && orderBy.equalsIgnoreCase("Rank");
			// Rows are fetched only when the query text has a join, mirroring the summary-join
			// check of the template branch.
			searchContinuationData.fetchRows = searchQuery.hasJoinClause();
			searchContinuationData.descending = orderDescending;
			searchContinuationData.mergeUnion = true;
			// A query runs against the connection's current store only.
			objStoreId = this.connection.getObjectStoreId(false);
			searchContinuationData.setObjectStoreIds(new String[] { objStoreId });

			if (objType == SearchTemplateBase.ObjectType.folder) {
				searchContinuationData.folderSQL = this.searchQuery.getQuery();
			} else if (objType == SearchTemplateBase.ObjectType.document) {
				searchContinuationData.documentSQL = this.searchQuery.getQuery();
			}
		}

		// Paged mode: the iterator runs the SQL or the stored search held in the continuation
		// data, and the pager pulls one page of pageSize items from it.
		if (pageSize > 0) {
			// starting a fresh new search
			P8SearchIterator itr = new P8SearchIterator(request, connection, searchContinuationData, pageSize);
			ForwardPager<Object> pager = new ForwardPager<Object>(itr, pageSize);

			// get the first page
			hits = pager.loadNextPage();
			// totalCount is refreshed only when a count limit was asked for; otherwise it keeps
			// its previous value.
			if (countLimit > 0) {
				this.totalCount = itr.getTotalCount();
			}

			// save the state info into this object so it can be accessed by the
			// SearchAction class
			if (!pager.isEndReached() && (maxResults < 1 || maxResults > pager.getNumberOfItemsRetrieved())) {
				// there are more pages, we will save the context for the
				// getNextPage() method
				searchContinuationData.sessionKey = Long.toString(System.currentTimeMillis(), 36);
				// Continuation state is saved only while items remain and the cap is not yet
				// reached. With maxResults 50 and pageSize 50 the first page retrieves 50 items
				// and nothing is saved; with maxResults 0 any unfinished search can continue. The
				// session key is the current time in milliseconds written in base 36, so 36 ms
				// would give 10, and itemsToSkip counts the items already returned.
				searchContinuationData.itemsToSkip = pager.getNumberOfItemsRetrieved();
				// The checkpoint lets a later page request resume where this page stopped.
				searchContinuationData.checkpoint = itr.getNextPageCheckpoint();

				// Without cascade support the live pager itself is kept in the HTTP session under
				// the session key, so the next page continues the same iterator; with cascade
				// support only the continuation data is kept.
				if (!P8CeSearchUtilProxy.isCascadeSupported()) {
					// save a pager only for verity search.
					request.getSession().setAttribute(searchContinuationData.sessionKey, pager);
				}
			}

			// The iterator is reset when no more pages exist, and also whenever cascade is
			// supported, since the next page is then rebuilt from the checkpoint. When the pager
			// was stored in the session and items remain, the iterator stays open for it.
			if (pager.isEndReached() || P8CeSearchUtilProxy.isCascadeSupported()) {
				// we are done with this search iterator, now reset it so we can
				// clean up the search manager objects
				itr.reset();
			}

		} else {

			// Unpaged mode runs a single SQL string: document SQL is preferred, and folder SQL
			// runs only when there is no document SQL, so a template with both clauses returns
			// only documents here.
			if ((searchContinuationData.documentSQL != null) && (!searchContinuationData.documentSQL.isEmpty())) {
				// use the documentSQL
				hits = fetchAll(searchContinuationData.documentSQL, objStoreId, SearchTemplateBase.ObjectType.document);
			} else if ((searchContinuationData.folderSQL != null) && (!searchContinuationData.folderSQL.isEmpty())) {
				// use the folderSQL
				hits = fetchAll(searchContinuationData.folderSQL, objStoreId, SearchTemplateBase.ObjectType.folder);
			}
		}

		Logger.logExit(this, methodName, request);
		return hits;
	}

	/**
	 * Runs one SQL string against one object store and copies the whole result into a list.
	 * Returns null for empty SQL. It reads the fetchRows flag from queryData, which must already
	 * hold the P8SearchContinuationData that runSearch installs.
	 */
	private List<Object> fetchAll(String sql, String objectStoreId, SearchTemplateBase.ObjectType objectType) {
		Logger.logEntry(this, "fetchAll", this.request);

		if (sql == null || sql.length() < 1)
			return null;

		Logger.logDebug(this, "fetchAll", request, "sql: " + sql);

		SearchSQL search = new SearchSQL(sql);
		PropertyFilter pf = null;

		// The property filter follows the object type, so folder and document hits carry the
		// properties their results need; any other type leaves the filter null.
		if (objectType == SearchTemplateBase.ObjectType.folder)
			pf = P8Query.getFolderPropertyFilter();
		else if (objectType == SearchTemplateBase.ObjectType.document)
			pf = P8Query.getDocumentPropertyFilter();

		// The store is resolved by ID through P8Util for this request and connection, and the
		// search scope is bound to it.
		ObjectStore os = P8Util.getObjectStore(this.request, this.connection, objectStoreId);
		SearchScope searchScope = new SearchScope(os);

		Object o = null;
		// When fetchRows is set the list holds rows, otherwise it holds objects; callers must
		// expect the kind chosen here.
		if (((P8SearchContinuationData) this.queryData).fetchRows) {
			// Boolean.FALSE asks for a non-continuable fetch, so the loop below reads the whole
			// result in one pass.
			o = searchScope.fetchRows(search, Integer.valueOf(0), pf, Boolean.FALSE);
		} else {
			o = searchScope.fetchObjects(search, Integer.valueOf(0), pf, Boolean.FALSE);
		}

		Logger.logExit(this, "fetchAll", this.request);

		// create a list of hits from the Engine Set
		List<Object> hits = new ArrayList<Object>();
		// Every hit is copied into the list before it is returned.
		for (Iterator itr = ((EngineSet) o).iterator(); itr.hasNext();) {
			hits.add(itr.next());
		}
		return hits;
	}

	// ////////////////////////// SQL string for the search condition
	// //////////////////////////////

	private Map<SearchTemplateBase.ObjectType, String> getQueries(String sortProperty, boolean sortDescending, int maxResult,
			int timeout, int countLimit) throws Exception {
		// Builds the SQL for each object type that has a search clause and returns a map with up
		// to two entries. Before building, the teamspace placeholder in the definition's folder
		// list is replaced in place, so the definition itself keeps the real teamspace folder ID
		// afterwards.
		List<P8SearchDefinition.SearchInFolder> folders = searchDefinition.getFolders();

		// Replace the teamspace placeholder folder with the actual teamspace
		// id.
		if (folders != null) {
			for (P8SearchDefinition.SearchInFolder folder : folders) {
				// A placeholder folder requires a teamspace ID; without one the search stops with
				// an UnsupportedOperationException whose message is a resource key.
				if (folder.getId().equals(SearchTemplate.THIS_TEAMSPACE_ID)) {
					if (this.teamspaceId != null && this.teamspaceId.length() > 0) {
						folder.setId(P8Util.getObjectIdentity(this.teamspaceId));
					} else {
						throw new UnsupportedOperationException("search.exception.unsupportedTeamspaceSearch");
					}
				}
			}
		}

		// The record store and search add-on flags only widen the document select list; they add
		// no WHERE conditions.
		boolean isRecordRepository = connection.isRecordObjectStore();
		boolean isSearchAddOnInstalled = connection.isSearchAddOnInstalled();
		Map<SearchTemplateBase.ObjectType, String> queries = new HashMap<SearchTemplateBase.ObjectType, String>();

		// The common clause supplies the conditions that document and folder clauses reference
		// through COMMON_CLAUSE; the version choice is used only for documents.
		P8SearchDefinition.SearchClause commonClause = searchDefinition.getSearchClause(SearchTemplateBase.ObjectType.common);
		SearchTemplateBase.VersionOption versionSelection = searchDefinition.getVersionSelection();

		DesktopConfig desktopConfig = this.getDesktopConfig();
		RepositoryConfig repositoryConfig = this.getRepositoryConfig();

		// Document Query
		P8SearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(SearchTemplateBase.ObjectType.document);
		// The summary clause is passed only to the document query, so folder queries never join
		// ClbSummaryData.
		P8SearchDefinition.SearchClause searchClauseSummaryTable = searchDefinition
				.getSearchClause(SearchTemplateBase.ObjectType.summaryTable);
		if (searchClause != null) {
			// A fresh list per query keeps the shared constant array unchanged.
			List<String> additionalProperties = new ArrayList<String>(Arrays.asList(DOCUMENT_ADDITIONAL_SELECT_PROPS));
			String nameProperty = getNameProperty(SearchTemplateBase.ObjectType.document);
			additionalProperties.add(nameProperty);
			// Record stores also select RecordInformation for each document hit.
			String rmClass = "RecordInformation";
			if (isRecordRepository) {
				additionalProperties.add(rmClass);
			}

			// if the search add-on is installed and a searched class is a
			// search class (or Document including subclasses), add the ICN
			// search fields
			List<P8SearchDefinition.Subclass> subclasses = searchClause.getSubclasses();
			// One matching subclass is enough: the loop adds the two add-on properties once and
			// stops, whether the match is a search class or Document searched together with its
			// subclasses.
			if (isSearchAddOnInstalled && subclasses != null) {
				// Add the Automatically run search and Show results in this
				// folder properties in the select list
				for (P8SearchDefinition.Subclass subclass : subclasses) {
					if (P8Util.isSearchClass(subclass.getName()) || (subclass.getName().equals("Document") && subclass.isSearchSubclasses())) {
						additionalProperties.add("IcnAutoRun");
						additionalProperties.add("IcnShowInTree");
						break;
					}
				}
			}

			// Box share support is checked against the first searched object store, the same store
			// runSearch uses for single-store work.
			ObjectStore os = P8Util.getObjectStore(request, connection, this.searchTemplate.getObjectStores().get(0).getId());
			// All three tests must pass to join IcnBoxSummaryData: sharing enabled in the desktop
			// config, box sharing enabled in the repository config, and support reported for this
			// connection and store.
			boolean includeBoxShares = desktopConfig.getShareEnabled() && repositoryConfig.isBoxShareEnabled()
					&& P8SocialCollaborationProxy.isBoxShareSupported(this.connection, os);
			String query = getQuery(searchClause, commonClause, additionalProperties, folders, versionSelection, sortProperty,
					sortDescending, maxResult, timeout, countLimit, searchClauseSummaryTable, includeBoxShares);

			// The document SQL replaces any earlier entry under the document key; the map gets at
			// most one document and one folder query.
			queries.put(SearchTemplateBase.ObjectType.document, query);
		}

		// Folder query
		searchClause = searchDefinition.getSearchClause(SearchTemplateBase.ObjectType.folder);
		if (searchClause != null) {
			List<String> additionalProperties = new ArrayList<String>(Arrays.asList(FOLDER_ADDITIONAL_SELECT_PROPS));
			String nameProperty = getNameProperty(SearchTemplateBase.ObjectType.folder);
			additionalProperties.add(nameProperty);
			// Folders select entry template properties only when the repository enables entry
			// templates; a null repository config skips them.
			if (repositoryConfig != null && repositoryConfig.isEntryTemplatesEnabled()) {
				additionalProperties.add("EntryTemplateObjectStoreName");
				additionalProperties.add("EntryTemplateId");
			}

			String query = getQuery(searchClause, commonClause, additionalProperties, folders, null, sortProperty, sortDescending, maxResult,
					timeout, countLimit);

			queries.put(SearchTemplateBase.ObjectType.folder, query);
		}

		return queries;
	}

	/**
	 * Overload without a summary clause and without the box share join.
	 */
	String getQuery(P8SearchDefinition.SearchClause searchClause, P8SearchDefinition.SearchClause commonClause,
			List<String> additionalSelectProps, List<P8SearchDefinition.SearchInFolder> folders,
			SearchTemplateBase.VersionOption versionSelection, String sortProperty, boolean sortDescending, int maxResult, int timeout,
			int countLimit) throws Exception {
		return this.getQuery(searchClause, commonClause, additionalSelectProps, folders, versionSelection, sortProperty, sortDescending,
				maxResult, timeout, countLimit, null, false);
	}

	/**
	 * Overload with a summary clause but without the box share join.
	 */
	String getQuery(P8SearchDefinition.SearchClause searchClause, P8SearchDefinition.SearchClause commonClause,
			List<String> additionalSelectProps, List<P8SearchDefinition.SearchInFolder> folders,
			SearchTemplateBase.VersionOption versionSelection, String sortProperty, boolean sortDescending, int maxResult, int timeout,
			int countLimit, P8SearchDefinition.SearchClause searchClauseSummaryTable) throws Exception {
		return this.getQuery(searchClause, commonClause, additionalSelectProps, folders, versionSelection, sortProperty, sortDescending,
				maxResult, timeout, countLimit, searchClauseSummaryTable, false);
	}

	/**
	 * Assembles one SELECT statement in a fixed order: select list, FROM with optional joins, and
	 * WHERE parts for folders, macros, properties, content, classes and versions, ANDed. ORDER BY
	 * and OPTIONS follow. For example maxResult 50, timeout 30 and countLimit 100 give SELECT TOP
	 * 50 ... OPTIONS (TIMELIMIT 30,  COUNT_LIMIT 100 ). Returns null when there is no search
	 * clause.
	 */
	String getQuery(P8SearchDefinition.SearchClause searchClause, P8SearchDefinition.SearchClause commonClause,
			List<String> additionalSelectProps, List<P8SearchDefinition.SearchInFolder> folders,
			SearchTemplateBase.VersionOption versionSelection, String sortProperty, boolean sortDescending, int maxResult, int timeout,
			int countLimit, P8SearchDefinition.SearchClause searchClauseSummaryTable, boolean includeBoxShares) throws Exception {

		// A missing clause gives null; getQueries never calls with null because it checks each
		// clause first.
		if (searchClause == null)
			return null;

		StringBuilder buffer = new StringBuilder();

		// The select list is fixed here, and the box share, Rank and content summary columns are
		// appended later, as the joins that provide them are added.
		String selectClause = getSelectClause(searchClause.getSelectProperties(), additionalSelectProps, sortProperty,
				searchClauseSummaryTable);

		// FROM starts as the bracketed class name with alias t, chosen by getFromClause.
		String from = getFromClause(searchClause);

		// Join in ClbSummaryData if select props or conditions are specified
		boolean summarySearch = searchClauseSummaryTable != null
				&& (searchClauseSummaryTable.getSelectProperties().size() > 0 || searchClauseSummaryTable.getWhereClause() != null);
		// The summary join is a left join, so items without a summary row still come back.
		if (summarySearch) {
			from += " LEFT JOIN ClbSummaryData " + SUMMARY_TABLE_ALIAS + " on t.VersionSeries = s.ClbSummaryVersionSeries";
		}
		// Join in IcnBoxSummaryData if requested by the caller
		if (includeBoxShares) {
			// A second join is added outside parentheses around the first, so the joins nest: ([X]
			// t LEFT JOIN ClbSummaryData s on ...) LEFT JOIN IcnBoxSummaryData b on ....
			if (summarySearch) {
				from = "(" + from + ")";
			}
			from += " LEFT JOIN IcnBoxSummaryData " + BOX_SUMMARY_TABLE_ALIAS + " on t.VersionSeries = b.IcnBoxSummaryVersionSeries";
			// The share records column is selected only when the box join exists, since alias b is
			// otherwise undefined.
			selectClause += ", " + BOX_SUMMARY_TABLE_ALIAS + ".[IcnBoxSummaryShareRecords]";
		}

		// Each part appended to where is wrapped by its own builder, so joining the parts with AND
		// does not mix precedence with the ORs inside them.
		StringBuilder where = new StringBuilder();
		String folderClause = getFolderClause(folders);
		if (folderClause != null) {
			where.append(folderClause);
		}

		// Macro conditions come from the template's file type and user action macros and the
		// configured macro maps; an empty string means none.
		String macroClause = this.getMacroClause();
		if (!macroClause.isEmpty()) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(macroClause);
		}

		// Property conditions of this clause, with COMMON_CLAUSE references resolved from the
		// common clause; a missing where clause gives an empty string.
		String whereClause = getWhereClause(searchClause.getWhereClause(), commonClause == null ? null : commonClause.getWhereClause());
		if (summarySearch) {
			// Summary conditions are joined to the property conditions with the summary clause's
			// own join operator, and the result is wrapped; property part A and summary part B
			// with OR become (A OR B), so the OR cannot leak into the AND chain.
			String summaryClause = getSummaryWhereClause(searchClauseSummaryTable.getWhereClause());
			if (!summaryClause.isEmpty()) {
				if (!whereClause.isEmpty())
					whereClause += " " + searchClauseSummaryTable.getJoin() + " ";
				whereClause += summaryClause;
				// in case of OR of this and another clause in the
				// criteria.
				if (!whereClause.isEmpty())
					whereClause = "(" + whereClause + ")";
			}
		}

		// getContentClause gives null without content criteria; otherwise createCascadeQuery or
		// createVerityQuery builds the text, depending on the cascade flag.
		P8SearchDefinition.ContentCriteria contentCriteria = searchClause.getContentCriteria();
		String contentClause = getContentClause(contentCriteria);

		boolean whereClauseSet = whereClause != null && whereClause.length() > 0;
		boolean contentClauseSet = contentClause != null && contentClause.length() > 0;

		// When both property and content conditions exist they are wrapped together, because the
		// content join below may link them with OR.
		if (whereClauseSet || contentClauseSet) {
			if (where.length() > 0) {
				where.append(" AND ");
			}

			if (whereClauseSet && contentClauseSet) {
				where.append("(");
			}

			if (whereClauseSet) {
				where.append(whereClause);
			}

			// Add content search join statement if either the content clause
			// or the PropertyContentCriteria is set.
			// When the where clause is set and the content join is not inner,
			// a left outer join is used so that rows without content search
			// results are kept
			boolean contentClauseDefined = (contentClause != null && contentClause.length() > 0);
			// The ContentSearch join is added when there is a content clause, and also when
			// property content criteria are defined without one; in that second case the join is
			// inner. getWhereClauseCondition writes property content conditions into the property
			// where clause as Contains on a named property, and those need the join too.
			if (searchClause.isPropertyContentCriteriaDefined() || contentClauseDefined) {
				P8SearchDefinition.JoinType join = contentClauseDefined ? contentCriteria.getJoin() : P8SearchDefinition.JoinType.inner;

				// Earlier joins are parenthesized again, so the content join nests outside them.
				if (summarySearch || includeBoxShares) {
					from = "(" + from + ")";
				}
				// A left outer join is used only when the criteria asks for it and property
				// conditions exist; then a row is kept when either side matches, so the two parts
				// are linked with OR. Otherwise the content must match and AND is used. Property
				// condition P with text T under a left outer join gives (P OR Contains(*, 'T',
				// ...)).
				if (join == P8SearchDefinition.JoinType.inner || whereClause == null || whereClause.length() <= 0) {
					join = P8SearchDefinition.JoinType.inner;
					from += " INNER";
				} else {
					join = P8SearchDefinition.JoinType.leftouter;
					from += " LEFT OUTER";
				}
				// The content table is linked through its QueriedObject column to the queried
				// object's This.
				from = from + " JOIN ContentSearch " + CONTENT_TABLE_ALIAS + " on " + PROPERTY_TABLE_ALIAS + ".This = "
						+ CONTENT_TABLE_ALIAS + ".QueriedObject";

				// The connector is written only when a property condition precedes it; with a
				// content clause alone nothing comes before Contains.
				if (whereClause != null && whereClause.length() > 0) {
					if (join == P8SearchDefinition.JoinType.inner) {
						where.append(" AND ");
					} else {
						where.append(" OR ");
					}
				}

				// The clause text is quoted and tagged with the dialect chosen by the cascade flag
				// in createContentClause.
				if (contentClauseDefined) {
					where.append(createContentClause(contentClause, contentCriteria.isCascade(), null));
				}

				// Rank can only be read from the content join, so a Rank sort adds c.[Rank] here.
				if (sortProperty != null && sortProperty.equalsIgnoreCase("Rank")) {
					selectClause += ", " + CONTENT_TABLE_ALIAS + ".[Rank]";
				}
				// Content summary columns come from the content join; highlight offsets are added
				// only when the connection enables text highlighting.
				if (contentCriteria.isShowContentSummary()) {
					selectClause += ", " + CONTENT_TABLE_ALIAS + "." + P8SearchDefinition.CbrColumn.contentsummary;
					if (connection.isTextHighlightEnabled()) {
						selectClause += ", " + CONTENT_TABLE_ALIAS + "." + P8SearchDefinition.CbrColumn.highlightoffsets;
					}
				}
			}

			// Closes the parenthesis opened above, only when both parts were written.
			if (whereClauseSet && contentClauseSet) {
				where.append(")");
			}
		}

		// getClassClause returns null when P8SearchUtil reports all classes or one subclass tree;
		// otherwise its IsClass and IsOfClass tests are ANDed in.
		String classClause = getClassClause(searchClause.getSubclasses());
		if (classClause != null && classClause.length() > 0) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(classClause);
		}

		// The version condition applies only to clauses selecting from documents; folder queries
		// also pass a null version selection.
		if (searchClause.getFrom() == SearchTemplateBase.ObjectType.document) {
			String versionClause = getVersionClause(searchClause, versionSelection);
			if (versionClause != null && versionClause.length() > 0) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append(versionClause);
			}
		}

		// Ordering comes first from the explicit sort property, then from the sort levels of the
		// clause's select properties, and last from the summary select properties when the summary
		// join exists.
		String orderByClause = getOrderByClause(sortProperty, sortDescending);
		if (orderByClause == null) {
			orderByClause = getOrderByClause(searchClause.getSelectProperties());
			// The summary fallback is only used when the summary join is present, because its
			// terms may refer to alias s.
			if ((orderByClause == null || orderByClause.isEmpty()) && summarySearch) {
				orderByClause = getOrderByClause(searchClauseSummaryTable.getSelectProperties());
			}
		}

		buffer.append("SELECT ");

		// TOP is written only for a positive cap.
		if (maxResult > 0) {
			buffer.append("TOP " + maxResult + " ");
		}
		buffer.append(selectClause);
		buffer.append(" FROM ").append(from);

		if (where.length() > 0) {
			buffer.append(" WHERE ").append(where);
		}
		if (orderByClause != null && orderByClause.length() > 0) {
			buffer.append(" ORDER BY ");
			buffer.append(orderByClause);
		}

		// The count string carries its own leading and trailing spaces, so a count limit alone
		// gives OPTIONS ( COUNT_LIMIT 100 ).
		String countLimitStr = "";
		if (countLimit > 0) {
			countLimitStr = " COUNT_LIMIT " + countLimit + " ";
		}

		// With only a time limit the result is OPTIONS (TIMELIMIT 30); with neither limit positive
		// no OPTIONS part is written.
		if (timeout > 0) {
			buffer.append(" OPTIONS (TIMELIMIT " + timeout);
			if (countLimit > 0) {
				buffer.append(", " + countLimitStr + ")");
			} else {
				buffer.append(")");
			}
		} else if (countLimit > 0) {
			buffer.append(" OPTIONS (" + countLimitStr + ")");
		}

		return buffer.toString();
	}

	/**
	 * Chooses the table after FROM. It is the clause's object type name unless exactly one
	 * subclass is listed, that subclass is not the root Document or Folder class, and it includes
	 * its subclasses; then that class is queried directly. For example one class Invoice searched
	 * with subclasses gives [Invoice] t.
	 */
	private String getFromClause(P8SearchDefinition.SearchClause searchClause) {
		String from = searchClause.getFrom().toString();

		List<P8SearchDefinition.Subclass> classes = searchClause.getSubclasses();
		if (classes != null && classes.size() == 1) {
			P8SearchDefinition.Subclass subclass = classes.get(0);
			String classSymName = subclass.getName();
			SearchTemplateBase.ObjectType objectType = subclass.getObjectType();

			// a single non-root class that includes its subclasses is queried
			// directly
			boolean rootClass = (objectType == SearchTemplateBase.ObjectType.document && classSymName.equals("Document"))
					|| (objectType == SearchTemplateBase.ObjectType.folder && classSymName.equals("Folder"));
			// A root class, or a class searched without its subclasses, keeps the object type
			// table and is narrowed later by getClassClause.
			if (!rootClass && subclass.isSearchSubclasses()) {
				from = classSymName;
			}
		}

		return "[" + from + "] " + PROPERTY_TABLE_ALIAS;
	}

	/**
	 * Wraps text in a Contains call on a scope, which defaults to * for all content. Single quotes
	 * are doubled so the text fits in the quoted SQL literal: it's with cascade false gives
	 * Contains(*, 'it''s', 'K2VQL'). getWhereClauseCondition passes a property name as the scope
	 * for property content conditions.
	 */
	private String createContentClause(String contentClause, boolean cascade, String scope) {
		String dialect = cascade ? LUCENE : K2VQL;
		if (scope == null || scope.length() < 1) {
			scope = "*";
		}
		// A null text becomes the word null inside the quotes, since string concatenation writes
		// it out.
		String quotedClause = contentClause == null ? null : contentClause.replaceAll("'", "''");
		return "Contains(" + scope + ", '" + quotedClause + "', '" + dialect + "')";
	}

	/**
	 * Builds the comma-separated select list: template columns first as t.[name], then the
	 * additional columns the template does not already select, then the summary columns as
	 * s.[name].
	 */
	private String getSelectClause(List<P8SearchDefinition.SelectProperty> selectProps, List<String> additionalSelectProps,
			String sortProperty, P8SearchDefinition.SearchClause searchClauseSummaryTable) {
		StringBuilder buffer = new StringBuilder();
		List<String> props = new ArrayList<String>();

		if (selectProps != null) {
			for (P8SearchDefinition.SelectProperty selectProp : selectProps) {
				String name = selectProp.getSymbolicName();
				props.add(name);
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append(name).append("]");
			}
		}

		if (additionalSelectProps != null) {
			for (String name : additionalSelectProps) {
				// Only the template's own columns are checked, so a name that appears twice in the
				// additional list is written twice.
				if (props.contains(name))
					continue;

				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append(name).append("]");
			}
		}

		if (searchClauseSummaryTable != null) {
			List<P8SearchDefinition.SelectProperty> selectSummaryProps = searchClauseSummaryTable.getSelectProperties();
			if (selectSummaryProps != null) {
				// The request attribute takes precedence over the request parameter.
				// Boolean.valueOf is true only for the text true in any letter case, so a missing
				// value does not skip recommendations.
				Object srAttr = this.request.getAttribute("disableSingleClickRecommendation");
				Boolean skipRecommendations = srAttr == null ? Boolean.valueOf(this.request.getParameter("disableSingleClickRecommendation"))
						: Boolean.valueOf(srAttr.toString());

				// Recommendations are skipped too unless the recommendation count is among the
				// chosen result or magazine columns.
				skipRecommendations = skipRecommendations || !isRecommendationCountSelectedInMagazine();

				for (P8SearchDefinition.SelectProperty selectProp : selectSummaryProps) {
					String name = selectProp.getSymbolicName();
					if (buffer.length() > 0) {
						buffer.append(", ");
					}
					buffer.append(SUMMARY_TABLE_ALIAS).append(".[").append(name).append("]");

					// When not skipped, s.[ClbRecommendations] is selected right after
					// s.[ClbRecommendationCount].
					if (!skipRecommendations && name.equals("ClbRecommendationCount")) {
						buffer.append(", ").append(SUMMARY_TABLE_ALIAS).append(".[").append("ClbRecommendations").append("]");
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Reports whether ClbRecommendationCount is one of the template's result columns, or else one
	 * of the fallback magazine columns.
	 */
	private boolean isRecommendationCountSelectedInMagazine() {
		boolean selected = false;
		SearchTemplateBase.ResultsDisplay display = this.searchTemplate.getResultsDisplay();
		String[] cols = (display != null ? display.getColumns() : null);
		if (cols != null && cols.length > 0) {
			for (int i = 0; i < cols.length; i++) {
				String col = cols[i];
				if (col.equals("ClbRecommendationCount")) {
					selected = true;
					break;
				}
			}
		}

		if (!selected) {
			// could not find in the search template or the table is shown only
			// after search.
			// Need to try repository/search level default columns (repo level
			// defaults take precedence)
			RepositoryConfig repoConfig = this.getRepositoryConfig();
			// With a repository config its search magazine default columns are used, even when
			// they are null. The template's magazine columns are read only when there is no
			// repository config.
			cols = repoConfig != null ? repoConfig.getSearchMagazineDefaultColumns()
					: (display != null ? display.getMagazineColumns() : null);
			if (cols != null && cols.length > 0) {
				for (int i = 0; i < cols.length; i++) {
					String col = cols[i];
					if (col.equals("ClbRecommendationCount")) {
						selected = true;
						break;
					}
				}
			}
		}

		return selected;
	}

	/**
	 * Turns one sort property into an ORDER BY term, or null when there is none. !MimeTypeIcon
	 * sorts by MimeType and !Name by the document name property. Rank refers to c, social summary
	 * count properties to s, and everything else to t. Ascending adds no keyword.
	 */
	private String getOrderByClause(String sortProperty, boolean descending) {
		if (sortProperty == null || sortProperty.length() == 0) {
			return null;
		}

		// special care for the synthetic fields
		if (sortProperty.equals("!MimeTypeIcon")) {
			sortProperty = "MimeType";
		} else if (sortProperty.equals("!Name")) {
			sortProperty = getNameProperty(SearchTemplateBase.ObjectType.document);
		}

		// A social summary count is wrapped so that items without a summary row sort as zero:
		// property X descending gives COALESCE(s.[X], 0) DESC.
		boolean socialCol = P8SocialCollaborationProxy.isSocialSummaryCountProperty(sortProperty);
		String orderBy = "";
		if (socialCol) {
			// null should be treated as zero instead of null definition
			orderBy += "COALESCE(";
		}
		orderBy += (sortProperty.equalsIgnoreCase("Rank") ? CONTENT_TABLE_ALIAS : (socialCol ? SUMMARY_TABLE_ALIAS : PROPERTY_TABLE_ALIAS))
				+ ".[" + sortProperty + "]";
		if (socialCol) {
			orderBy += ", 0)";
		}

		if (descending) {
			orderBy += " DESC";
		}

		return orderBy;
	}

	/**
	 * Builds ORDER BY from the select properties that have a positive sort level, in level order.
	 * Properties with sort order none are skipped; ascending and descending append ASC or DESC,
	 * and a null order appends neither. Returns an empty string, not null, when every sorted
	 * property has order none.
	 */
	private String getOrderByClause(List<P8SearchDefinition.SelectProperty> selectProps) {
		if (selectProps == null || selectProps.size() < 1)
			return null;

		Map<String, P8SearchDefinition.SelectProperty> sortProps = getSortedProperties(selectProps);

		if (sortProps == null || sortProps.size() < 1)
			return null;

		StringBuilder buffer = new StringBuilder();
		for (P8SearchDefinition.SelectProperty selectProp : sortProps.values()) {
			String name = selectProp.getSymbolicName();
			P8SearchDefinition.SortOrder so = selectProp.getSortOrder();

			if (so != P8SearchDefinition.SortOrder.none) {
				if (buffer.length() > 0) {
					buffer.append(", ");
				}

				// Social summary counts get the same COALESCE treatment as in the single-property
				// form, so missing counts sort as zero.
				boolean socialCol = P8SocialCollaborationProxy.isSocialSummaryCountProperty(name);
				if (socialCol) {
					// null should be treated as zero instead of null definition
					buffer.append("COALESCE(");
				}
				buffer.append(socialCol ? SUMMARY_TABLE_ALIAS : PROPERTY_TABLE_ALIAS).append(".[").append(name).append("]");
				if (socialCol) {
					buffer.append(", 0)");
				}

				if (so == P8SearchDefinition.SortOrder.ascending) {
					buffer.append(" ASC");
				} else if (so == P8SearchDefinition.SortOrder.descending) {
					buffer.append(" DESC");
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Indexes select properties by sort level for ordering. Levels are zero-padded to ten digits
	 * so the TreeMap's text order matches numeric order: 2 becomes 0000000002 and sorts before 10
	 * as 0000000010, while unpadded 10 would sort before 2. Levels of zero or less are dropped,
	 * and two properties with the same level keep only the later one.
	 */
	private Map<String, P8SearchDefinition.SelectProperty> getSortedProperties(List<P8SearchDefinition.SelectProperty> selectProps) {
		if (selectProps == null || selectProps.size() < 1)
			return null;

		Map<String, P8SearchDefinition.SelectProperty> sortProps = new TreeMap<String, P8SearchDefinition.SelectProperty>();

		for (P8SearchDefinition.SelectProperty selectProp : selectProps) {
			int sl = selectProp.getSortLevel();

			if (sl > 0) {
				String sortLevel = String.format("%010d", sl);
				sortProps.put(sortLevel, selectProp);
			}
		}

		return sortProps;
	}

	/**
	 * ORs one folder test per entry and wraps the whole list, for example (t.This InSubfolder 'A'
	 * OR t.This InFolder 'B'). Single quotes in IDs are doubled. No folders gives null, which
	 * getQuery skips.
	 */
	private String getFolderClause(List<P8SearchDefinition.SearchInFolder> folders) {
		if (folders == null || folders.size() < 1)
			return null;

		StringBuilder buffer = new StringBuilder();
		for (P8SearchDefinition.SearchInFolder folder : folders) {
			String id = folder.getId();
			boolean subfolders = folder.isSearchSubfolders();

			if (buffer.length() > 0) {
				buffer.append(" OR ");
			}

			buffer.append(PROPERTY_TABLE_ALIAS + ".This");
			// InSubfolder also matches items in nested folders; InFolder matches direct children
			// only.
			if (subfolders) {
				buffer.append(" InSubfolder ");
			} else {
				buffer.append(" InFolder ");
			}

			buffer.append("'").append(id == null ? null : id.replaceAll("'", "''")).append("'");
		}

		if (buffer.length() > 0) {
			buffer.insert(0, "(");
			buffer.append(")");
		}

		return buffer.toString();
	}

	/**
	 * Recursively renders a clause tree as SQL. A COMMON_CLAUSE marker is replaced by the common
	 * where clause, rendered without a further common clause. Containers join their non-empty
	 * children with the container's operator and are parenthesized only when two or more children
	 * remain. A leaf becomes a condition through getWhereClauseCondition, and a null clause gives
	 * an empty string.
	 */
	private String getWhereClause(P8SearchDefinition.Clause whereClause, P8SearchDefinition.Clause commonWhereClause)
			throws ParseException, IOException {
		if (whereClause == null) {
			return "";
		}

		StringBuilder buffer = new StringBuilder();
		if (whereClause.isContainer()) {
			if (whereClause == P8SearchDefinition.COMMON_CLAUSE) {
				buffer.append(getWhereClause(commonWhereClause, null));
			} else {
				P8SearchDefinition.Container wcc = (P8SearchDefinition.Container) whereClause;
				String join = wcc.getJoin().toString();
				List<P8SearchDefinition.Clause> whereClauses = wcc.getClauses();
				// An include container joined by OR whose first child is an in or inany condition
				// on a property other than ClbTags is rendered as one INTERSECTS test over all
				// values, instead of a chain of conditions. ClbTags is left out because tag
				// conditions are rendered as EXISTS subqueries.
				if (whereClauses.size() > 1 && wcc.isInclude() && wcc.getJoin() == P8SearchDefinition.Operator.or
						&& !whereClauses.get(0).isContainer()
						&& !((P8SearchDefinition.WhereClauseCondition) whereClauses.get(0)).getPropSymbolicName()
								.equals("ClbTags")
						&& (((P8SearchDefinition.WhereClauseCondition) whereClauses.get(0))
								.getOperator() == P8SearchDefinition.Operator.inany
								|| ((P8SearchDefinition.WhereClauseCondition) whereClauses.get(0))
										.getOperator() == P8SearchDefinition.Operator.in)) {
					buffer.append(getIntersectsCondition(wcc));
				} else {
					// wrap becomes true only when a second non-empty child is added, so one child
					// comes back without parentheses.
					boolean wrap = false;
					for (P8SearchDefinition.Clause wc : whereClauses) {
						String c = getWhereClause(wc, commonWhereClause);
						if (c == null || c.length() == 0) {
							continue;
						}
						if (buffer.length() > 0) {
							buffer.append(" ").append(join).append(" ");
							wrap = true;
						}
						buffer.append(c);
					}
					if (wrap) {
						buffer.insert(0, "(");
						buffer.append(")");
					}
				}
			}
		} else {
			P8SearchDefinition.WhereClauseCondition wcc = (P8SearchDefinition.WhereClauseCondition) whereClause;
			buffer.append(getWhereClauseCondition(wcc));
		}
		return buffer.toString();
	}

	/**
	 * Renders the summary table conditions. They are first split into plain summary conditions and
	 * ClbTags conditions, since tags are kept in a separate ClbTag table. Plain ones render
	 * through getWhereClause, and tags as EXISTS subqueries linked to s.This. Groups and their
	 * parts are joined with AND or OR according to the template's isAndSearch flag.
	 */
	private String getSummaryWhereClause(P8SearchDefinition.Clause whereClause) throws ParseException, IOException {
		if (whereClause == null) {
			return "";
		}

		List<P8SearchDefinition.Clause> conditions = new ArrayList<P8SearchDefinition.Clause>();
		List<P8SearchDefinition.Clause> tagConditions = new ArrayList<P8SearchDefinition.Clause>();
		if (whereClause.isContainer()) {
			P8SearchDefinition.Container container = (P8SearchDefinition.Container) whereClause;
			// some normalization is in order because the user could have
			// selected a normal tag in a range or set condition.
			if (P8SearchUtil.isWhereClauseContainerIncludeCondition(container)) {
				// An include container is classified by its first child only, so an include on
				// ClbTags goes whole to the tag group.
				P8SearchDefinition.Clause c = container.getClauses().get(0);
				if (c instanceof P8SearchDefinition.WhereClauseCondition
						&& "ClbTags".equals(((P8SearchDefinition.WhereClauseCondition) c).getPropSymbolicName())) {
					// include here is actually a normal tag
					tagConditions.add(container);
				} else {
					conditions.add(container);
				}
			} else if (P8SearchUtil.isWhereClauseContainerRangeCondition(container)) {
				conditions.add(container);
			} else {
				// For any other container each top-level child is classified separately; a nested
				// container is judged by its own first child but added whole.
				List<P8SearchDefinition.Clause> clauses = container.getClauses();
				for (P8SearchDefinition.Clause clause : clauses) {
					P8SearchDefinition.Clause c = clause;
					if (c.isContainer()) {
						// here we will iterate top level clauses of the
						// container. So no need for AND,
						// just the real clause.
						c = ((P8SearchDefinition.Container) c).getClauses().get(0);
					}
					if (c instanceof P8SearchDefinition.WhereClauseCondition
							&& "ClbTags".equals(((P8SearchDefinition.WhereClauseCondition) c).getPropSymbolicName())) {
						// include here is actually a normal tag
						tagConditions.add(clause);
					} else {
						conditions.add(clause);
					}
				}
			}
		} else {
			// again, do some normalization for a single tag condition
			if ("ClbTags".equals(((P8SearchDefinition.WhereClauseCondition) whereClause).getPropSymbolicName())) {
				tagConditions.add(whereClause);
			} else {
				conditions.add(whereClause);
			}
		}

		StringBuffer clause = new StringBuffer();

		// The template's AND/OR choice, not the original container's join, links the regrouped
		// conditions.
		P8SearchDefinition.Operator join = this.searchTemplate.isAndSearch() ? P8SearchDefinition.Operator.and
				: P8SearchDefinition.Operator.or;

		if (!conditions.isEmpty()) {
			if (conditions.size() > 1) {
				P8SearchDefinition.Container container = new P8SearchDefinition.Container(join);
				container.setClauses(conditions);
				clause.append(getWhereClause(container, null));
			} else {
				// no need for container for a single item
				clause.append(getWhereClause(conditions.get(0), null));
			}
		}

		// Tag containers whose first child uses in are pulled out. Each of their values needs its
		// own EXISTS, because in becomes = on ClbTagValue, and one subquery row cannot equal two
		// values at once.
		if (!tagConditions.isEmpty()) {
			List<P8SearchDefinition.Container> inConditions = new ArrayList<P8SearchDefinition.Container>();
			for (Iterator<P8SearchDefinition.Clause> i = tagConditions.iterator(); i.hasNext();) {
				P8SearchDefinition.Clause c = i.next();
				if (c.isContainer()) {
					P8SearchDefinition.Clause firstClause = ((P8SearchDefinition.Container) c).getClauses().get(0);
					if (firstClause instanceof P8SearchDefinition.WhereClauseCondition
							&& ((P8SearchDefinition.WhereClauseCondition) firstClause).getOperator() == P8SearchDefinition.Operator.in) {
						inConditions.add((P8SearchDefinition.Container) c);
						i.remove();
					}
				}
			}

			// The other tag conditions share one EXISTS subquery against ClbTag, linked to the
			// summary row by ClbSummaryData = s.This.
			if (!tagConditions.isEmpty()) {
				String tagClause;
				if (tagConditions.size() > 1) {
					P8SearchDefinition.Container container = new P8SearchDefinition.Container(join);
					container.setClauses(tagConditions);
					tagClause = getWhereClause(container, null);
				} else {
					// no need for container for a single item
					tagClause = getWhereClause(tagConditions.get(0), null);
				}

				if (!tagClause.isEmpty()) {
					if (clause.length() > 0) {
						clause.append(" ").append(join).append(" ");
					}
					// TODO before CBR supports this, we will need to do some
					// converting for negative tag conditions.
					if (tagConditions.size() == 1 && !tagConditions.get(0).isContainer()
							&& ((P8SearchDefinition.WhereClauseCondition) tagConditions.get(0))
									.getOperator() == P8SearchDefinition.Operator.isnull) {
						clause.append("NOT ");
					}
					// A single isnull tag condition was turned into IS NOT NULL by
					// getWhereClauseCondition, so the NOT above yields NOT EXISTS (... ClbTagValue
					// IS NOT NULL ...) and matches items with no tag rows.
					clause.append("EXISTS (SELECT * FROM ").append("ClbTag").append(" WHERE ").append(tagClause)
							.append(" AND ").append("ClbSummaryData").append(" = ").append(SUMMARY_TABLE_ALIAS)
							.append(".This)");
				}
			}
			// Each in container becomes AND-linked EXISTS tests, one per value: tags a and b give
			// (EXISTS (... ClbTagValue = 'a' ...) AND EXISTS (... ClbTagValue = 'b' ...)).
			// Containers are linked with the template's operator and parenthesized when they hold
			// more than one test.
			if (!inConditions.isEmpty()) {
				StringBuffer whereConditions = new StringBuffer();
				for (Iterator<P8SearchDefinition.Container> i = inConditions.iterator(); i.hasNext();) {
					P8SearchDefinition.Container container = i.next();
					StringBuffer existsConditions = new StringBuffer();
					boolean wrap = false;
					for (Iterator<P8SearchDefinition.Clause> j = container.getClauses().iterator(); j.hasNext();) {
						P8SearchDefinition.Clause c = j.next();
						if (c.isContainer()) {
							// Nested containers are skipped inside an in group; only leaf
							// conditions become EXISTS tests.
							Logger.logDebug(this, "getSummaryWhereClause", this.request,
									"ran into a container while building an IN clause for tags");
							continue;
						}
						String tagCondition = getWhereClauseCondition((P8SearchDefinition.WhereClauseCondition) c);
						if (tagCondition == null || tagCondition.isEmpty()) {
							continue;
						}
						if (existsConditions.length() > 0) {
							existsConditions.append(" AND ");
							wrap = true;
						}
						existsConditions.append("EXISTS (SELECT * FROM ").append("ClbTag").append(" WHERE ")
								.append(tagCondition).append(" AND ").append("ClbSummaryData").append(" = ")
								.append(SUMMARY_TABLE_ALIAS).append(".This)");
					}
					if (existsConditions.length() > 0) {
						if (whereConditions.length() > 0) {
							whereConditions.append(" ").append(join).append(" ");
						}
						if (wrap) {
							whereConditions.append("(");
						}
						whereConditions.append(existsConditions);
						if (wrap) {
							whereConditions.append(")");
						}
					}
				}
				if (whereConditions.length() > 0) {
					if (clause.length() > 0) {
						clause.append(" ").append(join).append(" ");
					}
					clause.append(whereConditions);
				}
			}
		}

		return clause.toString();
	}

	/**
	 * Renders one leaf condition as SQL. The literal is quoted or adjusted by data type, the
	 * property gets alias s or t unless it is a tag, and a date comparison becomes a whole-day
	 * range. Social long counts include nulls when zero would match. Returns an empty string when
	 * a literal is required but missing, and callers then drop the condition.
	 */
	private String getWhereClauseCondition(P8SearchDefinition.WhereClauseCondition whereClauseCondition)
			throws ParseException, IOException {
		String value = whereClauseCondition.getLiteral();
		if (value == null)
			value = "";
		String name = whereClauseCondition.getPropSymbolicName();

		P8SearchDefinition.Operator operator = whereClauseCondition.getOperator();
		P8SearchDefinition.DataType dataType = whereClauseCondition.getPropDataType();

		// Tags are matched on ClbTagValue inside the ClbTag subquery. in and inany become =, the
		// other smart operators become <>, and isnull becomes IS NOT NULL, which
		// getSummaryWhereClause turns into NOT EXISTS.
		boolean isTagProperty = name.equals("ClbTags");
		if (isTagProperty) {
			name = "ClbTagValue";

			if (isSmartOperator(operator)) {
				operator = operator == P8SearchDefinition.Operator.in || operator == P8SearchDefinition.Operator.inany
						? P8SearchDefinition.Operator.eq : P8SearchDefinition.Operator.neq;
			} else if (operator == P8SearchDefinition.Operator.isnull) {
				operator = P8SearchDefinition.Operator.isnotnull;
			}
		}

		// isnull and isnotnull need no literal; any other operator with an empty literal gives an
		// empty string.
		if (operator == P8SearchDefinition.Operator.isnull || operator == P8SearchDefinition.Operator.isnotnull) {
			// no literal required
		} else {
			if (value.length() == 0) {
				return "";
			}

			// A contains condition becomes Contains scoped to this property. The literal becomes a
			// text criterion, is converted with the definition's cascade flag, rendered by
			// createCascadeQuery and wrapped by createContentClause. The bare property name serves
			// as scope because the alias prefix is added only further down.
			if (operator == P8SearchDefinition.Operator.contains) {
				SearchTemplate.TextSearchCriterion textCriterion = new SearchTemplate.TextSearchCriterion(value,
						P8SearchDefinition.GroupAction.none.toString(), 0);

				P8SearchDefinition.SearchClause searchClause = whereClauseCondition.getSearchClause();
				boolean cascade = searchClause.getSearchDefinition().isCascade();
				P8SearchDefinition.Clause contentClause = P8TextSearchUtil.createContentClause(textCriterion, cascade, searchClause, true);
				String contentQuery = createCascadeQuery(contentClause);

				return createContentClause(contentQuery, cascade, name);
			}

			// Strings are quoted with their single quotes doubled. Object values are quoted the
			// same way unless they already start with a brace, such as a braced ID.
			if (dataType == P8SearchDefinition.DataType.typestring) {
				value = "'" + value.replaceAll("'", "''") + "'";
			} else if (dataType == P8SearchDefinition.DataType.typeobject && !value.startsWith("{")) {
				value = "'" + value.replaceAll("'", "''") + "'";
			} else if (dataType == P8SearchDefinition.DataType.typedouble) {
				// Doubles without a decimal point get .0, so 5 becomes 5.0.
				if (value.indexOf(".") < 0) {
					value = value + ".0";
				}
			}
		}

		int databaseType = whereClauseCondition.getDatabaseType();
		// For database type 1 with LIKE or NOT LIKE, each [ becomes [[], so a bracket in the
		// pattern matches itself.
		if (databaseType == 1 && (operator == P8SearchDefinition.Operator.like || operator == P8SearchDefinition.Operator.notlike)) {
			// square brackets in the LIKE string must be escaped for this
			// database type
			value = value.replaceAll("\\[", "[[]");
		}

		String condition = "";

		// Social summary properties are read through alias s and others through t; tag names stay
		// bare because they belong to the ClbTag subquery.
		boolean socialCondition = P8SocialCollaborationProxy.isSocialSummaryProperty(name);
		if (!isTagProperty)
			name = (socialCondition ? SUMMARY_TABLE_ALIAS : PROPERTY_TABLE_ALIAS) + ".[" + name + "]";

		// Dates first try a whole-day range through getDateCondition. For operators it does not
		// cover, such as like or in, it returns empty, and the literal is reformatted as a date
		// string for the switch below.
		if (dataType == P8SearchDefinition.DataType.typedate && value.length() > 0) {
			condition = getDateCondition(name, value, operator);
			if (condition.isEmpty()) {
				Calendar cal = WCDateFormat.parseW3CDate(value, null, this.request);
				value = WCDateFormat.getDateString(this.request, cal.getTimeInMillis(), false);
			}
		}

		// Any operator without a case here, such as between, leaves the condition empty.
		if (condition.length() < 1) {
			switch (operator) {
			case gt:
				condition += name + " > " + value;
				break;
			case gte:
				condition += name + " >= " + value;
				break;
			case lt:
				condition += name + " < " + value;
				break;
			case lte:
				condition += name + " <= " + value;
				break;
			case eq:
				// Object values compare through Object(...), and inequality is written as NOT (...
				// = Object(...)) instead of <>.
				if (dataType == P8SearchDefinition.DataType.typeobject) {
					condition += name + " = Object(" + value + ")";
				} else {
					condition += name + " = " + value;
				}
				break;
			case neq:
				if (dataType == P8SearchDefinition.DataType.typeobject) {
					condition += "NOT (" + name + " = Object(" + value + "))";
				} else {
					condition += name + " <> " + value;
				}
				break;
			case like:
				condition += name + " LIKE " + value;
				break;
			case notlike:
				condition += "NOT (" + name + " LIKE " + value + ")";
				break;
			case in:
			case inany:
				// IN tests the literal against a multi-valued property, so the literal comes
				// first: 'a' IN t.[P].
				condition += value + " IN " + name;
				break;
			case notin:
				condition += "NOT (" + value + " IN " + name + ")";
				break;
			case isnull:
				condition += name + " IS NULL";
				break;
			case isnotnull:
				condition += name + " IS NOT NULL";
				break;
			default:
				break;
			}
		}

		// a missing summary value counts as zero, so include nulls whenever
		// zero would match the condition
		if (socialCondition && dataType == P8SearchDefinition.DataType.typelong) {
			// Social long counts treat a missing summary value as zero, and an unparsable literal
			// counts as 0 as well. Nulls are added when zero passes the test: eq 0 gives (s.[X] =
			// 0 OR s.[X] IS NULL); gte 0 adds nulls but gte 1 does not; lt 1 and lte 0 add them,
			// while lte -1 does not.
			long longValue;
			try {
				longValue = Long.parseLong(value);
			} catch (Exception e) {
				longValue = 0;
			}
			if (operator == P8SearchDefinition.Operator.eq && longValue == 0 || operator == P8SearchDefinition.Operator.neq && longValue != 0
					|| operator == P8SearchDefinition.Operator.gt && longValue < 0
					|| operator == P8SearchDefinition.Operator.gte && longValue < 1
					|| operator == P8SearchDefinition.Operator.lt && longValue > 0
					|| operator == P8SearchDefinition.Operator.lte && longValue > -1) {
				condition = "(" + condition + " OR " + name + " IS NULL)";
			}
		}

		return condition;
	}

	/**
	 * Renders an include container as P INTERSECTS (v1, v2). Each literal is formatted by its
	 * child's data type: strings quoted with doubled quotes, dates reformatted, and doubles given
	 * .0. Empty literals are skipped, and no value left gives an empty string. The property name
	 * is taken from the last child and carries no table alias.
	 */
	private String getIntersectsCondition(P8SearchDefinition.Container container) {
		List<P8SearchDefinition.Clause> clauses = container.getClauses();
		P8SearchDefinition.WhereClauseCondition wcc = null;
		String value = null;
		String condition = "";

		for (Iterator<P8SearchDefinition.Clause> i = clauses.iterator(); i.hasNext();) {
			P8SearchDefinition.Clause c = i.next();
			wcc = (P8SearchDefinition.WhereClauseCondition) c;
			value = wcc.getLiteral();
			if (value == null || value.isEmpty()) {
				continue;
			}
			if (wcc.getPropDataType() == P8SearchDefinition.DataType.typestring) {
				value = "'" + value.replaceAll("'", "''") + "'";
			} else if (wcc.getPropDataType() == P8SearchDefinition.DataType.typedate) {
				Calendar cal = WCDateFormat.parseW3CDate(value, null, this.request);
				value = WCDateFormat.getDateString(this.request, cal.getTimeInMillis(), false);
			} else if (wcc.getPropDataType() == P8SearchDefinition.DataType.typedouble) {
				if (value.indexOf(".") < 0) {
					value += ".0";
				}
			}
			if (!condition.isEmpty()) {
				condition += ", ";
			}
			condition += value;
		}

		return wcc != null && !condition.isEmpty() ? wcc.getPropSymbolicName() + " INTERSECTS (" + condition + ")" : "";
	}

	/**
	 * Turns one date into a day range: the parsed date gives the start of its own day and of the
	 * next day, which the four-argument form compares against.
	 */
	private String getDateCondition(String propName, String date, P8SearchDefinition.Operator operator) throws ParseException {
		Calendar cal = WCDateFormat.parseW3CDate(date, null, this.request);
		String[] dates = WCDateFormat.getDateRangeStrings(this.request, cal);
		String currentDay = dates[0];
		String nextDay = dates[1];

		return getDateCondition(propName, currentDay, nextDay, operator);
	}

	/**
	 * Compares against the half-open range from begin to end. For day D and next day D+1: gt gives
	 * >= D+1, gte gives >= D, lt gives < D, lte gives < D+1, eq gives (>= D AND < D+1), and neq
	 * gives (< D OR >= D+1). Other operators give an empty string, which callers treat as having
	 * no date condition.
	 */
	private String getDateCondition(String propName, String beginDate, String endDate, P8SearchDefinition.Operator operator)
			throws ParseException {
		String condition = "";
		switch (operator) {
		case gt:
			condition += propName + " >= " + endDate;
			break;
		case gte:
			condition += propName + " >= " + beginDate;
			break;
		case lte:
			condition += propName + " < " + endDate;
			break;
		case lt:
			condition += propName + " < " + beginDate;
			break;
		case eq:
			condition += "(" + propName + " >= " + beginDate + " AND ";
			condition += propName + " < " + endDate + ")";
			break;
		case neq:
			condition += "(" + propName + " < " + beginDate + " OR ";
			condition += propName + " >= " + endDate + ")";
			break;
		default:
			// do nothing to be safe
			break;
		}
		return condition;
	}

	/**
	 * ANDs the file type and user action macro conditions; either may be empty, and an empty
	 * result adds nothing to the query.
	 */
	String getMacroClause() throws ParseException, ConfigurationException, MissingValueException {
		String clause = "";

		clause = this.getFileTypeConditions();
		String actionClause = this.getUserActionConditions();
		if (!clause.isEmpty() && !actionClause.isEmpty())
			clause += " AND ";
		clause += actionClause;

		return clause;
	}

	/**
	 * ORs a MimeType test for each content type of each file type macro named in the template.
	 * Unknown file types and empty entries are skipped, and nothing to test gives an empty string.
	 */
	private String getFileTypeConditions() throws ConfigurationException, MissingValueException {
		SearchTemplate.Macros macros = searchTemplate.getMacros();
		if (macros == null) {
			return "";
		}

		String[] fileTypes = macros.getFileTypes();
		if (fileTypes == null || fileTypes.length < 1) {
			return "";
		}

		Map<String, FileTypeConfig> fileTypeConfigMap = this.getFileTypeConfigMap();
		if (fileTypeConfigMap.isEmpty()) {
			return "";
		}

		StringBuilder buffer = new StringBuilder();
		for (String fileType : fileTypes) {
			if (fileType == null || fileType.isEmpty()) {
				continue;
			}

			FileTypeConfig fileTypeConfig = fileTypeConfigMap.get(fileType);
			if (fileTypeConfig == null) {
				continue;
			}

			String[] mimeTypes = fileTypeConfig.getContentTypes();
			if (mimeTypes == null || mimeTypes.length <= 0) {
				continue;
			}

			for (int i = 0; i < mimeTypes.length; i++) {
				if (mimeTypes[i] == null || mimeTypes[i].isEmpty()) {
					continue;
				}

				String type = mimeTypes[i].replaceAll("\\*", "%");
				String operator = (type.indexOf("%") > -1 ? " LIKE " : " = ");
				if (buffer.length() > 0) {
					buffer.append(" OR ");
				}
				buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append("MimeType").append("]").append(operator).append("'")
						.append(type).append("'");
			}
		}

		// The combined tests are wrapped so that their ORs stay inside when getMacroClause and
		// getQuery join them with AND.
		if (buffer.length() > 0) {
			buffer.insert(0, "(").append(")");
		}

		return buffer.toString();
	}

	/**
	 * Builds one group per configured user action macro from who acted, when, and whether the item
	 * must be reserved, ANDed inside the group; groups are ORed and the whole is wrapped. Actions
	 * without a config, or whose config has no properties, are skipped.
	 */
	private String getUserActionConditions() throws ParseException, ConfigurationException, MissingValueException {
		SearchTemplate.Macros macros = searchTemplate.getMacros();
		if (macros == null) {
			return "";
		}

		SearchTemplate.UserAction[] userActions = macros.getUserActions();
		if (userActions == null || userActions.length < 1) {
			return "";
		}

		Map<String, UserActionMacroConfig> configMap = this.getMacroConfigMap(UserActionMacroConfig.class);
		if (configMap.isEmpty()) {
			return "";
		}

		StringBuilder totalBuffer = new StringBuilder();

		for (SearchTemplate.UserAction userAction : userActions) {
			String action = userAction.getAction();
			if (action == null || action.isEmpty()) {
				continue;
			}

			UserActionMacroConfig config = configMap.get(action);
			if (config == null || !config.hasProperties()) {
				continue;
			}

			StringBuilder buffer = new StringBuilder();

			// Users are ORed on the config's user property, each with its single quotes doubled.
			String[] users = userAction.getUsers();
			if (users != null && users.length > 0) {
				String actionByProp = config.getUserProperty();
				for (String user : users) {
					if (user == null || user.isEmpty()) {
						continue;
					}
					// {ME} stands for the signed-in user and is replaced by the connection's user
					// ID.
					if (user.equals("{ME}")) {
						user = this.connection.getUserId();
					}
					if (buffer.length() > 0) {
						buffer.append(" OR ");
					}
					buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append(actionByProp).append("] = ").append("'")
							.append(user == null ? null : user.replaceAll("'", "''")).append("'");
				}
				if (buffer.length() > 0) {
					buffer.insert(0, "(").append(")");
				}
			}

			// joined records whether an AND was added, so a group is parenthesized only when it
			// combines parts.
			boolean joined = false;

			String[] dates = userAction.getDates();
			if (dates != null && dates.length > 0) {
				String dateProp = PROPERTY_TABLE_ALIAS + ".[" + config.getDateProperty() + "]";
				String dateOp = userAction.getDateOperator();
				String dateCondition = "";
				// A missing date operator means eq; template operator text is converted through
				// P8SearchUtil.
				P8SearchDefinition.Operator op = ((dateOp != null && !dateOp.isEmpty())
						? P8SearchUtil.convertP8SearchTemplateOperator(dateOp) : P8SearchDefinition.Operator.eq);
				// between with two dates runs from the start of the first date's day to the start
				// of the day after the second date, so both end days are included; eq in the
				// four-argument form gives that range.
				if (op == P8SearchDefinition.Operator.between && dates != null && dates.length > 1) {
					Calendar cal = WCDateFormat.parseW3CDate(dates[0], null, this.request);
					String beginDate = WCDateFormat.getDateString(this.request, cal.getTimeInMillis(), false);

					cal = WCDateFormat.parseW3CDate(dates[1], null, this.request);
					// the next day is the end date
					String endDate = WCDateFormat.getDateRangeStrings(this.request, cal)[1];

					dateCondition = this.getDateCondition(dateProp, beginDate, endDate, P8SearchDefinition.Operator.eq);
				} else {
					// between with a single date falls back to an equality test on that one day.
					if (op == P8SearchDefinition.Operator.between)
						op = P8SearchDefinition.Operator.eq;

					String date = (dates != null && dates.length >= 1) ? dates[0] : null;
					dateCondition = (date != null && !date.isEmpty()) ? this.getDateCondition(dateProp, date, op) : "";
				}

				if (!dateCondition.isEmpty()) {
					if (buffer.length() > 0) {
						joined = true;
						buffer.append(" AND ");
					}
					buffer.append(dateCondition);
				}
			}

			// Reserved actions also require t.[IsReserved] = true.
			if (config.isReserved()) {
				if (buffer.length() > 0) {
					joined = true;
					buffer.append(" AND ");
				}
				buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append("IsReserved").append("] = true");
			}

			if (joined) {
				buffer.insert(0, "(").append(")");
			}

			if (totalBuffer.length() > 0) {
				totalBuffer.append(" OR ");
			}
			totalBuffer.append(buffer);
		}

		if (totalBuffer.length() > 0) {
			totalBuffer.insert(0, "(").append(")");
		}

		return totalBuffer.toString();
	}

	/**
	 * ORs one class test per selected subclass, for example (IsOfClass(t, [A]) OR IsClass(t,
	 * [B])). IsOfClass also matches subclasses, while IsClass matches the exact class. Subclasses
	 * marked unselected by convertP8SearchTemplateClass are skipped, and an empty result comes
	 * back as an empty string.
	 */
	private String getClassClause(List<P8SearchDefinition.Subclass> classes) {
		if (P8SearchUtil.isSearchingAllClasses(classes) || P8SearchUtil.isSearchingInOneSubclassTree(classes))
			return null;

		StringBuilder buffer = new StringBuilder();
		for (P8SearchDefinition.Subclass subclass : classes) {
			if (subclass.isUnselected())
				continue;

			if (buffer.length() > 0) {
				buffer.append(" OR ");
			}

			buffer.append(subclass.isSearchSubclasses() ? "IsOfClass(" : "IsClass(").append(PROPERTY_TABLE_ALIAS).append(", [")
					.append(subclass.getName()).append("])");
		}

		if (buffer.length() > 0) {
			buffer.insert(0, "(");
			buffer.append(")");
		}

		return buffer.toString();
	}

	/**
	 * Maps the version choice to a condition on t: current version, released version, or, for all
	 * versions, a VersionStatus exclusion that is skipped when isIcnGenerated is true. No choice
	 * gives null.
	 */
	private String getVersionClause(P8SearchDefinition.SearchClause searchClause, SearchTemplateBase.VersionOption versionSelection) {
		if (versionSelection == null)
			return null;

		boolean isCNSearch = searchClause != null ? searchClause.getSearchDefinition().isIcnGenerated() : false;

		if (versionSelection == SearchTemplateBase.VersionOption.currentversion)
			return PROPERTY_TABLE_ALIAS + ".IsCurrentVersion = true";
		if (versionSelection == SearchTemplateBase.VersionOption.releasedversion)
			return PROPERTY_TABLE_ALIAS + ".VersionStatus = 1";
		if (versionSelection == SearchTemplateBase.VersionOption.allversions && !isCNSearch)
			return PROPERTY_TABLE_ALIAS + ".VersionStatus <> 3";

		return null;
	}

	/**
	 * Picks the text query syntax from the criteria's cascade flag; null criteria give null, which
	 * getQuery treats as no content clause.
	 */
	private String getContentClause(P8SearchDefinition.ContentCriteria contentCriteria) throws IOException {
		if (contentCriteria == null) {
			return null;
		}

		if (contentCriteria.isCascade()) {
			return createCascadeQuery(contentCriteria.getContentClause());
		}

		return createVerityQuery(contentCriteria.getContentClause(), contentCriteria.isShowRank());
	}

	// //////////////// convert P8SearchTemplate to P8SearchDefinition
	// ////////////////////////

	void convertToP8SearchDefinition() throws Exception {
		// Merges the template into its search definition in a fixed order. It ensures a clause for
		// the template's object type, then converts select properties, folders and classes, and
		// takes a snapshot of the condition and content item IDs. Property criteria and text
		// criteria follow, and last comes a compatibility check against the snapshot. That check
		// sets the apiIncompatible flag runSearch reads to choose between the stored search and
		// composed SQL.
		if (this.searchDefinition == null) {
			this.searchDefinition = new P8SearchDefinition();
		}

		SearchTemplateBase.ObjectType objectType = this.searchTemplate.getObjectType();
		P8SearchDefinition.SearchClause searchClause = this.searchDefinition.getSearchClause(objectType);
		// A new clause is created under the object type's name and registered, so the helpers
		// below always find one.
		if (searchClause == null) {
			searchClause = new P8SearchDefinition.SearchClause(objectType.toString());
			this.searchDefinition.addSearchClause(searchClause);
		}

		convertP8SearchTemplateSelectProperties();
		convertP8SearchTemplateFolders();
		convertP8SearchTemplateClass();

		// The match-all state and the two ID sets describe the clause before the criteria are
		// converted, so they must be read before convertP8SearchTemplateSearchCriteria changes the
		// conditions.
		boolean wasIcnMatchAll = P8SearchUtil.isIcnMatchAllSearchClause(searchClause);
		Set<String> propItemIds = searchClause.retrieveWhereClauseConditions().keySet();
		Set<String> textItemIds = searchClause.retrieveContentClauseItems().keySet();

		convertP8SearchTemplateSearchCriteria();
		// convert text search after the property search criteria
		convertP8SearchTemplateTextSearchCriteria();

		this.searchDefinition.setTextSearchType(this.searchTemplate.getTextSearchType());

		// The check compares the converted clause with the snapshot taken above.
		checkIfSearchClauseIsApiCompatible(searchClause, wasIcnMatchAll, propItemIds, textItemIds);

		// The version option is stored in text form and read back by getQueries as the version
		// selection.
		SearchTemplateBase.VersionOption versionOption = this.searchTemplate.getVersionOption();
		if (versionOption != null) {
			this.searchDefinition.setVersionSelection(versionOption.toString());
		}
	}

	/**
	 * Marks the definition incompatible with its stored search when, with isIcnGenerated true, the
	 * match-all behavior changed, or when the condition or content item IDs differ from the
	 * snapshot. A flag that is already set is left as it is.
	 */
	private void checkIfSearchClauseIsApiCompatible(P8SearchDefinition.SearchClause searchClause, boolean wasIcnMatchAll,
			Set<String> propItemIds, Set<String> textItemIds) {
		P8SearchDefinition sd = searchClause.getSearchDefinition();

		if (sd.isApiIncompatible())
			return;

		// check to see if the and/or behavior of the search conditions changed
		boolean incompatible = this.searchDefinition.isIcnGenerated()
				&& P8SearchUtil.isIcnMatchAllSearchClause(searchClause) != wasIcnMatchAll;

		if (!incompatible) {
			// check to see if the condition list has changed
			incompatible = !isSearchClauseCompatible(searchClause.retrieveWhereClauseConditions().values(), propItemIds);
		}

		if (!incompatible) {
			// check to see if the content item list changed
			incompatible = !isSearchClauseCompatible(searchClause.retrieveContentClauseItems().values(), textItemIds);
		}

		sd.setApiIncompatible(incompatible);
	}

	// checks if the conditions have the same count and the same IDs as the
	// existing search definition
	private boolean isSearchClauseCompatible(Collection<P8SearchDefinition.ClauseItem> conditions, Set<String> itemIds) {
		// Compatible means the same number of items and every current item ID among the old IDs; a
		// null or empty ID fails. Old IDs {a, b} with current items a and c fail on c, and two
		// empty lists are compatible.
		boolean compatible = true;
		if (conditions.size() == itemIds.size()) {
			Iterator<P8SearchDefinition.ClauseItem> i = conditions.iterator();
			for (; i.hasNext();) {
				P8SearchDefinition.ClauseItem item = i.next();
				String itemId = item.getItemId();
				if (itemId == null || itemId.isEmpty() || !itemIds.contains(itemId)) {
					compatible = false;
					break;
				}
			}
		} else {
			compatible = false;
		}
		return compatible;
	}

	/**
	 * True when at least one entry is non-null and non-empty; a null array or all-empty entries
	 * count as no value, which sends a criterion down the simple conversion path.
	 */
	private boolean isAnyValueSet(String[] values) {
		if (values == null)
			return false;

		boolean set = false;
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && !values[i].isEmpty()) {
				set = true;
				break;
			}
		}
		return set;
	}

	/**
	 * Desktop config for this request, read through GlobalConfigHelper; getQueries reads the share
	 * setting from it.
	 */
	DesktopConfig getDesktopConfig() {
		return GlobalConfigHelper.getConfigInterface(this.request).getDesktopConfig(this.request);
	}

	/**
	 * Repository config for this request; it may be null, and most callers then skip the
	 * repository settings.
	 */
	RepositoryConfig getRepositoryConfig() {
		return GlobalConfigHelper.getConfigInterface(this.request).getRepositoryConfig(this.request);
	}

	/**
	 * Returns the summaryTable clause. The first call creates and registers it with the template's
	 * AND/OR choice as its join, so later calls share the same clause.
	 */
	private P8SearchDefinition.SearchClause getSearchSummaryClause() {
		P8SearchDefinition.SearchClause searchSummaryClause = searchDefinition.getSearchClause(SearchTemplateBase.ObjectType.summaryTable);
		if (searchSummaryClause == null) {
			searchSummaryClause = new P8SearchDefinition.SearchClause(SearchTemplateBase.ObjectType.summaryTable.toString());
			searchSummaryClause.setJoin(this.searchTemplate.isAndSearch() ? P8SearchDefinition.Operator.and
					: P8SearchDefinition.Operator.or);
			searchDefinition.addSearchClause(searchSummaryClause);
		}
		return searchSummaryClause;
	}

	/**
	 * Sets the select properties of the object type clause and the summary clause from the results
	 * display. With display columns, social summary columns go to the summary clause and the rest
	 * to the main clause, and the sort column gets level 1. Without columns, when isIcnGenerated
	 * is true the clause gets the name plus every criterion property; otherwise only the name
	 * property is ensured.
	 */
	private void convertP8SearchTemplateSelectProperties() {
		SearchTemplateBase.ObjectType objectType = searchTemplate.getObjectType();
		P8SearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(objectType);
		P8SearchDefinition.SearchClause searchSummaryClause = getSearchSummaryClause();
		SearchTemplateBase.ResultsDisplay display = searchTemplate.getResultsDisplay();
		String[] columns = display != null ? display.getColumns() : null;

		// add the social default columns set at the repo level to the existing
		// list
		RepositoryConfig repositoryConfig = this.getRepositoryConfig();
		// Repository default columns are merged in only when they start with Clb and are not
		// already listed, so only those columns extend the list.
		String[] repoCols = repositoryConfig == null ? null : repositoryConfig.getSearchDefaultColumns();
		if (repoCols != null) {
			List<String> newCols = new ArrayList<String>();
			if (columns != null) {
				newCols.addAll(Arrays.asList(columns));
			}
			for (int i = 0; i < repoCols.length; i++) {
				if (repoCols[i].startsWith("Clb") && !newCols.contains(repoCols[i])) {
					newCols.add(repoCols[i]);
				}
			}
			columns = newCols.toArray(new String[newCols.size()]);
		}

		String nameProperty = getNameProperty(objectType);
		// DocumentTitle or FolderName is always selected so a name can be shown, even when the
		// configured name property is another one.
		String defaultNameProperty = objectType == SearchTemplateBase.ObjectType.document ? "DocumentTitle" : "FolderName";

		boolean defaultNamePropAdded = false;

		if (columns != null && columns.length > 0) {
			// Only the column equal to the display's sort property gets level 1; every column
			// takes the display's direction, which is ascending when there is no display.
			String sortBy = display != null ? display.getSortByProperty() : null;
			boolean asc = display == null || display.getSortAscending();

			List<P8SearchDefinition.SelectProperty> selectProps = new ArrayList<P8SearchDefinition.SelectProperty>();
			List<P8SearchDefinition.SelectProperty> summaryProps = new ArrayList<P8SearchDefinition.SelectProperty>();

			for (int i = 0; i < columns.length; i++) {
				String col = columns[i];
				// {CLASS} is skipped in both branches, and {NAME} becomes the configured name
				// property.
				if (P8SocialCollaborationProxy.isSocialSummaryProperty(col)) {
					// apply the select properties to the Summary table clause.
					P8SearchDefinition.SelectProperty prop = applySelectProperty(searchSummaryClause, col,
							columns[i].equals(sortBy) ? 1 : 0,
							asc ? P8SearchDefinition.SortOrder.ascending : P8SearchDefinition.SortOrder.descending, null,
							SearchTemplateBase.ObjectType.summaryTable);
					summaryProps.add(prop);
				} else if (!col.equals("{CLASS}")) {
					if (col.equals("{NAME}")) {
						col = nameProperty;
					}
					P8SearchDefinition.SelectProperty prop = applySelectProperty(searchClause, col, columns[i].equals(sortBy) ? 1 : 0,
							asc ? P8SearchDefinition.SortOrder.ascending : P8SearchDefinition.SortOrder.descending, null, objectType);
					selectProps.add(prop);
					if (col.equals(defaultNameProperty))
						defaultNamePropAdded = true;
				}
			}

			// Magazine columns that are not also result columns are added as well; social ones get
			// level 0 and descending order.
			String[] magazineColumns = display != null ? display.getMagazineColumns() : null;
			if (magazineColumns != null && magazineColumns.length > 0) {
				for (int i = 0; i < magazineColumns.length; i++) {
					String magCol = magazineColumns[i];
					if (magCol.equals("{NAME}")) {
						magCol = nameProperty;
					}
					boolean isInColumns = false;
					for (int j = 0; j < columns.length; j++) {
						if (magCol.equals(columns[j])) {
							isInColumns = true;
							break;
						}
					}
					if (!isInColumns) {
						if (P8SocialCollaborationProxy.isSocialSummaryProperty(magCol)) {
							// apply the select properties to the Summary table
							// clause.
							P8SearchDefinition.SelectProperty prop = applySelectProperty(searchSummaryClause, magCol, 0,
									P8SearchDefinition.SortOrder.descending, null, SearchTemplateBase.ObjectType.summaryTable);
							summaryProps.add(prop);
						} else if (!magCol.equals("{CLASS}")) {
							P8SearchDefinition.SelectProperty prop = applySelectProperty(searchClause, magCol,
									magazineColumns[i].equals(sortBy) ? 1 : 0,
									asc ? P8SearchDefinition.SortOrder.ascending : P8SearchDefinition.SortOrder.descending, null,
									objectType);
							selectProps.add(prop);

							if (!defaultNamePropAdded && magCol.equals(defaultNameProperty)) {
								defaultNamePropAdded = true;
							}
						}
					}
				}
			}

			// We need to add the default name property to the search criteria
			// so that the name can be retrieved.
			if (!defaultNamePropAdded) {
				// Level 0 with no sort order, so the added name column does not change the
				// ordering.
				selectProps.add(applySelectProperty(searchClause, defaultNameProperty, 0, null, null, objectType));
			}

			// The new lists replace the clauses' previous select properties; properties found by
			// name are reused with updated sort settings.
			searchClause.setSelectProperties(selectProps);
			searchSummaryClause.setSelectProperties(summaryProps);
		} else if (this.searchDefinition.isIcnGenerated()) {
			// set up the fields as they would be set in case of the CN
			// resultsDisplay
			List<P8SearchDefinition.SelectProperty> selectProps = new ArrayList<P8SearchDefinition.SelectProperty>();
			// When isIcnGenerated is true, the results sort by the default name ascending at level
			// 1 and list every criterion except the name, summary ones in the summary clause.
			List<P8SearchDefinition.SelectProperty> summaryProps = new ArrayList<P8SearchDefinition.SelectProperty>();
			selectProps.add(applySelectProperty(searchClause, defaultNameProperty, 1, P8SearchDefinition.SortOrder.ascending, null,
					objectType));

			// go through the search criteria. Any criterion other than name
			// entered has to be in results
			List<SearchCriteria> searchCriteria = this.searchTemplate.getSearchCriteria();
			for (Iterator<SearchCriteria> i = searchCriteria.iterator(); i.hasNext();) {
				// Entries are cast to SearchCriterion, so every item getSearchCriteria returns
				// must be one.
				SearchCriterion criterion = (SearchCriterion) i.next();
				if (criterion.getName().equalsIgnoreCase(defaultNameProperty))
					continue;
				if (P8SocialCollaborationProxy.isSocialSummaryProperty(criterion.getName()))
					summaryProps.add(applySelectProperty(searchSummaryClause, criterion.getName(), 0, null, criterion.getDisplayName(),
							SearchTemplateBase.ObjectType.summaryTable));
				else
					selectProps.add(applySelectProperty(searchClause, criterion.getName(), 0, null, criterion.getDisplayName(), objectType));
			}
			searchClause.setSelectProperties(selectProps);
			searchSummaryClause.setSelectProperties(summaryProps);
		} else {
			// hidden template searches omit the resultsDisplay field.
			List<P8SearchDefinition.SelectProperty> selectProps = searchClause.getSelectProperties();

			// add the name property. There might already be a name property set
			P8SearchDefinition.SelectProperty nameProp = searchClause.getSelectProperty(defaultNameProperty);
			// The stored select list is kept, and only the default name is added when absent; the
			// name becomes the level-1 ascending sort when no property has a positive sort level.
			if (nameProp == null) {
				nameProp = new P8SearchDefinition.SelectProperty(defaultNameProperty, null, objectType, 0, null, null);
				Map<String, P8SearchDefinition.SelectProperty> sortProps = getSortedProperties(selectProps);
				if (sortProps == null || sortProps.size() < 1) {
					nameProp.setSortLevel(1);
					nameProp.setSortOrder(P8SearchDefinition.SortOrder.ascending);
				}
				selectProps.add(nameProp);
			}
		}
	}

	/**
	 * Delegates to P8Util with a folder flag; every type other than folder, including
	 * summaryTable, resolves to the document name property.
	 */
	String getNameProperty(SearchTemplateBase.ObjectType objectType) {
		return P8Util.getNameProperty(this.request, objectType == SearchTemplateBase.ObjectType.folder);
	}

	/**
	 * Reuses the clause's property with that symbolic name, updating only its sort level and
	 * order, so its item ID and display name stay; otherwise it creates one with a random UUID as
	 * item ID. It does not add the property to the clause, so callers put it into the list they
	 * set.
	 */
	private P8SearchDefinition.SelectProperty applySelectProperty(P8SearchDefinition.SearchClause searchClause, String propSymbolicName,
			int sortLevel, P8SearchDefinition.SortOrder sortOrder, String propName, SearchTemplateBase.ObjectType objectType) {
		P8SearchDefinition.SelectProperty prop = searchClause.getSelectProperty(propSymbolicName);
		if (prop == null) {
			prop = new P8SearchDefinition.SelectProperty(propSymbolicName, propName, objectType, sortLevel, sortOrder, null);
			prop.setItemId(UUID.randomUUID().toString());
		} else {
			prop.setSortLevel(sortLevel);
			prop.setSortOrder(sortOrder);
		}
		return prop;
	}

	/**
	 * Replaces the definition's folder list with one built from the template, keeping each
	 * folder's item ID; a null template list leaves the definition's folders untouched.
	 */
	private void convertP8SearchTemplateFolders() {
		List<SearchTemplate.SearchFolder> folders = this.searchTemplate.getFolders();
		if (folders == null) {
			return;
		}

		List<P8SearchDefinition.SearchInFolder> searchInFolders = new ArrayList<P8SearchDefinition.SearchInFolder>();
		for (Iterator<SearchTemplate.SearchFolder> i = folders.iterator(); i.hasNext();) {
			SearchTemplate.SearchFolder folder = i.next();
			P8SearchDefinition.SearchInFolder searchInFolder = new P8SearchDefinition.SearchInFolder(folder.getId(), folder.getPathName(),
					folder.isSearchSubfolders(), folder.getView(), folder.getObjectStoreId());
			searchInFolder.setItemId(folder.getItemId());
			searchInFolders.add(searchInFolder);
		}

		this.searchDefinition.setFolders(searchInFolders);
	}

	/**
	 * Marks every existing subclass unselected, then reselects or adds the template's classes by
	 * item ID. When the template searches all classes, all of them stay unselected, and
	 * getClassClause later skips them.
	 */
	private void convertP8SearchTemplateClass() {
		SearchTemplateBase.ObjectType objectType = this.searchTemplate.getObjectType();
		P8SearchDefinition.SearchClause searchClause = this.searchDefinition.getSearchClause(objectType);

		List<P8SearchDefinition.Subclass> subclasses = searchClause.getSubclasses();

		// set all subclasses to unselected first
		for (P8SearchDefinition.Subclass sc : subclasses) {
			sc.setUnselected(true);
		}

		List<SearchTemplate.SearchClass> classes = this.searchTemplate.getClasses();
		if (P8SearchUtil.isSearchingAllClasses(classes)) {
			// no class selection
			return;
		}

		for (Iterator<SearchTemplate.SearchClass> i = classes.iterator(); i.hasNext();) {
			SearchTemplate.SearchClass searchClass = i.next();
			applySubclass(searchClass, searchClause);
		}
	}

	/**
	 * Matches by item ID. A missing ID is replaced by a random UUID that matches nothing, so a new
	 * subclass is added; a match keeps its entry and updates only its subclass flag and selection.
	 */
	private void applySubclass(SearchTemplate.SearchClass searchClass, P8SearchDefinition.SearchClause searchClause) {
		String itemId = searchClass.getItemId();
		if (itemId == null || itemId.isEmpty()) {
			itemId = UUID.randomUUID().toString();
		}

		P8SearchDefinition.Subclass subclass = searchClause.getSubclass(itemId);
		if (subclass == null) {
			subclass = new P8SearchDefinition.Subclass(searchClass.getName(), searchClass.getDisplayName(), searchClass.getObjectType(),
					searchClass.getEditProperty(), searchClass.getItemId(), searchClass.isSearchSubclasses());
			searchClause.addSubclass(subclass);
		} else {
			subclass.setSearchSubclasses(searchClass.isSearchSubclasses());
			subclass.setUnselected(false);
		}
	}

	/**
	 * Converts the template's property criteria into where conditions. Smart operators with values
	 * are exploded into containers, and other criteria update or create one condition per item ID.
	 * Conditions are sorted into a summary list or a main list by property. Only when
	 * isIcnGenerated is true are the where clauses rebuilt from these lists; otherwise the stored
	 * clauses were already updated in place through the item IDs.
	 */
	private void convertP8SearchTemplateSearchCriteria() throws Exception {
		SearchTemplateBase.ObjectType objectType = this.searchTemplate.getObjectType();
		P8SearchDefinition.SearchClause searchClause = this.searchDefinition.getSearchClause(objectType);
		List<P8SearchDefinition.Clause> conditions = new ArrayList<P8SearchDefinition.Clause>();
		List<P8SearchDefinition.Clause> summaryConditions = new ArrayList<P8SearchDefinition.Clause>();
		List<SearchCriterion> searchCriteria = this.searchTemplate.getPropertySearchCriteria();
		for (Iterator<SearchCriterion> i = searchCriteria.iterator(); i.hasNext();) {
			SearchCriterion criterion = i.next();
			String name = criterion.getName();
			// Social summary properties are collected apart, because they must go to the
			// summaryTable clause.
			List<P8SearchDefinition.Clause> rightBucket = P8SocialCollaborationProxy.isSocialSummaryProperty(name) ? summaryConditions
					: conditions;
			// The view follows a priority: hidden first, then read-only, then required, else
			// editable.
			SearchTemplate.SearchEditProperty view = criterion.isHidden() ? SearchTemplate.SearchEditProperty.hidden
					: (criterion.isReadOnly() ? SearchTemplate.SearchEditProperty.readonly
							: (criterion.isRequired() ? SearchTemplate.SearchEditProperty.required
									: SearchTemplate.SearchEditProperty.editable));
			String[] values = criterion.getValues();
			boolean valueSet = isAnyValueSet(values);
			String criterionOperator = criterion.getOperator();
			P8SearchDefinition.Operator operator = P8SearchUtil.convertP8SearchTemplateOperator(criterionOperator);
			P8SearchDefinition.DataType dataType = P8SearchUtil.convertP8SearchTemplateDataType(criterion.getDataType());

			String itemId = criterion.getItemId();
			// A criterion may carry several comma-separated item IDs; a null ID becomes one empty
			// ID, which matches no stored condition and so creates a new one.
			String[] itemIds = itemId == null ? new String[] { "" } : criterion.getItemId().split(",");

			// Smart operators need at least one value; with none set they take the simple path
			// below with a null first value.
			if (valueSet && isSmartOperator(operator)) {
				// explode where clause condition
				String displayName = criterion.getDisplayName();
				P8SearchDefinition.Container container;
				if (operator == P8SearchDefinition.Operator.between || operator == P8SearchDefinition.Operator.notbetween) {
					container = explodeBetweenCondition(searchClause, name, displayName, dataType, operator, values, view);
				} else {
					container = explodeIncludeCondition(searchClause, name, displayName, dataType, operator, values, view,
							criterion.getCardinality());
				}
				// An empty container, for example when every value was empty, is not added.
				if (container.getClauses().size() > 0) {
					rightBucket.add(container);
				}

				// When isIcnGenerated is false, the exploded container replaces the stored
				// condition found under the first item ID; otherwise it reaches the clause through
				// rightBucket.
				if (!this.searchDefinition.isIcnGenerated()) {
					applySmartOperatorConditions(itemIds[0], container, searchClause);
				}
			} else {
				// simple conversion
				String value = values == null || values.length < 1 ? null : values[0];

				// For LIKE style operators, the wildcards need to be converted.
				if (operator == P8SearchDefinition.Operator.like || operator == P8SearchDefinition.Operator.notlike
						|| operator == P8SearchDefinition.Operator.startswith || operator == P8SearchDefinition.Operator.endswith) {
					// Wildcards are converted for all four LIKE-style operators, and startswith
					// and endswith then become like, so the query builder only sees like or
					// notlike.
					value = P8SearchUtil.convertLikeValue(value, operator);
					// set the operator to LIKE in case of startswith and
					// endswith to execute "LIKE"
					// operator on the query builder
					if (operator != P8SearchDefinition.Operator.notlike) {
						operator = P8SearchDefinition.Operator.like;
					}
				}
				// Only the first item ID receives the value; the following ones get null.
				for (int i2 = 0; i2 < itemIds.length; i2++) {
					P8SearchDefinition.WhereClauseCondition condition = applyWhereClauseCondition(searchClause, itemIds[i2], operator, value,
							criterion.getName(), criterion.getDisplayName(), dataType, view, null);
					value = null; // empty the value after the first time, the
									// other items are for checking property
									// cardinality

					rightBucket.add(condition);
				}
			}
		}

		// For ICN generated searches, set the where clauses
		if (this.searchDefinition.isIcnGenerated()) {
			// Several conditions become one container joined by the template's AND/OR choice, a
			// single condition is used bare, and none clears the where clause; the summary clause
			// is treated the same way.
			if (conditions.size() > 1) {
				P8SearchDefinition.Container container = new P8SearchDefinition.Container(
						this.searchTemplate.isAndSearch() ? P8SearchDefinition.Operator.and : P8SearchDefinition.Operator.or);
				container.setClauses(conditions);
				container.setSearchClause(searchClause);
				searchClause.setWhereClause(container);

			} else if (conditions.size() == 1) {
				// no need for container for a single item
				searchClause.setWhereClause(conditions.get(0));
			} else {
				searchClause.setWhereClause(null);
			}

			P8SearchDefinition.SearchClause searchSummaryClause = getSearchSummaryClause();
			if (summaryConditions.size() > 1) {
				P8SearchDefinition.Container container = new P8SearchDefinition.Container(
						this.searchTemplate.isAndSearch() ? P8SearchDefinition.Operator.and : P8SearchDefinition.Operator.or);
				container.setClauses(summaryConditions);
				container.setSearchClause(searchSummaryClause);
				searchSummaryClause.setWhereClause(container);
			} else if (summaryConditions.size() == 1) {
				// no need for container for a single item
				searchSummaryClause.setWhereClause(summaryConditions.get(0));
			} else {
				searchSummaryClause.setWhereClause(null);
			}
			// Any summary condition marks the definition API incompatible, so runSearch composes
			// SQL with the summary join instead of using the stored search.
			if (summaryConditions.size() > 0) {
				this.searchDefinition.setApiIncompatible(true);
			}
		}
	}

	/**
	 * Smart operators take several values and are exploded into containers: between, notbetween,
	 * in, notin and inany.
	 */
	private boolean isSmartOperator(P8SearchDefinition.Operator operator) {
		return operator == P8SearchDefinition.Operator.between || operator == P8SearchDefinition.Operator.notbetween
				|| operator == P8SearchDefinition.Operator.in || operator == P8SearchDefinition.Operator.notin
				|| operator == P8SearchDefinition.Operator.inany;
	}

	/**
	 * Puts the exploded container where the stored condition with this item ID sits. With no
	 * parent it becomes the clause's whole where clause; an include or range parent takes over its
	 * join and children; any other parent swaps the condition for the container. A stored
	 * condition with this item ID must exist.
	 */
	private void applySmartOperatorConditions(String itemId, P8SearchDefinition.Container container,
			P8SearchDefinition.SearchClause searchClause) {
		P8SearchDefinition.WhereClauseCondition condition = searchClause
				.getWhereClauseCondition(itemId);
		P8SearchDefinition.Container originalContainer = condition.getContainer();

		if (originalContainer == null) {
			// where clause from the searchClause
			P8SearchDefinition.SearchClause clause = condition.getSearchClause();
			clause.setWhereClause(container);
		} else if (originalContainer.isInclude() || originalContainer.isRange()) {
			// reuse the existing include or range container

			originalContainer.setJoin(container.getJoin());
			originalContainer.setClauses(container.getClauses());

		} else {
			// replace the condition with the container
			originalContainer.replaceClause(condition, container);
		}
	}

	/**
	 * Updates the condition with this item ID, changing only its operator and literal, or creates
	 * a new one bound to the clause and, when a container is given, appended to it. A null or
	 * unknown ID creates a new condition, so the exploding helpers pass null to give each value
	 * its own condition.
	 */
	private P8SearchDefinition.WhereClauseCondition applyWhereClauseCondition(P8SearchDefinition.SearchClause searchClause,
			String itemId, P8SearchDefinition.Operator operator, String value, String propSymbolicName, String propName,
			P8SearchDefinition.DataType propDataType, SearchTemplate.SearchEditProperty editProperty,
			P8SearchDefinition.Container container) {
		// apply the condition to the clause
		P8SearchDefinition.WhereClauseCondition condition = searchClause
				.getWhereClauseCondition(itemId);
		if (condition == null) {
			condition = new P8SearchDefinition.WhereClauseCondition(operator, propSymbolicName, propName, searchClause.getFrom(),
					propDataType, false, null, false, editProperty, value);
			condition.setSearchClause(searchClause);
			condition.setItemId(itemId);
			if (container != null) {
				container.addClause(condition);
			}
		} else {
			condition.setOperator(operator);
			condition.setLiteral(value);
		}
		return condition;
	}

	/**
	 * Expands an in, inany or notin criterion into an include container with one condition per
	 * value; inany joins with OR, while in and notin join with AND. For SINGLE cardinality the
	 * per-value operator becomes eq for in and inany and neq for notin, so inany on a
	 * single-valued P with a and b gives P = 'a' OR P = 'b'.
	 */
	private P8SearchDefinition.Container explodeIncludeCondition(P8SearchDefinition.SearchClause searchClause, String name,
			String displayName, P8SearchDefinition.DataType dataType, P8SearchDefinition.Operator smartOperator, String[] values,
			SearchTemplate.SearchEditProperty view, String cardinality) throws Exception {
		P8SearchDefinition.Operator operator = smartOperator;
		P8SearchDefinition.Container container = new P8SearchDefinition.Container(
				operator == P8SearchDefinition.Operator.inany ? P8SearchDefinition.Operator.or : P8SearchDefinition.Operator.and);
		container.setSearchClause(searchClause);
		container.setInclude(true);

		// check if the include is not used for an array property
		if (cardinality.equals("SINGLE")) {
			operator = operator == P8SearchDefinition.Operator.in || operator == P8SearchDefinition.Operator.inany
					? P8SearchDefinition.Operator.eq : P8SearchDefinition.Operator.neq;
		}

		// apply each value
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				applyWhereClauseCondition(searchClause, null, operator, value, name, displayName, dataType, view, container);
			}

			// pass on the smart operator and the number of items in the smart
			// operator
			List<P8SearchDefinition.Clause> clauses = container.getClauses();
			// Each child records the original operator and the value count, for example 3 for
			// three chosen values.
			for (Iterator<P8SearchDefinition.Clause> i = clauses.iterator(); i.hasNext();) {
				P8SearchDefinition.WhereClauseCondition c = (P8SearchDefinition.WhereClauseCondition) i.next();
				c.setSmartCount(clauses.size());
				c.setSmartOperator(smartOperator.toString());
			}
		}

		return container;
	}

	/**
	 * Expands between into gte and lte conditions joined by AND, and notbetween into lt and gt
	 * joined by OR. Equal bounds collapse into one eq or neq, and a missing or empty bound is left
	 * out, so between with only 5 gives just >= 5. Values 5 and 10 under between render as (t.[P]
	 * >= 5 AND t.[P] <= 10).
	 */
	private P8SearchDefinition.Container explodeBetweenCondition(P8SearchDefinition.SearchClause searchClause, String name,
			String displayName, P8SearchDefinition.DataType dataType, P8SearchDefinition.Operator operator, String[] values,
			SearchTemplate.SearchEditProperty view) throws Exception {
		boolean between = operator == P8SearchDefinition.Operator.between;
		P8SearchDefinition.Container container = new P8SearchDefinition.Container(
				between ? P8SearchDefinition.Operator.and.toString() : P8SearchDefinition.Operator.or.toString());

		if (values != null && values.length > 0) {
			container.setSearchClause(searchClause);
			if (values[0] != null && values.length > 1 && values[1] != null && values[0].equals(values[1])) {
				// both bounds are equal
				applyWhereClauseCondition(searchClause, null, between ? P8SearchDefinition.Operator.eq : P8SearchDefinition.Operator.neq,
						values[0], name, displayName, dataType, view, container);
			} else {
				if (values[0] != null && !values[0].isEmpty()) {
					String value = values[0];
					applyWhereClauseCondition(searchClause, null,
							between ? P8SearchDefinition.Operator.gte : P8SearchDefinition.Operator.lt, value, name, displayName,
							dataType, view, container);
				}
				if (values.length > 1 && values[1] != null && !values[1].isEmpty()) {
					String value = values[1];
					applyWhereClauseCondition(searchClause, null,
							between ? P8SearchDefinition.Operator.lte : P8SearchDefinition.Operator.gt, value, name, displayName, dataType,
							view, container);
				}
			}
		}
		return container;
	}

	/**
	 * Converts text criteria into the clause's content criteria. When isIcnGenerated is true the
	 * criteria are rebuilt from the first text criterion and any property text criteria, joined
	 * with AND when both exist, and cleared when neither exists. Otherwise the stored criteria are
	 * kept and each content item is replaced by item ID with a freshly built one.
	 */
	private void convertP8SearchTemplateTextSearchCriteria() throws Exception {
		P8SearchDefinition.SearchClause searchClause = this.searchDefinition.getSearchClause(this.searchTemplate.getObjectType());
		List<SearchTemplate.TextSearchCriterion> textSearchCriteria = this.searchTemplate.getTextSearchCriteria();

		String sortProperty = null;
		boolean showContentSummary = false;
		if (this.searchTemplate.getResultsDisplay() != null) {
			sortProperty = this.searchTemplate.getResultsDisplay().getSortByProperty();
			showContentSummary = this.searchTemplate.getResultsDisplay().isShowContentSummary();
		}
		// A Rank sort turns on rank output for the text query.
		boolean sortByRank = (sortProperty != null && sortProperty.equalsIgnoreCase("Rank"));

		if (this.searchDefinition.isIcnGenerated()) {
			List<SearchCriterion> propTextCriteria = this.searchTemplate.getPropertyTextSearchCriteria();

			if ((textSearchCriteria == null || textSearchCriteria.size() < 1)
					&& (propTextCriteria == null || propTextCriteria.size() < 1)) {
				searchClause.setContentCriteria(null);
				return;
			}

			boolean cascade = this.searchTemplate.isCascade();

			P8SearchDefinition.Clause contentClause = null;
			P8SearchDefinition.Clause propContentClause = null;

			// only the first text search criterion is used
			if (textSearchCriteria != null && textSearchCriteria.size() > 0) {

				// Only the first text criterion is used; any later ones are ignored.
				SearchTemplate.TextSearchCriterion criterion = textSearchCriteria.get(0);
				contentClause = P8TextSearchUtil.createContentClause(criterion, cascade, searchClause, true);
			}

			if (propTextCriteria != null && propTextCriteria.size() > 0) {
				propContentClause = P8TextSearchUtil.createContentClause(propTextCriteria, cascade, searchClause, true);
			}

			P8SearchDefinition.Clause clause;
			if (contentClause != null || propContentClause != null) {
				if (contentClause != null && propContentClause != null) {
					// property and content criteria with an "and" join
					clause = new P8SearchDefinition.Container(P8SearchDefinition.Operator.and);
					clause.setSearchClause(searchClause);
					((P8SearchDefinition.Container) clause).addClause(contentClause);
					((P8SearchDefinition.Container) clause).addClause(propContentClause);
				} else {
					clause = contentClause != null ? contentClause : propContentClause;
				}

				// instantiate ContentCriteria
				P8SearchDefinition.ContentCriteria contentCriteria = new P8SearchDefinition.ContentCriteria();
				contentCriteria.setContentClause(clause);
				// Rebuilt criteria always use an inner join, so the content must match.
				contentCriteria.setJoin(P8SearchDefinition.JoinType.inner);
				contentCriteria.setShowRank(sortByRank);
				contentCriteria.setTextSearchType(cascade ? SearchTemplate.TextSearchType.cascade : SearchTemplate.TextSearchType.verity);
				contentCriteria.setShowContentSummary(showContentSummary);
				contentCriteria.setSearchClause(searchClause);

				searchClause.setContentCriteria(contentCriteria);
			}

		} else {
			if (textSearchCriteria == null || textSearchCriteria.size() < 1)
				return;

			// With text criteria present, stored content criteria and content items with matching
			// item IDs must already exist, since both lookups are used directly.
			P8SearchDefinition.ContentCriteria definedCriteria = searchClause.getContentCriteria();
			definedCriteria.setShowRank(sortByRank);
			definedCriteria.setShowContentSummary(showContentSummary);

			for (SearchTemplate.TextSearchCriterion criterion : textSearchCriteria) {
				String itemId = criterion.getItemId();
				P8SearchDefinition.ContentClauseItem oldClause = searchClause.getContentClauseItem(itemId);
				P8SearchDefinition.Clause newClause = P8TextSearchUtil.createContentClause(criterion, definedCriteria.isCascade(),
						searchClause, true);

				// An item with no parent container is the whole content clause and is replaced
				// outright.
				P8SearchDefinition.Container container = oldClause.getContainer();
				if (container == null) {
					definedCriteria.setContentClause(newClause);
				} else {
					container.replaceClause(oldClause, newClause);
				}
			}
		}
	}

	/**
	 * Renders a content clause tree in cascade syntax. Containers join child queries with AND when
	 * the join is and, else OR, and are parenthesized when two or more children remain. Items join
	 * their terms with AND when the group action is all and OR otherwise; phrases are quoted and
	 * prohibited terms get a minus. Returns null for a null clause or an item without terms.
	 */
	private String createCascadeQuery(P8SearchDefinition.Clause cascadeClause) throws IOException {
		if (cascadeClause == null) {
			return null;
		}

		StringBuilder textQuery = new StringBuilder();
		if (cascadeClause.isContainer()) {
			P8SearchDefinition.Container container = (P8SearchDefinition.Container) cascadeClause;
			List<P8SearchDefinition.Clause> clauses = container.getClauses();
			List<String> queries = new ArrayList<String>();
			for (P8SearchDefinition.Clause clause : clauses) {
				String query = createCascadeQuery(clause);
				if (query != null && query.length() != 0) {
					queries.add(query);
				}
			}
			P8SearchDefinition.Operator operator = container.getJoin();
			boolean and = operator != null && operator == P8SearchDefinition.Operator.and;
			for (String query : queries) {
				if (textQuery.length() > 0) {
					textQuery.append(and ? " AND " : " OR ");
				}
				textQuery.append(query);
			}
			if (queries.size() > 1) {
				textQuery.insert(0, "(").append(")");
			}
		} else {
			P8SearchDefinition.ContentClauseItem item = (P8SearchDefinition.ContentClauseItem) cascadeClause;
			List<P8SearchDefinition.ContentTerm> terms = item.getContentTerms();
			if (terms == null || terms.size() < 1) {
				return null;
			}

			String propName = item.getPropertySymbolicName();

			// A property name makes the item fielded, and the whole item is then prefixed as
			// name:query.
			boolean fielded = propName != null && propName.length() > 0;
			P8SearchDefinition.RequiredState required = item.getRequiredState();
			P8SearchDefinition.GroupAction groupAction = item.getGroupAction();

			for (P8SearchDefinition.ContentTerm term : terms) {
				if (textQuery.length() > 0) {
					textQuery.append(" ");
					textQuery.append(groupAction == P8SearchDefinition.GroupAction.all ? "AND " : "OR ");
				}
				String value = term.getValue();
				if (value != null && !value.isEmpty()) {
					// Phrase quotes are skipped for proximity items, whose whole text is quoted
					// below instead.
					if (term.isPhrase() && !item.isSearchModifierProximity()) {
						value = "\"" + value + "\"";
					}
					// A prohibited term x becomes -x, or (-x) in a fielded item.
					if (required == P8SearchDefinition.RequiredState.prohibited) {
						value = fielded ? "(-" + value + ")" : "-" + value;
					}
					textQuery.append(value);
				}
			}

			if (textQuery.length() > 0) {
				// Proximity wraps the whole text as "..."~range, with 1024 when the range is below
				// 1; terms a and b under group all give "a AND b"~1024.
				if (item.isSearchModifierProximity()) {
					int range = item.getSearchModifierRange();
					if (range < 1) {
						// default proximity range
						range = 1024;
					}

					// Each unescaped quote gets a backslash. The insert moves the quote to i + 1,
					// where the check then sees the backslash and moves on, so no quote is escaped
					// twice.
					for (int i = 0; i < textQuery.length(); i++) {
						// escape quotes that are not already escaped
						if (textQuery.charAt(i) == '"') {
							if (i == 0 || textQuery.charAt(i - 1) != '\\') {
								textQuery.insert(i, "\\");
							}
						}
					}
					textQuery.insert(0, "\"").append("\"~").append(range);
				} else if (terms.size() > 1 && textQuery.length() > 0) {
					// Non-proximity items with several terms are parenthesized so the field prefix
					// covers all of them: Title:(a OR b).
					textQuery.insert(0, "(");
					textQuery.append(")");
				}
				if (fielded) {
					// prefix the query with the field name
					textQuery.insert(0, propName + ":");
				}
			}
		}
		return textQuery.toString();
	}

	/**
	 * Renders a content clause tree in the tagged operator syntax that K2VQL queries use. A
	 * container becomes <join> (child, child) over its non-empty children. An item is rendered by
	 * group action: in items by zone, vql items as raw text, and the rest as term lists. Empty
	 * results are dropped, and an empty tree gives an empty string.
	 */
	private String createVerityQuery(P8SearchDefinition.Clause verityClause, boolean showRank) {
		StringBuilder buffer = new StringBuilder();
		if (verityClause != null) {
			if (verityClause.isContainer()) {
				P8SearchDefinition.Container verityContainer = (P8SearchDefinition.Container) verityClause;
				List<P8SearchDefinition.Clause> verityClauses = verityContainer.getClauses();
				for (P8SearchDefinition.Clause vc : verityClauses) {
					String clause = createVerityQuery(vc, showRank);
					if (clause == null || clause.length() == 0) {
						continue;
					}

					if (buffer.length() > 0) {
						buffer.append(", ");
					}
					buffer.append(clause);
				}

				if (buffer.length() > 0) {
					buffer.insert(0, "<" + verityContainer.getJoin() + "> (");
					buffer.append(")");
				}
			} else {
				String clause;
				P8SearchDefinition.GroupAction groupAction = ((P8SearchDefinition.ContentClauseItem) verityClause).getGroupAction();
				if (groupAction == P8SearchDefinition.GroupAction.in) {
					clause = createVerityInItemClause((P8SearchDefinition.VerityClauseInItem) verityClause, showRank);
				} else if (groupAction == P8SearchDefinition.GroupAction.vql) {
					clause = createVerityVQLItemClause((P8SearchDefinition.VerityClauseVQLItem) verityClause);
				} else {
					clause = createVerityGenericItemClause((P8SearchDefinition.ContentClauseItem) verityClause, showRank);
				}
				if (clause != null && clause.length() > 0) {
					buffer.append(clause);
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Joins the item's term clauses with commas and puts the group operator in front. near with a
	 * positive distance gives <near/5>, near without one gives <near>, none gives no operator, and
	 * other actions give <action>. With showRank the whole is prefixed by <Many>, for example
	 * <Many> <near/5> (a, b).
	 */
	private String createVerityGenericItemClause(P8SearchDefinition.ContentClauseItem verityItem, boolean showRank) {
		StringBuilder buffer = new StringBuilder();
		List<P8SearchDefinition.ContentTerm> units = verityItem.getContentTerms();
		for (P8SearchDefinition.ContentTerm unit : units) {
			String clause = createVerityUnitClause(unit, showRank);
			if (clause == null || clause.length() <= 0) {
				continue;
			}
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(clause);
		}

		if (buffer.length() > 0) {
			P8SearchDefinition.GroupAction groupAction = verityItem.getGroupAction();
			String operator = "";
			if (groupAction == P8SearchDefinition.GroupAction.near) {
				int distance = verityItem.getSearchModifierRange();
				operator = distance > 0 ? "<near/" + distance + ">" : "<near>";
			} else if (groupAction != P8SearchDefinition.GroupAction.none) {
				operator = "<" + groupAction + ">";
			}
			buffer.insert(0, operator + " (");
			if (showRank) {
				buffer.insert(0, "<Many> ");
			}
			buffer.append(")");
		}
		return buffer.toString();
	}

	/**
	 * Renders terms limited to a zone, as (<Any> (a, b)) <In> zone, with <Many> before <In> when
	 * ranking. An item without a zone renders nothing, and createVerityQuery drops it.
	 */
	private String createVerityInItemClause(P8SearchDefinition.VerityClauseInItem verityItem, boolean showRank) {
		String zone = verityItem.getZone();
		if (zone == null || zone.length() == 0) {
			return null;
		}

		StringBuilder buffer = new StringBuilder();
		List<P8SearchDefinition.ContentTerm> units = verityItem.getContentTerms();
		for (P8SearchDefinition.ContentTerm unit : units) {
			String clause = createVerityUnitClause(unit, showRank);
			if (clause == null || clause.length() <= 0) {
				continue;
			}
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(clause);
		}

		if (buffer.length() > 0) {
			buffer.insert(0, "(<Any> (");
			buffer.append(")) ");
			if (showRank) {
				buffer.append("<Many> ");
			}
			buffer.append("<In> ");
			buffer.append(zone);
		}
		return buffer.toString();
	}

	/**
	 * Returns the item's VQL text unchanged as its clause; a null or empty text is dropped by
	 * createVerityQuery.
	 */
	private String createVerityVQLItemClause(P8SearchDefinition.VerityClauseVQLItem verityItem) {
		String vql = verityItem.getVql();
		// the single quotes are doubled when the query is embedded in the
		// quoted string of the Contains clause
		return vql;
	}

	/**
	 * Renders one term with its modifiers in order: <Case>, <Not>, the word variation, then the
	 * value, with phrases quoted. When ranking, <Many> goes before the stem, wildcard and word
	 * variations but not before soundex or thesaurus, so a prohibited stemmed term run gives <Not>
	 * <Many> <Stem> run. An empty value gives null.
	 */
	private String createVerityUnitClause(P8SearchDefinition.ContentTerm verityUnit, boolean showRank) {
		String value = verityUnit.getValue();
		if (value == null || value.length() == 0) {
			return null;
		}

		StringBuilder buffer = new StringBuilder();
		if (verityUnit.isCaseSensitive()) {
			buffer.append("<Case> ");
		}
		if (verityUnit.isProhibited()) {
			buffer.append("<Not> ");
		}
		if (verityUnit.isPhrase()) {
			value = "\"" + value + "\"";
		}
		P8SearchDefinition.VeritySearchOperator operator = verityUnit.getWordVariation();
		if (operator != null) {
			if (operator == P8SearchDefinition.VeritySearchOperator.soundex) {
				buffer.append("<Soundex> ");
			} else if (operator == P8SearchDefinition.VeritySearchOperator.stem) {
				if (showRank) {
					buffer.append("<Many> ");
				}
				buffer.append("<Stem> ");
			} else if (operator == P8SearchDefinition.VeritySearchOperator.thesaurus) {
				buffer.append("<Thesaurus> ");
			} else if (operator == P8SearchDefinition.VeritySearchOperator.wildcard) {
				if (showRank) {
					buffer.append("<Many> ");
				}
				buffer.append("<Wildcard> ");
			} else if (operator == P8SearchDefinition.VeritySearchOperator.word) {
				if (showRank) {
					buffer.append("<Many> ");
				}
				buffer.append("<Word> ");
			}
		}
		buffer.append(value);
		return buffer.toString();
	}

	/**
	 * Replaces both the template and the definition taken from it; convertToP8SearchDefinition and
	 * getQueries then work on the new pair.
	 */
	void setSearchTemplate(P8SearchTemplate searchTemplate) {
		this.searchTemplate = searchTemplate;
		this.searchDefinition = searchTemplate.getSearchDefinition();
	}

	/**
	 * File type macro configs keyed by name, as getFileTypeConditions looks them up.
	 */
	Map<String, FileTypeConfig> getFileTypeConfigMap() throws ConfigurationException, MissingValueException {
		return this.getMacroConfigMap(FileTypeConfig.class);
	}

	<T extends ConfigurationObject> Map<String, T> getMacroConfigMap(Class<T> configClass)
			throws ConfigurationException, MissingValueException {

		// Macro configs of the given class are read for the application named by the request's
		// application parameter, which defaults to navigator when missing or empty.
		String appName = this.request.getParameter("application");
		if (appName == null || appName.isEmpty()) {
			appName = "navigator";
		}

		SettingsConfig settingsConfig = GlobalConfigHelper.getConfigInterface(request).getSettingsConfig(appName);
		return settingsConfig.getMacrosMap(appName, configClass);
	}
}
