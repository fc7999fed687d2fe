package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.cmis.CMISCreateObject;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;

/**
 * Supported operation: create a new document, item or folder in a parent folder
 * (the root folder when no parent folder is given).
 * Input parm: content type. Output: Search Results holding the new object.
 */
public class CMISAddItemAction extends CMISBaseAction {
	protected static final int INTERNAL_BUFFER_SIZE = 4096; 

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cmis.CMISBaseAction#readJSONRequest(javax.servlet.http.HttpServletRequest)
	 */
	public void readJSONRequest(HttpServletRequest request) throws IOException
	{
		String strJsonFormData;
		
		// Document and Item requests carry their JSON in the "criterias" form field, while Folder
		// requests post it as the body. Any other or missing content type leaves "json_post"
		// unset.
		String contentType = request.getParameter("parm_content_source_type");
		if (contentType != null && 
			(contentType.equalsIgnoreCase("Document") || contentType.equalsIgnoreCase("Item")))
		{
			String criterias = request.getParameter("criterias");
			JSONArray criteriasJsonArray = JSONArray.parse(criterias);
			request.setAttribute("json_post",  criteriasJsonArray);
		}
		else if (contentType != null && contentType.equalsIgnoreCase("Folder"))
		{
			strJsonFormData = readJSON(request);
			JSONArray jsonArray = JSONArray.parse(strJsonFormData);// read the JSON in the POST body
			request.setAttribute("json_post",  jsonArray);
		}
	}
	
