/*
 * Checks a new version into a Box file. readJSONRequest wraps the "criterias" and optional "acl"
 * parameters into a one-element JSON array on the request, validateRequest checks the repository
 * and document IDs and the upload size, and executeAction does the work. executeAction locks the
 * file unless it is already locked, uploads the content from the form file or the raw request
 * body, updates the name and description when the user may rename, and unlocks unless asked to
 * keep the file checked out. A lock this action took is tracked in a local variable so a failure
 * releases it. Results and errors go through a BoxSearchResultsMediator written as JSON, and a
 * monitoring counter brackets the operation.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.upload.FormFile;

/**
 * Checks in a new version of a Box file from the uploaded content and, if the
 * user may rename the file, updates its name and description from the
 * "criterias" request parameter. Responds with the new file metadata.
 */
public class BoxCheckInAction extends BoxBaseAction {
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Example DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corporation";

    protected static final int INTERNAL_BUFFER_SIZE = 4096;

    
    /**
     * Builds the JSON request from the "criterias" and "acl" request parameters.
     * 
     * @param request
     *            The HTTP request we are processing.
     */
    @Override
    @SuppressWarnings("unchecked")
	public void readJSONRequest(HttpServletRequest request) throws IOException {
        // Produces [ { "criterias": [...], "acl": [...] } ]; the "acl" key is added only when that
        // parameter is sent.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonItem = new JSONObject();
        jsonArray.add(jsonItem);	
        String criterias = request.getParameter("criterias");	//metadata criterias from request
        JSONArray criteriasJsonArray = (JSONArray)JSONArray.parse(criterias);
        jsonItem.put("criterias", criteriasJsonArray);
        
        String permissionJSON = request.getParameter("acl");
        if(permissionJSON != null) {
        	JSONArray permissionJSONArray = (JSONArray)JSONArray.parse(permissionJSON);
        	jsonItem.put("acl", permissionJSONArray);
        }
        
        // Store the JSON for later use
        request.setAttribute("json_post", jsonArray);		
	}
    
