package com.ibm.ecm.icm.boxeventhandlers;

import com.box.sdk.BoxEvent;
import com.eclipsesource.json.JsonObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.messages.Message;
import com.ibm.ecm.icm.util.P8ConnectionUtil;
import com.ibm.icm.edc.api.DefaultServiceManagerFactory;
import com.ibm.icm.edc.api.ServiceManager;
import com.ibm.icm.edc.api.TaskService;
import com.ibm.json.java.JSONObject;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler to process the Box document event.
 * This handler will schedule a new task to copy uploaded Box document to P8
 * depending on parameters supplied. 
 * 
 */
public class BoxDocumentEventHandler extends BaseHandler {
	//Class name of this class.
	private static final String CLASS_NAME = "BoxDocEventHandler";
	
	 //P8 document type - string parameter passed from config
	private String p8DocType;
	
	//whether the box document should be copied to Case - boolean parameter passed from config
	private Boolean bFileDocToCase;
	
	//solution - only documents uploaded to cases under this solution will be copied
	private String solutionName;
	
	public BoxDocumentEventHandler(final String targetRepositoryId,Logger logger, JSONObject handlerParams) {
		super(targetRepositoryId, logger, handlerParams);
		// These casts require the configured values to be a String and a Boolean, or construction
		// throws ClassCastException. An absent fileDocToCase leaves the field null, and building
		// the task request then throws NullPointerException.
		this.p8DocType =(String) handlerParams.get("documentClass");
		this.bFileDocToCase = (Boolean) handlerParams.get("fileDocToCase");
		this.solutionName = (String) handlerParams.get("solution");
	}
	
	@Override
	public boolean eventSupported(final BoxEvent boxEvent) {
		//only UNKNOWN (or, as the served SDK names them, task assignment update) box events of type task_assignment are handled
		String eventName = boxEvent.getType().name();
		// The Box SDK reports event types it has no constant for as UNKNOWN, so the real type is
		// read from the raw JSON "type" field.
		if (eventName.equalsIgnoreCase("UNKNOWN") || boxEvent.getType() == BoxEvent.Type.TASK_ASSIGNMENT_UPDATE) {
			JsonObject value = boxEvent.getSourceJSON();
			// A missing "type" yields "", which is not supported.
			eventName = value.getString("type", "");
			if (eventName != null && eventName.equalsIgnoreCase("task_assignment")) {
				//box task completed
				return true;
			} 
		} 
		
		return false;
	}
	
	@Override
	public String getName() {
		return getLocalizedMsg("A0822I.ICM_COPY_BOX_DOC_HANDLER_NAME", null);
	}
	
	@Override
	public void processBoxEvent(BoxEvent boxEvent, String caseId) {
		final String functionName = "processBoxEvent";
		logger.logp(Level.FINE, CLASS_NAME, functionName, "Start handler to process box document upload event");
		
		//get the case's solution name
		String solName = getSolutionName(caseId);
		//check against configuration. schedule task only when solutions match
		if (solName != null && solName.equalsIgnoreCase(this.solutionName)) {
			scheduleCopyBoxDoc2Case(boxEvent, caseId);
		} else {
			logger.logp(Level.FINE, CLASS_NAME, functionName, "Box event occurs on different solution. skip it. event solution:" + solName);
		}
		logger.logp(Level.FINE, CLASS_NAME, functionName, "Done handler box document upload event");
	}

	/**
	 * Gets the name of the parent solution for the given case ID.
	 * 
	 * @param caseId Case identifier.
	 * @return Solution name, or null if it cannot be retrieved.
	 */
	private String getSolutionName(final String caseId) {
		
		try {			
			// Every exit from this block pops the current UserContext subject, including failures.
			ObjectStoreReference targetOSRef = P8ConnectionUtil.getTargetOSRef(this.targetRepositoryId);
			PropertyFilter propFilt = new PropertyFilter();
			// Only Id and the parent solution reference are fetched here; the solution folder's
			// name is loaded separately by the refresh below.
			propFilt.addIncludeProperty(1, null, null, "Id", null);
			propFilt.addIncludeProperty(1, null, null, "CmAcmParentSolution", null);
			Folder caseFolder = Factory.Folder.fetchInstance(
					targetOSRef.fetchCEObject(), new Id(caseId), propFilt);
			// A case without a parent solution gives null here; the refresh then throws, and null
			// is returned.
			Folder solFolder = (Folder)caseFolder.getProperties().getObjectValue("CmAcmParentSolution");
			solFolder.refresh(new String[] { "FolderName" });
			
			return solFolder.get_FolderName();
			

		} catch (Exception ex) {
			// Any failure is logged and yields null, which processBoxEvent treats as a different
			// solution.
			final String logMsg = "Validation error: cannot get solution name from case id:" + caseId;
			logger.logp(Level.SEVERE, CLASS_NAME, logMsg, ex.getLocalizedMessage());
		
		} finally {
			UserContext uc = UserContext.get();
			if (uc != null) {
				uc.popSubject();
			}
		}
		
		return null;
	}
	
