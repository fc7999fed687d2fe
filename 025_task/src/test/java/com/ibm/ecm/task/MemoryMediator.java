/*
 * Replaces EntitiesMediator's persistence with in-memory collections for tests: tasks keyed by id
 * and a list of recorded errors. install puts one shared instance into ResourcesLocator by
 * reflection, so code that gets its mediator from the locator reaches this one, and empties it so
 * each test starts fresh. Tests create tasks with task and then read tasks and errors back to
 * check what the code under test did. Batches and execution records are accepted and dropped.
 */
package com.ibm.ecm.task;

import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskError;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps tasks and errors in memory in place of the Task Manager database; the mediator's own rules
 * (addError, shouldPauseTask) still run on top of it.
 */
public class MemoryMediator extends EntitiesMediator {

	/**
	 * Created on the first install and reused by every later one.
	 */
	private static MemoryMediator instance;

	/**
	 * Thread-safe collections, since batches may run on pool threads while the test reads them.
	 */
	public final Map<Long, Task> tasks = new ConcurrentHashMap<Long, Task>();
	public final List<TaskError> errors = new CopyOnWriteArrayList<TaskError>();

	/** Puts the shared instance in ResourcesLocator (emptied) and sends task logs to target/. */
	public static synchronized MemoryMediator install() throws Exception {
		// Task logs without their own folder go to target.
		ContextParams.getShardInstance().setLogfileDirectory(new File("target"));
		if (instance == null)
			instance = new MemoryMediator();
		// Must run before the clears so the locator never holds a different mediator while this
		// one is emptied.
		setLocated("entitiesMediator", instance);
		instance.tasks.clear();
		instance.errors.clear();
		return instance;
	}

	/**
	 * Writes a private static field of ResourcesLocator by its name; a wrong name throws
	 * NoSuchFieldException, and null clears the field.
	 */
	public static void setLocated(String field, Object value) throws Exception {
		Field f = ResourcesLocator.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Names the task "T" plus its id, e.g. id 1 gives "T1", and stores it at once; status may be
	 * null.
	 */
	public Task task(long id, Long status, long mode) {
		Task task = new Task();
		task.setId(id);
		task.setName("T" + id);
		task.setStatus(status);
		task.setTaskMode(mode);
		tasks.put(id, task);
		return task;
	}

	/**
	 * Returns the stored object itself, so changes made to it show even without updateTask.
	 */
	@Override
	public Task findTaskById(Long id) {
		return tasks.get(id);
	}

	@Override
	public void updateTask(Task task) {
		tasks.put(task.getId(), task);
	}

	/**
	 * Batches are not stored; tests check their status on the objects they created.
	 */
	@Override
	public void updateBatches(Batches batches) {
	}

	@Override
	public void createTaskError(TaskError taskError) {
		errors.add(taskError);
	}

	@Override
	public void createTaskExecutionRecord(TaskExecutionRecord record) {
	}

	@Override
	public void updateTaskExecutionRecord(TaskExecutionRecord record) {
	}
}
