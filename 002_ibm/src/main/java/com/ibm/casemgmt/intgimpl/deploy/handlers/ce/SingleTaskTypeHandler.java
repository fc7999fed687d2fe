/*
 * Deploys one task type from the solution definition into the target object store and binds it to
 * its workflow. preProcessSDF runs the SDF checks inside DeploymentStep objects and builds the
 * task class handler. prePEDeploy records the task on the case type, rebuilds the deployed task
 * info object, writes launch group, group mode and launch mode as property defaults on the task
 * class, and queues all changes in the caller's UpdatingBatch. postPEDeploy checks the workflow
 * against PE or IBM BPM, stores the validated field-to-property mappings, and creates, reuses or
 * deletes the launch subscription. The batch item handles kept on the fields are read back by the
 * two processBatchItem methods once the batch has been committed.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionInteger32;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.collection.StringList;
import com.filenet.api.collection.SubscribedEventList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.GuidConstants;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.events.ClassSubscription;
import com.filenet.api.events.EventAction;
import com.filenet.api.events.SubscribedEvent;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.constants.TriggerType;
import com.ibm.casemgmt.intgimpl.constants.WorkflowType;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentStep;
import com.ibm.casemgmt.intgimpl.deploy.handlers.CaseDeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.PropertyTemplateHandler;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.DeployedTaskTypeInfo;
import com.ibm.casemgmt.onebpm.ProcessModel;
import com.ibm.casemgmt.onebpm.ProcessServer;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumFieldDirection;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumFieldType;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumTaskLaunchMode;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumWorkflowType;
import com.ibm.xmlns.prod.ecm.acm.sdf.PropertyMapType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskType;
import com.ibm.xmlns.prod.ecm.acm.sdf.WorkflowPropertyMapsType;

import filenet.vw.api.VWException;
import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWServerException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;

/**
 * Holds per-task deployment state across the phases, so one instance serves exactly one task type.
 * labelVersions must run before preProcessSDF and prePEDeploy because it creates taskViewsHandler,
 * and preProcessSDF must run before prePEDeploy because it creates taskClassDefHandler; calling
 * out of order dereferences a null handler.
 */
class SingleTaskTypeHandler extends CEDeploymentHandler {

    /** Log to monitor */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Stands in for a missing parent task or label so that comparisons and return values never
     * meet null.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Appended to the task symbolic name to form the launch subscription display name, which is
     * then cut to 64 characters.
     */
    private static final String LAUNCH_WORKFLOW_EVENT_ACTION_NAME_POSTFIX = "_LaunchWorkflow";

    private static final boolean ONEBPM_USE_WEB_SERVICE = true;

    private static final String ONEBPM_PROCESS_APP = "ProcessApp";
    private static final String ONEBPM_ACRONYM_SEP = "-";
    private static final String ONEBPM_BPD_SEP = "/";
    /**
     * Separates the snapshot id from the workflow name in CmAcmWorkflowConfiguration, and the
     * name, type, cardinality and direction parts of an IBM BPM mapping entry.
     */
    private static final String ONEBPM_WS_SEP = ",";

    /**
     * The handler keeps its context as the base type and casts it to this interface through
     * getSingleTaskTypeHandlerContext, so any context passed to the constructor must implement it.
     */
    static interface Context extends CaseDeploymentHandlerContext, TaskClassDefinitionHandler.Context {
        /**
         * Returns a flag indicating if group id exists.
         * @param groupId group id
         * @return true if group id exists
         */
        public boolean doesGroupExist(int groupId);

        /**
         * Returns group mode for specified group id.
         * @param groupId group id
         * @return groupmode; zero if groupId is negative
         */
        public int getGroupMode(int groupId);

        /**
         * Returns the EventAction object for the event handler associated with launching a workflow when a Case Task is started.
         */
        public EventAction findInitiallyAndGetLaunchWorkflowEventHandler();

        /**
         * Returns the EventAction object for the event handler associated with launching an IBM BPM workflow
         * when a Case Task is started.
         */
        public EventAction findInitiallyAndGetLaunchOneBPMWorkflowEventHandler();

        /**
         * Returns the list of IBM BPM processes exposed to the assigned IBM BPM snapshot.
         */
        public List<ProcessServer.Process> getExposedOneBPMProcesses();

        /**
         * Returns the the PEConnectionPoint object for the specified object store, if any defined.
         */
        public PEConnectionPoint findInitiallyAndGetPEConnectionPoint();
        /**
         * Used for mapping and trigger checks; isCaseTypeProperty treats E_OBJECT_NOT_FOUND or
         * E_BAD_CLASSID from this call as a sign that the case type class is still pending in the
         * batch and looks there instead.
         */
        public PropertyDefinitionList getCaseTypePropertyDefinitionsForValidation();

        /**
         * Returns a list of child task IDs of the specified parent tasks.
         */
        public List<Id> getChildTaskIdsList(String taskSymbolicName);

        /**
         * Returns a list of child task types of the specified group ID.
         */
        public List<TaskType> getGroupIdTaskTypeList(int groupId);

        /**
         * Override return type to be a handler of the correct type.
         */
        @Override
        public PropertyTemplateHandler findPropertyTemplateHandler(CmisPropertyDefinitionType propertyDefinition);

        /**
         * Override to demand task-specific definition
         */
        @Override
        public List<String> getEffectiveFilingDocumentTypes(TaskType taskType);
    }

    /**
     * Null until preProcessSDF runs; prePEDeploy and postPEDeploy read the task class definition
     * through it.
     */
    private TaskClassDefinitionHandler taskClassDefHandler;
    /**
     * Null until labelVersions runs; preProcessSDF and prePEDeploy both call into it.
     */
    private TaskViewsHandler taskViewsHandler;

    /**
     * Wraps the raw SDF task type and is the only source of the task's settings for every check
     * and configuration step here.
     */
    private SDFTaskTypeHelper sdfTaskTypeHelper;
    /**
     * Set only on redeploy when the task class's CmAcmTaskTypeInfo default already points at an
     * object; createTaskTypeInfoObject queues its deletion before building the replacement.
     */
    private CustomObject existingDeployedTaskInfoObj;
    /**
     * Pending info object created by createTaskTypeInfoObject, filled by the configure methods and
     * added to the batch by saveDeployedTaskTypeInfo.
     */
    private DeployedTaskTypeInfo deployedTaskTypeInfo;
    /**
     * Null when the task has no filing document types; otherwise holds the symbolic name of each
     * resolved class, in SDF order.
     */
    private List<String> filingDocTypeClassNames;
    /**
     * Null when the task has no property update triggers; otherwise holds each trigger's property
     * template symbolic name.
     */
    private List<String> propertyUpdateTriggerClassNames;
    /**
     * Handle for the launch subscription queued in the batch; null when no subscription was added,
     * which makes processBatchItemPostPEDeploy skip its check.
     */
    private BatchItemHandle subBatchItemHandle;
    /**
     * Handle for the new task info object, checked after both the pre-PE and post-PE batch
     * commits.
     */
    private BatchItemHandle deployedTaskInfoBatchItemHandle;
    /**
     * Handle for the deletion of the previous task info object; stays null on a first deployment.
     */
    private BatchItemHandle existingDeployedTaskInfoBatchItemHandle;

    // PE retry logic
    private int numRetry = 0;

    /**
     * Only wraps the SDF task type; no handler or object store work happens until the phase
     * methods are called.
     */
    SingleTaskTypeHandler(Context handlerCtx, TaskType at) {
        super(handlerCtx);
        this.sdfTaskTypeHelper = new SDFTaskTypeHelper(at);
    }

    /**
     * Creates taskViewsHandler here, which is why this method has to come first among the phases.
     */
    void labelVersions() {
        this.taskViewsHandler = new TaskViewsHandler(getSingleTaskTypeHandlerContext(), sdfTaskTypeHelper.getRawSdfTaskType());

        // The view labelling runs inside a DeploymentStep bound to the shared context rather than
        // directly.
        DeploymentStep step = new DeploymentStep(handlerCtx) {
            @Override
            protected void doStepWork() {
                taskViewsHandler.labelVersions();
            }
        };
        step.carryOutStep();
    }

