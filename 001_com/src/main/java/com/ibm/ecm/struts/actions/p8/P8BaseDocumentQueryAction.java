package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SearchIterator;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8BaseDocumentQueryAction extends P8BaseAction {
	
	/**
	 * Executes the requested action.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		getConfigInfo(request);

		P8Connection connection = getConnection(request);

		// get search parameters from request
		
		String orderBy = request.getParameter("order_by"); //$NON-NLS-1$
		// "{NAME}" counts as no sort order, so buildOrderByClause falls back to the name property.
		if (orderBy != null && orderBy.equals("{NAME}")) //$NON-NLS-1$
			orderBy = null;
		Logger.logInfo(this, methodName, request, "orderBy: " + orderBy); //$NON-NLS-1$
		
		boolean orderDescending = getBooleanRequestParameter(request, "order_descending", false); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "orderDescending: " + orderDescending); //$NON-NLS-1$
		
		String fileTypeFilter = request.getParameter("fileTypeFilter"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "fileTypeFilter: " + fileTypeFilter); //$NON-NLS-1$
		
		P8SearchResultsMediator mediator = (P8SearchResultsMediator)getMediator(request);
		
		try {
			P8SearchContinuationData queryData = new P8SearchContinuationData();
			
			ObjectStore objectStore = connection.getObjectStore();
			queryData.objectStoreId = objectStore.get_Id().toString();
			queryData.descending = orderDescending;
			
			// build array of properties to be fetched
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(request);
			List<String> properties = P8Query.getDocumentPropertiesForBrowse(request, false);
			if (repositoryConfig != null) {
				Set<String> columns = new HashSet<String>();
				for (String col : repositoryConfig.getFolderDefaultColumns()) {
					columns.add(col);
				}
				for (String col : repositoryConfig.getFolderMagazineDefaultColumns()) {
					columns.add(col);
				}
				String[] classSymbolicNames = {"Document"}; //$NON-NLS-1$
				Object attrib = request.getAttribute("disableSingleClickRecommendation"); //$NON-NLS-1$
				// A request attribute takes precedence over the parameter of the same name;
				// Boolean.valueOf gives false for a missing parameter.
				boolean skipRecommendations = (attrib == null) ? Boolean.valueOf(request.getParameter("disableSingleClickRecommendation")) : Boolean.valueOf(attrib.toString()); //$NON-NLS-1$
				// The columns come from both default column lists, without duplicates. A column is
				// added if it is a property common to Document and not already requested. Social
				// summary columns are added regardless, and ClbRecommendationCount also brings in
				// ClbRecommendations unless recommendations are disabled.
				for (String col : columns) {
					// Check if the available column is not explicitly mentioned in the getDocumentPropertiesForBrowse(). Add if this column exists as common property.
					if (!col.equals("{NAME}") && !properties.contains(col) && P8Util.isCommonProperty(request, connection, objectStore, col, classSymbolicNames))  { //$NON-NLS-1$
						properties.add(col);
					}
					else if (P8SocialCollaborationProxy.isSocialSummaryProperty(col)) {
						properties.add(col);
						if (!skipRecommendations && col.equals("ClbRecommendationCount")) { //$NON-NLS-1$
							properties.add("ClbRecommendations"); //$NON-NLS-1$
						}
					}
				}
			}
			// Specify the SELECT clause:
			//   * Allow alias s to reference ClbSummaryData
			//   * Prepend t to properties except social summary properties which begin with s.
			LinkedHashSet<String> select = new LinkedHashSet<String>();
			boolean hasSummaryProperties = false;
			// Each property gets its table alias. For example, "Name" becomes "t.[Name]" and a
			// social summary property becomes "s.[...]". The LinkedHashSet keeps the order and
			// drops repeats.
			for (String prop : properties) {
			  if (P8SocialCollaborationProxy.isSocialSummaryProperty(prop)) {
			    prop = "s.[" + prop + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			    hasSummaryProperties = true;
			  }
			  else
			    prop = "t.[" + prop + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			  select.add(prop);
			}
			
			Set<String> moreProps = getAdditionalProperties();
			// Strip the alias prefix of moreProps entries ("t.[Prop1]" -> "Prop1") to check for social summary properties.
			if (!hasSummaryProperties) {
			  // moreProps entries are expected to carry an alias already. For example, "t.[Prop1]
			  // x" strips down to "Prop1", which is checked only to decide whether ClbSummaryData
			  // must be joined. The entries themselves are added unchanged.
			  for (String prop : moreProps) {
			    prop = prop.replaceFirst("^[a-zA-Z]\\.\\[", ""); //$NON-NLS-1$ //$NON-NLS-2$
			    prop = prop.replaceFirst("\\].*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			    if (P8SocialCollaborationProxy.isSocialSummaryProperty(prop)) {
			      hasSummaryProperties = true;
			      break;
			    }
			  }
			}
			select.addAll(moreProps);
			
			P8Query query = new P8Query();
			
			// Specify the FROM clause:
			//   * Allow alias t to reference Document
			String fromClause = "Document t"; //$NON-NLS-1$
			String joinClause = buildJoinClause();
			if (joinClause != null && !joinClause.isEmpty())
			  fromClause += " " + joinClause; //$NON-NLS-1$
			// An existing join is parenthesised before the next LEFT JOIN. For example, "Document
			// t J" becomes "(Document t J) LEFT JOIN ClbSummaryData s on ...".
			if (hasSummaryProperties) {
			  if (joinClause != null && !joinClause.isEmpty())
			    fromClause = "(" + fromClause + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			  fromClause += " LEFT JOIN ClbSummaryData s on t.[VersionSeries] = s.This"; //$NON-NLS-1$
			  // Joined queries are flagged in the continuation data so later pages are fetched as
			  // rows.
			  queryData.fetchRows = true;
			}
			if (P8SocialCollaborationProxy.isBoxShareEnabledAndSupported(request, connection)){
			   select.add("b.[IcnBoxSummaryShareRecords]");
			   // The clause is wrapped again whenever a join already precedes this one, so every
			   // LEFT JOIN applies to one parenthesised operand.
			   if ((joinClause != null && !joinClause.isEmpty()) || hasSummaryProperties)
			     fromClause = "(" + fromClause + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			   fromClause += " LEFT JOIN IcnBoxSummaryData b on t.VersionSeries = b.IcnBoxSummaryVersionSeries"; //$NON-NLS-1$
			   queryData.fetchRows = true;
			}
			query.setFromClause(fromClause);
			
			// specify the WHERE clause
			
			String whereClause = buildWhereClause(request);
			
			// The filter is applied and stored for later pages only when it yields a non-empty
			// clause. It is ANDed onto any subclass condition.
			if (fileTypeFilter != null) {
			  String mimeTypeClause = P8Query.getMimeTypeClause(fileTypeFilter, configInterface);
			  if (mimeTypeClause != null && !mimeTypeClause.isEmpty()) {
			    // if filter is valid, use it
			    if (!whereClause.isEmpty())
			      whereClause += " AND "; //$NON-NLS-1$
			    whereClause += mimeTypeClause;
			    queryData.fileTypeFilter = fileTypeFilter;
			  }
			}
			query.setWhereClause(whereClause);
			// specify the ORDERBY clause
			query.setOrderByClause(buildOrderByClause(request, orderBy, queryData.descending));
			query.setRequestedProperties(select);
			query.setObjectStore(objectStore);
			// Brackets and aliases were already added by hand above, so the query must not add its
			// own.
			query.setAddBracketsAroundSelectProperties(false); //need to specify brackets manually, to allow for summary properties to be properly prepended.
			
			queryData.documentSQL = query.generateSQL();
			P8SearchIterator itr = createSearchIterator(request, connection, queryData, pageSize);
			ForwardPager<Object> pager = new ForwardPager<Object>(itr, pageSize);
			List<Object> hits = pager.loadNextPage();

			// Continuation data is kept only while more results remain. It holds a base-36
			// timestamp key, the count already returned, and the iterator checkpoint.
			if (!pager.isEndReached()) {
				// save continuation data since there's more to do
				queryData.sessionKey = Long.toString(System.currentTimeMillis(), 36);
				queryData.itemsToSkip = pager.getNumberOfItemsRetrieved();
				queryData.checkpoint = itr.getNextPageCheckpoint();
				String data = queryData.saveToString();
				mediator.setContinuationData(data);
			}
			// The iterator is reset once results are exhausted or cascade is supported; otherwise
			// it is left as is.
			if (pager.isEndReached() || P8CeSearchUtilProxy.isCascadeSupported()) {
				// close the iterator that was created for us
				itr.reset();
			}
			
			P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request, hits);
			mediator.setSearchResultsBean(searchResultsBean);
			mediator.setClassDescriptions(findUniqueClassDescriptions(connection, hits));
			mediator.setMaxResultsReached(pager.isMaxResultsReached());
			mediator.setPageSize(pageSize);
			
			addMessages(mediator);
			
			// Default columns are used only when none are set. An array holding a single empty or
			// null entry is ignored.
			if (repositoryConfig != null && mediator.getDisplayColumns() == null) {
				String[] columns = repositoryConfig.getFolderDefaultColumns();
				if (columns != null && (columns.length > 1 || ((columns.length == 1) && (columns[0] != null) && columns[0].length() > 0))) {
					mediator.setDisplayColumns(columns);
				}
				mediator.setMagazineDisplayColumns(repositoryConfig.getFolderMagazineDefaultColumns());
			}
			setSortProperties(request,mediator);

		}
		catch (EngineRuntimeException e) {
			// Errors are reported through the mediator, and the JSON response is still written
			// below.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getExceptionCode().getErrorId()); //$NON-NLS-1$
		}
		catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
		}
		
		if (Logger.isDebugLogged()){
			String jsonString = mediator.toJSONString();
			Logger.logDebug(this, methodName, request, "JSON response: " + jsonString); //$NON-NLS-1$
		}
		
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Extension points for subclasses. The empty defaults mean no extra join, no extra properties
	 * and no WHERE condition.
	 */
	protected String buildJoinClause() {
	  return ""; //$NON-NLS-1$
	}

	protected Set<String> getAdditionalProperties() {
	  return new HashSet<String>();
	}

	protected String buildWhereClause(HttpServletRequest request) throws Exception {
	  return ""; //$NON-NLS-1$
	}
	
	/**
	 * Builds the orderBy clause of the sql query.
	 * 
	 * @param request
	 * @param sortBy
	 * @param sortDescending
	 * @return
	 */
	protected String buildOrderByClause(HttpServletRequest request, String sortBy, boolean sortDescending) {
		// A null value or one containing ']' cannot be bracketed, so it falls back to the name
		// sort.
		if (sortBy == null || sortBy.indexOf(']') >= 0) {
			sortBy = "!Name"; //$NON-NLS-1$
		}
		// extract actual property name from ui specific "!" values
		if (sortBy.equals("!MimeTypeIcon")) //$NON-NLS-1$
			sortBy = "MimeType"; //$NON-NLS-1$
		else if (sortBy.equals("!Name")) //$NON-NLS-1$
			sortBy = P8Util.getNameProperty(request, false);
		
		// adjust the name to make it a t. or s. qualified name for ORDER BY clause
		sortBy = (P8SocialCollaborationProxy.isSocialSummaryProperty(sortBy) ? "s" : "t") + //$NON-NLS-1$ //$NON-NLS-2$
		    ".[" + sortBy + "]"; //$NON-NLS-1$ //$NON-NLS-2$

		if (sortDescending)
			sortBy += " DESC"; //$NON-NLS-1$
		
		// For example, "!MimeTypeIcon" with sortDescending becomes "t.[MimeType] DESC".
		return sortBy;
	}

	protected P8SearchIterator createSearchIterator(HttpServletRequest request, P8Connection connection, P8SearchContinuationData queryData, int pageSize) {
	  return new P8SearchIterator(request, connection, queryData, pageSize);
	}

	protected void setSortProperties(HttpServletRequest request, P8SearchResultsMediator mediator) {
		mediator.setSortIndex(3);
		mediator.setSortByProperty(request.getParameter("order_by")); //$NON-NLS-1$
		mediator.setSortDirection(getBooleanRequestParameter(request, "order_descending", false) ? -1 : 1); //$NON-NLS-1$
	}
	
	protected void addMessages(P8SearchResultsMediator mediator) {
	}
	
	/**
	 * Validates the request for errors
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		
		logFDC(request, response, null, "validateRequest"); //$NON-NLS-1$
		// if repositoryId id is missing we can't finish the request
		return request.getParameter("repositoryId") != null; //$NON-NLS-1$
	}

	/**
	 * Creates the mediator object.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		P8Connection connection = getConnection(request);
		P8SearchResultsMediator mediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		mediator.setServerName(request.getParameter("repositoryId")); //$NON-NLS-1$
		
		return mediator;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + request.getParameter("repositoryId")); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: userid = " + request.getParameter("userid")); //$NON-NLS-1$
	}
}
