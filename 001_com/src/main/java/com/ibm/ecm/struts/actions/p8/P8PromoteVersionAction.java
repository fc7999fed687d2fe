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
 * Subclass of the P8BaseAction class which services the
 * user request to promote a document version in the object store.
 * 
 */
public class P8PromoteVersionAction extends P8BaseAction {
	
	/**
	 * This is the main action called from the Struts framework.
	 * 
	 * @param  request  The HTTP request we are processing.
	 * @param  response The HTTP response we are creating.
	 * @exception Exception
	 */
	public void executeAction(
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception {
		// A version is promoted and its search results are rebuilt to show both it and the
		// previously released version.
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		//initialize the class variables for this request
		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator(request);
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		// Serializes requests that share this P8Connection object.
		synchronized (connection) {	
			try {
				//  Fetch any args or info from the request that will be needed on the call to 
				//  Base Action's initializeClass()
				getConfigInfo(request);	

				//get the document id
				String serverName = request.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "serverName = " + serverName);
				searchResultsMediator.setServerName(serverName);
				String documentId = request.getParameter("docid");
				searchResultsMediator.setClassDescriptions(null);
				
				HashMap updatedDocIds = new HashMap(1);
			
				// Without a CE connection, nothing is changed and the mediator is written without
				// a message.
				if (ceConnection != null) {
				//
				// Get back the current (promotable) version and the previously released version
				//
					Document docVersion = P8Util.getDocument(request, connection, documentId); 
					// Read before promoting, so origVersion is still the version released
					// beforehand.
					Document origVersion = (Document)docVersion.get_ReleasedVersion();
					promoteVersion( request, connection, docVersion);

					//Update search results mediator
					updatedDocIds.put(P8Util.getDocId(docVersion.getObjectReference()), documentId);

					// Replace the existing hits with both the new released version and the previously
					// released version
					ArrayList hits = new ArrayList(1);
					hits.add(docVersion);
					// Null when nothing had been released before, leaving a single hit.
					if (origVersion != null)
						hits.add(origVersion);

					// Create an empty search results bean and set the hits
					P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
					searchResultsBean.setHits(hits);
					
					// Save this information in the search results mediator
					searchResultsMediator.setPageSize(getPageSize());
					searchResultsMediator.setUpdatedDocIds(updatedDocIds);
					searchResultsMediator.setSearchResultsBean(searchResultsBean);
					searchResultsMediator.addMessage("promoteVersion.success");
				}
			}
			catch (Exception e){
				logFDC(request, response, null, methodName);
				String exceptionMessage = e.getMessage();
				// Exceptions without a message would otherwise show a blank error.
				if (exceptionMessage == null || exceptionMessage.equals(""))  // if message not returned
				{
					//Issue error message that includes exception toString
					exceptionMessage = e.toString();
				}
				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("error.exception.general", exceptionMessage);
			}
		}
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	
	private void promoteVersion(HttpServletRequest request, 
			P8Connection connection, Document docVersion) throws Exception{
		
		String methodName = "promoteVersion";
		Logger.logEntry(this, methodName, request);

		docVersion.promoteVersion();
		// REFRESH reloads the document's properties after the save, so the hits built afterwards
		// show its promoted state.
		docVersion.save(RefreshMode.REFRESH);

		
		Logger.logExit(this, methodName, request);

	}

	/**
	 * Do validation checks for incoming parameter
	 * @param      request  HttpServletRequest from the servlet engine's thread
	 * @return     boolean pass/fail indicator
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response){
		String methodName = "validateRequest";

		Logger.logEntry(this, methodName, request);
		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
		// A missing or whitespace-only repositoryId fails validation.
		if (serverName == null || (serverName.trim().length() < 1)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// The result also reflects errors flagged earlier for this request.
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Create the mediator for this action
	 * 
	 * @param request  the current HTTP request
	 * @return P8SearchResultsMediator populated with request parms
	 */
	protected BaseMediator createMediator(HttpServletRequest request){
		P8Connection connection = getConnection(request);
		BaseMediator baseMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		// Also exposed as the "mediator" request attribute.
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	/**
	* issue an FDC message to the log
	*
	* The caller will need to log the exception, if appropriate
	*/
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object p1, String methodName) {

		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		String [] documentPIDs  = request.getParameterValues("docid");
		// A missing docid logs a count of 0. Every id is traced, one per line.
		if (documentPIDs == null) {
			documentPIDs = new String[0];
		}
		// There is no "policy" on max number of PIDs,  so trace 'em all..
		Logger.logDebug(this, methodName, request, "documentPIDs sent (count=" + documentPIDs.length + ")");
		String pidList = "";
		for ( int iPIDCounter = 0; iPIDCounter < documentPIDs.length; ++iPIDCounter ) {
			pidList = pidList + documentPIDs[iPIDCounter] + "\n";
		}
		Logger.logDebug(this, methodName, request, pidList);

    };

}
