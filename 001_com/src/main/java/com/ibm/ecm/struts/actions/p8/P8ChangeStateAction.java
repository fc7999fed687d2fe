/*
 * Sets the integer property ClbDocumentState to the value of statusDocUploading on every document
 * named by the docid parameters, using template_name as the class, through P8Util. The update
 * happens only when a repositoryId is given and that repository's configuration has
 * document-upload status enabled. Otherwise the mediator response is written without touching any
 * document.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8ChangeStateAction extends P8BaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39)"
			+ " IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "

			+ "US Government Users Restricted Rights Use, duplication or disclosure restricted "
			+ "by " + "GSA ADP Schedule " + "Contract with IBM Corporation";

	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get the mediator
		getMediator(request);

		// get the parameters to the call
		String repositoryId = request.getParameter("repositoryId");

		Logger.logDebug(this, methodName, request, "repositoryId = "
				+ repositoryId);

		String className = request.getParameter("template_name");

		Logger.logDebug(this, methodName, request, "template_name = "
				+ className);

		String[] docIds = Util.getParamValuesFromRequest(request,
				"docid");

		Logger.logDebug(this, methodName, request, " number of docids:"
				+ docIds.length);

		// This is parsed before the repository check, so a missing or non-numeric
		// statusDocUploading throws NumberFormatException even when no update would be made.
		int stateValue = Integer.valueOf(request
				.getParameter("statusDocUploading"));
		// update the document state only when the repository tracks upload status
		if (repositoryId != null) {

			RepositoryConfig sourceRepositoryConfig = Config
					.getRepositoryConfigUsingIdOrServerName(request,
							repositoryId);

			// For example, statusDocUploading=2 with docid=A and docid=B gives two calls, setting
			// ClbDocumentState to 2 on A and then on B.
			if (sourceRepositoryConfig.getStatusDocUploading()) {
				for (int i = 0; i < docIds.length; i++) {
					Logger.logDebug(this, methodName, request, "docIds[" + i
							+ "] = " + docIds[i]);

					String itemName = docIds[i];

					// Each document is updated in its own call, so an exception partway through
					// stops the loop with the earlier calls already made.
					P8Util.updateIntProperty(request, className, itemName,
							"ClbDocumentState", stateValue);
				}

			}
		}

		// This is reached whether or not any document was updated, but an exception above skips
		// it.
		writeJSONMediator(request, response);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new BaseMediator(request, this.getResources(request), request
				.getLocale());
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object parameters, String methodName) {
		// intentionally do nothing
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}
}
