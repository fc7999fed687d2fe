/*
 * Answers an open-folder request against a CMIS repository by listing the children of the folder
 * named by docid and reporting them through a search-results mediator that executeAction then
 * writes as JSON. executeAction calls getConfigInfo before it reads the inherited cmisSession,
 * connection and pageSize, then picks one of two paths. openFolder uses navigation
 * (FolderGetChildren), while openFolderByQuery runs up to two IN_FOLDER queries, one per base
 * type, through continueCMISQuery and a ForwardPager. Both paths fill the mediator the same way:
 * hits, their type definitions, parent id, a status message, continuation data when more results
 * may exist, and default columns from the repository configuration.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.IteratorWrapper;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISObjectUtils;
import com.ibm.ecm.util.cmis.CMISProviderSpecific;
import com.ibm.ecm.util.cmis.CMISQuery;
import com.ibm.ecm.util.cmis.CMISQueryContinuationData;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.ecm.util.cmis.FolderGetChildren;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.CapabilityQuery;
import org.apache.commons.lang.StringUtils;

/**
 * This class is used to queue up the FolderBrowser 'open folder'
 * action to the Folder 'search' or 'retrieve' query.
 * 
 * 
 */
public class CMISOpenFolderAction extends CMISBaseAction {
	
	// prefixes for document and folder type ids
	private static final String DOCUMENT_TYPE_PREFIX = "D:"; //$NON-NLS-1$
	private static final String FOLDER_TYPE_PRIFIX   = "F:"; //$NON-NLS-1$


	/**
	 * Query the CMIS repository for information on the parameterized document ID.
	 * Report information back through response object.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		// This runs before cmisSession, connection and pageSize are read below; none of the three
		// is declared in this class.
		getConfigInfo(request);
		String filterType = request.getParameter("filter_type"); //$NON-NLS-1$
		// Only a filter_type of "folderSearch", in any letter case, restricts the listing to
		// folders; a missing or different value lists folders and documents.
		boolean returnOnlyFolders = ( filterType != null && filterType.equalsIgnoreCase("folderSearch") ) ? true : false; //$NON-NLS-1$

		// This action always opens from the first child; no skip value is read from the request.
		long  skipCount    = 0;

		CMISSearchResultsMediator mediator =
			(CMISSearchResultsMediator) getMediator(request);
		
		// The JVM system property is read on every request, so it can be changed without a
		// restart; only the value "true", in any case, switches to getChildren.
		String useFolderGetChildrenParm = System.getProperty("UseCMISFolderGetChildren"); //$NON-NLS-1$
		
		boolean useFolderGetChildren = false;
		
		if ( useFolderGetChildrenParm != null && useFolderGetChildrenParm.equalsIgnoreCase("true") ) //$NON-NLS-1$
		     useFolderGetChildren = true;  
		
		
		/*
		 * If the repository doesn't support queries, use getChildren even if 'useFolderGetChildren'
		 * has not been set to true.
		 */
		if ( cmisSession.getRepositoryInfo().getCapabilities().getQueryCapability().equals(CapabilityQuery.NONE) ||
		        returnOnlyFolders || 
		        CMISProviderSpecific.isCMOD(cmisSession) ||
		        useFolderGetChildren
		   ){
		    
		    // Besides a repository with no query support, folders-only requests, CMOD sessions and
		    // the system property also take the navigation path, so openFolderByQuery is never
		    // reached from here with returnOnlyFolders set to true.
		    openFolder(request.getParameter("repositoryId"),
		               request, response, returnOnlyFolders, request
		                    .getParameter("docid"), pageSize, skipCount, //$NON-NLS-1$
		               mediator, cmisSession, connection);
		    
		}
		else {
			// The query path lists both base types, each through its own query, sorted by the
			// request's order_by.
			openFolderByQuery(request.getParameter("repositoryId"), //$NON-NLS-1$
					request, response, returnOnlyFolders, request
							.getParameter("docid"), pageSize, skipCount, //$NON-NLS-1$
					mediator, cmisSession, connection);
		}
		
