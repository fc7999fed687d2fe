// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a container of task and taskGroup child elements, written in that order. JAXB sets the
 * fields directly, and callers change the content only through the live lists the getters return.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TasksType", propOrder = {"task", "taskGroup"})
public class TasksType {

	@XmlElement(name = "task")
	protected List<TaskType> task;

	@XmlElement(name = "taskGroup")
	protected List<TaskGroupType> taskGroup;

	// Creates the list lazily, so callers never get null and can add to it at once.
	public List<TaskType> getTask() {
		if (task == null) {
			task = new ArrayList<TaskType>();
		}
		return this.task;
	}

	public List<TaskGroupType> getTaskGroup() {
		if (taskGroup == null) {
			taskGroup = new ArrayList<TaskGroupType>();
		}
		return this.taskGroup;
	}
}
