package com.ibm.ecm.task.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Cacheable;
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
 * Callbacks in TaskEntityListener fill defaults before insert and before update. The listener
 * never defaults name or handler name, so the caller must set both before a new Task is persisted.
 */
@EntityListeners(TaskEntityListener.class)
@Entity
@Cacheable(false)
@Table
@NamedQueries({
        // getTasksByServerIDStatus declares eight status parameters, and all eight must be bound.
        // To match fewer values, repeat one; for example, bind 2 to status1 and 3 to status2
        // through status8. This query and getTasksByServerID sort by creator. getTasksWithStatus,
        // getTasksWithStatusAndCreator and getAllTasks have no ORDER BY, so their order is
        // unspecified.
        @NamedQuery(
                name = "getTasksByServerIDStatus",
                query = "SELECT t FROM Task t WHERE t.serverID = :serverID AND "
                        + " (t.status = :status1 OR "
                        + " t.status = :status2 OR "
                        + " t.status = :status3 OR "
                        + " t.status = :status4 OR " 
                        + " t.status = :status5 OR "
                        + " t.status = :status6 OR "
                        + " t.status = :status7 OR "
                        + " t.status = :status8)"
                        + " ORDER BY t.createdBy"), 
        @NamedQuery(
                name = "getTasksByServerID",
                query = "SELECT t FROM Task t WHERE t.serverID = :serverID ORDER BY t.createdBy"),
        @NamedQuery(
                name = "getTasksWithStatus",
                query = "SELECT t FROM Task t WHERE t.status = :status"), 
        @NamedQuery(
                name = "getTasksWithStatusAndCreator",
                query = "SELECT t FROM Task t WHERE t.status = :status AND t.createdBy = :createdBy"), 
        @NamedQuery(name = "getAllTasks", query = "SELECT t FROM Task t") })
/**
 * Persist tasks according to Java Persistence Model
 * 
 */
public class Task implements Serializable {

	// Changing this value makes Task instances serialized earlier fail to deserialize.
	private static final long serialVersionUID = 4894843441639569894L;

