/*
 * Runs as a task that cleans up a Content Manager teamspace folder tree. performTask connects with
 * the task parameters and checks that the item is a teamspace. When documents are to be deleted
 * and the desktop has sharing enabled, it also loads the Box share settings. It then calls
 * visitTree, which recurses through subfolders: each folder's documents are moved, deleted or
 * unfiled, and then the folder itself is deleted. Counters and failed ids kept in fields across
 * the recursion are written to the task by updateTaskStatistics once the teamspace ACL has been
 * deleted. validateSchedulingRequest is independent: it checks whether the requesting user may
 * delete the teamspace item.
 */
package com.ibm.ecm.icntasks.cm;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.utils.Utils;
import com.ibm.ecm.util.box.BoxDeleteShares;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAuthenticationData;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The CMCleanupTeamSpaceTask is the task delete teamspace and/or delete documents
 *
 */
public class CMCleanupTeamSpaceTask extends BaseTask
{
	public static final String CLASS_NAME = "CMCleanupTeamSpaceTask";

	// used to track number of deleted or unfiled documents
	private long numberOfDocsFailed = 0;
	/**
	 * Increased by a folder's whole document batch once that batch has been processed; reported as
	 * the task's success count.
	 */
	private long numberOfDocsAffected = 0;

	/**
	 * PID id strings of documents in batches that failed before completing; stored as failedDocs
	 * in the task info.
	 */
	private List<String> docs = new ArrayList<String>();
	/**
	 * Set at the start of performTask; updateTaskStatistics later reads deleteDocuments from it.
	 */
	private Parameters params;
	/**
	 * When set, documents are moved into this folder instead of being deleted or unfiled.
	 */
	private DKDDO unfileFolderItem;
	
	/**
	 * Set only when deleteDocuments is true and the desktop has sharing enabled; a non-empty value
	 * makes visitTree look up and remove a Box share for each deleted document.
	 */
	String shareClientId;
	String shareRepositoryId;
	RepositoryConfig shareRepositoryConfig;
	/**
	 * Built in performTask only for delete runs, then reused by getShareFileId and BoxDeleteShares
	 * in visitTree.
	 */
	MockHttpServletRequest request;
	
