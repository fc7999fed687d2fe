package com.ibm.ecm.task.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Version;

/**
 * The ApplicationLock entity class is the JPA entity bean implementation class that
 * represents the data in the APP_LOCK database table. All ECM Task Manager data 
 * that is persisted to the database is defined as JPA entity bean implementation classes 
 * that contain persistence and other annotation data to identify them as JPA entity beans 
 * and manage their mapping to the database that they are persisted to.
 */
@Entity
@Table(name="APP_LOCK")
@NamedQueries({ 
	// Callers refer to these queries by name, so renaming one breaks them.
	@NamedQuery(name="getAllApplicationLocks", query="SELECT a FROM ApplicationLock a"),
	@NamedQuery(name="getApplicationLocksForCategory", query="SELECT a FROM ApplicationLock a WHERE a.category = :category"),
	@NamedQuery(name="getApplicationLockForCategoryAndObjectID", query="SELECT a FROM ApplicationLock a WHERE a.category = :category AND  a.objectID = :objectID")
	})
public class ApplicationLock 
{
	// The value for the entity table key column 
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator="APP_LOCK")
	@TableGenerator(name = "APP_LOCK", table = "TASK_SEQ_TABLE", pkColumnName = "id", valueColumnName = "SEQUENCE_VALUE", pkColumnValue="APP_LOCK", initialValue = 5000)
	private Long id;
	
	// The category of the object being associated with the lock
	@Column(nullable = false, length = 30)
	private String category;
	
	// The object ID of the object being associated with the lock
	private Long objectID;
	
	// The status of the lock
	@Column(name="LOCK_STATUS")
	private Long lockStatus;

	// The version number assigned to the lock entity (optimistic locking)
	@Version
	private Long version;
	
	// The provider assigns IDs on persist from the APP_LOCK row of TASK_SEQ_TABLE, starting at
	// 5000. The ID is null until then.
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getCategory() {
		return category;
	}

	// The column is declared non-null with a length of 30.
	public void setCategory(String category) {
		this.category = category;
	}

	public Long getObjectID() {
		return objectID;
	}

	public void setObjectID(Long objectID) {
		this.objectID = objectID;
	}

	public Long getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(Long lockStatus) {
		this.lockStatus = lockStatus;
	}
	
	public Long getVersion() {
		return version;
	}
	
	// The provider increments this value on each update and rejects an update whose version no
	// longer matches the stored row. Changing it by hand affects that check.
	public void setVersion(Long version) {
		this.version = version;
	}
	
	@Override
	public String toString() {
		return "Server[ id: " + getId() + ", category: " + getCategory()+ ", object ID: " + getObjectID() + ", lock status: " +
				getLockStatus() + ", version: " + getVersion() + "]";
	}
	
	/**
	 * This method initializes the entity bean from the specified entity bean.
	 * All attributes except the ID are copied.
	 * 
	 * @param appLock Specifies the entity bean to be used to initialize this entity bean
	 */
	public void clone(ApplicationLock appLock) {
		// The version is copied too, so the copy's optimistic-lock check uses the source's
		// version. The ID is left as it was, and a null argument throws NullPointerException.
		this.setCategory(appLock.getCategory());
		this.setLockStatus(appLock.getLockStatus());
		this.setObjectID(appLock.getObjectID());
		this.setVersion(appLock.getVersion());
	}
}
