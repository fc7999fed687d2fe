package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMQueryService;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMSearchQuery;
import com.ibm.ecm.util.cm.CMSearchTemplate;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResources;

/**
 * Runs a search from a JSON search query, from JSON search template criteria,
 * or from a stored search template identified by name.
 * 
 * Requires an authenticated, configured connection.
 * 
 * Input parameters:
 * "template_name" Name of a stored search template (used when no JSON is posted)
 * "teamspaceId" ID substituted for the "This Teamspace" folder macro
 * "order_by" / "order_descending" Optional sort overrides
 */
public class CMSearchAction extends CMBaseAction {
    
    /**
     * Indicates whether MIME types should be returned in the results
     */
    private boolean includeMIMETypes = true;
    
    /**
     * Indicates if Max Return needs to be used
     */
    private boolean useMaxResults = false;
    
    @Override
    public void executeAction(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        // get parameters
        final String repositoryId = request.getParameter("repositoryId");
        // The counter starts before any datastore work and is stopped before each return.
        PchUserMonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, PCHCounters.SEARCH);
        counter.start();
        final CMConnection connection = getConnection(request);
        final DKDatastoreICM dataStore = connection.getDatastore();
        final CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
        final String templateName = request.getParameter("template_name");
        final String teamspaceId = request.getParameter("teamspaceId");
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
        Logger.logDebug(this, methodName, request, "template_name = " + templateName);
        Logger.logDebug(this, methodName, request, "teamspaceId = " + teamspaceId);
        
        // parm to include records
        String includeRecords = request.getParameter("include_records");
        
        // parm to include locked items
        String includeLocked = request.getParameter("include_locked");
        
        String jsonCriteria = request.getParameter("criterias");
        
        String orderBy = request.getParameter("order_by");
        // order_descending defaults to false when it is absent.
        boolean orderDescending = getBooleanRequestParameter(request, "order_descending", false);

        Logger.logDebug(this, methodName, request, "PARM_SEARCH_INCLUDE_RECORDS = " + includeRecords);
        Logger.logDebug(this, methodName, request, "PARM_SEARCH_INCLUDE_LOCKED_ITEMS = " + includeLocked);
        Logger.logDebug(this, methodName, request, "jsonCriteria = " + jsonCriteria);
        
        // This flag is passed both to template loading and to the query service.
        boolean searchTimestampAsText = getBooleanRequestParameter(request, "searchTimestampAsText", false);
        Logger.logDebug(this, methodName, request, "searchTimestampAsText = " + searchTimestampAsText);