	/**
	 * Create a task scheduler request JSON object in accordance with the CopyBoxFileToCaseTask data structure.  
	 * @param boxDocId .. Box document ID
	 * @param caseId .. Case identifier
	 * @param boxDocName .. Box document name
	 * @return task schedule request
	 */
	private JSONObject constructTaskScheduleRequest(final String boxDocId, final String caseId, final String boxDocName) {
		JSONObject taskRequest = new JSONObject();
		taskRequest.put("name", getLocalizedMsg("A0819I.ICM_COPY_BOX_DOC_TASK_INSTANT_NAME", boxDocName));
		// Unboxing: a null fileDocToCase throws NullPointerException here.
		if (this.bFileDocToCase) {
			taskRequest.put("description", getLocalizedMsg("A0821I.ICM_COPY_BOX_DOC_TASK_DESCRIPTION_CASE",this.p8DocType));
		} else {
			taskRequest.put("description", getLocalizedMsg("A0820I.ICM_COPY_BOX_DOC_TASK_DESCRIPTION_P8",this.p8DocType));
		}
		
		taskRequest.put("handlerClassName","com.ibm.ecm.icm.tasks.CopyBoxFileToCaseTask");
		taskRequest.put("parent", "Navigator");
		taskRequest.put("logLevel", "FINE");
		// The start time is the current time, so the task is due at once.
		taskRequest.put("startDateTime", new Long(System.currentTimeMillis()));
		taskRequest.put("caseID", caseId);
		taskRequest.put("boxDocID", boxDocId);
		taskRequest.put("initiatingDocType", this.p8DocType);
		taskRequest.put("repositoryId", targetRepositoryId);
		taskRequest.put("fileDocToCase", bFileDocToCase);
		return taskRequest;
	}
	
	private void scheduleCopyBoxDoc2Case(final BoxEvent boxEvent, final String caseId){
		final String functionName = "scheduleCopyBoxDoc2Case";
		//schedule an instant task to copy Box document to P8
		String boxDocId = ((JsonObject)boxEvent.getSourceJSON().get("item")).getString("id", "");
		// The name is read from the top level of the event JSON, not from "item"; if it is
		// missing, the name is "".
		String boxDocName = boxEvent.getSourceJSON().getString("name","");
		
		logger.logp(Level.FINE, CLASS_NAME, functionName, "Schedule a new task to copy Box document to P8. Box doc Id: " + boxDocId + ",name: " + boxDocName);
		//get the task service used to schedule the copy task
		TaskService taskService = getTaskService();
		// Null means the task manager login lookup failed; the event is then dropped with nothing
		// scheduled.
		if (taskService == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "Error from scheduleCopyBoxDoc2Case function" , "Unexpected error");
			return;
		}

		JSONObject taskRequest = constructTaskScheduleRequest(boxDocId, caseId, boxDocName);
		JSONObject result = taskService.scheduleTask(taskRequest);
		logger.logp(Level.FINE, CLASS_NAME, functionName, "result from schedule task" + result.toString());
	}
	
	/**
	 * A new service manager is requested on every call; nothing is cached.
	 */
	protected TaskService getTaskService(){	
		Properties props =null;
		
		try {
			props = P8ConnectionUtil.getTaskMgrLogin(this.targetRepositoryId);
		} catch (Exception ex) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getTaskService", ex.getMessage());
			return null;
		}
	
		ServiceManager serviceManager = DefaultServiceManagerFactory.getInstance()
				.getServiceManager(props);
		TaskService taskService = serviceManager.getTaskService();
		return taskService;
	}
	
	/**
	 * Loads resource and returns the resulting text string formatted using
	 * the object array for replacement variables.
	 * 
	 * @param labelID Label ID. 
	 * @param param Parameter object.
	 * @return Localized message.
	 */
	private String getLocalizedMsg(final String labelID, final String param) {
		Message msgBundle = null;
		// Without a parameter, the message is formatted with no substitution values.
		if (param != null) {
			msgBundle = new Message(labelID, new Object[] { param });
		} else {
			msgBundle = new Message(labelID);
		}		
		
		return msgBundle.getFormattedText();
	}
}
