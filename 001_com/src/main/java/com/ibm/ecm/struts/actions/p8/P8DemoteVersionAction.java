package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles the demote document version function within a document
 * search result set or document folder.
 */
public class P8DemoteVersionAction extends P8BaseAction {
	/**
	 * Main worker method called from the struts base action class handles the
	 * demote document version action request.
	 * 
	 * Requires request parms of server id and target documentPIDs.
	 * 
	 * @param request
	 *            The calling http request object.
	 * @param response
	 *            The calling http response object used to send output (JSON)
	 *            back to the client.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator(request);

		// Get the P8 connection.
		P8Connection connection = (P8Connection)getConnection(request);
		Connection ceConnection = connection.getCEConnection();

		// Holds the connection's lock while the document is fetched, demoted and read back, so
		// requests sharing this connection run one at a time.
		synchronized (connection) {
			try {
				getConfigInfo(request);

				// Get request parms.
				String serverName = request.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "serverName = "
						+ serverName);
				searchResultsMediator.setServerName(serverName);

				String documentId = request.getParameter("docid");

				// Set the class descriptions to null in the mediator.
				searchResultsMediator.setClassDescriptions(null);

				// Set the state of the empty map of document PIDs affected.
				HashMap updatedDocIds = new HashMap(1);

				// With no Content Engine connection nothing is demoted, and neither a message nor
				// an error is added, so the client gets an empty result.
				if (ceConnection != null) {
					Document docVersion = (Document)P8Util.getDocument(
							request, connection, documentId);

					demoteVersion(request, connection, docVersion);

					// Set the state of the updated document PIDs.
					updatedDocIds.put(P8Util.getDocId(docVersion
							.getObjectReference()), documentId);

					// Set the hits (results) to an ArrayList of P8 Documents.
					ArrayList hits = new ArrayList(1);
					// The hits list has one or two rows: the demoted version first, then the
					// released version when the series still has one.
					hits.add(docVersion);
					Document newReleasedVersion = (Document)docVersion
							.get_ReleasedVersion();
					if (null != newReleasedVersion) {
						hits.add(docVersion.get_ReleasedVersion());
					}

					P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(
							request);
					// Set the hits into the results bean.
					searchResultsBean.setHits(hits);

					searchResultsMediator.setPageSize(getPageSize());

					// Set the updated documents PIDs to a Map.
					searchResultsMediator.setUpdatedDocIds(updatedDocIds);

					// Set the final results into the mediator.
					searchResultsMediator.setSearchResultsBean(searchResultsBean);

					searchResultsMediator.addMessage("demoteVersion.success");
				}
			} catch (Exception e) {
				logFDC(request, response, null, methodName);

				// Log the offending exception.
				String exceptionMessage = e.getMessage();

				// A null or empty message falls back to toString, which at least gives the
				// exception class to the client.
				if ((null == exceptionMessage) || exceptionMessage.equals("")) {
					exceptionMessage = e.toString();
				}

				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("error.exception.general",
						exceptionMessage);
			}
		}

		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	private void demoteVersion(HttpServletRequest request,
			P8Connection connection, Document document) throws Exception {
		final String methodName = "demoteVersion";
		Logger.logEntry(this, methodName, request);
		document.demoteVersion();
		// REFRESH reloads the document after the save, so get_ReleasedVersion above reads the
		// state after demotion rather than before.
		document.save(RefreshMode.REFRESH);
		Logger.logExit(this, methodName, request);
	}

	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		// Get the mediator from the request.
		BaseMediator baseMediator = getMediator(request);

		// Get the repository id.
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = "
				+ serverName);

		// A blank or whitespace-only repositoryId counts as missing.
		if (serverName == null || serverName.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		return !getRequestHasErrors(request);
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		P8Connection connection = (P8Connection)getConnection(request);

		// Create new mediator.
		P8SearchResultsMediator baseMediator = new P8SearchResultsMediator(
				request, getResources(request), request.getLocale(), connection);
		request.setAttribute("mediator", baseMediator);

		return baseMediator;
	}

	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {

		// Log the request objects: Server ID and document IDs.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

		// The list of Document IDs.
		String[] documentPIDs = request.getParameterValues("docid");
		// With no docid values the log shows count=0 and an empty list.
		if (documentPIDs == null) {
			documentPIDs = new String[0];
		}
		Logger.logDebug(this, methodName, request, "documentPIDs sent (count=" + documentPIDs.length + ")");
		// Each id goes on its own line; for ids a and b the logged text is "a\nb\n".
		String pidList = "";
		for (int iPIDCounter = 0; iPIDCounter < documentPIDs.length; iPIDCounter++) {
			pidList += documentPIDs[iPIDCounter] + "\n";
		}
		Logger.logDebug(this, methodName, request, pidList);

	}
}
