// Stand-in for the performance counter library (com.filenet.pch) as the project calls it: an in-process
// registry of containers, events, accumulators and meters that count and total what the project records.
package com.filenet.pch;

/** The root container of a product's counters. */
public class Listener extends Container {

	/** Severity of a custom message. */
	public static final int CRITICAL = 1;

	private static final int KEPT_MESSAGES = 100;

	private final String release;
	private final java.util.LinkedList<String> messages = new java.util.LinkedList<String>();
	private final PCHcallable callback;
	private volatile boolean enabled;

	public Listener(String productName, String release) {
		this(productName, release, null, true);
	}

	public Listener(String productName, String release, String appId, String instanceId, PCHcallable callback, boolean enabled) {
		this(productName + " " + appId + " " + instanceId, release, callback, enabled);
	}

	public Listener(String productName, String release, PCHcallable callback, boolean enabled) {
		super(productName, null);
		this.release = release;
		this.callback = callback;
		this.enabled = enabled;
	}

	boolean isEnabled() {
		return enabled;
	}

	/** Keeps the message with its severity; the latest ones are kept. */
	public void recordCustomMessage(String message, int severity) {
		if (!enabled)
			return;
		synchronized (messages) {
			messages.addLast(severity + " " + message);
			if (messages.size() > KEPT_MESSAGES)
				messages.removeFirst();
		}
	}

	/** Stops recording; later records are ignored. */
	public void shutdown() {
		enabled = false;
	}

	/** A timer whose stop(true) records the elapsed milliseconds in the accumulator. */
	public Duration durationFactory(Accumulator accumulator) {
		return new Duration(accumulator);
	}

	@Override
	public String toString() {
		return "release " + release + (callback != null ? " healthy=" + callback.getHealth() : "") + " messages=" + messages.size() + " " + super.toString();
	}
}
