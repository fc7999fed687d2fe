// Stand-in for the performance counter library (com.filenet.pch) as the project calls it: an in-process
// registry of containers, events, accumulators and meters that count and total what the project records.
package com.filenet.pch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/** A counted event with named accumulators and sub-events. */
public class Event {

	private final String name;
	private final PCHeventClass eventClass;
	private final Listener listener;
	private final AtomicLong count = new AtomicLong();
	private final ConcurrentMap<String, Accumulator> accumulators = new ConcurrentHashMap<String, Accumulator>();
	private final ConcurrentMap<String, Meter> meters = new ConcurrentHashMap<String, Meter>();
	private final ConcurrentMap<String, Event> subEvents = new ConcurrentHashMap<String, Event>();

	Event(String name, PCHeventClass eventClass, Listener listener) {
		this.name = name;
		this.eventClass = eventClass;
		this.listener = listener;
	}

	public void recordEvent() {
		recordEvent(1);
	}

	public void recordEvent(int times) {
		if (listener.isEnabled())
			count.addAndGet(times);
	}

	/** The meter of that name, made on first use. */
	public Meter lookupMeter(String meterName) {
		Meter meter = meters.get(meterName);
		if (meter == null) {
			meters.putIfAbsent(meterName, new Meter(meterName, listener));
			meter = meters.get(meterName);
		}
		return meter;
	}

	/** The accumulator of that name, made on first use. */
	public Accumulator lookupAccumulator(String accumulatorName) {
		Accumulator accumulator = accumulators.get(accumulatorName);
		if (accumulator == null) {
			accumulators.putIfAbsent(accumulatorName, new Accumulator(accumulatorName, listener));
			accumulator = accumulators.get(accumulatorName);
		}
		return accumulator;
	}

	/** The sub-event of that name, made on first use. */
	public Event lookupEvent(String eventName) {
		return lookupEvent(eventName, true);
	}

	/** The sub-event of that name; when it does not exist yet it is made only if create is true. */
	public Event lookupEvent(String eventName, boolean create) {
		Event event = subEvents.get(eventName);
		if (event == null && create) {
			subEvents.putIfAbsent(eventName, new Event(eventName, eventClass, listener));
			event = subEvents.get(eventName);
		}
		return event;
	}

	@Override
	public String toString() {
		return eventClass + " " + name + ": count=" + count.get() + " " + accumulators.values() + " " + meters.values();
	}
}
