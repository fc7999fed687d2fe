package com.ibm.ecm.task.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * The Batches entity class is the JPA entity bean implementation class that
 * represents the data in the Batches database table.
 * <p> All ECM Task Manager data that is persisted to the database is defined as 
 * JPA entity bean implementation classes that contain persistence and other annotation 
 * data to identify them as JPA entity beans and manage their mapping to the database 
 * that they are persisted to.
 */

@EntityListeners(BatchesEntityListener.class)
@Entity
@Table
@NamedQueries({ 
	// All three queries are ordered by sequenceId, which is the execution order. In the "not with
	// status" query, a null status never matches "<>".
	@NamedQuery(name="getBatchesNotWithStatus", 
			query="SELECT b FROM Batches b WHERE b.taskID = :taskID AND  b.status <> :status ORDER BY b.sequenceId"),
	@NamedQuery(name="getBatchesByStatus", 
		query="SELECT b FROM Batches b WHERE b.taskID = :taskID AND  b.status = :status ORDER BY b.sequenceId"),
	@NamedQuery(name="getBatchesByTaskID", 
		query="SELECT b FROM Batches b WHERE b.taskID = :taskID ORDER BY b.sequenceId")
	})

public class Batches implements Serializable
{
	// If this value changes, instances serialized under the old value can no longer be
	// deserialized.
	private static final long serialVersionUID = 950998322721373108L;
	
	// The value for the entity table key column 
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator="Batches")
	@TableGenerator(name = "Batches", table = "TASK_SEQ_TABLE", pkColumnName = "id", valueColumnName = "SEQUENCE_VALUE", pkColumnValue="Batches", initialValue = 5000)
	private Long id;
	
	// The sequence in which the batches are to be executed
	@Column (name="SEQ_ID")
	private Long sequenceId;
	
	// The status of the batch
	private Long status;
	
	// Total number of tasks scheduled for processing
	@Column (name="TOTAL_CNT")
	private Long totalCount;
	
	// Total successful number of tasks processed
	@Column (name="SUCCESS_CNT")
	private Long successCount;
	
	// The date and time the batch execution started
	@Column (name="START_TIME")
	private Timestamp startTime;
	
	// The date and time the batch execution ended
	@Column (name="STOP_TIME")
	private Timestamp stopTime;
	
	// The serialized batch data
	@Lob
	@Column (name="BATCH_DATA")
	private byte[] batchData;
	
	// Associated task id
	@Column (name="TASK_ID")
	private Long taskID;
	
	// The user that created the batch
	@Column (name="CREATED_BY", length = 128)
	private String createdBy;
	
	// The provider assigns IDs on persist from the Batches row of TASK_SEQ_TABLE, starting at
	// 5000.
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public Long getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(Long sequenceID) {
		this.sequenceId = sequenceID;
	}

	public Long getStatus() {
		return status;
	}

	// If status is null when the batch is persisted or updated, BatchesEntityListener sets it to 0
	// and zeroes both counters.
	public void setStatus(Long status) {
		this.status = status;
	}

	public Long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Long totalCount) {
		this.totalCount = totalCount;
	}

	public Long getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(Long successCount) {
		this.successCount = successCount;
	}

	public Timestamp getStartTime() {
		return startTime;
	}
	
	public void setStartTime(Timestamp timestamp) {
		this.startTime = timestamp;
	}

	public Timestamp getStopTime() {
		return stopTime;
	}
	
	public void setStopTime(Timestamp timestamp) {
		this.stopTime = timestamp;
	}
	
	// This returns the stored array itself, so changes to it change the entity's state.
	public byte[] getBatchData() {
		return batchData;
	}

	public void setBatchData(byte[] batchData) {
		this.batchData = batchData;
	}
	
	public Long getTaskID() {
		return taskID;
	}

	public void setTaskID(Long taskID) {
		this.taskID = taskID;
	}
	
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	@Override
	public String toString() {
		return "Batches[ id: " + getId() + ", createdBy: " + createdBy + ", seq id: " + getSequenceId() + ", status: " +
				getStatus() + ", total: " +	getTotalCount() + ", success: " + getSuccessCount() + ", start time: " +
				getStartTime() + ", stop time: " + getStopTime() + ", task id: " + getTaskID() + "]";
	}
	
	/**
	 * This method initializes the entity bean from the specified entity bean.
	 * All attributes except the ID are copied.
	 * 
	 * @param batches Specifies the entity bean to be used to initialize this entity bean
	 */
	public void clone(Batches batches) {
		// Only the array reference is copied, so both entities share the same batch data bytes.
		// The ID is left unchanged.
		this.setBatchData(batches.getBatchData());
		this.setCreatedBy(batches.getCreatedBy());
		this.setSequenceId(batches.getSequenceId());
		this.setStartTime(batches.getStartTime());
		this.setStatus(batches.getStatus());
		this.setStopTime(batches.getStopTime());
		this.setSuccessCount(batches.getSuccessCount());
		this.setTaskID(batches.getTaskID());
		this.setTotalCount(batches.getTotalCount());
	}
}