	/**
	 * Constructor
	 *
	 * @param task The task.
	 * @param logDir The log directory.
	 * @throws IOException.
	 */
	public CMCleanupTeamSpaceTask(Task task, File logDir)
			throws IOException
	{
		super(task, logDir);
	}

	
	/**
	 * Any exception marks the task failed and is rethrown as a RuntimeException; the datastore is
	 * disconnected in finally either way.
	 */
	@Override
	public void performTask()
	{
		TaskLogger.fine(CLASS_NAME, "performTask", "Begin processing...");

		DKDatastoreICM dsICM = null;

		try
		{
			// Get the parameters for this task.
			params = new Parameters(getTask());

			TaskLogger.fine(CLASS_NAME, "performTask", params.toString());
            
			// Logon to datastore.
			try
			{
				dsICM = CMTaskUtils.connect(
						params.database,
						params.userId,
						params.password,
						"",
						params.ltpaToken);
			}
			catch (Exception e)
			{
				// A logon failure is recorded as a task error before rethrowing; the outer catch
				// then sets the failed status.
				addError(TaskUtils.CONNECTION_LOGIN_ERROR, params.connectonErrorMsg);
				TaskLogger.severe(CLASS_NAME, "performTask", "Logon failed for the user: " + params.userId, e);
				throw e;
			}

			// The unfile folder is optional; without it visitTree deletes or unfiles documents in
			// place.
			if (params.unfileFolderID != null) {
			    unfileFolderItem = dsICM.createDDOFromPID(params.unfileFolderID);   
			}
			
			DKDatastoreExtICM dsExt = (DKDatastoreExtICM)dsICM.getExtension("DATASTORE_EXTENSION");

			// If the item is not a teamspace, nothing is changed, no statistics are written, and
			// the task is not marked failed.
			boolean teamspaceFlag = CMTaskUtils.isTeamspaceFolder(dsICM, params.teamspaceId);
			if (teamspaceFlag) {
				if (params.deleteDocuments) {
					// If this was an action to delete the teamspace, then check if application is 
					// configured to share documents. If yes, get the box shared client id and remove the open shares.
					request = new MockHttpServletRequest();
					request.addParameter("application", "navigator");
					request.addParameter("repositoryId", params.repositoryId);
				
					DesktopConfig desktopConfig = Config.getDesktopConfig(request);
				
					// With sharing disabled, shareClientId stays null, so visitTree makes no Box
					// calls.
					if( desktopConfig.getShareEnabled() ) {
						shareRepositoryId = desktopConfig.getShareRepositoryId();
						shareRepositoryConfig = desktopConfig.getRepository(shareRepositoryId);
						shareClientId = shareRepositoryConfig.getOAuthClientId();
						TaskLogger.fine(CLASS_NAME, "performTask", "Sharing enabled. Share client id: " + shareClientId);
					}				
				}
				
				DKDDO folderItem = dsICM.createDDOFromPID(params.teamspaceId);
				//to get the aclName of the folder
				TaskLogger.fine(CLASS_NAME, "performTask", "Get teamspace ACL name");
				// Captured before the cleanup because visitTree compares each document's ACL to
				// it, and it is deleted only after the tree is gone.
				String aclName = CMTaskUtils.retrieveACLName(folderItem, dsICM);
				TaskLogger.info(CLASS_NAME, "performTask", "aclName: " + aclName);
				
				//Refresh folder with items
				dsICM.retrieveObject(
						folderItem,
						CMTaskUtils.getBasePlusChildrenRetrieveOptions(dsICM).dkNVPair());
	
				TaskLogger.fine(CLASS_NAME, "performTask", "Start to clean up folder[" + params.teamspaceId + "]...");
	
				// visitTree deletes the teamspace folder itself after its contents, so deleteACL
				// below runs once the folder no longer uses the ACL.
				visitTree(dsICM, dsExt, folderItem, aclName);
	
				TaskLogger.fine(CLASS_NAME, "performTask", "Cleaned up folder[" + params.teamspaceId + "].");
	
				CMTaskUtils.deleteACL(dsICM, aclName);
				//update the job statistics
				updateTaskStatistics();
			} 
			else{
			    TaskLogger.info(CLASS_NAME, "performTask", "Not a team space " + params.teamspaceId);
			}
		}
		catch (Exception e)
		{
			TaskLogger.severe(CLASS_NAME, "performTask", "Unknown", e);
			setTaskStatus(Constants.TASK_STATUS_FAILED);
            throw new RuntimeException("Failed to delete teamspace");			
		}
		finally
		{
			if (dsICM != null)
			{
				CMTaskUtils.disconnect(dsICM);
			}

			TaskLogger.fine(CLASS_NAME, "performTask", "Done processing.");
		}
	}


