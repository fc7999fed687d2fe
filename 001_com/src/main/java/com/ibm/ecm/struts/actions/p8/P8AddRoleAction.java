/*
 * Creates one security role from request parameters and reports the outcome as JSON. executeAction
 * gathers the role name, the description and the "privs" values. It asks P8SecurityService to
 * build a role template under "/ClbRoles" on the connection's object store. It then stores that
 * single role in a RoleListMediator along with a success message or an error. createMediator
 * supplies that mediator and also saves it as the "mediator" request attribute; executeAction
 * casts getMediator's result to RoleListMediator, so the two must agree on the type. The mediator
 * is serialized at the end whether or not creation succeeded.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RoleListMediator;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8AddRoleAction extends P8BaseAction
    implements Constants {

	private static final String COPYRIGHT =
    "Licensed Materials - Property of IBM "
	    + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 "
	    + "(program number 5724-J33) "
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 "
		+ "(program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 "
		+ "(program number 5722-RD1) "
	    + "(c) Copyright IBM Corp. 2004, 2006.  "
	    + "All Rights Reserved. "
	    + "US Government Users Restricted Rights "
	    + "Use, duplication or disclosure restricted by "
	    + "GSA ADP Schedule Contract with IBM Corporation";


    public void executeAction(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // Get repositoryId
        String serverName = request.getParameter("repositoryId");
        // Get the role name to store.
        String roleName = request.getParameter("name");
        // Get the role description to store.
        String description = request.getParameter("description");

        // Get and insure list of privileges
        String[] privileges = request.getParameterValues("privs");
        // A missing or zero-length "privs" array leaves this list empty instead of null, so
        // createRoleTemplate always receives a list object.
        List<String> privList = new ArrayList<String>();
        if(privileges!=null && privileges.length!=0)
        	privList.addAll(Arrays.asList(privileges));
        
        Logger.logDebug(this, methodName, request, "serverName = "+serverName);
        Logger.logDebug(this, methodName, request, "roleName = "+roleName);
        Logger.logDebug(this, methodName, request, "description = "+description);

        // Get P8 connection
        P8Connection connection = getConnection(request);
        Connection ceConnection = connection.getCEConnection();

		// set up the mediator
        RoleListMediator rolesListMediator = (RoleListMediator)getMediator(request);

        try {
            if (ceConnection != null) {
                // get the object store
                ObjectStore objectStore = connection.getObjectStore();
                P8SecurityService secServ = new P8SecurityService(request, ceConnection, objectStore);

                Role role = secServ.createRoleTemplate(roleName, description, privList, "/ClbRoles");
                // The response then carries exactly one role, the one just created.
                rolesListMediator.setRoles(Arrays.asList(new Role[] {role}));	// replace any old roles
            }
            Logger.logDebug(this, methodName, request, "Role was added");

            rolesListMediator.addMessage("role.add.successful");
            
        } catch (com.ibm.ecm.security.SecurityException e) {
            // Security failures are caught before the generic handler so they get the
            // "addRole.error.failed" key, reported with the message of the exception's cause.
            Logger.logError(this, methodName, request, "User does not have enough privileges");
            rolesListMediator.addError("addRole.error.failed", 
            						   e.getCause().getMessage());
        } catch (Throwable e) {
            // Catching Throwable also covers Errors, so any failure still ends in an error entry
            // followed by the JSON write below.
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
        	rolesListMediator.addError("error.exception.general", 
        							   e.getMessage());
        }

        // Reached on success and after either catch, so the client gets the mediator's roles,
        // messages or errors in every handled case.
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    /**
     * Accepts every request; missing parameters reach executeAction as null values.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

	protected BaseMediator createMediator(HttpServletRequest request) {
        RoleListMediator rolesListMediator =
            new RoleListMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", rolesListMediator);
	    return rolesListMediator;
	}
    /**
     * Adds only the repositoryId parameter to the log, as context for the failure logged right
     * after it.
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = "+serverName);
    }
}
