/*
 * Removes a Box share and then clears the share status on the source document. The Box item id
 * comes from the request, but the Box connection and file lookup use the desktop's configured
 * share repository. The share is deleted only when the file info is found. Only a successful Box
 * delete sets the flag that leads to the P8 or CM status update, chosen by repositoryType. An
 * outer monitoring counter spans the whole action, and inner counters time the Box, P8 and CM
 * steps; each is stopped in a finally block. Every outcome ends in the mediator, which is written
 * once as JSON.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxItem;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delete Box share using a post REST/JSON call.
 */
public class BoxDeleteShareAction extends BoxBaseAction {

	/**
	 * Log FDC information.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String method) {
		// Only desktop and docid are logged, matching the two parameters that validateRequest
		// requires.
		String desktopName = request.getParameter("desktop");
		String docId = request.getParameter("docid");
		Logger.logInfo(this, method, request, "Request Parameter: desktopName = " + desktopName);
		Logger.logInfo(this, method, request, "Request Parameter: docId = " + docId);
	}

	/**
	 * Execute the action.
	 * @param request The HTTP servlet request.
	 * @param response The HTTP servlet response.
	 */
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String method = "executeAction";
		Logger.logEntry(this, method, request);
		Date start = new Date();
		
		// The servlet API applies the encoding only to parameters read after this call, so it must
		// come before any getParameter below.
		if(request.getCharacterEncoding() == null)
			request.setCharacterEncoding("UTF-8");
		
		// The mediator is fetched outside the try so that both catch blocks and the final
		// writeJSONMediator use the same instance.
		BaseMediator deleteShareMediator = getMediator(request);
		String repositoryId = request.getParameter("repositoryId");

