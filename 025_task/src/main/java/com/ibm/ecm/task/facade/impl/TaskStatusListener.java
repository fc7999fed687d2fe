/*
 * Tracks one commonj work item running a Task through its worker, and keeps the Task row, an
 * optional execution record, the shared TaskWorkItemManager and e-mail notifications in step with
 * the work manager's callbacks. The constructor creates the execution record for interval and
 * calendar tasks. workAccepted registers the worker, workStarted marks task and record STARTED,
 * and workCompleted reloads the task so that a PAUSING request made elsewhere is seen before it
 * settles the final status. workCompleted and workRejected both unregister the work item. Each
 * callback asks the worker for message text and sends mail only when it gets some.
 */
package com.ibm.ecm.task.facade.impl;

import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.ResourcesLocator;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;
import com.ibm.ecm.task.utils.MailSender;

import commonj.work.WorkEvent;
import commonj.work.WorkListener;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class defines behavior that has to occur when a work item changes state.
 * 
 */
public class TaskStatusListener implements WorkListener {

	/**
	 * Obtained once from ResourcesLocator; every task and record read or write in this listener
	 * goes through it.
	 */
	private EntitiesMediator entitiesMediator;
	/**
	 * Replaced by a freshly loaded copy each time getStatus runs, so later setTaskStatus calls
	 * update that copy.
	 */
	private Task task;
	/**
	 * An instance of the work class.
	 */
	private BaseTask worker;
	
	/**
	 * Created only for interval and calendar tasks; for other modes it stays null and
	 * setTaskExecutionStatus then does nothing.
	 */
	private TaskExecutionRecord execRecord;
	/**
	 * Constructor.
	 * 
	 * @param task
	 *            an instance of the Task.
	 * @param worker
	 *            an instance of the work class .
	 */
	public TaskStatusListener(Task task, BaseTask worker) {
		TaskLogger.fine("TaskStatusListener", "Constructor", "TaskStatusListener: task=" + task + ", worker=" + worker);
		
		this.task = task;
		this.entitiesMediator = ResourcesLocator.getEntitiesMediator();
		this.worker = worker;
		
        // The record starts with zero counts, INIT status and no start or stop time;
        // setTaskExecutionStatus stamps the times on STARTED and COMPLETED. It is passed to the
        // mediator for creation before the worker receives it.
        if(shouldUseExecutionRecords(task)){       	
        	execRecord = entitiesMediator.getNewTaskExecutionRecord();
        	execRecord.setTotalCount(new Long(0));
        	execRecord.setSuccessCount(new Long(0));
        	execRecord.setTaskID(task.getId());
        	execRecord.setServerID(task.getServerID());
        	execRecord.setStatus(Constants.TASK_STATUS_INIT);
        	entitiesMediator.createTaskExecutionRecord(execRecord);
        	worker.setTaskExecutionRecord(execRecord);
        }
	}

	/**
	 * True only for interval and calendar modes; each listener built for such a task adds one
	 * execution record.
	 */
	private boolean shouldUseExecutionRecords(Task task) {
		return task.getTaskMode() == Constants.TASK_INTERVAL_ACTION || task.getTaskMode() == Constants.TASK_CALENDAR_ACTION; 
	}

	private final void addWorkItemForTask(WorkEvent event) {
		TaskLogger.fine("TaskStatusListener", "addWorkItemForTask", 
				"Enter addWorkItemForTask: event=" + event);
		
		try{
		TaskWorkItemManager mgr = TaskWorkItemManager.getTaskWorkItemManager();
		// Registers the worker in the shared TaskWorkItemManager so anyTaskRunningFor and
		// stopAllWorkers can see it until removeWorkItemForTask runs.
		mgr.addWorkItem(event.getWorkItem(), worker);
		}
		finally{
			TaskLogger.fine("TaskStatusListener", "addWorkItemForTask", "Exit addWorkItemForTask");
		}

	}

	private final Long getStatus() {
		TaskLogger.fine("TaskStatusListener", "getStatus", "Enter getStatus");
		
		
		try{
		try {
			// Reloads the task because its status can change while the work runs, for example to
			// PAUSING by stopAllWorkers; a lookup failure is logged and rethrown unchecked.
			task = entitiesMediator.findTaskById(task.getId());
		} catch (Exception e) {
			TaskLogger.severe("TaskStatusListener", "getStatus", "findTaskById", e);
			throw new RuntimeException(e);
		}
		

		return task.getStatus();
		}
		finally{
			TaskLogger.fine("TaskStatusListener", "getStatus", "Exit getStatus");
		}
	}

