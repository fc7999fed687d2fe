/*
 * JPA static metamodel for TaskExecutionRecord: the persistence provider fills each static
 * attribute when the persistence unit starts, and Criteria queries use them to name the record's
 * persistent fields with checked value types. Each field stays null until then.
 */
package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaskExecutionRecord.class)
public class TaskExecutionRecord_ {

	public static volatile SingularAttribute<TaskExecutionRecord, Long> id;
	public static volatile SingularAttribute<TaskExecutionRecord, Timestamp> startTime;
	public static volatile SingularAttribute<TaskExecutionRecord, Timestamp> stopTime;
	public static volatile SingularAttribute<TaskExecutionRecord, Long> successCount;
	public static volatile SingularAttribute<TaskExecutionRecord, Long> totalCount;
	public static volatile SingularAttribute<TaskExecutionRecord, Long> status;
	public static volatile SingularAttribute<TaskExecutionRecord, String> taskExecutionInfo;
	public static volatile SingularAttribute<TaskExecutionRecord, Long> taskID;
	public static volatile SingularAttribute<TaskExecutionRecord, Long> serverID;

}
