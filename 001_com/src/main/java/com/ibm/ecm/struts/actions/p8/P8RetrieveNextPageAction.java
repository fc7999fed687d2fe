/*
 * Continues an earlier search by rebuilding its state from the serialized continuationData
 * parameter and fetching the next page of hits. A P8SearchContinuationData is paged by
 * P8SearchRunner, and any other continuation data by P8SearchPager. Either way the new
 * continuation data goes back into the mediator so the client can ask for the page after this one.
 * Hits are wrapped in a results bean with their class descriptions and a count message. Any
 * failure becomes a general error, and the mediator is written to the response afterwards.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8QueryContinuationData;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.search.p8.P8SearchPager;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.search.p8.P8SearchRunner;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Action class retrieves the next page of results
 * from the FileNet P8 Server using the continuation data of a query.
 */
public class P8RetrieveNextPageAction extends P8BaseAction
{

    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // getConfigInfo runs before anything else in the action.
        getConfigInfo(request);

        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        P8SearchResultsMediator mediator = (P8SearchResultsMediator) getMediator(request);

        try
        {
            // establish connection
            P8Connection connection = getConnection(request);

            // get the continuation data
            String continuationData = request.getParameter("continuationData");
            Logger.logDebug(this, methodName, request, "continuationData: "+continuationData);
            // The parsed object's runtime type decides below which pager handles the request.
            P8QueryContinuationData queryData = P8QueryContinuationData.loadContinuationData(continuationData);

            String itemsNeededParameter = request.getParameter("itemsNeeded");
            String itemsToSkipParameter = request.getParameter("skip");
            String serverName = request.getParameter("repositoryId");

            mediator.setPageSize(pageSize);
            mediator.setServerName(serverName);
            // Marks the response as a follow-on page rather than a new search.
            mediator.setContinuation(true);

            // parseItems turns missing or non-numeric values into 0, so "25" gives 25 while "" or
            // "abc" give 0.
            int itemsNeeded = parseItems(itemsNeededParameter);
            int itemsToSkip = parseItems(itemsToSkipParameter);

            List<Object> hits = null;

            if (queryData instanceof P8SearchContinuationData)
            {
                // get page of results
                P8SearchRunner searchRunner = new P8SearchRunner(request, connection, (P8SearchContinuationData)queryData);
                hits = searchRunner.retrieveNextPage(pageSize, itemsNeeded, itemsToSkip);
                // The runner's updated continuation data replaces what the client sent, and the
                // client passes it back to get the next page.
                mediator.setContinuationData(searchRunner.getQueryContinuationData());
                // capture addition search page only property
                mediator.setParentDocID(((P8SearchContinuationData)queryData).folderId);
            }
            else
            {
                // get page of result
                P8SearchPager searchPager = new P8SearchPager(request, connection, queryData);
                hits = searchPager.retrieveNextPage(pageSize, itemsNeeded, itemsToSkip);
                mediator.setContinuationData(searchPager.getQueryContinuationData());
            }

            // set the results into mediator
            if (hits != null)
            {
                // find class descriptions
                Collection<ClassDescription> classDescriptions = findUniqueClassDescriptions(connection, hits);
                mediator.setClassDescriptions(classDescriptions);

                // save results and searched repositories
                mediator.setServerName(serverName);
                // note: the searchResultBean is only set when there are results.
                P8SearchResultsBean searchResultBean = new P8SearchResultsBean(request, hits);
                mediator.setSearchResultsBean(searchResultBean);

                Logger.logDebug(this, methodName, request, " after adding search results to session.");

                // add a message describing number of hits
                addMessages(mediator);
            }
        }
        catch (Exception e) {
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);

            // Any failure, including a continuation string that cannot be loaded, becomes a
            // general error carrying the exception message.
            mediator.addError("error.exception.general", e.getMessage());
        }

        // The JSON string is built only when debug logging is on, so it is not serialized twice
        // otherwise.
        if (Logger.isDebugLogged())
        {
            // debugging
            String jsonString = mediator.toJSONString();
            Logger.logDebug(this, methodName, request, "JSON response: "+jsonString);
        }

        // This runs after the try/catch, so it is reached on success and after a handled failure.
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    /**
     * Add informational messages to the mediator 
     * @param mediator
     */
    protected void addMessages(P8SearchResultsMediator mediator)
    {
        // The bean is null when the pager returned null hits, and then no message is added.
        P8SearchResultsBean results = mediator.getSearchResultsBean();
        if (results != null)
        {
            int size = results.size();
            // The singular key is used only for exactly one result; zero results use the plural
            // key with 0.
            mediator.addMessage((size == 1) ? "search.results.returnedOne" :"search.results.returned", Integer.valueOf(size));
        }
    }

    /**
     * Parses the items request parameter
     * 
     * @param itemsNeededParameter
     * @return the items needed
     */
    private int parseItems(String itemsNeededParameter)
    {
        // Any parse failure, such as an out-of-range number, leaves 0 instead of failing the
        // request.
        int itemsNeeded = 0;
        if (itemsNeededParameter != null && itemsNeededParameter.length() > 0)
        {
            try {
                itemsNeeded = Integer.parseInt(itemsNeededParameter);
            }
            catch (Exception e) {
                itemsNeeded = 0;
            }
        }
        return itemsNeeded;
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        P8Connection connection = getConnection(request);
        // The mediator is built with the request's connection, message resources and locale.
        P8SearchResultsMediator mediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
        return mediator;
    }
    
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        String contData = request.getParameter("continuationData");
        String repository = request.getParameter("repositoryId");
        
        // Only null is rejected, so empty values pass; no error is added to the mediator here, and
        // the method just returns false.
        return (contData != null && repository != null);
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object form, String methodName)
    {
        // These are the only two parameters logged; the skip and itemsNeeded values are not.
        String serverName = request.getParameter("repositoryId");
        String contData = request.getParameter("continuationData");
        
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        Logger.logInfo(this, methodName, request, "Request Parameter: contData = " + contData);
    }
}
