// XML binding of the audit manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.audit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root content of the AuditManifest element that ObjectFactory.createAuditManifest wraps; it holds
 * only a sequence of auditConfiguration children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuditManifestType", propOrder = {"auditConfiguration"})
public class AuditManifestType {

	@XmlElement(name = "auditConfiguration")
	protected List<AuditConfigurationType> auditConfiguration;

	// Lazily creates and returns the live list; an empty list marshals to no child elements.
	public List<AuditConfigurationType> getAuditConfiguration() {
		if (auditConfiguration == null) {
			auditConfiguration = new ArrayList<AuditConfigurationType>();
		}
		return this.auditConfiguration;
	}
}