	/**
	 * Executes the action
	 * 
	 * @param request The servlet request we are processing 
	 * @param response The servlet response we are processing
	 * @throws Exception error
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry( this, methodName, request );
		
		// local parameters (passed on request)
		String serverName = request.getParameter("repositoryId");
		String contentType = request.getParameter("parm_content_source_type");
		String pchAction = null;
		// Only Document, Item and Folder are handled. Any other type leaves pchAction null and
		// creates no object below.
		if (contentType.equalsIgnoreCase("Document") || contentType.equalsIgnoreCase("Item")) {
			pchAction = PCHCounters.ADD_DOCUMENT;
		}
		else if (contentType.equalsIgnoreCase("Folder")) {
			pchAction = PCHCounters.ADD_FOLDER;
		}
		// start monitor
		MonitoringCounter counter = new PchUserMonitoringCounter( serverName, pchAction );
		counter.start();
		
		CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator)getMediator(request);
		//-----------------------------------
		// Return an HTML-wrapped response when a file is uploaded.
		searchResultsMediator.setResponseAsHtml(((FileUploadActionForm)getActionForm()).getUploadFile() != null);
		//-----------------------------------

		// respect multi-thread scenario
		synchronized (cmisSession) {
			String typeId = null;
			String securityPolicyId = null;
	
			try {
				
				getConfigInfo(request);
				
				// local parameters (passed on request, or retrieved by previous processing)
				typeId = request.getParameter("template_name");
				// The type definition is looked up by the mapped id, not by the raw template_name
				// value.
				typeId = CMISUtil.mapBaseType(typeId);
				String folderPID = request.getParameter("docid");
				// Dump request parameters to log (debug)
				Logger.logDebug( this, methodName, request, "Request Parameter: serverName = " 		+ serverName );
				Logger.logDebug( this, methodName, request, "Request Parameter: className = " 		+ typeId );
				Logger.logDebug( this, methodName, request, "Request Parameter: contentType = " 	+ contentType );
				Logger.logDebug( this, methodName, request, "Request Parameter: parent folderID = " 	+ folderPID );
				Logger.logDebug( this, methodName, request, "Request Parameter: securityPolicy = " 	+ securityPolicyId );
				
				searchResultsMediator.setServer(connection);
				searchResultsMediator.setServerName(serverName);
				
					
				//
				// populate search results from API results
				//
				ObjectType typeDef = cmisSession.getTypeDefinition(typeId);
				Logger.logDebug( this, methodName, request , " typeDefinition.ID = " + typeDef.getId() );
						
				// add the type definition to the search results
				searchResultsMediator.addTypeDefinition(typeDef);
				
				//-----------------------------------
				//Grab the folder
				Folder parentFolder = null;
				// A missing or empty docid files the new object in the repository root. A docid
				// that names a non-folder fails the cast and ends as "additem.error.failed".
				if (folderPID != null && folderPID.length() > 0) {
					parentFolder = (Folder)cmisSession.getObject(folderPID);
					Logger.logDebug(this, methodName, request, "parent folder was retrieved with the id = " + parentFolder);
				}
				else {
					parentFolder = cmisSession.getRootFolder();
					Logger.logDebug(this, methodName, request, "root folder is used for parent");
				}

				CmisObject newObject = null;
				if (contentType.equalsIgnoreCase("Document") || contentType.equalsIgnoreCase("Item")) {
					String criterias = request.getParameter("criterias");
					String permissions = request.getParameter("acl");
					// dump parameters
					Logger.logDebug( this, methodName, request, "criterias = " + criterias );
					Logger.logDebug( this, methodName, request, "permissions = " + permissions );
					// Document and Item re-parse the "criterias" parameter here instead of reading
					// the "json_post" attribute.
					JSONArray criteriasJsonArray = JSONArray.parse(criterias);
					
					boolean asMinorVersion = getBooleanRequestParameter(request, "asMinorVersion", false);
					//-----------------------------------
					//CREATE THE DOCUMENT
					newObject = CMISCreateObject.createDocument(request, getUtils(request), parentFolder,
							cmisSession, criteriasJsonArray, getActionForm(), typeDef, asMinorVersion);
				}
				else if (contentType.equalsIgnoreCase("Folder")) {
					Logger.logDebug(this, methodName, request, "create folder");
					JSONArray jsonArray = (JSONArray)getJSONRequest(request);
					// Only the first element of the posted array is used, and its "criterias"
					// member must be a JSON array.
					JSONObject jsonObj = (JSONObject)jsonArray.get(0);
					JSONArray criteriasJsonArray = (JSONArray)jsonObj.get("criterias");
					newObject = CMISCreateObject.createFolder(request, parentFolder, 
							cmisSession, criteriasJsonArray, typeDef);
				}

				// When no object was created, no hits are set and the response carries only the
				// type definition.
				if (newObject != null) {
					List<CmisObject> hits = new ArrayList<CmisObject>(1);
					hits.add(newObject);
					searchResultsMediator.setSearchResults(hits);
					CMISUtil.printProperties("after create", newObject);
				}

			}
			catch( Exception e )
			{
				// Log PCH counter and FDC data
				logFDC( request, response, null, methodName );
				Logger.logError( this, methodName, request, e );
				// Update mediator with failure information
				if ((searchResultsMediator.getErrors() == null || searchResultsMediator.getErrors().isEmpty()) ) 
				{
					searchResultsMediator.addError("additem.error.failed");
				}
			}
			finally
			{
				// Free the Struts ActionForm data
				cleanupForm(getActionForm());
			}
		}

		// Write the response back to the client
		writeJSONMediator(request, response);
		// stop counter
		counter.stop();
		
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
		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug( this, methodName, request , "Request Parameter: repositoryId = " + serverName );
		// A blank or whitespace-only repositoryId counts as missing.
		if (serverName == null || serverName.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors( request, true );
		}
		
		// Check if the max file length has been reached
		Boolean maxFileSizeExceeded = (Boolean)request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");

		if( maxFileSizeExceeded != null )
		{
			if(maxFileSizeExceeded.booleanValue())
			{
				baseMediator.addError("import.filesize.exceed.maxlength");
				setRequestHasErrors( request, true );
			}
		}
		
		Logger.logExit( this, methodName, request );
		// This returns false for errors flagged earlier on the request as well, not only for the
		// ones found here.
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
		CMISSearchResultsMediator baseMediator = 
			new CMISSearchResultsMediator(request, getResources(request),  request.getLocale());
		// The mediator is stored under "mediator" so later lookups on this request find the same
		// instance.
		request.setAttribute( "mediator", baseMediator );
		return baseMediator;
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
		String contentType = request.getParameter("parm_content_source_type");		
		Logger.logInfo( this, methodName, request, "contentType = " + contentType );
	}
}
