/*
 * Cancels the checkout of one or more repository documents through the shared CMIS session and
 * reports the outcome to the client as JSON through a search-results mediator. executeAction reads
 * repositoryId, template_name and every docid value, then registers the type definition and
 * connection on the mediator. Each id is then handled in turn: folders are skipped, documents are
 * refreshed, and each is cancelled only if the repository grants CAN_CANCEL_CHECK_OUT. Cancelled
 * documents contribute their latest non-PWC version to the hits, and the names of documents that
 * fail are collected. The counts then pick a success, partial or failure message. validateRequest
 * requires a non-blank repositoryId and docid, createMediator publishes the mediator under the
 * "mediator" request attribute, and logFDC logs the request parameters.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.cmis.CMISObjectUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.struts.util.MessageResources;

/**
 * This action cancels the checkout of a document
 */
public class CMISUnlockAction extends CMISBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33)" //$NON-NLS-1$
			+ " IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1)" //$NON-NLS-1$
			+ " (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved." //$NON-NLS-1$
			+ " US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$

	@Override
	@SuppressWarnings("unchecked")
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId");

		// monitoring stats
		MonitoringCounter mtrCounter = new PchUserMonitoringCounter(serverName, PCHCounters.CANCEL_CHECKOUT);
		// The counter is stopped only after the JSON response is written, so the measured time
		// covers the whole request, including serialization.
		mtrCounter.start();

		MessageResources resources = getResources(request);
		CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator) getMediator(request);

		String currentUser = connection.getUserId();
		// Everything from here to the response write holds the lock on cmisSession, so requests
		// that share this session are handled one at a time.
		synchronized (cmisSession) {

			try {

				Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
				searchResultsMediator.setServerName(serverName);

				String typeName = request.getParameter("template_name");
				Logger.logDebug(this, methodName, request, "entityName = " + typeName);
				
				// getParameterValues returns every docid value, so one request can cancel several
				// checkouts, whereas validateRequest only inspects the first value.
				String[] docIds = request.getParameterValues("docid");
				Logger.logDebug(this, methodName, request, "docid param values=" + docIds); //$NON-NLS-1$

				// The type named by template_name is resolved once for the whole batch, and its
				// display name later becomes the folder description shown with the results.
				ObjectType typeDef = cmisSession.getTypeDefinition(typeName);
				
				searchResultsMediator.addTypeDefinition(typeDef);

				searchResultsMediator.setServer(connection);

				List<CmisObject> hits = new ArrayList<CmisObject>();
				ArrayList errorItemNames = new ArrayList(); 

				Logger.logDebug(this, methodName, request, " number of docids:" + docIds.length); //$NON-NLS-1$

				if (cmisSession != null) {

					for (String id : docIds) {

						// Each id is fetched through CMISObjectUtils.getNonCachedObject, and the
						// result's runtime type decides the branch below.
						CmisObject item = CMISObjectUtils.getNonCachedObject(cmisSession, id, true);

						if (item instanceof Folder) {
							// Folders are skipped
						} else if (item instanceof Document) {

							Document document = (Document) item;
							try {
								// The refresh makes the allowable actions and checkout flags below
								// reflect the repository's current state, not an older copy.
								document.refresh();
								
								AllowableActions aa = document.getAllowableActions();
								boolean doCancelCheckOut;
								// Cancellation is attempted only when the repository grants
								// CAN_CANCEL_CHECK_OUT. Otherwise the document is left as is and
								// added to neither hits nor errorItemNames.
								if (aa.getAllowableActions().contains(Action.CAN_CANCEL_CHECK_OUT)) {
									doCancelCheckOut = true;
								}
								else {
									doCancelCheckOut = false;
									Logger.logDebug(this, methodName, request,
											"item not checked out or user cannot cancel check out");
									Logger.logDebug(this, methodName, request,
											"user name currently logged on=" + currentUser);
									boolean checkedOut = ((document.isVersionSeriesCheckedOut() == null) ? false
											: document.isVersionSeriesCheckedOut());
								}

								// Get the latest version id (not the latest pwc version)
								CmisObject tempObj = CMISObjectUtils.getLatestNonPwcVersion(document,
										this.cmisSession);
								// The latest non-PWC version id is resolved before cancelCheckOut
								// runs. It stays an empty string when no such version is found,
								// which later skips the redisplay lookup.
								String idLatestVersion = "";
								if (tempObj != null) {
									idLatestVersion = tempObj.getId();
								}
								
								if (doCancelCheckOut) {
									Logger.logDebug(this, methodName, request, "item locked " + id); //$NON-NLS-1$

									// Discards the private working copy. If this throws, the catch
									// below records the document's name as a failure.
									document.cancelCheckOut();								
									// A null checkout flag is read as false. The value is used
									// only in the debug message below.
									boolean checkedOut = ((document.isVersionSeriesCheckedOut() == null) ? false
											: document.isVersionSeriesCheckedOut());

									// Get the latest version to pass to UI for redisplay
									CmisObject objLmv = null;
									// The latest version is fetched again by id and refreshed, so
									// the UI redisplays the state after the cancellation.
									if (idLatestVersion.length() > 0) {
										objLmv = this.cmisSession.getObject(idLatestVersion);
										objLmv.refresh();
										hits.add(objLmv);
										Logger.logDebug(this, methodName, request,
												"item value checkedout  = " + checkedOut
														+ " and checked out by " + currentUser);
									}								
								}
							} catch (Exception e) {
								// A failure on one document is logged and its name is recorded,
								// and the loop carries on with the next id, so one bad item does
								// not abort the batch.
								Logger.logError(this, methodName, request, e);

								// Allow other objects to be cancelled rather than failing everything
								if (document != null) {
									errorItemNames.add(document.getName());
								}
							}
						} else // not a document nor folder
						{
							// Any object that is neither a folder nor a document aborts the whole
							// loop. The outer catch turns this into a general error, and
							// cancellations already done stay in effect.
							throw new Exception("Unsupported type of object");
						}
					}
				}

				Logger.logDebug(this, methodName, request, " number of items found -->  [Vector = " + hits.size()); //$NON-NLS-1$

				searchResultsMediator.setPageSize(pageSize);
				searchResultsMediator.setSearchResults(hits);
				searchResultsMediator.setFolderDescription(typeDef.getDisplayName());
				
				// Example: with three ids, where "A" and "B" failed, the partial warning gets the
				// count 2 and the names "A<br/>B". If all three failed, the "none" warning is used
				// instead.
				if (docIds.length > 1) {
					// Process multiple documents
					if (errorItemNames.size() == 0) {
						searchResultsMediator.addMessage("document.cancelcheckouts.successful",String.valueOf(docIds.length));
					} else if (errorItemNames.size() == docIds.length) {
						searchResultsMediator.addWarning("document.cancelcheckout.none");
					} else {
						// Some cancel checkouts were successful; some failed
						String docNames = "";
						
						// The "<br/>" separator is written only between names, so the list has no
						// leading or trailing break.
						for (int i = 0; i < errorItemNames.size(); i++) {
						    if (i > 0) {
						    	docNames = docNames + "<br/>";
						    }
						    
						    docNames = docNames + errorItemNames.get(i);
						}
						
						searchResultsMediator.addWarning("document.cancelcheckout.partial",Integer.valueOf(errorItemNames.size()),docNames);
					}
				} else {
					// Single document
					if (errorItemNames.size() == 0) {
						searchResultsMediator.addMessage("document.cancelcheckout.successful");
					} else {
						searchResultsMediator.addWarning("document.cancelcheckout.error");
					}
				}
			} catch (Exception e) {
				// Errors outside the per-document handling are logged with the request parameters
				// and added to the mediator as a general error. The response is still written
				// below.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				String message = resources.getMessage(request.getLocale(), "error.exception.general",
						new Object[] { e.getMessage() });
				searchResultsMediator.addError("error.exception.general", e.getMessage());
			}
			// The mediator is serialized on both the success and the error path, so the client
			// always gets a JSON body.
			writeJSONMediator(request, response);

			mtrCounter.stop();
			Logger.logExit(this, methodName, request);
		}
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		MessageResources resources = getResources(request);
		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName); //$NON-NLS-1$
		
		String pid = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid); //$NON-NLS-1$
		
		// The value is trimmed first, so a parameter made only of whitespace counts as missing.
		if ((serverName == null) || (serverName.trim().length() < 1)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		if ((pid == null) || (pid.trim().length() < 1)) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		return (!getRequestHasErrors(request));
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Built with the request's message resources and locale, and stored as "mediator" so later
		// steps in the same request can find it.
		CMISSearchResultsMediator baseMediator = new CMISSearchResultsMediator(request, this.getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: server = " + serverName); //$NON-NLS-1$

		String pid = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: docid = " + pid); //$NON-NLS-1$

		String entityName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);

	}
}
