/*
 * Handles a request whose "action" parameter must be "list". For that action it reads the PE
 * connection points of the current connection's domain and stores each one as a
 * "name:regionNumber" string on the list mediator. executeAction then writes that mediator as JSON
 * in every case. validateRequest only lets the request through when "repositoryId" is present and
 * not blank. Failures while reading the domain are logged and still produce a collection; other
 * failures become a "desktop.configError" error on the mediator.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.admin.IsolatedRegion;
import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.collection.PEConnectionPointSet;
import com.filenet.api.core.Domain;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8ListConnectionPointsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the connection point names for a domain.
 */
public class P8ListConnectionPointsAction extends P8BaseAction {
    
    /**
     * action supported: <br>
     * list - get a list of connection points available.
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
                
        String action = request.getParameter("action");
        
        P8ListConnectionPointsMediator listConnectionPointsMediator = (P8ListConnectionPointsMediator) getMediator(request);
        
        try {
            // A missing "action" parameter throws here, and the catch below reports it as
            // "desktop.configError".
            if (action.equals("list")) {
                getConnectionPointList(request, response);
            }
            else {
                // Any other action value is only logged: no error is added to the mediator and no
                // collection is set, yet the response is still written.
                Logger.logError(this, "executeBaseAction", request, "Invalid action type: " + action);
            }
            
        }
        catch (Exception e) {
            // Reaches here for failures outside getConnectionPointList's own try block, such as
            // obtaining the connection or the mediator.
            Logger.logError(this, methodName, request, e);
            listConnectionPointsMediator.addError("desktop.configError");
            setRequestHasErrors(request, true);
        }
        Logger.logExit(this, methodName, request);
        // use base class methods to write the result
        writeJSONMediator(request, response);
    }
    
    /**
     * Get a list of connection point names for a domain.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    private void getConnectionPointList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "getConnectionPointList";
        Logger.logEntry(this, methodName, request);
    
        // Starts empty and stays empty when the domain has no connection points or the fetch fails
        // before the first one is added.
        Collection<String> cpCollection = new Vector<String>();

        P8Connection connection = getConnection(request);
        Domain localDomain = connection.getDomain();
        
        try {
            
            // Both properties are fetched together with depth 0 so that get_PEConnectionPoints
            // below reads a loaded value.
            PropertyFilter domainFilter = new PropertyFilter();
            domainFilter.addIncludeProperty(new FilterElement(0, null, null, "IsolatedRegions", null));
            domainFilter.addIncludeProperty(new FilterElement(0, null, null, "PEConnectionPoints", null));
            localDomain.fetchProperties(domainFilter);
            
            PEConnectionPointSet set = localDomain.get_PEConnectionPoints();
            if (set != null) {
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    PEConnectionPoint connectionPoint = (PEConnectionPoint)iter.next();
                    IsolatedRegion isolatedRegion = connectionPoint.get_IsolatedRegion();
                    Integer isoRegionNumber = isolatedRegion.get_IsolatedRegionNumber();                      
                    

                    // A connection point named "CPA" in isolated region 1 is added as "CPA:1". The
                    // client has to split on the last colon to recover the two parts.
                    cpCollection.add(connectionPoint.get_Name() + ":" + isoRegionNumber.toString());
                }
            }
        }
        catch (Exception e) {
            // Any failure stops the loop but keeps the entries already added, so a partial list
            // can be returned without an error on the mediator.
            Logger.logError(this, methodName, request, e);
        }
        
        P8ListConnectionPointsMediator listConnectionPointsMediator = (P8ListConnectionPointsMediator) getMediator(request);
        // The collection is always set here, even after a failure, so the client receives a list
        // rather than an absent value.
        listConnectionPointsMediator.setP8ConnectionPointsCollection(cpCollection);       
        
        Logger.logExit(this, methodName, request);
    }

    /**
     * @see BaseAction#validateRequest(HttpServletRequest,
     *      HttpServletResponse)
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);
        
        getResources(request);
        BaseMediator baseMediator = getMediator(request);

        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
 
        // A null, empty or whitespace-only repositoryId adds "error.parm.null" naming that
        // parameter and marks the request as failed.
        if(null == serverName || serverName.trim().length() < 1) {
        	baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        
        Logger.logExit(this, methodName, request);

        // Returns false if any error flag is set on the request, including one set before this
        // method ran.
        return !getRequestHasErrors(request);
    }

    /**
     * @see P8BaseAction#createMediator(HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        P8ListConnectionPointsMediator baseMediator = new P8ListConnectionPointsMediator(request, getResources(request), request.getLocale());
        // Also stores the mediator under the request attribute "mediator", so later code can find
        // it by that name.
        request.setAttribute("mediator", baseMediator);
        return baseMediator;
    }

    /**
     * @see BaseAction#logFDC(HttpServletRequest,
     *      HttpServletResponse, Object, String)
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        // These diagnostics log "repositoryId" and "template_name" at info level. Either value may
        // be null, and the log then shows "null".
        String serverName = request.getParameter("repositoryId");
        // log additional request information
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
        String entityName = request.getParameter("template_name");
        // log additional request information
        Logger.logInfo(this, methodName, request, "entityName = " + entityName);
    }    
}
