/*
 * Base for one step of a batch chain: subclasses implement processBatch and use the helpers here
 * to record task errors, save batch changes and poll for a pause. The volatile enable flag is
 * cleared from another thread through setEnableFlag, which makes shouldPause return true at the
 * processor's next check. The task and execution record are stored through setters into protected
 * fields for subclasses.
 */
package com.ibm.ecm.task.commonj.work;

import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskError;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;

import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Logger;

public abstract class BatchProcessor 
{
	/**
	 * Starts true; once it is false, shouldPause answers true without consulting the mediator.
	 */
	private volatile boolean enableFlag;
	
	private EntitiesMediator entitiesMediator;
	
	protected Task task;
	
	protected TaskExecutionRecord taskExecutionRecord;
	
	public BatchProcessor(EntitiesMediator entitiesMediator)
	{
		TaskLogger.fine("BatchProcessor", "Constructor", 
				"Construct BatchProcessor: entitiesMediator=" + entitiesMediator);
		
		this.entitiesMediator = entitiesMediator;
		enableFlag = true;
	}

	protected Logger getLogger()
	{
		return TaskLogger.get();
	}
	
	/**
	 * Builds a TaskError stamped with the current time and persists it; a persistence failure is
	 * logged and rethrown wrapped in RuntimeException, which propagates to the caller.
	 */
	protected void addError(Long taskID, Long errorCode, String errorMessage)
	{
		TaskLogger.fine("BatchProcessor", "addError", "Enter addError: taskID=" + taskID 
				+ ", errorCode=" + errorCode + ", errorMessage=" + errorMessage);
		try
		{
			TaskError taskError = entitiesMediator.getNewTaskError();
			taskError.setCreateTime(new Timestamp(System.currentTimeMillis()));
			taskError.setErrorCode(errorCode);
			taskError.setErrorMessage(errorMessage);
			taskError.setTaskID(taskID);
			try {
				entitiesMediator.createTaskError(taskError);
			} catch (Exception ex) {
				TaskLogger.severe("BatchProcessor", "addError", "Exception", ex);
				throw new RuntimeException(ex);
			} 
		} finally {
			TaskLogger.fine("BatchProcessor", "addError", "Exit addError");
		}		
	}
	
	public abstract void processBatch(Batches batch, Map<String, Object> cache);

	public void setEnableFlag(boolean enableFlag) 
	{
		TaskLogger.fine("BatchProcessor", "setEnableFlag", "Enter setEnableFlag: flag=" + enableFlag);
		try
		{
			this.enableFlag = enableFlag;
		} finally {
			TaskLogger.fine("BatchProcessor", "setEnableFlag", "Exit setEnableFlag");
		}
	}
	
	/**
	 * Returns true when disabled or when the stored task's status is 8. If the lookup fails while
	 * still enabled, the error is rethrown; if the flag was cleared meanwhile, the failure is
	 * treated as a pause instead.
	 */
	protected boolean shouldPause(Long taskID)
	{
		TaskLogger.finer("BatchProcessor", "shouldPause", "Enter shouldPause: taskID=" 
				+ taskID);
		
		boolean retval = false;
		try
		{
			if (!enableFlag) 
			{
				retval = true;
			}
			else
			{
				Task task = null;
				try
				{
					task = entitiesMediator.findTaskById(taskID);
				} catch (Exception ex) {
					TaskLogger.severe("BatchProcessor", "shouldPause", "Exception", ex);
					if (enableFlag)
						throw new RuntimeException(ex);
					// Set before the early return so the exit log in finally reports true.
					retval = true;
					return retval;
				}
				retval = (task.getStatus().longValue() == 8);
			}
			
			return retval;
		} finally {
			TaskLogger.finer("BatchProcessor", "shouldPause", "Exit shouldPause: result=" + retval);
		}
	}
	
	/**
	 * Saves the batch through the mediator; failures are logged and rethrown wrapped in
	 * RuntimeException.
	 */
	protected void updateBatches(Batches batch)
	{
		TaskLogger.finer("BatchProcessor", "updateBatches", "Enter updateBatches: batch=" 
				+ batch);
		
		try
		{	
			entitiesMediator.updateBatches(batch);
		} catch (Exception ex) {
			TaskLogger.severe("BatchProcessor", "updateBatches", "Exception", ex);
			throw new RuntimeException(ex);
		} finally {
			TaskLogger.finer("BatchProcessor", "updateBatches", "Exit updateBatches");
		}
	}
	
	public void setTaskExecutionRecord(TaskExecutionRecord execRecord)
	{
		this.taskExecutionRecord = execRecord;
	}
	
	public void setTask(Task task)
	{
		this.task = task;
	}
}
