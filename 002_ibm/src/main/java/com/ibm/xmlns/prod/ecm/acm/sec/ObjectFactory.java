// XML binding of the security manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sec;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the bean classes and of the global elements of this namespace.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Element names of the global elements, used to tag the JAXBElement wrappers built below.
	 */
	private final static QName _SecurityManifest_QNAME = new QName("http://www.ibm.com/xmlns/prod/ecm/acm/sec", "SecurityManifest");
	private final static QName _LdapGroup_QNAME = new QName("http://www.ibm.com/xmlns/prod/ecm/acm/sec", "ldapGroup");
	private final static QName _LdapUser_QNAME = new QName("http://www.ibm.com/xmlns/prod/ecm/acm/sec", "ldapUser");

	public ObjectFactory() {
	}

	/**
	 * Plain constructors for each bean class; JAXB uses this registry to learn the classes of the
	 * namespace.
	 */
	public SecurityManifestType createSecurityManifestType() {
		return new SecurityManifestType();
	}

	public RoleMembershipType createRoleMembershipType() {
		return new RoleMembershipType();
	}

	public SolutionSecurityType createSolutionSecurityType() {
		return new SolutionSecurityType();
	}

	public CaseTypeSecurityType createCaseTypeSecurityType() {
		return new CaseTypeSecurityType();
	}

	public RoleType createRoleType() {
		return new RoleType();
	}

	public PrivilegeType createPrivilegeType() {
		return new PrivilegeType();
	}

	public AdministratorSecurityType createAdministratorSecurityType() {
		return new AdministratorSecurityType();
	}

	/**
	 * SecurityManifestType carries no root-element annotation, so a manifest is marshalled by
	 * wrapping it here as the SecurityManifest element.
	 */
	@XmlElementDecl(namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sec", name = "SecurityManifest")
	public JAXBElement<SecurityManifestType> createSecurityManifest(SecurityManifestType value) {
		// A null scope makes the wrapper a global element rather than one local to an enclosing
		// type.
		return new JAXBElement<SecurityManifestType>(_SecurityManifest_QNAME, SecurityManifestType.class, null, value);
	}

	/**
	 * The element references in AdministratorSecurityType and RoleMembershipType resolve to these
	 * two declarations; the string value becomes the element's text.
	 */
	@XmlElementDecl(namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sec", name = "ldapGroup")
	public JAXBElement<String> createLdapGroup(String value) {
		return new JAXBElement<String>(_LdapGroup_QNAME, String.class, null, value);
	}

	/**
	 * Same as createLdapGroup except for the element name, which readers use to tell a user from a
	 * group.
	 */
	@XmlElementDecl(namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sec", name = "ldapUser")
	public JAXBElement<String> createLdapUser(String value) {
		return new JAXBElement<String>(_LdapUser_QNAME, String.class, null, value);
	}
}