		// Started before the try, so the outer finally always stops it, even when setup throws.
		MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, 
				PCHCounters.DELETE_SHARE);
		counter.start();
		try{
			String desktopName = request.getParameter("desktop");
			Logger.logInfo(this, method, request, "Request Parameter: desktopName = " + desktopName);
			String repositoryType = request.getParameter("repositoryType");
			Logger.logInfo(this, method, request, "Request Parameter: repositoryType = " + repositoryType);
			String sourceDocId = request.getParameter("docid");
			Logger.logInfo(this, method, request, "Request Parameter: sourceDocId = " + sourceDocId);
			String boxDocId = request.getParameter("boxShareId");
			// The raw boxShareId is passed through BoxUtil.getObjectIdentity, and only the
			// returned value is logged and used for the Box calls.
			boxDocId = BoxUtil.getObjectIdentity(boxDocId);
			Logger.logInfo(this, method, request, "Request Parameter: boxDocId = " + boxDocId);
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
			// The Box side uses the desktop's share repository, not the request's repositoryId;
			// repositoryId only labels the counters and selects the CM repository config.
			String shareRepositoryId = desktopConfig.getShareRepositoryId();
			RepositoryConfig shareRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, shareRepositoryId);
			// get connection
			Date startTimeServerToken = new Date();
			BoxConnection boxConnection = BoxContentUtil.getRecoverBoxConnection(request, shareRepositoryId);
			Logger.logPerf(this, method, request, startTimeServerToken,
					"Time to get server token connection"
					);
			BoxAPIConnection boxApiConnection = boxConnection.getConnection();

			// Stays false unless deleteShare returns normally, so a missing file or a Box error
			// never touches the source document and adds no success message.
			boolean updateSourceDocument = false;

			// get shared doc info
			Logger.logDebug(this, method, request, "get file info: " + boxDocId);

			MonitoringCounter boxCounter = new PchUserMonitoringCounter(repositoryId, 
					PCHCounters.DELETE_SHARE, PCHCounters.DELETE_SHARE_BOX);
			boxCounter.start();

			Date getFileInfoStart = new Date();
			try {
				// A null result is treated as "not found" below, separately from an exception.
				BoxItem.Info sharedFileInfo = BoxUtil.getFileInfo(shareRepositoryConfig, boxApiConnection, boxDocId);
				Logger.logPerf(this, method, request, getFileInfoStart,
						"Completed getting information about shared file.");

				if (sharedFileInfo != null) {
					// delete share
					Logger.logDebug(this, method, request, "delete share: " + boxDocId);
					Date deleteShareStart = new Date();
					// If the resource is not a BoxFile, the cast throws ClassCastException, which
					// the outer catch reports as a general error.
					BoxUtil.deleteShare(request, boxApiConnection, (BoxFile)sharedFileInfo.getResource());
					Logger.logPerf(this, method, request, deleteShareStart,
							"Completed deleting share.");
					updateSourceDocument = true;
				} else {
					// delete share item not found, error
					deleteShareMediator.addError("items.notfound");
				}
			} catch (BoxAPIException be) {
				// Every BoxAPIException is logged, but 404 and 405 add nothing to the mediator, so
				// the response then carries neither an error nor a success message.
				Logger.logError(this, method, request, be);
				// Not found and method not allowed responses are not reported as errors.
				if (be.getResponseCode() != 404 && be.getResponseCode() != 405) {
					deleteShareMediator.addError("error.exception.general", be.getMessage());
				}
			} finally {
				if (boxCounter != null){
					boxCounter.stop();
				}
			}

			if (updateSourceDocument) {
				// delete share status
				Logger.logDebug(this, method, request, "delete share status: " + sourceDocId);
				// validateRequest does not require repositoryType; a null value throws
				// NullPointerException here, which the outer catch reports even though the Box
				// share is already gone. A value other than p8 or cm skips both branches but still
				// gets the success message.
				if (repositoryType.equals("p8")) {
					// Records whether pushSubject succeeded, so that the finally block pops only a
					// subject this method pushed; a failing getConnection leaves the stack
					// untouched.
					boolean pushedSubject = false;
					MonitoringCounter p8Counter = new PchUserMonitoringCounter(repositoryId, 
							PCHCounters.DELETE_SHARE, PCHCounters.DELETE_SHARE_P8);
					p8Counter.start();
					try {
						Date startConnectToP8 = new Date();
						P8Connection p8Connection = P8Util.getConnection(request);
						UserContext.get().pushSubject(p8Connection.getSubject());
						pushedSubject = true;
						// The locale is set on the user context only after the subject is pushed.
						UserContext.get().setLocale(request.getLocale());
						Logger.logPerf(this, method, request, startConnectToP8,
								"Completed connecting to P8."
								);
						Date startDeleteStatus = new Date();
						P8Util.deleteSharingStatus(request, p8Connection, desktopConfig, sourceDocId);
						Logger.logPerf(this, method, request, startDeleteStatus,
								"Completed deleting P8 share status."
								);
					} finally {
						if (pushedSubject) {
							UserContext.get().popSubject();
						}
						if (p8Counter != null){
							p8Counter.stop();
						}
					}
				} else if (repositoryType.equals("cm")) {
					Date startConnectToCM = new Date();
					MonitoringCounter cmCounter = new PchUserMonitoringCounter(repositoryId, 
							PCHCounters.DELETE_SHARE, PCHCounters.DELETE_SHARE_CM8);
					cmCounter.start();
					CMConnection tmConnection = null;
					try {
						// The CM session logs in with the task manager proxy credentials from the
						// original repository's config, not with the caller's own session.
						RepositoryConfig origRepositoryConfig = desktopConfig.getRepository(repositoryId);
						String serverId = origRepositoryConfig.getServerName();
						String tmUserId = origRepositoryConfig.getTaskManagerProxyUserId();
						String tmPassword = origRepositoryConfig.getTaskManagerProxyPwd();
						tmConnection = CMConnection.login(serverId, tmUserId, tmPassword, null);
						DKDatastoreICM dataStore = tmConnection.getDatastore();
						Logger.logPerf(this, method, request, startConnectToCM,
								"Completed connecting to CM."
								);
						Date startDeleteStatus = new Date();
						// The share repository's OAuth client id is passed so that CMUtil can
						// match the sharing status belonging to that Box integration.
						CMUtil.deleteSharingStatus(sourceDocId, dataStore, request, shareRepositoryConfig.getOAuthClientId());
						Logger.logPerf(
								this,
								method,
								request,
								startDeleteStatus,
								"Completed deleting CM share status."
								);
					} finally {
						if (tmConnection != null) {
							try {
								// A failing destroy is logged and swallowed so that it cannot
								// replace an exception from the try or skip cmCounter.stop.
								tmConnection.destroy();
							} catch (Exception e) {
								Logger.logError(this, method, request, e);
							}
						}
						if (cmCounter != null){
							cmCounter.stop();
						}
					}
				}

				// Added after whichever repository branch ran. If the status update throws,
				// control jumps to the outer catch and this message is not added.
				deleteShareMediator.addMessage("delete.multi.success.single");
			}
		}catch (Exception e) {
			// Any exception not handled above, including ones from config or connection lookup,
			// becomes one general error carrying the exception message; the JSON response is still
			// written.
			Logger.logError(this, method, request, e);
			deleteShareMediator.addError("error.exception.general", e.getMessage());
		} finally {
			if (counter != null ){
				counter.stop();
			}
		}

		writeJSONMediator(request, response);

		Logger.logPerf(this, method, request, start,
				"BoxDeleteShareStatusAction completed");
		Logger.logExit(this, method, request);
	}

	/**
	 * Create the action specific mediator.
	 * @param request	The HTTP servlet request.
	 * @return    an instance, of the action specific mediator, filled in with the appropriate properties.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is also stored under the request attribute "mediator" as well as being
		// returned.
		BaseMediator baseMediator = new BaseMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	/**
	 * Validates that all of the necessary request parameters were included in the request and
	 * returns false if any are missing.
	 * @param request    The HTTP servlet request.
	 * @param response    The HTTP servlet response.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Each missing parameter adds its own error, so both can be reported at once; the result
		// is the negated request error flag.
		final String method = "validateRequest";
		String desktopName = request.getParameter("desktop");
		String docId = request.getParameter("docid");
		BaseMediator baseMediator = getMediator(request);

		Logger.logDebug(this, method, request, "Request Parameter: desktopName = " + desktopName);
		if( !validateParam(desktopName) ) {
			baseMediator.addError("error.parm.null", "desktop");
			setRequestHasErrors(request, true);
		}

		Logger.logDebug(this, method, request, "Request Parameter: docId = " + docId);
		if( !validateParam(docId) ) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}

		return !getRequestHasErrors(request);
	}
}
