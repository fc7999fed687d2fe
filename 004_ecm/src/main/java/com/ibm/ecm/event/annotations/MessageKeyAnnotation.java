/*
 * Builds a runtime MessageKey qualifier whose value() returns the message key passed to the
 * constructor.
 */
package com.ibm.ecm.event.annotations;

public class MessageKeyAnnotation extends EventAnnotation implements MessageKey {

	private final String messageKey;

	public MessageKeyAnnotation(final String messageKey) {
		super(MessageKey.class);
		this.messageKey = messageKey;
	}

	@Override
	public String value() {
		return messageKey;
	}

}
