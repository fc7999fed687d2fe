package com.ibm.ecm.notification;

/**
 * Interface for receiving notification messages.
 */
public interface NotificationMessageListener {

	
	/**
	 * Called once for each notification message delivered to this listener.
	 */
	public void notificationMessageReceived(NotificationMessage message);
}
