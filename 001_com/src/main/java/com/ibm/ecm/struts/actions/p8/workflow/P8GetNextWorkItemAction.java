/*
 * Serves a request for the next work item from a workflow inbasket and writes the outcome as JSON
 * through the request's P8GetNextWorkItemMediator. executeAction restores the inbasket identity
 * and paging position from the continuationData parameter, fetches a small batch of queue
 * elements, and picks the first one whose work object number is neither in the stored last work
 * record nor already skipped. The chosen element's step element is optionally locked and then
 * cached on the server, and its step processor location, template, base URL and size are copied
 * onto the mediator. Lock or security failures release any lock taken and retry the fetch; other
 * failures become a mediator error, and a per-user monitoring counter times the work and is
 * stopped in a finally block.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8GetNextWorkItemMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8QueryContinuationData;
import com.ibm.ecm.search.p8.P8WorkContinuationData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.OpenItemInfo;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Exception;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWWorkBasket;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class P8GetNextWorkItemAction extends P8BaseAction {
    
    /**
     * getConfigInfo and getMediator run before the try, so their exceptions leave the method;
     * every exception after that is caught and turned into a mediator error, and writeJSONMediator
     * then runs whether or not a work item was found.
     */
    @Override
    public void executeAction(final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        final String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        // Set up configurations
        getConfigInfo(request);

        // Fetched before the try so that both the success path and the catch block can record
        // results on the same mediator.
        P8GetNextWorkItemMediator getNexWorkItemMediator = (P8GetNextWorkItemMediator)getMediator(request);

        // Declared outside the try so the finally block can stop it; it stays null if an exception
        // comes before it is created, for example when loadContinuationData rejects the
        // continuationData string, and the null check there then skips stop().
        MonitoringCounter counter = null;

        try {
            // Get the repository id from request parameter. Monitoring data is captured per repo per user basis.
            String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
            Logger.logInfo(this, methodName, request,"Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
 
            String continuationData = request.getParameter("continuationData"); //$NON-NLS-1$
            
            // The continuation data supplies the application space, role, queue and inbasket
            // names, the sort column and direction, the filters, the substitution variables and
            // the last work record; if the loaded object is not work continuation data, the cast
            // throws and the outer catch reports a general error.
            P8WorkContinuationData queryData = (P8WorkContinuationData) P8QueryContinuationData.loadContinuationData(continuationData);
            
            // When true, the work order and instruction sheet ids are read from the queue element for retrieving the step element.
            String addExtendedStepInformationStr = request.getParameter("add_step_filter_information"); //$NON-NLS-1$
            Logger.logDebug(this, methodName, request,"Add Filter data for retrieving Step Element = " + addExtendedStepInformationStr); //$NON-NLS-1$

            String orderBy = request.getParameter("order_by"); //$NON-NLS-1$
            Logger.logDebug(this, methodName, request,"Sorting results by - " + orderBy); //$NON-NLS-1$

            String descendingOrderParam = request.getParameter("order_descending"); //$NON-NLS-1$
            Logger.logDebug(this, methodName, request,"Order by descending - " + descendingOrderParam); //$NON-NLS-1$

            String queryFlags = request.getParameter("query_flags"); //$NON-NLS-1$
            Logger.logDebug(this, methodName, request,"Query flags = " + queryFlags); //$NON-NLS-1$

            String useApplicationBaseUrl = request.getParameter("useApplicationBaseUrl");	//$NON-NLS-1$
            Logger.logDebug(this, methodName, request,"useApplicationBaseUrl = " + useApplicationBaseUrl); //$NON-NLS-1$

            // User level monitoring counter for get next work item. Duration only.
            counter = new PchUserMonitoringCounter(repositoryId,
                    PCHCounters.GET_NEXT_WORKITEM);
            // Start monitoring
            counter.start();

            P8Connection p8Connection = getConnection(request);
             // Holds the connection's monitor for the whole session, inbasket and step-element
             // exchange, so other code synchronizing on the same P8Connection object waits until
             // this request finishes.
             synchronized (p8Connection) {
                 
                 // Get the VWSession so we can obtain the inbasket.
                 VWSession vwSession = P8Workflow.getVWSession (p8Connection, request);

                 // Retrieve the inbasket. It is assumed the inbasket, application space and role will not have changed.
                 VWWorkBasket myInBasket = P8Workflow.getInbasket(request, vwSession, 
                                                                  queryData.applicationSpaceName, queryData.processRoleName, 
                                                                  queryData.queueName, queryData.inbasketName);

                 // A null inbasket ends the request with only a debug log: no message or error is
                 // added, so the JSON carries neither a work item nor a count.
                 if (myInBasket != null) {
                     // Inbasket retrieved. Call fetchWorkItems to get the next work item.
     
                     boolean showAllUsers = P8Workflow.getShowAllUsers(request, myInBasket);
                     // The same show-all-users value decides below whether (0) is appended to the
                     // queue name used to retrieve the step element.
                     getNexWorkItemMediator.setShowAllUsers(showAllUsers);
                     
                     // Two elements are requested per fetch, so when the first returned element is
                     // already named in lastWorkRecord a second candidate is still available; the
                     // same count is compared with the fetch size to decide whether continuation
                     // data is passed on.
                     int numberOfWorkItems = 2;
                     
                     String sortColumn = queryData.orderBy;
                     // A non-empty order_by parameter replaces the stored sort column; a missing
                     // or empty parameter keeps queryData.orderBy.
                     if (orderBy != null && orderBy.length() > 0)
                         sortColumn = orderBy;
                     Logger.logDebug(this, methodName, request,"Sort column = " + sortColumn); //$NON-NLS-1$

                     String lastWorkRecord = queryData.lastWorkRecord;                     
                     Logger.logDebug(this, methodName, request,"Last work record = " + lastWorkRecord); //$NON-NLS-1$

                     String filterString = queryData.filterCriteria;
                     String queryFilterString = queryData.queryFilterCriteria;
                     String querySubstitutionVars = queryData.querySubstitutionVars;
                     
                     // Build query options.
                     int queryOptions = 0;

                     // The request parameter overrides the stored sort direction.
                     boolean descending = queryData.descending;
                     // Boolean.parseBoolean accepts only a case-insensitive true, so
                     // order_descending=yes yields false and overrides a stored descending order,
                     // while a missing or empty parameter keeps the stored value.
                     if (descendingOrderParam != null && descendingOrderParam.length() > 0)
                         descending = Boolean.parseBoolean(descendingOrderParam);
                     
                     if (descending)
                         queryOptions += 16384;

                     VWWorkBasket.QueryResults queryResults = null;
                     boolean done = false;
                     // Remembered so the catch block can release the lock with doAbort when a
                     // later step in the same pass throws.
                     VWStepElement lockedStepElement = null;
                     // attemptedWobNum and skippedWobNums survive across passes: the first holds
                     // the work object last chosen, the second collects every one that failed with
                     // a lock or security error, so a refetch of the same results passes them by.
                     String attemptedWobNum = null;
                     Set<String> skippedWobNums = new HashSet<String>();
    
                     // Each pass refetches with the same lastWorkRecord, filters and options; only
                     // a retryable P8Exception in the catch block leaves done false and starts
                     // another pass.
                     while (!done)
                     {
                         try
                         {
                             queryResults = P8Workflow.fetchInbasketWorkItems(request, vwSession, myInBasket, 
                                                                              sortColumn, queryFilterString, filterString, querySubstitutionVars, 
                                                                              numberOfWorkItems, queryOptions, 3,
                                                                              lastWorkRecord, queryData.mergeBoundUser);

                             if (queryResults != null)
                             {
                                 // Work Items retrieved.
                                 VWQueueElement[] fetchedElements = (VWQueueElement[]) queryResults.getWorkObjects();
                             
                                 // An empty array falls through to done = true below without
                                 // adding a count message or clearing queryData.
                                 if (fetchedElements.length > 0)
                                 {
                                     // Work Item successfully retrieved. But make sure it is not the same item that been retrieved previously.
                                     Logger.logDebug(this, methodName, request,"Inbasket query results count:" + fetchedElements.length); //$NON-NLS-1$

                                     // If merging bound object of different containers, signal the mediator.
                                     if (queryData.mergeBoundUser) {
                                         // The continuation data's mergeBoundUser flag is passed
                                         // both to the fetch and to the mediator.
                                         getNexWorkItemMediator.setMegerBoundUser(true);
                                     }
                                 
                                     // If retrieved same number of wobs as were requested, then there are more in this queue.
                                     if (fetchedElements.length >= numberOfWorkItems)
                                     // Set mediator for setting query data for querying next work item.
                                     getNexWorkItemMediator.setQueryData(queryData);
                                 
                                     VWQueueElement nextElement = null;
                                
                                     // Selection is by substring: an element is taken when its
                                     // work object number occurs nowhere in lastWorkRecord and was
                                     // not skipped in an earlier pass. For example, with
                                     // lastWorkRecord naming A and results [A, B], B is chosen; if
                                     // B is then skipped and the next pass returns [A, B] again,
                                     // neither qualifies, nextElement stays null and queryData is
                                     // cleared.
                                     for (int currentElementIndex = 0; currentElementIndex < fetchedElements.length; currentElementIndex++)
                                     {
                                         String currentWobNum = fetchedElements[currentElementIndex].getWorkObjectNumber();

                                         // The lastWorkRecord variable contains the current work record and the last work record, if it exists.
                                         if (lastWorkRecord.indexOf(currentWobNum) == -1 && !skippedWobNums.contains(currentWobNum))
                                         {
                                             // Found a work item that has not been previously processed. Break out of for loop.
                                             nextElement = fetchedElements[currentElementIndex];
                                             break;
                                         }                                
                                     }
                                 
                                     if (nextElement != null)
                                     {

                                         // Found the next workitem.
                                         // Get parms to retrieve the step element
                                         boolean lockItem = true;
                                         String stepLockItem = request.getParameter("step_lock_item"); //$NON-NLS-1$
                                         Logger.logDebug(this, methodName, request,"lockItem = " + stepLockItem); //$NON-NLS-1$
                                         // Locking is on unless step_lock_item is absent or
                                         // exactly "false"; the comparison is case-sensitive, so
                                         // "true", "FALSE" or any other value lock the item.
                                         if (stepLockItem == null || stepLockItem.equals("false")) //$NON-NLS-1$
                                           lockItem = false;
                                         // Get properties from queue element
                                         String wobNum = nextElement.getWorkObjectNumber();
                                         // Recorded before any call below that can throw, so a
                                         // lock or security failure later in this pass can add
                                         // this work object to skippedWobNums.
                                         attemptedWobNum = wobNum;
                                         Logger.logDebug(this, methodName, request,"wobNum = " + wobNum); //$NON-NLS-1$
                                     
                                         String queueName = nextElement.getQueueName();
                                         // When all users are shown the queue name gets the (0)
                                         // suffix once; the endsWith check keeps an already
                                         // suffixed name such as Inbox(0) unchanged.
                                         if (showAllUsers && !queueName.endsWith("(0)")) //$NON-NLS-1$
                                           queueName = queueName + "(0)"; //$NON-NLS-1$
                                         Logger.logDebug(this, methodName, request,"queueName = " + queueName); //$NON-NLS-1$
                                     
                                         int processorId = nextElement.getProcessorId();
                                         // The processor id, as a string, is the step id used both
                                         // to fetch the step processor info and to build the open
                                         // item info.
                                         String stepId = String.valueOf (processorId);
                                         Logger.logDebug(this, methodName, request,"stepId = " + stepId); //$NON-NLS-1$

                                         String stepName = nextElement.getStepName();
                                         Logger.logDebug(this, methodName, request,"stepName = " + stepName); //$NON-NLS-1$

                                         Integer instrSheetId = null;
                                         Integer workOrderId = null;
                                         // Only the exact, case-sensitive string true enables
                                         // this; otherwise both ids stay null and are passed as
                                         // null to retrieval, locking and caching.
                                         if ((addExtendedStepInformationStr != null) && (addExtendedStepInformationStr.equals("true"))) { //$NON-NLS-1$
                                             getNexWorkItemMediator.setAddExtendedStepInformation(true);
                                             workOrderId = (Integer)nextElement.getFieldValue("F_WorkOrderId"); //$NON-NLS-1$
                                             instrSheetId = (Integer)nextElement.getFieldValue("F_InstrSheetId"); //$NON-NLS-1$
                                         }
                                         // Get the VWStepElement.  If we are opening (locking), the boolean will be true, else false
                                         MessageResources messageResources = getResources(request);
                                         // When this returns null nothing is locked or cached, but
                                         // the step processor info and open item info are still
                                         // built from the queue element's values.
                                         VWStepElement stepElement = P8Workflow.retrieveStepElement(request, messageResources, 
                                                                                                    vwSession, queueName, wobNum, 
                                                                                                    instrSheetId, workOrderId, lockItem);

                                         VWStepProcessorInfo stepProcessorInfo = null;
                                         if (stepElement != null)
                                         {	
                                             if (lockItem)
                                             {
                                                P8Workflow.lockStepElement(request, messageResources, vwSession, stepElement, 
                                                                           queueName, wobNum, instrSheetId, workOrderId);
                                                // Kept only after lockStepElement returns, so the
                                                // catch block aborts only a lock that this pass
                                                // actually took.
                                                lockedStepElement = stepElement;
                                                getNexWorkItemMediator.setLocked(true);
                   
                                                // Get/save the user id that has it open
                                                VWUserInfo userInfo = vwSession.fetchCurrentUserInfo();
                                                // An empty string is sent as the locked user when
                                                // the session returns no user info.
                                                String lockedUser = ""; //$NON-NLS-1$
                                                if (userInfo != null)
                                                    lockedUser = userInfo.getName();
                                                getNexWorkItemMediator.setLockedUser(lockedUser);
    
                                             } // For lockItem == true
                                             // Place in server cache so it can be retrieved.
                                             P8Workflow.cacheStepElement(request, stepElement, wobNum, 
                                                                         instrSheetId, workOrderId);

                                         }  // for stepElemnt != null

                                         // Build the step processor info.
                                         stepProcessorInfo = vwSession.fetchStepProcessorInfo (stepId);
                                     
                                         // Open item information has now been set. Let us now set up the step information.
                                         boolean useAppBaseUrl = useApplicationBaseUrl != null && useApplicationBaseUrl.equals("true");	//$NON-NLS-1$
                                         OpenItemInfo openItemInfo = OpenItemInfo.getOpenItemInfo(request, vwSession, stepProcessorInfo, null, 
                                                                                                  queueName, wobNum, stepId, stepName,
                                                                                                  1, 
                                                                                                  useAppBaseUrl);
                                         // A null open item info raises a P8Exception whose key is
                                         // not among the retryable ones, so the catch block aborts
                                         // any lock taken in this pass and rethrows, and the outer
                                         // catch reports a general error.
                                         if (openItemInfo == null) {
                                            throw new P8Exception("process.error.exception.taskfromanotherapp"); //$NON-NLS-1$
                                         }
                                         String stepProcTemplate = openItemInfo.getSpUrlTemplate();
                                     
                                         // The web application id from the open item info selects
                                         // which location of the step processor is sent to the
                                         // client.
                                         String stepProcLocation = stepProcessorInfo.getLocation(openItemInfo.getWebAppId());
                                     
                                         String stepProcBaseUrl = openItemInfo.getBaseURL();
                                     
                                         getNexWorkItemMediator.setStepTemplate(stepProcTemplate);
                                         getNexWorkItemMediator.setStepLocation(stepProcLocation);
                                         getNexWorkItemMediator.setStepBaseUrl(stepProcBaseUrl);
                                         getNexWorkItemMediator.setStepHeight(stepProcessorInfo.getHeight());
                                         getNexWorkItemMediator.setStepWidth(stepProcessorInfo.getWidth());
                                     
                                         Logger.logDebug(this, methodName, request, "Finished initializing open item information."); //$NON-NLS-1$

                                         // The queue element and a count of 1 are recorded only
                                         // after every step above succeeded; a throw anywhere
                                         // earlier leaves them unset.
                                         getNexWorkItemMediator.setQueueElement(nextElement);
                                         getNexWorkItemMediator.addMessage("search.results.returned.workItems", 1); //$NON-NLS-1$
                                     }
                                     else
                                     {
                                         // All the fetched workitems have been worked on. There are no new workitems left.
                                         queryData = null;
                                     }
                                 }
                                 
                                 // Reached for every non-null result, including an empty one or
                                 // one where no element qualified, so the loop ends after a single
                                 // fetch that did not throw.
                                 fetchedElements = null;
                                 queryResults = null;
                                 done = true;
                             }
                             else
                             {
                                 // There are no more work items left to work on. We are done.
                                 queryData = null;
     
                                 // Make the counter show results so caller knows there are no more items left to work on.
                                 getNexWorkItemMediator.addMessage("search.results.returned.workItems", 0); //$NON-NLS-1$
                                 done = true;
                             }
                         }
                         catch (Exception e)
                         {
                             // Any exception first releases a lock taken in this pass, so a retry
                             // or an error does not leave the chosen item held, unless doAbort
                             // itself fails, which is only logged.
                             if (lockedStepElement != null)
                             {
                                 try
                                 {
                                     lockedStepElement.doAbort();
                                 }
                                 catch (Exception abortException)
                                 {
                                     Logger.logDebug(this, methodName, request, "Could not unlock the work item."); //$NON-NLS-1$
                                 }
                                 // Cleared so the next pass, which may lock a different item,
                                 // starts without a held element.
                                 lockedStepElement = null;
                             }
                             // Only P8Exceptions carrying one of the three lock or security keys
                             // are retried; every other exception, P8 or not, is rethrown to the
                             // outer catch, which ends the loop.
                             if (e instanceof P8Exception)
                             {
                                 P8Exception p8exc = (P8Exception)e;
                                 // The work item could not be opened by this user, so try again.
                                 if (p8exc.getMessageKey().equals("process.error.exception.taskinbasketsecurity") //$NON-NLS-1$
                                     || p8exc.getMessageKey().equals("process.error.exception.taskislockedby") //$NON-NLS-1$
                                     || p8exc.getMessageKey().equals("process.error.exception.taskfailurelocked")) { //$NON-NLS-1$
                                     // attemptedWobNum is null only if no element had been chosen
                                     // yet; otherwise the chosen work object is excluded from
                                     // later passes.
                                     if (attemptedWobNum != null)
                                         skippedWobNums.add(attemptedWobNum);
                                     done = false;
                                 } else {
                                     // Other P8 exceptions end the search and are reported as an error.
                                     throw e;
                                 }
                             } 
                             else 
                                 throw e;
                         }
                     }   // while not done
    
                     Logger.logDebug(this, methodName, request,"Finished fetching the next work item."); //$NON-NLS-1$
                 }
                 else {
                     Logger.logDebug(this, methodName, request,"Cannot retrieve the inbasket."); //$NON-NLS-1$                     
                 }
             }
            
        }
        catch (Exception e) {
            // logFDC has an empty body in this class, so this call records nothing; the error text
            // reaches the client only through addError.
            logFDC(request, response, null, methodName);
            getNexWorkItemMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
        }
        finally {
            // Runs on success and failure alike, so the measured duration covers the fetch, any
            // retries and the lock handling.
            if (counter != null) 
                counter.stop();
        }
        
        
        // Serialize the result to the UI
        writeJSONMediator(request, response);
        
        Logger.logExit(this, methodName, request);
        
    }

    /**
     * Requires both continuationData and repositoryId to be present; empty strings still pass, and
     * the content of continuationData is only checked when executeAction loads it.
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response) {
        String key = request.getParameter("continuationData"); //$NON-NLS-1$
        String repository = request.getParameter("repositoryId"); //$NON-NLS-1$
        if(key == null || repository == null){
            // Both parameters are required.
            return false;
        }
        return true;
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest httpRequest) {
        // Builds the mediator with the request's message resources and locale and also stores it
        // as the request attribute mediator.
        P8GetNextWorkItemMediator searchResultsMediator = new P8GetNextWorkItemMediator(httpRequest, getResources(httpRequest), httpRequest.getLocale());
        httpRequest.setAttribute("mediator", searchResultsMediator); //$NON-NLS-1$
        return searchResultsMediator;
    }

    /**
     * Empty override: no failure data is captured for this action.
     */
    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object data2Log, String method) {
    }

}
