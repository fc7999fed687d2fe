package com.ibm.ecm.util;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import com.ibm.ecm.jaxrs.util.MessageResources;

/**
 * Looks up the web application's messages in the "com.ibm.ecm.nls.ServicesMessages" resource
 * bundle. A key that has no message gives the key itself, so callers can compare the result with
 * the key to find a missing message; {@link #containsKey(HttpServletRequest, String)} tells them
 * apart directly.
 */
public class MessageUtil {

	private static final String SERVICES_MESSAGES = "com.ibm.ecm.nls.ServicesMessages"; //$NON-NLS-1$

	/**
	 * A message with the parts of an error: text, user response and message id, each read from the
	 * key, key + ".userResponse" and key + ".id".
	 */
	public static class ErrorMessage {
		private final String message;
		private final String explanation;
		private final String userResponse;
		private final String id;

		ErrorMessage(String message, String explanation, String userResponse, String id) {
			this.message = message;
			this.explanation = explanation;
			this.userResponse = userResponse;
			this.id = id;
		}

		public String getMessage() {
			return message;
		}

		public String getExplanation() {
			return explanation;
		}

		public String getUserResponse() {
			return userResponse;
		}

		/**
		 * The message number, or "" when the bundle has none.
		 */
		public String getId() {
			return id;
		}
	}

	/**
	 * Message for the request's locale.
	 */
	public static String getMessage(HttpServletRequest request, String key) {
		return getMessage(request, key, (Object[]) null);
	}

	/**
	 * Message for the request's locale with one substitution argument.
	 */
	public static String getMessage(HttpServletRequest request, String key, String arg) {
		return getMessage(request, key, new Object[] { arg });
	}

	/**
	 * Message for the request's locale with the list entries as substitution arguments.
	 */
	public static String getMessage(HttpServletRequest request, String key, List<?> args) {
		return getMessage(request, key, args == null ? null : args.toArray());
	}

	/**
	 * Message for the request's locale with substitution arguments. Whether the arguments are HTML
	 * encoded follows the request (see MessageResources.getGlobalMessageResources).
	 */
	public static String getMessage(HttpServletRequest request, String key, Object[] args) {
		Locale locale = request == null ? null : request.getLocale();
		MessageResources resources = request == null ? MessageResources.getMessageResources(SERVICES_MESSAGES) : MessageResources.getGlobalMessageResources(request);
		return lookup(resources, locale, key, args);
	}

	/**
	 * Message for the locale.
	 */
	public static String getMessage(Locale locale, String key) {
		return getMessage(locale, key, null);
	}

	/**
	 * Message for the locale with substitution arguments.
	 */
	public static String getMessage(Locale locale, String key, Object[] args) {
		return lookup(MessageResources.getMessageResources(SERVICES_MESSAGES), locale, key, args);
	}

	/**
	 * Whether the bundle holds a message for the key in the request's locale (or a more general
	 * one).
	 */
	public static boolean containsKey(HttpServletRequest request, String key) {
		if (key == null)
			return false;
		Locale locale = request == null ? null : request.getLocale();
		return MessageResources.getMessageResources(SERVICES_MESSAGES).getMessage(locale, key) != null;
	}

	/**
	 * The error message for the key, with its user response and message id.
	 */
	public static ErrorMessage getErrorMessage(HttpServletRequest request, String key, Object[] args) {
		Locale locale = request == null ? null : request.getLocale();
		MessageResources resources = request == null ? MessageResources.getMessageResources(SERVICES_MESSAGES) : MessageResources.getGlobalMessageResources(request);
		String message = lookup(resources, locale, key, args);
		String explanation = resources.getMessage(locale, key + ".explanation", args); //$NON-NLS-1$
		String userResponse = resources.getMessage(locale, key + ".userResponse", args); //$NON-NLS-1$
		String id = resources.getMessage(locale, key + ".id"); //$NON-NLS-1$
		return new ErrorMessage(message, explanation == null ? "" : explanation, userResponse == null ? "" : userResponse, id == null ? "" : id.trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String lookup(MessageResources resources, Locale locale, String key, Object[] args) {
		if (key == null)
			return null;
		String message = args == null ? resources.getMessage(locale, key) : resources.getMessage(locale, key, args);
		return message == null ? key : message;
	}
}
