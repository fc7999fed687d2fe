/*
 * Wraps a Content Engine custom object of class CmAcmDeployedTaskTypeInfo that holds, for one task
 * type under a deployed case type folder, its trigger type and trigger names, its user-launched
 * workflow name and type, and its sub task class ids. An instance comes either from
 * createPendingInstance, which builds an unsaved custom object linked to the parent folder, or
 * from fetchInstance, which loads the object through a property filter and copies its values into
 * fields. Setters update the field and, for non-null values, the matching property on the custom
 * object; the changes reach the store only through save or addToBatch. getRosterName finds the
 * task's workflow definition through the case type cache, the solution cache and a process engine
 * session, and keeps the result. The Unmodifiable view exposes only getters, and each one
 * delegates to this instance.
 */
package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.DeployedCaseTypeCallCache;
import com.ibm.casemgmt.intgimpl.callcache.DeployedSolutionCallCache;
import com.ibm.casemgmt.intgimpl.constants.TriggerType;
import com.ibm.casemgmt.intgimpl.constants.WorkflowType;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for access to the CmAcmDeployedTaskTypeInfo custom object which holds
 * information about a task type of a deployed case type (task type name, trigger
 * settings, user launched workflow settings and sub task class ids).
 * 
 * Unmodifiable wrapper class is caller transparent.
 *
 * The custom object references its parent deployed case type folder.
 *
 */
public class DeployedTaskTypeInfo {
	
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
		
	/**
	 * One read-only view per instance, so getUnmodifiable returns the same object every time.
	 * Because it delegates, it shows later setter changes.
	 */
	private final UnmodifiableImpl unmodifiableImpl;
	
	// These objects are built by the class constructor.
	private final FolderReference parentDeployedCaseTypeFolder;
	private final String taskTypeName;
	
	// These objects are built by class methods.
	private List<Id> subTaskClassIdList;
	/**
	 * For a fetched instance these are read from the custom object's properties; for a pending
	 * instance they stay null until a setter runs. Null means the value is unset.
	 */
	private List<String> triggerNameList;
	private TriggerType triggerType;
	private String userLaunchedWorkflowName;
	private WorkflowType userLaunchedWorkflowType;
	
	// Underlying CmAcmDeployedTaskTypeInfo custom object.
	private CustomObject deployedTaskTypeInfoObject;		
	
	// Lazy initialized rosterName
	private boolean rosterNameRetrieved;
	/**
	 * Meaningful only once rosterNameRetrieved is true. It stays null if the workflow lookup
	 * failed or the definition has no roster name.
	 */
	private String rosterName;
	
	
	/**
	 * Returns a new instance for a not yet persisted DeployedTaskTypeInfo.
	 */
	private DeployedTaskTypeInfo(ObjectStoreReference targetOs, FolderReference parentDeployedCaseTypeFolder, String taskTypeName) {
		this.unmodifiableImpl = new UnmodifiableImpl();
		this.subTaskClassIdList = null;
		this.triggerNameList = null;
		this.triggerType = null;
		this.userLaunchedWorkflowName = null;
		this.userLaunchedWorkflowType = null;
		this.parentDeployedCaseTypeFolder = parentDeployedCaseTypeFolder;
		this.taskTypeName = taskTypeName;
		// Must run after the two final fields are assigned, because initCustomObject writes both
		// of them into the new custom object.
		this.initCustomObject(targetOs);
	}

	
	/**
	 * Creates an instance for the passed in existing CustomObject.
	 */
	private DeployedTaskTypeInfo(FolderReference parentDeployedCaseTypeFolder, String taskTypeName,
			CustomObject deployedTaskTypeInfoObject) {
		this.unmodifiableImpl = new UnmodifiableImpl();
		this.parentDeployedCaseTypeFolder = parentDeployedCaseTypeFolder;
		this.taskTypeName = taskTypeName;
		this.deployedTaskTypeInfoObject = deployedTaskTypeInfoObject;
		
		// These properties must already be loaded on the passed object; fetchInstance includes
		// each of them in its property filter.
		this.subTaskClassIdList = deployedTaskTypeInfoObject.getProperties().getIdListValue(
				"CmAcmSubTaskClassIdList");
		this.triggerNameList = deployedTaskTypeInfoObject.getProperties()
				.getStringListValue("CmAcmTriggerNameList");
		
		// Needs deployedTaskTypeInfoObject, so it must stay after that field is assigned above.
		this.initTriggerType();
		
		this.userLaunchedWorkflowName = deployedTaskTypeInfoObject.getProperties()
				.getStringValue("CmAcmUserLaunchedTaskWorkflowName");
		
		this.initUserLauncherWorkflowType();
	}
	
