/*
 * Fetches a page of sync changes for one repository from the sync server and returns it as JSON.
 * validateRequest records an error for each of repositoryId, changesSince, changesUntil and
 * registrationIds that is missing and returns false if any was recorded. executeBaseAction parses
 * the numeric parameters. Only when the repository, the sync server and desktop sync are all
 * enabled does it check client compatibility, log in, and store the change list, page size,
 * repository id and sync configuration in the GetChangesListMediator. Failures become mediator
 * errors, and the mediator is written on every path.
 */
package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.sync.GetChangesListMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gets the change list from the sync server for a repository
 * 
 * 
 */
public class GetChangesListAction extends BaseAction implements Constants, ParamConstants {

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		// The cast holds because createMediator in this class builds a GetChangesListMediator.
		GetChangesListMediator mediator = (GetChangesListMediator) getMediator(request);
		
		try {
			
			String appName = request.getParameter("application");
			String desktopName = request.getParameter("desktop");
			// A missing or non-numeric changesSince throws NumberFormatException here, which falls
			// to the generic catch below and fails the whole request.
			long changesSince = Long.parseLong(request.getParameter("changesSince"));
			
            String[] strRegistrationIds = request.getParameterValues("registrationIds");
            // Each registrationIds value must parse as a long, e.g. "12" and "34" give {12L, 34L};
            // one bad value such as "abc" aborts the request with the generic error.
            Long[] registrationIds = new Long[strRegistrationIds.length];
            for(int i=0;i<strRegistrationIds.length;i++) {
                registrationIds[i] = Long.parseLong(strRegistrationIds[i]);
            }
            // optional paging parameters fall back to defaults when missing or invalid
            long changesUntil = 0;
            try {
                changesUntil = Long.parseLong(request.getParameter("changesUntil"));    
            } catch(Exception e) {}
            // The same pageSize is later handed to the mediator, so the response reports the size
            // actually used, default or not.
            int pageSize = 50;
            try {
                pageSize = Integer.parseInt(request.getParameter("pageSize"));
            } catch(Exception e) {}
            long marker = 0;
            try {
                marker = Long.parseLong(request.getParameter("marker"));
            } catch(Exception e) {}
            
            // Reads the same "desktop" parameter as desktopName; this copy is sent to the sync
            // server as the desktop id.
            String desktopId = request.getParameter("desktop");
			// Unlike the paging values, lastUpdateTS has no fallback, so a missing value fails the
			// request.
			long lastUpdateTS = Long.parseLong(request.getParameter("lastUpdateTS"));

			String clientVersion = request.getParameter("clientVersion");
			String clientType = request.getParameter("clientType");

			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

			// If any condition is false, nothing is set and no error is added, so the response
			// carries an empty mediator.
			if (repositoryConfig != null && repositoryConfig.getSyncEnabled() && SyncServerUtil.isSyncServerAvailable() && 
					SyncServerUtil.isDesktopSyncEnabled(request)) {
				
				// If this throws a BaseException, the first catch reports it with its own message
				// key, and no login or change-list call is made.
				SyncServerUtil.checkCompatibility(request, clientVersion, clientType, appName, desktopName);
	
				ServiceManager serviceManager = SyncServerUtil.login(request);
				
				  JSONObject json = serviceManager.getRepositoryService().changesList(repositoryConfig.getSyncRepositoryId(), registrationIds, changesSince, changesUntil, marker, pageSize, lastUpdateTS, desktopId, SyncServerUtil.getRequestHeaders(request));
	
				mediator.setPageSize(pageSize);
				mediator.setRepositoryId(repositoryConfig.getObjectId());
				mediator.setChangeListJSON(json);
				
				mediator.setSyncConfig(GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(appName).getSyncConfig());
				
			}
		} catch (BaseException be) {
			Logger.logError(GetChangesListAction.class, methodName, request, "Failed to get changes list.", be); //$NON-NLS-1$

			// Keeps the exception's own message key and parameters, so the client sees the
			// specific cause rather than the generic failure.
			mediator.addError(be.getMessageKey(), be.getMessageParameters());
			setRequestHasErrors(request, true);
		    
		} catch (Exception e) {
			Logger.logError(GetChangesListAction.class, methodName, request, "Failed to get changes list.", e); //$NON-NLS-1$

			// Reached for every other exception, including the number parsing failures above.
			mediator.addError("error.exception.getSyncChangesListFailed");  //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
	
		// Written on success and failure alike; errors travel inside the same JSON.
		writeJSONMediator(request, response);

	}

	@Override
	protected GetChangesListMediator createMediator(HttpServletRequest request) {
		return new GetChangesListMediator(request, getResources(request), request.getLocale());
	}
	
	/**
	 * Checks all four parameters before returning, so one response lists every missing one; blank
	 * strings count as missing.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		final String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// get the mediator
		BaseMediator baseMediator = getMediator(request);

		// check that the required parameters exist
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$

		String changesSince = request.getParameter("changesSince");
		Logger.logDebug(this, methodName, request, "Request Parameter: changesSince = " + changesSince); //$NON-NLS-1$
		
		String changesUntil = request.getParameter("changesUntil");
        Logger.logDebug(this, methodName, request, "Request Parameter: changesUntil = " + changesUntil); //$NON-NLS-1$

            
		String[] registrationIds = request.getParameterValues("registrationIds");
        Logger.logDebug(this, methodName, request, "Request Parameter: registrationIds = " + registrationIds); 
		
		if (repositoryId == null || repositoryId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
		if (changesSince == null || changesSince.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "changesSince"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
		if(changesUntil == null || changesUntil.trim().length() == 0) {
            baseMediator.addError("error.parm.null", "changesUntil"); //$NON-NLS-1$
            setRequestHasErrors(request, true);
        }
        if (registrationIds == null || registrationIds.length == 0) {
            baseMediator.addError("error.parm.null", "registrationIds"); //$NON-NLS-1$
            setRequestHasErrors(request, true);
        }

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}

}
