/*
 * Tests BaseTask's run cycle with a Job subclass, using MemoryMediator for the task database and
 * Recorder processors from BatchChainTaskTest. setUp installs and empties the mediator and clears
 * Recorder.last before each test; tearDown removes any work manager a test put in
 * ResourcesLocator. A run is checked through the stored status, the recorded errors, the task log
 * and the batch statuses. ThreadWorkManager runs batches on pool threads for the concurrent case,
 * and further tests cover subtask order and notification texts.
 */
package com.ibm.ecm.task.commonj.work;

import static com.ibm.ecm.task.commonj.work.BatchChainTaskTest.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.task.MemoryMediator;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Task;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseTaskTest {

	@Rule
	public TemporaryFolder logs = new TemporaryFolder();

	private MemoryMediator db;

	/** Runs its batches through Recorder processors. */
	static class Job extends BaseTask {
		/**
		 * Each test sets its batches, processor class and concurrency before calling run.
		 */
		List<Batches> batches = new ArrayList<Batches>();
		Class<?> processor = BatchChainTaskTest.Recorder.class;
		int concurrency = 1;
		/**
		 * Set only when performTask is reached, so it shows whether run started the work.
		 */
		boolean ran;

		Job(Task task, File logDirectory) throws IOException {
			super(task, logDirectory);
		}

		public void performTask() {
			ran = true;
			try {
				executeBatchesWithProcessorChain(concurrency, new Class[] { processor }, batches);
			} catch (Exception e) {
				// Wrapped so a chain failure leaves performTask as an unchecked exception for run
				// to handle.
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs scheduled work on pool threads and tells the listener as an app server would. */
	static class ThreadWorkManager implements WorkManager {
		static class Item implements WorkItem {
			volatile Future<?> future;
		}

		final ExecutorService pool = Executors.newCachedThreadPool();

		public WorkItem schedule(final Work work, final WorkListener listener) {
			final Item item = new Item();
			final WorkEvent event = () -> item;
			// workAccepted fires on the calling thread; workStarted and workCompleted fire on the
			// pool thread, the latter even when the work throws.
			listener.workAccepted(event);
			item.future = pool.submit(() -> {
				listener.workStarted(event);
				try {
					work.run();
				} finally {
					listener.workCompleted(event);
				}
			});
			return item;
		}

		/**
		 * Ignores the timeout and waits for every item; a failure inside the work is dropped, and
		 * the result is always true.
		 */
		public boolean waitForAll(Collection<WorkItem> items, long timeout) throws InterruptedException {
			for (WorkItem item : items)
				try {
					((Item) item).future.get();
				} catch (ExecutionException e) {
				}
			return true;
		}

		public Collection<WorkItem> waitForAny(Collection<WorkItem> items, long timeout) throws InterruptedException {
			List<WorkItem> done = new ArrayList<WorkItem>();
			// Polls every 10 ms until at least one item is done or the timeout passes; a timeout
			// of zero or less returns an empty list at once.
			for (long end = System.currentTimeMillis() + timeout; done.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
				for (WorkItem item : items)
					if (((Item) item).future.isDone())
						done.add(item);
			return done;
		}
	}

	@Before
	public void setUp() throws Exception {
		db = MemoryMediator.install();
		// Recorder.last is static, so it is cleared to keep one test's record out of the next.
		BatchChainTaskTest.Recorder.last = null;
	}

	@After
	public void tearDown() throws Exception {
		MemoryMediator.setLocated("commonJWorkManager", null);
	}

	@Test
	public void runLogsToTheTaskFileRepairsAMissingStatusAndProcessesTheBatches() throws Exception {
		// A null status lets the run show it repairs a missing status; the log goes to a temporary
		// folder.
		Task task = db.task(1, null, 0);
		task.setLoggingLevel("FINE");
		Job job = new Job(task, logs.getRoot());
		job.batches = Arrays.asList(batch(1, 1), batch(2, 1));
		job.run();
		// After the run the stored status is 16 and the recorder saw batches 1 and 2 in that
		// order.
		assertEquals(Long.valueOf(16), db.tasks.get(1L).getStatus());
		assertEquals("1 2 ", BatchChainTaskTest.Recorder.last);
		String log = new String(Files.readAllBytes(new File(logs.getRoot(), "task_1.log").toPath()), "UTF-8");
		assertTrue(log.contains("Starting new task log"));
	}

	@Test
	public void aFailingTaskEndsWithErrorStatusAndARecordedError() throws Exception {
		Job job = new Job(db.task(1, 16L, 0), null);
		// String is no processor class, so the chain fails, the stored status becomes 128 and one
		// error with code 1 is recorded.
		job.processor = String.class;
		job.batches = Arrays.asList(batch(1, 1));
		job.run();
		assertEquals(Long.valueOf(128), db.tasks.get(1L).getStatus());
		assertEquals(Long.valueOf(1), db.errors.get(0).getErrorCode());
	}

	@Test
	public void aStoppedOrPausingTaskDoesNotStartItsWork() throws Exception {
		// One task is flagged to stop and the other has stored status 8; neither may reach
		// performTask.
		Job stopped = new Job(db.task(1, 16L, 0), null);
		stopped.setStopFlag(true);
		stopped.run();
		Job pausing = new Job(db.task(2, 8L, 0), null);
		pausing.run();
		assertFalse(stopped.ran);
		assertFalse(pausing.ran);
	}

	@Test
	public void concurrentBatchesAreScheduledUntilAllAreDone() throws Exception {
		ThreadWorkManager workManager = new ThreadWorkManager();
		// Installed through the locator so the Job sends its batches to the pool instead of
		// running them in turn.
		MemoryMediator.setLocated("commonJWorkManager", workManager);
		Job job = new Job(db.task(5, 16L, 0), null);
		job.concurrency = 2;
		job.batches = Arrays.asList(batch(1, 5), batch(2, 5), batch(3, 5));
		job.run();
		workManager.pool.shutdown();
		// Every batch ends with status 3 and the task with 16, so run waited for all three.
		for (Batches batch : job.batches)
			assertEquals(Long.valueOf(3), batch.getStatus());
		assertEquals(Long.valueOf(16), db.tasks.get(5L).getStatus());
	}

	@Test
	public void subtasksRunInOrderUntilOneAsksToTerminate() throws Exception {
		final List<String> ran = new ArrayList<String>();
		IRunnableSubTask[] subtasks = { subtask("a", false, ran), subtask("b", true, ran), subtask("c", false, ran) };
		new Job(db.task(1, 16L, 0), null).executeSubtasks(1, subtasks);
		// b runs and then asks to terminate, so c is never started.
		assertEquals(Arrays.asList("a", "b"), ran);
	}

	private static IRunnableSubTask subtask(final String name, final boolean terminate, final List<String> ran) {
		return new IRunnableSubTask() {
			public void run() { ran.add(name); }
			public Throwable getException() { return null; }
			public boolean shouldTerminateProcessing() { return terminate; }
		};
	}

	@Test
	public void notificationTextDependsOnTheStatusAndNeedsRecipients() throws Exception {
		Task task = db.task(1, 16L, 0);
		// A notification address is needed; without it even a status that has a text yields no
		// subject.
		task.setNotifyInfo("ops@example.com");
		Job job = new Job(task, null);
		// Status 2 gives an accepted text and 128 a failed subject, both with the name T1; 64 has
		// no text.
		assertEquals("Task T1 accepted!", job.getEmailNotificationContent(2L));
		assertEquals("Task T1 failed!", job.getEmailSubject(128L));
		assertNull(job.getEmailNotificationContent(64L));
		task.setNotifyInfo(null);
		assertNull(job.getEmailSubject(32L));
	}
}
