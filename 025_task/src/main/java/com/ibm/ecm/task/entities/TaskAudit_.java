/*
 * Static JPA metamodel for TaskAudit: the persistence provider fills these attribute handles at
 * startup, and Criteria queries use them to refer to the entity's fields by type instead of by
 * name strings.
 */
package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaskAudit.class)
public class TaskAudit_ {

	/**
	 * Each handle is null until the provider has set it.
	 */
	public static volatile SingularAttribute<TaskAudit, String> eventAction;
	public static volatile SingularAttribute<TaskAudit, Timestamp> eventDate;
	public static volatile SingularAttribute<TaskAudit, String> eventInfo;
	public static volatile SingularAttribute<TaskAudit, String> eventType;
	public static volatile SingularAttribute<TaskAudit, Long> id;

	public static volatile SingularAttribute<TaskAudit, String> originator;
	public static volatile SingularAttribute<TaskAudit, String> status;
	public static volatile SingularAttribute<TaskAudit, Long> taskID;
    
}
