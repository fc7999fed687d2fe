/*
 * Returns the current connection's privileges as JSON. executeAction, holding the session
 * datastore lock, reads the repository configuration, gets a string table from getPriv and stores
 * it on a CMGetPrivilegesMediator, then writes the mediator. On an exception from getPriv or the
 * write, it records a general error and writes the mediator again. validateRequest accepts every
 * request, and logFDC does nothing.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMGetPrivilegesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This object gets the privileges of the current connection
 *
 */
public class CMGetPrivilegesAction extends CMBaseAction {

    protected BaseMediator createMediator(HttpServletRequest request) {
        CMGetPrivilegesMediator getPrivilegesMediator = new CMGetPrivilegesMediator(request, getResources(request), request.getLocale());
        // The mediator is also stored under the request attribute "mediator".
        request.setAttribute("mediator", getPrivilegesMediator);
        return getPrivilegesMediator;
    }

    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response) {
        return true;
    }

    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object params, String methodName) {
    }

    protected void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Logged as "executeBaseAction", not "executeAction", so log searches must use this label.
        final String methodName = "executeBaseAction";
        
        // get the id of repository from the request
        String repositoryId= request.getParameter("repositoryId");

        // repositoryId and desktop are only logged; neither value is passed on.
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
        
        String desktopName = request.getParameter("desktop");

        Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);
                
        CMConnection connection = getConnection(request);
        
        DKDatastoreICM dataStore = getDataStore(request);
        
        // ensure that only one thread at a time can be working on this Connection object
        synchronized (dataStore) {
            
            CMGetPrivilegesMediator getPrivilegesMediator = (CMGetPrivilegesMediator) getMediator(request);
            
            // Obtained before the try, so a failure here propagates out of executeAction instead
            // of becoming a mediator error.
            RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
            
            try {
                // The string-to-string table goes to the mediator unchanged.
                Hashtable<String, String> privilagesTable = getPriv(request, connection, response, repositoryConfig);
                
                getPrivilegesMediator.setPrivilegesTable(privilagesTable);
                
                writeJSONMediator(request, response);

            } catch(Exception e) {
                
                Logger.logError(this, methodName, request, e);
                
                // The mediator is written after the error is recorded, so the client receives a
                // JSON reply carrying the error.
                getPrivilegesMediator.addError("error.exception.general", e.getMessage());
                
                writeJSONMediator(request, response);
            }
        }
    }
}
