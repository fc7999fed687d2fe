/*
 * Runs BatchChainTask against a freshly installed MemoryMediator with two Recorder processors. It
 * then checks the status each batch ends in, the errors the mediator stores and the order in which
 * batches pass through the processors. Recorder writes its running log both into the cache the
 * chain hands it and into the static last field, so one string shows the processing order and that
 * a single cache is shared across batches and processors. The last test registers two chains
 * through BatchChainTaskStatusListener and checks that a stop request for one task id reaches only
 * that task's processor.
 */
package com.ibm.ecm.task.commonj.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.task.MemoryMediator;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.TaskError;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;

import commonj.work.WorkEvent;
import commonj.work.WorkItem;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class BatchChainTaskTest {

	/** Adds the batch id to the chain's cache and publishes the cache; batch 99 fails. */
	public static class Recorder extends BatchProcessor {
		/**
		 * Static so a test can read what the last Recorder wrote without keeping the instance;
		 * setUp resets it to null because the field outlives each test.
		 */
		static volatile String last;

		public Recorder(EntitiesMediator mediator) {
			super(mediator);
		}

		public void processBatch(Batches batch, Map<String, Object> cache) {
			if (batch.getId() == 99L)
				throw new IllegalStateException("bad batch");
			// Appends to whatever the previous processor or batch left under "log", starting from
			// an empty string on the first call; with two Recorders and batches 1 and 2 the value
			// grows "1 ", "1 1 ", "1 1 2 ", then "1 1 2 2 ".
			String log = (cache.containsKey("log") ? (String) cache.get("log") : "") + batch.getId() + " ";
			cache.put("log", log);
			last = log;
		}
	}

	private MemoryMediator db;

	@Before
	public void setUp() throws Exception {
		// Each test gets a newly installed mediator, so task and error records do not carry over
		// between tests; task 1 is the task that every batch built with taskId 1 points at.
		db = MemoryMediator.install();
		db.task(1, 16L, 0);
		Recorder.last = null;
	}

	static Batches batch(long id, long taskId) {
		Batches batch = new Batches();
		batch.setId(id);
		batch.setTaskID(taskId);
		return batch;
	}

	private BatchChainTask chain(Batches... batches) {
		// Both processors are added to one chain, so each batch passes through two Recorders
		// before the next batch starts, as the expected log string shows.
		BatchChainTask chain = new BatchChainTask(db, Arrays.asList(batches));
		chain.addProcessor(new Recorder(db));
		chain.addProcessor(new Recorder(db));
		return chain;
	}

	@Test
	public void everyBatchGoesThroughEveryProcessorWithOneSharedCacheAndIsCompleted() {
		Batches b1 = batch(1, 1), b2 = batch(2, 1);
		chain(b1, b2).run();
		assertEquals("1 1 2 2 ", Recorder.last);
		assertEquals(Long.valueOf(3), b1.getStatus());
		assertEquals(Long.valueOf(3), b2.getStatus());
		assertNotNull(b2.getStopTime());
	}

	@Test
	public void aFailingBatchIsMarkedAndReportedWhileTheNextOneStillRuns() {
		Batches bad = batch(99, 1), good = batch(2, 1);
		// Batch 99 makes Recorder throw; the chain must record the failure against that batch and
		// still process the good batch after it.
		chain(bad, good).run();
		assertEquals(Long.valueOf(2), bad.getStatus());
		assertEquals(Long.valueOf(3), good.getStatus());
		// The first error the mediator stored must carry code 2, the failing batch's task id and
		// the exception text.
		TaskError error = db.errors.get(0);
		assertEquals(Long.valueOf(2), error.getErrorCode());
		assertEquals(Long.valueOf(1), error.getTaskID());
		assertTrue(error.getErrorMessage().contains("bad batch"));
	}

	@Test
	public void aPauseRequestResetsTheCurrentBatchAndLeavesTheOthersUntouched() {
		// Status 8 is set on task 1 before the run; the first batch must then be reset to status 5
		// with no start time before any processor touches it, and the second batch is never
		// reached.
		db.tasks.get(1L).setStatus(8L);
		Batches b1 = batch(1, 1), b2 = batch(2, 1);
		chain(b1, b2).run();
		assertEquals(Long.valueOf(5), b1.getStatus());
		assertNull(b1.getStartTime());
		assertNull(b2.getStatus());
		assertNull(Recorder.last);
	}

	@Test
	public void stoppingTheWorkersOfATaskPausesOnlyItsProcessors() {
		db.task(2, 16L, 0);
		Recorder p1 = new Recorder(db), p2 = new Recorder(db);
		// Two chains for different task ids, each with its own processor, so the stop call can be
		// checked for effects on the other task.
		BatchChainTask c1 = new BatchChainTask(db, batch(1, 1)), c2 = new BatchChainTask(db, batch(2, 2));
		c1.addProcessor(p1);
		c2.addProcessor(p2);
		WorkItem i1 = new WorkItem() { }, i2 = new WorkItem() { };
		// Each event returns its own work item, which lets the listeners tell the two registered
		// works apart.
		WorkEvent e1 = () -> i1, e2 = () -> i2;
		new BatchChainTaskStatusListener(c1).workAccepted(e1);
		new BatchChainTaskStatusListener(c2).workAccepted(e2);
		try {
			// The static stop call finds the chain that workAccepted registered for task 1; p2 is
			// left alone until its own task's status is changed to 8.
			BatchChainTaskStatusListener.stopBatchChainWorkersForTask(1L);
			assertTrue(p1.shouldPause(1L));
			assertFalse(p2.shouldPause(2L));
			db.tasks.get(2L).setStatus(8L);
			assertTrue("a pausing task pauses its processors", p2.shouldPause(2L));
		} finally {
			// Completing both works undoes what workAccepted registered, so later tests start
			// without these chains even when an assertion above fails.
			new BatchChainTaskStatusListener(c1).workCompleted(e1);
			new BatchChainTaskStatusListener(c2).workCompleted(e2);
		}
	}
}
