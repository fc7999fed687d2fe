/*
 * JPA static metamodel for TaskQueue; the persistence provider fills these attributes at startup
 * so Criteria queries can name the entry's fields, including the version column, with checked
 * types.
 */
package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TaskQueue.class)
public class TaskQueue_ {

    public static volatile SingularAttribute<TaskQueue, Long> id;
    public static volatile SingularAttribute<TaskQueue, Long> taskID;
    public static volatile SingularAttribute<TaskQueue, Long> status;
    public static volatile SingularAttribute<TaskQueue, Long> version;
    public static volatile SingularAttribute<TaskQueue, String> createdBy;
    public static volatile SingularAttribute<TaskQueue, Timestamp> execTime;

}
