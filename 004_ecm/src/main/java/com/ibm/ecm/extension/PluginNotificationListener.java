package com.ibm.ecm.extension;

import com.ibm.ecm.notification.NotificationMessage;
import com.ibm.ecm.notification.NotificationMessageListener;

/**
 * This class is used by the plugin to receive notification messages.
 */
public abstract class PluginNotificationListener implements NotificationMessageListener {
	/**
	 * This method is called when a notification message is received.
	 * 
	 * @param message
	 *            the message to process.
	 */
	@Override
	public abstract void notificationMessageReceived(NotificationMessage message);
}