	/**
	 * Depth first: every subfolder is fully processed and deleted before this folder's own
	 * documents are handled and this folder is deleted. Failures in the document or folder step
	 * are caught here, so one folder's failure does not stop its siblings. Failures while
	 * retrieving or listing children propagate up to performTask.
	 */
	private void visitTree(DKDatastoreICM dsICM, DKDatastoreExtICM dsExt, DKDDO folder, String teamspaceAclName) throws DKException, Exception
	{
		dsICM.retrieveObject(folder,CMTaskUtils.getBasePlusChildrenRetrieveOptions(dsICM).dkNVPair());
		
		dkCollection children = CMTaskUtils.getChildren(dsICM, folder,CMTaskUtils.getBasePlusChildrenRetrieveOptions(dsICM));
		dkIterator it = children.createIterator();
		DKSequentialCollection coll = new DKSequentialCollection();

		while (it.more())
		{
			DKDDO child = (DKDDO) it.next();

			short id = child.dataId("ATTR", "DKFolder");
			// A non-zero data id for the DKFolder attribute is taken to mean the child is a
			// folder, so it is recursed into instead of collected.
			if (id != 0)
			{
				visitTree(dsICM, dsExt, child, teamspaceAclName);
			}
			else
			{
				// A document checked out by another user has that checkout cancelled first, so it
				// is released before the move, delete or unfile below.
				if (child != null &&
						dsExt.isCheckedOut(child) &&
						/*check if it is checked out by another user*/
						!dsExt.checkedOutUserid(child).equalsIgnoreCase(dsICM.getUserName()))
				{
					//if it is checked out by another user, cancel the checkout				
					child.update(8192);	//8192 = cancelCheckout
				}
				coll.addElement(child);
			}
		}

		// Separates failures in the document step from failures in deleting the folder; only the
		// former count documents as failed.
		boolean docsDone = false;
		try
		{
	        if (unfileFolderItem != null) {
			    // Move mode handles the whole batch in one call, so a failure there marks every
			    // document in the batch as failed.
			    dsExt.moveToFolder(coll, folder, unfileFolderItem);
                numberOfDocsAffected += coll.cardinality();
	        }
	        else {
	        	TaskLogger.fine(CLASS_NAME, "visitTree", "unfile document");
                dkIterator iterator = coll.createIterator();
    	        while (iterator.more()) {
    	        	DKDDO child = (DKDDO)iterator.next();
	                //to get the aclName of the document
	                String aclName = CMTaskUtils.retrieveACLName(child, dsICM);
	                // Documents carrying the teamspace's own ACL are deleted; any other document,
	                // for example one that is also filed elsewhere with its own ACL, is only
	                // removed from this folder.
	                if (teamspaceAclName.equals(aclName)) {
	                	TaskLogger.fine(CLASS_NAME, "visitTree", "ACL names equal");
	                	// Empty defaults make the share deletion below skip when sharing is off.
	                	String shareFileId = "";
    	                String docId = "";
	                	if( shareClientId != null && shareClientId.length() > 0 ){
	                		TaskLogger.fine(CLASS_NAME, "visitTree", "Getting share file id");
	                		docId = child.getPidObject().getIdString();
	                		// Looked up before deleteObject, while the document still exists in
	                		// the datastore.
	                		shareFileId = CMTaskUtils.getShareFileId(shareClientId, child, dsICM, request);
	        				TaskLogger.fine(CLASS_NAME, "visitTree", "Box share id for document " + docId + " is " + shareFileId);
	                	}
	                	TaskLogger.fine(CLASS_NAME, "visitTree", "delete document with ACLname: " + aclName);
		                dsICM.deleteObject(child, -1);
		                // The Box share is removed only after the document deletion succeeds; a
		                // share failure is logged as a warning and does not count the document as
		                // failed.
		                if( shareFileId != null && shareFileId.length() > 0 ){
		                	try{
	                			TaskLogger.fine(CLASS_NAME, "visitTree", "Deleting share. Box share id: "+shareFileId);
		                		ArrayList<String> shareFileIds = new ArrayList<String>();
		                		shareFileIds.add(shareFileId);

		                		ArrayList<String> sharedDocumentNames = new ArrayList<String>();
		                		sharedDocumentNames.add(docId);
		                		
    	                		BoxDeleteShares boxDeleteShares = new BoxDeleteShares( request, shareRepositoryId, shareRepositoryConfig, null, shareFileIds, sharedDocumentNames);
		                		boxDeleteShares.Delete();
		                	}
		                	catch(Exception ex){
		                		TaskLogger.warning("P8UnfileDocumentsFromTeamSpace", "visitTree", "Share delete unsucessful: " + ex.getLocalizedMessage(), ex);
		                	}
		                }
	                } 
	                else {
	                	TaskLogger.fine(CLASS_NAME, "visitTree", "unfile document with ACLname: " + aclName);
	                    try {
	                    	// A failed removal is logged per item and the loop goes on to the next
	                    	// document.
	                    	dsExt.removeFromFolder(folder,child);
	                    }
	                    catch(Exception e) {
	                    	TaskLogger.severe(CLASS_NAME, "deleteTree", "failed removing and item from folder: " + child.getPidObject().pidString(), e);
	                    }
	                }
    	        }
                numberOfDocsAffected += coll.cardinality();
	        }
	        // From here on, a failure concerns only the folder, and the documents are not counted
	        // as failed.
	        docsDone = true;

	        if (folder != null &&
					dsExt.isCheckedOut(folder) &&
					/*check if it is checked out by another user*/
					!dsExt.checkedOutUserid(folder).equalsIgnoreCase(dsICM.getUserName()))
			{
				//if it is checked out by another user, cancel the checkout				
				folder.update(8192);	//8192 = cancelCheckout
			}
	        // For the top-level call this deletes the teamspace folder itself.
	        folder.del();
		}
		catch (Exception ex)
		{
		    // Failure to delete, 
		    try {
		    	if (folder != null)
		    	{
	                //set the ClbTeamspaceState to Teamspace_State_Failed(8)
                    TaskLogger.finer("P8UnfileDocumentsFromTeamSpace", "visitTree", "Updating the state to failed");
			    	if (dsExt.isCheckedOut(folder) &&
							/*check if it is checked out by another user*/
			    		!dsExt.checkedOutUserid(folder).equalsIgnoreCase(dsICM.getUserName()))
					{
						//if it is checked out by another user, cancel the checkout				
						folder.update(8192);	//8192 = cancelCheckout
					}
	                folder.setData(folder.dataId("ATTR", "ClbTeamspaceState"), new Integer(8));
	                folder.update();
					
		    	}
	        }catch(Exception e) {} // ignore
            // report failure and move on.
            TaskLogger.severe(CLASS_NAME, "visitTree", "unknown", ex);
            // For example, if a move of 5 documents throws, 5 is added and their 5 ids are
            // recorded; if only folder.del() throws, 0 is added.
            numberOfDocsFailed += docsDone ? 0 : coll.cardinality();
            dkIterator it2 = coll.createIterator();
            // The !docsDone condition stops any ids from being recorded when only the folder step
            // failed.
            while (!docsDone && it2.more())
            {
            	DKDDO child = (DKDDO) it2.next();            	
            	docs.add(child.getPidObject().getIdString());
            }
		}

		
	}

