/*
 * Installs P8 add-ons into a Content Engine domain reached through the CPEURL parameter. An
 * addOnName of "all", or no addOnName, installs every entry in P8AddOnAction.addonMap; any other
 * value installs only the exact matching key. Work runs under a JAAS subject pushed onto the
 * thread's UserContext and popped in a finally block. Each add-on is sorted into an exists,
 * created or failed list, and each non-empty list becomes a message in the JSON response.
 * validateRequest rejects the request before execution when application, userid, password or
 * CPEURL is missing.
 */
package com.ibm.ecm.struts.actions.admin.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.PluginsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8NexusAddOn;

import java.util.Iterator;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Action will create the P8 add-on in a CPE domain using the credential
 * provided.
 * 
 */
public class P8AddonDomainAction extends BaseAction {

	/**
	 * Install P8 add-ons to a CPE domain
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);
		// Errors already on the mediator are sent back right away, before any connection to the
		// Content Engine is made.
		if (mediator.getErrors() != null && mediator.getErrors().size() > 0) {
			mediator.writeJSONResponse(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}

		String ceURL = request.getParameter("CPEURL");
		Logger.logDebug(P8AddonDomainAction.class, methodName, request, " CPE URL:" + ceURL);

		String userId = request.getParameter("userid");
		Logger.logDebug(P8AddonDomainAction.class, methodName, request, " User id:" + userId);

		String password = request.getParameter("password");
		Logger.logDebug(P8AddonDomainAction.class, methodName, request, " Password provided:"
				+ ((password != null && !password.isEmpty()) ? "Yes" : "No"));

		String addOnName = request.getParameter("addOnName");
		Logger.logDebug(P8AddonDomainAction.class, methodName, request, " AddOn name:" + addOnName);

		boolean installAll = false;
		// The "all" check ignores case, but the name compare in the loop is exact, so "All"
		// installs everything while "myaddon" does not match the key "MyAddOn".
		if (addOnName == null || addOnName.toLowerCase().equals("all")) {
			installAll = true;
		}

		final UserContext uc = UserContext.get();
		Logger.logDebug(P8AddonDomainAction.class, methodName, request, "Starting JAAS login.");
		uc.setLocale(request.getLocale());
		Logger.logDebug(P8AddonDomainAction.class, methodName, request,
				" Obtaining and testing CE connection.");

		final String protocol = ContainerLogonAction.NAVIGATOR_STANZA;
		Subject subject = null;
		Connection ceConnection = Factory.Connection.getConnection(ceURL);
		// With no password, the caller's container subject is tried first. If there is none, or a
		// password was given, a subject is created from userid and password.
		if (password == null || password.isEmpty()) {
			// login using the current container subject
			subject = ContainerLogonAction.getContainerSubject(request);
		}
		if (subject == null) {
			subject = UserContext.createSubject(ceConnection, userId, password, protocol);
		}

		Logger.logDebug(P8AddonDomainAction.class, methodName, request, " Subject:" + subject);

		Domain domain = null;
		// Every push must be matched by the pop in the finally block, or the subject would stay on
		// this thread's UserContext. Errors while fetching the domain or checking whether an
		// add-on exists are not caught here and leave the method after the pop.
		uc.pushSubject(subject);

		String exists = "";
		String created = "";
		String failed = "";

		try {
			// Load the domain
			domain = Factory.Domain.fetchInstance(ceConnection, null,
					P8Connection.domainOSIdAndNamesOnlyFilter);

			Iterator<String> it = P8AddOnAction.addonMap.keySet().iterator();
			while (it.hasNext()) {
				String addOnNameInMap = it.next();
				if (!installAll && !addOnNameInMap.equals(addOnName)) {
					continue;
				}
				Id addOnId = P8AddOnAction.addonMap.get(addOnNameInMap);
				// Add-ons that already exist are only reported and never created again.
				boolean alreadyExists = P8NexusAddOn.addOnExistsInDomain(domain, addOnId);
				if (alreadyExists) {
					// nothing to do, just add to the mediator response
					if (exists.length() > 0) {
						exists += ", ";
					}
					exists += addOnNameInMap;
					Logger.logDebug(P8AddonDomainAction.class, methodName, request,
							" AddOn exists:" + addOnNameInMap);
					continue;
				}
				try {
					// create the add-on
					P8NexusAddOn.createAddOn(domain, addOnId);
					if (created.length() > 0) {
						created += ", ";
					}
					created += addOnNameInMap;
					Logger.logDebug(P8AddonDomainAction.class, methodName, request,
							" AddOn created:" + addOnNameInMap);
				} catch (Exception e) {
					if (failed.length() > 0) {
						failed += ", ";
					}
					failed += addOnNameInMap;
					Logger.logDebug(P8AddonDomainAction.class, methodName, request,
							" AddOn create failed:" + addOnNameInMap);
				}
			}
		} finally {
			UserContext.get().popSubject();
		}
		// Add messages to the mediator for the add-ons
		if (!created.isEmpty()) {
			mediator.addMessage("addon.created", created);
		}
		if (!failed.isEmpty()) {
			mediator.addMessage("addon.failed", failed);
		}
		if (!exists.isEmpty()) {
			mediator.addMessage("addon.exist", exists);
		}
		// send the response
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,
			Object responseObject, String methodName) {
		// nothing specific to log
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// A PluginsMediator is stored under the "mediator" request attribute for use by the rest
		// of the request.
		PluginsMediator baseMediator = new PluginsMediator(request, getResources(request),
				request.getLocale());

		request.setAttribute("mediator", baseMediator); //$NON-NLS-1$

		return baseMediator;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		String[] requiredParameters = new String[] { "application", "userid", "password", "CPEURL" }; //$NON-NLS-1$

		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);

		// A fresh BaseMediator with the global message resources carries the missing parameter's
		// name back in the response. It is stored under the same "mediator" attribute, and
		// returning false stops the action.
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request,
					MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName); //$NON-NLS-1$
			// set the mediator on the request so that the error messages are
			// available to the response
			request.setAttribute("mediator", mediator);
			return false;
		}

		return true;
	}
}
