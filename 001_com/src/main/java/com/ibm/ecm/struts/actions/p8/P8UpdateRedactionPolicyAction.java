/*
 * Updates one redaction policy from request parameters and returns it through a
 * RedactionPolicyListMediator written as JSON. executeAction parses the reasons and roles
 * parameters as JSON arrays of strings. It passes them with the id, name and description to
 * P8RedactionPolicyService and places the returned policy in the mediator as a one-element list.
 * Any Throwable from the update is logged and becomes a general error message, and the mediator is
 * written in both cases. createMediator builds the mediator type that executeAction casts to, and
 * validateRequest accepts every request.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RedactionPolicyListMediator;
import com.ibm.ecm.redaction.P8RedactionPolicyService;
import com.ibm.ecm.redaction.RedactionPolicy;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Updates a redaction policy.
 */
public class P8UpdateRedactionPolicyAction extends P8BaseAction implements
		Constants {
	private final static String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 "
			+ "(program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 "
			+ "(program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 "
			+ "(program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$

	/**
	 * Updates a redaction policy.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String sourceMethod = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, sourceMethod, request);

		// Get request parameters
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		String policyName = request.getParameter("name"); //$NON-NLS-1$
		String description = request.getParameter("description"); //$NON-NLS-1$
		String policyId = request.getParameter("id"); //$NON-NLS-1$
		String reasonsS = request.getParameter("reasons"); //$NON-NLS-1$
		// Parsing happens before the try block, so an exception from it leaves the method instead
		// of reaching the error handling below.
		JSONArray reasonsJSON = JSONArray.parse(reasonsS);
		String rolesS = request.getParameter("roles"); //$NON-NLS-1$
		JSONArray rolesJSON = JSONArray.parse(rolesS);

		Logger.logDebug(this, sourceMethod, request, "serverName = "
				+ serverName); // $NON-NLS-1$
		Logger.logDebug(this, sourceMethod, request, "roleName = "
				+ policyName); // $NON-NLS-1$
		Logger.logDebug(this, sourceMethod, request, "description = "
				+ description); // $NON-NLS-1$
		Logger.logDebug(this, sourceMethod, request, "id = " + policyId); // $NON-NLS-1$
		Logger.logDebug(this, sourceMethod, request, "reasons = " + reasonsS); // $NON-NLS-1$
		Logger.logDebug(this, sourceMethod, request, "roles = " + rolesS); // $NON-NLS-1$

		// Get the Connection
		P8Connection p8Conn = getConnection(request);

		RedactionPolicyListMediator mediator = (RedactionPolicyListMediator)getMediator(request);

		try {
			// With no connection nothing is updated and no message is added, yet the mediator is
			// still written below.
			if (p8Conn != null) {
				P8RedactionPolicyService redactionPolicyService = new P8RedactionPolicyService(
						p8Conn, request);

				// translate the JSON arrays to String lists
				List<String> reasons = new ArrayList<String>();
				// Each element is cast to String, so reasons ["Privacy","Legal"] become a
				// two-entry list in the same order; a non-string element throws, and the catch
				// turns that into an error message.
				for (int i = 0; i < reasonsJSON.size(); i++)
					reasons.add((String)reasonsJSON.get(i));
				List<String> roleIds = new ArrayList<String>();
				for (int i = 0; i < rolesJSON.size(); i++)
					roleIds.add((String)rolesJSON.get(i));

				// The service returns the updated policy, which becomes the single entry of the
				// mediator's policy list.
				RedactionPolicy redactionPolicy = redactionPolicyService.updateRedactionPolicyObj(request,
								policyId, policyName, description, reasons, roleIds);

				mediator.setPolicies(Arrays.asList(redactionPolicy));
				Logger.logDebug(this, sourceMethod, request, "Policy was updated"); //$NON-NLS-1$
				mediator.addMessage("policy.update.successful"); //$NON-NLS-1$
			}
		} catch (Throwable t) {
			// Catching Throwable covers errors as well as exceptions, so the client receives the
			// message text of any failure inside the update.
			this.logFDC(request, response, null, sourceMethod);
			Logger.logError(this, sourceMethod, request, t);
			mediator.addError("error.exception.general", t.getMessage()); //$NON-NLS-1$
		}

		// Written after the try, so success and error responses share one output path.
		writeJSONMediator(request, response);
		Logger.logExit(this, sourceMethod, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// no validation is done here
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// This mediator takes no connection; it is also stored as the "mediator" request
		// attribute.
		RedactionPolicyListMediator mediator = new RedactionPolicyListMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String sourceMethod) {
		// Get server name
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		// Only the repository id is logged here, not the policy fields.
		Logger.logInfo(this, sourceMethod, request, "serverName = " + serverName); //$NON-NLS-1$
	}

}
