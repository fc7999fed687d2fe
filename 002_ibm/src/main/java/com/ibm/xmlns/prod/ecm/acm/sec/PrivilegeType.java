// XML binding of the security manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Names a privilege definition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrivilegeType", propOrder = {"name"})
public class PrivilegeType {

	@XmlElement(name = "name")
	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}
}