		// Both open methods catch their own exceptions and record them as mediator errors, so the
		// JSON response is still written on failure.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);

	}
	
	
	/**
	 * Execute a CMIS semantic web service "open folder" query. If the
	 * connection does not support a query, this method will NOT be called.
	 * 
	 * @param request
	 * @param response
	 * @param docId
	 * @param pageSize
	 * @param mediator
	 */
	public void openFolderByQuery(String serverName, HttpServletRequest request,
			HttpServletResponse response, boolean returnOnlyFolders, String docId,
			int pageSize,
			long skipCount,
			CMISSearchResultsMediator mediator, Session cmisSession, CMISConnection connection) {
		
		String methodName = "openFolderByQuery"; //$NON-NLS-1$

		mediator.setServerName(serverName);
		mediator.setPageSize(pageSize);
		 String orderByParam = request.getParameter("order_by");
		 boolean orderDescending = getBooleanRequestParameter(request, "order_descending", false);
		
		// Without an order_by parameter, results are sorted by name.
		if(orderByParam==null){
			orderByParam = "cmis:name";
		}

		String typeFirstQueryParm = "cmis:folder";
		String typeSecondQueryParm = "cmis:document";

		// Ascending lists folders first and then documents; descending reverses the order, so the
		// second query fills the page with the other type.
		if (orderDescending) {
			typeFirstQueryParm = "cmis:document";
			typeSecondQueryParm = "cmis:folder";
		}

		CmisObject item = CMISObjectUtils.getNonCachedObject(cmisSession, docId, true);
		item.getId();

		try {
			List<CmisObject> hits = null;
			CMISQueryContinuationData queryData = new CMISQueryContinuationData(docId, returnOnlyFolders, serverName);
			queryData.desc = orderDescending;
			// ORDER BY is added only when the property is both orderable and defined on the type;
			// otherwise the query has no sort clause, because ordering on an unusable property
			// would make the query fail.
			boolean nameOrderable = CMISUtil.isPropertyOrderable(cmisSession, typeFirstQueryParm, orderByParam)
					&& isPropertyDefined(cmisSession, typeFirstQueryParm, orderByParam);
			String orderBy = "";
			if(nameOrderable){
				orderBy = " ORDER BY " + orderByParam;
				if(orderDescending) {
					orderBy += " DESC";
				}
			}
		
			
			// For docId abc sorted ascending by name, this gives "SELECT * FROM cmis:folder WHERE
			// IN_FOLDER('abc')  ORDER BY cmis:name"; docId is escaped because it sits inside a
			// quoted literal.
			String query = "SELECT * FROM " + typeFirstQueryParm + " WHERE IN_FOLDER('" + escapeQueryString(docId) + "') " + orderBy;
			
			queryData.documentSQL = "";
			// The SQL is stored in the slot for its type (folderSQL when folders come first,
			// documentSQL when documents do), and continueCMISQuery uses that slot to choose which
			// iterator the results go into.
			queryData.folderSQL = query;
			if (orderDescending) {
				queryData.documentSQL = query;
				queryData.folderSQL = "";	
			}
			
			queryData.typeId = typeFirstQueryParm;

			//only fetch needed ammount of data
			OperationContext opCtx = connection.getOperationContext();
			// continueCMISQuery takes its page size from
			// connection.getOperationContext().getMaxItemsPerPage(), so this must be set before
			// that call.
			opCtx.setMaxItemsPerPage(pageSize);

			//get objects
			ForwardPager<CmisObject> pager = continueCMISQuery(request, queryData, (int) skipCount, connection);
			mediator.setServer(connection);			
			hits = (List<CmisObject>) pager.loadNextPage();

			// Only a short first page triggers the second query; a full page of the first type is
			// returned on its own, and the other type is not fetched for this page.
			if (pageSize > hits.size()) {
				//first query returned less than a page, fill the rest from the other query
				nameOrderable = CMISUtil.isPropertyOrderable(cmisSession, typeSecondQueryParm, orderByParam)
						&& isPropertyDefined(cmisSession, typeSecondQueryParm, orderByParam);
				orderBy = "";
				if(nameOrderable){
					orderBy = " ORDER BY " + orderByParam;
					if(orderDescending) {
						orderBy += " DESC";
					}
				}
				query = "SELECT * FROM " + typeSecondQueryParm + " WHERE IN_FOLDER('" + escapeQueryString(docId) + "') " + orderBy;
				queryData.documentSQL = query;
				queryData.folderSQL = "";
				if (orderDescending) {
					queryData.documentSQL = "";
					queryData.folderSQL = query;	
				}
				queryData.typeId = typeSecondQueryParm;
				skipCount = 0;
				// The second query asks only for the remaining room; with a page size of 50 and 20
				// folders returned, it fetches at most 30 documents from offset 0.
				pageSize = pageSize - hits.size();
				opCtx = connection.getOperationContext();
				opCtx.setMaxItemsPerPage(pageSize);
				
				//continue fetching objects
				pager = continueCMISQuery(request, queryData, (int) skipCount, connection);
				hits.addAll((List<CmisObject>) pager.loadNextPage());
			}
			
			// After a second query, pager refers to that query, so the end-of-results test and the
			// saved continuation data describe the second type.
			if (pager.isEndReached()) {
				mediator.setMaxResultsReached(true);
			} else {
				mediator.setMaxResultsReached(false);
				mediator.setContinuationData(queryData.saveToString());
			}

		
			// Distinct type definitions of the returned objects, used for their class
			// descriptions.
			Collection<TypeDefinition> classDescriptions = findUniqueTypeDefinitions(hits);
			mediator.setClassDescriptions(classDescriptions);
			// The parent id is read back from the continuation data built from docId.
			mediator.setParentDocID(queryData.folderId);
		
			// This replaces the flag set from isEndReached above, so the final value comes from
			// isMaxResultsReached on the last pager used.
			mediator.setMaxResultsReached(pager.isMaxResultsReached());
			mediator.setServerName(serverName);
			
			mediator.setSearchResults(hits);
			
			String folderName = request.getParameter("name");
			if(folderName!=null){
				// With the folder's name present, the message names it along with the hit count;
				// otherwise a generic result-count message is used.
				mediator.addMessage("openFolder.returned", new Object[] { folderName, hits.size() } );
			}
			else{
				mediator.addMessage("search.results.returned", hits.size()); //$NON-NLS-1$
			}
			
			// process repository configuration
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request); 
			// Defaults apply only when no browsing columns are set yet, so existing column choices
			// are not overwritten.
			if(repositoryConfig != null && mediator.getDisplayedColumnsForBrowsing() == null){
				// magazine default columns
				String[] folderMagazineDefaultColumns = repositoryConfig.getFolderMagazineDefaultColumns();
				mediator.setMagazineDisplayColumns(folderMagazineDefaultColumns);
				
				// default folder columns
				String[] folderDefaultColumns = repositoryConfig.getFolderDefaultColumns();
				// A folder column list is applied only if it holds more than one entry, or one
				// non-empty entry; for example, [""] is ignored while ["Name"] is applied.
				if(folderDefaultColumns != null && (folderDefaultColumns.length > 1 || (folderDefaultColumns.length == 1 && folderDefaultColumns[0] != null && folderDefaultColumns[0].length() > 0))){
					mediator.setDisplayedColumnsForBrowsing(folderDefaultColumns);
				}				
			}

		} catch (Exception e) {
            // Failures are not rethrown; they are logged and added as a general error with the
            // exception's message, leaving any mediator fields set before the failure in place.
            Logger.logError(CMISOpenFolderAction.class, methodName, request, e);
            mediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true if the given name is the query name or id of a property defined on the type.
	 */
	private static boolean isPropertyDefined(Session session, String typeId, String propertyName) {
		TypeDefinition typeDef = session.getTypeDefinition(typeId);
		if (typeDef == null || typeDef.getPropertyDefinitions() == null) {
			return false;
		}
		// A match on either the query name or the property id counts, so order_by may hold either
		// form.
		for (PropertyDefinition<?> def : typeDef.getPropertyDefinitions().values()) {
			if (propertyName.equals(def.getQueryName()) || propertyName.equals(def.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Escapes backslashes and single quotes for use inside a CMIS query string literal.
	 */
	private static String escapeQueryString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again; O'Brien\x becomes O\'Brien\\x.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Execute a CMIS semantic web service "open folder" using the navigation service
	 * 
	 * @param request
	 * @param response
	 * @param docId
	 * @param pageSize
	 * @param mediator
	 */
	public static void openFolder(String serverName, HttpServletRequest request,
			HttpServletResponse response, boolean returnOnlyFolders,
			String docId, int pageSize,
			long skipCount,
			CMISSearchResultsMediator mediator, Session cmisSession, CMISConnection connection) {
			
		String methodName = "openFolder"; //$NON-NLS-1$

		mediator.setServerName(serverName);
		mediator.setPageSize(pageSize);
		
		try {
			Collection<TypeDefinition> cds = null;
			
			mediator.setServer(connection);
			
			// The children are fetched one page at a time, starting at skipCount and filtered by
			// the connection's browse filter.
			List<CmisObject> hits = FolderGetChildren.getChildren(docId, cmisSession, returnOnlyFolders, connection, pageSize, skipCount, connection.getBrowseFilter());
			
			//If the number of children in this folder is the same or more than the page size...needs paging technique
			if ( hits.size() >= pageSize )
			{
				// A full page is taken to mean there may be more, so continuation data is stored
				// even when the folder holds exactly pageSize children; the data holds only docId,
				// the folders-only flag and the server name.
				CMISQueryContinuationData openFolderData = new CMISQueryContinuationData(docId, returnOnlyFolders, serverName);
				mediator.setContinuationData(openFolderData.saveToString());
			}				

			cds = findUniqueTypeDefinitions(hits);
			
			mediator.setClassDescriptions(cds);
			mediator.setServerName(serverName);
			mediator.setSearchResults(hits);
			mediator.setParentDocID(docId);
			// The navigation path never reports the end of results as reached.
			mediator.setMaxResultsReached(false);
			
			// display status message
			String folderName = request.getParameter("name");
			if(folderName != null){
				mediator.addMessage("openFolder.returned", new Object[] { folderName, hits.size() } );
			}
			else{
				mediator.addMessage("search.results.returned", hits.size()); //$NON-NLS-1$
			}

			// process repository configuration
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request); 
			if(repositoryConfig != null && mediator.getDisplayedColumnsForBrowsing() == null){
				// magazine default columns
				String[] folderMagazineDefaultColumns = repositoryConfig.getFolderMagazineDefaultColumns();
				mediator.setMagazineDisplayColumns(folderMagazineDefaultColumns);
				
				// default folder columns
				String[] folderDefaultColumns = repositoryConfig.getFolderDefaultColumns();
				if(folderDefaultColumns != null && (folderDefaultColumns.length > 1 || (folderDefaultColumns.length == 1 && folderDefaultColumns[0] != null && folderDefaultColumns[0].length() > 0))){
					mediator.setDisplayedColumnsForBrowsing(folderDefaultColumns);
				}				
			}
		} catch (Exception e) {
            Logger.logError(CMISOpenFolderAction.class, methodName, request, e);
            mediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
		}
	}
		
	
	/**
	 * Prepends a descending sort on cmis:baseTypeId to the context's existing order; "cmis:name"
	 * becomes "cmis:baseTypeId DESC,cmis:name", and an empty or null order becomes
	 * "cmis:baseTypeId DESC".
	 */
	private OperationContext insertOrderByBaseTypeId(OperationContext tempOpCtx){
		
		PropertyDefinition<?> docBaseTypeId = (PropertyDefinition<?>) cmisSession.getTypeDefinition(BaseTypeId.CMIS_DOCUMENT.value()).getPropertyDefinitions().get("cmis:baseTypeId");
		
		boolean docBaseTypeIdIsOrderable = docBaseTypeId.isOrderable();
		
		PropertyDefinition<?> folderBaseTypeId = (PropertyDefinition<?>) cmisSession.getTypeDefinition(BaseTypeId.CMIS_FOLDER.value()).getPropertyDefinitions().get("cmis:baseTypeId");
		
		boolean folderBaseTypeIdIsOrderable = folderBaseTypeId.isOrderable();
		
        // The sort is added only when both the document and folder type definitions mark
        // cmis:baseTypeId as orderable; otherwise the context is returned unchanged.
        if ( docBaseTypeIdIsOrderable && folderBaseTypeIdIsOrderable) {
            String o = tempOpCtx.getOrderBy();
            /* Order by base type id such that folders will come first */
            tempOpCtx.setOrderBy("cmis:baseTypeId DESC" //$NON-NLS-1$
                    + ((o == null) || (o.length() == 0) ? "" : ',' + o)); //$NON-NLS-1$
        }
  		
		return tempOpCtx;
	}
	
	/**
	 * Continue a cmis query using an open ids continuation data object.
	 * 
	 * @param skipCount
	 *            number of results to skip
	 * @param queryData
	 *            the saved queryData object containing continuation information
	 */
	protected ForwardPager<CmisObject> continueCMISQuery(HttpServletRequest request, CMISQueryContinuationData queryData, int skipCount, CMISConnection connection) {
		ForwardPager<CmisObject> pager = null; 

		String sqlString = null;

		// documentSQL wins when both slots are filled; at most one query runs per call.
		if (StringUtils.isNotEmpty(queryData.documentSQL)) {
			sqlString = queryData.documentSQL;
		} else if (StringUtils.isNotEmpty(queryData.folderSQL)) {
			sqlString = queryData.folderSQL;
		}

		String typeId = queryData.typeId;

		Iterator<CmisObject> documentsIterator = null;
		Iterator<CmisObject> foldersIterator = null;
			
		OperationContext opCtx = connection.getOperationContext();
		// Both the query batch size and the pager's page size come from the operation context,
		// which callers set beforehand.
		int pSize = opCtx.getMaxItemsPerPage();
			
		// When queryData.typeId is null, the type passed to the query defaults to the one matching
		// the chosen slot.
		if (StringUtils.isNotEmpty(queryData.documentSQL)) {
			// get the results iterator
			if (typeId == null) {
				typeId = "cmis:document";
			}
			documentsIterator = CMISQuery.executeQueryAsObjectsIterator(request, connection,
					sqlString, skipCount, pSize, typeId, queryData.retrieveAllVersions).iterator();
		} else if (StringUtils.isNotEmpty(queryData.folderSQL)) {
			// get the results iterator
			if (typeId == null) {
				typeId = "cmis:folder";
			}
			foldersIterator = CMISQuery.executeQueryAsObjectsIterator(request, connection,
					sqlString, skipCount, pSize, typeId, queryData.retrieveAllVersions).iterator();
		}

		List<Iterator<CmisObject>> allIterators = new ArrayList<Iterator<CmisObject>>();
		
		// Folders-only mode adds only the folder iterator; otherwise whichever iterator exists is
		// added, with folders placed ahead of documents.
		if (queryData.returnOnlyFolders) {
			allIterators.add(foldersIterator);
		} else {
			// put folders first
			if (foldersIterator != null) {
				allIterators.add(foldersIterator);
			}

			if (documentsIterator != null) {
				allIterators.add(documentsIterator);
			}
		}
		
		IteratorWrapper<CmisObject> wrapperIterator = new IteratorWrapper<CmisObject>(allIterators);
		
		// The pager walks the combined iterators forward in pages of pSize.
		pager = new ForwardPager(wrapperIterator, pSize);
		
		return pager;
	}

	/**
	 * Check to see if the request can be handled given the current state.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

		String serverName = request.getParameter("repositoryId");
		String pid = request.getParameter("docid");

		if (Logger.isDebugLogged()) {
			Logger.logDebug(this, "executeAction", request,
					"Request Parameter: serverName = " + serverName);
			Logger.logDebug(this, "executeAction", request,
					"Request Parameter: documentID = " + pid);
		}

		// Both repositoryId and docid must be present, though either may be empty.
		return (serverName != null) && (pid != null);
	}

	/**
	 * deal with mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// executeAction casts getMediator to CMISSearchResultsMediator, so this must keep
		// returning that type.
		CMISSearchResultsMediator mediator = new CMISSearchResultsMediator(
				request, getResources(request), request.getLocale());
		return mediator;
	}
	

	/**
	 * Put FDC information in the log.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {

		// The three request parameters are logged at info level, including template, which this
		// action does not otherwise read.
		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template");
		String pid = request.getParameter("docid");

		Logger.logInfo(this, methodName, request,
				"Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request,
				"Request Parameter: itemTypeName = " + itemTypeName);
		Logger.logInfo(this, methodName, request,
				"Request Parameter: documentID = " + pid);
	}
}
