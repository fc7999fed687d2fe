// Stand-in for the performance counter library (com.filenet.pch) as the project calls it: an in-process
// registry of containers, events, accumulators and meters that count and total what the project records.
package com.filenet.pch;

/** Times one operation. */
public class Duration {

	private final Accumulator accumulator;
	private long startNanos;

	Duration(Accumulator accumulator) {
		this.accumulator = accumulator;
	}

	public void start() {
		startNanos = System.nanoTime();
	}

	/** Records the milliseconds since start() in the accumulator and returns them. */
	public long stop() {
		return stop(true);
	}

	/** Returns the milliseconds since start(); records them in the accumulator when record is true. */
	public long stop(boolean record) {
		long elapsed = (System.nanoTime() - startNanos) / 1000000L;
		if (record && accumulator != null)
			accumulator.recordValue(elapsed);
		return elapsed;
	}
}
