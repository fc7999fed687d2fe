/*
 * Creates PchUserMonitoringCounter instances for a container and event name, optionally narrowed
 * by a sub-event name, with a new instance on every call.
 */
package com.ibm.ecm.serviceability;

import com.ibm.ecm.monitoring.PchUserMonitoringCounter;

public class MonitoringCounterFactory {
	public static PchUserMonitoringCounter getPchUserMonitorCounter(
			String containerName, String eventName) {
		return new PchUserMonitoringCounter(containerName, eventName);
	}
	
	public static PchUserMonitoringCounter getPchUserMonitorCounter(
			String containerName, String eventName, String subEventName) {
		return new PchUserMonitoringCounter(containerName, eventName, subEventName);
	}
}
