// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Launch mode of a task, held by TaskType.launchMode.
 */
@XmlType(name = "EnumTaskLaunchMode")
@XmlEnum
public enum EnumTaskLaunchMode {

	@XmlEnumValue("automatic")
	AUTOMATIC("automatic"),
	@XmlEnumValue("manual")
	MANUAL("manual");

	/**
	 * The XML literal, in lower case; it differs from name().
	 */
	private final String value;

	EnumTaskLaunchMode(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Exact, case-sensitive lookup: "manual" gives MANUAL, while "Manual" or null throws
	 * IllegalArgumentException with that input as the message.
	 */
	public static EnumTaskLaunchMode fromValue(String v) {
		for (EnumTaskLaunchMode c : EnumTaskLaunchMode.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
