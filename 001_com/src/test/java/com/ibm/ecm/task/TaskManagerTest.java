/*
 * Tests the task manager actions through the web application against the service that runs the
 * tasks. StepTask is the handler class the scheduled tasks name. Each run raises its counts, so
 * the tests can watch progress through the details action. Each test logs on a fresh administrator
 * client and polls with sleeps of 200 ms up to a deadline of 20 s. The mail test reads the
 * messages SmtpServer has captured. The unreachable-service test changes a server setting and puts
 * it back in a finally block.
 */
package com.ibm.ecm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;

import local.ecm.smtp.SmtpServer;

import org.junit.Test;

/** The task manager client actions, on the Task Manager service (stubs/taskmanager) that runs the tasks. */
public class TaskManagerTest {
	/** List, details, instances and audits, schedule, reschedule, pause, delete, delete errors. */
	static final String[] ACTIONS = { "getAsyncTasksList", "getAsyncTaskDetails", "getAsyncTaskInstance", "getAsyncTaskAudits",
			"scheduleAsyncTask", "rescheduleAsyncTask", "pauseAsyncTask", "deleteAsyncTask", "deleteTaskErrors" };

	/** A task as the task parts hold them: each run counts a step and records it in the task's audit. */
	public static class StepTask extends BaseTask {
		public StepTask(Task task, File logDirectory) throws IOException {
			super(task, logDirectory);
		}

		@Override
		public void performTask() {
			// Each run raises both counts by one. After two runs successCount is 2 and the audit
			// detail reads "step 2", which the schedule test waits for and then looks up. The
			// audit text reads the count after it has been raised, so the first run records step
			// 1.
			task.setTotalCount(task.getTotalCount() + 1);
			task.setSuccessCount(task.getSuccessCount() + 1);
			updateTask();
			addAuditRecord("Step", "performTask", "success", "step " + task.getSuccessCount());
		}
	}

	static String error(WebApp.Reply reply) throws Exception {
		JSONArray errors = (JSONArray) reply.json().get("errors");
		// Returns null when the reply has no errors, so comparing with null asserts that an action
		// succeeded.
		return errors == null ? null : (String) ((JSONObject) errors.get(0)).get("text");
	}

	static WebApp.Client admin() throws Exception {
		// A new client per call gives each caller its own session, so the test for another user's
		// task can hold the admin and user1 sessions side by side.
		WebApp.Client admin = WebApp.client();
		admin.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		return admin;
	}

	static JSONObject task(WebApp.Client admin, String id) throws Exception {
		return (JSONObject) admin.get("getAsyncTaskDetails", "desktop", "default", "id", id).json().get("content");
	}

	static String rows(WebApp.Client admin, String action, String id) throws Exception {
		// String.valueOf turns a missing rows value into the text "null", so the contains checks
		// fail instead of throwing.
		return String.valueOf(admin.get(action, "desktop", "default", "id", id).json().get("rows"));
	}

