// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A task group: a numeric id and an exclusive or inclusive mode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskGroupType", propOrder = {"id", "groupMode"})
public class TaskGroupType {

	// BigInteger, the same type as TaskType.groupId, so tasks can be matched to a group with
	// equals(); the value is unbounded, so no overflow occurs when reading.
	@XmlElement(name = "id")
	protected BigInteger id;

	// Null when absent; no default mode is chosen here.
	@XmlElement(name = "groupMode")
	protected EnumTaskGroupMode groupMode;

	// Compare ids with equals(), not ==, since these are objects.
	public BigInteger getId() {
		return id;
	}

	public void setId(BigInteger value) {
		this.id = value;
	}

	public EnumTaskGroupMode getGroupMode() {
		return groupMode;
	}

	// Null leaves groupMode out when marshalling.
	public void setGroupMode(EnumTaskGroupMode value) {
		this.groupMode = value;
	}
}
