/*
 * Tests ListenerTask and BoxEventListener against the task tables that TaskFixture installs,
 * without reaching the Box cloud. A helper builds and stores a listener task whose request names
 * the target repository, a one-second run duration and one Box document event handler. The tests
 * then do one of three things: run that task, feed a listener a single event or a stream failure,
 * or save task info. Each checks the audit and error rows, the task status or the stored task
 * info. The tables are installed afresh before each test, so row 0 of each list belongs to that
 * test.
 */
package com.ibm.ecm.icm.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxEvent;
import com.ibm.ecm.icm.boxeventhandlers.BaseHandler;
import com.ibm.ecm.icm.boxeventhandlers.BoxDocumentEventHandler;
import com.ibm.ecm.icntasks.TaskFixture;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ListenerTaskTest {

	/**
	 * Fresh for each test; the tests read its audits, errors and stored tasks.
	 */
	private TaskFixture.Tables db;

	@Before
	public void setUp() throws Exception {
		db = TaskFixture.install();
	}

	/**
	 * Stores the task before returning it, so the listener code and db.findTaskById can find it by
	 * id.
	 */
	private Task task(long mode) {
		JSONObject request = new JSONObject();
		// The run duration is itself a JSON string nested in the request: 0 minutes, 1 second.
		request.put("runDuration", "{\"min\":0,\"sec\":1}");
		request.put("targetRepositoryId", "p8repo");
		// The handler list is also a JSON string; the handler class is named by its class name.
		request.put("boxEventsHandlers", "[{\"name\":\"copy\",\"javaClass\":\"" + BoxDocumentEventHandler.class.getName()
				+ "\",\"parameters\":{\"documentClass\":\"Document\",\"fileDocToCase\":true,\"solution\":\"Claims\"}}]");
		Task task = TaskFixture.task(ListenerTask.class, request);
		task.setTaskMode(mode);
		db.updateTask(task);
		return task;
	}

	@Test
	public void theListenerSignsInToTheTargetObjectStoreAndStopsWithTheErrorWhenItHasNoBoxConnection() throws Exception {
		// the Box cloud is out of reach here: the job runs up to reading the stored Box connection
		Task task = TaskFixture.run(task(0));
		// This audit row is written before the job reads the Box connection, so it is present even
		// though the run then fails.
		assertEquals("Starting box listener", db.audits.get(0).getStatus());
		assertTrue(db.errors.get(0).getErrorMessage().contains("BOX_CONNECTION_NOT_FOUND_LABEL: IBM Case Manager OS1"));
		assertEquals(Long.valueOf(128), task.getStatus());
	}

	@Test
	public void anEventOutsideTheCaseManagerFoldersIsCountedButGivenToNoHandler() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// The handler records each call, so the test can see which of its two methods the listener
		// reached.
		BaseHandler handler = new BaseHandler("p8repo", null, null) {
			public boolean eventSupported(BoxEvent boxEvent) {
				calls.add("supported?");
				return true;
			}

			public void processBoxEvent(BoxEvent boxEvent, String caseId) {
				calls.add("process");
			}
		};
		BoxEventListener listener = new BoxEventListener(new BoxAPIConnection("token"), Arrays.asList(handler), "p8repo",
				new ListenerTask(task(0), (File) null), Thread.currentThread());
		// The file's path holds only folders 0 and 7, none of them a case folder, so the handler
		// is asked about support but never given the event.
		listener.onEvent(new BoxEvent(new BoxAPIConnection("token"), "{\"type\":\"event\",\"event_id\":\"e1\",\"event_type\":\"ITEM_UPLOAD\","
				+ "\"source\":{\"type\":\"file\",\"id\":\"42\",\"name\":\"a.txt\",\"path_collection\":{\"total_count\":2,\"entries\":["
				+ "{\"type\":\"folder\",\"id\":\"0\",\"name\":\"All Files\"},{\"type\":\"folder\",\"id\":\"7\",\"name\":\"Other\"}]}}}"));
		assertEquals(Arrays.asList("supported?"), calls);
		assertEquals(1, listener.eventCount());
	}

	@Test
	public void aBoxStreamFailureFailsAndStopsTheListenerTaskAndWakesItsThread() throws Exception {
		Task task = task(0);
		ListenerTask listenerTask = new ListenerTask(task, (File) null);
		BoxEventListener listener = new BoxEventListener(new BoxAPIConnection("token"), new ArrayList<BaseHandler>(), "p8repo",
				listenerTask, Thread.currentThread());
		// The listener interrupts the thread it was given, here the test thread;
		// Thread.interrupted both checks and clears that flag, so it does not spill into later
		// tests.
		assertTrue(listener.onException(new BoxAPIException("stream closed")));
		assertTrue(Thread.interrupted());
		assertTrue(listenerTask.isStopFlag());
		// Re-read from the tables, because the failure is saved there rather than on the local
		// task object.
		assertEquals(Long.valueOf(128), db.findTaskById(task.getId()).getStatus());
		assertTrue(db.errors.get(0).getErrorMessage().contains("stream closed"));
	}

	@Test
	public void onlyARecurringListenerKeepsTheStreamPositionInItsTaskInfo() throws Exception {
		// Mode 1 is the recurring task and 0 the one-time one; the same save must store
		// boxEventInfo only for 1.
		for (long mode : new long[] { 1, 0 }) {
			Task task = task(mode);
			ListenerTask listenerTask = new ListenerTask(task, (File) null);
			listenerTask.setTaskExecutionRecord(new TaskExecutionRecord());
			JSONObject results = new JSONObject();
			results.put("boxStreamPos", 42L);
			listenerTask.saveTaskInfo(results, JSONObject.parse(task.getTaskInfo()));
			// boxEventInfo is kept as a JSON string inside the task info, so it is compared as
			// text: {"boxStreamPos":42} for the recurring task, null for the other.
			String boxEventInfo = (String) JSONObject.parse(db.findTaskById(task.getId()).getTaskInfo()).get("boxEventInfo");
			assertEquals(mode == 1 ? "{\"boxStreamPos\":42}" : null, boxEventInfo);
		}
	}
}
