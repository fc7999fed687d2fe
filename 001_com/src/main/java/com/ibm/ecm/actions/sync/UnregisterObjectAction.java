/*
 * Unregisters one document or folder from the sync server. validateRequest requires docId,
 * repositoryId, registrationId and folder to be non-blank. executeBaseAction then converts docId
 * to a sync server object id, logs in, and calls the repository service's unregisterObject with
 * the repository's sync id, the registration id and the object id without brackets. A plain
 * BaseMediator carries any error back through writeJSONMediator.
 */
package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to unregister an object from the sync server
 * 
 */
public class UnregisterObjectAction extends BaseAction implements Constants, ParamConstants {

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);
		String docId = request.getParameter("docId");
		
		try {		
			// Any failure from here on, such as a config lookup or id conversion error, is caught
			// below and reported as one error keyed by docId.
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);			

			String objectID = SyncServerUtil.getObjectIdFromICNId(docId, request);
			
			// registrationId must parse as a long, e.g. "42"; a value such as "abc" throws
			// NumberFormatException into the catch. folder is true only for "true" in any letter
			// case, so "yes" is treated as a document.
			long registrationId = Long.parseLong(request.getParameter("registrationId"));
		    boolean isFolder = Boolean.parseBoolean(request.getParameter("folder"));

			// If the repository has no config, sync is disabled for it, or the server or desktop
			// sync is unavailable, the call is skipped and no error is added.
			if (repositoryConfig != null && repositoryConfig.getSyncEnabled() && SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
				ServiceManager serviceManager = SyncServerUtil.login(request);
				serviceManager.getRepositoryService().unregisterObject(repositoryConfig.getSyncRepositoryId(), 
							registrationId, SyncServerUtil.removeBracketsFromId(objectID), isFolder, SyncServerUtil.getRequestHeaders(request));
			}
			
		} catch (Exception ex) {
			Logger.logError(UnregisterObjectAction.class,
					methodName, request,
					"Failed to unregister object " + docId
							+ " with the sync server.", ex);
			mediator.addError("error.exception.unregisterObjectFailed", docId);
			setRequestHasErrors(request, true);
		}

		writeJSONMediator(request, response);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new BaseMediator(request, getResources(request), request.getLocale());
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}
	
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);
		
		String docId = request.getParameter("docId");
		Logger.logDebug(this, methodName, request, "Request Parameter: docId = " + docId);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		
		String registrationId = request.getParameter("registrationId");
		Logger.logDebug(this, methodName, request, "Request Parameter: registrationId = " + registrationId);

		String folder = request.getParameter("folder");
		Logger.logDebug(this, methodName, request, "Request Parameter: folder = " + folder);

		// Every parameter is checked so all missing ones are reported together, and
		// whitespace-only values count as missing.
		if (docId == null || docId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "docId");
			setRequestHasErrors(request, true);
		}
		
		if (repositoryId == null || repositoryId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		if (registrationId == null || registrationId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "registrationId");
			setRequestHasErrors(request, true);
		}
		
		if (folder == null || folder.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "folder");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);		
		return !getRequestHasErrors(request);
	}
}
