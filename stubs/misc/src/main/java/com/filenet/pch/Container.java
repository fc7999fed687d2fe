// Stand-in for the performance counter library (com.filenet.pch) as the project calls it: an in-process
// registry of containers, events, accumulators and meters that count and total what the project records.
package com.filenet.pch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** A named group of events and sub-containers; both are made on first lookup. */
public class Container {

	private final String name;
	private final Listener owner;
	private final ConcurrentMap<String, Container> containers = new ConcurrentHashMap<String, Container>();
	private final ConcurrentMap<String, Event> events = new ConcurrentHashMap<String, Event>();

	/** owner is the listener the container belongs to, or null for the listener itself. */
	Container(String name, Listener owner) {
		this.name = name;
		this.owner = owner;
	}

	private Listener listener() {
		return owner != null ? owner : (Listener) this;
	}

	public Container lookupContainer(String containerName) {
		Container container = containers.get(containerName);
		if (container == null) {
			containers.putIfAbsent(containerName, new Container(containerName, listener()));
			container = containers.get(containerName);
		}
		return container;
	}

	public Event lookupEvent(PCHeventClass eventClass, String eventName) {
		String key = eventClass + "/" + eventName;
		Event event = events.get(key);
		if (event == null) {
			events.putIfAbsent(key, new Event(eventName, eventClass, listener()));
			event = events.get(key);
		}
		return event;
	}

	@Override
	public String toString() {
		return name + " " + events.values() + " " + containers.values();
	}
}
