/*
 * Answers a request about a document's audit history by filling a P8AuditHistoryMediator and
 * writing it out as JSON. executeAction reads the request parameters and opens a connection.
 * Holding that connection's monitor, it fetches the object store and the document, and builds a
 * summary-count entry for each name in PARAM_COUNT_EVENTS that the document's audit definitions
 * contain. It can then also list individual audited events. The includeDetails and includeAdvance
 * flags choose between no detail list, a basic list limited to PARAM_BASIC_EVENTS, and an advanced
 * list of every defined event. A failure while connecting or looking anything up is turned into a
 * mediator error, and the JSON is still written.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.EventSet;
import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.Event;
import com.ibm.ecm.P8ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8AuditHistoryMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Action class will return information about whether or not audit events exist
 * for the specified document, and if they do, return them along with information about them.
 *
 */
public class P8GetAuditInformationAction extends P8BaseAction
{
    /**
     * Counts are always saved once the lookups succeed; the detail list is saved only when
     * includeDetails is true and the document has at least one audited event.
     */
    protected void executeAction( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        getConfigInfo(request);
        P8Connection connection = null;
        Object synchObject = new Object();
        String serverName = request.getParameter("repositoryId" );
        Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
        String docId = request.getParameter("docid");
        String desktop = request.getParameter("desktop");
        Logger.logDebug(this, methodName, request, "Request Parameter: desktop = " + desktop);
        String templateName = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "Request Parameter: templateName = " + templateName);
        // Boolean.valueOf yields false for a missing parameter and for any text other than a
        // case-insensitive "true", so an absent flag turns details off.
        boolean includeDetails = Boolean.valueOf(request.getParameter("includeDetails"));
        Logger.logDebug(this, methodName, request, "Request Parameter: includeDetails = " + includeDetails);
        boolean includeAdvance = Boolean.valueOf(request.getParameter("includeAdvance"));
        Logger.logDebug(this, methodName, request, "Request Parameter: includeAnvance = " + includeAdvance);
        P8AuditHistoryMediator mediator = (P8AuditHistoryMediator) getMediator(request);
        try
        {
        	// If the connection cannot be obtained, the error is reported and the method returns
        	// at once, so no lookup runs against a null connection.
        	connection = getConnection(request);
        }
        catch (Exception e)
        {
        	Logger.logError(this, methodName, request, e);
        	mediator.addError("error.exception.general", e.getMessage());
        	writeJSONMediator(request, response);
            return;
        }
        // Locking on the connection serializes requests that hold the same P8Connection instance;
        // with a null connection a fresh Object is locked, so the block runs unguarded.
        synchObject = (connection != null ? connection : new Object());
        synchronized( synchObject )
        {
            ObjectStore objectStore;
            try
            {
                objectStore = P8Util.getObjectStore(request, connection, null);
                Document doc = P8Util.getDocument(request, connection, docId);
                final Vector<HashMap<String, Object>> eventCountsList = new Vector<HashMap<String,Object>>();
                final Vector<String> displayEventDefinition = new Vector<String>();
                // The map is keyed by event symbolic name, with the display name as value, as the
                // count entries below use it; audited events are matched against these keys by
                // class name.
                HashMap<String, String> eventDefinitionMap = P8Util.getAuditDefinitions(objectStore, doc);
                String counts;
                // Entries follow the order of PARAM_COUNT_EVENTS, and names absent from the
                // definition map are skipped, so the counts list can be empty.
                for (int i = 0; i < P8ParamConstants.PARAM_COUNT_EVENTS.length; i++)
                {
                    String countEventName = P8ParamConstants.PARAM_COUNT_EVENTS[i];
                    if (eventDefinitionMap.containsKey(countEventName))
                    {
                        counts = P8Util.getAuditSummaryCounts(objectStore, doc, countEventName);
                        HashMap<String, Object> eventCounts = new HashMap<String, Object>();
                        eventCounts.put("eventSymbolicName", countEventName);
                        eventCounts.put("eventDisplayName", eventDefinitionMap.get(countEventName));
                        eventCounts.put("counts", counts);
                        eventCountsList.add(eventCounts);
                        displayEventDefinition.add(countEventName);
                    } 
                }
              
                // Saved even when empty, so the response carries a counts list on every successful
                // lookup.
                mediator.saveCountsList(eventCountsList);
                // The two detail branches are exclusive: details without advance give the basic
                // list, details with advance give the full list, and no details gives neither.
                if (includeDetails && !includeAdvance)
                {
                	final List<String> basicEvents = Arrays.asList(P8ParamConstants.PARAM_BASIC_EVENTS);
                	EventSet es = doc.get_AuditedEvents();
                	final Vector<HashMap<String, Object>> basicDetailsList = new Vector<HashMap<String, Object>>();
                    // An empty event set leaves both the detail list and the has-events flag
                    // unset.
                    if (!es.isEmpty()) 
                	{
                        Iterator<Event> eventIterator = es.iterator();
                        while (eventIterator.hasNext())
                        {
                        	Event event = eventIterator.next();
                        	if (eventDefinitionMap.containsKey(event.getClassName()))
                        	{
                        		// Set for any defined event, even one that is not basic and so is
                        		// not added to the list; the advanced branch never sets it.
                        		mediator.setHasEvents("true");
                        		// For example, an event whose class is in the definition map but
                        		// not in PARAM_BASIC_EVENTS marks hasEvents true while adding
                        		// nothing to basicDetailsList.
                        		if (basicEvents.contains(event.getClassName()))
                        		{
                        			basicDetailsList.add(generateEventDetail(event));
                        		}
                        	}
                        }
                        mediator.saveDetailsList(basicDetailsList);
                	}
                }
                // Lists every audited event whose class has an audit definition, with no
                // basic-event filter.
                if (includeDetails && includeAdvance)
                {
                	Vector<HashMap<String, Object>> advanceDetailsList = new Vector<HashMap<String, Object>>();
                	EventSet es = doc.get_AuditedEvents();
                	if (!es.isEmpty())
                	{
                		Iterator<Event> eventIterator = es.iterator();
                		while (eventIterator.hasNext())
                		{
                		    Event event = eventIterator.next();
                		    if (eventDefinitionMap.containsKey(event.getClassName()))
                		    {
                		        advanceDetailsList.add(generateEventDetail(event));	
                		    }
                		}
                		mediator.saveDetailsList(advanceDetailsList);
                	}
                }
            }
            catch (Exception e)
            {
                // Logs the repository and document IDs at info level before the error, so the
                // failing request can be identified.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                mediator.addError("error.exception.general", e.getMessage());
            }
        }
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // Gives executeAction the P8AuditHistoryMediator it casts getMediator's result to, built
        // with the request's locale.
        return new P8AuditHistoryMediator(request, getResources(request), request.getLocale());
    }
    
    /**
     * Called from the failure path of executeAction and from validateRequest.
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        Logger.logInfo(this, methodName, request, "repositoryId = " + request.getParameter("repositoryId"));
        Logger.logInfo(this, methodName, request, "docid = " + request.getParameter("docid"));
    }

    /**
     * Performs no checks and always accepts the request; it only logs the identifying parameters.
     */
    protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
    {
        logFDC(request, response, null, "validateRequest");
        return true;
    }
    
    /**
     * Builds one JSON-ready map per event. Display and symbolic names come from the event's class
     * description, the date is stored as returned, and the ID is converted to its string form.
     */
    protected HashMap<String, Object> generateEventDetail(Event event) {
    	HashMap<String, Object> eventDetail = new HashMap<String, Object>();
		eventDetail.put("eventDisplayName", event.get_ClassDescription().get_DisplayName());
		eventDetail.put("eventSymbolicName", event.get_ClassDescription().get_SymbolicName());
		// A status of 0 maps to "true" and any other value, for example 1, maps to "false".
		eventDetail.put("eventStatus", (event.get_EventStatus().intValue() == 0 ?  "true" : "false"));
		eventDetail.put("user", event.get_Creator());
		eventDetail.put("dateCreated", event.get_DateCreated());
		eventDetail.put("eventId", event.get_Id().toString());
		return eventDetail;
    }
}
