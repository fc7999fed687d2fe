package com.ibm.ecm.event;

import com.ibm.ecm.event.messages.ForwardedMessage;

/**
 * A queue through which the server instances of a cluster forward event messages to each other.
 */
public interface MessageQueue {

	/**
	 * Whether the queue can be used.
	 */
	boolean isAvailable();

	/**
	 * The messages other instances pushed since the last pull of this instance; null when there are
	 * none.
	 */
	ForwardedMessage[] pullMessages(String instanceId);

	/**
	 * Puts a message on the queue for the other instances.
	 */
	void pushMessage(ForwardedMessage message, String instanceId);

	/**
	 * Releases the queue's resources.
	 */
	void shutdown();
}
