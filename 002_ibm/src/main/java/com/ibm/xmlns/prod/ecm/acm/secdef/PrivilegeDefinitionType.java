// XML binding of the privilege definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.secdef;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named set of privileges.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrivilegeDefinitionType", propOrder = {"name", "allow"})
public class PrivilegeDefinitionType {

	// Written before the allow list, as propOrder requires.
	@XmlElement(name = "name")
	protected String name;

	// Each allow element's text is read through EnumPrivileges, so it must be one of that enum's
	// values.
	@XmlElement(name = "allow")
	protected List<EnumPrivileges> allow;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	// Created empty on first call; repeated privileges are kept, since nothing here removes
	// duplicates.
	public List<EnumPrivileges> getAllow() {
		if (allow == null) {
			allow = new ArrayList<EnumPrivileges>();
		}
		return this.allow;
	}
}
