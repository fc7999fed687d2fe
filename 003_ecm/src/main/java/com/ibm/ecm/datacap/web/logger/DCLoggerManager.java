/*
 * Holds one process-wide PluginLogger in a static field. getLogger returns null until
 * setGlobalLogger has been called.
 */
package com.ibm.ecm.datacap.web.logger;

import com.ibm.ecm.extension.PluginLogger;

public class DCLoggerManager {

	private static PluginLogger logger = null;

	private DCLoggerManager() {
	}

	public static PluginLogger getLogger() {
		return logger;
	}

	public static void setGlobalLogger(PluginLogger log) {
		logger = log;
	}
}
