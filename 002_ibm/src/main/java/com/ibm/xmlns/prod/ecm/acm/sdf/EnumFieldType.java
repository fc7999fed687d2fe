// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Data type of a mapped workflow field, as used by PropertyMapType.
 */
@XmlType(name = "EnumFieldType")
@XmlEnum
public enum EnumFieldType {

	@XmlEnumValue("boolean")
	BOOLEAN("boolean"),
	@XmlEnumValue("datetime")
	DATETIME("datetime"),
	@XmlEnumValue("float")
	FLOAT("float"),
	@XmlEnumValue("integer")
	INTEGER("integer"),
	@XmlEnumValue("string")
	STRING("string");

	/**
	 * The lower-case literal written in the XML; it differs from name(), which is upper case.
	 */
	private final String value;

	EnumFieldType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Maps a literal back to its constant by exact, case-sensitive match, so "datetime" gives
	 * DATETIME; "dateTime", null or any other string throws IllegalArgumentException carrying the
	 * input.
	 */
	public static EnumFieldType fromValue(String v) {
		for (EnumFieldType c : EnumFieldType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
