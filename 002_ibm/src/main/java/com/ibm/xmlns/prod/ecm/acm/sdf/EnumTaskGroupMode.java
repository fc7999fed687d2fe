// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Mode of a task group, held by TaskGroupType.groupMode.
 */
@XmlType(name = "EnumTaskGroupMode")
@XmlEnum
public enum EnumTaskGroupMode {

	@XmlEnumValue("exclusive")
	EXCLUSIVE("exclusive"),
	@XmlEnumValue("inclusive")
	INCLUSIVE("inclusive");

	/**
	 * The XML literal, in lower case; it differs from name().
	 */
	private final String value;

	EnumTaskGroupMode(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Exact, case-sensitive lookup: "inclusive" gives INCLUSIVE, while "Inclusive" or null throws
	 * IllegalArgumentException with that input as the message.
	 */
	public static EnumTaskGroupMode fromValue(String v) {
		for (EnumTaskGroupMode c : EnumTaskGroupMode.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
