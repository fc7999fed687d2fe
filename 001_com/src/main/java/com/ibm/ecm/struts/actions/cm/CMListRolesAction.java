/*
 * Answers a request to list roles for a repository. It builds three predefined template roles
 * (owner, member, reviewer) with localized names and descriptions, appends the custom template
 * roles that CM8SecurityService retrieves, and gives the combined list to a RoleListMediator,
 * which is then written out as JSON. createMediator builds that mediator and stores it under the
 * request attribute "mediator". A monitoring counter times the listing, and all datastore work
 * happens while holding the datastore's lock.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RoleListMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class CMListRolesAction extends CMBaseAction implements Constants
{
	private final static String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " + //$NON-NLS-1$
			"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights " + //$NON-NLS-1$
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
			"Contract with IBM Corporation"; //$NON-NLS-1$

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry( this, methodName, request );

		String repositoryId = request.getParameter("repositoryId");

		// The counter starts before any datastore work and is stopped only after the JSON response
		// has been written, so the measured time includes serialization.
		MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, PCHCounters.LIST_ROLES);
		counter.start();

		DKDatastoreICM dsICM = getDataStore(request);
		RoleListMediator rolesListMediator = (RoleListMediator) getMediator(request);

		try
		{
			// Ensure only one thread per DS associated with current connection at a time
			synchronized (dsICM)
			{
				MessageResources resources = getResources(request);
				Locale locale = request.getLocale();
				CM8SecurityService service = new CM8SecurityService(request, dsICM);

				List<Role> roles = new ArrayList<Role>();
				String roleId;
				String name;
				String desc;
				SecureRandom r;
				List<String> privileges;
				Role role;

				// predefined roles
				r = new SecureRandom();
				// Each predefined role gets a fresh id on every request: "ROLE_" plus a random
				// long, which may be negative, e.g. "ROLE_-42". The id therefore differs between
				// calls, and setMessageId carries the stable identity of the role kind.
				roleId = "ROLE_" + r.nextLong();
				name = resources.getMessage(locale, "roles.owner.name");
				desc = resources.getMessage(locale, "roles.owner.description");
				// The owner role holds the full privilege list and is the only predefined role
				// with setOwner(true); member and reviewer get narrower lists.
				privileges = CM8SecurityService.ALL_PRIVILEGES_CM;
				role = new Role(roleId, name, desc, privileges);
				role.setRoleType(SecurityConstants.RoleType.TEMPLATE);
				role.setOwner(true);
				role.setPreDefined(true);
				role.setMessageId("roles.owner");
				roles.add(role);

				r = new SecureRandom();
				roleId = "ROLE_" + r.nextLong();
				name = resources.getMessage(locale, "roles.member.name");
				desc = resources.getMessage(locale, "roles.member.description");
				role = new Role(roleId, name, desc, CM8SecurityService.MEMBER_PRIVILEGES_CM);
				role.setRoleType(SecurityConstants.RoleType.TEMPLATE);
				role.setOwner(false);
				role.setPreDefined(true);
				role.setMessageId("roles.member");
				roles.add(role);

				r = new SecureRandom();
				roleId = "ROLE_" + r.nextLong();
				name = resources.getMessage(locale, "roles.reviewer.name");
				desc = resources.getMessage(locale, "roles.reviewer.description");
				role = new Role(roleId, name, desc, CM8SecurityService.REVIEWER_PRIVILEGES_CM);
				role.setRoleType(SecurityConstants.RoleType.TEMPLATE);
				role.setOwner(false);
				role.setPreDefined(true);
				role.setMessageId("roles.reviewer");
				roles.add(role);

				// custom roles
				List<Role> templateRoles = service.retrieveRoles(SecurityConstants.RoleType.TEMPLATE, false);
				// Custom roles are appended after the three predefined ones, so the predefined
				// roles always come first in the list the mediator receives.
				roles.addAll(templateRoles);

				rolesListMediator.setRoles(roles);
			}

			// The success message is added only when the whole synchronized block finished without
			// throwing.
			rolesListMediator.addMessage( "roles.retrieve.successful" ); //$NON-NLS-1$
		}

		catch (Throwable e)
		{
			// Any failure, including Errors, is caught here: the repositoryId is logged and the
			// exception message becomes a mediator error. Execution then falls through to
			// writeJSONMediator, so the client receives the error inside the normal JSON response.
			logFDC(request, response, null, methodName);
			Logger.logError( this, methodName, request, e );

			rolesListMediator.addError( "error.exception.general", e.getMessage() ); //$NON-NLS-1$
		}

		writeJSONMediator(request, response);
		counter.stop();

		Logger.logExit( this, methodName, request );
	}

	/**
	 * Validate the request
	 * 
	 * @param request
	 * @return <b>true</b> if the request is valid <br>
	 *         <b>false</b> if an error was found
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// No parameters are checked, so a missing repositoryId is not rejected at this stage.
		return true;
	}

	/**
	 * Create the Mediator object for communication between the Action class and the JSP
	 * page.
	 * 
	 * @param request
	 * @return Mediator object
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// The mediator is built with the request's resources and locale, the same ones
		// executeAction uses for the role names.
		RoleListMediator rolesListMediator = new RoleListMediator(request, getResources(request), request.getLocale());

		request.setAttribute("mediator", rolesListMediator);

		return rolesListMediator;
	}

	/**
	 * Log the required FDC information for this action
	 * 
	 * @param request
	 * @param param
	 * @param methodName
	 */
	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	{
		// Only the repositoryId is recorded as diagnostic information; the param argument is
		// ignored.
		final String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$

		Logger.logInfo( this, methodName, request, "serverName = " + serverName ); //$NON-NLS-1$
	}
}
