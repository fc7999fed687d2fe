/*
 * Creates a role from request parameters: the selected privilege keys are hashed into a
 * privilege-set name and expanded through a privilege map into the server privilege names the role
 * is given. While holding the lock on the shared datastore object, the security service creates
 * the role template, and the new item is then retrieved to learn whether the current user may
 * delete it. The role, carrying that user privilege and the server-assigned id, is placed in the
 * role-list mediator. Security and other failures become mediator errors, and the mediator is then
 * written out as JSON.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RoleListMediator;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CMAddRoleAction :  Adds a role and sets a list of privileges
 * for that role.
 * 
 */
public class CMAddRoleAction extends CMBaseAction implements Constants
{
	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights Use, duplication or disclosure restricted by " +
		"GSA ADP Schedule Contract with IBM Corporation";

	/*
     * Adds roles to a system and sets the applicable privileges
     * for that role.
     * 
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
	        
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        String serverName = request.getParameter("repositoryId");
        String roleName = request.getParameter("name");
        String description = request.getParameter("description");
        // Null when the request carries no privs values; each use below checks for that, so a role
        // with no privileges can still be created.
        String[] privileges = request.getParameterValues("privs");
        Logger.logDebug(this, methodName, request, "privs: " + request.getParameterValues("privs"));
        
        // build a list of privileges based on what was set for the role
        List<String> privList = new ArrayList<String>();
        // Starts empty so the hash below can still be generated when no privileges are sent;
        // Arrays.asList gives a fixed-size list backed by the request's array.
        List<String> origPrivList = new ArrayList<String>();
        
        // A copy of the priv list is made to generate the hash id
        if (privileges != null)
            origPrivList = Arrays.asList(privileges);
        
        // setup mediator and connector objects
        CMConnection connection = getConnection(request);

        // The hash is taken from the privilege keys as sent by the client, not from the expanded
        // server privilege names built below.
        String privSetHashName = CM8SecurityUtils.generatePrivSetNameHash(origPrivList);
        
        Logger.logDebug(this, methodName, request, "privSetHashName: " + privSetHashName);
        
        if (privileges != null){
            for (int i = 0; i < privileges.length; i++)
            {
            	Logger.logDebug(this, methodName, request, "priv= " + privileges[i]);
            	// One key can map to several server privilege names, and all of them are added, so
            	// privList can be longer than privileges. A key missing from the map gives null
            	// and adds nothing. Names shared by two keys are added twice, because nothing
            	// removes duplicates.
            	List<String> privNames = SecurityConstants.cm8PrivilegeMap.get(privileges[i]);
            	
            if (privNames != null)
            {	
            	for (Iterator privIterator = privNames.iterator(); privIterator.hasNext();)
            	{
            		Logger.logDebug(this, methodName, request, "Privilege map has item: " +privIterator.hasNext());
            		
            		String privName = (String) privIterator.next();
            		Logger.logDebug(this, methodName, request, "privName= " + privName);
            		
            		privList.add(privName);
            	 }
            }
          }
        }
            
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        Logger.logDebug(this, methodName, request, "roleName = " + roleName);
        Logger.logDebug(this, methodName, request, "description = " + description);
        
        // Get the reference to the Data store object
        DKDatastoreICM dsICM = getDataStore(request);
        
        // setup mediator and connector objects
        RoleListMediator rolesListMediator = (RoleListMediator) getMediator(request);
        
        try
        {
            // Synchronize on the Data store object due to multi threading
            synchronized (dsICM)
            {
                // Create the new role in the CM8 Server
                SecureRandom random = new SecureRandom();
                // Temporary id for the Role object, for example "ROLE_" followed by a possibly
                // negative long. It is replaced by the id the server returns once the template
                // exists.
                String roleId = "ROLE_" + random.nextLong();
                Role role = new Role(roleId, roleName, description, privList, privSetHashName);
                
                CM8SecurityService service = new CM8SecurityService(request, dsICM);
                // The returned id is the PID string of the created item, and it is used to
                // retrieve that item for the privilege check.
                String id = service.createRoleTemplate(role);
                
                // determine user's privileges
                DKDDO ddo = retrieveDDO(request, id, connection);
                dkDatastoreExt dsExt = (dkDatastoreExt) dsICM.getExtension("DATASTORE_EXTENSION");
                // May be null when the lookup throws a RuntimeException; see getCommonPrivilege.
                DKCommonPrivilege privilege = getCommonPrivilege(request, ddo, dsExt);
                
                // The privilege check decides whether "privDelete" is reported back to the client
                // for this role.
                boolean privDelete = CMBaseUtil.checkAuthorization(privilege, 27);
                
                List<String> userPrivileges = new ArrayList<String>();
                
                if (privDelete)
                {
                	userPrivileges.add("privDelete");
                	Logger.logDebug(this, methodName, request, "add delete priv");
                }
                else
                {
                	Logger.logDebug(this, methodName, request, "does not have delete priv");
                }
                
                // The list stays empty when the user lacks the privilege, so the client sees no
                // actions allowed on the role.
                role.setCurrentUserPrivileges(userPrivileges);
                role.setId(id);
                
                // Wrapped in a one-element list, so the response has the same shape as a role
                // listing.
                rolesListMediator.setRoles(Arrays.<Role>asList(role));
            }
            
            Logger.logDebug(this, methodName, request, "Role was added");
            rolesListMediator.addMessage("role.add.successful");
        }
        catch (com.ibm.ecm.security.SecurityException e)
        {
            // This specific error id is reported under the add-role failure key with the message
            // of the underlying cause. Any other security error uses the general key with its own
            // message.
            if (e.getErrorID() == 7215)
            {
                Logger.logError(this, methodName, request, "User does not have enough privileges");
                rolesListMediator.addError("addRole.error.failed", e.getCause().getMessage());
            }
            else
            {
                Logger.logError(this, methodName, request, e.getMessage());
                rolesListMediator.addError("error.exception.general", e.getMessage());
            }
        }
        catch (Throwable e)
        {
            // Logs the request parameters for diagnostics before the general error is recorded.
            logFDC(request, response, null, methodName);

            Logger.logError(this, methodName, request, e);
            rolesListMediator.addError("error.exception.general", e.getMessage());
        }
        
        // write the results to the output stream
        writeJSONMediator(request, response);
        
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Retrieve the {@link DKCommonPrivilege} for the given {@link DKDDO}.
     * 
     * @param request
     * @param privDDO A {@link DKDDO}
     * @param dsExt A data store extension
     * @return A {@link DKCommonPrivilege}
     * @throws Exception
     */
    private DKCommonPrivilege getCommonPrivilege(HttpServletRequest request, DKDDO privDDO, dkDatastoreExt dsExt) throws Exception
    {
        String methodName = "getCommonPrivilege";
        // Stays null when no DDO is given or the lookup throws a RuntimeException, which is logged
        // rather than rethrown. Checked exceptions still reach the caller.
        DKCommonPrivilege commonPrivilege = null;
        if (privDDO != null)
        {
            try
            {
                commonPrivilege = dsExt.getCommonItemPrivilege(privDDO);
            }
            catch (RuntimeException e)
            {
                Logger.logError(this, methodName, request, e);
            }
        }
        return commonPrivilege;
    }
    