	private void removeWorkItemForTask(WorkEvent event) {
		TaskLogger.fine("TaskStatusListener", "removeWorkItemForTask",
				"Enter removeWorkItemForTask: event=" + event);
		try{
		TaskWorkItemManager mgr = TaskWorkItemManager.getTaskWorkItemManager();
		mgr.removeWorkItem(event.getWorkItem());
		}
		finally{
			
			TaskLogger.fine("TaskStatusListener", "removeWorkItemForTask", "Exit removeWorkItemForTask");
		}

	}

	/**
	 * Saves the whole in-memory task, so fields set on it just before, such as the stop time, go
	 * into the same update; failures are logged and rethrown unchecked.
	 */
	private final void setTaskStatus(long status) {

		TaskLogger.fine("TaskStatusListener", "setTaskStatus", "Enter setTaskStatus: status=" + status);
	try{

		try {

			task.setStatus(status);
			entitiesMediator.updateTask(task);

		} catch (Exception e) {

			TaskLogger.severe("TaskStatusListener", "setTaskStatus", "setTaskStatus", e);
			throw new RuntimeException(e);
		} 

	}
	finally{
		TaskLogger.fine("TaskStatusListener", "setTaskStatus", "Exit setTaskStatus");
	}
	}
	
	private final void setTaskExecutionStatus(long status) {

		TaskLogger.fine("TaskStatusListener", "setTaskExecutionStatus", "Enter setTaskStatus: status=" + status);
	try{

		try {
			
            // Skipped for non-recurring tasks or when no record exists. STARTED stamps the start
            // time and COMPLETED the stop time, while PAUSED or FAILED change only the status.
            if(shouldUseExecutionRecords(task)){
            	if(execRecord != null){
            		if(status == Constants.TASK_STATUS_STARTED){
                        execRecord.setStartTime(new Timestamp(System.currentTimeMillis()));
            		}
            		
            		if(status == Constants.TASK_STATUS_COMPLETED){
                        execRecord.setStopTime(new Timestamp(System.currentTimeMillis()));
            		}

                	execRecord.setStatus(status);
                	entitiesMediator.updateTaskExecutionRecord(execRecord);
	        	}
            }

		} catch (Exception e) {

			TaskLogger.severe("TaskStatusListener", "setTaskExecutionStatus", "setTaskStatus", e);
			throw new RuntimeException(e);
		} 

	}
	finally{
		TaskLogger.fine("TaskStatusListener", "setTaskExecutionStatus", "Exit setTaskStatus");
	}
	}
	
	
	@Override
	public void workAccepted(WorkEvent event) {
		TaskLogger.fine("TaskStatusListener", "workAccepted", "Enter workAccepted: event=" + event);		
		try{
		addWorkItemForTask(event);
		TaskLogger.fine("TaskStatusListener", "workAccepted", "New work item for task "
				+ task.getId() + " accepted");
		}finally{
			// Sent even when registration throws, because it sits in the finally block; no message
			// from the worker means no mail.
			String message = worker.getEmailNotificationContent(Constants.TASK_STATUS_INIT);
			if(message != null)
				sendNotification(message, Constants.TASK_STATUS_INIT);
			TaskLogger.fine("TaskStatusListener", "workAccepted", "Exit workAccepted");
		}

	}

