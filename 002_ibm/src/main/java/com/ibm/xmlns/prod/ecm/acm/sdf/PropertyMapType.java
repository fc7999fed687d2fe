// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;

/**
 * Maps a case property to a field of the task's workflow.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyMapType", propOrder = {"propertyName", "workflowFieldName", "workflowFieldType", "workflowFieldCardinality", "workflowFieldDirection"})
public class PropertyMapType {

	// Name of the case property on one side of the mapping; no check ties it to a defined
	// property.
	@XmlElement(name = "propertyName")
	protected String propertyName;

	// Name of the workflow field on the other side of the mapping.
	@XmlElement(name = "workflowFieldName")
	protected String workflowFieldName;

	// Typed by EnumFieldType, so only its five literals bind to a constant.
	@XmlElement(name = "workflowFieldType")
	protected EnumFieldType workflowFieldType;

	// Cardinality comes from the CMIS enum rather than from this package.
	@XmlElement(name = "workflowFieldCardinality")
	protected EnumCardinality workflowFieldCardinality;

	// Direction is in or out, from EnumFieldDirection.
	@XmlElement(name = "workflowFieldDirection")
	protected EnumFieldDirection workflowFieldDirection;

	// All getters here return null for absent elements; the enum getters give no default constant.
	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String value) {
		this.propertyName = value;
	}

	public String getWorkflowFieldName() {
		return workflowFieldName;
	}

	public void setWorkflowFieldName(String value) {
		this.workflowFieldName = value;
	}

	public EnumFieldType getWorkflowFieldType() {
		return workflowFieldType;
	}

	public void setWorkflowFieldType(EnumFieldType value) {
		this.workflowFieldType = value;
	}

	public EnumCardinality getWorkflowFieldCardinality() {
		return workflowFieldCardinality;
	}

	public void setWorkflowFieldCardinality(EnumCardinality value) {
		this.workflowFieldCardinality = value;
	}

	public EnumFieldDirection getWorkflowFieldDirection() {
		return workflowFieldDirection;
	}

	// Null leaves the direction element out of the output.
	public void setWorkflowFieldDirection(EnumFieldDirection value) {
		this.workflowFieldDirection = value;
	}
}
