package com.ibm.ecm.integration.common.logging;

/**
 * Helper class to generated formatted trace strings
 */
public class TraceUtil {

	/**
	 * For example, entry("save") returns "save : ENTRY".
	 */
	public static String entry(String methodName) {
		return methodName + " : " + "ENTRY";
	}

	public static String exit(String methodName) {
		return methodName + " : " + "EXIT";
	}

	public static String exitWithPerf(String methodName, long start,
			String message) {
		// For example, "save : EXIT.  250 msecs for load".
		return exit(methodName) + ".  "
				+ formatPerfMessage(start, message);
	}

	/*
	 * Formates a message indicating the elapsed time since the start value
	 */
	public static String formatPerfMessage(long start, String message) {
		// start must be a System.currentTimeMillis value. With start 1000 and now 1250 the result
		// is "250 msecs for load".
		long end = System.currentTimeMillis();
		return (end - start) + " msecs for " + message;

	}

	/*
	 * Formates a message indicating the elapsed time since the start value
	 */
	public static String formatPerfMessage(String method, long start,
			String message) {
		return method + ": " + formatPerfMessage(start, message);
	}

}
