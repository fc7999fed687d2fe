/*
 * Answers a workflow request with two things: the sorted work class names fetched from the user's
 * workflow session and, when a document id is given, the name of that document's main workflow.
 * Request parameters are read first. All workflow calls then run inside one block synchronized on
 * the user's connection, and every result is pushed into a P8TransferedWorkflowsMediator. An
 * optional JSON filter of workflow names is decoded and handed to the same mediator. Any exception
 * becomes a mediator error, and the mediator is written as JSON afterwards either way.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.filenet.api.core.Document;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8TransferedWorkflowsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkflowCollectionDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieve the names of the transferred workflows and, if a document is
 * given, the name of its main workflow.
 */
public class P8GetTransferedWorkflowsAction extends P8BaseAction
{

    /**
     * Results reach the client only through the mediator; this method returns nothing and writes
     * the response itself at the end.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {

        // ///////////////////////////////
        // Pre-Process the request and obtain needed parameters for P8 call
        // ///////////////////////////////

        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = "
                + repositoryId);

        String docId = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "docId = "
                + docId);

        String vsId = request.getParameter("vsId");
        Logger.logDebug(this, methodName, request, "vsId = "
                +vsId);

        // Obtain the filter string for the workflow names, if any
        String filterString = request.getParameter("filter_criteria");
        Logger.logDebug(this, methodName, request, "Filter string = "
                + filterString);

        // The mediator is cast to the concrete type built by createMediator below, and the setters
        // called on it later decide what the JSON response contains.
        P8TransferedWorkflowsMediator transferedWorkflowsMediator = (P8TransferedWorkflowsMediator) getMediator(request);

        try
        {

            // get the connection object from the user context
            P8Connection connection = getConnection(request);

            // Requests that obtain the same connection object run this block one at a time, so the
            // workflow session taken from it is not used by two threads at once within this block.
            synchronized (connection)
            {

                // get the vw session from the session user context
                VWSession vwSession = P8Workflow.getVWSession(connection,
                        request);

                // ////////////////////////////////////
                // For context menu, retrieve name of the Workflows associated with the document.
                // ///////////////////////////////////
                if (docId != null && docId.length() > 0)
                {
                    // Only reached for a non-empty docid; without one, just the work class names
                    // are returned.
                    Document wfDoc = P8Util.getDocument(request, connection, docId);
                    VWWorkflowCollectionDefinition vwWorkflowCollectionDefinition = P8Workflow.getVWWorkflowCollectionDefinition(request, connection, wfDoc);
                    
                    // A document without a workflow collection definition leaves the workflow name
                    // unset, without raising an error.
                    if (vwWorkflowCollectionDefinition != null)
                    {
                        VWWorkflowDefinition vwMainWorkFlowDef = vwWorkflowCollectionDefinition.getMainWorkflow();
                        String workflowName = vwMainWorkFlowDef.getName();
                        transferedWorkflowsMediator.setWorkflowName(workflowName);

                        // Besides being read for its main workflow name, the definition is handed
                        // to P8Workflow together with the document id.
                        P8Workflow.setWorkflowCollectionDefinition(request, vwWorkflowCollectionDefinition, docId);
                    }
                }
                

                // Use filterString if user only wants to get Workflow Names based on specified filters
                if (filterString != null && filterString.length() > 0)
                {
                    // The filter arrives URL-encoded, so it is decoded as UTF-8 before parsing;
                    // text that is not a JSON object fails the cast and ends in the general error
                    // below.
                    filterString = URLDecoder.decode(filterString, "UTF-8");

                    // Translate filterCriteria string to JSON Object
                    JSONObject jsonFilterCriteria = (JSONObject) JSON
                            .parse(filterString);
                    JSONArray filters = (JSONArray) jsonFilterCriteria
                            .get("filters");

                    // A set drops repeated names, so filters ["A","A","B"] yield two entries.
                    Set<String> filterSet = new HashSet<String>();
                    if (filters != null)
                    {

                        for (int i = 0; i < filters.size(); i++)
                        {

                            String wfName = (String) filters.get(i);

                            filterSet.add(wfName);
                        }
                        // When the JSON has no filters key, the mediator's filter is left
                        // untouched.
                        transferedWorkflowsMediator
                                .setWorkflowNamesFilter(filterSet);
                    }
                }

                // retrieve the work class names from the session
                String[] queueNames = vwSession.fetchWorkClassNames(false);
                // Sorted in natural String order, which is case-sensitive: Beta, alpha, Alpha
                // become Alpha, Beta, alpha.
                Arrays.sort(queueNames);

                transferedWorkflowsMediator.setTransferedWorkflows(queueNames);
            }
        } catch (Exception e)
        {
            // FDC
            logFDC(request, response, null, methodName);
            // The error is recorded in the mediator instead of being rethrown, so the JSON below
            // still goes out, carrying any values set before the failure.
            Logger.logError(P8GetTransferedWorkflowsAction.class, methodName,
                    request, e);

            // add the error message to the mediator
            transferedWorkflowsMediator.addError("error.exception.general",
                    e.getMessage());
        }

        // write out the JSON
        writeJSONMediator(request, response);

        // ///////////////////////////////
        // Log Exit
        // ///////////////////////////////
        Logger.logExit(this, methodName, request);
    }

    /**
     * Left empty, so the logFDC call in executeAction's error path adds nothing beyond the error
     * log.
     */
    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object params, String methodName)
    {
    }

    /**
     * Builds the mediator with the request's locale and Struts message resources. It is also
     * stored as the request attribute mediator, so code holding only the request can reach it.
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        P8TransferedWorkflowsMediator transferedWorkflowsMediator = new P8TransferedWorkflowsMediator(
                request, getResources(request), request.getLocale());

        request.setAttribute("mediator", transferedWorkflowsMediator);
        return transferedWorkflowsMediator;
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response)
    {
        // ///////////////////////////////////////////
        // Perform Validation on the request parameters
        // ///////////////////////////////////////////

        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        // Validate. Fail, if these parameters are not present.
        BaseMediator mediator = getMediator(request);

        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: repositoryId = " + repositoryId);
        // A missing or whitespace-only repositoryId is recorded as an error and flags the request,
        // but validation carries on to the exit log instead of returning early.
        if (repositoryId == null || repositoryId.trim().length() == 0)
        {
            mediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);

        // Returns true only while the request's error flag is unset.
        return (getRequestHasErrors(request) == false);
    }

}
