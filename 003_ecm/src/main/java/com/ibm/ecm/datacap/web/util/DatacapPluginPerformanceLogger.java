package com.ibm.ecm.datacap.web.util;

import com.ibm.ecm.extension.PluginLogger;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Measures the time from its creation to the call of logPerf and writes it to the plugin log as a
 * performance entry.
 */
public class DatacapPluginPerformanceLogger {

	private final PluginLogger logger;
	private final Date start;

	private DatacapPluginPerformanceLogger(PluginLogger logger) {
		this.logger = logger;
		this.start = new Date();
	}

	/**
	 * Starts a new measurement now.
	 */
	public static DatacapPluginPerformanceLogger newInstance(PluginLogger logger) {
		return new DatacapPluginPerformanceLogger(logger);
	}

	/**
	 * Logs the time elapsed since newInstance for the given caller and method.
	 */
	public void logPerf(Object loggingObject, String methodName, HttpServletRequest request) {
		if (logger != null) {
			logger.logPerf(loggingObject, methodName, request, start);
		}
	}
}
