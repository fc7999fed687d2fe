package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.SearchQuery;
import com.ibm.ecm.util.SearchTemplateBase.ObjectType;
import com.ibm.ecm.util.SearchTemplateBase.ResultsDisplay;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContinuationData;
import com.ibm.ecm.util.box.BoxPropertyConstants.BoxProperty;
import com.ibm.ecm.util.box.BoxSearchRunner;
import com.ibm.ecm.util.box.BoxSearchTemplate;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to perform search requests.
 */
public class BoxSearchAction extends BoxBaseAction
{

    /**
     * The default columns for folder magazine view.
     * Note: In OS, the Simple Search requests provide the columns for non-folder objects in magazine view so we must use default values. 
     */
    private static final String [] FOLDER_MAGAZINE_COLUMNS = 
                new String [] { "folderPath", BoxProperty.description.name(), BoxProperty.size.name(), 
                                BoxProperty.modified_by.name(), BoxProperty.modified_at.name(), BoxProperty.tags.name() };
    
    /**
     * The default columns for web link magazine view.
     * Note: In OS, the Simple Search requests provide the columns for non-folder objects in magazine view so we must use default values. 
     */
    private static final String [] WEB_LINK_MAGAZINE_COLUMNS = 
            new String [] { "folderPath", BoxProperty.description.name(), 
                            BoxProperty.modified_by.name(), BoxProperty.modified_at.name() };

    /**
     * Method to execute the action when requests are received through the servlet for an HTTP service.
     * 
     * @param request the HTTP request
     * @param response the HTTP response
     * @exception Exception
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The counter started below is stopped only after the JSON response has been written, so
        // its timing covers the search and the response write.
        String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
        MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.SEARCH);
        counter.start();

        // get the search results mediator
        BoxSearchResultsMediator mediator = (BoxSearchResultsMediator)getMediator(request);
        // The mediator is set up before the try block, so even an error response carries the
        // server name and page size. The sort index always starts at 0.
        mediator.setServerName(serverName);
        mediator.setPageSize(pageSize);
        mediator.setSortIndex(0);
        
        try
        {
            // get the connection
            BoxConnection connection = getConnection(request);
            
            // get the search template from the request
            JSONObject jsonObj = (JSONObject)getJSONRequest(request);
            if (Logger.isDebugLogged())
            {
                Logger.logDebug(this, methodName, request,  "jsonObj: " + jsonObj); //$NON-NLS-1$
            }
            
            // A "query" key with a non-null value selects the query path. Any other body is read
            // as a Box search template.
            if (jsonObj.get("query") != null)
            {
                // It is a SearchQuery, create it and run it
                SearchQuery searchQuery = new SearchQuery();
                searchQuery.fromJSON(jsonObj);
                
                // runQuery adds no items or messages, so a query request answers with an empty
                // result set.
                runQuery(request, connection, searchQuery, mediator);
            }
            else
            {
                // It is a Search Template, create it and run it
                BoxSearchTemplate searchTemplate = new BoxSearchTemplate();
                searchTemplate.fromJSON(jsonObj);
                
                // run the search
                runSearch(request, connection, searchTemplate, mediator, 0, pageSize);
            }
        }
        catch (Exception e1)
        {
            // Failures judged a lost connection skip logging and the general error here. Only
            // other failures are captured, logged and reported.
            if (!BoxUtil.isConnectionLost(e1, mediator))
            {
                if (e1 instanceof BoxAPIException)
                {
                    // Box API failures get this extra error detail before the general error
                    // message is added.
                    getErrorJSON(request, methodName, (BoxAPIException) e1);
                }
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e1);
                // write JSON error message to response
                mediator.addError("error.exception.general", e1.getMessage()); //$NON-NLS-1$
            }
        }

        // The JSON string is built only when debug logging is on, so normal requests avoid the
        // cost of serializing it.
        if (Logger.isDebugLogged())
        {
            String jsonString = mediator.toJSONString(); 
            Logger.logDebug(this, methodName, request, "JSON response: " + jsonString); //$NON-NLS-1$
        }
        // The response is written on both success and failure, carrying either results or the
        // errors added above.
        writeJSONMediator(request, response);
        counter.stop();
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Handles a query request. Box searches are not based on a query, so no search is run
     * and nothing is added to the mediator.
     * 
     * @param request the HTTP request
     * @param connection the Box connection
     * @param searchQuery the search query
     * @param mediator the Box Search Results Mediator
     * @throws Exception
     */
    public static void runQuery(HttpServletRequest request, BoxConnection connection, 
                                SearchQuery searchQuery, BoxSearchResultsMediator mediator) throws Exception
    {
        // Box searches are not query based, so this method only logs its entry and exit.
        String methodName = "runQuery"; //$NON-NLS-1$
        Logger.logEntry(BoxSearchAction.class, methodName, request);
        
        Logger.logExit(BoxSearchAction.class, methodName, request);
    }

