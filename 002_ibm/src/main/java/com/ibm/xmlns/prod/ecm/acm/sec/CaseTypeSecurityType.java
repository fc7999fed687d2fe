// XML binding of the security manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sec;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the security of one case type: its name, then the roles granted on it, each role naming
 * its privileges.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CaseTypeSecurityType", propOrder = {"name", "role"})
public class CaseTypeSecurityType {

	@XmlElement(name = "name")
	protected String name;

	@XmlElement(name = "role")
	protected List<RoleType> role;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	// Never returns null; a list that is never filled, or is emptied, writes no role element.
	public List<RoleType> getRole() {
		if (role == null) {
			role = new ArrayList<RoleType>();
		}
		return this.role;
	}
}
