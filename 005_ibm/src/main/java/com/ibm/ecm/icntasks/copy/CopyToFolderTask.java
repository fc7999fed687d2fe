/*
 * Runs a background copy task in two phases, and before scheduling it checks whether the
 * requesting user may share the source item. performTask splits the item ids from
 * CopyToFolderParameters into stored batches. It records progress in the local state so that any
 * state other than the initial one skips straight to processing. It then hands each unfinished
 * batch to BatchProcessor1 on parallel threads and totals the batch counts into the task record.
 * validateSchedulingRequest picks a P8 or CM permission check by repository type, signing in with
 * the Authorization header credentials or an LTPA token.
 */
package com.ibm.ecm.icntasks.copy;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.icntasks.p8.P8TaskUtils;
import com.ibm.ecm.icntasks.util.ServerInfo;
import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAuthenticationData;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

/**
 * Implements the Copy To Folder background task.
 */
public class CopyToFolderTask<T> extends BaseTask {
    /**
     * Initial state of the local state variable (indicating that Phase 1 has never been performed).
     */
    public static final long LOCAL_STATE_INITIAL = 0;

    /**
     * State of the local state variable indicating that the Phase 1 (prepare batches) has finished successfully.
     */
    public static final long LOCAL_STATE_PREPARED_BATCHES = 1;

    /**
     * State of the local state variable indicating that the Phase 1 (prepare batches) has been started but failed.
     */
    public static final long LOCAL_STATE_PREPARE_BATCHES_FAILED = 2;

    /**
     * State of the local state variable indicating that the Phase 2 (process batches) has been started but failed.
     */
    public static final long LOCAL_STATE_PROCESS_BATCHES_FAILED = 3;

    /**
     * State of the local state variable indicating that the Phase 2 failed to establish connections.
     */
    public static final long LOCAL_STATE_PROCESS_BATCH_CONNECTION_FAILED = 4;

    public static final String CLASS_NAME = "CopyToFolderTask";

    /**
     * Number of item ids placed in each batch; the default of 2 can be replaced by the
     * copyBatchSize environment variable in the constructor.
     */
    private int copyBatchSize = 2;

    /**
     * Running totals filled only by updateTaskStatistics; they start at zero and are added to, not
     * reset, each time that method runs.
     */
    private long numberOfDocsFailed = 0;
    private long numberOfDocsAffected = 0;
    /**
     * Item ids of every batch that ended with failures, written into the task info as failedDocs.
     */
    private List<String> docs = new ArrayList<String>();
    private CopyToFolderParameters params;

    /**
     * Thread count handed to executeBatchesWithProcessorChain; the numCopyThreads environment
     * variable can replace the default of 5.
     */
    private int numParallelCopyThreads = 5;

    @SuppressWarnings("unchecked")
    public CopyToFolderTask(Task task, File logDirectory) throws IOException {
	super(task, logDirectory);
	// Both variables are parsed inside one try, so a bad value keeps the defaults from that point
	// on. With numCopyThreads "8" and copyBatchSize "x", the task uses 8 threads and batches of 2.
	// With numCopyThreads "x", copyBatchSize is never read, even when it is valid.
	try {
	    String numParallelCopyThreadsString = System.getenv("numCopyThreads");
	    if (numParallelCopyThreadsString != null)
		numParallelCopyThreads = new Integer(numParallelCopyThreadsString);

	    String copyBatchSizeString = System.getenv("copyBatchSize");
	    if (copyBatchSizeString != null)
		copyBatchSize = new Integer(copyBatchSizeString);
	} catch (NumberFormatException e) {
	    getLogger().logp(Level.SEVERE, CLASS_NAME, "Constuctor", "Error reading environment args", e);
	}
    }
    