    /**
     * Runs all SDF-only checks before any object store change, so an invalid task is rejected
     * before prePEDeploy touches the batch.
     */
    void preProcessSDF() {

        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        CaseMgmtLogger.trace(logger, "Task type name: " + sdfTaskTypeHelper.getSymbolicName());

        DepLog.detail(logger, handlerCtx, "A0206I.DEPLOY_TASK_CLASS_WORKFLOW", sdfTaskTypeHelper.getSymbolicName());

        DeploymentStep step = new DeploymentStep(handlerCtx) {
            @Override
            protected void doStepWork() {
                // The checks run in this order and the first one that throws stops the rest;
                // reportSDFTaskValues only traces and never throws.
                reportSDFTaskValues();
                validatePrecondition();
                validateGroupInfo();
                validateConsistentDiscretionaryOrSystemSettings();
                verifyWorkflowSpecified();
                verifyCompoundTaskSettings();
            }
        };
        step.carryOutStep();


        // Create the task class definition handler...

        this.taskClassDefHandler = new TaskClassDefinitionHandler(getSingleTaskTypeHandlerContext(), sdfTaskTypeHelper);

        // Lets the task class handler do its own SDF pre-processing, using the handler created
        // just above.
        step = new DeploymentStep(handlerCtx) {
            @Override
            protected void doStepWork() {
                taskClassDefHandler.preProcessSDF();
            }
        };
        step.carryOutStep();


        // taskViewsHandler must already exist from labelVersions.
        step = new DeploymentStep(handlerCtx) {
            @Override
            protected void doStepWork() {
                taskViewsHandler.preProcessSDF();
            }
        };
        step.carryOutStep();

        // The same usage-type label is passed to both the level-50 log and the CPU log so the two
        // readings can be matched.
        String usageType = "SingleTaskTypeHandler.preProcessSDF()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    /**
     * Each step queues work in ub rather than saving directly; nothing here is committed until the
     * caller runs the batch.
     */
    void prePEDeploy(UpdatingBatch ub) {

        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        DepLog.detail(logger, handlerCtx, "A0205I.DEPLOY_TASK_CLASS", getLabelForDeploymentLog());

        // Must run before createTaskTypeInfoObject, because it sets the existing info object that
        // is deleted there.
        loadAndValidateExistingDeployedTaskInfo();
        updateCaseTypeFolderWithTaskId();
        // Fills filingDocTypeClassNames, which configureTaskTypeInfoObject reads as a trigger
        // list.
        loadClassNamesForFilingDocType();
        // Creates deployedTaskTypeInfo, which the configure steps below write into, so it has to
        // come before them.
        createTaskTypeInfoObject(ub);
        // Needs ub because, for a new case type, the case type class exists only as a pending item
        // in this batch.
        validateAndLoadClassNamesForPropertyUpdateTrigger(ub);
        configureTaskTypeInfoObject(ub);
        configureDiscretionaryTaskWorkflow(ub);
        configureTaskGroup();
        configureTaskLaunchMode();
        // Added to the batch only after every configure step has set its values.
        saveDeployedTaskTypeInfo(ub);
        // Runs after the launch group, group mode, launch mode and task info defaults have been
        // set on the task class definition, so those defaults are deployed with the class.
        taskClassDefHandler.deployToObjectStore(ub);
        taskViewsHandler.deploy();

        String usageType = "SingleTaskTypeHandler.prePEDeploy()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    /**
     * Falls back from display name (which already falls back to symbolic name) to symbolic name to
     * raw SDF id to an empty string. For example, a task with no display name and symbolic name
     * "Review" yields "Review".
     */
    private String getLabelForDeploymentLog(){
        String label = getTaskDisplayName();
        if (label == null || label.length() == 0)
            label = sdfTaskTypeHelper.getSymbolicName();
        if (label == null || label.isEmpty())
            label  =  sdfTaskTypeHelper.getRawSdfTaskType().getId();
        if (label == null || label.isEmpty())
            label = EMPTY_STRING;
        return label;
    }

    /**
     * Runs after the PE deployment step, so the workflow named in the SDF can be looked up on the
     * process server.
     */
    void postPEDeploy(UpdatingBatch ub) {

        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        DepLog.detail(logger, handlerCtx, "A0206I.DEPLOY_TASK_CLASS_WORKFLOW", getLabelForDeploymentLog());

        // Workflow problems found here are only logged as errors, so parameters and subscription
        // are still configured below.
        verifySpecifiedWorkflowValid();

        configureTaskClassWorkflowParameters(ub);
        configureTaskWorkflowSubscription(ub);

        String usageType = "SingleTaskTypeHandler.postPEDeploy()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    /**
     * Unchecked cast; it relies on the constructor having been given a Context.
     */
    private Context getSingleTaskTypeHandlerContext() {
        return (Context) handlerCtx;
    }

    /**
     * Only writes trace output; the values are collected even when tracing is off.
     */
    private void reportSDFTaskValues() {

        Id taskId = sdfTaskTypeHelper.getId();
        String taskSymName = nullOutEmptyString(sdfTaskTypeHelper.getSymbolicName());
        String taskDisplayName = nullOutEmptyString(getTaskDisplayName());
        List<String> filingDocTypes = getSingleTaskTypeHandlerContext().getEffectiveFilingDocumentTypes(
                                          this.sdfTaskTypeHelper.getRawSdfTaskType());
        String propPrecondition = nullOutEmptyString(sdfTaskTypeHelper.getPropertyPrecondition());

        boolean taskRequired = sdfTaskTypeHelper.isRequired();

        EnumTaskLaunchMode sdfLaunchMode = sdfTaskTypeHelper.getLaunchMode();
        // A missing launch mode is reported as AUTOMATIC, which matches how getCELaunchMode treats
        // null.
        if (sdfLaunchMode == null) {
            sdfLaunchMode = EnumTaskLaunchMode.AUTOMATIC;
        }

        boolean repeatable = sdfTaskTypeHelper.isRepeatable();
        boolean userCreatable = sdfTaskTypeHelper.isUserCreatable();
        String workflowName = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowName());
        int groupId = sdfTaskTypeHelper.getGroupId();
        boolean isHidden = sdfTaskTypeHelper.isHidden();
        boolean isExcludedForCaseCompletion = sdfTaskTypeHelper.isExcludedForCaseCompletion();

        // Trace entries are only written when trace logging is enabled.
        if (logger.isTraceEnabled()) {
            if (taskId != null) {
                CaseMgmtLogger.trace(logger, "Task type, ID " + taskId);
            } else {
                CaseMgmtLogger.trace(logger, "Task type ID not specified");
            }

            if (taskSymName != null) {
                CaseMgmtLogger.trace(logger, "Task type, symbolic name " + taskSymName);
            } else {
                CaseMgmtLogger.trace(logger, "Task type symbolic name not specified");
            }

            if (taskDisplayName != null) {
                CaseMgmtLogger.trace(logger, "Task type display name: " + taskDisplayName);
            } else {
                CaseMgmtLogger.trace(logger, "Task type display name not specified");
            }

            if (filingDocTypes != null) {
                for (int i = 0; i < filingDocTypes.size(); i++) {
                    CaseMgmtLogger.trace(logger, "Filing document type: " + filingDocTypes.get(i));
                }
            } else {
                CaseMgmtLogger.trace(logger, "Task does not have a filing document type");
            }

            if (propPrecondition != null) {
                CaseMgmtLogger.trace(logger, "Property precondition: " + propPrecondition);
            } else {
                CaseMgmtLogger.trace(logger, "Task does not have a property precondition");
            }

            CaseMgmtLogger.trace(logger, "Task required: " + taskRequired);
            CaseMgmtLogger.trace(logger, "Launch mode: " + sdfLaunchMode);
            CaseMgmtLogger.trace(logger, "Task repeatable: " + repeatable);
            CaseMgmtLogger.trace(logger, "Task user creatable: " + userCreatable);

            if (workflowName != null) {
                CaseMgmtLogger.trace(logger, "Task workflow: " + workflowName);
            } else {
                CaseMgmtLogger.trace(logger, "Task has no workflow");
            }

            // Any negative group id means the task is not in a group, the same rule the other
            // group checks use.
            if (groupId >= 0) {
                CaseMgmtLogger.trace(logger, "Task group ID: " + groupId);
            } else {
                CaseMgmtLogger.trace(logger, "Task not part of a group");
            }

            CaseMgmtLogger.trace(logger, "Task hidden: " + isHidden);
            CaseMgmtLogger.trace(logger, "Task excluded for case completion: " + isExcludedForCaseCompletion);
        }
    }

    /**
     * Guards redeploy against reusing a task class across case types; on a first deployment it
     * returns at once and leaves existingDeployedTaskInfoObj null.
     */
    private void loadAndValidateExistingDeployedTaskInfo() {
        if (!taskClassDefHandler.isRedeploying()) {
            return;
        }

        ClassDefinition taskClassDef = taskClassDefHandler.getTaskClassDefinition();

        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        CustomObject localDeployedTaskInfoObject = null;
        PropertyDefinitionList propDefList = taskClassDef.get_PropertyDefinitions();

        // The task class must carry a CmAcmTaskTypeInfo property definition; its default object is
        // the task info from the last deployment.
        PropertyDefinitionObject taskTypeInfoPD =(PropertyDefinitionObject) findRequiredPropertyDefinition(
                                  propDefList, "CmAcmTaskTypeInfo");
        IndependentObject io = taskTypeInfoPD.get_PropertyDefaultObject();

        // When a previous task info object exists, the parent case type folder it records must be
        // the same folder that is being deployed now.
        if (io != null) {
            localDeployedTaskInfoObject = (CustomObject) io;

            FolderReference caseTypeFolderReference = getSingleTaskTypeHandlerContext().getCaseTypeFolderReference();
            Id caseTypeFolderId = caseTypeFolderReference.fetchCEObject().get_Id();
            Folder taskInfoCaseTypeFolder = (Folder) localDeployedTaskInfoObject.getProperties().getObjectValue(
                                                "CmAcmParentDeployedCaseType");
            Id taskinfoCaseTypeFolderId = taskInfoCaseTypeFolder.get_Id();

            // Make sure that the parent case type folder matches between the deployment data and the existing deployment data.
            if (!taskinfoCaseTypeFolderId.equals(caseTypeFolderId)) {
                // A task info object tied to a different case type folder means this task class
                // belongs to another case type, so the task is skipped with NEXT_TASK.
                throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                        "A0151E.CANNOT_REUSE_TASK_CLASS");
            }

        } else {

            // Make sure that this task class isn't being reused also.
            if (!getSingleTaskTypeHandlerContext().getCaseConfiguration().containsTaskClass(sdfTaskTypeHelper.getId())) {
                // With no previous task info, the class may only be redeployed if the case
                // configuration already lists this task id.
                throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                        "A0151E.CANNOT_REUSE_TASK_CLASS");
            }
        }

        // Null when no previous info object exists; createTaskTypeInfoObject then has nothing to
        // delete.
        this.existingDeployedTaskInfoObj = localDeployedTaskInfoObject;

        String usageType = "SingleTaskTypeHandler.loadAndValidateExistingDeployedTaskInfo()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    /**
     * Enforces the precondition rules, where the first matching rule throws. A user-creatable task
     * may have no filing type, property precondition or update trigger. A repeatable task needs a
     * filing type or an update trigger. A task may not have both a filing type and an update
     * trigger. Example: a repeatable task with only a property precondition fails the second rule.
     */
    private void validatePrecondition() {

        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        List<String> filingDocTypes = getSingleTaskTypeHandlerContext().getEffectiveFilingDocumentTypes(
                                          this.sdfTaskTypeHelper.getRawSdfTaskType());
        String propPrecondition = nullOutEmptyString(sdfTaskTypeHelper.getPropertyPrecondition());
        List<String> propertyUpdateTriggers = sdfTaskTypeHelper.getPropertyUpdateTrigger();
        // A null trigger list and an empty trigger list both count as no trigger.
        boolean isPropertyUpdateTriggerPresent = propertyUpdateTriggers != null && !propertyUpdateTriggers.isEmpty();
        String errMsgId = null;

        if (sdfTaskTypeHelper.isUserCreatable() && (filingDocTypes != null || propPrecondition != null || isPropertyUpdateTriggerPresent)) {
            errMsgId = "A0154E.PRECONDITION_NOT_ALLOWED_DISCRETIONARY";
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK, errMsgId,
                    sdfTaskTypeHelper.getSymbolicName());

        } else if (sdfTaskTypeHelper.isRepeatable() && filingDocTypes == null && !isPropertyUpdateTriggerPresent) {
            errMsgId = "A0155E.REPEATABLE_TASK_ONLY_FILING_OR_PROPERTY_UPDATE";
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK, errMsgId,
                    sdfTaskTypeHelper.getSymbolicName());
        } else if (filingDocTypes != null && isPropertyUpdateTriggerPresent) {
            errMsgId = "A0584E.DOC_FILING_AND_PROPERTY_UPDATE_PRECONDITION_NOT_ALLOWED";
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK, errMsgId,
                    sdfTaskTypeHelper.getSymbolicName());
        }

        String usageType = "SingleTaskTypeHandler.validatePrecondition()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    /**
     * Resolves each effective filing document type to a class definition and stores its symbolic
     * name.
     */
    private void loadClassNamesForFilingDocType() {

        List<String> filingDocTypes = getSingleTaskTypeHandlerContext().getEffectiveFilingDocumentTypes(
                                          this.sdfTaskTypeHelper.getRawSdfTaskType());
        // Reset so that a null filing list leaves the field null, which
        // configureTaskTypeInfoObject reads as meaning there is no filing trigger.
        this.filingDocTypeClassNames = null;

        if (filingDocTypes != null) {
            filingDocTypeClassNames = new ArrayList<String>();

            for (int i = 0; i < filingDocTypes.size(); i++) {
                String strFilingDocType = filingDocTypes.get(i);
                String errMsgId = null;

                try {
                    // A null result means the class does not exist, which skips the task with
                    // A0156E naming the missing type.
                    ClassDefinition cd = fetchOptionalClassDefinition(strFilingDocType, null);
                    if (cd == null) {
                        errMsgId = "A0156E.TASK_FILING_DOC_TYPE_NOT_EXIST";
                        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                                errMsgId, strFilingDocType);
                    }

                    filingDocTypeClassNames.add(cd.get_SymbolicName());
                } catch (EngineRuntimeException e) {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e);
                }
            }
        }
    }

    /**
     * Each update trigger must name an existing property template whose symbolic name is also a
     * property of the case type; the first trigger that fails skips the task.
     */
    private void validateAndLoadClassNamesForPropertyUpdateTrigger(UpdatingBatch ub) {

        List<String> propertyUpdateTriggers = sdfTaskTypeHelper.getPropertyUpdateTrigger();
        this.propertyUpdateTriggerClassNames = null;

        // An empty trigger list is handled like null and leaves the field null.
        if (propertyUpdateTriggers != null && propertyUpdateTriggers.size() > 0) {
            propertyUpdateTriggerClassNames = new ArrayList<String>();

            for (int i = 0; i < propertyUpdateTriggers.size(); i++) {
                String strPropertyUpdateTrigger = propertyUpdateTriggers.get(i);
                String errMsgId = null;

                try {
                    PropertyTemplate pt = CEObject.fetchPropertyTemplate(handlerCtx.getTargetObjectStore().getFetchlessCEObject(),
                                          strPropertyUpdateTrigger);
                    if (pt == null) {
                        errMsgId = "A0551E.TASK_PROPERTY_UPDATE_NOT_EXIST";
                        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                                errMsgId, strPropertyUpdateTrigger);
                    }

                    String symbolicName = pt.get_SymbolicName();
                    // Checks the template's symbolic name, not the raw SDF string, against the
                    // case type's properties.
                    if (isCaseTypeProperty(ub, symbolicName)) {
                        propertyUpdateTriggerClassNames.add(symbolicName);
                    } else {
                        errMsgId = "A0557E.TASK_PROPERTY_UPDATE_NOT_CASE_PROPERTY";
                        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                                errMsgId, strPropertyUpdateTrigger);
                    }
                } catch (EngineRuntimeException e) {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e);
                }
            }
        }
    }

    /**
     * Returns the case engine launch mode for the task.
     *
     * @return the case engine launch mode - 0 for user, 1 for automatic, 2 for discretionary, 3 for repeatable user and 4 for repeatable
     *         automatic launch mode.
     */
    private int getCELaunchMode() {

        // Example: a task that is not user-creatable, has no launch mode and is repeatable gives
        // AUTOMATIC and repeatable, so 4; the same task set to a non-automatic launch mode gives
        // 3.
        int ceLaunchMode;

        boolean userCreatable = sdfTaskTypeHelper.isUserCreatable();

        if (userCreatable) {
            // User-creatable overrides launch mode and repeatability, so a user-creatable task
            // always gets 2.
            ceLaunchMode = 2;
        } else {
            EnumTaskLaunchMode sdfLaunchMode = sdfTaskTypeHelper.getLaunchMode();
            if (sdfLaunchMode == null) {
                sdfLaunchMode = EnumTaskLaunchMode.AUTOMATIC;
            }

            boolean repeatable = sdfTaskTypeHelper.isRepeatable();

            if (sdfLaunchMode == EnumTaskLaunchMode.AUTOMATIC) {
                ceLaunchMode = repeatable ? 4 : 1;
            } else {
                ceLaunchMode = repeatable ? 3 : 0;
            }
        }

        return ceLaunchMode;
    }

    /**
     * Grouped tasks must be neither discretionary nor repeatable, an automatic one needs some
     * precondition, the group must exist, and every task in the group must share this task's
     * parent.
     */
    private void validateGroupInfo() {

        int groupId = sdfTaskTypeHelper.getGroupId();

        // Only grouped tasks, with a group id of 0 or more, are checked.
        if (groupId >= 0) {
            int ceLaunchMode = getCELaunchMode();

            if (ceLaunchMode == 2) {
                throw ContinuableStepException
                .createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK, "A0157E.DISCRETIONARY_TASK_CANNOT_HAVE_GROUP");
            } else if ((ceLaunchMode == 4) || (ceLaunchMode == 3)) {
                throw ContinuableStepException
                .createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK, "A0158E.REPEATABLE_TASK_CANNOT_HAVE_GROUP");
            }

            List<String> filingDocTypes = getSingleTaskTypeHandlerContext().getEffectiveFilingDocumentTypes(
                                              this.sdfTaskTypeHelper.getRawSdfTaskType());
            String propPrecondition = nullOutEmptyString(sdfTaskTypeHelper.getPropertyPrecondition());
            List<String> propertyUpdateTriggers = sdfTaskTypeHelper.getPropertyUpdateTrigger();

            // Launch mode 1 is automatic and not repeatable; such a grouped task with no filing
            // type, no property precondition and no update trigger is rejected.
            if (ceLaunchMode == 1 && (filingDocTypes == null) && (propPrecondition == null)
                    && (propertyUpdateTriggers == null || propertyUpdateTriggers.isEmpty())) {
                throw ContinuableStepException
                .createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK, "A0183E.AUTOMATIC_TASK_MUST_HAVE_PRECONDITION");
            }

            // The group id must be defined in the solution, or the task is skipped with A0159E.
            if (!getSingleTaskTypeHandlerContext().doesGroupExist(groupId)) {
                throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                        "A0159E.MISSING_TASK_GROUP_INFORMATION", sdfTaskTypeHelper.getSymbolicName());
            }

            // Validate that tasks in this group all have the same parent task
            List<TaskType> ttList = getSingleTaskTypeHandlerContext().getGroupIdTaskTypeList(groupId);
            // Null parent names become empty strings and are compared without regard to case, so
            // top-level tasks match each other and "Parent" matches "parent".
            Iterator<TaskType> it = ttList.iterator();
            String parentTask = sdfTaskTypeHelper.getParentTask();
            if (parentTask == null)
                parentTask = EMPTY_STRING;
            while (it.hasNext()) {
                TaskType tt = it.next();
                String ttParentTask = tt.getParentTask();
                if (ttParentTask == null)
                    ttParentTask = EMPTY_STRING;
                if (!ttParentTask.equalsIgnoreCase(parentTask)) {
                    throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                            "A0552E.TASKS_IN_GROUP_MISMATCH_PARENT", sdfTaskTypeHelper.getSymbolicName(), tt.getName(), Integer.valueOf(
                                    groupId));
                }
            }
        }
    }

    /**
     * Every rule here is independent of the object store and throws NEXT_TASK with the task's
     * symbolic name.
     */
    private void validateConsistentDiscretionaryOrSystemSettings() {
        // A user-creatable task must also be marked required.
        if (sdfTaskTypeHelper.isUserCreatable() && !sdfTaskTypeHelper.isRequired()) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0203E.DISCRETIONARY_TASK_MUST_HAVE_REQUIRED", sdfTaskTypeHelper.getSymbolicName());
        }

        String parentTask = sdfTaskTypeHelper.getParentTask();
        // A subtask, meaning one with a non-empty parent, cannot be user-creatable.
        if (sdfTaskTypeHelper.isUserCreatable() && parentTask != null && !parentTask.equalsIgnoreCase(EMPTY_STRING)) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0555E.COMPOUND_SUBTASK_NOT_DISCRETIONARY", sdfTaskTypeHelper.getSymbolicName());
        }

        // A subtask cannot be excluded from case completion.
        if (sdfTaskTypeHelper.isExcludedForCaseCompletion() && parentTask != null && !parentTask.equalsIgnoreCase(EMPTY_STRING)) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0729E.CONTAINER_SUBTASK_NOT_EXCLUDED_FOR_CASE_COMPLETION", sdfTaskTypeHelper.getSymbolicName());
        }

        // A grouped task cannot be excluded from case completion.
        if (sdfTaskTypeHelper.isExcludedForCaseCompletion() && sdfTaskTypeHelper.getGroupId() >= 0) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0731E.TASK_EXCLUDED_FOR_CASE_COMPLETION_NOT_GROUPED", sdfTaskTypeHelper.getSymbolicName());
        }
    }

    /**
     * Container and to-do tasks are allowed to have no workflow; any other task without one gets a
     * warning and is still deployed.
     */
    private void verifyWorkflowSpecified() {
        if (!sdfTaskTypeHelper.isContainer() && !sdfTaskTypeHelper.isToDo()) {
            String workflowName = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowName());
            if (workflowName == null) {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                                             "A0160W.NO_TASK_WORKFLOW_SPECIFIED", sdfTaskTypeHelper.getSymbolicName());

                handlerCtx.getDeploymentLogger().warn(SingleTaskTypeHandler.logger, acme.getLocalizedMessage());
            }
        }
    }

    /**
     * For container tasks, an editable flag and any workflow name, id, reference, type or property
     * maps each cause a warning only, while exclusion from case completion stops the task.
     */
    private void verifyCompoundTaskSettings() {
        if (sdfTaskTypeHelper.isContainer()) {

            if (sdfTaskTypeHelper.isEditable()) {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0553W.COMPOUND_TASK_NOT_EDITABLE",
                                             sdfTaskTypeHelper.getSymbolicName());

                handlerCtx.getDeploymentLogger().warn(SingleTaskTypeHandler.logger, acme.getLocalizedMessage());
            }

            // Validate no workflow-related attributes are specified...
            CaseMgmtException acme;

            String workflowName = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowName());
            if (workflowName != null) {
                acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                .createException("A0554W.COMPOUND_TASK_NO_WORKFLOW_INFO", sdfTaskTypeHelper.getSymbolicName());

                handlerCtx.getDeploymentLogger().warn(SingleTaskTypeHandler.logger, acme.getLocalizedMessage());
            }

            String workflowId = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowId());
            if (workflowId != null) {
                acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0554W.COMPOUND_TASK_NO_WORKFLOW_INFO",
                       sdfTaskTypeHelper.getSymbolicName());
                handlerCtx.getDeploymentLogger().warn(SingleTaskTypeHandler.logger, acme.getLocalizedMessage());
            }

            String workflowReference = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowReference());
            if (workflowReference != null) {
                acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0554W.COMPOUND_TASK_NO_WORKFLOW_INFO",
                       sdfTaskTypeHelper.getSymbolicName());
                handlerCtx.getDeploymentLogger().warn(SingleTaskTypeHandler.logger, acme.getLocalizedMessage());
            }

            EnumWorkflowType workflowtype = sdfTaskTypeHelper.getWorkflowType();
            if (workflowtype != null) {
                acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0554W.COMPOUND_TASK_NO_WORKFLOW_INFO",
                       sdfTaskTypeHelper.getSymbolicName());
                handlerCtx.getDeploymentLogger().warn(SingleTaskTypeHandler.logger, acme.getLocalizedMessage());
            }

            WorkflowPropertyMapsType workflowPropertyMaps = sdfTaskTypeHelper.getWorkflowPropertyMaps();
            if (workflowPropertyMaps != null) {
                acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0554W.COMPOUND_TASK_NO_WORKFLOW_INFO",
                       sdfTaskTypeHelper.getSymbolicName());
                handlerCtx.getDeploymentLogger().warn(SingleTaskTypeHandler.logger, acme.getLocalizedMessage());
            }

            // This is the only container setting here that throws instead of warning.
            if (sdfTaskTypeHelper.isExcludedForCaseCompletion()) {
                throw ContinuableStepException
                .createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                                                "A0730E.CONTAINER_TASK_NOT_EXCLUDED_FOR_CASE_COMPLETION",
                                                sdfTaskTypeHelper.getSymbolicName());
            }
        }
    }

    /**
     * Only a top-level task, one with no parent, is registered on the case configuration and
     * pushed to the deployed case type; subtasks are not.
     */
    private void updateCaseTypeFolderWithTaskId() {
        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        // Add a new task class and clear existing discretionary workflow on the case type object.

        if (nullOutEmptyString(sdfTaskTypeHelper.getParentTask()) == null) {
            getSingleTaskTypeHandlerContext().getCaseConfiguration().addTaskClassAndClearDiscretionaryWorkflow(
                sdfTaskTypeHelper.getId());
            getSingleTaskTypeHandlerContext().updateDeployedCaseType();
        }

        String usageType = "SingleTaskTypeHandler.updateCaseTypeFolderWithTaskId()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    // Task Info creation and caching

    private void createTaskTypeInfoObject(UpdatingBatch ub) {
        // Deletes existing deployed task info at deploy time
        if (this.existingDeployedTaskInfoObj != null) {
            // The previous info object is marked deleted and queued in the same batch; its handle
            // is checked in processBatchItemPrePEDeploy.
            this.existingDeployedTaskInfoObj.delete();
            this.existingDeployedTaskInfoBatchItemHandle = ub.add(this.existingDeployedTaskInfoObj, null);
        }

        FolderReference caseTypeFolderReference = getSingleTaskTypeHandlerContext().getCaseTypeFolderReference();
        // Builds a new pending info object tied to the case type folder and task symbolic name; it
        // is only queued later, by saveDeployedTaskTypeInfo.
        this.deployedTaskTypeInfo = DeployedTaskTypeInfo.createPendingInstance(getSingleTaskTypeHandlerContext().getTargetObjectStore(),
                                    caseTypeFolderReference, sdfTaskTypeHelper.getSymbolicName());
    }

    /**
     * A filing trigger takes precedence over a property update trigger; validatePrecondition
     * already rejects a task that has both. With neither, no trigger is set on the info object.
     */
    private void configureTaskTypeInfoObject(UpdatingBatch ub) {
        if (this.filingDocTypeClassNames != null) {
            this.deployedTaskTypeInfo.setTriggerNameList(this.filingDocTypeClassNames);
            this.deployedTaskTypeInfo.setTriggerType(TriggerType.DOCUMENT_FILING);
        } else if (this.propertyUpdateTriggerClassNames != null) {
            this.deployedTaskTypeInfo.setTriggerNameList(this.propertyUpdateTriggerClassNames);
            this.deployedTaskTypeInfo.setTriggerType(TriggerType.CASE_PROPERTY_UPDATE);
        }

        // A container records the ids of its child tasks, looked up by its symbolic name.
        if (sdfTaskTypeHelper.isContainer()) {
            List<Id> childTasksIdList = getSingleTaskTypeHandlerContext().getChildTaskIdsList(sdfTaskTypeHelper.getSymbolicName());
            this.deployedTaskTypeInfo.setSubTaskClassIdList(childTasksIdList);
        }

        // Record the DeployedTaskInfo as the default value of the task class's TaskTypeInfo property.

        ClassDefinition taskClassDef = this.taskClassDefHandler.getTaskClassDefinition();
        PropertyDefinitionList propDefList = taskClassDef.get_PropertyDefinitions();

        PropertyDefinitionObject taskTypeInfoPD = (PropertyDefinitionObject) findRequiredPropertyDefinition(propDefList,
                                                  "CmAcmTaskTypeInfo");
        // Makes the new info object the default of CmAcmTaskTypeInfo, which
        // loadAndValidateExistingDeployedTaskInfo reads on the next redeploy.
        this.deployedTaskTypeInfo.setAsPropertyDefaultValue(taskTypeInfoPD);
    }

    /**
     * Stores the validated mapping entries on the task's workflow parameters object, reusing the
     * existing default object when one can be read and creating one otherwise.
     */
    private void configureTaskClassWorkflowParameters(UpdatingBatch ub) {
        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        List<String> propMap = getAndValidatePropertyMappings();
        ClassDefinition taskClassDef = this.taskClassDefHandler.getTaskClassDefinition();
        PropertyDefinitionList propDefList = taskClassDef.get_PropertyDefinitions();

        PropertyDefinitionObject wfParamsPD = (PropertyDefinitionObject) findRequiredPropertyDefinition(
                                                  propDefList, "CmAcmWorkflowParameters");
        CustomObject wfParam = null;
        // A failure reading the existing default is only logged, and a new parameters object is
        // then created.
        try {
            wfParam = (CustomObject) wfParamsPD.get_PropertyDefaultObject();
        } catch (EngineRuntimeException e) {
            CaseMgmtLogger.warn(logger, e.getLocalizedMessage(), e);
        }

        boolean setNewParam = false;
        if (wfParam == null) {
            wfParam = Factory.CustomObject.createInstance(handlerCtx.getTargetObjectStore().getFetchlessCEObject(),
                      "CmAcmTaskWorkflowParameters");
            setNewParam = true;
        }

        StringList params = Factory.StringList.createList();

        // An empty or null mapping list writes null, which clears CmAcmPropertyMap instead of
        // leaving an empty list. Example: mappings ["Amount=CaseAmount"] give a list of one
        // string.
        if (propMap != null && propMap.size() > 0) {
            for (int i = 0; i < propMap.size(); i++) {
                params.add(propMap.get(i));
            }
        } else {
            params = null;
        }


        wfParam.getProperties().putValue("CmAcmPropertyMap", params);
        // The parameters object is queued whether it is new or reused, so its property map is
        // always rewritten.
        ub.add(wfParam, null);

        // Only a new object has to become the property default, which is why the class definition
        // is queued as well.
        if (setNewParam) {
            // Record new params in default value
            wfParamsPD.set_PropertyDefaultObject(wfParam);
            ub.add(taskClassDef, null);
        }

        String usageType = "SingleTaskTypeHandler.configureTaskClassWorkflowParameters()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    /**
     * The launch group default is the raw group id, which is negative for ungrouped tasks; the
     * group mode comes from the context for grouped tasks and is 0 otherwise.
     */
    private void configureTaskGroup() {

        ClassDefinition taskClassDef = this.taskClassDefHandler.getTaskClassDefinition();
        PropertyDefinitionList propDefList = taskClassDef.get_PropertyDefinitions();

        int groupId = sdfTaskTypeHelper.getGroupId();

        PropertyDefinitionInteger32 launchGroupPD = (PropertyDefinitionInteger32) findRequiredPropertyDefinition(
                                                        propDefList, "CmAcmLaunchGroup");
        launchGroupPD.set_PropertyDefaultInteger32(groupId);

        PropertyDefinitionInteger32 groupModePD = (PropertyDefinitionInteger32) findRequiredPropertyDefinition(propDefList,
                                                  "CmAcmGroupMode");
        int groupModeVal;
        if (groupId >= 0) {
            groupModeVal = getSingleTaskTypeHandlerContext().getGroupMode(groupId);
        } else {
            groupModeVal = 0;
        }
        groupModePD.set_PropertyDefaultInteger32(groupModeVal);
    }

    /**
     * Writes the same 0 to 4 code that getCELaunchMode computes and that the launch subscription
     * filter compares against.
     */
    private void configureTaskLaunchMode() {
        ClassDefinition taskClassDef = this.taskClassDefHandler.getTaskClassDefinition();
        PropertyDefinitionList propDefList = taskClassDef.get_PropertyDefinitions();

        PropertyDefinitionInteger32 launchModePD = (PropertyDefinitionInteger32) findRequiredPropertyDefinition(propDefList,
                                                   "CmAcmLaunchMode");

        int ceLaunchMode = getCELaunchMode();
        launchModePD.set_PropertyDefaultInteger32(ceLaunchMode);
    }

    /**
     * The returned handle is kept so the save can be checked after the batch commit.
     */
    private void saveDeployedTaskTypeInfo(UpdatingBatch ub) {
        this.deployedTaskInfoBatchItemHandle = this.deployedTaskTypeInfo.addToBatch(ub);
    }

    /**
     * Called after the pre-PE batch is committed. A failed save of the new info object or a failed
     * deletion of the old one skips the task with A0550E, checked before the task class handler
     * processes its own items.
     */
    public void processBatchItemPrePEDeploy() {
        if (this.deployedTaskInfoBatchItemHandle != null && this.deployedTaskInfoBatchItemHandle.hasException()) {
            EngineRuntimeException e = this.deployedTaskInfoBatchItemHandle.getException();
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0550E.SAVE_DEPLOYED_TASK_INFO_FAILURE", e);
        }
        if (this.existingDeployedTaskInfoBatchItemHandle != null && this.existingDeployedTaskInfoBatchItemHandle.hasException()) {
            EngineRuntimeException e = this.existingDeployedTaskInfoBatchItemHandle.getException();
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0550E.SAVE_DEPLOYED_TASK_INFO_FAILURE", e);
        }

        this.taskClassDefHandler.processBatchItem();
    }

    /**
     * Called after the post-PE batch is committed; the display name is rebuilt exactly as in
     * configureTaskWorkflowSubscription so that the error message names the failed subscription.
     */
    public void processBatchItemPostPEDeploy() {
        String dispName = sdfTaskTypeHelper.getSymbolicName() + LAUNCH_WORKFLOW_EVENT_ACTION_NAME_POSTFIX;

        // Set the display name to max. allowed length
        if (dispName.length() > 64) {
            // Example: a 60-character symbolic name plus the 15-character suffix makes 75
            // characters, which is cut to the first 64.
            dispName = dispName.substring(0, 64);
        }

        if (this.deployedTaskInfoBatchItemHandle != null && this.deployedTaskInfoBatchItemHandle.hasException()) {
            EngineRuntimeException e = this.deployedTaskInfoBatchItemHandle.getException();
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                      "A0550E.SAVE_DEPLOYED_TASK_INFO_FAILURE", e);
        }
        if (this.subBatchItemHandle != null && this.subBatchItemHandle.hasException()) {
            EngineRuntimeException e = this.subBatchItemHandle.getException();
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                      "A0244E.SAVE_CLASS_SUBSCRIPTION_EXCEPTION", e, dispName,  e.getLocalizedMessage());
        }

        // Adds one to the deployed-task-types meter for this object store and solution, but only
        // when neither check above threw.
        PCH.increaseRPCMeterValue(TargetObjectStoreCallCache.getInstance(this.handlerCtx.getTargetObjectStore()).getSymbolicName(),
                                  "Deployment", this.handlerCtx.getSolutionName(), "Deployed Task Types", 1L);
    }

    /**
     * Returns a boolean flag indicating if the defined workflow is an IBM BPM workflow
     *
     * @return A boolean flag indicating if the defined workflow is an IBM BPM workflow
     */
    private boolean isWorkflowOneBPMType() {
        // A missing workflow type counts as not IBM BPM, so such tasks take the PE path
        // everywhere.
        EnumWorkflowType workflowType = this.sdfTaskTypeHelper.getWorkflowType();
        return (workflowType != null) && workflowType.equals(EnumWorkflowType.ONE_BPM);
    }

    /**
     * Only tasks with a non-empty workflow name are checked, against PE or IBM BPM according to
     * the workflow type.
     */
    private void verifySpecifiedWorkflowValid() {
        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        String wfname = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowName());

        if (wfname != null) {

            if (false == isWorkflowOneBPMType()) {
                verifySpecifiedPEWorkflowValid();
            } else {
                verifySpecifiedOneBPMWorkflowValid();
            }
        }

        String usageType = "SingleTaskTypeHandler.verifySpecifiedWorkflowValid()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    /**
     * Loads the workflow definition from PE only to see whether it throws; failures that cannot be
     * retried are logged as A0162E errors and do not stop the deployment.
     */
    private void verifySpecifiedPEWorkflowValid() {
        String wfname = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowName());
        CaseMgmtLogger.trace(logger, "Verifying workflow [" + wfname + "] is a valid workflow.");

        // Fetch workflow definition from PE.  If not valid, an exception will be thrown;
        // certain server errors are retried.

        VWSession vwsess = getSingleTaskTypeHandlerContext().getVWSession();

        try {
            // The returned definition is discarded; success simply means the workflow exists.
            vwsess.fetchWorkflowDefinition(-1, wfname, false);
            CaseMgmtLogger.trace(logger, "Workflow is valid.");
        } catch (VWException e) {

            try {
                // May sleep and call this method again; it throws only when no retry applies or
                // the retries are used up.
                retryValidation(e);
            } catch (VWException vwe) {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0162E.TASK_WORKFLOW_NOT_VALID",
                                             vwe, wfname);
                handlerCtx.getDeploymentLogger().error(SingleTaskTypeHandler.logger, acme.getLocalizedMessage(), acme);
            }
        }
    }

    /**
     * Retries only when the nested server error tuple equals the one value checked below, up to
     * five times with 10 seconds before each try. Each retry re-enters
     * verifySpecifiedPEWorkflowValid; once numRetry reaches 5, the innermost call logs the error
     * and the outer calls return quietly, so the error is logged once after about 50 seconds of
     * waiting.
     */
    private void retryValidation(VWException vwe) throws VWException {
        long errorTuple = getErrorTuple(vwe);

        if (errorTuple != -1 && errorTuple == -714276846L && this.numRetry < 5 /* Retry up to 5 times */) {
            try {
                // On interrupt the thread's interrupt flag is restored and the original PE error
                // is rethrown, so the caller logs A0162E.
                Thread.sleep(10000); // Sleep 10 seconds, then retry
            } catch (InterruptedException e) {
                CaseMgmtLogger.warn(logger, CaseMgmtException.getEffectiveExceptionMessage(e), e);
                Thread.currentThread().interrupt();
                throw vwe;
            }

            // numRetry is a field, so the five retries are shared by every PE validation this
            // handler instance makes.
            this.numRetry++;
            verifySpecifiedPEWorkflowValid();

        } else {
            // rethrow
            throw vwe;
        }
    }

    /**
     * Searches only the cause chain, not vwe itself, and stops at the first VWServerException; it
     * returns -1 when no such cause exists.
     */
    private long getErrorTuple(VWException vwe) {

        long errorTuple = -1;
        Throwable cause = vwe.getCause();

        if (cause != null) {
            if (cause instanceof VWServerException) {
                errorTuple = ((VWServerException) cause).getTuple();
            } else if (cause instanceof VWException) {
                errorTuple = getErrorTuple((VWException) cause);
            }
        }
        return errorTuple;
    }

    /**
     * Returns the first exposed process whose snapshot id matches the current snapshot, ignoring
     * case, and whose display name equals the workflow name exactly; null when there is none.
     */
    private ProcessServer.Process findExposedProcess() {
        List<ProcessServer.Process> exposedProcesses = getSingleTaskTypeHandlerContext().getExposedOneBPMProcesses();
        ProcessServer.Process foundProcess = null;
        Iterator iter = exposedProcesses.iterator();
        while (iter.hasNext()) {
            ProcessServer.Process process = (ProcessServer.Process) iter.next();
            String wfname = nullOutEmptyString(this.sdfTaskTypeHelper.getWorkflowName());
            if (process.getSnapshotId().equalsIgnoreCase(this.handlerCtx.getRequiredOneBPMContext().getSnapshotId())
                    && process.getDisplay().equals(wfname)) {
                foundProcess = process;
                break;
            }
        }
        return foundProcess;
    }

    /**
     * A process that is not found is logged as A0507E and deployment goes on;
     * getWorkflowNameFormattedForType then uses a placeholder reference.
     */
    private void verifySpecifiedOneBPMWorkflowValid() {
        ProcessServer.Process foundProcess = findExposedProcess();
        if (foundProcess == null) {
            CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0507E.IBM_BPM_PROCESS_NOT_FOUND",
                                           this.sdfTaskTypeHelper.getWorkflowName());
            handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage(), acme);
        }
    }

    /**
     * Only user-creatable tasks store their workflow on the task info object, as a PE name or an
     * IBM BPM item reference together with the matching WorkflowType.
     */
    private void configureDiscretionaryTaskWorkflow(UpdatingBatch ub) {

        if (sdfTaskTypeHelper.isUserCreatable()) {
            String workflowName = getWorkflowNameFormattedForType();

            if (workflowName != null) {
                WorkflowType wfType = this.isWorkflowOneBPMType() ? WorkflowType.IBM_BPM : WorkflowType.PE;

                this.deployedTaskTypeInfo.setUserLaunchedWorkflowName(workflowName);
                this.deployedTaskTypeInfo.setUserLaunchedWorkflowType(wfType);

            } else {
                if (logger.isTraceEnabled())
                    CaseMgmtLogger.trace(logger, "No workflow defined for discretionary task type " + getTaskDisplayName());
            }

        }
    }

    /**
     * With a workflow, picks the launch event action for PE or IBM BPM and configures the
     * subscription; without one, any existing launch subscription for the task is deleted.
     */
    private void configureTaskWorkflowSubscription(UpdatingBatch ub) {
        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
        EventAction launchWfEa;
        String wfName = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowName());

        if (wfName != null) {

            if (false == isWorkflowOneBPMType()) {
                launchWfEa = getSingleTaskTypeHandlerContext().findInitiallyAndGetLaunchWorkflowEventHandler();
            } else {
                launchWfEa = getSingleTaskTypeHandlerContext().findInitiallyAndGetLaunchOneBPMWorkflowEventHandler();
            }
            PEConnectionPoint peCp = getSingleTaskTypeHandlerContext().findInitiallyAndGetPEConnectionPoint();
            configureTaskWorkflowSubscription(peCp, launchWfEa, wfName, ub);
        } else {
            if (logger.isTraceEnabled())
                CaseMgmtLogger.trace(logger, "No workflow specified for non-discretionary or compound task type " + getTaskDisplayName());

            // This lookup also queues the deletion of surplus subscriptions, so even a task
            // without a workflow ends up with none left.
            ClassSubscription existingWfSub = findWorkflowSubscriptionRemovingInvalidExcessOnes(ub);

            if (existingWfSub != null) {
                existingWfSub.delete();
                ub.add(existingWfSub, null);
            }
        }

        String usageType = "SingleTaskTypeHandler.configureTaskWorkflowSubscription()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    private void configureTaskWorkflowSubscription(
            PEConnectionPoint peCp, EventAction launchWfEa,
            String wfName, UpdatingBatch ub) {

        // A found subscription is reused only when it points at the current connection point;
        // otherwise it is deleted.
        ClassSubscription wfSub = findWorkflowSubscriptionRemovingInvalidExcessOnes(ub);
        if (wfSub != null && !canReuseWorkflowSubscription(wfSub, peCp)) {
            CaseMgmtLogger.trace(logger, "Cannot reuse workflow subscription (e.g. different connection point).  Recreating subscription.");
            wfSub.delete();
            // This deletion is saved at once instead of going through the batch, and wfSub is set
            // to null so the code below treats the subscription as missing.
            wfSub.save(RefreshMode.NO_REFRESH); //  Save deletion now
            wfSub = null;
        }

        // A user-creatable PE task never gets a new subscription; an existing reusable one only
        // has its filter reset and is queued again.
        if (sdfTaskTypeHelper.isUserCreatable() && !isWorkflowOneBPMType()) {

            if (wfSub != null) {
                // The filter excludes launch mode 2, the code getCELaunchMode assigns to
                // user-creatable tasks.
                wfSub.set_FilterExpression("TaskState = 4 AND CmAcmLaunchMode <> 2");
                subBatchItemHandle = ub.add(wfSub, null);
            }
        } else {

            if (wfSub == null) {
                CaseMgmtLogger.trace(logger, "Adding workflow subscription for a task");

                wfSub = Factory.ClassSubscription.createInstance(handlerCtx.getTargetObjectStore().getFetchlessCEObject(),
                                                                 "CmAcmTaskWorkflowLaunchSubscription");
            } else {
                if (logger.isTraceEnabled())
                    CaseMgmtLogger.trace(logger, "Workflow subscription already exists for a task");
            }

            // Same 64-character cut as in processBatchItemPostPEDeploy, so both places produce the
            // same name.
            String dispName = sdfTaskTypeHelper.getSymbolicName() + LAUNCH_WORKFLOW_EVENT_ACTION_NAME_POSTFIX;
            // Set the display name to max. allowed length
            if (dispName.length() > 64) {
                dispName = dispName.substring(0, 64);
            }
            wfSub.set_DisplayName(dispName);

            ClassDefinition taskClassDef = this.taskClassDefHandler.getTaskClassDefinition();
            // The subscription targets the task class including its subclasses, and runs the
            // launch action asynchronously.
            wfSub.set_SubscriptionTarget(taskClassDef);
            wfSub.set_IncludeSubclassesRequested(Boolean.TRUE);
            wfSub.set_IsEnabled(Boolean.TRUE);
            wfSub.set_IsSynchronous(Boolean.FALSE);
            wfSub.set_EventAction(launchWfEa);
            wfSub.set_FilterExpression("TaskState = 4 AND CmAcmLaunchMode <> 2");

            // Subscribes to the ChangeStateEvent class only, which the TaskState filter then
            // narrows.
            EventClassDefinition eventCD = Factory.EventClassDefinition.getInstance(handlerCtx.getTargetObjectStore().getFetchlessCEObject(),
                                           GuidConstants.Class_ChangeStateEvent);
            SubscribedEvent subEvent = Factory.SubscribedEvent.createInstance();
            subEvent.set_EventClass(eventCD);
            SubscribedEventList subEventList = Factory.SubscribedEvent.createList();
            subEventList.add(subEvent);
            wfSub.set_SubscribedEvents(subEventList);

            // Hardcode workflow name on subscription object

            String curWfName = null;
            if (wfSub.getProperties().isPropertyPresent("CmAcmWorkflowName")) {
                curWfName = wfSub.getProperties().getStringValue("CmAcmWorkflowName");
            }

            String newWorkflowName = getWorkflowNameFormattedForType();

            // The workflow name is written only when it differs from what the subscription already
            // holds, which avoids a needless property change.
            if (curWfName != null && curWfName.equals(newWorkflowName)) {

                if (logger.isTraceEnabled()) {
                    CaseMgmtLogger.trace(logger,
                                         "Leaving Workflow Name property on task launch subscription unchanged as: " + newWorkflowName);
                }

            } else {
                CaseMgmtLogger.trace(logger,
                                     "Setting Workflow Name property on task launch subscription to: " + newWorkflowName);
                wfSub.getProperties().putValue("CmAcmWorkflowName", newWorkflowName);
            }

            // For IBM BPM the configuration is the snapshot id, a comma and the raw SDF workflow
            // name, not the formatted item reference.
            if (true == isWorkflowOneBPMType()) {
                String newWorkflowSnaphotId = this.handlerCtx.getRequiredOneBPMContext().getSnapshotId();
                wfSub.getProperties().putValue("CmAcmWorkflowConfiguration",
                                               (newWorkflowSnaphotId + ONEBPM_WS_SEP + this.sdfTaskTypeHelper.getWorkflowName()));
            }

            // Hardcode Connection Point on subscription object

            PEConnectionPoint curPeCp = null;
            if (wfSub.getProperties().isPropertyPresent("CmAcmWorkflowConnectionPoint")) {
                curPeCp = (PEConnectionPoint) wfSub.getProperties().getObjectValue("CmAcmWorkflowConnectionPoint");
            }

            // The connection point is written only when missing; a reused subscription already
            // passed canReuseWorkflowSubscription with the same point.
            if (curPeCp == null) {
                wfSub.getProperties().putValue("CmAcmWorkflowConnectionPoint", peCp);
            }

            // The handle is checked in processBatchItemPostPEDeploy after the batch commit.
            subBatchItemHandle = ub.add(wfSub, null);
            CaseMgmtLogger.trace(logger, "Task Launch Workflow Subscription successfully created: " + dispName);
        }
    }

    /**
     * If subscription has same connection point specified as the current one the application is connected to, reuse.
     *
     * @param wfSub Workflow subscription
     * @param peCp required PE connection point
     */
    private boolean canReuseWorkflowSubscription(ClassSubscription wfSub, PEConnectionPoint peCp) {
        // Returns false when the subscription has no connection point or one whose id differs from
        // peCp.
        boolean canReuse = true;

        PEConnectionPoint curPeCp = null;
        if (wfSub.getProperties().isPropertyPresent("CmAcmWorkflowConnectionPoint")) {
            curPeCp = (PEConnectionPoint) wfSub.getProperties().getObjectValue("CmAcmWorkflowConnectionPoint");
        }

        if (curPeCp == null || !curPeCp.get_Id().equals(peCp.get_Id())) {
            canReuse = false;
        }

        return canReuse;
    }

    /**
     * For IBM BPM this gives the exposed process's item reference, or a fixed placeholder when
     * none matches; for PE it gives the workflow name with an empty name turned into null.
     */
    private String getWorkflowNameFormattedForType() {

        if (isWorkflowOneBPMType()) {
            String ref;
            ProcessServer.Process process = findExposedProcess();
            if (process != null) {
                ref = process.getItemReference();
            } else {
                // This placeholder is what gets stored when the process is missing; the error
                // itself was already logged by verifySpecifiedOneBPMWorkflowValid.
                ref = "error-process-not-found-or-exposed";
            }
            return ref;
        }
        return nullOutEmptyString(this.sdfTaskTypeHelper.getWorkflowName());
    }

    /**
     * If workflow defined and mappings defined, validate mappings are compatible with the workflow.
     *
     * @return List of valid property mapping entries, or null if no workflow is defined.
     */
    private List<String> getAndValidatePropertyMappings() {

        // Null means there is no workflow, while an empty list means a workflow with no valid
        // mappings; configureTaskClassWorkflowParameters writes null in both cases.
        List<String> result = null;
        String wfname = nullOutEmptyString(sdfTaskTypeHelper.getWorkflowName());
        if (wfname != null) {
            result = new ArrayList<String>();

            if (false == isWorkflowOneBPMType()) {
                loadAndValidatePropertyMappingsPE(wfname, result);
            } else {
                loadAndValidatePropertyMappingsOneBPM(wfname, result);
            }
        }

        return result;
    }

    /**
     * The PE path fills in only name; the IBM BPM path also fills in type, cardinality and
     * direction, which its compatibility checks and entry format need.
     */
    static class PropertyInfo {
        public String name;
        public EnumFieldType type;
        public EnumCardinality Cardinality;
        public EnumFieldDirection direction;
    }

    /**
     * Keys are workflow field names, so when two mappings share a field name the later one
     * replaces the earlier one; the order of the resulting entries is not fixed.
     */
    private Map<String, PropertyInfo> getMappingInfo() {

        HashMap<String, PropertyInfo> result = new HashMap<String, PropertyInfo>();
        WorkflowPropertyMapsType propMapType = this.sdfTaskTypeHelper.getWorkflowPropertyMaps();

        if (propMapType != null) {

            List<PropertyMapType> propMap = propMapType.getPropertyMap();

            for (int i = 0; i < propMap.size(); i++) {
                PropertyMapType map = propMap.get(i);
                PropertyInfo propInfo = new PropertyInfo();
                propInfo.name = map.getPropertyName();
                result.put(map.getWorkflowFieldName(), propInfo);
            }
        }

        return result;
    }

    /**
     * Fetches the PE workflow fields once, then keeps only mappings whose field and case property
     * both exist and have compatible types. Failing to fetch the workflow skips the task, but each
     * bad mapping is just logged and left out. Example: field "Amt" mapped to property "CaseAmt"
     * adds "Amt=CaseAmt".
     */
    private void loadAndValidatePropertyMappingsPE(String wfname, List<String> result) {

        PropertyDefinitionList casePropDefList = getSingleTaskTypeHandlerContext().getCaseTypePropertyDefinitionsForValidation();

        Map<String, PropertyInfo> propMap = getMappingInfo();
        // With no mappings, the workflow is not fetched and result stays empty.
        if (propMap != null && false == propMap.isEmpty()) {

            HashMap<String, VWFieldDefinition> vwFieldDefMap = new HashMap<String, VWFieldDefinition>();
            try {

                VWWorkflowDefinition vwWorkflowDef = getSingleTaskTypeHandlerContext().getVWSession().fetchWorkflowDefinition(
                                                         -1, wfname, false);
                VWFieldDefinition[] vwFieldDefs = vwWorkflowDef.getFields();

                for (int i = 0; i < vwFieldDefs.length; i++) {
                    vwFieldDefMap.put(vwFieldDefs[i].getName(), vwFieldDefs[i]);
                }
            } catch (VWException e) {
                throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                        "A0162E.TASK_WORKFLOW_NOT_VALID", e, wfname);
            }

            Iterator<Map.Entry<String, PropertyInfo>> itEntries = propMap.entrySet().iterator();
            while (itEntries.hasNext()) {
                Map.Entry<String, PropertyInfo> entry = itEntries.next();
                String vwFieldName = entry.getKey();
                String cePropName = entry.getValue().name;

                VWFieldDefinition vwFieldDef = null;
                PropertyDefinition cePropDef = null;

                boolean mappingValid = true;
                vwFieldDef = vwFieldDefMap.get(vwFieldName);
                if (vwFieldDef == null) {
                    CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                                             .createException("A0459E.MAPPING_WORKFLOW_FIELD_NOT_FOUND", vwFieldName, getTaskDisplayName(), wfname);
                    handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage());

                    mappingValid = false;
                }

                cePropDef = findOptionalPropertyDefinition(casePropDefList, cePropName);
                if (cePropDef == null) {
                    CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                                             .createException("A0460E.MAPPING_CASE_PROPERTY_NOT_FOUND", cePropName, getTaskDisplayName(),
                                                              getSingleTaskTypeHandlerContext().getCaseTypeName());
                    handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage());

                    mappingValid = false;
                }

                // The type check runs only when both sides exist, so a mapping missing on both
                // sides logs two errors but no type error.
                if (mappingValid) {
                    if (!isPropMapCompatible(vwFieldDef, vwFieldName, cePropDef, cePropName)) {
                        CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                                                 .createException("A0461E.MAPPING_TYPE_NOT_COMPATIBLE", wfname, cePropName, getTaskDisplayName());
                        handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage());

                        mappingValid = false;
                    }

                    if (mappingValid) {
                        result.add(vwFieldName + '=' + cePropName);
                    }
                }

            }
        }
    }

    /**
     * Mappings with direction IN go to the input map and every other direction to the output map;
     * as in getMappingInfo, a repeated field name keeps the last mapping.
     */
    private void getOneBPMMappingInfo(Map<String, PropertyInfo> inputVariableMap, Map<String, PropertyInfo> outputVariableMap) {

        WorkflowPropertyMapsType propMapType = this.sdfTaskTypeHelper.getWorkflowPropertyMaps();

        if (propMapType != null) {

            List<PropertyMapType> propMap = propMapType.getPropertyMap();

            for (int i = 0; i < propMap.size(); i++) {
                PropertyMapType map = propMap.get(i);
                PropertyInfo propInfo = new PropertyInfo();
                propInfo.name = map.getPropertyName();
                propInfo.type = map.getWorkflowFieldType();
                propInfo.Cardinality = map.getWorkflowFieldCardinality();
                propInfo.direction = map.getWorkflowFieldDirection();
                if (propInfo.direction.equals(EnumFieldDirection.IN)) {
                    inputVariableMap.put(map.getWorkflowFieldName(), propInfo);
                } else {
                    outputVariableMap.put(map.getWorkflowFieldName(), propInfo);
                }
            }
        }
    }

    /**
     * When no exposed process matches, no mappings are stored; the missing process was already
     * logged as an error.
     */
    private void loadAndValidatePropertyMappingsOneBPM(String wfname, List<String> result) {

        ProcessServer.Process process = findExposedProcess();
        if (process == null) {
            return;
        }
        List<ProcessModel.DataField> inputFields = null;
        List<ProcessModel.DataField> outputFields = null;
        ProcessModel processModel = ProcessModel.getFetchlessProcessModel(handlerCtx.getTargetObjectStore(), process.getItemId(),
                                    handlerCtx.getRequiredOneBPMContext().getSnapshotId());
        CaseMgmtLogger.trace(logger,
                             "Fetching the data fields for bpdId " + processModel.getBpdId() + " in snapshot " + processModel.getSnapshotId());
        ProcessModel.FetchDataFieldsResult fetchResult = processModel.fetchDataFields();
        inputFields = fetchResult.getInputFields();
        outputFields = fetchResult.getOutputFields();

        Map<String, PropertyInfo> inputVariableMap = new HashMap<String, PropertyInfo>();
        Map<String, PropertyInfo> outputVariableMap = new HashMap<String, PropertyInfo>();

        getOneBPMMappingInfo(inputVariableMap, outputVariableMap);

        // Input mappings are checked only against the process's input fields and output mappings
        // only against its output fields.
        createAndValidatePropMap(result, inputFields, inputVariableMap, wfname);
        createAndValidatePropMap(result, outputFields, outputVariableMap, wfname);
    }

    /**
     * Both the data field check and the case property check run for each mapping, so one entry can
     * log two errors; only fully valid entries are added. Example: variable "amounts" mapped to
     * "Amounts" as INTEGER, MULTI, IN gives "amounts=Amounts,INTEGER,MULTI,IN".
     */
    private void createAndValidatePropMap(List<String> result, List<ProcessModel.DataField> dataFields, Map<String, PropertyInfo> propMap,
                                          String wfname) {

        PropertyDefinitionList casePropDefList = getSingleTaskTypeHandlerContext().getCaseTypePropertyDefinitionsForValidation();

        Iterator<Map.Entry<String, PropertyInfo>> itWLEVariableName = propMap.entrySet().iterator();
        while (itWLEVariableName.hasNext()) {
            boolean mappingValid = true;
            Map.Entry<String, PropertyInfo> entry = itWLEVariableName.next();
            PropertyInfo propInfo = entry.getValue();

            ProcessModel.DataField dataField = this.findDataField(entry.getKey(), dataFields);
            if (dataField != null) {
                if (!this.isWLEVariableCompatibleField(dataField, propInfo.type, propInfo.Cardinality)) {
                    CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                                             .createException("A0498E.MAPPING_IBM_BPM_TYPE_NOT_COMPATIBLE", entry.getKey(), getTaskDisplayName(),
                                                              wfname);
                    handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage());
                    mappingValid = false;
                }
            } else {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                                         .createException("A0497E.MAPPING_IBM_BPM_DATA_FIELD_NOT_FOUND", entry.getKey(), getTaskDisplayName(), wfname);
                handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage());
                mappingValid = false;
            }

            String cePropName = propInfo.name;
            PropertyDefinition cePropDef = this.findOptionalPropertyDefinition(casePropDefList, cePropName);
            if (cePropDef != null) {
                if (!this.isWLEVariableCompatibleCE(cePropDef, propInfo.type, propInfo.Cardinality)) {
                    CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                                             .createException("A0461E.MAPPING_TYPE_NOT_COMPATIBLE", wfname, cePropName, getTaskDisplayName());
                    handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage());
                    mappingValid = false;
                }
            } else {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                                         .createException("A0460E.MAPPING_CASE_PROPERTY_NOT_FOUND", cePropName, getTaskDisplayName(),
                                                          getSingleTaskTypeHandlerContext().getCaseTypeName());
                handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage());
                mappingValid = false;
            }

            if (mappingValid) {
                result.add(entry.getKey() + '=' + cePropName + ONEBPM_WS_SEP + propInfo.type.name() + ONEBPM_WS_SEP + propInfo.Cardinality.name()
                           + ONEBPM_WS_SEP + propInfo.direction.name());
            }
        }
    }

    /**
     * Matches names without regard to case and returns the first match, or null when there is
     * none.
     */
    private ProcessModel.DataField findDataField(String fieldName, List<ProcessModel.DataField> dataFields) {
        ProcessModel.DataField foundField = null;
        Iterator<ProcessModel.DataField> it = dataFields.iterator();
        while (it.hasNext()) {
            ProcessModel.DataField field = it.next();
            if (field.getName().equalsIgnoreCase(fieldName)) {
                foundField = field;
                break;
            }

        }
        return foundField;
    }

    /**
     * Checks that a PE workflow field and a case property have compatible type and cardinality.
     *
     * @return true if compatible
     */
    private boolean isPropMapCompatible(VWFieldDefinition vwFieldDef, String vwFieldName, PropertyDefinition cePropDef, String cePropName) {

        // A missing side is never compatible, so the caller's existence checks and this check
        // agree.
        if (vwFieldDef == null || cePropDef == null) {
            return false;
        }

        int vwFieldType = vwFieldDef.getFieldType();
        int cePropType = cePropDef.get_DataType().getValue();

        // The code pairs PE field type 1 with CE type 6, 2 with 8, 4 with 2, 8 with 4 and 16 with
        // 3; any other PE type skips the type check and only cardinality decides.
        switch (vwFieldType) {
        case 1:
            if (cePropType != 6) {
                return false;
            }
            break;
        case 2:
            if (cePropType != 8) {
                return false;
            }
            break;
        case 4:
            if (cePropType != 2) {
                return false;
            }
            break;
        case 8:
            if (cePropType != 4) {
                return false;
            }
            break;
        case 16:
            if (cePropType != 3) {
                return false;
            }
            break;
        default:
            // Not supported
            break;
        }

        // An array field needs a case property that is not SINGLE, and a non-array field needs a
        // SINGLE one.
        if (true == vwFieldDef.isArray()) {
            if (true == cePropDef.get_Cardinality().equals(Cardinality.SINGLE)) {
                return false;
            }
        } else {
            if (false == cePropDef.get_Cardinality().equals(Cardinality.SINGLE)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks that an IBM BPM data field matches the mapped type and cardinality.
     *
     * @return true if compatible
     */
    private boolean isWLEVariableCompatibleField(ProcessModel.DataField dataField, EnumFieldType wleDataType, EnumCardinality wleCardinality) {

        // Pairs BOOLEAN with BOOLEAN, DATE with DATETIME, DECIMAL with FLOAT, INTEGER with INTEGER
        // and STRING with STRING; any other data field type is rejected outright.
        switch (dataField.getType()) {
        case BOOLEAN:
            if (false == wleDataType.equals(EnumFieldType.BOOLEAN)) {
                return false;
            }
            break;
        case DATE:
            if (false == wleDataType.equals(EnumFieldType.DATETIME)) {
                return false;
            }
            break;
        case DECIMAL:
            if (false == wleDataType.equals(EnumFieldType.FLOAT)) {
                return false;
            }
            break;
        case INTEGER:
            if (false == wleDataType.equals(EnumFieldType.INTEGER)) {
                return false;
            }
            break;
        case STRING:
            if (false == wleDataType.equals(EnumFieldType.STRING)) {
                return false;
            }
            break;
        default:
            // Not supported
            return false;
        }

        // MULTI requires a list field; any other cardinality requires a field that is not a list.
        if (true == wleCardinality.equals(EnumCardinality.MULTI)) {
            if (!dataField.isList()) {
                return false;
            }
        } else {
            if (dataField.isList()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks that a case property matches the mapped type and cardinality.
     *
     * @return true if compatible
     */
    private boolean isWLEVariableCompatibleCE(PropertyDefinition cePropDef, EnumFieldType wleDataType, EnumCardinality wleCardinality) {

        // The code pairs CE type 6 with INTEGER, 8 with STRING, 4 with FLOAT, 2 with BOOLEAN and 3
        // with DATETIME, the same pairs isPropMapCompatible uses; an unlisted CE type passes the
        // type check and only cardinality decides.
        int cePropType = cePropDef.get_DataType().getValue();
        switch (cePropType) {
        case 6:
            if (false == wleDataType.equals(EnumFieldType.INTEGER)) {
                return false;
            }
            break;
        case 8:
            if (false == wleDataType.equals(EnumFieldType.STRING)) {
                return false;
            }
            break;
        case 4:
            if (false == wleDataType.equals(EnumFieldType.FLOAT)) {
                return false;
            }
            break;
        case 2:
            if (false == wleDataType.equals(EnumFieldType.BOOLEAN)) {
                return false;
            }
            break;
        case 3:
            if (false == wleDataType.equals(EnumFieldType.DATETIME)) {
                return false;
            }
            break;
        default:
            // Not supported
            break;
        }

        // MULTI requires a case property that is not SINGLE; any other cardinality requires a
        // SINGLE one.
        if (true == wleCardinality.equals(EnumCardinality.MULTI)) {
            if (true == cePropDef.get_Cardinality().equals(Cardinality.SINGLE)) {
                return false;
            }
        } else {
            if (false == cePropDef.get_Cardinality().equals(Cardinality.SINGLE)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps the first launch subscription the query returns and queues the deletion of any others
     * with a warning; returns null when none exist. The query has no ordering, so which duplicate
     * survives is not fixed.
     */
    private ClassSubscription findWorkflowSubscriptionRemovingInvalidExcessOnes(UpdatingBatch ub) {
        ClassSubscription foundSub = null;

        String sQry = buildWorkflowSubscriptionQuery();
        CaseMgmtLogger.trace(logger, "Search for task workflow launch subscription SQL...");
        CaseMgmtLogger.trace(logger, sQry);

        SearchSQL searchSql = new SearchSQL();
        searchSql.setQueryString(sQry);

        SearchScope search = new SearchScope(handlerCtx.getTargetObjectStore().getFetchlessCEObject());

        // Every matching subscription is fetched so the loop below can delete the surplus ones.
        IndependentObjectSet objSet = search.fetchObjects(searchSql, null, null, false);

        Iterator objSetIt = objSet.iterator();
        if (objSetIt.hasNext()) {
            CaseMgmtLogger.trace(logger, "Found previous subscription");
            foundSub = (ClassSubscription) objSetIt.next();

            while (objSetIt.hasNext()) {
                // We have more than one subscription hanging around.  Delete excess just to be cleaner.
                ClassSubscription excessSub = (ClassSubscription) objSetIt.next();

                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
                                         .createException("A0163W.REMOVING_EXCESS_TASK_SUBSCRIPTION", excessSub.get_DisplayName());
                handlerCtx.getDeploymentLogger().warn(logger, acme.getLocalizedMessage(), acme);

                excessSub.delete();
                ub.add(excessSub, null);
            }
        } else {
            CaseMgmtLogger.trace(logger, "Subscription not previously installed.");
        }
        return foundSub;
    }

    /**
     * Selects the launch subscriptions whose target object is the SDF task id, along with the
     * workflow name and connection point that the reuse checks read.
     */
    private String buildWorkflowSubscriptionQuery() {
        StringBuffer qryBuf = new StringBuffer();

        qryBuf.append("SELECT [Id], [Name], [DisplayName],");
        qryBuf.append("[CmAcmWorkflowName], [CmAcmWorkflowConnectionPoint]"
                      + " FROM [CmAcmTaskWorkflowLaunchSubscription] WHERE [SubscriptionTarget] = Object('" + sdfTaskTypeHelper.getId() + "')");

        return qryBuf.toString();
    }

    /**
     * First looks in the saved case type's property definitions; if the case type class cannot be
     * found or has a bad class id, it searches the pending case type class in the batch instead.
     * Any other object store error is rethrown.
     */
    private boolean isCaseTypeProperty(UpdatingBatch ub, String propertySymbolicName) {

        PropertyDefinitionList pdl = null;
        try {
            pdl = getSingleTaskTypeHandlerContext().getCaseTypePropertyDefinitionsForValidation();
            return findOptionalPropertyDefinition(pdl, propertySymbolicName) != null;
        } catch (EngineRuntimeException e) {
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND &&
                e.getExceptionCode() != ExceptionCode.E_BAD_CLASSID) {
                throw e;
            }

            // Check pending
            pdl = getCaseTypePropertyDefinitionsForValidationFromBatch(ub);
            // Pending definitions are matched through their property template's symbolic name,
            // ignoring case, and only when that template property is present.
            Iterator it = pdl.iterator();
            while (it.hasNext()) {
                PropertyDefinition pd = (PropertyDefinition) it.next();
                if (pd.getProperties().isPropertyPresent("PropertyTemplate")) {
                    PropertyTemplate pt = pd.get_PropertyTemplate();
                    if (pt != null && pt.get_SymbolicName().equalsIgnoreCase(propertySymbolicName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds the pending class definition in the batch whose symbolic name matches the case type
     * name, ignoring case; it throws IllegalStateException when the batch holds none.
     */
    private PropertyDefinitionList getCaseTypePropertyDefinitionsForValidationFromBatch(UpdatingBatch ub) {

        ClassDefinition caseTypeClassDef = null;
        List<BatchItemHandle> batchItemHandles = ub.getBatchItemHandles(null);
        Iterator<BatchItemHandle> it = batchItemHandles.iterator();

        while (it.hasNext()) {
            BatchItemHandle handle = it.next();
            IndependentObject io = handle.getObject();
            if (!(io instanceof ClassDefinition)) {
                continue;
            }

            ClassDefinition cd = (ClassDefinition) io;
            if (cd.get_SymbolicName().equalsIgnoreCase(getSingleTaskTypeHandlerContext().getCaseTypeName())) {
                caseTypeClassDef = cd;
                break;
            }
        }

        if (caseTypeClassDef == null) {
            // Shouldn't happen
            throw new IllegalStateException();
        }

        return caseTypeClassDef.get_PropertyDefinitions();
    }

    /**
     * An empty display name is treated as missing and replaced by the symbolic name.
     */
    protected String getTaskDisplayName() {
        String taskDisplayName = sdfTaskTypeHelper.getDisplayName();
        taskDisplayName = nullOutEmptyString(taskDisplayName);
        if (taskDisplayName == null) {
            // Backfill with task symbolic name
            taskDisplayName = sdfTaskTypeHelper.getSymbolicName();
        }

        return taskDisplayName;
    }

    /**
     * Falls back from description to display name to symbolic name, with empty strings treated as
     * missing at each step.
     */
    protected String getTaskDescription() {
        String taskDesc = sdfTaskTypeHelper.getDescription();
        taskDesc = nullOutEmptyString(taskDesc);

        if (taskDesc == null) {
            // Backfill with display name
            taskDesc = getTaskDisplayName();
        }

        return taskDesc;
    }

    /**
     * The raw SDF id must pass validateGUID; a null result skips the task with A0148E.
     */
    protected Id validateSDFId() {
        String taskId = validateGUID(sdfTaskTypeHelper.getRawSdfTaskType().getId());

        if (taskId == null) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0148E.NO_TASK_ID");
        }

        return new Id(taskId);
    }

    /**
     * A null parent or an empty parent name, compared without regard to case, both make the task
     * top-level.
     */
    protected boolean isTopLevelTask() {
        return (sdfTaskTypeHelper.getRawSdfTaskType().getParentTask() == null)
               || sdfTaskTypeHelper.getRawSdfTaskType().getParentTask().equalsIgnoreCase(EMPTY_STRING);
    }


}
