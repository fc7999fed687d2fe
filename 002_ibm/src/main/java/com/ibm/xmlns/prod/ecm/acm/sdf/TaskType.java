// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A task type of a case type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskType", propOrder = {"id", "name", "displayName", "description", "parentTask", "groupId", "required", "repeatable", "userCreatable", "hidden", "isContainer", "editable", "excludedForCaseCompletion", "isToDo", "launchMode", "propertyPrecondition", "propertyUpdateTrigger", "filingDocumentType", "workflowType", "workflowName", "workflowId", "workflowReference", "workflowPropertyMaps", "taskProperties"})
public class TaskType {

	// The task id is a String, while the group id below is a BigInteger; the two kinds of id are
	// not interchangeable.
	@XmlElement(name = "id")
	protected String id;

	@XmlElement(name = "name")
	protected String name;

	@XmlElement(name = "displayName")
	protected String displayName;

	@XmlElement(name = "description")
	protected String description;

	// Held as a plain string; this class does not resolve it to another TaskType.
	@XmlElement(name = "parentTask")
	protected String parentTask;

	// Ties the task to TaskGroupType.id; null when the task belongs to no group.
	@XmlElement(name = "groupId")
	protected BigInteger groupId;

	// The eight flags are Boolean objects, so an absent element stays null; only the first three
	// getters fold null into false.
	@XmlElement(name = "required")
	protected Boolean required;

	@XmlElement(name = "repeatable")
	protected Boolean repeatable;

	@XmlElement(name = "userCreatable")
	protected Boolean userCreatable;

	// For this flag and the four after it, the getter returns the raw Boolean.
	@XmlElement(name = "hidden")
	protected Boolean hidden;

	@XmlElement(name = "isContainer")
	protected Boolean isContainer;

	@XmlElement(name = "editable")
	protected Boolean editable;

	@XmlElement(name = "excludedForCaseCompletion")
	protected Boolean excludedForCaseCompletion;

	@XmlElement(name = "isToDo")
	protected Boolean isToDo;

	// Null when absent; no launch mode is assumed.
	@XmlElement(name = "launchMode")
	protected EnumTaskLaunchMode launchMode;

	// Stored as an uninterpreted string.
	@XmlElement(name = "propertyPrecondition")
	protected String propertyPrecondition;

	// Repeated element; only the lazy getter reaches it, and there is no setter.
	@XmlElement(name = "propertyUpdateTrigger")
	protected List<String> propertyUpdateTrigger;

	// Repeated element of document type names; like the list above, it has no setter.
	@XmlElement(name = "filingDocumentType")
	protected List<String> filingDocumentType;

	// P8 or OneBPM; null when absent.
	@XmlElement(name = "workflowType")
	protected EnumWorkflowType workflowType;

	// workflowName, workflowId and workflowReference are independent strings; nothing here
	// requires any of them or checks that they agree with workflowType.
	@XmlElement(name = "workflowName")
	protected String workflowName;

	@XmlElement(name = "workflowId")
	protected String workflowId;

	@XmlElement(name = "workflowReference")
	protected String workflowReference;

	// Null when the task maps no properties to its workflow.
	@XmlElement(name = "workflowPropertyMaps")
	protected WorkflowPropertyMapsType workflowPropertyMaps;

	// Uses the same CMIS property container as SolutionType.properties.
	@XmlElement(name = "taskProperties")
	protected PropertyDefinitionsType taskProperties;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getParentTask() {
		return parentTask;
	}

	public void setParentTask(String value) {
		this.parentTask = value;
	}

	// Returns null for an ungrouped task.
	public BigInteger getGroupId() {
		return groupId;
	}

	public void setGroupId(BigInteger value) {
		this.groupId = value;
	}

	/** Absent means false. */
	public boolean isRequired() {
		// Null, meaning the element was absent, reads as false, so callers get a primitive and no
		// unboxing risk.
		return required == null ? false : required.booleanValue();
	}

	// Accepts null, which restores the absent state that reads as false.
	public void setRequired(Boolean value) {
		this.required = value;
	}

	/** Absent means false. */
	public boolean isRepeatable() {
		// Absent is treated the same as false.
		return repeatable == null ? false : repeatable.booleanValue();
	}

	public void setRepeatable(Boolean value) {
		this.repeatable = value;
	}

	/** Absent means false. */
	public boolean isUserCreatable() {
		// Absent is treated the same as false.
		return userCreatable == null ? false : userCreatable.booleanValue();
	}

	public void setUserCreatable(Boolean value) {
		this.userCreatable = value;
	}

	// Returns the wrapper unchanged, so null is possible, and assigning it to a boolean throws
	// NullPointerException.
	public Boolean isHidden() {
		return hidden;
	}

	public void setHidden(Boolean value) {
		this.hidden = value;
	}

	// Returns the raw Boolean, possibly null; the doubled "is" prefix follows the element name
	// isContainer.
	public Boolean isIsContainer() {
		return isContainer;
	}

	public void setIsContainer(Boolean value) {
		this.isContainer = value;
	}

	// Raw Boolean, possibly null.
	public Boolean isEditable() {
		return editable;
	}

	public void setEditable(Boolean value) {
		this.editable = value;
	}

	// Raw Boolean, possibly null.
	public Boolean isExcludedForCaseCompletion() {
		return excludedForCaseCompletion;
	}

	public void setExcludedForCaseCompletion(Boolean value) {
		this.excludedForCaseCompletion = value;
	}

	// Raw Boolean, possibly null, named after the isToDo element.
	public Boolean isIsToDo() {
		return isToDo;
	}

	public void setIsToDo(Boolean value) {
		this.isToDo = value;
	}

	public EnumTaskLaunchMode getLaunchMode() {
		return launchMode;
	}

	public void setLaunchMode(EnumTaskLaunchMode value) {
		this.launchMode = value;
	}

	public String getPropertyPrecondition() {
		return propertyPrecondition;
	}

	public void setPropertyPrecondition(String value) {
		this.propertyPrecondition = value;
	}

	// Created lazily and returned live, so add triggers straight to it; an absent element reads as
	// an empty list.
	public List<String> getPropertyUpdateTrigger() {
		if (propertyUpdateTrigger == null) {
			propertyUpdateTrigger = new ArrayList<String>();
		}
		return this.propertyUpdateTrigger;
	}

	// Same lazy, live-list rule as getPropertyUpdateTrigger.
	public List<String> getFilingDocumentType() {
		if (filingDocumentType == null) {
			filingDocumentType = new ArrayList<String>();
		}
		return this.filingDocumentType;
	}

	public EnumWorkflowType getWorkflowType() {
		return workflowType;
	}

	public void setWorkflowType(EnumWorkflowType value) {
		this.workflowType = value;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String value) {
		this.workflowName = value;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String value) {
		this.workflowId = value;
	}

	public String getWorkflowReference() {
		return workflowReference;
	}

	public void setWorkflowReference(String value) {
		this.workflowReference = value;
	}

	// Returns null when absent; check before reading its maps.
	public WorkflowPropertyMapsType getWorkflowPropertyMaps() {
		return workflowPropertyMaps;
	}

	public void setWorkflowPropertyMaps(WorkflowPropertyMapsType value) {
		this.workflowPropertyMaps = value;
	}

	// Returns null when the task defines no properties of its own; check before calling
	// getPropertyDefinition().
	public PropertyDefinitionsType getTaskProperties() {
		return taskProperties;
	}

	public void setTaskProperties(PropertyDefinitionsType value) {
		this.taskProperties = value;
	}
}
