package com.ibm.ecm.util.p8;

import com.filenet.api.collection.EngineSet;
import com.filenet.api.collection.PageIterator;
import com.filenet.api.constants.MergeMode;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.serviceability.Logger;

import java.util.HashSet;

import javax.servlet.ServletRequest;

/******************************************************************
 * P8 specific PagingIterator for searches
 * 
 ******************************************************************/
public class P8SearchIterator extends P8PagingIterator
{
	
	/**
	 * constructing the search PagingIterator, needs a request, a P8Connection object, 
	 * P8SearchContinuationData and a page size.
	 * 
	 * @param httpRequest
	 * @param p8Connection
	 * @param searchContinuationData
	 * @param pageSize
	 */
	public P8SearchIterator(ServletRequest httpRequest, final P8Connection p8Connection, final P8SearchContinuationData searchContinuationData,
            final int pageSize) {
		super(httpRequest, p8Connection, searchContinuationData, pageSize);
	}
	
	/**
	 * returns a single page (batch of results) for the current query - running either pure SQL or using the P8CeSearchUtil
	 */
	@Override
	protected PageIterator getPageIterator(final boolean secondQuery, final int currentPageSize) {
		// A page size below 1 yields null, not an empty iterator, so callers must handle null.
		if (currentPageSize < 1) {
			return null;
		}
		PageIterator pi = null;
		// A stored search takes precedence over plain SQL whenever one is set up. Otherwise the
		// SQL strings from the continuation data are run.
		if (isStoredSearchSet()) {
			pi = executeStoredSearch(secondQuery, currentPageSize);
		} else {
			pi = runSql(secondQuery,currentPageSize);
		}
		return pi;
	}
	
	/**
	 * checks if we have all info for running a stored search
	 * 
	 * @return
	 */
	private boolean isStoredSearchSet(){
		// Params for either kind are enough here. executeStoredSearch can still return null if the
		// params for the current part are missing.
		return ((searchContinuationData.ceDocumentSearchParams != null || searchContinuationData.ceFolderSearchParams != null) 
				&& (searchContinuationData.ceStoredSearch != null));
	}
	
	/**
	 * checks if the current part of the query is searching for folders rather than documents.
	 * 
	 * @param secondQuery
	 * @return
	 */
	private boolean isSearchingForFolders(final boolean secondQuery){
		// The search runs in up to two parts. With returnOnlyFolders, both parts use folders.
		// Otherwise, in ascending order the first query is folders and the second documents; in
		// descending order it is the reverse. For example, descending=true with secondQuery=false
		// gives documents.
		return (searchContinuationData.returnOnlyFolders
				|| (!searchContinuationData.descending && !secondQuery)
				|| (searchContinuationData.descending && secondQuery));		
	}
	
	/**
	 * retrieves the SQL statement of the right type (folders/documents) from the SearchContinuationData and calls invokeSql
	 * 
	 * @param secondQuery
	 * @param currentPageSize
	 * @return the resultset as performed by CE
	 */
	private PageIterator runSql(final boolean secondQuery,final int currentPageSize) {
		// check for which part of the super-set for the continuation documents we are querying presently
		String sql = null;
		if (isSearchingForFolders(secondQuery)) {
			sql = searchContinuationData.folderSQL;
		} else {
			sql = searchContinuationData.documentSQL;
		}
		// A null or empty statement for the current part returns null, so that part yields no
		// results.
		if (sql != null && (sql.length() >= 1)) {
			return invokeSql(sql,secondQuery,currentPageSize);
		}
		return null;
	}
	
	/**
	 * runs the given SQL statement against a specific connection (using the object store
	 * and connection params given.
	 * 
	 * @param sql
	 * @param secondQuery
	 * @param currentPageSize
	 * @return
	 */
	PageIterator invokeSql(final String sql,final boolean secondQuery,final int currentPageSize) {
		Logger.logEntry(this,"invokeSql",loggingContext);
		if (sql == null || (sql.length() < 1))
			return null;
		Logger.logDebug(this,"invokeSql",loggingContext,"sql: " + sql);
		
		SearchSQL search = new SearchSQL(sql);
		PropertyFilter pf = null;
		if (isSearchingForFolders(secondQuery)) {
			pf = P8Query.getFolderPropertyFilter();
		} else {
			pf = P8Query.getDocumentPropertyFilter();
		}
		// The filter is widened before fetching, so properties named in the statement arrive with
		// the same fetch.
		updatePropertyFilter(pf,sql);
		
    	final SearchScope searchScope = getSearchScope();
    	
    	// Ranked or row-based searches return rows, other searches return objects. The cast below
    	// relies on both being an EngineSet. The TRUE argument asks for a continuable result so
    	// further pages can be read.
    	final Object results = (searchContinuationData.orderByRank || searchContinuationData.fetchRows)?
    			searchScope.fetchRows(search, Integer.valueOf(currentPageSize), pf, Boolean.TRUE):searchScope.fetchObjects(search, Integer.valueOf(currentPageSize), pf, Boolean.TRUE);
		Logger.logExit(this,"invokeSql",loggingContext);
		return ((EngineSet)results).pageIterator();
	}

