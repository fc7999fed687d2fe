/*
 * Wraps a Content Engine CmTask as a case task and drives its lifecycle: reading task fields,
 * creating a discretionary task in memory, and queuing start, restart, stop or complete actions
 * that take effect only on save or addToBatch. An instance is either pending create, with
 * createPendingAction set and its values held there rather than in a stored object, or backed by a
 * stored CmTask, and most getters branch on that. Each state-change setter refuses to run while
 * another action is pending, so at most one action is queued; refreshAfterSave clears it after a
 * refreshed direct save or a batch refresh. Saving a pending create builds a new CmTask, promotes
 * it twice and, when a launch step is present, launches its workflow through the process engine
 * session, deleting the new task if the launch call fails. A static block registers a bridge
 * extractor and a factory handler, and the static lookup methods build Task objects from CmTask
 * instances through that factory.
 */
package com.ibm.casemgmt.api.tasks;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.LifecycleChangeFlags;
import com.filenet.api.constants.PropertyState;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TaskState;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.CmTask;
import com.filenet.api.core.Containable;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionBoolean;
import com.filenet.api.meta.PropertyDescriptionInteger32;
import com.filenet.api.meta.PropertyDescriptionObject;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.CaseType;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.ModificationIntent;
import com.ibm.casemgmt.api.constants.TaskDisabledState;
import com.ibm.casemgmt.api.constants.TaskLaunchMode;
import com.ibm.casemgmt.api.constants.TaskRequiredState;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.objectref.TaskReference;
import com.ibm.casemgmt.api.properties.CaseMgmtProperties;
import com.ibm.casemgmt.api.properties.UnmodifiableProperties;
import com.ibm.casemgmt.intgimpl.ApiObjectFactory;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.IdentitiesResolver;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskInstanceBridge;
import com.ibm.casemgmt.intgimpl.callcache.DeployedCaseTypeCallCache;
import com.ibm.casemgmt.intgimpl.callcache.DeployedSolutionCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.constants.WorkflowType;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.DeployedTaskTypeInfo;
import com.ibm.casemgmt.intgimpl.targetos.DeployedTaskTypeInfoCache;

import filenet.pe.ce.casehandlers.CaseWorkflowLauncher;
import filenet.pe.ce.casehandlers.StepElementDataEx;
import filenet.vw.api.VWDataField;
import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWProcess;
import filenet.vw.api.VWRoster;
import filenet.vw.api.VWRosterQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkObject;
import filenet.vw.api.VWWorkObjectNumber;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Case task instance.
 */
public class Task
{	
	/**
	 * One shared log under the api package name, passed to every entering, exiting, trace and warn
	 * call in this class.
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	/**
	 * Returned by FactoryHandlerImpl.getClassDepth as the depth reported for this handler;
	 * protected so subclasses can read it.
	 */
	protected static final int CLASS_DEPTH = 0;
	
	/**
	 * Name of the roster index that safeDiscoverDuplicateWorkObject queries by work object number.
	 */
	private static final String F_WOB_NUM = "F_WobNum";
	/**
	 * Data field read from a found work object; its string value is parsed as the Id of the task
	 * tied to that work object.
	 */
	private static final String F_CASE_TASK = "F_CaseTask";
	   
	private static final BridgeExtractor extractorImpl;
    private static final ApiObjectFactory.TaskHandler factoryHandlerImpl;
	/**
	 * Runs once when the class loads, before any static method here can run. It registers the
	 * extractor under this class's name so bridge code can reach the class and instance bridges,
	 * and registers a task handler with ApiObjectFactory, which newInstance, fetchInstance and
	 * getInstanceFromCmTask rely on.
	 */
	static
	{
		extractorImpl = new BridgeExtractorImpl();
		BridgeRegistry.addExtractor(Task.class.getName(), extractorImpl);
		factoryHandlerImpl = new FactoryHandlerImpl();
		ApiObjectFactory.registerTaskHandler(factoryHandlerImpl);
	}
	
    /**
     * One class bridge shared by all instances and handed out by
     * BridgeExtractorImpl.getClassBridge.
     */
    private static final TaskClassBridge classBridgeImpl = new ClassBridgeImpl();
    /**
     * One per instance; as an inner class it reads this Task's pending create action and launch
     * step.
     */
    private final TaskInstanceBridge instanceBridgeImpl = new InstanceBridgeImpl();
	
    /**
     * Fixed at construction from the CmTask's object store; every later fetch, cache lookup and
     * new task creation is made against it.
     */
    private final ObjectStoreReference targetOsRef;
    /**
     * Set from the case in initializePending for a pending create, otherwise built lazily by
     * loadCaseFolderReference.
     */
    private FolderReference caseFolderRef;
    
    /**
     * The backing CmTask. For a pending create this is the unsaved placeholder from
     * createPendingInstance, and refreshAfterSave replaces it with the task actually created.
     */
    protected CmTask task;
    /**
     * Set only when the CmTask carried an Id property at construction, and replaced by the new
     * task's Id after a pending create is saved and refreshed.
     */
    protected Id taskId;
    protected TaskReference taskReference;
    private CaseType caseType;
    /**
     * At most one of startPending, restartPending, createPendingAction, stopPendingAction and
     * completePending is set at a time, because every setter that sets one first checks
     * hasConflictingPendingAction; refreshAfterSave clears whichever one is set.
     */
    protected boolean startPending;
    private boolean restartPending;
    protected TaskCreatePendingAction createPendingAction;
    private TaskStopPendingAction stopPendingAction;
    private boolean completePending;
	/**
	 * Built lazily by loadProperties; when present, its values are copied into the engine
	 * properties on every save, so edits made through getProperties reach the server.
	 */
	private CaseMgmtProperties cmgmtProperties;
	private UnmodifiableProperties unmodifiableProps;
    /**
     * Built once by loadIdentitiesResolver and passed to the property collection factory.
     */
    private IdentitiesResolver identitiesResolver;
    /**
     * For a stored task this is the CmTask's own class description; for a pending create it is
     * fetched by type name with a filter.
     */
    private ClassDescription taskClassDesc;
	    
    /**
     * Reads the Id only if that property is present on the CmTask, so a CmTask without it leaves
     * taskId and taskReference null.
     */
    protected Task(CmTask task)
    {
    	this.targetOsRef = new ObjectStoreReference(task.getObjectStore());
    	this.task = task;
    	if (task.getProperties().isPropertyPresent("Id"))
		{
    		this.taskId = this.task.get_Id();
			this.taskReference = new TaskReference(task);
		}
    }
    
