/*
 * Builds a runtime MessageType qualifier whose value() returns the message type string passed to
 * the constructor.
 */
package com.ibm.ecm.event.annotations;

public class MessageTypeAnnotation extends EventAnnotation implements MessageType {

	private final String messageType;

	public MessageTypeAnnotation(final String messageType) {
		super(MessageType.class);
		this.messageType = messageType;
	}

	@Override
	public String value() {
		return messageType;
	}

}