    @Override
    public void performTask() {
        final String methodName = "performTask";
        TaskLogger.fine(CLASS_NAME, methodName, "Begin processing...");
        
        try {
            // Parameters are rebuilt from the task on every run, including runs that skip phase 1.
            this.params = new CopyToFolderParameters(getTask());
            // Only LOCAL_STATE_INITIAL runs phase 1. Any other stored value, including
            // LOCAL_STATE_PREPARE_BATCHES_FAILED, goes straight to phase 2 with whatever batches
            // already exist.
            long localState = getLocalState();
            // Phase 1: prepare batches
            if (localState == LOCAL_STATE_INITIAL) {
                try {
                    getLogger().logp(Level.FINE, CLASS_NAME, methodName, "start to prepare batches...");
                    String[] ids = this.params.getItemIds();
                    // Wraps the fixed-size list from Arrays.asList in a new ArrayList before
                    // partitioning.
                    ArrayList<String> arrayListIds = new ArrayList<String>(Arrays.asList(ids));
                    TaskLogger.fine(CLASS_NAME, methodName, "totalCount: " + ids.length);
                    TaskLogger.fine(CLASS_NAME, methodName, "batch size: " + this.copyBatchSize);
                    // Each list returned by Utils.partition becomes one stored batch, keyed by its
                    // position in the returned list.
                    List<List<String>> batches = Utils.partition(arrayListIds, this.copyBatchSize);
                    TaskLogger.fine(CLASS_NAME, methodName, "batches size = " + batches.size());
                    for (int i = 0; i < batches.size(); i++) {
                        TaskLogger.fine(CLASS_NAME, methodName, "batch loop index = " + i);
                        List<String> batch = batches.get(i);
                        // The ids of a batch are joined with ';' and no trailing separator, so ids
                        // "a" and "b" give "a;b". updateTaskStatistics splits on ';' to get them
                        // back, so an id must not contain ';'.
                        StringBuffer batchData = new StringBuffer();
                        for (int batchIndex = 0; batchIndex < batch.size(); batchIndex++) {
                            String itemId = batch.get(batchIndex);
                            TaskLogger.fine(CLASS_NAME, methodName, "adding item to batch itemId = " + itemId);
                            batchData.append(itemId);
                            TaskLogger.fine(CLASS_NAME, methodName, "batchIndex = " + batchIndex);
                            if (batchIndex + 1 < batch.size()) {
                                batchData.append(";");
                            }
                        }
                        // The batch data is stored as bytes in the platform default charset, and
                        // updateTaskStatistics decodes it with that same default.
                        addBatch(new Long(i), batchData.toString().getBytes());
                    }

                    // Reached only after every batch has been added; only then does the state move
                    // to prepared.
                    getLogger().logp(Level.FINE, CLASS_NAME,methodName, "ParallelTaskWithBatches: prepared batches now...");

                    // the following line will change the local state to
                    // LOCAL_STATE_PREPARED_BATCHES
                    setLocalState(LOCAL_STATE_PREPARED_BATCHES);
                } catch (Exception e) {
                    getLogger().logp(Level.SEVERE, CLASS_NAME, methodName, "Exception", e);
                    // the following line will change the local state to
                    // LOCAL_STATE_PREPARE_BATCHES_FAILED
                    setLocalState(LOCAL_STATE_PREPARE_BATCHES_FAILED);
                    // The rethrown exception is caught by the outer Throwable handler, which
                    // records it as a task error.
                    throw new RuntimeException(e);
                }
            }

            // Phase 2: process batches
            getLogger().logp(Level.FINE, CLASS_NAME, methodName,"ParallelTaskWithBatches: Phase two: process batches...");

            // When a pause is requested, phase 2 is skipped but updateTaskStatistics below still
            // runs.
            if (!shouldPause()) {
                try {
                    // Batch statuses are reset before the unfinished batches are selected, so each
                    // run works from a fresh status set.
                    getLogger().logp(Level.FINE, CLASS_NAME, methodName,"ParallelTaskWithBatches: resetting batches' status");
                    resetAllBatchStatus();

                    // Every batch not yet completed runs through a chain with one processor,
                    // BatchProcessor1, on numParallelCopyThreads threads.
                    getLogger().logp(Level.FINE, CLASS_NAME, methodName,"ParallelTaskWithBatches: executing batch processor chain sequentially...");
                    // process every batch that is not completed yet with the processor chain
                    executeBatchesWithProcessorChain(this.numParallelCopyThreads, new Class[] { BatchProcessor1.class }, getAllBatchesNotCompletedYet());
                } catch (Exception e) {
                    // Failures here set the process-failed state and are rethrown to the outer
                    // handlers, which also record them.
                    getLogger().logp(Level.SEVERE, "ExportTask", methodName, "Exception", e);
                    // the following line will change the local state to
                    // LOCAL_STATE_PROCESS_BATCHES_FAILED
                    setLocalState(LOCAL_STATE_PROCESS_BATCHES_FAILED);
                    
                    throw new RuntimeException(e);
                }
            }
            // Statistics are written only when neither phase threw.
            updateTaskStatistics();
        } catch (EngineRuntimeException e) {
            TaskLogger.severe(CLASS_NAME, methodName, "P8 error", e);
            // The P8 exception code only picks which explanatory message is logged; every
            // EngineRuntimeException is then added as an error and rethrown.
            if (e.getExceptionCode() == ExceptionCode.E_NOT_AUTHENTICATED)
                TaskLogger.fine(CLASS_NAME, methodName, "Invalid login credentials supplied - please try again");
            else if (e.getExceptionCode() == ExceptionCode.API_UNABLE_TO_USE_CONNECTION)
                TaskLogger.fine(CLASS_NAME, methodName, "Unable to connect to server.  Please check to see that URL is correct and server is running");
            else 
                TaskLogger.fine(CLASS_NAME, methodName, e.getMessage());
            
            this.addError(e);
            throw new RuntimeException(e);
        }
        catch (Throwable e) {
            TaskLogger.severe(CLASS_NAME, methodName, "Unknown", e);
            // Any other failure is wrapped before being recorded, so the task error list always
            // receives a RuntimeException.
            this.addError(new RuntimeException(e));
            throw new RuntimeException(e);
        }
        finally {
            TaskLogger.fine(CLASS_NAME, methodName, "Done processing.");
        }
    }

