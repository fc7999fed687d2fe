/*
 * Copies one Box file into a P8 object store as a new document of the class named in the task
 * info. getTaskParameters must run before logonWithServerToken, because logging in resolves
 * targetOSRef from the repository id, and performTask later fetches the object store from that
 * reference. The Box file's name becomes the title and retrieval name, and its MIME type is looked
 * up from the extension. When fileDocToCase is true, the document and its filing into the case
 * folder are committed together in one updating batch; otherwise only the document is saved.
 * Errors are logged, recorded and rethrown as RuntimeException, and the finally block closes the
 * download stream and pops the current UserContext subject.
 */
package com.ibm.ecm.icm.tasks;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxFile;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.box.BoxConnectionInfo;
import com.ibm.casemgmt.api.box.BoxServerToken;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.ecm.icm.util.P8ConnectionUtil;
import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.commonj.work.Utils;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/*
 * Copies a Box file into the P8 repository as a new document.
 * Task info parameters:
 *   caseID, boxDocID, initiatingDocType (document class), repositoryId,
 *   fileDocToCase: if true, the new document is also filed into the case folder.
 */
public class CopyBoxFileToCaseTask extends BaseTask {
    private static String CLASS_NAME = "CopyBoxFileToCaseTask";
    /**
     * Set by logonWithServerToken; getDownloadStream and the BoxFile lookup need it to be
     * non-null, so logon must come first.
     */
    private transient BoxAPIConnection boxConnection = null;

    /**
     * Set from task info by getTaskParameters; a key missing from the JSON leaves its field null.
     */
    private String targetRepositoryId;
    private String caseId;
    private String boxDocId;
    /**
     * Unboxed by the if test in performTask, so a missing fileDocToCase key throws a
     * NullPointerException there, which the Throwable handler records as a failure.
     */
    private Boolean bFileDocToCase;
    /**
     * Assigned as a side effect of getServerTokenCredentials, not by getTaskParameters.
     */
    private ObjectStoreReference targetOSRef;
    private String docClassName;
    private ObjectStore targetOS;

    // constructor
    public CopyBoxFileToCaseTask(Task task, File logDirectory) throws IOException {
        super(task, logDirectory);
    }

    public void performTask()  {
        String functionName = "performTask";
        TaskLogger.fine(CLASS_NAME, functionName, "Enter Copy Box File to Case task.");

        InputStream inputStream = null;
        try {
        // The full task JSON is written to the audit record before any parameter is read.
        JSONObject taskInfo = (JSONObject) JSONObject.parse(task.getTaskInfo());
        addAuditRecord("CopyBoxFileToCase TaskInfo","Triggered by box document upload events", "Start adding box document to P8", taskInfo.toString());

        getTaskParameters(taskInfo);

        // Resolves targetOSRef as well as the Box connection; both are used below.
        logonWithServerToken();

        BoxFile file = new BoxFile(boxConnection, boxDocId);

        // Get the file information
        BoxFile.Info info = file.getInfo("id", "name", "extension");

        TaskLogger.fine(CLASS_NAME, functionName, "Box DocID:" + boxDocId + ", docName:" + info.getName());

        // The stream must stay open until the checkin is persisted by save or updateBatch, because
        // the content is read then. It is closed in the finally block.
        inputStream = this.getDownloadStream(boxDocId);

        // create P8 doc
        targetOS = targetOSRef.fetchCEObject();
        // Creates the document in memory only; nothing reaches the repository until save or
        // updateBatch.
        Document doc = Factory.Document.createInstance(this.targetOS, docClassName);
        ContentTransfer ct = Factory.ContentTransfer.createInstance();
        ct.setCaptureSource(inputStream);    
        // The MIME type comes from the extension alone, not from the downloaded bytes.
        String mimeType = MimeTypeUtil.getMimeType(info.getExtension());

        ct.set_ContentType(mimeType);
        ct.set_RetrievalName(info.getName());

        // Add new Content Transfer to ContentElementList
        ContentElementList cel =  Factory.ContentElement.createList();

        cel.add(ct);

        doc.set_ContentElements(cel);

        doc.getProperties().putValue("DocumentTitle", info.getName());

        // Marks the pending content as a major version; the content stream is read only when the
        // change is committed.
        doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
                  
        if (bFileDocToCase){
            // NO_REFRESH means the committed objects are not re-fetched from the server
            // afterwards.
            UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(this.targetOS.get_Domain(), RefreshMode.NO_REFRESH);

            // Fetchless instances make no server call, so a wrong caseID only fails when the batch
            // is committed.
            Case caseInstance = Case.getFetchlessInstance(targetOSRef, new Id(caseId));        
            Folder caseFolder = caseInstance.getFolderReference().getFetchlessCEObject();

            // AUTO_UNIQUE makes the server pick a distinct containment name if one already exists
            // in the folder, and DEFINE_SECURITY_PARENTAGE makes the case folder the document's
            // security parent.
            ReferentialContainmentRelationship rcr = caseFolder.file(
                    doc, 
                    AutoUniqueName.AUTO_UNIQUE, 
                    null,
                    DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);

            // The document and its containment relationship go into one batch, so the filing is
            // committed together with the new document.
            batch.add(doc, null);
            batch.add(rcr, null);
            batch.updateBatch();
        } else {
            doc.save(RefreshMode.NO_REFRESH);
        }
        TaskLogger.fine(CopyBoxFileToCaseTask.class.toString(), functionName, "Done adding P8 doc");
        }catch (EngineRuntimeException e){
            TaskLogger.severe(CLASS_NAME, functionName, "P8 error", e);
            if (e.getExceptionCode() == ExceptionCode.E_NOT_AUTHENTICATED ){
                TaskLogger.fine(CLASS_NAME, functionName, "Invalid login credentials supplied - please try again");
            }
            else if (e.getExceptionCode() == ExceptionCode.API_UNABLE_TO_USE_CONNECTION){
                TaskLogger.fine(CLASS_NAME, functionName, "Unable to connect to server.  Please check to see that URL is correct and server is running");
            }
            addError(e);
            throw new RuntimeException(e);
        } catch (Throwable ex) {
            TaskLogger.severe(CLASS_NAME, functionName, "Unexpected error", ex);
            addError(new Long(0), Utils.captureStackTrace(ex));
            setTaskStatus(Constants.TASK_STATUS_FAILED);
            throw new RuntimeException(ex);
        }finally{
            // The stream is closed only here, after the save or batch that read it; a close
            // failure is logged, not thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    TaskLogger.fine(CLASS_NAME, functionName, "Unable to close download stream");
                }
            }
            // Runs on every exit path, including failures that happen before any P8 call.
            UserContext userCtx = UserContext.get();
            if (userCtx!=null){
               userCtx.popSubject();
            }   
            
