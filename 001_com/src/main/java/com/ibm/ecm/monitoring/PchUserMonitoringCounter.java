/*
 * Times USER-class PCH events. start resolves a container by name, then an event in it, optionally
 * a sub-event, then that event's "Duration" accumulator, and starts a new Duration; stop ends it.
 * Unlike the RPC counter, lookups go to the listener on each start and nothing is cached.
 */
package com.ibm.ecm.monitoring;

import com.filenet.pch.Accumulator;
import com.filenet.pch.Container;
import com.filenet.pch.Duration;
import com.filenet.pch.Event;
import com.filenet.pch.Listener;
import com.filenet.pch.PCHeventClass;
import com.ibm.ecm.serviceability.MonitoringCounter;

/**
 * Wrapper for PCH classes that allow the performance monitoring counter
 * to be used to track the time of an operation.
 */
public class PchUserMonitoringCounter implements MonitoringCounter {

	private String containerName;
	private String eventName;
	private String subEventName;

	private Duration duration;

	public PchUserMonitoringCounter(String containerName, String eventName) {
		this.containerName = containerName;
		this.eventName = eventName;
	}

	public PchUserMonitoringCounter(String containerName, String eventName, String subEventName) {
		this(containerName, eventName);
		this.subEventName = subEventName;
	}

	@Override
	public void start() {
		// Nothing is timed when monitoring is disabled or either name is null or empty, which
		// leaves duration null so that stop does nothing.
		if (PCHCounters.isEnabled()) {
			if (containerName != null && containerName.length() > 0
				&& eventName != null && eventName.length() > 0) {
				Listener listener = PCHCounters.getListener();
 
				Container container = listener.lookupContainer(containerName);
				Event pchEvent = container.lookupEvent(PCHeventClass.USER, eventName);
				if (subEventName != null) {
					// With a sub-event, the time is recorded only on the sub-event's accumulator,
					// not on the parent event.
					pchEvent = pchEvent.lookupEvent(subEventName);
				}
				Accumulator durationAccumulator = pchEvent.lookupAccumulator(PCHCounters.DURATION_ACCUMULATOR);
				duration = listener.durationFactory(durationAccumulator);
				if (duration != null) {
					duration.start();
				}
			}
		}
	}

	@Override
	public void stop() {
		if (duration != null) {
			duration.stop(true);
		}	
	}

}