	@Test
	public void scheduleARecurringTaskSeeItRunPauseResumeAndDeleteIt() throws Exception {
		WebApp.Client admin = admin();
		JSONObject scheduled = (JSONObject) admin.post("scheduleAsyncTask", "desktop", "default", "name", "steps", "description", "Counts steps",
				"handlerClassName", StepTask.class.getName(), "mode", "1", "repeatCycle", "400", "isRecurring", "true").json().get("content");
		String id = String.valueOf(scheduled.get("id"));
		// One deadline bounds all three waiting loops below together, not 20 s each.
		long end = System.currentTimeMillis() + 20000;
		while (((Number) task(admin, id).get("successCount")).longValue() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(((Number) task(admin, id).get("successCount")).longValue() >= 2);
		assertTrue(rows(admin, "getAsyncTasksList", id).contains("\"steps\""));
		assertTrue(rows(admin, "getAsyncTaskInstance", id).contains("\"Completed\""));
		assertTrue(rows(admin, "getAsyncTaskAudits", id).contains("step 2"));

		assertEquals(null, error(admin.get("pauseAsyncTask", "desktop", "default", "id", id)));
		// Polls until the details report status 64; only after that is the count taken as the
		// paused value.
		while (((Number) task(admin, id).get("status")).longValue() != 64L && System.currentTimeMillis() < end)
			Thread.sleep(200);
		long paused = ((Number) task(admin, id).get("successCount")).longValue();
		// Waits a full second and expects no change, which shows that no run happened while
		// paused.
		Thread.sleep(1000);
		assertEquals(paused, ((Number) task(admin, id).get("successCount")).longValue());
		assertEquals(null, error(admin.get("rescheduleAsyncTask", "desktop", "default", "id", id)));
		// After rescheduling, waits for the count to move past the paused value.
		while (((Number) task(admin, id).get("successCount")).longValue() == paused && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(((Number) task(admin, id).get("successCount")).longValue() > paused);

		assertEquals(null, error(admin.get("deleteTaskErrors", "desktop", "default", "id", id)));
		// Deletes the task's errors first and then the task; after that the list no longer
		// contains the name "steps".
		assertEquals(null, error(admin.get("deleteAsyncTask", "desktop", "default", "id", id)));
		assertFalse(String.valueOf(admin.get("getAsyncTasksList", "desktop", "default").json().get("rows")).contains("\"steps\""));
	}

	/** The service applies 025_task's rule, the task's creator or the task administrator: user1 is refused on p8admin's task. */
	@Test
	public void actionsRefuseAnotherUsersTask() throws Exception {
		WebApp.Client admin = admin();
		// Mode 0 without a repeat cycle; the test only needs the task to exist under p8admin as
		// its creator.
		String id = String.valueOf(((JSONObject) admin.post("scheduleAsyncTask", "desktop", "default", "name", "owned", "description", "Counts a step",
				"handlerClassName", StepTask.class.getName(), "mode", "0").json().get("content")).get("id"));
		WebApp.Client user = WebApp.client();
		user.post("container/logon", "desktop", "default", "userid", "user1", "password", "password1");
		for (String action : new String[] { "getAsyncTaskDetails", "getAsyncTaskInstance", "getAsyncTaskAudits", "rescheduleAsyncTask", "pauseAsyncTask",
				"deleteAsyncTask", "deleteTaskErrors" }) {
			String error = error(user.get(action, "desktop", "default", "id", id));
			// Every owner-checked action must answer user1 with an error containing 401. The task
			// is then read back through admin to show that it is untouched.
			assertTrue(action + ": " + error, error.contains("401"));
		}
		assertEquals("owned", task(admin, id).get("name"));
	}

	/** A task scheduled with an e-mail address notifies it, through the server's mail session, when it completes. */
	@Test
	public void aCompletedTaskNotifiesItsAddressByEMail() throws Exception {
		WebApp.Client admin = admin();
		admin.post("scheduleAsyncTask", "desktop", "default", "name", "notified", "description", "Counts a step", "handlerClassName",
				StepTask.class.getName(), "mode", "0", "emailAddress", "owner@example.com");
		long end = System.currentTimeMillis() + 20000;
		while (!notified() && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(notified());
	}

	private static boolean notified() {
		// Scans every captured mail and needs both the recipient and the subject line of the
		// completed task to match.
		for (SmtpServer.Mail mail : SmtpServer.mails())
			if (mail.to.equals("owner@example.com") && mail.message.contains("Subject: Task notified completed!"))
				return true;
		return false;
	}

	@Test
	public void actionsAnswerThatAServiceElsewhereCannotBeReached() throws Exception {
		WebApp.Client admin = admin();
		String url = "http://localhost:1/taskManagerWeb/api/v1";
		// Points the service setting at an address where it cannot be reached, so all nine ACTIONS
		// must fail with the same error prefix.
		admin.post("admin/updateAdminSettingsData", "application", "navigator", "desktop", "default", "action", "update", "json_post",
				"{\"settingsConfig\":{\"taskManagerServiceURL\":\"" + url + "\",\"taskManagerServiceEnabled\":\"true\"}}");
		try {
			// A new session is logged on after the setting change, and the actions are sent
			// through it.
			WebApp.Client user = admin();
			for (String action : ACTIONS) {
				String error = error(user.get(action, "desktop", "default", "id", "7", "name", "t", "taskType", "all"));
				assertTrue(action + ": " + error, error.startsWith("The task manager service cannot be reached: "));
			}
		} finally {
			// Puts back the service URL the other tests use, even when an assertion inside the try
			// fails.
			admin.post("admin/updateAdminSettingsData", "application", "navigator", "desktop", "default", "action", "update", "json_post",
					"{\"settingsConfig\":{\"taskManagerServiceURL\":\"http://localhost:8085/taskManagerWeb/api/v1/\",\"taskManagerServiceEnabled\":\"true\"}}");
		}
	}
}
