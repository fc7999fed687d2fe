package com.ibm.ecm.task.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * All three queries sort by start time. No listener fills defaults here, so start time, counts and
 * status stay null unless the caller sets them. Where rows with a null start time sort depends on
 * the database.
 */
@Entity
@Table(name = "TASK_EXREC")
@NamedQueries({
		@NamedQuery(name = "getTaskExecutionRecordsByTaskIDAndStatus", query = "SELECT t FROM TaskExecutionRecord t WHERE t.taskID = :taskID AND "
				+ " t.status = :status ORDER BY t.startTime"), 
		@NamedQuery(name = "getTaskExecutionRecordsByTaskID", query = "SELECT t FROM TaskExecutionRecord t WHERE t.taskID = :taskID ORDER BY t.startTime"), 
		@NamedQuery(name = "getAllTaskExecutionRecords", query = "SELECT t FROM TaskExecutionRecord t ORDER BY t.startTime") })
/**
 * Persist a Task execution record to the DB.
 * 
 */
public class TaskExecutionRecord implements Serializable {

	private static final long serialVersionUID = -1610046885871495177L;

	// Uses the "TASK_EXREC" row of the shared sequence table, starting at 5000. This counter is
	// independent of the Task counter, so a record id says nothing about its task; taskID holds
	// that link.
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "TASK_EXREC")
	@TableGenerator(name = "TASK_EXREC", table = "TASK_SEQ_TABLE", pkColumnName = "id", valueColumnName = "SEQUENCE_VALUE", pkColumnValue = "TASK_EXREC", initialValue = 5000)
	private Long id;

	// Plain key value, not a mapped relationship; JPA does not remove these records when their
	// Task is removed.
	@Column(name = "TASK_ID")
	private Long taskID;

	private Long status;

	@Column(name = "TOTAL_CNT")
	private Long totalCount;

	@Column(name = "SUCCESS_CNT")
	private Long successCount;

	@Column(name = "START_TIME")
	private Timestamp startTime;

	@Column(name = "STOP_TIME")
	private Timestamp stopTime;

	@Column(name = "SERVER_ID")
	private Long serverID;
	
	// Large object with a declared length of 1024 * 1024 = 1,048,576 characters.
	@Lob
	@Column(name = "EXEC_INFO", length = 1024 * 1024)	
	private String taskExecutionInfo;

	/**
	 * Look up an existing Task execution record by its unique ID.
	 * 
	 * @return a unique ID of the Task execution rec
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getTaskID() {
		return this.taskID;
	}

	public void setTaskID(Long taskID) {
		this.taskID = taskID;
	}

	/**
	 * Look up Task execution status
	 * 
	 * @return status
	 */
	public Long getStatus() {
		return this.status;
	}

	/**
	 * Set task execution status
	 * 
	 * @param status
	 */
	public void setStatus(Long status) {
		this.status = status;
	}

	public Long getTotalCount() {
		return totalCount;
	}

	/**
	 * Set task total count (total count of records processed for this task)
	 * 
	 * @param totalCount
	 */
	public void setTotalCount(Long totalCount) {
		this.totalCount = totalCount;
	}

	public Long getSuccessCount() {
		return successCount;
	}

	/**
	 * Set task count of successfully processed records for this task execution
	 * 
	 * @param successCount
	 */
	public void setSuccessCount(Long successCount) {
		this.successCount = successCount;
	}

	/**
	 * Look up task start time.
	 * 
	 * @return task's start time if any.
	 */
	public Timestamp getStartTime() {
		return this.startTime;
	}

	/**
	 * Set Task start time (start time of a particular task execution)
	 * 
	 * @param startTime
	 */
	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	/**
	 * Look up task stop time.
	 * 
	 * @return task's stop time if any.
	 */
	public Timestamp getStopTime() {
		return this.stopTime;
	}

	/**
	 * Set task stop time ( stop time of a particular task execution)
	 * 
	 * @param stopTime
	 */
	public void setStopTime(Timestamp stopTime) {
		this.stopTime = stopTime;
	}

	public Long getServerID() {
		return serverID;
	}

	public void setServerID(Long serverID) {
		this.serverID = serverID;
	}

	public String getTaskExecutionInfo() {
		return this.taskExecutionInfo;
	}

	/**
	 * Set task execution information
	 * 
	 * @param taskExecutionInfo
	 */
	public void setTaskExecutionInfo(String taskExecutionInfo) {
		this.taskExecutionInfo = taskExecutionInfo;
	}

	/**
	 * Look up readable representation of TaskExecutionRecord object.
	 * 
	 * @return Readable representation of TaskExecutionRecord [...]
	 */
	@Override
	public String toString() {
		// Includes the full execution info text, which can hold up to 1,048,576 characters.
		return "TaskExecutionRecord[ id: " + getId() + ", status: " + getStatus() + ", task ID: " + getTaskID()
				+ ", server id:" + getServerID() + ", total count: " + getTotalCount() + ", success count: "
				+ getSuccessCount() + ", start time: " + getStartTime() + ", stop time: " + getStopTime()
				+ ", taskExecutionInfo:" + getTaskExecutionInfo() + "]";
	}

	/**
	 * Clone task execution record attributes from old one
	 * 
	 * @param record
	 *            task execution record to be cloned
	 */
	public void clone(TaskExecutionRecord record) {
		// Copies every field except id; the start and stop Timestamps are shared with the source
		// record, not duplicated.
		setServerID(record.getServerID());
		setStartTime(record.getStartTime());
		setStatus(record.getStatus());
		setStopTime(record.getStopTime());
		setSuccessCount(record.getSuccessCount());
		setTaskExecutionInfo(record.getTaskExecutionInfo());
		setTaskID(record.getTaskID());
		setTotalCount(record.getTotalCount());
	}
}