	/**
	 * A null CmAcmTriggerType property leaves triggerType null; otherwise the stored integer is
	 * mapped back through TriggerType.fromIntValue.
	 */
	private void initTriggerType(){	
		Integer triggerType = deployedTaskTypeInfoObject.getProperties()
				.getInteger32Value("CmAcmTriggerType");
		if(triggerType != null){
			this.triggerType = TriggerType.fromIntValue(triggerType);
		}		
	}	
	
	/**
	 * Same pattern as initTriggerType: null keeps the field null, and any other integer is mapped
	 * through WorkflowType.fromIntValue.
	 */
	private void initUserLauncherWorkflowType(){
		Integer userLaunchedWorkflowType = deployedTaskTypeInfoObject.getProperties()
				.getInteger32Value("CmAcmUserLaunchedTaskWorkflowType");		
		if(userLaunchedWorkflowType != null){
			this.userLaunchedWorkflowType = WorkflowType.fromIntValue(userLaunchedWorkflowType);
		}			
	}
	
	/**
	 * Creates an instance for the passed in ObjectStore, case type folder and task type name.
	 * 
	 * The custom object is created but not saved.
	 */
	public static DeployedTaskTypeInfo createPendingInstance(ObjectStoreReference targetOs,
			FolderReference parentDeployedCaseTypeFolder, String taskTypeName) {
		
		// The returned object has unsaved properties. The caller must persist it with save or
		// addToBatch before it can be fetched by id.
		DeployedTaskTypeInfo ret = new DeployedTaskTypeInfo(targetOs, parentDeployedCaseTypeFolder, taskTypeName);

		return ret;
	}
	
		
	/**
	 * Returns the deployed task type info CustomObject and its associated task type name 
	 * wrapped in the returned object.
	 * 
	 * @throws com.ibm.casemgmt.api.exception.CaseMgmtException If the requested deployed task type info object is not found.
	 *         <ul><li> com.ibm.casemgmt.api.constants.ErrorCategory.NOT_FOUND
	 */
	public static DeployedTaskTypeInfo fetchInstance(ObjectStoreReference targetOs, Id deployedTaskTypeInfoId) {
		
		CustomObject co;
		try {
			// The first FilterElement argument is the recursion depth. Depth 1 on
			// CmAcmParentDeployedCaseType returns the referenced folder with its FolderName
			// loaded, which getRosterName later reads. Scalar properties use depth 0.
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, 
					"CmAcmParentDeployedCaseType", null));
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, 
					"FolderName", null));
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, 
					"CmAcmTaskTypeName", null));
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, 
					"CmAcmUserLaunchedTaskWorkflowType", null));
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, 
					"CmAcmUserLaunchedTaskWorkflowName", null));
			
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, 
					"CmAcmTriggerType", null));
			
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, 
					"CmAcmTriggerNameList", null));
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, 
					"CmAcmSubTaskClassIdList", null));
			
			co = Factory.CustomObject.fetchInstance(
					targetOs.getFetchlessCEObject(), 
					deployedTaskTypeInfoId,
					pf);
		}
		catch (EngineRuntimeException ere) {
			// Only not-found is turned into a CaseMgmtException with category NOT_FOUND that
			// carries the requested id. Every other engine error is rethrown unchanged.
			if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0556E.DEPLOYED_TASK_TYPE_INFO_OBJECT_NOT_FOUND",
						ErrorCategory.NOT_FOUND,
						new Object[]{deployedTaskTypeInfoId});
			}
			throw ere;
		}
                
        // The cast relies on the recursive filter returning the parent folder object itself rather
        // than only a reference value.
        Folder parentDeployedCaseTypeFolder = (Folder) co.getProperties().getObjectValue(
                "CmAcmParentDeployedCaseType");
		String taskTypeName = co.getProperties().getStringValue("CmAcmTaskTypeName");
		
		// Uses the constructor that reads every other value from the fetched properties.
		DeployedTaskTypeInfo deployedTaskTypeInfoObject = new DeployedTaskTypeInfo(
				new FolderReference(parentDeployedCaseTypeFolder), taskTypeName, co);
			
		return deployedTaskTypeInfoObject;
	}


	// ================================================================
	//			 PublicUnmodifiable
	// ================================================================	
	public DeployedTaskTypeInfo.Unmodifiable getUnmodifiable() {
		return this.unmodifiableImpl;
	}
	
	
	// ================================================================
	//			 Public
	// ================================================================	
	
	public List<Id> getSubTaskClassIdList() {
		// Returns the stored list itself. Changing it does not change the custom object; only
		// setSubTaskClassIdList writes the property.
		return this.subTaskClassIdList;
	}

	public void setSubTaskClassIdList(List<Id> subTaskClassIdList) {
		this.subTaskClassIdList = subTaskClassIdList;
		// A null argument clears only the field; the custom object property keeps its previous
		// value.
		if(subTaskClassIdList != null){
			// The property needs a Content Engine IdList, so the ids are copied over in order; for
			// example, [a, b] becomes an IdList holding a then b.
			IdList il = Factory.IdList.createList();
			for(int i = 0; i<subTaskClassIdList.size();i++){
				il.add(subTaskClassIdList.get(i));
			}
			// Relies on deployedTaskTypeInfoObject being non-null, which both constructors ensure.
			this.deployedTaskTypeInfoObject.getProperties().putValue("CmAcmSubTaskClassIdList", il);
		}
	}

	public List<String> getTriggerNameList() {
		return this.triggerNameList;
	}

	public void setTriggerNameList(List<String> triggerNameList) {
		this.triggerNameList = triggerNameList;
		if(triggerNameList != null){
			// Copied into a Content Engine StringList in the same order, as for the sub task class
			// ids.
			StringList sl = Factory.StringList.createList();
			for(int i = 0; i<triggerNameList.size();i++){
				sl.add(triggerNameList.get(i));
			}
			this.deployedTaskTypeInfoObject.getProperties().putValue("CmAcmTriggerNameList", sl);
		}		
	}
	
	
	public TriggerType getTriggerType() {
		return this.triggerType;
	}

	public void setTriggerType(TriggerType triggerType) {
		this.triggerType = triggerType;
		if(triggerType != null){
			// Stored as the enum's integer code, which initTriggerType turns back into the enum
			// with fromIntValue on the next fetch.
			this.deployedTaskTypeInfoObject.getProperties().putValue("CmAcmTriggerType", triggerType.intValue());
		}		
	}	
	
	public String getUserLaunchedWorkflowName() {
		return this.userLaunchedWorkflowName;
	}

	
	public void setUserLaunchedWorkflowName(String userLaunchedWorkflowName) {
		this.userLaunchedWorkflowName = userLaunchedWorkflowName;
		if(userLaunchedWorkflowName != null){
			this.deployedTaskTypeInfoObject.getProperties().putValue("CmAcmUserLaunchedTaskWorkflowName", userLaunchedWorkflowName);
		}		
	}
	
	public WorkflowType getUserLaunchedWorkflowType() {
		return this.userLaunchedWorkflowType;
	}
	
	public void setUserLaunchedWorkflowType(WorkflowType userLaunchedWorkflowType) {
		this.userLaunchedWorkflowType = userLaunchedWorkflowType;
		if(userLaunchedWorkflowType != null){
			// Stored as the integer code that initUserLauncherWorkflowType reads back with
			// WorkflowType.fromIntValue.
			this.deployedTaskTypeInfoObject.getProperties().putValue("CmAcmUserLaunchedTaskWorkflowType", userLaunchedWorkflowType.intValue());
		}
	}


	public FolderReference getParentDeployedCaseTypeFolder() {
		return this.parentDeployedCaseTypeFolder;
	}
	
	public String getTaskTypeName() {
		return this.taskTypeName;
	}
	
	
	/**
	 * Retrieve the rosterName property of the Workflow Definition associated with this task type.
     * The Workflow Definition is looked up through the solution configuration of the parent deployed case type.
     * @return    Returns the rosterName property of the workflow definition associated with the task type. If the workflow
     * 			  cannot be fetched or rosterName is not set on the workflow def, returns null
	 */
	public synchronized String getRosterName() {
		// Runs the lookup only on the first call; later calls return the kept value even when it
		// is null. The method is synchronized, so concurrent first calls do not both run the
		// lookup.
		if(!rosterNameRetrieved){
			// The case type name comes from the folder object held in the custom object's
			// property. For a fetched instance, FolderName was loaded by the recursive filter in
			// fetchInstance.
			Folder caseTypeFold = (Folder)deployedTaskTypeInfoObject.getProperties().getEngineObjectValue(
					"CmAcmParentDeployedCaseType");
			String caseTypeName = caseTypeFold.get_FolderName();
			ObjectStoreReference targetOSRef = this.parentDeployedCaseTypeFolder.getParentObjectReference();
			// Lookup chain: case type name to case type cache, then to solution name, then to
			// solution cache and configuration, which supplies the connection point for the
			// session.
			DeployedCaseTypeCallCache caseTypeCache = DeployedCaseTypeCallCache.getInstance(targetOSRef, caseTypeName);
			
			String solName = caseTypeCache.getSolutionName();		

			DeployedSolutionCallCache solCache = DeployedSolutionCallCache.getInstance(targetOSRef, solName);
			SolutionConfiguration.Unmodifiable solConfig = solCache.getUnmodifiableSolutionConfiguration();

			// The session is chosen by the Content Engine connection URI together with the
			// solution's connection point.
			VWSession session = CaseMgmtContext.get().getVWSessionCache().getVWSession(targetOSRef.getFetchlessCEObject().getConnection().getURI(), 
					solConfig.getConnectionPoint());
			VWWorkflowDefinition wf;
			try {
				// The task type name is used as the workflow definition name.
				wf = session.fetchWorkflowDefinition(-1, this.taskTypeName, false);
				this.rosterName = wf.getRosterName();
			} catch (VWException e) {
				// A VWException is logged and not rethrown, so rosterName stays null. Runtime
				// exceptions from the cache lookups above propagate before the flag is set, so a
				// later call tries again.
				CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
			}
			// Set after a VWException as well, so a failed definition lookup is not retried on
			// later calls.
			this.rosterNameRetrieved = true;
		}
		
		return this.rosterName;
	}	
	
	
	// ================================================================
	//			 Nonpublic
	// ================================================================
		
	private void initCustomObject(ObjectStoreReference targetOs) {
		
		// Creates the custom object in memory only. Its properties are the parent folder object
		// and the task type name; the other properties are filled in by the setters.
		this.deployedTaskTypeInfoObject = Factory.CustomObject.createInstance(
				targetOs.getFetchlessCEObject(), "CmAcmDeployedTaskTypeInfo");
		this.deployedTaskTypeInfoObject.getProperties().putValue("CmAcmParentDeployedCaseType",
				this.parentDeployedCaseTypeFolder.fetchCEObject());


		this.deployedTaskTypeInfoObject.getProperties().putValue("CmAcmTaskTypeName",
				this.taskTypeName);	
	}
	
	
	// ================================================================
	//			 Persistence and Batch Methods
	// ================================================================	
	
	public void setAsPropertyDefaultValue(PropertyDefinitionObject pd) {		
		// Makes the underlying custom object the default value of the given property definition.
		// The definition itself still has to be saved by the caller.
		pd.set_PropertyDefaultObject(this.deployedTaskTypeInfoObject);		
	}
	
	public void save(RefreshMode mode) {
		// Persists the custom object, including every property the setters have written since
		// creation or the last save.
		this.deployedTaskTypeInfoObject.save(mode);
	}
	
	public BatchItemHandle addToBatch(UpdatingBatch ub) {
		// Queues the custom object with no property filter. It is written only when the caller
		// runs the batch update, and the returned handle identifies the item in that batch.
		return ub.add(this.deployedTaskTypeInfoObject, null);
	}


	// ================================================================
	//			 Unmodifiable Interface
	// ================================================================	
	
	/**
	 * Class implementation of the public functionality only interface.
	 */
	private class UnmodifiableImpl implements Unmodifiable {

		/**
		 * Each method forwards to the enclosing instance, so the view shows the instance's current
		 * field values.
		 */
		@Override
		public String getTaskTypeName() {
			return DeployedTaskTypeInfo.this.getTaskTypeName();
		}
		
		@Override
		public List<Id> getSubTaskClassIdList() {
			return DeployedTaskTypeInfo.this.getSubTaskClassIdList();
		}

		@Override
		public List<String> getTriggerNameList() {
			return DeployedTaskTypeInfo.this.getTriggerNameList();
		}
		
		@Override
		public TriggerType getTriggerType() {
			return DeployedTaskTypeInfo.this.getTriggerType();
		}

		@Override
		public String getUserLaunchedWorkflowName() {
			return DeployedTaskTypeInfo.this.getUserLaunchedWorkflowName();
		}
		
		@Override
		public WorkflowType getUserLaunchedWorkflowType() {
			return DeployedTaskTypeInfo.this.getUserLaunchedWorkflowType();			
		}
		
		@Override
		public FolderReference getParentDeployedCaseTypeFolder() {
			return DeployedTaskTypeInfo.this.getParentDeployedCaseTypeFolder();
		}
		
		@Override
		public String getRosterName() {
			// Calling through the view also triggers the one-time lazy roster name lookup.
			return DeployedTaskTypeInfo.this.getRosterName();
		}
	}
	

	/**
	 * Getter-only contract handed to callers that should not change the task type info, such as
	 * users of DeployedTaskTypeInfoCache.
	 */
	public interface Unmodifiable {
		public String getTaskTypeName();
		public List<Id> getSubTaskClassIdList();
		public List<String> getTriggerNameList();
		public TriggerType getTriggerType();
		public String getUserLaunchedWorkflowName();
		public WorkflowType getUserLaunchedWorkflowType();
		public FolderReference getParentDeployedCaseTypeFolder();
		public String getRosterName();
	}

}