            TaskLogger.fine(CLASS_NAME, functionName, "Exit Copy Box File to Case.");
        } 	

    }

    /**
     * Each value is cast straight from the JSON; a value of another type throws ClassCastException
     * into performTask's handler.
     */
    private void getTaskParameters(JSONObject taskInfo){

        this.caseId = (String)taskInfo.get("caseID");
        this.boxDocId = (String)taskInfo.get("boxDocID");
        this.docClassName = (String)taskInfo.get("initiatingDocType");
        this.targetRepositoryId = (String)taskInfo.get("repositoryId");
        this.bFileDocToCase = (Boolean)taskInfo.get("fileDocToCase");

    }

    /**
     * Failures are recorded, status 128 is set, and the failure is rethrown as a RuntimeException.
     */
    private void logonWithServerToken() {
        try{
            BoxConnectionInfo boxConnInfo = this.getServerTokenCredentials();

            BoxServerToken boxServerToken = new BoxServerToken(boxConnInfo);

            this.boxConnection = boxServerToken.login();

        } catch (Exception ex) {
            addError(new Long(0), Utils.captureStackTrace(ex));
            setTaskStatus(Constants.TASK_STATUS_FAILED);
            throw new RuntimeException(ex);
        }
    }

    /**
     * On failure this records the error, marks the task failed and returns null instead of
     * throwing.
     */
    private BoxConnectionInfo getServerTokenCredentials() {

        try{
        	targetOSRef =  P8ConnectionUtil.getTargetOSRef(this.targetRepositoryId);

            BoxConnectionInfo boxConnInfo = BoxConnectionInfo.retrieveBoxConnectionInfo(targetOSRef);

            return boxConnInfo;
        } catch (Exception ex) {
            addError(new Long(0), Utils.captureStackTrace(ex));
            setTaskStatus(Constants.TASK_STATUS_FAILED);
        }

        return null;
    }

    /**
     * For itemId "123" this requests base URL + "files/123/content". Throws a RuntimeException if
     * the request fails.
     */
    private InputStream getDownloadStream(String itemId) {
        InputStream input = null;

        String reqStr = this.boxConnection.getBaseURL()
                + "files/" + itemId + "/content";
        try {
            URL url = new URL(reqStr);
            BoxAPIRequest request = new BoxAPIRequest(this.boxConnection, url, "GET");
            BoxAPIResponse response = request.send();

            // The response body is returned still open; performTask closes it after the document
            // has been committed.
            input = response.getBody();
        } catch(Exception ex) {
            addError(new Long(0), Utils.captureStackTrace(ex));
            setTaskStatus(Constants.TASK_STATUS_FAILED);
            throw new RuntimeException(ex);
        }

        return input;
    }
}
