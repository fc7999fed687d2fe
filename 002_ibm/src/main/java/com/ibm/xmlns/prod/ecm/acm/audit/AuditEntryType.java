// XML binding of the audit manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.audit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds one property/auditAs pair of plain strings, each null when its element is absent; JAXB
 * fills the fields directly and always writes property before auditAs, as propOrder fixes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuditEntryType", propOrder = {"property", "auditAs"})
public class AuditEntryType {

	@XmlElement(name = "property")
	protected String property;

	@XmlElement(name = "auditAs")
	protected String auditAs;

	public String getProperty() {
		return property;
	}

	public void setProperty(String value) {
		this.property = value;
	}

	public String getAuditAs() {
		return auditAs;
	}

	public void setAuditAs(String value) {
		this.auditAs = value;
	}
}
