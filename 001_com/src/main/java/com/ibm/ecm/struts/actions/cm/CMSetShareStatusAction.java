/*
 * Records or removes the Box sharing status of a Content Manager document. executeAction reads the
 * desktop, repository, document, update type, Box file id and share mode parameters. It takes the
 * OAuth client id of the desktop's share repository and the task manager proxy credentials of the
 * source repository from the desktop configuration. The update runs over a separate connection
 * opened with those proxy credentials, which is destroyed when the update finishes. A "delete"
 * update removes the status; any other type sets it and returns a synthesized share record. Errors
 * are reported through the mediator, and the JSON response is always written.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMShareStatusMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMSetShareStatusAction extends CMBaseAction {

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		CMShareStatusMediator shareStatusMediator = (CMShareStatusMediator) getMediator(request);


		try {
		    
			String desktopId = request.getParameter("desktop");
			Logger.logDebug(this, methodName, request, "Request Parameter: desktopId = " + desktopId);
			
			String repositoryId = request.getParameter("repositoryId");
			Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
			
			String docId = request.getParameter("docid");
			Logger.logDebug(this, methodName, request, "docId = " + docId);
			
			String updateType = request.getParameter("shareStatusUpdateType");
			Logger.logDebug(this, methodName, request, "updateType = " + updateType);
			
			String boxFileId = request.getParameter("value");
			Logger.logDebug(this, methodName, request, "boxFileId = " + boxFileId);
			
	        // get the client_id of Box
			
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
			String shareMode = request.getParameter("shareMode");
			Logger.logDebug(this, methodName, request, "shareMode = " + shareMode);
			
			JSONObject shareRecord = null;
			
			CMConnection userConnection = getConnection(request);
	       
	        // The user's own connection only supplies the user id, which is recorded as the
	        // sharing user.
	        String userId = userConnection.getUserId();
	        String shareRepositoryId = desktopConfig.getShareRepositoryId();
	        RepositoryConfig shareRepositoryConfig = desktopConfig.getRepository(shareRepositoryId);
	        String shareClientId = shareRepositoryConfig.getOAuthClientId();
	        
	        RepositoryConfig origRepositoryConfig = desktopConfig.getRepository(repositoryId);
	        String serverId = origRepositoryConfig.getServerName();
	        String tmUserId = origRepositoryConfig.getTaskManagerProxyUserId();
	        String tmPassword = origRepositoryConfig.getTaskManagerProxyPwd();
	        
	        CMConnection tmConnection = CMConnection.login(serverId, tmUserId, tmPassword, null);
	        // The try ensures the proxy connection is destroyed even when the update fails; a
	        // failure in destroy is only logged.
	        try {
	        JSONObject shareObject = new JSONObject();
	        
			// The comparison is case-sensitive, so only exactly "delete" removes the status; a
			// value such as "Delete" takes the set branch.
			if (updateType.equals("delete")){
				DKDatastoreICM dataStore = tmConnection.getDatastore();
			    CMUtil.deleteSharingStatus(docId, dataStore, request, shareClientId);
			} else{
	          shareObject = CMUtil.setSharingStatus(docId, tmConnection, request, shareClientId, boxFileId, userId, shareStatusMediator, shareMode, true);
	          Logger.logDebug(this, methodName, request, "shareObject after calling CMUtil.setSharingStatus = " + shareObject.toString());
	          shareRecord = getShareRecord(shareClientId, userId, docId, boxFileId);
	          Logger.logDebug(this, methodName, request, "shareRecord after update = " + shareRecord.toString());
			}
	  		// After a delete, shareRecord is still null and shareObject is empty, so the mediator
	  		// gets a null record and no checkedOutBy.
	  		shareStatusMediator.setShareRecord(shareRecord);
	  		
	  		// checkedOutBy is copied only when setSharingStatus returned it, and the cast requires
	  		// its value to be a String.
	  		if(shareObject.containsKey("checkedOutBy")){
	  			shareStatusMediator.setCheckedOutBy((String)shareObject.get("checkedOutBy"));
	  		}
	        } finally {
	        	try {
	        		tmConnection.destroy();
	        	} catch (Exception ex) {
	        		Logger.logError(this, methodName, request, ex);
	        	}
	        }
		} catch(Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			shareStatusMediator.addError("error.exception.general", e.getMessage());
		}

		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	//This method returns JSon object that is used to simulate a Share status record
	private JSONObject getShareRecord(String boxClientId, String sharingUser, String docId, String boxFileId){
		// The synthesized record is marked as neither deletable nor editable.
		JSONObject shareRecord = new JSONObject(); 
		shareRecord.put( "deletable", new Boolean(false ) );
		shareRecord.put( "editable", new Boolean(false) );
		shareRecord.put( "type", "boxcollaboration" );
		JSONObject attributes = new JSONObject();
		shareRecord.put( "attributes", attributes );
		// Each attribute is a two-element array holding the value and then its type name, for
		// example boxClientId = [clientId, "xs:string"].
		JSONArray boxClientIdArray = new JSONArray();
		attributes.put("boxClientId", boxClientIdArray);
		boxClientIdArray.add(boxClientId);
		boxClientIdArray.add("xs:string");
		JSONArray boxFileIdJson = new JSONArray();
		attributes.put("boxFileId", boxFileIdJson);
		boxFileIdJson.add(boxFileId);
		boxFileIdJson.add("xs:string");
		JSONArray collaborationType = new JSONArray();
		attributes.put("collaborationType", collaborationType);
		collaborationType.add( "share" );
		collaborationType.add("xs:string");
		JSONArray dateAdded = new JSONArray();
		attributes.put("dateAdded", dateAdded);
		// The record carries no date, so dateAdded holds null with a timestamp type.
		dateAdded.add(null);
		dateAdded.add("xs:timestamp");
		JSONArray itemId = new JSONArray();
		attributes.put("itemId", itemId);
		itemId.add(docId);
		itemId.add("xs:string");
		JSONArray originator = new JSONArray();
		attributes.put("originator", originator);
		originator.add(sharingUser);
		originator.add("xs:string");
		return shareRecord;
	}
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		BaseMediator baseMediator = getMediator(request);
		
		String desktopId = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "Request Parameter: desktopId = " + desktopId);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		
		String docId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "docId = " + docId);
		
		String updateType = request.getParameter("shareStatusUpdateType");
		Logger.logDebug(this, methodName, request, "updateType = " + updateType);
		
		// Values that are blank after trimming count as missing, so "  " is rejected. The Box file
		// id and share mode are not checked here.
		if (desktopId == null || desktopId.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "desktop");
			setRequestHasErrors(request, true);
		}
		
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		if (docId == null || docId.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		
		if (updateType == null || updateType.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "shareStatusUpdateType");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		CMShareStatusMediator shareStatusMediator = new CMShareStatusMediator(request, getResources(request), request.getLocale());
		// The mediator is stored as the request attribute "mediator" as well as returned.
		request.setAttribute("mediator", shareStatusMediator);

		return shareStatusMediator;

	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) 
	{
		String desktopId = request.getParameter("desktop");
		// Desktop and repository ids are logged at info level, while the document id and update
		// type are logged only at debug level.
		Logger.logInfo(this, methodName, request, "Request Parameter: desktopId = " + desktopId);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
		
		String docId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "docId = " + docId);
		
		String statusType = request.getParameter("shareStatusUpdateType");
		Logger.logDebug(this, methodName, request, "statusType = " + statusType);
	}
}
