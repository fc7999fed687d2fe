// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The process application (and snapshot) of a solution whose tasks run as BPM processes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OneBPMIntegrationInfoType", propOrder = {"processApplicationName", "processApplicationAcronym", "snapshotAcronym", "snapshotId"})
public class OneBPMIntegrationInfoType {

	// Every value in this class is a plain string, stored as read; an absent element leaves null.
	@XmlElement(name = "processApplicationName")
	protected String processApplicationName;

	@XmlElement(name = "processApplicationAcronym")
	protected String processApplicationAcronym;

	// In the XML the two snapshot elements come after the two process application elements, as
	// propOrder fixes.
	@XmlElement(name = "snapshotAcronym")
	protected String snapshotAcronym;

	// Nothing here checks that snapshotId matches snapshotAcronym or the process application.
	@XmlElement(name = "snapshotId")
	protected String snapshotId;

	// Returns null when the element was absent; no default is substituted.
	public String getProcessApplicationName() {
		return processApplicationName;
	}

	public void setProcessApplicationName(String value) {
		this.processApplicationName = value;
	}

	public String getProcessApplicationAcronym() {
		return processApplicationAcronym;
	}

	public void setProcessApplicationAcronym(String value) {
		this.processApplicationAcronym = value;
	}

	public String getSnapshotAcronym() {
		return snapshotAcronym;
	}

	public void setSnapshotAcronym(String value) {
		this.snapshotAcronym = value;
	}

	// Returns null when absent, as do the other getters of this class.
	public String getSnapshotId() {
		return snapshotId;
	}

	// Null leaves snapshotId out when marshalling.
	public void setSnapshotId(String value) {
		this.snapshotId = value;
	}
}
