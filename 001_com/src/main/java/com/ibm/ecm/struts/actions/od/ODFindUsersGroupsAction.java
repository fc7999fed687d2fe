/*
 * Searches an OnDemand server for users or groups that match a search string and returns them as
 * JSON through a find-users-groups mediator. The action path picks which search runs: paths ending
 * in "/findUsers" search users, and any other path searches groups. validateRequest checks that
 * repositoryId, searchString and maxResult are not blank, and records one error for each missing
 * value. executeAction queries the connection while holding its monitor, puts the result
 * collection and page size into the mediator, and writes the mediator out.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODFindUsersGroupsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODFindUsersGroupsAction extends ODBaseAction {
    /**
     * Execute the action.
     *  
     * @param request
     *            The request.
     * @param response
     *            The response.
     * @exception Exception
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws java.lang.Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        request.setCharacterEncoding("UTF-8");
        getResources(request);
        
        String serverName = request.getParameter("repositoryId");
        
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        String queryAcrossDomainsString = request.getParameter("queryAcrossDomains");
        Logger.logDebug(this, methodName, request, "queryAcrossDomainsString = " + queryAcrossDomainsString);
        // Only the exact lowercase text "true" sets this flag. "TRUE", any other text or a missing
        // parameter gives false.
        boolean queryAcrossDomains = ("true".equals(queryAcrossDomainsString)?true:false);
        ODFindUsersGroupsMediator findUsersGroupsMediator = (ODFindUsersGroupsMediator)getMediator(request);
        
        ODServer server = getConnection(request);
        
        // Locks on the connection object so requests sharing it do not query it at the same time.
        // This needs getConnection to return a non-null server, because synchronizing on null
        // throws.
        synchronized (server) {
            try {
                String searchString = request.getParameter("searchString");
                String max = request.getParameter("maxResult");
                // Only a path ending in "/findUsers" searches users; od/findGroups searches groups.
                boolean isFindUsers = getActionPath().endsWith("/findUsers");
                findUsersGroupsMediator.setUserGroupCollection(isFindUsers ? server.findUsers(searchString) : server.findGroups(searchString));
                // maxResult is parsed as a decimal int for the page size. A non-numeric value
                // throws NumberFormatException, which the catch below turns into a general error
                // after the user or group collection has already been set.
                findUsersGroupsMediator.setPageSize(Integer.parseInt(max));
                Logger.logDebug(this, methodName, request, "Users or groups were retrieved");
            }
            catch (Throwable e) {
                Logger.logError(this, methodName, request, e);
    			findUsersGroupsMediator.addError("error.exception.general", e.getMessage());
            }
        }

        writeJSONMediator(request, response);
        
        Logger.logExit(this, methodName, request);
    }
 
    /**
     *  Ensures the repository, search string and maximum result count are given.
     * 
     * @param request The request.
     * @param response The response.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);
        
        // None of the checks below returns early, so each missing parameter adds its own error.
        // All three missing gives three errors, and each one also sets the request's error flag.
        BaseMediator baseMediator = getMediator(request);
        
        String serverName = request.getParameter( "repositoryId" );
        Logger.logDebug(this, methodName, request, 
                "Request Parameter: repositoryId = " + serverName); 
        if ((serverName == null ) || (serverName.trim().length() == 0)) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }

        String searchString = request.getParameter( "searchString" );
        Logger.logDebug(this, methodName, request, 
                "Request Parameter: searchString = " + searchString);
        if (( searchString == null ) || (searchString.trim().length() == 0)) {
            baseMediator.addError("error.parm.null", "searchString");
            setRequestHasErrors(request, true);
        }

        String max = request.getParameter( "maxResult" );
        Logger.logDebug(this, methodName, request, 
                "Request Parameter: maxResult = " + max);
        if (( max == null ) || (max.trim().length() == 0)) {
            baseMediator.addError("error.parm.null", "maxResult");
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);
        // The result comes from the request's error flag rather than a local variable, so it is
        // false once any check has set that flag.
        return !getRequestHasErrors(request);
    }


    /**
     * Creates a find users and groups mediator instance.
     * 
     * @param request The request.
     * @return 
     */
    protected BaseMediator createMediator(HttpServletRequest request) {
        
        // The mediator is stored under the "mediator" request attribute as well as returned, so
        // both routes reach the same instance.
        ODFindUsersGroupsMediator findUsersGroupsMediator = new ODFindUsersGroupsMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator",findUsersGroupsMediator);
    
        return findUsersGroupsMediator;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object param, String methodName) {
        // Logs only the repository id, at info level, for first-failure diagnosis.
        String serverName = request.getParameter( "repositoryId" );
        Logger.logInfo(this, methodName, request, 
                "serverName = " + serverName); 
    }
}
