/*
 * Saves an edited stored search or unified search document and returns it as a one-hit search
 * result. validateRequest first requires non-blank repositoryId and docid parameters.
 * executeAction then reads the JSON body and chooses the document type by whether the body has a
 * "repositories" entry. It saves the new name, description and definition, checks the saved
 * document out again and fills a P8SearchResultsMediator with it. The update runs while holding
 * the lock on the request's P8Connection, and readJSONRequest parses the posted body once and
 * caches it in the "json_post" request attribute.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.search.p8.P8SearchTemplateDocument;
import com.ibm.ecm.search.p8.P8SearchTemplateDocumentBase;
import com.ibm.ecm.search.p8.P8UnifiedSearchDocument;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8UpdateSearchTemplateAction extends P8BaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp "
			+ "Example Corp DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "Example Corp DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "Example Corp DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright Example Corp 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp";

	protected static final int INTERNAL_BUFFER_SIZE = 4096;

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

		P8SearchResultsMediator mediator = (P8SearchResultsMediator) getMediator(request);
		P8Connection connection = (P8Connection) getConnection(request);
		connection.getCEConnection();

		// Holding the connection's monitor makes other threads synchronized on the same
		// P8Connection instance wait for the whole update. The final writeJSONMediator runs after
		// the lock is released.
		synchronized (connection) {
			try {
				getConfigInfo(request);

				String serverName = request.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "serverName = "
						+ serverName);

				String docId = request.getParameter("docid");
				Logger.logDebug(this, methodName, request, "docId = " + docId);

				JSONObject jsonObj = (JSONObject) getJSONRequest(request);
				if (Logger.isDebugLogged()) {
					Logger.logDebug(this, methodName, request, "jsonObj: "
							+ jsonObj);
				}
				
				// Any non-null "repositories" value marks a unified search, and otherwise the body
				// is treated as a stored search template. The same flag later chooses the class
				// description, so document type and class stay matched.
				boolean isUnifiedSearch = (jsonObj.get("repositories") != null);

				String name = (String) jsonObj.get("name");
				Logger.logDebug(this, methodName, request, "name = " + name);

				String description = (String) jsonObj.get("description");
				Logger.logDebug(this, methodName, request, "description = "
						+ description);

				P8SearchTemplateDocumentBase searchDocument = null;

				if (isUnifiedSearch) {
					searchDocument = new P8UnifiedSearchDocument(request,
							connection, docId, null, null);
				} else {
					searchDocument = new P8SearchTemplateDocument(request,
							connection, docId, null, null);
				}

				Document checkedOutDoc = null;
				
				// update the search template
				try {
					// save applies the name, description and JSON definition and returns a
					// Document. A null result is reported below with the notCheckedOut message.
					checkedOutDoc = searchDocument.save(name, description, jsonObj);
				} catch (IllegalAccessException e) {
					// Missing major-version permission ends the request here. The mediator is
					// written and exit logged before returning because the shared write at the end
					// of the method is skipped.
					mediator
					.addError("checkin.error.noMajorVersionPermission",
							(Object[]) null);

					writeJSONMediator(request, response);
					
					Logger.logExit(this, methodName, request);
					
					return;
				}

				if (checkedOutDoc == null) {
					// Same early exit as above: write the mediator and log exit here, since
					// returning skips the final write.
					mediator
							.addError("checkin.error.notCheckedOut",
									(Object[]) null);

					writeJSONMediator(request, response);
					
					Logger.logExit(this, methodName, request);
					
					return;
				}

				// checkout the document again
				checkedOutDoc.checkout(ReservationType.OBJECT_STORE_DEFAULT, null,
						null, null);
				// The document is checked out again with the object store's default reservation
				// type. Saving with REFRESH persists that checkout and refreshes the object's
				// properties.
				checkedOutDoc.save(RefreshMode.REFRESH);

				ObjectStore os = connection.getObjectStore();

				ClassDescription classDescription = null;
				if (isUnifiedSearch) {
					// "IcnSearch" is used for unified searches and "StoredSearch" for templates,
					// each fetched from the connection's object store.
					classDescription = Factory.ClassDescription.fetchInstance(os,
							"IcnSearch",
							null);
				} else {
					classDescription = Factory.ClassDescription.fetchInstance(os,
							"StoredSearch",
							null);				
				}
				
				// set information needed to create the document results bean
				mediator.setServerName(serverName);
				mediator
						.addClassDescription(classDescription);

				ArrayList<Document> hits = new ArrayList<Document>(1);
				HashMap updatedDocIds = new HashMap(1);
				// The key is the id taken from the saved document's object reference, and the
				// value is the docid the client sent.
				updatedDocIds.put(P8Util.getDocId(checkedOutDoc.getObjectReference()), docId);
				mediator.setUpdatedDocIds(updatedDocIds);			
				hits.add(checkedOutDoc);
				// The results bean holds exactly one hit, the checked-out document.
				P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(
						request);
				searchResultsBean.setHits(hits);
				mediator.setSearchResultsBean(searchResultsBean);

				mediator.addMessage("checkinDocument.success");

			} catch (Exception e) {
				logFDC(request, response, null, methodName);

				// trap remaining errors
				Logger.logError(this, methodName, request, e);
				// Any exception inside the lock becomes a general error carrying the exception
				// message. This includes a missing JSON body, which fails at the "repositories"
				// lookup.
				mediator.addError("error.exception.general", e.getMessage());
			}
		}

		// write the mediator to response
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
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");

		Logger.logDebug(this, methodName, request,
				"Request Parameter: server = " + serverName);
		
		String pid = request.getParameter("docid");

		Logger.logDebug(this, methodName, request, "Request Parameter: docid = "
				+ pid);

		// verify serverName parameter
		if (serverName == null || serverName.trim().length() < 1) {
			// Whitespace-only values count as missing, because "  " trims to length 0 and fails
			// the < 1 test. Both checks run, so a request missing both parameters gets two errors.
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		// verify docid parameter
		if (pid == null || pid.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// Returns false if either check above, or anything earlier that set the request's error
		// flag, marked the request as failed.
		return !getRequestHasErrors(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http
	 * .HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8Connection connection = (P8Connection) getConnection(request);

		// The mediator receives the request's connection and is also stored as the "mediator"
		// request attribute.
		P8SearchResultsMediator baseMediator = new P8SearchResultsMediator(
				request, getResources(request), request.getLocale(), connection);
		request.setAttribute("mediator", baseMediator);

		return baseMediator;
	}

	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		// Only the repository id is logged as failure context.
		Logger.logInfo(this, methodName, request,
				"serverName = " + serverName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#readJSONRequest(javax.servlet.http
	 * .HttpServletRequest)
	 */
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		JSONArtifact jsonArtifact = (JSONArtifact) request
				.getAttribute("json_post");
		// A body already parsed into "json_post" is reused, so the body is read only on the first
		// call. If readJSON returns null, the attribute is set to null and a later call reads
		// again.
		if (jsonArtifact == null) {
			String json = readJSON(request);
			if (json != null) {
				jsonArtifact = JSON.parse(json);
			}
			request.setAttribute("json_post", jsonArtifact);
		}
	}
}
