// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The case page shown to the members of one role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RolePageNameType", propOrder = {"roleName", "casePageName"})
public class RolePageNameType {

	@XmlElement(name = "roleName")
	protected String roleName;

	@XmlElement(name = "casePageName")
	protected String casePageName;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String value) {
		this.roleName = value;
	}

	public String getCasePageName() {
		return casePageName;
	}

	public void setCasePageName(String value) {
		this.casePageName = value;
	}
}
