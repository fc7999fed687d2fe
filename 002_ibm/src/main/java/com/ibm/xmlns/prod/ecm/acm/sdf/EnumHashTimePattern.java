// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * How new case folders are distributed in dated subfolders.
 */
@XmlType(name = "EnumHashTimePattern")
@XmlEnum
public enum EnumHashTimePattern {

	@XmlEnumValue("yyyy-MM")
	YYYY_MM("yyyy-MM"),
	@XmlEnumValue("yyyy-MM-dd")
	YYYY_MM_DD("yyyy-MM-dd"),
	@XmlEnumValue("yyyy-MM-dd-HH")
	YYYY_MM_DD_HH("yyyy-MM-dd-HH");

	private final String value;

	EnumHashTimePattern(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static EnumHashTimePattern fromValue(String v) {
		for (EnumHashTimePattern c : EnumHashTimePattern.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
