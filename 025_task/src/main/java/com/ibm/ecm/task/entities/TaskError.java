package com.ibm.ecm.task.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * createTime stays null unless the caller sets it, and such rows never match
 * getTaskErrorByTaskIDTime, whose BETWEEN includes both times. getTaskErrorsContains passes the
 * pattern unchanged to LIKE, so a substring search needs wildcards added, as in "%timeout%". None
 * of these queries sets an order.
 */
@Entity
@Table(name = "TASK_ERROR")
@NamedQueries({ @NamedQuery(name = "getTaskErrorByTaskID", query = "SELECT t FROM TaskError t WHERE t.taskID = :taskID"),
		@NamedQuery(name = "getTaskErrorByTaskIDTime", query = "SELECT t FROM TaskError t WHERE (t.createTime BETWEEN :startTime AND :endTime) AND "
				+ " t.taskID = :taskID"), 
	@NamedQuery(name = "getTaskErrorsContains", query = "SELECT t FROM TaskError t WHERE t.errorMessage LIKE :errorMessage"), 
	@NamedQuery(name = "getTaskErrorsByCode", query = "SELECT t FROM TaskError t WHERE t.errorCode = :errorCode") })
/**
 * 
 * Persist a Task error to the DB.
 * 
 */
public class TaskError implements Serializable {

	private static final long serialVersionUID = 889346954305782187L;

	// Uses the "TASK_ERROR" row of the shared TASK_SEQ_TABLE, with its own counter starting at
	// 5000.
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "TASK_ERROR")
	@TableGenerator(name = "TASK_ERROR", table = "TASK_SEQ_TABLE", pkColumnName = "id", valueColumnName = "SEQUENCE_VALUE", pkColumnValue = "TASK_ERROR", initialValue = 5000)
	private Long id;

	@Column(name = "ERROR_CODE")
	private Long errorCode;

	@Column(length = 1024, name = "ERROR_MSG")
	private String errorMessage;

	// Plain key value, not a mapped relationship; JPA does not remove these errors when their Task
	// is removed.
	@Column(name = "TASK_ID")
	private Long taskID;

	@Column(name = "CREATE_TIME")
	private Timestamp createTime;

	/**
	 * Look up an existing Task error by its unique ID.
	 * 
	 * @return a unique ID of the Task error
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Look up the task error code
	 * 
	 * @return the error code of the Task
	 */
	public Long getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Set the error code of the Task.
	 * 
	 * @param errorCode
	 *            of the Task
	 */
	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Long getTaskID() {
		return this.taskID;
	}

	public void setTaskID(Long taskID) {
		this.taskID = taskID;
	}

	/**
	 * Look up task error creation time.
	 * 
	 * @return error creation time.
	 */
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	/**
	 * Set task error creation time.
	 * 
	 * @param createTime
	 *            of the Task error
	 */
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	/**
	 * Look up readable representation of TaskError object.
	 * 
	 * @return Readable representation of TaskError [ id, code, message, parent task id, create time ]
	 */
	@Override
	public String toString() {

		return 
		"TaskError[ id: " + getId() + 
			", error code: " + getErrorCode() + 
			", error message: " + getErrorMessage() +
			", parent task id: " + getTaskID() +
			", createTime=" + getCreateTime()
			+ "]";
	}

	/**
	 * Clone task error attributes from old one 
	 * 
	 * @param error
	 *            task error to be cloned
	 */
	public void clone(TaskError error) {
		// Copies every field except id; the createTime Timestamp object is shared with the source.
		setCreateTime(error.getCreateTime());
		setErrorCode(error.getErrorCode());
		setErrorMessage(error.getErrorMessage());
		setTaskID(error.getTaskID());
	}

}
