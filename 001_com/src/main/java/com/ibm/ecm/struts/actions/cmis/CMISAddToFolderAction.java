package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISObjectUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * This class implements the Add To Folder action: files each given document
 * in each given folder.
 */
public class CMISAddToFolderAction extends CMISBaseAction {
	
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry( this, methodName, request );

		getResources(request);
		CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator)getMediator(request);

		synchronized(cmisSession)
		{
			try {
				getConfigInfo(request);

				String serverName 	= request.getParameter("repositoryId");
				Logger.logDebug( this, methodName, request, "serverName = " + serverName );
				searchResultsMediator.setServerName(serverName);

				String[] documentIds 	= request.getParameterValues("docid");
				Logger.logDebug( this, methodName, request, "itemPIDs sent (count=" + documentIds.length + ")" );

				String[] folderIds 	= request.getParameterValues("folderDocid");
				Logger.logDebug( this, methodName, request, "folderPIDs sent (count=" + folderIds.length + ")" );

				String folderName 		= request.getParameter("template_name");
				Logger.logDebug( this, methodName, request, "entityName = " + folderName );

				searchResultsMediator.setServer(connection);

				if(cmisSession != null){
					Document doc;
					int errorCount = 0;
					// Every document is filed in every folder, so 3 documents and 2 folders give 6
					// addToFolder calls and up to 6 warnings.
					for (String folderPID : folderIds) {
						// A folder lookup failure is outside the inner try. It ends the whole loop
						// with an error, and filings already made stay in place.
						Folder folder = (Folder) cmisSession.getObject(folderPID);
				
						for (String documentId : documentIds) {
							// Each document is re-fetched bypassing the cache for every folder, so
							// each call works on current server state. A fetch failure here also
							// ends the loop.
							doc = (Document)CMISObjectUtils.getNonCachedObject(cmisSession, documentId, true);
							try {
								// The true argument files all versions of the document, not just
								// this one.
								doc.addToFolder(folder, true);
							} catch (Exception addtoFolderException) {
								errorCount++;
								Logger.logError(this, methodName, request, addtoFolderException);
								searchResultsMediator.addWarning("addToFolder.warning");
							}
						}
					}
					Logger.logDebug(this, methodName, request, "Doing updates via UpdatingBatch");

					// Write the result status
					String messageKey = null;
					// Some failures select the partial-success key; when every pair failed, only the warnings are reported.
					if (errorCount == 0) {
						// success
						if (documentIds.length == 1 && folderIds.length == 1) {
							messageKey = "addToFolder.success.singleitem.singlefolder";	
						}
						else if (documentIds.length > 1 && folderIds.length == 1) {
							messageKey = "addToFolder.success.multiitem.singlefolder";
						}
						else if (documentIds.length == 1 && folderIds.length > 1) {
							messageKey = "addToFolder.success.singleitem.multifolder";
						}
						else if (documentIds.length > 1 && folderIds.length > 1) {
							messageKey = "addToFolder.success.multiitem.multifolder";
						}
					}
					else if (errorCount < documentIds.length * folderIds.length) {
						messageKey = "addToFolder.success.some.added";
					}
					if (messageKey != null) {
						searchResultsMediator.addMessage(messageKey);
					}
				}
			}
			catch( CmisRuntimeException re )
			{
				// Log PCH counter and FDC data
				logFDC( request, response, null, methodName );
				Logger.logError( this, methodName, request, re );
				searchResultsMediator.addError( re.getMessage() );
			}
			catch( Exception e )
			{
				// Log PCH counter and FDC data
				logFDC( request, response, null, methodName );
				Logger.logError( this, methodName, request, e );
				// Other exceptions use the general key, with the exception message as the insert.
				searchResultsMediator.addError( "error.exception.general", e.getMessage() );
			}
		}
		writeJSONMediator(request, response);

		Logger.logExit( this, methodName, request );
	}

	/**
	 * Validates the http request.
	 * 
	 * Callback for subclasses to perform requets specific error checking and return
	 * errors by setting the request to have errors.
	 * 
	 * @param request The servlet request we are processing 
	 * @param response The servlet response we are processing
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		final String methodName = "validateRequest";
		Logger.logEntry( this, methodName, request );
		getResources(request);
		BaseMediator baseMediator = getMediator(request);

		// A blank or whitespace-only repositoryId counts as missing.
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug( this, methodName, request , "Request Parameter: server = " + serverName );
		if (serverName == null || serverName.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors( request, true );
		}
		
		Logger.logExit( this, methodName, request );
		return !getRequestHasErrors(request);
	}

	/**
	 * This function creates a CMISSearchResultsMediator object for the request
	 * 
	 * This function is passed an HttpServletRequest object maintaining 
	 * the state for the response we are constructing.
	 * 
	 * @param request The servlet request we are processing
	 * @return The newly created CMISSearchResultsMediator object
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		CMISSearchResultsMediator mediator = 
			new CMISSearchResultsMediator(request, getResources(request),  request.getLocale());
		request.setAttribute( "mediator", mediator );
		return mediator;
	}

	/**
	 * Logs "FFDC" info for this action at the beginning of each exception handler.
	 * 
	 * Log request parameters for diagnostics (FFDC).
	 * 
	 * @param request The servlet request we are processing
	 * @param response The servlet response we are producing
	 * @param param Catch all parameter (can be null)
	 * @param methodName Parent method name
	 */
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo( this, methodName, request, "serverName = " + serverName );
		
		String entityName = request.getParameter("template_name");
		Logger.logInfo( this, methodName, request, "entityName = " + entityName );
		
		String[] itemPIDs = request.getParameterValues("docid");
		if (itemPIDs == null) itemPIDs = new String[0];
		Logger.logDebug( this, methodName, request, "itemPIDs sent (count=" + itemPIDs.length + ")" );
		String pidList = "";
		for (int iPIDCounter = 0; iPIDCounter < itemPIDs.length; iPIDCounter++)
		{
			pidList += itemPIDs[iPIDCounter] + "\n";
		}
		Logger.logDebug( this, methodName, request, pidList );

		String[] folderPIDs = request.getParameterValues("folderDocid");
		// folderDocid may be absent here. Each id is logged on its own line.
		if (folderPIDs != null)
		{
			Logger.logDebug( this, methodName, request, "folderPIDs sent (count=" + folderPIDs.length + ")" );
			pidList = "";
			for (int iPIDCounter = 0; iPIDCounter < folderPIDs.length; iPIDCounter++)
			{
				pidList += folderPIDs[iPIDCounter] + "\n";
			}
			Logger.logDebug( this, methodName, request, pidList );
		}
	}
}