    @Override
    public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
    	String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		           
	    // The repository ID names the server for the per-user CHECKIN_DOCUMENT counter, which is
	    // stopped on both the early-return path and the normal exit.
	    String serverName = request.getParameter("repositoryId");
	    MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.CHECKIN_DOCUMENT);
	    counter.start();

	    RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		BoxSearchResultsMediator searchResultsMediator = (BoxSearchResultsMediator)getMediator(request);
		BoxConnection connection = getConnection(request);
		// Inform the mediator if it is sending a response in html.
		searchResultsMediator.setResponseAsHtml(((FileUploadActionForm)getActionForm()).getUploadFile() != null);
        // Declared outside the try so the catch can release this action's lock and the finally can
        // close the upload stream.
        InputStream is = null;
        String lockedFileId = null;
		try {
	    	String itemId = request.getParameter("docid"); //boxId
	    	// Defaults to false, so the file is unlocked after the check-in unless the client asks
	    	// to keep it checked out.
	    	boolean keepCheckedOut = getBooleanRequestParameter(request, "parm_keep_checked_out", false);
	    	JSONArray jsonArray = (JSONArray)getJSONRequest(request);
	        // Only the first entry of the JSON request is read, matching the one-element array
	        // readJSONRequest builds.
	        JSONObject jsonObj = (JSONObject)jsonArray.get(0);	//jsonObj
	        JSONArray criteriasJsonArray = (JSONArray)jsonObj.get("criterias");//criterias
	
            Logger.logDebug(this, methodName, request, "Request Parameter: serverName = "
                    + (serverName != null ? serverName : ""));
            Logger.logDebug(this, methodName, request, "Request Parameter: documentID = "
                    + (itemId != null ? itemId : ""));
            Logger.logDebug(this, methodName, request, "Request Parameter: criterias = "
                    + (criteriasJsonArray != null ? criteriasJsonArray.toString() : ""));
            Logger.logDebug(this, methodName, request, "Request Parameter: keepCheckedOut = "
                    + keepCheckedOut);

	    	itemId = BoxUtil.getObjectIdentity(itemId);
            searchResultsMediator.setServerName(serverName);
			BoxFile file = new BoxFile(connection.getConnection(), itemId);
			
            // lock file, if it is not already locked
            BoxFile.Info currentFileInfo = BoxUtil.getFileInfo(repositoryConfig, connection.getConnection(), file);
            com.box.sdk.BoxLock lockInfo = currentFileInfo.getLock();
            boolean locked = false;
            String lockedById = null;
            // A null lock or one whose type is not "lock" leaves the file treated as unlocked.
            if(lockInfo != null && lockInfo.getType().equals("lock")) {
            	locked = true;
            	lockedById = lockInfo.getCreatedBy().getID();
            }
            // Three cases: an unlocked file is locked here, a file locked by another user is
            // rejected, and a file the current user already locked falls through and is checked in
            // under that existing lock.
            if (!locked) {
                Logger.logDebug(this, methodName, request, "Locking a file with ID=" + itemId);
            	BoxUtil.lockFile(repositoryConfig, connection.getConnection(), itemId);
            	// Recording the ID marks the lock as this action's, so the catch block unlocks it
            	// if a later step fails; a lock the user already held is never recorded and so is
            	// never released there.
            	lockedFileId = itemId;
            } else if (locked && !lockedById.equalsIgnoreCase(connection.getUserId())) {
                // File is exclusively checked out 
                Logger.logDebug(this, methodName, request, "Check in not allowed: the current user Id "
                        + connection.getUserId() + " does not match the checked out by user "
                        + lockedById + ".");

                // Add the error message that the file cannot be checked in because it is locked by another user
                searchResultsMediator.addError("checkin.error.exclusiveDifferentUser", lockedById);

                // The error is written at once and the method returns without uploading; the
                // finally block still runs, finding no stream to close and cleaning up the form.
                writeJSONMediator(request, response);
                Logger.logExit(this, methodName, request);
                counter.stop();
                return;
            }
            
			// update file - e.g. check in
            Logger.logDebug(this, methodName, request, "Uploading a new version of the file...");
			// Prefers the multipart upload; without one, the raw request body becomes the new
			// content.
			FormFile ff = getFormFile(getActionForm());
			if (ff != null) {
				is = ff.getInputStream();				
			} else {
				is = request.getInputStream();
			}
			file.uploadVersion(is);
			
			// update file metadata (rename, description)
			boolean hasRename = false;
			EnumSet<BoxFile.Permission> permissions = currentFileInfo.getPermissions();
            if (permissions != null && permissions.size() > 0) {
                for (BoxFile.Permission permission : permissions) {
                	if (BoxFile.Permission.CAN_RENAME == permission) {
                		hasRename = true;
                	}
                }
            }
            // Without CAN_RENAME the criteria are ignored and only the content is checked in.
            if (hasRename) { //only if user has rename permission
                Logger.logDebug(this, methodName, request, "Reading metadata updates...");
            	BoxFile.Info info = file.new Info();
                // Each criterion is an object with name and value; only "name" and the description
                // property are applied, and when one repeats the last value wins. For example,
                // [{"name":"name","value":"b.txt"}] sets only the name on the Info sent to Box.
                for (int i = 0; i < criteriasJsonArray.size(); i++) { //update metadata based on criteria
                    JSONObject jsonAttribute = (JSONObject)criteriasJsonArray.get(i);
                    if (jsonAttribute.get("name").toString().equals("name")) { //NAME
                        info.setName((String)jsonAttribute.get("value"));
                    } else if (jsonAttribute.get("name").toString().equals(BoxPropertyConstants.BoxProperty.description.toString())) { //DESCRIPTION
                        info.setDescription((String)jsonAttribute.get("value"));
                    }
                }
                Logger.logDebug(this, methodName, request, "Updating file metadata...");
                file.updateInfo(info);
            }
			
			// Cleared before the optional unlock, so from here on the catch block no longer
			// releases the lock: keepCheckedOut leaves it held, and a failing unlock is reported
			// without a second unlock attempt.
			lockedFileId = null;
			if (keepCheckedOut == false) {
	            Logger.logDebug(this, methodName, request, "Unlocking file with ID=" + file.getID());
	            BoxUtil.unlockFile(repositoryConfig, connection.getConnection(), file.getID());
			}

			// new version of file has been checked in
			ArrayList<BoxItem.Info> list = new ArrayList<BoxItem.Info>();
            // Fetches the file info again so the response reflects the uploaded version and any
            // metadata changes.
            list.add(BoxUtil.getFileInfo(repositoryConfig, connection.getConnection(), file.getID()));
	        searchResultsMediator.setItems(list);
	        searchResultsMediator.addMessage("checkinDocument.success");
	    } catch (Exception e) {
            // Release a lock taken by this action when the check-in did not complete.
            if (lockedFileId != null) {
                try {
                    BoxUtil.unlockFile(repositoryConfig, connection.getConnection(), lockedFileId);
                } catch (Exception ue) {
                    // An unlock failure is only logged, so the original exception still decides
                    // the reported error.
                    Logger.logDebug(this, methodName, request, "Unlocking file with ID=" + lockedFileId + " failed.");
                }
            }
            // When isConnectionLost returns true, none of the generic error handling below runs.
            if (!BoxUtil.isConnectionLost(e, searchResultsMediator)) {
                if (e instanceof BoxAPIException) {
                     getErrorJSON(request, methodName, (BoxAPIException)e); 
                }
                logFDC(request, response, null, methodName);
                // Add error message
                if (searchResultsMediator.getErrors() == null
                        || searchResultsMediator.getErrors().isEmpty()) {
                    searchResultsMediator.addError("checkin.error.failed");
                }
            }
	    } finally {
            // Closes whichever stream was used, form file or request body; cleanupForm also runs
            // on the early return for a file locked by someone else.
            if(is != null){
            	is.close();
            }
            cleanupForm(getActionForm());
	    }

        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
        counter.stop();
	}
    
    /**
     * Validates the request parameters.
     *
     * @param request
     *            The HTTP request we are processing.
     * @param response
     *            The HTTP response we are processing.
     * @return False if there was a problem with the request.
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
        HttpServletResponse response) {
        String methodName = "validateRequest";
        // Both IDs are checked independently, so a request missing both gets two errors.
        Logger.logEntry(this, methodName, request);
        
        BoxSearchResultsMediator searchResultsMediator = (BoxSearchResultsMediator) createMediator(request);
        String serverName = request.getParameter("repositoryId");    
    	String id = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
        Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + id);        

        if (!validateParam(serverName)) {
        	searchResultsMediator.addError("error.parm.null", "repositoryId");
        	setRequestHasErrors(request, true);
        }
        
        if (!validateParam(id)) {
        	searchResultsMediator.addError("error.parm.null", "docid");
        	setRequestHasErrors(request, true);
        }        
        
        searchResultsMediator.setServerName(serverName);
        
        // Check to see if the wrong content length was specified
        Boolean maxFileSizeExceeded = (Boolean) request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
        if (maxFileSizeExceeded != null && maxFileSizeExceeded) {
            searchResultsMediator.addError("import.filesize.exceed.maxlength");
            setRequestHasErrors(request, true);    
        }

        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
    }
    
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        // Builds the BoxSearchResultsMediator that validateRequest and executeAction cast and
        // fill, using the request's connection, resources and locale.
        BoxConnection connection = getConnection(request);
		BoxSearchResultsMediator searchResultsMediator = new BoxSearchResultsMediator(request, getResources(request), request.getLocale(), connection);
        return searchResultsMediator;
    }
   
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response,
    		Object param, String methodName) {
        // Logs the request identifiers and upload part details at info level, substituting an
        // empty string for any missing parameter; the param argument is not used.
        String serverName = request.getParameter("repositoryId");
	    String id = request.getParameter("docid");
	    String partMimeType = request.getParameter("mimetype");
	    String partLength = request.getParameter("parm_part_length");
	    String partFileName = request.getParameter("parm_part_filename");
        Logger.logInfo(this, methodName, request, "Request Parameter: server = "
                + (serverName != null ? serverName : ""));
        Logger.logInfo(this, methodName, request, "Request Parameter: docid = "
                + (id != null ? id : ""));
        Logger.logInfo(this, methodName, request, "Request Parameter: partMimeType = "
                + (partMimeType != null ? partMimeType : ""));
        Logger.logInfo(this, methodName, request, "Request Parameter: partLength = "
                + (partLength != null ? partLength : ""));
        Logger.logInfo(this, methodName, request, "Request Parameter: partFileName = "
                + (partFileName != null ? partFileName : ""));
    }
}