    @SuppressWarnings("unchecked")
    private void updateTaskStatistics() {
        try
        {
            // Each batch holds how many of its ids were handled and how many were copied. A batch
            // does not tell which of its ids failed, so all ids of a batch with failures are listed.
            for (Batches batch : getAllBatches()) {
                this.numberOfDocsAffected += batch.getSuccessCount();
                // Paused batches are left out of the failure count. A batch with total 2, success
                // 1 and a status other than paused adds 1 to affected and 1 to failed, and lists
                // both of its ids.
                if (batch.getSuccessCount() < batch.getTotalCount() && batch.getStatus() != Constants.BATCH_STATUS_PAUSED) {
                    this.numberOfDocsFailed += batch.getTotalCount() - batch.getSuccessCount();
                    this.docs.addAll(Arrays.asList(new String(batch.getBatchData()).split(";")));
                }
            }
            // Total is affected plus failed, so the unfinished ids of paused batches count toward
            // neither figure.
            this.task.setTotalCount(this.numberOfDocsAffected + this.numberOfDocsFailed);
            this.task.setSuccessCount(this.numberOfDocsAffected);
            // failedDocs is written only when some id failed. It is added to the existing task
            // info JSON, replacing any earlier failedDocs value.
            if (this.numberOfDocsFailed > 0) {                
                JSONArray array = new JSONArray();                            
                for(String doc: this.docs) {
                    array.add(doc);
                }
                JSONObject taskInfo = JSONObject.parse(task.getTaskInfo());                                        
                taskInfo.put("failedDocs", array);
                task.setTaskInfo(taskInfo.serialize());
            }
            this.updateTask();
        } catch (Exception e) {
            TaskLogger.severe(CLASS_NAME, "updateTaskStatistics", "unknown", e);
        }        
    }
    
    /**
     * Validates scheduling requests. This is called during the scheduling request to
     * determine is all required criteria are met in order to schedule a task.
     * 
     * @param request
     *            The scheduling request.
     * @param taskRequest
     *            The JSON representation of the scheduling request.
     * @return True if all criteria are met. Returns false if not criteria met.
     */
	public boolean validateSchedulingRequest(HttpServletRequest request, JSONObject taskRequest) {    	
		final String methodName = "validateSchedulingRequest";
		TaskLogger.fine(CLASS_NAME, methodName, "Entering validateSchedulingRequest");
		String userId = null;
		String userPassword = null;
		Boolean permissionToShare = false;
		// specificTaskRequest and its sourceRepositoryType must be present; any type other than
		// "p8" or "cm" leaves the result false.
		JSONObject specificTaskRequest = (JSONObject) taskRequest.get("specificTaskRequest");
		String sourceRepoType = (String) specificTaskRequest.get("sourceRepositoryType");
		String LTPATokenFromRequest = (String) specificTaskRequest.get("ltpaToken");
		String userCredentials = request.getHeader("Authorization");
		// When the Authorization header yields no credentials, userId and userPassword stay null.
		// The P8 check relies on this to try the token or ambient sign-in instead.
		String[] creds = com.ibm.ecm.task.utils.Utils.getIdPassFromCredentials(userCredentials);
		if(creds != null){
			userId = creds[0];
			userPassword = creds[1];
		}
		
		if(sourceRepoType.equals("p8")){
			permissionToShare = P8HasPermissionToBoxShare( request, specificTaskRequest, userId,  userPassword,  LTPATokenFromRequest);
		}
		else if(sourceRepoType.equals("cm")){
			permissionToShare = CMHasPermissionToBoxShare( request, specificTaskRequest, userId,  userPassword,  LTPATokenFromRequest);
		}
		TaskLogger.fine(CLASS_NAME, methodName, "Exiting validateSchedulingRequest. permissionToShare = " + permissionToShare);
		return permissionToShare;
	}


