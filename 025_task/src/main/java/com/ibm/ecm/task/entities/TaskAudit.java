/*
 * Maps one audit event about a task to a database row, linked to its task only through the plain
 * taskID value. The named queries select events by task, originator, action, type or date, most of
 * them sorted by eventDate. Nothing in this class fills any field, so callers set eventDate and
 * the rest before persisting. clone copies every field but id, so a copied instance becomes a new
 * row when persisted.
 */
package com.ibm.ecm.task.entities;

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

@Entity
@Table
@NamedQueries({
	// BETWEEN includes both ends, and getAuditsBefore (<) and getAuditsAfter (>=) split at the
	// same date, so each dated record falls in exactly one of them. getAuditsByActionBetween has
	// no ORDER BY, so its rows come back in no defined order.
	@NamedQuery(name = "getAuditsByTask", query = "SELECT a FROM TaskAudit a WHERE a.taskID = :taskID ORDER BY a.eventDate"),
    @NamedQuery(name = "getAuditsBefore", query = "SELECT a FROM TaskAudit a WHERE a.eventDate < :eventDate ORDER BY a.eventDate"),
    @NamedQuery(name = "getAuditsByActionBetween", query = "SELECT a FROM TaskAudit a WHERE a.eventAction = :eventAction AND " + " a.eventDate BETWEEN :startDate AND :endDate"),
	@NamedQuery(name = "getAuditsByOriginatorBetween", query = "SELECT a FROM TaskAudit a WHERE a.originator = :originator AND " + " a.eventDate BETWEEN :startDate AND :endDate ORDER BY a.eventDate"),
	@NamedQuery(name = "getAuditsByTypeBetween", query = "SELECT a FROM TaskAudit a WHERE a.eventType = :eventType AND " + " a.eventDate BETWEEN :startDate AND :endDate ORDER BY a.eventDate"),
    @NamedQuery(name = "getAuditByOriginator", query = "SELECT a FROM TaskAudit a WHERE a.originator = :originator ORDER BY a.eventDate"),
    @NamedQuery(name = "getAuditsByAction", query = "SELECT a FROM TaskAudit a WHERE a.eventAction = :eventAction ORDER BY a.eventDate"),
    @NamedQuery(name = "getAuditsByType", query = "SELECT a FROM TaskAudit a WHERE a.eventType = :eventType ORDER BY a.eventDate"),
    @NamedQuery(name = "getAuditsAfter", query = "SELECT a FROM TaskAudit a WHERE a.eventDate >= :eventDate ORDER BY a.eventDate"),
    @NamedQuery(name = "getAuditsBetween", query = "SELECT a FROM TaskAudit a WHERE a.eventDate BETWEEN :startDate AND :endDate ORDER BY a.eventDate"),
	@NamedQuery(name = "getAudits", query = "SELECT a FROM TaskAudit a ORDER BY a.eventDate")
    })
/**
 * Persist task audit according to Java Persistence Model
 * 
 */
public class TaskAudit {
	
	
	// Ids come from the row keyed "TaskAudit" in TASK_SEQ_TABLE, which the other task entities
	// share under their own keys, and start at 5000.
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE, generator="TaskAudit")
	@TableGenerator(name="TaskAudit", table="TASK_SEQ_TABLE", pkColumnName="id", valueColumnName="SEQUENCE_VALUE", pkColumnValue="TaskAudit", initialValue=5000)
	private Long id;

	// A row with a null eventDate matches none of the date-range queries, because SQL comparisons
	// with null are never true.
	@Column(name = "EVT_TS")
	private Timestamp eventDate;

	@Column(name = "EVT_ACTION", length = 128)
	private String eventAction;

	@Column(name = "EVT_TYPE", length = 128)
	private String eventType;
	
	@Column(length = 380)
	private String originator;
	
	// Held as free text, unlike the Long status codes on Task and TaskExecutionRecord.
	@Column(length = 128)
	private String status;
	
	// A plain Long column, not a JPA relationship, so removing a Task does not cascade to its
	// audit rows.
	@Column(name = "TASK_ID")
	private Long taskID;

	// Stored as a LOB with a length of 1024 * 1024 = 1,048,576 characters.
	@Lob
	@Column(name = "EVT_INFO", length = 1024 * 1024)
	private String eventInfo;
	
	
	public Long getId() {
		return this.id;
	} 

	public void setId(Long id) {
		this.id=id;
	} 

	/**
	 * Look up audit event date
	 * 
	 * @return event date
	 */
	public Timestamp getEventDate() {
		return this.eventDate;
	}

	/**
	 * Set audit event date
	 * 
	 * @param eventDate
	 *            audit event date.
	 */
	public void setEventDate(Timestamp eventDate) {
		this.eventDate = eventDate;
	} 

	/**
	 * Look up audit event action.
	 * 
	 * @return audit event action
	 */
	public String getEventAction() {
		return this.eventAction;
	}

	/**
	 * Set audit event action.
	 * 
	 * @param eventAction
	 *            audit event action
	 */
	public void setEventAction(String eventAction) {
		this.eventAction = eventAction;
	}

	/**
	 * Look up audit event type.
	 * 
	 * @return event type
	 */
	public String getEventType() {
		return this.eventType;
	}

	/**
	 * Set audit event type.
	 * 
	 * @param eventType
	 *            - audit event type
	 */
	public void setEventType(String eventType) {
		this.eventType = eventType;
	} 

	public String getOriginator() {
		return this.originator;
    }

	public void setOriginator(String originator) {
		this.originator=originator;
    } 

	public String getStatus() {
		return this.status;
    }

	public void setStatus(String status) {
		this.status=status;
    } 

	public String getEventInfo() {
		return this.eventInfo;
    }

	public void setEventInfo(String eventInfo) {
		this.eventInfo=eventInfo;
    } 

	public Long getTaskID() {
		return this.taskID;
    }

	public void setTaskID(Long taskID) {
		this.taskID=taskID;
    } 

    /**
     * Look up readable representation of TaskAudit object.
     * 
     * @return Readable representation of TaskAudit [ id, task ID, type, action, 
     *                  originator, event date, info ]
     */
    @Override
    public String toString() {

	// The status field is not included in this text.
	return 
	"TaskAudit[ id: " + getId() + 
	", task ID: " + getTaskID() + 
	", type: " + getEventType() + 
	", action: " + getEventAction() + 
	", originator=" + getOriginator() + 
	", event date: " + getEventDate() + 
	", info: " + getEventInfo() +
	"]";
    }

	/**
	 * Clone task audit from old one 
	 * 
	 * @param audit
	 *            task audit to be cloned
	 */
	public void clone(TaskAudit audit) {
		// id is left as it is, so a new instance filled this way gets its own generated id when
		// persisted.
		setEventAction(audit.getEventAction());
		setEventDate(audit.getEventDate());
		setEventInfo(audit.getEventInfo());
		setEventType(audit.getEventType());
		setOriginator(audit.getOriginator());
		setStatus(audit.getStatus());
		setTaskID(audit.getTaskID());
	} 
}
