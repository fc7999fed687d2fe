// XML binding of the audit manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.audit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The audited properties of one case, document or task type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuditConfigurationType", propOrder = {"objectName", "objectType", "auditEntry"})
public class AuditConfigurationType {

	// With field access JAXB reads and writes these fields directly, so the accessors below take
	// no part in marshalling; each element name matches its field and the children are written in
	// propOrder order.
	@XmlElement(name = "objectName")
	protected String objectName;

	@XmlElement(name = "objectType")
	protected EnumObjectType objectType;

	@XmlElement(name = "auditEntry")
	protected List<AuditEntryType> auditEntry;

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String value) {
		this.objectName = value;
	}

	public EnumObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(EnumObjectType value) {
		this.objectType = value;
	}

	// Returns the live list, created empty on first call, so callers add entries to it instead of
	// setting it; marshalling writes one auditEntry element per item.
	public List<AuditEntryType> getAuditEntry() {
		if (auditEntry == null) {
			auditEntry = new ArrayList<AuditEntryType>();
		}
		return this.auditEntry;
	}
}