	/**
	 * @param request : HttpServletRequest.
	 * @param specificTaskRequest : JSON Object 
	 * @param userId :  sting userName
	 * @param userPassword : string password
	 * @param LTPATokenFromRequest : string LTPA Token from request
	 * @return  boolean : present user can share the selected objects or not
	 */
	private boolean CMHasPermissionToBoxShare(HttpServletRequest request, JSONObject specificTaskRequest, String userId,  String userPassword,  String LTPATokenFromRequest) {
		TaskLogger.fine(CLASS_NAME, "CMHasPermissionToBoxShare", "Entering CMHasPermissionToBoxShare");
		// sourceItemIds is used as a single item PID string, not a list.
		String sourceRepositoryId = (String) specificTaskRequest.get("sourceRepositoryId");
		String sourceItemIds = (String) specificTaskRequest.get("sourceItemIds");
		String database = (String) specificTaskRequest.get("database");
		
		boolean permissionToShare = false;
		DKDatastoreICM dsICM = null;

		try {
			// The connection first uses the user id and password. If that throws, it retries with
			// the LTPA token as credential, and a failure there reaches the outer catch, so the
			// method returns false.
			dsICM = new DKDatastoreICM();
			try {
				TaskLogger.fine(CLASS_NAME, "CMHasPermissionToBoxShare", "Attempt connection using userID and password.");
				dsICM.connect(database, userId, userPassword, "");
			} catch (Exception ex) {
				TaskLogger.severe(CLASS_NAME, "CMHasPermissionToBoxShare", "Attempt to connect using credentials failed with exception : ", ex);
				DKAuthenticationData credential = new DKAuthenticationData();
	    		credential.setCredential(LTPATokenFromRequest);
	    		dsICM.connectWithCredential(database, credential, "");

			}
			// The item is retrieved with its base attributes and ACL name before its common
			// privilege is read. The privilege is then checked with value 1 by
			// CMBaseUtil.checkAuthorization.
			dkDatastoreExt dsExt = (dkDatastoreExt) dsICM.getExtension("DATASTORE_EXTENSION");
			DKDDO shareItem = dsICM.createDDOFromPID(sourceItemIds);
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
			dkRetrieveOptions.baseAttributes(true);
			dkRetrieveOptions.basePropertyAclName(true);
			shareItem.retrieve(dkRetrieveOptions.dkNVPair());
			DKCommonPrivilege dkCommonPrivilegeShareItem = dsExt.getCommonItemPrivilege(shareItem);
			permissionToShare = CMBaseUtil.checkAuthorization(dkCommonPrivilegeShareItem, 1);
		} catch (Exception ex) {
			// Any failure during connection, retrieval or the check leaves permissionToShare
			// false.
			TaskLogger.severe(CLASS_NAME, "CMHasPermissionToBoxShare", "Exception occured.", ex);;
		} finally {
			// The datastore is disconnected only if still connected and is always destroyed;
			// errors while closing are logged and do not change the result.
			if (dsICM != null) {
				try {
					if (dsICM.isConnected())
						dsICM.disconnect();
					dsICM.destroy();
				} catch (Exception ex) {
					TaskLogger.severe(CLASS_NAME, "CMHasPermissionToBoxShare", "Exception closing datastore.", ex);
				}
			}
		}
		return permissionToShare;
	}


