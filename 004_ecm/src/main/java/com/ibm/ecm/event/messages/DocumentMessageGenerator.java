/*
 * Turns a forwarded event whose contents are JSON text into a Document message. The constructor
 * parses the contents once and keeps repositoryId, documentId and the string-valued entries of the
 * nested "attributes" object. message() then wraps those stored values in a new Document on each
 * call, and every call shares the same ItemMetadata instance. extraParameters does not depend on
 * the parsed data.
 */
package com.ibm.ecm.event.messages;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

public class DocumentMessageGenerator implements MessageGenerator<Document> {

	private String repositoryId;
	private String documentId;
	private final ItemMetadata attributes = new ItemMetadata();

	public DocumentMessageGenerator(ForwardedMessage formattedMessage) throws IOException {
		String contents = formattedMessage.getContents();
		// Contents are checked again here because generators read getContents() directly; a blank
		// string fails before any parsing is attempted.
		if (contents == null || contents.isEmpty()) {
			throw new IllegalArgumentException("message contents cannot be null or empty.");
		} else {
			JSONArtifact jsonArtifact = JSON.parse(contents);
			// If the contents parse to a JSON array instead of an object, nothing is read: both
			// ids stay null and the attributes stay empty.
			if (jsonArtifact instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) jsonArtifact;
				this.repositoryId = jsonObject.get("repositoryId") != null ? jsonObject.get("repositoryId").toString()
						: null;
				this.documentId = jsonObject.get("documentId") != null ? jsonObject.get("documentId").toString() : null;
				// A missing or non-object "attributes" value is ignored rather than rejected, so
				// the message still carries its two ids.
				Object attributesValue = jsonObject.get("attributes");
				if (attributesValue != null && attributesValue instanceof JSONObject) {
					JSONObject attributesObject = (JSONObject) attributesValue;
					if (attributesObject != null) {
						for (@SuppressWarnings("unchecked")
						Iterator<Object> iterator = attributesObject.keySet().iterator(); iterator.hasNext();) {
							Object key = iterator.next();
							Object attributeValue = attributesObject.get(key);
							// Only string values are copied; numbers, booleans and nested objects
							// are skipped, not converted to text.
							if (attributeValue != null && attributeValue instanceof String) {
								this.attributes.setValue(key.toString(), attributeValue.toString());
							}
						}

					}
				}
			}
		}
	}

	@Override
	public Document message() {
		return new Document(repositoryId, documentId, attributes);
	}

	/**
	 * Supplies one null for each handler parameter after the first. For example, a handler
	 * declared as (Document, String, Object) gets {null, null}, and a handler with one parameter
	 * gets an empty array.
	 */
	@Override
	public Object[] extraParameters(Method handlerMethod, boolean synchronous) {
		// the synchronous flag does not change the extra parameters
		return Arrays.stream(handlerMethod.getParameterTypes())
				// Skip the message argument
				.skip(1)
				// Return null for all the remaining
				.map(t -> null).toArray(Object[]::new);
	}

}