	/**
	 * Total is affected plus failed; for example, 10 affected and 2 failed gives a total of 12 and
	 * a success count of 10.
	 */
	private void updateTaskStatistics() throws IOException {
		if (params.deleteDocuments){
			TaskLogger.fine(CLASS_NAME, "updateTaskStatistics", "Total deleted documents ==>"+numberOfDocsAffected);
		}
		else{
			TaskLogger.fine(CLASS_NAME, "updateTaskStatistics", "Total unfiled documents ==>"+numberOfDocsAffected);
		}
		try 
		{
			task.setTotalCount(numberOfDocsAffected + numberOfDocsFailed);
			task.setSuccessCount(numberOfDocsAffected);
			if (numberOfDocsFailed > 0 ){
				JSONArray array = new JSONArray();
				for (String doc : docs){
					array.add(doc);
				}
				// The existing task info JSON is parsed and extended, so its other keys are kept
				// alongside failedDocs.
				JSONObject taskInfo = (JSONObject)(JSONObject.parse(task.getTaskInfo()));
				taskInfo.put("failedDocs", array);
				task.setTaskInfo(taskInfo.serialize());
			}
			// Persists the counts and task info set above.
			updateTask();
		}
		finally 
		{
			TaskLogger.fine(CLASS_NAME, "updateTaskStatistics", "Exit");
		}
	}