        // synchronize on the datastore
        synchronized (dataStore) {
            // The search and the response write run while holding the monitor of the connection's
            // datastore, so concurrent requests sharing that datastore are handled one at a time.
            // A return inside the block still releases the monitor.
            try {
                if (repositoryId == null) {
                    mediator.addError("error.parm.null", "repositoryId");
                }
                else {
                    Logger.logDebug(this, methodName, request, "New results request");
                    
                    // get config info for max requests and other stuff
                    getConfigInfo(request);

                    JSONObject jsonObj;

                    jsonObj = (JSONObject) getJSONRequest(request);
                    
                    if (Logger.isDebugLogged())
                        Logger.logDebug(this, methodName, request, "jsonObj: " + jsonObj);
                    
                    // if query is supplied then run the query
                    if (jsonObj.get("query") != null){
                        // A posted "query" takes priority over posted template criteria and over
                        // template_name, which are ignored in this branch.
                        CMSearchQuery searchQuery = new CMSearchQuery();
                        searchQuery.fromJSON(jsonObj);
                        runQuery(request, connection, mediator, searchQuery, orderBy, orderDescending);
                    }
                    else{
                        // check for empty template and template name
                        if (jsonObj.isEmpty() && (templateName == null || templateName.isEmpty())){
                            // This is reached only when the posted JSON is empty and template_name
                            // is null or "". The mediator is written here because the return skips
                            // the write after the try block.
                            Logger.logDebug(this, methodName, request, "No search query, criteria or ID specified");
                            mediator.addError("error.exception.general");
                            writeJSONMediator(request, response);
                            counter.stop();
                            Logger.logExit(this, methodName, request);
                            return;
                        }
                        
                        CMSearchTemplate searchTemplate = new CMSearchTemplate();
                        
                        // Posted criteria win over template_name. The stored template is read only
                        // when the JSON body is empty.
                        if (!jsonObj.isEmpty()) {
                        	searchTemplate.fromJSON(jsonObj);
                        } else {
                            // Base attributes, child attributes and one level of children are
                            // requested so that the ICMSearchData child and its clbSearchJSON
                            // value come back with the item.
                            final DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
                            dkRetrieveOptions.baseAttributes(true);
                            dkRetrieveOptions.childAttributes(true);
                            dkRetrieveOptions.childListOneLevel(true);
        
                            final CMItem cmItem = connection.retrieveItem(templateName, request, dkRetrieveOptions);
                            
                            // Only the first ICMSearchData child is read. Its clbSearchJSON text
                            // replaces the empty posted object.
                            final CMItem[] children = cmItem.getAttrItems("ICMSearchData");
                            final String value = (String) children[0].getAttrValue("clbSearchJSON");
                                
                            jsonObj = (JSONObject) JSON.parse(value);

                            // A stored template goes through load, which takes the datastore, the
                            // repository config and searchTimestampAsText. Posted criteria use
                            // only fromJSON.
                            searchTemplate.load(request, dataStore, GlobalConfigHelper
                                    .getConfigInterface(request).getRepositoryConfig(request),
                                    jsonObj, searchTimestampAsText);
                        }
                        
                        // if the search template contains the "This Teamspace" macro, substitute the ID
                        // with the one coming in as the 'teamspaceId' request parm
                        List<SearchTemplate.SearchFolder> folders = searchTemplate.getFolders();
                        if (folders != null) {
                        	for(SearchTemplate.SearchFolder folder : folders) {
                        	    // Every folder carrying the "This Teamspace" macro ID is rewritten
                        	    // in place to the teamspaceId parameter before the query is
                        	    // generated.
                        	    if (folder.getId().equals(SearchTemplate.THIS_TEAMSPACE_ID)) {
                        	        // A null or empty teamspaceId with the macro present ends the
                        	        // request with an error naming the template. No query is run.
                        	        if (teamspaceId != null && teamspaceId.length() > 0){
                        	            folder.setId(teamspaceId);
                        	        }    
                        	        else{
                        	            Logger.logDebug(this, methodName, request, "No teamspace ID to substitute macro");
                        	            mediator.addError("search.exception.unsupportedTeamspaceSearch", searchTemplate.getDisplayName());
                        	            writeJSONMediator(request, response);
                        	            counter.stop();
                        	            Logger.logExit(this, methodName, request);
                        	            return;
                        	        }
                        		
                        		}
                        	}
                        }
                        
                        // run the search
                        runSearch(request, connection, searchTemplate, mediator, orderBy, orderDescending, this.useMaxResults, 
                        		  includeLocked, searchTimestampAsText);
                    }
                    
                }
            } catch (Exception e) {
                // Diagnostic parameters are logged before the error is mapped to a message.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                // The not-found case is tested first and reported with the template name, for
                // example when template_name names no stored item.
                if (e instanceof DKDataObjectNotFound)
                    mediator.addError("error.exception.opensearchnotfound", templateName);
                else if (e.getMessage()!= null && ((e.getMessage().indexOf("DGL5055A") > -1))){
                	mediator.addError("search.exception.textSearchNotStarted", e);
                }
                else 
                    mediator.addError("error.exception.general", e);
            }
            
            // write the results
            writeJSONMediator(request, response);
        }
        
