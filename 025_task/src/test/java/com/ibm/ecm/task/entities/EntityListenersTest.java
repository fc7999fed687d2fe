/*
 * Calls the JPA callback methods of the task, batch and queue entity listeners directly and checks
 * which defaults they fill in and which values they keep. It also checks that each entity class
 * names exactly its own listener in @EntityListeners.
 */
package com.ibm.ecm.task.entities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;

import javax.persistence.EntityListeners;

import org.junit.Test;

public class EntityListenersTest {

	private static void assertListener(Class<?> entity, Class<?> listener) {
		// Fails with a NullPointerException rather than an assertion error when the entity lacks
		// @EntityListeners; the annotation's array must hold that one listener and nothing else.
		assertArrayEquals(new Class<?>[] { listener }, entity.getAnnotation(EntityListeners.class).value());
	}

	@Test
	public void aNewTaskIsSavedInItsStartState() {
		Task task = new Task();
		// The preset status 64 must be overwritten, because pre-persist forces status 2 whatever
		// the caller set.
		task.setStatus(64L);
		new TaskEntityListener().onPrePersist(task);
		assertEquals(Long.valueOf(2), task.getStatus());
		assertEquals("INFO", task.getLoggingLevel());
		assertEquals(Long.valueOf(0), task.getLocalState());
		assertEquals(Long.valueOf(0), task.getTotalCount());
		assertEquals(Long.valueOf(0), task.getAutoResume());
		assertNotNull(task.getStartTime());
		assertListener(Task.class, TaskEntityListener.class);
	}

	@Test
	public void aStartedTaskIsLeftAsItIsOnUpdate() {
		Task task = new Task();
		Timestamp started = new Timestamp(1000);
		task.setStartTime(started);
		task.setStatus(16L);
		task.setTotalCount(7L);
		// Pre-update must leave a task that already has a start time, a status and a count exactly
		// as it is.
		new TaskEntityListener().onPreUpdate(task);
		assertEquals(Long.valueOf(16), task.getStatus());
		assertEquals(Long.valueOf(7), task.getTotalCount());
		assertEquals(started, task.getStartTime());
	}

	@Test
	public void batchesWithoutStatusAndNewQueueEntriesStartAtZero() {
		Batches fresh = new Batches(), done = new Batches();
		done.setStatus(3L);
		// The batch without a status gets status 0 and success count 0, while the batch with
		// status 3 keeps it and gets no total count, so the defaults are applied only when the
		// status is missing.
		new BatchesEntityListener().preUpdate(fresh);
		new BatchesEntityListener().preUpdate(done);
		assertEquals(Long.valueOf(0), fresh.getStatus());
		assertEquals(Long.valueOf(0), fresh.getSuccessCount());
		assertEquals(Long.valueOf(3), done.getStatus());
		assertNull(done.getTotalCount());
		assertListener(Batches.class, BatchesEntityListener.class);

		TaskQueue entry = new TaskQueue();
		entry.setStatus(5L);
		// Pre-persist sets status 0 even over a status that was already set.
		new TaskQueueListener().prePersist(entry);
		assertEquals(Long.valueOf(0), entry.getStatus());
		assertListener(TaskQueue.class, TaskQueueListener.class);
	}
}
