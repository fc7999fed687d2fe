package com.ibm.ecm.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.ecm.serviceability.Logger;

/**
 * Delivers notification messages to the registered listeners, in the order they registered.
 */
public class NotificationManager {

	private static final List<NotificationMessageListener> listeners = new CopyOnWriteArrayList<NotificationMessageListener>();

	private NotificationManager() {
	}

	public static void addListener(NotificationMessageListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeListener(NotificationMessageListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Hands the message to every listener; a listener that fails is logged and the others still
	 * get the message.
	 */
	public static void sendMessage(NotificationMessage message) {
		for (NotificationMessageListener listener : listeners) {
			try {
				listener.notificationMessageReceived(message);
			} catch (RuntimeException e) {
				Logger.logError(NotificationManager.class, "sendMessage", "Notification listener failed: " + listener, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
