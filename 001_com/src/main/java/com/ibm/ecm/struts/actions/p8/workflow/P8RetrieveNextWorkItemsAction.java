package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8WorkItemsMediator;
import com.ibm.ecm.search.p8.P8QueryContinuationData;
import com.ibm.ecm.search.p8.P8WorkContinuationData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkBasket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieve the next set of work items in the Inbasket.
 */
public class P8RetrieveNextWorkItemsAction extends P8BaseAction
{
	/**
	 * Fetches the next page of the inbasket query described by the continuationData token. A new
	 * token is returned when more pages may follow.
	 */
	@SuppressWarnings("deprecation")
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// log entry into the method
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get ECM configuration
		getConfigInfo(request);

		// get the mediator
        P8WorkItemsMediator workItemsMediator = (P8WorkItemsMediator) getMediator(request);

		// get the parameters from the search request
		try
		{
			String continuationData = request.getParameter("continuationData");
			
            // The token must hold work-queue continuation data. Any other kind fails the cast and
            // ends in the general error below.
            P8WorkContinuationData queryData = (P8WorkContinuationData) 
                P8QueryContinuationData.loadContinuationData(continuationData);
			
			String requestedPageSize = request.getParameter("inbasket_page_size");
			
			Logger.logDebug(this, methodName, request, "Requested page size = " + requestedPageSize);
			
			// Get the desired number of search results returned on this search
			String itemsNeededParameter = request.getParameter("itemsNeeded");

			String addExtendedStepInformationStr = request.getParameter("add_step_filter_information");
			
			Logger.logDebug(this, methodName, request,
                "Add Filter data for retrieving Step Element = " + addExtendedStepInformationStr);
			
			P8Connection connection = getConnection(request);
			
			// Synchronize access to the connection object
			synchronized (connection)
			{
				// The session is obtained and used only while holding the connection lock.
				final VWSession vwSession = P8Workflow.getVWSession(connection, request);
			
				VWWorkBasket myInBasket = P8Workflow.getInbasket(request, vwSession, queryData.applicationSpaceName,
                    queryData.processRoleName, queryData.queueName, queryData.inbasketName);

				if (myInBasket != null)
				{
					// initialize the session flag regarding list of users to retrieve from FileNet P8
					boolean showAllUsers = P8Workflow.getShowAllUsers(request, myInBasket);
					// Stored in the mediator so the response reflects whether all users are listed
					// for this inbasket.
					workItemsMediator.setShowAllUsers(showAllUsers);

                    // get the column names for the inbasket
                    VWWorkBasket.Column[] columns = (VWWorkBasket.Column[])myInBasket.getColumns();

                    // Marks this response as a follow-on page rather than the first page of a
                    // query.
                    workItemsMediator.setContinuation(true);

                    workItemsMediator.setColumns(columns);

                    // Get the sort column
                    String sortColumn = queryData.orderBy;
                    Logger.logDebug(this, methodName, request, "Sort column = " + sortColumn);

                    // The last record from the previous result set (for continuation)
                    String lastWorkRecord = queryData.lastWorkRecord;
                    Logger.logDebug(this, methodName, request, "Last work record = " + lastWorkRecord);

                    // get filter criteria
                    String filterString = queryData.filterCriteria;

                    // get query filter criteria
                    String queryFilterString = queryData.queryFilterCriteria;
                    
                    // subsitution vars
                    String querySubstitutionVars = queryData.querySubstitutionVars;

                    // query flags
                    int queueQueryFlags = queryData.queryFlags;
                    // The default flags are used only when the token carries none (zero or less).
                    // The descending bit is added only to this default, e.g. 5 + 16384 = 16389;
                    // flags stored in the token are used unchanged.
                    if (queueQueryFlags <= 0)
                    {
                        queueQueryFlags = 5;

                        // sort descending
                        if (queryData.descending)
                        {
                            queueQueryFlags += 16384;
                        }
                    }

                    // parse the items needed parameter
                    int itemsNeeded = 0;
                    if (itemsNeededParameter != null && !itemsNeededParameter.equals(""))
                    {
                        // Absent or empty leaves 0. A non-numeric value throws and ends in the
                        // general error below.
                        itemsNeeded = Integer.parseInt(itemsNeededParameter);
                    }

                    // Get the desired number of Inbasket items returned on this query request
                    int bufferSize = pageSize;
                    // inbasket_page_size overrides the inherited pageSize. The same value also
                    // decides below whether a new continuation token is issued.
                    if (requestedPageSize != null && requestedPageSize.length() > 0)
                    {
                        bufferSize = Integer.parseInt(requestedPageSize);
                    }

                    Logger.logDebug(this, methodName, request, "Query page size = " + bufferSize);

                    workItemsMediator.setPageSize(bufferSize);

                    // query the inbasket for the next page of work items
                    VWWorkBasket.QueryResults queryResults = P8Workflow.fetchInbasketWorkItems(request, vwSession, myInBasket,
                        sortColumn, queryFilterString, filterString, querySubstitutionVars,
                        bufferSize, queueQueryFlags, 3, lastWorkRecord,
                        queryData.mergeBoundUser);

					if (queryResults != null)
					{
						// get query results
						VWQueueElement[] queueElements = (VWQueueElement[]) queryResults.getWorkObjects();

						Logger.logDebug(this, methodName, request, "Inbasket items needed:" + itemsNeeded);
						Logger.logDebug(this, methodName, request, "Inbasket query results count:" + queueElements.length);

						if (queryData.mergeBoundUser)
						{
							workItemsMediator.setMegerBoundUser(true);
						}

						if (addExtendedStepInformationStr != null && addExtendedStepInformationStr.equals("true"))
						{
							workItemsMediator.setAddExtendedStepInformation(true);
						}

                        // If the page size was reached, save the last record for continuations.
                        if (queueElements.length >= bufferSize)
                        {
                            // save last searched work record
                            queryData.lastWorkRecord = queryResults.getLastRecord();
                            // A full page may have more items behind it, so the token is re-saved
                            // with the last record. For example, with a page size of 50, 50
                            // results issue a token and 37 results do not.
                            continuationData = queryData.saveToString();
                            
                            workItemsMediator.setContinuationData(continuationData);
                        }
                        
						// if server-side getNext is configured, store away the original query parms
						if (P8Workflow.isServerSideGetNextConfigured(myInBasket))
						{
							// put original query parms in the mediator
							workItemsMediator.setQueryData(queryData);
						}
                        
                        // keep the session
                        workItemsMediator.setVWSession(vwSession);
                        
						// store queue elements in the mediator
						workItemsMediator.setQueueElements(queueElements);

						// set success message in mediator
						workItemsMediator.addMessage("search.results.returned.workItems", new Integer(queueElements.length));

						// From here on only the mediator holds the results.
						queryResults = null;
						queueElements = null;
					}
					else
					{
						// No results, so the token is dropped and a count of zero is reported.
						queryData = null;

						// display nothing
						workItemsMediator.addMessage("search.results.returned.workItems", new Integer(0));
					}

					Logger.logDebug(this, methodName, request, "Finished adding inbasket query results to session.");
				}
				else
				{
					Logger.logDebug(this, methodName, request, "Cannot retrieve the inbasket.");
				}
			}
		}
		catch (Exception e)
		{
			// log FDC message
			logFDC(request, response, null, methodName);
			// display error message
			workItemsMediator.addError("error.exception.general", e.getMessage());
		}

		// convert mediator to JSON format
		writeJSONMediator(request, response);

		// log exit from the method
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String key = request.getParameter("continuationData");
		String repository = request.getParameter("repositoryId");		
		// Both continuationData and repositoryId must be present for the request to proceed.
		return (key != null && repository != null);
	}

	/**
	 * Empty override, so the logFDC call in executeAction has no effect in this class.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
		// do nothing for now
	}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
        P8WorkItemsMediator workItemsMediator = new P8WorkItemsMediator(request, getResources(request), request.getLocale());
        // The mediator is also exposed under the request attribute "mediator".
        request.setAttribute("mediator", workItemsMediator);
        return workItemsMediator;
	}
}
