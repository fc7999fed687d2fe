// Stand-in for the performance counter library (com.filenet.pch) as the project calls it: an in-process
// registry of containers, events, accumulators and meters that count and total what the project records.
package com.filenet.pch;

/** Counts recorded values and keeps their total, minimum and maximum. */
public class Accumulator {

	private final String name;
	private final Listener listener;
	private long count;
	private long total;
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;

	Accumulator(String name, Listener listener) {
		this.name = name;
		this.listener = listener;
	}

	public synchronized void recordValue(long value) {
		if (!listener.isEnabled())
			return;
		count++;
		total += value;
		if (value < min)
			min = value;
		if (value > max)
			max = value;
	}

	@Override
	public synchronized String toString() {
		return name + ": count=" + count + " total=" + total + (count > 0 ? " min=" + min + " max=" + max : "");
	}
}
