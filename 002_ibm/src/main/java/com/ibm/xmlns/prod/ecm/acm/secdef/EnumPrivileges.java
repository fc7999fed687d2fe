// XML binding of the privilege definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.secdef;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Lists the privilege names a privilege definition may allow. Each constant maps to the identical
 * XML string, and fromValue turns such a string back into its constant.
 */
@XmlType(name = "EnumPrivileges")
@XmlEnum
public enum EnumPrivileges {

	@XmlEnumValue("ADD_COMMENT")
	ADD_COMMENT("ADD_COMMENT"),
	@XmlEnumValue("ADD_DOCUMENT")
	ADD_DOCUMENT("ADD_DOCUMENT"),
	@XmlEnumValue("CREATE_CASE")
	CREATE_CASE("CREATE_CASE"),
	@XmlEnumValue("CREATE_DISCRETIONARY_TASK")
	CREATE_DISCRETIONARY_TASK("CREATE_DISCRETIONARY_TASK"),
	@XmlEnumValue("CREATE_DYNAMIC_TASK")
	CREATE_DYNAMIC_TASK("CREATE_DYNAMIC_TASK"),
	@XmlEnumValue("CREATE_SUBFOLDER")
	CREATE_SUBFOLDER("CREATE_SUBFOLDER"),
	@XmlEnumValue("FULL_CONTROL")
	FULL_CONTROL("FULL_CONTROL"),
	@XmlEnumValue("MANAGE_CASE")
	MANAGE_CASE("MANAGE_CASE"),
	@XmlEnumValue("MANAGE_ROLE")
	MANAGE_ROLE("MANAGE_ROLE"),
	@XmlEnumValue("PROCESS_WORK")
	PROCESS_WORK("PROCESS_WORK"),
	@XmlEnumValue("REASSIGN_WORK")
	REASSIGN_WORK("REASSIGN_WORK"),
	@XmlEnumValue("RELATE_CASE")
	RELATE_CASE("RELATE_CASE"),
	@XmlEnumValue("SPLIT_CASE")
	SPLIT_CASE("SPLIT_CASE"),
	@XmlEnumValue("START_TASK")
	START_TASK("START_TASK"),
	@XmlEnumValue("UPDATE_CASE")
	UPDATE_CASE("UPDATE_CASE"),
	@XmlEnumValue("VIEW_CASE")
	VIEW_CASE("VIEW_CASE"),
	@XmlEnumValue("VIEW_WORK")
	VIEW_WORK("VIEW_WORK");

	/**
	 * The XML text of the constant; for every constant here it equals the constant's name.
	 */
	private final String value;

	EnumPrivileges(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Does a linear, case-sensitive search over all constants. "VIEW_CASE" gives VIEW_CASE, while
	 * "view_case" or null finds no match and throws IllegalArgumentException with the input as its
	 * message.
	 */
	public static EnumPrivileges fromValue(String v) {
		for (EnumPrivileges c : EnumPrivileges.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
