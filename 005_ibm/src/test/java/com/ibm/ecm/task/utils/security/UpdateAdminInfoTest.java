/*
 * Checks the command-line entry point that stores the admin user of the task manager in its
 * properties file. Each test writes a fresh temporary file holding only the URL property, runs
 * main on it and reads the file back. Three arguments add the user, the enabled flag and an
 * encrypted password that decrypts to the given one. A wrong argument count leaves the file as it
 * was, and a missing file makes main throw without creating it.
 */
package com.ibm.ecm.task.utils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.ibm.ecm.icntasks.TaskFixture;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateAdminInfoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reading HOME makes the fixture class load before any test runs.
	 */
	@BeforeClass
	public static void keyFile() {
		// the default key of the Task Manager's secrets is kept in the fixture's folder
		TaskFixture.HOME.toString();
	}

	private File config() throws Exception {
		File file = folder.newFile("taskManager.properties");
		Files.write(file.toPath(), "taskManager_url=http://localhost:9080/taskManagerWeb\n".getBytes("ISO-8859-1"));
		return file;
	}

	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void theAdminUserAndItsEncryptedPasswordAreAddedToThePropertiesFile() throws Exception {
		File file = config();
		UpdateAdminInfo.main(new String[] { file.getPath(), "tmadmin", "s3cret" });
		Properties properties = load(file);
		assertEquals("tmadmin", properties.getProperty("taskManager_admin_user"));
		assertEquals("true", properties.getProperty("taskManager_enabled"));
		assertEquals("http://localhost:9080/taskManagerWeb", properties.getProperty("taskManager_url"));
		String password = properties.getProperty("taskManager_admin_password");
		assertNotEquals("s3cret", password);
		// as the Task Manager's REST client reads it back
		assertEquals("s3cret", com.ibm.ecm.util.security.Cryption.decrypt(password));
	}

	@Test
	public void aWrongArgumentCountOrAMissingFileWritesNothing() throws Exception {
		File file = config();
		UpdateAdminInfo.main(new String[] { file.getPath(), "tmadmin" });
		// With only two arguments, the URL entry written by config() must be the sole entry left.
		assertEquals(1, load(file).size());
		File missing = new File(folder.getRoot(), "missing.properties");
		// fail() throws an AssertionError, which this catch does not take, so the test fails
		// unless main throws a RuntimeException.
		try {
			UpdateAdminInfo.main(new String[] { missing.getPath(), "tmadmin", "s3cret" });
			fail();
		} catch (RuntimeException e) {
			assertEquals(false, missing.exists());
		}
	}
}
