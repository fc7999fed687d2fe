/*
 * Persistent JPA entity for one row of TASK_QUEUE: a pending run of a task, identified by task id
 * and due at an execution time. TaskQueueListener resets status to 0 before each insert, and the
 * first named query selects only status-0 rows due at or before a given time, earliest first, so
 * newly stored entries are exactly what that query picks up. The version field gives the provider
 * optimistic locking on updates.
 */
package com.ibm.ecm.task.entities;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Version;

@EntityListeners(com.ibm.ecm.task.entities.TaskQueueListener.class)
@Entity
@Table(name="TASK_QUEUE")
@NamedQueries({
    // Example: with :execTime at 12:00, status-0 rows due at 11:30 and at 12:00 come back in that
    // order, while a row due at 12:01 or with any other status is left out.
    @NamedQuery(name = "getTaskQueueEntriesLessThan",
    			query="SELECT t FROM TaskQueue t WHERE t.execTime <= :execTime AND  t.status = 0" +
    					" ORDER BY t.execTime"),

    @NamedQuery(name = "getTaskQueueEntriesForTask",
			query="SELECT t FROM TaskQueue t WHERE t.taskID = :taskID"),
		
    @NamedQuery(name = "getAllTaskQueueEntries",
			query="SELECT t FROM TaskQueue t")})
			        

public class TaskQueue {

    // Ids come from the TASK_SEQ_TABLE row whose id column holds TASK_QUEUE, with the generator
    // starting from the initialValue of 5000.
    @Id @GeneratedValue(strategy=GenerationType.TABLE, generator="TASK_QUEUE")
    @TableGenerator(name="TASK_QUEUE", table="TASK_SEQ_TABLE",
    		pkColumnName="id",
    		valueColumnName="SEQUENCE_VALUE",
    		pkColumnValue="TASK_QUEUE",
    		initialValue=5000)
    private Long id;

    @Column(name="TASK_ID", nullable = false)
    private Long taskID;

    private Long status;

    // Checked and incremented by the provider on each update, so an update made with a stale
    // version fails with an optimistic lock error.
    @Version 
    private Long version;

    @Column(name="CREATED_BY", length = 128)
    private String createdBy;
    
  
    @Column(name="EXEC_TIME")
    private Timestamp execTime;


	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}


	public Long getTaskID() {
		return taskID;
	}


	public void setTaskID(Long taskID) {
		this.taskID = taskID;
	}


	public Long getStatus() {
		return status;
	}


	public void setStatus(Long status) {
		this.status = status;
	}


	public Long getVersion() {
		return version;
	}


	public void setVersion(Long version) {
		this.version = version;
	}


	public Timestamp getExecTime() {
		return execTime;
	}


	public void setExecTime(Timestamp execTime) {
		this.execTime = execTime;
	}


	public String getCreatedBy() {
		return createdBy;
	}


	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	

    @Override
    public String toString() {
        return "TaskQueue[ id: " + getId() + ", task id: "+ getTaskID() + ", exec time: " + getExecTime();
    }
	
    /**
     * Copies all fields except id and version from the given entry.
     */
	public void clone(TaskQueue taskQueueEntry) {
		this.setCreatedBy(taskQueueEntry.getCreatedBy());
		this.setExecTime(taskQueueEntry.getExecTime());
		this.setStatus(taskQueueEntry.getStatus());
		this.setTaskID(taskQueueEntry.getTaskID());
	}
}
