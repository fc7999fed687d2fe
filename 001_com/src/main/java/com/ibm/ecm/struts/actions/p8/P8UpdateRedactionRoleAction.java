/*
 * Updates a redaction role from request parameters and returns the result as JSON. executeAction
 * parses the "assignees" JSON array into Assignee objects and passes them, with the role id, name
 * and description, to P8RedactionSecurityService.updateRedactionRole. It then stores the returned
 * role in the RoleListMediator that createMediator built and placed on the request. Failures
 * raised inside the try block become mediator errors rather than exceptions, and writeJSONMediator
 * then sends the mediator either way.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.AccessType;
import com.filenet.api.core.ObjectStore;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8UpdateRedactionRoleAction extends P8BaseAction implements
		Constants {
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp "
			+ "Example Corp DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "Example Corp DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "Example Corp DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright Example Corp 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#executeAction(javax.servlet.http
	 * .HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get input request parameters
		String serverName = request.getParameter("repositoryId");
		String roleName = request.getParameter("name");
		String description = request.getParameter("description");
		String roleId = request.getParameter("id");

		// Updated assignees.
		String assingeesS = request.getParameter("assignees");
		// Parsing happens before the try block, so a failure here propagates out of executeAction
		// instead of being reported as a mediator error.
		JSONArray assigneesJSON = JSONArray.parse(assingeesS);
		
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		Logger.logDebug(this, methodName, request, "roleName = " + roleName);
		Logger.logDebug(this, methodName, request, "description = " + description);
		Logger.logDebug(this, methodName, request, "id = " + roleId);
		Logger.logDebug(this, methodName, request, "assignees = " + assingeesS);
		
		P8Connection connection = (P8Connection) getConnection(request);

		// Use roles list mediator to carry info.
		RoleListMediator rolesListMediator = (RoleListMediator) getMediator(request);

		try {
			if (connection != null) {
				ObjectStore objectStore = connection.getObjectStore();
				P8RedactionSecurityService securityService = new P8RedactionSecurityService(request, connection,
						objectStore, P8SecurityService.POLICY_CLASS_TYPE);
				
				/*
				 * Create and add assignees.
				 */
				ArrayList<Assignee> assignees = new ArrayList<Assignee>();
				for (int i = 0; i < assigneesJSON.size(); i++) {
					JSONObject assigneeJSON = (JSONObject) assigneesJSON.get(i);

					// The cast and unboxing need "isGroup" to be a JSON boolean, because a missing
					// or differently typed value throws. The Throwable handler below reports that
					// as a general error.
					Boolean isGroup = (Boolean)assigneeJSON.get("isGroup");
					SecurityConstants.PrincipalType principalType = null;
					if (isGroup) {
						principalType = SecurityConstants.PrincipalType.GROUP;
					} else {
						principalType = SecurityConstants.PrincipalType.USER;
					}
					// The cast expects "access" to arrive as a Long. Its int value is then mapped
					// to an AccessType by getInstanceFromInt.
					Long accessTypeL = (Long)assigneeJSON.get("access");
					AccessType accessType = AccessType.getInstanceFromInt(accessTypeL.intValue());
					// Each assignee keeps the name, display name and id strings from its JSON
					// entry, plus the principal type and access type worked out above.
					Assignee assignee = new Assignee(
							(String)assigneeJSON.get("name"), 
							(String)assigneeJSON.get("displayName"), 
							(String)assigneeJSON.get("id"), 
							principalType, 
							accessType);

					assignees.add(assignee);
				}
				Role role = securityService.updateRedactionRole(roleId,
						roleName, description, assignees);
				// The single updated role is wrapped in a one-element list because the mediator
				// holds a list of roles.
				rolesListMediator.setRoles(Arrays.asList(new Role[] { role }));
			}
			
			Logger.logDebug(this, methodName, request,
					"Role was updated");
			rolesListMediator.addMessage("role.update.successful");
		} catch (com.ibm.ecm.security.SecurityException e) {
			Logger.logError(this, methodName, request,
					"User does not have enough privileges");
			// The message shown comes from the exception's cause, not from the SecurityException
			// itself.
			rolesListMediator.addError("addRole.error.failed", e.getCause()
					.getMessage());
		} catch(Throwable e) {
			// logFDC only records the repositoryId parameter at info level, before the exception
			// itself is logged.
			logFDC(request, response, null, methodName);

			// trap the remaining errors
			Logger.logError(this, methodName, request, e);
			rolesListMediator.addError("error.exception.general", e
					.getMessage());
		}

		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http
	 * .HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// No parameters are checked here, so executeAction runs for any request.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http
	 * .HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		RoleListMediator rolesListMediator = new RoleListMediator(request,
				getResources(request), request.getLocale());
		// The mediator is both returned and stored as the "mediator" request attribute.
		request.setAttribute("mediator", rolesListMediator);

		return rolesListMediator;
	}

	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		// Only the repository id is logged as failure context.
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}

}
