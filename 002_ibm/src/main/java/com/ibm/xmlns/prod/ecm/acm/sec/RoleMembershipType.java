// XML binding of the security manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sec;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds one role's membership: the role name, then the groups and users assigned to it, in one
 * list that keeps their document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleMembershipType", propOrder = {"role", "ldapGroupOrLdapUser"})
public class RoleMembershipType {

	@XmlElement(name = "role")
	protected String role;

	// Each entry is a JAXBElement whose name, ldapGroup or ldapUser, gives the principal's kind
	// and whose value is the principal string. Build the entries with the ObjectFactory create
	// methods.
	@XmlElementRefs({
		@XmlElementRef(name = "ldapGroup", namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sec", type = JAXBElement.class),
		@XmlElementRef(name = "ldapUser", namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sec", type = JAXBElement.class)
	})
	protected List<JAXBElement<String>> ldapGroupOrLdapUser;

	public String getRole() {
		return role;
	}

	public void setRole(String value) {
		this.role = value;
	}

	public List<JAXBElement<String>> getLdapGroupOrLdapUser() {
		if (ldapGroupOrLdapUser == null) {
			ldapGroupOrLdapUser = new ArrayList<JAXBElement<String>>();
		}
		return this.ldapGroupOrLdapUser;
	}
}