    /**
     * Runs the provided search against the given connection and writes the
     * response into the JSON results for this request.
     * 
     * @param request the HTTP request
     * @param connection the Box connection
     * @param searchTemplate the Box search template
     * @param mediator the Box Search Results Mediator
     * @param skipCount the start item to get the results from
     * @param pageSize the number of items to return
     * @throws Exception
     */
    public static void runSearch(HttpServletRequest request, BoxConnection connection, 
                BoxSearchTemplate searchTemplate, BoxSearchResultsMediator mediator, long skipCount, int pageSize) throws Exception
    {
        String methodName = "runSearch"; //$NON-NLS-1$
        Logger.logEntry(BoxSearchAction.class, methodName, request);

        // run the search 
        BoxSearchRunner searchRunner = new BoxSearchRunner(request, connection.getConnection(), searchTemplate);
        // The first page is always fetched from offset 0, with a batch size of pageSize.
        List<BoxItem.Info> items = searchRunner.runSearch (pageSize /* batch size */, 0 /* offset */);
        
        // set the results in the mediator
        mediator.setItems(items);

        // The total is cast to int, so a count above Integer.MAX_VALUE would wrap to a negative or
        // smaller value.
        int totalCount = (int) searchRunner.getTotalCount();

        mediator.setTotalCount(totalCount);

        BoxContinuationData  continuationData = searchRunner.getContinuationData();
        // Continuation data is stored in string form only when the runner returns some. Otherwise
        // the mediator gets none.
        if ( continuationData != null)
        {
            mediator.setContinuationData(continuationData.saveToString());
        }
        // Columns are set after the items, from the template's object type and results display.
        configureColumns(request, mediator, searchTemplate.getObjectType(), searchTemplate.getResultsDisplay());
        
        // The key is chosen by the number of items in this page, not by the total count. Exactly 1
        // uses "returnedOne", and 0 or more than 1 use "returned".
        mediator.addMessage((items.size() == 1 ? "search.results.returnedOne" : "search.results.returned"), items.size());  //$NON-NLS-1$ //$NON-NLS-2$
        Logger.logExit(BoxSearchAction.class, methodName, request);
    }
    
