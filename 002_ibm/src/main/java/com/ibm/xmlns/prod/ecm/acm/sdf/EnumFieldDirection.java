// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Direction of a mapped workflow field, as used by PropertyMapType.
 */
@XmlType(name = "EnumFieldDirection")
@XmlEnum
public enum EnumFieldDirection {

	@XmlEnumValue("in")
	IN("in"),
	@XmlEnumValue("out")
	OUT("out");

	/**
	 * The XML literal; it is lower case while the constant names are upper case, so use value()
	 * rather than name() for the XML form.
	 */
	private final String value;

	EnumFieldDirection(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Searches the constants for an exact, case-sensitive match, so "out" gives OUT, while "Out"
	 * or null reaches the throw.
	 */
	public static EnumFieldDirection fromValue(String v) {
		for (EnumFieldDirection c : EnumFieldDirection.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		// The exception message is the rejected input itself, which may be null.
		throw new IllegalArgumentException(v);
	}
}
