/*
 * Lists the documents checked out by one user, one page at a time, as JSON search results.
 * executeAction uses the userid parameter or, failing that, the connection's user. It checks the
 * sort property against the cmis:document definitions and fetches checked-out documents through an
 * operation context ordered by that property. DocumentIterator drops documents checked out by
 * other users and swaps older versions for their latest one, and ForwardPager takes one page from
 * it. The mediator receives the page, type definitions, sort settings, default columns from the
 * repository config and, when more results remain, a continuation string.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.cmis.CMISQueryContinuationData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.iterators.FilterIterator;

/**
 * Retrieves all checked out items owned by the current user (userid) or for a given userid.
 */
public class CMISGetCheckedOutItemsAction extends CMISBaseAction
{

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this,methodName, request);
		
		// get config information from the session and setup server connection information
		getConfigInfo(request);
		
		String userId = request.getParameter("userid");
		// Without a userid parameter, the list is for the user of the current connection.
		if (userId == null) {
		    userId = connection.getUserId();
		}
		Logger.logInfo(this, methodName, request, "userId: " + userId);
		
		String orderBy = request.getParameter("order_by");
		// A missing value or the "{NAME}" placeholder both sort by cmis:name.
		if (orderBy == null || orderBy.equals("{NAME}")) {
			orderBy = "cmis:name";
		}
		Logger.logInfo(this, methodName, request, "orderBy: " + orderBy);
		
		boolean orderDescending = getBooleanRequestParameter(request, "order_descending", false);
		Logger.logInfo(this, methodName, request, "orderDescending: " + orderDescending);
		
        CMISSearchResultsMediator mediator = (CMISSearchResultsMediator)getMediator(request);
		
			mediator.setServer(connection);
			
			try
			{
				// sort only by a property that cmis:document defines
				if (!isDocumentPropertyQueryName(orderBy)) {
					// Reached when the property is not a cmis:document query name. For example,
					// orderBy "my:prop" with descending false becomes the clause "cmis:name ASC".
					orderBy = "cmis:name";
				}
				// build the orderBy clause
				String orderByClause = orderBy + (orderDescending ? " DESC" : " ASC");
				// escape the user id for use in a CMIS query string literal
				String escapedUserId = userId == null ? null : userId.replace("\\", "\\\\").replace("'", "\\'");
				// Backslashes are doubled before quotes are escaped; reversing the order would
				// double the backslash added in front of each quote. For example, O'Brien becomes
				// O\'Brien inside the literal. This string is stored in the continuation data, not
				// run here.
				String sql = "SELECT * FROM cmis:document WHERE cmis:isVersionSeriesCheckedOutBy = '"
				             + escapedUserId + "' ORDER BY " + orderByClause;

				// The same ORDER BY clause drives the repository's ordering. The page size caps
				// the items fetched per page.
				OperationContext context = cmisSession.createOperationContext(
						null, // filter for properties the API should retrieve
						false,
						true,
						false,
						IncludeRelationships.NONE,
						null,
						false,
						orderByClause, // Ordering,           
						true, // cacheEnabled
						pageSize // maxItemsPerPage
						);
				
				// get iterator for checked out docs
				DocumentIterator filterIter = new DocumentIterator(cmisSession.getCheckedOutDocs(context).iterator(), userId);

				// ForwardPager sets isMaxResultsReached
				ForwardPager<Document> pager = new ForwardPager(filterIter, pageSize);
					
				// get the list and set it in searchResultsMediator
				List<Document> docs = pager.loadNextPage();

				// set query continuation data when more results remain
				if (!pager.isEndReached())
				{
					// Stored only when the pager stops before the end. filterCount records how
					// many documents the predicate has skipped so far, so a later page request can
					// account for them.
					CMISQueryContinuationData queryData = new CMISQueryContinuationData(null,sql, false, "cmis:document");
					queryData.service = "getCheckedOutItems";
					queryData.filterCount = filterIter.filterCount;
				    
					mediator.setContinuationData(queryData.saveToString());
				}

				mediator.setClassDescriptions(findUniqueTypeDefinitions(docs));
				mediator.setMaxResultsReached(pager.isMaxResultsReached());
				mediator.setSearchResults(docs);
				mediator.setPageSize(pageSize);
				mediator.addMessage("checkedOutItems.returned", Integer.valueOf(docs.size()));
				
				// if we don't have any information for default displayed columns, get it using information from the 
				// repository config
				RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
				if (repositoryConfig != null)
				{
					if (mediator.getDisplayedColumnsForBrowsing() == null)
					{
						String[] columns = repositoryConfig.getFolderDefaultColumns();
						// Columns are used when there is more than one entry or exactly one
						// non-empty entry. For example, [""] is rejected and no default columns
						// are set.
						if (columns != null && (columns.length > 1 || (columns.length == 1 && columns[0] != null && columns[0].length() > 0)))
					    	mediator.setDisplayedColumnsForBrowsing(columns);
										
						// get default magazine columns
						mediator.setMagazineDisplayColumns(repositoryConfig.getFolderMagazineDefaultColumns());
					}
				}
				
				mediator.setSortByProperty(orderBy);
				// The mediator uses -1 for descending and 1 for ascending.
				mediator.setSortDirection(orderDescending ? -1 : 1);
				
			} catch (Exception e)
			{
	            logFDC(request, response, null,methodName);
	            Logger.logError(this, methodName, request, e);
	            mediator.addError("error.exception.general", e.getMessage());
			}

			// write out the mediator in JSON format
			if(Logger.isDebugLogged())
			{
				String jsonString = mediator.toJSONString();
				Logger.logDebug(this,methodName,request,  "JSON response: " + jsonString);
			}
			writeJSONMediator(request, response);
		
		Logger.logExit(this,methodName, request);
	}

	/**
	 * Returns true only when queryName equals the query name of some property definition of
	 * cmis:document. A missing type or missing definitions gives false, so the caller falls back
	 * to cmis:name.
	 */
	private boolean isDocumentPropertyQueryName(String queryName)
	{
		ObjectType documentType = cmisSession.getTypeDefinition("cmis:document");
		Map<String, PropertyDefinition<?>> definitions = documentType == null ? null : documentType.getPropertyDefinitions();
		if (definitions != null) {
			for (PropertyDefinition<?> definition : definitions.values()) {
				if (queryName.equals(definition.getQueryName()))
					return true;
			}
		}
		return false;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		logFDC(request, response, null, "validateRequest");
		// Only repositoryId is required; the request parameters are logged on every validation.
		return (request.getParameter("repositoryId") != null);		
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		CMISSearchResultsMediator mediator = new CMISSearchResultsMediator(request, 
				getResources(request), request.getLocale());
		// The server name is set once here from the repositoryId parameter.
		mediator.setServerName(request.getParameter("repositoryId"));
		return mediator;
	}
	
	protected void logFDC(HttpServletRequest	request, 
						HttpServletResponse 	response, 
						Object 					param, 
						String 					method)
	{
		Logger.logInfo(this,method,request,"Request Parameter: repositoryId = " + request.getParameter("repositoryId"));
		Logger.logInfo(this,method,request,"Request Parameter: userid = " + request.getParameter("userid"));
	}
    
    /**
     * Yields only documents whose checked-out-by value equals the given user id, ignoring case. It
     * counts each document it drops.
     */
    public static class DocumentIterator extends FilterIterator
    {
        /**
         * Incremented once for each document the predicate rejects; executeAction copies it into
         * the continuation data.
         */
        public int filterCount = 0;
        public DocumentIterator(Iterator<Document> itr, final String userId) 
        {
            super(itr);
            setPredicate(new Predicate()
            {
                @Override
                public boolean evaluate(Object object)
                {
                    // A document with a null checked-out-by value is rejected, because
                    // equalsIgnoreCase(null) returns false.
                    boolean b = userId.equalsIgnoreCase(((Document)object).getVersionSeriesCheckedOutBy());
                    if (!b)
                        filterCount++;
                    return b;
                }
            });
        }
        /**
         * The predicate runs before this substitution, so the filter sees the fetched document
         * rather than its latest version.
         */
        @Override
        public Object next()
        {
            // returns the latest version of a versionable document that is not the latest version, otherwise the document itself
            Document doc = (Document)super.next();
            // A null isLatestVersion also yields the document itself.
            return (doc != null && ((DocumentType) doc.getType()).isVersionable() && doc.isLatestVersion() != null && !doc.isLatestVersion()) ? doc.getObjectOfLatestVersion(false) : doc;
        }
    }
}
