/*
 * Saves a search definition posted as JSON as a new content engine document, then returns that
 * document as a one-hit search result. A "repositories" key in the JSON selects a unified search
 * document and the "IcnSearch" class; without it, a stored search template and the "StoredSearch"
 * class are used. The target folder falls back to workspaceId when parentFolderId is blank. When a
 * workspaceId is given, the saved document is also registered with that teamspace. All of this
 * work runs while holding the P8Connection's monitor, and any exception becomes a mediator error
 * before the mediator is written as JSON. validateRequest requires repositoryId, and
 * createMediator binds a P8SearchResultsMediator to the same connection.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.search.p8.P8SearchTemplateDocument;
import com.ibm.ecm.search.p8.P8SearchTemplateDocumentBase;
import com.ibm.ecm.search.p8.P8UnifiedSearchDocument;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.TeamspaceException;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds a search template to the content engine.
 */
public class P8AddSearchTemplateAction extends P8BaseAction {

	private static final String COPYRIGHT =
    "Licensed Materials - Property of IBM "
	    + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 "
	    + "(program number 5724-J33) "
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 "
		+ "(program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 "
		+ "(program number 5722-RD1) "
	    + "(c) Copyright IBM Corp. 2004, 2006.  "
	    + "All Rights Reserved. "
	    + "US Government Users Restricted Rights "
	    + "Use, duplication or disclosure restricted by "
	    + "GSA ADP Schedule Contract with IBM Corporation";


  protected static final int INTERNAL_BUFFER_SIZE = 4096;  

  public void executeAction(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
      final String methodName = "executeAction";
      Logger.logEntry(this, methodName, request);
  
	  // The cast relies on createMediator having produced a P8SearchResultsMediator.
	  P8SearchResultsMediator mediator = (P8SearchResultsMediator)getMediator(request);
	  P8Connection connection = getConnection(request);
      Connection ceConnection = connection.getCEConnection();
      
      // synchronize on the connection
      synchronized (connection){
	      // Everything up to the teamspace registration holds the lock on this P8Connection
	      // instance, so any other code synchronizing on the same instance waits until the save
	      // completes.
	      try {
	    	  getConfigInfo(request);
	          // get repositoryId (serverName)
	          String serverName = request.getParameter("repositoryId");
	          Logger.logDebug(this, methodName, request, "serverName = " + serverName);
	          // get teamspaceId
	          String workspaceId = request.getParameter("workspaceId");
	          Logger.logDebug(this, methodName, request, "teamspaceId = " + workspaceId);

	          mediator.setServerName(serverName);

  	      // read the JSON request including properties and permissions
	      JSONObject jsonObj = (JSONObject)getJSONRequest(request);
	        // The guard skips building the JSON string when debug logging is off.
	        if (Logger.isDebugLogged()) {
	            Logger.logDebug(this, methodName, request, "jsonObj: "+jsonObj);
	        }
	      // search template type
	      boolean isUnifiedSearch = jsonObj.get("repositories")!= null; 
	      // name
          String name = (String)jsonObj.get("name");
          Logger.logDebug(this, methodName, request, "name = " +name);
          // description
          String description = (String)jsonObj.get("description");
          Logger.logDebug(this, methodName, request, "description = " +description);
          // folder's object identity
          String folderPID = (String)jsonObj.get("parentFolderId");
          Logger.logDebug(this, methodName, request, "parentFolderId = " +folderPID);
          // permissions
	      AccessPermissionList permissions = getPermissionsFromJSON((JSONArray) jsonObj.get("permissions"), ceConnection, request, false);
	      
	      // if parent folder is not specified, assume saving to teamspace
	      if ((folderPID == null || folderPID.length() == 0) && workspaceId != null) {
	      	// Example: parentFolderId "" and workspaceId "ts1" give folderPID "ts1". If both are
	      	// absent, folderPID stays null when passed to saveAs.
	      	folderPID = workspaceId;
	      }
	      
	      // Any non-null "repositories" value, even an empty array, counts as unified search; the
	      // same flag later picks the matching class description.
	      P8SearchTemplateDocumentBase searchDocument = null;
	      if (isUnifiedSearch) {
		      searchDocument =  new P8UnifiedSearchDocument(request, connection, null, null, null);
	      } else {
		      searchDocument =  new P8SearchTemplateDocument(request, connection, null, null, null);
	      }
	      
	      // saveAs gets the name, description, full JSON, folder and permissions; the constructors
	      // above receive nulls for the remaining arguments.
	      Document document = searchDocument.saveAs(name, description, jsonObj, folderPID, permissions);
		  // Reserves the saved document using the object store's default reservation type.
		  document.checkout(ReservationType.OBJECT_STORE_DEFAULT, null , null, null);
		  // REFRESH reloads the document's properties after saving, so the version series and MIME
		  // type read below come from the server.
		  document.save(RefreshMode.REFRESH);
	    	
	      // Get the class description, needed for resultsMediator
	        ObjectStore os = connection.getObjectStore();
	        ClassDescription classDescription =null;
	        if (isUnifiedSearch) {
	        	classDescription = Factory.ClassDescription.fetchInstance(os, "IcnSearch", null);
	        } else {
	        	classDescription = Factory.ClassDescription.fetchInstance(os, "StoredSearch", null);
	        }
	        // The results mediator needs the class description to describe the returned document's
	        // properties.
	        mediator.addClassDescription(classDescription);
	
	        P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
	        // The search result list is sized for the single hit, so the response has the same
	        // shape as a normal search result.
	        ArrayList<Document> hits = new ArrayList<Document>(1);
	        hits.add(document);
	        searchResultsBean.setHits(hits);
	        mediator.setSearchResultsBean(searchResultsBean);
	
	        // if teamspace is specified, add the search template to the teamspace
	        if(workspaceId != null && workspaceId.length()>0) {
	          // Create the team space service
	          P8TeamspaceService workspaceService = new P8TeamspaceService(
	          		ceConnection, 
	          		connection.getDomain(), 
	          		connection.getObjectStore(), 
	          		connection,
	          		request);
	          // This block is skipped for a null or empty workspaceId. For an empty workspaceId
	          // with no parentFolderId, folderPID above becomes the empty string.
	          Logger.logInfo(this, methodName, request, "adding a search to the teamspace: "+name);
	          String id = P8Util.getDocId(document.getObjectReference());
	          // the version series id is added to the teamspace as well
	          	ObjectReference objRef = document.get_VersionSeries().getObjectReference();
	          	// Both the document id and its version series id are passed to the teamspace.
	          	String vsId = objRef.getObjectIdentity();
	          String mimeType = document.get_MimeType();
	          Object autoRun = jsonObj.get("autoRun"); 
	          // parseBoolean ignores case, so "TRUE" or a Boolean true marks the template as
	          // run-automatically through its MIME type; any other value keeps the document's own
	          // MIME type.
	          if (autoRun != null  && Boolean.parseBoolean(autoRun.toString())) {
	          		mimeType = "application/x-searchtemplate.automatic";
	          }
	          workspaceService.addSearchTemplate(workspaceId, id, name, description, vsId, mimeType);
	        }
	      } catch (TeamspaceException we) {
	          logFDC(request, response, null, methodName);
	          Logger.logError(this, methodName, request, we);
	        // Teamspace failures are caught first so they get their own message key instead of the
	        // general one.
	        mediator.addError("addSearchToWorkspace.error.failed", we.getMessage());
	      } catch (Exception e) {
	          logFDC(request, response, null, methodName);
	          Logger.logError(this, methodName, request, e);
	        // Only Exceptions are caught here; Errors leave the method before the JSON write.
	        mediator.addError("error.exception.general", e.getMessage());
	      } 
      }

      // Runs after the lock is released, on success or after either handled error.
      writeJSONMediator(request, response);
	
      Logger.logExit(this, methodName, request);
  }
  