    /**
     * Records the case folder Id and type name in a new create action, copies the folder reference
     * and case type from the case, then rejects non-discretionary types. The create action must be
     * assigned first: loadTaskClassDescription, called through verifyPendingIsDiscretionary, uses
     * isCreatePending to decide to fetch the class description by type name.
     */
    private void initializePending(String taskTypeName, Case caseInstance)
    {
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "initializePending");
    	this.createPendingAction = new TaskCreatePendingAction();
    	this.createPendingAction.caseFolderId = caseInstance.getId();
    	this.createPendingAction.taskTypeName = taskTypeName;
	   	this.caseFolderRef = caseInstance.getFolderReference();
	   	this.caseType = caseInstance.getCaseType();
	   	verifyPendingIsDiscretionary();
	   	CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "initializePending");
    }
    
    /**
     * Reads the default of CmAcmLaunchMode from the task class description. A default of 2 passes;
     * any other value, or no default at all, throws A0737E with the type name. Example: a type
     * whose default launch mode is 1 cannot be made a pending instance. This call also leaves
     * taskClassDesc loaded, which later code such as prepareLaunchFromStepElementDataEx reads
     * directly.
     */
    private void verifyPendingIsDiscretionary()
	{
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "verifyPendingIsDiscretionary");
    	loadTaskClassDescription();	    
	    PropertyDescriptionInteger32 launchModePD = (PropertyDescriptionInteger32)
	    	CEObject.findRequiredPropertyDescription(this.taskClassDesc.get_PropertyDescriptions(),
	    		"CmAcmLaunchMode");
	    final Integer launchModeVal = launchModePD.get_PropertyDefaultInteger32();
	    if (launchModeVal != null && launchModeVal.intValue() == 2)
	    {
    		CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "verifyPendingIsDiscretionary");
	    	return; // discretionary task
	    }
	    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
	    	"A0737E.CANNOT_CREATE_NON_DISCRETIONARY_TASK",
	    	this.createPendingAction.taskTypeName);
	}
    
    /**
     * Get a new Task instance based on a Content Engine CmTask instance.
     * 
     * @param cmTask Content Engine CmTask instance
     * 
     * @return a new Task object
     */
    static Task newInstance(CmTask cmTask)
    {
    	// Goes through ApiObjectFactory rather than the constructor, letting the factory pick
    	// among registered task handlers for this CmTask.
    	return (Task) ApiObjectFactory.initializeTaskFromCmTask(cmTask);
    }
    
    /**
     * Called back by FactoryHandlerImpl when the factory selects this class's handler.
     */
    static Task initializeFromCmTask(CmTask cmTask)
    {
    	return new Task(cmTask);
    }
	
    /**
     * Create a task object instance (in memory) to be saved later by using addToBatch or save. 
     * 
     * @param taskTypeName the symbolic name of the target task type to create
     * @param caseInstance the case instance that coordinates the new task
     * 
     * @return The task instance that exists in memory.
     */
    public static Task createPendingInstance(String taskTypeName, Case caseInstance)
    {
    	// Nothing is written to the server here; the placeholder CmTask only carries the type, and
    	// the task is created later by save or addToBatch.
    	CaseMgmtLogger.entering(logger, Task.class.getCanonicalName(), "createPendingInstance");
    	Task task;
    	try
    	{
	    	// Reaches the object store through the case folder reference's parent reference
	    	// without a round trip to fetch it.
	    	final ObjectStore objStore = caseInstance.getFolderReference().getParentObjectReference().getFetchlessCEObject();
	    	final CmTask cmTask = Factory.CmTask.createInstance(objStore, taskTypeName);
	    	task = new Task(cmTask);
	    	task.initializePending(taskTypeName, caseInstance);
    	}
		catch (EngineRuntimeException e)
		{
			// An unknown class name surfaces as E_BAD_CLASSID and is turned into A0232E with
			// TASK_TYPE_NOT_FOUND; any other engine error is rethrown unchanged.
			if (e.getExceptionCode() == ExceptionCode.E_BAD_CLASSID)
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0232E.INVALID_TASKNAME", e,ErrorCategory.TASK_TYPE_NOT_FOUND ,new Object[]{taskTypeName});
			throw e;
		}
    	CaseMgmtLogger.exiting(logger, Task.class.getCanonicalName(), "createPendingInstance");
    	return task;
    }
    
	/**
	 * Fetch a task by its ID.
	 * 
	 * @param targetOS the target object store reference
	 * @param taskId the ID of the task object to be fetched 
	 * 
	 * @return the fetched task object instance
	 */
	public static Task fetchInstance(ObjectStoreReference targetOS, Id taskId)
	{
		final CmTask task;
		try
		{
			// Fetches as class CmAcmCaseTask with a null property filter; a missing object becomes
			// A0181E with TASK_NOT_FOUND carrying the engine message, other engine errors pass
			// through.
			task = (CmTask) targetOS.getFetchlessCEObject().fetchObject("CmAcmCaseTask", taskId, null);
		}
		catch (EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0181E.FAILED_TO_RETRIEVE_TASK",
					e, ErrorCategory.TASK_NOT_FOUND, new Object[]{e.getLocalizedMessage()});
			throw e;
		}
		// The factory then wraps the fetched CmTask, so a subclass handler may supply the
		// instance.
		return (Task) ApiObjectFactory.initializeTaskFromCmTask(task);
	}
	
    /**
	 * Get a Task instance based on a Content Engine CmTask instance.
	 * 
	 * @param cmTask Content Engine CmTask instance
	 * 
	 * @return Task object instance
	 */
	public static Task getInstanceFromCmTask(CmTask cmTask)
	{
		return (Task) ApiObjectFactory.initializeTaskFromCmTask(cmTask);
	}
	
    /**
     * Get the Content Engine CmTask instance.
     * 
     * @return The CE CmTask instance
     */
    protected final CmTask getCmTask()
    {
    	return task;
    }
    
    /**
     * Load this task's case folder reference.
     * 
     * @return this task's case folder reference
     */
    protected final FolderReference loadCaseFolderReference()
    {
    	// For a pending create the reference was already set from the case; for a stored task it
    	// is built from the Coordinator property on first use and reused after that.
    	if (this.caseFolderRef == null)
    	{
    		this.caseFolderRef = new FolderReference(this.targetOsRef, getCaseFolderId());
    	}
    	return this.caseFolderRef;
    }
    
    /**
     * Get the name of this task's type.
     * 
     * @return the task type name
     */
    public final String getTaskTypeName()
    {
    	String taskTypeName;
    	// A stored task reports its class's symbolic name; a pending create reports the type name
    	// passed to createPendingInstance.
    	if ( ! isCreatePending())
			taskTypeName = this.task.get_ClassDescription().get_SymbolicName();
    	else
    		taskTypeName = this.createPendingAction.taskTypeName;
    	return taskTypeName;
    }
    
    /**
     * Get the case type that coordinates this task instance.
     * 
     * @return the case type that coordinates this task instance
     */
    public final CaseType getCaseType()
    {
    	// Both case type getters share the cache in loadCaseType, so whichever runs first decides
    	// whether the cached CaseType was fetched. Example: getFetchlessCaseType followed by
    	// getCaseType returns the same lazy instance.
    	return loadCaseType(true);
    }
    
    /**
     * Get the case type that coordinates this task instance. The case type instance 
     * returned in un-initialized (lazy) state.
     * 
     * @return the case type that coordinates this task instance
     */
    public final CaseType getFetchlessCaseType()
    {
    	return loadCaseType(false);
    }
    
    /**
     * Get the ID of the folder (case) that coordinates this task.
     * 
     * @return the ID of the folder (case)
     */
    public final Id getCaseFolderId()
    {
    	Id foldId;
    	// While pending, the Id comes from the case passed at creation; otherwise it is taken from
    	// the object reference in the Coordinator property, with no fetch of the folder.
    	if (this.createPendingAction != null)
    		foldId = this.createPendingAction.caseFolderId;
    	else {
	    	PropertyEngineObject engObjProp = (PropertyEngineObject)
	    		this.task.getProperties().get("Coordinator");
	    	foldId = new Id(engObjProp.getObjectReference().getObjectIdentity());
    	}
    	return foldId;
    }
    
    /**
     * Get this task's update sequence number. See setUpdateSequenceNumber().
     * 
     * @return this task's update sequence number
     */
    public Integer getUpdateSequenceNumber()
    {
    	return this.task.getUpdateSequenceNumber();
    }
    
    /**
     * Set this task's expected update sequence number. Ignored while the task is
     * pending create.
     * 
     * @param usn the expected update sequence number
     */
    public void setUpdateSequenceNumber(Integer usn)
    {
    	// Ignored while pending create because the placeholder CmTask is never saved;
    	// createAndLaunchTask makes a separate new one.
    	if (this.createPendingAction == null)
    		this.task.setUpdateSequenceNumber(usn);
    }
    
    /**
     * Is this task pending create?
     * 
     * @return <code>true</code> if this task is pending create
     */
    public boolean isCreatePending()
    {
    	return this.createPendingAction != null;
    }
        
    /**
     * Null for a task built from a CmTask without an Id until a refreshed save of its pending
     * create sets it.
     */
    public TaskReference getTaskReference()
    {
    	return this.taskReference;	
    }
    
    /**
     * Set this task to enabled. If this task has the disabled state
     * disabled_by_user, the disabled state will be set to enabled.
     */
    public void setEnabled()
    { 	    	
    	// Only a DISABLED_BY_USER task can be re-enabled. A pending action wins over the state
    	// check, so a disabled task with a queued action gets A0549E, while any other disabled
    	// state gets A0546E. The new value only sits in the local properties until the next save.
    	TaskDisabledState disState = getDisabledState();
    	if (disState == TaskDisabledState.DISABLED_BY_USER && !hasConflictingPendingAction())
        {
	    	final Properties taskProps = this.task.getProperties();
	    	taskProps.putValue("CmAcmDisabledState", TaskDisabledState.ENABLED.intValue());
        }
    	else if (hasConflictingPendingAction())
    	{
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    			"A0549E.TASK_PENDING_ACTIONS_ERROR",
    			ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    	else
    	{
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    			"A0546E.TASK_CHANGE_STATE_ENABLED_ERROR",
    			ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    	
    }
    
    /**
     * Does this task instance have a conflicting pending action?
     * 
     * @return <code>true</code> if this task instance has a conflicting pending action
     */
    protected boolean hasConflictingPendingAction()
    {
    	// A pending create counts as a conflict, so none of the state setters, nor enable or
    	// disable, work on an unsaved task.
    	boolean has = (this.createPendingAction != null || this.stopPendingAction != null || this.startPending
    			|| this.restartPending || this.completePending);
    	return has;
    }
        
    /**
     * Set this task disabled
     */
    public void setDisabled()
    {
    	final Properties taskProps = this.task.getProperties();
    	// Only an ENABLED task that is neither WORKING nor COMPLETE can be disabled. Example: a
    	// READY task becomes DISABLED_BY_USER, while a WORKING task gets A0547E. As with enabling,
    	// the change is local until save.
    	if (!hasConflictingPendingAction() && getDisabledState() == TaskDisabledState.ENABLED
    			&& this.task.get_TaskState() != TaskState.WORKING
    			&& this.task.get_TaskState() != TaskState.COMPLETE)
    	{
	    	taskProps.putValue("CmAcmDisabledState", TaskDisabledState.DISABLED_BY_USER.intValue());
    	}
    	else if (hasConflictingPendingAction())
    	{
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    			"A0549E.TASK_PENDING_ACTIONS_ERROR",
    			ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    	else
    	{
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    			"A0547E.TASK_CHANGE_STATE_DISABLED_ERROR",
    			ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    }
    
    /**
     * Set this task to be Started.  This must be called, then followed-up by calling either 
     * save or addToBatch.
     */
    public void setStarted()
    {
    	if (this.hasConflictingPendingAction())
    	{
	    	throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
	    		"A0549E.TASK_PENDING_ACTIONS_ERROR", ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    	// Starting needs both ENABLED and READY; any other combination throws A0548E.
    	if (getDisabledState() != TaskDisabledState.ENABLED || getState() != TaskState.READY)
    	{
	    	throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
	    		"A0548E.TASK_CHANGE_STATE_STARTED_ERROR", ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    	// The promotion is only queued on the CmTask, and startPending makes saveHelper record the
    	// start timing. The flag stays set until a refreshed save or refreshFromBatch.
    	this.task.changeState(LifecycleChangeFlags.PROMOTE);
    	this.startPending = true;
    }
    
    /**
     * Is the start of this task pending?
     * 
     * @return <code>true</code> if the start of this task is pending
     */
    public boolean isStartPending()
    {
    	return this.startPending;
    }
    
    /**
     * Save this task using the given refresh mode.
     */
    public void save(RefreshMode refreshMode)
    {
    	// Saves directly with no batch; only REFRESH clears the pending state afterwards.
    	saveHelper(null, refreshMode);
    }
    
    /**
     * Add the task to the batch.  
     * If this task is pending create with a launch step, or a stop of a non-ToDo task
     * is pending, then an <code>UnsupportedOperationException</code> will be thrown.
     * 
     * @param ub The UpdatingBatch.
     * @return <code>com.filenet.api.core.BatchItemHandle</code>
     * @throws UnsupportedOperationException If the task is pending create with a launch step
     *         or pending stop of a non-ToDo task.
     */
    public BatchItemHandle addToBatch(UpdatingBatch ub)
    {
    	// A launch step is rejected because a batched create skips postTaskCreation, so the
    	// workflow would never be launched.
    	if (this.createPendingAction != null && this.createPendingAction.launchStep != null) 
    		throw new UnsupportedOperationException();
    	if (this.stopPendingAction != null && !isToDo()){
    	    throw new UnsupportedOperationException();
    	}
    	// Uses NO_REFRESH, so the pending state remains until refreshFromBatch is called with the
    	// returned handle.
    	return saveHelper(ub, RefreshMode.NO_REFRESH);
    }
    
    private BatchItemHandle saveHelper(UpdatingBatch ub, RefreshMode mode)
    {
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "saveHelper");
    	BatchItemHandle bih = null;
		PCH.DurationRecorder recorder = null;
		
		// The start timer is only started for an already stored task; a create records its own
		// timing inside createAndLaunchTask.
		if (this.createPendingAction == null && startPending)
		{
			recorder = PCH.startRecordRPCDuration(
					TargetObjectStoreCallCache.getInstance(new ObjectStoreReference(
						this.task.getObjectStore())).getSymbolicName(), "API", "Start Task");
		}
		if (this.createPendingAction != null)
		{
			bih = createAndLaunchTask(ub, mode);
		}
		else
		{
			// perform the save or batch add
			if (this.cmgmtProperties != null)
			{
				CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge.getCaseMgmtPropertiesInstanceBridge(this.cmgmtProperties);
				cmgmtPropsBridge.setEngineProperties(this.task.getProperties());
			}
			if (ub == null)
			{
				this.task.save(mode);
			}
			else
			{
				bih = ub.add(this.task, null);
			}
			if (this.stopPendingAction != null && !isToDo())
			{
				stopProcessInstance();
				// Reloads the task after the process deletion when a refreshed direct save was
				// asked for.
				if (ub  == null && mode == RefreshMode.REFRESH)
				{
					this.task.refresh();
				}
			}
			// The recorder is non-null exactly here, since it was started under the same
			// startPending condition outside the create branch.
			if (this.startPending)
			{
				PCH.recordRPCEvent(TargetObjectStoreCallCache.getInstance(new ObjectStoreReference(this.task.getObjectStore())).getSymbolicName(), "API", "Start Task");
				PCH.stopRecordDuration(recorder);
			}
			// after a direct save with refresh, clear the pending state
			if (ub == null && mode == RefreshMode.REFRESH)
			{
				refreshAfterSave(this.task);
			}
		}
		CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "saveHelper");
		return bih;
    }

    /**
     * Rethrows the batch item's own exception unchanged; on success it clears the pending state
     * using the object the batch returned, which for a create becomes the new backing CmTask.
     */
    public void refreshFromBatch(UpdatingBatch ub, BatchItemHandle bih)
    {
    	if (bih.hasException())
    	{
    		throw bih.getException();
    	}
    	refreshAfterSave((CmTask) bih.getObject());
    }
    
    /**
     * Clears only the first pending state found, in this order, which is enough because only one
     * can be set. For a create it swaps in the saved CmTask and derives the Id and reference from
     * it, so the instance now behaves as a stored task.
     */
    private void refreshAfterSave(CmTask cmTask)
    {
    	if (this.createPendingAction != null)
		{
    		this.createPendingAction = null;
			this.task = cmTask;
			this.taskId = cmTask.get_Id();
			this.taskReference = new TaskReference(cmTask);
		}
		else if (this.startPending)
		{
			this.startPending = false;
		}
		else if (this.restartPending)
		{
			this.restartPending = false;
		}
		else if (this.stopPendingAction != null)
		{
			this.stopPendingAction = null;
		}
		else if (this.completePending)
		{
			this.completePending = false;
		}
    }
		    
    /**
	 * If a task was launched but the work object had already been posted
	 * (i.e. another task exists for this work object), this task instance
	 * will represent the other (duplicated) task.  This value should only be referenced if
	 * <primary>Task.save</primary> throws a duplicate launch exception.
	 * 
	 * @return <code>com.ibm.casemgmt.api.tasks.Task</code>
	 */
	public Task getDuplicateLaunchedTask()
	{
		// Throws A0087E once the instance is no longer pending; while pending it is null unless
		// postTaskCreation detected a duplicate launch and stored the earlier task.
		if (this.createPendingAction == null)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0087E.UNEXPECTED_ERROR",
				ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		return this.createPendingAction.duplicateLaunchedTask;
	}
	
    /**
     * Get the state value representing the state of the task.
     * 
     * @return The task state value
     */
    public TaskState getState()
    {
    	return this.task.get_TaskState();
    }

	/**
	 * Returns the task disabled state.
	 * 
	 * @return The task disabled state code.
	 */
	public TaskDisabledState getDisabledState()
	{
	    // Converts the stored integer into the enum; the same pattern serves the required state
	    // and launch mode getters below.
	    final Properties taskProps = this.task.getProperties();
	    return TaskDisabledState.fromIntValue(taskProps.getInteger32Value(
	        "CmAcmDisabledState"));
	}
    
    /**
     * Get the task required state.
     * 
     * @return The required state of this task
     */
    public TaskRequiredState getRequiredState()
    {
	    final Properties taskProps = this.task.getProperties();
	    return TaskRequiredState.fromIntValue(taskProps.getInteger32Value(
	        "CmAcmRequiredState"));
    }
    
    /**
     * Get the launch mode of this task.
     * 
     * @return The launch mode of this task
     */
    public TaskLaunchMode getLaunchMode()
    {
	    final Properties taskProps = this.task.getProperties();
	    return TaskLaunchMode.fromIntValue(taskProps.getInteger32Value(
	        "CmAcmLaunchMode"));
    }
    
    /**
     * Is this task (type) hidden?
     * 
     * @return <code>true</code> if this task (type) is hidden
     */
    public boolean isHidden()
    {
    	// Reads the class description held in the task's ClassDescription property; a null
    	// IsHidden value counts as not hidden.
    	Boolean isHidden = ((ClassDescription) this.task.getProperties().getObjectValue("ClassDescription")).get_IsHidden();
    	if (isHidden != null)
    		return isHidden;
    	return false;
    }
    
    /**
     * Return if this task is a container task. Throws an exception if the task
     * is in create pending state.
     * 
     * @return <code>true</code> if this task is a container task
     */
    public boolean isContainer()
    {
    	// Throws A0559E for a pending create. Returns false when CmAcmIsContainer is absent from
    	// the loaded properties.
    	if (isCreatePending())
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    			"A0559E.METHOD_NOT_AVAILABLE_ON_INSTANCE_PENDING_CREATE",
    			ErrorCategory.INCORRECT_STATE, new Object[0]);
    	
    	if (task.getProperties().isPropertyPresent("CmAcmIsContainer"))
    	{
    		// When the state's numeric value is 4 or more, the instance's own value decides, with
    		// null meaning false. Below that the class default is used instead, found by a
    		// case-insensitive scan of the property descriptions; if no match is found, the result
    		// is false.
    		if (getState().getValue() >= 4)
    		{
    			Boolean isContainer = task.getProperties().getBooleanValue("CmAcmIsContainer");
    			if(isContainer != null)
    				return isContainer;
    			return false;
        	}
    		loadTaskClassDescription();	    
    	    PropertyDescriptionList propDescList = taskClassDesc.get_PropertyDescriptions();
    	    
    	    Iterator<?> pdIt = propDescList.iterator();
    	    while (pdIt.hasNext())
    	    {
    	    	PropertyDescription pd = (PropertyDescription)pdIt.next();
    	    	if (pd.get_SymbolicName().equalsIgnoreCase("CmAcmIsContainer"))
    	    	{
    	    		Boolean isContainer = ((PropertyDescriptionBoolean)pd).get_PropertyDefaultBoolean();
    	    		if(isContainer != null)
    	    			return isContainer;
    	    		return false;
    	    	}	
    	    }
    	}
    	return false;
    }
    
    /**
     * Return if this task is a ToDo task. For a task pending create, the default
     * value of the task type is used.
     * 
     * @return <code>true</code> if this task is a ToDo task
     */
    public boolean isToDo()
    {
    	boolean isToDo = false;
    	if (isCreatePending())
    	{
    		loadTaskClassDescription();	
    		PropertyDescriptionBoolean pdIsToDo = (PropertyDescriptionBoolean)
    			CEObject.findRequiredPropertyDescription(this.taskClassDesc.get_PropertyDescriptions(),
    				"CmAcmIsToDo");
    		if (pdIsToDo.get_PropertyDefaultBoolean() != null)
    			isToDo = pdIsToDo.get_PropertyDefaultBoolean().booleanValue();
    	}
    	else
    	{
    		Boolean boolIsToDo = task.getProperties().getBooleanValue("CmAcmIsToDo");
    		if (boolIsToDo != null)
    			isToDo = boolIsToDo.booleanValue();
    	}
		return isToDo;   	
    }
    
    /**
     * Get the process instance ID of the task.
     * 
     * @return The process instance ID
     */
    public String getProcessInstanceId()
    {
    	// Returns null when the property is absent from the loaded properties; the restart date
    	// and count getters below follow the same rule.
    	if (task.getProperties().isPropertyPresent("CmAcmProcessInstanceId"))
    		return task.getProperties().getStringValue("CmAcmProcessInstanceId");
    	return null;
    }
    
    /**
     * Get the last restart date of this task.
     * 
     * @return The last restart date of this task
     */
    public Date getLastRestartDate()
    {
    	if (task.getProperties().isPropertyPresent("CmAcmLastRestartDate"))
    		return task.getProperties().getDateTimeValue("CmAcmLastRestartDate");
    	return null;
    }

    /**
     * Get the number of times this task instance has been restarted.
     * 
     * @return The current number of restarts
     */
    public Integer getRestartCount()
    {
    	if (task.getProperties().isPropertyPresent("CmAcmRestartCount"))
    		return task.getProperties().getInteger32Value("CmAcmRestartCount");
    	return null;
    }

    /**
     * Get the name of this task.
     * 
     * @return The current task name
     */
    public String getName()
    {
    	String name;
    	// While pending, the name lives only in the create action; createAndLaunchTask writes it
    	// to CmAcmTaskName on the new task.
    	if (this.createPendingAction != null)
			name = this.createPendingAction.name;
    	else
    		name = this.task.getProperties().getStringValue("CmAcmTaskName");
    	return name;
    }
    
    /**
     * Set the name of this task.
     * 
     * @param name The new task name
     */
    public void setName(String name)
    {
    	// Mirrors getName: a pending name is held in the create action until the task is created,
    	// otherwise it goes straight into the CmTask properties for the next save.
    	if (this.createPendingAction != null)
    	{
    		this.createPendingAction.name = name;
    	}
    	else
    	{
    		this.task.getProperties().putValue("CmAcmTaskName", name);
    	}    	
    }
    
    /**
     * Get the ID of this task instance.
     * 
     * @return The ID.  This value is <code>null</code> if the task is create pending.
     */
    public Id getId()
    {
    	// Null when the constructor found no Id; after a refreshed save of a pending create it is
    	// the Id generated in createAndLaunchTask.
    	return this.taskId;
    }
    
    /**
     * Gets the date the task was created.
     * 
     * @return The date created.
     */
    public Date getDateCreated()
	{
		// These date and creator getters read straight from the backing CmTask, which for a
		// pending create is the unsaved placeholder.
		return this.task.get_DateCreated();
	}

    /**
     * Gets the name of the creator of this task.
     * 
     * @return The creator's name.
     */
    public String getCreator()
	{
		return this.task.get_Creator();
	}

    /**
     * Gets the date this task was last modified.
     * 
     * @return The date of last modification.
     */
    public Date getDateLastModified()
	{
		return this.task.get_DateLastModified();
	}

    /**
     * Gets the date this task was started.
     * 
     * @return The start date.
     */
    public Date getDateStarted()
	{
		return this.task.get_DateStarted();
	}

    /**
     * Gets the date this task was completed.
     * 
     * @return The completion date.
     */
    public Date getDateCompleted()
	{
		return this.task.get_DateCompleted();
	}

	/**
     * Get additional information about the last failure of this task.
     * 
     * @return The description of the last failure
     */
    public String getLastFailureReason()
    {
    	return this.task.get_LastFailureReason();
    }
    
    /**
     * Reached through InstanceBridgeImpl. It requires a pending create with no launch step yet,
     * otherwise it throws A0087E. It fetches the case class description by case type name with no
     * filter and reads taskClassDesc directly, relying on initializePending having loaded it.
     */
    void prepareLaunchFromStepElementDataEx(StepElementDataEx stepElementDataEx)
    {
    	if (this.createPendingAction == null || this.createPendingAction.launchStep != null)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0087E.UNEXPECTED_ERROR",
				ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
	    ClassDescription caseClassDesc = 
	    	Factory.ClassDescription.fetchInstance(this.targetOsRef.getFetchlessCEObject(), this.caseType.getName(), null);
	    this.createPendingAction.launchStep = LaunchStep.createLaunchStepFromBackdoorStepElementDataEx(
	    	stepElementDataEx, this.targetOsRef, caseClassDesc,  this.taskClassDesc, this.createPendingAction.caseFolderId);
    }
    
	/**
	 * Determine if a launch step is required before the task is started.
	 * 
	 * @return <code>true</code> if a launch step is required
	 * @see LaunchStep
	 */
	public boolean isLaunchStepRequired()
	{
    	// A stored task never needs a launch step; for a pending create the answer is computed
    	// once and cached in the create action.
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "isLaunchStepRequired");
		boolean required = false;
		if (this.createPendingAction != null)
		{
			loadTaskLaunchInfoRequiredAndWorkflowName();
			required = this.createPendingAction.launchInfoRequired;
		}
    	CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "isLaunchStepRequired");
		return required; 
	}
	
	/**
	 * Initialize a new instance of a LaunchStep object given the case information.
	 * Throw API exception if the task has no workflow name associated, no process
	 * engine session is available, or launch info is not required.
	 * 
	 * @return The LaunchStep
	 * @see LaunchStep
	 */
	public LaunchStep initializeNewLaunchStep()
	{
    	// Allowed only while pending with no launch step, so a second call throws A0087E rather
    	// than replacing the step.
    	if (this.createPendingAction != null && this.createPendingAction.launchStep == null)
    	{
			Folder caseFolder = loadCaseFolderReference().fetchCEObject();
			// The case is fetched without intent to modify; its properties seed the new launch
			// step.
			Case caseInstance = Case.fetchInstance(this.targetOsRef, getCaseFolderId(), null,
				ModificationIntent.NOT_MODIFY);
			// Throws A0499E when the task type needs no launch info; an empty or missing workflow
			// name then throws A0102E with the type name, folder Id and object store display name.
			String workflowName = checkTaskLaunchInfoRequiredAndGetWorkflowName();
			if (workflowName == null || workflowName.equalsIgnoreCase(""))
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0102E.WORKFLOW_NAME_NOT_FOUND",
					this.createPendingAction.taskTypeName,
					caseFolder.get_Id(), 
					TargetObjectStoreCallCache.getInstance(this.targetOsRef).getDisplayName());
			}
			
			// Launching requires a process engine session from the case type; without one A0103E
			// is thrown.
			VWSession session = this.caseType.getVWSession();
			if(session == null)
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0103E.MISSING_PROCESS_ENGINE_SESSION");
			}
			// The type's default workflow parameters object, which may be null, is passed to the
			// launcher with the case folder and workflow name.
			CustomObject taskWorkflowParameters = getTaskWorkflowParameters();
			CaseWorkflowLauncher caseWorkflowLauncher = new CaseWorkflowLauncher();
			try
			{
				StepElementDataEx stepElemDataEx = caseWorkflowLauncher.getLaunchStepDataEx(caseFolder, taskWorkflowParameters, workflowName, session);
				ClassDescription caseClassDesc = caseFolder.get_ClassDescription();
				CaseMgmtProperties taskProps = getProperties();
				loadTaskClassDescription();
				this.createPendingAction.launchStep = LaunchStep.createNewLaunchStep(stepElemDataEx, this.targetOsRef,
					caseClassDesc, this.taskClassDesc, caseInstance.getProperties(), taskProps);
			}
			catch (Exception e)
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0234E.EXCEPTION_RETRIEVING_LAUNCH_STEP",
					e, new Object[]{e.getMessage()});
			}
    	}
    	else
    	{
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    			"A0087E.UNEXPECTED_ERROR",
    			ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
		return this.createPendingAction.launchStep;
	}
	
	/**
	 * Initialize an in progress launch step.
	 * 
	 * @param workObjectNumber - The work object number of the launch step
	 * @return The LaunchStep
	 */
	public LaunchStep initializeInProgressLaunchStep(String workObjectNumber)
	{
    	// Same state rule as initializeNewLaunchStep. Here the step data is built from the given
    	// work object number and workflow name instead of asking the launcher, so no session or
    	// case fetch is needed.
    	if (this.createPendingAction != null && this.createPendingAction.launchStep == null)
    	{
			String workflowName = checkTaskLaunchInfoRequiredAndGetWorkflowName();
			if (workflowName == null || workflowName.equalsIgnoreCase(""))
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0102E.WORKFLOW_NAME_NOT_FOUND",
					this.createPendingAction.taskTypeName,
					this.createPendingAction.caseFolderId, 
					TargetObjectStoreCallCache.getInstance(this.targetOsRef).getDisplayName());
			}
			StepElementDataEx stepElemData = new StepElementDataEx(workObjectNumber, workflowName);
			Id caseId = this.createPendingAction.caseFolderId;
		    // Fetched with the case filter, which asks for a reduced set of class and property
		    // description attributes.
		    ClassDescription caseClassDesc = 
		    	Factory.ClassDescription.fetchInstance(this.targetOsRef.getFetchlessCEObject(),
		    		this.caseType.getName(), getPropertyFilterForCaseClassDescription());
			loadTaskClassDescription();
			this.createPendingAction.launchStep = LaunchStep.createInProgressLaunchStep(stepElemData, this.targetOsRef,
				caseClassDesc, this.taskClassDesc, caseId);
    	}
    	else
    	{
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    			"A0087E.UNEXPECTED_ERROR",
    			ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
		return this.createPendingAction.launchStep;		
	}

	/**
	 * Get the launch step for this task instance. 
	 * @return The launch step for this task, or <code>null</code> if
	 *         the step has not yet been initialized.
	 */
	public LaunchStep getLaunchStep()
	{
		// Throws A0087E for a stored task; returns null until one of the initialize methods has
		// built a step.
		if (this.createPendingAction == null)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0087E.UNEXPECTED_ERROR",
				ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		
		return this.createPendingAction.launchStep;
	}
	
	/**
	 * Check that launch info is required and get the workflow name.
	 * Throw API exception if launch info is not required.
	 * @return name of task workflow
	 */
	private String checkTaskLaunchInfoRequiredAndGetWorkflowName()
	{
		// Throws A0499E when the type needs no launch info; otherwise returns the cached workflow
		// name, which may still be null or empty and is checked by callers.
		loadTaskLaunchInfoRequiredAndWorkflowName();
		if (!this.createPendingAction.launchInfoRequired)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0499E.LAUNCH_INFO_AVAILABLE_NOT_AVAILABLE",
				this.createPendingAction.taskTypeName);
		}
		return this.createPendingAction.workflowName;
	}
	
	/**
	 * Requires a pending create, since it reads and writes the create action. The result is
	 * computed once, with a null Boolean meaning not yet computed. Launch info is required only
	 * when the resolved workflow type is PE, and only then is a workflow name stored.
	 */
	protected void loadTaskLaunchInfoRequiredAndWorkflowName()
	{
		CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "loadTaskLaunchInfoRequiredAndWorkflowName");
		if (this.createPendingAction.launchInfoRequired == null)
		{
			loadTaskClassDescription();
			PropertyDescription typeInfoPd = CEObject.findRequiredPropertyDescription(
				this.taskClassDesc.get_PropertyDescriptions(), "CmAcmTaskTypeInfo");
			PropertyEngineObject defObjProp = (PropertyEngineObject)
				CEObject.findRequiredProperty(typeInfoPd.getProperties(),
					"PropertyDefaultObject");

			DeployedTaskTypeInfo.Unmodifiable deployedTaskTypeInfo = null;
			// A NO_VALUE default object means the type has no deployed type info object to look
			// up, so the case configuration is used instead.
			if (defObjProp.getState() != PropertyState.NO_VALUE)
			{
				deployedTaskTypeInfo = DeployedTaskTypeInfoCache.getDeployedTaskTypeInfo(
					this.targetOsRef, this.taskClassDesc.get_Id(), new Id(defObjProp.getObjectReference().getObjectIdentity()));
			}
			
			// Fallback path: the case type's deployed configuration gives the discretionary
			// workflow type and name for this task class Id. Example: if it reports PE with some
			// workflow name, launchInfoRequired becomes TRUE and that name is stored.
			if (deployedTaskTypeInfo == null)
			{
				final Id taskClassId = this.taskClassDesc.get_Id();
				final DeployedCaseTypeCallCache caseTypeCache =
					DeployedCaseTypeCallCache.getInstance(this.targetOsRef, this.caseType.getName());
				final CaseConfiguration.Unmodifiable caseConfig = caseTypeCache.getUnmodifiableCaseConfiguration();
				WorkflowType wfType = caseConfig.getDiscretionaryTaskWorkflowType(taskClassId);
				if (wfType != WorkflowType.PE)
				{
					this.createPendingAction.launchInfoRequired = Boolean.FALSE;
				}
				else
				{
					this.createPendingAction.launchInfoRequired = Boolean.TRUE;
					this.createPendingAction.workflowName = caseConfig.getDiscretionaryTaskWorkflow(taskClassId);
				}
			}
			else 
			{
				// When deployed type info exists, its user-launched workflow type and name take
				// precedence over the case configuration.
				WorkflowType wfType = deployedTaskTypeInfo.getUserLaunchedWorkflowType();
				if (wfType != WorkflowType.PE)
				{
					this.createPendingAction.launchInfoRequired = Boolean.FALSE;
				}
				else
				{
					this.createPendingAction.launchInfoRequired = Boolean.TRUE;
					this.createPendingAction.workflowName = deployedTaskTypeInfo.getUserLaunchedWorkflowName();
				}
			}
		}
		CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "loadTaskLaunchInfoRequiredAndWorkflowName");
	}
	
	/**
	 * Returns the default object of the first property description named CmAcmWorkflowParameters,
	 * matched case-insensitively, or null when no such description exists or it has no default.
	 */
	private CustomObject getTaskWorkflowParameters()
	{
		CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "getTaskWorkflowParameters");
		this.targetOsRef.getFetchlessCEObject();
		CustomObject taskWorkflowParameters = null;
		loadTaskClassDescription();
	    PropertyDescriptionList propertyDescriptionList = 
	    	this.taskClassDesc.get_PropertyDescriptions();
		Iterator<?> it = propertyDescriptionList.iterator();
		while (it.hasNext())
		{
			PropertyDescription pd = (PropertyDescription)it.next();
			if (pd.get_SymbolicName().equalsIgnoreCase("CmAcmWorkflowParameters"))
			{
				taskWorkflowParameters = (CustomObject)((PropertyDescriptionObject)pd).get_PropertyDefaultObject();
				break;
			}
		}
		CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "getTaskWorkflowParameters");
		return taskWorkflowParameters;
	}
		
	/**
	 * Creates the real task for a pending create: it validates the launch step, builds a new
	 * CmTask with a fresh Id, copies the name, coordinator and properties, and promotes it twice.
	 * A direct save then launches the workflow and refreshes, while a batch only queues the items
	 * and returns the handle of the second one.
	 */
	private BatchItemHandle createAndLaunchTask(UpdatingBatch ub, RefreshMode refreshMode)
	{
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "createAndLaunchTask");
		BatchItemHandle bih = null;
		// The timer is stopped in the finally block on every path, while the success event is
		// recorded only if creation gets through.
		PCH.DurationRecorder recorder = PCH.startRecordRPCDuration(
			TargetObjectStoreCallCache.getInstance(this.targetOsRef).getSymbolicName(), "API",
			"Create Task");
		try
		{	
			// Without a launch step, a type that needs launch info is refused with A0570E; with
			// one, the step prepares its data before the task exists.
			if (this.createPendingAction.launchStep == null)
			{
				// throw an error for creating a task that requires launch info without a launch step
				loadTaskLaunchInfoRequiredAndWorkflowName();
				if (this.createPendingAction.launchInfoRequired)
				{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().
						createException("A0570E.LAUNCH_INFO_REQUIRED", this.createPendingAction.taskTypeName);
				}
			}
			else
			{
				this.createPendingAction.launchStep.prepareSave();
			}
			// create the task
			final Id newTaskId = Id.createId();
			CmTask task;
			try
			{
				task = Factory.CmTask.createInstance(
					this.targetOsRef.getFetchlessCEObject(), this.createPendingAction.taskTypeName, newTaskId);
			}
			catch (EngineRuntimeException e)
			{
				// E_BAD_CLASSID maps to A0232E for the type name and E_OBJECT_NOT_FOUND to A0233E
				// for the object store; other engine errors are rethrown and later wrapped by the
				// outer catch.
				if (e.getExceptionCode() == ExceptionCode.E_BAD_CLASSID)
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0232E.INVALID_TASKNAME", e,
						ErrorCategory.NOT_FOUND, new Object[]{this.createPendingAction.taskTypeName});
				if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0233E.INVALID_OBJECT_STORE", e,
						ErrorCategory.OBJECT_STORE_NOT_FOUND, new Object[]{this.targetOsRef.getObjectStoreIdentity()});
				throw e;
			}
            // The case folder is fetched so it can be stored as the task's Coordinator alongside
            // the name held in the create action.
            final Folder caseFolder = this.loadCaseFolderReference().fetchCEObject();
            final Properties taskProps = task.getProperties();
			taskProps.putValue("CmAcmTaskName", this.createPendingAction.name);
			taskProps.putValue("Coordinator", caseFolder);
			// Pushes the wrapper collection, built from type defaults for a pending create and
			// possibly edited by the caller, onto the new task.
			if (this.cmgmtProperties != null)
			{
				CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge.getCaseMgmtPropertiesInstanceBridge(this.cmgmtProperties);
				cmgmtPropsBridge.setEngineProperties(taskProps);
			}
			if (ub == null)
			{
				// The direct path saves the new task, then queues two promotions and saves again,
				// so the task ends two states past its initial one.
				task.save(RefreshMode.REFRESH);
				task.changeState(LifecycleChangeFlags.PROMOTE);
				task.changeState(LifecycleChangeFlags.PROMOTE);
				task.save(RefreshMode.REFRESH);			
			}
			else
			{
				// The batch path adds the create, then adds a second, fetchless reference to the
				// same Id carrying the two promotions, so both run in that order when the batch is
				// committed.
				ub.add(task, null);

				// get a fresh instance of the added task, then promote it within the batch
				task = Factory.CmTask.getInstance(
						this.targetOsRef.getFetchlessCEObject(), this.createPendingAction.taskTypeName, newTaskId);
				task.changeState(LifecycleChangeFlags.PROMOTE);
				task.changeState(LifecycleChangeFlags.PROMOTE);
				bih = ub.add(task, null);
			}
			// Only a direct save launches the workflow and clears the pending state; with
			// NO_REFRESH the instance stays pending create and keeps no link to the saved task, so
			// a further save would create another one.
			if(ub == null) {
				postTaskCreation(task, refreshMode);
				if (refreshMode == RefreshMode.REFRESH)
				{
					refreshAfterSave(task);
				}
			}
			PCH.recordRPCEvent(TargetObjectStoreCallCache.getInstance(this.targetOsRef).getSymbolicName(), "API",
				"Create Task");
		}
		catch (CaseMgmtException acme)
		{
			throw acme;
		}
		catch (Exception e)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0237E.DISCRETIONARY_TASK_CREATION_EXCEPTION", e,
				new Object[]{e.getLocalizedMessage()});
		}
		finally
		{
			PCH.stopRecordDuration(recorder);
		}
    	CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "createAndLaunchTask");
		return bih;
	}
	
	/**
	 * Does nothing unless a launch step exists. The new task is tracked as incomplete until the
	 * workflow launch call succeeds, and the finally block deletes it if it is still tracked.
	 */
	private void postTaskCreation(CmTask task, RefreshMode refreshMode)
	{
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "postTaskCreation");
		// only a task with a launch step needs its workflow launched
		if (this.createPendingAction.launchStep != null)
		{	
			CmTask incompleteTask = null;
			try
			{
				incompleteTask = task;
				CaseWorkflowLauncher caseWorkflowLauncher = new CaseWorkflowLauncher();
				VWSession session = this.caseType.getVWSession();
				StepElementDataEx stepElementDataEx = this.createPendingAction.launchStep.getStepElementDataEx();
				try
				{
					// After a successful launch, the task is no longer deleted on failure; it is
					// reloaded, given the work object number as CmAcmProcessInstanceId and saved
					// again.
					caseWorkflowLauncher.manualLaunchEx(task, stepElementDataEx, session);
					incompleteTask = null;
					// launch succeeded, store the work object number
					task.refresh();
					task.getProperties().putValue("CmAcmProcessInstanceId", stepElementDataEx.getWorkObjectNumber());
					task.save(RefreshMode.REFRESH);
				}
				catch (VWException vwe)
				{
					CaseMgmtLogger.trace(logger, "Case workflow failed to launch.");
					CaseMgmtLogger.trace(logger, "Discovering if this was a duplicate work object post...");
					// Work object may have been launched previously.
					// Try to detect this situation if a duplicate launch was detected,
					// in which case we will load the existing task object (from the
					// duplicate work object) as the "duplicate launched task" which will be
					// returned to the client as part of an exception.
					Folder caseFolder = this.loadCaseFolderReference().fetchCEObject();
					CmTask previousTask = safeDiscoverDuplicateWorkObject(session, caseFolder, task, stepElementDataEx);
					if (previousTask != null)
					{
						CaseMgmtLogger.trace(logger, "Discovered this was a duplicate work object post.  Removing new task that was created.");
						safeDeleteTask(incompleteTask);
						incompleteTask = null;
						this.createPendingAction.duplicateLaunchedTask = new Task(previousTask);
						throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
							"A0104E.WORKFLOW_MANUAL_LAUNCH_EXCEPTION",
							vwe, ErrorCategory.DUPLICATE_LAUNCH, new Object[]{vwe.getLocalizedMessage()});
					}
					CaseMgmtLogger.trace(logger, "Could not discover if this was a duplicate work object post.  Throwing original exception");
					// No duplicate found, so A0104E is thrown without a category and the finally
					// block deletes the new task.
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0104E.WORKFLOW_MANUAL_LAUNCH_EXCEPTION",
						vwe, new Object[]{vwe.getLocalizedMessage()});		
				}
			}
			catch (CaseMgmtException acme)
			{
				throw acme;
			}
			catch (Exception e)
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0237E.DISCRETIONARY_TASK_CREATION_EXCEPTION", e,
					new Object[]{e.getLocalizedMessage()});
			}
			finally
			{
				if (incompleteTask != null)
				{
					CaseMgmtLogger.trace(logger, "Task launching failed to complete.  Deleting task object...");
					safeDeleteTask(incompleteTask);
				}
			}
		}
		
    	CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "postTaskCreation");
	}
	
	/**
	 * Never throws: any Throwable is logged as a warning and the result is null. It needs a
	 * non-empty work object number, resolves the workflow name the same way as
	 * loadTaskLaunchInfoRequiredAndWorkflowName, queries that workflow's roster for the number and
	 * accepts the linked task only if its class and coordinator match.
	 */
	private CmTask safeDiscoverDuplicateWorkObject(VWSession vwsess,
	    Folder caseFolder, CmTask task, StepElementDataEx stepElementDataEx)
	{
	    CmTask discoveredTask = null;
	    try
	    {
	        final String wobNumStr = stepElementDataEx.getWorkObjectNumber();
	        if (wobNumStr == null || wobNumStr.isEmpty())
	        {
	            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
	                "A0087E.UNEXPECTED_ERROR");    
	        }
	        CaseMgmtLogger.trace(logger, "Discovering if duplicate work object number: " + wobNumStr);

	        // make sure work object was intended for the same case
	        final Id caseId = caseFolder.get_Id();
	        CaseMgmtLogger.trace(logger, "Case instance ID: " + caseId);
	        final String caseTypeName = caseFolder.get_ClassDescription().get_SymbolicName();
	        CaseMgmtLogger.trace(logger, "Case type: " + caseTypeName);
			
	        // get the case configuration info
	        final DeployedCaseTypeCallCache caseTypeCache =
	            DeployedCaseTypeCallCache.getInstance(this.targetOsRef, caseTypeName);
	        final CaseConfiguration.Unmodifiable caseConfig = caseTypeCache.getUnmodifiableCaseConfiguration();
	        final Id taskClsId = task.get_ClassDescription().get_Id();
	        CaseMgmtLogger.trace(logger, "Task class ID: " + taskClsId);

	        // determine the workflow name for the task type
	        String wfName = "";
	        PropertyDescription typeInfoPd = CEObject.findRequiredPropertyDescription(
	            task.get_ClassDescription().get_PropertyDescriptions(), "CmAcmTaskTypeInfo");
	        PropertyEngineObject defObjProp = (PropertyEngineObject)
	            CEObject.findRequiredProperty(typeInfoPd.getProperties(),
	                "PropertyDefaultObject");
	        DeployedTaskTypeInfo.Unmodifiable deployedTaskTypeInfo = null;
	        if (defObjProp.getState() != PropertyState.NO_VALUE)
	        {
	            deployedTaskTypeInfo = DeployedTaskTypeInfoCache.getDeployedTaskTypeInfo(
	                this.targetOsRef, task.get_ClassDescription().get_Id(),
	                new Id(defObjProp.getObjectReference().getObjectIdentity()));
	        }
	            
	        if (deployedTaskTypeInfo != null)
	        {
	            wfName = deployedTaskTypeInfo.getUserLaunchedWorkflowName();
	        }
	        else
	        {
	            wfName = caseConfig.getDiscretionaryTaskWorkflow(taskClsId);
	        }
	        CaseMgmtLogger.trace(logger, "Workflow name for the discretionary task: " + wfName);
	        final VWWorkflowDefinition wfdef =
	            vwsess.fetchWorkflowDefinition(-1, wfName, false);
	        CaseMgmtLogger.trace(logger, "Fetched workflow definition for workflow name.");

	        // fetch the workflow by work object number from roster query
	        final String rosterName = wfdef.getRosterName();
	        CaseMgmtLogger.trace(logger, "Workflow is in roster: " + rosterName);
	        final VWRoster roster = vwsess.getRoster(rosterName);
	        CaseMgmtLogger.trace(logger, "Fetched roster");
	        // The same work object number is passed as both lower and upper bound, so the query
	        // targets that single number.
	        final VWRosterQuery rosterQuery = roster.createQuery(F_WOB_NUM,
	            new Object[]{new VWWorkObjectNumber(wobNumStr)},
	            new Object[]{new VWWorkObjectNumber(wobNumStr)}, 100, null, null,
	            1);
	        CaseMgmtLogger.trace(logger, "Created roster query");
	        if (rosterQuery.hasNext())
	        {
	            CaseMgmtLogger.trace(logger, "Roster query returned a work object");
	            VWWorkObject wob = (VWWorkObject) rosterQuery.next();

	            // get the associated CmAcmCaseTask
	            VWDataField taskField = wob.getDataField(F_CASE_TASK);
	            // A work object without the task field yields no match; the found task must have
	            // the new task's class Id and a coordinator whose Id equals the case folder Id.
	            if (taskField != null)
	            {
	                CaseMgmtLogger.trace(logger, "Associated F_CaseTask field: " + taskField.getStringValue());
	                final Id taskId = new Id(taskField.getStringValue());
	                final CmTask assocTask = Factory.CmTask.fetchInstance(
	                    this.targetOsRef.getFetchlessCEObject(), taskId, null);
	                // check task class
	                final Id assocTaskClsId = assocTask.get_ClassDescription().get_Id();
	                CaseMgmtLogger.trace(logger, "Associated task class ID: " + assocTaskClsId);
	                if (taskClsId.equals(assocTaskClsId))
	                {
	                    // check coordinator folder
	                    final Containable coordinator =
	                        (Containable) assocTask.getProperties().getEngineObjectValue("Coordinator");
	                    final Id assocCoordId = coordinator.get_Id();
	                    CaseMgmtLogger.trace(logger, "Associated task's coordinator ID: " + assocCoordId);
	                    if (assocCoordId.equals(caseId))
	                    {
	                        CaseMgmtLogger.trace(logger, "Existing work object's task is expected class with expected Case");
	                        discoveredTask = assocTask;
	                    }
	                }
	            }
	            
	            // shouldn't happen; query used unique key field
	            if (rosterQuery.hasNext())
	            {
	            	CaseMgmtLogger.trace(logger, "Unexpected:  roster query returned more than one item.");
	            }
	        }
	    }
	    catch (Throwable t)
	    {
	    	CaseMgmtLogger.trace(logger, "Exception occurred while attempting to discover duplicate work object.");
	    	CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t);
	    }
	    
	    return discoveredTask;
	}
	
	/**
	 * Marks the task deleted and saves without refresh. Failures are logged and swallowed, so this
	 * cleanup cannot replace the exception already being thrown from postTaskCreation.
	 */
	private void safeDeleteTask(CmTask task)
	{
	    try
	    {
            task.delete();
            task.save(RefreshMode.NO_REFRESH);
            CaseMgmtLogger.trace(logger, "Successfully deleted task.");
	    }
	    catch (Throwable t)
	    {
	    	CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t);
	    }
	}
	
    /**
     * Set this task to be re-started.  This must be called, then followed-up by calling either save or addToBatch.
     */		
	public void setRestarted()
	{
		if (this.hasConflictingPendingAction())
		{
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    			"A0549E.TASK_PENDING_ACTIONS_ERROR",
    			ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (isContainer())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0560E.CONTAINER_TASK_INVALID_RESTART_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (getLaunchMode() == TaskLaunchMode.USER_AUTOMATIC && !isToDo())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0561E.DISCRETIONARY_TASK_INVALID_RESTART_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (isIbmBPM())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0562E.IBM_BPM_TASK_INVALID_RESTART_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (getState() != TaskState.COMPLETE &&
				!(getState() == TaskState.FAILED && getLastFailureReason() != null &&
						getLastFailureReason().startsWith("CmAcmError")) &&
				!(getState() == TaskState.FAILED && getDisabledState() == TaskDisabledState.DISABLED_ABORTED))
		{
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    				"A0563E.TASK_STATE_INVALID_FOR_RESTART_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		
		// A completed task is demoted, while a failed one has its exception cleared; either change
		// takes effect only on save.
		if (getState() == TaskState.COMPLETE)
		{
			this.task.changeState(LifecycleChangeFlags.DEMOTE);
		}
		else
		{
			this.task.changeState(LifecycleChangeFlags.CLEAR_EXCEPTION);
		}
		this.restartPending = true;		
	}
	
    /**
     * Is restart of this task pending?
     * 
     * @return <code>true</code> if this task's restart is pending
     */
    public boolean isRestartPending()
    {
    	return this.restartPending;
    }
    
    /**
     * Determines whether the task is an IBM BPM task.
     * 
     * @return <code>true</code>, if the task is an IBM BPM task; otherwise, <code>false</code>
     */
	private boolean isIbmBPM()
	{
		// check for ToDo task
		if (isToDo())
		{
			return false;
		}
		
		if (getProcessInstanceId() != null)
		{
			// check to see if VWGuid
			try
			{
				// creating VWGuid verifies process instance id
				final VWGuid guid = new VWGuid(getProcessInstanceId());
				// valid VWGuid, this is a case manager launched task
				return false;
			}
			catch (VWException e)
			{
				// invalid VWGuid, this is an IBM BPM launched task
				return true;
			}
		}
		
		if (getState() == TaskState.FAILED && getLastFailureReason() != null && 
				getLastFailureReason().equalsIgnoreCase("CmAcmError Launch Failed"))
			return false;

		return true;
	}

    /**
     * Set this task to be stopped.
     */		
	public void setStopped()
	{
		if (this.hasConflictingPendingAction())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0549E.TASK_PENDING_ACTIONS_ERROR",
				ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (isContainer())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0565E.CONTAINER_TASK_INVALID_STOP_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (!isToDo() && getProcessInstanceId() == null)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0567E.TASK_STATE_INVALID_FOR_STOP_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (isIbmBPM())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0566E.IBM_BPM_TASK_INVALID_STOP_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if ( (!isToDo() && (getState() == TaskState.WORKING || getState() == TaskState.FAILED)) ||
			(isToDo() && (getState() == TaskState.WORKING || getState() == TaskState.READY)))
		{
			this.stopPendingAction = new TaskStopPendingAction();
			if (!isToDo())
			{
				this.stopPendingAction.processInstanceId = getProcessInstanceId();
			}
			else 
			{
				if(getState() == TaskState.READY)
				{
					this.task.changeState(LifecycleChangeFlags.PROMOTE);
				}
				this.task.changeState(LifecycleChangeFlags.SET_EXCEPTION);
				this.task.set_LastFailureReason("CmAcmError ToDo Task Cancelled");
				this.task.getProperties().putValue("CmAcmDisabledState",
			            TaskDisabledState.DISABLED_ABORTED.intValue());
			}
			return;
		}
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
			"A0567E.TASK_STATE_INVALID_FOR_STOP_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
					
	}
	
    /**
     * Is the stop of this task pending?
     * 
     * @return <code>true</code> if the stop of this task is pending
     */
    public boolean isStopPending()
    {
    	return this.stopPendingAction != null;
    }
    
    /**
     * Set this todo task to be completed.
     */		
	public void setCompleted()
	{
		if (this.hasConflictingPendingAction())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0549E.TASK_PENDING_ACTIONS_ERROR",
				ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (!isToDo())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0774E.NOT_TODO_TASK_INVALID_COMPLETE_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (getState() != TaskState.WORKING && getState() != TaskState.READY)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0775E.TASK_STATE_INVALID_FOR_COMPLETE_ACTION", ErrorCategory.INCORRECT_STATE, new Object[0]);
		}
		if (getState() == TaskState.READY)
		{
			this.task.changeState(LifecycleChangeFlags.PROMOTE);
		}
		this.task.changeState(LifecycleChangeFlags.PROMOTE);
		this.completePending = true;
	}
	
	/**
	 * Deletes the recorded process instance through the case type's session and the solution's
	 * roster; a VWException becomes A0564E. It runs after the task save in saveHelper.
	 */
	private void stopProcessInstance()
	{
		loadCaseType();
		VWSession session = this.caseType.getVWSession();
		try
		{
			VWProcess process = session.fetchProcess(getRosterName(),
				this.stopPendingAction.processInstanceId);
			process.delete();
		}
		catch (VWException e)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0564E.ERROR_STOPPING_TASK",
				e, new Object[]{e.getLocalizedMessage()});
		}
	}
		
    /**
     * Uses the fetchless form, so the stop and roster paths never force a case type fetch.
     */
    private CaseType loadCaseType()
    {
    	return loadCaseType(false);
    }

    /**
     * Caches the first result. The case type name is the class identity of the Coordinator
     * reference; when that is the generic Folder class, the folder object itself is read to get
     * its class's symbolic name.
     */
    private CaseType loadCaseType(boolean fetch)
    {
    	if (this.caseType == null) {
    		String caseTypeName = ((PropertyEngineObject)
    			this.task.getProperties().get("Coordinator"))
    			.getObjectReference().getClassIdentity();            
   			if (caseTypeName.equalsIgnoreCase("Folder")) {
            	caseTypeName = this.task.getProperties().getEngineObjectValue(
            		"Coordinator").get_ClassDescription().get_SymbolicName();
            } 
   			if (fetch)
   			{
   				this.caseType = CaseType.fetchInstance(this.targetOsRef, caseTypeName);
   			}
   			else
   			{
   				this.caseType = CaseType.getFetchlessInstance(this.targetOsRef, caseTypeName);
   			}
    	}
        return this.caseType;
    }
    
	/**
	 * The roster comes from the deployed solution configuration, keyed by the case type's solution
	 * name.
	 */
	public String getRosterName()
	{
		loadCaseType();
		DeployedSolutionCallCache cache =
			DeployedSolutionCallCache.getInstance(this.targetOsRef, this.caseType.getSolutionName());
		return cache.getUnmodifiableSolutionConfiguration().getRosterName();
    }
	
	/**
	 * Looks up the default view name for this task type in the deployed case configuration of the
	 * task's case type.
	 */
	public String getDefaultView()
	{
		loadCaseType();
        DeployedCaseTypeCallCache cache =
            DeployedCaseTypeCallCache.getInstance(this.targetOsRef, this.caseType.getName());
        return cache.getUnmodifiableCaseConfiguration().getTaskDefaultViewReferenceName(getTaskTypeName());
    }

	//============================ Property Bridge ==================================//
	
	/**
	 * Get an unmodifiable copy of the task's property collection. 
	 * This collection is used for unmodifiable access to current property values.
	 * This method can be used for any task instance (pending or non-pending create). 
	 * If the task is pending create, default values (if any) for each property are returned.
	 * 
	 * @return the properties of the task
	 */
	public UnmodifiableProperties getUnmodifiableProperties()
	{
		// Backed by the same lazily built collection as getProperties, so both stay consistent.
		loadUnmodifiableProperties();
		return unmodifiableProps;
	}
	
	/**
	 * Get the properties of the task object.
	 * This method can be used for any task instance (pending or non-pending create). 
	 * If the task is pending create, default values (if any) for each property are returned.
	 * 
	 * @return the properties of the task
	 */
	public CaseMgmtProperties getProperties()
	{
		loadProperties();
		return cmgmtProperties;
	}
	
	private void loadUnmodifiableProperties()
	{
		if (unmodifiableProps == null)
		{
			loadProperties();
		}
	}
	
	/**
	 * Builds the collection once per instance. A pending create is filled with the type's default
	 * values and a stored task with its current engine values, and the unmodifiable view is taken
	 * from that collection at the same time. The collection is not rebuilt later, even after
	 * refreshAfterSave swaps in a new CmTask.
	 */
	private void loadProperties()
	{
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "loadProperties");
		if (this.cmgmtProperties == null)
		{
			loadTaskClassDescription();
			loadIdentitiesResolver();
			final CaseMgmtPropertiesClassBridge cmgmtPropsClassBridge = ApiBridge.getCaseMgmtPropertiesClassBridge();
			if (isCreatePending())
			{
				this.cmgmtProperties = cmgmtPropsClassBridge.createCollectionWithDefaultValues(
					this.taskClassDesc.get_PropertyDescriptions(),
					this.taskClassDesc.get_SuperclassPropertyCount(),
					this.identitiesResolver);
			}
			else
			{
				this.cmgmtProperties = cmgmtPropsClassBridge.createCollectionWithExistingValues(
					this.taskClassDesc.get_PropertyDescriptions(),
					this.taskClassDesc.get_SuperclassPropertyCount(),
					this.task.getProperties(), this.identitiesResolver);
			}
			final CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge.getCaseMgmtPropertiesInstanceBridge(this.cmgmtProperties);
			this.unmodifiableProps = cmgmtPropsBridge.getUnmodifiableProperties();
		}

		CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "loadProperties");
	}

    /**
     * Built once, then registers the task class's symbolic name and Id under the target object
     * store's Id before it is stored for use by loadProperties.
     */
    private void loadIdentitiesResolver()
    {
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "loadIdentitiesResolver");
		if (this.identitiesResolver == null)
		{
			loadTaskClassDescription();
		    final IdentitiesResolver resolver = new IdentitiesResolver(this.targetOsRef.getParentObjectReference());
			final TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(this.targetOsRef);
			final Id objectStoreId = targetOSCache.getId();
			resolver.predefineClass(objectStoreId, this.taskClassDesc.get_SymbolicName(),
				this.taskClassDesc.get_Id());
			this.identitiesResolver = resolver;
		}
		CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "loadIdentitiesResolver");
    }
	
    /**
     * A stored task reuses its own class description. A pending create fetches the type by name
     * with a filter that includes CmAcmLaunchMode, CmAcmTaskTypeInfo, CmAcmWorkflowParameters and
     * CmAcmIsContainer among the property description attributes.
     */
    private void loadTaskClassDescription()
	{
    	CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "loadTaskClassDescription");
		if (this.taskClassDesc == null)
		{			
			if (!isCreatePending())
			{
				this.taskClassDesc = this.task.get_ClassDescription();
			}
			else
			{
				this.taskClassDesc = 
					Factory.ClassDescription.fetchInstance(this.targetOsRef.getFetchlessCEObject(), this.getTaskTypeName(),
					getPropertyFilterForTaskClassDescription());
			}
		}
		CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "loadTaskClassDescription");
	}
    
    /**
     * Package-level access to the class description, loading it on first use.
     */
    ClassDescription getClassDescription()
    {
    	loadTaskClassDescription();
    	return this.taskClassDesc;
    }

	/**
	 * Lists the class and property description attributes loaded for the case class description
	 * used by initializeInProgressLaunchStep. Compared with the task filter below, it adds
	 * CmAcmExternalDataURI and leaves out the four CmAcm task type attributes.
	 */
	private PropertyFilter getPropertyFilterForCaseClassDescription()
	{
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "MaximumLengthString", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsValueRequired", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsHidden", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsOrderable", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsSelectable", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsSearchable", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsSystemOwned", null));		
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "Settability", null));		
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "RequiresUniqueElements", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "SymbolicName", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "Cardinality", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "HasHierarchy", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "DataType", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "DisplayName", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceIntegerValue", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceStringValue", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "Id", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "DescriptiveText", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "SuperclassPropertyCount", null));	
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "PropertyDescriptions", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultString", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultObject", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultBoolean", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultDateTime", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultFloat64", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultId", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultInteger32", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMinimumDateTime", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMaximumDateTime", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMinimumFloat64", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMinimumInteger32", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMaximumFloat64", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMaximumInteger32", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "MarkingSet", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "Markings", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "MarkingValue", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceList", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceValues", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceType", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "CmAcmExternalDataURI", null));
		return pf;
	}
	
	/**
	 * Lists the attributes loaded when a pending create fetches its task class description,
	 * including the defaults and limits read by loadProperties and the launch checks.
	 */
	private PropertyFilter getPropertyFilterForTaskClassDescription()
	{
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "CmAcmIsContainer", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "CmAcmWorkflowParameters", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "CmAcmTaskTypeInfo", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "CmAcmLaunchMode", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "MaximumLengthString", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsValueRequired", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsHidden", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsOrderable", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsSelectable", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsSearchable", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "IsSystemOwned", null));		
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "Settability", null));		
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "RequiresUniqueElements", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "SymbolicName", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "Cardinality", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "HasHierarchy", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "DataType", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "DisplayName", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceIntegerValue", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceStringValue", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "Id", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "DescriptiveText", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "SuperclassPropertyCount", null));	
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "PropertyDescriptions", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultString", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultObject", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultBoolean", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultDateTime", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultFloat64", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultId", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyDefaultInteger32", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMinimumDateTime", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMaximumDateTime", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMinimumFloat64", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMinimumInteger32", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMaximumFloat64", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "PropertyMaximumInteger32", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "MarkingSet", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "Markings", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "MarkingValue", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceList", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceValues", null));
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, "ChoiceType", null));
		return pf;
	}

	/**
	 * Hands bridge code the shared class bridge, or the per-instance bridge of the given object,
	 * which must be a Task because it is cast without a check.
	 */
	private static class BridgeExtractorImpl implements BridgeExtractor
    {
    	public ClassBridge getClassBridge()
    	{
    		return classBridgeImpl;
    	}

    	public InstanceBridge getInstanceBridge(Object instance)
    	{
    		return ((Task) instance).instanceBridgeImpl;
    	}
    }
    
    /**
     * Builds Task objects through the factory path, so registered handlers still decide the
     * concrete class.
     */
    private static class ClassBridgeImpl implements TaskClassBridge
    {
		public Task newInstance(CmTask cmTask)
		{
			return Task.newInstance(cmTask);
		}
    }
    
    private class InstanceBridgeImpl implements TaskInstanceBridge
    {
		/**
		 * Throws A0087E unless the instance is pending create and already has a launch step.
		 */
		public StepElementDataEx getStepElementDataExFromLaunchStep()
		{
			if ( (Task.this.createPendingAction == null) ||
					(Task.this.createPendingAction.launchStep == null) )
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0087E.UNEXPECTED_ERROR",
					ErrorCategory.INCORRECT_STATE, new Object[0]);
			}
			return Task.this.createPendingAction.launchStep.getStepElementDataEx();
		}

		public void prepareLaunchFromStepElementDataEx(StepElementDataEx stepElementDataEx)
		{
			Task.this.prepareLaunchFromStepElementDataEx(stepElementDataEx);
		}
    }
    
    /**
     * Holds everything a pending create knows before the task exists; refreshAfterSave discards it
     * once the created task is adopted.
     */
    protected static class TaskCreatePendingAction
    {
    	protected Id caseFolderId;
    	protected String taskTypeName;
    	/**
    	 * Set at most once, by one of the initialize methods or
    	 * prepareLaunchFromStepElementDataEx; its presence blocks addToBatch and triggers the
    	 * workflow launch on a direct save.
    	 */
    	protected LaunchStep launchStep;
    	protected String name;
    	/**
    	 * Filled only when a launch fails because the work object was already posted for the same
    	 * case and task class.
    	 */
    	protected Task duplicateLaunchedTask;
    	/**
    	 * Null until loadTaskLaunchInfoRequiredAndWorkflowName has run; TRUE only when the
    	 * resolved workflow type is PE.
    	 */
    	protected Boolean launchInfoRequired;
    	/**
    	 * Set only when launchInfoRequired is TRUE.
    	 */
    	protected String workflowName;
    }    
    
    private static class TaskStopPendingAction
    {
    	// Note: for non-ToDo task only
    	private String processInstanceId;
    }
    
    private static class FactoryHandlerImpl implements ApiObjectFactory.TaskHandler {

        public int getClassDepth()
        {
            return CLASS_DEPTH;
        }

        /**
         * Accepts CmAcmCaseTask itself, matched case-insensitively, or any class that
         * describedIsOfClass reports as a kind of it.
         */
        public boolean handlesCmTask(CmTask cmTask)
        {
            final ClassDescription classDesc = cmTask.get_ClassDescription();
            return  ( classDesc.get_SymbolicName().equalsIgnoreCase("CmAcmCaseTask")
                        || classDesc.describedIsOfClass("CmAcmCaseTask"));
        }

        public Object initializeFromCmTask(CmTask cmTask)
        {
            return Task.initializeFromCmTask(cmTask);
        }
    }
}
