/*
 * Registers one repository object with the sync server and returns the server's JSON reply through
 * a mediator. validateRequest requires four non-blank parameters: docId, repositoryId,
 * registrationId and folder. executeBaseAction turns the document id into an object id and parses
 * the registration id and folder flag. It logs in to the sync server only when the repository, the
 * server and the desktop all allow sync, then calls registerObject. Both methods obtain the
 * request's mediator through getMediator, which holds the reply JSON and any errors.
 */
package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.sync.RegisterObjectMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to register an object with the sync server
 */
public class RegisterObjectAction extends BaseAction implements Constants, ParamConstants
{

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get the mediator
		RegisterObjectMediator mediator = (RegisterObjectMediator)getMediator(request);
		
		// Read outside the try block so the catch handler can name the document in its log entry
		// and error message.
		String docId = request.getParameter("docId");

		try 
		{
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
						
			// Get the object ID from the ICN ID
			String objectID = SyncServerUtil.getObjectIdFromICNId(docId, request);
			// A non-numeric or missing registrationId makes Long.parseLong throw, and the catch
			// below reports that as a registration failure.
			long registrationId = Long.parseLong(request.getParameter("registrationId"));
			// Boolean.parseBoolean never throws: only "true", in any case, gives true, so "yes" or
			// "1" quietly registers a non-folder.
			boolean isFolder = Boolean.parseBoolean(request.getParameter("folder"));
			
			// The null check comes first so short-circuiting avoids calling getSyncEnabled on
			// null. If any condition fails, no error is added and the response is the mediator
			// without registration data.
			if(repositoryConfig != null && repositoryConfig.getSyncEnabled() && SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request))
			{
				// get a reference to the Sync Server service manager for the current user
				ServiceManager serviceManager = SyncServerUtil.login(request);
				
				// register the object with the Sync Server repository service
				JSONObject json = serviceManager.getRepositoryService().registerObject(repositoryConfig.getSyncRepositoryId(),
														  registrationId,
														  SyncServerUtil.removeBracketsFromId(objectID), 
														  isFolder, 
														  SyncServerUtil.getRequestHeaders(request));		
				// The reply is stored as is, with no check of a result flag. The object id sent to
				// the server had its brackets removed by SyncServerUtil.
				mediator.setRegisterObjJson(json);
			}
		} 
		catch (Exception ex) 
		{
			Logger.logError(RegisterObjectAction.class, methodName, request, "Failed to register object " + docId + " with the sync server.", ex);
			// The docId is passed as the message argument, so the user sees which document failed.
			mediator.addError("error.exception.registerObjectFailed", docId);
			setRequestHasErrors(request, true);
		}

		// This runs after success, a skipped registration or a caught exception, so the client
		// always receives the mediator as JSON.
		writeJSONMediator(request, response);
	}



	/**
	 * Create the mediator for the request.
	 * 
	 * @param request HTTP request
	 * @return the mediator
	 */
	@Override
	protected RegisterObjectMediator createMediator(HttpServletRequest request) {
		
		return new RegisterObjectMediator(request,
						   			     getResources(request),
							             request.getLocale());
	}

	/**
	 * Validate the request
	 * 
	 * @param request HTTP request
	 * @return true if valid
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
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
		
		// Each check is independent, so one response lists every missing parameter. A value of
		// only spaces, such as "  ", trims to length 0 and counts as missing.
		if(docId == null || docId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "docId");
			setRequestHasErrors(request, true);
		}
		
		if(repositoryId == null || repositoryId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		if(registrationId == null || registrationId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "registrationId");
			setRequestHasErrors(request, true);
		}
		
		if(folder == null || folder.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "folder");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// Returns false when the request carries any error flag, including a flag set before this
		// method ran.
		return !getRequestHasErrors(request);
	}

	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName
			) {
	}  

}