	/**
	 * adjusts the property filter depending on the statement. If for instance a recommendation filter occurs in the SELECT clause, additional properties
	 * have to be returned
	 * 
	 * @param propertyFilter
	 * @param sql
	 */
    protected void updatePropertyFilter(final PropertyFilter propertyFilter, final String sql) {
		Logger.logEntry(this,"updatePropertyFilter",loggingContext);
    	if (sql == null || (sql.length() < 1) || propertyFilter == null)
    		return;
    	// Names already included are collected so that a trigger property is not added twice. Only
    	// the trigger name is checked, so companions such as Id may be added again.
    	final FilterElement[] filter = propertyFilter.getIncludeProperties();
    	final HashSet<String> propNames = new HashSet<String>(filter.length);
    	for (int i = 0; i < filter.length; i++) {
    		propNames.add(filter[i].getValue());
    	}
    	// recommendations added to sql statement
    	if (sql.indexOf("[ClbRecommendations]") > -1 && !propNames.contains("ClbRecommendations")) {
    		Logger.logDebug(this,"updatePropertyFilter",loggingContext,"include recommendation property filter");
    		// Each trigger property is added with recursion depth 1, together with the companion
    		// properties its values need.
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ClbRecommendations", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Id", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ClbOriginator", null));
    	}

    	// tags added to sql statement
      	if (sql.indexOf("[ClbTags]") > -1 && !propNames.contains("ClbTags") ) {
    		Logger.logDebug(this,"updatePropertyFilter",loggingContext,"include tags property filter");
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ClbTags", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Id", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ClbTagValue", null));
    	}
      	// thumbnails added to sql statement
      	if (sql.indexOf("[CmThumbnails]") > -1 && !propNames.contains("CmThumbnails") ) {
    		Logger.logDebug(this,"updatePropertyFilter",loggingContext,"include thumbnails property filter");
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "CmThumbnails", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Image", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "MimeType", null));
    	}
      	// box collaborations added to sql statement
      	if (sql.indexOf("[IcnBoxSummaryShareRecords]") > -1 && !propNames.contains("IcnBoxSummaryShareRecords") ) {
    		Logger.logDebug(this,"updatePropertyFilter",loggingContext,"include box collaboration records property filter");
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxSummaryShareRecords", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Id", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Creator", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxClientId", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxFileId", null));
    		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxSharedDocument", null));
    	}
		Logger.logExit(this,"updatePropertyFilter",loggingContext);
	}
    
	/**
	 * executes a stored search using the correct search params, stored search object and object store
	 * @param secondQuery
	 * @param currentPageSize
	 * @return
	 */
	private PageIterator executeStoredSearch(final boolean secondQuery, final int currentPageSize) {
		// check for which part of the super-set for the continuation documents we are querying presently 
		final Object searchParams = (isSearchingForFolders(secondQuery)) ? searchContinuationData.ceFolderSearchParams : searchContinuationData.ceDocumentSearchParams;
		// If the current part has no params, it yields no page.
		if (searchParams == null)
			return null;

		return invokeStoredSearch(searchParams,secondQuery,currentPageSize);
	}

	/**
	 * executes the given searchparams as a stored search
	 * 
	 * @param searchParams
	 * @param secondQuery
	 * @param currentPageSize 
	 * @return the resultset
	 **/
	PageIterator invokeStoredSearch(final Object searchParams,final boolean secondQuery, final int currentPageSize) {
		Logger.logEntry(this,"invokeStoredSearch",loggingContext);
		if (searchParams == null)
			return null;
    	final SearchScope searchScope = getSearchScope();
		final boolean searchFolders = isSearchingForFolders(secondQuery);
		// This class name is the FROM target of the stored search and must match the property
		// filter chosen below.
		final String fromClass = (searchFolders) ? "Folder" : "Document";

		final PropertyFilter pf = searchFolders?
				P8Query.getFolderPropertyFilter() : P8Query.getDocumentPropertyFilter();

		final EngineSet resultsRowtSet = P8CeSearchUtilProxy.executeStoredSearch( 
				searchScope,
				searchContinuationData.ceStoredSearch,
				fromClass,
				searchParams,
				currentPageSize,
				pf, searchContinuationData.orderByRank);
		// A null result from the stored search falls back to plain SQL for the same part.
		if (resultsRowtSet == null) {
			return runSql(secondQuery, currentPageSize);
		}
		Logger.logExit(this,"invokeStoredSearch",loggingContext);
		return resultsRowtSet.pageIterator();
	}
	
	/**
	 * returns a SearchScope object either for one single or multiple object stores
	 * 
	 * @return
	 */
    private SearchScope getSearchScope(){
    	// At least one object store id is required, because a single id is read as osIds[0].
    	final String[] osIds = searchContinuationData.getObjectStoreIds();
    	final SearchScope searchScope;
    	if (osIds.length > 1) {
    		final ObjectStore[] ceStores = new ObjectStore[osIds.length];
    		for (int i = 0; i < osIds.length; i++) {
    			final ObjectStore ceStore = P8Util.getObjectStore(connection,osIds[i]);
    			ceStores[i] = ceStore;
    		}
    		// With several stores, mergeUnion picks UNION; otherwise results must be present in
    		// all stores (INTERSECTION).
    		searchScope = new SearchScope(ceStores,
        			(searchContinuationData.mergeUnion)
        			? MergeMode.UNION
        			: MergeMode.INTERSECTION);
    	}
    	else {
    		// only one object store
    		searchScope = new SearchScope(P8Util.getObjectStore(connection,osIds[0]));
    	}
    	return searchScope;
    }
}
