/*
 * Deletes one Content Engine object whose ID arrives in the template_name parameter and reports
 * the outcome on a BaseMediator written out as JSON. validateRequest records errors for a blank
 * repositoryId or a missing template_name. executeAction holds the lock on the shared P8Connection
 * while it fetches the object, reads its LockOwner property, then deletes and saves it. Any
 * exception in that sequence becomes a general error message instead of a delete.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8DeleteSearchTemplateAction extends P8BaseAction {
	/**
	 * Copyright statement
	 */
	private static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft Examplesoft DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Examplesoft DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Examplesoft DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Examplesoft 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft";

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		// Logs the repository and the template name at info level when executeAction catches an
		// error.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: server = "
				+ serverName);
		String pid = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: template_name = " + pid);
	}

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		BaseMediator deleteItemMediator = getMediator(request);
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();

		ClassDescription classDescription = null;
		// Synchronizing on the connection serializes this request with others that share the same
		// P8Connection.
		synchronized (connection) {
			try {
				// double check the properties file is in sync
				getConfigInfo(request);

				String serverName = request
						.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "serverName = "
						+ serverName);
				String docId = request.getParameter("template_name");
				if (ceConnection != null) {
					// read the lock owner of the object
					String checkedOutByUser = null;
					// The template_name value is used as the object ID for the lookup.
					IndependentlyPersistableObject persistableObject = P8Util
							.getPersistableObject(request, connection, docId);
					Properties properties = persistableObject.getProperties();
					Iterator propertiesIterator = properties.iterator();
					// Scans every property rather than stopping at the first match, so
					// checkedOutByUser ends up holding the LockOwner value if that property exists
					// and null otherwise.
					while (propertiesIterator.hasNext()) {
						Property property = (Property) propertiesIterator
								.next();
						if (property.getPropertyName().equals("LockOwner"))
							checkedOutByUser = property.getStringValue();
					}
					if (checkedOutByUser != null
							&& checkedOutByUser.length() < 1) {
					}

					// now delete the object
					persistableObject.delete();
					persistableObject.save(RefreshMode.REFRESH);
					deleteItemMediator.addMessage("delete.successful");
				}
				// With no CE connection nothing is deleted and "delete.successful" is not
				// added.
			} catch (Exception e) {
				// A failed lookup, delete or save adds a general error carrying the exception
				// message, and nothing is reported as deleted.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				deleteItemMediator.addError("error.exception.general", e
						.getMessage());
			}
		}
		Logger.logExit(this, methodName, request);
		// The response is written after the lock is released, on both the success and the error
		// paths.
		writeJSONMediator(request, response);

	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		BaseMediator baseMediator = getMediator(request);
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: server = " + serverName);
		String pid = request.getParameter("template_name");
		// Each failed check adds an error and marks the request; the return value is the request's
		// accumulated error flag.
		if (serverName == null || serverName.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		if (pid == null || pid.length() <= 1) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Returns the same mediator it stores under the mediator attribute, built with the
		// request's resources and locale.
		BaseMediator baseMediator = new BaseMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

}