	// Keys come from the "Task" row of TASK_SEQ_TABLE. The other task entities share this table,
	// each with its own row. The counter starts at 5000. Renaming the row value would start a new
	// counter at 5000, which can hand out keys already in use.
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE, generator="Task")
	@TableGenerator(name="Task", table="TASK_SEQ_TABLE", pkColumnName="id", valueColumnName="SEQUENCE_VALUE", pkColumnValue="Task", initialValue=5000)
	private Long id;

	// Required. The database rejects an insert with a null name, and the listener does not default
	// it.
	@Column(length = 256, nullable = false)
	private String name;

	@Column(length = 1024)
	private String description;
	
	@Column(length = 256)
	private String parent;

	// Required like name, and likewise never defaulted by the listener.
	@Column(name = "HANDLER_NAME", length = 256, nullable = false)
	private String handlerName;
	
	// The listener sets this to 2 when a task is first saved, overriding any value the caller set.
	private Long status;

	@Column(name = "AUTO_RESUME")
	private Long autoResume;
	
	// Reset to 0 on first save, and so are both counts below, whatever the caller set.
	@Column(name = "LOCAL_STATE")
	private Long localState;

	@Column(name = "TASK_MODE")
	private Long taskMode;

	@Column(name = "REPEAT_PERIOD")
	private Long repeatPeriod;

	@Column(name = "END_TIME")
	private Timestamp endTime;

	@Column(name = "CREATED_BY", length = 128)
	private String createdBy;

	@Column(name = "TOTAL_CNT")
	private Long totalCount;

	@Column(name = "SUCCESS_CNT")
	private Long successCount;

	@Column(name = "START_TIME")
	private Timestamp startTime;

	@Column(name = "STOP_TIME")
	private Timestamp stopTime;

	@Column(name = "LOG_LEV", length = 8)
	private String loggingLevel;
	
	@Column(name = "SERVER_ID")
	private Long serverID;
	
	// Large object with a declared length of 1024 * 1024 = 1,048,576 characters. Task info below
	// uses the same limit.
	@Lob
	@Column(name = "NOTIFY_INFO", length = 1024 * 1024)
	private String notifyInfo;

	@Lob
	@Column(name = "TASK_INFO", length = 1024 * 1024)
	private String taskInfo;

	@Column(name = "TIMER_HANDLE", length = 512)
	private String timerHandle;
	
	/**
	 * Look up an existing Task request by its unique ID.
	 * 
	 * @return a unique ID of the Task
	 */
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id=id;		
	}
	/**
	 * Look up the name of the Task.
	 * 
	 * @return the Name of the Task
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Set the name of the Task.
	 * 
	 * @param name
	 *            of the Task
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Look up the description of the Task.
	 * 
	 * @return description of the Task
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Set the description of the Task.
	 * 
	 * @param description
	 *            of the Task
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Look up parent of the Task.
	 * 
	 * @return parent of the Task 
	 */
	public String getParent() {
		return this.parent;
	}

	/**
	 * Set parent of the Task.
	 * 
	 * @param parent 
	 *            of the task
	 */
	public void setParent(String parent) {
		this.parent = parent;
	}

	/**
	 * Look up handler class name of the Task.
	 * 
	 * @return name of the handler class
	 */
	public String getHandlerName() {
		return this.handlerName;
	}

	/**
	 * Set handler class name of the Task.
	 * 
	 * @param handlerName
	 *            of the handler class.
	 */
	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}

	/**
	 * Look up operation mode for the Task.
	 * 
	 * @return operation mode
	 */
	public Long getTaskMode() {
		return this.taskMode;
	}

	/**
	 * Set operation mode for the Task.
	 * 
	 * @param taskMode
	 *            Operation mode
	 */
	public void setTaskMode(Long taskMode) {
		this.taskMode = taskMode;
	}

	/**
	 * Look up Task status.
	 * 
	 * @return status
	 */
	public Long getStatus() {
		return this.status;
	}

	/**
	 * Set Task status.
	 * 
	 * @param status
	 *            - task status
	 */
	public void setStatus(Long status) {
		this.status = status;
	}

	/**
	 * Look up repeat period of the task (for repeatable tasks).
	 * 
	 * @return repeat period
	 */
	public Long getRepeatPeriod() {
		return this.repeatPeriod;
	}

	/**
	 * Set repeat period of the task.
	 * 
	 * @param repeatPeriod
	 *            repeat period of the task
	 */
	public void setRepeatPeriod(Long repeatPeriod) {
		this.repeatPeriod = repeatPeriod;
	}

	/**
	 * Look up a name of the user who created the task.
	 * 
	 * @return user's name that created the task.
	 */
	public String getCreatedBy() {
		return this.createdBy;
	}

	/**
	 * Set a name of the user who created the task.
	 * 
	 * @param createdBy
	 *            - user's name that created the task.
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Look up task end time.
	 * 
	 * @return task's end time if any.
	 */
	public Timestamp getEndTime() {
		return this.endTime;
	}

	/**
	 * Set Task end time.
	 * 
	 * @param endTime
	 */
	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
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
	 * Set Task start time (set when task is created)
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
	 * Set Task stop time
	 * 
	 * @param stopTime
	 */
	public void setStopTime(Timestamp stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * Look up Task-specific Information (specific for every task type)
	 * 
	 * @return Task Information if any
	 */
	public String getTaskInfo() {
		return this.taskInfo;
	}

	/**
	 * Set task-specific Information
	 * 
	 * @param taskInfo
	 */
	public void setTaskInfo(String taskInfo) {
		this.taskInfo = taskInfo;
	}

	/**
	 * Look up task local state.
	 * 
	 * @return task's local state
	 */
	public Long getLocalState() {
		return this.localState;
	}

	/**
	 * Set Task local state
	 *  
	 * @param localState for a task
	 */
	public void setLocalState(Long localState) {
		this.localState = localState;
	}

	/**
	 * Look up task's total count (total count of task's records)
	 * 
	 * @return total count of records processed by this particular task
	 */
	public Long getTotalCount() {
		return totalCount;
	}

	/**
	 * Set task total count 
	 * 
	 * @param totalCount total number of records 
	 */
	public void setTotalCount(Long totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * Look up task success count
	 * 
	 * @return number of successfully processed records
	 */
	public Long getSuccessCount() {
		return successCount;
	}
	
	/**
	 * Set number of successfully processed records by this task
	 *  
	 * @param successCount number of successfully processed records
	 */
	public void setSuccessCount(Long successCount) {
		this.successCount = successCount;
	}


	public String getLoggingLevel() {
		return loggingLevel;
	}
	
	public void setLoggingLevel(String loggingLevel) {
		this.loggingLevel = loggingLevel;
	}
	
	public String getNotifyInfo() {
		return notifyInfo;
	}
	
	public void setNotifyInfo(String notifyInfo) {
		this.notifyInfo = notifyInfo;		
	}

	/**
	 * Task's owner server ID
	 *    
	 * @return server ID
	 */
	public Long getServerID() {
		return serverID;
	}

	public void setServerID(Long serverID) {
		this.serverID = serverID;
	}

	/**
	 * Auto resume flag of the task
	 *  
	 * @return auto resume flag
	 */
	public Long getAutoResume() {
		return autoResume;
	}

	public void setAutoResume(Long autoResume) {
		this.autoResume = autoResume;
	}

	public String getTimerHandle() {
		return timerHandle;
	}

	public void setTimerHandle(String timerHandle) {
		this.timerHandle = timerHandle;
	}


	/**
	 * Clone task attributes from old one except the ID
	 * 
	 * @param oldTask
	 *            task to be cloned from
	 */
	public void clone(Task oldTask) {
		// Copies every field except id, so this object keeps its own key. The copy is shallow:
		// both tasks then share the same mutable Timestamp objects. A null oldTask throws
		// NullPointerException.
		setAutoResume(oldTask.getAutoResume());
		setCreatedBy(oldTask.getCreatedBy());
		setDescription(oldTask.getDescription());
		setEndTime(oldTask.getEndTime());
		setHandlerName(oldTask.getHandlerName());
		setLocalState(oldTask.getLocalState());
		setLoggingLevel(oldTask.getLoggingLevel());
		setName(oldTask.getName());
		setNotifyInfo(oldTask.getNotifyInfo());
		setParent(oldTask.getParent());
		setRepeatPeriod(oldTask.getRepeatPeriod());
		setServerID(oldTask.getServerID());
		setStartTime(oldTask.getStartTime());
		setStatus(oldTask.getStatus());
		setStopTime(oldTask.getStopTime());
		setSuccessCount(oldTask.getSuccessCount());
		setTaskInfo(oldTask.getTaskInfo());
		setTaskMode(oldTask.getTaskMode());
		setTimerHandle(oldTask.getTimerHandle());
		setTotalCount(oldTask.getTotalCount());
	}

	/**
	 * Look up readable representation of Task object.
	 * 
	 * @return Readable representation of Task [ id, name, descr(iption),
	 *         handler class, timer handle, server id, status, created by,
	 *         counts, start/stop time, auto resume, notify info, request body ]
	 */
	@Override
	public String toString() {
		// Includes the full notify info and task info text, each of which may hold up to 1,048,576
		// characters.
		return 
		"Task[ id: " + getId()+ "," +
		"\n\t name: " + getName()+", descr: " + getDescription() + 
		", handler class: " + getHandlerName() +
		"," +
		"\n\t timer handle=" + getTimerHandle() +
		"," +
		"\n\t server id: " + getServerID() +
		", status: " + getStatus() + 
		", created by: " + getCreatedBy() +
		", total count: " + getTotalCount() +
		", success count: " + getSuccessCount() + 
		", start time: " + getStartTime() + 
		", stop time: " + getStopTime() +
		", auto resume: " + getAutoResume()+
	", notify info:"+ getNotifyInfo() +		
		", request body: "+ getTaskInfo()		
		+ "]";
	}

}
