/*
 * Tracks running batch-chain work so that it can be stopped. Each listener is bound to one
 * BatchChainTask; when the commonj work manager accepts the work item, the listener records item
 * to task in a static map shared by all listeners, and removes the entry when the work completes
 * or is rejected. The static stop methods walk a snapshot of that map and call setStop on every
 * task, or on those whose task ID matches, sleeping one second after each stop.
 */
package com.ibm.ecm.task.commonj.work;

import com.ibm.ecm.task.TaskLogger;

import commonj.work.WorkEvent;
import commonj.work.WorkItem;
import commonj.work.WorkListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BatchChainTaskStatusListener 
	implements WorkListener
{

	/**
	 * Shared by every listener instance and by the static stop methods; wrapped in synchronizedMap
	 * because work-manager callbacks and stop calls can come from different threads.
	 */
	private static Map<WorkItem, BatchChainTask> mapOfWorkItems;

	static
	{
		mapOfWorkItems = Collections.synchronizedMap(new HashMap<WorkItem, BatchChainTask>());	
	}
	
	/**
	 * The task this listener was registered for; it becomes the map value when the work is
	 * accepted.
	 */
	private BatchChainTask batchTask;

	public BatchChainTaskStatusListener(BatchChainTask batchTask) 
	{
		TaskLogger.fine("BatchChainTaskStatusListener", "Construcor", "Construct BatchChainTaskStatusListener: batchTask=" 
				+ batchTask);
		
		this.batchTask = batchTask;
	}

	/**
	 * Only accepted work is registered, so work that has not yet been accepted is invisible to the
	 * stop methods.
	 */
	@Override
	public void workAccepted(WorkEvent event) 
	{
		TaskLogger.fine("BatchChainTaskStatusListener", "workAccepted", "Enter workAccepted: event=" 
				+ event);
		
		try
		{
			mapOfWorkItems.put(event.getWorkItem(), batchTask);
			TaskLogger.fine("BatchChainTaskStatusListener", "workAccepted", "Added a batch chain task work item for " + batchTask);
		} finally {
			TaskLogger.fine("BatchChainTaskStatusListener", "workAccepted", "Exit workAccepted");
		}
	}

	@Override
	public void workCompleted(WorkEvent event) 
	{
		TaskLogger.fine("BatchChainTaskStatusListener", "workCompleted", 
				"Enter workCompleted: event=" + event);
		
		try
		{
			// Removed on completion; rejected work is removed in workRejected.
			mapOfWorkItems.remove(event.getWorkItem());
			TaskLogger.fine("BatchChainTaskStatusListener", "workCompleted", "Removed a batch chain task work item for " + batchTask);
		} finally {
			TaskLogger.fine("BatchChainTaskStatusListener", "workCompleted", 
					"Exit workCompleted");
		}
	}

	@Override
	public void workRejected(WorkEvent event) 
	{
		TaskLogger.fine("BatchChainTaskStatusListener", "workRejected", "Enter workRejected: event=" + event);
		try
		{
			mapOfWorkItems.remove(event.getWorkItem());
			TaskLogger.fine("BatchChainTaskStatusListener", "workRejected", "batchTask= " + batchTask + " rejected");
		} finally {
			TaskLogger.fine("BatchChainTaskStatusListener", "workRejected", "Exit workRejected");
		}
	}

	/**
	 * Logs only and leaves the map unchanged.
	 */
	@Override
	public void workStarted(WorkEvent event) 
	{
		TaskLogger.fine("BatchChainTaskStatusListener", "workStarted", "Enter workStarted: event=" + event);
		try
		{
			TaskLogger.fine("BatchChainTaskStatusListener", "workStarted", "batchTask= " + batchTask + " started");
		} finally {
			TaskLogger.fine("BatchChainTaskStatusListener", "workStarted", "Exit workStarted");
		}
	}
	
	/**
	 * Stops every tracked task. An exception from one setStop is logged and the loop continues, so
	 * the remaining tasks are still stopped.
	 */
	public static void stopAllBatchChainWorkers()
	{
		TaskLogger.fine("BatchChainTaskStatusListener", "stopAllBatchChainWorkers", 
				"Enter stopAllBatchChainWorkers");
		
		try
		{
			TaskLogger.info("BatchChainTaskStatusListener", "stopAllBatchChainWorkers", 
					"Stopping all batch chain task workers...");
			
			// Copied before looping so that workCompleted or workRejected removing entries during
			// the one-second sleeps does not disturb iteration.
			Collection<BatchChainTask> batchChainTasks = new ArrayList<BatchChainTask>(mapOfWorkItems.values());
			
			for (BatchChainTask batchChainTask: batchChainTasks)
			{
				try
				{
					TaskLogger.info("BatchChainTaskStatusListener", "stopAllBatchChainWorkers", 
							"Set STOP on batchchain task " + batchChainTask + "...");
					
					// setStop only sets flags; the running task notices them at its next
					// shouldPause check rather than being interrupted.
					batchChainTask.setStop();
					try 
					{
						// Waits one second after each stop, so stopping N tasks takes at least N
						// seconds. An interrupt is kept on the thread for the caller.
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				} catch (Exception ex) {
					TaskLogger.severe("BatchChainTaskStatusListener", "stopAllBatchChainWorkers", "Exception", ex);
				}
			}
		} finally {
			TaskLogger.fine("BatchChainTaskStatusListener", "stopAllBatchChainWorkers", 
					"Exit stopAllBatchChainWorkers");
		}
	}
	
	/**
	 * Stops only the tracked tasks whose getTaskID equals taskID; Objects.equals lets a null
	 * taskID match tasks whose ID is also null.
	 */
	public static void stopBatchChainWorkersForTask(Long taskID)
	{
		TaskLogger.fine("BatchChainTaskStatusListener", "stopBatchChainWorkersForTask", 
				"Enter stopBatchChainWorkersForTask: taskID=" + taskID);
		try
		{
			TaskLogger.fine("BatchChainTaskStatusListener", "stopBatchChainWorkersForTask", 
					"Stopping all batch chain task workers...");
			
			// Iterates a snapshot of the values, so listeners can keep changing the map.
			Collection<BatchChainTask> batchChainTasks = new ArrayList<BatchChainTask>(mapOfWorkItems.values());

			for (BatchChainTask batchChainTask: batchChainTasks)
			{
				try
				{
					// For example, with tasks for IDs 5, 7 and 5 tracked and taskID 5, two tasks
					// are stopped and the call waits about two seconds.
					if (Objects.equals(batchChainTask.getTaskID(), taskID))
					{
						TaskLogger.fine("BatchChainTaskStatusListener", "stopBatchChainWorkersForTask", 
								"Set STOP on batchchain task " + batchChainTask + "...");
						batchChainTask.setStop();
						try 
						{
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
						}
						// Keeps looking, so every worker with the same task ID is stopped.
					}
				} catch (Exception ex) {
					// An exception from getTaskID or setStop on one task is logged so the other
					// tasks are still checked.
					TaskLogger.severe("BatchChainTaskStatusListener", "stopBatchChainWorkersForTask", "Exception", ex);
				}
			}
		} finally {
			TaskLogger.fine("BatchChainTaskStatusListener", "stopBatchChainWorkersForTask", 
					"Exit stopBatchChainWorkersForTask");
		}
	}
}
