package com.ibm.ecm.monitoring;

import com.filenet.pch.Accumulator;
import com.filenet.pch.Duration;
import com.ibm.ecm.serviceability.MonitoringCounter;

/**
 * Wrapper for PCH classes that allow the performance monitoring counter
 * to be used to track the time of an operation.
 */
public class PchRpcMonitoringCounter implements MonitoringCounter {

	private Duration duration;

	public String eventName;
	
	public PchRpcMonitoringCounter(String eventName) {
		this.eventName = eventName;
	}
	
    /**
    * start the monitor before the operation.
    */
	@Override
	public void start() {
		// The accumulator is created on first use of the name. If the name cannot be resolved,
		// duration stays null and stop() does nothing.
		if (PCHCounters.isEnabled()) {
   			Accumulator durationAccumulator = PCHCounters.getRPCActionDurationAccumulator(eventName);
			if (durationAccumulator == null) {
				durationAccumulator = PCHCounters.createRPCActionDurationAccumulator(eventName);
			}
			if (durationAccumulator != null) {
				duration = PCHCounters.getDuration(durationAccumulator);
				if (duration != null) {
					duration.start();
				}
			}
		}
	}

    /**
    * stop the monitor after the operation.
    */
	@Override
	public void stop() {
		if (duration != null) {
			long time = duration.stop(true);
			// The same elapsed time is added to the parent action, so "search" totals include its
			// repository variants.
			Accumulator parentDurationAccumulator = PCHCounters.getRPCParentActionDurationAccumulator(eventName);
			if (parentDurationAccumulator != null) {
				parentDurationAccumulator.recordValue(time);
			}
		}	
	}

}
