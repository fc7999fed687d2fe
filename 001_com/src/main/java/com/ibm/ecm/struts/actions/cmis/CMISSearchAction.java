/*
 * Runs a CMIS search for one request and writes the outcome as JSON through a
 * CMISSearchResultsMediator. executeAction reads the repository id and JSON body, then takes one
 * of two paths. If the body has a "query" entry it calls runQuery; otherwise it builds a
 * CMISSearchTemplate and calls runSearch. Both paths query the session with an operation context
 * carrying the order-by clause and page size, pull one page through ForwardPager, and store the
 * hits and their type definitions on the mediator, plus continuation data when more results
 * remain. configureColumns then sets the grid columns, magazine columns and sort direction.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.IteratorWrapper;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISProviderSpecific;
import com.ibm.ecm.util.cmis.CMISQueryContinuationData;
import com.ibm.ecm.util.cmis.CMISQueryUtil;
import com.ibm.ecm.util.cmis.CMISSearchQuery;
import com.ibm.ecm.util.cmis.CMISSearchTemplate;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumBaseObjectTypeIds;

public class CMISSearchAction extends CMISBaseAction {

	/**
	 * Magazine columns for any non-document object type. configureColumns uses them in place of
	 * the repository config or template settings.
	 */
	private static final String[] FOLDER_MAGAZINE_COLUMNS = {
		"cmis:createdBy", "cmis:creationDate",
		"cmis:lastModifiedBy" };

	/**
	 * Looks up the type whose id is the JSON "template_name" value and replaces that value with
	 * the type's query name. Returns true only when the session returned a type, leaving the JSON
	 * untouched otherwise.
	 */
	public boolean ChangeTableNameToQueryName(JSONObject json, CMISConnection cmisConnection)
	{
		boolean bRet = false;
		String searchTemplateClassID = (String)json.get("template_name");
		ObjectType cmisObjectType = cmisConnection.getCMISSession().getTypeDefinition(searchTemplateClassID);
		if (cmisObjectType != null)
		{
			searchTemplateClassID = cmisObjectType.getQueryName();
			json.put("template_name", searchTemplateClassID);
			bRet = true;
		}
		return bRet;
	}

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		final String METHODNAME = "executeAction";
		Logger.logEntry(this, "executeAction", request);

		String serverName = request.getParameter("repositoryId");

		// The counter is started here and stopped just before exit, so it spans both the error
		// branch and the search branch.
		MonitoringCounter monitor = new PchUserMonitoringCounter(serverName,
				PCHCounters.SEARCH);
		monitor.start();

		// get config information
		getConfigInfo(request);

		CMISSearchResultsMediator md = (CMISSearchResultsMediator) getMediator(request);
		md.setServer(connection);

		String searchTemplateClassID = request.getParameter("template_name");
		String searchType = request.getParameter("desktop");
		String queriesSpecJSON = request.getParameter("criterias");
		// the desired ordering of the final results
		String sortPropertyDesired = request.getParameter("order_by");
		// descending?
		boolean sortDescending = getBooleanRequestParameter(request, "order_descending", false);

		Logger.logDebug(this, "executeAction", request, "serverName = " + serverName);
		Logger.logDebug(this, "executeAction", request, "templateName = "
				+ searchTemplateClassID);
		Logger.logDebug(this, "executeAction", request, "desktopName = " + searchType);
		Logger.logDebug(this, "executeAction", request, "orderBy = " + sortPropertyDesired);

		// A missing or blank repository id produces an error response without running any search.
		if (serverName == null || serverName.trim().length() == 0) {
			md.addError("error.parm.null", "repositoryId");
			writeJSONMediator(request, response);
		} else {
			JSONObject jsonObj = null;

			try {
				// If this yields null, the get call below throws a NullPointerException, which the
				// general catch reports as "error.exception.general".
				jsonObj = (JSONObject) getJSONRequest(request);

				if (Logger.isDebugLogged())
					Logger.logDebug(this, "executeAction", request, "jsonObj:" + jsonObj);

				// The presence of a "query" key selects the raw-query path; anything else is
				// treated as a search template.
				if(jsonObj.get("query") != null)
				{
					// Searching with a query string
					CMISSearchQuery searchQuery = new CMISSearchQuery();
					

					searchQuery.fromJSON(jsonObj);
					runQuery(request, connection, md,searchQuery, sortPropertyDesired,sortDescending);
				}
				else
				{
					// A negative page size from the template means none was set, so the action's
					// own pageSize field is used instead.
					CMISSearchTemplate cmisTemplate = new CMISSearchTemplate();
					cmisTemplate.fromJSON(jsonObj);
					// how many hits per page?
					int pageSize = cmisTemplate.getPageSize();
					// to defined value for page size?
					if (pageSize < 0)
						pageSize = this.pageSize;
					Logger.logDebug(this, "executeAction", request, "pageSize: " + pageSize);
					this.runSearch(request, this.connection, cmisTemplate, md,
							sortPropertyDesired, sortDescending, 0 /* skipCount */, pageSize);
				}

			} catch (CmisInvalidArgumentException ciae) {
				logFDC(request, response, null, "executeAction");
				Logger.logError(CMISSearchAction.class, "executeAction", request,
						ciae);
				md.addError("cmisSearchInvalidArgument.error.failed", ciae);

			} catch (Exception e) {
				logFDC(request, response, null, "executeAction");
				Logger.logError(CMISSearchAction.class, "executeAction", request, e);
				md.addError("error.exception.general", e);
			}
			writeJSONMediator(request, response);
		}

		monitor.stop();
		Logger.logExit(this, "executeAction", request);

	}

	/**
	 * Static, so it works only from its parameters rather than instance fields. skipCount is
	 * applied to every generated query before its first page is taken; executeAction passes 0.
	 */
	public static void runSearch(HttpServletRequest request,
			CMISConnection cmisConnection, CMISSearchTemplate searchTemplate,
			CMISSearchResultsMediator md, String sortPropertyDesired, boolean sortDescending,
			long skipCount, int pageSize) throws Exception {
		final String METHODNAME = "runSearch";
		Session session = cmisConnection.getCMISSession();

		// placate SharePoint
		if (CMISProviderSpecific.isSharePoint2013(session))
			pageSize = Math.min(CMISProviderSpecific.SHAREPOINT_2013_TEXT_SEARCH_MAX_MAX_ITEMS, pageSize);
		// Save the page size in case we have to build a pager object.
		md.setPageSize(pageSize);

		// turn on subclass support if we have a class picked
		List<SearchTemplate.SearchClass> listOfClasses = searchTemplate.getClasses();
		// Only the first selected class has subclass searching turned on.
		if (listOfClasses != null && listOfClasses.size() > 0)
			listOfClasses.get(0).setSearchSubclasses(true);

		// The current session is attached only when the template has no sessions yet.
		if (searchTemplate.getSessions() == null)
			searchTemplate.addSession(session);

		SearchTemplateBase.ResultsDisplay resultsDisplay = searchTemplate.getResultsDisplay();;
		md.setQueryResultsDisplaySettings(resultsDisplay);
		
		if (resultsDisplay != null)
		{
			// A sort given on the request overrides the template's sort and is written back into
			// its display settings. Without one, the template's sort is adopted and its ascending
			// flag is inverted: ascending true gives sortDescending false.
			if (sortPropertyDesired == null || sortPropertyDesired.length() == 0)
			{
				sortPropertyDesired = resultsDisplay.getSortByProperty();
				sortDescending = !resultsDisplay.getSortAscending();
			}
			else
			{
				resultsDisplay.setSortByProperty(sortPropertyDesired);
				resultsDisplay.setSortAscending(!sortDescending);
				
			}
		}
			
		// The map is keyed by object type, so there is at most one folder query and one document
		// query.
		Map<SearchTemplateBase.ObjectType, String> listOfSearches = searchTemplate
				.generateQuery(request, cmisConnection, null /* queryType */);

		// count is used only for debug logging.
		int count = 0;
		for (Map.Entry<SearchTemplateBase.ObjectType, String> e : listOfSearches.entrySet()) {
			count++;
			Logger.logDebug(CMISSearchAction.class, METHODNAME, request,
					"Query string " + count + "=" + e.getValue());
		}

		Collection<TypeDefinition> cds;

		String queryForFolders = null;
		String queryForDocuments = null;
		boolean searchAllVersions = searchTemplate.getVersionOption() == SearchTemplateBase.VersionOption.allversions;

		List<Iterator<CmisObject>> allIterators = new ArrayList<Iterator<CmisObject>>();
		String typeId = null;

		// Run each generated query and collect an iterator over its first page.
		for (Map.Entry<SearchTemplateBase.ObjectType, String> e : listOfSearches.entrySet()) {
			String searchQuery = e.getValue();

			if (count > 1)
				Logger.logDebug(CMISSearchAction.class, METHODNAME, request,
						"More than one query present : count = " + count);

			// query the single selected class, otherwise the base type
			if (searchTemplate.getClasses() != null
					&& searchTemplate.getClasses().size() == 1) {
				// typeId depends on the template, not on the current map entry, so every query in
				// this loop uses the same type id. That is the single selected class, or else the
				// base folder or document type.
				typeId = searchTemplate.getFirstClassName();
			} else
				typeId = searchTemplate.getObjectType() == SearchTemplateBase.ObjectType.folder ? EnumBaseObjectTypeIds.CMIS_FOLDER
						.value() : EnumBaseObjectTypeIds.CMIS_DOCUMENT
						.value();

			// queryObjects takes the type id and WHERE text separately, and the order-by travels
			// in the operation context. The generated SQL is therefore split into those two parts.
			String whereClause = CMISQueryUtil.getWhereClauseFromSQL(searchQuery);
			String orderByClause = CMISQueryUtil.getOrderByClauseFromSQL(searchQuery);
				
			// Allowable actions are included, and pageSize sets how many objects are fetched per
			// round trip.
			OperationContext context = session.createOperationContext(null, false,
					true /* includeAllowableActions */, false,
					IncludeRelationships.NONE, null /* renditionFilter */,
					false /* includePathSegments */, 
					orderByClause /* order by */,
					true /* cache results */, 
					pageSize /* Object per fetch */);

			// Query for objects of the specified type
			ItemIterable<CmisObject> resultsList = session.queryObjects(typeId,
					whereClause, searchAllVersions, context);

			// The iterator is limited to one page starting at skipCount. For example, with
			// skipCount 0 and pageSize 50, each query contributes at most items 0 to 49.
			ItemIterable<CmisObject> skipList = resultsList.skipTo(skipCount);
			ItemIterable<CmisObject> page = skipList.getPage();
			Iterable<CmisObject> mag = page;
			Iterator<CmisObject> iterator = mag.iterator();
			allIterators.add(iterator);
			

			// First compute all iterables, then loop them all at the end.
			
			if (e.getKey() == SearchTemplateBase.ObjectType.folder) {
				// Each query's SQL is kept by its map key so the continuation data can rerun it.
				queryForFolders = searchQuery;
			} else if (e.getKey() == SearchTemplateBase.ObjectType.document) {
				queryForDocuments = searchQuery;
			}
		}

		
		// The per-query iterators are combined into one. That combined iterator feeds a pager
		// sized to pageSize, whose first page becomes the hits for this response.
		IteratorWrapper<CmisObject> wrapper = new IteratorWrapper<CmisObject>(allIterators);

		ForwardPager<CmisObject> pager = new ForwardPager<CmisObject>(wrapper,pageSize);
		List<CmisObject> hits = pager.loadNextPage();
		
		// Continuation data is stored only when the pager has not reached the end. It holds both
		// queries, the all-versions flag and typeId, serialized to a string.
		if (pager.isEndReached() == false) {
			CMISQueryContinuationData queryData = new CMISQueryContinuationData(
					queryForFolders, queryForDocuments, searchAllVersions,
					typeId);
			String jsonMapString = queryData.saveToString();
			md.setContinuationData(jsonMapString);
		}

		// The debug message is built only when debug logging is on. The first and last names are
		// read only when there is at least one hit.
		if (Logger.isDebugLogged()) {
			String debugMsg = new StringBuffer("query:    skipCount=" + skipCount
					+ ", numItems=" + pager.getNumberOfItemsRetrieved()
					+ (hits.size() > 0 ? ", first item=" + hits.get(0).getName() : "")
					+ (hits.size() > 0 ? ", last item=" + hits.get(hits.size()-1).getName() : "")
					).toString();
			Logger.logDebug(CMISSearchAction.class, METHODNAME, request, debugMsg);
		}

		// Type definitions of the returned hits are collected so the mediator can describe their
		// classes.
		cds = findUniqueTypeDefinitions(hits);

		md.setClassDescriptions(cds);
		md.setSearchResults(hits);

		// Columns are configured only when the template has display settings. runQuery, by
		// contrast, always calls configureColumns.
		if (resultsDisplay != null)
			configureColumns(request, md, searchTemplate.getObjectType(), resultsDisplay, sortPropertyDesired, sortDescending);

		// Exactly one retrieved item selects the singular message key; any other count, including
		// zero, uses the plural one.
		md.addMessage((pager.getNumberOfItemsRetrieved() == 1) ? "search.results.returnedOne"
				: "search.results.returned", Integer.valueOf(pager.getNumberOfItemsRetrieved()));
		Logger.logDebug(CMISSearchAction.class, METHODNAME, request,
				" after adding search results to session.");
	}
	

	/**
	 * Queries through the inherited cmisSession field, fetching only the first page of results.
	 */
	private void runQuery(HttpServletRequest request, CMISConnection connection,
			CMISSearchResultsMediator md,
			CMISSearchQuery searchQuery, String sortPropertyDesired, boolean sortDescending) throws Exception {
		final String METHODNAME = "runQuery";
		Logger.logEntry(this, METHODNAME, request);

		String typeId = searchQuery.getTypeId();
		TypeDefinition typeDef = cmisSession.getTypeDefinition(typeId);
		

		SearchTemplateBase.ObjectType objType = null;
		
		// objType stays null for base types other than document and folder. Such results then have
		// their query stored as the document query, and configureColumns gives them the folder
		// magazine columns.
		if (typeDef.getBaseTypeId() == BaseTypeId.CMIS_DOCUMENT)
			objType = SearchTemplateBase.ObjectType.document;
		else if (typeDef.getBaseTypeId() == BaseTypeId.CMIS_FOLDER)
			objType = SearchTemplateBase.ObjectType.folder;
		
		String orderByClause = searchQuery.getOrderByClause();
		SearchTemplateBase.ResultsDisplay resultsDisplay = searchQuery.getResultsDisplay();;

		
		// A request sort replaces the query's ORDER BY, with the {NAME} pseudo property mapped to
		// cmis:name. The clause is re-read afterwards so the operation context gets the new one.
		// Without a request sort, the query's own order property and direction are reported.
		if (sortPropertyDesired == null || sortPropertyDesired.isEmpty())
		{
			sortPropertyDesired = searchQuery.getOrderByProperty();
			sortDescending = searchQuery.getOrderDescending();
		}
		else
		{
			// the {NAME} pseudo property maps to cmis:name
			searchQuery.replaceOrderByClause(((sortPropertyDesired.equals("{NAME}")) ? "cmis:name" : sortPropertyDesired),sortDescending);
			orderByClause = searchQuery.getOrderByClause();
			Logger.logDebug(this, METHODNAME, request, 
					"orderByClause: " + orderByClause);
		}
		
		Logger.logDebug(this, METHODNAME, request, 
				"sortByProperty: " + sortPropertyDesired);
		Logger.logDebug(this, METHODNAME, request, 
				"sortDescending: " + sortDescending);
		
		// A negative page size falls back to the action's default.
		int pageSize = searchQuery.getPageSize();
		if (pageSize < 0)
			pageSize = this.pageSize;
		Logger.logDebug(this, METHODNAME, request, "pageSize: " + pageSize);
		
		OperationContext context = cmisSession.createOperationContext(null, false,
				true /* includeAllowableActions */, false,
				IncludeRelationships.NONE, null /* renditionFilter */,
				false /* includePathSegments */, 
				orderByClause /* order by */,
				true /* cache results */, 
				pageSize /* Object per fetch */);
		
		
		// Query for objects of the specified type
		// The third parameter is whether to search all versions, not just the latest.
		ItemIterable<CmisObject> queryResults = cmisSession.queryObjects(
				typeId, 
				searchQuery.getWhereClause(), 
				searchQuery.getRetrieveAllVersions(), 
				context);

		// Only the first page of the query results is iterated; no skip is applied here.
		ForwardPager<CmisObject> pager = new ForwardPager<CmisObject>(queryResults.getPage().iterator(),pageSize);
		
		List<CmisObject> hits = pager.loadNextPage();
						
		md.setSearchResults(hits);
		Logger.logDebug(this, METHODNAME, request, "hit count: " + hits.size());

		md.setPageSize(pageSize);
		
		// When more results remain, the query text is saved under the folder slot for folder types
		// and under the document slot for all other types.
		if (pager.isEndReached() == false)
		{
			boolean searchAllVersions = searchQuery.getRetrieveAllVersions();
			String queryForFolders = null;
			String queryForDocuments =  null;
			
			if (objType == SearchTemplateBase.ObjectType.folder)
				queryForFolders = searchQuery.getQuery();
			else
				queryForDocuments = searchQuery.getQuery(); 
			
			CMISQueryContinuationData queryData = new CMISQueryContinuationData(
					queryForFolders, queryForDocuments, searchAllVersions,
					typeId);
			String jsonMapString = queryData.saveToString();
			md.setContinuationData(jsonMapString);
		}
		
		
		
		Collection<TypeDefinition> cds = findUniqueTypeDefinitions(hits);
		md.setClassDescriptions(cds);
		
		// Called even when resultsDisplay is null. In that case the grid columns come from the
		// repository's default search columns.
		configureColumns(request, md, objType , resultsDisplay, sortPropertyDesired, sortDescending)	;

		md.setQueryResultsDisplaySettings(resultsDisplay);

		md.addMessage((pager.getNumberOfItemsRetrieved() == 1) ? "search.results.returnedOne"
				: "search.results.returned", Integer.valueOf(pager.getNumberOfItemsRetrieved()));

		Logger.logExit(this, METHODNAME, request);
	}

	/**
	 * Grid columns come from the display settings first, then the repository defaults. Document
	 * magazine columns use the opposite order: repository config first, then display settings. The
	 * grid columns are then appended to the magazine columns, skipping duplicates and the name
	 * columns. For example, magazine [a, b] with grid [cmis:name, b, c] gives [a, b, c].
	 */
	private static void configureColumns(HttpServletRequest request,
			CMISSearchResultsMediator md,
			SearchTemplateBase.ObjectType objType,
			SearchTemplateBase.ResultsDisplay resultsDisplay,
			String sortPropertyDesired,
			boolean sortDescending
			) throws Exception {
		String columns[] = null;
		String magCols[] = null;
		
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

		columns = resultsDisplay != null ? resultsDisplay.getColumns()
				: repositoryConfig != null ? repositoryConfig
						.getSearchDefaultColumns() : null;

		if (objType == SearchTemplateBase.ObjectType.document) {
			magCols = repositoryConfig != null ? repositoryConfig
					.getSearchMagazineDefaultColumns()
					: resultsDisplay != null ? resultsDisplay
							.getMagazineColumns() : null;
		} else { // folders
			// folders use a predefined set of magazine columns
			magCols = FOLDER_MAGAZINE_COLUMNS;
		}

		// add the grid columns to the magazine columns, skipping duplicates
		// and the name column
		if (columns != null) {

			// The merge goes into a new list, so the FOLDER_MAGAZINE_COLUMNS array itself is never
			// altered. The contains check also drops duplicates within the grid columns.
			List<String> temp = new LinkedList<String>();
			if (magCols != null)
				temp.addAll(Arrays.asList(magCols));
			for (int i = 0; i < columns.length; i++) {
				if ((temp.contains(columns[i]) == false)
						&& columns[i].equals("cmis:name") == false && columns[i].equals("{NAME}") == false)
					temp.add(columns[i]);
			}
			magCols = temp.toArray(new String[temp.size()]);
		}


		md.setDisplayColumns(columns);
		md.setMagazineDisplayColumns(magCols);


		// The sort direction is -1 for descending and 1 for ascending. It is 0 when no sort
		// property is known, and in that case no sort property is set on the mediator.
		if (sortPropertyDesired != null && sortPropertyDesired.isEmpty()==false)
		{
			md.setSortByProperty(sortPropertyDesired);
			md.setSortDirection(sortDescending? -1 : 1);
		}
		else
			md.setSortDirection(0);
	}
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// No request checks are made here; a missing repository id is handled inside
		// executeAction.
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		// executeAction casts the mediator to CMISSearchResultsMediator, which matches the type
		// built here, using the request's resources and locale.
		CMISSearchResultsMediator searchResultsMediator = new CMISSearchResultsMediator(
				request, getResources(request), request.getLocale());

		return searchResultsMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String caller) {
		// Logs the four request parameters that identify the search so a failure can be traced.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, caller, request, "serverName = " + serverName);

		String templateName = request.getParameter("template_name");
		Logger.logInfo(this, caller, request, "templateName = " + templateName);

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, caller, request, "desktopName = " + desktopName);

		String jsonCriteria = request.getParameter("criterias");
		Logger.logInfo(this, caller, request, "jsonCriteria = " + jsonCriteria);
	}

	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException {

		// The parsed body is cached under "json_post", so the request stream is read at most once
		// while that attribute is non-null.
		JSONArtifact jsonArtifact = (JSONArtifact) request
				.getAttribute("json_post");
		if (jsonArtifact == null) {
			String jsonString = readJSON(request);
			if (jsonString != null)
				jsonArtifact = JSON.parse(jsonString);
			// If the body was empty, null is stored, and a later call will try to read the body
			// again.
			request.setAttribute("json_post", jsonArtifact);
		}
	}

}