  /**
   * Validates the saveSearchTemplate request.  Checks for the following request parameters:<p>
   * <ul>
   * <li>repositoryId </li>
   * </ul>
   */
  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
      final String methodName = "validateRequest";
      Logger.logEntry(this, methodName, request);

      BaseMediator baseMediator = getMediator(request);

      // check for a valid request parameter of repositoryId
      String serverName = request.getParameter("repositoryId");
      Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + serverName);

      // Whitespace-only values count as missing, e.g. "  " trims to length 0.
      if (serverName == null || serverName.trim().length() < 1) {
          baseMediator.addError("error.parm.null", "repositoryId");
          setRequestHasErrors(request, true);
      }

      Logger.logExit(this, methodName, request);

      // The result is the negated request error flag, so the request is rejected whenever that
      // flag is set.
      return !getRequestHasErrors(request);
  }

  /**
   * Create the mediator object for this P8 action
   * @param request The HttpServletRequest which initialized this action.
   */
  protected BaseMediator createMediator(HttpServletRequest request) {
  	P8Connection connection = getConnection(request);
      // The mediator gets the same connection that executeAction later synchronizes on.
      P8SearchResultsMediator baseMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
      request.setAttribute("mediator", baseMediator);
      return baseMediator;
  }
  /**
   * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#logFDC
   */
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
      // Logs just repositoryId as context for the error logged after it.
      String serverName = request.getParameter("repositoryId");
      Logger.logInfo(this, methodName, request, "serverName = "+serverName);
  }

  public void readJSONRequest(HttpServletRequest request) throws IOException {
	  JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
	  // Parsed JSON is kept in the "json_post" attribute, so the body is read and parsed only
	  // while that attribute is empty. If readJSON returns null, the attribute is set to null and
	  // a later call tries again.
	  if (jsonArtifact == null) {
		  String json = readJSON(request);
		  if (json != null) {
			  jsonArtifact = (JSON.parse(json));
		  }
		  request.setAttribute("json_post", jsonArtifact);
	  }
  }
}
