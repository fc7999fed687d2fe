package com.ibm.ecm.notification;

/**
 * A notification carrying a type and its data, both as strings.
 */
public interface NotificationMessage {

	/**
	 * Gets the message type
	 * 
	 * @return  The message type
	 */
	public String getMessageType();
	
	/**
	 * Gets the message data
	 * 
	 * @return  The message data
	 */
	public String getMessageData();
}