    /**
     * Configures columns in the mediator for the given display columns
     * 
     * @param request the HTTP request
     * @param mediator the Box Search Results Mediator
     * @param objectType the Object type
     * @param resultsDisplay the Results Display info
     * @throws Exception
     */
    private static void configureColumns(HttpServletRequest request, BoxSearchResultsMediator mediator, ObjectType objectType, ResultsDisplay resultsDisplay ) throws Exception
    {    
        // Calculate the list display columns from the result display from the search template
        // or the search default columns from the repository config
        RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

        // With no results display, no columns are set and the mediator keeps whatever it already
        // had.
        if ( resultsDisplay != null )
        {
            String [] cols = resultsDisplay != null ? resultsDisplay.getColumns() : 
                             (repositoryConfig != null ? repositoryConfig.getSearchDefaultColumns() : null);

            String [] magCols = null;
            // Folders and web links always use the fixed magazine lists. Other types use the
            // repository's magazine defaults, and use the template's magazine columns only when
            // there is no repository config.
            if (objectType == ObjectType.folder)
            {
                // Note: In OS, the Simple Search requests provide the columns for non-folder objects in magazine view so we must use default values. 
                magCols = FOLDER_MAGAZINE_COLUMNS;
            }
            else if (objectType == ObjectType.web_link)
            {
                magCols = WEB_LINK_MAGAZINE_COLUMNS;
            }
            else
            {
                magCols = (repositoryConfig != null ? repositoryConfig.getSearchMagazineDefaultColumns() : 
                            (resultsDisplay != null ? resultsDisplay.getMagazineColumns() : null));
            }
            
            // The merge keeps the magazine columns first, then appends each display column not yet
            // present. Example: web link magazine {folderPath, description, modified_by,
            // modified_at} and display {"{NAME}", size, owner} give {folderPath, description,
            // modified_by, modified_at, size, owner}.
            if (cols != null && magCols != null)
            {
               List<String> newMagCols = new LinkedList<String>();
               if (magCols != null)
               {
                    newMagCols.addAll(Arrays.asList(magCols));
               }
               
               // Add the remaining display columns to the magazine columns
               for (int i=0; i<cols.length; i++)
               {
                   // Columns added during this loop are also checked, so repeats within cols
                   // appear only once.
                   if (!newMagCols.contains(cols[i]))
                   {
                       // must ignore name because ICN uses {NAME} instead and adding to the magazine display is redundant.
                       if (!cols[i].equals("name") && !cols[i].equals("{NAME}")) //$NON-NLS-1$ //$NON-NLS-2$
                       {
                           newMagCols.add(cols[i]);
                       }
                   }
               }
               // When either array is null, magCols is left as chosen above.
               magCols = newMagCols.toArray(new String [newMagCols.size()]); 
            }
            
            mediator.setDisplayColumns(cols);
            mediator.setMagazineDisplayColumns(magCols);
        }
    }

    /**
     * Validates the request parameters.
     * 
     * @param request the HTTP request
     * @param response the HTTP response
     * @return <code>true</code> if this request has parameter values permitted by the validator
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {        
        String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$

        BaseMediator baseMediator = getMediator(request);

        Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$  //$NON-NLS-2$

        // A missing repositoryId flags the request as having errors. The return value also
        // reflects any errors flagged earlier on the same request.
        if (!validateParam(serverName))
        {
            baseMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$ //$NON-NLS-2$
            setRequestHasErrors(request, true);
        }

        return !getRequestHasErrors(request);
    }

    /**
     * Create the mediator for this request
     * 
     * @param request the HTTP request
     * @return the resulting mediator
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        BoxConnection connection = getConnection(request);

        RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
        
        // Unlike the unlock action's mediator, this one is given the repository config.
        BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(request, getResources(request), request.getLocale(), connection, repositoryConfig);

        return mediator;
    }

    /**
     * Method to log first data capture errors.
     * 
     * @param request
     * @param response
     * @param param
     * @param methodName the method that is logging
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$
    }

    /**
     * Read content from JSON POST request. 
     * The JSON-Java API builds object in-memory, which means it is not appropriate for large content
     * 
     * @param request the HTTP request
     */
    public void readJSONRequest(HttpServletRequest request) throws IOException
    {
        // The parsed body is cached in the "json_post" request attribute, so the body is read and
        // parsed at most once per request.
        JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
        if (jsonArtifact == null)
        {
            String json = readJSON(request);
            if (json != null)
            {
                jsonArtifact = JSON.parse(json);
            }

            // When the body is null the attribute stays unset, so a later call tries to read the
            // body again.
            request.setAttribute("json_post", jsonArtifact);
        }
    }
}
