/*
 * Builds content-engine query strings from a search template and runs them one page at a time.
 * runSearch first merges the template into its P8SearchDefinition through
 * convertToP8SearchDefinition. It then either fills stored-search parameters or generates a
 * document and/or folder SELECT statement with getQueries and getQuery, and loads the first page
 * through P8Iterator and ForwardPager. When more pages remain, the pager may be kept in the HTTP
 * session under a key held in P8QueryContinuationData. retrieveNextPage, on a runner built from
 * that data, resumes from the stored pager or rebuilds an iterator. The query helpers share the
 * table aliases t and c and recurse over clause trees.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.UserActionMacroConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.WCDateFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.ConfigurationException;

public class P8SearchRunner {

	/**
	 * Extra columns selected for every document row after the template's own columns.
	 * getSelectClause skips any name already chosen. getQueries copies this array into a list so
	 * it can append record and add-on properties without touching the constant.
	 */
	private static final String[] DOCUMENT_ADDITIONAL_SELECT_PROPS = { "LastModifier", "DateLastModified", "ContentSize", "ClassDescription", "IsCurrentVersion", "IsReserved", "Reservation", "MimeType", "VersionStatus", "MajorVersionNumber", 
		"MinorVersionNumber", "VersionSeries", "Id", "ReplicationGroup", "Creator", "ReservationType", "IsVersioningEnabled", "Owner", "EntryTemplateObjectStoreName", "EntryTemplateId", "EntryTemplateLaunchedWorkflowNumber" };
		
	/**
	 * Folder counterpart of the document extras; folder queries get only these three columns
	 * beyond the template's own.
	 */
	private static final String[] FOLDER_ADDITIONAL_SELECT_PROPS = { "ClassDescription", "Id", "ContainerType"};
	
	/**
	 * Alias given to the queried class table in FROM; every property reference is written as
	 * t.[Name], and folder, class and version tests use t as well.
	 */
	private static final String PROPERTY_TABLE_ALIAS = "t";
		
	/**
	 * Alias of the ContentSearch table joined in for full-text criteria; the Rank select column
	 * and a Rank ORDER BY are written against it.
	 */
	private static final String CONTENT_TABLE_ALIAS = "c";
		
	/**
	 * Dialect names passed as the third argument of Contains(); createContentClause picks Lucene
	 * when the cascade flag is set and K2VQL otherwise.
	 */
	private static final String K2VQL = "K2VQL";
	
	private static final String LUCENE = "Lucene";
	
	private HttpServletRequest request;
	
	private P8Connection connection;
	
	private P8SearchTemplate searchTemplate;
	
	private P8SearchDefinition searchDefinition;
	
	/**
	 * A non-empty stored search id makes runSearch try the stored-search path instead of
	 * generating SQL.
	 */
	private String storedSearchId;
	
	/**
	 * Replaces the THIS_TEAMSPACE_ID folder placeholder in getQueries; without it such a folder
	 * makes the search fail.
	 */
	private String teamspaceId;
		
	/**
	 * Paging state shared by runSearch, retrieveNextPage and getQueryContinuationData: generated
	 * SQL or stored-search parameters, object store ids, session key, items to skip and
	 * checkpoint. It is set to null once all results have been read.
	 */
	private P8QueryContinuationData queryData;

	/**
	 * Creates the search runner
	 * @param request The request
	 * @param connection The P8Connection
	 * @param searchTemplate The search template
	 */
	public P8SearchRunner(final HttpServletRequest request, final P8Connection connection, final P8SearchTemplate searchTemplate, final String storedSearchId, final String teamspaceId) {

		this.request = request;
		this.connection = connection;
		this.searchTemplate = searchTemplate;
		// The template's definition may be null; convertToP8SearchDefinition creates an empty one
		// in that case before anything reads it.
		this.searchDefinition = searchTemplate.getSearchDefinition();
		this.storedSearchId = storedSearchId;
		this.teamspaceId = teamspaceId;
	}
	
	/**
	 * Creates the search runner from query continuation data
	 * @param request The request
	 * @param connection The P8Connection
	 * @param continuationData The query continuation data
	 */
	public P8SearchRunner(final HttpServletRequest request, final P8Connection connection, final P8QueryContinuationData continuationData) {

		// This constructor leaves searchTemplate and searchDefinition null, so runSearch returns
		// null on such a runner; only retrieveNextPage and getQueryContinuationData do useful work
		// with it.
		this.request = request;
		this.connection = connection;
		this.queryData = continuationData;
	}	
	
	/**
	 * Runs the search and returns the results.
	 * @param orderBy The sort by property
	 * @param orderDescending Whether to sort in descending or ascending order
	 * @param pageSize The page size
	 * @param maxResults The maximum results to retrieve
	 * @param timeout The search timeout
	 * @return The search results
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<Object> runSearch(final String orderBy, final boolean orderDescending, final int pageSize, final int maxResults, final int timeout) throws Exception {

		// A runner built from continuation data has no template, so there is nothing to search.
		if (searchTemplate == null) {
			
			return null;
		}

		String sortOrderBy = orderBy;
		boolean sortDescending = orderDescending;
		
		// An explicit orderBy wins. Only when it is null or empty does the template's results
		// display supply the sort property, with its ascending flag inverted into sortDescending.
		if (searchTemplate.getResultsDisplay() != null && (orderBy == null || orderBy.length() == 0)) {
			
			sortOrderBy = searchTemplate.getResultsDisplay().getSortByProperty();
			sortDescending = !searchTemplate.getResultsDisplay().getSortAscending();
		}	
		
		List<P8SearchDefinition.SearchInObjectStore> objectStores = searchTemplate.getObjectStores();
		// Collects the id of each object store the template targets, in template order, for the
		// iterator to query.
		String[] osIds = new String[objectStores.size()];
		for (int i = 0; i < objectStores.size(); i++) {
			String osId = objectStores.get(i).getId();
			osIds[i] = osId;
		}
		
		// Must run before the queryData flags below are read, because it merges the template into
		// searchDefinition and may set the API-incompatible flag that the stored-search test
		// reads.
		convertToP8SearchDefinition();
		queryData = new P8QueryContinuationData();
		// Sorting by the pseudo-property Rank, in any letter case, is flagged for the iterator;
		// getQuery also adds the c.[Rank] column when a content join exists.
		queryData.orderByRank = sortOrderBy != null && sortOrderBy.equalsIgnoreCase("Rank");
		queryData.descending = sortDescending;
		queryData.setObjectStoreIds(osIds);
		queryData.mergeUnion = searchDefinition.isMergeOptionUnion();
		
		// The stored-search path needs all of a non-empty stored search id, a merged definition
		// that stayed API compatible, and proxy support for stored searches; otherwise SQL strings
		// are generated.
		if (storedSearchId != null && !storedSearchId.isEmpty() && !searchDefinition.isApiIncompatible() && P8CeSearchUtilProxy.isStoredSearchSupported()) {
			
			// The object store holding the stored search is resolved from the stored search id,
			// and the stored search object is then fetched from it.
			ObjectStore searchStore = P8Util.getObjectStore(request, connection, storedSearchId);
			queryData.ceStoredSearch = P8CeSearchUtilProxy.getStoredSearch(searchStore, storedSearchId);
			
			SearchTemplate.ObjectType objectType = searchTemplate.getObjectType();
			P8SearchDefinition.SearchClause clause = searchDefinition.getSearchClause(objectType);
			if (clause != null) {
				
				// Only the clause for the template's object type is converted, with the resolved
				// sort; the last argument is true when the definition is not a template.
				Object searchParams = P8CeSearchUtilProxy.convertToCeSearchParameters(connection, clause, sortOrderBy, sortDescending, !searchDefinition.isTemplate());
				// Parameters go into the slot that matches the object type; any other type, such
				// as common, leaves both slots empty.
				if (objectType == SearchTemplate.ObjectType.folder) {
					
					queryData.ceFolderSearchParams = searchParams;
				}
				else if (objectType == SearchTemplate.ObjectType.document) {
					
					queryData.ceDocumentSearchParams = searchParams;
				}
			}
		}
		else {
			// Yields at most one query per object type, keyed document or folder.
			Map<SearchTemplate.ObjectType, String> listOfSearches = getQueries(sortOrderBy, sortDescending, maxResults, timeout);

			for (Map.Entry<SearchTemplate.ObjectType, String> e : listOfSearches.entrySet()) {

				final String sqlString = e.getValue();
				final SearchTemplate.ObjectType key = e.getKey();

				if (key == SearchTemplate.ObjectType.folder) {
					queryData.folderSQL = sqlString;
				}
				else if (key == SearchTemplate.ObjectType.document) {

					queryData.documentSQL = sqlString;
				}
			}
		}
						
		// load the first page with the initial sql string
		P8Iterator itr = new P8Iterator(request, connection, queryData, pageSize);
				
		// get items using a forward pager
		ForwardPager<Object> pager = new ForwardPager<Object>(itr, pageSize);

		// load the first page
		List<Object> hits = pager.loadNextPage();
	
		// if there are more pages...
		if (!pager.isEndReached()) {
			
			// create a new session key
			queryData.sessionKey = Long.toString(System.currentTimeMillis(), Character.MAX_RADIX);
			
			// save information that a client needs in order to retrieve the next page
			queryData.itemsToSkip = pager.getNumberOfItemsRetrieved();
			// itemsToSkip and checkpoint let retrieveNextPage rebuild an iterator at this position
			// when no pager is found in the session.
			queryData.checkpoint = itr.getNextPageCheckpoint();
						
			// save the iterator in the session for later use
			if (!P8CeSearchUtilProxy.isCascadeSupported()) {
				
				// With cascade support the pager is not kept in the session, so each later page is
				// rebuilt from queryData; without it the live pager is stored under the new
				// session key.
				request.getSession().setAttribute(queryData.sessionKey, pager);
			}
		}
		
		// The iterator is released when all results are in, or when the pager was not stored; a
		// stored pager keeps its iterator open for retrieveNextPage.
		if (pager.isEndReached() || P8CeSearchUtilProxy.isCascadeSupported()) {
			
			// close the iterator
			itr.reset();
		}

		// Only the first page. getQueryContinuationData returns non-null only when more pages
		// remain, because sessionKey is set only then.
		return hits;
	}
	
	/**
	 * Retrieves the next page of results.
	 * @param pageSize The page size
	 * @param itemsNeeded The number of items still needed
	 * @param itemsToSkip The number of items to skip
	 * @return The search results
	 */
	@SuppressWarnings("unchecked")
	public List<Object> retrieveNextPage(int pageSize, int itemsNeeded, int itemsToSkip) throws Exception {

		// A template runner that never ran runSearch, or any runner that already reached the end,
		// has no continuation state.
		if (queryData == null) {
			
			return null;
		}

		P8Iterator itr = null;
		
		HttpSession session = request.getSession();

		// retrieve the pager from the session
		ForwardPager<Object> pager = (ForwardPager<Object>) session.getAttribute(queryData.sessionKey);
		
		// No pager in the session means it was never stored (cascade support) or is no longer
		// there; a new iterator is then built from queryData, which carries the checkpoint and
		// items to skip.
		if (pager == null) {
			
			// load the first page with the initial sql string
			itr = new P8Iterator(request, connection, queryData, pageSize);
			
			// get items using a forward pager
			pager = new ForwardPager<Object>(itr, pageSize);
		}
		
		// load the next page
		List<Object> hits = pager.loadNextPage();
	
		// if we still need to retrieve more items...
		if (itemsNeeded > 0) {

			// if we are skipping items...
			if (itemsToSkip > 0) {
				
				// adjust the number of needed items
				itemsNeeded -= itemsToSkip;
			}
			
			// if we need to and can retrieve more items...
			while (itemsNeeded > pager.getNumberOfItemsRetrieved() && !pager.isEndReached()) {
			
				// retrieve the next page
				List<Object> nextPage = pager.loadNextPage();
				
				// add the results of the next page to the main result list
				hits.addAll(nextPage);
			}
		}
		
		// if we retrieved all items...
		if (pager.isEndReached()) {

			// remove the pager from the session
			session.removeAttribute(queryData.sessionKey);
			
			// Clearing queryData makes getQueryContinuationData return null and any further
			// retrieveNextPage call return null.
			queryData = null;
		}
		else {

			// save information that a client needs in order to retrieve the next page
			queryData.itemsToSkip = pager.getNumberOfItemsRetrieved();
			// Only a freshly built iterator has a new checkpoint to record; a pager taken from the
			// session still holds its own iterator.
			if (itr != null) {
				
				queryData.checkpoint = itr.getNextPageCheckpoint();	
			}
		}
		
		// if we had to create a new iteratory earlier
		if (itr != null && (pager.isEndReached() || P8CeSearchUtilProxy.isCascadeSupported())) {
			
			// close the iterator
			itr.reset();
		}
		
		// Hits may span several pages. Example: itemsNeeded 100 and itemsToSkip 40 reduce the
		// target to 60, and pages keep loading while the pager's total retrieved count stays below
		// 60 and the end is not reached.
		return hits;			
	}	
	
	/**
	 * Gets the query data, for repeat searching, serialized in a string representation.
	 * @return The serialized query data, or null if there is nothing to continue
	 * @throws UnsupportedEncodingException 
	 */
	public String getQueryContinuationData() throws UnsupportedEncodingException {
		
		// Serialized only while a session key exists, which runSearch sets only when more pages
		// remain.
		return queryData != null && queryData.sessionKey != null ? queryData.saveToString() : null;
	}	

	/**
	 * Generates the request strings using the results display specification.
	 * @param sortProperty The sort by property
	 * @param sortDescending Whether to sort in descending or ascending order
	 * @param maxResult The result limit
	 * @param timeout The search timeout
	 * @return A map containing the search strings for different object types such as documents and folders.
	 * @throws Exception
	 */
	private Map<SearchTemplate.ObjectType, String> getQueries(final String sortProperty, final boolean sortDescending, final int maxResult, final int timeout) throws Exception {
		
		String query = null;
		
		List<P8SearchDefinition.SearchInFolder> folders = searchDefinition.getFolders();
		// Folders holding the THIS_TEAMSPACE_ID placeholder are rewritten in place to the runner's
		// teamspace id, so the change stays in the shared definition; without a teamspace id an
		// UnsupportedOperationException ends the search.
		if (folders != null) {
		
			for (P8SearchDefinition.SearchInFolder folder : folders) {
				
				if (folder.getId().equals(SearchTemplate.THIS_TEAMSPACE_ID)) {
					
					if (teamspaceId != null && teamspaceId.length() > 0) {
						
						folder.setId(teamspaceId);
					}
					else {
						
						throw new UnsupportedOperationException("search.exception.unsupportedTeamspaceSearch");
					}
				}
			}
		}
		
		// Repository capabilities add select columns below: record stores add RecordInformation,
		// and with the search add-on, IcnAutoRun and IcnShowInTree are added when StoredSearch, or
		// Document searched with subclasses, is among the subclasses.
		boolean isRecordRepository = connection.isRecordObjectStore();
		boolean isSearchAddOnInstalled = connection.isSearchAddOnInstalled();

		Map<SearchTemplate.ObjectType, String> queries = new HashMap<SearchTemplate.ObjectType, String>();
		
		// The common clause holds conditions shared by both object types; getWhereClause
		// substitutes its where clause wherever the COMMON_CLAUSE marker appears in a type clause.
		P8SearchDefinition.SearchClause commonClause = searchDefinition.getSearchClause(SearchTemplate.ObjectType.common);
		
		SearchTemplate.VersionOption versionSelection = searchDefinition.getVersionSelection();
		
		P8SearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(SearchTemplate.ObjectType.document);
		if (searchClause != null) {
			
			List<String> additionalPropertiesList = new ArrayList<String>(Arrays.asList(DOCUMENT_ADDITIONAL_SELECT_PROPS));
			if (isRecordRepository) {
				
				additionalPropertiesList.add("RecordInformation");
			}
			
			List<P8SearchDefinition.Subclass> subclasses = searchClause.getSubclasses();
			if (isSearchAddOnInstalled && subclasses != null) {
				
				for (P8SearchDefinition.Subclass subclass : subclasses) {
									
					// One matching subclass is enough; the break keeps the two columns from being
					// added more than once.
					if (subclass.getSymbolicName().equals("StoredSearch") || (subclass.getSymbolicName().equals("Document") && subclass.isSearchSubclasses())) {
						
						additionalPropertiesList.add("IcnAutoRun");
						additionalPropertiesList.add("IcnShowInTree");
						break;
					}
				}
			}
			
			query = getQuery(searchClause, commonClause, additionalPropertiesList, folders, versionSelection, sortProperty, sortDescending, maxResult, timeout);
			
			queries.put(SearchTemplate.ObjectType.document, query);
		}
		
		searchClause = searchDefinition.getSearchClause(SearchTemplate.ObjectType.folder);
		if (searchClause != null) {
			
			List<String> additionalProperties = new ArrayList<String>(Arrays.asList(FOLDER_ADDITIONAL_SELECT_PROPS));
			// Folders get no version selection; getQuery also adds version filters only for
			// document queries.
			query = getQuery(searchClause, commonClause, additionalProperties, folders, null, sortProperty, sortDescending, maxResult, timeout);		
			
			queries.put(SearchTemplate.ObjectType.folder, query);
		}
		
		// When both clauses exist both queries are returned, and runSearch stores each in its own
		// queryData field.
		return queries;

	}

	/**
	 * Assembles SELECT [TOP n] columns FROM [class] t [join ContentSearch c] WHERE folders AND
	 * (property, macro and content criteria) AND classes AND version ORDER BY ... OPTIONS
	 * (TIMELIMIT n). Each part is added only when non-empty, and a null search clause yields null.
	 */
	private String getQuery(
			final P8SearchDefinition.SearchClause searchClause, 
			final P8SearchDefinition.SearchClause commonClause, 
			final List<String> additionalSelectProps, 
			final List<P8SearchDefinition.SearchInFolder> folders, 
			final SearchTemplate.VersionOption versionSelection, 
			final String sortProperty, 
			final boolean sortDescending,
			final int maxResult, final int timeout) throws Exception {

		if (searchClause == null) {
			return null;
		}
		
		String query = null;
		StringBuilder buffer = new StringBuilder();
				
		// Built first because the Rank column may be appended to it once the content join is
		// known.
		String selectClause = getSelectClause(searchClause.getSelectProperties(), additionalSelectProps, sortProperty);
		
		// FROM starts as the bracketed name from the clause's getFrom() followed by alias t; a
		// join to ContentSearch may be appended later.
		String from = new StringBuilder().append("[").append(searchClause.getFrom().toString()).append("] ").append(PROPERTY_TABLE_ALIAS).toString();

		StringBuilder where = new StringBuilder();
		String folderClause = getFolderClause(folders);
		if (folderClause != null) {
			where.append(folderClause);
		}

		// Property conditions come first; the file type and user action macro conditions are then
		// ANDed onto them as a single string.
		String whereClause = getWhereClause(searchClause.getWhereClause(), commonClause == null ? null : commonClause.getWhereClause());
		
		String macroClause = getMacroClause();
		
		if (!macroClause.isEmpty()) {
			
			if (!whereClause.isEmpty()) {
				
				whereClause += " AND ";
			}
			
			whereClause += macroClause;
		}
		
		P8SearchDefinition.ContentCriteria contentCriteria = searchClause.getContentCriteria();
		String contentClause = getContentClause(contentCriteria);
		
		// Property and content criteria are wrapped together in one parenthesised group, so their
		// AND or OR does not mix with the folder, class or version conditions.
		if ((whereClause != null && whereClause.length() > 0) || (contentClause != null && contentClause.length() > 0)) {
			
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("(");
		
			if (whereClause != null && whereClause.length() > 0) {
				where.append("(").append(whereClause).append(")");
			}
			
			boolean contentClauseDefined = (contentClause != null && contentClause.length() > 0);
			
			// The join is added when the clause declares property content criteria or a content
			// string was produced; without a content string the join is forced inner.
			if (searchClause.isPropertyContentCriteriaDefined() || contentClauseDefined) {

				// if there is a content search term and the where is empty, force the join to be inner join.
				P8SearchDefinition.JoinType join = contentClauseDefined ? contentCriteria.getJoin() : P8SearchDefinition.JoinType.inner;
				
				// if there are both criteria, then join could be left outer or inner
				if (join != P8SearchDefinition.JoinType.inner && whereClause != null && whereClause.length() > 0) {
					// A non-inner join with property conditions becomes LEFT OUTER so that objects
					// without a ContentSearch row survive, which the OR written below needs for
					// property-only matches; every other case uses INNER with AND.
					join = P8SearchDefinition.JoinType.leftouter;
					from += " LEFT OUTER";
				}
				else {
					join = P8SearchDefinition.JoinType.inner;
					from += " INNER";
				}
				
				from += new StringBuilder().append(" JOIN ").append("ContentSearch").append(" ").append(CONTENT_TABLE_ALIAS).append(" on ")
					.append(PROPERTY_TABLE_ALIAS).append(".This = ").append(CONTENT_TABLE_ALIAS).append(".QueriedObject")
						.toString();
				
				// The connective between the property group and the content test follows the
				// chosen join: AND for inner, OR for left outer.
				if (whereClause != null && whereClause.length() > 0) {
					
					// described above
					if (join == P8SearchDefinition.JoinType.inner) {
						where.append(" AND ");
					}
					else {
						where.append(" OR ");
					}
				}
				
				// createContentClause quotes the content string and picks the dialect from the
				// criteria's cascade flag; passing null as scope makes it *.
				if (contentClauseDefined)
				{
					where.append(createContentClause(contentClause, contentCriteria.isCascade(), null));
				}
				
				// The Rank column exists only when ContentSearch is joined, so it is appended here
				// rather than in getSelectClause.
				if (sortProperty != null && sortProperty.equalsIgnoreCase("Rank")) {
					
					selectClause += ", " + CONTENT_TABLE_ALIAS + ".[" + "Rank" + "]";

				}
			}
			
			where.append(")");
		}

		// getClassClause returns null when all classes are searched and an empty string when every
		// subclass is unselected; both add nothing.
		String classClause = getClassClause(searchClause.getSubclasses());
		if (classClause != null && classClause.length() > 0) {
			
			if (where.length() > 0) {
				where.append(" AND ");
			}
			
			where.append(classClause);
		}
		
		// Version filtering applies to document queries only.
		if (searchClause.getFrom() == SearchTemplate.ObjectType.document) {
			String versionClause = getVersionClause(versionSelection);
			if (versionClause != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append(versionClause);
			}
		}
		
		// An explicit sort property yields a single ORDER BY column; only without one are the
		// select properties' sort levels used.
		String orderByClause = getOrderByClause(sortProperty, sortDescending);
		if (orderByClause == null) {
			// if no properties have a sort level value, default to using the select properties order by clause
			orderByClause = getOrderByClause(searchClause.getSelectProperties());
		}

		buffer.append("SELECT ");
		
		// A positive maxResult adds TOP n, e.g. SELECT TOP 500 t.[DocumentTitle] ...; zero or less
		// puts no limit in the query.
		if (maxResult > 0)
		{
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
		
		if (timeout > 0)
		{
			// A positive timeout appends the time limit option, e.g. OPTIONS (TIMELIMIT 60); zero
			// or less appends nothing.
			buffer.append(" OPTIONS (TIMELIMIT " + timeout + ")");
		}

		query = buffer.toString();

		return query;
	}
	
	/**
	 * Builds Contains(scope, 'text', 'dialect') with a leading space. Single quotes in the text
	 * are doubled, a null or empty scope becomes *, and cascade selects Lucene over K2VQL.
	 * Example: text it's, cascade true, scope DocumentTitle give Contains(DocumentTitle, 'it''s',
	 * 'Lucene').
	 */
	private String createContentClause(String contentClause, boolean cascade, String scope) {
		
		String dialect = cascade ? LUCENE : K2VQL;

		if (scope == null || scope.length() < 1) {
			scope = "*";
		}

		String literal = contentClause == null ? null : contentClause.replace("'", "''");

		return " Contains(" + scope + ", '" + literal + "', '" + dialect + "')";
	}

	/**
	 * Template columns come first in their own order, each as t.[Name]; additional properties
	 * follow unless already listed. Example: template column DocumentTitle with extras Id and
	 * DocumentTitle gives t.[DocumentTitle], t.[Id].
	 */
	private String getSelectClause(final List<P8SearchDefinition.SelectProperty> selectProps, 
			final List<String> additionalSelectProps, final String sortProperty) {
		
		StringBuilder buffer = new StringBuilder();
		
		List<String> selectNames = new ArrayList<String>();
		if (selectProps != null) {
			for (P8SearchDefinition.SelectProperty selectProp : selectProps) {
				selectNames.add(selectProp.getSymbolicName());
				
				String name = selectProp.getSymbolicName();
				
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append(name).append("]");
				
			}
		}
		
		if (additionalSelectProps != null) {
			for (String name : additionalSelectProps) {
			
				// With no template columns selectNames is empty, so every additional property is
				// written.
				if (selectProps == null || !selectNames.contains(name)) {
				
					if (buffer.length() > 0) {
						buffer.append(", ");
					}
					buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append(name).append("]");
				}
				
			}
		}

		return buffer.toString();
	}

	/**
	 * Maps two display pseudo-columns to real properties (!MimeTypeIcon to MimeType, !Name to
	 * DocumentTitle) and puts Rank on alias c. Example: Rank descending gives c.[Rank] DESC;
	 * DateCreated ascending gives t.[DateCreated] with no ASC keyword. A null or empty property
	 * gives null.
	 */
	private String getOrderByClause(final String sortProperty, final boolean descending) {
		
		if (sortProperty == null || sortProperty.length() == 0) {
			return null;
		}
		
		String p = sortProperty;

		if (p.equals("!MimeTypeIcon")) {
			p = "MimeType";
		}
		else if (p.equals("!Name")) {
			p = "DocumentTitle";
		}
			
		String orderBy = (p.equalsIgnoreCase("Rank") ? CONTENT_TABLE_ALIAS : PROPERTY_TABLE_ALIAS)
			+ ".[" + p
			+ (descending ? "] DESC" : "]");
						
		return orderBy;
	}

	/**
	 * Orders by select properties with a positive sort level, in the iteration order of
	 * getSortedProperties. Each gets ASC or DESC from its sort order and sort order none is
	 * skipped, so the result can be an empty string, which getQuery then leaves out.
	 */
	private String getOrderByClause(final List<P8SearchDefinition.SelectProperty> selectProps) {
		
		if (selectProps == null || selectProps.size() < 1) {
			return null;
		}
		
		Map<String, P8SearchDefinition.SelectProperty> sortProps = getSortedProperties(selectProps);
		if (sortProps == null || sortProps.size() < 1) {
			// nothing to sort by
			return null;
		}

		StringBuilder buffer = new StringBuilder();
		
		for (P8SearchDefinition.SelectProperty selectProp : sortProps.values()) {
			
			String name = selectProp.getSymbolicName();
			P8SearchDefinition.SortOrder so = selectProp.getSortOrder();
			
			if (so != P8SearchDefinition.SortOrder.none) {
								
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append(name).append("] ");
				
				if (so == P8SearchDefinition.SortOrder.ascending) {
					buffer.append("ASC");
				}
				else if (so == P8SearchDefinition.SortOrder.descending) {
					buffer.append("DESC");
				}
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Keys are sort levels converted to strings in a TreeMap, so iteration follows string order of
	 * the levels, and a later property with the same level replaces an earlier one. Levels of zero
	 * or less are left out; the map is empty, not null, when none qualifies.
	 */
	private Map<String, P8SearchDefinition.SelectProperty> getSortedProperties(final List<P8SearchDefinition.SelectProperty> selectProps) {
		
		if (selectProps == null || selectProps.size() < 1) {
			return null;
		}
		
		Map<String, P8SearchDefinition.SelectProperty> sortProps = new TreeMap<String, P8SearchDefinition.SelectProperty>();
		
		for (P8SearchDefinition.SelectProperty selectProp : selectProps) {
			
			int sl = selectProp.getSortLevel();
			
			if (sl > 0) {
				String sortLevel = String.valueOf(sl);
				sortProps.put(sortLevel, selectProp);
			}
		}
		
		return sortProps;
	}
	
	/**
	 * Joins folders with OR inside one pair of parentheses, each as InFolder or, with subfolders,
	 * InSubfolder. Example: folder A with subfolders and folder B give (t.This InSubfolder 'A' OR
	 * t.This InFolder 'B'). An empty or null list gives null.
	 */
	private String getFolderClause(final List<P8SearchDefinition.SearchInFolder> folders) {

		if (folders == null || folders.size() < 1) {
			return null;
		}

		StringBuilder buffer = new StringBuilder();

		for (P8SearchDefinition.SearchInFolder folder : folders) {
			
			String id = folder.getId();
			boolean subfolders = folder.isSearchSubfolders();
			
			if (buffer.length() > 0) {
				buffer.append(" OR ");
			}

			buffer.append(PROPERTY_TABLE_ALIAS).append(".This");
			if (subfolders)
				buffer.append(" InSubfolder ");
			else
				buffer.append(" InFolder ");
			buffer.append("'").append(id).append("'");
		}

		if (buffer.length() > 0) {
			buffer.insert(0, "(");
			buffer.append(")");
		}
		return buffer.toString();
	}
	
	/**
	 * Walks the clause tree depth first. A container joins its non-empty children with its join
	 * operator and adds parentheses only when two or more children contributed; the COMMON_CLAUSE
	 * marker is replaced by the common where clause; anything else is rendered as one condition. A
	 * null clause gives an empty string.
	 */
	private String getWhereClause(final P8SearchDefinition.Clause whereClause, final P8SearchDefinition.Clause commonWhereClause) throws ParseException, IOException {
		
		if (whereClause == null) {
			return "";
		}
		
		StringBuilder buffer = new StringBuilder();
		
		if (whereClause.isContainer()) {
		
			P8SearchDefinition.Container wcc = (P8SearchDefinition.Container)whereClause;
			
			String join = wcc.getJoin().toString();
			List<P8SearchDefinition.Clause> whereClauses = wcc.getClauses();
			boolean wrap = false;
			for (P8SearchDefinition.Clause wc : whereClauses) {
				
				String c = getWhereClause(wc, commonWhereClause);
				if (c != null && c.length() != 0) {
					
					if (buffer.length() > 0) {
						buffer.append(" ").append(join).append(" ");
						wrap = true;
					}
					buffer.append(c);
				}
			}
			
			if (wrap) {
				buffer.insert(0, "(");
				buffer.append(")");
			}
		}
		else if (whereClause == P8SearchDefinition.COMMON_CLAUSE) {
			
			// Passing null as the common clause means a marker inside the common clause expands to
			// an empty string instead of recursing again.
			buffer.append(getWhereClause(commonWhereClause, null));
		}
		else {
			P8SearchDefinition.WhereClauseCondition wcc = (P8SearchDefinition.WhereClauseCondition)whereClause;
			
			buffer.append(getWhereClauseCondition(wcc));
		}
		
		return buffer.toString();
	}
	
	/**
	 * Renders one condition as t.[Prop] op value. Empty values drop the condition except for IS
	 * NULL and IS NOT NULL; contains becomes a Contains() call; strings and object ids not
	 * starting with { are quoted with doubled single quotes; dates use whole-day ranges where
	 * getDateCondition supports the operator.
	 */
	private String getWhereClauseCondition(final P8SearchDefinition.WhereClauseCondition whereClauseCondition) throws ParseException, IOException {

		String value = whereClauseCondition.getLiteral();
		
		if (value == null) {
			value = "";
		}

		P8SearchDefinition.Operator operator = whereClauseCondition.getOperator();

		P8SearchDefinition.DataType dataType = whereClauseCondition.getPropDataType();

		if (operator != P8SearchDefinition.Operator.isnull && operator != P8SearchDefinition.Operator.isnotnull) {

			// An empty literal yields an empty string, which getWhereClause leaves out of its
			// parent container.
			if (value.length() == 0) {
				return "";
			}
			else if (operator == P8SearchDefinition.Operator.contains) {

				// A property contains condition becomes a one-criterion text search built by
				// createCascadeQuery and scoped to this property; the definition's cascade flag
				// chooses the dialect passed to createContentClause.
				SearchTemplate.TextSearchCriterion textCriterion = new SearchTemplate.TextSearchCriterion(value, P8SearchDefinition.GroupAction.none.toString(), 0);
				P8SearchDefinition.SearchClause searchClause = whereClauseCondition.getSearchClause();
				boolean cascade = searchClause.getSearchDefinition().isCascade();
				P8SearchDefinition.Clause contentClause = P8TextSearchUtil.createContentClause(textCriterion, cascade, searchClause, true);
				String contentQuery = createCascadeQuery(contentClause);

				return createContentClause(contentQuery, cascade, whereClauseCondition.getPropSymbolicName());
			}
			else {
				// Example: string O'Brien becomes 'O''Brien'. Object values starting with { stay
				// bare, and eq and neq later wrap any object value in Object().
				if (dataType == P8SearchDefinition.DataType.typestring) {
					value = "'" + value.replaceAll("'", "''") + "'";
				}
				else if (dataType == P8SearchDefinition.DataType.typeobject) {
					
					if (!value.startsWith("{")) {
						value = "'" + value.replace("'", "''") + "'";
					}
				}			
			}
		}
		
		// [[] is the syntax for a like condition value that starts with [ on database type 1
		int databaseType = whereClauseCondition.getDatabaseType();
		// Example: the quoted like value '[abc]%' becomes '[[]abc]%'. This runs after quoting, so
		// only bracket characters change.
		if (databaseType == 1 && (operator == P8SearchDefinition.Operator.like || operator == P8SearchDefinition.Operator.notlike)) {
			value = value.replaceAll("\\[", "[[]");
		}

		String condition = "";

		String name = PROPERTY_TABLE_ALIAS + ".[" + whereClauseCondition.getPropSymbolicName() + "]";

		// Dates first try the whole-day form from getDateCondition. Operators it does not handle,
		// such as gte, leave it empty, and the value is then reformatted as a UTC date string for
		// the plain comparison below.
		if (dataType == P8SearchDefinition.DataType.typedate && value.length() > 0) {

			condition = getDateCondition(name, value, operator);
			if (condition.isEmpty()) {
				
				Calendar cal = WCDateFormat.parseW3CDate(value, null);
				
				// format the date value as a UTC date
				value = WCDateFormat.getDateString(null, cal.getTimeInMillis(), WCDateFormat.UTC_DATE_FORMAT);
			}
		}

		if (condition.length() < 1) {

			// Reached only when no date range was produced. Values are inserted as prepared above;
			// in and inany put the value on the left, e.g. 'x' IN t.[Prop], and notin negates that
			// form.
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
					
					// Object-valued equality wraps the value in Object(), e.g. t.[P] =
					// Object('x'); neq negates that form instead of using <>.
					if (dataType == P8SearchDefinition.DataType.typeobject) {
						
						condition += name + " = Object(" + value + ")";
					}
					else {
						
						condition += name + " = " + value;
					}
					break;
					
				case neq:

					if (dataType == P8SearchDefinition.DataType.typeobject) {
						
						condition += "NOT (" + name + " = Object(" + value + "))";
					}
					else {
						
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

				// Any other operator gives an empty string, so getWhereClause drops the condition.
				default:
					break;
			}
		}
		
		return condition;
	}	
	
	/**
	 * Turns one date into a day range: the value is parsed and getDateRangeStrings returns two UTC
	 * strings, used as the day's lower bound and the next day's bound by the overload below.
	 */
	private String getDateCondition(final String propName, final String date, final P8SearchDefinition.Operator operator) throws ParseException {
		
		Calendar cal = WCDateFormat.parseW3CDate(date, null);
		String[] dates = WCDateFormat.getDateRangeStrings(null, cal.getTimeInMillis(), WCDateFormat.UTC_DATE_FORMAT);
		String currentDay = dates[0];
		String nextDay = dates[1];
				
		return getDateCondition(propName, currentDay, nextDay, operator);
	}
	
	/**
	 * Whole-day rules over the half-open range from begin to end: gt means on or after end, lt
	 * before begin, lte before end, eq inside the range and neq outside it. Example: eq on day D
	 * gives (p >= D AND p < D+1). Other operators, gte included, return an empty string.
	 */
	private String getDateCondition(final String propName, final String beginDate, final String endDate, final P8SearchDefinition.Operator operator) throws ParseException {
		
		String condition = "";
		
		switch (operator) {
		
			case gt:
								
				condition += propName + " >= " + endDate;
				break;
				
			case lt:
				
				condition += propName + " < " + beginDate;
				break;
				
			case lte:
				
				condition += propName + " < " + endDate;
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
				break;
		}
		
		return condition;
	}
	
	/**
	 * Package-visible. Joins the file type and user action macro conditions with AND; either may
	 * be empty, and the result is empty when both are.
	 */
	String getMacroClause() throws ParseException, ConfigurationException, MissingValueException {
		
		String clause = getFileTypeConditions();
		
		String actionClause = getUserActionConditions();
		
		// if they both have conditions...
		if (!clause.isEmpty() && !actionClause.isEmpty()) {
			
			clause += " AND ";
		}
		
		clause += actionClause;
		
		return clause;
	}
	
	private String getFileTypeConditions() throws ConfigurationException, MissingValueException {
		
		SearchTemplate.Macros macros = searchTemplate.getMacros();
		if (macros == null) {
			
			return "";
		}
		String[] fileTypes = macros.getFileTypes();

		if (fileTypes == null || fileTypes.length < 1) {

			return "";
		}
		
		Map<String, FileTypeConfig> fileTypeConfigMap = getFileTypeConfigMap();
		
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

			String mimeTypes[] = fileTypeConfig.getContentTypes();
			if (mimeTypes != null && mimeTypes.length > 0) {
				
				for (int i = 0; i < mimeTypes.length; i++) {
					
					if (mimeTypes[i] == null || mimeTypes[i].isEmpty()) {
						
						continue;
					}
					
					String type = mimeTypes[i].replaceAll("\\*", "%");
					String operator = type.indexOf("%") > -1 ? " LIKE " : " = ";
					
					if (buffer.length() > 0) {
						buffer.append(" OR ");
					}

					buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append("MimeType").append("]")
					.append(operator).append("'").append(type).append("'");
				}
			}
		}
		
		if (buffer.length() > 0) {
			buffer.insert(0, "(").append(")");
		}
		
		return buffer.toString();
	}

	/**
	 * For each user action with a configured macro, ANDs up to three parts: an OR of user tests on
	 * the configured user property, a date test on the configured date property, and IsReserved =
	 * true when the config asks. An action's group is parenthesised when parts were joined, and
	 * actions are ORed inside one outer pair of parentheses.
	 */
	@SuppressWarnings("unchecked")
	private String getUserActionConditions() throws ParseException, ConfigurationException, MissingValueException {

		SearchTemplate.Macros macros = searchTemplate.getMacros();
		
		if (macros == null) {
			
			return "";
		}
		
		SearchTemplate.UserAction[] userActions = macros.getUserActions();
		
		if (userActions == null || userActions.length < 1) {
			
			return "";
		}
		
		Map<String, UserActionMacroConfig> configMap = getMacroConfigMap(UserActionMacroConfig.class);
		if (configMap.isEmpty()) {
			
			return "";
		}

		StringBuilder totalBuffer = new StringBuilder();
		
		for (SearchTemplate.UserAction userAction : userActions) {

			String action = userAction.getAction();
			
			if (action == null || action.isEmpty()) {
				
				continue;
			}
			
			// Actions without a config entry, or whose config is empty, contribute nothing.
			UserActionMacroConfig config = (UserActionMacroConfig)configMap.get(action);
			if (config == null || config.isEmpty()) {
				
				continue;
			}
			
			StringBuilder buffer = new StringBuilder();
			
			String users[] = userAction.getUsers();
			if (users != null && users.length > 0) {

				String actionByProp = config.getUserProperty();

				for (String user : users) {

					if (user == null || user.isEmpty()) {
						
						continue;
					}

					// {ME} is replaced by the connection's user id, which is then quoted with
					// single quotes doubled like any other user.
					if (user.equals("{ME}")) {
						
						user = connection.getUserId();
					}

					if (buffer.length() > 0) {
						buffer.append(" OR ");
					}

					buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append(actionByProp).append("]")
					.append(" = ").append("'").append(user == null ? null : user.replace("'", "''")).append("'");
				}

				if (buffer.length() > 0) {
					buffer.insert(0, "(").append(")");
				}
			}
			
			boolean joined = false;
			
			String[] dates = userAction.getDates();
			if (dates != null && dates.length > 0) {

				String dateProp = PROPERTY_TABLE_ALIAS + ".[" + config.getDateProperty() + "]";

				String dateOp = userAction.getDateOperator();
				
				String dateCondition = "";
				
				// A missing date operator defaults to eq, meaning the whole day of the first date.
				P8SearchDefinition.Operator op = dateOp != null && !dateOp.isEmpty() ? P8SearchUtil.convertP8SearchTemplateOperator(dateOp) : P8SearchDefinition.Operator.eq;
				
				// between with two dates runs from the first date's UTC string to the next-day
				// bound of the second date, reusing the eq range form. Example: dates D1 and D2
				// give (p >= D1 AND p < D2+1 day).
				if (op == P8SearchDefinition.Operator.between && dates != null && dates.length > 1) {
					
					Calendar cal = WCDateFormat.parseW3CDate(dates[0], null);
					String beginDate = WCDateFormat.getDateString(null, cal.getTimeInMillis(), WCDateFormat.UTC_DATE_FORMAT);
					
					cal = WCDateFormat.parseW3CDate(dates[1], null);
					String endDate = WCDateFormat.getDateRangeStrings(null, cal.getTimeInMillis(), WCDateFormat.UTC_DATE_FORMAT)[1];
					
					dateCondition = getDateCondition(dateProp, beginDate, endDate, P8SearchDefinition.Operator.eq);
				}
				else {
					
					if (op == P8SearchDefinition.Operator.between) {
						// between only applies if there are two dates
						op = P8SearchDefinition.Operator.eq;
					}
					
					// Outside between only the first date is used; a null or empty first date adds
					// no date test.
					String date = dates != null && dates.length >= 1 ? dates[0] : null;
					dateCondition = date != null && !date.isEmpty() ? getDateCondition(dateProp, date, op) : "";				
				}
				
				if (!dateCondition.isEmpty()) {
					
					if (buffer.length() > 0) {
						joined = true;
						buffer.append(" AND ");
					}
					buffer.append(dateCondition);
				}
			}

			// Reservation-based macros add IsReserved = true, which appears even when the action
			// lists no users or dates.
			if (config.isReserved()) {

				if (buffer.length() > 0) {
					joined = true;
					buffer.append(" AND ");
				}
				buffer.append(PROPERTY_TABLE_ALIAS).append(".[").append("IsReserved").append("]")
				.append(" = true");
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
	 * Returns null when all classes are searched. Otherwise ORs IsOfClass(t, [Name]) for classes
	 * searched with subclasses and IsClass(t, [Name]) for the rest, skipping unselected ones.
	 * Example: (IsOfClass(t, [Invoice]) OR IsClass(t, [Memo])).
	 */
	private String getClassClause(final List<P8SearchDefinition.Subclass> classes) {

		if (P8SearchUtil.isSearchingAllClasses(classes)) {
			return null;
		}
		
		StringBuilder buffer = new StringBuilder();
		
		for (P8SearchDefinition.Subclass subclass : classes) {
			
			if (subclass.isUnselected()) {
				continue;
			}
			
			if (buffer.length() > 0) {
				buffer.append(" OR ");
			}
			
			buffer.append(subclass.isSearchSubclasses() ? "IsOfClass(" : "IsClass(").append(PROPERTY_TABLE_ALIAS).append(", [")
				.append(subclass.getSymbolicName()).append("])");
		}

		if (buffer.length() > 0) {
			buffer.insert(0, "(");
			buffer.append(")");
		}
		
		return buffer.toString();
	}
	
	/**
	 * currentversion filters on IsCurrentVersion and releasedversion on VersionStatus = 1; any
	 * other option, or null, adds no version filter.
	 */
	private String getVersionClause(final SearchTemplate.VersionOption versionSelection) {
		
		if (versionSelection == SearchTemplate.VersionOption.currentversion) {

			return PROPERTY_TABLE_ALIAS + ".IsCurrentVersion = true"; //$NON-NLS-1$
		}
		else if (versionSelection == SearchTemplate.VersionOption.releasedversion) {
			
			return PROPERTY_TABLE_ALIAS + ".VersionStatus = 1"; //$NON-NLS-1$
		}
		else {
			
			return null;
		}

	}	

	/**
	 * The criteria's cascade flag picks the builder: createCascadeQuery for cascade,
	 * createVerityQuery otherwise. Null criteria give null, so getQuery adds no content test or
	 * join from it.
	 */
	private String getContentClause(final P8SearchDefinition.ContentCriteria contentCriteria) throws IOException {
		
		if (contentCriteria == null) {
			
			return null;
		}
		
		if (contentCriteria.isCascade()) {
			
			String cascadeQuery = createCascadeQuery(contentCriteria.getContentClause());
			return cascadeQuery;
		}
		else {
			
			String verityQuery = createVerityQuery(contentCriteria.getContentClause(), contentCriteria.isShowRank());
			return verityQuery;
		}
	}
	
	/**
	 * Merges the template into searchDefinition in a fixed order: select properties, folders and
	 * classes, then property and text criteria, then version. A missing definition or clause for
	 * the template's object type is created first, since each later step looks the clause up by
	 * that type.
	 */
	private void convertToP8SearchDefinition() throws Exception {

		if (searchDefinition == null) {
			
			searchDefinition = new P8SearchDefinition();
		}
		
		final SearchTemplate.ObjectType objectType = searchTemplate.getObjectType();
		
		P8SearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(objectType);
		if (searchClause == null) {
			searchClause = new P8SearchDefinition.SearchClause(objectType.toString());
			searchDefinition.addSearchClause(searchClause);
		}
		
		// apply state and selection for each select property in search clause
		convertP8SearchTemplateSelectProperties();
		
		// apply search in folders
		convertP8SearchTemplateFolders();

		// apply class selections
		convertP8SearchTemplateClass();
		
		
		// the follow is used to keep track if the search clause will still be API compatible after the search template is converted
		
		boolean wasIcnMatchAll = P8SearchUtil.isIcnMatchAllSearchClause(searchClause);
		
		// Item ids of the where conditions and content items present before criteria are applied,
		// for the compatibility check after conversion.
		Set<String> propItemIds = searchClause.retrieveWhereClauseConditions().keySet();
		
		Set<String> textItemIds = searchClause.retrieveContentClauseItems().keySet();
		
		
		// add any selections from the search template to the search definition
		convertP8SearchTemplateSearchCriteria();
		
		convertP8SearchTemplateTextSearchCriteria();
		// also copy the text-search-type
		searchDefinition.setTextSearchType(searchTemplate.getTextSearchType());

		
		// now compare the search clause condition state after the conversion is done.
		checkIfSearchClauseIsApiCompatible(searchClause, wasIcnMatchAll, propItemIds, textItemIds);
		

		// apply version selection
		SearchTemplate.VersionOption versionOption = searchTemplate.getVersionOption();
		if (versionOption != null) {
			searchDefinition.setVersionSelection(versionOption.toString());
		}
	}

	/**
	 * Marks the definition API incompatible when a definition for which isIcnGenerated is true
	 * changed its match-all state, or when conditions or content items after conversion no longer
	 * line up with the ids captured before. Once incompatible it stays so.
	 */
	private void checkIfSearchClauseIsApiCompatible(P8SearchDefinition.SearchClause searchClause, boolean wasIcnMatchAll, Set<String> propItemIds, Set<String> textItemIds) {
		
		P8SearchDefinition sd = searchClause.getSearchDefinition();
		
		if (sd.isApiIncompatible()) {
			// never set the compatibility back to compatible.
			return;
		}
		
		boolean incompatible = searchDefinition.isIcnGenerated() && P8SearchUtil.isIcnMatchAllSearchClause(searchClause) != wasIcnMatchAll;
		
		if (!incompatible) {
			
			incompatible = !isSearchClauseCompatible(searchClause.retrieveWhereClauseConditions().values(), propItemIds);
		}
		
		if (!incompatible) {
			
			incompatible = !isSearchClauseCompatible(searchClause.retrieveContentClauseItems().values(), textItemIds);
		}
		
		sd.setApiIncompatible(incompatible);
	}
	
	/**
	 * Method isSearchClauseCompatible.
	 * A search clause is API compatible if it has as many conditions as item ids and every condition has a non-empty item id from the given set.
	 * @param conditions
	 * @param itemIds
	 * @return boolean
	 */
	private boolean isSearchClauseCompatible(Collection<P8SearchDefinition.ClauseItem> conditions, Set<String> itemIds) {
		
		// Example: ids {a, b} with conditions a and c fail on c, and three conditions against two
		// ids fail on count alone. Two conditions both with id a against {a, b} pass, since only
		// count and membership are checked; two empty collections are compatible.
		boolean compatible = true;
		
		if (conditions.size() == itemIds.size()) {
			
			for (P8SearchDefinition.ClauseItem item : conditions) {
				
				String itemId = item.getItemId();
				if (itemId == null || itemId.isEmpty() || itemIds.contains(itemId) == false) {
					
					// the condition has to have an item id and it must be an item id in the existing set.
					compatible = false;
					break;
				}
			}
		}
		else {
			compatible = false;
		}
		
		return compatible;
	}

	/**
	 * True when at least one entry is non-null and non-empty; null or all-blank arrays count as
	 * unset, which sends a criterion down the single-value path in
	 * convertP8SearchTemplateSearchCriteria.
	 */
	private boolean isAnyValueSet(String[] values) {
		
		if (values == null) {
			return false;
		}
		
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
	 * With display columns the select list is replaced by one property per column, all sharing the
	 * display's direction. Without columns, a generated definition selects the name property
	 * (DocumentTitle or FolderName) sorted ascending plus each criterion's property, while a
	 * stored definition only gains a missing name property.
	 */
	private void convertP8SearchTemplateSelectProperties() {
		
		SearchTemplate.ObjectType objectType = searchTemplate.getObjectType();
		
		P8SearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(objectType);
		
		SearchTemplate.ResultsDisplay display = searchTemplate.getResultsDisplay();
		
		String[] columns = display != null ? display.getColumns() : null;
		if (columns != null && columns.length > 0) {

			String sortBy = display.getSortByProperty();
			boolean asc = display.getSortAscending();

			List<P8SearchDefinition.SelectProperty> selectProps = new ArrayList<P8SearchDefinition.SelectProperty>();

			for (int i = 0; i < columns.length; i++) {

				// Example: columns DocumentTitle and DateCreated with sortBy DateCreated give
				// levels 0 and 1; properties already in the clause are reused, so their item ids
				// survive.
				P8SearchDefinition.SelectProperty prop = applySelectProperty(searchClause, columns[i], 
						(columns[i].equals(sortBy)) ? 1 : 0,
						asc ? P8SearchDefinition.SortOrder.ascending : P8SearchDefinition.SortOrder.descending, null, objectType);
				selectProps.add(prop);
			}

			searchClause.setSelectProperties(selectProps);
		}
		else {
			
			// assign a sort asc sort on the name
			String namePropName = objectType == SearchTemplate.ObjectType.document ? "DocumentTitle" : "FolderName";

			if (searchDefinition.isIcnGenerated()) {

				List<P8SearchDefinition.SelectProperty> selectProps = new ArrayList<P8SearchDefinition.SelectProperty>();

				// ensure the name property is selected
				selectProps.add(applySelectProperty(searchClause, namePropName, 1, P8SearchDefinition.SortOrder.ascending, null, objectType));

				// add the rest of the properties defined in the search template
				List<SearchCriteria> searchCriteria = searchTemplate.getSearchCriteria();
				for (SearchCriteria criteriaEntry : searchCriteria) {

					SearchCriterion criterion = (SearchCriterion) criteriaEntry;

					// Skipping the name criterion keeps the name column from being selected twice.
					if (criterion.getName().equalsIgnoreCase(namePropName)) {
						continue;
					}

					selectProps.add(applySelectProperty(searchClause, criterion.getName(), 0, null, criterion.getDisplayName(), objectType));
				}

				searchClause.setSelectProperties(selectProps);
			}
			else {
				
				List<P8SearchDefinition.SelectProperty> selectProps = searchClause.getSelectProperties();

				// An existing name property is left as it is, keeping its sort settings.
				P8SearchDefinition.SelectProperty nameProp = (P8SearchDefinition.SelectProperty)searchClause.getSelectProperty(namePropName);
				if (nameProp == null) {
					
					nameProp = new P8SearchDefinition.SelectProperty(namePropName, null, objectType, 0, null, null);

					// Sort level 1 is given only when no existing property has a positive level,
					// so a stored sort order is not overridden.
					Map<String, P8SearchDefinition.SelectProperty> sortProps = getSortedProperties(selectProps);
					if (sortProps == null || sortProps.size() < 1) {
					
						nameProp.setSortLevel(1);
						nameProp.setSortOrder(P8SearchDefinition.SortOrder.ascending);
					}
					selectProps.add(nameProp);
				}
			}
		}
	}
	
	/**
	 * Reuses a property already in the clause, overwriting only its sort level and order so its
	 * item id and name stay; otherwise creates one with a random UUID item id. propName is used
	 * only for new properties.
	 */
	private P8SearchDefinition.SelectProperty applySelectProperty(
			P8SearchDefinition.SearchClause searchClause,
			String propSymbolicName,
			int sortLevel, P8SearchDefinition.SortOrder sortOrder, String propName, SearchTemplate.ObjectType objectType) {
		
		P8SearchDefinition.SelectProperty prop = searchClause.getSelectProperty(propSymbolicName);
		
		if (prop == null) {
			
			// create new property
			prop = new P8SearchDefinition.SelectProperty(propSymbolicName, propName, objectType, sortLevel, sortOrder, null);
			
			// generate a random item id for the property
			prop.setItemId(UUID.randomUUID().toString());
		}
		else {
			
			// apply state to the existing property
			prop.setSortLevel(sortLevel);
			prop.setSortOrder(sortOrder);
		}
		
		return prop;
	}
	
	/**
	 * Replaces the definition's folders whenever the template lists any, even an empty list; a
	 * null list keeps the definition's folders. Template item ids are carried over.
	 */
	private void convertP8SearchTemplateFolders() {

		List<SearchTemplate.SearchFolder> folders = searchTemplate.getFolders();
		if (folders == null) {
			return;
		}
		
		List<P8SearchDefinition.SearchInFolder> searchInFolders = new ArrayList<P8SearchDefinition.SearchInFolder>();

		for (SearchTemplate.SearchFolder folder : folders) {
			
			P8SearchDefinition.SearchInFolder searchInFolder = new P8SearchDefinition.SearchInFolder(folder.getId(), folder.getPathName(), 
					folder.isSearchSubfolders(), folder.getView(), folder.getObjectStoreId());
			
			searchInFolder.setItemId(folder.getItemId());
			searchInFolders.add(searchInFolder);
		}
		
		searchDefinition.setFolders(searchInFolders);
	}

	/**
	 * Every existing subclass is first marked unselected, then each template class is reselected
	 * or added through applySubclass. When isSearchingAllClasses is true they all stay unselected
	 * and no template class is applied.
	 */
	private void convertP8SearchTemplateClass() {

		SearchTemplate.ObjectType objectType = searchTemplate.getObjectType();
		
		P8SearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(objectType);
		
		List<P8SearchDefinition.Subclass> subclasses = searchClause.getSubclasses();
		
		for (P8SearchDefinition.Subclass sc : subclasses) {
		
			sc.setUnselected(true);
		}

		List<SearchTemplate.SearchClass> classes = searchTemplate.getClasses();
	
		if (isSearchingAllClasses()) {
			return;
		}
		
		for (SearchTemplate.SearchClass searchClass : classes) {		
			
			applySubclass(searchClass, searchClause);
		}
	}
	
	/**
	 * All classes are searched when the template lists no classes, or exactly one that is the root
	 * Document or Folder class of its object type with subclasses included. Example: Document with
	 * subclasses gives true; Document without subclasses gives false.
	 */
	private boolean isSearchingAllClasses() {
		
		boolean searchingAll = false;
		
		List<SearchTemplate.SearchClass> classes = searchTemplate.getClasses();
		if (classes == null || classes.size() < 1) {
			
			searchingAll = true;
		}
		else if (classes.size() == 1) {
			
			SearchTemplate.SearchClass subclass = (SearchTemplate.SearchClass)classes.get(0);
			String classSymName = subclass.getName();
			SearchTemplate.ObjectType objectType = subclass.getObjectType();

			boolean rootClass = 
					(objectType == SearchTemplate.ObjectType.document && classSymName.equals("Document")) || 
					(objectType == SearchTemplate.ObjectType.folder && classSymName.equals("Folder"));

			if (rootClass && subclass.isSearchSubclasses()) {
				searchingAll = true;
			}
		}

		return searchingAll;
	}	
	
	/**
	 * Matches by item id. A template class with no item id gets a random one for the lookup, so a
	 * new subclass is added for it, built with the template's own item id rather than the
	 * generated one. A match only has its subclasses flag and selection updated.
	 */
	private void applySubclass(SearchTemplate.SearchClass searchClass, P8SearchDefinition.SearchClause searchClause) {
		
		String itemId = searchClass.getItemId();
		
		if (itemId == null || itemId.isEmpty()) {
			itemId = UUID.randomUUID().toString();
		}
		
		P8SearchDefinition.Subclass subclass = searchClause.getSubclass(itemId);
		if (subclass == null) {
			subclass = new P8SearchDefinition.Subclass(searchClass.getName(), searchClass.getDisplayName(), searchClass.getObjectType(), searchClass.getEditProperty(), searchClass.getItemId(), searchClass.isSearchSubclasses());
			searchClause.addSubclass(subclass);
		}
		else {
			subclass.setSearchSubclasses(searchClass.isSearchSubclasses());
			subclass.setUnselected(false);
		}

	}
	
	/**
	 * Turns each property criterion into where conditions. A criterion with a value and a smart
	 * operator expands into a container of simple conditions; any other becomes one condition per
	 * comma-separated item id. For a generated definition the collected conditions then become the
	 * where clause; otherwise existing conditions were updated in place through their item ids.
	 */
	private void convertP8SearchTemplateSearchCriteria() throws Exception {

		SearchTemplate.ObjectType objectType = searchTemplate.getObjectType();
		
		P8SearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(objectType);
		
		List<P8SearchDefinition.Clause> conditions = new ArrayList<P8SearchDefinition.Clause>();
		
		P8SearchDefinition.WhereClauseCondition condition = null;
		
		List<SearchCriterion> searchCriteria = searchTemplate.getPropertySearchCriteria();
	
		for (Iterator iterator = searchCriteria.iterator(); iterator.hasNext();) {

			SearchCriteria criteriaEntry = (SearchCriterion) iterator.next();
			
			SearchCriterion criterion = (SearchCriterion)criteriaEntry;
			
			// Edit state precedence: hidden over read-only over required, else editable.
			SearchTemplate.SearchEditProperty view = criterion.isHidden() ? 
					SearchTemplate.SearchEditProperty.hidden :
					(criterion.isReadOnly() ? SearchTemplate.SearchEditProperty.readonly : (criterion.isRequired() ? 
							SearchTemplate.SearchEditProperty.required : SearchTemplate.SearchEditProperty.editable));

			String[] values = criterion.getValues();
			
			boolean valueSet = isAnyValueSet(values);
			
			String criterionOperator = criterion.getOperator();
			
			P8SearchDefinition.Operator operator = P8SearchUtil.convertP8SearchTemplateOperator(criterionOperator);
			
			P8SearchDefinition.DataType dataType = P8SearchUtil.convertP8SearchTemplateDataType(criterion.getDataType());
						
			// One criterion may stand for several existing conditions, listed as comma-separated
			// item ids, e.g. a,b gives two ids.
			String[] itemIds = criterion.getItemId().split(",");
			
			if (valueSet && isSmartOperator(operator)) {
				
				String name = criterion.getName();
				
				String displayName = criterion.getDisplayName();
				
				P8SearchDefinition.Container container;
				if (operator == P8SearchDefinition.Operator.between || operator == P8SearchDefinition.Operator.notbetween) {
					container = explodeBetweenCondition(searchClause, name, displayName, dataType, operator, values, view);
				}
				else {
					container = explodeIncludeCondition(searchClause, name, displayName, dataType, operator, values, view, criterion.getCardinality());
				}
				
				// A container with no children is not collected.
				if (container.getClauses().size() > 0) {
					
					conditions.add(container);
				}
				
				// For a stored definition, the condition named by the first item id is replaced by
				// the expanded container.
				if (!searchDefinition.isIcnGenerated()) {
					
					// replace the original condition with the generated equivalent conditions
					applySmartOperatorConditions(itemIds[0], container, searchClause);
				}
			}
			else {
				
				String value = values != null && values.length >= 1 ? values[0] : null;
				// Like-type operators get their value converted by P8SearchUtil.convertLikeValue;
				// startswith and endswith are then stored as like, while notlike stays notlike.
				if (operator == P8SearchDefinition.Operator.like || operator == P8SearchDefinition.Operator.notlike || 
						operator == P8SearchDefinition.Operator.startswith || operator == P8SearchDefinition.Operator.endswith) {
					value = P8SearchUtil.convertLikeValue(value, operator);
					
					if (operator != P8SearchDefinition.Operator.notlike) {
					
						operator = P8SearchDefinition.Operator.like;
					}
				}
				
				// Example: item ids a,b with value x set a's literal to x and b's to null, which
				// getWhereClauseCondition later drops unless the operator is a null test.
				for (int i = 0; i < itemIds.length; i++) {
					
					condition = applyWhereClauseCondition(searchClause, itemIds[i], operator, value, criterion.getName(), criterion.getDisplayName(), dataType, view, null);
					
					// after the first set of values are applied, set the subsequent values to null
					value = null;
					
					conditions.add(condition);
				}
			}
		}
		
		// Only a generated definition has its where clause rebuilt here: no conditions clear it,
		// one stands alone, and more are wrapped in a container joined by AND or OR per the
		// template.
		if (searchDefinition.isIcnGenerated()) {

			if (conditions.size() > 1) {
				
				P8SearchDefinition.Container container = new P8SearchDefinition.Container(searchTemplate.isAndSearch() ? P8SearchDefinition.Operator.and : P8SearchDefinition.Operator.or);
				container.setClauses(conditions);
				
				container.setSearchClause(searchClause);
				searchClause.setWhereClause(container);
				
			}
			else if (conditions.size() == 1) {
				
				searchClause.setWhereClause(conditions.get(0));
			}
			else {
				
				searchClause.setWhereClause(null);
			}
		}
	}	
	
	private boolean isSmartOperator(P8SearchDefinition.Operator operator) {
		
		// for all the operators that should include multiple conditions, return true
		return operator == P8SearchDefinition.Operator.between ||
				operator == P8SearchDefinition.Operator.notbetween ||
				operator == P8SearchDefinition.Operator.in ||
				operator == P8SearchDefinition.Operator.notin ||
				operator == P8SearchDefinition.Operator.inany;
	}
	
	/**
	 * Finds the condition the criterion pointed at. At top level the container becomes the
	 * clause's where clause; inside an include or range container, that container's children are
	 * swapped for the new ones; otherwise the condition is replaced within its parent.
	 */
	private void applySmartOperatorConditions(String itemId, P8SearchDefinition.Container container, P8SearchDefinition.SearchClause searchClause) {
	
		P8SearchDefinition.WhereClauseCondition condition = searchClause.getWhereClauseCondition(itemId);
		
		P8SearchDefinition.Container originalContainer = condition.getContainer();
		
		if (originalContainer == null) {
			
			// its the only one, replace at the searchClause
			P8SearchDefinition.SearchClause clause = condition.getSearchClause();
			clause.setWhereClause(container);
		}
		else {
			
			if (originalContainer.isInclude() || originalContainer.isRange()) {
				
				// already exploded, erase all and add again
				originalContainer.setClauses(container.getClauses());
			}
			else {
				
				// replace at the clause within the original container
				originalContainer.replaceClause(condition, container);
			}
		}
	}	
	
	/**
	 * Looks the condition up by item id; the explode methods pass null. When none is found a new
	 * condition is created, linked to the clause and added to the container if one is given. An
	 * existing condition only gets a new operator and literal, keeping its property, data type and
	 * edit state.
	 */
	private P8SearchDefinition.WhereClauseCondition applyWhereClauseCondition(P8SearchDefinition.SearchClause searchClause,
			String itemId, P8SearchDefinition.Operator operator, String value, 
			String propSymbolicName, String propName, P8SearchDefinition.DataType propDataType, SearchTemplate.SearchEditProperty editProperty, P8SearchDefinition.Container container) {
		
		P8SearchDefinition.WhereClauseCondition condition = searchClause.getWhereClauseCondition(itemId);
		if (condition == null) {
			
			condition = new P8SearchDefinition.WhereClauseCondition(operator, propSymbolicName, propName, 
					searchClause.getFrom(), propDataType, false, null, false, editProperty, value);
			
			condition.setSearchClause(searchClause);
			condition.setItemId(itemId);
			
			if (container != null) {
				
				container.addClause(condition);
			}
		}
		else {

			condition.setOperator(operator);
			condition.setLiteral(value);
		}
		
		return condition;
	}
	
	/**
	 * Container join is OR for inany and AND for in and notin; each value becomes its own
	 * condition. For single-cardinality properties the operator becomes eq, or neq for notin.
	 * Example: inany with A and B on a single-valued string property gives (p = 'A' OR p = 'B').
	 */
	private P8SearchDefinition.Container explodeIncludeCondition(final P8SearchDefinition.SearchClause searchClause, String name, String displayName, P8SearchDefinition.DataType dataType, P8SearchDefinition.Operator operator, String[] values, SearchTemplate.SearchEditProperty view, String cardinality) throws Exception {

		P8SearchDefinition.Container container = new P8SearchDefinition.Container(operator == P8SearchDefinition.Operator.inany ? P8SearchDefinition.Operator.or : P8SearchDefinition.Operator.and);
		
		container.setSearchClause(searchClause);
		
		if (cardinality.equals("SINGLE")) {
			// the cardinality is single, meaning only one value is held by the property
			// so, use equality conditions instead of include conditions
			operator = (operator == P8SearchDefinition.Operator.notin) ? P8SearchDefinition.Operator.neq : P8SearchDefinition.Operator.eq;
		}
		
		
		if (values != null) {
			for (int i = 0; i < values.length; i++) {

				String value = values[i];
				
				applyWhereClauseCondition(searchClause, null, operator, value, name, displayName, dataType, view, container);

			}
		}
		
		return container;
	}	
	
	/**
	 * between yields an AND of >= first and <= second; notbetween yields an OR of < first and >
	 * second. Blank ends are left out, so between with only a first value is just >= first.
	 */
	private P8SearchDefinition.Container explodeBetweenCondition(final P8SearchDefinition.SearchClause searchClause, String name, String displayName, P8SearchDefinition.DataType dataType, P8SearchDefinition.Operator operator, String[] values, SearchTemplate.SearchEditProperty view) throws Exception {

		boolean between = operator == P8SearchDefinition.Operator.between;
		
		P8SearchDefinition.Container container = new P8SearchDefinition.Container(between ? P8SearchDefinition.Operator.and.toString() : P8SearchDefinition.Operator.or.toString());
		
		if (values != null && values.length > 0) {
			
			container.setSearchClause(searchClause);
			
			if (values[0] != null && !values[0].isEmpty()) {

				String value = values[0];
				
				applyWhereClauseCondition(searchClause, null, between ? P8SearchDefinition.Operator.gte : P8SearchDefinition.Operator.lt, value, name, displayName, dataType, view, container);
			}
			
			if (values.length > 1 && values[1] != null && !values[1].isEmpty()) {
				
				String value = values[1];				
				
				applyWhereClauseCondition(searchClause, null, between ? P8SearchDefinition.Operator.lte : P8SearchDefinition.Operator.gt, value, name, displayName, dataType, view, container);
			}
		}
			
		return container;
	}	
	
	/**
	 * For a generated definition, builds new content criteria from the first free-text criterion
	 * and the property text criteria, ANDed when both exist, with an inner join, rank shown when
	 * sorting by Rank, and text type cascade or verity from the template. For a stored definition,
	 * each text criterion replaces the content item with its item id.
	 */
	private void convertP8SearchTemplateTextSearchCriteria() throws Exception {
				
		P8SearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(searchTemplate.getObjectType());
		
		List<SearchTemplate.TextSearchCriterion> textSearchCriteria = searchTemplate.getTextSearchCriteria();
		
		String sortProperty = searchTemplate.getResultsDisplay() != null ? searchTemplate.getResultsDisplay().getSortByProperty() : null;
		
		boolean sortByRank = sortProperty != null && sortProperty.equalsIgnoreCase("Rank");
		
		if (searchDefinition.isIcnGenerated()) {
			
			List<SearchCriterion> propTextCriteria = searchTemplate.getPropertyTextSearchCriteria();
			
			// Nothing changes when neither free-text nor property text criteria exist, so any
			// earlier content criteria stay in place.
			if ((textSearchCriteria == null || textSearchCriteria.size() < 1) && (propTextCriteria == null || propTextCriteria.size() < 1)) {
				
				// no text search criteria
				return;
			}
			
			boolean cascade = searchTemplate.isCascade();
			
			P8SearchDefinition.Clause contentClause = null;
			P8SearchDefinition.Clause propContentClause = null;
			
			if (textSearchCriteria != null && textSearchCriteria.size() > 0) {
		
				// Only the first free-text criterion is used in the generated case.
				SearchTemplate.TextSearchCriterion criterion = (SearchTemplate.TextSearchCriterion)textSearchCriteria.get(0);
				contentClause = P8TextSearchUtil.createContentClause(criterion, cascade, searchClause, true);
			}
			
			if (propTextCriteria != null && propTextCriteria.size() > 0) {
					
				propContentClause = P8TextSearchUtil.createContentClause(propTextCriteria, cascade, searchClause, true);
			}
			
			if ((contentClause != null) || (propContentClause != null)) {
		
				P8SearchDefinition.Clause clause;
				
				if (contentClause != null && propContentClause != null) {
					
					P8SearchDefinition.Container container = new P8SearchDefinition.Container(P8SearchDefinition.Operator.and);
					container.setSearchClause(searchClause);
					
					container.addClause(contentClause);
					container.addClause(propContentClause);
					clause = container;
				}
				else {
					
					clause = contentClause != null ? contentClause : propContentClause;
				}				

				P8SearchDefinition.ContentCriteria contentCriteria = new P8SearchDefinition.ContentCriteria();

				contentCriteria.setContentClause(clause);
				contentCriteria.setJoin(P8SearchDefinition.JoinType.inner);
				contentCriteria.setShowRank(sortByRank);
				contentCriteria.setTextSearchType(cascade ? SearchTemplate.TextSearchType.cascade : SearchTemplate.TextSearchType.verity);
				contentCriteria.setSearchClause(searchClause);
				
				searchClause.setContentCriteria(contentCriteria);
			}
		}
		else {
			
			if (textSearchCriteria == null || textSearchCriteria.size() < 1) {
				
				// no text search criteria
				return;
			}
			
			// The stored definition's existing content criteria are reused; only the rank flag is
			// updated, and each new clause uses its cascade flag.
			P8SearchDefinition.ContentCriteria definedCriteria = searchClause.getContentCriteria();
			definedCriteria.setShowRank(sortByRank);
			
			P8SearchDefinition.ContentClauseItem oldClause;
			P8SearchDefinition.Clause newClause;
			P8SearchDefinition.Container container;
			
			for (SearchTemplate.TextSearchCriterion criterion : textSearchCriteria) {
				
				String itemId = criterion.getItemId();
				
				oldClause = searchClause.getContentClauseItem(itemId);
				
				newClause = P8TextSearchUtil.createContentClause(criterion, definedCriteria.isCascade(), searchClause, true);
				
				// A content item at top level replaces the whole content clause; otherwise it is
				// swapped within its parent container.
				container = oldClause.getContainer();
				if (container == null) {
					
					definedCriteria.setContentClause(newClause);
				}
				else {
					
					container.replaceClause(oldClause, newClause);
				}
			}
		}
	}
	
	/**
	 * Builds the cascade form of a text query. A container joins non-empty child queries with AND
	 * or OR and adds parentheses for two or more. An item joins its terms per group action, quotes
	 * phrases, prefixes prohibited terms with -, wraps proximity text in quotes with ~range, and
	 * prefixes fielded items with the property name and a colon.
	 */
	private String createCascadeQuery(P8SearchDefinition.Clause cascadeClause) throws IOException {

		if (cascadeClause == null) {
			return null;
		}

		StringBuilder textQuery = new StringBuilder();

		if (cascadeClause.isContainer()) {

			P8SearchDefinition.Container container = (P8SearchDefinition.Container)cascadeClause;

			List<P8SearchDefinition.Clause> clauses  = container.getClauses();

			List<String> queries = new ArrayList<String>();

			for (P8SearchDefinition.Clause clause : clauses) {

				String query = createCascadeQuery(clause);
				if (query != null && query.length() != 0) {
					queries.add(query);
				}
			}

			P8SearchDefinition.Operator operator = container.getJoin();
			// A null join counts as OR.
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

		}
		else {

			P8SearchDefinition.ContentClauseItem item = (P8SearchDefinition.ContentClauseItem)cascadeClause;

			List<P8SearchDefinition.ContentTerm> terms = item.getContentTerms();

			if (terms == null || terms.size() < 1) {
				return null;
			}

			String propName = item.getPropertySymbolicName();

			boolean fielded = propName != null && propName.length() > 0;

			P8SearchDefinition.RequiredState required = item.getRequiredState();

			P8SearchDefinition.GroupAction groupAction = item.getGroupAction();

			for (P8SearchDefinition.ContentTerm term : terms) {

				if (textQuery.length() > 0) {

					textQuery.append(" ");

					textQuery.append(groupAction == P8SearchDefinition.GroupAction.all ? "AND " : "OR ");
				}

				String value = term.getValue();

				if (value == null || value.isEmpty()) {

					continue;
				}

				// Outside proximity mode phrases are quoted here, with inner quotes
				// backslash-escaped; in proximity mode the whole text is quoted below instead.
				if (term.isPhrase() && !item.isSearchModifierProximity()) {

					value = value.replace("\"", "\\\"");

					value = "\"" + value + "\"";
				}

				if (required == P8SearchDefinition.RequiredState.prohibited) {

					// Example: the prohibited term draft gives -draft, or (-draft) when the item
					// names a property.
					value = fielded ? "(-" + value + ")" : "-" + value;
				}

				textQuery.append(value);
			}

			if (textQuery.length() > 0) {

				// we always include the phrase marks if in proximity mode
				if (item.isSearchModifierProximity()) {

					// A range below 1 falls back to 1024. Quotes not already preceded by a
					// backslash are escaped before the whole text is quoted. Example: terms alpha
					// and beta with group all and range 5 give "alpha AND beta"~5.
					int range = item.getSearchModifierRange();
					if (range < 1) {
						range = 1024;
					}

					for (int i = 0; i < textQuery.length(); i++) {
						if (textQuery.charAt(i) == '"') {
							if (i == 0 || textQuery.charAt(i - 1) != '\\') {
								textQuery.insert(i, "\\");
							}
						}
					}
					textQuery.insert(0, "\"").append("\"").append('~').append(range);

				}
				else if (terms.size() > 1 && textQuery.length() > 0) {

					// Multi-term items outside proximity mode are parenthesised, e.g. (alpha OR
					// beta); with property DocumentTitle this becomes DocumentTitle:(alpha OR
					// beta).
					textQuery.insert(0, "(");
					textQuery.append(")");
				}
				if (fielded) {
					textQuery.insert(0, propName + ":");
				}
			}
		}

		return textQuery.toString();
	}
	
	/**
	 * Builds the angle-bracket operator form. A container joins non-empty child queries with
	 * commas inside its join operator in angle brackets and parentheses. An item is dispatched on
	 * group action: in to a zone clause, vql to its raw text, anything else to the generic clause.
	 * Null input gives an empty string.
	 */
	private String createVerityQuery(P8SearchDefinition.Clause verityClause, boolean showRank) {

		StringBuilder buffer = new StringBuilder();
		
		if (verityClause != null) {
			
			if (verityClause.isContainer()) {
				
				P8SearchDefinition.Container verityContainer = (P8SearchDefinition.Container)verityClause;
				List<P8SearchDefinition.Clause> verityClauses = verityContainer.getClauses();
				for (P8SearchDefinition.Clause vc : verityClauses) {
					
					String clause = createVerityQuery(vc, showRank);
					if (clause != null && clause.length() != 0) {
						
						if (buffer.length() > 0) {
							buffer.append(", ");
						}
						buffer.append(clause);
					}
				}

				if (buffer.length() > 0) {
					buffer.insert(0, "<" + verityContainer.getJoin() + "> (");
					buffer.append(")");
				}				
			}
			else {
				
				String clause;
				
				P8SearchDefinition.GroupAction groupAction = ((P8SearchDefinition.ContentClauseItem)verityClause).getGroupAction();

				if (groupAction == P8SearchDefinition.GroupAction.in) {

					clause = createVerityInItemClause((P8SearchDefinition.VerityClauseInItem)verityClause, showRank);
				}
				else if (groupAction == P8SearchDefinition.GroupAction.vql) {

					clause = createVerityVQLItemClause((P8SearchDefinition.VerityClauseVQLItem)verityClause);
				}
				else {

					clause = createVerityGenericItemClause((P8SearchDefinition.ContentClauseItem)verityClause, showRank);
				}
				
				if (clause != null && clause.length() > 0) {
					
					buffer.append(clause);
				}
			}
		}
		
		return buffer.toString();
	}	
	
	/**
	 * Joins unit clauses with commas and prefixes the group operator: near becomes <near/n> for a
	 * positive range or <near> otherwise, none adds nothing, and other actions use their name in
	 * angle brackets. Example: near, range 10, terms a and b give <near/10> (a, b), with <Many> in
	 * front when ranking.
	 */
	private String createVerityGenericItemClause(P8SearchDefinition.ContentClauseItem verityItem, boolean showRank) {

		StringBuilder buffer = new StringBuilder();
		
		List<P8SearchDefinition.ContentTerm> units = verityItem.getContentTerms();
		for (P8SearchDefinition.ContentTerm unit : units) {

			String clause = createVerityUnitClause(unit, showRank);
			if (clause != null && clause.length() > 0) {
				
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(clause);
			}
		}

		if (buffer.length() > 0) {
			
			P8SearchDefinition.GroupAction groupAction = verityItem.getGroupAction();
			
			String operator = "";
			
			if (groupAction == P8SearchDefinition.GroupAction.near) {
				
				int distance = verityItem.getSearchModifierRange();
				
				operator = (distance > 0) ? ("<near/" + distance + ">") : "<near>";
			}
			else if (groupAction != P8SearchDefinition.GroupAction.none) {
				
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
	 * Needs a zone; without one it returns null and createVerityQuery adds nothing. Example: terms
	 * a and b in zone title give (<Any> (a, b)) <In> title, with <Many> placed before <In> when
	 * showRank is set.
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
			if (clause != null && clause.length() > 0) {
				
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(clause);
			}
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
	 * The stored VQL text is passed through unchanged.
	 */
	private String createVerityVQLItemClause(P8SearchDefinition.VerityClauseVQLItem verityItem) {

		String vql = verityItem.getVql();
		return vql;
	}	
	
	/**
	 * Prefix order is fixed: <Case>, then <Not>, then the word-variation operator, with <Many>
	 * before stem, wildcard and word when ranking; phrases are quoted. Example: a prohibited
	 * phrase red car with stem and showRank gives <Not> <Many> <Stem> "red car". Empty values give
	 * null and callers skip them.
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
			}
			else if (operator == P8SearchDefinition.VeritySearchOperator.stem) {
				
				if (showRank) {

					buffer.append("<Many> ");
				}
				buffer.append("<Stem> ");
			}
			else if (operator == P8SearchDefinition.VeritySearchOperator.thesaurus) {
				
				buffer.append("<Thesaurus> ");
			}
			else if (operator == P8SearchDefinition.VeritySearchOperator.wildcard) {
				
				if (showRank) {

					buffer.append("<Many> ");
				}
				buffer.append("<Wildcard> ");
			}
			else if (operator == P8SearchDefinition.VeritySearchOperator.word) {
				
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
	 * Narrows the generic macro map to file type configurations for getFileTypeConditions.
	 */
	@SuppressWarnings("unchecked")
	Map<String, FileTypeConfig> getFileTypeConfigMap() throws ConfigurationException, MissingValueException {
		
		return (Map<String, FileTypeConfig>)getMacroConfigMap(FileTypeConfig.class);
	}

	<T extends ConfigurationObject> Map<String, T> getMacroConfigMap(Class<T> configClass) throws ConfigurationException, MissingValueException {
		
		// The application request parameter selects which settings to read, defaulting to
		// navigator when absent or empty; the macro map for the requested configuration class is
		// taken from those settings.
		String appName = request.getParameter("application");
		if (appName == null || appName.isEmpty()) {
			
			appName = "navigator";
		}
		
		SettingsConfig settingsConfig = Config.getSettingsConfig(appName);
		return settingsConfig.getMacrosMap(appName, configClass);
	}
}
