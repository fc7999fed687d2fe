/*
 * JPA static metamodel for the Task entity, covering its scheduling times, mode, status and state
 * fields, notification and handler settings and run counts. Criteria queries use these attributes
 * to name Task fields with checked value types instead of strings.
 */
package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Task.class)
public class Task_ {

	/**
	 * Like every attribute here, this stays null until the persistence provider initialises the
	 * metamodel, so a Criteria query built before then would receive null rather than an
	 * attribute.
	 */
	public static volatile SingularAttribute<Task, Long> id;
	public static volatile SingularAttribute<Task, String> name;
	public static volatile SingularAttribute<Task, String> description;
	public static volatile SingularAttribute<Task, Long> taskMode;
	public static volatile SingularAttribute<Task, String> timerHandle;
	public static volatile SingularAttribute<Task, String> parent;
	public static volatile SingularAttribute<Task, Timestamp> startTime;
	public static volatile SingularAttribute<Task, Timestamp> endTime;
	public static volatile SingularAttribute<Task, Timestamp> stopTime;
	public static volatile SingularAttribute<Task, Long> repeatPeriod;
	public static volatile SingularAttribute<Task, Long> status;
	public static volatile SingularAttribute<Task, Long> localState;
	public static volatile SingularAttribute<Task, Long> serverID;
	public static volatile SingularAttribute<Task, String> handlerName;
	public static volatile SingularAttribute<Task, String> notifyInfo;
	public static volatile SingularAttribute<Task, String> taskInfo;
	public static volatile SingularAttribute<Task, String> createdBy;
	public static volatile SingularAttribute<Task, String> loggingLevel;
	public static volatile SingularAttribute<Task, Long> autoResume;
	public static volatile SingularAttribute<Task, Long> successCount;
	public static volatile SingularAttribute<Task, Long> totalCount;
	

}
