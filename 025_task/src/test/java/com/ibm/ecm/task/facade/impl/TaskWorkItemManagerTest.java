/*
 * Drives TaskStatusListener through the commonj work events (accepted, started, completed or
 * rejected) for tasks held in a MemoryMediator. After each run it checks the status the task is
 * left with and whether TaskWorkItemManager still reports a running worker for the task's handler
 * name. Worker is a BaseTask whose body does nothing, so only the bookkeeping done by the listener
 * and the manager is exercised. The manager is a shared singleton, and each test ends by checking
 * that no worker remains for its handler.
 */
package com.ibm.ecm.task.facade.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.task.MemoryMediator;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Task;

import commonj.work.WorkEvent;
import commonj.work.WorkItem;

import java.io.IOException;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;

public class TaskWorkItemManagerTest {

	private MemoryMediator db;
	private TaskWorkItemManager manager;

	static class Worker extends BaseTask {
		Worker(Task task) throws IOException {
			super(task, null);
		}

		/**
		 * Empty on purpose for the tests: they see only the status changes made by the listener
		 * and the manager.
		 */
		public void performTask() {
		}
	}

	@Before
	public void setUp() throws Exception {
		db = MemoryMediator.install();
		// the manager keeps the mediator it finds when first used
		manager = TaskWorkItemManager.getTaskWorkItemManager();
	}

	private static WorkEvent event() {
		final WorkItem item = new WorkItem() { };
		// Creates a new work item on each call so the events of different runs are distinct; the
		// lambda serves as the WorkEvent that returns that item.
		return () -> item;
	}

	private Task task(long id, long mode, String handler) {
		// The handler name set here is what anyTaskRunningFor is queried with later; each task
		// also gets its own timer handle built from its id.
		Task task = db.task(id, 2L, mode);
		task.setHandlerName(handler);
		task.setTimerHandle("timer-" + id);
		return task;
	}

	@Test
	public void stopAllWorkersPausesTheRunningTasks() throws Exception {
		Task task = task(1, 0, "com.example.Handler");
		Worker worker = new Worker(task);
		TaskStatusListener listener = new TaskStatusListener(task, worker);
		WorkEvent event = event();
		listener.workAccepted(event);
		listener.workStarted(event);
		// Once workStarted has run, the manager must count this task as running for its handler.
		assertTrue(manager.anyTaskRunningFor("com.example.Handler"));

		// Stopping sets status 8 and the worker's stop flag, but the task reaches status 64 only
		// after the work completes.
		manager.stopAllWorkers();
		assertEquals(Long.valueOf(8), db.tasks.get(1L).getStatus());
		assertTrue(worker.isStopFlag());

		listener.workCompleted(event);
		assertEquals(Long.valueOf(64), db.tasks.get(1L).getStatus());
		assertFalse(manager.anyTaskRunningFor("com.example.Handler"));
	}

	@Test
	public void aFinishedRunCompletesAOneOffTaskAndReschedulesARecurringOne() throws Exception {
		// The three tasks differ only in the third helper argument and, for task 3, an end time
		// one second in the past; the expected end statuses are 32, 256 and 32.
		Task oneOff = task(1, 0, "h"), recurring = task(2, 4, "h"), iteratingPastItsEnd = task(3, 1, "h");
		iteratingPastItsEnd.setEndTime(new Timestamp(System.currentTimeMillis() - 1000));
		for (Task task : new Task[] { oneOff, recurring, iteratingPastItsEnd }) {
			TaskStatusListener listener = new TaskStatusListener(task, new Worker(task));
			WorkEvent event = event();
			listener.workAccepted(event);
			listener.workStarted(event);
			listener.workCompleted(event);
		}
		assertEquals(Long.valueOf(32), db.tasks.get(1L).getStatus());
		assertNotNull(db.tasks.get(1L).getStopTime());
		assertEquals(Long.valueOf(256), db.tasks.get(2L).getStatus());
		assertEquals(Long.valueOf(32), db.tasks.get(3L).getStatus());
		assertFalse(manager.anyTaskRunningFor("h"));
	}

	@Test
	public void aRejectedWorkItemFailsTheTask() throws Exception {
		Task task = task(1, 4, "rejected.Handler");
		TaskStatusListener listener = new TaskStatusListener(task, new Worker(task));
		WorkEvent event = event();
		listener.workAccepted(event);
		// Rejection follows acceptance with no start in between; the task must end at status 128
		// and no longer count as running.
		listener.workRejected(event);
		assertEquals(Long.valueOf(128), db.tasks.get(1L).getStatus());
		assertFalse(manager.anyTaskRunningFor("rejected.Handler"));
	}
}
