// XML binding of the security manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sec;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a role: its name and the privilege entries it holds, each naming a privilege definition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleType", propOrder = {"name", "privilege"})
public class RoleType {

	@XmlElement(name = "name")
	protected String name;

	@XmlElement(name = "privilege")
	protected List<PrivilegeType> privilege;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	// The live list, created on first call; duplicates are kept as given, since it is a plain
	// ArrayList.
	public List<PrivilegeType> getPrivilege() {
		if (privilege == null) {
			privilege = new ArrayList<PrivilegeType>();
		}
		return this.privilege;
	}
}
