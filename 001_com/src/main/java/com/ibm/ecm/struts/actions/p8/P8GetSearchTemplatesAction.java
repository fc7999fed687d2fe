/*
 * Lists the saved searches of a repository, optionally restricted to a teamspace, and returns them
 * as search results. executeAction builds a select list of document properties, extended when the
 * search or unified search add-ons are installed. buildSearchSQL turns that list into a query, and
 * runStoredSearchQuery runs it and collects the matching Documents, skipping those
 * rmSearchTemplate marks. The hits go into a P8SearchResultsBean on the P8SearchResultsMediator
 * with the StoredSearch class description, plus IcnSearch under unified search. A missing
 * repositoryId or any exception becomes an error on the mediator, which is then written as JSON.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/*
 * P8GetSearchTemplatesAction returns the saved searches of a repository or teamspace.
 */
public class P8GetSearchTemplatesAction extends P8BaseAction {
	
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
    	
        // Get the mediator from the request
        P8SearchResultsMediator mediator = (P8SearchResultsMediator) getMediator(request);
        
        // Connect to the P8 content engine
        P8Connection connection = getConnection(request);
        
        // get parameters passed 
        String serverName = request.getParameter("repositoryId");
        // workspaceId serves two roles. With getTeamspaceSavedSearches it names the folder the
        // query is limited to; otherwise it is used to load the teamspace's own list of search
        // ids.
        String teamspaceId = request.getParameter("workspaceId");
        Logger.logDebug(this, methodName, request, "teamspaceId = " + teamspaceId);
        boolean getTeamspaceSavedSearches = false;
        String getTeamspaceSavedSearchesParm = request.getParameter("getTeamspaceSavedSearches");
        if (getTeamspaceSavedSearchesParm != null) {
        	// parseBoolean yields true only for "true" in any letter case; any other value leaves
        	// the flag false.
        	getTeamspaceSavedSearches = Boolean.parseBoolean(getTeamspaceSavedSearchesParm);
        }
        
        // Only the work below is guarded; the parameters above are read before it.
        try {
            // verify caller is passing non-null parameter
            if (serverName != null && serverName.trim().length() >= 1) {
                // set repository id
                mediator.setServerName(serverName);          
             
                Logger.logDebug(this, methodName, request, " connection = " + connection.getCEConnection());
                
                // set up properties to retrieve for each saved search
                StringBuilder baseSelectList = new StringBuilder();
                // Names are comma-joined with no trailing comma, so every later addition starts
                // with a comma.
                baseSelectList.append("DocumentTitle").append(",");
                baseSelectList.append("Description").append(",");
                baseSelectList.append("Id").append(",");
                baseSelectList.append("VersionSeries").append(",");
                baseSelectList.append("ClassDescription").append(",");
                baseSelectList.append("MimeType").append(",");
                baseSelectList.append("DateLastModified").append(",");
                baseSelectList.append("Creator").append(",");
                baseSelectList.append("DateCreated").append(",");
                baseSelectList.append("LastModifier").append(",");
                baseSelectList.append("IsReserved").append(",");
                baseSelectList.append("Reservation").append(",");
                baseSelectList.append("IsCurrentVersion").append(",");
                baseSelectList.append("IsFrozenVersion").append(",");
                baseSelectList.append("IsVersioningEnabled").append(",");
                baseSelectList.append("MajorVersionNumber").append(",");
                baseSelectList.append("MinorVersionNumber").append(",");
                baseSelectList.append("VersionStatus").append(",");
                baseSelectList.append("ContentSize").append(",");
                baseSelectList.append("ReplicationGroup").append(",");
                baseSelectList.append("CompoundDocumentState");
                
                // IcnAutoRun and IcnShowInTree are selected only when the search add-on is
                // installed.
                if (connection.isSearchAddOnInstalled()) {
                	baseSelectList.append(",").append("IcnAutoRun");
                	baseSelectList.append(",").append("IcnShowInTree");
                }

                List<Document> hits = new ArrayList<Document>();
                SearchScope searchScope = new SearchScope(connection.getObjectStore());
                PropertyFilter filter = P8Query.getDocumentPropertyFilter();
                
                // when the unified search add-on is installed, unified
                // searches are retrieved along with stored searches
            	if (connection.isUnifiedSearchAddOnInstalled()) {
                    // append searching repositories
                    StringBuilder storedSearchSelectList = new StringBuilder(baseSelectList);
                    // In unified mode IcnSearchingRepositories is selected, along with ApplicationName,
                    // which rmSearchTemplate reads.
                    storedSearchSelectList.append(","). append("IcnSearchingRepositories");
                    // ApplicationName is selected in both branches because rmSearchTemplate reads
                    // it from each result.
                    storedSearchSelectList.append(",").append("ApplicationName");

                    
                    // build search SQL object
                    SearchSQL searchSQL = buildSearchSQL(storedSearchSelectList, getTeamspaceSavedSearches, teamspaceId, true);
                    
                    // Both branches fill the same hits list through the same method and differ
                    // only in the select list and the query shape.
                    runStoredSearchQuery(request, connection, searchScope, searchSQL, filter, getTeamspaceSavedSearches, teamspaceId, hits);
            	}
            	else {
            		// stored search
                    StringBuilder storedSearchSelectList = new StringBuilder(baseSelectList);
                    storedSearchSelectList.append(",").append("ApplicationName");
                    
                    SearchSQL searchSQL = buildSearchSQL(storedSearchSelectList, getTeamspaceSavedSearches, teamspaceId, false);
                    
                    runStoredSearchQuery(request, connection, searchScope, searchSQL, filter, getTeamspaceSavedSearches, teamspaceId, hits);

            	}
            			            
                // save the hits
                P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
                // The hits keep the query's DocumentTitle order, minus the documents filtered out.
                searchResultsBean.setHits(hits);
                mediator.setSearchResultsBean(searchResultsBean);
                
                // add StoredSearch class description
                mediator.addClassDescription(Factory.ClassDescription.
                    fetchInstance(connection.getObjectStore(), "StoredSearch", null));

            	// The IcnSearch class description is added only when unified search results may be
            	// present.
            	if (connection.isUnifiedSearchAddOnInstalled()){
            		// add IcnSearch class description
            		mediator.addClassDescription(Factory.ClassDescription.
            				fetchInstance(connection.getObjectStore(), "IcnSearch", null));
            	}
            } else {
                // repository id parameter is missing, return error
                mediator.addError("error.parm.null", "repositoryId");
            }

        } catch (Exception e) {
            // The literal "executeAction" is passed here instead of the methodName variable.
            logFDC(request, response, null, "executeAction");
            Logger.logError(this, "executeAction", request, e);
            mediator.addError("error.exception.general", e.getMessage());
        }
        
