/*
 * Wraps one SDF TaskType and turns its raw, often optional values into the forms the Content
 * Engine deployment code uses. Empty strings become null, missing Boolean flags become false and a
 * missing launch mode becomes automatic. The launch mode, repeatable and user-creatable flags fold
 * into one integer code. Display name falls back to symbolic name, and description falls back to
 * display name, so a task that has only a name still gets all three. An unparsable id or a
 * too-large group id raises a ContinuableStepException at level NEXT_ANY_STEP.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumFieldDirection;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumFieldType;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumTaskLaunchMode;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumWorkflowType;
import com.ibm.xmlns.prod.ecm.acm.sdf.PropertyDefinitionsType;
import com.ibm.xmlns.prod.ecm.acm.sdf.PropertyMapType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskType;
import com.ibm.xmlns.prod.ecm.acm.sdf.WorkflowPropertyMapsType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;

public class SDFTaskTypeHelper {
	
	/**
	 * The wrapped task; every getter reads it on each call, so changes to it show through and
	 * nothing is cached here.
	 */
	private final TaskType taskType;
	
	public TaskType getRawSdfTaskType(){
		return taskType;
	}
	
	public SDFTaskTypeHelper(TaskType taskType) {
		this.taskType = taskType;
	}
		
	/**
	 * Returns null both when no id string is given and when the parsed id equals Id.ZERO_ID, so
	 * callers see one "no id" case; any string the Id constructor rejects becomes a continuable
	 * error that carries that string.
	 */
	public Id getId() {
		Id taskId = null;
		String sdfTaskId = this.taskType.getId();
		
		if (sdfTaskId != null && !sdfTaskId.isEmpty()) {
			try{
				taskId = new Id(sdfTaskId);
			}catch(Exception ex){
				// An invalid id was specified
				throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP,"A0069E.INVALID_ID_ELEMENT", sdfTaskId);
			}

			// The task id is the null Guid ( 00000000-0000-0000-0000-000000000000)
			// Return null
			if (Id.ZERO_ID.equals(taskId)){
				taskId = null;
			}
		}
		 
		return taskId;
	}

	public String getSymbolicName() {
		String taskSymName = this.taskType.getName();
		taskSymName = nullOutEmptyString(taskSymName);
		return taskSymName;
	}
	
	/**
	 * The fallback can still yield null when the name is also missing or empty.
	 */
	public String getDisplayName() {	
		String taskDisplayName = this.taskType.getDisplayName();
		taskDisplayName = nullOutEmptyString(taskDisplayName);
		if (taskDisplayName == null){		
			taskDisplayName = getSymbolicName();
		}
		return taskDisplayName;
	}	

	/**
	 * Chains through getDisplayName, so for name "Review" with empty display name and description,
	 * the description comes out as "Review".
	 */
	public String getDescription() {	
		String taskDesc = this.taskType.getDescription();
		taskDesc = nullOutEmptyString(taskDesc);	
		if (taskDesc == null) {		
			taskDesc = getDisplayName();
		}
		return taskDesc;
	}

	public List<String> getFilingDocumentType() {
		return this.taskType.getFilingDocumentType();	
	}
	
	public String getPropertyPrecondition() {
		String propPrecondition = this.taskType.getPropertyPrecondition();
		
		propPrecondition = nullOutEmptyString(propPrecondition);
		return propPrecondition;
	}
	
	public EnumTaskLaunchMode getLaunchMode() {
		EnumTaskLaunchMode sdfLaunchMode = this.taskType.getLaunchMode();
		
		if (sdfLaunchMode == null) {
			// Launch mode is not set.  Use the default "automatic"
			sdfLaunchMode = EnumTaskLaunchMode.AUTOMATIC;
		}
		
		return sdfLaunchMode;
	}
	
	/**
	 * User-creatable wins over every other flag: a user-creatable, automatic, repeatable task
	 * still gets 2.
	 */
	public int getCELaunchMode() {
		int ceLaunchMode;
		
		// CE launch modes: 0 manual once, 1 automatic once, 2 user created,
		// 3 manual repeatable, 4 automatic repeatable
		boolean userCreatable = this.taskType.isUserCreatable();
		if (userCreatable) {
			ceLaunchMode = 2;
		}
		else {
			// Goes through getLaunchMode, so a missing launch mode counts as automatic, while any
			// non-automatic value takes the manual branch.
			EnumTaskLaunchMode sdfLaunchMode = this.getLaunchMode();
			boolean repeatable = this.taskType.isRepeatable();
			
			if (sdfLaunchMode == EnumTaskLaunchMode.AUTOMATIC) {
				if (repeatable) {
					ceLaunchMode = 4;
				}
				else {
					ceLaunchMode = 1;
				}
			}
			else {
				if (repeatable) {
					ceLaunchMode = 3;
				}
				else {
					ceLaunchMode = 0;
				}
			}
		}
		
		return ceLaunchMode;
	}

	public String getWorkflowName() {
		String workflowName = this.taskType.getWorkflowName();
		
		workflowName = nullOutEmptyString(workflowName); 
		return workflowName;
	}
	
	public EnumWorkflowType getWorkflowType() {
		return this.taskType.getWorkflowType();
	}

	public String getWorkflowId() {
		return this.taskType.getWorkflowId();
	}
	
	public String getWorkflowReference() {
		return this.taskType.getWorkflowReference();
	}
	
	public WorkflowPropertyMapsType getWorkflowPropertyMaps() {
		return this.taskType.getWorkflowPropertyMaps();
	}

	/**
	 * Returns -1 when the task has no group id; a present value passes through the range check.
	 */
	public int getGroupId() {
		int groupId = -1;
		
		BigInteger sdfGroupId = this.taskType.getGroupId();
		
		if (sdfGroupId != null) {
			groupId = verifyRangeAndConvertBigInteger(sdfGroupId);
		}
		return groupId;
	}
	
	/**
	 * Checks only the upper bound: 2147483647 comes back unchanged, while 2147483648 throws a
	 * continuable error carrying the value.
	 */
	private static int verifyRangeAndConvertBigInteger(BigInteger bigVal) {
	
		if( bigVal.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0){
			throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP,"A0145E.TOO_LARGE_BIG_INTEGER", bigVal);
		}
		
		Long lVal = bigVal.longValue();
		return lVal.intValue();
   }	
	
	/**
	 * Integer form of isRequired: 1 when required, 0 otherwise.
	 */
	public int getCETaskRequired() {
		int requiredVal;
		
		boolean taskRequired = this.taskType.isRequired();
		if (taskRequired) {
			requiredVal = 1;
		}
		else {
			requiredVal = 0;
		}
		
		return requiredVal;
	}

	public boolean isRequired() {
		return this.taskType.isRequired();
	}

	public boolean isRepeatable() {
		return this.taskType.isRepeatable();
	}

	public boolean isUserCreatable() {
		return this.taskType.isUserCreatable();
	}
	
	/**
	 * A missing workflow type counts as not One BPM instead of failing.
	 */
	public boolean isWorkflowOneBPMType() {
		EnumWorkflowType workflowType = this.taskType.getWorkflowType();
		return (workflowType != null && workflowType.equals(EnumWorkflowType.ONE_BPM));
	}
	
	/**
	 * Plain mutable record; getMappingInfo fills only name, while getOneBPMMappingInfo fills all
	 * four fields.
	 */
	static class PropertyInfo {
		public String name;
		public EnumFieldType type;
		public EnumCardinality Cardinality;
		public EnumFieldDirection direction; 
	}

        /**
         * Adds to the two caller-owned maps, keyed by workflow field name: a mapping with
         * direction IN goes to the input map and any other direction goes to the output map. A
         * field name that repeats overwrites the earlier entry. Does nothing when the task has no
         * property maps.
         */
        public void getOneBPMMappingInfo(Map<String, PropertyInfo> inputVariableMap, Map<String, PropertyInfo> outputVariableMap) {
		WorkflowPropertyMapsType propMapType = this.taskType.getWorkflowPropertyMaps();
		if(propMapType != null) {
			List<PropertyMapType> propMap = propMapType.getPropertyMap();
			for(int i = 0; i < propMap.size(); i++) {
				PropertyMapType map = propMap.get(i);
				PropertyInfo propInfo = new PropertyInfo();
				propInfo.name = map.getPropertyName();
				propInfo.type = map.getWorkflowFieldType();
				propInfo.Cardinality = map.getWorkflowFieldCardinality();
				propInfo.direction = map.getWorkflowFieldDirection();
				
				if ( propInfo.direction.equals(EnumFieldDirection.IN) )
				inputVariableMap.put(map.getWorkflowFieldName(), propInfo);
				else
				outputVariableMap.put(map.getWorkflowFieldName(), propInfo);
			}
		}
	}
	
	/**
	 * Builds a new map on each call, empty when the task has no property maps; for a repeated
	 * workflow field name, the later mapping replaces the earlier one.
	 */
	public Map<String, PropertyInfo> getMappingInfo() {
		HashMap<String, PropertyInfo> result = new HashMap<String, PropertyInfo>();
		WorkflowPropertyMapsType propMapType = this.taskType.getWorkflowPropertyMaps();
		if (propMapType != null) {
			List<PropertyMapType> propMap = propMapType.getPropertyMap();
			for(int i = 0; i < propMap.size(); i++) {
				PropertyMapType map = propMap.get(i);
				PropertyInfo propInfo = new PropertyInfo();
				propInfo.name = map.getPropertyName();
				result.put(map.getWorkflowFieldName(), propInfo);
			}
		}
		return result;
	}	
	
	/**
	 * The optional Boolean flags here and in isContainer, isEditable and
	 * isExcludedForCaseCompletion all read a missing value as false.
	 */
	public boolean isHidden() {
		Boolean isHidden = this.taskType.isHidden();
		
		if (isHidden != null) {
			return isHidden;
		}
		else {
			return false;
		}
	}
	
	public List<String> getPropertyUpdateTrigger() {
		return this.taskType.getPropertyUpdateTrigger();
	}

	public boolean isContainer() {
		Boolean isContainer = this.taskType.isIsContainer();
		
		if (isContainer != null) {
			return isContainer;
		}
		else {
			return false;
		}
	}

	public String getParentTask() {
		return this.taskType.getParentTask();
	}
	
	public boolean isEditable() {
		Boolean isEditable = this.taskType.isEditable();
		
		if (isEditable != null) {
			return isEditable;
		}
		else {
			return false;
		}
	}
	
	public boolean isExcludedForCaseCompletion() {
		Boolean isExcludedForCaseCompletion = this.taskType.isExcludedForCaseCompletion();
		
		if (isExcludedForCaseCompletion != null) {
			return isExcludedForCaseCompletion;
		}
		else {
			return false;
		}
	}
		
	/**
	 * Treating "" like null lets the display-name and description fallbacks trigger on empty input
	 * as well as on missing input.
	 */
	private static String nullOutEmptyString(String str) {
		if (str == null || str.isEmpty()) {
			str = null;
		}			
		return str;
	}
	
	/**
	 * Never returns null: without a task-properties element the caller gets a new empty list and
	 * can iterate without checks.
	 */
	public List<CmisPropertyDefinitionType> getTaskProperties() {
		
		PropertyDefinitionsType propDefs = this.taskType.getTaskProperties();
		
		List<CmisPropertyDefinitionType> propDefList;
		if (propDefs != null) {
			propDefList = propDefs.getPropertyDefinition();
		}
		else {
			propDefList = new ArrayList<CmisPropertyDefinitionType>();
		}
		
		return propDefList;
	}
	
	/**
	 * Boolean.TRUE.equals makes both a missing and a false flag read as false, without unboxing a
	 * null.
	 */
	public boolean isToDo() {
		return Boolean.TRUE.equals(this.taskType.isIsToDo());
	}
}
