/*
 * Checks that a Logger started through the shared Log4JUtil instance, after the log file and debug
 * level are set, writes a debug message into that file.
 */
package com.ibm.ecm.integration.common.logging;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4JUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startedLoggersWriteDebugMessagesToTheLogFile() throws Exception {
		File file = new File(tmp.getRoot(), "app.log");
		Log4JUtil util = Log4JUtil.instance();
		// The file and debug level are set before startLogging, the order this test follows.
		util.setLogFile(file.getPath());
		util.setDebugEnabled(true);
		Logger logger = new Logger(Log4JUtilTest.class);
		util.startLogging(logger);
		logger.debug("m", "hello-debug");
		// Read right after logging, so the message must already be on disk.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("hello-debug"));
	}
}
