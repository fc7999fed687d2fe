/*
 * Returns versions of one or more documents as search results, filtered by the requestedVersion
 * parameter. validateRequest requires non-blank repositoryId and docid values. executeAction loads
 * each docid, records its class description, and adds every version, or just the current, released
 * or reservation version. The hits are wrapped in a P8SearchResultsBean, social and, when enabled,
 * Box summary data are attached, and the mediator is always written as JSON in a finally block.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles requests to filter lists to specific versions, by
 * obtaining the desired version and initializing the results mediator to
 * display the specified version.
 */
public class P8RetrieveVersionsAction extends P8BaseAction {
	/**
	 * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		// Logs the raw parameters; only the first docid value is shown even when several were
		// sent.
		String serverName = request.getParameter("repositoryId");
		String pid = request.getParameter("docid");
		String version = request.getParameter("requestedVersion");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request,
				"Request Parameter: documentID = " + pid);
		Logger.logInfo(this, methodName, request,
				"Request Parameter: requestedVersion = " + version);
	}

	/**
	 * @see P8BaseAction#getConfigInfo(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Defaults the request encoding to UTF-8 when the client gave none, before any parameter
		// is read.
		String token = request.getCharacterEncoding();
		if (token == null)
			request.setCharacterEncoding("UTF-8");

		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);
		P8Connection connection = getConnection(request);
		Logger.logDebug(this, methodName, request, "about to try");
		try {
			// docid can repeat; each value is loaded, while validateRequest checked only the
			// first.
			String[] docIds = request.getParameterValues("docid");
			String version = request.getParameter("requestedVersion");

			ArrayList hits = new ArrayList();

			for (int i = 0; i < docIds.length; i++) {
				Document doc = P8Util.getDocument(request, connection,
						docIds[i]);
				// One class description is added per source document, not per version found.
				searchResultsMediator.addClassDescription(doc
						.get_ClassDescription());
				// A missing requestedVersion returns every version; "current", "released" and
				// "reservation" in any case pick one version, and any other value adds nothing for
				// that document.
				if (version == null) {
					Iterator vers = doc.get_Versions().iterator();
					while (vers.hasNext()) {
						Document ver = (Document) vers.next();
						if (ver != null) {
							hits.add(ver);
						}
					}
				} else {
					if (version.equalsIgnoreCase("current")) {
						Document currentVersion = (Document) doc
								.get_CurrentVersion();
						// make sure we have a current version
						if (currentVersion != null) {
							hits.add(currentVersion);
						}
					} else {
						if (version.equalsIgnoreCase("released")) {
							Document releasedVersion = (Document) doc
									.get_ReleasedVersion();
							// make sure we have a released version
							if (releasedVersion != null) {
								hits.add(releasedVersion);
							}
						} else {
							if (version.equalsIgnoreCase("reservation")) {
								Document reservation = (Document) doc
										.get_Reservation();
								if (reservation != null) {
									hits.add(reservation);
								}
							}
						}
					}
				}
			}

			// The bean receives the hits after the loop, so documents whose requested version was
			// absent simply contribute no rows.
			P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(
					request);
			searchResultsBean.setHits(hits);
			Logger.logDebug(this, methodName, request,
					" number of items found -->  [Vector = " + hits.size()
							+ "] [SearchResults Bean = "
							+ searchResultsBean.size() + "]");
			// pageSize is the action's inherited field, not a request parameter.
			searchResultsMediator.setPageSize(pageSize);
			searchResultsMediator.setSearchResultsBean(searchResultsBean);
			// These flags tell the mediator to render the list as a version history.
			searchResultsMediator.setListDocumentVersions(true);
			searchResultsMediator.setShowCheckoutIfReservation(false);
			searchResultsMediator.setCheckForSupportedThumbnailMimeType(true);

			searchResultsMediator.addMessage("version.history.successful");
			
			//Add in the social data
			searchResultsMediator.setExtraProperties(P8SocialCollaborationProxy.retrieveSocialSummaryData(connection, hits));
			
			//Add in the Box collaboration data when Box sharing is available
			if (P8SocialCollaborationProxy.isBoxShareEnabledAndSupported(request, connection))
				searchResultsMediator.setBoxCollaborationProperties(P8SocialCollaborationProxy.retrieveBoxSummaryData(connection, hits));
			
		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);

			// A missing object reports "items.notfound"; every other failure reports the general
			// error with its message.
			boolean objectNotFound = false;
			if (e instanceof EngineRuntimeException)
				objectNotFound = (((EngineRuntimeException) e).getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND);

			if (objectNotFound)
				searchResultsMediator.addError("items.notfound");
			else
				searchResultsMediator.addError("error.exception.general", e.getMessage());

			// Flags the request as failed in addition to the mediator error.
			setRequestHasErrors(request, true);
		} finally {
			// Runs after both success and the catch, so a response is written in every case this
			// try handles.
			writeJSONMediator(request, response);
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8Connection connection = getConnection(request);	
		P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		return searchResultsMediator;
	}

	/**
	 * Takes the user's desired input values and simply performs basic
	 * validation tests. No "passwords match" are performed here just simple ...
	 * is there something there? tests
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Check for required parameters.

		String serverName = request.getParameter("repositoryId");
		String pid = request.getParameter("docid");
		// Both parameters are required; no other request values are checked here.
		boolean valid = validateParam(serverName) && validateParam(pid);
		return valid;
	}

	/**
	 * Rejects null, blank or whitespace-only values and the exact text "null"; "NULL" passes
	 * because the comparison is case-sensitive.
	 */
	protected boolean validateParam(String value) {
		return value != null && value.trim().length() > 0
				&& !value.equals("null");
	}
}
