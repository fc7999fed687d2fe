/*
 * Static helpers that pass messages to EventManager, each with optional qualifier annotations. A
 * message can arrive as a ready generator, as a bare object, as an object tied to the current
 * request, or as the event that an action definition declares.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.event.EventManager;
import com.ibm.ecm.event.messages.MessageGenerator;
import com.ibm.ecm.jaxrs.actionsconfig.ActionDefinition;
import com.ibm.ecm.jaxrs.actionsconfig.BaseMessageGenerator;
import com.ibm.ecm.jaxrs.actionsconfig.EventDefinition;

import java.lang.annotation.Annotation;

import javax.servlet.http.HttpServletRequest;

public final class EventUtil
{

	public static <T> void sendMessage(
			final MessageGenerator<T> messageGenerator, final Annotation... qualifiers
	)
	{
		EventManager.deliverMessage(messageGenerator, qualifiers);
	}

	public static <T> void sendMessage(
			final T message, final Annotation... qualifiers
	)
	{
		EventManager.deliverMessage(message, qualifiers);
	}

	public static <T> void sendMessage(
			final HttpServletRequest request, final T message, final Annotation... qualifiers
	)
	{
		// Wraps the message in a generator built on BaseMessageGenerator with the request, so the
		// request goes along with the message.
		EventManager.deliverMessage(new DefaultMessageGenerator<>(request, message), qualifiers);
	}

	public static void sendActionMessage(
			final HttpServletRequest request, final ActionDefinition action
	)
	{
		// An action with no event definition sends nothing, and neither does a null action.
		if (action == null || action.eventDefinition() == null)
		{
			return;
		}
		final EventDefinition<?> eventDef = action.eventDefinition();
		EventManager.deliverMessage(eventDef.messageGenerator(request), eventDef.qualifiers());
	}

	/**
	 * Generator whose message() returns the object it was given when built.
	 */
	private static class DefaultMessageGenerator<T> extends BaseMessageGenerator implements MessageGenerator<T>
	{
		private final T message;

		private DefaultMessageGenerator(
				final HttpServletRequest request, final T message
		)
		{
			super(request);
			this.message = message;
		}

		@Override
		public T message()
		{
			return this.message;
		}
	}

}
