/*
 * Runs a unified search from a JSON template posted in the request body and returns the outcome as
 * JSON through a UnifiedSearchResultsMediator. readJSONRequest parses the body once into the
 * json_post attribute. executeBaseAction copies the sort parameters into the mediator, runs
 * UnifiedSearchRunner with the template and turns any failure into an error on the mediator. Once
 * execution enters the try block, the mediator is written to the response, including on the
 * no-criteria path.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.UnifiedSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.UnifiedSearchRunner;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODException;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnifiedSearchAction
    extends BaseAction
{

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.
     * http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // executeBaseAction casts the result of getMediator to UnifiedSearchResultsMediator, so
        // the type built here must stay in step with that cast.
        UnifiedSearchResultsMediator mediator = new UnifiedSearchResultsMediator(
            request, getResources(request), request.getLocale());
        return mediator;
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request,
        HttpServletResponse response)
    {
        return true;
    }

    @Override
    protected void logFDC(HttpServletRequest request,
        HttpServletResponse response, Object params, String methodName)
    {
        // Records the raw sort parameters at info level; executeBaseAction calls this from its
        // catch block with null params, so the sort order behind a failed search appears in the
        // log.
        String orderBy = request.getParameter("order_by");
        Logger.logInfo(this, methodName, request, "orderBy = " + orderBy);

        String descending = request.getParameter("order_descending");
        Logger.logInfo(this, methodName, request, "descending = " + descending);
    }

    @Override
    protected void executeBaseAction(HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        String methodName = "executeBaseAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        // get order by parameters
        String orderBy = request.getParameter("order_by");
        // A missing order_descending parameter means ascending order, because the default is
        // false.
        boolean descending = getBooleanRequestParameter(request,
            "order_descending", false);

        UnifiedSearchResultsMediator mediator = (UnifiedSearchResultsMediator) getMediator(request);
        mediator.setOrderByMappingId(orderBy);
        // The mediator holds an ascending flag, so the value is inverted: order_descending=true
        // gives setOrderByAscending(false).
        mediator.setOrderByAscending(!descending);

        UnifiedSearchRunner runner = null;
        try
        {

            // Expects readJSONRequest to have stored a JSONObject; a JSON array body would make
            // this cast throw ClassCastException, which the catch below reports as a general
            // error.
            JSONObject searchTemplateJson = 
                (JSONObject) request.getAttribute("json_post");

            // no search criteria was posted
            if (searchTemplateJson == null)
            {
                Logger.logDebug(this, methodName, request,
                    "No criteria specified");
                mediator.addError("error.exception.general");
                Logger.logExit(this, methodName, request);
                // Returning inside the try still runs the finally block, so the client receives
                // the mediator carrying this error; exit is logged here because the logExit at the
                // end is skipped.
                return;
            }
            // run the search and place the results into the mediator
            runner = new UnifiedSearchRunner(request, searchTemplateJson,
                mediator, getResources(request));
            // The runner places results into the mediator passed to its constructor; the raw
            // orderBy and descending values are handed to it as well as the mediator settings
            // above.
            runner.runSearch(orderBy, descending);

        }
        catch (Exception e)
        {
            // log the problem, and show an error on the browser
            logFDC(request, response, null, methodName);

            Logger.logError(this, methodName, request, e);
            // The specific message is used only when Util.isODAvailable() holds and the exception
            // is an ODException with id 2115; every other failure gets the general error with the
            // exception message.
            if (Util.isODAvailable() && e instanceof ODException
                && ((ODException) e).getErrorId() == 2115)
            {
                // 2115: invalid unified search criteria
                mediator
                    .addError(
                        "error.exception.ondemand.invalidunifiedsearchcriteria",
                        ((ODException) e).getErrorMsg());

            }
            else
            {
                mediator.addError("error.exception.general", e.getMessage());
            }
        }
        finally
        {
            writeJSONMediator(request, response);
        }

        Logger.logExit(this, methodName, request);

    }

    @Override
    public void readJSONRequest(HttpServletRequest request) throws IOException
    {
        
        // If json_post is already set, the earlier parse is reused; otherwise the body returned by
        // readJSON is parsed, and a null body leaves the attribute null, so executeBaseAction
        // reports that no criteria were given.
        JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
        if (jsonArtifact == null)
        {
            String strJsonFormData = readJSON(request);
            if (strJsonFormData == null)
                request.setAttribute("json_post", null);
            else {
                jsonArtifact = JSON.parse(strJsonFormData);
                request.setAttribute("json_post", jsonArtifact);
            }
        }
    }

}
