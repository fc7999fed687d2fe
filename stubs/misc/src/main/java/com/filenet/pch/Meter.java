// Stand-in for the performance counter library (com.filenet.pch) as the project calls it: an in-process
// registry of containers, events, accumulators and meters that count and total what the project records.
package com.filenet.pch;

import java.util.concurrent.atomic.AtomicLong;

/** A gauge: a current value that is set or moved. */
public class Meter {

	private final String name;
	private final Listener listener;
	private final AtomicLong value = new AtomicLong();

	Meter(String name, Listener listener) {
		this.name = name;
		this.listener = listener;
	}

	public void setValue(long newValue) {
		if (listener.isEnabled())
			value.set(newValue);
	}

	public void incrementValue(long delta) {
		if (listener.isEnabled())
			value.addAndGet(delta);
	}

	@Override
	public String toString() {
		return name + "=" + value.get();
	}
}
