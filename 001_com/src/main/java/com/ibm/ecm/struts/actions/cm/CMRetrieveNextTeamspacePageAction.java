/*
 * Serves the next page of a teamspace query as JSON. It reads the skip and itemsNeeded parameters
 * and decodes the continuation data to get back the query, item type, retrieval option and
 * teamspace type. It then asks CM8TeamspaceService for the page and loads the teamspaces into the
 * TeamspaceListMediator. When more results remain, it stores new continuation data on the mediator
 * so the client can ask for the following page. Retrieval and the JSON write both run while
 * holding the lock on the connection's datastore, and a failure is added to the mediator as an
 * error before the mediator is still written.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.TeamspaceListMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.cm8.CM8PagedTeamspaceOutput;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class retrieves the next page of teamspaces for a given query.
 */
public class CMRetrieveNextTeamspacePageAction extends CMBaseAction
{
    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(HttpServletRequest,
     *      HttpServletResponse)
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // Retrieve the connection information
        getConfigInfo(request);
        CMConnection connection = getConnection(request);
        DKDatastoreICM dataStore = connection.getDatastore();

        // Get the teamspace list mediator from the request
        TeamspaceListMediator mediator = (TeamspaceListMediator) getMediator(request);
        mediator.setContinuation(true);

        // Determine the amount of teamspaces we need
        String itemsNeededParameter = request.getParameter("itemsNeeded");
        // This parse sits outside the try and validateRequest does not check skip, so a missing or
        // non-numeric value throws NumberFormatException out of executeAction and no mediator is
        // written.
        int itemsToSkip = Integer.parseInt(request.getParameter("skip"));
        Logger.logDebug(this, methodName, request, "ContinuationData found, skip items: "
                + itemsToSkip);
        /* SYNCRONIZED TO AVOID PARALLEL HITS ON DATASTORE */
        synchronized (dataStore)
        {
            try
            {
                getConfigInfo(request);
                // If itemsNeeded is absent or empty, exactly one page is fetched.
                int newItemsToRetrieve = pageSize;
                if (itemsNeededParameter != null && !itemsNeededParameter.equals(""))
                {
                    // Round the number of needed items up to whole pages
                    double itemsNeeded = Integer.parseInt(itemsNeededParameter);
                    // The values are doubles so the division below keeps its fraction. For
                    // example, itemsNeeded 75, skip 50 and pageSize 20 give 25 / 20 = 1.25, which
                    // rounds up to 2 pages, so 40 items are fetched. If itemsNeeded does not
                    // exceed skip, the count comes out zero or negative.
                    double itemsNeededToReturn = itemsNeeded - itemsToSkip;
                    int numberOfPagesNeeded = (int) Math.ceil(itemsNeededToReturn / pageSize);
                    newItemsToRetrieve = numberOfPagesNeeded * pageSize;
                }

                // retrieve the query str and additional params
                String contDataStr = request.getParameter("continuationData");
                Logger.logDebug(this, methodName, request, "continuationData: " + contDataStr);
                // Parses the serialized string sent back by the client into the query and its
                // settings.
                CMQueryContinuationData data = new CMQueryContinuationData(contDataStr);
                String queryString = data.getQuery();
                String itemType = data.getItemType();
                String retrievalOption = data.getTeamspaceRetrievalOption();
                String type = data.getTeamspaceType();

                // retrieve the teamspaces and set into mediator
                CM8TeamspaceService teamspaceService = new CM8TeamspaceService(request, connection,
                        getDateFormats());
                // Fetches newItemsToRetrieve teamspaces, starting after the first itemsToSkip hits
                // of the query.
                CM8PagedTeamspaceOutput pagedTeamspaces = teamspaceService
                        .retrieveNextTeamspacePage(queryString, itemsToSkip, newItemsToRetrieve,
                                retrievalOption, type);
                mediator.setTeamspaces(pagedTeamspaces.teamspaces);

                // Setup continuation data
                if (pagedTeamspaces.hasMore)
                {
                    // Builds on the query string returned by the service rather than the one
                    // received, and carries itemType, retrievalOption and type forward unchanged.
                    // When hasMore is false, no continuation data is set.
                    CMQueryContinuationData newData = new CMQueryContinuationData(
                            pagedTeamspaces.queryString, itemType, true, false, null, true, true,
                            retrievalOption, type);
                    String serializedContinuationData = newData.saveToString();
                    mediator.setContinuationData(serializedContinuationData);
                }

                // Sort the workspaces
                mediator.setSortIndex(2);

                // Log the successful retrieval
                Logger.logDebug(this, methodName, request, "Teamspaces were retrieved");
                mediator.addMessage("workspaces.retrieve.successful");

            }
            catch (Exception e)
            {
                // FDC - Exception while retrieving Teamspaces
                logFDC(request, response, null, methodName);

                Logger.logError(this, methodName, request, e);
                // The mediator is still written after this, so the client gets the error inside
                // the normal JSON response.
                mediator.addError("error.exception.general", e.getMessage());
            }

            // Write the mediator
            writeJSONMediator(request, response);
        }

        Logger.logExit(this, methodName, request);
    }

    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(HttpServletRequest)
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // create a new mediator and add it to the request
        TeamspaceListMediator workpaceListMediator = new TeamspaceListMediator(request,
                getResources(request), request.getLocale());
        // Stored under "mediator" so that later handling of this request can find it.
        request.setAttribute("mediator", workpaceListMediator);
        return workpaceListMediator;
    }

    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(HttpServletRequest,
     *      HttpServletResponse)
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        String contData = request.getParameter("continuationData");
        String repository = request.getParameter("repositoryId");
        // Only these two parameters are required here. skip and itemsNeeded are read later without
        // any check.
        return (contData != null && repository != null);
    }

    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(HttpServletRequest, HttpServletResponse, Object, String)
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response,
            Object params, String methodName)
    {
        // FDC
        String repositoryId = request.getParameter("repositoryId");
        // Records only the repository id when a failure is logged.
        Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
    }
    
}
