package com.ibm.ecm.icm.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.icntasks.TaskFixture;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONObject;

import org.junit.Test;

public class CopyBoxFileToCaseTaskTest {

	@Test
	public void theCopySignsInToTheTargetObjectStoreAndFailsWithTheErrorWhenItHasNoBoxConnection() throws Exception {
		// the Box cloud is out of reach here: the job runs up to reading the stored Box connection
		TaskFixture.Tables db = TaskFixture.install();
		Task task = TaskFixture.task(CopyBoxFileToCaseTask.class, new JSONObject());
		// the request the Box document handler schedules
		JSONObject info = new JSONObject();
		info.put("caseID", "{6B1E3E1A-0C1B-4F4E-9D1A-2B7F3C4D5E6F}");
		info.put("boxDocID", "42");
		info.put("initiatingDocType", "Document");
		info.put("repositoryId", "p8repo");
		info.put("fileDocToCase", Boolean.TRUE);
		task.setTaskInfo(info.toString());
		db.updateTask(task);

		task = TaskFixture.run(task);
		assertTrue(db.errors.get(0).getErrorMessage().contains("BOX_CONNECTION_NOT_FOUND_LABEL: IBM Case Manager OS1"));
		assertEquals(Long.valueOf(128), task.getStatus());
	}
}
