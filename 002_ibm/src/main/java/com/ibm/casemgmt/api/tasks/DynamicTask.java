package com.ibm.casemgmt.api.tasks;

import com.filenet.api.constants.LifecycleChangeFlags;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TaskState;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.CmTask;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.CaseType;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.TaskDisabledState;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.objectref.TaskReference;
import com.ibm.casemgmt.api.properties.CaseMgmtProperties;
import com.ibm.casemgmt.api.properties.CaseMgmtProperty;
import com.ibm.casemgmt.api.tasks.flows.JsonToVWDefinition;
import com.ibm.casemgmt.intgimpl.ApiObjectFactory;
import com.ibm.casemgmt.intgimpl.CEConstants;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.DeployedSolutionCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.messages.Message;

import filenet.vw.api.VWCreateLiveWOResult;
import filenet.vw.api.VWDynamicLaunchResult;
import filenet.vw.api.VWException;
import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWTransferResult;
import filenet.vw.api.VWValidationError;
import filenet.vw.api.VWWorkflowCollectionDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a task based on the IBM Content Engine task class
 * CmAcmDynamicTask. The task workflow is generated from a JSON model that
 * must be passed to created instances of {@link DynamicTask}.
 * 
 */
public class DynamicTask
        extends Task
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    // Register the factory handler for the dynamic task class.
    private static final ApiObjectFactory.TaskHandler factoryHandlerImpl = new FactoryHandlerImpl();

    /**
     * Initializes the class.
     */
    static {
        // The handler is registered only once this class is initialized, so the factory cannot
        // produce DynamicTask instances before then.
        ApiObjectFactory.registerTaskHandler(factoryHandlerImpl);
    }

    private DynamicTask(CmTask c)
    {
        super(c);
    }

    static DynamicTask initializeFromCmTask(CmTask cmTask)
    {
        return new DynamicTask(cmTask);
    }

    /**
     * Instantiates a {@link DynamicTask} object. The object must be saved before it can be launched. When it is
     * started and saved, a workflow is generated from the flow data, transferred and launched.
     * 
     * @param taskName
     *            - the task name
     * @param valid
     *            - the flow data is valid
     * @param flowJsonStr
     *            - the JSON String representation
     * @param caseObj
     *            - the Case
     * @return the task instance
     */
    public static DynamicTask createPendingInstance(String taskName, boolean valid, String flowJsonStr, Case caseObj)
    {
        CaseMgmtLogger.entering(logger, DynamicTask.class.getCanonicalName(), "createPendingInstance");

        // Get the target object store of the case, its case type name,
        // and its case folder class GUID.
        ObjectStore targetOS = caseObj.getFolderReference().getParentObjectReference().getFetchlessCEObject();
        Folder caseFolder = caseObj.getFolderReference().getFetchlessCEObject();
        try {
            // The fetchless folder holds no properties; its class description is needed to choose
            // the task class and the workflow restrictions.
            caseFolder.fetchProperties(new String[]
            {"ClassDescription"});
        } catch (EngineRuntimeException e) {
            // Only a missing case folder becomes CASE_NOT_FOUND; other engine errors propagate
            // unchanged.
            if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0090E.FAILED_TO_RETRIEVE_CASE_FOLDER", e, ErrorCategory.CASE_NOT_FOUND, new Object[]{e.getLocalizedMessage()});
            } else {
                throw e;
            }
        }
        String caseTypeName = caseFolder.get_ClassDescription().get_SymbolicName();
        String caseTypeGuid = caseFolder.get_ClassDescription().get_Id().toString();

        // Create the Content Engine task object that is the backing object
        // for the task instance and set its properties.
        CaseMgmtLogger.trace(logger, "creating cmTask");
        // The task class is derived from both the case type symbolic name and its class GUID.
        CmTask cmTask = Factory.CmTask.createInstance(targetOS, CEConstants.dynamicTaskClassSymbolicName(caseTypeName, caseTypeGuid));
        CaseMgmtLogger.trace(logger, "done - creating cmTask");

        Properties properties = cmTask.getProperties();
        properties.putValue("CmAcmTaskName", taskName);
        // Coordinator links the task to the case folder; generateAndLaunchWorkflow reads the case
        // type and case id back from it.
        properties.putValue("Coordinator", caseObj.getFolderReference().getFetchlessCEObject());
        properties.putValue("CmAcmFlowData", flowJsonStr);
        properties.putValue("CmAcmIsValid", valid);

        // Create the task instance and set the pending action.
        DynamicTask task = DynamicTask.initializeFromCmTask(cmTask);
        // Sets the pending create, so the first save() takes the create branch instead of
        // launching.
        task.initializePending();

        CaseMgmtLogger.exiting(logger, DynamicTask.class.getCanonicalName(), "createPendingInstance");

        return task;
    }

    /**
     * Sets that the object was created pending.
     */
    private void initializePending()
    {
        createPendingAction = new TaskCreatePendingAction();
    }

    /**
     * Gets the JSON flow data representing the task workflow
     * 
     * @return the JSON flow data representing the task workflow.
     */
    public String getFlowData()
    {
        Properties props = getCmTask().getProperties();
        return props.getStringValue("CmAcmFlowData");
    }

    /**
     * Determines if the flow data is valid and can be launched.
     * 
     * @return true if the task instance flow data is valid and set properly.
     */
    public boolean isFlowDataValid()
    {
        boolean isValid = false;
        Properties props = getCmTask().getProperties();
        Boolean valid = props.getBooleanValue("CmAcmIsValid");
        // A missing CmAcmIsValid value counts as invalid.
        if (valid != null)
            isValid = valid;

        return isValid;
    }

    /**
     * Sets the flow data representing the task workflow.
     * 
     * @param name
     *            - task instance name
     * @param isvalid
     *            - is a valid task
     * @param flowData
     *            - flow data representing the task workflow
     */
    public void setFlowData(String name, boolean isvalid, String flowData)
    {
        TaskState state = getCmTask().get_TaskState();
        // Flow data changes only while the task is waiting or ready and has no conflicting pending
        // action; otherwise the call does nothing and throws nothing.
        if ((state == TaskState.WAITING_ALL || state == TaskState.WAITING_PRECONDITION || state == TaskState.WAITING_PREDECESSORS || state == TaskState.READY) && !hasConflictingPendingAction())
        {
            Properties props = getCmTask().getProperties();

            props.putValue("CmAcmTaskName", name);
            props.putValue("CmAcmFlowData", flowData);
            props.putValue("CmAcmIsValid", isvalid);
        }
    }

    /**
     * Marks the task start. The task is started when {@link #save(RefreshMode)}
     * is called.
     */
    @Override
    public void setStarted()
    {
        // A start is marked only when there is no conflicting pending action, the task is enabled
        // and CmAcmIsValid is true; otherwise one of the two exceptions below is thrown.
        if ((!hasConflictingPendingAction()) && (getDisabledState() == TaskDisabledState.ENABLED) && isFlowDataValid()){
            startPending = true;
        } else if (hasConflictingPendingAction()){
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0549E.TASK_PENDING_ACTIONS_ERROR", ErrorCategory.INCORRECT_STATE, new Object[0]);
        }else{
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0548E.TASK_CHANGE_STATE_STARTED_ERROR", ErrorCategory.INCORRECT_STATE, new Object[0]);
        }
    }

    /*
     * Saves the task. Does not save properties of the case or other objects.
     * Properties must be saved separately.
     * 
     * <p> If create is pending, the task is saved. Otherwise, if the task has
     * been marked as started, the workflow is generated and launched before
     * the task is saved.
     */
    @Override
    public void save(RefreshMode refreshMode)
    {
        CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "save");

        // Get the start time for recording the start duration.
        PCH.DurationRecorder startDuration = null;
        // Start timing is taken only when the task already exists and a start was requested.
        if ((createPendingAction == null) && (startPending)){
            ObjectStoreReference targetOS = new ObjectStoreReference(task.getObjectStore());
            String targetOSName = TargetObjectStoreCallCache.getInstance(targetOS).getSymbolicName();
            startDuration = PCH.startRecordRPCDuration(targetOSName, "API", "Start Task");
        }

        if (isCreatePending()){
            task.save(refreshMode);

            // With any other refresh mode the pending create stays set, so a later save goes
            // through the create branch again.
            if (refreshMode == RefreshMode.REFRESH){
                // a refresh indicates a successful save. Update task reference data
                createPendingAction = null;
                // The id is read only here, after the refresh has loaded it from the server.
                taskId = task.get_Id();
                taskReference = new TaskReference(task);
            }            
        } else {
            // start the workflow.  A task must be created before being started.
            if (isStartPending())
                generateAndLaunchWorkflow();

            // save the task.
            task.save(refreshMode);

            if (refreshMode == RefreshMode.REFRESH)
                // a refresh indicates a successful save. Update task startPending flag
                startPending = false;
        }
        
        // startDuration is set only when a start was requested for an existing task, so the start
        // event and its duration are recorded only in that case.
        if (startDuration != null){
            ObjectStoreReference targetOS = new ObjectStoreReference(task.getObjectStore());
            String targetOSName = TargetObjectStoreCallCache.getInstance(targetOS).getSymbolicName();
            PCH.recordRPCEvent(targetOSName, "API", "Start Task");
            PCH.stopRecordDuration(startDuration);
        }

        CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "save");
    }

    /**
     * Generates the dynamic task workflow, transfers it to the process
     * service and launches the live workflow.
     **/
    private void generateAndLaunchWorkflow()
    {
        CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "generateAndLaunchWorkflow");

        VWSession session = null;
        VWWorkflowDefinition wfDef = null;
        Id caseId;
        String caseTypeName;

        try {
            Properties properties = task.getProperties();

            // retrieve the case from the Coordinator property
            PropertyEngineObject propPEO = (PropertyEngineObject) properties.get("Coordinator");
            ObjectReference objRef = propPEO.getObjectReference();
            // The case type name is the class identity of the Coordinator object.
            caseTypeName = objRef.getClassIdentity();
            caseId = new Id(objRef.getObjectIdentity());

            // Create a fetchless CaseType to get the VWSession.
            ObjectStoreReference osRef = getTaskReference().getParentObjectReference();
            CaseType caseType = CaseType.getFetchlessInstance(osRef, caseTypeName);
            session = caseType.getVWSession();
            String solutionName = caseType.getSolutionName();
            Id caseTypeId = caseType.getId();

            // get the solution prefix
            DeployedSolutionCallCache deployedSolutionCallCache = DeployedSolutionCallCache.getInstance(osRef, solutionName);
            String solutionPrefix = deployedSolutionCallCache.getSolutionPrefix();

            Case caseObj = Case.getFetchlessInstance(osRef, caseId);

            // Collect the symbolic names of the case properties
            CaseMgmtProperties cmProps = caseObj.getProperties();
            List<CaseMgmtProperty> propertiesList = cmProps.asList();
            Set<String> caseProperties = new HashSet<String>();
            for (CaseMgmtProperty p : propertiesList){
                caseProperties.add(p.getSymbolicName());
            }

            // get the CmAcmFlowData String (which should be a json string)
            String strFlowJson = properties.getStringValue("CmAcmFlowData");

            // The flow data must parse as a JSON object; a parse failure surfaces as A0744E.
            JSONObject flowJson = new JSONObject(strFlowJson);

            // The task's class description id is passed, not the task object id.
            wfDef = generateWorkflow(solutionPrefix, solutionName, caseTypeName, caseTypeId, task.get_ClassDescription().get_Id(), flowJson, caseProperties);

            // Log the workflow XML
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            // This collection exists only to serialize the definition for the log; its name has no
            // other use.
            VWWorkflowCollectionDefinition wird = new VWWorkflowCollectionDefinition();
            wird.setName("Just for Printing");
            wird.addWorkflow(wfDef);
            wird.write(bos);
            CaseMgmtLogger.info(logger, "XML representation of Dynamic Task flow: " + bos.toString());

            // launch the workflow
            launchWorkflow(session, wfDef, caseId, flowJson);
        } catch (VWException vwe) {
            // Workflow and JSON failures are reported under the same message key with the cause
            // attached.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0744E.CUSTOM_TASK_GENERATE_LAUNCH_ERROR", vwe, new Object[]{vwe.getLocalizedMessage()});
        } catch (JSONException je) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0744E.CUSTOM_TASK_GENERATE_LAUNCH_ERROR", je, new Object[]{je.getLocalizedMessage()});
        } finally {
            // The exit trace runs even when an exception is thrown.
            CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "generateAndLaunchWorkflow");
        }
    }

    private VWWorkflowDefinition generateWorkflow(String solutionPrefix, String solutionName, String caseTypeName, Id caseFolderClassId, Id taskId, JSONObject json, Set<String> caseProperties)
            throws JSONException
    {
        CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "generateWorkflow");

        VWWorkflowDefinition wfDef = initWorkflowDefinition(solutionPrefix, solutionName, caseTypeName, caseFolderClassId, taskId, json);

        // The map is built into wfDef in place, so the returned definition carries it.
        JsonToVWDefinition jsonToVW = new JsonToVWDefinition(wfDef, wfDef.getName());
        // Create the workflow map 
        jsonToVW.createWorkflow(json, caseProperties);

        CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "generateWorkflow");

        return wfDef;
    }

    /*
     * Initializes the workflow definition for the dynamic task.
     */
    private VWWorkflowDefinition initWorkflowDefinition(String solutionPrefix, String solutionName, String caseTypeName, Id caseFolderClassId, Id taskId, JSONObject json)
            throws JSONException, VWException
    {
        CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "initWorkflowDefinition");

        String taskName = getName();

        VWWorkflowDefinition wfDef = new VWWorkflowDefinition();
        wfDef.setName(taskName);

        // Initialize the JSON description field if provided
        if (json.containsKey("description")){
            // The description value must be a JSON string, or the cast fails.
            wfDef.setDescription((String) json.get("description"));
        }

        // Initialize the workflow properties
        wfDef.setEventLogName(caseTypeName);
        wfDef.setRosterName(getRosterName());
        wfDef.setTransferFlag(true);
        wfDef.setAuthorTool("IBM CaseWidgets DynamicTasks");
        wfDef.setBaseWorkClassName("CaseWorkObject");

        // Prefix-qualified solution name, delimited with quotes.
        VWFieldDefinition wfField = wfDef.createFieldUsingString("SolutionIdentifier", "\"" + solutionPrefix + "_" + solutionName + "\"", 2, false);
        wfField.setMergeType(1);

        // Case folder id, restricted to the case folder class.
        wfField = wfDef.createFieldUsingString("F_CaseFolder", "\"{00000000-0000-0000-0000-000000000000}\"", 512, false);
        wfField.setMergeType(1);
        wfField.setRequiredClass(new VWGuid(caseFolderClassId.toString()));

        // Dynamic task object id, restricted to the task class.
        wfField = wfDef.createFieldUsingString("F_CaseTask", "\"{00000000-0000-0000-0000-000000000000}\"", 512, false);
        wfField.setMergeType(1);
        wfField.setRequiredClass(new VWGuid(taskId.toString()));

        CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "initWorkflowDefinition");

        return wfDef;
    }

    /*
     * Validates the workflow. Validation errors cause an exception to be thrown.
     * Warnings are logged but do not cause an exception to be thrown. 
     */
    private void validateWorkflow(VWSession session, VWWorkflowDefinition wfDef)
            throws VWException
    {
        CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "validateWorkflow");

        VWValidationError[] validators = wfDef.validate(session, session.fetchSystemConfiguration(), null);
        // A null or empty result means nothing was reported and validation passes.
        if (validators != null && validators.length > 0){
            StringBuffer vError = new StringBuffer();
            StringBuffer vWarn = new StringBuffer();
            boolean hasErrors = false;
            for (int index = 0; index < validators.length; index++){
                String message = "\n" + validators[index].getName() + ": " + validators[index].getMessage();
                // level 1 marks an error, other levels are warnings
                if (validators[index].getLevel() == 1){
                    hasErrors = true;
                    vError.append(message);
                } else
                    vWarn.append(message);
            }
            // Warnings are logged even when errors are present; the errors are thrown afterwards.
            if (vWarn.length() > 0)
                CaseMgmtLogger.warn(logger, Message.getMessageFromKey("A0539W.DYNAMIC_TASK_WORKFLOW_VALIDATION_WARNINGS", wfDef.getName(), vWarn.toString()));
            if (hasErrors){
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0618E.DYNAMIC_TASK_WORKFLOW_VALIDATION_ERROR", vError.toString());
            }
        }

        CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "validateWorkflow");
    }

    /*
     * Launch the live workflow and set the process instance id, task state, and flow data.
     */
    private void launchWorkflow(VWSession session, VWWorkflowDefinition wfDef, Id caseId, JSONObject flowJson)
            throws VWException, JSONException
    {
        CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "launchWorkflow");

        // Check that the workflow is valid
        validateWorkflow(session, wfDef);

        // Names and values are parallel arrays and must stay in the same order.
        String fieldNames[] = new String[]
        {"F_CaseFolder", "F_CaseTask", "F_Subject"};
        Object fieldValues[] = new Object[]
        {new VWGuid(caseId.toString()), new VWGuid(getId().toString()), getName()};

        // may throw a VWException
        VWDynamicLaunchResult launchResult = session.launchDynamicWorkflow(wfDef, null, false,
                fieldNames, fieldValues);

        VWTransferResult transferResult = launchResult.getTransferResult();

        String errors[] = transferResult.getErrors();
        // Transfer errors abort before the task is refreshed or promoted, leaving it unchanged.
        if (errors != null && errors.length > 0){
            StringBuffer error = new StringBuffer();
            for (int j = 0; j < errors.length; j++){
                error.append(errors[j] + "\n");
            }
            CaseMgmtException cme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0619E.DYNAMIC_TASK_WORKFLOW_TRANSFER_ERROR", error.toString());
            CaseMgmtLogger.error(logger, cme.getLocalizedMessage(), cme);
            throw cme;
        }

        CaseMgmtLogger.trace(logger, "Dynamic task workflow transferred, name/version: " + wfDef.getName() + "/" + transferResult.getVersion());

        VWCreateLiveWOResult wobjResult = launchResult.getWorkObjectResults();

        // update the task with Process Instance ID, Task State, and Flow Data
        task.refresh();
        // Each changeState call queues one lifecycle promotion, so the task advances two steps;
        // both go out with the next save, after the launched work object number is recorded.
        task.changeState(LifecycleChangeFlags.PROMOTE);
        // The second promotion must stay paired with the first; removing it leaves the task one
        // lifecycle step short.
        task.changeState(LifecycleChangeFlags.PROMOTE);
        Properties props = task.getProperties();
        props.putValue("CmAcmProcessInstanceId", wobjResult.getWorkObjectNumber());
        // Rewrites the flow data as indented JSON, two spaces per level.
        props.putValue("CmAcmFlowData", flowJson.write(2));
        // Do not save here, because the save is performed by save(RefreshMode).

        CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "launchWorkflow");
    }

    @Override
    public BatchItemHandle addToBatch(UpdatingBatch ub)
    {
        // Dynamic tasks cannot take part in batches; they must be saved with save(RefreshMode).
        throw new UnsupportedOperationException();
    }

    @Override
    public void refreshFromBatch(UpdatingBatch ub, BatchItemHandle bih)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void loadTaskLaunchInfoRequiredAndWorkflowName()
    {
        // Only a missing value is filled in; a value already set is kept.
        if (createPendingAction.launchInfoRequired == null)
            createPendingAction.launchInfoRequired = false;
    }

    /*
     * The factory task handler.
     */
    private static class FactoryHandlerImpl
            implements ApiObjectFactory.TaskHandler
    {
        public int getClassDepth()
        {
            return 1;
        }

        public boolean handlesCmTask(CmTask cmTask)
        {
            ClassDescription taskClassDescription = cmTask.get_ClassDescription();

            // Determine by symbolic name if the class description indicates the
            // task is a dynamic task.
            boolean handles = taskClassDescription.get_SymbolicName().equalsIgnoreCase("CmAcmDynamicTask") || taskClassDescription.describedIsOfClass("CmAcmDynamicTask");
            return (handles);
        }

        public Object initializeFromCmTask(CmTask cmTask)
        {
            return DynamicTask.initializeFromCmTask(cmTask);
        }
    }
}