        Logger.logExit(this, "executeAction", request);

        // use the P8Mediator to return JSON data
        writeJSONMediator(request, response);      
    }

    /**
     * Builds the query for the saved searches.
     */
	private SearchSQL buildSearchSQL(StringBuilder selectList, 
			boolean getTeamspaceSavedSearches, 
			String teamspaceId, 
			boolean includeUnifiedSearches) {
        // create the query
        SearchSQL searchSQL = new SearchSQL();
        // The select list is used exactly as built by the caller.
        searchSQL.setSelectList(selectList.toString());
        
        // set the from class to "Document" and allow subclasses
        if (includeUnifiedSearches) {
            // The alias "d" is required because the IsClass conditions below refer to it.
            searchSQL.setFromClauseInitialValue("Document", "d", true);
        }
        else {
            // set the from class to "StoredSearch" and allow subclasses
            searchSQL.setFromClauseInitialValue("StoredSearch", null, true);
        }
        
        // build the where clause
        StringBuilder whereClause = new StringBuilder();
        
        if (includeUnifiedSearches) {
        	// With unified searches and a teamspace, the final clause reads "(IsClass(d,
        	// StoredSearch) OR IsClass(d, IcnSearch)) AND This INSUBFOLDER ('…') AND VersionStatus
        	// = 1 AND (SearchType = 1 OR SearchType = 2)".
        	whereClause.append("(IsClass(d, ")
        		.append("StoredSearch").append(") OR IsClass(d, ")
        		.append("IcnSearch").append(")) AND ");
        }
            
        if (getTeamspaceSavedSearches) {
            // making sure we only retrieve saved searches for this teamspace
            String teamspaceIdentity = P8Util.getObjectIdentity(teamspaceId);
            // Single quotes in the identity are doubled, so O'x becomes O''x and stays inside the
            // quoted SQL literal.
            whereClause.append("This INSUBFOLDER ('").append(StringUtils.replace(teamspaceIdentity, "'", "''")).append("') AND ");
        }
        
        // These conditions are appended in every case and close the clause, which is why each
        // earlier part ends in " AND ".
        whereClause.append("VersionStatus = 1 AND (SearchType = 1 OR SearchType = 2)");
        
        searchSQL.setWhereClause(whereClause.toString());
        
        // order results by title
        searchSQL.setOrderByClause("DocumentTitle");
		// Results are ordered by DocumentTitle.
		return searchSQL;
	}

	/**
	 * Runs the query and adds the matching saved searches to hits.
	 */
	private void runStoredSearchQuery(
			HttpServletRequest request,
			P8Connection connection,
			SearchScope searchScope, 
			SearchSQL searchSQL,
			PropertyFilter filter, 
			boolean getTeamspaceSavedSearches, 
			String teamspaceId,
			List<Document> hits) throws Exception {
		String methodName = "runStoredSearchQuery";
		boolean workspaceMode=false;
		// All matching results are consumed through the iterator below.
		IndependentObjectSet resultsObjectSet = searchScope
				.fetchObjects(searchSQL, 0, filter, true);
		
		// retrieve the hits from the result object set
		Iterator resultsObjectSetIterator = resultsObjectSet.iterator();
		
		// In teamspace mode the query is already limited to the teamspace folder, so only the
		// rmSearchTemplate check applies.
		if (getTeamspaceSavedSearches) {
			while (resultsObjectSetIterator.hasNext()) {
				Document resultsObject = (Document)resultsObjectSetIterator.next();
				// skip RM and IER searches
				if (!rmSearchTemplate(resultsObject)) {	
					hits.add(resultsObject);
				}
			}
		}else{
			// Otherwise a workspaceId, if given, is used to load the teamspace's search ids.
			List<String> teamspaceSearchIds=new ArrayList<String>();
			if(teamspaceId!=null && teamspaceId.length()>0){
			    P8TeamspaceService teamspaceService = new P8TeamspaceService(connection.getCEConnection(), connection.getDomain(), connection.getObjectStore(), connection, request);
			    Logger.logDebug(this, methodName, request, "retrieving teamspace");
			    Teamspace teamspace = teamspaceService.retrieveTeamspace(teamspaceId, "searches", "instance", false);
			    if(teamspace!=null){
				teamspaceSearchIds = teamspace.getSearches();  // setting up search ids
				if(teamspaceSearchIds!=null && !teamspaceSearchIds.isEmpty()){
				    // The id filter is used only when the teamspace exists and lists at least one
				    // search. Otherwise every repository search is returned.
				    workspaceMode=true;
				} else {
				    Logger.logDebug(this, methodName, request, "No search found in the teamspace.  Defaulting to repository list");
				}    
			    } else {
				Logger.logDebug(this, methodName, request, "teamspace not found!");
			    }
			}
			while (resultsObjectSetIterator.hasNext()) {
				Document resultsObject = (Document)resultsObjectSetIterator.next();
				// skip RM and IER searches
				if (!rmSearchTemplate(resultsObject)) {	
					if(workspaceMode){
						Properties p = resultsObject.getProperties();
						// Matching is exact string equality between the Id's string form and the
						// entries from getSearches().
						String tempId = p.getIdValue("Id").toString();								
						Logger.logDebug(this, methodName, request, "tempId = " + tempId);
						if(teamspaceSearchIds.contains(tempId)){
							Logger.logDebug(this, methodName, request, "found match in workspace. adding it to the collection");
							hits.add(resultsObject);
						} else {
							Logger.logDebug(this, methodName, request, "did not find match in workspace for : " + tempId);
						}
					}else{
						hits.add(resultsObject);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when ApplicationName is exactly "RM" or "IER". A null name, or an
	 * EngineRuntimeException while reading it, gives false, so that document is kept.
	 */
	private boolean rmSearchTemplate(Document resultsObject){
		
		boolean result=false;
		try{
			String applicationName = resultsObject.getProperties().getStringValue("ApplicationName");		
			
			if (StringUtils.equals(applicationName, "RM")
				|| StringUtils.equals(applicationName, "IER")) {					
				result=true;
			}
		}catch(EngineRuntimeException e){
			// do nothing
		}
		return result;
	}

    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        // A missing repositoryId is not rejected here; executeAction reports it on the mediator.
        return true;
    }

    protected BaseMediator createMediator(HttpServletRequest request) {
        // The connection is obtained when the mediator is created, because the mediator's
        // constructor takes it.
        P8Connection connection = getConnection(request);
        P8SearchResultsMediator mediator = new P8SearchResultsMediator(request, getResources(request),
                request.getLocale(), connection);
        request.setAttribute("mediator", mediator);
        return mediator;
    }

    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        String serverName = request.getParameter("repositoryId");
        // Only repositoryId is logged on failure.
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
    }
}