    /**
     * retrieveDDO : Retrieves the item with the given id.
     * 
     * @param request
     *            the current request
     * @param id
     *            The id of the item to be retrieved.
     * @param connection
     *            The connection session.
     * @return DKDDO Data Descriptor Object for the item.
     * @throws Exception
     *             An exception is thrown if the DDO is not retrieved.
     */
    private DKDDO retrieveDDO(HttpServletRequest request, String id, CMConnection connection) throws Exception
    {
        DKDDO icmddo = null;

        // Builds the DDO from the PID string returned when the role template was created.
        icmddo = connection.getDatastore().createDDOFromPID(id);
        
        DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());        
        DKPidICM pid = (DKPidICM) icmddo.getPidObject();
        
        // A PID carrying version 0 is switched to version 1 before the item is fetched.
        if (pid.getVersionNumber().equals("0"))
        {
            pid.setVersionNumber("1");
            dkRetrieveOptions.functionVersionLatest(true);
        }

        // Fills the DDO from the server, so this call needs the PID fixed up above.
        icmddo.retrieve();

        return icmddo;
    }

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
	    	// Always passes, so no parameter is checked before executeAction runs. Missing values
	    	// show up later as errors from the role creation.
	    	return true;
    }
	
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        RoleListMediator rolesListMediator = new RoleListMediator(
            request, 
            getResources(request), 
            request.getLocale()); 

        // Stored on the request under "mediator" as well as returned, so the mediator can be found
        // again later in the same request.
        request.setAttribute("mediator", rolesListMediator);
        return rolesListMediator;
    }    
    
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object nResult, String methodName)
    {
        // Log the request parameters
        String serverName = request.getParameter("repositoryId");
        // Only the repository id is logged here. Role name, description and privileges are left
        // out of this diagnostic output.
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
    }
    
}
