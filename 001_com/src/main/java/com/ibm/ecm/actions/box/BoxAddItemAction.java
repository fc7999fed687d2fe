/*
 * Adds one item to a Box folder: an uploaded document, a web link, a copy of a document from
 * another configured repository, or a new folder. The new item is returned through a
 * search-results mediator. readJSONRequest turns the request into a one-element JSON array and
 * stores it as the "json_post" request attribute. executeAction reads that array back through
 * getJSONRequest to get the item name from its criteria. executeAction then picks the parent
 * folder, creates the item, fetches its info again through BoxUtil and places it in the mediator,
 * mapping Box API errors to message keys. Once its try block is entered, the finally block cleans
 * up the form, writes the mediator and stops the usage counter.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.DocumentInfo;
import com.ibm.ecm.util.RepositoryDocumentCopyUtil;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxDocId;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import com.ibm.ecm.jaxrs.upload.FormFile;

public class BoxAddItemAction extends BoxBaseAction {

	/**
	 * For folders the request body is already a JSON array and is parsed as it is. For every other
	 * type, a single object is built from the "criterias" parameter and the optional "acl"
	 * parameter. Either way, executeAction can read the item at index 0.
	 */
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		// Read inputstream as json array
		String contentType = request.getParameter("parm_content_source_type");
		// The check ignores case, and a missing parameter goes to the else branch.
		if(contentType != null && contentType.equalsIgnoreCase("Folder")){
			// URL-encoded.  Read parm as string -- this will be jsonFormData
			String strJsonFormData = readJSON(request);			
			// Form data is a JSON ARRAY
			JSONArray jsonArray = JSONArray.parse(strJsonFormData);
			request.setAttribute("json_post", jsonArray);
		} else{
			// Form data is a JSON ARRAY
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonItem = new JSONObject();
			// The array holds exactly this one object, which executeAction reads as element 0.
			jsonArray.add(jsonItem);				
			// jsonFormData has a name/value pair with name of criterias, and the value is a JSON Array
			String criterias = request.getParameter("criterias");
			JSONArray criteriasJsonArray = JSONArray.parse(criterias);
			// add criterias to the jsonItem
			jsonItem.put("criterias", criteriasJsonArray);			
			String permissionJSON = request.getParameter("acl");
			// acl is optional, and when it is absent the object carries only the criterias.
			if(permissionJSON != null) {
				JSONArray permissionJSONArray = JSONArray.parse(permissionJSON);
				jsonItem.put("acl", permissionJSONArray);			
			}			
			request.setAttribute("json_post", jsonArray);
		}

	}

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
        /* (PCH) start - Log add action event */
        String repositoryId = request.getParameter("repositoryId");
        String contentType = request.getParameter("parm_content_source_type");
        String pchAction = null;
        // Document, Item, ExternalURL and RepositoryDocument count as a document add, and Folder
        // as a folder add. Any other type leaves pchAction null, and the counter is still created
        // with that null.
        if (contentType.equalsIgnoreCase("Document")
            || contentType.equalsIgnoreCase("Item")
            || contentType.equalsIgnoreCase("ExternalURL")
            || contentType.equalsIgnoreCase("RepositoryDocument")) {
          pchAction = PCHCounters.ADD_DOCUMENT;
        } else if (contentType.equalsIgnoreCase("Folder")) {
          pchAction = PCHCounters.ADD_FOLDER;
        }
        MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, pchAction);
        counter.start();
        /* (PCH) end - Log add action event */
		
		BoxSearchResultsMediator searchResultsMediator = (BoxSearchResultsMediator) getMediator(request);
		//
		//if add document, then if upload file is not null, need to set response as html.
		//if add item, need to set response as JSON.
		searchResultsMediator.setResponseAsHtml(((FileUploadActionForm)getActionForm()).getUploadFile() != null);
		// itemName and linkUrl are declared outside the try so the catch blocks can put them into
		// the "already exists" and "invalid URL" messages.
		String itemName = null;
		String linkUrl = null;
		try
		{
			/*
			 * itemPID - the PID of the item to be copied into the target repository. 
			 */
			String sourceDocumentId = request.getParameter("contentSourceDocId");		
			Logger.logDebug(this, methodName, request,"itemPID : " +sourceDocumentId);

			//contentSourceRepositoryId is required if the add action is adding an item copied or imported from a content source. 			
			String sourceRepositoryId = request.getParameter("contentSourceRepositoryId");
			Logger.logDebug(this, methodName, request,"sourceRepositoryId = " +sourceRepositoryId);
			
			String sourceRepositoryType = null;
			// The source repository type is looked up only when a source id is given, and only the
			// RepositoryDocument copy uses it.
			if(sourceRepositoryId != null && sourceRepositoryId.length() > 0) {
				/*
				 * content source repository id is given, get the connector type
				 */
				RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, sourceRepositoryId);
				sourceRepositoryType = sourceRepositoryConfig.getType();
				Logger.logDebug(this, methodName, request,"sourceRepositoryType = " +sourceRepositoryType);
			}
			
			//Get the box connection 
			BoxConnection connection = getConnection(request);	
			
			String folderDocID = request.getParameter("docid");

			Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);	
			Logger.logDebug(this, methodName, request, "Request Parameter: contentType = "+ contentType);		
			Logger.logDebug(this, methodName, request, "Request Parameter: parent folderDocID = " + folderDocID);
					
			searchResultsMediator.setServerName(repositoryId);
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);		
			
			String boxFolderId = null;
			if ((folderDocID != null) && (!folderDocID.isEmpty())) 
			{
				// BoxDocId pulls the Box id out of the docid parameter before the folder is
				// resolved.
				BoxDocId folderId = new BoxDocId(folderDocID);
				boxFolderId = folderId.getBoxId();
			}
			
			//Get the folder object
			BoxFolder parentFolder = null;
			// A missing, empty or "0" folder id all fall through to getRootFolder, so the item is
			// then created at the root of the account.
			if ((boxFolderId != null) && 
					(!boxFolderId.isEmpty()) && 
					(!boxFolderId.equals("0"))) {					
				parentFolder = new BoxFolder(connection.getConnection(), boxFolderId);
			}
			else {
				parentFolder = BoxFolder.getRootFolder(connection.getConnection());							
			}				
	
			JSONArray jsonArray = (JSONArray) getJSONRequest(request);
			// Index 0 always exists because readJSONRequest builds a single-item array for
			// non-folder types.
			JSONObject jsonObj = (JSONObject) jsonArray.get(0);
			JSONArray criteriasJsonArray = (JSONArray) jsonObj.get("criterias");		
			Logger.logDebug(this, methodName, request, "criteriasJsonArray = "+criteriasJsonArray);
				
			if(contentType.equalsIgnoreCase("Document") || contentType.equalsIgnoreCase("ExternalURL")
				|| contentType.equalsIgnoreCase("RepositoryDocument"))
			{
				// This is an empty string when the criteria hold no "name" entry.
				itemName = getNameFromCriteria(criteriasJsonArray);
				ArrayList<BoxItem.Info> list = new ArrayList<BoxItem.Info>();
				if(contentType.equalsIgnoreCase("ExternalURL"))
				{
					// parm_part_filename is the url input by user
					linkUrl = request.getParameter("parm_part_filename");
					Logger.logDebug(this, methodName, request, "linkUr = "+linkUrl);
					linkUrl = linkUrl != null ? linkUrl.trim(): null;
					if(linkUrl != null && !linkUrl.toLowerCase().startsWith("http://") && 
							!linkUrl.toLowerCase().startsWith("https://") && 
								!linkUrl.toLowerCase().startsWith("ftp://")){
						// default to "http://" when no known scheme is given
						linkUrl = new StringBuffer("http://").append(linkUrl).toString();
						Logger.logDebug(this, methodName, request, "updated the URL to  = "+linkUrl);
					}
					BoxWebLink.Info webLinkInfo = parentFolder.createWebLink(itemName, new java.net.URL(linkUrl));
					// The info returned by createWebLink is replaced by a fresh fetch through
					// BoxUtil with the repository config, so the mediator gets the fields that
					// helper loads.
					BoxWebLink webLink = new BoxWebLink(connection.getConnection(), webLinkInfo.getID());
					webLinkInfo = BoxUtil.getWebLinkInfo(repositoryConfig, connection.getConnection(), webLink);
					list.add(webLinkInfo);	
				}	
				else if(contentType.equalsIgnoreCase("RepositoryDocument")){
				
					InputStream is = null;
				    try
					{
				    	try{
					    	// GET DOCUMENT
					    	DocumentInfo docInfo = RepositoryDocumentCopyUtil.getDocument(request, sourceRepositoryType, sourceRepositoryId, sourceDocumentId);
					    	is = docInfo.getInputStream();	
					    	docInfo.setDocumentName(itemName);
				            //Check to see if the document exists
							String documentName = BoxUtil.checkDocumentName(request, connection, docInfo, parentFolder);
							
							// The upload uses the name returned by checkDocumentName, not itemName
							// itself.
							BoxFile.Info fileInfo = parentFolder.uploadFile(is, documentName);
							BoxFile newFile = new BoxFile(connection.getConnection(), fileInfo.getID());
							fileInfo = BoxUtil.getFileInfo(repositoryConfig, connection.getConnection(), newFile);
							list.add(fileInfo);
						}catch(Exception addtoFolderException)
						{
							throw addtoFolderException;
						}finally{
							if (is != null){
								is.close();
							}				
						}
					}
					catch (Exception e)
					{
						Logger.logError(this, methodName, request, e);
						throw e;					
					}finally{
						if (is != null){
					    	is.close();
						}
					}	
				}
				else{
					InputStream is = null;
					try {
						// When the form's upload file is null, getFormFile falls back to the first
						// non-null file element of the multipart request.
						FormFile formFile = getFormFile((FileUploadActionForm) getActionForm());
						is = formFile.getInputStream();
						BoxFile.Info fileInfo = parentFolder.uploadFile(is, itemName);
						is.close();
						BoxFile newFile = new BoxFile(connection.getConnection(), fileInfo.getID());
						fileInfo = BoxUtil.getFileInfo(repositoryConfig, connection.getConnection(), newFile);
						list.add(fileInfo);
					} catch(Exception e) {
						throw e;
					} finally {
						if (is != null){
							is.close();
						}				
					}
				}
				//Add the file details to the mediator
				searchResultsMediator.setItems(list);
				// The list always holds the single new item, and its info comes from BoxUtil
				// rather than from the upload response.
				searchResultsMediator.addMessage("addDocument.success");	
							
			}			 
			else if(contentType.equalsIgnoreCase("Folder")) {
				Logger.logDebug(this, methodName, request, "create folder");

				itemName = getNameFromCriteria(criteriasJsonArray);
				// itemName may be an empty string here if no name criterion was sent, and it is
				// passed to Box unchanged.
				BoxFolder.Info childFolderInfo = parentFolder.createFolder(itemName);
	
				ArrayList<BoxItem.Info> list = new ArrayList<BoxItem.Info>();

				// Retrieve the folder and set other metadata properties
				BoxFolder newFolder = new BoxFolder(connection.getConnection(), childFolderInfo.getID());

				BoxFolder.Info newFolderInfo = BoxUtil.getFolderInfo(repositoryConfig, connection.getConnection(), newFolder);
				list.add(newFolderInfo);
					
				//Add the folder details to the mediator
				searchResultsMediator.setItems(list);
				searchResultsMediator.addMessage("addFolder.success");
			}
		}
		catch (BoxAPIException be)
		{
			// When isConnectionLost reports a lost connection, none of the messages below are
			// added.
			if(!BoxUtil.isConnectionLost(be, searchResultsMediator))
			{
				if (be instanceof BoxAPIException){
					// getErrorJSON logs the raw Box response; its return value is not used here.
					getErrorJSON(request, methodName, be);
				}
				// A 409 conflict is reported as an existing item under itemName, for files, links
				// and folders alike.
				if (be.getResponseCode() == 409)
				{
					searchResultsMediator.addError("error.documentAlreadyExists", itemName);
				}
				else if(be.getResponseCode() == 400){
					// For a 400 response, only the first entry of context_info.errors is examined.
					// A message is added only when that entry names "url" with reason
					// "invalid_parameter"; other 400 errors add nothing here.
					String responseText = be.getResponse();
					if (responseText != null){
						JSONObject responseObj = JSONObject.parse(responseText);
						JSONObject contextInfo = (JSONObject) responseObj.get("context_info");
						if(contextInfo != null){
							JSONArray errors = (JSONArray) contextInfo.get("errors");
							if(errors.size() > 0){
								JSONObject error = (JSONObject) errors.get(0);
								String name = (String)error.get("name");
								String reason = (String)error.get("reason");
								
								if("url".equals(name) && "invalid_parameter".equals(reason)) {
									searchResultsMediator.addError("error.InvalidURL", linkUrl);
								}
								
							}
						}
					}
				} else {
					// The generic failure key is added only when no more specific error has
					// already been recorded.
					if(searchResultsMediator.getErrors() == null || searchResultsMediator.getErrors().isEmpty()) {
						searchResultsMediator.addError("additem.error.failed");
					}
				}
			}
		}
		catch(Exception e)
		{
			// logFDC writes the request parameters at info level before the exception itself is
			// logged.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			if(searchResultsMediator.getErrors() == null || searchResultsMediator.getErrors().isEmpty()) {
				searchResultsMediator.addError("additem.error.failed");
			}
		}finally
		{
			//Clean up form resources after upload
			cleanupForm(getActionForm());
			// The mediator is written in every case, so the client gets the new items or the error
			// messages in the format chosen before the try.
			writeJSONMediator(request, response);
			if(counter != null) {
				counter.stop();
			}
			Logger.logExit(this, methodName, request);			
		}
	}
	
	/**
	 * All checks run before the method returns, so several errors can be reported together. The
	 * result is false if any error flag was set on the request.
	 */
	@Override
	protected  boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request); 
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);	
		
		// validateParam rejects null, text that is blank after trimming, and the literal text
		// "null".
		if (!validateParam(repositoryId))
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		//Check if the file upload size exceeds the Maximum file size setting
		Boolean maxFileSizeExceeded = (Boolean) request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
		if (maxFileSizeExceeded != null && maxFileSizeExceeded)
		{
			baseMediator.addError("import.filesize.exceed.maxlength");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Create a BoxSearchResultsMediator using the current connection
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// The mediator is given the repositoryId connection and is also stored as the "mediator"
		// request attribute.
		BoxConnection connection = getConnection(request);
		BoxSearchResultsMediator baseMediator = new BoxSearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		// Only request parameters are logged; none of them is checked here, so null values are
		// logged as "null".
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = "+repositoryId);
		
		String entityName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "entityName = "+entityName);
        
        String contentType = request.getParameter("parm_content_source_type");
        Logger.logInfo(this, methodName, request, "contentType = "+contentType);		
	}

	/**
	 * Returns the value of the "name" criterion.
	 * 
	 * @param criteria
	 * @return the item name, or an empty string if there is none
	 */
	private String getNameFromCriteria(JSONArray criteria)
	{
		// Iterate criteria for item's name
		Iterator<JSONObject> it_criteria = criteria.iterator();
		// Criteria are checked in order, and the first one whose name matches "name" ignoring case
		// wins. For example, [{name:"title",value:"A"},{name:"Name",value:"Q3"}] returns "Q3".
		while(it_criteria.hasNext())
		{
			JSONObject criterion = it_criteria.next();
			String criteriaName = criterion.get("name").toString();
			Object criteriaValue = criterion.get("value");
			if(criteriaName.equalsIgnoreCase("name"))
			{
				return criteriaValue.toString();
			}
		}
		//No name criterion found
		return "";
	}
	
	@Override
	public FormFile getFormFile(ActionForm form) 
	{
		// The upload file bound to the form takes priority over the raw multipart elements.
		FormFile formFile = ((FileUploadActionForm)form).getUploadFile();
		if(formFile == null)
		{
			// The file elements come from a map, so "first" follows that map's iteration order,
			// and the loop stops at the first non-null entry.
			Map<?, ?> fileElements = form.getMultipartRequestHandler().getFileElements();       
			Iterator<?> it = fileElements.values().iterator();
			while(it.hasNext())
			{
				formFile = (FormFile) it.next();
				if(formFile != null)
				{
					break;
				}
			}
		}
		// This is null when the form has no upload file and no non-null file element.
		return formFile;
	}	 
}