	/**
	 * Returns true only when the user is authorized for ItemDelete on the teamspace's effective
	 * ACL; any exception leads to false. Credentials come from the Basic Authorization header, or
	 * else from the request's repository userId and decrypted pwd. A password logon is tried first
	 * and an LTPA token logon second; if both fail, the failures are only logged, and the later
	 * calls' exceptions end in false.
	 */
	public boolean validateSchedulingRequest(HttpServletRequest request, JSONObject taskRequest) {
		final String methodName = "validateSchedulingRequest";
		TaskLogger.fine(CLASS_NAME, methodName, "Entering validateSchedulingRequest" );
		JSONObject specificTaskRequest = (JSONObject)(taskRequest.get("specificTaskRequest"));
        String sourceRepositoryId 		= (String) specificTaskRequest.get("repositoryId");
        String sourceItemIds		= (String) specificTaskRequest.get("teamspaceId");
		
		// Get a connection to ICM to retrieve the teamspace item.
		String userCredentials = request.getHeader("Authorization");
         String database = (String)specificTaskRequest.get("database");
         String userId = null;
         String userPassword = null;
		
         String repoUser = (String)specificTaskRequest.get("userId");
 		//Decode the repository password
 		String repoPwd = TaskUtils.getDecryptedPassword((String)specificTaskRequest.get("pwd"));
 		
 		// Stays false unless the authorization check completes.
 		boolean permissionToDelete = false;
		
		String LTPATokenFromRequest = (String)specificTaskRequest.get("ltpaToken");
            
        // Get user credentials, might be null if there are none so always be prepared.
		String[] creds = Utils.getIdPassFromCredentials(userCredentials);

		if (creds != null)
			{
				userId = creds[0];
				userPassword = creds[1];			
			}
		else //try using repo info
 		{
 			TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "Basic Auth credentials are empty.Using repo credentials.");
 			userId = repoUser;
 			userPassword = repoPwd;
 		}
		
		DKDatastoreICM dsICM = null;
		try{
        	dsICM = new DKDatastoreICM();
        	try
    		{	
        		//first try connection with userid and pwd
        		TaskLogger.fine(CLASS_NAME, "validateSchedulingRequest", "attempt connection using user Id/Password." );
    			// An empty string is passed as the fourth argument here, as in performTask's
    			// connect call.
    			dsICM.connect( database, userId, userPassword, "" );
    		}
        	catch(Exception ex){
        		try{
        		TaskLogger.severe(CLASS_NAME, CLASS_NAME, "Attempt to connect using userId/Password failed with exception : ", ex);
        		//special authentication will be done using the provided LTPA token. Create
            	//the authentication data object.
            	DKAuthenticationData credential = new DKAuthenticationData();
            	credential.setCredential(LTPATokenFromRequest);
        		//now log on using this credentials.
        		dsICM.connectWithCredential(database, credential, "");
        		}
            	catch(Exception ex2){
            		TaskLogger.severe(CLASS_NAME, CLASS_NAME, "Attempt to connect using LTPA token failed with exception : ", ex2 );
            	}
        	}
            

			dkDatastoreExt dsExt = (dkDatastoreExt) dsICM.getExtension("DATASTORE_EXTENSION");
			DKDatastoreExtICM dsExtICM = (DKDatastoreExtICM)dsICM.getExtension("DATASTORE_EXTENSION");
			
		    DKDDO teamspaceItem = dsICM.createDDOFromPID(sourceItemIds);

			DKAuthorizationMgmtICM authorMgmt = new DKAuthorizationMgmtICM(dsICM);
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
			// Base attributes and the ACL name are retrieved so getEffectiveACLName can read them
			// from the item.
			dkRetrieveOptions.baseAttributes(true);
			dkRetrieveOptions.basePropertyAclName(true);
			teamspaceItem.retrieve(dkRetrieveOptions.dkNVPair());
			// get effective acl name
			String effectiveACLName = dsExtICM.getEffectiveACLName(teamspaceItem);
			
			try {
				String[] acListNames = new String[] { effectiveACLName };
				// isAuthorized returns one flag per ACL name passed in; only one name is passed,
				// so index 0 holds the answer.
				boolean[] permissions = authorMgmt.isAuthorized(acListNames, "ItemDelete");
				permissionToDelete = permissions[0];
			} catch (Exception e) {
				TaskLogger.severe(CLASS_NAME, CLASS_NAME, "Exception : ", e );
			}
		}
		catch(Exception e)
		{
			TaskLogger.severe(CLASS_NAME, CLASS_NAME, "Exception : ", e );
			permissionToDelete = false;
		}
		finally
		{
			// The connection is closed whether the check succeeded or not.
			if (dsICM != null)
			{
				CMTaskUtils.disconnect(dsICM);
			}
		}
		
		TaskLogger.fine(CLASS_NAME, methodName, "Exiting validateSchedulingRequest. permissionToDelete = " + permissionToDelete );

		return permissionToDelete;
	}

}