        counter.stop();
        Logger.logExit(this, methodName, request);
        
    }
    


    public void runSearch(
            HttpServletRequest request,
            CMConnection connection,
            CMSearchTemplate searchTemplate,
            CMSearchResultsMediator mediator,
            String orderBy,
            boolean orderDescending,
            boolean useMaxResults,
            String includeLocked,
            boolean searchTimestampAsText) throws Exception {
        CMQueryService queryService = new CMQueryService(request, connection);
        // Only "true", in any case, enables locked items. Null or any other value leaves them out.
        queryService.setSearchForCheckedItems(includeLocked != null && includeLocked.equalsIgnoreCase("true"));
        queryService.setSearchTimestampAsText(searchTimestampAsText);
        String entityName = searchTemplate.getFirstClassName();
        // A first class name of "$common" means the search spans all item types. This changes
        // sorting, column setup and continuation below.
        boolean searchingAllItemTypes = entityName != null && entityName.equals("$common");

        SearchTemplateBase.ObjectType objectType = searchTemplate.getObjectType();
        // A null object type, or one that is neither document nor folder, turns off both the
        // document and folder flags. The folder branch never consults the all-classes config.
        if (objectType != null && objectType == SearchTemplateBase.ObjectType.document) {
            queryService.setSearchForDocuments(true);
            // When searching all item types, return only documents if the config says so
            if (searchingAllItemTypes) {
                // Only the exact config value "documentsIncludesOnlyDocuments" limits an
                // all-item-types document search to documents.
                RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
                        .getRepositoryConfig(request);
                queryService.setSearchForDocumentsReturnOnlyDocuments(repositoryConfig
                        .getAllClassesSearch().equals(
                                "documentsIncludesOnlyDocuments"));
            }
        }
        else if (objectType != null && objectType == SearchTemplateBase.ObjectType.folder)
            queryService.setSearchForFolders(true);
        else {
            queryService.setSearchForFolders(false);
            queryService.setSearchForDocuments(false);
            // When searching all item types, return only documents if the config says so
            if (searchingAllItemTypes) {
                RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
                        .getRepositoryConfig(request);
                queryService.setSearchForDocumentsReturnOnlyDocuments(repositoryConfig
                        .getAllClassesSearch().equals(
                                "documentsIncludesOnlyDocuments"));
            }
        }
        
        SearchTemplateBase.VersionOption versionOption = searchTemplate.getVersionOption();
        // Only currentversion selects LATEST_VERSION. A null option or any other value searches
        // all versions.
        boolean retrieveLatestVersion = versionOption != null && versionOption == SearchTemplateBase.VersionOption.currentversion;
        queryService.setVersion(retrieveLatestVersion ? "LATEST_VERSION" : "ALL_VERSIONS");
        queryService.setPropertyTextSearchAnded(searchTemplate.isPropertyTextAnded());
        
        final String methodName = "runSearch";
        
        Logger.logDebug(this, methodName, request, "retrieveLatestVersion = " + retrieveLatestVersion);
        
        SearchTemplateBase.ResultsDisplay resultsDisplay = searchTemplate.getResultsDisplay();
        
        // A non-empty order_by from the request overrides the template's sort. The template's
        // ascending flag is inverted to get orderDescending.
        if (resultsDisplay != null && ((orderBy == null) || (orderBy.length() == 0))){
        	orderBy = resultsDisplay.getSortByProperty();
        	orderDescending = !resultsDisplay.getSortAscending();
        }
        
        
        // If sorting by something other than a system attribute, do the sort after
        // getting the query results.
        if (orderBy != null) {
            // Across all item types, only a sort key that is an exact SystemAttribute constant
            // name goes into the query. valueOf is case-sensitive and throws for anything else.
            if (searchingAllItemTypes) {
                // check to see if the sort field is a system attribute
                String sortAfterQueryProperty = null;
                try{
                	CMSearchConstants.SystemAttribute.valueOf(orderBy);
                	queryService.setSortBy(orderBy);
                	queryService.setSortDescending(orderDescending);
                }catch(Exception ex){
                	// The mediator is told to sort in memory, ascending being the inverse of
                	// orderDescending. "!Name" in any case is mapped to "name". This must happen
                	// before the continuation data is built, because that data reads the
                	// mediator's sort.
                	Logger.logDebug(this, methodName, request, "Order by is not a system attribute. Results will be sorted after the query.");
                    // If ordering by the name property, do an after query sort
                	sortAfterQueryProperty = orderBy.equalsIgnoreCase("!Name") ? "name" : orderBy;
                    // ascending is reverse of order descending
                    mediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, !orderDescending, sortAfterQueryProperty, false);

                }
            }
            else {
                // For specific item types, "{NAME}" is mapped to "!Name" for the query. Any other
                // key is passed as given.
                queryService.setSortBy(orderBy.equals("{NAME}") ? "!Name" : orderBy);
                queryService.setSortDescending(orderDescending);
            }
        }

        // paged search - fetch and return one page-worth

        // get locale and resources
        Locale locale = request.getLocale();
        MessageResources resources = getResources(request);
        
        String queryString = queryService.generateQueryExpression(searchTemplate,
                searchTemplate.isAndSearch(), resources, locale);

        // Add basic query conditions to the query string
        queryString = queryService.addQueryConditions(queryString);

        Logger.logDebug(this, methodName, request, "Query String = " + queryString);
        
        // use the one specified in the search template results, but fall back to config value if template doesn't define it
        int pageSize = searchTemplate.getPageSize();
        // Only a negative template page size falls back to the configured one, so a template value
        // of 0 is kept.
        if (pageSize < 0)
        	pageSize = this.pageSize;
        
        Logger.logDebug(this, methodName, request, "pageSize: " + pageSize);
        
        // useMaxResults comes from getConfigInfo, which executeAction calls before this method.
        QueryOutput out = runQuery(request, connection, queryString, 0, pageSize,
                retrieveLatestVersion, useMaxResults, true);
        
        Logger.logDebug(this, methodName, request, "initial search returned count: " + out.count);
        boolean hasMore = out.hasMore;
        
        if (hasMore) {
        	// With a null first class name, the continuation's entity list starts as "".
        	String entityNames = entityName != null ? entityName : "";
        	
        	// the firstClass of the template may be blank (all item types) but the individual classes may have selections
        	List<SearchTemplate.SearchClass> classes = searchTemplate.getClasses();
            // When classes are listed, their names replace the first class name, joined by commas.
            // For example, classes A and B give "A,B".
            if (classes != null && classes.size() > 0)
            {
            	entityNames = "";
            	
            	for (SearchTemplate.SearchClass searchClass : classes)
                {
            		if (!entityNames.isEmpty())
            			entityNames += ",";
            		
            		entityNames += searchClass.getName();
                }
            }
        	
            // Continuation data is stored only when more results exist. It carries the query, the
            // sort and the folders-first setting so that later pages match this one.
            CMQueryContinuationData data = new CMQueryContinuationData(queryString,
                    entityNames, retrieveLatestVersion, useMaxResults, mediator.getSortAfterQueryProperty(),
                    mediator.getSortAscending(), mediator.getFoldersFirst());
            String serializedContinuationData = data.saveToString();
            mediator.setContinuationData(serializedContinuationData);
        }
        
        CMSearchResults results = new CMSearchResults(request, connection);
        // includeMIMETypes is set by getConfigInfo from the config and the request.
        results.newResults(out.items, includeMIMETypes, true, false, true);
        mediator.setPageSize(pageSize);
        mediator.setShowVersions(!retrieveLatestVersion);
        mediator.setDateFormats(this.wcDateFormats);
        mediator.setSearchResults(results);

        // set up columns
        DKDatastoreICM dataStore = connection.getDatastore();
        DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) dataStore.datastoreDef();
        DKComponentTypeDefICM itemType = null;
        
        // For all item types, the entity list comes only from the items returned in this first
        // page.
        if (searchingAllItemTypes) {
            mediator.setAllItemtypesView(true);
            
            // get the unique item type list and set up
            Collection<DKComponentTypeDefICM> itemTypes = getUniqueItemTypes(request, out.items, datastoreDef);
            Logger.logDebug(this, methodName, request, "Unique item type count: " + itemTypes.size());
            
            // set up properties and metadata for the UI
            mediator.setEntities(itemTypes);
            
            // child components may be intersected in when the item types are merged
            mediator.setChildComponents(null);
            
            // use the common attributes
            DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore
                    .datastoreDef();
            dkCollection attributes = connection.getFilteredCommonAttributesForSearch(request,
                    "search", isDocModelOnlyEnabled());
            // Non-system sorting is allowed only when the whole result fit in one page, so hasMore
            // is false.
            mediator.setAttrColl(attributes);
            
            // disallow sorting by any non-system attribute if this is a paged result
            mediator.setAllowNonSystemAttributeSorting(!hasMore);
        }
        else {
            List<SearchTemplate.SearchClass> classes = searchTemplate.getClasses();
            // Classes whose item type cannot be found are logged and skipped.
            if (classes != null && classes.size() > 0) {
                for (SearchTemplate.SearchClass searchClass : classes) {
                    DKComponentTypeDefICM it = 
                        (DKComponentTypeDefICM) datastoreDef.retrieveEntity(searchClass.getName());
                    
                    if (it == null) {
                        Logger.logDebug(this, methodName, request, "Item type not found: " + searchClass.getName());
                        continue;
                    }
                    
                    // itemType is set only when exactly one class is listed and found. With
                    // several classes it stays null, and configureColumns then sets no name
                    // property.
                    if (itemType == null && classes.size() == 1) {
                        // if only a single item type in the search criteria, use it
                        // to override the entity for loading metadata in the UI
                        itemType = it;
                        // The class's display name is replaced in place with the item type
                        // description.
                        mediator.setItemType(it);
                    }
                    
                    // add the entity to the list
                    mediator.addEntity(it);
                    
                    // update he display name with the class description
                    searchClass.setDisplayName(it.getDescription());
                    
                    // intersect in the properties
                    intersect(mediator, it);
                }
            }
        }
        
        // set columns
        if (resultsDisplay != null)
            configureColumns(request, mediator, itemType, resultsDisplay, orderBy, orderDescending);
        
        // When no positive limit is configured, maxResults is Integer.MAX_VALUE. For example, with
        // a limit of 500 a count of 500 shows the limit message, and a count of 1 shows the
        // singular message.
        int resultsTotal = results.getCount();
        if (resultsTotal >= maxResults)
            mediator.addMessage("search.results.returned.limit", maxResults);
        else
        	// display the resultant number of documents
	        mediator.addMessage(resultsTotal == 1 ? 
	        		"search.results.returnedOne" : "search.results.returned", resultsTotal);
        
    }
    
    /**
     * Runs a search query.
     * 
     * @param request
     *            the servlet request
     * @param connection
     *            the datastore connection
     * @param mediator
     *            the search results mediator
     * @param searchQuery
     *            the search query to execute
     * @param sortByProperty
     *            the property to sort by
     * @param sortDescending
     *            whether property should sort in ascending or descending order
     * @throws Exception
     */
    private void runQuery(HttpServletRequest request,
            CMConnection connection, CMSearchResultsMediator mediator,
            CMSearchQuery searchQuery,
            String sortByProperty,
            boolean sortDescending)
                throws Exception {
        final String methodName = "runQuery";
        Logger.logEntry(this, methodName, request);
        
		List<String> itemTypeNames = searchQuery.getItemTypeNames();
		// Only the first item type name is checked for "$common".
		boolean searchingAllItemTypes = itemTypeNames.get(0).equals("$common");
        
		Logger.logDebug(this, methodName, request, "itemTypeNames: " + StringUtils.join(itemTypeNames, ", "));
		
		SearchTemplateBase.ResultsDisplay resultsDisplay = searchQuery.getResultsDisplay();
        
        // check to see if a custom order by was specified
        if (sortByProperty != null && !sortByProperty.isEmpty()) {
        
            String attribute = null;
            
            // A system property is mapped to its search name. Across all item types a non-system
            // property leaves attribute null, and the sort is then done in memory below.
            if (CMUtil.isSystemProperty(sortByProperty)) {
                attribute = CMSearchConstants.SystemAttribute.valueOf(sortByProperty).getSearchName();
            }
            else {
            
                if (!searchingAllItemTypes) {

                    // If sorting by the {NAME} property, get the actual name attribute
                    // off the component type def
                    if (sortByProperty.equals("{NAME}")) {
                        // "{NAME}" resolves to the name attribute of the first item type. If that
                        // type is not found, attribute stays null.
                        DKDatastoreICM datastore = connection.getDatastore();
                        DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) datastore.datastoreDef();
                        DKComponentTypeDefICM entity =
                            (DKComponentTypeDefICM) datastoreDef
                                .retrieveEntity(itemTypeNames.get(0));
                        if (entity != null)
                            attribute = CMBaseUtil.getNameAttrForEntity(request, entity, true);
                    }
                    else {
                        attribute = sortByProperty;
                    }
                }
            }

            searchQuery.replaceSortByClause(attribute, sortDescending);
        }
        else {
            // Without a request override, the query's own sort is used, so the in-memory sort and
            // the columns below follow it.
            sortByProperty = searchQuery.getSortByProperty();
            sortDescending = searchQuery.getSortDescending();
        }

        // A non-system sort across all item types is done in memory, ascending being the inverse
        // of sortDescending.
        if (searchingAllItemTypes) {
            
            // If using a non sytem property for sorting, then being sorting in memory.
            if (sortByProperty != null && !CMUtil.isSystemProperty(sortByProperty))
                mediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, !sortDescending, sortByProperty, false);
        }

        Logger.logDebug(this, methodName, request, "sortByProperty: " + sortByProperty);
        Logger.logDebug(this, methodName, request, "sortDescending: " + sortDescending);
        Logger.logDebug(this, methodName, request, "query: " + searchQuery.getQuery());

        // use the one specified in the search saved query, but fall back to config value if saved query doesn't define it
        int pageSize = searchQuery.getPageSize();
        if (pageSize < 0)
            pageSize = this.pageSize;

        Logger.logDebug(this, methodName, request, "pageSize: " + pageSize);

        String query = searchQuery.getQuery();
        boolean retrieveLatestVersion = searchQuery.getRetrieveLatestVersion();
        
        QueryOutput out = runQuery(request, connection, query, 0, pageSize,
                retrieveLatestVersion, useMaxResults, true);
        
        Logger.logDebug(this, methodName, request, "query output count: " + out.count);
        
        boolean hasMore = out.hasMore;
        if (hasMore) {           
            // Here the continuation's ascending flag is !sortDescending rather than the mediator's
            // value.
            CMQueryContinuationData data = new CMQueryContinuationData(query,
                    StringUtils.join(itemTypeNames, ","), retrieveLatestVersion, useMaxResults,
                    mediator.getSortAfterQueryProperty(), !sortDescending, mediator.getFoldersFirst());
            String serializedContinuationData = data.saveToString();
            mediator.setContinuationData(serializedContinuationData);
        }
        
        CMSearchResults results = new CMSearchResults(request, connection);
        results.newResults(out.items, includeMIMETypes, true, false, true);
        mediator.setPageSize(pageSize);
        mediator.setShowVersions(!retrieveLatestVersion);
        mediator.setDateFormats(this.wcDateFormats);
        mediator.setSearchResults(results);
        
        // set up columns
        DKDatastoreICM datastore = connection.getDatastore();
        DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) datastore.datastoreDef();
        DKComponentTypeDefICM itemType = null;
        if (searchingAllItemTypes) {
            
            // Get the unique item type list and set up
            Collection<DKComponentTypeDefICM> itemTypes = getUniqueItemTypes(request, out.items, datastoreDef);
            Logger.logDebug(this, methodName, request, "unique item types count: " + itemTypes.size());
            
            // Set up properties and metadata for the UI
            mediator.setEntities(itemTypes);
            
            // Child components may be intersected in when the item types are merged
            mediator.setChildComponents(null);
            
            // Use the common attributes
            mediator.setAttrColl(connection.getFilteredCommonAttributesForSearch(request,
                    "search", isDocModelOnlyEnabled()));
            
            // Disallow sorting by any non-system attribute if this is a paged result
            mediator.setAllowNonSystemAttributeSorting(!hasMore);
            mediator.setAllItemtypesView(true);
        }
        else {
            
            for (String name : itemTypeNames) {
                
                DKComponentTypeDefICM entity =
                    (DKComponentTypeDefICM) datastoreDef.retrieveEntity(name);
                if (entity == null) {
                    Logger.logDebug(this, methodName, request, "item type not found: " + name);
                    continue;
                }

                // if only one item type is referenced in the saved query's class list,
                // save it to override the mediator's item type
                if (itemType == null && itemTypeNames.size() == 1) {
                    itemType = entity;
                    mediator.setItemType(entity);
                }

                // add the entity to the list
                mediator.addEntity(entity);
                
                // Each found type narrows the mediator's attribute, reference and child lists.
                intersect(mediator, entity);
            }
        }
        
        // set columns
        configureColumns(request, mediator, itemType, resultsDisplay, sortByProperty, sortDescending);
        
        // This must run after configureColumns, which sets the name property, the columns and the
        // sort. A sort on the name attribute shown only as "{NAME}" is rewritten to "{NAME}". For
        // example, with name attribute "Title" and columns "{NAME}" and "Created", the sort
        // becomes "{NAME}".
        if (sortByProperty != null && sortByProperty.equals(mediator.getNameProperty()) && 
                ArrayUtils.contains(mediator.getDisplayColumns(), "{NAME}") &&
                !ArrayUtils.contains(mediator.getDisplayColumns(), mediator.getNameProperty())) 
            mediator.setSortByProperty("{NAME}");
    
        // When no positive limit is configured, maxResults is Integer.MAX_VALUE, so the limit
        // message needs a configured limit.
        int total = results.getCount();
        if (total >= maxResults)
            mediator.addMessage("search.results.returned.limit",
                    maxResults);
        else
            mediator.addMessage(total == 1 ? 
                    "search.results.returnedOne" : "search.results.returned", total);
        
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Configure display columns, magazine display columns, and the column for sorting.
     * 
     * @param request for the action
     * @param mediator backing the UI
     * @param itemType (optional) used to determine the name property for the items in the list
     * @param resultsDisplay specified by template (optional)
     * @param sortByProperty from the search request (optional)
     * @param sortDescending from the search request (optional)
     * @throws Exception if an error occurs configuring the columns
     */
    static private void configureColumns(HttpServletRequest request,
            CMSearchResultsMediator mediator, DKComponentTypeDefICM itemType, SearchTemplateBase.ResultsDisplay resultsDisplay,
            String sortByProperty, boolean sortDescending) throws Exception {
        
        // see if config sets defaults column and magazine defaults columns
        RepositoryConfig repositoryConfig =
            GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(
                    request);
        
        // set up columns from the results display, but fall back to config if
        // template doesn't define it
        String[] cols =
            (resultsDisplay != null ? resultsDisplay.getColumns() : 
            	(repositoryConfig != null ? repositoryConfig.getSearchDefaultColumns() : null));
        
        // set up magazine columns from the config, falling back to the results display
        // if there is no config
        String[] magCols =
	        (repositoryConfig != null ?
	        		repositoryConfig.getSearchMagazineDefaultColumns() :
	        			(resultsDisplay != null ? resultsDisplay.getMagazineColumns() : null));
        
        // set name property
        String nameProperty = null;
        // Without an item type, no name property is set and nameProperty stays null.
        // Name-attribute columns are then not filtered from the magazine union.
        if (itemType != null) {
	        nameProperty = CMBaseUtil.getNameAttrForEntity(request,
	                itemType, true);
	        mediator.setNameProperty(nameProperty);
        }
        
        // magazine columns should be union of details columns with the magazine columns
        if (cols != null && magCols != null) {
            // The merge runs only when both lists exist. Magazine columns keep their order and
            // then gain the missing detail columns. For example, magazine columns A and detail
            // columns {NAME}, Title and B with name property Title give A and B.
            List<String> newMagCols = new LinkedList<String>();
            if (magCols != null)
                newMagCols.addAll(Arrays.asList(magCols));
            
            for (int i = 0; i < cols.length; i++) {
                if (!newMagCols.contains(cols[i])) {
                    // skip the item type's name attribute and "{NAME}" so the
                    // magazine columns do not get duplicate name columns
                    if (!cols[i].equals(nameProperty) &&
                    		!cols[i].equals("{NAME}"))
                    	
                        newMagCols.add(cols[i]);
                    	
                }
            }
            
            magCols = newMagCols.toArray(new String[newMagCols.size()]);
        }
        
        // Detail columns prefer the template and fall back to the config. Magazine columns prefer
        // the config and fall back to the template.
        mediator.setDisplayColumns(cols);
        mediator.setMagazineDisplayColumns(magCols);
        
        // honor the name property only if the results display asks for it
        mediator.setHonorNameProperty(resultsDisplay != null ? resultsDisplay.isHonorNameProperty() : false);
        
        // override display object sort if user says to
        if (sortByProperty != null && !sortByProperty.isEmpty()) {
            // Direction is -1 for descending and 1 for ascending. 0 clears the direction, but
            // leaves any earlier sort property in place.
            mediator.setSortByProperty(sortByProperty);
            mediator.setSortDirection(sortDescending ? -1 : 1);
        }
        else
            // clear out so it does not override desired default order
            mediator.setSortDirection(0);
    }

    /**
     * Narrows the mediator's result, reference and child component lists to what this item type
     * also has. Repeated calls accumulate across item types.
     */
    private void intersect(final CMSearchResultsMediator criteriaMediator,
            final DKComponentTypeDefICM itemType) throws Exception {
        
        criteriaMediator.setResultAttributes(CMOpenItemTypeAction
                .intersectAttributes(criteriaMediator.getResultAttributes(),
                        itemType.listAllAttributes()));

        // 99 selects the attribute groups to list
        criteriaMediator.setReferenceAttributes(CMOpenItemTypeAction
                .intersectAttributes(criteriaMediator
                        .getReferenceAttributes(), itemType
                        .listAttrGroups(99)));

        criteriaMediator.setChildComponents(CMOpenItemTypeAction
                .intersectAttributes(criteriaMediator.getChildComponents(),
                        itemType.listSubEntities()));
    }
    
    /**
     * Runs the query of the edit service templates. With a category id only the templates of that
     * category (attribute clbCategoryId) are returned.
     *
     * @return the templates found
     * @throws Exception
     */
    public CMSearchResults runCMQueryForEditService(HttpServletRequest request,
            CMConnection connection, CMSearchResultsMediator mediator,
            CMSearchQuery searchQuery, String categoryId) throws Exception {
        final String methodName = "runCMQueryForEditService";
        Logger.logEntry(this, methodName, request);

        QueryOutput out = runQuery(request, connection, searchQuery.getQuery(), 0, 0,
                true, false, false);
        List<CMItem> items = new ArrayList<CMItem>();
        for (CMItem item : out.items) {
            if (categoryId == null || categoryId.equals(item.getAttrValue("clbCategoryId")))
                items.add(item);
        }
        CMSearchResults results = new CMSearchResults(request, connection);
        results.newResults(items, includeMIMETypes, true, false, true);
        // the columns of the results are the attributes of the template item type
        DKDatastoreDefICM dsDef = (DKDatastoreDefICM) connection.getDatastore().datastoreDef();
        mediator.setItemType((DKComponentTypeDefICM) dsDef.retrieveEntity("ClbEditServiceTemplate"));
        mediator.setSearchResults(results);

        Logger.logExit(this, methodName, request);
        return results;
    }

    @Override
    public void getConfigInfo(HttpServletRequest request) throws Exception {

        // The base config is read first, so the values set below replace any that the base sets.
        super.getConfigInfo(request);
        
        final String methodName = "getConfigInfo";
        
        RepositoryConfig repositoryConfig =
            GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(
                    request);
        if (repositoryConfig != null) {

            maxItemTypes = repositoryConfig.getMaxItemTypes();
            // The includeMIMETypesInSearchResults request parameter overrides the config default.
            includeMIMETypes = getBooleanRequestParameter(request,
                    "includeMIMETypesInSearchResults", repositoryConfig
                            .getIncludeMIMETypesInSearchResults());
            
            setDateFormats(WCDateFormat.getDateFormats(request, repositoryConfig));
            
            // update the system results limit, or use none if unspecified
            if (repositoryConfig.getMaxResults() > 0) {
                // A positive configured limit is enforced on the query. Zero or a negative value
                // means no limit, so maxResults becomes Integer.MAX_VALUE and useMaxResults false.
                setMaxResults(repositoryConfig.getMaxResults());
                this.useMaxResults = true;
            } else {
                // With no repository config, these fields keep whatever values they already had.
                setMaxResults(Integer.MAX_VALUE);
                this.useMaxResults = false;
            }
        }
        Logger.logDebug(this, methodName, request, "includeMIMETypes = " + includeMIMETypes);
    }

    @Override
    protected boolean validateRequest(
            HttpServletRequest request,
            HttpServletResponse response) {
        // No checks are made here. A missing repositoryId is reported by executeAction instead.
        return true;
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        CMSearchResultsMediator mediator = new CMSearchResultsMediator(request,
                getResources(request), request.getLocale());
        // The mediator is bound to this request's connection.
        mediator.setConnection(getConnection(request));
        return mediator;
    }

    @Override
    protected void logFDC(
            HttpServletRequest request,
            HttpServletResponse response,
            Object param,
            String methodName) {
        
        // get parameters
        final String repositoryId = request.getParameter("repositoryId");
        // Logs raw request parameters for failure diagnostics. The param argument is not used.
        Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
        
        // get more parameters
        final String entityName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "template_name = " + entityName);
        final String searchConjunction = request.getParameter("andSearch");
        Logger.logInfo(this, methodName, request, "PARM_TEMPLATE_IS_AND_SEARCH = " + searchConjunction);
        String includeRecords = request.getParameter("include_records");
        Logger.logInfo(this, methodName, request, "PARM_SEARCH_INCLUDE_RECORDS = " + includeRecords);
        String includeLocked = request.getParameter("include_locked");
        Logger.logInfo(this, methodName, request, "PARM_SEARCH_INCLUDE_LOCKED_ITEMS = " + includeLocked);
        String includeAll = request.getParameter("include_all_versions");
        Logger.logInfo(this, methodName, request, "PARM_SEARCH_INCLUDE_ALL_VERSIONS = "
                + includeAll);
        String jsonCriteria = request.getParameter("criterias");
        Logger.logInfo(this, methodName, request, "jsonCriteria = " + jsonCriteria);
    }
    
    @Override
    public void readJSONRequest(HttpServletRequest request) throws IOException {
        // Check if JSON request post has already been read for this request
        JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
        // Read JSON request post
        if (jsonArtifact == null){
            // The parsed body is cached under "json_post" because a servlet request body can be
            // read only once. Later calls then reuse the parsed value.
            String json = readJSON(request);
            if (json != null) {
                jsonArtifact = JSON.parse(json);
    
            }
            request.setAttribute("json_post", jsonArtifact);
        }
        
    }
}
