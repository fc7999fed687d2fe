package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8WorkItemsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Queries a work queue, "Inbox" by default, and returns at most 1000 matching queue elements
 * through a P8WorkItemsMediator.
 */
public class P8GetInboxWorkItemsAction extends P8BaseAction
{
  /**
   * Perform the action
   * @param request - the HTTP servlet request
   * @param response - the HTTP servlet response
   * @throws Exception
   */
  @Override
  protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    final String fName = "executeAction";
    
    Logger.logEntry(this, fName, request);
    
    getConfigInfo(request);
    
    P8WorkItemsMediator workItemsMediator = (P8WorkItemsMediator)getMediator(request);

    String repositoryId = request.getParameter("repositoryId");
    Logger.logDebug(this, fName, request, "repositoryId = " + repositoryId);

    String queueName = request.getParameter("queue_name");
    Logger.logDebug(this, fName, request, "queueName = " + queueName);
    // The raw value is logged before this fallback, so the log shows null or empty when the
    // default is used.
    if (queueName == null || queueName.length() == 0)
    {
      queueName = "Inbox";
    }

    // VWQueueQuery values
    String filterString = request.getParameter("query_filter");
    String querySubstitutionVars = request.getParameter("query_substitution_vars");
    
    try
    {
      P8Connection connection = getConnection(request);
      
      synchronized (connection)
      {
        VWSession vwSession = P8Workflow.getVWSession(connection, request);

        // Unlike the filter string, the queue name is used here as received, without URL decoding.
        VWQueue vwQueue = vwSession.getQueue(queueName);
        Object[] minValue = null;
        Object[] maxValue = null;
        int queryflags = 5;

        // search the queue
        String decodedFilterString = filterString == null ? null : URLDecoder.decode(filterString, "UTF-8");
        int fetchtype = 3;
        
        Object[] substituionVarValues = null;
        // Substitution values are decoded and converted only when supplied; otherwise null is
        // passed to createQuery.
        if(querySubstitutionVars != null && querySubstitutionVars.length()>0)
        {
            querySubstitutionVars = URLDecoder.decode(querySubstitutionVars, "UTF-8");
            substituionVarValues = P8Workflow.getSubstitutionVars(querySubstitutionVars, request);            
        }
        
        //create a specific order work query
        VWQueueQuery vwQueueQuery = vwQueue.createQuery(
                                         "PWDefaultOrder", 
                                         minValue, 
                                         maxValue, 
                                         queryflags, 
                                         decodedFilterString, 
                                         substituionVarValues, 
                                         fetchtype);
        
        // place all inboxItems in an array list
        int totalCount = 0;
        int maxCount = 1000;
        List<VWQueueElement> hits = new ArrayList<VWQueueElement>();          
        VWQueueElement vwQueueElement;
        // Collection stops at maxCount even while hasNext is true. Null elements are skipped and
        // not counted, so 1500 non-null matches yield 1000 hits.
        while (vwQueueQuery.hasNext() && totalCount < maxCount)
        {
          vwQueueElement = (VWQueueElement) vwQueueQuery.next();
          if( vwQueueElement != null )
          {
            hits.add(vwQueueElement);
            totalCount++;
          }
        }
        
        // The query's own fetch count is reported separately from the number of collected hits.
        int fetchCount = vwQueueQuery.fetchCount();
        
        workItemsMediator.setFetchCount(fetchCount);
        Logger.logDebug(this, fName, request, "Queue query fetch count:"+ fetchCount);
        
        // With zero hits, no session, elements or page size are set on the mediator; only the
        // zero-count message is added.
        if (totalCount > 0)
        {
          // need to set the session!
          workItemsMediator.setVWSession(vwSession);

          // now turn the list back into an array
          VWQueueElement[] objects = hits.toArray(new VWQueueElement[0]);

          workItemsMediator.setQueueElements(objects);
          workItemsMediator.setPageSize(pageSize);
          Logger.logDebug(this, fName, request, " after adding search results to session.");
          workItemsMediator.addMessage("search.results.returned.workItems", Integer.valueOf(hits.size()));
        }
        else {
          workItemsMediator.addMessage("search.results.returned.workItems", Integer.valueOf(0));
        }
        
        // The repository id is set whether or not any items were found.
        workItemsMediator.setRepositoryId(repositoryId);
      }
    }
    catch (VWException vwexc)
    {
      // A VWException is logged and reported to the client as an error. Other exceptions propagate.
      Logger.logError(P8GetWorkItemsAction.class, fName, request, vwexc);
      workItemsMediator.addError("error.exception.general", vwexc.getMessage());
    }

    writeJSONMediator(request, response);

    Logger.logExit(this, fName, request);
  }	
	
  /**
  * Overrides the base class implementation to create a mediator and store it in the request
  * @param request - the HTTP servlet request
  * @return the mediator
  */
  @Override
  protected BaseMediator createMediator(HttpServletRequest request)
  {
    P8WorkItemsMediator workItemsMediator = new P8WorkItemsMediator(request, getResources(request), request.getLocale());
    request.setAttribute("mediator", workItemsMediator);
    return workItemsMediator;
  }

  /**
  * Overrides the base class implementation to validate the HTTP servlet request
  * @param request - the HTTP servlet request
  * @return true if the request is valid, false if the request is invalid
  */
  @Override
  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
  {
      return true;
  }

  /**
  * Logs FDC data 
  * @param request - the HTTP servlet request
  * @param response - the HTTP servlet response
  * @param params
  * @param methodName
  */
  @Override
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
  
  }         
}
