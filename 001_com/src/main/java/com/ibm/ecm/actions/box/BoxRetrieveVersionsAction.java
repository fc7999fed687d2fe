/*
 * Returns the version history of one or more Box files as JSON. validateRequest requires the
 * repositoryId and docid parameters. executeAction then turns each docid value into a Box item id,
 * fetches that file's info and versions through BoxUtil, and hands both to the mediator that
 * createMediator builds on the request's connection. Box API failures become either a not-found
 * error or a general error on the mediator, other exceptions become a general error, and the
 * mediator is written to the response whatever the outcome.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFileVersion;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxVersionsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoxRetrieveVersionsAction extends
		BoxBaseAction {

	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
	
		// The encoding must be set before the first getParameter call, because the servlet API
		// ignores a change of encoding once parameters have been read; defaulting to UTF-8 keeps
		// non-ASCII parameter values intact.
		if (request.getCharacterEncoding() == null)
			request.setCharacterEncoding("UTF-8");
		
		String serverName = request.getParameter("repositoryId");
	
		// get the configuration information
		RepositoryConfig repositoryConfig =
			GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		
		
		BoxConnection connection = this.getConnection(request);
		BoxVersionsMediator mediator = (BoxVersionsMediator)getMediator(request);
		
		mediator.setServerName(serverName);
		mediator.setPageSize(pageSize);
		mediator.setDisplayColumns(BoxPropertyConstants.BOX_DEFAULT_VERSION_DISPLAY_COLUMNS);
			
		try {
			// docid may repeat, and each value is handled in turn. versions and currentItem keep
			// only the last file's results after the loop, so the count logged afterwards is for
			// that file alone.
			String[] docIds = request.getParameterValues("docid");
			Collection<BoxFileVersion> versions = null;
			BoxFile.Info currentItem = null;
			
			for(int i = 0; i < docIds.length; i++){
				String itemId = BoxUtil.getObjectIdentity(docIds[i]);
				Logger.logDebug(this, methodName, request, 
								"itemId --> " + itemId );
				
				// get the current item
				currentItem = BoxUtil.getFileInfo(repositoryConfig, connection.getConnection(), itemId);
				// Both lookups use the same repository configuration and connection, and each
				// file's info and versions are passed to the mediator together on every pass.
				versions = BoxUtil.getVersions(repositoryConfig, connection.getConnection(), itemId);
				mediator.setVersions(currentItem, versions);

			}
			Logger.logDebug(this, methodName, request, 
							" number of versions found --> " + versions.size());

			mediator.addMessage("version.history.successful");
		} catch (BoxAPIException be) {
			if (!BoxUtil.isConnectionLost(be, mediator)) {
				logFDC(request, response, null, methodName);
				getErrorJSON(request, methodName, be);
				
				// A 404 from Box means the file id was not found, so a dedicated message key is
				// used instead of the raw exception text.
				if(be.getResponseCode() == 404){
					mediator.addError("items.notfound");					
				}
				else{
					mediator.addError("error.exception.general", be.getMessage());					
				}
				// When isConnectionLost returns true, none of this branch runs and the request is
				// not marked as failed here.
				setRequestHasErrors(request, true);
				
				
			}
		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			mediator.addError("error.exception.general", e.getMessage());	
			setRequestHasErrors(request, true);
		}
		finally {
			// write the mediator as JSON
			writeJSONMediator(request, response);
		}
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		BoxConnection connection = this.getConnection(request);
		final BoxVersionsMediator mediator = new BoxVersionsMediator(
				request, 
				getResources(request),
				request.getLocale(),
				connection
			);
		return mediator;
	}

	/**
	 * Only the first docid value is checked here, while executeAction walks all of them.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String serverName = request.getParameter("repositoryId");
		String docId  = request.getParameter("docid");
		BaseMediator baseMediator = getMediator(request);

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
		// check the parameters
		if (!validateParam(serverName)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: docId = " + docId);
		if (!validateParam(docId)) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		
		return !getRequestHasErrors(request);
	}

	/**
	 * Logs requestedVersion along with the repository and document id, though executeAction reads
	 * only the latter two.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		String pid = request.getParameter("docid");
		String version = request.getParameter("requestedVersion");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
		Logger.logInfo(this, methodName, request, "Request Parameter: requestedVersion = " + version);
	}
	
	

}
