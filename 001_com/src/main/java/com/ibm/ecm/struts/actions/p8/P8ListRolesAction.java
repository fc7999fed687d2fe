/*
 * Builds the list of security roles offered for a P8 repository and returns it as JSON through a
 * RoleListMediator. When the type parameter is 'redaction', only roles from the redaction security
 * service are listed. Otherwise three predefined roles (owner, member and reviewer) come first,
 * followed by template roles retrieved from the object store. Any failure is reported as a general
 * error on the mediator; the response is written in both cases, while a monitoring counter times
 * the call.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RoleListMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.redaction.P8RedactionSecurityService;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.p8.P8Connection;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Retrieves a list of available security roles in a P8 repository. Unless redaction
 * roles are requested, the predefined owner, member and reviewer roles are returned
 * together with the roles retrieved from the repository.
 * 
 */
public class P8ListRolesAction extends P8BaseAction implements Constants {

	/**
	 * The Action method called in order to retrieve all the roles available in the repository.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		// The counter is keyed by repository id and is stopped only after the response is written,
		// so the measured time includes writing the JSON.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.LIST_ROLES);
		counter.start();
		
		// get type parameter
		String type = request.getParameter("type");
		Logger.logDebug(this, methodName, request, "type = " + type);

		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		
		RoleListMediator rolesListMediator = (RoleListMediator)getMediator(request);
		try {
			// Without a Content Engine connection no roles are set, yet the success message below
			// is still added.
			if (ceConnection != null) {
				MessageResources resources = getResources(request);
				Locale locale = request.getLocale();
				
				ObjectStore objectStore = connection.getObjectStore();
				List<Role> roles = new ArrayList<Role>();

				P8SecurityService secServ;				
				SecurityConstants.RoleType roleType = null;
				boolean retrieveAllACEs;
				
				// Only the exact lower-case value 'redaction' selects redaction roles; a missing
				// or different type takes the default branch.
				if (type != null && type.equals("redaction")) {
					secServ = new P8RedactionSecurityService(request,
							connection, objectStore,
							P8SecurityService.POLICY_CLASS_TYPE);
					// For redaction, the role type stays null and all ACEs are not requested when
					// the service is queried below.
					retrieveAllACEs = false;
				} else {
					// add the owner role
					String name    = resources.getMessage(locale, "roles.owner.name");
					String desc    = resources.getMessage(locale, "roles.owner.description");
					// The owner role has a fixed GUID id, so it is the same on every call, unlike
					// the member and reviewer ids.
					Role role = new Role("{335B6E5F-8E0D-4426-B548-B485DCF67CAA}", name, desc, P8SecurityService.ALL_PRIVILEGES_P8);
					role.setOwner(true);
					role.setPreDefined(true);
					role.setMessageId("roles.owner");
					roles.add(role);
	
					// add the member role
					SecureRandom secureRandom = new SecureRandom();
					// The member id is 'ROLE_' followed by a random long, which may be negative
					// (for example 'ROLE_-42'), so it differs between requests.
					String roleId = "ROLE_" + secureRandom.nextLong();
					
					name    = resources.getMessage(locale, "roles.member.name");
					desc    = resources.getMessage(locale, "roles.member.description");
					
					role = new Role(roleId, name, desc, P8SecurityService.MEMBER_PRIVILEGES_P8);
					role.setRoleType(SecurityConstants.RoleType.TEMPLATE);
					role.setOwner(false);
					role.setPreDefined(true);
					role.setMessageId("roles.member");
					roles.add(role);
					
					// add the reviewer role
					secureRandom = new SecureRandom();
					roleId = "ROLE_" + secureRandom.nextLong();
	
					name	= resources.getMessage(locale, "roles.reviewer.name");
					desc	= resources.getMessage(locale, "roles.reviewer.description");
					
					role = new Role(roleId, name, desc, P8SecurityService.REVIEWER_PRIVILEGES_P8);
					role.setRoleType(SecurityConstants.RoleType.TEMPLATE);
					role.setOwner(false);
					role.setPreDefined(true);
					role.setMessageId("roles.reviewer");
					roles.add(role);
					
					// In the default branch, repository roles are retrieved as TEMPLATE roles, the
					// same type given to the member and reviewer roles.
					roleType = SecurityConstants.RoleType.TEMPLATE;
					
					secServ = new P8SecurityService(request, ceConnection,
							objectStore);
					retrieveAllACEs = true;
				}
				
				// add the roles retrieved from the repository
				List<Role> retrievedRoles = secServ.retrieveRoles(roleType, retrieveAllACEs);
				// Retrieved roles are appended after the predefined ones, so the owner role comes
				// first in the default listing.
				roles.addAll(retrievedRoles);
				
				rolesListMediator.setRoles(roles);
			}
			
			rolesListMediator.addMessage("roles.retrieve.successful");
		} catch (Throwable e) {
			// Throwable is caught, so errors as well as exceptions become a general error message
			// instead of escaping before the response is written.
			logFDC(request, response, (Object)null, methodName);
			Logger.logError(this, methodName, request, e);
			rolesListMediator.addError("error.exception.general", e.getMessage());
		}
		
		// write the JSON response to the client
		writeJSONMediator(request, response);
		counter.stop();

		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// this API won't do any validation
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		RoleListMediator rolesListMediator = new RoleListMediator(request, getResources(request), request.getLocale());
		// The mediator is also stored as the 'mediator' request attribute.
		request.setAttribute("mediator", rolesListMediator);
		
		return rolesListMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		// Records only the repository id; the param argument is not used.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}
}