	@Override
	public void workCompleted(WorkEvent event) {
		TaskLogger.fine("TaskStatusListener", "workCompleted", "Enter workCompleted: event=" + event);
		
		try{
         Long stat = getStatus();
         TaskLogger.fine("TaskStatusListener", "workCompleted", "Work item for task "
                 + task.getId() + " workCompleted() entered status= " + stat );
         
        // PAUSING means a stop was requested during the run, so task and record both end as PAUSED
        // and the task is neither completed nor rescheduled.
        if (stat == Constants.TASK_STATUS_PAUSING) {
        	TaskLogger.info("TaskStatusListener", "workCompleted", "Work item for task "
	                + task.getId() + " setting status as Constants.TASK_STATUS_PAUSED...");
        	setTaskStatus(Constants.TASK_STATUS_PAUSED);
        	setTaskExecutionStatus(Constants.TASK_STATUS_PAUSED);
        	TaskLogger.info("TaskStatusListener", "workCompleted", "Work item for task "
	                + task.getId() + " setting status as Constants.TASK_STATUS_PAUSED done.");
        } else {
        	
        	TaskLogger.fine("TaskStatusListener", "workCompleted", "Work item for task "
	                + task.getId() + " none pausing state status="+ task.getStatus());
        	// Only a run still marked STARTED gets a final task status here; any other status
        	// found in the database is copied to the record unchanged in the else branch.
        	if (stat == Constants.TASK_STATUS_STARTED) {
        		if(task.getTaskMode() != Constants.TASK_INTERVAL_ACTION	&&
        		   task.getTaskMode() != Constants.TASK_CALENDAR_ACTION){
        			
            		// One-shot modes finish after this single run; the stop time is set first so
            		// setTaskStatus saves it together with COMPLETED.
            		task.setStopTime(new Timestamp(System.currentTimeMillis()));
            		setTaskStatus(Constants.TASK_STATUS_COMPLETED);
        		}else{
        			
        			TaskLogger.fine("TaskStatusListener", "workCompleted", "Task.getEndTime() is " + task.getEndTime());
        			
        			String handle=task.getTimerHandle();
        			// The timer handle is marked as done once the task is complete.
        			if( handle.equals("done")){
            			task.setStopTime(new Timestamp(System.currentTimeMillis()));
                		setTaskStatus(Constants.TASK_STATUS_COMPLETED);
                		TaskLogger.info("TaskStatusListener", "workCompleted", "workCompleted::: setting as completed!");

        			} else {
        				
        				// if the task has a specified end time, then see if we should set status as scheduled or completed
            			// if the task has no end time it just reschedules itself indefinitely
	            		if(task.getEndTime() != null ){
	            			// An iterating task is only completed once its overall period has ended.
	            			if(task.getTaskMode() == Constants.TASK_INTERVAL_ACTION
	            					&& task.getEndTime().getTime() < System.currentTimeMillis()){
	            				// Reached when an interval task's end time has passed, for example
	            				// end 10:00 and run finished at 10:05; finishing at 09:55 gives
	            				// SCHEDULED instead. A calendar task with an end time never gets
	            				// here and stays SCHEDULED.
	            				task.setStopTime(new Timestamp(System.currentTimeMillis()));
	            				setTaskStatus(Constants.TASK_STATUS_COMPLETED);
	                			TaskLogger.info("TaskStatusListener", "workCompleted",
	            						"Setting task status as Constants.TASK_STATUS_COMPLETED");
	            			} else {
	            				setTaskStatus(Constants.TASK_STATUS_SCHEDULED);
	            				TaskLogger.info("TaskStatusListener", "workCompleted",
	            						"Setting task status as Constants.TASK_STATUS_SCHEDULED");
	            			}
	            		}else{
	            			setTaskStatus(Constants.TASK_STATUS_SCHEDULED);
	            			TaskLogger.info("TaskStatusListener", "workCompleted", "This means that the task goes on forever. Setting task status as Constants.TASK_STATUS_SCHEDULED");
	            		}
        			}
        		}
        		// the run has finished normally, so the execution record is completed
        		setTaskExecutionStatus(Constants.TASK_STATUS_COMPLETED);
        		TaskLogger.info("TaskStatusListener", "workCompleted", 
						"Setting task ExecutionStatus as Constants.TASK_STATUS_COMPLETED");

        	}else{
        		// The status was neither PAUSING nor STARTED, so the task row is left as found and
        		// only the record takes that status.
        		setTaskExecutionStatus(stat);
				TaskLogger.info("TaskStatusListener", "workCompleted",
						"Setting task ExecutionStatus as " + stat);

        	}
           }
        } finally {

    	// Uses the status after any update above; if getStatus threw, the field still holds the
    	// earlier instance. Both branches remove the work item from the manager, and any status
    	// other than FAILED, including PAUSED or SCHEDULED, sends the COMPLETED notification.
    	if (task.getStatus() == Constants.TASK_STATUS_FAILED) {
			String message = worker.getEmailNotificationContent(Constants.TASK_STATUS_FAILED);
			if(message != null)
				sendNotification(message, Constants.TASK_STATUS_FAILED);
			    
				removeWorkItemForTask(event);
				TaskLogger.info("TaskStatusListener", "workCompleted",
						"Exit workCompleted after notifying failure!");
		} else {

		String message = worker.getEmailNotificationContent(Constants.TASK_STATUS_COMPLETED);
		if(message != null)
			sendNotification(message, Constants.TASK_STATUS_COMPLETED);
		TaskLogger.info("TaskStatusListener", "workCompleted", "Work item for task "
				+ task.getId() + " completed, status=" + task.getStatus());

		
		removeWorkItemForTask(event);
		TaskLogger.info("TaskStatusListener", "workCompleted", "Exit workCompleted after notifying completed!");
		}
        }

	}

