/*
 * Deploys the task types of one case type from its SDF task list by giving each SDF task its own
 * SingleTaskTypeHandler and driving every handler through the deployment phases. labelVersions
 * must run first, because it builds the handler list that preProcessSDF, prePEDeploy, postPEDeploy
 * and the two batch-item methods iterate; before that the list is null. preProcessSDF fills three
 * lookup maps from the SDF (group modes, parent-to-children and group-to-tasks), which the inner
 * context exposes to every task handler, and it records the ids of top-level tasks. prePEDeploy
 * later writes those ids into the case configuration as its referenced task classes. The PE
 * connection point, case-type property definitions and exposed OneBPM processes are fetched lazily
 * and cached in fields.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.core.Factory;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.events.EventAction;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentStep;
import com.ibm.casemgmt.intgimpl.deploy.handlers.CaseDeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.SolutionDeploymentHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.PropertyTemplateHandler;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.CaseTypeFolder;
import com.ibm.casemgmt.onebpm.ProcessServer;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumTaskGroupMode;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskGroupType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TasksType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;

public final class TaskTypesHandler extends CEDeploymentHandler {
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private CaseDeploymentHandlerContext getCaseDeploymentHandlerContext() {
		return (CaseDeploymentHandlerContext) this.handlerCtx;
	}

	/**
	 * A single context instance is shared by every task handler, so all of them see the same maps
	 * and lazily cached lookups of this outer handler.
	 */
	private final SubTaskTypeHandlerContext subTaskTypeHandlerContext = new SubTaskTypeHandlerContext();
	private final TasksType sdfTasksType;
	/**
	 * Filled by loadGroupIdToModeMap during preProcessSDF; values are 1 for an exclusive group and
	 * 2 for any other mode.
	 */
	private final Map<Integer, Integer> groupIdToModeMap = new HashMap<Integer, Integer>();
	/**
	 * Stays null until labelVersions runs; every later phase iterates it.
	 */
	private List<SingleTaskTypeHandler> taskTypeHandlers = null;
	private PEConnectionPoint peConnectionPoint;
	private PropertyDefinitionList caseTypePropDefsForValidation;
	private List<ProcessServer.Process> exposedOneBPMProcesses;
    /**
     * Keyed by the parent-task string exactly as written in the SDF; each value holds Ids built
     * from the child tasks' SDF ids, in SDF order.
     */
    private final Map<String, List<Id>> parentTaskIdToChildMap = new HashMap<String, List<Id>>();
    private final Map<Integer, List<TaskType>> groupIdToTaskTypeMap = new HashMap<Integer, List<TaskType>>();
    /**
     * Insertion order is kept so the list later handed to replaceReferencedTaskClasses follows the
     * order in which top-level tasks were first visited.
     */
    final LinkedHashSet<Id> visitedAssociatedTaskClassIdSet = new LinkedHashSet<Id>(); // order more or less matches SDF
	
	/**
	 * Non-static inner class, so it reads the outer maps and cached fields directly; case-type
	 * details are forwarded to the outer CaseDeploymentHandlerContext.
	 */
	private class SubTaskTypeHandlerContext extends SolutionDeploymentHandler.SubHandlerContextImpl implements SingleTaskTypeHandler.Context {
		@Override
		public String getCaseTypeName() {
			return getCaseDeploymentHandlerContext().getCaseTypeName();
		}
		
		@Override
		public CaseConfiguration getCaseConfiguration() {
			return getCaseDeploymentHandlerContext().getCaseConfiguration();
		}
		
		@Override
		public void updateDeployedCaseTypePeriodicallyIfExists() {
			getCaseDeploymentHandlerContext().updateDeployedCaseTypePeriodicallyIfExists();
		}
		@Override
		public void updateDeployedCaseType() {
			getCaseDeploymentHandlerContext().updateDeployedCaseType();
		}
		
		@Override
		public boolean doesGroupExist(int groupId) {
			Integer intGroupId = groupId;
			return groupIdToModeMap.containsKey(intGroupId);
		}
		
		@Override
		public int getGroupMode(int groupId) {
			Integer intGroupId = groupId;
			Integer intGroupMode = groupIdToModeMap.get(intGroupId);
			// A group id that was not loaded from the SDF throws A0087E; doesGroupExist reports
			// beforehand whether this lookup would succeed.
			if (intGroupMode == null) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
			return intGroupMode;
		}

		@Override
		public EventAction findInitiallyAndGetLaunchWorkflowEventHandler() {
			// Both launch lookups share one helper and differ only in the event action name they
			// look up.
			return TaskTypesHandler.this.findInitiallyAndGetLaunchWorkflowEventHandler("CmAcmTaskWorkflowLaunchEventAction");
		}

		@Override
		public EventAction findInitiallyAndGetLaunchOneBPMWorkflowEventHandler() {
			return TaskTypesHandler.this.findInitiallyAndGetLaunchWorkflowEventHandler("CmAcmOneBPMWorkflowLaunchEventAction");
		}

		@Override
		public PEConnectionPoint findInitiallyAndGetPEConnectionPoint() {
			return TaskTypesHandler.this.findInitiallyAndGetPEConnectionPoint();
		}
		
		@Override
		public PropertyDefinitionList getCaseTypePropertyDefinitionsForValidation() {
			// The first call fetches the definitions from the object store; later calls return the
			// same cached list.
			loadCaseTypePropertyDefinitionsForValidation();
			return caseTypePropDefsForValidation;
		}
		
		@Override
		public List<ProcessServer.Process> getExposedOneBPMProcesses() {
			loadExposedOneBPMProcesses();
			return exposedOneBPMProcesses;
		}
		
		@Override
		public FolderReference getCaseTypeFolderReference() {
			return getCaseDeploymentHandlerContext().getCaseTypeFolderReference();
		}
		
		@Override
	    public List<Id> getChildTaskIdsList(String parentTask) {
		    // Returns null, not an empty list, for a parent with no child tasks.
		    return parentTaskIdToChildMap.get(parentTask);
		}
		
		@Override
	    public List<TaskType> getGroupIdTaskTypeList(int groupId) {
		    // The int is autoboxed to an Integer key; null is returned when no task names that
		    // group.
		    return groupIdToTaskTypeMap.get(groupId);
		}
				
		@Override
		public String getSolutionPrefix() {
			return getCaseDeploymentHandlerContext().getSolutionPrefix();
		}
		
		@Override
		public String getRulesPersistanceLocale() {
			return getCaseDeploymentHandlerContext().getRulesPersistanceLocale();
		}
		
		@Override
		public CaseTypeFolder getCaseTypeFolder() {
			return getCaseDeploymentHandlerContext().getCaseTypeFolder();
		}
		
		@Override
		public PropertyTemplateHandler findPropertyTemplateHandler(
				CmisPropertyDefinitionType cmisPropDefType) {
		    // Cast to the case handler context where the method is declared.
			return ((CaseClassDefinitionHandler.Context) getCaseDeploymentHandlerContext())
			    .findPropertyTemplateHandler(cmisPropDefType);
		}
        
        /**
         * Method for getting the document types defined on the task type, which will 
         * create the filing condition.
         * Each symbolic name of a document type is mapped to its effective symbolic
         * name when the handler context knows one.
         * 
         * @param tt the SDF task type
         * @return the effective document types, or null if none are defined
         */
        @Override
        public List<String> getEffectiveFilingDocumentTypes(TaskType tt) {
            List<String> sdfDocTypes = tt.getFilingDocumentType();
            
            if ((sdfDocTypes == null) || (sdfDocTypes.size() == 0)) {
                return null;
            }
            else {
                // Only a list made of one empty entry is rejected, with A0186E at NEXT_TASK level;
                // for example, a list holding "" and one other name passes this check.
                if (sdfDocTypes.size() == 1 && sdfDocTypes.get(0).equalsIgnoreCase("")) {
                    throw ContinuableStepException.createContinuableStepException(
                            DeploymentContinuationLevel.NEXT_TASK, "A0186E.INVALID_EMPTY_FILING_DOCTYPE", tt.getName());
                }

                List<String> effectiveDocTypes = new ArrayList<String>();
                for (int i = 0; i < sdfDocTypes.size(); i++) {
                    String sdfDocType = sdfDocTypes.get(i);
                    String effectiveDocType = sdfDocType;
                    // A null entry is kept as null at the same position in the result.
                    if (sdfDocType != null) {
                        // A name the context does not know (lookup gives null) is kept unchanged,
                        // so the result always has the same size and order as the SDF list.
                        String knownDocType = handlerCtx.lookupEffectiveDocumentTypeSymbolicName(sdfDocType);
                        if (knownDocType != null) {
                            effectiveDocType = knownDocType;
                        }                                         
                    }
                    effectiveDocTypes.add(effectiveDocType);
                }
                return effectiveDocTypes;
            }
        }
		
	}
	
	/**
	 * Only stores the SDF task list; no per-task handlers exist until labelVersions runs. A null
	 * task list leaves every phase with no tasks to process.
	 */
	public TaskTypesHandler(CaseDeploymentHandlerContext handlerCtx, TasksType tasksType) {
		super(handlerCtx);
		this.sdfTasksType = tasksType;
	}
	
	public void labelVersions() {
		// Rebuilt on each call, so any handlers from an earlier call are discarded.
		taskTypeHandlers = new ArrayList<SingleTaskTypeHandler>(); // TODO put in superclass or outer class, updated on next-line before handler
		if (sdfTasksType != null) {
			final List<TaskType> taskTypeList = sdfTasksType.getTask();
			if (taskTypeList != null) {
				Iterator<TaskType> ttIt = taskTypeList.iterator();
				while (ttIt.hasNext()) {
					final TaskType tt = ttIt.next();					
					// Each task runs in its own DeploymentStep at NEXT_TASK level; the handler is
					// added before its labelVersions runs, so it stays in the list even if
					// labelling throws.
					new DeploymentStep(handlerCtx, DeploymentContinuationLevel.NEXT_TASK) {
						@Override
						protected void doStepWork() {
							SingleTaskTypeHandler taskTypeHandler = new SingleTaskTypeHandler(subTaskTypeHandlerContext, tt);
							taskTypeHandlers.add(taskTypeHandler);
							taskTypeHandler.labelVersions();
						}
						
					}.carryOutStep();
				}			
			}

		}
	}
	
	public void preProcessSDF() {
		ICMPerformanceLogger.getInstance();
		DepLog.detail(logger, handlerCtx, "A0125I.DEPLOY_TASK_CLASSES", getCaseDeploymentHandlerContext().getCaseTypeName());
		
		// The maps must be built before the loop, because each task handler's preProcessSDF
		// queries groups and children through the shared context. The maps are never cleared, so a
		// second call would report its own group ids as duplicates with A0146E.
		loadGroupIdToModeMap();
        loadParentTaskIdToChildMap();
        loadGroupIdToTaskTypeMap();
		
		for (final SingleTaskTypeHandler taskTypeHandler: taskTypeHandlers) {
			new DeploymentStep(handlerCtx, DeploymentContinuationLevel.NEXT_TASK) {
				@Override
				protected void doStepWork() {
					// Every task id is checked against the ids of top-level tasks processed before
					// it, but only top-level ids are recorded; for example, a subtask reusing an
					// earlier top-level task's id fails with A0152E.
					Id taskId = taskTypeHandler.validateSDFId();
					verifyNonDuplicateAssociatedTask(visitedAssociatedTaskClassIdSet, taskId);
					if (taskTypeHandler.isTopLevelTask()) {
						visitedAssociatedTaskClassIdSet.add(taskId);
					}
					// Reached only when the duplicate check passed, so a task rejected as a
					// duplicate is not pre-processed.
					taskTypeHandler.preProcessSDF();
				}
			}.carryOutStep();
		}		
	}

    public void prePEDeploy(final UpdatingBatch ub) {
		ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
	    DepLog.detail(logger, handlerCtx, "A0125I.DEPLOY_TASK_CLASSES", getCaseDeploymentHandlerContext().getCaseTypeName());
		for (final SingleTaskTypeHandler taskTypeHandler: taskTypeHandlers) {
			new DeploymentStep(handlerCtx, DeploymentContinuationLevel.NEXT_TASK) {
				@Override
				protected void doStepWork() {
				    taskTypeHandler.prePEDeploy(ub);
				}
			}.carryOutStep();
		}
		// Runs after the loop and outside any DeploymentStep, so it happens even when some task
		// steps failed; it uses the ids gathered in preProcessSDF.
		replaceAssociatedTaskClassIdsWithVisited();
		
		String usageType = "TaskTypesHandler.prePEDeploy()";
		perfLogger.log(50, usageType);	
		perfLogger.logCPU(usageType);		
	}
	
	/**
	 * Per-task counterpart of prePEDeploy; each handler again runs in its own NEXT_TASK step, so
	 * one failing task does not keep the others from running.
	 */
	public void processBatchItemPrePEDeploy() {
		for (Iterator<SingleTaskTypeHandler> taskTypeHandlersIt = taskTypeHandlers.iterator(); taskTypeHandlersIt.hasNext();) {
			final SingleTaskTypeHandler taskTypeHandler = taskTypeHandlersIt.next();			
			new DeploymentStep(handlerCtx, DeploymentContinuationLevel.NEXT_TASK) {
				@Override
				protected void doStepWork() {
					taskTypeHandler.processBatchItemPrePEDeploy();
				}
			}.carryOutStep();	
		}		
	}	
	
	/**
	 * Same per-task pattern as prePEDeploy, but it does not touch the referenced task class list.
	 */
	public void postPEDeploy(final UpdatingBatch ub) {
		ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
	    DepLog.detail(logger, handlerCtx, "A0204I.DEPLOY_TASK_CLASSES_WORKFLOW", getCaseDeploymentHandlerContext().getCaseTypeName());
	    for (Iterator<SingleTaskTypeHandler> taskTypeHandlersIt = taskTypeHandlers.iterator(); taskTypeHandlersIt.hasNext();) {
			final SingleTaskTypeHandler taskTypeHandler = taskTypeHandlersIt.next();			
			new DeploymentStep(handlerCtx, DeploymentContinuationLevel.NEXT_TASK) {
				@Override
				protected void doStepWork() {
					taskTypeHandler.postPEDeploy(ub);
				}
			}.carryOutStep();	
		}		
	    
	    String usageType = "TaskTypesHandler.postPEDeploy()";
		perfLogger.log(50, usageType);	
		perfLogger.logCPU(usageType);	    
	}
	
	public void processBatchItemPostPEDeploy() {
		for (Iterator<SingleTaskTypeHandler> taskTypeHandlersIt = taskTypeHandlers.iterator(); taskTypeHandlersIt.hasNext();) {
			final SingleTaskTypeHandler taskTypeHandler = taskTypeHandlersIt.next();			
			new DeploymentStep(handlerCtx, DeploymentContinuationLevel.NEXT_TASK) {
				@Override
				protected void doStepWork() {
					taskTypeHandler.processBatchItemPostPEDeploy();
				}
			}.carryOutStep();	
		}			
	}	
		
	private void replaceAssociatedTaskClassIdsWithVisited() {
	    ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
		List<Id> visitedTaskClassIds = new ArrayList<Id>();
		// Copying the LinkedHashSet into a list keeps its insertion order.
		visitedTaskClassIds.addAll(visitedAssociatedTaskClassIdSet);
		getCaseDeploymentHandlerContext().getCaseConfiguration().replaceReferencedTaskClasses(visitedTaskClassIds);
		// Pushes the replaced reference list to the deployed case type right away.
		getCaseDeploymentHandlerContext().updateDeployedCaseType(); //TODO How often should this be updated?
		
		String usageType = "TaskTypesHandler.replaceAssociatedTaskClassIdsWithVisited()";
	    perfLogger.log(50, usageType);	
	    perfLogger.logCPU(usageType);	    
	}
	
	/*
	 * Maps each SDF task group id to its CE group mode (1 for exclusive, 2 otherwise).
	 */
	private void loadGroupIdToModeMap() {
	    ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
		List<TaskGroupType> taskGroupTypeList = null;
		if (sdfTasksType != null) {
		    taskGroupTypeList = sdfTasksType.getTaskGroup();
		}
		if (taskGroupTypeList != null) {
		    Iterator<TaskGroupType> agtIt = taskGroupTypeList.iterator();
			while (agtIt.hasNext()) {
			    TaskGroupType agt = agtIt.next();
			    BigInteger sdfGroupId = agt.getId(); 
			    // The SDF group id is a BigInteger; the converted int is what the map is keyed by
			    // and what the context is queried with.
			    int groupId = verifyRangeAndConvertBigInteger(sdfGroupId);
			    Integer intGroupId = groupId;
			    // A repeated group id stops loading with A0146E at NEXT_ANY_STEP level; groups
			    // read before it stay in the map.
			    if (groupIdToModeMap.containsKey(intGroupId)) {
			        throw ContinuableStepException.createContinuableStepException(
			                DeploymentContinuationLevel.NEXT_ANY_STEP, "A0146E.DUPLICATE_TASK_GROUP_ID", intGroupId);
			    }
			    EnumTaskGroupMode mode = agt.getGroupMode();
			    int ceGroupMode;
			    // Any mode other than EXCLUSIVE, including a missing mode, maps to 2; for example,
			    // an EXCLUSIVE group with id 3 is stored as 3 -> 1.
			    if (mode == EnumTaskGroupMode.EXCLUSIVE) {
			        ceGroupMode = 1;
			    }
			    else {
			        ceGroupMode = 2;
			    }
			    CaseMgmtLogger.trace(logger, "Task group " + intGroupId + " has mode " + ceGroupMode);
			    groupIdToModeMap.put(intGroupId, ceGroupMode);
			}
		}
		
	    String usageType = "TaskTypesHandler.loadGroupIdToModeMap()";
	    perfLogger.log(50, usageType);	
	    perfLogger.logCPU(usageType);	    
	}
	
    private void loadParentTaskIdToChildMap() {
        List<TaskType> taskTypeList = null;
        if (sdfTasksType != null) {
            taskTypeList = sdfTasksType.getTask();
        }
        if (taskTypeList != null) {
            Iterator<TaskType> ttIt = taskTypeList.iterator();
            while (ttIt.hasNext()) {
                TaskType tt = ttIt.next();
                String parentTask = tt.getParentTask();
                // Tasks with a null or empty parent get no entry; for example, tasks B and C both
                // naming parent "A" yield "A" -> [Id(B), Id(C)].
                if (parentTask != null && !parentTask.equalsIgnoreCase("")) {
                    if(parentTaskIdToChildMap.containsKey(parentTask)) {
                        // The cast holds because every value in this map is created as an
                        // ArrayList in the else branch below.
                        ArrayList<Id> childTaskId = (ArrayList<Id>) parentTaskIdToChildMap.get(parentTask);
                        childTaskId.add(new Id(tt.getId()));
                        }
                    else {
                        ArrayList<Id> childTaskId = new ArrayList<Id>();
                        childTaskId.add(new Id(tt.getId()));
                        parentTaskIdToChildMap.put(parentTask, childTaskId);
                        }
                    }
            }
            
        }
    }
	
    private void loadGroupIdToTaskTypeMap() {
        List<TaskType> taskTypeList = null;
        if (sdfTasksType != null) {
            taskTypeList = sdfTasksType.getTask();
        }
        if (taskTypeList != null) {
            Iterator<TaskType> ttIt = taskTypeList.iterator();
            while (ttIt.hasNext()) {
                TaskType tt = ttIt.next();
                BigInteger sdfGroupId = tt.getGroupId();
                // Tasks without a group id are left out, so getGroupIdTaskTypeList returns null
                // for groups that no task names.
                if (sdfGroupId != null) {
                    int groupId = verifyRangeAndConvertBigInteger(sdfGroupId);
                    if(groupIdToTaskTypeMap.containsKey(groupId)) {
                        ArrayList<TaskType> ttList = (ArrayList<TaskType>) groupIdToTaskTypeMap.get(groupId);
                        ttList.add(tt);
                        }
                    else {
                        ArrayList<TaskType> ttList = new ArrayList<TaskType>();
                        ttList.add(tt);
                        groupIdToTaskTypeMap.put(groupId, ttList);
                        }
                    }
            }
        }
    }
    
    /**
     * The parameter has the same name as the field; the only caller passes the field itself.
     */
    private void verifyNonDuplicateAssociatedTask(Set<Id> visitedAssociatedTaskClassIdSet, Id taskId) {
    	if (visitedAssociatedTaskClassIdSet.contains(taskId)) {
            throw ContinuableStepException.createContinuableStepException(
                    DeploymentContinuationLevel.NEXT_TASK, "A0152E.DUPLICATE_TASK", taskId);
    	}
    }
    
	private PEConnectionPoint findInitiallyAndGetPEConnectionPoint() {
		// Cached after the first successful lookup; a failed lookup throws and leaves the field
		// null, so the next call tries again.
		if (null == peConnectionPoint) {
			String cpName = handlerCtx.getUnmodifiableConnectionDefinition().getConnectionPoint();
	    	// A missing or empty connection point name in the solution's connection definition
	    	// fails with A0087E, logged before it is thrown.
	    	if (null == cpName || cpName.length() == 0) {
	    		// TODO: This won't work for PE task types if the case type is not connected to a PE connection point.
	        	CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
	            CaseMgmtLogger.throwing(logger, "Unexpected: no connection point specified in solution.", acme);
	    		throw acme;
	    	}
			TargetObjectStoreCallCache targetOsCache = TargetObjectStoreCallCache.getInstance(handlerCtx.getTargetObjectStore());
			peConnectionPoint = targetOsCache.getPEConnectionPoint(cpName);
			// The name is set but the target object store has no connection point by that name.
			if (peConnectionPoint == null) {
				CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
				CaseMgmtLogger.throwing(logger, "Unexpected: [" + cpName + "] is not the name of a connection point", acme);
				throw acme;
			}
		}
		return peConnectionPoint;
	}

	/**
	 * String workflowEventActionName is set in order to search and access the two EventAction objects "CmAcmTaskWorkflowLaunchEventAction"  
	 * and "CmAcmOneBPMWorkflowLaunchEventAction".
	 * This method tries to find the EventAction named workflowEventActionName on the target object store.
	 * @return The EventAction.
	 */
	private EventAction findInitiallyAndGetLaunchWorkflowEventHandler(String workflowEventActionName) {
		// Nothing is cached in a field here; each call goes through the target object store call
		// cache, and a missing event action fails with A0087E.
		TargetObjectStoreCallCache targetOsCache = TargetObjectStoreCallCache.getInstance(handlerCtx.getTargetObjectStore());
		EventAction launchWorkflowEventAction = targetOsCache.getEventAction(workflowEventActionName);
		if (launchWorkflowEventAction == null) {
			CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			CaseMgmtLogger.throwing(logger, "Event handler [" + workflowEventActionName + "] is not installed.  No launch workflow subscriptions will be installed for any tasks.", acme);
			throw acme;
		}
		return launchWorkflowEventAction;
	}

	/**
	 * Load case type PropertyDefinition objects, for properties present on the
	 * case type including inherited properties.
	 */
	private void loadCaseTypePropertyDefinitionsForValidation() {
		if (caseTypePropDefsForValidation == null) {
			PropertyFilter pf = new PropertyFilter();
			// Includes properties of any type so the fetched ClassDefinition carries its
			// PropertyDefinitions list.
			pf.addIncludeType(0, null, Boolean.TRUE, FilteredPropertyType.ANY, null);
			// just need access to the property definitions
			ClassDefinition caseClassDef = Factory.ClassDefinition.fetchInstance(
					handlerCtx.getTargetObjectStore().getFetchlessCEObject(),
					getCaseDeploymentHandlerContext().getCaseTypeName(), pf);
			caseTypePropDefsForValidation = caseClassDef.get_PropertyDefinitions();
		}
	}
	
	private void loadExposedOneBPMProcesses() {
		if (exposedOneBPMProcesses == null) {
			// Fetched once for the snapshot id of the OneBPM context; only a non-null result is
			// cached, so a null result leads to a new fetch on the next call.
			ProcessServer processServer = ProcessServer.getFetchlessProcessServer(handlerCtx.getTargetObjectStore());
			exposedOneBPMProcesses = processServer.fetchExposedProcessesForSnapshotId
					(handlerCtx.getRequiredOneBPMContext().getSnapshotId());
		}
	}

}
