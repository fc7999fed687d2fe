/*
 * Runs the share admin token refresh task against the fixture's tables and checks the outcome
 * through the task's log file. A repository with a refresh token but no usable client must be
 * logged as failed, and a repository without a share admin must be reported. The stored token must
 * stay as it was, and the task must still end with status 32 and no database errors.
 */
package com.ibm.icntasks.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.icntasks.TaskFixture;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONObject;

import java.nio.file.Files;

import org.junit.Test;

public class ShareAdminRefreshTaskTest {

	@Test
	public void aRefreshIsTriedForEachBoxRepositoryWithAShareAdminAndAFailedOneIsOnlyLogged() throws Exception {
		// boxrepo has no OAuth client, so no new token can be had for it (the Box cloud is out of reach here anyway)
		TaskFixture.Tables db = TaskFixture.install();
		RepositoryConfig box = TaskFixture.repository("boxrepo");
		box.setShareAdminRefreshToken("refresh-token");
		box.save();

		Task task = TaskFixture.run(TaskFixture.task(ShareAdminRefreshTask.class, new JSONObject()));
		// The task writes its log under the fixture's home folder, in a file named after the task
		// id.
		String log = new String(Files.readAllBytes(TaskFixture.HOME.resolve("task_" + task.getId() + ".log")), "UTF-8");
		assertTrue(log.contains("Repository share admin token refresh for repository boxrepo could not be completed."));
		assertTrue(log.contains("Box repository boxnoadmin does not have a share admin specified."));
		assertEquals("refresh-token", TaskFixture.repository("boxrepo").getShareAdminRefreshToken());
		assertEquals(Long.valueOf(32), task.getStatus());
		assertTrue(db.errors.isEmpty());
	}
}
