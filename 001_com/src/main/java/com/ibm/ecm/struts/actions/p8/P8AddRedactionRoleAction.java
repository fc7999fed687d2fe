/*
 * Creates a security role for redaction. It reads a name, a description, a numeric role type and a
 * JSON list of assignees. The role type selects the privilege list, and each assignee name is
 * resolved to a P8 user or group display name and id through the connection. The assembled Role
 * goes to P8RedactionSecurityService.createRole. The created role is placed on the
 * RoleListMediator and written as JSON, with a SecurityException reported under its own message
 * key and any other Throwable reported as a general error.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.AccessType;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.security.Group;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.security.User;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RoleListMediator;
import com.ibm.ecm.redaction.P8RedactionSecurityService;
import com.ibm.ecm.security.Assignee;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8AddRedactionRoleAction extends P8BaseAction implements Constants {

	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights Use, duplication or disclosure " +
		"restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Constructor.
	 */
	public P8AddRedactionRoleAction() {
		super();
	}
	
	public void executeAction (HttpServletRequest request, HttpServletResponse response)
    throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		String serverName = request.getParameter("repositoryId");
		String roleName = request.getParameter("name");
		String description = request.getParameter("description");
		// Integer.parseInt runs outside the try block, so a missing or non-numeric type parameter
		// throws NumberFormatException out of executeAction before any mediator message is set.
		int roleTypeInt = Integer.parseInt(request.getParameter("type"));
		String assingeesS = request.getParameter("assignees");
		// Also parsed outside the try block; each element is expected to be a JSON object with
		// access, isGroup and name keys.
		JSONArray assigneesJSON = JSONArray.parse(assingeesS);
		
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		Logger.logDebug(this, methodName, request, "roleName = " + roleName);
		Logger.logDebug(this, methodName, request, "description = " + description);
		Logger.logDebug(this, methodName, request, "roleType = " + roleTypeInt);
		Logger.logDebug(this, methodName, request, "assignees = " + assingeesS);
		
		P8Connection connection = getConnection(request);	
		RoleListMediator rolesListMediator = 
			(RoleListMediator) getMediator(request);
		
		try {
			
			// The success log and message after this block sit outside the connection check, so
			// they run whenever no exception is thrown.
			if (connection != null) {
				
				ObjectStore objectStore = connection.getObjectStore();
				
				P8RedactionSecurityService securityService = new P8RedactionSecurityService(request, 
						connection, objectStore, P8SecurityService.POLICY_CLASS_TYPE);
				
				SecurityConstants.RoleType roleType = SecurityConstants.RoleType.getEnum(roleTypeInt);
				// The privilege list depends on the role type: AUTHOR gets [editRedaction], USER
				// gets [viewRedaction], and any other type leaves the list empty.
				ArrayList<String> rolePrivs = new ArrayList<String>();
				if (roleType == SecurityConstants.RoleType.AUTHOR)
				{
					rolePrivs.add("editRedaction");
				}
				else if (roleType == SecurityConstants.RoleType.USER)
				{
					rolePrivs.add("viewRedaction");
				}

				// build assignee array from JSON
				ArrayList<Assignee> assignees = new ArrayList<Assignee>();
				for (int i=0; i < assigneesJSON.size(); i++){
					JSONObject assigneeJSON = (JSONObject) assigneesJSON.get(i);

					// The cast to Long assumes a JSON number; for example, an access of 1 becomes
					// int 1 for AccessType.getInstanceFromInt. A missing access key fails with
					// NullPointerException on intValue, which the outer handler reports as a
					// general error.
					Long accessL = (Long) assigneeJSON.get("access");  // JSON numbers are parsed as Longs
					AccessType accessType = AccessType.getInstanceFromInt(accessL.intValue());

					SecurityConstants.PrincipalType principalType;
					// Unboxing requires isGroup to be present and boolean; a missing key throws
					// NullPointerException, which is handled by the outer catch.
					if ((Boolean) assigneeJSON.get("isGroup")){
						principalType = SecurityConstants.PrincipalType.GROUP;
					}else{
						principalType = SecurityConstants.PrincipalType.USER;
					}
					String userGroupName = (String) assigneeJSON.get("name");

					// get the P8 name and P8 ID from the assignee info
					String principalName = "";
                    String principalId = "";
                    
                    // retrieveUsersAndGroups takes arrays of names, so one-element arrays look up
                    // just this assignee, and the unused array is passed as null.
                    String[] groups = new String[1];
                    String[] users = new String[1];
                    try{
                        if (principalType == SecurityConstants.PrincipalType.GROUP)
                        {
                            groups[0] = userGroupName;
                            List<SecurityPrincipal> usersOrGroups;
                            usersOrGroups = connection.retrieveUsersAndGroups(null, groups);
                            // Only the first match is used; an empty result throws
                            // IndexOutOfBoundsException, which is handled by the fallback below.
                            Group group = (Group)usersOrGroups.get(0);
                            principalName = group.get_DisplayName();
                            principalId = group.get_Id();
                        }
                        else
                        {
                            users[0] = userGroupName;
                            List<SecurityPrincipal> usersOrGroups;
                            usersOrGroups = connection.retrieveUsersAndGroups(users, null);
                            User user = (User)usersOrGroups.get(0);
                            principalName = user.get_DisplayName();
                            principalId = user.get_Id();
                        }
                    }catch(Exception e){
                        // When the lookup fails, the submitted name doubles as the display name
                        // and the id is left empty, so the role is still created with this
                        // assignee.
                        principalName = userGroupName;
                        principalId = "";
                        Logger.logDebug(this, methodName, request, "P8Connection.retrieveUsersAndGroups threw exeption for user " + userGroupName + "Exception: " + e.getMessage());
                    }    
					
					// The assignee carries both the submitted name and the resolved P8 display
					// name and id.
					Assignee assignee = new Assignee(userGroupName, principalName, principalId, 
							principalType, accessType);	
					assignees.add(assignee);

				}
				
				// The role is built with an empty id string, the privileges chosen above and the
				// assignees collected in the loop.
				Role role = new Role("", roleName, description, rolePrivs, assignees, roleType);

				//Create the Role
				securityService.createRole(role, null, null);
				// The mediator returns only the new role, as a one-element list.
				rolesListMediator.setRoles(Arrays.asList(role));
			}
			    
			Logger.logDebug(this, methodName, request, "Role was added");
			rolesListMediator.addMessage("role.add.successful");
		}
		catch (com.ibm.ecm.security.SecurityException e) {
			Logger.logError(this, methodName, request, "User does not have enough privileges");
			rolesListMediator.addError("addRole.error.failed", e.getCause().getMessage());
		}
		catch (Throwable e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			rolesListMediator.addError("error.exception.general", e.getMessage());
		}
		// The JSON is written after both catch blocks, so it goes out whether creation succeeded
		// or failed.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	
	protected boolean validateRequest(
			HttpServletRequest request,
			HttpServletResponse response)
	{
		// Accepts every request; parameter parsing happens only in executeAction.
		return true;
	}
    

	/**
	 * Creates and returns mediator associated with this action.
	 * @param request HttpServletRequest.
	 * @return mediator object.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		RoleListMediator rolesListMediator = 
			new RoleListMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", rolesListMediator);
		return rolesListMediator;
	}
	
	/**
	 * Logs relevant information.
	 * @param request Object inherited from P8BaseAction
     * @param response Object from P8BaseAction.
	 * @param param Object from P8BaseAction.
	 * @param methodName Method name to use in the log message.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, 
		Object param, String methodName)
	{
		// Only the repository id is logged; response and param are not used.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " +
			serverName);
	}
}
