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
 * Binds an administrator entry: a mixed run of ldapGroup and ldapUser elements followed by
 * privilege elements. Each list is reached through a lazily created getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdministratorSecurityType", propOrder = {"ldapGroupOrLdapUser", "privilege"})
public class AdministratorSecurityType {

	// Both element names share one list so that their document order survives. Each item's
	// getName() tells a group from a user, and items must be built with
	// ObjectFactory.createLdapGroup or createLdapUser, whose element declarations these references
	// point to.
	@XmlElementRefs({
		@XmlElementRef(name = "ldapGroup", namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sec", type = JAXBElement.class),
		@XmlElementRef(name = "ldapUser", namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sec", type = JAXBElement.class)
	})
	protected List<JAXBElement<String>> ldapGroupOrLdapUser;

	@XmlElement(name = "privilege")
	protected List<PrivilegeType> privilege;

	public List<JAXBElement<String>> getLdapGroupOrLdapUser() {
		if (ldapGroupOrLdapUser == null) {
			ldapGroupOrLdapUser = new ArrayList<JAXBElement<String>>();
		}
		return this.ldapGroupOrLdapUser;
	}

	public List<PrivilegeType> getPrivilege() {
		if (privilege == null) {
			privilege = new ArrayList<PrivilegeType>();
		}
		return this.privilege;
	}
}
