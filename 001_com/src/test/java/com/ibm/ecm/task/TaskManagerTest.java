package com.ibm.ecm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.Test;

/**
 * TASK-01..07: the task manager client actions. The task manager service is not part of this installation, so
 * the actions answer that it is not enabled, and once enabled in the settings, that it cannot be reached.
 */
public class TaskManagerTest {
	/** TASK-01 list, TASK-02 details, instances and audits, TASK-03 schedule, TASK-04 reschedule, TASK-05 pause, TASK-06 delete, TASK-07 delete errors. */
	static final String[] ACTIONS = { "getAsyncTasksList", "getAsyncTaskDetails", "getAsyncTaskInstance", "getAsyncTaskAudits",
			"scheduleAsyncTask", "rescheduleAsyncTask", "pauseAsyncTask", "deleteAsyncTask", "deleteTaskErrors" };

	static String error(WebApp.Reply reply) throws Exception {
		JSONArray errors = (JSONArray) reply.json().get("errors");
		return errors == null ? null : (String) ((JSONObject) errors.get(0)).get("text");
	}

	static WebApp.Client user() throws Exception {
		WebApp.Client user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		return user;
	}

	@Test
	public void task01to07AnswerThatTheServiceIsNotEnabled() throws Exception {
		WebApp.Client user = user();
		for (String action : ACTIONS)
			assertEquals(action, "The task manager service is not enabled.",
					error(user.get(action, "desktop", "default", "id", "7", "name", "t", "taskType", "all")));
	}

	@Test
	public void task01to07AnswerThatTheEnabledServiceCannotBeReached() throws Exception {
		WebApp.Client admin = WebApp.client();
		admin.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		String url = "http://localhost:1/taskManagerWeb/api/v1";
		admin.post("admin/updateAdminSettingsData", "application", "navigator", "desktop", "default", "action", "update", "json_post",
				"{\"settingsConfig\":{\"taskManagerServiceURL\":\"" + url + "\",\"taskManagerServiceEnabled\":\"true\"}}");
		try {
			WebApp.Client user = user();
			for (String action : ACTIONS) {
				String error = error(user.get(action, "desktop", "default", "id", "7", "name", "t", "taskType", "all"));
				assertTrue(action + ": " + error, error.startsWith("The task manager service cannot be reached: "));
			}
		} finally {
			admin.post("admin/updateAdminSettingsData", "application", "navigator", "desktop", "default", "action", "update", "json_post",
					"{\"settingsConfig\":{\"taskManagerServiceURL\":\"\",\"taskManagerServiceEnabled\":\"\"}}");
		}
	}
}
