/*
 * Static JPA metamodel for TaskError, whose attribute handles the provider sets at startup so that
 * Criteria queries can name its fields by type.
 */
package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaskError.class)
public class TaskError_ {

	/**
	 * Both timestamp range queries on TaskError filter on this field.
	 */
	public static volatile SingularAttribute<TaskError, Timestamp> createTime;
	public static volatile SingularAttribute<TaskError, Long> errorCode;
	public static volatile SingularAttribute<TaskError, String> errorMessage;
	public static volatile SingularAttribute<TaskError, Long> id;
	public static volatile SingularAttribute<TaskError, Long> taskID;
    
}
