// XML binding of the audit manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.audit;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the bean classes and of the global elements of this namespace.
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _AuditManifest_QNAME = new QName("http://www.ibm.com/xmlns/prod/ecm/acm/audit", "AuditManifest");

	public ObjectFactory() {
	}

	public AuditManifestType createAuditManifestType() {
		return new AuditManifestType();
	}

	public AuditConfigurationType createAuditConfigurationType() {
		return new AuditConfigurationType();
	}

	public AuditEntryType createAuditEntryType() {
		return new AuditEntryType();
	}

	@XmlElementDecl(namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/audit", name = "AuditManifest")
	public JAXBElement<AuditManifestType> createAuditManifest(AuditManifestType value) {
		return new JAXBElement<AuditManifestType>(_AuditManifest_QNAME, AuditManifestType.class, null, value);
	}
}
