package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISSearchTemplate;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumBaseObjectTypeIds;

/**
 * Saves a posted search template as a document whose content is the full JSON body. Its name is
 * the template name plus "_cmisSearchTemplate", so "Invoices" becomes
 * "Invoices_cmisSearchTemplate".
 */
public class CMISAddSearchTemplateAction extends CMISBaseAction {

	public void executeAction(HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry( this, methodName, request );
		CMISSearchResultsMediator mediator = (CMISSearchResultsMediator)getMediator(request);

		String serverName;
		String workspaceName;
		synchronized(cmisSession){
			try{
				serverName = request.getParameter("repositoryId");				
				Logger.logDebug( this, methodName, request , "serverName = " + serverName );

				workspaceName = request.getParameter("workspaceId");				
				Logger.logDebug( this, methodName, request , "workspaceId = " + workspaceName );
				
				getConfigInfo(request);

				//read JSON from the POST body
				String str = readJSON(request);
			
				// The body must be a JSON object. Anything else fails this cast and is reported as
				// "error.exception.general".
				JSONObject json = (JSONObject)JSON.parse(str);	
				CMISSearchTemplate searchTemplate = new CMISSearchTemplate();
				searchTemplate.fromJSON(json);
				String name = (String)json.get("name");
				Logger.logDebug( this, methodName, request , "name = " + name );
				String description = (String)json.get("description");
				Logger.logDebug( this, methodName, request , "description = " + description );
				String parentFolderId = (String)json.get("parentFolderId");
				Logger.logDebug( this, methodName, request , "parentFolderId = " + parentFolderId );
				
				mediator.setServer(connection);
				
				if(cmisSession != null){
					
				}
				// The base cmis:document type definition is always added, so the client can render
				// the stored template like any document.
				ObjectType typeDef = cmisSession.getTypeDefinition(EnumBaseObjectTypeIds.CMIS_DOCUMENT.value());
			
				Logger.logDebug( this, methodName, request , " typeDefinition.ID = " + typeDef.getId() );					
				
				// add the type definition to the search results
				mediator.addTypeDefinition(typeDef);

				CmisObject newObject = null;
				// The whole request JSON is stored, including name, description and
				// parentFolderId.
				newObject = CreateSearchTemplate(name + "_cmisSearchTemplate", description, parentFolderId, json.serialize(), cmisSession);
				
				if (newObject != null) {
					List<CmisObject> hits = new ArrayList<CmisObject>(1);
					hits.add(newObject);
					mediator.setSearchResults(hits);
				}
			}
			catch( Exception de )
			{
				String msgKey = "error.exception.general";
				// The single message insert is left null.
				Object[] msgInserts = new Object[1];

				// Log PCH counter and FDC data
				logFDC( request, response, null, methodName );
				Logger.logError( this, methodName, request, de );

				Logger.logError( this, methodName, request, de.getMessage() );
				mediator.addError( msgKey, msgInserts );
			}
		}
		
		// Write the response back to the client
		writeJSONMediator(request, response);

		Logger.logExit( this, methodName, request );
	}
	
	/**
	 * Creates a major version in the given folder, or in the root when folderID is null or empty.
	 * The folder is resolved through the cmisSession field, while the content stream comes from
	 * the session argument.
	 */
	private Document CreateSearchTemplate(String fileName, String description, String folderID, String searchTemplatePayload, Session session){
		//Build the contentStream
		Document test = null;
		String mimetype = "application/json; charset=UTF-8";
		byte[] buf = null;
		try{
			// UTF-8 is a charset every Java platform must support, so this catch does not run in
			// practice.
			buf =searchTemplatePayload.getBytes("UTF-8");
		}catch(UnsupportedEncodingException uee){
			
		}
		ByteArrayInputStream input = new ByteArrayInputStream(buf);
		// The stream length is the UTF-8 byte count, not the character count. For example, "é" is
		// one character but two bytes.
		ContentStream contentStream = session.getObjectFactory().createContentStream(fileName, buf.length, mimetype, input);
		
		//Assemble the properties map
		Map<String, Object> properties = new HashMap<String, Object>();
		// The object type is always the base cmis:document, whatever the template content says.
		properties.put("cmis:objectTypeId", EnumBaseObjectTypeIds.CMIS_DOCUMENT.value());
		properties.put("cmis:name", fileName);
		
		//Grab the folder
		Folder parentFolder = null;
		if (folderID != null && folderID.length() > 0) {
			parentFolder = (Folder)cmisSession.getObject(folderID);
		}
		else {
			parentFolder = cmisSession.getRootFolder();
		}
		
		//CREATE THE DOCUMENT
		test = parentFolder.createDocument(properties, contentStream, VersioningState.MAJOR);
		
		return test;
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
		BaseMediator mediator = getMediator(request);

		String repositoryId = request.getParameter("repositoryId");		
		Logger.logDebug( this, methodName, request , "repositoryId = " + repositoryId );
		// Only repositoryId is checked. A malformed body surfaces later as a general error from
		// executeAction.
		if (repositoryId == null || repositoryId.trim().length() < 1)
		{
			mediator.addError("error.parm.null", "repositoryId");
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
		CMISSearchResultsMediator baseMediator = 
			new CMISSearchResultsMediator(request, getResources(request),  request.getLocale());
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
		// Only repositoryId is logged, because the template data lives in the POST body.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo( this, methodName, request, "serverName = " + serverName );
	}
}
