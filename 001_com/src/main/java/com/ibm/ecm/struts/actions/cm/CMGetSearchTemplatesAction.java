/*
 * Lists the saved search templates (ICMSearch items) of a content repository and returns them to
 * the client as JSON through a CMSearchResultsMediator. validateRequest rejects a missing or blank
 * repositoryId, and createMediator puts the mediator in the request before executeAction runs.
 * executeAction locks the connection's datastore, loads the ICMSearch item type, and then either
 * limits the query to the searches saved in a teamspace named by workspaceId or lists all
 * templates. Failures are added to the mediator as errors instead of being thrown, so a JSON
 * response is written in every case.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An action class to get the search templates that can be run against the given
 * content server.
 */
public class CMGetSearchTemplatesAction extends CMBaseAction
{
    /** Copyright notice */
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
        + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
        + "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
        + "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
        + "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
        + "US Government Users Restricted Rights "
        + "Use, duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with IBM Corporation";

    /*
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
        CMConnection connection = getConnection(request);
        DKDatastoreICM ds = connection.getDatastore();

        // Locking on the datastore makes concurrent requests that share this connection's
        // datastore take turns, while the JSON write below runs after the lock is released.
        synchronized (ds)
        {
            try
            {
                String reposId = request.getParameter("repositoryId");
                Logger.logDebug(this, methodName, request, "serverName = " + reposId);
                String spaceId = request.getParameter("workspaceId");
                Logger.logDebug(this, methodName, request, "workspaceId = " + spaceId);
                // A null repositoryId goes to the else branch, which records an error instead of
                // querying.
                if (reposId != null)
                {
                    getConfigInfo(request);
                    // The ICMSearch item type definition goes on the mediator along with the
                    // results, whichever query branch runs below.
                    DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();
                    DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
                        .retrieveEntity("ICMSearch");
                    mediator.setItemType(itemType);

                    CMBaseAction.QueryOutput queryOutput = null;
                    // An empty workspaceId is handled like a missing one, so the query lists every
                    // template.
                    if (spaceId != null && spaceId.length() > 0)
                    {
                        CM8TeamspaceService service = new CM8TeamspaceService(request, connection,
                            wcDateFormats);
                        Logger.logDebug(this, methodName, request, "retrieving teamspace");
                        Teamspace moreTeamspace = service
                            .retrieveTeamspace(spaceId, "searches", "instance", false);

                        // A teamspace that cannot be found yields a new QueryOutput with no query
                        // run, and the result-building steps after this block still run.
                        if (moreTeamspace != null)
                        {
                            List<String> saveSearchIds = moreTeamspace.getSearches();
                            if (saveSearchIds != null && saveSearchIds.size() > 0)
                            {
                                // For saved ids whose item ids are A1 and B2, the loop builds
                                // /ICMSearch[@ITEMID IN ("A1","B2")] SORTBY (@ICM$NAME ASCENDING),
                                // and a comma goes before each id after the first.
                                StringBuffer sbQuery = new StringBuffer();
                                sbQuery.append("/").append("ICMSearch")
                                    .append("[@ITEMID IN (");
                                for (int i = 0; i < saveSearchIds.size(); i++)
                                {
                                    // Each saved id is parsed as a DKPidICM and only its item id
                                    // is put in the query.
                                    DKPidICM pidObj = new DKPidICM(saveSearchIds.get(i));
                                    if (i > 0)
                                    {
                                        sbQuery.append(",");
                                    }
                                    sbQuery.append("\"").append(pidObj.getItemId()).append("\"");
                                }
                                sbQuery.append(")]");
                                sbQuery.append(" SORTBY (@")
                                    .append("ICM$NAME").append(
                                        " ASCENDING)");
                                // Only the branch with no workspace checks hasMore, so this query
                                // and the teamspace list-all query below never set continuation
                                // data.
                                queryOutput = runQuery(request, connection, sbQuery.toString(), 0,
                                    200, true, false, false);
                                Logger.logDebug(this, methodName, request, "queryOutput.count = "
                                    + queryOutput.count);
                            }
                            else
                            {
                                // the teamspace lists no searches, so list all search templates
                                String query = "/ICMSearch SORTBY (@ICM$NAME ASCENDING)";
                                queryOutput = runQuery(request, connection, query, 0, 1000, true,
                                    false, false);
                            }
                        }
                        else
                        {
                            Logger.logDebug(this, methodName, request, "teamspace not found!");
                            queryOutput = new CMBaseAction.QueryOutput();
                        }
                    }
                    else
                    {
                        String query = "/ICMSearch SORTBY (@ICM$NAME ASCENDING)";
                        queryOutput = runQuery(request, connection, query, 0, 1000, true, false,
                            false);
                        Logger.logDebug(this, methodName, request, "queryOutput.count = "
                            + queryOutput.count);
                        // When more templates remain than this call returned, the query text and
                        // item type are saved to a string so that the client can send them back to
                        // fetch the next part.
                        if (queryOutput.hasMore)
                        {
                            // more templates remain, so pass continuation data to the client
                            CMQueryContinuationData continuationData = new CMQueryContinuationData(
                                query, "ICMSearch", false, false, null,
                                true, false);
                            String contdata = continuationData.saveToString();
                            // The continuation flag and the saved data are set together, so a
                            // client that sees the flag also receives the data it needs.
                            mediator.setContinuation(true);
                            mediator.setContinuationData(contdata);
                        }
                    }

                    CMSearchResults searchResults = new CMSearchResults(request, connection);
                    searchResults.newResults(queryOutput.items, false, true, false, true);
                    // The connection is looked up again here instead of reusing the local
                    // variable, and both the connection and the results go on the mediator for the
                    // JSON output.
                    mediator.setConnection(this.getConnection(request));
                    mediator.setSearchResults(searchResults);
                }
                else
                {
                    // repositoryId is required but is null, so log an FDC entry
                    logFDC(request, response, null, methodName);
                    mediator.addError("error.parm.null", "repositoryId");
                }
            }
            catch (Exception e)
            {
                // Any exception from the datastore or teamspace calls ends up here, and its
                // message is added as a general error so the client still gets a JSON reply.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                mediator.addError("error.exception.general", e.getMessage());
            }
        }
        // Runs on success, on a missing repositoryId and after a caught exception alike, so errors
        // reach the client in the JSON body.
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    /*
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        // get the mediator created for this request
        BaseMediator mediator = getMediator(request);

        // make sure all the required parameters are present
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = " + serverName);
        // Trimming rejects values made only of spaces, such as "  ", as well as null and empty
        // strings.
        if (serverName == null || serverName.trim().length() < 1)
        {
            mediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        Logger.logExit(this, methodName, request);

        // Returns false when this check, or any earlier step that set the flag, marked the request
        // as having errors.
        return !getRequestHasErrors(request);
    }

    /*
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request,
            getResources(request), request.getLocale());
        // Stored under "mediator" so that executeAction and validateRequest both fetch this
        // instance through getMediator.
        request.setAttribute("mediator", searchResultsMediator);
        return searchResultsMediator;
    }

    /*
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object bean,
        String methodName)
    {
        // Only repositoryId is logged, at info level, and the bean argument is ignored.
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
    }
}
