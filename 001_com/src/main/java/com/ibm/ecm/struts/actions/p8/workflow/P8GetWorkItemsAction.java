/*
 * Fetches one page of work items from a named inbasket and returns them through a
 * P8WorkItemsMediator, together with the inbasket's columns and paging details. Parameters are
 * read and logged up front. Then, while holding the user's connection lock, the code resolves the
 * inbasket from decoded application space, role and inbasket names, chooses a sort column and
 * index, works out query flags and page size, and has P8Workflow run the query. When a page is
 * full, or the inbasket uses server-side get-next, a P8WorkContinuationData records what the next
 * fetch needs. Workflow exceptions become a mediator error before the JSON response is written.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8WorkItemsMediator;
import com.ibm.ecm.search.p8.P8WorkContinuationData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkBasket;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Retrieve the work items for a given inbasket.
 */
public class P8GetWorkItemsAction extends P8BaseAction
{

    /**
     * Numeric parameters must parse as integers: only VWException is caught below, so a
     * NumberFormatException propagates to the caller without the JSON response being written here.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {

        // /////////////////////////////////////////
        // Pre-Process the request and obtain needed parameters for P8 call
        // /////////////////////////////////////////
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // retrieve the application config variables
        getConfigInfo(request);

        P8WorkItemsMediator queueItemsMediator = (P8WorkItemsMediator) getMediator(request);
        // The continuation data is filled as values are settled and is serialized only for a full
        // page, so a later request can repeat the same query from where this one stopped.
        P8WorkContinuationData continuationData = new P8WorkContinuationData();

        // parameters (required)
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = "
                + repositoryId);

        String applicationSpaceName = request.getParameter("appspace_name");
        Logger.logDebug(this, methodName, request,
                "Application space name = " + applicationSpaceName);

        String processRoleName = request.getParameter("processrole_name");
        Logger.logDebug(this, methodName, request, "ProcessRole name = "
                + processRoleName);

        String inbasketName = request.getParameter("inbasket_name");
        Logger.logDebug(this, methodName, request, "Inbasket name = "
                + inbasketName);

        String userid = request.getParameter("userid");
        Logger.logDebug(this, methodName, request, "User id = " + userid);

        // parameters (optional)
        String orderBy = request.getParameter("order_by");
        Logger.logDebug(this, methodName, request, "Sorting results by - "
                + orderBy);

        String descendingOrder = request.getParameter("order_descending");
        // Only the exact string true turns on descending order; null or any other value means
        // ascending.
        continuationData.descending = StringUtils.equals(descendingOrder, "true");

        String filterString = request.getParameter("filter_criteria");
        Logger.logDebug(this, methodName, request, "Filter string = "
                + filterString);
        
        String queryFilterString = request.getParameter("query_filter");
        Logger.logDebug(this, methodName, request, "Query filter string = "
                + queryFilterString);
        
        String querySubstitutionVars = request.getParameter("query_substitution_vars");
        Logger.logDebug(this, methodName, request, "Query filter substitution vars string = "
                + querySubstitutionVars);

        String inbasket_page_size = request.getParameter("inbasket_page_size");
        Logger.logDebug(this, methodName, request, "Requested page size = "
                + inbasket_page_size);

        String merge_bound_user = request.getParameter("merge_bound_user");
        Logger.logDebug(this, methodName, request, "Merge bound user = "
                + merge_bound_user);

        String query_flags = request.getParameter("query_flags");
        Logger.logDebug(this, methodName, request, "Query flags = "
                + query_flags);
        
        String addExtendedStepInformationStr = request.getParameter("add_step_filter_information");
		Logger.logDebug(this, methodName, request, "Add Filter data for retrieving Step Element = " 
			+ addExtendedStepInformationStr);
		
        try
        {

            // get the connection object from the user context
            P8Connection connection = getConnection(request);

            synchronized (connection)
            {

                // get the vw session from the session user context
                VWSession vwSession = P8Workflow.getVWSession(connection,
                        request);

                // An empty or absent application space name falls back to DefaultApplication
                // before decoding.
                if (applicationSpaceName == null
                        || applicationSpaceName.length() == 0)
                {
                    applicationSpaceName = "DefaultApplication";
                }

                // decode the parameters
                String applicationSpaceNameDecoded = URLDecoder.decode(
                        applicationSpaceName, "UTF-8");
                // Names arrive URL-encoded; the decoded forms are used for the inbasket lookup and
                // kept in the continuation data.
                String processRoleDecoded = URLDecoder.decode(processRoleName,
                        "UTF-8");
                
                continuationData.applicationSpaceName = applicationSpaceNameDecoded;
                continuationData.processRoleName = processRoleDecoded;

                // decode the inbasket name
                String inbasketNameDecoded = URLDecoder.decode(inbasketName,
                        "UTF-8");
                
                // retrieve the inbasket object
                VWWorkBasket inbasket = P8Workflow.getInbasket(request,
                        vwSession, applicationSpaceNameDecoded,
                        processRoleDecoded,
                        null,
                        inbasketNameDecoded);

                // only get Work Items for this Inbasket if it was created successfully
                if (inbasket != null)
                {
                    // Does an Inbasket Column called Show All User Exist?
                    boolean showAllUserDataExist = false;

                    // Reached only for a non-null inbasket; when none is found, the response
                    // carries no items, no columns and no result-count message.
                    showAllUserDataExist = P8Workflow.getShowAllUsers(request, inbasket);

                    // update the mediator
                    queueItemsMediator.setShowAllUsers(showAllUserDataExist);

                    // retrieve the inbasket columns so we can evaluate them
                    VWWorkBasket.Column inbasketColumns[] = inbasket
                            .getColumns();

                    // see if we passed in a sort column param that differs from
                    // the column name
                    // also retrieve the index of the column
                    int sortIndex = 2;
                    // An empty order_by, or the value !Name, takes the default branch, which sorts
                    // by the first column.
                    if ((orderBy != null) && (orderBy.equals("") == false)
                            && (orderBy.equals("!Name") == false))
                    {
                        // The index is incremented before each comparison, so column i yields 3 +
                        // i. With columns A, B, C, order_by B gives 4, and a name matching no
                        // column leaves 2 + the number of columns.
                        for (int i = 0; i < inbasketColumns.length; i++)
                        {
                            sortIndex++;
                            if (orderBy
                                    .equalsIgnoreCase(inbasketColumns[i]
                                            .getAuthoredName()))
                                break;
                        }
                        // update the mediator
                        queueItemsMediator.setSortIndex(sortIndex);
                    } else
                    {
                        // Needs at least one inbasket column. The sort index sent here is 3, the
                        // same value a match on the first column gives above.
                        orderBy = inbasketColumns[0].getAuthoredName();
                        // update the mediator
                        // defaulting to the first index part value of
                        // documentclass which is 3
                        queueItemsMediator.setSortIndex(sortIndex + 1);
                    }
                    
                    // add to saved data
                    continuationData.orderBy = orderBy;

                    // default query flags
                    int queryFlags = 5;

                    // Use Query Flags if specified
                    if ((query_flags != null) && (query_flags.length() > 0))
                    {
                        // Query flags default to 5, and a query_flags value replaces them entirely
                        // instead of adding to them.
                        queryFlags = Integer.parseInt(query_flags);
                    }

                    // Descending order adds 16384 to the flags and gives the mediator a sort
                    // direction of -1; the default 5 becomes 16389.
                    if (continuationData.descending)
                    {
                        // add the descending sort order flag
                        queryFlags = queryFlags + 16384;
                        queueItemsMediator.setSortDirection(-1);
                    }

                    // Set the page size to the value needed
                    int PageSize = this.pageSize;
                    // Page size defaults to the action's pageSize field, and an inbasket_page_size
                    // value overrides it.
                    if ((inbasket_page_size != null)
                            && (inbasket_page_size.length() > 0))
                    {
                        PageSize = Integer.parseInt(inbasket_page_size);
                    }
                    Logger.logDebug(this, methodName, request,
                            "Query page size = " + PageSize);

                    String sort_column = orderBy;
                    Logger.logDebug(this, methodName, request, "Sort column = "
                            + sort_column);


                    // merge_bound_user counts as on only for the exact string true. The same test
                    // sets the continuation flag and the mediator flag below.
                    VWWorkBasket.QueryResults queryResults = P8Workflow.fetchInbasketWorkItems(request,vwSession,
                            inbasket, sort_column, queryFilterString, filterString, 
                            querySubstitutionVars, PageSize, queryFlags, 3, null,
                            (merge_bound_user != null) && merge_bound_user.equals("true"));

                    // A null result sends a zero-count message and no elements, but the columns
                    // and repository id are still set below.
                    if (queryResults != null)
                    {
                        VWQueueElement[] queueItemArray = (VWQueueElement[]) queryResults
                                .getWorkObjects();

                        // Retrieve the fetch count from the inbasket
                        int fetchCount = inbasket.fetchCount();

                        // Update the mediator
                        queueItemsMediator.setFetchCount(fetchCount);

                        Logger.logDebug(this, methodName, request,
                                "Inbasket fetch count:" 
                                        + fetchCount);
                        Logger.logDebug(this, methodName, request,
                                "Inbasket query results count:" 
                                        + queueItemArray.length);

                        // Do we need to calculate Continuation Data?
                        if ((queueItemArray.length >= PageSize) || (P8Workflow.isServerSideGetNextConfigured(inbasket)))
                        {
                            // The session key is the current time in milliseconds written in base
                            // 36; 1260 would become z0.
                            continuationData.sessionKey = Long.toString(System
                                    .currentTimeMillis(), 36);

                            // use the inbasket queue name for fetching the next
                            // set of work items
                            // later on
                            continuationData.queueName = inbasket.getQueueName();

                            // save the inbasket and filter strings for later
                            continuationData.inbasketName = inbasket.getName();
                            // The filter strings are kept as received, still URL-encoded,
                            // alongside the queue name and flags, so the next fetch can repeat the
                            // same query.
                            continuationData.filterCriteria = filterString;
                            continuationData.queryFilterCriteria = queryFilterString;
                            continuationData.querySubstitutionVars = querySubstitutionVars;
                            continuationData.queryFlags = queryFlags;
                            
                            if ((merge_bound_user != null)
                                    && merge_bound_user.equals("true"))
                            {
                                continuationData.mergeBoundUser = true;
                            } else
                            {
                                continuationData.mergeBoundUser = false;
                            }
                            
                            // Only a full page gets a last record and a serialized continuation
                            // string. A short page on a server-side get-next inbasket records
                            // query data without them.
                            if (queueItemArray.length >= PageSize) {
                                continuationData.lastWorkRecord = queryResults
                                            .getLastRecord();

                                // save state for next query
                                String saveData = continuationData.saveToString();

                                // return the continuation data in the response
                                queueItemsMediator.setContinuationData(saveData);
                            }
                            
                            // For server-side get-next, the mediator receives the continuation
                            // object itself rather than its string form.
                            if (P8Workflow.isServerSideGetNextConfigured(inbasket)) {
                                queueItemsMediator.setQueryData(continuationData);
                            }
                        }

                        // Give the list of work items to the Mediator for
                        // processing.
                        queueItemsMediator.setVWSession(vwSession);
                        // The mediator gets the session with the elements, and PageSize is the
                        // effective size after any override.
                        queueItemsMediator.setQueueElements(queueItemArray);
                        queueItemsMediator.setPageSize(PageSize);
                        Logger.logDebug(this, methodName, request,
                                "After adding queueElement results to mediator.");

                        // add the message to the mediator
                        queueItemsMediator
                                .addMessage(
                                        "search.results.returned.workItems",
                                        Integer.valueOf(queueItemArray.length));
                        // Clearing the locals drops this method's references to the results once
                        // the mediator holds the elements.
                        queueItemArray = null;
                        queryResults = null;
                    } else
                    {
                        // add a message with zero results found to the mediator
                        queueItemsMediator
                                .addMessage("search.results.returned.workItems",
                                        Integer.valueOf(0));
                    }

                    if ((merge_bound_user != null)
                            && merge_bound_user.equals("true"))
                    {

                        queueItemsMediator.setMegerBoundUser(true);
                    }
                    
                    //if user wants to add extended step information, then set it in mediator so its available to jsp(s)
            		if (addExtendedStepInformationStr != null && addExtendedStepInformationStr.equals("true")){
            			queueItemsMediator.setAddExtendedStepInformation(true);
            		}

                    // Columns are passed on even when the query returned no results.
                    queueItemsMediator.setColumns(inbasketColumns);

                    // store the repository id in the mediator
                    queueItemsMediator.setRepositoryId(repositoryId);
                }
            }
        } catch (VWException vwexc)
        {
            // Only the general retrieval error key is added, without the exception message, and no
            // logFDC call is made on this path.
            Logger
                    .logError(P8GetWorkItemsAction.class, methodName, request,
                            vwexc);

            // add general error to the mediator
            queueItemsMediator
                    .addError("process.error.exception.retrieveinbasket");
        }

        // ///////////////////////////////
        // Send the response with JSON Mediator
        // ///////////////////////////////
        writeJSONMediator(request, response);

        // ///////////////////////////////
        // Log Exit
        // ///////////////////////////////
        Logger.logExit(this, methodName, request);
    }

    // **************************************************************************
    // Inherited/Abstract Methods
    // **************************************************************************

    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // Stored as the request attribute mediator so code holding only the request can reach it.
        P8WorkItemsMediator queueItemsMediator = new P8WorkItemsMediator(
                request, getResources(request), request.getLocale());
        request.setAttribute("mediator", queueItemsMediator);
        return queueItemsMediator;
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response)
    {
        // Accepts every request without checking its parameters.
        return (true);
    }

    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object params, String methodName)
    {

        // Logs the requested inbasket name; executeAction in this class does not call this method
        // itself.
        String inbasketName = request.getParameter("inbasket_name");
        Logger.logDebug(this, methodName, request,
                "Inbasket name passed in - " + inbasketName);
    }

}
