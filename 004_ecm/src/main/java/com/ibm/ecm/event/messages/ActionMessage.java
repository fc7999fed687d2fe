package com.ibm.ecm.event.messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Object representing the action properties in a message.
 */
public class ActionMessage {

	/**
	 * Keys used in both the data map and the baseline map, so the two maps can be compared entry
	 * by entry.
	 */
	public final static String NUMBER = "number";
	public final static String TEXT = "text";
	public final static String EXPLANATION = "explanation";
	public final static String USER_RESPONSE = "userResponse";
	public final static String ADMIN_RESPONSE = "adminResponse";

	private final int number;
	private final String text;
	private final String explanation;
	private final String userResponse;
	private final String adminResponse;
	private final Throwable exception;

	private final Map<String, String> data;
	/**
	 * Baseline for hasChanged. It holds the constructor values as the fields keep them, with null
	 * values replaced by empty strings, so data() read unchanged equals it.
	 */
	private final Map<String, String> orig;

	/**
	 * Internal constructor
	 *
	 * @param number
	 *            The error number or <code>0</code> if no error number exists.
	 * @param text
	 *            The text for the message. Can be <code>null</code>.
	 * @param explanation
	 *            The explanation for the message. Can be <code>null</code>
	 * @param userResponse
	 *            The response for the message. Can be <code>null</code>.
	 * @param adminResponse
	 *            The admin response for the message. Can be <code>null</code>.
	 * @param exception
	 *            The Throwable for the exception or <code>null</code>.
	 */
	public ActionMessage(int number, String text, String explanation, String userResponse, String adminResponse,
			Throwable exception) {
		this.number = number;
		// The string accessors never return null, because a null argument is stored as an empty
		// string.
		this.text = text != null ? text : "";
		this.explanation = explanation != null ? explanation : "";
		this.userResponse = userResponse != null ? userResponse : "";
		this.adminResponse = adminResponse != null ? adminResponse : "";
		this.exception = exception;

		data = new HashMap<String, String>();
		orig = new HashMap<String, String>();
		// The number is stored as its decimal string, e.g. 1234 becomes "1234", so it equals the
		// entry updateMessage writes for the same number.
		orig.put(NUMBER, String.valueOf(number));
		orig.put(TEXT, this.text);
		orig.put(EXPLANATION, this.explanation);
		orig.put(USER_RESPONSE, this.userResponse);
		orig.put(ADMIN_RESPONSE, this.adminResponse);
	}

	/**
	 * Internal constructor
	 *
	 * @param number
	 *            The error number or <code>0</code> if no error number exists.
	 * @param text
	 *            The text for the message. Can be <code>null</code>.
	 * @param explanation
	 *            The explanation for the message. Can be <code>null</code>
	 * @param userResponse
	 *            The response for the message. Can be <code>null</code>.
	 * @param adminResponse
	 *            The admin response for the message. Can be <code>null</code>.
	 */
	public ActionMessage(int number, String text, String explanation, String userResponse, String adminResponse) {
		// Same as the other constructor, but with no exception.
		this.number = number;
		this.text = text != null ? text : "";
		this.explanation = explanation != null ? explanation : "";
		this.userResponse = userResponse != null ? userResponse : "";
		this.adminResponse = adminResponse != null ? adminResponse : "";
		this.exception = null;

		data = new HashMap<String, String>();
		orig = new HashMap<String, String>();
		orig.put(NUMBER, String.valueOf(number));
		orig.put(TEXT, this.text);
		orig.put(EXPLANATION, this.explanation);
		orig.put(USER_RESPONSE, this.userResponse);
		orig.put(ADMIN_RESPONSE, this.adminResponse);
	}

	/**
	 * Get the error number.
	 * 
	 * @return The error number.
	 */
	public int number() {
		return number;
	}

	/**
	 * Get the text.
	 * 
	 * @return The text.
	 */
	public String text() {
		return text;
	}

	/**
	 * Get the explanation.
	 * 
	 * @return The explanation.
	 */
	public String explanation() {
		return explanation;
	}

	/**
	 * Get the user response.
	 * 
	 * @return The user response.
	 */
	public String userResponse() {
		return userResponse;
	}

	/**
	 * Get the admin response.
	 * 
	 * @return The admin response.
	 */
	public String adminResponse() {
		return adminResponse;
	}

	/**
	 * Get the exception.
	 * 
	 * @return The exception.
	 */
	public Throwable exception() {
		return exception;
	}

	/**
	 * @return The data map.
	 */
	@SuppressWarnings("rawtypes")
	public Map data() {
		// The map is filled from the current field values on first access. The live map is
		// returned, so changes a caller makes to it count towards hasChanged.
		if (data.isEmpty()) {
			updateMessage(number, text, explanation, userResponse, adminResponse);
		}
		return data;
	}

	/**
	 * @return <code>true</code> if the map has changed; <code>false</code>
	 *         otherwise.
	 */
	public boolean hasChanged() {
		// Stays false until data() or updateMessage has put something in the map.
		if (!data.isEmpty()) {
			return !data.equals(orig);
		}
		return false;
	}

	/**
	 * Updates the message properties.
	 *
	 * @param number
	 *            The new error number or <code>0</code> if no error number
	 *            exists.
	 * @param text
	 *            The new text for the message. Can be <code>null</code>.
	 * @param explanation
	 *            The new explanation for the message. Can be <code>null</code>.
	 * @param userResponse
	 *            The new response for the message. Can be <code>null</code>.
	 * @param adminResponse
	 *            The new admin response for the message. Can be
	 *            <code>null</code>.
	 */
	public void updateMessage(int number, String text, String explanation, String userResponse, String adminResponse) {
		// Only the map changes; the final fields and their accessors keep the constructor values.
		// Null arguments are stored as null.
		data.put(NUMBER, String.valueOf(number));
		data.put(TEXT, text);
		data.put(EXPLANATION, explanation);
		data.put(USER_RESPONSE, userResponse);
		data.put(ADMIN_RESPONSE, adminResponse);
	}
}
