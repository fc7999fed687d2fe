package com.ibm.ecm.configuration.exception;

/**
 * A configuration object that fails its validation, e.g. a desktop whose settings are not valid.
 * The messages name what is invalid, e.g. "desktop:myDesktop".
 */
public class InvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String[] messages;

	public InvalidConfigurationException(String... messages) {
		super(messages != null && messages.length > 0 ? messages[0] : null);
		this.messages = messages != null ? messages : new String[0];
	}

	/**
	 * The messages given, in order.
	 */
	public String[] getMessages() {
		return messages.clone();
	}
}
