/*
 * Carries an event between producers and handlers as the message text, the message class name, its
 * qualifier annotations and an optional action. Both constructors reject a blank text or a blank
 * class name, so any instance has both. toString re-serialises all of this as a JSON object for
 * logging or transport, and contents that do not parse are logged and left out.
 */
package com.ibm.ecm.event.messages;

import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.lang.annotation.Annotation;
import java.util.Iterator;
import java.util.Set;

public class ForwardedMessage {

	private String action;
	private Set<Annotation> qualifiers;
	private String contents;
	private String messageClassName;

	/**
	 * Uses the message's own toString() as the contents and its runtime class name as the class
	 * name, so message must not be null.
	 */
	public ForwardedMessage(Object message, Set<Annotation> qualifiers) {
		this(message.toString(), message.getClass().getName(), qualifiers);
	}

	/**
	 * Qualifiers are not checked and may be null. The contents check runs first, so when both
	 * values are blank the error is about the contents.
	 */
	public ForwardedMessage(String contents, String messageClassName, Set<Annotation> qualifiers) {
		this.contents = contents;
		this.messageClassName = messageClassName;
		this.qualifiers = qualifiers;

		if (this.contents == null || this.contents.isEmpty()) {
			throw new IllegalArgumentException("The contents parameter value cannot be null or empty");
		} else if (this.messageClassName == null || this.messageClassName.isEmpty()) {
			throw new IllegalArgumentException("The messageClassName value cannot be null or empty");
		}
	}

	/**
	 * No constructor sets the action, so it stays null until setAction is called, and toString
	 * omits it until then.
	 */
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Set<Annotation> getQualifiers() {
		return qualifiers;
	}

	public String getContents() {
		return contents;
	}

	public String getMessageClassName() {
		return messageClassName;
	}

	/**
	 * The "contents" entry holds the parsed JSON written back out as a string, which means it is
	 * nested as a quoted string rather than as an object. Parse failures are caught here, so
	 * toString never throws for bad contents.
	 */
	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();

		try {
			JSONArtifact jsonValue = JSON.parse(contents);
			jsonObject.put("contents", jsonValue.toString());
		} catch (Exception ex) {
			NonServiceLogger.logError(this, "toString", "Error parsing contents - " + contents, ex);
		}

		if (messageClassName != null) {
			jsonObject.put("messageClassName", messageClassName);
		}

		// Each qualifier is written as its annotation type's class name, and null entries are
		// skipped. A null set omits the key, while an empty set writes an empty array.
		if (qualifiers != null) {
			JSONArray jsonArray = new JSONArray();
			for (Iterator<Annotation> iterator = qualifiers.iterator(); iterator.hasNext();) {
				Annotation annotation = iterator.next();
				if (annotation != null && annotation.annotationType() != null) {
					jsonArray.add(annotation.annotationType().getName());
				}
			}
			jsonObject.put("qualifiers", jsonArray);
		}

		if (action != null) {
			jsonObject.put("action", action);
		}

		return jsonObject.toString();
	}
}
