package com.ibm.ecm.extension.editMessage;

import com.ibm.ecm.event.annotations.Observes;
import com.ibm.ecm.event.messages.ActionMessage;

/**
 * Event handler of the EditMessage plug-in: edits the message of an action before it is shown.
 * A message that carries an exception but no explanation gets the exception's own message as its
 * explanation.
 */
public class EditMessagePluginEventHandler {

	public EditMessagePluginEventHandler() {
	}

	/**
	 * Observed synchronously, so the edit is in place before the response is written.
	 */
	public void editMessage(@Observes ActionMessage message) {
		Throwable exception = message.exception();
		if (exception == null || exception.getMessage() == null || message.explanation().length() > 0) {
			return;
		}
		message.updateMessage(message.number(), message.text(), exception.getMessage(), message.userResponse(),
				message.adminResponse());
	}
}