	/**
	 * @param request : HttpServletRequest.
	 * @param specificTaskRequest : JSON Object 
	 * @param userId :  sting userName
	 * @param userPassword : string password
	 * @param LTPATokenFromRequest : string LTPA Token from request
	 * @return  boolean : present user can share the selected objects or not
	 */
	private boolean P8HasPermissionToBoxShare(HttpServletRequest request, JSONObject specificTaskRequest, String userId, String userPassword, String LTPATokenFromRequest) {
		TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Entering P8HasPermissionToBoxShare");
		String docId = (String) specificTaskRequest.get("sourceItemIds");
        String sourceRepositoryUri = (String) specificTaskRequest.get("sourceRepositoryUri");
        String sourceObjectStore = (String) specificTaskRequest.get("sourceObjectStore");
        boolean permissionToShare = false;
        // proceed stays true until one sign-in method obtains a domain, so each later method is
        // tried only if every earlier one was skipped or failed. credentialsRejected records that
        // a method threw, and that blocks the ambient-subject attempt.
        boolean proceed = true;
        boolean credentialsRejected = false;
        ServerInfo serverInfo = null;
        Domain domain = null;
        try{
	        try {
	        	// Step one uses the id and password from the Authorization header, only when both
	        	// are present.
	        	if (proceed && (userId != null && userPassword != null)) {
	        		TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare","Validating request using userId = " + userId);
	        		serverInfo = P8TaskUtils.fetchP8Domain(sourceRepositoryUri, userId, userPassword);
	        		domain = serverInfo.getDomain();
	        		proceed = false;
	        	}
	        } catch (Exception ex1) {
	            TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Exception using user credentials. Exception = " + ex1.getMessage());
	            credentialsRejected = true;
	        }
	        try {
	        	// Step two uses a non-blank LTPA token. A blank but non-null token skips both this
	        	// step and step three, leaving only the ambient subject.
	        	if (proceed && (LTPATokenFromRequest != null && !LTPATokenFromRequest.trim().isEmpty())) {            	
	        		TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Validating request using LTPA token.");
	        		Subject subjectFromLTPA = null;
	        		// On WAS the subject is built from the token; on the other path
	        		// getSubjectForWL is called without the token.
	        		if (Utils.isWAS()){
	        			TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Fetching WAS subject.");
	                    subjectFromLTPA = TaskUtils.getSubjectForWAS(LTPATokenFromRequest);
	                }
	                else {
	                	TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Fetching WL subject.");
	                    subjectFromLTPA = TaskUtils.getSubjectForWL();
	                }
	        		domain = P8TaskUtils.fetchP8Domain(sourceRepositoryUri, subjectFromLTPA);
	        		// The user id falls back to the userId field of the request when the header
	        		// gave none.
	        		if (userId == null) {
	        			userId = (String) specificTaskRequest.get("userId");
	        		}
	        		proceed = false;
	        	} 
	        } catch (Exception ex2) {
	        	 TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Exception using LTPA token. Exception = " + ex2.getMessage());
	        	 credentialsRejected = true;
	        }
	        try {
	        	// Step three runs only when id, password and token are all null.
	        	if(proceed && (userId == null && userPassword == null && LTPATokenFromRequest == null)) {
	        		TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Validating request using UMS Access Token");
	        		domain = P8TaskUtils.fetchP8Domain(sourceRepositoryUri);
	        		userId = (String) specificTaskRequest.get("userId");		
	        		proceed = false;
	        	}
	        }catch (Exception ex3){
	        	 TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Exception using LTPA token. Exception = " + ex3.getMessage());
	        	 credentialsRejected = true;
	        }
	        try {
	        	// The ambient subject is tried only if no earlier method threw. If user
	        	// credentials were rejected and no token was sent, domain stays null here.
	        	// getConnection then throws, and the outer catch returns false.
	        	if (proceed && !credentialsRejected) {
	        		TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Attempting to connect to CPE using ambient subject. ");
	        		domain = P8TaskUtils.fetchP8DomainUsingAmbientSubject(sourceRepositoryUri);
	                if (userId == null) {
	                	userId = (String) specificTaskRequest.get("userId");
	                }
	            }
	        }catch (Exception ex4) {	        	
	        	 TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Erxception fetching domain. Exception = " + ex4.getMessage());
        	}
			
	        Connection connection = domain.getConnection();
	        // setup P8 UserContext
	        UserContext.get().setLocale(request.getLocale());
	        ObjectStore os = P8TaskUtils.fetchObjectStoreInstance(domain, sourceObjectStore);
	        // The connection carries the resolved user id, the current UserContext subject and the
	        // object store's symbolic name.
	        P8Connection p8Connection = new P8Connection(connection, userId, UserContext.get().getSubject(),  domain, os.get_SymbolicName(), sourceRepositoryUri, false, null);
	        TaskLogger.fine(CLASS_NAME, "P8HasPermissionToBoxShare", "Completed connecting to P8.");
	        // The share check runs on the single document id taken from sourceItemIds; any
	        // exception above leaves the result false.
	        permissionToShare = P8Util.hasPermissionToBoxShare(request, p8Connection, docId);
        } catch (Exception ex) {
        	TaskLogger.severe(CLASS_NAME, "P8HasPermissionToBoxShare", "Exception : ", ex);
        }    
        return permissionToShare;
	}

	
   
}