	@Override
	public void workRejected(WorkEvent event) {
		TaskLogger.fine("TaskStatusListener", "workRejected", "Enter workRejected: event=" + event);
		try{
		// Status of the execution record also needs to be set.
		setTaskExecutionStatus(Constants.TASK_STATUS_FAILED);		
		// Skipped if the record update above throws; the finally block still sends the FAILED
		// notification and removes the work item.
		setTaskStatus(Constants.TASK_STATUS_FAILED);
        TaskLogger.fine("TaskStatusListener", "workRejected", "New work item for task "
                + task.getId() + " rejected");
		}
		finally{
			String message = worker.getEmailNotificationContent(Constants.TASK_STATUS_FAILED);
			if(message != null)
				sendNotification(message, Constants.TASK_STATUS_FAILED);
			removeWorkItemForTask(event);
			TaskLogger.fine("TaskStatusListener", "workRejected", "Exit workRejected");
		}
	}

	@Override
	public void workStarted(WorkEvent event) {
		TaskLogger.fine("TaskStatusListener", "workStarted", "Enter workStarted: event=" + event);
		
		try{
		// The task row goes to STARTED before the record, whose update also stamps its start time;
		// the STARTED mail is attempted only if both updates succeed.
		setTaskStatus(Constants.TASK_STATUS_STARTED);
		setTaskExecutionStatus(Constants.TASK_STATUS_STARTED);
		TaskLogger.info("TaskStatusListener", "workStarted", "New work item for task " + task.getId()
				+ " started");
		String message = worker.getEmailNotificationContent(
				Constants.TASK_STATUS_STARTED);
		if(message != null)
			sendNotification(message, Constants.TASK_STATUS_STARTED);
		}
		finally{
			TaskLogger.fine("TaskStatusListener", "workStarted", "Exit workStarted");
		}
	}


	/**
	 * Splits on commas with StringTokenizer, which drops empty pieces and keeps spaces: "a,,b"
	 * gives [a, b] and "a, b" gives [a, " b"]. The only caller passes a non-null value.
	 */
	private final List<String> getRecipients(String notifyInfo) {
		TaskLogger.fine("TaskStatusListener", "getRecipients", "Enter getRecipients: notifyInfo=" + notifyInfo);
		List<String> recipients = new ArrayList<String>();
		 try{
		StringTokenizer stk = new StringTokenizer(notifyInfo, ",");
		while (stk.hasMoreTokens()) {
			recipients.add(stk.nextToken());
		}
		
		return recipients;
	}
		finally{
			
 		 TaskLogger.fine("TaskStatusListener", "getRecipients", "Exit getRecipients: recipients=" + recipients);
		 }
	}

	/**
	 * Mail goes out only when the task has notifyInfo and the worker gives a subject for this
	 * status. Any Throwable, including mail errors, is logged and swallowed, so a notification
	 * never breaks a lifecycle callback.
	 */
	private final void sendNotification(String message, long status) {
		TaskLogger.fine("TaskStatusListener", "sendNotification", "Enter sendNotification: message=" + message);
try{		
String subject;

		
			subject = worker.getEmailSubject(status);
		

		if (task.getNotifyInfo() != null && subject != null) {
			MailSender.sendMail(getRecipients(task.getNotifyInfo()),
					subject, message);
		}
	} catch (Throwable tr) {
		TaskLogger.severe("TaskStatusListener", "sendNotification", 
				"sendNotification", tr);
	}
		finally{

			TaskLogger.fine("TaskStatusListener", "sendNotification", "Exit getRecipients");	
		}
	}
}
