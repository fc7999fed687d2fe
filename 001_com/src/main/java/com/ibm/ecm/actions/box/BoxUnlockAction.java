package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to perform unlock requests.
 */
public class BoxUnlockAction extends BoxBaseAction {

	/**
	 * Method to execute the action when requests are received through the servlet for an HTTP service.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param response
	 *            the HTTP response
	 * @exception Exception
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId");

		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		// This unlock request is counted under the CHECKIN_DOCUMENT counter.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.CHECKIN_DOCUMENT);
		counter.start();

		BoxSearchResultsMediator searchResultsMediator = (BoxSearchResultsMediator) getMediator(request);

        RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);


		String typeName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "entityName = " + typeName);

		String[] itemIds = request.getParameterValues("docid");
		// This relies on validateRequest having rejected a missing or empty docid. A null array
		// here would throw outside the try block.
		Logger.logDebug(this, methodName, request, " number of docids:" + itemIds.length);

		searchResultsMediator.setServerName(serverName);

		ArrayList errorItemNames = new ArrayList();
		
		try {
			// Get the connection
			BoxConnection connection = getConnection(request);

			ArrayList<BoxItem.Info> list = new ArrayList<BoxItem.Info>();
			BoxItem.Info info = null;
			for (String itemId : itemIds) {
				// clear the object type from the Id (e.g. folder:123456)
				itemId = BoxUtil.getObjectIdentity(itemId);
				// Resetting info on every pass keeps a failed item from being reported under the
				// previous item's name.
				info = null;

				try {
					// The item info is read before the unlock, so its name is known if the unlock
					// then fails. The unlocked item's info goes into the result list.
					info = BoxUtil.getItemInfo(repositoryConfig, connection.getConnection(), itemId,BoxClass.file.toString());
					
					// Cancel checkout of the item
					list.add(BoxUtil.unlockFile(repositoryConfig, connection.getConnection(), itemId));

				} catch (BoxAPIException be) {
					Logger.logError(this, methodName, request, " failed unlocking item with ID: " + itemId);
					if ( info != null)
					{
						Logger.logError(this, methodName, request, " failed unlocking item with name: " + info.getName());
					}
			        if (!BoxUtil.isConnectionLost(be, searchResultsMediator))
			        {
						Logger.logError(this, methodName, request, be.getResponse());
						logFDC(request, response, (Object) null, methodName);
						// Log the details
						Logger.logError(this, methodName, request, be);
			        }
					// fall back to the ID when the item info could not be read
					errorItemNames.add(info != null ? info.getName() : itemId);
				} catch (Exception e) {
					Logger.logError(this, methodName, request, " failed unlocking item with ID:" + itemId);
					// Log the details
					logFDC(request, response, (Object) null, methodName);
					// Some other sort of failure happened
					Logger.logError(this, methodName, request, e);
					// A failure on one item is recorded and the loop goes on, so the other ids are
					// still unlocked.
					errorItemNames.add(info != null ? info.getName() : itemId);
				}
			}

			// Set the item in the mediator
			searchResultsMediator.setItems(list);

			// Format the warning or information messages
			if (itemIds.length > 1) {
				if (errorItemNames.size() == 0) {
					searchResultsMediator.addMessage("document.cancelcheckouts.successful", String.valueOf(itemIds.length));
				} else if (errorItemNames.size() == itemIds.length) {
					searchResultsMediator.addWarning("document.cancelcheckout.none");
				} else {
					// Failed names are joined with an HTML line break for display in the warning.
					String docNames = "";
					for (int i = 0; i < errorItemNames.size(); i++) {
						if (i > 0) {
							docNames += "<br/>";
						}
						docNames += errorItemNames.get(i);
					}
					searchResultsMediator.addWarning("document.cancelcheckout.partial", errorItemNames.size(), docNames);
				}
			} else {
				if (errorItemNames.size() == 0) {
					searchResultsMediator.addMessage("document.cancelcheckout.successful");
				} else {
					searchResultsMediator.addWarning("document.cancelcheckout.error");
				}
			}

		} catch (Exception e) {
	        // This catch covers failures outside the per-item handling, such as getting the
	        // connection.
	        if (!BoxUtil.isConnectionLost(e, searchResultsMediator))
	        {
				// Some other sort of failure happened
				logFDC(request, response, (Object) null, methodName);
				// Log the details
				Logger.logError(this, methodName, request, e);
				// Create error message and add to mediator object
				searchResultsMediator.addError("error.exception.general", e.getMessage());
			}
		}

		// The response is written whether the unlock succeeded, partly failed or failed.
		writeJSONMediator(request, response);

		counter.stop();

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Validates the request parameters.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param response
	 *            the HTTP response
	 * @return <code>true</code> if this request has parameter values permitted by the validator
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId"); 
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);

		String[] itemIds = request.getParameterValues("docid");

		if (!validateParam(serverName)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: itemIds");

		// Both a missing docid parameter and an empty list of values are rejected.
		if (itemIds == null || itemIds.length == 0) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		return !getRequestHasErrors(request);
	}

	/**
	 * Create the mediator for this request.
	 * 
	 * @param request
	 *            the HTTP request
	 * @return the resulting mediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		BoxConnection connection = getConnection(request);

		// This mediator is built without a repository config.
		BoxSearchResultsMediator searchResultsMediator = new BoxSearchResultsMediator(request, getResources(request), request.getLocale(),
				connection);

		return searchResultsMediator;
	}

	/**
	 * Method to log first data capture errors.
	 * 
	 * @param request
	 * @param response
	 * @param param
	 * @param methodName
	 *            the method that is logging
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId"); 
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

		String entityName = request.getParameter("template_name"); 
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);

		String[] itemIds = request.getParameterValues("docid");
		// Reading the docid count assumes the parameter is present, as validateRequest requires.
		Logger.logDebug(this, methodName, request, " number of docids:" + itemIds.length);

	}
}
