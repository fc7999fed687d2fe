// XML binding of the audit manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.audit;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EnumObjectType")
@XmlEnum
public enum EnumObjectType {

	/**
	 * Each constant maps to the exact XML text in its XmlEnumValue and keeps that same text in
	 * value for fromValue.
	 */
	@XmlEnumValue("CaseType")
	CASETYPE("CaseType"),
	@XmlEnumValue("DocType")
	DOCTYPE("DocType"),
	@XmlEnumValue("TaskType")
	TASKTYPE("TaskType");

	private final String value;

	EnumObjectType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matches case-sensitively: fromValue("DocType") gives DOCTYPE, while "doctype" or null throws
	 * IllegalArgumentException carrying the input.
	 */
	public static EnumObjectType fromValue(String v) {
		for (EnumObjectType c : EnumObjectType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
