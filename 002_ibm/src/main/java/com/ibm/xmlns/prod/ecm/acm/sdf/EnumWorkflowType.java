// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of workflow behind a task, held by TaskType.workflowType.
 */
@XmlType(name = "EnumWorkflowType")
@XmlEnum
public enum EnumWorkflowType {

	@XmlEnumValue("P8")
	P8("P8"),
	/**
	 * The literal "OneBPM" differs from the constant name ONE_BPM, so name() cannot stand in for
	 * value() when writing or parsing XML.
	 */
	@XmlEnumValue("OneBPM")
	ONE_BPM("OneBPM");

	private final String value;

	EnumWorkflowType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Exact, case-sensitive lookup: "OneBPM" gives ONE_BPM, but "ONE_BPM" or null throws
	 * IllegalArgumentException.
	 */
	public static EnumWorkflowType fromValue(String v) {
		for (EnumWorkflowType c : EnumWorkflowType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
