/*
 * Keeps a process-wide record of which worker is running under each commonj work item, so running
 * work can be found and stopped. TaskStatusListener adds an entry when its work item is accepted
 * and removes it when the item completes or is rejected, and anyTaskRunningFor reports whether a
 * worker with a given handler class is among them. stopAllWorkers asks every registered worker to
 * stop: it marks the worker's task PAUSING in the database, sets the worker's stop flag, stops the
 * task's batch chain workers, and pauses between workers.
 */
package com.ibm.ecm.task.facade.impl;

import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.ResourcesLocator;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.commonj.work.BatchChainTaskStatusListener;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;
import com.ibm.ecm.task.utils.Utils;

import commonj.work.WorkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manager that holds the data for the executing work items, and that may
 * control their termination..
 * 
 * 
 */

public class TaskWorkItemManager {

    /**
     * Eager singleton; getTaskWorkItemManager always returns this one instance.
     */
    private static TaskWorkItemManager instance = new TaskWorkItemManager();

    /**
     * Keys are work items and values their workers. Single calls are synchronized, but iteration
     * must hold the map's lock or work on a copy, as printMap, anyTaskRunningFor and
     * stopAllWorkers do.
     */
    private Map<WorkItem, BaseTask> mapOfWorkItems = Collections
           .synchronizedMap(new HashMap<WorkItem, BaseTask>());

    private EntitiesMediator mediator;
    

    /**
     * Static method to get the class instance.
     * 
     * @return an instance of ${@link TaskWorkItemManager}.
     */
    public static TaskWorkItemManager getTaskWorkItemManager() {
        return instance;
    }

    /**
     * Constructor - nobody should use it.
     */
    private TaskWorkItemManager() {
    	// Fetched once when the singleton is built, so it is whatever ResourcesLocator returns at
    	// class initialisation.
    	mediator = ResourcesLocator.getEntitiesMediator();
    }

    /**
     * Adds a work item for a particular task into the map.
     * 
     * @param workItem
     *            a work item.
     * @param task
     *            an instance of the work class.
     */
    public void addWorkItem(WorkItem workItem, BaseTask task) {
    	TaskLogger.finer("TaskWorkItemManager", "addWorkItem", "Enter addWorkItem: workItem=" + workItem + ", task=" + task);
    	
    	try{
        // Adding the same work item again replaces its worker.
        mapOfWorkItems.put(workItem, task);
    	}
    	finally{

        	TaskLogger.finer("TaskWorkItemManager", "addWorkItem", "Exit addWorkItem");	
    	}
    }

    /**
     * Prints the contet of the map with work items.
     */
    public void printMap() {
    	TaskLogger.finer("TaskWorkItemManager", "printMap", "Enter printMap");
    	
    	try{
		Map<WorkItem, BaseTask> mapOfWorkItemsCopy = null;
		// Copies under the map's lock so logging walks a snapshot and cannot clash with concurrent
		// adds or removes.
		synchronized (mapOfWorkItems) {
			mapOfWorkItemsCopy = new HashMap<WorkItem, BaseTask>(mapOfWorkItems);
		}
		Iterator<Map.Entry<WorkItem, BaseTask>> it = mapOfWorkItemsCopy.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<WorkItem, BaseTask> pairs = it.next();

			TaskLogger.finer("TaskWorkItemManager", "", "" + pairs.getKey() + " = " + pairs.getValue());
		}
	} 
    	finally {

    		TaskLogger.finer("TaskWorkItemManager", "printMap", "Exit printMap");
		}
}
        
    
    public boolean anyTaskRunningFor(String className){
    	boolean found = false;
    	// The snapshot of workers is taken through the synchronized map. The match is exact and
    	// case-sensitive on the handler class name, and an empty map gives false.
    	final List<BaseTask> tasks = new ArrayList<BaseTask>(mapOfWorkItems.values());
    	
    	for (BaseTask task : tasks ) {
			if(task.getHandlerClassName().equals(className)){
				found = true;
				break;
			}
		}
    	
    	return found;
    }

    /**
     * Removes a work item.
     * 
     * @param workItem
     *            a work item.
     */
    public void removeWorkItem(WorkItem workItem) {
    	TaskLogger.finer("TaskWorkItemManager", "removeWorkItem", "Enter removeWorkItem: workItem=" + workItem);
    	
    	try{
        // An unknown work item is ignored.
        mapOfWorkItems.remove(workItem);
    	}
    	finally{
        	TaskLogger.finer("TaskWorkItemManager", "removeWorkItem", "Exit removeWorkItem");	
    	}
    }

    /**
     * Stops all currently executing workers and their batch chain workers.
     */
    public void stopAllWorkers() {
    	TaskLogger.finer("TaskWorkItemManager", "stopAllWorkers", "Enter stopAllWorkers");
    	
    	try{
			TaskLogger.fine("TaskWorkItemManager", "stopAllWorkers", "Stopping all base task workers...");			
			// Iterates a snapshot, so listeners removing finished items during the loop and its
			// pauses do not affect it.
			final List<BaseTask> tasks = new ArrayList<BaseTask>(mapOfWorkItems.values());

			for (BaseTask task : tasks ) {
				try {
					TaskLogger.fine("TaskWorkItemManager", "stopAllWorkers", ">>> Stopping a task " + task.getTask() + "...");
					// The persisted status becomes PAUSING before the stop flag is set, so when
					// the worker ends, TaskStatusListener.workCompleted reads PAUSING and records
					// PAUSED rather than completing or rescheduling the task. The Task is reloaded
					// by id and that copy is updated.
					Task taskcp = mediator.findTaskById(task.getTask().getId());
					taskcp.setStatus(Constants.TASK_STATUS_PAUSING);
					mediator.updateTask(taskcp);
					TaskLogger.fine("TaskWorkItemManager", "stopAllWorkers", "Updatedtask task (" + task.getTask().getId() + ")'s status to TASK_STATUS_PAUSING...");
				    task.setStopFlag(true);
				    
				    TaskLogger.fine("TaskWorkItemManager", "stopAllWorkers", "Stopping all active batch chain workers for task=> " + task.getTask().getId());
				      BatchChainTaskStatusListener.stopBatchChainWorkersForTask(task.getTask().getId());
				       
				    try {
					TaskLogger.fine("TaskWorkItemManager", "stopAllWorkers", "Waiting 2 secs...");
							// The wait is per worker, so stopping five workers takes about ten
							// seconds; an interrupt only logs and moves on to the next worker.
							Thread.sleep(2000L);
						} catch (InterruptedException ex) {
							
							TaskLogger.severe("TaskWorkItemManager", "stopAllWorkers", 
									"Unknown", ex);
						}
				} catch (Exception e) {
					// A failure for one worker is logged and the loop continues with the rest.
					TaskLogger.severe("TaskWorkItemManager", "stopAllWorkers", 
							"Unexpected", e);
					TaskLogger.fine("TaskWorkItemManager", "stopAllWorkers", "Ignored " + Utils.captureStackTrace(e));
				}
			}
    	}
        finally{        	
        	TaskLogger.finer("TaskWorkItemManager", "stopAllWorkers", "Exit stopAllWorkers");
        	
        	TaskLogger.info("TaskWorkItemManager", "stopAllWorkers", "Stoped all active base task workers");
        }
    }
	
}
