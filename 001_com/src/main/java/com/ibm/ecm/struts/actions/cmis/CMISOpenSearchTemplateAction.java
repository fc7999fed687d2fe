/*
 * Loads a stored document named by the template_name parameter from the CMIS repository, parses
 * its content as JSON, and hands the result to a search-criteria mediator as a raw criteria
 * override. validateRequest requires non-blank repositoryId and template_name; it records each
 * missing one on the mediator and flags the request. executeAction holds a lock on connection
 * while it calls getConfigInfo, fetches the object, parses it and writes the mediator JSON. A
 * failure becomes a mediator error in that same JSON response. createMediator supplies the
 * CMISSearchCriteriaMediator that executeAction casts getMediator's result to.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchCriteriaMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISObjectUtils;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.Document;

/**
 * An action that retrieves an OpenSearch document and parses the search conditions
 * out of it.
 */
public class CMISOpenSearchTemplateAction extends CMISBaseAction {

  private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

  public void executeAction(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    //Retrieve the OpenSearch document, and parse it.
    String method = "executeAction"; //$NON-NLS-1$
    Logger.logEntry(this, method, request);
    // The cast relies on createMediator in this class returning a CMISSearchCriteriaMediator.
    CMISSearchCriteriaMediator searchCriteriaMediator = (CMISSearchCriteriaMediator) getMediator(request);
    String repositoryId = (request.getParameter("repositoryId"));
    Logger.logDebug(this, method, request, "repositoryId = " + repositoryId);
    // template_name holds the object id that is passed straight to getNonCachedObject below.
    String itemId = (request.getParameter("template_name"));
    Logger.logDebug(this, method, request, "itemId = " + itemId);
    // teamspaceId and formType are only logged; nothing below reads them.
    String teamspaceId = (request.getParameter("workspaceId"));
    Logger.logDebug(this, method, request, "teamspaceId = " + teamspaceId);
    String formType = (request.getParameter("form_type"));
    Logger.logDebug(this, method, request, "formType = " + formType);

    // Requests on this action instance take turns on connection, so one request's getConfigInfo
    // and the session use that follows are not interleaved with another's.
    synchronized (connection) {

      try {
        //there is a member variable -- cmisSession that is initialized following this call.
        getConfigInfo(request);

        //try to get an item
        Document docWithJsonCriteria = (Document) CMISObjectUtils.getNonCachedObject(cmisSession, itemId, true);
        InputStream contentStream = docWithJsonCriteria.getContentStream().getStream();
        JSONObject json;
        // The stream is closed in the finally block even when parsing throws, and the parse
        // failure still reaches the outer catch.
        try {
          // The cast assumes the top level of the content is a JSON object; any other top-level
          // value fails the cast and is reported as a general error.
          json = (JSONObject) JSON.parse(contentStream);
        } finally {
          contentStream.close();
        }
        // Reached only when the fetch and the parse both succeed, so on failure the mediator holds
        // an error and no override.
        searchCriteriaMediator.setRawSearchCriteriaOverride(json);
      }
      catch (Exception e) {
        // DKDataObjectNotFound gets the not-found message with the item id; every other exception
        // gets the general key with its own message text.
        if (e instanceof DKDataObjectNotFound){
          searchCriteriaMediator.addError("error.exception.opensearchnotfound", itemId);
        }
        else
          searchCriteriaMediator.addError("error.exception.general", e.getMessage());
        // Logs the repository and item ids at info level before the exception itself is logged.
        logFDC(request, response, null, method);
        Logger.logError(this, method, request, e);
      }// end exception
      // Runs after both success and failure, so the client receives the mediator JSON either way.
      writeJSONMediator(request, response);
    }//end sync

    Logger.logExit(this, method, request);

  }//end executeAction

  /**
   * Validates the incoming parameters.
   * 
   * @return true if valid.
   */
  protected boolean validateRequest(HttpServletRequest request,
      HttpServletResponse response) {
    String methodName = "validateRequest"; //$NON-NLS-1$
    Logger.logEntry(this, methodName, request);
    BaseMediator mediator = getMediator(request);

    String repositoryId = (request.getParameter("repositoryId"));
    Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
    // Null or whitespace-only counts as missing; both parameters are checked, so a request missing
    // both records two errors.
    if (repositoryId == null || repositoryId.trim().length() < 1) {
      mediator.addError("error.parm.null", "repositoryId");
      setRequestHasErrors(request, true);
    }

    String searchTemplateId = (request.getParameter("template_name"));
    Logger.logDebug(this, methodName, request, "searchTemplateId = " + searchTemplateId);
    if (searchTemplateId == null || searchTemplateId.trim().length() < 1) {
      mediator.addError("error.parm.null", "template_name");
      setRequestHasErrors(request, true);
    }

    Logger.logExit(this, methodName, request);
    // The result is read from the request's error flag, not from a local variable.
    return (getRequestHasErrors(request) ? false : true);
  }

  /**
   * Creates the appropriate mediator for this action.
   */
  protected BaseMediator createMediator(HttpServletRequest request) {
    // The mediator is built with this request's message resources and locale.
    return new CMISSearchCriteriaMediator(request, this.getResources(request), request.getLocale());
  }

  /**
   * param is not used; the two identifying parameters are logged at info level so a failure report
   * shows which repository and item were involved.
   */
  protected void logFDC(HttpServletRequest request,
      HttpServletResponse response, Object param, String method) {
    String repositoryId = (request.getParameter("repositoryId"));
    Logger.logInfo(this, method, request, "repositoryId = " + repositoryId);
    String itemId = (request.getParameter("template_name"));
    Logger.logInfo(this, method, request, "itemId = " + itemId);
  }

}
